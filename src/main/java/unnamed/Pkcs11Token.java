package unnamed;

import com.ibm.km.sslite.CL3;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Object;
import com.ibm.pkcs11.PKCS11Session;
import com.ibm.pkcs11.PKCS11Slot;
import com.ibm.pkcs11.PKCS11SlotInfo;
import com.ibm.pkcs11.nat.NativePKCS11;

import java.math.BigInteger;

/**
 * Object store backed by one PKCS #11 slot. Entries mirror token objects. The session field is
 * null until loadObjects succeeds, and the methods that use it depend on that.
 */
public class Pkcs11Token extends ObjectStore {
    public PKCS11Slot slot;
    public PKCS11Session session;

    /**
     * Create a PKCS11Token.  The token source string has the format of:
     *
     * 	/pathname/of/library[:token-name-or-index]
     *
     * Where "token-name-or-index" is either a substring of the token label,
     * as searched with String.indexOf(), or the corresponding decimal integer
     * slot index, or omitted for the first slot.  For the NSS softokn3
     * library the part after the colon names the configuration directory.
     */
    public Pkcs11Token(
	String src)
    {
	// The search starts at offset 2 so that a drive letter colon is not
	// taken as the separator.
	int colon = src.indexOf(':', 2);

	String tokenName = null;
	// A trailing colon with nothing after it is ignored, so "lib:" picks the first slot. For
	// example, "C:\p11.dll:2" skips the drive colon because the search starts at 2, giving library
	// "C:\p11.dll" and token "2".
	if (colon != -1) {
	    tokenName = colon < src.length() - 1 ? src.substring(colon + 1) : null;
	    src = src.substring(0, colon);
	}

	NativePKCS11 nativeLib = new NativePKCS11(src);

	try {
	    if (src.indexOf("softokn3") >= 0 && tokenName != null) {
		// NSS softokn3 takes its database directory as init parameter
		nativeLib.libInitialize("configdir='"+escapeQuotes(tokenName)+"'");
		// The directory has been passed to the library, so the name now becomes the label
		// substring to match below.
		tokenName = "NSS Certificate DB";
	    } else {
		nativeLib.libInitialize();
	    }
	} catch (PKCS11Exception e) {
	    if (e.getCode() != PKCS11Exception.CRYPTOKI_ALREADY_INITIALIZED) {
		throw e;
	    }
	}

	PKCS11Slot[] slotList = nativeLib.getSlotList(false);

	// -1 means no slot is chosen yet. It stays -1 when the name matches no label and is not a
	// number, which leads to the exception below.
	int slotIndex = tokenName != null ? -1 : 0;
	if (tokenName != null) {
	    // Try to match by name first
	    for (int i = 0; i < slotList.length; i++) {
		// Slots without a token are skipped before their token info is read. A label match wins
		// over an index, so a label containing "1" is chosen before slot 1.
		if (slotList[i].getInfo().tokenPresent() &&
			slotList[i].getTokenInfo().label().indexOf(tokenName) >= 0) {
		    slot = slotList[i];
		    return;
		}
	    }
	    // Try to parse as an index
	    try {
		slotIndex = Integer.parseInt(tokenName);
	    } catch (NumberFormatException e) {
	    }
	}

	if (slotIndex < 0 || slotIndex >= slotList.length) {
	    throw new TokenException(1);
	}

	// A slot chosen by index is not checked for a present token.
	slot = slotList[slotIndex];
    }

    /**
     * Human-readable information about the token.
     */
    public String toString()
    {
	PKCS11SlotInfo slotInfo = slot.getInfo();

	return slot.getPKCS11().getInfo() + "\n\n" +
	    slotInfo + "\n\n" +
	    (slotInfo.tokenPresent() ? slot.getTokenInfo().toString() : "No token present.");
    }

    public synchronized void close()
    {
	// This finalizes the whole library, not only this slot. Because slot is null afterwards, calls
	// that use it fail.
	slot.getPKCS11().libFinalize();
	slot = null;
    }

