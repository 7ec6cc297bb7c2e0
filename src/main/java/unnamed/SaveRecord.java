package unnamed;

/**
 * Plain data holder. key starts at -1 and entries stays null until assigned.
 */
public final class SaveRecord {
   public long key = -1L;
   public String name;
   public int level;
   public ItemData2[] entries = null;
   public ItemList2 buffer = new ItemList2();
   public int rows;
   public int cols;
   public int pageSize;
   public int flags;
   public long savedAt;
   public long playTime;
   public String description;

   public SaveRecord() {
   }
}
