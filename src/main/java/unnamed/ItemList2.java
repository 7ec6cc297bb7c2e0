package unnamed;

/**
 * Growable list of objects.
 */
public final class ItemList2 {
}
