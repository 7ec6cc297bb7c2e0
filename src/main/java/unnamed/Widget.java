/*
 * Contract for drawable list entries: drawing with offsets, position, depth, kind, visibility, id,
 * focus and frame data; EMPTY is one shared EmptyListItem instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Widget
{
    public static final Widget EMPTY = new EmptyListItem();

    public void draw(Graphics g, int yOffset, int view, int scrollState, int currentRow);

    public int getX();

    public int getY();

    public int getDepth();

    public int getKind();

    public boolean isVisible();

    public long getId();

    public void reset();

    public boolean isActive();

    public void setFocused(boolean focused);

    public short[] getFrameData();

}
