package unnamed;

import com.ibm.km.KMLook;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.MenuShortcut;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Random;

/**
 * One frame per open token. Open frames are registered in openWindows, and the application exits
 * when the last one closes.
 */
public class TokenFrame extends Frame implements ActionListener, ItemListener {
  /** Group masks of the item list for regular tokens */
  public static final int[] tokenGroupMasks = { 4, 1, 16, 2, 8, -1 };
  /** Group masks of the item list for the CA store */
  public static final int[] caStoreGroupMasks = { 1, 2, -1 };
  /** Open KeyMan windows; the array is replaced when it grows, so users lock TokenFrame.class */
  public static TokenFrame[] openWindows = new TokenFrame[3];
  /** The single CA certificate store */
  public static SessionStore caStore;
  /**
   * Used to turn '/' in installDir into the platform separator.
   */
  public static final char fileSeparator = java.io.File.separatorChar;

  /** The user preferences */
  public static Properties settings = new Properties();

  /**
   * Set in main from km.dir, or otherwise user.home, with a trailing km.setup removed.
   */
  public static String installDir;

  /** Menu bar and File menu */
  public MenuBar menuBar = new MenuBar();
  public Menu fileMenu = new Menu("File");
  public MenuItem newItem = new MenuItem("New", new MenuShortcut('N'));
  public MenuItem openItem = new MenuItem("Open", new MenuShortcut('O'));
  public MenuItem importItem = new MenuItem("Import", new MenuShortcut('I'));
  public MenuItem exportItem = new MenuItem("Export", new MenuShortcut('E'));
  public MenuItem saveItem = new MenuItem("Save", new MenuShortcut('S'));
  public MenuItem closeItem = new MenuItem("Close", new MenuShortcut('W'));
  public MenuItem exitItem = new MenuItem("Exit", new MenuShortcut('Q'));

  /** Selection menu */
  public Menu selectionMenu = new Menu("Selection");
  public MenuItem clearItem = new MenuItem("Clear", new MenuShortcut('C'));
  public MenuItem addUnusedItem = new MenuItem("Add Unused");
  public MenuItem addKeyRingItem = new MenuItem("Add This Key Ring");
  public MenuItem addExpiredItem = new MenuItem("Add Expired/Revoked");
  public MenuItem selectAllItem = new MenuItem("Select All");

  /** Options menu */
  public Menu optionsMenu = new Menu("Options");
  /** PKCS#12 settings */
  public MenuItem pkcs12Item = new MenuItem("PKCS#12 Settings");
  /** Change user password */
  public MenuItem changeUserPasswordItem = new MenuItem("Change User Password");
  /** Change security officer password item */
  public MenuItem changeOfficerPasswordItem = new MenuItem("Change Security Officer Password");
  /** HW token info */
  public MenuItem hwTokenInfoItem = new MenuItem("HW Token Info");

  /** Actions menu */
  public Menu actionsMenu = new Menu("Actions");
  /** Generate key item */
  public MenuItem generateKeyItem = new MenuItem("Generate Key");
  /** Request certificate item */
  public MenuItem requestCertItem = new MenuItem("Request Certificate");
  /** Create certificate item */
  public MenuItem createCertItem = new MenuItem("Create Certificate");
  /** Sign JAR file item */
  public MenuItem signJarItem = new MenuItem("Sign JAR File");
  /** Verify JAR file item */
  public MenuItem verifyJarItem = new MenuItem("Verify JAR File");
  /** Sign CAP file item */
  public MenuItem signCapItem = new MenuItem("Sign CAP File");
  /** Create signed FINlet item */
  public MenuItem createFinletItem = new MenuItem("Create Signed FINlet");

  /** KeyMan menu */
  public Menu helpMenu = new Menu("KeyMan");
  /** About KM item */
  public MenuItem aboutItem = new MenuItem("About");
  /** Display KM manual */
  public MenuItem manualItem = new MenuItem("Manual");
  /** Display KM license */
  public MenuItem licenseItem = new MenuItem("License");

  /** The underlying object store or HW token */
  public ObjectStore token;
  /** The name of the token/key ring */
  public String tokenName;
  /** The path of the token file */
  public String fileName;
  /** The PIN or passphrase the token was opened or last saved with, or null */
  public String passphrase;
  /** Is set if token has been modified since last save */
  public boolean modified;
  /** The list of certificate items */
  public CertListPane itemList;
  /** Choice object for setting the item category */
  public Choice categoryChoice;
  /** Choice object for setting the action */
  public Choice actionChoice;
  /** The buttons for various item categories */
  public ImageButton[] categoryButtons;
  /** The buttons for various operations */
  public ImageButton[] actionButtons;
  /** Label object displaying operation status */
  public MultiLineLabel statusLabel;
  /** Label object displaying last error message */
  public MultiLineLabel errorLabel;
  /** Index of selected category */
  public int selectedCategory;
  /** Number of selected items */
  public int selectedCount;
  /** Index in open windows array */
  public int windowIndex;
    
  /**
   * Mark token as modified (open HW tokens will never be modified).
   */
  public void markModified() {
    // HW tokens keep modified false, so closing never asks to discard changes for them.
    if (token instanceof Pkcs11Token || token instanceof MscapiKeyStore)
      return;
    
    modified = true;
  }
    
  /**
   * Update item selection status.
   */
  public void updateSelectionStatus() {
    // Display number of selected items
    statusLabel.setText((selectedCount == 0 ? "No items selected." : selectedCount == 1
			 ? "1 item selected." : (selectedCount + " items selected.")));
  }
    
    
  /**
   * Check if selection contains key items.
   * @return <code>true</code> if it contains key items
   */
  public boolean hasSelectedKeyItems() {
    // With nothing selected, every item is checked; status 5 and status 2 count as key items.
    CertItemPanel[] items = itemList.items;
    for (int i = 0; i < items.length; i++)
      if ((selectedCount == 0 || (items[i].state & 2) != 0)
	  && (items[i].cert.status == 5
	      || items[i].cert.status == 2))
	return true;

    return false;
  }
    
