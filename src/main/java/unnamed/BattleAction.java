/*
 * Holds one battle action: its owner, per-target arrays sized together by allocate, HP and MP
 * figures, and deferred ActionBatch commands that releaseCommands runs in array order.
 */
package unnamed;

public final class BattleAction {
    public byte kind;
    public Fighter owner;
    public Fighter[] targets;
    public int[][] pathsA;
    public int[][] pathsB;
    public byte[] typeIds;
    public int selfHpChange;
    public int selfMpChange;
    public ActionBatch[] commands;
    public int hpGain;
    public int mpGain;
    public short castMode;
    public String name;
    public boolean succeeded;
    public boolean removeTarget;
    FrameData callback;

    /**
     * All four per-target arrays get the same length, so index i in targets lines up with pathsA,
     * pathsB and typeIds.
     */
    public final void allocate(int size) {
        this.targets = new Fighter[size];
        this.pathsA = new int[size][];
        this.pathsB = new int[size][];
        this.typeIds = new byte[size];
    }

    public final void releaseCommands() {
        if (this.commands == null) {
            return;
        }
        ActionBatch[] cmds = this.commands;
        for (int i = 0; i < cmds.length; i++) {
            ActionBatch batch = cmds[i];
            // Each slot is nulled before its batch runs and the array is dropped at the end, so a
            // second call runs nothing.
            cmds[i] = null;
            if (batch != null) {
                batch.execute();
            }
        }
        this.commands = null;
    }
}
