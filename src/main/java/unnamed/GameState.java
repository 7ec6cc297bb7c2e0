package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The game's static state holder: the player, the lists and the values the screens share.
 * Every member is static; getInstance() exists for the callers that reach them through it.
 */
public final class GameState {
    private static final GameState instance = new GameState();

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
    public static ItemData2[] nameColors;
    /** Descriptions of the character's attribute rows (3019): flags, extra. */
    public static ItemData2[] attributeHelp;
    /** Descriptions of the pet's attribute rows (9023): flags, extra. */
    public static ItemData2[] petAttributeHelp;
    /** Help texts of the soul rows (5039): flags, extra. */
    public static ItemData2[] soulHelp;
    /** Soul entries (5032): id, name, level, grade = max level. */
    public static ItemData2[] soulEntries;
    /** Soul list rows (5032): state, name. */
    public static ItemData2[] emotes;
    /** Currency entries; Login and BankScreen use slots 0 and 1 before 6502 arrives. */
    public static ItemData2[] wallets = new ItemData2[] { new ItemData2(), new ItemData2() };
    public static String playerName;
    public static int modeCode;

    // ---- skills and talents ----
    public static ItemData2[] playerSkills;
    public static ItemData2[] monsterSkills;
    /** Own skill list (3005). */
    public static ObjectList skills = new ObjectList();
    public static ObjectList combatSkills = new ObjectList();
    public static ObjectList guardSkills = new ObjectList();
    public static ObjectList auxSkills = new ObjectList();
    public static ObjectList rewardSkills = new ObjectList();
    public static int skillPoints;
    /** Talent table (3500). */
    public static ItemData2[] quickSlots;
    /** Talents by key (Integer), filled by cacheQuickSlots. */
    public static Hashtable itemCacheByLevel = new Hashtable();
    /** Free talent points. */
    public static int selectedIndex;

    // ---- items ----
    /** The bag. */
    public static ObjectList allItems = new ObjectList();
    public static ObjectList itemsOther = new ObjectList();
    public static ObjectList taskItems = new ObjectList();
    public static ObjectList specialItems = new ObjectList();
    /** Pet entries (category 100) and pet eggs. */
    public static ObjectList effectItems = new ObjectList();
    /** The 13 equipment slots (3003). */
    public static ItemData2[] equipment;
    /** Item being equipped (5012/5025) and the one it replaces. */
    public static ItemData2 pendingEquip;
    public static ItemData2 pendingItem;
    /** Target of the lock request 2122. */
    public static ItemData2 selectedItem;

    // ---- mail (7201-7207) ----
    public static ObjectList skillList;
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
    public static ObjectList extraList = new ObjectList();
    public static ObjectList partyList;
    public static ObjectList selectedList;
    public static ObjectList buffList = new ObjectList();
    public static ObjectList taskList = new ObjectList();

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

    /**
     * The own character id (3002), which also serves as the server time value; it is the local
     * player's object id.
     */
    public static long getServerTime() {
        return cursor.sequenceId;
    }

    public static void setServerTime(long id) {
        cursor.sequenceId = id;
    }

    /**
     * Inserts item before the first entry with a larger kind, so entries stay in ascending kind
     * order and equal kinds keep their arrival order.
     */
    public static void insertByPriority(ItemData2 item, ObjectList list) {
        int index = list.size();
        while (index > 0 && ((ItemData2) list.get(index - 1)).kind > item.kind) {
            --index;
        }
        list.insert(index, item);
    }

