package cl.pelnorex.eculink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clase principal de la librer&iacute;a para implementar programas Java utilizando el servicio EcuLink.
 */

public class ServerLink implements ReplyListener, TimerListener, TransactionListener, UnsolicitedListener
{
    /** N&uacute;mero de sesi&oacute;n */
    private int sessionId;
    
    /** Nombre del servidor */
    private String serverName;

    /** LayoutManager asociado al servidor */
    private LayoutManager layoutManager;

    /** Timer */
    private Timer timer;
    
    /** Tarea del timer */
    private TimerTask timerTask;

    /** Objeto para notificar eventos del timer */
    private TimerListener timerListener;

    /** Indica si execute est&aacute; en ejecuci&oacute;n */
    private  boolean executing;
    
    /** PID del proceso del MetaServidor */
    private final String metaServerPid;
    
    /** Cola de notificaciones */
    private final SyncQueue eventQueue;

    /** Tabla de <code>UnsolicitedListener</code> */
    private final Hashtable unsolicitedListeners;

    /** Tabla de <code>TransactionListener</code> */
    private final Hashtable transactionListeners;

    /** Tabla de <code>ReplyListener</code> */
    private final Hashtable replyListeners;
    
    /** Direcci&oacute;n IP de la conexi&oacute;n al servidor EcuLink */
    private String ecuLinkHost;
    
    /** N&uacute;mero de puerto de la conexi&oacute;n al servidor EcuLink */
    private int ecuLinkPort;
    
    /** Socket hacia el servidor EcuLink */
    private Socket socket;

    /** Flujo de entrada desde el servidor EcuLink */
    private BufferedInputStream input;

    /** Flujo de salida hacia el servidor EcuLink */
    private BufferedOutputStream output;

    /** N&uacute;mero de secuencia del &uacute;ltimo mensaje enviado */
    private int sequence;
    
    
    /** N&uacute;mero de secuencia de la &uacute;ltima petici&oacute;n realizada */
    private volatile int replySequence;
    
    /** &Uacute;ltima repuesta a una petici&oacute;n */
    private volatile Message reply;
    
    /** Objeto para sincronizar el acceso a reply y replySequence */
    private final Object replyLock = new Object();
    
    
    /** N&uacute;mero de secuencia del &uacute;ltimo mensaje recibido */
    private int tranSequence;

    /** N&uacute;mero de sesi&oacute;n del &uacute;ltimo mensaje recibido */
    private int tranSessionId;

    /** BootHost asociado a la &uacute;ltima transacci&oacute;n */
    private String tranBootHost;

    /** Nombre del ClientName asociado a la &uacute;ltima transacci&oacute;n */
    private String tranClientName;

    /** Nombre de la estaci&oacute;n asociado a la &uacute;ltima transacci&oacute;n */
    private String tranDefaultHost;

    /** LocalHost asociado a la &uacute;ltima transacci&oacute;n */
    private String tranLocalHost;

    /** Originator asociado a la &uacute;ltima transacci&oacute;n */
    private String tranOriginator;

    /** Nombre del proceso que origin&oacute; la &uacute;ltima transacci&oacute;n */
    private String tranProcessName;

    /** HostName utilizado para seguridad asociado a la &uacute;ltima transacci&oacute;n */
    private String tranSecurityHost;
    
    /** Marca de tiempo del &uacute;ltimo mensaje recibido */
    private String tranTimestamp;


    
    /** Patr&oacute;n para obtener el PID del MetaServer desde el nombre del thread */
    private static final Pattern METASERVER_PATTERN = Pattern.compile("^MetaServer [\\w]+\\((\\d+)\\)$");

    
    
    /**
     * Constructor de la clase <code>ServerLink</code>.
     */

    public ServerLink()
    {
        // The queue is final and created first, because connect, close, stop, the timer task and
        // every dispatch path use it; it is the same object across reconnects.
        eventQueue = new SyncQueue();
        
        // The listener tables are Hashtables, so each call is synchronized. close never touches
        // them, so registrations survive a close and a later connect.
        unsolicitedListeners = new Hashtable();
        transactionListeners = new Hashtable();
        replyListeners = new Hashtable();

        //
        // verificar si el nombre del thread actual es 'MetaServer nombre(pid)' 
        // de esta forma se obtiene el PID del MetaServer que lo inicio
        //
        Matcher m;
        // The PID comes from the name of the thread running the constructor, so the object must be
        // built on the thread the MetaServer started. A name like "MetaServer ABC(1234)" gives
        // "1234"; any other name gives null.
        String name = Thread.currentThread().getName();
        metaServerPid = (m = METASERVER_PATTERN.matcher(name)).matches() ? m.group(1) : null;
    }

    //
    //------------------------------------------------------------------------
    // CONEXION AL SERVIDOR
    //------------------------------------------------------------------------
    //

    /**
     * Establece la conexi&oacute;n con el servicio EcuLink.
     * @param serverName nombre del servidor
     * @param ecuIpPort cadena con la direcci&oacute;n IP y puerto del servicio EcuLink a conectarse (formato IP,PUERTO).
     * Tambi&eacute;n permite que se indique el nombre de una propiedad de sistema que tenga definida la direcci&oacute;n IP y puerto.
     * @throws NullPointerException si el valor de <code>serverName</code> es <code>null</code> o cadena de caracteres vac&iacute;a
     * @throws IllegalArgumentException si el valor de <code>ecuIpPort</code> es inv&aacute;lido
     * @throws IllegalStateException si se invoca este m&eacute;todo con un servidor en ejecuci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de mensaje
     */
    
    public void connect(String serverName, String ecuIpPort)
    {
        connect(serverName, ecuIpPort, (LayoutManager)null);
    }

    /**
     * Establece la conexi&oacute;n con el servicio EcuLink.
     * @param serverName nombre del servidor
     * @param ecuIpPort cadena con la direcci&oacute;n IP y puerto del servicio EcuLink a conectarse (formato IP,PUERTO).
     * Tambi&eacute;n permite que se indique el nombre de una propiedad de sistema que tenga definida la direcci&oacute;n IP y puerto.
     * @param layouts fuente o archivo de inicializaci&oacute;n de los layouts
     * @throws NullPointerException si el valor de <code>serverName</code> es <code>null</code> o cadena de caracteres vac&iacute;a
     * @throws IllegalArgumentException si el valor de <code>ecuIpPort</code> es inv&aacute;lido
     * @throws IllegalStateException si se invoca este m&eacute;todo con un servidor en ejecuci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de mensaje
     */
    
    public void connect(String serverName, String ecuIpPort, String layouts)
    {
        connect(serverName, ecuIpPort, new LayoutManager(layouts));
    }

    /**
     * Establece la conexi&oacute;n con el servicio EcuLink.
     * @param serverName nombre del servidor
     * @param ecuIpPort cadena con la direcci&oacute;n IP y puerto del servicio EcuLink a conectarse (formato IP,PUERTO).
     * Tambi&eacute;n permite que se indique el nombre de una propiedad de sistema que tenga definida la direcci&oacute;n IP y puerto.
     * @param layouts administrador de layouts utilizados por este servidor
     * @throws NullPointerException si el valor de <code>serverName</code> es <code>null</code> o cadena de caracteres vac&iacute;a
     * @throws IllegalArgumentException si el valor de <code>ecuIpPort</code> es inv&aacute;lido
     * @throws IllegalStateException si se invoca este m&eacute;todo con un servidor en ejecuci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de mensaje
     */

