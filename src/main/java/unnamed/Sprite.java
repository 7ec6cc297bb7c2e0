package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base of the map objects that move or stand on the map.
 * targetX/targetY is the current position, posX/posY the point it walks to.
 */
public abstract class Sprite implements Widget {
    /** Map object id, the key of findObject and the id sent in 1013. */
    public long id;
    /** Shown above the sprite by drawLabel. */
    public String name;
    public int targetX;
    public int targetY;
    public int posX;
    public int posY;
    /** Screen position of the last draw. */
    public int drawX;
    public int drawY;
    public byte direction;
    /** Height of the label above drawY; 0 until known. */
    public byte labelOffset;
    /** Image (kind 0) or animation (kind 1) of this object. */
    public ServiceEntry sprite;
    public boolean visible;
    /** Set while the real image or animation has not been drawn yet. */
    public boolean needsRedraw;
    /** Set by the map while the sprite is out of view. */
    private boolean offView;
    private byte frameCursor;

    /**
     * Draws the name label with the default colours.
     */
    public void draw(Graphics graphics) {
        this.drawLabel(graphics, 16777215, 4275774);
    }

    /**
     * Draws the image (kind 0) or layer 0 of the animation (kind 1) at the position, anchored at
     * its bottom centre. needsRedraw is cleared once the real image or animation drew.
     */
    public void draw(Graphics graphics, int screenX, int screenY, int cameraX, int cameraY) {
        this.drawX = this.targetX - cameraX + screenX;
        this.drawY = this.targetY - cameraY + screenY;
        if (this.sprite.kind == 0) {
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            if (MediaCache.getInstance().drawImage(graphics, this.sprite.text, this.drawX, this.drawY, 33)) {
                this.needsRedraw = false;
            }
        } else if (this.sprite.kind == 1) {
            AeffAnimation animation = this.sprite.resolve();
            if (animation != null) {
                RingBuffer frame = animation.getFrame(0);
                if (frame != null) {
                    // The label goes above the top of the frame bounds, as in WanderingSprite.
                    if (this.labelOffset <= 0 && frame.current() != null) {
                        this.labelOffset = (byte) (-frame.current().buffer[1]);
                    }
                    // Each sprite keeps its own cursor, since the animation may be shared.
                    animation.drawFrameIndex(graphics, this.drawX, this.drawY, frame, this.frameCursor);
                    this.frameCursor = (byte) ((this.frameCursor + 1) % frame.getCapacity());
                }
                this.needsRedraw = false;
            }
        }
    }

    /**
     * Draws the name centred above the position of the last draw.
     */
    public final void drawLabel(Graphics graphics, int color, int shadowColor) {
        if (this.name != null && !this.name.equals("")) {
            UiDrawUtil.drawShadowText(graphics, this.name, this.drawX, this.drawY - this.labelOffset, color, shadowColor, 33);
        }
    }

    /**
     * Steps the current position toward posX/posY by at most 6 pixels per axis, the players'
     * default step.
     */
    public void updatePosition() {
        this.targetX += step(this.posX - this.targetX);
        this.targetY += step(this.posY - this.targetY);
    }

    private static int step(int delta) {
        if (delta > 6) {
            return 6;
        }
        if (delta < -6) {
            return -6;
        }
        return delta;
    }

    /**
     * Places the sprite at once: the destination is set equal to the position.
     */
    public void setPosition(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.posX = x;
        this.posY = y;
    }

    /**
     * Sets only the destination, so the sprite walks there.
     */
    public final void placeAt(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Requests the resources of the image or animation again.
     */
    public final void refreshAnimation() {
        if (this.sprite != null) {
            this.sprite.register();
        }
    }

    public int getX() {
        return this.targetX;
    }

    public int getY() {
        return this.targetY;
    }

    public int getDepth() {
        return this.targetY;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Called once per map frame.
     */
    public void reset() {
        if (this.needsRedraw && this.isActive()) {
            this.refreshAnimation();
        }
        this.updatePosition();
    }

    public boolean isActive() {
        return this.offView;
    }

    public void setFocused(boolean focused) {
        this.offView = focused;
    }

    public short[] getFrameData() {
        return null;
    }
}
