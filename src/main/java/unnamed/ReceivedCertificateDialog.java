/*
 * Tells the user their private certificate has been joined with its key, and offers a text field,
 * prefilled with the old label, for labeling it. promptLabel reads the field after construction
 * and returns the trimmed label, or null if the result is not 1 or the text is blank.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextField;

/**
 * A {@link WizardDialog} to enter a label for a received certificate
 * in a token window.
 */
public class ReceivedCertificateDialog  extends WizardDialog {

	public TextField labelField;

	private ReceivedCertificateDialog (TokenFrame parent, String oldLabel) {
		super (parent, null, "KM: Private Certificate Received", true, "You received your private certificate.", "", false);
		GridBagConstraints gbc = new GridBagConstraints ();
		Panel cardPanel = new Panel (new GridBagLayout ());
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc .gridheight = 3;
		gbc .insets .right = 20;
		cardPanel.add (new ImageButton (KMLook.attentionImage), gbc);
		gbc .gridheight = 1;
		gbc .gridx = 1;
		gbc .gridy = 0;
		gbc .insets .right = 0;
		gbc .anchor = GridBagConstraints.WEST;
		cardPanel.add (new MultiLineLabel ("You received your private certificate. You requested\n"+
										   "this certificate for a private key which is stored in\n"+
										   "this token. The key and the certificate have been joined."), gbc);
		gbc .gridy = 1;
		gbc .insets .top = 15;
		cardPanel.add (new MultiLineLabel ("You can mark the private certificate item with a\n"+
										   "label or move on without setting a label."),
					   gbc);
		gbc .gridy = 2;
		gbc .insets .top = 0;
		cardPanel.add (labelField = new TextField (20), gbc);
		// A null old label leaves the field empty.
		if (oldLabel != null)
			labelField .setText (oldLabel);
		this.cardPanel  .add (cardPanel, "");
		pack ();
		showPage ("", "", null, 5);
	}

	public static String promptLabel (TokenFrame parent, String oldLabel) {
		ReceivedCertificateDialog qd = new ReceivedCertificateDialog (parent, oldLabel);
		String newLabel = null;
		if (qd.getResult() == 1 &&
			qd .labelField .getText () != null)
			newLabel = qd .labelField .getText () .trim ();
		// Empty or whitespace-only input becomes null, the same as declining.
		return newLabel == null || newLabel .length () == 0 ? null : newLabel;
	}
}
