/*
 * Runs a numeric-entry screen that moves an amount between the wallet count in
 * GameState.wallets[1] and a balance that other code sets through setBalance. setMode picks the
 * mode, which decides how many entry rows appear and which request pair is sent, and then rebuilds
 * the touch targets. render draws the two balances, one or two entry rows and a 2x5 digit keypad,
 * using the same coordinates that layoutKeys computes. Key and touch input both go through
 * handleKey, which builds digits into the active field and sends a GameLauncher request on
 * confirm. getInstance creates one shared instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BankScreen implements GameScreen
{
	/**
	 * Mode 1 shows both deposit and withdraw rows and sends GameLauncher(6504, 6504); any other
	 * mode shows only the deposit row and uses GameLauncher(6506, 6507).
	 */
	private byte mode = 1;
	/**
	 * Set by the constructor to two font lines plus 4 pixels, e.g. fontHeight 12 gives 28; each of
	 * the two balance blocks takes this much height.
	 */
	private static int headerHeight = 0;
	private String title = "银行存款余额";
	private String walletLabel = "背包现金余额";
	private int balance = 0;
	/**
	 * Two font lines plus 15 pixels per entry row, e.g. fontHeight 12 gives 39; render and
	 * layoutKeys both use it, so the hit areas line up with the drawn rows.
	 */
	private static int rowHeight = 0;
	/**
	 * Running y position shared by render and layoutKeys; each one resets it before use, so its
	 * value between calls means nothing.
	 */
	private int curY = 0;
	/**
	 * Flipped each time the active amount box is drawn, so the cursor blinks at half the repaint
	 * rate.
	 */
	private boolean cursorVisible;
	/**
	 * Thirteen slots: 0-9 are keypad keys with ids 48-57, and 10-11 are the two entry rows in mode
	 * 1 with ids 1000 and 1001; slot 12 is never filled, and 10-11 stay null in other modes.
	 */
	private HitArea[] sprites;
	/**
	 * 0 edits the deposit amount and 1 the withdraw amount; only mode 1 can reach 1.
	 */
	private byte activeField = 0;
	private int depositAmount = 0;
	private int withdrawAmount = 0;
	/**
	 * Digits typed so far for each field; each buffer is cleared together with its amount whenever
	 * that field is reset.
	 */
	private StringBuffer depositBuf;
	private StringBuffer withdrawBuf;
	private int keyX;
	private int keyY;
	private static BankScreen instance;

	public final void setMode(byte mode)
	{
		this.mode = mode;
		// Mode 2 forces focus back to deposit because it has no withdraw row; layoutKeys must run
		// afterwards because the hit areas depend on the mode.
		switch(this.mode) {
		case 1:
			this.title = "银行存款余额";
			break;
		case 2:
			this.title = "公会仓库存款余额";
			this.activeField = 0;
		}

		this.layoutKeys();
	}

	public final boolean isActive()
	{
		return true;
	}

	private BankScreen()
	{
		headerHeight = (Settings.fontHeight << 1) + 4;
		rowHeight = (Settings.fontHeight << 1) + 15;
		this.depositBuf = new StringBuffer();
		this.withdrawBuf = new StringBuffer();
	}

	public static BankScreen getInstance()
	{
		if (instance == null) {
			instance = new BankScreen();
		}

		return instance;
	}

	public final void setBalance(int balance)
	{
		this.balance = balance;
	}

	public final void handleKey(int key)
	{
		if (this.activeField == 0) {
			StringBuffer buf = this.depositBuf;
			long current = this.depositAmount;
			GameState.getInstance();
			// The deposit is capped by the wallet count and the withdraw by the balance;
			// appendDigit returns the new amount from the key, the current value, the cap and the
			// limit 11, and it receives every key, including navigation and soft keys.
			this.depositAmount = (int)NumberInputDialog.appendDigit(buf, key, current, GameState.wallets[1].count, 11);
		} else {
			this.withdrawAmount = (int)NumberInputDialog.appendDigit(this.withdrawBuf, key, this.withdrawAmount, this.balance, 11);
		}

		if (key != -1 && key != -2) {
			if (key == -7) {
				// Cancel closes the panel and clears only the active field; the other field was
				// already cleared when focus left it.
				GameCanvas.getInstance().popPanel();
				if (this.activeField == 0) {
					this.depositAmount = 0;
					this.depositBuf.delete(0, this.depositBuf.length());
				} else {
					this.withdrawAmount = 0;
					this.withdrawBuf.delete(0, this.withdrawBuf.length());
				}
			} else if (key == -6 || key == -5) {
				GameLauncher request;
				if (this.activeField == 0) {
					if (this.depositAmount > 0) {
						// Deposit sends byte 0 and withdraw sends byte 1, each followed by the
						// amount, and then starts the request; the field is reset at once without
						// waiting for a reply, so the shown balance changes only when setBalance
						// is called.
						if (this.mode == 1) {
							(request = new GameLauncher(6504, 6504)).setByte((byte)0);
							request.setInt(this.depositAmount);
							request.start();
							this.depositAmount = 0;
							this.depositBuf.delete(0, this.depositBuf.length());
						} else {
							(request = new GameLauncher(6506, 6507)).setByte((byte)0);
							request.setInt(this.depositAmount);
							request.start();
							this.depositAmount = 0;
							this.depositBuf.delete(0, this.depositBuf.length());
						}
					} else {
						// A zero amount sends no request and shows a message instead.
						PetScreen.showMessage("", "你存入的金币不能少于1", (byte)20);
					}
				} else if (this.activeField == 1) {
					if (this.withdrawAmount > 0) {
						if (this.mode == 1) {
							(request = new GameLauncher(6504, 6504)).setByte((byte)1);
							request.setInt(this.withdrawAmount);
							request.start();
							this.withdrawAmount = 0;
							this.withdrawBuf.delete(0, this.withdrawBuf.length());
						} else {
							(request = new GameLauncher(6506, 6507)).setByte((byte)1);
							request.setInt(this.withdrawAmount);
							request.start();
							this.withdrawAmount = 0;
							this.withdrawBuf.delete(0, this.withdrawBuf.length());
						}
					} else {
						PetScreen.showMessage("", "你取回的金币不能少于1", (byte)20);
					}
				}
			}
		} else if (this.mode == 1) {
			// In mode 1 keys -1 and -2 clear the field being left and move focus to the other one;
			// other modes ignore them, so the deposit row stays active.
			if (this.activeField == 0) {
				this.depositAmount = 0;
				this.depositBuf.delete(0, this.depositBuf.length());
			} else {
				this.withdrawAmount = 0;
				this.withdrawBuf.delete(0, this.withdrawBuf.length());
			}

			this.activeField = (byte)(this.activeField == 0 ? 1 : 0);
		}

	}

	public final void render(Graphics g)
	{
		GameCanvas.drawBackground(g);
		g.setColor(5328451);
		// The header band covers both balance blocks plus 10 pixels.
		g.fillRect(0, 0, Settings.screenWidth, (headerHeight << 1) + 10);
		this.curY = 0;
		UiDrawUtil.drawColoredText(g, this.title, Settings.drawX, 1, 16777215, 17, true);
		g.setColor(9538685);
		// Three overlapping rectangles form a one-pixel bevel around the value box.
		g.fillRect(15, 2 + Settings.fontHeight, Settings.screenWidth - 30, Settings.fontHeight);
		g.fillRect(16, 1 + Settings.fontHeight, Settings.screenWidth - 32, Settings.fontHeight + 2);
		g.setColor(7237999);
		g.fillRect(16, 2 + Settings.fontHeight, Settings.screenWidth - 32, Settings.fontHeight);
		UiDrawUtil.drawColoredText(g, String.valueOf(this.balance), Settings.drawX, 2 + Settings.fontHeight, 16777215, 17, true);
		this.curY = headerHeight;
		UiDrawUtil.drawColoredText(g, this.walletLabel, Settings.drawX, this.curY + 1, 16777215, 17, true);
		g.setColor(9538685);
		g.fillRect(15, this.curY + 2 + Settings.fontHeight, Settings.screenWidth - 30, Settings.fontHeight);
		g.fillRect(16, this.curY + 1 + Settings.fontHeight, Settings.screenWidth - 32, Settings.fontHeight + 2);
		g.setColor(7237999);
		g.fillRect(16, this.curY + 2 + Settings.fontHeight, Settings.screenWidth - 32, Settings.fontHeight);
		GameState.getInstance();
		UiDrawUtil.drawColoredText(g, String.valueOf(GameState.wallets[1].count), Settings.drawX, this.curY + 2 + Settings.fontHeight, 16777215, 17, true);
		this.curY += headerHeight;
		// curY is now headerHeight * 2, the same start that layoutKeys uses for the row hit areas.
		this.drawRow(g, 0, this.curY, Settings.screenWidth, rowHeight, "请输入存款金额", this.depositAmount, this.activeField == 0);
		if (this.mode == 1) {
			this.curY += rowHeight;
			this.drawRow(g, 0, this.curY, Settings.screenWidth, rowHeight, "请输入取款金额", this.withdrawAmount, this.activeField == 1);
		}

		this.curY += rowHeight;
		// Keypad origin, e.g. screenWidth 240 gives (240 - 137) / 2 + 10 = 61, so the five keys of
		// a row sit at x 61, 84, 107, 130 and 153.
		this.keyX = (Settings.screenWidth - 137) / 2 + 10;
		// Subtraction binds before the shift, so this is (screenHeight - curY - 65) >> 1 added to
		// curY, which centres the two key rows below the entry rows; e.g. height 320 and curY 145
		// give 55 + 145 = 200.
		this.keyY = (Settings.screenHeight - this.curY - 50 - 15 >> 1) + this.curY;

		for(byte digit = 0; digit < 10; ++digit) {
			GameCanvas.drawImageClipped(g, "/tm/0.png", this.keyX, this.keyY, 20, 20, 0, 0);
			// Each digit glyph is a 7x11 cell of /t/2.png, picked at x offset digit * 7 and drawn
			// inside a 20x20 key image.
			GameCanvas.drawImageClipped(g, "/t/2.png", this.keyX + 7, this.keyY + 5, 7, 11, digit * 7, 0);
			this.keyX += 23;
			// After the fifth key the next row starts 26 pixels lower at the first x, giving 0-4
			// above 5-9.
			if (digit == 4) {
				this.keyY += 26;
				this.keyX = (Settings.screenWidth - 137) / 2 + 10;
			}
		}

		g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		GameCanvas.drawBottomBar(g);
	}

	public final void update()
	{
	}

	public final void drawSprite(HitArea area, int x, int y)
	{
		// Ids 48-57 are the character codes of '0' to '9', so a tapped key reaches handleKey as if
		// that digit had been pressed.
		if (area.id >= 48 && area.id <= 57) {
			this.handleKey(area.id);
		}

		// In mode 1, tapping the other row moves focus there and clears the field being left, as
		// keys -1 and -2 do; tapping the active row does nothing.
		if (this.mode == 1) {
			if (area.id == 1000) {
				if (this.activeField != 0) {
					this.activeField = 0;
					this.withdrawAmount = 0;
					this.withdrawBuf.delete(0, this.withdrawBuf.length());
				}
			} else if (area.id == 1001 && this.activeField != 1) {
				this.activeField = 1;
				this.depositAmount = 0;
				this.depositBuf.delete(0, this.depositBuf.length());
			}
		}

	}

	public final HitArea[] getSprites()
	{
		return this.sprites;
	}

	private void layoutKeys()
	{
		// Starts below both balance blocks, matching curY in render before the first row is drawn.
		this.curY = headerHeight << 1;
		this.keyX = (Settings.screenWidth - 137) / 2 + 10;
		this.sprites = new HitArea[13];
		if (this.mode == 1) {
			for(int i = 0; i < 2; ++i) {
				this.sprites[i + 10] = new HitArea();
				this.sprites[i + 10].x = 0;
				this.sprites[i + 10].y = this.curY;
				this.sprites[i + 10].width = Settings.screenWidth;
				this.sprites[i + 10].height = rowHeight;
				this.sprites[i + 10].id = i + 1000;
				this.curY += rowHeight;
			}
		} else {
			// Other modes draw only one row, so y skips that row without adding a hit area.
			this.curY += rowHeight;
		}

		// Uses the same formula as render so the touch targets cover the drawn keys.
		this.keyY = (Settings.screenHeight - this.curY - 50 - 15 >> 1) + this.curY;

		for(int i = 0; i < 10; ++i) {
			this.sprites[i] = new HitArea();
			this.sprites[i].x = this.keyX;
			this.sprites[i].y = this.keyY;
			this.sprites[i].width = 20;
			this.sprites[i].height = 20;
			this.sprites[i].id = i + 48;
			this.keyX += 23;
			if (i == 4) {
				this.keyY += 26;
				this.keyX = (Settings.screenWidth - 137) / 2 + 10;
			}
		}

	}

	public final ItemData2[] getLayers()
	{
		return null;
	}

	public final void reset()
	{
		GameCanvas.getInstance().setLeftLabel("");
		GameCanvas.getInstance().setRightLabel("");
	}

	public final void addLayer(ItemData2 item)
	{
	}

	private void drawRow(Graphics g, int x, int y, int width, int height, String label, int amount, boolean active)
	{
		if (active) {
			// Only the active row gets its own border and fill colours and the blinking cursor.
			GameCanvas.drawBorderedBox(g, 0, y, width, height, 13815751);
			UiDrawUtil.drawColoredText(g, label, Settings.drawX, y + 3, 8282880, 17, true);
			this.drawAmountBox(g, amount, 30, y + 6 + Settings.fontHeight, Settings.screenWidth - 60, Settings.fontHeight, active, 11512474);
		} else {
			GameCanvas.drawBorderedBox(g, 0, y, width, height, 10332835);
			UiDrawUtil.drawColoredText(g, label, Settings.drawX, y + 3, 8282880, 17, true);
			this.drawAmountBox(g, amount, 30, y + 6 + Settings.fontHeight, Settings.screenWidth - 60, Settings.fontHeight, active, 7368034);
		}

	}

	private void drawAmountBox(Graphics g, long amount, int x, int y, int width, int height, boolean active, int fillColor)
	{
		// Fills at x 30 with the given width; the amount is right-aligned 4 pixels inside the
		// right edge (anchor 24 is TOP|RIGHT), and the cursor sits just to its right.
		g.setColor(fillColor);
		g.fillRect(30, y, width, height);
		g.setColor(9341824);
		g.drawLine(30, y, 30, y + height);
		g.drawLine(30, y, 30 + width, y);
		g.setColor(15722959);
		g.drawLine(30 + width, y, 30 + width, y + height);
		g.drawLine(31, y + height, 30 + width, y + height);
		g.setColor(0);
		g.drawString((new StringBuffer()).append(amount).append("").toString(), 30 + width - 4, y, 24);
		if (active) {
			this.cursorVisible = !this.cursorVisible;
			if (this.cursorVisible) {
				g.drawString("|", 30 + width - 3, y, 20);
			}
		}

	}

	public final void onPointer(int width, int height)
	{
		// Rebuilds the hit areas for the new screen size.
		this.layoutKeys();
	}

	static {
		String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	}
}
