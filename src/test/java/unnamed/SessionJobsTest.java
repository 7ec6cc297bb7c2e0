package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Picking and deleting a role, losing the server and reconnecting, being kicked back to login,
 * quick entry with the saved account, and exit.
 */
public class SessionJobsTest extends GameTestBase {

    /**
     * Uses the password "secret1" that each test registers, then -5 takes the server picker's
     * choice.
     */
    private static void login(String account) throws Exception {
        chooseMenu("Entre no jogo");
        host.fill(account, "secret1");
        host.command("determinar");
        waitFor("server picker", () -> isTop("MailScreen"));
        keys(-5);
    }

    private static boolean onTheMapAs(String nickname) {
        // All three must hold: the map on top, its tile map done loading (a null flag fails the
        // identity check), and the server listing the nickname online.
        return isTop("WorldScreen") && get(get(type("WorldScreen"), "tileMap"), "loading") == Boolean.FALSE
                && servers.world.isOnline(nickname);
    }

    /** A second client for the same account, as a player logging in on another phone. */
    private static void loginElsewhere(String account) throws Exception {
        // Logs in with message 33, the saved-account login, and keeps that connection open for
        // half a second before closing it.
        try (Peer elsewhere = new Peer(account, 33)) {
            Thread.sleep(500);
        }
    }

    @Test
    public void deleteARoleThenEnterWithTheOther() throws Exception {
        servers.world.register("pedro", "secret1", "");
        servers.world.addRole("pedro", "Primeiro", 1, 1);
        servers.world.addRole("pedro", "Segundo", 2, 3);
        login("pedro");
        waitFor("role list", () -> isTop("PaperScreen"));
        keys(-5);
        waitFor("role menu", () -> isTop("MenuList"));
        keys(-2, -5); // "Remover uma Função", then confirm
        waitFor("confirmation", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("role deleted", () -> servers.world.account("pedro").roles.size() == 1);
        waitFor("role list", () -> isTop("PaperScreen"));
        keys(-5);
        waitFor("role menu", () -> isTop("MenuList"));
        keys(-5); // "iniciar o jogo"
        waitFor("on the map", () -> onTheMapAs("Segundo"));
        // Only "Segundo" remains, so the role highlighted when the list opened, "Primeiro", was
        // the one deleted.
        assertEquals("Segundo", get(servers.world.account("pedro").roles.get(0), "name"));
        loginElsewhere("pedro"); // leaves the map for the next test's login
        // The kick shows on both sides: the server drops the role and the client puts up a box.
        waitFor("kicked", () -> !servers.world.isOnline("Segundo") && isTop("MessageBox"));
        keys(-6);
        waitFor("back to login", () -> isTop("ConnectScreen"));
    }

    @Test
    public void kickedBackToLoginThenQuickEntryWithTheSavedAccount() throws Exception {
        servers.world.register("quim", "secret1", "");
        servers.world.addRole("quim", "Rapido", 1, 2);
        login("quim");
        waitFor("role list", () -> isTop("PaperScreen"));
        keys(-5);
        waitFor("role menu", () -> isTop("MenuList"));
        keys(-5);
        waitFor("on the map", () -> onTheMapAs("Rapido"));
        loginElsewhere("quim");
        waitFor("the kick notice", () -> isTop("MessageBox"));
        keys(-6); // back to login
        // State 2 is the same one the restart below waits for as the main menu.
        waitFor("back to login", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
        host.restart(); // the saved account shows on the next start
        waitFor("main menu", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
        chooseMenu("Entrada R\u00e1pida");
        waitFor("straight onto the map with the saved role", () -> onTheMapAs("Rapido"));
        loginElsewhere("quim");
        waitFor("kicked", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("back to login", () -> isTop("ConnectScreen"));
    }

    @Test
    public void aLostServerIsReconnected() throws Exception {
        servers.world.register("rosa", "secret1", "");
        servers.world.addRole("rosa", "Volta", 2, 1);
        login("rosa");
        waitFor("role list", () -> isTop("PaperScreen"));
        keys(-5);
        waitFor("role menu", () -> isTop("MenuList"));
        keys(-5);
        waitFor("on the map", () -> onTheMapAs("Volta"));
        // Drops every server connection, which brings up the loss dialog.
        servers.world.closeAll();
        waitFor("the loss dialog", () -> isTop("MessageBox"));
        keys(-6); // reconnect
        waitFor("on the map again", () -> onTheMapAs("Volta"));
        loginElsewhere("rosa");
        waitFor("kicked", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("back to login", () -> isTop("ConnectScreen"));
    }

    @Test
    public void exitAsksThenOpensTheExitPage() throws Exception {
        waitFor("main menu", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
        // At the main menu, -7 asks whether to exit.
        keys(-7);
        waitFor("the exit question", () -> isTop("MessageBox")
                && String.join("", (String[]) get(top(), "lines")).contains("Sair do jogo?"));
        keys(-6);
        // The host records each platform request, so the opened exit page shows up in that list.
        waitFor("the exit page opened", () -> host.platformRequests.toString().contains("/exit"));
        host.restart(); // a running game for the other tests
        waitFor("main menu", () -> isTop("ConnectScreen") && (Byte) get(top(), "state") == 2);
    }
}
