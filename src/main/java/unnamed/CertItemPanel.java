package unnamed;

import com.ibm.km.KMLook;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;
import java.util.Date;

//****************************************  CertItemPanel  ****************************************
/** Certificate entry in the list of item panels. Contains the info part of the entry;
* {@link #setState}() and {@link #refresh}() update its colors and its state icon.
*/
public class CertItemPanel extends MultiLineLabel
{
   public ImageButton iconLabel;
   public TokenFrame app; //needed to call back for updates in status line
   public int index;
   public Certificate2 cert; //bound to single certificate
   public int groupMask; //computed in refresh(), defines the group memberships in an OR-compound int
   /**
    * Bit 0 is focus or hover highlight and bit 1 is selection.
    */
   public int state; //the visual state bits, index into the color tables
   public String name, base36Id;
   public CertDetailsDialog detailDialog;
   public CrlDetailsDialog crlDialog;
   public String issuerText, statusText;

   //SELFMETHODS*********************************

   /** Changes the state bits and the respective display colors. Adjusts
   * {@code selectedCount} when the selection bit changes.
   */
   public void setState (int state)
   {
      // Adds the change in bit 1: going from 0 to 2 adds 1, and going from 3 to 1 subtracts 1.
      app.selectedCount += (state >> 1 & 1) - (this.state >> 1 & 1);
      Color[] backgrounds = KMLook.backgroundColors;
      this.state = state;
      setBackground (backgrounds[state]);
      setForeground (KMLook.foregroundColors[state]);
      repaint();
   }

   /** Displays a dialog with details on the certificate bound to this item.
   */
   public synchronized void showDetails (Window centerOn, int offset)
   {
      // Status 5 marks key items, which have no details.
      if (cert.status == 5)
         NoteDialog.showNote (app, null, KMLook.attentionImage, "No Details", "No details available for key items.");
      else
      {
         // Each item keeps one details dialog and shows it again on later requests.
         if (detailDialog == null)
         {
            detailDialog = new CertDetailsDialog (this);
            detailDialog.centerOn (centerOn, offset);
         }
         detailDialog.show();
      }
   }

   /**
    * Removes this item from the list container and closes any open dialogs with -1.
    */
   public void removeFromList()
   {
      app.itemList.container.remove (iconLabel);
      app.itemList.container.remove (this);
      if (detailDialog != null)
         detailDialog.closeWithResult (-1);
      if (crlDialog != null)
         crlDialog.closeWithResult (-1);
   }

   /** Rebuilds the text label, computes the state icon index,
   * recomputes the certificate group membership, and updates the state icon.
   */
   public void refresh()
   {
      setText (name = SslUtil.describeCertEntry (cert));

      if (detailDialog != null)
      {
         // Open dialogs are rebound to this item so they show the refreshed certificate.
         detailDialog.owner = this;
         detailDialog.refresh();
      }
      if (crlDialog != null)
      {
         crlDialog.owner = this;
         crlDialog.buildPages();
      }

      int iconIndex = 0;
      Date[] validity = cert.getValidity();
      if (validity != null)
      {
         long remaining = validity[1].getTime() - System.currentTimeMillis();
         // Revoked or expired adds 1, which picks the red variant of the icon pair.
         if (cert.findRevocation() || remaining < 0)
            iconIndex = 1; //red
         issuerText = "Issuer: " + SslUtil.describeNames (null, cert.getIssuer());
         statusText = "";
         // 100130816 ms is about 27.8 hours. At 24 hours or less only a status text is shown.
         // Between that and about 27.8 hours the time left is appended to the issuer text.
         if (remaining < 100130816L)
         {
            if (remaining <= 24L * 3600 * 1000)
               statusText = remaining <= 0 ? "Expired!" : "Almost expired!";
            else
               issuerText += ("\nValid for " + SslUtil.formatTimeLeft (remaining));
         }
      }
      else
         statusText = issuerText = "";

      groupMask = app.token.getFlags (cert);

      // Picks the even base of an icon pair from 0 to 10, checked in this order. Adding the red
      // offset gives icon indexes 0 to 11.
      int state = cert.status == 5 ? 0 :
         cert.status == 2 ? 2 :
         (groupMask & 1) != 0 ? 4 :
         (groupMask & 0x10) != 0 ? 6 :
         (groupMask & 2) != 0 ? 8 : 10;
      iconIndex += state;
      if (iconLabel.image != KMLook.iconImages12x24[iconIndex])
      {
         iconLabel.image = KMLook.iconImages12x24[iconIndex];
         iconLabel.repaint();
      }
   }

