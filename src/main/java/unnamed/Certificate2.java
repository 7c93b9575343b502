/*
 * Holds one DER-encoded certificate, or a bare public key or key pair, as a byte array plus
 * offsets that readLength finds by stepping over tag-length headers, so later calls slice the same
 * bytes instead of re-parsing. A constructor records the to-be-signed range, signature, serial,
 * issuer, subject, validity dates and extension start. verifyIssuer checks an issuer's name and
 * signature through verify and links certificates through issuerCert; getIssuerCert triggers it
 * lazily and getEncodedLength later walks those links. Revocation lists attach to an issuer
 * through addRevocation as a newest-first chain joined by parent, and findRevocation on a subject
 * searches its issuer's chain by serial bytes, caching by list head. Static helpers convert times
 * (parseTime, writeTime), emit tag-length-value records backwards (writeTlv) and turn OIDs into
 * int codes (computeHash, getAlgorithmType).
 */
package unnamed;

import com.ibm.km.sslite.CL3;

import java.math.BigInteger;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Revocation methods are synchronized on the instance, while verifyIssuer and getIssuerCert change
 * issuerCert without locking.
 */
public class Certificate2 {
    /**
     * Calendar.YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND, in the order writeTime
     * emits their two-digit groups; reaching its length ends writeTime's loop.
     */
    private static int[] CALENDAR_FIELDS;
    public static final int HASH_MD2 = CL3.MD2;
    public static final int HASH_MD5 = CL3.MD5;
    public static final int HASH_SHA1 = CL3.SHA1;
    public static final int HASH_MD5_SHA1 = CL3.MD5_SHA1;
    /**
     * Non-leap days before each month minus one, indexed by month 1 to 12, so day plus offset is a
     * zero-based day of year: day 1 of month 3 gives 1 + 58 = 59. Leap days come from the year
     * term in parseTime.
     */
    public static int[] MONTH_DAYS_OFFSET;
    /**
     * DER bytes that every offset below indexes into: a whole certificate, or for key-only objects
     * the SPKI export of the public key.
     */
    public byte[] encoded;
    /**
     * Start of the TBS element including its tag and length bytes; tbsStart plus tbsLength ends
     * that element, and this whole range is what verifyIssuer passes to verify.
     */
    public int tbsStart;
    public int tbsLength;
    /**
     * Points just past the BIT STRING's unused-bits byte, so this range covers only the signature
     * value; for RSA issuers verifyIssuer requires its length to equal the issuer's blockSize.
     */
    public int signatureStart;
    public int signatureLength;
    /**
     * Issuer and subject ranges span the full Name element, header included, so verifyIssuer's
     * byte comparison also compares tag and length.
     */
    public int issuerStart;
    public int issuerLength;
    public int subjectStart;
    public int subjectLength;
    /**
     * Serial range covers the INTEGER contents only, without header; findRevocation and
     * getSerialNumber use exactly these bytes.
     */
    public int serialStart;
    public int serialLength;
    /**
     * Content offset of the [3] wrapper, where the extensions SEQUENCE begins; 0 means no [3]
     * field, and parseExtensions then yields an empty array.
     */
    public int extStart;
    public CL3 publicKey;
    /**
     * Stays null unless private key bytes or a signing key were supplied; sign, privateDecrypt and
     * getPrivateKeyBytes fail with code 1 without it.
     */
    public CL3 signingKey;
    /**
     * Code from getAlgorithmType for the TBS signature algorithm; verifyIssuer turns 2, 4 and 5
     * into a hash for RSA issuers and 27 into HASH_SHA1 for others.
     */
    public int signatureAlgorithm;
    /**
     * 0 sends sign and verify down the DSA-mode branch and makes the RSA-only operations fail; key
     * constructors set 1 for RSA key types, while parsed certificates store the getAlgorithmType
     * code of the subject key's algorithm.
     */
    public int keyKind;
    /**
     * Key size in bytes; publicEncrypt and RSA sign allocate outputs of this size, and
     * unwrapKeyWithBuffers reads this many wrapped-key bytes.
     */
    public int blockSize;
    /**
     * 0 after parsing a certificate without private key, 2 with a matching private key, 5 for a
     * key pair without certificate, 6 for a bare public key; verifyIssuer and getIssuerCert only
     * work on values up to 2.
     */
    public int status;
    /**
     * Set to 26 by addRevocation when CRL numbers in the chain are not consecutive;
     * getRevocationStatus returns it before any freshness check.
     */
    public int revocationStatus;
    /**
     * Makes getIssuerCert try its lazy self-issuer check only once, even when it finds nothing.
     */
    public boolean chainChecked;
    /**
     * Cache for getEncodedLength; 0 means not yet computed, and once set, later changes to the
     * issuerCert chain are not reflected.
     */
    public int encodedLength;
    public ObjectStore info;
    public int flags;
    public String name;
    public String description;
    public Date notBefore;
    public Date notAfter;
    public Extension[] extensions;
    /**
     * Next certificate up the chain; a self-signed root points to itself, which is how
     * getEncodedLength and verifyIssuer detect the top.
     */
    public Certificate2 issuerCert;
    /**
     * Newest revocation list issued by this certificate; older lists follow through each entry's
     * parent field.
     */
    public ParsedCertificate revocationHead;
    public ParsedCertificate matchedEntry;
    /**
     * The issuer's revocationHead at the last search; findRevocation skips searching while the
     * issuer's head is still this object.
     */
    public ParsedCertificate revocationSource;
    /**
     * Offset in matchedEntry's bytes just past the revocation date, or 0 when the date ends the
     * revoked entry.
     */
    public int revocationPos;
    public Date revocationDate;
    public String algorithmName;
    public static final byte[] EMPTY_BYTES;
    public static final byte[] EMPTY_TEXT_BYTES;
    
    /**
     * Exports the signing key in PKCS1 form, parses it into eight elements and returns their
     * BigInteger values in order. Needs signingKey set, and each of the eight slots must hold a
     * BigInteger or the cast fails.
     */
    public final BigInteger[] getPrivateKeyIntegers() {
        final byte[] a = CL3.exportKey(this.signingKey, CL3.FORMAT_PKCS1);
        final DerParser[] array = new DerParser[8];
        DerParser.parse("", a, 0, a.length, array);
        final BigInteger[] array2 = new BigInteger[8];
        int i = 7;
        do {
            array2[i] = (BigInteger)array[i].value;
        } while (--i >= 0);
        return array2;
    }
    
    /**
     * Exports the public key as SPKI and returns the value of the first element DerParser.parse
     * yields from it.
     */
    public final BigInteger getModulus() {
        final DerParser[] array = new DerParser[1];
        final byte[] a = CL3.exportKey(this.publicKey, CL3.FORMAT_SPKI);
        DerParser.parse("", a, 0, a.length, array);
        return (BigInteger)array[0].value;
    }
    
    // Returns the content offset of the DER element at pos and stores its end offset in end[0].
    public static final int readLength(final byte[] der, int pos, final int[] end) {
        // Step over the one-byte tag and the first length byte; tags are assumed to fit in one
        // byte.
        pos += 2;
        int length = der[pos - 1];
        if (length < 0) {
            // -127 is 0x81 as a signed byte, meaning one length byte follows; short forms 0 to 127
            // stay non-negative and skip this block.
            if (length == -127) {
                length = (der[pos++] & 0xFF);
            }
            else {
                int count;
                // 0x80 is the indefinite form: no end is known, so end[0] is -1 and callers must
                // not use it as an offset.
                if ((count = (length & 0x7F)) == 0) {
                    end[0] = -1;
                    return pos;
                }
                length = 0;
                // Big-endian length bytes: header 30 82 01 0A at pos 0 gives length 0x010A = 266,
                // content at 4 and end[0] = 270.
                do {
                    length = (length << 8) + (der[pos++] & 0xFF);
                } while (--count > 0);
            }
        }
        end[0] = pos + length;
        return pos;
    }
    
