/*
 * Checks LayoutManager over the test resource folder. A name is looked up case-insensitively and
 * the loaded layout is cached. putLayout replaces an entry and returns the old one, a file without
 * the marker or with no file raises LinkException, and clear empties the cache so the next lookup
 * loads a new layout.
 */
package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.Test;

public class LayoutManagerTest
{
    @Test
    public void layoutsFromAUrl()
    {
        final String folder = getClass().getResource("/layouts/").toString();
        final LayoutManager manager = new LayoutManager(folder);
        // The URI reports the folder with the *.asp pattern.
        assertEquals(folder + "*.asp", manager.getURI());
        
        final Layout print = manager.getLayout("print");
        assertEquals("PRINT", print.getName());
        assertEquals("SG01", print.getSignature());
        // The expected total of 40 characters is spelled out as a sum of widths, one of them
        // counted three times.
        assertEquals(10 + 7 + 3 * 5 + 8, print.getLength());
        assertSame(print, manager.getLayout("Print"));
        
        final Message msg = new Message();
        msg.setLayout(print);
        msg.initFields();
        assertEquals("NONAME", msg.getString("NAME"));
        assertEquals("01-02-2003", msg.getString("DUE"));
        
        final Layout replacement = new Layout("print");
        replacement.addField(0, "TEXT", 5, 0, null);
        replacement.complete("R1");
        // Names are matched regardless of case, so the replacement named print takes the place of
        // PRINT.
        assertSame(print, manager.putLayout(replacement));
        assertSame(replacement, manager.getLayout("PRINT"));
        
        try
        {
            manager.getLayout("bad");
            fail("file without the VR:1.0: marker");
        } catch (final LinkException expected) {}
        try
        {
            manager.getLayout("missing");
            fail("no such file");
        } catch (final LinkException expected) {}
        
        // After the lookups only the replacement is cached; the failed bad and missing lookups
        // added nothing.
        final Iterator it = manager.iterator();
        assertSame(replacement, it.next());
        assertFalse(it.hasNext());
        manager.clear();
        assertFalse(manager.iterator().hasNext());
        assertTrue(manager.getLayout("print") != replacement);
    }
}
