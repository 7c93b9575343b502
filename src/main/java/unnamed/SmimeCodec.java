/*
 * Reads and writes the CMS structures carried in S/MIME messages, all as DER held in byte arrays
 * and addressed by offsets. Constructing an instance runs parseContentInfo, which checks the outer
 * ContentInfo and, by its content-type byte, hands off to parseEnvelopedData or parseSignedData.
 * These fill the public fields, with parseAttributes reading each signer's attribute blocks and
 * countItems and skipElement walking SETs and constructed strings. createSignedData assembles a
 * SignedData backwards from the end of an oversized buffer and stores where it starts at the front
 * of that buffer, which createSignedDataPayload uses to cut it out. base64Encode and base64Decode
 * convert to and from the text form used in the MIME bodies whose headers are kept as constants.
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.util.Date;

/**
 * Parser and builder for the CMS/PKCS#7 structures used by S/MIME: parsed
 * EnvelopedData / SignedData content and the encoding side (@c createSignedData,
 * @c base64Encode). Uses the DER cursor and Certificate2 primitives.
 */
public class SmimeCodec {
  /**
   * The position of each name matches the contentType value that parseSignedData (0 or 1) and
   * parseEnvelopedData (2) assign.
   */
  private static final String[] CONTENT_TYPES = {
      "multipart/signed-data",
      "signed-data",
      "enveloped-data"
  };

  /**
   * Values stored in cipherIndexes select entries here; position 0 is left null.
   */
  private static final String[] ALGORITHM_NAMES = {
      null,
      "40-bit RC2-CBC",
      "64-bit RC2-CBC",
      "128-bit RC2-CBC",
      "56-bit DES-CBC",
      "168-bit DES-EDE3-CBC",
      "SHA-1",
      "MD5"
  };
  /**
   * Length in bytes for the entry at the same position in ALGORITHM_NAMES; parseAttributes
   * multiplies entries 0 to 3 by 8 to match an RC2 key size in bits, so 128 bits matches index 3
   * (16 * 8).
   */
  private static final int[] KEY_LENGTHS = {
      0,
      5,
      8,
      16,
      8,
      24,
      20,
      16
  };

  // DER-encoded constants used for building and parsing.
  private static final byte[] DATA_OID = {
      6, 9, 42, -122, 72, -122, -9, 13, 1, 7, 1 // 1.2.840.113549.1.7.1 (data)
  };
  /**
   * Complete AlgorithmIdentifier SEQUENCEs copied verbatim into each SignerInfo; createSignedData
   * picks this one when signer.keyKind is 1 and the DSA one otherwise.
   */
  private static final byte[] RSA_ALGORITHM_ID = {
      48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0 // 1.2.840.113549.1.1.1 (RSA)
  };
  private static final byte[] DSA_ALGORITHM_ID = {
      48, 11, 6, 7, 42, -122, 72, -50, 56, 4, 1, 5, 0 // 1.2.840.10040.4.1 (DSA)
  };
  /**
   * Serves twice: it is copied whole as every signer's digest algorithm and into the
   * digestAlgorithms SET, and its 7-byte OID TLV from offset 2 is matched when parsing a signer's
   * digest algorithm.
   */
  private static final byte[] SHA1_ALGORITHM_ID = {
      48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0 // 1.3.14.3.2.26 (SHA-1)
  };
  /**
   * Only used when parsing: a signer whose digest algorithm OID equals these 10 bytes is recorded
   * with digest type 6.
   */
  private static final byte[] MD5_OID = {
      6, 8, 42, -122, 72, -122, -9, 13, 2, 5 // 1.2.840.113549.2.5 (MD5)
  };
  /**
   * Signed-attributes SET used by createSignedData, which copies it and fills the zeroed signing
   * time at offset 59 and the 20-byte SHA-1 content digest at offset 76; parseAttributes compares
   * attribute OIDs against the 11 bytes at offsets 31, 61 and 98.
   */
  public static byte[] ATTRIBUTES_TEMPLATE = {
      49, -127, -79, 48, 24, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 3, 49, 11, 6, 9, 42, -122, 72, -122, -9, 13, 1, 7, 1, 48, 28, 6, 9, 42, -122, 72, -122, -9, 13,
      1, 9, 5, 49, 15, 23, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 90, 48, 35, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 4, 49, 22, 4, 20, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 48, 82, 6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 15, 49, 69, 48, 67, 48, 10, 6, 8, 42, -122, 72, -122, -9, 13, 3, 7, 48, 14, 6, 8,
      42, -122, 72, -122, -9, 13, 3, 2, 2, 2, 0, -128, 48, 13, 6, 8, 42, -122, 72, -122, -9, 13, 3, 2, 2, 1, 64, 48, 7, 6, 5, 43, 14, 3, 2, 7, 48, 13, 6, 8, 42, -122,
      72, -122, -9, 13, 3, 2, 2, 1, 40
  };

  /**
   * Ready-made MIME part headers, each ending in a blank line, for certificate-only, signed and
   * enveloped bodies that follow as Base64.
   */
  public static final byte[] MIME_HEADER_CERTS = toBytes(
      "Mime-Version: 1.0\r\nContent-Type: application/pkcs7-mime; smime-type=certs-only; name=smime.p7c\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7c\r\n\r\n");
  public static final byte[] MIME_HEADER_SIGNED = toBytes(
      "Mime-Version: 1.0\r\nContent-Type: application/pkcs7-mime; smime-type=signed-data; name=smime.p7m\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n\r\n");
  public static final byte[] MIME_HEADER_ENVELOPED = toBytes(
      "Mime-Version: 1.0\r\nContent-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\nContent-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=smime.p7m\r\n\r\n");
  public static final byte[] MIME_BOUNDARY_PREFIX = toBytes("boundary\"\n--");

