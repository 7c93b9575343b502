package unnamed;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.spec.RSAKeyGenParameterSpec;

/**
 * Base of every store: the table of Certificate2 entries with their flags (1 trusted CA, 2 trusted
 * peer, 4 own key with certificate, 8 key without certificate, 16 address book), the data-entry
 * table in groups of 4 slots (label, application, value, backing object) and the store-wide value.
 */
public class ObjectStore
{
public Certificate2[] objects = new Certificate2[8];
public int objectCount;
public Object value;
public Object[] attributes;
public int attrCount;

/**
 * Returns a, or a copy of length n+extra when a is null or holds no more than n slots.
 */
public static <T> T[] growArray(T[] a, int n, int extra)
{
  if (a!=null && a.length>n) return a;
  T[] b = (T[])new Object[n+extra];
  if (a!=null) {
    b = (T[])java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), n+extra);
    System.arraycopy(a, 0, b, 0, a.length);
  }
  return b;
}
public synchronized Certificate2 addObject(Certificate2 e)
{
  objects = growArray(objects, objectCount, 8);
  objects[objectCount++] = e;
  return e;
}
public Certificate2 requireOwned(Certificate2 cert)
{
  if (cert==null || cert.info!=this) throw new StoreException(1);
  return cert;
}
/**
 * The entry with the same encoding, else a copy of src with this store and name (a key entry of no
 * store is taken itself), so the caller's object keeps its store and flags. A certificate whose public
 * key matches a key-only entry replaces that entry by the pair. A new certificate is linked to the
 * entry that issued it, as locate links a CRL, so its revocation is found.
 */
public synchronized Certificate2 lookupOrCopy(Certificate2 src, String name)
{
  int i;
  for (i = objectCount; --i>=0;)
    if (src.sameEncoding(objects[i])) return objects[i];
  if (src.status==0) {
    byte[] pub = src.getPublicKeyBytes();
    for (i = objectCount; --i>=0;) {
      Certificate2 key = objects[i];
      if (key.status==5 && java.util.Arrays.equals(pub, key.getPublicKeyBytes())) {
        Certificate2 pair;
        try {
          pair = new Certificate2(src.encoded, key.getPrivateKeyBytes(), name!=null? name: key.name);
        }
        catch (Exception e) {
          break;
        }
        pair.info = this;
        pair.flags = (key.flags & ~8) | 4;
        pair.description = key.description;
        objects[i] = pair;
        return pair;
      }
    }
  }
  if (src.status==0 || src.info!=null)
    src = new Certificate2(src.encoded, src.status==0? null: src.getPrivateKeyBytes(), name);
  src.info = this;
  src.name = name;
  for (i = objectCount; src.status<=2 && src.issuerCert==null && --i>=0;)
    if (objects[i].status<=2) objects[i].verifyIssuer(src, false);
  // Entries it issued are linked to it too: a copied chain may come in leaf first.
  for (i = objectCount; src.status<=2 && --i>=0;)
    if (objects[i].status<=2 && objects[i].issuerCert==null) src.verifyIssuer(objects[i], false);
  return addObject(src);
}
public int getFlags(Certificate2 cert)
{
  return cert.flags;
}
public void setFlags(Certificate2 cert, int flags)
{
  setFlagsUnsafe(requireOwned(cert), flags);
}
public void setFlagsUnsafe(Certificate2 cert, int flags)
{
  cert.flags = flags;
}
public void setLabel(Certificate2 cert, String name)
{
  setLabelUnsafe(requireOwned(cert), name);
}
public void setLabelUnsafe(Certificate2 cert, String name)
{
  cert.name = name;
}
public void remove(Certificate2 cert)
{
  removeUnsafe(requireOwned(cert));
}
public synchronized void removeUnsafe(Certificate2 cert)
{
  for (int i = objectCount; --i>=0;)
    if (objects[i]==cert) {
      System.arraycopy(objects, i+1, objects, i, --objectCount-i);
      objects[objectCount] = null;
      cert.info = null;
      return;
    }
}
/**
 * Entries whose flags meet the mask; -1 gives all, including entries without flags.
 */