    public void connect(String serverName, String ecuIpPort, LayoutManager layouts)
    {
        //
        // verificar el estado del servidor
        //
        if (socket != null) throw new IllegalStateException("Server is already executing");
        // These checks and the state check above run before the try block. A rejected call
        // therefore never reaches close() and leaves an existing connection untouched.
        if (serverName == null || serverName.length() == 0) throw new NullPointerException("serverName is null or empty");
        if (ecuIpPort == null || ecuIpPort.length() == 0) throw new NullPointerException("ecuIpPort is null or empty");

        //
        // inicialiar ciertos atributos
        //
        sessionId = 32;
        // With replySequence at 0, deliverReply hands nothing to sendTransaction until a new
        // request sets a sequence.
        replySequence = 0;
        reply = null;

        //
        // Generar un número de secuencia al azar y limpiar el estado
        //
        sequence = (new SecureRandom()).nextInt(94);
        // cancelTimer also drops the timer listener, and clearTranState zeroes the pending reply
        // sequence. Nothing from an earlier connection carries into this one.
        cancelTimer();
        clearTranState();
        eventQueue.clear();
        
        Message m;
        
        try
        {
            //
            // asociar LayoutManager
            //
            layoutManager = layouts;
            // The name is stored upper-cased, so getName and the default client name built from it
            // are upper case. The manager is attached inside the try, so a failure below still
            // drops it through close().
            this.serverName = serverName.toUpperCase();
            if(layoutManager!=null) layoutManager.setLink(new ServerTransport(this));

            //
            // procesar el nombre del servidor e IP del servicio EcuLink
            //
            int i;
            // Without a comma the argument is the name of a system property that must itself hold
            // "host,port". For example "host1,5000" gives host "host1" and port 5000, while "ADDR"
            // is looked up with System.getProperty.
            if((i = ecuIpPort.indexOf(',')) < 0)
            {
                //
                // si no hay coma en la dirección IP,
                // entonces debe ser una propiedad 
                //
                String ipport = System.getProperty(ecuIpPort);
                if(ipport == null) throw new IllegalArgumentException("Invalid ecuIpPort: " + ecuIpPort);
                if((i = ipport.indexOf(',')) < 0) throw new IllegalArgumentException("Invalid ecuIpPort: " + ipport);
                
                //
                // la propiedad era valida
                //
                ecuIpPort = ipport;
            }

            //
            // extraer valores de IP y puerto
            //
            ecuLinkHost = ecuIpPort.substring(0, i);
            // Only the first comma splits host from port, so "a,b,c" yields port text "b,c". A
            // non-numeric port throws NumberFormatException, an IllegalArgumentException, which
            // the outer catch closes and rethrows.
            ecuLinkPort = Integer.parseInt(ecuIpPort.substring(i + 1));
            
            try
            {
                //
                // crear conexion al servidor EcuLink
                //
                socket = new Socket(ecuLinkHost, ecuLinkPort);
                // Both streams use 8192-byte buffers. write flushes after every frame, so the
                // output buffer only batches the pieces of one message.
                input = new BufferedInputStream(socket.getInputStream(), 8192);
                output = new BufferedOutputStream(socket.getOutputStream(), 8192);
            }
            catch(IOException e)
            {
                //
                // lanzar una excepcion de link con mensaje
                //
                throw new LinkException("Could not connect to EcuLink server", e);
            }

            //
            // iniciar hilo de recepcion
            //
            (new ServerSocketReader(this, input)).start();

            //
            // enviar mensaje de inicialización
            //
            (m = new Message(serverName)).setOpCode(Message.OPCODE_Connect);
            // The initialization message carries the PID found by the constructor. It is null when
            // the thread name did not match.
            m.setLabel(Message.LABEL_ProcessID, metaServerPid);
            sendMessage(m);
        }
        catch(RuntimeException e)
        {
            // Any RuntimeException, including LinkException and parse errors, releases the socket
            // and streams before it propagates. This lets a failed connect be retried; otherwise
            // the socket != null check would refuse the retry.
            close();        // cerrar y re-lanzar excepcion
            throw e;
        }
    }

    //
    //------------------------------------------------------------------------
    // EJECUCION
    //------------------------------------------------------------------------
    //

    /**
     * Permite ejecutar el servidor en modo autom&aacute;tico utilizando los argumentos iniciales del servidor.
     * @param serverName nombre del servidor
     * @param ecuIpPort cadena con la direcci&oacute;n IP y puerto del servicio EcuLink a conectarse (formato IP,PUERTO).
     * Tambi&eacute;n permite que se indique el nombre de una propiedad de sistema que tenga definida la direcci&oacute;n IP y puerto.
     * @throws NullPointerException si el valor de <code>serverName</code> es <code>null</code> o cadena de caracteres vac&iacute;a
     * @throws IllegalArgumentException si el valor de <code>ecuIpPort</code> es inv&aacute;lido
     * @throws IllegalStateException si se invoca este m&eacute;todo con un servidor en ejecuci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de mensaje
     */

    public void execute(String serverName, String ecuIpPort) {
        execute(serverName, ecuIpPort, (LayoutManager)null);
    }

    /**
     * Permite ejecutar el servidor en modo autom&aacute;tico utilizando los argumentos iniciales del servidor.
     * @param serverName nombre del servidor
     * @param ecuIpPort cadena con la direcci&oacute;n IP y puerto del servicio EcuLink a conectarse (formato IP,PUERTO).
     * Tambi&eacute;n permite que se indique el nombre de una propiedad de sistema que tenga definida la direcci&oacute;n IP y puerto.
     * @param layouts fuente o archivo de inicializaci&oacute;n de los layouts
     * @throws NullPointerException si el valor de <code>serverName</code> es <code>null</code> o cadena de caracteres vac&iacute;a
     * @throws IllegalArgumentException si el valor de <code>ecuIpPort</code> es inv&aacute;lido
     * @throws IllegalStateException si se invoca este m&eacute;todo con un servidor en ejecuci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de mensaje
     */

    public void execute(String serverName, String ecuIpPort, String layouts) {
        execute(serverName, ecuIpPort, new LayoutManager(layouts));
    }

    /**
     * Permite ejecutar el servidor en modo autom&aacute;tico utilizando los argumentos iniciales del servidor.
     * Este m&eacute;todo recibe los mensajes desde la cola de recepci&oacute;n y llama al m&eacute;todo respectivo
     * de acuerdo al mensaje recibido.
     * @param serverName nombre del servidor
     * @param ecuIpPort cadena con la direcci&oacute;n IP y puerto del servicio EcuLink a conectarse (formato IP,PUERTO).
     * Tambi&eacute;n permite que se indique el nombre de una propiedad de sistema que tenga definida la direcci&oacute;n IP y puerto.
     * @param layouts administrador de layouts utilizados por este servidor
     * @throws NullPointerException si el valor de <code>serverName</code> es <code>null</code> o cadena de caracteres vac&iacute;a
     * @throws IllegalArgumentException si el valor de <code>ecuIpPort</code> es inv&aacute;lido
     * @throws IllegalStateException si se invoca este m&eacute;todo con un servidor en ejecuci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de mensaje
     */

    public void execute(String serverName, String ecuIpPort, LayoutManager layouts)
    {
        Object event;
        
        try
        {
            //
            // indicar que execute esta en ejecucion
            //
            executing = true;
            
            // executing is set before connecting. Once the socket exists, a stop() from another
            // thread therefore queues a halt message instead of closing the streams under this
            // loop.
            connect(serverName, ecuIpPort, layouts);

            //
            // ejecuta en forma permanente
            //

            for(;;)
            {
                // The loop ends only when dispatch returns false or an exception escapes. In both
                // cases the finally block closes the link.
                event = eventQueue.take(0);
                if(event instanceof Message)
                {
                    // dispatch returns false only for opcode 53, the halt request that stop()
                    // queues.
                    if(!dispatch((Message)event)) break;
                }
                else if(event == SyncQueue.SENTINEL)
                {
                    //
                    // notificar evento de timer
                    //
                    if(timerListener != null)
                    {
                        // This runs only while a timer listener is set. cancelTimer clears it, so
                        // ticks still queued after a cancel are dropped. Any failure of the
                        // listener, an Error included, ends the loop as a LinkException.
                        try
                        {
                            timerListener.processTimer();
                        }
                        catch(Throwable e)
                        {
                            throw new LinkException("processTimer terminated with error", e);
                        }
                    }
                }
                else
                {
                    //
                    // relanza las excepciones
                    //
                    if(event instanceof RuntimeException)
                        throw (RuntimeException)event;
                    else if(event instanceof Throwable)
                        throw new LinkException((Throwable)event);
                    else
                        throw new IllegalArgumentException("Unknown event");
                }
            }
        }
        finally
        {
            // executing is cleared before close, so a stop() arriving afterwards closes directly
            // instead of queueing a halt nobody will read.
            executing = false;
            close();
        }
    }

    /**
     * Espera por un evento durante un tiempo fijo indicado por el par&aacute;metro <code>timeout</code>.
     * La informaci&oacute;n del evento se almacena en el objeto pasado como parametro.
     * @param event objeto donde se almacena la informaci&oacute;n del evento
     * @param timeout tiempo fijo de espera en milisegundos (usar cero para un tiempo ilimitado)
     * @return <code>true</code> si ocurrio un evento o expiro el tiempo de espera, <code>false</code> si el servidor fue cerrado
     * @throws NullPointerException si <code>event</code> es <code>null</code>
     * @throws IllegalArgumentException si <code>timeout</code> es negativo
     * @throws LinkException si ocurre un error durante la espera por el evento
     * @see ServerEvent
     */

