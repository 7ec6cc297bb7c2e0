/*
 * Drives the game client through chat, mail, help and about by key presses and form commands. It
 * checks the client's own fields (read by reflection through get, call, type and top) and what two
 * extra connections, Ana and Bia, receive or hold on the server. Every test starts with start, and
 * all tests share one world, one logged-in role and the two peers. Each test ends by waiting for
 * the map, so the next one begins from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

import standin.Wire;

/**
 * Chat (channel, whisper, emoticons, block mask), mail (send, read, take, reject, delete) and
 * help, announcements and about. Two more players, Ana and Bia, are plain
 * connections to the stand-in game server that stand on the same map.
 */
public class ChatMailJobsTest extends GameTestBase {
    /**
     * Peers for Ana and Bia, created once and kept across tests.
     */
    private static Peer ana;
    private static Peer bia;
    /**
     * Static, so it survives JUnit making a new instance for each test; it keeps the world from
     * being entered twice.
     */
    private static boolean started;

    /**
     * Enters the world and logs in both peers on the first call only. Every call then empties the
     * peers' received queues, so an await or nothing in a test sees only that test's traffic.
     */
    private static void start() throws Exception {
        if (!started) {
            started = true;
            enterWorld("chatter", "Falante");
            ana = bot("anabot", "Ana");
            bia = bot("biabot", "Bia");
        }
        ana.got.clear();
        bia.got.clear();
    }

    /**
     * The server-side record of this client's first role; fields read from it show what the server
     * holds, not what the client shows.
     */
    private static Object me() {
        return servers.world.account("chatter").roles.get(0);
    }

    private static long myId() {
        return (Long) get(me(), "id");
    }

    private static List<?> mailbox(Object role) {
        return (List<?>) get(role, "mailbox");
    }

    @Test
    public void areaLineWithAnEmoticonReachesEveryoneOnTheMapButWhoBlocksIt() throws Exception {
        start();
        bia.send(7317, new Wire.Out().b(2)); // Bia blocks the area channel
        // Waits for the server's answer so Bia's block is in force before the line is sent.
        bia.await(7317);
        keys(48);
        waitFor("chat form", () -> isTop("InputForm"));
        host.fill("Ola a todos ");
        host.command("Adicionar um emoticon");
        waitFor("emoticons", () -> isTop("EmoticonPicker"));
        // Picks an emoticon from the picker; its text is expected in what Ana hears below.
        keys(-4, -5);
        waitFor("chat form again", () -> isTop("InputForm"));
        host.command("enviado imediatamente");
        // Ana hears the area line as a 7302 packet; type 0 is the area channel.
        Line heard = Line.of(ana.await(7302));
        assertEquals(0, heard.type);
        assertEquals("Falante", heard.sender);
        assertTrue(heard.text, heard.text.contains("Ola a todos") && heard.text.contains("/:B"));
        // The sender also gets its own line back, and the chat screen's lastMessage holds its text
        // in name.
        waitFor("own line back", () -> heard.text.equals(get(get(type("ChatScreen"), "lastMessage"), "name")));
        // Bia blocked the area channel, so 700 ms must pass without a 7302 for her.
        bia.nothing(7302, 700);
        openChat();
        keys(-7);
        waitFor("the map", () -> isTop("WorldScreen"));
        // Clears Bia's block again, because later tests use the same peer.
        bia.send(7317, new Wire.Out().b(0));
    }

