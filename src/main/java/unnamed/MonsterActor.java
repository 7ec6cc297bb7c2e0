/*
 * Drives a companion actor that follows a target widget and is drawn each frame with its overlays.
 * reset() is the per-tick step: it moves the chase point up to speed pixels toward a spot 24
 * pixels beside the target. After 100 resting ticks it switches to wander mode, stepping a home
 * point one pixel at a time toward random free spots. draw() reads that state to place the sprite,
 * picks an animation from direction and needsRefresh, and paints level-up, HP/MP popups and
 * low-value warnings. drawMessages() shows the message lines while a timer set during the level-up
 * runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MonsterActor implements Widget {

    /**
     * Chase position, moved toward targetX/targetY by at most speed per axis on each reset() while
     * the actor is not resting.
     */
    private int currentX;
    private int currentY;
    private int targetX;
    private int targetY;
    /**
     * Resting point: copied from the chase position on each settling tick, then it becomes the
     * live wander position once moveProgress reaches 100.
     */
    private int homeX;
    private int homeY;
    /**
     * Wander destination; when it equals the home point, no wander step is pending and a new spot
     * may be picked.
     */
    private int nextX;
    private int nextY;
    private int screenX;
    private int screenY;
    private long ownerId;
    public ServiceEntry sprite;
    /**
     * 0 means facing or moving toward smaller x, 1 toward larger x; draw() uses it to choose
     * animation 0/2 or 1/3.
     */
    private byte direction;
    private byte speed;
    private int width;
    private int height;
    private boolean selected;
    /**
     * Static, so it is filled once from the first frame any instance draws and getFrameData()
     * returns it for every instance.
     */
    private static short[] sharedFrames;
    private boolean needsRefresh;
    public boolean levelUpActive;
    /**
     * Counts down once per drawMessages() call; while above zero the message lines are shown.
     * Level-up stages 5 and 6 set it to 40.
     */
    private int messageTimer;
    public String[] messages;
    private Widget target;
    /**
     * Slot 0 is the HP popup and slot 1 the MP popup; the MP popup is drawn only while the HP
     * popup is inactive.
     */
    public boolean[] popupActive;
    public byte pendingIndex;
    public int[] popupValues;
    public byte[] popupTimers;
    public boolean[] lowWarningActive;
    private byte[] lowWarningTimers;
    private byte[] frameCounters;
    public boolean dirty;
    public static boolean showMarker = false;
    /**
     * Counts reset() calls spent resting at the target, up to 100. From 100 on, getX/getY and
     * draw() use the home point; a move away from the target with a value above 10 first snaps the
     * chase point back to home.
     */
    private byte moveProgress;
    /**
     * Ticks left before a new wander spot is picked; set to 0–99 after each pick.
     */
    private byte idleTimer;
    /**
     * Frame index of the level-up animation as of the previous draw; it chooses the beam shape
     * before the frame advances.
     */
    private int levelUpStage;

    /**
     * The target's getId() becomes this actor's own getId() value. The home, current
     * and target points all start at the target's getX()/getY(), so nothing is pending
     * before the first reset(). Two-slot arrays use index 0 for HP and 1 for MP, and frameCounters
     * holds one counter per animation index 0–3.
     */
    public MonsterActor(Widget target) {
        // Each axis moves at most 6 pixels per reset() by default, the 10×10 body size sets the
        // leading edge probed during wandering, and needsRefresh starts true so the first draw
        // uses the moving animation.
        this.direction = 0;
        this.speed = 6;
        this.width = 10;
        this.height = 10;
        this.needsRefresh = true;
        this.popupActive = new boolean[] { false, false };
        this.pendingIndex = -1;
        this.popupValues = new int[] { 0, 0 };
        this.popupTimers = new byte[] { 0, 0 };
        this.lowWarningActive = new boolean[] { false, false };
        this.lowWarningTimers = new byte[] { 0, 0 };
        this.frameCounters = new byte[4];
        this.target = target;
        final long duration = target.getId();
        final MonsterActor monsterActor = this;
        final Widget widget = target;
        monsterActor.ownerId = duration;
        final int width = widget.getX();
        final int height = widget.getY();
        this.homeX = width;
        this.currentX = width;
        this.targetX = width;
        this.homeY = height;
        this.currentY = height;
        this.targetY = height;
    }

    public final void setSpeed(final byte speed) {
        this.speed = speed;
    }

    /**
     * Collapses home, chase and target points onto one spot. moveProgress, the wander destination
     * and idleTimer are left as they were.
     */
    public final void setPosition(final int homeX, final int homeY) {
        this.homeX = homeX;
        this.homeY = homeY;
        this.currentX = homeX;
        this.currentY = homeY;
        this.targetX = homeX;
        this.targetY = homeY;
    }

    private void setTarget(final int targetX, final int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Returns null when no sprite is set; draw() then falls back to a sprite loaded through
     * MediaCache.
     */
    public final AeffAnimation getAnimation() {
        AeffAnimation resolve = null;
        if (this.sprite != null) {
            final ServiceEntry serviceEntry = this.sprite;
            resolve = (resolve = serviceEntry.resolve());
        }
        return resolve;
    }

    /**
     * Turns world coordinates into screen coordinates as position − view + origin. For example,
     * home x 300, viewX 250 and originX 0 place the sprite at screen x 50.
     */
    public final void draw(final Graphics graphics, final int originX, final int originY, final int viewX, final int viewY) {
        int currentX = this.currentX;
        int currentY = this.currentY;
        if (this.moveProgress >= 100) {
            currentX = this.homeX;
            currentY = this.homeY;
        }
        this.screenX = currentX - viewX + originX;
        this.screenY = currentY - viewY + originY;
        RingBuffer ringBuffer = null;
        AeffAnimation animation;
        if ((animation = this.getAnimation()) == null) {
            final AeffAnimation loadSpriteCopy;
            // The palettes are added only while the loaded copy has no images, so repeated draws
            // do not stack them.
            if ((loadSpriteCopy = MediaCache.getInstance().loadSpriteCopy("/p/mao_cg.aef", this.sprite, false)) != null && loadSpriteCopy.getImageCount() == 0) {
                loadSpriteCopy.addImage(MediaCache.getInstance().loadPalette("/p/new_mao_gy.pwd", false));
                loadSpriteCopy.addImage(MediaCache.getInstance().loadPalette("/p/new_mao_cg.pwd", false));
                loadSpriteCopy.addImage(MediaCache.getInstance().loadPalette("/p/touying.pwd", false));
            }
            animation = loadSpriteCopy;
        }
        if (animation != null) {
            int animationIndex;
            // needsRefresh is set by each movement step and cleared here, so the moving animation
            // (2 or 3) shows for one draw after a step and the idle one (0 or 1) otherwise.
            if (this.needsRefresh) {
                animationIndex = ((this.direction == 0) ? 2 : 3);
                this.needsRefresh = false;
            }
            else {
                animationIndex = ((this.direction == 0) ? 0 : 1);
            }
            ringBuffer = animation.getFrame(animationIndex);
            animation.drawFrameIndex(graphics, this.screenX, this.screenY, ringBuffer, this.frameCounters[animationIndex]);
            // Each animation index keeps its own frame counter and wraps it at the ring buffer's
            // capacity; with capacity 6, a counter at 5 becomes 6 and then 0.
            ++this.frameCounters[animationIndex];
            this.frameCounters[animationIndex] %= ringBuffer.getCapacity();
        }
        if (MonsterActor.sharedFrames == null && ringBuffer != null) {
            MonsterActor.sharedFrames = ringBuffer.current().buffer;
        }
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        // The effect plays only while a WorldScreen is on top. On other screens finished stays
        // false, so levelUpActive remains set until the effect can be shown.
        if (this.levelUpActive) {
            final AeffAnimation levelUpAnimation;
            boolean finished;
            if (GameCanvas.getInstance().peekTop() instanceof WorldScreen && (levelUpAnimation = MediaCache.getInstance().loadSpriteCopy("/lvup/0.aef", this, false)) != null) {
                if (levelUpAnimation.getImageCount() == 0) {
                    levelUpAnimation.addImage(MediaCache.getInstance().loadPalette("/lvup/0.pwd", false));
                }
                // light beam that narrows as the level-up animation advances
                if (this.levelUpStage >= 2 && this.levelUpStage <= 4) {
                    graphics.setColor(16494367);
                    graphics.fillRect(this.screenX - 11, 0, 22, this.screenY);
                    graphics.setColor(16764992);
                    graphics.fillRect(this.screenX - 8, 0, 16, this.screenY);
                    graphics.setColor(16772745);
                    graphics.fillRect(this.screenX - 6, 0, 12, this.screenY);
                    graphics.setColor(16777185);
                    graphics.fillRect(this.screenX - 3, 0, 6, this.screenY);
                }
                else if (this.levelUpStage == 5 || this.levelUpStage == 6) {
                    // Written on every draw during stages 5 and 6, so the 40-tick message
                    // countdown starts only after stage 6 has passed.
                    this.messageTimer = 40;
                    graphics.setColor(16494367);
                    graphics.fillRect(this.screenX - 3, 0, 6, this.screenY - 10);
                    graphics.setColor(16764992);
                    graphics.fillRect(this.screenX - 1, 0, 2, this.screenY - 10);
                }
                else if (this.levelUpStage == 7 || this.levelUpStage == 8) {
                    graphics.setColor(16494367);
                    graphics.fillRect(this.screenX - 2, 0, 3, this.screenY - 35);
                }
                else if (this.levelUpStage == 9 || this.levelUpStage == 10) {
                    graphics.setColor(16494367);
                    graphics.fillRect(this.screenX, 0, 1, this.screenY - 35);
                }
                final RingBuffer frame = levelUpAnimation.getFrame(0);
                levelUpAnimation.drawFrame(graphics, this.screenX, this.screenY, frame);
                frame.advance();
                this.levelUpStage = frame.getIndex();
                // A frame index back at 0 means the animation has wrapped, which ends the effect
                // and clears levelUpActive.
                if (this.levelUpStage == 0) {
                    finished = true;
                }
                else {
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    if (this.levelUpStage > 5) {
                        // The label rises 2 pixels per stage; at stage 7 it sits 50 + 14 = 64
                        // pixels above screenY.
                        UiDrawUtil.drawShadowText(graphics, "melhorar", this.screenX, this.screenY - 50 - (this.levelUpStage << 1), 16773533, 12089601, 17);
                    }
                    finished = false;
                }
            }
            else {
                finished = false;
            }
            if (finished) {
                this.levelUpActive = false;
            }
        }
        // All popups and warnings below are drawn only while a WorldScreen is on top; on other
        // screens their timers do not advance.
        final int popupY = this.screenY - 35;
        final boolean onWorldScreen = GameCanvas.getInstance().peekTop() instanceof WorldScreen;
        if (onWorldScreen) {
            if (this.popupActive[0]) {
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                final StringBuffer sb;
                final String string = (sb = new StringBuffer()).append("+HP ").append(this.popupValues[0]).toString();
                UiDrawUtil.drawShadowText(graphics, string, this.screenX, popupY - this.popupTimers[0], 8847194, 1985550, 33);
                // The popup is drawn with timers 0 to 20, rising one pixel per draw. The increment
                // that reaches 21 clears it, so it shows for 21 draws.
                if (++this.popupTimers[0] > 20) {
                    this.popupTimers[0] = 0;
                    this.popupActive[0] = false;
                }
            }
            else if (this.popupActive[1]) {
                graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                final StringBuffer sb2;
                final String string2 = (sb2 = new StringBuffer()).append("+MP ").append(this.popupValues[1]).toString();
                UiDrawUtil.drawShadowText(graphics, string2, this.screenX, popupY - this.popupTimers[1], 3194361, 14210, 33);
                if (++this.popupTimers[1] > 20) {
                    this.popupTimers[1] = 0;
                    this.popupActive[1] = false;
                }
            }
            if (this.lowWarningActive[0]) {
                // These thresholds use integer division and read GameState.petInfo, not any value
                // held by this actor. With maxHp 90 the limit is 22, so hp 21 shows the warning
                // and hp 22 ends it at once.
                if (GameState.petInfo.hp < GameState.petInfo.maxHp / 4) {
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    UiDrawUtil.drawShadowText(graphics, "HP est\u00e1 muito baixo", this.screenX - 5 - this.lowWarningTimers[0], this.screenY - 20, 16399672, 6161153, 24);
                }
                if (++this.lowWarningTimers[0] > 20 || GameState.petInfo.hp >= GameState.petInfo.maxHp / 4) {
                    this.lowWarningTimers[0] = 0;
                    this.lowWarningActive[0] = false;
                }
            }
            if (this.lowWarningActive[1]) {
                if (GameState.petInfo.mp < GameState.petInfo.maxMp / 4) {
                    graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
                    // The MP warning slides right and sits one font line above the HP warning,
                    // which slides left, so both can show together.
                    UiDrawUtil.drawShadowText(graphics, "MP est\u00e1 muito baixo", this.screenX + 5 + this.lowWarningTimers[1], this.screenY - 20 - Settings.fontHeight, 16399672, 6161153, 20);
                }
                if (++this.lowWarningTimers[1] > 20 || GameState.petInfo.mp >= GameState.petInfo.maxMp / 4) {
                    this.lowWarningTimers[1] = 0;
                    this.lowWarningActive[1] = false;
                }
            }
        }
        graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        final Graphics graphics5 = graphics;
        final MonsterActor monsterActor3 = this;
        final Graphics graphics6 = graphics5;
        // The marker is drawn only when the target's getId() equals the current server time.
        if (MonsterActor.showMarker && monsterActor3.target.getId() == GameState.getInstance().getServerTime()) {
            MediaCache.getInstance().drawImage(graphics6, "/d1/8.png", monsterActor3.screenX, monsterActor3.screenY - 38, 33);
        }
    }

    /**
     * Draws every message line at x 0 from y 60 down, one font height apart, and counts
     * messageTimer toward zero.
     */
    public final void drawMessages(final Graphics graphics) {
        if (this.messageTimer > 0) {
            graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            if (this.messages != null) {
                for (int i = 0; i < this.messages.length; ++i) {
                    UiDrawUtil.drawShadowText(graphics, this.messages[i], 0, 60 + i * Settings.fontHeight, 9497928, 65793, 20);
                }
            }
            --this.messageTimer;
        }
    }

    /**
     * This returns the x position (the home point in wander mode), not a size. getY() is the
     * matching y.
     */
    public final int getX() {
        if (this.moveProgress >= 100) {
            return this.homeX;
        }
        return this.currentX;
    }

    public final int getY() {
        if (this.moveProgress >= 100) {
            return this.homeY;
        }
        return this.currentY;
    }

    /**
     * Depth equals the reported y, so the actor is ordered by its current or home y.
     */
    public final int getDepth() {
        return this.getY();
    }

    public final long getId() {
        return this.ownerId;
    }

    /**
     * Call once per tick. The target spot is 24 pixels to the right when the followed widget's
     * facing is 0 and 24 pixels to the left otherwise; the followed widget must be a PlayerSprite
     * or a MapActor for the cast.
     */
    public final void reset() {
        if (this.target instanceof PlayerSprite) {
            if (((PlayerSprite)this.target).facing == 0) {
                this.setTarget(this.target.getX() + 24, this.target.getY());
            }
            else {
                this.setTarget(this.target.getX() - 24, this.target.getY());
            }
        }
        else if (((MapActor)this.target).facing == 0) {
            this.setTarget(this.target.getX() + 24, this.target.getY());
        }
        else {
            this.setTarget(this.target.getX() - 24, this.target.getY());
        }
        // Arrived: face the followed widget and count settling ticks. Until 100, the home and
        // wander points track the chase point, so no wander is pending when wander mode starts.
        if (this.currentX == this.targetX && this.currentY == this.targetY) {
            if (this.target.getX() > this.currentX) {
                this.direction = 1;
            }
            else {
                this.direction = 0;
            }
            if (this.moveProgress < 100) {
                ++this.moveProgress;
                this.nextX = (this.homeX = this.currentX);
                this.nextY = (this.homeY = this.currentY);
            }
        }
        else {
            // When the target moves away after more than 10 resting ticks, the chase restarts from
            // where the actor last stood. If that spot already equals the target, nothing moves
            // this tick.
            if (this.moveProgress > 10) {
                this.currentX = this.homeX;
                this.currentY = this.homeY;
                if (this.currentX == this.targetX && this.currentY == this.targetY) {
                    return;
                }
            }
            this.moveProgress = 0;
            final int deltaX;
            // Each axis is clamped so it never overshoots. With speed 6, currentX 100 and targetX
            // 97, deltaX is −3, so currentX becomes 97 and direction becomes 0.
            if ((deltaX = this.targetX - this.currentX) < 0) {
                if (-deltaX > this.speed) {
                    this.currentX -= this.speed;
                }
                else {
                    this.currentX = this.targetX;
                }
                this.direction = 0;
            }
            else if (deltaX > 0) {
                if (deltaX > this.speed) {
                    this.currentX += this.speed;
                }
                else {
                    this.currentX = this.targetX;
                }
                this.direction = 1;
            }
            final int deltaY;
            if ((deltaY = this.targetY - this.currentY) < 0) {
                if (-deltaY > this.speed) {
                    this.currentY -= this.speed;
                }
                else {
                    this.currentY = this.targetY;
                }
            }
            else if (deltaY > 0) {
                if (deltaY > this.speed) {
                    this.currentY += this.speed;
                }
                else {
                    this.currentY = this.targetY;
                }
            }
            this.needsRefresh = true;
        }
        if (this.moveProgress >= 100) {
            if (this.idleTimer <= 0) {
                if (this.homeX == this.nextX && this.homeY == this.nextY) {
                    // pick a free wander spot near the owner, giving up after ten tries
                    int i = 0;
                    while (true) {
                        // Java's % keeps the sign of nextInt(), so each offset lies in −19..19
                        // around the chase point.
                        this.nextX = this.currentX + UiDrawUtil.random.nextInt() % 20;
                        this.nextY = this.currentY + UiDrawUtil.random.nextInt() % 20;
                        // Only tries 1 to 10 are checked against the tile map. On the eleventh
                        // pass the wander point is reset to home, and the idle timer is still set
                        // before leaving.
                        if (++i > 10) {
                            this.nextX = this.homeX;
                            this.nextY = this.homeY;
                        }
                        else if (WorldScreen.tileMap.getObjectAt(this.nextX, this.nextY, false) != null) {
                            continue;
                        }
                        this.idleTimer = (byte)Math.abs(UiDrawUtil.random.nextInt() % 100);
                        break;
                    }
                }
            }
            else {
                --this.idleTimer;
            }
            if (this.homeX != this.nextX || this.homeY != this.nextY) {
                // Each axis steps by at most one pixel toward the wander point, or 0 when that
                // axis already matches.
                int stepX = 1;
                int stepY = 1;
                final int deltaX;
                if ((deltaX = this.nextX - this.homeX) < 0) {
                    if (deltaX > -1) {
                        stepX = deltaX;
                    }
                    else {
                        stepX = -1;
                    }
                }
                else if (deltaX > 0) {
                    if (deltaX < 1) {
                        stepX = deltaX;
                    }
                }
                else {
                    stepX = 0;
                }
                final int deltaY;
                if ((deltaY = this.nextY - this.homeY) < 0) {
                    if (deltaY > -1) {
                        stepY = deltaY;
                    }
                    else {
                        stepY = -1;
                    }
                }
                else if (deltaY > 0) {
                    if (deltaY < 1) {
                        stepY = deltaY;
                    }
                }
                else {
                    stepY = 0;
                }
                if (stepX < 0) {
                    this.direction = 0;
                }
                else if (stepX > 0) {
                    this.direction = 1;
                }
                // probe the leading edge of the body for an obstacle before stepping
                int probeX = this.homeX + stepX;
                int probeY = this.homeY + stepY;
                if (stepX > 0) {
                    probeX = this.homeX + this.width + stepX;
                }
                if (stepY > 0) {
                    probeY = this.homeY + this.height + stepY;
                }
                if (probeX < 0) {
                    probeX = 0;
                }
                if (probeY < 0) {
                    probeY = 0;
                }
                final boolean moved;
                if (WorldScreen.tileMap.getObjectAt(probeX, probeY, false) != null) {
                    moved = false;
                }
                else {
                    this.homeX = probeX;
                    this.homeY = probeY;
                    if (stepX > 0) {
                        this.homeX -= this.width;
                    }
                    if (stepY > 0) {
                        this.homeY -= this.height;
                    }
                    moved = true;
                }
                // A blocked step drops the current wander destination, so a new spot is picked
                // after the idle timer runs out.
                if (!moved) {
                    this.nextX = this.homeX;
                    this.nextY = this.homeY;
                    return;
                }
                this.needsRefresh = true;
            }
        }
    }

    /**
     * Constant kind code returned for every instance of this actor.
     */
    public final int getKind() {
        return 20;
    }

    public final boolean isVisible() {
        return this.target.isVisible();
    }

    public final boolean isActive() {
        return this.selected;
    }

    public final void setFocused(final boolean selected) {
        this.selected = selected;
    }

    public final short[] getFrameData() {
        return MonsterActor.sharedFrames;
    }
}
