/*
 * Drives the signing dialogs of a token window the way the Actions menu opens them, then checks
 * the files they write. Each show call runs on the menu pool. The test thread finds the window
 * with await, fills its fields and calls execute, and a job that ends in a NoteDialog is read and
 * closed by note. Every test shares one temp directory, which is also user.home, so settings saved
 * by one FINlet run are read by the next run and by the command-line tool. Signed JARs are checked
 * by verifying them again, CAP signatures with the JDK's SHA1withRSA, and FINlets by comparing
 * their signed content.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sign and verify JAR, sign CAP and create a signed FINlet, each through its dialog as opened from
 * the Actions menu (AWT: Xvfb in CI).
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JarSignDialogTest {

	/**
	 * Static, so one directory serves every test and the home() hook can point user.home at it
	 * before any dialog runs.
	 */
	@TempDir
	static Path dir;
	/**
	 * Holds the show calls so the test thread stays free to find and drive the window while the
	 * call is in progress; the pool is stopped in stop().
	 */
	static final ExecutorService menu = Executors.newCachedThreadPool();

	@BeforeAll
	static void home() {
		// FINlet settings go to ~/.keyman.finlet
		System.setProperty("user.home", dir.toString());
	}

	/**
	 * On a headless JVM no window can be shown, so every test is skipped rather than failed.
	 */
	@BeforeEach
	void display() {
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@AfterAll
	static void stop() {
		menu.shutdownNow();
	}

	/** A token holding one private certificate (self-signed) of the given RSA size. */
	static ConfigurableToken token(int bits, String cn) {
		ConfigurableToken token = new ConfigurableToken();
		Certificate2 key = token.createKey(1, bits, null, null);
		// Valid from now for 86400000 ms, which is 24 hours.
		Date[] validity = { new Date(), new Date(System.currentTimeMillis() + 86400000L) };
		// The self-signed certificate for the key is stored in the token under the common name.
		token.lookupOrCopy(Asn1Encoder.createCertificate(key, null, Asn1Encoder.encodeSubject("CN=\"" + cn + "\""), null, validity, null, null), cn);
		return token;
	}

	static TokenFrame frame(ObjectStore token) {
		TokenFrame frame = new TokenFrame(token, null, null, "Test-" + System.nanoTime());
		// The selection is cleared before some items are marked, so later checks of selectedCount
		// see only what a dialog changes.
		frame.clearSelection();
		CertItemPanel[] items = frame.itemList.items;
		for (int i = 0; i < items.length; i++) {
			if ((items[i].cert.flags & 4) != 0) {
				items[i].setState(2);
			}
		}
		return frame;
	}

	static <T extends Window> T await(Class<T> type) throws InterruptedException {
		// Polls every 50 ms, up to 400 times, so a window has about 20 seconds to show before the
		// AssertionError.
		for (int i = 0; i < 400; i++) {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					return type.cast(w);
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static String text(MultiLineLabel label) throws Exception {
		// Reads the label's text field through reflection, with access checks turned off by
		// setAccessible.
		Field f = MultiLineLabel.class.getDeclaredField("text");
		f.setAccessible(true);
		return (String)f.get(label);
	}

	/** Waits for the note that a job ends with, returns its heading and closes it. */
	static String note() throws Exception {
		NoteDialog note = await(NoteDialog.class);
		String heading = text(note.helpLabel);
		// closed on the event thread, as its buttons do
		EventQueue.invokeLater(() -> note.closeWithResult(1));
		return heading;
	}

	static void zip(Path file, Map<String, byte[]> entries) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
	}

	static Map<String, byte[]> unzip(Path file) throws Exception {
		// A TreeMap keeps the entries sorted by name, so two unzipped archives with the same
		// content compare the same.
		Map<String, byte[]> entries = new TreeMap<>();
		try (ZipFile z = new ZipFile(file.toFile())) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) {
				entries.put(e.getName(), z.getInputStream(e).readAllBytes());
			}
		}
		return entries;
	}

	static String verify(TokenFrame frame, Path jar) throws Exception {
		// The show call returns only after the dialog is closed by the note; shown.get then waits
		// up to 20 seconds for that return, so a dialog that stays open fails the test.
		Future<?> shown = menu.submit(() -> JarSignDialog.showVerifyDialog(frame));
		JarSignDialog dialog = await(JarSignDialog.class);
		dialog.fileField.setPath(jar.toString());
		dialog.execute();
		String heading = note();
		shown.get(20, TimeUnit.SECONDS);
		return heading;
	}

	@Test
	void signsJarAndVerifiesTrustedUntrustedChangedAndUnsigned() throws Exception {
		ConfigurableToken token = token(1024, "Signer");
		TokenFrame frame = frame(token);
		Path jar = dir.resolve("app.jar");
		zip(jar, Map.of("a/A.class", "class A".getBytes(), "b.txt", "text".getBytes()));
		// Copied before signing, so a never-signed archive with the same entries is left for the
		// No Signature case.
		Path unsigned = dir.resolve("unsigned.jar");
		Files.copy(jar, unsigned);

		Future<?> shown = menu.submit(() -> JarSignDialog.showSignDialog(frame));
		JarSignDialog dialog = await(JarSignDialog.class);
		dialog.fileField.setPath(jar.toString());
		dialog.execute();
		shown.get(20, TimeUnit.SECONDS);
		assertEquals(1, dialog.getResult());
		// Signing must have added at least one entry under META-INF/.
		assertTrue(unzip(jar).keySet().stream().anyMatch(n -> n.startsWith("META-INF/")));
		// No file named after the jar with a trailing underscore may be left beside it once
		// signing is done.
		assertFalse(new File(jar + "_").exists());

		// Cleared so the assertion after the verify shows the verify itself selected one item.
		frame.clearSelection();
		assertEquals("Signature Verified!", verify(frame, jar));
		assertEquals(1, frame.selectedCount);
		// A frame over another token's certificate reports the valid signature as untrusted.
		assertEquals("No Trust!", verify(frame(token(1024, "Other")), jar));
		Map<String, byte[]> changed = unzip(jar);
		changed.put("b.txt", "changed".getBytes());
		Path tampered = dir.resolve("tampered.jar");
		// The tampered copy keeps the signature entries but changes b.txt, so its verify reports a
		// broken signature.
		zip(tampered, changed);
		assertEquals("Broken Signature!", verify(frame, tampered));
		assertEquals("No Signature!", verify(frame, unsigned));
	}

	@Test
	void refusesEmptyFileName() throws Exception {
		TokenFrame frame = frame(new ConfigurableToken());
		Future<?> shown = menu.submit(() -> JarSignDialog.showVerifyDialog(frame));
		JarSignDialog dialog = await(JarSignDialog.class);
		dialog.fileField.setPath("");
		// With an empty name, execute returns 0, shows the message in the footer and leaves the
		// dialog open, so the test closes it itself.
		assertEquals(0, dialog.execute());
		assertEquals("You did not enter a file name!", text(dialog.footerLabel));
		EventQueue.invokeLater(() -> dialog.closeWithResult(-1));
		shown.get(20, TimeUnit.SECONDS);
	}

	@Test
	void signsCapFileWithEachDapAlgorithmAndRefusesOtherKeySizes() throws Exception {
		ConfigurableToken token = token(1024, "Card Issuer");
		Certificate2 signer = token.getCertificates(4)[0];
		PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(signer.getPublicKeyBytes()));
		// The code that is signed is these two components joined header first, 11 bytes in all.
		byte[] header = { 1, 0, 3, 1, 2, 3 }, directory = { 2, 0, 2, 9, 9 };
		byte[] code = new byte[header.length + directory.length];
		System.arraycopy(header, 0, code, 0, header.length);
		System.arraycopy(directory, 0, code, header.length, directory.length);
		// Platform 0 is expected to sign the 11 code bytes with SHA1withRSA; platform 1 signs
		// their 20-byte SHA-1 digest, which SHA1withRSA hashes again.
		for (int platform = 0; platform < 2; platform++) {
			Path cap = dir.resolve("applet" + platform + ".cap");
			zip(cap, Map.of("demo/javacard/Header.cap", header, "demo/javacard/Directory.cap", directory));
			TokenFrame frame = frame(token);
			Future<?> shown = menu.submit(() -> CapSignDialog.showSignDialog(frame));
			CapSignDialog dialog = await(CapSignDialog.class);
			dialog.fileField.setPath(cap.toString());
			dialog.platformChoice.select(platform);
			dialog.aidField.setText("A0 00 00 01 51 00");
			dialog.execute();
			shown.get(20, TimeUnit.SECONDS);
			assertEquals(1, dialog.getResult());
			// The entry name is the AID in hex with its spaces removed, under META-INF with a .dap
			// suffix.
			byte[] dap = unzip(cap).get("META-INF/A00000015100.dap");
			assertNotNull(dap);
			// E2 { 4F AID, C3 signature }
			assertEquals((byte)0xE2, dap[0]);
			// With a 1024-bit key the RSA signature is 1024 / 8 = 128 bytes, taken from the end of
			// the entry.
			byte[] signature = Arrays.copyOfRange(dap, dap.length - 128, dap.length);
			Signature sha1 = Signature.getInstance("SHA1withRSA");
			sha1.initVerify(pub);
			sha1.update(platform == 0 ? code : MessageDigest.getInstance("SHA-1").digest(code));
			assertTrue(sha1.verify(signature));
		}
		// A 2048-bit key is refused before any file is asked for, so the show call ends with the
		// note alone.
		TokenFrame big = frame(token(2048, "Big"));
		Future<?> shown = menu.submit(() -> CapSignDialog.showSignDialog(big));
		assertEquals("Unsupported CAP Signing Key", note());
		shown.get(20, TimeUnit.SECONDS);
	}

	@Test
	void createsSignedFinletFromJeffAndClassFileAndSignFinletRebuildsIt() throws Exception {
		ConfigurableToken token = token(1024, "Finlet Signer");
		Path p12 = dir.resolve("token.p12");
		// Exported as a PKCS#12 file with the password secret, for the command-line run at the
		// end.
		Files.write(p12, token.exportBytes("secret"));
		byte[] classFile;
		// A class file compiled from this project serves as class input.
		try (java.io.InputStream in = JarSignDialogTest.class.getResourceAsStream("/unnamed/StoreException.class")) {
			classFile = in.readAllBytes();
		}
		Path classInput = dir.resolve("Demo.class");
		Files.write(classInput, classFile);
		TokenFrame frame = frame(token);
		byte[][] contents = new byte[2][];
		// Run 0 signs the class file; run 1 signs that class converted to JEFF with the settings
		// run 0 saved, and both must yield the same signed content.
		for (int run = 0; run < 2; run++) {
			Path input = classInput;
			if (run == 1) {
				// a JEFF file: the class as converted by the first run's settings
				Properties saved = new Properties();
				// Read from the temp directory, which is user.home for this JVM.
				saved.load(Files.newInputStream(dir.resolve(".keyman.finlet")));
				DerParser jeff = JeffConverter.convertToJeff(saved, new DerParser(classFile));
				Files.write(input = dir.resolve("demo.jeff"), Arrays.copyOfRange(jeff.data, jeff.offset, jeff.offset + jeff.length));
			}
			Path out = dir.resolve("finlet" + run + ".fin");
			Future<?> shown = menu.submit(() -> FinletDialog.open(frame));
			FinletDialog dialog = await(FinletDialog.class);
			for (int i = 0; i < FinletDialog.fieldDefinitions.length; i++) {
				// Definitions whose first element is null get an empty name and are left alone.
				String name = FinletDialog.fieldDefinitions[i][0] == null ? "" : FinletDialog.fieldDefinitions[i][1];
				if (name.equals("finlet.fcra.fileName")) {
					((FileChooserPanel)dialog.fields[i]).setPath(input.toString());
				} else if (name.equals("finlet.fileName")) {
					((FileChooserPanel)dialog.fields[i]).setPath(out.toString());
				}
			}
			dialog.execute();
			shown.get(30, TimeUnit.SECONDS);
			assertEquals(1, dialog.getResult());
			// Only the signed content is kept, as the signing time differs between runs.
			contents[run] = content(Files.readAllBytes(out));
			// The dialog saves the output path it was given as finlet.fileName.
			assertEquals(out.toString(), load(dir.resolve(".keyman.finlet")).getProperty("finlet.fileName"));
		}

		assertArrayEquals(contents[0], contents[1]);

		// -signfinlet with the settings the dialog saved, the token given in a properties file
		Properties extra = new Properties();
		extra.setProperty("finlet.token.fileName", p12.toString());
		extra.setProperty("finlet.token.password", "secret");
		extra.setProperty("finlet.fileName", dir.resolve("tool.fin").toString());
		Path props = dir.resolve("tool.properties");
		try (FileOutputStream os = new FileOutputStream(props.toFile())) {
			extra.store(os, null);
		}
		// A separate headless JVM with the same class path and home runs Main; its output and
		// errors are merged into one stream and read before waitFor.
		Process tool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "-Duser.home=" + dir, "-Dkm.dir=" + dir, "-Djava.awt.headless=true", "unnamed.Main",
				"-signfinlet", props.toString()).redirectErrorStream(true).start();
		String log = new String(tool.getInputStream().readAllBytes());
		// A nonzero exit fails the test with the tool's log as message.
		assertEquals(0, tool.waitFor(), log);
		// The tool must build the same signed content as the dialog did.
		assertArrayEquals(contents[1], content(Files.readAllBytes(dir.resolve("tool.fin"))));
	}

	@Test
	void finletWithoutFcraFileNameEndsInNote() throws Exception {
		TokenFrame frame = frame(token(1024, "Finlet Signer"));
		Future<?> shown = menu.submit(() -> FinletDialog.open(frame));
		FinletDialog dialog = await(FinletDialog.class);
		for (int i = 0; i < FinletDialog.fieldDefinitions.length; i++) {
			if (FinletDialog.fieldDefinitions[i][0] != null && FinletDialog.fieldDefinitions[i][1].equals("finlet.fcra.fileName")) {
				((FileChooserPanel)dialog.fields[i]).setPath("");
			}
		}
		dialog.execute();
		// the worker ends with a note (it died on the missing name, and the dialog stayed busy)
		assertEquals("Unable to read FCRA file.", note());
		// The note does not close the dialog, so the test closes it with -1.
		EventQueue.invokeLater(() -> dialog.closeWithResult(-1));
		shown.get(20, TimeUnit.SECONDS);
	}

	static Properties load(Path file) throws Exception {
		Properties p = new Properties();
		p.load(Files.newInputStream(file));
		return p;
	}

	/** The signed content of a FINlet (PKCS#7 signed data), whose signing time varies. */
	static byte[] content(byte[] finlet) {
		// DerParser.parse fills s[0] with the element marked [0] in the pattern; its offset and
		// length bound the bytes copied out.
		DerParser[] s = DerParser.createArray(1);
		DerParser.parse("30(06()A0(30(02()31()30(06()A0(04[0]))*)))", finlet, 0, -1, s);
		return Arrays.copyOfRange(finlet, s[0].offset, s[0].offset + s[0].length);
	}
}
