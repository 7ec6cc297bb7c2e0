package unnamed;

/**
 * Abstract base of the map objects that move or stand on the map.
 */
public abstract class Sprite {
}