  /**
   * Clear the selection (deselect all items).
   */
  public void clearSelection() {
    // Keeps only state bit 1, which drops the selection bit 2.
    CertItemPanel[] items = itemList.items;
    for (int i = 0; i < items.length; i++)
      items[i].setState(items[i].state & 1);

    selectedCount = 0;
  }
    
  /**
   * Carry out some selection operations.
   * @param item the menu item indicating the selection operation
   */
  public void handleSelectionMenu(MenuItem item) {
    CertItemPanel[] items = itemList.items;

    // Status 5 items are never added; the others are added when revoked or not currently valid.
    // Existing selections are kept.
    if (item == addExpiredItem) {
      for (int i = 0; i < items.length; i++) {
	Certificate2 cert = items[i].cert;
	if (cert.status != 5
	    && (cert.findRevocation() || !cert.checkValidity(false)))
	  items[i].setState(items[i].state | 2);
      }
    } else if (item == addUnusedItem) {
      // Mark the status 0 items that belong to no group
      for (int i = 0; i < items.length; i++) {
	CertItemPanel item2 = items[i];
	// The top bit of state is a temporary mark; it is always cleared again below, so it never
	// reaches setState.
	if (item2.cert.status == 0 && item2.groupMask == 0)
	  item2.state |= 0x80000000;
      }

      // Now, remove issuer certificates
      if (!(token instanceof SessionStore)) {
	// Walk up from every status 2 item through its issuers and unmark each one. The walk stops
	// when an issuer is not in the list, or when an item is its own issuer, because findItem then
	// returns the same panel again.
	for (int i = 0; i < items.length; i++) {
	  CertItemPanel item2 = items[i];
	  Certificate2 cert = item2.cert;
	  if (cert.status == 2) {
	    CertItemPanel lastItem;
	    do {
	      lastItem = item2;
	      item2 = itemList.findItem(cert.getIssuerCert());
	      if (item2 != null) {
		item2.state &= 0x7fffffff;
		cert = item2.cert;
	      }
	    } while (item2 != null && item2 != lastItem);
	  }
	}
      }

      // Turn the marks that survived the issuer walk into the selection bit 2.
      for (int i = 0; i < items.length; i++) {
	CertItemPanel item2 = items[i];
	if ((item2.state & 0x80000000) != 0) {
	  item2.state &= 0x7fffffff;
	  item2.setState(item2.state | 2);
	}
      }
    } else
      itemList.setSelectedGroup(item == addKeyRingItem ? selectedCategory : -1);
	
    updateSelectionStatus();
  }
    
