package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Tabbed list panel for the bag, warehouse, shop, stall, trade, exchange, pet and relation lists.
 * mode says what the rows are for. The lists come either from the caller (setTabs) or, when the
 * caller gives none, from the bag: all items, supplies (category other than 26), equipment (category 26),
 * and for the stall (mode 10) the pets as well. Left and right switch tabs, -7 closes.
 */
public final class ItemPanel implements GameScreen, ResponseListener, ItemListener {
    // bag, warehouse, stall and pet-list counters the server sends (PacketHandler 5004, 5010,
    // 6006, 6015, 9001); the world HUD compares the bag and pet lists with the capacities
    public static short bagUsed;
    public static short bagCapacity;
    public static short warehouseUsed;
    public static short warehouseCapacity;
    public static short storageCapacity;
    public static byte stallUsed;
    public static byte stallCapacity;
    public static short petCapacity;
    public static int exchangeCost;
    public static String petName;
    public static byte shopType;
    public static String skillInfo;
    public static byte petIndex;
    /**
     * Item of the last use request (sendUse) and its count once the use succeeds; the 5007 and
     * 5022 results read them back and reset them to null and -1.
     */
    public static ItemData2 lastUsed;
    public static int pendingCount = -1;
    /**
     * Entry whose removal was confirmed (kind -38, request 1100); 1102 drops it from filterPets.
     */
    public static long pendingRemoveId = -1L;
    public static ItemData2 pendingTradeItem;
    /**
     * New pet name sent with 9026; the 9026 result renames the pet with it.
     */
    public static String pendingName;
    public static long renameTargetId = -1L;
    // sale offer of 6012, shown in a confirm box whose answer comes to onResult
    public static String unusedTitle;
    public static long pendingAmount;
    public static short pendingSlot;
    public static byte sellType;
    // pets chosen in the fusion panel (mode 26); kind -36 sends them with 9017
    public static ItemData2 fusionMainPet;
    public static ItemData2 fusionSubPet;
    public static long feedPetId;
    // potion and pet of request 9022; kind -37 sends them with 9021
    public static long potionPetId;
    public static long potionItemId;

    public int mode;
    // relation lists (friends/blacklist/enemies, guild all/allies/enemies)
    public ObjectList stashList;
    public ObjectList equipList;
    public ObjectList bagList;
    // warehouse lists filled by ServerMessageHandler.applyRecordUpdate: all, supplies, equipment
    public ObjectList bagItems;
    public ObjectList allItems;
    public ObjectList warehouseItems;
    // the panel's own copies of the bag (all, supplies, equipment), the pets and the stall rows
    public ObjectList filterAll = new ObjectList();
    public ObjectList filterTools = new ObjectList();
    public ObjectList filterEquip = new ObjectList();
    public ObjectList filterPets = new ObjectList();
    public ObjectList filterUnused = new ObjectList();
    public byte petSlot;
    public int petId;
    public int petBalance;
    public boolean petLimitReached;
    public byte targetAction;
    public short coinBalance;
    public byte rightArrowFlag;

    private String caption;
    private ItemList[] tabs;
    private int tab;
    private boolean textOnly;
    private ItemData2 selected;
    private short scrollOffset;
    private int tabY;
    private int tabHeight;
    private int listY;
    private int listHeight;
    private HitArea[] hitAreas;
    private boolean itemRows;
    private boolean pickingSub;
    // the entries of the menu openMenu shows, told apart in addLayer from readFrom's options
    private ItemData2[] menu;

    public ItemPanel(int mode) {
        this.mode = mode;
        ObjectList bag = GameState.getInstance().allItems;
        for (int i = 0; bag != null && i < bag.size(); i++) {
            ItemData2 item = (ItemData2) bag.get(i);
            this.filterAll.add(item);
            if (item.category == 26) {
                this.filterEquip.add(item);
            } else {
                this.filterTools.add(item);
            }
        }
        ObjectList pets = GameState.getInstance().effectItems;
        for (int i = 0; pets != null && i < pets.size(); i++) {
            this.filterPets.add(pets.get(i));
        }
        ItemList[] bagTabs = new ItemList[mode == 10 ? 4 : 3];
        bagTabs[0] = new ItemList("inteiro");
        bagTabs[0].setProvider(this.filterAll);
        bagTabs[1] = new ItemList("suportes");
        bagTabs[1].setProvider(this.filterTools);
        bagTabs[2] = new ItemList("equipamento");
        bagTabs[2].setProvider(this.filterEquip);
        if (mode == 10) {
            bagTabs[3] = new ItemList(" Pet");
            bagTabs[3].setProvider(this.filterPets);
        }
        this.showTabs(bagTabs);
        this.itemRows = true;
        if (mode == 43) {
            this.openSpecialties();
        }
    }

