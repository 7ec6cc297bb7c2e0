package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Result of a timed round (message 7350): the level reached and the score, drawn as digits in a
 * box over the panel below until a soft key or fire closes it. While it is on top the 3607
 * confirm is not shown.
 */
public final class TimingBarScreen implements GameScreen {
    public byte resultLevel;
    public int score;

    public final void handleKey(int key) {
        if (key == -6 || key == -7 || key == -5 || key == 53) {
            GameCanvas.getInstance().popPanel();
        }
    }

    public final void render(Graphics g) {
        int top = Settings.drawY - 40;
        GameCanvas.drawBorderedBox(g, Settings.drawX - 60, top, 120, 80, 13815751);
        GameCanvas.drawNumber(g, "/ui/n/8.png", (long) this.resultLevel, 5, Settings.drawX, top + 10, 1, 2);
        GameCanvas.drawNumber(g, "/ui/n/8.png", (long) this.score, 5, Settings.drawX, top + 42, 1, 2);
    }

    public final void update() {
    }

    public final void drawSprite(HitArea area, int x, int y) {
        GameCanvas.getInstance().popPanel();
    }

    /**
     * One box covering the screen: a tap anywhere closes the result.
     */
    public final HitArea[] getSprites() {
        HitArea[] areas = new HitArea[1];
        areas[0] = new HitArea();
        areas[0].width = Settings.screenWidth;
        areas[0].height = Settings.screenHeight;
        return areas;
    }

    public final boolean isActive() {
        return false;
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
    }
}
