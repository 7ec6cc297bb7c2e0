/*
 * Shows text lines in a fixed-height area and scrolls them upward one line at a time, with each
 * paint call acting as a tick. setLines appends lines to a bounded buffer and publishes them as an
 * array snapshot. paint counts idle ticks, starts a pixel-by-pixel scroll after pauseTicks, and
 * advances topLine once a full font height has passed. It reports completion after endPause ticks
 * once the last lines are on screen. setLines and paint both hold the object's lock, so paint
 * never sees the snapshot mid-rebuild.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private String[] lines;
    private int maxLines = 100;
    private int tickCount = -1;
    /**
     * Pixel shift of the text during a scroll, grown by scrollStep each paint and cleared when it
     * reaches the font height.
     */
    private int scrollOffset;
    private int pauseTicks = 5;
    private int topLine;
    private int baseLine;
    private boolean scrolling;
    private ObjectList lineBuffer;
    private byte scrollStep;
    private int endPause;

    public ScrollText(String[] lines, byte maxLines, int unused1, int unused2, byte scrollStep, int endPause) {
        this.baseLine = 0;
        this.scrollStep = scrollStep;
        this.maxLines = maxLines;
        this.endPause = endPause;
        // Must exist before reset, which clears it.
        lineBuffer = new ObjectList();
        reset();
        setLines(lines, false);
    }

    public final void setLines(String[] newLines, boolean rewindTop) {
        if (newLines == null) {
            return;
        }
        synchronized (this) {
            lines = null;
            for (int i = 0; i < newLines.length; i++) {
                lineBuffer.add(newLines[i]);
            }
            // Drops lines from the front until topLine is 1; e.g. topLine 4 removes three lines
            // and leaves topLine 1.
            if (rewindTop && topLine - 1 > 0) {
                do {
                    lineBuffer.remove(0);
                    topLine -= 1;
                } while (topLine - 1 > 0);
            }
            // Oldest lines past maxLines go and topLine moves down with them, not below 0, so the
            // same line stays on top; 103 lines with maxLines 100 remove three.
            while (lineBuffer.size() > maxLines) {
                lineBuffer.remove(0);
                if (topLine > 0) {
                    topLine -= 1;
                }
            }
            lines = new String[lineBuffer.size()];
            lineBuffer.copyInto(lines);
        }
    }

    public final void reset() {
        lines = null;
        lineBuffer.clear();
        scrolling = false;
        tickCount = 0;
        scrollOffset = 0;
        topLine = baseLine;
    }

    public final void rewind() {
        topLine = baseLine;
    }

    public final boolean hasLines() {
        if (lines != null && lines.length > 0) {
            return true;
        } else {
            return false;
        }
    }

    // Draws the visible lines; returns true once the end pause has elapsed.
    public final boolean paint(Graphics graphics, int x, int y, int width, int color, int unused) {
        synchronized (this) {
            int row;
            // The fourth argument is cut into whole text rows: 50 with a font height of 16 makes
            // width 3 visible rows and row 48 pixels.
            row = (width = width / Settings.fontHeight) * Settings.fontHeight;
            if (!scrolling) {
                ++tickCount;
            } else {
                scrollOffset += scrollStep;
                if (scrollOffset >= Settings.fontHeight) {
                    scrollOffset = Settings.fontHeight;
                    scrolling = false;
                    scrollOffset = 0;
                    ++topLine;
                }
            }
            // When every line fits, nothing scrolls and completion waits for endPause idle paints.
            if (lines.length <= width) {
                UiDrawUtil.drawItemList(graphics, lines, x, y, topLine, row, Settings.smallFont, color, 20);
                if (tickCount >= endPause) {
                    tickCount = 0;
                    return true;
                }
                return false;
            }
            // Lines remain below the visible rows, so after pauseTicks idle paints a scroll
            // begins.
            if (lines.length - topLine > width) {
                if (tickCount >= pauseTicks) {
                    tickCount = 0;
                    scrolling = true;
                }
            } else if (lines.length - topLine <= width) {
                UiDrawUtil.drawItemList(graphics, lines, x, y, topLine, row, Settings.smallFont, color, 20);
                if (tickCount >= endPause) {
                    tickCount = 0;
                    return true;
                }
                return false;
            }
            // The clip covers exactly the visible rows, while the draw height is widened by
            // scrollOffset plus almost a line so the next line slides in from below.
            int[] clipRect = UiDrawUtil.alignRect(x, y, Settings.screenWidth, row, 20);
            graphics.setClip(clipRect[0], clipRect[1], Settings.screenWidth, row);
            UiDrawUtil.drawItemList(graphics, lines, x, y - scrollOffset, topLine, row + (scrollOffset + Settings.fontHeight - 1), Settings.smallFont, color, 20);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            return false;
        }
    }
}
