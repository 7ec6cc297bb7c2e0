package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A sprite that wanders randomly around a home position.
 * Plays its animation with sequential frame cycling.
 */
public final class WanderingSprite extends Sprite {

    /** Home X position (wander radius center). */
    private int homeX;

    /** Home Y position. */
    private int homeY;

    /** Maximum wander distance in tiles. 0 disables wandering. */
    public int wanderRadius;

    /** Distance in pixels at which the local player engages this monster (WorldScreen). */
    public int aggroRange;

    /** Sprite kind/type identifier. */
    public byte kind;

    /** Timestamp (System.currentTimeMillis()) for the next wander attempt. */
    private long nextMoveTime;

    /** Sequential frame counters for multi-layer animation (one per layer). */
    private byte[] frameCounters = new byte[2];

    /** Copied into the animation's flag before each draw. */
    public static boolean debugMode;

    /**
     * Draws the sprite's label with two fixed colour values.
     */
    @Override
    public final void draw(Graphics graphics) {
        // Draws the sprite's label using two fixed colour values.
        this.drawLabel(graphics, 14646758, 3281204);
    }

    /**
     * Draws the sprite as an image or an animation, falling back to the
     * default sheet when nothing could be drawn.
     */
    @Override
    public final void draw(Graphics graphics, int screenX, int screenY, int cameraX, int cameraY) {
        // The static flag is copied on every draw, so changes apply from the next frame.
        this.sprite.persistent = WanderingSprite.debugMode;
        this.drawX = this.targetX - cameraX + screenX;
        this.drawY = this.targetY - cameraY + screenY;
        boolean drawn = true;
        if (this.sprite.kind == 0) {
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            // 33 is Graphics.HCENTER | Graphics.BOTTOM, which anchors the image at its bottom
            // centre.
            drawn = MediaCache.getInstance().drawImage(graphics, this.sprite.text, this.drawX, this.drawY, 33);
        } else if (this.sprite.kind == 1) {
            AeffAnimation spriteSheet = this.sprite.resolve();
            drawn = spriteSheet != null;
            if (drawn) {
                // Sprites with direction 0 use layer 1. All others use layer 0.
                int layerIndex = this.direction == 0 ? 1 : 0;
                RingBuffer frames = spriteSheet.getFrame(layerIndex);
                if (frames != null && this.labelOffset <= 0) {
                    this.labelOffset = (byte)(-frames.current().buffer[1]);
                }
                if (frames != null) {
                    spriteSheet.drawFrameIndex(graphics, this.drawX, this.drawY, frames, this.frameCounters[layerIndex]);
                    ++this.frameCounters[layerIndex];
                    // The counter wraps at the frame count; for example, with 4 frames it runs 0,
                    // 1, 2, 3, 0. A byte counter needs at most 128 frames.
                    this.frameCounters[layerIndex] = (byte)(this.frameCounters[layerIndex] % frames.getCapacity());
                }
            }
        }
        if (!drawn) {
            // The palettes are added only while the default sheet has no images, so only the first
            // fallback adds them.
            AeffAnimation spriteSheet = MediaCache.getInstance().loadSpriteCopy("/n/c.aef", this.sprite, false);
            if (spriteSheet != null && spriteSheet.getImageCount() == 0) {
                spriteSheet.addImage(MediaCache.getInstance().loadPalette("/n/0.pwd", false));
                spriteSheet.addImage(MediaCache.getInstance().loadPalette("/n/1.pwd", false));
                spriteSheet.addImage(MediaCache.getInstance().loadPalette("/n/2.pwd", false));
            }
            int layerIndex = this.direction == 0 ? 1 : 0;
            RingBuffer frames = spriteSheet != null ? spriteSheet.getFrame(layerIndex) : null;
            if (frames != null) {
                spriteSheet.drawFrameIndex(graphics, this.drawX, this.drawY, frames, this.frameCounters[layerIndex]);
                ++this.frameCounters[layerIndex];
                this.frameCounters[layerIndex] = (byte)(this.frameCounters[layerIndex] % frames.getCapacity());
            }
        } else {
            // needsRedraw is cleared only when the real animation drew. After a fallback it stays
            // set, so reset retries refreshAnimation.
            this.needsRedraw = false;
        }
    }

    /**
     * Updates the sprite position. When idle and the wander delay has elapsed,
     * picks a random free spot within wanderRadius of home.
     */
    @Override
    public final void updatePosition() {
        if (this.posX != this.targetX || this.posY != this.targetY) {
            super.updatePosition();
            return;
        }
        long currentTime = System.currentTimeMillis();
        // A new spot is tried at most once every 4000 ms, and only when the current spot has no
        // object.
        if (this.nextMoveTime < currentTime) {
            this.nextMoveTime = currentTime + 4000L;
            if (this.wanderRadius > 0 && WorldScreen.tileMap.getObjectAt(this.targetX, this.targetY, false) == null) {
                int attempt = 0;
                do {
                    // nextInt() % n spans -(n-1) to n-1, so the sprite can move either way from
                    // home. With radius 2 and tile size 16 the offset is -31 to 31 pixels.
                    this.posX = this.homeX + UiDrawUtil.random.nextInt() % (this.wanderRadius * WorldScreen.tileMap.tileSize);
                    this.posY = this.homeY + UiDrawUtil.random.nextInt() % (this.wanderRadius * WorldScreen.tileMap.tileSize);
                    // After ten occupied picks, the sprite stays where it is until the next 4000
                    // ms check.
                    if (++attempt <= 10) continue;
                    this.posX = this.targetX;
                    this.posY = this.targetY;
                    return;
                } while (WorldScreen.tileMap.getObjectAt(this.posX, this.posY, false) != null);
            }
        }
    }

    /** Sets position and home position for wandering. */
    @Override
    public final void setPosition(int posX, int posY) {
        super.setPosition(posX, posY);
        // Every placement also resets the wander centre.
        this.homeX = posX;
        this.homeY = posY;
    }

    /** Returns 3. */
    @Override
    public final int getKind() {
        return 3;
    }

    /** Refreshes the animation when needed and moves the sprite while the world allows it. */
    @Override
    public final void reset() {
        if (this.needsRedraw && this.isActive()) {
            this.refreshAnimation();
        }
        if (WorldScreen.needsPaint) {
            this.updatePosition();
        }
    }
}
