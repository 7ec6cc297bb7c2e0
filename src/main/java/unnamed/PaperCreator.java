/*
 * Runs the character-creation screen: a strip of avatar choices from avatarTable, a nickname line,
 * and a scrollable description of the selected body shape. Keys and taps change selectedIndex, and
 * firstVisible is then recomputed so the selection stays near the middle of the strip. Confirming
 * with a nickname sets submitPending; render then plays the selected avatar's confirm animation
 * and sends the creation request when that animation reaches its last frame. Descriptions and
 * titles come from GameState.altItems and are wrapped once, on the first render. Touch areas are
 * also built lazily in render and discarded by onPointer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import start.StartGame;

public final class PaperCreator implements GameScreen {

	private GameCanvas display;

	public String nickname; //按下确认后屏幕显示的apelido字样

	public static String savedNickname;

	private String[][] descriptionLines;

	private String[] titles; // titulo the item

	private int scrollOffset; // 滚动条

	/**
	 * Set by update from scrollOffset, scrollStep and the description length; drawItemDetails
	 * draws the scroll arrows from them.
	 */
	private boolean canScrollUp;

	private boolean canScrollDown;

	/**
	 * Set by the confirm key; render clears it once the confirm animation ends and the request has
	 * been sent.
	 */
	private boolean submitPending;

	/**
	 * Built at the end of render from that frame's layout; onPointer sets it to null to force a
	 * rebuild.
	 */
	private HitArea[] touchAreas;

	/**
	 * The step returned by the last drawItemList call; it is 0 before the first render, so down
	 * does nothing until then.
	 */
	private int scrollStep; // scroll

	private byte visibleCount; // 左右人物显示的个数	
	private byte firstVisible; // 第一个显示在屏幕上的ID号	
	private byte selectedIndex;// 选中的ID号
	
	/**
	 * Five avatars on screens wider than 176 pixels, otherwise three; both counts are odd, so one
	 * slot is the middle.
	 */
	public PaperCreator() {
		display = GameCanvas.getInstance();
		
		if (Settings.screenWidth > 176) {
			this.visibleCount = 5;
			return;
		}

		this.visibleCount = 3;
	}
	
	public final void handleKey(int keyCode) {
		if (keyCode == -3 || keyCode == 52) { // 左
			// Stepping left from 0 gives -1, which is clamped back to 0. scrollOffset is reset
			// only when the selection really moved, so the new description starts at its top.
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 0;
			} else { // 重置滚动条的位置
				scrollOffset = 0;
			}

		} else if (keyCode == -4 || keyCode == 54) {// 右
			if (++selectedIndex >= this.avatarTable.length) {
				selectedIndex = (byte) (this.avatarTable.length - 1);
			} else {
				scrollOffset = 0;
			}

		} else if (keyCode == -2 || keyCode == 56) {// 下
			if (descriptionLines != null && descriptionLines[this.avatarTable[this.selectedIndex][0] - 1] != null) {
				// Scrolls only while another step still starts inside the text: with 10 lines and
				// a step of 4, the offset goes 0, 4, 8 and stops.
				if (scrollOffset + scrollStep < descriptionLines[this.avatarTable[this.selectedIndex][0] - 1].length) {
					scrollOffset += scrollStep;
				}
			}
		} else if (keyCode == -1 || keyCode == 50) {// 上
			if (scrollOffset > 0) {
				scrollOffset = Math.max(0, scrollOffset - scrollStep);
			}
		} else if (keyCode == -6) { // 菜单
		
			// Without a nickname, a message box asks the player to press 5 or the centre key
			// first.
			if (nickname == null) {
				MessageBox messageBox = new MessageBox(null,"Pressione a tecla 5 ou chave central para digitar um apelido.");
				this.display.pushPanel(messageBox);
			} else {
				submitPending = true; //设置为确定创建人物形象
			}
			
		} else if (keyCode == -7) { // 返回
			this.display.popPanel();
			// If closing this screen empties the panel stack, the game loop stops and the connect
			// screen is pushed.
			if (this.display.peekTop() == null) {
				StartGame.stopGameLoop();
				this.display.pushPanel(ConnectScreen.getInstance());
			}
			savedNickname = null;
		} else if (keyCode == -5 || keyCode == 53) {
			// The static field keeps the nickname while the input form is shown; the back key
			// clears it.
			if (nickname != null)  savedNickname = nickname; 
			GameCanvas.getInstance().showDisplayable(InputForm.show((byte) 5));
		}
		// Centres the strip on the selection and clamps it to the table: with five visible and
		// eight entries, index 6 gives 6 − 2 = 4, clamped to 8 − 5 = 3.
		this.firstVisible = (byte) (selectedIndex - (this.visibleCount >> 1));
		if (firstVisible < 0) {
			firstVisible = 0;
		} else if (firstVisible > this.avatarTable.length - this.visibleCount) {
			firstVisible = (byte) (this.avatarTable.length - this.visibleCount);
		}
	}
	
	public final void addLayer(ItemData2 data) {
	}

	public final void render(Graphics graphics) {
		graphics.setColor(2367769);
		graphics.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
		
		UiDrawUtil.defaultColor = 8020520; //颜色
		
		GameCanvas.drawHeader(graphics, "Criar um papel"); // 人物外形 1.CRIAR UM PAPEL
		
		int cellWidth = 38;
		
		// Puts the middle slot on drawX: with five visible, slot 0 is 2 × 38 = 76 pixels left of
		// the centre.
		int startX = (Settings.drawX) - (((this.visibleCount >> 1)) * cellWidth);
		int x = startX;
		int y = 80;

		// 选中人物脚下的光圈
		int selectedX = startX + (this.selectedIndex - this.firstVisible) * cellWidth;
		// Four nested filled ellipses, widest first, form the ring under the selected slot; a
		// 360-degree sweep fills each one completely.
		graphics.setColor(2959389);
		graphics.fillArc(selectedX - 37, 64, 75, 50, 360, 360);
		graphics.setColor(3485731);
		graphics.fillArc(selectedX - 28, 66, 56, 38, 360, 360);
		graphics.setColor(4472110);
		graphics.fillArc(selectedX - 20, 68, 40, 28, 360, 360);
		graphics.setColor(5393208);
		graphics.fillArc(selectedX - 15, 70, 30, 18, 360, 360);
		MediaCache.getInstance().drawImage(graphics, "/ln/2.png", selectedX, 80, 3);

		int i;
		for (i = 0; i < this.visibleCount; ++i) {
			x = startX + cellWidth * i;
			
			// Each row is {shape, gender}, and gender 1 is drawn as male.
			byte shape = this.avatarTable[i + this.firstVisible][0];
			boolean male = this.avatarTable[i + this.firstVisible][1] == 1 ? true
					: false;
			
			boolean selected = i + this.firstVisible == this.selectedIndex ? true
					: false;
			
			//绘制每一行人物
			if (shape >= 0) {
				// While a submission is pending, the selected slot plays frame set 1. The flag is
				// cleared before sending, so each confirm sends one request.
				if (this.submitPending && selected == true) {
					if (this.drawAvatarPart(graphics, shape, male, 1, x, 80)) {
						this.submitPending = false;

						// Request 3000 carries, in order, the nickname, the gender byte, the shape
						// byte, the debug flag, the selected tab and the facelift mode.
						GameLauncher request = new GameLauncher(3000, 3000);// 3000创建人物
						request.setText(this.nickname);
						request.setByte(this.avatarTable[this.selectedIndex][1]);
						request.setByte(this.avatarTable[this.selectedIndex][0]);
						request.setFlag(GameState.debugMode);
						request.setInt(Settings.selectedTab);
						request.setInt(SettingsMenu.faceliftMode);
						request.send();
						
					}
				} else {
					// Frame set 0 animates the selected avatar, and frame set 2 the others.
					this.drawAvatarPart(graphics, shape, male, selected ? 0 : 2, x, y);
				}

				// Resets the clip that the previous slot's cover tiles narrowed, on both branches.
				graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
			} else {
				graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
				
				MediaCache.getInstance().drawImage(graphics, "/ln/1.png", x - 8, 39, 20);
			}

			if (selected) {				

				AeffAnimation sprite;
				// Loads the selection marker, adds its palette image on first use, and advances
				// frame 0 on each render.
				if ((sprite = MediaCache.getInstance().loadSpriteCopy("/ln/0" + ".aef",this.display, false)).getImageCount() <= 0) {
					sprite.addImage(MediaCache.getInstance()
							.loadPalette("/ln/0.pwd", false));
				}
				
				RingBuffer frame = sprite.getFrame(0);
				sprite.drawFrame(graphics, x, y, frame);
				if (frame == null) {
					frame = sprite.getFrame(0);
				}
				frame.advance();
			} else {
			
				// Unselected slots get a 3 × 3 grid of 16-pixel tiles drawn over the figure,
				// clipped to a 24 × 45 box centred on the slot.
				int top = 38;
				x -= 12;
				graphics.setClip(x, top, 12 << 1, 45);

				for (int row = 0; row <= 2; ++row) {
					for (int col = 0; col < 3; ++col) {
						MediaCache.getInstance().drawImage(graphics, "/ui/16.png", x + (col << 4), top + (row << 4), 4 | 16);
					}
				}
			}
		}
		
		graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		
		i = 106;
		// The returned value becomes the top of the description panel, the up-arrow touch area and
		// the nickname touch band.
		int height = GameCanvas.drawBorderedBox(graphics, 1, i, Settings.screenWidth - 2, Settings.fontHeight + 4, 11249051);
		
		UiDrawUtil.drawColoredText(graphics,
				"Apelido :"
						+ (this.nickname == null ? "5 Tecla ou central"  : this.nickname), Settings.drawX, 107, 8020520, 17, true);
		
	
		GameCanvas.drawRoundPanel(graphics, 0, height, Settings.screenWidth,Settings.screenHeight - height - 15);

		// Shapes in avatarTable start at 1, so shape − 1 is the row in descriptionLines and
		// titles.
		drawItemDetails(graphics, (byte) (this.avatarTable[this.selectedIndex][0] - 1), height + 10);
		
		GameCanvas.drawBottomBar(graphics);
		
		/* 触摸  */
		if (this.touchAreas == null) {
			// Three fixed areas come first (up arrow, down arrow, and the nickname band from y 100
			// to the panel top), then one per visible slot, whose action is the slot number.
			this.touchAreas = new HitArea[this.visibleCount + 3];

			for (i = 0; i < this.touchAreas.length; ++i) {
				this.touchAreas[i] = new HitArea();
			}

			this.touchAreas[0].action = -1;//上
			this.touchAreas[0].x = (Settings.drawX) - 10;
			this.touchAreas[0].y = height + 5 + Settings.fontHeight;
			this.touchAreas[0].width = 20;
			this.touchAreas[0].height = 20;
			
			this.touchAreas[1].action = -2;//下
			this.touchAreas[1].x = (Settings.drawX) - 10;
			this.touchAreas[1].y = Settings.screenHeight - 15 - 15;
			this.touchAreas[1].width = 20;
			this.touchAreas[1].height = 20;
			
			this.touchAreas[2].action = -3;//昵称输入
			this.touchAreas[2].x = 0;
			this.touchAreas[2].y = 100;
			this.touchAreas[2].width = Settings.screenWidth;
			this.touchAreas[2].height = height - 100;
			
			for (i = 0; i < this.visibleCount; ++i) {
				this.touchAreas[i + 3].action = i;
				// Each slot box is 38 pixels wide and starts 19 pixels left of the slot centre.
				this.touchAreas[i + 3].x = startX + i * cellWidth - 19;
				this.touchAreas[i + 3].y = 40;
				this.touchAreas[i + 3].width = cellWidth;
				this.touchAreas[i + 3].height = 60;
			}

		}
	}
	/** 绘制人物部件 **/
	private boolean drawAvatarPart(Graphics g, byte shape, boolean male, int frameIndex, int x,
			int y) {
		AeffAnimation sprite;
		// Two resource rows per shape, male first: shape 3 female gives (3 − 1) × 2 + 1 = 5, so it
		// loads /r/223.aef plus the palettes listed after it in that row.
		int index = ((shape - 1) << 1) + (male ? 0 : 1);
		
		if ((sprite = MediaCache.getInstance().loadSpriteCopy(
				"/r/" + resourceIds[index][0]  + ".aef",StartGame.getInstance(), false)) != null) {
			// Palettes are attached only while the sprite has no images, so repeated renders do
			// not add them twice.
			if (sprite.getImageCount() == 0) {
				for (int i = 1; i < resourceIds[index].length; ++i) {
					String path;
					MediaCache cache;
					path = "/r/" + resourceIds[index][i] + ".pwd";
					cache = MediaCache.getInstance();
					sprite.addImage(cache.loadPalette(path, false));
				}
			}
		}

		if (sprite != null) {
			RingBuffer frame;
			if ((frame = sprite.getFrame(frameIndex)) != null) {
				sprite.drawFrame(g, x, y, frame);
				frame.advance();
				// True once the advanced frame index reaches capacity − 1; false otherwise and
				// when nothing loaded.
				if (frame.getIndex() == frame.getCapacity() - 1) {
					return true;
				}
			}
		}
		return false;
	}

	public final void update() {// 滚动条
		// Uses the same test as the scrolling in handleKey; when the current shape has no
		// description, the flags keep their old values.
		if (descriptionLines != null) {
			if (this.descriptionLines[this.avatarTable[this.selectedIndex][0] - 1] != null) {
				if (scrollOffset + scrollStep < descriptionLines[this.avatarTable[this.selectedIndex][0] - 1].length) {
					canScrollDown = true;
				} else {
					canScrollDown = false;
				}
				if (scrollOffset > 0) {
					canScrollUp = true;
				} else {
					canScrollUp = false;
				}
			}
		}
	}

	private void drawItemDetails(Graphics g, byte shape, int top) { // Item details
		int centerX = Settings.drawX;
		int arrowY = top + 2 + Settings.fontHeight;

		if (this.canScrollUp) { //上下滚动条符号
			MediaCache.getInstance().drawImage(g, "/ui/a/0.png", centerX, arrowY, 1 | 16);
		}

		if (this.canScrollDown) {
			MediaCache.getInstance().drawImage(g, "/ui/a/1.png", centerX, Settings.screenHeight - 18, 1 | 32);
		}
		
		// 按外形整理说明文字和名称
		if (descriptionLines == null) {
			// Built once: row k holds the text, wrapped to screenWidth − 30 at '\n', and the name
			// of the altItems entry whose shape is k + 1, with the last match winning. Rows with
			// no match stay null.
			descriptionLines = new String[GameState.altItems.length][];
			titles = new String[GameState.altItems.length];
			for (int k = 0; k < descriptionLines.length; k++) {
				for (int m = 0; m < GameState.altItems.length; m++) {
					if (k == (GameState.altItems[m].shape - 1)) {
						descriptionLines[k] = UiDrawUtil
								.wrapText(Settings.smallFont ,
										GameState.altItems[m].extra, '\n',
										Settings.screenWidth - 30);
						titles[k] = GameState.altItems[m].name;
					}

				}
			}
		}

		// The returned step drives scrolling; a single-line description is drawn with anchor 17,
		// and longer ones with anchor 20.
		if (descriptionLines[shape] != null) { // 第shape行		

			UiDrawUtil.defaultColor = 0;

			if (descriptionLines[shape].length > 1) {
				this.scrollStep = UiDrawUtil.drawItemList(g,
						descriptionLines[shape], 15, top + Settings.fontHeight + 4,
						this.scrollOffset, Settings.screenHeight - top - 15 - 10
								- Settings.fontHeight, Settings.smallFont,
								UiDrawUtil.defaultColor, 20);
			} else {
				this.scrollStep = UiDrawUtil.drawItemList(g,
						descriptionLines[shape], 15, top + Settings.fontHeight + 4,
						this.scrollOffset, Settings.screenHeight - top - 15 - 10
								- Settings.fontHeight, Settings.smallFont,
								UiDrawUtil.defaultColor,17);

			}
		}
		
		String gender = this.avatarTable[this.selectedIndex][1] == 1 ? "(Masculino)" : "(Feminino)";
		int textWidth = UiDrawUtil.measureWidth(Settings.smallFont, titles[shape] + gender);
		// The title box is 4 pixels wider than the text and is centred horizontally.
		UiDrawUtil.drawRoundBox((Settings.screenWidth -(textWidth + 5)) / 2, top + 1, textWidth + 4, Settings.fontHeight, 4472624, 4472624, 5, 5, g);
		
		// selectedIndex / 2 equals shape − 1 because avatarTable lists each shape's two entries
		// together: index 5, {3, 2}, uses textColors[2].
		UiDrawUtil.drawShadowText(g, titles[shape] + gender, Settings.drawX, top + 2,PaperCreator.textColors[this.selectedIndex / 2][0],PaperCreator.textColors[this.selectedIndex / 2][1], 17);
		
	}

	public final boolean isActive() {
		return true;
	}

	/**
	 * Leaves both soft-key labels empty; keys -6 and -7 still confirm and go back.
	 */
	public final void reset() {
		GameCanvas.getInstance().setLeftLabel("");
		GameCanvas.getInstance().setRightLabel("");	
	}

	/**
	 * Rows are {shape, gender}, each shape listed twice in a row; drawItemDetails relies on that
	 * pairing for its colours.
	 */
	private byte[][] avatarTable = new byte[][] { { 1, 1 }, { 1, 2 }, { 2, 1 },
			{ 2, 2 }, { 3, 1 }, { 3, 2 }, { 4, 1 }, { 4, 2 } };

	/**
	 * Drops the touch areas so the next render rebuilds them; the coordinates are not read.
	 */
	public final void onPointer(int x, int y) { //触摸屏
		this.touchAreas = null;
	}

	/**
	 * The arrow areas replay the up and down keys, and the nickname band acts as key -5 to open
	 * the input form. A slot area selects firstVisible plus the slot, re-centres the strip and
	 * restarts scrolling.
	 */
	public final void drawSprite(HitArea area, int x, int y) {
		switch (area.action) {
		case -3:
			this.handleKey(-5);
			return;
		case -2:
			this.handleKey(-2);
			return;
		case -1:
			this.handleKey(-1);
			return;
		default:
			this.selectedIndex = (byte) (area.action + this.firstVisible);
			this.firstVisible = (byte) (this.selectedIndex - (this.visibleCount >> 1));
			if (this.firstVisible < 0) {
				this.firstVisible = 0;
			} else if (this.firstVisible > this.avatarTable.length
					- this.visibleCount) {
				this.firstVisible = (byte) (this.avatarTable.length - this.visibleCount);
			}
			this.scrollOffset = 0;
			return;
		}
	}

	public final ItemData2[] getLayers() { //人物层
		return null;
	}

	public final HitArea[] getSprites() {
		return this.touchAreas;
	}
    
	/**
	 * One pair of colours per shape, passed to drawShadowText for the title.
	 */
	private static final int[][] textColors = new int[][] { { 15165261, 3938063 }, { 5360168, 1849874 }, {5820664, 1059879 }, { 14972652, 3346230 } };

	/**
	 * Rows are indexed by (shape − 1) × 2 plus 1 for female; the first value names the .aef file,
	 * and the rest name .pwd palettes.
	 */
	private static final short[][] resourceIds = { {143, 5305, 5147, 5139, 5135, 5134, 133, 5018 }, 
												{243, 117, 5305, 101, 108, 116, 133, 106, 105, 107 },
												{ 133, 5122, 5104, 5779, 5077, 5078, 5079, 5095, 5108, 5027, 12, 5106 },
												{ 233, 17, 76, 15, 71, 5779, 75, 63, 12, 16 }, 
												{ 123, 5032, 5028,5029, 5056, 5030, 5055, 5033, 5054, 5027 }, 
												{ 223, 36, 39,18, 27, 30, 24, 33, 25, 34 },
												{ 113, 2264, 5062,5060, 5111, 5075, 5063, 5061, 5058, 5057 }, 
												{ 213, 49, 56,59, 48, 40, 43, 62, 57, 53 } };
	
}
