package unnamed;

import com.ibm.km.sslite.CL3;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;

import javax.crypto.Cipher;

public class PrivateKeyEntry extends Certificate2
{
public PrivateKey privateKey;
public String[] providerNames;

public PrivateKeyEntry(byte[] certDer, String name, PrivateKey privateKey) 
{
  // Without certificate the entry is made from the key's own encoding.
  super(certDer, certDer==null? privateKey.getEncoded(): null, name);
  // status is 2 when certificate bytes are given and 5 otherwise.
  status = certDer!=null? 2: 5;

  this.privateKey = privateKey;
}
public byte[] sign(byte[] input, int offset, int length, int mode) 
{
  int hashMode;
  String algorithm, altAlgName = null;
  byte[] bytes;
  String provider;
  int i = -1;
  int n;
  
  try {
    // The key is fetched lazily from the owning CertificateStore, using the password from
    // getValue. That password is also kept in description. A store error keeps its code (11 when
    // no provider can sign), any other failure ends in error 1.
    if (privateKey==null && !((info instanceof CertificateStore) &&
                                   (privateKey = ((CertificateStore)info).getPrivateKey(
                                              name,
                                              description = (String)info.getValue(this, true)))!=null))
      throw new Exception();
      
    // The low 16 bits pick the hash mode. The 0x1000000 flag is allowed only with an RSA key and
    // HASH_MD5_SHA1.
    hashMode = mode & 0xFFFF;
    if (keyKind==0) {
      if ((mode & 0x1000000)!=0) throw new Exception();
      if (hashMode == Certificate2.HASH_SHA1)  algorithm = "SHA1withDSA";
      else if (hashMode == 0)                   algorithm = "NoHashwithDSA";
      else throw new Exception();
    }               
    else if (hashMode != 0) {
      if ((hashMode & ~7)!=0 || (mode & 0x1000000)!=0 && hashMode != Certificate2.HASH_MD5_SHA1) throw new Exception();
      if (hashMode == Certificate2.HASH_SHA1)       algorithm = "SHA1withRSA";
      else if (hashMode == Certificate2.HASH_MD5)  algorithm = "MD5withRSA";
      else if (hashMode == Certificate2.HASH_MD5_SHA1) {
        // The input is replaced by CL3.digest's output, which is then signed without further hashing.
        bytes = CL3.digest(CL3.MD5_SHA1, 0,
                      input, offset, length, null, 0);
        offset = 0; 
        length = bytes.length;
        algorithm = "NoHashwithRSA";
        altAlgName = "MD5SHA1withRSA";
        input = bytes;
      }
      else if (hashMode == Certificate2.HASH_MD2)  algorithm = "MD2withRSA";
      else throw new Exception();
    }
    else {
      algorithm = "NoHashwithRSA";
      altAlgName = "MD5SHA1withRSA";
    }
      
    provider= info instanceof CertificateStore ? ((CertificateStore)info).provider: null;
    n = providerNames==null? 0: providerNames.length;
    // Tries the store's provider first, then each providerNames entry in order.
    while (true) {
      if (provider!=null) {
        try {
          Signature signature = Signature.getInstance(algorithm,provider);
          signature.initSign(privateKey);
          signature.update(input, offset, length);
          bytes = signature.sign();
          return bytes;
        } catch (NoSuchAlgorithmException noSuchAlgorithm) {
          // retry with the alternative algorithm name before moving to the next provider
          if (altAlgName != null && altAlgName != algorithm) {
            algorithm = altAlgName;
            continue;
          }
        } catch (Throwable ignore) {
        }
      }
      // With no providerNames, n is 0, so this throws right after the store's provider fails.
      if (++i==n) throw new StoreException(11);
      provider = providerNames[i];
    }
  }
  catch (StoreException e) {
    throw e;
  }
  catch (Exception e) {
  }
  throw new StoreException(1);
}
public byte[] privateDecrypt(int dp, Object key, byte[] input, int offset, int length) 
{
  byte[] bytes;
  String provider;
  int i = -1;
  int n;
  
  try {

    // Only dp 0 with a nonzero keyKind is handled, as an RSA private-key decryption. Every other
    // case ends in error 1.
    if (dp==0 && keyKind!=0) {
      if (privateKey==null && !((info instanceof CertificateStore) &&
                              (privateKey =((CertificateStore)info).getPrivateKey(name, description = (String) info.getValue(this, true)))!=null))
        throw new Exception();

      provider= info instanceof CertificateStore ? ((CertificateStore)info).provider: null;
      n = providerNames==null? 0: providerNames.length;
      while (true) {
        if (provider!=null) {
          try {
            Cipher cipher = Cipher.getInstance("RSA", provider);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            bytes = cipher.doFinal(input, offset, length);
            return bytes;
          } catch (Throwable ignore) {
          }
        }
        if (++i==n) throw new StoreException(11);
        provider = providerNames[i];
      }
    }
  }
  catch (StoreException e) {
    throw e;
  }
  catch (Throwable ignore) {
  }
  throw new StoreException(1);
}
}
