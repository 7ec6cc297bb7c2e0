package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Chat screen with four tabs (area, guild, continent, world), each showing its own message
 * history. The area history receives every category that has a tab.
 */
public final class ChatScreen implements GameScreen, ItemListener {
    private short margin = 2;
    private short gap = 9;
    // SINGLETON
    private static ChatScreen instance;

    /**
     * Created lazily on first call. The constructor lays out from Settings screen size and fonts,
     * so those must be set before this runs.
     */
    public static ChatScreen getInstance() {
        if (instance == null) {
            instance = new ChatScreen();
        }
        return instance;
    }

    /**
     * Splits the screen width evenly among the tabs, e.g. width 240 with 4 labels gives tabWidth
     * 60 and centers 30, 90, 150, 210. Any remainder pixels are dropped.
     */
    private void computeLayout() {
        tabWidth = (short)(Settings.screenWidth / tabLabels.length);
        for (int i = 0; i < tabLabels.length; i++) {
            tabCenters[i] = (short)((tabWidth >> 1) + tabWidth * i);
        }
        headerHeight = (short)(Settings.smallFont.getHeight() + gap + 3);
        listTop = headerHeight;
        // Subtraction binds before the shift, so a width of 240 gives (240 - 5) >> 1 = 117.
        leftButtonX = (short)(Settings.screenWidth - 5 >> 1);
        leftButtonY = (short)(listTop + 5);
        rightButtonX = leftButtonX;
        rightButtonY = (short)(Settings.screenHeight - 15 - 6 - 3);
    }

    private short listTop;
    private short headerHeight;
    /**
     * tabLabels is static, so it is initialised before any instance and its length is ready here.
     */
    private short[] tabCenters = new short[tabLabels.length];
    private short tabWidth;
    /**
     * Static, so the selected tab is shared with every caller of selectTab. savedTab below is what
     * the constructor restores.
     */
    private static byte currentTab = 0;
    /**
     * The area history is larger because it also collects guild, continent and world messages.
     * Both limits must stay within byte range.
     */
    private static byte mainHistoryCapacity = 80;
    private static byte historyCapacity = 50;
    /**
     * Replaced by a new object on every addMessage. A holder of the old reference keeps the
     * previous message.
     */
    public static ItemData2 lastMessage = new ItemData2();

    private static String[] tabLabels = { "área", "Grêmio", "Continente", "Mundo " };
    private GameCanvas navigator = GameCanvas.getInstance();
    private short leftButtonX;
    private short leftButtonY;
    private short rightButtonX;
    private short rightButtonY;
    private short leftIconX;
    private short leftIconY;
    private short rightIconX;
    private short rightIconY;
    private boolean canScrollUp = true;
    private boolean canScrollDown = true;
    private byte animFrame = 0;
    private short listY;
    private short verticalPadding = 0;

    private ObjectList areaMessages = new ObjectList();
    private ObjectList guildMessages = new ObjectList();
    private ObjectList continentMessages = new ObjectList();
    private ObjectList worldMessages = new ObjectList();

    private boolean areaUnread = false;
    private boolean guildUnread = false;
    private boolean continentUnread = false;
    private boolean worldUnread = false;

    /**
     * Cleared whenever the continent tab is loaded, or when resetTabs runs while that tab is
     * current.
     */
    public static boolean continentNotified = false;

    private ItemData2 previousSelected = null;
    private ItemData2 selectedMessage = null;
    private HitArea[] buttons = null;

    private ItemList chatList = null;

    private static byte savedTab = 0;
    private int scrollOffset = 0;

