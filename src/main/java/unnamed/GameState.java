package unnamed;

import java.util.Hashtable;

/**
 * The game's static state holder: the player, the lists and the values the screens share.
 * Every member is static; getInstance() exists for the callers that reach them through it.
 */
public final class GameState {
    private static final GameState instance = new GameState();

    /** Own character id (3002); it doubles as the clock value the client reports. */
    private static long playerId;

    // ---- own character (3002, 3006-3013, 3035, 3041) ----
    /** Own character name. */
    public static String statusMessage;
    public static byte faction;
    public static int hp;
    public static int maxHp;
    public static int mp;
    public static int maxMp;
    public static int level;
    public static int exp;
    public static int maxExp;
    /** Own guild rank 0..3. */
    public static byte currentTab;
    /** Own guild name; read only when guildFlag is non-zero. */
    public static String statusText;
    public static byte guildFlag;
    /** Job table (3019), indexed in server order; shape is the job id. */
    public static ItemData2[] altItems = new ItemData2[0];
    /** Own job, an entry of altItems. */
    public static ItemData2 activeItem = new ItemData2();
    /** Name/colour table (3019), indexed from 1. */
    public static ItemData2[] tempItems1;
    public static ItemData2[] tempItems3;
    public static ItemData2[] tempItems4;
    public static ItemData2[] tempItems5;
    public static ItemData2[] tempItems6;
    public static ItemData2[] soulEntries;
    public static ItemData2[] roles;
    public static ItemData2[] titles;
    public static ItemData2[] emotes;
    public static ItemData2[] tips;
    /** Currency entries; Login and BankScreen use slots 0 and 1 before 6502 arrives. */
    public static ItemData2[] wallets = new ItemData2[] { new ItemData2(), new ItemData2() };
    public static String playerName;
    public static int modeCode;

    // ---- skills and talents ----
    public static ItemData2[] playerSkills;
    public static ItemData2[] monsterSkills;
    /** Own skill list (id, mastery). */
    public static ItemList2 skills = new ItemList2();
    public static ItemList2 combatSkills = new ItemList2();
    public static ItemList2 guardSkills = new ItemList2();
    public static ItemList2 auxSkills = new ItemList2();
    public static ItemList2 rewardSkills = new ItemList2();
    public static int skillPoints;
    /** Talent table (3500). */
    public static ItemData2[] quickSlots;
    /** Talents by key (Integer), filled by cacheQuickSlots. */
    public static Hashtable itemCacheByLevel = new Hashtable();
    /** Free talent points. */
    public static int selectedIndex;

    // ---- items ----
    /** The bag. */
    public static ItemList2 allItems = new ItemList2();
    public static ItemList2 itemsOther = new ItemList2();
    public static ItemList2 taskItems = new ItemList2();
    public static ItemList2 specialItems = new ItemList2();
    /** Pet entries (category 100) and pet eggs. */
    public static ItemList2 effectItems = new ItemList2();
    /** The 13 equipment slots (3003). */
    public static ItemData2[] equipment;
    /** Item being equipped (5012/5025) and the one it replaces. */
    public static ItemData2 pendingEquip;
    public static ItemData2 pendingItem;
    /** Target of the lock request 2122. */
    public static ItemData2 selectedItem;

    // ---- mail (7201-7207) ----
    public static ItemList2 skillList;
    /** Mail count. */
    public static short mapX;
    /** Unread mail count. */
    public static short mapY;
    /** The opened mail. */
    public static ItemData2 currentItem;

    // ---- team (7501-7510), guild, tasks ----
    /** In a team. */
    public static boolean pendingRefresh;
    /** Team leader. */
    public static boolean hasChanged;
    /** Following the leader. */
    public static boolean isEnabled;
    public static ItemList2 extraList = new ItemList2();
    public static ItemList2 partyList;
    public static ItemList2 selectedList;
    public static ItemList2 buffList = new ItemList2();
    public static ItemList2 taskList = new ItemList2();

    // ---- pet ----
    /** A pet is out. */
    public static boolean petLoaded;
    public static SaveRecord petInfo = new SaveRecord();
    public static ItemData2 activePetEntry;

    // ---- local player and its pet actor ----
    public static PlayerSprite cursor = new PlayerSprite();
    public static MonsterActor pet = new MonsterActor(cursor);
    /** Walking a path (WorldScreen.moveTo). */
    public static boolean isActive;
    public static boolean busy;
    public static boolean trading;

    // ---- flags ----
    /** Chat channels blocked (bits 1, 2, 4, 8, 16), as the server has them. */
    public static byte stateCode;
    /** Scratch mask InputForm builds before sending 7317. */
    public static byte levelCode;
    public static boolean debugMode;
    /** Battle auto mode. */
    public static boolean isPaused;
    public static boolean observerMode;
    public static int tickCount;
    public static int counter;
    public static byte mapIndex;
    public static int pendingNotices;
    public static int requestCooldown;

    public static GameState getInstance() {
        return instance;
    }

    public static long getServerTime() {
        return playerId;
    }

    public static void setServerTime(long id) {
        playerId = id;
    }
}
