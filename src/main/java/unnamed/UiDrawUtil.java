/*
 * Static drawing and text helpers for a MIDP canvas UI whose strings carry inline markup: "/C"
 * plus two digits switches color, and "/:" plus a letter A–L stands for a face image drawn 15 px
 * wide. measureWidth, wrapText and drawColoredText (with drawFaceText) parse the same markup, so
 * measured widths and line breaks match what is drawn. drawItemList and both scrolling-text
 * methods are built on drawColoredText. defaultColor (set by drawItemList, read for code 88) and
 * scrollTick are static, so every caller shares them. The remaining methods are anchor math,
 * clamped index stepping and painters for frames, digit strips and a scroll bar.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiDrawUtil {

    public static Random random = new Random();

    // Colors selected by the "/Cnn" codes in text
    private static int[] colorTable = {16777215, 1841942, 16711680, 36876,
    21503, 16776960, 16711935, 65535, 13508820, 32768,
    10393994, 16753920, 11227937, 2874594, 16584206, 15919279,
    4407349, 15384346, 11206644, 3523142, 14909460, 13120046,
    12394201};

    /**
     * Indexed by the values in drawDigitStrip's points array; each image's width is read from
     * Settings.markerBytes at the same index, so both must cover the indices 0–4.
     */
    private static String[] digitImagePaths = {
        "/ui/n/11.png", "/ui/n/12.png", "/ui/n/13.png", 
        "/ui/n/16.png", "/ui/n/18.png"
    };

    /**
     * Only the length of this array is read, to bound the face index in drawFaceText.
     */
    public static final String[] faceTags = {"/:A", "/:B", "/:C", "/:D", "/:E", "/:F", "/:G", "/:H", "/:I", "/:J", "/:K", "/:L"};

    public static ItemData2 scrollState = new ItemData2();

    public static ItemData2 scrollStateAlt = new ItemData2();

    // Color used for the "/C88" code
    public static int defaultColor;

    /**
     * Pause counter for drawScrollingText. Being static, it is advanced by every call, so two
     * texts scrolled in the same frame share one counter.
     */
    private static byte scrollTick = 0;

    /**
     * Returns the on-screen width with each valid "/Cnn" code counted as zero width and each face
     * tag counted as 15 px. Null or empty text gives 0, and text with no markup goes straight to
     * the font. Example: "ab/C01cd" measures width("ab") + width("cd").
     */
    public static int measureWidth(Font font, String text) {
        if (text == null || text.length() <= 0) {
            return 0;
        }
        if (text.indexOf("/C") < 0 && text.indexOf("/:") < 0) {
            return font.stringWidth(text);
        }
        char[] chars = text.toCharArray();
        int width = 0;
        int mode = 0;
        int searchFrom = 0;
        while (true) {
            int idx = text.indexOf("/C", searchFrom);
            if (idx < 0) {
                break;
            }
            searchFrom = idx + 2;
            // A "/C" without two digits after it is not a code and stays in the measured text.
            if (searchFrom <= chars.length - 2
                    && chars[searchFrom] >= '0' && chars[searchFrom] <= '9'
                    && chars[searchFrom + 1] >= '0' && chars[searchFrom + 1] <= '9') {
                // mode holds the start index of the plain segment currently being accumulated; an
                // empty segment (two codes back to back) is skipped.
                if (mode != idx) {
                    width += font.stringWidth(text.substring(mode, idx));
                }
                // Skips the two digits so the next plain segment starts after the code.
                mode = (searchFrom += 2);
            }
        }
        width += font.stringWidth(text.substring(mode, text.length()));
        // Each "/:A".."/:L" tag is drawn as a 15 px face, not as its three characters, so their
        // text width is swapped for 15.
        searchFrom = 0;
        while (true) {
            int idx = text.indexOf("/:", searchFrom);
            if (idx < 0) {
                break;
            }
            searchFrom = idx + 2;
            // Example: in "x/:Ay" the three characters "/:A" are subtracted from the total and 15
            // is added. The extra increment moves past the letter.
            if (searchFrom <= chars.length - 1 && chars[searchFrom] >= 'A' && chars[searchFrom] <= 'L') {
                width -= font.stringWidth(text.substring(idx, idx + 3));
                width += 15;
                searchFrom++;
            }
        }
        return width;
    }

    /**
     * Splits text into lines no wider than maxWidth, counting markup as measureWidth does. Each
     * separator ends a line and is dropped, so consecutive separators give empty lines. A null
     * font returns null, and null text is treated as "". The remainder after the last break is
     * always appended, so text ending in a separator yields a trailing "".
     */
    public static String[] wrapText(Font font, String text, char separator, int maxWidth) {
        if (font == null) {
            return null;
        }
        if (text == null) {
            text = "";
        }
        if (measureWidth(font, text) <= maxWidth && text.indexOf(String.valueOf(separator)) < 0) {
            return new String[]{text};
        }
        ObjectList out = new ObjectList();
        char[] chars = text.toCharArray();
        int lineWidth = 0;
        int lineStart = 0;
        for (int i = 0; i < chars.length; i++) {
            // A whole "/Cnn" code is kept in the current line but adds no width, so the color
            // still applies after wrapping.
            if (chars[i] == '/' && i <= chars.length - 4
                    && chars[i + 1] == 'C' && chars[i + 2] >= '0' && chars[i + 2] <= '9'
                    && chars[i + 3] >= '0' && chars[i + 3] <= '9') {
                i += 3;
            } else {
                if (i >= chars.length) {
                    break;
                }
                // A face tag counts 15 px as one unit. If it overflows, the whole tag ends the
                // current line and the next line starts after it, so a tag is never split across
                // lines.
                if (chars[i] == '/' && i <= chars.length - 3
                        && chars[i + 1] == ':' && chars[i + 2] >= 'A' && chars[i + 2] <= 'L') {
                    i += 2;
                    if (i >= chars.length) {
                        break;
                    }
                    lineWidth += 15;
                    if (lineWidth >= maxWidth && i > 0) {
                        out.add(new String(chars, lineStart, i + 1 - lineStart));
                        lineStart = i + 1;
                        lineWidth = 0;
                    }
                } else if (chars[i] == separator) {
                    // Text such as "a||b" with separator '|' gives "a", "" and "b".
                    String line = (i - lineStart == 0) ? "" : new String(chars, lineStart, i - lineStart);
                    out.add(line);
                    lineStart = i + 1;
                    lineWidth = 0;
                } else {
                    lineWidth += (font == null) ? 0 : font.charWidth(chars[i]);
                    // The character that overflows starts the next line; i-- makes the loop
                    // measure it again there. The i > lineStart check keeps the first character of
                    // each line on that line.
                    if (lineWidth >= maxWidth && i > lineStart) {
                        out.add(new String(chars, lineStart, i - lineStart));
                        lineStart = i;
                        i--;
                        lineWidth = 0;
                    }
                }
            }
        }
        out.add(new String(chars, lineStart, chars.length - lineStart));
        return (String[]) out.toArray(new String[out.size()]);
    }

    /**
     * Moves index one step when key equals nextKey or prevKey; nextKey is checked first. With
     * wrap, stepping past either end jumps to the other end; without it, the index is clamped.
     * Example: index 4, lastIndex 4, next key gives 0 with wrap and 4 without. A lastIndex of 0 or
     * less always yields 0.
     */
    public static final int cycleIndex(int index, int key, int prevKey, int nextKey, int unused, int lastIndex, boolean wrap) {
        if (key == nextKey) {
            index++;
        } else if (key == prevKey) {
            index--;
        }
        if (wrap) {
            if (index < 0) {
                index = lastIndex;
            } else if (index > lastIndex) {
                index = 0;
            }
        } else if (index < 0) {
            index = 0;
        } else if (index > lastIndex) {
            index = lastIndex;
        }
        if (0 >= lastIndex) {
            index = 0;
        }
        return index;
    }

    // Draws text with inline "/Cnn" color codes; returns the color in effect at the end
    public static final int drawColoredText(Graphics graphics, String text, int x, int y, int initialColor, int anchor, boolean draw) {
        // Returning initialColor unchanged lets callers chain the color through empty strings.
        if (text == null || text.equals("")) {
            return initialColor;
        }
        // 20 is Graphics.TOP | Graphics.LEFT. Other anchors are first converted to a top-left
        // point, because each segment is drawn with anchor 20 and placed by adding measured widths
        // to x.
        if (20 != anchor) {
            int[] xy = alignRect(x, y, measureWidth(Settings.smallFont, text), Settings.fontHeight, anchor);
            x = xy[0];
            y = xy[1];
        }
        char[] chars = text.toCharArray();
        int col = initialColor;
        int mode = 0;
        int idx = 0;
        while (true) {
            int strt = text.indexOf("/C", idx);
            if (strt < 0) {
                break;
            }
            idx = strt + 2;
            if (idx <= chars.length - 2
                    && chars[idx] >= '0' && chars[idx] <= '9'
                    && chars[idx + 1] >= '0' && chars[idx + 1] <= '9') {
                if (mode != strt) {
                    String sub = text.substring(mode, strt);
                    if (draw) {
                        drawFaceText(graphics, sub, x, y, col);
                    }
                    x += measureWidth(Settings.smallFont, sub);
                }
                // Example: "/C02" gives 2 and selects colorTable[2]; "/C88" gives defaultColor.
                // Any other number at or above the table length consumes the code but keeps the
                // current color.
                int idNo = (chars[idx] - 48) * 10 + chars[idx + 1] - 48;
                int newCol = -1;
                if (idNo == 88) {
                    newCol = defaultColor;
                } else if (idNo < colorTable.length) {
                    newCol = colorTable[idNo];
                }
                if (newCol != -1) {
                    col = newCol;
                }
                mode = (idx += 2);
            }
        }
        // With draw false, only the resulting color is computed; drawItemList uses this to carry
        // colors through items that are not on screen.
        if (draw) {
            if (mode == 0) {
                drawFaceText(graphics, text, x, y, col);
            } else {
                drawFaceText(graphics, text.substring(mode, text.length()), x, y, col);
            }
        }
        return col;
    }

    // Draws text, replacing "/:A".."/:L" tags with face images
    private static void drawFaceText(Graphics graphics, String text, int x, int y, int color) {
        if (text.indexOf("/:") < 0) {
            graphics.setColor(color);
            graphics.drawString(text, x, y, 20);
            return;
        }
        char[] chars = text.toCharArray();
        int mode = 0;
        int idx = 0;
        while (true) {
            int strt = text.indexOf("/:", idx);
            if (strt < 0) {
                break;
            }
            idx = strt + 2;
            if (idx <= chars.length - 1 && chars[idx] >= 'A' && chars[idx] <= 'L') {
                int faceId = chars[idx] - 'A';
                String faceImg = (faceId >= 0 && faceId < faceTags.length) ? "/face/" + faceId + ".png" : null;
                if (faceImg != null) {
                    if (mode != strt) {
                        String sub = text.substring(mode, strt);
                        graphics.setColor(color);
                        graphics.drawString(sub, x, y, 20);
                        x += measureWidth(Settings.smallFont, sub);
                    }
                    // Anchor 6 is VCENTER | LEFT, so the image's left edge sits at x and its
                    // middle at half the current font height below y.
                    MediaCache.getInstance().drawImageTemp(graphics, faceImg, x, y + (graphics.getFont().getHeight() >> 1), 6);
                    x += 15;
                    // The plain text resumes after the tag letter.
                    mode = ++idx;
                }
            }
        }
        graphics.setColor(color);
        if (mode == 0) {
            graphics.drawString(text, x, y, 20);
        } else {
            graphics.drawString(text.substring(mode, text.length()), x, y, 20);
        }
    }

    /**
     * Draws up to height / fontHeight rows starting at item offset and returns that row count, or
     * -1 when items is null or offset is past the end. defaultColor is set to c so a "/C88" code
     * restores the list's base color. Null items are skipped but still use their row.
     */
    public static int drawItemList(Graphics graphics, Object[] items, int x, int y, int offset, int height, Font font, int c, int lines) {
        if (items == null || offset >= items.length) {
            return -1;
        }
        int fh = font.getHeight();
        int count = height / fh;
        int idx = c;
        defaultColor = c;
        // The loop starts at 0 rather than offset so earlier items pass through drawColoredText
        // with draw false, carrying their color codes into the first visible row.
        for (int i = 0; i < items.length && i < offset
                + count; i++) {
            if (items[i] != null) {
                int lenY = y;
                int lenX = x;
                // The cases are anchor values: 36 BOTTOM|LEFT, 3 HCENTER|VCENTER, 33
                // BOTTOM|HCENTER, 17 TOP|HCENTER, 6 VCENTER|LEFT. Other values leave x and y as
                // the top-left corner.
                switch (lines) {
                    default:
                        break;
                    case 36:
                        lenY = y - height;
                        break;
                    case 3:
                        // When fewer rows remain than fit, the block is centered on its real
                        // height. Example: fontHeight 20 and height 100 give 5 rows; with 2
                        // remaining, lenY = y - 20.
                        int remaining = items.length - offset;
                        if (remaining >= count) {
                            lenY = y - (height >> 1);
                        } else {
                            lenY = y - (remaining * fh >> 1);
                        }
                        lenX = x - (measureWidth(Settings.smallFont, items[i].toString()) >> 1);
                        break;
                    case 33:
                        // Falls through to case 17 so bottom anchoring also centers each line
                        // horizontally.
                        lenY = y - height;
                    case 17:
                        lenX = x - (measureWidth(Settings.smallFont, items[i].toString()) >> 1);
                        break;
                    case 6:
                        lenY = y - (height >> 1);
                        break;
                }
                idx = drawColoredText(graphics, items[i].toString(), lenX, lenY + (i - offset) * fh, idx, 20, i >= offset && i < offset + count);
            }
        }
        return count;
    }

    /**
     * Converts an anchored point to the top-left corner using the MIDP bits: HCENTER 1, RIGHT 8,
     * VCENTER 2, BOTTOM 32. Example: width 40 with anchor 17 moves x left by 20 and leaves y
     * unchanged.
     */
    public static int[] alignRect(int x, int y, int width, int height, int anchor) {
        int[] position = new int[2];
        if ((anchor & 1) == 1) {
            x -= width >> 1;
        } else if ((anchor & 8) == 8) {
            x -= width;
        }
        if ((anchor & 2) == 2) {
            y -= height >> 1;
        } else if ((anchor & 32) == 32) {
            y -= height;
        }
        position[0] = x;
        position[1] = y;
        return position;
    }

    /**
     * Divides the second argument by the first. An i of zero throws ArithmeticException.
     */
    public static int quotient(int i, int k) {
        return k / i;
    }

    /**
     * Draws text clipped to width and returns the scroll offset, which the caller must store and
     * pass back as tick. While text remains hidden, it moves 2 px per call. At the end, scrollTick
     * counts past 20, then tick jumps to 1. The counter then runs on to 41 while tick stays at 1,
     * giving a pause at the start before it resets and scrolling resumes. Text that fits is drawn
     * normally with the given anchor.
     */
    public static short drawScrollingText(Graphics graphics, String text, int x, int y, int width, int c, short tick, int anchor) {
        int totalSize = measureWidth(Settings.smallFont, text);
        if (totalSize > width) {
            int[] xy = alignRect(x, y, width, Settings.fontHeight, anchor);
            int dx = xy[0];
            int dy = xy[1];
            // The clip height of 100 is fixed. The full-screen clip is restored afterwards, so
            // other drawing is not clipped.
            graphics.setClip(dx, dy, width, 100);
            drawColoredText(graphics, text, dx - tick, dy, c, 20, true);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            if (totalSize - tick > width) {
                if (scrollTick > 40) {
                    scrollTick = 0;
                } else if (scrollTick > 20) {
                    scrollTick++;
                    // A tick of 0 arriving during the pause (such as new text) resets the counter
                    // so scrolling starts on the next call.
                    if (tick < 1) {
                        scrollTick = 0;
                    }
                } else {
                    tick += 2;
                }
            } else {
                scrollTick++;
                if (scrollTick > 20) {
                    tick = 1;
                }
            }
        } else {
            drawColoredText(graphics, text, x, y, c, anchor, true);
        }
        return tick;
    }

    /**
     * Uses the same cycle as drawScrollingText, but keeps the offset in state.kind and the pause
     * counter in state.weight. Each state object therefore scrolls independently of the shared
     * scrollTick.
     */
    public static void drawScrollingTextState(Graphics graphics, String text, int x, int y, int width, int color, ItemData2 state, int anchor) {
        int totalSize = measureWidth(Settings.smallFont, text);
        if (totalSize > width) {
            int[] xy = alignRect(x, y, width, Settings.fontHeight, anchor);
            int dx = xy[0];
            int dy = xy[1];
            graphics.setClip(dx, dy, width, 100);
            drawColoredText(graphics, text, dx - state.kind, dy, color, 20, true);
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            if (totalSize - state.kind > width) {
                if (state.weight > 40) {
                    state.weight = 0;
                } else if (state.weight > 20) {
                    state.weight++;
                    if (state.kind < 1) {
                        state.weight = 0;
                    }
                } else {
                    state.kind += 2;
                }
            } else {
                state.weight++;
                if (state.weight > 20) {
                    state.kind = 1;
                }
            }
        } else {
            drawColoredText(graphics, text, x, y, color, anchor, true);
        }
    }

    /**
     * The shadow is drawn 1 px down and right first, so the main text covers it.
     */
    public static void drawShadowText(Graphics graphics, String text, int x, int y, int color, int shadowColor, int anchor) {
        if (text == null) {
            return;
        }
        graphics.setColor(shadowColor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Three overlapping rectangles cut the corners: the top and bottom rows are 2 px shorter at
     * each end, and the next rows in are 1 px shorter, giving a rounded look in a fixed color.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(5606834);
        graphics.fillRect(x, y + 2, width, height - 4);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.fillRect(x + 2, y, width - 4, height);
    }

    /**
     * Same shape as drawFrame in the given color.
     */
    public static void drawFilledFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y + 2, width, height - 4);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        graphics.fillRect(x + 2, y, width - 4, height);
    }

    /**
     * The fill is inset by 1 px so the outline, drawn afterwards over the full bounds, frames it.
     */
    public static void drawRoundBox(int x, int y, int width, int height, int fillColor, int outlineColor, int arcWidth, int arcHeight, Graphics graphics) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x + 1, y + 1, width - 1, height - 1, arcWidth, arcHeight);
        graphics.setColor(outlineColor);
        graphics.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    /**
     * Example: (3, 5) gives 0, and (9, 5) gives 4.
     */
    public static int subtractOrZero(int value, int amount) {
        if (value < amount) {
            return 0;
        }
        return value - amount;
    }

    /**
     * Adds step only while the result stays below target, so the value never reaches target and
     * never decreases. Example: (7, 10, 2) gives 9, then 9 stays 9.
     */
    public static int advanceToward(int value, int target, int step) {
        if (value < target - step) {
            return value + step;
        }
        return value;
    }

    /**
     * Applies only when maxOuter exceeds step. Value rises by one once current is at least step
     * ahead of it, and a current of 0 or less resets it to 0. Example: value 2, current 7, step 5
     * gives 3.
     */
    public static byte stepByteUp(byte value, byte current, int step, int maxOuter) {
        if (maxOuter > step) {
            if (current - value >= step) {
                value++;
            } else if (current <= 0) {
                value = 0;
            }
        }
        return value;
    }

    /**
     * Applies only when maxOuter exceeds step. Value falls by one while current is below it,
     * resets to 0 when current is 0, and jumps from 0 to maxOuter - step when current is the last
     * index. Example: maxOuter 12, step 5, current 11 gives 7.
     */
    public static byte stepByteDown(byte value, byte current, int step, int maxOuter) {
        if (maxOuter > step) {
            if (current < value && value > 0) {
                value--;
            } else if (current == 0) {
                value = 0;
            } else if (current == maxOuter - 1 && value == 0) {
                value = (byte) (maxOuter - step);
            }
        }
        return value;
    }

    /**
     * Draws a row at vertical position value, clipped to a box starting at x 26. Each entry draws
     * its digit image followed by a 5 px gap image: "/ui/n/9.png" between entries and
     * "/ui/n/10.png" after the last. Each entry of points must index both digitImagePaths and
     * Settings.markerBytes.
     */
    public static int drawDigitStrip(Graphics graphics, byte[] points, int y, int value, int width, int offset) {
        int total = 0;
        int localOffset = offset;
        graphics.setClip(26, value, width, Settings.fontHeight);
        for (int i = 0; i < points.length; i++) {
            total += Settings.markerBytes[points[i]];
            total += 5;
        }
        int x;
        // A strip wider than the box scrolls left 2 px per call using the returned offset. When
        // the offset reaches total - width/2, it restarts at -width, so the strip re-enters from
        // the right.
        if (total > width) {
            if (localOffset >= total - (width >> 1)) {
                localOffset = -width;
            }
            x = 26 - localOffset;
            localOffset += 2;
        } else {
            // Parsed as (width - total) >> 1, which centers a strip that fits.
            x = 26 + (width - total >> 1);
        }
        for (int i = 0; i < points.length; i++) {
            MediaCache.getInstance().drawImage(graphics, digitImagePaths[points[i]], x, value, 20);
            x += Settings.markerBytes[points[i]];
            if (i == points.length - 1) {
                MediaCache.getInstance().drawImage(graphics, "/ui/n/10.png", x, value, 20);
            } else {
                MediaCache.getInstance().drawImage(graphics, "/ui/n/9.png", x, value, 20);
            }
            x += 5;
        }
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        return localOffset;
    }

    // Counts CJK and full-width characters as two columns
    public static int displayLength(String str) {
        int len = 0;
        char[] cs = str.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] > 0x4DFF && cs[i] < 0x9FA5) {
                len += 2;
            } else if (cs[i] > 65280 && cs[i] < 65375) {
                len += 2;
            } else if (cs[i] == 12288) {
                len += 2;
            } else {
                len++;
            }
        }
        
        return len;
    }

    public static void drawScrollBar(Graphics graphics, int x, int y, int total, int range, int offset) {
        // The range is forced to at least 1 and offset clamped to 0..range-1, so the division
        // below cannot fail and the thumb stays inside the track.
        if (range < 1) {
            range = 1;
        }
        if (offset > range - 1) {
            offset = range - 1;
        } else if (offset < 0) {
            offset = 0;
        }
        // The thumb length is the ceiling of (total - 10) / range, with a minimum of 2. Example:
        // total 110 and range 3 give 34; offset 1 then places the thumb at y + 5 + 33.
        int segment = (total - 10) / range + (((total - 10) % range == 0) ? 0 : 1);
        if (segment < 2) {
            segment = 2;
        }
        graphics.setColor(7121059);
        graphics.fillRect(x, y, 7, total);
        graphics.setColor(8569532);
        int innerX = x + 1;
        int innerY = y + 1;
        graphics.fillRect(innerX, innerY, 6, total - 1);
        y += 5 + (total - 10) * offset / range;
        graphics.setColor(16316632);
        graphics.fillRect(x + 1, y, 5, segment);
        graphics.setColor(10545366);
        graphics.fillRect(x + 2, y + 1, 4, segment - 1);
        graphics.setColor(8569532);
        graphics.fillRect(x + 2, y + 1, 3, segment - 2);
        // The images sit just above the thumb (anchor 36, BOTTOM|LEFT) and just below it (anchor
        // 20, TOP|LEFT).
        MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/9.png", x + 1, y - 1, 36);
        MediaCache.getInstance().drawImageTemp(graphics, "/ui/a/10.png", x + 1, y + segment + 1, 20);
    }


}
