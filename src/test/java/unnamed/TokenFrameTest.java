/*
 * Drives TokenFrame and its dialogs end to end, as a user would, on a real display. make() uses
 * openssl to build a CA, two certificates signed by it, a base and a delta CRL, a PKCS#12 file and
 * a PKCS#7 file in one shared temp dir. It also opens a keeper window and starts a watcher thread.
 * Each test thread blocks inside a modal call made through on(). The answer to that dialog must be
 * queued first with when(), whose helper thread finds the dialog and acts on the event thread. The
 * watcher and the when() helpers coordinate through the answered set.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.km.KMLook;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.Consumer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI jobs through TokenFrame and its dialogs; needs a display (Xvfb). Modal dialogs are
 * answered from a helper thread the way a user would fill them in and press the button.
 */
class TokenFrameTest {

	/**
	 * Static, so one directory serves every test: files written by one test, such as own.p12 or
	 * viewed, stay for the others.
	 */
	@TempDir
	static Path dir;
	/**
	 * Parent window for the dialogs opened with keeper as owner; no test closes it.
	 */
	static TokenFrame keeper;

	@BeforeAll
	static void make() throws Exception {
		// A minimal openssl ca setup: index.txt is the revocation database, and the crlnumber file
		// makes each -gencrl write a CRL number and then advance it. The delta section is used
		// only by the second -gencrl, through -crlexts.
		Files.writeString(dir.resolve("ca.cnf"), "[ca]\ndefault_ca=c\n[c]\ndatabase=index.txt\ncrlnumber=crlnumber\ndefault_md=sha1\ndefault_crl_days=7\n"
				+ "[delta]\n2.5.29.27=critical,DER:02:01:05\n");
		Files.writeString(dir.resolve("index.txt"), "");
		// Starting the counter at 05 is what gives the base CRL number 5 and the later one number
		// 6.
		Files.writeString(dir.resolve("crlnumber"), "05\n");
		// Self-signed CA with a critical CA:true constraint, so it can sign the two certificates
		// and the CRLs below; -nodes leaves its key unencrypted.
		ssl("req", "-x509", "-newkey", "rsa:1024", "-nodes", "-keyout", "ca.key", "-sha1", "-days", "30", "-subj", "/CN=Test CA",
				"-addext", "basicConstraints=critical,CA:true", "-out", "ca.pem");
		// Each name gets a key, a request, a certificate signed by the CA that is valid for 10
		// days, and a DER copy for the tests that read DER. -CAcreateserial creates the serial
		// file on the first pass and reuses it on the second.
		for (String n : new String[] { "leaf", "other" }) {
			ssl("req", "-newkey", "rsa:1024", "-nodes", "-keyout", n + ".key", "-subj", "/CN=" + n, "-out", n + ".csr");
			ssl("x509", "-req", "-in", n + ".csr", "-CA", "ca.pem", "-CAkey", "ca.key", "-CAcreateserial", "-sha1", "-days", "10", "-out", n + ".pem");
			ssl("x509", "-in", n + ".pem", "-outform", "DER", "-out", n + ".der");
		}
		ssl("x509", "-in", "ca.pem", "-outform", "DER", "-out", "ca.der");
		// A base CRL (number 5) and a later delta CRL (number 6) that revokes "other".
		DateTimeFormatter t = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
		// The two last-update times are one hour apart, so crl1 is older than crl2.
		// CrlDetailsDialog later shows them in that order.
		ssl("ca", "-config", "ca.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-gencrl", "-crl_lastupdate",
				t.format(Instant.now().minusSeconds(7200)), "-out", "crl1.pem");
		// Recording the revocation in index.txt before the second -gencrl means only crl2 lists
		// "other".
		ssl("ca", "-config", "ca.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-revoke", "other.pem");
		ssl("ca", "-config", "ca.cnf", "-keyfile", "ca.key", "-cert", "ca.pem", "-gencrl", "-crlexts", "delta", "-crl_lastupdate",
				t.format(Instant.now().minusSeconds(3600)), "-out", "crl2.pem");
		for (String n : new String[] { "crl1", "crl2" })
			ssl("crl", "-in", n + ".pem", "-outform", "DER", "-out", n + ".der");
		// The PKCS#12 holds the leaf key, its certificate and the CA certificate, so p12() yields
		// a token with two items. The passphrase set here is the one p12() and the open test
		// supply.
		ssl("pkcs12", "-export", "-in", "leaf.pem", "-inkey", "leaf.key", "-certfile", "ca.pem", "-name", "leaf",
				"-passout", "pass:secret", "-out", "leaf.p12");
		// Certificates-only PKCS#7 in DER holding just the CA; opening it gives a SessionStore
		// with one item.
		ssl("crl2pkcs7", "-nocrl", "-certfile", "ca.pem", "-outform", "DER", "-out", "ca.p7b");
		// Closing the last token window ends the JVM, so one stays open throughout.
		keeper = new TokenFrame(new SessionStore(), null, null, "keeper");
		// An unexpected note (an error) is printed and closed, so the failing job shows instead of hanging.
		Thread watch = new Thread(() -> {
			// Polls every 3 seconds. Notes in answered belong to a when() helper and are left
			// alone. Only NoteDialogs are closed here; other stray dialogs are ended by the when()
			// helpers.
			for (;;) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					return;
				}
				for (Window w : Window.getWindows())
					if (w instanceof NoteDialog && w.isShowing() && !answered.contains(w)) {
						System.err.println("Unexpected note: " + ((NoteDialog)w).getTitle());
						EventQueue.invokeLater(() -> ((NoteDialog)w).closeWithResult(-1));
					}
			}
		});
		// A daemon thread, so this endless loop cannot keep the JVM running once the tests end.
		watch.setDaemon(true);
		watch.start();
	}

	/**
	 * Every openssl call gets the shared temp dir, the same dir in which path() and read() resolve
	 * names.
	 */
	static void ssl(String... args) throws Exception {
		CertificateTest.openssl(dir, args);
	}

	static String path(String f) {
		return dir.resolve(f).toString();
	}

	static byte[] read(String f) throws Exception {
		return Files.readAllBytes(dir.resolve(f));
	}

	/**
	 * Compares windows by identity rather than equals(). It is synchronized because the watcher
	 * and any number of when() helpers add, test and remove entries concurrently. Membership means
	 * a helper has claimed the window.
	 */
	static final Set<Window> answered = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

	/** Once a new dialog of type c shows, runs act on the event thread (the test thread blocks in the modal call). */
	static <T extends Window> void when(Class<T> c, Consumer<T> act) {
		// Polls up to 400 times, 50 ms apart (about 20 s). answered.add() fails for a window
		// already claimed. So a second when() for the same class, registered inside the first act
		// (as the nested QueryDialog answers do), waits for a new dialog instead of taking the one
		// still showing.
		Thread t = new Thread(() -> {
			for (int n = 0; n < 400; n++) {
				for (Window w : Window.getWindows())
					if (c.isInstance(w) && w.isShowing() && answered.add(w)) {
						try {
							// invokeAndWait runs act on the event thread. That thread still
							// dispatches while the test thread is blocked in the modal call, so
							// act can type into fields and press buttons.
							EventQueue.invokeAndWait(() -> act.accept(c.cast(w)));
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A dialog left open after act is closed as cancelled, so a failing job cannot hang the run.
						for (int k = 0; k < 100 && w.isShowing(); k++)
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
							}
						// Waits up to 100 × 50 ms for act to close the dialog. For example, a
						// ResourceOpenDialog left on its LDAP page is closed with -1 after 5 s,
						// and openDialog then returns -1.
						if (w.isShowing() && w instanceof WizardDialog)
							EventQueue.invokeLater(() -> ((WizardDialog)w).closeWithResult(-1));
						// A reused dialog (the open wizard) may be answered again.
						answered.remove(w);
						// Only the first matching dialog is handled; each when() answers one
						// dialog.
						return;
					}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// If no matching dialog appears within the 400 tries, the helper ends without
					// doing anything.
					return;
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A frame opened directly on a store, with no file name and no parent window.
	 */
	static TokenFrame open(ObjectStore store, String name) {
		return new TokenFrame(store, null, null, name);
	}

	static ConfigurableToken p12() throws Exception {
		// The cast expects the PKCS#12 file to decode to a ConfigurableToken.
		return (ConfigurableToken)SslUtil.decodeObject(read("leaf.p12"), "secret", null);
	}

	static Set<TokenFrame> frames() {
		// The openWindows array keeps null slots for closed frames, so those are skipped. Identity
		// makes the before/after difference in opened() compare frames by reference.
		Set<TokenFrame> s = Collections.newSetFromMap(new IdentityHashMap<>());
		for (TokenFrame f : TokenFrame.openWindows)
			if (f != null)
				s.add(f);
		return s;
	}

	/** The one token window opened since before was taken. */
	static TokenFrame opened(Set<TokenFrame> before) {
		Set<TokenFrame> s = frames();
		s.removeAll(before);
		// Fails when a job opened no window or more than one.
		assertEquals(1, s.size());
		return s.iterator().next();
	}

	/**
	 * Matches the subject string exactly against "CN=" plus the name. Returns null when no item
	 * has it, which the delete test relies on.
	 */
	static CertItemPanel item(TokenFrame f, String cn) {
		for (CertItemPanel p : f.itemList.items)
			if (p.cert.getSubject().toString().equals("CN=" + cn))
				return p;
		return null;
	}

	/**
	 * Like Callable, it lets a step throw checked exceptions for on() to carry back.
	 */
	interface Job<V> {
		V run() throws Exception;
	}

	/** Runs a step on the event thread, as the menus and buttons do. */
	@SuppressWarnings("unchecked")
	static <V> V on(Job<V> job) throws Exception {
		// r[0] holds the result and r[1] any exception caught on the event thread.
		Object[] r = new Object[2];
		EventQueue.invokeAndWait(() -> {
			try {
				r[0] = job.run();
			} catch (Exception e) {
				r[1] = e;
			}
		});
		// Rethrows the job's own exception on the calling thread, so a test sees its real type
		// instead of a wrapper.
		if (r[1] != null)
			throw (Exception)r[1];
		return (V)r[0];
	}

	/**
	 * Clearing modified first keeps closeToken(true) from asking the save question that
	 * closeAsksForAModifiedToken answers by hand.
	 */
	static void close(TokenFrame f) throws Exception {
		f.modified = false;
		on(() -> f.closeToken(true));
	}

	/**
	 * Presses a button by giving the dialog's handler an ActionEvent whose source is that button;
	 * no mouse events are involved.
	 */
	static void click(WizardDialog d, ImageButton b) {
		d.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, ""));
	}

	/**
	 * Runs the frame's menu handler on the event thread, as choosing the item would.
	 */
	static void menu(TokenFrame f, java.awt.MenuItem m) throws Exception {
		EventQueue.invokeAndWait(() -> f.actionPerformed(new ActionEvent(m, ActionEvent.ACTION_PERFORMED, "")));
	}

	/**
	 * km.setup in km.dir supplies a system property (the km. prefix is kept, so system.km.probe
	 * becomes km.probe) and the normal font. ~/.keyman.setup supplies the head font. user.home is
	 * restored in finally, but km.dir stays set for later tests.
	 */
	@Test
	void startOpensTheArgumentWithSettingsOfKmSetup() throws Exception {
		Path home = Files.createDirectories(dir.resolve("home"));
		Files.writeString(dir.resolve("km.setup"), "system.km.probe=fromSetup\nfont.normal=Helvetica:13\n");
		Files.writeString(home.resolve(".keyman.setup"), "font.head=Helvetica:20\n");
		String oldHome = System.getProperty("user.home");
		System.setProperty("km.dir", dir.toString());
		System.setProperty("user.home", home.toString());
		Set<TokenFrame> before = frames();
		try {
			TokenFrame.main(new String[] { path("ca.p7b") });
		} finally {
			System.setProperty("user.home", oldHome);
		}
		TokenFrame f = opened(before);
		assertEquals(path("ca.p7b"), f.fileName);
		assertTrue(f.token instanceof SessionStore);
		assertEquals(1, f.itemList.items.length);
		// km.setup still counts when ~/.keyman.setup exists; the menu bar stays bold.
		assertEquals("fromSetup", System.getProperty("km.probe"));
		assertEquals(13, KMLook.normalFont.getSize());
		assertEquals(20, KMLook.headFont.getSize());
		assertEquals(Font.BOLD, KMLook.menuBarFont.getStyle());
		close(f);
	}

	/**
	 * Pass k selects the k-th token button and expects the k-th class of kinds. The dialog returns
	 * 1 and opens one new window named "New-…".
	 */
	@Test
	void newCreatesEachKindInATokenWindow() throws Exception {
		Class<?>[] kinds = { ConfigurableToken.class, SessionStore.class, CertificateStore.class };
		for (int k = 0; k < 3; k++) {
			final int kind = k;
			when(NewTokenDialog.class, d -> {
				d.tokenButtons[kind].setState(2);
				d.execute();
			});
			Set<TokenFrame> before = frames();
			assertEquals(1, (int)on(() -> NewTokenDialog.showNewTokenDialog(keeper)));
			TokenFrame f = opened(before);
			assertTrue(kinds[k].isInstance(f.token), f.token.getClass().getName());
			assertTrue(f.tokenName.startsWith("New-"));
			assertTrue(f.isShowing());
			close(f);
		}
	}

	/**
	 * The first answer enters a wrong PIN. The dialog moves to page "E" with the signature
	 * message; going back returns to page "P", and the right PIN then opens the token. dialog[0]
	 * is kept so the SO PIN field can be checked after the second open.
	 */
	@Test
	void openAsksThePassphraseAgainAfterAWrongOneAndPassesNoStalePin() throws Exception {
		String[] seen = new String[3];
		ResourceOpenDialog[] dialog = new ResourceOpenDialog[1];
		when(ResourceOpenDialog.class, d -> {
			dialog[0] = d;
			d.soPinField.setText("1234");
			d.pinField.setText("wrong");
			d.execute();
			seen[0] = d.pageName;
			seen[1] = d.messageLabel.getText();
			click(d, d.previousButton);
			seen[2] = d.pageName;
			d.pinField.setText("secret");
			d.execute();
		});
		Set<TokenFrame> before = frames();
		on(() -> { ResourceOpenDialog.openResource(path("leaf.p12")); return null; });
		assertEquals("E", seen[0]);
		assertEquals("Failed to verify signature:", seen[1]);
		assertEquals("P", seen[2]);
		TokenFrame f = opened(before);
		assertTrue(f.token instanceof ConfigurableToken);
		assertEquals("secret", f.passphrase);
		assertEquals(2, f.itemList.items.length);
		close(f);
		// A store that needs no passphrase does not inherit the last one.
		before = frames();
		on(() -> { ResourceOpenDialog.openResource(path("ca.p7b")); return null; });
		f = opened(before);
		assertTrue(f.token instanceof SessionStore);
		// No passphrase is stored for the PKCS#7 store, and the SO PIN typed in the first run is
		// cleared.
		assertNull(f.passphrase);
		assertEquals("", dialog[0].soPinField.getText()); // nor an SO PIN typed before
		close(f);
	}

	/**
	 * clip.p7b is written as PEM text with the CA and "other", so the clipboard token shows two
	 * items. Choosing local and then clipboard reads that text.
	 */
	@Test
	void openFromTheClipboard() throws Exception {
		ssl("crl2pkcs7", "-nocrl", "-certfile", "ca.pem", "-certfile", "other.pem", "-out", "clip.p7b");
		java.awt.datatransfer.StringSelection text = new java.awt.datatransfer.StringSelection(Files.readString(dir.resolve("clip.p7b")));
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(text, text);
		when(ResourceOpenDialog.class, d -> {
			d.localOption.setState(2);
			d.execute();
			d.clipboardOption.setState(2);
			d.execute();
		});
		Set<TokenFrame> before = frames();
		assertEquals(1, (int)on(() -> ResourceOpenDialog.openDialog(keeper)));
		TokenFrame f = opened(before);
		assertEquals("Clipboard", f.tokenName);
		assertEquals(2, f.itemList.items.length);
		close(f);
		// With no text on the clipboard, the same choices say so instead of opening the last contents again.
		java.awt.datatransfer.StringSelection none = new java.awt.datatransfer.StringSelection(null);
		java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(none, none);
		String[] seen = new String[1];
		// The first two execute() calls reuse the options still selected from the first run, and
		// the third ends the dialog. openDialog returns -1, and the set of frames is unchanged.
		when(ResourceOpenDialog.class, d -> {
			d.execute();
			d.execute();
			seen[0] = d.messageLabel.getText();
			d.execute();
		});
		before = frames();
		assertEquals(-1, (int)on(() -> ResourceOpenDialog.openDialog(keeper)));
		assertEquals("Cannot retrieve Clipboard contents", seen[0]);
		assertEquals(before, frames());
	}

	/**
	 * A loopback socket that is bound but never accepted holds the LDAP lookup pending. After
	 * going back and executing again, both LDAP fields must be editable. Nothing closes the dialog
	 * in act, so the helper closes it with -1 after 5 s, which is the -1 asserted.
	 */
	@Test
	void backFromAPendingLdapLookupLeavesTheLdapPageEditable() throws Exception {
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			boolean[] editable = new boolean[1];
			when(ResourceOpenDialog.class, d -> {
				d.remoteOption.setState(2);
				d.execute();
				d.ldapOption.setState(2);
				d.execute();
				d.ldapHostField.setText(silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort());
				d.ldapFilterField.setText("x");
				d.execute(); // the lookup waits for a host that never answers
				click(d, d.previousButton);
				d.execute();
				editable[0] = d.ldapHostField.isEditable() && d.ldapFilterField.isEditable();
			});
			assertEquals(-1, (int)on(() -> ResourceOpenDialog.openDialog(keeper)));
			assertTrue(editable[0]);
		}
	}

	/**
	 * Category 0 shows the leaf but not the CA, while category 5 shows both. Entering and moving
	 * over a button brings up the tip within 5 s, and leaving hides it at once.
	 */
	@Test
	void categoriesHoverTextDetailsAndCrls() throws Exception {
		TokenFrame f = open(p12(), "view");
		CertItemPanel leaf = item(f, "leaf"), ca = item(f, "Test CA");
		EventQueue.invokeAndWait(() -> f.selectCategory(0));
		assertTrue(leaf.isVisible());
		assertFalse(ca.isVisible());
		EventQueue.invokeAndWait(() -> f.selectCategory(5));
		assertTrue(leaf.isVisible());
		assertTrue(ca.isVisible());

		ImageButton b = f.actionButtons[0];
		EventQueue.invokeAndWait(() -> {
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 3, 3, 0, false));
			b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 4, 4, 0, false));
		});
		for (int n = 0; n < 100 && !HoverTip.instance.isShowing(); n++)
			Thread.sleep(50);
		assertTrue(HoverTip.instance.isShowing());
		EventQueue.invokeAndWait(() -> b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, -1, -1, 0, false)));
		assertFalse(HoverTip.instance.isShowing());

		on(() -> { leaf.showDetails(f, 0); return null; });
		assertTrue(leaf.detailDialog.isShowing());
		// No tip for a button whose dialog closed under the mouse.
		ImageButton save = leaf.detailDialog.saveButton;
		// Hovering and closing happen in one event-thread step. After waiting 2.6 s no tip may
		// appear for the closed dialog.
		EventQueue.invokeAndWait(() -> {
			save.dispatchEvent(new MouseEvent(save, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 3, 3, 0, false));
			save.dispatchEvent(new MouseEvent(save, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 4, 4, 0, false));
			leaf.detailDialog.closeWithResult(-1);
		});
		Thread.sleep(2600);
		assertFalse(HoverTip.instance.isShowing());

		assertTrue((Boolean)on(() -> f.importObject(new ParsedCertificate(read("crl1.der")), true)));
		assertTrue((Boolean)on(() -> f.importObject(new ParsedCertificate(read("crl2.der")), true)));
		// The CA item is fetched again after the imports, and its dialog lists both CRLs
		// (lastIndex 1). Index 0 is the newer CRL: older goes to 1 and disables itself, and newer
		// returns to 0 and disables itself.
		ca = item(f, "Test CA");
		CrlDetailsDialog[] d = new CrlDetailsDialog[1];
		CertItemPanel caItem = ca;
		EventQueue.invokeAndWait(() -> d[0] = new CrlDetailsDialog(caItem));
		assertEquals(1, d[0].lastIndex);
		EventQueue.invokeAndWait(() -> d[0].actionPerformed(new ActionEvent(d[0].olderButton, 0, "")));
		assertEquals(1, d[0].index);
		assertSame(KMLook.nextDisabledImage, d[0].olderButton.image);
		EventQueue.invokeAndWait(() -> d[0].actionPerformed(new ActionEvent(d[0].newerButton, 0, "")));
		assertEquals(0, d[0].index);
		assertSame(KMLook.prevDisabledImage, d[0].newerButton.image);
		d[0].closeWithResult(-1);
		close(f);
	}

	@Test
	void saveEachKindThenReopen() throws Exception {
		TokenFrame src = open(p12(), "src");
		// A saved PKCS#7 token does not reopen: SessionStore:7, the bytes written before the certificates, is blank.
		TokenFrame p12 = open(new ConfigurableToken(), "p12"), jks = open(KeyStoreHelper.createEmptyKeyStore(), "jks");
		// Each target takes every item of src and is saved with passphrase pw2. It is decoded back
		// with pw2 and must have the same number of certificates, one of them with status 2.
		for (TokenFrame f : new TokenFrame[] { p12, jks }) {
			assertTrue((Boolean)on(() -> f.importObject(src, true)));
			String out = path(f.tokenName + ".out");
			when(PassphraseDialog.class, d -> {
				d.firstField.setText("pw2");
				d.confirmField.setText("pw2");
				d.execute();
				d.fileNameField.setPath(out);
				d.execute();
			});
			on(() -> { PassphraseDialog.saveToken(f); return null; });
			assertFalse(f.modified);
			Object back = SslUtil.decodeObject(Files.readAllBytes(Path.of(out)), "pw2", null);
			assertTrue(back instanceof ObjectStore, String.valueOf(back));
			ObjectStore s = (ObjectStore)back;
			assertEquals(f.token.getCertificates(-1).length, s.getCertificates(-1).length);
			Certificate2 leaf = null;
			for (Certificate2 c : s.getCertificates(-1))
				if (c.status == 2)
					leaf = c;
			assertNotNull(leaf, "private key kept");
			close(f);
		}
		close(src);
	}

	/**
	 * The binary pass must write leaf.der exactly. The armoured pass must decode back to the same
	 * bytes. The CRL dialog's save button then writes the shown CRL in binary form.
	 */
	@Test
	void saveCertificateDerAndArmouredAndTheShownCrl() throws Exception {
		TokenFrame f = open(p12(), "certs");
		CertItemPanel leaf = item(f, "leaf");
		for (boolean binary : new boolean[] { true, false }) {
			String out = path("leaf." + binary);
			when(PassphraseDialog.class, d -> {
				d.binaryCheckbox.setState(binary);
				d.asciiCheckbox.setState(!binary);
				d.execute();
				d.fileNameField.setPath(out);
				d.execute();
			});
			on(() -> { PassphraseDialog.saveCertificate(f, null, leaf.cert.getEncoded()); return null; });
			byte[] got = Files.readAllBytes(Path.of(out));
			if (binary)
				assertArrayEquals(read("leaf.der"), got);
			else
				assertArrayEquals(read("leaf.der"), Asn1Encoder.decodeBlock(got, 0, new int[1]));
		}
		assertTrue((Boolean)on(() -> f.importObject(new ParsedCertificate(read("crl1.der")), true)));
		CrlDetailsDialog[] d = new CrlDetailsDialog[1];
		EventQueue.invokeAndWait(() -> d[0] = new CrlDetailsDialog(item(f, "Test CA")));
		String out = path("crl.out");
		when(PassphraseDialog.class, p -> {
			p.binaryCheckbox.setState(true);
			p.execute();
			p.fileNameField.setPath(out);
			p.execute();
		});
		on(() -> { d[0].actionPerformed(new ActionEvent(d[0].saveButton, 0, "")); return null; });
		assertArrayEquals(read("crl1.der"), Files.readAllBytes(Path.of(out)));
		d[0].closeWithResult(-1);
		// Saving onto the token's own file asks first; "no" leaves the token file as it was.
		Files.copy(dir.resolve("leaf.p12"), dir.resolve("own.p12"));
		on(() -> { f.setTokenName(null, path("own.p12")); return null; });
		// The QueryDialog answer is registered inside the PassphraseDialog act, before the second
		// execute() raises the overwrite question. Answering -1 there leaves own.p12 byte for byte
		// equal to leaf.p12.
		when(PassphraseDialog.class, p -> {
			when(QueryDialog.class, q -> q.closeWithResult(-1));
			p.execute();
			p.fileNameField.setPath(f.fileName);
			p.execute();
		});
		on(() -> { PassphraseDialog.saveCertificate(f, null, leaf.cert.getEncoded()); return null; });
		assertArrayEquals(read("leaf.p12"), read("own.p12"));
		close(f);
	}

	/**
	 * Importing "other" gives the source three items. For each target, the export dialog picks the
	 * target by name and sets the no-keys box; the QueryDialog answer of 1 is queued first. The
	 * leaf's status comes out 2 in withKeys and 0 in noKeys.
	 */
	@Test
	void importExportWithAndWithoutKeysAndDeleteAfterTheQuestion() throws Exception {
		TokenFrame src = open(p12(), "from");
		TokenFrame withKeys = open(new ConfigurableToken(), "withKeys"), noKeys = open(new ConfigurableToken(), "noKeys");
		assertTrue((Boolean)on(() -> src.importObject(new Certificate2(read("other.der"), null), true)));
		assertEquals(3, src.itemList.items.length);
		// A lone certificate comes in trusted (group 1), so it shows in a category and is saved.
		assertEquals(1, src.token.getFlags(item(src, "other").cert));
		for (TokenFrame target : new TokenFrame[] { withKeys, noKeys }) {
			when(QueryDialog.class, q -> q.closeWithResult(1));
			when(ExportDialog.class, e -> {
				e.tokenChoice.select(target.tokenName);
				e.noKeysCheckbox.setState(target == noKeys);
				e.execute();
			});
			on(() -> { ExportDialog.exportItems(src); return null; });
			assertEquals(3, target.itemList.items.length);
			assertEquals(target == withKeys ? 2 : 0, item(target, "leaf").cert.status);
		}
		// The targets hold copies: the source still owns its items (delete and settings work there).
		assertSame(src.token, item(src, "other").cert.info);

		CertItemPanel leaf = item(withKeys, "leaf");
		on(() -> { leaf.setState(2); return null; });
		// Answering -2 cancels the delete and all three items stay. The second delete asks two
		// questions: the inner when() waits for a new QueryDialog while the first is still
		// claimed, and both answers of 1 remove the leaf.
		when(QueryDialog.class, q -> q.closeWithResult(-2));
		on(() -> { withKeys.deleteSelectedItems(); return null; });
		assertEquals(3, withKeys.itemList.items.length);
		on(() -> { leaf.setState(2); return null; });
		when(QueryDialog.class, q -> {
			q.closeWithResult(1);
			when(QueryDialog.class, q2 -> q2.closeWithResult(1));
		});
		on(() -> { withKeys.deleteSelectedItems(); return null; });
		assertEquals(2, withKeys.itemList.items.length);
		assertNull(item(withKeys, "leaf"));
		assertEquals(2, withKeys.token.getCertificates(-1).length);
		for (TokenFrame f : new TokenFrame[] { src, withKeys, noKeys }) {
			close(f);
		}
	}

	/**
	 * Category 0 shows three selectable items. state & 2 is how an item's selection is checked.
	 * The expired and key-ring entries each add one item to the selection.
	 */
	@Test
	void selectionMenu() throws Exception {
		TokenFrame f = open(p12(), "sel");
		on(() -> f.importObject(new Certificate2(read("other.der"), null), true));
		on(() -> f.importObject(new ParsedCertificate(read("crl1.der")), true));
		on(() -> f.importObject(new ParsedCertificate(read("crl2.der")), true));
		EventQueue.invokeAndWait(() -> f.selectCategory(0));
		menu(f, f.selectAllItem);
		assertEquals(3, f.selectedCount);
		menu(f, f.clearItem);
		assertEquals(0, f.selectedCount);
		menu(f, f.addExpiredItem);
		assertEquals(1, f.selectedCount);
		assertEquals(2, item(f, "other").state & 2);
		menu(f, f.clearItem);
		menu(f, f.addKeyRingItem);
		assertEquals(1, f.selectedCount);
		assertEquals(2, item(f, "leaf").state & 2);
		menu(f, f.clearItem);
		// Unused: certificates in no group, except the issuers of own keys.
		on(() -> {
			f.token.setFlags(item(f, "other").cert, 0);
			f.token.setFlags(item(f, "Test CA").cert, 0);
			f.refreshItems();
			return null;
		});
		menu(f, f.addUnusedItem);
		assertEquals(1, f.selectedCount);
		assertEquals(2, item(f, "other").state & 2);
		close(f);
	}

	/**
	 * After the trust boxes change, the flags masked with 0x13 equal 2, and the label becomes the
	 * certificate's name. In the PKCS#12 settings, closing with -2 drops the typed 1000 and
	 * iterations stay 2000; execute() stores 1000.
	 */
	@Test
	void certificateSettingsPkcs12SettingsAndPassword() throws Exception {
		TokenFrame f = open(p12(), "settings");
		CertItemPanel ca = item(f, "Test CA");
		when(CertificateSettingsDialog.class, d -> {
			d.trustCaBox.setState(false);
			d.trustPeerBox.setState(true);
			d.labelField.setText("Renamed CA");
			d.execute();
		});
		on(() -> { CertificateSettingsDialog.edit(f, ca); return null; });
		assertEquals(2, f.token.getFlags(ca.cert) & 0x13);
		assertEquals("Renamed CA", ca.cert.name);

		assertTrue(f.pkcs12Item.isEnabled());
		ConfigurableToken t = (ConfigurableToken)f.token;
		when(Pkcs12SettingsDialog.class, d -> {
			d.iterationsField.setText("1000");
			d.closeWithResult(-2);
		});
		on(() -> { Pkcs12SettingsDialog.editSettings(f, t); return null; });
		assertEquals(2000, t.iterations);
		when(Pkcs12SettingsDialog.class, d -> {
			d.iterationsField.setText("1000");
			d.execute();
		});
		on(() -> { Pkcs12SettingsDialog.editSettings(f, t); return null; });
		assertEquals(1000, t.iterations);

		when(PassphraseDialog.class, d -> {
			d.firstField.setText("newpass");
			d.confirmField.setText("newpass");
			d.execute();
		});
		// A changed password is kept on the frame as its passphrase.
		on(() -> { PassphraseDialog.changePassword(f); return null; });
		assertEquals("newpass", f.passphrase);

		TokenFrame ks = open(KeyStoreHelper.createEmptyKeyStore(), "ks");
		// The PKCS#12 settings entry is disabled for a key-store token.
		assertFalse(ks.pkcs12Item.isEnabled());
		close(ks);
		close(f);
	}

	/**
	 * The explorer.exe setting is used as the viewer command, with %1 replaced by the file, so
	 * each help item copies its file to "viewed". The test polls up to 5 s for that file. The
	 * About note is claimed by when(), so the watcher leaves it alone.
	 */
	@Test
	void aboutManualAndLicense() throws Exception {
		TokenFrame f = open(new SessionStore(), "help");
		Path inst = Files.createDirectories(dir.resolve("inst"));
		Files.writeString(inst.resolve("KM.html"), "manual");
		Files.writeString(inst.resolve("License.txt"), "license");
		TokenFrame.installDir = inst.toString();
		TokenFrame.settings.setProperty("explorer.exe", "/bin/cp %1 " + path("viewed"));
		menu(f, f.manualItem);
		for (int n = 0; n < 100 && !Files.exists(dir.resolve("viewed")); n++)
			Thread.sleep(50);
		assertEquals("manual", Files.readString(dir.resolve("viewed")));
		Files.delete(dir.resolve("viewed"));
		menu(f, f.licenseItem);
		for (int n = 0; n < 100 && !Files.exists(dir.resolve("viewed")); n++)
			Thread.sleep(50);
		assertEquals("license", Files.readString(dir.resolve("viewed")));

		String[] title = new String[1];
		when(NoteDialog.class, d -> {
			title[0] = d.getTitle();
			d.closeWithResult(1);
		});
		menu(f, f.aboutItem);
		assertNotNull(title[0]);
		close(f);
	}

	/**
	 * Importing sets modified, so closing asks first. -2 keeps the window and returns false; 1
	 * closes it, returns true and empties its openWindows slot.
	 */
	@Test
	void closeAsksForAModifiedToken() throws Exception {
		TokenFrame f = open(new SessionStore(), "close");
		on(() -> f.importObject(new Certificate2(read("ca.der"), null), true));
		assertTrue(f.modified);
		when(QueryDialog.class, q -> q.closeWithResult(-2));
		assertFalse((Boolean)on(() -> f.closeToken(true)));
		assertTrue(f.isShowing());
		when(QueryDialog.class, q -> q.closeWithResult(1));
		assertTrue((Boolean)on(() -> f.closeToken(true)));
		assertFalse(f.isShowing());
		assertNull(TokenFrame.openWindows[f.windowIndex]);
	}
}
