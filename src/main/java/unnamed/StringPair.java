/*
 * Mutable pair of strings; the no-argument constructor leaves both name and value null.
 */
package unnamed;

public final class StringPair
{
    public String name;
    public String value;

    public StringPair() {
        super();
    }

    public StringPair(final String name, final String value) {
        super();
        this.name = name;
        this.value = value;
    }
}