   /** Sets or clears the focused state of this item and notifies the main application
   * about it.
   */
   public void setFocused (boolean value)
   {
      // Only bit 0 changes, so the selection bit is kept.
      state &= ~1;
      state += (value ? 1 : 0);
      setBackground (KMLook.backgroundColors[state]);
      setForeground (KMLook.foregroundColors[state]);
      repaint();
      app.setStatus (value ? issuerText : "", value ? statusText : "");
   }

   public void activate (boolean doubleClick)
   {
      if (doubleClick)
      {
         // A double action always selects. A single action toggles the selection.
         setState (state|2);
         app.updateSelectionStatus();
         showDetails (app, 0);
      }
      else
      {
         setState (state^2);
         app.updateSelectionStatus();
      }
   }

   //INTERFACE METHODS***************************

   public boolean isFocusTraversable()
   {
      return true;
   }

   //MAINTENANCE*********************************

   public CertItemPanel (final TokenFrame app, final Certificate2 cert)
   {
      this.app = app;
      this.cert = cert;
      // The SHA-1 fingerprint is read as a two's complement integer and printed in base 36.
      base36Id = new BigInteger (cert.computeDigest (Certificate2.HASH_SHA1)).toString (Character.MAX_RADIX);
      // refresh() below replaces this icon if the certificate calls for a different one.
      iconLabel = new ImageButton (KMLook.iconImages12x24[8]);
      refresh();
      final CertItemPanel item = this;
      //activation: enter and space
      addKeyListener (new KeyAdapter()
      {
         public void keyPressed (KeyEvent e)
         {
            // Enter acts like a double click and space like a single click.
            if (e.getKeyCode() == ' ' || e.getKeyCode() == '\n')
               item.activate (e.getKeyCode() == '\n');
         }
      });
      //focus highlighting
      addFocusListener (new FocusAdapter()
      {
         public void focusGained (FocusEvent e)
         {
            item.setFocused (true);
         }
         public void focusLost (FocusEvent e)
         {
            item.setFocused (false);
         }
      });
      //activation: mouse hovering
      addMouseListener (new MouseAdapter()
      {
         private long lastPress;
         public void mouseEntered (MouseEvent e)
         {
            // Enter sets bit 0; exit clears it unless the item has the focus.
            item.setBackground (KMLook.backgroundColors[item.state |= 1]);
            item.setForeground (KMLook.foregroundColors[item.state]);
            item.repaint();
            app.setStatus (item.issuerText, item.statusText);
         }
         public void mouseExited (MouseEvent e)
         {
            item.setBackground (KMLook.backgroundColors[item.state = item.state & ~1 | (item.hasFocus() ? 1 : 0)]);
            item.setForeground (KMLook.foregroundColors[item.state]);
            item.repaint();
            app.setStatus ("", "");
         }
         public void mousePressed (MouseEvent e)
         {
            long now = System.currentTimeMillis();
            // A press within 200 ms of the last one, or with the middle or right button, opens the
            // details.
            if (now - lastPress < 200L || (e.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) != 0)
            {
               item.setState (item.state|2);
               app.updateSelectionStatus();
               showDetails (app, 0);
            }
            else
            {
               item.setState (item.state^2);
               app.updateSelectionStatus();
            }
            lastPress = now;
         }
      });
   }
}
