package unnamed;

/**
 * Runs a list of effects on target. opCodes[i] selects the effect, and operands[i] must hold the
 * matching type: Integer, String or ItemData2. Unknown opcodes are skipped.
 */
public final class ActionBatch {
    public byte[] opCodes;
    public Object[] operands;
    public Fighter target;

    public final void execute() {
        for (int i = 0; i < this.opCodes.length; i++) {
            switch (this.opCodes[i]) {
                // The buff side is the opposite of target.slotNo: slotNo 1 gives 2, and any other side
                // gives 1.
                case 8:
                    ServiceEntry eff = BattleScreen.buildEffect(
                        ((Integer) this.operands[i]).intValue(),
                        (byte) (this.target.slotNo == 1 ? 2 : 1));
                    this.target.addBuff(eff);
                    break;
                case 9:
                    ServiceEntry eff2 = BattleScreen.buildEffect(
                        ((Integer) this.operands[i]).intValue(),
                        (byte) (this.target.slotNo == 1 ? 2 : 1));
                    this.target.removeBuff(eff2);
                    break;
                case 3:
                    this.target.removeSkill((String) this.operands[i]);
                    break;
                case 2:
                    this.target.addSkill((ItemData2) this.operands[i]);
                    break;
                case 4:
                    this.target.setLabel((String) this.operands[i]);
                    break;
                case 6:
                    int hpDelta = ((Integer) this.operands[i]).intValue();
                    this.target.changeHp((byte) 4, hpDelta);
                    // When the change is zero or negative and the target is still alive, side 1
                    // goes to state 3, and sides 2 and 3 go to state 10 on slotNo 1 or state 3
                    // otherwise. lockedSlot mirrors the new state, and other types are left
                    // unchanged.
                    if (hpDelta <= 0 && this.target.hp > 0) {
                        if (this.target.side != 2 && this.target.side != 3) {
                            if (this.target.side == 1) {
                                this.target.setState(3, (byte) 1);
                                this.target.lockedSlot = 3;
                            }
                        } else {
                            byte newSlot = (byte) (this.target.slotNo == 1 ? 10 : 3);
                            this.target.setState(newSlot, (byte) 1);
                            this.target.lockedSlot = newSlot;
                        }
                    }
                    break;
                case 7:
                    int epDelta = ((Integer) this.operands[i]).intValue();
                    this.target.changeEnergy((byte) 4, epDelta);
                    break;
                case 5:
                    GameCanvas.getInstance().addBarMessage(
                        (String) this.operands[i], 2, (byte) 1);
                    break;
            }
        }
    }
}
