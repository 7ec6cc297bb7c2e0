package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * The social lists (flow-game §2): team, guild, friends, master and apprentice. A second player
 * ("peer") is a plain socket client that logs in (41) and creates its role (3000), as a second
 * handset would; it answers the offers the player makes and makes offers of its own.
 */
public class SocialJobsTest extends GameTestBase {
    private static Peer peer;

    /** Hero menu rows (MenuCatalog HERO_FULL_LABELS) and chat submenu rows. */
    private static final int COMUM = 5;
    private static final int GREMIO = 7;

    private static void start() throws Exception {
        if (peer == null) {
            enterWorld("social", "Sociavel");
            // walk away from the NPC beside the spawn point (its prompt takes the left soft key):
            // the same key pressed twice keeps the player walking, here to the west wall
            hold(-3);
            hold(-3);
            int[] last = {-1};
            waitFor("the player stops at the wall", () -> {
                int x = px();
                boolean still = x == last[0] && x < 4 * 16;
                last[0] = x;
                sleep(300);
                return still;
            });
            peer = new Peer("parceiro", "Parceiro");
        }
        backToMap();
        peer.got.clear();
    }

    /** Holds a direction key for a few frames, as a player walking does. */
    private static void hold(int key) throws Exception {
        host.display().keyPressed(key);
        Thread.sleep(300);
        host.display().keyReleased(key);
        Thread.sleep(100);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static int px() {
        return (Integer) call(get(type("GameState"), "cursor"), "getX");
    }

    /** The peer walks next to the player (WorldJobs tells the client), and the client selects it. */
    private static void peerBeside() throws Exception {
        int x = px() + 8;
        int y = (Integer) call(get(type("GameState"), "cursor"), "getY");
        // (only westward: the walk's direction byte lands in MapActor.colorIndex, see the report)
        if ((Integer) get(peerRole(), "x") != x) {
            peer.send3(1013, w -> {
                w.writeByte(1);
                w.writeInt(x);
                w.writeInt(y);
            });
        }
        waitFor("the peer selected", () -> {
            Object o = get(type("WorldScreen"), "selectedObject");
            return o != null && (Long) call(o, "getId") == peer.id();
        });
    }

    /** Fire on the selected player opens its menu (MenuCatalog FRIEND_MENU_LABELS); picks a row. */
    private static void playerMenu(int row) throws Exception {
        peerBeside();
        keys(-5);
        waitFor("player menu", () -> isTop("MessageBox"));
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static Object me() {
        return servers.world.account("social").roles.get(0);
    }

    private static Object state() {
        return call(type("GameState"), "getInstance");
    }

    /** Hero menu -> row, then (if sub >= 0) the submenu row. */
    private static void menu(int row, int sub) throws Exception {
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
        if (sub >= 0) {
            for (int i = 0; i < sub; i++) {
                keys(-2);
            }
            keys(-5);
        }
    }

    private static void backToMap() throws Exception {
        for (int i = 0; i < 6 && !isTop("WorldScreen"); i++) {
            keys(-7);
        }
        waitFor("the map", () -> isTop("WorldScreen") && (Byte) get(get(type("WorldScreen"), "instance"), "menuState") == 0);
    }

    @Test
    public void teamIsCreatedThenDisbandedByItsLeader() throws Exception {
        start();
        menu(COMUM, 3); // "Criar uma equipe"
        waitFor("team made", () -> get(me(), "team") != null && (Boolean) get(state(), "hasChanged"));
        assertTrue((Boolean) get(state(), "pendingRefresh"));
        assertEquals(1, call(get(state(), "extraList"), "size"));
        menu(COMUM, 3); // the leader's row 3 is now "dissolução da equipe"
        waitFor("disband confirm", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("team gone", () -> get(me(), "team") == null && !(Boolean) get(state(), "pendingRefresh"));
        assertEquals(0, call(get(state(), "extraList"), "size"));
        backToMap();
    }

    private static Object peerRole() {
        return servers.world.account("parceiro").roles.get(0);
    }

    private static int teamSize(Object role) {
        Object t = get(role, "team");
        return t == null ? 0 : (Integer) call(get(t, "members"), "size");
    }

    private static int clientTeam() {
        Object list = get(state(), "extraList");
        return list == null ? 0 : (Integer) call(list, "size");
    }

    /** The text of the message box on top (MessageBox.lines). */
    private static String boxText() {
        return String.join(" ", (String[]) get(top(), "lines"));
    }

    @Test
    public void playerInvitesTheSelectedPlayerWhoAccepts() throws Exception {
        start();
        playerMenu(2); // "convidado a juntar-se" -> 7502
        DataInputStream invite = peer.await(7503);
        assertTrue(Peer.str(invite).startsWith("Sociavel convida"));
        peer.send3(7503, w -> w.writeByte(1));
        waitFor("two in the team", () -> clientTeam() == 2 && teamSize(me()) == 2);
        assertTrue((Boolean) get(state(), "hasChanged")); // the inviter leads
        assertEquals(get(me(), "team"), get(peerRole(), "team"));
        disbandAsLeader();
        peer.await(7510);
        assertNull(get(peerRole(), "team"));
    }

    private static void disbandAsLeader() throws Exception {
        menu(COMUM, 3); // "dissolução da equipe"
        waitFor("disband confirm", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("team gone", () -> get(me(), "team") == null && clientTeam() == 0);
        backToMap();
    }

    @Test
    public void playerAcceptsTheInviteFollowsTheLeaderThenLeaves() throws Exception {
        start();
        long myId = (Long) get(me(), "id");
        peer.send3(7501, w -> { });
        peer.await(7501);
        peer.send3(7502, w -> w.writeLong(myId));
        waitFor("invite box", () -> isTop("MessageBox"));
        assertTrue(boxText().contains("Parceiro"));
        keys(-6); // accept -> 7503 b 1
        waitFor("joined", () -> clientTeam() == 2 && teamSize(peerRole()) == 2);
        assertFalse((Boolean) get(state(), "hasChanged"));
        keys(-7); // right soft key of a member: follow the leader (7505)
        waitFor("following", () -> (Boolean) get(state(), "isEnabled") && (Boolean) get(me(), "following"));
        menu(COMUM, 3); // a member's row 3 is "deixar a equipe" (7508)
        waitFor("left", () -> clientTeam() == 0 && get(me(), "team") == null);
        assertFalse((Boolean) get(state(), "isEnabled"));
        assertEquals(1, teamSize(peerRole()));
        peer.send3(7508, w -> { });
        peer.await(7508);
        backToMap();
    }

    @Test
    public void applyingIsRefusedWithoutATeamThenTheLeaderAccepts() throws Exception {
        start();
        playerMenu(3); // "Candidate-se a equipe" -> 7513 while the peer has no team
        waitFor("refusal", () -> isTop("MessageBox") && boxText().contains("n\u00e3o tem equipa"));
        backToMap();
        peer.send3(7501, w -> { });
        peer.await(7501);
        playerMenu(3);
        assertTrue(Peer.str(skipByte(peer.await(7513))).startsWith("Sociavel quer entrar"));
        peer.send3(7514, w -> w.writeByte(1));
        waitFor("joined by application", () -> clientTeam() == 2 && teamSize(me()) == 2);
        menu(COMUM, 3); // leave
        waitFor("left", () -> clientTeam() == 0 && get(me(), "team") == null);
        peer.send3(7508, w -> { });
        backToMap();
    }

    private static DataInputStream skipByte(DataInputStream in) throws IOException {
        assertEquals(1, in.readByte());
        return in;
    }

    @Test
    public void addedFriendShowsInTheRelationList() throws Exception {
        start();
        playerMenu(8); // "Adicionar amigo" -> 2101
        waitFor("friend added", () -> ((java.util.List<?>) get(me(), "friends")).contains(peerRole()));
        waitFor("confirmation", () -> isTop("MessageBox") && boxText().contains("Parceiro"));
        backToMap();
        playerMenu(8); // again: refused
        waitFor("refusal", () -> isTop("MessageBox") && boxText().contains("j\u00e1 \u00e9 seu amigo"));
        backToMap();
        menu(COMUM, 4); // "lista de Relações" -> 2191
        waitFor("relation list", () -> isTop("ItemPanel"));
        Object friends = get(top(), "stashList");
        assertEquals(1, call(friends, "size"));
        Object row = call(friends, "get", 0);
        assertEquals("Parceiro", get(row, "name"));
        assertTrue((Boolean) get(row, "online"));
        backToMap();
    }

    @Test
    public void askedPlayerBecomesTheMaster() throws Exception {
        start();
        playerMenu(4); // "aprender" -> 3606
        DataInputStream ask = skipByte(peer.await(2133));
        assertTrue(Peer.str(ask).startsWith("Sociavel quer ser seu aprendiz"));
        peer.send3(2131, w -> w.writeInt(1));
        waitFor("master linked", () -> get(me(), "master") == peerRole());
        waitFor("told", () -> isTop("MessageBox") && boxText().contains("seu mestre"));
        backToMap();
        playerMenu(4); // a second master is refused
        waitFor("refusal", () -> isTop("MessageBox") && boxText().contains("j\u00e1 tem um mestre"));
        backToMap();
    }

    /** Chooses the option with this label in the options box on top. */
    private static void pickOption(String label) throws Exception {
        waitFor("options box", () -> isTop("MessageBox") && get(top(), "options") != null);
        Object[] options = (Object[]) get(top(), "options");
        int row = -1;
        for (int i = 0; i < options.length; i++) {
            if (label.equals(get(options[i], "name"))) {
                row = i;
            }
        }
        assertTrue("no option " + label, row >= 0);
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static byte guildTab() {
        return (Byte) get(type("GameState"), "currentTab");
    }

    @Test
    public void invitedPlayerJoinsTheGuildBrowsesItAndLeaves() throws Exception {
        start();
        long myId = (Long) get(me(), "id");
        peerGuild();
        menu(GREMIO, -1); // not in a guild: refused by the client
        waitFor("not a member", () -> isTop("MessageBox") && get(top(), "options") == null);
        backToMap();

        peer.send3(7404, w -> w.writeLong(myId));
        waitFor("guild invite", () -> isTop("MessageBox") && boxText().startsWith("Parceiro convida"));
        keys(-6); // accept -> 7405 b 1
        waitFor("member", () -> guildTab() == 1 && get(me(), "guild") == get(peerRole(), "guild"));
        backToMap();

        menu(GREMIO, 0); // information -> 2001 40159 -> 7410
        waitFor("guild information", () -> isTop("MailScreen"));
        assertTrue(String.join(" ", (String[]) get(top(), "lines")).contains("Membros: 2"));
        backToMap();

        menu(GREMIO, 3); // bulletin -> 7426
        waitFor("bulletin", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 23);
        backToMap();

        menu(GREMIO, 2); // foreign affairs (member tab) -> 7427
        waitFor("foreign affairs", () -> isTop("ItemPanel"));
        backToMap();

        leaveGuild();
    }

    /** Members list (7411), then "a renúncia" and its confirm (-31 -> 7417). */
    private static void leaveGuild() throws Exception {
        menu(GREMIO, 1);
        waitFor("member list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 8);
        assertEquals(2, call(get(state(), "selectedList"), "size"));
        keys(-6);
        pickOption("a ren\u00fancia");
        waitFor("leave confirm", () -> isTop("MessageBox") && get(top(), "options") == null);
        keys(-6);
        waitFor("left the guild", () -> guildTab() == 0 && get(me(), "guild") == null);
        backToMap();
    }

    /** The peer founds its guild once (2001 code 40170 -> 7424, then 7402 with the name). */
    private static void peerGuild() throws Exception {
        if (get(peerRole(), "guild") == null) {
            peer.send3(2001, w -> w.writeInt(40170));
            peer.await(7424);
            peer.send3(7402, w -> Peer.str(w, "Lobos"));
            assertEquals(1, peer.await(7402).readByte());
        }
    }

    @Test
    public void applicationToTheSelectedPlayersGuildIsAccepted() throws Exception {
        start();
        peerGuild();
        playerMenu(10); // "solicitar a adesão" -> 7414
        assertTrue(Peer.str(skipByte(peer.await(7415))).startsWith("Sociavel quer entrar"));
        peer.send3(7416, w -> w.writeByte(1));
        waitFor("member by application", () -> guildTab() == 1 && get(me(), "guild") == get(peerRole(), "guild"));
        backToMap();
        leaveGuild();
    }

    // ------------------------------------------------------------------ the second player

    /** A plain game-server client: logs in, creates its role and keeps every message it gets. */
    static final class Peer {
        final Socket socket;
        final DataOutputStream out;
        final List<Object[]> got = new CopyOnWriteArrayList<>();

        Peer(String account, String nick) throws Exception {
            servers.world.register(account, "secret1", "");
            socket = new Socket(java.net.InetAddress.getLoopbackAddress(), (Integer) get(servers, "gamePort"));
            out = new DataOutputStream(socket.getOutputStream());
            Thread t = new Thread(this::read, "peer");
            t.setDaemon(true);
            t.start();
            send(1, 41, w -> {
                str(w, account);
                str(w, "secret1");
            });
            await(20);
            send(3, 3000, w -> {
                str(w, nick);
                w.writeByte(1);
                w.writeByte(1);
            });
            await(3002);
        }

        long id() {
            return (Long) get(servers.world.account("parceiro").roles.get(0), "id");
        }

        interface Body {
            void write(DataOutputStream w) throws IOException;
        }

        static void str(DataOutputStream w, String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            w.writeInt(b.length);
            w.write(b);
        }

        void send3(int id, Body body) throws IOException {
            send(3, id, body);
        }

        synchronized void send(int kind, int id, Body body) throws IOException {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream w = new DataOutputStream(bo);
            body.write(w);
            w.writeLong(System.currentTimeMillis());
            out.writeByte(kind);
            out.writeInt(3);
            out.writeInt(id);
            out.writeInt(bo.size());
            out.write(bo.toByteArray());
            out.flush();
        }

        private void read() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    in.readByte();
                    in.readInt();
                    int id = in.readInt();
                    byte[] p = new byte[in.readInt()];
                    in.readFully(p);
                    got.add(new Object[] {id, p});
                }
            } catch (IOException e) {
                // closed
            }
        }

        /** The payload of the first message with this id not yet taken. */
        DataInputStream await(int id) throws Exception {
            long end = System.currentTimeMillis() + 15000;
            while (System.currentTimeMillis() < end) {
                for (Object[] m : got) {
                    if ((Integer) m[0] == id) {
                        got.remove(m);
                        return new DataInputStream(new java.io.ByteArrayInputStream((byte[]) m[1]));
                    }
                }
                Thread.sleep(50);
            }
            throw new AssertionError("peer got no " + id);
        }

        static String str(DataInputStream in) throws IOException {
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }
    }
}
