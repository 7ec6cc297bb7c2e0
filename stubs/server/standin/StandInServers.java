/*
 * Stand-in (not part of the game): plain loopback stand-ins for the servers the client talks to,
 * which are not part of this project. One process serves
 *   - the front end (sign-in platform) on FE_PORT: handshake, ping, server list, register,
 *     recover and change password, and the front-end pages of SyncClient;
 *   - the game server on GAME_PORT: handshake, ping, login, roles, entering the world and the
 *     in-game requests the client's jobs send;
 *   - the HTTP proxy HttpFetcher goes through, on HTTP_PORT.
 * Accounts, roles and the world live in memory; every reply is built from what was sent and from
 * that state. Start: java -cp target/test-classes standin.StandInServers [fePort gamePort httpPort]
 */
package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class StandInServers {
    public static final int FE_PORT = 19001;
    public static final int GAME_PORT = 19002;
    public static final int HTTP_PORT = 19003;

    public final World world = new World();
    public final int gamePort;
    private final ServerSocket fe;
    private final ServerSocket game;
    private final HttpStandIn http;

    public StandInServers(int fePort, int gamePort, int httpPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        fe = new ServerSocket(fePort, 50, lo);
        game = new ServerSocket(gamePort, 50, lo);
        this.gamePort = game.getLocalPort();
        http = new HttpStandIn(httpPort);
        accept(fe, true);
        accept(game, false);
    }

    public int fePort() {
        return fe.getLocalPort();
    }

    public int httpPort() {
        return http.port();
    }

    private void accept(ServerSocket server, boolean frontEnd) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Session session = new Session(this, s, frontEnd);
                    Thread r = new Thread(session, frontEnd ? "fe-session" : "game-session");
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, frontEnd ? "fe-accept" : "game-accept");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        fe.close();
        game.close();
        http.close();
        world.closeAll();
    }

    public static void main(String[] args) throws Exception {
        int f = args.length > 0 ? Integer.parseInt(args[0]) : FE_PORT;
        int g = args.length > 1 ? Integer.parseInt(args[1]) : GAME_PORT;
        int h = args.length > 2 ? Integer.parseInt(args[2]) : HTTP_PORT;
        new StandInServers(f, g, h);
        System.out.println("stand-ins: front end 127.0.0.1:" + f + ", game 127.0.0.1:" + g + ", http proxy 127.0.0.1:" + h);
        Thread.currentThread().join();
    }

    /** One client connection: reads frames and answers them. */
    static final class Session implements Runnable {
        final StandInServers servers;
        final World world;
        final boolean frontEnd;
        final Socket socket;
        final DataOutputStream out;
        World.Account account;
        World.Role role;

        Session(StandInServers servers, Socket socket, boolean frontEnd) throws IOException {
            this.servers = servers;
            this.world = servers.world;
            this.socket = socket;
            this.frontEnd = frontEnd;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                Wire.Msg m;
                while ((m = Wire.read(in)) != null) {
                    if (m.kind == 1) {
                        Platform.handle(this, m);
                    } else if (m.kind == 3) {
                        Game.handle(this, m);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                world.leave(this);
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }

        void send(int kind, int id, Wire.Out payload) throws IOException {
            Wire.write(out, kind, id, payload.toBytes());
        }

        void send1(int id, Wire.Out payload) throws IOException {
            send(1, id, payload);
        }

        void send3(int id, Wire.Out payload) throws IOException {
            send(3, id, payload);
        }
    }
}
