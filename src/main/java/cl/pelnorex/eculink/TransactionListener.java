package cl.pelnorex.eculink;

import java.util.EventListener;

/**
 * Interfaz que define un m&eacute;todo que es utilizado para notificar la recepci&oacute;n de una transacci&oacute;n.
 * @see ServerLink#registerTransaction(String, TransactionListener)
 */

public interface TransactionListener extends EventListener
{
    /**
     * M&eacute;todo para sobreescribir y procesar mensajes (transacciones) provenientes de EcuLink.
     * Se llama a este m&eacute;todo cuando hay una transacci&oacute;n entrante.
     * Al t&eacute;rmino de ejecuci&oacute;n, este m&eacute;todo debe enviar la respectiva respuesta al mensaje recibido
     * mediante uno de los m&eacute;todos <code>sendReply</code>, <code>sendAckReply</code> o <code>sendNakReply</code>
     * de la clase <code>ServerLink</code>.
     * @param name nombre del servicio
     * @param m mensaje del servicio
     * @throws Exception si se produjo un error.
     * @see ServerLink#processTransaction(String, Message)
     * @see ServerLink#sendReply(Object, int)
     * @see ServerLink#sendAckReply(Object)
     * @see ServerLink#sendNakReply(Object)
     * @see ServerLink#registerTransaction(String, TransactionListener)
     * @see ServerLink#unregisterTransaction(String)
     */

    public void processTransaction(String name, Message m) throws Exception;
}
