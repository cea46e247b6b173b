package cl.pelnorex.eculink;

import java.util.EventListener;

/**
 * Interfaz que define un m&eacute;todo que atiende como el receptor de los mensajes no solicitados.
 * @see ServerLink#processUnsolicited(String, Message)
 */

public interface UnsolicitedListener extends EventListener
{
    /**
     * M&eacute;todo para sobreescribir y procesar notificaciones no solicitadas.
     * Se llama a este m&eacute;todo cuando hay un mensaje como notificaci&oacute;n desde EcuLink server.
     * @param name nombre del servicio
     * @param m mensaje del servicio
     * @throws Exception si se produjo un error
     */

    public void processUnsolicited(String name, Message m) throws Exception;
}