    /**
     * Returns the bag entry with this id, or null.
     */
    public static ItemData2 findItemById(long id) {
        for (int i = 0; i < allItems.size(); i++) {
            ItemData2 item = (ItemData2) allItems.get(i);
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    /**
     * The bag and its tabs: task items (category 27, which the warehouse does not take), the rest
     * but equipment (26) as accessories, and of those the props list: items with flag bit 1, the
     * mark the battle's item menu also reads.
     */
    public static void addItem(ItemData2 item) {
        insertByPriority(item, allItems);
        if (item.category == 27) {
            insertByPriority(item, taskItems);
        } else if (item.category != 26) {
            insertByPriority(item, itemsOther);
            if ((item.flags & 2) == 2) {
                insertByPriority(item, specialItems);
            }
        }
    }

    public static void removeItem(ItemData2 item) {
        allItems.remove(item);
        itemsOther.remove(item);
        taskItems.remove(item);
        specialItems.remove(item);
    }

    public static void removeItemById(long id) {
        ItemData2 item = findItemById(id);
        if (item != null) {
            removeItem(item);
        }
    }

    /**
     * Adds a pet (category 100) or pet egg (category 99) entry read by 9001/9002.
     */
    public static void addEffectItem(ItemData2 item) {
        effectItems.add(item);
    }

    /**
     * Adds a task read by 3003 or created by 4000.
     */
    public static void addToPending(ItemData2 task) {
        taskList.add(task);
    }

    /**
     * Indexes the talents of quickSlots by id (sizeX) so 3501 and TalentMenu can find them.
     */
    public static void cacheQuickSlots() {
        itemCacheByLevel.clear();
        if (quickSlots == null) {
            return;
        }
        for (int i = 0; i < quickSlots.length; i++) {
            if (quickSlots[i] != null) {
                itemCacheByLevel.put(new Integer(quickSlots[i].sizeX), quickSlots[i]);
            }
        }
    }

    /**
     * Puts the cached talents back into quickSlots at their positions (mark) after 3501 changed them.
     */
    public static void refreshQuickSlots() {
        if (quickSlots == null) {
            return;
        }
        java.util.Enumeration talents = itemCacheByLevel.elements();
        while (talents.hasMoreElements()) {
            ItemData2 talent = (ItemData2) talents.nextElement();
            if (talent.mark >= 0 && talent.mark < quickSlots.length) {
                quickSlots[talent.mark] = talent;
            }
        }
    }

    /**
     * Forgets the previous character's lists and selections (PacketHandler.resetState, before a
     * new 3002 is applied). The lists are emptied, not dropped, since callers use them unchecked.
     */
    public static void clearAll() {
        allItems.clear();
        itemsOther.clear();
        taskItems.clear();
        specialItems.clear();
        effectItems.clear();
        skills.clear();
        combatSkills.clear();
        guardSkills.clear();
        auxSkills.clear();
        rewardSkills.clear();
        buffList.clear();
        if (selectedList != null) {
            selectedList.clear();
        }
        skillList = null;
        mapX = 0;
        mapY = 0;
        currentItem = null;
        quickSlots = null;
        itemCacheByLevel.clear();
        playerSkills = null;
        monsterSkills = null;
        pendingEquip = null;
        pendingItem = null;
        selectedItem = null;
        activePetEntry = null;
        hasChanged = false;
        isEnabled = false;
        isActive = false;
    }

    /**
     * 9005: the pet that is out. Reads its record, replaces the pet actor beside the player and
     * marks the pet out. Field order after the id follows 9011 (level, hp, maxHp, mp, maxMp,
     * attack, defense); name, experience, portrait and sprite (as for other players' pets) are
     * inferred.
     */
    public static void loadPetData(InputMessage reader) throws IOException {
        SaveRecord record = new SaveRecord();
        record.key = reader.readLong();
        record.name = reader.readString();
        record.level = reader.readShort();
        record.hp = reader.readInt();
        record.maxHp = reader.readInt();
        record.mp = reader.readInt();
        record.maxMp = reader.readInt();
        record.attack = reader.readInt();
        record.defense = reader.readInt();
        record.exp = reader.readInt();
        record.maxExp = reader.readInt();
        record.imagePath = ServerMessageHandler.toImagePath(reader.readString());
        MonsterActor actor = new MonsterActor(cursor);
        actor.sprite = PacketHandler.readResource(reader, 0L, true);
        if (petLoaded && pet != null) {
            WorldScreen.getInstance().removeObject(pet);
        }
        record.buffer = petInfo.buffer;
        petInfo = record;
        activePetEntry = null;
        for (int i = 0; i < effectItems.size(); i++) {
            ItemData2 entry = (ItemData2) effectItems.get(i);
            if (entry.id == record.key && entry.category == 100) {
                activePetEntry = entry;
                break;
            }
        }
        pet = actor;
        pet.setPosition(cursor.getX(), cursor.getY());
        petLoaded = true;
        WorldScreen.getInstance().addObject(pet);
    }

    /**
     * 9019: the out pet's battle skills, replacing petInfo.buffer; an open pet screen shows the
     * new list. Entry layout (int id, name, level, category, mpCost, hpCost, cooldown turns,
     * targetMode, rate, icon, text) is inferred from what BattleScreen and PetScreen read.
     */
    public static void readItems(InputMessage reader) throws IOException {
        readSkills(reader, petInfo.buffer, false);
        if (WorldScreen.alertBox != null) {
            WorldScreen.alertBox.setSkillList(petInfo.buffer);
        }
    }

    /**
     * 3005 (an id no other message of the client or the stand-ins uses; sent between 3002, which clears
     * the list, and 3003, whose buildLayout lists it): the role's own skills, replacing skills in
     * place. Entries as 9019's, each followed by its scope (2 or 3 usable in battle, 0 or 1 shown
     * gray). An open sheet on the habilidade tab reads this list at each paint, so it shows the
     * new one.
     */
    public static void readRoleSkills(InputMessage reader) throws IOException {
        readSkills(reader, skills, true);
    }

    private static void readSkills(InputMessage reader, ObjectList list, boolean scoped) throws IOException {
        list.clear();
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            ItemData2 skill = new ItemData2();
            skill.id = reader.readInt();
            skill.name = reader.readString();
            skill.level = reader.readShort();
            skill.category = reader.readByte();
            skill.mpCost = reader.readInt();
            skill.hpCost = reader.readInt();
            skill.lockFlag = reader.readByte();
            skill.targetMode = reader.readByte();
            skill.rate = reader.readInt();
            skill.iconPath = ServerMessageHandler.toImagePath(reader.readString());
            skill.extra = reader.readString();
            if (scoped) {
                skill.scope = reader.readByte();
            }
            list.add(skill);
        }
    }
}
