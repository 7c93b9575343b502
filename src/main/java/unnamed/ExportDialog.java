/*
 * Builds a modal wizard page where the user picks another open token window to receive the items
 * selected in the source window, then asks that target window to import them. The constructor
 * takes a snapshot of TokenFrame.openWindows while holding the TokenFrame class lock. It fills a
 * choice list with the names of the other windows, and a card panel below it changes its note to
 * suit the chosen target. exportItems builds the dialog, reads its result, the chosen entry and
 * the key checkbox straight away without calling show itself, and then calls importObject on the
 * chosen target.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.event.ItemEvent;

/**
 * A {@link WizardDialog} to export the selected items of a token window
 * to another open token.
 */
public class ExportDialog extends WizardDialog {

	public Panel keyOptionPanel;

	public Choice tokenChoice;

	public Checkbox noKeysCheckbox;

	/** The candidate tokens of window with that the selected objects could be exported. */
	public TokenFrame[] targetTokens;

	/**
	 * Prepare for exporting some items.
	 */
	private ExportDialog (final TokenFrame frame) {
		super (frame, null, "KM: Export...", true, "Export Selected Items", "", false);
		GridBagConstraints gbc = new GridBagConstraints ();
		Panel cardPanel = new Panel (new GridBagLayout ());
		final ExportDialog dialog = this;
		int t;
		synchronized (TokenFrame.class) {
			TokenFrame[] windows = TokenFrame.openWindows;
			int count = windows.length;
			// The array has room for every open window, but only the first j slots get filled.
			// Choice index i maps to targetTokens[i - 1] because of the blank entry at index 0.
			// For windows [A, source, B] the list is "", A, B and targetTokens is [A, B, null], so
			// picking B (index 2) gives targetTokens[1].
			targetTokens = new TokenFrame[count];
			tokenChoice = new Choice ();
			tokenChoice .addItemListener (new java.awt.event.ItemListener () {
				public void itemStateChanged (ItemEvent e) {
					TokenFrame srcFrame = frame;
					Choice choice = (Choice) e .getSource ();
					// The blank entry, or a source window with no selected key items, shows the
					// empty card "-". A SessionStore target shows card "7", which says keys are
					// stripped. Any other target shows card "Q" with the no-keys checkbox.
					int i = choice .getSelectedIndex ();
					((CardLayout) keyOptionPanel .getLayout ()) .show
						(keyOptionPanel,
						 i <= 0 ||
						 !srcFrame .hasSelectedKeyItems () ?
						 "-" :
						 dialog .targetTokens [i - 1] .token instanceof SessionStore ?
						 "7" :
						 "Q");
				}
			});
			tokenChoice .add ("");
			int j = 0;
			for (int i = 0; i < count; i ++) {
				TokenFrame f;
				if ((f = windows [i]) != null &&
					f != frame)
					tokenChoice .add ((targetTokens [j++] = f) .tokenName);
			}
			gbc .gridy = 0;
			gbc .gridx = 0;
			// With no other window, or when the user declines to export everything, the
			// constructor returns before any page is built.
			if (j == 0) {
				NoteDialog .showNote (frame, null, KMLook .attentionImage, "Unable to Export", "No other open tokens!");
				return;
			} else if (frame .selectedCount == 0) {
				t = QueryDialog .showQuery (frame, null, "Export All Items?", "No items selected! Export all items to\nother open token?");
				// Anything but 1 (-1 no, -2 window closed) means the user declined to export all items.
				if (t != 1)
					return;
			}
			cardPanel .add (new MultiLineLabel ("Export selected items to open token:"), gbc);
			gbc .anchor = GridBagConstraints.WEST;
			gbc .gridy = 1;
			cardPanel .add (tokenChoice, gbc);
			Panel p;
			keyOptionPanel = new Panel (new CardLayout ());
			keyOptionPanel .add (new MultiLineLabel (""), "-");
			keyOptionPanel .add (p = new Panel (new FlowLayout ()), "Q");
			p .add (noKeysCheckbox = new Checkbox ());
			p .add (new MultiLineLabel ("Do not export private keys!"));
			keyOptionPanel .add (new MultiLineLabel ("Keys are stripped. They cannot be\nexported to PKCS#7 tokens."), "7");
			gbc .gridy = 2;
			cardPanel .add (keyOptionPanel, gbc);
			// The box starts checked, so private keys stay behind unless the user clears it.
			noKeysCheckbox .setState (true);
			this.cardPanel  .add (cardPanel, "");
			pack ();
			showPage ("", "", null, 5);
		}
	}

	public static void exportItems (TokenFrame frame) {
		ExportDialog qd = new ExportDialog (frame);
		// The export runs only on result 1 with a real target chosen, not the blank entry.
		if (qd .targetTokens != null &&
			qd .getResult() == 1 &&
			qd .tokenChoice .getSelectedIndex () > 0) {
			TokenFrame targetFrame = qd .targetTokens [qd .tokenChoice .getSelectedIndex () - 1];
			try {
				// The second argument is the inverse of the checkbox: checked passes false.
				targetFrame .importObject (frame,
										   !qd .noKeysCheckbox .getState ());
			} catch (Exception e) {
				// The error note is parented to the source window and the dialog, and it carries
				// the exception.
				NoteDialog .showNoteWithError
					(frame, qd, KMLook .slipperyImage,
					 "Export Failed!",
					 "The export of items from this token '"+frame.tokenName+"'\n"+
					 "to other token '"+targetFrame .tokenName+"' failed!\n",
					 e);
			}
		}
	}
}
