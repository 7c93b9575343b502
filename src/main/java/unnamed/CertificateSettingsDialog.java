package unnamed;

import com.ibm.km.KMLook;

import java.awt.Checkbox;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A Dialog to change the label and the trust settings of a selected certificate.
 */
public class CertificateSettingsDialog extends WizardDialog implements ItemListener {

    /**
     * The AWT TextField for the certificate label.
     */
    public TextField labelField;

    /**
     * AWT Checkbox to add/remove this certificate to/from to the
     * certificate authority group.
     */
    public Checkbox trustCaBox;

    /**
     * AWT Checkbox to add/remove this certificate to/from to the
     * peer certificates group.
     */
    public Checkbox trustPeerBox;

    /**
     * AWT Checkbox to add/remove this certificate to/from to the
     * address book certificates group.
     */
    public Checkbox trustAddressBookBox;


    public void itemStateChanged(final ItemEvent itemEvent) {
        // Only a check reacts; clearing a box leaves all three unchecked, which is allowed. AWT
        // setState fires no item events, so these calls do not recurse.
        if (itemEvent.getStateChange() == ItemEvent.SELECTED) {
            final Object selected = itemEvent.getSource();
            trustCaBox.setState(selected == trustCaBox);
            trustPeerBox.setState(selected == trustPeerBox);
            trustAddressBookBox.setState(selected == trustAddressBookBox);
        }
    }


    /**
     * Creates a new {@code CertificateSettingsDialog}.
     *
     * @param owner The parent owning Frame.
     * @param item The data of the certificate currently being
     *             shown, used to initialize the label field and
     *             the three group check boxes.
     */
    private CertificateSettingsDialog(final Frame owner, final CertItemPanel item) {
        super(owner, item.detailDialog, "KM: Certificate Setup", true, "Change Certificate Settings", "", false);

        final Panel pan = new Panel(new GridBagLayout());
        final GridBagConstraints con = new GridBagConstraints();
        con.gridy = con.gridx = 0;
        con.anchor = GridBagConstraints.WEST;
        pan.add(new Label("Certificate label:"), con);
        con.fill = GridBagConstraints.BOTH;
        con.gridy += 1;
        con.weightx = 1;
        pan.add(labelField = new TextField(item.cert.name, 30), con);
        con.weightx = 0;

        trustCaBox = new Checkbox("Trust as CA");
        trustPeerBox = new Checkbox("Trust as Peer");
        trustAddressBookBox = new Checkbox("Trust as Address Book Certificate");

        // Keep the check boxes mutually exclusive.
        trustCaBox.addItemListener(this);
        trustPeerBox.addItemListener(this);
        trustAddressBookBox.addItemListener(this);

        // Set after the listeners are added, but setState fires no events. Several boxes can
        // therefore start checked if groupMask has several of these bits.
        trustCaBox.setState((item.groupMask & 1) != 0);
        trustPeerBox.setState((item.groupMask & 2) != 0);
        trustAddressBookBox.setState((item.groupMask & 0x10) != 0);

        con.gridy += 1;
        con.insets.top = 10;
        pan.add(trustCaBox, con);

        con.gridy += 1;
        con.insets.top = 0;
        final MultiLineLabel descr1 = new MultiLineLabel("Trust all certificates issued by this CA certificate.");
        descr1.setFont(KMLook.smallFont);
        pan.add(descr1, con);

        con.gridy += 1;
        con.insets.top = 10;
        pan.add(trustPeerBox, con);

        con.gridy += 1;
        con.insets.top = 0;
        final MultiLineLabel descr2 = new MultiLineLabel("Trust only this certificate. Do not trust certificates\nissued/signed by this certificate.");
        descr2.setFont(KMLook.smallFont);
        pan.add(descr2, con);

        con.gridy += 1;
        con.insets.top = 10;
        pan.add(trustAddressBookBox, con);

        con.gridy += 1;
        con.insets.top = 0;
        final MultiLineLabel descr3 = new MultiLineLabel("This certificate identifies some person. The certificate\nverifies documents signed by this person.");
        descr3.setFont(KMLook.smallFont);
        pan.add(descr3, con);

        // Finish and install panel.
        cardPanel.add(pan, "");
        pack();
    }


    /**
     * Shows the dialog and applies the changed trust settings and
     * label to the certificate.
     *
     * @param owner The {@code Frame} to which the dialog refers.
     * @param item The {@code CertItemPanel} representing the
     *             certificate currently changed.
     */
    public static void edit(final Frame owner, final CertItemPanel item) {
        final CertificateSettingsDialog dialog = new CertificateSettingsDialog(owner, item);
        dialog.show();
        // Only a confirmed dialog (result 1) applies changes.
        if (dialog.getResult() != 1) return;

        final CertListPane pane = item.app.itemList;
        // The group bits are 0x01 for CA, 0x02 for peer and 0x10 for address book.
        final int groups = (dialog.trustCaBox.getState() ? 1 : 0) | (dialog.trustPeerBox.getState() ? 2 : 0) | (dialog.trustAddressBookBox.getState() ? 16 : 0);

        // Change settings as necessary.
        try {
            if (item.groupMask != groups) {
                // Only bits 0x13 are replaced and all other bits are kept. For example, 0x25 with
                // groups 2 gives 0x26.
                item.groupMask = (item.groupMask & ~0x13) | groups;
                item.cert.info.setFlags(item.cert, item.groupMask);
                item.refresh();
                pane.showGroup(item.app.selectedCategory);
            }
        } catch (Exception exc) {
            // A trust failure is only reported; the label change below is still tried.
            NoteDialog.showNoteWithError(owner, dialog, KMLook.slipperyImage, "Cannot Change Trust", "The token does not allow to change the trust settings.\nThis might happen due to restrictions in hardware tokens\ndue to limitations in the data format of the token.", exc);
        }
        try {
            String label;
            // Nothing changes when the label is unchanged, or when it is empty and the certificate
            // had no name before.
            if (!(label = dialog.labelField.getText()).equals(item.cert.name)) if (label.length() > 0  ||  item.cert.name != null) {
                item.cert.info.setLabel(item.cert, label);
                item.refresh();
                // A new label can change the list order, so the items are sorted again before the
                // group is redrawn.
                pane.layoutItems(CertListPane.sort(pane.items));
                pane.showGroup(item.app.selectedCategory);
            }
        } catch (Exception exc) {
            NoteDialog.showNoteWithError(owner, dialog, KMLook.slipperyImage, "Cannot Change Label", "Either hardware token cannot modify labels or the new\nlabel is too long to fit on the hardware token", exc);
        }
    }

}
