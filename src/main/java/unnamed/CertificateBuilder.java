package unnamed;

import com.ibm.km.sslite.CL3;

import java.util.Date;
import java.util.Properties;

/** Builds a descriptor from "finlet." properties and wraps it in PKCS #7 signed data. */
public class CertificateBuilder {
  /** ISO 3166-1 numeric codes indexed by the two letters of the alpha-2 code (A..Z each); negative entries are not valid. */
  private static final short[][] countryCodes = {
    {-2,-6,-3,20,784,4,28,-6,660,-6,-6,8,51,530,24,-5,10,32,16,40,36,-6,533,248,-6,31},
    {70,52,-6,50,56,854,100,48,108,204,-6,-6,60,96,68,-6,-6,76,44,64,-4,74,72,-5,112,84},
    {124,-6,166,180,-6,140,178,756,384,-6,184,152,120,156,170,-3,-6,188,891,-6,192,132,-6,162,196,203},
    {-6,-6,-6,-6,276,-6,86,-6,-6,262,208,-6,212,-6,214,-6,-6,-6,-6,-6,-6,-6,-6,-6,204,12},
    {724,-6,218,-6,233,-5,818,732,-6,-6,-6,-6,-5,-6,-6,-5,-6,232,724,231,-3,-5,233,-6,-6,-6},
    {-6,-6,-6,-6,-6,-6,-6,-6,246,242,238,438,583,-6,234,-6,-6,250,-6,-6,-6,-6,-6,250,-6,-6},
    {266,826,-5,308,268,254,-3,288,292,-6,-6,304,270,324,-6,312,226,300,239,320,316,-6,624,-6,328,-6},
    {-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,344,-6,334,340,-6,-6,-6,191,-6,332,348,-6,-6,-6,-6,-6},
    {-6,-5,724,360,372,-6,-6,-6,-6,-6,-6,376,833,356,86,-6,368,364,352,380,-6,-6,-6,-6,-6,-6},
    {388,-6,-6,-6,-3,-6,-6,-6,-6,-6,-6,-6,388,-6,400,392,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6},
    {-6,-6,-6,-6,404,-6,417,116,296,-6,-6,-6,174,659,-6,408,-6,410,-6,-6,-6,-6,414,-6,136,398},
    {418,422,662,-6,-6,434,-6,-6,438,-6,144,-6,-6,-6,-6,-6,-6,430,426,440,442,428,-6,-6,434,-6},
    {504,-6,492,498,-6,-6,450,584,-6,-6,807,466,104,496,446,580,474,478,500,470,480,462,454,484,458,508},
    {516,-6,540,-6,562,574,566,-6,558,-6,-6,528,-6,-6,578,524,-6,520,-6,-4,570,-6,-6,-6,-6,554},
    {-5,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,512,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6},
    {591,-6,-6,-6,604,258,598,608,608,-6,586,616,666,612,-6,-6,-6,630,275,620,-6,-6,585,-6,600,-6},
    {634,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    {32,72,156,-6,638,-6,-6,332,360,-6,-6,422,450,562,642,608,-6,-6,-6,-6,643,-6,646,-6,-6,-6},
    {682,90,690,736,752,-4,702,654,705,744,703,694,674,686,706,-6,-6,740,-6,678,643,222,-6,-6,760,748},
    {826,-6,796,148,-6,260,768,764,-6,762,772,626,795,788,776,-4,-6,792,-6,780,-6,798,158,-6,-6,834},
    {804,-6,-6,-6,-6,-6,800,-6,-6,-6,826,-6,581,-6,-6,-6,-6,-6,840,-6,-6,-6,-6,-6,858,860},
    {336,-6,670,-6,862,-6,92,-6,850,-6,-6,-6,-6,704,-6,-6,-6,-6,-6,-6,548,-6,-6,-6,-6,-6},
    {-6,-6,-6,-6,-6,876,308,-6,-6,-6,-6,662,-6,-6,-5,-6,-6,-6,882,-6,-6,670,-6,-6,-6,-6},
    {-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2,-2},
    {-6,-6,-6,-6,887,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,175,891,862,-6,-6,-6,-6},
    {710,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,-6,894,-6,-6,-6,-6,-4,-6,-6,-6,-6,716,-6,-6,-2}
  };

  /** Builds the descriptor from the properties and returns it wrapped in PKCS #7 signed data.
    * @param properties The configuration options, read with the "finlet." prefix.
    * @param fcra The FCRA, embedded as the first octet string of the descriptor.
    * @param fcria The optional FCRIA, embedded second; when present, the fcria properties are required as well.
    * @param signer The certificate whose key signs the data.
    * @param certificates Certificates (with their CRLs) included in the signed data.
    * @return The DER-encoded signed data.
    */
  public static DerParser buildSignedMessage (Properties properties, DerParser fcra, DerParser fcria, Certificate2 signer, Certificate2[] certificates) {
    // All property checks run while the descriptor is built, so bad input throws before anything
    // is signed.
    return buildSignedData(buildDescriptor(properties, fcra, fcria), signer, certificates);
  }

  public static String getProperty (Properties properties, String key, String defaultValue) {
    String value=properties.getProperty("finlet."+key);
    // An empty value counts as absent and yields the default.
    return (value==null || value.equals("")) ? defaultValue : value;
  }
  public static String getRequiredProperty (Properties properties, String key) {
    // Missing and empty values both throw.
    String value=getProperty(properties, key, null);
    if (value==null) throw new IllegalArgumentException("Missing parameter "+key);
    return value;
  }
  private static String getPrintableProperty (Properties properties, String key, int minLength, int maxLength) {
    String value=getRequiredProperty(properties, key);
    if (value.length()<minLength || value.length()>maxLength) throw new IllegalArgumentException("Value of parameter "+key+" must be between "+minLength+" and "+maxLength+" characters in length: '"+value+"'");
    for (int index=0; index<value.length(); index++) {
      // Only printable ASCII from space to tilde is allowed.
      if (value.charAt(index)<' ' || value.charAt(index)>'~') throw new IllegalArgumentException("Parameter "+key+" contains illegal character '"+value.charAt(index)+"' in value '"+value+"'");
    }
    return value;
  }

  /** Encodes the descriptor from the properties and the embedded data. */
  private static DerParser buildDescriptor (Properties properties, DerParser fcra, DerParser fcria) {
    // fcria.className is read here in every case, so it is required even when fcria is
    // null.
    DerParser[] values=new DerParser[] {
      /* 0*/ /* Output buffer */ new DerParser(new byte[1024+fcra.length+(fcria!=null ? fcria.length : 0)]),
      /* 1*/ /* FCRA */ fcra,
      /* 2*/ /* Optional FCRIA */ fcria,
      /* 3*/ /* Software issuer identifier = BCD country code + number */ new DerParser(new byte[6]),
      /* 4*/ /* Release date = YYYYMMDD as BCD */ new DerParser(new byte[4]),
      /* 5*/ /* Format version = 2.0.0 as BCD */ new DerParser(new byte[3]),
      /* 6*/ /* Identifier = BCD country code + serial number */ new DerParser(new byte[8]),
      /* 7*/ /* fcra.name */ new DerParser(4, getPrintableProperty(properties, "fcra.name", 8, 31)),
      /* 8*/ /* fcra.className */ new DerParser(4, getPrintableProperty(properties, "fcra.className", 8, 63)),
      /* 9*/ /* fcra.version = X.Y.Z as BCD */ new DerParser(new byte[3]),
      /*10*/ /* Optional persistent memory size */ null,
      /*11*/ /* fcria identifier = BCD country code + serial number */ new DerParser(new byte[8]),
      /*12*/ /* fcria.version = X.Y.Z as BCD */ new DerParser(new byte[3]),
      /*13*/ /* fcria.className */ new DerParser(4, getPrintableProperty(properties, "fcria.className", 8, 63))
    };

    // The country code goes into two BCD bytes, and the number then fills the remaining four bytes
    // big-endian.
    writeBcd(parseCountryCode(getRequiredProperty(properties, "fcra.swIssuer.id.country")), values[3].data, 0, 2);
    writeNumber(getRequiredProperty(properties, "fcra.swIssuer.id.number"), values[3].data, 2, values[3].length-2);
    writeDate(getRequiredProperty(properties, "fcra.releaseDate"), values[4].data, 0, values[4].length);
    // The format version is fixed and written as 0x02 0x00 0x00.
    writeVersion("2.0.0", values[5].data, 0);
    writeBcd(parseCountryCode(getRequiredProperty(properties, "fcra.id.country")), values[6].data, 0, 2);
    writeNumber(getRequiredProperty(properties, "fcra.id.serialNumber"), values[6].data, 2, values[6].length-2);
    writeVersion(getRequiredProperty(properties, "fcra.version"), values[9].data, 0);

    String persistentMemSize=getProperty(properties, "fcra.persistentMemSize", null);
    if (persistentMemSize!=null) {
      try {
        // Integer.decode also accepts hex and octal forms such as "0x100". The catch also catches
        // the range error thrown just below and rethrows it with the same message.
        int memSize=Integer.decode(persistentMemSize);
        if (memSize<0 || memSize>0x7FFF) throw new IllegalArgumentException("Value of persistentMemSize must be between 0 and 32767: '"+persistentMemSize+"'");
        // A size of 0 leaves values[10] null, so the optional integer field is omitted.
        if (memSize>0) values[10]=new DerParser(8, new Integer(memSize));
      }
      catch (Exception e) { throw new IllegalArgumentException("Value of persistentMemSize must be between 0 and 32767: '"+persistentMemSize+"'"); }
    }

    // Without an FCRIA, values[11] and values[12] stay zeroed and are left out, because
    // the "30?[2]" sequence is only written when values[2] is present.
    if (fcria!=null) {
      writeBcd(parseCountryCode(getRequiredProperty(properties, "fcria.id.country")), values[11].data, 0, 2);
      // Must follow writeBcd, which overwrites this byte. A code of at most 999 leaves the
      // high nibble of the first byte zero, so the flag never mixes with a digit.
      values[11].data[0]|=0x10; // Flag in the first byte of the fcria identifier
      writeNumber(getRequiredProperty(properties, "fcria.id.serialNumber"), values[11].data, 2, values[11].length-2);
      writeVersion(getRequiredProperty(properties, "fcria.version"), values[12].data, 0);
    }

    // offset takes the returned start position, and length becomes the bytes from there to the end
    // of the buffer. A 1100-byte buffer with a return of 900 gives 200 bytes at the tail.
    values[0].length-=values[0].offset=DerParser.encodeTemplate(
      "30"+ // Sequence
      "("+
        "A1"+ // [1] tagged value
        "("+
          "04[3]"+ // Octet string = software issuer identifier
          "04[4]"+ // Octet string = release date
          "04[5]"+ // Octet string = format version
          "04[6]"+ // Octet string = identifier
          "1A[7&]"+ // VisibleString = fcra.name
          "1A[8&]"+ // VisibleString = fcra.className
          "04[9]"+ // Octet string = fcra.version
          "02?[10&]"+ // Integer = persistent memory size (optional field!)
          "30?[2]"+ // Sequence, only present with an FCRIA (optional field!)
          "("+
            "04[11]"+ // Octet string = fcria identifier
            "04[12]"+ // Octet string = fcria.version
            "1A[13&]"+ // VisibleString = fcria.className
          ")"+
        ")"+
        "04"+ // Octet string
        "("+
          "30"+ // Sequence of the embedded data
          "("+
            "04[1]"+ // Octet string = FCRA
            "04?[2]"+ // Octet string = FCRIA (optional)
          ")"+
        ")"+
      ")",
      values[0].data, -1, values
    );

    // The returned value shares the oversized buffer; its offset and length mark the encoding.
    return values[0];
  }

  /** Wraps the content in PKCS #7 signed data, signed with the key of the given certificate. */
  private static DerParser buildSignedData (DerParser content, Certificate2 signer, Certificate2[] certificates) {
    DerParser[] values=new DerParser[] {
      /* 0*/ /* Output buffer */ new DerParser(new byte[1024]),
      /* 1*/ /* PKCS #9 Oid contentType */ new DerParser(3, "1.2.840.113549.1.9.3"),
      /* 2*/ /* Oid data */ new DerParser(3, "1.2.840.113549.1.7.1"),
      /* 3*/ /* PKCS #9 Oid signingTime */ new DerParser(3, "1.2.840.113549.1.9.5"),
      /* 4*/ /* signingTime */ new DerParser(new byte[15]),
      /* 5*/ /* PKCS #9 Oid messageDigest */ new DerParser(3, "1.2.840.113549.1.9.4"),
      /* 6*/ /* messageDigest */ new DerParser(new byte[20]),
    };

    // The signing time comes from the clock, so two builds of the same input differ.
    values[4].offset=Certificate2.writeTime(new Date(), 23, values[4].data, values[4].length);
    // The output arguments point into values[6], which the template below embeds, so this call has
    // to stay ahead of the encoding.
    CL3.sha1(null, content.data, content.offset, content.length, values[6].data, values[6].offset);
    // PKCS #7 computes the signature over the authenticated attributes in their SET encoding. They
    // are therefore encoded here with the "31" tag and embedded later under [0] as "A0[6+]".
    values[0].length-=values[0].offset=DerParser.encodeTemplate(
      "31" + // Set (attributes)
      "(" +
        "30" + // Sequence
        "(" +
          "06[1&]" + // Oid
          "31" + // Set
          "(" +
            "06[2&]" + // Oid
          ")" +
        ")" +
        "30" + // Sequence
        "(" +
          "06[3&]" + // Oid
          "31" + // Set
          "(" +
            "17[4+]" + // UTCTime
          ")" +
        ")" +
        "30" +
        "(" +
          "06[5&]" + // Oid
          "31" + // Set
          "(" +
            "04[6]" + // Octet string
          ")" +
        ")" +
      ")",
      values[0].data, -1, values
    );

    // Only this key type and signature algorithm pair is supported. Any other throws before
    // anything is signed.
    if (signer.status==2 && signer.keyKind==1) {
      // This first pass only sums sizes: bytesLeft totals the certificate encodings and
      // caCrlLength the CRL encodings.
      int bytesLeft=0, caCrlLength=0;
      for (int index=0; index<certificates.length; index++) {
        bytesLeft+=certificates[index].encoded.length;
        ParsedCertificate[] crl=certificates[index].getRevocations();
        if (crl!=null) for (int crlIndex=0; crlIndex<crl.length; crlIndex++) caCrlLength+=crl[crlIndex].encoded.length;
      }

      // The initializer reads the old array before the assignment, so values[0] here is the
      // encoded attribute set, and the signature is computed over it. The extra 1024 bytes cover
      // the OIDs, the signature and the headers.
      values=new DerParser[] {
        /* 0*/ /* Output buffer */ new DerParser(new byte[1024+content.length+values[0].length+signer.issuerLength+signer.serialLength+bytesLeft+caCrlLength]),
        /* 1*/ /* Oid data */ new DerParser(3, "1.2.840.113549.1.7.1"),
        /* 2*/ /* Oid signedData */ new DerParser(3, "1.2.840.113549.1.7.2"),
        /* 3*/ /* Oid rsaEncryption */ new DerParser(3, "1.2.840.113549.1.1.1"),
        /* 4*/ /* Oid SHA-1 */ new DerParser(3, "1.3.14.3.2.26"),
        /* 5*/ /* Content */ content,
        /* 6*/ /* Signed attributes */ values[0],
        /* 7*/ /* Signature */ new DerParser(signer.sign(values[0].data, values[0].offset, values[0].length, Certificate2.HASH_SHA1)),
        /* 8*/ /* Issuer name of the signing certificate */ new DerParser(signer.encoded, signer.issuerStart, signer.issuerLength),
        /* 9*/ /* Serial number of the signing certificate */ new DerParser(signer.encoded, signer.serialStart, signer.serialLength),
        /*10*/ /* Concatenated DER certificates */ new DerParser(new byte[bytesLeft]),
        /*11*/ /* Concatenated DER CRLs */ new DerParser(new byte[caCrlLength]),
      };

      // From here on, both lengths act as write cursors. The buffers were sized exactly from the
      // first pass, so both passes must see the same certificates and CRLs or the copies overflow.
      values[11].length=0;
      values[10].length=0;
      int crlIndex;
      for (crlIndex=0; crlIndex<certificates.length; crlIndex++) {
        byte[] key=certificates[crlIndex].encoded;
        System.arraycopy(key, 0, values[10].data, values[10].length, key.length);
        values[10].length+=key.length;

        ParsedCertificate[] crl=certificates[crlIndex].getRevocations();
        if (crl!=null) for (int index=0; index<crl.length; index++) {
          key=crl[index].encoded;
          System.arraycopy(key, 0, values[11].data, values[11].length, key.length);
          values[11].length+=key.length;
        }
      }
      // A null buffer drops the optional "A1?[11]" CRL field. The certificate field "A0[10]" is
      // always written, even when it is empty.
      if (values[11].length==0) values[11].data=null;

      values[0].length-=values[0].offset=DerParser.encodeTemplate(
        "30" + // Sequence
        "(" +
          "06[2&]" + // Oid
          "A0" + // [0]
          "(" +
            "30" + // Sequence
            "(" +
              "02(01)" + // Integer = Version number 1
              "31" + // Set (digest algorithm identifiers)
              "(" +
                "30" + // Sequence
                "(" +
                  "06[4&]"+ // Oid
                ")" +
              ")" +
              "30" + // Sequence (encapsulated contentInfo)
              "(" +
                "06[1&]" + // Oid
                "A0" + // [0]
                "(" +
                  "04[5]" +  // Octet string = content
                ")" +
              ")" +
              "A0[10]" + // [0] certificates
              "A1?[11]" + // (Optional) CRLs
              "31" + // Set (signer info)
              "(" +
                "30" + // Sequence
                "(" +
                  "02(01)" + // Integer = Signer version number
                  "30" + // Sequence (issuer and serial number)
                  "(" +
                    "30[8+]" + // Sequence = issuer name
                    "02[9]" + // Integer = serial number
                  ")" +
                  "30" +
                  "(" +
                    "06[4&]" + // Oid (digest algorithm identifier)
                  ")" +
                  "A0[6+]" + // Set (authenticated attributes)
                  "30" + // Sequence (digest encryption (aka signature) algorithm)
                  "(" +
                    "06[3&]" + // Oid
                  ")" +
                  "04[7]" + // Octet string (encrypted digest)
                ")" +
              ")" +
            ")" +
          ")" +
        ")",
        values[0].data, -1, values
      );
    }
    else
      throw new RuntimeException("Wrong kind of certificate or signing algorithm used in certificate.");

    // This is reached only after signing; values[0] is now the outer buffer from the second array.
    return values[0];
  }

  /** Parses a decimal, hex (0x or # prefix) or octal (leading 0) number and writes it big-endian at arrayPos.
    * @param number Number as text.
    * @param array Array to write value to.
    * @param arrayPos Position within the array to start writing.
    * @param lengthOfLen Number of bytes to write.
    */
  private static void writeNumber (String number, byte[] array, int arrayPos, int lengthOfLen) {
    long numberValue;
    try {
      // "0" alone and any number with a leading zero are read as octal, so "010" is 8.
      if (number.startsWith("0x") || number.startsWith("0X")) numberValue=Long.parseLong(number.substring(2), 16);
      else if (number.startsWith("#")) numberValue=Long.parseLong(number.substring(1), 16);
      else if (number.startsWith("0")) numberValue=Long.parseLong(number, 8);
      else numberValue=Long.parseLong(number);
    }
    catch (Exception e) { throw new IllegalArgumentException("Unrecognized number format '"+number+"': must be in decimal, hex or octal format"); }
    // Bytes are written from the last position backwards, so 0x1234 into four bytes gives 00 00 12
    // 34.
    while (lengthOfLen-->0) {
      array[arrayPos+lengthOfLen]=(byte)numberValue;
      numberValue>>>=8;
    }
    // The bytes are already written when this throws. A negative number also lands here, because
    // the unsigned shift leaves its high bits set.
    if (numberValue!=0) throw new IllegalArgumentException("Value of number '"+number+"' is too large");
  }

  /** Reads an optionally-separated date (in order of [[CC]Y]Y[-]MM[-]DD) and writes it BCD-coded at arrayPos. Two-digit years below 50 fall in the 2000s, the others in the 1900s.
    * @param date Date as text.
    * @param array Array to write value to.
    * @param arrayPos Position within the array to start writing.
    * @param lengthOfLen Number of BCD-coded bytes to write.
    */
  private static void writeDate (String date, byte[] array, int arrayPos, int lengthOfLen) {
    // The loop below works from the last dash, so the tail is always one field plus pairs already
    // padded. An odd tail length therefore means a one-digit field, which gets a leading zero. A
    // leading dash is not removed; it makes the parsed value negative, and the range checks then
    // reject it.
    int lastDash;
    // Removes the dashes, padding single-digit fields with a zero
    while ((lastDash=date.lastIndexOf('-'))>0) date=date.substring(0, lastDash)+((date.length()-lastDash)%2==0 ? "0" : "")+date.substring(lastDash+1);

    long numberValue;
    try { numberValue=Long.parseLong(date); } catch (Exception e) { throw new IllegalArgumentException("Unrecognized date format '"+date+"': must be of format [[CC]Y]Y[-]MM[-]DD"); }
    long day=numberValue%100;
    long month=numberValue/100%100;
    long year=numberValue/10000;
    // Two-digit years 0-49 map to 20xx and 50-99 to 19xx. A four-digit year is kept as it is.
    if (year>=0 && year<50) numberValue+=20000000;
    else if (year>=50 && year<100) numberValue+=19000000;

    // Day and month are checked only against 1-31 and 1-12, and the whole value must lie from
    // 19000000 to 21000000, which fits the four BCD bytes exactly.
    if (day<1 || day>31 || month<1 || month>12 || numberValue<19000000 || numberValue>21000000) throw new IllegalArgumentException("Invalid date '"+date+"': must be of format [[CC]Y]Y[-]MM[-]DD");
    writeBcd(numberValue, array, arrayPos, lengthOfLen);
  }
  /** Writes a decimal value BCD-coded at arrayPos.
    * @param value The value to write.
    * @param array Array to write value to.
    * @param arrayPos Position within the array to start writing.
    * @param lengthOfLen Number of bytes to write.
    */
  private static void writeBcd (long value, byte[] array, int arrayPos, int lengthOfLen) {
    long remaining=value;
    // Fills from the last byte backwards, two decimal digits per byte: 528 into two bytes gives
    // 0x05 0x28. All callers pass only non-negative values.
    while (lengthOfLen-->0) {
      int pair=(int)(remaining%100);
      array[arrayPos+lengthOfLen]=(byte)((pair/10<<4)|(pair%10)); // Two decimal digits per byte
      remaining/=100;
    }

    // Digits that do not fit into lengthOfLen bytes throw here.
    if (remaining!=0) throw new IllegalArgumentException("Value '"+value+"' is too large");
  }
  /** Reads a version (x.y.z, x.y or x) and writes its three parts BCD-coded at pos. Each part is in range 0-99; missing parts are 0.
    * @param dottedString Dotted version values.
    * @param array Array to write values to.
    * @param pos Position within the array to start writing.
    */
  private static void writeVersion (String dottedString, byte[] array, int pos) {
    short versionX=0, versionY=0, versionZ=0;
    try {
      int dotPos=dottedString.indexOf('.');
      if (dotPos>0) versionX=Short.parseShort(dottedString.substring(0, dotPos));
      else if (dotPos<0 && dottedString.length()>0) versionX=Short.parseShort(dottedString);
      if (dotPos>-1 && ++dotPos<dottedString.length()) {
        String rest=dottedString.substring(dotPos);
        int restDotPos=rest.indexOf('.');
        if (restDotPos>0) versionY=Short.parseShort(rest.substring(0, restDotPos));
        else if (restDotPos<0) versionY=Short.parseShort(rest);
        if (restDotPos>-1 && ++restDotPos<rest.length()) versionZ=Short.parseShort(rest.substring(restDotPos));
      }
    }
    catch (Exception e) { throw new IllegalArgumentException("Unrecognized version format '"+dottedString+"': must be of format x.y.z, x.y or x"); }

    // Each part must fit one BCD byte; "1.2.3" is written as 0x01 0x02 0x03.
    if (versionX<0 || versionX>99 || versionY<0 || versionY>99 || versionZ<0 || versionZ>99) throw new IllegalArgumentException("Too large version number '"+dottedString+"': must be of format x.y.z, x.y or x");
    writeBcd(versionX, array, pos++, 1);
    writeBcd(versionY, array, pos++, 1);
    writeBcd(versionZ, array, pos, 1);
  }

  /** Converts a country code to its ISO 3166-1 numeric value.
    * @param code Either a decimal number or an ISO 3166-1 alpha-2 code.
    * @return The numeric country code, 0 to 999.
    */
  private static short parseCountryCode (String code) {
    short countryCode=-1;
    // Numeric input is tried first, so "01" is code 1 and not a letter pair.
    try { countryCode=Short.parseShort(code); } // Decimal numeric code
    catch (Exception e) { // Standard ISO 3166-1 alpha-2 country code
      if (code.length()==2) {
        // Radix 36 maps letters of either case to 10..35 and digits to 0..9. Only two letters pass
        // the check, so "nl" and "NL" both select row 13, column 11.
        int fromIndex=Character.digit(code.charAt(0), 36);
        int toIndex=Character.digit(code.charAt(1), 36);
        if (fromIndex>9 && toIndex>9) countryCode=countryCodes[fromIndex-10][toIndex-10];
      }
    }

    // An unknown pair keeps -1, so it is rejected here along with negative table entries and
    // numbers above 999.
    if (countryCode<0 || countryCode>999) throw new IllegalArgumentException("Unrecognized country code '"+code+"': must be ISO 3166-1 alpha-2 code or decimal number");
    return countryCode;
  }
}
