/*
 * Drives the certificate wizard pages of CertificateContext and its related dialogs against
 * in-memory ConfigurableToken stores, with a loopback HttpServer playing the CA. setUp starts the
 * server with two endpoints. /ca returns a keygen form on GET and issues a certificate for a
 * posted base64 SPKAC. /pickup issues a certificate for the key registered in pickups under the
 * given ID. setUp also writes settings that name this server as a CA called "test". issue signs
 * with a CA key that caToken creates on first use. Pages that block on the label prompt run on the
 * single worker thread while withLabelPrompt finds and answers that prompt. The GUI tests are
 * skipped when the environment is headless.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.security.auth.x500.X500Principal;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Generate Key, Create Certificate and Request Certificate through KeyGenDialog's worker call and
 * the pages of CertificateContext (the wizards need a display: Xvfb in CI).
 */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class CertificateContextTest {

	@TempDir
	static Path dir;
	static HttpServer ca;
	/**
	 * Holds the CA key and certificate for every issued certificate; issue locks it while creating
	 * them once.
	 */
	static ConfigurableToken caToken = new ConfigurableToken();
	/**
	 * One thread, so background pages run one after another; shut down in tearDown.
	 */
	static final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** The keys that the CA has certificates for, by pickup ID. */
	static final java.util.Map<String, Certificate2> pickups = new java.util.concurrent.ConcurrentHashMap<>();

	@BeforeAll
	static void setUp() throws Exception {
		// The CA list is read once, so the settings must be in place before the first wizard.
		ca = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ca.createContext("/ca", x -> {
			// Any method other than GET is treated as a request post whose body is a base64 SPKAC.
			byte[] reply = "GET".equals(x.getRequestMethod())
					? "<html><head></head><body><form method=post><keygen name=spkac></form></body></html>".getBytes()
					: issue(Base64.getDecoder().decode(x.getRequestBody().readAllBytes()));
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		ca.createContext("/pickup", x -> {
			// Strips the three characters "id=" from the query, so "id=42" looks up "42".
			String id = x.getRequestURI().getQuery().substring(3);
			// The ID becomes the common name of the issued certificate, which the pickup test
			// checks.
			byte[] reply = issue(pickups.get(id), id);
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		ca.start();
		TokenFrame.settings.put("online.CAs", "test");
		TokenFrame.settings.put("test.name", "Test CA");
		TokenFrame.settings.put("test.scheme", "SPKAC keygen");
		TokenFrame.settings.put("test.challenge", "secret");
		TokenFrame.settings.put("test.request.uri", "http://127.0.0.1:" + ca.getAddress().getPort() + "/ca");
		TokenFrame.settings.put("test.browser", "km.test.browser");
		// The "browser" command copies the page it is given to opened.htm, where the request test
		// reads it instead of a browser opening it.
		TokenFrame.settings.put("km.test.browser", "cp %1 " + dir.resolve("opened.htm"));
		TokenFrame.settings.put("test.pickup.uri", "http://127.0.0.1:" + ca.getAddress().getPort() + "/pickup");
		// %ID% in the template stands where the pickup ID goes.
		TokenFrame.settings.put("test.pickup.template", "http://127.0.0.1:" + ca.getAddress().getPort() + "/pickup?id=%ID%");
	}

	@AfterAll
	static void tearDown() {
		// Stops without delay; shutdownNow interrupts any page still waiting on the worker.
		ca.stop(0);
		worker.shutdownNow();
	}

	/** The CA: a certificate for the key of a SPKAC, signed by its own self-signed key. */
	static byte[] issue(byte[] spkac) {
		DerParser[] s = DerParser.createArray(1);
		// Captures into s[0] the first inner sequence of the SPKAC's PublicKeyAndChallenge, which
		// is the subject public key info. Its bytes become a key-only Certificate2 for the CA to
		// certify.
		DerParser.parse("30(30(30[0+]*)*)", spkac, 0, -1, s);
		return issue(new Certificate2(java.util.Arrays.copyOfRange(s[0].data, s[0].offset, s[0].offset + s[0].length), (String)null), "Requester");
	}

	static byte[] issue(Certificate2 holder, String cn) {
		// Valid from now for one day (86,400,000 ms).
		Date[] validity = { new Date(), new Date(System.currentTimeMillis() + 86400000L) };
		synchronized (caToken) {
			// On first use, makes an RSA key and a self-signed "Loopback CA" certificate stored as
			// "ca". Later calls reuse the token's first certificate of kind 4.
			if (caToken.getCertificates(4).length == 0) {
				Certificate2 key = caToken.createKey(1, 1024, null, null);
				caToken.lookupOrCopy(Asn1Encoder.createCertificate(key, null, Asn1Encoder.encodeSubject("CN=\"Loopback CA\""), null,
						validity, null, null), "ca");
			}
		}
		return Asn1Encoder.createCertificate(holder, caToken.getCertificates(4)[0], Asn1Encoder.encodeSubject("CN=\"" + cn + "\""), null,
				validity, null, null).getEncoded();
	}

	static TokenFrame frameSelecting(ObjectStore token, Certificate2 item) {
		// The nanoTime suffix gives each frame its own title.
		TokenFrame frame = new TokenFrame(token, null, null, "Test-" + System.nanoTime());
		// Clears the selection and then sets state 2 on the panel holding item. A null item leaves
		// nothing selected.
		frame.clearSelection();
		for (CertItemPanel panel : frame.itemList.items) {
			if (panel.cert == item) {
				panel.setState(2);
			}
		}
		return frame;
	}

	/** Runs a page in the background and answers the label prompt of a received private certificate. */
	static int withLabelPrompt(Callable<Integer> page, String label) throws Exception {
		// The page runs off the test thread because it blocks until the prompt closes.
		Future<Integer> result = worker.submit(page);
		ReceivedCertificateDialog prompt = null;
		// Polls for the showing dialog every 50 ms, up to 200 times, about 10 seconds.
		for (int i = 0; i < 200 && prompt == null; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof ReceivedCertificateDialog && w.isShowing()) {
					prompt = (ReceivedCertificateDialog)w;
				}
			}
			Thread.sleep(50);
		}
		assertNotNull(prompt, "no label prompt");
		prompt.labelField.setText(label);
		// closed on the event thread, as its buttons do
		ReceivedCertificateDialog answered = prompt;
		// Closes with result 1 on the event thread. The page's own result is then awaited for at
		// most 20 seconds.
		EventQueue.invokeLater(() -> answered.closeWithResult(1));
		return result.get(20, TimeUnit.SECONDS);
	}

	@Test
	void generatesRsaAndDsaKeyPairsAndRefusesSizeOutOfRange() {
		ConfigurableToken token = new ConfigurableToken();
		// the calls KeyGenDialog's worker makes for RSA and DSA with the size chosen
		Certificate2 rsa = token.createKey(1, 1024, null, null);
		Certificate2 dsa = token.createKey(0, 1024, null, null);
		// Key pairs are listed in creation order.
		assertEquals(List.of(rsa, dsa), List.of(token.getCertificates(8)));
		assertEquals(1, rsa.keyKind);
		assertEquals(0, dsa.keyKind);
		assertEquals(1024, rsa.getKeyBits());
		// A 100-bit size is refused, and the failed call adds no key pair.
		assertThrows(StoreException.class, () -> token.createKey(1, 100, null, null));
		assertEquals(2, token.getCertificates(8).length);
	}

	@Test
	void createsSelfSignedCertificateWithExtensionsAndOneSignedByTheCaKey() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ConfigurableToken token = new ConfigurableToken();
		Certificate2 caKey = token.createKey(1, 1024, null, null);
		TokenFrame frame = frameSelecting(token, caKey);
		CertificateContext ctx = new CertificateContext(true);
		ctx.app = frame;
		// Mode 2 on page "CC" moves the context to page "X" and prepares the extensions dialog.
		ctx.handlePage("CC", "", null, 2);
		assertEquals("X", ctx.pageName);
		CertificateExtensionsDialog ext = ctx.extensions;
		// State 4 turns basic constraints on as critical, and state 2 turns an extension on.
		ext.extensionToggles[0].state = 4; // basic constraints, critical: CA (preselected)
		ext.extensionToggles[2].state = 2; // key usage
		ext.keyUsageBoxes[5].setState(true);
		ext.extensionToggles[4].state = 2; // subject key identifier
		// Walks the extension pages from "T" until the dialog reports "last".
		for (ext.handlePage("T", "", null, 2); !"last".equals(ext.pageName);) {
			ext.handlePage(ext.pageName, "", null, 2);
		}
		ctx.fields[0].setText("Test CA");
		// Page "X" builds the certificate and asks for the label, so it runs through
		// withLabelPrompt.
		assertEquals(1, withLabelPrompt(() -> ctx.handlePage("X", "", ctx.pageData, 2), "my CA"));
		Certificate2 caCert = token.getCertificates(4)[0];
		assertEquals("my CA", caCert.name);
		X509Certificate x = CertificateTest.jdk(caCert.getEncoded());
		x.verify(x.getPublicKey());
		assertEquals(new X500Principal("CN=Test CA"), x.getSubjectX500Principal());
		// Integer.MAX_VALUE from the JDK means a CA with no path length limit.
		assertEquals(Integer.MAX_VALUE, x.getBasicConstraints());
		// Key usage bit 5 in the JDK's order is keyCertSign, set by the sixth box.
		assertTrue(x.getKeyUsage()[5]);
		assertTrue(x.getCriticalExtensionOIDs().contains("2.5.29.19"));
		assertNotNull(x.getExtensionValue("2.5.29.14"));

		// another key's PKCS#10 request in a PEM file, as Request Certificate writes it, signed with the
		// CA key of the token, with a directory name as its only extension
		Certificate2 other = new ConfigurableToken().createKey(1, 1024, null, null);
		Path request = dir.resolve("other.p10");
		Files.writeString(request, Asn1Encoder.pemEncode(Asn1Encoder.encodePkcs10(other, Asn1Encoder.encodeSubject("CN=\"Other\""), null),
				"NEW CERTIFICATE REQUEST"));
		TokenFrame caFrame = frameSelecting(token, caCert);
		ctx.app = caFrame;
		// With the sign-request option set and the CA certificate selected, "CC" leads to loading
		// a request. "LP" reads it and fills the subject field from it.
		ctx.signRequestOption.setState(2);
		ctx.handlePage("CC", "", null, 2);
		ctx.loadFileField.setPath(request.toString());
		ctx.handlePage("LP", "", ctx.pageData, 2);
		assertEquals("Other", ctx.fields[0].getText());
		// Clears every extension toggle left from the first certificate and turns on only the
		// subject alternative name, with a directory name.
		for (ImageButton toggle : ext.extensionToggles) {
			toggle.state = 0;
		}
		ext.extensionToggles[3].state = 2;
		ext.altNameFields[4].setText("CN=\"Other Dir\", O=\"Lab\"");
		for (ext.handlePage("T", "", null, 2); !"last".equals(ext.pageName);) {
			ext.handlePage(ext.pageName, "", null, 2);
		}
		ctx.handlePage("X", "", ctx.pageData, 2);
		Path out = dir.resolve("other.pem");
		ctx.fileSaveField.setPath(out.toString());
		// Mode 4 on page "F" writes the certificate to the chosen file and returns 1.
		assertEquals(1, ctx.handlePage("F", "", ctx.pageData, 4));
		X509Certificate y = CertificateTest.jdk(Files.readAllBytes(out));
		y.verify(x.getPublicKey());
		assertEquals(x.getSubjectX500Principal(), y.getIssuerX500Principal());
		assertEquals(new X500Principal("CN=Other"), y.getSubjectX500Principal());
		Files.writeString(dir.resolve("ca.pem"), Asn1Encoder.pemEncode(caCert.getEncoded(), "CERTIFICATE"));
		// openssl must also accept the chain, with the CA certificate as its only trust anchor.
		CertificateTest.openssl(dir, "verify", "-CAfile", "ca.pem", "other.pem");
		SubjectAltNames san = (SubjectAltNames)new Certificate2(y.getEncoded(), (String)null).getExtension("2.5.29.17");
		// The directory name comes back without the quotes it was typed with.
		assertArrayEquals(new Object[] { SubjectAltNames.DIRECTORY_NAME, "CN=Other Dir, O=Lab" }, san.getEntries());
	}

	@Test
	void picksUpTheCertificateForAnIdFromTheCa() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ConfigurableToken token = new ConfigurableToken();
		// Registers the key under ID 42 before the dialog asks for it, so the /pickup handler
		// certifies this key.
		pickups.put("42", token.createKey(1, 1024, null, null));
		TokenFrame frame = frameSelecting(token, null);
		// Import > Remote > Open URI with the CA's pickup URI, then the ID page
		TokenFrameTest.when(ResourceOpenDialog.class, d -> {
			d.remoteOption.setState(2);
			d.execute();
			d.uriOption.setState(2);
			d.execute();
			d.resourceField.setText(TokenFrame.settings.getProperty("test.pickup.uri"));
			d.execute();
			d.pickupIdField.setText("42");
			d.execute(); // asks the CA in the background, and goes on with its answer
		});
		assertEquals(1, withLabelPrompt(() -> TokenFrameTest.on(() -> frame.importObject(ResourceOpenDialog.pickObject(frame), true)) ? 1 : 0,
				"picked"));
		Certificate2 mine = token.getCertificates(4)[0];
		assertEquals("picked", mine.name);
		assertEquals("42", mine.getSubject().findStringByIndex(316532, 0));
		// After the import no separate key pair remains; the certificate for the key takes its
		// place.
		assertEquals(0, token.getCertificates(8).length);
	}

	@Test
	void requestsCertificateToFileClipboardAndOnlineCa() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		ConfigurableToken token = new ConfigurableToken();
		Certificate2 key = token.createKey(1, 1024, null, null);
		TokenFrame frame = frameSelecting(token, key);
		CertificateContext ctx = new CertificateContext(false);
		ctx.app = frame;
		ctx.keyPair = frame.findSingleSelected(8, "key pair");

		// PKCS#10 to a file, then to the clipboard
		ctx.pkcs10Option.setState(2);
		ctx.handlePage("M", "", null, 2);
		ctx.fields[0].setText("Requester");
		ctx.handlePage("X", "", ctx.pageData, 2);
		Path file = dir.resolve("request.pem");
		ctx.fileSaveField.setPath(file.toString());
		assertEquals(1, ctx.handlePage("F", "", ctx.pageData, 4));
		// ISO-8859-1 maps each byte to one char, so the text matches the clipboard exactly.
		String pem = Files.readString(file, StandardCharsets.ISO_8859_1);
		Object[] parsed = Asn1Encoder.parseRequest(pem);
		assertEquals(new X500Principal("CN=Requester"), new X500Principal((byte[])parsed[0]));
		assertArrayEquals(key.getPublicKeyBytes(), ((Certificate2)parsed[1]).getPublicKeyBytes());
		ctx.clipboardOption.setState(2);
		assertEquals(1, ctx.handlePage("F", "", ctx.pageData, 4));
		assertEquals(pem, SslUtil.getClipboardText());

		// to the CA of the settings: its page comes back with the request in it and is opened
		ctx.requestOption.setState(2);
		ctx.handlePage("M", "", null, 2);
		// The CA page fetches the form from /ca and puts the request into it. The settings'
		// browser command then writes the page to opened.htm.
		ctx.handlePage("CA", "", ctx.pageData, 2);
		Path opened = dir.resolve("opened.htm");
		// Waits up to about 10 seconds for the background page to be written.
		for (int i = 0; i < 200 && !Files.exists(opened); i++) {
			Thread.sleep(50);
		}
		// The hidden field carries the request. Posting it as the body gives the /ca handler the
		// base64 it decodes.
		Matcher m = Pattern.compile("hidden value=\"([^\"]+)\"").matcher(Files.readString(opened, StandardCharsets.ISO_8859_1));
		assertTrue(m.find());
		// the browser posts it; the CA answers with the certificate, taken into the token
		HttpURLConnection post = (HttpURLConnection)new URL(TokenFrame.settings.getProperty("test.request.uri")).openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(m.group(1).getBytes());
		byte[] issued = post.getInputStream().readAllBytes();
		// The issued certificate matches the token's key pair and is stored under the label
		// "mine".
		assertTrue(withLabelPrompt(() -> frame.importObject(new Certificate2(issued, (String)null), true) ? 1 : 0, "mine") == 1);
		Certificate2 mine = token.getCertificates(4)[0];
		assertEquals("mine", mine.name);
		assertArrayEquals(issued, mine.getEncoded());
		assertEquals(0, token.getCertificates(8).length);
	}
}
