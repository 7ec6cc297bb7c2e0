package unnamed;

/**
 * One entry of a type 2 id 10 walk update: object kind, object id, action (1 appear or move,
 * 2 remove), position and colour index. Entries with action 2 carry x, y and speed 0.
 */
public final class OtherRoleWalkData {
    public final byte roleType;
    public final long walkTime;
    public final byte walkDir;
    public final int walkX;
    public final int walkY;
    public final byte speed;

    public OtherRoleWalkData(byte roleType, long walkTime, byte walkDir, int walkX, int walkY, byte speed) {
        this.roleType = roleType;
        this.walkTime = walkTime;
        this.walkDir = walkDir;
        this.walkX = walkX;
        this.walkY = walkY;
        this.speed = speed;
    }
}
