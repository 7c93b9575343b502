/*
 * A modal wizard that lets the user choose a certificate source (a local file, Windows registry,
 * Netscape database, clipboard, URI, SSL server, LDAP directory, PKCS#11 token or Windows
 * provider), then loads and decodes it, asking for a passphrase, PIN or JCE provider when needed.
 * Each page is a card in cardPanel named by a short string. handlePage takes the page being left
 * plus a handle string, loads or decodes the resource into source and decodedObject, and either
 * finishes or calls showPage for the next card. Network lookups run on background threads that put
 * their outcome in resultHolder and call execute() again, so the same branch runs twice: once to
 * start the work and once to consume the result. One static instance is reused, and the static
 * entry points configure it and read its result afterwards.
 */
package unnamed;

import com.ibm.km.KMLook;
import com.ibm.pkcs11.PKCS11Exception;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.Socket;

/**
 * This dialog implements the "open page" of the wizard.
 */
public class ResourceOpenDialog extends WizardDialog {
  //
  // Global static buffer for last opened file name/resource name - persistent
  //
  private static String sourcePath;
  /**
   * sourceType is null for a plain file and otherwise holds a label or location such as
   * "Clipboard", the typed URI or the Netscape database. openDialog passes sourcePath to the
   * TokenFrame only when sourceType is null.
   */
  private static String sourceType;

  //
  // The result of the so called open - dependent on source
  //
  private static Object decodedObject;

  //
  // The raw resource loaded from the chosen source
  //
  private Object source;

  //
  // Mode specific
  //
  private boolean openMode;
  private TokenFrame importTarget;
  /**
   * JCE provider name handed to SslUtil.decodeObject; an empty entry on the KS card is stored as
   * null so no provider is passed.
   */
  private String jceProvider;

  //
  // Top Page (Source choice) - default focus component in 1
  //
  public ImageButton localOption;
  public ImageButton remoteOption;
  public ImageButton tokenOption;
  public ImageButton windowsOption;

  //
  // Windows provider choice
  //
  public Choice providerChoice;

  //
  // PKCS#11 library path and last file paths
  //
  public String dllName = "";
  /**
   * Open mode and import mode each remember their own previous file, and the chooser is prefilled
   * from the one matching openMode.
   */
  public String openFilePath = "";
  public String lastFilePath = "";

  //
  // Get file/library/resource name - Default Focus Component pathField
  //
  public FileChooserPanel fileChooser;

  //
  // Get JCE Provider string - Default Focus Component is jceField
  //
  public TextField jceField;

  //
  // Get PIN/Passphrase - Default Focus Component is pinField
  //
  public Label promptLabel;
  public TextField pinField;
  public Label errorLabel;

  //
  // Display error message - Default Focus Component is none
  //
  public Label messageLabel;
  public TextArea messageArea;

  //
  // Choose local resource option
  //
  public ImageButton fileOption;
  public ImageButton registryOption;
  public ImageButton netscapeOption;
  public ImageButton clipboardOption;

  //
  // Choose remote resource option - one text field for all three
  //
  public ImageButton uriOption;
  public ImageButton sslOption;
  public ImageButton ldapOption;

  //
  // Default Focus Component is resourceField
  //
  public Label resourceLabel;
  public TextField resourceField;
  public ProgressBar uriProgress;
  /**
   * sslUrl and uriText keep the last normalized entry for the SSL and URI options and refill
   * resourceField when those options are picked again on the R card.
   */
  public String sslUrl = "";
  public String uriText = "";
  
  //
  // Default Focus Component is for ID is pickupIdField
  //
  public Choice netscapeChoice;
  public MultiLineLabel pickupIcon;
  public TextField pickupIdField;
  public ProgressBar pickupProgress;
  /**
   * pickupUri is built on the UI thread before the pickup thread starts; that thread reads it, and
   * so does the error page.
   */
  public String pickupUri;
  /**
   * caIndex is set as a side effect of the pickup-URI test on the U card, and later selects the CA
   * for the ID card instructions and the pickup URI.
   */
  public int caIndex;

  //
  // Get LDAP host, query method, maybe raw query
  //
  public TextField ldapHostField;
  public TextField ldapFilterField;
  public Checkbox simpleQueryBox;
  public Checkbox filterBox;
  public ProgressBar ldapProgress;

  //
  // Change Security Officer PIN
  //
  public TextField soPinField;
  public TextField newPinField;
  public TextField repeatPinField;

  public Label oldPinLabel;
  public Label newPinLabel;
  public Label repeatPinLabel;

  //
  // Result slot shared with the background lookup threads
  //
  public Object resultHolder[];


  ///////////////////////////////////////////
  // Show an error message page
  private int showError(String message, String explain) {
    // Fills the E card and shows it with button spec 4. handlePage returns this value directly, so
    // any error ends the current step on the message card.
    messageLabel.setText(message);
    messageArea.setText(explain);
    return showPage("E", "", null, 4);
  }


  ///////////////////////////////////////////
  // Parse error  
  private int showDecodeError(Exception ex) {
    // The fixed explanation is followed by SslUtil.describeException output for the actual
    // failure.
    return showError("Failed to decode object:", 
		     "The contents of the resource is not recognized as being\n"+
		     "some standard public key format (X.509, PKCS#7, or PKCS#12).\n"+
		     "Because of this the resource cannot be processed.\n\n"+
		     SslUtil.describeException(ex));
  }


  ////////////////////////////////////////////////////////////////////////
  //
  // K O N S T R U C T O R
  //
  ////////////////////////////////////////////////////////////////////////

