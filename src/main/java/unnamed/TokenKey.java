package unnamed;

import com.ibm.km.sslite.CL3;
import com.ibm.pkcs11.PKCS11Object;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

/**
 * Entry of a Pkcs11Token: a certificate object, a private-key object or both. The key never
 * leaves the token (getSignedData refuses, as Certificate2 does without a key); signing runs there.
 */
public class TokenKey extends Certificate2
{
/** DigestInfo prefixes of MD2, MD5 and SHA-1 (PAD_MODE_A, _B, _C), for CKM_RSA_PKCS. */
public static final byte[][] DIGEST_INFO = {
  {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x02, 0x05, 0x00, 0x04, 0x10},
  {0x30, 0x20, 0x30, 0x0c, 0x06, 0x08, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x05, 0x05, 0x00, 0x04, 0x10},
  {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14}};
public PKCS11Object keyObject;
public PKCS11Object handleObject;

/** Certificate with its key (status 2). */
public TokenKey(Pkcs11Token owner, PKCS11Object certObj, String label, byte[] certDer, PKCS11Object keyObj)
{
  this(owner, certObj, label, certDer);
  keyObject = keyObj;
  status = 2;
}
/** Certificate only (status 0). */
public TokenKey(Pkcs11Token owner, PKCS11Object certObj, String label, byte[] certDer)
{
  super(certDer, label);
  info = owner;
  handleObject = certObj;
}
/** Key only (status 5); the public key comes from the key object's modulus and exponent. */
public TokenKey(Pkcs11Token owner, String label, PKCS11Object keyObj)
{
  super(publicKeyInfo(keyObj), label);
  info = owner;
  keyObject = keyObj;
  status = 5;
}
/** SubjectPublicKeyInfo of an RSA key object (CKA_MODULUS, CKA_PUBLIC_EXPONENT). */
public static byte[] publicKeyInfo(PKCS11Object keyObj)
{
  try {
    return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
      keyObj.getBigIntegerAttributeValue(288 /* CKA_MODULUS */),
      keyObj.getBigIntegerAttributeValue(290 /* CKA_PUBLIC_EXPONENT */))).getEncoded();
  }
  catch (Exception e) {
    throw new TokenException(2);
  }
}
/**
 * The hash modes of Certificate2.sign, then C_Sign with CKM_RSA_PKCS on the key object.
 */
public byte[] sign(byte[] data, int offset, int length, int padMode)
{
  int hashMode = padMode & 0xFFFF;
  if (keyObject==null || hashMode>PAD_MODE_D || (padMode & 0x1000000)!=0 && hashMode!=PAD_MODE_D)
    throw new TokenException(1);
  if (hashMode!=0) {
    byte[] hash = CL3.a(hashMode, 0, data, offset, length, null, 0);
    byte[] prefix = hashMode==PAD_MODE_D? new byte[0]: DIGEST_INFO[hashMode - PAD_MODE_A];
    data = new byte[prefix.length + hash.length];
    System.arraycopy(prefix, 0, data, 0, prefix.length);
    System.arraycopy(hash, 0, data, prefix.length, hash.length);
    offset = 0;
    length = data.length;
  }
  try {
    synchronized (info) {
      return ((Pkcs11Token)info).session.sign(1 /* CKM_RSA_PKCS */, keyObject, data, offset, length);
    }
  }
  catch (Exception e) {
    throw new TokenException(1);
  }
}
}
