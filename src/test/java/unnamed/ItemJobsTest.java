package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Items and money: the bag, shops, the bank, the task list, the shortcut bar and
 * switching hero, as a new player reaches them from the map.
 */
public class ItemJobsTest extends GameTestBase {
    /**
     * Set once enterWorld has returned. Later tests in the same JVM reuse the logged-in "merchant"
     * role instead of registering the account again.
     */
    private static boolean entered;

    /**
     * The first call logs in, waits for the bag, closes the panels and walks off to a quiet tile.
     * Each call after that only closes panels.
     */
    private static void onMap() throws Exception {
        if (!entered) {
            enterWorld("merchant", "Mercador");
            entered = true;
            // Waiting for a bag entry shows that the bag list has reached the client before any
            // test reads counts from it.
            waitFor("the bag", () -> clientItem("Erva medicinal") != null);
            backToMap();
            walkAway();
        }
        backToMap(); // a box of the NPC next to the entry point may be open
    }

    /**
     * Out of reach of the NPC and the building next to the entry point (whose prompt takes the left
     * soft key) and of the monsters on the top row (which engage the player).
     */
    private static void walkAway() throws Exception {
        // Coordinates are pixels on a 16-pixel tile grid, so tile (5, 11) is pixel (80, 176). The
        // wait needs the exact pixel, not just the tile.
        call(call(type("WorldScreen"), "getInstance"), "moveTo", 5 * 16, 11 * 16);
        waitFor("walked away", () -> playerX() == 5 * 16 && playerY() == 11 * 16);
        Thread.sleep(500);
    }

    /**
     * The player's position comes from GameState's static cursor, in pixels, the same units moveTo
     * takes.
     */
    private static int playerX() {
        return (Integer) call(get(type("GameState"), "cursor"), "getX");
    }

    private static int playerY() {
        return (Integer) call(get(type("GameState"), "cursor"), "getY");
    }

    private static Object role() {
        return servers.world.account("merchant").roles.get(0);
    }

    /**
     * The role's items object holds the fields these tests check: bag, bank, guildStore, tasks and
     * shortcuts.
     */
    private static Object state() {
        return get(role(), "items");
    }

    /**
     * Calls go through reflection because the client's list class belongs to the emulator's class
     * loader.
     */
    private static int size(Object itemList) {
        return (Integer) call(itemList, "size");
    }

    /** The entry of a client list with this name, or null. */
    private static Object find(Object bag, String name) {
        // The scan returns the first entry whose name matches.
        for (int i = 0; i < size(bag); i++) {
            Object it = call(bag, "get", i);
            if (name.equals(get(it, "name"))) {
                return it;
            }
        }
        return null;
    }

    /** The stand-in's bag entry with this name, or null. */
    private static Object serverItem(String name) {
        for (Object it : (List<?>) get(state(), "bag")) {
            if (name.equals(get(it, "name"))) {
                return it;
            }
        }
        return null;
    }