    public synchronized boolean isTokenPresent()
    {
	return slot.getInfo().tokenPresent();
    }

    public synchronized void changePin(String oldPin, String newPin)
    {
	session.setPIN(oldPin, newPin);
    }

    public synchronized void initPin(String soPin, String userPin)
    {
	// Refused while a loaded session exists, because the closeAllSessions in finally would close
	// that session too.
	if (session != null) {
	    throw new TokenException(1);
	}

	try {
	    // Serial read/write session (CKF_SERIAL_SESSION | CKF_RW_SESSION)
	    PKCS11Session session = slot.openSession(6, null, null);
	    // true == Security Officer
	    session.login(true, soPin);
	    session.initPIN(userPin);
	} finally {
	    // Closing the session immediately ensures the Security Officer
	    // is logged out again.
	    slot.closeAllSessions();
	}
    }

    public synchronized void changeSoPin(String soPin, String newPin)
    {
	if (session != null) {
	    throw new TokenException(1);
	}

	try {
	    // Serial read/write session (CKF_SERIAL_SESSION | CKF_RW_SESSION)
	    PKCS11Session session = slot.openSession(6, null, null);
	    // true == Security Officer
	    session.login(true, soPin);
	    session.setPIN(soPin, newPin);
	} finally {
	    // Closing the session immediately ensures the Security Officer
	    // is logged out again.
	    slot.closeAllSessions();
	}
    }

    // Returns 0 if the PIN is locked, 1 on the final try, 2 if the retry
    // count is low and 3 otherwise.
    public synchronized int getTokenPinStatus(boolean forSoPin)
    {
	int flags = slot.getTokenInfo().flags();

	if (forSoPin) {
	    // Locked is tested before final try and count low, so the most severe flag wins when
	    // several are set.
	    if ((flags & 0x400000) != 0) { // CKF_SO_PIN_LOCKED
		return 0;
	    }
	    if ((flags & 0x200000) != 0) { // CKF_SO_PIN_FINAL_TRY
		return 1;
	    }
	    if ((flags & 0x100000) != 0) { // CKF_SO_PIN_COUNT_LOW
		return 2;
	    }
	} else {
	    if ((flags & 0x40000) != 0) { // CKF_USER_PIN_LOCKED
		return 0;
	    }
	    if ((flags & 0x20000) != 0) { // CKF_USER_PIN_FINAL_TRY
		return 1;
	    }
	    if ((flags & 0x10000) != 0) { // CKF_USER_PIN_COUNT_LOW
		return 2;
	    }
	}

	return 3;
    }

    // The *Unsafe methods extend the corresponding base class methods with
    // the changes to the token objects.
    public synchronized /*unsafe*/ void removeUnsafe(Certificate2 cert) throws TokenException
    {
	super.removeUnsafe(cert);
	// Every entry in this store must be a TokenKey. Each field is cleared after its object is
	// destroyed, so a later call does not destroy it again.
	TokenKey tokenKey = (TokenKey) cert;
	if (tokenKey.keyObject != null) {
	    tokenKey.keyObject.destroy();
	    tokenKey.keyObject = null;
	}
	if (tokenKey.certObject != null) {
	    tokenKey.certObject.destroy();
	    tokenKey.certObject = null;
	}
    }

    public /*unsafe*/ void setFlagsUnsafe(Certificate2 cert, int flags) throws TokenException
    {
	int prevFlags = cert.flags;
	super.setFlagsUnsafe(cert, flags);
	// Only bits 0 and 1, the ones prefixLabelFlags reads, trigger a relabel. For example, 1 to 3
	// gives xor 2, so the label is rewritten; 1 to 5 gives xor 4, so it is not.
	if (((prevFlags ^ flags) & 3) != 0) {
	    // Rewrite the label so that its trust type prefix matches the
	    // new flags.
	    setLabelUnsafe(cert, cert.name);
	}
    }

