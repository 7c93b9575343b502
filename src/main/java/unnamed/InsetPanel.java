/*
 * A Panel whose getInsets returns the Insets object given to its constructor.
 */
package unnamed;

import java.awt.Insets;
import java.awt.Panel;

public class InsetPanel extends Panel
{
   public Insets insets;

   public Insets getInsets()
   {
      return insets;
   }

   public InsetPanel (Insets i)
   {
      insets = i;
   }
}
