package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

import standin.Wire;

/**
 * The world jobs: walking and seeing other players, map change by a portal,
 * auto-path to another map, the world map with its download and teleport, session control.
 */
public class WorldJobsTest extends GameTestBase {
    private static final String ACCOUNT = "andante";
    private static final String NICK = "Andarilho";
    private static final int TILE = 16;
    private static boolean entered;

    private static void onTheMap() throws Exception {
        if (!entered) {
            entered = true;
            enterWorld(ACCOUNT, NICK);
        }
        backToMap();
    }

    static void backToMap() throws Exception {
        for (int i = 0; i < 6 && !isTop("WorldScreen"); i++) {
            keys(-7);
        }
        waitFor("the map", () -> isTop("WorldScreen") && (Integer) get(type("WorldScreen"), "currentState") == 2);
    }

    private static Object role() {
        return servers.world.account(ACCOUNT).roles.get(0);
    }

    private static Object player() {
        return get(type("GameState"), "cursor");
    }

    private static int px() {
        return (Integer) call(player(), "getX");
    }

    private static int py() {
        return (Integer) call(player(), "getY");
    }

    private static long clientMap() {
        return (Long) get(get(type("WorldScreen"), "tileMap"), "mapId");
    }

    private static Object findObject(long id) {
        return call(call(type("WorldScreen"), "getInstance"), "findObject", (byte) 0, id);
    }

    /**
     * Holds a direction key until the player stands on that tile column (or row), or the map
     * changes. A press the map did not take (another panel was on top for a frame) is pressed again.
     */
    private static void walk(int key, int tile) throws Exception {
        boolean horizontal = key == -3 || key == -4;
        long map = clientMap();
        long end = System.currentTimeMillis() + 20000;
        int last = px() + py();
        long moved = System.currentTimeMillis();
        host.display().keyPressed(key);
        try {
            while ((horizontal ? px() : py()) / TILE != tile && clientMap() == map) {
                long now = System.currentTimeMillis();
                if (now > end) {
                    shot("walk");
                    throw new AssertionError("could not walk to tile " + tile + "; at " + px() + "," + py());
                }
                if (px() + py() != last) {
                    last = px() + py();
                    moved = now;
                } else if (now - moved > 1500) {
                    host.display().keyReleased(key);
                    Thread.sleep(150);
                    host.display().keyPressed(key);
                    moved = now;
                }
                Thread.sleep(5);
            }
        } finally {
            host.display().keyReleased(key);
        }
        Thread.sleep(300);
    }

    /** Walks onto the portal of the map the player is on (row 7; col 18 on map 1, col 1 on map 2). */
    private static void usePortal() throws Exception {
        long from = clientMap();
        walk(py() / TILE < 7 ? -2 : -1, 7);
        walk(from == 1 ? -4 : -3, from == 1 ? 18 : 1);
        waitFor("the other map", () -> clientMap() != from && isTop("WorldScreen")
                && (Integer) get(type("WorldScreen"), "currentState") == 2);
    }

    @Test
    public void playersSeeEachOtherEnterWalkAndLeave() throws Exception {
        onTheMap();
        if (clientMap() != 1) {
            usePortal();
        }
        long me = (Long) get(role(), "id");
        long otherId;
        try (Peer peer = new Peer("outra", 41)) {
            peer.create("Outra", 1, 2);
            otherId = Peer.payload(peer.find(3, 3002)).getLong(1);
            // the newcomer is told of the player already there (1026) ...
            waitFor("1026 with the player", () -> sawPlayer(peer, me));
            // ... and the player's client learns of it (type 2 id 10, then asks 1026 for its data)
            waitFor("the other player on the map", () -> findObject(otherId) != null
                    && "Outra".equals(get(findObject(otherId), "name")));
            Object other = findObject(otherId);
            int y = (Integer) call(other, "getY") - TILE; // a step up: the watcher keeps its colour and its HUD
            peer.send(1013, new Wire.Out().b(1).i((Integer) call(other, "getX")).i(y));
            waitFor("the other player walked", () -> (Integer) call(other, "getY") == y);
            assertEquals((byte) 2, get(other, "colorIndex"));

            int before = px();
            walk(-3, px() / TILE - 2);
            waitFor("the stand-in follows the walk", () -> (Integer) get(role(), "x") == px() && px() < before);
            waitFor("walk update of the player", () -> lastX(peer, me) == px());
        }
        waitFor("the other player gone", () -> findObject(otherId) == null);
    }

    /** A 1026 list the peer got whose first entity is the player with this id. */
    private static boolean sawPlayer(Peer peer, long id) {
        for (Wire.Msg m : peer.got) {
            ByteBuffer p = Peer.payload(m);
            if (m.id == 1026 && p.limit() > 10 && p.get(0) == 1 && p.get(1) == 0 && p.getLong(2) == id) {
                return true;
            }
        }
        return false;
    }

    /** The x of the last walk update (type 2 id 10, op 1) about this id the peer got, or -1. */
    private static int lastX(Peer peer, long id) {
        int x = -1;
        for (Wire.Msg m : peer.got) {
            ByteBuffer b = Peer.payload(m);
            if (m.kind == 2 && m.id == 10 && b.get(0) == 1 && b.getLong(2) == id && b.get(10) == 1) {
                x = b.getInt(11);
            }
        }
        return x;
    }

