/*
 * Makes openssl fixtures once in a temporary directory, then checks this code's certificate, CRL,
 * request and message handling against the JDK, openssl and Bouncy Castle. The fixtures are a
 * self-signed SHA-1 CA certificate and a leaf it signs with many extensions from ext.cnf. The CA
 * then revokes the leaf and issues a CRL, and a self-signed DSA certificate with no extensions
 * completes the set, with DER copies of the certificates and the CA key. Reading tests parse these
 * through Certificate2 and ParsedCertificate and compare each field with what the JDK reads.
 * Building tests make certificates, a PKCS#10 request and a signed PKCS#7 message, then have the
 * JDK or openssl accept them. sh, openssl and run are shared helpers that fail on a nonzero exit
 * and include the tool's output in the message.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Certificates and a CRL made with openssl, read through Certificate2/ParsedCertificate; built ones read back by the JDK. */
class CertificateTest {

	@TempDir
	static Path dir;
	static CertificateFactory cf;

	@BeforeAll
	static void make() throws Exception {
		// Shared factory for reading the CRL; jdk() makes its own.
		cf = CertificateFactory.getInstance("X.509");
		// [leaf] holds the leaf's extensions, and [dn] the directory name its dirName points to.
		// [ca] and [c] set up "openssl ca" for the revocation and the CRL.
		Files.writeString(dir.resolve("ext.cnf"), "[leaf]\nbasicConstraints=CA:false\nkeyUsage=digitalSignature,keyEncipherment\n"
				+ "extendedKeyUsage=serverAuth,clientAuth\nsubjectAltName=DNS:host.example,email:a@example.org,IP:127.0.0.1,"
				+ "URI:http://example.org/x,dirName:dn\nauthorityKeyIdentifier=keyid\ncrlDistributionPoints=URI:http://example.org/ca.crl\n"
				+ "authorityInfoAccess=OCSP;URI:http://ocsp.example.org\ncertificatePolicies=1.2.3.4\nsubjectKeyIdentifier=hash\n"
				+ "[dn]\nCN=Dir Name\nO=Dir Org\n[ca]\ndefault_ca=c\n[c]\ndatabase=index.txt\ncrlnumber=crlnumber\ndefault_md=sha1\ndefault_crl_days=7\n");
		// "openssl ca" needs an existing index database, even an empty one. The crlnumber file
		// makes the CRL number 5, as checked later.
		Files.writeString(dir.resolve("index.txt"), "");
		Files.writeString(dir.resolve("crlnumber"), "05\n");
		sh("req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "ca.key", "-sha1", "-days", "30", "-subj", "/C=NL/O=Test Org/CN=Test CA",
				"-addext", "basicConstraints=critical,CA:true", "-out", "ca.pem");
		sh("req", "-newkey", "rsa:1024", "-nodes", "-keyout", "leaf.key", "-subj", "/O=Test Org/OU=Unit/CN=leaf.example", "-out", "leaf.csr");
		sh("x509", "-req", "-in", "leaf.csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-sha1", "-days", "10",
				"-extfile", "ext.cnf", "-extensions", "leaf", "-out", "leaf.pem");
		// Records the leaf as revoked for keyCompromise in index.txt, so the CRL made next lists
		// it.
		sh("ca", "-config", "ext.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-revoke", "leaf.pem", "-crl_reason", "keyCompromise");
		sh("ca", "-config", "ext.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-gencrl", "-out", "crl.pem");
		sh("crl", "-in", "crl.pem", "-outform", "DER", "-out", "crl.der");
		// Makes 1024-bit DSA parameters, then a DSA key and a request, and self-signs it with
		// -signkey.
		sh("genpkey", "-genparam", "-algorithm", "DSA", "-pkeyopt", "dsa_paramgen_bits:1024", "-out", "dsap.pem");
		sh("req", "-newkey", "dsa:dsap.pem", "-nodes", "-keyout", "dsa.key", "-subj", "/CN=DSA Test", "-out", "dsa.csr");
		sh("x509", "-req", "-in", "dsa.csr", "-signkey", "dsa.key", "-sha1", "-days", "5", "-outform", "DER", "-out", "dsa.der");
		for (String f : new String[] { "ca", "leaf" }) {
			sh("x509", "-in", f + ".pem", "-outform", "DER", "-out", f + ".der");
		}
		// DER form of the CA key, passed to Certificate2 for signing.
		sh("pkey", "-in", "ca.key", "-outform", "DER", "-out", "cakey.der");
	}