  private static ResourceOpenDialog instance;
  /**
   * Builds every card once with one GridBagConstraints object reused across cards. Each card
   * therefore resets the gridx, gridy, fill, anchor, weights and insets it relies on; otherwise
   * values left by the previous card would carry over. Only prepare constructs the dialog.
   */
  private ResourceOpenDialog(Window parent) {
    //
    // Title and help text are set in prepare().
    //
    super(null, parent, "", true, "", "", false);

    GridBagConstraints c = new GridBagConstraints();
    // self lets the anonymous ProgressBar subclasses reach this dialog for showNote and
    // closeWithResult.
    final ResourceOpenDialog self = this;

    //
    // This is used to capture ENter and proceed!
    //
    KeyAdapter keyListener = new KeyAdapter() {
      public void keyPressed(KeyEvent ev) {
	// Enter is ignored while the dialog is disabled. In the first two PIN-change fields it only
	// moves focus down the form. In every other field carrying this listener it is consumed and
	// execute() advances the wizard from the current card.
	if(isEnabled() && ev.getKeyCode() == KeyEvent.VK_ENTER) {
	  if(ev.getSource() == soPinField) {
	    newPinField.requestFocus();
	  } else if(ev.getSource() == newPinField) {
	    repeatPinField.requestFocus();
	  } else { 
	    ev.consume();
	    execute();
	  }
	}
      }
    };

    //
    // WIZARD OPTIONS TOP-LEVEL PAGE - "1"
    //
    ImageButton sourceButtons[] = new ImageButton[4];

    // The four source buttons share one array that is passed to each ImageButton along with this
    // dialog. handlePage later tests bit 2 of each button's state to find the chosen one.
    sourceButtons[0] = localOption = new ImageButton(KMLook.optionImages, footerLabel, 
				  "PKCS#12 (.p12/.pfx), PKCS#7 (.p7b/.p7r),\n"+
				  "X.509 files (.crt/.cer/.crl), Netscape, Registry", 
				  sourceButtons, this);

    sourceButtons[1] = remoteOption = new ImageButton(KMLook.optionImages, footerLabel, 
				   "Open URI, LDAP directory, SSL server", 
				   sourceButtons, this);

    sourceButtons[2] = tokenOption = new ImageButton(KMLook.optionImages, footerLabel, 
				  "Open hardware token via PKCS#11 DLL.\n", 
				  sourceButtons, this);

    sourceButtons[3] = windowsOption = new ImageButton(KMLook.optionImages, footerLabel,
				    "Open Windows Certificate Store. Enter provider\n"+
				    "that handles key generation (or leave empty)",
				    sourceButtons, this);

    Panel g = new Panel(new GridBagLayout());

    c.insets.right = 5;
    g.add(localOption, c);
    c.gridy = 1;
    g.add(remoteOption, c);
    c.gridy = 2;
    g.add(tokenOption, c);
    c.gridy = 3;
    g.add(windowsOption, c);

    c.gridx = 1;
    c.anchor = c.WEST;
    c.insets.right = 0;
    c.gridy = 0;
    g.add(new MultiLineLabel("Local resource...", 0, localOption), c);
    c.gridy = 1;
    g.add(new MultiLineLabel("Remote resource...", 0, remoteOption), c);
    c.gridy = 2;
    g.add(new MultiLineLabel("Hardware token...", 0, tokenOption), c);
    c.gridy = 3;
    g.add(new MultiLineLabel("Windows providers...", 0, windowsOption), c);

    // setState(2) preselects the local option, setting the same bit that handlePage tests.
    localOption.setState(2);

    cardPanel.add(g, "1");


    //
    // FILE CHOOSER DIALOG - "F" (For file or library)
    //
    fileChooser = new FileChooserPanel(sharedFrame);
    fileChooser.pathField.addKeyListener(keyListener);
    cardPanel.add(fileChooser, "F");

    //
    // PIN/PASSPHRASE QUERY DIALOG - "P"
    //
    g = new Panel(new GridBagLayout());

    c.gridy = 0;
    c.gridx = 0;
    c.anchor = c.WEST;
    c.fill = c.HORIZONTAL;
    g.add(promptLabel = new Label(), c);
    c.gridy = 1;
    c.fill = c.NONE;
    g.add(pinField = new TextField(20), c);
    pinField.setEchoChar('*');
    pinField.addKeyListener(keyListener);

    c.fill = c.HORIZONTAL;
    c.gridy = 2;
    g.add(errorLabel = new Label(), c);
    errorLabel.setForeground(Color.red);

    cardPanel.add(g, "P");


    //
    // JCE PROVIDER QUERY DIALOG - "KS"
    //
    g = new Panel(new GridBagLayout());

    c.gridy = 0;
    c.gridx = 0;
    c.anchor = c.WEST;
    c.fill = c.HORIZONTAL;
    g.add(new Label("Enter JCE provider associated to KeyStore:"), c);
    c.gridy = 1;
    c.fill = c.NONE;
    g.add(jceField = new TextField(40), c);
    jceField.addKeyListener(keyListener);

    c.fill = c.HORIZONTAL;
    c.gridy = 2;
    g.add(new Label("JCE is optional - leave emtpy if in doubt."), c);

    cardPanel.add(g, "KS");


    //
    // MESSAGE - "E"
    //
    g = new Panel(new GridBagLayout());

    c.gridy = 0;
    c.gridx = 0;
    c.fill = c.HORIZONTAL;
    g.add(messageLabel = new Label("", Label.LEFT), c);
    c.gridy = 1;
    c.fill = c.BOTH;
    c.weighty = 1;
    c.weightx = 1;
    g.add(messageArea = new TextArea(6, 30), c);

    cardPanel.add(g, "E");
    messageArea.setFont(KMLook.fixedFont);
    messageArea.setEditable(false);

    //
    // LOCAL RESOURCE OPTIONS - "L"
    //
    c.weighty = 0;
    c.weightx = 0;
    c.fill = c.NONE;
    c.gridy = 0;
    c.gridx = 0;

    ImageButton localButtons[] = new ImageButton[4];

    localButtons[0] = fileOption = new ImageButton(KMLook.optionImages, footerLabel, 
				 "PKCS#12 (.p12/.pfx), PKCS#7 (.p7b/.p7r),\n"+
				 "X.509 files (.crt/.cer/.crl), and others.", 
				 localButtons, this);

    localButtons[1] = registryOption = new ImageButton(KMLook.optionImages, footerLabel, "Read Windows registry.", 
				     localButtons, this);

    localButtons[2] = netscapeOption = new ImageButton(KMLook.optionImages, footerLabel, "Read Netscape certificate database.", 
				     localButtons, this);

    localButtons[3] = clipboardOption = new ImageButton(KMLook.optionImages, footerLabel, "Read clipboard.", 
				      localButtons, this);

    // The registry and Netscape options are drawn with the off image when SslUtil.userDatFiles or
    // SslUtil.profileCertDirs is null.
    if(SslUtil.userDatFiles == null) 
      registryOption.image = KMLook.optionOffImage;

    if(SslUtil.profileCertDirs == null) 
      netscapeOption.image = KMLook.optionOffImage;

    g = new Panel(new GridBagLayout());
    c.anchor = c.WEST;
    g.add(fileOption, c);
    c.gridy = 1;
    g.add(registryOption, c);
    c.gridy = 2;
    g.add(netscapeOption, c);
    c.gridy = 3;
    g.add(clipboardOption, c);
    c.gridx = 1;
    c.gridy = 0;
    g.add(new MultiLineLabel("Open a file...", 0, fileOption), c);
    c.gridy = 1;
    g.add(new MultiLineLabel("Read Windows registry", 0, registryOption), c);
    c.gridy = 2;
    g.add(new MultiLineLabel("Read Netscape database", 0, netscapeOption), c);
    c.gridy = 3;
    g.add(new MultiLineLabel("Read clipboard", 0, clipboardOption), c);

    fileOption.setState(2);

    cardPanel.add(g, "L");

    //
    // REMOTE MODE - "R"
    //
    ImageButton remoteButtons[] = new ImageButton[3];

    remoteButtons[0] = uriOption = new ImageButton(KMLook.optionImages, footerLabel, 
				"Open URI (e.g. http://www.a.com/x.p7b, \n"+
				"ftp://ftp.b.org/pub/x.cer, or https://a.b.com/x.crl)", 
				remoteButtons, this);

    remoteButtons[1] = sslOption = new ImageButton(KMLook.optionImages, footerLabel, 
				"Retrieve SSL server certificate chain.", 
				remoteButtons, this);

    remoteButtons[2] = ldapOption = new ImageButton(KMLook.optionImages, footerLabel, "LDAP directory access\n"+
				  "user certificates.", 
				  remoteButtons, this);

    g = new Panel(new GridBagLayout());
    c.gridy = 0;
    c.gridx = 0;
    g.add(uriOption, c);
    c.gridy = 1;
    g.add(sslOption, c);
    c.gridy = 2;
    g.add(ldapOption, c);
    c.gridx = 1;
    c.gridy = 0;
    g.add(new MultiLineLabel("Open URI", 0, uriOption), c);
    c.gridy = 1;
    g.add(new MultiLineLabel("Retrieve SSL server certificates", 0, sslOption), c);
    c.gridy = 2;
    g.add(new MultiLineLabel("Access LDAP directory", 0, ldapOption), c);

    uriOption.setState(2);

    cardPanel.add(g, "R");


    //
    // RESOURCE QUERY - "U"
    //
    g = new Panel(new GridBagLayout());

    c.gridy = 0;
    c.gridx = 0;
    c.fill = c.HORIZONTAL;
    g.add(resourceLabel = new Label(), c);
    c.gridy = 1;
    c.weightx = 1;
    g.add(resourceField = new TextField(30), c);
    resourceField.addKeyListener(keyListener);

    // The progress bar gets 15 pixels above it, and insets.top is set back to 0 afterwards because
    // c is shared with later rows and cards.
    c.insets.top = 15;
    c.gridy = 2;
    // reset() is overridden to show the Timeout! note and close the dialog with result -1.
    uriProgress = new ProgressBar() {
      public void reset() {
	NoteDialog.showNote(ResourceOpenDialog.getFrame(), self, KMLook.attentionImage,
			    "Timeout!", 
			    "The contacted host did not respond. Either the host\n"+
			    "does not exist or is not willing to respond or the\n"+
			    "requested service is not supported.");
	// Closing with -1 means getResult() is not 1, so openDialog and pickObject treat the run as
	// failed.
	self.closeWithResult(-1);
      }};
    g.add(uriProgress, c);
    c.insets.top = 0;

    c.weightx = 0;
    cardPanel.add(g, "U");

    //
    // Netscape Database Selection - "NS"
    //
    g = new Panel(new GridBagLayout());
    // Without profile directories the NS card stays empty and netscapeChoice is null.
    if(SslUtil.profileCertDirs == null) {
      netscapeChoice = null;
    } else {
      netscapeChoice = new Choice();
      // profileCertDirs is read in groups of three. The first two entries form the visible label,
      // and the third is read later on the NS card at index*3+2. For example, choice index 1 uses
      // elements 3 and 4 for its label and element 5 as the database location.
      for(int i = 0; i < SslUtil.profileCertDirs.length; i += 3) {
	netscapeChoice.add(SslUtil.profileCertDirs[i]+": "+SslUtil.profileCertDirs[i+1]);
      }

      c.gridy = 1;
      g.add(netscapeChoice, c);

      c.gridy = 0;
      g.add(new Label("Select a Netscape database: "), c);
    }
    cardPanel.add(g, "NS");

    //
    // CA Pickup ID - "ID"
    //
    g = new Panel(new GridBagLayout());

    c.gridy = 0;
    c.gridx = 0;
    c.fill = c.HORIZONTAL;
    g.add(pickupIcon = new MultiLineLabel(5), c);
    c.gridy = 1;
    c.weightx = 1;
    g.add(pickupIdField = new TextField(30), c);

    pickupProgress = new ProgressBar() {
      public void reset() {
	NoteDialog.showNote(ResourceOpenDialog.getFrame(), self, KMLook.attentionImage,
			    "Timeout!", "The CA did not respond in reasonable time.");
	self.closeWithResult(-1);
      }};
    c.gridy = 2;
    c.insets.top = 15;
    g.add(pickupProgress, c);
    c.insets.top = 0;
    cardPanel.add(g, "ID");

    //
    // LDAP QUERY - "LDAP"
    //
    g = new Panel(new GridBagLayout());

    c.gridy = 0;
    c.gridx = 0;
    c.weightx = 1;
    c.fill = c.HORIZONTAL;
    g.add(new Label("Enter LDAP address (host[:port][/baseobject])"), c);
    c.gridy = 1;
    g.add(ldapHostField = new TextField(30), c);

    // The shared CheckboxGroup makes the two query modes exclusive; handlePage checks
    // simpleQueryBox to decide whether to wrap the entered text in a filter.
    CheckboxGroup qg = new CheckboxGroup();
    c.insets.top = 15;
    c.gridy = 2;
    Panel qp;
    g.add(qp = new Panel(), c);
    qp.setLayout(new FlowLayout());
    qp.add(simpleQueryBox = new Checkbox("Simple query - or ", qg, true));
    qp.add(filterBox = new Checkbox("LDAP filter expression:", qg, false));
    c.insets.top = 0;
    c.gridy = 3;
    g.add(ldapFilterField = new TextField(30), c);
    ldapFilterField.addKeyListener(keyListener);

    c.insets.top = 15;
    c.gridy = 4;
    ldapProgress = new ProgressBar() {
      public void reset() {
	NoteDialog.showNote(ResourceOpenDialog.getFrame(), self, KMLook.attentionImage,
			    "Timeout!",
			    "The contacted host did not respond. Either the host\n" +
			    "does not exist, is not reachable, or does not support LDAP");
	self.closeWithResult(-1);
      }};
    g.add(ldapProgress, c);
    c.insets.top = 0;
    c.weightx = 0;
    cardPanel.add(g, "LDAP");

    //
    // WINDOWS KEY STORE PROVIDERS - "W"
    //
    g = new Panel(new GridBagLayout());
    c.gridy = 0;
    c.gridx = 0;
    c.fill = c.HORIZONTAL;
    g.add(new Label("Default provider for keys:"), c);
    c.gridy = 1;
    c.weightx = 1;
    g.add(providerChoice = new Choice(), c);

    String providers[] = null;
    // Any Throwable from listing or adding providers is swallowed. If that leaves providers null,
    // or the list is empty, the Windows option is drawn with the off image.
    try {
      providers = MscapiKeyStore.listProviders();
      for(int i = 0; i < providers.length; i++)
	providerChoice.add(providers[i]);
    } catch(Throwable ign) { /* ignore */ }

    if(providers == null || providers.length == 0)
      windowsOption.image = KMLook.optionOffImage;

    cardPanel.add(g, "W");

    //
    // Change SO PIN - "SOP"
    //
    g = new Panel(new GridBagLayout());
    c.gridy = 0;
    c.gridx = 0;
    c.anchor = c.WEST;
    c.fill = c.NONE;
    // The SOP labels start blank; showPage fills them on every call with either the unblock
    // wording or the Security Officer wording.
    g.add(oldPinLabel = new Label(""), c);
    c.gridy = 1;
    g.add(soPinField = new TextField(20), c);
    soPinField.setEchoChar('*');
    soPinField.addKeyListener(keyListener);

    c.gridy = 2;
    c.insets.top = 15;
    g.add(newPinLabel = new Label(""), c);
    c.insets.top = 0;
    c.gridy = 3;
    g.add(newPinField = new TextField(20), c);
    newPinField.setEchoChar('*');
    newPinField.addKeyListener(keyListener);

    c.gridy = 4;
    g.add(repeatPinLabel = new Label(""), c);
    c.gridy = 5;
    g.add(repeatPinField = new TextField(20), c);
    repeatPinField.setEchoChar('*');
    repeatPinField.addKeyListener(keyListener);

    cardPanel.add(g, "SOP");

    pack();
  }


