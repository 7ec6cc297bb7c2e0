package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The settings screen, one instance. Its mode picks the options shown: before login
 * (MODE_SMALL_MAP, from the entry menu) the world mini-map, in the game (MODE_COMBAT, from
 * "Configurações do Sistema") the battle effects and the mini-map. Up and down move, fire or a tap
 * switches the option, -7 closes. The options are static and read live: WorldScreen draws the
 * 46x46 mini-map while smallMap is on, and BattleScreen and WorldScreen play effects and the
 * screen shake only while combatEffects is on. faceliftMode goes to the server with 3019, 3002
 * and 3000. The server sends the options it keeps for the role (3032) and faceliftMode (3509);
 * until then every start begins with them on.
 */
public final class SettingsMenu implements GameScreen {
    public static final byte MODE_SMALL_MAP = 0;
    public static final byte MODE_COMBAT = 1;
    public static boolean smallMap = true;
    public static boolean combatEffects = true;
    public static int faceliftMode;
    private static SettingsMenu instance;
    private static final String[] OPTION_LABELS = {"Mapa pequeno", "Efeitos de batalha"};
    private static final String[] VALUE_LABELS = {"desligado", "ligado"};
    private byte mode;
    // option numbers shown in this mode: 0 smallMap, 1 combatEffects
    private byte[] rows;
    private int row;
    private HitArea[] hitAreas;

    public static SettingsMenu getInstance() {
        if (instance == null) {
            instance = new SettingsMenu();
        }
        return instance;
    }

    private SettingsMenu() {
        this.setMode(MODE_SMALL_MAP);
    }

    public final void setMode(byte mode) {
        this.mode = mode;
        if (mode == MODE_COMBAT) {
            this.rows = new byte[]{1, 0};
        } else {
            this.rows = new byte[]{0};
        }
        this.row = 0;
        this.layout();
    }

    /**
     * Message 3032, the options the server keeps for the role: z smallMap, z combatEffects. The
     * caller has already set the in-game mode.
     */
    public final void loadGameState(InputMessage message) throws IOException {
        smallMap = message.readBoolean();
        combatEffects = message.readBoolean();
    }

    /**
     * Message 3509, the player's look: i faceliftMode, sent back with 3019, 3002 and 3000.
     */
    public final void loadPlayerState(InputMessage message) throws IOException {
        faceliftMode = message.readInt();
    }

    private static boolean isOn(byte option) {
        return option == 0 ? smallMap : combatEffects;
    }

    private static void toggle(byte option) {
        if (option == 0) {
            smallMap = !smallMap;
        } else {
            combatEffects = !combatEffects;
        }
    }

    private int rowY(int index) {
        return Settings.fontHeight + 5 + 10 + index * (Settings.fontHeight + 6);
    }

    private void layout() {
        this.hitAreas = new HitArea[this.rows.length];
        for (int i = 0; i < this.rows.length; i++) {
            this.hitAreas[i] = new HitArea();
            this.hitAreas[i].x = 8;
            this.hitAreas[i].y = this.rowY(i);
            this.hitAreas[i].width = Settings.screenWidth - 16;
            this.hitAreas[i].height = Settings.fontHeight + 2;
            this.hitAreas[i].id = i;
        }
    }

    public final void handleKey(int key) {
        if (key == -7) {
            GameCanvas.getInstance().popPanel();
        } else if (key == -1 || key == 50) {
            this.row = (this.row + this.rows.length - 1) % this.rows.length;
        } else if (key == -2 || key == 56) {
            this.row = (this.row + 1) % this.rows.length;
        } else if (key == -6 || key == -5 || key == 53 || key == -3 || key == -4) {
            toggle(this.rows[this.row]);
        }
    }

    public final void render(Graphics g) {
        GameCanvas.drawBackground(g);
        int top = GameCanvas.drawHeader(g, this.mode == MODE_COMBAT ? "Configura\u00e7\u00f5es do Sistema" : "configura\u00e7\u00f5es do jogo");
        GameCanvas.drawRoundPanel(g, 0, top - 1, Settings.screenWidth, Settings.screenHeight - top + 1 - 15);
        GameCanvas.drawBottomBar(g);
        for (int i = 0; i < this.rows.length; i++) {
            int y = this.rowY(i);
            if (i == this.row) {
                GameCanvas.drawHighlight(g, 8, y - 1, Settings.screenWidth - 16, Settings.fontHeight + 2);
            }
            UiDrawUtil.drawColoredText(g, OPTION_LABELS[this.rows[i]], 14, y, 1710618, 20, true);
            UiDrawUtil.drawColoredText(g, VALUE_LABELS[isOn(this.rows[i]) ? 1 : 0], Settings.screenWidth - 14, y, 4407349, 24, true);
        }
    }

    public final void update() {
    }

    public final void drawSprite(HitArea area, int x, int y) {
        this.row = area.id;
        toggle(this.rows[this.row]);
    }

    public final HitArea[] getSprites() {
        return this.hitAreas;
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

    public final void addLayer(ItemData2 item) {
    }

    public final void onPointer(int width, int height) {
        this.layout();
    }
}
