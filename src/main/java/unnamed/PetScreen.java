/*
 * Shows a tabbed information screen for the player's own character, another player's character or
 * the pet. buildTabs picks the tabs for type, and layoutScreen computes every position from
 * Settings. Each time a tab opens through setStateAndRefresh, layoutButtons refills the one static
 * list and resets its viewport, the arrow and list hit areas and the soft-key labels. render draws
 * the body for mode and records the highlighted row in selectedItem; key, tap and list callbacks
 * act only on that row, turning it into GameLauncher requests or pushed MessageBox, OptionDialog
 * or MenuList panels whose choices come back through addLayer and onResult. Most data is read
 * straight from GameState statics, so server updates show on the next paint or tab change.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One instance serves one subject, but list is static: the constructors and openPet each create a
 * new list, so setting up another instance replaces the list an earlier one draws.
 */
public final class PetScreen implements GameScreen, ResponseListener, ItemListener {

    /**
     * Index into tabs of the tab on show. handleKey wraps it at both ends, and drawSprite sets it
     * directly from a tab tap.
     */
    private byte page = 0;
    /**
     * Kind of the shown tab and the key that every switch on drawing, keys, choices and layout
     * branches on. buildTabs only produces kinds 1, 2, 3, 4, 6 and 7; any other value falls
     * through each switch and leaves only the tab bar, bars and arrows.
     */
    private byte mode = 1;
    // 1 = own character, 2 = another player's character, 3 = pet
    private byte type = 1;
    /**
     * Step of the soul tab's menu. 0 means the next openMenu pushes the MenuList, and 1 means it
     * pushes the soul picker. addLayer moves it forward and back, and the close key resets it.
     */
    private byte stage = 0;
    /**
     * Subject id passed to openPet. It is sent by sendSwap and handed to the Outfit built in
     * readFrom. render compares it with GameState.getServerTime() to choose between the cursor's
     * own sprite and viewedOutfit.
     */
    private long petId = -1L;
    private String title = "";
    /**
     * Provider of the skill rows for mode 4. initFromState starts it from GameState.skills; pet
     * screens and setSkillList replace it.
     */
    private ObjectList info = new ObjectList();
    /**
     * Rows built by copyItems, one per slot index, so equipment[i] is drawn at slotX[i], slotY[i]
     * with slotIcons[i] and is also the row list shows for that slot.
     */
    private ItemData2[] equipment = null;
    /**
     * Wrapped description lines for the other-player attribute tab, null when openPet got an empty
     * description. They are drawn from firstLine, not through list.
     */
    private String[] petLines = null;
    /**
     * Wrapped status lines for the other-player status tab, drawn from firstLine like petLines.
     */
    private String[] statusLines = null;
    /**
     * Labels picked by index in buildTabs. Tab kinds do not follow this order: kind 2 uses index
     * 2, kind 4 uses index 3, kind 6 index 5 and kind 7 index 6.
     */
    private static String[] tabNames = {
            "propriedade", "estado", "equipamento", "habilidade", "magic Pet", "lista", "alma manter"
    };
    /**
     * ItemData2 records used only as tab descriptors. kind becomes mode when the tab opens, and
     * name is the label drawn in the tab bar.
     */
    private ItemData2[] tabs = null;
    /**
     * Replaced at every screen setup and filled by layoutButtons for the current mode; render, key
     * and choice code all read it.
     */
    private static ItemList list;
    /**
     * The up and down arrow positions are set per mode in layoutButtons. The left and right ones
     * flank the active tab label and come from layoutSlots.
     */
    private short upArrowX;
    private short upArrowY;
    private short downArrowX;
    private short downArrowY;
    private short leftArrowX;
    private short leftArrowY;
    private short rightArrowX;
    private short rightArrowY;
    /**
     * Recomputed each frame in update. render draws an arrow only while its flag is set, and
     * handleKey and drawSprite page only while it is set.
     */
    private boolean canScrollUp = true;
    private boolean canScrollDown = true;
    private short tabWidth;
    /**
     * Top of the tab bar. layoutScreen sets it to Settings.fontHeight + 5, just under the header.
     */
    private short tabBarY = 22;
    /**
     * X of the center of each visible tab position. layoutScreen reallocates it, so its length can
     * differ from tabs.length: four entries for pet and other-player screens, Settings.cursorMode
     * entries in compact mode.
     */
    private short[] tabCenters = new short[tabNames.length];
    private short tabPadding = 2;
    /**
     * Width of the highlight under any active tab and of each tab hit area, measured once from
     * tabNames[0] plus tabPadding on each side.
     */
    private short tabLabelWidth;
    private short tabHeight;
    private short iconX;
    private short statsHeight;
    private short attrWidth;
    private short attrHeight;
    private short statusWidth;
    private short statusHeight;
    private short skillWidth;
    private short skillHeight;
    /**
     * layoutScreen overwrites these starting values before they are used for drawing.
     */
    private short infoHeight = 60;
    private short equipX = 68;
    private short equipAreaHeight = 153;
    private short equipWidth = 105;
    private short equipHeight = 153;
    private short soulHeight = 0;
    private short statsTop;
    private short attrTop;
    private short soulTop;
    private short soulListTop;
    private short statusTop;
    private short skillTop;
    private short infoTop;
    private short infoBottom;
    private short equipTop;
    private short equipListX;
    /**
     * Eight pointer areas. Entries 0 to 4 are tabs with ids 1003 upward, 5 and 6 are the up and
     * down arrows with ids 1001 and 1002, and 7 is the list body with id 1008.
     */
    private HitArea[] hitAreas = null;
    /**
     * Manual scroll state for the type 2 text tabs. firstLine is the first wrapped line drawn,
     * lineCount the number of lines and visibleLines how many fit. All three are bytes, so line
     * counts above 127 wrap.
     */
    private byte firstLine = 0;
    private byte cursorLine = 0;
    private byte visibleLines = 0;
    private byte lineCount = 0;
    /**
     * Alternates 0 and 1 in update. On frame 1 render shifts each arrow by one pixel, so the
     * arrows pulse.
     */
    private byte blinkFrame = 0;
    /**
     * 1 when a choice comes from the options box of openEquipMenu, 2 when it comes from the
     * OptionDialog of readEquipMenu.
     */
    private byte menuSource = 1;
    /**
     * Set by a tap on the list body and cleared after openEquipMenu runs from onItemChosen. While
     * set, openEquipMenu sends the equipment request at once instead of opening the options box.
     */
    private boolean pointerSelect = false;
    /**
     * Centers of the 13 equipment slots, filled in layoutScreen.
     */
    private short[] slotX = new short[13];
    private short[] slotY = new short[13];
    private short avatarX;
    private short avatarY;
    private short attrListY;
    private short statusListY;
    private short skillListY;
    private short equipListY;
    private short soulListY;
    private short listMargin = 0;
    /**
     * Icon per slot index, chosen in layoutScreen; slot 0 depends on activeItem.shape.
     */
    private String[] slotIcons = new String[13];
    /**
     * Scroll position of the hint strip. UiDrawUtil.drawDigitStrip returns it on each paint so the
     * strip continues from where it stopped.
     */
    private int hintOffset = 0;
    /**
     * Equipment choice from the options box. It is kept so that a later OptionDialog choice in
     * addLayer can compare or remove the same row.
     */
    private ItemData2 selectedEquip = new ItemData2();
    /**
     * Row the left soft key opened the equipment menu for. readEquipMenu uses its category to
     * build the dialog that follows.
     */
    private ItemData2 menuItem = new ItemData2();
    /**
     * Its shape picks the slot 0 icon when layoutScreen runs.
     */
    private ItemData2 activeItem = new ItemData2();
    /**
     * One-based index into GameState.nameColors for the header color when the subject is not the
     * own character.
     */
    private byte titleRole = 3;
    /**
     * List selection captured at the end of each list paint. Key and choice handlers compare rows
     * with it by identity, so a choice acts only on a row that was already highlighted when last
     * drawn.
     */
    private ItemData2 selectedItem = null;
    /**
     * True when the own-character screen is 176 pixels wide or less, has more than four tabs and
     * uses a font taller than 15. Only Settings.cursorMode tabs then show, starting at firstTab,
     * and drawSprite ignores every tap.
     */
    private boolean compactTabs = false;
    private byte firstTab = 0;
    /**
     * Soul index last sent in the stage 1 request of addLayer, kept statically so that it survives
     * this screen.
     */
    public static byte selectedSoulIndex = -1;
    /**
     * Outfit of the viewed player, built by readFrom and drawn on the equipment tab.
     */
    private Outfit viewedOutfit;
    /**
     * Horizontal offset of the highlighted row's scrolling text. It is reset when the cursor moves
     * or the layout changes, so a newly highlighted row starts scrolling from its beginning.
     */
    private short scrollOffset = 0;

    /**
     * Leaves every field at its initial value; no tabs, layout or list are built here.
     */
    public PetScreen() {
    }

    /**
     * screenType 1 builds the own-character screen opened on the tab whose kind equals mode. 3
     * builds the pet screen on its list tab. 2 builds nothing, leaving tabs null until openPet
     * fills the screen.
     */
    public PetScreen(byte screenType, byte mode) {
        switch (screenType) {
            case 1:
                this.type = 1;
                this.mode = mode;
                this.initFromState(GameState.getInstance(), mode);
                return;
            case 2:
                return;
            case 3: {
                this.type = 3;
                SaveRecord petInfo = GameState.petInfo;
                // Pet screens open on mode 6, which buildTabs places first for type 3, so page 0
                // already matches it.
                this.mode = 6;
                this.buildTabs();
                // Title example: level 12 and name Rex give "LV12  Rex".
                this.title = (new StringBuffer()).append("LV").append(petInfo.level).append("  ")
                        .append(petInfo.name).toString();
                // layoutScreen must run before initHitAreas, which reads tabCenters, tabLabelWidth
                // and the panel positions computed here.
                this.layoutScreen();
                list = new ItemList("");
                // The pet's skill provider; layoutButtons reads it again from
                // GameState.petInfo.buffer when the skill tab opens.
                this.info = petInfo.buffer;
                this.initHitAreas();
                if (list != null) {
                    list.setListener(this);
                }
                break;
            }
            default:
                break;
        }
    }

    private void initFromState(GameState state, byte mode) {
        this.buildTabs();
        // Must come after buildTabs, which it needs for tabs.length, and before layoutScreen,
        // which branches on it. Example: a 176-pixel screen, five tabs and font height 16 give
        // compact tabs.
        this.compactTabs = Settings.screenWidth <= 176 && this.tabs.length > 4 && Settings.fontHeight > 15;
        // The own-character header text comes from GameState.statusMessage.
        this.title = GameState.statusMessage;

        // Finds the tab whose kind equals the requested mode. If none matches, page keeps its
        // value and mode is still applied below.
        for (int tabIndex = 0; tabIndex < this.tabs.length; ++tabIndex) {
            if (this.tabs[tabIndex].kind == mode) {
                this.page = (byte) tabIndex;
                break;
            }
        }

        this.mode = mode;
        // Read before layoutScreen, which uses its shape to choose the slot 0 icon.
        this.activeItem = GameState.getInstance().activeItem;
        this.layoutScreen();
        // The list must exist before the calls below, which write into it.
        list = new ItemList("");
        this.equipment = this.copyItems(GameState.equipment);
        GameState.getInstance();
        this.info = GameState.skills;
        // Each call fills the list only when type and mode match, so only the call for the opening
        // tab has an effect. initHitAreas then runs layoutButtons, which sets the list for the
        // mode again.
        this.updateItems(GameState.playerSkills);
        this.updateMenuItems(GameState.monsterSkills);
        this.updateSlots(GameState.emotes);
        this.initHitAreas();
        if (list != null) {
            list.setListener(this);
        }
    }

    /**
     * Builds the tab row for type. Type 1 gets five tabs of kinds 1, 3, 4, 2 and 7; type 3 gets
     * kinds 6, 1 and 4; any other type gets kinds 3, 2 and 1, where kind 1 is labelled with
     * tabNames[4].
     */
    private void buildTabs() {
        if (this.type == 1) {
            this.tabs = new ItemData2[5];

            for (int tabIndex = 0; tabIndex < this.tabs.length; ++tabIndex) {
                this.tabs[tabIndex] = new ItemData2();
                switch (tabIndex) {
                    case 0:
                        this.tabs[tabIndex].kind = 1;
                        this.tabs[tabIndex].name = tabNames[0];
                        break;
                    case 1:
                        this.tabs[tabIndex].kind = 3;
                        this.tabs[tabIndex].name = tabNames[1];
                        break;
                    case 2:
                        this.tabs[tabIndex].kind = 4;
                        this.tabs[tabIndex].name = tabNames[3];
                        break;
                    case 3:
                        this.tabs[tabIndex].kind = 2;
                        this.tabs[tabIndex].name = tabNames[2];
                        break;
                    case 4:
                        this.tabs[tabIndex].kind = 7;
                        this.tabs[tabIndex].name = tabNames[6];
                        break;
                    default:
                        break;
                }
            }
            return;
        }
        if (this.type == 3) {
            this.tabs = new ItemData2[3];
            this.tabs[0] = new ItemData2();
            this.tabs[0].kind = 6;
            this.tabs[0].name = tabNames[5];
            this.tabs[1] = new ItemData2();
            this.tabs[1].kind = 1;
            this.tabs[1].name = tabNames[0];
            this.tabs[2] = new ItemData2();
            this.tabs[2].kind = 4;
            this.tabs[2].name = tabNames[3];
            return;
        }
        this.tabs = new ItemData2[3];
        this.tabs[0] = new ItemData2();
        this.tabs[0].kind = 3;
        this.tabs[0].name = tabNames[1];
        this.tabs[1] = new ItemData2();
        this.tabs[1].kind = 2;
        this.tabs[1].name = tabNames[2];
        this.tabs[2] = new ItemData2();
        this.tabs[2].kind = 1;
        this.tabs[2].name = tabNames[4];
    }

    /**
     * Server updates for a tab that is not showing are dropped. layoutButtons reads
     * GameState.playerSkills again when the own attribute tab opens.
     */
    public final void updateItems(ItemData2[] items) {
        if (this.type == 1 && this.mode == 1) {
            list.setItems(items);
        }
    }

    /**
     * Same guard for the pet attribute rows; layoutButtons reloads them from
     * GameState.petInfo.entries on tab change.
     */
    public final void updateItemsTab(ItemData2[] items) {
        if (this.type == 3 && this.mode == 1) {
            list.setItems(items);
        }
    }

    /**
     * Same guard for the own status rows in mode 3, reloaded from GameState.monsterSkills by
     * layoutButtons.
     */
    public final void updateMenuItems(ItemData2[] items) {
        if (this.type == 1 && this.mode == 3) {
            list.setItems(items);
        }
    }