    public synchronized /*unsafe*/ void setLabelUnsafe(Certificate2 cert, String name) throws TokenException
    {
	// The token label carries a flag prefix, while the base class keeps the plain name.
	super.setLabelUnsafe(cert, name);
	TokenKey tokenKey = (TokenKey) cert;
	if (tokenKey.certObject != null) {
	    tokenKey.certObject.setAttributeValue(3 /* CKA_LABEL */, prefixLabelFlags(name, tokenKey));
	}
	if (tokenKey.keyObject != null) {
	    tokenKey.keyObject.setAttributeValue(3 /* CKA_LABEL */, prefixLabelFlags(name, tokenKey));
	}
    }

    public synchronized Certificate2 lookupOrCopy(Certificate2 src, String name) throws TokenException
    {
	return findOrCopy(src, name, false);
    }

    public Certificate2 locate(ParsedCertificate crl, boolean keep)
	    throws TokenException
    {
	if (keep) {
	    // A CRL to keep with the store is not supported here.
	    throw new TokenException(1);
	}

	return super.locate(crl, false);
    }

    public synchronized void loadObjects(String userPin)
    {
	// Drop any sessions and entries left over from before; the state is
	// rebuilt below.
	slot.closeAllSessions();
	objectCount = 0;

	try {
	    // Serial read/write session (CKF_SERIAL_SESSION | CKF_RW_SESSION),
	    // logged in as user only if a PIN is given.
	    session = slot.openSession(6, null, null);
	    if (userPin != null) {
		session.login(false, userPin);
	    }

	    Object[] certObjs = null;
	    Object[] certIds = null;
	    int certObjCount = 0;

	    Object[] keyObjs = null;
	    Object[] keyIds = null;
	    int keyObjCount = 0;

	    attrCount = 0;

	    // Collect X.509 certificates and RSA private keys with their
	    // CKA_ID values, which are used below to pair them up.  Data
	    // objects are stored as entries right away.
	    session.findObjectsInit(null, null);

	    PKCS11Object obj;
	    while ((obj = session.findObject()) != null) {
		// Only objects stored on the token
		if (!obj.getBoolAttributeValue(1 /* CKA_TOKEN */)) {
		    continue;
		}

		int objClass = obj.getIntAttributeValue(0 /* CKA_CLASS */);
		if (objClass == PKCS11Object.CERTIFICATE.intValue()) {
		    int certType = obj.getIntAttributeValue(128 /* CKA_CERTIFICATE_TYPE */);
		    // Save certificate objects to read values from more below
		    if (certType != PKCS11Object.X_509.intValue()) {
			continue;
		    }
		    certObjs = growArray(certObjs, certObjCount+1, +8);
		    certObjs[certObjCount] = obj;
		    certIds = growArray(certIds, certObjCount+1, +8);
		    certIds[certObjCount++] =
			    obj.getByteArrayAttributeValue(258 /* CKA_ID */);
		} else if (objClass == PKCS11Object.PRIVATE_KEY.intValue()) {
		    int keyType = obj.getIntAttributeValue(256 /* CKA_KEY_TYPE */);
		    if (keyType != PKCS11Object.RSA.intValue()) {
			continue;
		    }
		    keyObjs = growArray(keyObjs, keyObjCount+1, +8);
		    keyObjs[keyObjCount] = obj;
		    keyIds = growArray(keyIds, keyObjCount+1, +8);
		    keyIds[keyObjCount++] =
			    obj.getByteArrayAttributeValue(258 /* CKA_ID */);
		} else if (objClass == PKCS11Object.DATA.intValue()) {
		    super.putEntry(
			    obj.getStringAttributeValue(3 /* CKA_LABEL */),
			    obj.getByteArrayAttributeValue(16 /* CKA_APPLICATION */),
			    obj.getByteArrayAttributeValue(17 /* CKA_VALUE */));
		    // The base putEntry is used so that no second token object is created. The last slot
		    // of the group it just appended is then set to the existing object.
		    super.attributes[super.attrCount-1] = obj;
		}
	    }

	    session.findObjectsFinal();

	    int i, j;

	    // Join keys to certificates, remember certificates without keys
	    for (i = 0; i < certObjCount; i++) {
		PKCS11Object certObject = (PKCS11Object) certObjs[i];
		String label = certObject.getStringAttributeValue(3 /* CKA_LABEL */);
		byte[] encoded = certObject.getByteArrayAttributeValue(17 /* CKA_VALUE */);
		for (j = 0; j < keyObjCount; j++) {
		    byte[] id1, id2;
		    // Objects without a CKA_ID never pair. A key is cleared after its first match, so it
		    // pairs with at most one certificate.
		    if ((id1 = (byte[]) certIds[i]) != null && (id2 = (byte[]) keyIds[j]) != null &&
			    id1.length == id2.length &&
			    CL3.regionMatches(id1, 0, id2, 0, id1.length)) {
			TokenKey key =
			    new TokenKey(
				this,
				certObject,
				stripFlagPrefix(label),
				encoded,
				(PKCS11Object) keyObjs[j]);

			// Flags 4 marks a certificate with a key, 8 marks a key alone, and 0, 1 or 2 marks a
			// certificate alone, as read from the label prefix.
			key.flags = 4;

			addObject(key);

			// Mark key objects pointed to by certificates
			keyIds[j] = null;
			keyObjs[j] = null;
			break;
		    }
		}
		// j equals keyObjCount only when no key matched and the loop ran to the end.
		if (j == keyObjCount) {
		    int flags = 1;
		    if (label != null && label.length() > 0) {
			char c = label.charAt(0);
			// A 0x81 prefix gives flags 2 and 0x83 gives flags 0. Any other first char of 0x80 or
			// above keeps flags 1 but is still stripped.
			if (c >= 0x80) {
			    if (c == 0x81) {
				flags = 2;
			    } else if (c == 0x83) {
				flags = 0;
			    }
			    label = stripFlagPrefix(label);
			}
		    }
		    Certificate2 cert =
			new TokenKey(
			    this,
			    certObject,
			    label,
			    encoded);
		    cert.flags = flags;
		    addObject(cert);
		}
	    }

	    // Add unmatched key objects as well
	    for (i = 0; i < keyObjCount; i++) {
		if (keyObjs[i] == null) {
		    continue;
		}
		PKCS11Object keyObject = (PKCS11Object) keyObjs[i];
		String label = stripFlagPrefix(keyObject.getStringAttributeValue(3 /* CKA_LABEL */));
		Certificate2 cert =
		    new TokenKey(
			this,
			label,
			keyObject);
		cert.flags = 8;
		addObject(cert);
	    }
	} catch (PKCS11Exception e) {
	    slot.closeAllSessions();
	    session = null;
	    objectCount = 0;
	    throw e;
	}
    }

