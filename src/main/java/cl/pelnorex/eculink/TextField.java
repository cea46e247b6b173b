/*
 * Text field that can repeat occurs times (at least once) and is read and written through
 * Message.readString and writeString. Index -1 addresses all occurrences as one span; for example
 * offset 10, length 5 and occurs 3 cover positions 10 to 25. Any other index covers one occurrence
 * of myLength characters starting at getOffset(index).
 */
package cl.pelnorex.eculink;

final class TextField extends LayoutField
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Constructor:
    //
    
    TextField(final String name, final int length, final int occurs, final String schemaDefault)
    {
        super(name, length, 0, schemaDefault);
        myOccurs = occurs > 0 ? occurs : 1;
    }
    
    
    //
    //  Getters:
    //
    
    public final int getType()
    {
        return 2;
    }
    
    
    //
    //  Setters:
    //
    
    private void setRaw(final Message message, final int index, final String value)
    {
        int off = index == -1 ? myOffset : getOffset(index);
        int end = index == -1 ? (myOffset + myOccurs * myLength) : (off + myLength);
        message.writeString(off, end, value);
    }
    
    /**
     * Clearing writes null over the same span that setString would write.
     */
    public final void setNull(final Message message, final int index)
    {
        setRaw(message, index, null);
    }
    
    public final String getString(final Message message, final int index)
    {
        int off = index == -1 ? myOffset : getOffset(index);
        int end = index == -1 ? (myOffset + myOccurs * myLength) : (off + myLength);
        return message.readString(off, end);
    }
    
    public final void setString(final Message message, final int index, final String value)
    {
        setRaw(message, index, value);
    }
    
}
