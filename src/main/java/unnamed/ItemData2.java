package unnamed;

/**
 * Plain data holder. Every field keeps its Java default except visible, which starts true.
 */
public final class ItemData2 {
	/**
	 * ShortcutPanel writes this as an int, so ids beyond 32 bits do not survive saving.
	 */
	public long id;

	public long key;
	public String name;
	public String desc;
	public int kind;
	public int category;
	public int level;

	public int count;
	public String tag;
	public int cost;
	public int range;
	public byte flags;

	public long stamp;
	public byte rank;
	public int power;
	public byte tier;
	public String iconPath;
	/**
	 * Shortcut key number 1-7 as set by ShortcutPanel, or 0 when unbound.
	 */
	public byte slotNo;
	public int weight;
	public String[] names;
	public long[] ids;

	public int[] amounts;

	public int[] levels;
	public int hp;
	public String[] notes;

	public int mp;
	public int speed;
	public int luck;
	public boolean stackable;
	public boolean usable;
	public byte elem;

	public byte target;
	public byte shape;
	public String extra;
	public int[] costs;

	public byte[] data;
	/** Download entry url (MediaCache.readEntries / processQueue); its kind is in kind. */
	public String url;
	public int sizeX;
	public int sizeY;
	public byte color;
	public int dur;

	public boolean locked;
	public int atk;
	public int def;
	public int spd;
	public int hit;
	public int[] effects;

	public byte mark;
	public byte subType;
	public byte group;
	public int timer;
	public int delay;

	public boolean hidden;
	public byte quality;
	public byte grade;
	public boolean visible;

	public int maxUses;
	public int uses;
	public int sort;
	public byte page;
	public byte scope;

	public ItemData effect;

	public byte repeatFlag;

	public byte lockFlag;

	// Entries read from the server that carry more than the fields above.
	/** Pet out/resting, relation, skill and guild-row state byte. */
	public byte state;
	/** Task and pet-egg status. */
	public byte status;
	/** Task phase. */
	public byte phase;
	public int minValue;
	public int maxValue;
	/** Equipment slot number (Settings.slotOrderA / slotTypes). */
	public byte slot;
	/** 1 when an equipment slot is occupied. */
	public byte flag;
	public int stat;
	public int value;
	public int price;
	public int amount;
	public byte shopType;
	/** Turns left before a skill can be used again; lockFlag holds the full wait. */
	public int cooldown;
	public int mpCost;
	public int hpCost;
	public byte targetMode;
	public byte mastery;
	public int rate;
	/** Pet name without the state or egg suffix. */
	public String baseName;
	public String nickname;
	public byte readState;
	/** Guild rank 1..3. */
	public byte role;
	public boolean active;
	public boolean online;
	public boolean male;
	public int entryId;
	public boolean unlocked;

	public ItemData2() {
		this.visible = true;
	}
}
