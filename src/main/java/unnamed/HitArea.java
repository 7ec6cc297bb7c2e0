package unnamed;

/**
 * Touch box of a screen: a rectangle and the code that a hit hands back. Each screen reads the code
 * field it set: id, action, index, kind, key or tag, and MenuList also the menu depth.
 */
public final class HitArea {
    public int x;
    public int y;
    public int width;
    public int height;
    public int id;
    public int action;
    public int index;
    public int kind;
    public int key;
    public int tag;
    public byte depth;
}