  /**
   * Converts a header string at one byte per character in ISO-8859-1, falling back to the platform
   * default charset if that encoding cannot be obtained.
   */
  private static byte[] toBytes(String str) {
    try {
      return str.getBytes("ISO8859_1");
    } catch (Throwable th) {
      return str.getBytes();
    }
  }

  /**
   * The recovered parse state of an EnvelopedData or SignedData content. Fields
   * are populated by @c parseEnvelopedData / @c parseSignedData.
   */
  public int contentType;
  /**
   * Set by the constructor when the caller supplies detached content; otherwise filled from the
   * embedded or decrypted data.
   */
  public byte[] content;
  /**
   * The per-recipient or per-signer arrays below share one index and are filled from the last slot
   * down, so the first SignerInfo or RecipientInfo in the encoding ends up at the highest index.
   */
  public DerCursor[] issuers;
  public byte[][] serialNumbers;
  public Certificate2[] signers;
  /**
   * True where the signature checked out; for EnvelopedData it marks the one recipient whose key
   * is used for decryption.
   */
  public boolean[] verified;

  /**
   * 5 for SHA-1 and 6 for MD5, per signer.
   */
  public int[] digestTypes;
  /**
   * Null for a signer without a signingTime attribute.
   */
  public Date[] signingTimes;
  /**
   * Starts at -1 per signer, is set from the first recognized S/MIME capability, and defaults to 1
   * when none was found.
   */
  public int[] cipherIndexes;
  /**
   * Embedded certificates and CRLs, stored in reverse encoding order; the certificates are
   * searched before the caller's signers when matching a SignerInfo.
   */
  public Certificate2[] certificates;
  public ParsedCertificate[] crls;
  /**
   * Offset just past the encrypted content; only parseEnvelopedData sets it.
   */
  public int contentEnd;

  /** Count the elements of a constructed SET sub-array starting at @a offset. */
  private static final int countItems(byte[] encoded, int offset, int[] l) {
    // As this code uses it, readLength returns where the SET's contents begin and leaves its end
    // in l[0], with -1 meaning indefinite length; the contents start is kept in l[1] for the
    // caller.
    int pos = l[1] = Certificate2.readLength(encoded, offset, l);
    int count = 0;
    int end = l[0];
    // With a definite length, children are counted up to the end; with an indefinite length,
    // counting stops at the zero byte that opens the end-of-contents marker. Each step jumps to
    // the end of one child, so a child of indefinite length (end -1) aborts.
    while (pos < end || end == -1 && encoded[pos] != 0) {
      Certificate2.readLength(encoded, pos, l);
      pos = l[0];
      if (pos == -1) {
        throw new StoreException(2);
      }
      count++;
    }

    // Skip the end-of-contents marker of an indefinite-length SET
    if (end == -1) {
      l[0] += 2;
    }

    return count;
  }

  /** Find the certificate in @a signers whose issuer DN and serial match. */
  private static final Certificate2 findSigner(Certificate2[] signers, byte[] issuer, int issuerOffset, int issuerLength,
                                         int serial, int serialLength) {
    // Linear search; a null array yields null. Both the issuer and serial regions are read from
    // the one parsed buffer at the offsets the caller located, and are compared against the spans
    // recorded inside each candidate's encoding.
    for (int i = 0; signers != null && i < signers.length; i++) {
      Certificate2 s = signers[i];

      if (s.issuerLength == issuerLength &&
          CL3.regionMatches(s.encoded, s.issuerStart, issuer, issuerOffset, issuerLength)) {
        if (s.serialLength == serialLength &&
            CL3.regionMatches(s.encoded, s.serialStart, issuer, serial, serialLength)) {
          return s;
        }
      }
    }

    return null;
  }

  /**
   * Filled below as A-Z, a-z and 0-9, then '+' and '/' at positions 62 and 63.
   */
  private static byte[] BASE64_ALPHABET = new byte[64];
  static {
    for (int i = 0; i < 26; i++) {
      BASE64_ALPHABET[i] = (byte) (65 + i);
      BASE64_ALPHABET[i + 26] = (byte) (97 + i);
      if (i < 10) {
        BASE64_ALPHABET[i + 52] = (byte) (48 + i);
      }
    }

    BASE64_ALPHABET[62] = 43;
    BASE64_ALPHABET[63] = 47;
  }

  /** Encode binary data as Base64 using the standard PEM alphabet. */
  public static final int base64Encode(byte[] buffer, int offsetIn, int length, byte[] b2, int offsetOut) {
    // A null output buffer turns the call into a size query: nothing is written, and only the
    // length computed at the end is returned.
    if (b2 != null) {
      int lineLength = 0;
      int pivot = offsetIn + length;
      int counter = 0;
      int toAlign = 0;

      while(offsetIn < pivot) {
        // The accumulator shifts in one byte at a time and is masked to 16 bits, which is enough
        // because at most 4 bits remain unconsumed after each byte is drained; toAlign counts the
        // pending bits.
        counter = counter << 8 & '\uffff' | buffer[offsetIn++] & 255;
        toAlign += 8;

        // Each 6-bit group is taken from the top of the pending bits, and a CRLF follows every
        // 76th character.
        while(toAlign >= 6) {
          b2[offsetOut++] = BASE64_ALPHABET[counter >>> (toAlign -= 6) & 63];
          if (++lineLength == 76) {
            b2[offsetOut++] = 13;
            b2[offsetOut++] = 10;
            lineLength = 0;
          }
        }
      }

      // Leftover bits decide the padding. One trailing byte leaves 2 bits, emitted shifted left by
      // 4 plus "==", so 1 input byte gives 2 characters and "=="; two trailing bytes leave 4 bits,
      // emitted shifted left by 2 plus one '='.
      if (toAlign == 2) {
        b2[offsetOut++] = BASE64_ALPHABET[(counter & 3) << 4];
        b2[offsetOut++] = 61;
        b2[offsetOut++] = 61;
      } else if (toAlign == 4) {
        b2[offsetOut++] = BASE64_ALPHABET[(counter & 15) << 2];
        b2[offsetOut++] = 61;
      }

      // A partly filled last line also gets a CRLF, so non-empty output always ends in a line
      // break.
      if (lineLength != 0) {
        b2[offsetOut++] = 13;
        b2[offsetOut++] = 10;
      }
    }

    // Size is 4 characters per started 3-byte group plus 2 per started 76-character line: 57 bytes
    // give 76 + 2 = 78, 58 bytes give 80 + 4 = 84, and 0 bytes give 0, matching what the loop
    // writes.
    length = (length + 2) / 3 * 4;
    return length + (length + 75) / 76 * 2;
  }

