package cl.pelnorex.eculink;

/**
 * Clase para definir un campo default en un layout.
 *
 * Esta clase representa un campo definido del layout de tipo default.
 * @see Layout
 */

final class DefaultLayoutField extends LayoutField
{
    private static final long serialVersionUID = 1L;

    /**
     * Constructor de la clase <code>DefaultLayoutField</code>.
     */

    DefaultLayoutField(String name, int fieldLength, String comments)
    {
        // Passes 0 as the third constructor argument, matching the 0 this field kind returns from
        // getType.
        super(name, fieldLength, 0, comments);
    }

    /**
     * Obtiene el tipo de este campo.
     */

    public final int getType()
    {
        return 0;
    }
}
