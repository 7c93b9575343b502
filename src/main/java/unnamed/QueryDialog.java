package unnamed;

import com.ibm.km.KMLook;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Window;

/**
 * A {@link WizardDialog} that asks a question.
 */
public class QueryDialog extends WizardDialog {

	/**
	 * Create a question dialog.
	 * @param question (String) The question in one line.
	 * @param details (String) Details in several lines. The "\n" string is interpreted as newline.
	 */
	public QueryDialog (Frame parent, Window owner, String question, String details) {
		super (parent, owner, "KM: Query", true, question, "", false);
		Panel cardPanel = new Panel (new GridBagLayout ());
		GridBagConstraints gbc = new GridBagConstraints ();
		cardPanel.add (new ImageButton (KMLook.questionImage), gbc);
		gbc.weighty = gbc.weightx = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets (0, 20, 0, 0);
		// The details are split into rows at each newline.
		cardPanel.add (new MultiLineLabel (details), gbc);
		// The only card, stored under the empty name.
		this.cardPanel.add (cardPanel, "");
		pack ();
	}

	/**
	 * Returns getResult once show returns. It is 1 for yes, -1 for no and -2 when the window was closed; callers treat all but 1 as declined.
	 */
	public static int showQuery (Frame parent, Window owner, String question, String details) {
		QueryDialog qd = new QueryDialog (parent, owner, question, details);
		qd.show ();
		return qd.getResult ();
	}
}
