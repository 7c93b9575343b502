package unnamed;

import com.ibm.km.sslite.CL3;

import java.lang.reflect.Method;

/*************************************
  MscapiEntry is a Certificate2 enhancement for data from
  Microsoft(R) MSCAPI.
 *************************************/
public class MscapiEntry extends Certificate2 {

    // Blobs returned by MSCAPI when the certificate was stored
    public byte[][] blobs;

    /**
     * Provider name, key container name and key specifier that MSCAPI uses for signing and export.
     * They stay unset for entries read without a key pair.
     */
    public String provider;
    public String container;
    public int keySpec;

    /*************************************
     MscapiEntry implements convenient editing mechanisms to a
     Certificate flagged as coming from the Windows32(R) Certificate
     store.
     *************************************/
    public MscapiEntry(ObjectStore owner, byte[] certDer,
                       String nickname, byte[][] handles) {
        super(certDer, nickname);
        info = owner;
        blobs = handles;
    }

    /*************************************
     MscapiEntry(owner, publicKey, ...) creates an entry for a key
     pair held in a CSP.
     *************************************/
    public MscapiEntry(ObjectStore owner, CL3 publicKey,
                       String nickname, String provider, String container, int keySpec) {
        // This constructor leaves blobs null, so updateEntry passes null handles for such entries.
        super(publicKey, null, nickname);
        info = owner;
        this.provider = provider;
        this.container = container;
        this.keySpec = keySpec;
    }

    public static Class stringClass;

    /*************************************
     sign signs the hash of some data with the private key corresponding to
     this certificate.
     *************************************/
    public byte[] sign(byte[] hashData, int offset, int length, int padMode) {

        // Only entries holding a key pair can sign
        if (status != 2 && status != 5)
            throw new StoreException(1);

        // Only the low 16 bits select the hash, and 0 signs the data as given.
        int hashVal = padMode & 0xffff;

        // Hash ids must be 1 to 7. When bit 0x1000000 is set, only HASH_MD5_SHA1 is accepted.
        if (hashVal != 0) {

            // Reject unknown hash ids
            if ((hashVal & 0xfffffff8) != 0 ||
                ((padMode & 0x1000000) != 0 &&
                 hashVal != Certificate2.HASH_MD5_SHA1))
                throw new StoreException(1);

            hashData = CL3.digest(hashVal, 0, hashData, offset, length, null, 0);
            // The prepared data replaces the input, so signing covers all of it from index 0.
            offset = 0; length = hashData.length;
        }

        // Limits the privilege retry to one attempt.
        int tryIt = 0;

        while (true) {
            try {
                return MscapiKeyStore.signWithKey(hashData, offset, length, this,
                                                  hashVal == HASH_SHA1 ? 32772 :
                                                  (hashVal == HASH_MD5 ? 32771 :
                                                   32776));
            }
            catch (Throwable t) {

                if (tryIt == 0) {
                    tryIt = 1;

                    // Retry once after asking the Netscape privilege manager for access
                    if (t.getClass().getName().equals("netscape.security.AppletSecurityException")) {
                        try {
                            Class Manager =
                                Class.forName("netscape.security.PrivilegeManager");
                            if (stringClass == null)
                                stringClass = KeyStoreHelper.classForName("java.lang.String");
                            Method enableLink =
                                Manager.getMethod("enablePrivilege",
                                                  new Class[] { stringClass });
                            enableLink.invoke(Manager, new Object[] { "UniversalLinkAccess" });
                        }
                        catch (Exception e) {}
                        // Retries even if enabling the privilege failed; a second failure is then
                        // thrown.
                        continue;
                    }
                }
                // The error code comes from the two characters after "SSLRuntimeException", and
                // defaults to 15 otherwise.
                throw new StoreException(String.valueOf(t.getMessage()).startsWith("SSLRuntimeException") ?
                                         Integer.parseInt(t.getMessage().substring
                                                          (19, 21))
                                         : 15);
            }
        }
    }

    /*************************************
     Returns the private key of this entry, read from its CSP and split
     into its components.
     *****/
    public byte[] getPrivateKeyBytes() throws StoreException {
        if (status != 2 && status != 5)
            throw new StoreException(1);
        try {
            return MscapiKeyStore.exportPrivateKey(this);
        }
        catch (Throwable t) {
            throw new StoreException(String.valueOf(t.getMessage()).startsWith("SSLRuntimeException") ?
                                     Integer.parseInt(t.getMessage().substring
                                                      (19, 21))
                                     : 1);
        }
    }

    public synchronized int addRevocation(ParsedCertificate crl, boolean trusted, boolean throwOnFailure) {

        // Trusted revocations are rejected, and others go to the parent.
        if (trusted)
            throw new StoreException(1);
        return super.addRevocation(crl, trusted, throwOnFailure);
    }

}
