/*
 * Checks the ClientLink registry and settings with no gateway running. create splits the name from
 * the station key and canonicalizes the name, takes a host,port address or reads one from a system
 * property, and for a name already registered returns that link without firing processCreate
 * again. lookup ignores the key part and delete returns the removed link. loadProperties on both
 * link classes reads a properties file and reports a missing one as LinkException.
 */
package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class ClientLinkTest
{
    @Test
    public void createLookupAndDelete()
    {
        final int[] created = new int[1];
        final ClientListener listener = new ClientListener()
        {
            public void processCreate(final ClientLink link)
            {
                created[0]++;
            }
        };
        
        final ClientLink link = ClientLink.create("test-link:secret", "127.0.0.1,1", "file:/tmp/", listener);
        assertEquals("TEST_LINK", link.getName());
        assertEquals("secret", link.getStationKey());
        assertEquals("127.0.0.1", link.getEcuLinkHost());
        assertEquals(1, link.getEcuLinkPort());
        assertEquals(1, created[0]);
        
        // Same name with another address: the registered link comes back, and the create count
        // stays at 1.
        assertSame(link, ClientLink.create("TEST_LINK", "127.0.0.1,2", "file:/tmp/", listener));
        assertEquals(1, created[0]);
        assertSame(link, ClientLink.lookup("test-link:other"));
        assertTrue(ClientLink.exists("TEST_LINK"));
        assertSame(link, ClientLink.delete("test-link"));
        assertFalse(ClientLink.exists("TEST_LINK"));
        assertNull(ClientLink.lookup("TEST_LINK"));
        
        try
        {
            // A deleted link can still make slots; a service name without a dot must fail with
            // IllegalArgumentException.
            link.newSlot().sendTransaction("NOSERVICE", null);
            fail("bad service name");
        } catch (final IllegalArgumentException expected) {}
        
        System.setProperty("eculink.test.address", "127.0.0.1,15001");
        // An address that is not host,port is taken as a system property name, and an unset
        // property gives IllegalArgumentException.
        final ClientLink byProperty = ClientLink.create("PROPLINK", "eculink.test.address", "file:/tmp/");
        assertEquals(15001, byProperty.getEcuLinkPort());
        ClientLink.delete("PROPLINK");
        try
        {
            ClientLink.create("BADLINK", "eculink.test.no.such.property", "file:/tmp/");
            fail("address property not set");
        } catch (final IllegalArgumentException expected) {}
    }
    
    @Test
    public void loadProperties() throws Exception
    {
        final File file = File.createTempFile("eculink", ".properties");
        file.deleteOnExit();
        final FileOutputStream out = new FileOutputStream(file);
        // Properties drops blanks around '=', so name reads back as CLIENT1.
        out.write("address=127.0.0.1,15001\nname = CLIENT1\n".getBytes("ISO-8859-1"));
        out.close();
        
        assertEquals("127.0.0.1,15001", ClientLink.loadProperties(file.getPath()).getProperty("address"));
        assertEquals("CLIENT1", ServerLink.loadProperties(file.getPath()).getProperty("name"));
        try
        {
            ServerLink.loadProperties(file.getPath() + ".missing");
            fail("missing file");
        } catch (final LinkException expected) {}
    }
}