    @Test
    public void whisperWithAnItemReachesOnlyTheNamedRoleAndTheItemCanBeViewed() throws Exception {
        start();
        // A whisper is channel byte 2 followed by the target role's id, unlike the world line
        // below, which has no target id.
        ana.send(7301, new Wire.Out().b(2).l(myId()).b(-1).str("Psiu, Falante"));
        waitFor("whisper heard", () -> "Psiu, Falante".equals(get(get(type("ChatScreen"), "lastMessage"), "name")));
        // Category 2 marks the received line as a whisper in the client's history.
        assertEquals(2, get(get(type("ChatScreen"), "lastMessage"), "category"));
        bia.nothing(7302, 500);
        // Drops anything Ana got while whispering, so the await below reads the answer.
        ana.got.clear();
        openChat();
        // Steps the chat tabs at most four times until the whisper tab (2) is current.
        for (int i = 0; i < 4 && (Byte) get(type("ChatScreen"), "currentTab") != 2; i++) {
            keys(-4);
        }
        keys(-5);
        choose("frase secreta");
        waitFor("whisper form", () -> isTop("InputForm"));
        host.fill("Oi Ana");
        host.command("adicionar itens");
        // The item picker is the MailScreen in mode 3, listing the bag.
        waitFor("bag list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 3);
        Object potion = findIn(get(get(me(), "items"), "bag"), "Pocao de vida");
        long potionId = (Long) get(potion, "id");
        // Moves through the bag list, at most five steps, until the potion is selected.
        for (int i = 0; i < 5 && (Long) get(call(get(top(), "list"), "getSelectedItem"), "id") != potionId; i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("item menu", () -> isTop("OptionDialog"));
        keys(-5); // "adicionar"
        waitFor("whisper form again", () -> isTop("InputForm"));
        host.command("enviado imediatamente");
        // For type 2, Line.of also reads the target's id and name, so target is filled here.
        Line answer = Line.of(ana.await(7302));
        assertEquals(2, answer.type);
        assertEquals("Falante", answer.sender);
        assertEquals("Ana", answer.target);
        assertEquals("Oi Ana", answer.text);
        // The attached item travels as its id.
        assertEquals(potionId, answer.itemId);
        bia.nothing(7302, 500);
        waitFor("chat history", () -> isTop("ChatScreen"));
        Object history = get(top(), "chatList");
        // The client's copy of the sent line keeps the attached item's id in stamp, which is how
        // the line with the attachment is found.
        waitFor("own line back", () -> {
            Object line = get(type("ChatScreen"), "lastMessage");
            return "Oi Ana".equals(get(line, "name")) && (Long) get(line, "stamp") == potionId;
        });
        // Moves through the history, at most three steps, until the line carrying the potion is
        // selected.
        for (int i = 0; i < 3 && (Long) get(call(history, "getSelectedItem"), "stamp") != potionId; i++) {
            keys(-1);
        }
        keys(-5);
        choose("Ver anexos");
        // The attachment box must show the item's name together with its count.
        waitFor("item text", () -> isTop("MessageBox") && String.join("", (String[]) get(top(), "lines")).contains("Pocao de vida x3"));
        keys(-7);
        waitFor("chat history", () -> isTop("ChatScreen"));
        keys(-7);
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    /** A world line (channel 5) is filed under the chat screen's "Mundo" tab. */
    @Test
    public void aWorldLineIsShownOnTheWorldTab() throws Exception {
        start();
        // World channel 5 carries no target id before the text.
        ana.send(7301, new Wire.Out().b(5).b(-1).str("Ola mundo"));
        waitFor("world line heard", () -> "Ola mundo".equals(get(get(type("ChatScreen"), "lastMessage"), "name")));
        openChat();
        // Steps the tabs until tab 3, the world tab, is current.
        for (int i = 0; i < 4 && (Byte) get(type("ChatScreen"), "currentTab") != 3; i++) {
            keys(-4);
        }
        Object history = get(top(), "chatList");
        waitFor("the line on the world tab", () -> "Ola mundo".equals(get(call(history, "getSelectedItem"), "name")));
        keys(-7);
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    @Test
    public void blockedChannelIsKeptByTheServerAndRefusedOnTheForm() throws Exception {
        start();
        keys(48);
        waitFor("chat form", () -> isTop("InputForm"));
        // Ticks the first box of the block group; cancelling the form still keeps the mask, which
        // the server then records as 2.
        blockBox(0, true);
        host.command("cancelar");
        waitFor("mask kept", () -> ((Byte) get(me(), "chatBlock")) == 2);
        ana.send(7301, new Wire.Out().b(0).b(-1).str("ninguem ouve"));
        // Ana's own copy is the sign the server has handled the line; the half second after it
        // gives the client time to show it if it were not blocked.
        ana.await(7302);
        Thread.sleep(500);
        assertFalse("ninguem ouve".equals(get(get(type("ChatScreen"), "lastMessage"), "name")));
        keys(48);
        waitFor("chat form", () -> isTop("InputForm"));
        host.fill("recusado");
        host.command("enviado imediatamente");
        // With the area channel blocked, the form refuses to send and says so in the ticker.
        assertTrue(host.current().getTicker().getString().contains("protegeu"));
        ana.nothing(7302, 500);
        // Unticks the box so the mask goes back to 0 and later tests hear area lines.
        blockBox(0, false);
        host.command("cancelar");
        waitFor("mask cleared", () -> ((Byte) get(me(), "chatBlock")) == 0);
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    @Test
    public void mailWrittenOnTheFormArrivesInTheReceiversMailbox() throws Exception {
        start();
        keys(42);
        waitFor("mail list", () -> isTop("MailScreen"));
        keys(-6);
        choose("Escrever uma nova mensagem");
        waitFor("mail form", () -> isTop("InputForm"));
        // The three fields are receiver, title and body, in form order.
        host.fill("Ana", "Convite", "Venha ao campo");
        host.command("determinar");
        // Mode 9 is the preview shown before sending.
        waitFor("preview", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 9);
        keys(-6);
        choose("enviado imediatamente");
        Object anaRole = ana.role();
        waitFor("mail in Ana's box", () -> mailbox(anaRole).stream().anyMatch(m -> "Convite".equals(get(m, "title"))));
        Object mail = mailbox(anaRole).stream().filter(m -> "Convite".equals(get(m, "title"))).findFirst().get();
        assertEquals("Venha ao campo", get(mail, "body"));
        assertEquals("Falante", get(mail, "from"));
        // The short in Ana's 7208 packet must equal the count of unread mails in her server
        // mailbox.
        long unread = mailbox(anaRole).stream().filter(m -> !(Boolean) get(m, "read")).count();
        assertEquals(unread, ana.await(7208).s());
        backToMap();
    }

    @Test
    public void receivedGoldIsTakenIntoTheWallet() throws Exception {
        start();
        int before = (Integer) get(me(), "money");
        int anaBefore = (Integer) get(ana.role(), "money");
        // No item is attached (count 0), so only the 50 gold follows the body.
        mail(ana, "Falante", "Presente", "Para voce", 0, 0, null, 0, 50);
        // The server answers the sender on 7205, and the byte must be 1 before the receiver side
        // is checked.
        assertEquals(1, ana.await(7205).b());
        waitFor("alert icon", () -> (Boolean) get(type("WorldScreen"), "showAlertIcon"));
        // The gold leaves Ana's wallet when the mail is sent, not when it is taken.
        assertEquals(anaBefore - 50, get(ana.role(), "money"));
        openNewestMail();
        keys(-6);
        choose("extrair anexos");
        waitFor("gold taken", () -> (Integer) get(me(), "money") == before + 50);
        // The newest mail is the last one in the mailbox list.
        Object mail = mailbox(me()).get(mailbox(me()).size() - 1);
        // Taking the gold zeroes the mail's gold and marks it read.
        assertEquals(0, get(mail, "gold"));
        assertEquals(true, get(mail, "read"));
        backToMap();
    }

    @Test
    public void pricedMailTooDearIsRefusedThenRejectedBackToItsSender() throws Exception {
        start();
        Object sword = anaItem("Espada curta");
        long swordId = (Long) get(sword, "id");
        // One item is attached with a price of 5000 and no gold.
        mail(ana, "Falante", "Vendo espada", "5000G", 1, swordId, "Espada curta", 5000, 0);
        assertEquals(1, ana.await(7205).b());
        // The sword leaves Ana's bag as soon as the mail is sent.
        assertNull(findIn(get(get(ana.role(), "items"), "bag"), "Espada curta"));
        openNewestMail();
        keys(-6);
        choose("extrair anexos");
        waitFor("price confirm", () -> isTop("MessageBox"));
        keys(-5);
        // After confirming the price, a second box must say the money is not enough.
        waitFor("refusal", () -> isTop("MessageBox") && String.join("", (String[]) get(top(), "lines")).contains("insuficiente"));
        keys(-7);
        // Closing the refusal returns to the mail text, mode 10.
        waitFor("mail again", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 10);
        keys(-6);
        choose("Rejei\u00e7\u00e3o mensagem");
        // Rejecting sends the item back, so a mail naming the sword reaches Ana's mailbox and the
        // original leaves this role's.
        waitFor("mail returned", () -> mailbox(ana.role()).stream().anyMatch(m -> "Espada curta".equals(get(m, "itemName"))));
        assertTrue(mailbox(me()).stream().noneMatch(m -> "Vendo espada".equals(get(m, "title"))));
        // Ana also gets a 7208 notice for the returned mail.
        ana.await(7208);
        backToMap();
    }

    @Test
    public void deletedMailLeavesTheMailbox() throws Exception {
        start();
        mail(ana, "Falante", "Apagar-me", "lixo", 0, 0, null, 0, 0);
        assertEquals(1, ana.await(7205).b());
        keys(42);
        // Mode 5 is the mail list.
        waitFor("mail list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 5);
        keys(-6);
        choose("Itens Exclu\u00eddos");
        waitFor("confirm", () -> isTop("MessageBox"));
        keys(-5);
        waitFor("mail deleted", () -> mailbox(me()).stream().noneMatch(m -> "Apagar-me".equals(get(m, "title"))));
        backToMap();
    }

    @Test
    public void helpTopicShowsTheAnnouncementAndItsRouteWalksThere() throws Exception {
        start();
        heroMenu();
        choose("ajudar");
        choose("instru\u00e7\u00f5es de opera\u00e7\u00e3o");
        // Mode 13 is the help topic list and mode 14 a topic's text.
        waitFor("help list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 13);
        keys(-5);
        waitFor("announcement", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 14);
        assertTrue(String.join(" ", (String[]) get(top(), "lines")).contains("online"));
        keys(-7);
        waitFor("help list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 13);
        // Moves two rows down to a topic that carries routes.
        keys(-2, -2, -5);
        waitFor("place", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 14 && get(top(), "routes") != null);
        keys(-5);
        waitFor("route box", () -> isTop("MessageBox"));
        keys(-5);
        waitFor("the map", () -> isTop("WorldScreen"));
        Object player = get(type("GameState"), "cursor");
        // Following the route moves the player's cursor to the route's end point, read through
        // getX and getY.
        waitFor("walked to the centre", () -> (Integer) call(player, "getX") == 160 && (Integer) call(player, "getY") == 112);
    }

    @Test
    public void customerServiceMailReachesTheGm() throws Exception {
        start();
        heroMenu();
        choose("ajudar");
        choose("Ajuda de atendimento ao cliente");
        waitFor("GM form", () -> isTop("InputForm"));
        host.fill("Socorro", "Perdi a espada");
        host.command("determinar");
        // The server's list of customer-service mails; the newest is last.
        List<?> gm = (List<?>) get(servers.world, "gmMail");
        waitFor("GM mail", () -> gm.stream().anyMatch(m -> "Perdi a espada".equals(get(m, "body"))));
        assertEquals(myId(), get(gm.get(gm.size() - 1), "fromId"));
        backToMap();
    }

    @Test
    public void aboutShowsTheServersText() throws Exception {
        start();
        heroMenu();
        choose("estabelecer");
        choose("Quem Somos");
        waitFor("about", () -> isTop("MailScreen") && "Quem Somos".equals(get(top(), "title")));
        assertTrue(String.join(" ", (String[]) get(top(), "lines")).contains("online"));
        keys(-7);
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    // ---- helpers ----

    /** '#' opens the chat history; while the chat box is hidden the first '#' shows it again. */
    private static void openChat() throws Exception {
        keys(35);
        if (!isTop("ChatScreen")) {
            keys(35);
        }
        waitFor("chat history", () -> isTop("ChatScreen"));
    }

    /** The left soft key opens the hero menu once the prompt of a building nearby is closed. */
    private static void heroMenu() throws Exception {
        // Mode 3 on the top screen marks that prompt, and it must be closed first.
        if ((Byte) get(top(), "mode") == 3) {
            keys(-7);
        }
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
    }

    /** '*' opens the mail list; the left soft key's menu reads the newest mail. */
    private static void openNewestMail() throws Exception {
        keys(42);
        waitFor("mail list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 5);
        keys(-6);
        choose("Ler e-mail");
        waitFor("mail text", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 10);
    }

    /** Moves down the menu on top (a MenuList chain or an options box) to label and picks it. */
    private static void choose(String label) throws Exception {
        // Gives up after 20 moves so a missing label fails the test instead of looping.
        for (int i = 0; i < 20; i++) {
            Object t = top();
            String current;
            if (t.getClass().getSimpleName().equals("MenuList")) {
                // A MenuList opens submenus as a chain of children; the deepest child is the one
                // the keys act on.
                Object m = t;
                while (get(m, "child") != null) {
                    m = get(m, "child");
                }
                current = (String) get(((Object[]) get(m, "items"))[(Integer) get(m, "selectedIndex")], "name");
            } else {
                Object sel = call(get(t, "listView"), "getSelectedItem");
                // Other boxes keep their choices in a list view; no selection gives null, which
                // never matches, so the loop keeps moving.
                current = sel == null ? null : (String) get(sel, "name");
            }
            if (label.equals(current)) {
                keys(-5);
                return;
            }
            keys(-2);
        }
        // Saves a screenshot before failing.
        shot("choose");
        throw new AssertionError("no entry " + label + " on " + top());
    }

    /** Ticks or clears one box of the chat form's block group (the multiple-choice group). */
    private static void blockBox(int index, boolean on) {
        // Finds the block group as the form's first ChoiceGroup with five entries.
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) host.current();
        for (int i = 0; i < form.size(); i++) {
            if (form.get(i) instanceof javax.microedition.lcdui.ChoiceGroup
                    && ((javax.microedition.lcdui.ChoiceGroup) form.get(i)).size() == 5) {
                ((javax.microedition.lcdui.ChoiceGroup) form.get(i)).setSelectedIndex(index, on);
                return;
            }
        }
        throw new AssertionError("no block group");
    }

    /**
     * Walks back at most eight steps until the map is on top.
     */
    static void backToMap() throws Exception {
        for (int i = 0; i < 8 && !isTop("WorldScreen"); i++) {
            if (isTop("InputForm")) {
                // Forms are left by commands; a form whose title starts with "canalizar" offers
                // "cancelar", others "voltar". The pause gives the form time to close.
                host.command(host.current().getTitle().startsWith("canalizar") ? "cancelar" : "voltar");
                Thread.sleep(250);
            } else {
                keys(-7);
            }
        }
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    private static Object anaItem(String name) {
        Object it = findIn(get(get(ana.role(), "items"), "bag"), name);
        assertNotNull(it);
        return it;
    }

    /**
     * Returns the first item whose name matches, or null when none does.
     */
    private static Object findIn(Object bag, String name) {
        for (Object it : (List<?>) bag) {
            if (name.equals(get(it, "name"))) {
                return it;
            }
        }
        return null;
    }

    /** A 7302 chat line as the client reads it. */
    static final class Line {
        byte type;
        String sender;
        String target;
        long itemId;
        String text;

        /**
         * Reads fields in wire order: type, a long skipped before the sender's name, then for a
         * whisper a second skipped long and the target's name, then the item id and the text.
         */
        static Line of(Wire.In in) throws IOException {
            Line l = new Line();
            l.type = in.b();
            in.l();
            l.sender = in.str();
            if (l.type == 2) {
                in.l();
                l.target = in.str();
            }
            l.itemId = in.l();
            l.text = in.str();
            return l;
        }
    }

    /** Another player on the map: a role seeded on the stand-in, entered by a plain connection. */
    private static Peer bot(String account, String nickname) throws Exception {
        // Registers the account and adds a role on the server, then logs in over a plain
        // connection so the role stands on the map.
        servers.world.register(account, "secret1", "");
        servers.world.addRole(account, nickname, 1, 1);
        Peer bot = new Peer(account, 41);
        bot.enter();
        return bot;
    }

    private static void mail(Peer from, String to, String title, String body, int count, long itemId, String itemName, int price, int gold)
            throws IOException {
        // Packet 7205 holds receiver, title, body and item count. When count is above 0, a byte 1
        // follows with item id, item name and price. The gold amount always comes last, so a
        // gold-only mail is the four fields plus the gold.
        Wire.Out o = new Wire.Out().str(to).str(title).str(body).i(count);
        if (count > 0) {
            o.b(1).l(itemId).str(itemName).i(price);
        }
        from.send(7205, o.i(gold));
    }
}
