/*
 * Shows up to four paper slots side by side, draws the selected slot's paper with its name, speed
 * and an animated outfit, and on tall screens shows a scrollable description or a hint below them.
 * loadContent must run first: it stores the paper and outfit arrays, computes slot positions,
 * wraps each paper's text and builds the six touch hit areas, and onPointer later recomputes the
 * same layout in place. render and update read the shared selection and scroll state each frame,
 * while handleKey and drawSprite change it. Selecting a slot opens a MenuList or a PaperCreator,
 * and the menu callbacks start a GameLauncher that either plays the paper (3002) or, after a
 * confirmation box, deletes it (3001).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import start.StartGame;

public final class PaperScreen implements GameScreen, ResponseListener {

    /**
     * Index of the highlighted slot. Key input keeps it in 0..3 with wrap-around, and render,
     * update, handleKey, addLayer, onResult and removePaper all index the paper arrays with it.
     */
    private byte selected = 0;

    /**
     * Slot selected before the last tap. drawSprite compares it with selected to tell a first tap,
     * which only selects, from a second tap on the same slot, which opens the menu.
     */
    private byte lastSelected = 0;

    /**
     * Both arrays are stored by reference, so removePaper shifts entries in the caller's arrays
     * too. render reads indexes 0..3 of each, so both need at least four entries.
     */
    private ItemData2[] papers = null;
    private Outfit[] slots = null;
    private byte pageIndex = 0;
    private int[] xPositions = null;
    private int[] yPositions = null;

    /**
     * Set when the delete confirmation box is shown in addLayer. onResult sends the delete request
     * only while it is true.
     */
    private boolean pendingDelete;
    /**
     * Set only on screens at least 300 px tall. On shorter screens it keeps its default of 0, and
     * the description panel that uses it is never drawn.
     */
    private int rowHeight;

    private GameCanvas navigator = GameCanvas.getInstance();

    /**
     * Vertical offset of the selection marker. render moves it between 0 and 3, and blinkPhase
     * holds the direction.
     */
    private short blinkTick;
    private String[][] wrappedTexts;
    private String[] hintLines;
    /**
     * First visible line of the selected paper's wrapped text. It moves a whole page at a time and
     * is reset to 0 whenever the selection changes.
     */
    private int scrollOffset;
    /**
     * Number of text lines that fit in the description panel. It is static, so every instance
     * shares the value last computed.
     */
    private static int visibleLines;
    private boolean canScrollUp;
    private boolean canScrollDown;
    private int textHeight;
    private byte blinkPhase;
    /**
     * Number of papers whose text is wrapped. It must be set before loadContent, because it sizes
     * wrappedTexts, and papers[0..count-1] must be non-null at that point.
     */
    public byte count;

    private String hintText;

    /**
     * Six hit areas: indexes 0..3 are the slots, 4 is the scroll-up arrow and 5 is the scroll-down
     * arrow.
     */
    private HitArea[] buttons;

    /**
     * Stores the content and builds the layout. Positions, wrapped texts and hint lines are
     * computed only on the first call, while the hit areas are rebuilt on every call.
     */
    public void loadContent(ItemData2[] contentList, Outfit[] contentAaef) {
        this.papers = contentList;
        this.slots = contentAaef;
        if (xPositions == null) {
            // Spreads four slot centres across the width. For a 240 px screen, spacing = 210/4 =
            // 52, which gives x = 41, 94, 146 and 199.
            int spacing = (Settings.screenWidth - 30) / 4;

            xPositions = new int[] {
                    spacing / 2 + 15, // slot 1 (far left)
                    Settings.screenWidth / 2 - spacing / 2, // slot 2 (left of center)
                    Settings.screenWidth / 2 + spacing / 2, // slot 3 (right of center)
                    Settings.screenWidth - spacing / 2 - 15 // slot 4 (far right)
            };
        }
        if (yPositions == null) {
            int fixedY = Settings.screenHeight / 2;
            yPositions = new int[] { fixedY, fixedY, fixedY, fixedY };
        }
        // Description panel height is two fifths of the screen minus the 38 px of bars. For a 320
        // px screen, (282/5) << 1 = 112, so textHeight = 102 and visibleLines = 102 / fontHeight.
        if (Settings.screenHeight >= 300) {
            rowHeight = ((Settings.screenHeight - 38) / 5) << 1;
            textHeight = rowHeight - 10;
            visibleLines = textHeight / Settings.fontHeight;
        }

        // Texts are wrapped only once. Later loadContent calls reuse them, and only onPointer
        // rewraps them.
        if (wrappedTexts == null) {
            wrappedTexts = new String[count][];
            for (int i = 0; i < wrappedTexts.length; i++) {
                wrappedTexts[i] = UiDrawUtil.wrapText(Settings.smallFont, papers[i].tag, '\n',
                        Settings.screenWidth - 26);
            }
        }
        hintText = "Pressione a tecla esquerda ou as teclas numéricas para criar um novo papel.";
        if (hintLines == null) {
            hintLines = new String[1];
            for (int i = 0; i < hintLines.length; i++) {
                // The one-element array is replaced by wrapText's result, so hintLines.length ends
                // up equal to the number of wrapped hint lines.
                hintLines = UiDrawUtil.wrapText(Settings.smallFont, hintText, '\n',
                        Settings.screenWidth - 26);
            }
        }

        this.buttons = new HitArea[6];
        //slots
        for (int i = 0; i < 4; i++) {
            this.buttons[i] = new HitArea();
            // Each slot hit box is 26 px wide and 65 px high and starts 13 px left of the slot
            // centre. The id values 0..3 are slot indexes; 2008 and 2009 are the scroll arrows,
            // which drawSprite maps to keys 50 and 56.
            this.buttons[i].x = xPositions[i] - (24 >> 1) - 1;
            // On short screens the box top sits 40 px above the slot centre. On tall screens every
            // slot box starts at the fixed y of 86.
            this.buttons[i].y = Settings.screenHeight < 300 ? yPositions[i] - (80 >> 1) : 86;
            this.buttons[i].width = 24 + 2;
            this.buttons[i].height = 65;
            this.buttons[i].id = i;
        }
        //scroll up
        this.buttons[4] = new HitArea();
        this.buttons[4].x = Settings.drawX - 4;
        // Scroll-up arrow sits 3 px above the panel top. For a 320 px screen, 56*3 + 24 = 192,
        // against a panel top of 189.
        this.buttons[4].y = (((Settings.screenHeight - 38) / 5) * 3) + 24;
        this.buttons[4].width = 8;
        this.buttons[4].height = 8;
        this.buttons[4].id = 2008;
        //scroll down
        this.buttons[5] = new HitArea();
        this.buttons[5].x = Settings.drawX - 4;
        this.buttons[5].y = Settings.screenHeight - 30;
        this.buttons[5].width = 8;
        this.buttons[5].height = 8;
        this.buttons[5].id = 2009;

    }

    /**
     * Clears the screen and draws the top and bottom bars and the title. It then draws each slot
     * from left to right and finally the description or hint panel. It also advances the marker
     * bounce and the selected slot's animation frames, so each call moves the animation forward.
     */
    public synchronized void render(Graphics graphics) {

        graphics.setColor(0x242119);
        graphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);

        byte baseY = 2;

        UiDrawUtil.drawRoundBox(-1, Settings.screenHeight - 13, Settings.screenWidth + 2, 13, 0x787365,
                0xBEB5A2, 0, 0, graphics);
        UiDrawUtil.drawRoundBox(-1, 0, Settings.screenWidth + 2, 20 + 1, 0x787365, 0xBEB5A2, 0, 0,
                graphics);

        graphics.drawString("Criar um papel", Settings.drawX, baseY, Graphics.HCENTER | Graphics.TOP);

        byte baseY2 = 60;
        // The bounce yields tick values 0,1,2,3,3,2,1,0,0,1,… because the frame that flips the
        // phase does not change the tick.
        if (this.blinkPhase == 0) {
            // move up (increase offset)
            if (this.blinkTick < 0x0003) {
                this.blinkTick++;
            } else {
                this.blinkPhase = 1; // switch to downward
            }
        } else {
            // move down (decrease offset)
            if (this.blinkTick > 0) {
                this.blinkTick--;
            } else {
                this.blinkPhase = 0; // switch to upward
            }
        }

        for (int i = 0; i < 4; i++) {
            int centerX = this.xPositions[i];
            int centerY = this.yPositions[i];
            Outfit aeffShell = this.slots[i];

            ItemData2 tooltipData = this.papers[i];

            // Tall screens draw every slot on a fixed baseline of 128 instead of the slot's centre
            // y.
            int currentBaseY = Settings.screenHeight < 300 ? centerY : 128;
            // Large outfits and their shadow and stand image are drawn 10 px lower.
            int yOffset = aeffShell != null && aeffShell.isLarge ? 10 : 0;

            if (this.selected == i) {
                // The selected slot is drawn 25 px lower than the others.
                currentBaseY = currentBaseY + 25;
                // Clip limits the marker image to a 13×13 area at the bouncing position, which is
                // then reset so later drawing is not cut.
                graphics.setClip(centerX - 5, (currentBaseY + this.blinkTick) - baseY2,
                        12 + 1, 12 + 1);
                MediaCache.getInstance().drawImage(graphics, "/ui/7.png", centerX - 5,
                        (currentBaseY + this.blinkTick) - baseY2, 20);

                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

                if (tooltipData != null) {
                    // flags is 1-based: a paper with flags 0 would index nameColors[-1].
                    UiDrawUtil.drawShadowText(graphics,
                            this.papers[this.selected].name,
                            (centerX + 2),
                            (currentBaseY - 93),
                            GameState.nameColors[this.papers[this.selected].flags - 1].power,
                            GameState.nameColors[this.papers[this.selected].flags - 1].count,
                            Graphics.HCENTER | Graphics.TOP
                    );
                    MediaCache.getInstance().drawImage(graphics, "/ui/n/4.png", centerX - 12,
                            currentBaseY - 71, 20);
                    // Draws the paper's speed value as digits from the /ui/n/8.png image, right
                    // after the icon drawn just above.
                    GameCanvas.drawNumber(graphics, "/ui/n/8.png", (long) tooltipData.speed, 5, (centerX + 1),
                            (currentBaseY - 71), 1, 0);
                    drawShadow(graphics, centerX, (currentBaseY + yOffset));

                    MediaCache.getInstance().drawImage(graphics, "/ln/2.png", centerX - 13,
                            currentBaseY + yOffset - 8, 20);

                } else {
                    graphics.setColor(0xF9E896);

                    graphics.drawString(
                            "Selecione o papel",
                            centerX + 2,
                            currentBaseY - 93,
                            Graphics.HCENTER | Graphics.TOP
                    );
                    drawShadow(graphics, centerX, (currentBaseY + yOffset));
                }
            }
            AeffAnimation animationSprite;
            if (aeffShell != null) {
                // resolve can return null, in which case nothing is drawn for this outfit.
                if ((animationSprite = aeffShell.resolve()) != null) {
                    RingBuffer frameSpriteAnimationData = animationSprite.getFrame(
                            aeffShell.isLarge ? 0x0004 : 0x0000);
                    if (this.selected == i) {
                        // Only the selected slot animates: its frame is advanced after each draw.
                        animationSprite.drawFrame(graphics, centerX, currentBaseY + ((aeffShell.isLarge ? 1 : 0) * 10),
                                frameSpriteAnimationData);
                        frameSpriteAnimationData.advance();

                        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                        // A second sprite is drawn over the selected outfit. If the cached copy
                        // has no images yet, its palette image is added first.
                        AeffAnimation lantejos = MediaCache.getInstance()
                                .loadSpriteCopy("/ln/0.aef", this.navigator, false);
                        if (lantejos.getImageCount() <= 0) {
                            lantejos.addImage(
                                    MediaCache.getInstance().loadPalette("/ln/0.pwd", false));
                        }
                        frameSpriteAnimationData = lantejos.getFrame(0);
                        lantejos.drawFrame(graphics, centerX, currentBaseY + ((aeffShell.isLarge ? 1 : 0) * 10),
                                frameSpriteAnimationData);
                        if (frameSpriteAnimationData == null) {
                            frameSpriteAnimationData = lantejos.getFrame(0);
                        }
                        frameSpriteAnimationData.advance();

                    } else {
                        // Unselected outfits draw frame index 0 without advancing, so they stay
                        // still.
                        animationSprite.drawFrameIndex(graphics, centerX, currentBaseY + ((aeffShell.isLarge ? 1 : 0) * 10),
                                frameSpriteAnimationData, 0);
                    }
                }
            } else {
                // Empty slots show a placeholder image instead of an outfit.
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                MediaCache.getInstance().drawImage(graphics, "/ln/1.png", centerX - 8,
                        currentBaseY - 41, 20);
            }
            if (!(this.selected == i)) {
                // Unselected slots are covered with a 3×3 grid of 16 px tiles, clipped to a 24×45
                // box over the figure.
                graphics.setClip(centerX - (24 >> 1), currentBaseY - 42, 24, 45);

                for (int j = 0; j <= 2; j++) {
                    for (int only = 0; only < 3; only++) {
                        MediaCache.getInstance().drawImage(graphics, "/ui/16.png",
                                centerX - (24 >> 1) + (only << 4), currentBaseY + yOffset - 42 + (j << 4), 20);
                    }
                }
            }
        }

        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // The description or hint panel exists only on screens at least 300 px tall, where
        // rowHeight and visibleLines are set.
        if (Settings.screenHeight >= 300) {

            if (this.selected <= this.count && this.papers[this.selected] != null) {

                GameCanvas.drawRoundPanel(graphics, 3, (((Settings.screenHeight - 38) / 5) * 3) + 21,
                        Settings.screenWidth - 4, this.rowHeight);

                GameCanvas.drawRoundPanel(graphics, 3, (((Settings.screenHeight - 38) / 5) * 3) + 21,
                        Settings.screenWidth - 4, this.rowHeight);

                if (this.canScrollUp) {
                    MediaCache.getInstance().drawImage(graphics, "/ui/a/0.png", Settings.drawX,
                            (((Settings.screenHeight - 38) / 5) * 3) + 27, 17);
                }

                if (this.canScrollDown) {
                    MediaCache.getInstance().drawImage(graphics, "/ui/a/1.png", Settings.drawX,
                            Settings.screenHeight - 27, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // Multi-line descriptions are drawn left aligned. A single line uses HCENTER
                // anchoring at the same x.
                if (this.wrappedTexts[this.selected] != null) {
                    UiDrawUtil.defaultColor = 0x434035;
                    if (this.wrappedTexts[this.selected].length > 1) {
                        UiDrawUtil.drawItemList(graphics, this.wrappedTexts[this.selected], 15,
                                (((Settings.screenHeight - 38) / 5) * 3) + 29,
                                this.scrollOffset, this.rowHeight - 5, Settings.smallFont,
                                UiDrawUtil.defaultColor,
                                Graphics.LEFT | Graphics.TOP);
                    } else {
                        UiDrawUtil.drawItemList(graphics, this.wrappedTexts[this.selected], 15,
                                (((Settings.screenHeight - 38) / 5) * 3) + 29,
                                this.scrollOffset, this.rowHeight - 5, Settings.smallFont,
                                UiDrawUtil.defaultColor,
                                Graphics.HCENTER | Graphics.TOP);
                    }
                }
            } else {
                // With no paper in the selected slot, the hint is centred vertically in the panel.
                // For example, rowHeight 112 with 2 lines of 14 px gives an offset of (112 - 28)/2
                // = 42.
                UiDrawUtil.defaultColor = 0x434035;
                GameCanvas.drawRoundPanel(graphics, 3, (((Settings.screenHeight - 38) / 5) * 3) + 35,
                        Settings.screenWidth - 4, this.rowHeight - 14);
                UiDrawUtil.drawItemList(graphics, this.hintLines, 15,
                        (((Settings.screenHeight - 38) / 5) * 3) + 29 + ((this.rowHeight -
                                (this.hintLines.length * Settings.fontHeight)) / 2), this.scrollOffset,
                        this.rowHeight - 5, Settings.smallFont, UiDrawUtil.defaultColor,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Handles a tap on one of the hit areas. Slot ids set the selection, and the arrow ids 2008
     * and 2009 page the text through handleKey.
     */
    public synchronized void drawSprite(HitArea screenRectObj, int drawOffsetX, int drawOffsetY) {
        if (screenRectObj.id >= 0 && screenRectObj.id <= 4) {
            this.selected = (byte) screenRectObj.id;
        }

        if (screenRectObj.id == 2008) {
            this.handleKey(50);
        } else if (screenRectObj.id == 2009) {
            this.handleKey(56);
        } else {
            // Runs after selected is updated, so a tap on the slot that was already selected
            // counts as the select key. For example, with slot 1 selected, tapping slot 1 opens
            // the menu, while tapping slot 2 only selects it and resets scrollOffset.
            if (this.selected == this.lastSelected) {
                this.handleKey(-6);
            }
        }

        if (this.selected != this.lastSelected) {
            this.scrollOffset = 0;
        }
        if (this.selected != -1) {
            this.lastSelected = this.selected;
        }

    }

    public HitArea[] getSprites() {
        return this.buttons;
    }

    /**
     * Recomputes the arrow flags that render draws, using the same guard that handleKey uses for
     * paging.
     */
    public void update() {
        if (this.selected <= this.count && this.papers[this.selected] != null
                && this.wrappedTexts[this.selected] != null) {
            // The arrow flags are set only when the text is longer than one page; otherwise they
            // are both cleared.
            if (PaperScreen.visibleLines < this.wrappedTexts[this.selected].length) {
                // For example, with 10 lines and visibleLines 7: at offset 0, down is true and up
                // is false; at offset 7, 7 + 7 = 14 is not below 10, so down is false and up is
                // true.
                if (this.scrollOffset + PaperScreen.visibleLines < this.wrappedTexts[this.selected].length) {
                    this.canScrollDown = true;
                } else {
                    this.canScrollDown = false;
                }

                if (this.scrollOffset > 0) {
                    this.canScrollUp = true;
                } else {
                    this.canScrollUp = false;
                }
            } else {
                this.canScrollDown = false;
                this.canScrollUp = false;
            }
        }
    }

    /**
     * Draws four filled ellipses at full 360° sweeps, each one smaller and lighter than the one
     * before. Together they form a soft shadow under a slot figure.
     */
    private static void drawShadow(Graphics graphics, int centerX, int centerY) {
        graphics.setColor(0x2D281D);
        graphics.fillArc(centerX - 37, centerY - 16, 75, 50, 360, 360);
        graphics.setColor(0x353023);
        graphics.fillArc(centerX - 28, centerY - 14, 56, 38, 360, 360);
        graphics.setColor(0x443D2E);
        graphics.fillArc(centerX - 20, centerY - 12, 40, 28, 360, 360);
        graphics.setColor(0x524B38);
        graphics.fillArc(centerX - 15, centerY - 10, 30, 18, 360, 360);
    }

    /**
     * Paging applies only on tall screens and when the text is longer than one page. Up keys are
     * -1 and 50, and down keys are -2 and 56. The select, back and left/right keys are handled
     * afterwards regardless of paging.
     */
    public synchronized void handleKey(int keyCode) {
        if (Settings.screenHeight >= 300 && this.selected <= this.count
                && this.papers[this.selected] != null
                && this.wrappedTexts[this.selected] != null) {
            if (PaperScreen.visibleLines < this.wrappedTexts[this.selected].length) {
                // Scrolling moves a whole page. Paging up never goes below 0.
                if (keyCode == -2 || keyCode == 56) {
                    // For example, with 10 lines and 7 per page, paging down moves the offset from
                    // 0 to 7 and a second press does nothing. Paging up from 7 gives max(0, 0) =
                    // 0.
                    if (this.scrollOffset + PaperScreen.visibleLines < this.wrappedTexts[this.selected].length) {
                        this.scrollOffset += PaperScreen.visibleLines;
                    }
                } else if (keyCode == -1 || keyCode == 50) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset = Math.max(0, this.scrollOffset - PaperScreen.visibleLines);
                    }
                }
            }
        }

        // Select keys open a MenuList for an existing paper, laid out at the bottom of the screen.
        // An empty slot instead opens a PaperCreator to make a new paper.
        if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
            if (this.selected < this.papers.length && this.papers[this.selected] != null) {
                MenuList menuList = new MenuList(this);
                menuList.layout(0, Settings.screenHeight, 36, null, "");
                this.navigator.pushPanel(menuList);
            } else {
                GameCanvas.getInstance().pushPanel(new PaperCreator());
            }

        } else {
            // Back key pops this panel and stops the game loop. If no panel is left on the stack,
            // ConnectScreen is shown.
            if (keyCode == -7) {
                GameCanvas.getInstance().popPanel();
                StartGame.stopGameLoop();
                if (this.navigator.peekTop() == null)
                    this.navigator.pushPanel(ConnectScreen.getInstance());
            } else if (keyCode == -3 || keyCode == 52) {
                // Left keys (-3 and 52) wrap from slot 0 to 3, and right keys (-4 and 54) wrap
                // from 3 to 0. Both keep lastSelected equal to the new slot so the next tap is not
                // taken as a repeat.
                if (this.selected > 0) {
                    this.selected--;
                } else {
                    this.selected = 3;
                }
                this.lastSelected = this.selected;
                this.scrollOffset = 0;
            } else if (keyCode == -4 || keyCode == 54) {
                if (this.selected < 3) {
                    this.selected++;
                } else {
                    this.selected = 0;
                }
                this.lastSelected = this.selected;
                this.scrollOffset = 0;
            }
        }

    }

    public boolean isActive() {
        return true;
    }

    /**
     * Clears both soft-key labels.
     */
    public void reset() {
        GameCanvas.getInstance().setLeftLabel("");
        GameCanvas.getInstance().setRightLabel("");
    }

    /**
     * Supplies the entries for the MenuList opened by handleKey, built by MenuCatalog.
     */
    public ItemData2[] getLayers() {
        return MenuCatalog.buildFunctionMenu();
    }

    /**
     * Menu callback. Kind 0 closes the menu and starts request 3002 with the selected paper's id,
     * the debug flag, the selected tab and the facelift mode. Kind 1 closes the menu, asks for
     * delete confirmation and marks a delete as pending. Any other kind does nothing.
     */
    public void addLayer(ItemData2 warpData) {
        switch (warpData.kind) {
            case 0:
                GameCanvas.getInstance().popPanel();
                GameLauncher dataWarp = new GameLauncher(3002, 3002);
                dataWarp.setLong(papers[this.selected].id);
                dataWarp.setFlag(GameState.debugMode);
                dataWarp.setInt(Settings.selectedTab);
                dataWarp.setInt(SettingsMenu.faceliftMode);
                dataWarp.start();
                break;
            case 1:
                GameCanvas.getInstance().popPanel();
                MessageBox dialog = new MessageBox(null,
                        "Tem certeza de que excluir uma função [" + papers[this.selected].name
                                + "]? (Aviso: Esta ação não pode ser restaurado)");
                dialog.setListener(this);
                navigator.pushPanel(dialog);
                this.pendingDelete = true;
                break;
        }

    }

    /**
     * Dialog callback. Button 2 is ignored. While a delete is pending, result 1 clears the flag
     * and sends request 3001 with the selected paper's id, and any other result leaves the flag
     * set.
     */
    public void onResult(GameScreen screen, byte dialogResult, byte buttonPressed) {
        if (buttonPressed == 0x02) {
            return;
        }
        if (this.pendingDelete) {
            if (dialogResult == 0x01) {
                this.pendingDelete = false;

                GameLauncher dataWarp = new GameLauncher(3001, 3001);
                dataWarp.setLong(this.papers[this.selected].id);
                dataWarp.start();
            }
        }
    }

    /**
     * Removes the selected entry by shifting the later entries of each array one place left and
     * clearing the last one. For example, with length 4 and selected 1, entries 2 and 3 move to 1
     * and 2, and index 3 becomes null. count and selected are left unchanged.
     */
    public synchronized void removePaper() {
        // remove paper from array
        System.arraycopy(this.papers, this.selected + 1, this.papers,
                this.selected, this.papers.length - this.selected - 1);
        this.papers[this.papers.length - 1] = null; // clear last

        // remove wrappedText
        System.arraycopy(this.wrappedTexts, this.selected + 1, this.wrappedTexts,
                this.selected, this.wrappedTexts.length - this.selected - 1);

        this.wrappedTexts[this.wrappedTexts.length - 1] = null; // clear last

        // remove slots
        System.arraycopy(this.slots, this.selected + 1, this.slots,
                this.selected, this.slots.length - this.selected - 1);
        this.slots[this.slots.length - 1] = null; // clear last
    }

    /**
     * Recomputes positions, visibleLines, wrapped texts and hint lines from the current screen
     * size on every call, without the once-only guards in loadContent. rowHeight is not updated
     * here.
     */
    public void onPointer(int x, int y) {
        // rebuild the layout from the current screen size
        int spacing = (Settings.screenWidth - 30) / 4;
        xPositions = new int[] {
                spacing / 2 + 15,
                Settings.screenWidth / 2 - spacing / 2,
                Settings.screenWidth / 2 + spacing / 2,
                Settings.screenWidth - spacing / 2 - 15
        };
        int fixedY = Settings.screenHeight / 2;
        yPositions = new int[] { fixedY, fixedY, fixedY, fixedY };
        if (Settings.screenHeight >= 300) {
            textHeight = (((Settings.screenHeight - 38) / 5) << 1) - 10;
            visibleLines = textHeight / Settings.fontHeight;
        }

        wrappedTexts = new String[count][];
        for (int i = 0; i < wrappedTexts.length; i++) {
            wrappedTexts[i] = UiDrawUtil.wrapText(Settings.smallFont, papers[i].tag, '\n',
                    Settings.screenWidth - 26);
        }
        hintText = "Pressione a tecla esquerda ou as teclas numéricas para criar um novo papel.";
        hintLines = new String[1];
        for (int i = 0; i < hintLines.length; i++) {
            hintLines = UiDrawUtil.wrapText(Settings.smallFont, hintText, '\n',
                    Settings.screenWidth - 26);
        }

        //slots
        for (int i = 0; i < 4; i++) {
            // Reuses the slot hit boxes created in loadContent, which must have run first. Their id
            // indexes are kept.
            this.buttons[i].x = xPositions[i] - (24 >> 1) - 1;
            this.buttons[i].y = Settings.screenHeight < 300 ? yPositions[i] - (80 >> 1) : 86;
            this.buttons[i].width = 24 + 2;
            this.buttons[i].height = 65;
        }
        //scroll up
        this.buttons[4] = new HitArea();
        this.buttons[4].x = Settings.drawX - 4;
        this.buttons[4].y = (((Settings.screenHeight - 38) / 5) * 3) + 24;
        this.buttons[4].width = 8;
        this.buttons[4].height = 8;
        this.buttons[4].id = 2008;
        //scroll down
        this.buttons[5] = new HitArea();
        this.buttons[5].x = Settings.drawX - 4;
        this.buttons[5].y = Settings.screenHeight - 30;
        this.buttons[5].width = 8;
        this.buttons[5].height = 8;
        this.buttons[5].id = 2009;
    }
}
