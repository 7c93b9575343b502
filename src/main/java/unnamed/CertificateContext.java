/*
 * Runs a modal wizard that either builds a certificate request (PKCS#10 or SPKAC, saved to a file,
 * put on the clipboard or sent to an online CA) or creates a certificate (self signed, or signed
 * for a loaded PKCS#10 request). The constructor builds each page once as a card: "X", "M", "F",
 * "C", "CA", "P", "I", "CC" and "LP". handlePage reads the finished page, acts on it and picks the
 * next one, while the mode string, caIndex, keyPair and the data argument carry the chosen path
 * between steps. Subject fields come from static arrays parsed once from the x500.fields setting.
 * The two static show methods reuse one cached dialog per mode.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CertificateContext extends WizardDialog {

    /**
     * Parallel arrays with one slot per parsed setup entry, all of the same length: fieldIds holds
     * each OID's hash, fieldNames the key used for default values and subject text, and
     * fieldLabels the prompt.
     */
    public static int[] fieldIds;
    public static String[] fieldNames, fieldLabels;
    /**
     * Position of the "_expires" entry in the parallel arrays; it stays -1 until parsing finds
     * that entry.
     */
    public static int expiryIndex = -1;

    /*
        Properties setup file specifies the ordered fields of the X.500
        subject. Each field has an OID and a name, which is used to pick up
        the user's default input from settings. It also has a 'label' which
        is used to prompt the user to enter that field.

        One additional special 'name' exists: _expires. This contains expiry
        information.
    */
    static {
        try {
            // Each entry has the form "oid,name,label;" and each one must end in ';'. The default
            // shown here is used when the setting is absent.
            String s = TokenFrame.settings.getProperty("x500.fields","550403,CN,Your name;55040B,OU,Organizational unit;55040A,O,Organization;550407,L,City/Location;550408,ST,State/Province;550406,C,Country;2A864886F70D010901,EMAIL,Email;00,_expires,Expires;").trim();
            if (s != null) {
                // Scratch arrays cap the entry count at 128. A 129th entry throws an index
                // exception, which the catch below turns into the warning.
                int [] a_oid = new int[128];
                String[] a_name = new String[128],
                         a_label = new String[128];
                int n=0, k=0, m=0;
                // k always points at the start of the next entry. m is the position of the
                // separator just found, so k = m+1 steps past it.
                while (k < s.length()) {
                    m = s.indexOf(',',k);
                    // The OID text is encoded and parsed back so that its hash, not the text, is
                    // what gets stored. findStringByIndex later looks values up by this hash.
                    a_oid[n] = new DerParser(DerParser.encodeOid(s.substring(k,m).trim())).oidHash();
                    k = m+1;
                    a_name[n] = s.substring(k,m = s.indexOf(',',k)).trim();
                    k = m+1;
                    // The label ends at ';' and gets ": " appended, so an entry "…,Your name;"
                    // gives the prompt "Your name: ".
                    a_label[n] = s.substring(k,m = s.indexOf(';',k)).trim()+": ";
                    k = m+1;
                    // If the name appears twice, the later entry wins.
                    if (a_name[n].equals("_expires")) {
                        expiryIndex = n;
                    }
                    ++n;
                }
                // Without an expiry entry the create page would have no date to read, so the whole
                // setting is rejected.
                if (expiryIndex < 0) {
                    throw new RuntimeException("Missing field: _expires");
                }
                // Trims the 128-slot scratch arrays to the n entries actually parsed.
                fieldIds = new int[n];
                System.arraycopy(a_oid,0,fieldIds,0,n);
                fieldNames = new String[n];
                System.arraycopy(a_name,0,fieldNames,0,n);
                fieldLabels = new String[n];
                System.arraycopy(a_label,0,fieldLabels,0,n);
            }
        } catch (Exception e) {
            // Any failure, whether a missing separator (indexOf gives -1 and substring throws),
            // too many entries or no "_expires", lands here and leaves the three static arrays
            // unassigned.
            System.err.println("Ignoring malformed <x500.fields> setup data.");
        }
    }

    /**
     * Skips null slots because request mode never creates a text field for the expiry entry.
     */
    private void setFieldsEditable(boolean b) {
        for (int n=0; n < fields.length; n++) {
            if (fields[n] != null) {
                fields[n].setEditable(b);
            }
        }
    }

    public ImageButton requestOption,
                       pkcs10Option,
                       spkacOption;

    /**
     * Holds "X" for a PKCS#10 request, "C" for SPKAC, or null while an online CA has not yet set
     * its scheme. buildRequest chooses the encoding from it.
     */
    public String mode;

    public ImageButton selfSignedOption,
                       signRequestOption,

                       writeFileOption,
                       clipboardOption,
                       loadFileOption,
                       loadClipboardOption;

    public TokenFrame app;

    /**
     * The selected key or private certificate. Requests are built from its cert, and when signing
     * a loaded request its cert acts as the issuer.
     */
    public CertItemPanel keyPair;
    
    public FileChooserPanel fileSaveField, loadFileField;

    /**
     * DER subject taken from a loaded PKCS#10 request. When it is null, the certificate subject is
     * encoded from the text in outputArea.
     */
    public byte[] requestSubject;

    /**
     * Parsed request from the "LP" page. It is passed to createCertificate as the subject-side
     * certificate when signing.
     */
    public Certificate2 pkcs10Holder;

    public TextField[] fields;

    public TextField challengeField;

    public MultiLineLabel headerLabel;

    public Choice caChoice;

    /**
     * Index of the online CA picked on the "CA" page. It is read later by the challenge,
     * instructions and submission steps.
     */
    public int caIndex;

    public TextArea instructionsArea,
                    outputArea;

    public MultiLineLabel caStatusLabel;

    public ProgressBar timeoutTimer;

    /**
     * Two-slot result filled by CertAuthorities.fillRequest in the background thread. A null first
     * slot keeps the wizard on the progress page.
     */
    public String[] caResponse;

    /**
     * Expiry parsed from the expiry field. It becomes the second element of the validity pair.
     */
    public Date expiryDate;

    public CertificateExtensionsDialog extensions;

    public Button extensionsButton;

    public byte[] extensionBytes;

    /**
     * PEM text of a certificate signed for a loaded request. It is produced on the "X" step and
     * written out on the "F" step.
     */
    public String certificatePem;

    /**
     * binary=true returns the raw DER bytes (a byte[]), used for the online CA submission.
     * binary=false returns text: PEM with a request header for PKCS#10, or plain base64 for SPKAC.
     * The PKCS#10 subject is encoded from outputArea, so the "X" step must have filled it first.
     */
    private Object buildRequest(boolean binary) {
        String s;
        byte[] b;
        // The mode is compared by reference, so it must hold the literal "X" assigned in
        // handlePage. A built string with the same text would fall through to the SPKAC branch.
        if (mode == "X") {
            b = Asn1Encoder.encodePkcs10(
                keyPair.cert,
                Asn1Encoder.encodeSubject(outputArea.getText()),
                null);
            s = Asn1Encoder.pemEncode(b,"NEW CERTIFICATE REQUEST");
        } else {
            b = Asn1Encoder.encodeSpkac(
                keyPair.cert,
                SslUtil.toLatin1Bytes(challengeField.getText()));
            // The SPKAC branch signs the challenge text as Latin-1 bytes, so the "C" page has to
            // come before any call in that mode.
            s = Asn1Encoder.base64Encode(b);
        }
        return binary ? (Object)b : (Object)s;
    }

    /**
     * create chooses the titles and the noun used in the prompts, adds the expiry row and the
     * extensions row to the name page, and decides whether the expiry field exists at all. Every
     * page is built here, whichever mode is used later.
     */
    public CertificateContext(boolean create) {

        super(null,
              null,
              create ? "KM: Create a Certificate" : "KM: Request a Certificate",
              true,
              create ? "Create a Certificate" : "Request a Certificate",
              "",
              false);

        // Kept final so that the anonymous listeners and the timeout bar can refer to the dialog.
        final CertificateContext dialog = this;
        // One constraints object is shared by every page, so each page has to reset the fields it
        // changes. Values left over from a previous page, such as weightx or fill, otherwise carry
        // into the next add.
        GridBagConstraints c = new GridBagConstraints();

        // Ends in a space, so a call such as "Write "+noun+"to a file." reads correctly in both
        // modes.
        final String noun = "certificate "+(create ? "" : "request ");

        // Makes Enter in the file path fields act like the wizard's advance action, but only while
        // the dialog is enabled. Consuming the key keeps it from reaching any other handler.
        KeyAdapter enterListener = new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER) {
                    e.consume();
                    execute();
                }
            }
        };

        /*
            PAGE: X.500 name of the certificate, and its expiry date
            when creating a certificate
        */
        {
            Panel p = new Panel(new GridBagLayout());
            c.anchor = c.WEST;
            //  -----------------------------------------------
            //  [            Header Label                      ]
            //  [Name Label:   [Edit Area (or Combo Box)]      ]
            //  -----------------------------------------------
            headerLabel = new MultiLineLabel("Enter your personal information:");
            c.gridy = 0;
            c.gridx = 0;
            c.gridwidth = 2;
            // The bottom inset applies only to the header and is cleared right after it is added.
            c.insets.bottom = 10;
            headerLabel.setFont(KMLook.boldFont);
            p.add(headerLabel,c);
            c.insets.bottom = 0;
            // Sized to every parsed entry, so indexes match the static arrays. In request mode the
            // expiry slot stays null.
            fields = new TextField[fieldNames.length];
            for (int n=0; n < fields.length; n++) {
                // Request mode leaves the expiry row out: no label, no field, no choice.
                if (!create && n == expiryIndex) {
                    continue;
                }
                c.gridwidth = 1;
                c.gridx = 0;
                c.weightx = 0;
                // The row is n+1 because row 0 holds the header. A skipped expiry index leaves an
                // empty row, which GridBagLayout gives no height.
                c.gridy = n+1;
                p.add(new MultiLineLabel(fieldLabels[n]),c);
                c.gridx = 1;
                c.gridwidth = 2;
                Choice choice;
                // The expiry and country ("C") entries get a narrow text field plus a choice that
                // fills it. Every other entry gets a wide text field that stretches.
                if (n == expiryIndex || fieldNames[n].equals("C")) {
                    // Ten columns fit a date and two fit a country code. The field is final so
                    // that its listener can write to it.
                    final TextField field = fields[n] = new TextField(n == expiryIndex ? 10 : 2);
                    choice = new Choice();
                    c.fill = c.NONE;
                    c.gridwidth = 1;
                    p.add(field,c);
                    c.gridx = 2;
                    if (n == expiryIndex) {
                        choice.add("1 year");
                        // further choices, one per byte: 2, 3, 5, 10 and 20 years
                        long q = 0x140A050302L;
                        // Taking the value modulo 256 gives the low byte, and dividing by 256
                        // shifts the next byte down. The choices are therefore added lowest byte
                        // first, and the loop ends once no non-zero bytes remain.
                        while (q != 0) {
                            choice.add((q % 256)+" years");
                            q /= 256;
                        }
                        choice.addItemListener(new ItemListener() {
                            public void 
                            itemStateChanged(ItemEvent e) {
                                GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                // Choice index k selects byte k of the table below, which works
                                // because the first choice, "1 year", sits in byte 0 and the
                                // others follow in the same order as the loop above.
                                int k = ((Choice)e.getSource()).getSelectedIndex();
                                // years for each choice, one per byte: 1, 2, 3, 5, 10, 20
                                long p = 0x140A05030201L;
                                // The chosen number of years is added to the current UTC year, and
                                // MONTH gets +1 because Calendar months count from 0. The text
                                // keeps the year-month-day order that handlePage parses, without
                                // zero padding.
                                field.setText((g.get(g.YEAR) + (p >> k*8) % 256)+"-"+(g.get(g.MONTH)+1)+"-"+(g.get(g.DATE)));
                            }
                        });
                    } else {
                        // The entry ending in "(US)" is preselected, but this only affects the
                        // choice. The field text still comes from the settings default below until
                        // the user changes the selection.
                        for (int i=0; i < KMLook.countryNames.length; i++) {
                            String countryName = KMLook.countryNames[i];
                            choice.add(countryName);
                            if (countryName.endsWith("(US)")) // Default US
                                choice.select(i);
                        }
                        choice.addItemListener(new ItemListener() {
                            public void itemStateChanged(ItemEvent e) {
                                String s = ((Choice)e.getSource()).getSelectedItem();
                                // Takes the two characters just before the final one, so an entry
                                // ending in "(US)" writes "US".
                                field.setText(s.substring(s.length()-3,s.length()-1));
                            }
                        });
                    }
                    p.add(choice,c);
                } else {
                    c.fill = c.HORIZONTAL;
                    c.weightx = 1;
                    p.add(fields[n] = new TextField(30),c);
                }
                // Non-expiry fields start from the "x500.<name>" setting, or empty when it is not
                // set.
                if (n != expiryIndex) {
                    fields[n].setText(TokenFrame.settings.getProperty("x500."+fieldNames[n],""));
                } else { // default for expiry date is set to +1 year from now
                    GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    // The default expiry is one year from today in UTC, written in the same
                    // unpadded year-month-day form.
                    fields[n].setText((1+g.get(g.YEAR))+"-"+(g.get(g.MONTH)+1)+"-"+(g.get(g.DATE)));
                }
            }
            // Only create mode gets the extensions row, placed at row fields.length+1 so that it
            // sits below every field row.
            if (create) {
                c.gridwidth = 1;
                c.gridx = 0;
                c.weightx = 0;
                c.gridy = fields.length+1;
                p.add(new MultiLineLabel("Extensions:"),c);
                c.gridx = 1;
                c.gridwidth = 2;
                // The button has no label. Clicking it only asks the extensions dialog to refresh
                // its enabled state.
                extensionsButton = new Button("");
                c.fill = c.BOTH;
                c.gridwidth = 2;
                p.add(extensionsButton,c);
                extensionsButton.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        extensions.refreshEnabled();
                    }
                });
                // Built after the button's listener, so it exists before the user can click. Only
                // create mode builds it.
                extensions = new CertificateExtensionsDialog(dialog);
            }
            cardPanel.add(p,"X");
        }

        // Resets the width, weight and fill that the name page left behind before the option pages
        // reuse c.
        c.gridwidth = 1;


        c.weightx = 0;
        c.fill = c.NONE;

        /*
            Holds the X.500 name built from the fields.
        */
        outputArea = new TextArea(5,30);

        /*
            PAGE: Request a new certificate. This is the first page
            you get when in request mode.
            Select what to do with your certificate request:
            1: Go to an online CA.
            2: Generate a PKCS#10 Request.
            3: Generate a SPKAC Request.
        */

        ImageButton[] requestOptions = new ImageButton[3];
        // Each ImageButton receives its group array, which is filled in as the buttons are
        // created. State bit 2 marks the selected member, and handlePage tests that bit.
        requestOptions[0] = requestOption = new ImageButton(KMLook.optionImages,
                                                            footerLabel,
                                                            "Request a certificate from a CA.",
                                                            requestOptions,
                                                            this);
        requestOptions[1] = pkcs10Option = new ImageButton(KMLook.optionImages,
                                                           footerLabel,
                                                           "Generate a PKCS#10 certificate request and\n"+
                                                           "submit manually to some CA.",
                                                           requestOptions,
                                                           this);
        requestOptions[2] = spkacOption = new ImageButton(KMLook.optionImages,
                                                          footerLabel,
                                                          "Generate SPKAC (Netscape) certificate request\n"+
                                                          "and submit manually to CA.",
                                                          requestOptions,
                                                          this);

        {
            /*
            Layout:
            ---------------------------------------------------
            [ |-| Request to an online CA ]
            [ |_| Generate a PKCS#10 request ]
            [ |_| Generate a SPKAC request ]
            ---------------------------------------------------
            */
            Panel p = new Panel(new GridBagLayout());

            c.gridy = 0;
            c.gridx = 0;
            p.add(requestOption,c);
            c.gridx = 1;
            p.add(new MultiLineLabel("Go to an online CA",
                                     0,
                                     requestOption),c);

            c.gridx = 0;
            c.gridy = 1;
            p.add(pkcs10Option,c);
            c.gridx = 1;
            p.add(new MultiLineLabel("Generate a PKCS#10 request",
                                     0,
                                     pkcs10Option),c);

            c.gridx = 0;
            c.gridy = 2;
            p.add(spkacOption,c);
            c.gridx = 1;
            p.add(new MultiLineLabel("Generate a SPKAC request",
                                     0,
                                     spkacOption),c);

            cardPanel.add(p,"M");
        }
        /*
            PAGE: Request/Create page: What to do with a new request
            or a new certificate.

                1: Write to a file
                2: Copy to clipboard
        */
        {
            /*
            Layout:
            ---------------------------------------------------
            [ |-| Write certificate to file     [      ] [...] ]
              |_| Put certificate into clipboard
            ---------------------------------------------------
            */

            Panel p = new Panel(new GridBagLayout());
            ImageButton[] buttonArray = new ImageButton[2];
            buttonArray[0] = writeFileOption = new ImageButton(KMLook.optionImages,
                                                               footerLabel,
                                                               "Write "+noun+"to a file.",
                                                               buttonArray,
                                                               this);
            buttonArray[1] = clipboardOption = new ImageButton(KMLook.optionImages,
                                                               footerLabel,
                                                               "Put "+noun+"to system clipboard.",
                                                               buttonArray,
                                                               this);

            // Writing to a file is the default output, and the write/clipboard choice in
            // handlePage reads clipboardOption's bit 2.
            writeFileOption.setState(2);
            c.gridy = 0;
            c.gridx = 0;
            c.anchor = c.NORTHWEST;
            p.add(writeFileOption,c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = c.HORIZONTAL;
            // The 20-pixel gap under the file row is cleared again after the panel is added.
            c.insets.bottom = 20;
            p.add(fileSaveField = new FileChooserPanel(ownerFrame),c);
            // Enter in the save path advances the wizard exactly like the wizard's advance action.
            fileSaveField.pathField.addKeyListener(enterListener);
            fileSaveField.configureWithListener(
                "",
                "Save "+noun,
                "Save "+noun+"to file:",
                1,
                writeFileOption);

            c.insets.bottom = 0;

            c.gridx = 0;
            c.weightx = 0;
            c.gridy = 1;
            c.fill = c.NONE;
            p.add(clipboardOption,c);
            c.gridx = 1;
            p.add(new MultiLineLabel("Put "+noun+"to clipboard",
                                     0,
                                     clipboardOption),c);

            cardPanel.add(p,"F");
         }

         c.anchor = c.WEST;

         /*
            PAGE: Enter Challenge
         */
         {
             Panel p = new Panel(new GridBagLayout());
             c.gridy = 0;
             c.gridx = 0;
             p.add(new MultiLineLabel("Enter challenge text:"),c);
             c.gridy = 1;
             c.weightx = 1;
             c.fill = c.HORIZONTAL;
             p.add(challengeField = new TextField(20),c);
             // Enter on the challenge page advances the wizard in the same way as the shared
             // enterListener, but through a separate adapter.
             challengeField.addKeyListener(new KeyAdapter() {
                 public void keyPressed(KeyEvent e) {
                     if (isEnabled() && e.getKeyCode() == KeyEvent.VK_ENTER) {
                         e.consume();
                         execute();
                     }
                 }
             });
             cardPanel.add(p,"C");
         }

         /*
            PAGE: Select CA
         */
         {
             Panel p = new Panel(new GridBagLayout());

             c.fill = c.NONE;
             c.gridx = 0;
             c.weightx = 0;
             c.gridy = 1;
             caChoice = new Choice();
             // The choice lists names by index from 0 up to the number of configured authorities.
             // caIndex later uses the same index.
             String[] a_ca = CertAuthorities.getAuthorities();
             for (int n=0; n < a_ca.length; ++n) {
                 String name = CertAuthorities.getAuthorityName(n);
                 caChoice.add(name);
             }
             // With no authorities, PKCS#10 becomes the default option and the online option is
             // dimmed and relabelled. The CA choice is never added to its page in that case.
             if (a_ca.length == 0) {
                 pkcs10Option.setState(2);
                 requestOption.image = KMLook.optionOffImage;
                 requestOption.label = "No online CAs are setup!";
             } else {
                 // The choice goes into row 1 before the label is added at row 0, so the label
                 // still appears above it.
                 requestOption.setState(2);
                 p.add(caChoice,c);
                 c.gridy = 0;
                 p.add(new MultiLineLabel("Select an online CA:"),c);
             }
             cardPanel.add(p,"CA");
         }

         /*
            PAGE: CA PROGRESS
         */
         {
             Panel p = new Panel(new GridBagLayout());
             c.gridy = 0;
             c.gridx = 0;
             c.weightx = 1.0;
             c.fill = c.HORIZONTAL;
             p.add(caStatusLabel = new MultiLineLabel(),c);
             c.gridy = 1;
             // The progress bar's reset is overridden to end the wizard. It shows a timeout note
             // and closes the dialog with result 1.
             p.add(timeoutTimer = new ProgressBar() {
                 public void reset() {
                     NoteDialog.showNote(ownerFrame,
                                         dialog,
                                         KMLook.attentionImage,
                                         "Timeout!",
                                         "No response from Online CA within reasonable time.");
                     dialog.closeWithResult(1);
                 }
             },c);
             cardPanel.add(p,"P");
         }

         /*
            PAGE: Special instructions provided by CA.
         */
         {
             Panel p = new Panel(new GridBagLayout());
             c.gridy = 0;
             c.gridx = 0;
             c.weightx = 1.0;
             c.fill = c.HORIZONTAL;
             MultiLineLabel m = new MultiLineLabel("Instructions for Online CA - Please Read!");
             m.setFont(KMLook.boldFont);
             p.add(m,c);
             c.gridy = 1;
             // Read-only text filled with the CA's instructions before the "I" page is shown.
             p.add(instructionsArea = new TextArea("",8,40,TextArea.SCROLLBARS_BOTH),c);
             instructionsArea.setEditable(false);
             cardPanel.add(p,"I");
         }

         /*
             PAGE: Options for CREATE
                1: Create self signed certificate.
                2: Sign a loaded PKCS#10 request.
         */

         ImageButton[] createOptions = new ImageButton[2];
         createOptions[0] = selfSignedOption = new ImageButton(KMLook.optionImages,
                                                               footerLabel,
                                                               "Create a self signed certificate.",
                                                               createOptions,
                                                               this);
         createOptions[1] = signRequestOption = new ImageButton(KMLook.optionImages,
                                                                footerLabel,
                                                                "Load a PKCS#10 certificate request and\n"+
                                                                "sign the public key.",
                                                                createOptions,
                                                                this);
         // Self signed is the default create option.
         selfSignedOption.setState(2);

         {
             Panel p = new Panel(new GridBagLayout());
             c.weightx = 0;
             c.fill = c.NONE;
             c.anchor = c.WEST;

             c.gridy = 0;
             c.gridx = 0;
             p.add(selfSignedOption,c);
             c.gridx = 1;
             p.add(new MultiLineLabel("Self signed certificate",
                                      0,
                                      selfSignedOption),c);

             c.gridx = 0;
             c.gridy = 1;
             p.add(signRequestOption,c);
             c.gridx = 1;
             p.add(new MultiLineLabel("Sign a PKCS#10 request",
                                      0,
                                      signRequestOption),c);

             cardPanel.add(p,"CC");
         }

         /*
             PAGE: Options to choose when loading a certificate request
             to sign using your own CA.
                1: Load from file
                2: Load from clipboard
         */
         ImageButton[] loadOptions = new ImageButton[2];
         loadOptions[0] = loadFileOption = new ImageButton(KMLook.optionImages,
                                                           footerLabel,
                                                           "Load PKCS#10 certificate request from file.",
                                                           loadOptions,
                                                           this);
         loadOptions[1] = loadClipboardOption = new ImageButton(KMLook.optionImages,
                                                                footerLabel,
                                                                "Load PKCS#10 certificate request from clipboard.",
                                                                loadOptions,
                                                                this);
         // Loading from a file is the default source for the request to sign.
         loadFileOption.setState(2);
         {
             Panel p = new Panel(new GridBagLayout());
             c.fill = c.NONE;
             c.anchor = c.NORTHWEST;
             c.gridy = 0;
             c.gridx = 0;
             c.weightx = 0;
             p.add(loadFileOption,c);
             c.weightx = 1.0;
             c.fill = c.HORIZONTAL;
             c.gridx = 1;
             p.add(loadFileField = new FileChooserPanel(ownerFrame),c);
             loadFileField.configureWithListener(
                 "",
                 "Load PKCS#10",
                 "Load PKCS#10 from file:",
                 0,
                 loadFileOption);
             loadFileField.pathField.addKeyListener(enterListener);

             c.fill = c.NONE;
             // The top inset spaces the clipboard row below the file row and is cleared after use.
             c.insets.top = 10;
             c.gridx = 0;
             c.weightx = 0;
             c.gridy = 1;
             p.add(loadClipboardOption,c);
             c.gridx = 1;
             p.add(new MultiLineLabel("Load PKCS#10 request from clipboard.",
                                      0,
                                      loadClipboardOption),c);
             c.insets.top = 0;
             c.gridx = 0;
             c.gridy = 0;
             cardPanel.add(p,"LP");
         }

         // Sizes the dialog around all the cards at once, so the largest page sets the window
         // size.
         pack();
    }

    /**
     * After the base class shows the page, focus moves to the page's input. On the challenge and
     * load pages the text is also selected, so typing replaces it. selectAll applies only when the
     * focused component is a TextComponent.
     */
    public int showPage(String id, String message, Object data, int mask) {
        int result = super.showPage(id,message,data,mask);
        Component field = null;

        // Page ids are compared by reference, so callers must pass the same literals used when the
        // cards were added.
        if (id == "C") {                    // input challenge of CA
            field = challengeField;
        } else if (id == "F") {             // save to file
            field = fileSaveField;
        } else if (id == "LP") {            // load from file
            field = loadFileField.pathField;
        }
        if (field != null) {
            field.requestFocus();
            if (field instanceof TextComponent) {
                TextComponent t = (TextComponent)field;
                t.selectAll();
            }
        }
        return result;
    }

    /*
        Processes the page the user has just completed in this wizard
        and selects the page to show next.
    */
    public int handlePage(String id, String message, Object data, int mask) {
        // Any incoming message is thrown away. Only the "C" and "X" pages set a new one further
        // down.
        message = "";
        // Mask passed to showPage for the next page: 2 unless a branch below picks 4.
        int selectPageMask = 2;
        // Choosing how to request. An online CA goes to the CA picker with data "CA". Manual
        // PKCS#10 or SPKAC sets the mode, opens that page directly and marks data "F" for manual
        // output.
        if ("M" == id) {
            if ((requestOption.state & 2) != 0) {
                id = "CA";
                data = "CA";
                mode = null;
            } else {
                // The page id and the mode share a value here: "C" (challenge page, SPKAC) or "X"
                // (name page, PKCS#10).
                id = mode = ((spkacOption.state & 2) != 0) ? "C" : "X";
                data = "F";
            }
        } else if ("CC" == id) {    // Create certificate: select self signed or sign request
            // From here on, data "CC" tells the "X" and "F" steps that they are creating a
            // certificate, not a request.
            data = "CC";
            if ((selfSignedOption.state & 2) != 0) {
                // Self signed needs one selected key pair, looked up with code 8. If there is
                // none, the method returns -1 without moving to another page.
                if ((keyPair = app.findSingleSelected(8,"key pair")) == null) {
                    return -1;
                } else {
                    setFieldsEditable(true);
                    id = "X";
                    headerLabel.setText("Enter name of certificate:");
                    // For self signed the name page gets mask 4, because the "X" step finishes the
                    // wizard itself by importing the certificate.
                    selectPageMask = 4;
                }
            } else { // sign request: now LOAD PKCS#10 from clipboard/file
                // Signing a request needs one selected private certificate (code 4) to act as
                // issuer. The name page is reached only after "LP" loads the request.
                if ((keyPair = app.findSingleSelected(4,"private certificate")) == null) {
                    return -1;
                }
                id = "LP";
            }
        } else if ("C" == id) {  // Challenge entered
            // After the challenge, SPKAC requests go straight to output, since the SPKAC encoding
            // uses no subject name.
            id = "F";
        } else if ("X" == id) {             // x.509 name: generate request or certificate
            // Builds the subject text from non-empty fields in setup order, joined by ", ". A
            // double quote in a value becomes \" before the value is quoted, so the values a"b and
            // c give NAME1="a\"b", NAME2="c". The expiry field is always left out of the subject.
            StringBuffer sb = new StringBuffer();
            for (int n=0; n < fields.length; n++) {
                if (n == expiryIndex) {
                    continue;
                }
                String s = fields[n].getText();
                if (s.length() > 0) {
                    // q is the next quote and p the start of the text not yet copied. The loop
                    // copies up to each quote, adds the escape and continues past it, then copies
                    // the tail after the last quote.
                    int q = s.indexOf('"');
                    if (q >= 0) {
                        StringBuffer quoted = new StringBuffer();
                        int p = 0;
                        do {
                            quoted.append(s.substring(p,q));
                            quoted.append('\\');
                            quoted.append('"');
                            p = q+1;
                        } while ((q = s.indexOf('"',p)) >= 0);
                        quoted.append(s.substring(p));
                        s = quoted.toString();
                    }
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(fieldNames[n]);
                    sb.append("=\"");
                    sb.append(s);
                    sb.append('"');
                }
            }
            // The subject must be in outputArea before any buildRequest or encodeSubject call
            // below reads it.
            outputArea.setText(sb.toString());
            // A PKCS#10 request for an online CA is also copied to the clipboard as PEM text
            // before the CA steps run. Manual requests (data "F") just continue to the output
            // page.
            if (data == "CA") {
                SslUtil.copyToClipboard((String)buildRequest(false));
            } else if (data == "CC") {
                // Parses the expiry text as year-month-day. A missing '-' makes indexOf return -1
                // and substring throw, and non-digits make parseInt throw. Both land in the catch
                // below and keep the user on this page with return 0.
                String s = fields[expiryIndex].getText();
                int year=0, month=0, date=0, q;
                try {
                    year = Integer.parseInt(s.substring(0,q = s.indexOf('-')));
                    s = s.substring(q+1);
                    month = Integer.parseInt(s.substring(0,q = s.indexOf('-')));
                    s = s.substring(q+1);
                    date = Integer.parseInt(s);
                    // Uses the default time zone, while the prefilled text was computed in UTC.
                    // GregorianCalendar is lenient, so an out-of-range month such as 13 rolls into
                    // the next year instead of throwing.
                    GregorianCalendar g = new GregorianCalendar();
                    g.clear();
                    // the entered month counts from 1
                    g.set(year,month-1,date);
                    expiryDate = g.getTime();
                    // The date is midnight of the entered day, so today's date already counts as
                    // past.
                    if (expiryDate.before(new Date())) {
                        NoteDialog.showNote(
                            app,
                            this,
                            KMLook.attentionImage,
                            "Expiry Date in the Past",
                            "The expiry date is in the past. Please enter a date\n"+
                            "which is in the future.");
                        // Input errors return 0, unlike the -1 used when a key lookup or signing
                        // fails.
                        return 0;
                    }
                } catch (Exception e) {
                    NoteDialog.showNote(
                        app,
                        this,
                        KMLook.attentionImage,
                        "Failed to Parse Date",
                        "Legal dates have the format: yyyy-mm-dd\n"+
                        "yyyy is the year, mm the month, and dd the day of the month.");
                    return 0;
                }
                // The certificate is valid from now until midnight of the entered expiry day.
                final Date[] validity = { new Date(), expiryDate };
                // Self signed: the key pair's cert is used with no issuer, and the subject comes
                // from the typed fields. The result is imported into the app, and return 1
                // finishes without showing the output page.
                if ((selfSignedOption.state & 2) != 0) {
                    try {
                        app.importObject(
                            Asn1Encoder.createCertificate(
                                keyPair.cert,
                                null,
                                Asn1Encoder.encodeSubject(outputArea.getText()),
                                null,
                                validity,
                                extensionBytes,
                                null),
                            true);
                        return 1;
                    } catch (Exception e) {
                        NoteDialog.showNoteWithError(
                            app,
                            this,
                            KMLook.attentionImage,
                            "Failed!",
                            "Failed to create self signed certificate.",
                            e);
                        return -1;
                    }
                } else {
                    byte[] extraBytes = extensionBytes;
                    Extension san;
                    if ((san = keyPair.cert.getExtension("2.5.29.17")) != null) {
                        byte[] sanDa = san.getValue();
                        DerParser[] sanP = { new DerParser() };
                        // Matches the extension value against the pattern and records where the
                        // matched element lies in sanDa, using offset and length.
                        DerParser.parse("30(06[0]*)",sanDa,0,sanDa.length,sanP);
                        // Overwrites the last byte of the matched element inside sanDa before any
                        // copy is made.
                        sanDa[sanP[0].offset+sanP[0].length-1] = 0x12;
                        // When extensionBytes exist, the new array holds the patched value first
                        // and the extension bytes after it.
                        if (extraBytes != null) {
                            byte[] p = new byte[sanDa.length+extraBytes.length];
                            System.arraycopy(sanDa,0,p,0,sanDa.length);
                            System.arraycopy(extraBytes,0,p,sanDa.length,extraBytes.length);
                            sanDa = p;
                        }
                        extraBytes = sanDa;
                    }
                    // The request's own subject takes priority. The typed name is encoded only
                    // when the loaded request carried no subject.
                    certificatePem = Asn1Encoder.pemEncode(
                                         Asn1Encoder.createCertificate(
                                             pkcs10Holder,
                                             keyPair.cert,
                                             (requestSubject == null ? Asn1Encoder.encodeSubject(outputArea.getText()) : requestSubject),
                                             null,
                                             validity,
                                             extraBytes,
                                             null).getEncoded(),
                                         "CERTIFICATE");
                }
            }
            // Both request data and the signed-certificate path go to the output page next. The
            // "F" block below may redirect online CA requests.
            id = "F";
        } else if ("F" == id) {   // write signed certificate or request to file or clipboard
            // Certificate output writes the stored PEM. Request output rebuilds the request from
            // the current mode and fields. Either one goes to the clipboard when that option's bit
            // 2 is set, otherwise to the chosen path as Latin-1 bytes.
            if (data == "CC") {
                if ((clipboardOption.state & 2) != 0) {
                    SslUtil.copyToClipboard(certificatePem);
                } else {
                    try {
                        SslUtil.writeFileBytes(fileSaveField.getPath(),SslUtil.toLatin1Bytes(certificatePem));
                    } catch (Exception e) {
                        NoteDialog.showNoteWithError(
                            app,
                            this,
                            KMLook.attentionImage,
                            "Failed to Write Certificate",
                            "Failed to write certificate to file:\n"+fileSaveField.getPath(),
                            e);
                        return -1;
                    }
                }
            } else { // write request (CA, PKCS#10, SPKAC)
                if ((clipboardOption.state & 2) != 0) {
                    SslUtil.copyToClipboard((String)buildRequest(false));
                } else {
                    try {
                        SslUtil.writeFileBytes(fileSaveField.getPath(),SslUtil.toLatin1Bytes((String)buildRequest(false)));
                    } catch (Exception e) {
                        NoteDialog.showNoteWithError(
                            app,
                            this,
                            KMLook.attentionImage,
                            "Failed to Write Request",
                            "Failed to write certificate request to file:\n"+fileSaveField.getPath(),
                            e);
                        return -1;
                    }
                }
            }
            // Every output path that does not fail ends the wizard with 1.
            return 1;
        } else if ("LP" == id) {    // Load sign request file or from clipboard
            Object pkcs10 = null;
            // A file gives raw bytes and the clipboard gives text. parseRequest receives either
            // one as an Object.
            if ((loadFileOption.state & 2) != 0) {
                try {
                    pkcs10 = SslUtil.readFileBytes(loadFileField.pathField.getText());
                } catch (Exception e) {
                    NoteDialog.showNote(
                        app,
                        this,
                        KMLook.attentionImage,
                        "Cannot Load PKCS#10 File",
                        "The file containing the PKCS#10 certificate\n"+
                        "request could not be read.");
                    return 0;
                }
            } else {
                // A null clipboard result means there is no text to load, so the user stays on
                // this page.
                if ((pkcs10 = SslUtil.getClipboardText()) == null) {
                    NoteDialog.showNote(
                        app,
                        this,
                        KMLook.attentionImage,
                        "Clipboard Empty",
                        "There is no PKCS#10 request in clipboard.");
                    return 0;
                }
            }
            try {
                // Parse the PKCS#10 request
                Object[] signResult = Asn1Encoder.parseRequest(pkcs10);
                pkcs10Holder = (Certificate2)signResult[1];
                requestSubject = (byte[])signResult[0];
                // When the request has a subject, each field with a non-zero id is filled with the
                // matching value, or with empty text if it is missing. The fields are then locked,
                // so the name page only shows the supplied name. Without a subject the fields stay
                // editable, to be typed in.
                if (requestSubject != null) {
                    DerCursor c = new DerCursor(requestSubject,0,requestSubject.length);
                    for (int n=0; n < fieldIds.length; n++) {
                        if (fieldIds[n] == 0) {
                            continue;
                        }
                        String s = c.findStringByIndex(fieldIds[n],0);
                        fields[n].setText((s == null ? "" : s));
                    }
                    setFieldsEditable(false);
                    headerLabel.setText("Supplied X.500 name:");
                } else {
                    setFieldsEditable(true);
                    headerLabel.setText("Enter certificate subject name:");
                }
            } catch (StoreException e) {
                // Code 3 gets the failed-signature note. Every other store error is reported as an
                // unparseable request, and both end the wizard step with -1.
                if (e.code == 3) {
                    NoteDialog.showNote(
                        app,
                        this,
                        KMLook.attentionImage,
                        "Bad Certificate Request!",
                        "The signature of the certificate request\n"+
                        "could not be cryptographically verified.");
                } else {
                    NoteDialog.showNote(
                        app,
                        this,
                        KMLook.attentionImage,
                        "Malformed Certificate Request!",
                        "The certificate request could not be parsed.\n"+
                        "The data format is not recognized.");
                }
                return -1;
            }
            // The name page comes next with data still "CC", so the "X" step signs the loaded
            // request.
            id = "X";
        } else if ("CA" == id) {
            caIndex = caChoice.getSelectedIndex();
            // The scheme of the chosen CA sets the mode: a scheme containing "SPKAC" leads to the
            // challenge page, anything else to the name page for PKCS#10.
            id = mode = CertAuthorities.getScheme(caIndex).indexOf("SPKAC") >= 0 ? "C" : "X";
            selectPageMask = 2;
            // The progress page shows the CA's name while the request is being submitted.
            caStatusLabel.setText(caChoice.getSelectedItem());
        } else if ("P" == id) {
            // Pressing next before the CA has answered leaves the wizard on this page. Once a
            // response is present, both strings are given to openInBrowser and the wizard ends.
            if (caResponse[0] == null) {
                return 0;
            } else {
                SslUtil.openInBrowser(caResponse[0],caResponse[1]);
            }
            return 1;
        } else if ("I" == id) {
            id = "P";
        }

        // An online CA may supply the challenge itself. In that case the challenge page is skipped
        // and filled in silently.
        if ("C" == id && "CA" == data) {
            String challenge;
            if ((challenge = CertAuthorities.getChallenge(caIndex)) != null) {
                challengeField.setText(challenge);
                id = "F";
            }
        }

        // The output page gets mask 4. For an online CA there is no file or clipboard step: the
        // instructions page comes first if the CA has instructions, otherwise the progress page.
        if ("F" == id) {
            selectPageMask = 4;
            if (data == "CA") {
                String instructions = CertAuthorities.getRequestInstructions(caIndex);
                if (instructions != null) {
                    instructionsArea.setText(instructions);
                    id = "I";
                    selectPageMask = 2;
                } else {
                    id = "P";
                    selectPageMask = 2;
                }
            }
        }
        // Entering the progress page starts a 60000 ms timeout and a fresh response array, then
        // submits the binary request on a background thread.
        if ("P" == id) {
            timeoutTimer.start(60000);
            caResponse = new String[2];
            new Thread() {
                public void run() {
                    try {
                        // The binary request is built from the mode and the fields as they are
                        // now. fillRequest writes the response into caResponse.
                        CertAuthorities.fillRequest(caResponse,app,caIndex,(byte[])buildRequest(true));
                    } catch (Exception e) {
                        NoteDialog.showNoteWithError(
                            app,
                            null,
                            KMLook.attentionImage,
                            "Failed to contact Online CA",
                            "Unable to contact online CA. Please check the error\n"+
                            "message below for more details.",
                            e);
                        // On failure the note has no parent dialog, and the wizard closes with -1
                        // from the worker thread.
                        closeWithResult(-1);
                        return;
                    }
                    // After a successful submission the wizard advances as if the user had pressed
                    // next, which reaches the "P" branch above.
                    execute();
                }
            }.start();
            selectPageMask = 4;
        }
        // Only the challenge and name pages get a prompt. Every other page is shown with the empty
        // message.
        if (id == "C") {
            message = "Enter a challenge string which is required to revoke\n"+
                      "your certificate or to access certain CA functions.";
        } else if (id == "X") {
            message = "Enter your X.500 name.";
        }
        // Shows the chosen page by calling this class's showPage, so the focus and selection logic
        // runs too.
        return showPage(id,message,data,selectPageMask);
    }

    /**
     * One cached dialog per mode is reused. Field text and options carry over between opens, while
     * app and keyPair are set on every open.
     */
    public static CertificateContext createInstance,
                                     requestInstance;

    /**
     * The create dialog does not check for a selected key here. The "CC" step looks it up
     * according to the chosen option.
     */
    public static void showCreateDialog(TokenFrame app) {
        if (createInstance == null) {
            createInstance = new CertificateContext(true);
        }
        createInstance.app = app;
        // Create mode starts on the option page with mask 1 and data null. handlePage sets data to
        // "CC" on the first step.
        createInstance.showPage("CC","",null,1);
    }

    /**
     * Request mode needs a selected key pair before anything is shown. If there is none, the
     * method returns without opening the dialog.
     */
    public static void showRequestDialog(TokenFrame app) {
        if (requestInstance == null) {
            requestInstance = new CertificateContext(false);
        }
        requestInstance.app = app;
        // keyPair is set on every open, so a reused dialog never builds a request from an earlier
        // selection.
        if ((requestInstance.keyPair = app.findSingleSelected(8,"key pair")) == null) {
            return;
        }
        requestInstance.showPage("M","",null,1);
    }
}
