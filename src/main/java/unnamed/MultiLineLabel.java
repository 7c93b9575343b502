/*
 * Draws text split at newline characters, one row per line, with each row aligned left, center or
 * right and the whole block centered vertically. setText splits the text into lines. updateMetrics
 * measures the line height and the width of each line from the current font, and paint and the
 * size methods rely on these. The minimum size is the widest line by max(minLines, line count)
 * rows.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Label;

public class MultiLineLabel extends Canvas {
	/**
	 * The number of rows reserved in the size even when the text has fewer lines.
	 */
	private int minLines;

	private String[] lines;

	private int[] lineWidths;

	private int lineHeight;

	private int ascent;

	private int maxWidth;

	private String text = "";
	private int alignment = Label.LEFT;

	public void setText(String t) {
		if (t == null)
			t = "";
		text = t;
		lines = null;
		int length = t.length();
		int start = 0;
		int count = 0;
		// The first pass counts the lines, the second pass stores them.
		do {
			int end;
			// The first pass only counts newlines, then allocates lines and lineWidths together.
			// The second pass stores each line and finally the tail. "a\nb" gives ["a", "b"],
			// "a\n" gives ["a", ""], and empty text gives one empty line.
			if (start >= length || (end = t.indexOf('\n', start)) < 0) {
				if (lines == null) {
					lines = new String[count + 1];
					lineWidths = new int[count + 1];
					start = 0;
					count = 0;
				} else {
					lines[count] = t.substring(start, length);
					updateMetrics();
					repaint();
					return;
				}
			} else {
				if (lines == null) {
					count++;
				} else
					lines[count++] = t.substring(start, end);
				start = end + 1;
			}
		} while (true);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		// The first baseline is the ascent plus half the spare height. A height of 40 with 2 lines
		// of 15 starts at ascent + 5.
		int i = ascent + (d.height - lines.length * lineHeight) / 2;
		for (int j = 0; j < lines.length; j++) {
			int k = 0;
			switch (alignment) {
			case Label.LEFT:
				k = 0;
				break;

			case Label.CENTER:
			// Any alignment other than LEFT or RIGHT is centered.
			default:
				k = (d.width - lineWidths[j]) / 2;
				break;

			case Label.RIGHT:
				k = d.width - lineWidths[j];
				break;
			}
			g.drawString(lines[j], k, i);
			i += lineHeight;
		}
	}

	public Dimension getPreferredSize() {
		return getMinimumSize();
	}

	public Dimension getMinimumSize() {
		return new Dimension(maxWidth, Math.max(minLines, lines.length)
				* lineHeight);
	}

	public void addNotify() {
		super.addNotify();
		updateMetrics();
	}

	public void setFont(Font font) {
		super.setFont(font);
		updateMetrics();
		repaint();
	}

	private synchronized void updateMetrics() {
		Font font = getFont();
		// Without a font the old metrics stay as they are. addNotify and setFont call this again
		// later.
		if (font == null) {
			return;
		}
		FontMetrics fontmetrics = getFontMetrics(font);
		lineHeight = fontmetrics.getHeight();
		ascent = fontmetrics.getAscent();
		maxWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			lineWidths[i] = fontmetrics.stringWidth(lines[i]);
			maxWidth = Math.max(maxWidth, lineWidths[i]);
		}
	}

	public MultiLineLabel(int minLines) {
		this("", Label.LEFT);
		this.minLines = minLines;
	}

	public MultiLineLabel() {
		this("", Label.LEFT);
	}

	public MultiLineLabel(String theText) {
		this(theText, Label.LEFT);
	}

	public MultiLineLabel(String theText, int alignment) {
		setText(theText);
		setFont(com.ibm.km.KMLook.normalFont);
		updateMetrics();
		this.alignment = alignment;
	}

	/**
	 * Sends mouse events on the text to the button, so clicking the label acts on it.
	 */
	public MultiLineLabel(String label, int alignment, ImageButton clickItem) {
		this(label, alignment);
		addMouseListener(clickItem);
	}
}