public synchronized Certificate2[] getCertificates(int mask)
{
  Certificate2[] list = new Certificate2[objectCount];
  int n = 0;
  for (int i = 0; i<objectCount; i++)
    if (mask==-1 || (objects[i].flags & mask)!=0) list[n++] = objects[i];
  Certificate2[] result = new Certificate2[n];
  System.arraycopy(list, 0, result, 0, n);
  return result;
}
/**
 * Adds the CRL to the entry that issued it; keep marks a trusted CRL that is saved with the store.
 * Gives the issuing entry; 24 for an obsolete CRL, 10 when no entry issued it.
 */
public synchronized Certificate2 locate(ParsedCertificate crl, boolean keep)
{
  int code = 10;
  for (int i = 0; i<objectCount; i++) {
    Certificate2 ca = objects[i];
    if (ca.status>2 || !crl.verify(ca)) continue;
    if ((code = ca.addRevocation(crl, keep, false))==0) return ca;
  }
  throw new StoreException(code);
}
/**
 * The secret of the entry (the value of its data entry, by label) or of the whole store.
 */
public Object getValue(Object key, boolean provideDefault)
{
  int i = indexOf(key instanceof Certificate2? ((Certificate2)key).name: (String)key);
  return i>=0? attributes[i+2]: value;
}
public int indexOf(String label)
{
  for (int i = 0; label!=null && i<attrCount; i += 4)
    if (label.equals(attributes[i])) return i;
  return -1;
}
public void putEntry(String label, byte[] application, byte[] value)
{
  int i = indexOf(label);
  if (i<0) {
    attributes = growArray(attributes, attrCount, 4+8);
    attrCount += 4;
    i = attrCount-4;
  }
  attributes[i] = label;
  attributes[i+1] = application;
  attributes[i+2] = value;
  attributes[i+3] = null;
}
/**
 * A new key entry made in software: keyKind 1 RSA (params the public exponent), 0 DSA.
 */
public Certificate2 createKey(int keyKind, int bits, byte[] params, String label)
{
  try {
    KeyPairGenerator g = KeyPairGenerator.getInstance(keyKind==1? "RSA": "DSA");
    if (keyKind==1 && params!=null)
      g.initialize(new RSAKeyGenParameterSpec(bits, new BigInteger(1, params)));
    else
      g.initialize(bits);
    Certificate2 key = new Certificate2(null, g.generateKeyPair().getPrivate().getEncoded(), label);
    key.flags = 8;
    key.info = this;
    return addObject(key);
  }
  catch (StoreException e) {
    throw e;
  }
  catch (Exception e) {
    throw new StoreException(11);
  }
}
/**
 * n random bytes from the store's own generator, or null when it has none.
 */
public byte[] getRandomBytes(int n)
{
  return null;
}
/**
 * True if the certificate, or a certificate of its chain, is trusted here or was issued by a
 * trusted CA of this store.
 */
public synchronized boolean isReachable(Certificate2 cert, boolean ground)
{
  for (Certificate2 c = cert; c!=null; c = c.issuerCert) {
    for (int i = objectCount; --i>=0;) {
      Certificate2 e = objects[i];
      if ((e.flags & 3)==0) continue;
      if (c.sameEncoding(e)) return true;
      try {
        if ((e.flags & 1)!=0 && e.verifyIssuer(c, false)) {
          c.issuerCert = e;
          return true;
        }
      }
      catch (Exception ignored) {
      }
    }
    if (c.issuerCert==c) break;
  }
  return false;
}
/**
 * Own keys of the key kind whose issuer is one of the DER names in caNames (any: every one).
 */
public synchronized Certificate2[] findMatching(byte[] caNames, int off, int len, int keyType, boolean any)
{
  Certificate2[] list = getCertificates(4);
  int n = 0;
  for (int i = 0; i<list.length; i++) {
    Certificate2 c = list[i];
    if (c.status!=2 || c.keyKind!=keyType) continue;
    boolean found = any || caNames==null;
    for (int p = off; !found && p+c.issuerLength<=off+len; p++)
      found = c.issuerLength>0 && java.util.Arrays.equals(c.encoded, c.issuerStart, c.issuerStart+c.issuerLength,
                                                         caNames, p, p+c.issuerLength);
    if (found) list[n++] = c;
  }
  if (n==0) return null;
  Certificate2[] result = new Certificate2[n];
  System.arraycopy(list, 0, result, 0, n);
  return result;
}
public Certificate2 findByKind(int keyType, boolean rootOnly, boolean any)
{
  Certificate2[] list = findMatching(null, 0, 0, keyType, true);
  return list==null? null: list[0];
}
}
