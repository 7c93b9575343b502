/*
 * Shows one certificate's fields for a CertItemPanel, reading its cert and app and keeping its
 * detailDialog and crlDialog references. The constructor adds the row panel and four footer
 * buttons, then calls refresh. refresh empties the panel and rebuilds grid rows 0 to 18, drawing a
 * thin blue strip for any row that gets no key. buildExtensionsPanel supplies the last row as a
 * Choice that drives a CardLayout with one card per extension. actionPerformed handles the issuer,
 * CRL, settings and save buttons.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

/**
 * Details window for owner.cert. refresh rebuilds all rows, and closing clears owner.detailDialog.
 */
public class CertDetailsDialog extends WizardDialog {

	public CertItemPanel owner;
	/**
	 * Grid of key and value rows, shown in the inherited cardPanel under the name ""; refresh
	 * removes and re-adds all of its children.
	 */
	public Panel detailPanel;
	public ImageButton crlButton;
	public ImageButton caButton;
	public ImageButton propertiesButton;
	public ImageButton saveButton;

	public void closeWithResult(int result) {
		super.closeWithResult(result);
		owner.detailDialog = null;
	}

	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart by identity; events from any other source go to the WizardDialog
		// handler.
		if (e.getSource() == caButton) {
			// Looks up the list item for the issuer certificate, opens its details from this
			// dialog and sets bit 2 of its state while keeping its other bits.
			CertItemPanel cp = owner.app.itemList.findItem(owner.cert.getIssuerCert());
			cp.showDetails(this, 20);
			cp.setState(cp.state | 2);
			return;
		} else if (e.getSource() == crlButton) {
			// The CRL dialog is created once and kept in owner.crlDialog, so later clicks show
			// the same window.
			if (owner.crlDialog == null) {
				owner.crlDialog = new CrlDetailsDialog(owner);
			}
			owner.crlDialog.show();
			return;
		} else if (e.getSource() == propertiesButton) {
			CertificateSettingsDialog.edit(owner.app, owner);
			return;
		} else if (e.getSource() == saveButton) {
			// Saves the bytes returned by getEncoded, with this dialog as the parent window.
			PassphraseDialog.saveCertificate(owner.app, this, owner.cert.getEncoded());
			return;
		}
		super.actionPerformed(e);
	}

	/**
	 * (Re-) read owner.cert and display relevant attributes.
	 */
	public void refresh() {
		Certificate2 cert = owner.cert;
		Certificate2 issuer = cert.getIssuerCert();
		ParsedCertificate[] crls = cert.getRevocations();
		// Hidden when the certificate is its own issuer; with no known issuer it stays visible but
		// gets the disabled image.
		caButton.setVisible(cert != issuer);
		caButton.setImage(issuer != null ? null : KMLook.goCaDisabledImage);
		// Same test as crls != null, which the CRL rows below rely on.
		crlButton.setVisible(cert.getRevocations() != null);
		// flag bit 1 marks a trusted CA, bit 2 a trusted peer
		int flags = cert.info.getFlags(cert);
		// Example: status 2 with flags 1 gives "Your Trusted CA Certificate:", and flags 3 gives
		// "Trusted CA Peer Certificate:".
		setHelpText((cert.status == 2 ? "Your " : "")
				+ ((flags & 3) != 0 ? "Trusted " : "")
				+ ((flags & 1) != 0 ? "CA " : "")
				+ ((flags & 2) != 0 ? "Peer " : "")
				+ "Certificate:");
		// kConstr places keys in column 0 and vConstr places values in column 1; mConstr spans
		// both columns for the strips.
		GridBagConstraints
			kConstr = new GridBagConstraints(),
			vConstr = new GridBagConstraints(),
			mConstr = new GridBagConstraints();
		Font lf = KMLook.smallFont, vf = KMLook.smallFont;
		Date[] validity = cert.getValidity();
		detailPanel.removeAll();
		mConstr.gridx = kConstr.gridx = 0;
		vConstr.gridx = 1;
		mConstr.fill = vConstr.fill = kConstr.fill = GridBagConstraints.HORIZONTAL;
		vConstr.anchor = kConstr.anchor = GridBagConstraints.NORTHEAST;
		mConstr.weightx = vConstr.weightx = 1;
		mConstr.insets.top = mConstr.insets.bottom = 2;
		mConstr.gridwidth = 2;
		// y is both the case number and the grid row. Rows 2, 5, 8, 14 and 17 have no case and
		// case 11 sets no key, so those rows become strips; continue leaves a row empty.
		for (int y = 0; y <= 18; y++) {
			Component key = null, value = null;
			switch (y) {
				case 0:
					if (cert.name == null || cert.name.length() == 0) {
						continue;
					}
					key = new MultiLineLabel("Label: ");
					value = new MultiLineLabel(cert.name);
					break;
				case 1:
					key = new MultiLineLabel("Belongs to: ");
					value = new MultiLineLabel(SslUtil.describeNames(null, cert.getSubject()));
					break;
				case 3:
					key = new MultiLineLabel("Issued by: ");
					value = new MultiLineLabel(SslUtil.describeNames(null, cert.getIssuer()));
					break;
				case 4:
					key = new MultiLineLabel("Serial #: ");
					value = new MultiLineLabel(SslUtil.toHexColonString(cert.getSerialNumber()));
					break;
				case 6:
					key = new MultiLineLabel("Valid from: ");
					value = new MultiLineLabel(validity[0].toString());
					break;
				case 7:
					key = new MultiLineLabel("Valid to: ");
					value = new MultiLineLabel(validity[1].toString());
					break;
				case 9:
					key = new MultiLineLabel("Type of key: ");
					value = new MultiLineLabel(SslUtil.describeKeyType(cert));
					break;
				case 10:
					key = new MultiLineLabel("Fingerprint: ");
					value = new MultiLineLabel(SslUtil.toHexColonString(cert.computeDigest(Certificate2.HASH_MD5))
												+ " (MD5)\n" + SslUtil.toHexColonString(cert.computeDigest(Certificate2.HASH_SHA1)) + " (SHA1)");
					break;
				case 11:
					// without CRLs skip the CRL rows, the strip is drawn here instead
					if (crls == null) {
						// Example: without CRLs the strip goes to row 14, then y++ moves straight
						// to 15, so cases 12 and 13, which read crls[0], never run.
						y = 14;
					}
					break;
				case 12:
					key = new MultiLineLabel("Latest CRL: ");
					value = new MultiLineLabel(crls[0].getThisUpdate().toString());
					break;
				case 13:
					if (crls[0].getNextUpdate() == null) {
						continue;
					}
					key = new MultiLineLabel("Next CRL: ");
					value = new MultiLineLabel(crls[0].getNextUpdate().toString());
					break;
				case 15:
					{
						long now = System.currentTimeMillis();
						String status;
						MultiLineLabel v = new MultiLineLabel();
						// The checks run in order, so revocation wins over an expired or
						// not-yet-valid period; only the revoked and expired states are shown in
						// red.
						if (cert.findRevocation()) {
							status = "Revoked.";
							v.setForeground(Color.red);
						} else if (now < validity[0].getTime()) {
							status = "Not yet valid. ";
						} else if (now > validity[1].getTime()) {
							status = "Expired. ";
							v.setForeground(Color.red);
						} else if (validity[1].getTime() - now < 100130816L) {
							status = "Valid for " + SslUtil.formatTimeLeft(validity[1].getTime() - now) + ". ";
						} else {
							status = "Valid. ";
						}
						v.setText(status);
						key = new MultiLineLabel("Status: ");
						value = v;
					}
					break;
				case 16:
					{
						// Revocation is checked again so that the date row appears only for
						// revoked certificates.
						if (!cert.findRevocation()) {
							continue;
						}
						Date rd = cert.getRevocationDate();
						key = new MultiLineLabel("Revoked since: ");
						value = new MultiLineLabel(rd.toString());
					}
					break;
				case 18:
					// A null panel means the certificate has no extensions, and the row is left
					// out.
					if ((value = buildExtensionsPanel(cert, vf)) == null) {
						continue;
					}
					key = new MultiLineLabel("Extensions: ");
					break;
			}
			if (key == null) {
				// build a small blue strip
				Canvas cv = new Canvas() {
					// Each strip reports a 1x1 size through getSize; the horizontal fill in
					// mConstr stretches it across both columns.
					public Dimension size = new Dimension(1,1);
					public Dimension getSize() {
						return size;
					}
				};
				cv.setBackground(Color.blue);
				mConstr.gridy = y;
				detailPanel.add(cv, mConstr);
				continue;
			}
			vConstr.gridy = kConstr.gridy = y;
			key.setFont(lf);
			key.setForeground(Color.blue);
			detailPanel.add(key, kConstr);
			value.setFont(vf);
			detailPanel.add(value, vConstr);
		}
		// On every refresh, pack sizes the window to the rebuilt rows before show displays it.
		pack();
		show();
	}

	/**
	 * Returns null when there are no extensions. Otherwise the Choice names each extension and
	 * each card holds its decoded description, or a hex dump for unrecognised types.
	 */
	private Panel buildExtensionsPanel(Certificate2 cert, Font vf) {
		Extension[] exts = cert.getExtensions();
		if (exts == null || exts.length == 0) {
			return null;
		}
		Extension ext;
		GridBagConstraints bagC = new GridBagConstraints();
		Panel panel;
		Choice choice;
		panel = new Panel(new BorderLayout());
		panel.add(choice = new Choice(), BorderLayout.NORTH);
		final CardLayout layout;
		final Panel cardPanel;
		// Each card is added under the same string the Choice shows, and the listener uses that
		// string to find the card.
		panel.add(cardPanel = new Panel(layout = new CardLayout()), BorderLayout.CENTER);
		for (int i = 0; i < exts.length; i++) {
			ext = exts[i];
			String name = ext.getOid();
			Panel p = new Panel(new GridBagLayout());
			MultiLineLabel description = new MultiLineLabel();
			description.setFont(KMLook.smallFont);
			if (ext instanceof BasicConstraints) {
				BasicConstraints bc = (BasicConstraints)ext;
				name = "Basic constraints (" + name + ")";
				description.setText("CA: " + bc.ca + "\n"
									+ "Path length: "
									+ (bc.pathLength == Integer.MAX_VALUE
									   ? "unlimited" : Integer.toString(bc.pathLength)));
			} else if (ext instanceof ExtendedKeyUsage) {
				String purposes[] = ((ExtendedKeyUsage)ext).getKeyPurposes();
				StringBuffer sb = new StringBuffer();
				name = "Extended key usage (" + name + ")";
				for (int j = 0; j < purposes.length; j++) {
					boolean found = false;
					String purpose = purposes[j];
					// extKeyUsageNames holds pairs, a label at an even index followed by its OID,
					// so the loop steps by 2.
					for (int k = 0; k < CertificateExtensionsDialog.extKeyUsageNames.length; k += 2) {
						if (purpose.equals(CertificateExtensionsDialog.extKeyUsageNames[k+1])) {
							sb.append(purpose + " (" + CertificateExtensionsDialog.extKeyUsageNames[k] + ")\n");
							found = true;
							break;
						}
					}
					if (!found) {
						sb.append(purpose + "\n");
					}
				}
				description.setText(sb.toString());
			} else if (ext instanceof KeyUsageExtension) {
				int bitflags = ((KeyUsageExtension)ext).bits;
				StringBuffer sb = new StringBuffer();
				name = "Key usage (" + name + ")";
				sb.append("Bits: 0x" + Integer.toString(bitflags, 16) + "\n");
				for (int k = 0; k < 9; k++) {
					// Index k maps to bit 7-k for k < 8 and to bit 15 for k = 8; so k=0 tests
					// 0x80, k=7 tests 0x01 and k=8 tests 0x8000.
					if ((bitflags & (1 << ((k/8)*8+(7-(k%8) )))) != 0) {
						sb.append(CertificateExtensionsDialog.keyUsageNames[k] + " (" + k + ")\n");
					}
				}
				description.setText(sb.toString());
			} else if (ext instanceof SubjectAltNames) {
				boolean isSubject = ext.getOid().equals("2.5.29.17");
				SubjectAltNames san = (SubjectAltNames)ext;
				StringBuffer sb = new StringBuffer();
				name = (isSubject ? "Subject" : "Issuer") + " alternative name (" + name + ")";
				Object[] types = san.getEntries();
				for (int j = 0; j < types.length; j += 2) {
					Object value = types[j+1];
					String type;
					if (types[j] == SubjectAltNames.IP_NAME) {
						type = "IP address";
					} else if (types[j] == SubjectAltNames.DNS_NAME) {
						type = "DNS";
					} else if (types[j] == SubjectAltNames.EMAIL) {
						type = "Email";
					} else if (types[j] == SubjectAltNames.URI_NAME) {
						type = "URI";
					} else if (types[j] == SubjectAltNames.DIRECTORY_NAME) {
						type = "Directory name";
					} else {
						// Other types show only the low five bits of the tag, so 136 shows as (8);
						// string values longer than 50 characters are cut to 50 plus "...".
						type = "(" + (((Integer)types[j]).intValue() & 31) + ")";
						if (value instanceof String && ((String)value).length() > 50) {
							value = ((String)value).substring(0,50) + "...";
						}
					}
					sb.append(type + ": " + value + "\n");
				}
				description.setText(sb.toString());
			} else if (ext instanceof KeyIdentifierExtension) {
				KeyIdentifierExtension kie = (KeyIdentifierExtension)ext;
				if (kie.getOid().equals("2.5.29.14")) {
					name = "Subject key identifier (" + name + ")";
				} else if (kie.getOid().equals("2.5.29.35")) {
					name = "Authority key identifier (" + name + ")";
				}
				description.setText(SslUtil.toHexDump(kie.getContent()));
				description.setFont(KMLook.fixedSmallFont);
			} else {
				description.setText(SslUtil.toHexDump(ext.getContent()));
				description.setFont(KMLook.fixedSmallFont);
			}
			// The "! " prefix marks critical extensions, and both prefixes are two characters long
			// so the names line up.
			name = (ext.critical ? "! " : "  ") + name;
			choice.add(name);
			bagC.anchor = GridBagConstraints.NORTHWEST;
			bagC.fill = GridBagConstraints.HORIZONTAL;
			bagC.weighty = bagC.weightx = 1;
			bagC.insets = new Insets(10, 0, 0, 0);
			p.add(description, bagC);
			cardPanel.add(p, name);
		}
		choice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				layout.show(cardPanel, ((Choice)e.getSource()).getSelectedItem());
			}
		});
		return panel;
	}

	/**
	 * Create dialog.
	 */
	public CertDetailsDialog(CertItemPanel owner) {
		super(owner.app, null, "KM: Certificate Details", false, "Show Certificate Details", "", true);
		this.owner = owner;
		this.detailPanel = new Panel(new GridBagLayout());
		cardPanel.add(detailPanel, "");
		this.caButton = new ImageButton(KMLook.goCaImages, this.footerLabel, "Show CA certificate.", null, this);
		this.crlButton = new ImageButton(KMLook.goCrlImages, this.footerLabel, "Show attached CRLs.", null, this);
		this.propertiesButton = new ImageButton(KMLook.toolImages, this.footerLabel, "Change certificate properties.", null, this);
		this.saveButton = new ImageButton(KMLook.saveImages, this.footerLabel, "Save this certificate...", null, this);
		ImageButton buttons[] = { caButton, crlButton, propertiesButton, saveButton };
		propertiesButton.setVisible(!(owner.app.token instanceof SessionStore));
		addButtons(buttons);
		// refresh runs last because it sets the visibility of the buttons created above.
		refresh();
	}
}