  /** Decode Base64 data (standard PEM alphabet, ignoring whitespace). */
  public static final int base64Decode(byte[] data, int dataOffset, int length, byte[] out, int outOffset){
    // The starting output offset is kept so the count of bytes written can be returned.
    int startOutOffset = outOffset;
    int step = 0;
    int bits = 0;
    int end = length + dataOffset;

    while (dataOffset < end) {
      int b = data[dataOffset++];

      // Letters and digits map to 0..61 by subtracting their ASCII base and adding their alphabet
      // offset; bytes above 127 are negative in Java and so fall into the rejection branch.
      if (b >= 65 && b <= 90) {
        b -= 65;
      } else if (b >= 97 && b <= 122) {
        b -= 97 - 26;
      } else if (b >= 48 && b <= 57) {
        b -= 48 - 52;
      } else if (b == 43) {
        b = 62;
      } else if (b == 47) {
        b = 63;
      } else {
        // The first '=' ends decoding, so anything after padding is ignored; spaces, tabs, CR and
        // LF are skipped without advancing the step.
        if (b == 61) {
          break;
        }

        if (b != 32 && b != 9 && b != 10 && b != 13) {
          throw new IllegalArgumentException("Illegal character in Base64 encoding: " +
                                             data[dataOffset - 1]);
        }
        continue;
      }

      // Each character adds 6 bits. The first of every four only accumulates, and each of the next
      // three completes one byte from the newest bits; after two characters, 12 bits are held and
      // bits 4..11 (mask 4080) form the first byte.
      bits = bits << 6 | b;
      switch (step++ % 4) {
        case 1:

          out[outOffset++] = (byte)((bits & 4080) >>> 4);
          break;

        case 2:

          out[outOffset++] = (byte)((bits & 1020) >>> 2);
          break;

        case 3:

          out[outOffset++] = (byte)(bits & 255);
      }
    }

    return outOffset - startOutOffset;
  }

  /** Advance past one element, reassembling constructed octet strings. */
  public static final int skipElement(byte[] b, int offset, int[] l) {
    int pos;

    // Bit 32 of the tag marks the constructed form and a length byte of -128 marks indefinite
    // length; only that combination needs its segments joined.
    if ((b[offset] & 32) != 0 && b[offset + 1] == -128) {
      // Indefinite-length constructed string: the segments are joined in place from the tag position
      int write = offset;
      // Segment contents are slid down over their own headers, starting at the tag, so afterwards
      // offset..write holds the joined bytes; the caller's array is modified.
      pos = offset + 2;

      do {
        // Nested constructed segments are not handled and raise StoreException(2).
        if ((b[pos] & 32) != 0) {
          throw new StoreException(2);
        }

        int segmentStart = Certificate2.readLength(b, pos, l);
        pos = l[0];
        int segmentLength = pos - segmentStart;
        System.arraycopy(b, segmentStart, b, write, segmentLength);
        write += segmentLength;
      } while (b[pos] != 0);

      // Callers read the joined content as the range l[1]..l[0].
      l[0] = write;
      l[1] = offset;
    } else {
      // Definite-length elements are left untouched: l[1] gets the contents start and l[0] their
      // end.
      l[1] = Certificate2.readLength(b, offset, l);
      pos = l[0];
    }

    // Skips any two-byte zero end-of-contents markers that follow, including the one closing a
    // joined string, and returns the offset after them.
    while(pos < b.length - 1 && b[pos] == 0) {
      pos += 2;
    }

    return pos;
  }

