package cl.pelnorex.eculink;

/**
 * Implementa una excepci&oacute;n de tiempo de espera expirado. Se utiliza en el m&eacute;todo
 * <code>sendTransaction</code>.
 */

public final class TimeoutException extends LinkException
{
    /**
     * Extends LinkException, so callers catching LinkException around sendTransaction also catch
     * an expired wait for a reply.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Construye una instancia de <code>TimeoutException</code>.
     */
    public TimeoutException() { super(); }

    /**
     * Construye una instancia de <code>TimeoutException</code> con un mensaje de notificacion en particular.
     * @param msg mensaje descriptivo
     */
    public TimeoutException(String msg) { super(msg); }
}
