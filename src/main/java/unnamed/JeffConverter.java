package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//-----------------------------------------------------------------------------
// Converts inputs (class files, JAR/Zip archives) into JEFF format.
// <p>
// The order flags read from the "jeff.order.*" properties are combined and
// passed into the JEFFBuffer.getDefault method.
//-----------------------------------------------------------------------------

public class JeffConverter
{
  //---------------------------------------------------------------------------
  // Method used for automatically detecting JEFF inputs.
  //
  // @param der Blob to check for JEFF.
  // @return True if JEFF.

  static public boolean isJeff(DerParser der)
  {
    // Needs at least five bytes so that the version byte at offset 4 exists. The mask reads that
    // byte as unsigned, so 0x90 counts as 144 and passes the version test.
    return der.length > 4
      && der.data[der.offset + 0] == (byte)'J'
      && der.data[der.offset + 1] == (byte)'E'
      && der.data[der.offset + 2] == (byte)'F'
      && der.data[der.offset + 3] == (byte)'F'
      && (der.data[der.offset + 4] & 0xff) >= 0x01; // Version byte at least 1
  }

  //---------------------------------------------------------------------------
  // Method used for automatically detecting ZIP inputs.
  //
  // @param der Blob to check for ZIP.
  // @return True if ZIP.

  static public boolean isZip(DerParser der)
  {
    // Matches the four-byte signature "PK" 3 4 that starts a ZIP local file header. An archive
    // with no entries begins with a different signature and is not detected.
    return der.length > 3
      && der.data[der.offset + 0] == 'P'
      && der.data[der.offset + 1] == 'K'
      && der.data[der.offset + 2] == 3
      && der.data[der.offset + 3] == 4;
  }

  //---------------------------------------------------------------------------
  // Method used for automatically detecting class file inputs.
  //
  // @param der Blob to check for class file.
  // @return True if class file.

  static public boolean isClassFile(DerParser der)
  {
    // Only the four magic bytes are checked; the class file version that follows them is not
    // examined.
    return der.length > 3
      && (der.data[der.offset + 0]) == (byte)0xca // 0xcafe_babe
      && (der.data[der.offset + 1]) == (byte)0xfe
      && (der.data[der.offset + 2]) == (byte)0xba
      && (der.data[der.offset + 3]) == (byte)0xbe;
  }

  //---------------------------------------------------------------------------
  // Converts inputs to JEFF format using the JEFF tool classes, provided the
  // respective properties are configured.
  // <p>
  // Any exception that may occur during conversion is converted to a
  // RuntimeException.
  // <p>
  // Reflection is used so that the JEFF tool classes do not need to be
  // present on the class path upon loading this class.
  //
  // @param din Data that needs to be converted to JEFF.
  // @return Converted data in JEFF format, or <code>din</code> if already JEFF.
  // @throws RuntimeException If conversion cannot be performed
  // (class loading failed, etc.).
  // @throws IllegalArgumentException If the input format or the properties
  // are not acceptable.

