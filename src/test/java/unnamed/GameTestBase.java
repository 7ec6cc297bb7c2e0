package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import host.HeadlessHost;
import standin.StandInServers;

/**
 * Starts the stand-in servers and the MIDlet (start.StartGame) in MicroEmulator, once per test
 * class (each class runs in its own JVM), and drives it with keys as a player does. The game's
 * classes are loaded by the emulator's class loader, so tests reach them by name (type, get,
 * call) rather than by the test class path's copies.
 */
public abstract class GameTestBase {
    protected static StandInServers servers;
    protected static HeadlessHost host;

    @BeforeClass
    public static void startGame() throws Exception {
        // Free ports, so that test runs do not collide; a cfg.txt ahead of the game's own points
        // the client at them.
        servers = new StandInServers(0, 0, 0);
        File cfg = new File("target/test-cfg/" + ProcessHandle.current().pid() + "/cfg/cfg.txt");
        cfg.getParentFile().mkdirs();
        Files.write(cfg.toPath(), ("FE:127.0.0.1:" + servers.fePort() + "\nproxy:127.0.0.1:" + servers.httpPort() + "\n")
                .getBytes(StandardCharsets.US_ASCII));
        host = new HeadlessHost();
        host.start("start.StartGame", cfg.getParentFile().getParent(), "target/classes");
        waitFor("main menu", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
    }

    @AfterClass
    public static void stopServers() throws Exception {
        servers.close();
    }

    /**
     * Logs in from the main menu as a player does (the account is made on the stand-in first),
     * picks the server, creates a role with this nickname and waits until the map is shown.
     */
    static void enterWorld(String account, String nickname) throws Exception {
        servers.world.register(account, "secret1", "");
        keys(-5);
        host.fill(account, "secret1");
        host.command("determinar");
        waitFor("server picker", () -> isTop("MailScreen"));
        keys(-5);
        waitFor("role creator", () -> isTop("PaperCreator"));
        keys(-5);
        host.fill(nickname);
        host.command("determinar");
        waitFor("nickname accepted", () -> isTop("PaperCreator") && get(top(), "nickname") != null);
        keys(-6);
        waitFor("the map", () -> isTop("WorldScreen") && get(get(type("WorldScreen"), "tileMap"), "loading") == Boolean.FALSE);
    }

    /** Moves the main menu's cursor to the entry with this label and chooses it. */
    static void chooseMenu(String label) throws Exception {
        waitFor("main menu", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
        Object list = get(top(), "list");
        Object[] items = (Object[]) call(list, "getItems");
        int target = -1;
        for (int i = 0; i < items.length; i++) {
            if (label.equals(get(items[i], "name"))) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("no menu entry " + label);
        }
        while ((Integer) call(list, "getCursorIndex") != target) {
            keys((Integer) call(list, "getCursorIndex") < target ? -2 : -1);
        }
        keys(-5);
    }

    /** A class of the game, as the emulator loaded it. */
    static Class<?> type(String simpleName) {
        try {
            return Class.forName("unnamed." + simpleName, true, host.midletLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name and argument count (static when target is a Class). */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof Class ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + target);
    }

    static Object canvas() {
        return call(type("GameCanvas"), "getInstance");
    }

    static Object top() {
        return call(canvas(), "peekTop");
    }

    static boolean isTop(String simpleName) {
        Object t = top();
        return t != null && t.getClass().getSimpleName().equals(simpleName);
    }

    /** Presses keys one frame apart (the canvas takes one key per frame). */
    static void keys(int... codes) throws InterruptedException {
        for (int k : codes) {
            Thread.sleep(250);
            host.key(k);
        }
        Thread.sleep(250);
    }

    /**
     * Holds a direction key until done, pressing it again every 1.5 s: a press that lands in the
     * frame of its release is lost, as on a phone.
     */
    static void holdUntil(int key, String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        long again = System.currentTimeMillis() + 1500;
        host.display().keyPressed(key);
        try {
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    shot("timeout");
                    throw new AssertionError("timed out waiting for " + what + "; top is " + top());
                }
                if (System.currentTimeMillis() > again) {
                    host.display().keyReleased(key);
                    Thread.sleep(150);
                    host.display().keyPressed(key);
                    again = System.currentTimeMillis() + 1500;
                }
                Thread.sleep(20);
            }
        } finally {
            host.display().keyReleased(key);
        }
    }

    /** Closes the panels over the map (a test class whose screens need more waits its own way). */
    static void backToMap() throws Exception {
        for (int i = 0; i < 6 && !isTop("WorldScreen"); i++) {
            keys(-7);
        }
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    /** The client's bag entry with this name, or null. */
    static Object clientItem(String name) {
        Object bag = get(type("GameState"), "allItems");
        for (int i = 0; i < (Integer) call(bag, "size"); i++) {
            Object it = call(bag, "get", i);
            if (name.equals(get(it, "name"))) {
                return it;
            }
        }
        return null;
    }

    /** Moves the top panel's list cursor down to the row showing this name (at most 10 rows). */
    static void cursorTo(String name) throws Exception {
        Object panel = top();
        for (int i = 0; i < 10; i++) {
            Object list = ((Object[]) get(panel, "tabs"))[(Integer) get(panel, "tab")];
            Object sel = call(list, "getSelectedItem");
            if (sel != null && name.equals(get(sel, "name"))) {
                return;
            }
            keys(-2);
        }
        throw new AssertionError("no row " + name);
    }

    static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                shot("timeout");
                throw new AssertionError("timed out waiting for " + what + "; top is " + top());
            }
            Thread.sleep(50);
        }
    }

    static void shot(String name) throws Exception {
        new File("target/shots").mkdirs();
        ImageIO.write(host.shot(), "png", new File("target/shots/" + name + ".png"));
    }
}
