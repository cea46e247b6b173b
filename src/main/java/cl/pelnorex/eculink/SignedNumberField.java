/*
 * Numeric field that reports type 4 and never stores a negative value. Strict messages reject one;
 * otherwise its magnitude is stored, and the rest of the encoding is NumberField's.
 */
package cl.pelnorex.eculink;

import java.math.BigDecimal;

final class SignedNumberField extends NumberField
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Constructor:
    //
    
    SignedNumberField(final String name, final int length, final int scale, final String schemaDefault)
    {
        super(name, length, scale, schemaDefault);
    }
    
    
    //
    //  Getters:
    //
    
    public final int getType()
    {
        return 4;
    }
    
    
    //
    //  Setters:
    //
    
    public final void setNumber(final Message message, final int index, BigDecimal number)
    {
        if (number != null && number.signum() < 0)
        {
            // For example, -12.5 is stored as 12.5 when the message is not strict.
            if (message.isStrict()) throw new IllegalArgumentException("Number is negative: " + number);
            number = number.negate();
        }
        
        super.setNumber(message, index, number);
    }
    
}