    /**
     * Writes a tag-length-value record backwards so it ends exactly at end and returns its first
     * byte, letting callers build nested DER from the inside out. A negative length means
     * content.length; with null content only the header is written, in front of bytes the caller
     * already placed.
     */
    public static final int writeTlv(final byte[] out, int end, final int tag, int length, final byte[] content) {
        if (length < 0) {
            length = ((content == null) ? 0 : content.length);
        }
        if (content != null) {
            // Content goes right before end, and end then moves to the content start so the header
            // lands before it.
            System.arraycopy(content, 0, out, end -= length, length);
        }
        int pos = end;
        int i = length;
        // Length bytes are written least significant first while moving backwards, so they end up
        // big-endian; length 0 still yields one 0 byte.
        do {
            out[--pos] = (byte)i;
        } while ((i >>>= 8) > 0);
        if (length >= 128) {
            // --pos on the left is evaluated before the right side, so end - pos already counts
            // this byte: length 200 writes C8, then 127 + 2 = 0x81, the long-form marker for one
            // length byte.
            out[--pos] = (byte)(127 + (end - pos));
        }
        out[--pos] = (byte)tag;
        return pos;
    }
    
    /**
     * Reads an AlgorithmIdentifier SEQUENCE at n, hashes its leading OID with computeHash and
     * returns a small code; array2[0] is reset to the end of the whole SEQUENCE so the caller
     * continues after it. A non-OID first element or an unknown hash throws StoreException(2).
     */
    public static int getAlgorithmType(final byte[] array, final int n, final int[] array2) {
        final int length = readLength(array, n, array2);
        if (array[length] == 6) {
            final int n2 = array2[0];
            // computeHash leaves array2[0] at the OID's end, which is why the saved SEQUENCE end
            // n2 is written back in each case; several hashes share one code.
            switch (computeHash(array, length, array2)) {
                case -863830301: {
                    array2[0] = n2;
                    return 1;
                }
                case -863830300: {
                    array2[0] = n2;
                    return 2;
                }
                case -863830298: {
                    array2[0] = n2;
                    return 4;
                }
                case -863830297:
                case 598560482: {
                    array2[0] = n2;
                    return 5;
                }
                case 598560465:
                case 1744466510: {
                    array2[0] = n2;
                    return 0;
                }
                case 598560466:
                case 598560480:
                case 1744466512: {
                    array2[0] = n2;
                    return 27;
                }
            }
        }
        throw new StoreException(2);
    }
    
    /**
     * Adds the encoding length plus 3 for this certificate and each issuer up the chain, stopping
     * at a self-linked root or a missing issuer. Example: a 500-byte leaf under a 700-byte
     * self-signed root gives 503 + 703 = 1206.
     */
    public int getEncodedLength() {
        if (this.encodedLength == 0) {
            Certificate2 certificate2 = this;
            do {
                this.encodedLength += 3 + certificate2.encoded.length;
            } while (certificate2.issuerCert != certificate2 && (certificate2 = certificate2.issuerCert) != null);
        }
        return this.encodedLength;
    }
    
    /**
     * Wraps key objects without a certificate: encoded becomes the SPKI export, no offsets or
     * dates are set, and status 5 keeps verifyIssuer, getIssuerCert and checkValidity from
     * treating it as a certificate.
     */
    public Certificate2(final CL3 publicKey, final CL3 signingKey, final String name) {
        this.keyKind = CL3.keyType(publicKey);
        // Collapses the key type to 1 for an RSA public or private key and 0 for anything else.
        this.keyKind = ((this.keyKind == CL3.KEY_RSA_PUBLIC || this.keyKind == CL3.KEY_RSA_PRIVATE) ? 1 : 0);
        this.blockSize = CL3.keySizeBytes(publicKey);
        this.publicKey = publicKey;
        this.encoded = CL3.exportKey(publicKey, CL3.FORMAT_SPKI);
        this.signingKey = signingKey;
        this.name = name;
        this.status = 5;
    }
    
    /**
     * Same as the three-argument form with no private key, so the bytes must be a certificate or
     * an SPKI public key.
     */
    public Certificate2(final byte[] array, final String s) throws StoreException {
        this(array, null, s);
    }
    
