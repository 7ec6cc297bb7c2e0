/*
 * A popup menu over the items its owning GameScreen returns from getLayers, driven by keys or by
 * taps on hit areas, that can open a chain of nested submenus beside the selected row. A confirmed
 * row is handed back through owner.addLayer. The root menu (depth 0) keeps allHitAreas, one array
 * holding its own areas followed by those of every open submenu. The root rebuilds it when it is
 * laid out or when any menu in the chain opens a submenu. Callers read it through getSprites and
 * route taps back through drawSprite, which forwards a tap down the chain to the menu whose depth
 * matches. In paged mode a seven-row window follows the selection, with two bobbing arrow targets.
 * Call layout or initPaged before render or handleKey, since both create hitAreas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuList implements GameScreen {
   private int x;
   private int y;
   private ItemData2[] items;
   private int selectedIndex;
   private int width;
   private GameScreen owner;
   private MenuList child;
   private MenuList parent;
   private byte depth;
   private boolean keyScrollEnabled;
   private HitArea[] hitAreas;
   private HitArea[] allHitAreas;
   /**
    * Pitch between rows used for hit areas, submenu placement and drawing; it is computed once,
    * when the class loads.
    */
   private static int rowHeight = Settings.fontHeight + 5;
   private boolean paged;
   private byte arrowBob;
   private boolean arrowDown;
   private byte topIndex;
   private String leftLabel;
   private String rightLabel;

   public MenuList(GameScreen owner) {
      GameCanvas.getInstance();
      this.keyScrollEnabled = true;
      this.owner = owner;
      this.computeWidth();
   }

   /**
    * Sizes the menu to its widest name in Settings.smallFont plus 20 px of padding, e.g. names 40
    * and 56 px wide give 76, and an empty list gives 20. owner.getLayers() must return an array.
    */
   private void computeWidth() {
      this.items = this.owner.getLayers();
      this.width = 0;

      for(int i = 0; i < this.items.length; ++i) {
         int textWidth = UiDrawUtil.measureWidth(Settings.smallFont, this.items[i].name);
         if (this.width < textWidth) {
            this.width = textWidth;
         }
      }

      this.width += 20;
   }

   /**
    * Switches to paged mode, where render repositions these nine areas every frame: slots 0 to 6
    * are the visible rows, 7 is the up arrow and 8 the down arrow.
    */
   public final void initPaged(String leftLabel, String rightLabel) {
      this.paged = true;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.hitAreas = new HitArea[9];

      for(int i = this.hitAreas.length; --i >= 0; this.hitAreas[i] = new HitArea()) {
      }

      // Only the root collects areas; a submenu's areas reach the root through its openSubMenu
      // call.
      if (this.depth == 0) {
         this.allHitAreas = this.buildHitAreas();
      }

   }

   public final void layout(int x, int y, int anchor, String leftLabel, String rightLabel) {
      // The box is aligned from its full size, items × (fontHeight + 3) + 9, which is the same
      // value getHeight returns.
      int[] position = UiDrawUtil.alignRect(x, y, this.width, this.items.length * (Settings.fontHeight + 3) + 3 + 6, anchor);
      x = position[0];
      y = position[1];
      this.x = x;
      this.y = y;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      MenuList menu = this;
      // One area per item, stacked rowHeight apart, tagged with the item index and stamped with
      // this menu's depth so drawSprite can tell which level of the chain was hit.
      menu.hitAreas = new HitArea[menu.items.length];

      for(int i = menu.items.length; --i >= 0; menu.hitAreas[i].depth = menu.depth) {
         menu.hitAreas[i] = new HitArea();
         menu.hitAreas[i].x = menu.x;
         menu.hitAreas[i].y = menu.y + i * rowHeight;
         menu.hitAreas[i].width = menu.width;
         menu.hitAreas[i].height = rowHeight;
         menu.hitAreas[i].tag = i;
      }

      HitArea[] areas = menu.hitAreas;
      if (this.depth == 0) {
         this.allHitAreas = this.buildHitAreas();
      }

   }

   /**
    * Places sub beside the selected row, links it into the chain and lays it out. The root must
    * have been given a position, by layout or otherwise, before a submenu is opened from it.
    */
   public final void openSubMenu(MenuList sub) {
      this.child = sub;
      int subX = this.x + this.width;
      int subY = this.y + this.selectedIndex * rowHeight;
      // Paged menus take x from their width alone and count the row from the top of the visible
      // window rather than from item 0.
      if (this.paged) {
         subX = this.width + 10;
         subY = this.y + (this.selectedIndex - this.topIndex) * rowHeight;
      }

      // The root points parent at itself, and the assignment below copies that reference down, so
      // every menu in the chain refers to the root as its parent.
      if (this.depth == 0) {
         this.parent = this;
      }

      this.child.depth = (byte)(this.depth + 1);
      this.child.parent = this.parent;
      // move the submenu up so that it stays on screen
      int subHeight = (this.child.getLayers()).length * rowHeight;
      // Example with rowHeight 17, subY 200 and a four-item submenu: subHeight is 68 and subY
      // becomes 200 − 51 = 149, which lines the submenu's last row up with the selected row.
      if (subY > Settings.drawY) {
         subY -= subHeight - rowHeight;
      }

      if (subHeight + subY > Settings.screenHeight) {
         subY -= subHeight - rowHeight;
      }

      // Steps back down in whole rows until the top edge is on screen, so the rows keep their
      // alignment with this menu's rows.
      while(subY < 0) {
         subY += rowHeight;
      }

      this.child.layout(subX + 5, subY, 20, this.leftLabel, this.rightLabel);
      // The child's depth is already set at this point, so its layout did not rebuild anything;
      // the root rebuilds here so the merged array includes the new submenu.
      this.parent.allHitAreas = this.parent.buildHitAreas();
   }

   /**
    * While a submenu is open, every key goes to it. Otherwise keys move the selection, confirm the
    * selected item, pick an item by its luck value, or cancel.
    */
   public final void handleKey(int key) {
      if (this.child == null) {
         // Key 53 confirms only while keyScrollEnabled is set; in that mode it is not looked up as
         // a luck key.
         if (key == -6 || key == -5 || this.keyScrollEnabled && key == 53) {
            this.owner.addLayer(this.items[this.selectedIndex]);
         } else if (key == -7) {
            if (this.depth == 0 && this.rightLabel != null) {
               ItemData2 cancel;
               (cancel = new ItemData2()).category = 1;
               cancel.kind = -999;
               this.owner.addLayer(cancel);
               GameCanvas.getInstance().popPanel();
            }
         } else if (key != -1 && key != -2) {
            // Without key scrolling, keys 50 and 56 are treated like any other key and matched
            // against each item's luck field; the first matching item is sent to the owner, and no
            // match does nothing.
            if (!this.keyScrollEnabled || key != 50 && key != 56) {
               for(int i = 0; i < this.items.length; ++i) {
                  ItemData2 item;
                  if (key == (item = this.items[i]).luck) {
                     this.owner.addLayer(item);
                     break;
                  }
               }
            } else {
               this.selectedIndex = UiDrawUtil.cycleIndex(this.selectedIndex, key, 50, 56, 0, this.items.length - 1, false);
               if (this.paged) {
                  if (key == 50 && this.topIndex > this.selectedIndex) {
                     --this.topIndex;
                  } else if (this.selectedIndex > 3 && this.topIndex + 7 < this.items.length) {
                     ++this.topIndex;
                  }
               }
            }
         } else {
            this.selectedIndex = UiDrawUtil.cycleIndex(this.selectedIndex, key, -1, -2, 0, this.items.length - 1, false);
            if (this.paged) {
               if (key == -1 && this.topIndex > this.selectedIndex) {
                  --this.topIndex;
               } else if (this.selectedIndex > 3 && this.topIndex + 7 < this.items.length) {
                  ++this.topIndex;
               }
            }
         }

         // keep the selection in the middle of the seven visible rows
         if (this.paged) {
            this.topIndex = (byte)(this.selectedIndex - 3);
            // Example with 10 items: selecting 8 gives 5, which is capped at 3, so rows 3 to 9 are
            // shown. With fewer than seven items the cap is negative, and the check below raises
            // it to 0.
            if (this.topIndex > this.items.length - 7) {
               this.topIndex = (byte)(this.items.length - 7);
            }
            if (this.topIndex < 0) {
               this.topIndex = 0;
            }
         }
      } else {
         this.child.handleKey(key);
         // Besides forwarding the key, this closes the submenu at this level and passes the key on
         // to the owner.
         if (key == -7) {
            this.child = null;
            this.owner.handleKey(key);
         }
      }

   }

   /**
    * Only the root assigns allHitAreas, so a submenu returns null here unless it was laid out
    * while its depth was still 0.
    */
   public final HitArea[] getSprites() {
      return this.allHitAreas;
   }

   /**
    * Handles a tap on one of the root's merged hit areas. Arrow tags −1 and −2 act as up and down,
    * and only when no submenu is open. Tag −3 marks an empty paged row and is ignored.
    */
   public final void drawSprite(HitArea area, int x, int y) {
      if (area.tag == -1 && this.child == null) {
         this.handleKey(-1);
      } else if (area.tag == -2 && this.child == null) {
         this.handleKey(-2);
      } else {
         if (area.tag >= 0) {
            // The tapped area belongs to a deeper menu, so it is passed down the chain until it
            // reaches the menu whose depth matches.
            if (this.depth < area.depth) {
               if (this.child != null) {
                  this.child.drawSprite(area, x, y);
               }
            } else {
               this.selectedIndex = area.tag;
               if (this.paged) {
                  this.topIndex = (byte)(this.selectedIndex - 3);
                  if (this.topIndex > this.items.length - 7) {
                     this.topIndex = (byte)(this.items.length - 7);
                  }
                  if (this.topIndex < 0) {
                     this.topIndex = 0;
                  }
               }
            }

            // A tap at this level closes any open submenu, since each −7 drops the child and
            // notifies the owner, and then confirms the tapped row with −5.
            if (area.depth == this.depth) {
               while(this.child != null) {
                  this.handleKey(-7);
               }

               this.handleKey(-5);
            }
         }

      }
   }

   /**
    * Concatenates this menu's areas with those of the open chain below it, parent first. For
    * example, 4 areas here and 3 in the child give 7, with indices 0 to 3 here and 4 to 6 from the
    * child. arraycopy copies references, so moving a HitArea later also moves it in the merged
    * array.
    */
   private HitArea[] buildHitAreas() {
      Object result = null;
      if (this.child != null) {
         HitArea[] childAreas;
         if ((childAreas = this.child.buildHitAreas()) != null && childAreas.length != 0) {
            // If this menu has no areas, the child's array is returned as it is; if the child has
            // none, this menu's own array is returned.
            if (this.hitAreas != null && this.hitAreas.length != 0) {
               HitArea[] merged = new HitArea[this.hitAreas.length + childAreas.length];
               System.arraycopy(this.hitAreas, 0, merged, 0, this.hitAreas.length);
               System.arraycopy(childAreas, 0, merged, this.hitAreas.length, childAreas.length);
               return merged;
            } else {
               return childAreas;
            }
         }
      }

      return this.hitAreas;
   }

   /**
    * Draws one framed row with its text centred. A selected row is 10 px wider, gets extra inner
    * fill bands and a marker image past its right edge; an unselected row gets fewer bands.
    */
   private void drawRow(Graphics graphics, String text, int x, int y, boolean selected) {
      int color = 5820664;
      int rowWidth = this.width;
      if (selected) {
         rowWidth += 10;
         color = 16316664;
         graphics.setColor(1186343);
         graphics.fillRect(x, y, rowWidth, Settings.fontHeight + 4);
         graphics.setColor(3034961);
         graphics.fillRect(x, y + 1, rowWidth, Settings.fontHeight + 2);
         graphics.setColor(7823655);
         graphics.fillRect(x, y + 3, rowWidth, Settings.fontHeight - 2);
         graphics.setColor(10518830);
         graphics.fillRect(x, y + 6, rowWidth, Settings.fontHeight - 8);
         graphics.setColor(13150275);
         graphics.fillRect(x, y + 9, rowWidth, Settings.fontHeight - 14);
         MediaCache.getInstance().drawImage(graphics, "/ui/35.png", x, y, 24);
         MediaCache.getInstance().drawImage(graphics, "/ui/36.png", x, y + Settings.fontHeight + 4, 40);
         MediaCache.getInstance().drawImage(graphics, "/ui/37.png", x + rowWidth - 2, y, 20);
         MediaCache.getInstance().drawImage(graphics, "/ui/38.png", x + rowWidth - 2, y + Settings.fontHeight + 4, 36);
         MediaCache.getInstance().drawImage(graphics, "/ui/25.png", x + rowWidth + 2, y + (Settings.fontHeight + 4 >> 1), 6);
      } else {
         graphics.setColor(1186343);
         graphics.fillRect(x, y, rowWidth, Settings.fontHeight + 4);
         graphics.setColor(3034961);
         graphics.fillRect(x, y + 1, rowWidth, Settings.fontHeight + 2);
         graphics.setColor(1186343);
         graphics.fillRect(x, y + 3, rowWidth, Settings.fontHeight - 2);
         MediaCache.getInstance().drawImage(graphics, "/ui/31.png", x, y, 24);
         MediaCache.getInstance().drawImage(graphics, "/ui/32.png", x, y + Settings.fontHeight + 4, 40);
         MediaCache.getInstance().drawImage(graphics, "/ui/33.png", x + rowWidth - 2, y, 20);
         MediaCache.getInstance().drawImage(graphics, "/ui/34.png", x + rowWidth - 2, y + Settings.fontHeight + 4, 36);
      }

      int rowTotal;
      // Only fonts taller than 16 px leave room between the corner images, which cover 10 px at
      // each end, for these side strips. The first fill reuses the last colour set in the branch
      // above.
      if ((rowTotal = Settings.fontHeight + 4) > 20) {
         graphics.fillRect(x - 7, y + 10, 7, rowTotal - 20);
         graphics.setColor(3156776);
         graphics.drawLine(x - 7, y + 10, x - 7, y + rowTotal - 10);
         graphics.drawLine(x + rowWidth, y + 10, x + rowWidth, y + rowTotal - 10);
         graphics.setColor(10200737);
         graphics.drawLine(x - 6, y + 10, x - 6, y + rowTotal - 10);
         graphics.drawLine(x + rowWidth - 1, y + 10, x + rowWidth - 1, y + rowTotal - 10);
         graphics.setColor(3034961);
         graphics.drawLine(x - 5, y + 10, x - 5, y + rowTotal - 10);
         graphics.drawLine(x + rowWidth - 2, y + 10, x + rowWidth - 2, y + rowTotal - 10);
      }

      // While a submenu is open, the unselected rows of this menu get a different text colour.
      if (this.child != null && !selected) {
         color = 3505557;
      }

      UiDrawUtil.drawColoredText(graphics, text, x + (rowWidth >> 1), y + 2, color, 17, true);
   }

   /**
    * The submenu chain is painted first, so where it overlaps, this menu's rows are drawn over it.
    */
   public final void render(Graphics graphics) {
      if (this.child != null) {
         this.child.render(graphics);
      }

      int i;
      int yPos;
      if (this.paged) {
         Graphics g = graphics;
         MenuList menu = this;
         // The arrows bob only while no submenu is open. arrowBob runs 0, 1, 2, 1, 0, one step per
         // render, and the direction flips at each end.
         if (menu.child == null) {
            if (menu.arrowDown) {
               --menu.arrowBob;
            } else {
               ++menu.arrowBob;
            }

            if (menu.arrowBob == 0 || menu.arrowBob == 2) {
               menu.arrowDown = !menu.arrowDown;
            }
         }

         // Paged menus are re-centred vertically on every frame for a seven-row window; x is left
         // as it is.
         menu.y = Settings.screenHeight - 7 * rowHeight >> 1;

         // Because topIndex is capped at items.length − 7 and never goes below 0, i + topIndex
         // stays inside the array.
         for(i = 0; i < 7 && i < menu.items.length; ++i) {
            menu.drawRow(g, menu.items[i + menu.topIndex].name, menu.x, menu.y + i * rowHeight, i + menu.topIndex == menu.selectedIndex);
         }

         // The up arrow sits 3 px above the first row and the down arrow 3 px below the seventh,
         // each offset by the bob so they move apart and back together.
         yPos = menu.y - 3 - menu.arrowBob;
         int arrowX = menu.x + (menu.width >> 1);
         if (menu.selectedIndex > 0) {
            MediaCache.getInstance().drawImage(g, "/ui/2.png", arrowX, yPos, 33);
         }

         int downArrowY = menu.y + 7 * rowHeight + 3 + menu.arrowBob;
         if (menu.selectedIndex < menu.items.length - 1) {
            MediaCache.getInstance().drawImage(g, "/ui/3.png", arrowX, downArrowY, 17);
         }

         // Moves the nine areas created by initPaged to follow the current window. Since the
         // root's merged array holds the same objects, taps line up without a rebuild. Rows past
         // the end get tag −3.
         for(int row = 7; --row >= 0; menu.hitAreas[row].depth = menu.depth) {
            menu.hitAreas[row].x = menu.x;
            menu.hitAreas[row].y = menu.y + row * rowHeight;
            menu.hitAreas[row].width = menu.width;
            menu.hitAreas[row].height = rowHeight;
            menu.hitAreas[row].tag = row + menu.topIndex < menu.items.length ? row + menu.topIndex : -3;
         }

         menu.hitAreas[7].x = arrowX - 5;
         menu.hitAreas[7].y = yPos - 10;
         menu.hitAreas[7].width = 10;
         menu.hitAreas[7].height = 10;
         menu.hitAreas[7].tag = -1;
         menu.hitAreas[7].depth = menu.depth;
         menu.hitAreas[8].x = arrowX - 5;
         menu.hitAreas[8].y = downArrowY;
         menu.hitAreas[8].width = 10;
         menu.hitAreas[8].height = 10;
         menu.hitAreas[8].tag = -2;
         menu.hitAreas[8].depth = menu.depth;
      } else {
         // Unpaged menus draw every item, from the last one back to the first, each at its own row
         // offset.
         i = this.items.length;

         while(true) {
            --i;
            if (i < 0) {
               break;
            }

            yPos = i * rowHeight;
            this.drawRow(graphics, this.items[i].name, this.x, this.y + yPos, i == this.selectedIndex);
         }
      }

   }

   public final void update() {
   }

   public final boolean isActive() {
      return false;
   }

   /**
    * Puts this menu's stored labels back on the canvas when the menu becomes current.
    */
   public final void reset() {
      GameCanvas.getInstance().setLeftLabel(this.leftLabel);
      GameCanvas.getInstance().setRightLabel(this.rightLabel);
   }

   /**
    * Item lists and selections both go through the owner, so another MenuList can act as the owner
    * of this one.
    */
   public final ItemData2[] getLayers() {
      return this.owner.getLayers();
   }

   public final void addLayer(ItemData2 item) {
      this.owner.addLayer(item);
   }

   public final int getWidth() {
      return this.width;
   }

   /**
    * Example: with fontHeight 12 and 4 items, the height is 4 × 15 + 9 = 69.
    */
   public final int getHeight() {
      return this.items.length * (Settings.fontHeight + 3) + 3 + 6;
   }

   public final void onPointer(int x, int y) {
   }
}
