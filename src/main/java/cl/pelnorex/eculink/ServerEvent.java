package cl.pelnorex.eculink;

/**
 * Evento recibido desde el servidor.
 */
public final class ServerEvent {

  /**
   * Tipo de evento del servidor.
   */
  int type;

  /**
   * Nombre del evento.
   */
  String name;

  /**
   * Mensaje con el contenido del evento.
   */
  Message message;

  /**
   * Mensaje indicando cierre del programa.
   */
  public static final int QUIT = 2;

  /**
   * Mensaje de respuesta a una transacción.
   */
  public static final int REPLY = 5;

  /**
   * Mensaje de reinicialización.
   */
  public static final int REINIT = 6;

  /**
   * Mensaje de transaccion de entrada.
   */
  public static final int TRANSACTION = 7;

  /**
   * Mensaje de inicializacion del programa.
   */
  public static final int INIT = 8;

  /**
   * Mensaje de transaccion de entrada como unsolicited.
   */
  public static final int UNSOLICITED = 9;

  /**
   * Mensaje de respuesta de un operador (opcode: Operator Reply).
   */
  public static final int OPERATOR_REPLY = 10;

  /**
   * Periodo agotado sin recibir respuesta.
   */
  public static final int TIMEOUT = 11;

  public ServerEvent() {
    reset();
  }

  /**
   * Resetea el evento en un estado indefinido.
   */
  final void reset() {
    // The undefined state is QUIT with no message and no name, so an event that is never filled in
    // reads as a quit.
    type = QUIT;
    message = null;
    name = null;
  }

  /**
   * Obtiene el tipo de evento.
   */
  public final int getType() {
    // Fields are set by code in this package; the class has no public setters.
    return type;
  }

  /**
   * Obtiene el mensaje del evento.
   */
  public final Message getMessage() {
    return message;
  }

  /**
   * Obtiene el nombre del evento.
   */
  public final String getName() {
    return name;
  }
}
