/*
 * Checks the wire form of Message. Serialize followed by unserialize keeps header values and
 * labels, and a layout travels as its name and signature labels. An unsolicited notice splits into
 * its name and data, and a clone can change without touching the original. A group layout also
 * renders as XML and as a tag string.
 */
package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageWireTest
{
    private static Layout groupLayout()
    {
        final Layout layout = new Layout("LAY");
        layout.addField(0, "NAME", 6, 0, null);
        layout.addField(2, "ITEMS", 0, 3, null);
        layout.addField(0, "CODE", 2, 0, null);
        layout.addField(6, "QTY", 3, 0, null);
        layout.addField(3, "ITEMS", 0, 0, null);
        layout.complete("SIGNATURE1");
        return layout;
    }
    
    @Test
    public void serializeRoundTripAndClone()
    {
        // Every header value set here is read back from the copy, so anything serialize loses
        // fails the test.
        final Message msg = new Message("HELLO WORLD");
        msg.setSequence(40);
        msg.setOpCode(Message.OPCODE_Transaction);
        msg.setSessionID(35);
        msg.setTranCode('A');
        msg.setServerCode(0x1234);
        msg.setFormCode(300);
        msg.setProtCode('5');
        msg.setLabel(Message.LABEL_TranServer, "SERV");
        msg.setLabel(Message.LABEL_TranClient, "KLINK1");
        msg.setLayout(groupLayout());
        msg.setString("NAME", "HELLO");
        
        final byte[] bytes = msg.serialize();
        final Message copy = Message.unserialize(bytes, 0, bytes.length);
        assertEquals(40, copy.getSequence());
        assertEquals(Message.OPCODE_Transaction, copy.getOpCode());
        assertEquals(35, copy.getSessionID());
        // The code set with setTranCode is read back through getReplyCode on the copy.
        assertEquals('A', copy.getReplyCode());
        assertEquals(0x1234, copy.getServerCode());
        assertEquals(300, copy.getFormCode());
        assertEquals('5', copy.getProtCode());
        assertEquals("SERV", copy.getLabel(Message.LABEL_TranServer));
        assertEquals("KLINK1", copy.getLabel(Message.LABEL_TranClient));
        // A layout contributes its name and signature labels but no checksum label.
        assertEquals("LAY", copy.getLabel(Message.LABEL_LayoutName));
        assertEquals("SIGNATURE1", copy.getLabel(Message.LABEL_LayoutSignature));
        assertNull(copy.getLabel(Message.LABEL_LayoutChecksum));
        assertEquals(msg.getData(), copy.getData());
        
        final Message notice = new Message("alert     payload");
        notice.setOpCode(Message.OPCODE_Unsolicited);
        final byte[] noticeBytes = notice.serialize();
        final Message received = Message.unserialize(noticeBytes, 0, noticeBytes.length);
        // The first 10 characters are the notice name, read trimmed and uppercased; the rest is
        // the data.
        assertEquals("ALERT", received.getUnsolicitedName());
        assertEquals("ALERT", received.getLabel(Message.LABEL_DynamicQueue));
        assertEquals("payload", received.getData());
        
        final Message clone = (Message) msg.clone();
        clone.setLabel(Message.LABEL_TranServer, "OTHER");
        clone.setString("NAME", "BYE");
        // Changing the clone's labels and field data leaves the original's unchanged.
        assertEquals("SERV", msg.getLabel(Message.LABEL_TranServer));
        assertEquals("HELLO", msg.getString("NAME"));
        assertEquals("BYE", clone.getString("NAME"));
    }
    
    @Test
    public void xmlAndTagStringOfAGroup()
    {
        final Message msg = new Message();
        msg.setLayout(groupLayout());
        msg.setString("NAME", "JOHN");
        msg.setString("CODE", 0, "AB");
        msg.setInteger("QTY", 0, 7);
        msg.setString("CODE", 1, "CD");
        msg.setInteger("QTY", 1, 12);
        msg.setNull("ITEMS", 2);
        
        // The null third occurrence is left out, and numbers appear without their leading zeros.
        assertEquals("<LAY><NAME>JOHN</NAME><ITEMS><LI><CODE>AB</CODE><QTY>7</QTY></LI>"
            + "<LI><CODE>CD</CODE><QTY>12</QTY></LI></ITEMS></LAY>", msg.toXml(false));
        // Occurrences are numbered from 1; ITEMS:3 gives the full occurs count, while only the
        // non-null occurrences are listed.
        assertEquals("LAY[NAME=JOHN;ITEMS:3=[CODE:1=AB;QTY:1=7;CODE:2=CD;QTY:2=12;];]", msg.toTagString(null));
        // Without a layout the data is bracketed with its trailing blanks removed.
        assertEquals("[A B]", new Message("A B  ").toTagString(";"));
    }
}
