/*
 * A game panel that shows either a selectable list or paged, word-wrapped text. The byte field
 * mode decides how rows are drawn, what keys and taps do, which option menu opens and which server
 * requests go out. Keys (handleKey), list choices (onItemChosen) and touch areas (drawSprite)
 * either send a GameLauncher request directly or push a MessageBox, and addLayer handles the
 * option chosen there. Dialog answers return through onResult, which reads the chosenAction,
 * awaitingConfirm and deleteWithAttachment state left by addLayer. The mail draft in
 * WorldScreen.objectPool and the opened mail in GameState.currentItem are shared with other
 * screens.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import start.StartGame;

/**
 * The panel registers itself as the listener of its ItemList and of the dialogs it pushes, so list
 * painting and selection, menu choices and dialog answers all call back into this one object and
 * are told apart by mode.
 */
public final class MailScreen implements GameScreen, ResponseListener, ItemListener {

   /**
    * Top y of the wrapped text. open sets it to the font height, and showText and onPointer
    * recompute it to centre whole lines in the text area.
    */
   private int textY;
   /**
    * Inset on both sides. Every row and text width below is computed as screenWidth - margin -
    * margin.
    */
   private static byte margin = 14;
   private String title;
   private ItemList list;
   private boolean centered;
   /**
    * Pixel budget for the popup list built by the two-argument constructor. Dividing it by the
    * font height gives maxRows, the most rows that popup shows before it scrolls.
    */
   private static int maxListHeight = 100;
   private static int maxRows = 0;
   /**
    * Marquee position returned by drawDigitStrip and passed back in on the next frame, so the hint
    * strip keeps scrolling across repaints.
    */
   private int hintOffset = 0;
   /**
    * Chooses the behaviour in every switch of the class. The two-argument constructor fixes it at
    * 12, and setMode changes it for the other constructors.
    */
   public byte mode;
   private GameCanvas canvas = GameCanvas.getInstance();
   /**
    * The list row the mode actions work on. It is refreshed after each key and during painting,
    * and onItemChosen compares a chosen row with it to tell a first tap from a confirming second
    * tap.
    */
   private ItemData2 selected;
   private String[] lines;
   /**
    * Index of the first visible text line. handleKey always moves it by whole pages of
    * linesPerPage, so it stays a multiple of linesPerPage.
    */
   private int firstLine;
   private int linesPerPage;
   /**
    * True while a confirmation box pushed by addLayer is open. The last block of onResult acts
    * only while it is set and clears it first.
    */
   private boolean awaitingConfirm;
   /**
    * Recomputed on each update call, from the list or from firstLine. It gates both the drawn
    * arrows and the arrow taps in drawSprite.
    */
   private boolean canScrollUp;
   private boolean canScrollDown;
   /**
    * Touch regions returned by getSprites. Action -1 covers the whole screen and selects a list
    * row, 0 scrolls up and 1 scrolls down. The array is rebuilt by open, showText and onPointer.
    */
   private HitArea[] hitAreas;
   /**
    * Flipped on every update call. render adds or subtracts one pixel from the arrow positions
    * with it, so the arrows bob.
    */
   private boolean blink;
   /**
    * Marquee offset of the highlighted row's name. update resets it to 0 when the selected row
    * changes, so each new row starts scrolling from its beginning.
    */
   private short scrollOffset;
   private int textHeight;
   /**
    * Set to the row targeted just before requests 7407, 7408 and 7409 are sent.
    */
   public static ItemData2 lastRead;
   /**
    * Set to 1 when the chosen delete prompt used the wording that mentions attachments. A declined
    * prompt with this flag leads onResult to ask a second, narrower question.
    */
   private byte deleteWithAttachment;
   private int listY;
   private int listHeight;
   /**
    * readCount > 0 selects the attachment wording for deleting read mail, and readCount +
    * extraCount > 0 selects it for deleting all mail.
    */
   public static byte readCount;
   public static byte extraCount;
   private ObjectList provider = new ObjectList();
   private byte page = 1;
   private byte pageCount = 0;
   /**
    * Option items from setMenuItems. Mode 14 offers them in a MessageBox, and render and reset
    * show or hide the hint and left label by whether the array has entries.
    */
   private ItemData2[] routes = null;
   /**
    * The row confirmed in mode 1, stored before it is passed to the game loop.
    */
   public static ItemData2 chosenEntry;
   /**
    * Last vertical direction in mode 1: 1 after keys 56 or -2, 2 after keys 50 or -1. render moves
    * off separator rows in this direction.
    */
   private byte scrollDirection = 1;
   /**
    * Cursor index recorded after each mode 1 paint. onItemChosen acts only if the cursor still
    * equals it, so a choice made on the same frame as a cursor move is ignored.
    */
   private int lastCursor = 0;
   private byte itemSpacing = 2;
   /**
    * With arrowOffset this forms a ping-pong counter. From 3 it climbs by one per update to 12,
    * then falls to 2, then climbs again, so arrowOffset / 3 swings the row arrows between 0 and 4
    * pixels.
    */
   private byte arrowPhase = 1;
   private byte arrowOffset = 3;
   /**
    * Cached inventory item of category 29. The cache is kept across calls and searched again only
    * when it is null or its count has dropped to 0.
    */
   private static ItemData2 revengeItem = null;
   /**
    * Marquee offset for the text shown when the mail or revenge list is empty, fed back into
    * drawScrollingText each frame.
    */
   private short emptyTextOffset = 0;
   private ItemData2 lastSelected;
   /**
    * The option item last handled by addLayer. onResult reads its kind to know which confirmation
    * or number dialog answered, and may rewrite that kind to 6 or 7.
    */
   private ItemData2 chosenAction;


   /**
    * listHeight is still its default 0 here, so computeLayout always runs and gives the
    * full-screen layout. list and hitAreas stay null until open or showText is called.
    */
   public MailScreen() {
      if(this.listHeight == 0) {
         this.computeLayout();
      }

   }


   /**
    * Builds the compact mode 12 popup. Its height fits the provider's rows up to maxRows. For
    * example, with fontHeight 16 maxRows is 100 / 16 = 6, so 3 entries give 3 * 18 = 54 pixels and
    * 10 entries are capped at 6 * 18 = 108.
    */
   public MailScreen(byte kind, ObjectList provider) {
      this.mode = 12;
      maxRows = MailScreen.maxListHeight / Settings.fontHeight;
      if(provider.size() < maxRows) {
         this.listHeight = provider.size() * (Settings.fontHeight + this.itemSpacing);
      } else {
         this.listHeight = maxRows * (Settings.fontHeight + this.itemSpacing);
      }

      // The shift binds after the subtraction, so this halves the free height and centres the
      // list. For example, screenHeight 208 and listHeight 54 give listY 77.
      this.listY = Settings.screenHeight - this.listHeight >> 1;
      this.list = new ItemList("");
      this.provider = provider;
      this.list.setProvider(this.provider);
      this.list.setItemSpacing(this.itemSpacing);
      this.list.setViewport(margin, this.listY, Settings.screenWidth - margin - margin, this.listHeight, false, 20);
      this.selected = this.list.getSelectedItem();
      this.list.setListener(this);
      // Three touch areas. The whole screen passes taps to the list, and two 16x16 arrows are
      // centred horizontally, one 14 pixels above the list and one directly under its last row.
      this.hitAreas = new HitArea[3];
      this.hitAreas[0] = new HitArea();
      this.hitAreas[0].x = 0;
      this.hitAreas[0].y = 0;
      this.hitAreas[0].width = Settings.screenWidth;
      this.hitAreas[0].height = Settings.screenHeight;
      this.hitAreas[0].action = -1;
      this.hitAreas[1] = new HitArea();
      this.hitAreas[1].x = Settings.screenWidth - 16 >> 1;
      this.hitAreas[1].y = this.listY - 9 - 5;
      this.hitAreas[1].width = 16;
      this.hitAreas[1].height = 16;
      this.hitAreas[1].action = 0;
      this.hitAreas[2] = new HitArea();
      this.hitAreas[2].x = Settings.screenWidth - 16 >> 1;
      this.hitAreas[2].y = this.listY + this.listHeight;
      this.hitAreas[2].width = 16;
      this.hitAreas[2].height = 16;
      this.hitAreas[2].action = 1;
   }


   public final void setCentered(boolean centered) {
      this.centered = centered;
   }


   /**
    * Only mode 1 changes the layout, widening the row gap to 4 and recomputing listY and
    * listHeight. open passes these values to the list, so setMode must run before open.
    */
   public final void setMode(byte mode) {
      this.mode = mode;
      if(mode == 1) {
         this.itemSpacing = 4;
         this.computeLayout();
      }

   }


   /**
    * Reserves fontHeight + 15 pixels for the header and 30 below, then centres the whole rows
    * inside. For example, fontHeight 16, screenHeight 208 and spacing 2 give listHeight 147, (147
    * + 2) / 18 = 8 rows, usedHeight 8 * 18 - 2 = 142, and listY 31 + 2 = 33. The method returns 8.
    */
   private int computeLayout() {
      this.listY = Settings.fontHeight + 5 + 10;
      this.listHeight = Settings.screenHeight - this.listY - 15 - 15;
      // itemSpacing is added before dividing and taken off after, because the last row has no gap
      // below it.
      int usedHeight = (this.listHeight + this.itemSpacing) / (Settings.fontHeight + this.itemSpacing) * (Settings.fontHeight + this.itemSpacing) - this.itemSpacing;
      this.listY += this.listHeight - usedHeight >> 1;
      return (this.listHeight + this.itemSpacing) / (Settings.fontHeight + this.itemSpacing);
   }


