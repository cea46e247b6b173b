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

    DefaultLayoutField(String name, int length, String schemaDefault)
    {
        super(name, length, 0, schemaDefault);
    }

    /**
     * Obtiene el tipo de este campo.
     */

    public final int getType()
    {
        return 0;
    }
}
