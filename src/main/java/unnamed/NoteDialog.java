/*
 * Builds modal note dialogs that show an icon beside a message, with an optional read-only text
 * area for details. Callers use the static showNote and showNoteWithError, which pick one of the
 * two private constructors and show the result.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Window;

public class NoteDialog extends WizardDialog {

  private NoteDialog(Frame owner, Window position, Object icon, String title, String message) {
    super(owner, position, "KM: Note", true, title, "", true);

    GridBagConstraints con = new GridBagConstraints();

    Panel n = new Panel(new GridBagLayout());

    // The icon may be a ready ImageButton or an Image; any other non-null type fails the cast
    // below.
    if (icon instanceof ImageButton) {
      ImageButton button = (ImageButton) icon;
      // A labelled button with no status target reports to this dialog's footer line.
      if (button.label != null && button.statusLabel == null) {
        button.statusLabel = footerLabel;
      }
      n.add(button, con);
    } else {
      n.add(new ImageButton((Image) icon), con);
    }

    // The message takes all the remaining space, set 20 pixels right of the icon.
    con.weighty = 1.0;
    con.weightx = 1.0;
    con.fill = con.BOTH;
    con.insets = new Insets(0, 20, 0, 0);
    MultiLineLabel l = new MultiLineLabel(message);
    n.add(l, con);

    cardPanel.add(n, "");

    pack();
  }

  private NoteDialog(Frame owner, Window position, Image image, String title, String message, String details) {
    super(owner, position, "KM: Note", true, title, "", true);

    GridBagConstraints con = new GridBagConstraints();
    Panel n = new Panel(new GridBagLayout());
    // The icon spans two rows in column 0, with the message in row 0 and the details in row 1
    // beside it.
    con.gridheight = 2;
    n.add(new ImageButton(image), con);
    con.gridheight = 1;
    con.gridx = 1;
    con.gridy = 0;
    con.anchor = con.WEST;
    con.insets = new Insets(0, 20, 0, 0);
		MultiLineLabel l = new MultiLineLabel(message);
    n.add(l, con);
    con.gridy = 1;
    con.weighty = 1.0;
    con.weightx = 1.0;
    con.fill = con.BOTH;
    // Details show in a 5-row by 40-column area with a small fixed font, and it cannot be edited.
    TextArea text = new TextArea(details, 5, 40);
    n.add(text, con);
    text.setEditable(false);
    text.setBackground(Color.lightGray);
    text.setFont(KMLook.fixedSmallFont);
    cardPanel.add(n, "");
    pack();
  }

  public static void showNote(Frame owner, Window position, Object icon, String title, String message) {
    NoteDialog d = new NoteDialog(owner, position, icon, title, message);
    d.show();
  }

  public static void showNoteWithError(Frame owner, Window position, Image icon, String title, String message, Object error) {
    // A null error gives the plain note; a Throwable is described with SslUtil.describeException,
    // and any other object is shown with toString.
    if (error == null) {
      new NoteDialog(owner, position, icon, title, message).show();
    } else {
      new NoteDialog(owner, position, icon, title, message, (error instanceof Throwable
          ? SslUtil.describeException((Throwable) error) : error.toString())).show();
    }
  }
}
