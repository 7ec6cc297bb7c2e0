package unnamed;

import static org.junit.Assert.assertFalse;
import static unnamed.GameTestBase.get;
import static unnamed.GameTestBase.servers;
import static unnamed.GameTestBase.waitFor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Wire;

/**
 * Another player, as a second handset would be: a plain connection to the stand-in game server
 * (standin.Wire frames) that logs in to an account (password "secret1", registered if new) and
 * keeps every frame it gets, oldest first.
 */
final class Peer implements AutoCloseable {
    private final String account;
    private final Socket socket = new Socket(InetAddress.getLoopbackAddress(), servers.gamePort);
    private final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
    /** The frames got and not yet taken by await or nothing. */
    final BlockingQueue<Wire.Msg> got = new LinkedBlockingQueue<>();

    /** Logs in with this message (41 as the login form sends it, 33 as the saved account does). */
    Peer(String account, int loginId) throws Exception {
        this.account = account;
        servers.world.register(account, "secret1", "");
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                Wire.Msg m;
                while ((m = Wire.read(in)) != null) {
                    got.add(m);
                }
            } catch (IOException e) {
                // closed
            }
        }, "peer-" + account);
        t.setDaemon(true);
        t.start();
        send(1, loginId, new Wire.Out().str(account).str("secret1"));
        waitFor("peer login", () -> find(1, 20) != null);
    }

    /** Creates a role (3000), which enters the world. */
    void create(String nick, int gender, int shape) throws Exception {
        send(3000, new Wire.Out().str(nick).b(gender).b(shape));
        waitFor("peer entered", () -> find(3, 3002) != null);
    }

    /** Enters the account's role (3002, as from the role list), seeded on the stand-in. */
    void enter() throws Exception {
        send(3002, new Wire.Out().l((Long) get(role(), "id")).z(false).i(0).z(false));
        waitFor("peer on the map", () -> find(3, 1002) != null);
    }

    /** The account's (first) role on the stand-in. */
    Object role() {
        return servers.world.account(account).roles.get(0);
    }

    /** A type-3 request; like the client's, it ends with a timestamp. */
    void send(int id, Wire.Out body) throws IOException {
        send(3, id, body.l(System.currentTimeMillis()));
    }

    void send(int kind, int id, Wire.Out body) throws IOException {
        Wire.write(out, kind, id, body.toBytes());
    }

    /** The first frame of this kind and id got so far (not taken), or null. */
    Wire.Msg find(int kind, int id) {
        for (Wire.Msg m : got) {
            if (m.kind == kind && m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** A frame's whole payload, to be read by offset. */
    static ByteBuffer payload(Wire.Msg m) {
        try {
            m.in.rewind();
            byte[] b = new byte[m.in.length()];
            for (int i = 0; i < b.length; i++) {
                b[i] = m.in.b();
            }
            return ByteBuffer.wrap(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The payload of the next frame with this id; the frames got before it are dropped. */
    Wire.In await(int id) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Wire.Msg m = got.poll(50, TimeUnit.MILLISECONDS);
            if (m != null && m.id == id) {
                m.in.rewind();
                return m.in;
            }
        }
        throw new AssertionError("peer got no " + id);
    }

    /** Takes the frames that come in ms; none may have this id. */
    void nothing(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Wire.Msg m = got.poll(50, TimeUnit.MILLISECONDS);
            if (m != null) {
                assertFalse("unexpected message " + id, m.id == id);
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
