/*
 * Shows a modal chooser of three token kinds (PKCS#12, PKCS#7, KeyStore), with option buttons that
 * share one array as a group. showNewTokenDialog waits for the result. On 1 it builds an empty
 * store of the chosen kind and opens it in a TokenFrame with a numbered name.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

public class NewTokenDialog extends WizardDialog {

  public ImageButton[] tokenButtons;
  /**
   * Shared by all dialogs and incremented before use, so the first token is named "New-PKCS#12-1".
   */
  public static int tokenCount = 0;

  private NewTokenDialog(Frame owner) {
    super(owner, null, "KM: New...", true, "Create New", "", false);

    GridBagConstraints con = new GridBagConstraints();
    tokenButtons = new ImageButton[3];

    Panel n = new Panel(new GridBagLayout());

    tokenButtons[0]
        = new ImageButton(KMLook.optionImages, footerLabel, "Create a PKCS#12 token. This token can store\nkeys, certificates, and CRLs.", tokenButtons, this);
    tokenButtons[1] = new ImageButton(KMLook.optionImages, footerLabel, "Create a PKCS#7 token. This token can store\ncertificates and CRLs but no keys.",
        tokenButtons, this);
    tokenButtons[2] = new ImageButton(KMLook.optionImages, footerLabel, "Create a KeyStore token. It can store\ncertificate chains and certificate+key.",
        tokenButtons, this);

    // Preselects the first option; showNewTokenDialog treats state / 2 == 1, that is state 2 or 3,
    // as selected.
    tokenButtons[0].setState(2);
    
    if (!KeyStoreHelper.isKeyStoreAvailable()) {
      // This image change also switches the label below to its "requires Java 2" text, which tests
      // image for null.
      tokenButtons[2].image=KMLook.optionOffImage;
    }
    
    con.anchor = GridBagConstraints.WEST;
    con.gridy = 0;
    con.gridx = 0;
    n.add(tokenButtons[0], con);
    con.gridx = 1;
    n.add(new MultiLineLabel("PKCS#12 Token (password protected)", 0, tokenButtons[0]), con);

    con.gridx = 0;
    con.gridy = 1;
    n.add(tokenButtons[1], con);
    con.gridx = 1;
    n.add(new MultiLineLabel("PKCS#7 Token (unprotected)", 0, tokenButtons[1]), con);

    con.gridx = 0;
    con.gridy = 2;
    n.add(tokenButtons[2], con);

    con.gridx = 1;
    n.add(
        new MultiLineLabel(tokenButtons[2].image == null?"KeyStore Token (password protected)":"KeyStore Token (requires Java 2!)", 0, tokenButtons[2]),
        con);

		cardPanel.add(n, "");
    pack();
  }

	public static int showNewTokenDialog(Frame owner) {
    NewTokenDialog dlg = new NewTokenDialog(owner);
    int result;

    // Any result other than 1 is returned as is, and nothing is created.
    if ((result = dlg.showPage("", "", null, 5)) == 1) {
    	ObjectStore store;
    	String type;	
    	if (dlg.tokenButtons[0].state / 2 == 1) {
        store = new ConfigurableToken();
        type="PKCS#12";
      } else if (dlg.tokenButtons[1].state / 2 == 1) {
        store = new SessionStore();
        type="PKCS#7";
      } else {
        store = KeyStoreHelper.createEmptyKeyStore();
        type="KeyStore";
      }
      new TokenFrame(store, null, null, new StringBuffer().append("New-").append(type).append("-").append(++tokenCount).toString());
    }
    return result;
  }

}
