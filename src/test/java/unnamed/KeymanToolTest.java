package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line jobs, each run as Main with its arguments in a JVM of its own (they end in System.exit). */
class KeymanToolTest {

	@TempDir
	static Path dir;
	static String output;

	@BeforeAll
	static void tokens() throws Exception {
		keytool("tok.p12", "signer");
		keytool("other.p12", "other");
	}

	static void keytool(String file, String alias) throws Exception {
		CertificateTest.run(dir, Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-keyalg", "RSA", "-keysize", "1024", "-sigalg", "SHA1withRSA", "-storetype", "PKCS12", "-keystore", file,
				"-storepass", "secret", "-keypass", "secret", "-alias", alias, "-dname", "CN=" + alias + ",O=Test,C=NL", "-validity", "30");
	}

	/** Runs Main with the arguments in dir; returns the exit status, the output goes to {@link #output}. */
	static int km(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"),
				"-Duser.home=" + dir, "unnamed.Main"));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	/** Writes a ZIP with the entries given as name, content pairs. */
	static void zip(String file, Object... entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(dir.resolve(file)))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes() : (byte[]) entries[i + 1]);
				out.closeEntry();
			}
		}
	}

	/** Copies the ZIP, with one more byte at the end of the named entry. */
	static void change(String file, String name) throws Exception {
		ByteArrayOutputStream mem = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(dir.resolve(file))); ZipOutputStream out = new ZipOutputStream(mem)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(in.readAllBytes());
				if (e.getName().equals(name))
					out.write('!');
				out.closeEntry();
			}
		}
		Files.write(dir.resolve(file), mem.toByteArray());
	}

	@Test
	void helpPrintsUsageWithStatus2() throws Exception {
		assertEquals(2, km("-help"));
		assertTrue(output.contains("-signcode <token>"), output);
		assertEquals(2, km("-?"));
	}

	@Test
	void signThenVerifyTrustedUntrustedChangedUnsigned() throws Exception {
		zip("app.jar", "a/A.txt", "first entry\n", "b/B.bin", new byte[5000]);
		Files.copy(dir.resolve("app.jar"), dir.resolve("plain.jar"));
		assertEquals(0, km("-signcode", "tok.p12", "secret", "signer", "app.jar"), output);
		assertEquals(0, km("-vrfycode", "tok.p12", "secret", "app.jar"), output);
		assertTrue(output.contains("signer"), output);
		assertTrue(output.contains("trusted signer"), output);
		assertEquals(1, km("-vrfycode", "other.p12", "secret", "app.jar"), output);
		assertTrue(output.contains("no trust"), output);
		assertEquals(2, km("-vrfycode", "tok.p12", "secret", "plain.jar"), output);
		assertTrue(output.contains("not signed"), output);
		change("app.jar", "a/A.txt");
		assertEquals(2, km("-vrfycode", "tok.p12", "secret", "app.jar"), output);
		assertTrue(output.contains("Broken Signature"), output);
	}

	@Test
	void signWithWrongPasswordOrUnknownKeyFailsAndLeavesArchive() throws Exception {
		zip("keep.jar", "a/A.txt", "text\n");
		byte[] before = Files.readAllBytes(dir.resolve("keep.jar"));
		assertEquals(1, km("-signcode", "tok.p12", "wrong", "signer", "keep.jar"), output);
		assertTrue(output.contains("Failed to open token"), output);
		assertEquals(1, km("-signcode", "tok.p12", "secret", "nobody", "keep.jar"), output);
		assertTrue(output.contains("Unable to find a matching certificate"), output);
		assertArrayEquals(before, Files.readAllBytes(dir.resolve("keep.jar")));
	}

	static String finletSetup(String skip) {
		String[] lines = {"token.fileName=tok.p12", "token.password=secret", "token.keyName=signer", "fcra.fileName=app.jeff",
				"fileName=out.finlet", "fcra.name=Test Applet", "fcra.className=org.example.TestApplet",
				"fcria.className=org.example.TestIndex", "fcra.swIssuer.id.country=NL", "fcra.swIssuer.id.number=1234",
				"fcra.id.country=NL", "fcra.id.serialNumber=42", "fcra.version=1.2.3"};
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			if (! line.startsWith(skip + "="))
				sb.append("finlet.").append(line).append('\n');
		return sb.toString();
	}

	/** {tag, content start, end} of the DER element at p. */
	static int[] tlv(byte[] b, int p) {
		int len = b[p + 1] & 0xFF, start = p + 2;
		if (len > 0x80)
			for (int n = len - 0x80, i = len = 0; i < n; i++)
				len = len << 8 | b[start++] & 0xFF;
		return new int[] {b[p] & 0xFF, start, start + len};
	}

	@Test
	void signFinletBuildsSignedDataTheJdkVerifies() throws Exception {
		byte[] jeff = "JEFF\u0001 applet code".getBytes("ISO-8859-1");
		Files.write(dir.resolve("app.jeff"), jeff);
		Files.writeString(dir.resolve("finlet.properties"), finletSetup(""));
		assertEquals(0, km("-signfinlet", "finlet.properties"), output);
		byte[] f = Files.readAllBytes(dir.resolve("out.finlet"));

		int[] ci = tlv(f, 0), oid = tlv(f, ci[1]), sd = tlv(f, tlv(f, oid[2])[1]);
		int[] version = tlv(f, sd[1]), digests = tlv(f, version[2]), content = tlv(f, digests[2]), certs = tlv(f, content[2]);
		int[] octets = tlv(f, tlv(f, tlv(f, content[1])[2])[1]);
		byte[] descriptor = Arrays.copyOfRange(f, octets[1], octets[2]);
		assertTrue(new String(descriptor, "ISO-8859-1").contains("JEFF\u0001 applet code"));
		assertTrue(new String(descriptor, "ISO-8859-1").contains("org.example.TestApplet"));
		assertEquals(0xA0, certs[0]);
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificates(new ByteArrayInputStream(f, certs[1], certs[2] - certs[1])).iterator().next();
		assertEquals("CN=signer,O=Test,C=NL", cert.getSubjectX500Principal().getName());

		int[] signerInfo = tlv(f, tlv(f, certs[2])[1]);
		int[] siVersion = tlv(f, signerInfo[1]), issuerSerial = tlv(f, siVersion[2]), digestAlg = tlv(f, issuerSerial[2]);
		int[] attrs = tlv(f, digestAlg[2]), sigAlg = tlv(f, attrs[2]), sig = tlv(f, sigAlg[2]);
		assertEquals(0xA0, attrs[0]);
		byte[] signed = Arrays.copyOfRange(f, digestAlg[2], attrs[2]);
		signed[0] = 0x31;
		byte[] digest = MessageDigest.getInstance("SHA-1").digest(descriptor);
		assertTrue(Collections.indexOfSubList(Arrays.asList(box(signed)), Arrays.asList(box(digest))) > 0, "messageDigest attribute");
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(cert);
		s.update(signed);
		assertTrue(s.verify(Arrays.copyOfRange(f, sig[1], sig[2])));

		Files.writeString(dir.resolve("short.properties"), finletSetup("fcra.version"));
		assertEquals(1, km("-signfinlet", "short.properties"), output);
		assertTrue(output.contains("Missing parameter fcra.version"), output);
	}

	static Byte[] box(byte[] b) {
		Byte[] r = new Byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = b[i];
		return r;
	}

	/** A stand-in trigger class: bytes around the 14-byte placeholder (marker, check bytes for sum 8, eight ones). */
	static byte[] triggerClass() {
		return new byte[] {(byte) 0xCA, (byte) 0xFE, 0, 0, 0x1B, 0x0B, 0x17, 0x08, 1, 9, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
	}

	@Test
	void insertThenVerifyDacInJarAndChangedByte() throws Exception {
		zip("fips.jar", "com/x/CL3.class", triggerClass(), "a/A.txt", "protected text\n", "b/B.bin", new byte[70000]);
		assertEquals(0, km("-fips-insert-dac", "fips.jar"), output);
		assertEquals(0, km("-fips-verify-dac", "fips.jar"), output);
		assertTrue(output.contains("successfully verified"), output);
		change("fips.jar", "a/A.txt");
		assertEquals(1, km("-fips-verify-dac", "fips.jar"), output);
		assertTrue(output.contains("Failed to verify"), output);
	}

	@Test
	void signingKeepsTheDac() throws Exception {
		zip("both.jar", "com/x/CL3.class", triggerClass(), "a/A.txt", "protected text\n");
		assertEquals(0, km("-fips-insert-dac", "both.jar"), output);
		assertEquals(0, km("-signcode", "tok.p12", "secret", "signer", "both.jar"), output);
		assertEquals(0, km("-vrfycode", "tok.p12", "secret", "both.jar"), output);
		assertEquals(0, km("-fips-verify-dac", "both.jar"), output);
	}

	@Test
	void insertThenVerifyDacInDllAndChangedByte() throws Exception {
		byte[] dll = new byte[64];
		Arrays.fill(dll, 0, 16, (byte) 'M');
		System.arraycopy(new byte[] {(byte) 0xFE, 0x12, (byte) 0xDC, 0x34, (byte) 0xBA, 0x56, 0, 0}, 0, dll, 16, 8);
		Files.write(dir.resolve("lib.dll"), dll);
		assertEquals(0, km("-fips-insert-dac", "lib.dll"), output);
		assertEquals(0, km("-fips-verify-dac", "lib.dll"), output);
		assertTrue(output.contains("valid FIPS.DAC: true"), output);
		byte[] b = Files.readAllBytes(dir.resolve("lib.dll"));
		b[2] ^= 1;
		Files.write(dir.resolve("lib.dll"), b);
		assertEquals(1, km("-fips-verify-dac", "lib.dll"), output);
		assertTrue(output.contains("valid FIPS.DAC: false"), output);
	}
}
