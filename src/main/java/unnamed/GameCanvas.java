/*
 * Runs the game's single full-screen canvas: a stack of screens, a frame loop, soft keys, a wait
 * bar, scrolling message bars, a notice text box, and a dispatcher for menu actions. The stack
 * mixes GameScreen panels and LCDUI Displayables, and its last entry is the top. run repaints
 * about every 100 ms, and paint draws every panel from the lowest visible one upward. Only the top
 * panel gets the pending key and its update call. Layout values live in Settings and are computed
 * on the first paint, which also pushes the connect screen. handleCommand turns an action kind
 * into a server request, a stack change or a shutdown, and run then stops the game loop, may open
 * a URL and destroys the MIDlet.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import start.StartGame;

/**
 * Static code such as handleCommand reaches the canvas through the instance field, which only
 * getInstance sets, so getInstance must have run first.
 */
public final class GameCanvas extends Canvas implements ResponseListener, Runnable {
    /**
     * Created with capacity 5, which does not cap its size. Entries can be GameScreens or
     * Displayables, so every reader checks the type before casting or drawing.
     */
    private ObjectList stack;
    /**
     * Holds the key from keyPressed until the next paint hands it to the top panel. 16777215 is
     * used as the "no key" sentinel; paint and clearKey restore it.
     */
    private int lastKey = 16777215;
    /**
     * Cleared by checkLogin and by handleCommand (kinds -92 and -88, and effect type 99 under
     * -388), which ends run's loop and starts shutdown.
     */
    public boolean running = true;
    /**
     * Minimum frame length in milliseconds. run sleeps whatever part of it the frame did not use.
     */
    private long frameDelay = 100L;
    private long sleepTime;
    private long frameStart;
    private String leftLabel;
    private String rightLabel;
    private static GameCanvas instance;
    /**
     * Frames left for the wait bar. setWaiting(true) sets 300 and paint takes one off per frame.
     * While it is positive, touches are ignored and the pending key is not delivered.
     */
    private int waitTicks;
    private ScrollText textBox;
    /**
     * Set at the end of the first paint. Until then sizeChanged only updates Settings and leaves
     * panels and soft-key boxes alone.
     */
    private static boolean initialized = false;
    /**
     * Set once the connect screen has been pushed on the first paint, so it is pushed only once.
     */
    private static boolean sceneLoaded = false;
    /**
     * Touch boxes for the soft keys, 30 by 16 in the bottom corners. Each is null while its label
     * is null, and both are rebuilt whenever the screen size or a label changes.
     */
    private static HitArea leftButton;
    private static HitArea rightButton;
    /**
     * The Displayable last made current. It is compared before each setCurrent to skip redundant
     * switches, and run and pointerPressed check it to know whether the canvas itself is showing.
     */
    private Displayable currentDisplay;
    /**
     * Queues filled by addBarMessage, type 1 on the left and type 2 on the right. Only the head of
     * each is drawn, and it is dropped when its repeat count reaches zero.
     */
    private ObjectList leftMessages;
    private ObjectList rightMessages;
    /**
     * Per-queue frame counters that drawMessageBar takes in and hands back on each paint.
     */
    private short leftFrame;
    private short rightFrame;
    /**
     * Extra upward shift applied to the message bars and the text box.
     */
    public static int barOffset;
    /**
     * Set by drawTextBox during a frame so that paint lifts the message bars above the text box.
     * paint clears it at the end of every frame.
     */
    private boolean bottomBarShown;
    /**
     * Set by action -92. After the loop ends, run hands it to platformRequest before destroying
     * the MIDlet.
     */
    public String pendingUrl;
    /**
     * In state 1 showNotice ignores new text and setState empties the text box. drawTextBox draws
     * only in state 0.
     */
    private byte state;
    /**
     * True while paint runs. run polls it in 10 ms steps so that a new frame is not requested
     * while the previous one is still drawing.
     */
    private boolean painting;
    /**
     * A 10-pixel-wide ARGB strip, height - 4 rows tall, filled with one value on first use and
     * tiled with alpha behind the message bars.
     */
    private int[] barPixels;
    /**
     * Cycles through 0..39, one step per wait-bar frame, and sets how many dots follow the wait
     * text.
     */
    private int dotTick;
    /**
     * Set by setState(0) so that the next drawTextBox reloads the text box before drawing.
     */
    private boolean needRefresh;
    private int[] textBoxPixels;
    /**
     * Graphics of a 1x1 image. WorldScreen.paintOverlay is run against it while the world screen
     * is not drawn, so its per-frame work continues and nothing of it shows.
     */
    private final Graphics offscreen = Image.createImage(1, 1).getGraphics();

    /**
     * Creates the canvas on the first call. The constructor also creates the GameState singleton.
     */
    public static GameCanvas getInstance() {
        if (instance == null) {
            instance = new GameCanvas();
        }
        return instance;
    }

    /**
     * The canvas starts as the current display with an empty stack. Full-screen mode is requested
     * here, but panel layout waits for the first paint.
     */
    private GameCanvas() {
        this.currentDisplay = this;
        this.stack = new ObjectList(5);
        this.setFullScreenMode(true);
        GameState.getInstance();
    }

    /**
     * Recomputes the screen-dependent Settings. The shift binds looser than the minus, so the last
     * three values are halves of differences. Example for 240x320: drawX 120, drawY 160,
     * scrollOffset (240-176)>>1 = 32, frameCounter (320-208)>>1 = 56, selectedIndex 234.
     */
    public final void sizeChanged(int w, int h) {
        Settings.screenWidth = w;
        Settings.screenHeight = h;
        Settings.drawX = Settings.screenWidth >> 1;
        Settings.drawY = Settings.screenHeight >> 1;
        Settings.scrollOffset = Settings.screenWidth - 176 >> 1;
        Settings.frameCounter = Settings.screenHeight - 208 >> 1;
        Settings.selectedIndex = Settings.screenWidth - 6;
        // Panels are resized and soft-key boxes rebuilt only after the first paint has set
        // initialized.
        if (initialized) {
            Object[] arr = this.stack.toArray();
            // Each GameScreen on the stack gets the new width and height through onPointer;
            // Displayables are skipped.
            for (int i = 0; i < arr.length; ++i) {
                Object obj;
                if (!((obj = arr[i]) instanceof GameScreen)) continue;
                ((GameScreen)obj).onPointer(w, h);
            }
            // The soft-key boxes follow the new bottom edge: left at x 0, right at width - 30,
            // both at height - 16, matching setLeftLabel and setRightLabel.
            if (this.leftLabel == null) {
                leftButton = null;
            } else {
                leftButton = new HitArea();
                leftButton.x = 0;
                leftButton.y = Settings.screenHeight - 16;
                leftButton.width = 30;
                leftButton.height = 16;
            }
            if (this.rightLabel == null) {
                rightButton = null;
            } else {
                rightButton = new HitArea();
                rightButton.x = Settings.screenWidth - 30;
                rightButton.y = Settings.screenHeight - 16;
                rightButton.width = 30;
                rightButton.height = 16;
            }
        }
    }

    /**
     * Puts p on top and resets it, and takes the display back from any form. Nothing stops the
     * same panel being pushed twice, and removePanelFrom depends on that.
     */
    public final void pushPanel(GameScreen p) {
        this.stack.add(p);
        p.reset();
        // Pushing onto the stack while a form is current makes the canvas current again, so the
        // new panel is seen at once.
        if (this.currentDisplay != this) {
            StartGame.display.setCurrent((Displayable)this);
            this.currentDisplay = this;
        }
    }

    public final int stackSize() {
        return this.stack.size();
    }

    /**
     * The prompt value works as a frame countdown. Each paint that draws the box takes one off
     * selectedIndex and removes the box once it is 0. Example: 15 counts down over 15 frames, and
     * the 16th frame draws it and removes it, about 1.6 s at 100 ms frames.
     */
    public final void pushDialog(MessageBox d, short prompt) {
        d.selectedIndex = prompt;
        this.pushPanel(d);
    }