    /**
     * Accepts a certificate, an SPKI public key, a private key, or a certificate plus its private
     * key. Any failure while reading the encoding becomes StoreException(2). A private key is
     * tried as PKCS8 then PKCS1 and must pair with the parsed public key; when no certificate
     * remains, the object becomes key-only.
     */
    public Certificate2(final byte[] encoded, final byte[] array, final String name) throws StoreException {
        this.name = name;
        this.encoded = encoded;
        if (this.encoded != null) {
            final int[] array2 = new int[1];
            try {
                // tbsStart is the content offset of the outer SEQUENCE, where the first inner
                // element starts, and n is that element's content; for an SPKI this inner element
                // is the AlgorithmIdentifier, whose content begins with an OID.
                int n = readLength(this.encoded, this.tbsStart = readLength(this.encoded, 0, array2), array2);
                this.tbsLength = array2[0] - this.tbsStart;
                // A certificate's TBS starts with the [0] version or the serial INTEGER, never an
                // OID (tag 6), which tells the two inputs apart.
                if (this.encoded[n] != 6) {
                    readLength(this.encoded, array2[0], array2);
                    // Skip the outer signatureAlgorithm, then take the signature BIT STRING; the
                    // +1 skips its unused-bits byte.
                    this.signatureStart = readLength(this.encoded, array2[0], array2) + 1;
                    this.signatureLength = array2[0] - this.signatureStart;
                    // 0xA0 is the explicit [0] version wrapper; without it the TBS starts directly
                    // with the serial.
                    if (this.encoded[n] == -96) {
                        readLength(this.encoded, n, array2);
                        n = array2[0];
                    }
                    this.serialStart = readLength(this.encoded, n, array2);
                    this.serialLength = array2[0] - this.serialStart;
                    // Inner signature algorithm, which verifyIssuer later uses to pick the hash.
                    this.signatureAlgorithm = getAlgorithmType(this.encoded, array2[0], array2);
                    this.issuerStart = array2[0];
                    readLength(this.encoded, this.issuerStart, array2);
                    this.issuerLength = array2[0] - this.issuerStart;
                    // n is the content of the Validity SEQUENCE; each parseTime call advances
                    // array2[0] past one time value.
                    n = readLength(this.encoded, array2[0], array2);
                    this.notBefore = parseTime(this.encoded, n, array2);
                    this.notAfter = parseTime(this.encoded, array2[0], array2);
                    this.subjectStart = array2[0];
                    readLength(this.encoded, this.subjectStart, array2);
                    this.subjectLength = array2[0] - this.subjectStart;
                    // keyKind briefly holds the offset of the subject key's AlgorithmIdentifier
                    // and is replaced by the algorithm code further down.
                    this.keyKind = readLength(this.encoded, array2[0], array2);
                    // Tries [1], [2] and [3] in order (0xA1 to 0xA3 as signed bytes); OR-ing 0x20
                    // also folds primitive 0x81 to 0x83 into them. Each present field is skipped,
                    // and only the content offset of [3] is kept.
                    int n2 = -95;
                    do {
                        if ((this.encoded[array2[0]] | 0x20) == n2) {
                            final int n3 = readLength(this.encoded, array2[0], array2);
                            if (n2 == -93) {
                                this.extStart = n3;
                            }
                        }
                    } while (++n2 < -92);
                    // The public key itself is imported from the whole certificate encoding.
                    this.keyKind = getAlgorithmType(this.encoded, this.keyKind, array2);
                    this.publicKey = CL3.importKey(CL3.FORMAT_CERTIFICATE, encoded, 0, encoded.length);
                }
                else {
                    // Bare SPKI without private key: status 6 and an early return, so no
                    // certificate fields are set.
                    if (array == null) {
                        this.keyKind = getAlgorithmType(this.encoded, this.tbsStart, array2);
                        this.publicKey = CL3.importKey(CL3.FORMAT_SPKI, encoded, 0, encoded.length);
                        this.blockSize = CL3.keySizeBytes(this.publicKey);
                        this.status = 6;
                        return;
                    }
                    // A public key given with private key bytes is dropped; the block below
                    // rebuilds encoded from the private key.
                    this.encoded = null;
                }
            }
            catch (final Throwable t) {
                // Every Throwable raised while parsing, including index errors from truncated
                // input, surfaces as code 2.
                throw new StoreException(2);
            }
        }
        else if (array == null) {
            // Neither encoding nor private key: nothing to build from.
            throw new StoreException(1);
        }
        if (array != null) {
            try {
                // PKCS1 is tried only if PKCS8 throws, and the first exception is rethrown when
                // both fail.
                this.signingKey = CL3.importKey(CL3.FORMAT_PKCS8, array, 0, array.length);
            }
            catch (final RuntimeException ex) {
                try {
                    this.signingKey = CL3.importKey(CL3.FORMAT_PKCS1, array, 0, array.length);
                }
                catch (final Exception ex2) {}
                if (this.signingKey == null) {
                    throw ex;
                }
            }
            if (this.publicKey != null) {
                // With a certificate, the private key must belong to its public key, else code 2.
                if (CL3.compareKeys(this.publicKey, this.signingKey) != CL3.KEY_PAIR_MATCH) {
                    throw new StoreException(2);
                }
            }
            else {
                // Key-only input: keyKind is 1 only for an RSA private key.
                this.keyKind = ((CL3.keyType(this.signingKey) == CL3.KEY_RSA_PRIVATE) ? 1 : 0);
            }
            // 2 marks a certificate with its private key, 5 a key pair without certificate.
            this.status = ((this.encoded != null) ? 2 : 5);
            if (this.publicKey == null) {
                // Without a certificate the private key object also serves as the public key, and
                // encoded becomes its SPKI export.
                this.publicKey = this.signingKey;
                this.encoded = CL3.exportKey(this.publicKey, CL3.FORMAT_SPKI);
            }
        }
        this.blockSize = CL3.keySizeBytes(this.publicKey);
    }
    
    /**
     * Byte-for-byte comparison of the two encodings; null gives false and the same object gives
     * true without comparing.
     */
    public boolean sameEncoding(final Certificate2 certificate2) {
        return this == certificate2 || (certificate2 != null && this.encoded.length == certificate2.encoded.length && CL3.regionMatches(this.encoded, 0, certificate2.encoded, 0, this.encoded.length));
    }
    
    /**
     * Treats this certificate as a candidate issuer of subject. If a certificate with this
     * encoding is already in subject's chain, the link is redirected to this object and only
     * revocation is checked. Otherwise the last certificate reached must name this subject as
     * issuer and carry a signature this key verifies; its issuerCert then becomes this. Returns
     * true when linked and not revoked; failures return false or throw 10 (name), 11 (unsupported
     * algorithm or size), 14 (bad signature) or 25 (revoked) per throwOnFailure.
     */
    public boolean verifyIssuer(final Certificate2 subject, final boolean throwOnFailure) throws StoreException {
        // Both must be parsed certificates with status 0 or 2; key-only objects have no names or
        // TBS range.
        if (this.status > 2 || subject.status > 2) {
            throw new StoreException(1);
        }
        int n = 10;
        Certificate2 certificate3 = subject;
        Certificate2 certificate4 = subject;
        check: {
            // With subject == this, as getIssuerCert calls it, the walk is skipped and the checks
            // below test whether the certificate is self-issued and self-signed, linking it to
            // itself.
            if (subject != this) {
                while (true) {
                    // certificate3 walks up subject's chain and certificate4 trails one step
                    // behind, so a match can be re-linked from its child.
                    if (this.sameEncoding(certificate3)) {
                        // Match above subject: the child now points to this object instead of the
                        // equal-encoded copy.
                        if (certificate4 != certificate3) {
                            certificate4.issuerCert = this;
                        }
                        else if (certificate3 == subject && this == this.issuerCert) {
                            // subject has this encoding and this is a self-linked root, so subject
                            // becomes self-linked and certificate4 moves to this for the
                            // revocation check.
                            subject.issuerCert = subject;
                            certificate4 = this;
                        }
                        else {
                            // subject has the same encoding as this, so it adopts this object's
                            // issuer link.
                            certificate4.issuerCert = this.issuerCert;
                        }
                        // The re-linked certificate is checked against its issuer's lists; only a
                        // hit turns the result into code 25.
                        if (!certificate4.findRevocation()) {
                            return true;
                        }
                        n = 25;
                        break check;
                    }
                    // End of the known chain: the last certificate is tested against this below.
                    if (certificate3.issuerCert == null) {
                        break;
                    }
                    // A self-linked root ends the walk without a match; with throwOnFailure set,
                    // the root still goes through the name and signature checks below.
                    if (certificate3.issuerCert == certificate3) {
                        if (!throwOnFailure) {
                            return false;
                        }
                        break;
                    }
                    certificate4 = certificate3;
                    certificate3 = certificate3.getIssuerCert();
                }
            }
            // The candidate's issuer name must equal this certificate's subject name.
            if (certificate3.issuerLength == this.subjectLength && CL3.regionMatches(certificate3.encoded, certificate3.issuerStart, this.encoded, this.subjectStart, certificate3.issuerLength)) {
                int n2 = 0;
                // For an RSA issuer the signature must be exactly blockSize bytes, and code 4, 5
                // or 2 maps to HASH_MD5, HASH_SHA1 or HASH_MD2; other codes leave 0. A non-RSA
                // issuer accepts only code 27.
                if (this.keyKind == 1) {
                    if (certificate3.signatureAlgorithm <= 5 && certificate3.signatureLength == this.blockSize) {
                        final int algorithm = certificate3.signatureAlgorithm;
                        if (algorithm == 4) {
                            n2 = HASH_MD5;
                        }
                        else if (algorithm == 5) {
                            n2 = HASH_SHA1;
                        }
                        else if (algorithm == 2) {
                            n2 = HASH_MD2;
                        }
                        else {
                            n2 = 0;
                        }
                    }
                }
                else if (certificate3.signatureAlgorithm == 27) {
                    n2 = HASH_SHA1;
                }
                // 0 means no supported hash, reported as 11 before any signature work.
                if (n2 == 0) {
                    n = 11;
                }
                else if (!this.verify(certificate3.encoded, certificate3.tbsStart, certificate3.tbsLength, n2, certificate3.encoded, certificate3.signatureStart, certificate3.signatureLength)) {
                    n = 14;
                }
                else {
                    // Link first: findRevocation reads the lists of the new issuerCert, so the
                    // order matters.
                    certificate3.issuerCert = this;
                    if (!certificate3.findRevocation()) {
                        return true;
                    }
                    n = 25;
                }
            }
            else {
                n = 10;
            }
        }
        if (!throwOnFailure) {
            return false;
        }
        throw new StoreException(n);
    }
    
