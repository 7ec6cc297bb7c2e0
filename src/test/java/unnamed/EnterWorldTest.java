package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Log in, choose the server, create a role and enter the world. */
public class EnterWorldTest extends GameTestBase {

    @Test
    public void newPlayerCreatesARoleAndStandsOnTheMap() throws Exception {
        enterWorld("walker", "Heroi");
        Object role = servers.world.account("walker").roles.get(0);
        assertEquals("Heroi", get(role, "name"));
        Object player = get(type("GameState"), "cursor");
        assertEquals(call(type("GameState"), "getServerTime"), get(role, "id"));
        assertEquals(get(role, "x"), call(player, "getX"));
    }
}
