/*
 * Builds a form from the fieldDefinitions table, prefilled from a per-user properties file layered
 * over TokenFrame.settings, and on confirmation runs a background thread that collects the
 * entries, saves them back to that file, reads the FCRA and optional FCRIA input files, converts
 * them to JEFF, signs the result with the selected private certificate and writes the output file.
 * Row i of the table maps to fields[i] and to components named with the string of i, so showHelp
 * and signFinlet can find the row again. The volatile running and aborted flags are shared by the
 * UI thread and the worker: handlePage sets running and clears aborted before starting the thread,
 * closeWithResult sets aborted, and signFinlet checks aborted between its steps. open is the entry
 * point, and it needs exactly one selected private certificate.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Choice;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A dialog to create a signed FINlet.
 *
 * Confirming the dialog starts a worker thread that collects the
 * entered values and creates the signed FINlet file.
 */
public class FinletDialog extends WizardDialog implements Runnable, FocusListener, MouseListener {

    /**
     * Path and name of the FINlet settings file in the user's home directory.
     */
    public static final String settingsFile = System.getProperty("user.home", ".") + "/.keyman.finlet";

    /**
     * Release date value. Defaults to today.
     */
    public static String releaseDate = (new SimpleDateFormat("yyyy-MM-dd")).format(new Date());

    /**
     * Fields on this panel that are used to obtain input from the user.
     * <P>
     * Each element corresponds to the dialogs definition table item with
     * the same list index.
     */
    public Component[] fields;

    /**
     * Flag indicating that a worker thread is currently running.
     */
    public volatile boolean running;

    /**
     * Flag indicating that a worker thread should abort its job.
     */
    public volatile boolean aborted;

    /**
     * The selected private certificate used for signing.
     */
    public Certificate2 certificate;

    /**
     * The main window that opened this dialog.
     */
    public TokenFrame owner;


    /**
     * Every label and input built in the constructor registers this dialog as focus and mouse
     * listener, so gaining focus shows that row's help text.
     */
    public void focusGained(final FocusEvent evt) {
        showHelp(evt);
    }


    public void focusLost(final FocusEvent evt) {
        // Empty.
    }


    public void mousePressed(final MouseEvent evt) {
        // Empty.
    }


    public void mouseClicked(final MouseEvent evt) {
        // Empty.
    }


    public void mouseReleased(final MouseEvent evt) {
        // Empty.
    }


    /**
     * Hovering over a label or input shows the same help text as focusing it.
     */
    public void mouseEntered(final MouseEvent evt) {
        showHelp(evt);
    }


    public void mouseExited(final MouseEvent evt) {
        // Empty.
    }


    /**
     * Obtains the index of a field item from the caller's name and
     * displays the field's help message. This method has several
     * safeguards to simply return if anything goes wrong.
     */
    public void showHelp(final ComponentEvent evt) {
        // While the worker runs, help is suppressed so that hovering cannot overwrite the progress
        // messages the worker writes into the same message area.
        if (!running) {
            final String nam = evt.getComponent().getName();
            if (nam != null) try  {
                // The component name is the row index set in the constructor, and column 3 of that
                // row holds the help text. A name that is not a number throws
                // NumberFormatException, which the catch below swallows.
                setMessage(fieldDefinitions[Integer.parseInt(nam)][3], false);
            } catch (Exception exc) {
                // Just return.
            }
        }
    }


    /**
     * Overriding to set the {@link #aborted} flag.
     *
     * @param res The dialog result.
     */
    public void closeWithResult(final int res) {
        // The flag is set before closing, so a running worker sees it at its next check and
        // returns -1. A step already in progress, such as a conversion, still runs to its end.
        aborted = true;
        super.closeWithResult(res);
    }


