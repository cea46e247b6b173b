package cl.pelnorex.eculink;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mensaje GridServer.
 */
public final class Message implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private char[] myData;
  private boolean myStrict = false;
  private int myFormCode = 0;
  private int myServerCode = 0;
  private int myOpCode = 32;
  private int mySequence = 32; // Space
  private int mySessionID = 32; // Space
  private int myTranCode = 35; // Acknowledge
  private int myProtCode = 32; // Space

  private String[] myLabels;
  /**
   * These start inverted (122 > 48), so the label loop in serialize writes nothing until setLabel
   * widens them.
   */
  private int myMinKeyLabel = 122;
  private int myMaxKeyLabel = 48;
  private String myUnsoName;

  /**
   * This copies the static default at construction. The static field is initialized with the
   * class, before any instance exists.
   */
  private boolean mySignANSI = defaultSignANSI;
  private Layout myLayout;

  // Códigos de respuesta
  public static final int REPLY_ABORT = 34;
  public static final int REPLY_ACK = 35;
  public static final int REPLY_NAK = 36;
  public static final int REPLY_USER1 = 37;
  public static final int REPLY_USER2 = 38;
  public static final int REPLY_USER3 = 39;
  public static final int REPLY_USER4 = 40;
  public static final int REPLY_USER5 = 41;
  public static final int REPLY_USER6 = 42;
  public static final int REPLY_USER7 = 43;
  public static final int REPLY_USER8 = 44;
  public static final int REPLY_USER9 = 45;

  // Códigos de operación
  public static final int OPCODE_Transaction = 32;
  public static final int OPCODE_TransactionEnc = 69;
  public static final int OPCODE_Unsolicited = 85;
  public static final int OPCODE_Connect = 49;
  public static final int OPCODE_Quit = 53;
  public static final int OPCODE_SessionID = 56;
  public static final int OPCODE_Reinit = 82;
  public static final int OPCODE_Reply = 50;
  public static final int OPCODE_ReplyAndHold = 54;
  public static final int OPCODE_ReleaseHold = 55;
  public static final int OPCODE_HostTransaction = 57;
  /**
   * This shares 57 with OPCODE_HostTransaction, so the opcode alone cannot tell the two apart.
   */
  public static final int OPCODE_OperatorReply = 57;
  public static final int OPCODE_FatalAndHold = 88;
  public static final int OPCODE_Broadcast = 51;

  // Etiquetas de GridServer
  public static final int LABEL_MIN = 48;
  /**
   * Labels live in an array of LABEL_MAX - LABEL_MIN + 1 = 75 slots, indexed by key - LABEL_MIN.
   */
  public static final int LABEL_MAX = 122;
  public static final int LABEL_EcuLinkName = 101;
  public static final int LABEL_EcuHostName = 72;
  public static final int LABEL_EcuBootHost = 98;
  public static final int LABEL_EcuDefaultHost = 100;
  public static final int LABEL_EcuLocalHost = 108;
  public static final int LABEL_EcuSecurityHost = 115;
  public static final int LABEL_EcuProcessName = 112;
  public static final int LABEL_ProcessID = 80;
  public static final int LABEL_LayoutName = 70;
  public static final int LABEL_LayoutChecksum = 75;
  public static final int LABEL_LayoutSignature = 77;
  public static final int LABEL_TranServer = 83;
  public static final int LABEL_TranName = 84;
  public static final int LABEL_TranOriginator = 111;
  public static final int LABEL_TranClient = 67;
  public static final int LABEL_TranTimestamp = 116;
  public static final int LABEL_ErrorName = 69;
  public static final int LABEL_GsLocation = 71;
  public static final int LABEL_JobID = 74;
  public static final int LABEL_Signature = 102;
  public static final int LABEL_UniqueID = 85;
  public static final int LABEL_Window = 87;
  public static final int LABEL_DynamicClass = 49;
  public static final int LABEL_DynamicGroup = 50;
  public static final int LABEL_DynamicQueue = 51;
  public static final int LABEL_DynamicPriority = 52;
  public static final int LABEL_DynamicClientName = 53;
  public static final int LABEL_DynamicUserName = 54;
  public static final int LABEL_DynamicChatGroup = 55;

  public Message() {
    myData = new char[0];
  }

  public Message(String data) {
    setData(data);
  }

  /**
   * Indica si el modo del mensaje es "estricto".
   * 
   * @see #setStrict(boolean)
   */
  public final boolean isStrict() {
    return myStrict;
  }

  /**
   * Establece el modo del mensaje "estricto" o "permisivo".
   * 
   * @see #isStrict()
   */
  public final void setStrict(boolean strict) {
    myStrict = strict;
  }

  /**
   * Obtiene el número de secuencia.
   */
  public final int getSequence() {
    return mySequence;
  }

  /**
   * Establece el número de secuencia.
   */
  public final void setSequence(int value) {
    // Kept to 0..255 because serialize writes it as a single byte. The other one-byte header
    // setters mask the same way.
    mySequence = value & 255;
  }

  /**
   * Obtiene el código de operación.
   */
  public final int getOpCode() {
    return myOpCode;
  }

  /**
   * Establece el código de operación.
   */
  public final void setOpCode(int value) {
    myOpCode = value & 255;
  }

  /**
   * Obtiene el ID de sesión.
   */
  public final int getSessionID() {
    return mySessionID;
  }

  /**
   * Establece el ID de sesión.
   */
  public final void setSessionID(int value) {
    mySessionID = value & 255;
  }

  /**
   * Obtiene el código de transacción.
   */
  public final int getTranCode() {
    return myTranCode;
  }

  /**
   * Establece el código de transacción.
   */
  public final void setTranCode(int value) {
    myTranCode = value & 255;
  }

  /**
   * Obtiene el código de respuesta.
   */
  public final char getReplyCode() {
    return (char) getTranCode();
  }

  /**
   * Establece el código de respuesta.
   */
  public final void setReplyCode(int value) {
    setTranCode(value);
  }

  /**
   * Obtiene el código de protocolo.
   */
  public final int getProtCode() {
    return myProtCode;
  }

  /**
   * Establece el código de protocolo.
   */
  public final void setProtCode(int value) {
    myProtCode = value & 255;
  }

  // Cabecera GridServer
  //

  /**
   * Obtiene el código de servidor ECU.
   */
  public final int getServerCode() {
    return myServerCode;
  }

  /**
   * Establece el código de servidor ECU.
   */
  public final void setServerCode(int serverCode) {
    // This is not masked; serialize writes it as two bytes through Util.highByte and lowByte. The
    // same holds for the form code.
    myServerCode = serverCode;
  }

  public final int getFormCode() {
    return myFormCode;
  }

  public final void setFormCode(int formCode) {
    myFormCode = formCode;
  }

  /**
   * Obtiene el nombre de la transacción, en el caso de mensajes unsolicited.
   * <p>
   * El valor es el mismo que <code>getLabel(LABEL_DynamicQueue)</code>.
   */
  public final String getUnsolicitedName() {
    // Only unserialize sets this, for OPCODE_Unsolicited messages; otherwise it is null.
    return myUnsoName;
  }

  /**
   * Recoge el valor de una etiqueta.
   */
  public final String getLabel(int key) {
    if (myLabels != null) {
      // key must lie within LABEL_MIN..LABEL_MAX, or the index fails with
      // ArrayIndexOutOfBoundsException.
      return myLabels[key - LABEL_MIN];
    } else {
      return null;
    }
  }

  /**
   * Asigna un valor a una <em>etiqueta de GridServer</em>.
   */
  public final void setLabel(int key, String value) {
    // The array is created on the first non-null value. Removing a label from a message without
    // labels allocates nothing.
    if (myLabels == null) {
      if (value != null) {
        myLabels = new String[LABEL_MAX - LABEL_MIN + 1];
        myMinKeyLabel = LABEL_MAX;
        myMaxKeyLabel = LABEL_MIN;
      } else {
        return;
      }
    }

    myLabels[key - LABEL_MIN] = value;

    // The bounds only widen, even when value is null. Removing a label never narrows them.
    if (myMinKeyLabel > key) {
      myMinKeyLabel = key;
    }
    if (myMaxKeyLabel < key) {
      myMaxKeyLabel = key;
    }
  }

  /**
   * Elimina una <em>etiqueta de GridServer</em>.
   */
  public final void removeLabel(int key) {
    setLabel(key, null);
  }

  /**
   * Elimina todas las <em>etiquetas de GridServer</em>.
   */
  public final void removeLabels() {
    // The bounds are not reset. getLabel then returns null for every key, so serialize writes no
    // labels.
    myLabels = null;
  }

  // Mensaje
  //

  /**
   * Obtiene el contenido del mensaje.
   * Elimina los espacios en blanco a la derecha.
   */
  public final String getData() {
    char[] data = myData;

    int n = data.length;
    // This also strips layout padding, so "AB  " gives "AB".
    while (n > 0 && data[n - 1] == ' ')
      n--;

    return new String(data, 0, n);
  }

  /**
   * Establece el contenido del mensaje.
   * Rellena a la derecha de espacios en blanco, pero no recorta.
   */
  public final void setData(String data) {
    if (data == null) {
      data = "";
    }

    int n = data.length();
    // Data is padded up to the layout length but never truncated. With a layout length of 8, "ABC"
    // becomes "ABC" plus five spaces; a 12-char value stays 12.
    int minLen = myLayout != null ? myLayout.getLength() : 0;
    int newLen = n > minLen ? n : minLen;

    char[] newData = new char[newLen];
    data.getChars(0, n, newData, 0);

    for (int i = newLen; i-- > n; newData[i] = ' ')
      ;

    myData = newData;
  }

  /**
   * Determina si un campo es nulo.
   */
  final boolean isNullAt(int offset, int end) {
    // A field beyond the current data is not null. Only the 0x1A marker in its first position
    // marks null.
    if (offset >= myData.length) {
      return false;
    }

    if (end <= offset) {
      return false;
    }

    if (myData[offset] == '\u001a') {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Lee una cadena del mensaje.
   * Se recortan los espacios por la derecha.
   * Se devuelve null si la cadena es nula.
   * 
   * @param offset posición inicial.
   * @param end posición final (exclusiva).
   */
  final String readString(int offset, int end) {
    char[] data = myData;

    int dataLength = data.length;
    // A field beyond the data reads as empty, not null.
    if (offset >= dataLength) {
      return "";
    } else if (data[offset] == '\u001a') {
      return null;
    }

    // The end is clipped to the data, so a field cut short returns what is there.
    if (end > dataLength) {
      end = dataLength;
    }

    while (end > offset && data[end - 1] == ' ') {
      end--;
    }

    if (end <= offset) {
      return "";
    } else {
      return new String(data, offset, end - offset);
    }
  }

  /**
   * Escribe una cadena en el mensaje.
   * Rellena a la derecha de espacios.
   * Se escribe un campo null si la cadena es nula.
   * 
   * @param offset posición inicial.
   * @param end posición final (exclusiva).
   * @param value valor a escribir, o null.
   */
  final void writeString(int offset, int end, String value) {
    int valueLen = end - offset;
    // Empty or inverted ranges write nothing and do not grow the data.
    if (valueLen <= 0) {
      return;
    }

    ensureCapacity(end);

    char[] data = myData;
    if (value == null) {
      // A null value fills every position with 0x1A, although readers check only the first.
      while (offset < end) {
        data[offset++] = '\u001a';
      }
      return;
    }

    int n = value.length();
    // Longer values are truncated to the field: offset 5, end 10 and "ABCDEFG" store "ABCDE".
    if (n > valueLen) {
      n = valueLen;
    }

    value.getChars(0, n, data, offset);
    for (int i = offset + n; i < end; i++) {
      data[i] = ' ';
    }
  }

  private void ensureCapacity(int minLength) {
    int curLength = myData.length;
    if (curLength >= minLength) {
      return;
    }

    // New positions are spaces, not '\0', so fields never written read as empty after trimming.
    char[] newData = new char[minLength];
    System.arraycopy(myData, 0, newData, 0, curLength);
    while (curLength < minLength) {
      newData[curLength++] = ' ';
    }

    myData = newData;
  }

  // Layout
  //

  public final Layout getLayout() {
    return myLayout;
  }

  /**
   * Asigna un layout al mensaje.
   * Establece asi mismo las etiquetas de identificación del layout.
   */
  public final void setLayout(Layout layout) {
    myLayout = layout;
    if (myLayout != null) {
      // This only grows the data; data longer than the layout is kept.
      ensureCapacity(myLayout.getLength());
    }

    // Passing false means that removing the layout also clears the three layout labels.
    updateLayoutLabels(false);
  }

  /**
   * Actualiza los valores de las etiquetas de identificación del layout:
   * <code>LABEL_LayoutName</code>, <code>LABEL_LayoutChecksum</code>, <code>LABEL_LayoutSignature</code>.
   */
  private void updateLayoutLabels(boolean uselabel) {
    // When uselabel is true (from serialize) and there is no layout, the current layout labels are
    // kept, such as ones read by unserialize. When it is false they are cleared.
    if (myLayout != null) {
      setLabel(LABEL_LayoutName, myLayout.getName());

      String sign = myLayout.getSignature();
      // A two-char signature goes into the checksum label and any other length into the signature
      // label. The other label is cleared, so only one of the two is sent.
      if (sign.length() == 2) {
        setLabel(LABEL_LayoutChecksum, sign);
        setLabel(LABEL_LayoutSignature, null);
      } else {
        setLabel(LABEL_LayoutSignature, sign);
        setLabel(LABEL_LayoutChecksum, null);
      }
    } else if (!uselabel) {
      setLabel(LABEL_LayoutName, null);
      setLabel(LABEL_LayoutChecksum, null);
      setLabel(LABEL_LayoutSignature, null);
    }
  }

  private LayoutField requireField(String name) {
    // Every named accessor goes through here. An unknown name throws IllegalArgumentException and
    // a missing layout throws IllegalStateException, instead of returning a default.
    Layout layout = myLayout;
    if (layout != null) {
      LayoutField field = layout.getField(name);
      if (field != null) {
        return field;
      } else {
        throw new IllegalArgumentException("Undefined field: " + name);
      }
    } else {
      throw new IllegalStateException("Message with no layout");
    }
  }

  /**
   * Obtiene un campo del layout asignado.
   * Devuelve null si no hay layout o el campo no existe.
   */
  public final LayoutField getField(String name) {
    return myLayout == null ? null : myLayout.getField(name);
  }

  /**
   * Indica si un campo del layout existe.
   * Devuelve false si no hay layout o el campo no existe.
   */
  public final boolean exists(String name) {
    return myLayout == null ? false : myLayout.exists(name);
  }

  /**
   * Obtiene el número de ocurrencias del campo.
   */
  public final int getOccurs(String name) {
    return requireField(name).getOccurs();
  }

  /**
   * Determina si el valor de un campo es nulo.
   */
  public final boolean isNull(String name) {
    return isNull(name, 0);
  }

  /**
   * Determina si el valor de un campo es nulo en una ocurrencia.
   */
  public final boolean isNull(String name, int occur) {
    return requireField(name).isNull(this, occur);
  }

  /**
   * Pone a null el valor de un campo.
   */
  public final void setNull(String name) {
    setNull(name, 0);
  }

  /**
   * Pone a null el valor de un campo en una ocurrencia.
   * 
   * @param occur número de ocurrencia.
   */
  public final void setNull(String name, int occur) {
    requireField(name).setNull(this, occur);
  }

  /**
   * Verifica que el layout sea del nombre indicado.
   * 
   * @return el layout o lanza una excepción.
   */
  public final Layout verifyLayout(String name) {
    if (name == null) {
      throw new NullPointerException("Layout name is null");
    }

    // The layout name is compared with the result of Util.canonicalName, not with name as given. The
    // error text shows name as given.
    String upname = Util.canonicalName(name);
    Layout layout = myLayout;
    if (layout == null || !layout.getName().equals(upname)) {
      throw new IllegalArgumentException("Message layout is not " + name);
    }

    return layout;
  }

  /**
   * Inicializa todos los campos del mensaje según su tipo.
   */
  public final void initFields() {
    Layout layout = myLayout;
    if (layout == null) {
      return;
    }

    for (Iterator it = layout.iterator(); it.hasNext();) {
      LayoutField field = (LayoutField) it.next();
      // Los grupos no se inicializan
      if (field.getType() == 2) {
        continue;
      }

      int occurs = field.getOccurs();
      for (int occur = 0; occur < occurs; occur++) {
        // Every occurrence gets its default, not just the first.
        field.setDefault(this, occur);
      }
    }
  }

  /**
   * Obtiene la propiedad para el signo <code>signANSI</code>.
   * 
   * @see #setSignANSI(boolean)
   * @see #getDefaultSignANSI()
   */
  public final boolean getSignANSI() {
    return mySignANSI;
  }

  /**
   * Define la propiedad para el signo <code>signANSI</code>.
   * La propiedad de un mensaje se puede cambiar individualmente.
   * 
   * @see #getSignANSI()
   * @see #getDefaultSignANSI()
   */
  public final void setSignANSI(boolean signANSI) {
    mySignANSI = signANSI;
  }

  /**
   * Read once at class initialization. Boolean.getBoolean is true only when the property equals
   * "true", ignoring case.
   */
  private static boolean defaultSignANSI = Boolean.getBoolean("cl.pelnorex.eculink.signansi");

  /**
   * Obtiene la propiedad por defecto para el signo <code>signANSI</code>.
   * 
   * @see #getSignANSI()
   * @see #setDefaultSignANSI(boolean)
   */
  public static boolean getDefaultSignANSI() {
    return defaultSignANSI;
  }

  /**
   * Define la propiedad por defecto para el signo <code>signANSI</code>.
   * El valor por defecto se asigna a cada mensaje que se crea.
   * La propiedad de un mensaje se puede cambiar individualmente.
   * 
   * @see #getDefaultSignANSI()
   * @see #getSignANSI()
   */
  public static void setDefaultSignANSI(boolean signANSI) {
    // This affects only messages created afterwards.
    defaultSignANSI = signANSI;
  }

  // String
  //

  public final String getData(String name) {
    return getData(name, 0);
  }

  public final String getData(String name, int occur) {
    return requireField(name).getData(this, occur);
  }

  public final void setData(String name, String value) {
    setData(name, 0, value);
  }

  public final void setData(String name, int occur, String value) {
    requireField(name).setData(this, occur, value);
  }

  public final String getString(String name) {
    return getString(name, 0);
  }

  public final String getString(String name, int occur) {
    return requireField(name).getString(this, occur);
  }

  public final void setString(String name, String value) {
    setString(name, 0, value);
  }

  public final void setString(String name, int occur, String value) {
    requireField(name).setString(this, occur, value);
  }

  // Char
  //

  /**
   * Recoge el valor de un campo en formato carácter.
   * Se devuelve un espacio en blanco si el campo existe pero no tiene valor.
   */
  public final char getChar(String name) {
    return getChar(name, 0);
  }

  /**
   * Recoge el valor de un campo en formato carácter de una ocurrencia.
   * Se devuelve un espacio en blanco si el campo existe pero no tiene valor.
   */
  public final char getChar(String name, int occur) {
    String str = getString(name, occur);
    // Null and empty values both read as a space.
    if (str != null && str.length() > 0) {
      return str.charAt(0);
    } else {
      return ' ';
    }
  }

  /**
   * Fija el valor de un campo.
   */
  public final void setChar(String name, char value) {
    setChar(name, 0, value);
  }

  /**
   * Fija el valor de un campo en una ocurrencia.
   */
  public final void setChar(String name, int occur, char value) {
    setString(name, occur, String.valueOf(value));
  }

  // Number
  //

  /**
   * Recoge el valor de un campo aritmético en formato BigDecimal.
   * Se devuelve null si el campo existe pero no tiene valor.
   */
  public final BigDecimal getNumber(String name) {
    return getNumber(name, 0);
  }

  public final BigDecimal getNumber(String name, int occur) {
    return requireField(name).getNumber(this, occur);
  }

  public final void setNumber(String name, BigDecimal value) {
    setNumber(name, 0, value);
  }

  public final void setNumber(String name, int occur, BigDecimal value) {
    requireField(name).setNumber(this, occur, value);
  }

  public final double getDouble(String name) {
    return getDouble(name, 0);
  }

  public final double getDouble(String name, int occur) {
    BigDecimal value = requireField(name).getNumber(this, occur);
    // A null field reads as 0.0, the same as a stored zero.
    return value != null ? value.doubleValue() : 0.0;
  }

  public final void setDouble(String name, double value) {
    setDouble(name, 0, value);
  }

  public final void setDouble(String name, int occur, double value) {
    // Double.toString gives the shortest decimal form, so 0.1 is stored as 0.1 rather than its
    // exact binary expansion.
    BigDecimal n = new BigDecimal(Double.toString(value));
    requireField(name).setNumber(this, occur, n);
  }

  public final int getInteger(String name) {
    return getInteger(name, 0);
  }

  public final int getInteger(String name, int occur) {
    BigDecimal number = requireField(name).getNumber(this, occur);
    // A null field reads as 0. intValue drops any fraction and keeps only the low 32 bits of
    // larger values.
    return number != null ? number.intValue() : 0;
  }

  public final void setInteger(String name, int value) {
    setInteger(name, 0, value);
  }

  public final void setInteger(String name, int occur, int value) {
    // Every int is exact as a double, so the value is unchanged with scale 0.
    BigDecimal n = new BigDecimal((double) value);
    requireField(name).setNumber(this, occur, n);
  }

  // Dates
  //

  /**
   * Recoge el valor de un campo de fecha.
   * Se devuelve null si el campo existe pero no tiene valor.
   */
  public final Date getDate(String name) {
    return getDate(name, 0);
  }

  /**
   * Recoge el valor de un campo de fecha de una ocurrencia.
   * Se devuelve null si el campo existe pero no tiene valor.
   */
  public final Date getDate(String name, int occur) {
    return requireField(name).getDate(this, occur);
  }

  /**
   * Fija el valor de un campo de fecha.
   */
  public final void setDate(String name, Date val) {
    setDate(name, 0, val);
  }

  /**
   * Fija el valor de un campo de fecha de una ocurrencia.
   */
  public final void setDate(String name, int occur, Date val) {
    requireField(name).setDate(this, occur, val);
  }

  // Static conversions
  //

  /**
   * Obtiene un objeto convertido en un mensaje.
   */
  public static Message toMessage(Object obj) {
    Message msg;
    if (obj == null) {
      msg = new Message();
    } else if (obj instanceof Message) {
      // An existing Message is returned as is, not copied. Anything else becomes the data through
      // its toString.
      msg = (Message) obj;
    } else {
      msg = new Message(obj.toString());
    }

    return msg;
  }

  /**
   * Obtiene el contenido del mensaje en una cadena.
   */
  public final String toString() {
    // This is the full serialized form, header and labels included, not just getData. Like
    // serialize, it refreshes the layout labels.
    byte[] bytes = serialize();
    return Util.toText(bytes, 0, bytes.length);
  }

  /**
   * Obtiene el contenido del mensaje en un array de bytes.
   */
  public final byte[] serialize() {
    // Content goes out through getData, so trailing spaces, layout padding included, are not sent.
    // The layout labels are refreshed on this message itself first, so serializing changes what
    // getLabel returns.
    String data = getData();
    int bufLen = data.length() + 50;

    ByteArrayOutputStream outb = new ByteArrayOutputStream(bufLen);
    // Wire order is sequence, opcode, labels (28, key, value), 29, two server code bytes, session,
    // tran code, two form code bytes, protocol, then the content.
    outb.write(getSequence());
    outb.write(getOpCode());

    // Identificación del layout
    updateLayoutLabels(true);

    // Header
    for (int i = myMinKeyLabel; i <= myMaxKeyLabel; i++) {
      // Only keys between the lowest and highest ever set are visited. Removed labels read back as
      // null and are skipped.
      String value = getLabel(i);
      if (value == null) {
        continue;
      }

      outb.write(28); // Inicio de etiqueta
      outb.write(i);
      byte[] ba = Util.toBytes(value);
      outb.write(ba, 0, ba.length);
    }

    // Separador de mensaje
    outb.write(29);

    // GridServer
    outb.write(Util.highByte(myServerCode));
    outb.write(Util.lowByte(myServerCode));
    outb.write(getSessionID());
    outb.write(getTranCode());
    outb.write(Util.highByte(myFormCode));
    outb.write(Util.lowByte(myFormCode));
    outb.write(getProtCode());

    // Contenido del mensaje
    byte[] ba = Util.toBytes(data);
    outb.write(ba, 0, ba.length);

    return outb.toByteArray();
  }

  /**
   * Reconstruye un mensaje a partir de los datos de un array de bytes.
   * 
   * @param data array de bytes con los datos del mensaje.
   * @param off desplazamiento dentro de <code>data</code>.
   * @param end posición final dentro de <code>data</code>.
   */
  public static Message unserialize(byte[] data, int off, int end) {
    Message msg = new Message();

    int pos = off;
    int val;

    if (pos < end) {
      // Masking in the setters turns signed bytes into 0..255; for example byte -1 becomes 255.
      msg.setSequence(data[pos++]);
    }

    if (pos < end) {
      msg.setOpCode(data[pos++]);
    }

    // Labels
    while (pos + 2 < end && data[pos] == 28) {
      // This skips the 28 marker and the key byte. The key is read back from data[start - 1] once
      // the end of the value is found at the next 28 or 29.
      pos += 2;
      int start = pos;

      while (pos < end) {
        val = data[pos];
        if (val == 28 || val == 29) {
          break;
        }
        pos++;
      }

      int n = pos - start;
      int key = data[start - 1];
      // Bytes are signed, so a key byte above 127 is negative and fails the range check. Labels
      // with an empty value or an out-of-range key are skipped over but not stored.
      if (n > 0 && key >= LABEL_MIN && key <= LABEL_MAX) {
        msg.setLabel(key, Util.toText(data, start, n));
      }
    }

    // Cabecera de GridServer
    if (pos + 7 < end && data[pos++] == 29) {

      // Needs the 29 separator plus seven header bytes: two for the server code, session, tran
      // code, two for the form code, and protocol. Without them the message keeps its defaults and
      // has no data.
      msg.setServerCode(Util.toCode(data[pos++], data[pos++]));
      msg.setSessionID(data[pos++]);
      msg.setTranCode(data[pos++]);
      msg.setFormCode(Util.toCode(data[pos++], data[pos++]));
      msg.setProtCode(data[pos++]);

      // Quitar espacios finales
      int n = end - pos;
      // Trailing spaces are cut before the name is split off, so they never reach the name or the
      // data.
      while (n > 0 && data[pos + n - 1] == 32)
        n--;

      // Transaction code/name
      if (msg.getOpCode() == OPCODE_Unsolicited) {
        // The first content chars, up to 10, are the transaction name, trimmed and upper-cased.
        // For example "abc" plus seven spaces then "DATA" gives the name "ABC" and the data
        // "DATA". If fewer than 10 chars remain, all of them form the name.
        int nameLen = n < 10 ? n : 10;
        String tranName = Util.toText(data, pos, nameLen).trim().toUpperCase();
        msg.myUnsoName = tranName;
        msg.setLabel(LABEL_DynamicQueue, tranName);

        n -= nameLen;
        pos += nameLen;
      }

      // Contenido
      if (n > 0) {
        // The data is not padded here, since the new message has no layout. It is stored only when
        // content remains after the name.
        msg.myData = Util.toText(data, pos, n).toCharArray();
      }
    }

    return msg;
  }

  /**
   * Método clone() sobreescrito.
   * Clona además las etiquetas de GridServer y los datos del mensaje.
   */
  public final Object clone() {
    try {
      // super.clone shares the layout. Labels and data are copied, so changes to either copy stay
      // separate.
      Message msg = (Message) super.clone();

      // Etiquetas de GridServer
      if (myLabels != null) {
        msg.myLabels = myLabels.clone();
      }

      // Clonar el contenido
      msg.myData = new char[myData.length];
      System.arraycopy(myData, 0, msg.myData, 0, myData.length);

      return msg;
    } catch (CloneNotSupportedException e) {
      throw new InternalError(); // Intrínsecamente clonable
    }
  }

  // XML
  //

  private Document toDocument() {
    Document doc = Util.newDocument();
    // This needs a layout; toXmlString calls it only when one is set.
    Element eleRoot = doc.createElement(myLayout.getName());
    doc.appendChild(eleRoot);

    ArrayList fieldList = new ArrayList(10);

    // Sacar el contenido de todos los campos y guardarlo en el documento
    Iterator it = myLayout.iterator();

    next_field: while (it.hasNext()) {
      LayoutField field = (LayoutField) it.next();

      // Es un grupo
      while (field instanceof TextField) {
        // Fields right after a group that have a parent are collected for it. The first field without
        // a parent ends the list and is handled next, and the loop repeats if it is another group.
        TextField group = (TextField) field;
        int grpOccurs = group.getOccurs();

        fieldList.clear();
        field = null;
        while (it.hasNext()) {
          field = (LayoutField) it.next();
          if (field.getParent() == null) {
            // Ya están todos los subcampos del grupo
            break;
          } else {
            fieldList.add(field);
            field = null;
          }
        }
        int numFields = fieldList.size();

        // Recorrer todas las ocurrencias hasta que haya nulo en una primera
        // clave
        Element eleGroup = doc.createElement(group.getName());
        // Occurrences stop at the first null one. The group element is added even when no
        // occurrence is written.
        for (int ix = 0; ix < grpOccurs; ix++) {
          if (group.isNull(this, ix)) {
            break; // Ir al siguiente grupo
          }

          Element eleField = doc.createElement("LI");
          for (int fieldIx = 0; fieldIx < numFields; fieldIx++) {
            LayoutField grpField = (LayoutField) fieldList.get(fieldIx);
            Element eleGrpField = doc.createElement(grpField.getName());

            // Subfields are not checked for null; an empty value gives an empty element.
            String fieldValue = grpField.getPlainString(this, ix);
            if (fieldValue.length() > 0) {
              eleGrpField.appendChild(doc.createTextNode(fieldValue));
            }

            eleField.appendChild(eleGrpField);
          }
          eleGroup.appendChild(eleField);
        }
        eleRoot.appendChild(eleGroup);
      }

      // field is null when the iterator ended inside a group. Top-level fields that are null are
      // left out.
      if (field == null || field.isNull(this, 0)) {
        continue next_field;
      }

      Element eleField = doc.createElement(field.getName());
      String fieldValue = field.getPlainString(this, 0);
      if (fieldValue.length() > 0) {
        eleField.appendChild(doc.createTextNode(fieldValue));
      }

      eleRoot.appendChild(eleField);
    }

    return doc;
  }

  private String toXmlString(String encoding, boolean indent) {
    if (encoding == null || encoding.length() == 0) {
      throw new NullPointerException("encoding is null or empty");
    }

    Document doc;
    if (myLayout != null) {
      doc = toDocument();
    } else {
      // Sin layout se vuelca el contenido completo en un único elemento
      doc = Util.newDocument();
      Element eleRoot = doc.createElement("MESSAGE");
      doc.appendChild(eleRoot);
      String data = getData();
      if (data.length() > 0) {
        eleRoot.appendChild(doc.createTextNode(data));
      }
    }

    Transformer transf = Util.newTransformer();
    transf.setOutputProperty(OutputKeys.ENCODING, encoding);
    transf.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
    transf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

    StringWriter writer = new StringWriter();
    try {
      transf.transform(new DOMSource(doc), new StreamResult(writer));
    } catch (TransformerException e) {
      // TransformerException is rethrown unchecked as LinkException.
      throw new LinkException(e.getMessage(), e);
    }

    return writer.toString();
  }

  public final String toXml(boolean indent) {
    return toXmlString("UTF-8", indent);
  }

  // toTagString
  //

  private String layoutTagString(String separator) {
    StringBuffer result = new StringBuffer();
    result.append(myLayout.getName());
    result.append('[');

    ArrayList fieldList = new ArrayList(10);
    Iterator it = myLayout.iterator();

    next_field: while (it.hasNext()) {
      LayoutField field = (LayoutField) it.next();

      // Es un grupo
      while (field instanceof TextField) {
        TextField group = (TextField) field;
        int grpOccurs = group.getOccurs();

        fieldList.clear();
        field = null;
        while (it.hasNext()) {
          field = (LayoutField) it.next();
          if (field.getParent() == null) {
            // Ya están todos los subcampos del grupo
            break;
          } else {
            fieldList.add(field);
            field = null;
          }
        }
        int numFields = fieldList.size();

        result.append(group.getName());
        result.append(':');
        // This prints the declared occurs count, not the number of occurrences written.
        result.append(grpOccurs);
        result.append('=');
        result.append('[');

        // Recorrer todas las ocurrencias hasta que haya nulo en una primera
        // clave
        for (int ix = 0; ix < grpOccurs; ix++) {
          if (group.isNull(this, ix)) {
            break; // Ir al siguiente grupo final
          }

          // Occurrences are numbered from 1 in the text but read with ix, which starts at 0.
          int occur = ix + 1;
          for (int fieldIx = 0; fieldIx < numFields; fieldIx++) {
            LayoutField grpField = (LayoutField) fieldList.get(fieldIx);
            result.append(grpField.getName());
            result.append(':');
            result.append(occur);
            result.append('=');

            String fieldValue = grpField.getPlainString(this, ix);
            result.append(fieldValue);
            // Every entry, the last included, is followed by the separator.
            result.append(separator);
          }
        }

        result.append(']');
        result.append(separator);
      }

      if (field == null || field.isNull(this, 0)) {
        continue next_field;
      }

      // Nombre del campo
      result.append(field.getName());
      result.append('=');

      // Valor del campo
      String fieldValue = field.getPlainString(this, 0);
      result.append(fieldValue);
      result.append(separator);
    }

    result.append(']');

    return result.toString();
  }

  /**
   * Obtiene una cadena que identifica todo el mensaje.
   * El formato del mensaje es:
   * name[field1=value1;group1:2=[field2:1=x;field3:1=y;];]
   */
  public final String toTagString(String separator) {
    if (separator == null || separator.length() == 0) {
      // A null or empty separator falls back to ";".
      separator = ";";
    }

    if (myLayout == null) {
      // Without a layout the trimmed data is wrapped in brackets, for example "[ABC]".
      return new StringBuffer("[").append(getData()).append("]").toString();
    } else {
      return layoutTagString(separator);
    }
  }
}
