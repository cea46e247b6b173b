/*
 * Runs a daemon thread that reads framed messages from a client link's input stream and acts on
 * each one. Each frame is an 8-byte header, checked for the 0x1E start byte, a filler count and a
 * type, followed by a body read into a reusable buffer. The type decides whether the body is
 * decrypted with the cipher, used to build a new key, handled as a plain message or answered with
 * a 0x41 frame. Decoded messages go to handleMessage, which settles link control traffic, runs the
 * ETOCLI key step or hands the message to the link's dispatchers. Any exception ends the loop and
 * disconnects the link.
 */
package cl.pelnorex.eculink;

import java.io.BufferedInputStream;
import java.io.IOException;

import javax.crypto.Cipher;

final class ClientSocketReader
    extends Thread
{
    //
    //  Private data:
    //
    
    private final ClientLink link;
    /**
     * Every doFinal in this class holds this cipher's monitor, so it cannot interleave with other
     * code that locks the same object.
     */
    private final Cipher cipher;
    private final BufferedInputStream input;
    
    
    //
    //  Constructor:
    //
    
    ClientSocketReader(final ClientLink link, final BufferedInputStream input, final Cipher cipher)
    {
        this.link   = link;
        this.input  = input;
        this.cipher = cipher;
        
        final String prefix;
        final String parent = Thread.currentThread().getName();
        
        // The creating thread's name and a space form the prefix; for example "main" gives "main
        // ClientLink SocketReader", while a null or empty parent name gives no prefix.
        prefix = (parent != null ? parent : "")
            + (parent != null && parent.length() > 0 ? " " : "");
        
        setName(prefix + "ClientLink SocketReader");
        // As a daemon, this reader alone does not keep the JVM running.
        setDaemon(true);
    }
    
    
    //
    //  Read routine:
    //
    
    public final void run()
    {
        // Starts at 8192 bytes and is replaced only by a larger array, so it is reused across
        // frames and may hold stale bytes past length.
        byte[] buffer = new byte[8192];
        byte type;
        int    fill;
        int    length;
        
        try
        {
            // The interrupt flag is checked only between frames.
            while (!isInterrupted())
            {
                Util.readFully(input, buffer, 8);
                if (buffer[0] != 0x1E)  throw new IOException("Message does not begin with <RS>");
                
                // Byte 6 holds 0x20 plus the count of trailing filler bytes (0 to 7); for example
                // 0x23 means the last 3 body bytes are filler.
                if ((fill = (buffer[6] - 0x20)) < 0 || fill > 7) throw new IOException("Invalid message filler: " + fill);
                // Util.readLength returns a total that includes the 8 header bytes, so length is
                // the body size, and it must at least cover the filler.
                if ((length = Util.readLength(buffer) - 8) < fill) throw new IOException("Invalid message length: " + length);
                if ((type = buffer[7]) < 0x20) throw new IOException("Invalid message type: " + type);
                
                if (buffer.length < length)
                    buffer = new byte[length];
                
                // The body overwrites the header at offset 0, so everything below indexes body
                // bytes only.
                Util.readFully(input, buffer, length);
                switch (type)
                {
                    case 0x42: decryptAndHandle(buffer, length, fill); break;
                    case 0x62: decryptAndHandle(buffer, length, fill); break;
                    // A key frame must have a 32-byte body, which is decrypted. The new key is
                    // built from the text of the first 16 decrypted bytes, and all the decrypted
                    // bytes are sent back as a 0x4B frame. setKey runs only after that frame is
                    // handed to sendFrame.
                    case 0x4B:
                        if (length != 32) throw new IllegalArgumentException("Invalid key length");
                        byte[] crypt;
                        synchronized (cipher)
                        {
                            crypt = cipher.doFinal(buffer, 0, length);
                        }
                        byte[] key = Util.toKey(Util.toText(crypt, 0, 16));
                        link.sendFrame(0x4B, crypt, false, true);
                        link.setKey(key);
                        break;
                    case 0x20: handleMessage(buffer, length, fill); break;
                    case 0x45: link.sendFrame(0x41, null, false, false); break;
                    // Any other type throws, reaches the catch below and disconnects the link.
                    default:
                        throw new IllegalArgumentException("Unknown message type: " + type);
                }
            }
        } catch (final Throwable ex)
        {
            // Because Throwable is caught, framing errors, handler exceptions and read failures
            // all end the thread through link.disconnect.
            link.disconnect(ex);
        }
    }
    
    private void decryptAndHandle(final byte[] buffer, final int length, final int fill)
        throws Exception
    {
        synchronized (cipher)
        {
            // Decrypts in place, writing the plaintext over the ciphertext from the start of
            // buffer.
            cipher.doFinal(buffer, 0, length, buffer, 0);
        }
        // A decrypted body must carry 0x1C or 0x1D at index 2 or 3; otherwise it is rejected.
        if (!(buffer[2] == 0x1C || buffer[2] == 0x1D ||
              buffer[3] == 0x1C || buffer[3] == 0x1D))
            throw new IllegalArgumentException("Invalid encrypted message");
        handleMessage(buffer, length, fill);
    }
    
    private void handleMessage(final byte[] buffer, final int length, final int fill)
    {
        // Filler is cut from the end before Util.expand; for example length 40 with fill 3 passes
        // 37 bytes.
        final byte[] plain = Util.expand(buffer, length - fill);
        final Message message = Message.unserialize(plain, 0, plain.length);
        final int opcode = message.getOpCode();
        final String name;
        
        // Opcode 0x20 is routed by the TranClient label. The order of the tests matters, because
        // "K*" and "KH" would otherwise fall into the generic 'K' branch.
        if (opcode == 0x20)
        {
            name = message.getLabel(Message.LABEL_TranClient);
            if (name == null || name.length() == 0) throw new NullPointerException("Client name is null or empty");
            
            if (name.equals("K*") || name.equals("KH"))
            {
                final String data = message.getData();
                // Protocol code '1' disposes the link with the data, '3' disconnects it with the
                // data as the reason, and '5' passes the data to signalHandshake; other codes are
                // ignored.
                switch (message.getProtCode())
                {
                    case '1': link.dispose(data);                       break;
                    case '3': link.disconnect(new LinkException(data)); break;
                    case '5': link.signalHandshake(data);               break;
                    default: break;
                }
                
                return;
            }
            
            if (name.charAt(0) == 'K')
            {
                link.dispatch(message, name);
                return;
            }
            
            // Names starting with '*' are dropped silently.
            if (name.charAt(0) == '*')
            {
                return;
            }
            
            if (name.equals("ETOCLI"))
            {
                final String data = message.getData();
                final String version;
                Message     response;
                byte[]      key;
                
                // An ETOCLI reply is accepted only with reply code '#', a sequence equal to the
                // link's session code, and at least 64 data characters; characters 48 to 63 become
                // the new key.
                if (message.getReplyCode() != '#') throw new IllegalArgumentException("ETOCLI: " + data.trim());
                if (message.getSequence() != link.getSessionCode()) throw new IllegalArgumentException("ETOCLI: wrong sequence");
                if (data.length() < 64) throw new IllegalArgumentException("ETOCLI: data is too short");
                
                key = Util.toKey(data.substring(48, 64));
                link.setKey(key);
                
                version = "EcuLink Java " + link.getVersion();
                
                response = new Message();
                response.setSequence(0x20);
                response.setTranCode(0x2A);
                response.setSessionID(0x21);
                response.setOpCode(0x20);
                response.setLabel(Message.LABEL_EcuHostName, "*");
                response.setLabel(Message.LABEL_TranClient, "K*");
                response.setLabel(Message.LABEL_TranServer, "PDTSER");
                // The version string is split: its first character travels as the protocol code
                // and the rest as the data.
                response.setProtCode(version.charAt(0));
                response.setData(version.substring(1));
                
                // The response is sent after setKey, as a 0x42 frame, the same type this reader
                // decrypts on arrival.
                link.sendFrame(0x42, response, true, true);
                return;
            }
            
            throw new IllegalArgumentException("Unknown client name: " + name);
        }
        
        // Unsolicited messages with no name are dropped. If no handler takes a named one, a "Q"
        // command naming it is sent to GATEWA.
        if (opcode == Message.OPCODE_Unsolicited)
        {
            name = message.getUnsolicitedName();
            if (name == null || name.length() == 0) return;
            if (!link.dispatchUnsolicited(message, name))
            {
                final Message command = new Message("Q " + name);
                command.setTranCode(0x44);
                command.setLabel(Message.LABEL_TranServer, "GATEWA");
                link.sendMessage(command, false);
            }
            return;
        }
        
        // Any other opcode throws, which disconnects the link through run.
        throw new IllegalArgumentException("Unknown message opcode: " + opcode);
    }
    
}
