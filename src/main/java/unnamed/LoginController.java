/*
 * Turns the results of login, registration, password change, password recovery and server-list
 * requests into UI and follow-up requests. The results arrive through the ResponseListener and
 * GameListener callbacks. Handlers push message boxes and screens onto the shared GameCanvas,
 * switch between ConnectScreen and WorldScreen, and send further requests through StartGame's
 * screen and game loop. Most state lives in static fields of Settings, InputForm, WorldScreen and
 * ConnectScreen, plus the record stores "userName", "server", "tpuids" and "dswtpuids". The
 * constructor must run before any callback, since every handler reads the static display it sets.
 * The static alertShown flag lets the disconnect and error alerts appear once, until a successful
 * login result clears it.
 */
package unnamed;

import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import start.StartGame;

/**
 * Every callback here is final, so a subclass adds members but cannot change how these results are
 * handled.
 */
public abstract class LoginController implements ResponseListener, GameListener {

    /**
     * Shared by all instances; each constructor call overwrites it with the GameCanvas singleton.
     */
    protected static GameCanvas display;
    /**
     * Set when onText, onBack or onError raises its alert, and cleared only by a successful login
     * result in onToggle; while it is true those three handlers show nothing.
     */
    public static boolean alertShown;
    /**
     * Holds the account-bound notice built in onMessageSent, which has this object as its
     * listener.
     */
    private MessageBox pendingDialog;

    public LoginController() {
        display = GameCanvas.getInstance();
    }

    /**
     * Skipped while an alert is already up or while Settings.smallFont is still null; both soft
     * keys get the same kind -89 item.
     */
    public final void onText(String text) {
        if (!alertShown && Settings.smallFont != null) {
            MessageBox confirm = new MessageBox(null, text);
            confirm.softKeyMode = 5;
            ItemData2 itemData = new ItemData2();
            itemData.kind = -89;
            confirm.setSoftKeyOptions(itemData, itemData);
            display.pushPanel(confirm);
            alertShown = true;
        }
    }

    /**
     * Same alert as onText but with a fixed message saying the server closed and the user must log
     * in again; it also drops ConnectScreen's stored server list.
     */
    public final void onBack() {
        if (!alertShown && Settings.smallFont != null) {
            MessageBox confirm = new MessageBox(null, "服务器已关闭，请重新登录！");
            confirm.softKeyMode = 5;
            ItemData2 itemData = new ItemData2();
            itemData.kind = -89;
            confirm.setSoftKeyOptions(itemData, itemData);
            display.pushPanel(confirm);
            alertShown = true;
            ConnectScreen.getInstance().serverList = null;
        }
    }

    /**
     * The same "/C02"-prefixed text goes to chat channel 6 under the sender name meaning "system"
     * and to the message bar.
     */
    public final void onSelected(String s) {
        ChatScreen.getInstance().addMessage(6, 0L, "系统", -1L, null, -1L,
                "/C02" + s, (byte) -1);
        display.addBarMessage("/C02" + s, 2, (byte) 2);
    }

    /**
     * Record layout is a 2-byte big-endian name length, the name bytes, a 2-byte password length,
     * then the password bytes; e.g. name "ab" and password "xyz" give 9 bytes:
     * 0,2,'a','b',0,3,'x','y','z'. Lengths over 65535 keep only their low 16 bits.
     */
    private static void saveUserName() {
        byte[] accountName = InputForm.accountName.getBytes();
        byte[] accountPassword = InputForm.accountPassword.getBytes();
        byte[] record = new byte[4 + accountName.length + accountPassword.length];
        // Shifting right by 8 gives the high byte; the byte cast on the next line keeps only the
        // low byte.
        record[0] = (byte) (accountName.length >>> 8);
        record[1] = (byte) accountName.length;
        System.arraycopy(accountName, 0, record, 2, accountName.length);
        record[2 + accountName.length] = (byte) (accountPassword.length >>> 8);
        record[3 + accountName.length] = (byte) accountPassword.length;
        System.arraycopy(accountPassword, 0, record, 4 + accountName.length,
                accountPassword.length);
        // Stored under the record name "userName"; onToggle and onKey call this only after a
        // successful result, so a failed attempt never replaces the saved pair.
        RecordStoreUtil.saveRecord("userName", record);
    }

