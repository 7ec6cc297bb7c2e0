/*
 * Modal numeric entry panel: a bordered box with optional header, body and footer text, one or two
 * value fields, and a ten-key on-screen keypad laid out below the box. setContent (or onPointer)
 * must run before render or getSprites, because it computes the box size and builds the keys hit
 * areas; render repeats the same row arithmetic so drawn elements line up with those areas. Taps
 * arrive through drawSprite, which turns them into key codes for handleKey. handleKey feeds digits
 * through appendDigit into the active field's buffer, keeps the value between 1 and its maximum,
 * switches fields, and on confirm pops the panel and notifies the listener. boxTop and cursorX are
 * scratch cursors shared by layout and drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Numbers in/out panel (a few Spinners)
public final class NumberInputDialog implements GameScreen {
	public String title;

	/**
	 * When true, a second field (valueB) is sized for, drawn and given a hit area, and handleKey
	 * allows switching to it.
	 */
	private boolean showExtra						= false;
	private int activeField							= 0;// Input field, 0: first value  1: second value
	private String[] bodyLines						= null;
	private String headerText						= "";
	/**
	 * Holds the caption passed as title2 to setContent, not its footer argument; null when empty.
	 */
	private String footerText						= "";
	private String[] footerLines					= null;
	private int boxWidth							= 110;	/** Dialog box width in pixels */
	private int boxHeight							= 0;	/** Dialog box height in pixels */
	private int boxTop;										/** Running Y position while laying out and drawing */

	/**
	 * Read by render to choose the pressed frame; field taps store 1000 or 1001, so no digit key
	 * is shown pressed after them.
	 */
	private int selectedKey;									// Key code of the last tapped key
	private int maxA;										// Max value for field 1 (valueA)
	private int maxB;										// Max value for field 2 (valueB)
	/**
	 * Digits accumulate here across key presses and are cleared only when appendDigit parses the
	 * buffer as 0.
	 */
	private StringBuffer inputBufferA;						// Digit buffer for field 1
	private StringBuffer inputBufferB;						// Digit buffer for field 2
	/**
	 * Row height shared by boxHeight, render's running cursor and the field hit areas, so all
	 * three stay aligned.
	 */
	private static int lineHeight						= Settings.fontHeight + 2;
	/**
	 * Both values start at 1, and handleKey never lets them fall below 1.
	 */
	private long valueA								= 1;
	private long valueB								= 1;
	private ResponseListener screenManager;
	private HitArea[] keys;
	private int cursorX;
	private boolean cursorBlink;
	private int keyState;

	/** Creates the dialog; the listener receives the confirmed result */
	public NumberInputDialog(ResponseListener screenManager) {
		this.screenManager = screenManager;
		this.inputBufferA = new StringBuffer();
		this.inputBufferB = new StringBuffer();
	}

	public final void setValueA(long valueA) {
		this.valueA = valueA;
	}
	/** Sets footer annotation lines (word-wrapped below main text) */
	public final void setFooterLines(String text) {
		// boxHeight is not recomputed here, and setContent later replaces footerLines from its
		// footer argument, so new lines fit the box only after onPointer rebuilds the layout.
		if (text != null) {
			footerLines = UiDrawUtil.wrapText(Settings.smallFont, text, '\n', 100);
		} else {
			footerLines = null;
		}
	}
	/**
	 * Sets the dialog texts and lays out the keypad.
	 * 
	 * @param header title above the first field; null keeps the current texts
	 * @param body text under the title
	 * @param title2 caption under the first field
	 * @param footer text under the caption
	 * @param showExtra whether a second value field is shown
	 */
	public final void setContent(String header, String body, String title2, String footer, boolean showExtra) {
		this.showExtra = showExtra;
		// Only showExtra changes; texts, box size and keys stay as before, and keys stays null if
		// setContent never got a header.
		if (header == null) {
			return;
		}

		this.headerText = header != null && !header.equals("") ? header : null;
		if (headerText != null) {
			// Width only grows: max(current, text width + 10), so it never shrinks between calls.
			boxWidth = Settings.smallFont.stringWidth(headerText) + 10 > boxWidth ? Settings.smallFont.stringWidth(headerText) + 10 : boxWidth;
		}
		this.bodyLines = body != null && !body.equals("") ? UiDrawUtil.wrapText(Settings.smallFont, body, '\n', 100) : null;

		this.footerText = title2 != null && !title2.equals("") ? title2 : null;
		if (footerText != null) {
			boxWidth = Settings.smallFont.stringWidth(footerText) + 10 > boxWidth ? Settings.smallFont.stringWidth(footerText) + 10 : boxWidth;
		}
		this.footerLines = footer != null && !footer.equals("") ? UiDrawUtil.wrapText(Settings.smallFont, footer, '\n', 100) : null;

		// Rows are header, body lines, caption, footer lines and one or two value fields; e.g. a
		// header, two body lines and one field give 4 rows, and with lineHeight 14 the box is
		// 4*14+8 = 64 px.
		boxHeight = ((headerText == null ? 0 : 1) + (bodyLines == null ? 0 : bodyLines.length) + (footerText == null ? 0 : 1) + (footerLines == null ? 0 : footerLines.length) + (this.showExtra ? 2 : 1)) * lineHeight + 8;
		
		// Keypad starts here; on a 240 px screen (240-137)/2+10 = 61, and five 20 px keys at a 23
		// px step span 112 px.
		cursorX = (Settings.screenWidth - 137) / 2 + 10;
		// boxTop is reused as the keypad row cursor, starting 14 px below the bottom of the
		// centred box.
		boxTop = ((Settings.screenHeight - boxHeight) >> 1) + boxHeight + 14;
		
		// Slots 0–9 hold digit keys and 12–13 the field areas; slots 10 and 11 are never filled,
		// so consumers of getSprites must skip nulls.
		keys = new HitArea[14];
				
		for (int j = 0; j < 10; j++) {
			keys[j] = new HitArea();
			keys[j].x = cursorX;
			keys[j].y = boxTop;
			keys[j].width = 20;
			keys[j].height = 20;
			// Key codes 48–57 are the characters '0'–'9', the range appendDigit accepts.
			keys[j].key = 48 + j;

			cursorX += 23;
			// After the fifth key a second row starts 26 px lower, leaving 6 px between 20 px
			// keys.
			if (j == 4) {
				boxTop += 26;
				cursorX = (Settings.screenWidth - 137) / 2 + 10;
			}
		}

		if (showExtra) {
			keys[12] = new HitArea();
			keys[12].x = (((Settings.screenWidth - boxWidth) >> 1) + 15);
			// Covers the first value field, the header row (if any) plus the body lines below the box top.
			keys[12].y = ((Settings.screenHeight - boxHeight) >> 1) + (((headerText == null ? 0 : 1) + (bodyLines == null ? 0 : bodyLines.length)) * lineHeight);
			keys[12].width = (boxWidth - 30);
			keys[12].height = (Settings.fontHeight + 2);
			keys[12].key = 1000;

			keys[13] = new HitArea();
			keys[13].x = (((Settings.screenWidth - boxWidth) >> 1) + 15);
			// Skips the first field row, the caption and the footer lines, the same order render
			// draws them in.
			keys[13].y = (keys[12].y + ((1 + (footerText == null ? 0 : 1) + (footerLines == null ? 0 : footerLines.length)) * lineHeight));
			keys[13].width = (boxWidth - 30);
			keys[13].height = (Settings.fontHeight + 2);
			keys[13].key = 1001;
		}
	}

	public final void setMaxA(int maxA) {
		this.maxA = maxA;
	}

	public final void setMaxB(int maxB) {
		this.maxB = maxB;
	}

	public final void handleKey(int key) {
		if (activeField == 0) {
			// Non-digit keys also pass through here; they append nothing, and the buffer is just
			// reparsed.
			valueA = appendDigit(inputBufferA, key, valueA, maxA, 11);
			// A lone '0' typed into an empty buffer parses to 0, clears the buffer and leaves the
			// value as it was.
			if (valueA <= 1) {
				valueA = 1;
			}
		} else {
			valueB = NumberInputDialog.appendDigit(inputBufferB, key, valueB, maxB, 11);
			if (valueB <= 1) {
				valueB = 1;
			}
		}

		// Switching runs after digit handling, so -1 and -2 first reach the old field, where they
		// change nothing.
		if (showExtra) {
			if (key == -1) {
				activeField = 0;
			} else if (key == -2) {
				activeField = 1;
			}
		}
		// The panel is popped before onResult runs; the listener reads getValueA and getValueB. -7
		// pops without any callback.
		if (key == -6 || key == -5) {
			GameCanvas.getInstance().popPanel();
			screenManager.onResult(this, (byte) 2, (byte) 1);
		} else if (key == -7) {//取消按钮
			GameCanvas.getInstance().popPanel();
		}
	}

	public final long getValueA() {
		return valueA;
	}

	public final long getValueB() {
		return valueB;
	}

	public final void render(Graphics g) {
		// Center the panel vertically on screen
		boxTop = ((Settings.screenHeight - this.boxHeight) >> 1);

		GameCanvas.drawBorderedBox(g, (Settings.screenWidth - this.boxWidth) >> 1, boxTop, this.boxWidth, this.boxHeight, 13815751);

		if (this.headerText != null) {
			UiDrawUtil.drawColoredText(g, this.headerText, Settings.drawX, boxTop + 3, 8282880, Graphics.TOP | Graphics.HCENTER, true);
			boxTop += lineHeight;
		}

		if (this.bodyLines != null) {
			UiDrawUtil.drawItemList(g, this.bodyLines, Settings.drawX, boxTop + 1, 0, Settings.drawX, Settings.smallFont, 0x1a1a1a, Graphics.TOP | Graphics.HCENTER);
			boxTop += (this.bodyLines.length * lineHeight);
		}

		// The field is inset 15 px on each side of the box; only the active field gets the
		// blinking cursor.
		drawValueField(g, this.valueA, (Settings.screenWidth - this.boxWidth) / 2 + 15, boxTop, this.boxWidth - 30, lineHeight, activeField == 0);
		boxTop += lineHeight;

		if (this.footerText != null) {
			UiDrawUtil.drawColoredText(g, this.footerText, Settings.drawX, boxTop + 1, 8282880, Graphics.TOP | Graphics.HCENTER, true);
			boxTop += lineHeight;
		}

		if (this.footerLines != null) {
			UiDrawUtil.drawItemList(g, this.footerLines, Settings.drawX, boxTop + 1, 0, Settings.drawX, Settings.smallFont, 0x1a1a1a, Graphics.TOP | Graphics.HCENTER);
			boxTop += (this.footerLines.length * lineHeight);
		}

		if (this.showExtra) {
			drawValueField(g, this.valueB, (Settings.screenWidth - this.boxWidth) / 2 + 15, boxTop, this.boxWidth - 30, lineHeight, activeField == 1);
			boxTop += lineHeight;
		}
		
		cursorX = (Settings.screenWidth - 137) / 2 + 10;
		// Same start geometry as setContent, so each drawn key covers its hit area.
		boxTop = ((Settings.screenHeight-boxHeight)>>1)+boxHeight+14;
		for (byte i = 0; i < 10; i++) {
			// use the pressed frame for the last tapped key
			if ((i + 48) == selectedKey) {
				// Offset 20 selects the pressed frame of the key image.
				keyState = 20;
			} else {
				keyState = 0;
			}
			GameCanvas.drawImageClipped(g, "/tm/0.png", cursorX, boxTop, 20, 20, keyState, 0);
			// digit glyph
			GameCanvas.drawImageClipped(g, "/t/2.png", cursorX + 7, boxTop + 5, 7, 11, i * 7, 0);
			cursorX += 23;
			if (i == 4) {
				boxTop += 26;
				cursorX = (Settings.screenWidth - 137) / 2 + 10;
			}
		}

		// Restores a full-screen clip for whatever draws next.
		g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
	}

	private void drawValueField(Graphics g, long value, int x, int y, int width, int height, boolean isActive) {
		g.setColor(0xafaa9a);
		g.fillRect(x, y, width, height);

		g.setColor(0x8e8b80);// Contour line
		// Darker left and top edges with lighter right and bottom edges give a sunken field.
		g.drawLine(x, y, x, y + height);// 左
		g.drawLine(x, y, x + width, y);// 上

		g.setColor(0xefe9cf);
		g.drawLine(x + width, y, x + width, y + height);// 右
		g.drawLine(x + 1, y + height, x + width, y + height);

		g.setColor(0);
		g.drawString(value + "", x + width - 4, y, Graphics.RIGHT | Graphics.TOP);
		if (isActive) {
			// Toggled on each draw of the active field, so the bar shows on every other frame.
			cursorBlink = !cursorBlink;
			if (cursorBlink) {
				g.drawString("|", x + width - 3, y, Graphics.LEFT | Graphics.TOP);
			}
		}
	}

	/** Handles a tap on one of the keypad or value field areas */
	public final void drawSprite(HitArea sprite, int pointerX, int pointerY) {
		// Field areas become -1 or -2 so handleKey selects that field; digit keys pass their own
		// code.
		if (showExtra) {
			if (sprite.key == 1000) {
				handleKey(-1);
			} else if (sprite.key == 1001) {
				handleKey(-2);
			}
		} else if (sprite.key == 1000) {
			handleKey(-1);
		}
		if (sprite.key >= 48 && sprite.key <= 57) {
			handleKey(sprite.key);
		} else if (sprite.key == 58) {
			handleKey(42);
		}
		selectedKey = sprite.key;
	}

	/** Parses digit input and returns updated value within bounds */
	public static long appendDigit(StringBuffer inputBuffer, int digit, long currentValue, long maxValue, int maxDigits) {
		String value = null;
		// With a current value of 0, a '0' key is ignored; otherwise its digit is appended to the
		// buffer.
		if (currentValue != 0 || digit != 0x30)// Starting with 0 is not allowed
		{
			StringBuffer target = inputBuffer;
			if (target == null) {
				target = new StringBuffer();
			}

			// Only the key codes '0'..'9' add a digit
			if (digit >= 0x30 && digit <= 0x39) {
				target.append(digit - 0x30);
			}
			// An empty buffer gives null, and currentValue is returned unchanged.
			value = target.toString().equals("") ? null : target.toString();
		}
		// Example with max 50: buffer "5" gives 5, "57" gives 50, and "573" still gives 50; once
		// the buffer passes 11 digits, the value stops changing.
		if (value != null && value.length() > 0 && value.length() <= 11) {
			long amount = Long.parseLong(value);
			// A buffer made only of zeros is emptied, so typing starts over.
			if (amount == 0) {
				inputBuffer.delete(0, inputBuffer.length());
			} else if (amount <= maxValue) {
				currentValue = amount;
			} else {
				currentValue = maxValue;
			}
		}
		return currentValue;
	}

	public final void reset() {
		// Clears both soft-key labels.
		GameCanvas.getInstance().setLeftLabel("");
		GameCanvas.getInstance().setRightLabel("");
	}

	public final void addLayer(ItemData2 o) {
	}

	public final HitArea[] getSprites() {
		return keys;
	}

	public final ItemData2[] getLayers() {
		return null;
	}

	public final void update() {
	}

	public final boolean isActive() {
		return false;
	}

	public final void onPointer(int pointerX, int pointerY) {
		// Rebuilds the box size and every hit area from the current texts, ignoring the pointer
		// coordinates, so footerLines set through setFooterLines are taken into account.
		if (headerText != null) {
			boxWidth = Settings.smallFont.stringWidth(headerText) + 10 > boxWidth ? Settings.smallFont.stringWidth(headerText) + 10 : boxWidth;
		}
		if (footerText != null) {
			boxWidth = Settings.smallFont.stringWidth(footerText) + 10 > boxWidth ? Settings.smallFont.stringWidth(footerText) + 10 : boxWidth;
		}

		boxHeight = ((headerText == null ? 0 : 1) + (bodyLines == null ? 0 : bodyLines.length) + (footerText == null ? 0 : 1) + (footerLines == null ? 0 : footerLines.length) + (this.showExtra ? 2 : 1)) * lineHeight + 8;

		cursorX = (Settings.screenWidth - 137) / 2 + 10;
		boxTop = ((Settings.screenHeight-boxHeight)>>1)+boxHeight+14;
		
		// A fresh array replaces keys, so the field areas exist only when showExtra is set.
		keys = new HitArea[14];
				
		for (int i = 0; i < 10; i++) {
			keys[i] = new HitArea();
			keys[i].x = cursorX;
			keys[i].y = boxTop;
			keys[i].width = 20;
			keys[i].height = 20;
			keys[i].key = 48 + i;

			cursorX += 23;
			if (i == 4) {
				boxTop += 26;
				cursorX = (Settings.screenWidth - 137) / 2 + 10;
			}
		}

		if (showExtra) {
			keys[12] = new HitArea();
			keys[12].x = (((Settings.screenWidth - boxWidth) >> 1) + 15);
			keys[12].y = ((Settings.screenHeight - boxHeight) >> 1) + (((headerText == null ? 0 : 1) + (bodyLines == null ? 0 : bodyLines.length)) * lineHeight);
			keys[12].width = (boxWidth - 30);
			keys[12].height = (Settings.fontHeight + 2);
			keys[12].key = 1000;

			keys[13] = new HitArea();
			keys[13].x = (((Settings.screenWidth - boxWidth) >> 1) + 15);
			keys[13].y = (keys[12].y + ((1 + (footerText == null ? 0 : 1) + (footerLines == null ? 0 : footerLines.length)) * lineHeight));
			keys[13].width = (boxWidth - 30);
			keys[13].height = (Settings.fontHeight + 2);
			keys[13].key = 1001;
		}
	}

}
