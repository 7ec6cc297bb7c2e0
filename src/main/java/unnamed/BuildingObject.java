package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A building on the map (kind 2). Its description lines are shown as a prompt while it is
 * selected.
 */
public final class BuildingObject extends Sprite {
    /** Passed as the persistent flag of every building sprite. */
    public static boolean hideNames;
    /** Minimap icon 1 to 3. */
    public byte icon;
    public byte state;
    /** Wrapped description; null when there is none. */
    public String[] description;

    /**
     * Draws the description in a box above the name label, at the position of the last draw.
     */
    public final void drawNameTag(Graphics graphics) {
        if (this.description == null) {
            return;
        }
        int width = 0;
        for (int i = 0; i < this.description.length; i++) {
            int lineWidth;
            if ((lineWidth = UiDrawUtil.measureWidth(Settings.smallFont, this.description[i])) > width) {
                width = lineWidth;
            }
        }
        int height = this.description.length * Settings.fontHeight;
        int x = this.drawX - (width >> 1);
        int y = this.drawY - this.labelOffset - Settings.fontHeight - height - 4;
        UiDrawUtil.drawRoundBox(x - 2, y - 2, width + 4, height + 4, 16777215, 5590067, 6, 6, graphics);
        UiDrawUtil.drawItemList(graphics, this.description, x, y, 0, height, Settings.smallFont, 5590067, 20);
    }

    public final int getKind() {
        return 2;
    }
}
