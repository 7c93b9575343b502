/*
 * Reads and writes PKCS#12 data through Bouncy Castle, filling and exporting the objects array
 * this store inherits from ObjectStore. load parses the PFX, checks its MAC, sorts the safe bags
 * into keys, certificates and CRLs, pairs each key with the certificate sharing its local key id,
 * then links issuers among the stored entries and attaches CRLs. exportBytes goes the other way:
 * key entries become key bags carrying a SHA-1 local key id, and their chains and flagged
 * certificates become certificate bags with that id or a trust mark. The PBE ciphers and the MAC
 * all take their iteration count from iterations, and every failure surfaces as a StoreException
 * code.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.Provider;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.misc.MiscObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * PKCS#12 token, read and written through Bouncy Castle's PKCS#12 classes. publicAlgorithm protects
 * the certificates and CRLs, privateAlgorithm the keys; codes -1 none, 0 RC4-128, 1 RC4-40,
 * 2 3DES-168, 3 2-key 3DES-112, 4 RC2-128, 5 RC2-40 (Pkcs12SettingsDialog).
 */
public class ConfigurableToken extends ObjectStore
{
/** The PKCS#12 PBE algorithms by code. */
public static final ASN1ObjectIdentifier[] PBE_OIDS =
  { PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC4, PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC4,
    PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC, PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC,
    PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC, PKCSObjectIdentifiers.pbeWithSHAAnd40BitRC2_CBC };
/**
 * One provider instance is handed to every Bouncy Castle builder through setProvider.
 */
static final Provider BC = new BouncyCastleProvider();
/**
 * Defaults: code 5 (RC2-40) for certificates and CRLs, code 2 (3DES-168) for keys.
 */
public int publicAlgorithm = 5;
public int privateAlgorithm = 2;
/**
 * Used both for the PBE encryption of bags and for the PFX MAC.
 */
public int iterations = 2000;

/**
 * Error 2 for data that is not PKCS#12, 3 for a wrong password. Without a password only the
 * format is checked.
 */
public synchronized void load(byte[] pfx, String password)
{
  PKCS12PfxPdu pdu;
  try {
    // A DER PFX must start with a SEQUENCE tag 0x30, so anything shorter than two bytes or
    // starting otherwise is rejected before parsing.
    if (pfx.length<2 || pfx[0]!=0x30) throw new StoreException(2);
    pdu = new PKCS12PfxPdu(pfx);
  }
  catch (StoreException e) {
    // Rethrown here so the generic catch below does not swallow it.
    throw e;
  }
  catch (Exception e) {
    throw new StoreException(2);
  }
  if (password==null) return;
  char[] pwd = password.toCharArray();
  ArrayList<PKCS12SafeBag> keys = new ArrayList<>(), certs = new ArrayList<>(), crls = new ArrayList<>();
  try {
    // A PFX without a MAC is accepted; a MAC that fails with this password is reported as a wrong
    // password.
    if (pdu.hasMac() && !pdu.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), pwd))
      throw new StoreException(3);
    // The same decryptor serves encrypted content infos and encrypted private keys.
    InputDecryptorProvider dec = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(pwd);
    for (ContentInfo ci : pdu.getContentInfos())
      for (PKCS12SafeBag bag : (ci.getContentType().equals(PKCSObjectIdentifiers.encryptedData)?
                                new PKCS12SafeBagFactory(ci, dec): new PKCS12SafeBagFactory(ci)).getSafeBags()) {
        // Any bag that is neither a certificate nor a CRL lands in keys; values that are not keys
        // are skipped later.
        ASN1ObjectIdentifier type = bag.getType();
        (type.equals(PKCSObjectIdentifiers.certBag)? certs: type.equals(PKCSObjectIdentifiers.crlBag)? crls: keys).add(bag);
      }
    // Keys first, each with the certificate of the same local key id; the other certificates are
    // chain certificates unless they carry the trust mark.
    for (PKCS12SafeBag bag : keys) {
      Object v = bag.getBagValue();
      PrivateKeyInfo key = v instanceof PrivateKeyInfo? (PrivateKeyInfo)v:
        v instanceof PKCS8EncryptedPrivateKeyInfo? ((PKCS8EncryptedPrivateKeyInfo)v).decryptPrivateKeyInfo(dec): null;
      if (key==null) continue;
      byte[] cert = null;
      // Only the first certificate with an equal local key id is taken, and it is removed from
      // certs so the later loop does not store it a second time as a chain certificate.
      ASN1Encodable id = attribute(bag, PKCS12SafeBag.localKeyIdAttribute);
      for (int i = 0; id!=null && cert==null && i<certs.size(); i++)
        if (id.equals(attribute(certs.get(i), PKCS12SafeBag.localKeyIdAttribute)))
          cert = ((X509CertificateHolder)certs.remove(i).getBagValue()).getEncoded();
      Certificate2 entry = new Certificate2(cert, key.getEncoded(), null);
      // Flag 4 marks a key stored with its certificate, 8 a key with none.
      entry.flags = cert!=null? 4: 8;
      lookupOrCopy(entry, name(bag));
    }
    for (PKCS12SafeBag bag : certs) {
      Certificate2 entry = lookupOrCopy(new Certificate2(((X509CertificateHolder)bag.getBagValue()).getEncoded(), null), name(bag));
      // Entries that lookupOrCopy returns with status 2 keep their flags and name; others gain
      // flag 1 and the bag's friendly name when the trust attribute is present.
      if (entry.status!=2 && attribute(bag, MiscObjectIdentifiers.id_oracle_pkcs12_trusted_key_usage)!=null) {
        entry.flags |= 1;
        entry.name = name(bag);
      }
    }
    // Each entry of status 2 or less that still lacks an issuer tries every such entry in turn,
    // stopping once an issuer is set.
    for (int i = 0; i<objectCount; i++)
      for (int k = 0; objects[i].status<=2 && objects[i].issuerCert==null && k<objectCount; k++)
        if (objects[k].status<=2) objects[k].verifyIssuer(objects[i], false);
    for (PKCS12SafeBag bag : crls)
      try {
        // A CRL that locate rejects is dropped without failing the load.
        locate(new ParsedCertificate(((X509CRLHolder)bag.getBagValue()).getEncoded()), true);
      }
      catch (StoreException e) {
      }
  }
  catch (StoreException e) {
    throw e;
  }
  catch (org.bouncycastle.pkcs.PKCSException e) {
    // A PKCSException, such as a decryption failure, is reported as a wrong password.
    throw new StoreException(3);
  }
  catch (Exception e) {
    throw new StoreException(2);
  }
}
/**
 * Returns the first value of the first attribute of the given type, or null when the bag has no
 * attributes or none matches.
 */
