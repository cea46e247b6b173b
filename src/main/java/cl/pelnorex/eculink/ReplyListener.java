package cl.pelnorex.eculink;

import java.util.EventListener;

/**
 * Funciones callback a ser ejecutadas cuando se reciba una respuesta.
 * <p>
 * Una clase que implementa ReplyListener puede ser utilizada para recibir la respuesta a partir de un mensaje
 * de transacción.
 */
public interface ReplyListener extends EventListener {

  /**
   * Función callback que se ejecuta cuando se recibe una respuesta.
   * 
   * @param replyCode Código de la transacción.
   * @param msg Mensaje de respuesta.
   * @param extendedData datos proporcionados en la llamada transaction.
   */
  void processReply(int replyCode, Message msg, Object extendedData) throws Exception;
}
