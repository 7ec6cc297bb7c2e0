/*
 * Callback taking a screen plus a type and a command byte.
 */
package unnamed;

public interface ResponseListener {

    public void onResult(final GameScreen gc, final byte type, final byte cmd);
}