    /**
     * Order matters: layout first, because listTop and headerHeight feed the viewport. chatList
     * must exist before loadTabMessages gives it a provider.
     */
    private ChatScreen() {
        computeLayout();
        this.chatList = new ItemList("Chat lista");

        ChatScreen.currentTab = ChatScreen.savedTab;
        this.loadTabMessages(ChatScreen.currentTab);

        this.updateIconPositions();
        // Rounds the list height down to whole text rows and splits the leftover evenly above and
        // below. For example, 253 px with 16 px rows gives 240, padding (13 >> 1) = 6.
        int availableHeight = Settings.screenHeight - this.listTop - 15 - 10 - 18;
        int realHeight = availableHeight / Settings.fontHeight * Settings.fontHeight;
        this.verticalPadding = (short)(availableHeight - realHeight >> 1);
        this.listY = (short)(this.listTop + 5 + 9 + this.verticalPadding);

        // This height is the same expression as buttons[8] in createButtons, so the touch area
        // matches the drawn list. Change both together.
        this.chatList.setViewport(15, this.listY, Settings.selectedIndex - 10 - 15, Settings.screenHeight - 15 - this.headerHeight - 18 - 10 - ((short)this.verticalPadding << 1), false, 20);
        this.createButtons();
        this.canScrollUp = this.chatList.hasPrevious();
        this.canScrollDown = this.chatList.hasNext();
        this.chatList.setListener(this);
    }

    /**
     * Each history is trimmed before any insert, removing at most one oldest entry (index capacity
     * - 1). Newest messages always sit at index 0.
     */
    public final void addMessage(int category, long characterId, String name, long mapId, String plan, long packetSerial, String message, byte status) {
        if (this.continentMessages.size() >= historyCapacity) {
            ItemData2 last = (ItemData2) this.continentMessages.get(historyCapacity - 1);
            this.continentMessages.remove(last);
        }

        if (this.guildMessages.size() >= historyCapacity) {
            ItemData2 last = (ItemData2) this.guildMessages.get(historyCapacity - 1);
            this.guildMessages.remove(last);
        }

        if (this.areaMessages.size() >= ChatScreen.mainHistoryCapacity) {
            ItemData2 last = (ItemData2) this.areaMessages.get(ChatScreen.mainHistoryCapacity - 1);
            this.areaMessages.remove(last);
        }

        if (this.worldMessages.size() >= historyCapacity) {
            ItemData2 last = (ItemData2) this.worldMessages.get(historyCapacity - 1);
            this.worldMessages.remove(last);
        }

        ChatScreen.lastMessage = new ItemData2();
        ChatScreen.lastMessage.category = category;
        ChatScreen.lastMessage.id = characterId;
        // name holds the trimmed message text and desc the sender name. drawItem, the info box and
        // the reply action all read them that way.
        ChatScreen.lastMessage.name = message.trim();
        ChatScreen.lastMessage.desc = name;
        // key and extra are used in place of id and desc when the message id equals
        // GameState.getServerTime() (see addLayer).
        ChatScreen.lastMessage.key = mapId;
        ChatScreen.lastMessage.extra = plan;
        ChatScreen.lastMessage.stamp = packetSerial;
        ChatScreen.lastMessage.flags = status;

        // Categories 0 and 5 go only to area. Categories 1, 2/6 and 3 also go to their own tab.
        // Any other category lands in no list but is still shown as a notice.
        switch (ChatScreen.lastMessage.category) {
            case 0: // fall through
            case 5:
                this.areaMessages.insert(0, ChatScreen.lastMessage);
                if (currentTab == 0) {
                    this.areaUnread = false;
                    // Inserting at index 0 shifts every row down, so the cursor moves by one to
                    // stay on the same message.
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                } else if (!this.areaUnread) {
                    // A message whose id equals the server time never raises the unread flag.
                    this.areaUnread = (ChatScreen.lastMessage.id != GameState.getInstance().getServerTime()) ? true : false;
                }
                break;

            case 1:
                this.areaMessages.insert(0, ChatScreen.lastMessage);
                this.guildMessages.insert(0, ChatScreen.lastMessage);
                if (currentTab == 0) {
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                }
                if (currentTab == ChatScreen.lastMessage.category) {
                    this.guildUnread = false;
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                } else if (!this.guildUnread) {
                    this.guildUnread = (ChatScreen.lastMessage.id != GameState.getInstance().getServerTime()) ? true : false;
                }
                break;

            case 2: // fall through
            case 6:
                this.areaMessages.insert(0, ChatScreen.lastMessage);
                this.continentMessages.insert(0, ChatScreen.lastMessage);
                if (currentTab == 0) {
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                }
                if (currentTab == 2) {
                    this.continentUnread = false;
                    // Notification is cleared while this screen is at the top of the navigator
                    // stack. Otherwise only category 2 (not 6) raises it.
                    if (GameCanvas.getInstance().peekTop().equals(instance) || GameCanvas.getInstance().getItem(GameCanvas.getInstance().stackSize() - 1).equals(instance)) {
                        continentNotified = false;
                    } else if(ChatScreen.lastMessage.category == 2 && !continentNotified) {
                        continentNotified = (ChatScreen.lastMessage.id != GameState.getInstance().getServerTime()) ? true : false;
                    }
                    
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                } else {
                    // When off the continent tab, category 2 can raise both flags, but category 6
                    // raises only continentUnread.
                    if (!this.continentUnread) {
                        this.continentUnread = (ChatScreen.lastMessage.id != GameState.getInstance().getServerTime()) ? true : false;
                    }

                    if(ChatScreen.lastMessage.category == 2 && !continentNotified) {
                        continentNotified = (ChatScreen.lastMessage.id != GameState.getInstance().getServerTime()) ? true : false;
                    }
                }
                break;

            case 3:
                this.areaMessages.insert(0, ChatScreen.lastMessage);
                this.worldMessages.insert(0, ChatScreen.lastMessage);
                if (currentTab == 0) {
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                }
                if (currentTab == ChatScreen.lastMessage.category) {
                    this.worldUnread = false;
                    this.chatList.setCursor(this.chatList.getCursorIndex() + 1);
                } else if (!this.worldUnread) {
                    this.worldUnread = (ChatScreen.lastMessage.id != GameState.getInstance().getServerTime()) ? true : false;
                }
                break;
        }

        // Every message, including categories that reach no list, produces a notice.
        GameCanvas.getInstance().showNotice(ChatScreen.lastMessage);
    }

