package unnamed;

/**
 * One server of the 6005 server list: name is the host, id the port (joined "name:id" to
 * connect), max the capacity, current the load and title the name shown in the list.
 */
public final class NamedValue {
    public String name;
    public int id;
    public int max;
    public int current;
    public String title;

    public NamedValue() {
    }

    public NamedValue(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final int getId() {
        return id;
    }

    public final int getCurrent() {
        return current;
    }

    public final String getTitle() {
        return title;
    }
}
