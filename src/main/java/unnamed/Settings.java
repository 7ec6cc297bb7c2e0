/*
 * Holds global static state shared across screens: screen size and draw origin, selection and
 * paging values, sound and vibration switches, the small font and its height, fixed slot-order
 * tables and label strings. The static block creates the font and the pending-key list when the
 * class is first used, so both exist before any screen reads them.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Settings {
    public static int screenWidth;
    public static int screenHeight;
    public static int drawX;
    public static int drawY;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int frameCounter;
    /**
     * Set by MediaCache when free heap drops below 20 KB.
     */
    public static boolean memoryLow;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static Font smallFont;
    public static int fontHeight;
    /**
     * slotOrderA holds each value from 1 to 12 exactly once; slotOrderB holds each value from 0 to
     * 11 exactly once.
     */
    public static final byte[] slotOrderA = {
        1, 9, 4, 3, 2, 5, 6, 7, 10, 8, 11, 12
    };
    public static final byte[] slotOrderB = {
        0, 4, 3, 2, 5, 6, 7, 9, 1, 8, 10, 11
    };
    /**
     * partNamesA has thirteen entries, one more than the slot tables; partNamesB has twelve.
     */
    public static final String[] partNamesA = {
        "Arma", "Anel:", "Pescoço", "mandamento:", "Cabeça", "Ombro 1:", "Peitoral:",
        "ombro 2", "Cintura", "Mão:", "Pernas:", "triste", "triste"
    };
    public static final String[] partNamesB = {
        "saliva:", "confuso:", "legal", "Pé:", "raiva:", "coração:", "admirar",
        "Wu:", "ok:", "lingua", "sorriso", "supreso"
    };
    public static final byte[] zeroBytes = {0};
    public static final byte[] zeroOneBytes = {0, 1};
    public static final byte[] zeroToTwoBytes = {0, 1, 2};
    public static final byte[] byteFour = {4};
    public static final byte[] markerBytes = {88, 38, 59, 38, 58};
    public static boolean hasPendingInput;
    public static boolean isPaused;
    public static String currentTitle;
    public static int pageIndex;
    public static long lastTickTime;
    public static boolean inMenu;
    public static boolean redrawNeeded;
    public static boolean animating;
    public static String[] menuItems;
    public static boolean lowMemoryWarned;
    public static String lastError;
    /**
     * Created in the static block, so it is non-null from class initialisation on.
     */
    public static ObjectList pendingKeys;
    public static boolean wantsExit;
    public static byte selectedTab;
    public static byte selectedRow;
    public static byte direction;
    public static byte cursorMode;
    public static byte mode;
    public static byte phase;
    public static String statusText;
    /**
     * Set when pendingKeys gains an entry; the keys are then sent once after the map objects arrive.
     */
    public static boolean requestsPending;

    static {
        Settings.smallFont = Font.getFont(0, 0, 8);
        // The height is read once here from smallFont.
        Settings.fontHeight = Settings.smallFont.getHeight();
        Settings.smallFont.stringWidth("careta");
        String[] unusedLabels = {"Moda:", "membros ordinários", "vice-presidente", "Deltopeitoral:"};
        (new byte[1])[0] = 3;
        Settings.menuItems = null;
        Settings.lowMemoryWarned = false;
        Settings.lastError = null;
        Settings.pendingKeys = new ObjectList();
        Settings.wantsExit = false;
        // cursorMode starts at 4 rather than the default 0.
        Settings.cursorMode = 4;
    }
}
