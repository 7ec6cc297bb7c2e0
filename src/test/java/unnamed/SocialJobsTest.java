package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

import standin.Wire;

/**
 * The social lists: team, guild, friends, master and apprentice. A second player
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
            // the same key pressed twice keeps the player walking, here to the west wall; a pair
            // that a frame loses is pressed again
            for (int tries = 0; px() >= 4 * 16; tries++) {
                assertTrue("walking to the west wall", tries < 10);
                hold(-3);
                hold(-3);
                int[] last = {-1};
                waitFor("the player stops", () -> {
                    int x = px();
                    boolean still = x == last[0];
                    last[0] = x;
                    sleep(300);
                    return still;
                });
            }
            peer = new Peer("parceiro", 41);
            peer.create("Parceiro", 1, 1);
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
            peer.send(1013, new Wire.Out().b(1).i(x).i(y));
        }
        long id = (Long) get(peerRole(), "id");
        waitFor("the peer selected", () -> {
            Object o = get(type("WorldScreen"), "selectedObject");
            return o != null && (Long) call(o, "getId") == id;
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

    static void backToMap() throws Exception {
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
        Wire.In invite = peer.await(7503);
        assertTrue(invite.str().startsWith("Sociavel convida"));
        peer.send(7503, new Wire.Out().b(1));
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
        peer.send(7501, new Wire.Out());
        peer.await(7501);
        peer.send(7502, new Wire.Out().l(myId));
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
        peer.send(7508, new Wire.Out());
        peer.await(7508);
        backToMap();
    }

    @Test
    public void applyingIsRefusedWithoutATeamThenTheLeaderAccepts() throws Exception {
        start();
        playerMenu(3); // "Candidate-se a equipe" -> 7513 while the peer has no team
        waitFor("refusal", () -> isTop("MessageBox") && boxText().contains("n\u00e3o tem equipa"));
        backToMap();
        peer.send(7501, new Wire.Out());
        peer.await(7501);
        playerMenu(3);
        assertTrue(skipByte(peer.await(7513)).str().startsWith("Sociavel quer entrar"));
        peer.send(7514, new Wire.Out().b(1));
        waitFor("joined by application", () -> clientTeam() == 2 && teamSize(me()) == 2);
        menu(COMUM, 3); // leave
        waitFor("left", () -> clientTeam() == 0 && get(me(), "team") == null);
        peer.send(7508, new Wire.Out());
        backToMap();
    }

    private static Wire.In skipByte(Wire.In in) throws IOException {
        assertEquals(1, in.b());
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

    /** The relation list (2191) with the peer as a friend, held by the stand-in as if added before. */
    private static Object relationListWithTheFriend() throws Exception {
        java.util.List<Object> friends = (java.util.List<Object>) get(me(), "friends");
        if (!friends.contains(peerRole())) {
            friends.add(peerRole());
        }
        menu(COMUM, 4); // "lista de Relações" -> 2191
        waitFor("relation list", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 37);
        return top();
    }

    @Test
    public void aFriendIsRemovedFromTheRelationListsMenu() throws Exception {
        start();
        Object panel = relationListWithTheFriend();
        keys(-5); // fire on the friend's row opens its menu
        pickOption("Remover amigo"); // -> 2104
        waitFor("friend removed", () -> (Integer) call(get(panel, "stashList"), "size") == 0);
        waitFor("told", () -> isTop("MessageBox") && boxText().contains("removido"));
        assertFalse(((java.util.List<?>) get(me(), "friends")).contains(peerRole()));
        backToMap();
    }

    @Test
    public void aFriendGoesToTheBlacklistThenLeavesIt() throws Exception {
        start();
        Object panel = relationListWithTheFriend();
        keys(-5);
        pickOption("Retire lista negra"); // -> 2152: the friend moves to the blacklist tab
        waitFor("blacklisted", () -> (Integer) call(get(panel, "equipList"), "size") == 1);
        assertEquals(0, call(get(panel, "stashList"), "size"));
        waitFor("the list again", () -> top() == panel); // the message goes by itself
        keys(-4); // the blacklist tab
        keys(-5);
        pickOption("excluindo lista"); // -> 2153
        waitFor("off the blacklist", () -> (Integer) call(get(panel, "equipList"), "size") == 0);
        assertTrue(((java.util.List<?>) get(me(), "blacklist")).isEmpty());
        backToMap();
    }

    @Test
    public void askedPlayerBecomesTheMaster() throws Exception {
        start();
        playerMenu(4); // "aprender" -> 3606
        Wire.In ask = skipByte(peer.await(2133));
        assertTrue(ask.str().startsWith("Sociavel quer ser seu aprendiz"));
        peer.send(2131, new Wire.Out().i(1));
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

        peer.send(7404, new Wire.Out().l(myId));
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
            peer.send(2001, new Wire.Out().i(40170));
            peer.await(7424);
            peer.send(7402, new Wire.Out().str("Lobos"));
            assertEquals(1, peer.await(7402).b());
        }
    }

    @Test
    public void applicationToTheSelectedPlayersGuildIsAccepted() throws Exception {
        start();
        peerGuild();
        playerMenu(10); // "solicitar a adesão" -> 7414
        assertTrue(skipByte(peer.await(7415)).str().startsWith("Sociavel quer entrar"));
        peer.send(7416, new Wire.Out().b(1));
        waitFor("member by application", () -> guildTab() == 1 && get(me(), "guild") == get(peerRole(), "guild"));
        backToMap();
        leaveGuild();
    }
}
