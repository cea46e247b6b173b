/*
 * Maps a zoned-decimal numeric field in a Message to BigDecimal and to grouped text, with an
 * implied scale. The sign is carried in the last digit. Reads accept both a high-bit form and an
 * overpunch letter form, and on writes Message.getSignANSI chooses which form is produced. A blank
 * schema default becomes "0", and the default "*" means the current time as HH, HHmm or HHmmss
 * digits, chosen by the field length.
 */
package cl.pelnorex.eculink;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class NumberField extends LayoutField
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Static data:
    //
    
    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH");
    private static final SimpleDateFormat HHMM_FORMAT = new SimpleDateFormat("HHmm");
    private static final SimpleDateFormat HHMMSS_FORMAT = new SimpleDateFormat("HHmmss");
    
    
    //
    //  Private data:
    //
    
    private final boolean myIsSpecialDefault;
    private final DecimalFormat myDecimalFormat;
    private final SimpleDateFormat myHhmmss;
    private final BigDecimal myDefaultNumber;
    
    
    //
    //  Constructor:
    //
    
    NumberField(final String name, final int length, final int scale, final String schemaDefault)
    {
        super(name, length, scale, schemaDefault);
        
        if (schemaDefault == null || schemaDefault.trim().length() == 0)
            myDefault = "0";
        
        myIsSpecialDefault = "*".equals(myDefault);
        if (myIsSpecialDefault)
            myDefaultNumber = new BigDecimal(0.0);
        else
            myDefaultNumber = Util.toDecimal(myDefault);
        
        // The time pattern used for "*" follows the length: up to 2 digits gives HH, up to 4 gives
        // HHmm, otherwise HHmmss, so a length-4 field at 14:05 receives 1405.
        if (myLength <= 2)
        {
            myHhmmss = HOUR_FORMAT;
        }
        else if (myLength <= 4)
        {
            myHhmmss = HHMM_FORMAT;
        }
        else
        {
            myHhmmss = HHMMSS_FORMAT;
        }
        
        myDecimalFormat = new DecimalFormat("#,##0.##################");
    }
    
    
    //
    //  Getters:
    //
    
    public int getType()
    {
        return 6;
    }
    
    public String getDefault()
    {
        if (!myIsSpecialDefault) return myDefault;
        return currentTimeString();
    }
    
    private BigDecimal defaultNumber()
    {
        if (!myIsSpecialDefault) return myDefaultNumber;
        return Util.toDecimal(currentTimeString());
    }
    
    
    //
    //  Setters:
    //
    
    public void setDefault(final Message message, final int index)
    {
        setNumber(message, index, defaultNumber());
    }
    
    
    //
    //  Field-based routines:
    //
    
    final String getPlainString(final Message message, final int index)
    {
        return getNumber(message, index).toString();
    }
    
    
    //
    //  Getters:
    //
    
    public BigDecimal getNumber(final Message message, final int index)
    {
        String raw = getData(message, index);
        if (raw == null) return null;
        final int rawLength = raw.length();
        // Empty data reads as the default number, not as null.
        if (rawLength == 0) return defaultNumber();
        char lastDigit = raw.charAt(rawLength - 1);
        boolean negative = false;
        
        // The last character is decoded as follows. 0xB0 to 0xB9 are digits with bit 7 set and
        // mean negative. '}' is negative 0 and '{' is positive 0. 'J' to 'R' are negative 1 to 9,
        // and 'A' to 'I' are positive 1 to 9. Anything else is rejected.
        if (!Character.isDigit(lastDigit))
        {
            if ('\u00B0' <= lastDigit && lastDigit <= '\u00B9')
            {
                negative  = true;
                lastDigit &= 0x7F;
            }
            else if (lastDigit == '}')
            {
                negative  = true;
                lastDigit = '0';
            }
            else if (lastDigit == '{')
            {
                lastDigit = '0';
            }
            else if ('J' <= lastDigit && lastDigit <= 'R')
            {
                negative  = true;
                lastDigit = (char) (lastDigit - 'J' + '1');
            }
            else if ('A' <= lastDigit && lastDigit <= 'I')
            {
                lastDigit = (char) (lastDigit - 'A' + '1');
            }
            else
            {
                throw new IllegalArgumentException("Invalid overpunch sign digit: " + (int) lastDigit);
            }
            
            raw = raw.substring(0, rawLength - 1) + lastDigit;
        }
        
        BigDecimal number = Util.toDecimal(raw);
        
        // The scale is implied. For example raw "0012J" with scale 2 becomes "00121", then 1.21,
        // then -1.21.
        if (myScale > 0) number = number.movePointLeft(myScale);
        if (negative)    number = number.negate();
        
        return number;
    }
    
    
    //
    //  Setters:
    //
    
    public void setNumber(final Message message, final int index, BigDecimal number)
    {
        // A null number stores the default number rather than clearing the field.
        if (number == null) number = defaultNumber();
        
        boolean negative = false;
        if (number.signum() < 0) { negative = true; number = number.negate(); }
        
        // Digits beyond the scale are cut off by toBigInteger, not rounded: 12.345 with scale 2
        // becomes 1234.5 and then "1234".
        if (myScale > 0) number = number.movePointRight(myScale);
        String raw = number.toBigInteger().toString();
        final int rawLength = raw.length();
        // The length check runs before the sign is folded into the last digit, so the sign never
        // takes an extra position.
        if (rawLength > myLength) throw new IllegalArgumentException("Number too big: " + raw);
        
        if (negative)
        {
            char lastDigit = raw.charAt(rawLength - 1);
            
            // Without ANSI signs, bit 7 is set on the last digit, so '5' becomes 0xB5. With them,
            // '0' becomes '}' and '1' to '9' become 'J' to 'R'. Both forms are what getNumber
            // decodes.
            if (!message.getSignANSI())
            {
                lastDigit |= 0x80;
            }
            else
            {
                if (lastDigit == '0') lastDigit = '}';
                else lastDigit = (char) (lastDigit + 'J' - '1');  // Overpunch
            }
            
            raw = raw.substring(0, rawLength - 1) + lastDigit;
        }
        
        setData(message, index, Util.zeroFill(raw, myLength));
    }
    
    
    //
    //  Field-based routines:
    //
    
    public String getString(final Message message, final int index)
    {
        BigDecimal number;
        // The text uses #,##0 grouping with up to 18 fraction digits and drops trailing zeros.
        if ((number = getNumber(message, index)) == null) return null;
        return Util.format(myDecimalFormat, number);
    }
    
    
    //
    //  Setters:
    //
    
    public void setString(final Message message, final int index, final String value)
    {
        if (value == null) { setNull(message, index); return; }
        // "*" stores the current time digits from the pattern chosen by the length.
        if ("*".equals(value))
        {
            setNumber(message, index, Util.toDecimal(currentTimeString()));
        }
        else
        {
            setNumber(message, index, Util.toDecimal(value));
        }
    }
    
    private String currentTimeString()
    {
        return Util.format(myHhmmss, new Date());
    }
    
}