  ////////////////////////////////////////////////////////////////////////
  //
  // U S E R - O V E R R I D A B L E
  //
  ////////////////////////////////////////////////////////////////////////

  public int showPage(String name, String message, Object handle, int buttonSpec) {
    //
    // Some cosmetics
    //
    if(handle == "chSOp") {
      // The labels are set on every page change, not only for SOP, so the SOP card always matches
      // the handle it is shown with. "chSOp" selects the Security Officer texts, and any other
      // handle selects the unblock texts.
      oldPinLabel.setText("Old Security Officer PIN:");
      newPinLabel.setText("New Security Officer PIN:");
      repeatPinLabel.setText("Repeat New Security Officer PIN:");
    } else {
      oldPinLabel.setText("Unblock PIN:");
      newPinLabel.setText("New User PIN:");
      repeatPinLabel.setText("Repeat New User PIN:");
    }

    //
    // Give user hints for PINs
    //
    if(name == "P" && source instanceof Pkcs11Token) {
      Pkcs11Token token = (Pkcs11Token)source;
      if(!token.isTokenPresent()) {
	errorLabel.setText("Please insert token!");
      } else {
	int tokenPinStatus = token.getTokenPinStatus(false);
	String text = "";
	if(tokenPinStatus == 0) {        // PIN locked
	  name = "SOP";
	} else if(tokenPinStatus == 1) { // final try
	  errorLabel.setText("Final PIN try!");
	} else if(tokenPinStatus == 2) { // few tries left
	  errorLabel.setText("Low on PIN retries!");
	}
      }
    }

    //
    // And now display page
    //
    int retval = super.showPage(name, message, handle, buttonSpec);

    //
    // Shortcut for PICKUP - special feature
    //
    if(name=="U" && handle=="PICKUP") 
      return execute();

    // Each card with a text entry gets focus on its first field with the text selected, so typing
    // replaces the previous entry. Cards such as 1, L, R, W, E and NS leave focus as it is.
    Component focus = null;
    if(name == "KS") {
      focus = jceField;
    } else if(name == "P") {
      focus = pinField;
    } else if(name == "F") {
      focus = fileChooser.pathField;
    } else if(name == "U") {
      focus = resourceField;
    } else if(name == "ID") {
      focus = pickupIdField;
    } else if(name == "LDAP") {
      focus = ldapHostField;
    } else if(name == "SOP") {
      focus = soPinField;
    }

    if(focus != null) {
      focus.requestFocus();
      if (focus instanceof TextComponent)
	((TextComponent)focus).selectAll();
    }

    return retval;
  }


