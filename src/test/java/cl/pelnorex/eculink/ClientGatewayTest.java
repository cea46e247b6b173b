package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** ClientLink and ClientSlot against the gateway stand-in. */
public class ClientGatewayTest extends GatewayCase
{
    @Test
    public void handshakeRefusalAndSecondLink() throws Exception
    {
        final ClientListener listener = new ClientListener()
        {
            public void processConnect(final ClientLink link)
            {
                events.add("connect " + link.getName());
            }
            
            public void processDisconnect(final ClientLink link)
            {
                events.add("disconnect " + link.getName());
            }
            
            public void processDispose(final ClientLink link)
            {
                events.add("dispose " + link.getName());
            }
        };
        
        final ClientLink first = ClientLink.create("HANDSHAKE", address, layouts, listener);
        // A timestamp request serves as the first round trip, and the connect event must be
        // present after it.
        assertTrue(first.newSlot().getTimestamp().length() > 0);
        assertTrue(saw("connect HANDSHAKE"));
        awaitConsole("LINK HANDSHAKE connected: EcuLink Java");
        
        // The part after ':' is the station key and the name is canonicalized, which is why the
        // events and lookup use BANNED; a refused link must end up disposed and out of the
        // registry.
        final ClientLink banned = ClientLink.create("Banned:KEY", address, layouts, listener);
        try
        {
            banned.newSlot().getTimestamp();
            fail("refused link");
        } catch (final LinkException expected) {}
        assertTrue(saw("dispose BANNED"));
        assertFalse(banned.isAlive());
        assertNull(ClientLink.lookup("BANNED"));
        // A disposed link rejects newSlot itself with LinkException, not only its transactions.
        try
        {
            banned.newSlot();
            fail("disposed link");
        } catch (final LinkException expected) {}
        
        // delete only takes HANDSHAKE out of the registry; the first link stays connected, so
        // create builds a second link with the same name instead of returning the first.
        ClientLink.delete("HANDSHAKE");
        final ClientLink second = ClientLink.create("HANDSHAKE", address, layouts, listener);
        try
        {
            // While the first link holds the name, the second is turned away. Unlike the refused
            // key, this leaves the link alive after a disconnect event, so it can try again.
            second.newSlot().getTimestamp();
            fail("a link of that name is connected");
        } catch (final LinkException expected) {}
        assertTrue(saw("disconnect HANDSHAKE"));
        assertTrue(second.isAlive());
        // Once the first link is disposed and its disconnection is logged, the same second link
        // connects.
        first.dispose("replaced");
        awaitConsole("LINK HANDSHAKE disconnected");
        assertTrue(second.newSlot().getTimestamp().length() > 0);
    }
    
    @Test
    public void handshakeAcceptedAtOnce() throws Exception
    {
        // a gateway whose acceptance is already there when the link starts to wait for it
        final ServerSocket quick = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The answer is written as soon as the single connection is accepted. The frame is one
        // byte, a five-digit length, two more bytes, the compressed serialized message and the
        // padding.
        final Thread answer = new Thread()
        {
            public void run()
            {
                try
                {
                    final Socket socket = quick.accept();
                    final Message accepted = new Message("Link QUICK accepted");
                    accepted.setLabel(67, "K*");
                    accepted.setProtCode('5');
                    final byte[] bytes = accepted.serialize();
                    final byte[] data = Util.compress(bytes, bytes.length);
                    // Pads the compressed data to a multiple of 8; the outer % 8 makes an exact
                    // multiple take no padding, so 13 bytes get 3 and 16 get 0.
                    final int padding = (8 - data.length % 8) % 8;
                    final OutputStream output = socket.getOutputStream();
                    output.write(0x1E);
                    // The length also counts the 8 header bytes: one leading byte, five length
                    // digits and the two bytes that follow.
                    Util.writeLength(output, 8 + data.length + padding);
                    output.write(0x20 + padding);
                    output.write(' ');
                    output.write(data);
                    output.write(Util.PADDING, 0, padding);
                    output.flush();
                } catch (final Exception ex) {}
            }
        };
        // Both helper threads are daemons, so a connect that never returns does not keep the JVM
        // running; an error in the answering thread is dropped and shows up only as the connected
        // event never arriving.
        answer.setDaemon(true);
        answer.start();
        final ClientLink link = ClientLink.create("QUICK", "127.0.0.1," + quick.getLocalPort(), layouts);
        final Thread connect = new Thread()
        {
            public void run()
            {
                // connect runs on its own thread so that, if it never returns, saw fails instead
                // of the test hanging.
                link.connect();
                events.add("connected");
            }
        };
        connect.setDaemon(true);
        connect.start();
        assertTrue(saw("connected"));
        link.dispose("done");
        quick.close();
    }
    
    @Test
    public void transactionsPlainSecureAndFailing() throws Exception
    {
        // Replies from SHOP carry '#' on success and the PRINT layout, whose NAME field holds the
        // text that was sent.
        serve(new Shop(), "SHOP");
        final ClientSlot slot = ClientLink.create("BUYER", address, layouts).newSlot();
        
        Message reply = slot.sendTransaction("SHOP.ECHO", "plain");
        assertEquals('#', reply.getReplyCode());
        assertEquals("PRINT", reply.getLayout().getName());
        assertEquals("plain", reply.getString("NAME"));
        // The three-argument form with true must return the same data.
        reply = slot.sendTransaction("SHOP.ECHO", "hidden", true);
        assertEquals("hidden", reply.getString("NAME"));
        
        try
        {
            // The five-argument form is given a limit of 200, which SLOW does not meet, so a
            // TimeoutException is expected.
            slot.sendTransaction("SHOP.SLOW", null, false, false, 200);
            fail("no reply in time");
        } catch (final TimeoutException expected) {}
        // A fresh slot from the same link is used; a service nobody serves comes back as a '$'
        // reply with a message, not as an exception.
        reply = slot.getLink().newSlot().sendTransaction("NOBODY.ANY", "x");
        assertEquals('$', reply.getReplyCode());
        assertEquals("Service NOBODY is not available", reply.getData());
    }
    
    @Test
    public void timestampNoticesAndSlotReuse() throws Exception
    {
        final Shop news = new Shop();
        serve(news, "NEWS");
        final ClientLink link = ClientLink.create("READER", address, layouts);
        final ClientSlot slot = link.newSlot();
        // The timestamp must look like yyyy-MM-dd HH:mm:ss.
        assertTrue(slot.getTimestamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        
        // Enabled under a lower-case name but delivered as PRICES, so notice names are matched
        // regardless of case.
        slot.enableUnsolicited("prices", new UnsolicitedListener()
        {
            public void processUnsolicited(final String name, final Message m)
            {
                events.add(name + " " + m.getData());
            }
        });
        news.sendUnsolicited("PRICES", "up 5");
        assertTrue(saw("PRICES up 5"));
        slot.disableUnsolicited("prices");
        news.sendUnsolicited("PRICES", "down 2");
        // After disabling, a later notice must not reach the listener within the shorter wait.
        assertFalse(saw("PRICES down 2", 300));
        
        final int id = slot.getID();
        slot.release();
        // The released slot's ID is handed out again by the next newSlot, and the released object
        // throws IllegalStateException on use.
        assertEquals(id, link.newSlot().getID());
        try
        {
            slot.getTimestamp();
            fail("released slot");
        } catch (final IllegalStateException expected) {}
    }
}