    /**
     * Handles the login result: a press of code 19 only bumps actionCounter, code 12 is success,
     * and every other code is a failure. A release with code 19 also lands in the failure branch
     * and shows "登录失败19".
     */
    public final void onToggle(boolean isPress, int keyCode) {
        if (isPress && (keyCode == 19)) {
            actionCounter++;
        } else {
            if (keyCode == 12) {
                // Clearing the flag here re-enables the one-shot alerts of onText, onBack and
                // onError for the new session.
                alertShown = false;
                display.removeFrom(0, true);
                WorldScreen.switchState((byte) 1);
                display.pushPanel(WorldScreen.getInstance());
                // The launcher's values are written in this order: the debugMode flag, the
                // selected tab byte, then the faceliftMode int.
                GameLauncher launcher = new GameLauncher(3019);
                launcher.setFlag(GameState.debugMode);
                launcher.setByte(Settings.selectedTab);
                launcher.setInt(SettingsMenu.faceliftMode);
                launcher.start();
                saveUserName();
                // loadingLines may still be null here, because only onCommand creates it; each
                // call appends one more dot as progress text.
                if (WorldScreen.loadingLines != null) {
                    WorldScreen.loadingLines[0] = (WorldScreen.loadingLines[0]
                            + ".");
                }
            } else {
                // Unknown codes keep the generic text plus the number, e.g. code 7 shows "登录失败7".
                display.popPanel();
                StartGame.getGameLoop().hideLoading();
                MessageBox confirm = null;
                String text = "登录失败" + keyCode;
                switch (keyCode) {
                    case 0:
                        text = "字符编码错误";
                        break;
                    case 1:
                        text = "数据访问超时";
                        break;
                    case 2:
                        text = "服务端异常";
                        break;
                    case 3:
                        text = "消息处理超时";
                        break;
                    case 5009:
                        text = "您输入的账号不存在，请重新输入!";
                        break;
                    case 5010:
                        text = "您输入的密码错误，请重新输入!";
                        break;
                    case 5011:
                        text = "该账号被封停";
                        break;
                    case 5012:
                        text = "账号正在游戏中！";
                        break;
                }
                // When the input form is on top it is reopened in mode 7 with the error as a
                // scrolling ticker; otherwise the error appears as a plain box.
                if (display.peekTop() instanceof InputForm) {
                    InputForm inputForm = InputForm.show((byte) 7);
                    inputForm.setTicker(new Ticker(text));
                    display.showDisplayable(inputForm);
                } else {
                    confirm = new MessageBox(null, text);
                    display.pushPanel(confirm);
                }

            }
        }
    }

    /**
     * Both arguments are ignored; any result reopens server selection.
     */
    public final void onResult(GameScreen gameScreen, byte cmd, byte keyCode) {
        ConnectScreen.openServerSelect();
    }

    /**
     * Only stores the URL and clears the canvas running flag; what follows is left to GameCanvas.
     */
    public final void onConfirm(String url, boolean confirm) {
        display.pendingUrl = url;
        display.running = false;
    }

    public final MIDlet getMidlet() {
        return StartGame.getInstance();
    }

    /**
     * Builds one menu item per variant, with the variant as its effect and its enabled flag as
     * visibility, and leaves items null when there are none. It scans the requirements for "szx"
     * and "result", then shows a box titled with the role name and the last "result" value as its
     * text.
     */
    public final void handleServerInfo(RoleData roleData) {
        ItemData2[] items = null;
        if (roleData.variants != null && roleData.variants.length > 0) {
            items = new ItemData2[roleData.variants.length];
            for (int i = 0; i < items.length; i++) {
                items[i] = new ItemData2();
                items[i].name = roleData.variants[i].label;
                items[i].kind = -388;
                items[i].effect = roleData.variants[i];
                items[i].visible = roleData.variants[i].enabled;
            }
        }
        String resultText = null;
        if (roleData.requirements != null) {
            for (int i = 0; i < roleData.requirements.length; i++) {
                StringPair pair = roleData.requirements[i];
                if (pair != null) {
                    if (pair.name.equals("szx")) {
                        // A non-numeric "szx" value is ignored and the wallet count stays
                        // unchanged.
                        try {
                            int value = Integer.parseInt(pair.value);
                            GameState.wallets[0].count = value;
                        } catch (Exception e) {
                        }
                    } else if ("result".equals(pair.name)) {
                        resultText = pair.value;
                    }
                }
            }
        }
        MessageBox box = new MessageBox(roleData.name, resultText, items, false, false);
        box.softKeyMode = 5;
        display.pushPanel(box);
    }

