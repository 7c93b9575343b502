package unnamed;

import com.ibm.km.sslite.CL3;

import java.math.BigInteger;
import java.util.Date;

/**
 * Holds a DER certificate as offsets into the one encoded array. Getters return copies of the
 * array and of the dates, but the public fields are shared.
 */
public class ParsedCertificate
{
public byte[] encoded;
public int hashType;
public int dataStart;
public int dataEnd;
public int sigStart;
public int sigEnd;
public int publicKeyStart;
public int publicKeyLength;
public int extensionsStart;
public int extensionsEnd;
public int extensionsOffset;
public int version;
public Date notBefore;
public Date notAfter;
public BigInteger[] modulusAndExponent = new BigInteger[2];
public ParsedCertificate parent;
public Certificate2 issuer;
public boolean trusted;
public boolean sameEncoding(ParsedCertificate that)
{
  // The lengths are compared first, so CL3.a always compares two ranges of equal length. A null
  // argument gives false.
  return this == that || that != null &&
          encoded.length == that.encoded.length &&
          CL3.a(encoded, 0, that.encoded, 0, encoded.length);
}
public byte[] getEncoded()
{
  return (byte[])encoded.clone();
}
public BigInteger getModulus()
{
  return modulusAndExponent[0];
}
public BigInteger getExponent()
{
  return modulusAndExponent[1];
}
public DerCursor getPublicKeyReader()
{
  return new DerCursor(encoded, publicKeyStart, publicKeyLength);
}
public Date getNotBefore()
{
  return new Date(notBefore.getTime());
}
public Date getNotAfter()
{
  // notAfter stays null when the validity has only one time value, so null is passed through here.
  return notAfter==null? null: new Date(notAfter.getTime());
}
public boolean verify(Certificate2 key)
{
  // The signature is checked only when the key's subject bytes equal this certificate's public-key
  // range. Otherwise the result is false without any signature work.
  if (key.subjectLength==publicKeyLength && 
      CL3.a(key.encoded,key.subjectStart, encoded, publicKeyStart, publicKeyLength)
     ) return key.verify(encoded, dataStart, (dataEnd-dataStart),
                         hashType==4? Certificate2.PAD_MODE_B:
                         hashType==2? Certificate2.PAD_MODE_A:
                                      Certificate2.PAD_MODE_C,
                         encoded, sigStart, sigEnd-sigStart);
  return false;
}
public ParsedCertificate(byte[] encoded)
{
  int[] readerPosition = new int[2];
  int pos;
  try {
    this.encoded = encoded;
    dataStart = Certificate2.readLength(encoded, 0, readerPosition); // signedData
    // The outer element must span the whole buffer, so trailing bytes are rejected.
    if (readerPosition[0]!=encoded.length) throw new Exception();
    pos = Certificate2.readLength(encoded, dataStart, readerPosition); // data
      dataEnd = readerPosition[0];
      Certificate2.readLength(encoded, dataEnd, readerPosition); // signAlg
      // The +1 skips the unused-bits byte at the start of the signature bit string.
      sigStart = 1+ Certificate2.readLength(encoded, readerPosition[0], readerPosition); // +1 for padding bits
      sigEnd = readerPosition[0];
      if (sigEnd!=encoded.length) throw new Exception();

    // The version element is optional and its length must be 1. A stored 2 gives version 3, and an
    // absent element means version 1.
    if (encoded[pos]==2) {
      if (encoded[pos+1]!=1) throw new StoreException(-2147483627);
      version = encoded[pos+2]+1;
      pos+=2+encoded[pos+1]; // skip version
    }
    else
      version = 1;

    hashType = Certificate2.getAlgorithmType(encoded, pos, readerPosition);
    publicKeyStart = readerPosition[0];
      Certificate2.readLength(encoded, publicKeyStart, readerPosition); 
      publicKeyLength = readerPosition[0]-publicKeyStart;
      pos = readerPosition[0];

    notBefore = Certificate2.parseTime(encoded, pos, readerPosition); // Validity
      // A second time is parsed only for tag 23 (UTCTime) or 24 (GeneralizedTime). Otherwise
      // readerPosition still points just past notBefore.
      if (encoded[pos = readerPosition[0]]==23
       || encoded[pos]==24) 
        notAfter = Certificate2.parseTime(encoded, pos, readerPosition); 

    pos = readerPosition[0];
    // Checking pos<dataEnd keeps these optional elements inside the signed data.
    if (pos<dataEnd && encoded[pos]==0x30) {
      extensionsStart = Certificate2.readLength(encoded, pos, readerPosition);
      extensionsEnd = readerPosition[0];
    }

    pos = readerPosition[0];
    if (pos<dataEnd && encoded[pos]==(byte)0xA0)
      extensionsOffset = Certificate2.readLength(encoded, pos, readerPosition);
      
    // extensionsOffset stays 0 without an 0xA0 element, and then both lookups are skipped.
    if (extensionsOffset>0 && 
        (pos = Certificate2.findTagValue(encoded, extensionsOffset, 318074, readerPosition))>0)
      readBigInteger(encoded, pos, modulusAndExponent, 0, readerPosition);

    if (extensionsOffset>0 && 
        (pos = Certificate2.findTagValue(encoded, extensionsOffset, 318081, readerPosition))>0)
      readBigInteger(encoded, pos, modulusAndExponent, 1, readerPosition);

  } 
  catch (Exception e) {
    // Any Exception raised while parsing is reported as StoreException(2), including out-of-range
    // indexes from truncated input.
    throw new StoreException(2);
  }
}
/**
 * The element at pos must be INTEGER (tag 2). Its content bytes are read as signed two's
 * complement into args[iarg], and the end position is returned.
 */
public static int readBigInteger(byte[] encoded, int pos, Object[] args, int iarg, int[] readerPosition) throws StoreException
{
  byte[] bi;
  int len;

  if (encoded[pos]!=2)
    throw new StoreException(2);
  len = Certificate2.readLength(encoded, pos, readerPosition);
  System.arraycopy(encoded, len, bi = new byte[len=(readerPosition[0]-len)], 0, len);
  args[iarg] = new BigInteger(bi);
  
  return readerPosition[0];
}
}
