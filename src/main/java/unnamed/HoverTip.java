/*
 * One shared tip window follows the mouse over attached components. Mouse handlers record the
 * hovered component, the tip position and two timestamps in static fields, all guarded by the lock
 * on times; a daemon thread wakes every 200 ms under that lock to show or hide the tip from those
 * values. Every attached component must implement Labeled, as the thread casts it to read the
 * text.
 */
package unnamed;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class HoverTip extends Window implements Runnable, MouseListener, MouseMotionListener {

    /**
     * times[0] is when the mouse last entered or moved, or when a tip timed out; times[1] is 0
     * while waiting to show, the show time while shown, and 1 after a timeout, which keeps the tip
     * hidden until a move or entry resets it to 0.
     */
    private static long[] times = new long[2];
    private static Component hovered;
    private static Point position;
    private static MultiLineLabel renderer;
    public static HoverTip instance;

    /**
     * The one tip window: shows the label of the hovered component after 2 s still, for 10 s.
     * Entering the tip itself, or leaving the component, hides it.
     */
    public HoverTip(Frame owner) {
        super(owner);
        add(renderer = new MultiLineLabel(1));
        renderer.setBackground(com.ibm.km.KMLook.highlightColor);
        addMouseListener(this);
        // A daemon thread does not keep the JVM running once other threads end.
        Thread watcher = new Thread(this, "HoverTip");
        watcher.setDaemon(true);
        watcher.start();
    }

    public void run() {
        while (true) {
            synchronized (times) {
                try {
                    times.wait(200);
                }
                catch (InterruptedException e) {
                }
                // A button whose window closed under the mouse gets no exit event.
                if (hovered != null && !hovered.isShowing())
                    mouseExited(null);
                // E.g. an entry at t=1000 ms shows the tip on the first poll after t=3000 ms.
                if (System.currentTimeMillis() - times[0] > 2000L) {
                    if (hovered != null) {
                        if (times[1] == 0L) {
                            renderer.setText(((Labeled)hovered).getLabel());
                            // pack measures again only an invalid window (the last tip's size stays)
                            renderer.invalidate();
                            instance.setLocation(position);
                            instance.pack();
                            instance.show();
                            instance.toFront();
                            times[1] = System.currentTimeMillis();
                        }
                        else if (System.currentTimeMillis() - times[1] > 10000L) {
                            times[0] = System.currentTimeMillis();
                            times[1] = 1;
                            instance.hide();
                        }
                    }
                }
            }
        }
    }

    public static void attach(Component c) {
        synchronized (times) {
            // Made on first use; without a display no tip can show.
            if (instance == null && !GraphicsEnvironment.isHeadless())
                instance = new HoverTip(WizardDialog.sharedFrame);
        }
        // In headless mode instance stays null, and AWT ignores a null listener, so the component
        // gets no tip.
        c.addMouseListener(instance);
        c.addMouseMotionListener(instance);
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        synchronized (times) {
            if (e.getSource() == instance) {
                hovered = null;
                instance.hide();
            }
            else {
	            times[0] = System.currentTimeMillis();
	            times[1] = 0L;
	            hovered = (Component)e.getSource();
	            // Where the tip shows if no move follows.
	            position = hovered.getLocationOnScreen();
	            // The tip sits 15 px right of and 5 px below the cursor: component at (100,200)
	            // and cursor at (10,4) give (125,209).
	            position.translate(e.getX() + 15, e.getY() + 5);
            }
        }
    }

    /**
     * Also called from run with a null event; the lock is reentrant, so that call from inside the
     * synchronized block does not block.
     */
    public void mouseExited(MouseEvent e) {
        synchronized (times) {
            hovered = null;
            instance.hide();
        }
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        synchronized (times) {
            // Only moves over the hovered component count; each hides the tip and restarts the 2 s
            // wait, so the tip shows once the mouse rests.
            if (hovered != e.getSource()) {
                return;
            }
            times[0] = System.currentTimeMillis();
            times[1] = 0L;
            instance.hide();
            position = hovered.getLocationOnScreen();
            position.translate(e.getX() + 15, e.getY() + 5);
        }
    }

}
