package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Talk to the NPC and the building, and the server-driven boxes, menus and forms. */
public class NpcJobsTest extends GameTestBase {
    private static final long NPC = 900001;
    private static final long BUILDING = 900002;
    /**
     * Static, so it outlives the new instance JUnit makes for each test: the world is entered only
     * on the first onMap of the class.
     */
    private static boolean entered;

    private static void onMap() throws Exception {
        if (!entered) {
            enterWorld("talker", "Viajante");
            entered = true;
        }
        // Runs on every call, not just after entry, so a test never starts while a box still
        // covers the map.
        waitFor("the map on top", () -> isTop("WorldScreen"));
    }

    private static Object role() {
        return servers.world.account("talker").roles.get(0);
    }

    private static Object npcState() {
        return get(role(), "npc");
    }

    private static boolean selected(long id) {
        Object o = get(type("WorldScreen"), "selectedObject");
        return o != null && (Long) call(o, "getId") == id;
    }

    /** Holds down (for the building) or up (for the NPC) until the object is selected, then talks. */
    private static void talkTo(long id) throws Exception {
        if (!selected(id)) {
            // The key is held only when the object is not selected yet: -2 for the building, -1
            // for any other id; the hold ends once selected turns true, and a 300 ms pause
            // follows.
            holdUntil(id == BUILDING ? -2 : -1, "the prompt of " + id, () -> selected(id));
            Thread.sleep(300);
        }
        waitFor("the prompt of " + id, () -> selected(id));
        // After a talk the prompt is down (mode 0) while the object stays selected: 5 raises it.
        if ((Byte) get(call(type("WorldScreen"), "getInstance"), "mode") != 3) {
            keys(-5);
        }
        // This press opens the menu; the wait needs options to be set, which tells the menu apart
        // from a box of plain lines.
        keys(-5);
        waitFor("the menu of " + id, () -> isTop("MessageBox") && get(top(), "options") != null);
    }

    /** Talks to the building and opens the "Guarda" group of its menu (its first row after the talk). */
    private static void guardMenu() throws Exception {
        talkTo(BUILDING);
        choose(1);
        waitFor("the guard's menu", () -> isTop("MessageBox") && "Guarda".equals(get(top(), "title")));
    }

