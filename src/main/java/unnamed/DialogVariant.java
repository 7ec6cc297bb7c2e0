/*
 * Declares a final subtype of ItemData that adds no members of its own.
 */
package unnamed;

public final class DialogVariant extends ItemData {
}
