package unnamed;

import com.ibm.km.KMLook;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

//-----------------------------------------------------------------------------
// A wizard dialog: a header text, a card panel of pages, and a footer with a
// message text and the previous, cancel, finish and next buttons.
//-----------------------------------------------------------------------------

public class WizardDialog extends Dialog
  implements ActionListener
{
  //---------------------------------------------------------------------------
  // Shared screen-sized frame used as owner when no frame is given.

  static public java.awt.Frame sharedFrame = new java.awt.Frame();

  /**
   * The shared frame covers the screen from (0, 0), so a dialog without an owner frame centers on
   * the screen.
   */
  static
  {
    sharedFrame.pack();
    sharedFrame.setSize(sharedFrame.getToolkit().getScreenSize());
    sharedFrame.setLocation(0, 0);
    sharedFrame.setIconImage(KMLook.logoImage);
  }

  //---------------------------------------------------------------------------
  // Panel with a card for each page.

  public Panel cardPanel;

  //---------------------------------------------------------------------------
  // Holds the back, cancel, and next/finish buttons.

  public ImageButton previousButton, cancelButton, nextButton, finishButton;

  public MultiLineLabel helpLabel; // Header text
  public MultiLineLabel footerLabel; // Footer message

  //---------------------------------------------------------------------------
  // Owner frame of the dialog.

  public Frame ownerFrame;

  //---------------------------------------------------------------------------
  // The window the dialog is centered on.

  public Window ownerWindow;

  //---------------------------------------------------------------------------
  // Context object of the current page.

  public Object pageData;

  //---------------------------------------------------------------------------
  // Card key of the current page.

  public String pageName;

  //---------------------------------------------------------------------------
  // Message of the current page.

  public String pageMessage;

  //---------------------------------------------------------------------------
  // Result the dialog was closed with.

  public int result;

  //---------------------------------------------------------------------------
  // Stores the result, resets the button states and disposes the dialog.
  // Waiting threads are notified if the dialog is not modal.
  //
  // @param RESULT Result of the dialog.

  public void
  closeWithResult(final int RESULT)
  {
    // Only the result and notifyAll hold the monitor: dispose() waits for the event thread, which
    // may itself wait for this monitor. For a non-modal dialog, this wakes threads waiting on it.
    synchronized (this) { result = RESULT; }

    finishButton.state =
    cancelButton.state =
    nextButton.state =
    previousButton.state = 0;

    dispose();
    if (!isModal())
      synchronized (this) { notifyAll(); }
  }

  /**
   * Synchronized so that a waiting thread sees the result stored by closeWithResult.
   */
  public synchronized int getResult() { return result; }

  //---------------------------------------------------------------------------
  // Handles clicks on the navigation buttons.

  public void
  actionPerformed(final ActionEvent E)
  {
    try
    {
      if (!(E.getSource() instanceof ImageButton))
        return;

      final ImageButton IMGBTN = (ImageButton)E.getSource();

      // Result codes: -1 for cancel or an internal failure, -2 for closing the window.
      if (IMGBTN == cancelButton)
      {
        closeWithResult(-1);
        return;
      }

      if (IMGBTN == finishButton || IMGBTN == nextButton)
      {
        setBusy(true);

        // A result of 0 keeps the dialog open, and handlePage decides which page comes next, for
        // instance by calling showPage. If handlePage throws, the catch below closes the dialog
        // with -1.
        final int ACTION = handlePage(
          pageName,
          pageMessage,
          pageData,
          (IMGBTN == finishButton ? 4 : 2));

        setBusy(false);

        if (ACTION != 0)
          closeWithResult(ACTION);

        return;
      }

      if (IMGBTN == previousButton)
      {
        // Stack entries are four slots wide, so stepping back by four reaches the saved previous
        // page. Flag 16 keeps showPage from pushing that page again.
        stackDepth -= 4; // Back to the previous stack entry
        showPage((String)pageStack[stackDepth],
                 (String)pageStack[stackDepth+1],
                 pageStack[stackDepth+2],
                 16);

        return;
      }

      // Any other button runs the current page's action

      // Buttons other than the four built-in ones run execute, but only while the dialog is
      // enabled.
      if (isEnabled())
        execute();
    }
    catch (final Throwable ANY)
    {
      // Catches every Throwable, including Errors, reports it and closes the dialog with -1.
      ANY.printStackTrace();

      NoteDialog.showNoteWithError(
        ownerFrame,
        this,
        KMLook.slipperyImage,
        "Internal Failure!",
        "Some internal failure occurred.",
        ANY);

      closeWithResult(-1);
    }
  }

  //---------------------------------------------------------------------------
  // Called when finish or next is chosen on a page; subclasses override this.
  // Default returns 1.
  //
  // @param KEY Card key of the page.
  // @param message Message of the page.
  // @param CONTEXT Context object of the page.
  // @param FLAGS 4 for finish, 2 for next.
  // @return 0 to keep the dialog open, else the result to close it with.

  public int
  handlePage(final String KEY, final String message, final Object CONTEXT, final int FLAGS)
  {
    return 1;
  }

  //---------------------------------------------------------------------------
  // Index of the next free entry in the page stack (-4 before the first page).

  public int stackDepth;

  //---------------------------------------------------------------------------
  // Stack of previous pages; four entries per page: key, message, context,
  // and focus owner.

  public Object[] pageStack;

  //---------------------------------------------------------------------------
  // Shows a message in the footer, in red or black.

  public void
  setMessage(final String MESSAGE, final boolean RED_NOT_BLACK)
  {
    footerLabel.setForeground(RED_NOT_BLACK ? Color.red : Color.black);
    footerLabel.setText(MESSAGE);
  }

  //---------------------------------------------------------------------------
  // Sets the header text.

  public void
  setHelpText(final String MESSAGE)
  {
    helpLabel.setText(MESSAGE);
  }

  //---------------------------------------------------------------------------
  // Disables the pages and shows the wait cursor while busy.

  public void
  setBusy(final boolean BUSY)
  {
    if (BUSY)
    {
      cardPanel.setEnabled(false);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    else
    {
      cardPanel.setEnabled(true);
      setCursor(null);
    }
  }

  //---------------------------------------------------------------------------
  // Runs the current page's action as if finish or next was clicked.
  //
  // @return Result of {@link #handlePage}.

  public int
  execute()
  {
    finishButton.requestFocus();

    setBusy(true);
    // Whether this counts as finish or next depends on which of the two buttons is currently
    // visible.
    final int ACTION = handlePage(pageName, pageMessage, pageData, (finishButton.isVisible() ? 4 : 2));
    setBusy(false);

    if (ACTION != 0)
      closeWithResult(ACTION);

    return ACTION;
  }

  //---------------------------------------------------------------------------
  // Shows a page, pushing the current one on the page stack unless popping.
  //
  // @param KEY Card key of the page.
  // @param TITLE Message of the page.
  // @param CONTEXT Context object of the page.
  // @param FLAGS 1 starts a new stack, 4 shows finish instead of next,
  // 16 shows a page popped from the stack; with 1 and without 8 the dialog
  // is shown.
  // @return The dialog result if it was shown, else 0.

  public int
  showPage(final String KEY, final String TITLE, final Object CONTEXT, final int FLAGS)
  {
    setBusy(false);

    // Flag 16 means the page comes from the stack and must not be pushed.
    if ((FLAGS & 16) == 0)
    {
      // Capacity is 4 slots times 2 times the card count, so three cards give room for six
      // entries. Cards added after allocation do not enlarge the array.
      if ((FLAGS & 1) != 0 || pageStack == null)
        pageStack = new Object[4 * 2 * (cardPanel.getComponents().length)];

      if ((FLAGS & 1) != 0)
        stackDepth = -4;

      // The page being left is saved here; on the first page there is nothing to save.
      if (stackDepth >= 0) // We're past the first page
      {
        pageStack[stackDepth] = pageName;
        pageStack[stackDepth+1] = pageMessage;
        pageStack[stackDepth+2] = pageData;
        pageStack[stackDepth+3] = getFocusOwner();
      }

      // On the first page stackDepth ends at 0, which keeps the previous button hidden there.
      stackDepth += 4;
    }

    // A page popped from the stack gets back the focus owner saved when it was left.
    return displayPage(KEY, TITLE, CONTEXT, (FLAGS & 16) != 0 ? (Component)pageStack[stackDepth+3] : null, FLAGS);
  }

  private int displayPage(final String KEY, final String TITLE, final Object CONTEXT, final Component FOCUS, final int FLAGS)
  {
    pageName = KEY;
    pageMessage = TITLE;
    pageData = CONTEXT;

    final CardLayout c = (CardLayout)cardPanel.getLayout();
    c.show(cardPanel, KEY);

    setMessage(pageMessage, false);
    previousButton.setVisible(stackDepth > 0);
    finishButton.setVisible((FLAGS & 4) != 0);
    nextButton.setVisible((FLAGS & 4) == 0);

    nextButton.getParent().doLayout();
    ((FOCUS != null ? FOCUS : (FLAGS & 4) == 0 ? nextButton : finishButton)).requestFocus();

    // (FLAGS & 9) == 1 means flag 1 is set and flag 8 is clear. For a modal dialog, show returns
    // only after the dialog closes, so result holds the close value; otherwise result may still
    // hold an earlier value.
    if ((FLAGS & 9) == 1)
      show();
    else
      return 0;

    return result;
  }

  //---------------------------------------------------------------------------
  // Centers the dialog on the owner window after the first pack.

  public void pack() { super.pack();

    // Centering happens on the first pack only, so later packs keep the current position.
    if (centerPending)
    {
      centerPending = false;
      centerOn(ownerWindow, 0);
    }
  }

  public boolean centerPending = true;

  //---------------------------------------------------------------------------
  // Centers the dialog on the given window, shifted by O pixels.

  public void
  centerOn(final Window WIN, final int O)
  {
    this.ownerWindow = WIN;

    final Point POS      = WIN.getLocation();
    final Dimension SIZE = WIN.getSize();

    final Dimension MS = getSize();

    // Uses integer halves. A window at (100, 50) sized 800x600, a dialog of 400x300 and O = 0 give
    // (300, 200).
    setLocation(POS.x + SIZE.width/2-MS.width/2+O,
                POS.y + SIZE.height/2-MS.height/2+O);
  }

  //---------------------------------------------------------------------------
  // Adds further buttons to the button panel, the last one with a gap of
  // 10 pixels on its right.

  public void addButtons(final ImageButton[] BB)
  {
    // At least one button is required, since the last element is always read.
    final GridBagConstraints GBC = new GridBagConstraints();
    final Insets ins  = new Insets(0,0,0,0);

    final Panel p = (Panel)finishButton.getParent();

    // Starting at column 1 places the buttons after the message at column 0 and before the
    // navigation buttons at column 100 and up.
    GBC.gridx = 1;
    GBC.gridy = 0;

    GBC.insets = ins;

    int i = 0;
    while (i + 1 < BB.length)
    {
      p.add(BB[i++], GBC);
      GBC.gridx++;
    }

    // GridBagLayout copies the constraints on each add, so this right inset affects only the last
    // button.
    GBC.insets.right = 10;
    p.add(BB[i], GBC);
  }

  //---------------------------------------------------------------------------
  // Constructor.
  //
  // @param FRAME Owner frame, or null for the shared frame.
  // @param LOC Window to center on, or null for the owner frame.
  // @param TITLE Dialog title.
  // @param MODAL Whether the dialog is modal.
  // @param TOP_TEXT Header text.
  // @param BOTTOM_TEXT Footer message.
  // @param NO_ESCAPE Hides the cancel button and disables the Escape key.

  public
  WizardDialog(final Frame FRAME, final Window LOC, final String TITLE, final boolean MODAL, final String TOP_TEXT, final String BOTTOM_TEXT, final boolean NO_ESCAPE)
  {
    // Without a frame the shared frame owns the dialog; without LOC the dialog centers on its
    // owner frame.
    super(FRAME != null ? FRAME : sharedFrame, TITLE, MODAL);
    ownerFrame  = FRAME != null ? FRAME : sharedFrame;
    ownerWindow = LOC != null ? LOC : ownerFrame;

    final WizardDialog d = this;
    addWindowListener(new WindowAdapter()
      {
        @Override public void windowClosing(final WindowEvent E)
        {
          // Closing the window always yields -2, even when NO_ESCAPE hides the cancel button.
          d.closeWithResult(-2);
        }
      });

    setLayout(new GridBagLayout());

    final GridBagConstraints GBC = new GridBagConstraints();
    final Insets ins  = new Insets(0,0,0,0);

    //--------------------------------------------------
    // Header

    final Panel headPanel = new Panel();
    headPanel.setLayout(new GridBagLayout());
    headPanel.setBackground(Color.white);

    GBC.gridx = 1;
    GBC.weightx   = 1;
    GBC.fill      = GBC.BOTH;
    GBC.insets    = new Insets(5, 10, 5, 10);

    helpLabel = new MultiLineLabel(TOP_TEXT, 0);
    helpLabel.setFont(KMLook.headFont);
    helpLabel.setBackground(Color.white);
    helpLabel.setForeground(Color.black);
    headPanel.add(helpLabel, GBC);

    GBC.insets = ins;
    GBC.gridy = 0;
    GBC.gridx = 0;
    GBC.weightx = 1.0;
    GBC.fill = GBC.HORIZONTAL;

    add(headPanel, GBC);

    //--------------------------------------------------
    // Pages

    cardPanel = new Panel();
    cardPanel.setBackground(Color.lightGray);
    cardPanel.setLayout(new CardLayout(5, 5));

    GBC.weightx = 1.0;
    GBC.weighty = 1.0;
    GBC.gridy = 1;
    GBC.fill = GBC.BOTH;
    GBC.insets = new Insets(5,0,5,0);

    // The mouse listener below reads this field at event time, so it shows the current page's
    // message rather than only BOTTOM_TEXT.
    this.pageMessage = BOTTOM_TEXT;

    final Panel stage = new Panel();
    stage.setLayout(new GridBagLayout());
    stage.setBackground(Color.white);

    // Restores the page message when the mouse enters the page area
    stage.addMouseListener(new MouseAdapter() {
      public void mouseEntered(final MouseEvent E) {
        d.setMessage(pageMessage, false);
      } });

    stage.add(cardPanel, GBC);

    GBC.insets = new Insets(5,10,5,10);
    add(stage, GBC);

    //--------------------------------------------------
    // Footer with message and buttons

    GBC.ipady = 0;
    GBC.ipadx = 0;

    final Panel foot = new Panel(new GridBagLayout());
    foot.setBackground(Color.white);

    footerLabel = new MultiLineLabel(BOTTOM_TEXT, 0);
    footerLabel.setFont(KMLook.remarkFont);
    footerLabel.setBackground(Color.white);
    footerLabel.setForeground(Color.black);

    GBC.weighty = 1.0;
    GBC.weightx = 1.0;
    GBC.fill = GBC.BOTH;
    GBC.gridy = 0;
    GBC.gridx = 0;
    GBC.insets = new Insets(0,5,0,0);
    foot.add(footerLabel, GBC);

    GBC.insets = ins;
    // Column 100 leaves columns 1 to 99 free for addButtons.
    GBC.gridx = 100; // Buttons go to the right
    GBC.weighty = GBC.weightx = 0.0;

    foot.add(previousButton  = new ImageButton(KMLook.prevImages,   footerLabel, "Previous dialog page.",  null, this), GBC); GBC.gridx++;
    foot.add(cancelButton    = new ImageButton(KMLook.cancelImages, footerLabel, "Cancel dialog.",         null, this), GBC); GBC.gridx++;
    foot.add(finishButton    = new ImageButton(KMLook.okImages,     footerLabel, "Complete dialog.",       null, this), GBC); GBC.gridx++;
    foot.add(nextButton      = new ImageButton(KMLook.nextImages,   footerLabel, "Next dialog page.",      null, this), GBC);

    if (!NO_ESCAPE)
    {
      // The listener goes only on the four navigation buttons, so Escape works only while one of
      // them has the key focus.
      final KeyAdapter listener = new KeyAdapter() {
        public void keyPressed(final KeyEvent E) {
          if (E.getKeyCode() == E.VK_ESCAPE) {
            E.consume();
            d.cancelButton.mouseReleased(null); // Simulate click of cancel button
          } } };

      previousButton .addKeyListener(listener);
      cancelButton   .addKeyListener(listener);
      finishButton   .addKeyListener(listener);
      nextButton     .addKeyListener(listener);
    }

    GBC.gridx = 0;
    GBC.gridy = 2;
    GBC.weightx = 1.0;
    GBC.weighty = 0.0;
    GBC.fill = GBC.HORIZONTAL;

    add(foot, GBC);

    // Until showPage runs, only cancel and finish can be visible.
    previousButton.setVisible(false);
    nextButton.setVisible(false);

    cancelButton.setVisible(!NO_ESCAPE);
  }
}
//-----------------------------------------------------------------------------
// end of file
//-----------------------------------------------------------------------------
