/*
 * Fixed-size bar painted blue up to fillWidth and white after it, with a label on top. setProgress
 * sets the fill directly; start(duration) records start and end times instead, and a thread
 * repaints every 150 ms while paint computes the fill from elapsed time, until endTime returns to
 * 0.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

public class ProgressBar extends Panel {

    private int fillWidth;
    private long startTime;
    private long endTime;
    private String label;
    private Dimension barSize;
    /**
     * Ascent of the small font, used as the label's baseline offset from the top.
     */
    private int ascent = getFontMetrics(KMLook.smallFont).getAscent();
    private Thread animator;

    public Dimension getMinimumSize() {
        return barSize;
    }

    public Dimension getPreferredSize() {
        return barSize;
    }

    /**
     * Only records the size reported as minimum and preferred; the superclass resize is not
     * called.
     */
    public void setSize(Dimension d) {
        this.barSize = d;
    }

    /**
     * Skips the background clear of the default update, since paint covers the area itself.
     */
    public synchronized void update(Graphics g) {
        paint(g);
    }
    
    public synchronized void paint(Graphics g) {
        long time = System.currentTimeMillis();
        Dimension d = getSize();

        if (startTime != 0) {
            // E.g. start 1000, end 3000, now 2000, width 200: 0.5 + 0.5 × 200 gives 100.
            this.fillWidth = (int)(0.5 + (time - startTime) / (double)(endTime - startTime) * d.width);
        }

        g.setColor(Color.blue);
        g.fillRect(0, 0, fillWidth, barSize.height);
        g.setColor(Color.white);
        g.fillRect(fillWidth, 0, d.width, barSize.height);

        g.setColor(Color.black);
        g.drawString(label, 2, 2 + ascent);

        if ((startTime != 0) && (time >= endTime)) {
            startTime = endTime = 0; // once: the wizard's overrides of reset() show a modal note
            reset();
        }
    }

    public synchronized void setProgress(double fraction) {
        Dimension d = getSize();
        // E.g. 0.333 of 200 rounds to 67; the result is clamped to 0..width and repaints only on
        // change.
        int width = (int)(0.5 + fraction * d.width);
        if (width < 0) {
            width = 0;
        }
        if (width > d.width) {
            width = d.width;
        }
        if (width != this.fillWidth) {
            this.fillWidth = width;
            repaint();
        }
    }

    // after duration milliseconds, fill should be complete
    public synchronized void start(int duration) {
        // Zero stops any animation: endTime 0 ends the animator loop.
        if (duration == 0) {
            fillWidth = 0;
            startTime = endTime = 0;
        }
        else {
            startTime = System.currentTimeMillis();
            endTime = startTime + duration;
            animator = new Thread() {
                public void run() {
                    while (endTime != 0) {
                        repaint();
                        try {
                            sleep(150);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            };
            animator.start();
            repaint();
        }
    }

    /**
     * Setting endTime to 0 also ends the animator thread's loop.
     */
    public void reset() {
        fillWidth = 0;
        startTime = endTime = 0;
    }

    public synchronized void setLabel(String label) {
        this.label = label;
        repaint();
    }

    public ProgressBar() {
        this(200);
    }

    public ProgressBar(int width) {
        label = "";
        barSize = new Dimension(width, 4 + getFontMetrics(KMLook.smallFont).getHeight());
        setBackground(Color.white);
    }
}
