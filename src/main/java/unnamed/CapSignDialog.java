/*
 * Presents a single-page dialog that collects a CAP file path, a DAP algorithm choice, a security
 * domain AID and a keep-metadata flag, then signs the CAP file with the selected private
 * certificate on a background thread. showSignDialog first checks the key (keyKind 1 and 1024
 * bits, which its note calls RSA) before building the dialog. handlePage starts run, and run calls
 * signCapFile, which reaches the CapFile class only through reflection, so a missing class ends in
 * a note instead of a link error. The running flag hides field help and blocks a second worker,
 * while aborted, set by closeWithResult, is polled between signing steps.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;

public class CapSignDialog extends WizardDialog implements Runnable, FocusListener, MouseListener {
	public TokenFrame frame;
	
	/**
	 * Private certificate that signs the code bytes; its encoding also feeds makePublicCert.
	 */
	public Certificate2 signingKey;
	
	/**
	 * Set before the worker thread starts, so repeated handlePage calls do not launch a second one
	 * while signing runs.
	 */
	public boolean running;
	/**
	 * Set by closeWithResult; signCapFile checks it after reading the file and after clearing
	 * metadata, and returns -1.
	 */
	public boolean aborted;
	
	/**
	 * Indexed like fieldLabels, and each component is named with its index so showFieldHelp can
	 * find its help text.
	 */
	public Component[] fields;
	public FileChooserPanel fileField;
	/**
	 * Static, so the last path entered is offered again by the next dialog in the same JVM, even
	 * when that path failed validation.
	 */
	public static String capFileName = "file.cap";
	public Choice platformChoice;
	public TextField aidField;
	public Checkbox keepSignaturesBox;
	/**
	 * Each row is a label and a help text; the row index matches the constructor's switch cases
	 * and the component names.
	 */
	public static final String[][] fieldLabels = {
		{"CAP File Name", "A .cap file name."},
		{"DAP Generation Algorithm", "The signing format used."},
		{"Security Domain Application ID", "A hexadecimal string containing 5 to 16 digit pairs (may contain spaces)."},
		{"Meta Information", "Signing clears all previous meta information if unselected."}
	};
	
	public void focusGained(FocusEvent event) {
		this.showFieldHelp(event);
	}
	public void focusLost(FocusEvent event) {}
	
	public void mousePressed(MouseEvent event) {}
	public void mouseClicked(MouseEvent event) {}
	public void mouseReleased(MouseEvent event) {}
	public void mouseEntered(MouseEvent event) {
		this.showFieldHelp(event);
	}
	public void mouseExited(MouseEvent event) {}
	
	/**
	 * Components are named with their row index, so a name of "2" shows the AID help. Unnamed
	 * components are skipped, and a non-numeric or out-of-range name throws and is swallowed,
	 * leaving the message as it was.
	 */
	public void showFieldHelp(ComponentEvent event) {
		if (this.running) return;
		String fieldId = event.getComponent().getName();
		if (fieldId == null) return;
		try {
			this.setMessage(fieldLabels[Integer.parseInt(fieldId)][1], false);
		} catch (Exception e) {}
	}
	
	/**
	 * Flags the abort before closing so a worker still running stops at its next check.
	 */
	public void closeWithResult(int result) {
		this.aborted = true;
		super.closeWithResult(result);
	}
	
	/**
	 * Page names are ignored and 0 is always returned, so the page stays open; on success the
	 * dialog is closed from run.
	 */
	public int handlePage(String backPageName, String nextPageName, Object pageData, int showMode) {
		if (!this.running) {
			this.running = true;
			(new Thread(this)).start();
		}
		return 0;
	}
	
	/**
	 * Result codes from signCapFile: 0 is a validation or signing failure, -1 an abort or missing
	 * CapFile class, and 1 closes the dialog with result 1.
	 */
	public void run() {
		this.running = true;
		this.aborted = false;
		this.setBusy(true);
		int result = this.signCapFile();
		this.setBusy(false);
		this.running = false;
		if (result == 0) this.setMessage("CAP file not signed.", false);
		else if (result == -1) this.setMessage("Signing of CAP file aborted!", true);
		else this.closeWithResult(result);
	}
	
	public int signCapFile() {
		
		//	load CAP file class
		Class capFileClass;
		try { capFileClass = Class.forName("com.ibm.jc.CapFile"); }
		catch (Exception e) {
			NoteDialog.showNote(this.frame, this, KMLook.slipperyImage, "CAP File Signing Not Supported!", "The JCOP class com.ibm.jc.CapFile needs to\nbe bundled with KeyMan to support this feature.\n");
			return -1;
		}
		
		//	check CAP file name
		String fileName = capFileName = this.fileField.getPath();
		if ((fileName == null) || (fileName.length() == 0) || !(new File(fileName)).exists()) {
			NoteDialog.showNote(this.frame, this, KMLook.slipperyImage, "File does not exist.", "The CAP file '" + ((fileName == null) ? "" : fileName) + "' does not exist.\n" + 
					"You can sign only an existing CAP file.");
			return 0;
		}
		
		//	get and check Application ID
		String aidString = this.aidField.getText();
		// Removes spaces and tabs one at a time; the default "A0 00 00 00 03 53 50 00 00 01"
		// becomes 20 characters.
		int dotPos;
		while (((dotPos = aidString.indexOf(' ')) >= 0) || ((dotPos = aidString.indexOf('\t')) >= 0)) aidString = aidString.substring(0, dotPos) + aidString.substring(dotPos + 1);
		// Lengths count hex characters, so 10 to 32 with an even count means 5 to 16 bytes.
		if ((aidString.length() < 10) || (aidString.length() > 32) || ((aidString.length() % 2) != 0)) {
			NoteDialog.showNote(this.frame, this, KMLook.slipperyImage, "Illegal AID.", "The Security Domain Application ID needs\nto contain between 5 and 16 hexadecimal digit pairs.");
			return 0;
		}
		
		//	read in CAP file
		try {
			this.setMessage("Reading CAP file " + fileName + "...", false);
			Object cap = capFileClass.getConstructor(new Class[] {String.class, String.class}).newInstance(new Object[] {fileName, null});
			if (this.aborted) return -1;
			
			//	clear meta information if unwanted
			if (!this.keepSignaturesBox.getState()) {
				this.setMessage("Clearing meta information...", false);
				capFileClass.getMethod("clearMetaInf", null).invoke(cap, null);
				if (this.aborted) return -1;
			}
			
			//	get DAP scheme and data to sign
			this.setMessage("Loading CAP file " + fileName + "...", false);
			String dapType;
			byte[] codeBytes;
			// Index 0 signs the raw code field under PK_DAP_ALG_201; any other index signs the
			// load file data hash under PK_DAP_ALG_211. The constructor preselects index 1.
			if (this.platformChoice.getSelectedIndex() == 0) {
				dapType = "PK_DAP_ALG_201";
				codeBytes = (byte[]) capFileClass.getField("code").get(cap);
			}
			else {
				dapType = "PK_DAP_ALG_211";
				codeBytes = (byte[]) capFileClass.getMethod("getLoadFileDataHash", null).invoke(cap, null);
			}
			
			//	generate public cert
			Object publicCert = null;
			// A failure here is swallowed, so publicCert stays null and is passed on as it is.
			try {
				publicCert = capFileClass.getMethod("makePublicCert", new Class[] {byte[].class}).invoke(null, new Object[] {this.signingKey.getEncoded()});
			} catch (Exception e) {}
			
			//	sign and add DAP block
			this.setMessage("Signing CAP file " + fileName + "...", false);
			// Arguments are the AID bytes, a SHA-1 signature over codeBytes, null, the DAPBlock
			// constant named by dapType, and publicCert.
			capFileClass.getMethod("appendDapBlock", new Class[] {byte[].class, byte[].class, String.class, Integer.TYPE, Object.class}).invoke(cap, new Object[] {
				DerParser.hexToBytes(aidString),
				this.signingKey.sign(codeBytes, 0, codeBytes.length, Certificate2.HASH_SHA1),
				null,
				Class.forName("com.ibm.jc.DAPBlock").getField(dapType).get(null),
				publicCert
			});
		} 
		catch (Exception e) {
			// Reflective calls wrap errors in InvocationTargetException, so unless the
			// PRINT.STACKTRACE system property is set the trace is cut to start at the first
			// "Caused by".
			ByteArrayOutputStream eba = new ByteArrayOutputStream();
			e.printStackTrace(new PrintWriter(eba, true));
			String eString = eba.toString();
			if (!System.getProperties().containsKey("PRINT.STACKTRACE") && (eString.indexOf("Caused by") >= 0)) eString = eString.substring(eString.indexOf("Caused by"));
			NoteDialog.showNote(this.frame, this, KMLook.slipperyImage, "Error signing CAP file!", "Unable to sign CAP file '" + fileName + "':\n" + e + "\n" + eString);
			return 0;
		}
		
		//	indicate success
		this.setMessage("Signed CAP file " + fileName + " successfully.", false);
		return 1;
	}
	
	private CapSignDialog(TokenFrame frame, Window owner, Certificate2 signingKey, String title) {
		super(frame, owner, title, true, title, "", false);
		this.frame = frame;
		this.signingKey = signingKey;
		final CapSignDialog dialog = this;
		// Escape closes with -1 and Enter calls execute, but only while the dialog is enabled.
		KeyAdapter ka = new KeyAdapter() {
			public void keyPressed(KeyEvent event) { // hide dialog on ESC
				if (dialog.isEnabled()) switch (event.getKeyCode()) {
					case KeyEvent.VK_ESCAPE:
						event.consume();
						dialog.closeWithResult(-1);
						break;
					case KeyEvent.VK_ENTER:
						event.consume();
						dialog.execute();
						break;
				}
			}
		};
		
		Panel pageContent = new Panel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		
		// description label
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.insets.bottom = 10;
		MultiLineLabel ml = new MultiLineLabel("Enter CAP file information:");
		ml.setFont(KMLook.boldFont);
		pageContent.add(ml, gbc);
		gbc.insets.bottom = 0;
		
		// info fields
		this.fields = new Component[fieldLabels.length];
		// Row fl sits at grid row fl + 1 below the description label, with the label in column 0
		// and the field from column 1.
		for (int fl = 0; fl < fieldLabels.length; fl++) {
			
			// label
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.gridy = ((fl + 1));
			Component fieldLabel = new MultiLineLabel(fieldLabels[fl][0] + ":");
			// Naming the label too makes hovering it show the same help as its field.
			fieldLabel.setName("" + fl);
			fieldLabel.addMouseListener(this);
			fieldLabel.addFocusListener(this);
			pageContent.add(fieldLabel, gbc);
			
			// field
			gbc.gridx = 1;
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			switch (fl) {
				case 0:
					this.fileField = new FileChooserPanel(super.ownerFrame);
					pageContent.add(this.fileField, gbc);
					this.fileField.configure(capFileName, fieldLabels[fl][0] + "...", null, 0);
					// AWT delivers key, mouse and focus events to the component under them, so the
					// inner text field needs its own name and listeners besides those added to the
					// panel below.
					this.fileField.pathField.setName("" + fl);
					this.fileField.pathField.addKeyListener(ka);
					this.fileField.pathField.addMouseListener(this);
					this.fileField.pathField.addFocusListener(this);
					this.fields[fl] = this.fileField;
					break;
				case 1:
					this.platformChoice = new Choice();
					this.platformChoice.add("Open Platform 2.0.1'");
					this.platformChoice.add("Global Platform 2.1.1");
					// The second entry is preselected, so by default the load file data hash is
					// signed.
					this.platformChoice.select(1);
					pageContent.add(this.platformChoice, gbc);
					this.fields[fl] = this.platformChoice;
					break;
				case 2:
					this.aidField = new TextField(30);
					pageContent.add(this.aidField, gbc);
					this.aidField.setText("A0 00 00 00 03 53 50 00 00 01");
					this.fields[fl] = this.aidField;
					break;
				case 3:
					this.keepSignaturesBox = new Checkbox("Keep previous signatures", false);
					gbc.fill = GridBagConstraints.WEST;
					pageContent.add(this.keepSignaturesBox, gbc);
					this.fields[fl] = this.keepSignaturesBox;
					break;
			}
			// Every case above fills its slot, so each field gets the row name, the key adapter
			// and the help listeners.
			if (this.fields[fl] != null) {
				this.fields[fl].setName("" + fl);
				this.fields[fl].addKeyListener(ka);
				this.fields[fl].addMouseListener(this);
				this.fields[fl].addFocusListener(this);
			}
		}
		
		super.cardPanel.add(pageContent, "CAP");
		this.pack();
	}
	
	/**
	 * Requires exactly one selected private certificate; findSingleSelected returning null ends
	 * the call.
	 */
	public static void showSignDialog(TokenFrame frame) {
		CertItemPanel certItem = frame.findSingleSelected(4, "private certificate");
		if (certItem == null) return;
		if ((certItem.cert.keyKind != 1) || (certItem.cert.getKeyBits() != 1024)) {
			NoteDialog.showNote(frame, null, KMLook.attentionImage, "Unsupported CAP Signing Key", "CAP file signing supports 1024-bit RSA keys only.");
			return;
		}
		(new CapSignDialog(frame, null, certItem.cert, "Sign CAP File")).showPage("CAP", "", "", 5);
	}
}
