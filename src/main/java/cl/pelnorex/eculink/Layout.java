/*
 * Holds a message layout as an ordered list of fields plus a name index, built either field by
 * field through addField or from text through compile and compileEcu, and sealed with complete.
 * Each field's offset is the running length at the moment it is added. A group start stays open in
 * myGroup until its end line. At that point the span of one occurrence is fixed and the layout
 * length grows to cover every occurrence. Once complete, addField refuses more fields, so the
 * offsets and length that LayoutField reads stay fixed.
 */
package cl.pelnorex.eculink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Layout de un mensaje: la lista ordenada de sus campos, su largo y su firma.
 * @see LayoutField
 * @see LayoutManager
 */
public final class Layout implements Serializable
{
    //
    //  Serial ID:
    //
    
    private static final long serialVersionUID = 1L;
    
    
    //
    //  Static data:
    //
    
    static final String VERSION_MARK = "VR:1.0:";
    /**
     * Width of each blank-padded line in the ECUSER form text; compileEcu cuts the text at every
     * multiple of it.
     */
    static final int ECU_LINE_LENGTH = 100;
    
    
    //
    //  Private data:
    //
    
    private String myName;
    /**
     * Stays null until complete runs; compile takes it from the text after the name on the version
     * line.
     */
    private String mySignature;
    /**
     * Set only by complete; once true, addField throws IllegalStateException.
     */
    private boolean myComplete;
    /**
     * Running end offset: the offset the next field gets, and the total message length once the
     * layout is complete.
     */
    private int myLength;
    /**
     * The group opened by a type 2 field and not yet closed; while it is non-null, new fields
     * become members of it and complete refuses to run.
     */
    private TextField myGroup;
    /**
     * Fields in the order they were added, which is the order iterator returns.
     */
    private final ArrayList myFields = new ArrayList();
    /**
     * The same fields keyed by canonical name, so lookups ignore case and surrounding blanks and
     * treat '-' and '_' alike.
     */
    private final Hashtable myFieldsByName = new Hashtable();
    
    
    //
    //  Constructors:
    //
    
    public Layout()
    {
    }
    
    public Layout(final String name)
    {
        // Stored canonical: new Layout(" ecu-com ") is named ECU_COM.
        myName = Util.canonicalName(name);
    }
    
    
    //
    //  Getters:
    //
    
    public final String getName()
    {
        return myName;
    }
    
    public final String getSignature()
    {
        return mySignature;
    }
    
    public final boolean isComplete()
    {
        return myComplete;
    }
    
    public final int getLength()
    {
        return myLength;
    }
    
    public final LayoutField getField(final String name)
    {
        // Canonicalized the same way as when the field was added, so getField("notes") finds a
        // field added as NOTES.
        return (LayoutField) myFieldsByName.get(Util.canonicalName(name));
    }
    
    public final boolean exists(final String name)
    {
        return getField(name) != null;
    }
    
    public final Iterator iterator()
    {
        // Wrapped read-only, so remove on the iterator throws UnsupportedOperationException and
        // the list cannot drift from the name index.
        return Collections.unmodifiableList(myFields).iterator();
    }
    
    
    //
    //  Definition:
    //
    
    /**
     * Agrega un campo al final del layout. Tipos: 0 texto, 1 fecha, 2 inicio de grupo
     * (<code>scale</code> es el n&uacute;mero de ocurrencias), 3 fin del grupo de ese nombre,
     * 4 y 6 num&eacute;rico (<code>scale</code> es la escala), 5 RUT, 7 crudo.
     */
    public final void addField(final int type, final String name, final int length, final int scale, final String schemaDefault)
    {
        if (myComplete) throw new IllegalStateException("Layout " + myName + " is complete");
        final String key = Util.canonicalName(name);
        
        // A group end adds no field; it measures one occurrence and multiplies it. Example: a
        // group at offset 10 with myOccurs 4 holds fields of 5 and 3, so myLength reaches 18, the
        // group's length becomes 8 and myLength becomes 10 + 4 times 8 = 42.
        if (type == 3)
        {
            // The end line must name the open group, compared canonically.
            if (myGroup == null || !key.equals(Util.canonicalName(myGroup.getName())))
                throw new IllegalArgumentException("End of a group that is not open: " + name);
            myGroup.myLength = myLength - myGroup.myOffset;
            myLength = myGroup.myOffset + myGroup.myOccurs * myGroup.myLength;
            myGroup = null;
            return;
        }
        
        // Checked only after group ends are handled, because an end line repeats the name of its
        // group, which is already in the index.
        if (myFieldsByName.containsKey(key)) throw new IllegalArgumentException("Duplicate field: " + name);
        
        final LayoutField field;
        switch (type)
        {
            case 0: field = new DefaultLayoutField(name, length, schemaDefault); break;
            case 1: field = new DateField(name, length, schemaDefault); break;
            case 2: field = new TextField(name, length, scale, schemaDefault); break;
            case 4: field = new SignedNumberField(name, length, scale, schemaDefault); break;
            case 5: field = new RutField(name, length, schemaDefault); break;
            case 6: field = new NumberField(name, length, scale, schemaDefault); break;
            case 7: field = new RawField(name, length, schemaDefault); break;
            default:
                throw new IllegalArgumentException("Invalid field type: " + type);
        }
        
        // Offset from the start of the message; a member of a group holds the offset of its first
        // occurrence, and LayoutField.getOffset adds the group's span for later ones.
        field.myOffset = myLength;
        // A group start adds nothing to myLength, because its span is known only at its end; only
        // one group may be open at a time.
        if (type == 2)
        {
            if (myGroup != null) throw new IllegalArgumentException("Nested group: " + name);
            myGroup = (TextField) field;
        }
        else
        {
            // Members record the open group as parent, and getOccurs and getOffset take their
            // count and stride from it; outside any group myGroup is null.
            field.myParent = myGroup;
            myLength += field.myLength;
        }
        
        myFields.add(field);
        myFieldsByName.put(key, field);
    }
    
