package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** ServerLink against the gateway stand-in. */
public class ServerGatewayTest extends GatewayCase
{
    @Test
    public void executeServesTransactions() throws Exception
    {
        final Shop bank = new Shop();
        // A listener registered for PAY handles that name instead of Shop.processTransaction;
        // begin and commit are still recorded around it.
        bank.registerTransaction("PAY", new TransactionListener()
        {
            public void processTransaction(final String name, final Message m)
            {
                // Records the client link name, the originating station, whether a reply is still
                // owed at this point, and whether a timestamp arrived.
                events.add("pay " + bank.getTranClientName() + " " + bank.getTranOriginatorStation()
                    + " " + bank.getReplyMissing() + " " + (bank.getTranTimestamp() != null));
                bank.sendReply("paid " + m.getData(), Message.REPLY_USER1);
            }
        });
        serve(bank, "BANK");
        assertTrue(saw("init true"));
        
        final ClientSlot slot = ClientLink.create("TELLER", address, layouts).newSlot();
        // Routed to the BANK server's PAY transaction; the reply code passed to sendReply comes
        // back unchanged.
        final Message paid = slot.sendTransaction("BANK.PAY", "10");
        assertEquals(Message.REPLY_USER1, paid.getReplyCode());
        assertEquals("paid 10", paid.getData());
        assertTrue(saw("begin PAY"));
        assertTrue(saw("pay " + slot.getName() + " TELLER true true"));
        assertTrue(saw("commit PAY"));
        
        // Unknown names reach ServerLink.processTransaction, which replies with this text.
        assertEquals("Transaction 'OTHER' is not implemented", slot.sendTransaction("BANK.OTHER", null).getData());
        final Message failed = slot.sendTransaction("BANK.FAIL", null);
        // The thrown exception becomes a $ reply carrying its message, after rollbackTransaction
        // runs.
        assertEquals('$', failed.getReplyCode());
        assertEquals("no funds", failed.getData());
        assertTrue(saw("rollback FAIL"));
        // SILENT returns without replying, and the library sends the missing-reply error instead.
        assertEquals("Transaction SILENT error: missing reply", slot.sendTransaction("BANK.SILENT", null).getData());
        
        final Message forged = new Message("x");
        forged.setLabel(Message.LABEL_LayoutName, "PRINT");
        forged.setLabel(Message.LABEL_LayoutSignature, "XX99");
        // PRINT with a wrong signature is refused before ECHO runs, and the transaction is rolled
        // back.
        assertEquals("Message with invalid layout signature", slot.sendTransaction("BANK.ECHO", forged).getData());
        assertTrue(saw("rollback ECHO"));
    }
    
    @Test
    public void waitForEventReportsEachKind() throws Exception
    {
        // Without execute the test drives this server itself: connect, then one waitForEvent per
        // event.
        final ServerLink poll = new ServerLink();
        poll.connect("POLL", address);
        final ServerEvent event = new ServerEvent();
        assertTrue(poll.waitForEvent(event, 5000));
        assertEquals(ServerEvent.INIT, event.getType());
        // Until the hold is released after INIT, the gateway queues requests for this server
        // instead of forwarding them.
        poll.releaseHold();
        
        final ClientSlot slot = ClientLink.create("ASKER", address, layouts).newSlot();
        final Message[] reply = new Message[1];
        final Thread asker = new Thread()
        {
            public void run()
            {
                reply[0] = slot.sendTransaction("POLL.ASK", "q");
            }
        };
        asker.start();
        // The asker thread stays blocked in sendTransaction until sendAckReply below answers it.
        assertTrue(poll.waitForEvent(event, 5000));
        assertEquals(ServerEvent.TRANSACTION, event.getType());
        assertEquals("ASK", event.getName());
        poll.sendAckReply("answer");
        asker.join(5000);
        assertEquals("answer", reply[0].getData());
        
        // Subscribed in lowercase, yet TICK still arrives, because the gateway uppercases notice
        // names.
        poll.enableUnsolicited("tick");
        poll.sendUnsolicited("TICK", "1");
        assertTrue(poll.waitForEvent(event, 5000));
        assertEquals(ServerEvent.UNSOLICITED, event.getType());
        assertEquals("TICK", event.getName());
        
        // With nothing queued, a 100 ms wait still returns true, with a TIMEOUT event.
        assertTrue(poll.waitForEvent(event, 100));
        assertEquals(ServerEvent.TIMEOUT, event.getType());
        
        // Stopping the gateway yields one REINIT, after which waitForEvent returns false.
        gateway.stop();
        assertTrue(poll.waitForEvent(event, 5000));
        assertEquals(ServerEvent.REINIT, event.getType());
        assertFalse(poll.waitForEvent(event, 5000));
    }
    