    /**
     * The worker thread running during the signing process.
     */
    public void run() {
        // Already set by handlePage; set again here so run() also keeps the flag consistent when
        // started some other way. aborted is cleared by handlePage, so a close before this point
        // still stops the job.
        running = true;
        // The dialog is marked busy only for the duration of signFinlet. It is reset before the
        // result is shown, so the user can edit and retry after a failure.
        setBusy(true);
        final int ret = signFinlet();
        setBusy(false);
        running = false;
        // A result of 0 or -1 leaves the dialog open with a message. Any other value, which is
        // only 1 here, closes the dialog with that value as its result.
        if (ret == 0) {
            setMessage("No FINlet signed.", false);
        } else if (ret == -1) {
            setMessage("Signing of FINlet aborted!", true);
        } else {
            closeWithResult(ret);
        }
    }


    /**
     * Signs a FINlet. Called from {@link #run()}.
     *
     * @return 1 on success, 0 if no FINlet was signed, -1 if aborted.
     */
    public int signFinlet() {

        // Collects the entries under their property names. The same object is saved to the
        // settings file and passed to the converter and the signer.
        final Properties p = new Properties();

        // Collect all the values from the panel's fields.
        for (int i = 0; i < fieldDefinitions.length; i++) {
            // Separator rows are the one-element arrays { null }, so column 0 is checked before
            // column 1 is read.
            if (fieldDefinitions[i][0] != null) {
                // A property name ending in "." is a byte-order prefix. The selected index of the
                // Choice splits into two keys, for example "jeff.order.int." with index 3 gives
                // bigEndian=true and inverted64=true.
                if (fieldDefinitions[i][1].endsWith(".")) {
                    // A byte-order field definition.
                    final int flags = ((Choice) fields[i]).getSelectedIndex();
                    p.put(fieldDefinitions[i][1] + "bigEndian", "" + ((flags & 1) != 0));
                    p.put(fieldDefinitions[i][1] + "inverted64", "" + ((flags & 2) != 0));
                } else {
                    // Take text as is.
                    if (fields[i] instanceof TextComponent) {
                        // Country rows also take this path, because fields[i] is their code text
                        // field and not the picker, so the typed or picked code is stored.
                        p.put(fieldDefinitions[i][1], ((TextComponent) fields[i]).getText());
                    } else if (fields[i] instanceof FileChooserPanel) {
                        // File name rows store the chooser's path.
                        p.put(fieldDefinitions[i][1], ((FileChooserPanel) fields[i]).getPath());
                    } else {
                        // A component that is neither a text component nor a file chooser is
                        // stored as an empty value.
                        p.put(fieldDefinitions[i][1], "");
                    }

                    // The static releaseDate keeps the entered date, so the next dialog opened in
                    // the same run of the program prefills it instead of today's date.
                    if (fieldDefinitions[i][1].endsWith(".releaseDate")) {
                        // The cast holds because the release date row is built as a plain
                        // TextField.
                        releaseDate = ((TextComponent) fields[i]).getText();
                    }
                }
            }
        } // for fields[]

        // Save session properties.
        setMessage("Saving properties in " + settingsFile + "...", false);
        // A failure to save only shows a note. Signing goes on, because the entries are still held
        // in p.
        try {
            final FileOutputStream os = new FileOutputStream(settingsFile);
            // Properties.save writes the entries, and the PrintWriter then appends further lines
            // on the same stream.
            p.save(os, "# KeyMan FINlet Session Properties");
            final PrintWriter pw = new PrintWriter(os);
            pw.println();
            pw.println("# used in command line mode only:");
            // Lines starting with "!" are comment lines in the Properties format, so
            // Properties.load in the constructor ignores these template entries.
            pw.println("!finlet.token.fileName=token.pfx");
            pw.println("!finlet.token.password=secret");
            pw.println("!finlet.token.keyName=*");
            // Closing the writer flushes its buffered lines into os. Without this, the appended
            // lines could be lost.
            pw.close();
            os.close();
        } catch (Exception exc) {
            NoteDialog.showNote(owner, this, KMLook.slipperyImage, "Unable to save FINlet properties file.", "Unable to save FINlet properties file " + exc.getMessage() + ".");
        }

        // This is the first abort check. A close during the save stops the job before any input
        // file is read.
        if (aborted) return -1;

        // Read FCRA file.
        DerParser b1 = null;
        // b2 stays null when no FCRIA file is given, and the converter and the signer below then
        // receive null for it.
        DerParser b2 = null;
        // The lookup with a default of "" only builds the progress text. Any exception raised
        // while resolving the required name or reading the file is reported by the catch and ends
        // the job with 0.
        setMessage("Reading FCRA file " + CertificateBuilder.getProperty(p, "fcra.fileName", "") + "...", false);
        try (RandomAccessFile rf = new RandomAccessFile(CertificateBuilder.getRequiredProperty(p, "fcra.fileName"), "r")) {
            // The whole file is read into a buffer sized from its length cast to int, which
            // becomes the parser's data.
            b1 = new DerParser(new byte[(int) rf.length()]);
            rf.readFully(b1.data);
        } catch (Exception exc) {
            NoteDialog.showNote(owner, this, KMLook.slipperyImage, "Unable to read FCRA file.", "Unable to read FCRA file " + exc.getMessage() + ".");
            return 0;
        }

        if (aborted) return -1;

        // Read FCRIA file.
        final String fcriaName = CertificateBuilder.getProperty(p, "fcria.fileName", null);
        // The FCRIA input is optional. A missing, empty or whitespace-only name skips this step.
        if (fcriaName != null  &&  !fcriaName.trim().equals("")) {
            setMessage("Reading FCRIA file " + fcriaName + "...", false);
            try (RandomAccessFile rf = new RandomAccessFile(fcriaName, "r")) {
                b2 = new DerParser(new byte[(int) rf.length()]);
                rf.readFully(b2.data);
            } catch (Exception exc) {
                NoteDialog.showNote(owner, this, KMLook.slipperyImage, "Unable to read FCRIA file.", "Unable to read FCRIA file " + exc.getMessage() + ".");
                return 0;
            }
        }

        // Each abort check sits between two long steps, so the worker returns -1 at the next
        // boundary after a close.
        if (aborted) return -1;

        // target first holds the converted FCRA and is then replaced by the signed message built
        // from it.
        DerParser target = null;
        try {
            // Convert FCRA and/or FCRIA.
            setMessage("Converting FCRA to JEFF format...", false);
            // FCRA conversion happens first. Its result is kept in target, while b2 is reused for
            // the converted FCRIA.
            target = JeffConverter.convertToJeff(p, b1);
            if (aborted) return -1;
            if (b2 != null) {
                setMessage("Converting FCRIA to JEFF format...", false);
                b2 = JeffConverter.convertToJeff(p, b2);
            }
            if (aborted) return -1;
            setMessage("Creating and signing FINlet...", false);
            // The signer gets the collected properties, both converted inputs, the chosen signing
            // certificate and the certificates of the token.
            target = CertificateBuilder.buildSignedMessage(p, target, b2, certificate, owner.token.getCertificates(-1));
        } catch (Exception exc) {
            // Some exceptions carry no message, so toString is used instead to always have text
            // for the note.
            String msg = exc.getMessage() != null ? exc.getMessage() : exc.toString();
            // When the message contains an http address, it is cut out and copied to the clipboard
            // so the user can paste it.
            if (msg.indexOf("http://") >= 0) {
                String url = msg.substring(msg.indexOf("http://"));
                // Each pass cuts the address at the first occurrence of the first remaining
                // delimiter and then drops that delimiter, so trailing text such as "). " after
                // the address is removed. The loop ends when the delimiter string is empty.
                for (String delim = " \t\r\n);'\""; delim.length() > 0; delim = delim.substring(1)) {
                    if (url.indexOf(delim.charAt(0)) >= 0) url = url.substring(0, url.indexOf(delim.charAt(0)));
                }
                SslUtil.copyToClipboard(url);
            }
            // Only the first line becomes the note's title, and the full message is passed as the
            // detail. A message that starts with a newline (index 0) is not cut.
            if (msg.indexOf('\n') > 0) msg = msg.substring(0, msg.indexOf('\n'));
            // Ending here with 0 keeps the dialog open for corrections.
            NoteDialog.showNote(owner, this, KMLook.slipperyImage, msg.trim(), exc.getMessage());
            return 0;
        }

        // This is the final abort check before the output file is written.
        if (aborted) return -1;

        // Write final file.
        setMessage("Saving FINlet as file " + CertificateBuilder.getProperty(p, "fileName", "") + "...", false);
        try {
            final FileOutputStream fos = new FileOutputStream(CertificateBuilder.getRequiredProperty(p, "fileName"));
            // Only the parser's slice from offset for length bytes is written, not the whole
            // backing array.
            fos.write(target.data, target.offset, target.length);
            fos.close();
        } catch (Exception exc) {
            NoteDialog.showNote(owner, this, KMLook.slipperyImage, "Unable to save FINlet file.", "Unable to save FINlet file " + exc.getMessage() + ".");
            return 0;
        }
        // The result 1 makes run close the dialog right after this message.
        setMessage("Signed FINlet successfully saved as file " + CertificateBuilder.getRequiredProperty(p, "fileName") + ".", false);

        return 1;
    }


