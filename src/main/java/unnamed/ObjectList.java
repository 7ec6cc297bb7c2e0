package unnamed;

import java.util.Vector;

/**
 * Growable list of objects. CLDC's Vector lacks the List-style calls the game makes, so this
 * wraps one and adds them.
 */
public final class ObjectList {
	private final Vector elements;

	public ObjectList() {
		this.elements = new Vector();
	}

	public ObjectList(int capacity) {
		this.elements = new Vector(capacity);
	}

	public final void add(Object item) {
		this.elements.addElement(item);
	}

	/**
	 * Inserts at index, shifting the later elements up; index == size() appends.
	 */
	public final void insert(int index, Object item) {
		this.elements.insertElementAt(item, index);
	}

	public final Object get(int index) {
		return this.elements.elementAt(index);
	}

	public final int size() {
		return this.elements.size();
	}

	/**
	 * Removes the first occurrence of item; returns whether it was there.
	 */
	public final boolean remove(Object item) {
		return this.elements.removeElement(item);
	}

	/**
	 * Removes and returns the element at index.
	 */
	public final Object remove(int index) {
		Object item = this.elements.elementAt(index);
		this.elements.removeElementAt(index);
		return item;
	}

	public final int indexOf(Object item) {
		return this.elements.indexOf(item);
	}

	public final int lastIndexOf(Object item) {
		return this.elements.lastIndexOf(item);
	}

	public final boolean contains(Object item) {
		return this.elements.contains(item);
	}

	public final void clear() {
		this.elements.removeAllElements();
	}

	public final Object[] toArray() {
		Object[] result = new Object[this.elements.size()];
		this.elements.copyInto(result);
		return result;
	}

	/**
	 * Copies the elements into target (which must hold size() of them) and returns it.
	 */
	public final Object[] toArray(Object[] target) {
		this.elements.copyInto(target);
		return target;
	}

	/**
	 * Copies the elements into the first size() slots of target.
	 */
	public final void copyInto(Object[] target) {
		this.elements.copyInto(target);
	}
}
