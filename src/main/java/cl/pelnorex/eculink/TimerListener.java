package cl.pelnorex.eculink;

import java.util.EventListener;

/**
 * Interfaz que define un m&eacute;todo utilizado cuando expira el tiempo de timer.
 *
 * @see ServerLink#startTimer(long)
 * @see ServerLink#startTimer(long, TimerListener)
 * @see ServerLink#cancelTimer
 */

public interface TimerListener extends EventListener
{
    /**
     * M&eacute;todo para sobreescribir y notificar que el timer de aplicaci&oacute;n ha expirado.
     * @throws Exception si se produjo un error.
     * @see  ServerLink#processTimer()
     * @see  ServerLink#startTimer(long)
     * @see  ServerLink#startTimer(long, TimerListener)
     * @see  ServerLink#cancelTimer
     */

    public void processTimer() throws Exception;
}