    /** No timer: the box stays until closed (BattleScreen). */
    public final void pushDialog(MessageBox d) { this.pushPanel(d); }

    /**
     * Moves d to the top, removing an earlier entry first so that it appears once, and makes it
     * current if it is not already.
     */
    public final void showDisplayable(Displayable d) {
        this.stack.remove((Object)d);
        this.stack.add((Object)d);
        if (this.currentDisplay != d) {
            StartGame.display.setCurrent(d);
            this.currentDisplay = d;
        }
    }

    /**
     * Removes p under the canvas lock, then lets updateDisplay show whatever is now on top. A null
     * p, or one not on the stack, changes nothing and does not refresh the display.
     */
    public final void removePanel(GameScreen p) {
        if (p == null) {
            return;
        }
        int idx;
        Object object = this;
        synchronized (object) {
            if ((idx = this.stack.indexOf((Object)p)) < 0) {
                return;
            }
            this.stack.remove((Object)p);
        }
        this.updateDisplay();
    }

    /**
     * Removes entries from the top down to index start inclusive. With all false only GameScreens
     * go, so forms in that range stay. Example: [A, B, C, D] with start 2 removes D and then C. A
     * start equal to the size removes nothing but still refreshes the display; a start above it
     * returns at once.
     */
    public final void removeFrom(int start, boolean all) {
        if (this.stack.size() < start) {
            return;
        }
        Object object = this;
        synchronized (object) {
            int i = this.stack.size();
            // Counting down keeps the lower indices valid while items are removed above them.
            while (--i >= start) {
                Object item = this.stack.get(i);
                if (!all && !(item instanceof GameScreen)) continue;
                this.stack.remove(i);
            }
        }
        this.updateDisplay();
    }

    /**
     * Removes p and everything above it. The last copy of p counts: a battle pushes the world
     * screen again over the map's, and closing it must leave the map's in place.
     */
    public final void removePanelFrom(GameScreen p, boolean all) {
        int index;
        if ((index = this.stack.lastIndexOf((Object)p)) < 0) {
            return;
        }
        this.removeFrom(index, all);
    }

    /**
     * Shows the top entry: a Displayable becomes current, or a GameScreen gets the canvas and is
     * reset. The reset happens on every call, even when the canvas was already showing, so popping
     * a dialog resets the panel beneath it. Each real switch first sets null. An empty stack
     * leaves the display as it is.
     */
    private void updateDisplay() {
        Object top;
        if ((top = this.peekTop()) != null) {
            if (top instanceof Displayable) {
                if (this.currentDisplay != top) {
                    StartGame.display.setCurrent(null);
                    StartGame.display.setCurrent((Displayable)top);
                }
                this.currentDisplay = (Displayable)top;
                return;
            }
            // Resetting the newly exposed panel lets it refresh state that may have changed while
            // it was covered.
            if (top instanceof GameScreen) {
                if (this.currentDisplay != this) {
                    StartGame.display.setCurrent(null);
                    StartGame.display.setCurrent((Displayable)this);
                }
                ((GameScreen)top).reset();
                this.currentDisplay = this;
            }
        }
    }

    /**
     * Returns the top entry, or null when the stack is empty.
     */
    public final Object peekTop() {
        if (this.stack.size() == 0) {
            return null;
        }
        Object ret = null;
        Object object = this;
        synchronized (object) {
            // The size is checked again under the lock because another thread may shrink the stack
            // between the unlocked check and the read.
            if (this.stack.size() > 0) {
                ret = this.stack.get(this.stack.size() - 1);
            }
        }
        return ret;
    }

    /**
     * Walks down from the top past inactive GameScreens and returns the first active one or the
     * first non-GameScreen. It stops at the bottom entry even if that one is inactive. Example:
     * [World, Shop(inactive), Tip(inactive)] returns World.
     */
    public final Object peekVisible() {
        int size;
        if ((size = this.stack.size()) == 0) {
            return null;
        }
        Object visible = null;
        Object object = this;
        synchronized (object) {
            if (size > 0) {
                visible = this.stack.get(size - 1);
                --size;
                while (size > 0 && visible instanceof GameScreen && !((GameScreen)visible).isActive()) {
                    visible = this.stack.get(size - 1);
                    --size;
                }
            }
        }
        return visible;
    }

    /**
     * Index 0 is the bottom of the stack. An index at or past the end gives null.
     */
    public final Object getItem(int index) {
        if (this.stack.size() != 0 && index < this.stack.size()) {
            Object ret;
            Object object = ret = this.stack.get(index);
            return object;
        }
        return null;
    }

    /**
     * Drops the top entry and shows the new top. The stack must not be empty when this is called.
     */
    public final void popPanel() {
        this.stack.remove(this.stack.size() - 1);
        this.updateDisplay();
    }

    /**
     * Acts only while the canvas is current and no wait bar is showing. The soft-key boxes are
     * tried first and become key codes -6 and -7 for the top panel. Otherwise the top panel's
     * sprites are tested from last to first, so later entries win where boxes overlap, and only
     * the first hit is passed on.
     */
    public final void pointerPressed(int x, int y) {
        if (this.currentDisplay != this) {
            return;
        }
        if (this.waitTicks > 0) {
            return;
        }
        GameScreen panel;
        if ((panel = (GameScreen)this.peekTop()) == null) {
            return;
        }
        // x, y, width and height give the hit box. Both edges are
        // inclusive, so a 30-wide box accepts 31 x values.
        if (leftButton != null && leftButton.x <= x && leftButton.x + leftButton.width >= x && leftButton.y <= y && leftButton.y + leftButton.height >= y) {
            panel.handleKey(-6);
            return;
        }
        if (rightButton != null && rightButton.x <= x && rightButton.x + rightButton.width >= x && rightButton.y <= y && rightButton.y + rightButton.height >= y) {
            panel.handleKey(-7);
            return;
        }
        HitArea[] sprites;
        if ((sprites = panel.getSprites()) != null) {
            int i = sprites.length;
            while (--i >= 0) {
                // The same inclusive bounds test as the soft keys, written as a rejection.
                if (sprites[i] == null || sprites[i].x > x || sprites[i].x + sprites[i].width < x || sprites[i].y > y || sprites[i].y + sprites[i].height < y) continue;
                panel.drawSprite(sprites[i], x, y);
                return;
            }
        }
    }

    /**
     * Only records the key; the top panel handles it on the next paint. A second press before then
     * replaces the first.
     */
    public final void keyPressed(int keyCode) {
        this.lastKey = keyCode;
    }

    /**
     * Each key release asks the world screen to redraw.
     */
    protected final void keyReleased(int keyCode) {
        WorldScreen.markRefresh();
    }