  /** Build the encoded CMS SignedData; the structure is written backwards from the end of the buffer. */
  public static final byte[] createSignedData(byte[] content, Certificate2[] signers, Certificate2[] certificates,
                                               boolean detached, boolean includeAttributes, Date time) {
    // Signing or a detached result both need content, so null content in those cases throws
    // StoreException(1).
    if ((signers != null && signers.length > 0 || detached) && content == null) {
      throw new StoreException(1);
    }

    // Certificates and their revocation lists are measured first so the buffer can hold them.
    int certBytes = 0;
    int crlBytes = 0;

    for (int i = 0; certificates != null && i < certificates.length; ++i) {
      certBytes += certificates[i].encoded.length;
      ParsedCertificate[] crl = certificates[i].getRevocations();

      for (int j = 0; crl != null && j < crl.length; ++j) {
        crlBytes += crl[j].encoded.length;
      }
    }

    // The buffer is an upper bound: 4096 bytes for headers, 1024 per signer, plus the certificate,
    // CRL and embedded content sizes. One signer, 2000 certificate bytes and 500 content bytes
    // give 4096 + 1024 + 2000 + 500 = 7620. Writing starts at the end, and unused space stays at
    // the front.
    byte[] c7 = new byte[4096 +
        (signers != null ? signers.length * 1024 : 0) + crlBytes + certBytes +
        (content != null && !detached ? content.length : 0)];
    int pos = c7.length;
    if (signers != null && signers.length > 0) {
      byte[] timeHash;
      // With attributes, the signature covers a copy of the template carrying the signing time
      // (now when time is null) and the content's SHA-1; without them it covers the content
      // directly.
      if (includeAttributes) {
        timeHash = new byte[ATTRIBUTES_TEMPLATE.length];
        System.arraycopy(ATTRIBUTES_TEMPLATE, 0, timeHash, 0, timeHash.length);
        Certificate2.writeTime(time == null ? new Date() : time, 0, timeHash, 59);
        CL3.sha1(null, content, 0, content.length, timeHash, 76);
      } else {
        timeHash = content;
      }

      // Each SignerInfo is prepended, so signers appear in reverse array order. Its fields are
      // laid down last to first: signature, signature algorithm, attributes, digest algorithm,
      // serial and issuer, version, and then the enclosing SEQUENCE.
      for (int i = 0; i < signers.length; ++i) {
        Certificate2 signer = signers[i];
        // Only a signer whose status is 2 may sign; any other aborts the whole build with
        // StoreException(1).
        if (signer.status != 2) {
          throw new StoreException(1);
        }

        int signerEnd = pos;
        // The signature is made with SHA-1, and writeTlv puts it as an OCTET STRING ending at pos,
        // returning the new start.
        pos = Certificate2.writeTlv(c7, pos, 4, -1, signer.sign(timeHash, 0, timeHash.length, Certificate2.HASH_SHA1));
        byte[] algorithmId = signer.keyKind == 1 ? RSA_ALGORITHM_ID : DSA_ALGORITHM_ID;
        pos -= algorithmId.length;
        System.arraycopy(algorithmId, 0, c7, pos, algorithmId.length);
        if (includeAttributes) {
          pos -= timeHash.length;
          System.arraycopy(timeHash, 0, c7, pos, timeHash.length);
          // Signed attributes are tagged [0] IMPLICIT
          c7[pos] = -96;
        }

        // digestAlgorithmStart marks where the issuerAndSerialNumber SEQUENCE must end, because
        // that SEQUENCE wraps only the serial and issuer written after this point.
        pos -= SHA1_ALGORITHM_ID.length;
        int digestAlgorithmStart = pos;
        System.arraycopy(SHA1_ALGORITHM_ID, 0, c7, pos, SHA1_ALGORITHM_ID.length);
        pos -= signer.serialLength;
        System.arraycopy(signer.encoded, signer.serialStart, c7, pos, signer.serialLength);
        // The serial contents get an INTEGER header (tag 2), and the issuer span is wrapped
        // together with them in a SEQUENCE (tag 48) below.
        pos = Certificate2.writeTlv(c7, pos, 2, signer.serialLength, null);
        pos -= signer.issuerLength;
        System.arraycopy(signer.encoded, signer.issuerStart, c7, pos, signer.issuerLength);
        pos = Certificate2.writeTlv(c7, pos, 48, digestAlgorithmStart - pos, null);
        // These three version bytes are the same value that parseSignedData checks at the start of
        // each SignerInfo.
        pos -= 3;
        CL3.writeInt(131329, c7, pos, 3);
        pos = Certificate2.writeTlv(c7, pos, 48, signerEnd - pos, null);
      }
    }

    // The signerInfos SET covers everything written so far; with no signers, it is written empty.
    pos = Certificate2.writeTlv(c7, pos, 49, c7.length - pos, null);
    // The CRLs of all certificates go into a [1] block (tag 161) and the certificates into a [0]
    // block (tag 160), each only when non-empty; because writing runs backwards, the certificates
    // end up before the CRLs.
    if (crlBytes != 0) {
      int crlsEnd = pos;
      for (int i = 0; i < certificates.length; ++i) {
        ParsedCertificate[] rev = certificates[i].getRevocations();

        for (int j = 0; rev != null && j < rev.length; ++j) {
          byte[] b1 = rev[j].encoded;
          pos -= b1.length;
          System.arraycopy(b1, 0, c7, pos, b1.length);
        }
      }

      pos = Certificate2.writeTlv(c7, pos, 161, crlsEnd - pos, null);
    }

    if (certBytes != 0) {
      int certsEnd = pos;
      for (int i = 0; i < certificates.length; ++i) {
        byte[] b1 = certificates[i].encoded;
        pos -= b1.length;
        System.arraycopy(b1, 0, c7, pos, b1.length);
      }

      pos = Certificate2.writeTlv(c7, pos, 160, certsEnd - pos, null);
    }

    int contentInfoEnd = pos;
    // Embedded content becomes an OCTET STRING inside [0]; detached output leaves the encapsulated
    // ContentInfo with only its type OID.
    if (content != null && !detached) {
      int octetsStart = Certificate2.writeTlv(c7, pos, 4, -1, content);
      pos = Certificate2.writeTlv(c7, octetsStart, 160, contentInfoEnd - octetsStart, null);
    }

    // The data OID plus any content is wrapped as the encapsulated ContentInfo, and a
    // digestAlgorithms SET holding one SHA-1 identifier is prepended.
    pos -= 11;
    System.arraycopy(DATA_OID, 0, c7, pos, 11);
    pos = Certificate2.writeTlv(c7, Certificate2.writeTlv(c7, pos, 48, contentInfoEnd - pos, null), 49, -1, SHA1_ALGORITHM_ID);
    // Version, the SignedData SEQUENCE and its [0] wrapper follow, each spanning to the end of the
    // buffer.
    pos -= 3;
    CL3.writeInt(131329, c7, pos, 3);
    pos = Certificate2.writeTlv(c7, pos, 48, c7.length - pos, null);
    pos = Certificate2.writeTlv(c7, pos, 160, c7.length - pos, null);
    // Ten bytes of the data OID are copied and the eleventh is set separately, giving the
    // signedData type for the outer ContentInfo.
    pos -= 11;
    System.arraycopy(DATA_OID, 0, c7, pos, 10);
    // The last OID byte turns data into signedData (1.2.840.113549.1.7.2)
    c7[pos + 10] = 2;
    // The start of the outer SEQUENCE is written as an integer at offset 0, and
    // createSignedDataPayload reads it back to cut out the DER; the array returned here still
    // includes the unused front.
    CL3.writeInt(Certificate2.writeTlv(c7, pos, 48, c7.length - pos, null), c7, 0);
    return c7;
  }

