/*
 * Maps non-null keys to non-null values using chained buckets in a power-of-two array. put() grows
 * the array before inserting once the entry count exceeds threshold. values() builds an array once
 * and reuses it until put, remove or clear discards it.
 */
package unnamed;

public final class ObjectMap {

    private HashEntry[] buckets;
    private int count;
    private final int loadFactor;
    private int threshold;
    private int mask;
    private Object[] valuesCache;

    public ObjectMap() {
        // Starts with 16 buckets, threshold 12 and load factor 75 percent; the constructor does
        // not read its two arguments.
        this(16, 75);
    }

    private ObjectMap(final int length, final int loadFactor) {
        this.buckets = new HashEntry[16];
        this.threshold = 12;
        this.loadFactor = 75;
        this.mask = this.buckets.length - 1;
    }

    public final Object put(final Object key, final Object value) {
        if (key != null && value != null) {
            // The size check runs before insertion, so the thirteenth entry still goes into 16
            // buckets and the next put grows the table to 32 buckets with threshold 24.
            if (this.count > this.threshold) {
                this.resize();
            }
            final int indexFor = this.indexFor(key.hashCode());
            HashEntry hashEntry;
            if ((hashEntry = this.buckets[indexFor]) == null) {
                this.buckets[indexFor] = new HashEntry(key, value);
                ++this.count;
                this.valuesCache = null;
                return null;
            }
            Object previous = null;
            HashEntry hashEntry2;
            do {
                // An existing key keeps its place in the chain and only its value is replaced; the
                // old value is returned. A new key is appended at the chain's tail.
                if (hashEntry.key.equals(key)) {
                    previous = hashEntry.value;
                    hashEntry.value = value;
                    this.valuesCache = null;
                    return previous;
                }
                hashEntry2 = hashEntry;
            } while ((hashEntry = hashEntry.next) != null);
            hashEntry2.next = new HashEntry(key, value);
            ++this.count;
            this.valuesCache = null;
            return null;
        }
        else {
            throw new IllegalArgumentException(new StringBuffer().append("HashMap cannot accept null key [").append(key).append("] or value [").append(value).append("].").toString());
        }
    }

    private int indexFor(final int hash) {
        // Clears the sign bit before masking, so negative hashes still map inside the table. A
        // hash of −5 becomes 0x7FFFFFFB, and & 15 gives bucket 11.
        return (hash & Integer.MAX_VALUE) & this.mask;
    }

    public final Object get(final Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        final int indexFor;
        HashEntry hashEntry;
        // Because values can never be null, a null result here always means the key is absent, and
        // containsKey() relies on that.
        if ((hashEntry = this.buckets[indexFor = this.indexFor(key.hashCode())]) == null) {
            return null;
        }
        do {
            if (hashEntry.key.equals(key)) {
                return hashEntry.value;
            }
        } while ((hashEntry = hashEntry.next) != null);
        return null;
    }

    public final Object remove(final Object key) {
        if (key == null) {
            throw new IllegalArgumentException();
        }
        final int indexFor;
        HashEntry hashEntry;
        if ((hashEntry = this.buckets[indexFor = this.indexFor(key.hashCode())]) == null) {
            return null;
        }
        HashEntry hashEntry2 = null;
        do {
            if (hashEntry.key.equals(key)) {
                // Unlinks the entry by pointing either the bucket head or the previous entry past
                // it.
                if (hashEntry2 == null) {
                    this.buckets[indexFor] = hashEntry.next;
                }
                else {
                    hashEntry2.next = hashEntry.next;
                }
                --this.count;
                this.valuesCache = null;
                return hashEntry.value;
            }
            hashEntry2 = hashEntry;
        } while ((hashEntry = hashEntry.next) != null);
        return null;
    }

    public final int size() {
        return this.count;
    }

    public final boolean containsKey(final Object key) {
        if (this.get(key) != null) {
            return true;
        }
        return false;
    }

    public final boolean containsValue(final Object value) {
        for (int length = this.buckets.length, i = 0; i < length; ++i) {
            for (HashEntry hashEntry = this.buckets[i]; hashEntry != null; hashEntry = hashEntry.next) {
                // Compares by calling equals on each stored value.
                if (hashEntry.value.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void clear() {
        // Empties every bucket but keeps the current array length, so a grown table stays large.
        for (int i = 0; i < this.buckets.length; ++i) {
            this.buckets[i] = null;
        }
        this.count = 0;
        this.valuesCache = null;
    }

    /**
     * The returned array is the cached one, so callers share it until the next change; writing
     * into it changes what later calls return.
     */
    public final Object[] values() {
        if (this.valuesCache == null) {
            int filled = 0;
            final HashEntry[] buckets = this.buckets;
            final int length = buckets.length;
            Object[] array = new Object[this.count];
            for (int i = 0; i < length; ++i) {
                HashEntry hashEntry = buckets[i];
                while (hashEntry != null) {
                    // Grows the buffer if the chains hold more entries than count reports, so the
                    // copy cannot overflow.
                    if (filled >= array.length) {
                        final Object[] array2 = new Object[(this.count > filled) ? this.count : (filled + 3)];
                        System.arraycopy(array, 0, array2, 0, filled);
                        array = array2;
                    }
                    array[filled] = hashEntry.value;
                    ++filled;
                    hashEntry = hashEntry.next;
                }
            }
            if (filled < array.length) {
                final Object[] array3 = new Object[filled];
                System.arraycopy(array, 0, array3, 0, filled);
                array = array3;
            }
            this.valuesCache = array;
        }
        return this.valuesCache;
    }

    public final String toString() {
        final StringBuffer sb = new StringBuffer(this.count * 23);
        sb.append("{");
        final HashEntry[] buckets = this.buckets;
        HashEntry hashEntry = null;
        for (int length = buckets.length, i = 0; i < length; ++i) {
            for (hashEntry = this.buckets[i]; hashEntry != null; hashEntry = hashEntry.next) {
                // Every entry is followed by ", ", so a non-empty map prints with ", }" at the
                // end.
                sb.append(hashEntry.key).append("=").append(hashEntry.value).append(", ");
            }
        }
        sb.append('}');
        return sb.toString();
    }

    private void resize() {
        final HashEntry[] buckets = new HashEntry[this.buckets.length << 1];
        for (int length = this.buckets.length, i = 0; i < length; ++i) {
            HashEntry hashEntry = this.buckets[i];
            while (hashEntry != null) {
                // Each entry is rehashed against the doubled mask and appended to the tail of its
                // new chain.
                final int indexFor = (hashEntry.key.hashCode() & Integer.MAX_VALUE) & buckets.length - 1;
                HashEntry hashEntry2;
                if ((hashEntry2 = buckets[indexFor]) == null) {
                    buckets[indexFor] = hashEntry;
                }
                else {
                    while (hashEntry2.next != null) {
                        hashEntry2 = hashEntry2.next;
                    }
                    hashEntry2.next = hashEntry;
                }
                final HashEntry hashEntry3 = hashEntry;
                // The old next link is saved before it is cut, so the walk can continue along the
                // old chain while the moved entry becomes a chain end.
                final HashEntry next = hashEntry.next;
                hashEntry3.next = null;
                hashEntry = next;
            }
        }
        this.buckets = buckets;
        // For 32 buckets this gives 32 × 75 / 100 = 24.
        this.threshold = buckets.length * this.loadFactor / 100;
        this.mask = buckets.length - 1;
    }
}
