package unnamed;

/**
 * Fixed-capacity FIFO guarded by the object's lock. Nulls are refused, so poll returning null
 * always means empty.
 */
final class RingQueue {
	/** Fixed-capacity circular storage */
	private final Object[] items;

	/** Index of the head (oldest) element */
	private int head;

	/** Index of the next available write slot */
	private int tail;

	/** Current number of stored entries */
	private int count;

	public RingQueue(int capacity) {
		if (capacity <= 0) {
			throw new IllegalArgumentException();
		}
		this.items = new Object[capacity];
	}

	/**
	 * Adds an item to the tail of the queue.
	 *
	 * @param item The item to add (must not be null)
	 * @return true if the item was added; false if the queue is full or item is
	 *         null
	 */
	public final synchronized boolean offer(Object item) {
		if (item == null) {
			return false;
		} else if (count == items.length) {
			return false;
		}
		items[tail] = item;
		tail = nextIndex(tail);
		count++;
		return true;
	}

	/**
	 * Removes and returns the head item, or null if empty.
	 *
	 * @return The dequeued item, or null if the queue is empty
	 */
	public final synchronized Object poll() {
		if (count == 0) {
			return null;
		}
		Object item = items[head];
		// Drops the slot's reference so removed items can be collected.
		items[head] = null;
		head = nextIndex(head);
		count--;
		return item;
	}

	/** Returns the current number of items in the queue (synchronized). */
	private synchronized int size() {
		return count;
	}

	public final boolean isEmpty() {
		return size() == 0;
	}

	public final synchronized void clear() {
		int index = head;
		int remaining = count;
		// Only occupied slots are nulled, walking from head with wrap-around.
		while (remaining-- > 0) {
			items[index] = null;
			index = nextIndex(index);
		}
		count = 0;
		tail = 0;
		head = 0;
	}

	/** Returns the next index in the circular buffer after the given index. */
	private final int nextIndex(int index) {
		// Wraps to 0; with capacity 4, index 3 is followed by 0.
		index = index + 1;
		if (index == items.length) {
			return 0;
		} else {
			return index;
		}
	}

}
