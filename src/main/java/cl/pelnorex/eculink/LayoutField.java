/*
 * Describes one fixed-width slot of a message and reads and writes that slot through a Message.
 * The slot's position is the offset Layout assigned, plus, for a member of a repeating group, the
 * index times the group's span. The raw methods act on the characters of the slot, and the string,
 * number and date accessors are layered on top. The number and date forms convert through
 * getString and setString, so a subclass that overrides those two also changes every typed access.
 * Dates use one shared dd-MM-yyyy format, which Util locks while using it.
 */
package cl.pelnorex.eculink;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Campo de un layout: nombre, largo, escala, valor por defecto y posici&oacute;n dentro del mensaje.
 * @see Layout
 */
public abstract class LayoutField implements Serializable
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Static data:
    //
    
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    
    
    //
    //  Field data (assigned by Layout and the subclasses):
    //
    
    String myName;
    /**
     * Width of one value; for a group start, Layout replaces it with the span of one occurrence
     * when the group closes.
     */
    int myLength;
    int myScale;
    String myDefault;
    /**
     * Offset of the first occurrence, counted from the start of the message.
     */
    int myOffset;
    /**
     * Occurrence count of a field outside any group; a member ignores its own and uses the
     * group's.
     */
    int myOccurs = 1;
    /**
     * The group that was open when the field was added, or null; a group start itself has none.
     */
    LayoutField myParent;
    
    
    //
    //  Constructor:
    //
    
    LayoutField(final String name, final int length, final int scale, final String schemaDefault)
    {
        myName = name;
        myLength = length;
        myScale = scale;
        myDefault = schemaDefault;
    }
    
    
    //
    //  Getters:
    //
    
    public final String getName()
    {
        return myName;
    }
    
    public abstract int getType();
    
    public final int getOccurs()
    {
        return myParent != null ? myParent.getOccurs() : myOccurs;
    }
    
    public final LayoutField getParent()
    {
        return myParent;
    }
    
    public final int getOffset(final int index)
    {
        // Index times the stride, which is the group span for a member and the field's own length
        // otherwise: a member at offset 15 in a group of span 8 sits at 15 + 2 times 8 = 31 for
        // index 2.
        return myOffset + index * (myParent != null ? myParent.myLength : myLength);
    }
    
    public String getDefault()
    {
        return myDefault;
    }
    
    
    //
    //  Setters:
    //
    
    public void setDefault(final Message message, final int index)
    {
        // Goes through setString, so a subclass's own formatting also applies to the default.
        setString(message, index, getDefault());
    }
    
    
    //
    //  Raw data:
    //
    
    public final String getData(final Message message, final int index)
    {
        final int off = getOffset(index);
        return message.readString(off, off + myLength);
    }
    
    public final void setData(final Message message, final int index, final String value)
    {
        final int off = getOffset(index);
        message.writeString(off, off + myLength, value);
    }
    
    public final boolean isNull(final Message message, final int index)
    {
        final int off = getOffset(index);
        return message.isNullAt(off, off + myLength);
    }
    
    public void setNull(final Message message, final int index)
    {
        setData(message, index, null);
    }
    
    
    //
    //  Field-based routines:
    //
    
    public String getString(final Message message, final int index)
    {
        return getData(message, index);
    }
    
    public void setString(final Message message, final int index, final String value)
    {
        setData(message, index, value);
    }
    
    String getPlainString(final Message message, final int index)
    {
        return getString(message, index);
    }
    
    public BigDecimal getNumber(final Message message, final int index)
    {
        final String value = getString(message, index);
        // A null or empty string means no number, and the caller gets null rather than an
        // exception; any other text goes through Util.toDecimal, which drops commas.
        if (value == null || value.length() == 0) return null;
        return Util.toDecimal(value);
    }
    
    public void setNumber(final Message message, final int index, final BigDecimal number)
    {
        // toPlainString avoids exponent notation, so 1E+3 is written as 1000.
        setString(message, index, number == null ? null : number.toPlainString());
    }
    
    public Date getDate(final Message message, final int index)
    {
        final String value = getString(message, index);
        if (value == null || value.length() == 0) return null;
        // Parsed strictly, and only when the whole text fits dd-MM-yyyy; anything else throws
        // IllegalArgumentException.
        return Util.parseDate(DATE_FORMAT, value);
    }
    
    public void setDate(final Message message, final int index, final Date date)
    {
        setString(message, index, date == null ? null : Util.format(DATE_FORMAT, date));
    }
    
}
