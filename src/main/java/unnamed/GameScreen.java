/*
 * Declares what a game screen offers: key and pointer input, updating, drawing with a Graphics,
 * and access to its hit areas and item layers.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScreen
{
    void handleKey(int p0);

    void render(Graphics p0);

    void update();

    void drawSprite(HitArea p0, int p1, int p2);

    HitArea[] getSprites();

    boolean isActive();

    void reset();

    ItemData2[] getLayers();

    void addLayer(ItemData2 p0);

    void onPointer(int p0, int p1);
}