    @Test
    public void requestsBetweenServers() throws Exception
    {
        serve(new Shop(), "ALPHA");
        final Shop beta = new Shop();
        serve(beta, "BETA");
        
        // beta acts both as a server and as a client of ALPHA.
        assertEquals("abab", beta.sendTransaction("ALPHA.DOUBLE", "ab").getData());
        assertEquals("cc", beta.sendTransaction("ALPHA.DOUBLE", "c", 5000).getData());
        try
        {
            // SLOW sleeps 500 ms, past the 100 ms limit, so TimeoutException is thrown.
            beta.sendTransaction("ALPHA.SLOW", null, 100);
            fail("no reply in time");
        } catch (final TimeoutException expected) {}
        
        // Returns the sequence at once; the listener later receives it with the reply and the arg.
        final int sequence = beta.sendRequest("ALPHA.DOUBLE", "x", new ReplyListener()
        {
            public void processReply(final int seq, final Message m, final Object arg)
            {
                events.add("listener " + seq + " " + m.getData() + " " + arg);
            }
        }, "arg");
        assertTrue(saw("listener " + sequence + " xx arg"));
        // Without a listener the reply goes to Shop.processReply, with arg null.
        beta.sendRequest("ALPHA.DOUBLE", "y");
        assertTrue(saw("reply yy null"));
        
        final Message[] slow = new Message[1];
        final Thread first = new Thread()
        {
            public void run()
            {
                slow[0] = beta.sendTransaction("ALPHA.SLOW", null);
            }
        };
        first.start();
        // Gives the SLOW request time to leave first; each caller must still get its own reply
        // while another request from beta is outstanding.
        Thread.sleep(100);
        assertEquals("zz", beta.sendTransaction("ALPHA.DOUBLE", "z", 5000).getData());
        first.join(5000);
        assertEquals("late", slow[0].getData());
        
        beta.sendRequest("ALPHA.PARTS", null);
        assertTrue(saw("reply one null"));
        assertTrue(saw("reply two null"));
    }
    
    @Test
    public void noticesAndConsoleBetweenServers() throws Exception
    {
        final Shop gamma = new Shop();
        serve(gamma, "GAMMA");
        final Shop delta = new Shop();
        serve(delta, "DELTA");
        
        // Names match regardless of case: enabled as alert, sent as ALERT.
        gamma.enableUnsolicited("alert");
        delta.sendUnsolicited("ALERT", "fire");
        assertTrue(saw("notice ALERT fire"));
        gamma.disableUnsolicited("ALERT");
        delta.sendUnsolicited("ALERT", "smoke");
        // After disabling, nothing arrives within 300 ms.
        assertFalse(saw("notice ALERT smoke", 300));
        
        delta.sendConsole("line one");
        delta.sendOperator("call me");
        delta.sendError("bad", "oops");
        // The gateway prints each kind with the sender's name; the error name appears uppercased.
        awaitConsole("CONSOLE DELTA: line one");
        awaitConsole("OPERATOR DELTA: call me");
        awaitConsole("ERROR DELTA BAD: oops");
        assertTrue(delta.getTimestamp().length() > 0);
    }
    
    @Test
    public void timersAndStopping() throws Exception
    {
        final Shop clock = new Shop();
        serve(clock, "CLOCK");
        // Without a listener the timer calls Shop.processTimer.
        clock.startTimer(1);
        assertTrue(saw("timer"));
        clock.startTimer(1, new TimerListener()
        {
            public void processTimer()
            {
                clock.cancelTimer();
                events.add("listener timer");
            }
        });
        assertTrue(saw("listener timer"));
        // stop makes execute call processHalt and then return.
        clock.stop();
        assertTrue(saw("halt"));
        assertTrue(saw("CLOCK ended"));
        
        serve(new Shop(), "OTHER");
        // Stopping the gateway shows in the server as init false, then halt, then the return of
        // execute.
        gateway.stop();
        assertTrue(saw("init false"));
        assertTrue(saw("halt"));
        assertTrue(saw("OTHER ended"));
    }
}
