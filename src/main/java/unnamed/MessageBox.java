/*
 * A modal dialog screen that draws an optional title, word-wrapped body text and, optionally, a
 * list of selectable options inside a bordered box centered on the screen. When options is null it
 * runs in text mode and pages through the body a screenful at a time. Otherwise it runs in option
 * mode: keys go to an ItemList, which reports back through the ItemListener methods. Layout is
 * computed by setContent or the option constructor and recomputed by onPointer, and each of these
 * rebuilds the touch areas. update must run every frame so that render shows the right scroll
 * arrows. availHeight and maxLines are static, so the most recent layout of any instance sets them
 * for all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageBox implements GameScreen, ItemListener {
   /**
    * Touch regions returned by getSprites and dispatched by id in drawSprite: -1 is the whole
    * screen (option mode only), -2 the up arrow, -3 the down arrow; null until a layout method
    * runs.
    */
   private HitArea[] areas = null;
   /**
    * Screen height minus 100, recomputed by every layout; with screenHeight 320 it is 220.
    */
   private static int availHeight;
   /**
    * Body rows that fit in availHeight; a text-mode page holds one fewer when a title is shown,
    * e.g. 220 / 20 px font = 11 rows, so a page is 10 lines with a title.
    */
   private static int maxLines;
   private String title;
   /**
    * Body text wrapped to screenWidth - 24 pixels; null when no text was given.
    */
   private String[] lines;
   /**
    * Null selects text mode in handleKey, render, update, drawSprite and onPointer.
    */
   private ItemData2[] options;
   /**
    * Rows in the box: 1 for a title, plus body lines, plus options in option mode.
    */
   private int lineCount;
   /**
    * Index of the first body line drawn; it moves by whole pages and never goes below 0.
    */
   private int scrollOffset;
   private ItemList listView;
   /**
    * Pixel height of the content rows; the drawn frame starts 16 px above top and is 32 px taller
    * than this, and a footer adds one more row.
    */
   private int contentHeight = Settings.screenHeight;
   private int textHeight = Settings.screenHeight;
   /**
    * Y of the first content row, where the title is drawn.
    */
   private int top = 0;
   /**
    * Y of the first body line, one row below top when a title is present.
    */
   private int textTop = 0;
   /**
    * Y where the option list viewport starts in option mode.
    */
   private int bodyY = 0;
   private ItemData2 leftOption;
   private ItemData2 rightOption;
   /**
    * Modes 0 and 5 let the left key close the panel when no soft-key options are set; mode 5 also
    * runs a chosen option as a command.
    */
   public byte softKeyMode;
   private GameCanvas softKeys = GameCanvas.getInstance();
   private ResponseListener listener;
   private GameScreen parent;
   /**
    * Arrow flags written by update and read by render.
    */
   private boolean showUp;
   private boolean showDown;
   /**
    * Width of the box, clamped to screenWidth; in option mode it is the widest title, body or
    * option text plus 24 px margin unless fullScreen.
    */
   private int textWidth;
   private boolean animating;
   /**
    * Horizontal scroll position of the highlighted option's text, returned by drawScrollingText
    * and fed back on the next frame.
    */
   private short scrollX;
   /**
    * True centers option text and single-line bodies on drawX; false left-aligns them.
    */
   private boolean centered;
   /**
    * In option mode, makes the box span the full screen width instead of being measured from its
    * text.
    */
   private boolean fullScreen;
   /**
    * Passed to the list viewport as its wrap flag on every option-mode layout.
    */
   private boolean wrap;
   private String footer;
   public short selectedIndex = -1;
   /**
    * Toggled every update; shifts each arrow image by 1 px so that it bobs.
    */
   private boolean blinkOn;
   /**
    * Last option drawn highlighted; null until the list first highlights one.
    */
   private ItemData2 focusedOption;

   public MessageBox() {
   }

   /**
    * Lays out text mode. A null or empty title means no title row, and height is capped at
    * maxLines rows so longer text is paged. It does not touch options, so the instance stays in
    * text mode only if no options were set.
    */
   public final void setContent(String title, String text) {
      if(title != null) {
         if(title.equals("")) {
            title = null;
         }
      } else {
         title = null;
      }

      availHeight = Settings.screenHeight - 100;
      this.textWidth = Settings.screenWidth;
      maxLines = availHeight / Settings.fontHeight;
      if(text != null) {
         this.lines = UiDrawUtil.wrapText(Settings.smallFont, text, '\n', Settings.screenWidth - 24);
      }

      this.title = title;

      // Example: a title plus 15 body lines with maxLines 11 gives lineCount 16, so contentHeight
      // is clamped to 11 * 20 = 220.
      this.lineCount = title == null?0:1;
      this.lineCount += this.lines == null?0:this.lines.length;
      if(this.lineCount < maxLines) {
         this.contentHeight = this.lineCount * Settings.fontHeight;
      } else {
         this.contentHeight = maxLines * Settings.fontHeight;
      }

      // Centers the box vertically, then lifts it 10 px; the shift applies to the whole
      // difference, e.g. (320 - 220) >> 1 = 50, minus 10 gives 40.
      this.top = (Settings.screenHeight - this.contentHeight >> 1) - 10;
      if(title == null) {
         this.textTop = this.top;
         this.textHeight = this.contentHeight;
      } else {
         this.textTop = this.top + Settings.fontHeight;
         // The title row takes the first fontHeight of contentHeight, so the body keeps the rest.
         this.textHeight = this.contentHeight - Settings.fontHeight;
      }

      // -2 scrolls up, -3 scrolls down
      this.areas = new HitArea[2];
      this.areas[0] = new HitArea();
      // Both arrow areas are 16 px squares centered on drawX. The up square starts 2 px below the
      // frame top (top - 16). The down square ends 1 px above the frame bottom (top - 16 +
      // contentHeight + 32).
      this.areas[0].x = Settings.drawX - 8;
      this.areas[0].y = this.top - 16 + 2;
      this.areas[0].width = 16;
      this.areas[0].height = 16;
      this.areas[0].id = -2;
      this.areas[1] = new HitArea();
      this.areas[1].x = Settings.drawX - 8;
      this.areas[1].y = this.top - 16 + this.contentHeight + 32 - 5 - 12;
      this.areas[1].width = 16;
      this.areas[1].height = 16;
      this.areas[1].id = -3;
   }

   public MessageBox(String title, String text) {
      // Delegates to setContent, so this instance is in text mode.
      this.setContent(title, text);
   }

   /**
    * Adds a footer row below the body. The box grows downward because top is kept, and the two
    * arrow areas are rebuilt so that the down area follows the new bottom. It must run after a
    * layout has set top, and footer must not be null because equals is called on it. An empty
    * string changes nothing.
    */
   public final void setFooter(String footer) {
      if(!footer.equals("")) {
         this.footer = footer;
         this.contentHeight += Settings.fontHeight;
         this.areas = new HitArea[2];
         this.areas[0] = new HitArea();
         this.areas[0].x = Settings.drawX - 8;
         this.areas[0].y = this.top - 16 + 2;
         this.areas[0].width = 16;
         this.areas[0].height = 16;
         this.areas[0].id = -2;
         this.areas[1] = new HitArea();
         this.areas[1].x = Settings.drawX - 8;
         this.areas[1].y = this.top - 16 + this.contentHeight + 32 - 5 - 12;
         this.areas[1].width = 16;
         this.areas[1].height = 16;
         this.areas[1].id = -3;
      }

   }

   /**
    * Builds an option-mode dialog; menuItems must be non-null because its length is read. The
    * fourth argument becomes the list's wrap flag and the fifth selects full-width layout.
    */
   public MessageBox(String title, String text, ItemData2[] menuItems, boolean useFullWidth, boolean allowScroll) {
      this.centered = true;
      this.fullScreen = allowScroll;
      this.wrap = useFullWidth;
      if(text != null) {
         if(text.equals("")) {
            text = null;
         }
      } else {
         text = null;
      }

      availHeight = Settings.screenHeight - 100;
      // An empty title is treated as none, the same as null.
      if(title != null && !title.equals("")) {
         this.title = title;
      } else {
         this.title = null;
      }

      if(text != null) {
         this.lines = UiDrawUtil.wrapText(Settings.smallFont, text, '\n', Settings.screenWidth - 24);
      }

      int width;
      int index;
      // Otherwise the width is the widest of the title, every option name and every body line,
      // each scanned from the last index down. 24 px of side margin is then added, e.g. a widest
      // text of 150 px gives 174.
      if(allowScroll) {
         this.textWidth = Settings.screenWidth;
      } else {
         this.textWidth = 0;
         width = 0;
         if(this.title != null) {
            this.textWidth = UiDrawUtil.measureWidth(Settings.smallFont, this.title);
         }

         index = menuItems.length;

         while(true) {
            --index;
            if(index < 0) {
               if(this.lines != null) {
                  index = this.lines.length;

                  while(true) {
                     --index;
                     if(index < 0) {
                        break;
                     }

                     width = UiDrawUtil.measureWidth(Settings.smallFont, this.lines[index]);
                     if(width > this.textWidth) {
                        this.textWidth = width;
                     }
                  }
               }

               this.textWidth += 24;
               break;
            }

            width = UiDrawUtil.measureWidth(Settings.smallFont, menuItems[index].name);
            if(width > this.textWidth) {
               this.textWidth = width;
            }
         }
      }

      if(this.textWidth > Settings.screenWidth) {
         this.textWidth = Settings.screenWidth;
      }

      maxLines = availHeight / Settings.fontHeight;
      this.options = menuItems;
      // Creates the list that holds the options, activates it and registers this dialog as its
      // listener.
      this.listView = new ItemList("");
      this.listView.setItems(menuItems);
      this.listView.activate();
      this.listView.setListener(this);
      this.lineCount = this.title == null?0:1;
      this.lineCount += this.lines == null?0:this.lines.length;
      this.lineCount += menuItems.length;
      // Options only: height is capped at maxLines rows and the whole box is the list viewport.
      // The box is centered without the 10 px lift used in text mode. Anchor 17 is HCENTER|TOP.
      if(this.title == null && (this.lines == null || this.lines.length == 0)) {
         if(this.lineCount < maxLines) {
            this.contentHeight = this.lineCount * Settings.fontHeight;
         } else {
            this.contentHeight = maxLines * Settings.fontHeight;
         }

         this.top = Settings.screenHeight - this.contentHeight >> 1;
         this.bodyY = this.top;
         this.textHeight = this.contentHeight;
         this.listView.setViewport(Settings.drawX, this.bodyY, this.textWidth - 24, this.textHeight, useFullWidth, 17);
      } else {
         // With a title or body, every row is counted without a cap. Example at font 20 and screen
         // 320: a title, 2 lines and 3 options give contentHeight 120, top 100, textTop 120, bodyY
         // 160, textHeight 40 and a 60 px list viewport.
         this.contentHeight = this.lineCount * Settings.fontHeight;
         this.top = Settings.screenHeight - this.contentHeight >> 1;
         if(this.title == null) {
            this.textTop = this.top;
         } else {
            this.textTop = this.top + Settings.fontHeight;
         }

         if(this.lines == null) {
            this.bodyY = this.textTop;
         } else {
            this.bodyY = this.textTop + this.lines.length * Settings.fontHeight;
         }

         if(this.lines == null) {
            this.textHeight = 0;
         } else {
            this.textHeight = this.lines.length * Settings.fontHeight;
         }

         this.listView.setViewport(Settings.drawX, this.bodyY, this.textWidth - 24, menuItems.length * Settings.fontHeight, useFullWidth, 17);
      }

      // -1 covers the whole screen, -2 scrolls up, -3 scrolls down
      this.areas = new HitArea[3];
      this.areas[0] = new HitArea();
      this.areas[0].x = 0;
      this.areas[0].y = 0;
      this.areas[0].width = Settings.screenWidth;
      this.areas[0].height = Settings.screenHeight;
      this.areas[0].id = -1;
      this.areas[1] = new HitArea();
      this.areas[1].x = Settings.drawX - 8;
      this.areas[1].y = this.bodyY - 16 + 2;
      this.areas[1].width = 16;
      this.areas[1].height = 16;
      this.areas[1].id = -2;
      this.areas[2] = new HitArea();
      this.areas[2].x = Settings.drawX - 8;
      this.areas[2].y = this.top - 16 + this.contentHeight + 32 - 14;
      this.areas[2].width = 16;
      this.areas[2].height = 16;
      this.areas[2].id = -3;
   }

   public final void setCentered(boolean centered) {
      this.centered = centered;
   }

   public final void stopAnimation() {
      this.animating = false;
   }

   /**
    * The parent takes right-soft-key presses ahead of this dialog's own handling and receives
    * every chosen option through addLayer.
    */
   public final void setParent(GameScreen parent) {
      this.parent = parent;
   }

   /**
    * In text mode, keys page the body only when it has more lines than a page. With 25 lines and a
    * page of 10, forward moves the offset 0, 10, 20 and then stops, because 20 + 10 is not less
    * than 25. Back moves 20, 10, 0. In option mode, every key goes to the list first.
    */
   public final void handleKey(int keyCode) {
      if(this.options == null && this.lines != null) {
         int pageLines = maxLines;
         if(this.title != null) {
            --pageLines;
         }

         if(pageLines < this.lines.length) {
            if(keyCode == -2 || keyCode == 56) {
               if(this.scrollOffset + pageLines < this.lines.length) {
                  this.scrollOffset += pageLines;
               } else {
                  this.animating = false;
               }
            } else if((keyCode == -1 || keyCode == 50) && this.scrollOffset > 0) {
               this.scrollOffset = Math.max(0, this.scrollOffset - pageLines);
            }
         }
      } else if(this.options != null) {
         this.listView.handleKey(keyCode);
      }

      // Key -7 goes to the parent if one is set. Otherwise, with no soft-key options, the panel is
      // popped; otherwise rightOption runs as a command. In each case the listener is then told
      // (1, 2).
      if(keyCode == -7) {
         if(this.parent != null) {
            this.parent.handleKey(keyCode);
         } else if(this.leftOption == null && this.rightOption == null) {
            this.softKeys.popPanel();
         } else if(this.rightOption != null) {
            GameCanvas.handleCommand(this.rightOption, this);
         }

         if(this.listener != null) {
            this.listener.onResult(this, (byte)1, (byte)2);
         }
      } else if(this.options == null && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
         if(this.leftOption == null && this.rightOption == null) {
            switch(this.softKeyMode) {
            case 0:
            case 5:
               this.softKeys.popPanel();
            default:
               break;
            }
         } else if(this.leftOption != null) {
            GameCanvas.handleCommand(this.leftOption, this);
         }

         if(this.listener != null) {
            this.listener.onResult(this, (byte)1, (byte)1);
         }
      }

   }

   public final void render(Graphics g) {
      // The frame extends 16 px above and below the content rows and is centered horizontally at
      // textWidth.
      GameCanvas.drawBorderedBox(g, Settings.screenWidth - this.textWidth >> 1, this.top - 16, this.textWidth, this.contentHeight + 32, 13815751);
      if(this.showUp) {
         // blinkOn alternates the arrow 1 px, at 6 or 5 px inside the frame top and bottom; anchor
         // 33 is HCENTER|BOTTOM.
         MediaCache.getInstance().drawImageTemp(g, "/ui/a/0.png", Settings.drawX, this.blinkOn?this.top - 16 + 6:this.top - 16 + 5, 17);
      }

      if(this.showDown) {
         MediaCache.getInstance().drawImageTemp(g, "/ui/a/1.png", Settings.drawX, this.blinkOn?this.top - 16 + this.contentHeight + 32 - 6:this.top - 16 + this.contentHeight + 32 - 5, 33);
      }

      // Text mode reads lines.length here, so a text-mode dialog needs body text.
      if(this.options == null) {
         UiDrawUtil.defaultColor = 1710618;
         UiDrawUtil.drawColoredText(g, this.title, Settings.drawX, this.top, 8282880, 17, true);
         // Multi-line bodies that are not centered are drawn left-aligned at x 12 (LEFT|TOP);
         // otherwise each line is centered on drawX.
         if(!this.centered && this.lines.length > 1) {
            UiDrawUtil.drawItemList(g, this.lines, 12, this.textTop, this.scrollOffset, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 20);
         } else {
            UiDrawUtil.drawItemList(g, this.lines, Settings.drawX, this.textTop, this.scrollOffset, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 17);
         }

         // Resets the clip to the full screen before the scroll bar and footer, which lie outside
         // the text area.
         g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         if(this.lines.length > 1) {
            int pageLines = maxLines;
            if(this.title != null) {
               --pageLines;
            }

            // Page count by ceiling division: 25 lines with 10 per page gives 34 / 10 = 3 pages.
            // The current page is scrollOffset / pageLines, e.g. 20 / 10 = 2.
            int pages = (this.lines.length + pageLines - 1) / pageLines;
            if(pages > 1) {
               UiDrawUtil.drawScrollBar(g, Settings.screenWidth - 11, this.textTop, this.textHeight, pages, this.scrollOffset / pageLines);
            }
         }

         if(this.footer != null) {
            // The footer is right-aligned 12 px from the screen edge on the row just below the
            // text area (anchor 24 is RIGHT|TOP).
            UiDrawUtil.drawColoredText(g, this.footer, Settings.screenWidth - 12, this.textTop + this.textHeight, 8282880, 24, true);
            return;
         }
      } else {
         UiDrawUtil.defaultColor = 1710618;
         if(this.title != null) {
            UiDrawUtil.drawColoredText(g, this.title, Settings.drawX, this.top, 8282880, 17, true);
         }

         if(this.lines != null && this.lines.length > 0) {
            if(!this.centered && this.lines.length > 1) {
               UiDrawUtil.drawItemList(g, this.lines, 12, this.textTop, this.scrollOffset, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 20);
            } else {
               UiDrawUtil.drawItemList(g, this.lines, Settings.drawX, this.textTop, this.scrollOffset, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 17);
            }
         }

         this.listView.paint(g);
      }
   }

   /**
    * Runs once per frame to toggle the blink and refresh the arrow flags. In text mode the flags
    * are set only when the body exceeds a page, so a short body keeps them false.
    */
   public final void update() {
      this.blinkOn = !this.blinkOn;
      if(this.options == null && this.lines != null) {
         int pageLines = maxLines;
         if(this.title != null) {
            --pageLines;
         }

         if(pageLines < this.lines.length) {
            if(this.scrollOffset + pageLines < this.lines.length) {
               this.showDown = true;
            } else {
               this.showDown = false;
            }

            if(this.scrollOffset > 0) {
               this.showUp = true;
            } else {
               this.showUp = false;
            }
         }
      } else if(this.options != null) {
         this.showUp = this.listView.hasPrevious();
         this.showDown = this.listView.hasNext();
      }

   }

   /**
    * Dispatches a touched area by id. -3 pages forward like the forward key, -2 pages back in text
    * mode, and -1 passes the touch point to the list.
    */
   public final void drawSprite(HitArea area, int x, int y) {
      switch(area.id) {
      case -3:
         if(this.options != null) {
            this.listView.scrollForward();
         } else if(this.lines != null) {
            int pageLines = maxLines;
            if(this.title != null) {
               --pageLines;
            }

            if(this.scrollOffset + pageLines < this.lines.length) {
               this.scrollOffset += pageLines;
            }
         }
         break;
      case -2:
         if(this.options != null) {
            // In option mode the up area calls getCursor and discards the result.
            this.listView.getCursor();
         } else if(this.lines != null) {
            int pageLines = maxLines;
            if(this.title != null) {
               --pageLines;
            }

            if(this.scrollOffset > 0) {
               this.scrollOffset = Math.max(0, this.scrollOffset - pageLines);
            }
         }
         break;
      case -1:
         this.listView.selectAt(x, y);
      }

   }

   /**
    * A new array is built on every layout call, so an array fetched earlier goes stale after the
    * next layout.
    */
   public final HitArea[] getSprites() {
      return this.areas;
   }

   public final boolean isActive() {
      return false;
   }

   /**
    * Null names are replaced with "" on the passed items themselves, so reset always sends a
    * non-null label for a set option.
    */
   public final void setSoftKeyOptions(ItemData2 left, ItemData2 right) {
      this.leftOption = left;
      this.rightOption = right;
      if(left != null && left.name == null) {
         left.name = "";
      }

      if(right != null && right.name == null) {
         right.name = "";
      }

   }

   /**
    * With no soft-key options both labels become empty strings; if only one is set, the other side
    * gets a null label.
    */
   public final void reset() {
      if(this.leftOption == null && this.rightOption == null) {
         GameCanvas.getInstance().setLeftLabel("");
         GameCanvas.getInstance().setRightLabel("");
      } else {
         if(this.leftOption != null) {
            GameCanvas.getInstance().setLeftLabel(this.leftOption.name);
         } else {
            GameCanvas.getInstance().setLeftLabel((String)null);
         }

         if(this.rightOption != null) {
            GameCanvas.getInstance().setRightLabel(this.rightOption.name);
         } else {
            GameCanvas.getInstance().setRightLabel((String)null);
         }
      }

   }

   public final ItemData2[] getLayers() {
      return null;
   }

   public final void addLayer(ItemData2 item) {
   }

   /**
    * Forwards the chosen option to the parent; only softKeyMode 5 also runs it as a command.
    */
   public final void onItemChosen(ItemData2 item) {
      if(this.parent != null) {
         this.parent.addLayer(item);
      }

      switch(this.softKeyMode) {
      case 5:
         GameCanvas.handleCommand(item, this);
      default:
      }
   }

   /**
    * Centered mode anchors the name on drawX (HCENTER|TOP); otherwise it is drawn left-aligned 12
    * px inside the box's left edge.
    */
   public final void drawItem(Graphics g, ItemData2 item, int x, int y) {
      UiDrawUtil.defaultColor = 1710618;
      if(this.centered) {
         UiDrawUtil.drawColoredText(g, item.name, Settings.drawX, y, UiDrawUtil.defaultColor, 17, true);
      } else {
         UiDrawUtil.drawColoredText(g, item.name, (Settings.screenWidth - this.textWidth >> 1) + 12, y, UiDrawUtil.defaultColor, 20, true);
      }

   }

   public final void drawItemHighlighted(Graphics g, ItemData2 item, int x, int y, int width) {
      // restart the text scrolling when the focus moves to another item
      if(this.focusedOption != item) {
         this.scrollX = 0;
         this.focusedOption = item;
      }

      g.setColor(16776947);
      if(this.centered) {
         // The highlight bar is 12 px wider than the item, 6 px on each side; in centered mode it
         // is centered on the screen instead of placed from x.
         g.fillRect(Settings.screenWidth - width - 12 >> 1, y, width + 12, Settings.fontHeight);
      } else {
         g.fillRect(x - 6, y, width + 12, Settings.fontHeight);
      }

      UiDrawUtil.defaultColor = 1710618;
      if(this.centered) {
         // The text scrolls inside a window 24 px narrower than the screen, and the returned
         // position is kept for the next frame.
         this.scrollX = UiDrawUtil.drawScrollingText(g, item.name, Settings.drawX, y, Settings.screenWidth - 12 - 12, UiDrawUtil.defaultColor, this.scrollX, 17);
      } else {
         this.scrollX = UiDrawUtil.drawScrollingText(g, item.name, (Settings.screenWidth - this.textWidth >> 1) + 12, y, Settings.screenWidth - 12 - 12, UiDrawUtil.defaultColor, this.scrollX, 20);
      }

   }

   public final ItemData2 getFocusedOption() {
      return this.focusedOption;
   }

   public final void setSoftKeyMode(byte mode) {
      this.softKeyMode = mode;
   }

   public final void setListener(ResponseListener listener) {
      this.listener = listener;
   }

   // recomputes the whole layout from the current content
   public final void onPointer(int width, int height) {
      if(this.options != null && this.options.length > 0) {
         availHeight = Settings.screenHeight - 100;
         int itemWidth;
         int index;
         if(this.fullScreen) {
            this.textWidth = Settings.screenWidth;
         } else {
            this.textWidth = 0;
            itemWidth = 0;
            if(this.title != null) {
               this.textWidth = UiDrawUtil.measureWidth(Settings.smallFont, this.title);
            }

            index = this.options.length;

            while(true) {
               --index;
               if(index < 0) {
                  if(this.lines != null) {
                     index = this.lines.length;

                     while(true) {
                        --index;
                        if(index < 0) {
                           break;
                        }

                        itemWidth = UiDrawUtil.measureWidth(Settings.smallFont, this.lines[index]);
                        if(itemWidth > this.textWidth) {
                           this.textWidth = itemWidth;
                        }
                     }
                  }

                  this.textWidth += 24;
                  break;
               }

               itemWidth = UiDrawUtil.measureWidth(Settings.smallFont, this.options[index].name);
               if(itemWidth > this.textWidth) {
                  this.textWidth = itemWidth;
               }
            }
         }

         if(this.textWidth > Settings.screenWidth) {
            this.textWidth = Settings.screenWidth;
         }

         maxLines = availHeight / Settings.fontHeight;
         this.lineCount = this.title == null?0:1;
         this.lineCount += this.lines == null?0:this.lines.length;
         this.lineCount += this.options.length;
         if(this.title == null && (this.lines == null || this.lines.length == 0)) {
            if(this.lineCount < maxLines) {
               this.contentHeight = this.lineCount * Settings.fontHeight;
            } else {
               this.contentHeight = maxLines * Settings.fontHeight;
            }

            this.top = Settings.screenHeight - this.contentHeight >> 1;
            this.bodyY = this.top;
            this.textHeight = this.contentHeight;
            this.listView.setViewport(Settings.drawX, this.bodyY, this.textWidth - 24, this.textHeight, this.wrap, 17);
         } else {
            this.contentHeight = this.lineCount * Settings.fontHeight;
            this.top = Settings.screenHeight - this.contentHeight >> 1;
            if(this.title == null) {
               this.textTop = this.top;
            } else {
               this.textTop = this.top + Settings.fontHeight;
            }

            if(this.lines == null) {
               this.bodyY = this.textTop;
            } else {
               this.bodyY = this.textTop + this.lines.length * Settings.fontHeight;
            }

            if(this.lines == null) {
               this.textHeight = 0;
            } else {
               this.textHeight = this.lines.length * Settings.fontHeight;
            }

            this.listView.setViewport(Settings.drawX, this.bodyY, this.textWidth - 24, this.options.length * Settings.fontHeight, this.wrap, 17);
         }

         // The footer row is added after the positions are set, so only the frame bottom and the
         // down area move, matching setFooter.
         if(this.footer != null && !this.footer.equals("")) {
            this.contentHeight += Settings.fontHeight;
         }

         this.areas = new HitArea[3];
         this.areas[0] = new HitArea();
         this.areas[0].x = 0;
         this.areas[0].y = 0;
         this.areas[0].width = Settings.screenWidth;
         this.areas[0].height = Settings.screenHeight;
         this.areas[0].id = -1;
         this.areas[1] = new HitArea();
         this.areas[1].x = Settings.drawX - 8;
         this.areas[1].y = this.bodyY - 16 + 2;
         this.areas[1].width = 16;
         this.areas[1].height = 16;
         this.areas[1].id = -2;
         this.areas[2] = new HitArea();
         this.areas[2].x = Settings.drawX - 8;
         this.areas[2].y = this.top - 16 + this.contentHeight + 32 - 14;
         this.areas[2].width = 16;
         this.areas[2].height = 16;
         this.areas[2].id = -3;
      } else {
         availHeight = Settings.screenHeight - 100;
         this.textWidth = Settings.screenWidth;
         maxLines = availHeight / Settings.fontHeight;
         this.lineCount = this.title == null?0:1;
         this.lineCount += this.lines == null?0:this.lines.length;
         if(this.lineCount < maxLines) {
            this.contentHeight = this.lineCount * Settings.fontHeight;
         } else {
            this.contentHeight = maxLines * Settings.fontHeight;
         }

         // Uses the same text-mode formula as setContent, including the 10 px lift and the
         // maxLines cap.
         this.top = (Settings.screenHeight - this.contentHeight >> 1) - 10;
         if(this.title == null) {
            this.textTop = this.top;
            this.textHeight = this.contentHeight;
         } else {
            this.textTop = this.top + Settings.fontHeight;
            this.textHeight = this.contentHeight - Settings.fontHeight;
         }

         if(this.footer != null && !this.footer.equals("")) {
            this.contentHeight += Settings.fontHeight;
         }

         this.areas = new HitArea[2];
         this.areas[0] = new HitArea();
         this.areas[0].x = Settings.drawX - 8;
         this.areas[0].y = this.top - 16 + 2;
         this.areas[0].width = 16;
         this.areas[0].height = 16;
         this.areas[0].id = -2;
         this.areas[1] = new HitArea();
         this.areas[1].x = Settings.drawX - 8;
         this.areas[1].y = this.top - 16 + this.contentHeight + 32 - 5 - 12;
         this.areas[1].width = 16;
         this.areas[1].height = 16;
         this.areas[1].id = -3;
      }

   }
}