    public boolean waitForEvent(ServerEvent event, long timeout)
    {
        try
        {
            // The argument checks are inside the try, so even a null event or a negative timeout
            // closes the connection before the exception leaves.
            if (event == null) throw new NullPointerException("event is null");
            if (timeout < 0) throw new IllegalArgumentException("timeout is negative");

            //
            // limpiar el evento y el estado de la transaccion
            //
            event.reset();
            // Transaction state is cleared on every call. In this mode a reply must be sent before
            // calling waitForEvent again; after that, sendReply finds no pending sequence and does
            // nothing.
            clearTranState();

            // Before connect or after close the call returns false, with the event only reset.
            if(socket == null) return false;

            //
            // obtenga el siguiente mensaje
            //
            Object evnt;
            if((evnt = eventQueue.take(timeout)) instanceof Message)
            {
                //
                // setear el objeto dentro del evento
                //
                Message m = (Message)evnt;
                // The message is attached to the event before its opcode is checked. It is there
                // even when the method then returns false or throws.
                event.message = m;

                //
                // copiar informacion de la transaccion
                //
                copyTranState(m);
                // Transaction state is copied for every opcode, so the tran getters and sendReply
                // refer to this message until the next call clears it.
                switch(m.getOpCode())
                {
                    case 32:
                        //
                        // respuesta al envio de una peticion
                        //
                        event.type = ServerEvent.REPLY;
                        return true;

                    case 50:
                        //
                        // mensaje es una transaccion
                        //
                        event.type = ServerEvent.TRANSACTION;
                        // The name is built as in dispatch, from label 84 or the bracketed
                        // transaction code. No listener table is consulted in this mode.
                        event.name = transactionName(m);
                        return true;

                    case Message.OPCODE_Quit:
                        //
                        // cerrar el servidor
                        //
                        close();
                        // A close request ends this mode. The link is closed and the same false is
                        // returned that a later call gets once the socket is gone.
                        return false;

                    // Only a session start changes sessionId; from then on sendMessage stamps it
                    // on every outgoing message.
                    case Message.OPCODE_SessionID:
                        //
                        // inicializacion de la sesion
                        //
                        sessionId = m.getSessionID();
                        event.type = ServerEvent.INIT;
                        return true;

                    case Message.OPCODE_OperatorReply:
                        //
                        // solicitud recibida
                        //
                        event.type = ServerEvent.OPERATOR_REPLY;
                        return true;

                    case Message.OPCODE_Reinit:
                        //
                        // termino de la sesion
                        //
                        event.type = ServerEvent.REINIT;
                        return true;

                    case Message.OPCODE_Unsolicited:
                        //
                        // notificacion (unsolicited)
                        //
                        event.type = ServerEvent.UNSOLICITED;
                        event.name = unsolicitedName(m);
                        return true;

                    default:
                        // An unknown opcode throws, and the catch below closes the link before the
                        // exception leaves.
                        throw new LinkException("Invalid message opcode: " + m.getOpCode());
                }
            }

            //
            // evaluar la notificacion
            //

            //
            // Expiro el tiempo de espera sin mensaje
            //
            if(evnt == SyncQueue.SENTINEL)
            {
                // A tick from startTimer queues this same object. In this mode a timer tick is
                // therefore reported exactly like an expired wait, with a descriptive message
                // attached.
                event.message = new Message("Timeout while waiting for an event");
                event.type = ServerEvent.TIMEOUT;
                return true;
            }

            //
            // relanza las excepciones
            //
            if(evnt instanceof RuntimeException)
                throw (RuntimeException)evnt;
            else if(evnt instanceof Throwable)
                throw new LinkException((Throwable)evnt);
            else
                throw new LinkException("Unknown event object: " + evnt);
        }
        catch(RuntimeException e)
        {
            // Every runtime failure in this method, argument errors included, closes the link
            // before being rethrown.
            close();        // cerrar y re-lanzar excepcion
            throw e;
        }
    }

    /**
     * Encola una notificaci&oacute;n en la cola interna de eventos.
     * @param event objeto de notificaci&oacute;n que se encola
     */

    final void enqueue(Object event)
    {
        // deliverReply, stop and the timer task all hand their events to the execute loop or to
        // waitForEvent through this method.
        eventQueue.put(event);
    }

    /**
     * Cierra la conexi&oacute;n EcuLink y limpia ciertos atributos de instancia.
     */

    private void close()
    {
        // Each resource is checked for null. Calling close twice, as happens when connect fails
        // inside execute and the finally block closes again, does nothing the second time.
        cancelTimer();
        clearTranState();
        layoutManager = null;
        serverName = null;
        ecuLinkHost = null;
        ecuLinkPort = 0;
        eventQueue.clear();
        
        if(output != null)
        {
            try
            {
                // Close failures are ignored so the input stream and socket are still released.
                // The output closes first so any buffered bytes are flushed while the socket is
                // open.
                output.close();
            }
            catch(IOException ignored) {}

            output = null;
        }

        if(input != null)
        {
            try
            {
                // Closing the input and then the socket makes any read blocked on this socket fail
                // with an IOException.
                input.close();
            }
            catch(IOException ignored) {}

            input = null;
        }

        if(socket != null)
        {
            try
            {
                // sessionId and sequence are left as they are; connect resets both.
                socket.close();
            }
            catch(IOException ignored) {}

            socket = null;
        }
    }

    /**
     * Detiene el servidor en ejecuci&oacute;n. Este m&eacute;todo carga un mensaje de pedido de termino
     * y lo env&iacute;a a la cola de notificaciones. El procesamiento real del pedido de termino se realiza
     * en el hilo que corre el servidor.
     */

    public void stop()
    {
        // Without a socket there is nothing to stop, so the call does nothing.
        if(socket == null) return;          // no esta conectado
        // When execute is not running, waitForEvent mode included, the link is closed at once on
        // the calling thread.
        if(!executing)
        {
            //
            // cierra el servidor sin ejecutar
            //
            close();
            return;
        }
        
        //
        // envia el mensaje de pedido de termino
        //
        Message m;
        (m = new Message()).setOpCode(Message.OPCODE_Quit);
        // The halt is queued rather than closing here. processHalt and close then run on the
        // execute thread, after the message being handled there.
        enqueue(m);
    }

    //
    //-----------------------------------------------------------------------
    // METODOS DE ACCESO
    //-----------------------------------------------------------------------
    //

    /**
     * Obtiene el nombre del servidor actual.
     * @return nombre del servidor
     */

    public String getName()
    {
        return serverName;
    }

    /**
     * Obtiene el n&uacute;mero de la sesi&oacute;n actual.
     * @return  n&uacute;mero de la sesi&oacute;n actual
     */

    public int getSessionID()
    {
        return sessionId;
    }

    /**
     * Obtiene la versi&oacute;n de la implementaci&oacute;n de la librer&iacute;a. La versi&oacute;n
     * es cargada desde el atributo <code>Implementation-Version</code> del archivo <code>MANIFEST.MF</code>
     * empaquetado dentro del archivo JAR.
     * @return versi&oacute;n de la implementaci&oacute;n de la librer&iacute;a
     */

    public String getVersion()
    {
        Package p;
        String v;

        //
        // obtener el paquete de esta clase
        //
        v = null;
        // The result is null when the package or its Implementation-Version manifest attribute is
        // absent.
        if((p = ServerLink.class.getPackage()) != null)
        {
            //
            // obtener la version de la implementacion de la libreria
            //
            v = p.getImplementationVersion();
        }

        return v;
    }

    /**
     * Obtiene el PID (Process Identifier) del MetaServidor que inicio este servidor.
     * @return PID del MetaServidor
     */

    public String getMetaServerPID()
    {
        return metaServerPid;
    }

    /**
     * Obtiene la direcci&oacute;n IP del servicio EcuLink.
     * @return  direcci&oacute;n IP del servicio EcuLink
     */

    public String getEcuLinkHost()
    {
        return ecuLinkHost;
    }

    /**
     * Obtiene el puerto de la conexi&oacute;n al servicio EcuLink.
     * @return  puerto de la conexi&oacute;n al servicio EcuLink
     */

    public int getEcuLinkPort()
    {
        return ecuLinkPort;
    }

    //
    //-----------------------------------------------------------------------
    // TRAN LABELS
    //-----------------------------------------------------------------------
    //

	/**
	 * Obtiene el nombre del BootHost asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranBootHost()
	{
	    return tranBootHost;
	}

	/**
	 * Obtiene el nombre del ClientName asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranClientName()
	{
	    return tranClientName;
	}

    /**
     * Genera un nombre por defecto para utilizar como nombre del ClientName en los mensajes
     * enviados por este servidor.
     */

    private String clientName()
    {
        String clientName;

        clientName = tranClientName;
        // With no current transaction the name is "S" plus the server name, e.g. "SABC" for server
        // ABC. A received client name of "0" becomes "S0"; any other is echoed back.
        if(clientName == null) clientName = "S" + serverName;
        else if(clientName.equals("0")) clientName = "S0";
        return clientName;
    }

	/**
	 * Obtiene el nombre del DefaultHost asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranDefaultHost()
	{
	    return tranDefaultHost;
	}

	/**
	 * Obtiene el LocalHostName asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranLocalHost()
	{
	    return tranLocalHost;
	}

	/**
	 * Obtiene el nombre del Originator asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranOriginator()
	{
	    return tranOriginator;
	}

    /**
     * Obtiene la sesi&oacute;n del terminal que origin&oacute; la &uacute;ltima transacci&oacute;n.
     * @return  n&uacute;mero de la sesi&oacute;n del terminal que origin&oacute;
     * la &uacute;ltima transacci&oacute;n o <code>null</code> si no puede identificarse.
     */

    public String getTranOriginatorSession()
    {
        String s;

        if((s = tranOriginator) == null) return null;
        // For an originator "3AB" the session is "3"; an empty originator gives null.
        if(s.length() > 0) return s.substring(0, 1);

        return null;
    }

    /**
     * Obtiene la estaci&oacute;n del terminal que origin&oacute; la &uacute;ltima transacci&oacute;n.
     * @return  n&uacute;mero de la estaci&oacute;n del terminal que origin&oacute;
     * la &uacute;ltima transacci&oacute;n o <code>null</code> si no puede identificarse.
     */

    public String getTranOriginatorStation()
    {
        String s;

        if((s = tranOriginator) == null) return null;
        // For the same "3AB" the station is "AB"; fewer than two characters give null.
        if(s.length() >= 2) return s.substring(1);

        return null;
    }