  /** Parse a ContentInfo wrapping EnvelopedData or SignedData. */
  public void parseContentInfo(byte[] signature, Certificate2[] clientSigners) {
    int[] l = new int[1];
    int oidStart;
    // Accepts an outer SEQUENCE whose OID matches the first 10 bytes of DATA_OID and is followed
    // by [0] (tag -96). The eleventh OID byte then picks the parser: 3 for EnvelopedData, 2 for
    // SignedData. Any other shape throws StoreException(2).
    if (signature[0] == 48 && CL3.regionMatches(DATA_OID, 0, signature, oidStart = Certificate2.readLength(signature, 0, l), 10) &&
        signature[oidStart + 11] == -96) {
      int contentStart = Certificate2.readLength(signature, oidStart + 11, l);
      if (signature[oidStart + 10] == 3) {
        this.parseEnvelopedData(signature, contentStart, clientSigners);
      } else {
        if (signature[oidStart + 10] != 2) {
          throw new StoreException(2);
        }

        this.parseSignedData(signature, contentStart, clientSigners);
      }
      return;
    }

    throw new StoreException(2);
  }

  /** Parse the EnvelopedData section. */
  public void parseEnvelopedData(byte[] pkcs7, int envelopedDataStart, Certificate2[] clientSigners) {
    int[] values = new int[2];
    Certificate2 recipient = null;
    // This is set before parsing, so it reads 2 even when parsing then fails.
    this.contentType = 2;
    parse: {
      int pos;
      // Requires a SEQUENCE whose first three content bytes are the expected version value; every
      // failed shape check leaves the labelled block and ends in StoreException(2).
      if (pkcs7[envelopedDataStart] == 48 &&
          CL3.readInt(pkcs7, pos = Certificate2.readLength(pkcs7, envelopedDataStart, values), 3) == 131328) {
        pos += 3;
        if (pkcs7[pos] == 49) {
          // countItems gives the number of RecipientInfos, the start of the first one in
          // values[1], and the end of the SET in values[0], where the encryptedContentInfo begins.
          int count = countItems(pkcs7, pos, values);
          int recipientInfosEnd = values[0];
          int recipientStart = values[1];
          this.issuers = new DerCursor[count];
          this.serialNumbers = new byte[count][];
          this.signers = new Certificate2[count];
          this.verified = new boolean[count];
          int encryptedKeyStart = 0;
          int keyAlgorithmStart = 0;

          // Each RecipientInfo holds a version, issuerAndSerialNumber, key encryption algorithm
          // and encrypted key; decrementing before storing puts the first recipient at the highest
          // index.
          while (count > 0) {
            int versionEnd;
            if (pkcs7[recipientStart] != 48 ||
                CL3.readInt(pkcs7, versionEnd = Certificate2.readLength(pkcs7, recipientStart, values), 3) != 131328) {
              break parse;
            }

            versionEnd += 3;
            if (pkcs7[versionEnd] != 48) {
              break parse;
            }

            count--;
            // issuerStart is the contents start of issuerAndSerialNumber, so the issuer span
            // includes the issuer's own header and is compared whole in findSigner.
            int issuerStart = Certificate2.readLength(pkcs7, versionEnd, values);
            Certificate2.readLength(pkcs7, issuerStart, values);
            int issuerEnd = values[0];
            int issuerLength = issuerEnd - issuerStart;
            this.issuers[count] = new DerCursor(pkcs7, issuerStart, issuerLength);
            if (pkcs7[issuerEnd] != 2) {
              break parse;
            }

            int serialStart = Certificate2.readLength(pkcs7, issuerEnd, values);
            int serialEnd = values[0];
            int serialLength = serialEnd - serialStart;
            this.serialNumbers[count] = new byte[serialLength];
            System.arraycopy(pkcs7, serialStart, this.serialNumbers[count], 0, serialLength);
            keyAlgorithmStart = serialEnd;
            Certificate2.readLength(pkcs7, serialEnd, values);
            int keyStart;
            // The algorithm must be a SEQUENCE and be followed by an OCTET STRING holding the
            // wrapped key.
            if (pkcs7[serialEnd] != 48 || pkcs7[keyStart = values[0]] != 4) {
              break parse;
            }

            int keyContentStart = Certificate2.readLength(pkcs7, keyStart, values);
            Certificate2 signer = findSigner(clientSigners, pkcs7, issuerStart, issuerLength, serialStart, serialLength);
            // Recipients without a matching certificate keep a null signer and a false verified
            // flag; later matches are recorded as signers but are not used for decryption.
            if (signer != null) {
              this.signers[count] = signer;
              // The first recipient that has a usable key decrypts the content
              if (encryptedKeyStart == 0 && signer.status == 2) {
                recipient = signer;
                encryptedKeyStart = keyContentStart;
                this.verified[count] = true;
              }
            }

            // values[0] is the end of the encrypted key, which is where the next RecipientInfo
            // starts.
            recipientStart = values[0];
          }

          // Having no usable recipient key is reported as StoreException(22), apart from the
          // format error 2.
          if (recipient == null) {
            throw new StoreException(22);
          }

          // The encryptedContentInfo SEQUENCE is entered and its content-type OID skipped to reach
          // the content encryption algorithm.
          if (pkcs7[recipientInfosEnd] == 48) {
            Certificate2.readLength(pkcs7, Certificate2.readLength(pkcs7, recipientInfosEnd, values), values);
            int cipherAlgorithmStart = values[0];
            if (pkcs7[cipherAlgorithmStart] == 48) {
              Certificate2.readLength(pkcs7, cipherAlgorithmStart, values);
              int encryptedStart = values[0];
              // Encrypted content may be primitive [0] (-128) or constructed [0] (-96);
              // skipElement joins a constructed one in place so that it can be handed over as the
              // single range values[1]..values[0].
              if (pkcs7[encryptedStart] == -96 || pkcs7[encryptedStart] == -128) {
                skipElement(pkcs7, encryptedStart, values);
                // unwrapKey receives the key algorithm, content algorithm, wrapped key and
                // ciphertext offsets, all in pkcs7, and returns the content length; that many
                // bytes are then copied from values[1] as it stands after the call.
                int length = recipient.unwrapKey(values, pkcs7, keyAlgorithmStart, pkcs7, cipherAlgorithmStart,
                    pkcs7, encryptedKeyStart, pkcs7, values[1], values[0] - values[1]);
                this.contentEnd = values[0];
                this.content = new byte[length];
                System.arraycopy(pkcs7, values[1], this.content, 0, length);
                return;
              }
            }
          }
        }
      }
    }

    throw new StoreException(2);
  }

