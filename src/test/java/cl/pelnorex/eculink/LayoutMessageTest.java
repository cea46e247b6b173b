/*
 * Exercises Layout and Message field access without any network. It builds layouts from addField
 * calls and computes offsets of group occurrences. It checks how strings, signed and unsigned
 * numbers, dates and RUTs are written to and read from the fixed-width data, in normal and strict
 * mode. A second test checks the ECU-COM layout an ecuser: manager gives with no gateway running.
 * A third collects the exceptions for a missing layout, unknown fields, out-of-range values and
 * malformed definitions.
 */
package cl.pelnorex.eculink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class LayoutMessageTest
{
    /**
     * The two ITEMS entries bracket CODE and QTY as a group; 3 in the opening entry is the occurs
     * count checked below through getOccurs.
     */
    static Layout sampleLayout()
    {
        final Layout layout = new Layout("test-layout");
        layout.addField(0, "NAME", 10, 0, "ANON");
        layout.addField(7, "RAW", 4, 0, null);
        layout.addField(6, "AMOUNT", 7, 2, null);
        layout.addField(4, "COUNT", 3, 0, null);
        layout.addField(1, "D4", 4, 0, null);
        layout.addField(1, "D6", 6, 0, null);
        layout.addField(1, "D8", 8, 0, "01-02-2003");
        layout.addField(5, "RUT", 10, 0, null);
        layout.addField(2, "ITEMS", 0, 3, null);
        layout.addField(0, "CODE", 2, 0, null);
        layout.addField(6, "QTY", 3, 0, null);
        layout.addField(3, "ITEMS", 0, 0, null);
        layout.complete("SG");
        return layout;
    }
    
    private static Date date(final String ymd) throws Exception
    {
        return new SimpleDateFormat("yyyyMMdd").parse(ymd);
    }
    
    @Test
    public void fieldsOverALayout() throws Exception
    {
        final Layout layout = sampleLayout();
        // Plain fields add up to 52 (10+4+7+3+4+6+8+10); the 5-character group of CODE 2 and QTY 3
        // counted three times adds 15, giving 67.
        assertEquals(10 + 4 + 7 + 3 + 4 + 6 + 8 + 10 + 3 * 5, layout.getLength());
        assertEquals(52, layout.getField("items").getOffset(0));
        // Occurrence 1 starts at 52 + 5; QTY follows the 2-character CODE, giving 59.
        assertEquals(52 + 5 + 2, layout.getField("QTY").getOffset(1));
        
        final Message msg = new Message();
        msg.setLayout(layout);
        // The name is matched case-insensitively and the layout itself is returned.
        assertSame(layout, msg.verifyLayout("Test-Layout"));
        
        msg.setString("NAME", "JOHN");
        msg.setString("RAW", "X1");
        assertEquals("JOHN", msg.getString("NAME"));
        assertEquals('J', msg.getChar("NAME"));
        assertEquals("X1", msg.getData("RAW"));
        
        // Signed number: high bit by default, overpunch with signANSI.
        msg.setDouble("AMOUNT", -123.45);
        // Seven digits with two decimals hold 0012345; the sign goes into the last digit's high
        // bit, so '5' (0x35) becomes 0xB5.
        assertEquals("001234\u00B5", msg.getData("AMOUNT"));
        assertEquals(-123.45, msg.getDouble("AMOUNT"), 0.0);
        assertEquals("-123.45", msg.getString("AMOUNT"));
        msg.setSignANSI(true);
        msg.setNumber("AMOUNT", new BigDecimal("-123.45"));
        // In ANSI overpunch a negative final 5 is written N.
        assertEquals("001234N", msg.getData("AMOUNT"));
        msg.setNumber("AMOUNT", new BigDecimal("-10"));
        // -10 at two decimals is 0001000; a negative final 0 is written }, and substring(1) drops
        // the leading zero.
        assertEquals("00100}", msg.getData("AMOUNT").substring(1));
        assertEquals(new BigDecimal("-10.00"), msg.getNumber("AMOUNT"));
        
        // Number without sign: the sign is dropped, or refused in strict mode.
        msg.setInteger("COUNT", -5);
        // Outside strict mode the sign is dropped, so -5 is stored as 5.
        assertEquals(5, msg.getInteger("COUNT"));
        msg.setStrict(true);
        try
        {
            msg.setInteger("COUNT", -5);
            fail("negative accepted in strict mode");
        } catch (final IllegalArgumentException expected) {}
        msg.setStrict(false);
        
        // Dates of length 4, 6 and 8.
        final Date day = date("20240315");
        msg.setDate("D4", day);
        msg.setDate("D6", day);
        msg.setDate("D8", day);
        // Four digits keep yymm, six yymmdd and eight yyyymmdd; reading a four-digit date gives
        // the first of the month, as the next lines show.
        assertEquals("2403", msg.getData("D4"));
        assertEquals("240315", msg.getData("D6"));
        assertEquals("20240315", msg.getData("D8"));
        assertEquals(date("20240301"), msg.getDate("D4"));
        assertEquals(day, msg.getDate("D6"));
        // Dates read as strings in dd-MM-yyyy, the same form setString accepts just below.
        assertEquals("15-03-2024", msg.getString("D8"));
        msg.setString("D6", "31-12-1999");
        assertEquals(date("19991231"), msg.getDate("D6"));
        
        // RUT: zero-filled, grouped on read; strict mode checks the check digit.
        msg.setString("RUT", "12345678-5");
        // The dash goes and the number is zero-filled to the 10-character field, followed by check
        // digit 5.
        assertEquals("0123456785", msg.getData("RUT"));
        // The grouping separator follows the default locale, so the expected text is built with
        // DecimalFormat too.
        assertEquals(new DecimalFormat("#,##0").format(12345678L) + "-5", msg.getString("RUT"));
        msg.setStrict(true);
        msg.setString("RUT", "10000013-k");
        // k is the right modulo-11 digit of 10000013. With weights 2,3,4,5,6,7,2,3 from the right,
        // the sum is 3·2 + 1·3 = 9 from the last two digits and 1·3 = 3 from the first, 12 in all.
        // Then 11 − (12 mod 11) = 10, written as uppercase K.
        assertEquals("010000013K", msg.getData("RUT"));
        try
        {
            msg.setString("RUT", "12345678-4");
            fail("wrong check digit accepted in strict mode");
        } catch (final IllegalArgumentException expected) {}
        msg.setStrict(false);
        msg.setString("RUT", "12345678-4");
        // Outside strict mode a wrong check digit is stored as given.
        assertEquals("0123456784", msg.getData("RUT"));
        
        // Group occurrences and nulls.
        assertEquals(3, msg.getOccurs("QTY"));
        msg.setString("CODE", 0, "AB");
        msg.setInteger("QTY", 0, 7);
        msg.setString("CODE", 2, "CD");
        msg.setInteger("QTY", 2, 12);
        msg.setNull("ITEMS", 1);
        assertEquals("AB", msg.getString("CODE", 0));
        assertEquals(12, msg.getInteger("QTY", 2));
        // Nulling a group occurrence makes its members null too, and getString of a null member
        // returns null.
        assertTrue(msg.isNull("ITEMS", 1));
        assertTrue(msg.isNull("CODE", 1));
        assertNull(msg.getString("CODE", 1));
        assertFalse(msg.isNull("ITEMS", 2));
        // A whole occurrence reads as its characters: AB, then QTY 7 zero-filled to 007.
        assertEquals("AB007", msg.getString("ITEMS", 0));
        
        // initFields sets every field, each occurrence included, to its default.
        final Message init = new Message();
        init.setLayout(layout);
        init.initFields();
        assertEquals("ANON", init.getString("NAME"));
        assertEquals(0, init.getInteger("AMOUNT"));
        assertEquals("01-02-2003", init.getString("D8"));
        // A RUT with no default initialises to zero with check digit 0, read back as 0-0.
        assertEquals("0-0", init.getString("RUT"));
        assertEquals("000", init.getData("QTY", 2));
        assertNull(init.getString("RAW"));
        
        try
        {
            msg.verifyLayout("OTHER");
            fail("wrong layout name accepted");
        } catch (final IllegalArgumentException expected) {}
        
        // A group declared with no occurs occurs once.
        final Layout once = new Layout("once");
        once.addField(2, "HEAD", 5, 0, null);
        once.addField(0, "TITLE", 5, 0, null);
        once.addField(3, "HEAD", 0, 0, null);
        once.addField(0, "TAIL", 2, 0, null);
        once.complete("ON");
        // A group without occurs counts once: HEAD 5 plus TAIL 2 gives 7.
        assertEquals(7, once.getLength());
        final Message head = new Message();
        head.setLayout(once);
        head.setString("HEAD", "ABCDEZZ");
        // Only the group's 5 characters are read back; ZZ is not part of HEAD.
        assertEquals("ABCDE", head.getString("HEAD"));
    }
    
    @Test
    public void ecuComLayoutOfAnEcuserManager()
    {
        // With no gateway in this test, ECU-COM comes from the manager itself. Lookup matches
        // ECU-COM to the layout named ECU_COM, and field names match with either - or _.
        final Layout ecuCom = new LayoutManager("ecuser://host/").getLayout("ECU-COM");
        assertEquals("ECU_COM", ecuCom.getName());
        assertEquals(2025, ecuCom.getLength());
        assertEquals(25, ecuCom.getField("INFO").getOffset(0));
        assertEquals(20, ecuCom.getField("LBX-DATA").getOccurs());
        // Occurrences are 100 characters from offset 25, so index 19 starts at 1925; 25 + 20 × 100
        // gives the 2025 length.
        assertEquals(25 + 19 * 100, ecuCom.getField("LBX_DATA").getOffset(19));
    }
    
    @Test
    public void errors()
    {
        final Message msg = new Message();
        try
        {
            // Any field access before setLayout throws IllegalStateException.
            msg.getString("NAME");
            fail("message with no layout");
        } catch (final IllegalStateException expected) {}
        
        msg.setLayout(sampleLayout());
        try
        {
            msg.getString("NOPE");
            fail("unknown field");
        } catch (final IllegalArgumentException expected) {}
        try
        {
            // 1000 needs four digits and COUNT holds three.
            msg.setInteger("COUNT", 1000);
            fail("number too big");
        } catch (final IllegalArgumentException expected) {}
        try
        {
            msg.setString("RUT", "12.34A-5");
            fail("bad RUT");
        } catch (final IllegalArgumentException expected) {}
        try
        {
            msg.setString("D8", "31-02-2024");
            fail("bad date");
        } catch (final IllegalArgumentException expected) {}
        try
        {
            // Lengths 4, 6 and 8 are accepted above; 5 is refused as soon as the field is added.
            new Layout("X").addField(1, "DAY", 5, 0, null);
            fail("bad date length");
        } catch (final IllegalArgumentException expected) {}
        try
        {
            // compile reads a header line, then one field per line; the non-numeric width on the
            // second line is reported with that line number.
            new Layout().compile("VR:1.0:X:SG\n0:NAME:ten:0:\n");
            fail("bad definition line");
        } catch (final IllegalArgumentException expected)
        {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("line 2") >= 0);
        }
        try
        {
            // A group that is opened and never closed is refused.
            new Layout().compile("VR:1.0:X:SG\n2:GROUP:0:2:\n0:NAME:3:0:\n");
            fail("group not closed");
        } catch (final IllegalArgumentException expected) {}
    }
}