    /**
     * Compares the current clock with notBefore and notAfter, both inclusive: past notAfter gives
     * 13, before notBefore gives 12. Objects without dates throw code 1 regardless of the flag.
     */
    public boolean checkValidity(final boolean throwOnFailure) throws StoreException {
        if (this.notBefore == null) {
            throw new StoreException(1);
        }
        int n = 0;
        final long currentTimeMillis;
        if ((currentTimeMillis = System.currentTimeMillis()) > this.notAfter.getTime()) {
            n = 13;
        }
        else {
            if (currentTimeMillis >= this.notBefore.getTime()) {
                return true;
            }
            n = 12;
        }
        if (!throwOnFailure) {
            return false;
        }
        throw new StoreException(n);
    }
    
    public int getKeyBits() {
        return CL3.keySizeBits(this.publicKey);
    }
    
    /**
     * DerCursor over the stored subject range, or null when no certificate was parsed and the
     * length is 0.
     */
    public DerCursor getSubject() {
        DerCursor derCursor = null;
        if (this.subjectLength != 0) {
            derCursor = new DerCursor(this.encoded, this.subjectStart, this.subjectLength);
        }
        return derCursor;
    }
    
    /**
     * Same as getSubject for the issuer range.
     */
    public DerCursor getIssuer() {
        DerCursor derCursor = null;
        if (this.issuerLength != 0) {
            derCursor = new DerCursor(this.encoded, this.issuerStart, this.issuerLength);
        }
        return derCursor;
    }
    
    /**
     * Fresh Date copies, so callers cannot alter notBefore or notAfter; null for objects without
     * dates.
     */
    public Date[] getValidity() throws StoreException {
        Date[] array = null;
        if (this.notBefore != null) {
            array = new Date[] { new Date(this.notBefore.getTime()), new Date(this.notAfter.getTime()) };
        }
        return array;
    }
    
    /**
     * Copies the serial INTEGER's content bytes exactly as encoded; null when no certificate was
     * parsed.
     */
    public byte[] getSerialNumber() {
        byte[] array = null;
        if (this.serialLength != 0) {
            System.arraycopy(this.encoded, this.serialStart, (array = new byte[this.serialLength]), 0, this.serialLength);
        }
        return array;
    }
    
    /**
     * Digest of the whole stored encoding with algorithm id n; for a key-only object this hashes
     * the SPKI bytes.
     */
    public byte[] computeDigest(final int n) {
        return CL3.digest(n, 0, this.encoded, 0, this.encoded.length, null, 0);
    }
    
    /**
     * On the first call with no issuer set, verifyIssuer(this, false) links the certificate to
     * itself if its issuer name equals its subject and its own key verifies its signature.
     * chainChecked stops repeats, so a null result stays null until verifyIssuer is called with a
     * real issuer.
     */
    public Certificate2 getIssuerCert() {
        if (this.status <= 2 && !this.chainChecked && this.issuerCert == null) {
            this.chainChecked = true;
            this.verifyIssuer(this, false);
        }
        return this.issuerCert;
    }
    
    /**
     * Returns a copy, so changes by the caller do not reach the bytes the offsets describe.
     */
    public byte[] getEncoded() {
        final byte[] array;
        System.arraycopy(this.encoded, 0, (array = new byte[this.encoded.length]), 0, this.encoded.length);
        return array;
    }
    
    /**
     * A fresh SPKI export, even when encoded holds a whole certificate.
     */
    public byte[] getPublicKeyBytes() {
        return CL3.exportKey(this.publicKey, CL3.FORMAT_SPKI);
    }
    
    /**
     * PKCS8 export of the private key; code 1 when there is none.
     */
    public byte[] getPrivateKeyBytes() throws StoreException {
        if (this.signingKey == null) {
            throw new StoreException(1);
        }
        return CL3.exportKey(this.signingKey, CL3.FORMAT_PKCS8);
    }
    
    /**
     * PKCS1-padded RSA decryption with the private key; needs a private key, keyKind other than 0
     * and mode 0, else code 1. The blockSize buffer is trimmed to the length the call reports.
     */
    public byte[] privateDecrypt(final int mode, final Object random, final byte[] data, final int offset, final int length) {
        if (this.signingKey == null || this.keyKind == 0 || mode != 0) {
            throw new StoreException(1);
        }
        final byte[] buffer;
        final int size = CL3.rsaDecrypt(this.signingKey, CL3.RSA_PAD_PKCS1, null, data, offset, length, buffer = new byte[this.blockSize], 0);
        final byte[] result = new byte[size];
        System.arraycopy(buffer, 0, result, 0, size);
        return result;
    }
    
    /**
     * PKCS1-padded RSA encryption with the public key into exactly blockSize bytes; keyKind 0 or a
     * mode other than 0 gives code 1.
     */
    public byte[] publicEncrypt(final int mode, final Object random, final byte[] data, final int offset, final int length) {
        if (this.keyKind == 0 || mode != 0) {
            throw new StoreException(1);
        }
        final byte[] result = new byte[this.blockSize];
        CL3.rsaEncrypt(this.publicKey, CL3.RSA_PAD_PKCS1, null, data, offset, length, result, 0);
        return result;
    }
    
    /**
     * Signs length bytes of data from offset. The low 16 bits of mode are the hash id, bit 0x10000
     * picks the alternate RSA padding and bit 0x1000000 turns off DER output for DSA-mode keys.
     * Without a signing key, or with a hash the chosen branch rejects, it throws code 1.
     */
    public byte[] sign(final byte[] data, final int offset, final int length, final int mode) {
        if (this.signingKey != null) {
            final int hash = mode & 0xFFFF;
            final byte[] buffer = new byte[this.blockSize];
            // keyKind 0 allows only HASH_SHA1, where the call hashes the data, or 0, where data is
            // already a digest; the result is trimmed to the reported size.
            if (this.keyKind == 0) {
                int dsaMode;
                if (hash == HASH_SHA1) {
                    dsaMode = CL3.DSA_HASH_INPUT;
                }
                else {
                    if (hash != 0) {
                        throw new StoreException(1);
                    }
                    dsaMode = CL3.DSA_DIGEST_INPUT;
                }
                if ((mode & 0x1000000) == 0x0) {
                    dsaMode |= CL3.DSA_DER;
                }
                final int size = CL3.dsaSign(this.signingKey, dsaMode, null, data, offset, length, buffer, 0);
                final byte[] result = new byte[size];
                System.arraycopy(buffer, 0, result, 0, size);
                return result;
            }
            else if ((hash & 0xFFFFFFF8) == 0x0) {
                // RSA hash ids must fit in 0 to 7: 0 signs the input as-is, others ask the call to
                // hash first. Example: mode 0x10000 signs raw input with RSA_PAD_ALT.
                int rsaMode = (hash == 0) ? CL3.RSA_RAW_INPUT : (hash | CL3.RSA_HASH_INPUT);
                if ((mode & 0x10000) != 0x0) {
                    rsaMode |= CL3.RSA_PAD_ALT;
                }
                else {
                    rsaMode |= CL3.RSA_PAD_PKCS1;
                }
                CL3.rsaSign(this.signingKey, rsaMode, null, data, offset, length, buffer, 0);
                // The RSA result is the whole blockSize buffer, not trimmed.
                return buffer;
            }
        }
        throw new StoreException(1);
    }
    
