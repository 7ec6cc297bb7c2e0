package unnamed;

//circular buffer
public final class RingBuffer {
    /**
     * Fixed-size ring of records. head marks the current cell.
     */
    RecordData[] cells;
    int capacity;
    int head;

    RingBuffer(int capacity) {
        this.cells = new RecordData[capacity];
        this.capacity = capacity;
        this.head = 0;
    }

    /**
     * Indexes at or beyond capacity are dropped without any error.
     */
    final void setCell(int index, RecordData data) {
        if (index >= this.capacity) {
            return;
        } else {
            this.cells[index] = data;
        }
    }

    /**
     * Wraps to 0 after the last cell, e.g. capacity 4 steps 0, 1, 2, 3, 0.
     */
    public final void advance() {
        ++this.head;
        if (this.head >= this.capacity) {
            this.head = 0;
        }

    }

    public final void reset() {
        this.head = 0;
    }

    public final int getIndex() {
        return this.head;
    }

    /**
     * Returns null for a cell never set.
     */
    public final RecordData current() {
        return this.cells[this.head];
    }

    public final int getCapacity() {
        return this.capacity;
    }
}
