package unnamed;

/**
 * Plain stat holder. MonsterActor warns when hp or mp drops below a quarter of its maximum.
 */
public final class PlayerStats {

    public int level;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    public byte rank;

}
