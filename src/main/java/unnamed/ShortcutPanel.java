/*
 * Screen for binding battle skills and two quick-supply entries to seven numbered shortcut keys.
 * buildLayout fills the pickable list from skills with category 1 and scope 2 or 3, plus the
 * entries with ids -1 and -2. Each binding is kept twice: as the item in the static boundItems
 * array and as that item's 1-based slotNo. loadBindings matches ids from a server message against
 * that list, so buildLayout must run first whenever the count is nonzero; render reads boundItems,
 * so loadBindings must run before drawing. handleKey sends the bindings back through saveBindings
 * when the screen closes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class ShortcutPanel implements GameScreen, ItemListener {
	private static int slotWidth;

	private ItemList itemBar;

	private HitArea[] slots;

	private int selectedSlot;

	private static ShortcutPanel instance;

	/**
	 * Index i holds the item bound to key i + 1, or null; loadBindings creates it with seven
	 * entries.
	 */
	public static ItemData2[] boundItems;

	private ItemData2 currentItem;

	private ObjectList itemList;

	/**
	 * Pseudo-entries with negative ids; addLayer shows a notice instead of sending their id, and
	 * assignDefaults puts them on the last two keys.
	 */
	private static ItemData2 lifeItem;
	private static ItemData2 magicItem;

	private boolean blink;

	private ShortcutPanel() {
		lifeItem = new ItemData2();
		lifeItem.id = -1;
		lifeItem.iconPath = "/ui/5.png";
		lifeItem.name = "快捷补给生命";

		magicItem = new ItemData2();
		magicItem.id = -2;
		magicItem.iconPath = "/ui/6.png";
		magicItem.name = "快捷补给魔力";
	}

	public final void buildLayout() {
		ItemList list = new ItemList("");

		itemList = new ObjectList();

		for (int i = 0; i < GameState.skills.size(); i++) {
			ItemData2 item = (ItemData2) GameState.skills.get(i);
			if (item.category == 1) {
				if (item.scope == 2 || item.scope == 3) {
					itemList.add(item);
				}
			}
		}

		itemList.add(lifeItem);
		itemList.add(magicItem);

		list.setProvider(itemList);

		ItemList bar = list;

		ShortcutPanel panel = this;
		panel.itemBar = bar;

		panel.itemBar.activate();

		// Seven equal columns across the screen, less 10 px on each side. For example, width 240
		// gives 220 / 7 = 31, so slot i's 16 px box starts at 10 + 31i + 7.
		slotWidth = (Settings.screenWidth - 20) / 7;

		panel.slots = new HitArea[10];

		// SlotNo 0
		panel.slots[0] = new HitArea();
		// A region keeps an action code in id for drawSprite. Code -1 covers the whole screen and
		// goes to the list.
		panel.slots[0].x = 0;
		panel.slots[0].y = 0;
		panel.slots[0].width = Settings.screenWidth;
		panel.slots[0].height = Settings.screenHeight;
		panel.slots[0].id = -1;

		// SlotNo 1 - 7
		for (int i = 0; i < 7; i++) {
			panel.slots[i + 1] = new HitArea();
			panel.slots[i + 1].x = 10 + slotWidth * i
					+ (slotWidth - 16 >> 1);
			panel.slots[i + 1].y = 6 + Settings.fontHeight;
			panel.slots[i + 1].width = 16;
			panel.slots[i + 1].height = 16;
			// The area id equals the boundItems index, so drawSprite can store it straight into
			// selectedSlot.
			panel.slots[i + 1].id = i;
		}

		// SlotNo 8(上箭头)
		panel.slots[8] = new HitArea();
		panel.slots[8].x = Settings.drawX - 8;
		panel.slots[8].y = 6 + Settings.fontHeight + 20;
		panel.slots[8].width = 16;
		panel.slots[8].height = 16;
		panel.slots[8].id = -2;

		// SlotNo 9(下箭头)
		panel.slots[9] = new HitArea();
		panel.slots[9].x = Settings.drawX - 8;
		panel.slots[9].y = Settings.screenHeight - 15 - 20;
		panel.slots[9].width = 16;
		panel.slots[9].height = 16;
		panel.slots[9].id = -3;

		// The list is sized to whole font rows, and half the leftover goes above. For example,
		// fontHeight 16 and height 320 give listY 51, listH 244 and usedH 240, so the list starts
		// at 53.
		int listY = Settings.fontHeight + 5 + 20 + 10;
		int listH = Settings.screenHeight - listY
				- 15 - 10;
		int usedH = listH
				/ Settings.fontHeight * Settings.fontHeight;

		bar.setViewport(15, listY + (listH - usedH >> 1),
				Settings.screenWidth - 6 - 22, listH, false, 20);

		bar.setListener(panel);

		panel.currentItem = list.getSelectedItem();
	}

	public final static ShortcutPanel getInstance() {
		if (instance == null) {
			instance = new ShortcutPanel();
		}
		return instance;
	}

	public final static void clearInstance() {
		instance = null;
	}

	/**
	 * Reads a count byte, then that many int ids, where -100 means an empty slot; an id not found
	 * in the list leaves its slot empty. A zero count returns before the list is touched, leaving
	 * all seven slots null.
	 */
	public final static void loadBindings(InputMessage s)
			throws IOException {
		int v = 0;

		boundItems = new ItemData2[7];

		v = s.readByte();

		if (v == 0) {
			return;
		}

		ShortcutPanel panel = getInstance();

		for (int i = 0; i < v; i++) {
			int id = s.readInt();

			// -100 marks an empty slot
			if (id == -100) {
				continue;
			}

			for (int j = 0; j < panel.itemList.size(); j++) {
				ItemData2 item = (ItemData2) panel.itemList
						.get(j);
				if (id == item.id) {
					boundItems[i] = item;
					item.slotNo = (byte) (i + 1);
					break;
				}
			}
		}
	}

	public final static void saveBindings() {
		// The payload is a slot-count byte, then one int id per slot in order, with -100 for an
		// empty slot: the same layout loadBindings reads.
		GameLauncher v = new GameLauncher(3038);
		v.setByte((byte) boundItems.length);

		for (int i = 0; i < boundItems.length; i++) {
			if (boundItems[i] == null) {
				v.setInt(-100);
			} else {
				v.setInt((int) boundItems[i].id);
			}
		}

		v.start();
	}

	public final void handleKey(int keyCode) {
		// Both key pairs move the slot cursor within 0 to 6; the key then also goes to the list,
		// and currentItem follows the list's selection.
		this.selectedSlot = UiDrawUtil.cycleIndex(
				this.selectedSlot, keyCode, -3, -4, 0, 6, true);
		this.selectedSlot = UiDrawUtil.cycleIndex(
				this.selectedSlot, keyCode, 52, 54, 0, 6, true);
		this.itemBar.handleKey(keyCode);
		this.currentItem = this.itemBar.getSelectedItem();

		// The exit key still moves the cursors above before the panel is popped and the bindings
		// are sent.
		if (keyCode == -7) {
			GameCanvas.getInstance().popPanel();
			ShortcutPanel.saveBindings();
			return;
		}
	}

	public final void render(Graphics g) {
		GameCanvas.drawBackground(g);

		int y = GameCanvas.drawHeader(g, "设置战斗快捷键");

		g.setColor(3615243);
		g.fillRect(0, y, Settings.screenWidth, 20);

		GameCanvas.drawRoundPanel(g, 0, y + 20 - 2,
				Settings.screenWidth, Settings.screenHeight - 15
				- y - 20 + 2);

		GameCanvas.drawBottomBar(g);

		// The selected slot gets an arrow image on each side, shifted 1 px outward on blink
		// frames. Empty slots show their key number; bound slots show the item icon with the
		// number beside it.
		for (int i = 0; i < 7; i++) {
			if (this.selectedSlot == i) {
				UiDrawUtil.drawFrame(g, 10 + slotWidth * i
						+ (slotWidth >> 1) - 8, y + 2, 16, 16);

				MediaCache.getInstance().drawImageTemp(g,
						"/ui/a/2.png",
						10 + slotWidth * i + (slotWidth >> 1) - 10
								- (this.blink ? 1 : 0), y + 10, 10);

				MediaCache.getInstance().drawImageTemp(g,
						"/ui/a/3.png",
						10 + slotWidth * i + (slotWidth >> 1) + 10
								+ (this.blink ? 1 : 0), y + 10, 6);
			} else {
				UiDrawUtil.drawFrame(g, 10 + slotWidth * i
						+ (slotWidth >> 1) - 8, y + 2, 16, 16);
			}

			g.setColor(6709845);
			g.drawRect(10 + slotWidth * i + (slotWidth >> 1) - 8,
					y + 2, 15, 15);

			g.setColor(16777215);
			if (boundItems[i] == null) {
				g.drawString((i + 1) + "", 10 + slotWidth * i
						+ (slotWidth >> 1), y + 2, 17);
			} else {
				MediaCache.getInstance().drawImageTemp(g,
						boundItems[i].iconPath, 10 + slotWidth * i
						+ (slotWidth >> 1), y + 2, 17);

				GameCanvas.drawNumber(g, "/ui/n/8.png", (i + 1),
						5, 10 + slotWidth * i + (slotWidth >> 1) + 9, y + 12,
						0, 1);
			}
		}

		itemBar.paint(g);

		if (itemBar.hasPrevious()) {
			MediaCache.getInstance().drawImageTemp(g,
					"/ui/a/0.png", Settings.drawX,
					Settings.fontHeight + 5 + 20 + 5
					+ (this.blink ? 1 : 0), 17);
		}

		if (itemBar.hasNext()) {
			MediaCache.getInstance().drawImageTemp(g,
					"/ui/a/1.png", Settings.drawX,
					Settings.screenHeight - 15 - 7
					- (this.blink ? 1 : 0), 33);
		}
	}

	public final void update() {
		this.blink = !this.blink;
	}

	/**
	 * Dispatches on the hit-area id: -1 hands the point to the list, -3 scrolls forward when more
	 * rows follow, and 0 to 6 select that shortcut slot.
	 */
	public final void drawSprite(HitArea item, int x, int y) {
		if (item.id == -1) {
			this.itemBar.selectAt(x, y);
		} else {
			if (item.id == -2) {
				if (itemBar.hasPrevious()) {
					itemBar.getCursor();
				}
			} else {
				if (item.id == -3) {
					if (itemBar.hasNext()) {
						itemBar.scrollForward();
					}
				} else {
					this.selectedSlot = item.id;
				}
			}
		}
	}

	public final HitArea[] getSprites() {
		return this.slots;
	}

	public final void onItemChosen(ItemData2 item) {
		// Choosing a different item only moves currentItem. Choosing the same item again opens the
		// action menu, or shows a notice when nothing is selected.
		if (currentItem != item) {
			currentItem = item;
			return;
		}

		if (currentItem == null) {
			MessageBox popup = new MessageBox(null, "无技能");

			GameCanvas.getInstance().pushPanel(popup);

			return;
		}

		MessageBox popup = new MessageBox(null, null,
				MenuCatalog.buildLinkMenu(), false, false);
		popup.setParent(this);

		GameCanvas.getInstance().pushPanel(popup);
	}

	public final boolean isActive() {
		return true;
	}

	public final void drawItem(Graphics g, ItemData2 item, int x, int y) {
		MediaCache.getInstance().drawImageTemp(g, item.iconPath,
				x, y + (Settings.fontHeight >> 1), 6);

		if (item.slotNo > 0) {
			UiDrawUtil.drawColoredText(g, item.name + "(绑定按键" + item.slotNo + ")",
					x + 14, y, 4407349, 20, true);
		} else {
			UiDrawUtil.drawColoredText(g, item.name, 30, y, 4407349, 20,
					true);
		}
	}

	public final void drawItemHighlighted(Graphics g, ItemData2 item, int x,
			int y, int width) {

		// Two overlapping fills, one 1 px shorter at top and bottom and one 1 px narrower at each
		// side, give the bar cut corners.
		g.setColor(3615758);
		g.fillRect(x - 2, y + 1, width, Settings.fontHeight - 2);
		g.fillRect(x - 1, y, width - 2, Settings.fontHeight);

		MediaCache.getInstance().drawImageTemp(g, item.iconPath,
				x, y + (Settings.fontHeight >> 1), 6);

		if (item.slotNo > 0) {

			// The clip keeps the scrolling name to the right of the icon. It is reset to the full
			// screen afterwards, or later drawing this frame would stay clipped.
			g.setClip(x + 12, y, width - 12, Settings.fontHeight);

			UiDrawUtil.drawScrollingTextState(g, item.name + "(绑定按键"
					+ item.slotNo + ")", x + 14, y, width - 14,
					14537130,
					UiDrawUtil.scrollState, 20);

		} else {

			g.setClip(x + 12, y, width - 12, Settings.fontHeight);

			UiDrawUtil.drawScrollingTextState(g, item.name, x + 14, y, width - 14,
					14537130,
					UiDrawUtil.scrollState, 20);
		}

		g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
	}

	public final void reset() {
		GameCanvas.getInstance().setLeftLabel("");
		GameCanvas.getInstance().setRightLabel("");
	}

	public final ItemData2[] getLayers() {
		return MenuCatalog.buildLinkMenu();
	}

	/**
	 * Pops the menu first. Kind 0 sends request 3014 with the current item's id, except for the
	 * negative-id supply entries, which only show their name. Kind 1 binds the current item to the
	 * selected slot.
	 */
	public final void addLayer(ItemData2 item) {
		GameCanvas.getInstance().popPanel();

		switch (item.kind) {
		case 0: {
			if (currentItem.id < 0) {
				MessageBox popup = new MessageBox(null,
						currentItem.name);
				GameCanvas.getInstance().pushPanel(popup);
				return;
			}

			GameLauncher v = new GameLauncher(
					3014, 3014);
			v.setInt((int) currentItem.id);
			v.start();
			break;
		}

		case 1:
			// An item may sit in only one slot, so any other slot holding the same id is emptied
			// first.
			for (int i = 0; i < boundItems.length; i++) {
				if (boundItems[i] != null) {
					long v = boundItems[i].id;
					if (v == currentItem.id) {
						boundItems[i] = null;
					}
				}
			}

			boundItems[selectedSlot] = currentItem;

			// Clears the key number from any item that showed this slot before, so no two rows
			// claim the same key. This runs before the new slotNo is set, so the new number is not
			// wiped.
			for (int i = 0; i < itemList.size(); i++) {
				ItemData2 weapon = (ItemData2) itemList
						.get(i);
				if (weapon.slotNo == selectedSlot + 1) {
					weapon.slotNo = 0;
				}
			}

			currentItem.slotNo = (byte) (selectedSlot + 1);

			// Both cursors then advance so the next binding goes to the next key and the next row:
			// slot 6 stays at 6, and the list wraps from its last row to 0. Nothing is saved here.
			selectedSlot++;

			if (selectedSlot >= boundItems.length) {
				selectedSlot = boundItems.length - 1;
			}

			if (itemBar.getCursorIndex() == itemBar.getItemCount() - 1) {
				itemBar.setCursor(0);
			} else {
				itemBar.setCursor(itemBar.getCursorIndex() + 1);
			}

			currentItem = itemBar.getSelectedItem();

			break;
		}
	}

	/**
	 * With seven slots, puts the life entry (id -1) on key 6 and the magic entry (id -2) on key 7,
	 * each only when its slot is empty and the entry is unbound. It saves in every case.
	 */
	public final void assignDefaults() {
		for (int j = 0; j < itemList.size(); j++) {
			ItemData2 item = (ItemData2) itemList.get(j);

			if (item.id == -1 && item.slotNo == 0
					&& boundItems[boundItems.length - 2] == null) {
				item.slotNo = (byte) (boundItems.length - 1);
				boundItems[boundItems.length - 2] = item;
			} else {
				if (item.id == -2 && item.slotNo == 0
						&& boundItems[boundItems.length - 1] == null) {
					item.slotNo = (byte) boundItems.length;
					boundItems[boundItems.length - 1] = item;
				}
			}
		}

		ShortcutPanel.saveBindings();
	}

	/**
	 * Binds the list entry with item2's id to the first empty key if it is still unbound. It saves
	 * in every case, including when no slot is free or the id is absent.
	 */
	public final void addToBar(ItemData2 item2) {
		for (int j = 0; j < itemList.size(); j++) {
			ItemData2 item = (ItemData2) itemList.get(j);

			if (item.id != item2.id) {
				continue;
			}

			if (item.slotNo != 0) {
				continue;
			}

			for (int i = 0; i < boundItems.length; i++) {
				if (boundItems[i] == null) {
					item.slotNo = (byte) (i + 1);
					boundItems[i] = item;
					ShortcutPanel.saveBindings();
					return;
				}
			}

			ShortcutPanel.saveBindings();
			return;
		}

		ShortcutPanel.saveBindings();
	}

	/**
	 * Rebuilds the hit areas and the list viewport from the current screen settings, as
	 * buildLayout does; x and y are not read.
	 */
	public final void onPointer(int x, int y) {
		slotWidth = (Settings.screenWidth - 20) / 7;

		slots = new HitArea[10];

		// SlotNo 0
		slots[0] = new HitArea();
		slots[0].x = 0;
		slots[0].y = 0;
		slots[0].width = Settings.screenWidth;
		slots[0].height = Settings.screenHeight;
		slots[0].id = -1;

		// SlotNo 1 - 7
		for (int i = 0; i < 7; i++) {
			slots[i + 1] = new HitArea();
			slots[i + 1].x = 10 + slotWidth * i
					+ (slotWidth - 16 >> 1);
			slots[i + 1].y = 6 + Settings.fontHeight;
			slots[i + 1].width = 16;
			slots[i + 1].height = 16;
			slots[i + 1].id = i;
		}

		// SlotNo 8(上箭头)
		slots[8] = new HitArea();
		slots[8].x = Settings.drawX - 8;
		slots[8].y = 6 + Settings.fontHeight + 20;
		slots[8].width = 16;
		slots[8].height = 16;
		slots[8].id = -2;

		// SlotNo 9(下箭头)
		slots[9] = new HitArea();
		slots[9].x = Settings.drawX - 8;
		slots[9].y = Settings.screenHeight - 15 - 20;
		slots[9].width = 16;
		slots[9].height = 16;
		slots[9].id = -3;

		int listY = Settings.fontHeight + 5 + 20 + 10;
		int listH = Settings.screenHeight - listY - 15 - 10;
		int usedH = listH / Settings.fontHeight * Settings.fontHeight;

		itemBar.setViewport(15, listY + (listH - usedH >> 1),
				Settings.screenWidth - 6 - 22, listH, false, 20);
	}
}
