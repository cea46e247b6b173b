/*
 * Declares a layout field that adds nothing to LayoutField's handling except scale 0 and type code
 * 7.
 */
package cl.pelnorex.eculink;

final class RawField extends LayoutField
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Constructor:
    //
    
    RawField(final String name, final int length, final String schemaDefault)
    {
        super(name, length, 0, schemaDefault);
    }
    
    
    //
    //  Getters:
    //
    
    public final int getType()
    {
        return 7;
    }
    
}
