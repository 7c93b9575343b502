/*
 * Makes keystores with keytool and CRLs with openssl in one class-wide temporary folder. They are
 * opened through KeyStoreHelper, ConfigurableToken, SessionStore and ObjectStore; labels, flags
 * and settings are changed, the result is saved and then opened again. make() caches its output,
 * so the CA is built once and each store type once. crl() and pem() read files that make left
 * behind, which is why several tests call make("PKCS12") only for ca.pem and me.pem. The flag
 * values asserted throughout are 4 for a key with its chain, 1 for a trusted CA and 8 for a key
 * without a certificate.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Each kind of store on files made by keytool: open, list, change, save, reopen. */
class StoreTest
{
  /**
   * Static, so files made by one test stay for the others and make can reuse them.
   */
  @TempDir static Path dir;

  static void keytool(String... args) throws Exception
  {
    List<String> cmd = new ArrayList<>();
    cmd.add(System.getProperty("java.home") + "/bin/keytool");
    cmd.addAll(Arrays.asList(args));
    // Runs the JDK keytool in dir through CertificateTest.run, with the given arguments after the
    // program path.
    CertificateTest.run(dir, cmd.toArray(new String[0]));
  }

  /** ca.p12: a self-signed CA; me.&lt;type&gt;: a key with the chain me, ca, and the CA as trusted entry. */
  static byte[] make(String type) throws Exception
  {
    String file = "me." + type;
    // Each store type is built once; later calls return the same file bytes.
    if (new File(dir.toFile(), file).exists()) return Files.readAllBytes(dir.resolve(file));
    // The CA is made on the first call of any type, and ca.pem marks that it exists.
    if (!new File(dir.toFile(), "ca.pem").exists()) {
      // bc:c gives the CA a critical basic-constraints extension marking it as a CA.
      keytool("-genkeypair", "-keystore", "ca.p12", "-storetype", "PKCS12", "-storepass", "secret", "-alias", "ca",
              "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA", "-dname", "CN=Test CA",
              "-ext", "bc:c", "-validity", "3650");
      keytool("-exportcert", "-rfc", "-keystore", "ca.p12", "-storepass", "secret", "-alias", "ca", "-file", "ca.pem");
    }
    keytool("-genkeypair", "-keystore", file, "-storetype", type, "-storepass", "secret", "-keypass", "secret",
            "-alias", "me", "-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA", "-dname", "CN=Me",
            "-validity", "3650");
    // The key's CSR is signed by the CA into me.pem, and the CA is imported before that signed
    // reply so keytool can chain me to ca when replacing me's self-signed certificate.
    keytool("-certreq", "-keystore", file, "-storetype", type, "-storepass", "secret", "-alias", "me", "-file", "me.csr");
    keytool("-gencert", "-keystore", "ca.p12", "-storepass", "secret", "-alias", "ca", "-sigalg", "SHA1withRSA",
            "-infile", "me.csr", "-outfile", "me.pem", "-rfc", "-validity", "3650");
    keytool("-importcert", "-noprompt", "-keystore", file, "-storetype", type, "-storepass", "secret",
            "-alias", "ca", "-file", "ca.pem");
    keytool("-importcert", "-noprompt", "-keystore", file, "-storetype", type, "-storepass", "secret",
            "-keypass", "secret", "-alias", "me", "-file", "me.pem");
    return Files.readAllBytes(dir.resolve(file));
  }

  static Certificate2 named(ObjectStore s, String name)
  {
    // Linear search over all entries; null when none has that name.
    for (Certificate2 c : s.getCertificates(-1))
      if (name.equals(c.name)) return c;
    return null;
  }

  static int code(Runnable r)
  {
    // Runs r, requires a StoreException and returns its code.
    return assertThrows(StoreException.class, r::run).code;
  }

  @ParameterizedTest
  @ValueSource(strings = {"JKS", "JCEKS"})
  void keyStoreOpenChangeSaveReopen(String type) throws Exception
  {
    byte[] data = make(type);
    CertificateStore s = (CertificateStore)KeyStoreHelper.loadKeyStore(data, "secret", null);
    Certificate2 me = named(s, "me"), ca = named(s, "ca");
    // A loaded JKS or JCEKS file gives me flag 4 and status 2 and ca flag 1, and links
    // me.issuerCert to the very ca object; filter 1 therefore finds one entry.
    assertEquals(4, s.getFlags(me));
    assertEquals(2, me.status);
    assertEquals(1, s.getFlags(ca));
    assertSame(ca, me.issuerCert);
    assertEquals(1, s.getCertificates(1).length);

    s.setLabel(me, "mine");
    // Clearing ca's flags and saving under a new password must persist: after the reload no entry
    // has flag 1, yet mine still keeps its chain to ca.
    s.setFlags(ca, 0);
    byte[] saved = KeyStoreHelper.saveKeyStore(s, "other");
    assertTrue(KeyStoreHelper.isKeyStoreData(saved));

    CertificateStore t = (CertificateStore)KeyStoreHelper.loadKeyStore(saved, "other", null);
    Certificate2 mine = named(t, "mine");
    assertEquals(4, t.getFlags(mine));
    assertArrayEquals(me.encoded, mine.encoded);
    assertArrayEquals(ca.encoded, mine.issuerCert.encoded);
    assertEquals(0, t.getCertificates(1).length);
    // Removing mine leaves only the ca entry.
    t.remove(mine);
    assertEquals(1, t.getCertificates(-1).length);

    // A wrong password gives code 3.
    assertEquals(3, code(() -> KeyStoreHelper.loadKeyStore(data, "wrong", null)));
  }

