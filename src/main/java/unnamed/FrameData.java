package unnamed;

/**
 * Per-frame storage for an animation frame.
 */
final class FrameData {
    /** Entry type; -1 until set. */
    public byte type = -1;

    /** Index of this frame; -1 until set. */
    public byte frameIndex = -1;

    /** Layer index; -1 until set. */
    public byte layer = -1;

    /** Frame flags. */
    public byte flags;

    /** Pixel data. */
    public int[] pixels;

    /** Palette indices. */
    public byte[] paletteIndex;

    /** Alpha data. */
    public byte[] alphaData;

    /** Size of the data. */
    public int size;

    /** Draw offset X in pixels. */
    public byte originX;

    /** Draw offset Y in pixels. */
    public byte originY;
}
