/*
 * Dispatches each decoded server message by its numeric id to the client's screens and shared game
 * state. onRequest reads the id first and clears the canvas's waiting flag when that id equals the
 * one stored by setPendingId. It then switches on the id: each case reads its fields from the
 * InputMessage in a fixed order and either rewrites static state in GameState, WorldScreen,
 * MailScreen, Settings or ItemPanel, or builds a MessageBox, MailScreen or ItemPanel and pushes it
 * onto the inherited display stack. Ids without a case go to a PacketHandler. applyRecordUpdate
 * decodes one item record for case 5001 and for callers that pass a panel, and formatTitle,
 * formatDetail and toImagePath turn records and names into display strings.
 */
package unnamed;

import java.io.IOException;

import start.StartGame;

/**
 * Instances hold only the fallback handler. pendingId is static, so every instance shares one
 * awaited id. display is not declared here and comes from LoginController.
 */
public final class ServerMessageHandler extends LoginController {

    // Message id whose arrival ends the waiting state of the canvas
    private static int pendingId = Integer.MIN_VALUE;

    /**
     * Gets every id the switch does not name, together with that id. The switch reads no fields
     * before delegating, so the fallback sees the message exactly as getMsgId left it.
     */
    private PacketHandler fallbackHandler = new PacketHandler();

