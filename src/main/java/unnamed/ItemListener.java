/*
 * Callbacks for choosing an item and drawing it, either plainly or highlighted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface ItemListener {
   void onItemChosen(ItemData2 item);

   void drawItem(Graphics graphics, ItemData2 item, int x, int y);

   void drawItemHighlighted(Graphics graphics, ItemData2 item, int x, int y, int width);
}
