/*
 * Loads, saves and creates KeyStore-backed certificate stores from raw bytes. loadKeyStore picks
 * JKS, JCEKS or the default type from the leading magic bytes, loads the data and imports it into
 * a SingleKeyStore. saveKeyStore exports a store and serializes it with the same password.
 * createEmptyKeyStore wraps a new, empty store of the default type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;

public class KeyStoreHelper
{
public static final char[] EMPTY_PASSWORD = new char[0];
public static Class keyStoreClass;
/**
 * The class is looked up once and cached; a failed lookup returns false.
 */
public static boolean isKeyStoreAvailable()
{
  try {
    return (keyStoreClass!=null?keyStoreClass: (keyStoreClass = classForName("java.security.KeyStore")))!=null;
  }
  catch (NoClassDefFoundError e) {
    return false;
  }
}
public static boolean isKeyStoreData(byte[] buf)
{
  // Reads the first four bytes big-endian; shorter data gives 0, which matches neither magic
  // number.
  int magic = (buf.length<4? 0:
                buf[0]<<24 | (buf[1] & 0xff)<<16 | (buf[2] & 0xff)<<8 | buf[3] & 0xff);
  // JKS and JCEKS magic numbers
  return magic==0xFEEDFEED || magic==0xCECECECE;
}
public static Object loadKeyStore(byte[] buf, String pwd, String provName)
{
  KeyStore ks;
  CertificateStore certStore;
  boolean isKS = isKeyStoreData(buf);

  if (!isKeyStoreAvailable())
    throw new StoreException(23);
  try {
    // JKS data starts with 0xFE and JCEKS data with 0xCE.
    ks = KeyStore.getInstance(!isKS? KeyStore.getDefaultType(): buf[0]==(byte)0xFE? "JKS": "JCEKS");
    ks.load(new ByteArrayInputStream(buf), pwd==null? null: pwd.toCharArray());

    certStore = new SingleKeyStore();
    certStore.importKeyStore(ks, pwd, provName);
    return certStore;
  }
  catch (Exception e) {
  }
  catch (NoClassDefFoundError e) {
  }
  // Any failure gives error 3 for recognised key store data and error 2 otherwise.
  throw new StoreException(isKS? 3: 2);
}
public static byte[] saveKeyStore(CertificateStore certStore, String pwd)throws Exception
{
  KeyStore ks;
  
  try {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    ks = certStore.exportKeyStore(pwd);
    ks.store(bos, pwd.toCharArray());
    try {bos.close();} catch (Exception ignored) { }
    return bos.toByteArray();
  }
  catch (NoClassDefFoundError e) {
    throw new RuntimeException("KeyStore supported only on Java 2");
  }
}
public static CertificateStore createEmptyKeyStore()
{
  try {
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    ks.load(null, EMPTY_PASSWORD);
    CertificateStore certStore = new CertificateStore();
    certStore.loadKeyStore(ks, "");
    return certStore;
  }
  catch (Exception e) {
    throw new StoreException(1);
  }
}
/**
 * Turns ClassNotFoundException into NoClassDefFoundError, the error that isKeyStoreAvailable
 * catches.
 */
public static Class classForName(String name){
  try {
    return Class.forName(name);
  }
  catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
}
