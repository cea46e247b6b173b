/*
 * Stand-in for the EcuLink gateway, a host that can't be had here. It does what ClientLink and
 * ServerLink need of a gateway and nothing more: the client handshake with its key renewals,
 * server sessions and holds, routing of requests and replies (encrypted back when the request
 * was), the GATEWA service, unsolicited notices and stopping. It listens on loopback only, on the
 * port it is given (0 takes a free one), refuses the link names it is told to, and prints console
 * lines, operator messages and errors on its console. Given a folder of forms, it starts the
 * ECUSER stand-in (Ecuser) on them.
 *
 *     java -cp target/classes:target/test-classes cl.pelnorex.eculink.Gateway <port> [-forms <folder>] [refused link ...]
 */
package cl.pelnorex.eculink;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Gateway
{
    //
    //  Private data:
    //
    
    private final ServerSocket listener;
    private final PrintStream console;
    private final Set refused = new HashSet();
    private final Hashtable clients = new Hashtable();
    private final Hashtable servers = new Hashtable();
    private final Vector connections = new Vector();
    private final SecureRandom random = new SecureRandom();
    private int lastSession = 0;
    
    
    //
    //  Constructor:
    //
    
    public Gateway(final int port, final String[] refusedLinks, final PrintStream console)
        throws IOException
    {
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.console = console;
        for (int i = 0; i < refusedLinks.length; i++)
            refused.add(Util.canonicalName(refusedLinks[i]));
    }
    
    
    //
    //  Running:
    //
    
    public final int getPort()
    {
        return listener.getLocalPort();
    }
    
    public final void start()
    {
        final Thread acceptor = new Thread("Gateway acceptor")
        {
            public final void run()
            {
                accept();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }
    
    private void accept()
    {
        try
        {
            while (true)
            {
                final Connection connection = new Connection(listener.accept());
                connections.add(connection);
                connection.start();
            }
        } catch (final IOException ex)
        {
            // the listener was closed by stop
        }
    }
    
    /** Ends every server's session (82) and tells it to quit (53); drops the clients. */
    public final void stop()
    {
        try
        {
            listener.close();
        } catch (final IOException ex) {}
        
        final Object[] all = connections.toArray();
        for (int i = 0; i < all.length; i++)
        {
            final Connection connection = (Connection)all[i];
            if (connection.server)
            {
                connection.send(opcode(82), false);
                connection.send(opcode(53), false);
            }
            else connection.close();
        }
    }
    
    /** Starts the ECUSER stand-in on a folder of forms, on a thread named as its MetaServer names it. */
    public final void serveForms(final File forms)
    {
        final String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        final Thread metaServer = new Thread("MetaServer ECUSER(" + pid + ")")
        {
            public final void run()
            {
                new Ecuser(forms).execute("ECUSER", listener.getInetAddress().getHostAddress() + "," + getPort());
            }
        };
        metaServer.setDaemon(true);
        metaServer.start();
    }
    
    public static void main(final String[] args)
        throws IOException
    {
        final int first = args.length > 1 && args[1].equals("-forms") ? 3 : 1;
        if (args.length < first)
        {
            System.err.println("usage: Gateway <port> [-forms <folder>] [refused link ...]");
            System.exit(2);
        }
        final String[] refusedLinks = new String[args.length - first];
        System.arraycopy(args, first, refusedLinks, 0, refusedLinks.length);
        
        final Gateway gateway = new Gateway(Integer.parseInt(args[0]), refusedLinks, System.out);
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public final void run()
            {
                gateway.stop();
            }
        });
        if (first == 3) gateway.serveForms(new File(args[2]));
        System.out.println("EcuLink gateway stand-in listening on 127.0.0.1," + gateway.getPort());
        gateway.accept();
    }
    
    
    //
    //  Helpers:
    //
    
    private static Message opcode(final int opcode)
    {
        final Message message = new Message();
        message.setOpCode(opcode);
        return message;
    }
    
    private static Message reply(final int code, final String data)
    {
        final Message message = new Message(data);
        message.setReplyCode(code);
        return message;
    }
    
    private static String now()
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
    
    private String hex(final int n)
    {
        final StringBuffer text = new StringBuffer();
        while (text.length() < n)
            text.append(Integer.toHexString(random.nextInt(16)).toUpperCase());
        return text.toString();
    }
    
    
    //
    //  A request waiting for its reply:
    //
    
    private static final class Pending
    {
        final Connection origin;
        final Message request;
        final boolean secure;
        
        Pending(final Connection origin, final Message request, final boolean secure)
        {
            this.origin  = origin;
            this.request = request;
            this.secure  = secure;
        }
    }
    
    
    //
    //  One connection, a client link or a server:
    //
    
    private final class Connection
        extends Thread
    {
        private final Socket socket;
        private final BufferedInputStream input;
        private final BufferedOutputStream output;
        private final Cipher cipher;
        private final Hashtable pending = new Hashtable();
        private final LinkedList held = new LinkedList();
        private final Set subscriptions = Collections.synchronizedSet(new HashSet());
        
        private volatile boolean server;
        private boolean hold;
        private byte[] key = new byte[8];
        private String name = "?";
        private int session, sequence;
        
        private int type, fill;
        private byte[] body;
        
        Connection(final Socket socket)
            throws IOException
        {
            super("Gateway connection");
            setDaemon(true);
            this.socket = socket;
            this.input  = new BufferedInputStream(socket.getInputStream(), 8192);
            this.output = new BufferedOutputStream(socket.getOutputStream(), 8192);
            try
            {
                this.cipher = Cipher.getInstance("DES/ECB/NoPadding");
            } catch (final Exception ex)
            {
                throw new IOException(ex);
            }
        }
        
        public final void run()
        {
            try
            {
                read();
                if (type == 'N') handshake();
                else register(message());
                
                while (true)
                {
                    read();
                    final Message message = message();
                    switch (message.getOpCode())
                    {
                        case Message.OPCODE_Transaction:
                        case Message.OPCODE_TransactionEnc:
                        case Message.OPCODE_HostTransaction: request(message, type == 'B'); break;
                        case Message.OPCODE_Reply:
                        case Message.OPCODE_ReplyAndHold: answered(message); break;
                        case Message.OPCODE_Broadcast: broadcast(message); break;
                        case Message.OPCODE_ReleaseHold: release(); break;
                        case Message.OPCODE_FatalAndHold:
                            console.println("ERROR " + name + " " + message.getLabel(Message.LABEL_ErrorName) + ": "
                                + message.getData());
                            break;
                        default: break;
                    }
                }
            } catch (final Exception ex)
            {
                // the peer has gone, or broke the protocol
            } finally
            {
                close();
            }
        }
        
        final void close()
        {
            try
            {
                socket.close();
            } catch (final IOException ex) {}
            connections.remove(this);
            synchronized (clients)
            {
                if (clients.get(name) == this)
                {
                    clients.remove(name);
                    console.println("LINK " + name + " disconnected");
                }
            }
            if (servers.get(name) == this) servers.remove(name);
        }
        
        
        //
        //  Frames:
        //
        
        private void read()
            throws IOException
        {
            final byte[] header = new byte[8];
            Util.readFully(input, header, 8);
            if (header[0] != 0x1E) throw new IOException("Frame does not begin with <RS>");
            fill = header[6] - 0x20;
            type = header[7];
            body = new byte[Util.readLength(header) - 8];
            Util.readFully(input, body, body.length);
        }
        
        private Message message()
            throws Exception
        {
            byte[] bytes = type == 'B' ? crypt(Cipher.DECRYPT_MODE, body) : body;
            int n = body.length - fill;
            if (!server)
            {
                bytes = Util.expand(bytes, n);
                n = bytes.length;
            }
            return Message.unserialize(bytes, 0, n);
        }
        
        private synchronized byte[] crypt(final int mode, final byte[] bytes)
            throws Exception
        {
            cipher.init(mode, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(bytes);
        }
        
        private void frame(final int frameType, final byte[] data, final boolean encrypt)
        {
            final int padding = (8 - data.length % 8) % 8;
            byte[] bytes = new byte[data.length + padding];
            System.arraycopy(data, 0, bytes, 0, data.length);
            System.arraycopy(Util.PADDING, 0, bytes, data.length, padding);
            try
            {
                if (encrypt) bytes = crypt(Cipher.ENCRYPT_MODE, bytes);
                synchronized (output)
                {
                    output.write(0x1E);
                    Util.writeLength(output, 8 + bytes.length);
                    output.write(0x20 + padding);
                    output.write(frameType);
                    output.write(bytes);
                    output.flush();
                }
            } catch (final Exception ex)
            {
                close();
            }
        }
        
        final void send(final Message message, final boolean secure)
        {
            final byte[] bytes = message.serialize();
            if (server) frame(' ', bytes, false);
            else frame(secure ? 'B' : ' ', Util.compress(bytes, bytes.length), secure);
        }
        
        
        //
        //  Client handshake:
        //
        
        private void handshake()
            throws Exception
        {
            // session code, station key, link name and seed interleaved, then the address
            final String hello = Util.toText(crypt(Cipher.DECRYPT_MODE, body), 0, body.length - fill);
            final StringBuffer link = new StringBuffer();
            for (int i = 17; i < 49; i += 2)
                link.append(hello.charAt(i));
            name = Util.canonicalName(link.toString());
            session = hello.charAt(0);
            key = Util.toKey(hello.substring(1, 17));
            
            if (refused.contains(name))
            {
                accept('1', "Link " + name + " is refused");
                return;
            }
            synchronized (clients)
            {
                if (clients.containsKey(name))
                {
                    accept('3', "Link " + name + " is already connected");
                    return;
                }
                clients.put(name, this);
            }
            
            // a new key: the client echoes it under the old one, then takes it
            final String renewal = hex(32);
            frame('K', Util.toBytes(renewal), true);
            read();
            if (type != 'K' || !Util.toText(crypt(Cipher.DECRYPT_MODE, body), 0, 32).equals(renewal))
                throw new IOException("Bad key echo from " + name);
            key = Util.toKey(renewal.substring(0, 16));
            
            // ETOCLI hands over the next key at 48..63; the client answers with its version
            final String next = hex(16);
            final Message etocli = new Message((now() + "                                                ").substring(0, 48) + next);
            etocli.setSequence(session);
            etocli.setLabel(Message.LABEL_TranClient, "ETOCLI");
            send(etocli, true);
            key = Util.toKey(next);
            read();
            final Message version = message();
            if (!"K*".equals(version.getLabel(Message.LABEL_TranClient))) throw new IOException("No version message from " + name);
            console.println("LINK " + name + " connected: " + (char)version.getProtCode() + version.getData());
            
            // probe: 'E' wants an 'A'
            frame('E', new byte[0], false);
            read();
            if (type != 'A') throw new IOException("No answer to the probe from " + name);
            accept('5', "Link " + name + " accepted");
        }
        
        private void accept(final int code, final String text)
        {
            final Message message = new Message(text);
            message.setLabel(Message.LABEL_TranClient, "K*");
            message.setProtCode(code);
            send(message, false);
        }
        
        
        //
        //  Servers:
        //
        
        private void register(final Message message)
            throws IOException
        {
            if (message.getOpCode() != Message.OPCODE_Connect) throw new IOException("Server did not register");
            synchronized (Gateway.this)
            {
                lastSession = (lastSession + 1) % 94;
                session = lastSession + 33;
            }
            name = message.getData().trim().toUpperCase();
            server = true;
            hold = true;
            servers.put(name, this);
            console.println("SERVER " + name + " registered"
                + (message.getLabel(Message.LABEL_ProcessID) != null ? ", MetaServer " + message.getLabel(Message.LABEL_ProcessID) : ""));
            
            final Message start = opcode(56);
            start.setSessionID(session);
            send(start, false);
        }
        
        /** Sends a request on to this server now, or when it releases its hold. */
        final synchronized void forward(final Pending request)
        {
            if (hold)
            {
                held.addLast(request);
                return;
            }
            do sequence = (sequence + 1) % 94;
            while (pending.containsKey(new Integer(sequence + 33)));
            pending.put(new Integer(sequence + 33), request);
            
            final Message message = (Message)request.request.clone();
            message.setOpCode(50);
            message.setSequence(sequence + 33);
            send(message, false);
        }
        
        private synchronized void release()
        {
            hold = false;
            while (!hold && held.size() > 0)
                forward((Pending)held.removeFirst());
        }
        
        private void answered(final Message message)
        {
            final Pending request;
            synchronized (this)
            {
                // a partial reply (54) holds the server and keeps the request for the final one
                final Integer key = new Integer(message.getSequence());
                if (message.getOpCode() == Message.OPCODE_ReplyAndHold)
                {
                    hold = true;
                    request = (Pending)pending.get(key);
                }
                else request = (Pending)pending.remove(key);
            }
            if (request != null)
                request.origin.answer(request.request, message, request.secure);
        }
        
        
        //
        //  Requests from this connection:
        //
        
        private void request(final Message message, final boolean secure)
        {
            final String service = message.getLabel(Message.LABEL_TranServer) == null ? ""
                : message.getLabel(Message.LABEL_TranServer).toUpperCase();
            if (service.equals("GATEWA"))
            {
                gatewa(message, secure);
                return;
            }
            
            if (message.getLabel(Message.LABEL_TranOriginator) == null) message.setLabel(Message.LABEL_TranOriginator, (char)session + name);
            if (message.getLabel(Message.LABEL_TranTimestamp) == null) message.setLabel(Message.LABEL_TranTimestamp, now());
            final Connection target = (Connection)servers.get(service);
            if (target == null) answer(message, reply(Message.REPLY_NAK, "Service " + service + " is not available"), secure);
            else target.forward(new Pending(this, message, secure));
        }
        
        /** Sends the reply to a request of this connection: opcode 32 with its sequence and client. */
        final void answer(final Message request, final Message reply, final boolean secure)
        {
            reply.setOpCode(32);
            reply.setSequence(request.getSequence());
            reply.setLabel(Message.LABEL_TranClient, request.getLabel(Message.LABEL_TranClient));
            send(reply, secure);
        }
        
        private void gatewa(final Message message, final boolean secure)
        {
            final String data = message.getData();
            final String notice = data.length() > 2 ? data.substring(2).trim().toUpperCase() : "";
            String status = "00";
            switch (message.getTranCode())
            {
                case 'T': status += now(); break;
                case 'E': subscriptions.add(notice); break;
                case 'F': subscriptions.clear(); break;
                case 'S': console.println("CONSOLE " + name + ": " + data); break;
                case 'C': console.println("OPERATOR " + name + ": " + data); break;
                case 'D':
                    subscriptions.remove(notice);
                    // a client that got a notice nobody listens to: no reply
                    if (message.getLabel(Message.LABEL_TranClient) == null) return;
                    break;
                default:
                    answer(message, reply(Message.REPLY_NAK, "GATEWA has no transaction [" + (char)message.getTranCode() + "]"), secure);
                    return;
            }
            answer(message, reply(Message.REPLY_ACK, status), secure);
        }
        
        /** A server's notice (opcode 51, name in label 51) to every subscriber, as opcode 85. */
        private void broadcast(final Message message)
        {
            final String notice = message.getLabel(Message.LABEL_DynamicQueue) == null ? ""
                : message.getLabel(Message.LABEL_DynamicQueue).toUpperCase();
            final Message unsolicited = (Message)message.clone();
            unsolicited.setOpCode(Message.OPCODE_Unsolicited);
            unsolicited.setData((notice + "          ").substring(0, 10) + message.getData());
            
            final Object[] all = connections.toArray();
            for (int i = 0; i < all.length; i++)
            {
                final Connection connection = (Connection)all[i];
                if (connection.subscriptions.contains(notice)) connection.send(unsolicited, false);
            }
        }
    }
}