  /** Parse the SignedData section. */
  public void parseSignedData(byte[] pkcs7, int signedDataStart, Certificate2[] clientSigners) {
    int[] values = new int[2];
    int contentOffset = 0;
    int contentLength = -1;
    // Content supplied before parsing means a detached signature (type 0); otherwise the content
    // must come from the message (type 1).
    this.contentType = this.content == null ? 1 : 0;
    parse: {
      int pos;
      if (pkcs7[signedDataStart] == 48 &&
          CL3.readInt(pkcs7, pos = Certificate2.readLength(pkcs7, signedDataStart, values), 3) == 131329) {
        pos += 3;
        if (pkcs7[pos] == 49) {
          // The digestAlgorithms SET is skipped by jumping to its end; each signer names its own
          // algorithm instead.
          Certificate2.readLength(pkcs7, pos, values);
          int contentInfoStart = values[0];
          if (pkcs7[contentInfoStart] == 48) {
            int oidStart = Certificate2.readLength(pkcs7, contentInfoStart, values);
            int contentInfoEnd = values[0];
            Certificate2.readLength(pkcs7, oidStart, values);
            int next = values[0];
            // With an indefinite length, a zero pair right after the OID means the
            // encapContentInfo is empty and is stepped over; otherwise the content may run to the
            // end of the buffer.
            if (contentInfoEnd == -1) {
              if (pkcs7[next] == 0) {
                next += 2;
                contentInfoEnd = next;
              } else {
                contentInfoEnd = pkcs7.length;
              }
            }

            // Embedded content alongside caller-supplied content is rejected.
            if (next < contentInfoEnd && pkcs7[next] == -96) {
              if (this.content != null) {
                break parse;
              }

              int innerStart;
              // Inner tags 4 and 36 are primitive and constructed OCTET STRINGs and are reduced to
              // their bytes by skipElement. Any other element is stored whole, header included,
              // with contentOffset and contentLength pointing digest and signature at its
              // contents; a 2-byte header over 10 bytes gives content.length 12, contentOffset 2
              // and contentLength 10.
              if (pkcs7[innerStart = Certificate2.readLength(pkcs7, next, values)] != 4 && pkcs7[innerStart] != 36) {
                // Not an OCTET STRING: keep the whole element, but only its contents are digested
                values[1] = innerStart;
                next = values[0];
                int innerContentStart = Certificate2.readLength(pkcs7, values[1], values);
                contentLength = values[0] - innerContentStart;
                contentOffset = innerContentStart - values[1];
                values[0] = next;
              } else {
                next = skipElement(pkcs7, innerStart, values);
              }

              // values[1]..values[0] is the content range from either branch.
              this.content = new byte[values[0] - values[1]];
              System.arraycopy(pkcs7, values[1], this.content, 0, values[0] - values[1]);
            }

            // Without such an offset, the whole content is signed.
            if (contentLength == -1 && this.content != null) {
              contentLength = this.content.length;
            }

            // Certificates ([0], tag -96) are optional; each must be a SEQUENCE, and each is
            // copied out and stored from the last slot down.
            if (pkcs7[next] == -96) {
              int count = countItems(pkcs7, next, values);
              int certificatesEnd = values[0];
              int certStart = values[1];
              this.certificates = new Certificate2[count];

              while (count > 0) {
                if (pkcs7[certStart] != 48) {
                  break parse;
                }

                Certificate2.readLength(pkcs7, certStart, values);
                byte[] b2 = new byte[values[0] - certStart];
                System.arraycopy(pkcs7, certStart, b2, 0, values[0] - certStart);
                this.certificates[--count] = new Certificate2(b2, null);
                certStart = values[0];
              }

              next = certificatesEnd;
            }

            // CRLs ([1], tag -95) are optional and are handled the same way as the certificates.
            if (pkcs7[next] == -95) {
              int count = countItems(pkcs7, next, values);
              int crlStart = values[1];
              int crlsEnd = values[0];
              this.crls = new ParsedCertificate[count];

              while (count > 0) {
                if (pkcs7[crlStart] != 48) {
                  break parse;
                }

                Certificate2.readLength(pkcs7, crlStart, values);
                byte[] b3 = new byte[values[0] - crlStart];
                System.arraycopy(pkcs7, crlStart, b3, 0, values[0] - crlStart);
                this.crls[--count] = new ParsedCertificate(b3);
                crlStart = values[0];
              }

              next = crlsEnd;
            }

            // The signerInfos SET is required; an empty one returns with the per-signer arrays
            // left null.
            if (pkcs7[next] == 49) {
              int count;
              if ((count = countItems(pkcs7, next, values)) > 0) {
                this.issuers = new DerCursor[count];
                this.serialNumbers = new byte[count][];
                this.signers = new Certificate2[count];
                this.verified = new boolean[count];
                this.digestTypes = new int[count];
                this.signingTimes = new Date[count];
                this.cipherIndexes = new int[count];
              }

              int signerStart = values[1];
              while (count > 0) {
                // Each signer starts out verifying against the content range; a matching
                // signed-attributes block switches this to the attributes themselves.
                byte[] completeContent = this.content;
                int signedOffset = contentOffset;
                int signedLength = contentLength;
                int versionStart;
                if (pkcs7[signerStart] != 48 ||
                    CL3.readInt(pkcs7, versionStart = Certificate2.readLength(pkcs7, signerStart, values), 3) != 131329) {
                  break parse;
                }

                int signerEnd = values[0];
                versionStart += 3;
                if (pkcs7[versionStart] != 48) {
                  break parse;
                }

                // -1 lets parseAttributes tell that no capability has been chosen yet for this
                // signer.
                this.cipherIndexes[--count] = -1;
                int issuerStart = Certificate2.readLength(pkcs7, versionStart, values);
                Certificate2.readLength(pkcs7, issuerStart, values);
                int issuerEnd = values[0];
                int issuerLength = issuerEnd - issuerStart;
                this.issuers[count] = new DerCursor(pkcs7, issuerStart, issuerLength);
                if (pkcs7[issuerEnd] != 2) {
                  break parse;
                }

                int serialStart = Certificate2.readLength(pkcs7, issuerEnd, values);
                int serialEnd = values[0];
                int serialLength = serialEnd - serialStart;
                this.serialNumbers[count] = new byte[serialLength];
                System.arraycopy(pkcs7, serialStart, this.serialNumbers[count], 0, serialLength);
                // The certificate is looked up first among the message's own certificates, then
                // among the caller's signers; if neither holds it, it stays null and the signer
                // cannot be verified.
                if ((this.signers[count] = findSigner(this.certificates, pkcs7, issuerStart, issuerLength, serialStart, serialLength)) == null) {
                  this.signers[count] = findSigner(clientSigners, pkcs7, issuerStart, issuerLength, serialStart, serialLength);
                }

                if (pkcs7[serialEnd] != 48) {
                  break parse;
                }

                int digestOidStart;
                // Only SHA-1 (digest type 5) and MD5 (type 6) are accepted; any other digest OID
                // fails parsing.
                if (CL3.regionMatches(SHA1_ALGORITHM_ID, 2, pkcs7, digestOidStart = Certificate2.readLength(pkcs7, serialEnd, values), 7)) {
                  this.digestTypes[count] = 5;
                } else {
                  if (!CL3.regionMatches(MD5_OID, 0, pkcs7, digestOidStart, 10)) {
                    break parse;
                  }

                  this.digestTypes[count] = 6;
                }

                int fieldStart = values[0];
                boolean digestMatches = true;
                // With signed attributes, the content is hashed with the signer's digest algorithm
                // and parseAttributes checks the result against the messageDigest attribute. If
                // that attribute is absent or differs, digestMatches is false, the signature is
                // never checked, and verified stays false.
                if (pkcs7[fieldStart] == -96) {
                  byte[] b3;
                  if (this.digestTypes[count] == 5) {
                    b3 = new byte[20];
                    CL3.sha1(null, this.content, contentOffset, contentLength, b3, 0);
                  } else {
                    b3 = new byte[16];
                    CL3.md5(null, this.content, contentOffset, contentLength, b3, 0);
                  }

                  if (digestMatches = this.parseAttributes(pkcs7, fieldStart, count, b3, values)) {
                    // The signature covers the signed attributes re-tagged as a SET
                    completeContent = pkcs7;
                    signedOffset = fieldStart;
                    signedLength = values[0] - fieldStart;
                    // The input buffer is changed in place: the [0] tag byte is overwritten with
                    // the SET tag and is not restored.
                    pkcs7[fieldStart] = 49;
                  }

                  fieldStart = values[0];
                }

                // The signature algorithm must be a SEQUENCE starting with an OID whose
                // computeHash value is one of two accepted constants, followed by the signature
                // OCTET STRING.
                int algorithmOidStart = Certificate2.readLength(pkcs7, fieldStart, values);
                int signatureStart = values[0];
                int algorithmHash;
                if (pkcs7[fieldStart] != 48 || pkcs7[algorithmOidStart] != 6 ||
                    (algorithmHash = Certificate2.computeHash(pkcs7, algorithmOidStart, values)) != -863830301 && algorithmHash != 1744466510 ||
                    pkcs7[signatureStart] != 4) {
                  break parse;
                }

                int padMode;
                // The first accepted algorithm follows the signer's digest type for padding; the
                // other always uses SHA-1.
                if (algorithmHash == -863830301) {
                  padMode = this.digestTypes[count] == 5 ? Certificate2.HASH_SHA1 : Certificate2.HASH_MD5;
                } else {
                  padMode = Certificate2.HASH_SHA1;
                }

                int signatureValueStart = Certificate2.readLength(pkcs7, signatureStart, values);
                // Verification runs only when the digest matched and a certificate was found; the
                // result of verify is the flag stored for this signer.
                if (digestMatches && this.signers[count] != null) {
                  this.verified[count] = this.signers[count].verify(completeContent, signedOffset, signedLength, padMode,
                      pkcs7, signatureValueStart, values[0] - signatureValueStart);
                }

                signerStart = values[0];
                // Unsigned attributes ([1], tag -95) are parsed without a digest, only for any
                // signing time and capabilities they carry.
                if (signerStart < signerEnd && pkcs7[signerStart] == -95) {
                  this.parseAttributes(pkcs7, signerStart, count, null, values);
                  signerStart = values[0];
                }

                // When no capability was found, the signer gets index 1, the first cipher name in
                // ALGORITHM_NAMES.
                if (this.cipherIndexes[count] == -1) {
                  this.cipherIndexes[count] = 1;
                }
              }
              return;
            }
          }
        }
      }
    }

    throw new StoreException(2);
  }

