package unnamed;

import com.ibm.km.sslite.CL3;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;

/**
 * An entry of a Pkcs11Token: a certificate object, a private-key object, or both, paired by CKA_ID.
 * The private key never leaves the token, so signing runs on the token through the store's session.
 */
public class TokenKey extends Certificate2 {

    // The private-key object, or null for a certificate alone
    public PKCS11Object keyObject;

    // The certificate object, or null for a key alone
    public PKCS11Object certObject;

    // DigestInfo prefixes of MD2, MD5 and SHA-1, indexed by hash id; the 36-byte hash goes as it is
    private static final byte[][] DIGEST_INFO = {
        null,
        { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 2, 5, 0, 4, 16 },
        { 48, 32, 48, 12, 6, 8, 42, -122, 72, -122, -9, 13, 2, 5, 5, 0, 4, 16 },
        { 48, 33, 48, 9, 6, 5, 43, 14, 3, 2, 26, 5, 0, 4, 20 },
        {}
    };

    /**
     * A certificate with its private key (status 2), or a certificate alone (status 0) when
     * keyObj is null.
     */
    public TokenKey(ObjectStore owner, PKCS11Object certObj, String label, byte[] certDer,
                    PKCS11Object keyObj) {
        super(certDer, label);
        info = owner;
        certObject = certObj;
        keyObject = keyObj;
        status = keyObj != null ? 2 : 0;
    }

    public TokenKey(ObjectStore owner, PKCS11Object certObj, String label, byte[] certDer) {
        this(owner, certObj, label, certDer, null);
    }

    /**
     * A private key alone (status 5); its public key comes from the key object's modulus and
     * public exponent.
     */
    public TokenKey(ObjectStore owner, String label, PKCS11Object keyObj) {
        super(publicKeyOf(keyObj), null, label);
        info = owner;
        keyObject = keyObj;
    }

    private static CL3 publicKeyOf(PKCS11Object keyObj) {
        byte[] spki = CL3.encodeRsaPublicKey(new BigInteger[] {
            keyObj.getBigIntegerAttributeValue(288 /* CKA_MODULUS */),
            keyObj.getBigIntegerAttributeValue(290 /* CKA_PUBLIC_EXPONENT */) });
        return CL3.importKey(CL3.FORMAT_SPKI, spki, 0, spki.length);
    }

    /**
     * Signs on the token with CKM_RSA_PKCS. As in MscapiEntry, the low 16 bits of padMode name
     * the hash (0 signs the data as given); the hash is wrapped in its DigestInfo.
     */
    public byte[] sign(byte[] data, int offset, int length, int padMode) {
        if (keyObject == null || !(info instanceof Pkcs11Token))
            throw new StoreException(1);

        int hashVal = padMode & 0xffff;
        if (hashVal != 0) {
            if ((hashVal & 0xfffffff8) != 0 || hashVal > HASH_MD5_SHA1 ||
                ((padMode & 0x1000000) != 0 && hashVal != HASH_MD5_SHA1))
                throw new StoreException(1);
            byte[] prefix = DIGEST_INFO[hashVal];
            byte[] hash = CL3.digest(hashVal, 0, data, offset, length, null, 0);
            data = new byte[prefix.length + hash.length];
            System.arraycopy(prefix, 0, data, 0, prefix.length);
            System.arraycopy(hash, 0, data, prefix.length, hash.length);
            offset = 0;
            length = data.length;
        }
        try {
            return ((Pkcs11Token)info).session.sign(1 /* CKM_RSA_PKCS */, keyObject, data, offset, length);
        } catch (RuntimeException e) {
            throw new StoreException(15);
        }
    }
}
