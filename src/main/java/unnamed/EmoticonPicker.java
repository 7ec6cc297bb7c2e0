/*
 * Shows twelve face images in a six-column grid above the bottom bar. The player moves a highlight
 * with the arrow keys or keypad keys, or taps a cell. Choosing a face inserts its tag into the
 * chat input and closes the panel. computeLayout derives every coordinate from the Settings screen
 * metrics, and it must run before buildTouchAreas, which reads the column and row centres it
 * fills; onPointer repeats both steps. The shared selectedIndex drives the highlight in render and
 * the caption that updateDescription rebuilds after every key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EmoticonPicker implements GameScreen {
	
	/**
	 * Grid size: rows is derived as faceCount / columns (12 / 6 = 2), and the wrap-around in
	 * handleKey assumes every row is full.
	 */
	private byte faceCount = 12;
	private byte columns = 6;
	
	private short headerHeight;
	private short titleX;
	private short textY;
	
	private short panelX;
	private short panelY;
	private short panelWidth;
	private short panelHeight;
	
	private short gridX;
	private short gridY;
	/**
	 * Square cells of 23 pixels: columnX and rowY hold the cell centres, and hit boxes, highlights
	 * and outlines extend half a cell each way from them.
	 */
	private short cellWidth = 23;
	private short cellHeight = 23;
	
	private byte selectedIndex = 0;
	private byte rows = 0;
	
	/**
	 * Centre x of each column and centre y of each row, filled by computeLayout or onPointer and
	 * indexed by i % columns and i / columns.
	 */
	private short[] columnX = null;
	private short[] rowY = null;
	private String hintText = "Adicionar uma barra de emoticon";
	private HitArea[] touchAreas = null;
	
	/**
	 * Caption for the selected face; it is static, so every picker instance shares it, and
	 * updateDescription replaces it whole.
	 */
	private static StringBuffer descriptionBuffer = null;
	
	public EmoticonPicker() {
		computeLayout();
		buildTouchAreas();
	}
	
	private void buildTouchAreas() {
		touchAreas = new HitArea[faceCount];
		for (int i = 0; i < touchAreas.length; i++) {
			touchAreas[i] = new HitArea();
			// Each hit box is centred on its cell: with cellWidth 23 it starts 11 pixels left of
			// the column centre.
			touchAreas[i].x = columnX[i % columns] - (cellWidth >> 1);
			touchAreas[i].y = rowY[i / columns] - (cellHeight >> 1);
			touchAreas[i].width = cellWidth;
			touchAreas[i].height = cellHeight;
			// Action codes are offset by 1003 so drawSprite can map a tapped area back to its face
			// index.
			touchAreas[i].action = i + 1003;
		}
	 }
	
	private void computeLayout() {
		// Integer division: rows stays 0 when there are fewer faces than columns.
		if ((faceCount / columns) > 0) {
			rows = (byte) (faceCount / columns);
		}
		// An estimate; render replaces it with the height that drawHeader returns.
		headerHeight = (short)(Settings.fontHeight + 5);
		panelWidth = (short) (Settings.screenWidth - (12 << 1));
		panelHeight = (short)(rows * cellHeight + (3 << 1));
		panelX = 12;
		// Places the grid panel above the 15-pixel bottom bar: with two rows, panelY is
		// screenHeight minus 75.
		panelY = (short)(Settings.screenHeight - 15 - rows * cellHeight - 14);
		// Subtraction binds before the shift, so this halves the width left after six 23-pixel
		// cells (138) to centre the grid.
		gridX = (short)(Settings.screenWidth - cellHeight * columns >> 1);
		gridY = (short)(panelY + 3);
		titleX = (short)Settings.drawX;
		// Centres one line of text vertically between the header and the grid panel.
		textY = (short)(headerHeight + (panelY - headerHeight - Settings.fontHeight >> 1));
		columnX = new short[columns];
		rowY = new short[rows];
		for (int i = 0; i < columnX.length; i++) {
			// Cell centre minus 2 pixels: column 0 sits at gridX + 9.
			columnX[i] = (short)(gridX + (cellWidth * i) + (cellWidth >> 1) - 2);
		}
		for (int i = 0; i < rowY.length; i++) {
			rowY[i] = (short)(gridY + (cellHeight * i) + (cellHeight >> 1));
		}
		// Builds the first caption, for index 0.
		updateDescription();
	}
	
	/**
	 * Arrow keys or keypad 2, 8, 4 and 6 (Canvas codes 50, 56, 52 and 54) move the selection with
	 * wrap-around. Fire, the soft keys or keypad 5 choose a face, and -7 closes without inserting.
	 */
	public final void handleKey(int keyCode) {
		
		if (keyCode == -1 || keyCode == 50) {
			if (selectedIndex < columns) {
				// The top row wraps to the same column of the last row: index 2 becomes 2 + (12 −
				// 6) = 8.
				selectedIndex += (faceCount - columns);
			} else {
				selectedIndex -= columns;
			}
		} else if (keyCode == -2 || keyCode == 56) {
			if (selectedIndex > (faceCount - columns - 1)) {
				// The bottom row wraps to the first row: index 9 becomes 9 − 6 × (2 − 1) = 3.
				selectedIndex -= columns * (rows - 1);
			} else {
				selectedIndex += columns;
			}
		} else if (keyCode == -3 || keyCode == 52) {
			if (selectedIndex == 0) {
				selectedIndex = (byte) (faceCount - 1);
			} else {
				selectedIndex--;
			}
		} else if (keyCode == -4 || keyCode == 54) {
			// The last face wraps to index 0; any other index moves one step right.
			selectedIndex = (byte)(((selectedIndex == faceCount - 1) 
					? 0 : ++selectedIndex));
		} else if ((keyCode == -5 || keyCode == -6) || keyCode == 53) {
			InputForm.insertChatText(UiDrawUtil.faceTags[selectedIndex]);
			GameCanvas.getInstance().popPanel();
		} else if (keyCode == -7) {
			GameCanvas.getInstance().popPanel();
		}
		// Runs for every key, including keys that change nothing.
		updateDescription();
	}

	public final void render(Graphics g) {

		GameCanvas.drawBackground(g);
		
		// textY was computed from the earlier estimate of this height, not from this value.
		headerHeight = (short) GameCanvas.drawHeader(g, hintText); // 1.表情栏;	
		
		GameCanvas.drawRoundPanel(g, 0, headerHeight, Settings.screenWidth, (Settings.screenHeight - 15) - headerHeight); // 2.背景
		
		GameCanvas.drawHighlight(g, panelX, panelY, panelWidth - 2, panelHeight); // 3.高亮表情
		g.setColor(4274469);
		// The selected cell is filled before the faces are drawn, so its image stays on top.
		g.fillRect((columnX[selectedIndex % columns] - (cellWidth >> 1)),
				(rowY[selectedIndex / columns]) - (cellHeight >> 1), cellWidth, cellHeight);	
		g.setColor(10983270);

		//画12个彩色表情 没动画效果
		for (int i = 0; i < faceCount; i++) {
			// Anchor 3 centres each image on its cell centre.
			MediaCache.getInstance().drawImage(g, "/face/" + i + ".png", columnX[i % columns],rowY[i / columns], 3);
			g.drawRect(columnX[i % columns] - (cellWidth >> 1), rowY[i / columns] - (cellHeight >> 1), cellWidth, cellHeight);
		}
		
		g.setColor(4407349);
		// Anchor 17 centres the caption horizontally on titleX, with its top at textY.
		g.drawString(descriptionBuffer.toString(), titleX, textY, 17);
		GameCanvas.drawBottomBar(g);

	}

	
	public final void update() {
	}

	/**
	 * The caption is the selected entry of Settings.partNamesB, three spaces, then the face tag,
	 * so both arrays need at least faceCount entries.
	 */
	private void updateDescription() {
		descriptionBuffer = null; // 释放StringBuffer存储
		descriptionBuffer = new StringBuffer();
		descriptionBuffer.append(Settings.partNamesB[selectedIndex]);
		descriptionBuffer.append("   ");
		descriptionBuffer.append(UiDrawUtil.faceTags[selectedIndex]);
	}

	
	/**
	 * Pointer handler: it selects the face whose action matches the tapped area, inserts its tag
	 * and closes the panel. A null area or an unmatched action does nothing, and x and y are not
	 * read.
	 */
	public final void drawSprite(HitArea sprite, int x, int y) {
		if (sprite != null) {
			for (int i = 0; i < touchAreas.length; i++) {
				if (sprite.action == i + 1003) {
					selectedIndex = (byte) i;
					InputForm.insertChatText(UiDrawUtil.faceTags[selectedIndex]);
					GameCanvas.getInstance().popPanel();
				}
			}
		}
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
	
	public final HitArea[] getSprites() {
		return touchAreas;
	}

	
	public final void addLayer(ItemData2 layer) {
	}

	
	/**
	 * Recomputes the layout from the current Settings metrics and rebuilds the hit boxes. It keeps
	 * rows and the caption as they are and ignores the pointer coordinates.
	 */
	public final void onPointer(int x, int y) {
		headerHeight = (short)(Settings.fontHeight + 5);
		panelWidth = (short) (Settings.screenWidth - (12 << 1));
		panelHeight = (short)(rows * cellHeight + (3 << 1));
		panelX = 12;
		panelY = (short)(Settings.screenHeight - 15 - rows * cellHeight - 14);
		gridX = (short)(Settings.screenWidth - cellHeight * columns >> 1);
		gridY = (short)(panelY + 3);
		titleX = (short)Settings.drawX;
		textY = (short)(headerHeight + (panelY - headerHeight - Settings.fontHeight >> 1));
		
		columnX = new short[columns];
		rowY = new short[rows];
		for (int i = 0; i < columnX.length; i++) {
			columnX[i] = (short)(gridX + (cellWidth * i) + (cellWidth >> 1) - 2);
		}
		for (int i = 0; i < rowY.length; i++) {
			rowY[i] = (short)(gridY + (cellHeight * i) + (cellHeight >> 1));
		}
		buildTouchAreas();
	}

}
