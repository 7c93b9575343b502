/*
 * Moves keys and certificates between a java.security.KeyStore and the object list inherited from
 * ObjectStore. importKeyStore turns key entries into entries that carry the key and link their
 * chain through issuerCert, and it merges plain certificates through lookupOrCopy. exportKeyStore
 * builds a new store of the held store's type from those objects and then holds it. Both methods
 * keep their password in value, while each entry's password comes from getValue. getPrivateKey
 * reads from keyStore, so an import must come first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Enumeration;

public class CertificateStore extends ObjectStore
{
public static long startTime = System.currentTimeMillis();
public KeyStore keyStore;
public String provider;

/**
 * Returns null for a null password or a key that is not private. A wrong password gives error 4,
 * an unloaded store error 2, an unknown algorithm error 23, and any other failure error 3.
 */
public PrivateKey getPrivateKey(String id, String pwd)
{
  try {
    return pwd==null? null: (PrivateKey)keyStore.getKey(id, pwd.toCharArray());
  }
  catch (ClassCastException e){
    return null;
  }
  catch (UnrecoverableKeyException e) {
    throw new StoreException(4);
  }
  catch (KeyStoreException e) {
    throw new StoreException(2);
  }
  catch (NoSuchAlgorithmException e) {
    throw new StoreException(23);
  }
  catch (Exception e) {
  }
  throw new StoreException(3);
}
public synchronized void importKeyStore(KeyStore ks, String pwd, String provName) throws StoreException
{
  Enumeration en;
  String alias;
  PrivateKey key;
  Certificate2 entry;
  Certificate[] chain;
  byte[] certDer;
  int i;

  value = pwd;
  try {
    objectCount = 0;
    provider = provName;
    // A provider that is not registered yet is created from its class name and added for the whole
    // JVM; its keys are then used through its name.
    if (provName!=null && Security.getProvider(provName)==null) {
      Provider p = (Provider)Class.forName(provName).newInstance();
      Security.addProvider(p);
      provider = p.getName();
    }
      
    keyStore = ks;
    for (en = ks.aliases(); en.hasMoreElements();) {
      alias = (String) en.nextElement();
      if (ks.isKeyEntry(alias)) {
        // The key's password comes from getValue, which SingleKeyStore answers with the store
        // password set above.
        pwd = (String)getValue(alias, true);
        // Keys that cannot be read this way are skipped silently.
        if ((key = getPrivateKey(alias, pwd))==null) continue;

        // JCEKS gives an empty chain for a key without certificate.
        if ((chain = ks.getCertificateChain(alias))!=null && chain.length==0) chain = null;
        certDer = chain != null ? chain[0].getEncoded() : null;
        // With no provider, a PKCS#8 key is kept only as bytes. Any other key keeps its object and
        // sets provider to the key store's provider, so every later key takes the else branch.
        if (provider==null) {
          try {
            String format = key!=null ? key.getFormat().toUpperCase() : null;
            if (format!=null && (format.equals("PKCS#8") || format.equals("PKCS8")))
              entry = new Certificate2(certDer, key.getEncoded(), null);
            else
              throw new Exception();
          }
          catch (Exception ignored) {
            provider = ks.getProvider().getName();
            entry = new PrivateKeyEntry(certDer, null, key);
          }
        }
        else
          entry = new PrivateKeyEntry(certDer, null, key);
        
        // Flag 4 marks a key with a chain and flag 8 one without; exportKeyStore reads them back.
        entry.flags = chain!=null? 4: 8;
        // add entry
        for (i = objectCount; --i>=0 && !entry.sameEncoding(objects[i]); ) ;
        if (i<0)
          addObject(entry);
        else {
          // The merged certificate is still exported as a certificate entry (flag 1), and its old
          // name becomes that entry's alias.
          entry.flags = entry.flags|1;
          entry.algorithmName = objects[i].name;
          objects[i] = entry;
        }
        entry.info = this;
        entry.name = alias;
        entry.description = pwd;
        // The chain is linked through issuerCert, which exportKeyStore follows.
        Certificate2 upper = null;
        if (chain!=null)
          for (i=chain.length; --i>0;) {
            Certificate2 c = lookupOrCopy(new Certificate2(chain[i].getEncoded(), null), null);
            if (c.issuerCert==null) c.issuerCert = upper;
            upper = c;
          }
        entry.issuerCert = upper;
      }
      else {
        entry = lookupOrCopy(new Certificate2(ks.getCertificate(alias).getEncoded(), null), alias);
        entry.flags |= 1;
        if (entry.name==null) entry.name = alias;
      }
    }
  }
  catch (KeyStoreException e) {
    throw new StoreException(2);
  }
  catch (StoreException e) {
    throw e;
  }
  catch (Exception e) {
    throw new StoreException(1);
  }
}
public synchronized void loadKeyStore(KeyStore ks, String pwd) throws StoreException
{
  importKeyStore(ks, pwd, null);
}
public synchronized KeyStore exportKeyStore(String pwd) throws StoreException
{
  Certificate2 entry;
  // Seeds aliases for unnamed entries as the time in base 36, counted up on each use so the
  // aliases differ.
  long nextTime = System.currentTimeMillis();
  KeyStore ks;
  String alias;
  int i; int flags;
  Certificate[] chain;

  value = pwd;
  try {
    ks = KeyStore.getInstance(keyStore.getType());
    ks.load(null, pwd.toCharArray());

    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    for (i = objectCount; --i>=0;) {
      entry = objects[i];
      // Only flags 1, 4 and 8 may be set; any other bit fails the export with error 1.
      if (((flags=entry.flags) & ~0xd)!=0) throw new Exception();
      alias = entry.name;
      if (alias==null) alias="_"+Long.toString(nextTime++, 36);
      if ((flags & 0xc)!=0) {
        // The key is rebuilt from its PKCS#8 bytes; keyKind 1 means RSA and anything else means
        // DSA.
        final byte[] keyData = entry.getPrivateKeyBytes();
        final String keyAlgorithm = entry.keyKind==1? "RSA": "DSA";
        // A key of the provider, as JCEKS serializes the key object it seals.
        final PrivateKey key = KeyFactory.getInstance(keyAlgorithm).generatePrivate(new PKCS8EncodedKeySpec(keyData));
        chain = null;
        if ((flags & 4)!=0) {
          Certificate2 issuer = entry;
          int n=0;
          // Counts links until a null issuer or an entry linked to itself: entry, CA and a
          // self-linked root give n=3.
          while (true) {
            n++;
            if (issuer.issuerCert==issuer) break;
            if ((issuer = issuer.issuerCert)==null) break;
          }
          chain = new Certificate[n];
          issuer = entry;
          int k=0;
          do {
            chain[k] = cf.generateCertificate(new ByteArrayInputStream(issuer.encoded));
            issuer = issuer.issuerCert;
          } while (++k<n);
        }
        ks.setKeyEntry( alias, 
                        key,
                        ((String)getValue(entry, false)).toCharArray(),
                        chain!=null?chain:new Certificate[0]);
      }
      if ((flags & 1)!=0){
        // The key's certificate needs an alias of its own: the name it had before the import
        // merged it, or else the key alias plus " CA".
        if ((flags & 4)!=0)
          alias = entry.algorithmName==null? alias+" CA": entry.algorithmName;
        ks.setCertificateEntry(alias, cf.generateCertificate(new ByteArrayInputStream(entry.encoded)));
      }
    }
    return this.keyStore = ks;
  }
  catch (Exception ignored) {
  }
  throw new StoreException(1);
}
public Certificate2 locate(ParsedCertificate crl, boolean keep) throws StoreException
{
  // A CRL to keep with the store is not supported.
  if (keep) throw new StoreException(1);

  return super.locate(crl, false);
}
public void putEntry(String label, byte[] application, byte[] value)
{
  throw new StoreException(1);
}
}
