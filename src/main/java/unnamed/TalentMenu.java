/*
 * Shows a talent tree of up to 32 positions laid out as 8 rows by 4 columns, where position = row
 * * 4 + column. Mode 1 shows the player's own talents from GameState.quickSlots, and mode 2 shows
 * a given array for viewing. loadTalents and refreshTalents copy the talent data, link each
 * prerequisite to its dependent through hit, and build effects lists. The selection index, scroll
 * row and hit areas then drive render, handleKey and drawSprite. Learning a point raises atk
 * locally and counts it in addTalent by position until ok sends the batch or the talents are
 * reloaded. Menu and dialog choices come back through addLayer, and several actions send requests
 * through GameLauncher.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Each constructor stores itself in the static instance returned by getInstance, so only the most
 * recently built menu is reachable that way. The key handlers keep selection and scrolling in
 * step: after selectedSlot changes they call computeSelectedRow, set scrollOffset and rebuild the
 * hit areas, in that order.
 */
public final class TalentMenu implements GameScreen {

    // 菜单模式：1 自己的天赋，2 查看
    private byte mode = 0;

    // 天赋数据
    private ItemData2[] talents;

    // 当前选中的天赋在 talents 数组中的索引
    private byte selectedSlot = 0;

    // 坐标
    private int startContentX = 45;
    /**
     * Left x of each of the four grid columns, indexed by position % 4; set in the constructors
     * and again in onPointer.
     */
    private int[] columnX = new int[4];
    /**
     * Top y of each of the eight grid rows, indexed by position / 4: 64, 94, and so on up to 274,
     * before scrolling and centring are applied.
     */
    private int[] rowY = new int[8];

    // 是否有关联天赋
    private boolean hasPreSkill;
    /**
     * hasPreSkill and hasPostSkill are recomputed for each talent inside render and only serve as
     * arguments to drawTalent.
     */
    private boolean hasPostSkill;

    // 滚动当前行
    private int currentRow = 0;

    // 关联天赋的最高位置
    private byte maxTalentSlot = 0;

    // 关联天赋的最低位置
    private byte minTalentSlot = 32;

    // 滚动像素的偏移量
    private int scrollOffset = 0;

    // 天赋加点，下标为天赋的位置
    private int[] addTalent = new int[32];

    // 是否保存
    private boolean saveState = false;

    // 单例
    private static TalentMenu instance;

    // 可使用的天赋点数
    private int freePoints;

    // 天赋数量
    private int itemsCount;

    // 选中框的坐标偏移
    private int blink = 0;

    // 选中框频率1:2
    private int blinkRate = 0;

    // 帮助状态
    private int hintScroll;

    // 页面标题
    private String pageTitle = "";

    /**
     * Rebuilt by layoutButtons: one area per non-null talent in array order, followed by page up,
     * page down and scrollbar areas with ids 200, 201 and 202.
     */
    private HitArea[] buttons = null;

    // 标题
    public static String titleText = "";

    // 查看模式下请求使用的编号
    public static long targetId = 0;

    /**
     * Own-talent view with the same layout as the other constructor; GameState.getInstance() is
     * called before quickSlots is read. On a 240-pixel-wide screen columnX becomes 28, 63, 126 and
     * 194; on a 176-pixel screen startContentX drops to 35 and columnX becomes 18, 53, 89 and 130.
     */
    public TalentMenu() {
        mode = 1;

        if(Settings.screenWidth <= 176) {
            startContentX = 35;
        }

        columnX[0] = startContentX - 17;
        columnX[1] = startContentX + 18;
        columnX[2] = (Settings.screenWidth + startContentX - 4) / 2 - 14;
        columnX[3] = Settings.screenWidth - 46;

        for(int i = 0; i < rowY.length; i++) {
            rowY[i] = 0 + i * 30 + 60 + 4;
        }

        instance = this;
        GameState.getInstance();
        loadTalents(GameState.quickSlots);
    }

    /**
     * View mode for a given talent array, with name shown as the page title; titleText and
     * targetId are static and are read as they stand when drawing and sending.
     */
    public TalentMenu(ItemData2[] talentData, String name) {
        mode = 2;

        pageTitle = name;

        if(Settings.screenWidth <= 176) {
            startContentX = 35;
        }

        columnX[0] = startContentX - 17;
        columnX[1] = startContentX + 18;
        columnX[2] = (Settings.screenWidth + startContentX - 4) / 2 - 14;
        columnX[3] = Settings.screenWidth - 46;

        for(int i = 0; i < rowY.length; i++) {
            rowY[i] = 0 + i * 30 + 60 + 4;
        }

        instance = this;
            // loadTalents copies the listed fields into new objects, so later changes to the
            // entries of talentData do not reach this menu.
            loadTalents(talentData);
    }