	/**
	 * Obtiene el nombre del ProcessName asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranProcessName()
	{
	    return tranProcessName;
	}

	/**
	 * Obtiene el hostname utilizado para verificar la seguridad asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranSecurityHost()
	{
	    return tranSecurityHost;
	}

    /**
     * Obtiene el n&uacute;mero de secuencia asociado a la &uacute;ltima transacci&oacute;n recibida.
     */

    public int getTranSequence()
    {
        return tranSequence;
    }

	/**
	 * Obtiene la sesi&oacute;n asociada a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public int getTranSessionID()
	{
	    return tranSessionId;
	}

	/**
	 * Obtiene la marca de tiempo asociado a la &uacute;ltima transacci&oacute;n recibida.
	 */

	public String getTranTimestamp()
	{
	    return tranTimestamp;
	}

	/**
	 * Indica si existe una respuesta pendiente de envio al cliente.
	 * @return <code>true</code> si existe una respuesta pendiente o <code>false</code>
	 * de lo contrario
	 */

	public boolean getReplyMissing()
	{
	    // A nonzero tranSequence means a transaction was received and not yet answered. A final
	    // sendReply zeroes it, and clearTranState zeroes it after each dispatched message.
	    if(tranSequence != 0) return true;
	    return false;
	}

	//
	//------------------------------------------------------------------------
	// LAYOUTS
	//------------------------------------------------------------------------
	//

	/**
	 * Obtiene el layout definido en este servidor con el nombre dado.
	 */

	public Layout getLayout(String name)
	{
	    // applyLayout returns earlier when no manager is set, so this error is raised only for
	    // direct calls.
	    if(layoutManager == null) throw new LinkException("No Layout Manager has been defined");
        return layoutManager.getLayout(name);
	}

	/**
	 * Obtiene el gestor de layouts asociado a este servidor.
	 */

	public LayoutManager getLayoutManager()
	{
	    return layoutManager;
	}

    /**
     * Verifica y aplica el layout si es que el mensaje posee el label correspondiente.
     */

    private void applyLayout(Message msg)
    {
        // A message passes through unchanged when no manager is set or when the message names no
        // layout in label 70.
        if(layoutManager == null) return;

        String sig, name;
        Layout layout;

        if((name = msg.getLabel(Message.LABEL_LayoutName)) == null) return;
        layout = getLayout(name);
        // A signature label, when present, must equal the layout's signature. A mismatch throws:
        // in dispatch it becomes a LinkException or a rollback, and in sendTransaction it reaches
        // the caller.
        if((sig = msg.getLabel(Message.LABEL_LayoutSignature)) != null)
        {
            if(!sig.equals(layout.getSignature()))
                throw new IllegalArgumentException("Message with invalid layout signature");
        }

        msg.setLayout(layout);
    }

    //
	//------------------------------------------------------------------------
	// DISPATCH
	//------------------------------------------------------------------------
	//

    /**
     * Recibe un mensaje, determina el tipo de mensaje y llama al m&eacute;todo respectivo
     * para cada tipo de mensaje.
     * @param m objecto <code>Message</code> del mensaje recibido
     * @return <code>true</code> si es que contin&uacute;a ejecutando o <code>false</code> si se debe cerrar el servidor
     */

    private boolean dispatch(Message m)
    {
        boolean ok = true;
        ReplyBinding expected;
        ReplyListener listener;
        Object context, key;
        int seq;
        String tranName;
        TransactionListener tranListener;
        UnsolicitedListener unsListener;

        try
        {
            //
            // copiar informacion de la transaccion
            //
            copyTranState(m);

            // Transaction state is copied for every opcode, replies and notifications included.
            // The finally block clears it, so one message's originator and timestamp never reach
            // messages sent after it is handled.
            switch(m.getOpCode())
            {
                case 32:
                    //
                    // respuesta al envio de una solicitud
                    //

                    //
                    // busca el objeto receptor de la respuesta
                    //
                    seq = m.getSequence();
                    // The binding is removed, not read, so each request sequence is delivered at
                    // most once. A reply with no binding goes to this object with a null argument.
                    key = new Integer(seq);

                    //
                    // receptor generico es la misma clase
                    //
                    if((expected = (ReplyBinding)replyListeners.remove(key)) == null)
                        expected = new ReplyBinding(this, null);

                    //
                    // si hubo configurado un receptor, entonces notifica la respuesta
                    //
                    if ((listener = expected.listener) == null) listener = this;
                    context = expected.argument;

                    //
                    // sobreescritura de metodo
                    //
                    try
                    {
                        // The layout is applied inside the try, so a signature mismatch is
                        // reported like a listener failure: as a LinkException that ends execute.
                        applyLayout(m);
                        listener.processReply(seq, m, context);
                    }
                    catch(Throwable t)
                    {
                        throw new LinkException("processReply terminated with error", t);
                    }

                    break;

                case 50:
                    //
                    // mensaje es una transaccion
                    //

                    //
                    // obtener el nombre de la transaccion
                    //
                    tranName = transactionName(m);

                    //
                    // busca un receptor de la transaccion
                    //
                    if((tranListener = (TransactionListener)transactionListeners.get(tranName)) == null)
                    {
                        //
                        // transactionListener generico es la misma clase
                        //
                        tranListener = this;
                    }

                    //
                    // ejecuta la transaccion
                    //
                    context = null;
                    // context starts as null, so a failure in beginTransaction reaches
                    // rollbackTransaction with a null context.
                    try
                    {
                        applyLayout(m);
                        // The order is begin, then the listener, then commit, and an exception
                        // from any of them, commit included, goes to rollback. An Error is not
                        // caught here and leaves through dispatch.
                        context = beginTransaction(tranName, m);
                        tranListener.processTransaction(tranName, m);
                        commitTransaction(tranName, context);
                    }
                    catch(Exception e)
                    {
                        //
                        // revertir la transaccion
                        //
                        try
                        {
                            // If rollback itself fails, a NAK with the rollback error is sent; it
                            // does nothing when a reply was already sent. After either path, a
                            // transaction still unanswered gets a "missing reply" NAK, so none is
                            // left without a reply.
                            rollbackTransaction(tranName, context, e);
                        }
                        catch(Exception t)
                        {
                            //
                            // enviar y notificar doble error al usuario
                            //
                            sendNakReply("Transaction " + tranName + " error: " + t.getMessage());
                        }
                    }

                    //
                    // revisa si la respuesta no fue definida
                    //
                    if(getReplyMissing())
                        sendNakReply("Transaction " + tranName + " error: missing reply");

                    break;

                case Message.OPCODE_Quit:
                    //
                    // mensaje es pedido de cierre
                    //
                    try
                    {
                        // Failures of processHalt are swallowed so a halt always ends the loop.
                        processHalt();
                    }
                    catch(Throwable ignored) {}

                    // false makes execute leave its loop and close the link in its finally block.
                    ok = false;
                    break;

                case Message.OPCODE_SessionID:
                    //
                    // inicio de sesion
                    //
                    sessionId = m.getSessionID();
                    // sessionId is updated before processInit runs. Messages sent from
                    // processInit, such as releaseHold, already carry the new session.
                    handleSession(true);
                    break;

                case Message.OPCODE_Reinit:
                    //
                    // termino de sesion
                    //
                    handleSession(false);
                    break;

                case Message.OPCODE_Unsolicited:
                    //
                    // mensaje es una notificacion
                    //

                    //
                    // obtener el nombre de la notificacion
                    //
                    tranName = unsolicitedName(m);

                    //
                    // busca un receptor de la notificacion
                    //
                    if((unsListener = (UnsolicitedListener)unsolicitedListeners.get(tranName)) == null)
                    {
                        //
                        // unsolicitedListener generico es la misma clase
                        //
                        unsListener = this;
                    }

                    //
                    // procesa la notificacion
                    //
                    try
                    {
                        // Unlike transactions, a failing notification handler gets no rollback;
                        // the error ends execute as a LinkException.
                        applyLayout(m);
                        unsListener.processUnsolicited(tranName, m);
                    }
                    catch(Throwable t)
                    {
                        throw new LinkException("processUnsolicited terminated with error", t);
                    }

                    break;

                default:
                    // An unknown opcode throws out of dispatch and ends execute.
                    throw new IllegalArgumentException("Invalid message opcode");
            }
        }
        finally
        {
            //
            // limpiar el estado de la transaccion
            //
            clearTranState();
        }

        return ok;
    }

    /**
     * Maneja la inicializac&oacute;n o termino de una sesi&oacute;n con EcuLink.
     */

    private void handleSession(boolean initialize)
    {
        try
        {
            // A failure of processInit, at session start or end, ends execute as a LinkException.
            processInit(initialize);
        }
        catch(Throwable t)
        {
            throw new LinkException("processInit terminated with error", t);
        }
    }

    /**
     * Copia los atributos asociados a la informaci&oacute;n de una transacci&oacute;n.
     */

