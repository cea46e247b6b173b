/*
 * Stand-in for ECUSER, the forms program on the gateway's host, which can't be had here. The
 * gateway stand-in starts it as its MetaServer would when it is given a folder of forms. It
 * answers ECUSER.[!] from the same VR:1.0 files that a file: LayoutManager reads (the lowercase
 * name and ".asp"), in segments as LayoutManager.loadEcuLayout reads them: the form's lines from
 * its VR:1.0 marker on, each blank-padded to 100 characters, 20 lines a segment, with status 'N'
 * while more follow, 'L' for the last and 'U' when there is no such form.
 */
package cl.pelnorex.eculink;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class Ecuser
    extends ServerLink
{
    //
    //  Static data:
    //
    
    private static final int SEGMENT_LINES = 20;
    
    
    //
    //  Private data:
    //
    
    private final File forms;
    
    
    //
    //  Constructor:
    //
    
    public Ecuser(final File forms)
    {
        this.forms = forms;
    }
    
    
    //
    //  Transactions:
    //
    
    /** The request is "FO", the name in 10, 4 characters, the total and the segment in 2 each. */
    public void processTransaction(final String name, final Message m)
        throws Exception
    {
        if (!name.equals("[!]"))
        {
            super.processTransaction(name, m);
            return;
        }
        final String request = m.getData();
        final int segment = Integer.parseInt(request.substring(18, 20));
        final String[] lines = form(request.substring(2, 12));
        
        final StringBuffer data = new StringBuffer(SEGMENT_LINES * Layout.ECU_LINE_LENGTH);
        int total = 0;
        char status = 'U';
        if (lines != null)
        {
            total = (lines.length + SEGMENT_LINES - 1) / SEGMENT_LINES;
            status = segment < total ? 'N' : 'L';
            for (int i = (segment - 1) * SEGMENT_LINES; i < Math.min(segment * SEGMENT_LINES, lines.length); i++)
            {
                final int end = data.length() + Layout.ECU_LINE_LENGTH;
                data.append(lines[i]);
                while (data.length() < end) data.append(' ');
                data.setLength(end);
            }
        }
        
        sendAckReply(request.substring(0, 16) + Util.zeroFill("" + total, 2) + Util.zeroFill("" + segment, 2) + status
            + Util.zeroFill("" + data.length(), 4) + data);
    }
    
    /** The form's lines from its VR:1.0 marker on, or null when there is no such form. */
    private String[] form(final String name)
        throws IOException
    {
        final File file = new File(forms, Util.canonicalName(name).toLowerCase() + ".asp");
        if (!file.isFile()) return null;
        final byte[] bytes = Files.readAllBytes(file.toPath());
        final String text = Util.toText(bytes, 0, bytes.length);
        final int mark = text.indexOf(Layout.VERSION_MARK);
        return mark < 0 ? null : text.substring(mark).split("\r?\n");
    }
}
