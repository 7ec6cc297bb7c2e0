package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A static, non-moving sprite drawn as an image or an animation.
 */
public final class StaticSprite
        extends Sprite {

    private int kind;

    /**
     * Current frame counter used for cycling through animation frames.
     */
    private byte frameCursor;

    /**
     * Constructs a static sprite with the given kind identifier.
     *
     * @param kind the sprite kind
     */
    public StaticSprite(int kind) {
        this.kind = kind;
    }

    /**
     * Draws this sprite with the given offset and clears its redraw flag once drawn.
     *
     * @param graphics the Graphics context
     * @param screenX  X screen position
     * @param screenY  Y screen position
     * @param cameraX  camera X offset
     * @param cameraY  camera Y offset
     */
    public final void draw(Graphics graphics, int screenX, int screenY, int cameraX, int cameraY) {
        this.drawX = this.targetX - cameraX + screenX;
        this.drawY = this.targetY - cameraY + screenY;
        // For images, needsRedraw is cleared even when drawImage fails. For animations, it is
        // cleared only once the sheet is loaded. Any other type leaves it set.
        if (this.sprite.kind == 0) {
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            // 33 is Graphics.HCENTER | Graphics.BOTTOM.
            MediaCache.getInstance().drawImage(graphics, this.sprite.text, this.drawX, this.drawY, 33);
            this.needsRedraw = false;
            return;
        }
        if (this.sprite.kind == 1) {
            AeffAnimation spriteSheet;
            if ((spriteSheet = this.sprite.resolve()) != null) {
                // Layer 0 is always used.
                RingBuffer frames = spriteSheet.getFrame(0);
                spriteSheet.drawFrameIndex(graphics, this.drawX, this.drawY, frames, this.frameCursor);
                ++this.frameCursor;
                // The frame cursor wraps at the frame count. For example, with 3 frames it runs 0,
                // 1, 2, 0.
                this.frameCursor = (byte) (this.frameCursor % frames.getCapacity());
                this.needsRedraw = false;
            }
        }
    }

    public final int getKind() {
        return this.kind;
    }
}