    /**
     * Same guard for the own soul rows in mode 7, reloaded from GameState.emotes by layoutButtons.
     */
    private void updateSlots(ItemData2[] items) {
        if (this.type == 1 && this.mode == 7) {
            list.setItems(items);
        }
    }

    /**
     * Scans GameState.altItems from the last entry down and takes the first item with the given
     * shape, which is the highest matching index. With no match, activeItem stays as it was. The
     * slot 0 icon follows the new shape only the next time layoutScreen runs.
     */
    public final void selectEquipmentByType(byte shape) {
        Object unused = null;
        int index = GameState.altItems.length;

        while (--index >= 0) {
            ItemData2 item;
            if ((item = GameState.altItems[index]).shape == shape) {
                this.activeItem = item;
                break;
            }
        }
    }

    /**
     * Turns this screen into the view of another player's character from server data passed as
     * arguments. readFrom may add that player's outfit afterwards.
     */
    public final void openPet(long playerId, byte flag, String name, String status, ItemData2[] items,
            String description) {
        // type must be set before buildTabs and layoutScreen, which branch on it. mode 3 is the
        // first tab buildTabs makes for this type, so it matches page 0.
        this.type = 2;
        this.buildTabs();
        this.mode = 3;
        this.layoutScreen();
        this.petId = playerId;
        this.title = name;
        // With an empty items array the previous equipment rows stay.
        if (items.length > 0) {
            this.equipment = this.copyItems(items);
        }

        if (status != null && !status.equals("")) {
            // statusWidth comes from layoutScreen above, so wrapping must follow it; 10 pixels are
            // left for the margins. Lines break at '\n' and at the width.
            this.statusLines = UiDrawUtil.wrapText(Settings.smallFont, status, '\n', this.statusWidth - 10);
        }

        if (description != null && !description.equals("")) {
            this.petLines = UiDrawUtil.wrapText(Settings.smallFont, description, '\n', this.statusWidth - 10);
        } else {
            this.petLines = null;
        }
        (list = new ItemList("")).setItems((ItemData2[]) null);
        this.initHitAreas();
        if (list != null) {
            list.setListener(this);
        }
    }

    /**
     * Places the left and right tab arrows 2 pixels outside each half of the active label.
     * Example: center 72 and label width 40 give x 50 and 94. In compact mode the center is looked
     * up at page - firstTab, the tab's position among those shown.
     */
    private void layoutSlots() {
        if (this.compactTabs && this.type == 1) {
            this.leftArrowX = (short) (this.tabCenters[this.page - this.firstTab] - (this.tabLabelWidth >> 1) - 2);
            this.rightArrowX = (short) (this.tabCenters[this.page - this.firstTab] + (this.tabLabelWidth >> 1) + 2);
        } else {
            this.leftArrowX = (short) (this.tabCenters[this.page] - (this.tabLabelWidth >> 1) - 2);
            this.rightArrowX = (short) (this.tabCenters[this.page] + (this.tabLabelWidth >> 1) + 2);
        }

        // Centered vertically on the label, which starts at tabBarY + 3.
        this.leftArrowY = (short) (this.tabBarY + 3 + (this.tabHeight >> 1));
        this.rightArrowY = this.leftArrowY;
    }

    /**
     * Computes every screen position from Settings. It reads type, tabs, compactTabs, page and
     * activeItem, so those must be set first, and it ends by placing the tab arrows through
     * layoutSlots.
     */
    private void layoutScreen() {
        this.tabBarY = (short) (Settings.fontHeight + 5);
        this.tabLabelWidth = (short) (UiDrawUtil.measureWidth(Settings.smallFont, tabNames[0]) + (this.tabPadding << 1));
        this.tabHeight = (short) (Settings.fontHeight + 2);
        if (this.type == 1) {
            if (this.compactTabs) {
                this.tabWidth = (short) (Settings.screenWidth / Settings.cursorMode);
                this.tabCenters = new short[Settings.cursorMode];
            } else {
                this.tabWidth = (short) (Settings.screenWidth / this.tabs.length);
                this.tabCenters = new short[this.tabs.length];
            }

            // Tabs get equal widths with centers halfway across each. Example: 240 pixels and five
            // tabs give width 48 and centers 24, 72, 120, 168 and 216.
            for (int i = 0; i < this.tabCenters.length; ++i) {
                this.tabCenters[i] = (short) ((this.tabWidth >> 1) + this.tabWidth * i);
            }

            // A 60-pixel stats block sits under the tab bar, and the attribute list fills the rest
            // of the screen less 15 pixels for the bottom bar.
            this.statsTop = (short) (this.tabBarY + this.tabHeight + 6);
            this.iconX = 76;
            this.statsHeight = 60;
            this.attrTop = (short) (this.statsTop + this.statsHeight);
            this.attrWidth = (short) Settings.selectedIndex;
            this.attrHeight = (short) (Settings.screenHeight - this.attrTop - 15);
            this.soulTop = (short) (this.tabBarY + this.tabHeight + 6);
            GameState.getInstance();
            // The soul list starts below one text row per soul entry. Example: five entries, font
            // height 14 and soulTop 45 give soulListTop 115. With no entries soulListTop keeps its
            // previous value.
            if (GameState.soulEntries != null) {
                GameState.getInstance();
                this.soulListTop = (short) (GameState.soulEntries.length * Settings.fontHeight + this.soulTop);
            }

            this.soulHeight = (short) (Settings.screenHeight - this.soulListTop - 15);
        } else if (this.type == 3) {
            // Pet and other-player screens space tabs a quarter of the width apart with four
            // centers, though only three tabs exist, so initHitAreas makes four tab areas.
            this.tabWidth = (short) (Settings.screenWidth >> 2);
            this.tabCenters = new short[4];

            for (int i = 0; i < this.tabCenters.length; ++i) {
                this.tabCenters[i] = (short) ((this.tabWidth >> 1) + this.tabWidth * i);
            }

            this.statsTop = (short) (this.tabBarY + this.tabHeight + 4);
            this.statsTop = (short) (this.tabBarY + this.tabHeight + 6);
            this.iconX = 76;
            this.statsHeight = 60;
            this.attrTop = (short) (this.statsTop + this.statsHeight);
            this.attrWidth = (short) Settings.selectedIndex;
            this.attrHeight = (short) (Settings.screenHeight - this.attrTop - 15);
        } else if (this.type == 2) {
            this.tabWidth = (short) (Settings.screenWidth >> 2);
            this.tabCenters = new short[4];

            for (int i = 0; i < this.tabCenters.length; ++i) {
                this.tabCenters[i] = (short) ((this.tabWidth >> 1) + this.tabWidth * i);
            }

            this.statsTop = (short) (this.tabBarY + this.tabHeight + 6);
            // The other-player attribute tab has no stats block, so its list starts right under
            // the tabs.
            this.attrTop = this.statsTop;
            this.attrWidth = (short) Settings.selectedIndex;
            this.attrHeight = (short) (Settings.screenHeight - this.attrTop - 15);
        }

        this.layoutSlots();
        // Status, skill and info panels use the same positions in every type. Widths come from
        // Settings.selectedIndex.
        this.statusWidth = (short) Settings.selectedIndex;
        this.statusTop = (short) (this.tabBarY + this.tabHeight + 4);
        this.statusHeight = (short) (Settings.screenHeight - this.statusTop - 15);
        this.skillWidth = this.statusWidth;
        this.skillTop = (short) (this.tabBarY + this.tabHeight + 4);
        this.skillHeight = (short) (Settings.screenHeight - this.skillTop - 15);
        this.infoHeight = 60;
        this.infoTop = (short) (this.tabBarY + this.tabHeight + 6);
        this.infoBottom = (short) (this.infoTop + this.infoHeight);
        // Taller screens put the equipment list 14 pixels lower to leave room for the slot grid
        // above it.
        if (Settings.screenHeight >= 300) {
            this.equipTop = (short) (this.tabBarY + this.tabHeight + 32 + 69);
        } else {
            this.equipTop = (short) (this.tabBarY + this.tabHeight + 32 + 55);
        }

        this.equipX = 0;
        this.equipAreaHeight = (short) (Settings.screenHeight - this.equipTop - 15);
        this.equipWidth = (short) (Settings.selectedIndex - this.equipX);
        this.equipHeight = this.equipAreaHeight;
        this.equipListX = this.equipX;

        // equipment slot positions around the character
        int slotGap = 16;
        int slotTopGap = 3;
        if (Settings.screenWidth >= 220) {
            slotGap = 22;
        }

        if (Settings.screenHeight >= 300) {
            slotTopGap = 10;
        }

        // Slots 4 and 11 sit in the center column at Settings.drawX; 5, 7 and 9 form the inner
        // left column and 6, 8 and 10 the inner right one; 0 and 1 an outer left column; 2, 3 and
        // 12 an outer right column on the rows of 6, 8 and 10. Example: drawX 120 and gap 16 give
        // columns at 56, 88, 120, 152 and 184.
        this.slotX[4] = (short) Settings.drawX;
        this.slotY[4] = (short) (this.statsTop + slotTopGap + 8);
        this.slotX[11] = (short) Settings.drawX;
        this.slotY[11] = (short) (this.slotY[4] + 46 + 16);
        this.slotX[5] = (short) (Settings.drawX - slotGap - 16);
        this.slotY[5] = (short) (this.slotY[4] + 10);
        this.slotX[7] = (short) (Settings.drawX - slotGap - 16);
        this.slotY[7] = (short) (this.slotY[4] + 10 + 6 + 16);
        this.slotX[9] = (short) (Settings.drawX - slotGap - 16);
        this.slotY[9] = (short) (this.slotY[4] + 10 + 44);
        this.slotX[6] = (short) (Settings.drawX + slotGap + 16);
        this.slotY[6] = (short) (this.slotY[4] + 10);
        this.slotX[8] = (short) (Settings.drawX + slotGap + 16);
        this.slotY[8] = (short) (this.slotY[4] + 10 + 6 + 16);
        this.slotX[10] = (short) (Settings.drawX + slotGap + 16);
        this.slotY[10] = (short) (this.slotY[4] + 10 + 44);
        this.slotX[0] = (short) (this.slotX[5] - slotGap - 16);
        this.slotY[0] = (short) (this.slotY[5] + 10);
        this.slotX[1] = this.slotX[0];
        this.slotY[1] = (short) (this.slotY[0] + 6 + 16);
        this.slotX[2] = (short) (this.slotX[6] + slotGap + 16);
        this.slotY[2] = this.slotY[6];
        this.slotX[3] = this.slotX[2];
        this.slotY[3] = this.slotY[8];
        this.slotX[12] = this.slotX[2];
        this.slotY[12] = this.slotY[10];
        // The character sprite stands between the columns, 31 pixels below slot 4; render draws it
        // a further 20 pixels down.
        this.avatarX = (short) Settings.drawX;
        this.avatarY = (short) (this.slotY[4] + 8 + 23);
        // Each slot index has its own icon, except slot 12, which uses the image numbered 16.
        this.slotIcons[0] = "/o/0.png";
        this.slotIcons[1] = "/o/1.png";
        this.slotIcons[2] = "/o/2.png";
        this.slotIcons[3] = "/o/3.png";
        this.slotIcons[4] = "/o/4.png";
        this.slotIcons[5] = "/o/5.png";
        this.slotIcons[6] = "/o/6.png";
        this.slotIcons[7] = "/o/7.png";
        this.slotIcons[8] = "/o/8.png";
        this.slotIcons[9] = "/o/9.png";
        this.slotIcons[10] = "/o/10.png";
        this.slotIcons[11] = "/o/11.png";
        this.slotIcons[12] = "/o/16.png";
        // Shapes 2, 3 and 4 give slot 0 other images; shape 1, any other shape or a null
        // activeItem keeps the default.
        if (this.activeItem != null && this.activeItem.shape == 1) {
            this.slotIcons[0] = "/o/0.png";
        } else if (this.activeItem != null && this.activeItem.shape == 2) {
            this.slotIcons[0] = "/o/12.png";
        } else if (this.activeItem != null && this.activeItem.shape == 3) {
            this.slotIcons[0] = "/o/13.png";
        } else if (this.activeItem != null && this.activeItem.shape == 4) {
            this.slotIcons[0] = "/o/15.png";
        }
    }

