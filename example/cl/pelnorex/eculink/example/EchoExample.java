/*
 * The library's example: a ServerLink program, ECHO, that registers the transaction UPPER and
 * answers it, and a ClientLink slot that calls ECHO.UPPER and prints the reply. It needs a
 * running gateway, such as the stand-in in stubs/:
 *
 *     java -cp target/classes:target/test-classes cl.pelnorex.eculink.example.EchoExample 127.0.0.1,15001
 */
package cl.pelnorex.eculink.example;

import cl.pelnorex.eculink.ClientLink;
import cl.pelnorex.eculink.ClientSlot;
import cl.pelnorex.eculink.Message;
import cl.pelnorex.eculink.ServerLink;
import cl.pelnorex.eculink.TransactionListener;

public class EchoExample extends ServerLink
{
    private boolean ready;
    
    public EchoExample()
    {
        registerTransaction("UPPER", new TransactionListener()
        {
            public void processTransaction(final String name, final Message m)
            {
                sendAckReply(m.getData().toUpperCase());
            }
        });
    }
    
    public synchronized void processInit(final boolean init)
    {
        releaseHold();
        ready = true;
        notifyAll();
    }
    
    public static void main(final String[] args)
        throws Exception
    {
        final String address = args.length > 0 ? args[0] : "127.0.0.1,15001";
        
        final EchoExample server = new EchoExample();
        final Thread thread = new Thread("ECHO")
        {
            public void run()
            {
                server.execute("ECHO", address);
            }
        };
        thread.start();
        synchronized (server)
        {
            while (!server.ready && thread.isAlive())
                server.wait(100);
        }
        
        final ClientLink link = ClientLink.create("EXAMPLE", address, "file:./");
        final ClientSlot slot = link.newSlot();
        final Message reply = slot.sendTransaction("ECHO.UPPER", "hello from the example");
        System.out.println("ECHO.UPPER replied " + reply.getReplyCode() + " " + reply.getData());
        slot.release();
        
        server.stop();
        thread.join();
    }
}
