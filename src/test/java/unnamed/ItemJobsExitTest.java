package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Exit from the game (hero menu "sair"): it ends the MIDlet, so it runs in its own JVM. */
public class ItemJobsExitTest extends GameTestBase {

    @Test
    public void exitFromTheHeroMenuEndsTheGameAndItsSession() throws Exception {
        enterWorld("leaver", "Viajante");
        for (int i = 0; i < 6 && !isTop("WorldScreen"); i++) {
            keys(-7); // a box of the NPC next to the entry point may be open
        }
        // out of reach of the NPC next to the entry point, whose prompt takes the left soft key
        call(call(type("WorldScreen"), "getInstance"), "moveTo", 4 * 16, 3 * 16);
        waitFor("walked away", () -> (Integer) call(get(type("GameState"), "cursor"), "getX") <= 5 * 16);
        Thread.sleep(500);
        waitFor("online", () -> !((java.util.List<?>) get(servers.world, "online")).isEmpty());
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < 12; i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("exit confirm", () -> isTop("MessageBox"));
        Object confirm = top();
        Object game = canvas();
        keys(-5);
        // the front end gave an exit page: its prompt offers it (left) or a plain exit (right)
        waitFor("exit prompt", () -> isTop("MessageBox") && top() != confirm);
        keys(-7);
        waitFor("game loop stopped", () -> !(Boolean) get(game, "running"));
        waitFor("session closed on the server", () -> ((java.util.List<?>) get(servers.world, "online")).isEmpty());
        assertFalse((Boolean) get(game, "running"));
    }
}