    /**
     * Builds items from the frames the same way as handleServerInfo, then walks every sound pair
     * twice: once by pair name (szx, REGISTER, wm, dfw, SCRIP:) and once by mapData.name
     * (DFW_SYNC, login_verify, userid_record). After the loop, login_switch and DFW_SYNC may send
     * a login request, and a plain box is shown only if no branch handled the command.
     */
    public final void handleCommand(MapData mapData) {
        ItemData2[] items = null;
        if (mapData.frames != null && mapData.frames.length > 0) {
            items = new ItemData2[mapData.frames.length];
            for (int i = 0; i < mapData.frames.length; i++) {
                items[i] = new ItemData2();
                items[i].name = mapData.frames[i].label;
                items[i].kind = -388;
                items[i].effect = mapData.frames[i];
                items[i].visible = mapData.frames[i].enabled;
            }
        }
        // Cleared by a REGISTER or dfw pair, by any non-null pair under login_verify or
        // userid_record, and by the login_switch and DFW_SYNC names after the loop.
        boolean showLogin = true;
        for (int i = 0; i < mapData.sounds.length; i++) {
            StringPair pair = mapData.sounds[i];
            if (pair != null) {
                if (pair.name.equals("szx")) {
                    try {
                        int value = Integer.parseInt(pair.value);
                        GameState.wallets[0].count = value;
                    } catch (NumberFormatException e) {
                    }
                } else if (pair.name.equals("REGISTER")) {
                    // A REGISTER pair replaces the fallback box with a MailScreen in mode 15
                    // showing the command's name and description, and stops the waiting indicator.
                    showLogin = false;
                    MailScreen mail = new MailScreen();
                    mail.setMode((byte) 15);
                    mail.showText(mapData.name, mapData.description);
                    mail.setCentered(false);
                    display.pushPanel(mail);
                    display.setWaiting(false);
                } else if (pair.name.equals("wm")) {
                    // Only the exact value "1" sets the flag; any other value clears it.
                    Settings.redrawNeeded = pair.value.equals("1");
                } else if (pair.name.equals("dfw")) {
                	showLogin = false;
                    // The dfw value is split on ';' into Settings.menuItems. Field 0 equal to "1"
                    // sets animating; fields 1 and 2 hold the login parameters later read by
                    // login_switch, DFW_SYNC and onIndex.
                    Settings.menuItems = UiDrawUtil.wrapText(Settings.smallFont, pair.value, ';', 1000);
                    Settings.animating = Settings.menuItems[0].equals("1");
                } else if (pair.name.startsWith("SCRIP:") && items != null) {
                    String[] scriptFields = UiDrawUtil.wrapText(Settings.smallFont, pair.name.substring(6), ',', 100000);
                    if (scriptFields != null && scriptFields.length == 5) {
                        ItemData effect = items[0].effect;
                        // Byte.parseByte accepts only -128 to 127; a bad field throws
                        // NumberFormatException, which nothing in this method catches.
                        effect.level = Byte.parseByte(scriptFields[0]);
                        effect.rarity = Byte.parseByte(scriptFields[1]);
                        effect.price = Integer.parseInt(scriptFields[2]);
                        effect.count = Integer.parseInt(scriptFields[3]);
                        effect.maxCount = Integer.parseInt(scriptFields[4]);
                        items[0].names = new String[2];
                        items[0].names[0] = pair.name;
                        items[0].names[1] = pair.value;
                    }
                }
                // This second check runs for every non-null pair, whatever its name matched above.
                if (mapData.name.equals("DFW_SYNC")) {
                    if (pair.name.startsWith("result")) {
                        // Both values are read after the loop: the result flag decides whether the
                        // DFW_SYNC check runs, and the tpuid value is compared against the
                        // "dswtpuids" store.
                        Settings.lowMemoryWarned = pair.value.equals("1");
                    } else if (pair.name.startsWith("tpuid")) {
                        Settings.lastError = pair.value;
                    }
                } else if (mapData.name.equals("login_verify")) {
                    showLogin = false;
                    if (pair.name.equals("result") && pair.value.equals("1")) {
                        String tpuid = Settings.lastError;
                        RecordStore rs = RecordStoreUtil.openStore("dswtpuids");
                        RecordStoreUtil.addRecord(rs, tpuid.getBytes());
                        RecordStoreUtil.closeStore(rs);
                        Settings.inMenu = true;
                    }
                } else if (mapData.name.equals("userid_record")) {
                    showLogin = false;
                    if (Settings.pendingKeys.size() > 0) {
                        StringPair existing = null;
                        boolean found = false;
                        for (int j = 0; j < Settings.pendingKeys.size(); j++) {
                            existing = (StringPair) Settings.pendingKeys.get(j);
                            if (existing.name.equals(pair.name)) {
                                found = true;
                                break;
                            }
                        }
                        if (found == false) {
                            Settings.pendingKeys.add(pair);
                            Settings.requestsPending = true;
                        }
                    } else {
                        Settings.pendingKeys.add(pair);
                        Settings.requestsPending = true;
                    }
                }
            }
        }
        // A redraw request takes priority and reloads the screen. Otherwise, when animating,
        // menuItems[1] is parsed: the text after ':' holds five comma-separated integers for type,
        // action, code, argument and flag. E.g. "x:1,2,30,4,5" sends sendLogin(1, 2, 30, 4, 5)
        // with no extra values.
        if (mapData.name.equals("login_switch")) {
            showLogin = false;
            if (Settings.redrawNeeded) {
                StartGame.getScreen().reload();
            } else if (Settings.animating && !Settings.redrawNeeded) {
                String loginParam = Settings.menuItems[1];
                String[] param = UiDrawUtil.wrapText(Settings.smallFont, loginParam, ':', 1000);
                String[] fields = UiDrawUtil.wrapText(Settings.smallFont, param[1],
                        ',', 1000);
                int loginType = Integer.parseInt(fields[0]);
                int loginAction = Integer.parseInt(fields[1]);
                int loginCode = Integer.parseInt(fields[2]);
                int loginArg = Integer.parseInt(fields[3]);
                int loginFlag = Integer.parseInt(fields[4]);
                StringPair[] values = new StringPair[0];
                StartGame.getScreen().sendLogin((byte) loginType, (byte) loginAction, loginCode, loginArg, loginFlag,
                        values);
            }
        } else if (mapData.name.equals("DFW_SYNC")) {
            showLogin = false;
            if (Settings.lowMemoryWarned) {
                byte[][] records = RecordStoreUtil.readAllRecords("dswtpuids");
                String[] tpuids = null;
                boolean known = false;
                if (records != null) {
                    tpuids = new String[records.length];
                    // The loop keeps scanning after a match; only the boolean result is used.
                    for (int i = 0; i < tpuids.length; i++) {
                        tpuids[i] = new String(records[i]);
                        if (Settings.lastError.equals(tpuids[i])) {
                            known = true;
                        }
                    }
                }
                if (known) {
                    Settings.inMenu = true;
                } else {
                    String loginParam = Settings.menuItems[2];
                    String[] param = UiDrawUtil.wrapText(Settings.smallFont,
                            loginParam, ':', 1000);
                    String[] fields = UiDrawUtil.wrapText(Settings.smallFont,
                            param[1], ',', 1000);
                    int loginType = Integer.parseInt(fields[0]);
                    int loginAction = Integer.parseInt(fields[1]);
                    int loginCode = Integer.parseInt(fields[2]);
                    int loginArg = Integer.parseInt(fields[3]);
                    int loginFlag = Integer.parseInt(fields[4]);
                    StringPair[] values = new StringPair[1];
                    values[0] = new StringPair();
                    values[0].name = "verify";
                    values[0].value = "1";
                    StartGame.getScreen().sendLogin((byte) loginType, (byte) loginAction, loginCode, loginArg, loginFlag,
                            values);
                }
            }
        }

        // Fallback display: no items gives a plain box, exactly two items become the two soft
        // keys, and any other count becomes a selectable list.
        if (showLogin) {
            MessageBox box = null;
            if (items == null) {
                box = new MessageBox(mapData.name, mapData.description);
            } else if (items.length == 2) {
                box = new MessageBox(mapData.name, mapData.description);
                box.setSoftKeyOptions(items[0], items[1]);
            } else {
                box = new MessageBox(mapData.name, mapData.description, items, false, false);
            }
            box.softKeyMode = 5;
            display.pushPanel(box);
        }
    }