  ////////////////////////////////////////////////////////////////////////
  //
  // H A N D L E    C H O I C E    B U T T O N S
  //
  // This is where lots of the action is
  //
  ////////////////////////////////////////////////////////////////////////

  synchronized public int handlePage(String nextPage, String nextNote, Object handle, int buttonSpec) {
    // nextPage arrives as the card being left. Each branch turns that card's input into source or
    // decodedObject and reassigns nextPage to the card to show. The method returns 1 to finish, 0
    // to stay on the current card (including while a lookup is pending), or whatever showPage
    // returns. The lookup threads call execute() to continue, and the synchronized modifier keeps
    // overlapping calls on this dialog one at a time.
    String note = "";
    // 4 is the default button spec; branches that lead to choice or chooser cards lower it to 2,
    // and the P card sets it back to 4.
    int nextButtons = 4;

    // SOP with any handle other than chSOp is the unblock flow reached from a token PIN prompt.
    // The new PIN is compared with the repeat field first, so a mistyped PIN never reaches
    // initPin.
    if("SOP" == nextPage && handle != "chSOp") {
      //
      // Unblock the token (forgotten the PIN)
      //
      if(!(newPinField.getText().equals(repeatPinField.getText()))) {
	return showError("User PINs Do Not Match!", 
			 "You entered different user PINs. Please type\n"+
			 "the new PIN twice.");
      }

      try {
	// source still holds the token opened from the F card.
	Pkcs11Token token = (Pkcs11Token)source;
	token.initPin(soPinField.getText(), newPinField.getText());
      } catch(Throwable ex) {
	if(ex instanceof PKCS11Exception) {
	  PKCS11Exception pex = (PKCS11Exception)ex;
	  // Codes 160 and 164 get their own messages. Any other failure, including ones that are not
	  // PKCS11Exception, ends on the generic page naming the DLL.
	  if(pex.getCode() == 160) {
	    Pkcs11Token token = (Pkcs11Token)source;
	    String finalTry = token.getTokenPinStatus(true) == 1 ? "FINAL TRY!" : "";
	    return showError("Wrong Unblocking PIN!", 
			     "You entered a wrong unblocking PIN. Note, after\n"+
			     "several wrong tries the token might be locked.\n"+
			     finalTry);
	  } else if(pex.getCode() == 164) {
	    return showError("Unblocking PIN Locked!", 
			     "The unblocking PIN has been locked after too\n"+
			     "many wrong tries. The token is locked up now!\n"+
			     "Please consult the verdor for further instructions");
	  }
	}

	return showError("Failed to change user PIN:", 
			 "DLL: "+dllName+"\n"+SslUtil.describeException(ex));
      }

      // The new PIN is copied into pinField and the flow switches to P, so when the handle is
      // token the P branch below logs in with it straight away.
      pinField.setText(newPinField.getText());
      nextPage = "P";

    } else if("SOP" == nextPage && handle == "chSOp") {
      //
      // Change Security Officer PIN
      //
      if(!(newPinField.getText().equals(repeatPinField.getText()))) {
	return showError("New Security Officer PINs Do Not Match!", 
			 "You entered different Security Officer PINs.\n"+
			 "Please type the new PIN twice.");
      }

      // A fresh Pkcs11Token is opened from dllName, the library chosen most recently, and replaces
      // source before the PIN change.
      try {
	source = new Pkcs11Token(dllName);
	Pkcs11Token token = (Pkcs11Token)source;
	token.changeSoPin(soPinField.getText(), newPinField.getText());
      } catch(Throwable ex) {
	if(ex instanceof PKCS11Exception) {
	  PKCS11Exception pex = (PKCS11Exception)ex;
	  // Here code 257 joins 160 as a wrong-PIN case.
	  if(pex.getCode() == 160 || 
	     pex.getCode() == 257) {
	    Pkcs11Token token = (Pkcs11Token)source;
	    String finalTry = token.getTokenPinStatus(true) == 1 ? "FINAL TRY!" : "";
	    return showError("Wrong Security Officer PIN!", 
			     "You entered a wrong Security Officer PIN. Note, after\n"+
			     "several wrong tries the token might be locked.\n"+
			     finalTry);
	  } else if(pex.getCode() == 164) {
	    return showError("Security Officer PIN Locked!", 
			     "The Security Officer PIN has been locked after too\n"+
			     "many wrong tries. The token is locked up now!\n"+
			     "Please consult the verdor for further instructions");
	  }
	}

	return showError("Failed to change Security Officer PIN:", 
			 "DLL: "+dllName+"\n"+SslUtil.describeException(ex));
      }

      // The new PIN fields are cleared after success, and returning 1 ends the wizard without
      // touching decodedObject.
      newPinField.setText("");
      repeatPinField.setText("");

      return 1;
    }

    if("P" == nextPage) {
      //
      // Verify PIN for Pkcs11Token, PFX, or PrivateKey file
      //      
      String pin = pinField.getText();
      // For a token, an empty PIN is read as a request to change the PIN and leads to SOP with a
      // note. A non-empty PIN logs in through loadObjects, and the token itself becomes the
      // decoded object.
      if(handle == "token") {
	if(pin.length() > 0) {
	  try {
	    Pkcs11Token token = (Pkcs11Token)source;
	    // A missing token keeps the user on the P card with a message instead of attempting the
	    // login.
	    if(!token.isTokenPresent()) {
	      setMessage("Please insert token!", true);
	      return 0;
	    }
	    token.loadObjects(pin);
	    decodedObject = token;
	    return 1;
	  } catch(Throwable ex) {
	    if(ex instanceof PKCS11Exception) {
	      PKCS11Exception pex = (PKCS11Exception)ex;
	      if(pex.getCode() == 160) {
		return showError("Wrong PIN!", 
				 "You entered a wrong PIN. Note, after several\n"+
				 "wrong tries the token might be locked.");
	      } else if(pex.getCode() == 164) {
		// Code 164 clears ex so the flow falls through to the blocked-PIN note and the SOP unblock
		// card instead of an error page.
		ex = null;
	      }
	    }

	    if(ex != null) {
	      return showError("Failed to open PKCS#11 DLL:", 
			       "DLL: "+dllName+"\n"+SslUtil.describeException(ex));
	    }

	    note = "Your PIN has been blocked after too many wrong tries.\n"+
	           "Please use your unblocking PIN to reset your PIN.";
	  }
	} else {
	  note = "You are about to change your PIN.\n"+
	         "Use the unblocking PIN to change your PIN.";
	}

	nextPage = "SOP";
      } else {
	// Other sources are decoded with the entered passphrase. StoreException code 3 here is
	// reported as a wrong password or tampered file; any other failure is reported as an
	// undecodable resource.
	try {
	  decodedObject = SslUtil.decodeObject(source, pin, jceProvider);
	  return 1;
	} catch(Exception ex) {
	  int errorCode = ex instanceof StoreException ? ((StoreException)ex).code : 0;
	  if(errorCode == 3) {
	    return showError("Failed to verify signature:",
			     "Either your password is wrong or the file\n"+
			     "has been tampered with!");
	  }
	  return showDecodeError(ex);
	}
      }
    }

    if("E" == nextPage) {
      //
      // Message Page
      //
      return -1;
    }
    
    // The source options are tested in the order Windows, token, remote. Local is the fallback
    // when none of those has bit 2 set, and handle is cleared so no earlier handle survives.
    if("1" == nextPage) { 
      //
      // Handle combos on P1 - the library stuff
      //
      handle = "";
      nextButtons = 2;
      if((windowsOption.state & 2) == 2) {
	nextPage = "W"; /* WINDOWS */       
      } else if((tokenOption.state & 2) == 2) {
	nextPage = "F";
	handle   = "token";
	// The token route reuses the file chooser prefilled with the last DLL, and the token handle
	// makes the F branch open a PKCS#11 library instead of a file.
	fileChooser.configure(dllName, "Open token using a PKCS#11 DLL.", "Enter token DLL:", 0);
      } else if((remoteOption.state & 2) == 2) {
	nextPage = "R"; /* REMOTE */
      } else {
	// Disable the clipboard option when there is nothing on the clipboard
	clipboardOption.image = SslUtil.getClipboardText() == null ? KMLook.optionOffImage : null;
	nextPage = "L"; /* LOCAL */
      }
    } else if("W" == nextPage) {
      try {
	// The provider picked on the W card opens the Windows store, and refreshAll loads it before it
	// becomes decodedObject. sourcePath is cleared so the TokenFrame gets no file path.
	MscapiKeyStore msks = new MscapiKeyStore(providerChoice.getSelectedItem());
	msks.refreshAll();
	decodedObject = msks;
	sourcePath = null;
	sourceType = "Windows Providers";
	return 1;
      } catch(Throwable ex) {
	// The failure is both logged and shown.
	String message = "Failed to open Windows provider";
	SslUtil.logException(message, ex);
	return showError(message+":", SslUtil.describeException(ex));
      }
    } else if("L" == nextPage) {
      //
      // Local resource options - next page is usually P(assphrase)
      //
      nextPage = "P";
      nextButtons = 2;
      sourceType = null;
      sourcePath = null;

      if((fileOption.state & 2) == 2) {
	nextPage = "F"; /* FILE CHOOSER */
	handle   = "file";
	// Open and import keep separate remembered paths.
	fileChooser.configure(openMode ? openFilePath : lastFilePath,
			      "Open a file.", "Enter file name:", 0);
      } else if((registryOption.state & 2) == 2) {
	try {
	  sourceType = "Windows Registry";
	  source = SslUtil.openKeyStore("Windows Registry");
	} catch (Throwable ex) {
	  return showError("Cannot open Windows Registry file",
			   "Unable to load Windows Registry file.");
	}
      } else if((netscapeOption.state & 2) == 2) {
	//
	// Netscape certificate database selection
	//
	nextPage = "NS"; /* NETSCAPE */
      } else {
	// A null source shows the clipboard error page, whether it came from an exception or from a
	// null return.
	handle = "clip";
	try {
	  sourceType = "Clipboard";
	  source = SslUtil.openKeyStore("Clipboard");
	} catch(Throwable ignored) { source = null; }

	if (source == null) {
	  return showError("Cannot retrieve Clipboard contents", 
			   "Unable to retrieve Clipboard contents.");
	}
      }
    } else if("R" == nextPage) {
      //
      // Handle combos on remote page - can be URI, SSL, or LDAP
      // Next pages are U(ri) for URI and SSL, LDAP for LDAP
      //
      nextButtons = 2;
      // Entering the remote card clears resultHolder, which detaches any lookup thread still
      // running: that thread keeps its own array, fails the identity check and never calls
      // execute(). Progress bars and fields are reset so they are editable again after an earlier
      // lookup.
      sourcePath = null;
      sourceType = null;
      resultHolder = null;
      uriProgress.setLabel("");
      uriProgress.start(0);
      resourceField.setEditable(true);
      ldapProgress.setLabel("");
      ldapProgress.start(0);
      ldapHostField.setEditable(true);
      ldapFilterField.setEditable(true);
      pickupIdField.setEditable(true);

      // URI and SSL share the U card and resourceField and are told apart by the handle; LDAP has
      // its own card. With no option marked, nextPage stays R.
      if((uriOption.state & 2) == 2) { /* URI */
	nextPage = "U";
	handle   = "uri";
	note = "Enter URL - e.g.: http://crl.verisign.com/class1.crl";
	resourceLabel.setText("Open URI:");
	resourceField.setText(uriText);
      } else if((sslOption.state & 2) == 2) {
	nextPage = "U"; /* SSL */
	handle   = "ssl";
	note = "Enter <hostname> or <hostname:port> of\n"+
	       "some SSL server. E.g.: www.verisign.com";
	resourceLabel.setText("Open SSL server:");
	resourceField.setText(sslUrl);
      } else if((ldapOption.state & 2) == 2) {
	nextPage = "LDAP"; /* LDAP */
	note = "E.g. Host \"directory.verisign.com\",\n"+
	       "Simple query: \"Jane D*\"";
      }
    } else if("F" == nextPage) {
      //
      // File Chooser Page - target page is P(assphrase)
      //
      String fileName = sourcePath = fileChooser.getPath();
      sourceType = null;
      nextPage   = "P";

      if(handle != "file" || fileName.startsWith("pkcs11:")) {
	if(fileName.startsWith("pkcs11:"))
	  fileName = fileName.substring(7);

	// dllName is stored before opening, so later PIN and PIN-change steps can name the library and
	// reopen it.
	dllName = fileName;
	try {
	  source = new Pkcs11Token(fileName);
	  handle  = "token";
	} catch(Throwable ex) {
	  return showError("Failed to open PKCS#11 DLL:", 
			   "DLL: "+fileName+"\n"+SslUtil.describeException(ex));
	}
      } else {
	//
	// Resource is plain file - try to open
	//
	if(openMode) {
	  openFilePath = fileName;
	} else {
	  lastFilePath = fileName;
	}

	// An IOException shows only its description; other failures add that the file type cannot be
	// handled.
	try {
	  source = SslUtil.openKeyStore(fileName);
	} catch(Throwable ex) {
	  String msg = ex instanceof IOException ?
	    SslUtil.describeException(ex) :
	    "Unable to handle this type of file.\n"+SslUtil.describeException(ex);

	  return showError("Failed to open file", msg);
	}
      }
    } else if(nextPage == "NS") {
      //
      // Netscape page
      //
      try {
	// Choice index i maps to element i*3+2, so the second entry uses element 5, which becomes
	// sourceType and is the store that gets opened.
	sourceType = SslUtil.profileCertDirs[netscapeChoice.getSelectedIndex() * 3 + 2];
	source = SslUtil.openKeyStore(sourceType);
	nextPage    = "P";
      } catch(Throwable ex) {
	return showError("Failed to open Netscape database:", 
			 "Name: "+netscapeChoice.getSelectedItem()+"\n"+
			 "File: "+sourceType+"\n"+
			 SslUtil.describeException(ex));
      }
    } else if(nextPage == "ID") {
      //
      // Resource is a CA pickup - see whether an ID was entered
      //
      if(resultHolder == null) {
	// The first call with no pending lookup checks the ID and starts the fetch. After the thread
	// has stored a value and called execute(), a later call reads resultHolder[0], and a null
	// value there means the fetch is still running.
	String id_text = pickupIdField.getText();
	if(id_text == null || id_text.length() == 0) {
	  setMessage("Please enter the pickup ID as sent to you\n"+
		     "in an email by the CA.", true);
	  return 0;
	}
	
	// While resultHolder is non-null, further calls only poll it, so repeated Enter presses do not
	// start a second fetch.
	resultHolder = new Object[1];

	pickupIdField.setEditable(false);
	pickupProgress.start(60000);
	pickupProgress.setLabel("Contacting...");
	pickupUri = CertAuthorities.makePickupUri(caIndex, pickupIdField.getText());

	new Thread() {
	  public void run() {
	    // The thread keeps the array it was started with. If resultHolder has been replaced or
	    // cleared since, its result is dropped and execute() is not called.
	    Object outcome[] = resultHolder;
	    try {
	      outcome[0] = SslUtil.fetchHttpResponse((int[])null, pickupUri);
	    } catch(Throwable ex) {
	      outcome[0] = ex;
	    }

	    if(outcome == resultHolder) {
	      pickupProgress.start(0);
	      pickupProgress.setLabel("");
	      execute();  // Continue the wizard with the result
	    }
	  }
	}.start();

	return 0;
      }

      Object value = resultHolder[0];
      if(value == null) {
	return 0; /* NO RESULT YET */
      }

      resultHolder = null;
      pickupIdField.setEditable(true);

      // A Throwable stored by the thread is shown as an error; any other value becomes source and
      // continues toward P.
      if(value instanceof Throwable) {
	return showError("Failed to pickup certificate from CA:", 
			 "URI: "+pickupUri+"\n"+SslUtil.describeException((Throwable)value));
      }

      source = value;
      nextPage = "P";

    } else if(nextPage == "U") {
      //
      // Resource is URI - see whether URI is proper
      //
      String uriString = sourceType = resourceField.getText();

      // Unless the handle is already PICKUP, a URI recognised as a CA pickup address switches to
      // the ID card, and the same test stores the CA index in caIndex. Open mode refuses this
      // route and stays on the card.
      if(handle != "PICKUP" && (caIndex = CertAuthorities.findAuthorityByPickupUri(uriString)) >= 0) {
	if(openMode) {
	  setMessage("Certificates issued by CAs must be IMPORTED\n"+
		     "into tokens containing the respective key", true);
	  return 0;
	}

	pickupIcon.setText(CertAuthorities.getPickupInstructions(caIndex));
	pickupProgress.setLabel("");
	pickupProgress.start(0);
	nextPage = "ID";
	handle   = "PICKUP";
      } else {
	if(resultHolder == null) {
	  if(handle == "uri") {
	    if(uriString.indexOf("://") < 0)
	      uriString = "http://" + uriString;
	    uriText = uriString;
	  } else if(handle == "ssl") {
	    if(uriString.indexOf("://") < 0)
	      uriString = "https://" + uriString;
	    sslUrl = uriString;
	  }

	  resultHolder = new Object[1];
	  resourceField.setEditable(false);
	  uriProgress.start(60000);
	  uriProgress.setLabel("Contacting...");

	  final String target = uriString;
	  new Thread() {
	    public void run() {
	      Object outcome[] = resultHolder;
	      try {
		// The thread opens the normalized target and stores either the loaded object or the
		// Throwable.
		outcome[0] = SslUtil.openKeyStore(target);
	      } catch(Throwable ex) {
		outcome[0] = ex;
	      }

	      if(outcome == resultHolder) {
		uriProgress.start(0);
		uriProgress.setLabel("");
		execute();  // Continue the wizard with the result
	      }
	    }
	  }.start();

	  return 0;
	}

	Object value = resultHolder[0];
	if(value == null) {
	  return 0; /* NO RESULT YET */
	}

	resultHolder = null;
	resourceField.setEditable(true);

	// The error page shows the text currently in resourceField, not the normalized URI.
	if(value instanceof Throwable) {
	  return showError("Failed to access URI:", 
			   "URI: "+resourceField.getText()+"\n"+
			   SslUtil.describeException((Throwable)value));
	}

	source = value;
	nextPage = "P";
      }
    } else if(nextPage == "LDAP") {
      //
      // LDAP Query
      //
      if(resultHolder == null) {
	// The host text is parsed as host[:port][/base]. For ldap.x.org:636/o=x the base object is
	// o=x, the host is ldap.x.org and the port is 636. A slash or colon in the first position is
	// not taken as a separator, and a port that fails to parse leaves the default 389.
	String hostName = ldapHostField.getText();
	String filter = ldapFilterField.getText();
	sourceType = "LDAP query: "+hostName;
	String baseObj = "";
	int port = 389;

	if(simpleQueryBox.getState()) {
	  // Simple query turns the text into an OR of cn and mail matches. For example, Jane D*
	  // becomes (|(cn=Jane D*)(mail=Jane D*)).
	  filter = "(|(cn="+filter+")(mail="+filter+"))";
	}

	//
	// Split off base object and port
	//
	int slash; 
	if((slash=hostName.indexOf('/')) > 0) {
	  baseObj  = hostName.substring(slash+1);
	  hostName = hostName.substring(0, slash);
	}

	int colon;
	if((colon=hostName.indexOf(':')) > 0) {
	  try { 
	    port = Integer.parseInt(hostName.substring(colon+1));
	  } catch(Exception ign) {
	  }
	  hostName = hostName.substring(0, colon);
	}

	// Final copies let the anonymous thread use the parsed values.
	final String host = hostName;
	final String filterExpr = filter;
	final String baseDr = baseObj;
	final int portNum = port;
 
	resultHolder = new Object[1];
	ldapHostField.setEditable(false);
	ldapFilterField.setEditable(false);
	ldapProgress.start(60000);
	ldapProgress.setLabel("Contacting...");

	new Thread() {
	  public void run() {
	    Object outcome[] = resultHolder;
	    // Only the usercertificate;binary attribute is requested.
	    String attributes[] = { "usercertificate;binary" };
	    ObjectStore lcs = null;
	    LdapConnection lc = null; /* Has FINALLY! */
	    boolean empty = true;

	    try {
	      lc = new LdapConnection(new Socket(host, portNum));
	      // The search runs only when the bind with an empty name returns 0.
	      if(lc.sendBindRequest(3, "", null) == 0) {
		//
		// Filter String 
		//
		lc.sendSearchRequest(baseDr, 0, 0, 0, false, 
				     filterExpr, attributes);
		lcs = new LdapCertStore();

		Object result[];
		while((result = lc.readSearchEntry()) != null) {
		  // String[] entries and entries without the certificate attribute are skipped. For other
		  // entries, element 2 is read as the list of DER certificates.
		  if(result instanceof String[] || ((Object[])result).length < 3) {
		    continue;
		  }

		  byte certChain[][] = (byte[][])((Object[])result)[2];
		  for(int i = 0; i < certChain.length; i++) {
		    try {
		      // Each DER entry is decoded into a Certificate2 and added to the store, and empty
		      // turns false only once at least one certificate decodes.
		      Certificate2 cert = new Certificate2(certChain[i], null);
		      lcs.lookupOrCopy(cert, null);
		      empty = false;
		    } catch(Exception ign) {
		      /* Skip undecodable certificates */
		    }
		  }
		}
	      }

	      // A non-zero result code becomes a String outcome built from the code, matched DN and
	      // diagnostic message, leaving out whichever of the last two is empty.
	      if(lc.resultCode != 0) {
		StringBuffer sb = new StringBuffer();
		sb.append("LDAP protocol failed.\n");
		sb.append("  Result Code: ").append(lc.resultCode).append("\n");
		sb.append(lc.matchedDn.length() == 0 ? "" : "  Matched DN:    \""+lc.matchedDn+"\"\n");
		sb.append(lc.diagnosticMessage.length() == 0 ? "" : "  Error message: "+lc.diagnosticMessage+"\n");
		outcome[0] = sb.toString();
	      }

	      // When no certificate decoded, the outcome is the no-match text.
	      if(empty) {
		outcome[0] = "Your LDAP query did not match any entries.";
	      }
	    } catch(Throwable ex) {
	      outcome[0] = ex;
	    } finally {
	      try {
		lc.close();
	      } catch(Exception ign) {
	      }
	    }

	    // The store becomes the outcome only when no message or exception was stored.
	    if(outcome[0] == null) {
	      outcome[0] = lcs;
	    }

	    if(outcome == resultHolder) {
	      ldapProgress.start(0);
	      ldapProgress.setLabel("");
	      execute();  // Continue the wizard with the result
	    }
	  }
	}.start();

	return 0;
      }

      Object value = resultHolder[0];
      if(value == null) {
	return 0; /* NO RESULT YET */
      }

      resultHolder = null;
      ldapHostField.setEditable(true);
      ldapFilterField.setEditable(true);

      // Only an LdapCertStore finishes the wizard. Strings and Throwables are shown with the host
      // text.
      if(value instanceof LdapCertStore) {
	decodedObject = (LdapCertStore)value;
	return 1;
      } else {
	return showError("Failed to access LDAP", "Host: "+ldapHostField.getText()+"\n"+
			 (value instanceof Throwable ? 
			  SslUtil.describeException((Throwable)value) : 
			  value.toString()));
      }
    } else if(nextPage == "KS") {
      //
      // Page is JCE provider for KeyStore object
      //
      nextPage = "P";
      // Empty provider text is stored as null, so decodeObject gets no provider.
      jceProvider = jceField.getText();
      if(jceProvider != null && jceProvider.length() == 0)
	jceProvider = null;
    }

    //
    // Target P for KeyStore file
    //
    if(nextPage == "P" && source instanceof byte[]) {
      // Raw bytes that look like a KeyStore are diverted once to the KS card. The keystore handle
      // set here stops the next pass from diverting again, so once the provider is entered the
      // bytes go on to decoding.
      byte data[] = (byte[])source;
      if(handle != "keystore" && KeyStoreHelper.isKeyStoreData(data)) {
	nextPage   = "KS";	
	note       = "Enter optional JCE provider.";
	handle     = "keystore";
	nextButtons= 2;
      }
    }

    //
    // Try to decode without a passphrase
    //
    if(nextPage == "P" && handle != "token") {
      try {
	// Every non-token source is first decoded without a passphrase, and success skips the P card
	// entirely. A null result counts as a decode failure through the NullPointerException. Only
	// StoreException code 3 falls through to the passphrase prompt; every other exception shows
	// the decode error page.
	decodedObject = SslUtil.decodeObject(source, null, jceProvider);

	//
	// There are some objects we cannot open into a file
	//
	if(decodedObject == null)
	  throw new NullPointerException();

	// In open mode, single certificates and ParsedCertificate objects are refused with the
	// messages shown; import mode returns them to the caller.
	if(openMode && decodedObject instanceof Certificate2)
	  return showError("Cannot open certificate files!",
			   "Single certificates must be imported into tokens.");
	else if(openMode && decodedObject instanceof ParsedCertificate)
	  return showError("Cannot open CRL files!",
			   "CRLs must be imported into tokens.");

	return 1;
      } catch(Exception ex) {
	int errorCode = ex instanceof StoreException ? ((StoreException)ex).code : 0;
	if(errorCode != 3) {
	  return showDecodeError(ex);
	}
      }
    }

    if(nextPage == "P") {
      // The P card always gets button spec 4 and a cleared PIN and error line, and its prompt
      // depends on whether the handle is token.
      nextButtons = 4;
      promptLabel.setText(handle == "token" ? 
			  "Insert token and enter PIN:" :
			  "Enter passphrase:");
      pinField.setText("");
      errorLabel.setText("");
    }

    return showPage(nextPage, note, handle, nextButtons);
  }


