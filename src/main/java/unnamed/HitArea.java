package unnamed;

/**
 * Touch box of a screen: a rectangle and the code that a hit hands back.
 */
public final class HitArea {
    public int x;
    public int y;
    public int width;
    public int height;
}
