/*
 * Maps a RUT in a Message, stored as digits plus one check character, to and from text of the form
 * digits-check. Reads split off the last character and print the number with or without grouping.
 * Writes accept grouped digits, turn 'k' into 'K', and in strict mode verify the modulus-11 check
 * character unless it is '?'. Values that are too long are rejected in strict mode; otherwise only
 * their rightmost characters are kept.
 */
package cl.pelnorex.eculink;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RutField extends LayoutField
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Static data:
    //
    
    private static final Pattern RUT_PATTERN = Pattern.compile("^\\s*(\\d[\\d,.]*)-([\\dKk?])\\s*$");
    private static final DecimalFormat GROUPING_FORMAT = new DecimalFormat("#,##0");
    
    
    //
    //  Private data:
    //
    
    private final String nullRut;
    
    
    //
    //  Constructor:
    //
    
    RutField(final String name, final int length, final String schemaDefault)
    {
        super(name, length, 1, schemaDefault);
        if (schemaDefault == null || schemaDefault.trim().length() == 0)
            myDefault = "0-0";
        // At least two positions are needed: one digit and the check character.
        if (myLength <= 1) throw new IllegalArgumentException("Invalid RUT length: " + myLength);
        nullRut = Util.zeros(myLength);
    }
    
    
    //
    //  Getters:
    //
    
    public final int getType()
    {
        return 5;
    }
    
    
    //
    //  Setters:
    //
    
    public final void setDefault(final Message message, final int index)
    {
        try
        {
            super.setDefault(message, index);
        } catch (final Exception ex)
        {
            // If the inherited default handling throws, "0-0" is written instead.
            setString(message, index, "0-0");
        }
    }
    
    
    //
    //  Field-based routines:
    //
    
    final String getPlainString(final Message message, final int index)
    {
        return formatValue(message, index, false);
    }
    
    
    //
    //  Getters:
    //
    
    private String formatValue(final Message message, final int index, final boolean grouping)
    {
        String raw;
        if ((raw = getData(message, index)) == null) return null;
        final int rawLength = raw.length();
        // Empty data and data equal to nullRut both read as the default text.
        if (rawLength == 0) return getDefault();
        if (raw.equals(nullRut)) return getDefault();
        
        // Leading zeros disappear through the Long, so "0123456785" gives 12345678 with check '5'.
        final Long   rut = new Long(raw.substring(0, rawLength - 1));
        final char   parity = raw.charAt(rawLength - 1);
        final String rutString = grouping ? Util.format(GROUPING_FORMAT, rut) : rut.toString();
        
        return rutString + "-" + parity;
    }
    
    public final String getString(final Message message, final int index)
    {
        return formatValue(message, index, true);
    }
    
    
    //
    //  Setters:
    //
    
    public final void setString(final Message message, final int index, final String value)
    {
        if (value == null) { setNull(message, index); return; }
        final Matcher matcher = RUT_PATTERN.matcher(value);
        if (!matcher.matches()) throw new IllegalArgumentException("Invalid RUT: " + value);
        
        final String rutDigits = matcher.group(1);
        final String rutString = Util.parseNumber(GROUPING_FORMAT, rutDigits).toString();
        char parity = matcher.group(2).charAt(0);
        if (parity == 'k') parity = 'K';
        // Starting from the rightmost digit, digits are weighted 2, 3, 4, 5, 6, 7, 2 and so on,
        // and 11 minus the sum mod 11 gives the expected check, with 11 mapping to '0' and 10 to
        // 'K'. For 12345678 the sum is 138, 138 mod 11 is 6, so the check must be '5'.
        if (parity != '?' && message.isStrict())
        {
            int      parityDigit = 0;
            int      parityGenerator = 2;
            int      count;
            
            for (count = rutString.length() - 1; count >= 0; count--)
            {
                parityDigit += ((rutString.charAt(count) - '0') * parityGenerator);
                if (++parityGenerator > 7) parityGenerator = 2;
            }
            parityDigit = 11 - (parityDigit % 11);
            final char expected = (parityDigit == 11) ? '0' : (parityDigit == 10 ? 'K' : (char) (parityDigit + '0'));
            if (parity != expected) throw new IllegalArgumentException("Invalid RUT parity: " + value);
        }
        
        String fullRut = rutString + parity;
        int fullRutLength = fullRut.length();
        
        String rut;
        
        if (fullRutLength <= myLength)
        {
            rut = Util.zeroFill(fullRut, myLength);
        }
        else
        {
            if (message.isStrict()) throw new IllegalArgumentException("RUT too long: " + value);
            // Lenient truncation keeps the check character and drops leading digits.
            rut = fullRut.substring(fullRutLength - myLength);
        }
        
        setData(message, index, rut);
    }
    
}
