/*
 * Static helpers shared by the link classes. They read and write frame lengths on streams, convert
 * between text and bytes at one byte per character, turn a key string into eight bytes, and
 * run-length pack and unpack frame data. They also split and join two-byte codes, build XML
 * objects, normalize names and resource URIs, and parse and format numbers and dates while holding
 * each format's lock. Checked exceptions from the platform are rethrown as LinkException, so
 * callers do not have to declare them.
 */
package cl.pelnorex.eculink;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;

final class Util
{
    //
    //  Static data:
    //
    
    /** Filler for frame padding. */
    static final byte[] PADDING = { 32, 32, 32, 32, 32, 32, 32, 32 };
    
    /** Service name: [home.]service.transaction, [home.]service.[x] or [home.]service.transaction[x]. */
    static final Pattern SERVICE_NAME = Pattern.compile("^(?:([^.\\[\\]]+)\\.)?([^.\\[\\]]+)\\.([^.\\[\\]]+)?(?:\\[([^\\]])\\])?$");
    
    /**
     * ISO-8859-1 maps each byte to one char and back, so toText and toBytes keep lengths equal;
     * every Java platform must support it, so the catch blocks below are not expected to run.
     */
    private static final String CHARSET = "ISO-8859-1";
    
    /** Marker of a run in the compressed form: marker, count, byte. */
    private static final int RUN = 0x1F;
    
    
    //
    //  Constructor:
    //
    
    private Util()
    {
    }
    
    
    //
    //  Frames:
    //
    
    static void readFully(final InputStream input, final byte[] buf, final int n)
        throws IOException
    {
        // read may return fewer bytes than asked, so the loop keeps going until n bytes are in
        // buf.
        for (int off = 0, count; off < n; off += count)
        {
            // End of stream before n bytes arrive is thrown as EOFException instead of leaving a
            // short buffer.
            if ((count = input.read(buf, off, n - off)) < 0) throw new EOFException("Connection closed");
        }
    }
    
    static int readLength(final byte[] header)
    {
        // The length is the five characters after the first header byte, parsed as decimal.
        return Integer.parseInt(toText(header, 1, 5));
    }
    
    static void writeLength(final OutputStream output, final int length)
        throws IOException
    {
        // Left-padded to five digits, so 48 is written as 00048; zeroFill never shortens, so a
        // length of more than five digits is written whole.
        output.write(toBytes(zeroFill(String.valueOf(length), 5)));
    }
    
    
    //
    //  Text and bytes:
    //
    
    static String toText(final byte[] data, final int off, final int n)
    {
        try
        {
            return new String(data, off, n, CHARSET);
        } catch (final UnsupportedEncodingException ex)
        {
            throw new LinkException(ex);
        }
    }
    
    static byte[] toBytes(final String text)
    {
        try
        {
            return text.getBytes(CHARSET);
        } catch (final UnsupportedEncodingException ex)
        {
            throw new LinkException(ex);
        }
    }
    
    static String toText(final ByteArrayOutputStream output)
    {
        final byte[] data = output.toByteArray();
        return toText(data, 0, data.length);
    }
    
    
    //
    //  Keys and compression:
    //
    
    static byte[] toKey(final String key)
    {
        final byte[] bytes = new byte[8];
        // Up to 16 characters become 8 bytes, two per byte with the first in the high nibble;
        // missing characters count as '0' and any past 16 are ignored. A hex digit gives its
        // value, any other character the low four bits of its code, so "A1" gives A1 followed by
        // seven zero bytes.
        for (int i = 0; i < 16; i++)
        {
            final char c = i < key.length() ? key.charAt(i) : '0';
            final int digit = Character.digit(c, 16);
            bytes[i / 2] |= (digit >= 0 ? digit : c & 0x0F) << (i % 2 == 0 ? 4 : 0);
        }
        return bytes;
    }
    
