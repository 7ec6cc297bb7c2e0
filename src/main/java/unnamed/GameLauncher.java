/*
 * Builds one outgoing OutputMessage of a given type, lets callers append fields in call order
 * through the set and write methods, and passes it to the game loop from start(). The two-argument
 * constructor also sets the canvas to waiting and records a pending id with ServerMessageHandler;
 * the one-argument constructor does neither.
 */
package unnamed;

import start.StartGame;

public final class GameLauncher {

    private OutputMessage scene;

    public GameLauncher(final int messageType, final int pendingId) {
        GameCanvas.getInstance().setWaiting(true);
        this.scene = ConnectionThread.createMessageType3(messageType);
        ServerMessageHandler.setPendingId(pendingId);
    }

    /**
     * Appends the current time in milliseconds as the last long field, so every set or write call
     * must come before this one; a second call adds another timestamp and sends the same message
     * object again.
     */
    public final void start() {
        this.scene.writeLong(System.currentTimeMillis());
        StartGame.getGameLoop().send(this.scene);
    }

    public GameLauncher(final int messageType) {
        this.scene = ConnectionThread.createMessageType3(messageType);
    }

    public final void setByte(final byte value) {
        this.scene.writeByte(value);
    }

    public final void setShort(final short value) {
        this.scene.writeShort(value);
    }

    public final void setInt(final int value) {
        this.scene.writeInt(value);
    }

    public final void setLong(final long value) {
        this.scene.writeLong(value);
    }

    public final void setFlag(final boolean value) {
        this.scene.writeBoolean(value);
    }

    public final void setText(final String value) {
        this.scene.writeString(value);
    }

    // The same request written in the send/write* form some callers use.
    public final void send() { start(); }
    /**
     * Each alias only forwards to its set counterpart, so both forms write into the same message
     * in one shared order.
     */
    public final void writeByte(final byte value) { setByte(value); }
    public final void writeInt(final int value) { setInt(value); }
    public final void writeLong(final long value) { setLong(value); }
    public final void writeBoolean(final boolean value) { setFlag(value); }
    public final void writeString(final String value) { setText(value); }
}