    /**
     * Mirror of sign using the public key and the same mode bits; returns the call's verdict and
     * throws code 1 for a hash the branch cannot use.
     */
    public boolean verify(final byte[] data, final int offset, final int length, final int mode, final byte[] signature, final int signatureOffset, final int signatureLength) {
        final int hash = mode & 0xFFFF;
        if (this.keyKind == 0) {
            int dsaMode;
            if (hash == HASH_SHA1) {
                dsaMode = CL3.DSA_HASH_INPUT;
            }
            else {
                if (hash != 0) {
                    throw new StoreException(1);
                }
                dsaMode = CL3.DSA_DIGEST_INPUT;
            }
            if ((mode & 0x1000000) == 0x0) {
                dsaMode |= CL3.DSA_DER;
            }
            return CL3.dsaVerify(this.publicKey, dsaMode, null, data, offset, length, signature, signatureOffset, signatureLength);
        }
        else if ((hash & 0xFFFFFFF8) == 0x0) {
            int rsaMode = (hash == 0) ? CL3.RSA_RAW_INPUT : (hash | CL3.RSA_HASH_INPUT);
            if ((mode & 0x10000) != 0x0) {
                rsaMode |= CL3.RSA_PAD_ALT;
            }
            else {
                rsaMode |= CL3.RSA_PAD_PKCS1;
            }
            return CL3.rsaVerify(this.publicKey, rsaMode, null, data, offset, length, signature, signatureOffset, signatureLength);
        }
        throw new StoreException(1);
    }
    
    /**
     * Decrypt direction of unwrapKeyWithBuffers with n = -1 and no holder array: unwraps the key
     * with the private key, then decrypts the data in place and returns its unpadded length.
     */
    public int unwrapKey(final int[] array, final byte[] array2, final int n, final byte[] array3, final int n2, final byte[] array4, final int n3, final byte[] array5, final int n4, final int n5) {
        return this.unwrapKeyWithBuffers(-1, array, null, array2, n, array3, n2, array4, n3, array5, n4, n5);
    }
    
    /**
     * Wraps or unwraps a symmetric key and CBC-processes data in place. array3 at n2 holds the
     * key-transport AlgorithmIdentifier, array4 at n3 the content cipher's, whose 8-byte IV is
     * read or filled; array6 from n5 holds n6 data bytes. The cipher code goes to array[0] when
     * given, and the data length is returned. Errors: 1 for keyKind other than 1 or negative n6,
     * 23 for an unknown algorithm, 2 for a bad ciphertext length.
     */
    public int unwrapKeyWithBuffers(final int n, final int[] array, final byte[][] array2, byte[] array3, int n2, byte[] array4, int n3, final byte[] array5, final int n4, final byte[] array6, final int n5, int n6) {
        final DerParser[] array7 = new DerParser[3];
        int n7 = 1;
        check: {
            if (this.keyKind == 1 && n6 >= 0) {
                int mode;
                // Any n other than -1 encrypts: new buffers are returned through array2[0] and
                // array2[1]; with no data buffer only array2[3] is encrypted into array2[2] and 0
                // is returned. The data path needs n from 1 to 5.
                if (n != -1) {
                    final byte[] header = new byte[15];
                    array3 = header;
                    array2[0] = header;
                    n2 = 0;
                    System.arraycopy(Certificate2.EMPTY_BYTES, 6, header, 0, 15);
                    if (array6 == null) {
                        array2[2] = this.publicEncrypt(0, null, array2[3], 0, array2[3].length);
                        return 0;
                    }
                    if (n <= 0 || n > 5) {
                        break check;
                    }
                    final byte offset = Certificate2.EMPTY_BYTES[n];
                    final int length = Certificate2.EMPTY_BYTES[offset + 1] + 2;
                    final byte[] params = new byte[length];
                    array4 = params;
                    array2[1] = params;
                    n3 = 0;
                    System.arraycopy(Certificate2.EMPTY_BYTES, offset, params, 0, length - 8);
                    if (n == 2) {
                        array4[length - 11] = 120;
                    }
                    mode = CL3.CBC_ENCRYPT;
                }
                else {
                    mode = CL3.CBC_DECRYPT;
                }
                DerParser.parse("", array3, n2, -1, array7);
                // The key-transport OID must give the same hash that getAlgorithmType maps to code
                // 1, else 23.
                if (array7[0].oidHash() != -863830301) {
                    n7 = 23;
                }
                else {
                    int algorithm = -1;
                    int keyLength = -1;
                    int oid;
                    try {
                        // First layout: OID then an 8-byte IV; two OIDs are accepted, giving an
                        // 8-byte key with code 4 or a 24-byte key with code 5.
                        DerParser.parse("", array4, n3, -1, array7);
                        if (((oid = array7[0].oidHash()) == 598560460 || oid == -1915212718) && array7[1].length == 8) {
                            if (oid == 598560460) {
                                keyLength = 8;
                                algorithm = 4;
                            }
                            else {
                                keyLength = 24;
                                algorithm = 5;
                            }
                        }
                    }
                    catch (final RuntimeException ex) {
                        // If the first parse throws, the parameters are reparsed expecting a third
                        // element: for this OID its integer 58, 120 or 160 selects a 16-, 8- or
                        // 5-byte key with code 3, 2 or 1; any other value leaves algorithm at -1
                        // and ends in 23.
                        DerParser.parse("", array4, n3, -1, array7);
                        if ((oid = array7[0].oidHash()) == -1915212723 && array7[2].length > 0 && array7[1].length == 8) {
                            if ((keyLength = CL3.readInt(array4, array7[2].offset, array7[2].length)) == 58) {
                                keyLength = 16;
                                algorithm = 3;
                            }
                            else if (keyLength == 120) {
                                keyLength = 8;
                                algorithm = 2;
                            }
                            else if (keyLength == 160) {
                                keyLength = 5;
                                algorithm = 1;
                            }
                        }
                    }
                    if (algorithm >= 0) {
                        if (array != null) {
                            array[0] = algorithm;
                        }
                        final int d = array7[1].offset;
                        byte[] array8;
                        if (mode == CL3.CBC_ENCRYPT) {
                            // Encrypt: fresh random key and IV, the IV written into the parameter
                            // element; the key goes to array2[3] when the array has room, and its
                            // encrypted form to array2[2].
                            CL3.fillRandom(null, array8 = new byte[keyLength], 0, keyLength);
                            CL3.fillRandom(null, array4, d, 8);
                            if (array2.length > 3) {
                                array2[3] = array8;
                            }
                            array2[2] = this.publicEncrypt(0, null, array8, 0, keyLength);
                            int count;
                            // Pads to a multiple of 8 with bytes equal to the pad count, 1 to 8:
                            // 13 bytes get three 3s and become 16. array6 needs room for up to 8
                            // extra bytes.
                            final int pad = count = 8 - n6 % 8;
                            do {
                                array6[n5 + n6++] = (byte)pad;
                            } while (--count > 0);
                        }
                        else {
                            // Decrypt: the wrapped key is the blockSize bytes at array5[n4].
                            array8 = this.privateDecrypt(0, null, array5, n4, this.blockSize);
                            if (array8.length < keyLength) {
                                array8 = new byte[keyLength];
                            }
                            // CBC ciphertext must be a non-zero multiple of 8 bytes, else code 2.
                            if (n6 == 0 || n6 % 8 != 0) {
                                n7 = 2;
                                break check;
                            }
                        }
                        CL3 key = null;
                        final byte[] array9;
                        // The IV is copied out before the in-place cipher call.
                        System.arraycopy(array4, d, array9 = new byte[8], 0, 8);
                        // The third-element OID builds its key with rc2Key at keyLength * 8 bits;
                        // the other two use desKey.
                        if (oid == -1915212723) {
                            CL3.rc2Cbc(key = CL3.rc2Key(array8, 0, array8.length, keyLength * 8), mode, array9, 0, array6, n5, array6, n5, n6);
                        }
                        if (oid == 598560460 || oid == -1915212718) {
                            CL3.desCbc(key = CL3.desKey(array8, 0, keyLength), mode, array9, 0, array6, n5, array6, n5, n6);
                        }
                        CL3.destroyKey(key);
                        if (mode == CL3.CBC_DECRYPT) {
                            // Strips padding by the last byte p: n6 - 1 - ((p - 1) & 7) removes p
                            // bytes for p from 1 to 8, so last byte 3 turns 16 into 13.
                            n6 = n6 - 1 - (array6[n5 + n6 - 1] - 1 & 7);
                        }
                        return n6;
                    }
                    n7 = 23;
                }
            }
        }
        throw new StoreException(n7);
    }
    