    public final void setCaption(String caption) {
        this.caption = caption;
    }

    public final void setTabs(ItemList[] tabs) {
        this.showTabs(tabs);
        // the caller's lists hold items only in the bag (0) and warehouse (2, 23) panels
        this.itemRows = this.mode == 0 || this.mode == 2 || this.mode == 23;
    }

    private void showTabs(ItemList[] tabs) {
        this.tabs = tabs;
        this.tab = 0;
        this.layout();
    }

    /**
     * Rows show only their name, without icon or count.
     */
    public final void setTextOnly(boolean textOnly) {
        this.textOnly = textOnly;
    }

    /**
     * The rest of a 5005 or 9007 reply about the chosen row (also routed here for 5028 and 6011):
     * a heading and the actions the server offers (kind byte, label), shown with "voltar" (kind
     * 125) appended. The chosen action comes back to addLayer.
     */
    public final void readFrom(InputMessage message) throws IOException {
        PetScreen.readMenu(message, this);
    }

    /**
     * Adds a guild relation (mode 21): it replaces an entry with the same id, goes to the full
     * list, and to the allies (state 1) or enemies (state 2) list.
     */
    public final void addItem(ItemData2 guild) {
        if (this.stashList == null || this.bagList == null || this.equipList == null) {
            return;
        }
        removeById(guild.id, this.stashList);
        removeById(guild.id, this.bagList);
        removeById(guild.id, this.equipList);
        this.stashList.add(guild);
        if (guild.state == 1) {
            this.bagList.add(guild);
        } else if (guild.state == 2) {
            this.equipList.add(guild);
        }
    }

    public static void addItemTo(ItemData2 item, ObjectList list) {
        if (item != null && list != null && !list.contains(item)) {
            list.add(item);
        }
    }

