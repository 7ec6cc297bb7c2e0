/*
 * Plain mutable record of an item's label, enabled flag, byte attributes, price and counts.
 */
package unnamed;

public class ItemData
{
    public String label;
    public boolean enabled;
    public byte type;
    public byte level;
    public byte rarity;
    public int price;
    public int count;
    public int maxCount;
}