    /**
     * Starts the worker thread that creates the signed FINlet file,
     * unless it is already running.
     *
     * @return Always 0.
     */
    public int handlePage(final String panelName, final String opr, final Object inf, final int var) {
        // A repeated request while a worker is still running is ignored, so only one signing
        // thread runs at a time.
        if (!running) {
            running = true;
            // This clears an abort left over from an earlier close or run, which would otherwise
            // stop the new job at its first check.
            aborted = false;
            (new Thread(this)).start();
        }
        return 0;
    }


    /**
     * Creates the dialog and builds its input panel.
     */
    private FinletDialog(final TokenFrame owner, final Window ownerFrame, final Certificate2 certificate, final String title) {
        // The own owner field keeps the TokenFrame type, because signFinlet needs its token and
        // the notes need it as parent.
        super(owner, ownerFrame, title, true, title, "", false);
        this.owner = owner;
        this.certificate = certificate;
        // Inside the anonymous KeyAdapter, this would refer to the adapter, so the dialog is
        // captured here.
        final FinletDialog self = this;
        final GridBagConstraints gc = new GridBagConstraints();

        // Initialize listener.
        final KeyAdapter keyListener = new KeyAdapter() {
            public void keyPressed(final KeyEvent evt) {
                // Keys are ignored while the dialog is disabled.
                if (self.isEnabled()) {
                    switch (evt.getKeyCode()) {
                        // Enter runs the dialog's execute action, and consuming the event keeps
                        // the component from also handling it.
                        case KeyEvent.VK_ENTER:
                            evt.consume();
                            self.execute();
                            break;

                        // Escape closes with -1, and through the override this also sets aborted
                        // for a running worker.
                        case KeyEvent.VK_ESCAPE:
                            evt.consume();
                            self.closeWithResult(-1);
                            break;
                    }
                }
            }
        };

        // Load user's personal settings from file.
        final Properties p = new Properties(TokenFrame.settings);
        // Values from the user's file override TokenFrame.settings, and the table's defaults apply
        // when neither has an entry. A missing file is skipped. A file that cannot be loaded is
        // reported, and the form is still built from the defaults.
        if ((new File(settingsFile)).exists()) try (FileInputStream in = new FileInputStream(settingsFile)) {
            p.load(in);
        } catch (Exception exc) {
            NoteDialog.showNote(owner, this, KMLook.slipperyImage, "Unable to process FINlet setup file.", "Unable to process FINlet setup file " + exc.getMessage() + ".");
        }

        // Build up the panel.
        final Panel fcra = new Panel(new GridBagLayout());
        gc.anchor = GridBagConstraints.WEST;
        gc.gridy = gc.gridx = 0;
        // The heading spans both columns of row 0, and the field rows start at row 1.
        gc.gridwidth = 2;
        gc.insets.bottom = 10;
        final MultiLineLabel mailLabel = new MultiLineLabel("Enter FINlet information:");
        mailLabel.setFont(KMLook.boldFont);
        fcra.add(mailLabel, gc);
        gc.insets.bottom = 0;

        TextListener fcriaListener = null;
        // This array runs parallel to fieldDefinitions, so the same index reaches a component and
        // its definition. Separator rows hold null.
        fields = new Component[fieldDefinitions.length];
        for (int i = 0; i < fieldDefinitions.length; i++) {
            // A separator takes up no component, but it adds a 20-pixel gap above the next field
            // row.
            if (fieldDefinitions[i][0] == null) {
                // Separator item.
                fields[i] = null;
                gc.insets.top = 20;
            } else {
                // Parameter item.

                // First add a label on the left column.
                gc.anchor = GridBagConstraints.WEST;
                gc.gridwidth = 1;
                gc.gridx = 0;
                gc.weightx = 0;
                // The grid row is the table index plus one, so separator indices leave empty rows
                // and the layout follows the table order.
                gc.gridy = i + 1;
                final Component fieldLabel = new MultiLineLabel(fieldDefinitions[i][0] + ":");
                // The index as name lets showHelp find the help text of this row.
                fieldLabel.setName("" + i);
                fieldLabel.addMouseListener(this);
                fieldLabel.addFocusListener(this);
                fcra.add(fieldLabel, gc);

                // Then add components next to the label.
                gc.gridx = 1;
                gc.gridwidth = 2;

                // Country rows get a short code text field plus a picker. Only the text field goes
                // into fields[i], so a typed code is what gets saved.
                if (fieldDefinitions[i][1].endsWith(".country")) {

                    final TextField cedit = new TextField(3);
                    gc.fill = GridBagConstraints.NONE;
                    gc.gridwidth = 1;
                    fcra.add(cedit, gc);

                    final Choice cpick = new Choice();
                    // The stored code is upper-cased and put in parentheses to match the suffix of
                    // the picker entries, for example "ch" becomes "(CH)".
                    final String ccode = "(" + p.getProperty(fieldDefinitions[i][1], fieldDefinitions[i][2]).toUpperCase() + ")";
                    boolean have = false;
                    // One item is added per array entry, so index j in the array is also the
                    // item's index in the Choice.
                    for (int j = 0; j < KMLook.countryNames.length; j++) {
                        final String s = KMLook.countryNames[j];
                        // An entry ending in " (UU)" is listed without that 5-character suffix,
                        // and it becomes the selection only as long as no code match has been
                        // found.
                        if (s.endsWith(" (UU)")) {
                            cpick.add(s.substring(0, s.length() - 5));
                            if (!have) cpick.select(j);
                        } else {
                            cpick.add(s);
                            // A match sets have, so later " (UU)" entries no longer take the
                            // selection from it.
                            if (s.endsWith(ccode)) {
                                have = true;
                                cpick.select(j);
                            }
                        }
                    }
                    cpick.addItemListener(new ItemListener() {
                        public void itemStateChanged(final ItemEvent ie) {
                            final String s = ((Choice) ie.getSource()).getSelectedItem();
                            if (s.endsWith(")")) {
                                // Picking an entry copies the text between its last parentheses
                                // into the code field in lower case, for example "Name (XY)" gives
                                // "xy". An entry with no code clears the field.
                                cedit.setText(s.substring(s.lastIndexOf('(') + 1, s.lastIndexOf(')')).toLowerCase());
                            } else {
                                cedit.setText("");
                            }
                        }
                    });
                    cpick.setName("" + i);
                    cpick.addKeyListener(keyListener);
                    cpick.addMouseListener(this);
                    cpick.addFocusListener(this);

                    gc.gridx += 1;
                    gc.anchor = GridBagConstraints.EAST;
                    fcra.add(cpick, gc);

                    // The code field is set from the same property as the picker, so both start
                    // out showing the same code.
                    cedit.setText(p.getProperty(fieldDefinitions[i][1], fieldDefinitions[i][2]));

                    fields[i] = cedit;
                } else if (fieldDefinitions[i][1].endsWith(".")) {

                    // Byte-order definition item.
                    gc.fill = GridBagConstraints.NONE;
                    gc.fill = GridBagConstraints.HORIZONTAL;
                    final Choice e = new Choice();
                    e.add("Little Endian / 64-bit Non-Inverted");
                    e.add("Big Endian / 64-bit Non-Inverted");
                    e.add("Little Endian / 64-bit Inverted");
                    e.add("Big Endian / 64-bit Inverted");
                    // Both keys share the row's prefix. Their flags are combined into an index in
                    // the order of the four entries above: bit 1 is big endian and bit 2 is
                    // inverted.
                    final String endianness = p.getProperty(fieldDefinitions[i][1] + "bigEndian", "false");
                    final String inverted64 = p.getProperty(fieldDefinitions[i][1] + "inverted64", "false");
                    int endianflags = 0;
                    // Both "1" and "true" in any case count as set, so bigEndian=true with
                    // inverted64=false selects index 1.
                    if (endianness.equals("1") || endianness.toLowerCase().equals("true")) endianflags |= 1;
                    if (inverted64.equals("1") || inverted64.toLowerCase().equals("true")) endianflags |= 2;
                    e.select(endianflags);
                    e.setName("" + i);
                    e.addKeyListener(keyListener);
                    e.addMouseListener(this);
                    e.addFocusListener(this);
                    fcra.add(e, gc);

                    fields[i] = e;
                } else {

                    // Try to load a default value from settings file.
                    String value = p.getProperty(fieldDefinitions[i][1], fieldDefinitions[i][2]);
                    // releaseDate starts as today's date and is replaced after each signing. It
                    // wins over the stored value unless it is blank.
                    if (fieldDefinitions[i][1].endsWith(".releaseDate")  &&  !releaseDate.trim().equals("")) value = releaseDate;

                    // Final case - regular text input item.
                    gc.fill = GridBagConstraints.HORIZONTAL;
                    gc.weightx = 1.0;
                    // File name rows use a FileChooserPanel. Keys, help and listeners are attached
                    // to its pathField, because that is where the text is typed.
                    if (fieldDefinitions[i][1].endsWith(".fileName")) {
                        final FileChooserPanel e = new FileChooserPanel(super.ownerFrame);
                        fcra.add(e, gc);
                        // The last argument is 1 only for the output file row "finlet.fileName",
                        // and 0 for the input file rows.
                        e.configure(value, fieldDefinitions[i][0] + "...", null, fieldDefinitions[i][1].equals("finlet.fileName") ? 1 : 0);
                        e.pathField.setName("" + i);
                        e.pathField.addKeyListener(keyListener);
                        e.pathField.addMouseListener(this);
                        e.pathField.addFocusListener(this);
                        if (fieldDefinitions[i][1].endsWith(".fcria.fileName")) {
                            // Only the FCRIA input file row gets this listener. A direct call with
                            // null right after the loop applies the rule once to the initial path.
                            e.pathField.addTextListener(fcriaListener = new TextListener() {
                                public boolean enabledFlag = true;
                                public void textValueChanged(final TextEvent tve) {
                                    // The XOR is true exactly when the emptiness of the path and
                                    // enabledFlag agree, so the flag flips only then. An empty
                                    // path disables the other ".fcria." fields, and a non-empty
                                    // path enables them again.
                                    if (e.getPath().equals("") ^ (!enabledFlag)) {
                                        enabledFlag = !enabledFlag;
                                        for (int i = 0; i < fieldDefinitions.length; i++) {
                                            // The chooser itself also has ".fcria." in its
                                            // property name, so it is excluded and always stays
                                            // enabled.
                                            if ((fieldDefinitions[i][0] != null)  &&  (fields[i] != null)  &&  (fields[i] != e)  &&  (fieldDefinitions[i][1].indexOf(".fcria.") >= 0)) {
                                                fields[i].setEnabled(enabledFlag);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                        fields[i] = e;
                    } else {
                        final TextField e = new TextField(30);
                        fcra.add(e, gc);
                        e.setText(value);
                        fields[i] = e;
                    }

                }
                if (fields[i] != null) {
                    // Every non-separator component is named and wired, so a FileChooserPanel gets
                    // this on the panel as well as on its pathField.
                    fields[i].setName("" + i);
                    fields[i].addKeyListener(keyListener);
                    fields[i].addMouseListener(this);
                    fields[i].addFocusListener(this);
                }
                // The gap from a separator applies to one row only.
                gc.insets.top = 0;
            }
        } // for fieldDefinitions

        // Enable or disable the FCRIA fields to match the initial file name.
        fcriaListener.textValueChanged(null);

        // Finish and install panel.
        cardPanel.add(fcra, "FIN");
        pack();
    }


    /**
     * The only public method around: open a FINlet creation dialog.
     *
     * @param tokenFrame The Keyman main window.
     */
    public static void open(final TokenFrame tokenFrame) {
        // Nothing opens unless exactly one suitable certificate is selected.
        final CertItemPanel certificate = tokenFrame.findSingleSelected(4, "private certificate");
        if (certificate == null) return;
        final FinletDialog dlg = new FinletDialog(tokenFrame, null, certificate.cert, "Create Signed FINlet");
        // "FIN" is the card name under which the constructor installs the input panel.
        dlg.showPage("FIN", "", "", 5);
    }


    /**
     * The underlying parameter definition table. Each entry contains the
     * following fields:
     * <OL>
     *     <LI>Display name for this field or {@code null} for a
     *         separator entry before the next field.</LI>
     *     <LI>The name of the underlying {@link Properties} entry.</LI>
     *     <LI>A default value for this definition.</LI>
     *     <LI>A helper message to display when this field gets
     *         the input focus.</LI>
     * </OL>
     */
    public static final String[][] fieldDefinitions = {
            { "FCRA Input File Name", "finlet.fcra.fileName", "fcra.jeff", "A .jeff, .class, .jar or .zip file name." },
            { "Software Issuer ID Country", "finlet.fcra.swIssuer.id.country", "ch", "An ISO 3166-1 alpha-2 country code or decimal number." },
            { "Software Issuer ID Number", "finlet.fcra.swIssuer.id.number", "0x00000000", "A 32-bit decimal, octal or hexadecimal number." },
            { "Release Date", "finlet.fcra.releaseDate", "2007-09-18", "A date in ISO 8601 notation YYYY-MM-DD." },
            { "FCRA ID Country", "finlet.fcra.id.country", "ch", "An ISO 3166-1 alpha-2 country code or decimal number." },
            { "FCRA ID Serial Number", "finlet.fcra.id.serialNumber", "0x0000000000", "A 40-bit decimal, octal or hexadecimal number." },
            { "FCRA Name", "finlet.fcra.name", "DemoFinlet", "Between 8 and 31 visible ASCII characters." },
            { "FCRA Fully Qualified Class Name", "finlet.fcra.className", "demo.DemoFinlet", "Between 8 and 63 visible ASCII characters." },
            { "FCRA Version", "finlet.fcra.version", "0.0.0", "A version number between 0.0.0 and 99.99.99." },
            { "Persistent Memory Size", "finlet.fcra.persistentMemSize", "0", "Number of Bytes between 0 and 4096." },
            { null },
            { "FCRIA Input File Name", "finlet.fcria.fileName", "", "An optional .jeff, .class, .jar or .zip file name." },
            { "FCRIA ID Country", "finlet.fcria.id.country", "ch", "An ISO 3166-1 alpha-2 country code or decimal number." },
            { "FCRIA ID Serial Number", "finlet.fcria.id.serialNumber", "0x0000000000", "A 40-bit decimal, octal or hexadecimal number." },
            { "FCRIA Fully Qualified Class Name", "finlet.fcria.className", "demo.DemoIdFinlet", "Between 8 and 63 visible ASCII characters." },
            { "FCRIA Version", "finlet.fcria.version", "0.0.0", "A version number between 0.0.0 and 99.99.99." },
            { null },
            { "JEFF Integer Byte Order", "jeff.order.int.", null, "Used for .class, .jar or .zip input files only." },
            { "JEFF Float Byte Order", "jeff.order.float.", null, "Used for .class, .jar or .zip input files only." },
            { "JEFF File Version", "jeff.fileVersion", "0.0", "A version number between 0.0 and 255.255. Used for .class, .jar or .zip files only." },
            { null },
            { "FINlet Output File Name", "finlet.fileName", "finlet.fin", "A .fin file name." }
    };

}   // FinletDialog