    /**
     * Takes the entry with this id out of list.
     */
    public static void removeById(long id, ObjectList list) {
        if (list == null) {
            return;
        }
        int i = list.size();
        while (--i >= 0) {
            if (((ItemData2) list.get(i)).id == id) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * Moves the entry with this id from one list to the other.
     */
    public static void moveById(long id, ObjectList to, ObjectList from) {
        if (from == null) {
            return;
        }
        for (int i = 0; i < from.size(); i++) {
            ItemData2 item = (ItemData2) from.get(i);
            if (item.id == id) {
                from.remove(i);
                addItemTo(item, to);
                return;
            }
        }
    }

    /**
     * Takes the player's selected entry (GameState.selectedItem) out of list.
     */
    public static void removeSelected(ObjectList list) {
        if (list != null && GameState.getInstance().selectedItem != null) {
            list.remove(GameState.getInstance().selectedItem);
        }
    }

    /**
     * A pet record left (9008, 9012): it goes from the pet list and from the top panel's pets.
     */
    public static void removeItem(long id, byte type) {
        ObjectList pets = GameState.getInstance().effectItems;
        for (int i = 0; i < pets.size(); i++) {
            ItemData2 item = (ItemData2) pets.get(i);
            if (item.id == id && item.category == type) {
                pets.remove(i);
                break;
            }
        }
        Object top = GameCanvas.getInstance().peekTop();
        if (top instanceof ItemPanel) {
            removeById(id, ((ItemPanel) top).filterPets);
        }
    }

    /**
     * Rows a tabbed panel shows at once; the page size asked for with 7419.
     */
    public static int calcVisibleRows() {
        int listTop = Settings.fontHeight + 5 + 2 + Settings.fontHeight + 2 + 6;
        int height = Settings.screenHeight - 15 - 6 - listTop;
        return (height + 4) / (Settings.fontHeight + 4);
    }

    public static String formatCount(int count) {
        return String.valueOf(count);
    }

    /**
     * Whether the bag holds an item of this category (the item type of the 5001 record).
     */
    public static boolean hasEnchantItem(int type) {
        ObjectList bag = GameState.getInstance().allItems;
        for (int i = 0; i < bag.size(); i++) {
            ItemData2 item = (ItemData2) bag.get(i);
            if (item.category == type && item.count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses an item (kind 1, or 5 on the pet that is out) with request 5007. lastUsed and the count
     * it will have afterwards are kept for the 5007 result.
     */
    public static void sendDiscard(byte kind, long id, boolean confirmed) {
        lastUsed = GameState.getInstance().findItemById(id);
        pendingCount = lastUsed == null ? -1 : lastUsed.count - 1;
        GameLauncher request = new GameLauncher(5007, 5007);
        request.setByte(kind);
        request.setLong(id);
        request.setFlag(confirmed);
        request.start();
    }

    /**
     * Asks for the action menu of a pet entry (types 99 and 100); the 9007 reply carries it.
     */
    public static void sendItemOp(long id, byte type) {
        GameLauncher request = new GameLauncher(9007, 9007);
        request.setLong(id);
        request.setByte(type);
        request.start();
    }

    private ItemList currentList() {
        if (this.tabs == null || this.tabs.length == 0) {
            return null;
        }
        return this.tabs[this.tab];
    }

    private void layout() {
        int top = Settings.fontHeight + 5;
        this.tabY = top + 2;
        this.tabHeight = this.tabs != null && this.tabs.length > 1 ? Settings.fontHeight + 2 : 0;
        this.listY = this.tabY + this.tabHeight + 6;
        this.listHeight = Settings.screenHeight - 15 - 6 - this.listY;
        int tabCount = this.tabs == null ? 0 : this.tabs.length;
        this.hitAreas = new HitArea[tabCount + 1];
        for (int i = 0; i < tabCount; i++) {
            this.tabs[i].setListener(this);
            this.tabs[i].activate();
            this.tabs[i].setItemSpacing(4);
            this.tabs[i].setViewport(8, this.listY, Settings.screenWidth - 24, this.listHeight, false, 20);
            this.hitAreas[i] = new HitArea();
            this.hitAreas[i].x = Settings.screenWidth * i / tabCount;
            this.hitAreas[i].y = this.tabY;
            this.hitAreas[i].width = Settings.screenWidth / tabCount;
            this.hitAreas[i].height = this.tabHeight;
            this.hitAreas[i].id = i;
        }
        this.hitAreas[tabCount] = new HitArea();
        this.hitAreas[tabCount].x = 0;
        this.hitAreas[tabCount].y = this.listY;
        this.hitAreas[tabCount].width = Settings.screenWidth;
        this.hitAreas[tabCount].height = this.listHeight;
        this.hitAreas[tabCount].id = -1;
    }

    private void switchTab(int next) {
        if (this.tabs == null || this.tabs.length < 2) {
            return;
        }
        this.tab = (next + this.tabs.length) % this.tabs.length;
        this.selected = null;
        this.scrollOffset = 0;
    }

    public final void handleKey(int key) {
        if (key == -7) {
            GameCanvas.getInstance().popPanel();
            return;
        }
        if (key == -3) {
            this.switchTab(this.tab - 1);
            return;
        }
        if (key == -4) {
            this.switchTab(this.tab + 1);
            return;
        }
        if (this.mode == 21 && this.tab == 0 && this.turnPage(key)) {
            return;
        }
        // the left soft key opens the row's menu (getLayers); in the relation, guild and nearby
        // lists, whose rows have no action of their own, fire opens it as well
        if ((key == -6 || (key == -5 || key == 53) && (this.mode == 37 || this.mode == 21 || this.mode == 13))
                && this.getLayers() != null) {
            this.openMenu();
            return;
        }
        ItemList list = this.currentList();
        if (list != null) {
            list.handleKey(key);
        }
    }

    public final void render(Graphics g) {
        if (this.mode == 43) {
            this.showSpecialties();
        }
        if (this.bagPick()) {
            this.dropGone();
        }
        GameCanvas.drawBackground(g);
        ItemList list = this.currentList();
        String title = this.caption != null ? this.caption : (list != null ? list.name : "");
        title = this.tradeTitle(title);
        int top = GameCanvas.drawHeader(g, title);
        if (this.tabHeight > 0) {
            int width = Settings.screenWidth / this.tabs.length;
            for (int i = 0; i < this.tabs.length; i++) {
                if (i == this.tab) {
                    GameCanvas.drawHighlight(g, width * i + 2, this.tabY, width - 4, this.tabHeight);
                }
                UiDrawUtil.drawColoredText(g, this.tabs[i].name, width * i + (width >> 1), this.tabY + 1, 1710618, 17, true);
            }
        }
        GameCanvas.drawRoundPanel(g, 0, Math.max(top, this.tabY + this.tabHeight) + 1, Settings.screenWidth,
                Settings.screenHeight - 15 - this.tabY - this.tabHeight - 1);
        GameCanvas.drawBottomBar(g);
        String footer = this.footer();
        if (footer != null) {
            UiDrawUtil.drawColoredText(g, footer, Settings.screenWidth >> 1, Settings.screenHeight - 14, 15789280, 17, true);
        }
        if (list != null) {
            list.paint(g);
            list.paintScrollBar(g, Settings.screenWidth - 11);
            // the row under the cursor counts as chosen once, so fire acts at once and a tap on
            // another row first moves there
            this.selected = list.getSelectedItem();
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    public final void update() {
    }

    public final void drawSprite(HitArea area, int x, int y) {
        if (area.id >= 0) {
            this.switchTab(area.id);
            return;
        }
        ItemList list = this.currentList();
        if (list != null) {
            list.selectAt(x, y);
        }
    }

    public final HitArea[] getSprites() {
        return this.hitAreas;
    }

    public final boolean isActive() {
        return true;
    }

    public final void reset() {
        GameCanvas.getInstance().setLeftLabel("");
        GameCanvas.getInstance().setRightLabel("");
    }

    /**
     * The menu of the row under the cursor (handleKey opens it, addLayer takes the choice): in the
     * relation list (mode 37) the friends, blacklist and enemies menus by tab; in the guild
     * relations (mode 21) the settings the row's state (0 neutral, 1 ally, 2 enemy) leaves, also
     * without a row (naming a guild); in the nearby list (mode 13) a player's or, to walk there, a
     * building's menu; in the bag and trade panels the one action of their mode (MenuCatalog's
     * craft menu takes the mode). Null without a row.
     */
    public final ItemData2[] getLayers() {
        if (this.mode == 21) {
            return MenuCatalog.buildGuildSetMenu(this.selected == null ? (byte) -1 : this.selected.state);
        }
        if (this.selected == null) {
            return null;
        }
        if (this.mode == 37) {
            return this.tab == 0 ? MenuCatalog.buildFriendListMenu() : this.tab == 1 ? MenuCatalog.buildDeleteListMenu() : MenuCatalog.buildBlockListMenu();
        }
        if (this.mode == 13) {
            return this.tab == 0 ? MenuCatalog.buildSimpleMenu() : MenuCatalog.buildAutoMenu();
        }
        if (this.mode == 1 || this.mode == 2 || this.mode == 4 || this.mode == 5 || this.mode == 6 || this.mode == 10
                || this.mode >= 14 && this.mode <= 16 || this.mode == 18 || this.mode == 20 || this.mode == 22
                || this.mode == 23 || this.mode >= 29 && this.mode <= 33 || this.mode == 35) {
            return MenuCatalog.buildCraftMenu((byte) this.mode);
        }
        return null;
    }

    /**
     * Opens getLayers' menu over the panel; the choice comes back to addLayer.
     */
    private void openMenu() {
        this.menu = this.getLayers();
        MessageBox box = new MessageBox(null, null, this.menu, false, false);
        box.setParent(this);
        GameCanvas.getInstance().pushPanel(box);
    }

    /**
     * An entry of the menu of openMenu, for the row it was opened on. Relation rows: view (3015),
     * whisper, mail, team invite and application, guild invite, add as friend (2101), remove the
     * friend (2104), move the friend to the blacklist (2152), take the row off the blacklist (2153);
     * the replies find the row in GameState.selectedItem. Guild rows: view (7410), name a guild
     * (form 15) or set the row's relation (7420: b 1, l id, b 0 neutral, 1 ally, 2 enemy); the
     * 7420 reply moves it between the tabs. Nearby rows: view the player, walk to the building.
     * The bag and trade panels' action is the row's own (onItemChosen). "voltar" only closes.
     */
    private void menuChosen(ItemData2 action) {
        ItemData2 row = this.selected;
        GameLauncher request;
        if (this.mode == 21) {
            if (action.kind == 0) {
                GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 15));
            } else if (row != null && action.kind == 4) {
                request = new GameLauncher(7410, 7410);
                request.setLong(row.id);
                request.start();
            } else if (row != null) {
                request = new GameLauncher(7420, 7420);
                request.setByte((byte) 1);
                request.setLong(row.id);
                request.setByte((byte) (action.kind - 1));
                request.start();
            }
            return;
        }
        if (this.mode == 13) {
            if (this.tab == 0 && action.kind == 0) {
                MailScreen.requestDetail(row);
            } else if (this.tab == 1 && action.kind == 10) {
                WorldScreen.getInstance().moveTo(row.cost, row.range);
                GameCanvas.getInstance().removePanelFrom(this, true);
            }
            return;
        }
        if (this.mode != 37) {
            if (action.kind != 3) {
                this.onItemChosen(row);
            }
            return;
        }
        switch (action.kind) {
            case 0:
                MailScreen.requestDetail(row);
                break;
            case 1:
                WorldScreen.sendMessageTo(row.id, row.name);
                break;
            case 2:
                WorldScreen.sendChat(row.name);
                break;
            case 3:
                WorldScreen.sendAddTeamMember(row.id);
                break;
            case 4:
                WorldScreen.sendInviteMember(row.id);
                break;
            case 8:
                WorldScreen.sendApplyTeam(row.id);
                break;
            case 5:
            case 13:
                GameState.getInstance().selectedItem = row;
                WorldScreen.sendKickMember(row.id);
                break;
            case 6:
            case 9:
            case 14:
                GameState.getInstance().selectedItem = row;
                int id = action.kind == 6 ? 2104 : action.kind == 9 ? 2152 : 2153;
                request = new GameLauncher(id, id);
                request.setLong(row.id);
                request.start();
                break;
            default:
                break;
        }
    }

    /**
     * An action picked in the menu of readFrom. Using an item (kind 1) and using it on the pet
     * that is out (kind 5) go to sendDiscard, as in the special-item list; kind 2 discards it (5003);
     * the menu closes.
     */
    public final void addLayer(ItemData2 action) {
        GameCanvas.getInstance().popPanel();
        for (int i = 0; this.menu != null && i < this.menu.length; i++) {
            if (this.menu[i] == action) {
                this.menu = null;
                this.menuChosen(action);
                return;
            }
        }
        if (this.selected == null) {
            return;
        }
        if (this.mode == 17) {
            this.followOption(this.selected, action.kind);
            return;
        }
        if (this.mode == 34 || this.mode == 35) {
            this.exchange(this.selected, action.kind);
            return;
        }
        if (action.kind == 1 || action.kind == 5) {
            sendDiscard((byte) action.kind, this.selected.id, true);
        } else if (action.kind == 2) {
            // discard; the 5003 result confirms it
            GameLauncher request = new GameLauncher(5003, 5003);
            request.setLong(this.selected.id);
            request.start();
        }
    }

    /**
     * Option j of a 7255 entry (mode 17). Type 1 carries a route (map id, x, y) and is walked as
     * in the task list: on this map at once, otherwise with 1030. The last option (cost -1) is
     * "返回".
     */
    private void followOption(ItemData2 task, int j) {
        if (task.costs == null || j < 0 || j >= task.costs.length || task.costs[j] == -1) {
            return;
        }
        if (task.data == null || j >= task.data.length || task.data[j] != 1) {
            return;
        }
        if (WorldScreen.tileMap.mapId == task.ids[j]) {
            WorldScreen.getInstance().moveTo(task.amounts[j], task.levels[j]);
        } else {
            GameLauncher request = new GameLauncher(1030, 1032);
            request.setLong(WorldScreen.tileMap.mapId);
            request.setLong(task.ids[j]);
            request.setInt(task.amounts[j]);
            request.setInt(task.levels[j]);
            request.start();
        }
        GameCanvas.getInstance().removePanelFrom(this, true);
    }

    public final void onPointer(int width, int height) {
        this.layout();
    }

    /**
     * A chosen row acts when it is the one under the cursor. In the fusion panel (mode 26) the
     * first pet picked is the main pet and the list then offers the others as the second; both go
     * to request 9015, whose confirm (kind -36) fuses them. Elsewhere an item asks for its details (5005) and a pet for its
     * action menu (9007); the reply reaches readFrom. A 7255 entry (mode 17) offers its options.
     * Shop rows (modes 3, 4) and the sell panel (6) send their requests, as do the exchanges (34,
     * 35), the specialties (43) and the bag-pick panels (bagPick); the feeding, stall, trade and
     * market rows go to chooseTradeRow. Other rows have no action here.
     */
    public final void onItemChosen(ItemData2 item) {
        if (item == null) {
            return;
        }
        if (item != this.selected) {
            this.selected = item;
            return;
        }
        if (this.mode == 24 || this.mode == 10 || this.mode == 18 || this.mode == 20 || this.mode == 11 || this.mode == 19) {
            this.chooseTradeRow(item);
            return;
        }
        if (this.mode == 26) {
            if (!this.pickingSub) {
                fusionMainPet = item;
                fusionSubPet = null;
                ItemData2[] rows = this.tabs[0].getItems();
                this.filterPets.clear();
                for (int i = 0; rows != null && i < rows.length; i++) {
                    if (rows[i] != item) {
                        this.filterPets.add(rows[i]);
                    }
                }
                ItemList[] next = new ItemList[1];
                next[0] = new ItemList(this.tabs[0].name);
                next[0].setProvider(this.filterPets);
                this.showTabs(next);
                this.selected = null;
                this.pickingSub = true;
                return;
            }
            fusionSubPet = item;
            GameLauncher request = new GameLauncher(9015, 9015);
            request.setLong(fusionMainPet.id);
            request.setLong(fusionSubPet.id);
            request.start();
            return;
        }
        if (this.mode == 17 && item.names != null) {
            ItemData2[] options = new ItemData2[item.names.length];
            for (int j = 0; j < options.length; j++) {
                options[j] = new ItemData2();
                options[j].kind = j;
                options[j].name = item.names[j];
            }
            OptionDialog dialog = new OptionDialog(null, item.name, options);
            dialog.setListener(this);
            GameCanvas.getInstance().pushPanel(dialog);
            return;
        }
        if (this.mode == 3 || this.mode == 4 || this.mode == 6) {
            // shop list (6003 rows) -> its goods (6001); goods -> buy (6002, shop of 6001 and
            // goods id); sell panel -> the offer for the item (6012), confirmed in onResult
            GameLauncher request = new GameLauncher(this.mode == 3 ? 6001 : this.mode == 4 ? 6002 : 6012);
            if (this.mode == 3) {
                request.setByte(item.shopType);
            } else if (this.mode == 4) {
                request.setByte(petIndex);
                request.setLong(item.id);
            } else {
                request.setLong(item.id);
            }
            request.start();
            return;
        }
        if (this.mode == 34 || this.mode == 35) {
            this.exchange(item, -1);
            return;
        }
        if (this.mode == 43) {
            this.learnSpecialty(item);
            return;
        }
        if (this.bagPick() && this.craft(item)) {
            return;
        }
        if (!this.itemRows) {
            return;
        }
        if (item.category == 99 || item.category == 100) {
            sendItemOp(item.id, (byte) item.category);
            return;
        }
        GameLauncher request = new GameLauncher(5005, 5005);
        request.setLong(item.id);
        request.setByte((byte) 0);
        request.start();
    }

    /**
     * A row of the feeding panel (24), the stall (10: the bag and the pets to put up; 18: the own
     * stall's goods), another player's stall (20), the market categories (11) and 6013's list (19).
     * Feeding sends the pet and the item (9009). A bag row asks for the count and the price, and a
     * good of another stall for the count; onResult sends them (6004, 6007). An own good goes back
     * (6005, whose result drops pendingTradeItem from the list). A category asks for its list
     * (6013, with the market's shopType) and a row of that list for what the list is for
     * (targetAction, 6007).
     */
    private void chooseTradeRow(ItemData2 item) {
        pendingTradeItem = item;
        if (this.mode == 20 && this.petLimitReached) {
            PetScreen.showMessage(null, "Limite de compras atingido", (byte) 15);
        } else if (this.mode == 10 || this.mode == 20) {
            NumberInputDialog dialog = new NumberInputDialog(this);
            dialog.setMaxA(item.count);
            dialog.setMaxB(99999999);
            dialog.setContent(item.name, "Quantidade (1~" + item.count + ")", this.mode == 10 ? "Pre\u00e7o" : null, null, this.mode == 10);
            GameCanvas.getInstance().pushPanel(dialog);
        } else {
            int id = this.mode == 24 ? 9009 : this.mode == 18 ? 6005 : this.mode == 11 ? 6013 : 6007;
            GameLauncher request = new GameLauncher(id, id);
            if (this.mode == 24) {
                request.setLong(feedPetId);
                request.setLong(item.id);
            } else if (this.mode == 18) {
                request.setLong(item.id);
            } else if (this.mode == 11) {
                request.setByte(shopType);
                request.setByte((byte) item.kind);
            } else {
                request.setByte(this.targetAction);
                request.setInt((int) item.id);
            }
            request.start();
        }
    }

    /**
     * The count (and price) box of chooseTradeRow confirmed: the bag row goes up on the stall
     * (6004: id, category, count, price), or the good is bought from the stall shown (6007:
     * petSlot, the stall's petId, the good's id, count), which refreshes this panel.
     */
    private void sendTradeCount(NumberInputDialog dialog) {
        GameLauncher request = new GameLauncher(this.mode == 10 ? 6004 : 6007, this.mode == 10 ? 6004 : 6007);
        if (this.mode == 10) {
            request.setLong(pendingTradeItem.id);
            request.setByte((byte) pendingTradeItem.category);
            request.setShort((short) dialog.getValueA());
            request.setInt((int) dialog.getValueB());
        } else {
            request.setByte(this.petSlot);
            request.setInt(this.petId);
            request.setLong(pendingTradeItem.id);
            request.setShort((short) dialog.getValueA());
        }
        request.start();
    }

    /**
     * The stall panels show how many of its places are taken (stallUsed of stallCapacity), another
     * player's stall the money the player has for it (petBalance).
     */
    private String tradeTitle(String title) {
        if (this.mode == 10 || this.mode == 18) {
            return title + " " + stallUsed + "/" + stallCapacity;
        }
        return this.mode == 20 ? title + " " + this.petBalance : title;
    }

    /**
     * A stall row shows its price after the name: the own goods their cost (6006), another
     * player's goods their price (6007).
     */
    private String rowText(ItemData2 item) {
        if (this.mode == 18 || this.mode == 20) {
            return item.name + " " + (this.mode == 18 ? item.cost : item.price) + "G";
        }
        return item.name;
    }

    public final void drawItem(Graphics g, ItemData2 item, int x, int y) {
        if (item == null) {
            return;
        }
        int textX = x;
        if (!this.textOnly && item.iconPath != null) {
            MediaCache.getInstance().drawImage(g, item.iconPath, x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 20);
            textX = x + 18;
        }
        if (this.mode == 43) {
            UiDrawUtil.drawColoredText(g, item.unlocked ? "*" : String.valueOf(item.cost), Settings.screenWidth - 20, y, 1710618, 24, true);
        }
        if (!this.textOnly && item.count > 1) {
            UiDrawUtil.drawColoredText(g, String.valueOf(item.count), Settings.screenWidth - 20, y, 1710618, 24, true);
        }
        g.setClip(textX, y, Settings.screenWidth - 20 - Settings.smallFont.stringWidth("9999") - textX, Settings.fontHeight);
        UiDrawUtil.drawColoredText(g, this.rowText(item), textX, y, 1710618, 20, true);
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    public final void drawItemHighlighted(Graphics g, ItemData2 item, int x, int y, int width) {
        if (item == null) {
            return;
        }
        g.setColor(8884623);
        g.fillRect(x + 1, y, width - 2, Settings.fontHeight);
        g.fillRect(x, y + 1, width, Settings.fontHeight - 2);
        int textX = x;
        if (!this.textOnly && item.iconPath != null) {
            MediaCache.getInstance().drawImage(g, item.iconPath, x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 20);
            textX = x + 18;
        }
        g.setClip(textX, y, x + width - textX, Settings.fontHeight);
        this.scrollOffset = UiDrawUtil.drawScrollingText(g, this.rowText(item), textX, y, x + width - textX, 4407349, this.scrollOffset, 20);
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Answer of the sale confirm box of 6012 (mode 6): confirming (1, 1) sends 6010 with the
     * amount, slot and sell type of the offer. The count box of the stalls (2, 1) goes to
     * sendTradeCount.
     */
    public final void onResult(GameScreen source, byte action, byte result) {
        if (action == 2 && result == 1 && (this.mode == 10 || this.mode == 20)) {
            this.sendTradeCount((NumberInputDialog) source);
            return;
        }
        if (this.mode == 6 && action == 1 && result == 1) {
            GameLauncher request = new GameLauncher(6010, 6010);
            request.setLong(pendingAmount);
            request.setShort(pendingSlot);
            request.setByte(sellType);
            request.start();
        }
    }

    /**
     * The line the bottom bar shows: the exchange's price (modes 34, 35: cost and what is paid,
     * from 5026/5027 and 5029), the points left for the specialties (mode 43), the page of the
     * guild relations (21), the warehouse's counter where items are deposited (1, 22) and the bag's
     * in the other bag-pick panels.
     */
    private String footer() {
        if (this.mode == 34 || this.mode == 35) {
            return exchangeCost + " " + petName;
        }
        if (this.mode == 43) {
            return "pontos " + GameState.skillPoints;
        }
        if (this.mode == 21) {
            return (this.coinBalance > 0 ? "1 < " : "") + "p. " + (this.coinBalance + 1) + (this.rightArrowFlag != 0 ? " > 3" : "");
        }
        if (this.mode == 1 || this.mode == 22) {
            return "armaz\u00e9m " + warehouseUsed + "/" + warehouseCapacity;
        }
        if (this.bagPick()) {
            return "mochila " + GameState.allItems.size() + "/" + storageCapacity;
        }
        return null;
    }

    /**
     * The panels the building's menu opens on the bag (GameCanvas.handleCommand: 40010 deposit, 40015
     * forge, 40018 refine, 40021 enchant, 40024 improve, 40163 the guild's deposit, 40196-40198,
     * 40201 drill, 40203 inlay, 40211 bind, 40212 separate, 40286) and the inlay's gem panel (5024).
     */
    private boolean bagPick() {
        return this.mode == 1 || this.mode == 5 || this.mode >= 14 && this.mode <= 16 || this.mode == 22
                || this.mode == 28 || this.mode >= 29 && this.mode <= 33 || this.mode == 36 || this.mode == 39
                || this.mode == 40;
    }

    /**
     * The action of a bag-pick panel: the kind MenuCatalog.buildCraftMenu offers for the mode
     * before "voltar", or -1 where it offers none (28, 36, 39, 40: rows act as in the bag).
     */
    private int craftKind() {
        ItemData2[] actions = MenuCatalog.buildCraftMenu((byte) this.mode);
        return this.bagPick() && actions.length > 1 ? actions[0].kind : -1;
    }

    /**
     * Does the panel's action on a bag item: 5031 (kind, item id), whose result 5031 shows; the
     * item's changes come as 5013 or 5001. The inlay (mode 30) sends the equipment with 5024,
     * which opens the gem panel (mode 33); the gem then goes with 5031.
     */
    private boolean craft(ItemData2 item) {
        int kind = this.craftKind();
        if (kind < 0) {
            return false;
        }
        int id = this.mode == 30 ? 5024 : 5031;
        GameLauncher request = new GameLauncher(id, id);
        request.setByte((byte) kind);
        request.setLong(item.id);
        request.start();
        return true;
    }

    /**
     * Rows whose item has left the bag (a deposit, 5013 with no count left) leave the panel.
     */
    private void dropGone() {
        for (int i = this.filterAll.size() - 1; i >= 0; i--) {
            ItemData2 item = (ItemData2) this.filterAll.get(i);
            if (GameState.findItemById(item.id) != item) {
                this.filterAll.remove(i);
                this.filterTools.remove(item);
                this.filterEquip.remove(item);
            }
        }
    }

    /**
     * A row of the exchange lists (5026: a profession's equipment by job, mode 34; 5027: an item by
     * id, mode 35). Without an action (-1) it asks for the offer (5028, read by readFrom); the
     * action picked there makes the exchange (5029). The leading byte says which list.
     */
    private void exchange(ItemData2 row, int action) {
        if (action == 125) {
            return;
        }
        GameLauncher request = new GameLauncher(action < 0 ? 5028 : 5029, action < 0 ? 5028 : 5029);
        request.setByte((byte) (this.mode - 34));
        request.setInt(this.mode == 34 ? row.shape : (int) row.id);
        if (action >= 0) {
            request.setByte((byte) action);
        }
        request.start();
    }

    // the specialty lists shown (mode 43); 3507 replaces GameState's lists with new ones
    private ObjectList shownSkills;

    /**
     * Mode 43 (hero menu "realização"): the specialties in four tabs, asked for with 3507.
     */
    private void openSpecialties() {
        ItemList[] lists = new ItemList[4];
        lists[0] = new ItemList("combate");
        lists[1] = new ItemList("guarda");
        lists[2] = new ItemList("auxiliar");
        lists[3] = new ItemList("pr\u00eamios");
        this.showTabs(lists);
        this.showSpecialties();
        GameLauncher request = new GameLauncher(3507, 3507);
        request.start();
    }

    private void showSpecialties() {
        this.caption = skillInfo;
        if (this.shownSkills == GameState.combatSkills) {
            return;
        }
        this.shownSkills = GameState.combatSkills;
        this.tabs[0].setProvider(GameState.combatSkills);
        this.tabs[1].setProvider(GameState.guardSkills);
        this.tabs[2].setProvider(GameState.auxSkills);
        this.tabs[3].setProvider(GameState.rewardSkills);
    }

    /**
     * Learns a specialty not yet unlocked (list 1-3 = tab): 3508 unlocks it and 3510 brings the
     * points left, or 3510 alone says why not.
     */
    private void learnSpecialty(ItemData2 row) {
        if (this.tab > 2 || row.unlocked) {
            return;
        }
        GameLauncher request = new GameLauncher(3508, 3510);
        request.setByte((byte) (this.tab + 1));
        request.setInt(row.entryId);
        request.start();
    }

    /**
     * The guild relations' full list (mode 21, tab 0) comes a page at a time: 7419 mode 1 brings
     * the page (coinBalance) and whether another follows (rightArrowFlag). Keys 3 and 1 ask for
     * the next and the previous page, as the first page was asked for (7419 mode 0, page 0).
     */
    private boolean turnPage(int key) {
        int page;
        if (key == 51 && this.rightArrowFlag != 0) {
            page = this.coinBalance + 1;
        } else if (key == 49 && this.coinBalance > 0) {
            page = this.coinBalance - 1;
        } else {
            return false;
        }
        GameLauncher request = new GameLauncher(7419, 7419);
        request.setByte((byte) 1);
        request.setShort((short) page);
        request.setInt(calcVisibleRows());
        request.start();
        return true;
    }
}
