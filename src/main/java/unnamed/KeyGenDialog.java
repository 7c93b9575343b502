/*
 * Wizard dialog that asks for a key algorithm and size, then creates the key on a background
 * thread. generate builds the dialog, shows the choice page "K" and, once showPage returns, shows
 * a note if the thread stored an error. handlePage switches to the waiting page "W" and, for DSA
 * with a selection, takes parameters from the single selected item. It then starts a thread that
 * calls token.createKey and closes the dialog with 1 on success or -1 on failure.
 */
package unnamed;

import com.ibm.km.KMLook;

import java.awt.CardLayout;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;

public class KeyGenDialog extends WizardDialog
{
   public TokenFrame app;
   public Choice algorithmChoice, sizeChoice;
   public Exception error;

   /**
    * Returns -1 when the DSA selection is rejected. Otherwise it returns 0 right after starting
    * the thread, and the thread ends the dialog through closeWithResult.
    */
   public int handlePage (String name, String message, Object param, int action)
   {
      ((CardLayout) cardPanel.getLayout()).show (cardPanel, "W");
      final KeyGenDialog self = this;
      final boolean rsaFlag = algorithmChoice.getSelectedItem().equals ("RSA");
      byte[] dsaParams = null;
      // Parameters are read from a selection only for DSA and only when something is selected;
      // otherwise paramsCopy stays null.
      if (!rsaFlag && app.selectedCount > 0)
      {
         CertItemPanel item = app.findSingleSelected (-1, "DSA certificate");
         // A null result from findSingleSelected ends the page with -1 and no key is made.
         if (item == null)
            return -1;
         else if (item.cert.keyKind != 0)
         {
            NoteDialog.showNote (app, null, KMLook.attentionImage,
               "Wrong Item Selection", "The selected item does not contain DSA parameters.");
            return -1;
         }
         else
            dsaParams = item.cert.getEncoded();
      }
      // The thread below can capture only a final local, so the parameters are copied into one.
      final byte[] paramsCopy = dsaParams;
      new Thread()
      {
         public void run()
         {
            try
            {
               // The first argument is 1 for RSA and 0 for DSA; the size text is parsed, so "1024"
               // becomes 1024.
               self.app.token.createKey (
                  rsaFlag ? 1 : 0,
                  Integer.parseInt (self.sizeChoice.getSelectedItem()), paramsCopy, null);
               self.closeWithResult (1);
            }
            catch (Exception e)
            {
               // error is set before closing so that generate finds it after showPage returns.
               self.error = e;
               self.closeWithResult (-1);
            }
         }
      }.start();
      return 0;
   }

   private KeyGenDialog (TokenFrame app)
   {
      super (app, null, "Generate Key", true, "Generating New Key", "", false);
      this.app = app;
      GridBagConstraints gridC = new GridBagConstraints();

      //build 1st page
      Panel gridPanel = new Panel (new GridBagLayout());

      gridC.gridy = 0; gridC.gridx = 0;
      gridC.insets.bottom = 10;
      gridPanel.add (new MultiLineLabel ("Generate a new RSA key with strength: "), gridC);
      gridC.gridy = 1;
      gridC.insets.bottom = 0;
      Panel panel = new Panel (new FlowLayout());
      panel.add (algorithmChoice = new Choice());
      panel.add (sizeChoice = new Choice());
      gridPanel.add (panel, gridC);
      algorithmChoice.add ("RSA");
      algorithmChoice.add ("DSA");
      sizeChoice.add ("4096");
      sizeChoice.add ("2048");
      sizeChoice.add ("1536");
      sizeChoice.add ("1024");
      sizeChoice.add ("768");
      sizeChoice.add ("512");
      // 1024 is preselected among the six sizes.
      sizeChoice.select ("1024");

      // "K" and "W" are the card names that generate and handlePage pass to showPage and show.
      cardPanel.add (gridPanel, "K");

      //build 2nd page
      gridPanel = new Panel (new GridBagLayout());

      gridC.gridy = 0; gridC.gridx = 0;
      gridPanel.add (new MultiLineLabel ("Key is being generated...\nThis might take a while."), gridC);
      gridC.gridy = 1;
      gridC.insets.top = 10;
      gridPanel.add (new ImageButton (KMLook.keyForgeImage), gridC);

      cardPanel.add (gridPanel, "W");
      pack();
   }

   //ACTION**********************************************************************

   public static int generate (TokenFrame app)
   {
      KeyGenDialog d = new KeyGenDialog (app);
      int res = d.showPage ("K", "", null, 5);
      if (d.error != null)
         NoteDialog.showNoteWithError (app, d, KMLook.slipperyImage,
            "Key Generation Failed", "Generation of key was not successful.", d.error);
      return res;
   }
}