    private void copyTranState(Message m)
    {
        //
        // copiar informacion de la transaccion
        //
        tranSequence = m.getSequence();
        // Every field is taken from this message, so nothing from an earlier message survives.
        tranSessionId = m.getSessionID();
        tranBootHost = m.getLabel(Message.LABEL_EcuBootHost);
        tranClientName = m.getLabel(Message.LABEL_TranClient);
        tranDefaultHost = m.getLabel(Message.LABEL_EcuDefaultHost);
        tranLocalHost = m.getLabel(Message.LABEL_EcuLocalHost);
        // The originator and timestamp are echoed by sendMessage and sendReply on everything sent
        // while this message is current.
        tranOriginator = m.getLabel(Message.LABEL_TranOriginator);
        tranProcessName = m.getLabel(Message.LABEL_EcuProcessName);
        tranSecurityHost = m.getLabel(Message.LABEL_EcuSecurityHost);
        tranTimestamp = m.getLabel(Message.LABEL_TranTimestamp);
    }

    /**
     * Limpia los atributos asociados a la informaci&oacute;n de una transacci&oacute;n.
     */

    private void clearTranState()
    {
        // tranSequence 0 is the no-reply-pending marker tested by sendReply and getReplyMissing.
        tranSequence = 0;
        tranSessionId = 0;
        tranBootHost = null;
        tranClientName = null;
        tranDefaultHost = null;
        tranLocalHost = null;
        tranProcessName = null;
        tranSecurityHost = null;
        tranTimestamp = null;
        tranOriginator = null;
    }

    /**
     * Devuelve el nombre de una transacci&oacute;n.
     */

    private static String transactionName(Message m)
    {
        String tranName;
        
        tranName = m.getLabel(Message.LABEL_TranName);
        // Without label 84 the name is the transaction code in brackets, e.g. "[A]". Keys given to
        // registerTransaction must use this same form.
        if(tranName == null) tranName = "[" + (char) m.getTranCode() + "]";
        return tranName;
    }

    /**
     * Devuelve el nombre de una notificaci&oacute;n.
     */

    private static String unsolicitedName(Message m)
    {
        String unsolicitedName;
        
        unsolicitedName = m.getLabel(Message.LABEL_DynamicQueue);
        // Notifications without label 51 are looked up and reported under "UNDEFINED".
        if(unsolicitedName == null) unsolicitedName = "UNDEFINED";
        return unsolicitedName;
    }

    //
    //------------------------------------------------------------------------
    // read-write templates
    //------------------------------------------------------------------------
    //

    /**
     * M&eacute;todo para sobreescribir (override) y notificar que el timer de aplicaci&oacute;n ha expirado.
     * Se llama a este m&eacute;todo cuando un timer expira y no se ha definido un <code>TimerListener</code>.
     * La aplicaci&oacute;n debe sobreescribir este m&eacute;todo.
     * @see    #startTimer(long)
     * @see    #startTimer(long, TimerListener)
     * @see    #cancelTimer()
     */

    public void processTimer() throws Exception
    {
        // The default cancels the timer. A timer started without overriding this method, or
        // without another listener, therefore fires once and stops.
        cancelTimer();
    }

    /**
     * M&eacute;todo para sobreescribir (override) e inicializar las tareas del servidor.
     * Se llama a este m&eacute;todo al inicio o t&eacute;rmino de la sesi&oacute;n.
     * La aplicaci&oacute;n debe sobreescribir este m&eacute;todo.
     * @param  init indica si sessi&oacute;n recien fue iniciada (<code>init</code> es <code>true</code>) o
     * si est&aacute; terminado (<code>init</code> es <code>false</code>)
     * @see    #releaseHold()
     */

    public void processInit(boolean init) throws Exception
    {
        // The default releases the hold at both session start and end. An override replaces this
        // and must call releaseHold itself if a release is still wanted.
        releaseHold();
    }

    /**
     * M&eacute;todo para sobreescribir (override) para terminar las tareas del servidor.
     * Se llama a este m&eacute;todo cuando se ordena el termino del servidor.
     * La aplicaci&oacute;n debe sobreescribir este m&eacute;todo.
     */

    public void processHalt() throws Exception {}

    /**
     * M&eacute;todo para sobreescribir (override) y procesar mensajes (transacciones) provenientes de EcuLink.
     * Se llama a este m&eacute;todo cuando hay una transacci&oacute;n entrante.
     * La aplicaci&oacute;n debe sobreescribir este m&eacute;todo.
     * Al final de ejecuci&oacute;n, este m&eacute;todo debe enviar la respectiva respuesta al mensaje
     * utilizando uno de los m&eacute;todos <code>sendReply</code>, <code>sendAckReply</code> o
     * <code>sendNakReply</code>.
     * @param  name nombre del servicio
     * @param  m mensaje del servicio
     * @see    #processUnsolicited(String, Message)
     * @see    #processReply(int, Message, Object)
     * @see    #rollbackTransaction(String, Object, Exception)
     * @see    #sendReply(Object, int)
     * @see    #sendAckReply(Object)
     * @see    #sendNakReply(Object)
     */

    public void processTransaction(String name, Message m) throws Exception
    {
        //
        // enviar respuesta simple de NAK
        //
        sendNakReply("Transaction '" + name + "' is not implemented");
    }

    /**
     * M&eacute;todo para sobreescribir (override) y procesar notificaciones no solicitadas.
     * Se llama a este m&eacute;todo cuando hay un mensaje entrante de tipo notificaci&oacute;n.
     * La aplicaci&oacute;n debe sobreescribir este m&eacute;todo para procesar notificaciones no solicitadas.
     * @param  name nombre del servicio
     * @param  m mensaje del servicio
     * @see    #processTransaction(String, Message)
     * @see    #processReply(int, Message, Object)
     * @see    #sendUnsolicited(String, Object)
     */

    public void processUnsolicited(String name, Message m) throws Exception
    {
        //
        // ignorar todas las notificaciones
        //
        disableUnsolicited("*");
    }

    /**
     * M&eacute;todo para sobreescribir (override) y procesar una respuesta (<code>Message</code>) a una
     * solicitud previamente enviada con <code>sendRequest</code>.
     * Se llama a este m&eacute;todo cuando hay un mensaje entrante de la respuesta a una transacci&oacute;n.
     * La aplicaci&oacute;n debe sobreescribir este m&eacute;todo.
     * @param  sequence n&uacute;mero de secuencia de la solicitud enviada a EcuLink
     * @param  m mensaje del servicio
     * @param  arg argumento pasado al realizar la solicitud
     * @see    #processTransaction(String, Message)
     * @see    #processUnsolicited(String, Message)
     * @see    #sendTransaction(String, Object)
     * @see    #sendTransaction(String, Object, long)
     * @see    #sendRequest(String, Object)
     * @see    #sendRequest(String, Object, ReplyListener)
     * @see    #sendRequest(String, Object, ReplyListener, Object)
     */

    public void processReply(int sequence, Message m, Object arg) throws Exception {}

    //
    //------------------------------------------------------------------------
    // TRANSACTION SCOPES
    //------------------------------------------------------------------------
    //

    /**
     * Se ejecuta antes de invocar el m&eacute;todo <code>processTransaction</code>.
     * Esta rutina permite iniciar una transacci&oacute;n y controlarla utilizando los otros m&eacute;todos
     * de <i>transaction scoping</i>. Puede sobreescribir este m&eacute;todo para procesar la transacci&oacute;n.
     * La implementaci&oacute;n por defecto no hace nada y se utiliza el mensaje recibido como contexto.
     * @param  name nombre de la transacci&oacute;n
     * @param  m mensaje recibido que contiene la transacci&oacute;n
     * @return contexto de la transacci&oacute;n
     * @throws Exception si se produjo un error. Esto causa que que se invoque al m&eacute;todo <code>rollbackTransaction</code>
     * antes de continuar el procesamiento.
     * @see    #commitTransaction(String, Object)
     * @see    #rollbackTransaction(String, Object, Exception)
     */

    public Object beginTransaction(String name, Message m) throws Exception
    {
        // The received message itself is the default context handed to commitTransaction or
        // rollbackTransaction.
        return m;
    }

    /**
     * Se ejecuta despu&eacute;s de invocar el m&eacute;todo <code>processTransaction</code> si es que
     * no hubo excepciones.
     * Esta rutina permite finalizar una transacci&oacute;n. Puede sobreescribir este m&eacute;todo para procesar la transacci&oacute;n.
     * @param  name nombre de la transacci&oacute;n
     * @param  context contexto de la transacci&oacute;n retornado por el m&eacute;todo <code>beginTransaction</code>.
     * @throws Exception si se produjo un error. Esto causa que se invoque al m&eacute;todo <code>rollbackTransaction</code>.
     * @see    #beginTransaction(String, Message)
     * @see    #rollbackTransaction(String, Object, Exception)
     */

    public void commitTransaction(String name, Object context) throws Exception {}

    /**
     * Se ejecuta despu&eacute;s de invocar al m&eacute;todo <code>processTransaction</code> si es que
     * hubo una excepci&oacute;n.
     * Esta rutina permite revertir una transacci&oacute;n. Puede sobreescribir este m&eacute;todo para procesar la transacci&oacute;n.
     * La implementaci&oacute;n por defecto env&iacute;a la respuesta con el mensaje de error utilizando el m&eacute;todo <code>sendNakReply</code>.
     * @param  name nombre de la transacci&oacute;n
     * @param  context contexto de la transacci&oacute;n retornado por el m&eacute;todo <code>beginTransaction</code>.
     * @param  e excepci&oacute;n producida al procesar la transacci&oacute;n
     * @throws Exception si se produjo un error.
     * @see    #beginTransaction(String, Message)
     * @see    #commitTransaction(String, Object)
     */