    /**
     * Turns a key code into tab changes, scrolling, paging, actions or closing the screen. Codes
     * that no branch names do nothing.
     */
    public final void handleKey(int key) {
        // The tests are negated and nested, so each level's own keys are handled in the block
        // after its closing brace. 54 or -4 goes to the next tab, 52 or -3 to the previous one, -1
        // or 50 moves up, -2 or 56 moves down, and the innermost part handles paging, soft keys
        // and 53.
        if (key != 54 && key != -4) {
            if (key != 52 && key != -3) {
                if (key != -1 && key != 50) {
                    if (key != -2 && key != 56) {
                        if (key == 49) {
                            if (this.canScrollUp) {
                                // True unless a type 2 screen shows mode 1 or 3, the only tabs
                                // that scroll their own text lines; everything else goes to the
                                // list.
                                if (this.mode != 3 && this.mode != 1 || this.type != 2) {
                                    list.getCursor();
                                    return;
                                }
                                // Paging up on type 2 text moves firstLine back by visibleLines
                                // through UiDrawUtil.subtractOrZero.
                                this.firstLine = (byte) UiDrawUtil.subtractOrZero(this.firstLine, this.visibleLines);
                                return;
                            }
                        } else if (key == 51) {
                            if (this.canScrollDown) {
                                if (this.mode != 3 && this.mode != 1 || this.type != 2) {
                                    list.scrollForward();
                                    return;
                                }
                                // Paging down on type 2 text moves firstLine toward the end
                                // through UiDrawUtil.advanceToward, using lineCount and
                                // visibleLines.
                                this.firstLine = (byte) UiDrawUtil.advanceToward(this.firstLine, this.lineCount,
                                        this.visibleLines);
                                return;
                            }
                        } else {
                            if (key == -6) {
                                this.onSoftKeyLeft();
                                return;
                            }
                            if (key == -7) {
                                // While Settings.soundEnabled is set, closing first sends a 1042
                                // request and clears the flag, so that happens once. Otherwise the
                                // soul tab's picker stage drops back to 0.
                                if (Settings.soundEnabled) {
                                    GameLauncher request = new GameLauncher(1042);
                                    request.send();
                                    Settings.soundEnabled = false;
                                } else if (this.mode == 7 && this.stage == 1) {
                                    this.stage = 0;
                                }

                                // The alert is cleared only while this screen is top, before
                                // popPanel removes it.
                                if (GameCanvas.getInstance().peekTop() instanceof PetScreen) {
                                    WorldScreen.alertBox = null;
                                }

                                GameCanvas.getInstance().popPanel();
                                return;
                            }
                            if (key == -5) {
                                this.onSoftKeyLeft();
                                return;
                            }
                            if (key == 53) {
                                this.onSoftKeyRight();
                            }
                        }
                        return;
                    }
                    if (this.mode != 3 && this.mode != 1 || this.type != 2) {
                        list.handleKey(key);
                    } else {
                        // Down on type 2 text: cursorLine stops at the last line, and firstLine
                        // grows until the last page is shown. Example: 10 lines with 6 visible
                        // stop firstLine at 4.
                        if (this.cursorLine >= this.lineCount - 1) {
                            this.cursorLine = (byte) (this.lineCount - 1);
                        } else {
                            this.cursorLine = (byte) (this.cursorLine + 1);
                        }
                        if (this.firstLine < this.lineCount - this.visibleLines) {
                            ++this.firstLine;
                        }
                    }
                    // Any cursor move restarts the highlighted row's text scroll.
                    this.scrollOffset = 0;
                    return;
                }
                if (this.mode != 3 && this.mode != 1 || this.type != 2) {
                    list.handleKey(key);
                } else {
                    if (this.cursorLine <= this.visibleLines - 1) {
                        this.cursorLine = (byte) (this.visibleLines - 1);
                    } else {
                        this.cursorLine = (byte) (this.cursorLine - 1);
                    }
                    // Up on type 2 text: firstLine drops by one and never goes below 0.
                    if (this.firstLine <= 0) {
                        this.firstLine = 0;
                    } else {
                        this.firstLine = (byte) (this.firstLine - 1);
                    }
                }
                this.scrollOffset = 0;
                return;
            }
            // Previous tab, wrapping from the first to the last; the next-tab branch below wraps
            // from the last to the first.
            if (--this.page < 0) {
                this.page = (byte) (this.tabs.length - 1);
            }

            if (this.compactTabs && this.type == 1) {
                // In compact mode firstTab is recomputed by UiDrawUtil.stepByteDown from the new
                // page, the visible count Settings.cursorMode and the tab count.
                this.firstTab = UiDrawUtil.stepByteDown(this.firstTab, this.page, Settings.cursorMode, this.tabs.length);
            }

            // mode follows the new tab's kind, and setStateAndRefresh lays out the body for it.
            this.mode = (byte) this.tabs[this.page].kind;
            this.setStateAndRefresh(this.mode);
            return;
        }
        if (++this.page >= this.tabs.length) {
            this.page = 0;
        }

        if (this.compactTabs && this.type == 1) {
            this.firstTab = UiDrawUtil.stepByteUp(this.firstTab, this.page, Settings.cursorMode, this.tabs.length);
        }

        this.mode = (byte) this.tabs[this.page].kind;
        this.setStateAndRefresh(this.mode);
    }