  static public DerParser convertToJeff(final Properties properties, final DerParser din)
  {
    final String ETAG = "Could not find JEFF Converter and Dumper classes\n"
      + "The jefftools.jar file needs to be part of the class path\n"
      + "See http://j-consortium.org/jeffwg/dumper\n";

    // JEFF input is returned as the same object before any property is read, so it needs no
    // "jeff.*" properties.
    if (isJeff(din))
      return din; // Already JEFF

    // The format is checked before the tool classes are probed, so an unsupported input fails with
    // IllegalArgumentException even when the tools are absent.
    if (isClassFile(din) || isZip(din))
    {
      // Fall through..
    }
    else
      throw new IllegalArgumentException(
        "Unsupported input format (not JEFF/.class/JAR/Zip)");

    try
    {
      // Probe load. If it fails, the current class path goes into the message to help locate the
      // missing jar.
      loadToolClass("ClassContext");
    }
    catch (final Exception E)
    {
      throw new RuntimeException(ETAG + "java.class.path=" + System.getProperty("java.class.path", "<unset>") + "\n" + E, E);
    }

    // Parse the file version as "major.minor" or "major".

    final String FILE_VERSION = requireProperty(properties, "fileVersion");
    final Integer FILE_VERSION_01, FILE_VERSION_02;

    try
    {
      String cs01 = "0"; // Default: 0.0
      String cs02 = "0";
      // Examples: "2.1" gives 2 and 1; "3" and "3." give 3 and 0; ".5" gives 0 and 5. "1.2.3"
      // leaves "2.3" as the minor part, which fails to parse.
      int k = FILE_VERSION.indexOf('.');

      if (k < 0)
        k = FILE_VERSION.length(); // No minor part

      if (k > 0)
        cs01 = FILE_VERSION.substring(0, k);

      if (k + 1 < FILE_VERSION.length())
        cs02 = FILE_VERSION.substring(k + 1, FILE_VERSION.length());

      FILE_VERSION_01 = new Integer(cs01);
      FILE_VERSION_02 = new Integer(cs02);
    }
    catch (final NumberFormatException E)
    {
      throw new IllegalArgumentException(
        "Unrecognized file version format '" + FILE_VERSION + "': must be of format x.y or x");
    }
    // Each part must fit in one unsigned byte, 0 to 255. A value such as "-1" parses as an integer
    // but is rejected here.
    if (FILE_VERSION_01.intValue() < 0 || FILE_VERSION_01.intValue() > 255
      || FILE_VERSION_02.intValue() < 0 || FILE_VERSION_02.intValue() > 255)
      throw new IllegalArgumentException(
        "Too large file version number '" + FILE_VERSION + "'");

    // All four "jeff.order.*" properties are required. Each true value contributes its VM_ORDER_*
    // constant, and the results are ORed together.
    final int USER_FLAGS = 0
      | readOrderFlag(properties, "int.bigEndian", "INT_BIG")
      | readOrderFlag(properties, "float.bigEndian", "FLOAT_BIG")
      | readOrderFlag(properties, "int.inverted64", "INT_64_INV")
      | readOrderFlag(properties, "float.inverted64", "FLOAT_64_INV");

    // From here on every failure is wrapped in the RuntimeException below, including an
    // IllegalArgumentException raised inside the tools.
    try
    {
      final Constructor CXC_ClassFileLoader = findConstructor("jdk.ClassFileLoader", new Class[] { boolean.class });
      final Constructor CXC_ClassContext = findConstructor("ClassContext", null);
      // The JDK classes are looked up once and cached in the static fields. "[B" is the binary
      // name of byte[].
      final Method M_readClass = findMethod("jdk.ClassFileLoader.readClass", new Class[] { loadToolClass("ClassContext"), dataInputStreamClass == null ? (dataInputStreamClass = loadClass("java.io.DataInputStream")) : dataInputStreamClass });

      final Method M_JEFFBuffer_getDefault = findMethod("jeff.writer.JEFFBuffer.getDefault", new Class[] { int.class });
      final Method M_JEFFBuffer_length = findMethod("jeff.writer.JEFFBuffer.length", null);
      final Method M_JEFF_makeFileVersion = findMethod("jeff.JEFF.makeFileVersion", new Class[] { int.class, int.class });
      final Method M_JEFFWriter_write = findMethod("jeff.writer.JEFFWriter.write", new Class[]
      {
        loadToolClass("ClassContext"),
        hashtableClass == null ? (hashtableClass = loadClass("java.util.Hashtable")) : hashtableClass,
        loadToolClass("jeff.writer.JEFFBuffer"),
        int.class,
        loadToolClass("jeff.writer.JEFFSignatory"),
        boolean.class
      });
      final Method M_JEFFBuffer_readByteArray = findMethod("jeff.writer.JEFFBuffer.readByteArray", new Class[]
      {
        long.class,
        byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass,
        int.class,
        int.class
      });

      // A null argument array is accepted for a constructor without parameters.
      final Object CTX = CXC_ClassContext.newInstance(null);
      final Object CFL = CXC_ClassFileLoader.newInstance(new Boolean(true));

      if (isClassFile(din))
      {
        M_readClass.invoke(CFL, new Object[] { CTX, new DataInputStream(new ByteArrayInputStream(din.data, din.offset, din.length)) });
      }
      else
      {
        final Constructor CXC_STIPBinaryFile = findConstructor(
          "jeff.attrs.org.stipconsortium.STIPBinaryFile",
          new Class[]
          {
            stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass,
            byteArrayClass == null ? (byteArrayClass = loadClass("[B")) : byteArrayClass
          });
        final Method M_getAttributes = findMethod("ClassContext.getAttributes", null);
        final Vector BINARY_FILES = (Vector)M_getAttributes.invoke(CTX, null);
        final ZipInputStream ZIN = new ZipInputStream(new ByteArrayInputStream(din.data, din.offset, din.length));
        ZipEntry entry;

        while ((entry = ZIN.getNextEntry()) != null)
        {
          // Names are compared lower-cased, so "META-INF/" in any case is skipped and its manifest
          // or signature files never reach the output.
          if (  entry.isDirectory()
              || entry.getName().toLowerCase().startsWith("meta-inf/"))
            continue; // Skip directories and META-INF content

          final ByteArrayOutputStream BOUT = new ByteArrayOutputStream();
          final byte[] buffer = new byte[1024*16];
          int n;

          // Each entry is read to its end, where read returns -1, into a fresh in-memory buffer.
          while ((n = ZIN.read(buffer, 0, buffer.length)) >= 0)
            BOUT.write(buffer, 0, n);

          final byte[] ilk = BOUT.toByteArray();

          // Entries are sorted by content, not by name. Anything starting with the class magic is
          // parsed as a class; everything else is kept under its full entry name as a binary file
          // attribute.
          if (isClassFile(new DerParser(ilk)))
            M_readClass.invoke(CFL, new Object[] { CTX, new DataInputStream(new ByteArrayInputStream(ilk)) });
          else
            BINARY_FILES.addElement(CXC_STIPBinaryFile.newInstance(new Object[] { entry.getName(), ilk }));
        }
      }

      final Object jefBuf = M_JEFFBuffer_getDefault.invoke(null, new Object[] { new Integer(USER_FLAGS) }   );
      M_JEFFWriter_write.invoke(null, new Object[] { CTX, null,
        jefBuf,
        M_JEFF_makeFileVersion.invoke(null, new Object[] { FILE_VERSION_01, FILE_VERSION_02 }),
        null,
        new Boolean(false)
      });

      // The output is sized to exactly the written length, which arrives as a Long and is narrowed
      // to int.
      final DerParser NEW = new DerParser(new byte[((Long)M_JEFFBuffer_length.invoke(jefBuf, null)).intValue()]);
      M_JEFFBuffer_readByteArray.invoke(jefBuf, new Object[] { new Integer(0), NEW.data, new Integer(NEW.offset), new Integer(NEW.length) });

      return NEW;
    }
    catch (final Exception E)
    {
      throw new RuntimeException("Could not convert to JEFF format\n" + E, E);
    }
  }

