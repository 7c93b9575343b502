package unnamed;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.ScrollPane;

//************************************** CertListPane *******************************************
/** A component that displays the certificate items in a simple vertical list.
* Standalone functionality includes layout and display of the state icon.
* Also, provides utility methods for multiple certificate item handling.
*/
public class CertListPane extends ScrollPane
{
   public static final CertItemPanel[] EMPTY = new CertItemPanel[0]; //a no-items marker
   public int[] groupMasks; //the bitmasks for selecting specific toogle-ables
   public CertItemPanel[] items; //the list of ALL items, some may be null or invisible
   public Panel container; //the grid bag panel held by this scroll pane

   //BOUNDS**************************************

   public void doLayout()
   {
      super.doLayout();
      container.doLayout();
   }

   //TOOLS***********************************************************************

   public void setSelectedGroup (int indexGroup)
   {
      // A negative group index selects every item.
      int groupMask = indexGroup < 0 ? -1 : groupMasks[indexGroup];
      CertItemPanel item;
      // Null slots are skipped, as showGroup does.
      for (int index = 0; index < items.length; index++)
         if ((item = items[index]) == null)
            continue;
         else if (groupMask == -1 || (item.groupMask & groupMask) != 0)
            items[index].setState (items[index].state|2);
   }

   /** Finds the item in this list whose certificate has the same encoding as a given
   * certificate, or {@code null} if there is none.
   */
   public CertItemPanel findItem (Certificate2 cert)
   {
      for (int i = 0; i < items.length; i++)
         if (items[i] != null && items[i].cert.sameEncoding (cert))
            return items[i];
      return null;
   }

   public void showGroup (int indexGroup)
   {
      int groupMask = indexGroup < 0 ? -1 : groupMasks[indexGroup];
      CertItemPanel item;
      for (int index = 0; index < items.length; index++)
         if ((item = items[index]) != null)
         {
            boolean value = (groupMask == -1 || (item.groupMask & groupMask) != 0);
            item.iconLabel.setVisible (value);
            item.setVisible (value);
         }
      // Relays out so the hidden rows collapse.
      doLayout();
   }

   /**
    * Returns the lowest group index that any non-null item belongs to, or groupMasks.length-1 if
    * none match. With three masks and items only in groups 2 and 1, it returns 1. Once 0 is found,
    * the search stops.
    */
   public int layoutItems (CertItemPanel[] items)
   {
      if (items == null || items.length == 0)
         items = EMPTY;
      this.items = items;
      GridBagConstraints gridIconC = new GridBagConstraints();
      gridIconC.anchor = GridBagConstraints.NORTH;
      gridIconC.gridx = 0;
      GridBagConstraints gridC = new GridBagConstraints();
      gridC.weightx = 1;
      gridC.fill = GridBagConstraints.HORIZONTAL;
      gridC.gridx = 1;
      gridC.anchor = GridBagConstraints.WEST;

      container.removeAll();
      // Rebuild list of items
      int minGroupIndex = groupMasks.length - 1;
      CertItemPanel certItem;
      for (int index = 0; index < items.length; index++)
         if ((certItem = items[index]) != null)
         {
            if (minGroupIndex > 0) //we are still looking for minimum group
               for (int iGroup = minGroupIndex; iGroup >= 0; iGroup--)
                  if ((certItem.groupMask & groupMasks[iGroup]) != 0) //this item belongs to that group
                     minGroupIndex = iGroup;
            // Rows follow array positions, so null slots add no components.
            gridC.gridy = index;
            gridIconC.gridy = index;
            container.add (certItem.iconLabel, gridIconC);
            container.add (certItem, gridC);
            certItem.index = index;
         }

      // Add something else to fill the void if the pane is larger than the list
      gridC.weighty = 1;
      gridC.weightx = 1;
      // This filler sits below the last row and takes up any extra height, keeping items at the
      // top.
      gridC.gridy = items.length;
      gridC.fill = GridBagConstraints.BOTH;
      container.add (new Panel(), gridC);

      return minGroupIndex;
   }

   public CertListPane (int width, int height, int[] groupMasks)
   {
      this.groupMasks = groupMasks;
      setPreferredSize (new java.awt.Dimension (width, height));
      add (container = new Panel (new GridBagLayout()));
      container.setBackground (Color.white);
   }

   //BUILD***********************************

   public static CertItemPanel[] buildItems (TokenFrame app)
   {
      Certificate2[] certs = app.token.getCertificates (-1);
      CertItemPanel[] items = new CertItemPanel[certs.length];
      int itemCount = 0;
      // itemCount ends equal to certs.length, so the array has no null slots.
      for (int i = 0; i < certs.length; i++, itemCount++)
         items[itemCount] = new CertItemPanel (app, certs[i]);
      if (itemCount > 1)
         quickSort (items, 0, itemCount-1);
      return items;
   }

   public static CertItemPanel[] sort (CertItemPanel[] items)
   {
      if (items.length > 1)
         quickSort (items, 0, items.length-1);
      return items;
   }

   /**
    * In-place quicksort of items[low..high], using the first element as pivot. Items sort by
    * lower-cased name, and equal names by certificate hash code. Names must be non-null.
    */
   private static void quickSort (CertItemPanel[] items, int low, int high)
   {
      CertItemPanel itemX;
      int i = low, j = high;
      String nx = (itemX = items[i]).name.toLowerCase(); //get key used for sorting
      int tx = items[i].cert.hashCode();
      while (i < j)
      {
         while (true)
         {
            int compare = nx.compareTo (items[j].name.toLowerCase());
            if ((compare < 0 || (compare == 0 && tx <= items[j].cert.hashCode())) && i < j)
               j--; //here goes the left/right moves
            else
               break;
         }
         items[i] = items[j];
         while (true)
         {
            int compare = items[i].name.toLowerCase().compareTo (nx);
            if ((compare < 0 || (compare == 0 && items[i].cert.hashCode() <= tx)) && i < j)
               i++; //here goes the left/right moves
            else
               break;
         }
         items[j] = items[i];
      }
      items[i] = itemX;
      if (low < i - 1)
         quickSort (items, low, i-1);
      if (i + 1 < high)
         quickSort (items, i+1, high);
   }
}