    public void rollbackTransaction(String name, Object context, Exception e) throws Exception
    {
        String msg;

        //
        // NAK con el mensaje de la excepcion
        //
        msg = e.getMessage();
        // The exception message is used when present, and toString otherwise, so the NAK text is
        // never null.
        sendNakReply(msg != null ? msg : e.toString());
    }

    //
    //------------------------------------------------------------------------
    // UTILITY SERVICES
    //------------------------------------------------------------------------
    //

    /**
     * Env&iacute;a un mensaje de liberaci&oacute;n (release hold) al servicio EcuLink.
     */

    public void releaseHold()
    {
        Message m;

        (m = new Message()).setOpCode(Message.OPCODE_ReleaseHold);
        // This is sent like any other message, so it carries the current session and, inside a
        // transaction, that transaction's originator and timestamp.
        sendMessage(m);
    }

    /**
     * Obtiene la marca de tiempo llamando al servicio GATEWA.[T].
     * @return marca de tiempo como <code>String</code>
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     */

    public String getTimestamp()
    {
        // Any reply code other than '#', the ACK that sendAckReply sends as 35, throws with the
        // reply data as message. On an ACK the first two characters of the data are dropped, so
        // the data must be at least two long.
        Message reply;

        //
        // realiza la transaccion GATEWA.[T]
        //
        reply = sendTransaction("GATEWA.[T]", null);

        //
        // verificar si hubo respuesta ACK
        //
        if(reply.getReplyCode() != '#')
            throw new LinkException(reply.getData());

        //
        // salta el ACK
        //
        return reply.getData().substring(2);
    }

    /**
     * Activa la notificaci&oacute;n de mensajes no solicitados por este servidor.
     * Llama al servicio GATEWA.[E] para activar las notificaciones del mensajes a este servidor.
     * @param  unsolicited nombre de la notificaci&oacute;n que se desea recibir
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     */

    public void enableUnsolicited(String unsolicited)
    {
        enableUnsolicited(unsolicited, this);
    }

    /**
     * Activa la notificaci&oacute;n de mensajes no solicitados por este servidor.
     * Llama al servicio GATEWA.[E] para activar las notificaciones del mensajes a este servidor.
     * @param  unsolicited nombre de la notificaci&oacute;n que se desea recibir
     * @param  l receptor de la notificaci&oacute;n
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     */

    public void enableUnsolicited(String unsolicited, UnsolicitedListener l)
    {
        String transaction, strs[];
        Message reply;

        //
        // separar el nombre de la transaccion en las partes
        //
        strs = Util.splitName(unsolicited);
        // strs[1] is the notification name, sent as "Q name" and used as the listener key. A
        // non-null strs[0] is put in front of the gateway service, e.g. "X" gives "X.GATEWA.[E]".
        transaction = "GATEWA.[E]";
        if(strs[0] != null) transaction = strs[0] + "." + transaction;

        //
        // crea el mensaje con el nombre de la transaccion
        //
        Message msg;
        msg = new Message("Q " + strs[1]);

        //
        // realiza la transaccion
        //
        reply = sendTransaction(transaction, msg);

        //
        // verificar si hubo respuesta ACK
        //
        if(reply.getReplyCode() != '#')
            throw new LinkException(reply.getData());

        // The listener is stored only after an ACK and only when not null. The one-argument
        // overload passes this object.
        if(l!=null) unsolicitedListeners.put(strs[1], l);
    }

    /**
     * Desactiva la notificaci&oacute;n de mensajes no solicitados por este servidor.
     * Llama al servicio GATEWA.[F] o GATEWA.[D] para desactivar las notificaciones del mensajes a este servidor.
     * @param  unsolicited nombre de la notificaci&oacute;n que se desea ignorar o "<code>*</code>" para todas las notificaciones del servidor.
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     */

    public void disableUnsolicited(String unsolicited)
    {
        String transaction, strs[];
        Message reply, msg;
        boolean disableAll;

        //
        // crea el mensaje con el nombre de la transaccion
        //
        strs = Util.splitName(unsolicited);
        // "*" sends GATEWA.[F] and, after an ACK, drops every listener. Any other name sends
        // GATEWA.[D] and drops only that one.
        disableAll = strs[1].equals("*");
        transaction = (disableAll ? "[F]" : "[D]");
        transaction = "GATEWA." + transaction;
        if(strs[0] != null) transaction = strs[0] + "." + transaction;

        msg = new Message("Q " + strs[1]);

        //
        // realiza la transaccion
        //
        reply = sendTransaction(transaction, msg);

        //
        // verificar si hubo respuesta ACK
        //
        if(reply.getReplyCode() != '#')
            throw new LinkException(reply.getData());

        if(disableAll) unsolicitedListeners.clear();
        else unsolicitedListeners.remove(strs[1]);
    }

    /**
     * Env&iacute;a una notificaci&oacute;n de mensaje a otro servidor EcuLink.
     * @param  unsolicited nombre de la notificaci&oacute;n que ser&aacute; enviada
     * @param  data mensaje de notificaci&oacute;n a enviar
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #processUnsolicited(String, Message)
     */

    public void sendUnsolicited(String unsolicited, Object data)
    {
        String strs[];
        Message m;

        //
        // separar el nombre de la transaccion en las partes
        //
        strs = Util.splitName(unsolicited);

        //
        // utiliza el data del mensaje como cuerpo
        //
        (m = Message.toMessage(data)).setOpCode(Message.OPCODE_Broadcast);
        // Label 72 takes the prefix part, which may be null. Label 51 takes the name and is the
        // label unsolicitedName reads on arrival.
        m.setLabel(Message.LABEL_EcuHostName, strs[0]);
        m.setLabel(Message.LABEL_DynamicQueue, strs[1]);

        //
        // enviar mensaje
        //
        sendMessage(m);
    }

    /**
     * Env&iacute;a un mensaje de error utilizando el c&oacute;digo de operaci&oacute;n 'X'.
     * @param  errorCode c&oacute;digo de error (se convierte a may&uacute;sculas)
     * @param  data mensaje de error
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     */

    public void sendError(String errorCode, String data)
    {
        String code;

        //
        // utiliza el data del mensaje como cuerpo
        //
        code = (errorCode != null ? errorCode : "ERROR").trim().toUpperCase();
        // A null code becomes "ERROR"; other codes are trimmed and upper-cased, so " bad " is sent
        // as "BAD".
        Message m = new Message(data);
        m.setOpCode(Message.OPCODE_FatalAndHold);
        m.setLabel(Message.LABEL_ErrorName, code);

        //
        // enviar mensaje
        //
        sendMessage(m);
    }

    /**
     * Imprime el mensaje como una l&iacute;nea en la consola de operaciones.
     * Llama al servicio GATEWA.[S] para imprimir una l&iacute;nea en la consola de operaciones.
     * @param  data mensaje a imprimir
     * @see    #sendTransaction(String, Object, long)
     */

    public void sendConsole(String data)
    {
        // This does not wait. The reply arrives later through processReply of this object, not to
        // the caller.
        sendRequest("GATEWA.[S]", new Message(data));
    }

    /**
     * Env&iacute;a un mensaje de operador.
     * Llama al servicio GATEWA.[C] para enviar un mensaje de operador.
     * @param  data mensaje de operador a enviar
     * @see    #sendTransaction(String, Object, long)
     */

    public void sendOperator(String data)
    {
        sendRequest("GATEWA.[C]", new Message(data));
    }

    //
    //------------------------------------------------------------------------
    // MESSAGE SERVICES
    //------------------------------------------------------------------------
    //

    /**
     * Env&iacute;a un mensaje a otro servicio y espera indefinidamente por la respuesta de ese servicio.
     * @param  name nombre del servicio al cual enviar el mensaje
     * @param  data mensaje a enviar
     * @return mensaje de respuesta del servicio
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #sendTransaction(String, Object, long)
     * @see    #sendConsole(String)
     * @see    #sendOperator(String)
     */

    public Message sendTransaction(String name, Object data)
    {
        return sendTransaction(name, data, 0);
    }

    /**
     * Env&iacute;a un mensaje a otro servicio y espera por una respuesta (m&aacute;s un tiempo de espera).
     * @param  name nombre del servicio al cual enviar el mensaje
     * @param  data mensaje a enviar
     * @param  timeOut tiempo de espera por una respuesta (en milisegundos) o <code>0</code> para indicar tiempo ilimitado
     * @return mensaje de respuesta del servicio
     * @throws IllegalArgumentException si <code>timeOut</code> es negativo
     * @throws TimeoutException si no se recibi&oacute; una respuesta dentro del tiempo indicado
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #sendRequest(String, Object)
     * @see    #sendConsole(String)
     * @see    #sendOperator(String)
     */

