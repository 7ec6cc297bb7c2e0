package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Widget
{
    /**
     * Shared placeholder. As an interface constant, every caller sees this one instance.
     */
    public static final Widget EMPTY = new EmptyListItem();

    public void draw(Graphics g, int yOffset, int view, int scrollState, int currentRow);

    public int getWidth();

    public int getHeight();

    public int getX();

    public int getY();

    public boolean isVisible();

    public long getDuration();

    public void reset();

    public boolean isActive();

    public void setFocused(boolean focused);

    public short[] getFrameData();

}
