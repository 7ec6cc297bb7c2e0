package unnamed;

/**
 * Rectangle kept as shorts, so every position and size must fit in -32768..32767.
 */
final class Bounds {
	short posX;// X position
	short posY;// Y position
	short sizeX;// Width
	short sizeY;// Height

}