  static private String
  requireProperty(final Properties properties, final String KEY0)
  {
    // Every key is looked up under the "jeff." prefix. An empty value counts as missing.
    final String KEY = "jeff." + KEY0;

    final String RET = properties.getProperty(KEY);
    if (RET == null || RET.equals(""))
      throw new IllegalArgumentException("Missing parameter " + KEY);

    return RET;
  }

  static private int
  readOrderFlag(final Properties properties, final String KEY0, final String VN_FLAG)
  {
    final String KEY = "order." + KEY0;

    final String RET = requireProperty(properties, KEY);
    // The full key is "jeff.order." plus KEY0. Only "0", "1", and "false" or "true" in any letter
    // case are accepted; surrounding spaces make the value invalid.
    if (RET.equals("0") || RET.toLowerCase().equals("false"))
      return 0;

    if (RET.equals("1") || RET.toLowerCase().equals("true"))
    {
      try
      {
        // The flag value is the public static int field VM_ORDER_<VN_FLAG> of the JEFF tool class.
        return findField("jeff.JEFF.VM_ORDER_" + VN_FLAG).getInt(null);
      }
      catch (final Exception E)
      {
        throw new RuntimeException("Could not convert to JEFF format\n" + E, E);
      }
    }

    throw new IllegalArgumentException("Parameter " + KEY0 + " (= '" +RET + "') requires boolean value (0/1/false/true)");
  }

  //---------------------------------------------------------------------------
  // Reflection helpers for the JEFF tool classes.

  static private Class loadToolClass(final String C) throws ClassNotFoundException
  {
    return Class.forName("com.silicomp.classtools." + C);
  }

  static public Class dataInputStreamClass;
  static public Class hashtableClass;
  static public Class byteArrayClass, stringClass;

  static private Constructor
  findConstructor(final String CN, final Class[] PTYPES) throws Exception
  {
    return loadToolClass(CN).getConstructor(PTYPES);
  }

  static private Method
  findMethod(final String MN, final Class[] PTYPES) throws Exception
  {
    // Splits at the last dot: "jeff.writer.JEFFBuffer.getDefault" gives class
    // "jeff.writer.JEFFBuffer" and method "getDefault". Only public members are found.
    final int i = MN.lastIndexOf('.');
    return loadToolClass(MN.substring(0, i)).getMethod(MN.substring(i + 1), PTYPES);
  }

  static private Field
  findField(final String FN) throws Exception
  {
    final int i = FN.lastIndexOf('.');
    return loadToolClass(FN.substring(0, i)).getField(FN.substring(i + 1));
  }

  static public Class
  loadClass(final String Kn)
  {
    try
    {
      return Class.forName(Kn);
    }
    catch (final ClassNotFoundException E)
    {
      // NoClassDefFoundError is an Error, so the catch (Exception) blocks in convertToJeff do not
      // wrap it.
      throw new NoClassDefFoundError(E.getMessage());
    }
  }
}
//-----------------------------------------------------------------------------
// end of file
//-----------------------------------------------------------------------------