    /**
     * Closes all sessions and drops the loaded entries.
     */
    public synchronized void reset()
    {
	slot.closeAllSessions();
	session = null;
	objectCount = 0;
    }

    public synchronized byte[] getRandomBytes(int n)
    {
	try {
	    byte[] bytes = new byte[n];
	    // Any failure, including a null session, yields null instead of an exception.
	    session.generateRandom(bytes, 0, n);
	    return bytes;
	} catch (Throwable e) {
	    return null;
	}
    }

    public synchronized Certificate2 createKey(
	int keyKind, int keySize, byte[] expoBytes, String label)
    {
	// Only keyKind 1 is accepted, with an exponent that is absent, {0x03} or {0x01,0x00,0x01}. A
	// null exponent means 65537.
	if ((keyKind != 1)
		|| (expoBytes != null && expoBytes.length != 1 && expoBytes.length != 3)
		|| (expoBytes != null && expoBytes.length == 1 && expoBytes[0] != 0x03)
		|| (expoBytes != null && expoBytes.length == 3 && (expoBytes[0] != 0x01 || expoBytes[1] != 0x00 || expoBytes[2] != 0x01))) {
	    throw new TokenException(1);
	}

	int[] pubAttributeTypes = new int[] {
	    3,		// CKA_LABEL
	    289,	// CKA_MODULUS_BITS
	    290,	// CKA_PUBLIC_EXPONENT
	    1		// CKA_TOKEN
	};

	Object[] pubAttributeObjects = new Object[] {
	    prefixLabelFlags(label, null),
	    new Integer(keySize),
	    expoBytes != null && expoBytes.length == 1 ? BigInteger.valueOf(3) : BigInteger.valueOf(65537),
	    PKCS11Object.FALSE
	};

	int[] privAttributeTypes = new int[] {
	    3,		// CKA_LABEL
	    259,	// CKA_SENSITIVE
	    1,		// CKA_TOKEN
	    2,		// CKA_PRIVATE
	    264		// CKA_SIGN
	};

	Object[] privAttributeObjects = new Object[] {
	    prefixLabelFlags(label, null),
	    PKCS11Object.TRUE,
	    PKCS11Object.TRUE,
	    PKCS11Object.TRUE,
	    PKCS11Object.TRUE
	};

	PKCS11Object[] newKey = session.generateKeyPair(
	    0,	// CKM_RSA_PKCS_KEY_PAIR_GEN
	    null,
	    pubAttributeTypes,
	    pubAttributeObjects,
	    privAttributeTypes,
	    privAttributeObjects);

	// The private key's CKA_ID is derived from the modulus, so that a
	// certificate for it can be paired with it later on.
	BigInteger mod = newKey[0].getBigIntegerAttributeValue(
		288 /* CKA_MODULUS */);

	// The same 20-byte ID of the modulus that findOrCopy computes, so a later certificate for this
	// key can find it.
	newKey[1].setAttributeValue(258 /* CKA_ID */, toPaddedBytes20(mod));

	TokenKey key =
	    new TokenKey(
		this,
		label,
		newKey[1]);

	key.flags = 8;

	return addObject(key);
    }

