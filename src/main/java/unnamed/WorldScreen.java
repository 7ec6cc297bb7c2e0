/*
 * Runs the in-game world view as a singleton with three states held in the static currentState: 1
 * shows a loading spinner, 2 shows the tile map with its objects, HUD, minimap, side buttons and
 * toolbar, and 3 hands drawing and input to a BattleScreen held in subScreen. Map objects are kept
 * both in objectStore, keyed by kind and id, and in the tile map's object list, and addObject and
 * removeObject update both. Keys come through handleKey and taps through drawSprite, and both lead
 * either to GameLauncher requests with numeric codes or to panels pushed on GameCanvas. Menu picks
 * come back through addLayer, with menuState choosing which catalog getLayers builds and mode
 * tracking which dialog or prompt is open. A state requested with queueAction takes effect at the
 * start of the next render.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import start.StartGame;

public final class WorldScreen implements GameScreen, ResponseListener {

    /**
     * Fetched once when the class loads. Every panel push and pop, soft-key label and key clear in
     * this class goes through it.
     */
    private static GameCanvas screenManager = GameCanvas.getInstance();
    /**
     * 0 means no menu is open. 1 to 6 choose the MenuCatalog builder in getLayers. The -7 key
     * steps back: 1 goes to 0, and any higher value goes to 1.
     */
    private byte menuState;
    /**
     * Built by the -6 key in handleKey. The submenu cases of addLayer call openSubMenu on this
     * list, so they act on the list from the most recent -6 press.
     */
    private MenuList transition;

    /**
     * Holds the PetScreen most recently pushed by queueSwitch. It is null until queueSwitch first
     * runs, and this class never clears it.
     */
    public static PetScreen alertBox = null;
    /**
     * The inventory ItemPanel most recently built by openInventoryDialog.
     */
    private static ItemPanel activeMenu = null;
    /**
     * 0 is idle, 1 is the exit confirmation, 2 is the friend menu for a selected player, and 3 is
     * a selected building with a description. It is changed only through setMode, which refreshes
     * the soft-key labels.
     */
    private byte mode;

    /**
     * Shared by every instance. The constructor creates it only when it is still null, so a map
     * assigned earlier is kept.
     */
    public static TileMap tileMap;
    /**
     * Written only in state 2. update() hands it to GameState.cursor.onKeyPressed on every tick,
     * and keeps doing so until another key replaces it.
     */
    private static int lastKey;
    /**
     * Set by markRefresh, then read and cleared by the next update().
     */
    private static boolean refreshPending;
    /**
     * Either this flag or a positive GameState.pendingNotices shows the notice icon at (80, 8),
     * with alertCount drawn beside it. A tap inside that box sends 7201.
     */
    public static boolean showAlertIcon;
    public static short alertCount;
    /**
     * The side-button positions are written by render and read by drawSprite, so taps are
     * tested against the layout of the last drawn frame.
     */
    private int panelY;
    private int panelX;
    private int buttonX;
    private int buttonY;
    private int button2X;
    private int button2Y;

    /**
     * 1 is loading, 2 is the map and 3 is battle. Only switchState writes it, and it returns at
     * once when the state is unchanged.
     */
    private static int currentState;
    public static MailMessage objectPool = new MailMessage();
    /**
     * The object that the fire key acts on. Each state-2 frame sets it to the nearest candidate,
     * except while mode is 2 or while another panel is on top.
     */
    public static Widget selectedObject;
    /**
     * The party member (the extraList entry with target 1) that the local cursor follows while
     * isEnabled is set. It is checked every fifth frame.
     */
    private static Widget targetPlayer;
    /**
     * Counts 0 to 4 once per state-2 frame. The follow logic runs only when it is 0.
     */
    private byte targetTimer;
    /**
     * Plans the tile paths for taps and for moveTo. It is separate from GameState.cursor, which is
     * the local player.
     */
    private PathFinder cursor;
    /**
     * A status line drawn in state 2. It rises 3 px per frame and clears after 20 frames, with
     * messageTimer counting those frames.
     */
    private String message;
    private int messageTimer;
    /**
     * Rebuilt by onPointer. State 2 sets two fixed areas, and state 3 copies the areas that
     * subScreen reports.
     */
    private HitArea[] hotspots;
    private static WorldScreen instance;
    /**
     * In state 3 it draws and takes the input. In state 1 it is polled through advanceActions
     * until it reports done.
     */
    public BattleScreen subScreen;
    /**
     * Built once, with actionItem as its soft-key option. In mode 3, when isEnabled is false, the
     * -6 and fire keys are passed to it.
     */
    private MessageBox dialogStack;
    /**
     * Starts with kind -1. Its id is set to the selected building's id whenever mode 3 is entered
     * from a selection.
     */
    private ItemData2 actionItem;
    /**
     * Set to false at the start of every state-2 frame. A building within 20 px sets it to true as
     * it ends the nearest-object search.
     */
    private boolean forceTarget;
    /**
     * In addLayer, hero menu kind 7 hands it the first bag item with category 14, or null.
     */
    public MapScene itemPanel;
    /**
     * The monster for which 3608 was last sent. A frame's search clears it unless that monster was
     * still a candidate or a new 3608 went out.
     */
    public Widget attackTarget;
    /**
     * Keys are the kind and id joined by '|'. For example, kind 3 with id 42 gives "3|42".
     */
    private ObjectMap objectStore;
    /**
     * update() sets it and render clears it at the end of each frame.
     */
    public static boolean needsPaint;
    public static boolean suppressMoveHint;
    /**
     * Cleared by PacketHandler.resetState on each character login; nothing else reads them.
     */
    public static boolean scriptRunning;
    public static boolean cutscene;
    public static int frameCount;
    /**
     * The cursor position recorded during following. The cursor is teleported again only when the
     * followed player's position differs from it.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Drawn in a centred box while tooltipTimer is non-zero. tooltipTimer drops by one each
     * state-2 frame.
     */
    public String[] tooltipLines;
    public short tooltipTimer;
    /**
     * Extra lines drawn at the bottom of the loading screen in state 1.
     */
    public static String[] loadingLines;
    /**
     * -1 means nothing is queued. render passes any other value to switchState before it draws.
     */
    private static byte pendingAction = -1;
    /**
     * Drawn under the minimap only on maps whose flags equal 4, and only when both labels are
     * non-null.
     */
    public String blueLabel;
    public String redLabel;
    /**
     * Set on entering states 1 and 2. The next render calls MediaCache.releaseUnused once and
     * clears it.
     */
    private static boolean imagesDirty;
    /**
     * Counted in render frames. After the right soft key sends 7505 or 7506 it is set to 100, and
     * until it reaches 0 another press shows a message instead.
     */
    private int cooldown;
    /**
     * One translation per frame while shaking in state 3. The nine entries make a shake last nine
     * frames before shaking turns off.
     */
    private byte[][] shakeOffsets = {
        {0, 0}, {8, -2}, {-4, 3}, {2, -2}, {-2, 2}, {-1, 1}, {-2, 2}, {-1, 1}, {-1, 1}
    };
    private byte shakeIndex;
    public boolean shaking;
    /**
     * Runs from 0 to 40 and then wraps. Values 0 to 29 draw a side button's icon and 30 to 40 draw
     * its text, so the icon shows for 30 frames and the text for 11.
     */
    private byte blinkTimer;
    /**
     * Cycles 0 to 7, one step per loading frame.
     */
    private byte loadingFrame;

    /**
     * Creates the single instance on the first call. Creating it also creates tileMap if no map
     * exists yet.
     */
    public static WorldScreen getInstance() {
        if (instance == null) {
            instance = new WorldScreen();
        }
        return instance;
    }

    /**
     * Mode 3 is accepted only from idle, which means mode 0 with no menu open. Any other accepted
     * change calls reset so the soft-key labels match the new mode.
     */
    private void setMode(byte newMode) {
        if (newMode == 3 && (this.mode != 0 || menuState != 0)) {
            return;
        }
        // Skipping an unchanged mode avoids a needless label reset.
        if (this.mode == newMode) {
            return;
        }
        this.mode = newMode;
        if (instance != null) {
            instance.reset();
        }
    }

    /**
     * Takes effect on the next render, which calls switchState with this value.
     */
    public static void queueAction(byte action) {
        pendingAction = action;
    }

    /**
     * Applies a new state at once. It clears the queued action and the key, refreshes the labels,
     * runs the per-state setup and then rebuilds the hit areas through onPointer.
     */
    public static void switchState(byte state) {
        pendingAction = -1;
        // Re-entering the current state does nothing, so the per-state setup below runs only on a
        // real change.
        if (currentState == state) {
            return;
        }
        currentState = state;
        screenManager.clearKey();
        if (instance == null) {
            getInstance();
        }
        // reset rewrites the soft-key labels, so it runs only while this screen is the top panel.
        if (instance != null && screenManager.peekTop() == instance) {
            instance.reset();
        }
        switch (state) {
            case 1:
                imagesDirty = true;
                break;
            case 2:
                imagesDirty = true;
                WorldScreen.tileMap.setShowObjects(true);
                TileMap tileMap;
                // The scene script is built from sceneData only once per map, and only when it is
                // not built yet and image names exist. Each name is paired with the pwdData entry
                // at the same index.
                if ((tileMap = WorldScreen.tileMap).sceneData != null && tileMap.script == null && tileMap.pwdNames != null) {
                    tileMap.script = AeffAnimation.fromByteArray(tileMap.sceneData);
                    if (tileMap.script != null) {
                        for (int i = 0; i < tileMap.pwdNames.length; i++) {
                            tileMap.script.addImage(BinaryData.fromBytes(tileMap.pwdNames[i], tileMap.pwdData[i]));
                        }
                        // Once the images are added, every BuildingObject in the map's list
                        // refreshes its animation.
                        for (int i = 0; i < tileMap.objects.size(); i++) {
                            Object object;
                            if ((object = tileMap.objects.elementAt(i)) instanceof BuildingObject) {
                                BuildingObject building;
                                (building = (BuildingObject) object).refreshAnimation();
                            }
                        }
                    }
                }
                // States 2 and 3 both set GameCanvas.barOffset to 22. State 1 leaves it as it is.
                GameCanvas.barOffset = 22;
                break;
            case 3:
                GameCanvas.barOffset = 22;
                break;
            default:
                break;
        }
        // Resizes and recentres the map, and builds the hit areas for the new state.
        instance.onPointer(Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Private, so getInstance is the only way to create the screen.
     */
    private WorldScreen() {
        if (tileMap == null) {
            tileMap = new TileMap(Settings.screenWidth, Settings.screenHeight);
        }
        dialogStack = new MessageBox();
        actionItem = new ItemData2();
        actionItem.kind = -1;
        dialogStack.setSoftKeyOptions(actionItem, null);
        cursor = new PathFinder();
        itemPanel = new MapScene();
        objectStore = new ObjectMap();
    }

    /**
     * Closing the menu goes through setMode so that the labels are refreshed as well.
     */
    public final void resetMenu() {
        menuState = 0;
        setMode((byte) 0);
    }

    /**
     * findObject and removeObject rebuild this same key, so an object has to be added here to be
     * found or removed later.
     */
    public final void addObject(Widget object) {
        objectStore.put(String.valueOf(object.getKind()) + '|' + String.valueOf(object.getId()), object);
        tileMap.addObject(object);
    }

    /**
     * Returns null when no object with this kind and id was stored.
     */
    public final Widget findObject(byte kind, long id) {
        Object found;
        if ((found = objectStore.get(String.valueOf(kind) + '|' + String.valueOf(id))) != null) {
            return (Widget) found;
        }
        return null;
    }

    /**
     * Removes every kind-0 object except the one whose id equals GameState.getServerTime().
     * Throughout this class, that object is the local player.
     */
    public final void removeOtherPlayers(byte kind) {
        // Local players are recognised by an id equal to GameState.getServerTime(). Every other
        // kind-0 entry goes through removeObject.
        Object[] values;
        Widget object;
        long id;
        values = objectStore.values();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && (object = (Widget) values[i]).getKind() == 0) {
                id = object.getId();
                GameState.getInstance();
                if (id != GameState.getServerTime()) {
                    removeObject(object);
                }
            }
        }
    }

    /**
     * Does nothing unless the key was stored. A removed player with ready set first triggers
     * removeObject for its controller (the pet actor), and then the object also leaves the tile map's list.
     */
    public final void removeObject(Widget object) {
        // The store's key is removed first, and a null result ends the call. That keeps a second
        // removal of the same object, or of a controller, from going on.
        if (objectStore.remove(String.valueOf(object.getKind()) + '|' + String.valueOf(object.getId())) != null) {
            MapActor player;
            if (object instanceof MapActor && (player = (MapActor) object).ready) {
                removeObject(player.controller);
            }
            // Only this object leaves the tile map list here. The controller's own recursive call
            // removes its entry.
            TileMap map = WorldScreen.tileMap;
            Widget removed = object;
            TileMap tiles = map;
            if (map.objects != null) {
                tiles.objects.removeElement(removed);
            }
        }
    }

    public final void clearObjects() {
        objectStore.clear();
    }

    /**
     * Only states 2 and 3 react. Any other state ignores the key.
     */
    public final void handleKey(int key) {
        switch (currentState) {
            case 2:
                // update() later passes this value to GameState.cursor.setColor.
                lastKey = key;
                // -6 is the left soft key. In mode 3, when isEnabled is false, it confirms the
                // building prompt through dialogStack and returns to idle. Otherwise it opens the
                // main menu.
                if (key == -6) {
                    if (!GameState.getInstance().isEnabled && this.mode == 3) {
                        dialogStack.handleKey(key);
                        setMode((byte) 0);
                        return;
                    }
                    WorldScreen self = this;
                    // menuState 1 makes getLayers return the hero menu for the new MenuList.
                    menuState = 1;
                    self.transition = new MenuList(self);
                    self.transition.initPaged("", "");
                    screenManager.pushPanel(self.transition);
                    return;
                }
                // -7 is the right soft key. It first cancels a building prompt. After that its
                // effect depends on menuState.
                if (key == -7) {
                    if (this.mode == 3) {
                        setMode((byte) 0);
                        return;
                    }
                    switch (menuState) {
                        // When another panel covers this screen, the key closes it. Otherwise it
                        // toggles the isEnabled mode when pendingRefresh is set and hasChanged is
                        // not, and in every other case it sends 7255.
                        case 0:
                            if (screenManager.peekTop() != this) {
                                setMode((byte) 0);
                                screenManager.popPanel();
                                return;
                            }
                            GameLauncher request;
                            if (GameState.getInstance().pendingRefresh && !GameState.getInstance().hasChanged) {
                                if (cooldown > 0) {
                                    // Shown while cooldown is above 0, so a repeat press within
                                    // 100 frames sends nothing.
                                    MessageBox dialog = new MessageBox(null, "N\u00e3o opera\u00e7\u00e3o freq\u00fcente a seguinte fun\u00e7\u00e3o / gr\u00e1tis!");
                                    screenManager.pushPanel(dialog);
                                    return;
                                }
                                // When isEnabled is false, 7505 is sent and isEnabled is left to
                                // whatever happens later. When it is true, 7506 is sent, the flag
                                // is cleared at once and the cursor stops moving.
                                if (!GameState.getInstance().isEnabled) {
                                    request = new GameLauncher(7505, 7505);
                                    request.start();
                                    cooldown = 100;
                                    return;
                                }
                                request = new GameLauncher(7506);
                                request.start();
                                GameState.getInstance().isEnabled = false;
                                GameState.cursor.stopMovement();
                                cooldown = 100;
                                return;
                            }
                            request = new GameLauncher(7255, 7255);
                            request.start();
                            return;
                        // Steps back one menu level: 1 goes to 0, and 2 or more goes to 1.
                        case 1:
                            menuState = 0;
                            return;
                        default:
                            menuState = 1;
                            return;
                    }
                }
                // The number keys mirror the bottom toolbar: '0' opens messages, '1' the nearby
                // list, '3' sends 7254, '7' opens the inventory, '9' opens special items and '#'
                // opens the chat. drawSprite maps the toolbar slots to the same actions.
                if (key == 48) {
                    GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 4));
                    return;
                }
                if (key == 49) {
                    openGroupList();
                    return;
                }
                if (key == 51) {
                    menuState = 0;
                    GameLauncher request;
                    (request = new GameLauncher(7254, 7254)).start();
                    return;
                }
                if (key == 55) {
                    openInventoryDialog();
                    return;
                }
                if (key == 57) {
                    if (GameState.getInstance().specialItems.size() > 0) {
                        MailScreen select = new MailScreen((byte) 12, GameState.getInstance().specialItems);
                        screenManager.pushPanel(select);
                        return;
                    }
                    PetScreen.showMessage("", "Voc\u00ea n\u00e3o fornecer os adere\u00e7os", (byte) 20);
                    return;
                }
                if (key == 42) {
                    GameLauncher request;
                    (request = new GameLauncher(7201, 7201)).setByte((byte) 0);
                    request.start();
                    return;
                }
                // '#' opens the chat from canvas state 0 and returns to state 0 from state 1. Any
                // other canvas state ignores it.
                if (key == 35) {
                    if (screenManager.getState() == 0) {
                        GameCanvas.getInstance().pushPanel(ChatScreen.getInstance());
                        ChatScreen.getInstance().resetTabs();
                        return;
                    }
                    if (screenManager.getState() == 1) {
                        screenManager.setState((byte) 0);
                        return;
                    }
                    break;
                }
                // Key 53 ('5') and -5 both work as fire. The building prompt branch matches the
                // one for -6.
                if (key == 53 || key == -5) {
                    if (!GameState.getInstance().isEnabled && this.mode == 3) {
                        dialogStack.handleKey(key);
                        setMode((byte) 0);
                        return;
                    }
                    // A kind-0 selection opens the friend menu in mode 2, titled with the player's
                    // name. Its picks come back to addLayer under category 0.
                    if (selectedObject != null) {
                        switch (selectedObject.getKind()) {
                            case 0:
                                setMode((byte) 2);
                                ItemData2[] items = MenuCatalog.buildFriendMenu();
                                MessageBox dialog;
                                (dialog = new MessageBox(((MapActor) selectedObject).name, null, items, false, false)).setParent(this);
                                screenManager.pushPanel(dialog);
                                return;
                            // A building with a description enters mode 3 and records its id in
                            // actionItem. A building without one does nothing.
                            case 2:
                                if (((BuildingObject) selectedObject).description != null) {
                                    setMode((byte) 3);
                                    actionItem.id = selectedObject.getId();
                                }
                                break;
                            default:
                                break;
                        }
                        // Whenever an object is selected the key is used up here. The break below
                        // is reached only when nothing is selected.
                        return;
                    }
                }
                break;
            // In battle every key goes to subScreen, when one is set.
            case 3:
                if (subScreen != null) {
                    subScreen.handleKey(key);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The next update() sends the 16777215 key value once.
     */
    public static void markRefresh() {
        refreshPending = true;
    }

    /**
     * Picks the last extraList entry with target 1. It then looks for a kind-0 object with the
     * same id. If no object matches, targetPlayer keeps its old value.
     */
    private void updateTarget() {
        long id = -1L;
        ItemData2 item;
        for (int i = 0; i < GameState.getInstance().extraList.size(); i++) {
            if ((item = (ItemData2) GameState.getInstance().extraList.get(i)).target == 1) {
                id = item.id;
            }
        }
        if (id >= 0L) {
            Object[] values;
            Widget object;
            values = objectStore.values();
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && (object = (Widget) values[i]).getKind() == 0 && id == object.getId()) {
                    targetPlayer = (MapActor) object;
                    return;
                }
            }
        }
    }

    /**
     * The per-frame work runs in this order: the state switch, the countdowns, drawing for the
     * current state, and then the paint flag is cleared.
     */
    public final void render(Graphics graphics) {
        if (imagesDirty) {
            MediaCache.getInstance().releaseUnused();
            imagesDirty = false;
        }
        // The queued state is applied before anything is drawn, so this frame already uses the new
        // state.
        if (pendingAction >= 0) {
            switchState(pendingAction);
            pendingAction = -1;
        }
        // This countdown runs in every state, once per render.
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // One array of the stored objects serves every loop in this frame: the search, the object
        // drawing and the minimap.
        Object[] os = objectStore.values();
        switch (currentState) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
                // The clip is a 24 px square centred on the draw point. /ui/l.png is offset by (7
                // - loadingFrame) * 24. For example, frame 0 shifts the strip 168 px left, so the
                // clip shows its cell from x 168 to 191. The cells therefore play from last to
                // first.
                graphics.setClip(Settings.drawX - 12, Settings.drawY - 12, 24, 24);
                MediaCache.getInstance().drawImage(graphics, "/ui/l.png", Settings.drawX - 12 - (7 - loadingFrame) * 24, Settings.drawY - 12, 20);
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                loadingFrame++;
                loadingFrame %= 8;
                graphics.setColor(16777215);
                // Anchor 33 is HCENTER | BOTTOM, so the text sits centred just above the spinner.
                graphics.drawString("Por favor, aguarde ...", Settings.drawX, Settings.drawY - 13, 33);
                if (loadingLines != null) {
                    UiDrawUtil.drawItemList(graphics, loadingLines, Settings.drawX, Settings.screenHeight, 0, Settings.fontHeight * loadingLines.length, Settings.smallFont, 16777215, 33);
                }
                // When subScreen reports it is done through advanceActions, it is dropped and the local
                // cursor is marked ready.
                if (subScreen != null && subScreen.advanceActions()) {
                    subScreen = null;
                    GameState.cursor.ready = true;
                }
                break;
            case 2: {
                // The map is drawn first. The selection search then runs, and the objects are
                // drawn over the map.
                WorldScreen.tileMap.draw(graphics, 0, 0, Settings.screenWidth, Settings.screenHeight);
                Widget nearest = null;
                forceTarget = false;
                // forceTarget was cleared on the line above, so the search runs whenever isEnabled
                // is false.
                if (!GameState.getInstance().isEnabled && !forceTarget) {
                    // Stays 1 unless the current attack target is still a candidate or a new 3608
                    // is sent. While it is 1 after the loop, attackTarget is cleared.
                    int noTarget = 1;
                    search:
                    for (int idx = 0; idx < os.length; idx++) {
                        Widget candidate;
                        // Only objects that are visible and not active take part. Others can never
                        // become the selection or the attack target.
                        if (os[idx] != null && (candidate = (Widget) os[idx]).isVisible() && !candidate.isActive()) {
                            long objectId;
                            switch (candidate.getKind()) {
                                case 0:
                                    objectId = candidate.getId();
                                    GameState.getInstance();
                                    if (objectId != GameState.getServerTime()) {
                                        // Distances are in pixels and use the larger of the x and
                                        // y gaps. The first player must be within 20 px, and after
                                        // that a player replaces the selection only when closer.
                                        if (nearest == null) {
                                            if (distance(GameState.cursor, candidate) < 20) {
                                                nearest = candidate;
                                            }
                                        } else if (distance(GameState.cursor, candidate) < distance(GameState.cursor, nearest)) {
                                            nearest = candidate;
                                        }
                                        // On maps with flags 4, a selected player whose variant
                                        // differs from the cursor's team triggers 3616 with that
                                        // player's id. requestCooldown (20 frames) and the
                                        // cursor's busy flag limit how often it is sent, and
                                        // sending it ends the search.
                                        if (WorldScreen.tileMap.flags == 4 && nearest != null && ((MapActor) nearest).variant != GameState.cursor.team && GameState.requestCooldown <= 0 && !GameState.cursor.busy) {
                                            GameLauncher request;
                                            (request = new GameLauncher(3616)).setLong(nearest.getId());
                                            request.start();
                                            GameState.requestCooldown = 20;
                                            break search;
                                        }
                                    }
                                    break;
                                case 3:
                                    // The monster already under attack stays the target while it
                                    // is still a candidate, and it sends nothing new.
                                    if (attackTarget != null && attackTarget == candidate) {
                                        noTarget = 0;
                                        break;
                                    }
                                    // A monster within its own aggroRange triggers 3608 and
                                    // becomes attackTarget. The same cooldown and busy checks
                                    // apply as for the 3616 request.
                                    if (GameState.requestCooldown <= 0 && !GameState.cursor.busy && distance(GameState.cursor, candidate) < ((WanderingSprite) candidate).aggroRange) {
                                        GameLauncher request;
                                        (request = new GameLauncher(3608)).setLong(candidate.getId());
                                        request.start();
                                        attackTarget = candidate;
                                        noTarget = 0;
                                        GameState.requestCooldown = 20;
                                        break search;
                                    }
                                    break;
                                case 2:
                                    if (nearest != null && nearest.getKind() == 2) {
                                        if (distance(GameState.cursor, candidate) < distance(GameState.cursor, nearest)) {
                                            nearest = candidate;
                                        }
                                        break;
                                    }
                                    // A building within 20 px wins at once and ends the search,
                                    // even over a player found earlier. Objects later in the array
                                    // are not looked at.
                                    if (distance(GameState.cursor, candidate) < 20) {
                                        nearest = candidate;
                                        forceTarget = true;
                                        break search;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    if (noTarget != 0 && attackTarget != null) {
                        attackTarget = null;
                    }
                }
                // The selection is kept while the friend menu (mode 2) is open or another panel is
                // on top. A changed selection enters mode 3 for a building with a description, and
                // mode 0 otherwise.
                if (this.mode != 2 && WorldScreen.selectedObject != nearest && screenManager.peekTop() == this) {
                    WorldScreen.selectedObject = nearest;
                    if (WorldScreen.selectedObject == null) {
                        setMode((byte) 0);
                    } else if (WorldScreen.selectedObject.getKind() == 2 && ((BuildingObject) WorldScreen.selectedObject).description != null) {
                        setMode((byte) 3);
                        actionItem.id = WorldScreen.selectedObject.getId();
                    } else {
                        setMode((byte) 0);
                    }
                }
                // draw objects
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                // Buildings are always drawn. Other objects 60 px or more from the player, by the
                // same larger-gap distance, are skipped.
                for (int idx = 0; idx < os.length; idx++) {
                    Widget candidate;
                    if (os[idx] != null) {
                        if (!(candidate = (Widget) os[idx]).isActive()) {
                            if (candidate.isVisible()) {
                                if (candidate.getKind() != 2) {
                                    if (distance(GameState.cursor, candidate) >= 60) {
                                        continue;
                                    }
                                }
                                switch (candidate.getKind()) {
                                    case 0:
                                        long objectId = candidate.getId();
                                        GameState.getInstance();
                                        // The local player's entry is drawn through the cursor's
                                        // renderOverlay, not through its own drawInfo.
                                        if (objectId == GameState.getServerTime()) {
                                            GameState.cursor.renderOverlay(graphics);
                                        } else {
                                            ((MapActor) candidate).drawInfo(graphics);
                                        }
                                        break;
                                    case 3:
                                        ((WanderingSprite) candidate).draw(graphics);
                                        break;
                                    case 2:
                                        ((BuildingObject) candidate).draw(graphics);
                                        break;
                                    case 4:
                                        ((PlayerPositionSync) candidate).draw(graphics);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                }
                // draw HUD
                Graphics hud = graphics;
                WorldScreen self = this;
                // The HUD's black backing: a rounded box for the portrait and two strips behind
                // the HP and MP bars.
                hud.setColor(0);
                hud.fillRoundRect(1, 7, 33, 14, 5, 5);
                hud.fillRect(9, 7, 62, 6);
                hud.fillRect(9, 15, 62, 6);
                // The portrait path is "/t" plus the active item's shape, then "/0.png" on map
                // index 1 or "/1.png" elsewhere. For example, shape 2 on map index 1 gives
                // "/t2/0.png".
                MediaCache.getInstance().drawImageTemp(hud, new StringBuffer().append("/t").append(GameState.getInstance().activeItem.shape).append('/').append(GameState.mapIndex == 1 ? 0 : 1).append(".png").toString(), 13, 21, 33);
                MediaCache.getInstance().drawImageTemp(hud, "/ui/n/0.png", 33, 8, 24);
                GameState.getInstance();
                // Bars are 36 px at full. For example, 50 of 100 gives 50 * 36 / 100 = 18 px.
                // maxHp and maxMp must be non-zero while state 2 is drawn, or the integer division
                // throws.
                int barA = GameState.hp * 36;
                GameState.getInstance();
                int barAWidth = barA / GameState.maxHp;
                hud.setColor(7927296);
                hud.fillRect(34, 8, barAWidth, 2);
                hud.setColor(5879811);
                hud.fillRect(34, 10, barAWidth, 2);
                MediaCache.getInstance().drawImageTemp(hud, "/ui/n/1.png", 33, 16, 24);
                GameState.getInstance();
                int barB = GameState.mp * 36;
                GameState.getInstance();
                int barBWidth = barB / GameState.maxMp;
                hud.setColor(3318271);
                hud.fillRect(34, 16, barBWidth, 2);
                hud.setColor(809186);
                hud.fillRect(34, 18, barBWidth, 2);
                hud.setColor(0);
                hud.fillRoundRect(1, 22, 70, 7, 3, 3);
                MediaCache.getInstance().drawImageTemp(hud, "/ui/n/4.png", 3, 23, 20);
                MediaCache.getInstance().drawImageTemp(hud, "/ui/n/3.png", 38, 23, 24);
                GameState.getInstance();
                // The experience bar is 31 px at full and uses long maths. For example, 500 of
                // 1000 gives 15 px. maxExp must be non-zero here.
                long expScaled = GameState.exp * 31L;
                GameState.getInstance();
                int expWidth = (int) (expScaled / GameState.maxExp);
                hud.setColor(16741119);
                hud.fillRect(39, 23, expWidth, 3);
                hud.setColor(10297524);
                hud.fillRect(39, 26, expWidth, 2);
                MediaCache.getInstance().drawImageTemp(hud, "/ui/n/6.png", 69, 22, 24);
                GameState.getInstance();
                // The percentage is exp * 100 / maxExp. For example, 250 of 1000 shows 25. It is
                // drawn only when maxExp is above zero.
                if (GameState.maxExp > 0L) {
                    GameState.getInstance();
                    long expPercent = GameState.exp * 100L;
                    GameState.getInstance();
                    GameCanvas.drawNumber(hud, "/ui/n/8.png", expPercent / GameState.maxExp, 5, 61, 22, 0, 1);
                }
                GameState.getInstance();
                GameCanvas.drawNumber(hud, "/ui/n/8.png", (long) GameState.level, 5, 11, 22, -1, 0);
                GameState.cursor.renderMessages(hud);
                // The pet panel appears only after the pet is loaded. Its bars are 26 px at full,
                // and a maximum of zero or less gives an empty bar.
                if (GameState.petLoaded) {
                    hud.setColor(0);
                    hud.fillRect(1, 38, 21, 11);
                    hud.fillRect(22, 38, 27, 4);
                    hud.fillRect(22, 43, 27, 4);
                    // drawImageTemp returns false when the pet's image was not drawn, and
                    // /ui/0.png is drawn in its place.
                    if (!MediaCache.getInstance().drawImageTemp(hud, GameState.petInfo.imagePath, 11, 49, 33)) {
                        MediaCache.getInstance().drawImageTemp(hud, "/ui/0.png", 11, 49, 33);
                    }
                    int hpWidth = GameState.petInfo.maxHp <= 0 ? 0 : GameState.petInfo.hp * 26 / GameState.petInfo.maxHp;
                    hud.setColor(7927296);
                    hud.drawLine(22, 39, hpWidth + 22, 39);
                    hud.setColor(5879811);
                    hud.drawLine(22, 40, hpWidth + 22, 40);
                    int mpWidth = GameState.petInfo.maxMp <= 0 ? 0 : GameState.petInfo.mp * 26 / GameState.petInfo.maxMp;
                    hud.setColor(3318271);
                    hud.drawLine(22, 44, mpWidth + 22, 44);
                    hud.setColor(809186);
                    hud.drawLine(22, 45, mpWidth + 22, 45);
                    hud.setColor(0);
                    hud.fillRect(15, 49, 34, 4);
                    // Pet experience is shifted left by 5, so the bar is 32 px at full. For
                    // example, 300 of 1200 gives 9600 / 1200 = 8 px.
                    int petExpWidth = (int) (GameState.petInfo.maxExp <= 0L ? 0L : (GameState.petInfo.exp << 5) / GameState.petInfo.maxExp);
                    hud.setColor(16741119);
                    hud.drawLine(16, 50, petExpWidth + 16, 50);
                    hud.setColor(10297524);
                    hud.drawLine(16, 51, petExpWidth + 16, 51);
                    GameCanvas.drawNumber(hud, "/ui/n/8.png", (long) GameState.petInfo.level, 5, 15, 49, -1, 1);
                    GameState.pet.drawMessages(hud);
                }
                // draw party list
                if (GameState.getInstance().extraList != null && GameState.getInstance().extraList.size() > 1) {
                    byte row = 0;
                    int rowBase = GameState.petLoaded ? 60 : 40;
                    for (int idx = 0; idx < GameState.getInstance().extraList.size(); idx++) {
                        ItemData2 entry;
                        long entryId = (entry = (ItemData2) GameState.getInstance().extraList.get(idx)).id;
                        GameState.getInstance();
                        if (entryId != GameState.getServerTime()) {
                            // The entry with target 1, which is the one followed, uses a different
                            // text and shadow colour.
                            int color = entry.target == 1 ? 16436792 : 12844537;
                            int shadow = entry.target == 1 ? 6179073 : 231598;
                            UiDrawUtil.drawShadowText(hud, entry.name, 5, rowBase + row * Settings.fontHeight, color, shadow, 20);
                            row++;
                        }
                    }
                }
                // One hint is drawn in the bottom-right corner. The first check that matches picks
                // it: the toggle icon (29 or 28, by isEnabled), then the building prompt, then the
                // movement hint.
                if (GameState.getInstance().pendingRefresh && !GameState.getInstance().hasChanged && screenManager.peekTop() == self) {
                    if (GameState.getInstance().isEnabled) {
                        MediaCache.getInstance().drawImageTemp(hud, "/ui/29.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                    } else {
                        MediaCache.getInstance().drawImageTemp(hud, "/ui/28.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                    }
                } else if (self.mode == 3) {
                    MediaCache.getInstance().drawImageTemp(hud, "/ui/a/7.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                } else if (!suppressMoveHint && screenManager.peekTop() == self) {
                    MediaCache.getInstance().drawImageTemp(hud, "/ui/30.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                }
                // The message rises 3 px per frame from 30 px above the draw point. For example,
                // at frame 10 it is 60 px up. It is cleared after 20 frames.
                if (message != null) {
                    graphics.setColor(11184810);
                    graphics.drawString(message, Settings.drawX, Settings.drawY - 30 - messageTimer * 3, 17);
                    messageTimer++;
                    if (messageTimer >= 20) {
                        messageTimer = 0;
                        message = null;
                    }
                }
                // Every fifth frame while following, with no target yet, a target is looked up and
                // the cursor's position is recorded as the starting reference.
                if (targetPlayer == null && targetTimer == 0 && GameState.getInstance().isEnabled) {
                    updateTarget();
                    cameraX = GameState.cursor.getX();
                    cameraY = GameState.cursor.getY();
                }
                // While the target is still stored and has moved away from the recorded spot, the
                // local cursor is teleported onto it. A target that has left the store, or has not
                // moved, sets targetPlayer to null so the next check searches again.
                if (targetPlayer != null && targetTimer == 0 && GameState.getInstance().isEnabled) {
                    int targetX = targetPlayer.getX();
                    int targetY = targetPlayer.getY();
                    if (objectStore.containsValue(targetPlayer) && (targetX != cameraX || targetY != cameraY)) {
                        GameState.getInstance();
                        GameState.cursor.teleport(targetPlayer.getX(), targetPlayer.getY());
                        cameraX = targetPlayer.getX();
                        cameraY = targetPlayer.getY();
                    } else {
                        targetPlayer = null;
                    }
                }
                targetTimer++;
                targetTimer %= 5;
                // minimap: two pixels per tile, scrolled around the player
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                // The minimap is 46 px square, 5 px from the top-right corner. At 2 px per tile it
                // shows a window of 23 tiles.
                int[] barSize = {46, 46};
                int[] barOrigin = {Settings.screenWidth - 5 - barSize[0], 5};
                if (SettingsMenu.smallMap) {
                    int[] scrollPixels = {0, 0};
                    int[] scrollTiles = {0, 0};
                    if (WorldScreen.tileMap != null) {
                        // cols << 4 is compared with 23 * tileSize. With 16 px tiles, a map of
                        // fewer than 23 columns shrinks the minimap to cols * 2 px and does not
                        // scroll.
                        if (WorldScreen.tileMap.cols << 4 < (barSize[0] >> 1) * WorldScreen.tileMap.tileSize) {
                            barSize[0] = WorldScreen.tileMap.cols << 1;
                            barOrigin[0] = Settings.screenWidth - 5 - barSize[0];
                        } else {
                            // Otherwise the window starts 11 tiles left of the player and is
                            // clamped to the range 0 to cols - 23. For example, with 16 px tiles,
                            // x 800 and 60 columns: tile 50 gives 39, which is clamped to 37, so
                            // scrollPixels is 592.
                            scrollTiles[0] = GameState.cursor.getX() / WorldScreen.tileMap.tileSize - (barSize[0] >> 2);
                            if (scrollTiles[0] < 0) {
                                scrollTiles[0] = 0;
                            }
                            if (scrollTiles[0] > WorldScreen.tileMap.cols - (barSize[0] >> 1)) {
                                scrollTiles[0] = WorldScreen.tileMap.cols - (barSize[0] >> 1);
                            }
                            scrollPixels[0] = scrollTiles[0] * WorldScreen.tileMap.tileSize;
                        }
                        // Rows follow the same rule. Only the height shrinks, because the top edge
                        // of the minimap stays fixed.
                        if (WorldScreen.tileMap.rows << 4 < (barSize[1] >> 1) * WorldScreen.tileMap.tileSize) {
                            barSize[1] = WorldScreen.tileMap.rows << 1;
                        } else {
                            scrollTiles[1] = GameState.cursor.getY() / WorldScreen.tileMap.tileSize - (barSize[1] >> 2);
                            if (scrollTiles[1] < 0) {
                                scrollTiles[1] = 0;
                            }
                            if (scrollTiles[1] > WorldScreen.tileMap.rows - (barSize[1] >> 1)) {
                                scrollTiles[1] = WorldScreen.tileMap.rows - (barSize[1] >> 1);
                            }
                            scrollPixels[1] = scrollTiles[1] * WorldScreen.tileMap.tileSize;
                        }
                    }
                    graphics.setColor(13814734);
                    graphics.fillRect(barOrigin[0], barOrigin[1], barSize[0], barSize[1]);
                    for (int idx = 0; idx < os.length; idx++) {
                        if (os[idx] != null) {
                            Widget candidate = (Widget) os[idx];
                            // The visible window in world pixels runs from scrollPixels to
                            // scrollPixels plus 23 tiles on each axis. Objects outside it are
                            // skipped, except kind-5 markers, which get an edge arrow.
                            int right = scrollPixels[0] + (barSize[0] >> 1) * WorldScreen.tileMap.tileSize;
                            int bottom = scrollPixels[1] + (barSize[1] >> 1) * WorldScreen.tileMap.tileSize;
                            if (candidate.getX() >= scrollPixels[0] && candidate.getY() >= scrollPixels[1] && candidate.getX() <= right && candidate.getY() <= bottom) {
                                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                                int dotColor = 0;
                                boolean dotVisible = false;
                                int dotSize = 2;
                                byte dotIcon = 0;
                                // Of the players, only the local one is plotted. Buildings use one
                                // colour plus an optional icon, monsters are red and kind-5
                                // markers are 4 px dots.
                                switch (candidate.getKind()) {
                                    case 0:
                                        long objectId = candidate.getId();
                                        GameState.getInstance();
                                        if (objectId == GameState.getServerTime()) {
                                            dotVisible = true;
                                            dotColor = 255;
                                            dotSize = 2;
                                        }
                                        break;
                                    case 2:
                                        dotVisible = true;
                                        BuildingObject building = (BuildingObject) candidate;
                                        dotColor = 12845311;
                                        dotSize = 2;
                                        dotIcon = building.icon;
                                        break;
                                    case 3:
                                        dotVisible = true;
                                        dotColor = 16711680;
                                        dotSize = 2;
                                        break;
                                    case 5:
                                        dotVisible = true;
                                        dotColor = 65280;
                                        dotSize = 4;
                                        break;
                                    default:
                                        break;
                                }
                                if (dotVisible) {
                                    graphics.setColor(dotColor);
                                    int dotX;
                                    // A dot is placed at the origin + 2 * tile + 2 - 2 *
                                    // scrollTile - dotSize, and is not allowed left of or above
                                    // the origin. For example, tile 40, scroll 37 and size 2 give
                                    // origin + 6.
                                    if ((dotX = barOrigin[0] + (candidate.getX() / WorldScreen.tileMap.tileSize << 1) + 2 - (scrollTiles[0] << 1) - dotSize) < barOrigin[0]) {
                                        dotX = barOrigin[0];
                                    }
                                    int dotY;
                                    if ((dotY = barOrigin[1] + (candidate.getY() / WorldScreen.tileMap.tileSize << 1) + 2 - (scrollTiles[1] << 1) - dotSize) < barOrigin[1]) {
                                        dotY = barOrigin[1];
                                    }
                                    graphics.fillRect(dotX, dotY, dotSize, dotSize);
                                    // Building icons 1 to 3 pick /q/4.png to /q/6.png, drawn at
                                    // the dot's position.
                                    if (dotIcon == 1) {
                                        MediaCache.getInstance().drawImage(graphics, "/q/4.png", dotX, dotY, 6);
                                    } else if (dotIcon == 2) {
                                        MediaCache.getInstance().drawImage(graphics, "/q/5.png", dotX, dotY, 6);
                                    } else if (dotIcon == 3) {
                                        MediaCache.getInstance().drawImage(graphics, "/q/6.png", dotX, dotY, 6);
                                    }
                                }
                            } else if (candidate.getKind() == 5) {
                                // off-map marker: an arrow on the minimap edge pointing towards it
                                int arrowX = 0;
                                int arrowY = 0;
                                int arrowDir = 0;
                                // The marker's position picks both the edge point and the frame
                                // offset: above-left 0, above 7, above-right 14, right 21,
                                // below-right 28, below 35, below-left 42, left 49.
                                if (candidate.getX() < scrollPixels[0]) {
                                    arrowX = scrollPixels[0];
                                    if (candidate.getY() < scrollPixels[1]) {
                                        arrowY = scrollPixels[1];
                                    } else if (candidate.getY() > bottom) {
                                        arrowDir = 42;
                                        arrowY = bottom;
                                    } else {
                                        arrowDir = 49;
                                        arrowY = candidate.getY();
                                    }
                                } else if (candidate.getX() > right) {
                                    arrowX = right;
                                    if (candidate.getY() < scrollPixels[1]) {
                                        arrowDir = 14;
                                        arrowY = scrollPixels[1];
                                    } else if (candidate.getY() > bottom) {
                                        arrowDir = 28;
                                        arrowY = bottom;
                                    } else {
                                        arrowDir = 21;
                                        arrowY = candidate.getY();
                                    }
                                } else if (candidate.getY() < scrollPixels[1]) {
                                    arrowY = scrollPixels[1];
                                    if (candidate.getX() < scrollPixels[0]) {
                                        arrowX = scrollPixels[0];
                                    } else if (candidate.getX() > right) {
                                        arrowDir = 14;
                                        arrowX = right;
                                    } else {
                                        arrowDir = 7;
                                        arrowX = candidate.getX();
                                    }
                                } else if (candidate.getY() > bottom) {
                                    arrowY = bottom;
                                    if (candidate.getX() < scrollPixels[0]) {
                                        arrowDir = 42;
                                        arrowX = scrollPixels[0];
                                    } else if (candidate.getX() > right) {
                                        arrowDir = 28;
                                        arrowX = right;
                                    } else {
                                        arrowDir = 35;
                                        arrowX = candidate.getX();
                                    }
                                }
                                int dx = 0;
                                int dy = 0;
                                // dx and dy pull the 7x7 arrow back inside the window at the right
                                // and bottom edges. Case 21 has no break, so a right-side arrow
                                // gets dx -7 and also dy -4 from case 49.
                                switch (arrowDir) {
                                    case 0:
                                        dx = 0;
                                        dy = 0;
                                        break;
                                    case 7:
                                        dx = -4;
                                        break;
                                    case 14:
                                        dx = -7;
                                        break;
                                    case 21:
                                        dx = -7;
                                    case 49:
                                        dy = -4;
                                        break;
                                    case 28:
                                        dx = -7;
                                        dy = -7;
                                        break;
                                    case 35:
                                        dx = -4;
                                        dy = -7;
                                        break;
                                    case 42:
                                        dy = -7;
                                        break;
                                    default:
                                        break;
                                }
                                // arrowDir is passed to GameCanvas.drawImageClipped as the source x
                                // for a 7x7 frame from "/ui/39.png".
                                GameCanvas.drawImageClipped(graphics, "/ui/39.png", barOrigin[0] + (arrowX / WorldScreen.tileMap.tileSize << 1) - (scrollTiles[0] << 1) + dx, barOrigin[1] + (arrowY / WorldScreen.tileMap.tileSize << 1) - (scrollTiles[1] << 1) + dy, 7, 7, arrowDir, 0);
                            }
                        }
                    }
                    // Three nested rectangles, from 1 to 3 px outside the minimap, draw its
                    // border.
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    graphics.setColor(7763335);
                    graphics.drawRect(barOrigin[0] - 1, barOrigin[1] - 1, barSize[0] + 1, barSize[1] + 1);
                    graphics.setColor(16777215);
                    graphics.drawRect(barOrigin[0] - 2, barOrigin[1] - 2, barSize[0] + 3, barSize[1] + 3);
                    graphics.setColor(4671060);
                    graphics.drawRect(barOrigin[0] - 3, barOrigin[1] - 3, barSize[0] + 5, barSize[1] + 5);
                    // The map name, then the player's (x,y), go right-aligned under the minimap,
                    // each one font line lower than the last.
                    UiDrawUtil.drawShadowText(graphics, WorldScreen.tileMap.mapName, Settings.screenWidth - 3, 5 + barSize[1] + 2, 13303566, 4544009, 24);
                    UiDrawUtil.drawShadowText(graphics, new StringBuffer().append("(").append(GameState.cursor.getX()).append(',').append(GameState.cursor.getY()).append(')').toString(), Settings.screenWidth - 3, 7 + barSize[1] + Settings.fontHeight, 13303566, 4544009, 24);
                    if (WorldScreen.tileMap.flags == 4 && blueLabel != null && redLabel != null) {
                        UiDrawUtil.drawShadowText(graphics, new StringBuffer().append("azul:").append(blueLabel).toString(), Settings.screenWidth - 3, 7 + barSize[1] + (Settings.fontHeight << 1), 0, 255, 24);
                        UiDrawUtil.drawShadowText(graphics, new StringBuffer().append("vermelho:").append(redLabel).toString(), Settings.screenWidth - 3, 7 + barSize[1] + Settings.fontHeight * 3, 0, 16711680, 24);
                    }
                }
                // The side-button column starts 4 px left of the minimap, or at the right edge
                // when the minimap is off. The full-bag-or-pets, repair and notice buttons stack downwards
                // 18 px apart, each only while shown.
                if (SettingsMenu.smallMap) {
                    // The side buttons are anchored top-right at these points, so hit tests in
                    // drawSprite reach leftwards from panelX.
                    panelX = barOrigin[0] - 4;
                    panelY = barOrigin[1];
                } else {
                    panelX = Settings.screenWidth - 4;
                    panelY = barOrigin[1];
                }
                // The notice icon is at a fixed spot. It does not depend on the side-button
                // column.
                if (showAlertIcon || GameState.pendingNotices > 0) {
                    MediaCache.getInstance().drawImage(graphics, "/ui/17.png", 80, 8, 20);
                    GameCanvas.drawNumber(graphics, "/ui/n/7.png", (long) alertCount, 5, 87, 20, 1, 2);
                }
                // bag or pet list full
                if (ItemPanel.bagCapacity > 0 && GameState.getInstance().allItems.size() >= ItemPanel.bagCapacity || ItemPanel.petCapacity > 0 && GameState.getInstance().effectItems.size() >= ItemPanel.petCapacity) {
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    if (blinkTimer < 30) {
                        MediaCache.getInstance().drawImage(graphics, "/ui/4.png", panelX, panelY, 24);
                    } else {
                        UiDrawUtil.drawShadowText(graphics, "completo", panelX, panelY, 16771759, 2233088, 24);
                    }
                    // Each visible button moves the next one down 18 px. For example, a full bag
                    // and the repair button put the notice button at panelY + 36.
                    buttonY = panelY + 18;
                } else {
                    buttonY = panelY;
                }
                buttonX = panelX;
                if (GameState.cursor.repairFlag == 1) {
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    if (blinkTimer < 30) {
                        MediaCache.getInstance().drawImage(graphics, "/d1/3.png", buttonX, buttonY, 24);
                    } else {
                        UiDrawUtil.drawShadowText(graphics, "reparar", buttonX, buttonY, 16771759, 2233088, 24);
                    }
                    button2Y = buttonY + 18;
                } else {
                    button2Y = buttonY;
                }
                button2X = buttonX;
                if (ChatScreen.continentNotified) {
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    if (blinkTimer < 30) {
                        MediaCache.getInstance().drawImage(graphics, "/ui/40.png", button2X, button2Y, 24);
                    } else {
                        UiDrawUtil.drawShadowText(graphics, "fechar", button2X, button2Y, 16771759, 2233088, 24);
                    }
                }
                // The pre-increment wraps the timer to 0 after 40. That gives the 30-frame icon
                // and 11-frame text cycle.
                if (++blinkTimer > 40) {
                    blinkTimer = 0;
                }
                // GameState.requestCooldown drops once per state-2 frame, and it limits how often
                // 3616 and 3608 are sent.
                if (GameState.requestCooldown > 0) {
                    GameState.requestCooldown--;
                }
                // Mode 3 is entered only for buildings, so the cast holds. When the selection is
                // gone the mode returns to 0.
                if (this.mode == 3) {
                    if (selectedObject != null) {
                        ((BuildingObject) selectedObject).drawNameTag(graphics);
                    } else {
                        setMode((byte) 0);
                    }
                }
                if (tooltipLines != null && tooltipTimer != 0) {
                    short maxWidth = 0;
                    for (int idx = 0; idx < tooltipLines.length; idx++) {
                        int lineWidth;
                        if ((lineWidth = UiDrawUtil.measureWidth(Settings.smallFont, tooltipLines[idx])) > maxWidth) {
                            maxWidth = (short) lineWidth;
                        }
                    }
                    // (screenWidth - maxWidth) >> 1 centres the box. For example, width 240 and a
                    // 100 px line give x 70.
                    int tipX = Settings.screenWidth - maxWidth >> 1;
                    int tipHeight = tooltipLines.length * Settings.fontHeight;
                    int tipY = 50;
                    // The box sits at y 50, or 5 px below the draw point on screens shorter than
                    // 258 px.
                    if (Settings.screenHeight < 258) {
                        tipY = Settings.drawY + 5;
                    }
                    UiDrawUtil.drawRoundBox(tipX - 2, tipY - 2, maxWidth + 4, tipHeight + 4, 16777215, 5590067, 6, 6, graphics);
                    UiDrawUtil.drawItemList(graphics, tooltipLines, tipX, tipY, 0, tipHeight, Settings.smallFont, 5590067, 20);
                    tooltipTimer--;
                }
                // The canvas text box and the toolbar are drawn last, so they cover everything
                // else.
                screenManager.drawTextBox(graphics);
                drawToolbar(graphics);
                break;
            }
            case 3:
                // With combat effects off, any shake in progress is stopped before it is applied.
                if (!SettingsMenu.combatEffects) {
                    shaking = false;
                }
                if (shaking) {
                    // The shake moves the whole battle frame. The tiled background is drawn at the
                    // negated offset, so it stays where it was while everything else moves.
                    graphics.translate(shakeOffsets[shakeIndex][0], shakeOffsets[shakeIndex][1]);
                }
                // An exception thrown while drawing is swallowed. The shake translation below is
                // still undone either way.
                try {
                    if (subScreen != null && subScreen.mapView != null) {
                        subScreen.mapView.draw(graphics, 0, 0, Settings.screenWidth, Settings.screenHeight);
                    } else {
                        WorldScreen.tileMap.draw(graphics, 0, 0, Settings.screenWidth, Settings.screenHeight);
                        // A clip wider than the screen lets the 16 px tiles cover the shifted
                        // edges.
                        graphics.setClip(-100, -100, 800, 800);
                        // Enough 16 px tiles cover the screen plus one row and column. For
                        // example, 240x320 needs 21 rows of 16.
                        for (int row = 0; row < Settings.screenHeight / 16 + 1; row++) {
                            for (int col = 0; col < Settings.screenWidth / 16 + 1; col++) {
                                MediaCache.getInstance().drawImageTemp(graphics, "/ui/18.png", (col << 4) + (shaking ? -shakeOffsets[shakeIndex][0] : 0), (row << 4) + (shaking ? -shakeOffsets[shakeIndex][1] : 0), 20);
                            }
                        }
                    }
                    if (subScreen != null) {
                        subScreen.render(graphics);
                    }
                    screenManager.drawTextBox(graphics);
                } catch (Exception exception) {
                }
                // The translation is undone before the index moves on. After the last offset the
                // shake stops and the index goes back to 0.
                if (shaking) {
                    graphics.translate(-shakeOffsets[shakeIndex][0], -shakeOffsets[shakeIndex][1]);
                    shakeIndex++;
                    if (shakeIndex >= shakeOffsets.length) {
                        shakeIndex = 0;
                        shaking = false;
                    }
                }
                break;
            default:
                break;
        }
        // Cleared in every state, so the next update() has to set it again.
        needsPaint = false;
    }

    /**
     * Returns the larger of the x and y gaps in pixels. For example, (10,3) and (4,20) give max(6,
     * 17) = 17.
     */
    private static int distance(Widget a, Widget b) {
        int ax = a.getX();
        int ay = a.getY();
        int bx = b.getX();
        int by = b.getY();
        if (ax == bx && ay == by) {
            return 0;
        }
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        if (dx > dy) {
            return dx;
        }
        return dy;
    }

    /**
     * Handles a tap that landed in hitArea at screen point (x, y). In state 2 the checks run in a
     * fixed order: soft key, toolbar, HUD, pet panel, side buttons, then a walk. In state 3 the
     * tap goes to subScreen.
     */
    public final void drawSprite(HitArea hitArea, int x, int y) {
        if (currentState == 2) {
            // Area 999 is the bottom-right corner. A tap there acts like the -7 key.
            if (hitArea.id == 999) {
                handleKey(-7);
                return;
            }
            // bottom toolbar
            if (x >= Settings.drawX - 75 && x <= Settings.drawX + 75 && y >= Settings.screenHeight - 20 && y <= Settings.screenHeight) {
                // The chat slot acts only in canvas state 0 or 1. In any other state the tap is
                // used up with nothing done.
                if (x >= Settings.drawX + 50) {
                    if (screenManager.getState() == 0) {
                        GameCanvas.getInstance().pushPanel(ChatScreen.getInstance());
                        ChatScreen.getInstance().resetTabs();
                        return;
                    }
                    if (screenManager.getState() == 1) {
                        screenManager.setState((byte) 0);
                        return;
                    }
                } else {
                    if (x >= Settings.drawX + 25) {
                        if (GameState.getInstance().specialItems.size() > 0) {
                            MailScreen select = new MailScreen((byte) 12, GameState.getInstance().specialItems);
                            screenManager.pushPanel(select);
                            return;
                        }
                        PetScreen.showMessage("", "Voc\u00ea n\u00e3o fornecer os adere\u00e7os", (byte) 20);
                        return;
                    }
                    if (x >= Settings.drawX) {
                        openInventoryDialog();
                        return;
                    }
                    if (x >= Settings.drawX - 25) {
                        menuState = 0;
                        GameLauncher request;
                        (request = new GameLauncher(7254, 7254)).start();
                        return;
                    }
                    if (x >= Settings.drawX - 50) {
                        openGroupList();
                        return;
                    }
                    if (x >= Settings.drawX - 75) {
                        GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 4));
                    }
                }
                return;
            }
            // A tap on the HP and MP box sends 3042 and opens the PetScreen for kind 1, value 3.
            if (x >= 5 && x <= 70 && y >= 5 && y <= 30) {
                menuState = 0;
                queueSwitch((byte) 1, (byte) 3);
                return;
            }
            // A tap on the pet panel, once the pet is loaded, sends 9014 and opens kind 3, value
            // 1.
            if (GameState.petLoaded && x >= 10 && x <= 70 && y >= 35 && y <= 55) {
                menuState = 0;
                queueSwitch((byte) 3, (byte) 1);
                return;
            }
            // Everything except a tap inside a visible notice icon goes here. A tap on that icon
            // skips to the end and sends 7201 with byte 0.
            if (!showAlertIcon && GameState.pendingNotices <= 0 || x < 80 || x > 96 || y < 8 || y > 20) {
                // The full button's hit box runs from 18 px left of panelX to panelX and is 16 px
                // tall, matching its right-aligned icon.
                if ((ItemPanel.bagCapacity > 0 && GameState.getInstance().allItems.size() >= ItemPanel.bagCapacity || ItemPanel.petCapacity > 0 && GameState.getInstance().effectItems.size() >= ItemPanel.petCapacity) && x >= panelX - 18 && x <= panelX && y >= panelY
                        && y <= panelY + 16) {
                    openInventoryDialog();
                    return;
                }
                // A tap on the notice button opens the chat on tab 2.
                if (ChatScreen.continentNotified && x >= button2X - 18 && x <= button2X && y >= button2Y && y <= button2Y + 16) {
                    GameCanvas.getInstance().pushPanel(ChatScreen.getInstance());
                    ChatScreen.getInstance().resetTabs();
                    ChatScreen.getInstance().selectTab((byte) 2);
                    return;
                }
                // A tap on the repair button opens the PetScreen for kind 1, value 2, after
                // sending 3042.
                if (GameState.cursor.repairFlag == 1 && x >= buttonX - 19 && x <= buttonX && y >= buttonY && y <= buttonY + 16) {
                    menuState = 0;
                    queueSwitch((byte) 1, (byte) 2);
                    return;
                }
                // While isEnabled is set, taps on the open map do not move the player.
                if (GameState.getInstance().isEnabled) {
                    return;
                }
                // walk to the tapped point
                int nx = GameState.cursor.getX() + (x - GameState.cursor.screenX);
                int ny = GameState.cursor.getY() + (y - GameState.cursor.screenY);
                int tileX = nx >> 4;
                int tileY = ny >> 4;
                int curTileX = GameState.cursor.getX() >> 4;
                int curTileY = GameState.cursor.getY() >> 4;
                GameState.cursor.stopMovement();
                // A tap in the player's own tile, or while the player stands on an object,
                // teleports the player straight there instead of planning a path.
                if (tileX == curTileX && tileY == curTileY || tileMap.getObjectAt(GameState.cursor.getX(), GameState.cursor.getY(), false) != null) {
                    GameState.cursor.teleport(nx, ny);
                } else {
                    Vector path;
                    // When no path is found, the move-failure message starts its 20-frame rise.
                    if ((path = cursor.findPath(GameState.cursor.getX(), GameState.cursor.getY(), tileMap.buildBlockGrid(), nx, ny, tileMap.tileSize, tileMap.tileSize)) != null) {
                        GameState.cursor.setPendingPath(path);
                        return;
                    }
                    message = "N\u00e3o pode mover-se para a coordenada";
                    messageTimer = 0;
                }
                return;
            }
            GameLauncher request;
            (request = new GameLauncher(7201, 7201)).setByte((byte) 0);
            request.start();
            return;
        }
        HitArea[] areas;
        // The areas are searched from last to first, so a later area wins where areas overlap.
        // Edges count as inside, and the first area that contains the tap goes to subScreen.
        if (currentState == 3 && (areas = subScreen.getSprites()) != null && areas.length > 0) {
            int i = areas.length;
            do {
                if (--i < 0) {
                    return;
                }
            } while (areas[i] == null || areas[i].x > x || areas[i].x + areas[i].width < x || areas[i].y > y || areas[i].y + areas[i].height < y);
            subScreen.drawSprite(areas[i], x, y);
        }
    }

    /**
     * Returns the areas built by the last onPointer call.
     */
    public final HitArea[] getSprites() {
        return hotspots;
    }

    /**
     * Plans a path for a move the program requests and sets GameState's isActive on success. On
     * failure only the message is set.
     */
    public final void moveTo(int x, int y) {
        Vector path;
        if ((path = cursor.findPath(GameState.cursor.getX(), GameState.cursor.getY(), tileMap.buildBlockGrid(), x, y, tileMap.tileSize, tileMap.tileSize)) == null) {
            message = "N\u00e3o pode mover-se para a coordenada";
            return;
        }
        GameState.cursor.setPendingPath(path);
        GameState.getInstance().isActive = true;
    }

    /**
     * Called each tick. In state 2 the last key is replayed to the cursor. A pending refresh also
     * sends 16777215 once, and that value then stays in lastKey until the next key.
     */
    public final void update() {
        needsPaint = true;
        switch (currentState) {
            case 2:
                GameState.cursor.onKeyPressed(lastKey);
                if (refreshPending) {
                    lastKey = 16777215;
                    GameState.cursor.onKeyPressed(lastKey);
                }
                refreshPending = false;
                break;
            default:
                break;
        }
    }

    public final boolean isActive() {
        return true;
    }

    /**
     * Only state 2 sets labels itself: "MENU" on the left in mode 0, blank otherwise. State 3
     * leaves them to subScreen when one exists, and if none exists it does nothing.
     */
    public final void reset() {
        switch (currentState) {
            case 2:
                if (this.mode == 0) {
                    screenManager.setLeftLabel("MENU");
                } else {
                    screenManager.setLeftLabel("");
                }
                screenManager.setRightLabel((String) null);
                return;
            case 3:
                if (subScreen != null) {
                    subScreen.reset();
                    return;
                }
                break;
            default:
                screenManager.setLeftLabel((String) null);
                screenManager.setRightLabel((String) null);
                break;
        }
    }

    /**
     * Read when a MenuList is built, so menuState has to be set first. 0 returns null, and values
     * above 6 fall back to the hero menu.
     */
    public final ItemData2[] getLayers() {
        switch (menuState) {
            case 0:
                return null;
            case 1:
                return MenuCatalog.buildHeroMenu(1);
            case 2:
                return MenuCatalog.buildChatMenu(2);
            case 3:
                return MenuCatalog.buildSettingsMenu(3);
            case 4:
                return MenuCatalog.buildShopMenu(4);
            case 5:
                return MenuCatalog.buildHelpMenu(5);
            case 6:
                return MenuCatalog.buildGuildMenu((byte) 6);
            default:
                return MenuCatalog.buildHeroMenu(1);
        }
    }

    /**
     * category tells which menu the pick came from. 0 is the friend menu, and 1 to 6 are the
     * numbers getLayers passes to the MenuCatalog builders.
     */
    public final void addLayer(ItemData2 item) {
        GameLauncher request;
        switch (currentState) {
            case 2:
                switch (item.category) {
                    case 0:
                        // The friend menu is closed first. When the selection is no longer a
                        // player, the pick is dropped and the mode goes back to 0.
                        GameCanvas.getInstance().popPanel();
                        if (WorldScreen.selectedObject != null && WorldScreen.selectedObject.getKind() == 0) {
                            MapActor player = (MapActor) WorldScreen.selectedObject;
                            setMode((byte) 0);
                            switch (item.kind) {
                                case 0:
                                    sendJoinTeam(player.id);
                                    break;
                                case 1:
                                    sendAddTeamMember(player.id);
                                    break;
                                case 2:
                                    sendLearnSkill(player.id);
                                    break;
                                case 3:
                                    sendAttack(player.id);
                                    break;
                                case 4:
                                    sendMessageTo(player.id, player.name);
                                    break;
                                case 5:
                                    sendChat(player.name);
                                    break;
                                case 6:
                                    sendKickMember(player.id);
                                    break;
                                case 7:
                                    getInstance();
                                    sendInviteMember(player.id);
                                    break;
                                case 8:
                                    sendApplyTeam(player.id);
                                    break;
                                case 9:
                                    request = new GameLauncher(7414);
                                    request.setLong(player.id);
                                    request.start();
                                    break;
                                // Kind 12 sends 3511 and also stores the player's name and id in
                                // TalentMenu's static fields.
                                case 12:
                                    sendLeaveTeam(player.id);
                                    TalentMenu.titleText = player.name;
                                    TalentMenu.targetId = player.id;
                                    break;
                                default:
                                    break;
                            }
                            return;
                        }
                        setMode((byte) 0);
                        return;
                    case 1:
                        // -999 only closes the menu level. The other kinds either close the menu
                        // and act, or step into a submenu.
                        switch (item.kind) {
                            case -999:
                                menuState = 0;
                                break;
                            // Kind 0 opens the PetScreen for kind 1, value 1, after sending 3042.
                            case 0:
                                screenManager.popPanel();
                                menuState = 0;
                                queueSwitch((byte) 1, (byte) 1);
                                break;
                            case 1:
                                screenManager.popPanel();
                                menuState = 0;
                                request = new GameLauncher(7254, 7254);
                                request.start();
                                break;
                            case 2:
                                GameCanvas.getInstance().popPanel();
                                openInventoryDialog();
                                break;
                            case 3:
                                menuState = 2;
                                // menuState is set before the new MenuList so that its getLayers
                                // call picks the submenu.
                                transition.openSubMenu(new MenuList(this));
                                break;
                            case 4:
                                menuState = 4;
                                transition.openSubMenu(new MenuList(this));
                                break;
                            case 5:
                                menuState = 3;
                                transition.openSubMenu(new MenuList(this));
                                break;
                            case 6:
                                screenManager.popPanel();
                                menuState = 0;
                                // Kind 6 opens ItemPanel type 43.
                                ItemPanel menu = new ItemPanel(43);
                                GameCanvas.getInstance().pushPanel(menu);
                                break;
                            case 7:
                                screenManager.popPanel();
                                menuState = 0;
                                // Kind 7 sends 1020 with a flag and two -1 bytes, then passes the
                                // first bag item with category 14 to itemPanel.
                                GameLauncher itemRequest = new GameLauncher(1020, 1019);
                                itemRequest.setFlag(true);
                                itemRequest.setByte((byte) -1);
                                itemRequest.setByte((byte) -1);
                                itemRequest.start();
                                ItemData2 found = null;
                                // Finds the first bag (allItems) entry with category 14, the teleport scroll. found is
                                // reset to null on every miss, so no match passes null to setPlayer.
                                for (int i = 0; i < GameState.getInstance().allItems.size(); i++) {
                                    if ((found = (ItemData2) GameState.getInstance().allItems.get(i)).category == 14) {
                                        break;
                                    }
                                    found = null;
                                }
                                itemPanel.setPlayer(found);
                                break;
                            case 8:
                                menuState = 5;
                                transition.openSubMenu(new MenuList(this));
                                break;
                            // Kind 9 asks for confirmation before calling checkLogin.
                            case 9:
                                screenManager.popPanel();
                                setMode((byte) 1);
                                menuState = 0;
                                // Mode 1 routes the dialog result to onResult(GameScreen,
                                // byte, byte): value 1 calls checkLogin and value 2 returns to
                                // mode 0.
                                MessageBox exitDialog = new MessageBox(null, "Tem certeza de que deseja sair do jogo?");
                                exitDialog.setListener(this);
                                GameCanvas.getInstance().pushPanel(exitDialog);
                                break;
                            case 11:
                                screenManager.popPanel();
                                menuState = 0;
                                queueSwitch((byte) 3, (byte) 1);
                                break;
                            case 12:
                                screenManager.popPanel();
                                menuState = 0;
                                GameCanvas.getInstance().pushPanel(new TalentMenu());
                                break;
                            // The guild submenu opens only when currentTab is non-zero. Otherwise
                            // the menu closes and a message is shown.
                            case 13:
                                GameState.getInstance();
                                if (GameState.currentTab == 0) {
                                    menuState = 0;
                                    screenManager.popPanel();
                                    PetScreen.showMessage("", "Voc\u00ea ainda n\u00e3o Associa\u00e7\u00e3o n\u00e3o pode ser relacionada com a opera\u00e7\u00e3o", (byte) -1);
                                    break;
                                }
                                menuState = 6;
                                transition.openSubMenu(new MenuList(this));
                                break;
                            default:
                                break;
                        }
                        return;
                    // Every chat-menu pick closes the menu before it acts.
                    case 2:
                        menuState = 0;
                        GameCanvas.getInstance().popPanel();
                        switch (item.kind) {
                            case 0:
                                GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 4));
                                break;
                            case 1:
                                GameCanvas.getInstance().pushPanel(ChatScreen.getInstance());
                                ChatScreen.getInstance().resetTabs();
                                break;
                            case 2:
                                openGroupList();
                                break;
                            case 3:
                                // 7501 is sent only when pendingRefresh is false and debugMode is
                                // off. With debugMode on a message is shown, and with
                                // pendingRefresh set nothing happens.
                                if (!GameState.getInstance().pendingRefresh) {
                                    if (GameState.debugMode) {
                                        PetScreen.showMessage(null, "N\u00e3o \u00e9 poss\u00edvel criar uma equipa! Voc\u00ea N\u00e3o perturbe estado!", (byte) 20);
                                        break;
                                    }
                                    request = new GameLauncher(7501, 7501);
                                    request.start();
                                }
                                break;
                            case 4:
                                request = new GameLauncher(7508, 7508);
                                request.start();
                                break;
                            case 5:
                                request = new GameLauncher(7504, 7504);
                                request.setFlag(true);
                                request.start();
                                break;
                            case 6:
                                request = new GameLauncher(2191, 2191);
                                request.start();
                                break;
                            case 7:
                                request = new GameLauncher(7201, 7201);
                                request.setByte((byte) 0);
                                request.start();
                                break;
                            case 8:
                                screenManager.showDisplayable(InputForm.show((byte) 19));
                                break;
                            default:
                                break;
                        }
                        return;
                    // Settings picks. Kind 2 has no case and only closes the menu.
                    case 3:
                        menuState = 0;
                        GameCanvas.getInstance().popPanel();
                        switch (item.kind) {
                            case 0:
                                screenManager.pushPanel(ShortcutPanel.getInstance());
                                break;
                            case 1:
                                SettingsMenu.getInstance().setMode(SettingsMenu.MODE_COMBAT);
                                GameCanvas.getInstance().pushPanel(SettingsMenu.getInstance());
                                break;
                            case 3:
                                request = new GameLauncher(1037, 1037);
                                request.start();
                                break;
                            // Kind 4 sends 3022, then 3019 carrying the debug flag, the selected
                            // tab and the facelift mode.
                            case 4:
                                request = new GameLauncher(3022);
                                request.start();
                                request = new GameLauncher(3019, 3019);
                                request.setFlag(GameState.debugMode);
                                request.setInt(Settings.selectedTab);
                                request.setInt(SettingsMenu.faceliftMode);
                                request.start();
                                break;
                            default:
                                break;
                        }
                        return;
                    // Shop kinds 0 and 1 both send 6003, with byte 0 or 1. Kind 2 opens the
                    // StartGame screen.
                    case 4:
                        menuState = 0;
                        GameCanvas.getInstance().popPanel();
                        switch (item.kind) {
                            case 0:
                                request = new GameLauncher(6003, 6003);
                                request.setByte((byte) 0);
                                request.start();
                                break;
                            case 1:
                                request = new GameLauncher(6003, 6003);
                                request.setByte((byte) 1);
                                request.start();
                                break;
                            case 2:
                                StartGame.getScreen().show((byte) 0, (byte) 0, 2, 1);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 5:
                        menuState = 0;
                        GameCanvas.getInstance().popPanel();
                        // Kind 6 sends 7209. Every other kind sends 7310 with the item's count.
                        if (item.kind == 6) {
                            request = new GameLauncher(7209, 7209);
                            request.start();
                            return;
                        }
                        request = new GameLauncher(7310, 7311);
                        request.setLong(item.count);
                        request.start();
                        break;
                    // Guild kind 3 depends on currentTab: tab 3 sends 7419 with the visible row
                    // count, tabs 1 and 2 send 7427, and tab 0 sends nothing.
                    case 6:
                        menuState = 0;
                        GameCanvas.getInstance().popPanel();
                        switch (item.kind) {
                            case 1:
                                // Kind 1 sends 2001 with the int 40159.
                                request = new GameLauncher(2001, 7410);
                                request.setInt(40159);
                                request.start();
                                break;
                            case 2:
                                GameState.getInstance();
                                if (GameState.currentTab == 0) {
                                    MessageBox dialog = new MessageBox(null, "Voc\u00ea n\u00e3o aderiu \u00e0 Associa\u00e7\u00e3o!");
                                    screenManager.pushPanel(dialog);
                                    break;
                                }
                                request = new GameLauncher(7411, 7411);
                                request.start();
                                break;
                            case 3:
                                GameState.getInstance();
                                if (GameState.currentTab == 3) {
                                    request = new GameLauncher(7419, 7419);
                                    request.setByte((byte) 0);
                                    request.setShort((short) 0);
                                    request.setInt(ItemPanel.calcVisibleRows());
                                    request.start();
                                    break;
                                }
                                GameState.getInstance();
                                if (GameState.currentTab != 1) {
                                    GameState.getInstance();
                                    if (GameState.currentTab != 2) {
                                        break;
                                    }
                                }
                                request = new GameLauncher(7427, 7427);
                                request.start();
                                break;
                            case 4:
                                request = new GameLauncher(7426, 7426);
                                request.start();
                                break;
                            default:
                                break;
                        }
                        return;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the nearby list. The players tab holds named players other than the local one, and
     * the NPC tab holds buildings with non-empty labels. Both are ordered through
     * GameState.insertByPriority.
     */
    private void openGroupList() {
        ObjectList players = new ObjectList();
        ObjectList npcs = new ObjectList();
        // The store is gone through once and each entry is sorted into the players or NPC list by
        // kind.
        Object[] values = objectStore.values();
        for (int i = 0; i < values.length; i++) {
            Widget object = (Widget) values[i];
            if (object != null) {
                switch (object.getKind()) {
                    case 0: {
                        long objectId = object.getId();
                        GameState.getInstance();
                        String name;
                        // Players go in only when they are not the local player and their name is
                        // non-null and not empty.
                        if (objectId != GameState.getServerTime() && (name = ((MapActor) object).name) != null && !name.equals("")) {
                            ItemData2 entry;
                            (entry = new ItemData2()).category = 0;
                            entry.id = object.getId();
                            entry.name = name;
                            // The list reuses ItemData2 fields for player data: rank goes in
                            // speed, labelStyle 1 in stackable, and colorIndex, mode, layer,
                            // moveMode, variant and status in page, shape, kind, elem, group and
                            // target.
                            entry.speed = ((MapActor) object).rank;
                            entry.stackable = ((MapActor) object).labelStyle == 1;
                            entry.page = ((MapActor) object).colorIndex;
                            entry.shape = ((MapActor) object).mode;
                            entry.kind = ((MapActor) object).layer;
                            entry.elem = ((MapActor) object).moveMode;
                            entry.group = ((MapActor) object).variant;
                            entry.target = ((MapActor) object).status;
                            GameState.insertByPriority(entry, players);
                        }
                        break;
                    }
                    case 2: {
                        ItemData2 entry;
                        (entry = new ItemData2()).category = 2;
                        entry.id = object.getId();
                        BuildingObject building = (BuildingObject) object;
                        entry.name = building.name;
                        // For buildings, the icon goes in flags, the map position in cost and
                        // range, and the state in kind.
                        entry.flags = building.icon;
                        entry.cost = object.getX();
                        entry.range = object.getY();
                        entry.kind = building.state;
                        if (entry.name != null && !entry.name.equals("")) {
                            GameState.insertByPriority(entry, npcs);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        ItemList[] lists;
        (lists = new ItemList[2])[0] = new ItemList("jogadores");
        lists[1] = new ItemList("NPC");
        lists[0].setProvider(players);
        lists[1].setProvider(npcs);
        ItemPanel panel;
        (panel = new ItemPanel(13)).setCaption("Cerca de lista");
        panel.setTabs(lists);
        screenManager.pushPanel(panel);
    }

    /**
     * Opens the type-0 input form ready to write mail to text. Nothing is sent until the form does
     * it.
     */
    public static void sendChat(String text) {
        InputForm packet;
        (packet = InputForm.show((byte) 0)).openMailForm(text);
        screenManager.showDisplayable(packet);
    }

    /**
     * Sends 3015 carrying the player's id.
     */
    public static void sendJoinTeam(long id) {
        GameLauncher request;
        (request = new GameLauncher(3015, 3015)).setLong(id);
        request.start();
    }

    /**
     * Sends 3511 carrying the player's id.
     */
    public static void sendLeaveTeam(long id) {
        GameLauncher request;
        (request = new GameLauncher(3511, 3511)).setLong(id);
        request.start();
    }

    /**
     * Opens the type-9 form for a whisper to the player with this id and name.
     */
    public static void sendMessageTo(long id, String text) {
        InputForm packet;
        (packet = InputForm.show((byte) 9)).openWhisperForm(id, text);
        screenManager.showDisplayable(packet);
    }

    /**
     * Sends 2101 carrying the player's id.
     */
    public static void sendKickMember(long id) {
        GameLauncher request;
        (request = new GameLauncher(2101, 2101)).setLong(id);
        request.start();
    }

    /**
     * Only currentTab 1, 2 or 3 may send 7404. Tab 0 or any other value shows the permissions
     * message.
     */
    public static void sendInviteMember(long id) {
        GameState.getInstance();
        if (GameState.currentTab != 2) {
            GameState.getInstance();
            if (GameState.currentTab != 3) {
                GameState.getInstance();
                if (GameState.currentTab != 1) {
                    PetScreen.showMessage((String) null, "Suas permiss\u00f5es de alian\u00e7as suficientes para realizar esta opera\u00e7\u00e3o!", (byte) 15);
                    return;
                }
            }
        }
        GameLauncher request;
        (request = new GameLauncher(7404)).setLong(id);
        request.start();
    }

    /**
     * Refuses when the party list already holds 3 or more entries. A null list is created empty,
     * and an id already in the list shows a message and sends nothing.
     */
    public static void sendAddTeamMember(long id) {
        if (GameState.getInstance().extraList != null && (GameState.getInstance().extraList == null || GameState.getInstance().extraList.size() >= 3)) {
            PetScreen.showMessage((String) null, "N\u00e3o pode convidado! O n\u00famero de equipes \u00e9 cheio", (byte) 20);
            return;
        }
        int canAdd = 1;
        if (GameState.getInstance().extraList == null) {
            GameState.getInstance().extraList = new ObjectList();
        }
        new ItemData2();
        // The loop always checks every entry. One match is enough to block 7502.
        for (int i = 0; i < GameState.getInstance().extraList.size(); i++) {
            if (id == ((ItemData2) GameState.getInstance().extraList.get(i)).id) {
                PetScreen.showMessage((String) null, "Voc\u00ea tem que adicionar os jogadores!", (byte) 20);
                canAdd = 0;
            }
        }
        if (canAdd != 0) {
            GameLauncher request;
            (request = new GameLauncher(7502)).setLong(id);
            request.start();
        }
    }

    /**
     * 7513 is sent only when pendingRefresh is false. Otherwise the message is shown.
     */
    public static void sendApplyTeam(long id) {
        if (!GameState.getInstance().pendingRefresh) {
            GameLauncher request;
            (request = new GameLauncher(7513)).setLong(id);
            request.start();
            return;
        }
        PetScreen.showMessage((String) null, "Sua equipe existente n\u00e3o pode aplicar para a equipe!", (byte) 15);
    }

    /**
     * Only mode 1, the exit confirmation, reacts. Value 1 calls checkLogin, value 2 goes back to
     * idle, and other values leave the mode alone.
     */
    public final void onResult(GameScreen screen, byte code, byte value) {
        switch (this.mode) {
            case 1:
                if (value == 1) {
                    GameCanvas.getInstance().checkLogin();
                    return;
                }
                if (value == 2) {
                    setMode((byte) 0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends 3605 for the player only when isEnabled is false.
     */
    public static void sendAttack(long id) {
        if (!GameState.getInstance().isEnabled) {
            GameLauncher request;
            (request = new GameLauncher(3605)).setLong(id);
            request.start();
            return;
        }
        PetScreen.showMessage((String) null, "Voc\u00ea segue o estado n\u00e3o pode atacar!", (byte) 20);
    }

    /**
     * Sends 3606 for the player only when isEnabled is false, and shows the matching message
     * otherwise.
     */
    public static void sendLearnSkill(long id) {
        if (!GameState.getInstance().isEnabled) {
            GameLauncher request;
            (request = new GameLauncher(3606)).setLong(id);
            request.start();
            return;
        }
        PetScreen.showMessage(null, "Voc\u00ea segue o estado n\u00e3o pode aprender!", (byte) 20);
    }

    /**
     * Builds five tabs over GameState's lists and pushes the panel. 9006 is sent too when
     * effectItems is non-empty.
     */
    private void openInventoryDialog() {
        menuState = 0;
        activeMenu = new ItemPanel(0);
        ItemList[] tabs;
        (tabs = new ItemList[5])[0] = new ItemList("inteiro");
        tabs[0].setProvider(GameState.getInstance().allItems);
        tabs[1] = new ItemList("acess\u00f3rios");
        tabs[1].setProvider(GameState.getInstance().itemsOther);
        tabs[2] = new ItemList("equipamento");
        // The equipment tab takes its data through setItems, while the other four tabs use
        // setProvider.
        tabs[2].setItems(GameState.getInstance().equipment);
        tabs[3] = new ItemList("tarefa");
        tabs[3].setProvider(GameState.getInstance().taskItems);
        tabs[4] = new ItemList("magic Pet");
        tabs[4].setProvider(GameState.getInstance().effectItems);
        activeMenu.setTabs(tabs);
        GameCanvas.getInstance().pushPanel(activeMenu);
        if (GameState.getInstance().effectItems != null && GameState.getInstance().effectItems.size() > 0) {
            GameLauncher request;
            (request = new GameLauncher(9006)).start();
        }
    }

    /**
     * Draws six slots centred at the bottom: a frame image per slot, with one icon cut from a
     * strip.
     */
    private static void drawToolbar(Graphics graphics) {
        int spacing = 3;
        int slotGap = 5;
        int btnSize = 20;
        int iconSize = 15;
        int startX;
        int startY;
        String frameImage;
        String iconImage;
        // Screens wider than 176 px use 20 px slots with 5 px gaps, which gives 6*20 + 5*5 = 145
        // px. Smaller screens use 16 px slots with 3 px gaps, which gives 6*16 + 5*3 = 111 px.
        if (Settings.screenWidth > 176) {
            startX = Settings.screenWidth - 145 >> 1;
            startY = Settings.screenHeight - 20 - 1;
            frameImage = "/tm/0.png";
            iconImage = "/tm/1.png";
        } else {
            btnSize = 16;
            slotGap = 3;
            startX = Settings.screenWidth - 111 >> 1;
            startY = Settings.screenHeight - 16 - 1;
            frameImage = "/ts/1.png";
            iconImage = "/ts/0.png";
            spacing = 2;
            iconSize = 12;
        }
        // The icon strip is shifted left by i * iconSize. For example, slot 2 on a wide screen
        // draws the strip 30 px left of its clip, which shows the third icon.
        for (int i = 0; i < 6; i++) {
            graphics.setClip(startX + i * (btnSize + slotGap), startY, btnSize, btnSize);
            MediaCache.getInstance().drawImageTemp(graphics, frameImage, startX + i * (btnSize + slotGap), startY, 20);
            // icons are a horizontal strip; shift it so the i-th icon shows through the clip
            graphics.setClip(startX + i * (btnSize + slotGap) + spacing, startY + spacing, iconSize, iconSize);
            MediaCache.getInstance().drawImageTemp(graphics, iconImage, startX + i * (btnSize + slotGap) + spacing - i * iconSize, startY + spacing, 20);
        }
        // The full-screen clip is restored for anything drawn after the toolbar.
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Draws the whole screen again through render, but only while subScreen is set.
     */
    public final void paintOverlay(Graphics graphics) {
        if (subScreen != null) {
            render(graphics);
        }
    }

    /**
     * Kind 1 sends 3042, and kind 3 sends 9014 plus 9006 when pets exist. Either way, an PetScreen
     * for kind and value is pushed and kept in the static alertBox.
     */
    private static void queueSwitch(byte kind, byte value) {
        if (kind == 1) {
            GameLauncher request;
            (request = new GameLauncher(3042)).start();
        } else if (kind == 3) {
            GameLauncher request;
            (request = new GameLauncher(9014)).start();
            if (GameState.getInstance().effectItems != null && GameState.getInstance().effectItems.size() > 0) {
                GameLauncher secondary;
                (secondary = new GameLauncher(9006)).start();
            }
        }
        alertBox = new PetScreen(kind, value);
        screenManager.pushPanel(alertBox);
    }

    /**
     * The map is resized to Settings' screen size and not to the arguments. width and height are
     * used only when passed on to subScreen.
     */
    public final void onPointer(int width, int height) {
        if (tileMap != null) {
            tileMap.resize(Settings.screenWidth, Settings.screenHeight);
            tileMap.centerCamera(GameState.cursor.getX(), GameState.cursor.getY(), true);
        }
        switch (currentState) {
            case 2:
                // The map state uses a full-screen area (888) and a 26x16 bottom-right corner
                // (999) that drawSprite treats as the right soft key.
                instance.hotspots = new HitArea[2];
                HitArea[] spots = instance.hotspots;
                HitArea first = new HitArea();
                spots[0] = first;
                first.id = 888;
                first.x = 0;
                first.y = 0;
                first.width = Settings.screenWidth;
                first.height = Settings.screenHeight;
                spots = instance.hotspots;
                HitArea second = new HitArea();
                spots[1] = second;
                second.id = 999;
                second.x = Settings.screenWidth - 27;
                second.y = Settings.screenHeight - 17;
                second.width = 26;
                second.height = 16;
                return;
            case 3:
                // In state 3, subScreen handles the resize and its hit areas become this screen's
                // areas.
                instance.subScreen.onPointer(width, height);
                instance.hotspots = instance.subScreen.getSprites();
                break;
            default:
                break;
        }
    }
}