    /**
     * Copy of the revocation date when findRevocation finds this serial, else null.
     */
    public Date getRevocationDate() {
        return this.findRevocation() ? new Date(this.revocationDate.getTime()) : null;
    }
    
    /**
     * Searches the issuer's revocation lists, newest first through parent, for an entry whose
     * serial bytes equal this one's, recording the list, the offset after the date and the date.
     * It reruns only when the issuer's revocationHead differs from revocationSource; otherwise,
     * and when no issuer is linked, the previous answer (revocationDate not null) is returned.
     */
    public synchronized boolean findRevocation() {
        if (this.issuerCert != null && this.revocationSource != this.issuerCert.revocationHead) {
            int[] array = null;
            // Remember which head was searched before walking, so repeated calls on an unchanged
            // list skip the search.
            for (ParsedCertificate parsedCertificate = this.revocationSource = this.issuerCert.revocationHead; parsedCertificate != null; parsedCertificate = parsedCertificate.parent) {
                int i = parsedCertificate.revokedStart;
                final byte[] encoded = parsedCertificate.encoded;
                while (i < parsedCertificate.revokedEnd) {
                    if (array == null) {
                        array = new int[1];
                    }
                    // Each revoked entry is a SEQUENCE: i moves to its end first, then the serial
                    // INTEGER's contents are compared, length included.
                    int length = readLength(encoded, i, array);
                    i = array[0];
                    length = readLength(encoded, length, array);
                    if (array[0] - length == this.serialLength && CL3.regionMatches(this.encoded, this.serialStart, encoded, length, this.serialLength)) {
                        final Date time = parseTime(encoded, array[0], array);
                        // If the date reaches the entry end there are no further entry fields, so
                        // the position is 0.
                        if (array[0] >= i) {
                            array[0] = 0;
                        }
                        this.matchedEntry = parsedCertificate;
                        this.revocationPos = array[0];
                        this.revocationDate = time;
                        return true;
                    }
                }
            }
            this.revocationDate = null;
            return false;
        }
        return this.revocationDate != null;
    }
    
    /**
     * Attaches a revocation list signed by this certificate, keeping lists ordered by thisUpdate,
     * newest at revocationHead. Returns 0 when added or already bound here, 1 when bound to
     * another issuer, 3 when this key does not verify it, and 24 for a duplicate or when a list at
     * least as new without crlNumberAndBase[1] is held; with throwOnFailure set, non-zero codes
     * throw instead.
     */
    public synchronized int addRevocation(final ParsedCertificate parsedCertificate, final boolean trusted, final boolean throwOnFailure) {
        int n = 0;
        if (parsedCertificate.issuer != this) {
            if (parsedCertificate.issuer != null) {
                n = 1;
            }
            else {
                if (!parsedCertificate.verify(this)) {
                    n = 3;
                    if (throwOnFailure) {
                        throw new StoreException(n);
                    }
                    return n;
                }
                else {
                    final long time = parsedCertificate.thisUpdate.getTime();
                    ParsedCertificate parsedCertificate2 = null;
                    ParsedCertificate parsedCertificate3;
                    // Finds the insertion point: parsedCertificate2 ends as the last list at least
                    // as new as the incoming one, parsedCertificate3 as the first older one.
                    for (parsedCertificate3 = this.revocationHead; parsedCertificate3 != null && parsedCertificate3.thisUpdate.getTime() >= time; parsedCertificate3 = parsedCertificate3.parent) {
                        if ((parsedCertificate3.thisUpdate.getTime() == time && parsedCertificate3.sameEncoding(parsedCertificate)) || parsedCertificate3.crlNumberAndBase[1] == null) {
                            n = 24;
                            if (throwOnFailure) {
                                throw new StoreException(n);
                            }
                            return n;
                        }
                        else {
                            parsedCertificate2 = parsedCertificate3;
                        }
                    }
                    // A list without crlNumberAndBase[0] becomes the head directly, skipping
                    // linking and the numbering check and leaving revocationStatus as it was.
                    if (parsedCertificate.crlNumberAndBase[0] == null) {
                        this.revocationHead = parsedCertificate;
                        parsedCertificate.trusted = trusted;
                        return 0;
                    }
                    // A list with crlNumberAndBase[1] null cuts off everything older; otherwise
                    // the older lists hang below it.
                    parsedCertificate.parent = ((parsedCertificate.crlNumberAndBase[1] == null) ? null : parsedCertificate3);
                    if (parsedCertificate2 != null) {
                        parsedCertificate2.parent = parsedCertificate;
                    }
                    else {
                        this.revocationHead = parsedCertificate;
                    }
                    parsedCertificate.trusted = trusted;
                    final BigInteger value = BigInteger.valueOf(1L);
                    parsedCertificate3 = this.revocationHead;
                    // Start one above the head's number so the first comparison in the loop
                    // passes.
                    BigInteger bigInteger = parsedCertificate3.crlNumberAndBase[0];
                    if (bigInteger != null) {
                        bigInteger = bigInteger.add(value);
                    }
                    this.revocationStatus = 0;
                    // Walks numbered lists from the head: each must be exactly one below the
                    // previous, and one with crlNumberAndBase[1] set must have a parent. Numbers
                    // 7, 6, 5 pass; 7, 5 sets 26.
                    while (parsedCertificate3 != null && parsedCertificate3.crlNumberAndBase[0] != null) {
                        if ((parsedCertificate3.parent == null && parsedCertificate3.crlNumberAndBase[1] != null) || bigInteger == null || !bigInteger.subtract(value).equals(parsedCertificate3.crlNumberAndBase[0])) {
                            this.revocationStatus = 26;
                            break;
                        }
                        bigInteger = parsedCertificate3.crlNumberAndBase[0];
                        parsedCertificate3 = parsedCertificate3.parent;
                    }
                }
            }
        }
        if (n != 0 && throwOnFailure) {
            throw new StoreException(n);
        }
        return n;
    }
    
    /**
     * Returns the stored numbering error first; otherwise 24 once the clock is past the newest
     * list's nextUpdate, and 0 with no list or no nextUpdate.
     */
    public synchronized int getRevocationStatus() {
        if (this.revocationStatus != 0) {
            return this.revocationStatus;
        }
        if (this.revocationHead == null || this.revocationHead.nextUpdate == null || System.currentTimeMillis() <= this.revocationHead.nextUpdate.getTime()) {
            return 0;
        }
        return 24;
    }
    
