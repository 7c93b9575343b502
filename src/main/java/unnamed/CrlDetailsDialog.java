/*
 * Shows the revocation lists of the owner panel's certificate in a dialog with one card per list,
 * a button to step to a newer or older list, and a button to save the shown list. buildPages
 * fetches the list from owner.cert.getRevocations() and builds one label/value panel per entry,
 * naming each card by its index. The index field tracks the visible card and is shared by the
 * navigation and save actions. The constructor must create the buttons before calling buildPages,
 * because buildPages sets their images.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;

public class CrlDetailsDialog extends WizardDialog {

  /**
   * Supplies the application and the certificate, and holds this dialog in its crlDialog field
   * until the dialog closes.
   */
  public CertItemPanel owner;
  /**
   * Position of the visible card; newer steps toward 0 and older toward lastIndex, which is the
   * list length minus one.
   */
  public int index;
  public int lastIndex;
  public ImageButton newerButton;
  public ImageButton olderButton;
  public ImageButton saveButton;

  /**
   * Also drops the item panel's reference to this dialog once the dialog has closed.
   */
  public void closeWithResult(int returnCode) {
    super.closeWithResult(returnCode);
    owner.crlDialog = null;
  }

  public void actionPerformed(ActionEvent e) {

    if (e.getSource() == newerButton || e.getSource() == olderButton) {
      index += (e.getSource() == newerButton) ? -1 : 1;
      // With three lists, lastIndex is 2; pressing older at card 0 gives index 1, so both buttons
      // drop their disabled images.
      newerButton.setImage((index == 0) ? KMLook.prevDisabledImage : null);
      olderButton.setImage((index == lastIndex) ? KMLook.nextDisabledImage : null);
      ((CardLayout) cardPanel.getLayout()).show(cardPanel, Integer.toString(index));
      return;
    }
    if (e.getSource() == saveButton) {
      // Re-reads the revocation list and saves the encoded bytes of the entry at index, so it
      // relies on the list matching the one used to build the cards.
      PassphraseDialog.saveCertificate(owner.app, this, owner.cert.getRevocations()[index].encoded);
      return;
    }
    super.actionPerformed(e);
  }

  public void buildPages() {
    int i;

    ParsedCertificate[] list = owner.cert.getRevocations();
    // With no list the dialog closes with -1, which also clears owner.crlDialog, and no cards are
    // built.
    if (list == null) {
      closeWithResult(-1);
      return;
    }
    index = 0;
    lastIndex = list.length - 1;

    // Index starts at 0, so newer always starts disabled; older is disabled only when there is a
    // single list.
    newerButton.setImage(KMLook.prevDisabledImage);
    olderButton.setImage((index == lastIndex) ? KMLook.nextDisabledImage : null);

    Font font1 = KMLook.labelFont;
    Font font2 = KMLook.labelFont;

    // Clears old cards so a rebuild replaces them instead of adding duplicate card names.
    cardPanel.removeAll();

    GridBagConstraints sepCon = new GridBagConstraints();
    GridBagConstraints con1 = new GridBagConstraints();
    GridBagConstraints con2 = new GridBagConstraints();

    // con1 holds labels in column 0, con2 holds values in column 1 and takes the extra width, and
    // sepCon spans both columns with 2 pixels above and below.
    sepCon.gridx = 0;
    con1.gridx = 0;
    con2.gridx = 1;
    sepCon.fill = GridBagConstraints.HORIZONTAL;
    con1.fill = GridBagConstraints.HORIZONTAL;
    con2.fill = GridBagConstraints.HORIZONTAL;
    con2.anchor = GridBagConstraints.NORTHWEST;
    con1.anchor = GridBagConstraints.NORTHWEST;
    sepCon.weightx = 1.0;
    con2.weightx = 1.0;
    sepCon.insets.top = sepCon.insets.bottom = 2;
    sepCon.gridwidth = 2;

    Canvas c;
    for (i = 0; i < list.length; i++) {
      Panel p = new Panel(new GridBagLayout());
      ParsedCertificate cert = list[i];

      // Each j is both a row kind and the grid row; rows 1 and 4 leave label null and become
      // separators.
      for (int j = 0; j <= 6; j++) {
        String label = null;
        String value = null;
        switch (j) {
          case 0 :
            label = "Issued by: ";
            value = SslUtil.describeNames(null, cert.getIssuer());
            break;

          case 1 :
            // With neither number, j becomes 4 and this row draws its separator at grid row 4; the
            // loop's j++ then moves straight to 5, so rows 2 to 4 add nothing more and only one
            // separator appears.
            if (cert.getCrlNumber() == null && cert.getBaseCrlNumber() == null) {
              // Skip both number rows and show a single separator
              j = 4;
            }
            // Separator, rendered below
            break;

          case 2 :
            if (cert.getCrlNumber() == null) {
              // Skipping adds nothing for this grid row, leaving that row empty.
              continue;
            }
            label = "Serial #: ";
            value = cert.getCrlNumber().toString();
            break;

          case 3 :
            if (cert.getBaseCrlNumber() == null) {
              continue;
            }
            label = "Delta to #: ";
            value = cert.getBaseCrlNumber().toString();
            break;

          case 4 :
            // Separator, rendered below
            break;

          case 5 :
            label = "This update: ";
            value = cert.getThisUpdate().toString();
            break;

          case 6 :
            if (cert.getNextUpdate() == null) {
              continue;
            }
            label = "Next update: ";
            value = cert.getNextUpdate().toString();
            break;

          default :
            continue;
        }

        if (label != null) {
          con2.gridy = j;
          con1.gridy = j;
          MultiLineLabel l = new MultiLineLabel(label);
          l.setFont(font1);
          l.setForeground(Color.blue);
          p.add(l, con1);
          MultiLineLabel lb = new MultiLineLabel(value);
          lb.setFont(font2);
          p.add(lb, con2);

        } else {
          // A one-pixel canvas painted blue acts as a horizontal rule, stretched across both
          // columns by sepCon's horizontal fill.
          c = new Canvas() {
            public Dimension size = new Dimension(1, 1);

            public Dimension getSize() {
              return size;
            }
          };
          c.setBackground(Color.blue);
          sepCon.gridy = j;
          p.add(c, sepCon);
        }

      }
      // The card name is the index as a string, matching the names actionPerformed shows.
      cardPanel.add(p, Integer.toString(i));
    }

    ((CardLayout) cardPanel.getLayout()).show(cardPanel, "0");
    // pack sizes the dialog to fit its content before it is shown.
    pack();
    show();
  }

  public CrlDetailsDialog(CertItemPanel owner) {
    super(owner.app, owner.detailDialog, "KM: CRL Details", false, "CRL Details", "", true);

    this.owner = owner;

    newerButton = new ImageButton(KMLook.prevImages, footerLabel, "Show more recent CRL.", null, this);
    olderButton = new ImageButton(KMLook.nextImages, footerLabel, "Show next older CRL.", null, this);
    saveButton = new ImageButton(KMLook.saveImages, footerLabel, "Save this CRL...", null, this);
    // Buttons are added in this order: save, newer, older.
    addButtons(new ImageButton[]{saveButton, newerButton, olderButton});

    // Runs last, because it needs the buttons created above.
    buildPages();
  }
}
