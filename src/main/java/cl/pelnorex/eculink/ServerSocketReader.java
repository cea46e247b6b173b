/*
 * Runs a daemon thread that reads frames from a server link's input stream and passes each decoded
 * message to ServerLink.deliverReply. It checks the same 8-byte header as the client reader (0x1E
 * start byte, filler count 0 to 7, length covering the filler, type at least 0x20) but neither
 * decrypts nor branches on type. The first Throwable ends the loop and is handed to link.enqueue.
 */
package cl.pelnorex.eculink;

import java.io.BufferedInputStream;
import java.io.IOException;

final class ServerSocketReader
    extends Thread
{
    //
    //  Private data:
    //
    
    private final ServerLink link;
    private final BufferedInputStream input;
    
    
    //
    //  Constructor:
    //
    
    ServerSocketReader(final ServerLink link, final BufferedInputStream input)
    {
        this.link  = link;
        this.input = input;
        
        final String prefix;
        final String parent = Thread.currentThread().getName();
        
        prefix = (parent != null ? parent : "")
            + (parent != null && parent.length() > 0 ? " " : "");
        
        setName(prefix + "ServerLink SocketReader");
        setDaemon(true);
    }
    
    
    //
    //  Read routine:
    //
    
    public final void run()
    {
        byte[] buffer = new byte[8192];
        byte type;
        int  fill;
        int  length;
        
        try
        {
            while (!isInterrupted())
            {
                Util.readFully(input, buffer, 8);
                if (buffer[0] != 0x1E)  throw new IOException("Message does not begin with <RS>");
                
                if ((fill = (buffer[6] - 0x20)) < 0 || fill > 7) throw new IOException("Invalid message filler: " + fill);
                if ((length = Util.readLength(buffer) - 8) < fill) throw new IOException("Invalid message length: " + length);
                if ((type = buffer[7]) < 0x20) throw new IOException("Invalid message type: " + type);
                
                if (buffer.length < length)
                    buffer = new byte[length];
                
                Util.readFully(input, buffer, length);
                // Filler is excluded by unserializing only length - fill bytes.
                link.deliverReply(Message.unserialize(buffer, 0, length - fill));
            }
        } catch (final Throwable ex)
        {
            link.enqueue(ex);
        }
    }
    
}