    /**
     * Stores the task data for InputForm. A hint starting with "CARDTYPE:" fills the menu titles
     * (name split on ':') and options (value split on ';'); one starting with "MONEYTYPE:" fills
     * the labels and values the same way. A later hint with the same prefix overwrites the earlier
     * one. Either prefix opens the form in mode 23, otherwise in mode -1.
     */
    public final void onCardInfo(TaskData taskData) {
        // 隐藏加载界面
        GameCanvas.getInstance().setWaiting(false);
        boolean hasCardType = false;
        InputForm.menuData = taskData;
        if (taskData.hints != null && taskData.hints.length > 0) {
            StringPair hint = null;
            for (int i = 0; i < taskData.hints.length; i++) {
                hint = taskData.hints[i];
                if (hint.name.startsWith("CARDTYPE:")) {
                    InputForm.menuTitles = UiDrawUtil.wrapText(Settings.smallFont,
                            hint.name, ':', 1000);
                    InputForm.menuOptions = UiDrawUtil.wrapText(Settings.smallFont,
                            hint.value, ';', 1000);
                    hasCardType = true;
                } else if (hint.name.startsWith("MONEYTYPE:")) {
                    InputForm.menuLabels = UiDrawUtil.wrapText(Settings.smallFont,
                            hint.name, ':', 1000);
                    InputForm.menuValues = UiDrawUtil.wrapText(Settings.smallFont,
                            hint.value, ';', 1000);
                    hasCardType = true;
                }
            }
        }
        if (hasCardType) {
            display.showDisplayable(InputForm.show((byte) 23));
        } else {
            display.showDisplayable(InputForm.show((byte) -1));
        }
    }

    /**
     * Shows the status text meaning "fetching server list" and sends a keep-alive through the game
     * loop.
     */
    public final void onStart() {
        ConnectScreen.statusText = "正在获取服务器列表";
        StartGame.getGameLoop().sendKeepAlive();
    }

