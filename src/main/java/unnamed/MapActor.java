/*
 * Represents a character on the world map that walks toward a target position in steps and draws
 * itself relative to a camera. reset() moves it up to speed pixels per axis toward the target,
 * sets facing and raises the moving flag. draw() then picks a standing or walking frame from those
 * values, clears the flag and records the screen position. drawInfo() uses that recorded position,
 * so it must follow a draw() that got past its early returns. A single palette array is shared by
 * all instances, taken from the first frame any of them draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MapActor implements Widget {
    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private boolean moving;
    public long id;
    public String name;
    private int screenX;
    private int screenY;
    public int facing;
    public boolean active;
    public byte rank;
    public byte mode;
    public short level;
    public byte status = 0;
    public boolean showBadge = false;
    private boolean selected;
    /**
     * Static, so it is filled once from whichever actor draws a frame first and getFrameData()
     * returns the same array for every actor.
     */
    private static short[] palette;
    public byte colorIndex = 0;
    public boolean following;
    private byte tick;
    public boolean hidden;
    public byte layer;
    public byte moveMode = 0;
    public byte labelStyle = 0;
    public String label = null;
    public byte variant;
    public Outfit model;
    public boolean ready = false;
    public MonsterActor controller = null;
    public byte kind;
    /**
     * Largest step in pixels per axis for each reset() call.
     */
    private byte speed = 6;
    public byte bodyType;
    public byte icon;
    public byte vipLevel;
    public byte state;
    public byte guildRole;
    public byte mount;
    public String guildName;

    /**
     * Returns before updating screenX and screenY when there is no model or animation, so
     * drawInfo() would then use the previous position.
     */
    public final void draw(Graphics graphics, int offsetX, int offsetY, int cameraX, int cameraY) {
        if (this.model == null) {
            return;
        }
        AeffAnimation animation;
        if ((animation = this.model.resolve()) == null) {
            return;
        }
        this.screenX = this.x - cameraX + offsetX;
        this.screenY = this.y - cameraY + offsetY;
        // frames 0/2 are standing, 1/3 walking; left or right facing
        int frameIndex = this.facing == 0 ? 0 : 2;
        // moving is raised by reset() and cleared here, so the walking frame shows only on the
        // draw after a step.
        if (this.moving) {
            frameIndex = this.facing == 0 ? 1 : 3;
            this.moving = false;
        }

        // Large models use frames 4 to 7, so a right-facing walk on a large model draws frame 3 +
        // 4 = 7.
        if (this.model.isLarge) {
            frameIndex += 4;
        }

        RingBuffer frame = animation.getFrame(frameIndex);
        animation.drawFrame(graphics, this.screenX, this.screenY, frame);
        // Steps the frame's animation forward after drawing, so the next call shows its next
        // image.
        frame.advance();
        if (palette == null && frame != null) {
            palette = frame.current().buffer;
        }

        // Restores the full-screen clip so later drawing is not limited by any clip set while the
        // frame was drawn.
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
    }

    /**
     * Reads model.isLarge without a null check and positions everything from screenX and screenY,
     * so it relies on a completed draw().
     */
    public final void drawInfo(Graphics graphics) {
        int halfWidth = 0;
        String title = "Lv" + this.level + " " + this.name;
        halfWidth = UiDrawUtil.measureWidth(Settings.smallFont, title) >> 1;
        // Text sits 40 pixels above the actor, or 52 for a large model.
        int textY = this.screenY - 40;
        if (this.model.isLarge) {
            textY -= 12;
        }

        // At most one status icon is drawn: kind 1 wins over status 1, which wins over a matching
        // pending entry in extraList.
        if (this.kind == 1) {
            MediaCache.getInstance().drawImageTemp(graphics, "/d1/7.png", this.screenX - halfWidth, textY - (Settings.fontHeight >> 1), 10);
        } else if (this.status == 1) {
            MediaCache.getInstance().drawImageTemp(graphics, "/d1/2.png", this.screenX - halfWidth, textY - (Settings.fontHeight >> 1), 10);
        } else if (GameState.getInstance().pendingRefresh) {
            for(int index = 0; index < GameState.getInstance().extraList.size(); ++index) {
                ItemData2 item;
                if ((item = (ItemData2)GameState.getInstance().extraList.get(index)).id == this.id && item.target == 0 && item.id != GameState.getInstance().getServerTime()) {
                    MediaCache.getInstance().drawImageTemp(graphics, "/d1/5.png", this.screenX - halfWidth, textY - (Settings.fontHeight >> 1), 10);
                    break;
                }
            }
        }

        // With a label present, the badge is raised by two font heights so it sits above the label
        // rather than on it.
        if (this.showBadge) {
            if (this.label != null && !this.label.equals("")) {
                MediaCache.getInstance().drawImageTemp(graphics, "/d1/1.png", this.screenX, textY - (Settings.fontHeight << 1), 33);
            } else {
                MediaCache.getInstance().drawImageTemp(graphics, "/d1/1.png", this.screenX, textY - Settings.fontHeight, 33);
            }
        }

        if (this.label != null && !this.label.equals("")) {
            if (this.labelStyle == 1) {
                UiDrawUtil.drawShadowText(graphics, this.label, this.screenX, textY - Settings.fontHeight, 4843849, 1985550, 33);
            } else if (this.labelStyle == 2) {
                UiDrawUtil.drawShadowText(graphics, this.label, this.screenX, textY - Settings.fontHeight, 16711680, 0, 33);
            } else {
                UiDrawUtil.drawShadowText(graphics, this.label, this.screenX, textY - Settings.fontHeight, 16777215, 4275774, 33);
            }
        }

        // In this map mode the title is black with a red shadow, or blue for variant 1. Otherwise
        // colorIndex chooses entry colorIndex - 1 of nameColors, so it must be 1 or more here.
        if (WorldScreen.tileMap.flags == 4) {
            int shadowColor = 16711680;
            if (this.variant == 1) {
                shadowColor = 255;
            }

            UiDrawUtil.drawShadowText(graphics, title, this.screenX, textY, 0, shadowColor, 33);
        } else {
            UiDrawUtil.drawShadowText(graphics, title, this.screenX, textY, GameState.nameColors[this.colorIndex - 1].power, GameState.nameColors[this.colorIndex - 1].count, 33);
        }

    }

    /**
     * Only changes the destination. The actor gets there over later reset() calls.
     */
    public final void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Moves the actor at once and sets the target to the same point, which cancels any pending
     * walk.
     */
    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        this.targetX = x;
        this.targetY = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getKind() {
        return 0;
    }

    /**
     * Depth is the y coordinate, so actors lower on the map have greater depth.
     */
    public final int getDepth() {
        return this.y;
    }

    public final boolean isVisible() {
        return this.active;
    }

    public final long getId() {
        return this.id;
    }

    /**
     * Advances one movement step. tick cycles 0 to 4, so a following actor retargets to the cursor
     * on every fifth call.
     */
    public final void reset() {
        if (this.following && this.tick == 0) {
            this.setTarget(GameState.cursor.getX(), GameState.cursor.getY());
        }

        ++this.tick;
        this.tick %= 5;
        if (this.targetX != this.x || this.targetY != this.y) {
            // step towards the target by at most speed per axis
            int stepX = this.speed;
            int stepY = this.speed;
            int delta;
            if ((delta = this.targetX - this.x) < 0) {
                if (delta > -stepX) {
                    stepX = delta;
                } else {
                    stepX = -stepX;
                }
            } else if (delta > 0) {
                if (delta < stepX) {
                    stepX = delta;
                }
            } else {
                stepX = 0;
            }

            if ((delta = this.targetY - this.y) < 0) {
                if (delta > -stepY) {
                    stepY = delta;
                } else {
                    stepY = -stepY;
                }
            } else if (delta > 0) {
                if (delta < stepY) {
                    stepY = delta;
                }
            } else {
                stepY = 0;
            }

            // Facing changes only with horizontal movement, so a purely vertical step keeps the
            // previous facing.
            if (stepX < 0) {
                this.facing = 0;
            } else if (stepX > 0) {
                this.facing = 1;
            }

            int newX = this.x + stepX;
            int newY = this.y + stepY;
            if (stepX > 0) {
                newX = this.x + stepX;
            }

            if (stepY > 0) {
                newY = this.y + stepY;
            }

            // Coordinates are clamped at 0 but have no upper bound. A target with a negative
            // coordinate is never reached, so the actor keeps stepping and stays flagged as
            // moving.
            if (newX < 0) {
                newX = 0;
            }

            if (newY < 0) {
                newY = 0;
            }

            this.x = newX;
            this.y = newY;
            if (stepX > 0) {
                this.x = this.x;
            }

            if (stepY > 0) {
                this.y = this.y;
            }

            this.moving = true;
        }

    }

    /**
     * Returns the focus flag set by setFocused(), not the active field that isVisible() reports.
     */
    public final boolean isActive() {
        return this.selected;
    }

    public final void setFocused(boolean selected) {
        this.selected = selected;
    }

    public final short[] getFrameData() {
        return palette;
    }

    public final void setSpeed(byte speed) {
        this.speed = speed;
    }

    public final byte getSpeed() {
        return this.speed;
    }
}
