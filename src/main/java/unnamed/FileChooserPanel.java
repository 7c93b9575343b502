package unnamed;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class FileChooserPanel extends Panel {

    public TextField pathField;
    public FileDialog fileDialog;
    public Button browseButton;
    public Label pathLabel;
    public String title;
    public int mode;
    
    public String getPath() {
        return pathField.getText();
    }

    public void setPath(String path) {
        pathField.setText(path);
        try {
	        // Puts the caret at the end so a long path shows its file name; the exception is
	        // ignored and the text stays set.
	        pathField.setCaretPosition(path.length());
	    }
	    catch (IllegalComponentStateException e) {}
    }

    public void setLabelText(String labelText) {
        if (labelText == null) {
            // Removal is not undone: a later non-null call sets text on the detached label without
            // adding it back.
            remove(pathLabel);
        }
        else {
            pathLabel.setText(labelText);
        }
    }

    /**
     * Title and mode are read by the Browse handler at each click, so until this runs title is
     * null and mode is 0, which is FileDialog.LOAD.
     */
    public void configure(String path, String title, String label, int mode) {
        setPath(path);
        setLabelText(label);
        this.title = title;
        this.mode = mode;
    }

    public void configureWithListener(String path, String title, String label, int mode, ImageButton listener) {
        configure(path, title, label, mode);
        // The listener also receives mouse events on the label.
        pathLabel.addMouseListener(listener);
    }

    public FileChooserPanel(Frame parent) {
    
        super();
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        this.pathLabel = new Label();
        this.pathField = new TextField(30);
        this.fileDialog = new FileDialog(parent);

        this.browseButton = new Button("Browse");
        this.browseButton.addActionListener(new ActionListener() {
            final FileChooserPanel panel = FileChooserPanel.this;
            public void actionPerformed(ActionEvent ae) {
            	FileDialog dialog = panel.fileDialog;
				String path;
				if ((path = panel.pathField.getText()) != null) {
				    // Splits at the last '/' or, failing that, the last '\': "C:\keys\a.kdb" gives
				    // directory "C:\keys\" and file "a.kdb"; a bare name uses directory ".".
				    int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            String dir, file;
                            if (pos >= 0) {
                                dir = path.substring(0, pos + 1);
                                file = path.substring(pos + 1);
                            }
                            else {
                                dir = ".";
                                file = path;
                            }
                            // On systems whose separator is '\', forward slashes in the directory
                            // are converted.
                            if (File.separatorChar == '\\') {
                                dir = dir.replace('/', '\\');
                            }
                            dialog.setDirectory(dir);
				    dialog.setFile(file);
				}
            	dialog.setTitle(title);
				dialog.setMode(mode);
				dialog.show();
				String file;
				// getFile returns null when the dialog is cancelled, leaving the field unchanged.
				if ((file = dialog.getFile()) != null) {
                	panel.setPath(dialog.getDirectory() + file);
                }
                pathField.requestFocus();
            }
        });

        // Row 0: the label spans both columns; row 1: the field stretches in column 0 and the
        // button keeps its natural size in column 1.
        c.gridy = 0;
        c.gridx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.gridwidth = 2;
        add(pathLabel, c);

        c.gridwidth = 1;
        c.gridy = 1;
        add(pathField, c);
        c.gridx = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        add(browseButton, c);
    
    }

}
