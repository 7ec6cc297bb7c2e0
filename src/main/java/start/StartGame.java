package start;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.InputForm;
import unnamed.RecordStoreUtil;
import unnamed.ServerMessageHandler;
import unnamed.ServerSession;
import unnamed.Settings;
import unnamed.SyncClient;

/**
 * MIDlet entry point. It restores saved login, server and player records, then builds the main
 * menu and the server session. Other classes reach them through the static getters.
 */
public class StartGame extends MIDlet {
    /**
     * The Display instance of this MIDlet.
     */
    public static Display display;

    /**
     * The server message handler instance.
     */
    private static ServerMessageHandler gameCanvas;

    /**
     * Flag indicating whether the game has been started.
     */
    private static boolean started;

    /**
     * The single instance of this MIDlet.
     */
    private static StartGame instance;

    /**
     * The server session.
     */
    private static ServerSession gameLoop;

    /**
     * The main menu canvas.
     */
    private GameCanvas mainMenu;

    /**
     * Initializes the MIDlet by loading saved data from record stores.
     */
    public StartGame() {
        byte[] data;
        int nameLength;

        // Load saved credentials
        if ((data = RecordStoreUtil.loadRecord("userName", 0)) != null) {
            int offset = 0;
            // The credentials record holds a two-byte big-endian name length, the name bytes, a
            // two-byte password length, then the password bytes. The & 255 keeps a byte such as
            // 0xC8 from sign-extending to a negative number.
            nameLength = (data[0 + offset] & 255) << 8;
            offset++;
            nameLength += data[0 + offset] & 255;
            offset++;
            InputForm.accountName = new String(data, offset, nameLength);
            // The second length comes right after the name, so its index adds nameLength to the
            // running offset. With a 3-byte name it is read from bytes 5 and 6, and the password
            // starts at byte 7.
            int passwordLength = (data[offset + nameLength] & 255) << 8;
            offset++;
            passwordLength += data[offset + nameLength] & 255;
            offset++;
            InputForm.accountPassword = new String(data, offset + nameLength, passwordLength);
        }

        // Load saved server settings
        if ((data = RecordStoreUtil.loadRecord("server", 0)) != null) {
            // The record holds a four-byte big-endian int, then the title bytes to the end of the
            // record. For example, bytes 0, 0, 1, 2 give 258.
            Settings.pageIndex = (data[0] & 255) << 24;
            Settings.pageIndex+=(data[1] & 255) << 16;
            Settings.pageIndex+=(data[2] & 255) << 8;
            Settings.pageIndex+=data[3] & 255;
            Settings.currentTitle = new String(data, 4, data.length - 4);
        }

        // Load saved player ID
        if ((data = RecordStoreUtil.loadRecord("playerId", 0)) != null) {
            // The cast to long must come before the shift. An int shifted by 56 moves only 24
            // bits, because Java masks int shift counts to five bits.
            Settings.lastTickTime = (long)(data[0] & 255) << 56;
            Settings.lastTickTime+=(long)(data[1] & 255) << 48;
            Settings.lastTickTime+=(long)(data[2] & 255) << 40;
            Settings.lastTickTime+=(long)(data[3] & 255) << 32;
            Settings.lastTickTime+=(long)(data[4] & 255) << 24;
            Settings.lastTickTime+=(long)(data[5] & 255) << 16;
            Settings.lastTickTime+=(long)(data[6] & 255) << 8;
            Settings.lastTickTime+=data[7] & 255;
        }

        // The static fields are set before gameLoop.start() runs, so the getters return filled
        // values from then on.
        instance = this;
        display = Display.getDisplay(this);
        mainMenu = GameCanvas.getInstance();
        gameCanvas = new ServerMessageHandler();
        gameLoop = new ServerSession(gameCanvas, gameCanvas, 3, 0);
        gameLoop.start();
    }

    /**
     * Returns the game loop server session.
     * @return the ServerSession instance
     */
    public static ServerSession getGameLoop() {
        return gameLoop;
    }

    /**
     * Returns the current screen from the server session.
     * @return the current SyncClient
     */
    public static SyncClient getScreen() {
        return gameLoop.getSession();
    }

    /**
     * Returns the singleton instance of this MIDlet.
     * @return the StartGame instance
     */
    public static StartGame getInstance() {
        return instance;
    }

    /**
     * Marks the game as started and sends a front-end message,
     * only on the first call.
     */
    public static void startGameOnce() {
        // Only the first call sends. stopGameLoop sends the same message without checking or
        // setting this flag.
        if (!started) {
            started = true;
            gameLoop.sendFrontEnd();
        }
    }

    /**
     * Called when the MIDlet is started or resumed.
     * Sets the main menu as the current display.
     */
    protected void startApp() {
        try {
            // Once the game has started, a resume keeps the current screen instead of going back
            // to the main menu. Exceptions thrown here are discarded.
            if (!started) {
                display.setCurrent(instance.mainMenu);
                new Thread(instance.mainMenu).start();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Called when the MIDlet is paused.
     */
    protected void pauseApp() {
    }

    /**
     * Destroys the MIDlet. No cleanup necessary.
     * @param unconditional if true, the MIDlet must cleanup and release all resources
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Sends a front-end message through the game loop.
     */
    public static void stopGameLoop() {
        gameLoop.sendFrontEnd();
    }
}
