/*
 * Shows a waiting panel: it reads an Outfit with autoRefresh from the message and, on each render,
 * draws the header, panel and bottom bar, then either one frame of the outfit animation or a
 * please-wait text while its media is still missing. Key codes -6 and -7 close the panel through
 * popPanel; the other input methods do nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class WaitScreen implements GameScreen {
    private Outfit animation;
    private String title;

    public WaitScreen(InputMessage msg, String title) throws IOException {
        this.title = title;
        this.animation = new Outfit(-99999L, true);
        this.animation.readFrom(msg);
    }

    public final void update() {
    }

    public final void render(Graphics g) {
        UiDrawUtil.defaultColor = 1710618;
        GameCanvas.drawBackground(g);
        int y = GameCanvas.drawHeader(g, this.title);
        GameCanvas.drawRoundPanel(g, 0, y - 1, Settings.screenWidth, Settings.screenHeight - y + 1 - 15);
        GameCanvas.drawBottomBar(g);
        // build(false) skips the kindTable fallback, so this stays null until the sprite and all
        // palettes have arrived, and the text shows meanwhile.
        AeffAnimation anim = this.animation.build(false);
        if (anim != null) {
            int frameIdx = 1;
            // Large outfits show frame 5, others frame 1.
            if (this.animation.isLarge) {
                frameIdx = 5;
            }
            RingBuffer frame = anim.getFrame(frameIdx);
            anim.drawFrame(g, Settings.drawX, Settings.drawY + 20, frame);
            // Advanced after drawing, so the next render shows the following step of the frame.
            frame.advance();
        } else {
            g.setColor(0);
            g.drawString("Por favor, aguarde ...", Settings.drawX, Settings.drawY, 17);
        }
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    public final void drawSprite(HitArea sprite, int x, int y) {
    }

    public final HitArea[] getSprites() {
        return null;
    }

    public final void handleKey(int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            GameCanvas.getInstance().popPanel();
        }
    }

    public final void onPointer(int x, int y) {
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

    public final void addLayer(ItemData2 effect) {
    }
}
