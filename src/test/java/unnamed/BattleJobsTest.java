package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Fight a battle: engage the map's monster, the turns, the result, back to the map. */
public class BattleJobsTest extends GameTestBase {
    private static boolean entered;

    private static Object role() throws Exception {
        if (!entered) {
            enterWorld("fighter", "Guerra");
            entered = true;
        }
        return servers.world.account("fighter").roles.get(0);
    }

    private static Object battleState(Object role) {
        return get(role, "battle");
    }

    private static Object battleScreen() {
        return get(call(type("WorldScreen"), "getInstance"), "subScreen");
    }

    private static int playerX() {
        return (Integer) call(get(type("GameState"), "cursor"), "getX");
    }

    private static int playerY() {
        return (Integer) call(get(type("GameState"), "cursor"), "getY");
    }

    /** Holds a direction key until a wall stops the player or it is near x (map pixels). */
    private static void walk(int key, int x) throws Exception {
        host.display().keyPressed(key);
        try {
            int still = 0;
            long end = System.currentTimeMillis() + 30000;
            while (Math.abs(playerX() - x) > 60 && still < 5) {
                assertTrue("walking", System.currentTimeMillis() < end);
                int px = playerX();
                int py = playerY();
                Thread.sleep(100);
                still = px == playerX() && py == playerY() ? still + 1 : 0;
            }
        } finally {
            host.display().keyReleased(key);
        }
        Thread.sleep(250);
    }

    /**
     * Walks up to the top row and along it towards the monster, then the last steps one short press
     * at a time (a key still held when the battle opens would choose a battle action).
     */
    private static void engage(Object role) throws Exception {
        int mx = (Integer) get(battleState(role), "monsterX");
        walk(-1, -1000);
        int dir = mx > playerX() ? -4 : -3;
        walk(dir, mx);
        long end = System.currentTimeMillis() + 15000;
        // up as well, in case a frame lost the walk to the top row
        for (int i = 0; battleScreen() == null; i++) {
            assertTrue("stepping to the monster", System.currentTimeMillis() < end);
            int key = i % 3 == 2 ? -1 : dir;
            host.display().keyPressed(key);
            Thread.sleep(120);
            host.display().keyReleased(key);
            Thread.sleep(400);
        }
        waitFor("the battle", () -> battleScreen() != null && (Integer) get(battleScreen(), "state") == 1);
    }

    /** Waits for the map, the server's close of the battle (3614) and its monster shown where it now is. */
    private static void backOnMap(Object st) throws Exception {
        waitFor("the map again", () -> battleScreen() == null && isTop("WorldScreen")
                && (Integer) get(type("WorldScreen"), "currentState") == 2 && get(st, "fight") == null);
        waitFor("the monster at its place", () -> {
            Object seen = call(call(type("WorldScreen"), "getInstance"), "findObject", (byte) 3, get(get(st, "monster"), "id"));
            return seen != null && call(seen, "getX").equals(get(st, "monsterX"));
        });
    }

    @Test
    public void attackingTheMonsterWinsTheBattle() throws Exception {
        Object role = role();
        Object st = battleState(role);
        int kills = (Integer) get(st, "kills");
        Object monster = get(st, "monster");
        set(role, "hp", get(role, "maxHp")); // whatever earlier tests left (the stand-in's state; 3600 carries it)
        int level = (Integer) get(role, "level");
        engage(role);
        while ((Integer) get(monster, "hp") > 0) {
            int left = (Integer) get(monster, "hp");
            keys(-1);
            waitFor("the hit", () -> (Integer) get(monster, "hp") < left);
            if ((Integer) get(monster, "hp") > 0) {
                myTurn();
            }
        }
        backOnMap(st);
        assertEquals(kills + 1, get(st, "kills"));
        assertEquals(0, get(monster, "hp"));
        int hp = (Integer) get(role, "hp");
        assertEquals("a monster of the role's level is a level's exp", level + 1, get(role, "level"));
        assertEquals(hp, get(type("GameState"), "hp"));
        Object screen = call(type("WorldScreen"), "getInstance");
        assertNull(call(screen, "findObject", (byte) 3, get(monster, "id")));
    }

    /** The battle's result text the client shows. */
    private static String resultText() {
        return String.join(" ", (String[]) get(type("WorldScreen"), "loadingLines"));
    }

    /** Waits for the player's turn (state 1 of the battle screen) while the battle runs. */
    private static void myTurn() throws Exception {
        waitFor("the player's turn", () -> (Integer) get(battleScreen(), "state") == 1);
    }

