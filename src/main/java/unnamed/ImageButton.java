package unnamed;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Shows either one fixed image or images[state]. Bit 0 of state means the mouse is over the button
 * and bit 1 means it is selected, so images needs four entries.
 */
public class ImageButton extends Canvas implements MouseListener, Labeled {
	public static final Insets NO_MARGIN = new Insets(0, 0, 0, 0);

	/** The image used if an image is shown (no state). */
	public Image image;

	/** The images to be used (per state). */
	public Image images[];

	/** If this image is a member of a group, this are the group members. */
	public ImageButton group[];

	/** The index of this group member in the {@link #group} array. */
	public int groupIndex = -1;

	/**
	 * The state if there is no image. Value 0 means: normal, 1: mouse entered,
	 * 2: selected, 3: mouse entered and selected
	 */
	public int state = 0;

	/** The listener that gets notified in case of mouse clicks. */
	public ActionListener listener;

	/** A multi-line label in case of mouse entered. */
	public MultiLineLabel statusLabel;

	/** The label when the mouse enters the button. */
	public String label;

	/** The minimum size. */
	public Dimension size = new Dimension();

	/** The margin until the image starts. */
	public Insets margin = NO_MARGIN;

	/** This image has the focus. */
	public boolean focused;

	private int[] arrowX = new int[3];

	private int[] arrowY = new int[3];

	//
	// Labeled implementation
	//

	/**
	 * Get the label shown when the mouse enters the button.
	 */
	public String getLabel() {
		return label;
	}

	//
	// Component implementation
	//

	public boolean isFocusTraversable() {
		// A button with a single fixed image does not take the input focus;
		// a button with state images does.
		return isEnabled() && image == null;
	}

	//
	// MouseListener implementation
	//

	public void mousePressed(MouseEvent event) {
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mouseReleased(MouseEvent event) {
		if (!isEnabled() || image != null)
			return;
		// Switch to the next image if there is no image.
		int nextState = (state + 2) % images.length;
		if (group == null)
			setState(nextState);
		else {
			// In a group a click never deselects. If the selected bit ended up clear, it is set
			// again, so 3 stays 3.
			if ((nextState & ~1) == 0)
				nextState += 2;
			setState(nextState);
		}
		if (listener != null) {
			// Finds and caches this button's position by scanning the group from the end. The scan
			// only stops if this button is in the group.
			if (groupIndex < 0 && group != null) {
				groupIndex = group.length;
				while (group[--groupIndex] != this) {
				}
			}
			// The event may be null when the button is triggered by the keyboard. Modifiers are
			// then 0.
			listener.actionPerformed(new ActionEvent(this,
					1999, null,
					event == null ? 0 : event.getModifiers()));
		}
	}

	public void mouseEntered(MouseEvent event) {
		if (!isEnabled()) {
			if (statusLabel != null)
				statusLabel.setText("");
			return;
		}
		// Do not change the selected state.
		state |= 1;
		if (image == null)
			repaint();
		if (statusLabel != null)
			statusLabel.setText(label);
	}

	public void mouseExited(MouseEvent event) {
		if (!isEnabled()) {
			if (statusLabel != null)
				statusLabel.setText("");
			return;
		}
		state &= ~1;
		if (image == null)
			repaint();
		if (statusLabel != null)
			statusLabel.setText(label);
	}

	//
	// ImageButton methods
	//

	/**
	 * Set the image to be shown. In this case, the image button has no status.
	 */
	public void setImage(Image img) {
		image = img;
		repaint();
	}

	/**
	 * Set the image button state and update the group, if necessary.
	 */
	public void setState(int newState) {
		state = newState;
		// Clear the selection of the other group members.
		if (group != null) {
			for (int j = 0; j < group.length; j++) {
				ImageButton ib = group[j];
				// Other members lose their selected bit but keep their hover bit.
				if (ib != this && (ib.state & ~1) != 0) {
					ib.state &= 1;
					ib.repaint();
				}
			}
		}
		if (image == null)
			repaint();
	}

	//
	// Canvas implementation
	//

	public synchronized void paint(Graphics g) {
		// One thread may call this method.
		Image img = image != null ? image : images[state];
		g.drawImage(img, margin.left, margin.top, this);
		if (image == null && focused) {
			int w = img.getWidth(this);
			int h = img.getHeight(this);
			g.setColor(Color.black);
			// Draws a small triangle of 4 pixels at the top-left image corner to mark focus.
			arrowX[0] = margin.left;
			arrowY[0] = margin.top;
			arrowX[1] = margin.left + 4;
			arrowY[1] = margin.top;
			arrowX[2] = margin.left;
			arrowY[2] = margin.top + 4;
			g.fillPolygon(arrowX, arrowY, arrowX.length);
		}
	}

	public java.awt.Dimension getMinimumSize() {
		return size;
	}

	public java.awt.Dimension getPreferredSize() {
		return size;
	}

	/**
	 * Set the margin.
	 */
	public void setMargin(Insets theMargin) {
		margin = theMargin;
		// Compute the minimum panel size.
		int i = 0, w = 0, h = 0;
		// With state images the size is the largest width and height over all of them, so images
		// must not be empty. Image.getWidth gives -1 while the width is not yet known.
		if (images == null) {
			w = image.getWidth(this);
			h = image.getHeight(this);
		} else
			do {
				w = Math.max(images[i].getWidth(this), w);
				h = Math.max(images[i].getHeight(this), h);
			} while (++i < images.length);
		// The same size object is returned by getMinimumSize and getPreferredSize, and it is
		// updated in place.
		size.width = w + margin.left + margin.right;
		size.height = h + margin.top + margin.bottom;
	}

	//
	// Constructor methods
	//

	/**
	 * Constructor for an image button without any status.
	 */
	public ImageButton(Image img) {
		this.image = img;
		setMargin(NO_MARGIN);
	}

	/**
	 * Constructor for an image button with state images.
	 * 
	 * @param statusLabel
	 *            (MultiLineLabel) The label that shows the text when the mouse
	 *            enters this button.
	 * @param label
	 *            (String) The text to be shown when the mouse enters this
	 *            button.
	 */
	public ImageButton(Image images[], MultiLineLabel statusLabel, String label,
			ImageButton group[], ActionListener listener) {
		this.images = images;
		this.statusLabel = statusLabel;
		this.label = label;
		this.group = group;
		this.listener = listener;
		addMouseListener(this);
		setMargin(NO_MARGIN);
		// Used by the anonymous listeners below.
		final ImageButton self = this;
		addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				self.focused = true;
				self.repaint();
			}

			public void focusLost(FocusEvent e) {
				self.focused = false;
				self.repaint();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				int key = e.getKeyCode();
				// Space or Enter acts like a mouse release, with a null event.
				if (key == ' ' || key == '\n') {
					e.consume();
					self.mouseReleased(null);
				}
			}
		});
		if (label != null)
			HoverTip.attach(this);
	}

}