    /**
     * Snapshot of the chain, newest first, counted then filled in two passes under the lock; null
     * when no list is attached.
     */
    public synchronized ParsedCertificate[] getRevocations() {
        int n = 0;
        if (this.revocationHead == null) {
            return null;
        }
        for (ParsedCertificate parsedCertificate = this.revocationHead; parsedCertificate != null; parsedCertificate = parsedCertificate.parent, ++n) {}
        final ParsedCertificate[] array = new ParsedCertificate[n];
        int n2 = 0;
        for (ParsedCertificate parsedCertificate2 = this.revocationHead; parsedCertificate2 != null; parsedCertificate2 = parsedCertificate2.parent) {
            array[n2++] = parsedCertificate2;
        }
        return array;
    }
    
    /**
     * Builds the Extension array once: a first pass counts the elements of the extensions
     * SEQUENCE, a second creates one object each, chosen by the OID's computeHash value with
     * Extension as fallback. A parse failure throws code 2 and leaves extensions null, so a later
     * call retries.
     */
    public synchronized void parseExtensions() {
        if (this.extensions != null) {
            return;
        }
        if (this.extStart == 0) {
            this.extensions = new Extension[0];
            return;
        }
        final int[] array = new int[2];
        int n = 0;
        int n3;
        // n2 and n3 both start at the first extension; n3 drives counting, n2 building.
        int n2 = n3 = readLength(this.encoded, this.extStart, array);
        final int end = array[0];
        while (n3 < end) {
            readLength(this.encoded, n3, array);
            n3 = array[0];
            ++n;
        }
        final Extension[] extensions = new Extension[n];
        int n4 = 0;
        // Each element is SEQUENCE { OID, optional BOOLEAN with tag 1, value }; a non-zero BOOLEAN
        // content byte marks it critical.
        while (n2 < end) {
            final int n6 = n2;
            boolean b = false;
            final int n5 = readLength(this.encoded, n2, array);
            final int next = array[0];
            final int hash = computeHash(this.encoded, n5, array);
            int n7 = array[0];
            if (this.encoded[n7] == 1) {
                b = (this.encoded[readLength(this.encoded, n7, array)] != 0);
                n7 = array[0];
            }
            final int length = readLength(this.encoded, n7, array);
            Extension extension = null;
            switch (hash) {
                case 318068: {
                    extension = new KeyIdentifierExtension();
                    break;
                }
                case 318069: {
                    extension = new KeyUsageExtension();
                    break;
                }
                case 318071:
                case 318072: {
                    extension = new SubjectAltNames();
                    break;
                }
                case 318073: {
                    extension = new BasicConstraints();
                    break;
                }
                case 318085: {
                    extension = new RevokedCertsExtension();
                    break;
                }
                case 318086: {
                    extension = new SubjectAltNameExt();
                    break;
                }
                case 318089: {
                    extension = new KeyIdentifierExtension();
                    break;
                }
                case 318091: {
                    extension = new ExtendedKeyUsage();
                    break;
                }
                case 1987891353: {
                    extension = new CrlEntryParser();
                    break;
                }
                default: {
                    extension = new Extension();
                    break;
                }
            }
            // valueStart receives the start of the whole extension element, contentStart the
            // content offset of its value element, and end the element's end.
            extension.certificate = this;
            extension.encoded = this.encoded;
            extension.oidStart = n5;
            extension.valueStart = n6;
            extension.contentStart = length;
            extension.end = next;
            extension.critical = b;
            // array, two ints, is handed over as scratch space.
            if (!extension.parse(array)) {
                throw new StoreException(2);
            }
            extensions[n4++] = extension;
            n2 = next;
        }
        this.extensions = extensions;
    }
    
    /**
     * Shallow copy: the array is new but the Extension objects are shared.
     */
    public Extension[] getExtensions() {
        if (this.extensions == null) {
            this.parseExtensions();
        }
        return (Extension[])this.extensions.clone();
    }
    
    /**
     * Linear search by getOid() string, returning the first match or null.
     */
    public Extension getExtension(final String s) {
        if (this.extensions == null) {
            this.parseExtensions();
        }
        final Extension[] extensions = this.extensions;
        for (int i = 0; i < extensions.length; ++i) {
            if (extensions[i].getOid().equals(s)) {
                return extensions[i];
            }
        }
        return null;
    }
    
    /**
     * Renders the DER element at n2: tags 12, 19 to 22, 26, 27 and 30 are decoded as characters,
     * anything else becomes upper-case hex of the contents. Mode n == 1 adds escaping for strings
     * and, for hex, a leading '#' with the whole element, header included. Returns a String when
     * sb is null; otherwise appends to sb and returns null.
     */
    public static String formatValue(final int n, final StringBuffer sb, final byte[] array, final int n2, final int[] array2) {
        final byte b = array[n2];
        int pos = readLength(array, n2, array2);
        final StringBuffer sb2 = (sb == null) ? new StringBuffer(array2[0] - pos) : sb;
        if (b == 12 || (b >= 19 && b <= 22) || b == 26 || b == 27 || b == 30) {
            String s = "";
            while (pos < array2[0]) {
                int n3;
                // Tag 12 is read as UTF-8: lead bytes 224 and up take three bytes, 192 to 223 two,
                // others one. E2 82 AC gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
                if (b == 12) {
                    n3 = (array[pos] & 0xFF);
                    if (n3 >= 224) {
                        n3 = (((n3 & 0xF) << 12) | ((array[pos + 1] & 0x3F) << 6) | (array[pos + 2] & 0x3F));
                        pos += 3;
                    }
                    else if (n3 >= 192 && n3 <= 240) {
                        n3 = (((n3 & 0x1F) << 6) | (array[pos + 1] & 0x3F));
                        pos += 2;
                    }
                    else {
                        ++pos;
                    }
                }
                else if (b == 30) {
                    // Tag 30 reads two bytes per character through CL3.readInt; the other string
                    // tags take one byte per character.
                    n3 = CL3.readInt(array, pos, 2);
                    pos += 2;
                }
                else {
                    n3 = (array[pos++] & 0xFF);
                }
                // In mode 1 a space that ends the value is prefixed with a backslash.
                if (n == 1 && (s.indexOf(n3) >= 0 || (n3 == 32 && pos == array2[0]))) {
                    sb2.append('\\');
                    sb2.append((char)n3);
                }
                else if (n == 1 && n3 >= 0 && n3 < 32) {
                    // In mode 1 remaining control characters become a backslash and two hex
                    // digits: 0x0A gives \0A.
                    sb2.append('\\');
                    sb2.append("0123456789ABCDEF".charAt(n3 >>> 4));
                    sb2.append("0123456789ABCDEF".charAt(n3 & 0xF));
                }
                else if (n3 < 0 || n3 >= 2097152) {
                    // Values below 0 or from 2097152 up are shown as '?'.
                    sb2.append('?');
                }
                else if (n3 < 65536) {
                    sb2.append((char)n3);
                }
                else {
                    sb2.append((char)(0xD800 | n3 >>> 10));
                    sb2.append((char)(0xDC00 | (n3 & 0x3FF)));
                }
                s = "";
            }
        }
        else {
            // shift alternates 4 and 0, so each byte yields its high then low nibble and pos
            // advances after the low one: 0x4F gives '4' then 'F'.
            int shift = 4;
            if (n == 1) {
                sb2.append('#');
                pos = n2;
            }
            while (pos < array2[0]) {
                sb2.append("0123456789ABCDEF".charAt(array[pos] >> shift & 0xF));
                if ((shift ^= 4) == 4) {
                    ++pos;
                }
            }
        }
        return (sb == null) ? sb2.toString() : null;
    }
    
