/*
 * Drives a sprite that trails the cursor while active. Each call may send the sprite's new target
 * outward through a GameLauncher request. Once the sprite has reached its target, it may jump to
 * the cursor if the cursor is within range on both axes and the delay has passed. If the cursor is
 * too far away, a dialog is pushed once instead. In every path that does not return early, the
 * base update runs last.
 */
package unnamed;

public final class PlayerPositionSync extends Sprite
{
    /**
     * Largest distance on each axis between target and cursor that still allows the jump; beyond
     * it only the out-of-range path runs.
     */
    public int range;
    public byte kind;
    public int delayMs;
    /**
     * Earliest time in milliseconds when the next jump may happen; set to the current time plus
     * delayMs after each jump.
     */
    private long nextCheck;
    public boolean active;
    /**
     * Set after a successful jump and cleared when the dialog is shown, so the dialog appears once
     * per excursion out of range rather than on every call.
     */
    private boolean warned;
    private int lastX;
    private int lastY;
    /**
     * Cycles from 0 to Settings.direction minus 1; a report can only go out on 0.
     */
    private int tick;

    /**
     * Returns the same constant 4 that is written as the first field of the report below.
     */
    public final int getKind() {
        return 4;
    }

    public final void updatePosition() {
        if (this.active)
        {
            // A report is sent only on tick 0 and only when the target differs from the last one
            // sent. For example, with Settings.direction 4, at most one report goes out every four
            // calls, and an unchanged target sends nothing.
            if (this.tick == 0
                && (this.lastX != super.targetX || this.lastY != super.targetY))
            {
                GameLauncher request = new GameLauncher(1013);
                request.setByte((byte)4);
                request.setLong(super.id);
                request.setInt(super.targetX);
                request.setInt(super.targetY);
                request.start();
                this.lastX = super.targetX;
                this.lastY = super.targetY;
            }

            // Settings.direction must be nonzero, or this modulo throws ArithmeticException.
            this.tick = (this.tick + 1) % Settings.direction;

            if (super.posX == super.targetX
                && super.posY == super.targetY)
            {
                if (super.targetX == GameState.cursor.getX()
                    && super.targetY == GameState.cursor.getY())
                {
                    return;
                }

                // Throttles jumps: the code does nothing until delayMs has passed since the last
                // jump.
                if (this.nextCheck >= System.currentTimeMillis())
                {
                    return;
                }

                // Each axis is checked separately. For example, with range 3, a target at x 10 and
                // the cursor at x 14 counts as too far, whatever the y distance.
                if (Math.abs(super.targetX - GameState.cursor.getX()) > this.range
                    || Math.abs(super.targetY - GameState.cursor.getY()) > this.range)
                {
                    if (this.warned)
                    {
                        GameState.cursor.moveMode = false;
                        MessageBox box = new MessageBox(null,
                            "Você e [" + super.name + "] Muito longe!");
                        GameCanvas.getInstance().pushDialog(box, (short)20);
                        this.warned = false;
                    }
                    return;
                }

                this.warned = true;
                super.posX = GameState.cursor.getX();
                super.posY = GameState.cursor.getY();
                this.nextCheck = System.currentTimeMillis() + this.delayMs;
            }
        }
        // Only reached when none of the early returns above fired, and always reached for an
        // inactive instance.
        super.updatePosition();
    }
}