    static byte[] compress(final byte[] data, final int n)
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(n);
        for (int i = 0, run; i < n; i += run)
        {
            final byte value = data[i];
            // Measures the run of equal bytes starting at i, capped at 255 so the count fits in
            // one byte.
            for (run = 1; i + run < n && run < 255 && data[i + run] == value; run++);
            
            // Runs of four or more shrink when written as marker, count, byte, and shorter runs
            // are copied as they are. The marker value itself is always written as a triple, so
            // expand never mistakes a data byte for a marker. AAAAAB becomes marker, 5, A, then B.
            if (run >= 4 || value == RUN)
            {
                out.write(RUN);
                out.write(run);
                out.write(value);
            }
            else
            {
                out.write(data, i, run);
            }
        }
        return out.toByteArray();
    }
    
    static byte[] expand(final byte[] data, final int n)
    {
        // Only an initial capacity; the output grows as runs are unpacked.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(n * 2);
        for (int i = 0; i < n; i++)
        {
            if (data[i] != RUN)
            {
                out.write(data[i]);
                continue;
            }
            // A marker needs a count and a value after it, so one found in the last two positions
            // is rejected.
            if (i + 2 >= n) throw new IllegalArgumentException("Truncated run in compressed data");
            // The count is read unsigned, so 255 survives the trip through a byte; a count of 0
            // writes nothing.
            for (int run = data[i + 1] & 0xFF; run > 0; run--) out.write(data[i + 2]);
            // Together with the loop's own increment, this steps past the whole triple.
            i += 2;
        }
        return out.toByteArray();
    }
    
    
    //
    //  Two-byte codes:
    //
    
    static int highByte(final int code)
    {
        return (code >> 8) & 0xFF;
    }
    
    static int lowByte(final int code)
    {
        return code & 0xFF;
    }
    
    static int toCode(final byte high, final byte low)
    {
        // Masking stops negative bytes from sign-extending, so the high and low bytes of any code
        // from 0 to 65535 rebuild it: 0x12 and 0x34 give 0x1234.
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
    
    
    //
    //  XML:
    //
    
    static Transformer newTransformer()
    {
        try
        {
            // A transformer with no stylesheet copies its source to its result unchanged.
            return TransformerFactory.newInstance().newTransformer();
        } catch (final TransformerConfigurationException ex)
        {
            throw new LinkException(ex);
        }
    }
    
    static Document newDocument()
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (final ParserConfigurationException ex)
        {
            throw new LinkException(ex);
        }
    }
    
    
    //
    //  Names:
    //
    
    static String canonicalName(final String name)
    {
        if (name == null) return null;
        // Trims, upper-cases and turns '-' into '_', so " test-link " becomes TEST_LINK; null
        // stays null.
        return name.trim().toUpperCase().replace('-', '_');
    }
    
    static String[] splitName(final String name)
    {
        final String upper = name.trim().toUpperCase();
        // Splits at the last dot only and leaves '-' alone: "ecuser.forms.order" gives
        // ECUSER.FORMS and ORDER, and a name with no dot gives null and the whole name.
        final int dot = upper.lastIndexOf('.');
        if (dot < 0) return new String[] { null, upper };
        return new String[] { upper.substring(0, dot), upper.substring(dot + 1) };
    }
    
    static String resolveUri(final String uri, final String name)
    {
        final int star = uri.indexOf('*');
        return uri.substring(0, star) + name + uri.substring(star + 1);
    }
    
    
    //
    //  Numbers and dates:
    //
    
    static String zeros(final int n)
    {
        return zeroFill("", n);
    }
    
    static BigDecimal toDecimal(final String number)
    {
        // Blanks and every comma are removed before parsing, so " 1,234.50 " gives 1234.50; a
        // failure reports the text as it was passed in.
        final String text = number.trim().replace(",", "");
        try
        {
            return new BigDecimal(text);
        } catch (final NumberFormatException ex)
        {
            throw new IllegalArgumentException("Invalid number: " + number);
        }
    }
    
    static String zeroFill(final String s, final int n)
    {
        final StringBuffer buf = new StringBuffer(n);
        // Pads on the left only; text that is already n or more characters long comes back
        // unchanged.
        for (int i = s.length(); i < n; i++) buf.append('0');
        return buf.append(s).toString();
    }
    
    static String format(final DecimalFormat format, final Number number)
    {
        // DecimalFormat and SimpleDateFormat must not be used by two threads at once, and shared
        // static formats such as LayoutField's reach these methods, so every use holds the
        // format's lock.
        synchronized (format)
        {
            return format.format(number);
        }
    }
    
    static Number parseNumber(final DecimalFormat format, final String text)
    {
        return (Number) parse(format, text, "number");
    }
    
    static String format(final SimpleDateFormat format, final Date date)
    {
        synchronized (format)
        {
            return format.format(date);
        }
    }
    
    static Date parseDate(final SimpleDateFormat format, final String text)
    {
        return (Date) parse(format, text, "date");
    }
    
    /** Parses the whole text under the shared format's lock; dates strictly. */
    private static Object parse(final Format format, final String text, final String kind)
    {
        final ParsePosition pos = new ParsePosition(0);
        final Object value;
        synchronized (format)
        {
            // Leniency is turned off inside the lock, so a day of 32 is rejected instead of
            // rolling into the next month.
            if (format instanceof DateFormat) ((DateFormat) format).setLenient(false);
            value = format.parseObject(text, pos);
        }
        // parseObject stops at the first character it cannot use, so this index check rejects
        // trailing text that a plain parse would ignore.
        if (value == null || pos.getIndex() != text.length()) throw new IllegalArgumentException("Invalid " + kind + ": " + text);
        return value;
    }
    
    
    //
    //  Settings:
    //
    
    static Properties loadProperties(final String fileName)
    {
        final Properties properties = new Properties();
        try
        {
            final InputStream input = new FileInputStream(fileName);
            try
            {
                // Properties.load reads the stream as ISO-8859-1, and the finally block closes the
                // file even when loading fails.
                properties.load(input);
            }
            finally
            {
                input.close();
            }
        } catch (final IOException ex)
        {
            // A missing or unreadable file becomes a LinkException that names the file.
            throw new LinkException("Could not read properties " + fileName, ex);
        }
        return properties;
    }
    
}