    /**
     * Folds the contents of the element at n into an int as i = i * 61 + (i >>> 16) + byte, used
     * to recognise OIDs; array2[0] ends at the element's end. Contents 01 02 give 1, then 61 + 2 =
     * 63; empty contents give 0.
     */
    public static int computeHash(final byte[] array, final int n, final int[] array2) {
        int i = 0;
        for (int n2 = readLength(array, n, array2); n2 < array2[0]; i = i * 61 + (i >>> 16) + (array[n2++] & 0xFF)) {}
        return i;
    }
    
    /**
     * Parses a UTCTime (tag 23) or GeneralizedTime (tag 24) at n into a UTC Date, leaving
     * array2[0] at the element's end; other tags give code 2. fields holds year, month, day, hour,
     * minute, second, milliseconds, offset hours and offset minutes.
     */
    public static Date parseTime(final byte[] array, final int n, final int[] array2) {
        final int[] fields = new int[9];
        final byte tag = array[n];
        if (tag != 23 && tag != 24) {
            throw new StoreException(2);
        }
        int pos = readLength(array, n, array2);
        int digits;
        if (tag == 23) {
            digits = 2;
            // Preloading 19 lets the two year digits extend it, so 99 reads as 1999.
            fields[0] = 19;
        }
        else {
            digits = 4;
        }
        int sign = 1;
        int field = 0;
        do {
            final byte c = array[pos];
            // UTCTime has no fractions: after seconds, or when seconds are missing, it jumps to
            // the offset fields.
            if (tag == 23 && (field == 6 || (field == 5 && (c < 48 || c > 57)))) {
                field = 7;
            }
            // GeneralizedTime reads up to three fraction digits after '.' or ','; without them it
            // moves to the offset.
            if (tag == 24 && field == 6) {
                if (c != 46 && c != 44) {
                    ++field;
                }
                else {
                    digits = 3;
                    ++pos;
                }
            }
            if (field == 7) {
                // A '+' offset gets sign -1 because local time ahead of UTC must be subtracted;
                // '-' keeps 1, and any other character such as 'Z' ends parsing with zero offsets.
                if (c == 43) {
                    sign = -1;
                }
                else if (c != 45) {
                    break;
                }
                ++pos;
            }
            byte digit;
            // Reads up to the field's digit count, stopping early at a non-digit.
            while ((digit = array[pos]) >= 48 && digit <= 57) {
                fields[field] = fields[field] * 10 + (digit & 0xF);
                ++pos;
                if (--digits <= 0) {
                    break;
                }
            }
            // Pad fractional seconds to milliseconds.
            while (field == 6 && digits-- > 0) {
                fields[field] *= 10;
            }
            // The sign only differs from 1 for the two offset fields.
            fields[field++] *= sign;
            digits = 2;
        } while (field < 9);
        // Two-digit years below 50 belong to the next century: 49 becomes 2049, 50 stays 1950.
        if (tag == 23 && fields[0] < 1950) {
            fields[0] += 100;
        }
        // For months 1 and 2 the leap-day count uses the previous year, since that year's leap day
        // is not yet past.
        final int year = fields[0] + ((fields[1] <= 2) ? -1 : 0);
        // Days since the epoch: year 1970, month 1, day 1 gives 1 - 1 + (492 - 19 + 4) + 719050 -
        // 719527 = 0.
        final int days = fields[2] + Certificate2.MONTH_DAYS_OFFSET[fields[1]] + (year / 4 - year / 100 + year / 400) + fields[0] * 365 - 719527;
        // Offsets are added to hours and minutes, so +0530, stored as -5 and -30, moves the result
        // back five and a half hours.
        return new Date((((days * 24L + fields[3] + fields[7]) * 60L + fields[4] + fields[8]) * 60L + fields[5]) * 1000L + fields[6]);
    }
    
    /**
     * Writes time as a UTCTime when n is 23, or n is 0 with a year before 2050, else as a
     * GeneralizedTime, ending just before n2 like writeTlv, and returns the tag's offset. The
     * digits come from a UTC GregorianCalendar: year, month, day, hour, minute and second, two
     * digits each, then 'Z'.
     */
    public static final int writeTime(final Date time, final int n, final byte[] array, final int n2) {
        TimeZone defaultTimeZone;
        // Guards against a null zone lookup by building a zero-offset zone instead.
        if ((defaultTimeZone = TimeZone.getTimeZone("UTC")) == null) {
            defaultTimeZone = new SimpleTimeZone(0, "UTC");
        }
        final GregorianCalendar gregorianCalendar = new GregorianCalendar(defaultTimeZone);
        gregorianCalendar.setTime(time);
        final int value = gregorianCalendar.get(1);
        int n3;
        int n4;
        int n5;
        int field;
        // n5 is the content length: 12 digits + 'Z' = 13 for UTCTime, 14 + 'Z' = 15 for
        // GeneralizedTime, where field starts at -1 so one extra pass writes the century.
        if (n == 23 || (n == 0 && value < 2050)) {
            n3 = 23;
            n4 = value % 100;
            n5 = 13;
            field = 0;
        }
        else {
            n3 = 24;
            n4 = value / 100;
            n5 = 15;
            field = -1;
        }
        // Tag and length take two bytes, so start = n2 - (n5 + 2) puts 'Z' in the last byte before
        // n2.
        final int start = n2 - (n5 + 2);
        array[start] = (byte)n3;
        array[start + 1] = (byte)n5;
        int pos = start;
        while (true) {
            pos += 2;
            array[pos] = (byte)(48 + n4 / 10);
            array[pos + 1] = (byte)(48 + n4 % 10);
            if (++field == Certificate2.CALENDAR_FIELDS.length) {
                array[pos + 2] = 90;
                return start;
            }
            // Calendar months count from 0, hence +1 for field 1; % 100 keeps the year's last two
            // digits.
            n4 = (gregorianCalendar.get(Certificate2.CALENDAR_FIELDS[field]) + ((field == 1) ? 1 : 0)) % 100;
        }
    }
    
    /**
     * Scans a SEQUENCE of SEQUENCEs at n for the element whose first item hashes to n2. On a hit
     * array2[1] gets the optional BOOLEAN's content byte (0 when absent), array2[0] the value's
     * end, and the return is the value's content offset; 0 means not found. array2 needs at least
     * two slots.
     */
    public static int findTagValue(final byte[] array, final int n, final int n2, final int[] array2) {
        int length = readLength(array, n, array2);
        final int end = array2[0];
        while (length < end) {
            final int n3 = readLength(array, length, array2);
            length = array2[0];
            if (computeHash(array, n3, array2) != n2) {
                continue;
            }
            if (array[array2[0]] == 1) {
                array2[1] = array[readLength(array, array2[0], array2)];
            }
            else {
                array2[1] = 0;
            }
            return readLength(array, array2[0], array2);
        }
        return 0;
    }
    
    static {
        Certificate2.MONTH_DAYS_OFFSET = new int[] { 0, -1, 30, 58, 89, 119, 150, 180, 211, 242, 272, 303, 333 };
        Certificate2.CALENDAR_FIELDS = new int[] { 1, 2, 5, 11, 12, 13 };
        EMPTY_BYTES = "".getBytes();
        EMPTY_TEXT_BYTES = CL3.latin1Bytes("");
    }
    
}
