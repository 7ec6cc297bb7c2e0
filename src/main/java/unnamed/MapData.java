/*
 * Plain holder for a map's name, description, item frames and sound pairs.
 */
package unnamed;

public final class MapData {

    public String name;
    public String description;
    public ItemData[] frames;
    public StringPair[] sounds;

}
