package unnamed;

import javax.microedition.lcdui.Image;

/**
 * One tile cell of a map: the sheet image and the cell's source x (frameIndex) and y
 * (frameCount) in it.
 */
final class SpriteFrame {
    public Image image;
    public int frameIndex;
    public int frameCount;

    SpriteFrame(TileMap map) {
    }
}