    /**
     * Points the list at the tab's history, scrolls to the top and selects the newest entry only
     * if one exists. Opening a tab clears its unread flag. Other index values change nothing.
     */
    private void loadTabMessages(byte tabIndex) {
        switch (tabIndex) {
            case 0:
                this.chatList.setProvider(this.areaMessages);
                this.chatList.setScrollOffset(0);
                if (this.areaMessages.size() > 0) {
                    this.chatList.setCursor(0);
                }
                this.areaUnread = false;
                return;
            case 1: 
                this.chatList.setProvider(this.guildMessages);
                this.chatList.setScrollOffset(0);
                if (this.guildMessages.size() > 0) {
                    this.chatList.setCursor(0);
                }
                this.guildUnread = false;
                return;
            case 2: 
                this.chatList.setProvider(this.continentMessages);
                this.chatList.setScrollOffset(0);
                if (this.continentMessages.size() > 0) {
                    this.chatList.setCursor(0);
                }
                this.continentUnread = false;
                continentNotified = false;
                return;
            case 3: 
                this.chatList.setProvider(this.worldMessages);
                this.chatList.setScrollOffset(0);
                if (this.worldMessages.size() > 0) {
                    this.chatList.setCursor(0);
                }
                this.worldUnread = false;
                return;
        }

        return;
    }

