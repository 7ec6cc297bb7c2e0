package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A standalone animated object that cycles through animation frames.
 * Implements the Widget interface.
 */
public final class AnimatedObject implements Widget {
    /**
     * Sprite sheet containing the animation frames.
     */
    private AeffAnimation sheet;

    /**
     * Index of the animation within the sheet.
     */
    private int imageIndex = 0;

    /**
     * The X position.
     */
    private int posX;

    /**
     * The Y position.
     */
    private int posY;

    /**
     * Whether this widget currently has focus.
     */
    private boolean selected;

    /**
     * Size data of the current frame.
     */
    private short[] frameSequence;

    /**
     * Current frame counter for cycling through frames.
     */
    private byte frameCursor;

    /**
     * Creates an animated object with the given parameters.
     *
     * @param sheet      the sprite sheet
     * @param imageIndex the starting image index
     * @param x          the X position
     * @param y          the Y position
     */
    public AnimatedObject(AeffAnimation sheet, int imageIndex, int x, int y) {
        this.posX = x;
        this.posY = y;
        this.imageIndex = imageIndex;
        RingBuffer frames;
        if ((frames = sheet.getFrame(imageIndex)) != null) {
            // This is set once here and never updated later. It stays null when the sheet has no
            // frames at this index.
            this.frameSequence = frames.current().buffer;
            // The starting frame is random, from 0 to capacity - 1, so objects sharing a sheet do
            // not animate in step. Math.abs makes a negative remainder positive.
            this.frameCursor = (byte) Math.abs(UiDrawUtil.random.nextInt() % frames.getCapacity());
        }
        this.sheet = sheet;
    }

    /**
     * Draws the animated object at the specified position.
     *
     * @param graphics the Graphics context
     * @param screenX  X screen position
     * @param screenY  Y screen position
     * @param cameraX  camera X offset
     * @param cameraY  camera Y offset
     */

    public final void draw(Graphics graphics, int screenX, int screenY, int cameraX, int cameraY) {
        if (this.sheet == null) {
            return;
        }
        RingBuffer spriteSheet;
        if ((spriteSheet = this.sheet.getFrame(this.imageIndex)) != null) {
            this.sheet.drawFrameIndex(graphics, this.posX - cameraX + screenX, this.posY - cameraY + screenY, spriteSheet, this.frameCursor);
            ++this.frameCursor;
            // The frame cursor wraps at the frame count. A byte cursor needs at most 128 frames.
            this.frameCursor = (byte) (this.frameCursor % spriteSheet.getCapacity());
        }
    }

    public final int getX() {
        return this.posX;
    }

    public final int getY() {
        return this.posY;
    }

    public final int getKind() {
        return 1;
    }

    public final int getDepth() {
        return this.posY;
    }

    public final boolean isVisible() {
        return true;
    }

    public final long getId() {
        return 0L;
    }

    public final void reset() {
    }

    public final boolean isActive() {
        return this.selected;
    }

    public final void setFocused(boolean flag) {
        this.selected = flag;
    }

    public final short[] getFrameData() {
        return this.frameSequence;
    }

}