  /**
   * Request user confirmation if token is modified, then close window
   * @param close will attempt to close window if set
   * @return whether we can safely close the token
   */
  public boolean closeToken(boolean close) {
    // A QueryDialog result of 1 means the user agreed to discard.
    if (modified) {
      if (QueryDialog.showQuery(this, null, tokenName + ": Really Close the Token?",
				"The token has been modified. Do you want\n"
				+ "to close it and discard the changes?") != 1)
	return false;
    }

    // The frame is disabled while its dialogs close and the token is released.
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    setEnabled(false);

    // Closing each item's detail and progress dialogs with -1 ends them.
    for (int i = 0; i < itemList.items.length; i++) {
      WizardDialog dialog;
      if ((dialog = itemList.items[i].detailDialog) != null)
	dialog.closeWithResult(-1);
      if ((dialog = itemList.items[i].crlDialog) != null)
	dialog.closeWithResult(-1);
    }

    if (close)
      this.dispose();

    try {
      // Freeing the slot under the lock lets a new frame reuse it. A PKCS#11 reset failure is
      // ignored so that close still runs.
      synchronized (TokenFrame.class) {
	openWindows[windowIndex] = null;
	if (token instanceof Pkcs11Token) {
	  Pkcs11Token pkcs11 = (Pkcs11Token)token;
	  try { pkcs11.reset(); } catch (Exception e) { }
	  pkcs11.close();
	}
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
	
    // The JVM exits once the last frame is gone.
    if (close) {
      exitWhenNoWindow();
    } else {
      setEnabled(true);
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    return true;
  }

  /** Ends the JVM when no token window is open. */
  static void exitWhenNoWindow() {
    synchronized (TokenFrame.class) {
      for (int i = 0; i < openWindows.length; i++)
	if (openWindows[i] != null)
	  return;

      System.exit(0);
    }
  }

  /**
   * Find the single item of the given groups the user wants to act on.
   * @param groupMask the groups the item must belong to
   * @param itemDescription the description of the item kind for messages
   * @return the item or <code>null</code> if the selection is not unique
   */
  public CertItemPanel findSingleSelected(int groupMask, String itemDescription) {
    int selCount = 0;
    int lastIndex = 0;
    CertItemPanel item = null;
    CertItemPanel selItem = null;
    CertItemPanel[] items = itemList.items;
	
    // selCount counts matching items and lastIndex counts matching selected items. Because the
    // scan runs backwards, item ends up as the matching item with the lowest index.
    for (int i = items.length; --i >= 0; ) {
      if ((items[i].groupMask & groupMask) != 0) {
	item = items[i];
	selCount++;
	if ((items[i].state & 2) != 0) {
	  selItem = item;
	  lastIndex++;
	}
      }
    }

    // Accept exactly one selected item, or the only matching item if none is selected
    if (lastIndex > 1 || (lastIndex == 0 && selCount != 1)) {
      NoteDialog.showNote(this, null, KMLook.attentionImage, "Wrong Item Selection",
			  selCount == 0 ? ("There aren't any " + itemDescription + " items in this token.")
			  : ("Please select exactly one " + itemDescription + " item."));
      return null;
    }
    
    // Example: one matching item and none selected returns that item; two selected items, or three
    // matching items with none selected, show a note and return null.
    return selItem == null ? item : selItem;
  }
  
  /**
   * Delete selected certificates.
   */
  public void deleteSelectedItems() {
    // Check how many items are selected
    if (selectedCount == 0
	|| QueryDialog.showQuery(this, null, "Delete Items?", "Do you really want to delete the\n"
				 + "selected " + (selectedCount == 1 ? "item" : (selectedCount + " items")) + "?")
	!= 1)
      return;

    CertItemPanel[] items = itemList.items;

    // Check if private keys are used
    int privCount = 0;
    for (int i = 0; i < items.length; i++)
      if ((items[i].state & 2) != 0
	  && items[i].cert.status != 0)
	privCount++;

    // Then display a message
    if (privCount > 0
	&& QueryDialog.showQuery(this, null, "Really Delete Private Keys?",
				 "You are about to delete private keys! Deleting keys\n"
				 + "might have a serious impact. Encrypted data might not\n"
				 + "be readable or you might not be able to sign documents\n"
				 + "any longer!\n") != 1)
      return;

    // Create workspace for CertItemPanels
    CertItemPanel[] newItems = new CertItemPanel[items.length - selectedCount];
    // newItems holds exactly items.length - selectedCount slots, so selectedCount must equal the
    // number of items with state bit 2.
    int newCount = 0;
    // The user accepted
    markModified();
    try {
      // i is advanced inside both branches.
      for (int i = 0; i < items.length; )
	if ((items[i].state & 2) == 0)
	  newItems[newCount++] = items[i++];
	else {
	  // Update the token
	  token.remove(items[i].cert);
	  // Forget about this certificate list item!
	  items[i++].removeFromList();
	}

      // Renumber and refresh the remaining items
      for (int i = 0; i < newCount; i++)
	newItems[i].index = i;
      for (int i = 0; i < newCount; i++)
	newItems[i].refresh();
    
      // The list is replaced only when every removal succeeded; after an exception it keeps the
      // old panels even though the token may have lost some items.
      itemList.items = newItems;
    } catch (Exception e) {
      NoteDialog.showNoteWithError(this, null, KMLook.slipperyImage, "Error While Deleting Certificates",
				   "The state of the graphical front end and the actual token\n"
				   + "might not be consistent due to this unexpected error!", e);
    }

    // Runs on both the success and the error path.
    clearSelection();
    itemList.doLayout();
  }

  /**
   * Refresh the item list.
   */
  public void refreshItems() {
    // Old and new items are matched by base36Id; the open dialogs and selection bit 2 are carried
    // over, and selectedCount is recounted from the matches.
    CertItemPanel[] currentItems = itemList.items;
    // Rebuild the list
    CertItemPanel[] newItems = CertListPane.buildItems(this);

    selectedCount = 0;
    // Carry over open dialogs and the selection to the rebuilt items
    for (int i = 0; i < currentItems.length; i++) {
      int j;
      for (j = 0; j < newItems.length; j++)
	if (currentItems[i].base36Id.equals(newItems[j].base36Id)) {
	  newItems[j].detailDialog = currentItems[i].detailDialog;
	  newItems[j].crlDialog = currentItems[i].crlDialog;
	  // Preserve the selection
	  if (((newItems[j].state |= (currentItems[i].state & 2))
	       & 2) != 0)
	    selectedCount++;
	}

      // Release the old item
      if (j == newItems.length) {
	currentItems[i].removeFromList();
      }
    }

    // Update the list pane
    itemList.layoutItems(newItems);
    // Reapplies the current category filter to the rebuilt items.
    itemList.showGroup(selectedCategory);

    for (int i = 0; i < newItems.length; i++)
      newItems[i].refresh();
  }
    
  /**
   * Import a certificate, a certificate item or item list.
   * @param obj the item to be imported
   * @param requestConfirm requests confirmation of import if set
   * @return <code>true</code> if it was imported
   */
  public boolean importObject(Object obj, boolean requestConfirm) {
    Certificate2[] items = null;
    boolean requestLabel = false;
	
    try {
      // A null object, as from a cancelled open dialog, counts as a successful import.
      if (obj == null)
	return true;

      // See what the variable (silly!) 'obj' actually is
      if (obj instanceof ParsedCertificate) {
	int status;
	Certificate2 issuer;
	// Try to add it to the token
	try {
	  issuer = token.locate((ParsedCertificate)obj, true);
	  // Refresh the item list
	  refreshItems();
	  status = issuer.getRevocationStatus();

	  if (status == 26)
	    NoteDialog.showNote(this, null, KMLook.attentionImage, "Warning: CRL Information Incomplete!",
				"The CRL information recorded with the CA certificate\n"
				+ "is incomplete because a delta CRL is missing.");
	  else if (status == 24)
	    NoteDialog.showNote(this, null, KMLook.attentionImage, "Warning: There Are Newer CRLs!",
				"Revocation lists indicate that the CA should have issued\n"
				+ "more recent CRLs. Please retrieve the newest CRLs.");
	} catch (StoreException e) {
	  NoteDialog.showNote(this, null, KMLook.attentionImage, "CRL Not Added!",
			      "The imported CRL could not be added to the token.\n"
			      + (e.code == 24
				 ? "The CRL is obsolete and newer CRLs already exist."
				 : "The CA certificate of the CRL issuer does not exist."));
	  return false;
	}
	      
	// The token is marked modified only after the CRL was accepted.
	this.markModified();
	return true;
      }

      // Eventually, we have only Certificate2 objects
      if (obj instanceof Certificate2) {
	items = new Certificate2[1];
	items[0] = (Certificate2)obj;
      } else if (obj instanceof TokenFrame) {
	// If it is a frame, make all items from the token importable to the token
	TokenFrame tokenFrame = (TokenFrame)obj;
	CertItemPanel[] tokenItems = tokenFrame.itemList.items;
	int selCount = tokenFrame.selectedCount;
	// Without a selection in the source frame, all of its items are taken. Skipped entries stay
	// null and are passed over below.
	items = new Certificate2[selCount == 0 ? tokenItems.length : selCount];
	int count = 0;
	for (int i = 0; i < tokenItems.length; i++) {
	  if (selCount != 0 && (tokenItems[i].state & 2) == 0)
	    continue;
	  
	  Certificate2 item = tokenItems[i].cert;
	  // Into the CA store or without confirmation, status 5 items are skipped
	  // and status 2 items are copied as plain certificates
	  if ((!(this.token instanceof SessionStore) && requestConfirm)
	      || (item.status != 5 && item.status != 2))
	    items[count++] = tokenItems[i].cert;
	  else if (item.status == 2)
	    items[count++] = new Certificate2(item.getEncoded(), item.name);
	}

	obj = tokenFrame.token;
      } else
	if (obj instanceof ObjectStore)
	  items = ((ObjectStore)obj).getCertificates(-1);
	else {
	  NoteDialog.showNote(this, null, KMLook.slipperyImage, "Unknown Imported Object",
			      "The imported object cannot be handled.\nClass: " + obj.getClass().getName());
	  return false;
	}

      // Add items to the token
      this.markModified();
	    
      for (int i = 0; i < items.length; i++) {
	Certificate2 item;
	if ((item = items[i]) == null)
	  continue;

	// The new flags combine the copy's current flags with the source's flags, or with 1 for a
	// status 0 item that has no info.
	Certificate2 newItem = token.lookupOrCopy(item, item.name);
	token.setFlags(newItem, this.token.getFlags(newItem) | (item.info != null
								? item.info.getFlags(item) : newItem.status == 0
								? 1 : 0));
	// Query a label for the copied item
	if (item.status == 0 && newItem.status == 2) {
	  // We need to refresh the item list after querying the label
	  requestLabel = true;
	  String label = ReceivedCertificateDialog.promptLabel(this, newItem.name);
	  if (label != null)
	    token.setLabel(newItem, label);
	}

	// Copy the revocation lists
	ParsedCertificate[] crlList = item.getRevocations();
	if (crlList != null)
	  for (int j = 0; j < crlList.length; j++)
	    if (crlList[j] != null)
	      newItem.addRevocation(crlList[j], true, false);
      }
	    
      // Refresh the item list
      refreshItems();
      // After labelling, switch to category 0 so the copied items are shown.
      if (requestLabel)
	selectCategory(0);
    } catch (Exception e) {
      NoteDialog.showNoteWithError(this, null, KMLook.slipperyImage, "Import Failed!",
				   "The import of items into your token failed!\n"
				   + "The state of the graphical front end and the actual token\n"
				   + "might not be consistent due to this unexpected error!\n"
				   + "It is recommended to restart KeyMan.", e);
      return false;
    }
	
    return true;
  }

  /**
   * Handle an action.
   * @param index the index of the action
   */
  private void handleOperation(int index) {
    // Display action (import/export ignore items)
    if (index == 3) {
      // Import anything
      importObject(ResourceOpenDialog.pickObject(this), true);
    } else if (index == 1)
      ExportDialog.exportItems(this);
    else if (selectedCount == 0)
      NoteDialog.showNote(this, null, KMLook.attentionImage, "No Items Selected",
			  "The chosen action requires some items to be\n"
			  + "selected. It will act on those selected items.");
    else if (index == 0) {
      // Display the details in sequence
      CertItemPanel[] items = itemList.items;
      // Each detail dialog is offset 20 more than the previous one, starting at -20.
      int y = -40;
      for (int i = 0; i < items.length; i++)
	if ((items[i].state & 2) != 0)
	  items[i].showDetails(this, y += 20);
    } else if (index == 2)
      deleteSelectedItems();
  }

  /**
   * Handle any action.
   * @param event the action event that occurred
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() instanceof ImageButton) {
      ImageButton source = (ImageButton)event.getSource();
      // Button indices match the actionChoice entries: 0 details, 1 export, 2 delete, 3 import.
      for (int i = 0; i < this.actionButtons.length; i++)
	if (source == this.actionButtons[i]) {
	  actionChoice.select(i);
	  handleOperation(i);
	  return;
	}

      // A category button is recognised by the group array it was built with.
      if (source.group == this.categoryButtons) {
	selectCategory(source.groupIndex);
	return;
      }
    } else if (event.getSource() instanceof MenuItem) {
      MenuItem item = (MenuItem)event.getSource();
      if (item == newItem)
	NewTokenDialog.showNewTokenDialog(this);
      else if (item == openItem)
	ResourceOpenDialog.openDialog(this);
      else if (item == importItem)
	importObject(ResourceOpenDialog.pickObject(this), true);
      else if (item == exportItem)
	ExportDialog.exportItems(this);
      else if (item == clearItem)
	clearSelection();
      else if (item == addUnusedItem || item == addKeyRingItem
	       || item == selectAllItem || item == addExpiredItem)
	handleSelectionMenu(item);
      else if (item == pkcs12Item)
	Pkcs12SettingsDialog.editSettings(this, (ConfigurableToken)token);
      else if (item == changeUserPasswordItem)
	PassphraseDialog.changePassword(this);
      else if (item == changeOfficerPasswordItem)
	ResourceOpenDialog.changeSecurityOfficerPin(this);
      else if (item == hwTokenInfoItem)
	NoteDialog.showNoteWithError(this, null, KMLook.hwInfoImage, "KM: Hardware Token Info", "",
				     token.toString());
      else if (item == saveItem)
	PassphraseDialog.saveToken(this);
      else if (item == closeItem)
	closeToken(true);
      else if (item == exitItem) {
	// Modified tokens are closed first, so a cancel in any discard prompt stops the exit before an
	// unmodified token has been closed. closeToken(true) on the last open window already ends the
	// JVM.
	synchronized (TokenFrame.class) {
	  if (QueryDialog.showQuery(this, null, "Close all Tokens and Exit?",
				    "Do you want to close all open tokens\n"
				    + "and exit the application?") != 1)
	    return;
	  // First try to close modified tokens
	  for (int i = 0; i < openWindows.length; i++)
	    if (openWindows[i] != null && openWindows[i].modified)
	      if (!openWindows[i].closeToken(true))
		return;
	  // Now try the other tokens
	  for (int i = 0; i < openWindows.length; i++)
	    if (openWindows[i] != null && !openWindows[i].closeToken(true))
	      return;
	  // Only reached when no window was left to close.
	  System.exit(0);
	}
      } else if (item == generateKeyItem) {
	// A result of 1 means a key was generated; category 4 is "Key pairs:" on non-CA tokens.
	if (KeyGenDialog.generate(this) == 1) {
	  refreshItems();
	  selectCategory(4);
	  markModified();
	}
      } else if (item == requestCertItem)
	CertificateContext.showRequestDialog(this);
      else if (item == createCertItem)
	CertificateContext.showCreateDialog(this);
      else if (item == signJarItem)
	JarSignDialog.showSignDialog(this);
      else if (item == verifyJarItem)
	JarSignDialog.showVerifyDialog(this);
      else if (item == signCapItem)
	CapSignDialog.showSignDialog(this);
      else if (item == createFinletItem)
	FinletDialog.open(this);
      else if (item == aboutItem) {
	NoteDialog.showNote(this, null, new ImageButton(KMLook.blueButtonImages, null, "Design & Implementation: Alex Sample", null, null),
			    "KeyMan Professional Version " + KMLook.version,
			    "(C) Copyright Sample Software Inc. 1999-2007\n"
			    + "ALL RIGHTS RESERVED\nSample Labs\n"
			    + "Sample Security Team (security@sample.example)");
      } else if (item == manualItem) {
	// installDir may use '/', which is converted to the platform separator.
	SslUtil.openInBrowser("explorer.exe", installDir.replace('/', fileSeparator) + fileSeparator + "KM.html");
      } else if (item == licenseItem) {
	// The first license file that exists, in this order, is opened.
	final String[] licenses = new String[]{ "License.txt", "License.rtf", "License.doc", "License.pdf" };
	final String dir = installDir.replace('/', fileSeparator) + fileSeparator;
	for (int i = 0; i < licenses.length; i++)
	  if (new java.io.File(dir + licenses[i]).exists()) {
	    SslUtil.openInBrowser("explorer.exe", dir + licenses[i]);
	    return;
	  }

	NoteDialog.showNote(this, null, KMLook.slipperyImage, "Cannot Find License",
			    "The license file cannot be found.\nYour installation might be broken.");
      } else
	NoteDialog.showNote(this, null, KMLook.slipperyImage, "Not Yet Implemented",
			    "The requested functionality is not yet\nimplemented. We're working on it!");
    }
  }

  /**
   * Handle any state change.
   * @param event the item event that occurred
   */
  public void itemStateChanged(ItemEvent event) {
    if (event.getSource() instanceof Choice) {
      Choice source = (Choice)event.getSource();
      if (source == actionChoice) {
	// Display action (import/export ignore items)
	handleOperation(source.getSelectedIndex());
	return;
      } else if (source == categoryChoice) {
	// Category has changed
	selectCategory(categoryChoice.getSelectedIndex());
	return;
      }
    }
  }

  /**
   * Display operation status.
   * @param status the new status
   * @param error the error message
   */
  public void setStatus(String status, String error) {
    statusLabel.setText(status);
    errorLabel.setText(error);
  }

  /**
   * Select certificate category.
   * @param index the index of the category
   */
  public void selectCategory(int index) {
    // Reselecting the current category does nothing.
    if (selectedCategory == index)
      return;
      
    // Sync the choice button
    categoryChoice.select(index);
    // Deselect the old button
    if (selectedCategory < categoryButtons.length)
      categoryButtons[selectedCategory].setState(categoryButtons[selectedCategory].state & ~2);
    // Select the new button - check if this category is visible
    if (index < categoryButtons.length)
      categoryButtons[index].setState(2);

    selectedCategory = index;
    // Change the visibility of the item buttons
    itemList.showGroup(index);
  }

  /**
   * Set token name and find a suitable title.
   * @param tokenName the name of the token
   * @param fileName the file name
   */
  public void setTokenName(String tokenName, String fileName) {
    this.fileName = fileName;

    // Set window title - may not be the same as one of the currently open token frames
    if (tokenName == null)
      tokenName = SslUtil.splitFileName(fileName)[1];
  
    this.tokenName = tokenName;
    // On a name clash, append "(n)" to the original name and rescan from the start (i = -1 becomes
    // 0). Example: "a" is taken, so try "a(2)"; if that is taken too, try "a(3)".
    int winIndex = 1;
    for (int i = 0; i < openWindows.length; i++)
      if (i != windowIndex && openWindows[i] != null && openWindows[i].tokenName.equals(this.tokenName)) {
	this.tokenName = tokenName + "(" + ++winIndex + ")";
	i = -1;
      }

    this.setTitle("KM: " + this.tokenName);
  }

  /**
   * Build all menus.
   */
  public void buildMenus() {
    menuBar.setFont(KMLook.menuBarFont);

    // File menu
    menuBar.add(fileMenu);
    fileMenu.add(newItem);
    newItem.addActionListener(this);
    fileMenu.add(openItem);
    openItem.addActionListener(this);
    fileMenu.add(saveItem);
    saveItem.addActionListener(this);
    fileMenu.addSeparator();
    fileMenu.add(importItem);
    importItem.addActionListener(this);
    fileMenu.add(exportItem);
    exportItem.addActionListener(this);
    fileMenu.addSeparator();
    fileMenu.add(closeItem);
    closeItem.addActionListener(this);
    fileMenu.add(exitItem);
    exitItem.addActionListener(this);
	
    // Selection menu
    menuBar.add(selectionMenu);
    selectionMenu.add(clearItem);
    clearItem.addActionListener(this);
    selectionMenu.add(addUnusedItem);
    addUnusedItem.addActionListener(this);
    selectionMenu.add(addKeyRingItem);
    addKeyRingItem.addActionListener(this);
    selectionMenu.add(addExpiredItem);
    addExpiredItem.addActionListener(this);
    selectionMenu.add(selectAllItem);
    selectAllItem.addActionListener(this);
	    
    // Options menu
    menuBar.add(optionsMenu);
    optionsMenu.add(pkcs12Item);
    pkcs12Item.addActionListener(this);
    optionsMenu.add(changeUserPasswordItem);
    changeUserPasswordItem.addActionListener(this);
    optionsMenu.add(changeOfficerPasswordItem);
    changeOfficerPasswordItem.addActionListener(this);
    optionsMenu.add(hwTokenInfoItem);
    hwTokenInfoItem.addActionListener(this);
	    
    // Actions menu
    menuBar.add(actionsMenu);
    actionsMenu.add(generateKeyItem);
    generateKeyItem.addActionListener(this);
    actionsMenu.add(requestCertItem);
    requestCertItem.addActionListener(this);
    actionsMenu.add(createCertItem);
    createCertItem.addActionListener(this);
    actionsMenu.add(signJarItem);
    signJarItem.addActionListener(this);
    actionsMenu.add(verifyJarItem);
    verifyJarItem.addActionListener(this);
    actionsMenu.add(signCapItem);
    signCapItem.addActionListener(this);
    actionsMenu.add(createFinletItem);
    createFinletItem.addActionListener(this);

    // KM menu
    menuBar.add(helpMenu);
    helpMenu.add(aboutItem);
    aboutItem.addActionListener(this);
    helpMenu.add(manualItem);
    manualItem.addActionListener(this);
    helpMenu.add(licenseItem);
    licenseItem.addActionListener(this);

    this.setMenuBar(menuBar);

    boolean mscapi = token instanceof MscapiKeyStore;
    boolean pkcs11 = token instanceof Pkcs11Token;
    boolean pkcs12 = (token instanceof ConfigurableToken || token instanceof CertificateStore);
    boolean readOnly = token instanceof ReadOnlyStore;
    boolean external = token instanceof ExternalStore;
    boolean pkcs11OrMs = (pkcs11 || mscapi);

    // Saving is only offered for stores that are not HW, read-only or external.
    saveItem.setEnabled(!pkcs11 && !mscapi && !readOnly && !external);
    pkcs12Item.setEnabled(token instanceof ConfigurableToken);
    changeUserPasswordItem.setEnabled(pkcs11 || pkcs12);
    changeOfficerPasswordItem.setEnabled(pkcs11);
    hwTokenInfoItem.setEnabled(pkcs11);
    generateKeyItem.setEnabled(pkcs11OrMs || pkcs12);
    requestCertItem.setEnabled(pkcs11OrMs || pkcs12);
    createCertItem.setEnabled(pkcs11OrMs || pkcs12);
  }
  
  /**
   * Create a new token frame.
   * @param token the underlying object store or HW token
   * @param fileName the full path name of the token file
   * @param passphrase the PIN or passphrase the token was opened with, or null
   * @param tokenName the name of the window (is made unique)
   */
  public TokenFrame(ObjectStore token, String fileName, String passphrase, String tokenName) {
    // The slot search and registration run under the lock, so two frames built at the same time
    // cannot claim the same slot.
    synchronized (TokenFrame.class) {
      // Find unique entry for window
      String windowName = tokenName;
      // Find entry for token
      windowIndex = openWindows.length;
      // Assigning windowIndex inside the loop also shrinks the loop bound, so the first free slot
      // ends the scan; with no free slot windowIndex stays at openWindows.length.
      for (int i = 0; i < windowIndex; i++)
	if (openWindows[i] == null)
	  windowIndex = i;

      if (windowIndex == openWindows.length) {
	// Arguments are evaluated left to right, so the source is still the old array when openWindows
	// is replaced by one that is 10 slots longer; the new slot windowIndex is then free.
	System.arraycopy(openWindows, 0, openWindows = new TokenFrame[windowIndex + 10], 0, windowIndex);
      }

      // The frame is registered before naming, and setTokenName skips its own slot when it checks
      // for duplicate titles.
      openWindows[windowIndex] = this;
      // Set the final name of this token frame
      this.setTokenName(windowName, fileName);
      // Set KM default font
      this.setFont(KMLook.normalFont);
      
      this.token = token;
      this.passphrase = passphrase;
	
      // Set frame properties
      this.setIconImage(KMLook.logoImage);
      this.setBackground(Color.white);

      // Treat the central trust zone slightly differently
      boolean caStore = (token instanceof SessionStore);
      // Add a completion listener for this window
      this.addWindowListener(new WindowAdapter() {
	  public void windowClosing(WindowEvent event) {
	    closeToken(true);
	  }
	});
	
      // Now build the whole UI
      GridBagConstraints gbc = new GridBagConstraints();
      // The main content
      Panel panel = new InsetPanel(new Insets(10, 10, 10, 10));
      panel.setLayout(new GridBagLayout());
	
      // Column 0 has the KM banner (6)
      statusLabel = new MultiLineLabel("\n\n", 0);
      gbc.gridheight = 6;
      gbc.anchor = GridBagConstraints.SOUTH;
      gbc.insets.right = 10;
      panel.add(new ImageButton(KMLook.bannerImage), gbc);
	
      // Columns 1 and 5 hold separator bars
      gbc.insets.right = 0;
      gbc.gridheight = 4;
      gbc.fill = GridBagConstraints.VERTICAL;
      gbc.weighty = 1.0;
      gbc.gridy = 2;
      Panel panel2;
      // Runs for gridx 1 and 5 only.
      for (gbc.gridx = 1; gbc.gridx <= 5; gbc.gridx += 4) {
	panel.add(panel2 = new InsetPanel(new Insets(0, 2, 0, 0)), gbc);
	panel2.setBackground(Color.lightGray);
      }

      // Column 3 has filler panels - spanning 2 rows
      gbc.weighty = 0.0;
      gbc.gridx = 3;
      gbc.gridy = 0;
      gbc.gridheight = 2;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      panel2 = new Panel();
      panel2.setBackground(Color.white);
      panel.add(panel2, gbc);
      // Column 3 - row 2
      panel2 = new Panel();
      panel2.setBackground(Color.lightGray);
      gbc.gridy = 2;
      gbc.gridheight = 1;
      panel.add(panel2, gbc);
	
      // Column 2 is choice description
      gbc.gridy = 0;
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      Label label = new Label("Select key ring:");
      label.setFont(KMLook.smallFont);
      gbc.gridx = 2;
      gbc.gridy = 0;
      panel.add(label, gbc);
      // Column 4 is item operation description
      label = new Label("Select operation:");
      label.setFont(KMLook.smallFont);
      gbc.gridx = 4;
      panel.add(label, gbc);
	    
      // Column 2 is choice button
      Panel choiceButtons = new Panel(new FlowLayout(FlowLayout.LEFT));
      // This is for restricted trust zones
      categoryButtons = new ImageButton[caStore ? 2 : 4];
      selectedCategory = 0;
	    
      // Generate buttons: private - trusted - address-book - trusted peer
      if (!caStore)
	choiceButtons.add(categoryButtons[selectedCategory++] = new ImageButton(
									new Image[]{ KMLook.keyCertImage, KMLook.keyCertSelectedImage,
										     KMLook.keyCertSelectedImage, KMLook.keyCertSelectedImage },
									statusLabel, "Click to display your private certificates.", categoryButtons, this));
      choiceButtons.add(categoryButtons[selectedCategory++] = new ImageButton(
									      new Image[]{ KMLook.caCertImage, KMLook.caCertSelectedImage,
											   KMLook.caCertSelectedImage, KMLook.caCertSelectedImage },
									      statusLabel, "Click to display your trusted CA certificates.", categoryButtons, this));
      if (!caStore)
	choiceButtons.add(categoryButtons[selectedCategory++] = new ImageButton(
										new Image[]{ KMLook.addressBookImage,
											     KMLook.addressBookSelectedImage, KMLook.addressBookSelectedImage,
											     KMLook.addressBookSelectedImage},
										statusLabel, "Click to display other people's certificates.", categoryButtons, this));
      choiceButtons.add(categoryButtons[selectedCategory++] = new ImageButton(
									      new Image[]{ KMLook.certImage, KMLook.certSelectedImage,
											   KMLook.certSelectedImage, KMLook.certSelectedImage },
									      statusLabel, "Click to display your trusted peer certificates.", categoryButtons, this));
      gbc.gridx = 2;
      gbc.gridy = 1;
      panel.add(choiceButtons, gbc);
	    
      // Column 4 is operation button
      Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));
      // Generate buttons: detail - export - delete - import
      actionButtons = new ImageButton[4];
      actionButtons[0] = new ImageButton(
					 KMLook.detailImages, statusLabel,
					 "Display certificate details for selected items.", null, this);
      actionButtons[1] = new ImageButton(
					 KMLook.exportImages, statusLabel,
					 "Export selected set of certificates or all certificates.", null, this);
      actionButtons[2] = new ImageButton(
					 KMLook.deleteImages, statusLabel,
					 "Delete selected set of certificates.", null, this);
      actionButtons[3] = new ImageButton(
					 KMLook.importImages, statusLabel,
					 "Import from...", null, this);
      buttonPanel.add(actionButtons[0]);
      buttonPanel.add(actionButtons[1]);
      buttonPanel.add(actionButtons[2]);
      buttonPanel.add(actionButtons[3]);

      gbc.gridx = 4;
      panel.add (buttonPanel, gbc);
	    
      // Column 2 - category choice
      Panel categoryPanel = new Panel();
      categoryPanel.setBackground(Color.lightGray);
      categoryChoice = new Choice();
      categoryChoice.addItemListener(this);
      categoryChoice.setBackground(Color.lightGray);
      categoryChoice.setFont(KMLook.smallFont);
      // Choice indices must line up with the group masks given to CertListPane and with
      // categoryButtons. The CA store has 3 entries (caStoreGroupMasks) and other tokens have 6
      // (tokenGroupMasks); the buttons cover the first 2 or 4 indices.
      if (!caStore)
	categoryChoice.add("Private Certificates:");
      categoryChoice.add("Trusted CA Certificates:");
      if (!caStore)
	categoryChoice.add("Address Book Certificates:");
      categoryChoice.add("Trusted Peer Certificates:");
      if (!caStore)
	categoryChoice.add("Key pairs:");
      categoryChoice.add("All certificate items:");
      gbc.gridy = 2;
      gbc.gridx = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      categoryPanel.add(categoryChoice);
      panel.add(categoryPanel, gbc);
	    
      // Column 4 - action choice
      Panel actionPanel = new Panel();
      actionPanel.setBackground(Color.lightGray);
      actionChoice = new Choice();
      actionChoice.addItemListener(this);
      actionChoice.setBackground(Color.lightGray);
      actionChoice.setFont(KMLook.smallFont);
      actionChoice.add("Show details");
      actionChoice.add("Export to...");
      actionChoice.add("Delete");
      actionChoice.add("Import from...");
      gbc.gridx = 4;
      gbc.anchor = GridBagConstraints.EAST;
      actionPanel.add(actionChoice);
      panel.add(actionPanel, gbc);
	    
      // The certificate list panel
      itemList = new CertListPane(250, 200, caStore ? caStoreGroupMasks : tokenGroupMasks);
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.gridwidth = 3;
      gbc.gridx = 2;
      gbc.gridy = 3;
      gbc.anchor = GridBagConstraints.CENTER;
      panel.add(itemList, gbc);
    
      // Eventually, add status notification
      // Current status
      gbc.weightx = 1.0;
      gbc.weighty = 0.0;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.gridy = 4;
      panel.add(statusLabel, gbc);
      statusLabel.setFont(KMLook.smallFont);
      statusLabel.setBackground(Color.lightGray);
      // Error notification
      errorLabel = new MultiLineLabel(" ", 0);
      errorLabel.setFont(KMLook.smallFont);
      errorLabel.setBackground(Color.lightGray);
      errorLabel.setForeground(Color.red);
      gbc.gridy = 5;
      panel.add (errorLabel, gbc);

      add(panel, BorderLayout.CENTER);
      // Fill list box with child elements
      int defaultGroup = itemList.layoutItems(CertListPane.buildItems(this));
      // Select the category and display the items
      selectedCategory = 100;
      selectCategory(defaultGroup);
	    
      // Add menu bar and menu items ...
      buildMenus();

      // Eventually, pack the frame ...
      this.pack();

      // ... and center it
      Dimension screenSize = this.getToolkit().getScreenSize();
      Dimension size = this.getSize();
      Random rand = new Random();
      // (int)(nextDouble() * 4) is 0..3, giving offsets of -40, -20, 0 or 20 pixels, so new frames
      // do not land exactly on top of each other.
      this.setLocation((screenSize.width - size.width) / 2 + (int)(rand.nextDouble() * 4) * 20 - 40,
		       (screenSize.height - size.height) / 2 + (int)(rand.nextDouble() * 4) * 20 - 40);
    }
	
    // The frame is shown outside the lock, so other windows can register or close while it
    // appears.
    this.show();
  }
  
  /**
   * Initialize token tool.
   * @param args the command line arguments
   */
  public static void main(String[] args) throws Exception {
    // Read setup
    installDir = System.getProperty("km.dir", System.getProperty("user.home", "."));
    // If it ends in "/km.setup" or "\\km.setup", remove that string
    if (installDir.endsWith("/km.setup") || installDir.endsWith("\\km.setup"))
      installDir = installDir.substring(0, installDir.length() - 9);

    // Register the SSLite protocol handler package
    String protocolHandlerPkgs = "com.ibm.km.sslite";
    // An existing handler package list is kept, and this package is appended with the '|'
    // separator.
    if ((protocolHandlerPkgs = System.getProperty("java.protocol.handler.pkgs")) == null)
      protocolHandlerPkgs = "com.ibm.km.sslite";
    else
      protocolHandlerPkgs += "|com.ibm.km.sslite";

    System.getProperties().put("java.protocol.handler.pkgs", protocolHandlerPkgs);

    // Read the ~/.keyman.p7b or the default CA store
    String caFileName = System.getProperty("user.home", ".") + "/.keyman.p7b";
    // The user's own ~/.keyman.p7b takes precedence over the installation's CAs.p7b.
    if (!(new File(caFileName).exists()))
      caFileName = installDir + "/CAs.p7b";

    try {
      // A failed restore is only logged; caStore then holds whatever the constructor produced.
      caStore = new SessionStore();
      caStore.restore(SslUtil.readFileBytes(caFileName));
    } catch (Exception e) {
      SslUtil.logException("Cannot find " + caFileName, e);
    }
	  
    FileInputStream settingsReader = null;
    // Read the installation settings first, then the user's own
    String setupFilePath = installDir + "/km.setup";
    // If km.setup cannot be read, the catch is reached at once and the user's ~/.keyman.setup is
    // never loaded.
    try {
      // Read setup file
      settings.load(settingsReader = new FileInputStream(setupFilePath));
      // Try to read the user's ~/.keyman.setup
      setupFilePath = System.getProperty("user.home", ".") + "/.keyman.setup";
      if ((new File(setupFilePath)).exists()) {
	settingsReader.close();
	// Create new settings object with default settings read before
	settings = new Properties(settings);
	settings.load(settingsReader = new FileInputStream(setupFilePath));
      }

      // Set system properties from certain settings
      Enumeration entries = settings.propertyNames();
      while (entries.hasMoreElements()) {
	String entry = (String)entries.nextElement();
	// Set system element
	if (entry.startsWith("system."))
	  System.getProperties().put(entry.substring(7), settings.getProperty(entry));
      }

      // Apply look-and-feel settings
      KMLook.applyProperties(settings);

      CertAuthorities.getAuthorities();
    } catch (Exception e) {
      SslUtil.logException("Cannot find/process user preferences " + setupFilePath, e);
    } finally {
      // settingsReader is null if the first open failed; the resulting exception is swallowed, as
      // is a second close.
      try { settingsReader.close(); } catch (Exception e) { }
    }

    // Create first frame
    if (args.length > 0) {
      // With an argument the start frame is skipped and the resource is opened directly.
      ResourceOpenDialog.openResource(args[0]);
      return;
    }
    
    // Let the user create or open a token
    final Frame frame = new Frame("KeyMan: New/Open");
    frame.setIconImage(KMLook.logoImage);
    frame.setBackground(Color.white);
    frame.setLayout(new GridBagLayout());
	
    // Add a completion listener for this window
    frame.addWindowListener(new WindowAdapter() {
	public void windowClosing(WindowEvent event) {
	  System.exit(0);
	}
      });

    final GridBagConstraints gbc = new GridBagConstraints();
    // Construct Buttons - 'New' and 'Open' - Call back to frame itself
    final ImageButton[] buttons = new ImageButton[2];
    // A one-element array acting as the shared result slot and monitor between the button listener
    // and the main thread.
    final ImageButton[] clicked = new ImageButton[1];
    ActionListener buttonListener = new ActionListener() {
	public void actionPerformed(ActionEvent event) {
	  synchronized (clicked) {
	    // Disabled right away so further clicks are ignored until the chosen dialog finishes.
	    frame.setEnabled(false);
	    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    clicked[0] = (ImageButton)event.getSource();
	    clicked.notifyAll();
	  }
	}
      };

    gbc.gridy = 0;
    gbc.gridx = 0;
    MultiLineLabel resultGuidance = new MultiLineLabel(1);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.gridwidth = 2;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    frame.add(resultGuidance, gbc);
    // New Button
    buttons[0] = new ImageButton(KMLook.newImages, resultGuidance, "Create new...", null, buttonListener);
    gbc.gridy = 0;
    gbc.gridwidth = 1;
    gbc.insets.top = (gbc.insets.bottom = (gbc.insets.left = 20));
    gbc.insets.right = 10;
    frame.add(buttons[0], gbc);
    // Open Button
    buttons[1] = new ImageButton(KMLook.openImages, resultGuidance, "Open existing...", null, buttonListener);
    gbc.gridx = 1;
    gbc.insets.left = 10;
    gbc.insets.right = 20;
    frame.add(buttons[1], gbc);
	
    // Now center the frame
    frame.pack();

    Dimension screenSize = frame.getToolkit().getScreenSize();
    Dimension size = frame.getSize();
    frame.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
    frame.show();
	
    // We have now an empty frame and wait for any of the buttons to be clicked
    while (true) {
      synchronized (clicked) {
	// Wait while no button was clicked (a click before this point is not lost)
	try {
	  while (clicked[0] == null)
	    clicked.wait();
	} catch (InterruptedException e) { }
      }
	    
      // Now, evaluate which button was clicked
      if ((clicked[0] == buttons[0] && NewTokenDialog.showNewTokenDialog(frame) == 1)
	  || (clicked[0] == buttons[1] && ResourceOpenDialog.openDialog(frame) == 1))
	break;

      // Reset the frame
      clicked[0] = null;
      frame.setEnabled(true);
      frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // The start frame is dropped once a token frame exists.
    frame.dispose();
  }
}
