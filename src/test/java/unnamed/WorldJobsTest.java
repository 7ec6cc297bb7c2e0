package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The world jobs (flow-game §2-§4): walking and seeing other players, map change by a portal,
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

    private static void backToMap() throws Exception {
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
        try (Peer peer = new Peer("outra", "Outra")) {
            otherId = peer.roleId;
            // the newcomer is told of the player already there (1026) ...
            peer.await("1026 with the player", () -> peer.sawPlayer(me));
            // ... and the player's client learns of it (type 2 id 10, then asks 1026 for its data)
            waitFor("the other player on the map", () -> findObject(peer.roleId) != null
                    && "Outra".equals(get(findObject(peer.roleId), "name")));
            Object other = findObject(peer.roleId);
            int x = (Integer) call(other, "getX") + 2 * TILE;
            peer.walk(x, (Integer) call(other, "getY"));
            waitFor("the other player walked", () -> (Integer) call(other, "getX") == x);

            int before = px();
            walk(-3, px() / TILE - 2);
            waitFor("the stand-in follows the walk", () -> (Integer) get(role(), "x") == px() && px() < before);
            peer.await("walk update of the player", () -> peer.lastX(me) == px());
        }
        waitFor("the other player gone", () -> findObject(otherId) == null);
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

    @Test
    public void worldMapDownloadsItsImageBrowsesAndTeleports() throws Exception {
        onTheMap();
        if (clientMap() != 1) {
            usePortal();
        }
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < 8; i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("the world map", () -> isTop("MapScene"));
        Object scene = top();
        Object cache = call(type("MediaCache"), "getInstance");
        waitFor("the strip image downloaded", () -> call(cache, "loadImage", "/mundo/0.png", true, false) != null);
        shot("worldmap");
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
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < 8; i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("the world map", () -> isTop("MapScene"));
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
        shot("login-reason");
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

    /** A second player: a plain socket client that logs in (41) and creates a role (3000, which enters). */
    static final class Peer implements AutoCloseable {
        final Socket socket;
        final DataOutputStream out;
        final List<Object[]> got = new CopyOnWriteArrayList<>();
        long roleId;

        Peer(String account, String nick) throws Exception {
            servers.world.register(account, "secret1", "");
            socket = new Socket(InetAddress.getLoopbackAddress(), (Integer) get(servers, "gamePort"));
            out = new DataOutputStream(socket.getOutputStream());
            Thread t = new Thread(this::read, "peer");
            t.setDaemon(true);
            t.start();
            send(1, 41, new Payload().str(account).str("secret1"));
            await("login", () -> find(1, 20) != null);
            send(3, 3000, new Payload().str(nick).b(1).b(2).l(0));
            await("entered", () -> find(3, 3002) != null);
            roleId = ByteBuffer.wrap(find(3, 3002)).getLong(1);
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int kind = in.readByte();
                    in.readInt();
                    int id = in.readInt();
                    byte[] p = new byte[in.readInt()];
                    in.readFully(p);
                    got.add(new Object[] {kind, id, p});
                }
            } catch (IOException e) {
                // closed
            }
        }

        byte[] find(int kind, int id) {
            for (Object[] m : got) {
                if ((Integer) m[0] == kind && (Integer) m[1] == id) {
                    return (byte[]) m[2];
                }
            }
            return null;
        }

        /** A 1026 list whose first entity is the player with this id. */
        boolean sawPlayer(long id) {
            for (Object[] m : got) {
                byte[] p = (byte[]) m[2];
                if ((Integer) m[1] == 1026 && p.length > 10 && p[0] == 1 && p[1] == 0 && ByteBuffer.wrap(p).getLong(2) == id) {
                    return true;
                }
            }
            return false;
        }

        /** The x of the last walk update (type 2 id 10, op 1) about this id, or -1. */
        int lastX(long id) {
            int x = -1;
            for (Object[] m : got) {
                ByteBuffer b = ByteBuffer.wrap((byte[]) m[2]);
                if ((Integer) m[0] == 2 && (Integer) m[1] == 10 && b.get(0) == 1 && b.getLong(2) == id && b.get(10) == 1) {
                    x = b.getInt(11);
                }
            }
            return x;
        }

        void walk(int x, int y) throws IOException {
            send(3, 1013, new Payload().b(1).i(x).i(y).l(0));
        }

        void send(int kind, int id, Payload p) throws IOException {
            byte[] b = p.bo.toByteArray();
            synchronized (out) {
                out.writeByte(kind);
                out.writeInt(3);
                out.writeInt(id);
                out.writeInt(b.length);
                out.write(b);
                out.flush();
            }
        }

        void await(String what, java.util.function.BooleanSupplier done) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (!done.getAsBoolean()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("peer: timed out waiting for " + what);
                }
                Thread.sleep(50);
            }
        }

        public void close() throws IOException {
            socket.close();
        }
    }

    static final class Payload {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bo);

        Payload b(int v) throws IOException {
            d.writeByte(v);
            return this;
        }

        Payload i(int v) throws IOException {
            d.writeInt(v);
            return this;
        }

        Payload l(long v) throws IOException {
            d.writeLong(v);
            return this;
        }

        Payload str(String v) throws IOException {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            d.writeInt(b.length);
            d.write(b);
            return this;
        }
    }
}