    // 按钮响应
    public final void handleKey(int key) {

    	// Key codes are compared as raw values; each direction accepts one negative code and one
    	// or two digit codes, and 53 sends the request in either mode.
    	int keyCode = key;

        // 返回/索引键
        if (keyCode == -7) {
            // Leaving mode 1 with unsaved points, meaning any nonzero addTalent entry, asks
            // through an OptionDialog whose answer comes back to addLayer; otherwise the menu
            // closes at once. View mode always closes.
            if (mode == 1) {
                boolean flag = false;
                for (int fidIndex = 0; fidIndex < addTalent.length; fidIndex++) {
                    if (addTalent[fidIndex] != 0) {
                        flag = true;
                        break;
                    }
                }
                // 返回时询问是否保存
                if (flag) {
                    saveState = false;
                    OptionDialog optionDialog = new OptionDialog(null, "Você quer salvar o talento acrescentado?", MenuCatalog.buildDetermineMenu());
                    optionDialog.setListener(this);
                    GameCanvas.getInstance().pushPanel(optionDialog);
                } else {
                    closeMenu();
                    return;
                }
            } else {
                closeMenu();
                return;
            }
        } else if (keyCode == -6 || keyCode == -5) {
            if (mode == 1) {
                openPopupMenu();
            } else {
                sendTalentRequest();
            }
        } else if (keyCode == -3 || keyCode == 52) {
            // 向左
            int indexNeighbor = getSelectedTalent().mark;
            int moveStep = 1;
            // At the lowest occupied position or below, selection wraps to the highest occupied position.
            // maxTalentSlot is the largest mark seen, so that scan finds a talent at once.
            if (indexNeighbor <= minTalentSlot) {
                int position = maxTalentSlot;
                while (findByPosition(position) == null) {
                    position--;
                }
                selectedSlot = (byte) indexOfPosition(position);
                computeSelectedRow();

            } else {
                // Otherwise step back one position at a time, across row ends, until an occupied
                // one is found; minTalentSlot is occupied, so the scan stops there at the latest.
                // Example: from position 6 with 5 empty and 4 occupied, the selection moves to 4.
                indexNeighbor -= moveStep;
                while (findByPosition(indexNeighbor) == null) {
                    indexNeighbor -= moveStep;
                }
                selectedSlot = (byte) indexOfPosition(indexNeighbor);
                computeSelectedRow();
            }
            // Scroll follows the selected row: computeSelectedRow set currentRow, and each row is
            // 30 pixels tall.
            scrollOffset = currentRow * 30;
            layoutButtons();
        } else if (keyCode == -4 || keyCode == 54) {
            // 向右
            int indexNeighbor = getSelectedTalent().mark;
            // Right mirrors left: at or past maxTalentSlot it wraps to the lowest occupied
            // position by scanning up from 0; otherwise it steps forward to the next occupied
            // position, bounded by maxTalentSlot.
            if (indexNeighbor >= maxTalentSlot) {
                int position = 0;
                while (findByPosition(position) == null) {
                    position++;
                }
                selectedSlot = (byte) indexOfPosition(position);
                computeSelectedRow();
            } else {
                indexNeighbor++;
                while (findByPosition(indexNeighbor) == null) {
                    indexNeighbor++;
                }
                selectedSlot = (byte) indexOfPosition(indexNeighbor);
                computeSelectedRow();
            }
            scrollOffset = currentRow * 30;
            layoutButtons();
        } else if (keyCode == -1 || keyCode == 50 || keyCode == 49) {

            // 向上
            int indexNeighbor = selectedSlot;

            // Up and down move within the same column in steps of 4. From the top row no move is
            // possible, and the method returns without touching the scroll.
            if (talents[selectedSlot].mark - 4 < 0) {
                return;
            }

            int movedY = 4;

            // indexNeighbor here is the array index of the selection, not its position. The gap
            // grows by 4 until an occupied position is found; if the scan passes above row 0 the
            // selection and scroll stay unchanged. Example: from position 13 with 9 empty and 5
            // occupied, the selection moves to 5.
            for (;;) {
                if (findByPosition(talents[indexNeighbor].mark - movedY) == null) {
                    if (talents[indexNeighbor].mark - movedY < 0) {
                        selectedSlot = (byte) indexNeighbor;
                        return;
                    }
                    movedY += 4;
                    continue;
                }
                break;
            }
            selectedSlot = (byte) indexOfPosition(findByPosition(talents[indexNeighbor].mark - movedY).mark);
            // 计算当前在第几栏
            computeSelectedRow();
            // 将天赋选中框放到中心位置
            scrollOffset = currentRow * 30;
            layoutButtons();
        } else if (keyCode == -2 || keyCode == 56 || keyCode == 51) {

            // 向下
            int indexNeighbor = talents[selectedSlot].mark;

            // Down keeps indexNeighbor as a position. From row 7, positions 28 to 31, nothing
            // happens; otherwise empty positions 4 apart are skipped, and running past 31 leaves
            // the selection on the current talent without rescrolling.
            int movedY = 4;

            if (talents[selectedSlot].mark + 4 >= 32) {
                return;
            }

            for (;;) {
                if (findByPosition(indexNeighbor + movedY) == null) {
                    if (indexNeighbor + movedY >= 32) {
                        selectedSlot = (byte) indexOfPosition(indexNeighbor);
                        return;
                    }
                    movedY += 4;
                    continue;
                }
                break;
            }
            selectedSlot = (byte) indexOfPosition(indexNeighbor + movedY);
            // 计算当前在第几栏
            computeSelectedRow();
            // 将天赋选中框放到中心位置
            scrollOffset = currentRow * 30;
            layoutButtons();
        } else if (keyCode == 53) {
            sendTalentRequest();
        }
    }

    // 计算选中天赋所在行需要滚动的行数
    private void computeSelectedRow() {
        // 选中行
        int column = getSelectedTalent().mark / 4;

        // Rows whose buttons fit above the bottom limit (y + 27 within screenHeight - 38) get 0;
        // each row past it gets 1, 2, 3 in order, the number of rows to scroll for it to show.
        // Example: at screenHeight 208 the limit is 170, rows 0 to 2 fit, row 3 gets 1 and row 5
        // gets 3, so selecting row 5 gives scrollOffset 90.
        int[] curRowRecord = { 0, 0, 0, 0, 0, 0, 0, 0 };
        int orderRow = 1;
        for (int i = 0; i < curRowRecord.length; i++) {
            // 计算出当前栏的天赋按钮Y坐标
            int curY = 60 + i * 30;
            if (curY + 27 > Settings.screenHeight - 18 - 20) {
                // 超出最低行, 记录这一行为第几行
                curRowRecord[i] = orderRow;
                orderRow++;
            }
        }

        // column holds the selected row, position / 4; each case copies that row's entry, and a
        // row outside 0 to 7 leaves currentRow unchanged.
        switch (column) {
        case 0:
            currentRow = curRowRecord[0];
            break;
        case 1:
            currentRow = curRowRecord[1];
            break;
        case 2:
            currentRow = curRowRecord[2];
            break;
        case 3:
            currentRow = curRowRecord[3];
            break;
        case 4:
            currentRow = curRowRecord[4];
            break;
        case 5:
            currentRow = curRowRecord[5];
            break;
        case 6:
            currentRow = curRowRecord[6];
            break;
        case 7:
            currentRow = curRowRecord[7];
            break;
        }

    }

    /**
     * Marks the talent with this id active by setting locked; the id must be present, since
     * findById returns null for an unknown one.
     */
    private void activateTalent(int skillId){
        ItemData2 cur = findById(skillId);
        if(!cur.locked) {
            cur.locked = true;
        }
    }

    /**
     * Drops the talent array and pops this panel; unsaved addTalent entries are not sent.
     */
    private void closeMenu(){
        talents = null;
        GameCanvas.getInstance().popPanel();
    }