    /**
     * Builds the server list shown by ConnectScreen. It holds up to three sections, each led by a
     * header entry: the last-used server, the recommended servers, then all servers. Every server
     * entry gets a load tag appended to its name.
     */
    public final void onItemsLoaded(NamedValue[] values) {
        ItemList itemList = new ItemList("");
        ItemData2[] items = new ItemData2[values.length];
        boolean containDefaultServer = false;
        ObjectList recommended = new ObjectList();
        ItemData2 defaultServer = new ItemData2();
        for (int i = 0; i < items.length; i++) {
            items[i] = new ItemData2();
            items[i].name = values[i].getTitle();
            items[i].tag = values[i].getName();
            items[i].mp = values[i].getId();
            String keyword = "tj";
            String str1 = items[i].name;
            int index = str1.indexOf(",");
            // 是否包含tj
            if (index > 0 && str1.substring(index + 1, str1.length()).indexOf(keyword) >= 0) {
                if (items[i].name.indexOf(",") > 0) {
                    items[i].name = items[i].name.substring(0, items[i].name.indexOf(","));
                }
                recommended.add(items[i]);
            }
            // The load tag depends on getCurrent(): above 1000 is "busy", above 500 "lively",
            // above 300 "good", and anything else "recommended". E.g. 600 appends the "热闹" tag.
            // Recommended entries are the same objects, so they show the tag too.
            items[i].name = (items[i].name + ((values[i].getCurrent() > 1000) ? (
                    "[/C22繁忙/C88]") : ((values[i].getCurrent() > 500) ? (
                    "[/C21热闹/C88]") : ((values[i].getCurrent() > 300) ? (
                    "[/C20良好/C88]") : "[/C19推荐/C88]"))));
            // The last-used server is matched on both the tag saved in Settings.currentTitle and
            // the number in Settings.pageIndex, which onClose writes; if several match, the last
            // one wins.
            if (Settings.currentTitle != null && Settings.currentTitle.equals(items[i].tag)) {
                if (Settings.pageIndex == items[i].mp) {
                    containDefaultServer = true;
                    defaultServer = items[i];
                }
            }
        }
        // Each section counts its header plus its entries. E.g. 5 servers with 2 recommended and a
        // last-used match give 2 + 3 + 6 = 11 slots. The last-used and recommended entries also
        // appear again in the full list.
        int totalItems = 0 + (containDefaultServer ? 2 : 0);
        totalItems += (recommended.size() > 0 ? recommended.size() + 1 : 0);
        if (items.length > 0) {
            totalItems += (items.length > 0 ? items.length + 1 : 0);
        }
        ItemData2[] entries = new ItemData2[totalItems];
        int pos = 0;
        if (containDefaultServer) {
            entries[0] = new ItemData2();
            // Header rows carry page -1 and only a name.
            entries[0].page = -1;
            entries[0].name = "上次登陆服务器";
            pos += 1;
            entries[1] = defaultServer;
            pos += 1;
        }
        //是否有推荐服务器
        if (recommended.size() > 0) {
            entries[pos] = new ItemData2();
            entries[pos].page = -1;
            entries[pos].name = "推荐服务器";
            for (int i = 0; i < recommended.size(); i++) {
                pos += 1;
                entries[pos] = (ItemData2) recommended.get(i);
            }
            pos += 1;
        }
        // 全部服务器。
        if (items.length > 0) {
            entries[pos] = new ItemData2();
            entries[pos].page = -1;
            entries[pos].name = "服务器列表";
            for (int i = 0; i < items.length; i++) {
                pos += 1;
                entries[pos] = items[i];
            }
        }
        itemList.setItems(entries);
        ConnectScreen.getInstance().serverList = itemList;
        ConnectScreen.getInstance().setState((byte) 2);
        // The flag is cleared first, so the MailScreen server picker opens only once per setting
        // of the flag.
        if (InputForm.unusedFlag) {
            InputForm.unusedFlag = false;
            MailScreen mail = new MailScreen();
            mail.setMode((byte) 1);
            mail.open("请选择服务器", itemList);
            mail.setCentered(true);
            display.pushPanel(mail);
        }
    }

    /**
     * Raised only by a press of code 19 in onToggle; as a byte it wraps to negative after 127.
     */
    private static byte actionCounter;

    /**
     * Applies a batch of actor updates: walkDir 1 adds or moves a type-0 actor, and walkDir 2
     * removes the object if it is found. Type-0 updates are skipped in debug mode or when the id
     * equals getServerTime().
     */
    public final void onOptionsChanged(OtherRoleWalkData[] walkDatas) {
        GameLauncher gameLauncher = null;
        for (int i = 0; i < walkDatas.length; i++) {
            byte type = walkDatas[i].roleType;
            long id = walkDatas[i].walkTime;
            byte dir = walkDatas[i].walkDir;
            Widget object = WorldScreen.getInstance().findObject(type, id);
            switch (dir) {
                case 1:
                    switch (type) {
                        case 0:
                            if (!GameState.debugMode && id != GameState.getInstance().getServerTime()) {
                                MapActor mapActor = null;
                                if (object == null) {
                                    mapActor = new MapActor();
                                    mapActor.id = id;
                                    mapActor.setPosition(walkDatas[i].walkX, walkDatas[i].walkY);
                                    mapActor.colorIndex = walkDatas[i].speed;
                                    WorldScreen.getInstance().addObject(mapActor);
                                    // A single launcher collects every new actor as a repeating
                                    // flag true, byte 0, long id group. After the loop a final
                                    // false flag ends the list; e.g. two new actors write
                                    // true,0,id1,true,0,id2,false.
                                    if (gameLauncher == null) {
                                        gameLauncher = new GameLauncher(1026);
                                    }
                                    gameLauncher.setFlag(true);
                                    gameLauncher.setByte((byte) 0);
                                    gameLauncher.setLong(id);
                                } else {
                                    mapActor = (MapActor) object;
                                    // Actors currently following something keep their path; only
                                    // free actors are retargeted and get the new speed.
                                    if (!mapActor.following) {
                                        mapActor.setTarget(walkDatas[i].walkX,
                                                walkDatas[i].walkY);
                                        mapActor.colorIndex = walkDatas[i].speed;
                                    }
                                }
                            }
                            break;
                    }
                    break;
                case 2:
                    if (object != null) {
                        WorldScreen.getInstance().removeObject(object);
                    }
                    break;
            }
        }
        if (gameLauncher != null) {
            gameLauncher.setFlag(false);
            gameLauncher.start();
        }
    }

