package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Jobs reached through the building's server menu options that carry a code the client handles
 * itself (GameCanvas.handleCommand): found a guild (40170 -> 7424 -> form -> 7402), the guild
 * ranking (40172 -> 7413, a row -> 7410) and contribution (40160 -> 7418) lists, and pet fusion
 * (40199 opens the client's fusion panel -> 9015 -> 9017).
 */
public class MenuCodeJobsTest extends GameTestBase {
    private static final long BUILDING = 900002;
    private static boolean entered;

    private static void onMap() throws Exception {
        if (!entered) {
            enterWorld("menus", "Mensageiro");
            entered = true;
        }
        backToMap();
    }

    private static Object role() {
        return servers.world.account("menus").roles.get(0);
    }

    private static boolean selected(long id) {
        Object o = get(type("WorldScreen"), "selectedObject");
        return o != null && (Long) call(o, "getId") == id;
    }

    /** Holds down until the building is selected, then talks to it and opens this group of its menu. */
    private static void buildingMenu(String group) throws Exception {
        if (!selected(BUILDING)) {
            holdUntil(-2, "the prompt of the building", () -> selected(BUILDING));
            Thread.sleep(300);
        }
        waitFor("the prompt of the building", () -> selected(BUILDING));
        // After a talk the prompt is down (mode 0) while the object stays selected: 5 raises it.
        if ((Byte) get(call(type("WorldScreen"), "getInstance"), "mode") != 3) {
            keys(-5);
        }
        keys(-5);
        waitFor("the menu of the building", () -> isTop("MessageBox") && get(top(), "options") != null);
        pick(group);
        waitFor("the menu of " + group, () -> isTop("MessageBox") && group.equals(get(top(), "title")));
    }

    /** Chooses the option whose label ends with this text in the options box on top. */
    private static void pick(String label) throws Exception {
        waitFor("options box", () -> isTop("MessageBox") && get(top(), "options") != null);
        Object[] options = (Object[]) get(top(), "options");
        int row = -1;
        for (int i = 0; i < options.length; i++) {
            if (String.valueOf(get(options[i], "name")).endsWith(label)) {
                row = i;
            }
        }
        assertTrue("no option " + label, row >= 0);
        for (int i = 0; i < row; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static String lines() {
        String[] lines = (String[]) get(top(), "lines");
        return lines == null ? "" : String.join(" ", lines);
    }

    private static Object guild() {
        return get(role(), "guild");
    }

    /** Building menu "Fundar guilda" -> 7424 opens the name form -> 7402 founds it. */
    private static void foundGuild(String name) throws Exception {
        buildingMenu("Guilda");
        pick("Fundar guilda");
        waitFor("the guild name form", () -> isTop("InputForm"));
        host.fill(name);
        host.command("determinar");
        waitFor("the guild founded", () -> guild() != null && (Byte) get(type("GameState"), "currentTab") == 3);
    }

    /**
     * Founds the guild (unless a test before did, through the same menu), then a second founding is
     * refused by the client (it is a guild leader now) and the stand-in keeps one guild.
     */
    @Test
    public void aGuildIsFoundedFromTheBuildingMenuOnce() throws Exception {
        onMap();
        if (guild() == null) {
            int before = ((List<?>) get(servers.world, "guilds")).size();
            foundGuild("Corujas");
            assertEquals("Corujas", get(guild(), "name"));
            assertEquals(before + 1, ((List<?>) get(servers.world, "guilds")).size());
            assertEquals(3, ((java.util.Map<?, ?>) get(guild(), "ranks")).get(role()));
            backToMap();
        }
        int guilds = ((List<?>) get(servers.world, "guilds")).size();
        buildingMenu("Guilda");
        pick("Fundar guilda");
        waitFor("the refusal", () -> isTop("MessageBox") && lines().contains("\u4e24\u4e2a\u516c\u4f1a"));
        assertEquals(guilds, ((List<?>) get(servers.world, "guilds")).size());
        backToMap();
    }

    /**
     * The leader's guild relations (hero menu "Grêmio", foreign affairs -> 7419): the menu of
     * another guild's row makes it an ally (7420), and the panel moves it to the allies tab.
     */
    @Test
    public void theLeaderMakesAnotherGuildAnAlly() throws Exception {
        onMap();
        if (guild() == null) {
            foundGuild("Corujas");
            backToMap();
        }
        try (Peer other = new Peer("vizinho", 41)) { // a second handset founds the other guild
            other.create("Vizinho", 1, 1);
            other.send(2001, new standin.Wire.Out().i(40170));
            other.await(7424);
            other.send(7402, new standin.Wire.Out().str("Lobos"));
            assertEquals(1, other.await(7402).b());
        }
        if ((Byte) get(call(type("WorldScreen"), "getInstance"), "mode") == 3) {
            keys(-7); // the building's prompt would take the left soft key
        }
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        keys(-2, -2, -2, -2, -2, -2, -2, -5); // "Grêmio"
        keys(-2, -2, -5); // "associação dos Negócios Estrangeiros"
        waitFor("guild relations", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 21);
        Object panel = top();
        keys(-5); // the row of Lobos, neutral
        pick("definir Liga");
        waitFor("an ally", () -> (Integer) call(get(panel, "bagList"), "size") == 1);
        assertEquals("Lobos", get(call(get(panel, "bagList"), "get", 0), "name"));
        assertEquals((byte) 1, get(call(get(panel, "stashList"), "get", 0), "state"));
        backToMap();
    }

    @Test
    public void theGuildRankingOpensAndARowShowsItsGuild() throws Exception {
        onMap();
        if (guild() == null) {
            foundGuild("Corujas");
            backToMap();
        }
        buildingMenu("Guilda");
        pick("Ranking de guildas");
        waitFor("the ranking", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 17);
        // fire on the row: the options (detalhes, ...), then "detalhes" -> 7410 with the row's guild id
        keys(-5);
        pick("detalhes");
        waitFor("the guild's details", () -> isTop("MailScreen") && lines().contains("Associa"));
        assertTrue(lines(), lines().contains("Corujas") && lines().contains("Mensageiro"));
        backToMap();
    }

    @Test
    public void theContributionListShowsTheMembers() throws Exception {
        onMap();
        if (guild() == null) {
            foundGuild("Corujas");
            backToMap();
        }
        buildingMenu("Guilda");
        pick("Contribuicao da guilda");
        waitFor("the contribution list", () -> isTop("MailScreen") && (Byte) get(top(), "mode") == 18);
        Object list = get(get(top(), "list"), "provider");
        assertNotNull(list);
        assertEquals(((java.util.Map<?, ?>) get(guild(), "ranks")).size(), call(list, "size"));
        backToMap();
    }

    /** The pets of the stand-in role. */
    private static List<?> pets() {
        return (List<?>) get(get(role(), "gear"), "pets");
    }

    private static Object pet(String name) {
        for (Object p : pets()) {
            if (name.equals(get(p, "name"))) {
                return p;
            }
        }
        return null;
    }

    /**
     * Moves to the row of this pet in the fusion panel and fires until it is chosen (a fire on a row
     * not yet selected only selects it).
     */
    private static void choosePet(String name, java.util.function.BooleanSupplier chosen) throws Exception {
        Object list = java.lang.reflect.Array.get(get(top(), "tabs"), 0);
        for (int i = 0; i < 6 && !name.equals(get(call(list, "getSelectedItem"), "name")); i++) {
            keys(-2);
        }
        for (int i = 0; i < 2 && !chosen.getAsBoolean(); i++) {
            keys(-5);
            Thread.sleep(300);
        }
    }

    @Test
    public void twoPetsAreFusedFromTheBuildingMenu() throws Exception {
        onMap();
        Object wolf = pet("Lobo");
        assertNotNull(pet("Corvo"));
        int level = (Integer) get(wolf, "level") + (Integer) get(pet("Corvo"), "level");
        int count = pets().size();
        buildingMenu("Outros");
        pick("Fundir pets");
        waitFor("the fusion panel", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 26);
        Object panel = top();
        choosePet("Lobo", () -> (Boolean) get(panel, "pickingSub"));
        assertEquals("Lobo", get(get(type("ItemPanel"), "fusionMainPet"), "name"));
        choosePet("Corvo", () -> isTop("MessageBox"));
        waitFor("the fusion confirmation", () -> isTop("MessageBox") && lines().contains("Fundir Corvo em Lobo"));
        keys(-6);
        waitFor("fused", () -> pet("Corvo") == null && (Integer) get(wolf, "level") == level);
        assertEquals(count - 1, pets().size());
        backToMap();
    }

    @Test
    public void thePasswordIsChangedInTheGame() throws Exception {
        onMap();
        buildingMenu("Outros");
        pick("Mudar a senha");
        waitFor("the password form", () -> host.current() instanceof javax.microedition.lcdui.Form);
        host.fill("secret1", "abc", "abc");
        host.command("determinar");
        assertEquals("a short new password is refused by the form", "secret1", get(servers.world.account("menus"), "password"));
        host.fill("secret1", "novasenha1", "novasenha1");
        host.command("determinar");
        waitFor("password changed", () -> "novasenha1".equals(get(servers.world.account("menus"), "password")));
        waitFor("the client's box", () -> isTop("MessageBox"));
        backToMap();
    }

    /**
     * Building menu "Trocar equipamento" (40214 -> 5026) lists a profession's equipment with the
     * price; a row asks for the offer (5028), "trocar" exchanges (5029): the goods join the bag and
     * the panel shows the new price.
     */
    @Test
    public void equipmentIsExchangedAndThePriceRises() throws Exception {
        onMap();
        buildingMenu("Trocas");
        pick("Trocar equipamento");
        waitFor("the exchange list", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 34);
        Object panel = top();
        int price = (Integer) get(type("ItemPanel"), "exchangeCost");
        assertEquals(price + " ouro", call(panel, "footer"));
        for (int i = 0; i < 2 && !isTop("OptionDialog"); i++) {
            keys(-5);
            Thread.sleep(300);
        }
        waitFor("the offer", () -> isTop("OptionDialog"));
        shot("exchange-offer");
        keys(-5);
        waitFor("exchanged", () -> (Integer) get(type("ItemPanel"), "exchangeCost") > price);
        waitFor("the goods in the bag", () -> clientItem("Espada de Guerreiro") != null);
        assertEquals(get(type("ItemPanel"), "exchangeCost") + " ouro", call(panel, "footer"));
        backToMap();
    }

    /**
     * Building menu "Armazem" (40010) opens the bag to deposit from, with the warehouse's counter
     * (5010); a row chosen is deposited (5031) and leaves the panel and the bag. "Perfurar" (40201)
     * drills the chosen sword (5031): the bag shows its new name.
     */
    @Test
    public void bagItemsAreDepositedAndDrilled() throws Exception {
        onMap();
        buildingMenu("Trocas");
        pick("Armazem");
        waitFor("the deposit panel", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 1);
        Object panel = top();
        waitFor("the warehouse's counter", () -> "armaz\u00e9m 0/20".equals(call(panel, "footer")));
        Object herb = clientItem("Erva medicinal");
        cursorTo("Erva medicinal");
        keys(-5);
        waitFor("deposited", () -> clientItem("Erva medicinal") == null);
        waitFor("counted", () -> "armaz\u00e9m 1/20".equals(call(panel, "footer")));
        waitFor("gone from the panel", () -> !(Boolean) call(get(panel, "filterAll"), "contains", herb));
        backToMap();
        buildingMenu("Oficina");
        pick("Perfurar");
        waitFor("the drill panel", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 29);
        cursorTo("Espada curta");
        keys(-5);
        waitFor("drilled", () -> clientItem("Espada curta [furo]") != null);
        shot("drilled");
        backToMap();
    }

    /**
     * Building menu "Relacoes da guilda" (40166, for the guild's leader) lists the other guilds a
     * page at a time (7419): key 3 asks for the next page, key 1 for the one before; the bottom bar
     * shows the page (coinBalance) and whether another follows (rightArrowFlag).
     */
    @Test
    @SuppressWarnings("unchecked")
    public void guildRelationsComeAPageAtATime() throws Exception {
        onMap();
        if (guild() == null) {
            foundGuild("Corujas");
            backToMap();
        }
        List<Object> guilds = (List<Object>) get(servers.world, "guilds");
        java.lang.reflect.Constructor<?> make = Class.forName("standin.SocialJobs$Guild")
                .getDeclaredConstructor(long.class, String.class);
        make.setAccessible(true);
        List<Object> seeded = new java.util.ArrayList<>();
        for (int i = 0; i < 40; i++) { // three pages of the panel's rows
            seeded.add(make.newInstance(880000L + i, "Guilda " + i));
        }
        guilds.addAll(seeded);
        try {
            buildingMenu("Guilda");
            pick("Relacoes da guilda");
            waitFor("the relations", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 21);
            Object panel = top();
            Object all = get(panel, "stashList");
            Object first = get(call(all, "get", 0), "name");
            assertEquals("p. 1 > 3", call(panel, "footer"));
            keys(51);
            waitFor("the next page", () -> "1 < p. 2 > 3".equals(call(panel, "footer")));
            assertTrue(!first.equals(get(call(all, "get", 0), "name")));
            keys(49);
            waitFor("the first page again", () -> "p. 1 > 3".equals(call(panel, "footer")));
            assertEquals(first, get(call(all, "get", 0), "name"));
            backToMap();
        } finally {
            guilds.removeAll(seeded);
        }
    }
}