    public void putEntry(String label, byte[] application, byte[] value)
    {
	// Removes the old object if found so we don't leak it.
	removeDataEntry(label);

	// Each entry takes four slots: label, copy of application, copy of value, token object.
	// Application and value must not be null.
	attributes = growArray(attributes, attrCount, 4+8);

	attributes[attrCount  ] = label;
	attributes[attrCount+1] = application.clone();
	attributes[attrCount+2] = value.clone();
	attributes[attrCount+3] = createDataObject(label, application, value);

	attrCount += 4;
    }

    public void removeDataEntry(String label)
    {
	int i;

	if ((i = super.indexOf(label)) < 0) {
	    return;
	}

	((PKCS11Object)attributes[i+3]).destroy();

	// attrCount drops by 4 first, so the count copied is the slots after the removed group. For
	// example, attrCount 12 and i 4 become attrCount 8, and slots 8 to 11 move to 4 to 7.
	System.arraycopy(attributes, i + 4, attributes, i, (attrCount -= 4) - i);
    }

    public PKCS11Object createCertificateObject(
	    Certificate2 cert, String name)
    {
	int[] attributes = new int[] {
	    0,		// CKA_CLASS
	    128,	// CKA_CERTIFICATE_TYPE
	    1,		// CKA_TOKEN
	    258,	// CKA_ID
	    3,		// CKA_LABEL
	    257,	// CKA_SUBJECT
	    129,	// CKA_ISSUER
	    130,	// CKA_SERIAL_NUMBER
	    17,		// CKA_VALUE
	};

	Object[] attributeValues = new Object[] {
	    PKCS11Object.CERTIFICATE,
	    PKCS11Object.X_509,
	    PKCS11Object.TRUE, // TOKEN
	    toPaddedBytes20(cert.getModulus()),
	    name,
	    cert.getSubject().toBytes(),
	    cert.getIssuer().toBytes(),
	    encodeDerInteger(cert.getSerialNumber()),
	    cert.encoded
	};

	if (name == null || name.length() == 0) {
	    attributes[4] = -1;
	}

	return session.createObject(attributes, attributeValues);
    }