    /**
     * Always sends the device IMEI request first, using "NULL" when the IMEI is null or empty.
     * Then, for status 0, it either sends the menuItems[1] login (same format as in handleCommand)
     * when animating, or sets inMenu.
     */
    public final void onIndex(byte status) {
        StringPair[] dataResources = new StringPair[1];
        dataResources[0] = new StringPair();
        dataResources[0].name = "IMEI";
        if (DeviceInfo.imei == null || DeviceInfo.imei.equals("")) {
            dataResources[0].value = "NULL";
        } else {
            dataResources[0].value = DeviceInfo.imei;
        }
        StartGame.getScreen().sendLogin((byte) 0, (byte) 3, 10, 1, 1, dataResources);
        if (status == 0) {
            if (Settings.animating) {
                String loginParam = Settings.menuItems[1];
                String[] param = UiDrawUtil.wrapText(Settings.smallFont,
                        loginParam, ':', 1000);
                String[] fields = UiDrawUtil.wrapText(Settings.smallFont,
                        param[1], ',', 1000);
                int loginType = Integer.parseInt(fields[0]);
                int loginAction = Integer.parseInt(fields[1]);
                int loginCode = Integer.parseInt(fields[2]);
                int loginArg = Integer.parseInt(fields[3]);
                int loginFlag = Integer.parseInt(fields[4]);
                StringPair[] values = new StringPair[0];
                StartGame.getScreen().sendLogin((byte) loginType, (byte) loginAction, loginCode, loginArg, loginFlag,
                        values);
            } else {
                Settings.inMenu = true;
            }
        }
    }

    /**
     * Handles the registration result: codes 6 and 14 are success, and either way the submitted
     * credentials become the current ones. A new account connects straight away; otherwise a
     * notice shows the account and initial password.
     */
    public final void onMessageSent(boolean isNew, int keyCode,
            String accountName, String accountPassword) {
        if (keyCode == 6 || keyCode == 14) {
            InputForm.accountName = accountName;
            InputForm.accountPassword = accountPassword;
            if (isNew) {
                WorldScreen.loadingLines[0] = "正在连接服务器";
                Settings.isPaused = true;
                // Index 1 is the first entry after the first header: the last-used server if there
                // is one, else the first recommended or first listed server. It needs a list of at
                // least two entries.
                MailScreen.chosenEntry = ConnectScreen.getInstance().serverList.getItems()[1];
                StartGame.getGameLoop().sendRecord(new NamedValue(
                        MailScreen.chosenEntry.tag, MailScreen.chosenEntry.mp));
            } else {
                display.setWaiting(false);
                pendingDialog = new MessageBox(null, "您的账号是" + accountName + "，您的初始密码是"
                        + accountPassword + "，已为你绑定，下次可自动登录。您可以去NPC密码修改处修改密码，并填写密码保护问题。");
                ItemData2 itemData = new ItemData2();
                itemData.name = "";
                pendingDialog.setSoftKeyOptions(itemData, null);
                pendingDialog.setListener(this);
                display.pushPanel(pendingDialog);
            }
        } else {
            // Unknown codes keep the generic "注册失败" text plus the number; the registration form's
            // focus is reset to its first field.
            String text = "注册失败" + keyCode;
            switch (keyCode) {
                case 0:
                    text = "字符编码错误";
                    break;
                case 1:
                    text = "数据访问超时";
                    break;
                case 2:
                    text = "服务端异常";
                    break;
                case 3:
                    text = "消息处理超时";
                    break;
                case 5001:
                    text = "账号已经被使用，请重新输入！";
                    break;
                case 5002:
                    text = "性别取值不合法";
                    break;
                case 5003:
                    text = "密码长度不符合要求（6-14个字符），请重新输入！";
                    break;
                case 5004:
                    text = "身份证号码不符合要求";
                    break;
                case 5005:
                    text = "手机号码不符合要求";
                    break;
                case 5006:
                    text = "Email地址不合法";
                    break;
                case 5007:
                    text = "账号长度不符合要求（4-16个字符），请重新输入！";
                    break;
                default:
            }

            RegisterAccountForm.getInstance().focusIndex = 0;
            display.setWaiting(false);

            MessageBox messageBox = new MessageBox(null, text);
            display.pushPanel(messageBox);
        }
        // Cleared on both the success and the failure path so another password request can be
        // sent.
        InputForm.passwordBusy = false;
    }

    /**
     * Handles the password-change result: codes 2 and 20 are success. Code 20 also sends the
     * PLAYERNAME request and code 2 starts launcher 3043. Both then save the login account and new
     * password as the stored credentials.
     */
    public final void onKey(int cmd) {
        display.setWaiting(false);
        MessageBox confirm = new MessageBox();
        if (cmd == 2 || cmd == 20) {
            if (cmd == 20) {
                StringPair[] dataResources = new StringPair[1];
                dataResources[0] = new StringPair();
                dataResources[0].name = "PLAYERNAME";
                dataResources[0].value = InputForm.loginAccount;
                StartGame.getScreen().sendLogin((byte) 0, (byte) 3, 13, 13, 1, dataResources);
            } else {
                GameLauncher launcher = new GameLauncher(3043);
                launcher.start();
            }
            display.popPanel();
            confirm.setContent(null, "密码修改成功!");
            display.pushPanel(confirm);
            InputForm.accountName = InputForm.loginAccount;
            InputForm.accountPassword = InputForm.newPassword;
            saveUserName();
        } else {
            String text = "密码修改失败" + cmd;
            switch (cmd) {
                case 0:
                    text = "字符编码错误";
                    break;
                case 1:
                    text = "数据访问超时";
                    break;
                case 2:
                    text = "服务端异常";
                    break;
                case 3:
                    text = "消息处理超时";
                    break;
                case 5003:
                    text = "密码长度不符合要求（6-14个字符）或密码字段和密码确认字段不匹配，请重新输入!";
                    break;
                case 5009:
                    text = "您输入的账号不存在，请重新输入!";
                    break;
                case 5010:
                    text = "您输入的旧密码错误，请重新输入!";
                    break;
            }
            // On failure the text appears only as a ticker on an input form at the top; with any
            // other panel on top nothing is shown.
            if (display.peekTop() instanceof InputForm) {
                InputForm inputForm = (InputForm) display.peekTop();
                inputForm.showTicker(text);
            }
        }
        InputForm.passwordBusy = false;
    }

