/*
 * Keeps the state of one unit in a battle view and draws it on each call of its draw methods: hit
 * points, energy, a name, buff and skill icon lists, a queue of one-shot effects and up to ten
 * floating numbers. Callers change the state through changeHp, changeEnergy, addBuff, addSkill,
 * startEffect, setPosition and setState. drawNameAndSkills, drawEffects and drawOverlay then read
 * that state, draw and advance the per-slot RingBuffer frames of AeffAnimation objects, and clear
 * values meant to last one call. When the main animation cannot be resolved, a fallback sprite is
 * loaded from MediaCache by side and variant. drawEffects reports finished locked animations and
 * finished queued effects back to BattleScreen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Instances are mutated in place by the battle code and redrawn from their fields, so the order of
 * calls between state changes and draws decides what appears on a frame.
 */
public final class Fighter {
    // Vertical bounce offsets for floating numbers, indexed by animation frame
    private static byte[] hitBounce = {0, -6, -7, -8, -8, -8, -8, -8};
    // Per-frame (x, y) offsets for floating non-positive numbers
    private static byte[][] hitOffsets = {{40, 0}, {-2, 0}, {0, 0}, {-1, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    
    /**
     * Copied into mainAnim.persistent on every drawEffects call while mainAnim is set, so the last
     * value written here applies to every fighter drawn after the write.
     */
    public static boolean sharedFlag;
    
    public byte type;
    public String title;
    public byte level;
    public byte rank;

    public byte orientation;
    
    /**
     * posX and posY place the sprite, name, effects and label. targetX and targetY place the bars
     * and floating numbers, so those jump to a new place at once while the sprite waits for
     * syncPosition.
     */
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    /**
     * Last hp drawn by the bar. While it is above hp, drawOverlay draws a lighter segment up to it
     * for one call and then lowers it to hp.
     */
    private int hpShadow;
    /**
     * Animation slot of the main animation, chosen through setState and used by drawEffects as the
     * frame index.
     */
    private int slotIndex;
    /**
     * Horizontal shift for the main or death animation only. drawEffects sets it back to 0 at its
     * end, so it must be written again before every draw that needs it.
     */
    public int xOffset;
    
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    /**
     * Value 1 makes the main animation stop on its last frame instead of looping; other values let
     * it keep advancing.
     */
    private byte mode;
    private ObjectList buffs;
    private ObjectList skills;
    /**
     * One-shot effects started by startEffect and drained by drawEffects once their frames wrap or
     * fail to resolve.
     */
    private ObjectList effectQueue;
    
    /**
     * Chooses which fallback sprite and palette set loadDefaultAnim uses for side 1; only 1 and 2
     * load anything.
     */
    public byte variant;
    public byte spareByte1;
    public byte spareByte2;
    
    public boolean showBadge;
    public boolean showEffect;
    
    public ServiceEntry mainAnim;
    public byte labelOffset;
    /**
     * Death effect built on the first draw with hp at 0 and reused afterwards, so its frame
     * position survives between calls.
     */
    private ServiceEntry cachedEffect;
    private boolean animDone;
    /**
     * Slot whose end is awaited: when the main animation reaches the last frame of this slot, or
     * the fighter is drawn dead, BattleScreen.markAwaiting is called once and the field goes back
     * to -1.
     */
    public byte lockedSlot = -1;
    /**
     * hitActive, hitIsHeal, hitFrame, hitType and hitValues are parallel arrays, one index per
     * floating number; an index is free while hitActive is false.
     */
    private boolean[] hitActive;
    private boolean[] hitIsHeal;
    private byte[] hitFrame;
    private byte[] hitType;
    
    private int[] hitValues;
    private String pendingText;
    private boolean hasPendingText;
    private int pendingColor1;
    private int pendingColor2;
    /**
     * Drawn once by drawOverlay when it is not called in mini mode, then set to null.
     */
    public String popupText;
    private String label;
    private int labelTimer;
    
    /**
     * Stamped into every entry passed to startEffect and addBuff and into the death effect through
     * setValue.
     */
    public long tickTime;
    
    public boolean autoMode;
    
    /** Unit kind from BattleScreen.load: 2 player, 3 pet, 1 other (monster). slotNo is the group. */
    public byte side;
    /**
     * Group of the unit in the battle: 1 for the first group, 2 for the mirrored one.
     */
    public byte slotNo;

    /**
     * Ten parallel slots cap the floating numbers shown at once; a change made while all ten are
     * active updates hp or mp but shows no number.
     */
    public Fighter() {
        this.hitValues = new int[10];
        this.hitIsHeal = new boolean[10];
        this.hitFrame = new byte[10];
        this.hitType = new byte[10];
        this.hitActive = new boolean[10];
        this.labelOffset = 40;
        this.lockedSlot = -1;
        this.effectQueue = new ObjectList();
    }

    /**
     * Entries with a null name are dropped. flags 1 marks the effect as pending, so drawEffects
     * calls BattleScreen.consumePending for it once it ends, and the frame of the slot given by
     * its priority is reset so it plays from the start.
     */
    public final void startEffect(ServiceEntry entry, byte priority) {
        if (entry.name != null) {
            entry.setValue(this.tickTime);
            entry.flags = 1;
            entry.resolve();
            
            AeffAnimation anim;
            if ((anim = entry.resolve()) != null) {
                RingBuffer index;
                (index = anim.getFrame((int)entry.priority)).reset();
            }
            
            this.effectQueue.add(entry);
        }
    }
    
    /**
     * The entry is stamped with tickTime even when it is then rejected. Names must be unique: an
     * entry whose name is already listed is not added, and the earlier entry stays.
     */
    public final void addBuff(ServiceEntry entry) {
        if (entry == null) {
            return;
        }
        entry.setValue(this.tickTime);
        if (this.buffs == null) {
            this.buffs = new ObjectList();
        }
        
        for (int i = 0; i < this.buffs.size(); ++i) {
            ServiceEntry e;
            if ((e = (ServiceEntry)this.buffs.get(i)).name.equals(entry.name)) {
                return;
            }
        }
        this.buffs.add(entry);
    }
    
    /**
     * Matches by name, not by identity, so any listed entry with the same name as the argument is
     * removed.
     */
    public final void removeBuff(ServiceEntry entry) {
        if (this.buffs == null || entry == null) {
            return;
        }
        
        for (int i = 0; i < this.buffs.size(); ++i) {
            ServiceEntry e;
            if ((e = (ServiceEntry)this.buffs.get(i)).name.equals(entry.name)) {
                this.buffs.remove(e);
            }
        }
    }
    
    /**
     * Counts each skill's repeatFlag down by one, stopping at 0; drawNameAndSkills shows that
     * number beside the icon while it is 1 to 9.
     */
    public final void tickSkills() {
        if (this.skills == null) {
            return;
        }
        
        for (int i = 0; i < this.skills.size(); ++i) {
            ItemData2 s;
            if ((s = (ItemData2)this.skills.get(i)).repeatFlag > 0) {
                --s.repeatFlag;
            }
        }
    }
    
    /**
     * The list is created before the argument is checked, so a rejected skill still leaves an
     * empty list. Null skills and empty icon paths are ignored, and iconPath is the key that
     * rejects duplicates.
     */
    public final void addSkill(ItemData2 skill) {
        if (this.skills == null) {
            this.skills = new ObjectList();
        }
        if (skill == null || skill.iconPath.equals("")) {
            return;
        }
        
        for (int i = 0; i < this.skills.size(); ++i) {
            ItemData2 s;
            if ((s = (ItemData2)this.skills.get(i)).iconPath.equals(skill.iconPath)) {
                return;
            }
        }
        this.skills.add(skill);
    }
    
    /**
     * Removes only the first skill whose iconPath equals the id; empty or null ids do nothing.
     */
    public final void removeSkill(String skillId) {
        if (this.skills != null && skillId != null && !skillId.equals("")) {
            for (int i = 0; i < this.skills.size(); ++i) {
                ItemData2 s;
                if ((s = (ItemData2)this.skills.get(i)).iconPath.equals(skillId)) {
                    this.skills.remove(s);
                    return;
                }
            }
        }
    }

    /**
     * Only the last text set before a drawOverlay call is shown, at posY - 60, and only for that
     * one call.
     */
    public final void showPopup(String text, int mainColor, int boldColor) {
        this.pendingText = text;
        this.hasPendingText = true;
        this.pendingColor1 = mainColor;
        this.pendingColor2 = boldColor;
    }
    
    /**
     * mp is clamped to the range 0 to maxMp, but the floating number shows the raw value: with mp
     * 5 and value -8, mp becomes 0 and -8 is displayed. hitIsHeal false marks the number as an
     * energy change.
     */
    public final void changeEnergy(byte hitType, int value) {
        this.mp += value;
        if (this.mp < 0) {
            this.mp = 0;
        } else if (this.mp > this.maxMp) {
            this.mp = this.maxMp;
        }
        
        for (int slot = 0; slot < this.hitActive.length; ++slot) {
            if (!this.hitActive[slot]) {
                this.hitValues[slot] = value;
                this.hitActive[slot] = true;
                this.hitIsHeal[slot] = false;
                this.hitType[slot] = hitType;
                this.hitFrame[slot] = 0;
                return;
            }
        }
    }
    
    /**
     * hp is clamped to 0 to maxHp. Buffs and skills are cleared only when the sum goes below zero:
     * hp 10 with value -10 ends at 0 with its lists kept, while value -11 ends at 0 with both
     * lists cleared. Every hp change takes the hitIsHeal true styling.
     */
    public final void changeHp(byte hitType, int value) {
        boolean wasDead = false;
        if (this.hp <= 0) {
            wasDead = true;
        }
        
        this.hp += value;
        if (this.hp < 0) {
            this.hp = 0;
            if (this.buffs != null) {
                this.buffs.clear();
            }
            if (this.skills != null) {
                this.skills.clear();
            }
        } else if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        
        // Coming back from hp <= 0 to a positive hp resets the death slot frame of the cached death effect.
        if (wasDead && this.hp > 0 && this.cachedEffect != null) {
            AeffAnimation anim;
            (anim = this.cachedEffect.resolve()).getFrame(this.slotNo == 1 ? 5 : 4).reset();
        }
        
        for (int slot = 0; slot < this.hitActive.length; ++slot) {
            if (!this.hitActive[slot]) {
                this.hitValues[slot] = value;
                this.hitActive[slot] = true;
                this.hitIsHeal[slot] = true;
                this.hitType[slot] = hitType;
                this.hitFrame[slot] = 0;
                break;
            }
        }
    }
    
    /**
     * A fighter that is not moving (target equals position) jumps at once. A moving one only gets
     * a new target: with pos (10,10), target (20,20) and a call with (30,30), posX stays 10 until
     * syncPosition.
     */
    public final void setPosition(int x, int y) {
        if (this.targetX == this.posX && this.targetY == this.posY) {
            this.posX = x;
            this.posY = y;
            this.targetX = x;
            this.targetY = y;
        } else {
            this.targetX = x;
            this.targetY = y;
        }
    }
    
    public final void syncPosition() {
        this.posX = this.targetX;
        this.posY = this.targetY;
    }
    
    /**
     * Returns null for any side other than 1 and 3, and for side 1 with a variant other than 1 or
     * 2. Palettes are added only while the sprite has no images, so a copy that already has them
     * is not loaded twice.
     */
    private AeffAnimation loadDefaultAnim() {
        AeffAnimation result = null;
        if (this.side == 1) {
            if (this.variant == 1) {
                if ((result = MediaCache.getInstance().loadSpriteCopy("/n/zj.aef", this, false)) != null 
                    && result.getImageCount() == 0) {
                    result.addImage(MediaCache.getInstance().loadPalette("/n/0.pwd", false));
                    result.addImage(MediaCache.getInstance().loadPalette("/n/2.pwd", false));
                    result.addImage(MediaCache.getInstance().loadPalette("/n/3.pwd", false));
                    result.addImage(MediaCache.getInstance().loadPalette("/n/4.pwd", false));
                }
            } else if (this.variant == 2 && (result = MediaCache.getInstance().loadSpriteCopy("/n/zy.aef", this, false)) != null 
                    && result.getImageCount() == 0) {
                result.addImage(MediaCache.getInstance().loadPalette("/n/0.pwd", false));
                result.addImage(MediaCache.getInstance().loadPalette("/n/2.pwd", false));
                result.addImage(MediaCache.getInstance().loadPalette("/n/4.pwd", false));
            }
        } else if (this.side == 3 && (result = MediaCache.getInstance().loadSpriteCopy("/p/mao_zd.aef", this, false)) != null 
                && result.getImageCount() == 0) {
            result.addImage(MediaCache.getInstance().loadPalette("/p/new_mao_gy.pwd", false));
            result.addImage(MediaCache.getInstance().loadPalette("/p/new_mao_zd.pwd", false));
            result.addImage(MediaCache.getInstance().loadPalette("/p/touying.pwd", false));
        }
        return result;
    }

    /**
     * The label stays for 20 drawOverlay calls, each call counting one down.
     */
    public final void setLabel(String text) {
        this.label = text;
        this.labelTimer = 20;
    }
    
    /**
     * Clip is reset to the full screen first, because earlier drawing may have left a smaller one.
     */
    public final void drawNameAndSkills(Graphics g, boolean showLabel) {
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        
        // Side 1 fighters lose their name label once hp reaches 0.
        if (showLabel && (this.side != 1 || this.hp > 0)) {
            if (this.side == 2) {
                // Rank picks nameColors[rank - 1], so side 2 fighters need rank of at least 1.
                UiDrawUtil.drawShadowText(g, this.title, this.posX, this.posY - this.labelOffset, 
                    GameState.nameColors[this.rank - 1].power, GameState.nameColors[this.rank - 1].count, 
                    33);
            } else {
                UiDrawUtil.drawShadowText(g, this.title, this.posX, this.posY - this.labelOffset, 
                    14646758, 3281204, 33);
            }
        }
        
        // Icons are laid out in columns of four, 13 px apart vertically. For index 5: column 5 / 4
        // = 1, 1 * 13 >> 2 = 3, so with slotNo 1 x = posX + 13 and y = posY - 29; other groups
        // mirror to the left with an extra 12 px.
        if (this.skills != null && this.hp > 0) {
            for (int i = 0; i < this.skills.size(); ++i) {
                ItemData2 s;
                int x = slotNo == 1
                    ? this.posX + (i / 4 * 13 >> 2) + 10
                    : this.posX - 12 - (i / 4 * 13 >> 2) - 10;
                int y = this.posY - 42 + i % 4 * 13;
                boolean drawn = MediaCache.getInstance().drawImage(g, (s = (ItemData2)this.skills.get(i)).iconPath, x, y, 20);
                // The count is drawn only when the icon itself was drawn and the value fits one
                // digit, 1 to 9.
                if (drawn && s.repeatFlag > 0 && s.repeatFlag < 10) {
                    GameCanvas.drawNumber(g, "/ui/n/8.png", s.repeatFlag, 5, x + 7, y + 5, -1, 0);
                }
            }
        }
    }
    
    /**
     * Any exception while adding the palettes is swallowed and the sprite is still returned,
     * possibly with fewer images.
     */
    public final AeffAnimation loadBaseAnim() {
        AeffAnimation anim;
        if ((anim = MediaCache.getInstance().loadSpriteCopy("/o/a.aef", this, false)) 
                != null && anim.getImageCount() == 0) {
            try {
                anim.addImage(MediaCache.getInstance().loadPalette("/o/0.pwd", false));
                anim.addImage(MediaCache.getInstance().loadPalette("/o/1.pwd", false));
            } catch (Exception ignored) {}
        }
        return anim;
    }
    
    /**
     * Draw order sets the layering: buffs with priority 0 behind, then the main or death
     * animation, then buffs with priority 1, then the queued effects on top. Buffs are hidden once
     * hp reaches 0.
     */
    public final void drawEffects(Graphics g) {
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        
        if (this.buffs != null && this.hp > 0) {
            for (int i = 0; i < this.buffs.size(); ++i) {
                ServiceEntry buff;
                if ((buff = (ServiceEntry)this.buffs.get(i)).priority == 0) {
                    AeffAnimation buffAnim;
                    if ((buffAnim = buff.resolve()) != null) {
                        RingBuffer frame = buffAnim.getFrame(0);
                        buffAnim.drawFrame(g, this.posX, this.posY, frame);
                        frame.advance();
                    }
                }
            }
        }
        
        {
            int slotVal = this.slotIndex;
            int xOff = this.xOffset;
            int slot = slotVal, shift = xOff; Graphics gfx = g; Fighter self = this;
            {
            // Without a mainAnim nothing is drawn in this block, neither the sprite nor the death
            // effect, and lockedSlot is not released.
            if (this.mainAnim != null) {
                this.mainAnim.persistent = sharedFlag;
                
                if (self.hp > 0) {
                    int drawX = self.posX + shift;
                    int drawY = self.posY;
                    AeffAnimation mainAnim;
                    if ((mainAnim = self.mainAnim.resolve()) == null) {
                        self.animDone = false;
                    } else {
                        self.animDone = true;
                    }
                    // animDone was first set from whether the resolve worked; a fallback loaded
                    // here is drawn but does not change that value.
                    if (mainAnim == null) {
                        mainAnim = self.loadDefaultAnim();
                    }
                    
                    RingBuffer frame;
                    if (mainAnim != null && (frame = mainAnim.getFrame(slot)) != null) {
                        // In mode 1 a frame sitting on its last index is drawn without advancing,
                        // which holds the pose; reaching it releases lockedSlot.
                        if (self.mode == 1 && frame.getIndex() == frame.getCapacity() - 1) {
                            mainAnim.drawFrame(gfx, drawX, drawY, frame);
                            if (self.lockedSlot == slot) {
                                BattleScreen.markAwaiting();
                            }
                            self.lockedSlot = -1;
                        } else {
                            mainAnim.drawFrame(gfx, drawX, drawY, frame);
                            frame.advance();
                            // animDone becomes true when advancing lands on the last index, which
                            // is also when a matching lockedSlot is reported and cleared.
                            if (self.animDone = frame.getIndex() == frame.getCapacity() - 1) {
                                if (self.lockedSlot == slot) {
                                    BattleScreen.markAwaiting();
                                }
                                self.lockedSlot = -1;
                            }
                        }
                    }
                } else {
                    // A dead fighter releases a locked slot at once, since its main animation will
                    // not be drawn again to reach the end.
                    if (self.lockedSlot >= 0 && self.lockedSlot == slot) {
                        BattleScreen.markAwaiting();
                        self.lockedSlot = -1;
                    }
                    AeffAnimation dieAnim;
                    int drawX = self.posX + shift;
                    int drawY = self.posY;
                    // slotNo 1 uses death slot 5, any other side slot 4; the effect is acquired once
                    // and kept in cachedEffect for later frames.
                    byte dieSlot = (byte)(self.slotNo == 1 ? 5 : 4);
                    if (self.cachedEffect == null) {
                        ServiceEntry dieEffect = null;
                        WorldScreen.getInstance();
                        dieEffect = BattleScreen.buildFightEffect(dieSlot);
                        self.cachedEffect = dieEffect;
                        // The fresh death effect is stamped like other entries before its first
                        // frame is resolved.
                        self.cachedEffect.setValue(self.tickTime);
                    }
                    
                    RingBuffer dieFrame;
                    // The death animation plays once and then stays on its last frame for as long
                    // as hp stays at 0.
                    if ((dieFrame = (dieAnim = self.cachedEffect.resolve()).getFrame((int)dieSlot)).getIndex() == dieFrame.getCapacity() - 1) {
                        dieAnim.drawFrame(gfx, drawX, drawY, dieFrame);
                    } else {
                        dieAnim.drawFrame(gfx, drawX, drawY, dieFrame);
                        dieFrame.advance();
                    }
                }
                
                // Restores the full-screen clip that the animation drawing may have narrowed.
                g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
            }
            }
        }
        
        if (this.buffs != null && this.hp > 0) {
            for (int i = 0; i < this.buffs.size(); ++i) {
                ServiceEntry buff;
                if ((buff = (ServiceEntry)this.buffs.get(i)).priority == 1) {
                    AeffAnimation buffAnim;
                    if ((buffAnim = buff.resolve()) != null) {
                        RingBuffer frame = buffAnim.getFrame(0);
                        buffAnim.drawFrame(g, this.posX, this.posY, frame);
                        frame.advance();
                    }
                }
            }
        }
        
        {
            int drawX = this.posX;
            int drawY = this.posY;
            Graphics gfx = g;
            Fighter self = this;
            // Each queued effect advances one frame per call. An entry with flags 2 holds on its
            // last frame and is never removed here; other entries are removed when the frame index
            // wraps back to 0, and i is stepped back so the next entry is not skipped.
            for (int i = 0; i < self.effectQueue.size(); ++i) {
                AeffAnimation anim;
                ServiceEntry effect;
                RingBuffer frame;
                if ((anim = (effect = (ServiceEntry)self.effectQueue.get(i)).resolve()) != null) {
                    frame = anim.getFrame((int)effect.priority);
                    if (effect.flags == 2 && frame.getIndex() == frame.getCapacity() - 1) {
                        anim.drawFrame(gfx, drawX, drawY, frame);
                    } else {
                        anim.drawFrame(gfx, drawX, drawY, frame);
                        frame.advance();
                        if (frame.getIndex() == 0) {
                            self.effectQueue.remove(effect);
                            --i;
                            // Only entries still marked pending are reported, and the flag is
                            // cleared so the report happens once.
                            if (effect.flags == 1) {
                                BattleScreen.consumePending(effect);
                                effect.flags = 0;
                            }
                        }
                    }
                } else {
                    // An effect whose animation cannot be resolved is dropped at once, still
                    // reporting a pending entry so the battle does not wait on it.
                    self.effectQueue.remove(effect);
                    --i;
                    if (effect.flags == 1) {
                        BattleScreen.consumePending(effect);
                        effect.flags = 0;
                    }
                }
            }
        }
        
        // Cleared here so a shift applies to a single drawEffects call only.
        this.xOffset = 0;
    }
    
    /**
     * Repeating the same slot and mode does nothing, so a held animation is not restarted.
     * Entering mode 1 or changing slot in mode 1 resets that slot's frame so it plays from the
     * start before holding on its last frame.
     */
    public final void setState(int slotGroup, byte mode) {
        if (this.slotIndex != slotGroup || this.mode != mode) {
            this.slotIndex = slotGroup;
            this.mode = mode;
            
            if (this.mode == 1) {
                AeffAnimation anim = null;
                if (this.mainAnim != null) {
                    anim = this.mainAnim.resolve();
                }
                if (anim == null) {
                    anim = loadDefaultAnim();
                }
                
                RingBuffer frame;
                if (anim != null && (frame = anim.getFrame(this.slotIndex)) != null) {
                    frame.reset();
                }
            }
        }
    }
    
    /**
     * A fighter at or below 0 hp gets hp set to 0 and no bars; otherwise mp below 0 is raised to 0
     * before drawing.
     */
    public final void drawOverlay(Graphics g, boolean xFlipped, boolean mini) {
        int barX, barY;
        
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        
        {
        Fighter self = this;
        if (self.hp <= 0) {
            self.hp = 0;
        } else {
            if (self.mp < 0) {
                self.mp = 0;
            }
            
            // Healing moves the shadow up with hp, so only drops leave a trail.
            if (self.hpShadow < self.hp) {
                self.hpShadow = self.hp;
            }
            
            // Each bar is 30 px wide with 28 px of fill: hp 50 of maxHp 100 gives 50 * 28 / 100 =
            // 14, a line from barX + 1 to barX + 15.
            barX = self.targetX - 15;
            int baseY = self.targetY + 2;
            
            g.setColor(3615758);
            g.drawLine(barX + 1, baseY, barX + 30 - 2, baseY);
            g.drawLine(barX, baseY + 1, barX + 30, baseY + 1);
            g.drawLine(barX, baseY + 2, barX + 30, baseY + 2);
            g.drawLine(barX + 1, baseY + 3, barX + 30 - 2, baseY + 3);
            g.setColor(0);
            g.drawLine(barX + 1, baseY + 1, barX + 30 - 2, baseY + 1);
            g.drawLine(barX + 1, baseY + 2, barX + 30 - 2, baseY + 2);
            
            // The lighter segment drawn up to the old hp shows the lost part for this one call;
            // the red fill drawn next covers the part still left.
            if (self.hpShadow > self.hp) {
                g.setColor(16764303);
                g.drawLine(barX + 1, baseY + 1, barX + self.hpShadow * 28 / self.maxHp + 1, baseY + 1);
                g.setColor(16563050);
                g.drawLine(barX + 1, baseY + 2, barX + self.hpShadow * 28 / self.maxHp + 1, baseY + 2);
                self.hpShadow = self.hp;
            }
            
            if (self.hp > 0) {
                g.setColor(16749453);
                g.drawLine(barX + 1, baseY + 1, barX + self.hp * 28 / self.maxHp + 1, baseY + 1);
                g.setColor(16726318);
                g.drawLine(barX + 1, baseY + 2, barX + self.hp * 28 / self.maxHp + 1, baseY + 2);
            }
            
            // slotNo 2 fighters show no energy bar.
            if (self.slotNo != 2) {
                baseY = baseY + 5;
                
                g.setColor(3615758);
                g.drawLine(barX + 1, baseY, barX + 30 - 2, baseY);
                g.drawLine(barX, baseY + 1, barX + 30, baseY + 1);
                g.drawLine(barX, baseY + 2, barX + 30, baseY + 2);
                g.drawLine(barX + 1, baseY + 3, barX + 30 - 2, baseY + 3);
                g.setColor(0);
                g.drawLine(barX + 1, baseY + 1, barX + 30 - 2, baseY + 1);
                g.drawLine(barX + 1, baseY + 2, barX + 30 - 2, baseY + 2);
                
                if (self.mp > 0) {
                    g.setColor(6141439);
                    g.drawLine(barX + 1, baseY + 1, barX + self.mp * 28 / self.maxMp + 1, baseY + 1);
                    g.setColor(2195148);
                    g.drawLine(barX + 1, baseY + 2, barX + self.mp * 28 / self.maxMp + 1, baseY + 2);
                }
            }
        }
        }
        
        // label and popupText share the spot at posY - 42, so both appear on top of each other
        // when both are set.
        if (this.labelTimer > 0 && this.label != null) {
            UiDrawUtil.drawShadowText(g, this.label, this.posX, this.posY - 42, 16241506, 14958863, 33);
            --this.labelTimer;
        }
        
        // The full mode syncs hpShadow, so no loss trail is shown there, and draws popupText once.
        // Mini mode instead shows the auto-mode text one font height higher and the frame of slot
        // 1 of the base animation.
        if (!mini) {
            this.hpShadow = this.hp;
            UiDrawUtil.drawShadowText(g, this.popupText, this.posX, this.posY - 42, 16241506, 14958863, 33);
            this.popupText = null;
        } else {
            if (this.autoMode) {
                UiDrawUtil.drawShadowText(g, "[自动]", this.posX, this.posY - 42 - Settings.fontHeight, 14810362, 42651, 33);
            }
            
            if (this.showEffect) {
                AeffAnimation baseAnim;
                if ((baseAnim = this.loadBaseAnim()) != null) {
                    RingBuffer frame = baseAnim.getFrame(1);
                    baseAnim.drawFrame(g, this.posX, this.posY - 40, frame);
                    frame.advance();
                }
            }
        }
        
        g.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
        
        {
        Graphics gfx = g;
        boolean flip = xFlipped;
        Fighter self = this;
        // Each active slot is drawn 20 px higher per index, so slot 3 sits 60 px above slot 0.
        // Both offset tables have eight entries, so a number lasts eight drawOverlay calls.
        for (int i = 0; i < self.hitActive.length; i++) {
            if (self.hitActive[i]) {
                String hv = self.hitValues[i] + "";
                // Hit type 3 draws a fixed text that bounces with hitBounce and no number; the
                // check below skips the number for it.
                if (self.hitType[i] == 3) {
                    UiDrawUtil.drawShadowText(gfx, "闪避", self.targetX, self.targetY - 30 + 
                        hitBounce[self.hitFrame[i]], 6028283, 1670331, 17);
                    ++self.hitFrame[i];
                    if (self.hitFrame[i] >= hitBounce.length) {
                        self.hitActive[i] = false;
                        self.hitFrame[i] = 0;
                    }
                }
                if (self.hitType[i] != 3) {
                    // Types 1 and 2 add a fixed caption above the number, without bounce.
                    if (self.hitType[i] == 1) {
                        UiDrawUtil.drawShadowText(gfx, "致命", self.targetX, self.targetY - 30, 16679805, 5966886, 17);
                    } else if (self.hitType[i] == 2) {
                        UiDrawUtil.drawShadowText(gfx, "重击", self.targetX, self.targetY - 30, 16436792, 6229051, 17);
                    }
                    
                    // Zero and negative values follow hitOffsets: frame 0 shifts them 40 px
                    // sideways, to the left when xFlipped, then they sit still. Positive values
                    // bounce with hitBounce.
                    if (self.hitValues[i] <= 0) {
                        // combatEffects picks image digits; otherwise the value is drawn as shadow
                        // text with colours chosen by whether it changed hp or energy.
                        if (SettingsMenu.combatEffects) {
                            String missImg = "/ui/n/14.png";
                            if (!self.hitIsHeal[i]) {
                                missImg = "/ui/n/22.png"; 
                            }
                            GameCanvas.drawNumberText(gfx, missImg, hv, 11, 
                                self.targetX + (flip ? -hitOffsets[self.hitFrame[i]][0] : hitOffsets[self.hitFrame[i]][0]), 
                                self.targetY - 55 + hitOffsets[self.hitFrame[i]][1] - i * 20, 0, 2);
                        } else {
                            UiDrawUtil.drawShadowText(gfx, hv, 
                                self.targetX + (flip ? -hitOffsets[self.hitFrame[i]][0] : hitOffsets[self.hitFrame[i]][0]), 
                                self.targetY - 55 + hitOffsets[self.hitFrame[i]][1] - i * 20, 
                                self.hitIsHeal[i] ? 8388417 : 2797055, 
                                self.hitIsHeal[i] ? 23808 : 11394, 17);
                        }
                        // Frames step once per call, and the slot is freed for reuse after the
                        // last entry of the table is drawn.
                        ++self.hitFrame[i];
                        if (self.hitFrame[i] >= hitOffsets.length) {
                            self.hitActive[i] = false;
                            self.hitFrame[i] = 0;
                        }
                    } else {
                        // The image digits are chosen by whether the number came from an hp change
                        // or an energy change.
                        if (SettingsMenu.combatEffects) {
                            String hitImg = "/ui/n/21.png";
                            if (!self.hitIsHeal[i]) {
                                hitImg = "/ui/n/22.png";
                            }
                            GameCanvas.drawNumberText(gfx, hitImg, hv, 11, self.targetX, 
                                self.targetY - 55 + hitBounce[self.hitFrame[i]] - i * 20, 0, 2);
                        } else {
                            UiDrawUtil.drawShadowText(gfx, hv, self.targetX, 
                                self.targetY - 55 + hitBounce[self.hitFrame[i]] - i * 20, 
                                self.hitIsHeal[i] ? 8388417 : 3194361, 
                                self.hitIsHeal[i] ? 23808 : 14210, 17);
                        }
                        ++self.hitFrame[i];
                        if (self.hitFrame[i] >= hitBounce.length) {
                            self.hitActive[i] = false;
                            self.hitFrame[i] = 0;
                        }
                    }
                }
            }
        }
        
        // The flag is cleared before drawing, so a popup set by showPopup shows for exactly one
        // call.
        if (hasPendingText) {
            hasPendingText = false;
            UiDrawUtil.drawShadowText(g, pendingText, posX, posY - 60, 
                pendingColor1, pendingColor2, 33);
        }
        
        // The badge sits 15 px to the right of the fighter, or to the left when xFlipped, and uses
        // the frame of slot 0 of the base animation; it is hidden once hp reaches 0.
        if (showBadge && hp > 0) {
            barX = posX + 15;
            barY = posY - 25;
            
            if (xFlipped) {
                barX = posX - 15;
            }
            
            AeffAnimation anim;
            if ((anim = loadBaseAnim()) != null) {
                RingBuffer frame = anim.getFrame(0);
                anim.drawFrame(g, barX, barY, frame);
                frame.advance();
            }
        }
        }
    }
    
}
