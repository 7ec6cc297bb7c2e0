package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Placeholder widget that draws nothing and has zero size. It reports not visible yet active, and
 * getKind and getId return -1.
 */
final class EmptyListItem implements Widget {
    public final void draw(Graphics g, int x, int y, int width, int height) {
    }

    public final int getX() {
        return 0;
    }

    public final int getY() {
        return 0;
    }

    public final int getDepth() {
        return 0;
    }

    public final int getKind() {
        return -1;
    }

    public final boolean isVisible() {
        return false;
    }

    public final long getId() {
        return -1L;
    }

    public final void reset() {
    }

    public final boolean isActive() {
        return true;
    }

    public final void setFocused(boolean focused) {
    }

    public final short[] getFrameData() {
        return null;
    }
}