    /**
     * Handles the recovery result: code 8 is success. The left soft key's item holds the account
     * in tag and the recovered password in extra, with kind -90.
     */
    public final void onRecordAdded(int code, String id, String accountId) {
        display.setWaiting(false);
        MessageBox confirm = new MessageBox();
        if (code == 8) {
            display.popPanel();
            confirm.setContent(
                    null,
                    "取回密码成功，您的账号是" + accountId + "，密码是" + id
                    + "，您可以在游戏中的修改密码NPC处进行修改。（左软键确认登录游戏）!");
            ItemData2 itemData = new ItemData2();
            itemData.name = "";
            itemData.tag = accountId;
            itemData.extra = id;
            itemData.kind = -90;
            confirm.setSoftKeyOptions(itemData, new ItemData2());
            confirm.softKeyMode = 5;
            display.pushPanel(confirm);
        } else {
            String text = "取回密码失败" + code;
            switch (code) {
                case 0:
                    text = "字符编码错误";
                    break;
                case 1:
                    text = "数据访问超时";
                    break;
                case 2:
                    text = "服务端异常";
                    break;
                case 3:
                    text = "消息处理超时";
                    break;
                case 5007:
                    text = "对不起，查询的账号不存在或拼写错误，请重新输入";
                    break;
                case 5008:
                    text = "对不起，密保答案错误，请重新输入";
                    break;
            }
            if (display.peekTop() instanceof InputForm) {
                InputForm inputForm = (InputForm) display.peekTop();
                inputForm.showTicker(text);
            }
        }
        // Cleared on every path so another recovery request can be sent.
        InputForm.recoverySent = false;
    }

    /**
     * Returns every record of the "tpuids" store as a string in stored order, or null when the
     * store read returns null.
     */
    public final String[] getLabels() {
        byte[][] records = RecordStoreUtil.readAllRecords("tpuids");
        String[] labels = null;
        if (records == null) {
            return null;
        }
        labels = new String[records.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new String(records[i]);
        }
        return labels;
    }

    public final void onMessage(String msg) {
        //记录需要的数据
        RecordStore rs = RecordStoreUtil.openStore("tpuids");
        // Each call appends a new record; duplicates are not checked.
        RecordStoreUtil.addRecord(rs, msg.getBytes());
        RecordStoreUtil.closeStore(rs);
    }

    /**
     * Code 15 with groups shows each old account and password as a selectable item of kind -90 and
     * returns early. Code 15 with none shows a text telling the user no old account exists. Other
     * codes map to an error text, or to the generic text plus the number.
     */
    public final void onListLoaded(int code, StringPair[] groups) {
        MessageBox confirm = null;
        if (code == 15) {
            if (groups.length > 0) {
                ItemData2[] items = new ItemData2[groups.length];
                for (int i = 0; i < items.length; i++) {
                    items[i] = new ItemData2();
                    items[i].name = "账号："
                            + groups[i].name + " 密码："
                            + groups[i].value;
                    items[i].tag = groups[i].name;
                    items[i].extra = groups[i].value;
                    items[i].kind = -90;
                }
                confirm = new MessageBox(null, null, items, false, false);
                confirm.setCentered(false);
                confirm.softKeyMode = 5;
                display.pushPanel(confirm);
                return;
            } else {
                String text = "没有旧账号，若您确实有账号进行游戏，请联系客服4001234567申诉取回。";
                confirm = new MessageBox(null, text);
            }
        } else {
            confirm = new MessageBox();
            switch (code) {
                case 0:
                    confirm.setContent(null, "字符编码错误");
                    break;
                case 1:
                    confirm.setContent(null, "数据访问超时");
                    break;
                case 2:
                    confirm.setContent(null, "服务端异常");
                    break;
                default:
                    confirm.setContent(null, "找不到旧账号数据" + code);
                    break;
            }
        }
        display.pushPanel(confirm);
    }

    /**
     * Called once the server is reached. Unless input is pending, the chosen server is saved as a
     * 4-byte big-endian pageIndex followed by the tag bytes; e.g. pageIndex 258 writes 0,0,1,2
     * first. It then shows WorldScreen and sends the stored account and password.
     */
    public final void onClose() {
        display.setWaiting(false);
        if (!Settings.hasPendingInput) {
            Settings.currentTitle = MailScreen.chosenEntry.tag;
            Settings.pageIndex = MailScreen.chosenEntry.mp;
            byte[] bytes = Settings.currentTitle.getBytes();
            byte[] record = new byte[4 + bytes.length];
            System.arraycopy(bytes, 0, record, 4, bytes.length);
            record[0] = (byte) (Settings.pageIndex >>> 24);
            record[1] = (byte) (Settings.pageIndex >>> 16);
            record[2] = (byte) (Settings.pageIndex >>> 8);
            record[3] = (byte) Settings.pageIndex;
            RecordStoreUtil.saveRecord("server", record);
        }
        display.removeFrom(1, true);
        WorldScreen.switchState((byte) 1);
        // WorldScreen is pushed only if it is not already on top, so it never sits twice in a row.
        if (display.peekTop() != WorldScreen.getInstance()) {
            display.pushPanel(WorldScreen.getInstance());
        }
        // The loading text is replaced only in these two cases; a dot is appended to it every
        // time.
        if (Settings.isPaused || Settings.hasPendingInput) {
            WorldScreen.loadingLines[0] = "登录账号";
        }
        StartGame.getGameLoop().sendRequest(InputForm.accountName,
                InputForm.accountPassword);
        WorldScreen.loadingLines[0] = (WorldScreen.loadingLines[0] + ".");

    }

