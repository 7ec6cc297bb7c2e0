/*
 * Singleton screen with a text field capped at 16 characters and a second focusable row, driven by
 * handleKey, update and render. Digit keys use multi-tap entry: handleKey starts or cycles a
 * pending letter, and update commits it once its deadline passes. After any letter key, digits are
 * appended directly too. Submit keys only set submitPending, and the next update with the field
 * focused sends the text with a random six-digit number. render also builds the touch areas that
 * drawSprite maps to focus changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import start.StartGame;

public final class RegisterAccountForm
implements GameScreen {
    private String[] helpLines;
    public int focusIndex;
    private static RegisterAccountForm instance = null;
    /**
     * Built on the first render from that frame's layout and never rebuilt.
     */
    private HitArea[] buttons;
    /**
     * Height of the field box: twice the font height plus 16, so 40 for a 12-pixel font.
     */
    private static int fieldWidth = 0;
    // Letters cycled through by repeated presses of each digit key.
    private String[][] keyLetters = new String[][]{{"0"}, {"1"}, {"2", "a", "b", "c"}, {"3", "d", "e", "f"}, {"4", "g", "h", "i"}, {"5", "j", "k", "l"}, {"6", "m", "n", "o"}, {"7", "p", "q", "r", "s"}, {"8", "t", "u", "v"}, {"9", "w", "x", "y", "z"}};
    private String currentLetter = "";
    private StringBuffer inputText = new StringBuffer();
    private byte keyGroup = 0;
    /**
     * Key code of the pending group; -1 (or 0 initially) means none, so a later different key has
     * nothing to commit.
     */
    private int lastKey = 0;
    private String cursorMark = "|";
    private int letterCount = 3;
    private String displayText = "";
    /**
     * Cycles 0 to 4 in update; the cursor shows on 0 and 1, two ticks in five.
     */
    private byte blinkCounter = 0;
    private long keyDeadline = 0L;
    private int multiTapTimeout = 1000;
    private int shortTapTimeout = 200;
    /**
     * Cursor position when the current group began; a repeat press cycles letters only while the
     * cursor is still there.
     */
    private int groupStart = 0;
    private int cursorPos = 0;
    private int letterIndex = 0;
    private boolean multiTapActive = false;
    /**
     * Cleared by update after it sends, so several submit presses before then send once.
     */
    private boolean submitPending;
    /**
     * Set by the first letter key; nothing in this class clears it.
     */
    private boolean alphaMode;

    public static RegisterAccountForm getInstance() {
        if (instance == null) {
            instance = new RegisterAccountForm();
        }
        return instance;
    }

    private RegisterAccountForm() {
        fieldWidth = (Settings.fontHeight << 1) + 16;
        this.helpLines = UiDrawUtil.wrapText(Settings.smallFont, "\u8f93\u51654-16\u4f4d\u7684\u5e10\u53f7\uff0c\u6309/C04\u4e2d\u592e\u952e\u6216\u8005\u5de6\u8f6f\u952e/C88\u63d0\u4ea4\u6ce8\u518c\u3002\u5149\u6807\u79fb\u52a8\u5230/C04\u6ce8\u518c\u6761\u6b3e/C88\u4e0a\u63095\u952e\u53ef\u4ee5\u67e5\u770b\u6ce8\u518c\u6761\u6b3e\u8be6\u60c5\u3002", '\n', Settings.screenWidth - 40);
    }

    public final void handleKey(int key) {
        handled : {
            // Keys -1 and -2 both only toggle focus between the field (0) and the second row (1).
            if (key == -1 || key == -2) {
                if (this.focusIndex == 0) {
                    this.focusIndex = 1;
                    return;
                }
                this.focusIndex = 0;
                return;
            }
            if (key == -7) {
                GameCanvas.getInstance().popPanel();
                return;
            }
            if (key != -6 && key != -5) {
                if (this.focusIndex == 0) {
                    // While a letter is pending, -3 only drops it; otherwise it removes the last
                    // character. It then passes the checks below without adding anything, since -3
                    // is in no character range.
                    if (key == -3) {
                        if (this.multiTapActive) {
                            --this.cursorPos;
                        } else if (this.inputText.length() > 0) {
                            this.inputText.deleteCharAt(this.inputText.length() - 1);
                            this.cursorPos = this.inputText.length();
                        }
                        this.currentLetter = "";
                        this.lastKey = -1;
                        this.multiTapActive = false;
                    }
                    // At 16 characters further character keys add nothing, and a pending letter is
                    // abandoned.
                    if (this.inputText.length() >= 16) {
                        this.multiTapActive = false;
                        return;
                    }
                    if (this.alphaMode || key < 48 || key > 57) {
                        if (key >= 97 && key <= 122 || key >= 65 && key <= 90 || key >= 48 && key <= 57) {
                            this.alphaMode = true;
                            // A letter pending from multi-tap is committed first, with the cap
                            // checked again before the typed letter goes in.
                            if (this.lastKey > 0 && this.lastKey != key) {
                                this.inputText.append(this.keyLetters[this.keyGroup][this.letterIndex]);
                                ++this.cursorPos;
                                if (this.inputText.length() >= 16) {
                                    this.lastKey = -1;
                                    this.multiTapActive = false;
                                    return;
                                }
                            }
                            this.currentLetter = String.valueOf((char)key).toLowerCase();
                            this.inputText.append(this.currentLetter);
                            ++this.cursorPos;
                            this.lastKey = -1;
                            this.letterIndex = 0;
                            this.multiTapActive = false;
                        }
                    } else if (this.cursorPos == this.groupStart && this.lastKey == key && System.currentTimeMillis() < this.keyDeadline) {
                        ++this.letterIndex;
                        if (this.letterIndex >= this.letterCount) {
                            this.letterIndex = 0;
                        }
                        this.currentLetter = this.keyLetters[this.keyGroup][this.letterIndex];
                        this.keyDeadline = this.nextDeadline();
                    } else {
                        // A different digit commits the previous pending letter, then starts a
                        // group at this key's first choice; key - 48 maps '0'..'9' to rows 0..9.
                        if (this.lastKey > 0 && this.lastKey != key) {
                            this.inputText.append(this.keyLetters[this.keyGroup][this.letterIndex]);
                            ++this.cursorPos;
                        }
                        this.keyGroup = (byte)(key - 48);
                        this.letterCount = this.keyLetters[this.keyGroup].length;
                        this.letterIndex = 0;
                        this.currentLetter = this.keyLetters[this.keyGroup][this.letterIndex];
                        this.lastKey = key;
                        this.groupStart = this.cursorPos;
                        this.keyDeadline = this.nextDeadline();
                        this.multiTapActive = true;
                    }
                    break handled;
                }
                // With the second row focused, only key 53, the '5' key, acts.
                if (key != 53) break handled;
                GameCanvas.getInstance().setWaiting(true);
                StartGame.getScreen().sendCommandPair((byte)0, (byte)3, 6, 6);
                break handled;
            }
            if (!this.submitPending) {
                this.submitPending = true;
                GameCanvas.getInstance().setWaiting(true);
            }
        }
    }

    /**
     * Draws the field, the text followed by either the pending letter or the blinking cursor, the
     * second row and the help lines. UiDrawUtil.defaultColor is left at the last value set here.
     */
    public final void render(Graphics g) {
        GameCanvas.getInstance().drawBackground(g);
        UiDrawUtil.defaultColor = 8020520;
        int y = GameCanvas.drawHeader(g, "\u6ce8\u518c\u8d26\u53f7");
        // Its returned value is used as the top of the second row; the two colors mark which row
        // has focus.
        int resetButtonRow = GameCanvas.drawBorderedBox(g, 1, y + 1, Settings.screenWidth - 2, fieldWidth, this.focusIndex == 0 ? 14012353 : 11249051);
        UiDrawUtil.drawColoredText(g, "\u8d26\u53f7:", Settings.drawX, y + 8, 8020520, 17, true);
        g.setColor(11446681);
        g.fillRect(20, y + 6 + Settings.fontHeight, Settings.screenWidth - 40, Settings.fontHeight + 4);
        g.setColor(9341568);
        g.drawRect(20, y + 6 + Settings.fontHeight, Settings.screenWidth - 40, Settings.fontHeight + 4);
        int textY = y + 8 + Settings.fontHeight;
        g.setColor(0);
        this.displayText = this.inputText.toString();
        g.drawString(this.displayText, 22, textY, 0);
        // The pending letter is drawn right after the text's measured width, so it looks inline
        // before it is committed.
        if (!this.currentLetter.equals("") && this.multiTapActive) {
            g.drawString(this.currentLetter, Settings.smallFont.stringWidth(this.displayText) + 22, textY, 0);
        }
        if (!this.multiTapActive && this.blinkCounter < 2) {
            g.setColor(255);
            g.drawString(this.cursorMark, Settings.smallFont.stringWidth(this.displayText) + 22, textY, 0);
        }
        int dy = GameCanvas.drawBorderedBox(g, 1, resetButtonRow + 1, Settings.screenWidth - 2, Settings.fontHeight + 4, this.focusIndex == 1 ? 14012353 : 11249051);
        UiDrawUtil.drawColoredText(g, "\u6211\u540c\u610f/C03\u6ce8\u518c\u6761\u6b3e/C88 \u221a", Settings.drawX, resetButtonRow + 2, 8020520, 17, true);
        GameCanvas.drawRoundPanel(g, 0, dy - 1, Settings.screenWidth, Settings.screenHeight - dy + 1 - 15);
        UiDrawUtil.defaultColor = 4407349;
        UiDrawUtil.drawItemList(g, this.helpLines, 20, dy + 20, 0, Settings.screenHeight, Settings.smallFont, 4407349, 20);
        GameCanvas.drawBottomBar(g);
        // Area 1 covers the field box and area 2 the second row, at the positions of this first
        // frame.
        if (this.buttons == null) {
            this.buttons = new HitArea[2];
            this.buttons[0] = new HitArea();
            this.buttons[0].x = 0;
            this.buttons[0].y = y;
            this.buttons[0].width = Settings.screenWidth;
            this.buttons[0].height = resetButtonRow - y;
            this.buttons[0].id = 1;
            this.buttons[1] = new HitArea();
            this.buttons[1].x = 0;
            this.buttons[1].y = resetButtonRow;
            this.buttons[1].width = Settings.screenWidth;
            this.buttons[1].height = dy - resetButtonRow;
            this.buttons[1].id = 2;
        }
    }

    /**
     * All work happens only while the field has focus, so a submit made with the second row
     * focused waits until focus returns.
     */
    public final void update() {
        if (this.focusIndex == 0 && ++this.blinkCounter > 4) {
            this.blinkCounter = (byte)0;
        }
        if (this.focusIndex == 0) {
            if (this.multiTapActive) {
                if (this.inputText.length() >= 16) {
                    this.cursorPos = this.inputText.length();
                    this.lastKey = -1;
                    this.multiTapActive = false;
                    return;
                }
                if (System.currentTimeMillis() > this.keyDeadline) {
                    this.inputText.append(this.keyLetters[this.keyGroup][this.letterIndex]);
                    this.currentLetter = "";
                    this.cursorPos = this.inputText.length();
                    this.lastKey = -1;
                    this.multiTapActive = false;
                    return;
                }
            } else if (this.submitPending) {
                // Six-digit number used as the new account's password.
                int num = 0;
                // nextInt() % 1000000 lies in -999999..999999, so its absolute value is 0..999999;
                // values under 100000 are redrawn, leaving exactly six digits.
                while (num < 100000) {
                    num = Math.abs(UiDrawUtil.random.nextInt() % 1000000);
                }
                String temp = String.valueOf(num);
                // Sends the text and the same number twice, with empty strings and "0" as the
                // other arguments.
                StartGame.getGameLoop().sendExtended(this.inputText.toString(), 2, temp, temp, "", "", "", "", "", "", "0");
                this.submitPending = false;
            }
        }
    }

    /**
     * Area 1 focuses the field and shows the form from InputForm.show((byte)8); area 2 focuses the
     * second row and replays key 53.
     */
    public final void drawSprite(HitArea param, int param2, int param3) {
        if (param.id == 1) {
            this.focusIndex = 0;
            GameCanvas.getInstance().showDisplayable(InputForm.show((byte)8));
        } else if (param.id == 2) {
            this.focusIndex = 1;
            this.handleKey(53);
        }
    }

    public final HitArea[] getSprites() {
        return this.buttons;
    }

    public final void onPointer(int xx, int yy) {
    }

    /**
     * Replaces the whole text; cursorPos and any pending letter are left as they are.
     */
    public final void setInputText(String str) {
        this.inputText.delete(0, this.inputText.length());
        this.inputText.append(str);
    }

    public final boolean isActive() {
        return true;
    }

    public final void reset() {
        GameCanvas.getInstance().setLeftLabel("");
        GameCanvas.getInstance().setRightLabel("");
    }

    public final ItemData2[] getLayers() {
        return null;
    }

    public final void addLayer(ItemData2 layer) {
    }

    public final String getInputText() {
        return this.inputText.toString();
    }

    /**
     * Keys with one choice, 0 and 1, get the 200 ms timeout so their digit commits sooner; keys
     * with letters get 1000 ms to allow cycling.
     */
    private long nextDeadline() {
        long now = System.currentTimeMillis();
        if (this.letterCount == 1) {
            return now + (long)this.shortTapTimeout;
        }
        return now + (long)this.multiTapTimeout;
    }
}
