/*
 * Base for tests that run ServerLink code against a fresh Gateway. The gateway is started on port
 * 0, so it takes a free port, before each test and stopped after it. The gateway writes to the
 * console buffer, and awaitConsole polls that buffer for expected lines. serve starts a server on
 * a daemon thread and returns only once the gateway reports it registered. Shop callbacks and
 * serve threads push strings onto events. saw takes them in arrival order until the wanted one
 * shows up, so every event it passes over is gone for later calls.
 */
package cl.pelnorex.eculink;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

/** Starts the gateway stand-in on a free port for each test; BANNED is a refused link. */
abstract class GatewayCase
{
    /**
     * Backs the gateway's autoflushing console stream; toString is re-read on every poll, so it
     * holds every line printed since the test began.
     */
    final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Shared by the serve threads, Shop callbacks and the listeners in the tests; saw is the only
     * consumer.
     */
    final BlockingQueue events = new LinkedBlockingQueue();
    /**
     * Resource folder of layout files handed to execute and ClientLink.create; Class.getResource
     * gives null when the folder is absent, so toString would then throw before any test runs.
     */
    String layouts = getClass().getResource("/layouts/").toString();
    Gateway gateway;
    String address;
    
    @Before
    public void startGateway() throws Exception
    {
        // The link name banned is the one the gateway refuses.
        gateway = new Gateway(0, new String[] { "banned" }, new PrintStream(console, true));
        gateway.start();
        // Host and port joined by a comma, the address form that execute and ClientLink.create
        // take.
        address = "127.0.0.1," + gateway.getPort();
    }
    
    @After
    public void stopGateway()
    {
        gateway.stop();
    }
    
    /** Runs the server through execute on a thread of its own, once the gateway has it. */
    Thread serve(final ServerLink server, final String name) throws Exception
    {
        final Thread thread = new Thread(name)
        {
            public void run()
            {
                // execute blocks while the server runs; the ended event marks its return, which
                // tests wait for after stopping the server or the gateway.
                server.execute(name, address, layouts);
                events.add(name + " ended");
            }
        };
        // Daemon, so a server that never returns cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        // Waiting for the registration line ensures the gateway knows the server before the test
        // sends it anything.
        awaitConsole("SERVER " + name + " registered");
        return thread;
    }
    
    void awaitConsole(final String text) throws InterruptedException
    {
        // Polls up to 100 times at 50 ms, about five seconds, then fails with the whole console
        // text as the assertion message.
        for (int i = 0; i < 100 && console.toString().indexOf(text) < 0; i++)
            Thread.sleep(50);
        assertTrue(console.toString(), console.toString().indexOf(text) >= 0);
    }
    
    /** Takes events until this one comes, for at most the given time. */
    boolean saw(final String event, final long millis) throws InterruptedException
    {
        // The deadline is fixed once and each poll waits only the time left; a zero or negative
        // wait still returns an already queued event at once, so the loop ends only when the queue
        // is empty past the deadline.
        final long end = System.currentTimeMillis() + millis;
        Object next;
        while ((next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
            if (next.equals(event)) return true;
        return false;
    }
    
    boolean saw(final String event) throws InterruptedException
    {
        // Five seconds by default.
        return saw(event, 5000);
    }
    
    /** A server that records what the library calls on it; its transactions by name. */
    class Shop extends ServerLink
    {
        public void processInit(final boolean init) throws Exception
        {
            // Records init true on the first start and init false when the gateway stops, as the
            // tests expect, then keeps ServerLink's handling.
            events.add("init " + init);
            super.processInit(init);
        }
        
        public void processHalt()
        {
            events.add("halt");
        }
        
        public void processTimer()
        {
            cancelTimer();
            events.add("timer");
        }
        
        public void processReply(final int sequence, final Message m, final Object arg)
        {
            // A sendRequest without a listener lands here, so the event reads reply, data and arg,
            // with arg null in the tests.
            events.add("reply " + m.getData() + " " + arg);
        }
        
        public void processUnsolicited(final String name, final Message m)
        {
            events.add("notice " + name + " " + m.getData());
        }
        
        public Object beginTransaction(final String name, final Message m) throws Exception
        {
            events.add("begin " + name);
            return super.beginTransaction(name, m);
        }
        
        public void commitTransaction(final String name, final Object context)
        {
            events.add("commit " + name);
        }
        
        public void rollbackTransaction(final String name, final Object context, final Exception e) throws Exception
        {
            events.add("rollback " + name);
            super.rollbackTransaction(name, context, e);
        }
        
        public void processTransaction(final String name, final Message m) throws Exception
        {
            // Dispatches on the transaction name. ECHO answers with a PRINT-layout message, DOUBLE
            // repeats the data twice, SLOW answers after 500 ms, and PARTS answers twice. FAIL
            // throws and SILENT never replies. Any other name goes to ServerLink, which replies
            // that it is not implemented.
            if (name.equals("ECHO"))
            {
                final Message reply = new Message();
                reply.setLayout(getLayout("print"));
                reply.initFields();
                reply.setString("NAME", m.getData());
                sendAckReply(reply);
            }
            else if (name.equals("DOUBLE")) sendAckReply(m.getData() + m.getData());
            else if (name.equals("SLOW"))
            {
                // Longer than the 100 ms limit requestsBetweenServers gives it, so that caller
                // times out.
                Thread.sleep(500);
                sendAckReply("late");
            }
            else if (name.equals("PARTS"))
            {
                // Two replies to one request: the first is flagged true and the last false, and
                // the caller receives each as its own reply event.
                sendReply("one", Message.REPLY_ACK, true);
                sendReply("two", Message.REPLY_ACK, false);
            }
            else if (name.equals("FAIL")) throw new Exception("no funds");
            else if (!name.equals("SILENT")) super.processTransaction(name, m);
        }
    }
}
