package unnamed;

/**
 * Plain data holder. key starts at -1 and entries stays null until assigned.
 */
public final class SaveRecord {
   public long key = -1L;
   public String name;
   public int level;
   public ItemData2[] entries = null;
   public ObjectList buffer = new ObjectList();
   public int rows;
   public int cols;
   public int pageSize;
   public int flags;
   public long savedAt;
   public long playTime;
   public String description;
   // The pet record (GameState.petInfo): key is the pet id, entries the 9014 skill rows,
   // buffer the battle skill list.
   public int hp;
   public int maxHp;
   public int mp;
   public int maxMp;
   public int attack;
   public int defense;
   public long exp;
   public long maxExp;
   public String imagePath;

   public SaveRecord() {
   }
}
