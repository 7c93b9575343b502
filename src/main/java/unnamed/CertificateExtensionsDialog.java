package unnamed;

import com.ibm.km.KMLook;

import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public
class CertificateExtensionsDialog
	extends WizardDialog
{
// class variables
//	.	extension related definitions (used for printing of extensions requirements and analysis)

	public static String[] extensionTitles = {
	"Basic (path length) constraints",
	"basicContraints (see RFC3280 4.2.1.10).",
	"Extended key usage",
	"extKeyUsage (see RFC3280 4.2.1.13).",
	"Basic key usage",
	"keyUsage (see RFC3280 4.2.1.3).",
	"Subject alternative name",
	"subjectAltName (see RFC3280 4.2.1.7).",
	"Subject key identifier",
	"subjectKeyIdentifier (see RFC3280 4.2.1.2 (2)).",
	"Authority key identifier",
	"authorityKeyIdentifier (see RFC3280 4.2.1.1).",
	};
	
	public static String[] extensionHelp = {
	"This extension specifies the maximum number of CA\n"+
	"certificates in the certificate chain to an end-entity\n"+
	"certificate. It should not be present in end-entity\n"+
	"certificates and if present it should be marked critical.",
	"This extension restricts the usage purposes of the private\n"+
	"key in terms of protocols or applications. Any subset of usages\n"+
	"can be selected.",
	"This extension restricts the usage purposes of the private\n"+
	"key in term of basic cryptographic operations. Any subset of\n"+
	"usages can be selected.",
	"This extension defines alternative subject names. Only appropriate fields\n"+
	"need to be filled out. Blank fields will not be added.",
	"This extension provides a means of identifying certificates that\n"+
	"contain a particular public key. It should not be marked critical.",
	"This extension provides a means of identifying the public key\n"+
	"corresponding to the private key used to sign a certificate.\n"+
	"Either issuer subject key identifier or issuer name and serial\n"+
	"number can be selected. It should not be marked critical.",
	};

	public ImageButton[]		extensionToggles;
	public ImageButton[]		extensionIcons;

	public Choice				basicConstraintsChoice;

	public static	String[] extKeyUsageNames =
						{"Server authentication",	"1.3.6.1.5.5.7.3.1",
						 "Client authentication",	"1.3.6.1.5.5.7.3.2",
						 "Code signing",			"1.3.6.1.5.5.7.3.3",
						 "Email protection",		"1.3.6.1.5.5.7.3.4",
						 "Time stamping",			"1.3.6.1.5.5.7.3.8",
						 "OCSP signing",			"1.3.6.1.5.5.7.3.9",
						 "Any extended key usage",	"2.5.29.37.0",
						 };
	public Checkbox[]			extKeyUsageBoxes = new Checkbox[extKeyUsageNames.length/2];

	public static	String[] keyUsageNames =
						{"Digital signature",		
						 "Non repudiation",		
						 "Key encipherment",
						 "Data encipherment",	
						 "Key agreement",		
						 "Key certificate signing",
						 "CRL signing",
						 "Encipher only",
						 "Decipher only",
						 };
	public Checkbox[]			keyUsageBoxes = new Checkbox[keyUsageNames.length];

	public static String[] altNameTypes = { null,
											"Email address",
											"DNS name",
											null,
											"Directory name",
											null,
											"URI",
											"IP address",
											null,
											};
	public TextField[]			altNameFields = new TextField[9];
	
	public Choice				keyIdChoice;



	public MultiLineLabel		statusLabel;

	public CertificateContext	certDialog;

	/**
	 * Builds the DER of every enabled extension and stores it in certDialog.extensionBytes. A
	 * toggle's state, with bit 0 masked off, is 0 for disabled, 2 for non-critical and any other
	 * value for critical. The combined encoding must fit in the 32 KB buffer.
	 */
	private void		encodeExtensions()
	{
	//	<internals>

		final int maxExt = 1024 * 32;

	//	<prceedings>

	//	encode all extensions
		byte[] b = new byte[maxExt];
		// i counts the bytes written so far and n counts the extensions.
		int i = 0;
		int n = 0;

	//	encode an extension
		for (int target = 0; target < extensionToggles.length; target++)
		{
		//	fresh blocks for every extension
			final DerParser[] derBlocks = new DerParser[20];

		//	skip not required
			if ((extensionToggles[target].state & ~1) == 0) continue;

		//	<internals>

			final String oid;
			final String bitString;

			switch (target)
			{
			//	basic constraints
				case	0:
				{
				//	read the selected constraint
					int k = basicConstraintsChoice.getSelectedIndex();

				//	create the equivalent extension
					Extension e = new BasicConstraints(
										((extensionToggles[target].state & ~1) == 2)
										? false : true,
										(k>0),
										k-2);

				//	setup specific params
					oid = e.getOid();
					// The choice index k gives cA = (k > 0) and a path length of k-2. Index 1
					// ("unlimited") passes -1, and index 4 ("at most 2") passes 2.
					bitString = "(30[2])";
					derBlocks[2] = new DerParser(e.getContent());
					break;
				}

			//	extended key usage
				case	1:
				{
				//	<internals>

					int	root = 2;		// offset & first free block

				//	setup specific params
					oid = "2.5.29.37";
					// The template reserves slots 2..11, but only seven usages exist, so slots
					// 9..11 always stay null.
					bitString = "(30"
								+ "(06?[2&]06?[3&]06?[4&]06?[5&]06?[6&]"
								+ "06?[7&]06?[8&]06?[9&]06?[10&]06?[11&])"
								+ ")";

				//	add an OID block for every selected usage
					for (int m = 0; m < extKeyUsageBoxes.length; m++)
					if (extKeyUsageBoxes[m].getState() == true)
					{
						// The names come in (label, OID) pairs. Slot root+m keeps the selected
						// OIDs in list order.
						derBlocks[root + m]
							= new DerParser(3, extKeyUsageNames[2*m+1]);
					}
					break;
				}

			//	key usage
				case	2:
				{
				//	setup specific params
					oid = "2.5.29.15";
					bitString = "(03[2])";

				//	prepare a bit string
					DerParser bits = derBlocks[2] = new DerParser();
					// The first byte is the BIT STRING unused-bit count, followed by two bytes for
					// the nine flags. That is 16 - 9 = 7 unused bits.
					bits.data = new byte[3];
					bits.length = 3;
					bits.data[0] = 7;

				//	fill in bits
					for (int m = 0; m < keyUsageBoxes.length; m++)
					{
						if (keyUsageBoxes[m].getState() == true)
						{
							// Box m sets bit 7-(m%8) of byte 1+m/8, so the list order must match
							// the keyUsage bit numbers. For example, m=0 ("Digital signature")
							// sets data[1] to 0x80, and m=8 ("Decipher only") sets data[2] to
							// 0x80.
							bits.data[1+m/8] |= (1<<(7-(m%8)));
						}
					}

				//	all done
					break;
				}

			//	subject alt name(s)
				case	3:
				{
				//	setup specific params
					oid = "2.5.29.17";
					// Context tags 81, 82, A4, 86 and 87 are GeneralName choices 1, 2, 4, 6 and 7.
					// Their content sits in slots 3, 4, 6, 8 and 9.
					bitString = "(30"
								+ "(81?[3&]82?[4&]A4?[6]86?[8&]87?[9])"
								+ ")";

					// A field's index u equals its GeneralName tag number, and its block goes to
					// slot 2+u. Indexes without a label have no field and stay null.
					for (int u = 0; u < altNameFields.length; u++)
					{
					//	skip unused fields
						if (altNameFields[u] == null) continue;
						String s = altNameFields[u].getText();
						if (s == null || s.length() == 0) continue;

					//	convert text to der blocks
						switch (u)
						{
						//	IA5String - data are unstructured
							case	1:
							case	2:
							case	6:
							{
								derBlocks[2+u] = new DerParser(4, s);
								break;
							}

						//	directory name (RDN)
							case	4:
							{
								DerParser db = derBlocks[6] = new DerParser();
								// [4] is explicit (Name is a CHOICE): the whole Name stands inside it.
								db.data = Asn1Encoder.encodeSubject(s);
								db.offset = 0;
								db.length = db.data.length;
								break;
							}

						//	32 bit ip name
							case	7:
							{
							//	<locals>

								int p = 0;
								int l = -1;
								DerParser db = derBlocks[9] = new DerParser();
								db.data = new byte[4];
								db.offset = 0;
								db.length = 4;

							//	parse ip name into fields
								do
								{
								//	extract element
									s = s.substring(l+1);
									l = s.indexOf('.');
									String v = (l < 0
												? s
												: s.substring(0,l));

								//	convert
									db.data[p++] = (byte)Integer.parseInt(v);
								}
								while (l >= 0);
								break;
							}
						}
					}

				//	done
					break;
				}

			//	subject key identifier
				case	4:
				{
				//	<internals>

					Extension e = new KeyIdentifierExtension(
										null,
										(certDialog.selfSignedOption.state & 2) != 0
										? certDialog.keyPair.cert
										: certDialog.pkcs10Holder);

				//	setup specific params
					oid = e.getOid();
					// The key identifier comes from the self-signed certificate when bit 2 of
					// selfSignedOption is set, otherwise from the PKCS#10 request. The whole
					// extension content fills slot 2.
					bitString = "[2]";
					derBlocks[2] = new DerParser(e.getContent());
					break;
				}

			//	authority key identifier
				case	5:
				{
				//	<internals>

					Extension e = null;
				//	select identifier scheme
					switch (keyIdChoice.getSelectedIndex())
					{
						case	0:
						{
						//	locate the key identifier record
							Extension ext =
									certDialog.keyPair.cert.getExtension(
										"2.5.29.14");

						//	extract key id from extension
							if (ext != null)
							{
								// This unwraps the OCTET STRING of the issuer's
								// subjectKeyIdentifier. db only points into the content via offset
								// and length, so the bytes are copied out.
								DerParser db = new DerParser();
								DerParser.parse(
									"04[0]",
									ext.getContent(),
									0, -1,
									new DerParser[] {db});
								byte[] kid = new byte[db.length];
								System.arraycopy(
												db.data, db.offset,
												kid, 0, db.length);
								e = new KeyIdentifierExtension(kid,null,null);
							}
							else
							{
								// The issuer certificate has no subjectKeyIdentifier, so the
								// identifier is derived from the certificate itself.
								e = new KeyIdentifierExtension(
												certDialog.keyPair.cert,
												null,
												null);
							}
						//	break out of the switch
							break;
						}

						//	use issuer name + serial number
						default:
							// This identifies the issuer by the issuer name and serial number of
							// the key pair's certificate.
							e = new KeyIdentifierExtension(
											null,
											certDialog.keyPair.cert.getIssuer().toBytes(),
											certDialog.keyPair.cert.getSerialNumber());
							break;
					 }

				//	setup specific params
					oid = e.getOid();
					bitString = "[2]";
					derBlocks[2] = new DerParser(e.getContent());
					break;
				}

			//	unknown extension handler
				default:
				{
					oid = null;
					bitString = null;
				}
			}

		//	build the specific template
			byte[] bb = new byte[1024*10];
			// This is the Extension SEQUENCE: the OID, the optional critical BOOLEAN, and the
			// OCTET STRING wrapping the value template.
			String s = "30"
						+ "(06[0&]01?[1&]04"+bitString+")";

		//	prepare additional ASN1 blocks
			derBlocks[0] = new DerParser(3, oid);
			// A null block leaves out the critical flag, which DER requires when the value is
			// FALSE, so only critical extensions carry it.
			derBlocks[1] = new DerParser(
								2,
								(extensionToggles[target].state & ~1) != 2
								? Boolean.TRUE : null);
			derBlocks[1].length = 1;

		//	append extension to bulk (encoding ends at the buffer end)
			final int bbLen = DerParser.encodeTemplate(
									s,
									bb, -1,
									derBlocks);
			// encode writes backwards from the end of bb and returns the start offset. The used
			// tail, bb.length - bbLen bytes, is appended to b.
			System.arraycopy(bb, bbLen, b, i, bb.length - bbLen);
			i += bb.length - bbLen;
			n++;
		}

	//	return encoded extensions
		if (i == 0)
		{
			// No toggle is enabled, so extensionBytes stays null and the certificate is V1.
			certDialog.extensionsButton.setLabel("V1 certificate - no extensions");
			certDialog.extensionsButton.doLayout();
			certDialog.extensionBytes = null;
		}
		else
		{
			certDialog.extensionsButton.setLabel(
						"V3 certificate - "
						+ (n==1
						   ? "One extension"
						   : n + " extensions")
						+ " (" + i + " bytes)");
			certDialog.extensionsButton.doLayout();
			certDialog.extensionBytes = new byte[i];
			System.arraycopy(b,0,certDialog.extensionBytes,0,i);
		}

	//	done
		return;
	}

	/**
	 * On the mask page "T", focus moves to the first toggle.
	 */
	public int			showPage(
							String		targetPage,
							String		title,
							Object		data,
							int			nextActive)
	{
		int result = super.showPage(targetPage, title, data, nextActive);
		Component c = null;

		if (targetPage == "T") c = extensionToggles[0];

		if (c != null)
		{
			c.requestFocus();
			if (c instanceof TextComponent)
			{((TextComponent)c).selectAll();}
		}

		return result;
	}

	/**
	 * Page keys are "T" for the mask, "0".."5" for the extension pages and "last" for the summary.
	 * "T" and "last" are compared by reference, so callers must pass these literals. Returning 0
	 * keeps the current page.
	 */
	public int			handlePage(
							String		targetPage,
							String		subTitle,
							Object		data,
							int			buttonFlags)
	{
	//	additional fields regular check

		int i;
		String s;

	//	<internals

		//	next page number/key
		String nextPage = targetPage;
		//	active buttons in next page
		int nextFlags = 0x02;

	//	<preceedings>

	//	determine current page number
		try
		{
			// Non-numeric keys ("T", "last") yield -1.
			i = Integer.parseInt(targetPage,10);
		}
		catch (NumberFormatException exc)
		{
			i = -1;
		}

	//	determine next page/flags
		if (targetPage == "last")
		{
			return(1);
		}

		// Leaving the alternative-names page validates the input, so encodeExtensions can parse it
		// without checks.
		if ("3".equals(targetPage))
		{
		//	check directory name
			s = altNameFields[4].getText();
			if (s != null && s.length() > 0)
			try
			{
				Asn1Encoder.encodeSubject(s);
			}
			catch (Exception exc)
			{
				setMessage("Bad directory name syntax.", true);
				altNameFields[4].requestFocus();
				return 0;
			}

		//	check the ip address
			s = altNameFields[7].getText();
			if (s != null && s.length() > 0)
			{
			//	<locals>

				int l = -1;
				int p = 0;

			//	parse ip name into fields
				do
				{
				//	extract element
					s = s.substring(l+1);
					l = s.indexOf('.');
					String v = (l < 0
								? s
								: s.substring(0,l));

				//	convert
					try
					{
						int k = Integer.parseInt(v);
						if (k > 255)
						{
							s = null;
							break;
						}
						p++;
					}
					catch (Exception exc)
					{
						s = null;
						break;
					}
				}
				while (l >= 0);

				if (s == null || p != 4)
				{
					setMessage("Bad IP address syntax.", true);
					altNameFields[7].requestFocus();
					return 0;
				}
			}
		}

		//	coming from the mask or a specific page
		if (targetPage == "T" || i >= 0)
		{
			// This searches for the next enabled extension after the current page. From the mask
			// (i = -1) it starts at page 0.
			i = i + 1;

			//	locate next active page
			while (i < extensionToggles.length)
			{
				//	determine type, if any
				int t = extensionToggles[i].state & ~1;

				//	if nothing then go ahead
				if (t == 0)
				{
					i++;
					continue;
				}

				//	select the target
				nextPage = Integer.toString(i, 10);
				extensionIcons[i].setImage(
									(t == 2)
									? KMLook.extAddImage
									: KMLook.extCriticalImage);
				nextFlags = 0x02;
				break;
			}

			//	if nothing found, goto last
			if (i >= extensionToggles.length)
			{
				// No enabled extension remains, so the summary page follows.
				nextPage = "last";
				nextFlags = 0x04;
			}
		}

	//	anaylyze extensions status
		if (nextPage == "last")
		{
			int reqExt = 0;
			int reqCtc = 0;

		//	create the extensions
			encodeExtensions();

		//	count the extensions
			for (i = 0; i < extensionToggles.length; i++)
			{
			//	skip disabled
				if ((extensionToggles[i].state & ~1) == 0) continue;

			//	count
				if ((extensionToggles[i].state & ~1) == 2) reqExt++; else reqCtc++;
			}

			// When either count is nonzero, encodeExtensions produced at least one extension, so
			// extensionBytes is not null.
			statusLabel.setText(
					"You have specified:\n"
					+ (reqExt == 0
						? ""
						: reqExt == 1
							? "  - one non-critical extension\n"
							: "  - " + reqExt + " non-critical extensions\n")
					+ (reqCtc == 0
						? ""
						: reqCtc == 1
							? "  - one critical extension\n"
							: "  - " + reqCtc + " critical extensions\n")
					+ "\n"
					+ (reqCtc + reqExt == 0
						? "No extensions!\n"
							+ "A V1 certificate will be encoded.\n"
						: "Extension encoding requires " +
							certDialog.extensionBytes.length + " bytes.\n"));
			statusLabel.doLayout();
			statusLabel.invalidate();
		}

	//	show the next page
		return(showPage(nextPage, "", data, nextFlags));
	}

	/**
	 * A self-signed certificate has no separate issuer, so the authority key identifier toggle is
	 * reset to 0 and locked. After that the mask is shown again.
	 */
	public void			refreshEnabled()
	{
		if ((certDialog.selfSignedOption.state & 2) != 0)
		{
			extensionToggles[5].setState(0);
			extensionToggles[5].setImage(KMLook.extDisabledImage);
			extensionToggles[5].setEnabled(false);
		}
		else
		{
			extensionToggles[5].setImage((Image)null);
			extensionToggles[5].setEnabled(true);
		}
		showPage("T", "", null, 0x01);
	}

	public			CertificateExtensionsDialog(
							CertificateContext certDialog)
	{
		super(
			null,
			null,
			"KM: Certificate Extensions",
			true,
			"Edit Certificate Extensions",
			"",
			false);

	//	<internals>

		int i = 0;
		CertificateExtensionsDialog self = this;
		final GridBagConstraints pgc = new GridBagConstraints();

	//	keyboard handler for the enter key (registered on the alternative name fields)

		final KeyAdapter enterListener = new KeyAdapter()
		{
			private final CertificateExtensionsDialog dialog;

			{
				dialog = self;
			}

			public void		keyPressed(KeyEvent event)
			{
				if (dialog.isEnabled()
					&& event.getKeyCode() == KeyEvent.VK_ENTER)
				{
					event.consume();
					dialog.execute();
				}
			}

		};

	//	prepare button arrays
		extensionToggles = new ImageButton[extensionTitles.length / 2];
		// There is one toggle and one page icon per (title, description) pair in extensionTitles,
		// which gives six.
		extensionIcons = new ImageButton[extensionToggles.length];

	//	<proceedings>

		this.certDialog=certDialog;

		certDialog.extensionBytes = null;
		certDialog.extensionsButton.setLabel(
				"          V1 certificate - no extensions          ");

	//	generate the mask page
		final Panel mask = new Panel(new GridBagLayout());
		// The toggle index i/2 matches the switch cases in encodeExtensions and the page keys
		// "0".."5".
		for (i = 0; i < extensionTitles.length; i += 2)
		{
			pgc.anchor = GridBagConstraints.WEST;
			pgc.gridx = 0;
			pgc.gridy = i;
			mask.add(
				extensionToggles[i / 2]
					= new ImageButton(
						KMLook.extensionImages,
						super.footerLabel,
						extensionTitles[i+1],
						null, null),
				pgc);
			pgc.gridx = 1;
			mask.add(
				new MultiLineLabel(
					extensionTitles[i],
					0,
					extensionToggles[i / 2]),
				pgc);
		}
		// The mask is registered under "T", the key that showPage, handlePage and refreshEnabled
		// use.
		super.cardPanel.add(mask, "T");

	//	build up all of the specific pages
		for (i = 0; i < extensionIcons.length; i++)
		{
		//		page title section

			final Panel spl = new Panel(new FlowLayout());

			final Panel pc = new Panel(new GridBagLayout());
			spl.add(extensionIcons[i] = new ImageButton(KMLook.extAddImage));
			MultiLineLabel mll;
			spl.add(mll = new MultiLineLabel(
							extensionTitles[i*2],
							0));
			mll.setFont(KMLook.headFont);

			pgc.anchor = GridBagConstraints.WEST;
			pgc.fill = GridBagConstraints.NONE;
			pgc.weighty = 0.0;
			pgc.weightx = 0.0;
			pgc.ipadx = 5;
			pgc.gridy = 0;
			pc.add(spl, pgc);
			pgc.gridy = 1;
			pc.add(
				mll = new MultiLineLabel(
						extensionHelp[i],
						0),
				pgc);
			mll.setFont(KMLook.remarkFont);

		//	add to the specific page supplemental info
			pgc.gridy = 2;
			pgc.anchor = GridBagConstraints.CENTER;
			pgc.fill = GridBagConstraints.BOTH;
			pgc.weighty = 1.0;
			pgc.weightx = 1.0;
			Panel pi;
			pc.add(pi = new Panel(), pgc);
			switch (i)
			{
			//	basic constraints page
				case	0:
				{
					Choice c;
					pi.add(c = new Choice());
					c.add("Not CA, unlimited number of intermediate certificates");
					c.add("CA, unlimited number of intermediate certificates");
					c.add("CA, no intermediate certificates");
					c.add("CA, at most 1 intermediate certificate");
					c.add("CA, at most 2 intermediate certificates");
					c.add("CA, at most 3 intermediate certificates");
					c.add("CA, at most 4 intermediate certificates");
					c.add("CA, at most 5 intermediate certificates");
					c.add("CA, at most 6 intermediate certificates");
					// Index 1 (CA, unlimited) is the default.
					c.select(1);
					basicConstraintsChoice = c;
					break;
				}

			//	extended key usage
				case	1:
				{
					//	<internals>

					GridBagConstraints gbc = new GridBagConstraints();

					//	setup the layout
					pi.setLayout(new GridBagLayout());
					gbc.anchor = GridBagConstraints.WEST;
					gbc.ipadx = 2;
					gbc.gridx = 0;

					//	fill with the available key usages
					for (int j = 0; j < extKeyUsageNames.length; j += 2)
					{
						//	add to the panel
						gbc.gridy = j;
						pi.add(
								extKeyUsageBoxes[j/2] = new Checkbox(
								extKeyUsageNames[j]+" ("+extKeyUsageNames[j+1]+")"),
								gbc);
					}
					break;
				}

			//	basic key usage
				case	2:
				{
				//	<internals>

					GridBagConstraints gbc = new GridBagConstraints();

				//	setup the layout
					pi.setLayout(new GridBagLayout());
					gbc.anchor = GridBagConstraints.WEST;
					gbc.ipadx = 10;

				//	fill with the available key usages
					for (int j = 0; j < keyUsageNames.length; j++)
					{
					//	add to the panel
						gbc.gridx = j % 2;
						gbc.gridy = j / 2;
						pi.add(
							keyUsageBoxes[j] = new Checkbox(
								keyUsageNames[j]),
							gbc);
					}
					break;
				}

			//	subject alternative names
				case	3:
				{
					//	<locals>

					final GridBagConstraints gbc = new GridBagConstraints();

					//	setup layout
					pi.setLayout(new GridBagLayout());
					gbc.anchor = GridBagConstraints.WEST;
					gbc.ipadx = 10;

					//	add text fields (and labels)
					for (int j = 0; j< altNameTypes.length; j++)
					{
						// Unlabelled indexes get no field, and encodeExtensions skips the null
						// entries.
						if (altNameTypes[j] == null) continue;

						gbc.gridx = 0;
						gbc.weightx = 0;
						gbc.gridy = j;
						gbc.fill = GridBagConstraints.NONE;
						pi.add(new MultiLineLabel(altNameTypes[j]), gbc);
						gbc.gridx = 1;
						gbc.weightx = 1;
						gbc.fill = GridBagConstraints.HORIZONTAL;
						pi.add(
								altNameFields[j] = new TextField(30),
								gbc);
						altNameFields[j].addKeyListener(enterListener);
					}
					break;
				}

			//	subject key identifier
				case	4:
				{
					break;
				}

			//	authority key identifier
				case	5:
				{
				//	<internals>

					Choice c;
					pi.add(c = new Choice());

					//	choice between key identifier and issuer name + serial number
					c.add("Use issuer subject key identifier");
					c.add("Use issuer name and serial number");
					keyIdChoice = c;
					break;
				}
			}

		//	add the page
			super.cardPanel.add(pc, Integer.toString(i, 10));
		}

	//	add ending page
		final Panel plp = new Panel();
		statusLabel = new MultiLineLabel("", 0);
		statusLabel.setFont(KMLook.boldFont);
		plp.add(statusLabel);
		// "last" is the summary page that handlePage fills after encoding.
		super.cardPanel.add(plp, "last");

	//	display the panel
		pack();
	}

}