    @Test
    public void autoFightsOnItsOwnUntilTurnedOffAndFleeingLeavesTheMonster() throws Exception {
        Object role = role();
        Object st = battleState(role);
        Object monster = get(st, "monster");
        int home = (Integer) get(st, "monsterX");
        engage(role);
        int hp = (Integer) get(role, "hp");
        int monsterHp = (Integer) get(monster, "hp");
        keys(-7);
        waitFor("an auto round", () -> (Integer) get(monster, "hp") < monsterHp);
        keys(-7);
        myTurn();
        assertEquals(Boolean.FALSE, get(type("GameState"), "isPaused"));
        int hpBeforeFlee = (Integer) get(role, "hp");
        assertTrue(hpBeforeFlee < hp);
        keys(-2);
        backOnMap(st);
        assertEquals(monster, get(st, "monster"));
        assertTrue((Integer) get(monster, "hp") > 0);
        assertEquals(hpBeforeFlee, get(role, "hp"));
        assertEquals(hpBeforeFlee, get(type("GameState"), "hp"));
        assertTrue("the monster went off to its other home (backOnMap: the client shows it there)",
                (Integer) get(st, "monsterX") != home);
    }

    @Test
    public void aWeakenedMonsterIsCaptured() throws Exception {
        Object role = role();
        Object st = battleState(role);
        Object monster = get(st, "monster");
        set(monster, "hp", (Integer) get(monster, "maxHp") / 2); // weakened, whatever earlier tests did to it
        set(role, "exp", (Integer) get(role, "maxExp") - 1); // the capture's exp passes the threshold
        int level = ((Number) get(type("GameState"), "level")).intValue();
        engage(role);
        keys(-5);
        backOnMap(st);
        assertTrue(resultText(), resultText().contains("capturado"));
        waitFor("a level up (3006)", () -> ((Number) get(type("GameState"), "level")).intValue() == level + 1);
        waitFor("the level-up notice (its effect runs, /lvup/0.aef)",
                () -> (Integer) get(get(type("GameState"), "cursor"), "messageTimer") > 0);
        assertNull(call(call(type("WorldScreen"), "getInstance"), "findObject", (byte) 3, get(monster, "id")));
    }

    @Test
    public void aRoleBeatenToZeroLosesTheBattle() throws Exception {
        Object role = role();
        Object st = battleState(role);
        Object monster = get(st, "monster");
        // worn down by earlier fights, against a fresh monster (the stand-in's state; 3600 carries it)
        set(role, "hp", 5);
        set(monster, "hp", get(monster, "maxHp"));
        engage(role);
        keys(-1);
        backOnMap(st);
        assertTrue(resultText(), resultText().contains("derrotado"));
        assertEquals(get(role, "hp"), get(type("GameState"), "hp"));
        assertNotNull(call(call(type("WorldScreen"), "getInstance"), "findObject", (byte) 3, get(monster, "id")));
    }

    @Test
    public void theItemMenuListsThePotionsAndOneHeals() throws Exception {
        Object role = role();
        Object st = battleState(role);
        engage(role);
        int potions = ((Number) get(clientItem("Pocao de vida"), "count")).intValue();
        keys(-4); // the item slot
        waitFor("the item menu", () -> (Integer) get(battleScreen(), "state") == 6);
        Object[] choices = (Object[]) get(battleScreen(), "itemChoices");
        assertEquals("Pocao de vidaX" + potions, get(choices[0], "name"));
        keys(-5);
        waitFor("a potion used up", () -> ((Number) get(clientItem("Pocao de vida"), "count")).intValue() == potions - 1);
        myTurn();
        keys(-2);
        backOnMap(st);
    }

    @Test
    public void theSkillMenuListsTheRolesSkillAndUsingItCostsMpAndHurts() throws Exception {
        Object role = role();
        Object st = battleState(role);
        Object monster = get(st, "monster");
        set(role, "hp", get(role, "maxHp"));
        set(role, "mp", get(role, "maxMp"));
        set(monster, "hp", get(monster, "maxHp")); // one skill (twice an attack below level 4) does not fell it
        engage(role);
        int mp = (Integer) get(role, "mp");
        int monsterHp = (Integer) get(monster, "hp");
        keys(-3); // the skill slot
        waitFor("the skill menu", () -> (Integer) get(battleScreen(), "state") == 7);
        Object[] options = (Object[]) get(get(battleScreen(), "skillMenu"), "options");
        assertEquals(1, options.length); // the active skill; the passive one is not offered
        assertEquals("Golpe forteLV1", get(options[0], "name"));
        keys(-5);
        waitFor("the skill's hit", () -> (Integer) get(monster, "hp") < monsterHp);
        myTurn();
        assertEquals(mp - 10, get(role, "mp"));
        assertEquals(mp - 10, get(get(battleScreen(), "playerUnit"), "mp"));
        Object skill = call(get(type("GameState"), "skills"), "get", 0);
        assertEquals(2, get(skill, "cooldown")); // sent back by the skill's id
        keys(-2);
        backOnMap(st);
    }
}
