/*
 * Drives the entry screen shown before play. In state 0 it draws a background animation, a loader
 * and a status line, and on the tenth update it starts the game once. In state 2 it shows a menu
 * list whose choices log in, open forms, create an account, change settings or open a link.
 * getInstance builds the single instance, fills the list from MenuCatalog, registers the screen as
 * the list's listener and lays the list out. Key and touch input reach the list only in state 2,
 * and update records the selected item that onItemChosen later checks against.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

import start.StartGame;

public final class ConnectScreen implements GameScreen, ItemListener
{
	/**
	 * Status line drawn under the loader in state 0; it is public and static so other code can
	 * change it while loading.
	 */
	public static String statusText;

	/**
	 * 0 is loading, 1 draws nothing and 2 is the menu; setState also refreshes the soft-key labels
	 * through reset.
	 */
	private byte state;
	/**
	 * Server choices; while this is null, login skips server selection and sends a keep-alive
	 * instead.
	 */
	public ItemList serverList;
	private byte animFrame;
	private MessageBox messageBox = new MessageBox(null, "Rede pela primeira vez, pode demorar mais, aguarde. \"Monternet\" aterragem (CMWAP) recomenda o uso de serviços WAP");
	private boolean blinkOn;
	private HitArea[] sprites;
	private ItemList list;
	/**
	 * Copied from the list on every update; onItemChosen ignores any item that differs from it.
	 */
	private ItemData2 selectedItem;
	/**
	 * Counts updates only in state 0; the game start fires on exactly the tenth, so it does not
	 * repeat as the count grows.
	 */
	private int idleTicks;
	private static ConnectScreen instance;

	public static ConnectScreen getInstance()
	{
		if (instance == null) {
			instance = new ConnectScreen();
			ItemData2[] items = MenuCatalog.buildEntryMenu();
			ConnectScreen self = instance;
			self.list = new ItemList("");
			self.list.setItems(items);
			self.list.setListener(self);
			self.list.activate();
			// Lays out the list viewport and the hit area at once, since onPointer reads the items
			// that were just set.
			self.onPointer(Settings.screenWidth, Settings.screenHeight);
		}

		return instance;
	}

	public final void setState(byte state)
	{
		this.state = state;
		this.reset();
	}

	private ConnectScreen()
	{
		// setState calls reset, which sets the soft-key labels on GameCanvas, so the canvas is
		// already used during construction.
		this.setState((byte)0);
		SettingsMenu.getInstance().setMode(SettingsMenu.MODE_SMALL_MAP);
		statusText = "Por favor, aguarde ...";
	}

	public final void handleKey(int key)
	{
		switch(this.state) {
		case 0:
		default:
			break;
		case 1:
			break;
		case 2:
			this.list.handleKey(key);
			if (key == -7) {
				// In the menu, -7 is passed to the list and then also triggers checkLogin.
				GameCanvas.getInstance().checkLogin();
			}
		}

	}

	public final void render(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, Settings.screenWidth, Settings.screenHeight);
		switch(this.state) {
		case 0:
			this.paintBackground(g);
			// The 24x24 clip works as a window onto an eight-cell strip; animFrame 0 shifts the
			// image left by 168 so the eighth cell shows, and animFrame 7 shows the first.
			g.setClip(Settings.drawX - 12, Settings.screenHeight - 50, 24, 24);
			MediaCache.getInstance().drawImage(g, "/ui/l.png", Settings.drawX - 12 - (7 - this.animFrame) * 24, Settings.screenHeight - 50, 20);
			g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
			g.setColor(16777215);
			g.drawString(statusText, Settings.drawX, Settings.screenHeight - 50, 33);
			// The frame advances once per render and wraps from 7 back to 0.
			++this.animFrame;
			this.animFrame = (byte)(this.animFrame % 8);
			this.messageBox.render(g);
			break;
		case 1:
			break;
		case 2:
			this.paintBackground(g);
			this.list.paint(g);
			// Arrows appear only when the list holds more items than fit; blinkOn flips on each
			// repaint and moves them by 2 pixels.
			if (this.list.getVisibleCount() < this.list.getItemCount()) {
				this.blinkOn = !this.blinkOn;
				MediaCache.getInstance().drawImageTemp(g, "/ui/a/9.png", Settings.drawX, this.blinkOn ? 97 : 95, 33);
				MediaCache.getInstance().drawImageTemp(g, "/ui/a/10.png", Settings.drawX, 100 + this.list.getVisibleCount() * Settings.fontHeight + (this.blinkOn ? 3 : 5), 17);
			}
		}

	}

	private void paintBackground(Graphics g)
	{
		AeffAnimation anim;
		// The animation's images load only when it has none: four palette files, /c/0.pwd to
		// /c/3.pwd.
		if ((anim = MediaCache.getInstance().loadSpriteCopy("/c/0.aef", this, false)).getImageCount() == 0) {
			for(int i = 0; i < 4; ++i) {
				anim.addImage(MediaCache.getInstance().loadPalette("/c/" + i + ".pwd", false));
			}
		}

		if (anim != null) {
			RingBuffer frame = anim.getFrame(0);
			anim.drawFrame(g, Settings.screenWidth, Settings.drawY, frame);
			// Advanced after drawing, so the next repaint shows the next step.
			frame.advance();
		}

		g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		if (StartGame.getScreen().getVersion() != null) {
			g.setColor(16777215);
			String versionText = new StringBuffer().append("ver").append(StartGame.getScreen().getVersion()).toString();
			// Anchor 40 is BOTTOM|RIGHT, so the version text ends at the right edge just above the
			// bottom margin.
			g.drawString(versionText, Settings.screenWidth - 1, Settings.screenHeight - Settings.fontHeight - 5, 40);
		}

		MediaCache.getInstance().drawImage(g, "/c/0.png", Settings.drawX, Settings.screenHeight - 3, 33);
	}

	public final void update()
	{
		this.selectedItem = this.list.getSelectedItem();
		if (this.state == 0) {
			++this.idleTicks;
			if (this.idleTicks == 10) {
				StartGame.startGameOnce();
			}
		}

	}

	public final void drawSprite(HitArea area, int x, int y)
	{
		// Id -1 is the full-screen area; ids -2 and -3 map to scroll keys -1 and -2, but only in
		// state 2 when the list overflows.
		if (area.id == -1) {
			switch(this.state) {
			case 0:
			default:
				break;
			case 1:
				break;
			case 2:
				this.list.selectAt(x, y);
			}
		} else if (this.state == 2 && this.list.getVisibleCount() < this.list.getItemCount()) {
			if (area.id == -2) {
				this.handleKey(-1);
			} else if (area.id == -3) {
				this.handleKey(-2);
			}
		}

	}

	public final HitArea[] getSprites()
	{
		return this.sprites;
	}

	public final boolean isActive()
	{
		return true;
	}

	public final void onItemChosen(ItemData2 item)
	{
		// A choice that does not match the selection recorded by the last update is ignored.
		if (this.selectedItem != item) {
			return;
		}
		switch(item.kind) {
		case 0:
			// stays true unless a connection was started directly
			boolean needsServerSelect = true;
			Settings.hasPendingInput = true;
			if (this.serverList == null) {
				InputForm.unusedFlag = true;
				needsServerSelect = false;
				StartGame.getGameLoop().sendKeepAlive();
			} else {
				ItemData2[] servers;
				// Reconnects to the saved server: the first entry whose tag and mp equal
				// Settings.currentTitle and Settings.pageIndex sends a record and waits. If no
				// entry matches, or there is no saved title or pageIndex above 0, the flow falls
				// back to server selection.
				if ((servers = this.serverList.getItems()) != null && Settings.currentTitle != null && Settings.pageIndex > 0) {
					for(int i = 0; i < servers.length; ++i) {
						if (servers[i].tag != null && servers[i].tag.equals(Settings.currentTitle) && servers[i].mp == Settings.pageIndex) {
							WorldScreen.loadingLines = new String[1];
							WorldScreen.loadingLines[0] = "Conecte-se ao servidor do jogo";
							StartGame.getGameLoop().sendRecord(new NamedValue(Settings.currentTitle, Settings.pageIndex));
							needsServerSelect = false;
							GameCanvas.getInstance().setWaiting(true);
							break;
						}
					}
				}
			}

			if (needsServerSelect) {
				openServerSelect();
			}
			break;
		case 1:
			GameCanvas.getInstance().showDisplayable(InputForm.show((byte)7));
			break;
		case 2:
			GameCanvas.getInstance().pushPanel(RegisterAccountForm.getInstance());
			break;
		case 3:
			// Account creation clears panels from index 0, switches WorldScreen to state 1 with
			// one loading line, shows it and sends a sync.
			GameCanvas.getInstance().removeFrom(0, true);
			WorldScreen.switchState((byte)1);
			WorldScreen.loadingLines = new String[1];
			WorldScreen.loadingLines[0] = "Criar uma conta ...";
			GameCanvas.getInstance().pushPanel(WorldScreen.getInstance());
			StartGame.getGameLoop().sendSync();
			break;
		case 4:
			GameCanvas.getInstance().showDisplayable(InputForm.show((byte)13));
			break;
		case 5:
		case 6:
		default:
			break;
		case 7:
			SettingsMenu.getInstance().setMode(SettingsMenu.MODE_SMALL_MAP);
			GameCanvas.getInstance().pushPanel(SettingsMenu.getInstance());
			break;
		case 8:
			StartGame.getScreen().sendCommandPair((byte)0, (byte)3, 3, 3);
			break;
		case 9:
			String url;
			// A null or empty link does nothing; a failed platform request is swallowed, so the
			// menu stays open.
			if ((url = StartGame.getScreen().getLinkUrl()) != null && !url.equals("")) {
				try {
					StartGame.getInstance().platformRequest(url);
				} catch (ConnectionNotFoundException e) {
				}
			}
			break;
		case 10:
			GameCanvas.getInstance().showDisplayable(InputForm.show((byte)20));
		}
	}

	public final void drawItem(Graphics g, ItemData2 item, int x, int y)
	{
		drawOutlinedText(g, item.name, 10, y, 14273997, 0, 20);
	}

	public final void drawItemHighlighted(Graphics g, ItemData2 item, int x, int y, int index)
	{
		// The box starts at x -20, so its left end is off-screen, and it spans the text width plus
		// 50 pixels.
		UiDrawUtil.drawRoundBox(-20, y - 1, UiDrawUtil.measureWidth(Settings.smallFont, item.name) + 30 + 20, Settings.fontHeight + 2, 3022601, 13941120, 6, 6, g);
		drawOutlinedText(g, item.name, 20, y, 16777215, 7754799, 20);
	}

	public final void reset()
	{
		if (this.state == 2) {
			GameCanvas.getInstance().setLeftLabel("determinar");
			GameCanvas.getInstance().setRightLabel("desistir");
		} else {
			GameCanvas.getInstance().setLeftLabel((String)null);
			GameCanvas.getInstance().setRightLabel((String)null);
		}

	}

	public final ItemData2[] getLayers()
	{
		return null;
	}

	public final void addLayer(ItemData2 item)
	{
	}

	private static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor)
	{
		if (text == null) {
			return;
		}
		g.setColor(outlineColor);
		// Four copies shifted one pixel in each direction form an outline, and the main text is
		// drawn over them; null text draws nothing.
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);
		g.drawString(text, x, y - 1, 20);
		// The entry with exactly this name gets a fixed colour instead of the one passed in.
		if (text.equals("Mais Jogos")) {
			color = 16711680;
		}

		g.setColor(color);
		g.drawString(text, x, y, 20);
	}

	public static void openServerSelect()
	{
		// Without a server list this takes the same keep-alive path as login; otherwise it pushes
		// a centred MailScreen in mode 1 that lists the servers.
		if (getInstance().serverList != null) {
			MailScreen dialog;
			(dialog = new MailScreen()).setMode((byte)1);
			dialog.open("Por favor, selecione o servidor", getInstance().serverList);
			dialog.setCentered(true);
			GameCanvas.getInstance().pushPanel(dialog);
		} else {
			InputForm.unusedFlag = true;
			StartGame.getGameLoop().sendKeepAlive();
		}

	}

	public final void onPointer(int width, int height)
	{
		ItemData2[] items = this.list.getItems();
		// The list's bottom sits above the screen bottom by Settings.frameCounter on screens 320
		// pixels or taller and by 25 otherwise; e.g. height 240, fontHeight 16 and 5 items give
		// 240 - 80 - 25 = 135.
		int listY = Settings.screenHeight - Settings.fontHeight * items.length - (Settings.screenHeight >= 320 ? Settings.frameCounter : 25);
		int listHeight = Settings.fontHeight * items.length;
		this.list.setViewport(Settings.drawX, listY, Settings.screenWidth, listHeight, false, 17);
		// A single full-screen hit area with id -1, which drawSprite passes to list.selectAt in
		// state 2.
		this.sprites = new HitArea[1];
		this.sprites[0] = new HitArea();
		this.sprites[0].x = 0;
		this.sprites[0].y = 0;
		this.sprites[0].width = Settings.screenWidth;
		this.sprites[0].height = Settings.screenHeight;
		this.sprites[0].id = -1;
	}
}