  @Test
  void keyStoreProviderGivenByClassNameSigns() throws Exception
  {
    CertificateStore s = (CertificateStore)KeyStoreHelper.loadKeyStore(make("JKS"), "secret",
                                                                       org.bouncycastle.jce.provider.BouncyCastleProvider.class.getName());
    // 128 bytes is the signature length of a 1024-bit RSA key, 1024 / 8.
    assertEquals(128, named(s, "me").sign(new byte[] {1, 2, 3}, 0, 3, Certificate2.HASH_SHA1).length);
  }

  @Test
  void keyStoreKeyWithoutChainImportsAsBareKey() throws Exception
  {
    // JCEKS takes a sealed key without chain as bytes: PBEWithMD5AndTripleDES in an EncryptedPrivateKeyInfo.
    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("PBEWithMD5AndTripleDES");
    // Salt 1..8 and 20 iterations; the same values go into the PBEParameter below so the entry can
    // be decrypted.
    c.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES")
      .generateSecret(new javax.crypto.spec.PBEKeySpec("secret".toCharArray())),
      new javax.crypto.spec.PBEParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 20));
    byte[] key = java.security.KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
    java.security.KeyStore ks = java.security.KeyStore.getInstance("JCEKS");
    ks.load(null, null);
    // With a null chain, setKeyEntry stores these bytes as the protected key itself.
    ks.setKeyEntry("bare", new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(
      new org.bouncycastle.asn1.ASN1ObjectIdentifier("1.3.6.1.4.1.42.2.19.1"),
      new org.bouncycastle.asn1.pkcs.PBEParameter(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, 20)), c.doFinal(key)).getEncoded(), null);
    java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
    ks.store(bos, "secret".toCharArray());
    for (String provider : new String[] {null, "SunJCE"}) { // PKCS#8 entry; PrivateKeyEntry of the provider
      CertificateStore s = (CertificateStore)KeyStoreHelper.loadKeyStore(bos.toByteArray(), "secret", provider);
      // In both cases the entry comes back as a bare key, flag 8, whose decrypted PKCS#8 bytes
      // equal the generated ones.
      assertEquals(8, s.getFlags(named(s, "bare")));
      assertArrayEquals(key, named(s, "bare").getPrivateKeyBytes());
    }
  }

  @Test
  void pkcs12OpenChangeSaveReopen() throws Exception
  {
    byte[] data = make("PKCS12");
    // A wrong password gives code 3, a null password raises no error, and JKS bytes given to the
    // PKCS#12 loader give code 2.
    assertEquals(3, code(() -> new ConfigurableToken().load(data, "wrong")));
    new ConfigurableToken().load(data, null); // format only: SslUtil asks for the password
    byte[] jks = make("JKS");
    assertEquals(2, code(() -> new ConfigurableToken().load(jks, "secret")));

    ConfigurableToken t = new ConfigurableToken();
    t.load(data, "secret");
    Certificate2 me = named(t, "me");
    assertEquals(4, t.getFlags(me));
    assertEquals(2, me.status);
    assertEquals(1, t.getFlags(named(t, "ca")));
    t.setLabel(me, "mine");
    // Adding the CA certificate again returns the existing ca object instead of a second entry.
    Certificate2 extra = t.lookupOrCopy(new Certificate2(pem("ca.pem"), null), "again");
    assertSame(named(t, "ca"), extra);

    t.publicAlgorithm = 1;  // RC4-40
    t.privateAlgorithm = 4; // RC2-128
    t.iterations = 1234;
    byte[] saved = t.exportBytes("other");
    // Setting 1 shows up in the file as pbeOid(2) and setting 4 as pbeOid(5).
    assertTrue(contains(saved, pbeOid(2)) && contains(saved, pbeOid(5)), "settings not written");
    // 1234 is 0x04d2, written as the DER INTEGER 02 02 04 d2.
    assertTrue(contains(saved, new byte[] {2, 2, 0x04, (byte)0xd2}), "iterations not written");

    ConfigurableToken u = new ConfigurableToken();
    u.load(saved, "other");
    assertEquals(4, u.getFlags(named(u, "mine")));
    assertArrayEquals(me.encoded, named(u, "mine").encoded);
    assertEquals(1, u.getFlags(named(u, "ca")));
  }

  @Test
  void pkcs12KeepsCrlsAndBareKeysWith2Key3desAndWithoutEncryption() throws Exception
  {
    ConfigurableToken t = new ConfigurableToken();
    t.load(make("PKCS12"), "secret");
    byte[] crl = crl();
    // locate with true adds the CRL; after the reload it is found among the ca entry's
    // revocations.
    t.locate(new ParsedCertificate(crl), true);
    // Exponent bytes 1, 0, 1 give 0x010001 = 65537.
    byte[] bare = t.createKey(1, 1024, new byte[] {1, 0, 1}, "bare").getPrivateKeyBytes();
    for (int alg : new int[] {3, -1}) { // 2-key 3DES; none
      t.publicAlgorithm = t.privateAlgorithm = alg;
      byte[] saved = t.exportBytes("other");
      // Setting 3 writes pbeOid(4); with -1 nothing is encrypted, so the bare key's bytes and the
      // CRL appear in the file as they are.
      assertEquals(alg==3, contains(saved, pbeOid(4)));
      assertEquals(alg==-1, contains(saved, bare) && contains(saved, crl));
      ConfigurableToken u = new ConfigurableToken();
      u.load(saved, "other");
      assertEquals(8, u.getFlags(named(u, "bare")));
      assertArrayEquals(bare, named(u, "bare").getPrivateKeyBytes());
      assertEquals(4, u.getFlags(named(u, "me")));
      assertArrayEquals(crl, named(u, "ca").getRevocations()[0].getEncoded());
      // In both settings the file is refused under the old password with code 3.
      assertEquals(3, code(() -> new ConfigurableToken().load(saved, "secret")));
    }
  }

  @Test
  void pkcs7RestoreSave() throws Exception
  {
    make("PKCS12");
    CertificateFactory cf = CertificateFactory.getInstance("X.509");
    // The CA alone as a PKCS#7 certificate path, encoded by the JDK.
    byte[] p7b = cf.generateCertPath(List.of(cf.generateCertificate(new ByteArrayInputStream(pem("ca.pem")))))
                   .getEncoded("PKCS7");
    SessionStore s = new SessionStore();
    s.restore(p7b);
    // Restoring gives one object, the CA, and it carries flag 1.
    assertEquals(1, s.getCertificates(1).length);
    assertEquals(1, s.objectCount);
    byte[] saved = s.save();
    assertTrue(contains(saved, s.objects[0].encoded));
    assertEquals(0x31, saved[saved.length - 8]);
    // An empty store saves as the same frame without the certificate.
    assertEquals(saved.length - s.objects[0].encoded.length, new SessionStore().save().length);
  }

  @Test
  void keyThenCertificateMakeOnePair() throws Exception
  {
    ConfigurableToken p12 = new ConfigurableToken();
    p12.load(make("PKCS12"), "secret");
    Certificate2 me = named(p12, "me");

    ObjectStore s = new ObjectStore();
    Certificate2 generated = s.createKey(1, 1024, new byte[] {1, 0, 1}, "new");
    assertEquals(5, generated.status);
    assertEquals(8, s.getFlags(generated));
    // The private key is added first, under "k" and with no certificate.
    Certificate2 key = s.lookupOrCopy(new Certificate2(null, me.getPrivateKeyBytes(), "k"), "k");
    // Adding its certificate without a name pairs it with that key: status 2, flag 4, name "k",
    // still two objects, and objects[1] is a new object rather than the one returned for the bare
    // key.
    Certificate2 pair = s.lookupOrCopy(new Certificate2(me.encoded, null), null);
    assertEquals(2, pair.status);
    assertEquals(4, s.getFlags(pair));
    assertEquals("k", pair.name);
    assertEquals(2, s.objectCount);
    assertNotSame(key, s.objects[1]);
  }

  @Test
  void trustedCaReachesTheCertificatesItIssued() throws Exception
  {
    make("PKCS12");
    SessionStore cas = new SessionStore();
    Certificate2 me = new Certificate2(pem("me.pem"), null);
    // me cannot be reached before its CA is in the store; adding the CA makes it reachable and
    // links me.issuerCert to the stored CA.
    assertFalse(cas.isReachable(me, false));
    Certificate2 ca = cas.lookupOrCopy(new Certificate2(pem("ca.pem"), null), null);
    assertTrue(cas.isReachable(me, false));
    assertSame(ca, me.issuerCert);
    // Once flag 16 is set on the CA, a fresh copy of me is no longer reachable.
    cas.setFlags(ca, 16);
    assertFalse(cas.isReachable(new Certificate2(pem("me.pem"), null), false));
  }

  @Test
  void pkcs7SavesTrustedCrlsOnly() throws Exception
  {
    byte[] crl = crl();
    // openssl bundles the CA and the CRL of crl() into a DER PKCS#7 file.
    CertificateTest.openssl(dir, "crl2pkcs7", "-certfile", "ca.pem", "-in", "crl.pem", "-outform", "DER", "-out", "ca.p7b");

    SessionStore s = new SessionStore();
    s.restore(Files.readAllBytes(dir.resolve("ca.p7b")));
    // A CRL restored from PKCS#7 is marked trusted and is written again by save.
    assertTrue(s.objects[0].getRevocations()[0].trusted);
    assertTrue(contains(s.save(), crl));

    SessionStore u = new SessionStore();
    u.lookupOrCopy(new Certificate2(pem("ca.pem"), null), null);
    // locate with false returns the CRL's issuer, the stored CA, and the CRL is then left out of
    // the saved file.
    assertSame(u.objects[0], u.locate(new ParsedCertificate(crl), false));
    u.lookupOrCopy(new Certificate2(pem("me.pem"), null), null); // the CRL's certificate is not the last
    // Bounded to 10 seconds so a save that never ends fails instead of hanging.
    byte[] saved = assertTimeoutPreemptively(java.time.Duration.ofSeconds(10), u::save);
    assertFalse(contains(saved, crl));
    // locate with true now fails with code 24.
    assertEquals(24, code(() -> u.locate(new ParsedCertificate(crl), true)));
  }

  @Test
  void windowsRegistryFileGivesTheCertificatesItHolds() throws Exception
  {
    make("PKCS12");
    byte[] ca = pem("ca.pem"), me = pem("me.pem");
    java.io.ByteArrayOutputStream reg = new java.io.ByteArrayOutputStream();
    // The file holds header bytes, the CA's DER, a short run of other bytes, then me's DER.
    reg.write("CREG\0\0\0\0\u0030\u0082\u00ff\u00ffBlob".getBytes("ISO-8859-1"));
    reg.write(ca);
    reg.write(new byte[] {0x30, (byte)0x82, 0, 2, 5, 0, 32, 0, 0, 0});
    reg.write(me);
    Files.write(dir.resolve("user.dat"), reg.toByteArray());
    // A static field, so it stays set after this test.
    SslUtil.userDatFiles = new String[] {dir.resolve("user.dat").toString()};
    SessionStore s = (SessionStore)SslUtil.decodeObject(SslUtil.openKeyStore("Windows Registry"), null, null);
    // Exactly the two certificates come back, in file order.
    assertEquals(2, s.objectCount);
    assertArrayEquals(ca, s.objects[0].encoded);
    assertArrayEquals(me, s.objects[1].encoded);
  }

  /** crl.pem: an empty CRL of the CA of make(); gives its DER. */
  static byte[] crl() throws Exception
  {
    make("PKCS12");
    // A minimal openssl ca configuration with an empty index, so the CRL lists no revoked
    // certificates.
    Files.writeString(dir.resolve("ca.cnf"), "[ca]\ndefault_ca=c\n[c]\ndatabase=index.txt\ndefault_md=sha1\ndefault_crl_days=30\n");
    Files.write(dir.resolve("index.txt"), new byte[0]);
    // The CA key is written unencrypted with -nodes so openssl ca can sign with it.
    CertificateTest.openssl(dir, "pkcs12", "-in", "ca.p12", "-passin", "pass:secret", "-nodes", "-out", "cakey.pem");
    CertificateTest.openssl(dir, "ca", "-gencrl", "-config", "ca.cnf", "-keyfile", "cakey.pem", "-cert", "ca.pem", "-out", "crl.pem");
    // Returns the DER form, re-encoded through the JDK.
    return ((java.security.cert.X509CRL)CertificateFactory.getInstance("X.509")
      .generateCRL(new ByteArrayInputStream(Files.readAllBytes(dir.resolve("crl.pem"))))).getEncoded();
  }

  static byte[] pem(String name) throws Exception
  {
    // Reads a PEM certificate from dir and returns its DER.
    return CertificateFactory.getInstance("X.509")
      .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(dir.resolve(name)))).getEncoded();
  }

  static byte[] pbeOid(int last)
  {
    // A whole DER OBJECT IDENTIFIER, tag 6 and length 10, whose tenth content byte is last; tests
    // search saved files for it.
    return new byte[] {6, 10, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 1, 12, 1, (byte)last};
  }

  static boolean contains(byte[] a, byte[] b)
  {
    // A plain scan of every start position; an empty b matches at 0.
    for (int i = 0; i + b.length <= a.length; i++)
      if (Arrays.equals(a, i, i + b.length, b, 0, b.length)) return true;
    return false;
  }
}