static ASN1Encodable attribute(PKCS12SafeBag bag, ASN1ObjectIdentifier type)
{
  Attribute[] attrs = bag.getAttributes();
  for (int i = 0; attrs!=null && i<attrs.length; i++)
    if (attrs[i].getAttrType().equals(type)) return attrs[i].getAttrValues().getObjectAt(0);
  return null;
}
static String name(PKCS12SafeBag bag)
{
  ASN1Encodable name = attribute(bag, PKCS12SafeBag.friendlyNameAttribute);
  return name!=null? name.toString(): null;
}
/**
 * The PFX of all entries with a key, their chains, and the certificates with a flag, with the
 * trusted CRLs of the certificates written. Error 23 for an unknown algorithm code.
 */
public synchronized byte[] exportBytes(String password)
{
  // -1 means no encryption; any code outside PBE_OIDS fails with 23 before anything is built.
  if (privateAlgorithm<-1 || privateAlgorithm>=PBE_OIDS.length || publicAlgorithm<-1 || publicAlgorithm>=PBE_OIDS.length)
    throw new StoreException(23);
  try {
    char[] pwd = password.toCharArray();
    PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
    ArrayList<PKCS12SafeBag> bags = new ArrayList<>();
    LinkedHashSet<Certificate2> certs = new LinkedHashSet<>();
    for (int i = 0; i<objectCount; i++) {
      Certificate2 entry = objects[i];
      // Entries of status 2 or 5 export a private key; only status 2 also adds its certificate
      // chain.
      if (entry.status==2 || entry.status==5) {
        PrivateKeyInfo key = PrivateKeyInfo.getInstance(entry.getPrivateKeyBytes());
        PKCS12SafeBagBuilder b = privateAlgorithm==-1? new PKCS12SafeBagBuilder(key):
          new PKCS12SafeBagBuilder(key, encryptor(privateAlgorithm, pwd));
        if (entry.name!=null) b.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(entry.name));
        // The same local key id is put on the entry's certificate bag below, which is how load
        // pairs them again.
        pfx.addData(b.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, localKeyId(entry)).build());
        // Walks up the issuer chain, stopping at a self-signed certificate, a missing issuer, or
        // one already in the set, so no certificate is written twice and no chain loops forever.
        for (Certificate2 c = entry.status==2? entry: null; c!=null && certs.add(c); c = c.issuerCert==c? null: c.issuerCert);
      }
      else if (entry.flags!=0)
        certs.add(entry);
    }
    for (Certificate2 c : certs) {
      PKCS12SafeBagBuilder b = new PKCS12SafeBagBuilder(new X509CertificateHolder(c.encoded));
      if (c.name!=null)
        b.addBagAttribute(PKCS12SafeBag.friendlyNameAttribute, new DERBMPString(c.name));
      if (c.status==2)
        b.addBagAttribute(PKCS12SafeBag.localKeyIdAttribute, localKeyId(c));
      else if (c.flags!=0 && c.info==this)
        b.addBagAttribute(MiscObjectIdentifiers.id_oracle_pkcs12_trusted_key_usage, KeyPurposeId.anyExtendedKeyUsage.toOID());
      bags.add(b.build());
      ParsedCertificate[] crls = c.getRevocations();
      // Only CRLs marked trusted are exported, placed right after their certificate.
      for (int k = 0; crls!=null && k<crls.length; k++)
        if (crls[k].trusted) bags.add(new PKCS12SafeBagBuilder(new X509CRLHolder(crls[k].getEncoded())).build());
    }
    // With -1 each bag is added as plain data; otherwise all go into one encrypted content, and an
    // empty list adds nothing.
    if (publicAlgorithm==-1)
      for (PKCS12SafeBag bag : bags) pfx.addData(bag);
    else if (!bags.isEmpty())
      pfx.addEncryptedData(encryptor(publicAlgorithm, pwd), bags.toArray(new PKCS12SafeBag[0]));
    // The MAC is always computed with the password, whatever the encryption choice.
    return pfx.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC).setIterationCount(iterations), pwd).getEncoded();
  }
  catch (StoreException e) {
    throw e;
  }
  catch (Exception e) {
    // Any other failure while building is reported as error 1.
    throw new StoreException(1);
  }
}
OutputEncryptor encryptor(int code, char[] pwd) throws Exception
{
  // code must be 0 to 5; exportBytes checks this before calling.
  return new JcePKCSPBEOutputEncryptorBuilder(PBE_OIDS[code]).setProvider(BC).setIterationCount(iterations).build(pwd);
}
static DEROctetString localKeyId(Certificate2 entry) throws Exception
{
  // Derived only from entry.encoded, so the key bag and its certificate bag get the same id.
  return new DEROctetString(MessageDigest.getInstance("SHA-1").digest(entry.encoded));
}
}