    public PKCS11Object createDataObject(
	    String label, byte[] application, byte[] value)
    {
	int[] attributes = new int[] {
	    0,		// CKA_CLASS
	    1,		// CKA_TOKEN
	    2,		// CKA_PRIVATE
	    16,		// CKA_APPLICATION
	    3,		// CKA_LABEL
	    17		// CKA_VALUE
	};

	Object[] attributeValues = new Object[] {
	    PKCS11Object.DATA,
	    PKCS11Object.TRUE, // TOKEN
	    PKCS11Object.TRUE, // PRIVATE
	    application,
	    label,
	    value
	};

	if (label == null || label.length() == 0) {
	    attributes[4] = -1;
	}

	return session.createObject(attributes, attributeValues);
    }

    public PKCS11Object createPrivateKeyObject(
	Certificate2 cert, String label)
    {
	int[] attributes = new int[] {
		0,	// CKA_CLASS
		256,	// CKA_KEY_TYPE
		1,	// CKA_TOKEN
		2,	// CKA_PRIVATE
		259,	// CKA_SENSITIVE
		3,	// CKA_LABEL
		258,	// CKA_ID
		288,	// CKA_MODULUS
		290,	// CKA_PUBLIC_EXPONENT
		291,	// CKA_PRIVATE_EXPONENT
		292,	// CKA_PRIME_1
		293,	// CKA_PRIME_2
		294,	// CKA_EXPONENT_1
		295,	// CKA_EXPONENT_2
		296	// CKA_COEFFICIENT
	};

	// getPrivateKeyIntegers must return at least 8 values, in the order of the attributes below.
	// CKA_ID is derived from the modulus, as in createKey.
	BigInteger[] i = cert.getPrivateKeyIntegers();
	Object[] attributeValues = new Object[] {
	    PKCS11Object.PRIVATE_KEY,
	    PKCS11Object.RSA,
	    PKCS11Object.TRUE, // TOKEN
	    PKCS11Object.TRUE, // PRIVATE
	    PKCS11Object.TRUE, // SENSITIVE
	    label,
	    toPaddedBytes20(i[0]),
	    i[0],	// CKA_MODULUS
	    i[1],	// CKA_PUBLIC_EXPONENT
	    i[2],	// CKA_PRIVATE_EXPONENT
	    i[3],	// CKA_PRIME_1
	    i[4],	// CKA_PRIME_2
	    i[5],	// CKA_EXPONENT_1
	    i[6],	// CKA_EXPONENT_2
	    i[7],	// CKA_COEFFICIENT
	};

	if (label == null || label.length() == 0) {
	    attributes[5] = -1;
	}

	return session.createObject(attributes, attributeValues);
    }

    //
    // -- Conversion Utilities --------------------------------------------
    //

    // Derives a 20 byte identifier from the magnitude of the integer.
    public static byte[] toPaddedBytes20(BigInteger bigInteger)
    {
	byte[] inBytes  = bigInteger.toByteArray();
	byte[] outBytes = new byte[20];

	int n = 0;
	// toByteArray is two's complement, so 255 gives {0x00,0xFF} and the sign byte is skipped. Only
	// zero bytes are skipped. The result is always 20 bytes.
	while (n < inBytes.length && inBytes[n] == 0) {
	    ++n;
	}

	CL3.sha1(null, inBytes, n, inBytes.length - n, outBytes, 0);

	return outBytes;
    }

    public static String prefixLabelFlags(String label, Certificate2 cert)
    {
	if (label == null) {
	    label = "";
	}
	// Only status-0 entries get a prefix: 0x81 when bit 1 is set, 0x83 when bit 0 is clear. A null
	// label becomes "".
	if (cert != null && cert.status == 0) {
	    if ((cert.flags & 2) != 0) {
		return (char) 0x81 + label;
	    }
	    if ((cert.flags & 1) == 0) {
		return (char) 0x83 + label;
	    }
	}
	return label;
    }

    public static byte[] encodeDerInteger(byte[] data)
    {
	// Only the short DER length form is written, so data is limited to 127 bytes. For example,
	// {0x05} gives {0x02,0x01,0x05}.
	if (data.length > 127) {
	    throw new TokenException(2);
	}
	byte[] retval = new byte[data.length + 2];
	retval[0] = 0x02;
	retval[1] = (byte) data.length;
	System.arraycopy(data, 0, retval, 2, data.length);
	return retval;
    }

