/*
 * Edits the PKCS#12 settings of a ConfigurableToken: the encryption algorithm for public data, the
 * one for private data, and the iteration count. The constructor fills the controls from the
 * token. editSettings shows the dialog and writes the values back only on OK. CODE_MAP turns a
 * list position into a stored algorithm code, and indexOfCode goes the other way. Iteration text
 * that does not parse leaves the old count.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.TextField;

/**
 * A {@link WizardDialog} to edit the PKCS#12 encryption settings.
 */
public class Pkcs12SettingsDialog  extends WizardDialog {

	public Choice publicChoice, privateChoice;

	public TextField iterationsField;

	/**
	 * CODE_MAP[i] is the code for ALGORITHM_NAMES[i], so the two arrays must keep the same length
	 * and order. "RC4 (128 bits)" at index 2 maps to code 0, and "None" maps to -1.
	 */
	public static final int[] CODE_MAP =
		{ -1, 1, 0, 3, 2, 5, 4,
		};

	public static final String[] ALGORITHM_NAMES =
		{ "None", "RC4 (40 bits)", "RC4 (128 bits)",
		  "DES (112 bits)", "DES (168 bits)",
		  "RC2 (40 bits)", "RC2 (128 bits)",
		};

	public static int indexOfCode (int code) {
		// Searches from the end and returns -1 when no entry matches.
		for (int i = CODE_MAP .length; --i >= 0;)
			if (code == CODE_MAP [i]) return i;
		return -1;
	}

	/**
	 * Create a PKCS#12 configuration dialog with the given parent,
	 * showing the given settings.
	 */
	public Pkcs12SettingsDialog (java.awt.Frame parent, ConfigurableToken settings) {
		super (parent, null, "KM: Options", true, "PKCS#12 Settings", "", false);
		// The loop runs exactly twice, building two identical lists.
		do {
			privateChoice = publicChoice; // The first choice list built becomes the private one.
			publicChoice = new Choice ();
			for (int i = 0; i < ALGORITHM_NAMES.length; i++)
				publicChoice .addItem (ALGORITHM_NAMES [i]);
		} while (privateChoice == null);
		iterationsField = new TextField ("2000", 6);
		cardPanel .setLayout (new GridBagLayout ());
		Component[] components =
			{ publicChoice,
			  new MultiLineLabel ("Encryption of public information:"), new MultiLineLabel ("(Certificates/CRLs)"),
			  privateChoice,
			  new MultiLineLabel ("Encryption of private information:"), new MultiLineLabel ("(Keys/secrets)"),
			  iterationsField,
			  new MultiLineLabel ("Strength of password protection:"), new MultiLineLabel ("(e.g. 1=weakest, 2000=strong)"),
			  };
		GridBagConstraints gbc = new GridBagConstraints ();
		gbc .anchor = GridBagConstraints.NORTHWEST;
		// The components come in triples of control, label and remark, and triple i takes rows i
		// and i+1. The label sits at column 0 row i, the remark at column 0 row i+1, and the
		// control at column 1 across both rows. For i=3 that is rows 3 and 4. The last triple
		// (i==6) gets a bottom inset of 20.
		for (int i = 0; i < components .length; i += 3) {
			gbc .insets .top = 20;
			gbc .gridy = i;
			gbc .gridx = 1;
			gbc .gridheight = 2;
			gbc .insets .top = 10;
			cardPanel .add (components [i], gbc);
			gbc .gridx = 0;
			gbc .gridheight = 1;
			cardPanel .add (components [i + 1], gbc);
			components [i + 2] .setFont (KMLook .remarkFont);
			gbc .insets .top = 0;
			gbc .gridx = 0;
			gbc .insets .bottom = i == 6 ? 20 : 0;
			gbc .gridheight = 1;
			gbc .gridy ++;
			cardPanel .add (components [i + 2], gbc);
		}
		publicChoice .select (indexOfCode (settings .publicAlgorithm));
		privateChoice .select (indexOfCode (settings .privateAlgorithm));
		iterationsField .setText (Integer .toString (settings .iterations));
		pack ();
	}

	public static void editSettings (Frame frame, ConfigurableToken token) {
		Pkcs12SettingsDialog qd = new Pkcs12SettingsDialog (frame, token);
		qd .show ();
		// Only OK (result 1) applies the choices.
		if (qd .getResult () == 1) {
			int index;
			// Each selected position is mapped back through CODE_MAP.
			token .publicAlgorithm = CODE_MAP [qd .publicChoice .getSelectedIndex ()];
			token .privateAlgorithm = CODE_MAP [qd .privateChoice .getSelectedIndex ()];
			try {
				// Any integer that parses is stored, including zero or negative.
				index = Integer .parseInt (qd .iterationsField .getText ());
				token.iterations = index;
			} catch (Exception e) { // bad syntax
			}
		}
	}
}