    /**
     * Left soft key and fire. Attribute and status rows show the description whose flags match the
     * row. The own character looks it up in attributeHelp and the pet in petAttributeHelp.
     */
    private void onSoftKeyLeft() {
        switch (this.mode) {
            case 1:
            case 3:
                // Other-player text tabs have no rows, so the key does nothing there.
                if (this.type != 2) {
                    ItemData2 item = list.getSelectedItem();
                    if (this.type == 3) {
                        if (GameState.petAttributeHelp != null && GameState.petAttributeHelp.length > 0 && item != null) {
                            // The pet table is searched from the start and the own table from the
                            // end, so with duplicate flags a different entry wins in each.
                            for (int i = 0; i < GameState.petAttributeHelp.length; ++i) {
                                if (item.flags == GameState.petAttributeHelp[i].flags) {
                                    showMessage(null, GameState.petAttributeHelp[i].extra, (byte) 0);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    if (GameState.attributeHelp != null && GameState.attributeHelp.length > 0 && item != null) {
                        int index = GameState.attributeHelp.length;
                        while (--index >= 0) {
                            if (item.flags == GameState.attributeHelp[index].flags) {
                                showMessage(null, GameState.attributeHelp[index].extra, (byte) 0);
                                break;
                            }
                        }
                        return;
                    }
                }
                break;
            case 2:
                if (this.type == 1) {
                    // menuItem is recorded first so that readEquipMenu can later build the dialog
                    // for this row's category.
                    this.menuItem = list.getSelectedItem();
                    this.openEquipMenu(this.menuItem);
                    return;
                }
                this.onSoftKeyRight();
                return;
            case 4:
                if (this.type == 1) {
                    // The own skill tab sends the highlighted row's id, narrowed to int, in a 5200
                    // request; with no selection nothing is sent.
                    if (list.getSelectedItem() != null) {
                        GameLauncher request;
                        (request = new GameLauncher(5200, 2001)).setInt((int) list.getSelectedItem().id);
                        request.send();
                        return;
                    }
                    break;
                }
                // Pet and other-player skill rows go through useItem, which checks the row against
                // selectedItem.
                this.useItem(list.getSelectedItem());
                return;
            case 6:
                // selectedItem is refreshed here as well as in render, so the op uses the list's
                // current row even before the next paint.
                this.selectedItem = list.getSelectedItem();
                if (this.selectedItem != null) {
                    ItemPanel.sendItemOp(this.selectedItem.id, (byte) this.selectedItem.category);
                    return;
                }
                break;
            case 7:
                // Opens the soul menu for the current stage.
                this.openMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Second action key, reached from code 53 and from a repeated choice in mode 7. It shows help
     * text for attribute and status rows, sends an equipment request in mode 2, uses a skill in
     * mode 4, runs the pet op in mode 6 and shows soul help in mode 7.
     */
    private void onSoftKeyRight() {
        switch (this.mode) {
            case 1:
            case 3:
                if (this.type != 2) {
                    ItemData2 item = list.getSelectedItem();
                    if (this.type == 3) {
                        if (GameState.petAttributeHelp != null && GameState.petAttributeHelp.length > 0 && item != null) {
                            for (int i = 0; i < GameState.petAttributeHelp.length; ++i) {
                                if (item.flags == GameState.petAttributeHelp[i].flags) {
                                    showMessage(null, GameState.petAttributeHelp[i].extra, (byte) 0);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    if (GameState.attributeHelp != null && GameState.attributeHelp.length > 0 && item != null) {
                        for (int i = 0; i < GameState.attributeHelp.length; ++i) {
                            if (item.flags == GameState.attributeHelp[i].flags) {
                                showMessage(null, GameState.attributeHelp[i].extra, (byte) 0);
                                break;
                            }
                        }
                    }
                }
                break;
            case 2: {
                ItemData2 item;
                if ((item = list.getSelectedItem()) != null) {
                    // Empty slots have negative ids and get a timed message instead of a request.
                    if (item.id < 0L) {
                        showMessage(null, "Equipamento de corpo n\u00e3o pode ver!", (byte) 15);
                        return;
                    }
                    // The own character sends sendEquip with flag 3; other players go through
                    // sendSwap with petId.
                    if (this.type == 1) {
                        sendEquip(item.id, (byte) 3);
                        return;
                    }
                    sendSwap(this.petId, item.id);
                    return;
                }
                break;
            }
            case 4:
                this.useItem(list.getSelectedItem());
                return;
            case 6: {
                ItemData2 item;
                // Acts only when the list's selection is the row drawn in the last paint.
                if ((item = list.getSelectedItem()) != null && item == this.selectedItem) {
                    ItemPanel.sendItemOp(this.selectedItem.id, (byte) this.selectedItem.category);
                    return;
                }
                break;
            }
            case 7:
                if (GameState.soulHelp != null && GameState.soulHelp.length > 0
                        && list.getSelectedItem() != null) {
                    // The first soul help entry with equal flags wins, and its text is shown until
                    // dismissed.
                    for (int i = 0; i < GameState.soulHelp.length; ++i) {
                        if (list.getSelectedItem().flags == GameState.soulHelp[i].flags) {
                            showMessage(null, GameState.soulHelp[i].extra, (byte) 0);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Acts only on the highlighted row; a null item does nothing. Pet skill rows with id -5 or -6
     * only show a message. Other pet rows go out in a 9020 request, and non-pet screens send 3014;
     * both send the id narrowed to int.
     */
    private void useItem(ItemData2 item) {
        if (this.type == 3) {
            if (item != null && item == this.selectedItem) {
                if (item.id == -5L) {
                    showMessage("", "Este habilidades bar de habilidade!", (byte) 15);
                    return;
                }
                if (item.id == -6L) {
                    showMessage("", "Esta barra de habilidade n\u00e3o \u00e9 ativada!", (byte) 15);
                    return;
                }
                GameLauncher request;
                (request = new GameLauncher(9020, 9020)).setInt((int) item.id);
                request.send();
                return;
            }
        } else if (item != null && item == this.selectedItem) {
            GameLauncher request;
            (request = new GameLauncher(3014, 3014)).setInt((int) item.id);
            request.send();
        }
    }

    /**
     * Draws the header, the tab bar, the body for mode, then the scroll bar, hint strip and
     * arrows. Each list branch ends by storing list.getSelectedItem() in selectedItem, which the
     * key and choice handlers compare against.
     */
    public final void render(Graphics graphics) {
        GameCanvas.drawBackground(graphics);
        if (this.type == 1) {
            // nameColors is indexed from 1 by colorIndex, hence the -1.
            GameCanvas.drawHeaderColored(graphics, this.title, GameState.nameColors[GameState.cursor.colorIndex - 1].power);
        } else {
            // titleRole is one-based like colorIndex, so setTitleRole must give at least 1.
            GameCanvas.drawHeaderColored(graphics, this.title, GameState.nameColors[this.titleRole - 1].power);
        }
        graphics.setColor(335899);
        graphics.fillRect(0, this.tabBarY + 1, Settings.screenWidth, this.tabHeight + 4);
        // Compact mode draws Settings.cursorMode tabs starting at firstTab, and tabCenters is
        // indexed by position among them, tab - firstTab.
        if (this.compactTabs) {
            for (int tab = this.firstTab; tab < this.firstTab + Settings.cursorMode; tab++) {
                if (tab == this.page) {
                    // Only the active tab gets the highlight box behind its label; the other
                    // labels are drawn in the second color.
                    GameCanvas.drawHighlight(graphics, this.tabCenters[this.page - this.firstTab] - (this.tabLabelWidth >> 1),
                            this.tabBarY + 3, this.tabLabelWidth, this.tabHeight);
                    UiDrawUtil.drawColoredText(graphics, this.tabs[tab].name, this.tabCenters[tab - this.firstTab],
                            this.tabBarY + 4, 69958, 17, true);
                } else {
                    UiDrawUtil.drawColoredText(graphics, this.tabs[tab].name, this.tabCenters[tab - this.firstTab],
                            this.tabBarY + 4, 5820664, 17, true);
                }
            }
        } else {
            for (int tab = 0; tab < this.tabs.length; tab++) {
                if (tab == this.page) {
                    GameCanvas.drawHighlight(graphics, this.tabCenters[this.page] - (this.tabLabelWidth >> 1),
                            this.tabBarY + 3, this.tabLabelWidth, this.tabHeight);
                    UiDrawUtil.drawColoredText(graphics, this.tabs[tab].name, this.tabCenters[tab], this.tabBarY + 4,
                            69958, 17, true);
                } else {
                    UiDrawUtil.drawColoredText(graphics, this.tabs[tab].name, this.tabCenters[tab], this.tabBarY + 4,
                            5820664, 17, true);
                }
            }
        }
        // breaking out of this block skips the scroll bar and key hint
        content: {
            switch (this.mode) {
                case 1:
                    if (this.type == 1) {
                        // The image name comes from the active item's shape; shape 3, for example,
                        // loads "/ui/z/3.png".
                        MediaCache.getInstance().drawImage(graphics,
                                new StringBuffer().append("/ui/z/").append(GameState.getInstance().activeItem.shape)
                                        .append(".png").toString(),
                                6, this.statsTop + 12, 20);
                        graphics.setColor(1512464);
                        drawSelectedPet(graphics, 48, this.statsTop + 52);
                        int levelY = this.statsTop + 31;
                        GameState.getInstance();
                        // The level box widens 4 pixels per digit: level 35 gives 9 + 8 = 17
                        // pixels.
                        graphics.fillRect(5, levelY, 9 + (String.valueOf(GameState.level).length() << 2), 7);
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/4.png", 6, this.statsTop + 32, 20);
                        GameState.getInstance();
                        GameCanvas.drawNumber(graphics, "/ui/n/8.png", (long) GameState.level, 5, 13, this.statsTop + 31,
                                0, 20);
                        // The HP, MP and EXP rows are 20 pixels apart. Each bar spans from x 94 to
                        // 7 pixels short of the right edge, and its numbers end at screenWidth -
                        // 7.
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/0.png", this.iconX, this.statsTop + 5, 20);
                        GameState.getInstance();
                        long hp = GameState.hp;
                        GameState.getInstance();
                        drawBar(graphics, hp, GameState.maxHp, 94, this.statsTop + 4, Settings.screenWidth - 101,
                                7064360, 5742626);
                        GameState.getInstance();
                        long hpText = GameState.hp;
                        GameState.getInstance();
                        drawValuePair(graphics, hpText, GameState.maxHp, Settings.screenWidth - 7, this.statsTop + 12);
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/1.png", this.iconX, this.statsTop + 25, 20);
                        GameState.getInstance();
                        long mp = GameState.mp;
                        GameState.getInstance();
                        drawBar(graphics, mp, GameState.maxMp, 94, this.statsTop + 24, Settings.screenWidth - 101,
                                3304447, 1070847);
                        GameState.getInstance();
                        long mpText = GameState.mp;
                        GameState.getInstance();
                        drawValuePair(graphics, mpText, GameState.maxMp, Settings.screenWidth - 7, this.statsTop + 32);
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/3.png", this.iconX, this.statsTop + 45, 20);
                        GameState.getInstance();
                        long exp = GameState.exp;
                        GameState.getInstance();
                        drawBar(graphics, exp, GameState.maxExp, 94, this.statsTop + 44, Settings.screenWidth - 101,
                                16741119, 12333014);
                        GameState.getInstance();
                        long expText = GameState.exp;
                        GameState.getInstance();
                        drawValuePair(graphics, expText, GameState.maxExp, Settings.screenWidth - 7, this.statsTop + 52);
                        GameCanvas.drawRoundPanel(graphics, 0, this.attrTop, Settings.screenWidth, this.attrHeight);
                        list.paint(graphics);
                        // Stored after painting so it reflects any cursor move the list made.
                        this.selectedItem = list.getSelectedItem();
                        break;
                    }
                    if (this.type == 3) {
                        if (!GameState.petLoaded) {
                            GameCanvas.drawRoundPanel(graphics, 0, this.statusTop, Settings.screenWidth, this.statusHeight);
                            UiDrawUtil.drawScrollingTextState(graphics,
                                    "Atualmente n\u00e3o definida para jogar pet n\u00e3o pode ver [Lv20 pode ser configurada para jogar pet]",
                                    Settings.drawX, this.skillListY + 20, Settings.screenWidth - 26,
                                    UiDrawUtil.defaultColor, UiDrawUtil.scrollState, 17);
                            GameCanvas.drawBottomBar(graphics);
                            break content;
                        }
                        graphics.setColor(1512464);
                        graphics.fillRect(5, this.statsTop + 12,
                                9 + (String.valueOf(GameState.petInfo.level).length() << 2), 7);
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/4.png", 6, this.statsTop + 13, 20);
                        GameCanvas.drawNumber(graphics, "/ui/n/8.png", (long) GameState.petInfo.level, 5, 13,
                                this.statsTop + 12, 0, 20);
                        // The pet stands centered in the space left of the bars: (76 - 16) / 2 +
                        // 16 = 46.
                        int petX = (this.iconX - 16 >> 1) + 16;
                        int petY = this.statsTop + 50;
                        GameState.getInstance();
                        AeffAnimation petSprite;
                        if ((petSprite = GameState.pet.getAnimation()) != null) {
                            // The pet sprite is drawn with frame 2; the clip is reset afterwards
                            // so the rest of the paint uses the whole screen.
                            petSprite.drawFrame(graphics, petX, petY, petSprite.getFrame((short) 2));
                            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                        }
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/0.png", this.iconX, this.statsTop + 5, 20);
                        drawBar(graphics, GameState.petInfo.hp, GameState.petInfo.maxHp, 94, this.statsTop + 4,
                                Settings.screenWidth - 101, 7064360, 5742626);
                        drawValuePair(graphics, GameState.petInfo.hp, GameState.petInfo.maxHp,
                                Settings.screenWidth - 7, this.statsTop + 12);
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/1.png", this.iconX, this.statsTop + 25, 20);
                        drawBar(graphics, GameState.petInfo.mp, GameState.petInfo.maxMp, 94, this.statsTop + 24,
                                Settings.screenWidth - 101, 3304447, 1070847);
                        drawValuePair(graphics, GameState.petInfo.mp, GameState.petInfo.maxMp,
                                Settings.screenWidth - 7, this.statsTop + 32);
                        MediaCache.getInstance().drawImage(graphics, "/ui/n/3.png", this.iconX, this.statsTop + 45, 20);
                        drawBar(graphics, GameState.petInfo.exp, GameState.petInfo.maxExp, 94, this.statsTop + 44,
                                Settings.screenWidth - 101, 16741119, 12333014);
                        drawValuePair(graphics, GameState.petInfo.exp, GameState.petInfo.maxExp,
                                Settings.screenWidth - 7, this.statsTop + 52);
                        GameCanvas.drawRoundPanel(graphics, 0, this.attrTop, Settings.screenWidth, this.attrHeight);
                        list.paint(graphics);
                        this.selectedItem = list.getSelectedItem();
                        break;
                    }
                    if (this.type == 2) {
                        GameCanvas.drawRoundPanel(graphics, 0, this.attrTop, Settings.screenWidth, this.statusHeight);
                        // Wrapped description lines drawn from firstLine; the height passed leaves
                        // out 18 pixels of frame and 10 of padding.
                        if (this.petLines != null && this.petLines.length > 0) {
                            UiDrawUtil.drawItemList(graphics, this.petLines, 14, this.attrListY, this.firstLine,
                                    this.attrHeight - 18 - 10, Settings.smallFont, 4407349, 20);
                            break;
                        }
                        UiDrawUtil.drawScrollingTextState(graphics,
                                "N\u00e3o definido animal de estima\u00e7\u00e3o batalha, n\u00e3o pode ver!",
                                Settings.drawX, this.attrListY + 20, Settings.screenWidth - 26,
                                UiDrawUtil.defaultColor, UiDrawUtil.scrollState, 17);
                        GameCanvas.drawBottomBar(graphics);
                        break content;
                    }
                    break;
                case 2:
                    GameCanvas.drawRoundPanel(graphics, this.equipX, this.equipTop, Settings.screenWidth - this.equipX,
                            this.equipHeight);
                    if (this.type == 1) {
                        // The own character's sprite, 20 pixels below avatarY.
                        drawSelectedPet(graphics, this.avatarX, this.avatarY + 20);
                    } else {
                        long viewedId = this.petId;
                        short x = this.avatarX;
                        int y = this.avatarY + 20;
                        Object unused = null;
                        GameState.getInstance();
                        Outfit outfit;
                        // When petId equals the value of GameState.getServerTime(), the cursor's
                        // own sprite is used; otherwise the outfit read by readFrom is used, and
                        // nothing is drawn while that is null.
                        if (viewedId == GameState.getServerTime()) {
                            outfit = GameState.cursor.sprite;
                        } else {
                            outfit = this.viewedOutfit;
                        }
                        AeffAnimation sprite;
                        if (outfit != null && (sprite = outfit.resolve()) != null) {
                            int frame = 0;
                            // Large outfits draw frame 4 and others frame 0, as in
                            // drawSelectedPet.
                            if (outfit.isLarge) {
                                frame = 4;
                            }
                            sprite.drawFrame(graphics, x, y, sprite.getFrame(frame));
                            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                        }
                    }
                    if (this.equipment != null && this.equipment.length > 0) {
                        for (int i = 0; i < this.equipment.length; i++) {
                            // Empty slots, with a negative id, get one box fill and the icon flag
                            // true; filled slots get another fill and flag false.
                            if (this.equipment[i].id < 0L) {
                                drawSlotBox(graphics, this.slotX[i] - 7, this.slotY[i] - 7, 14, 14, 7893861, 9538687);
                                MediaCache.getInstance().drawImage(graphics, this.slotIcons[i], this.slotX[i],
                                        this.slotY[i], 3, true);
                            } else {
                                drawSlotBox(graphics, this.slotX[i] - 7, this.slotY[i] - 7, 14, 14, 2235143, 9538687);
                                MediaCache.getInstance().drawImage(graphics, this.slotIcons[i], this.slotX[i],
                                        this.slotY[i], 3, false);
                            }
                            // Rows are compared by identity, which works because the list in mode
                            // 2 holds the same objects as equipment.
                            if (this.equipment[i] == list.getSelectedItem()) {
                                AeffAnimation cursor;
                                // The selection frame gets its two palettes only on first load,
                                // when it has no images; later paints reuse them.
                                if ((cursor = MediaCache.getInstance().loadSpriteCopy("/kuang/0.aef", this, false)) != null
                                        && cursor.getImageCount() == 0) {
                                    cursor.addImage(MediaCache.getInstance().loadPalette("/kuang/0.pwd", false));
                                    cursor.addImage(MediaCache.getInstance().loadPalette("/kuang/1.pwd", false));
                                }
                                RingBuffer frame = cursor.getFrame(0);
                                cursor.drawFrame(graphics, this.slotX[i], this.slotY[i], frame);
                                // Advancing the frame on each paint animates the selection frame.
                                frame.advance();
                                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                            }
                        }
                    }
                    list.paint(graphics);
                    this.selectedItem = list.getSelectedItem();
                    break;
                case 3:
                    GameCanvas.drawRoundPanel(graphics, 0, this.statusTop, Settings.screenWidth, this.statusHeight);
                    if (this.type == 2) {
                        // Other-player status text drawn from firstLine in place of the list.
                        UiDrawUtil.drawItemList(graphics, this.statusLines, 14, this.statusListY, this.firstLine,
                                this.statusHeight - 18 - 10, Settings.smallFont, 4407349, 20);
                        break;
                    }
                    list.paint(graphics);
                    this.selectedItem = list.getSelectedItem();
                    break;
                case 4:
                    if (this.type == 3 && !GameState.petLoaded) {
                        GameCanvas.drawRoundPanel(graphics, 0, this.statusTop, Settings.screenWidth, this.statusHeight);
                        UiDrawUtil.drawScrollingTextState(graphics,
                                "Atualmente n\u00e3o definida para jogar pet n\u00e3o pode ver [Lv20 pode ser configurada para jogar pet]",
                                Settings.drawX, this.skillListY + 20, Settings.screenWidth - 26,
                                UiDrawUtil.defaultColor, UiDrawUtil.scrollState, 17);
                        GameCanvas.drawBottomBar(graphics);
                        break content;
                    }
                    GameCanvas.drawRoundPanel(graphics, 0, this.skillTop, Settings.screenWidth, this.statusHeight);
                    list.paint(graphics);
                    this.selectedItem = list.getSelectedItem();
                    break;
                case 6:
                    GameCanvas.drawRoundPanel(graphics, 0, this.statusTop, Settings.screenWidth, this.statusHeight);
                    if (list != null && list.getItemCount() > 0) {
                        list.paint(graphics);
                        this.selectedItem = list.getSelectedItem();
                        break;
                    }
                    UiDrawUtil.drawScrollingTextState(graphics,
                            "Nenhum ovo animais de estima\u00e7\u00e3o ou animal de estima\u00e7\u00e3o", Settings.drawX,
                            this.skillListY + 20, Settings.screenWidth - 26, UiDrawUtil.defaultColor,
                            UiDrawUtil.scrollState, 17);
                    GameCanvas.drawBottomBar(graphics);
                    break content;
                case 7: {
                    int levelX;
                    // Level and bar columns align to the width of the first entry's name. Example:
                    // a 30-pixel name and a 24-pixel "LV20" give levelX 34, level text at 39, barX
                    // 62, and a bar from 67 that ends 5 pixels from the right edge.
                    int barX = (levelX = Settings.smallFont.stringWidth(GameState.soulEntries[0].name) + 4)
                            + Settings.smallFont.stringWidth("LV20") + 4;
                    graphics.setColor(335899);
                    graphics.fillRect(0, this.soulTop, Settings.screenWidth, this.soulListTop - this.soulTop);
                    for (int i = 0; i < GameState.soulEntries.length; i++) {
                        UiDrawUtil.drawColoredText(graphics, GameState.soulEntries[i].name, 5,
                                this.soulTop + i * Settings.fontHeight, 5820664, 20, true);
                        UiDrawUtil.drawColoredText(graphics,
                                new StringBuffer().append("LV").append(GameState.soulEntries[i].level).toString(),
                                levelX + 5, this.soulTop + i * Settings.fontHeight, 5820664, 20, true);
                        // Each of the first five entries has its own fill color; entries from
                        // index 5 on get no bar. Bars are centered in the row, (fontHeight - 9) /
                        // 2 down, so font 15 gives 3.
                        switch (i) {
                            case 0:
                                drawSkillBar(graphics, GameState.soulEntries[i].level, GameState.soulEntries[i].grade,
                                        barX + 5, this.soulTop + i * Settings.fontHeight + (Settings.fontHeight - 9 >> 1),
                                        Settings.screenWidth - 10 - barX, 9, 12927555, 2634543);
                                break;
                            case 1:
                                drawSkillBar(graphics, GameState.soulEntries[i].level, GameState.soulEntries[i].grade,
                                        barX + 5, this.soulTop + i * Settings.fontHeight + (Settings.fontHeight - 9 >> 1),
                                        Settings.screenWidth - 10 - barX, 9, 8087188, 2634543);
                                break;
                            case 2:
                                drawSkillBar(graphics, GameState.soulEntries[i].level, GameState.soulEntries[i].grade,
                                        barX + 5, this.soulTop + i * Settings.fontHeight + (Settings.fontHeight - 9 >> 1),
                                        Settings.screenWidth - 10 - barX, 9, 3455824, 2634543);
                                break;
                            case 3:
                                drawSkillBar(graphics, GameState.soulEntries[i].level, GameState.soulEntries[i].grade,
                                        barX + 5, this.soulTop + i * Settings.fontHeight + (Settings.fontHeight - 9 >> 1),
                                        Settings.screenWidth - 10 - barX, 9, 5606834, 2634543);
                                break;
                            case 4:
                                drawSkillBar(graphics, GameState.soulEntries[i].level, GameState.soulEntries[i].grade,
                                        barX + 5, this.soulTop + i * Settings.fontHeight + (Settings.fontHeight - 9 >> 1),
                                        Settings.screenWidth - 10 - barX, 9, 15264085, 2634543);
                                break;
                            default:
                                break;
                        }
                    }
                    GameCanvas.drawRoundPanel(graphics, 0, this.soulListTop, Settings.screenWidth, this.soulHeight);
                    // The soul list is painted, and selectedItem updated, only when it has rows.
                    if (list != null && list.getItemCount() > 0) {
                        list.paint(graphics);
                        this.selectedItem = list.getSelectedItem();
                    }
                    break;
                }
                default:
                    break;
            }
            if (list != null) {
                // The scroll bar sits 11 pixels from the right edge.
                list.paintScrollBar(graphics, Settings.screenWidth - 11);
            }
            GameCanvas.drawBottomBar(graphics);
            if (GameCanvas.getInstance().peekTop() instanceof PetScreen) {
                // && binds tighter than ||. The first strip shows on a type 2 screen outside mode
                // 2, or whenever the list is missing or empty; otherwise the second strip shows,
                // one pixel higher.
                if (this.type != 1 && this.type != 3 && this.mode != 2 || list == null || list.getItemCount() <= 0) {
                    this.hintOffset = UiDrawUtil.drawDigitStrip(graphics, Settings.zeroBytes, 26,
                            Settings.screenHeight - 15 + 3, Settings.screenWidth - 52, this.hintOffset);
                } else {
                    this.hintOffset = UiDrawUtil.drawDigitStrip(graphics, Settings.zeroOneBytes, 26,
                            Settings.screenHeight - 15 + 2, Settings.screenWidth - 52, this.hintOffset);
                }
            }
        }
        // The up and down arrows appear only while scrolling is possible, and the tab arrows
        // always appear. All of them pulse with blinkFrame.
        if (this.canScrollUp) {
            MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/0.png", this.upArrowX,
                    this.upArrowY + (this.blinkFrame < 1 ? 0 : 1), 0);
        }
        if (this.canScrollDown) {
            MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/1.png", this.downArrowX,
                    this.downArrowY + (this.blinkFrame < 1 ? 0 : -1), 0);
        }
        MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/2.png",
                this.leftArrowX + (this.blinkFrame < 1 ? 0 : -1), this.leftArrowY, 10);
        MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/3.png",
                this.rightArrowX + (this.blinkFrame < 1 ? 0 : 1), this.rightArrowY, 6);
        if (this.compactTabs && this.type == 1) {
            int shift = this.blinkFrame < 1 ? 0 : 1;
            short arrowY = this.leftArrowY;
            // Edge arrows show that more tabs lie off screen. Example: five tabs, cursorMode 3 and
            // firstTab 1 give 4 > 3, so a right arrow; firstTab above 0 adds the left arrow.
            if (this.tabs.length - this.firstTab > Settings.cursorMode) {
                MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/3.png", Settings.screenWidth - 3 - shift,
                        arrowY, 6);
            }
            if (this.firstTab > 0) {
                MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/2.png", shift, arrowY, 6);
            }
        }
    }

    /**
     * Reads the viewed player's outfit from the message. petId must already be set by openPet,
     * since it is passed to the new Outfit.
     */
    public final void readFrom(InputMessage message) throws IOException {
        this.viewedOutfit = new Outfit(this.petId, true);
        this.viewedOutfit.readFrom(message);
    }

    /**
     * Draws the cursor's own sprite with frame 4 when large and frame 0 otherwise. It draws
     * nothing when the sprite does not resolve.
     */
    private static void drawSelectedPet(Graphics graphics, int x, int y) {
        AeffAnimation sprite;
        if ((sprite = GameState.cursor.sprite.resolve()) != null) {
            int frame = 0;
            if (GameState.cursor.sprite.isLarge) {
                frame = 4;
            }

            sprite.drawFrame(graphics, x, y, sprite.getFrame(frame));
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    /**
     * Pointer handler for one hit area. Taps count only strictly inside the area, so border pixels
     * miss: x 10 with width 20 accepts x 11 to 29. In compact own-character mode every tap is
     * ignored.
     */
    public final void drawSprite(HitArea area, int x, int y) {
        if ((!this.compactTabs || this.type != 1) && area != null && x < area.x + area.width && x > area.x
                && y < area.y + area.height && y > area.y) {
            // Tab areas 1003 to 1007 select pages 0 to 4. Pages 2 to 4 are checked against
            // tabs.length, because three-tab screens still have a fourth tab area.
            if (area.id == 1003) {
                this.page = 0;
                this.setStateAndRefresh((byte) this.tabs[this.page].kind);
                return;
            }

            if (area.id == 1004) {
                this.page = 1;
                this.setStateAndRefresh((byte) this.tabs[this.page].kind);
                return;
            }

            if (area.id == 1005) {
                if (this.tabs.length > 2) {
                    this.page = 2;
                    this.setStateAndRefresh((byte) this.tabs[this.page].kind);
                    return;
                }
            } else if (area.id == 1006) {
                if (this.tabs.length > 3) {
                    this.page = 3;
                    this.setStateAndRefresh((byte) this.tabs[this.page].kind);
                    return;
                }
            } else if (area.id == 1007) {
                if (this.tabs.length > 4) {
                    this.page = 4;
                    this.setStateAndRefresh((byte) this.tabs[this.page].kind);
                    return;
                }
            } else {
                if (area.id == 1008) {
                    // A list tap marks pointerSelect, so the choice that follows acts directly,
                    // and lets the list pick the row under the point.
                    this.pointerSelect = true;
                    list.selectAt(x, y);
                    this.scrollOffset = 0;
                    return;
                }
                if (area.id == 1001) {
                    if (this.canScrollUp) {
                        // Arrow taps reuse the paging codes 49 and 51, but only while that
                        // direction can scroll.
                        this.handleKey(49);
                        return;
                    }
                } else if (area.id == 1002 && this.canScrollDown) {
                    this.handleKey(51);
                }
            }
        }
    }

    public final HitArea[] getSprites() {
        // Returns the live array; layoutButtons replaces entries 5 to 7 in it on every tab change.
        return this.hitAreas;
    }

    /**
     * Switches to newMode and lays out the tab arrows, list, hit areas and labels for it.
     */
    private void setStateAndRefresh(byte newMode) {
        try {
            this.mode = newMode;
            this.layoutSlots();
            this.layoutButtons();
            // While Settings.vibrationEnabled is set, the first tab change sends a 3042 request
            // and clears the flag, so it is sent once.
            if (Settings.vibrationEnabled) {
                GameLauncher request = new GameLauncher(3042);
                request.send();
                Settings.vibrationEnabled = false;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void update() {
        switch (this.mode) {
            case 1:
            case 3:
                if (this.type == 2) {
                    this.canScrollUp = this.firstLine > 0;
                    // Example: 10 lines with 6 visible allow scrolling down while firstLine is 0
                    // to 3; with 6 lines or fewer it is never allowed.
                    this.canScrollDown = this.firstLine <= this.lineCount - this.visibleLines - 1
                            && this.lineCount > this.visibleLines;
                    break;
                }
                this.canScrollUp = list.hasPrevious();
                this.canScrollDown = list.hasNext();
                break;
            case 2:
            case 4:
            case 6:
            case 7:
                this.canScrollUp = list.hasPrevious();
                this.canScrollDown = list.hasNext();
                break;
            default:
                break;
        }

        // Cycles 0, 1, 0, 1 so that the arrows shift on every other frame.
        if (++this.blinkFrame > 1) {
            this.blinkFrame = 0;
        }
    }

    /**
     * Fills the shared list for mode and sets its viewport, the row count, the margin centering
     * the rows, hit areas 5 to 7, the arrow positions and the soft-key labels. Every tab change
     * runs it through setStateAndRefresh.
     */
    private void layoutButtons() {
        this.scrollOffset = 0;
        switch (this.mode) {
            case 1:
                if (this.type == 3 && !GameState.petLoaded) {
                    list.setItems((ItemData2[]) null);
                    list.setScrollOffset(0);
                    // Without a loaded pet the list is emptied but still gets the attribute
                    // viewport, and updateTitle shows the placeholder title.
                    this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.attrHeight - 10 - 18);
                    this.listMargin = (short) (this.attrHeight - 10 - 18
                            - ((this.attrHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                    - 2) >> 1);
                    this.attrListY = (short) (this.attrTop + 5 + 9 + this.listMargin);
                    list.setViewport(14, this.attrListY, this.attrWidth - 14 - 10, this.attrHeight - 10 - 18, false, 20);
                    this.updateTitle();
                    break;
                }
                if (this.type == 2) {
                    list.setItems((ItemData2[]) null);
                    this.firstLine = 0;
                    if (this.petLines != null && this.petLines.length > 0) {
                        this.lineCount = (byte) this.petLines.length;
                    } else {
                        this.lineCount = 0;
                    }

                    // Type 2 text has no row spacing, so the count uses the bare font height.
                    // lineCount is 0 when there is no text.
                    this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight, this.statusHeight - 10 - 18);
                    // cursorLine starts on the last line when everything fits and on the last
                    // visible row otherwise; with no lines it becomes -1.
                    if (this.lineCount <= this.visibleLines) {
                        this.cursorLine = (byte) (this.lineCount - 1);
                    } else {
                        this.cursorLine = (byte) (this.visibleLines - 1);
                    }

                    this.listMargin = (short) (this.attrHeight - 10 - 18 - this.visibleLines * Settings.fontHeight >> 1);
                    this.attrListY = (short) (this.attrTop + 5 + 9 + this.listMargin);
                    break;
                }

                // Own and pet attribute rows get 2 pixels between rows and are reloaded from
                // GameState, since updates for hidden tabs were dropped.
                list.setItemSpacing(2);
                if (this.type == 1) {
                    this.updateItems(GameState.playerSkills);
                } else if (this.type == 3) {
                    this.updateItemsTab(GameState.petInfo.entries);
                    this.updateTitle();
                }

                list.setScrollOffset(0);
                // visibleLines comes from UiDrawUtil.quotient with the row pitch, the font height
                // plus 2, and the inner height, the panel less 10 of padding and 18 of frame.
                this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.attrHeight - 10 - 18);
                // listMargin centers the whole rows in the inner height; >> binds looser than -,
                // so the whole leftover is halved. Example: attrHeight 150 gives inner 122, and
                // font 14 gives pitch 16. (122 + 2) / 16 = 7 rows take 7 * 16 - 2 = 110 pixels, so
                // the margin is 6 and attrListY is attrTop + 14 + 6.
                this.listMargin = (short) (this.attrHeight - 10 - 18
                        - ((this.attrHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                - 2) >> 1);
                this.attrListY = (short) (this.attrTop + 5 + 9 + this.listMargin);
                list.setViewport(14, this.attrListY, this.attrWidth - 14 - 10, this.attrHeight - 10 - 18, false, 20);
                // The cursor returns to the first row only when the list has a selectable row.
                if (list != null && list.getSelectedItem() != null) {
                    list.setCursor(0);
                }
                break;
            case 2:
                list.setItemSpacing(2);
                // The equipment rows from copyItems, whose objects render matches against the slot
                // grid.
                list.setItems(this.equipment);
                list.setScrollOffset(0);
                this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.equipHeight - 10 - 18);
                this.listMargin = (short) (this.equipHeight - 10 - 18
                        - ((this.equipHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                - 2) >> 1);
                this.equipListY = (short) (this.equipTop + 5 + 9 + this.listMargin);
                // The list starts 14 pixels into the equipment panel, like the other tabs' lists
                // at x 14.
                list.setViewport(this.equipListX + 9 + 5, this.equipListY, this.equipWidth - 14 - 10,
                        this.equipHeight - 10 - 18, false, 20);
                if (list != null && list.getSelectedItem() != null) {
                    list.setCursor(0);
                }
                break;
            case 3:
                if (this.type == 2) {
                    list.setItems((ItemData2[]) null);
                    this.firstLine = 0;
                    if (this.statusLines != null && this.statusLines.length > 0) {
                        this.lineCount = (byte) this.statusLines.length;
                    } else {
                        this.lineCount = 0;
                    }

                    this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight, this.statusHeight - 10 - 18);
                    if (this.lineCount <= this.visibleLines) {
                        this.cursorLine = (byte) (this.lineCount - 1);
                    } else {
                        this.cursorLine = (byte) (this.visibleLines - 1);
                    }

                    // The status text is centered the same way, using its own height.
                    this.listMargin = (short) (this.statusHeight - 10 - 18 - this.visibleLines * Settings.fontHeight >> 1);
                    this.statusListY = (short) (this.statusTop + 5 + 9 + this.listMargin);
                    break;
                }
                list.setItemSpacing(2);
                // Own status rows are reloaded from GameState.monsterSkills.
                this.updateMenuItems(GameState.monsterSkills);
                list.setScrollOffset(0);
                this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.statusHeight - 10 - 18);
                this.listMargin = (short) (this.statusHeight - 10 - 18
                        - ((this.statusHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                - 2) >> 1);
                this.statusListY = (short) (this.statusTop + 5 + 9 + this.listMargin);
                list.setViewport(14, this.statusListY, this.statusWidth - 14 - 10, this.statusHeight - 10 - 18, false,
                        20);
                if (list != null && list.getSelectedItem() != null) {
                    list.setCursor(0);
                }
                break;
            case 4:
                if (!GameState.petLoaded && this.type == 3) {
                    list.setItems((ItemData2[]) null);
                    list.setScrollOffset(0);
                    this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.skillHeight - 10 - 18);
                    this.listMargin = (short) (this.skillHeight - 10 - 18
                            - ((this.skillHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                    - 2) >> 1);
                    this.skillListY = (short) (this.skillTop + 5 + 9 + this.listMargin);
                    list.setViewport(14, this.skillListY, this.skillWidth - 14 - 10, this.skillHeight - 10 - 18, false,
                            20);
                    this.updateTitle();
                    break;
                }
                this.updateTitle();
                list.setItemSpacing(2);
                if (this.type == 3) {
                    // Pet skills are read afresh from GameState.petInfo.buffer; the own character
                    // keeps info from initFromState or setSkillList.
                    this.info = GameState.petInfo.buffer;
                }
                list.setProvider(this.info);
                list.setScrollOffset(0);
                this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.skillHeight - 10 - 18);
                this.listMargin = (short) (this.skillHeight - 10 - 18
                        - ((this.skillHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                - 2) >> 1);
                this.skillListY = (short) (this.skillTop + 5 + 9 + this.listMargin);
                list.setViewport(14, this.skillListY, this.skillWidth - 14 - 10, this.skillHeight - 10 - 18, false, 20);
                if (list != null && list.getSelectedItem() != null) {
                    list.setCursor(0);
                }
                break;
            case 6:
                this.updateTitle();
                list.setItemSpacing(2);
                // The pet list takes its rows from GameState's effectItems provider.
                list.setProvider(GameState.getInstance().effectItems);
                list.setScrollOffset(0);
                this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.skillHeight - 10 - 18);
                this.listMargin = (short) (this.skillHeight - 10 - 18
                        - ((this.skillHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                - 2) >> 1);
                this.skillListY = (short) (this.skillTop + 5 + 9 + this.listMargin);
                list.setViewport(14, this.skillListY, this.skillWidth - 14 - 10, this.skillHeight - 10 - 18, false, 20);
                if (list != null && list.getSelectedItem() != null) {
                    list.setCursor(0);
                }
                break;
            case 7:
                list.setItemSpacing(2);
                // Soul rows are reloaded from GameState.emotes, and the list sits below the soul
                // level rows.
                this.updateSlots(GameState.emotes);
                list.setScrollOffset(0);
                this.visibleLines = (byte) UiDrawUtil.quotient(Settings.fontHeight + 2, this.soulHeight - 10 - 18);
                this.listMargin = (short) (this.soulHeight - 10 - 18
                        - ((this.soulHeight - 10 - 18 + 2) / (Settings.fontHeight + 2) * (Settings.fontHeight + 2)
                                - 2) >> 1);
                this.soulListY = (short) (this.soulListTop + 5 + 9 + this.listMargin);
                list.setViewport(14, this.soulListY, Settings.selectedIndex - 14 - 10, this.soulHeight - 10 - 18, false,
                        20);
                if (list != null && list.getSelectedItem() != null) {
                    list.setCursor(0);
                }
                break;
            default:
                break;
        }

        // Hit areas 5 to 7 are created afresh on every call, so none keeps the previous mode's
        // bounds.
        this.hitAreas[7] = new HitArea();
        this.hitAreas[5] = new HitArea();
        this.hitAreas[6] = new HitArea();
        // hit area 7 covers the list itself
        switch (this.mode) {
            case 1:
                this.hitAreas[7].x = 14;
                this.hitAreas[7].y = this.attrListY;
                this.hitAreas[7].width = this.attrWidth - 14 - 10;
                // The height leaves out both margins, so taps in the blank bands above and below
                // the rows fall outside the list area.
                this.hitAreas[7].height = this.attrHeight - 10 - 18 - (this.listMargin << 1);
                this.hitAreas[7].id = 1008;
                break;
            case 2:
                this.hitAreas[7].x = this.equipListX + 9 + 5;
                this.hitAreas[7].y = this.equipListY;
                this.hitAreas[7].width = this.equipWidth - 14 - 10;
                this.hitAreas[7].height = this.equipHeight - 10 - 18 - (this.listMargin << 1);
                this.hitAreas[7].id = 1008;
                break;
            case 3:
                this.hitAreas[7].x = 14;
                this.hitAreas[7].y = this.statusListY;
                this.hitAreas[7].width = this.statusWidth - 14 - 10;
                this.hitAreas[7].height = this.statusHeight - 10 - 18 - (this.listMargin << 1);
                this.hitAreas[7].id = 1008;
                break;
            case 4:
            case 6:
                this.hitAreas[7].x = 14;
                this.hitAreas[7].y = this.skillListY;
                this.hitAreas[7].width = this.skillWidth - 14 - 10;
                this.hitAreas[7].height = this.skillHeight - 10 - 18 - (this.listMargin << 1);
                this.hitAreas[7].id = 1008;
                break;
            case 7:
                this.hitAreas[7].x = 14;
                this.hitAreas[7].y = this.soulListY;
                this.hitAreas[7].width = Settings.selectedIndex - 14 - 10;
                this.hitAreas[7].height = this.soulHeight - 10 - 18 - (this.listMargin << 1);
                this.hitAreas[7].id = 1008;
                break;
            default:
                break;
        }

        switch (this.mode) {
            case 1:
                // The 5-pixel arrows are centered across the screen, or across the equipment panel
                // in mode 2. The up arrow sits 5 pixels into the panel and the down arrow 8 pixels
                // above its bottom, 5 + height - 13.
                this.upArrowX = (short) (Settings.screenWidth - 5 >> 1);
                this.upArrowY = (short) (this.attrTop + 5);
                this.downArrowY = (short) (this.upArrowY + this.attrHeight - 10 - 3);
                break;
            case 2:
                this.upArrowX = (short) (this.equipListX + (this.equipWidth - 5 >> 1));
                this.upArrowY = (short) (this.equipTop + 5);
                this.downArrowY = (short) (this.upArrowY + this.equipHeight - 10 - 3);
                break;
            case 3:
            case 6:
                this.upArrowX = (short) (Settings.screenWidth - 5 >> 1);
                this.upArrowY = (short) (this.statusTop + 5);
                this.downArrowY = (short) (this.upArrowY + this.statusHeight - 10 - 3);
                break;
            case 4:
                this.upArrowX = (short) (Settings.screenWidth - 5 >> 1);
                this.upArrowY = (short) (this.skillTop + 5);
                this.downArrowY = (short) (this.upArrowY + this.skillHeight - 10 - 3);
                break;
            case 7:
                this.upArrowX = (short) (Settings.screenWidth - 5 >> 1);
                this.upArrowY = (short) (this.soulListTop + 5);
                this.downArrowY = (short) (this.upArrowY + this.soulHeight - 10 - 3);
                break;
            default:
                break;
        }

        this.downArrowX = this.upArrowX;
        // Each arrow's tap box is 25 by 19 pixels, reaching 10 pixels left of the arrow and 8
        // above it.
        this.hitAreas[5].x = this.upArrowX - 10;
        this.hitAreas[5].y = this.upArrowY - 8;
        this.hitAreas[5].width = 25;
        this.hitAreas[5].height = 19;
        this.hitAreas[5].id = 1001;
        this.hitAreas[6].x = this.downArrowX - 10;
        this.hitAreas[6].y = this.downArrowY - 8;
        this.hitAreas[6].width = 25;
        this.hitAreas[6].height = 19;
        this.hitAreas[6].id = 1002;
        this.blinkFrame = 0;
        // reset sets the soft-key labels for the new mode.
        this.reset();
    }

    /**
     * Builds the eight hit-area slots, places the tab areas and lets layoutButtons fill the rest.
     * It must follow layoutScreen, because it reads tabCenters, tabLabelWidth and the panel
     * positions.
     */
    private void initHitAreas() {
        this.hitAreas = new HitArea[8];

        for (int i = 0; i < 5; ++i) {
            this.hitAreas[i] = new HitArea();
        }

        // One area per entry of tabCenters, with ids 1003 upward: four for pet and other-player
        // screens, five or Settings.cursorMode for the own character.
        for (int i = 0; i < this.tabCenters.length; ++i) {
            this.hitAreas[i].x = this.tabCenters[i] - (this.tabLabelWidth >> 1);
            this.hitAreas[i].y = this.tabBarY + 3;
            this.hitAreas[i].width = this.tabLabelWidth;
            this.hitAreas[i].height = this.tabHeight;
            this.hitAreas[i].id = i + 1003;
        }

        this.layoutButtons();
    }

    /**
     * List callback for a chosen row. In modes 1, 3 and 7 a choice acts only when the row was
     * already highlighted, and then it reuses the matching key path.
     */
    public final void onItemChosen(ItemData2 item) {
        switch (this.mode) {
            case 1:
            case 3:
                if (item == this.selectedItem) {
                    this.handleKey(-6);
                    return;
                }
                break;
            case 2:
                this.openEquipMenu(item);
                this.pointerSelect = false;
                return;
            case 4:
                this.useItem(item);
                return;
            case 6: {
                ItemData2 current;
                if ((current = list.getSelectedItem()) != null && current == this.selectedItem) {
                    ItemPanel.sendItemOp(this.selectedItem.id, (byte) this.selectedItem.category);
                    return;
                }
                break;
            }
            case 7:
                if (item == this.selectedItem) {
                    this.handleKey(53);
                }
                break;
            default:
                break;
        }
    }

    /**
     * For the own character, a choice by key opens an options box listing the bag items that fit
     * the slot, while a tap sends the equipment request at once. Other players' slots go straight
     * to sendSwap.
     */
    private void openEquipMenu(ItemData2 item) {
        if (this.type == 1) {
            if (item == this.selectedItem && !this.pointerSelect) {
                Object unused = null;
                byte count = 0;
                // A candidate is a bag item with bit 0 of rank set and either category 38, for a
                // category-38 row, or the same slot number.
                if (item.category == 38) {
                    for (int i = 0; i < GameState.getInstance().allItems.size(); ++i) {
                        ItemData2 candidate;
                        if ((candidate = (ItemData2) GameState.getInstance().allItems.get(i)).category == 38
                                && (candidate.rank & 1) == 1) {
                            ++count;
                        }
                    }
                } else {
                    for (int i = 0; i < GameState.getInstance().allItems.size(); ++i) {
                        ItemData2 candidate;
                        if ((candidate = (ItemData2) GameState.getInstance().allItems.get(i)).slot == item.slot
                                && (candidate.rank & 1) == 1) {
                            ++count;
                        }
                    }
                }

                Object unusedOptions = null;
                // The counting loop sizes options and the loop below fills it, so both must keep
                // the same test; a mismatch would leave null entries or run past the end.
                if (count > 0) {
                    ItemData2[] options;
                    byte next;
                    // An occupied slot (id 0 or more) gets an extra first option with id -1,
                    // "descarregar", which addLayer treats as removal. Example: an occupied
                    // slot with two candidates gives three options.
                    if (item.id >= 0L) {
                        (options = new ItemData2[count + 1])[0] = new ItemData2();
                        options[0].id = -1L;
                        options[0].name = "descarregar";
                        options[0].category = item.category;
                        options[0].slot = item.slot;
                        options[0].mp = 1;
                        next = 1;
                    } else {
                        options = new ItemData2[count];
                        next = 0;
                    }

                    if (item.category == 38) {
                        for (int i = 0; i < GameState.getInstance().allItems.size(); ++i) {
                            ItemData2 candidate;
                            if ((candidate = (ItemData2) GameState.getInstance().allItems.get(i)).category == 38
                                    && (candidate.rank & 1) == 1) {
                                options[next] = (ItemData2) GameState.getInstance().allItems.get(i);
                                ++next;
                            }
                        }
                    } else {
                        for (int i = 0; i < GameState.getInstance().allItems.size(); ++i) {
                            ItemData2 candidate;
                            if ((candidate = (ItemData2) GameState.getInstance().allItems.get(i)).slot == item.slot
                                    && (candidate.rank & 1) == 1) {
                                options[next] = (ItemData2) GameState.getInstance().allItems.get(i);
                                ++next;
                            }
                        }
                    }

                    MessageBox box;
                    (box = new MessageBox((String) null, (String) null, options, false, true))
                            .setParent((GameScreen) GameCanvas.getInstance().peekTop());
                    GameCanvas.getInstance().pushPanel(box);
                } else {
                    // With no candidates an empty slot only gets a message; an occupied slot gets
                    // a box with the single "descarregar" row.
                    if (item.id <= 0L) {
                        showMessage(null, "Voc\u00ea n\u00e3o tem equipamento de equipamentos", (byte) 20);
                        return;
                    }
                    ItemData2[] options;
                    (options = new ItemData2[1])[0] = new ItemData2();
                    options[0].id = -1L;
                    options[0].name = "descarregar";
                    options[0].category = item.category;
                    options[0].slot = item.slot;
                    MessageBox box;
                    (box = new MessageBox((String) null, (String) null, options, false, true))
                            .setParent((GameScreen) GameCanvas.getInstance().peekTop());
                    GameCanvas.getInstance().pushPanel(box);
                }
            } else if (item == this.selectedItem && this.pointerSelect) {
                if (item.id < 0L) {
                    showMessage(null, "Equipamento de corpo n\u00e3o pode ver!", (byte) 20);
                } else {
                    sendEquip(item.id, (byte) 3);
                }

                this.pointerSelect = false;
                return;
            }
        } else if (this.type == 2 && item == this.selectedItem) {
            if (item.id < 0L) {
                showMessage(null, "Equipamento de corpo n\u00e3o pode ver!", (byte) 20);
                return;
            }
            sendSwap(this.petId, item.id);
        }
    }

    public final boolean isActive() {
        return true;
    }

    /**
     * Draws one list row. In mode 4 the row shows an icon and formatted skill text, in mode 6 the
     * name and a right-aligned level, and otherwise the name alone. Each branch clips to its area,
     * and the clip is restored at the end.
     */
    public final void drawItem(Graphics graphics, ItemData2 item, int x, int y) {
        UiDrawUtil.defaultColor = 1710618;
        if (item != null) {
            if (this.mode == 4) {
                if (this.type != 3) {
                    // The 12-pixel icon is centered in a row of fontHeight + 2. Example: font 14
                    // puts it at y + 8 - 6 = y + 2.
                    graphics.setClip(x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12);
                    // Scope 0 or 1 draws both the icon and the text greyed.
                    boolean gray = item.scope == 0 || item.scope == 1;
                    MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 2,
                            y + (2 + Settings.fontHeight >> 1) - 6, 20, gray);
                    graphics.setClip(x + 1, y + (2 + Settings.fontHeight >> 1) - 7, 14, 14);
                    drawFramedBox(graphics, x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12, 3615243);
                    graphics.setClip(x, y, this.skillWidth - 14 - 10, Settings.fontHeight);
                    UiDrawUtil.defaultColor = gray ? 10393994 : 4407349;
                    UiDrawUtil.drawColoredText(graphics, formatPetInfo(item), x + 22, y, UiDrawUtil.defaultColor, 20,
                            true);
                } else if (this.type == 3 && item.id >= 0L) {
                    graphics.setClip(x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12);
                    MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 2,
                            y + (2 + Settings.fontHeight >> 1) - 6, 20, false);
                    graphics.setClip(x + 1, y + (2 + Settings.fontHeight >> 1) - 7, 14, 14);
                    drawFramedBox(graphics, x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12, 3615243);
                    graphics.setClip(x, y, this.skillWidth - 14 - 10, Settings.fontHeight);
                    UiDrawUtil.defaultColor = 4407349;
                    UiDrawUtil.drawColoredText(graphics, formatPetSummary(item), x + 22, y, UiDrawUtil.defaultColor, 20,
                            true);
                } else {
                    // Pet skill rows with a negative id are drawn as plain names, and id -6 in the
                    // grey color.
                    UiDrawUtil.defaultColor = item.id == -6L ? 10393994 : 4407349;
                    graphics.setClip(x, y, this.skillWidth - 10 - 10, Settings.fontHeight);
                    UiDrawUtil.drawColoredText(graphics, item.name, x, y, UiDrawUtil.defaultColor, 20, true);
                }
            } else if (this.mode == 6) {
                // Anchor 24 in MIDP is right plus top, so the level ends 10 pixels short of
                // Settings.selectedIndex.
                UiDrawUtil.drawColoredText(graphics,
                        new StringBuffer().append("LV").append(item.level).toString(),
                        Settings.selectedIndex - 10, y, UiDrawUtil.defaultColor, 24, true);
                // The name's clip leaves room for the width of "LV100", so a name cannot run into
                // the level.
                graphics.setClip(x, y, Settings.selectedIndex - 10 - x - Settings.smallFont.stringWidth("LV100"),
                        Settings.fontHeight);
                UiDrawUtil.drawColoredText(graphics, item.name, x, y, UiDrawUtil.defaultColor, 20, true);
            } else {
                graphics.setClip(x, y, Settings.selectedIndex - 14 - 10, Settings.fontHeight);
                UiDrawUtil.drawColoredText(graphics, item.name, x, y, UiDrawUtil.defaultColor, 20, true);
            }
        }

        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Same layout as drawItem over a filled selection band. Text that is too long scrolls, and
     * scrollOffset carries its position from one paint to the next.
     */
    public final void drawItemHighlighted(Graphics graphics, ItemData2 item, int x, int y, int width) {
        UiDrawUtil.defaultColor = 1710618;
        if (item != null) {
            graphics.setColor(8884623);
            if (this.mode == 4) {
                if (this.type != 3) {
                    // Two overlapping rectangles, one a pixel narrower and one a pixel shorter,
                    // leave the band's corners open.
                    graphics.fillRect(x + 20, y + 1, width - 20, Settings.fontHeight - 2);
                    graphics.fillRect(x + 21, y, width - 22, Settings.fontHeight);
                    graphics.setClip(x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12);
                    boolean gray = item.scope == 0 || item.scope == 1;
                    MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 2,
                            y + (2 + Settings.fontHeight >> 1) - 6, 20, gray);
                    graphics.setClip(x + 1, y + (2 + Settings.fontHeight >> 1) - 7, 14, 14);
                    drawFramedBox(graphics, x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12,
                            UiDrawUtil.defaultColor);
                    graphics.setClip(x, y, width, Settings.smallFont.getHeight());
                    UiDrawUtil.defaultColor = gray ? 10393994 : 4407349;
                    this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, formatPetInfo(item), x + 22, y,
                            width - 22, UiDrawUtil.defaultColor, this.scrollOffset, 20);
                } else if (this.type == 3 && item.id >= 0L) {
                    graphics.fillRect(x + 20, y + 1, width - 20, Settings.fontHeight - 2);
                    graphics.fillRect(x + 21, y, width - 22, Settings.fontHeight);
                    graphics.setClip(x, y, width, Settings.smallFont.getHeight());
                    graphics.setClip(x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12);
                    MediaCache.getInstance().drawImage(graphics, item.iconPath, x + 2,
                            y + (2 + Settings.fontHeight >> 1) - 6, 20, false);
                    graphics.setClip(x + 1, y + (2 + Settings.fontHeight >> 1) - 7, 14, 14);
                    drawFramedBox(graphics, x + 2, y + (2 + Settings.fontHeight >> 1) - 6, 12, 12,
                            UiDrawUtil.defaultColor);
                    graphics.setClip(x, y, width, Settings.smallFont.getHeight());
                    UiDrawUtil.defaultColor = 4407349;
                    this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, formatPetSummary(item), x + 22, y,
                            width - 22, UiDrawUtil.defaultColor, this.scrollOffset, 20);
                } else {
                    graphics.fillRect(x + 1, y, width - 2, Settings.fontHeight);
                    graphics.fillRect(x, y + 1, width, Settings.fontHeight - 2);
                    graphics.setClip(x, y, width, Settings.smallFont.getHeight());
                    UiDrawUtil.defaultColor = item.id == -6L ? 10393994 : 4407349;
                    this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, width,
                            UiDrawUtil.defaultColor, this.scrollOffset, 20);
                }
            } else if (this.mode == 6) {
                graphics.fillRect(x + 1, y, width - 2, Settings.fontHeight);
                graphics.fillRect(x, y + 1, width, Settings.fontHeight - 2);
                UiDrawUtil.drawColoredText(graphics,
                        new StringBuffer().append("LV").append(item.level).toString(),
                        Settings.selectedIndex - 10, y, UiDrawUtil.defaultColor, 24, true);
                this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y,
                        width - Settings.smallFont.stringWidth("LV100"), UiDrawUtil.defaultColor, this.scrollOffset, 20);
            } else {
                graphics.fillRect(x + 1, y, width - 2, Settings.fontHeight);
                graphics.fillRect(x, y + 1, width, Settings.fontHeight - 2);
                graphics.setClip(x, y, width, Settings.smallFont.getHeight());
                this.scrollOffset = UiDrawUtil.drawScrollingText(graphics, item.name, x, y, width,
                        UiDrawUtil.defaultColor, this.scrollOffset, 20);
            }

            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        }
    }

    /**
     * Sets the soft-key labels. The own character always gets "MENU", or "UPDATE" in mode 4, with
     * "BREAK". Other screens with rows get an empty left label. Type 2 text tabs and empty lists
     * get a null left label, and the right label is emptied in every case.
     */
    public final void reset() {
        GameCanvas.getInstance().setRightLabel("");
        if (this.mode != 3 && this.mode != 1 || this.type != 2) {
            if (this.type == 1) {
                GameCanvas.getInstance().setLeftLabel(this.mode == 4 ? "UPDATE" : "MENU");
                GameCanvas.getInstance().setRightLabel("BREAK");
                return;
            }
            if (list != null && list.getItemCount() > 0) {
                GameCanvas.getInstance().setLeftLabel("");
                return;
            }
        }
        GameCanvas.getInstance().setLeftLabel((String) null);
    }

    // builds the list rows for the equipment slots, labelling empty ones
    private ItemData2[] copyItems(ItemData2[] source) {
        ItemData2[] copy = null;
        // A null or empty source returns null. Otherwise every row is a new object and takes only
        // the fields set below from the source.
        if (source != null && source.length > 0) {
            copy = new ItemData2[source.length];
            for (int i = 0; i < copy.length; i++) {
                copy[i] = new ItemData2();
                boolean available = false;
                // An empty slot gets id -1 and count 1. Its name is the part name from
                // Settings.partNamesA followed by a word saying whether the own bag holds a
                // fitting item.
                if (source[i].id < 0L) {
                    // Slot index 12 is category 38 and carries no slot number; its fitting items
                    // are found by category alone.
                    if (i == 12) {
                        copy[i].id = -1L;
                        copy[i].category = 38;
                        copy[i].count = 1;
                        if (this.type == 1) {
                            for (int j = 0; j < GameState.getInstance().allItems.size(); j++) {
                                ItemData2 candidate;
                                if ((candidate = (ItemData2) GameState.getInstance().allItems.get(j)).category == 38
                                        && (candidate.rank & 1) == 1) {
                                    available = true;
                                    break;
                                }
                            }
                            if (available) {
                                copy[i].name = new StringBuffer().append(Settings.partNamesA[i])
                                        .append("Equipamentos dispon\u00edveis").toString();
                                continue;
                            }
                            copy[i].name = new StringBuffer().append(Settings.partNamesA[i]).append("n\u00e3o").toString();
                            continue;
                        }
                        // Other players' empty slots are always named with "não"; the pet screen
                        // leaves the name null.
                        if (this.type == 2) {
                            copy[i].name = new StringBuffer().append(Settings.partNamesA[i]).append("n\u00e3o").toString();
                        }
                    } else {
                        // Other empty slots are category 26, and their slot number comes from
                        // Settings.slotOrderA at the same index.
                        copy[i].id = -1L;
                        copy[i].category = 26;
                        copy[i].slot = Settings.slotOrderA[i];
                        copy[i].count = 1;
                        if (this.type == 1) {
                            for (int j = 0; j < GameState.getInstance().allItems.size(); j++) {
                                ItemData2 candidate = (ItemData2) GameState.getInstance().allItems.get(j);
                                if (copy[i].slot == candidate.slot && (candidate.rank & 1) == 1) {
                                    available = true;
                                    break;
                                }
                            }
                            if (available) {
                                copy[i].name = new StringBuffer().append(Settings.partNamesA[i])
                                        .append("Equipamentos dispon\u00edveis").toString();
                                continue;
                            }
                            copy[i].name = new StringBuffer().append(Settings.partNamesA[i]).append("n\u00e3o").toString();
                            continue;
                        }
                        if (this.type == 2) {
                            copy[i].name = new StringBuffer().append(Settings.partNamesA[i]).append("n\u00e3o").toString();
                        }
                    }
                } else {
                    // A filled slot copies id, category and the part-name-prefixed item name; slot
                    // 12 again skips the slot number.
                    if (i != 12) {
                        copy[i].slot = source[i].slot;
                    }
                    copy[i].id = source[i].id;
                    copy[i].category = source[i].category;
                    copy[i].name = new StringBuffer().append(Settings.partNamesA[i]).append(source[i].name).toString();
                    copy[i].count = 1;
                }
            }
        }
        return copy;
    }

    public final ItemData2[] getLayers() {
        return MenuCatalog.buildRepairMenu();
    }

    /**
     * Handles choices from the menus this screen opens. In equipment mode the top panel decides
     * the source: an OptionDialog came from readEquipMenu, anything else from the options box of
     * openEquipMenu.
     */
    public final void addLayer(ItemData2 choice) {
        if (this.mode == 2) {
            if (GameCanvas.getInstance().peekTop() instanceof OptionDialog) {
                this.menuSource = 2;
            } else {
                this.menuSource = 1;
            }
            switch (this.menuSource) {
                case 1: {
                    ItemData2 item = choice;
                    // Negative ids take the removal path; openEquipMenu gives its "descarregar"
                    // rows id -1. Removal is refused while the bag count has reached
                    // ItemPanel.bagCapacity.
                    if (item.id < 0L) {
                        if (item.category == 38) {
                            if (GameState.getInstance().allItems.size() >= ItemPanel.bagCapacity) {
                                showMessage(null, "A mochila est\u00e1 cheia, n\u00e3o pode ser removido!", (byte) 20);
                                break;
                            }
                            this.selectedEquip = item;
                            // pendingEquip holds the choice and pendingItem the row now in the
                            // slot, both set before the request goes out.
                            GameState.pendingEquip = item;
                            // pendingItem remembers the item now in the slot. It uses index 12
                            // for category 38, and otherwise Settings.slotOrderB, whose slot
                            // numbers start at 1.
                            GameState.pendingItem = GameState.equipment[12];
                            GameLauncher request;
                            (request = new GameLauncher(5025, 5025)).setLong(item.id);
                            request.send();
                            GameCanvas.getInstance().popPanel();
                            break;
                        }
                        if (GameState.getInstance().allItems.size() >= ItemPanel.bagCapacity) {
                            showMessage(null, "A mochila est\u00e1 cheia, n\u00e3o pode ser removido!", (byte) 20);
                            break;
                        }
                        this.selectedEquip = item;
                        GameState.pendingEquip = item;
                        GameState.pendingItem = GameState.equipment[Settings.slotOrderB[this.selectedEquip.slot - 1]];
                        GameLauncher request;
                        (request = new GameLauncher(3004, 5012)).setByte(item.slot);
                        request.setLong(item.id);
                        request.send();
                        GameCanvas.getInstance().popPanel();
                        break;
                    }
                    // A non-negative id equips the chosen bag item with sendEquip flag 0, after
                    // recording pendingEquip and pendingItem the same way.
                    this.selectedEquip = item;
                    GameState.pendingEquip = item;
                    if (item.category == 38) {
                        GameState.pendingItem = GameState.equipment[12];
                        sendEquip(item.id, (byte) 0);
                        break;
                    }
                    GameState.pendingItem = GameState.equipment[Settings.slotOrderB[this.selectedEquip.slot - 1]];
                    sendEquip(item.id, (byte) 0);
                    return;
                }
                case 2:
                    switch (choice.kind) {
                        // Kind 1 compares two items. It needs selectedEquip to be a real item and
                        // the current slot item to be present, then sends each under the value of
                        // GameState.getServerTime(), the equipped one with byte 3 and the
                        // candidate with byte 0.
                        case 1: {
                            GameState.getInstance();
                            long equippedId = GameState.pendingItem.id;
                            long candidateId;
                            if ((candidateId = this.selectedEquip.id) >= 0L) {
                                if (equippedId < 0L) {
                                    showMessage(null,
                                            "Voc\u00ea n\u00e3o est\u00e1 equipado, n\u00e3o podem ser comparados",
                                            (byte) 20);
                                    return;
                                }
                                GameLauncher request = new GameLauncher(5006, 5006);
                                GameState.getInstance();
                                request.setLong(GameState.getServerTime());
                                request.setByte((byte) 3);
                                request.setLong(equippedId);
                                GameState.getInstance();
                                request.setLong(GameState.getServerTime());
                                request.setByte((byte) 0);
                                request.setLong(candidateId);
                                request.send();
                                return;
                            }
                            return;
                        }
                        case 2:
                            // Kind 2 repeats the removal request for selectedEquip. Only the
                            // non-38 path reaches the popPanel below; a null selectedEquip does
                            // nothing.
                            if (this.selectedEquip != null) {
                                if (this.selectedEquip.category == 38) {
                                    GameLauncher request;
                                    (request = new GameLauncher(5025, 5025)).setLong(this.selectedEquip.id);
                                    request.send();
                                    return;
                                }
                                GameLauncher request;
                                (request = new GameLauncher(3004, 5012)).setByte(this.selectedEquip.slot);
                                request.setLong(this.selectedEquip.id);
                                request.send();
                                break;
                            }
                            return;
                        case 3:
                            // Kind 3 only closes the dialog; any unknown kind leaves it open.
                            break;
                        default:
                            return;
                    }
                    GameCanvas.getInstance().popPanel();
                    break;
                default:
                    break;
            }
            return;
        }
        // Mode 6 kinds come from the server menu read by readMenu, and each acts on selectedItem,
        // the highlighted pet.
        if (this.mode == 6) {
            Object unused = null;
            switch (choice.kind) {
                // Kinds 1 and 2 send the same 9003 request with the pet id and differ only in the
                // trailing byte.
                case 1: {
                    GameCanvas.getInstance().popPanel();
                    GameLauncher request;
                    (request = new GameLauncher(9003, 9003)).setLong(this.selectedItem.id);
                    request.setByte((byte) 1);
                    request.send();
                    return;
                }
                case 2: {
                    GameCanvas.getInstance().popPanel();
                    GameLauncher request;
                    (request = new GameLauncher(9003, 9003)).setLong(this.selectedItem.id);
                    request.setByte((byte) 2);
                    request.send();
                    return;
                }
                case 3:
                    // Feeding stores the pet in ItemPanel.feedPetId and opens ItemPanel mode 24
                    // only when the bag holds something; otherwise the dialog stays and a message
                    // shows.
                    ItemPanel.feedPetId = this.selectedItem.id;
                    if (GameState.getInstance().allItems != null
                            && GameState.getInstance().allItems.size() > 0) {
                        GameCanvas.getInstance().popPanel();
                        ItemPanel panel = new ItemPanel(24);
                        GameCanvas.getInstance().pushPanel(panel);
                        return;
                    }
                    showMessage(null, "A mochila, sem equipamento de alimenta\u00e7\u00e3o", (byte) 15);
                    return;
                case 4: {
                    GameCanvas.getInstance().popPanel();
                    GameLauncher request;
                    (request = new GameLauncher(9013, 9013)).setLong(this.selectedItem.id);
                    request.send();
                    return;
                }
                case 5: {
                    GameCanvas.getInstance().popPanel();
                    MessageBox box;
                    (box = new MessageBox(null,
                            new StringBuffer().append("E se a confirma\u00e7\u00e3o abandonado LV")
                                    .append(this.selectedItem.level).append("[").append(this.selectedItem.nickname)
                                    .append("]").toString())).setListener((ResponseListener) this);
                    GameCanvas.getInstance().pushPanel(box);
                    return;
                }
                case 6: {
                    GameCanvas.getInstance().popPanel();
                    boolean found = false;
                    ItemData2 potion = null;
                    // Searches the bag from the end, so the last item of category 39 is used.
                    int index = GameState.getInstance().allItems.size();
                    while (--index >= 0) {
                        if ((potion = (ItemData2) GameState.getInstance().allItems.get(index)).category == 39) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // The pet id and the potion id are both stored in ItemPanel statics before
                        // the 9022 request goes out with the potion id.
                        GameLauncher request = new GameLauncher(9022, 9022);
                        ItemPanel.potionPetId = this.selectedItem.id;
                        ItemPanel.potionItemId = potion.id;
                        request.setLong(potion.id);
                        request.send();
                        return;
                    }
                    showMessage(null,
                            "Desculpe, sua mochila n\u00e3o \u00e9 Farm\u00e1cia experi\u00eancia m\u00e1gica animal de estima\u00e7\u00e3o",
                            (byte) 0);
                    return;
                }
                // Renaming: nothing else opens the pet-name form (InputForm 21), which sends 9026.
                case 7:
                    GameCanvas.getInstance().popPanel();
                    ItemPanel.renameTargetId = this.selectedItem.id;
                    GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 21));
                    return;
                // 125 is the "voltar" row readMenu appends; it only closes the dialog.
                case 125:
                    GameCanvas.getInstance().popPanel();
                    break;
                default:
                    break;
            }
            return;
        }
        if (this.mode == 7) {
            // Stage 0 choices come from the MenuList of openMenu: 1 opens the soul picker, 2 and 3
            // send fixed requests, 4 closes.
            if (this.stage == 0) {
                switch (choice.kind) {
                    case 1:
                        GameCanvas.getInstance().popPanel();
                        this.stage = 1;
                        this.openMenu();
                        return;
                    case 2: {
                        GameCanvas.getInstance().popPanel();
                        GameLauncher request;
                        (request = new GameLauncher(5035, 5035)).send();
                        return;
                    }
                    case 3: {
                        GameCanvas.getInstance().popPanel();
                        GameLauncher request;
                        (request = new GameLauncher(5037, 5037)).send();
                        return;
                    }
                    case 4:
                        GameCanvas.getInstance().popPanel();
                        break;
                    default:
                        break;
                }
                return;
            }
            // Stage 1 treats any pick from the soul list as final: it returns to stage 0, sends
            // the soul and closes the list.
            if (this.stage == 1) {
                this.stage = 0;
                GameLauncher request = new GameLauncher(5033, 5033);
                // choice.id is the soul entry id copied in openMenu; narrowing it to a byte keeps
                // it unchanged only from -128 to 127.
                selectedSoulIndex = (byte) (int) choice.id;
                request.setByte(selectedSoulIndex);
                request.send();
                GameCanvas.getInstance().popPanel();
            }
        }
    }

    /**
     * Two-tone bar: a 6-pixel frame, a black 4-pixel inside, and the fill in two 2-pixel rows.
     * Example: width 139 leaves 137 inside, so 350 of 1000 fills 350 * 137 / 1000 = 47 pixels.
     */
    private static void drawBar(Graphics graphics, long value, long max, int x, int y, int width, int topColor,
            int bottomColor) {
        int unused = 0;
        int fill = max > 0L ? (int) (value * (width - 2) / max) : 0;
        graphics.setColor(1512464);
        graphics.fillRect(94, y, width, 6);
        graphics.setColor(0);
        graphics.fillRect(95, y + 1, width - 2, 4);
        // A value at or above max fills the whole inside, so overflow never draws past the frame.
        // Zero or negative fills, and a max of 0 or less, leave the bar empty.
        if (max > 0L && fill >= width - 2) {
            int full = width - 2;
            graphics.setColor(topColor);
            graphics.fillRect(95, y + 1, full, 2);
            graphics.setColor(bottomColor);
            graphics.fillRect(95, y + 3, full, 2);
            return;
        }
        if (max > 0L && fill > 0) {
            graphics.setColor(topColor);
            graphics.fillRect(95, y + 1, fill, 2);
            graphics.setColor(bottomColor);
            graphics.fillRect(95, y + 3, fill, 2);
        }
    }

    /**
     * Rounded bar: two overlapping rectangles in frameColor, then a 4-pixel fill. Example: width
     * 150, level 3 and grade 10 fill 3 * 148 / 10 = 44 pixels, and a value past max fills all 148.
     */
    private static void drawSkillBar(Graphics graphics, long value, long max, int x, int y, int width, int height,
            int fillColor, int frameColor) {
        int unused = 0;
        int fill = max > 0L ? (int) (value * (width - 2) / max) : 0;
        graphics.setColor(frameColor);
        graphics.fillRect(x, y + 1, width, 7);
        graphics.fillRect(x + 1, y, width - 2, 9);
        if (max > 0L && fill >= width - 2) {
            int full = width - 2;
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 2, full, 4);
            return;
        }
        if (max > 0L && fill > 0) {
            graphics.setColor(fillColor);
            graphics.fillRect(x + 1, y + 2, fill, 4);
        }
    }

    /**
     * Draws "value/max" ending at x. max is drawn first, the slash goes 4 pixels per digit of max
     * to its left, and value ends 7 pixels left of the slash. Example: max 1200 and x 233 put the
     * slash at 217 and end value at 210.
     */
    private static void drawValuePair(Graphics graphics, long value, long max, int x, int y) {
        String maxText = String.valueOf(max);
        int unused = 0;
        GameCanvas.getInstance();
        GameCanvas.drawNumber(graphics, "/ui/n/7.png", max, 5, x, y, -1, 1);
        int slashX = x - (maxText.length() << 2);
        MediaCache.getInstance().drawImageTemp(graphics, "/ui/n/5.png", slashX, y, 24);
        int valueX = slashX - 7;
        GameCanvas.getInstance();
        GameCanvas.drawNumber(graphics, "/ui/n/7.png", value, 5, valueX, y, -1, 1);
    }

    /**
     * Same layout as drawValuePair with the larger digit and slash images.
     */
    public static void drawValuePairLarge(Graphics graphics, long value, long max, int x, int y) {
        String maxText = String.valueOf(max);
        int unused = 0;
        GameCanvas.getInstance();
        GameCanvas.drawNumber(graphics, "/ui/n/8.png", max, 5, x, y, -1, 1);
        int slashX = x - (maxText.length() << 2);
        MediaCache.getInstance().drawImageTemp(graphics, "/ui/n/17.png", slashX, y, 24);
        int valueX = slashX - 7;
        GameCanvas.getInstance();
        GameCanvas.drawNumber(graphics, "/ui/n/8.png", value, 5, valueX, y, -1, 1);
    }

    /**
     * Draws a 14-pixel slot box: a filled square, a 12-pixel inner fill, and four border lines one
     * pixel outside each edge. The corners are left open, so the border looks rounded.
     */
    private static void drawSlotBox(Graphics graphics, int x, int y, int width, int height, int fillColor,
            int borderColor) {
        graphics.setColor(6709845);
        graphics.fillRect(x, y, 14, 14);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 1, y + 1, 12, 12);
        graphics.setColor(borderColor);
        graphics.drawLine(x, y - 1, x + 14 - 1, y - 1);
        graphics.drawLine(x + 14, y, x + 14, y + 14 - 1);
        graphics.drawLine(x, y + 14, x + 14 - 1, y + 14);
        graphics.drawLine(x - 1, y, x - 1, y + 14 - 1);
    }

    /**
     * Draws a 12-pixel outline one pixel outside each edge of the icon, with open corners like
     * drawSlotBox.
     */
    private static void drawFramedBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.drawLine(x, y - 1, x + 12 - 1, y - 1);
        graphics.drawLine(x + 12, y, x + 12, y + 12 - 1);
        graphics.drawLine(x, y + 12, x + 12 - 1, y + 12);
        graphics.drawLine(x - 1, y, x - 1, y + 12 - 1);
    }

    /**
     * Example: level 5, name Fire, rate 30, extra x and category 1 give "LV5[Fire]
     * hábilidade30%x[iniciativa]"; any category other than 1 shows "passiva". A null item gives an
     * empty string.
     */
    private static String formatPetInfo(ItemData2 item) {
        if (item == null) {
            return "";
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("LV");
        buffer.append(item.level);
        buffer.append("[");
        buffer.append(item.name);
        buffer.append("]");
        buffer.append("  ");
        buffer.append("h\u00e1bilidade");
        buffer.append(item.rate);
        buffer.append("%");
        buffer.append(item.extra);
        buffer.append("[");
        buffer.append(item.category == 1 ? "iniciativa" : "passiva");
        buffer.append("]");
        return buffer.toString().trim();
    }

    /**
     * Shorter pet skill text: level 5, name Fire and category 2 give "LV5Fire[passiva]".
     */
    private static String formatPetSummary(ItemData2 item) {
        if (item == null) {
            return "";
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("LV");
        buffer.append(item.level);
        buffer.append(item.name);
        buffer.append("[");
        buffer.append(item.category == 1 ? "iniciativa" : "passiva");
        buffer.append("]");
        return buffer.toString().trim();
    }

    /**
     * Sends 5005 with the item id and a flag byte. This class passes 3 from the second action key
     * and the tap path, and 0 when equipping from the options box.
     */
    public static void sendEquip(long itemId, byte flag) {
        GameLauncher request;
        (request = new GameLauncher(5005, 5005)).setLong(itemId);
        request.setByte(flag);
        request.send();
    }

    /**
     * Sends 5016/5005 with the viewed player's id and then the item id.
     */
    private static void sendSwap(long playerId, long itemId) {
        GameLauncher request;
        (request = new GameLauncher(5016, 5005)).setLong(playerId);
        request.setLong(itemId);
        request.send();
    }

    /**
     * A duration of 0 or less pushes the box as a panel that stays until closed; a positive one
     * pushes it through pushDialog for that duration.
     */
    public static void showMessage(String heading, String text, byte duration) {
        MessageBox box = new MessageBox(heading, text);
        if (duration <= 0) {
            GameCanvas.getInstance().pushPanel(box);
            return;
        }
        if (duration > 0) {
            GameCanvas.getInstance().pushDialog(box, (short) duration);
        }
    }

    /**
     * Rebuilds the rows from GameState.equipment. The list is swapped only while the equipment tab is
     * shown.
     */
    public final void refreshEquipment() {
        this.equipment = this.copyItems(GameState.equipment);
        if (this.mode == 2) {
            list.setItems(this.equipment);
        }
    }

    /**
     * Must be at least 1, since render subtracts 1 to index GameState.nameColors.
     */
    public final void setTitleRole(byte titleRole) {
        this.titleRole = titleRole;
    }

    /**
     * Pushes an OptionDialog titled with the string read from the message and filled from
     * MenuCatalog.buildEquipMenu for menuItem's category. With that dialog on top, addLayer
     * handles its choices as menuSource 2.
     */
    public final void readEquipMenu(InputMessage message) throws IOException {
        OptionDialog dialog;
        (dialog = new OptionDialog(null, message.readString(), MenuCatalog.buildEquipMenu((byte) this.menuItem.category)))
                .setListener(this);
        GameCanvas.getInstance().pushPanel(dialog);
    }

    public final void readPetMenu(InputMessage message) throws IOException {
        // Only pet screens open the server's pet menu; other screens read nothing from the
        // message.
        if (this.type == 3) {
            readMenu(message, this);
        }
    }

    /**
     * The menu of readPetMenu and ItemPanel.readFrom; the chosen row goes to listener.
     */
    static void readMenu(InputMessage message, GameScreen listener) throws IOException {
        // Reads a heading, a count byte and that many kind-and-name pairs, then appends a "voltar"
        // row with kind 125. Example: count 2 gives three rows, the last being "voltar".
        String heading = message.readString();
        byte count;
        ItemData2[] options = new ItemData2[(count = message.readByte()) + 1];
        for (int i = 0; i < count; i++) {
            options[i] = new ItemData2();
            options[i].kind = message.readByte();
            options[i].name = message.readString();
        }
        options[count] = new ItemData2();
        options[count].kind = 125;
        options[count].name = "voltar";
        OptionDialog dialog;
        (dialog = new OptionDialog(null, heading, options)).setListener(listener);
        GameCanvas.getInstance().pushPanel(dialog);
    }

    /**
     * Redoes the whole layout on any size change: both arguments are ignored, and positions come
     * from Settings again. The list viewport, cursor and labels are also reset through
     * layoutButtons.
     */
    public final void onPointer(int width, int height) {
        this.layoutScreen();
        this.initHitAreas();
    }

    /**
     * Result 2 is ignored. Any other result in mode 6 sends 9008 with the highlighted pet's id and
     * category as a byte.
     */
    public final void onResult(GameScreen source, byte action, byte result) {
        if (result == 2) {
            return;
        }
        if (this.mode == 6) {
            GameLauncher request;
            (request = new GameLauncher(9008, 9008)).setLong(this.selectedItem.id);
            request.setByte((byte) this.selectedItem.category);
            request.send();
        }
    }

    /**
     * Only pet screens change the title: level and name once the pet is loaded, and a fixed text
     * before that.
     */
    public final void updateTitle() {
        if (this.type == 3) {
            if (GameState.petLoaded) {
                this.title = new StringBuffer().append("LV").append(GameState.petInfo.level).append("  ")
                        .append(GameState.petInfo.name).toString();
                return;
            }
            this.title = "Informa\u00e7\u00f5es animais m\u00e1gicos";
        }
    }

    /**
     * Stage 0 pushes the soul tab's MenuList at the bottom left. Stage 1 pushes a box listing each
     * soul as "name:LVn", with kind i + 1 and the entry id, and this screen as parent, so the pick
     * returns to addLayer.
     */
    private void openMenu() {
        if (this.stage == 0) {
            MenuList menu = new MenuList(this);
            int unused = 0;
            menu.layout(-8, Settings.screenHeight - 15, 36, "MENU", "BREAK");
            GameCanvas.getInstance().pushPanel(menu);
            return;
        }
        if (this.stage == 1) {
            ItemData2[] options = new ItemData2[GameState.soulEntries.length];

            for (int i = 0; i < GameState.soulEntries.length; ++i) {
                options[i] = new ItemData2();
                options[i].kind = i + 1;
                options[i].name = (new StringBuffer()).append(GameState.soulEntries[i].name).append(":LV")
                        .append(GameState.soulEntries[i].level).toString();
                options[i].id = GameState.soulEntries[i].id;
            }

            MessageBox box;
            (box = new MessageBox((String) null, (String) null, options, false, true)).setParent((GameScreen) this);
            GameCanvas.getInstance().pushPanel(box);
        }
    }

    /**
     * Same guard as the other list updates: the rows are taken only while the own soul tab is
     * showing.
     */
    public final void updateSoulItems(ItemData2[] items) {
        if (this.type == 1 && this.mode == 7) {
            list.setItems(items);
        }
    }

    /**
     * Replaces the skill provider only while the pet skill tab is showing; other times the call is
     * ignored.
     */
    public final void setSkillList(ObjectList skills) {
        if (this.type == 3 && this.mode == 4) {
            this.info = skills;
            list.setProvider(this.info);
        }
    }
}
