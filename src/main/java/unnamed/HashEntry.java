/*
 * Key-value node for a singly linked chain: the key is fixed at construction, while value and next
 * can be reassigned.
 */
package unnamed;

final class HashEntry {
    public final Object key;
    public Object value;
    public HashEntry next;

    public HashEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
