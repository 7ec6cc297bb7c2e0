/*
 * Modal dialog with an optional title, a wrapped message in a top panel and a row of option labels
 * in a smaller panel below. layout works out all geometry once; handleKey pages the text, cycles
 * the selection with wraparound and, on confirm, passes the chosen option to the listener's
 * addLayer. update toggles arrow blinking and arrow visibility each tick, and touch areas built by
 * layoutButtons are turned into the same key presses. onPointer repeats the layout from the stored
 * title, lines and options and ignores its coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionDialog implements GameScreen {
    private GameScreen listener;
    private int contentHeight = Settings.screenHeight;
    private int textHeight = Settings.screenHeight;
    private int panelWidth;
    /**
     * Static, so every dialog shares it and the last layout sets it.
     */
    private static int maxLines;
    private String title;
    private String[] lines;
    private ItemData2[] options;
    private int lineCount;
    /**
     * Index of the first message line shown; moves by one page.
     */
    private int scrollOffset;
    private int maxHeight = 100;
    private short panelX;
    private short panelY;
    private short panelWidthPx;
    private boolean showUpArrow;
    private boolean showDownArrow;
    private int panelTop = 0;
    private int textY = 0;
    private ItemData2 selected;
    private byte selectedIndex = 0;
    private boolean arrowBlink;
    private byte padding = 5;
    /**
     * Left x of each option label, built cumulatively from the label widths.
     */
    private short[] optionX;
    /**
     * Returned by drawDigitStrip and fed back on the next frame.
     */
    private int animOffset;
    private HitArea[] touchAreas = null;

    public OptionDialog(String title, String message, ItemData2[] options) {
        this.layout(title, message, options);
    }

    /**
     * Text height is capped at 100 pixels: with fontHeight 16, maxLines is 6, and a title plus 8
     * lines (9 lines) gives contentHeight 96. A null message leaves lines as it was.
     */
    private void layout(String titleText, String message, ItemData2[] choices) {
        if(titleText == null || titleText.equals("")) {
            titleText = null;
        }

        this.maxHeight = 100;
        this.panelWidth = Settings.screenWidth;
        maxLines = this.maxHeight / Settings.fontHeight;
        if(message != null) {
            this.lines = UiDrawUtil.wrapText(Settings.smallFont, message, '\n', Settings.screenWidth - 24);
        }

        if(titleText != null) {
            this.title = titleText;
        }

        this.lineCount = titleText == null ? 0 : 1;
        this.lineCount += this.lines == null ? 0 : this.lines.length;
        if(this.lineCount < maxLines) {
            this.contentHeight = this.lineCount * Settings.fontHeight;
        } else {
            this.contentHeight = maxLines * Settings.fontHeight;
        }

        if(choices != null && choices.length > 0) {
            this.options = choices;
            // Centres both panels together: text panel (content + 16), a 3-pixel gap and the
            // option panel (fontHeight + 16). Example: screen 320, content 96, font 16 gives (320
            // - 147) >> 1 = 86 and panelY 86 + 96 + 19 = 201.
            this.panelTop = Settings.screenHeight - this.contentHeight - Settings.fontHeight - 32 - 3 >> 1;
            this.panelY = (short)(this.panelTop + this.contentHeight + 16 + 3);
            // Width of all names joined, one padding per gap and at each end, and 6 pixels each
            // side. Example: names 80 wide, 2 options, padding 5 gives 80 + 15 + 12 = 107.
            this.panelWidthPx = (short)(Settings.smallFont.stringWidth(joinNames(choices)) + (choices.length + 1) * this.padding + 12);
            this.panelX = (short)(Settings.screenWidth - this.panelWidthPx >> 1);
            this.optionX = new short[this.options.length];

            for(int index = 0; index < this.optionX.length; ++index) {
                if(index == 0) {
                    this.optionX[index] = (short)(this.panelX + 6 + this.padding);
                } else {
                    this.optionX[index] = (short)(this.optionX[index - 1] + this.padding + Settings.smallFont.stringWidth(choices[index - 1].name));
                }
            }
        } else {
            this.panelTop = Settings.screenHeight - this.contentHeight - 16 >> 1;
        }

        // A title takes the first text line, so the message starts one font height lower.
        if(titleText == null) {
            this.textY = this.panelTop;
            this.textHeight = this.contentHeight;
        } else {
            this.textY = this.panelTop + Settings.fontHeight;
            this.textHeight = this.contentHeight - Settings.fontHeight;
        }

        this.layoutButtons();
    }

    /**
     * One key can act in several blocks below; scrolling only happens when the lines exceed a page
     * (maxLines minus the title line). Example: 10 lines, page 5: down moves offset 0 to 5, then
     * stays since 5 + 5 is not below 10.
     */
    public final void handleKey(int keyCode) {
        int pageSize;
        if(this.lines != null) {
            pageSize = maxLines;
            if(this.title != null) {
                --pageSize;
            }

            if(pageSize < this.lines.length) {
                if(keyCode == -2 || keyCode == 56 || keyCode == 51) {
                    if(this.scrollOffset + pageSize < this.lines.length) {
                        this.scrollOffset += pageSize;
                    }
                } else if((keyCode == -1 || keyCode == 50 || keyCode == 49) && this.scrollOffset > 0) {
                    this.scrollOffset -= pageSize;
                }
            }
        }

        if(this.options != null && this.options.length > 0) {
            if(keyCode != -3 && keyCode != 52) {
                // Left and right wrap around the options.
                if((keyCode == -4 || keyCode == 54) && ++this.selectedIndex >= this.options.length) {
                    this.selectedIndex = 0;
                }
            } else if(--this.selectedIndex < 0) {
                this.selectedIndex = (byte)(this.options.length - 1);
            }
        }

        if(keyCode == -7) {
            GameCanvas.getInstance().popPanel();
        } else if(this.options != null && (keyCode == -6 || keyCode == -5 || keyCode == 53)) {
            this.selected = this.options[this.selectedIndex];
            if(this.listener != null) {
                this.listener.addLayer(this.selected);
            }
        }

    }

    public final void render(Graphics g) {
        // Shift binds weaker than subtraction, so the text panel is centred horizontally.
        GameCanvas.drawBorderedBox(g, Settings.screenWidth - this.panelWidth >> 1, this.panelTop, this.panelWidth, this.contentHeight + 16, 13815751);
        GameCanvas.drawBorderedBox(g, this.panelX, this.panelY, this.panelWidthPx, Settings.fontHeight + 16, 13815751);
        if(this.showUpArrow) {
            // The arrow moves 1 pixel on each blink toggle. Anchors 17 and 33 are TOP|HCENTER and
            // BOTTOM|HCENTER.
            MediaCache.getInstance().drawImageTemp(g, "/ui/a/0.png", Settings.drawX, this.arrowBlink?this.panelTop + 6:this.panelTop + 5, 17);
        }

        if(this.showDownArrow) {
            MediaCache.getInstance().drawImageTemp(g, "/ui/a/1.png", Settings.drawX, this.arrowBlink?this.panelTop + this.contentHeight + 16 - 6:this.panelTop + 16 + this.contentHeight - 5, 33);
        }

        if(this.lines != null) {
            UiDrawUtil.defaultColor = 1841942;
            UiDrawUtil.drawColoredText(g, this.title, Settings.drawX, this.panelTop + 8, UiDrawUtil.defaultColor, 17, true);
            // Several lines are drawn left-aligned at x 12; a single line is centred.
            if(this.lines.length > 1) {
                UiDrawUtil.drawItemList(g, this.lines, 12, this.textY + 8, this.scrollOffset, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 20);
            } else {
                UiDrawUtil.drawItemList(g, this.lines, Settings.drawX, this.textY + 8, this.scrollOffset, this.textHeight, Settings.smallFont, UiDrawUtil.defaultColor, 17);
            }
        }

        for(int index = 0; this.options != null && index < this.options.length; ++index) {
            if(this.selectedIndex == index) {
                UiDrawUtil.drawFrame(g, (int)this.optionX[index], this.panelY + 8, Settings.smallFont.stringWidth(this.options[index].name) + 2, Settings.fontHeight);
                UiDrawUtil.drawColoredText(g, this.options[index].name, this.optionX[index], this.panelY + 8, 1841942, 20, true);
            } else {
                UiDrawUtil.drawColoredText(g, this.options[index].name, this.optionX[index], this.panelY + 8, 1841942, 20, true);
            }
        }

        // Drawn only while this dialog is the top panel.
        if(GameCanvas.getInstance().peekTop() instanceof OptionDialog) {
            this.animOffset = UiDrawUtil.drawDigitStrip(g, Settings.zeroBytes, 26, Settings.screenHeight - 15 + 3, Settings.screenWidth - 52, this.animOffset);
        }

    }

    /**
     * Arrow visibility is recomputed only when the text overflows a page; otherwise it keeps its
     * last value, false at start.
     */
    public final void update() {
        this.arrowBlink = !this.arrowBlink;
        if(this.lines != null) {
            int pageSize = maxLines;
            if(this.title != null) {
                --pageSize;
            }

            if(pageSize < this.lines.length) {
                if(this.scrollOffset + pageSize < this.lines.length) {
                    this.showDownArrow = true;
                } else {
                    this.showDownArrow = false;
                }

                if(this.scrollOffset > 0) {
                    this.showUpArrow = true;
                } else {
                    this.showUpArrow = false;
                }
            }
        }

    }

    /**
     * Uses strict inequalities, so touches on the area border are ignored. Ids map as 1001 up,
     * 1002 down, 1003 + index for an option, e.g. 1004 selects index 1 and confirms it with key
     * 53. Arrow taps do nothing while that arrow is hidden.
     */
    public final void drawSprite(HitArea area, int x, int y) {
        if(area != null && x < area.x + area.width && x > area.x && y < area.y + area.height && y > area.y) {
            if(area.id == 1001) {
                if(this.showUpArrow) {
                    this.handleKey(50);
                }
            } else if(area.id == 1002) {
                if(this.showDownArrow) {
                    this.handleKey(56);
                }
            } else if(area.id <= 1002 + this.options.length) {
                this.selectedIndex = (byte)(area.id - 1003);
                this.handleKey(53);
            }

        }
    }

    public final HitArea[] getSprites() {
        return this.touchAreas;
    }

    /**
     * Two arrow areas come first, then one per option, matching the ids decoded in drawSprite;
     * option areas match the selection frame drawn in render.
     */
    private void layoutButtons() {
        this.touchAreas = new HitArea[(this.options == null ? 0 : this.options.length) + 2];

        for(int index = 0; index < this.touchAreas.length; ++index) {
            this.touchAreas[index] = new HitArea();
        }

        // up and down arrows, then one area per option
        setArea(this.touchAreas[0], Settings.drawX - 10, this.panelTop - 6, 25, 19, 1001);
        setArea(this.touchAreas[1], Settings.drawX - 10, this.panelTop + this.contentHeight + 16 - 14, 25, 19, 1002);

        for(int index = 0; this.options != null && index < this.options.length; ++index) {
            setArea(this.touchAreas[index + 2], this.optionX[index], this.panelY + 8, Settings.smallFont.stringWidth(this.options[index].name) + 2, Settings.fontHeight, index + 1003);
        }

    }

    private static void setArea(HitArea area, int x, int y, int width, int height, int id) {
        area.x = x;
        area.y = y;
        area.width = width;
        area.height = height;
        area.id = id;
    }

    public final boolean isActive() {
        return false;
    }

    public final void reset() {
    }

    public final ItemData2[] getLayers() {
        return null;
    }

    /**
     * Only records the option; unlike handleKey it does not notify the listener.
     */
    public final void addLayer(ItemData2 option) {
        this.selected = option;
    }

    public final void setListener(GameScreen listener) {
        this.listener = listener;
    }

    /**
     * No separator is added, so stringWidth of the result is the sum of the label widths.
     */
    private static String joinNames(ItemData2[] items) {
        StringBuffer buffer = new StringBuffer();
        if(items != null && items.length > 0) {
            for(int index = 0; index < items.length; ++index) {
                buffer.append(items[index].name);
            }
        }

        return buffer.toString();
    }

    public final void onPointer(int x, int y)
    {
      this.maxHeight = 100;
      this.panelWidth = Settings.screenWidth;
      this.maxLines = this.maxHeight / Settings.fontHeight;
      this.lineCount = this.title == null ? 0 : 1;
      this.lineCount += this.lines == null ? 0 : this.lines.length;

      if (this.lineCount < this.maxLines)
        this.contentHeight = this.lineCount * Settings.fontHeight;
      else {
        this.contentHeight = (this.maxLines * Settings.fontHeight);
      }

      if ((this.options != null) && (this.options.length > 0))
      {
        this.panelTop = (Settings.screenHeight - this.contentHeight - Settings.fontHeight - 32 - 3 >> 1);
        this.panelY = (short)(this.panelTop + this.contentHeight + 16 + 3);

        this.panelWidthPx = ((short)(Settings.smallFont.stringWidth(joinNames(this.options)) + (this.options.length + 1) * this.padding + 12));

        this.panelX = ((short)(Settings.screenWidth - this.panelWidthPx >> 1));

        this.optionX = new short[this.options.length];

        for (int index = 0; index < this.optionX.length; index++) {
          if (index == 0) {
            this.optionX[index] = ((short)(this.panelX + 6 + this.padding));
          }
          else this.optionX[index] = ((short)(this.optionX[(index - 1)] + this.padding + Settings.smallFont.stringWidth(this.options[(index - 1)].name)));
        }
      }
      else {
        this.panelTop = (Settings.screenHeight - this.contentHeight - 16 >> 1);
      }

      if (this.title == null) {
        this.textY = this.panelTop;
        this.textHeight = this.contentHeight;
      } else {
        this.textY = (this.panelTop + Settings.fontHeight);
        this.textHeight = (this.contentHeight - Settings.fontHeight);
      }

      layoutButtons();
    }

}