    // Escapes backslashes and single quotes for the quoted NSS configdir
    // parameter.
    public static String escapeQuotes(String in)
    {
	StringBuffer ret = new StringBuffer(64);
	for (int i = 0; i < in.length(); i++) {
	    char c = in.charAt(i);
	    if (c == '\\' || c == '\'') {
		ret.append('\\');
	    }
	    ret.append(c);
	}
	return ret.toString();
    }

    public static String stripFlagPrefix(String label)
    {
	if (label != null && label.length() > 0) {
	    char c = label.charAt(0);
	    // Any first char of 0x80 or above counts as a prefix and is dropped.
	    if (c >= 0x80) {
		label = label.substring(1);
	    }
	}
	return label;
    }

    public synchronized Certificate2 findOrCopy(
	Certificate2 src, String name, boolean existingOnly)
	    throws TokenException
    {
	// Rejects null, entries of this store, keyKind other than 1, and sources with a status other
	// than 0 when existingOnly is set or the source is a TokenKey.
	if (src == null || src.info == this ||
		src.keyKind != 1 ||
		(src.status != 0 &&
		    ((src instanceof TokenKey) || existingOnly))) {
	    throw new TokenException(1);
	}

	int i;

	for (i = objectCount; --i >= 0;) {
	    if (src.sameEncoding(objects[i])) {
		return objects[i];
	    }
	}

	// A certificate whose ID matches a key-only entry (status 5) replaces that entry with a pair
	// that reuses the key object.
	if (src.status == 0) {
	    byte[] id = toPaddedBytes20(src.getModulus());
	    byte[] otherId = null;
	    for (i = objectCount; --i >= 0;) {
		TokenKey tokenKey = (TokenKey) objects[i];
		if (tokenKey.status != 5) {
		    continue;
		}
		otherId = tokenKey.keyObject.getByteArrayAttributeValue(258 /* CKA_ID */);
		if (otherId != null && otherId.length == id.length &&
			CL3.regionMatches(otherId, 0, id, 0, otherId.length)) {
		    // Remove key from collection
		    if (i != --objectCount) {
			System.arraycopy(objects, i + 1,
				objects, i, objectCount - i);
		    }
		    TokenKey key = new TokenKey(
			    this,
			    createCertificateObject(src, prefixLabelFlags(name, null)),
			    name,
			    src.encoded,
			    tokenKey.keyObject);
		    key.flags = 4;
		    addObject(key);
		    tokenKey.info = null;

		    return key;
		}
	    }
	}

	if (existingOnly) {
	    // Only looking up, not copying.
	    return null;
	}

	Certificate2 key = src;
	switch (src.status) {
	    case 0:
		key = new TokenKey(
			this,
			createCertificateObject(src, prefixLabelFlags(name, null)),
			name,
			src.encoded);
		break;

	    case 2:
		{
		    // The key is created first and destroyed if the certificate fails, so no unpaired key
		    // is left behind.
		    PKCS11Object keyObject = createPrivateKeyObject(src, prefixLabelFlags(name, null));
		    PKCS11Object certObject;
		    try {
			certObject = createCertificateObject(src, prefixLabelFlags(name, null));
		    } catch (RuntimeException e) {
			try {
			    keyObject.destroy();
			} catch (Throwable t) {
			    // ignored, the original exception is rethrown
			}
			throw e;
		    }
		    key = new TokenKey(
			    this,
			    certObject,
			    name,
			    src.encoded,
			    keyObject);
		}
		key.flags = 4;
		break;

	    case 5:
		key = new TokenKey(
			this,
			name,
			createPrivateKeyObject(src, prefixLabelFlags(name, null)));
		key.flags = 8;
		break;

	    default:
		// Other statuses (a bare public key) have no token object, and every entry here is a TokenKey.
		throw new TokenException(1);
	}

	return addObject(key);
    }
}