    /** Hero menu (left soft key), entry index, then sub-menu entry index. */
    private static void heroMenu(int entry, int sub) throws Exception {
        // The left soft key opens the menu, each -2 moves one row down and -5 fires. For example,
        // heroMenu(9, 1) presses down nine times, fires, presses down once and fires again.
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < entry; i++) {
            keys(-2);
        }
        keys(-5);
        for (int i = 0; i < sub; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static int count(Object item) {
        // A missing entry counts as -1, so waits on a count can run while the item is absent
        // without a null check.
        return item == null ? -1 : ((Number) get(item, "count")).intValue();
    }

    private static int gold() {
        Object[] wallets = (Object[]) get(type("GameState"), "wallets");
        // The gold wallet is index 1; the tests compare this count with the role's money.
        return (Integer) get(wallets[1], "count");
    }

    @Test
    public void bagItemIsUsedThenAnotherDiscarded() throws Exception {
        onMap();
        int before = count(clientItem("Pocao de vida"));
        // Key '7' (55) opens the bag panel.
        keys(55);
        waitFor("bag panel", () -> isTop("ItemPanel"));
        cursorTo("Pocao de vida");
        keys(-5);
        waitFor("item actions", () -> isTop("OptionDialog"));
        keys(-5);
        // The server count is checked first; the client's copy follows from the server's reply.
        waitFor("used on the server", () -> count(serverItem("Pocao de vida")) == before - 1);
        waitFor("count in the bag", () -> count(clientItem("Pocao de vida")) == before - 1);
        backToMap();

        keys(55);
        waitFor("bag panel", () -> isTop("ItemPanel"));
        cursorTo("Erva medicinal");
        keys(-5);
        waitFor("item actions", () -> isTop("OptionDialog"));
        // -4 moves to the option after the first before the fire; here that option discards the
        // herb.
        keys(-4, -5);
        waitFor("discarded on the server", () -> serverItem("Erva medicinal") == null);
        waitFor("gone from the bag", () -> clientItem("Erva medicinal") == null);
        backToMap();
    }

    /** A gear item in the bag (the character's, not the shop's): its heading and actions; "descartar" discards it. */
    @Test
    public void gearItemInTheBagShowsItsActionsAndIsDiscarded() throws Exception {
        onMap();
        keys(55);
        waitFor("bag panel", () -> isTop("ItemPanel"));
        cursorTo("Elmo de couro");
        keys(-5);
        waitFor("item actions", () -> isTop("OptionDialog"));
        // "descartar" is the first option, so the single fire that follows discards the helmet.
        assertEquals("descartar", get(((Object[]) get(top(), "options"))[0], "name"));
        keys(-5);
        waitFor("gone from the bag", () -> clientItem("Elmo de couro") == null);
        backToMap();
    }

    /** The bag's tabs sort the items (supplies, the task letter) and '9' lists the props. */
    @Test
    public void bagTabsAndThePropsListSortTheItems() throws Exception {
        onMap();
        keys(55);
        waitFor("bag panel", () -> isTop("ItemPanel"));
        // -4 switches the bag to its next tab. Tab 1 holds supplies and excludes the sword, and
        // tab 3 holds the task letter.
        keys(-4);
        waitFor("acessorios", () -> (Integer) get(top(), "tab") == 1);
        Object[] tabs = (Object[]) get(top(), "tabs");
        assertNotNull(find(get(tabs[1], "provider"), "Erva medicinal"));
        assertNull(find(get(tabs[1], "provider"), "Espada curta"));
        assertNotNull(find(get(tabs[3], "provider"), "Carta do anciao"));
        backToMap();
        // Key '9' (57) opens the props list, a MailScreen in mode 12. It lists the potion but not
        // the letter.
        keys(57);
        waitFor("props list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 12);
        Object props = get(get(top(), "list"), "provider");
        assertNotNull(find(props, "Pocao de vida"));
        assertNull(find(props, "Carta do anciao"));
        backToMap();
    }

    @Test
    public void shopSellsForGoldAndRefusesWhenShort() throws Exception {
        onMap();
        int potions = count(serverItem("Pocao de vida"));
        set(role(), "money", 10); // the gold went elsewhere: the purchase is refused
        openGoods();
        keys(-5);
        waitFor("refusal box", () -> isTop("MessageBox"));
        assertEquals(10, get(role(), "money"));
        assertEquals(potions, count(serverItem("Pocao de vida")));
        backToMap();

        set(role(), "money", 1000);
        openGoods();
        keys(-5);
        // One potion costs 20 here: 1000 - 20 = 980, and the bag gains exactly one.
        waitFor("paid", () -> (Integer) get(role(), "money") == 980);
        waitFor("wallet shown", () -> gold() == 980);
        assertEquals(potions + 1, count(serverItem("Pocao de vida")));
        waitFor("bought item in the bag", () -> count(clientItem("Pocao de vida")) == potions + 1);
        backToMap();
    }

    @Test
    public void bagItemIsSoldForTheOfferedGold() throws Exception {
        onMap();
        int gold = (Integer) get(role(), "money");
        openShop("Vender itens");
        waitFor("buyer's menu", () -> isTop("MessageBox"));
        keys(-5);
        waitFor("sell panel", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 6);
        Object panel = top();
        cursorTo("Espada curta");
        keys(-5);
        waitFor("offer", () -> isTop("MessageBox"));
        keys(-5);
        waitFor("sold on the server", () -> serverItem("Espada curta") == null);
        // The sword sells for 75, credited on the server and then shown in the wallet.
        assertEquals(gold + 75, get(role(), "money"));
        waitFor("wallet shown", () -> gold() == gold + 75);
        waitFor("gone from the bag", () -> clientItem("Espada curta") == null);
        // The sell panel keeps its own filtered lists, so removal from the bag alone is not
        // enough; both lists are checked.
        waitFor("gone from the sell panel", () -> find(get(panel, "filterAll"), "Espada curta") == null
                && find(get(panel, "filterEquip"), "Espada curta") == null);
        backToMap();
    }

    /** Hero menu "Loja", its gold shops' list, then the shop with this name. */
    private static void openShop(String name) throws Exception {
        // Entry 9 of the hero menu is "Loja", and sub-entry 0 is the list of gold shops (ItemPanel
        // mode 3).
        heroMenu(9, 0);
        waitFor("shop list", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 3);
        cursorTo(name);
        keys(-5);
    }

    private static void openGoods() throws Exception {
        // Sub-entry 1 lists the goods shops. The first is fired, opening its goods (mode 4) with
        // the cursor on the item the next fire buys.
        heroMenu(9, 1);
        waitFor("shop list", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 3);
        keys(-5);
        waitFor("goods", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 4);
    }

    @Test
    public void bankTakesDepositsAndWithdrawalsWithinWalletAndBalance() throws Exception {
        onMap();
        int bank = (Integer) get(state(), "bank");
        openShop("Banco");
        waitFor("bank", () -> isTop("BankScreen"));
        // the gold went elsewhere meanwhile: a deposit the client still allows is refused
        set(role(), "money", 10);
        // Typing '3', '0' and fire asks to deposit 30 while the server's money is only 10, so the
        // request is refused and both values stay as they were.
        keys(51, 48, -5);
        waitFor("refusal", () -> !isTop("BankScreen"));
        waitFor("bank on top", () -> isTop("BankScreen"));
        assertEquals(bank, get(state(), "bank"));
        assertEquals(10, get(role(), "money"));

        set(role(), "money", 1000);
        // Deposit 50: the bank gains 50 and money drops from 1000 to 950.
        keys(53, 48, -5);
        waitFor("deposited", () -> (Integer) get(state(), "bank") == bank + 50);
        assertEquals(950, get(role(), "money"));
        waitFor("balance shown", () -> (Integer) get(call(type("BankScreen"), "getInstance"), "balance") == bank + 50);
        waitFor("bank on top", () -> isTop("BankScreen"));
        // -2 moves to the withdrawal row, then '2', '0' withdraws 20. The bank ends at +30 and
        // money at 950 + 20 = 970.
        keys(-2, 50, 48, -5);
        waitFor("withdrawn", () -> (Integer) get(state(), "bank") == bank + 30);
        assertEquals(970, get(role(), "money"));
        waitFor("wallet shown", () -> gold() == 970);
        backToMap();
        // the guild store, the same screen after the bank's withdrawal row, takes a deposit
        int store = (Integer) get(state(), "guildStore");
        openShop("Cofre da guilda");
        waitFor("guild store", () -> isTop("BankScreen"));
        // Typing '1', '0' stores 10 in the guild store.
        keys(49, 48, -5);
        waitFor("stored", () -> (Integer) get(state(), "guildStore") == store + 10);
        backToMap();
    }

    @Test
    public void taskListRoutesThePlayerAndGivesTheTaskUp() throws Exception {
        onMap();
        // the right soft key lists the recommended activities (7255); the training spot's route leads to the second map
        keys(-7);
        waitFor("recommended list", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 17);
        keys(-5);
        waitFor("its options", () -> isTop("OptionDialog"));
        keys(-5);
        // Map 2, tile (3, 12), is pixel (48, 192).
        waitFor("walking to the training spot", () -> isTop("WorldScreen") && clientMap() == 2
                && playerX() == 3 * 16 && playerY() == 12 * 16);

        // the task's route leads back to the first map (1030 -> 1032)
        keys(51);
        waitFor("task list", () -> isTop("TaskListScreen"));
        keys(-5);
        waitFor("routes", () -> isTop("MessageBox"));
        keys(-5);
        // Map 1, tile (12, 9), is pixel (96, 144).
        waitFor("walking to the task", () -> isTop("WorldScreen") && clientMap() == 1
                && playerX() == 12 * 16 && playerY() == 9 * 16);

        keys(51);
        waitFor("task list", () -> isTop("TaskListScreen"));
        keys(-5);
        waitFor("routes", () -> isTop("MessageBox"));
        // The second routes option leads to the give-up confirmation.
        keys(-2, -5);
        waitFor("give-up confirm", () -> isTop("MessageBox"));
        keys(-5);
        waitFor("given up on the server", () -> ((List<?>) get(state(), "tasks")).isEmpty());
        backToMap();
        keys(51);
        waitFor("empty task list", () -> isTop("TaskListScreen"));
        // With the task given up, the client's buffList is also empty.
        assertEquals(0, size(get(type("GameState"), "buffList")));
        backToMap();
    }

    private static long clientMap() {
        // mapId is a boxed Long field of the tile map.
        return (Long) get(get(type("WorldScreen"), "tileMap"), "mapId");
    }

    @Test
    public void shortcutBindingIsSavedAndHeroSwitchReturnsToTheRoles() throws Exception {
        onMap();
        // Entry 11, sub-entry 1 opens the shortcut bar. The -2 and fire below pick the second
        // action on slot 0, which binds an entry there.
        heroMenu(11, 1);
        waitFor("shortcut bar", () -> isTop("ShortcutPanel"));
        keys(-5);
        waitFor("entry actions", () -> isTop("MessageBox"));
        keys(-2, -5);
        waitFor("bound", () -> isTop("ShortcutPanel"));
        Object bound = ((Object[]) get(type("ShortcutPanel"), "boundItems"))[0];
        assertTrue(bound != null);
        // Closing the bar sends the bindings. The server stores ids as int, so the long id is
        // narrowed before comparing.
        keys(-7);
        long id = (Long) get(bound, "id");
        waitFor("bindings saved", () -> ((int[]) get(state(), "shortcuts"))[0] == (int) id);

        // Sub-entry 0 lists the roles. Two fires choose the role and enter the world again.
        heroMenu(11, 0);
        waitFor("role list", () -> isTop("PaperScreen"));
        keys(-5);
        keys(-5);
        waitFor("the map again", () -> isTop("WorldScreen") && get(get(type("WorldScreen"), "tileMap"), "loading") == Boolean.FALSE);
        // The binding must survive the switch on both the server and the client.
        assertEquals(id, (long) ((int[]) get(state(), "shortcuts"))[0]);
        Object again = ((Object[]) get(type("ShortcutPanel"), "boundItems"))[0];
        assertEquals(id, get(again, "id"));
        walkAway(); // back at the entry point, next to the NPC
        backToMap();
    }

    @Test
    public void lifeShortcutUsesAPotionInBattle() throws Exception {
        onMap();
        Object[] bar = (Object[]) get(type("ShortcutPanel"), "boundItems");
        int slot = -1;
        for (int i = 0; i < bar.length; i++) {
            // Id -1 marks the life entry. The loop keeps the last match.
            if (bar[i] != null && (Long) get(bar[i], "id") == -1L) {
                slot = i; // the life entry (bound to key 6 for a new role, or where the player put it)
            }
        }
        assertTrue(slot >= 0);
        int potions = count(serverItem("Pocao de vida"));
        assertTrue(potions > 0);
        Object battle = get(role(), "battle");
        call(call(type("WorldScreen"), "getInstance"), "moveTo", (Integer) get(battle, "monsterX"), (Integer) get(battle, "monsterY") + 16);
        waitFor("the battle", () -> get(call(type("WorldScreen"), "getInstance"), "subScreen") != null
                && (Integer) get(get(call(type("WorldScreen"), "getInstance"), "subScreen"), "state") == 1);
        // Slot 0 is key '1' (49), so slot 5 would be key '6' (54).
        keys(49 + slot);
        waitFor("potion used on the server", () -> count(serverItem("Pocao de vida")) == potions - 1);
        // the monster's answer, then flee (-2) back to the map
        waitFor("the player's turn", () -> (Integer) get(get(call(type("WorldScreen"), "getInstance"), "subScreen"), "state") == 1);
        keys(-2);
        waitFor("the map again", () -> get(call(type("WorldScreen"), "getInstance"), "subScreen") == null && isTop("WorldScreen")
                && (Integer) get(type("WorldScreen"), "currentState") == 2);
        walkAway();
    }
}
