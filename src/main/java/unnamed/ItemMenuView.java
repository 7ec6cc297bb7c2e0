/*
 * Shows a BattleScreen's items as a cross around the screen's centre point, in the order left,
 * below, right, above and centre. A chosen item is forwarded to the screen's addLayer, and only
 * while its locked flag is set. Items are picked with the matching arrow key, fire or soft key for
 * the centre, or a touch area. Each render moves the four outer items 16 pixels further out until
 * they sit 32 pixels from the centre, and resetBounce starts that spread again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemMenuView {

	private byte bounceX;
	private byte bounceY;
	private ItemData2[] items;
	private BattleScreen module;
	private HitArea[] touchAreas;

	
	public ItemMenuView(BattleScreen battleScreen) {

		items = battleScreen.getLayers();
		module = battleScreen;
		// One 26 × 22 hit box per item, with its action equal to the item index; render fills in
		// the positions.
		this.touchAreas = new HitArea[items.length];
		
		for (int i = 0; i < items.length; i++) {
			this.touchAreas[i] = new HitArea();
			this.touchAreas[i].width = 26; // 物品选择框
			this.touchAreas[i].height = 22; // 物品选择框
			this.touchAreas[i].action = i;
		}
		
	}

	public final void handleKey(int keyCode) { 
		// Each key maps to a fixed slot: left 0, down 1, right 2, up 3, centre 4, so at least five
		// items are needed.
		if (keyCode == -3) { // 左
			if (items[0].locked) {
				module.addLayer(items[0]);
				return;
			}
		} else if (keyCode == -4) { // 右
			if (items[2].locked) {
				module.addLayer(items[2]);
				return;
			}
		} else if (keyCode == -1) { // 上
			if (items[3].locked) {
				module.addLayer(items[3]);
				return;
			}
		} else if (keyCode == -2) { // 下
			if (items[1].locked) {
				module.addLayer(items[1]);
				return;
			}
		} else if (keyCode == -5 || keyCode == -6) { // 中间
			if (items[4].iconPath != null && items[4].locked) {
				module.addLayer(items[4]);
			}
		}
	}

	/**
	 * 重置抖动动画
	 */
	public final void resetBounce() {
		bounceX = 0;
		bounceY = 0;
	}

	/**
	 * 刷新物品栏数据
	 */
	public final void refreshItems() {
		// touchAreas keeps the size taken in the constructor.
		items = module.getLayers();
	}

	/**
	 * Positions follow the slot order of handleKey, and the table has five rows, so render expects
	 * no more than five items.
	 */
	public final void render(Graphics g) {

		// 物品栏坐标 [X, Y]
		int[][] itemPos = new int[][] { 
				{ Settings.drawX - bounceX, Settings.drawY },
				{ Settings.drawX, Settings.drawY + bounceY },
				{ Settings.drawX + bounceX, Settings.drawY },
				{ Settings.drawX, Settings.drawY - bounceY },
				{ Settings.drawX, Settings.drawY } };

		ItemData2 item;

		// 绘制物品图标
		for (int i = 0; i < items.length; i++) {
			if ((item = items[i]).iconPath != null) {
				MediaCache.getInstance().drawImageTemp(g, item.iconPath,
						itemPos[i][0], itemPos[i][1], 3, !item.locked);
			}
			// Hit boxes are re-centred on their items every frame, so they follow the spreading
			// animation.
			touchAreas[i].x = itemPos[i][0] - 13;
			touchAreas[i].y = itemPos[i][1] - 11;
		}

		// The spread goes 0, 16, 32 over successive frames and then stays at 32.
		if (bounceX < 32) {
			bounceX += 16;
		}
		
		if (bounceY < 32) {
			bounceY += 16;
		}
	}
	
	
	public final void handlePointer(HitArea touchTarget) {
		ItemData2 item;
		// touchTarget.action is the item index set in the constructor; an item needs both an icon
		// and its locked flag to be forwarded.
		if ((item = items[touchTarget.action]).locked && item.iconPath != null) {
			module.addLayer(item);
		}
	}
	
	
	public final HitArea[] getTouchAreas() {
		return touchAreas;
	}
}