  ////////////////////////////////////////////////////////////////////////
  //
  // F A C T O R I E S
  //
  ////////////////////////////////////////////////////////////////////////


  private static Frame frame;

  ///////////////////////////////////////////
  // Prepare dialog for use
  //
  static private void prepare(Window parent, boolean open) {
    // The single dialog is created lazily with no parent and re-centred on each use, over
    // sharedFrame when parent is null.
    if(instance == null) {
      instance = new ResourceOpenDialog(null);
      instance.pack();
    }

    instance.centerOn(parent == null ? sharedFrame : parent, 0);

    // openMode and importTarget are reset on every run. In import mode the parent must be a
    // TokenFrame because of the cast.
    instance.openMode = open;
    // Both PIN fields are cleared so a PIN typed in an earlier run is not shown again.
    instance.pinField.setText("");
    instance.soPinField.setText("");
    instance.importTarget = open ? null : (TokenFrame)parent;

    // The title and help text are keyed by "Open" or "Import".
    String mode = open ? "Open" : "Import";
    instance.setTitle("KM: "+mode+"...");
    instance.setHelpText(mode);
  }


  ///////////////////////////////////////////
  // Run the open wizard and show the opened object store
  static public int openDialog(Window parent) {
    // With a null parent no new wizard starts, and the result of the run already made on the
    // shared instance is used; openResource relies on this.
    if(parent != null) {
      prepare(parent, true);
      instance.showPage("1", "", null, 1);
    }

    int retval = instance.getResult();

    if(retval == 1) {
      if(instance.decodedObject instanceof ObjectStore) {
	// Only ObjectStore results open in a TokenFrame. The file path is passed only for plain files,
	// where sourceType is null, and the PIN only when one was typed.
	new TokenFrame((ObjectStore)instance.decodedObject, 
		       instance.sourceType == null ? instance.sourcePath : null, 
		       instance.pinField.getText().length() == 0 ? null : instance.pinField.getText(), instance.sourceType).show();
	return 1;
      }

      // Other objects produce a note naming their class, with an import hint for Certificate2 and
      // ParsedCertificate objects.
      NoteDialog.showNote(frame, instance, KMLook.attentionImage,
			  "Cannot open this type of object:", "Decoded data object: "+
			  (instance.decodedObject == null ? "null" : 
			   instance.decodedObject.getClass().getName())+
			  (!(instance.decodedObject instanceof Certificate2) && 
			   !(instance.decodedObject instanceof ParsedCertificate) ? "" : 
			   "\nTry to import this object into an open token"));
    }

    // Any outcome other than a shown ObjectStore gives -1.
    return -1;
  }