    public synchronized Message sendTransaction(String name, Object data, long timeOut)
    {
        // This is checked before taking the lock, so a negative value sends nothing.
        if(timeOut < 0) throw new IllegalArgumentException("timeout is negative");
        // The request is sent while holding replyLock, which deliverReply also needs. A reply
        // therefore cannot be stored and notified before this thread waits. The wait releases
        // replyLock, so calls are serialized on this object: only one sendTransaction is
        // outstanding at a time.
        synchronized(replyLock)
        {
        	//
        	// enviar mensaje esperando por un resultado en reply
        	//
            replySequence = sendRequest(name, data);
            long expiry = System.currentTimeMillis() + timeOut;

            for(;;)
        	{
                // Only deliverReply sets reply, and only for the sequence in replySequence. A
                // wake-up without it loops back to wait again.
                reply = null;
	            try
	            {
	                // wait(0) blocks until notified, which is the unlimited case. With a positive
	                // value, e.g. 2000, each pass waits up to 2000 ms and the check below throws
	                // once now+2000 has passed.
	                replyLock.wait(timeOut);
	            }
	            catch(InterruptedException e)
	            {
	                throw new LinkException("Interrupted while waiting for reply", e);
	            }

	            if(reply != null)
	            {
	            	//
	            	// recibió una respuesta
	            	//
	                Message msg;

	                msg = reply;
	                reply = null;
	                // The layout is applied on the waiting thread, so a signature mismatch throws
	                // from here to the caller.
	                applyLayout(msg);
	                return msg;
	            }

	            //
	            // ¿pasaron mas de 'timeOut' milisegundos desde que se inicio el wait?
	            //
	            if((timeOut > 0)					// no lanzar error si es sin tiempo
	            	&& (expiry < System.currentTimeMillis())) throw new TimeoutException("Timeout expired while waiting for reply");
	        }
        }
    }

    /**
     * Entrega una notificaci&oacute;n de una respuesta de una transacci&oacute;n.
     */

    final void deliverReply(Message m)
    {
    	// Only a reply (opcode 32) matching the pending sendTransaction is handed over directly.
    	// Everything else goes through the queue, so the waiting thread does not depend on the
    	// queue being drained.
    	if(m.getOpCode() == 32)
    	{
    		//
    		// verifique que es una respuesta para reply
    		//
			synchronized(replyLock)
			{
				// replySequence is reset on a match, so a duplicate reply with the same sequence
				// goes to the queue instead of replacing this one.
				if(m.getSequence() == replySequence)
				{
					//
					// es la respuesta esperada por sendTransaction
					//
					replySequence = 0;
					reply = m;

					// The waiting thread resumes only after this block releases replyLock.
					replyLock.notifyAll();		// notificar a los hilos
					return;
				}
			}
        }

    	//
    	// enviar mensaje a cola de notificacion
    	//
    	enqueue(m);
    }

    /**
     * Env&iacute;a un mensaje a un servicio.
     * La respuesta es procesada en el m&eacute;todo <code>processReply</code>.
     * @param  name nombre del servicio al cual enviar el mensaje
     * @param  data mensaje a enviar
     * @return un identificador de secuencia de la solicitud enviada. Al recibir una respuesta
     * con <code>processReply</code> este valor identifica la respuesta.
     * @see    #processReply(int, Message, Object)
     * @see    #sendTransaction(String, Object)
     * @see    #sendTransaction(String, Object, long)
     */

    public int sendRequest(String name, Object data)
    {
        return sendRequest(name, data, this);
    }

    /**
     * Env&iacute;a un mensaje a un servicio.
     * La respuesta es procesada en el m&eacute;todo <code>processReply</code>.
     * @param  name nombre del servicio al cual enviar el mensaje
     * @param  data mensaje a enviar
     * @param  l objeto <code>ReplyListener</code> al cual se notificar&aacute; la recepci&oacute;n de la respuesta
     * @return un identificador de secuencia de la solicitud enviada. Al recibir una respuesta
     * mediante <code>ReplyListener</code>, este valor identifica la respuesta.
     * @see    #processReply(int, Message, Object)
     * @see    #sendTransaction(String, Object)
     * @see    #sendTransaction(String, Object, long)
     */

    public int sendRequest(String name, Object data, ReplyListener l)
    {
    	return sendRequest(name, data, l, null);
    }

    /**
     * Env&iacute;a un mensaje a un servicio.
     * La respuesta es procesada en el m&eacute;todo <code>processReply</code>.
     * @param  name nombre del servicio al cual enviar el mensaje
     * @param  data mensaje a enviar
     * @param  l objeto <code>ReplyListener</code> al cual se notificar&aacute; la recepci&oacute;n de la respuesta
     * @param  arg argumento a pasar a la notificaci&oacute;n de la respuesta. El objeto pasado se entrega al m&eacute;todo
     * <code>processReply</code> para notificar la recepci&oacute;n de la respuesta.
     * @return un identificador de secuencia de la solicitud enviada. Al recibir una respuesta
     * mediante <code>ReplyListener</code>, este valor identifica la respuesta.
     * @see    #processReply(int, Message, Object)
     * @see    #sendTransaction(String, Object)
     * @see    #sendTransaction(String, Object, long)
     */

    public int sendRequest(String name, Object data, ReplyListener l, Object arg)
    {
        //
        // verificar si se indico el nombre de transaccion
        //
        if (name == null || name.length() == 0) throw new NullPointerException("Service name is null or empty");

        //
        // separar en nodo, servicio, transaccion, opcion
        //
        Matcher m;
        String home, service, transaction, option;

        // At least one of the transaction and option groups must be present. The home and service
        // parts may be absent and go out as null labels.
        if(!(m = Util.SERVICE_NAME.matcher(name)).matches())
            throw new IllegalArgumentException("Invalid service name: " + name);
        home = m.group(1);
        service = m.group(2);
        transaction = m.group(3);
        option = m.group(4);
        if(transaction == null && option == null)
            throw new IllegalArgumentException("Invalid service name: " + name);

        //
        // el primer caracter de la opcion es el codigo de transaccion
        //
        Message msg;
        (msg = Message.toMessage(data)).setTranCode((option != null ? option : " ").charAt(0));
        // The first character of the option is the transaction code, or a space when no option is
        // given.
        msg.setOpCode(Message.OPCODE_HostTransaction);
        msg.setLabel(Message.LABEL_TranName, transaction);
        msg.setLabel(Message.LABEL_TranServer, service);
        msg.setLabel(Message.LABEL_EcuHostName, home);

        //
        // enviar mensaje y obtener el numero de secuencia
        //
        int seq;
        // The binding is stored under the sequence actually sent, so dispatch finds it by the
        // reply's sequence. Sequences repeat every 94 messages, so an unanswered older binding is
        // replaced by a newer request with the same sequence.
        seq = sendMessage(msg);
        Integer key = new Integer(seq);

        //
        // receptor de respuesta por defecto es la misma clase
        //
        if(l == null) l = this;
        // A null listener falls back to this object, matching the default in dispatch.
        replyListeners.put(key, new ReplyBinding(l, arg));
        return seq;
    }

    /**
     * Env&iacute;a un mensaje al servicio EcuLink.
     */

    private int sendMessage(Message m)
    {
        //
        // incrementar el número de secuencia
        //
        m.setSessionID(sessionId);
        // sequence cycles through 0..93 and the wire value adds 33, so outgoing sequences run from
        // 33 to 126. For example 93 wraps to 0 and is sent as 33.
        sequence = (sequence + 1) % 94;
        m.setSequence(sequence + 33);
        // Client name, originator and timestamp come from the message being handled, so a request
        // made inside a handler carries that message's originator. Outside a handler they come
        // from the cleared state.
        m.setLabel(Message.LABEL_TranClient, clientName());

        //
        // set Originator and timestamp
        //
        m.setLabel(Message.LABEL_TranOriginator, tranOriginator);
        m.setLabel(Message.LABEL_TranTimestamp, tranTimestamp);

        //
        // enviar datos
        //
        write(m);
        return m.getSequence();
    }

    /**
     * Env&iacute;a una respuesta de &eacute;xito (ACK) en la transacci&oacute;n actual.
     * Si no hay una transacci&oacute;n pendiente de respuesta, este m&eacute;todo no hace nada.
     *
     * @param  data reply
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #getReplyMissing()
     * @see    #processTransaction(String, Message)
     * @see    #sendReply(Object, int, boolean)
     * @see    #sendNakReply(Object)
     */

    public void sendAckReply(Object data)
    {
        //
        // enviar respuesta ACK (codigo de reply '#')
        //
        sendReply(data, Message.REPLY_ACK, false);
    }

    /**
     * Env&iacute;a una respuesta de error (NAK) en la transacci&oacute;n actual.
     * Si no hay una transacci&oacute;n pendiente de respuesta, este m&eacute;todo no hace nada.
     * @param  data reply
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #getReplyMissing()
     * @see    #processTransaction(String, Message)
     * @see    #sendReply(Object, int, boolean)
     * @see    #sendAckReply(Object)
     */

    public void sendNakReply(Object data)
    {
        //
        // enviar respuesta NAK (codigo de reply de error '$')
        //
        sendReply(data, Message.REPLY_NAK, false);
    }

    /**
     * Env&iacute;a una respuesta en la transacci&oacute;n actual.
     * El c&oacute;digo de respuesta (<code>replyTag</code>) se copia directamente al mensaje de respuesta.
     * Si no hay una transacci&oacute;n pendiente de respuesta, este m&eacute;todo no hace nada.
     * @param  data reply
     * @param  replyTag c&oacute;digo de respuesta
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #processTransaction(String, Message)
     * @see    #sendReply(Object, int, boolean)
     * @see    #sendAckReply(Object)
     * @see    #sendNakReply(Object)
     */