    public final void complete(final String signature)
    {
        // With a group still open the occurrences were never multiplied in, so the length would be
        // wrong.
        if (myGroup != null) throw new IllegalArgumentException("Group is not closed: " + myGroup.getName());
        mySignature = signature;
        myComplete = true;
    }
    
    
    //
    //  Compilers:
    //
    
    /**
     * Define el layout desde su texto: una l&iacute;nea <code>VR:1.0:nombre:firma</code> y una
     * l&iacute;nea <code>tipo:nombre:largo:escala u ocurrencias:defecto</code> por campo.
     */
    public final void compile(final String text)
    {
        // Accepts LF and CRLF line ends; each line is trimmed, and blank lines are skipped.
        final String[] lines = text.split("\r?\n");
        String signature = null;
        
        for (int i = 0; i < lines.length; i++)
        {
            final String line = lines[i].trim();
            if (line.length() == 0) continue;
            
            try
            {
                // Until the version line has been read the signature is null, so the first
                // non-blank line must be that line.
                if (signature == null)
                {
                    if (!line.startsWith(VERSION_MARK)) throw new IllegalArgumentException("missing " + VERSION_MARK);
                    // Split at the first colon only, so the signature keeps its own colons:
                    // VR:1.0:ORDER:A:B gives name ORDER and signature A:B.
                    final String[] head = line.substring(VERSION_MARK.length()).split(":", 2);
                    if (head.length < 2) throw new IllegalArgumentException("missing signature");
                    myName = Util.canonicalName(head[0]);
                    signature = head[1];
                    continue;
                }
                
                // At most five parts, so a default may itself contain colons; the default is taken
                // untrimmed and is empty when the line has only four parts.
                final String[] parts = line.split(":", 5);
                if (parts.length < 4) throw new IllegalArgumentException("missing parts");
                addField(Integer.parseInt(parts[0].trim()), parts[1].trim(), Integer.parseInt(parts[2].trim()),
                    Integer.parseInt(parts[3].trim()), parts.length == 5 ? parts[4] : "");
            } catch (final RuntimeException ex)
            {
                // Every failure, including a NumberFormatException from a bad number, is rethrown
                // with the 1-based line number and the trimmed line, keeping the original as the
                // cause.
                throw new IllegalArgumentException("Invalid layout line " + (i + 1) + ": " + line, ex);
            }
        }
        
        // A text with no non-blank line never sets a signature and is rejected here.
        if (signature == null) throw new IllegalArgumentException("Invalid layout: no " + VERSION_MARK + " line");
        complete(signature);
    }
    
    /**
     * Define el layout desde el texto enviado por ECUSER: las mismas l&iacute;neas, cada una
     * rellena con blancos a 100 caracteres y sin saltos de l&iacute;nea.
     */
    public final void compileEcu(final String text)
    {
        // Capacity covers the text plus one newline for each 100-character slice.
        final StringBuffer lines = new StringBuffer(text.length() + text.length() / ECU_LINE_LENGTH + 1);
        for (int off = 0; off < text.length(); off += ECU_LINE_LENGTH)
        {
            // The last slice may be shorter than 100. For 230 characters the slices are 0 to 100,
            // 100 to 200 and 200 to 230, and compile trims the padding blanks from each.
            lines.append(text.substring(off, Math.min(off + ECU_LINE_LENGTH, text.length()))).append('\n');
        }
        compile(lines.toString());
    }
    
}