  /**
   * Parse an attributes block: records the signing time and the S/MIME
   * capabilities and checks the message digest against @a digestOct.
   */
  public boolean parseAttributes(byte[] pkcs7, int offset, int index, byte[] digestOct, int[] l) {
    int[] values = new int[1];
    // Without a digest to check, the result is true; otherwise it becomes true only when a
    // messageDigest attribute matches.
    boolean matched = digestOct == null;
    int pos = Certificate2.readLength(pkcs7, offset, values);
    int end = values[0];

    // Each attribute must be a SEQUENCE starting with an OID; any attribute that does not reach a
    // continue falls out of the labelled block and throws StoreException(2).
    while (pos < end) {
      invalid: {
        if (pkcs7[pos] == 48) {
          int oidStart = Certificate2.readLength(pkcs7, pos, values);
          int attributeEnd = values[0];
          if (pkcs7[oidStart] == 6) {
            // OIDs are recognized by comparing 11 bytes against the OID TLVs inside
            // ATTRIBUTES_TEMPLATE.
            if (CL3.regionMatches(ATTRIBUTES_TEMPLATE, 31, pkcs7, oidStart, 11)) {
              // 1.2.840.113549.1.9.5 signingTime
              oidStart += 11;
              int valueStart;
              // The value SET must hold a UTCTime (23) or GeneralizedTime (24); only one signing
              // time per signer is accepted, because a second one fails this test and throws.
              if (pkcs7[oidStart] == 49 &&
                  (pkcs7[valueStart = Certificate2.readLength(pkcs7, oidStart, values)] == 23 || pkcs7[valueStart] == 24) &&
                  this.signingTimes[index] == null) {
                this.signingTimes[index] = Certificate2.parseTime(pkcs7, valueStart, values);
                pos = attributeEnd;
                continue;
              }
            } else if (CL3.regionMatches(ATTRIBUTES_TEMPLATE, 61, pkcs7, oidStart, 11)) {
              // 1.2.840.113549.1.9.4 messageDigest
              oidStart += 11;
              int valueStart;
              if (pkcs7[oidStart] == 49 && pkcs7[valueStart = Certificate2.readLength(pkcs7, oidStart, values)] == 4) {
                int digestStart = Certificate2.readLength(pkcs7, valueStart, values);
                // A digest of another length or content is passed over without error, leaving
                // matched as it was.
                if (digestOct != null && values[0] - digestStart == digestOct.length &&
                    CL3.regionMatches(pkcs7, digestStart, digestOct, 0, digestOct.length)) {
                  matched = true;
                }
                pos = attributeEnd;
                continue;
              }
            } else {
              if (!CL3.regionMatches(ATTRIBUTES_TEMPLATE, 98, pkcs7, oidStart, 11)) {
                // Other attributes are skipped
                pos = attributeEnd;
                continue;
              }

              // 1.2.840.113549.1.9.15 sMIMECapabilities
              oidStart += 11;
              int valueStart;
              if (pkcs7[oidStart] == 49 && pkcs7[valueStart = Certificate2.readLength(pkcs7, oidStart, values)] == 48) {
                int capabilityStart = Certificate2.readLength(pkcs7, valueStart, values);
                int capabilitiesEnd = values[0];
                int capabilityEnd;
                // Each capability must be a SEQUENCE opening with an OID; only the first one
                // recognized by its OID hash sets the cipher index, but later ones are still
                // checked for shape.
                for (; capabilityStart < capabilitiesEnd; capabilityStart = capabilityEnd) {
                  int capabilityOid;
                  if (pkcs7[capabilityStart] != 48 ||
                      pkcs7[capabilityOid = Certificate2.readLength(pkcs7, capabilityStart, values)] != 6) {
                    break invalid;
                  }

                  capabilityEnd = values[0];
                  int oidHash = Certificate2.computeHash(pkcs7, capabilityOid, values);
                  if (this.cipherIndexes[index] == -1) {
                    if (oidHash == -1915212718) {
                      this.cipherIndexes[index] = 5;
                    } else if (oidHash == 598560460) {
                      this.cipherIndexes[index] = 4;
                    } else if (oidHash == -1915212723) {
                      // For this capability, the INTEGER after the OID gives the key size in bits.
                      // Its last byte is matched against KEY_LENGTHS entries 0 to 3 times 8, so 64
                      // bits gives index 2; a size with no match leaves -1, so a later capability
                      // can still set the index.
                      capabilityOid += 10;
                      if (pkcs7[capabilityOid] != 2) {
                        break invalid;
                      }

                      Certificate2.readLength(pkcs7, capabilityOid, values);
                      int keyBits = pkcs7[capabilityEnd - 1] & 255;
                      for (int j = 0; j < 4; ++j) {
                        if (keyBits == KEY_LENGTHS[j] * 8) {
                          this.cipherIndexes[index] = j;
                          break;
                        }
                      }
                    }
                  }
                }

                pos = attributeEnd;
                continue;
              }
            }
          }
        }
      }

      throw new StoreException(2);
    }

    // The caller resumes at l[0], the end of the attributes block.
    l[0] = pos;
    return matched;
  }

  public static byte[] createSignedDataPayload(byte[] data, Certificate2[] signers, Certificate2[] certs,
      boolean includeData,
      boolean includeAttributes,
      Date signingTime) {
    // includeData is inverted into the detached flag.
    byte[] pkcs7 = createSignedData(data, signers, certs, !includeData,
                                    includeAttributes, signingTime);

    // The start offset stored at the front of the buffer is read back, so only the DER from the
    // outer SEQUENCE to the end is returned.
    int start = CL3.readInt(pkcs7, 0);
    byte[] arr = new byte[pkcs7.length - start];
    System.arraycopy(pkcs7, start, arr, 0, arr.length);
    return arr;
  }

  public SmimeCodec(byte[] signature, byte[] content, Certificate2[] signers) {
    // Content must be set before parsing: parseSignedData treats it as detached content to verify,
    // while parseEnvelopedData replaces it with the decrypted data.
    this.content = content;
    parseContentInfo(signature, signers);
  }
}