    @Test
    public void portalTakesThePlayerToTheOtherMapAndBack() throws Exception {
        onTheMap();
        long start = clientMap();
        usePortal();
        long other = clientMap();
        assertEquals(start == 1 ? 2L : 1L, other);
        assertEquals(other, get(role(), "mapId"));
        assertEquals(get(role(), "x"), px());
        assertEquals(7 * TILE, py());
        usePortal();
        assertEquals(start, clientMap());
        assertEquals(start, get(role(), "mapId"));
    }

    /** A route to another map (as the task list and announcements send it): the stand-in moves the role there and 1032 starts the walk. */
    @Test
    public void routeToAnotherMapChangesMapThenWalks() throws Exception {
        onTheMap();
        long from = clientMap();
        long to = from == 1 ? 2 : 1;
        route(from, to, 12 * TILE, 10 * TILE);
        waitFor("walked to the route's end", () -> clientMap() == to && px() == 12 * TILE && py() == 10 * TILE);
        assertEquals(to, get(role(), "mapId"));
        waitFor("the stand-in knows the end", () -> (Integer) get(role(), "x") == 12 * TILE);
    }

    @Test
    public void routeToAWallIsRefusedWithTheServersReason() throws Exception {
        onTheMap();
        long from = clientMap();
        route(from, from == 1 ? 2 : 1, 0, 0);
        waitFor("the refusal", () -> isTop("MessageBox"));
        assertEquals(from, clientMap());
        keys(-7);
        backToMap();
    }

    private static void route(long from, long to, int x, int y) {
        Object request = newLauncher(1030, 1032);
        call(request, "setLong", from);
        call(request, "setLong", to);
        call(request, "setInt", x);
        call(request, "setInt", y);
        call(request, "start");
    }

    private static Object newLauncher(int id, int reply) {
        try {
            return type("GameLauncher").getConstructor(int.class, int.class).newInstance(id, reply);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The hero menu's world map (row 8). */
    private static void openWorldMap() throws Exception {
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < 8; i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("the world map", () -> isTop("MapScene"));
    }

    @Test
    public void worldMapDownloadsItsImageBrowsesAndTeleports() throws Exception {
        onTheMap();
        if (clientMap() != 1) {
            usePortal();
        }
        openWorldMap();
        Object scene = top();
        Object cache = call(type("MediaCache"), "getInstance");
        waitFor("the strip image downloaded", () -> call(cache, "loadImage", "/mundo/0.png", true, false) != null);
        assertEquals((byte) 0, get(scene, "mapId"));
        assertEquals(1L, get(get(scene, "currentNode"), "id"));

        keys(-4); // past the right border: the neighbour region
        waitFor("the neighbour region", () -> (Byte) get(scene, "mapId") == 1);
        assertEquals(2L, get(get(scene, "currentNode"), "id"));

        keys(-6); // the node list: pick the first map
        waitFor("node list", () -> isTop("MessageBox"));
        keys(-5);
        waitFor("back on the first region", () -> isTop("MapScene") && (Byte) get(scene, "mapId") == 0);
        keys(-6, -2, -5); // the second map
        waitFor("second region", () -> isTop("MapScene") && (Byte) get(scene, "mapId") == 1);

        keys(-5); // teleport there, with the scroll
        waitFor("confirm", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("teleported", () -> clientMap() == 2 && isTop("MessageBox"));
        assertEquals(2L, get(role(), "mapId"));
        waitFor("the scroll is used up", () -> scroll() == null);
        keys(-7);
        backToMap();

        // without a scroll the world map refuses to teleport
        openWorldMap();
        keys(-3); // the first region
        waitFor("first region", () -> (Byte) get(top(), "mapId") == 0);
        keys(-5);
        waitFor("the refusal", () -> isTop("MessageBox"));
        assertEquals(2L, get(role(), "mapId"));
        backToMap();
        usePortal();
    }

    /** 1040 restart: the client logs out quietly (35), reconnects and re-enters the same role. */
    @Test
    public void restartReconnectsAndReentersTheRole() throws Exception {
        onTheMap();
        long map = clientMap();
        assertTrue(servers.world.restart(NICK));
        waitFor("logged out", () -> !servers.world.isOnline(NICK));
        assertTrue("the quiet logout came first", ((java.util.List<?>) get(servers.world, "quietLogouts")).contains(NICK));
        waitFor("back in the world", () -> servers.world.isOnline(NICK));
        backToMap();
        assertEquals(map, clientMap());
        assertEquals(get(role(), "x"), px());
    }

    /** 3036: the server sends the player back to the login screen with a reason; logging in again re-enters. */
    @Test
    public void serverSendsThePlayerBackToLogin() throws Exception {
        onTheMap();
        assertTrue(servers.world.sendToLogin(NICK, "Servidor em manutencao"));
        waitFor("the reason", () -> isTop("MessageBox"));
        assertFalse(servers.world.isOnline(NICK));
        keys(-5);
        waitFor("main menu", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
        keys(-5);
        host.fill(ACCOUNT, "secret1");
        host.command("determinar");
        waitFor("server picker", () -> isTop("MailScreen"));
        keys(-5);
        waitFor("role list", () -> isTop("PaperScreen"));
        keys(-5, -5); // the role's menu: "iniciar o jogo"
        waitFor("the map", () -> isTop("WorldScreen") && (Integer) get(type("WorldScreen"), "currentState") == 2);
        assertTrue(servers.world.isOnline(NICK));
    }

    private static Object scroll() {
        Object bag = get(type("GameState"), "allItems");
        int n = (Integer) call(bag, "size");
        for (int i = 0; i < n; i++) {
            Object it = call(bag, "get", i);
            if (((Number) get(it, "category")).intValue() == 14) {
                return it;
            }
        }
        return null;
    }
}
