/*
 * Maps a date field, stored in a Message as 4, 6 or 8 digits (yyMM, yyMMdd or yyyyMMdd), to Date
 * values and to dd-MM-yyyy or ISO text. A blank schema default becomes 01-01-0001, and the default
 * "*" means the current date, evaluated anew on each use. Reads turn empty or all-zero data into
 * that default, widen two-digit years to four and parse the result as yyyyMMdd. Writes format the
 * date with the pattern chosen by the length.
 */
package cl.pelnorex.eculink;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DateField extends LayoutField
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Static data:
    //
    
    private static final SimpleDateFormat displayFormat  = new SimpleDateFormat("dd-MM-yyyy");
    private static final SimpleDateFormat yymmFormat     = new SimpleDateFormat("yyMM");
    private static final SimpleDateFormat yyMMddFormat   = new SimpleDateFormat("yyMMdd");
    private static final SimpleDateFormat yyyyMMddFormat = new SimpleDateFormat("yyyyMMdd");
    private static final SimpleDateFormat isoFormat      = new SimpleDateFormat("yyyy-MM-dd");
    
    
    //
    //  Private data:
    //
    
    private final String myNullDate;
    private final Date myDefaultDate;
    private final boolean myIsSpecialDefault;
    private final SimpleDateFormat myDateFormat;
    
    
    //
    //  Constructor:
    //
    
    DateField(final String name, final int length, final String schemaDefault)
    {
        super(name, length, 0, schemaDefault);
        
        // A blank or whitespace-only schema default is replaced before myDefault is parsed below.
        if (schemaDefault == null || schemaDefault.trim().length() == 0)
            myDefault = "01-01-0001";
        
        myIsSpecialDefault = "*".equals(myDefault);
        if (myIsSpecialDefault)
            myDefaultDate = new Date();
        else
            myDefaultDate = Util.parseDate(displayFormat, myDefault);
        
        // The length fixes both the all-zero null marker and the storage pattern; any other length
        // rejects the field.
        switch (length)
        {
            case 4: myNullDate = "0000";     myDateFormat = yymmFormat;   break;
            case 6: myNullDate = "000000";   myDateFormat = yyMMddFormat; break;
            case 8: myNullDate = "00000000"; myDateFormat = yyyyMMddFormat; break;
            default:
                throw new IllegalArgumentException("Invalid date length: " + length);
        }
    }
    
    
    //
    //  Getters:
    //
    
    public final int getType()
    {
        return 1;
    }
    
    public final String getDefault()
    {
        if (!myIsSpecialDefault) return myDefault;
        return Util.format(displayFormat, new Date());
    }
    
    private Date currentDefaultDate()
    {
        if (myIsSpecialDefault) return new Date();
        return myDefaultDate;
    }
    
    
    //
    //  Setters:
    //
    
    public final void setDefault(final Message message, final int index)
    {
        setDate(message, index, currentDefaultDate());
    }
    
    
    //
    //  Field-based routines:
    //
    
    final String getPlainString(final Message message, final int index)
    {
        final Date date = getDate(message, index);
        if (date == null) return null;
        return Util.format(isoFormat, date);
    }
    
    
    //
    //  Getters:
    //
    
    public final Date getDate(final Message message, final int index)
    {
        String raw = getData(message, index);
        if (raw == null) return null;
        // Empty data and the all-zero marker both read as the default date, not as null.
        if (raw.length() == 0) return currentDefaultDate();
        if (raw.equals(myNullDate)) return currentDefaultDate();
        
        // Two-digit years above "50" become 19xx and all others 20xx, so "9907" gives 19990701 and
        // "5012" gives 20501201; the 4-digit form also gets day 01 appended.
        switch (myLength)
        {
            case 4:  raw = raw.substring(0, 2).compareTo("50") > 0 ? ("19" + raw + "01") : ("20" + raw + "01"); break;
            case 6:  raw = raw.substring(0, 2).compareTo("50") > 0 ? ("19" + raw) : ("20" + raw); break;
            default: break;
        }
        return Util.parseDate(yyyyMMddFormat, raw);
    }
    
    
    //
    //  Setters:
    //
    
    public final void setDate(final Message message, final int index, final Date date)
    {
        // A null date clears the field through setNull instead of writing digits.
        if (date == null) { setNull(message, index); return; }
        setData(message, index, Util.format(myDateFormat, date));
    }
    
    
    //
    //  Field-based routines:
    //
    
    public final String getString(final Message message, final int index)
    {
        final Date date = getDate(message, index);
        if (date == null) return null;
        return Util.format(displayFormat, date);
    }
    
    
    //
    //  Setters:
    //
    
    public final void setString(final Message message, final int index, final String value)
    {
        if (value == null) { setNull(message, index); return; }
        // "*" stores the current date; any other text must be in dd-MM-yyyy form.
        if ("*".equals(value))
        {
            setDate(message, index, new Date());
        }
        else
        {
            setDate(message, index, Util.parseDate(displayFormat, value));
        }
    }
    
}