    /**
     * The list sees every key first, then the screen interprets it. 48 to 57 are the MIDP digit
     * key codes, and 35 is '#'.
     */
    public final void handleKey(int key) {
        if (this.chatList != null) {
            this.chatList.handleKey(key);
        }

        // Left and right wrap around: tab 0 goes to 3, and 3 goes back to 0.
        if (key == 52 || key == -3) {
            ChatScreen.currentTab--;
            if (ChatScreen.currentTab < 0) {
                ChatScreen.currentTab = (byte)(tabLabels.length - 1);
            }

            this.selectTab(ChatScreen.currentTab);

        } else if (key == 54 || key == -4) {
            ChatScreen.currentTab++;
            if (ChatScreen.currentTab > tabLabels.length - 1) {
                ChatScreen.currentTab = 0;
            }

            this.selectTab(ChatScreen.currentTab);

        } else if (key != 50 && key != -1 && key != 56 && key != -2) {
            if (key != -6 && key != -5) {
                if (key == 53) {
                    if (this.chatList.getSelectedItem() != null && this.chatList.getSelectedItem().id >= 0L) {
                        MessageBox notice = new MessageBox("Bater papo mais informações", this.chatList.getSelectedItem().name);
                        this.navigator.pushPanel(notice);
                    }
                } else if (key == -7) {
                    // Leaving stores the tab so a later construction reopens it.
                    this.navigator.popPanel();
                    ChatScreen.savedTab = ChatScreen.currentTab;
                    this.scrollOffset = 0;
                } else if (key == 51) {
                    if (this.canScrollDown) {
                        this.chatList.scrollForward();
                    }
                } else if (key == 49) {
                    if (this.canScrollUp) {
                        this.chatList.getCursor();
                    }
                } else if (key != 55 && key != 57) {
                    if (key == 48) {
                        GameCanvas.getInstance().showDisplayable(InputForm.show((byte)4));
                    } else if (key == 35 && this.navigator.peekTop() instanceof ChatScreen) {
                        this.navigator.setState((byte)1);
                        this.navigator.popPanel();
                    }
                }
            } else {
                // Soft/fire keys open the social menu for the selected message. addLayer receives
                // the chosen action because the overlay's parent is this screen.
                this.selectedMessage = this.chatList.getSelectedItem();
                MessageBox overlay = new MessageBox(null, null, MenuCatalog.buildSocialMenu(this.selectedMessage), false, false);
                overlay.setParent(this);
                this.navigator.pushPanel(overlay);
            }
        }

        // Reset after every key so the highlighted row's scrolling text restarts from the
        // beginning.
        ChatScreen.textScroll = 0;
    }