    // 渲染天赋面板
    public final void render(Graphics g) {
        // The header, scrollbar, talents and selection frame draw inside one try block; an
        // exception there silently skips the rest of that content, while the bottom bar and hint
        // strip below still draw.
        GameCanvas.drawBackground(g);
        // 异常捕捉
        try {
            int startY = 50;
        	// Mode 1 shows GameState.statusMessage as the header and the free point count after
        	// the title text; view mode shows titleText and pageTitle instead. The header colour
        	// is read at nameColors[cursor.colorIndex - 1], so colorIndex is expected to be at
        	// least 1.
        	if(mode == 1) {
        		GameCanvas.drawHeaderColored(g, GameState.statusMessage,
        				GameState.nameColors[GameState.cursor.colorIndex
        						- 1].power);
        		UiDrawUtil.drawShadowText(g, "não atribuído pontos de talento",
						Settings.screenWidth / 2, 30,
						0xF2AD4D, 0x392305, 1 | 16);
        		// The count's x is the centred title's left edge plus the width of a measuring
        		// string, so its offset depends on the digit count: one digit adds 3 pixels, two
        		// digits none, and three or more use a shorter measuring string.
        		if(freePoints < 10) {
        			UiDrawUtil.drawColoredText(g, freePoints
        					+ "",
        					Settings.screenWidth
        							/ 2
        							- UiDrawUtil.measureWidth(
        									Settings.smallFont,
        									"não atribuído pontos de talento") / 2
        							+ UiDrawUtil
        									.measureWidth(Settings.smallFont,
        											"Um talento não atribuído") + 3,
        					30, 0xffffff, 20, true);
        		} else if (freePoints < 100) {
        			UiDrawUtil.drawColoredText(g, freePoints
							+ "",
							Settings.screenWidth
									/ 2
									- UiDrawUtil.measureWidth(
											Settings.smallFont,
											"não atribuído pontos de talento") / 2
									+ UiDrawUtil
											.measureWidth(Settings.smallFont,
													"Um talento não atribuído"),
							30, 0xffffff, 20, true);
        		} else {
        			UiDrawUtil.drawColoredText(g, freePoints
        					+ "",
        					Settings.screenWidth
        							/ 2
        							- UiDrawUtil.measureWidth(
        									Settings.smallFont,
        									"não atribuído pontos de talento") / 2
        							+ UiDrawUtil
        									.measureWidth(Settings.smallFont,
        											"Talento não atribuído"), 30,
        							0xffffff, 20, true);
        		}
        	} else {
        		GameCanvas.drawHeaderColored(g, titleText, GameState.nameColors[GameState.cursor.colorIndex
        		      						- 1].power);
                UiDrawUtil.drawShadowText(g, pageTitle,
                      Settings.screenWidth / 2, 30,
                      0xF2AD4D, 0x392305, 1 | 16);
        	}


            // 画滚动条

            int templateX = Settings.screenWidth - 11;
            int templateY = startY;
            int templateSize = Settings.screenHeight - 60 - 20;

            // The scrollbar tracks the selected row, not currentRow. Eight rows share the movable
            // height, the thumb is that height divided by eight rounded up (at least 2), and it
            // starts 5 pixels below the track top. Example: at screenHeight 208 the track is 128
            // tall, movable 118, thumb 15; row 3 puts the thumb top at 50 + 5 + 354 / 8 = 99.
            int rowCount = 8;

            int movableHeight = templateSize - 10;
            int curRow = getSelectedRow();

            if(curRow > rowCount - 1){ curRow = rowCount - 1;}
            else if(curRow < 0){ curRow = 0;}

            // 滚动条高度
            int drawHeight = movableHeight/rowCount
                    + ((movableHeight % rowCount == 0) ? 0 : 1);
            if(drawHeight < 2){ drawHeight = 2;}
            g.setColor(0x041B17);
            g.fillRect(templateX, templateY, 7, templateSize);
            // 实心
            g.setColor(0x17201D);
            g.fillRect(templateX + 1, templateY + 1, 6,
                    templateSize - 1);
            // 滚动条
            templateY += 5 + (movableHeight) * curRow / rowCount;
            g.setColor(0x6D807A);
            g.fillRect(templateX + 1, templateY, 5, drawHeight);

            g.setColor(0x34443E);
            g.fillRect(templateX + 2, templateY + 1, 4, drawHeight - 1);

            g.setColor(0x17201D);
            g.fillRect(templateX + 2, templateY + 1, 3, drawHeight - 2);

            // Cap images are drawn just above and just below the thumb.
            MediaCache.getInstance().drawImageTemp(g, "/ui/a/0.png", templateX + 1,
                    templateY - 1, Graphics.LEFT | Graphics.BOTTOM);
            MediaCache.getInstance().drawImageTemp(g, "/ui/a/1.png", templateX + 1,
                    templateY + drawHeight + 1, Graphics.LEFT | Graphics.TOP);

            // 向上指示
            if(currentRow != 0) {
                // The up arrow shows whenever the view is scrolled and the down arrow whenever the
                // selection is not in row 7; both shift by blink pixels.
                MediaCache.getInstance().drawImageTemp(g,"/ui/2.png",
                        Settings.screenWidth / 2, startY
                                + 15 - blink, Graphics.HCENTER| Graphics.BOTTOM);
            }

            // 绘制向下指示
            if(getSelectedRow() != 7) {
                MediaCache.getInstance().drawImageTemp(g,"/ui/3.png",
                        Settings.screenWidth / 2, Settings.screenHeight - 38
                                + 3 + blink, Graphics.HCENTER| Graphics.TOP);
            }

            // blink toggles between 0 and 2 on every second render, as blinkRate counts 0 then 1
            // before resetting.
            if(blinkRate >= 1) {
                if(blink == 0) {
                    blink = 2;
                } else {
                    blink = 0;
                }
                blinkRate = 0;
            } else {
                blinkRate++;
            }

            // ry is the centring margin added to every row y; scrollOffset is re-derived from
            // currentRow so the drawing matches the last computed row.
            int ry = computeScrollOffset();

            scrollOffset = currentRow * 30;

            // 绘制天赋
            for (int j = 0; j < talents.length; j++) {

                if(talents[j] == null){ continue;}

                // atk and def are added together as the talent's level and sizeY is its cap; sizeX
                // is the id and spd the icon number.
                int talentId = talents[j].sizeX;
                int curPoint = talents[j].atk;
                int ptp = talents[j].def;
                int cap = talents[j].sizeY;
                hasPreSkill = false;
                hasPostSkill = false;
                // An effects array, even an empty one, marks the talent as having followers; a
                // prerequisite counts only when its id is present in this menu.
                if(talents[j].effects != null){
                    hasPostSkill = true;
                }

                if(talents[j].dur != 0){

                    ItemData2 preSkill = findById(talents[j].dur);
                    if(preSkill != null){
                        hasPreSkill = true;
                    }

                }

                // The y passed is the unscrolled row y plus the margin; drawTalent subtracts
                // scrollOffset itself.
                drawTalent(g, talentId, columnX[talents[j].mark % 4], rowY[talents[j].mark / 4] + ry,
                        curPoint, ptp, cap, hasPostSkill, hasPreSkill, talents[j].spd);
            }

            // The sprite copy gets its two palettes only while it has no images, so repeated
            // renders do not add them again. If loadSpriteCopy returns null, getFrame throws and
            // the try block ends the drawing.
            AeffAnimation dp = MediaCache.getInstance().loadSpriteCopy(TalentMenu.BUTTON_SELECT_BG_SPRITE, null, false);
            if(dp != null && dp.getImageCount() == 0){
                dp.addImage(MediaCache.getInstance().loadPalette(TalentMenu.BUTTON_SELECT_BG_PALETTE, false));
                dp.addImage(MediaCache.getInstance().loadPalette(TalentMenu.BUTTON_SELECT_BG_PALETTE2, false));
            }
        		// 绘制选中框
            RingBuffer ba = dp.getFrame(0);
            // The frame sits 9 pixels into the selected button with the same scroll and margin as
            // the button; advance is called once per render.
            dp.drawFrame(g, columnX[getSelectedTalent().mark % 4] + 9, rowY[getSelectedTalent().mark / 4] + 9
                    - scrollOffset + computeScrollOffset(), ba);
            ba.advance();
            // The clip is reset to the full screen so later drawing is not limited by any clip
            // left from the content.
            g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);

        } catch (Exception e) {
        }
        GameCanvas.drawBottomBar(g);
        // 显示菜单提示
        if (GameCanvas.getInstance().peekTop() instanceof TalentMenu) {
            // The hint strip only draws while this menu is the top panel, so it is hidden under
            // the popup and dialogs; its returned scroll state is kept for the next frame.
            hintScroll = UiDrawUtil.drawDigitStrip(g, Settings.zeroOneBytes, 26,
                    Settings.screenHeight - 15 + 3, Settings.screenWidth - 52, hintScroll);
        }
    }

    /**
     * @param curY is is a absolute Y
     */
    private void drawTalent(Graphics g, int id, int curX, int curY, int lv, int plus,
    		int maxLv, boolean hasNext, boolean hasPre, int icon){
        // After subtracting scrollOffset, a button whose lower part (y + 24) passes screenHeight -
        // 38 or whose top is above 60 is not drawn at all, connectors included.
        curY -= scrollOffset;
        if ((curY + 27 - 3) > Settings.screenHeight - 18 - 20) {
            // 不绘制出这块区域
            return;
        } else if (curY < 60) {
            // 不绘制出这块区域
            return;
        }

        // The talent is found again by id; h_skill is whatever sits in column 0 of the same row
        // and is used for the row unlock rule.
        ItemData2 cd = findById(id);

        if(cd == null){ return;}

        // 当前栏的首个技能
        ItemData2 h_skill = findByPosition((cd.mark / 4) * 4);
        ItemData2 preSkill = findById(cd.dur);

        // 水平连接
        if (hasNext) {

            // 满级即断开
            boolean isLeft = (lv + plus) < maxLv;

            // isLeft is true while the talent is below its cap and selects the grey connector
            // colours; a full talent draws the coloured set. A 15-pixel vertical link goes down
            // when position mark + 4 is occupied.
            if (findByPosition(cd.mark + 4) != null) {
                drawConnector(g, curX + 8, curY + 16, 15, (byte) 1, isLeft);
            }
            // 查找本行最右侧的天赋
            int i = 3;
            // The horizontal link runs to the first occupied position found scanning mark + 3 down
            // to mark; the talent itself ends the scan, giving a zero-length line when nothing is
            // found before it.
            ItemData2 side = null;
            while(side == null) {

                side = findByPosition(cd.mark + i);
                i--;
            }
            drawConnector(g, curX + 8, curY + 8, columnX[side.mark % 4] - curX, (byte) 0,
                    isLeft);
        }

        // 是否存在前置
        if (hasPre) {

            if(preSkill != null){

                // The prerequisite bar runs from 18 pixels below the prerequisite's row down to 9
                // pixels above this row. When the prerequisite's row has scrolled above the first
                // row's slot, the start is clamped to that slot so the bar begins at the top of
                // the grid; drawBar skips negative lengths.
                int cutY = rowY[cd.mark / 4] + computeScrollOffset();
                int cutHeight = cutY - 9;
                int cuty = rowY[(preSkill.mark / 4)] + computeScrollOffset() + 18;
                int cuth = cuty - scrollOffset;
                int baseHeight = rowY[0]  + computeScrollOffset();
                if(cuth < baseHeight - 9) {
                    drawBar(g, curX + 9 - 3, baseHeight - 9, cutHeight - scrollOffset
                            - (baseHeight - 9));
                } else {
                    drawBar(g, curX + 9 - 3, cuty - scrollOffset, cutHeight - cuty);
                }

                // The marker image sits centred above the button, where the bar ends.
                MediaCache.getInstance().drawImageTemp(g,"/ui/1.png", curX + 9, curY - 8,
                        Graphics.HCENTER| Graphics.TOP);
            }
        }
        // 绘制技能本身
        boolean canActive = false;
        // canActive only chooses the last drawImage flag for the icon. A talent with followers
        // needs any level; any other needs a level and a full first talent in its row, and with a
        // prerequisite its level may not exceed the prerequisite's. Example: prerequisite at 2,
        // this at 2 passes; at 3 it fails.
        if (hasNext) {
            canActive = ((lv + plus) > 0);
        } else {
            if(cd.dur == 0) {
                if((lv + plus) > 0) {
                    // 本行首个天赋满级为激活条件
                    if((h_skill.atk + h_skill.def) == h_skill.sizeY) {
                        canActive = true;
                    }
                }
            } else {
                if ((lv + plus) > 0) {
                    // 本行首个天赋满级为激活条件
                    if ((h_skill.atk + h_skill.def) == h_skill.sizeY) {
                        if ((cd.def + cd.atk) <= (preSkill.atk + preSkill.def)) {
                            canActive = true;
                        }
                    }
                }
            }
        }

        // The button background follows locked, which handleTouchEvent treats as the active flag,
        // not canActive.
        if(cd.locked) {
            MediaCache.getInstance().drawImageTemp(g,BUTTON_ENABLE, curX, curY, 0);
        } else {
            MediaCache.getInstance().drawImageTemp(g,BUTTON_DISABLE, curX, curY, 0);
        }

        // 绘制图标 icon
        if(canActive) {
            MediaCache.getInstance().drawImage(g, "/t/"+icon+".png", curX + 3, curY + 3,
                    0, false);
        } else {
        	MediaCache.getInstance().drawImage(g, "/t/"+icon+".png", curX + 3, curY + 3,
                    0, true);
        }

        // 绘制等级
        if(hasNext) {
            // With followers the level number goes 3 pixels per digit from the left; otherwise it
            // is right-aligned at 4 pixels per digit. Example: level 12 is drawn at curX + 5 with
            // followers and at curX + 7 without.
            GameCanvas.drawNumber(g, "/ui/n/8.png", (long) (lv + plus), 5, curX + 3
                    * ((lv + plus) + "").length() - 1, curY + 9, -1, 0);
        } else {

            GameCanvas.drawNumber(g,"/ui/n/8.png",
                    (long) (lv + plus), 5, curX + 16 - 4 * ((lv + plus) + "").length()
                            - 1, curY + 9, -1, 0);
        }

    }

    // 获取当前选中天赋栏
    private int getSelectedRow() {
        // Row of the selection, position / 4, from 0 to 7.
        return talents[selectedSlot].mark / 4;
    }


    /**
     * 根据技能ID获取天赋
     * @param id
     * @return
     */
    private ItemData2 findById(int id){
        // Linear scan skipping null entries; the first talent with this id wins, and null means
        // none.
        for(int i = 0; i < talents.length; i++){
            if(talents[i] == null){ continue;}
            if(talents[i].sizeX == id){
                return talents[i];
            }
        }
        return null;
    }

    // 根据位置获取天赋
    private ItemData2 findByPosition(int mark){

        // Same scan by position; the navigation loops rely on its null to skip empty positions.
        for(int i = 0; i < talents.length; i++){
            if(talents[i] == null){ continue;}
            if(talents[i].mark == mark){
                return talents[i];
            }
        }

        return null;
    }

    // 根据位置获取index
    private int indexOfPosition(int mark){

        // Returns the array index for a position, or 0 when none matches, which looks the same as
        // a real match at index 0.
        for(int i = 0; i < talents.length; i++){
            if(talents[i] == null){ continue;}
            if(talents[i].mark == mark){
                return i;
            }
        }

        return 0;
    }

    /**
     * Button background for a talent with locked set; BUTTON_DISABLE is used otherwise.
     */
    private static final String BUTTON_ENABLE = "/t/9.png";

    private static final String BUTTON_DISABLE = "/t/8.png";

    /**
     * Selection frame sprite, with the two palettes below attached on first use in render.
     */
    private static final String BUTTON_SELECT_BG_SPRITE = "/kuang/0.aef";

    private static final String BUTTON_SELECT_BG_PALETTE = "/kuang/0.pwd";

    private static final String BUTTON_SELECT_BG_PALETTE2 = "/kuang/1.pwd";

    /**
     * Draw linked line.
     *
     * @param g
     *            Graphics instance.
     * @param q
     *            The first pixel's X position.
     * @param y
     *            The first pixel's Y position.
     * @param d
     *            The length of line.
     * @param type
     *            Orientation: horizontal - 0 , vertical - 1
     */

    private static void drawConnector(Graphics g, int q, int y, int d, byte type, boolean isActive) {

        // isActive false gives the coloured set and true the grey set; q is the start x.
        int mainColor;
        int core;
        int borderColor;
        if (!isActive) {
            mainColor = 0x3FC0B0;
            core = 0x7FD8DF;
            borderColor = 0x05201B;
        } else {
            mainColor = 0x4C5554;
            core = 0x767D7D;
            borderColor = 0x2C2D33;
        }

        g.setColor(mainColor);

        // Each line is four pixels thick. Horizontal: main at y, core at y - 1, borders at y - 2
        // and y + 1; vertical uses main at q, core at q + 1, borders at q + 2 and q - 1. drawLine
        // includes both ends, so length d covers d + 1 pixels.
        if (type == (byte) 0) {
            g.drawLine(q, y, q + d, y);
            g.setColor(core);
            g.drawLine(q, y - 1, q + d, y - 1);
            g.setColor(borderColor);
            g.drawLine(q, y - 2, q + d, y - 2);
            g.drawLine(q, y + 1, q + d, y + 1);
        } else {
            g.drawLine(q, y, q, y + d);
            g.setColor(core);
            g.drawLine(q + 1, y, q + 1, y + d);
            g.setColor(borderColor);
            g.drawLine(q + 2, y, q + 2, y + d);
            g.drawLine(q - 1, y, q - 1, y + d);
        }

    }

    /**
     * Draws the seven-pixel-wide prerequisite bar from y down d pixels; a negative d draws
     * nothing, and the fill uses d + 1 rows to match the inclusive end of drawLine.
     */
    private static void drawBar(Graphics g, int q, int y, int d){

        if(d < 0) return;

        g.setColor(0xE0D12F);
        g.drawLine(q, y, q, y + d);
        g.drawLine(q + 6, y, q + 6, y + d);

        g.setColor(0xCE4400);
        g.drawLine(q + 1, y, q + 1, y + d);
        g.drawLine(q + 5, y, q + 5, y + d);
        g.setColor(0xDD6D65);
        g.fillRect(q + 2, y, 2, d + 1);
        g.setColor(0xDF7F82);
        g.drawLine(q + 4, y, q + 4, y + d);
    }

    // 发送选中天赋的请求
    private void sendTalentRequest(){

        // Sends a leading long (the server time in mode 1, targetId in view mode), then the
        // selected talent's id and its level atk + def; the two numbers given to GameLauncher are
        // used as they stand.
        ItemData2 sk = getSelectedTalent();

        long pid;
        if (mode == 1) {
            GameState.getInstance();
            pid = GameState.getServerTime();
        } else {
            pid = targetId;
        }

        GameLauncher out = new GameLauncher(3504, 3505);
        out.setLong(pid);
        out.setInt(sk.sizeX);
        out.setInt(sk.atk + sk.def);
        out.start();
    }

    // 从缓存刷新天赋数据
    public final void refreshTalents(){

        // Each talent found in GameState.itemCacheByLevel under its id is replaced by a fresh copy
        // of the listed fields; talents missing from the cache keep their old objects with their
        // old hit and effects.
        ItemData2 tmp;

        for(int i = 0; i < talents.length; i++){

            if(talents[i] == null){ continue;}
            tmp = (ItemData2) GameState.itemCacheByLevel.get(new Integer(talents[i].sizeX));
            if(tmp == null){ continue;}

            talents[i] = new ItemData2();
            talents[i].name = tmp.name;
            talents[i].sizeX = tmp.sizeX;
            talents[i].sizeY = tmp.sizeY;
            talents[i].dur = tmp.dur;
            talents[i].locked = tmp.locked;
            talents[i].atk = tmp.atk;
            talents[i].def = tmp.def;
            talents[i].color = tmp.color;
            talents[i].mark = tmp.mark;
            talents[i].spd = tmp.spd;
        }

        // Prerequisite links and the position range are recomputed as in loadTalents;
        // maxTalentSlot and minTalentSlot are compared against the values already held, not reset
        // first.
        for (int i = 0; i < talents.length; i++) {
            if (talents[i] == null) { continue; }
            if (talents[i].dur != 0) {
                // 设置前置
                int preId = talents[i].dur;
                if (findById(preId) != null) {
                    findById(preId).hit = talents[i].sizeX;
                }
            }
            // 记录关联天赋的最大、最小位置
            if (talents[i].mark > maxTalentSlot) {
                maxTalentSlot = talents[i].mark;
            }
            if (talents[i].mark < minTalentSlot) {
                minTalentSlot = talents[i].mark;
            }

        }

        // effects is rebuilt for talents with color 0, as in loadTalents.
        for(int i = 0; i < talents.length; i++){

            if(talents[i] == null || talents[i].color != 0){ continue;}

            int pCount = 0;
            for(int ix = 1; ix < 5; ix++){
                if(findByPosition(talents[i].mark + ix) == null){ continue;}

                pCount++;
            }

            int[] outC = new int[pCount];
            int ys = 0;

            for(int ix = 1; ix < 5; ix++){
                if(findByPosition(talents[i].mark + ix) == null){ continue;}

                outC[ys] = findByPosition(talents[i].mark + ix).mark;
                ys++;
            }

            talents[i].effects = outC;

        }

        // Free points and the selection are reset and unsaved additions dropped; itemsCount and
        // the hit areas keep their values from loadTalents.
        freePoints = GameState.selectedIndex;

        selectedSlot = (byte) indexOfPosition(minTalentSlot);

        // 重置加点
        addTalent = new int[32];

    }

    // 天赋
    private void loadTalents(ItemData2[] data) {
        try {

            // Each non-null entry is copied field by field into a new object, so hit and effects
            // start empty and are rebuilt below; null entries stay null and every loop skips them.
            // A null data array throws inside the try and is swallowed, leaving talents as it was.
            talents = new ItemData2[data.length];
            for (int i = 0; i < talents.length; i++) {
            	if(data[i]==null) {
            		continue;
            	}
                talents[i] = new ItemData2();
                talents[i].name = data[i].name;
                talents[i].sizeX = data[i].sizeX;
                talents[i].sizeY = data[i].sizeY;
                talents[i].dur = data[i].dur;
                talents[i].locked = data[i].locked;
                talents[i].atk = data[i].atk;
                talents[i].def = data[i].def;
                talents[i].color = data[i].color;
                talents[i].mark = data[i].mark;
                talents[i].spd = data[i].spd;
            }

            for (int i = 0; i < talents.length; i++) {
                if (talents[i] == null) { continue; }

                itemsCount++;

                // dur is the prerequisite's id; the prerequisite's hit is set to this talent's id
                // so learning it can unlock this one. If several talents name the same
                // prerequisite, the last in array order wins.
                if (talents[i].dur != 0) {
                    // 设置前置
                    int preId = talents[i].dur;
                    if (findById(preId) != null) {
                        findById(preId).hit = talents[i].sizeX;
                    }
                }
                // 记录关联天赋的最大、最小位置
                if (talents[i].mark > maxTalentSlot) {
                    // maxTalentSlot and minTalentSlot bound the occupied positions for left and
                    // right wrapping; with their start values 0 and 32, an empty array leaves min
                    // at 32.
                    maxTalentSlot = talents[i].mark;
                }
                if (talents[i].mark < minTalentSlot) {
                    minTalentSlot = talents[i].mark;
                }

            }

            // Talents with color 0 get effects: the occupied positions among mark + 1 to mark + 4,
            // collected in two passes so the array is sized exactly. Example: a talent at 4 with
            // only 5 and 8 occupied nearby gets {5, 8}. An empty result is still a non-null array,
            // which render treats as having followers.
            for(int i = 0; i < talents.length; i++){

                if(talents[i] == null || talents[i].color != 0){ continue;}

                int pCount = 0;
                for(int ix = 1; ix < 5; ix++){
                    if(findByPosition(talents[i].mark + ix) == null){ continue;}

                    pCount++;
                }

                int[] outC = new int[pCount];
                int ys = 0;

                for(int ix = 1; ix < 5; ix++){
                    if(findByPosition(talents[i].mark + ix) == null){ continue;}

                    outC[ys] = findByPosition(talents[i].mark + ix).mark;
                    ys++;
                }

                talents[i].effects = outC;

            }

            // freePoints starts from GameState.selectedIndex, and the selection starts on the
            // lowest occupied position.
            freePoints = GameState.selectedIndex;

            selectedSlot = (byte) indexOfPosition(minTalentSlot);

            // 重置加点
            addTalent = new int[32];

            // 创建按钮
            layoutButtons();

        } catch (Exception e) {}
    }

    /**
     * Most recently constructed menu, or null before any.
     */
    public static TalentMenu getInstance() {
        return instance;
    }

    private void layoutButtons(){

        // Sized for itemsCount talents plus three fixed areas, so itemsCount must equal the number
        // of non-null entries in talents for the talent loop and the fixed slots to line up.
        buttons = new HitArea[itemsCount + 3/* 上翻页、下翻页、滚动条 */];
        int i = 0;
        for(int c = 0; c < talents.length; c++){
            if(talents[c] == null){ continue;}

            if(buttons[i] == null){
                buttons[i] = new HitArea();
            }

            int curX = columnX[talents[c].mark % 4];

            // The area uses the same scroll and margin as the drawn button. Buttons with top above
            // 60 or bottom past screenHeight - 27 are parked at -30, -30 so taps cannot reach
            // them; the 25-pixel box starts 5 pixels up and left of the button.
            int curY = rowY[talents[c].mark / 4]  - scrollOffset + computeScrollOffset();
            // 设置反馈矩形
            if((curY + 27) <= Settings.screenHeight - 27 && curY >= 60) {
                buttons[i].x = curX - 5;
                buttons[i].y = curY - 5;
            } else {
                buttons[i].x = -30;
                buttons[i].y = -30;
            }
            buttons[i].width = 25;
            buttons[i].height = 25;
            // id holds the talent id; drawSprite looks the talent up by it.
            buttons[i].id = talents[c].sizeX;
            i++;

        }

        // 存储作用按钮
        buttons[buttons.length - 3] = new HitArea();
        buttons[buttons.length - 2] = new HitArea();
        buttons[buttons.length - 1] = new HitArea();

        // 上翻页
        buttons[buttons.length - 3].x = Settings.screenWidth / 2 - 13;
        buttons[buttons.length - 3].y = (3 + 2 + 40);
        buttons[buttons.length - 3].width = 25;
        buttons[buttons.length - 3].height = 15;
        buttons[buttons.length - 3].id = 200;

        // 下翻页
        buttons[buttons.length - 2].x = Settings.screenWidth / 2 - 13;
        buttons[buttons.length - 2].y = (Settings.screenHeight - 18 - 22);
        buttons[buttons.length - 2].width = 25;
        buttons[buttons.length - 2].height = 15;
        buttons[buttons.length - 2].id = 201;

        // 滚动条
        buttons[buttons.length - 1].x = Settings.screenWidth - 15;
        buttons[buttons.length - 1].y = (3 + 2 + 40);
        buttons[buttons.length - 1].width = 10;
        buttons[buttons.length - 1].height = Settings.screenHeight - 60 - 10;
        buttons[buttons.length - 1].id = 202;
    }

    // 按钮区域点击
    public final void drawSprite(HitArea s, int curX, int curY) {
        // A talent area selects the talent on the first tap and acts on it on the second: action
        // menu in mode 1, request in view mode. Selecting by tap does not recompute the scroll or
        // the hit areas.
        ItemData2 sk = null;
        sk = findById(s.id);
            if(sk != null){
                if(getSelectedTalent() == sk){
                	if(mode == 1) {
                		openPopupMenu();
                    } else {
                        sendTalentRequest();
                    }
                } else {
                    setSelected(sk);
                }
            } else {
            	// Page up and page down reuse the up and down key handlers.
            	if(s.id == 200) {
            		// 上翻页
                    handleKey(-1);

            	} else if(s.id == 201) {
            		// 下翻页
                    handleKey(-2);
            	} else if(s.id == 202) {
            		try {
                        // The scrollbar strip is split into eight bands of (screenHeight - 70) / 8
                        // pixels from y 45; band k selects and scrolls to the talent at position
                        // 4k, column 0 of row k, if there is one. Band edges are exclusive, so a
                        // tap exactly on one does nothing. Example: at screenHeight 208 bands are
                        // 17 tall and y 80 falls in band 2, selecting position 8.
                        int itemY = Settings.screenHeight - 60 - 10;
            			int xch = (itemY / 8);
            			int cx = 45;
            			if(curY > cx + xch * 0 && curY < cx + xch * 1) {
            				// 第一行
            					sk = findByPosition(0);
            				    if(sk != null) {
            				    setSelected(sk);
        	    				// 计算当前在第几栏
        	    				computeSelectedRow();
        	    				// 将天赋选中框放到中心位置
        	    			    scrollOffset = currentRow * 30;
        	    				layoutButtons();
            				    }
            			} else if(curY > cx + xch * 1 && curY < cx + xch * 2) {
            				    sk = findByPosition(4);
            				    if(sk != null) {
        		            	setSelected(sk);
        	    				// 计算当前在第几栏
        	    				computeSelectedRow();
        	    				// 将天赋选中框放到中心位置
        	    			    scrollOffset = currentRow * 30;
        	    				layoutButtons();
            				    }
            			} else if(curY > cx + xch * 2 && curY < cx + xch * 3) {
            				    sk = findByPosition(8);
            				    if(sk != null) {
                                setSelected(sk);
            				// 计算当前在第几栏
            				computeSelectedRow();
            				// 将天赋选中框放到中心位置
            			    scrollOffset = currentRow * 30;
            				layoutButtons();
            				    }
            			} else if(curY > cx + xch * 3 && curY < cx + xch * 4) {
            				    sk = findByPosition(12);
            				    if(sk != null) {
            				setSelected(sk);
            				// 计算当前在第几栏
            				computeSelectedRow();
            				// 将天赋选中框放到中心位置
            			    scrollOffset = currentRow * 30;
            				layoutButtons();
            				    }
            			} else if(curY > cx + xch * 4 && curY < cx + xch * 5) {
            				    sk = findByPosition(16);
            				    if(sk != null) {
        				    setSelected(sk);
        				    // 计算当前在第几栏
        				    computeSelectedRow();
        				    // 将天赋选中框放到中心位置
        			        scrollOffset = currentRow * 30;
        				    layoutButtons();
            				    }
            			} else if(curY > cx + xch * 5 && curY < cx + xch * 6) {
            				    sk = findByPosition(20);
            				    if(sk != null) {
        				    setSelected(sk);
        				    // 计算当前在第几栏
        				    computeSelectedRow();
        				    // 将天赋选中框放到中心位置
        			        scrollOffset = currentRow * 30;
        				    layoutButtons();
            				    }
            			} else if(curY > cx + xch * 6 && curY < cx + xch * 7) {
            				    sk = findByPosition(24);
            				    if(sk != null) {
        				    setSelected(sk);
        				    // 计算当前在第几栏
        				    computeSelectedRow();
        				    // 将天赋选中框放到中心位置
        			        scrollOffset = currentRow * 30;
        				    layoutButtons();
            				    }
            			} else if(curY > cx + xch * 7 && curY < cx + xch * 8) {
            				    sk = findByPosition(28);
            				    if(sk != null) {
        				    setSelected(sk);
        				    // 计算当前在第几栏
        				    computeSelectedRow();
        				    // 将天赋选中框放到中心位置
        			        scrollOffset = currentRow * 30;
        				    layoutButtons();
            				    }
            			}
            		} catch(Throwable t) {
            			// Any throwable in the band handling ends the tap quietly.
            			return;
            		}
            	}
            }

    }

    /**
     * The array is replaced on each layoutButtons call, so a held reference goes stale after
     * scrolling.
     */
    public final HitArea[] getSprites() {
        return buttons;
    }

    /**
     * Per-frame state such as blink is advanced in render instead.
     */
    @Override
    public final void update() {
    }

    /**
     * Always reports active.
     */
    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void reset() {
        GameCanvas.getInstance().setLeftLabel("MENU");
        GameCanvas.getInstance().setRightLabel("");
    }


    private int computeScrollOffset(){

        // Finds the last row whose button fits above screenHeight - 38 (ymax stays 0 when none
        // fits) and returns half the space left below those rows, centring the visible rows. The
        // loop stops at the first row that fails. Example: at screenHeight 208 rows 0 to 2 fit,
        // giving (208 - 38 - 60 - 90 + 3) / 2 = 11.
        int ymax = 0;
        for(int i = 0; i < 8 && 60 + i * 30 + 27 <= Settings.screenHeight - 18 - 20; i++){
            ymax = i;
        }

        return (Settings.screenHeight - 18 - 20 - 60 - (ymax + 1) * 30 + 3) / 2;

    }

    // 获取当前选中的天赋
    private ItemData2 getSelectedTalent() {
        // selectedSlot is an array index into talents, not a position; a null entry there makes
        // callers throw.
        return talents[this.selectedSlot];
    }

    /**
     * 设置选中的天赋
     *
     * @param skill
     */
    private void setSelected(ItemData2 skill) {
        // The selection is stored as an array index found from the talent's position, so the
        // argument only supplies that position.
        selectedSlot = (byte) indexOfPosition(skill.mark);
    }

    // 显示弹出菜单
    private void openPopupMenu() {
        // Anchors the action menu 8 pixels into the selected button, opening upward when it would
        // pass screenHeight - 20 and leftward when it would reach the right edge.
        MenuList pm = new MenuList(this);
        int w = pm.getWidth();
        int h = pm.getHeight();
        int leftx = columnX[getSelectedTalent().mark % 4] + 8;
        int topy = rowY[getSelectedTalent().mark / 4] + 8 - scrollOffset;
        if(topy + h > Settings.screenHeight - 20) {
            if(leftx + w >= Settings.screenWidth) {
                pm.layout(leftx, topy, (Graphics.BOTTOM
                        | Graphics.RIGHT), "MENU", "BREAK");
            } else {
                pm.layout(leftx, topy, (Graphics.BOTTOM
                        | Graphics.LEFT), "MENU", "BREAK");
            }
        } else {
            if(leftx + w >= Settings.screenWidth) {
                pm.layout(leftx, topy, (Graphics.TOP
                        | Graphics.RIGHT), "MENU", "BREAK");
            } else {
                pm.layout(leftx, topy, (Graphics.TOP
                        | Graphics.LEFT), "MENU", "BREAK");
            }
        }
        GameCanvas.getInstance().pushPanel(pm);
    }

    // 菜单项
    @Override
    public final ItemData2[] getLayers() {
        // The chosen item comes back to addLayer, which switches on its kind.
        return MenuCatalog.buildRestoreMenu();
    }

    // 响应菜单事件
    @Override
    public final void addLayer(ItemData2 item) {
        // Kinds: 0 learns a point, 1 sends the request, 2 asks for a points reset, 3 offers to
        // save or reports nothing to save, 4 saves, 5 reloads from the cache, 6 only closes the
        // top panel. Every case except 4 pops the top panel; case 5 pops after reloading.
        switch (item.kind) {
        case 0: {

            // 学习当前选中天赋
            GameCanvas.getInstance().popPanel();
            this.handleTouchEvent();

        }
        break;
        case 1:{
        	GameCanvas.getInstance().popPanel();
        	sendTalentRequest();
            break;
        }
        case 2: {
            // 重置所有加点
            GameCanvas.getInstance().popPanel();
            this.resetAddedTalents();

        }
        break;
        case 3: {

            // Saving is offered only when some position has unsaved points; the dialog is pushed
            // after the action menu is popped.
            boolean flag = false;
            for (int fidIndex = 0; fidIndex < addTalent.length; fidIndex++) {
                if (addTalent[fidIndex] != 0) {
                    flag = true;
                    break;
                }
            }
            if(flag){
                GameCanvas.getInstance().popPanel();

                saveState = false;
                OptionDialog optionDialog = new OptionDialog(null, "Você quer salvar o talento acrescentado?", MenuCatalog.buildDetermineMenu());
                optionDialog.setListener(this);
                GameCanvas.getInstance().pushPanel(optionDialog);

            } else {

                GameCanvas.getInstance().popPanel();

                MessageBox errorMS = new MessageBox(null, "Não há pontos de talento pode salvar");
                errorMS.setParent(this);
                GameCanvas.getInstance().pushPanel(errorMS);
            }

        }
        break;
        case 4:
            ok();
            break;
        case 5:
        {
            this.refreshTalents();
            GameCanvas.getInstance().popPanel();
            break;
        }
        case 6: {
            // 返回
            GameCanvas.getInstance().popPanel();
            return;
        }
        default:
            break;
        }
    }

    // 重置所有增点
    private void resetAddedTalents() {

        // Sends the reset request only when some talent has atk above 0, which includes points
        // added locally; the numbers given to GameLauncher are used as they stand, and no local
        // field changes here. Otherwise a message is shown.
        boolean flag = false;

        for (int i = 0; i < talents.length; i++) {
            if (talents[i] == null) {continue;}
            if(talents[i].atk > 0){
                flag = true;
                break;
            }
        }

        if (flag) {
            GameLauncher out = new GameLauncher(3500, 2001);
            out.start();

        } else {

            MessageBox errorMS = new MessageBox("", "Você não tem pontos de talento repor!");
            GameCanvas.getInstance().pushDialog(errorMS, (short) 15);

        }

    }

    /**
     * 学习当前选中天赋
     */
    private void handleTouchEvent() {
        // 等级要求
        int cost = 0;
        // Learns one point in the selected talent. A point is allowed only when there are free
        // points, the talent is active (locked is true) and GameState.level reaches cost. Cost is
        // nonzero only for a talent with no effects list that is not yet full. It is the
        // requirement for the next level: from 0 points it is (45 + 55 * 1 + 5) / 10 = 10, and
        // from 2 points it is (45 + 165 + 5) / 10 = 21.
        if(getSelectedTalent().atk + getSelectedTalent().def != getSelectedTalent().sizeY && getSelectedTalent().effects == null) {
            cost = (45 + 55 * (getSelectedTalent().atk + getSelectedTalent().def + 1) + 5) / 10;
        }
        if (freePoints > 0 && getSelectedTalent().locked && GameState.level >= cost) {
            if(getSelectedTalent().atk + getSelectedTalent().def < getSelectedTalent().sizeY){

                // 等级加一
                getSelectedTalent().atk++;

                // 可用点数减一
                freePoints--;

                // addTalent counts points added here per position until ok sends them; loadTalents
                // and refreshTalents reset it.
                addTalent[getSelectedTalent().mark]++;

                // 激活关联天赋
                if(getSelectedTalent().effects != null){
                    // A talent with effects that reaches its cap activates each follower position
                    // that has no prerequisite or whose prerequisite's level is above its own.
                    if((getSelectedTalent().atk + getSelectedTalent().def) == getSelectedTalent().sizeY){
                        for(int i = 0; i < getSelectedTalent().effects.length; i++){

                            if(findByPosition(getSelectedTalent().effects[i]).dur == 0 || ((findById(findByPosition(getSelectedTalent().effects[i]).dur).atk + findById(findByPosition(getSelectedTalent().effects[i]).dur).def) > (findByPosition(getSelectedTalent().effects[i]).atk + findByPosition(getSelectedTalent().effects[i]).def))){
                                activateTalent(findByPosition(getSelectedTalent().effects[i]).sizeX);
                            }

                        }
                    }

                } else if(getSelectedTalent().dur != 0) {
                    // 达到前置等级且前置未满级时取消激活
                    if((getSelectedTalent().atk + getSelectedTalent().def) >= (findById(getSelectedTalent().dur).atk + findById(getSelectedTalent().dur).def) && (findById(getSelectedTalent().dur).atk + findById(getSelectedTalent().dur).def) != findById(getSelectedTalent().dur).sizeY){
                        // A talent with a prerequisite deactivates itself once its level reaches
                        // the prerequisite's while the prerequisite is below cap. Example:
                        // prerequisite at 2 of 5 and this raised to 2 sets locked to false.
                        ItemData2 self = findById(getSelectedTalent().sizeX);
                        if (self.locked) {
                            self.locked = false;
                        }
                    }
                }

                // If this talent is a prerequisite, hit holds the dependent's id; the dependent is
                // activated when its level is now below this one and the first talent of its row
                // is full.
                if(getSelectedTalent().hit != 0){
                    ItemData2 nextSkill = findById(getSelectedTalent().hit);
                    ItemData2 h_skill = findByPosition((nextSkill.mark / 4) * 4);
                    if((nextSkill.atk + nextSkill.def) < (getSelectedTalent().atk + getSelectedTalent().def)) {
                        // 满级才开启
                        if ((h_skill.atk + h_skill.def) == h_skill.sizeY) {
                            activateTalent(getSelectedTalent().hit);
                        }
                    }
                }
            } else {

                // Reached only when free points, locked and level all pass but the talent is
                // already at cap.
                MessageBox errorMS = new MessageBox("", "O talento mais alto!");
                GameCanvas.getInstance().pushDialog(errorMS, (short) 15);

            }

        } else {

            MessageBox errorMS;

            // Failures are checked in a fixed order (full, inactive, no free points, level too
            // low) and only the first that applies is shown.
            if(getSelectedTalent().atk + getSelectedTalent().def == getSelectedTalent().sizeY){

                errorMS = new MessageBox("", "O talento mais alto!");
                GameCanvas.getInstance().pushDialog(errorMS, (short) 15);
            } else if(!getSelectedTalent().locked) {

                errorMS = new MessageBox("", "O talento não está ativo!");
                GameCanvas.getInstance().pushDialog(errorMS, (short) 15);
            } else if(freePoints <= 0) {
                errorMS = new MessageBox("", "Não há pontos de talentos disponíveis!");
                GameCanvas.getInstance().pushDialog(errorMS, (short) 15);
            } else if(GameState.level < cost) {
                errorMS = new MessageBox("", "Desculpe, não atender os requisitos do seu nível de personagem!");
                GameCanvas.getInstance().pushDialog(errorMS, (short) 15);
            }

        }
    }

    // 重新计算坐标
    @Override
    public final void onPointer(int x, int y) {
        // Ignores x and y and recomputes the column and row coordinates with the constructors'
        // formulas, picking up any change in Settings.screenWidth; startContentX keeps its
        // constructor value.
        columnX[0] = startContentX - 17;
        columnX[1] = startContentX + 18;
        columnX[2] = (Settings.screenWidth + startContentX - 4) / 2 - 14;
        columnX[3] = Settings.screenWidth - 46;

        for(int i = 0; i < rowY.length; i++) {
            rowY[i] = 0 + i * 30 + 60 + 4;
        }
    }

    // 保存天赋点数
    private void ok() {
        // Sends every position with unsaved points as a count byte followed by id and amount
        // pairs, clearing each entry as it is written. Example: 2 points at position 3 and 1 at
        // position 9 send count 2, then the id at 3 with 2 and the id at 9 with 1.
        saveState = true;
        int i = 1;
        if (saveState) {

            GameLauncher out = new GameLauncher(3501);

            int count = 0;
            for(int j = 0; j < addTalent.length; j++){
                if(addTalent[j] != 0){
                    count++;
                }
            }
            out.setByte((byte) count);

            for(int j = 0; j < addTalent.length; j++){
                if(addTalent[j] != 0){
                    out.setInt(findByPosition(j).sizeX);
                    out.setInt(addTalent[j]);
                    addTalent[j] = 0;
                }
            }
            out.start();
            // popPanel is called here and again after the block, so each save pops two panels.
            GameCanvas.getInstance().popPanel();
            currentRow = 0;
        }

            GameCanvas.getInstance().popPanel();

    }

}
