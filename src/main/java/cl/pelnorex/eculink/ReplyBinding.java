package cl.pelnorex.eculink;

/**
 * Clase que identifica un enlace de respuesta utilizado internamente por un <code>ServerLink</code>.
 * Esta clase identifica el objeto a quien se notificará al recibir la respuesta de una transacción.
 * @see ServerLink
 * @see ReplyListener
 */

final class ReplyBinding
{
	/**
	 * Both fields are set once. dispatch reads them after removing the binding by sequence, using
	 * ServerLink itself when listener is null.
	 */
	final ReplyListener listener;
	final Object argument;
	
    /**
     * Construye una instancia de <code>ReplyBinding</code>.
     * @param listener receptor
     * @param argument argumento pasado a la respuesta
     */

	public ReplyBinding(ReplyListener listener, Object argument)
	{
		this.listener = listener;
		this.argument = argument;
	}
}
