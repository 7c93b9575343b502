/*
 * Signs or verifies a JAR or Zip archive from one wizard page, depending on whether a signing
 * certificate was passed. handlePage checks the path and starts run on a new thread, setting
 * started so it is not launched twice. run checks the Zip header bytes, then either copies every
 * entry into a SignedJarOutputStream and swaps the result into place, or reads every entry through
 * a JarVerifyingInputStream and matches the verifying certificate against the token's
 * certificates. Progress is the input channel position divided by the file size, and the outcome
 * collected in title, message and icon is shown in one note before closing.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarSignDialog extends WizardDialog implements Runnable {
	public TokenFrame frame;
	/**
	 * Set right after the worker starts and never reset, so handlePage ignores later requests.
	 */
	public boolean started;
	/**
	 * Null selects verify mode, both for the button label and for the branch taken in run.
	 */
	public Certificate2 signingKey;
	public boolean aborted;
	public FileChooserPanel fileField;
	public ProgressBar progressPanel;
	
	public void closeWithResult(int result) {
		this.aborted = true;
		super.closeWithResult(result);
	}
	
	public void run() {
		FileInputStream in = null;
		FileOutputStream out = null;
		File zipFile = null;
		String zipPath = this.fileField.getPath();
		String title = null;
		String message = null;
		Image icon = KMLook.slipperyImage;
		Exception exception = null;
		// Each failure branch sets title and message and breaks out of this labelled block, so
		// cleanup and reporting run once at the end.
		process: try {
			byte[] zipHead = new byte[4];
			long fileSize = Long.MAX_VALUE;
			try {
				in = new FileInputStream(zipPath);
				// A file shorter than four bytes leaves zero bytes in zipHead, which fail the
				// header check below.
				in.read(zipHead);
				in.close();
				zipFile = new File(zipPath);
				fileSize = zipFile.length();
			}
			catch (Exception e) {
				exception = e;
				title = "Failed!";
				message = "Failed to read archive.";
				break process;
			}
			
			// check ZIP file signature
			if ((zipHead.length < 4) || (zipHead[0] != 0x50) || (zipHead[1] != 0x4B) || (zipHead[2] != 0x03) || (zipHead[3] != 0x04)) {
				title = "Bad File Format!";
				message = "The archive file is not a JAR or Zip file.";
				break process;
			}
			byte[] buffer = new byte[8192];
			int readCount;
			int readTotal = 0;
			if (this.signingKey != null) { // we're signing the JAR file
				// open input stream and zip file output stream
				in = new FileInputStream(zipPath);
				ZipInputStream zipIn = new ZipInputStream(in);
				// The signed copy goes to a sibling file with "_" appended. It replaces the
				// original only after a complete write, and the finally block deletes whatever is
				// left while the original is still there.
				SignedJarOutputStream zipOut = new SignedJarOutputStream(out = new FileOutputStream(zipPath + "_"));
				zipOut.setLevel(Deflater.BEST_COMPRESSION);
				
				// copy stuff over from the jar
				ZipEntry entry;
				while ((entry = zipIn.getNextEntry()) != null) {
					if (this.aborted) break process;
					// Only name, comment, extra, method, size, CRC and time are carried over;
					// ZipEntry reports -1 for an unknown method, size or CRC, and those are left
					// unset.
					ZipEntry newEntry = new ZipEntry(entry.getName());
					if (entry.getComment() != null) newEntry.setComment(entry.getComment());
					if (entry.getExtra() != null) newEntry.setExtra(entry.getExtra());
					if (entry.getMethod() != -1) newEntry.setMethod(entry.getMethod());
					if (entry.getSize() != -1) newEntry.setSize(entry.getSize());
					if (entry.getCrc() != -1) newEntry.setCrc(entry.getCrc());
					newEntry.setTime(entry.getTime());
					zipOut.putNextEntry(newEntry);
					// Progress is the fraction of the file consumed so far: at position 4096 of a
					// 16384-byte file the bar shows 0.25.
					while ((readCount = zipIn.read(buffer, 0, buffer.length)) > 0) {
						zipOut.write(buffer, 0, readCount);
						readTotal = (int) in.getChannel().position();
						this.progressPanel.setProgress(((double) readTotal) / fileSize);
						this.progressPanel.setLabel(entry.getName());
					}
					zipIn.closeEntry();
					zipOut.closeEntry();
				}
				
				// clean up
				zipIn.close();
				// Called only after all entries are copied, so the signature covers every entry.
				zipOut.writeSigned(this.signingKey);
				zipFile = new File(zipPath);
				
				// replace original ZIP file with generated one
				if (!zipFile.delete() || !(new File(zipPath + "_")).renameTo(zipFile)) {
					title = "Cannot Update Archive!";
					message = "Unable to delete archive file or to rename\ntemporary file to archive file.";
				}
			}
			else { // we're verifying the JAR file
				// Every entry is read to the end so the stream has seen all data before verify is
				// called.
				JarVerifyingInputStream zipIn = new JarVerifyingInputStream(in = new FileInputStream(zipPath));
				ZipEntry entry;
				while ((entry = zipIn.getNextEntry()) != null) {
					if (this.aborted) break process;
					while ((readCount = zipIn.read(buffer, 0, buffer.length)) > 0) {
						readTotal = (int) in.getChannel().position();
						this.progressPanel.setProgress(((double) readTotal) / fileSize);
						this.progressPanel.setLabel(entry.getName());
					}
					zipIn.closeEntry();
				}
				try {
					// verify reports a missing or broken signature through StoreException codes,
					// handled below.
					Certificate2 verifyCert = zipIn.verify(this.frame.token.getCertificates(7));
					Certificate2[] certChain = this.frame.token.getCertificates(6);
					for (int c = 0; c < certChain.length; c++) {
						if (verifyCert.sameEncoding(certChain[c])) {
							icon = KMLook.checkedImage;
							title = "Signature Verified!";
							message = "The signature certifying the JAR file could\nbe verified. The signing certificate has been\nselected.";
						}
					}
					// Issuer check runs only when no certificate with the same encoding matched.
					if (title == null) {
						certChain = frame.token.getCertificates(1);
						for (int c = 0; c < certChain.length; c++) {
							if (certChain[c].verifyIssuer(verifyCert, false)) {
								verifyCert = certChain[c];
								icon = KMLook.checkedImage;
								title = "Signature Verified!";
								message = "The archive signature is valid and you trust the issuing CA.\n" +
										"The CA certificate validating the signing certificate has\n" +
										"been selected.\n";
							}
						}
					}
					if (title == null) {
						icon = KMLook.attentionImage;
						title = "No Trust!";
						message = "Verification of the archive was successful\nbut you do not trust the signing certificate.";
					}
					// Selects either the verifying certificate or the issuing CA found above in
					// the item list, then redraws the list.
					this.frame.clearSelection();
					CertItemPanel certItem = this.frame.itemList.findItem(verifyCert);
					if (certItem != null) certItem.setState(2);
					this.frame.itemList.showGroup(-1);
				}
				catch (StoreException se) {
					// Code 3 is a broken signature and code 1 an unsigned archive; any other code
					// goes to the outer catch as an unexpected failure.
					if (se.code == 3) {
						title = "Broken Signature!";
						message = "The signature certifying the JAR archive\ncould not be verified! The file has been\ntampered with or got otherwise corrupted.";
						break process;
					}
					else if (se.code == 1) {
						title = "No Signature!";
						message = "The JAR or Zip file is not signed.";
						break process;
					}
					else throw se;
				}
			}
		}
		catch (Exception e) {
			title = "Processing of the Archive Failed!";
			message = "The processing of the archive failed\nfor some unexpected reason.";
			exception = e;
		}
		finally {
			// Either stream may be null here; any exception from close, including that, is
			// swallowed.
			try { in.close(); } catch (Exception e) {}
			try { out.close(); } catch (Exception e) {}
			// In verify mode zipFile exists, so the delete targets a temporary file that was never
			// created.
			if (zipFile == null || zipFile.exists()) (new File(zipPath + "_")).delete();
		}
		// Success needs no title and no abort; an abort without a title closes with -1 and shows
		// no note.
		if ((title == null) && !this.aborted) closeWithResult(1);
		else {
			if (title != null) NoteDialog.showNoteWithError(this.frame, null, icon, title, message, exception);
			closeWithResult(-1);
		}
	}
	
	/**
	 * Moves focus to the path field and selects its text when the page is the file page, so a new
	 * path can be typed at once.
	 */
	public int showPage(String backPageName, String nextPageName, Object pageData, int showMode) {
		int result = super.showPage(backPageName, nextPageName, pageData, showMode);
		Component nfc = null;
		if (backPageName == "FN") nfc = this.fileField.pathField;
		if (nfc != null) {
			nfc.requestFocus();
			if (nfc instanceof TextComponent) ((TextComponent) nfc).selectAll();
		}
		return result;
	}
	
	/**
	 * Returning 0 keeps the page open; the worker closes the dialog itself when it finishes.
	 */
	public int handlePage(String backPageName, String nextPageName, Object pageData, int showMode) {
		if ("FN" == backPageName) { // we're on the path/filename page
			if (this.started) return 0; // we're currently executing
			else {
				String path = this.fileField.getPath();
				if ((path == null) || (path.length() == 0)) {
					this.setMessage("You did not enter a file name!", true);
					return 0;
				}
				File file = new File(path);
				if (!file.exists()) {
					NoteDialog.showNote(this.frame, this, KMLook.slipperyImage, "File does not exist!", "The archive file does not exist!\n" + 
							"You can sign/verify only an existing archive.");
					return 0;
				}
			}
			(new Thread(this)).start();
			this.started = true; // mark us as executing
			return 0;
		}
		// Any other page is just redisplayed.
		return this.showPage(backPageName, "", pageData, showMode);
	}
	
	private JarSignDialog(TokenFrame frame, Window owner, Certificate2 signingKey, String title) {
		super(frame, owner, title, true, title, "", false);
		this.frame = frame;
		
		this.signingKey = signingKey;
		
		final JarSignDialog self = this;
		KeyAdapter ka = new KeyAdapter() {
			public void keyPressed(KeyEvent event) { // start processing on ENTER
				if (self.isEnabled() && (event.getKeyCode() == KeyEvent.VK_ENTER)) {
					event.consume();
					self.execute();
				}
			}
		};

		// Path chooser on row 0 and progress bar on row 1, both stretched across the width.
		Panel fileFieldPanel = new Panel(new GridBagLayout()); {
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			gbc.gridy = 0;
			gbc.gridx = 0;
			fileFieldPanel.add(this.fileField = new FileChooserPanel(super.ownerFrame), gbc);
			// The button label follows the mode chosen by whether a signing key was given.
			this.fileField.configure("", ((signingKey != null) ? "Sign" : "Verify") + " JAR File...", "Specify archive file:", 0);
			this.fileField.pathField.addKeyListener(ka);
			gbc.gridy = 1;
			gbc.insets.top = 10;
			fileFieldPanel.add(this.progressPanel = new ProgressBar(300), gbc);
		}
		super.cardPanel.add(fileFieldPanel, "FN");
		this.pack();
	}
	
	/**
	 * Requires one selected private certificate; unlike CAP signing, no key type or size is
	 * checked here.
	 */
	public static void showSignDialog(TokenFrame frame) {
		CertItemPanel certItem = frame.findSingleSelected(4, "private certificate");
		if (certItem == null) return;
		(new JarSignDialog(frame, null, certItem.cert, "Sign JAR File")).showPage("FN", "", "", 5);
	}
	
	/**
	 * A null signing key puts the dialog in verify mode.
	 */
	public static void showVerifyDialog(TokenFrame frame) {
		(new JarSignDialog(frame, null, null, "Verify JAR File")).showPage("FN", "", "", 5);
	}
}