    /**
     * Draws one frame in this order: first-time setup, panels from the lowest visible one up,
     * soft-key labels, the wait bar, then the message bars. Exceptions are swallowed so the frame
     * just ends. painting is cleared in finally so that run can continue.
     */
    protected final void paint(Graphics g) {
        Graphics g2 = g;
        this.painting = true;
        try {
            g2.setFont(Settings.smallFont);
            if (!initialized) {
                // setFont(null) selects the default font in MIDP, so when smallFont is still null
                // the first frame stores the device default here and derives fontHeight from it.
                Settings.fontHeight = (Settings.smallFont = g2.getFont()).getHeight();
                GameCanvas c = this;
                // The first layout uses the canvas's real size, because a sizeChanged call may not
                // have arrived yet.
                this.sizeChanged(c.getWidth(), c.getHeight());
                RecordStoreCache.clearStore();
                initialized = true;
            }
            if (!sceneLoaded) {
                GameCanvas c;
                c = this;
                // The connect screen is pushed from inside paint so that it starts after the
                // layout above.
                this.pushPanel(ConnectScreen.getInstance());
                sceneLoaded = true;
            }
            Object[] panels;
            if ((panels = this.stack.toArray()).length > 0) {
                // Moves down while the entry is an inactive GameScreen or is not a GameScreen at
                // all. Example: [World, Form, Shop, Tip(inactive)] stops at Shop, so Shop and Tip
                // are drawn and World is not.
                int i = panels.length - 1;
                while (i > 0 && panels[i] instanceof GameScreen && !((GameScreen)panels[i]).isActive() || !(panels[i] instanceof GameScreen)) {
                    --i;
                }
                // When the lowest drawn panel is not the world screen, its overlay still runs
                // against the 1x1 offscreen so its per-frame work goes on.
                if (!(panels[i] instanceof WorldScreen)) {
                    WorldScreen.getInstance().paintOverlay(this.offscreen);
                }
                while (i < panels.length) {
                    if (panels[i] instanceof GameScreen) {
                        GameScreen panel = (GameScreen)panels[i];
                        // Only the top panel takes the key and updates; panels below are only
                        // rendered, so they stay still behind it.
                        if (i == panels.length - 1) {
                            if (this.waitTicks <= 0 && this.lastKey != 16777215) {
                                panel.handleKey(this.lastKey);
                            }
                            panel.update();
                        }
                        panel.render(g2);
                        // A box whose count is already 0 is still drawn in this frame and removed
                        // right after.
                        if (panel instanceof MessageBox) {
                            MessageBox d;
                            if ((d = (MessageBox)panel).selectedIndex == 0) {
                                this.removePanel(panel);
                            } else if (d.selectedIndex > 0) {
                                --d.selectedIndex;
                            }
                        }
                    }
                    ++i;
                }
            }
            Graphics g3 = g2;
            GameCanvas c = this;
            // Known labels and the empty string are drawn as images, and any other text is drawn
            // outlined. Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, so the labels hang from
            // the bottom corners.
            if (c.leftLabel != null) {
                if (c.leftLabel.equals("MENU")) {
                    MediaCache.getInstance().drawImageTemp(g3, "/ui/a/8.png", 1, Settings.screenHeight - 1, 36);
                } else if (c.leftLabel.equals("UPDATE")) {
                    MediaCache.getInstance().drawImageTemp(g3, "/ui/8.png", 1, Settings.screenHeight - 1, 36);
                } else if (c.leftLabel.equals("")) {
                    MediaCache.getInstance().drawImageTemp(g3, "/ui/a/6.png", 1, Settings.screenHeight - 1, 36);
                } else {
                    GameCanvas.drawOutlinedText(g3, c.leftLabel, 1, Settings.screenHeight + 1, 1680125, 1059879, 36);
                }
            }
            if (c.rightLabel != null) {
                if (c.rightLabel.equals("BREAK")) {
                    MediaCache.getInstance().drawImageTemp(g3, "/ui/a/11.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                } else if (c.rightLabel.equals("")) {
                    MediaCache.getInstance().drawImageTemp(g3, "/ui/a/7.png", Settings.screenWidth - 1, Settings.screenHeight - 1, 40);
                } else {
                    GameCanvas.drawOutlinedText(g3, c.rightLabel, Settings.screenWidth - 1, Settings.screenHeight + 1, 1680125, 1059879, 40);
                }
            }
            // Draws a full-width bar on the bottom edge, font height + 4 tall, with a fill and two
            // outlines behind the wait text.
            if (this.waitTicks > 0) {
                Graphics g4 = g2;
                GameCanvas gameCanvas = this;
                int barWidth = Settings.screenWidth;
                int barHeight = Settings.fontHeight + 4;
                int barY = Settings.screenHeight - barHeight;
                g4.setColor(15722436);
                g4.fillRect(0, barY, barWidth, barHeight);
                g4.setColor(9004336);
                g4.drawRect(1, barY + 1, barWidth - 2, barHeight - 2);
                g4.setColor(16050093);
                g4.drawRect(0, barY, barWidth - 2, barHeight - 2);
                g4.setColor(5516827);
                ++gameCanvas.dotTick;
                gameCanvas.dotTick %= 40;
                String text = "\u8bf7\u7a0d\u7b49";
                // curTick holds the x that centres the text horizontally.
                int curTick = Settings.screenWidth - Settings.smallFont.stringWidth(text) >> 1;
                int dotCount = 10;
                // Adds one dot for each whole ten that dotTick is above 10. Example: tick 25
                // passes the tests 10 < 25 and 20 < 25, so two dots; tick 39 gives the most,
                // three.
                while (dotCount < gameCanvas.dotTick) {
                    text = new StringBuffer().append(text).append(".").toString();
                    dotCount += 10;
                }
                g4.drawString(text, curTick, barY + (barHeight - Settings.fontHeight >> 1), 20);
                // One tick per drawn frame, so 300 ticks last at least about 30 s at the 100 ms
                // frame delay.
                gameCanvas.waitTicks--;
            }
            boolean leftShown = false;
            if (this.leftMessages != null && this.leftMessages.size() > 0) {
                // With the text box shown, the bar sits four font heights up; otherwise it sits
                // one font height up. Both positions move up by barOffset and 3 more. Example:
                // height 320, font 16, no text box, barOffset 0 gives y 301.
                int barY = (this.bottomBarShown ? Settings.screenHeight - (Settings.fontHeight << 2) : Settings.screenHeight - Settings.fontHeight) - barOffset - 3;
                int barWidth = Settings.screenWidth;
                int barHeight = Settings.fontHeight + 6;
                this.leftFrame = this.drawMessageBar(g2, this.leftMessages, 0, barY, barWidth, barHeight, this.leftFrame);
                leftShown = true;
            }
            if (this.rightMessages != null && this.rightMessages.size() > 0) {
                int barY = (this.bottomBarShown ? Settings.screenHeight - (Settings.fontHeight << 2) : Settings.screenHeight - Settings.fontHeight) - barOffset - 3;
                int barWidth = Settings.screenWidth;
                int barHeight = Settings.fontHeight + 6;
                // When both queues are showing, the right bar is stacked one bar height (font + 6)
                // above the left one.
                if (leftShown) {
                    barY -= Settings.fontHeight + 6;
                }
                this.rightFrame = this.drawMessageBar(g2, this.rightMessages, 0, barY, barWidth, barHeight, this.rightFrame);
            }
            // drawTextBox has to set this again during the next frame's panel drawing for the bars
            // to stay raised.
            this.bottomBarShown = false;
            // A key the top panel did not take this frame is dropped, not carried over.
            this.lastKey = 16777215;
        }
        catch (Exception exception) {
        }
        finally {
            this.painting = false;
        }
    }

    /**
     * Discards any key pressed since the last frame.
     */
    public final void clearKey() {
        this.lastKey = 16777215;
    }

    /**
     * true shows the wait bar for 300 frames; false hides it at once and accepts touches and keys
     * again.
     */
    public final void setWaiting(boolean isWaiting) {
        if (isWaiting) {
            this.waitTicks = 300;
        } else {
            this.waitTicks = 0;
        }
    }

    /**
     * frameCount is stored in hp and used as a repeat count by drawMessageBar. Types other than 1
     * and 2 are ignored, and each queue is created on first use.
     */
    public final void addBarMessage(String name, int frameCount, byte type) {
        ItemData2 bar = new ItemData2();
        bar.name = name;
        bar.hp = frameCount;
        if (type == 1) {
            if (this.leftMessages == null) {
                this.leftMessages = new ObjectList();
            }
            this.leftMessages.add((Object)bar);
        } else if (type == 2) {
            if (this.rightMessages == null) {
                this.rightMessages = new ObjectList();
            }
            this.rightMessages.add((Object)bar);
        }
    }

    /**
     * Draws the head message over a translucent strip with a frame and returns the next frame
     * value for the queue. Text that fits is centred for 10 frames per repeat. Example: hp 2 shows
     * for 10 frames, wraps to 0 with hp 1, shows 10 more, then hp 0 drops it. Longer text scrolls
     * through drawScrollingText.
     */
    private short drawMessageBar(Graphics g, ObjectList messages, int x, int y, int width, int height, short frame) {
        // An empty queue sets the caller's frame back to 0.
        if (messages == null || messages.size() == 0) {
            return 0;
        }
        short ret = frame;
        ItemData2 bar = (ItemData2)messages.get(0);
        if (this.barPixels == null) {
            this.barPixels = new int[10 * (height - 4)];
            int r = 0;
            while (r < height - 4) {
                int c = 0;
                while (c < 10) {
                    this.barPixels[r * 10 + c] = 1728053247;
                    ++c;
                }
                ++r;
            }
        }
        // Tiles the strip from x 2 and clips the last tile at width - 2. Example: width 240 draws
        // tiles at 2, 12, …, 232, and the last one is 6 pixels wide.
        int i = 2;
        while (i <= width - 4) {
            g.drawRGB(this.barPixels, 0, 10, i, y + 2, Math.min(10, width - 2 - i), height - 4, true);
            i += 10;
        }
        GameCanvas.drawFrame(g, 0, y, width, height);
        UiDrawUtil.defaultColor = 1710618;
        // i is reused: first it holds the text width less 4, compared with the room between the
        // 8-pixel margins.
        if ((i = UiDrawUtil.measureWidth(Settings.smallFont, bar.name) - 4) > Settings.screenWidth - 16) {
            // A scroll result of 3 ends one repeat, and the visible flag makes it count once. Any
            // result of 1 or more other than that counted 3 sets the flag again, so the next 3
            // counts. Removing the message returns frame 0 for the next one.
            if ((i = UiDrawUtil.drawScrollingText(g, bar.name, 8, y + 3, Settings.screenWidth - 16, UiDrawUtil.defaultColor, frame, 20)) == 3 && bar.visible) {
                bar.visible = false;
                --bar.hp;
                if (bar.hp <= 0) {
                    messages.remove(0);
                    i = 0;
                }
            } else if (i >= 1) {
                bar.visible = true;
            }
            ret = (short)i;
        } else {
            // Anchor 17 is TOP|HCENTER, so the text is centred on drawX.
            UiDrawUtil.drawColoredText(g, bar.name, Settings.drawX, y + 3, UiDrawUtil.defaultColor, 17, true);
            ret = (short)(frame + 1);
            if (ret >= 10) {
                ret = 0;
                --bar.hp;
                if (bar.hp <= 0) {
                    messages.remove(0);
                    ret = 0;
                }
            }
        }
        return ret;
    }

    /**
     * The text is split on '\n' by wrapText and fitted to the screen width less 16. The text box
     * is created on first use and refilled later; a null msg gives a single empty line. Ignored in
     * state 1.
     */
    public final void showNotice(ItemData2 msg) {
        if (this.state == 1) {
            return;
        }
        String[] lines = null;
        if (msg == null) {
            lines = new String[1];
            lines[0] = "";
        } else {
            lines = UiDrawUtil.wrapText(Settings.smallFont, msg.name, '\n', Settings.screenWidth - 16);
        }
        if (this.textBox == null) {
            this.textBox = new ScrollText(lines, (byte)50, 5, 0, (byte)3, 40);
            return;
        }
        this.textBox.setLines(lines, true);
    }

    public final byte getState() {
        return this.state;
    }

    /**
     * Entering 1 empties the text box, and entering 0 makes the next drawTextBox reload it. Other
     * values only store the state.
     */
    public final void setState(byte state) {
        this.state = state;
        if (this.state == 1 && this.textBox != null) {
            this.textBox.reset();
            return;
        }
        if (this.state == 0) {
            this.needRefresh = true;
        }
    }

    /**
     * Draws only in state 0, and only when the box has lines or a reload is pending. A reload
     * creates an empty box, or refills an empty one from ChatScreen.lastMessage. The box is two
     * font lines plus 20 tall, three font heights above the bottom less barOffset. When its paint
     * returns true, the box is reset.
     */
    public final void drawTextBox(Graphics g) {
        if (this.state != 0 || (this.textBox == null || !this.textBox.hasLines()) && !this.needRefresh) {
            return;
        }
        if (this.needRefresh) {
            if (this.textBox == null) {
                this.showNotice(null);
            } else if (!this.textBox.hasLines()) {
                this.showNotice(ChatScreen.lastMessage);
            }
            this.needRefresh = false;
        }
        // Tells paint to lift this frame's message bars above the text box.
        this.bottomBarShown = true;
        int y = Settings.screenHeight - Settings.fontHeight * 3 - barOffset;
        int width = Settings.screenWidth;
        int height = (Settings.fontHeight << 1) + 20;
        // The tile strip is built on the first call, with that call's height.
        if (this.textBoxPixels == null) {
            this.textBoxPixels = new int[10 * (height - 4)];
            int r = 0;
            while (r < height - 4) {
                int c = 0;
                while (c < 10) {
                    this.textBoxPixels[r * 10 + c] = 1728053247;
                    ++c;
                }
                ++r;
            }
        }
        int i = 2;
        while (i <= width - 4) {
            g.drawRGB(this.textBoxPixels, 0, 10, i, y + 2, Math.min(10, width - 2 - i), height - 4, true);
            i += 10;
        }
        GameCanvas.drawFrame(g, 0, y, width, height);
        if (this.textBox != null) {
            boolean finished;
            if ((finished = this.textBox.paint(g, 8, y + (Settings.fontHeight >> 1), Settings.fontHeight << 1, 1710618, 20))) {
                this.textBox.reset();
            }
        }
    }

    /**
     * Draws two outlines, the second inset by one pixel on every side.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        g.setColor(9405017);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(13812113);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Draws the text four times, one pixel left, right, down and up, in the outline colour, then
     * once on top in the main colour. Null text draws nothing.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (text == null) {
            return;
        }
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * With a non-empty exit URL, asks first: the box's soft keys carry kinds -92 (open the URL,
     * then exit) and -88 (just exit), and handleCommand handles both. Otherwise the loop stops at
     * once.
     */
    public final void checkLogin() {
        String exitUrl;
        if ((exitUrl = StartGame.getScreen().getExitUrl()) != null && !exitUrl.equals("")) {
            MessageBox box = new MessageBox(null, StartGame.getScreen().getExitPrompt());
            ItemData2 item = new ItemData2();
            item.kind = -92;
            ItemData2 item2 = new ItemData2();
            item2.kind = -88;
            box.setSoftKeyOptions(item, item2);
            this.pushPanel(box);
            return;
        }
        instance.running = false;
    }

    /**
     * Each frame repaints while the canvas is current, or else keeps the world overlay running
     * offscreen, then processes the media queue and sleeps the rest of frameDelay. Example: a 30
     * ms frame sleeps 70 ms; a 120 ms frame does not sleep.
     */
    public final void run() {
        while (this.running) {
            try {
                this.frameStart = System.currentTimeMillis();
                if (this.currentDisplay == this) {
                    this.repaint();
                } else {
                    WorldScreen.getInstance().paintOverlay(this.offscreen);
                }
                MediaCache.getInstance().processQueue();
                if ((this.sleepTime = this.frameDelay - System.currentTimeMillis() + this.frameStart) > 0L) {
                    Thread.sleep(this.sleepTime);
                }
                // repaint only schedules the paint, so the loop waits while paint is still running
                // before starting the next frame.
                while (this.painting) {
                    Thread.sleep(10L);
                }
            }
            catch (Exception e) {
            }
        }
        // Shutdown: clear the record store cache, stop the game loop (ignoring errors), then try
        // pendingUrl.
        StartGame startGame = StartGame.getInstance();
        String url = this.pendingUrl;
        boolean exitApp = true;
        String requestUrl = url;
        StartGame midlet = startGame;
        RecordStoreCache.clearStore();
        try {
            StartGame.getGameLoop().stop();
        }
        catch (Exception e) {
        }
        if (requestUrl != null && requestUrl.length() > 0) {
            try {
                // platformRequest returns true when the MIDlet must exit before the request can be
                // served, so the MIDlet is destroyed here. Otherwise, or when the URL fails or is
                // empty, it is destroyed below.
                if (midlet.platformRequest(requestUrl)) {
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    return;
                }
            }
            catch (ConnectionNotFoundException connectionNotFoundException) {
            }
        }
        // exitApp is true here, so this runs whenever the URL path did not return.
        if (exitApp) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }

    /**
     * Stores a new left label and rebuilds the 30x16 touch box in the bottom-left corner, or
     * clears it for null.
     */
    public final void setLeftLabel(String label) {
        if (this.leftLabel == label) {
            return;
        }
        // Equal non-null text counts as no change, so the touch box is not rebuilt.
        if (!(this.leftLabel == null || label == null || !this.leftLabel.equals(label))) {
            return;
        }
        this.leftLabel = label;
        if (label == null) {
            leftButton = null;
        } else {
            leftButton = new HitArea();
            leftButton.x = 0;
            leftButton.y = Settings.screenHeight - 16;
            leftButton.width = 30;
            leftButton.height = 16;
        }
    }

    /**
     * Same as setLeftLabel, with the touch box in the bottom-right corner at width - 30.
     */
    public final void setRightLabel(String label) {
        if (this.rightLabel == label) {
            return;
        }
        if (!(this.rightLabel == null || label == null || !this.rightLabel.equals(label))) {
            return;
        }
        this.rightLabel = label;
        if (label == null) {
            rightButton = null;
        } else {
            rightButton = new HitArea();
            rightButton.x = Settings.screenWidth - 30;
            rightButton.y = Settings.screenHeight - 16;
            rightButton.width = 30;
            rightButton.height = 16;
        }
    }

    /**
     * Dispatches an action chosen in a MessageBox by its kind. Unless action.visible is true, the
     * box is removed first. Most kinds start a GameLauncher request with typed arguments and some
     * also pop the top panel. Others push ItemPanels by mode number, show confirm boxes whose
     * kinds come back here, or change the session. Unknown kinds fall to a generic request
     * carrying the kind.
     */
    public static final void handleCommand(ItemData2 action, MessageBox box) {
        int i;
        if (!action.visible) {
            instance.removePanel(box);
        }
        switch (action.kind) {
            case -388: {
                SyncClient sync = StartGame.getScreen();
                ItemData effect = action.effect;
                // Two names where the first starts with "SCRIP:" are sent as one name/value pair
                // with all five effect fields.
                if (action.names != null && action.names.length == 2 && action.names[0].startsWith("SCRIP:")) {
                    StringPair pair = new StringPair();
                    pair.name = action.names[0];
                    pair.value = action.names[1];
                    sync.sendRequest(effect.level, effect.rarity, effect.price, effect.count, effect.maxCount, new StringPair[]{pair});
                    return;
                }
                // Otherwise effect.type picks the call. 0, 1 and 3 send two, three or four effect
                // fields; 9 pops the top panel; 99 stops the loop. 4, 6, 7, 10 and unlisted types
                // do nothing.
                switch (effect.type) {
                    case 0: {
                        sync.sendCommand(effect.level, effect.rarity);
                        break;
                    }
                    case 1: {
                        sync.sendCommandWithValue(effect.level, effect.rarity, effect.price);
                        break;
                    }
                    case 3: {
                        sync.sendCommandPair(effect.level, effect.rarity, effect.price, effect.count);
                        break;
                    }
                    case 4:
                    case 6:
                    case 7:
                    case 10: {
                        break;
                    }
                    case 9: {
                        instance.popPanel();
                        break;
                    }
                    case 99: {
                        instance.running = false;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -200: {
                // Pops until a WorldScreen is on top, so one must be on the stack for this to end.
                while (!(instance.peekTop() instanceof WorldScreen)) {
                    instance.popPanel();
                }
                break;
            }
            case -135: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 2001)).setInt(-135);
                launcher.setText(action.tag);
                launcher.start();
                return;
            }
            case -100: {
                instance.removePanel(box);
                return;
            }
            // Pops the top panel. A positive action.id gets a confirm box whose confirm option
            // carries kind 95 (handled below, sending the id) and whose cancel carries -100, which
            // only removes the box. Otherwise a notice is shown that closes itself after its
            // 15-frame count.
            case -94: {
                GameCanvas.getInstance().popPanel();
                if (action.id > 0L) {
                    box = new MessageBox(null, "\u786e\u5b9a\u89e3\u9664\u5e08\u5f92\u5173\u7cfb\u5417?");
                    ItemData2 confirm = new ItemData2();
                    ItemData2 cancel = new ItemData2();
                    confirm.id = action.id;
                    confirm.name = "";
                    confirm.kind = 95;
                    cancel.name = "";
                    cancel.kind = -100;
                    box.setSoftKeyOptions(confirm, cancel);
                    int mode = 5;
                    MessageBox target = box;
                    box.softKeyMode = 5;
                    GameCanvas.getInstance().pushPanel(box);
                    return;
                }
                box = new MessageBox(null, "\u60a8\u5c1a\u672a\u4e0e\u5176\u4ed6\u73a9\u5bb6\u5efa\u7acb\u5e08\u5f92\u5173\u7cfb\uff0c\u65e0\u9700\u89e3\u9664\u4efb\u4f55\u5173\u7cfb!");
                GameCanvas.getInstance().pushDialog(box, (short)15);
                return;
            }
            case -93: {
                GameLauncher launcher;
                (launcher = new GameLauncher(1043)).setText(action.tag);
                launcher.start();
                return;
            }
            case -92: {
                // run hands this URL to the platform once the loop has stopped.
                instance.pendingUrl = StartGame.getScreen().getExitUrl();
                instance.running = false;
                return;
            }
            // Back to server selection: the whole stack is cleared, media released, the connect
            // screen pushed and pending input marked. i serves as a flag, 1 meaning no automatic
            // reconnect.
            case -91: {
                Settings.wantsExit = true;
                instance.removeFrom(0, true);
                MediaCache.getInstance().releaseAll();
                instance.pushPanel(ConnectScreen.getInstance());
                i = 1;
                Settings.hasPendingInput = true;
                ItemData2[] servers;
                // An automatic reconnect needs a known title and a page index above 0. A server
                // matches when its tag equals the title and its mp equals the page. A match sends
                // the connect record and breaks out of the switch; otherwise server select opens.
                if ((servers = ConnectScreen.getInstance().serverList.getItems()) != null && Settings.currentTitle != null && Settings.pageIndex > 0) {
                    int n = 0;
                    while (n < servers.length) {
                        if (servers[n] != null && servers[n].tag != null && servers[n].tag.equals(Settings.currentTitle) && servers[n].mp == Settings.pageIndex) {
                            WorldScreen.loadingLines = new String[]{"\u8fde\u63a5\u6e38\u620f\u670d\u52a1\u5668"};
                            StartGame.getGameLoop().sendRecord(new NamedValue(Settings.currentTitle, Settings.pageIndex));
                            i = 0;
                            break;
                        }
                        ++n;
                    }
                }
                if (i == 0) break;
                ConnectScreen.openServerSelect();
                return;
            }
            case -90: {
                Settings.hasPendingInput = false;
                Settings.isPaused = false;
                // The account name and password come from the action's tag and extra before server
                // select opens.
                InputForm.accountName = action.tag;
                InputForm.accountPassword = action.extra;
                ConnectScreen.openServerSelect();
                return;
            }
            // Full logout: stops the game loop, empties the stack, and shows the connect screen in
            // state 2.
            case -89: {
                ServerMessageHandler.alertShown = false;
                Settings.wantsExit = true;
                StartGame.stopGameLoop();
                instance.removeFrom(0, true);
                ConnectScreen.getInstance().setState((byte)2);
                instance.pushPanel(ConnectScreen.getInstance());
                return;
            }
            case -88: {
                // Ends the loop without a URL, so run only destroys the MIDlet.
                instance.running = false;
                return;
            }
            case -45: {
                GameLauncher launcher;
                (launcher = new GameLauncher(5038)).start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -44: {
                GameLauncher launcher;
                (launcher = new GameLauncher(5036)).start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -43: {
                GameLauncher launcher;
                (launcher = new GameLauncher(5034)).setInt(PetScreen.selectedSoulIndex);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -42: {
                GameCanvas.getInstance().popPanel();
                GameLauncher launcher;
                (launcher = new GameLauncher(7504)).setFlag(false);
                launcher.setFlag(false);
                launcher.start();
                return;
            }
            case -41: {
                GameCanvas.getInstance().popPanel();
                GameLauncher launcher;
                (launcher = new GameLauncher(7504, 7504)).setFlag(false);
                launcher.setFlag(true);
                launcher.start();
                return;
            }
            case -40: {
                GameCanvas.getInstance().popPanel();
                GameLauncher launcher;
                (launcher = new GameLauncher(7428)).setFlag(false);
                launcher.setLong(action.id);
                launcher.setLong(action.key);
                launcher.setInt(action.sort);
                launcher.start();
                return;
            }
            case -39: {
                GameCanvas.getInstance().popPanel();
                GameLauncher launcher;
                (launcher = new GameLauncher(7428)).setFlag(true);
                launcher.setLong(action.id);
                launcher.setLong(action.key);
                launcher.setInt(action.sort);
                launcher.start();
                return;
            }
            case -38: {
                GameCanvas.getInstance().popPanel();
                GameLauncher launcher;
                (launcher = new GameLauncher(1100, 1102)).setByte((byte)2);
                launcher.setLong(action.id);
                // The id is also kept in ItemPanel.pendingRemoveId, alongside the request that
                // carries it.
                ItemPanel.pendingRemoveId = action.id;
                launcher.start();
                return;
            }
            case -37: {
                GameLauncher launcher;
                (launcher = new GameLauncher(9021, 9021)).setLong(ItemPanel.potionItemId);
                launcher.setLong(ItemPanel.potionPetId);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -36: {
                // The request needs both fusion pets chosen. The top panel is popped either way.
                if (ItemPanel.fusionMainPet != null && ItemPanel.fusionSubPet != null) {
                    GameLauncher launcher;
                    (launcher = new GameLauncher(9017, 9017)).setLong(ItemPanel.fusionMainPet.id);
                    launcher.setLong(ItemPanel.fusionSubPet.id);
                    launcher.start();
                }
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -35: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2142)).setByte((byte)0);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -34: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2142)).setByte((byte)1);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -33: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2131)).setByte((byte)0);
                launcher.start();
                return;
            }
            case -32: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2131)).setInt(action.grade);
                launcher.start();
                return;
            }
            case -31: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7417, 7417)).start();
                instance.popPanel();
                return;
            }
            case -30: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7403, 7403)).start();
                instance.popPanel();
                return;
            }
            case -29: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7405)).setByte((byte)0);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -28: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7405)).setByte((byte)1);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -27: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7416)).setByte((byte)0);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -26: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7416)).setByte((byte)1);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -25: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7514)).setByte((byte)0);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -24: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7514)).setByte((byte)1);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -6: {
                GameLauncher launcher;
                (launcher = new GameLauncher(1045)).setFlag(true);
                launcher.setInt((int)action.id);
                launcher.start();
                return;
            }
            case -5: {
                GameLauncher launcher;
                (launcher = new GameLauncher(3607)).setFlag(false);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -4: {
                GameLauncher launcher;
                (launcher = new GameLauncher(3607)).setFlag(true);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -3: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7503)).setByte((byte)0);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -2: {
                GameLauncher launcher;
                (launcher = new GameLauncher(7503)).setByte((byte)1);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case -1: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2002, 2001)).setLong(WorldScreen.tileMap.mapId);
                launcher.setLong(WorldScreen.selectedObject.getId());
                launcher.start();
                return;
            }
            case 0: {
                // Removes the box again; removePanel ignores a box that is already gone. Unless
                // GameState.isEnabled is set or nothing is selected, kind 0 is sent with the map
                // id and the selected object's id. The break also ends the method.
                instance.removePanel(box);
                if (GameState.getInstance().isEnabled || WorldScreen.selectedObject == null) break;
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 2001)).setInt(action.kind);
                launcher.setLong(WorldScreen.tileMap.mapId);
                launcher.setLong(WorldScreen.selectedObject.getId());
                launcher.start();
                return;
            }
            case 95: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2144)).setLong(action.id);
                launcher.start();
                GameCanvas.getInstance().popPanel();
                return;
            }
            case 40005: {
                // The input form is a Displayable, so it goes on the stack through showDisplayable
                // and becomes current.
                GameCanvas.getInstance().showDisplayable(InputForm.show((byte)12));
                return;
            }
            case 40010: {
                // Sends the kind and pushes ItemPanel mode 1 straight away, without waiting for a
                // reply.
                GameLauncher launcher;
                (launcher = new GameLauncher(2001)).setInt(action.kind);
                launcher.start();
                ItemPanel panel = new ItemPanel(1);
                GameCanvas.getInstance().pushPanel(panel);
                return;
            }
            case 40015: {
                ItemPanel panel = new ItemPanel(5);
                instance.pushPanel(panel);
                return;
            }
            case 40018: {
                ItemPanel panel = new ItemPanel(16);
                instance.pushPanel(panel);
                return;
            }
            case 40021: {
                ItemPanel panel = new ItemPanel(15);
                instance.pushPanel(panel);
                return;
            }
            case 40024: {
                ItemPanel panel = new ItemPanel(14);
                instance.pushPanel(panel);
                return;
            }
            case 40027: {
                ItemPanel panel = new ItemPanel(6);
                instance.pushPanel(panel);
                return;
            }
            case 40159: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 7410)).setInt(action.kind);
                launcher.start();
                return;
            }
            case 40160: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 7418)).setInt(action.kind);
                launcher.start();
                return;
            }
            case 40163: {
                // GameState.currentTab 0 blocks this with a centred notice. Any other value sends
                // the request and pushes ItemPanel mode 22.
                if (GameState.currentTab == 0) {
                    MessageBox notice;
                    (notice = new MessageBox(null, "\u62b1\u6b49\uff0c\u60a8\u4e0d\u662f\u516c\u4f1a\u6210\u5458\uff0c\u65e0\u6743\u4f7f\u7528\u516c\u4f1a\u4ed3\u5e93\uff01")).setCentered(true);
                    GameCanvas.getInstance().pushPanel(notice);
                    return;
                }
                GameLauncher launcher;
                (launcher = new GameLauncher(2001)).setInt(action.kind);
                launcher.start();
                ItemPanel panel = new ItemPanel(22);
                GameCanvas.getInstance().pushPanel(panel);
                return;
            }
            case 40166: {
                GameState.getInstance();
                // Only currentTab 3 sends the request: a zero byte, a zero short and the row count
                // from ItemPanel.calcVisibleRows(). Other values get a notice with 15 as its last
                // argument.
                if (GameState.currentTab == 3) {
                    GameLauncher launcher;
                    (launcher = new GameLauncher(7419, 7419)).setByte((byte)0);
                    launcher.setShort((short)0);
                    launcher.setInt(ItemPanel.calcVisibleRows());
                    launcher.start();
                    return;
                }
                PetScreen.showMessage(null, "\u60a8\u7684\u516c\u4f1a\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01", (byte)15);
                return;
            }
            case 40170: {
                if (GameState.currentTab == 0) {
                    GameLauncher launcher;
                    (launcher = new GameLauncher(2001, 7424)).setInt(action.kind);
                    launcher.start();
                    return;
                }
                PetScreen.showMessage(null, "\u65e0\u6cd5\u540c\u65f6\u62e5\u6709\u4e24\u4e2a\u516c\u4f1a!", (byte)15);
                return;
            }
            case 40171: {
                // currentTab 3 gets a confirm box. Its confirm kind -30 comes back here to send
                // the request and pop the top panel, and its cancel kind -100 just removes the
                // box.
                if (GameState.currentTab == 3) {
                    box = new MessageBox(null, "\u786e\u5b9a\u89e3\u6563\u5f53\u524d\u516c\u4f1a\u5417?");
                    ItemData2 confirm = new ItemData2();
                    ItemData2 cancel = new ItemData2();
                    confirm.name = "";
                    confirm.kind = -30;
                    cancel.name = "";
                    cancel.kind = -100;
                    box.setSoftKeyOptions(confirm, cancel);
                    int mode = 5;
                    MessageBox target = box;
                    box.softKeyMode = 5;
                    GameCanvas.getInstance().pushPanel(box);
                    return;
                }
                PetScreen.showMessage(null, "\u60a8\u7684\u516c\u4f1a\u6743\u9650\u4e0d\u8db3\uff0c\u65e0\u6cd5\u8fdb\u884c\u6b64\u64cd\u4f5c\uff01", (byte)20);
                return;
            }
            case 40172: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 7413)).setInt(action.kind);
                launcher.start();
                return;
            }
            case 40191: {
                if (GameState.currentTab == 3) {
                    GameLauncher launcher;
                    (launcher = new GameLauncher(2001, 7421)).setInt(action.kind);
                    launcher.start();
                    return;
                }
                PetScreen.showMessage(null, "\u62b1\u6b49,\u4f60\u4e0d\u662f\u516c\u4f1a\u4f1a\u957f,\u65e0\u6743\u9650\u64cd\u4f5c!", (byte)20);
                return;
            }
            case 40192: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 7422)).setInt(action.kind);
                launcher.start();
                return;
            }
            case 40196: {
                ItemPanel panel = new ItemPanel(28);
                GameCanvas.getInstance().pushPanel(panel);
                return;
            }
            case 40197: {
                ItemPanel panel = new ItemPanel(40);
                GameCanvas.getInstance().pushPanel(panel);
                return;
            }
            case 40198: {
                ItemPanel panel = new ItemPanel(39);
                GameCanvas.getInstance().pushPanel(panel);
                return;
            }
            case 40199: {
                GameCanvas.getInstance();
                // Gathers effect items with category 100 and flags other than 1. None, or just
                // one, shows one of two notices. Two or more push ItemPanel mode 26 with one tab
                // listing them.
                if (GameState.getInstance().effectItems != null && GameState.getInstance().effectItems.size() > 0) {
                    ObjectList pets = new ObjectList();
                    Object item = null;
                    i = 0;
                    while (i < GameState.getInstance().effectItems.size()) {
                        ItemData2 pet;
                        if ((pet = (ItemData2)GameState.getInstance().effectItems.get(i)).category == 100 && pet.flags != 1) {
                            pets.add((Object)pet);
                        }
                        ++i;
                    }
                    if (pets.size() < 1) {
                        PetScreen.showMessage(null, "\u4f60\u8eab\u4e0a\u6ca1\u6709\u9b54\u5ba0,\u4e0d\u80fd\u8fdb\u884c\u5408\u6210\u9b54\u5ba0!", (byte)15);
                        return;
                    }
                    if (pets.size() < 2) {
                        PetScreen.showMessage(null, "\u9b54\u5ba0\u6570\u91cf\u4e0d\u8db3,\u4e0d\u80fd\u8fdb\u884c\u5408\u6210", (byte)15);
                        return;
                    }
                    ItemPanel panel = new ItemPanel(26);
                    ItemList[] lists = new ItemList[]{new ItemList("\u8bf7\u9009\u62e9\u53c2\u4e0e\u5408\u6210\u7684\u4e3b\u5ba0")};
                    lists[0].setProvider((ObjectList)pets);
                    panel.setTabs(lists);
                    GameCanvas.getInstance().pushPanel(panel);
                    return;
                }
                PetScreen.showMessage(null, "\u4f60\u8eab\u4e0a\u6ca1\u6709\u9b54\u5ba0,\u4e0d\u80fd\u8fdb\u884c\u5408\u6210\u9b54\u5ba0!", (byte)15);
                return;
            }
            case 40201: {
                ItemPanel panel = new ItemPanel(29);
                instance.pushPanel(panel);
                return;
            }
            case 40203: {
                ItemPanel panel = new ItemPanel(30);
                instance.pushPanel(panel);
                return;
            }
            case 40211: {
                ItemPanel panel = new ItemPanel(31);
                instance.pushPanel(panel);
                return;
            }
            case 40212: {
                ItemPanel panel = new ItemPanel(32);
                instance.pushPanel(panel);
                return;
            }
            // These four kinds share one request and pass the kind itself to tell them apart. The
            // same holds for the two kinds below.
            case 40214:
            case 40215:
            case 40216:
            case 40217: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 5026)).setInt(action.kind);
                launcher.start();
                return;
            }
            case 40223:
            case 40224: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 5027)).setInt(action.kind);
                launcher.start();
                return;
            }
            case 40286: {
                ItemPanel panel = new ItemPanel(36);
                GameCanvas.getInstance().pushPanel(panel);
                return;
            }
            case 60209: {
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 5030)).setInt(action.kind);
                launcher.start();
                return;
            }
            default: {
                // Any other kind becomes a generic request carrying the kind.
                GameLauncher launcher;
                (launcher = new GameLauncher(2001, 2001)).setInt(action.kind);
                launcher.start();
                break;
            }
        }
    }

    /**
     * Insets the rectangle by 2 on each side and fills it rounded, then fills an inner rounded
     * area inset 10 on the left, 11 on the right and 6 at top and bottom.
     */
    public static final void drawRoundPanel(Graphics g, int x, int y, int width, int height) {
        x += 2;
        width -= 4;
        y += 2;
        height -= 4;
        g.setColor(12118244);
        g.fillRoundRect(x, y, width, height, 12, 12);
        g.setColor(16316632);
        g.fillRoundRect(x + 10, y + 6, width - 21, height - 12, 8, 8);
    }

    public static void drawBackground(Graphics g) {
        // The +15 rounds up so that a partial last column or row of 16x16 tiles is still covered.
        // Example: width 170 gives (170+15)/16 = 11 columns.
        int cols = (Settings.screenWidth + 15) / 16;
        int rows = (Settings.screenHeight + 15) / 16;
        int x = 0;
        while (x < cols) {
            int y = 0;
            while (y < rows) {
                MediaCache.getInstance().drawImageTemp(g, "/ui/19.png", x << 4, y << 4, 20);
                ++y;
            }
            ++x;
        }
    }

    public static int drawHeader(Graphics g, String title) {
        return GameCanvas.drawHeaderColored(g, title, 15789280);
    }

    /**
     * The bar starts at y -10, above the screen, so only its lower rounded corners show. The title
     * is centred at y 2, and the result, font height + 5, is the y just under the header for the
     * caller to draw from.
     */
    public static int drawHeaderColored(Graphics g, String title, int textColor) {
        g.setColor(12239800);
        g.fillRoundRect(0, -10, Settings.screenWidth, Settings.fontHeight + 14, 10, 10);
        g.setColor(7237999);
        g.fillRoundRect(2, -8, Settings.screenWidth - 4, Settings.fontHeight + 10, 10, 10);
        UiDrawUtil.drawColoredText(g, title, Settings.drawX, 2, textColor, 17, true);
        return Settings.fontHeight + 5;
    }

    public static int drawBox(Graphics g, int x, int y, int width, int height) {
        return GameCanvas.drawBorderedBox(g, x, y, width, height, 7893861);
    }

    /**
     * Draws five nested rounded fills, each inset one pixel more, the last in fillColor. Returns
     * the y one pixel below the box so the caller can stack the next element.
     */
    public static int drawBorderedBox(Graphics g, int x, int y, int width, int height, int fillColor) {
        g.setColor(3156776);
        g.fillRoundRect(x, y, width, height, 8, 8);
        g.setColor(12239800);
        g.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 8, 8);
        g.setColor(10200737);
        g.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
        g.setColor(8290946);
        g.fillRoundRect(x + 3, y + 3, width - 6, height - 6, 8, 8);
        g.setColor(fillColor);
        g.fillRoundRect(x + 4, y + 4, width - 8, height - 8, 8, 8);
        return y + height + 1;
    }

    public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        g.setColor(16776948);
        g.fillRoundRect(x, y, width, height, 10, 10);
    }

    public static void drawNumber(Graphics g, String text, long value, int digitWidth, int x, int y, int spacing, int align) {
        GameCanvas.drawNumberText(g, text, String.valueOf(value), digitWidth, x, y, spacing, align);
    }

    /**
     * Draws value with glyphs cut from a 30-pixel-tall strip image at path text: digit d is taken
     * from x d*digitWidth, and '-' from a 20-wide cell at x 110. align 1 right-aligns at x, 2
     * centres, and any other value left-aligns. Example: "123" with digitWidth 8, spacing 1 and
     * align 1 is 2*9+8 = 26 wide, so it starts at x - 26.
     */
    public static void drawNumberText(Graphics g, String text, String value, int digitWidth, int x, int y, int spacing, int align) {
        int length = value.length();
        if (align == 1) {
            x -= (length - 1) * (digitWidth + spacing) + digitWidth;
        }
        if (align == 2) {
            x -= (length - 1) * (digitWidth + spacing) + digitWidth >> 1;
        }
        int charIndex = 0;
        while (charIndex < length) {
            char ch;
            if ((ch = value.charAt(charIndex)) == '-') {
                GameCanvas.drawImageClipped(g, text, x + (digitWidth + spacing) * charIndex, y, 20, 30, 110, 0);
            } else {
                GameCanvas.drawImageClipped(g, text, x + (digitWidth + spacing) * charIndex, y, digitWidth, 30, (ch - 48) * digitWidth, 0);
            }
            ++charIndex;
        }
        // Each glyph sets its own clip, so the clip is reset to the full screen afterwards.
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Shows the width by height window at (srcX, srcY) of the image at (x, y) by clipping to the
     * window and drawing the whole image offset by the source position. The clip is left set. A
     * window lying wholly left of or above the screen is skipped.
     */
    public static void drawImageClipped(Graphics g, String path, int x, int y, int width, int height, int srcX, int srcY) {
        Image image = MediaCache.getInstance().loadImage(path, true, false);
        if (g != null && image != null) {
            if (x + width <= 0 || y + height <= 0) {
                return;
            }
            g.setClip(x, y, width, height);
            g.drawImage(image, x - srcX, y - srcY, 20);
        }
    }

    /**
     * Fills a 15-pixel strip along the bottom and draws a line on its top edge.
     */
    public static void drawBottomBar(Graphics g) {
        g.setColor(7237999);
        g.fillRect(0, Settings.screenHeight - 15, Settings.screenWidth, 15);
        g.setColor(10200737);
        g.drawLine(0, Settings.screenHeight - 15, Settings.screenWidth, Settings.screenHeight - 15);
    }

    /**
     * Opens a MailScreen picker for the mode. Mode 3 lists all items, mode 6 only items with bit 0
     * of sort set, and modes 19 and 20 only effect items with that bit. An empty filtered list
     * shows a notice instead, passing mode as its last argument. Other modes, and empty source
     * lists, do nothing.
     */
    public final void openAttachMenu(byte mode) {
        if (mode == 3) {
            if (GameState.getInstance().allItems.size() > 0) {
                ItemList itemList = new ItemList("");
                itemList.setProvider(GameState.getInstance().allItems);
                MailScreen mail = new MailScreen();
                mail.open("\u6dfb\u52a0\u7269\u54c1", itemList);
                mail.setMode(mode);
                this.pushPanel(mail);
                return;
            }
        } else if (mode == 6) {
            if (GameState.getInstance().allItems != null && GameState.getInstance().allItems.size() > 0) {
                ObjectList attachable = new ObjectList();
                Object item = null;
                int j = 0;
                while (j < GameState.getInstance().allItems.size()) {
                    ItemData2 entry;
                    if (((entry = (ItemData2)GameState.getInstance().allItems.get(j)).sort & 1) == 1) {
                        attachable.add((Object)entry);
                    }
                    ++j;
                }
                if (attachable.size() <= 0) {
                    PetScreen.showMessage(null, "\u60a8\u7684\u80cc\u5305\u4e0d\u5305\u542b\u4efb\u4f55\u53ef\u90ae\u5bc4\u7684\u7269\u54c1!", mode);
                    return;
                }
                ItemList attachList = new ItemList("");
                attachList.setProvider(attachable);
                MailScreen mail = new MailScreen();
                mail.open("\u6dfb\u52a0\u9644\u4ef6", attachList);
                mail.setMode(mode);
                this.pushPanel(mail);
            }
        } else if ((mode == 19 || mode == 20) && GameState.getInstance().effectItems.size() > 0) {
            ObjectList pets = new ObjectList();
            Object item = null;
            int i = 0;
            while (i < GameState.getInstance().effectItems.size()) {
                ItemData2 entry;
                if (((entry = (ItemData2)GameState.getInstance().effectItems.get(i)).sort & 1) == 1) {
                    pets.add((Object)entry);
                }
                ++i;
            }
            if (pets.size() > 0) {
                ItemList petList = new ItemList("");
                petList.setProvider(pets);
                MailScreen mail = new MailScreen();
                mail.open("\u6dfb\u52a0\u9b54\u5ba0", petList);
                mail.setMode(mode);
                this.pushPanel(mail);
                return;
            }
            PetScreen.showMessage(null, "\u60a8\u7684\u80cc\u5305\u4e0d\u5305\u542b\u4efb\u4f55\u53ef\u6dfb\u52a0\u7684\u9b54\u5ba0!", mode);
        }
    }

    /**
     * Empties the text box if one exists.
     */
    public final void closeTextBox() {
        if (this.textBox != null) {
            this.textBox.reset();
        }
    }

    /**
     * Empties both message queues. The frame counters keep their values.
     */
    public final void clearBarMessages() {
        if (this.leftMessages != null) {
            this.leftMessages.clear();
        }
        if (this.rightMessages != null) {
            this.rightMessages.clear();
        }
    }

    /**
     * Callback from a panel. Tag 2 with state 1 from a NumberInputDialog with a title sends the
     * title and value A as a request. The cast happens only when tag is 2, and the panel is
     * removed in every case.
     */
    public final void onResult(GameScreen panel, byte tag, byte state) {
        GameLauncher gameLauncher;
        if (tag == 2 && state == 1 && ((NumberInputDialog)panel).title != null) {
            (gameLauncher = new GameLauncher(2003, 2001)).setText(((NumberInputDialog)panel).title);
            gameLauncher.setInt((int)((NumberInputDialog)panel).getValueA());
            gameLauncher.start();
        }
        this.removePanel(panel);
    }
}