	static void sh(String... args) throws Exception {
		openssl(dir, args);
	}

	/** Runs /usr/bin/openssl with args in folder, and expects status 0. */
	static void openssl(Path folder, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "/usr/bin/openssl";
		System.arraycopy(args, 0, cmd, 1, args.length);
		run(folder, cmd);
	}

	/** Runs the command in folder, and expects status 0. */
	static void run(Path folder, String... cmd) throws Exception {
		Process p = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).start();
		// Reads all output before waitFor, so a full pipe cannot stall the process.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
	}

	static byte[] read(String f) throws Exception {
		return Files.readAllBytes(dir.resolve(f));
	}

	static X509Certificate jdk(byte[] der) throws Exception {
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	@Test
	void readsCertificateFieldsAndExtensions() throws Exception {
		byte[] der = read("leaf.der");
		Certificate2 c = new Certificate2(der, null);
		X509Certificate x = jdk(der);
		// The RDNs are listed last to first: -subj gave O, OU, CN.
		assertEquals("CN=leaf.example, OU=Unit, O=Test Org", c.getSubject().toString());
		assertEquals("Test CA", c.getIssuer().findStringByIndex(316532, 0));
		assertEquals(x.getNotBefore(), c.getValidity()[0]);
		assertEquals(x.getNotAfter(), c.getValidity()[1]);
		assertEquals(x.getSerialNumber(), new BigInteger(c.getSerialNumber()));
		// Digests cover the whole DER encoding.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(der), c.computeDigest(Certificate2.HASH_SHA1));
		assertArrayEquals(MessageDigest.getInstance("MD5").digest(der), c.computeDigest(Certificate2.HASH_MD5));

		Extension[] e = c.getExtensions();
		String[] oids = new String[e.length];
		for (int i = 0; i < e.length; i++) {
			oids[i] = e[i].getOid();
			// The JDK wraps each value in an OCTET STRING. Skipping two bytes drops its tag and a
			// one-byte length, which holds while a value is under 128 bytes.
			assertArrayEquals(Arrays.copyOfRange(x.getExtensionValue(oids[i]), 2, x.getExtensionValue(oids[i]).length), e[i].getContent());
		}
		// The expected OIDs follow the order of the [leaf] section.
		assertArrayEquals(new String[] { "2.5.29.19", "2.5.29.15", "2.5.29.37", "2.5.29.17", "2.5.29.35", "2.5.29.31",
				"1.3.6.1.5.5.7.1.1", "2.5.29.32", "2.5.29.14" }, oids);
		assertFalse(((BasicConstraints)e[0]).ca);
		// digitalSignature is bit 0 (0x80) and keyEncipherment is bit 2 (0x20) of the first
		// bit-string byte: 0x80 | 0x20 = 0xA0.
		assertEquals(0xA0, ((KeyUsageExtension)e[1]).bits);
		assertArrayEquals(new String[] { "1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2" }, ((ExtendedKeyUsage)e[2]).getKeyPurposes());
		// The directory name is also listed last RDN first: [dn] gives CN, then O.
		assertArrayEquals(new Object[] { SubjectAltNames.DNS_NAME, "host.example", SubjectAltNames.EMAIL, "a@example.org",
				SubjectAltNames.IP_NAME, "127.0.0.1", SubjectAltNames.URI_NAME, "http://example.org/x",
				SubjectAltNames.DIRECTORY_NAME, "O=Dir Org, CN=Dir Name" }, ((SubjectAltNames)e[3]).getEntries());
		// Checks the classes returned for the CRL distribution points, authority info access and
		// certificate policies extensions.
		assertTrue(e[5] instanceof RevokedCertsExtension && e[6] instanceof CrlEntryParser && e[7] instanceof SubjectAltNameExt);

		Certificate2 ca = new Certificate2(read("ca.der"), null);
		// Extensions compare by value: the same certificate parsed twice gives equal subject key
		// identifiers, while the CA's differs.
		assertEquals(c.getExtension("2.5.29.14"), new Certificate2(der, null).getExtension("2.5.29.14"));
		assertNotEquals(c.getExtension("2.5.29.14"), ca.getExtension("2.5.29.14"));
		assertTrue(((BasicConstraints)ca.getExtension("2.5.29.19")).ca);
	}

	@Test
	void readsPemAndChecksSignatureAgainstIssuer() throws Exception {
		int[] end = new int[1];
		byte[] pem = read("leaf.pem");
		// Decodes the first PEM block and sets end[0] just past it. With nothing after it, a
		// second call from there returns null.
		byte[] der = Asn1Encoder.decodeBlock(pem, 0, end);
		assertArrayEquals(read("leaf.der"), der);
		assertEquals(pem.length, end[0]);
		assertNull(Asn1Encoder.decodeBlock(pem, end[0], end));
		Certificate2 ca = new Certificate2(read("ca.der"), null), leaf = new Certificate2(der, null);
		// A successful check records the CA as the leaf's issuerCert.
		assertTrue(ca.verifyIssuer(leaf, true));
		assertSame(ca, leaf.issuerCert);
		assertEquals(10, assertThrows(StoreException.class, () -> leaf.verifyIssuer(ca, true)).code);

		byte[] bad = der.clone();
		// Flips one bit in the subject name, which lies inside the signed part, so the CA's
		// signature no longer matches. With true it throws, and with false it returns false.
		bad[new String(bad, "ISO-8859-1").indexOf("leaf.example")] ^= 1;
		Certificate2 tampered = new Certificate2(bad, null);
		assertEquals(14, assertThrows(StoreException.class, () -> ca.verifyIssuer(tampered, true)).code);
		assertFalse(ca.verifyIssuer(tampered, false));
	}

	@Test
	void readsDsaVersion1Certificate() throws Exception {
		Certificate2 c = new Certificate2(read("dsa.der"), null);
		assertEquals(0, c.keyKind);
		assertEquals(27, c.signatureAlgorithm);
		assertEquals(0, c.getExtensions().length);
		assertEquals("CN=DSA Test", c.getSubject().toString());
		assertTrue(c.verifyIssuer(c, true));
		byte[] bad = read("dsa.der");
		// Flips a bit inside the trailing signature value.
		bad[bad.length - 5] ^= 1;
		assertEquals(14, assertThrows(StoreException.class, () -> c.verifyIssuer(new Certificate2(bad, null), true)).code);
	}

	@Test
	void readsCrlEntriesAndChecksItAgainstIssuer() throws Exception {
		byte[] der = read("crl.der");
		X509CRL x = (X509CRL)cf.generateCRL(new ByteArrayInputStream(der));
		ParsedCertificate crl = new ParsedCertificate(der);
		assertEquals(x.getThisUpdate(), crl.getThisUpdate());
		assertEquals(x.getNextUpdate(), crl.getNextUpdate());
		assertEquals(BigInteger.valueOf(5), crl.getCrlNumber());
		assertNull(crl.getBaseCrlNumber());
		assertEquals("Test CA", crl.getIssuer().findStringByIndex(316532, 0));

		Certificate2 ca = new Certificate2(read("ca.der"), null), leaf = new Certificate2(read("leaf.der"), null);
		assertTrue(crl.verify(ca));
		assertFalse(crl.verify(leaf));
		// The CA accepts its own signed CRL. The leaf then fails its issuer check with code 25
		// because its serial is listed.
		assertEquals(0, ca.addRevocation(crl, true, true));
		assertEquals(25, assertThrows(StoreException.class, () -> ca.verifyIssuer(leaf, true)).code);
		assertEquals(x.getRevokedCertificate(jdk(read("leaf.der")).getSerialNumber()).getRevocationDate(), leaf.getRevocationDate());
		int[] a = new int[2];
		// The reason is found from the leaf's entry in the CRL: ENUMERATED (tag 10), length 1,
		// value 1, the CRLReason keyCompromise.
		int p = Certificate2.findTagValue(crl.encoded, leaf.revocationPos, 318075, a);
		assertArrayEquals(new byte[] { 10, 1, 1 }, Arrays.copyOfRange(crl.encoded, p, p + 3)); // keyCompromise
		assertNull(new Certificate2(read("dsa.der"), null).getRevocationDate());

		byte[] bad = der.clone();
		// Damages the CRL's signature, which addRevocation reports as 3.
		bad[bad.length - 3] ^= 1;
		assertEquals(3, new Certificate2(read("ca.der"), null).addRevocation(new ParsedCertificate(bad), true, false));
		// Cutting the last byte makes the outer length overrun the data, so parsing fails with
		// code 2.
		assertEquals(2, assertThrows(StoreException.class, () -> new ParsedCertificate(Arrays.copyOf(der, der.length - 1))).code);
	}

	@Test
	void buildsCertificatesAndRequestTheJdkAccepts() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		KeyPair kp = g.generateKeyPair();
		// A key-only Certificate2 from the PKCS#8 private key.
		Certificate2 key = new Certificate2(null, kp.getPrivate().getEncoded(), "key");
		byte[] name = Asn1Encoder.encodeSubject("CN=\"Built \\\"Key\\\"\", O=\"Org\", EMAIL=\"b@example.org\"");
		// The two extension encodings are joined into one buffer. The (true, true, 0) constraints
		// read back in the JDK as path length 0.
		byte[] bc = new BasicConstraints(true, true, 0).getValue(), skid = new KeyIdentifierExtension(null, key).getValue();
		byte[] ext = Arrays.copyOf(bc, bc.length + skid.length);
		System.arraycopy(skid, 0, ext, bc.length, skid.length);
		// Dropped to whole seconds because certificate times hold no milliseconds, so notAfter
		// compares exactly. The end is 400 days later.
		Date from = new Date(System.currentTimeMillis() / 1000 * 1000), to = new Date(from.getTime() + 86400000L * 400);

		X509Certificate self = jdk(Asn1Encoder.createCertificate(key, null, name, null, new Date[] { from, to }, ext, null).getEncoded());
		self.verify(kp.getPublic());
		assertEquals(3, self.getVersion());
		assertEquals(0, self.getBasicConstraints());
		assertEquals(to, self.getNotAfter());
		// The mapping makes the JDK print the e-mail attribute by keyword. The escaped quotes
		// inside the common name survive.
		assertEquals("CN=\"Built \\\"Key\\\"\", O=Org, EMAILADDRESS=b@example.org", self.getSubjectX500Principal().getName("RFC1779",
				java.util.Collections.singletonMap("1.2.840.113549.1.9.1", "EMAILADDRESS")));

		byte[] req = Asn1Encoder.encodePkcs10(key, name, null);
		Files.write(dir.resolve("req.der"), req);
		sh("req", "-inform", "DER", "-in", "req.der", "-verify", "-noout");
		Object[] r = Asn1Encoder.parseRequest(Asn1Encoder.pemEncode(req, "NEW CERTIFICATE REQUEST"));
		assertArrayEquals(name, (byte[])r[0]);
		// Changing a byte near the end damages the request's signature, which parseRequest reports
		// as code 3.
		req[req.length - 2] ^= 1;
		assertEquals(3, assertThrows(StoreException.class, () -> Asn1Encoder.parseRequest(req)).code);

		Certificate2 ca = new Certificate2(read("ca.der"), read("cakey.der"), "ca");
		// r[0] is the request's subject and r[1] its key; the CA from the openssl fixtures signs
		// them.
		X509Certificate issued = jdk(Asn1Encoder.createCertificate((Certificate2)r[1], ca, (byte[])r[0], null, new Date[] { from, to }, null, null).getEncoded());
		issued.verify(jdk(read("ca.der")).getPublicKey());
		assertEquals(jdk(read("ca.der")).getSubjectX500Principal(), issued.getIssuerX500Principal());
		assertEquals(kp.getPublic(), issued.getPublicKey());
	}

	@Test
	void signsPkcs7MessageOpensslVerifies() throws Exception {
		Properties p = new Properties();
		String[] kv = { "fcra.name", "Applet name", "fcra.className", "com.example.Applet", "fcria.className", "com.example.Installer",
				"fcra.swIssuer.id.country", "NL", "fcra.swIssuer.id.number", "0x1234", "fcra.releaseDate", "2024-02-29",
				"fcra.id.country", "528", "fcra.id.serialNumber", "42", "fcra.version", "1.2" };
		for (int i = 0; i < kv.length; i += 2) {
			p.setProperty("finlet." + kv[i], kv[i + 1]);
		}
		Certificate2 ca = new Certificate2(read("ca.der"), read("cakey.der"), "ca");
		// The finlet properties set above go into the signed content along with the payload bytes,
		// signed by the CA, which also supplies the certificate list.
		DerParser m = CertificateBuilder.buildSignedMessage(p, new DerParser("JEFF\1 applet".getBytes()), null, ca, new Certificate2[] { ca });
		byte[] p7 = Arrays.copyOfRange(m.data, m.offset, m.offset + m.length);
		Files.write(dir.resolve("m.p7"), p7);
		sh("cms", "-verify", "-inform", "DER", "-in", "m.p7", "-noverify", "-binary", "-out", "content.der");
		assertTrue(new String(read("content.der"), "ISO-8859-1").contains("JEFF\1 applet"));
		assertTrue(new String(read("content.der"), "ISO-8859-1").contains("\4\3\1\2\0"), "fcra.version 1.2 as BCD 01 02 00");
		// Reading the message back yields exactly one certificate, the CA's, with an identical
		// encoding.
		Object[] certs = Asn1Encoder.parse(p7);
		assertEquals(1, certs.length);
		assertTrue(ca.sameEncoding((Certificate2)certs[0]));
	}

	@Test
	void readsSmimeCapabilityOf128BitRc2() throws Exception {
		SMIMECapabilityVector caps = new SMIMECapabilityVector();
		caps.addCapability(SMIMECapability.rC2_CBC, 128);
		ASN1EncodableVector attrs = new ASN1EncodableVector();
		attrs.add(new SMIMECapabilitiesAttribute(caps));
		X509Certificate ca = jdk(read("ca.der"));
		CMSSignedDataGenerator g = new CMSSignedDataGenerator();
		// The S/MIME capabilities go in as a signed attribute, signed with the CA key read from
		// the PEM file as PKCS#8.
		g.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(
				new AttributeTable(attrs))).build("SHA1withRSA", KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Asn1Encoder.decodeBlock(read("ca.key"), 0, new int[1]))), ca));
		g.addCertificate(new JcaX509CertificateHolder(ca));
		byte[] text = "signed text".getBytes();
		// The signed data is passed with the text it signed; verified[0] reports the first
		// signer's check.
		SmimeCodec smime = new SmimeCodec(g.generate(new CMSProcessableByteArray(text)).getEncoded(), text, null);
		assertTrue(smime.verified[0]);
		assertEquals(3, smime.cipherIndexes[0]); // 128-bit RC2-CBC, the signer's only capability
	}
}