    /**
     * Ignored while a game is running; state 1 shows the connecting text and state 2 turns on the
     * waiting indicator.
     */
    public final void onStateChanged(boolean isGameing, byte state) {
        if (isGameing) {
            return;
        }
        if (state == 1) {
            ConnectScreen.statusText = "正在连接服务器";
        } else if (state == 2) {
            display.setWaiting(true);
        }
    }

    /**
     * In state 1, cmd 0 shows the version-check text; any other cmd shows a connection error with
     * both soft keys of kind -88, and cmd 2 picks the "no network" wording. State 2 handles the
     * connect outcome below.
     */
    public final void onCommand(byte cmd, byte state) {
        if (state == 1) {
            if (cmd == 0) {
                ConnectScreen.statusText = "正在验证版本号";
            } else {
                MessageBox confirm_ = new MessageBox();
                String text = null;
                if (cmd == 2) {
                    text = "未能连接到网络";
                } else {
                    text = "连接服务器失败，请稍候再试";
                }
                confirm_.setContent(null, text);
                ItemData2 left = new ItemData2();
                left.kind = -88;
                ItemData2 right = new ItemData2();
                right.kind = -88;
                confirm_.setSoftKeyOptions(left, right);
                display.pushPanel(confirm_);
            }
        } else if (state == 2) {
            // cmd 0 is success: it switches to WorldScreen and creates loadingLines when missing,
            // so later dot-appending has an array to use.
            if (cmd == 0) {
                display.setWaiting(false);
                WorldScreen.switchState((byte) 1);
                if (display.peekTop() != WorldScreen.getInstance()) {
                    display.pushPanel(WorldScreen.getInstance());
                }
                if (WorldScreen.loadingLines == null) {
                    WorldScreen.loadingLines = new String[1];
                }
                WorldScreen.loadingLines[0] = "正在获取角色列表";
            } else if (cmd == 5) {
                // cmd 5 only counts a retry and changes nothing on screen.
                retryCount++;
            } else {
                display.setWaiting(false);
                if (Settings.hasPendingInput) {
                    ConnectScreen.openServerSelect();
                }
                String text = "连接服务器失败";
                if (cmd == 2) {
                    MessageBox confirm_ = new MessageBox(null, "未能连接到网络");
                    display.pushPanel(confirm_);
                } else {
                    MessageBox confirm_ = new MessageBox(null, text);
                    display.pushPanel(confirm_);
                }
            }
        }
    }

    /**
     * Raised only by cmd 5 in state 2 of onCommand; as a byte it wraps after 127.
     */
    private static byte retryCount;

    /**
     * State 0 is ignored. Other states append the code to the text, e.g. state 5 adds "(错误码5)".
     * With state_ 2, state 8 reports a login elsewhere and any other state offers a reconnect,
     * with a kind -91 left key and a kind -89 right key. With state_ 1 the user is told to restart
     * the client.
     */
    public final void onError(byte state, byte state_, Exception ex) {
        if (state == 0) {
            return;
        }
        String error = "(错误码" + state + ")";
        if (!alertShown && Settings.smallFont != null) {
            if (state_ == 2) {
                if (state == 8) {
                    MessageBox confirm = new MessageBox(null, "您的账号在别处登录。");
                    confirm.softKeyMode = 5;
                    ItemData2 itemData = new ItemData2();
                    itemData.kind = -89;
                    ItemData2 itemData2 = new ItemData2();
                    itemData2.kind = -89;
                    confirm.setSoftKeyOptions(itemData, itemData2);
                    display.pushPanel(confirm);
                } else {
                    MessageBox confirm = new MessageBox(null, "与服务器断开连接，是否重新连接服务器？"
                            + error);
                    confirm.softKeyMode = 5;
                    ItemData2 itemData = new ItemData2();
                    itemData.kind = -91;
                    ItemData2 itemData2 = new ItemData2();
                    itemData2.kind = -89;
                    confirm.setSoftKeyOptions(itemData, itemData2);
                    display.pushPanel(confirm);
                }
            } else {
                if (state_ == 1) {
                    MessageBox confirm = new MessageBox(null, "与FE服务器断开，请重新开启客户端！"
                            + error);
                    confirm.softKeyMode = 5;
                    ItemData2 itemData = new ItemData2();
                    itemData.kind = -88;
                    confirm.setSoftKeyOptions(itemData, itemData);
                    display.pushPanel(confirm);
                }
            }
            // Set even when state_ is neither 1 nor 2 and nothing was shown, which still blocks
            // later alerts until the next successful login.
            alertShown = true;
        }
    }
}