  ///////////////////////////////////////////
  // Run the import wizard and return the decoded object
  static public Object pickObject(TokenFrame parent) { // Parent has to be TokenFrame
    // In import mode the decoded object is returned on result 1 and null otherwise, leaving its
    // display to the TokenFrame caller.
    prepare(parent, false);
    instance.showPage("1", "", null, 1);

    if(instance.getResult() == 1) {
      return instance.decodedObject;
    } else { 
      return null;
    }
  }


  ///////////////////////////////////////////
  // Open a resource and show the wizard
  static public void openResource(String resourceName) {
    // The wizard starts directly on the F card with the given name, handle file and button spec 9.
    // execute() then processes it without user input, and the dialog is shown only when execute()
    // returns 0.
    prepare(null, true);

    instance.fileChooser.configure(resourceName, 
				   "A file name, a URL, or a resource key word\n"+
				   "(Clipboard, pkcs11:DLL, Netscape:<profile>, Windows Registry)",
				   "Enter resource:", 0);
    instance.pack();
    instance.showPage("F", null, "file", 9);

    if(instance.execute() == 0) {
      instance.show();
    }
    // If no ObjectStore was opened, the process exits with status 1.
    if(openDialog(null) != 1) {
      System.exit(1);
    }
  }


  ////////////////////////////////////////////
  // Change the Security Officer PIN of a token
  //
  static public void changeSecurityOfficerPin(TokenFrame frame) {
    // This runs only if the token frame agrees to close its token. The instance is used without
    // prepare, so an earlier prepare must already have created it. Showing SOP with chSOp drives
    // the Security Officer branch of handlePage; afterwards the frame is disposed and the full
    // open wizard runs again from it.
    if(frame.closeToken(false)) {
      instance.setTitle("KM: Change Security Officer PIN...");
      instance.setHelpText("Change Security Officer PIN");
      instance.newPinField.setText("");
      instance.repeatPinField.setText("");
      instance.showPage("SOP", "", "chSOp", 1);
      frame.dispose();
      // Nothing reopened and no window left: the JVM ends, as when the last window closes.
      if(openDialog(frame) != 1)
	TokenFrame.exitWhenNoWindow();
    }
  }

  public static Frame getFrame() {
    return frame;
  }

}
