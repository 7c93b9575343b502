package unnamed;

import com.ibm.km.sslite.CL3;

import java.math.BigInteger;
import java.util.Date;

/**
 * Holds a DER X.509 CRL as offsets into the one encoded array. Getters return copies of the
 * array and of the dates, but the public fields are shared.
 */
public class ParsedCertificate
{
public byte[] encoded;
public int signatureAlgorithm;
public int tbsStart;
public int tbsEnd;
public int sigStart;
public int sigEnd;
public int issuerStart;
public int issuerLength;
// Contents of revokedCertificates (start, end) and of the [0] crlExtensions (0 when absent)
public int revokedStart;
public int revokedEnd;
public int extensionsStart;
public int version;
public Date thisUpdate;
public Date nextUpdate;
// [0] the CRL number, [1] the base CRL number of a delta CRL; null where the extension is absent
public BigInteger[] crlNumberAndBase = new BigInteger[2];
public ParsedCertificate parent;
public Certificate2 issuer;
public boolean trusted;
public boolean sameEncoding(ParsedCertificate that)
{
  // The lengths are compared first, so CL3.regionMatches always compares two ranges of equal length. A null
  // argument gives false.
  return this == that || that != null &&
          encoded.length == that.encoded.length &&
          CL3.regionMatches(encoded, 0, that.encoded, 0, encoded.length);
}
public byte[] getEncoded()
{
  return (byte[])encoded.clone();
}
public BigInteger getCrlNumber()
{
  return crlNumberAndBase[0];
}
public BigInteger getBaseCrlNumber()
{
  return crlNumberAndBase[1];
}
public DerCursor getIssuer()
{
  return new DerCursor(encoded, issuerStart, issuerLength);
}
public Date getThisUpdate()
{
  return new Date(thisUpdate.getTime());
}
public Date getNextUpdate()
{
  // nextUpdate stays null when the validity has only one time value, so null is passed through here.
  return nextUpdate==null? null: new Date(nextUpdate.getTime());
}
public boolean verify(Certificate2 key)
{
  // The signature is checked only when the key's subject bytes equal this CRL's issuer
  // range. Otherwise the result is false without any signature work.
  if (key.subjectLength==issuerLength && 
      CL3.regionMatches(key.encoded,key.subjectStart, encoded, issuerStart, issuerLength)
     ) return key.verify(encoded, tbsStart, (tbsEnd-tbsStart),
                         signatureAlgorithm==4? Certificate2.HASH_MD5:
                         signatureAlgorithm==2? Certificate2.HASH_MD2:
                                      Certificate2.HASH_SHA1,
                         encoded, sigStart, sigEnd-sigStart);
  return false;
}
public ParsedCertificate(byte[] encoded)
{
  int[] readerPosition = new int[2];
  int pos;
  try {
    this.encoded = encoded;
    tbsStart = Certificate2.readLength(encoded, 0, readerPosition); // signedData
    // The outer element must span the whole buffer, so trailing bytes are rejected.
    if (readerPosition[0]!=encoded.length) throw new Exception();
    pos = Certificate2.readLength(encoded, tbsStart, readerPosition); // data
      tbsEnd = readerPosition[0];
      Certificate2.readLength(encoded, tbsEnd, readerPosition); // signAlg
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

    signatureAlgorithm = Certificate2.getAlgorithmType(encoded, pos, readerPosition);
    issuerStart = readerPosition[0];
      Certificate2.readLength(encoded, issuerStart, readerPosition); 
      issuerLength = readerPosition[0]-issuerStart;
      pos = readerPosition[0];

    thisUpdate = Certificate2.parseTime(encoded, pos, readerPosition);
      // A second time is parsed only for tag 23 (UTCTime) or 24 (GeneralizedTime). Otherwise
      // readerPosition still points just past thisUpdate.
      if (encoded[pos = readerPosition[0]]==23
       || encoded[pos]==24) 
        nextUpdate = Certificate2.parseTime(encoded, pos, readerPosition); 

    pos = readerPosition[0];
    // Checking pos<tbsEnd keeps these optional elements inside the signed data.
    if (pos<tbsEnd && encoded[pos]==0x30) {
      revokedStart = Certificate2.readLength(encoded, pos, readerPosition);
      revokedEnd = readerPosition[0];
    }

    pos = readerPosition[0];
    if (pos<tbsEnd && encoded[pos]==(byte)0xA0)
      extensionsStart = Certificate2.readLength(encoded, pos, readerPosition);
      
    // extensionsStart stays 0 without an 0xA0 element, and then both lookups are skipped.
    if (extensionsStart>0 && 
        (pos = Certificate2.findTagValue(encoded, extensionsStart, 318074, readerPosition))>0)
      readBigInteger(encoded, pos, crlNumberAndBase, 0, readerPosition);

    if (extensionsStart>0 && 
        (pos = Certificate2.findTagValue(encoded, extensionsStart, 318081, readerPosition))>0)
      readBigInteger(encoded, pos, crlNumberAndBase, 1, readerPosition);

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