    /** Moves the menu focus down n rows and chooses that option. */
    private static void choose(int row) throws Exception {
        // choose(0) presses no move key and takes the focused first row; choose(3) moves down
        // three rows to the fourth.
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static String text() {
        String[] lines = (String[]) get(top(), "lines");
        // A box without lines gives an empty text that holds no non-empty part, so waitBox keeps
        // waiting.
        return lines == null ? "" : String.join(" ", lines);
    }

    private static void waitBox(String what, String part) throws Exception {
        waitFor(what, () -> isTop("MessageBox") && text().contains(part));
    }

    static void backToMap() throws Exception {
        // At most five presses of -7, stopping as soon as the map is on top; the wait below still
        // has to see the map.
        for (int i = 0; i < 5 && !isTop("WorldScreen"); i++) {
            keys(-7);
        }
        waitFor("the map", () -> isTop("WorldScreen"));
    }

    @Test
    public void talkingToTheNpcShowsItsMenuAndItsTalk() throws Exception {
        onMap();
        talkTo(NPC);
        Object[] options = (Object[]) get(top(), "options");
        // These nine rows are the ones the tests pick with choose(0) through choose(8).
        assertEquals(9, options.length);
        assertEquals("1.Conversar", get(options[0], "name"));
        assertEquals("Ancia Lia", get(top(), "title"));
        choose(0);
        waitBox("the talk", "Viajante");
        // The talk quotes the server's donation counter, so the expected text is built from the
        // live npc state.
        assertTrue(text().contains("Ja doou " + get(npcState(), "donated")));
        backToMap();
    }

    @Test
    public void theNumberBoxSendsTheDonationAndTheCoinsGo() throws Exception {
        onMap();
        int money = (Integer) get(role(), "money");
        int donated = (Integer) get(npcState(), "donated");
        talkTo(NPC);
        choose(1);
        waitFor("the number box", () -> isTop("NumberInputDialog"));
        // Types 2, 5 and 0, the amount 250 that the thanks text "Doou 250" then confirms.
        keys(50, 53, 48);
        keys(-5);
        waitBox("the thanks", "Doou 250");
        // For example, with 1000 coins before, the role keeps 750 and the box says "Restam 750".
        assertEquals(money - 250, get(role(), "money"));
        assertEquals(donated + 250, get(npcState(), "donated"));
        assertTrue(text().contains("Restam " + (money - 250)));
        backToMap();
    }

    @Test
    public void theProtectionFormSendsTheQuestionAndTheAnswer() throws Exception {
        onMap();
        talkTo(NPC);
        choose(2);
        waitFor("the form", () -> isTop("InputForm"));
        Form form = (Form) host.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(2, true);
        host.fill("Lisboa");
        host.command("determinar");
        waitBox("the answer", "Pergunta 3 guardada");
        // The server keeps the index 2 picked in the ChoiceGroup, while the box shows it as
        // question 3.
        assertEquals(2, get(npcState(), "question"));
        assertEquals("Lisboa", get(servers.world.account("talker"), "answer")); // what the front end's recover checks
        backToMap();
    }

    @Test
    public void theChoiceBoxSendsTheChosenTag() throws Exception {
        onMap();
        talkTo(NPC);
        choose(3);
        // The check for exactly two options tells this box apart from the nine-row NPC menu, which
        // also has options.
        waitFor("the choice box", () -> isTop("MessageBox") && get(top(), "options") != null
                && ((Object[]) get(top(), "options")).length == 2);
        assertEquals("2.Montanha", get(((Object[]) get(top(), "options"))[1], "name"));
        choose(1);
        waitBox("the road", "montanha");
        assertEquals("montanha", get(npcState(), "road"));
        backToMap();
    }

    @Test
    public void confirmingTheBlessingHeals() throws Exception {
        onMap();
        set(role(), "hp", 10);
        set(type("GameState"), "hp", 10); // the bar low, as after a battle
        talkTo(NPC);
        choose(4);
        waitBox("the question", "bencao");
        keys(-5);
        waitBox("the blessing", "Recebeu a bencao");
        // The server's hp is full as soon as the notice shows, but the client's GameState hp is
        // only polled for below, since it can reach full after the notice.
        assertEquals(get(role(), "maxHp"), get(role(), "hp"));
        waitFor("the bar full (3035)", () -> get(role(), "maxHp").equals(get(type("GameState"), "hp")));
        backToMap();
    }

    @Test
    public void theElderGivesATaskThatJoinsTheTaskList() throws Exception {
        onMap();
        talkTo(NPC);
        choose(5);
        waitBox("the task accepted", "Tarefa aceita");
        backToMap();
        // From the map the 51 key opens the task list.
        keys(51);
        waitFor("task list", () -> isTop("TaskListScreen"));
        Object tasks = get(type("GameState"), "buffList");
        boolean listed = false;
        for (int i = 0; i < (Integer) call(tasks, "size"); i++) {
            listed |= "Explorar o campo".equals(get(call(tasks, "get", i), "name"));
        }
        assertTrue(listed);
        backToMap();
    }

    @Test
    public void aLentLanternIsReturnedAfterTheConfirmation() throws Exception {
        onMap();
        guardMenu();
        choose(1);
        waitBox("the lantern", "lanterna");
        // A lent lantern has an id of 0 or more; -1 below means none is lent.
        long lantern = (Long) get(npcState(), "lantern");
        assertTrue(lantern >= 0);
        backToMap();
        guardMenu();
        choose(2);
        waitBox("the question", "Devolver a lanterna " + lantern);
        keys(-5);
        waitBox("the notice", "Lanterna devolvida");
        assertEquals(-1L, get(npcState(), "lantern"));
        backToMap();
        guardMenu();
        // A second return, with no lantern lent, gets the refusal instead of the question.
        choose(2);
        waitBox("the refusal", "Nao tem lanterna");
        backToMap();
    }

    @Test
    public void theDuelAndPatrolConfirmationsReachTheServer() throws Exception {
        onMap();
        // Read before the duel, so the check holds whatever earlier tests did to the counter.
        int duels = (Integer) get(npcState(), "duels");
        guardMenu();
        choose(3);
        waitBox("the duel question", "Lutar?");
        keys(-5);
        waitBox("the duel notice", "Venceu o guarda");
        assertEquals(duels + 1, get(npcState(), "duels"));
        backToMap();
        guardMenu();
        choose(4);
        waitBox("the patrol question", "patrulha");
        keys(-5);
        // Polled rather than asserted, since the server may set the flag after the key press
        // returns.
        waitFor("the server hears it", () -> (Boolean) get(npcState(), "patrol"));
        waitFor("the bar message", () -> barHas("leftMessages", "Entrou na patrulha."));
        backToMap();
    }

    @Test
    public void aNoticeIsShownInABoxAndOnTheBar() throws Exception {
        onMap();
        guardMenu();
        choose(0);
        waitBox("the notice", "do quartel");
        backToMap();
        waitFor("the bar message", () -> barHas("rightMessages", "Novo aviso"));
    }

    private static int count(Object item) {
        // A missing item counts as 0, so a bag with no potions left gives 0 instead of failing.
        return item == null ? 0 : ((Number) get(item, "count")).intValue();
    }

    /** Waits for the ItemPanel of this mode and moves its cursor to the row whose name starts with this text. */
    private static Object rowTo(int mode, String name) throws Exception {
        waitFor("the panel of mode " + mode, () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == mode);
        Object panel = top();
        Object list = ((Object[]) get(panel, "tabs"))[(Integer) get(panel, "tab")];
        // Tries the first ten rows, pressing -2 after each miss; a name not met by then fails the
        // test.
        for (int i = 0; i < 10; i++) {
            Object sel = call(list, "getSelectedItem");
            if (sel != null && String.valueOf(get(sel, "name")).startsWith(name)) {
                return sel;
            }
            keys(-2);
        }
        throw new AssertionError("no row " + name);
    }

    private static int stallUsed() {
        return (Byte) get(type("ItemPanel"), "stallUsed");
    }

    /** "Montar barraca" (6015): the stall's bag panel; a potion row, 2 at 12 each (6004). */
    private static void putUpTwoPotions() throws Exception {
        talkTo(NPC);
        choose(6);
        rowTo(10, "Pocao de vida");
        keys(-5);
        waitFor("count and price", () -> isTop("NumberInputDialog"));
        // 2 for the count, -2 to the price field, 1 and 2 for the price 12, then -6 to confirm, as
        // the text "2 Pocao de vida por 12" shows.
        keys(50, -2, 49, 50, -6);
        waitBox("on the stall", "A venda: 2 Pocao de vida por 12");
    }

    @Test
    public void aBagItemGoesUpOnTheStall() throws Exception {
        onMap();
        int potions = count(clientItem("Pocao de vida"));
        // The server's goods count before; afterwards the client's stallUsed must be one more, one
        // row holding both potions.
        int used = ((java.util.List<?>) get(get(role(), "stall"), "goods")).size();
        putUpTwoPotions();
        assertEquals(used + 1, stallUsed());
        assertEquals(potions - 2, count(clientItem("Pocao de vida")));
        keys(-5);
        waitFor("the stall panel", () -> isTop("ItemPanel"));
        assertEquals(5, ((Byte) get(type("ItemPanel"), "stallCapacity")).intValue());
        shot("stall");
        backToMap();
    }

    /** "Minha barraca" (6006): the own goods; a row goes back to the bag (6005) and leaves the list. */
    @Test
    public void aGoodOfTheOwnStallGoesBackToTheBag() throws Exception {
        onMap();
        // Puts two potions up first when the stall is empty, so there is a row to take back
        // whatever ran before.
        if (((java.util.List<?>) get(get(role(), "stall"), "goods")).isEmpty()) {
            putUpTwoPotions();
            backToMap();
        }
        talkTo(NPC);
        choose(7);
        Object good = rowTo(18, "Pocao de vida");
        Object panel = top();
        int used = stallUsed();
        int potions = count(clientItem("Pocao de vida"));
        // The row's whole count goes back: a row of 2 gives "Retirou 2 Pocao de vida" and the bag
        // gains 2.
        int back = count(good);
        keys(-5);
        waitBox("taken back", "Retirou " + back + " Pocao de vida");
        assertEquals(used - 1, stallUsed());
        waitFor("back in the bag", () -> count(clientItem("Pocao de vida")) == potions + back);
        assertTrue(!(Boolean) call(get(panel, "filterUnused"), "contains", good));
        backToMap();
    }

    /** "Mercado" (6014): a category (6013 lists the stalls), the rival's stall (6007), one potion bought. */
    @Test
    public void aPotionIsBoughtFromAStallOfTheMarket() throws Exception {
        onMap();
        int potions = count(clientItem("Pocao de vida"));
        talkTo(NPC);
        choose(8);
        // Each -5 opens the next panel: the "Pocoes" row, then the "Sombra" stall, then its potion
        // row.
        rowTo(11, "Pocoes");
        keys(-5);
        rowTo(19, "Sombra");
        keys(-5);
        Object good = rowTo(20, "Pocao de vida");
        Object panel = top();
        int balance = (Integer) get(panel, "petBalance");
        int price = (Integer) get(good, "price");
        keys(-5);
        waitFor("the count", () -> isTop("NumberInputDialog"));
        keys(-6);
        waitFor("bought", () -> (Integer) get(panel, "petBalance") == balance - price);
        // The panel balance follows the server's money: 500 with a price of 12 leaves 488 on both.
        assertEquals(get(role(), "money"), balance - price);
        waitFor("in the bag", () -> count(clientItem("Pocao de vida")) == potions + 1);
        shot("market-stall");
        backToMap();
    }

    private static boolean barHas(String bar, String text) {
        Object list = get(canvas(), bar);
        if (list == null) {
            return false;
        }
        // Matches by prefix of each entry's name, over an array copy of the bar's list.
        for (Object o : (Object[]) call(list, "toArray")) {
            if (String.valueOf(get(o, "name")).startsWith(text)) {
                return true;
            }
        }
        return false;
    }
}
