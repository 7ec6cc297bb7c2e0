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
	public byte level;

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
	public byte subtype;
	public byte group;
	public int timer;
	public int delay;

	public boolean hidden;
	public byte quality;
	public byte grade;
	public boolean visible;

	public int maxUses;
	public int uses;
	public byte sort;
	public byte page;
	public byte scope;

	public ItemData effect;

	public byte repeatFlag;

	public byte lockFlag;

	public ItemData2() {
		this.visible = true;
	}
}
