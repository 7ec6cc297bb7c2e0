/*
 * Shows the tasks stored in GameState.buffList in an ItemList, with the selected task's notes
 * wrapped and scrolled in a box below the list. Choosing the already-selected task a second time
 * opens a MessageBox of routes built from that task's parallel arrays. The route picked there
 * comes back through addLayer. Route kind 111 asks for confirmation, and onResult then sends
 * request 7252. Any other route moves the player, either locally on the current map or through a
 * 1030/1032 request. The screen is a lazily created singleton. The same layout and three hit areas
 * are built in the constructor and again in onPointer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TaskListScreen implements GameScreen, ResponseListener, ItemListener {
   private ItemList taskList;
   /**
    * Created on the first getInstance call and kept afterwards, so the list and its listener
    * binding are set up only once.
    */
   private static TaskListScreen instance;
   private ItemData2 selectedTask;
   private ScrollText messageBox = new ScrollText(null, (byte)100, 5, 0, (byte)4, 10);
   private HitArea[] hitAreas;
   /**
    * Flipped by every update call; it nudges the page arrows one pixel to make them bob.
    */
   private boolean shifted;
   private short warningScroll;
   private ItemData2 lastTask;
   private ItemData2 pendingTask;
   private short scrollOffset;
   /**
    * The bottom of the list area, taken from Settings.drawY; the down-arrow hit area ends at this
    * line.
    */
   private static int lastRowY;

   public static TaskListScreen getInstance() {
      if (instance == null) {
         instance = new TaskListScreen();
      }

      return instance;
   }

   private TaskListScreen() {
      if (this.taskList == null) {
         this.taskList = new ItemList("lista de tarefas");
      }

      if (this.taskList != null) {
         lastRowY = Settings.drawY;
         this.taskList.setProvider(GameState.buffList);
         // The list starts below the header: one text line plus 15 px.
         int listTop = Settings.fontHeight + 5 + 10;
         int listHeight = Settings.drawY - listTop - 6;
         // Largest multiple of fontHeight that fits. Example with fontHeight 12 and drawY 150:
         // listTop 27, listHeight 117, used 108, so listTop moves down by 9 >> 1 = 4 to 31.
         int usedHeight = listHeight / Settings.fontHeight * Settings.fontHeight;
         // centre the whole rows that fit inside the available height
         listTop += listHeight - usedHeight >> 1;
         this.taskList.setViewport(14, listTop, Settings.selectedIndex - 14 - 14, listHeight, false, 20);
         // Area 0 covers everything above drawY and selects the row under a tap. Areas 1 and 2 are
         // 16 px squares centred on drawX that page up and down.
         this.hitAreas = new HitArea[3];
         this.hitAreas[0] = new HitArea();
         this.hitAreas[0].x = 0;
         this.hitAreas[0].y = 0;
         this.hitAreas[0].width = Settings.screenWidth;
         this.hitAreas[0].height = Settings.drawY;
         this.hitAreas[0].tag = -1;
         this.hitAreas[1] = new HitArea();
         this.hitAreas[1].x = Settings.drawX - 8;
         this.hitAreas[1].y = Settings.fontHeight + 1;
         this.hitAreas[1].width = 16;
         this.hitAreas[1].height = 16;
         this.hitAreas[1].tag = -2;
         this.hitAreas[2] = new HitArea();
         this.hitAreas[2].x = Settings.drawX - 8;
         this.hitAreas[2].y = lastRowY - 16;
         this.hitAreas[2].width = 16;
         this.hitAreas[2].height = 16;
         this.hitAreas[2].tag = -3;
         this.taskList.setListener(this);
         this.taskList.activate();
      }

   }

   /**
    * Removes whichever task was selected at the last render from the shared list.
    */
   public final void clearSelection() {
      if (this.selectedTask != null) {
         GameState.buffList.remove(this.selectedTask);
      }

   }

   /**
    * The list sees every key first; the keys below are handled after it.
    */
   public final void handleKey(int key) {
      if (this.taskList != null) {
         this.taskList.handleKey(key);
      }

      if (key == -7) {
         GameCanvas.getInstance().popPanel();
      } else if (key == 49) {
         if (this.taskList.hasPrevious()) {
            this.taskList.getCursor();
         }
      } else if (key == 51 && this.taskList.hasNext()) {
         this.taskList.scrollForward();
      }

   }

   /**
    * The background layers are drawn first and the list, the hint text and the notes go on top of
    * them.
    */
   public final void render(Graphics graphics) {
      GameCanvas.drawBackground(graphics);
      int headerBottom = GameCanvas.drawHeader(graphics, this.taskList.name);
      GameCanvas.drawBox(graphics, 0, headerBottom - 1, Settings.screenWidth, Settings.screenHeight - headerBottom + 1 - 15);
      GameCanvas.drawBottomBar(graphics);
      GameCanvas.drawHighlight(graphics, 12, Settings.drawY, Settings.screenWidth - 2 * 13, Settings.drawY - 15 - 10);
      int arrowY;
      if (this.taskList.hasPrevious()) {
         arrowY = headerBottom + 5;
         // With shifted set, the up arrow moves down 1 px and the down arrow moves up 1 px, toward
         // the list.
         if (this.shifted) {
            ++arrowY;
         }

         MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/0.png", Settings.drawX, arrowY, 17);
      }

      if (this.taskList.hasNext()) {
         arrowY = Settings.drawY - 1;
         if (this.shifted) {
            --arrowY;
         }

         MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/1.png", Settings.drawX, arrowY, 33);
      }

      if (this.taskList != null) {
         // An empty list shows a scrolling hint; warningScroll carries its scroll position from
         // one frame to the next.
         if (GameState.buffList.size() <= 0) {
            this.warningScroll = UiDrawUtil.drawScrollingText(graphics, "Verifique o [memorando] lista de acesso tarefa apropriada.", Settings.drawX, 40, Settings.screenWidth - 28, 0, this.warningScroll, 17);
         }

         this.taskList.paint(graphics);
         this.taskList.paintScrollBar(graphics, Settings.screenWidth - 11);
         ItemData2 current = this.taskList.getSelectedItem();
         // When the selection changes, the message box is reset so the new task's notes are loaded
         // below.
         if (this.selectedTask != current) {
            this.messageBox.reset();
         }

         this.selectedTask = current;
      } else {
         this.selectedTask = null;
      }

      if (this.selectedTask != null) {
         // Notes are wrapped only once. Clearing extra afterwards stops the wrap from running
         // again, and the wrapped lines stay cached on the item.
         if (this.selectedTask.notes == null && this.selectedTask.extra != null) {
            this.selectedTask.notes = UiDrawUtil.wrapText(Settings.smallFont, this.selectedTask.extra, '\n', Settings.screenWidth - 30);
            this.selectedTask.extra = null;
         }

         if (this.selectedTask.notes != null) {
            if (!this.messageBox.hasLines()) {
               this.messageBox.setLines(this.selectedTask.notes, false);
            }

            int textTop = Settings.drawY + 3;
            int textHeight = Settings.drawY - 6 - 15 - 10;
            boolean finished;
            // When paint returns true, rewind is called on the box.
            if (finished = this.messageBox.paint(graphics, 15, textTop, textHeight, 4407349, 20)) {
               this.messageBox.rewind();
            }
         }
      }

   }

   /**
    * Resets the highlight's scroll offset whenever the selected task changes, so a long name
    * starts scrolling from the beginning again.
    */
   public final void update() {
      this.shifted = !this.shifted;
      if (this.taskList != null) {
         ItemData2 current;
         if (this.lastTask != (current = this.taskList.getSelectedItem())) {
            this.lastTask = current;
            this.scrollOffset = 0;
         }
      }

   }

   /**
    * Handles taps on the three areas: −3 pages forward, −2 pages back, and −1 passes the tap point
    * to the list. The break from −3 and the fall-through from −1 both end at the plain return.
    */
   public final void drawSprite(HitArea area, int x, int y) {
      switch(area.tag) {
      case -3:
         if (this.taskList.hasNext()) {
            this.taskList.scrollForward();
         }
         break;
      case -2:
         if (!this.taskList.hasPrevious()) {
            return;
         }

         this.taskList.getCursor();
         return;
      case -1:
         this.taskList.selectAt(x, y);
      default:
         return;
      }
   }

   public final HitArea[] getSprites() {
      return this.hitAreas;
   }

   public final boolean isActive() {
      return true;
   }

   /**
    * The left label is null when there are no tasks and empty otherwise; the right label is always
    * empty.
    */
   public final void reset() {
      if (GameState.buffList.size() <= 0) {
         GameCanvas.getInstance().setLeftLabel((String)null);
      } else {
         GameCanvas.getInstance().setLeftLabel("");
      }

      GameCanvas.getInstance().setRightLabel("");
   }

   public final ItemData2[] getLayers() {
      return null;
   }

   /**
    * Receives the route picked from the dialog that onItemChosen opens. pendingTask keeps it for
    * onResult, and the top panel is popped before anything else happens.
    */
   public final void addLayer(ItemData2 item) {
      this.pendingTask = item;
      GameCanvas.getInstance().popPanel();
      MessageBox dialog;
      if (item.kind == 111) {
         (dialog = new MessageBox((String)null, new StringBuffer().append("Se a desistir da tarefa:").append(this.selectedTask.name).append('?').toString())).setListener((ResponseListener)this);
         GameCanvas.getInstance().pushPanel(dialog);
      } else {
         GameState.cursor.stopMovement();
         // While this GameState flag is set, only a message is shown and this screen stays open.
         if (GameState.getInstance().isEnabled) {
            PetScreen.showMessage(null, "Equipe para acompanhar o caso, você não pode automaticamente encontrar o seu caminho", (byte)20);
         } else {
            // If the route's map id is the current one, the player moves locally to the route's
            // cost and range values. Otherwise a request carries the current map, the target map
            // and those two values, in that order.
            if (WorldScreen.tileMap.mapId == item.id) {
               WorldScreen.getInstance().moveTo(item.cost, item.range);
            } else {
               GameLauncher request;
               (request = new GameLauncher((short)1030, (short)1032)).setLong(WorldScreen.tileMap.mapId);
               request.setLong(item.id);
               request.setInt(item.cost);
               request.setInt(item.range);
               request.start();
            }

            // Travel closes this screen; the confirmation branch keeps it open.
            GameCanvas.getInstance().removePanelFrom(this, true);
         }
      }

   }

   /**
    * Acts only when the chosen task is already the selected one, so the first activation just
    * selects it and the second opens the route dialog.
    */
   public final void onItemChosen(ItemData2 task) {
      if (this.selectedTask == task) {
         if (task != null && task.names != null) {
            // One route per name, and costs supplies each route's kind. Every route except the
            // last also takes id, cost and range from ids, amounts and levels. So ids, amounts and
            // levels need at least names.length − 1 entries, and costs needs names.length.
            // Example: with 3 names, routes 0 and 1 are complete and route 2 has only a name and a
            // kind.
            ItemData2[] routes = new ItemData2[task.names.length];

            for(int i = 0; i < routes.length; ++i) {
               routes[i] = new ItemData2();
               routes[i].name = task.names[i];
               routes[i].kind = task.costs[i];
               if (i < routes.length - 1) {
                  routes[i].id = task.ids[i];
                  routes[i].cost = task.amounts[i];
                  routes[i].range = task.levels[i];
               }
            }

            MessageBox dialog;
            (dialog = new MessageBox("Automaticamente encontrar o seu caminho", (String)null, routes, false, false)).setParent(this);
            GameCanvas.getInstance().pushPanel(dialog);
         }

      }
   }

   /**
    * Sets the shared UiDrawUtil.defaultColor before drawing, and drawItemHighlighted does the
    * same.
    */
   public final void drawItem(Graphics graphics, ItemData2 item, int x, int y) {
      UiDrawUtil.defaultColor = 1710618;
      UiDrawUtil.drawColoredText(graphics, item.name, x, y, 4407349, 20, true);
   }

   public final void drawItemHighlighted(Graphics graphics, ItemData2 item, int x, int y, int width) {
      graphics.setColor(8884623);
      // Two overlapping fills, one a pixel shorter and one a pixel narrower, make the highlight
      // bar with notched corners.
      graphics.fillRect(13, y + 1, Settings.selectedIndex - 24, Settings.fontHeight - 2);
      graphics.fillRect(14, y, Settings.selectedIndex - 26, Settings.fontHeight);
      UiDrawUtil.defaultColor = 1710618;
      // The scroll position is kept across frames in scrollOffset and reset by update.
      this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, width, UiDrawUtil.defaultColor, this.scrollOffset, 20);
   }

   /**
    * Status 2 is ignored. Choice 1 sends request 7252 with the selected task's id, and only after
    * a kind-111 route was chosen.
    */
   public final void onResult(GameScreen source, byte choice, byte status) {
      if (status != 2) {
         if (choice == 1 && this.pendingTask.kind == 111) {
            GameLauncher request;
            (request = new GameLauncher((short)7252, (short)7252)).setLong(this.selectedTask.id);
            request.start();
         }

      }
   }

   /**
    * Rebuilds the viewport and the hit areas from the current Settings, using the same arithmetic
    * as the constructor.
    */
   public final void onPointer(int x, int y) {
      lastRowY = Settings.drawY;
      int listTop = Settings.fontHeight + 5 + 10;
      int listHeight = Settings.drawY - listTop - 6;
      int usedHeight = listHeight / Settings.fontHeight * Settings.fontHeight;
      listTop += listHeight - usedHeight >> 1;
      this.taskList.setViewport(14, listTop, Settings.selectedIndex - 14 - 14, listHeight, false, 20);
      this.hitAreas = new HitArea[3];
      this.hitAreas[0] = new HitArea();
      this.hitAreas[0].x = 0;
      this.hitAreas[0].y = 0;
      this.hitAreas[0].width = Settings.screenWidth;
      this.hitAreas[0].height = Settings.drawY;
      this.hitAreas[0].tag = -1;
      this.hitAreas[1] = new HitArea();
      this.hitAreas[1].x = Settings.drawX - 8;
      this.hitAreas[1].y = Settings.fontHeight + 1;
      this.hitAreas[1].width = 16;
      this.hitAreas[1].height = 16;
      this.hitAreas[1].tag = -2;
      this.hitAreas[2] = new HitArea();
      this.hitAreas[2].x = Settings.drawX - 8;
      this.hitAreas[2].y = lastRowY - 16;
      this.hitAreas[2].width = 16;
      this.hitAreas[2].height = 16;
      this.hitAreas[2].tag = -3;
   }
}
