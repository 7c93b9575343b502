package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * PKCS#12 token, read and written through the JDK's PKCS12 KeyStore. publicAlgorithm protects the
 * certificates, privateAlgorithm the keys; codes -1 none, 0 RC4-128, 1 RC4-40, 2 3DES-168,
 * 3 2-key 3DES-112, 4 RC2-128, 5 RC2-40 (Pkcs12SettingsDialog).
 */
public class ConfigurableToken extends ObjectStore
{
/** JDK names of the PBE algorithms by code; the JDK has no 2-key 3DES. */
public static final String[] PBE_NAMES =
  { "PBEWithSHA1AndRC4_128", "PBEWithSHA1AndRC4_40", "PBEWithSHA1AndDESede", null,
    "PBEWithSHA1AndRC2_128", "PBEWithSHA1AndRC2_40" };
public int publicAlgorithm = 5;
public int privateAlgorithm = 2;
public int iterations = 2000;

/**
 * Error 2 for data that is not PKCS#12, 3 for a wrong password. Without a password only the
 * format is checked.
 */
public synchronized void load(byte[] pfx, String password)
{
  KeyStore ks;
  try {
    if (pfx.length<2 || pfx[0]!=0x30) throw new StoreException(2);
    ks = KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(pfx), password==null? null: password.toCharArray());
  }
  catch (StoreException e) {
    throw e;
  }
  catch (IOException e) {
    throw new StoreException(e.getCause() instanceof UnrecoverableKeyException? 3: 2);
  }
  catch (Exception e) {
    throw new StoreException(2);
  }
  if (password==null) return;
  try {
    for (java.util.Enumeration en = ks.aliases(); en.hasMoreElements();) {
      String alias = (String)en.nextElement();
      Certificate[] chain = ks.getCertificateChain(alias);
      if (ks.isKeyEntry(alias)) {
        Key key = ks.getKey(alias, password.toCharArray());
        Certificate2 entry = new Certificate2(chain!=null? chain[0].getEncoded(): null, key.getEncoded(), alias);
        entry.flags = chain!=null? 4: 8;
        lookupOrCopy(entry, alias);
        Certificate2 upper = null;
        for (int i = chain!=null? chain.length: 0; --i>0;) {
          Certificate2 c = lookupOrCopy(new Certificate2(chain[i].getEncoded(), null), null);
          if (c.issuerCert==null) c.issuerCert = upper;
          upper = c;
        }
        entry.issuerCert = upper;
      }
      else if (ks.isCertificateEntry(alias))
        lookupOrCopy(new Certificate2(ks.getCertificate(alias).getEncoded(), null), alias).flags |= 1;
    }
  }
  catch (StoreException e) {
    throw e;
  }
  catch (UnrecoverableKeyException e) {
    throw new StoreException(3);
  }
  catch (Exception e) {
    throw new StoreException(2);
  }
}
/**
 * The PFX of all entries with a key or a flag; a key needs its certificate. Error 23 for settings
 * the JDK cannot write (2-key 3DES, unencrypted keys).
 */
public synchronized byte[] exportBytes(String password)
{
  String keyAlg = privateAlgorithm>=0 && privateAlgorithm<PBE_NAMES.length? PBE_NAMES[privateAlgorithm]: null;
  String certAlg = publicAlgorithm==-1? "NONE":
    publicAlgorithm>=0 && publicAlgorithm<PBE_NAMES.length? PBE_NAMES[publicAlgorithm]: null;
  if (keyAlg==null || certAlg==null) throw new StoreException(23);
  synchronized (ConfigurableToken.class) {
    String[] props = { "keystore.pkcs12.certProtectionAlgorithm", "keystore.pkcs12.certPbeIterationCount",
                       "keystore.pkcs12.macIterationCount" };
    String[] old = new String[props.length];
    try {
      char[] pwd = password.toCharArray();
      KeyStore ks = KeyStore.getInstance("PKCS12");
      ks.load(null, null);
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      byte[] salt = new byte[20];
      for (int i = 0; i<objectCount; i++) {
        Certificate2 entry = objects[i];
        String alias = entry.name!=null? entry.name: "_"+i;
        if (entry.status==2) {
          int n = 0;
          for (Certificate2 c = entry; c!=null && n<10; c = c.issuerCert==c? null: c.issuerCert) n++;
          Certificate[] chain = new Certificate[n];
          Certificate2 c = entry;
          for (int k = 0; k<n; k++, c = c.issuerCert)
            chain[k] = cf.generateCertificate(new ByteArrayInputStream(c.encoded));
          PrivateKey key = KeyFactory.getInstance(entry.keyKind==1? "RSA": "DSA")
            .generatePrivate(new PKCS8EncodedKeySpec(entry.getSignedData()));
          new java.security.SecureRandom().nextBytes(salt);
          ks.setEntry(alias, new KeyStore.PrivateKeyEntry(key, chain),
                      new KeyStore.PasswordProtection(pwd, keyAlg, new PBEParameterSpec(salt, iterations)));
        }
        else if (entry.status==5)
          throw new StoreException(23);
        else if (entry.flags!=0)
          ks.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(entry.encoded)));
      }
      String[] values = { certAlg, Integer.toString(iterations), Integer.toString(iterations) };
      for (int i = 0; i<props.length; i++) {
        old[i] = Security.getProperty(props[i]);
        Security.setProperty(props[i], values[i]);
      }
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ks.store(bos, pwd);
      return bos.toByteArray();
    }
    catch (StoreException e) {
      throw e;
    }
    catch (Exception e) {
      throw new StoreException(1);
    }
    finally {
      for (int i = 0; i<props.length; i++)
        Security.setProperty(props[i], old[i]!=null? old[i]: "");
    }
  }
}
}