   /**
    * Attaches an external list and places the arrow areas at fixed spots under the header and
    * above the bottom bar. With a null list only the title and textY change, and the previous hit
    * areas stay.
    */
   public final void open(String title, ItemList list) {
      this.list = list;
      this.title = title;
      this.textY = Settings.fontHeight;
      if(list != null) {
         if(this.mode == 1) {
            // In mode 1 the list's own key handling is switched off through setKeysEnabled, and
            // handleKey's direction tracking drives the list instead.
            list.setKeysEnabled(false);
         }

         list.setItemSpacing(this.itemSpacing);
         list.setViewport(margin, this.listY, Settings.screenWidth - margin - margin, this.listHeight, false, 20);
         this.selected = list.getSelectedItem();
         this.hitAreas = new HitArea[3];
         this.hitAreas[0] = new HitArea();
         this.hitAreas[0].x = 0;
         this.hitAreas[0].y = 0;
         this.hitAreas[0].width = Settings.screenWidth;
         this.hitAreas[0].height = Settings.screenHeight;
         this.hitAreas[0].action = -1;
         this.hitAreas[1] = new HitArea();
         this.hitAreas[1].x = Settings.screenWidth - 16 >> 1;
         this.hitAreas[1].y = Settings.fontHeight + 8;
         this.hitAreas[1].width = 16;
         this.hitAreas[1].height = 16;
         this.hitAreas[1].action = 0;
         this.hitAreas[2] = new HitArea();
         this.hitAreas[2].x = Settings.screenWidth - 16 >> 1;
         this.hitAreas[2].y = Settings.screenHeight - 15 - 20;
         this.hitAreas[2].width = 16;
         this.hitAreas[2].height = 16;
         this.hitAreas[2].action = 1;
         list.setListener(this);
      }
   }


   public final void setTitle(String title) {
      this.title = title;
   }


   /**
    * Wraps the text to the width between the margins. render and handleKey use these lines only
    * while list is null, because both check the list first.
    */
   public final void showText(String title, String text) {
      this.title = title;
      this.lines = UiDrawUtil.wrapText(Settings.smallFont, text, '\n', Settings.screenWidth - margin - margin);
      int top = Settings.fontHeight + 5 + 10;
      int height = Settings.screenHeight - top - 15 - 15;
      // Rounds the area down to whole lines and centres the remainder. For example, fontHeight 16
      // and screenHeight 208 give top 31, height 147, usedHeight 144, textY 32 and 9 lines per
      // page.
      int usedHeight = height / Settings.fontHeight * Settings.fontHeight;
      this.textY = top + (height - usedHeight >> 1);
      this.textHeight = height;
      this.linesPerPage = height / Settings.fontHeight;
      // Ceiling division of the line count by lines per page. With 9 lines per page, 20 lines give
      // 3 pages and 18 lines give exactly 2.
      this.pageCount = this.lines.length % this.linesPerPage > 0?(byte)(this.lines.length / this.linesPerPage + 1):(byte)(this.lines.length / this.linesPerPage);
      // Only the two arrow areas exist in text view, so drawSprite never sees action -1 here.
      this.hitAreas = new HitArea[2];
      this.hitAreas[0] = new HitArea();
      this.hitAreas[0].x = Settings.screenWidth - 16 >> 1;
      this.hitAreas[0].y = Settings.fontHeight + 8;
      this.hitAreas[0].width = 16;
      this.hitAreas[0].height = 16;
      this.hitAreas[0].action = 0;
      this.hitAreas[1] = new HitArea();
      this.hitAreas[1].x = Settings.screenWidth - 16 >> 1;
      this.hitAreas[1].y = Settings.screenHeight - 15 - 20;
      this.hitAreas[1].width = 16;
      this.hitAreas[1].height = 16;
      this.hitAreas[1].action = 1;
   }


