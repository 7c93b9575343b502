/*
 * Wizard dialog with three cards: "SP" reads a passphrase twice, "FN" reads a file name (plus a
 * format choice when saving a ConfigurableToken), and "X509" picks ASCII or binary ASN.1 output.
 * Each static entry point (changePassword, saveToken, saveCertificate) builds a dialog for its
 * kind, sets titles and labels, shows a first page, and acts only when showPage returns 1.
 * handlePage chains the pages: "SP" checks the two inputs match, then goes to "FN" unless changing
 * a password. "X509" goes to "FN", carrying "X509" as param, and "FN" checks the path and asks
 * before overwriting.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

public class PassphraseDialog extends WizardDialog
{
   public TokenFrame app;
   public MultiLineLabel firstLabel, secondLabel;
   public TextField firstField, confirmField;
   public FileChooserPanel fileNameField;
   public Choice formatChoice;
   public Checkbox binaryCheckbox, asciiCheckbox;

   /**
    * After the base class shows the page, focus goes to the path field on "FN" or the first
    * passphrase field on "SP", and its text is selected so typing replaces it.
    */
   public int showPage (String name, String message, Object param, int action)
   {
      int result = super.showPage (name, message, param, action);
      Component focusObj = null;
      // Page names are compared by reference, which matches because every caller in this class
      // passes the same interned string literals.
      if (name == "FN")
         focusObj = fileNameField.pathField;
      else
      if (name == "SP")
         focusObj = firstField;
      if (focusObj != null)
      {
         focusObj.requestFocus();
         if (focusObj instanceof TextComponent)
            ((TextComponent)focusObj).selectAll();
      }
      return result;
   }

   public int handlePage (String name, String message, Object param, int action)
   {
      // path stays "" for every page except "FN", so later pages are shown with an empty message.
      String path = "";
      if ("FN" == name)
      {
         path = fileNameField.getPath();
         // An empty or null path keeps the user on the page with a message by returning 0.
         if (path == null || path.length() == 0)
         {
            setMessage ("You did not enter a file name!", true);
            return 0;
         }
         else
         try
         {
            java.io.File f = new java.io.File (path);
            // Ask before overwriting only when the file belongs to something other than the
            // token's current file, or when a certificate or CRL is saved. Canonical paths make two
            // spellings of the same file count as one.
            if (f.exists() && (app.fileName == null || param == "X509" ||
                !f.getCanonicalPath().equals (new java.io.File (app.fileName).getCanonicalPath())))
               return QueryDialog.showQuery (app, this, "Overwrite Existing File?",
                  "The file \"" + path + "\" already exists!\nDo you want to overwrite it?");
            else
               return 1;
         }
         catch (IOException e)
         {
            // If a canonical path cannot be computed, the save goes ahead without asking.
            return 1;
         }
      }
      else
      if ("SP" == name)
      {
         // Mismatched inputs return 0 with a message, so the user can retype on the same page.
         if (!firstField.getText().equals (confirmField.getText()))
         {
            setMessage ("Your inputs do not match!", true);
            return 0;
         }
         // A password change ends here with 1, because it has no file step.
         if (param == "chpwd")
            return 1;
         // A save goes on to the file name page next, with action 4.
         name = "FN";
         action = 4;
      }
      else
      if ("X509" == name)
      {
         // Passing "X509" as param makes the "FN" check ask before overwriting any existing file,
         // even the token's own file.
         param = name;
         name = "FN";
         action = 4;
         fileNameField.title = "Save to file...";
      }
      // Goes through this class's showPage so the next page also gets focus and selection.
      return showPage (name, path, param, action);
   }

   private PassphraseDialog (TokenFrame app, Window owner, String kind)
   {
      super (app, owner, "", true, "", "", false);
      this.app = app;

      final PassphraseDialog self = this;
      GridBagConstraints gridC = new GridBagConstraints();
      KeyAdapter keyListener;
      keyListener = new KeyAdapter()
      {
         public void keyPressed (KeyEvent e)
         {
            // Enter in the first field moves focus onward; in the confirm or path field it runs
            // execute. Consuming the event stops the key from being handled again.
            if (self.isEnabled() && e.getKeyCode() == '\n')
            { //when Enter is pressed
               e.consume();
               if (e.getSource() == self.firstField)
                  self.firstField.transferFocus();
               else
                  self.execute();
            }
         }
      };

      //build the passphrase-getting page
      Panel gridPanel = new Panel (new GridBagLayout());

      //  add label and field items in a grid bag layout
      gridC.fill = gridC.HORIZONTAL;
      gridC.weightx = 1;
      gridC.gridy = 0; gridC.gridx = 0;
      gridC.insets.top = 10;
      gridPanel.add (firstLabel = new MultiLineLabel (""), gridC);
      gridC.gridy = 1; gridC.insets.top = 0;
      gridPanel.add (firstField = new TextField (20), gridC);
      gridC.gridy = 2; gridC.insets.top = 10;
      gridPanel.add (secondLabel = new MultiLineLabel (""), gridC);
      gridC.gridy = 3; gridC.insets.top = 0;
      gridC.insets.bottom = 10;
      gridPanel.add (confirmField = new TextField (20), gridC);
      firstField.setEchoChar ('*');
      confirmField.setEchoChar ('*');
      firstField.addKeyListener (keyListener);
      confirmField.addKeyListener (keyListener);

      cardPanel.add (gridPanel, "SP");

      //build the filename-getting page
      gridPanel = new Panel (new GridBagLayout());

      gridC.gridy = 0;
      gridPanel.add (fileNameField = new FileChooserPanel (super.ownerFrame), gridC);
      fileNameField.configure ("", "Save to file...", "Save to file:", 1);
      fileNameField.pathField.addKeyListener (keyListener);
      // formatChoice exists only for kind "SAVE" with a ConfigurableToken. saveToken reads it only
      // when isPkcs12, which is the same case.
      if ("SAVE".equals (kind) && app.token instanceof ConfigurableToken)
      {
         gridC.gridy = 1;
         gridC.insets.top = 10;
         gridPanel.add (new MultiLineLabel ("File format: "), gridC);
         gridC.gridy = 2;
         gridC.insets.top = 0;
         gridPanel.add (formatChoice = new Choice(), gridC);
         formatChoice.add ("PKCS#12 / PFX");
      }

      cardPanel.add (gridPanel, "FN");

      //build the ASN.1-format-selecting page
      CheckboxGroup group = new CheckboxGroup();
      gridPanel = new Panel (new GridBagLayout());

      gridC.gridy = 0;
      // The ASCII option starts checked, so output is PEM unless binary is picked.
      gridPanel.add (asciiCheckbox = new Checkbox ("Write as ASCII armored ASN.1 encoding", group, true), gridC);
      gridC.gridy = 1;
      gridPanel.add (binaryCheckbox = new Checkbox ("Write as binary ASN.1 encoding", group, false), gridC);

      cardPanel.add (gridPanel, "X509");
      pack();
   }

   //ACTION**********************************************************************

   public static void changePassword (TokenFrame app)
   {
      // Kind "CHPWD" skips the format choice; only the "SP" page is used.
      PassphraseDialog d = new PassphraseDialog (app, null, "CHPWD");
      if (app.token instanceof Pkcs11Token)
      {
         d.setTitle ("KM: Change PIN...");
         d.setHelpText ("Change PIN for Hardware Token");
         d.firstLabel.setText ("Enter new PIN:");
         d.secondLabel.setText ("Retype new PIN:");
      }
      else
      {
         d.setTitle ("KM: Change Passphrase...");
         d.setHelpText ("Change Passphrase");
         d.firstLabel.setText ("Enter new passphrase:");
         d.secondLabel.setText ("Retype new passphrase:");
      }
      // Starts on "SP" with param "chpwd", so handlePage returns 1 as soon as the two inputs
      // match.
      if (d.showPage ("SP", "", "chpwd", 5) == 1)
      {
         if (app.token instanceof Pkcs11Token)
         {
            try
            {
               ((Pkcs11Token)app.token).changePin (app.passphrase, d.firstField.getText());
               app.passphrase = d.firstField.getText(); //cache the new PIN
            }
            catch (Throwable t)
            {
               // Returning here leaves passphrase unchanged, so the old PIN stays cached.
               NoteDialog.showNoteWithError (app, null, KMLook.slipperyImage,
                  "Cannot Change PIN", "Setting of new PIN on hardware token failed!", t);
               return;
            }
         }
         app.passphrase = d.firstField.getText();
      }
   }

   public static void saveToken (TokenFrame app)
   {
      // The same priority picks both name and export: PKCS#12 first, then session (PKCS#7), then
      // KeyStore.
      boolean isPkcs12 = app.token instanceof ConfigurableToken;
      boolean isSession = app.token instanceof SessionStore;
      boolean isKeyStore = app.token instanceof CertificateStore;
      PassphraseDialog d = new PassphraseDialog (app, null, "SAVE");
      String formatName = isPkcs12 ? "PKCS#12" : isSession ? "PKCS#7" : "KeyStore";
      d.setTitle ("KM: Save token...");
      d.setHelpText ("Save " + formatName + " Token");
      d.fileNameField.setPath (app.fileName == null ? "" : app.fileName);
      d.fileNameField.title = "Save " + formatName + " token to...";
      int buttons;
      String key;
      // The passphrase page comes first only for PKCS#12 or KeyStore tokens with no cached
      // passphrase; a session store always starts on "FN".
      if ((isPkcs12 || isKeyStore) && app.passphrase == null)
      {
         key = "SP";
         buttons = 1;
         d.firstLabel.setText ("Enter passphrase:");
         d.secondLabel.setText ("Retype passphrase:");
      }
      else
      {
         key = "FN";
         buttons = 5;
      }
      if (d.showPage (key, "", null, buttons) == 1)
      {
         app.setTokenName (null, d.fileNameField.getPath());
         // A passphrase is taken from the dialog only when none was cached, which is when the "SP"
         // page was shown.
         if (app.passphrase == null)
            app.passphrase = d.firstField.getText();
         try
         {
            byte[] encoding;
            if (isPkcs12)
            {
               d.formatChoice.getSelectedIndex();
               encoding = ((ConfigurableToken)app.token).exportBytes (app.passphrase);
            }
            else
            if (isSession)
               encoding = ((SessionStore)app.token).save();
            else
               encoding = KeyStoreHelper.saveKeyStore ((CertificateStore)app.token, app.passphrase);
            SslUtil.writeFileBytes (app.fileName, encoding);
            // modified is cleared only after a successful write; on an exception it keeps its
            // value.
            app.modified = false;
         }
         catch (Exception e)
         {
            e.printStackTrace();
            NoteDialog.showNoteWithError (app, d, KMLook.slipperyImage,
               "Failed To Write Token To File", "Unable to write token to specified file\n\"" + app.fileName + "\".\n", e);
         }
      }
   }

   /**
    * Last used paths are kept per kind in static fields and prefill the next certificate or CRL
    * save dialog.
    */
   public static String lastCertPath = "";
   public static String lastCrlPath = "";
   public static void saveCertificate (TokenFrame app, Dialog owner, byte[] encoding)
   {
      PassphraseDialog d = new PassphraseDialog (app, owner, "X509");
      // Any owner that is not a CertDetailsDialog is treated as saving a CRL.
      boolean isCert = owner instanceof CertDetailsDialog;
      String kind = (isCert) ? "Save X.509 certificate" : "Save X.509 CRL";
      d.setTitle ("KM: " + kind + "...");
      d.setHelpText (kind);
      d.fileNameField.setPath (isCert ? lastCertPath : lastCrlPath);
      // Starts on "X509", and handlePage moves on to "FN" with param "X509".
      if (d.showPage ("X509", "", null, 1) == 1)
      {
         String fileName;
         // The path is remembered as soon as the dialog succeeds, even if the write below fails.
         if (isCert)
            fileName = lastCertPath = d.fileNameField.getPath();
         else
            fileName = lastCrlPath = d.fileNameField.getPath();
         try
         {
            // Binary writes the encoding as given; otherwise it is PEM-encoded with the label
            // "CERTIFICATE" or "CRL" and written as Latin-1 bytes.
            if (d.binaryCheckbox.getState())
               SslUtil.writeFileBytes (fileName, encoding);
            else
               SslUtil.writeFileBytes (fileName, SslUtil.toLatin1Bytes
                  (Asn1Encoder.pemEncode (encoding, (isCert ? "CERTIFICATE" : "CRL"))));
         }
         catch (Exception e)
         {
            NoteDialog.showNoteWithError (app, d, KMLook.slipperyImage,
               "Failed To Write File", "Unable to write encoding to the file\n\"" + d.fileNameField.getPath() + "\".", e);
         }
      }
   }
}