    public void sendReply(Object data, int replyTag)
    {
        //
        // enviar respuesta final
        //
        sendReply(data, replyTag, false);
    }

    /**
     * Env&iacute;a una respuesta en la transacci&oacute;n actual.
     * El c&oacute;digo de respuesta (<code>replyTag</code>) se copia directamente al mensaje de respuesta.
     * Si no hay una transacci&oacute;n pendiente de respuesta, este m&eacute;todo no hace nada.
     * @param  data reply
     * @param  replyTag c&oacute;digo de respuesta de este mensaje
     * @param  more indica si el mensaje se env&iacute;a con el c&oacute;digo de operaci&oacute;n de respuesta
     * parcial (<code>true</code>) o de respuesta final (<code>false</code>)
     * @throws LinkException si ocurre un error en el env&iacute;o de requerimiento
     * @see    #processTransaction(String, Message)
     * @see    #sendReply(Object, int)
     * @see    #sendAckReply(Object)
     * @see    #sendNakReply(Object)
     */

    public void sendReply(Object data, int replyTag, boolean more)
    {
        int sequence, opcode;
        Message m;

        //
        // verificar si hay una peticion activa
        //
        if ((sequence = tranSequence) == 0) return;
        // The pending sequence is cleared before sending a final reply, so calls after it for the
        // same transaction write nothing. A partial reply with more set keeps it for the next.
        if (!more) tranSequence = 0;

        //
        // obtener el codigo de operacion adecuado
        //
        opcode = more ? Message.OPCODE_ReplyAndHold : Message.OPCODE_Reply;

        //
        // crear el mensaje de respuesta
        //
        (m = Message.toMessage(data)).setOpCode(opcode);
        // The reply reuses the incoming sequence and session instead of taking a new sequence, so
        // the sendMessage counter is not advanced.
        m.setSequence(sequence);
        m.setReplyCode(replyTag);
        m.setSessionID(tranSessionId);
        m.setLabel(Message.LABEL_TranClient, clientName());

        //
        // set Originator and timestamp
        //
        m.setLabel(Message.LABEL_TranOriginator, tranOriginator);
        m.setLabel(Message.LABEL_TranTimestamp, tranTimestamp);

        //
        // enviar mensaje preformateado
        //
        write(m);
    }

    /**
     * Escribe un mensaje al flujo de salida hacia el servidor EcuLink.
     * @param data mensaje a escribir. Si es un arreglo de bytes se escribe tal cual; de lo contrario
     * se escribe su representaci&oacute;n <code>toString()</code>.
     * @throws LinkException si ocurre un error durante la escritura de los mensajes en el flujo
     */

    private void write(Object data)
    {
        //
        // obtener bytes como un arreglo de bytes
        //
        byte bytes[];

        // A null message writes an empty body. A byte array is sent as given, and anything else as
        // its converted toString().
        if (data == null) bytes = new byte[0];
        else if (data instanceof byte[]) bytes = (byte[])data;
        else bytes = Util.toBytes(data.toString());

        //
        // relleno para completar un multiplo de 8 bytes
        //
        int pad = bytes.length % 8;
        // Padding rounds the body up to a multiple of 8: 13 bytes need 3 and 16 need none.
        if (pad > 0) pad = 8 - pad;

        //
        // escribir el mensaje
        //
        final int overhead = 8;
        try
        {
            // Frames are written under the output stream's lock, so frames from different threads
            // never interleave. Each frame is flushed before the lock is released.
            synchronized (output)
            {
                //
                // Prologo
                //
                output.write(30);
                // The length written counts the 8-byte overhead plus body and padding, e.g. 8 + 13
                // + 3 = 24.
                Util.writeLength(output, overhead + bytes.length + pad);
                // The pad count is sent as 32 plus the count, so this byte ranges from 32 to 39.
                output.write(32 + pad);
                output.write(32);

                output.write(bytes, 0, bytes.length);
                output.write(Util.PADDING, 0, pad);   // relleno

                //
                // vaciar el buffer de salida
                //
                output.flush();
            }
        }
        catch (IOException e)
        {
            // An IOException becomes a LinkException; nothing is closed here.
            throw new LinkException(e);
        }
    }

    //
    //------------------------------------------------------------------------
    // MESSAGE LISTENERS
    //------------------------------------------------------------------------
    //

    /**
     * Registra un objeto <code>TransactionListener</code> que recibir&aacute; las transacciones
     * con el nombre indicado. Si este m&eacute;todo fue llamado antes con el mismo nombre,
     * entonces el objeto anterior es retornado. De lo contrario, este m&eacute;todo retorna <code>null</code>.
     * @param  name nombre de la transacci&oacute;n
     * @param  l objeto a registrar
     * @return objeto anterior con el mismo nombre o <code>null</code> si no hab&iacute;a objeto anterior
     * @throws NullPointerException si <code>name</code> es <code>null</code> o vac&iacute;o, o <code>l</code> es <code>null</code>
     * @see    #processTransaction(String, Message)
     * @see    #unregisterTransaction(String)
     */

    public TransactionListener registerTransaction(String name, TransactionListener l)
    {
        if (name == null || name.length() == 0)
            throw new NullPointerException("name is null or empty");

        if (l == null)
            throw new NullPointerException("listener is null");

        // Keys must match exactly, with no case change, the name transactionName builds: the label
        // text or "[code]".
        return (TransactionListener)transactionListeners.put(name, l);
    }

    /**
     * Cancela el ligado de un objeto <code>TransactionListener</code> con un nombre de transacci&oacute;n.
     * Si el ligado existe, el objeto <code>TransactionListener</code> anterior es retornado.
     * De lo contrario, este m&eacute;todo retorna <code>null</code>.
     * @param  name nombre de la transacci&oacute;n
     * @return <code>TransactionListener</code> antigua con el mismo nombre o <code>null</code> si no hab&iacute;a objeto anterior
     * @throws NullPointerException si <code>name</code> es <code>null</code>
     * @see    #registerTransaction(String, TransactionListener)
     */

    public TransactionListener unregisterTransaction(String name)
    {
        if (name == null || name.length() == 0)
            throw new NullPointerException("name is null or empty");

        return (TransactionListener)transactionListeners.remove(name);
    }

    //
    //------------------------------------------------------------------------
    // SERVICES
    //------------------------------------------------------------------------
    //

    /**
     * Inicializa el timer de la aplicaci&oacute;n para un tiempo en particular.
     * La unidad de <i>timeout</i> es en segundos y el timer se repite con ese periodo.
     * Cualquier valor igual o menor que cero se considera como un segundo.
     * Solamente es posible definir un timer por aplicaci&oacute;n.
     * @param timeout tiempo de espera en segundos
     */

    public void startTimer(long timeout)
    {
        startTimer(timeout, this);
    }

    /**
     * Inicializa el timer de la aplicaci&oacute;n para un tiempo en particular.
     * La unidad de <i>timeout</i> es en segundos y el timer se repite con ese periodo.
     * Cualquier valor igual o menor que cero se considera como un segundo.
     * Solamente es posible definir un timer por aplicaci&oacute;n.
     * @param timeout tiempo de espera en segundos
     * @param l receptor del timer expirado
     */

    public void startTimer(long timeout, TimerListener l)
    {
        final long millisPerSecond = 1000;

        // cancelTimer also clears timerListener, so it must run before the new listener is stored
        // or that listener would be lost.
        cancelTimer();
        if (timeout <= 0) timeout = 1;
        // Seconds become milliseconds: 5 gives 5000, and 0 or less gives 1000.
        timeout *= millisPerSecond;

        //
        // para crear el receptor
        //
        if (l == null) l = this;
        timerListener = l;

        //
        // para crear el timer
        //
        if(timer == null) timer = new Timer(true);
        // cancelTimer always discards the Timer, so a new one is created here each time. It is a
        // daemon Timer and does not keep the JVM alive.
        timerTask = new TimerTask()
        {
            public final void run()
            {
                // The task only queues a marker. The listener runs on the thread reading the
                // queue, not on the timer thread.
                enqueue(SyncQueue.SENTINEL);
            }
        };

        // The first tick comes after one period, and ticks then repeat with that same period.
        timer.schedule(timerTask, timeout, timeout);
    }

    /**
     * Cancela el timer iniciado con <code>startTimer</code>.
     */

    public void cancelTimer()
    {
        if(timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }
        
        if(timer != null)
        {
            // Cancelling the Timer ends its thread. Ticks already queued remain, but with the
            // listener cleared execute ignores them.
            timer.cancel();
            timer = null;
        }
        
        timerListener = null;       // borrar el receptor del timer
    }

    /**
     * Lee un archivo de propiedades en formato nombre=valor y lo carga
     * en un objeto de tipo <code>Properties</code>.
     * @param fileName nombre del archivo de informaci&oacute;n
     * @return objeto de tipo <code>Properties</code> que contiene el valor de cada nombre
     */

    public static Properties loadProperties(String fileName)
    {
        return Util.loadProperties(fileName);
    }
}
