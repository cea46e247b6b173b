package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Before;
import org.junit.Test;

/** Layouts loaded from the ECUSER stand-in, which the gateway stand-in starts on the test forms. */
public class EcuserLayoutTest extends GatewayCase
{
    @Before
    public void startEcuser() throws Exception
    {
        gateway.serveForms(new File(getClass().getResource("/layouts/").toURI()));
        awaitConsole("SERVER ECUSER registered, MetaServer ");
        // The console text is the assertion message, so a failure shows what was logged.
        assertTrue(console.toString(), console.toString().matches("(?s).*MetaServer \\d+\\s.*"));
    }
    
    @Test
    public void clientLinkLoadsFormsInSegments() throws Exception
    {
        final ClientLink link = ClientLink.create("FORMS", address, new LayoutManager("ecuser://forms/"));
        // 23 lines: a segment of 20 and one of 3, the same layout the file gives
        final Layout order = link.getLayout("order");
        // The file layout is the reference: the total length, a late field's offset and the
        // CURRENCY default must all agree.
        final Layout file = new LayoutManager(layouts).getLayout("order");
        assertEquals("ORDER", order.getName());
        assertEquals("OR01", order.getSignature());
        assertEquals(file.getLength(), order.getLength());
        assertEquals(file.getField("NOTES").getOffset(0), order.getField("NOTES").getOffset(0));
        assertEquals("CLP", order.getField("CURRENCY").getDefault());
        // A second request, with the name in another case, returns the same Layout object.
        assertSame(order, link.getLayout("ORDER"));
        assertEquals(2025, link.getLayout("ECU-COM").getLength());
        
        try
        {
            link.getLayout("nosuch");
            fail("a form that does not exist");
        } catch (final LinkException expected)
        {
            // The ECUSER error message arrives as the cause of the LinkException.
            assertEquals("Form NOSUCH is not cataloged", expected.getCause().getMessage());
        }
        try
        {
            // The same URI through a link named CLERK must fail with LinkException.
            ClientLink.create("CLERK", address, new LayoutManager("ecuser://forms/")).getLayout("order");
            fail("a link named after another host");
        } catch (final LinkException expected) {}
    }
    
    @Test
    public void serverLinkAppliesEcuserLayouts() throws Exception
    {
        final Shop forms = new Shop();
        forms.registerTransaction("READ", new TransactionListener()
        {
            public void processTransaction(final String name, final Message m)
            {
                forms.sendAckReply(m.getLayout().getLength() + " " + m.getString("CLIENT") + " " + m.getString("CURRENCY"));
            }
        });
        final Message order = new Message();
        order.setLayout(new LayoutManager(layouts).getLayout("order"));
        order.initFields();
        order.setString("CLIENT", "ACME");
        // layouts switches to the ECUSER URI only after the order has been built from the files,
        // so the message keeps the file layout while serve is called with the ECUSER one.
        layouts = "ecuser://forms/";
        serve(forms, "FORMS");
        
        final Message reply = ClientLink.create("CLERK", address, "file:./").newSlot().sendTransaction("FORMS.READ", order);
        // The server replies with the length of the layout it applied plus the CLIENT and CURRENCY
        // values, and that length must equal the file layout's.
        assertEquals(order.getLayout().getLength() + " ACME CLP", reply.getData());
    }
}