    /**
     * Every case reads fields in the exact order the server wrote them, so adding, dropping or
     * moving one read misaligns every later field of that message. Any exception, whether from a
     * short message, a cast of the top panel to the wrong type or an out-of-range index, reaches
     * the catch at the end and silently ends handling. State that was changed before the exception
     * stays changed.
     */
    public final void onRequest(InputMessage message) {
        try {
            int msgId = message.getMsgId();
            // The check runs before dispatch, so the wait also ends for ids handled by the
            // fallback and for cases that later fail partway.
            if (ServerMessageHandler.pendingId == msgId) {
                GameCanvas.getInstance().setWaiting(false);
            }
            switch (msgId) {
                // The media cache reads the rest of the message itself, so its entry layout is
                // defined there and not here.
                case 1004:
                    MediaCache.getInstance().readEntries(message);
                    return;
                // WorldScreen keeps one shared item panel. It is reloaded every time but pushed
                // only when it is not already on top, so repeated 1019 messages refresh it in
                // place instead of stacking copies.
                case 1019:
                    WorldScreen.getInstance().itemPanel.load(message);
                    if (display.peekTop() != WorldScreen.getInstance().itemPanel) {
                        display.pushPanel(WorldScreen.getInstance().itemPanel);
                    }
                    return;
                case 1032: {
                    int x;
                    // The first int doubles as a selector. A value of 0 or more is the x of a move
                    // target, and a y int follows. A negative value means a text string follows
                    // and is shown in a box; for example, -1 followed by a string shows that
                    // string and moves nothing.
                    if ((x = message.readInt()) >= 0) {
                        int y = message.readInt();
                        WorldScreen.getInstance().moveTo(x, y);
                        return;
                    }
                    MessageBox box = new MessageBox(null, message.readString());
                    display.pushPanel(box);
                    return;
                }
                // Builds a ranking list. Each record becomes an ItemData2 whose id is the player
                // id and whose name is one composed display line, and the list is then shown in a
                // MailScreen set to mode 11.
                case 1034: {
                    String title = message.readString();
                    // count is a signed byte, so a value above 127 arrives negative and the loop
                    // adds no entries.
                    byte count = message.readByte();
                    ObjectList entries = new ObjectList();
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < count; i++) {
                        long playerId = message.readLong();
                        byte gender = message.readByte();
                        String name = message.readString();
                        short level = message.readShort();
                        byte jobId = message.readByte();
                        int merit = message.readInt();
                        ItemData2 entry;
                        (entry = new ItemData2()).id = playerId;
                        // One buffer is reused for every entry and emptied here. Each name is
                        // copied out by toString before the next entry clears the buffer, so
                        // earlier names are not affected.
                        buffer.delete(0, buffer.length());
                        // The rank printed is i + 1, so the first record read is rank 1. A gender
                        // byte of 1 picks one fixed label and any other value picks the other.
                        buffer.append(new StringBuffer().append("\u7b2c").append(i + 1).append("\u540d ").toString());
                        buffer.append(gender == 1 ? "[\u7537] " : "[\u5973] ");
                        buffer.append(name);
                        // The job label is the tag of the first GameState.altItems entry whose
                        // shape equals jobId. That table is rebuilt by case 3019. When nothing
                        // matches, no bracketed label is appended.
                        for (int j = 0; j < GameState.altItems.length; j++) {
                            if (GameState.altItems[j].shape == jobId) {
                                buffer.append(new StringBuffer().append('[').append(GameState.altItems[j].tag).append(']').toString());
                                break;
                            }
                        }
                        // Level and merit follow the name and job label, each after fixed text.
                        // For example, level 40 appends "  LV40".
                        buffer.append(new StringBuffer().append("  LV").append(level).toString());
                        buffer.append(new StringBuffer().append("  \u6b66\u52cb").append(merit).toString());
                        entry.name = buffer.toString();
                        entries.add(entry);
                    }
                    ItemList list;
                    (list = new ItemList(null)).setProvider(entries);
                    MailScreen screen;
                    (screen = new MailScreen()).setMode((byte) 11);
                    screen.open(title, list);
                    display.pushPanel(screen);
                    return;
                }
                // Asks the game loop to restart. A failure there is caught by the inner catch, so
                // it returns quietly without reaching the outer handler.
                case 1040:
                    try {
                        StartGame.getGameLoop().restartGame();
                        return;
                    } catch (Exception e) {
                        return;
                    }
                // This guild-battle style ranking uses an int count and short levels, while 7413
                // reads and drops a long first and reads int levels. Rank is the 1-based position
                // narrowed to a byte, so position 128 is stored as -128.
                case 1041: {
                    ObjectList entries = new ObjectList();
                    int count = message.readInt();
                    for (int i = 0; i < count; i++) {
                        ItemData2 entry;
                        (entry = new ItemData2()).rank = (byte) (i + 1);
                        entry.id = message.readLong();
                        entry.name = message.readString();
                        entry.level = message.readShort();
                        entries.add(entry);
                    }
                    ItemList list;
                    (list = new ItemList(null)).setProvider(entries);
                    MailScreen screen;
                    (screen = new MailScreen()).setMode((byte) 22);
                    // The list is shown in a MailScreen set to mode 22, under a fixed title.
                    screen.open("\u516c\u4f1a\u6218\u6392\u884c\u699c", list);
                    display.pushPanel(screen);
                    return;
                }
                // Shows a numbered choice dialog that times out. The waiting flag is cleared here
                // regardless of pendingId, and title and text come before the option count.
                case 1043: {
                    display.setWaiting(false);
                    String title = message.readString();
                    String text = message.readString();
                    // The option count is a signed byte. Each option is named with its 1-based
                    // number, a period and the string read, so the second option "X" becomes
                    // "2.X". Each gets kind -93, and the next string is stored as its tag.
                    ItemData2[] options = new ItemData2[message.readByte()];
                    for (int i = 0; i < options.length; i++) {
                        options[i] = new ItemData2();
                        options[i].name = new StringBuffer().append(i + 1).append(".").append(message.readString()).toString();
                        options[i].kind = -93;
                        options[i].tag = message.readString();
                        options[i].visible = false;
                    }
                    MessageBox box;
                    (box = new MessageBox(title, text, options, true, false)).setSoftKeyMode((byte) 5);
                    // The trailing short is multiplied by ten in int arithmetic and narrowed back
                    // to a short for the duration argument, so 3 gives 30. A value of 3277 gives
                    // 32770, which wraps to -32766.
                    display.pushDialog(box, (short) (message.readShort() * 10));
                    return;
                }
                // Nothing is read from the message; the input form is shown in mode 17.
                case 1104:
                    display.showDisplayable(InputForm.show((byte) 17));
                    return;
                // Generic server-built dialog. The first byte picks a plain box (0), an option
                // list (1) or a number input (2). Kinds 0 and 1 share the trailing delay read and
                // push at the end. Kind 2 pushes its own dialog and leaves box null, so that tail
                // and its delay byte are skipped. Any other kind shows nothing.
                case 2001: {
                    byte kind = message.readByte();
                    MessageBox box = null;
                    switch (kind) {
                        case 0: {
                            String title = message.readString();
                            String text = message.readString();
                            (box = new MessageBox(title, text)).stopAnimation();
                            box.setCentered(message.readBoolean());
                            ItemData2 leftOption = null;
                            // Each soft-key option is present only when its flag is true. Its kind
                            // is an int, and only kind -135 carries an extra tag string, so the
                            // number of reads depends on the kind value received.
                            if (message.readBoolean()) {
                                (leftOption = new ItemData2()).name = "";
                                leftOption.kind = message.readInt();
                                if (leftOption.kind == -135) {
                                    leftOption.tag = message.readString();
                                }
                                leftOption.visible = message.readBoolean();
                            }
                            ItemData2 rightOption = null;
                            if (message.readBoolean()) {
                                (rightOption = new ItemData2()).name = "";
                                rightOption.kind = message.readInt();
                                if (rightOption.kind == -135) {
                                    rightOption.tag = message.readString();
                                }
                                rightOption.visible = message.readBoolean();
                            }
                            // When both options are present and both have kind -100, both are
                            // dropped, so the box gets no soft-key options at all.
                            if (leftOption != null && rightOption != null && leftOption.kind == rightOption.kind
                                    && leftOption.kind == -100) {
                                leftOption = null;
                                rightOption = null;
                            }
                            box.setSoftKeyOptions(leftOption, rightOption);
                            // A footer byte of 1 adds a fixed footer line; any other value adds
                            // none. The byte is read in every case, so it must always be sent.
                            switch (message.readByte()) {
                                case 1:
                                    box.setFooter("\u63095\u952e\u7ee7\u7eed");
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 1: {
                            // When numbered is true, each option name gets an "n." prefix starting
                            // at 1, so the third becomes "3.name". Otherwise the name is used
                            // exactly as read.
                            boolean numbered = message.readBoolean();
                            String title = message.readString();
                            String text = message.readString();
                            // The option count here is an int, unlike the byte counts elsewhere. A
                            // negative count makes the array allocation throw, and the outer catch
                            // ends handling.
                            ItemData2[] options = new ItemData2[message.readInt()];
                            for (int i = 0; i < options.length; i++) {
                                options[i] = new ItemData2();
                                options[i].name = new StringBuffer()
                                        .append(numbered ? new StringBuffer().append(i + 1).append(".").toString() : "")
                                        .append(message.readString()).toString();
                                options[i].kind = message.readInt();
                                if (options[i].kind == -135) {
                                    options[i].tag = message.readString();
                                }
                                options[i].visible = message.readBoolean();
                            }
                            (box = new MessageBox(title, text, options, numbered, false)).setCentered(message.readBoolean());
                            break;
                        }
                        case 2: {
                            NumberInputDialog dialog;
                            (dialog = new NumberInputDialog(display)).setContent(message.readString(), message.readString(), null, null, false);
                            dialog.setValueA((long) message.readInt());
                            dialog.setMaxA(message.readInt());
                            dialog.title = message.readString();
                            display.pushPanel(dialog);
                            break;
                        }
                        default:
                            break;
                    }
                    // Reached only by kinds 0 and 1. The cursor's inMenu flag is cleared, and the
                    // trailing byte times ten is the delay. A positive delay uses pushDialog and
                    // zero or less uses pushPanel, so byte 2 gives a 20 dialog and byte 0 a plain
                    // panel. Bytes above 12 overflow the short cast; for example, 13 gives 130,
                    // which stays positive, but the product is narrowed.
                    if (box != null) {
                        GameState.cursor.inMenu = false;
                        short delay = (short) (message.readByte() * 10);
                        box.setSoftKeyMode((byte) 5);
                        if (delay > 0) {
                            display.pushDialog(box, delay);
                            return;
                        }
                        display.pushPanel(box);
                        return;
                    }
                    return;
                }
                // The first byte is read and discarded only to keep the read position. The text is
                // shown as a dialog with duration argument 15.
                case 2132: {
                    message.readByte();
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 15);
                    return;
                }
                // A yes/no prompt. The confirm option, kind -32, stores the leading byte in grade;
                // the cancel option, kind -33, carries no value. Both are hidden.
                case 2133: {
                    byte value = message.readByte();
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    ItemData2 confirm = new ItemData2();
                    ItemData2 cancel = new ItemData2();
                    confirm.name = "";
                    confirm.kind = -32;
                    confirm.grade = value;
                    confirm.visible = false;
                    cancel.name = "";
                    cancel.kind = -33;
                    cancel.visible = false;
                    box.setSoftKeyOptions(confirm, cancel);
                    box.setSoftKeyMode((byte) 5);
                    // Goes through GameCanvas.getInstance() rather than the inherited display,
                    // with duration argument 250.
                    GameCanvas.getInstance().pushDialog(box, (short) 250);
                    return;
                }
                // Same prompt shape as 2133, but with kinds -34 and -35, no grade value, and the
                // visible flags left at their defaults.
                case 2141: {
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    ItemData2 confirm = new ItemData2();
                    ItemData2 cancel = new ItemData2();
                    confirm.name = "";
                    confirm.kind = -34;
                    cancel.name = "";
                    cancel.kind = -35;
                    box.setSoftKeyOptions(confirm, cancel);
                    box.setSoftKeyMode((byte) 5);
                    GameCanvas.getInstance().pushDialog(box, (short) 250);
                    return;
                }
                // A titleless list of choices. Each option holds a server id and a name and gets
                // kind -94. A count of zero gives an empty array, and an empty box is still pushed
                // as a panel.
                case 2143: {
                    ItemData2[] options;
                    if ((options = new ItemData2[message.readByte()]).length > 0) {
                        for (int i = 0; i < options.length; i++) {
                            options[i] = new ItemData2();
                            options[i].id = message.readLong();
                            options[i].name = message.readString();
                            options[i].kind = -94;
                        }
                    }
                    MessageBox box;
                    (box = new MessageBox(null, null, options, true, false)).setCentered(false);
                    box.setSoftKeyMode((byte) 5);
                    display.pushPanel(box);
                    return;
                }
                // A result byte of 1 means success. If the top panel is a PaperScreen, its current
                // paper is removed and a fixed text is shown; otherwise the text comes from the
                // server. The top is cast to GameScreen before the instanceof check.
                case 3001: {
                    String text;
                    if (message.readByte() == 1) {
                        GameScreen top;
                        if ((top = (GameScreen) display.peekTop()) instanceof PaperScreen) {
                            PaperScreen paperScreen;
                            (paperScreen = (PaperScreen) top).removePaper();
                        }
                        text = "\u5220\u9664\u6210\u529f!";
                    } else {
                        text = message.readString();
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 15);
                    return;
                }
                // Rebuilds the character-select state. It resets battle auto mode, bar messages
                // and the world map, preloads images by screen width and drops the world screen
                // from the stack. It then reads job definitions, up to four characters with
                // outfits, name colour entries, attribute help and two settings. Finally it enters
                // the game automatically, only updates loading text, shows the character list or
                // shows character creation.
                case 3019: {
                    BattleScreen.autoMode = false;
                    display.clearBarMessages();
                    if (WorldScreen.tileMap != null) {
                        WorldScreen.tileMap.reset();
                        WorldScreen.getInstance().clearObjects();
                    }
                    // Screens 176 pixels wide or narrower preload three images, including the /ts
                    // pair. Wider screens preload only the two /tm images.
                    if (Settings.screenWidth <= 176) {
                        MediaCache.getInstance().preload("/ts/0.png");
                        MediaCache.getInstance().preload("/ts/1.png");
                        MediaCache.getInstance().preload("/tm/0.png");
                    } else {
                        MediaCache.getInstance().preload("/tm/0.png");
                        MediaCache.getInstance().preload("/tm/1.png");
                    }
                    // When the world screen is on top, removeFrom is called from index 0 before
                    // any select screen is pushed.
                    if (display.peekTop() instanceof WorldScreen) {
                        display.removeFrom(0, true);
                    }
                    // altItems is replaced as a whole. Case 1034, formatTitle and formatDetail
                    // look up job labels in it by shape, so they use the new table from this point
                    // on.
                    GameState.altItems = new ItemData2[message.readByte()];
                    for (int i = 0; i < GameState.altItems.length; i++) {
                        ItemData2 job = new ItemData2();
                        GameState.altItems[i] = job;
                        // Each job record is a shape byte, then name, extra and tag strings. The
                        // shape is the key other code matches against character and member shapes.
                        job.shape = message.readByte();
                        job.name = message.readString();
                        job.extra = message.readString();
                        job.tag = message.readString();
                    }
                    boolean autoEnter = false;
                    byte characterCount = message.readByte();
                    PaperScreen paperScreen = null;
                    // Characters and outfits share fixed four-slot arrays indexed by read order,
                    // so the loop expects characterCount to be at most four.
                    ItemData2[] characters = new ItemData2[4];
                    Outfit[] outfits = new Outfit[4];
                    if (characterCount > 0) {
                        paperScreen = new PaperScreen();
                        for (int i = 0; i < characterCount; i++) {
                            ItemData2 character;
                            (character = new ItemData2()).id = message.readLong();
                            character.name = message.readString();
                            character.speed = message.readShort();
                            character.male = message.readByte() == 1;
                            character.shape = message.readByte();
                            character.flags = message.readByte();
                            // A per-character boolean is read and dropped to keep the following
                            // fields aligned.
                            message.readBoolean();
                            character.tag = message.readString();
                            // Each character's outfit data follows its own fields in the message
                            // and is read by an Outfit built with that character's id, so outfits
                            // are interleaved and not sent as a separate block.
                            outfits[i] = new Outfit(character.id, false);
                            outfits[i].readFrom(message);
                            characters[i] = character;
                            paperScreen.count++;
                            // Auto-enter is chosen when Settings.hasPendingInput is set and a
                            // character id equals Settings.lastTickTime. The same value is later
                            // sent as the first field of the 3002 request.
                            if (Settings.hasPendingInput && character.id == Settings.lastTickTime) {
                                autoEnter = true;
                            }
                        }
                        paperScreen.loadContent(characters, outfits);
                    }
                    byte entryCount;
                    // nameColors is sized by the count but filled by a 1-based index byte. Indices
                    // therefore have to run from 1 to the count: a count of 3 with indices 1, 2
                    // and 3 fills slots 0, 1 and 2, while an index of 0 or 4 throws and ends
                    // handling.
                    GameState.nameColors = new ItemData2[entryCount = message.readByte()];
                    for (int i = 0; i < entryCount; i++) {
                        byte index = message.readByte();
                        GameState.nameColors[index - 1] = new ItemData2();
                        GameState.nameColors[index - 1].level = index;
                        GameState.nameColors[index - 1].name = message.readString();
                        GameState.nameColors[index - 1].power = message.readInt();
                        GameState.nameColors[index - 1].count = message.readInt();
                    }
                    // Attribute help entries are a flags byte and a text each, with the same
                    // layout that 9023 uses for pet attribute help.
                    GameState.attributeHelp = new ItemData2[message.readByte()];
                    for (int i = 0; i < GameState.attributeHelp.length; i++) {
                        GameState.attributeHelp[i] = new ItemData2();
                        GameState.attributeHelp[i].flags = message.readByte();
                        GameState.attributeHelp[i].extra = message.readString();
                    }
                    Settings.selectedRow = message.readByte();
                    // direction is the byte times ten narrowed to a byte, so 5 gives 50 and 13
                    // gives 130, which wraps to -126.
                    Settings.direction = (byte) (message.readByte() * 10);
                    // The order of these checks decides the outcome. Auto-enter wins over the
                    // paused state, which wins over showing the character list. With no
                    // characters, the creator screen is pushed.
                    if (autoEnter) {
                        (WorldScreen.loadingLines = new String[1])[0] = "\u6b63\u5728\u8fdb\u5165\u6e38\u620f";
                        GameLauncher request;
                        (request = new GameLauncher(3002)).setLong(Settings.lastTickTime);
                        request.setFlag(GameState.debugMode);
                        request.setByte(Settings.selectedTab);
                        request.setInt(SettingsMenu.faceliftMode);
                        request.start();
                        return;
                    }
                    // While paused, only the first loading line is overwritten and nothing is
                    // pushed. This expects loadingLines to already hold at least one element.
                    if (Settings.isPaused) {
                        WorldScreen.loadingLines[0] = "\u6b63\u5728\u8fdb\u5165\u6e38\u620f";
                        return;
                    }
                    if (paperScreen != null) {
                        display.pushPanel(paperScreen);
                        return;
                    }
                    display.pushPanel(new PaperCreator());
                    return;
                }
                // When true, the top panel is popped, and if the creator is then on top its
                // nickname is restored from PaperCreator.savedNickname. When false, the text is
                // shown as a ticker on a top InputForm, and it is left unread when no form is on
                // top.
                case 3033:
                    if (message.readBoolean()) {
                        display.popPanel();
                        if (display.peekTop() instanceof PaperCreator) {
                            PaperCreator creator;
                            (creator = (PaperCreator) display.peekTop()).nickname = PaperCreator.savedNickname;
                            return;
                        }
                        return;
                    }
                    if (display.peekTop() instanceof InputForm) {
                        InputForm form;
                        (form = (InputForm) display.peekTop()).showTicker(message.readString());
                        return;
                    }
                    return;
                // When true, the tooltip text is wrapped with the small font at '\n' and at the
                // screen width less 20 (a 240-pixel screen wraps at 220), and the timer is the
                // byte times ten. When false, only the lines are cleared and the timer is left as
                // it was.
                case 3034:
                    if (message.readBoolean()) {
                        WorldScreen.getInstance().tooltipLines = UiDrawUtil.wrapText(
                                Settings.smallFont, message.readString(), '\n', Settings.screenWidth - 20
                        );
                        WorldScreen.getInstance().tooltipTimer = (short) (message.readByte() * 10);
                        return;
                    }
                    WorldScreen.getInstance().tooltipLines = null;
                    return;
                // Returns to the connect screen. Waiting is cleared, removeFrom is called from
                // index 0, the connect screen is pushed and then a message box, so the box sits
                // above it. The game loop is stopped last.
                case 3036: {
                    display.setWaiting(false);
                    display.removeFrom(0, true);
                    display.pushPanel(ConnectScreen.getInstance());
                    MessageBox box = new MessageBox(null, message.readString());
                    display.pushPanel(box);
                    StartGame.stopGameLoop();
                    return;
                }
                // statusText is later placed inside the fixed texts of 7407 and 7417.
                case 3039:
                    GameState.statusText = message.readString();
                    return;
                // Rebuilds all 32 quick slots from scratch each time, so slots absent from the
                // message stay null.
                case 3500: {
                    GameState.quickSlots = new ItemData2[32];
                    byte count = message.readByte();
                    for (int i = 0; i < count; i++) {
                        // slot index is packed as (row << 2) + column
                        byte slot = (byte) ((message.readByte() << 2) + message.readByte());
                        // Row 3 and column 1 give (3 << 2) + 1 = 13. The packed value has to stay
                        // below 32, or the array access throws.
                        if (GameState.quickSlots[slot] == null) {
                            GameState.quickSlots[slot] = new ItemData2();
                        }
                        GameState.quickSlots[slot].mark = slot;
                        GameState.quickSlots[slot].color = message.readByte();
                        GameState.quickSlots[slot].sizeX = message.readInt();
                        GameState.quickSlots[slot].name = message.readString();
                        GameState.quickSlots[slot].sizeY = message.readInt();
                        GameState.quickSlots[slot].dur = message.readInt();
                        // The override flag sits between dur and atk in the record, so it is read
                        // there even though it is applied only after atk, def and spd.
                        boolean override = message.readBoolean();
                        GameState.quickSlots[slot].atk = message.readInt();
                        GameState.quickSlots[slot].def = message.readInt();
                        GameState.quickSlots[slot].spd = message.readInt();
                        // Without override, locked is true exactly when atk + def equals sizeY;
                        // for example, atk 2, def 3 and sizeY 5 give locked. With override, locked
                        // is set to true.
                        if (!override) {
                            if (GameState.quickSlots[slot].atk + GameState.quickSlots[slot].def == GameState.quickSlots[slot].sizeY) {
                                GameState.quickSlots[slot].locked = true;
                            } else {
                                GameState.quickSlots[slot].locked = false;
                            }
                        } else {
                            GameState.quickSlots[slot].locked = override;
                        }
                    }
                    // getInstance is called for its effect only, before the static cache step; its
                    // result is not used.
                    GameState.getInstance();
                    GameState.cacheQuickSlots();
                    // selectedIndex comes after all the slots, and a final boolean is consumed and
                    // ignored.
                    GameState.selectedIndex = message.readInt();
                    message.readBoolean();
                    return;
                }
                // Updates talents already cached in GameState.itemCacheByLevel under each int key.
                // Only keys found in the cache have their boolean and two ints read.
                case 3501: {
                    byte count = message.readByte();
                    for (int i = 0; i < count; i++) {
                        Integer key = new Integer(message.readInt());
                        ItemData2 talent;
                        // When a key is not cached, its boolean and two ints are not consumed. The
                        // message is therefore expected to name only cached keys, or the next key
                        // is read from those bytes.
                        if ((talent = (ItemData2) GameState.itemCacheByLevel.get(key)) != null) {
                            boolean override = message.readBoolean();
                            talent.atk = message.readInt();
                            talent.def = message.readInt();
                            if (!override) {
                                // Same locking rule as 3500: atk + def equal to sizeY locks the
                                // talent unless override sets it directly.
                                if (talent.atk + talent.def == talent.sizeY) {
                                    talent.locked = true;
                                } else {
                                    talent.locked = false;
                                }
                            } else {
                                talent.locked = override;
                            }
                        }
                    }
                    GameState.getInstance();
                    // Quick slots are refreshed after the talent values change. The selected index
                    // follows, and an open talent menu, if there is one, refreshes its talents.
                    GameState.refreshQuickSlots();
                    GameState.selectedIndex = message.readInt();
                    if (TalentMenu.getInstance() != null) {
                        TalentMenu.getInstance().refreshTalents();
                        return;
                    }
                    return;
                }
                case 3503:
                    GameState.selectedIndex = message.readInt();
                    return;
                // Builds a talent description. The name line is always present. The current block
                // appears only when current is non-empty, and the next block, with nextLevel after
                // its label, only when next is non-empty. With next empty, only the name and
                // current blocks appear.
                case 3505: {
                    String name = message.readString();
                    String current = message.readString();
                    String next = message.readString();
                    String nextLevel = message.readString();
                    StringBuffer buffer = new StringBuffer(new StringBuffer().append("\u5929\u8d4b\u540d\uff1a").append(name).toString());
                    if (!current.equals("")) {
                        buffer.append("\n\u5f53\u524d\u7b49\u7ea7:\n").append(current);
                    }
                    if (!next.equals("")) {
                        buffer.append("\n\u4e0b\u4e00\u7b49\u7ea7:").append(nextLevel).append("\n").append(next);
                    }
                    MessageBox box = new MessageBox("", buffer.toString());
                    GameCanvas.getInstance().pushPanel(box);
                    return;
                }
                case 5001:
                    // The mode byte is read here and passed on with a null panel. Mode 0 writes to
                    // the global item store and does not use the panel argument.
                    applyRecordUpdate(message, message.readByte(), null);
                    return;
                case 5002:
                    // The leading byte is read and discarded; the text goes through
                    // PetScreen.showMessage with last argument 20.
                    message.readByte();
                    PetScreen.showMessage(null, message.readString(), (byte) 20);
                    return;
                // A byte of 1 shows a fixed text; anything else shows the server's text. Either
                // way it is pushed as a panel, not a timed dialog.
                case 5003: {
                    String text;
                    if (message.readByte() == 1) {
                        text = "\u4e22\u5f03\u6210\u529f";
                    } else {
                        text = message.readString();
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushPanel(box);
                    return;
                }
                // On success, the first matching case below handles the message. A top ItemPanel
                // reads the rest itself, a top PetScreen gets a text box, and a top MailScreen
                // handles it. Otherwise, when the panel just below the top is a PetScreen and
                // WorldScreen.alertBox exists, that alert box reads an equip menu. On failure, the
                // text goes through PetScreen.showMessage.
                case 5005:
                    if (message.readByte() == 1) {
                        if (display.peekTop() instanceof ItemPanel) {
                            ItemPanel panel;
                            (panel = (ItemPanel) display.peekTop()).readFrom(message);
                            return;
                        }
                        if (display.peekTop() instanceof PetScreen) {
                            MessageBox box = new MessageBox(null, message.readString());
                            GameCanvas.getInstance().pushPanel(box);
                            return;
                        }
                        if (display.peekTop() instanceof MailScreen) {
                            MailScreen screen;
                            (screen = (MailScreen) display.peekTop()).onMessage(message);
                            return;
                        }
                        if (display.getItem(display.stackSize() - 2) instanceof PetScreen && WorldScreen.alertBox != null) {
                            WorldScreen.alertBox.readEquipMenu(message);
                            return;
                        }
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 20);
                    return;
                // A leading boolean is dropped. The box is pushed before the wallet update. Then
                // the first wallet whose category equals the shop type byte gets its count
                // replaced by the int that follows. When no wallet matches, that int is left
                // unread.
                case 5008: {
                    message.readBoolean();
                    MessageBox box;
                    (box = new MessageBox(null, message.readString())).setCentered(message.readBoolean());
                    display.pushPanel(box);
                    byte shopType = message.readByte();
                    int i = 0;
                    while (true) {
                        GameState.getInstance();
                        if (i >= GameState.wallets.length) {
                            return;
                        }
                        GameState.getInstance();
                        if (GameState.wallets[i].category == shopType) {
                            GameState.getInstance();
                            GameState.wallets[i].count = message.readInt();
                            return;
                        }
                        i++;
                    }
                }
                // Applies partial field updates to items by id. For an id not found, the client
                // sends a 5013 request with that id, and no field count or fields are read for it,
                // so the message is expected to carry fields only for items the client has.
                case 5013: {
                    byte count = message.readByte();
                    for (int i = 0; i < count; i++) {
                        long itemId = message.readLong();
                        ItemData2 item;
                        if ((item = GameState.getInstance().findItemById(itemId)) != null) {
                            byte fieldCount = message.readByte();
                            for (int j = 0; j < fieldCount; j++) {
                                // Each field starts with a tag: 0 is a count short, 1 a quality
                                // byte, 2 a name string and 3 a flags byte. Any other tag reads
                                // nothing further.
                                switch (message.readByte()) {
                                    case 0:
                                        item.count = message.readShort();
                                        // A count of 0 removes the item by id, and any later
                                        // fields in this record still update the removed object. A
                                        // negative count, such as -5, is set to 32767.
                                        if (item.count == 0) {
                                            GameState.getInstance().removeItemById(itemId);
                                        } else if (item.count < 0) {
                                            item.count = 32767;
                                        }
                                        break;
                                    case 1:
                                        item.quality = message.readByte();
                                        break;
                                    case 2:
                                        item.name = message.readString();
                                        break;
                                    case 3:
                                        item.flags = message.readByte();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            GameLauncher request;
                            (request = new GameLauncher(5013)).setLong(itemId);
                            request.start();
                        }
                    }
                    return;
                }
                // A result byte of 1 shows the text with last argument -1; any other value uses
                // 20.
                case 5031:
                    if (message.readByte() == 1) {
                        PetScreen.showMessage(null, message.readString(), (byte) -1);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 20);
                    return;
                // Builds a one-tab ItemPanel in mode 4. It reads the static ItemPanel.petIndex,
                // the tab title and the panel's petSlot, then an int count of pet records. Each
                // record holds id, name, amount, an active flag and an icon name that toImagePath
                // turns into a path; an empty icon name leaves iconPath null.
                case 6001: {
                    ItemPanel.petIndex = message.readByte();
                    ItemPanel panel = new ItemPanel(4);
                    ItemList[] tabs;
                    (tabs = new ItemList[1])[0] = new ItemList(message.readString());
                    panel.petSlot = message.readByte();
                    ItemData2[] pets = new ItemData2[message.readInt()];
                    for (int i = 0; i < pets.length; i++) {
                        pets[i] = new ItemData2();
                        pets[i].id = message.readLong();
                        pets[i].name = message.readString();
                        pets[i].amount = message.readInt();
                        pets[i].active = message.readBoolean();
                        pets[i].iconPath = toImagePath(message.readString());
                    }
                    tabs[0].setItems(pets);
                    panel.setTabs(tabs);
                    display.pushPanel(panel);
                    return;
                }
                // The text is read before the wallet fields, so it precedes them in the message.
                // On result 1, the wallet at the 1-based index byte gets the new count; index 2
                // updates wallets[1].
                case 6002: {
                    byte result = message.readByte();
                    String text = message.readString();
                    if (result == 1) {
                        byte index = message.readByte();
                        GameState.wallets[index - 1].count = message.readInt();
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 20);
                    return;
                }
                // Builds a text-only shop list panel in mode 3. Each entry is a shopType byte and
                // a name under a fixed tab title.
                case 6003: {
                    ItemPanel panel = new ItemPanel(3);
                    ItemList[] tabs = new ItemList[1];
                    byte count = message.readByte();
                    tabs[0] = new ItemList("\u5546\u5e97\u5217\u8868");
                    ItemData2[] shops = new ItemData2[count];
                    for (int i = 0; i < shops.length; i++) {
                        shops[i] = new ItemData2();
                        shops[i].shopType = message.readByte();
                        shops[i].name = message.readString();
                    }
                    tabs[0].setItems(shops);
                    panel.setTabs(tabs);
                    panel.setTextOnly(true);
                    display.pushPanel(panel);
                    return;
                }
                case 6010: {
                    byte result = message.readByte();
                    String text = message.readString();
                    if (result == 1) {
                        byte index = message.readByte();
                        GameState.wallets[index - 1].count = message.readInt();
                        // the sold item that ran out leaves the sell panel's lists, as in 6004
                        if (display.peekTop() instanceof ItemPanel) {
                            ItemPanel panel = (ItemPanel) display.peekTop();
                            // The three filter lists are walked from the end, so removing index k
                            // does not shift entries still to be checked. Counts [2, 0, 1, 0]
                            // leave [2, 1].
                            ObjectList[] lists = new ObjectList[]{panel.filterAll, panel.filterTools, panel.filterEquip};
                            for (int i = 0; i < lists.length; i++) {
                                for (int k = lists[i].size() - 1; k >= 0; k--) {
                                    if (((ItemData2) lists[i].get(k)).count < 1) {
                                        lists[i].remove(k);
                                    }
                                }
                            }
                        }
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 20);
                    return;
                }
                // A top ItemPanel reads the whole message itself; otherwise the message is
                // ignored.
                case 6011:
                    if (display.peekTop() instanceof ItemPanel) {
                        ItemPanel panel;
                        (panel = (ItemPanel) display.peekTop()).readFrom(message);
                        return;
                    }
                    return;
                // When false, the text is shown. When true, title, amount (long), slot (short) and
                // sell type (byte) are stored in static ItemPanel fields even when no panel is
                // shown. A box using that title, with the panel as listener, appears only when the
                // top ItemPanel has mode 6.
                case 6012:
                    if (!message.readBoolean()) {
                        MessageBox box = new MessageBox(null, message.readString());
                        display.pushPanel(box);
                        return;
                    }
                    ItemPanel.unusedTitle = message.readString();
                    ItemPanel.pendingAmount = message.readLong();
                    ItemPanel.pendingSlot = message.readShort();
                    ItemPanel.sellType = message.readByte();
                    if (display.peekTop() instanceof ItemPanel) {
                        ItemPanel panel;
                        if ((panel = (ItemPanel) display.peekTop()).mode == 6) {
                            MessageBox box;
                            (box = new MessageBox(null, ItemPanel.unusedTitle)).setListener(panel);
                            GameCanvas.getInstance().pushPanel(box);
                        }
                        return;
                    }
                    return;
                // Replaces GameState.skillList with the mail list. The short after the count goes
                // into GameState.mapY, which the mail cases decrement when an unread mail
                // (readState 0) is opened or deleted; a value of 0 or less hides the alert icon
                // here.
                case 7201: {
                    MailScreen screen = new MailScreen();
                    ItemList list = new ItemList("");
                    GameState.skillList = new ObjectList();
                    short count = message.readShort();
                    if ((GameState.mapY = message.readShort()) <= 0) {
                        WorldScreen.showAlertIcon = false;
                    }
                    for (short i = 0; i < count; i++) {
                        ItemData2 mail;
                        (mail = new ItemData2()).id = message.readLong();
                        mail.key = message.readLong();
                        mail.nickname = message.readString();
                        mail.readState = message.readByte();
                        mail.category = message.readByte();
                        mail.name = message.readString();
                        mail.group = message.readByte();
                        GameState.skillList.add(mail);
                    }
                    list.setProvider(GameState.skillList);
                    // After the list, a byte into GameState.mapX, then MailScreen.extraCount and
                    // MailScreen.readCount.
                    GameState.mapX = (short) message.readByte();
                    MailScreen.extraCount = message.readByte();
                    MailScreen.readCount = message.readByte();
                    // The title puts mapX between fixed text and "/50", so a mapX of 12 shows
                    // "12/50". Cases 7204 recompute the same title after removals.
                    screen.open(new StringBuffer().append("\u90ae\u4ef6\u5217\u8868\uff08").append(GameState.mapX)
                            .append("/50\uff09").toString(), list);
                    screen.setMode((byte) 5);
                    display.pushPanel(screen);
                    return;
                }
                // Opens the mail held in GameState.currentItem. Result 1 pushes a mode-10
                // MailScreen. If the mail was unread, mapY and alertCount drop by one. For group-1
                // mail whose category is not 2, one count also moves from extraCount to readCount.
                // The mail is then marked read.
                case 7202: {
                    byte result;
                    if ((result = message.readByte()) == 1) {
                        MailScreen screen;
                        (screen = new MailScreen()).setMode((byte) 10);
                        display.pushPanel(screen);
                        if (GameState.currentItem != null) {
                            if (GameState.currentItem.readState == 0) {
                                GameState.mapY--;
                                WorldScreen.alertCount--;
                                if (GameState.currentItem.group == 1 && GameState.currentItem.category != 2) {
                                    MailScreen.readCount++;
                                    MailScreen.extraCount--;
                                }
                            }
                            GameState.currentItem.readState = 1;
                            (WorldScreen.objectPool = new MailMessage()).goldAmount = message.readInt();
                            WorldScreen.objectPool.recipient = message.readString();
                            WorldScreen.objectPool.password = message.readString();
                            WorldScreen.objectPool.ownerName = message.readString();
                            GameState.currentItem.count = message.readInt();
                            // An attachment name follows only when that count is positive. A
                            // recipientCost int follows only for category-2 mail that has an
                            // attachment.
                            if (GameState.currentItem.count > 0) {
                                WorldScreen.objectPool.attachment = new ItemData2();
                                WorldScreen.objectPool.attachment.name = message.readString();
                                WorldScreen.objectPool.attachmentCount = GameState.currentItem.count;
                                if (GameState.currentItem.category == 2) {
                                    WorldScreen.objectPool.recipientCost = message.readInt();
                                }
                            }
                            WorldScreen.objectPool.validity = message.readString();
                            // mapY is clamped at 0, and the alert icon is hidden once no unread
                            // mail remains.
                            if (GameState.mapY <= 0) {
                                GameState.mapY = 0;
                                WorldScreen.showAlertIcon = false;
                            }
                            // The list entry's name becomes password, a space and validity.
                            GameState.currentItem.name = new StringBuffer().append(WorldScreen.objectPool.password).append(" ")
                                    .append(WorldScreen.objectPool.validity).toString();
                        }
                        // If currentItem is null, nothing past the result byte is read and
                        // objectPool keeps whatever it held before.
                        screen.showText("\u9605\u8bfb\u90ae\u4ef6", WorldScreen.objectPool.toFullText());
                        screen.setCentered(false);
                        return;
                    }
                    // Result 0 reads and shows a text; any other value shows nothing.
                    if (result == 0) {
                        MessageBox box = new MessageBox(null, message.readString());
                        display.pushDialog(box, (short) 15);
                        return;
                    }
                    return;
                }
                // Taking an attachment. On success, category 2 becomes 3. Category 1 stays 1,
                // lowers readCount and raises mapX by one. Any other category becomes 3 and lowers
                // readCount. Then attachment, gold, cost and counts are cleared, and a MailScreen
                // on top redraws the mail text.
                case 7203: {
                    String text;
                    if (message.readByte() == 1) {
                        if (GameState.currentItem.category == 2) {
                            GameState.currentItem.category = 3;
                        } else if (GameState.currentItem.category == 1) {
                            MailScreen.readCount--;
                            GameState.mapX++;
                            GameState.currentItem.category = 1;
                        } else {
                            MailScreen.readCount--;
                            GameState.currentItem.category = 3;
                        }
                        WorldScreen.objectPool.attachment = null;
                        WorldScreen.objectPool.goldAmount = 0;
                        WorldScreen.objectPool.recipientCost = 0;
                        WorldScreen.objectPool.attachmentCount = 0;
                        GameState.currentItem.count = 0;
                        GameState.currentItem.group = 0;
                        text = "\u63d0\u53d6\u6210\u529f\uff01\u9644\u4ef6\u5df2\u7ecf\u653e\u5165\u80cc\u5305\uff01";
                        GameScreen top;
                        if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                            MailScreen screen;
                            (screen = (MailScreen) top).showText("\u9605\u8bfb\u90ae\u4ef6", WorldScreen.objectPool.toFullText());
                        }
                    } else {
                        text = message.readString();
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 15);
                    return;
                }
                // Deletion. On success, the long selects the target: -1 is every mail not of
                // category 2, -2 read mail not of category 2, -3 group-0 mail not of category 2,
                // -4 read group-0 mail not of category 2, and any other value the single
                // currentItem. Each bulk branch walks skillList backwards so removals skip
                // nothing, and each removed mail whose category is not 1 lowers mapX.
                case 7204: {
                    String text;
                    if (message.readByte() == 1) {
                        long mailId;
                        if ((mailId = message.readLong()) == -1L) {
                            GameScreen top;
                            if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                                MailScreen screen = (MailScreen) top;
                                // Removes all non-category-2 mail. Each unread one lowers mapY and
                                // alertCount, and readCount and extraCount are zeroed. The cursor
                                // is pulled back after every removal, so a cursor at 4 in a list
                                // shrinking to 3 moves to 2.
                                int index = GameState.skillList.size();
                                while (--index >= 0) {
                                    ItemData2 mail;
                                    if ((mail = (ItemData2) GameState.skillList.get(index)).category != 2) {
                                        GameState.skillList.remove(mail);
                                        if (screen.getCursor() >= GameState.skillList.size()) {
                                            screen.setCursor(GameState.skillList.size() - 1);
                                        }
                                        if (mail.readState == 0) {
                                            GameState.mapY--;
                                            WorldScreen.alertCount--;
                                        }
                                        if (mail.category != 1) {
                                            GameState.mapX--;
                                        }
                                        MailScreen.readCount = 0;
                                        MailScreen.extraCount = 0;
                                        if (GameState.mapY <= 0) {
                                            GameState.mapY = 0;
                                            WorldScreen.alertCount = 0;
                                            WorldScreen.showAlertIcon = false;
                                        }
                                    }
                                }
                                screen.setTitle(new StringBuffer().append("\u90ae\u4ef6\u5217\u8868\uff08").append(GameState.mapX)
                                        .append("/50\uff09").toString());
                            }
                        } else if (mailId == -2L) {
                            GameScreen top;
                            if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                                MailScreen screen = (MailScreen) top;
                                // Touches only read mail, so unread counters are unchanged. A
                                // removed group-1 mail whose category is not 1 also lowers
                                // readCount. The cursor is corrected once, after the walk.
                                int index = GameState.skillList.size();
                                while (--index >= 0) {
                                    ItemData2 mail;
                                    if ((mail = (ItemData2) GameState.skillList.get(index)).readState == 1 && mail.category != 2) {
                                        GameState.skillList.remove(mail);
                                        if (mail.category != 1) {
                                            GameState.mapX--;
                                            if (mail.group == 1) {
                                                MailScreen.readCount--;
                                            }
                                        }
                                    }
                                }
                                screen.setTitle(new StringBuffer().append("\u90ae\u4ef6\u5217\u8868\uff08").append(GameState.mapX)
                                        .append("/50\uff09").toString());
                                if (screen.getCursor() >= GameState.skillList.size()) {
                                    screen.setCursor(GameState.skillList.size() - 1);
                                }
                            }
                        } else if (mailId == -3L) {
                            GameScreen top;
                            if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                                MailScreen screen = (MailScreen) top;
                                // Removes group-0 mail whatever its read state, and adjusts the
                                // unread counters for each unread one, clamping at 0.
                                int index = GameState.skillList.size();
                                while (--index >= 0) {
                                    ItemData2 mail;
                                    if ((mail = (ItemData2) GameState.skillList.get(index)).group == 0 && mail.category != 2) {
                                        GameState.skillList.remove(mail);
                                        if (mail.readState == 0) {
                                            GameState.mapY--;
                                            WorldScreen.alertCount--;
                                            if (GameState.mapY <= 0) {
                                                GameState.mapY = 0;
                                                WorldScreen.alertCount = 0;
                                                WorldScreen.showAlertIcon = false;
                                            }
                                        }
                                        if (mail.category != 1) {
                                            GameState.mapX--;
                                        }
                                    }
                                }
                                screen.setTitle(new StringBuffer().append("\u90ae\u4ef6\u5217\u8868\uff08").append(GameState.mapX)
                                        .append("/50\uff09").toString());
                                if (screen.getCursor() >= GameState.skillList.size()) {
                                    screen.setCursor(GameState.skillList.size() - 1);
                                }
                            }
                        } else if (mailId == -4L) {
                            GameScreen top;
                            if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                                MailScreen screen = (MailScreen) top;
                                // Removes only read group-0 mail, so only mapX changes.
                                int index = GameState.skillList.size();
                                while (--index >= 0) {
                                    ItemData2 mail;
                                    if ((mail = (ItemData2) GameState.skillList.get(index)).group == 0 && mail.category != 2
                                            && mail.readState == 1) {
                                        GameState.skillList.remove(mail);
                                        if (mail.category != 1) {
                                            GameState.mapX--;
                                        }
                                    }
                                }
                                screen.setTitle(new StringBuffer().append("\u90ae\u4ef6\u5217\u8868\uff08").append(GameState.mapX)
                                        .append("/50\uff09").toString());
                                if (screen.getCursor() >= GameState.skillList.size()) {
                                    screen.setCursor(GameState.skillList.size() - 1);
                                }
                            }
                        } else {
                            GameScreen top;
                            if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                                MailScreen screen = (MailScreen) top;
                                // A single delete adjusts counters by the mail's own state.
                                // Group-1 mail lowers readCount if read and extraCount if unread,
                                // and unread mail also lowers mapY and alertCount. A screen in
                                // mode 10, the mode 7202 uses for one open mail, is popped instead
                                // of having its cursor moved.
                                if (GameState.skillList != null && GameState.currentItem != null) {
                                    GameState.skillList.remove(GameState.currentItem);
                                    if (GameState.currentItem.category != 1) {
                                        GameState.mapX--;
                                    }
                                    if (GameState.currentItem.group == 1) {
                                        if (GameState.currentItem.readState == 1) {
                                            MailScreen.readCount--;
                                        } else {
                                            MailScreen.extraCount--;
                                        }
                                    }
                                    if (GameState.currentItem.readState == 0) {
                                        GameState.mapY--;
                                        WorldScreen.alertCount--;
                                        if (GameState.mapY <= 0) {
                                            GameState.mapY = 0;
                                            WorldScreen.alertCount = 0;
                                            WorldScreen.showAlertIcon = false;
                                        }
                                    }
                                }
                                screen.setTitle(new StringBuffer().append("\u90ae\u4ef6\u5217\u8868\uff08").append(GameState.mapX)
                                        .append("/50\uff09").toString());
                                if (screen.mode == 10) {
                                    display.popPanel();
                                } else if (screen.getCursor() >= GameState.skillList.size()) {
                                    screen.setCursor(GameState.skillList.size() - 1);
                                }
                            }
                        }
                        text = "\u5220\u9664\u6210\u529f!";
                    } else {
                        text = message.readString();
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 15);
                    return;
                }
                // On success, removeFrom starts at index 1 when the panel at index 1 is an
                // InputForm, otherwise at index 2. On failure, the fixed success text is replaced
                // by the server's text.
                case 7205: {
                    byte result = message.readByte();
                    String text = "\u90ae\u4ef6\u5df2\u53d1\u9001!";
                    if (result == 1) {
                        if (display.getItem(1) instanceof InputForm) {
                            display.removeFrom(1, true);
                        } else {
                            display.removeFrom(2, true);
                        }
                    } else {
                        text = message.readString();
                    }
                    MessageBox box = new MessageBox(null, text);
                    display.pushDialog(box, (short) 20);
                    return;
                }
                // Shows the attachment description under a fixed title, as a panel.
                case 7206: {
                    MessageBox box = new MessageBox("\u9644\u4ef6\u8be6\u7ec6\u4ecb\u7ecd\uff1a", message.readString());
                    display.pushPanel(box);
                    return;
                }
                // On success, currentItem is removed from skillList and mapX drops by one without
                // checking the category, and a mode-10 view is popped. The result text goes
                // through PetScreen.showMessage.
                case 7207: {
                    String text;
                    if (message.readByte() == 1) {
                        GameScreen top;
                        if ((top = (GameScreen) display.peekTop()) instanceof MailScreen) {
                            MailScreen screen = (MailScreen) top;
                            if (GameState.skillList != null && GameState.currentItem != null) {
                                GameState.skillList.remove(GameState.currentItem);
                                GameState.mapX--;
                            }
                            if (screen.mode == 10) {
                                display.popPanel();
                            }
                        }
                        text = "\u6210\u529f\u9000\u56de!";
                    } else {
                        text = message.readString();
                    }
                    PetScreen.showMessage(null, text, (byte) 15);
                    return;
                }
                // The icon is turned on even when the count that follows is zero.
                case 7208:
                    WorldScreen.showAlertIcon = true;
                    WorldScreen.alertCount = message.readShort();
                    return;
                // On success, the task list selection is cleared and a fixed text is shown; on
                // failure, the server's text is shown.
                case 7252: {
                    if (message.readByte() == 1) {
                        TaskListScreen.getInstance().clearSelection();
                        MessageBox box = new MessageBox(null, "\u6210\u529f\u653e\u5f03\u4efb\u52a1\uff01");
                        display.pushPanel(box);
                        return;
                    }
                    MessageBox box = new MessageBox(null, message.readString());
                    display.pushPanel(box);
                    return;
                }
                // GameState.buffList is rebuilt in place when it already exists, so code holding
                // the old reference sees the new tasks.
                case 7254: {
                    if (GameState.buffList == null) {
                        GameState.buffList = new ObjectList();
                    } else {
                        GameState.buffList.clear();
                    }
                    byte count = message.readByte();
                    for (int i = 0; i < count; i++) {
                        ItemData2 task;
                        (task = new ItemData2()).id = message.readLong();
                        task.level = message.readByte();
                        task.name = message.readString();
                        task.extra = message.readString();
                        byte optionCount = message.readByte();
                        // names and costs get one slot more than the options. That last slot holds
                        // a fixed label with cost 111, while ids, amounts and levels hold only the
                        // option slots. Two options give names of length 3, with index 2 fixed.
                        task.names = new String[optionCount + 1];
                        task.costs = new int[optionCount + 1];
                        task.ids = new long[optionCount];
                        task.amounts = new int[optionCount];
                        task.levels = new int[optionCount];
                        for (int j = 0; j < optionCount; j++) {
                            task.names[j] = message.readString();
                            task.ids[j] = message.readLong();
                            task.amounts[j] = message.readInt();
                            task.levels[j] = message.readInt();
                        }
                        task.names[optionCount] = "\u653e\u5f03\u4efb\u52a1";
                        task.costs[optionCount] = 111;
                        GameState.buffList.add(task);
                    }
                    display.pushPanel(TaskListScreen.getInstance());
                    return;
                }
                // Sorts tasks into three tab lists. Every task goes into group 0, category 2 also
                // into group 1, and category 3 also into group 2, so a category-2 task appears on
                // two tabs.
                case 7255: {
                    ObjectList[] groups = new ObjectList[3];
                    for (int i = 0; i < groups.length; i++) {
                        groups[i] = new ObjectList();
                    }
                    short count = message.readShort();
                    for (int i = 0; i < count; i++) {
                        ItemData2 task;
                        (task = new ItemData2()).category = message.readByte();
                        switch (task.category) {
                            case 2:
                                groups[1].add(task);
                                break;
                            case 3:
                                groups[2].add(task);
                                break;
                            default:
                                break;
                        }
                        groups[0].add(task);
                        task.name = message.readString();
                        byte optionCount = message.readByte();
                        task.names = new String[optionCount + 1];
                        task.costs = new int[optionCount + 1];
                        task.data = new byte[optionCount];
                        task.ids = new long[optionCount];
                        task.amounts = new int[optionCount];
                        task.levels = new int[optionCount];
                        for (int j = 0; j < optionCount; j++) {
                            // The per-option type byte decides what follows the name. Type 1 is an
                            // id long, an amount int and a level int. Type 2 is an id only. Type 3
                            // is an amount byte, a level int and then an id long. Any other type
                            // reads nothing and leaves those slots at 0.
                            task.data[j] = message.readByte();
                            task.names[j] = message.readString();
                            switch (task.data[j]) {
                                case 1:
                                    task.ids[j] = message.readLong();
                                    task.amounts[j] = message.readInt();
                                    task.levels[j] = message.readInt();
                                    break;
                                case 2:
                                    task.ids[j] = message.readLong();
                                    break;
                                case 3:
                                    task.amounts[j] = message.readByte();
                                    task.levels[j] = message.readInt();
                                    task.ids[j] = message.readLong();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // The extra last entry is a fixed label with cost -1, unlike the 111 used
                        // in 7254.
                        task.names[optionCount] = "\u8fd4\u56de";
                        task.costs[optionCount] = -1;
                    }
                    // The three fixed-title tabs are bound index for index to groups 0, 1 and 2,
                    // and shown in a mode-17 panel.
                    ItemList[] tabs;
                    (tabs = new ItemList[3])[0] = new ItemList("\u63a8\u8350");
                    tabs[1] = new ItemList("\u65e5\u5e38");
                    tabs[2] = new ItemList("\u4efb\u52a1");
                    for (int i = 0; i < tabs.length; i++) {
                        tabs[i].setProvider(groups[i]);
                    }
                    ItemPanel panel;
                    (panel = new ItemPanel(17)).setTabs(tabs);
                    display.pushPanel(panel);
                    return;
                }
                // Stores one boolean flag on WorldScreen and shows nothing.
                case 7256:
                    WorldScreen.suppressMoveHint = message.readBoolean();
                    return;
                // Both ids show their text the same way, as a plain panel.
                case 7257:
                case 7258: {
                    MessageBox box = new MessageBox(null, message.readString());
                    display.pushPanel(box);
                    return;
                }
                // A negative tab byte means a failure text follows. Otherwise the byte becomes
                // Settings.selectedTab, which 3019's auto-enter request sends, and tab 0 also sets
                // the display state to 0.
                case 7316: {
                    byte tab;
                    if ((tab = message.readByte()) < 0) {
                        MessageBox box = new MessageBox(null, message.readString());
                        display.pushPanel(box);
                        return;
                    }
                    Settings.selectedTab = tab;
                    if (tab == 0) {
                        display.setState((byte) 0);
                        return;
                    }
                    return;
                }
                // On success, currentTab becomes 3, which 7403 checks later, and the text is added
                // as a bar message with arguments 1 and 2.
                case 7402:
                    if (message.readByte() == 1) {
                        GameState.currentTab = 3;
                        display.addBarMessage(message.readString(), 1, (byte) 2);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // On success, the mode-8 MailScreen that 7411 pushes is closed. With currentTab 3,
                // only such a screen on top is popped. Otherwise it is popped when on top, or
                // removeFrom(1) is called when it is just below the top. currentTab returns to 0
                // and the text is shown.
                case 7403:
                    if (message.readByte() == 1) {
                        GameState.getInstance();
                        if (GameState.currentTab == 3 && display.peekTop() instanceof MailScreen) {
                            MailScreen screen;
                            if ((screen = (MailScreen) display.peekTop()).mode == 8) {
                                display.popPanel();
                            }
                        } else {
                            GameState.getInstance();
                            if (GameState.currentTab != 3) {
                                if (display.peekTop() instanceof MailScreen) {
                                    MailScreen screen;
                                    if ((screen = (MailScreen) display.peekTop()).mode == 8) {
                                        display.popPanel();
                                    }
                                } else {
                                    MailScreen screen;
                                    if (display.stackSize() >= 2 && display.getItem(display.stackSize() - 2) instanceof MailScreen
                                            && (screen = (MailScreen) display.getItem(display.stackSize() - 2)).mode == 8) {
                                        display.removeFrom(1, true);
                                    }
                                }
                            }
                        }
                        GameState.getInstance();
                        GameState.currentTab = 0;
                        GameState.getInstance();
                        PetScreen.showMessage(null, message.readString(), (byte) 15);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // A yes/no prompt with kinds -28 and -29 and duration argument 450; failure shows
                // a text instead.
                case 7404:
                    if (message.readByte() == 1) {
                        String text = message.readString();
                        MessageBox box = new MessageBox(null, text);
                        ItemData2 confirm = new ItemData2();
                        ItemData2 cancel = new ItemData2();
                        confirm.name = "";
                        confirm.kind = -28;
                        cancel.name = "";
                        cancel.kind = -29;
                        box.setSoftKeyOptions(confirm, cancel);
                        box.setSoftKeyMode((byte) 5);
                        GameCanvas.getInstance().pushDialog(box, (short) 450);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Byte 0 means failure. Otherwise a second byte becomes currentTab before the text
                // is shown; 7416 has the same layout.
                case 7405:
                    if (message.readByte() == 0) {
                        PetScreen.showMessage(null, message.readString(), (byte) 15);
                        return;
                    }
                    GameState.currentTab = message.readByte();
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // A member was removed. When the id equals GameState.getServerTime(), the value
                // 7504 and 7507 also compare member ids with, the mode-8 screen is closed as in
                // 7403, currentTab resets and a fixed text wraps statusText. Otherwise the member
                // is removed from selectedList.
                case 7407:
                    if (message.readByte() == 1) {
                        long memberId = message.readLong();
                        GameState.getInstance();
                        if (memberId == GameState.getServerTime()) {
                            if (display.peekTop() instanceof MailScreen) {
                                MailScreen screen;
                                if ((screen = (MailScreen) display.peekTop()).mode == 8) {
                                    display.popPanel();
                                }
                            } else {
                                MailScreen screen;
                                if (display.stackSize() >= 2 && display.getItem(display.stackSize() - 2) instanceof MailScreen
                                        && (screen = (MailScreen) display.getItem(display.stackSize() - 2)).mode == 8) {
                                    display.removeFrom(1, true);
                                }
                            }
                            GameState.getInstance();
                            GameState.currentTab = 0;
                            GameState.getInstance();
                            PetScreen.showMessage(null, "\u4f60\u5df2\u88ab\u8e22\u51fa[" + GameState.statusText + "]\u516c\u4f1a", (byte) 15);
                            return;
                        }
                        // A match on MailScreen.lastRead removes that object and skips the id
                        // scan. When there is no match, the scan removes the first entry with the
                        // same id.
                        if (MailScreen.lastRead != null && memberId == MailScreen.lastRead.id) {
                            if (GameState.getInstance().selectedList != null && GameState.getInstance().selectedList.size() > 0) {
                                GameState.getInstance().selectedList.remove(MailScreen.lastRead);
                                return;
                            }
                            return;
                        }
                        if (GameState.getInstance().selectedList != null && GameState.getInstance().selectedList.size() > 0) {
                            for (int i = 0; i < GameState.getInstance().selectedList.size(); i++) {
                                ItemData2 member;
                                if ((member = (ItemData2) GameState.getInstance().selectedList.get(i)).id == memberId) {
                                    GameState.getInstance().selectedList.remove(member);
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Grants role 2 to lastRead or the first list entry with the id, rebuilding its
                // name with formatTitle so the role label updates.
                case 7408:
                    if (message.readByte() == 1) {
                        long memberId = message.readLong();
                        if (MailScreen.lastRead != null && memberId == MailScreen.lastRead.id) {
                            MailScreen.lastRead.role = 2;
                            MailScreen.lastRead.name = formatTitle(MailScreen.lastRead);
                            PetScreen.showMessage(null, "\u8bbe\u7f6e\u6743\u9650\u6210\u529f", (byte) 15);
                            return;
                        }
                        if (GameState.getInstance().selectedList != null && GameState.getInstance().selectedList.size() > 0) {
                            for (int i = 0; i < GameState.getInstance().selectedList.size(); i++) {
                                ItemData2 member;
                                if ((member = (ItemData2) GameState.getInstance().selectedList.get(i)).id == memberId) {
                                    member.role = 2;
                                    member.name = formatTitle(member);
                                    PetScreen.showMessage(null, "\u8bbe\u7f6e\u6743\u9650\u6210\u529f", (byte) 15);
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Same lookup as 7408, but sets role 1 and shows a different fixed text.
                case 7409:
                    if (message.readByte() == 1) {
                        long memberId = message.readLong();
                        if (MailScreen.lastRead != null && memberId == MailScreen.lastRead.id) {
                            MailScreen.lastRead.role = 1;
                            MailScreen.lastRead.name = formatTitle(MailScreen.lastRead);
                            PetScreen.showMessage(null, "\u53d6\u6d88\u6743\u9650\u6210\u529f", (byte) 15);
                            return;
                        }
                        if (GameState.getInstance().selectedList != null && GameState.getInstance().selectedList.size() > 0) {
                            for (int i = 0; i < GameState.getInstance().selectedList.size(); i++) {
                                ItemData2 member;
                                if ((member = (ItemData2) GameState.getInstance().selectedList.get(i)).id == memberId) {
                                    member.role = 1;
                                    member.name = formatTitle(member);
                                    PetScreen.showMessage(null, "\u53d6\u6d88\u6743\u9650\u6210\u529f", (byte) 15);
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Shows the guild details text in a new MailScreen under a fixed title.
                case 7410: {
                    MailScreen screen;
                    (screen = new MailScreen()).showText("\u516c\u4f1a\u8be6\u60c5", message.readString());
                    display.pushPanel(screen);
                    return;
                }
                // Rebuilds the shared selectedList in place: online members first, then offline
                // members. The online flag comes from which block a member was read in, and the
                // name from formatTitle. It is shown in mode 8, the mode 7403, 7407 and 7417 look
                // for to close it.
                case 7411: {
                    if (GameState.getInstance().selectedList != null) {
                        GameState.getInstance().selectedList.clear();
                    } else {
                        GameState.getInstance().selectedList = new ObjectList();
                    }
                    byte onlineCount = message.readByte();
                    for (int i = 0; i < onlineCount; i++) {
                        ItemData2 member;
                        (member = new ItemData2()).id = message.readLong();
                        member.nickname = message.readString();
                        member.male = message.readByte() == 1;
                        member.level = message.readInt();
                        member.shape = message.readByte();
                        member.role = message.readByte();
                        member.online = true;
                        member.name = formatTitle(member);
                        GameState.getInstance().selectedList.add(member);
                    }
                    byte offlineCount = message.readByte();
                    for (int i = 0; i < offlineCount; i++) {
                        ItemData2 member;
                        (member = new ItemData2()).id = message.readLong();
                        member.nickname = message.readString();
                        member.male = message.readByte() == 1;
                        member.level = message.readInt();
                        member.shape = message.readByte();
                        member.role = message.readByte();
                        member.online = false;
                        member.name = formatTitle(member);
                        GameState.getInstance().selectedList.add(member);
                    }
                    ItemList list;
                    (list = new ItemList(null)).setProvider(GameState.getInstance().selectedList);
                    MailScreen screen;
                    (screen = new MailScreen()).setMode((byte) 8);
                    screen.open("\u516c\u4f1a\u5217\u8868", list);
                    display.pushPanel(screen);
                    return;
                }
                // A long before the count is read and dropped. Levels here are ints, and rank is
                // the 1-based position as a byte.
                case 7413: {
                    ObjectList entries = new ObjectList();
                    GameState.getInstance();
                    message.readLong();
                    int count = message.readInt();
                    for (int i = 0; i < count; i++) {
                        ItemData2 entry;
                        (entry = new ItemData2()).rank = (byte) (i + 1);
                        entry.id = message.readLong();
                        entry.name = message.readString();
                        entry.level = message.readInt();
                        entries.add(entry);
                    }
                    ItemList list;
                    (list = new ItemList(null)).setProvider(entries);
                    MailScreen screen;
                    (screen = new MailScreen()).setMode((byte) 17);
                    screen.open("\u516c\u4f1a\u6392\u884c\u699c", list);
                    display.pushPanel(screen);
                    return;
                }
                // A yes/no prompt with kinds -26 and -27 and duration argument 450.
                case 7415:
                    if (message.readByte() == 1) {
                        String text = message.readString();
                        MessageBox box = new MessageBox(null, text);
                        ItemData2 confirm = new ItemData2();
                        ItemData2 cancel = new ItemData2();
                        confirm.name = "";
                        confirm.kind = -26;
                        cancel.name = "";
                        cancel.kind = -27;
                        box.setSoftKeyOptions(confirm, cancel);
                        box.setSoftKeyMode((byte) 5);
                        GameCanvas.getInstance().pushDialog(box, (short) 450);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Same layout as 7405: byte 0 means failure, otherwise currentTab is read before
                // the text.
                case 7416:
                    if (message.readByte() == 0) {
                        PetScreen.showMessage(null, message.readString(), (byte) 15);
                        return;
                    }
                    GameState.currentTab = message.readByte();
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Leaving: on success, the mode-8 screen is closed the same way as in 7407,
                // currentTab resets to 0, and a fixed text includes statusText.
                case 7417:
                    if (message.readByte() == 1) {
                        if (display.peekTop() instanceof MailScreen) {
                            MailScreen screen;
                            if ((screen = (MailScreen) display.peekTop()).mode == 8) {
                                display.popPanel();
                            }
                        } else {
                            MailScreen screen;
                            if (display.stackSize() >= 2 && display.getItem(display.stackSize() - 2) instanceof MailScreen
                                    && (screen = (MailScreen) display.getItem(display.stackSize() - 2)).mode == 8) {
                                display.removeFrom(1, true);
                            }
                        }
                        GameState.getInstance();
                        GameState.currentTab = 0;
                        GameState.getInstance();
                        PetScreen.showMessage(null, "\u5df2\u6210\u529f\u7684\u9000\u51fa\u4e86[" + GameState.statusText + "]\u516c\u4f1a", (byte) 15);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Each record stores its name in extra, and formatDetail builds the display name
                // from role, shape, extra and level. count holds the contribution int.
                case 7418: {
                    ObjectList entries = new ObjectList();
                    int count = message.readInt();
                    for (int i = 0; i < count; i++) {
                        ItemData2 member;
                        (member = new ItemData2()).id = message.readLong();
                        member.rank = (byte) (i + 1);
                        member.extra = message.readString();
                        member.male = message.readByte() == 1;
                        member.level = message.readInt();
                        member.shape = message.readByte();
                        member.role = message.readByte();
                        member.count = message.readInt();
                        member.name = formatDetail(member);
                        entries.add(member);
                    }
                    ItemList list;
                    (list = new ItemList(null)).setProvider(entries);
                    MailScreen screen;
                    (screen = new MailScreen()).setMode((byte) 18);
                    screen.open("\u516c\u4f1a\u6210\u957f\u8d21\u732e", list);
                    display.pushPanel(screen);
                    return;
                }
                // The header is mode, arrow flag and a balance short for every mode. Mode 0 builds
                // a new mode-21 panel with three lists. Mode 1 refreshes only the stashList of a
                // top ItemPanel. Other modes stop after the header.
                case 7419: {
                    byte mode = message.readByte();
                    byte arrowFlag = message.readByte();
                    short balance = message.readShort();
                    if (mode == 0) {
                        ItemPanel panel = new ItemPanel(21);
                        ItemList[] tabs = new ItemList[3];
                        if (panel.stashList == null) {
                            panel.stashList = new ObjectList();
                        } else {
                            panel.stashList.clear();
                        }
                        if (panel.equipList == null) {
                            panel.equipList = new ObjectList();
                        } else {
                            panel.equipList.clear();
                        }
                        if (panel.bagList == null) {
                            panel.bagList = new ObjectList();
                        } else {
                            panel.bagList.clear();
                        }
                        panel.coinBalance = 0;
                        byte allCount = message.readByte();
                        panel.coinBalance = balance;
                        panel.rightArrowFlag = arrowFlag;
                        // Three blocks follow, each a byte count of guild records made of an id, a
                        // name, a level int and a state byte. They go to stashList, bagList and
                        // equipList in that order, and the tabs bind those lists in the same
                        // order.
                        for (int i = 0; i < allCount; i++) {
                            ItemData2 guild;
                            (guild = new ItemData2()).id = message.readLong();
                            guild.name = message.readString();
                            guild.level = message.readInt();
                            guild.state = message.readByte();
                            panel.stashList.add(guild);
                        }
                        byte allyCount = message.readByte();
                        for (int i = 0; i < allyCount; i++) {
                            ItemData2 guild;
                            (guild = new ItemData2()).id = message.readLong();
                            guild.name = message.readString();
                            guild.level = message.readInt();
                            guild.state = message.readByte();
                            panel.bagList.add(guild);
                        }
                        byte enemyCount = message.readByte();
                        for (int i = 0; i < enemyCount; i++) {
                            ItemData2 guild;
                            (guild = new ItemData2()).id = message.readLong();
                            guild.name = message.readString();
                            guild.level = message.readInt();
                            guild.state = message.readByte();
                            panel.equipList.add(guild);
                        }
                        tabs[0] = new ItemList("\u5168\u90e8");
                        tabs[0].setProvider(panel.stashList);
                        tabs[1] = new ItemList("\u540c\u76df");
                        tabs[1].setProvider(panel.bagList);
                        tabs[2] = new ItemList("\u654c\u5bf9");
                        tabs[2].setProvider(panel.equipList);
                        panel.setCaption("\u516c\u4f1a\u5173\u7cfb\u7ba1\u7406");
                        panel.setTabs(tabs);
                        display.pushPanel(panel);
                        return;
                    }
                    // Mode 1 updates any ItemPanel on top without checking that panel's mode.
                    if (mode == 1 && display.peekTop() instanceof ItemPanel) {
                        ItemPanel panel;
                        if ((panel = (ItemPanel) display.peekTop()).stashList == null) {
                            panel.stashList = new ObjectList();
                        } else {
                            panel.stashList.clear();
                        }
                        panel.coinBalance = balance;
                        panel.rightArrowFlag = arrowFlag;
                        byte count = message.readByte();
                        for (int i = 0; i < count; i++) {
                            ItemData2 guild;
                            (guild = new ItemData2()).id = message.readLong();
                            guild.name = message.readString();
                            guild.level = message.readInt();
                            guild.state = message.readByte();
                            panel.stashList.add(guild);
                        }
                        return;
                    }
                    return;
                }
                // On success, the guild record is added to the ItemPanel on top, or else to an
                // ItemPanel just below it, and the trailing text is shown. When neither holds, the
                // text is left unread and nothing is shown.
                case 7420: {
                    byte result;
                    if ((result = message.readByte()) == 1) {
                        ItemData2 guild;
                        (guild = new ItemData2()).id = message.readLong();
                        guild.name = message.readString();
                        guild.level = message.readInt();
                        guild.state = message.readByte();
                        if (display.peekTop() instanceof ItemPanel) {
                            ItemPanel panel;
                            (panel = (ItemPanel) display.peekTop()).addItem(guild);
                            PetScreen.showMessage(null, message.readString(), (byte) 15);
                            return;
                        }
                        if (display.stackSize() >= 2 && display.getItem(display.stackSize() - 2) instanceof ItemPanel) {
                            ItemPanel panel;
                            (panel = (ItemPanel) display.getItem(display.stackSize() - 2)).addItem(guild);
                            PetScreen.showMessage(null, message.readString(), (byte) 15);
                        }
                        return;
                    }
                    if (result == 0) {
                        PetScreen.showMessage(null, message.readString(), (byte) 15);
                        return;
                    }
                    return;
                }
                // The form is shown in mode 16 before setAuctionInfo receives two ints and a
                // string.
                case 7421:
                    if (message.readByte() == 1) {
                        display.showDisplayable(InputForm.show((byte) 16));
                        InputForm.setAuctionInfo(message.readInt(), message.readInt(), message.readString());
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Team letters are 65 + i as a char, so the first entry is 'A' and the second 'B'.
                // The 27th entry gives 91, which is '['.
                case 7422:
                    if (message.readByte() == 1) {
                        ObjectList entries = new ObjectList();
                        int count = message.readInt();
                        for (int i = 0; i < count; i++) {
                            ItemData2 entry;
                            (entry = new ItemData2()).id = message.readLong();
                            entry.name = new StringBuffer().append(String.valueOf((char) (i + 65))).append("\u961f       ")
                                    .append(message.readString()).toString();
                            entries.add(entry);
                        }
                        ItemList list;
                        (list = new ItemList(null)).setProvider(entries);
                        MailScreen screen;
                        (screen = new MailScreen()).setMode((byte) 21);
                        screen.open("\u516c\u4f1a\u6218\u8d5b\u7a0b\u9884\u544a", list);
                        display.pushPanel(screen);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 20);
                    return;
                // The guild name is set before form 14 is shown.
                case 7424:
                    InputForm.setGuildName(message.readString());
                    GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 14));
                    return;
                // Like 3033, but on success a top InputForm is popped and the text goes through
                // PetScreen.showMessage with an empty title and last argument -1.
                case 7425:
                    if (message.readBoolean()) {
                        if (display.peekTop() instanceof InputForm) {
                            display.popPanel();
                        }
                        PetScreen.showMessage("", message.readString(), (byte) -1);
                        return;
                    }
                    if (display.peekTop() instanceof InputForm) {
                        InputForm form;
                        (form = (InputForm) display.peekTop()).showTicker(message.readString());
                        return;
                    }
                    return;
                // On success, the text is shown in a MailScreen under a fixed title, with mode 23
                // set after showText.
                case 7426:
                    if (message.readBoolean()) {
                        MailScreen screen;
                        (screen = new MailScreen()).showText("\u516c\u544a\u677f", message.readString());
                        screen.setMode((byte) 23);
                        display.pushPanel(screen);
                        return;
                    }
                    PetScreen.showMessage("", message.readString(), (byte) -1);
                    return;
                // Builds a mode-38 panel with two tabs. The first block goes to bagList and the
                // second to equipList.
                case 7427: {
                    ItemPanel panel = new ItemPanel(38);
                    ItemList[] tabs = new ItemList[2];
                    if (panel.equipList == null) {
                        panel.equipList = new ObjectList();
                    } else {
                        panel.equipList.clear();
                    }
                    if (panel.bagList == null) {
                        panel.bagList = new ObjectList();
                    } else {
                        panel.bagList.clear();
                    }
                    byte allyCount = message.readByte();
                    for (int i = 0; i < allyCount; i++) {
                        ItemData2 guild;
                        (guild = new ItemData2()).id = message.readLong();
                        guild.name = message.readString();
                        guild.level = message.readInt();
                        guild.state = message.readByte();
                        panel.bagList.add(guild);
                    }
                    byte enemyCount = message.readByte();
                    for (int i = 0; i < enemyCount; i++) {
                        ItemData2 guild;
                        (guild = new ItemData2()).id = message.readLong();
                        guild.name = message.readString();
                        guild.level = message.readInt();
                        guild.state = message.readByte();
                        panel.equipList.add(guild);
                    }
                    tabs[0] = new ItemList("\u540c\u76df");
                    tabs[0].setProvider(panel.bagList);
                    tabs[1] = new ItemList("\u654c\u5bf9");
                    tabs[1].setProvider(panel.equipList);
                    panel.setCaption("\u516c\u4f1a\u5916\u4ea4");
                    panel.setTabs(tabs);
                    display.pushPanel(panel);
                    return;
                }
                // Accept and refuse carry the same id, key and sort, so either soft key holds the
                // same three values. Only the kinds differ: -39 and -40.
                case 7428: {
                    String text = message.readString();
                    ItemData2 accept = new ItemData2();
                    ItemData2 refuse = new ItemData2();
                    accept.id = message.readLong();
                    accept.key = message.readLong();
                    accept.sort = message.readByte();
                    refuse.id = accept.id;
                    refuse.key = accept.key;
                    refuse.sort = accept.sort;
                    accept.name = "";
                    accept.kind = -39;
                    refuse.name = "";
                    refuse.kind = -40;
                    MessageBox box;
                    (box = new MessageBox(null, text)).setSoftKeyOptions(accept, refuse);
                    box.setSoftKeyMode((byte) 5);
                    GameCanvas.getInstance().pushDialog(box, (short) 450);
                    return;
                }
                // On success, the team flags pendingRefresh and hasChanged are set and a fixed bar
                // message is posted.
                case 7501: {
                    if (message.readByte() == 1) {
                        GameState.getInstance().pendingRefresh = true;
                        GameState.getInstance().hasChanged = true;
                        display.addBarMessage("/C02\u60a8\u6210\u529f\u7ec4\u5efa\u4e86\u961f\u4f0d", 1, (byte) 2);
                        return;
                    }
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    display.pushPanel(box);
                    return;
                }
                // Only a failure shows anything; success reads nothing more.
                case 7502: {
                    if (message.readByte() != 1) {
                        String text = message.readString();
                        MessageBox box = new MessageBox(null, text);
                        display.pushDialog(box, (short) 15);
                        return;
                    }
                    return;
                }
                // A yes/no prompt with kinds -2 and -3 and duration argument 450.
                case 7503: {
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    ItemData2 confirm = new ItemData2();
                    ItemData2 cancel = new ItemData2();
                    confirm.name = "";
                    confirm.kind = -2;
                    cancel.name = "";
                    cancel.kind = -3;
                    box.setSoftKeyOptions(confirm, cancel);
                    box.setSoftKeyMode((byte) 5);
                    GameCanvas.getInstance().pushDialog(box, (short) 450);
                    return;
                }
                // A leading true means a prompt with kinds -41 and -42. False is followed by a
                // result byte. Result 1 clears the three team flags, turns off following for each
                // listed member other than the one matching getServerTime that WorldScreen finds
                // with type 0, empties extraList and posts a bar message.
                case 7504: {
                    if (message.readBoolean()) {
                        String text = message.readString();
                        MessageBox box = new MessageBox(null, text);
                        ItemData2 confirm = new ItemData2();
                        ItemData2 cancel = new ItemData2();
                        confirm.name = "";
                        confirm.kind = -41;
                        cancel.name = "";
                        cancel.kind = -42;
                        box.setSoftKeyOptions(confirm, cancel);
                        box.setSoftKeyMode((byte) 5);
                        GameCanvas.getInstance().pushDialog(box, (short) 450);
                        return;
                    }
                    if (message.readByte() == 1) {
                        GameState.getInstance().pendingRefresh = false;
                        GameState.getInstance().hasChanged = false;
                        GameState.getInstance().isEnabled = false;
                        for (int i = 0; i < GameState.getInstance().extraList.size(); i++) {
                            long memberId = ((ItemData2) GameState.getInstance().extraList.get(i)).id;
                            GameState.getInstance();
                            MapActor actor;
                            if (memberId != GameState.getServerTime()
                                    && (actor = (MapActor) WorldScreen.getInstance().findObject((byte) 0, memberId)) != null) {
                                actor.following = false;
                            }
                        }
                        GameState.getInstance().extraList.clear();
                        GameCanvas.getInstance().addBarMessage("/C02\u60a8\u89e3\u6563\u4e86\u961f\u4f0d", 1, (byte) 2);
                        return;
                    }
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    display.pushPanel(box);
                    return;
                }
                // Result 1 sets isEnabled; otherwise the text is shown as a dialog.
                case 7505: {
                    if (message.readByte() == 1) {
                        GameState.getInstance().isEnabled = true;
                        return;
                    }
                    MessageBox box = new MessageBox(null, message.readString());
                    GameCanvas.getInstance().pushDialog(box, (short) 15);
                    return;
                }
                // On success, isEnabled is cleared only when hasChanged is false.
                case 7506: {
                    if (message.readByte() == 1) {
                        if (!GameState.getInstance().hasChanged) {
                            GameState.getInstance().isEnabled = false;
                            return;
                        }
                        return;
                    }
                    MessageBox box = new MessageBox(null, message.readString());
                    GameCanvas.getInstance().pushDialog(box, (short) 15);
                    return;
                }
                // Reloads team members into extraList, reusing the list when it exists. A positive
                // count sets pendingRefresh, and a count of zero leaves it unchanged. A member
                // with target 1 whose id equals getServerTime sets hasChanged.
                case 7507: {
                    if (GameState.getInstance().extraList != null) {
                        GameState.getInstance().extraList.clear();
                    } else {
                        GameState.getInstance().extraList = new ObjectList();
                    }
                    byte count;
                    if ((count = message.readByte()) > 0) {
                        GameState.getInstance().pendingRefresh = true;
                    }
                    for (int i = 0; i < count; i++) {
                        ItemData2 member;
                        (member = new ItemData2()).id = message.readLong();
                        member.name = message.readString();
                        member.target = message.readByte();
                        if (member.target == 1) {
                            long memberId = member.id;
                            GameState.getInstance();
                            if (memberId == GameState.getServerTime()) {
                                GameState.getInstance().hasChanged = true;
                            }
                        }
                        GameState.getInstance().extraList.add(member);
                    }
                    return;
                }
                // Leaving the team on success clears pendingRefresh and isEnabled and empties
                // extraList, but leaves hasChanged unchanged.
                case 7508: {
                    if (message.readByte() == 1) {
                        GameState.getInstance().pendingRefresh = false;
                        GameState.getInstance().isEnabled = false;
                        GameState.getInstance().extraList.clear();
                        display.addBarMessage("/C02\u4f60\u5df2\u6210\u529f\u7684\u79bb\u5f00\u961f\u4f0d", 1, (byte) 2);
                        return;
                    }
                    String text = message.readString();
                    MessageBox box = new MessageBox(null, text);
                    GameCanvas.getInstance().pushDialog(box, (short) 20);
                    return;
                }
                // Reads nothing. It clears the member list and two flags, then posts a fixed bar
                // message.
                case 7510:
                    GameState.getInstance().extraList.clear();
                    GameState.getInstance().pendingRefresh = false;
                    GameState.getInstance().isEnabled = false;
                    display.addBarMessage("/C02\u60a8\u6240\u5728\u7684\u961f\u4f0d\u88ab\u89e3\u6563\u4e86", 1, (byte) 2);
                    return;
                // The type byte precedes the text and the style byte follows it, so both
                // bar-message arguments come from the server here.
                case 7511: {
                    byte type = message.readByte();
                    String text = message.readString();
                    display.addBarMessage(text, type, message.readByte());
                    return;
                }
                // A yes/no prompt with kinds -24 and -25 and duration argument 450.
                case 7513:
                    if (message.readByte() == 1) {
                        String text = message.readString();
                        MessageBox box = new MessageBox(null, text);
                        ItemData2 confirm = new ItemData2();
                        ItemData2 cancel = new ItemData2();
                        confirm.name = "";
                        confirm.kind = -24;
                        cancel.name = "";
                        cancel.kind = -25;
                        box.setSoftKeyOptions(confirm, cancel);
                        box.setSoftKeyMode((byte) 5);
                        GameCanvas.getInstance().pushDialog(box, (short) 450);
                        return;
                    }
                    PetScreen.showMessage(null, message.readString(), (byte) 15);
                    return;
                // Same handling as 7502: only a failure reads and shows a text.
                case 7514:
                    if (message.readByte() != 1) {
                        String text = message.readString();
                        MessageBox box = new MessageBox(null, text);
                        display.pushDialog(box, (short) 15);
                        return;
                    }
                    return;
                // Pet attribute help uses the same record layout as attributeHelp in 3019: a flags
                // byte and a text.
                case 9023: {
                    GameState.petAttributeHelp = new ItemData2[message.readByte()];
                    for (int i = 0; i < GameState.petAttributeHelp.length; i++) {
                        GameState.petAttributeHelp[i] = new ItemData2();
                        GameState.petAttributeHelp[i].flags = message.readByte();
                        GameState.petAttributeHelp[i].extra = message.readString();
                    }
                    return;
                }
                // Every id not listed above goes to the fallback handler.
                default:
                    this.fallbackHandler.handlePacket(message, msgId);
                    return;
            }
        } catch (Exception e) {
            // Failures end handling of this message without any report.
            return;
        }
    }

    /**
     * Decodes one item record. Mode 0 updates or creates the item by id in GameState, modes 1 and
     * 4 insert a new item into the given panel's lists, and any other mode reads nothing. Both
     * branches read category, id, name, count, quality, flags, kind, sort and icon name in that
     * order, then extra fields chosen by category.
     */
    public static void applyRecordUpdate(InputMessage message, byte mode, ItemPanel panel) throws IOException {
        switch (mode) {
            case 0: {
                byte type = message.readByte();
                long itemId = message.readLong();
                boolean created = false;
                ItemData2 item;
                // An item already stored keeps its stored category, so the extra fields below
                // follow that category and not the byte just read. A new item takes that byte as
                // its category.
                if ((item = GameState.getInstance().findItemById(itemId)) == null) {
                    (item = new ItemData2()).id = itemId;
                    item.category = type;
                    created = true;
                }
                item.name = message.readString();
                item.count = message.readShort();
                item.quality = message.readByte();
                item.flags = message.readByte();
                item.kind = message.readInt();
                item.sort = message.readInt();
                item.iconPath = toImagePath(message.readString());
                // Categories 1 to 3 add a subType byte. Category 26 adds a slot byte, a value int,
                // a rank byte and a shape byte. Other categories add nothing.
                switch (item.category) {
                    case 1:
                    case 2:
                    case 3:
                        item.subType = message.readByte();
                        break;
                    case 26:
                        // slot and rank (bit 0: the role can wear it) are what the sheet's candidate filter reads
                        item.slot = message.readByte();
                        item.value = message.readInt();
                        item.rank = message.readByte();
                        item.shape = message.readByte();
                        break;
                    default:
                        break;
                }
                // A new item is added before the count checks, so a new record with count 0 is
                // added and then removed at once.
                if (created) {
                    GameState.getInstance().addItem(item);
                }
                if (item.count == 0) {
                    GameState.getInstance().removeItem(item);
                    return;
                }
                // A negative count, such as -2, is stored as 32767.
                if (item.count < 0) {
                    item.count = 32767;
                    return;
                }
                break;
            }
            case 1:
            case 4: {
                ItemData2 item;
                (item = new ItemData2()).category = message.readByte();
                item.id = message.readLong();
                item.name = message.readString();
                item.count = message.readShort();
                item.quality = message.readByte();
                item.flags = message.readByte();
                item.kind = message.readInt();
                item.sort = message.readInt();
                item.iconPath = toImagePath(message.readString());
                switch (item.category) {
                    case 1:
                    case 2:
                    case 3:
                        item.subType = message.readByte();
                        break;
                    case 26:
                        item.slot = message.readByte();
                        item.value = message.readInt();
                        item.rank = message.readByte();
                        item.shape = message.readByte();
                        // Category 26 goes into bagItems and warehouseItems only, skipping
                        // allItems. Category 27 is read and dropped. All others go to allItems and
                        // bagItems.
                        GameState.insertByPriority(item, panel.bagItems);
                        GameState.insertByPriority(item, panel.warehouseItems);
                        return;
                    case 27:
                        return;
                    default:
                        break;
                }
                GameState.insertByPriority(item, panel.allItems);
                GameState.insertByPriority(item, panel.bagItems);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores the id whose arrival makes onRequest clear the canvas's waiting flag. Each call
     * replaces the previous id, so one id is awaited at a time.
     */
    public static void setPendingId(int msgId) {
        pendingId = msgId;
    }

    /**
     * Builds the role label, the gender label, the job label and then the nickname. Roles 3, 2 and
     * 1 get fixed labels and other roles none. The job label is the tag of the first altItems
     * entry with a matching shape, or nothing when none matches.
     */
    private static String formatTitle(ItemData2 member) {
        StringBuffer buffer = new StringBuffer();
        if (member.role == 3) {
            buffer.append("(\u4f1a\u957f)");
        } else if (member.role == 2) {
            buffer.append("(\u7ba1\u7406)");
        } else if (member.role == 1) {
            buffer.append("(\u4f1a\u5458)");
        }

        if (member.male) {
            buffer.append("[\u7537]");
        } else {
            buffer.append("[\u5973]");
        }

        for (int i = 0; i < GameState.altItems.length; ++i) {
            if (GameState.altItems[i].shape == member.shape) {
                buffer.append(new StringBuffer().append("[").append(GameState.altItems[i].tag).append("]").toString());
                break;
            }
        }

        buffer.append(member.nickname);
        return buffer.toString();
    }

    /**
     * Uses the same role and job prefix as formatTitle but no gender label, with extra in place of
     * nickname, followed by " LV" and the level. Extra "Y" and level 30 end in "Y LV30".
     */
    private static String formatDetail(ItemData2 member) {
        StringBuffer buffer = new StringBuffer();
        if (member.role == 3) {
            buffer.append("(\u4f1a\u957f)");
        } else if (member.role == 2) {
            buffer.append("(\u7ba1\u7406)");
        } else if (member.role == 1) {
            buffer.append("(\u4f1a\u5458)");
        }

        for (int i = 0; i < GameState.altItems.length; ++i) {
            if (GameState.altItems[i].shape == member.shape) {
                buffer.append(new StringBuffer().append("[").append(GameState.altItems[i].tag).append("]").toString());
                break;
            }
        }

        buffer.append(member.extra);
        buffer.append(" LV");
        buffer.append(member.level);
        return buffer.toString();
    }

    /**
     * A null or empty name gives null, so iconPath stays unset. Otherwise "/i/" is prefixed, so
     * "sword" becomes "/i/sword".
     */
    public static String toImagePath(String name) {
        return name != null && !name.equals("") ? new StringBuffer().append("/i/").append(name).toString() : null;
    }
}