    /**
     * Places the arrow icons just outside the current tab's label, 2 px beyond its margin on each
     * side.
     */
    private void updateIconPositions() {
        this.leftIconX = (short)(this.tabCenters[currentTab] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, this.tabLabels[currentTab]) >> 1) - 2);
        this.leftIconY = (short)(this.gap + (Settings.fontHeight >> 1));
        this.rightIconX = (short)(this.tabCenters[currentTab] + this.margin + (UiDrawUtil.measureWidth(Settings.smallFont, this.tabLabels[currentTab]) >> 1) + 2);
        this.rightIconY = this.leftIconY;
    }

    public final void selectTab(byte tabIndex) {
        ChatScreen.currentTab = tabIndex;
        this.loadTabMessages(tabIndex);
        this.updateIconPositions();
    }

    /**
     * Scroll flags are refreshed from the list every frame, before the arrows that depend on them
     * are drawn.
     */
    public final void render(Graphics g) {
        this.canScrollDown = this.chatList.hasNext();
        this.canScrollUp = this.chatList.hasPrevious();
        GameCanvas.drawBackground(g);
        g.setColor(3615243);
        g.fillRect(0, 0, Settings.screenWidth, this.headerHeight);
        GameCanvas.drawRoundPanel(g, 0, this.listTop, Settings.screenWidth, Settings.screenHeight - this.headerHeight - 15);

        // animFrame cycles 0 to 3, so unread tab frames show on frames 0 and 1 only, making them
        // blink.
        if (this.animFrame < 2) {
            if (this.continentUnread) {
                UiDrawUtil.drawFilledFrame(g, this.tabCenters[2] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[2]) >> 1), this.gap + 1, UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[2]) + (this.margin << 1), Settings.fontHeight - 2, 7823655);
            }

            if (this.worldUnread) {
                UiDrawUtil.drawFilledFrame(g, this.tabCenters[3] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[3]) >> 1), this.gap + 1, UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[3]) + (this.margin << 1), Settings.fontHeight - 2, 7823655);
            }

            if (this.guildUnread) {
                UiDrawUtil.drawFilledFrame(g, this.tabCenters[1] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[1]) >> 1), this.gap + 1, UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[1]) + (this.margin << 1), Settings.fontHeight - 2, 7823655);
            }

            if (this.areaUnread) {
                UiDrawUtil.drawFilledFrame(g, this.tabCenters[0] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[0]) >> 1), this.gap + 1, UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[0]) + (this.margin << 1), Settings.fontHeight - 2, 7823655);
            }
        }

        for (int i = 0; i < tabLabels.length; i++) {
            if (currentTab == i) {
                g.setColor(5606834);
                UiDrawUtil.drawFrame(g, this.tabCenters[i] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[i]) >> 1), this.gap + 1, UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[i]) + (this.margin << 1), Settings.fontHeight - 2);
                UiDrawUtil.drawColoredText(g, tabLabels[i], this.tabCenters[i], this.gap, 69958, 17, true);
            } else {
                int color = 5820664;
                switch (i) {
                    case 0:
                        if (this.areaUnread) {
                            color = 15919279;
                        }
                        break;
                    case 1:
                        if (this.guildUnread) {
                            color = 15919279;
                        }
                        break;
                    case 2:
                        if (this.continentUnread) {
                            color = 15919279;
                        }
                        break;
                    case 3:
                        if (this.worldUnread) {
                            color = 15919279;
                        }
                        break;
                }

                UiDrawUtil.drawColoredText(g, tabLabels[i], this.tabCenters[i], this.gap, color, 17, true);
            }
        }

        if (this.chatList != null) {
            this.chatList.paint(g);
            this.chatList.paintScrollBar(g, Settings.screenWidth - 11);
        }

        // Recorded at paint time so a later tap can tell whether it hit the row that was already
        // selected.
        this.previousSelected = this.chatList.getSelectedItem();
        GameCanvas.drawBottomBar(g);
        if (this.navigator.peekTop() instanceof ChatScreen) {
            // The strip returns its advanced offset, which is kept so it continues across frames.
            this.scrollOffset = UiDrawUtil.drawDigitStrip(g, Settings.zeroToTwoBytes, 26, Settings.screenHeight - 15 + 3, Settings.screenWidth - 52, this.scrollOffset);
        }

        // On frames 2 and 3 the arrows shift by 1 to 2 px, giving a bobbing motion.
        int arrowOffsetX = (this.animFrame != 0 && this.animFrame != 1) ? 1 : 0;
        int arrowOffsetY = (this.animFrame != 0 && this.animFrame != 1) ? 2 : 0;
        if (this.canScrollUp) {
            MediaCache.getInstance().drawImageTemp(g, "/ui/a/0.png", this.leftButtonX, this.leftButtonY + arrowOffsetY, 0);
        }

        if (this.canScrollDown) {
            MediaCache.getInstance().drawImageTemp(g, "/ui/a/1.png", this.rightButtonX, this.rightButtonY - arrowOffsetY, 0);
        }

        MediaCache.getInstance().drawImageTemp(g, "/ui/a/2.png", this.leftIconX - arrowOffsetX, this.leftIconY, 10);
        MediaCache.getInstance().drawImageTemp(g, "/ui/a/3.png", this.rightIconX + arrowOffsetX, this.rightIconY, 6);
    }

    /**
     * Slots 0 to 3 are the tab labels (ids 1003 to 1006), 6 and 7 are the scroll arrows (1001,
     * 1002) and 8 is the message list (1009). Slots 4, 5 and 9 keep default HitArea values.
     */
    private void createButtons() {
        this.buttons = new HitArea[10];

        for (int i = 0; i < 10; i++) {
            this.buttons[i] = new HitArea();
        }

        for(int i = 0; i < tabLabels.length; ++i) {
            // Covers the label plus the margin on both sides. For example, center 30 with a 40 px
            // label and margin 2 gives x 8 and width 44.
            this.buttons[i].x = this.tabCenters[i] - this.margin - (UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[i]) >> 1);
            this.buttons[i].y = this.gap;
            this.buttons[i].width = UiDrawUtil.measureWidth(Settings.smallFont, tabLabels[i]) + (this.margin << 1);
            this.buttons[i].height = Settings.fontHeight;
            this.buttons[i].id = i + 1003;
        }

        this.buttons[8].x = 10;
        this.buttons[8].y = this.listY;
        this.buttons[8].width = Settings.screenWidth - 10 - 10;
        this.buttons[8].height = Settings.screenHeight - 15 - this.headerHeight - 18 - 10 - ((short)this.verticalPadding << 1);
        this.buttons[8].id = 1009;

        // Arrow boxes are 15x13, starting 5 px left of and above the arrow image.
        this.buttons[6].x = this.leftButtonX - 5;
        this.buttons[6].y = this.leftButtonY - 5;
        this.buttons[6].width = 15;
        this.buttons[6].height = 13;
        this.buttons[6].id = 1001;

        this.buttons[7].x = this.rightButtonX - 5;
        this.buttons[7].y = this.rightButtonY - 5;
        this.buttons[7].width = 15;
        this.buttons[7].height = 13;
        this.buttons[7].id = 1002;
    }

    /**
     * Dispatches a touch by hit-area id.
     */
    public final void drawSprite(HitArea hit, int touchX, int touchY) {
        if (hit.id == 1003) {
            this.selectTab((byte) 0);
        } else if (hit.id == 1004) {
            this.selectTab((byte) 1);
        } else if (hit.id == 1005) {
            this.selectTab((byte) 2);
        } else if (hit.id == 1006) {
            this.selectTab((byte) 3);
        } else if (hit.id == 1007) {
            this.selectTab((byte) 4);
        } else if (hit.id == 1008) {
            this.selectTab((byte) 5);
        } else if (hit.id == 1009) { // MESSAGE AREA / LISTA
            this.chatList.selectAt(touchX, touchY);
            // Tapping the row that was already selected acts like the soft key and opens the
            // social menu. Tapping a new row only restarts its text scroll.
            if (this.chatList.getSelectedItem() == this.previousSelected) {
                this.handleKey(-6);
            } else {
                ChatScreen.textScroll = 0;
            }
        } else if (hit.id == 1001) {
            if (this.canScrollUp) {
                // Touch on an arrow is routed through handleKey so it behaves like the digit key.
                this.handleKey(49);
            }
        } else if (hit.id == 1002) {
            if (this.canScrollDown) {
                this.handleKey(51);
            }
        }
    }

    public final HitArea[] getSprites() {
        return this.buttons;
    }

    /**
     * Advances the animation frame through 0, 1, 2, 3 and back to 0.
     */
    public final void update() {
        this.animFrame++;
        if (this.animFrame > 3) {
            this.animFrame = 0;
        }
    }

    public final boolean isActive() {
        return true;
    }

    public final void onItemChosen(ItemData2 item) {
    }

    public final void drawItem(Graphics g, ItemData2 item, int x, int y) {
        UiDrawUtil.drawColoredText(g, item.name, x, y, 1710618, 20, true);
    }

    private static String pendingText;
    private static short textScroll = 0;

    /**
     * The two overlapping fills form a bar with cut corners. Text is clipped to the row, then the
     * clip is set back to the full screen.
     */
    public final void drawItemHighlighted(Graphics g, ItemData2 item, int x, int y, int width) {
        if (item != null) {
            ChatScreen.pendingText = item.name;
            g.setColor(8884623);
            g.fillRect(x - 2, y + 1, width + 4, Settings.fontHeight - 2);
            g.fillRect(x - 1, y, width + 2, Settings.fontHeight);
            g.setClip(x, y, width, Settings.smallFont.getHeight());
            // textScroll is static and carries the marquee position between frames. Any key or new
            // selection resets it to 0.
            ChatScreen.textScroll = UiDrawUtil.drawScrollingText(g, pendingText, x, y, width, 1710618, ChatScreen.textScroll, 20);
            g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    public final void reset() {
        GameCanvas.getInstance().setLeftLabel("MENU");
        GameCanvas.getInstance().setRightLabel("");
    }

    public final ItemData2[] getLayers() {
        return MenuCatalog.buildSocialMenu(this.selectedMessage);
    }

    /**
     * Handles the social-menu choice for selectedMessage. Cases that return pop the menu
     * themselves. Case 4 and case 3 with a non-negative stamp fall to the final pop.
     */
    public final void addLayer(ItemData2 moreInfo) {

        switch (moreInfo.kind) {
            case 0: // Responder
                InputForm inputBox = InputForm.show((byte)9);
                if (this.selectedMessage.id == GameState.getInstance().getServerTime()) {
                    inputBox.openWhisperForm(this.selectedMessage.key, this.selectedMessage.extra);
                } else {
                    inputBox.openWhisperForm(this.selectedMessage.id, this.selectedMessage.desc);
                }

                // The menu is popped before the input form is pushed, so closing the form returns
                // here.
                this.navigator.popPanel();
                this.navigator.showDisplayable(inputBox);
                return;
            case 1:
                this.navigator.popPanel();

                if (this.selectedMessage.id == GameState.getInstance().getServerTime()) {
                    WorldScreen.getInstance().sendKickMember(this.selectedMessage.key);
                } else {
                    WorldScreen.getInstance().sendKickMember(this.selectedMessage.id);
                }

                return;
            case 2: // More information
                MessageBox notice = new MessageBox("Bater papo mais informações", this.selectedMessage.name);
                this.navigator.popPanel();
                this.navigator.pushPanel(notice);
                return;
            case 3:
                // The request writes the flags byte and then the stamp long, in that order. A
                // negative stamp sends nothing and leaves the menu open.
                if (this.selectedMessage.stamp >= 0L) {
                    GameLauncher req = new GameLauncher(7303, 7303);
                    req.setByte(this.selectedMessage.flags);
                    req.setLong(this.selectedMessage.stamp);
                    req.start();
                    break;
                }
                return;
            case 4:
                break;
            case 5:
                this.navigator.popPanel();
                GameCanvas.getInstance().showDisplayable(InputForm.show((byte)4));
                return;
            case 6:
                this.navigator.popPanel();

                if (this.selectedMessage.id == GameState.getInstance().getServerTime()) {
                    WorldScreen.sendChat(this.selectedMessage.extra);
                } else {
                    WorldScreen.sendChat(this.selectedMessage.desc);
                }

                return;

            case 7: // INGRESSAR NO GRUPO
                this.navigator.popPanel();
                
                WorldScreen.getInstance().sendJoinTeam(this.selectedMessage.id);

                return;
            default:
                return;
        }

        this.navigator.popPanel();
    }

    /**
     * Empties all four histories and clears every unread and notification flag. currentTab and
     * savedTab are kept.
     */
    public final void clearOnLeave() {
        this.areaMessages.clear();
        this.guildMessages.clear();
        this.continentMessages.clear();
        this.worldMessages.clear();

        this.areaUnread = false;
        this.guildUnread = false;
        this.continentUnread = false;
        this.worldUnread = false;
        continentNotified = false;

        this.navigator.closeTextBox();
    }

    /**
     * Rewinds the current list to the newest message only when it has items.
     */
    public final void resetTabs() {
        if (this.chatList.getItemCount() > 0) {
                this.chatList.setScrollOffset(0);
                this.chatList.setCursor(0);
        }

        if (currentTab == 2) {
            continentNotified = false;
        }
    }

	/**
	 * Repeats the constructor's layout steps. createButtons runs last because it reads listY, the
	 * padding and the arrow positions computed before it. The pointer coordinates are not used.
	 */
	public void onPointer(int pointerX, int pointerY) {
        this.computeLayout();
        int availableHeight = Settings.screenHeight - this.listTop - 15 - 10 - 18;
        int realHeight = availableHeight / Settings.fontHeight * Settings.fontHeight;
        this.verticalPadding = (short)(availableHeight - realHeight >> 1);
        this.listY = (short)(this.listTop + 5 + 9 + this.verticalPadding);

        this.chatList.setViewport(15, this.listY, Settings.selectedIndex - 10 - 15, Settings.screenHeight - 15 - this.headerHeight - 18 - 10 - ((short)this.verticalPadding << 1), false, 20);        
        this.updateIconPositions();
        this.createButtons();
	}
}