   /**
    * The list or the text pages move first, and then the switch on mode runs the mode's action.
    * Cases that break fall through to the popPanel at the end, and cases that return keep the
    * panel open.
    */
   public final void handleKey(int key) {
      if(this.list != null) {
         // in these modes the list ignores the select keys
         if(this.mode != 11 && this.mode != 23 && this.mode != 12 && this.mode != 3 && this.mode != 13 && this.mode != 14 && this.mode != 6 && this.mode != 19
               && this.mode != 17 && this.mode != 20 && this.mode != 21 && this.mode != 22 || key != -6 && key != -5) {
            // Mode 1 notes which way the cursor moved, keys 50 and -1 as up and 56 and -2 as down,
            // so render can step past separator rows in that direction.
            if(this.mode == 1) {
               if(key != 50 && key != -1) {
                  if(key != 56 && key != -2) {
                     this.list.handleKey(key);
                  } else {
                     this.list.handleKey(key);
                     this.scrollDirection = 1;
                  }
               } else {
                  this.list.handleKey(key);
                  this.scrollDirection = 2;
               }
            } else {
               this.list.handleKey(key);
            }
         }

         if(key == 49 && this.canScrollUp) {
            this.list.getCursor();
         } else if(key == 51 && this.canScrollDown) {
            this.list.scrollForward();
         }

         // Refreshed after the list has handled the key, so the mode actions below act on the
         // newly selected row.
         this.selected = this.list.getSelectedItem();
      } else if(this.lines != null) {
         // Text paging moves one page forward only when a later page starts before the end. For
         // example, with 9 lines per page and 20 lines, firstLine goes 0, 9, 18 and then stops,
         // because 18 + 9 is not below 20.
         if(key != -2 && key != 56) {
            if((key == -1 || key == 50) && this.firstLine > 0) {
               this.firstLine -= this.linesPerPage;
               this.page--;
            }
         } else if(this.firstLine + this.linesPerPage < this.lines.length) {
            this.firstLine += this.linesPerPage;
            this.page++;
         }
      }

      switch(this.mode) {
      case 1:
         if(key == -7) {
            GameCanvas.getInstance().popPanel();
            return;
         }
         return;
      case 3:
         // Keys -6, -5 and 53 send request 5005 with the selected item's id and a zero byte. Key
         // -7 closes the panel, and any other key does nothing.
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               GameCanvas.getInstance().popPanel();
            }
            return;
         }
         ItemData2 item = this.list.getSelectedItem();
         GameLauncher request = new GameLauncher(5005, 5005);
         request.writeLong(item.id);
         request.writeByte((byte)0);
         request.send();
         return;
      case 5:
         if(key == -7) {
            GameCanvas.getInstance().popPanel();
            return;
         }
         // Only key 53 opens a mail, and only while a row is selected. The server request carries
         // that row's id.
         if(key == 53 && this.list.getSelectedItem() != null) {
            // The opened mail is kept in GameState.currentItem, which the mode 10 actions read.
            GameState.currentItem = this.list.getSelectedItem();
            GameLauncher mailRequest = new GameLauncher(7202, 7202);
            mailRequest.writeLong(this.list.getSelectedItem().id);
            mailRequest.send();
         }
         return;
      case 6:
      case 19:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               GameCanvas.getInstance().popPanel();
            }
         } else {
            ItemData2 chosen = this.list.getSelectedItem();
            // Categories 100 and 99 go through ItemPanel.sendItemOp with the category as a byte.
            // Any other category gets the same 5005 request as mode 3.
            if(chosen.category != 100 && chosen.category != 99) {
               GameLauncher itemRequest = new GameLauncher(5005, 5005);
               itemRequest.writeLong(chosen.id);
               itemRequest.writeByte((byte)0);
               itemRequest.send();
               return;
            }
            ItemPanel.sendItemOp(chosen.id, (byte)chosen.category);
         }
         return;
      case 8:
         if(key == -7) {
            GameCanvas.getInstance().popPanel();
            return;
         }
         if(key == 53) {
            requestDetail(this.selected);
         }
         return;
      case 9:
      case 10:
         // Modes 9 and 10 react only to the soft keys. Keys -6 and -5 open the option menu, and
         // key -7 breaks out to the shared popPanel.
         if(key != -6 && key != -5) {
            if(key == -7) {
               break;
            }
            return;
         }
         this.showOptions();
         return;
      case 11:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               break;
            }
            return;
         }
         if(this.selected != null) {
            WorldScreen.sendJoinTeam(this.selected.id);
            return;
         }
         return;
      case 12:
         if(key == -7) {
            GameCanvas.getInstance().popPanel();
            return;
         }
         // The selected row is used only while its count is positive. Key 57 closes the panel only
         // when the top of the panel stack is a MailScreen.
         if(key != 53 && key != -6 && key != -5) {
            if(key == 57 && this.canvas.peekTop() instanceof MailScreen) {
               this.canvas.popPanel();
            }
         } else if(this.selected != null && this.selected.count > 0) {
            PetScreen.sendEquip(this.selected.id, (byte)0);
            return;
         }
         return;
      case 13:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               break;
            }
            return;
         }
         // Sends the selected row's count, not its id, as an int.
         GameLauncher indexRequest = new GameLauncher(7310, 7311);
         indexRequest.writeInt(this.selected.count);
         indexRequest.send();
         return;
      case 14:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               break;
            }
            return;
         }
         // The route box lists the routes with this panel as its parent. With no routes the
         // confirm keys do nothing.
         if(this.routes != null && this.routes.length > 0) {
            MessageBox routeBox = new MessageBox("自动寻路", null, this.routes, false, false);
            routeBox.setParent((GameScreen)this);
            this.canvas.pushPanel(routeBox);
            return;
         }
         return;
      case 16:
         if(key == -7) {
            GameCanvas.getInstance().popPanel();
            GameState.getInstance();
            return;
         }
         if(key == 53 && this.selected != null) {
            requestDetail(this.selected);
         }
         return;
      case 17:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               break;
            }
            return;
         }
         this.showOptions();
         return;
      case 18:
         // Only key -7 reaches the shared popPanel in mode 18.
         if(key != -6 && key != -5 && key == -7) {
            break;
         }
         return;
      case 20:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               GameCanvas.getInstance().popPanel();
            }
            return;
         }
         MessageBox buyBox = new MessageBox(null, null, MenuCatalog.buildBuyMenu(), false, false);
         buyBox.setParent((GameScreen)this);
         this.canvas.pushPanel(buyBox);
         return;
      case 21:
      case 22:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               break;
            }
            return;
         }
         this.showOptions();
         return;
      case 23:
         if(key != -6 && key != -5 && key != 53) {
            if(key == -7) {
               break;
            }
            return;
         }
         GameState.getInstance();
         // Mode 23 offers its menu only when GameState.currentTab is 3. In other tabs the confirm
         // keys do nothing.
         if(GameState.currentTab == 3) {
            MessageBox guildBox = new MessageBox("", "", MenuCatalog.buildAnnounceMenu(), false, false);
            guildBox.setParent((GameScreen)this);
            this.canvas.pushPanel(guildBox);
            return;
         }
         return;
      default:
         // Modes not listed above close on keys -6 or -7 and ignore the rest.
         if(key != -6 && key != -7) {
            return;
         }
         break;
      }

      // The shared exit for every case that breaks out of the switch.
      this.canvas.popPanel();
   }


   public final int getCursor() {
      return this.list.getCursorIndex();
   }


   public final void setCursor(int index) {
      this.list.setCursor(index);
   }


   /**
    * Pushes a menu box with this panel as its parent, filled by getLayers for the current mode.
    * Modes where getLayers returns null get a box with no items.
    */
   private void showOptions() {
      MessageBox box = new MessageBox(null, null, this.getLayers(), false, false);
      box.setParent((GameScreen)this);
      this.canvas.pushPanel(box);
   }


   /**
    * Three layouts. Mode 12 draws a bordered popup, mode 1 a full-screen list that steps off
    * separator rows, and all other modes a header panel with either the list and a scrollbar or
    * the paged text.
    */
   public final void render(Graphics graphics) {
      if(this.mode == 12) {
         // The border reaches 12 pixels above and below the rows: it starts at listY - 12 and is
         // listHeight + 24 tall.
         GameCanvas.drawBorderedBox(graphics, 0, this.listY - 9 - 3, Settings.screenWidth, this.listHeight + 24, 13815751);
         this.list.paint(graphics);
         if(this.canScrollUp) {
            // Anchor 17 is HCENTER|TOP and 33 is HCENTER|BOTTOM, so the up arrow hangs below the
            // box's top edge and the down arrow sits above its bottom edge. blink adds one pixel.
            MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/0.png", Settings.drawX, this.listY - 9 + 3 + (this.blink?1:0), 17);
         }

         if(this.canScrollDown) {
            MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/1.png", Settings.drawX, this.listY + this.listHeight + 9 - 3 + (this.blink?1:0), 33);
            return;
         }
      } else {
         if(this.mode == 1) {
            // The shared default colour is reset before painting, because drawItem and
            // drawItemHighlighted overwrite it for each row.
            UiDrawUtil.defaultColor = 1710618;
            GameCanvas.drawBackground(graphics);
            // drawHeader returns the y below the header. The panel and the up arrow are placed
            // from it.
            int top = GameCanvas.drawHeader(graphics, this.title);
            GameCanvas.drawRoundPanel(graphics, 0, top - 1, Settings.screenWidth, Settings.screenHeight - top + 1 - 15);
            GameCanvas.drawBottomBar(graphics);
            if(this.list != null) {
               this.selected = this.list.getSelectedItem();
               if(this.selected != null) {
                  // skip separator rows in the current scroll direction
                  if(this.selected.page == -1 && this.scrollDirection == 1) {
                     // On the last row a separator cannot be passed downward, so the cursor stays
                     // there. Moving up from row 0 jumps to row 1. Otherwise one key step
                     // continues the move, and each later frame repeats this while a separator is
                     // still selected.
                     if(this.list.getCursorIndex() == this.list.getItemCount() - 1) {
                        this.list.setCursor(this.list.getItemCount() - 1);
                     } else {
                        this.list.handleKey(56);
                     }
                  } else if(this.selected.page == -1 && this.scrollDirection == 2) {
                     if(this.list.getCursorIndex() == 0) {
                        this.list.setCursor(1);
                     } else {
                        this.list.handleKey(50);
                     }
                  }
               }
            }

            this.list.paint(graphics);
            // Saved after painting, so onItemChosen can tell whether the cursor moved since this
            // frame.
            this.lastCursor = this.list.getCursorIndex();
            this.selected = this.list.getSelectedItem();
            if(this.mode != 1 && GameCanvas.getInstance().peekTop() instanceof MailScreen) {
               this.hintOffset = UiDrawUtil.drawDigitStrip(graphics, Settings.zeroOneBytes, 26, Settings.screenHeight - 15 + 2, Settings.screenWidth - 52, this.hintOffset);
            }

            // The list paint leaves a narrowed clip behind, so the full screen is restored before
            // the arrows are drawn.
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            if(this.canScrollUp) {
               MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/0.png", Settings.drawX, top + 5 + (this.blink?1:0), 17);
            }

            if(this.canScrollDown) {
               MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/1.png", Settings.drawX, Settings.screenHeight - 15 - 5 - (this.blink?1:0), 33);
            }
            return;
         }

         UiDrawUtil.defaultColor = 1710618;
         GameCanvas.drawBackground(graphics);
         int top = GameCanvas.drawHeader(graphics, this.title);
         GameCanvas.drawRoundPanel(graphics, 0, top - 1, Settings.screenWidth, Settings.screenHeight - top + 1 - 15);
         GameCanvas.drawBottomBar(graphics);
         // An empty mail list shows a scrolling hint, and its offset is stored back so it keeps
         // moving between frames.
         if(this.mode == 5 && (this.list == null || this.list.getItemCount() <= 0)) {
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            this.emptyTextOffset = UiDrawUtil.drawScrollingText(graphics, "点击[菜单]键可写新邮件", Settings.drawX, 40,
                  Settings.screenWidth - 20, UiDrawUtil.defaultColor, this.emptyTextOffset, 17);
         }

         if(this.mode == 16 && (this.list == null || this.list.getItemCount() <= 0)) {
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            this.emptyTextOffset = UiDrawUtil.drawScrollingText(graphics, "暂无仇人", Settings.drawX, 40, Settings.screenWidth - 20, UiDrawUtil.defaultColor, this.emptyTextOffset, 17);
         }

         // The list takes precedence, and the text view is drawn only when no list is attached.
         if(this.list != null) {
            this.list.paint(graphics);
            this.list.paintScrollBar(graphics, Settings.screenWidth - 11);
            if(this.mode != 1 && GameCanvas.getInstance().peekTop() instanceof MailScreen) {
               this.hintOffset = UiDrawUtil.drawDigitStrip(graphics, Settings.zeroOneBytes, 26, Settings.screenHeight - 15 + 2, Settings.screenWidth - 52, this.hintOffset);
            }
         } else if(this.lines != null) {
            if(this.centered) {
               UiDrawUtil.drawItemList(graphics, this.lines, Settings.drawX, this.textY, this.firstLine, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 17);
            } else {
               UiDrawUtil.drawItemList(graphics, this.lines, margin, this.textY, this.firstLine, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 20);
            }

            // Mode 14 shows page of pageCount at the bottom right. The hint strip appears only
            // when there are routes to choose.
            if(this.mode == 14) {
               PetScreen.drawValuePairLarge(graphics, this.page, this.pageCount, Settings.screenWidth - 28, Settings.screenHeight - 11);
               if(this.routes != null && this.routes.length > 0) {
                  this.hintOffset = UiDrawUtil.drawDigitStrip(graphics, Settings.byteFour, 26, Settings.screenHeight - 15 + 2, Settings.screenWidth - 52 - 29, this.hintOffset);
               }
            } else if(this.mode == 23 && GameState.currentTab == 3) {
               this.hintOffset = UiDrawUtil.drawDigitStrip(graphics, Settings.zeroOneBytes, 26, Settings.screenHeight - 15 + 2, Settings.screenWidth - 52, this.hintOffset);
            }
         }

         if(this.canScrollUp) {
            MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/0.png", Settings.drawX, top + 5 + (this.blink?1:0), 17);
         }

         if(this.canScrollDown) {
            MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/1.png", Settings.drawX, Settings.screenHeight - 15 - 5 - (this.blink?1:0), 33);
         }
      }

   }


   public final void update() {
      // Mode 12 closes itself once GameState.specialItems is empty, before any other update work.
      if(this.mode == 12 && GameState.getInstance().specialItems.size() <= 0) {
         this.canvas.popPanel();
         return;
      }

      if(this.list != null) {
         ItemData2 current = this.list.getSelectedItem();
         // A new selection restarts the highlighted name's marquee at offset 0.
         if(this.lastSelected != current) {
            this.lastSelected = current;
            this.scrollOffset = 0;
         }
      }

      this.blink = !this.blink;
      if(this.list != null) {
         this.canScrollUp = this.list.hasPrevious();
         this.canScrollDown = this.list.hasNext();
         // Moves arrowOffset one step per call: up to 12, then down to 2, then up again. For
         // example, 3, 4, … 12, 11, … 2, 3.
         if(this.arrowPhase == 1 && ++this.arrowOffset >= 12) {
            this.arrowPhase = 2;
         } else if(this.arrowPhase == 2 && --this.arrowOffset <= 2) {
            this.arrowPhase = 1;
         }
      } else if(this.lines != null) {
         // In text view the arrows follow firstLine: down while a later page exists, up while
         // firstLine is past the first page.
         if(this.firstLine + this.linesPerPage < this.lines.length) {
            this.canScrollDown = true;
         } else {
            this.canScrollDown = false;
         }

         if(this.firstLine > 0) {
            this.canScrollUp = true;
         } else {
            this.canScrollUp = false;
         }
      }

      // While GameState.skillList is non-null, mode 5 rebuilds the title on each call from
      // GameState.mapX and a limit of 50.
      if(this.mode == 5 && GameState.skillList != null) {
         this.title = "邮件列表（" + GameState.mapX + "/50）";
      }
   }


   /**
    * Dispatches a tap by the hit area's action. Action -1 passes the point to the list, and 0 and
    * 1 scroll only while the matching arrow is shown.
    */
   public final void drawSprite(HitArea area, int x, int y) {
      switch(area.action) {
      case -1:
         this.list.selectAt(x, y);
         return;
      case 0:
         if(this.canScrollUp) {
            if(this.list != null) {
               this.list.getCursor();
               return;
            }
            // In text view the arrow taps reuse handleKey with keys -1 and -2, so tapping and key
            // presses share the same paging checks.
            if(this.lines != null) {
               this.handleKey(-1);
               return;
            }
         }
         break;
      case 1:
         if(this.canScrollDown) {
            if(this.list != null) {
               this.list.scrollForward();
               return;
            }
            if(this.lines != null) {
               this.handleKey(-2);
            }
         }
         break;
      default:
         break;
      }

   }


   /**
    * Returns the current array. open, showText and onPointer replace it, so a caller that keeps an
    * old array keeps stale areas.
    */
   public final HitArea[] getSprites() {
      return this.hitAreas;
   }


   /**
    * Mode 12, the popup list, is the only mode that reports false.
    */
   public final boolean isActive() {
      if(this.mode == 12) {
         return false;
      }
      return true;
   }


   public final void onItemChosen(ItemData2 item) {
      try {
         if(this.mode == 5) {
            // This runs before the selection is updated, so on a first tap currentItem still
            // holds the previously selected row.
            GameState.currentItem = this.selected;
         }

         // the first choice only moves the selection, the second confirms it
         if(item != this.selected) {
            this.selected = item;
            return;
         }

         // Confirming the same row again dispatches on mode. Most list modes reuse handleKey(53),
         // so a tap confirms exactly like key 53. Modes 5, 8 and 17 open the option menu, and mode
         // 16 does so only for a non-null row.
         switch(this.mode) {
         case 1:
            // Mode 1 ignores separator rows (page -1) and choices made after the cursor moved. The
            // confirmed row is kept in chosenEntry and its tag and mp are sent to the game loop.
            if(item != null && item.page != -1 && this.lastCursor == this.list.getCursorIndex()) {
               chosenEntry = item;
               StartGame.getGameLoop().sendRecord(new NamedValue(item.tag, item.mp));
            }
            return;
         case 3:
         case 6:
         case 11:
         case 12:
         case 13:
         case 14:
         case 19:
         case 20:
         case 21:
         case 22:
            this.handleKey(53);
            break;
         case 5:
         case 8:
         case 17:
            this.showOptions();
            break;
         case 16:
            if(item != null) {
               this.showOptions();
               break;
            }
            return;
         default:
            return;
         }
      } catch (Exception e) {
      }
   }


   /**
    * Draws a row that is not highlighted. Each mode sets UiDrawUtil.defaultColor for the row, and
    * render resets it on the next frame.
    */
   public final void drawItem(Graphics graphics, ItemData2 item, int x, int y) {
      switch(this.mode) {
      case 1:
         UiDrawUtil.defaultColor = 1710618;
         if(this.centered) {
            Settings.smallFont.stringWidth(item.name);
            // The clip is widened by a few pixels each way so the separator bar's border, drawn
            // one pixel outside the row, is not cut off.
            graphics.setClip(x - 1, y - 3, Settings.screenWidth + 2, Settings.fontHeight + 6);
            // Rows with page -1 are separators, drawn as a filled bar with white text.
            if(item.page == -1) {
               GameCanvas.drawBorderedBox(graphics, x - 1, y - 2, Settings.screenWidth - margin - margin + 4, Settings.fontHeight + 2, 7237999);
               UiDrawUtil.drawColoredText(graphics, item.name, Settings.screenWidth >> 1, y, 16777215, 17, true);
               break;
            }
            UiDrawUtil.drawColoredText(graphics, item.name, Settings.screenWidth >> 1, y, UiDrawUtil.defaultColor, 17, true);
            return;
         }
         graphics.setClip(0, y - 3, Settings.screenWidth, Settings.fontHeight + 6);
         UiDrawUtil.drawColoredText(graphics, item.name, x, y, UiDrawUtil.defaultColor, 20, true);
         return;
      case 3:
      case 6:
      case 12:
         // Clips to a 12x12 icon cell centred vertically on the row. For example, with fontHeight
         // 16 the cell starts at y + 2.
         graphics.setClip(x + 1, y + (Settings.fontHeight >> 1) - 6, 12, 12);
         MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 1, y + (Settings.fontHeight >> 1) - 6, 20);
         UiDrawUtil.defaultColor = 4407349;
         graphics.setClip(x, y, Settings.screenWidth - margin - margin, Settings.fontHeight);
         // The count is right-aligned 14 pixels from the screen edge. The name after it is clipped
         // to leave room for a sample count "X999" and starts 17 pixels in, past the icon.
         UiDrawUtil.drawColoredText(graphics, "X" + item.count, Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x + 17, y, Settings.screenWidth - margin - margin - 17 - Settings.smallFont.stringWidth("X999"), Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, item.name, x + 17, y, UiDrawUtil.defaultColor, 20, true);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 5:
         int mailColor;
         // A row with readState 1 gets one colour and any other row a second. An unread row of
         // category 2 is drawn in a third colour, but the shared default keeps the second.
         UiDrawUtil.defaultColor = mailColor = item.readState == 1?7893861:4407349;
         if(item.category == 2 && item.readState == 0) {
            mailColor = 21503;
         }

         // Rows of group 1 get an icon at x, and the name is shifted 15 pixels right to clear it.
         if(item.group == 1) {
            MediaCache.getInstance().drawImage(graphics, "/d1/6.png", x, y, 20);
         }

         x += 15;
         UiDrawUtil.drawColoredText(graphics, item.name, x, y, mailColor, 20, true);
         return;
      case 8:
         UiDrawUtil.defaultColor = item.online?4407349:10393994;
         UiDrawUtil.drawColoredText(graphics, item.level + "级", Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x, y, Settings.screenWidth - margin - margin - Settings.smallFont.stringWidth("100级"), Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, item.name, x, y, UiDrawUtil.defaultColor, 20, true);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 16:
         // The prefix width is measured from a fixed sample, so names in every row start at the
         // same x whatever each row's prefix.
         int prefixWidth = UiDrawUtil.measureWidth(Settings.smallFont, "[女][骑]");
         int enemyColor;
         UiDrawUtil.defaultColor = enemyColor = item.online?4407349:10393994;
         graphics.setColor(enemyColor);
         // drawString with anchor 20 (LEFT|TOP) places the prefix at x. Anchor 24 (RIGHT|TOP) on
         // the next line puts the level at the right edge.
         graphics.drawString(genderAndClass(item), x, y, 20);
         graphics.drawString(item.level + "级", Settings.screenWidth - 14, y, 24);
         graphics.setClip(x + prefixWidth, y, Settings.screenWidth - x - prefixWidth - 14 - Settings.smallFont.stringWidth("100级"), Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, item.name + (item.locked?"[锁]":""), x + prefixWidth, y, UiDrawUtil.defaultColor, 20, true);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 17:
      case 22:
         UiDrawUtil.defaultColor = 4407349;
         UiDrawUtil.drawColoredText(graphics, item.level + "级", Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x, y, Settings.screenWidth - margin - margin - Settings.smallFont.stringWidth("4级"), Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, item.rank + "." + item.name, x, y, UiDrawUtil.defaultColor, 20, true);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 18:
         // Rank and gender are drawn at the margin. The count, formatted by ItemPanel.formatCount,
         // is right-aligned at the far margin, and the name is clipped to the space between,
         // leaving room for a five-digit sample.
         int rankWidth = UiDrawUtil.measureWidth(Settings.smallFont, "1 .男  ");
         int nameX = margin + rankWidth;
         UiDrawUtil.defaultColor = 4407349;
         graphics.setColor(UiDrawUtil.defaultColor);
         graphics.drawString(item.rank + "." + (item.male?"男":"女"), nameX - rankWidth, y, 20);
         graphics.drawString(ItemPanel.formatCount(item.count), Settings.screenWidth - margin, y, 24);
         graphics.setClip(nameX, y, Settings.screenWidth - margin - margin - rankWidth - Settings.smallFont.stringWidth("99999"), Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, item.name, nameX, y, UiDrawUtil.defaultColor, 20, true);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 19:
      case 20:
         graphics.setClip(x + 1, y + (Settings.fontHeight >> 1) - 6, 12, 12);
         MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 1, y + (Settings.fontHeight >> 1) - 6, 20);
         UiDrawUtil.defaultColor = 4407349;
         graphics.setClip(x, y, Settings.screenWidth - margin - margin, Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, "LV" + item.level, Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x + 17, y, Settings.screenWidth - margin - margin - 17 - Settings.smallFont.stringWidth("LV100"), Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, item.name, x + 17, y, UiDrawUtil.defaultColor, 20, true);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      default:
         UiDrawUtil.defaultColor = 1710618;
         if(this.centered) {
            UiDrawUtil.drawColoredText(graphics, item.name, Settings.screenWidth >> 1, y, UiDrawUtil.defaultColor, 17, true);
            return;
         }
         UiDrawUtil.drawColoredText(graphics, item.name, x, y, UiDrawUtil.defaultColor, 20, true);
         break;
      }

   }


   /**
    * Draws the selected row. Two overlapping rectangles, one a pixel wider and the other a pixel
    * taller, form a bar with notched corners. Icon modes start the bar at x + 16 so the icon stays
    * outside it.
    */
   public final void drawItemHighlighted(Graphics graphics, ItemData2 item, int x, int y, int width) {
      graphics.setColor(8884623);
      if(this.mode != 6 && this.mode != 12 && this.mode != 3 && this.mode != 19 && this.mode != 20) {
         graphics.fillRect(13, y + 1, Settings.screenWidth - 24, Settings.fontHeight - 2);
         graphics.fillRect(14, y, Settings.screenWidth - 26, Settings.fontHeight);
      } else {
         graphics.fillRect(x + 16, y + 1, Settings.screenWidth - x - 25, Settings.fontHeight - 2);
         graphics.fillRect(x + 17, y, Settings.screenWidth - x - 27, Settings.fontHeight);
      }

      UiDrawUtil.defaultColor = 1710618;
      // Only one row is highlighted at a time, so every mode shares the single scrollOffset for
      // its marquee.
      switch(this.mode) {
      case 1:
         if(this.centered) {
            int textWidth;
            // colour codes are not drawn, so their width is taken off
            if((textWidth = Settings.smallFont.stringWidth(item.name) - (Settings.smallFont.stringWidth("/C02") << 1)) + 42 > Settings.screenWidth - margin - margin) {
               // 42 px is kept for the two arrows. A name too long for that only scrolls and gets
               // no arrows.
               this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, Settings.screenWidth >> 1, y, Settings.screenWidth - margin - margin, UiDrawUtil.defaultColor, this.scrollOffset, 17);
               break;
            }
            graphics.setClip(x - 1, y - 3, Settings.screenWidth + 2, Settings.fontHeight + 6);
            this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, Settings.screenWidth >> 1, y, Settings.screenWidth - margin - margin, UiDrawUtil.defaultColor, this.scrollOffset, 17);
            // The two 13x13 arrows are placed around the centred name and pushed outward by
            // arrowOffset / 3, 0 to 4 pixels. For example, with screenWidth 176 and textWidth 60
            // the left arrow starts at 40 minus that offset.
            GameCanvas.drawImageClipped(graphics, "/ui/7.png", (Settings.screenWidth - textWidth >> 1) - 18 - this.arrowOffset / 3, y + (Settings.fontHeight - 13 >> 1), 13, 13, 26, 0);
            GameCanvas.drawImageClipped(graphics, "/ui/7.png", Settings.drawX + (textWidth >> 1) + 3 + this.arrowOffset / 3, y + (Settings.fontHeight - 13 >> 1), 13, 13, 26, 0);
            return;
         }
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, Settings.screenWidth - margin - margin, UiDrawUtil.defaultColor, this.scrollOffset, 20);
         return;
      case 3:
      case 6:
      case 12:
         graphics.setClip(x + 1, y + (Settings.fontHeight >> 1) - 6, 12, 12);
         MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 1, y + (Settings.fontHeight >> 1) - 6, 20);
         graphics.setClip(x, y, Settings.screenWidth - margin - margin, Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, "X" + item.count, Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x, y, Settings.screenWidth, Settings.fontHeight);
         // The marquee width is the row width less the icon's 17 pixels and a sample "X999" count.
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x + 17, y, width - Settings.smallFont.stringWidth("X999") - 17, UiDrawUtil.defaultColor, this.scrollOffset, 20);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 5:
         // Uses the same colour rules as the unhighlighted mail row, but stores the override in
         // the shared default colour.
         UiDrawUtil.defaultColor = item.readState == 1?7893861:4407349;
         if(item.category == 2 && item.readState == 0) {
            UiDrawUtil.defaultColor = 21503;
         }

         if(item.group == 1) {
            MediaCache.getInstance().drawImage(graphics, "/d1/6.png", x, y, 20);
         }

         x += 15;
         if(this.centered) {
            // The width is 15 less than the full row in both branches, leaving room for the icon.
            this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, Settings.screenWidth >> 1, y, Settings.screenWidth - margin - margin - 15, UiDrawUtil.defaultColor, this.scrollOffset, 17);
            return;
         }
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, Settings.screenWidth - margin - margin - 15, UiDrawUtil.defaultColor, this.scrollOffset, 20);
         return;
      case 8:
         UiDrawUtil.drawColoredText(graphics, item.level + "级", Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x, y, Settings.screenWidth - margin - margin - x - Settings.smallFont.stringWidth("100级"), Settings.fontHeight);
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, Settings.screenWidth - margin - margin - Settings.smallFont.stringWidth("100级"), UiDrawUtil.defaultColor, this.scrollOffset, 20);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 16:
         int prefixWidth = UiDrawUtil.measureWidth(Settings.smallFont, "[男][骑]");
         // The name marquee is drawn first. The prefix and level are then drawn over the same row
         // in the same colour.
         int nameX = x + prefixWidth;
         int nameWidth = width - UiDrawUtil.measureWidth(Settings.smallFont, "100级");
         UiDrawUtil.defaultColor = item.online?4407349:10393994;
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name + (item.locked?"[锁]":""), nameX, y, nameWidth, UiDrawUtil.defaultColor, this.scrollOffset, 20);
         graphics.setColor(UiDrawUtil.defaultColor);
         graphics.drawString(genderAndClass(item), nameX - prefixWidth, y, 20);
         graphics.drawString(item.level + "级", Settings.screenWidth - 14, y, 24);
         return;
      case 17:
      case 22:
         UiDrawUtil.drawColoredText(graphics, item.level + "级", Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x, y, Settings.screenWidth - margin - margin - x - Settings.smallFont.stringWidth("4级"), Settings.fontHeight);
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.rank + "." + item.name, x, y,
               Settings.screenWidth - margin - margin - Settings.smallFont.stringWidth("4级"), UiDrawUtil.defaultColor, this.scrollOffset, 20);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      case 18:
         int rankWidth = UiDrawUtil.measureWidth(Settings.smallFont, "1 .男  ");
         UiDrawUtil.defaultColor = 4407349;
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x + rankWidth, y, width - rankWidth - Settings.smallFont.stringWidth("99999"), UiDrawUtil.defaultColor, this.scrollOffset, 20);
         graphics.setColor(UiDrawUtil.defaultColor);
         graphics.drawString(item.rank + "." + (item.male?"男":"女"), x, y, 20);
         graphics.drawString(ItemPanel.formatCount(item.count), Settings.screenWidth - margin, y, 24);
         return;
      case 19:
      case 20:
         graphics.setClip(x + 1, y + (Settings.fontHeight >> 1) - 6, 12, 12);
         MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 1, y + (Settings.fontHeight >> 1) - 6, 20);
         graphics.setClip(x, y, Settings.screenWidth - margin - margin, Settings.fontHeight);
         UiDrawUtil.drawColoredText(graphics, "LV" + item.level, Settings.screenWidth - 14, y, UiDrawUtil.defaultColor, 24, true);
         graphics.setClip(x, y, Settings.screenWidth, Settings.fontHeight);
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x + 17, y, width - Settings.smallFont.stringWidth("LV100") - 17, UiDrawUtil.defaultColor, this.scrollOffset, 20);
         graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
         return;
      default:
         if(this.centered) {
            this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, Settings.screenWidth >> 1, y, Settings.screenWidth - margin - margin, UiDrawUtil.defaultColor, this.scrollOffset, 17);
            return;
         }
         this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, Settings.screenWidth - margin - margin, UiDrawUtil.defaultColor, this.scrollOffset, 20);
         break;
      }

   }


   /**
    * Sets the soft key labels for the mode. Modes 5, 8, 9, 10 and 16 show MENU on the left, and so
    * does mode 23 in tab 3. Mode 14 without routes, and modes 18 and 23 in other tabs, pass null.
    * Every other mode passes an empty label. The right label is always set empty.
    */
   public final void reset() {
      if(this.mode == 14 && (this.routes == null || this.routes.length <= 0)) {
         this.canvas.setLeftLabel((String)null);
      } else if(this.mode != 16 && this.mode != 8 && this.mode != 5 && this.mode != 10 && this.mode != 9) {
         if(this.mode == 23) {
            GameState.getInstance();
            if(GameState.currentTab == 3) {
               this.canvas.setLeftLabel("MENU");
               this.canvas.setRightLabel("");
               return;
            }
         }

         if(this.mode != 18 && this.mode != 23) {
            this.canvas.setLeftLabel("");
         } else {
            this.canvas.setLeftLabel((String)null);
         }
      } else {
         this.canvas.setLeftLabel("MENU");
      }

      this.canvas.setRightLabel("");
   }


   /**
    * Supplies the option items for showOptions. Modes 5 and 10 build from the opened mail, 8 and
    * 16 from the selected row, and 9 from the draft. Modes 17, 21 and 22 pass whether a row is
    * selected. Other modes return null.
    */
   public final ItemData2[] getLayers() {
      switch(this.mode) {
      case 5:
         return MenuCatalog.buildMailMenu(GameState.currentItem);
      case 8:
         return MenuCatalog.buildPermissionMenu(this.selected);
      case 9:
         return MenuCatalog.buildAttachMenu(WorldScreen.objectPool);
      case 10:
         return MenuCatalog.buildMailActionMenu(GameState.currentItem);
      case 16:
         return MenuCatalog.buildBlockMenu(this.selected);
      case 17:
      case 21:
      case 22:
         if(this.selected == null) {
            return MenuCatalog.buildDetailMenu(this.mode, false);
         }
         return MenuCatalog.buildDetailMenu(this.mode, true);
      default:
         return null;
      }
   }


   /**
    * Handles a chosen option. It records the choice for onResult, pops the top panel and acts on
    * action.kind according to mode. Several branches push confirmation or number dialogs whose
    * answers come back through onResult.
    */
   public final void addLayer(ItemData2 action) {
      this.chosenAction = action;
      GameCanvas.getInstance().popPanel();
      switch(this.mode) {
      case 3:
         if(action.kind == 0) {
            ItemData2 item = this.list.getSelectedItem();
            // Fills the chat form's attached-item fields: slot 1, the item id, plain text for the
            // visible field and marked-up text for the extra field. A second popPanel then closes
            // this list as well.
            InputForm.chatItemSlot = 1;
            InputForm.chatItemId = item.id;
            InputForm.infoItem.setText(buildText(item, false));
            InputForm.chatItemExtra = buildText(item, true);
            GameCanvas.getInstance().popPanel();
            return;
         }
         break;
      case 5:
         switch(action.kind) {
         case 0:
            // Kind 0 sends the same 7202 request as pressing key 53 on the row. Kinds 1 and 2 open
            // the mail form, the first with the opened mail's nickname and the second with none.
            GameLauncher readRequest = new GameLauncher(7202, 7202);
            readRequest.writeLong(this.list.getSelectedItem().id);
            readRequest.send();
            return;
         case 1:
            InputForm replyForm = InputForm.show((byte)0);
            replyForm.openMailForm(GameState.currentItem.nickname);
            GameCanvas.getInstance().showDisplayable(replyForm);
            return;
         case 2:
            InputForm newForm = InputForm.show((byte)0);
            newForm.openMailForm(null);
            GameCanvas.getInstance().showDisplayable(newForm);
            return;
         case 3:
            MessageBox deleteBox;
            // Kinds 3 to 5 push a confirmation box wired back to this panel. The wording that
            // mentions attachments sets deleteWithAttachment to 1, which onResult uses if the user
            // declines.
            if(this.list.getSelectedItem().group == 1) {
               deleteBox = new MessageBox(null, "是否删除包含附件的邮件？");
               this.deleteWithAttachment = 1;
            } else {
               deleteBox = new MessageBox(null, "是否删除邮件?");
               this.deleteWithAttachment = 0;
            }

            deleteBox.setListener((ResponseListener)this);
            GameCanvas.getInstance().pushPanel(deleteBox);
            this.awaitingConfirm = true;
            return;
         case 4:
            MessageBox readBox;
            if(readCount > 0) {
               readBox = new MessageBox(null, "是否确定删除已读邮件(部分邮件中包含附件)?");
               this.deleteWithAttachment = 1;
            } else {
               readBox = new MessageBox(null, "是否确定删除已读邮件?");
               this.deleteWithAttachment = 0;
            }

            readBox.setListener((ResponseListener)this);
            GameCanvas.getInstance().pushPanel(readBox);
            this.awaitingConfirm = true;
            return;
         case 5:
            MessageBox allBox;
            if(readCount + extraCount > 0) {
               allBox = new MessageBox(null, "是否确定删除全部邮件(部分邮件中包含附件)?");
               this.deleteWithAttachment = 1;
            } else {
               allBox = new MessageBox(null, "是否确定删除全部邮件？");
               this.deleteWithAttachment = 0;
            }

            allBox.setListener((ResponseListener)this);
            GameCanvas.getInstance().pushPanel(allBox);
            this.awaitingConfirm = true;
            return;
         default:
            return;
         }
      case 6:
         if(action.kind == 0) {
            ItemData2 item = this.list.getSelectedItem();
            // The attachment is a fresh ItemData2 copied field by field from the row, so later
            // edits to the draft leave the inventory row untouched.
            WorldScreen.objectPool.attachment = new ItemData2();
            WorldScreen.objectPool.attachment.category = item.category;
            WorldScreen.objectPool.attachment.id = item.id;
            WorldScreen.objectPool.attachment.name = item.name;
            WorldScreen.objectPool.attachment.count = item.count;
            if(WorldScreen.objectPool.attachment.count > 1) {
               // Several items need a quantity. The dialog's listener is the panel now on top,
               // limited to the row's count, and its answer reaches onResult as action 2 in mode
               // 6.
               NumberInputDialog dialog = new NumberInputDialog((ResponseListener)GameCanvas.getInstance().peekTop());
               dialog.setMaxA(item.count);
               dialog.setContent("输入数量", "(1~" + item.count + ")", null, null, false);
               GameCanvas.getInstance().pushPanel(dialog);
               return;
            }

            // For a single item the attachment list is closed and the draft screen beneath is
            // reopened with the count and the markup name.
            GameCanvas.getInstance().popPanel();
            WorldScreen.objectPool.attachmentCount = item.count;
            WorldScreen.objectPool.attachment.id = item.id;
            WorldScreen.objectPool.attachment.name = buildText(item, true);
            // After the pop the panel on top is cast to MailScreen and its text is rebuilt from
            // the draft.
            MailScreen screen = (MailScreen)this.canvas.peekTop();
            screen.showText("写邮件", WorldScreen.objectPool.toSendText());
            return;
         }
         break;
      case 8:
         switch(action.kind) {
         case 0:
            requestDetail(this.selected);
            return;
         case 1:
            InputForm whisperForm = InputForm.show((byte)9);
            whisperForm.openWhisperForm(this.selected.id, this.selected.nickname);
            this.canvas.showDisplayable(whisperForm);
            return;
         case 2:
            InputForm mailForm = InputForm.show((byte)0);
            mailForm.openMailForm(this.selected.nickname);
            GameCanvas.getInstance().showDisplayable(mailForm);
            return;
         case 3:
            GameLauncher friendRequest = new GameLauncher(2101, 2101);
            friendRequest.writeLong(this.selected.id);
            friendRequest.send();
            return;
         case 4:
            WorldScreen.sendAddTeamMember(this.selected.id);
            return;
         case 5:
            // Request 7408 goes out only when the row's role is not 2, and 7409 (kind 6) only when
            // it is 2. Kind 7 sends 7407 without checking role.
            if(this.selected.role != 2) {
               GameLauncher promoteRequest = new GameLauncher(7408, 7408);
               promoteRequest.writeLong(this.selected.id);
               // lastRead is set before send().
               lastRead = this.selected;
               promoteRequest.send();
               return;
            }
            return;
         case 6:
            if(this.selected.role == 2) {
               GameLauncher demoteRequest = new GameLauncher(7409, 7409);
               demoteRequest.writeLong(this.selected.id);
               lastRead = this.selected;
               demoteRequest.send();
               return;
            }
            return;
         case 7:
            GameLauncher kickRequest = new GameLauncher(7407, 7407);
            kickRequest.writeLong(this.selected.id);
            lastRead = this.selected;
            kickRequest.send();
            return;
         case 8:
            // Only tabs 1 and 2 get the confirmation box. Its soft keys carry kinds -31 and -100
            // in softKeyMode 5, and tab 3 and other tabs get a message instead.
            if(GameState.currentTab != 2 && GameState.currentTab != 1) {
               if(GameState.currentTab == 3) {
                  PetScreen.showMessage(null, "会长无法退会！", (byte)20);
                  return;
               }
               PetScreen.showMessage(null, "退出失败!你不是公会成员!", (byte)20);
               return;
            }

            MessageBox leaveBox = new MessageBox(null, "你确定要退出现有公会吗?");
            ItemData2 leaveOk = new ItemData2();
            ItemData2 leaveCancel = new ItemData2();
            leaveOk.name = "";
            leaveOk.kind = -31;
            leaveCancel.name = "";
            leaveCancel.kind = -100;
            leaveBox.setSoftKeyOptions(leaveOk, leaveCancel);
            leaveBox.softKeyMode = 5;
            GameCanvas.getInstance().pushPanel(leaveBox);
            return;
         case 9:
            // Kind 9 is offered the confirmation only in tab 3. The box carries kind -30 instead
            // of -31.
            if(GameState.currentTab == 3) {
               MessageBox disbandBox = new MessageBox(null, "确定解散当前公会吗?");
               ItemData2 disbandOk = new ItemData2();
               ItemData2 disbandCancel = new ItemData2();
               disbandOk.name = "";
               disbandOk.kind = -30;
               disbandCancel.name = "";
               disbandCancel.kind = -100;
               disbandBox.setSoftKeyOptions(disbandOk, disbandCancel);
               disbandBox.softKeyMode = 5;
               GameCanvas.getInstance().pushPanel(disbandBox);
               return;
            }

            PetScreen.showMessage(null, "您的公会权限不足，无法进行此操作！", (byte)20);
            return;
         default:
            return;
         }
      case 9:
         switch(action.kind) {
         case 0:
            boolean allowed = false;
            // A priced attachment that is not type 100 or 99 may only be sent if the item is found
            // in the inventory with bit 0 of sort set. Unpriced mail and type 100 or 99
            // attachments always pass.
            if(WorldScreen.objectPool.recipientCost > 0 && WorldScreen.objectPool.attachment.category != 100 && WorldScreen.objectPool.attachment.category != 99) {
               ItemData2 owned;
               if((owned = GameState.getInstance().findItemById(WorldScreen.objectPool.attachment.id)) != null && (owned.sort & 1) == 1) {
                  allowed = true;
               }
            } else {
               allowed = true;
            }

            if(allowed) {
               GameLauncher sendRequest = new GameLauncher(7205, 7205);
               // The field order is the wire format. It is receiver, subject, body and count, then
               // type, id, name and price only when count > 0, and finally gold.
               sendRequest.writeString(WorldScreen.objectPool.recipient);
               sendRequest.writeString(WorldScreen.objectPool.password);
               sendRequest.writeString(WorldScreen.objectPool.ownerName);
               sendRequest.writeInt(WorldScreen.objectPool.attachmentCount);
               if(WorldScreen.objectPool.attachmentCount > 0) {
                  // Categories 100 and 99 are sent as themselves. Every other attachment is sent
                  // as type 1.
                  sendRequest.writeByte(WorldScreen.objectPool.attachment.category != 100 && WorldScreen.objectPool.attachment.category != 99?(byte)1:(byte)WorldScreen.objectPool.attachment.category);
                  sendRequest.writeLong(WorldScreen.objectPool.attachment.id);
                  sendRequest.writeString(WorldScreen.objectPool.attachment.name);
                  sendRequest.writeInt(WorldScreen.objectPool.recipientCost);
               }

               sendRequest.writeInt(WorldScreen.objectPool.goldAmount);
               sendRequest.send();
               return;
            }

            PetScreen.showMessage(null, "您添加的附件不能通过邮件交易", (byte)20);
            return;
         case 1:
            // Kinds 1 and 2 open the attachment picker in mode 6 for ordinary items or mode 19 for
            // the effect items, but only when that inventory list has entries.
            if(GameState.getInstance().allItems.size() > 0) {
               this.canvas.openAttachMenu((byte)6);
               return;
            }

            PetScreen.showMessage(null, "您的背包没有物品,不能添加道具！", (byte)20);
            return;
         case 2:
            if(GameState.getInstance().effectItems.size() > 0) {
               this.canvas.openAttachMenu((byte)19);
               return;
            }

            PetScreen.showMessage(null, "您的背包没有魔宠,不能添加魔宠！", (byte)20);
            return;
         case 3:
            // Kinds 3 and 6 open number dialogs whose answers onResult stores in the draft's gold
            // amount and price, keyed by chosenAction.kind. Gold is capped at wallets[1].count and
            // the price at 99999999.
            NumberInputDialog goldDialog = new NumberInputDialog((ResponseListener)GameCanvas.getInstance().peekTop());
            goldDialog.setMaxA(GameState.wallets[1].count);
            goldDialog.setContent("输入金币", "(1~" + GameState.wallets[1].count + ")", null, null, false);
            GameCanvas.getInstance().pushPanel(goldDialog);
            return;
         case 4:
            // Kind 4 clears the attachment, its count, the price and the gold, then redraws the
            // draft text.
            WorldScreen.objectPool.attachment = null;
            WorldScreen.objectPool.attachmentCount = 0;
            WorldScreen.objectPool.recipientCost = 0;
            WorldScreen.objectPool.goldAmount = 0;
            this.showText("写邮件", WorldScreen.objectPool.toSendText());
            return;
         case 5:
            GameCanvas.getInstance().popPanel();
            return;
         case 6:
            NumberInputDialog priceDialog = new NumberInputDialog((ResponseListener)GameCanvas.getInstance().peekTop());
            priceDialog.setMaxA(99999999);
            priceDialog.setContent("价格", "(1~99999999G)", null, null, false);
            GameCanvas.getInstance().pushPanel(priceDialog);
            return;
         case 7:
            this.canvas.removeFrom(2, true);
            return;
         default:
            return;
         }
      case 10:
         switch(action.kind) {
         case 0:
            this.canvas.popPanel();
            InputForm replyForm = InputForm.show((byte)0);
            replyForm.openMailForm(GameState.currentItem.nickname);
            GameCanvas.getInstance().showDisplayable(replyForm);
            return;
         case 1:
            // An attachment of category 2 with a count asks for confirmation quoting recipientCost
            // first. Any other attachment is taken immediately with request 7203 and a zero byte.
            if(GameState.currentItem.category == 2 && GameState.currentItem.count > 0) {
               MessageBox payBox = new MessageBox(null, "您确定要消耗" + WorldScreen.objectPool.recipientCost + "G金币提取该附件吗?");
               payBox.setListener((ResponseListener)this);
               GameCanvas.getInstance().pushPanel(payBox);
               this.awaitingConfirm = true;
               return;
            }

            GameLauncher takeRequest = new GameLauncher(7203, 7203);
            takeRequest.writeLong(GameState.currentItem.id);
            takeRequest.writeByte((byte)0);
            takeRequest.send();
            return;
         case 2:
            GameLauncher returnRequest = new GameLauncher(7206, 7206);
            returnRequest.writeLong(GameState.currentItem.id);
            returnRequest.send();
            return;
         case 3:
            // Deleting asks first only when the draft pool's attachment count is positive.
            // Otherwise 7204 is sent for the opened mail at once.
            if(WorldScreen.objectPool.attachmentCount > 0) {
               MessageBox deleteBox = new MessageBox(null, "是否删除包含附件的邮件？");
               deleteBox.setListener((ResponseListener)this);
               GameCanvas.getInstance().pushPanel(deleteBox);
               this.awaitingConfirm = true;
               return;
            }

            GameLauncher deleteRequest = new GameLauncher(7204, 7204);
            deleteRequest.writeLong(GameState.currentItem.id);
            deleteRequest.send();
            return;
         case 4:
            GameLauncher reportRequest = new GameLauncher(7207, 7207);
            reportRequest.writeLong(GameState.currentItem.id);
            reportRequest.send();
            return;
         case 5:
            this.canvas.removeFrom(2, true);
            return;
         default:
            return;
         }
      case 12:
         switch(action.kind) {
         case 1:
            GameState.getInstance();
            if((this.selected.flags & 1) == 1) {
               // Bit 0 of flags must be set. Kind 5 also needs an active pet.
               ItemPanel.sendDiscard((byte)action.kind, this.selected.id, true);
               return;
            }

            PetScreen.showMessage(null, "你的等级或能力不够,不能使用本道具!", (byte)20);
            return;
         case 5:
            GameState.getInstance();
            if((this.selected.flags & 1) == 1) {
               GameState.getInstance();
               if(GameState.petLoaded) {
                  ItemPanel.sendDiscard((byte)action.kind, this.selected.id, true);
                  return;
               }

               // Kind 5 needs both flag bit 0 and GameState.petLoaded. Either check failing shows
               // a message and sends nothing.
               PetScreen.showMessage(null, "你无出战的魔宠，无法使用。", (byte)20);
               return;
            }

            PetScreen.showMessage(null, "你的等级或能力不够,不能使用本道具!", (byte)20);
            return;
         default:
            return;
         }
      case 14:
         // Auto-walk is refused while GameState.getInstance().isEnabled is true.
         if(GameState.getInstance().isEnabled) {
            PetScreen.showMessage(null, "组队跟随情况下,无法自动寻路", (byte)20);
            return;
         }

         // A target on the current map is walked to locally; otherwise the server is asked.
         // Either way panels are removed from index 1.
         if(WorldScreen.tileMap.mapId == action.id) {
            WorldScreen.getInstance().moveTo(action.cost, action.range);
         } else {
            GameLauncher moveRequest = new GameLauncher(1030, 1032);
            moveRequest.writeLong(WorldScreen.tileMap.mapId);
            moveRequest.writeLong(action.id);
            moveRequest.writeInt(action.cost);
            moveRequest.writeInt(action.range);
            moveRequest.send();
         }

         this.canvas.removeFrom(1, true);
         return;
      case 16:
         switch(action.kind) {
         case 0:
            requestDetail(this.selected);
            return;
         case 1:
            WorldScreen.sendMessageTo(this.selected.id, this.selected.name);
            return;
         case 2:
            WorldScreen.sendChat(this.selected.name);
            return;
         case 10:
            if(GameState.getInstance().isEnabled) {
               PetScreen.showMessage("", "组队跟随状态下无法使用此道具", (byte)20);
               return;
            }

            // look up a revenge item (type 29) in the inventory
            if(revengeItem == null || revengeItem.count <= 0) {
               // The loop condition stores each inventory item in revengeItem and stops at the
               // first of category 29. The body nulls items that do not match, so afterwards
               // revengeItem holds that item or null.
               for(int i = 0; i < GameState.getInstance().allItems.size() && (revengeItem = (ItemData2)GameState.getInstance().allItems.get(i)).category != 29; i++) {
                  revengeItem = null;
               }
            }

            if(revengeItem != null) {
               if((revengeItem.flags & 1) == 1) {
                  // This box does not set awaitingConfirm. onResult recognises its answer by mode
                  // 16 with action 1 and result 1.
                  MessageBox revengeBox = new MessageBox(null, "确定要使用复仇道具吗?");
                  revengeBox.setListener((ResponseListener)this);
                  GameCanvas.getInstance().pushPanel(revengeBox);
                  return;
               }

               PetScreen.showMessage(null, "你的等级或能力不够,不能使用本道具!", (byte)0);
               return;
            }

            PetScreen.showMessage("", "没有复仇道具,可在随身商店购买!", (byte)0);
            return;
         case 11:
            // Kinds 11 and 12 send the same request 2122 with true or false and remember the row
            // in GameState.selectedItem.
            GameLauncher lockRequest = new GameLauncher(2122, 2122);
            lockRequest.writeLong(this.selected.id);
            lockRequest.writeBoolean(true);
            lockRequest.send();
            GameState.getInstance().selectedItem = this.selected;
            return;
         case 12:
            GameLauncher unlockRequest = new GameLauncher(2122, 2122);
            unlockRequest.writeLong(this.selected.id);
            unlockRequest.writeBoolean(false);
            unlockRequest.send();
            GameState.getInstance().selectedItem = this.selected;
            break;
         default:
            break;
         }
         break;
      case 17:
         switch(action.kind) {
         case 1:
            GameLauncher joinRequest = new GameLauncher(7410, 7410);
            joinRequest.writeLong(this.selected.id);
            joinRequest.send();
            return;
         case 2:
            // Kind 2 sends -1 in place of a row id, and only when currentTab is not 0.
            if(GameState.currentTab != 0) {
               GameLauncher ownRequest = new GameLauncher(7410, 7410);
               ownRequest.writeLong(-1L);
               ownRequest.send();
               return;
            }

            PetScreen.showMessage(null, "你还未加入任何公会!", (byte)0);
            return;
         default:
            return;
         }
      case 19:
         if(action.kind == 0) {
            ItemData2 item = this.list.getSelectedItem();
            // Unlike mode 6, the attachment is the list row object itself, so assigning to the
            // attachment also changes that row.
            WorldScreen.objectPool.attachment = item;
            if(WorldScreen.objectPool.attachment.count > 1) {
               NumberInputDialog dialog = new NumberInputDialog((ResponseListener)GameCanvas.getInstance().peekTop());
               dialog.setMaxA(item.count);
               dialog.setContent("输入数量", "(1~" + item.count + ")", null, null, false);
               GameCanvas.getInstance().pushPanel(dialog);
               return;
            }

            GameCanvas.getInstance().popPanel();
            WorldScreen.objectPool.attachmentCount = item.count;
            WorldScreen.objectPool.attachment.id = item.id;
            WorldScreen.objectPool.attachment.category = item.category;
            WorldScreen.objectPool.attachment.name = item.name;
            MailScreen screen = (MailScreen)this.canvas.peekTop();
            screen.showText("写邮件", WorldScreen.objectPool.toSendText());
            return;
         }
         break;
      case 20:
         if(action.kind == 0) {
            ItemData2 item = this.list.getSelectedItem();
            // Category 100 uses chat slot 3 and every other category slot 2. The text fields are
            // filled as in mode 3.
            InputForm.chatItemSlot = item.category == 100?(byte)3:(byte)2;
            InputForm.chatItemId = item.id;
            InputForm.infoItem.setText(buildText(item, false));
            InputForm.chatItemExtra = buildText(item, true);
            GameCanvas.getInstance().popPanel();
            return;
         }
         break;
      case 21:
      case 22:
         switch(action.kind) {
         case 1:
            GameLauncher joinRequest = new GameLauncher(7410, 7410);
            joinRequest.writeLong(this.selected.id);
            joinRequest.send();
            break;
         default:
            break;
         }
         return;
      case 23:
         // Mode 23 pops a second panel before acting, so both the menu and this list close.
         this.canvas.popPanel();
         switch(action.kind) {
         case 1:
            GameCanvas.getInstance().showDisplayable(InputForm.show((byte)18));
            break;
         default:
            break;
         }
         return;
      default:
         break;
      }

   }


   /**
    * Sends request 3015 with the item's id. It is static so other screens can call it, and item
    * must not be null.
    */
   public static void requestDetail(ItemData2 item) {
      GameLauncher request = new GameLauncher(3015, 3015);
      request.writeLong(item.id);
      request.send();
   }


   /**
    * Handles dialog answers in three stages: a decline during a mode 5 bulk delete, the number
    * dialogs (action 2), and the final confirmation that sends the request. The revenge
    * confirmation is handled separately between the first two.
    */
   public final void onResult(GameScreen screen, byte action, byte result) {
      // For kinds 4 and 5 with the attachment wording, a decline asks a second question and
      // rewrites the kind to 7 or 6. awaitingConfirm stays true, so the answer to that box reaches
      // the final block as the narrower delete.
      if(result == 2 && this.awaitingConfirm && action == 1) {
         switch(this.mode) {
         case 5:
            // declining the bulk delete asks whether to delete only mails without attachments
            switch(this.chosenAction.kind) {
            case 4:
               if(this.deleteWithAttachment == 1) {
                  MessageBox readBox = new MessageBox(null, "是否删除不包含附件的已读邮件?");
                  readBox.setListener((ResponseListener)this);
                  this.canvas.pushPanel(readBox);
                  this.chosenAction.kind = 7;
                  return;
               }
               return;
            case 5:
               if(this.deleteWithAttachment == 1) {
                  MessageBox allBox = new MessageBox(null, "是否删除不包含附件的全部邮件?");
                  allBox.setListener((ResponseListener)this);
                  this.canvas.pushPanel(allBox);
                  this.chosenAction.kind = 6;
               }
               return;
            default:
               return;
            }
         default:
            break;
         }
         return;
      }

      // The revenge request carries both the cached item's id and the selected row's id.
      if(action == 1 && result == 1 && this.mode == 16) {
         GameLauncher revengeRequest = new GameLauncher(5021, 2001);
         revengeRequest.writeLong(revengeItem.id);
         revengeRequest.writeLong(this.selected.id);
         revengeRequest.send();
      }

      if(action == 2) {
         NumberInputDialog dialog = (NumberInputDialog)screen;
         // In mode 9, kind 1 sets the attachment count, 3 the gold amount and 6 the price. Each
         // then redraws the draft text.
         if(this.mode == 9) {
            if(this.chosenAction.kind == 1) {
               WorldScreen.objectPool.attachmentCount = (int)dialog.getValueA();
               this.showText("写邮件", WorldScreen.objectPool.toSendText());
            } else if(this.chosenAction.kind == 3) {
               WorldScreen.objectPool.goldAmount = (int)dialog.getValueA();
               this.showText("写邮件", WorldScreen.objectPool.toSendText());
            } else if(this.chosenAction.kind == 6) {
               WorldScreen.objectPool.recipientCost = (int)dialog.getValueA();
               this.showText("写邮件", WorldScreen.objectPool.toSendText());
            }
         } else if(this.mode == 6 || this.mode == 19) {
            // The attachment picker is popped first, so the panel now on top is the draft screen
            // that gets the chosen count.
            GameCanvas.getInstance().popPanel();
            MailScreen target = (MailScreen)this.canvas.peekTop();
            WorldScreen.objectPool.attachmentCount = (int)dialog.getValueA();
            target.showText("写邮件", WorldScreen.objectPool.toSendText());
         }
      }

      // Any answer other than 2 reaches here as a confirmation. Mode 5 sends 7204 with the
      // selected mail's id for kind 3, or a negative code for the bulk kinds: 4 gives -2, 5 gives
      // -1, 6 gives -3 and 7 gives -4.
      if(this.awaitingConfirm && action == 1) {
         this.awaitingConfirm = false;
         switch(this.mode) {
         case 5:
            switch(this.chosenAction.kind) {
            case 3:
               GameLauncher deleteOne = new GameLauncher(7204, 7204);
               deleteOne.writeLong(this.list.getSelectedItem().id);
               deleteOne.send();
               return;
            case 4:
               GameLauncher deleteRead = new GameLauncher(7204, 7204);
               deleteRead.writeLong(-2L);
               deleteRead.send();
               return;
            case 5:
               GameLauncher deleteAll = new GameLauncher(7204, 7204);
               deleteAll.writeLong(-1L);
               deleteAll.send();
               return;
            case 6:
               GameLauncher deletePlainAll = new GameLauncher(7204, 7204);
               deletePlainAll.writeLong(-3L);
               deletePlainAll.send();
               return;
            case 7:
               GameLauncher deletePlainRead = new GameLauncher(7204, 7204);
               deletePlainRead.writeLong(-4L);
               deletePlainRead.send();
               return;
            default:
               return;
            }
         case 10:
            switch(this.chosenAction.kind) {
            case 1:
               GameLauncher takeRequest = new GameLauncher(7203, 7203);
               takeRequest.writeLong(GameState.currentItem.id);
               takeRequest.writeByte((byte)0);
               takeRequest.send();
               break;
            case 3:
               GameLauncher deleteRequest = new GameLauncher(7204, 7204);
               deleteRequest.writeLong(GameState.currentItem.id);
               deleteRequest.send();
               return;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

   }


   /**
    * Builds text such as "[男][tag]", taking tag from the altItems entry whose shape matches.
    * With no match the second pair is "[]", and on an exception the text built so far is returned.
    */
   public static String genderAndClass(ItemData2 item) {
      StringBuffer buffer = new StringBuffer();
      try {
         buffer.append(item.male?"[男]":"[女]");
         buffer.append('[');
         // altItems is searched in order, and the first entry with the same shape supplies the
         // tag.
         for(int i = 0; i < GameState.altItems.length; i++) {
            if(GameState.altItems[i].shape == item.shape) {
               buffer.append(GameState.altItems[i].tag);
               break;
            }
         }
         buffer.append(']');
         return buffer.toString();
      } catch (Exception e) {
         return buffer.toString();
      }
   }


   // removes a leading colour code such as "/C01"
   private static String stripPrefix(String text) {
      String result = null;
      if(text != null) {
         // A name starting with "/C" loses its first four characters. For example, "/C01Sword"
         // becomes "Sword". Null stays null.
         if(text.substring(0, 2).equals("/C")) {
            result = text.substring(4, text.length());
         } else {
            result = text;
         }
      }

      return result;
   }


   /**
    * Stores the route options for mode 14. render, reset and handleKey read them later.
    */
   public final void setMenuItems(ItemData2[] routes) {
      this.routes = routes;
   }


   /**
    * Turns a server message into a dialog for the mode. Item modes get the buy menu with the
    * message text, mode 12 reads a list of options, and any other mode shows the text in a plain
    * box.
    */
   public final void onMessage(InputMessage message) throws IOException {
      switch(this.mode) {
      case 3:
      case 6:
      case 19:
      case 20:
         OptionDialog buyDialog = new OptionDialog(null, message.readString(), MenuCatalog.buildBuyMenu());
         buyDialog.setListener(this);
         this.canvas.pushPanel(buyDialog);
         return;
      case 12:
         String text = message.readString();
         // Mode 12 reads a count and then count pairs of a kind byte and a string. Pairs of kind 4
         // are read and dropped, so filled can end below count.
         byte count = message.readByte();
         ItemData2[] options = new ItemData2[count];
         int filled = 0;

         for(int i = 0; i < count; i++) {
            byte kind = message.readByte();
            if(kind != 4) {
               options[filled] = new ItemData2();
               options[filled].kind = kind;
               options[filled].name = message.readString();
               ++filled;
            } else {
               message.readString();
            }
         }

         // The last slot of the array is set to a kind 125 entry, after whatever the loop put
         // there.
         options[count - 1] = new ItemData2();
         options[count - 1].kind = 125;
         options[count - 1].name = "返回";
         OptionDialog optionDialog = new OptionDialog(null, text, options);
         optionDialog.setListener(this);
         GameCanvas.getInstance().pushPanel(optionDialog);
         return;
      default:
         MessageBox box = new MessageBox(null, message.readString());
         GameCanvas.getInstance().pushPanel(box);
         return;
      }

   }


   /**
    * Recomputes the layout from the current Settings and rebuilds the hit areas. Text view is
    * chosen when there are lines, and otherwise the list viewport is reset. The arrows are always
    * placed at the full-screen positions used by open.
    */
   public final void onPointer(int width, int height) {
      this.computeLayout();
      if(this.lines != null && this.lines.length > 0) {
         int top = Settings.fontHeight + 5 + 10;
         int textArea = Settings.screenHeight - top - 15 - 15;
         int usedHeight = textArea / Settings.fontHeight * Settings.fontHeight;
         this.textY = top + (textArea - usedHeight >> 1);
         this.textHeight = textArea;
         this.linesPerPage = textArea / Settings.fontHeight;
         this.pageCount = this.lines.length % this.linesPerPage > 0?(byte)(this.lines.length / this.linesPerPage + 1):(byte)(this.lines.length / this.linesPerPage);
         this.hitAreas = new HitArea[2];
         this.hitAreas[0] = new HitArea();
         this.hitAreas[0].x = Settings.screenWidth - 16 >> 1;
         this.hitAreas[0].y = Settings.fontHeight + 8;
         this.hitAreas[0].width = 16;
         this.hitAreas[0].height = 16;
         this.hitAreas[0].action = 0;
         this.hitAreas[1] = new HitArea();
         this.hitAreas[1].x = Settings.screenWidth - 16 >> 1;
         this.hitAreas[1].y = Settings.screenHeight - 15 - 20;
         this.hitAreas[1].width = 16;
         this.hitAreas[1].height = 16;
         this.hitAreas[1].action = 1;
         return;
      }

      this.list.setViewport(margin, this.listY, Settings.screenWidth - margin - margin, this.listHeight, false, 20);
      this.hitAreas = new HitArea[3];
      this.hitAreas[0] = new HitArea();
      this.hitAreas[0].x = 0;
      this.hitAreas[0].y = 0;
      this.hitAreas[0].width = Settings.screenWidth;
      this.hitAreas[0].height = Settings.screenHeight;
      this.hitAreas[0].action = -1;
      this.hitAreas[1] = new HitArea();
      this.hitAreas[1].x = Settings.screenWidth - 16 >> 1;
      this.hitAreas[1].y = Settings.fontHeight + 8;
      this.hitAreas[1].width = 16;
      this.hitAreas[1].height = 16;
      this.hitAreas[1].action = 0;
      this.hitAreas[2] = new HitArea();
      this.hitAreas[2].x = Settings.screenWidth - 16 >> 1;
      this.hitAreas[2].y = Settings.screenHeight - 15 - 20;
      this.hitAreas[2].width = 16;
      this.hitAreas[2].height = 16;
      this.hitAreas[2].action = 1;
   }


   // builds the attachment text, with colour markup when asked for
   private static String buildText(ItemData2 item, boolean markup) {
      StringBuffer buffer = new StringBuffer();
      // With markup, the name keeps its own colour codes and the text carries no newline. Without
      // markup, the leading code is stripped and a newline is appended.
      if(markup) {
         String color;
         // The name's own leading code is reused as the colour, with /C01 when it has none.
         if(item.name.indexOf("/C") == 0) {
            color = item.name.substring(0, 4);
         } else {
            color = "/C01";
         }

         // Category 26 gets an extra bracketed tag from the first altItems entry with the same
         // shape, or a fixed placeholder when none matches.
         if(item.category == 26) {
            for(int i = 0; i < GameState.altItems.length; i++) {
               if(GameState.altItems[i].shape == item.shape) {
                  buffer.append(color + "[");
                  buffer.append(GameState.altItems[i].tag);
                  buffer.append("]");
                  buffer.append("[");
                  buffer.append(item.name);
                  // The colour code is repeated after the name so the closing bracket keeps that
                  // colour. For example, "/C03Sword" gives "/C03[/C03Sword/C03]".
                  buffer.append(color);
                  buffer.append("]");
                  return buffer.toString();
               }
            }

            buffer.append(color + "[");
            buffer.append("无");
            buffer.append("]");
            buffer.append("[");
            buffer.append(item.name);
            buffer.append(color);
            buffer.append("]");
            return buffer.toString();
         }

         buffer.append(color + "[");
         buffer.append(item.name);
         buffer.append(color);
         buffer.append("]");
         return buffer.toString();
      }

      // Plain form: for example, "/C03Sword" outside category 26 becomes "[Sword]" followed by a
      // newline.
      if(item.category == 26) {
         for(int i = 0; i < GameState.altItems.length; i++) {
            if(GameState.altItems[i].shape == item.shape) {
               buffer.append("[");
               buffer.append(GameState.altItems[i].tag);
               buffer.append("]");
               buffer.append("[");
               buffer.append(stripPrefix(item.name));
               buffer.append("]\n");
               return buffer.toString();
            }
         }

         buffer.append("[");
         buffer.append("无");
         buffer.append("]");
         buffer.append("[");
         buffer.append(stripPrefix(item.name));
         buffer.append("]\n");
         return buffer.toString();
      }

      buffer.append("[");
      buffer.append(stripPrefix(item.name));
      buffer.append("]\n");
      return buffer.toString();
   }

}
