package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The character's jobs: the character sheet and equipment, another player's
 * profile, pets, talents.
 */
public class CharacterJobsTest extends GameTestBase {
    private static boolean entered;

    /** The map once per class; each test starts and ends there. */
    private static void onMap() throws Exception {
        if (!entered) {
            enterWorld("hero", "Arthur");
            entered = true;
            // next to the seeded rival (tile 3,3), away from the NPC beside the spawn, whose prompt
            // takes the direction keys once it shows: the game's own route walk goes there
            call(call(type("WorldScreen"), "getInstance"), "moveTo", 62, 60);
            waitFor("next to the rival", () -> tileOf(true) == 3 && tileOf(false) == 3);
            Thread.sleep(500);
        }
        waitFor("the map on top", () -> isTop("WorldScreen"));
    }

    private static int tileOf(boolean horizontal) {
        Object p = get(type("GameState"), "cursor");
        return (Integer) call(p, horizontal ? "getX" : "getY") / 16;
    }

    private static Object role() {
        return servers.world.account("hero").roles.get(0);
    }

    private static Object gear() {
        return get(role(), "gear");
    }

    /** The hero menu (left soft key), then the entry that many rows down. */
    private static void heroMenu(int down) throws Exception {
        keys(-6);
        waitFor("hero menu", () -> isTop("MenuList"));
        for (int i = 0; i < down; i++) {
            keys(-2);
        }
        keys(-5);
    }

    private static void closeAll() throws Exception {
        for (int i = 0; i < 6 && !isTop("WorldScreen"); i++) {
            keys(-7);
        }
        waitFor("the map again", () -> isTop("WorldScreen"));
    }

    private static Object[] equipment() {
        return (Object[]) get(type("GameState"), "equipment");
    }

    /** The client's equipment entry that holds slot 1 (the weapon). */
    private static long clientWeapon() {
        for (Object e : equipment()) {
            if ((Byte) get(e, "slot") == 1) {
                return (Long) get(e, "id");
            }
        }
        return -2;
    }

    /**
     * Moves the top box's cursor to the option with this name and chooses it (a MessageBox list
     * moves with down, an OptionDialog row with right).
     */
    private static void pick(String name) throws Exception {
        Object[] options = (Object[]) get(top(), "options");
        int at = -1;
        for (int i = 0; i < options.length && at < 0; i++) {
            if (String.valueOf(get(options[i], "name")).startsWith(name)) {
                at = i;
            }
        }
        assertTrue("option " + name, at >= 0);
        int key = isTop("OptionDialog") ? -4 : -2;
        for (int i = 0; i < at; i++) {
            keys(key);
        }
        keys(-5);
    }

    private static long id(Object item) {
        return item == null ? -1 : (Long) get(item, "id");
    }

    /** The sheet opens on the attributes the server sent for this role. */
    @Test
    public void heroMenuOpensTheCharacterSheet() throws Exception {
        onMap();
        heroMenu(0);
        waitFor("character sheet", () -> isTop("PetScreen"));
        waitFor("attribute rows", () -> ((Object[]) get(type("GameState"), "playerSkills")).length == 5);
        Object[] rows = (Object[]) get(type("GameState"), "playerSkills");
        assertEquals("Nivel: " + get(role(), "level"), get(rows[0], "name"));
        assertEquals(1, ((Byte) get(top(), "type")).intValue());
        closeAll();
    }

    /** The sheet's equipment tab, the weapon row chosen: the box of what can go there. */
    private static void openWeaponSlot() throws Exception {
        heroMenu(0);
        waitFor("character sheet", () -> isTop("PetScreen"));
        keys(-4, -4, -4);
        assertEquals(2, ((Byte) get(top(), "mode")).intValue());
        keys(-5);
        waitFor("candidates", () -> isTop("MessageBox"));
    }

    /** Equipment tab: pick the weapon slot, a sword from the bag, "equipamento": the swords swap. */
    @Test
    public void wearingASwordSwapsItWithTheWornOne() throws Exception {
        onMap();
        long before = id(((Object[]) get(gear(), "worn"))[1]);
        openWeaponSlot();
        pick(before >= 0 && "Espada longa".equals(get(((Object[]) get(gear(), "worn"))[1], "name")) ? "Espada curta" : "Espada longa");
        waitFor("equip menu", () -> isTop("OptionDialog"));
        pick("equipamento");
        waitFor("sword worn", () -> clientWeapon() != before && isTop("PetScreen"));
        Object nowWorn = ((Object[]) get(gear(), "worn"))[1];
        assertEquals(id(nowWorn), clientWeapon());
        assertNull(call(type("GameState"), "findItemById", id(nowWorn)));
        if (before >= 0) {
            assertNotNull("the old sword back in the bag", call(type("GameState"), "findItemById", before));
        }
        closeAll();
    }

    /** Makes sure a sword is worn (wearing one through the sheet when none is). */
    private static void wearASword() throws Exception {
        if (((Object[]) get(gear(), "worn"))[1] == null) {
            openWeaponSlot();
            pick("Espada");
            waitFor("equip menu", () -> isTop("OptionDialog"));
            pick("equipamento");
            waitFor("sword worn", () -> clientWeapon() >= 0 && isTop("PetScreen"));
            closeAll();
        }
    }

    /** "descarregar" on the weapon row: the slot empties and the sword goes back to the bag. */
    @Test
    public void takingOffTheWeaponPutsItInTheBag() throws Exception {
        onMap();
        wearASword();
        long sword = id(((Object[]) get(gear(), "worn"))[1]);
        openWeaponSlot();
        pick("descarregar");
        waitFor("weapon off", () -> clientWeapon() < 0);
        assertNull(((Object[]) get(gear(), "worn"))[1]);
        assertNotNull(call(gear(), "bagItem", sword));
        assertNotNull(call(type("GameState"), "findItemById", sword));
        closeAll();
    }

    /** A bag sword against the worn one: "comparar" shows the server's comparison. */
    @Test
    public void comparingShowsBothSwords() throws Exception {
        onMap();
        wearASword();
        Object worn = ((Object[]) get(gear(), "worn"))[1];
        openWeaponSlot();
        pick("Espada " + ("Espada longa".equals(get(worn, "name")) ? "curta" : "longa"));
        waitFor("equip menu", () -> isTop("OptionDialog"));
        pick("comparar");
        waitFor("comparison", () -> isTop("MessageBox") && get(top(), "options") == null);
        String text = String.join("\n", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains((String) get(worn, "name")) && text.contains("Diferenca"));
        assertEquals(id(worn), clientWeapon());
        closeAll();
    }

    private static Object rival() {
        return servers.world.account("sombra").roles.get(0);
    }

    /** Beside the rival, the player menu (fire) and one of its entries. */
    private static void playerMenu(String entry) throws Exception {
        long rivalId = (Long) get(rival(), "id");
        waitFor("the rival selected", () -> get(type("WorldScreen"), "selectedObject") != null
                && (Long) call(get(type("WorldScreen"), "selectedObject"), "getId") == rivalId);
        keys(-5);
        waitFor("player menu", () -> isTop("MessageBox"));
        pick(entry);
    }

    /** Player menu "ver": the rival's profile, and on its equipment tab the helmet it wears. */
    @Test
    public void viewingAnotherPlayerShowsHisProfileAndItems() throws Exception {
        onMap();
        playerMenu("ver");
        waitFor("profile", () -> isTop("PetScreen") && ((Byte) get(top(), "type")) == 2);
        assertEquals("Sombra", get(top(), "title"));
        keys(-4);
        assertEquals(2, ((Byte) get(top(), "mode")).intValue());
        Object list = get(type("PetScreen"), "list");
        for (int i = 0; i < 13 && !String.valueOf(get(call(list, "getSelectedItem"), "name")).contains("Elmo"); i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("item text", () -> isTop("MessageBox"));
        String text = String.join("\n", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains("Elmo de couro"));
        closeAll();
    }

    /** Player menu "Ver talento": the rival's talent tree with his points. */
    @Test
    public void viewingAnotherPlayersTalents() throws Exception {
        onMap();
        playerMenu("Ver talento");
        waitFor("talents", () -> isTop("TalentMenu") && ((Byte) get(top(), "mode")) == 2);
        assertEquals("Sombra", get(top(), "pageTitle"));
        int points = 0;
        for (Object t : (Object[]) get(top(), "talents")) {
            points += t == null ? 0 : (Integer) get(t, "atk");
        }
        assertEquals(6, points);
        closeAll();
        // Without his talent at position 0 the tree starts further on; left from there wraps round.
        @SuppressWarnings("unchecked")
        List<Object> talents = (List<Object>) get(get(rival(), "gear"), "talents");
        Object first = talents.remove(0);
        try {
            playerMenu("Ver talento");
            waitFor("talents", () -> isTop("TalentMenu") && ((Byte) get(top(), "mode")) == 2);
            byte lowest = (Byte) get(top(), "selectedSlot");
            keys(-3);
            waitFor("the highest talent selected", () -> (Byte) get(top(), "selectedSlot") != lowest);
        } finally {
            talents.add(0, first);
        }
        closeAll();
    }

    /** The stand-in role at this level; opening the sheet brings the level to the client. */
    private static void atLevel(int level) throws Exception {
        set(role(), "level", level);
        heroMenu(0);
        waitFor("level on the client", () -> isTop("PetScreen") && ((Number) get(type("GameState"), "level")).intValue() == level);
        closeAll();
    }

    private static Object talent(int id) {
        return call(gear(), "talent", id);
    }

    /** The talent menu with its first talent selected, and "adicionar um pouco" from its menu. */
    private static void learnFirstTalent() throws Exception {
        heroMenu(2);
        waitFor("talent menu", () -> isTop("TalentMenu") && ((Byte) get(top(), "mode")) == 1);
        keys(-5);
        waitFor("talent popup", () -> isTop("MenuList"));
        keys(-5);
    }

    /** Learning a point at level 10, saving it (3501), then resetting the tree (3500). */
    @Test
    public void learningSavingAndResettingTalents() throws Exception {
        onMap();
        atLevel(10);
        int free = (Integer) get(gear(), "freePoints");
        learnFirstTalent();
        waitFor("point added", () -> isTop("TalentMenu"));
        keys(-7);
        waitFor("save?", () -> isTop("OptionDialog"));
        pick("determinar");
        waitFor("saved", () -> (Integer) get(talent(101), "points") == 1);
        assertEquals(free - 1, get(gear(), "freePoints"));
        waitFor("free points on the client", () -> (Integer) get(type("GameState"), "selectedIndex") == free - 1);
        closeAll();

        heroMenu(2);
        waitFor("talent menu", () -> isTop("TalentMenu"));
        keys(-5);
        waitFor("talent popup", () -> isTop("MenuList"));
        keys(-2, -2, -5); // "restabelecer"
        waitFor("reset", () -> (Integer) get(talent(101), "points") == 0);
        assertEquals(free, get(gear(), "freePoints"));
        waitFor("the reset box", () -> isTop("MessageBox"));
        waitFor("free points on the client", () -> (Integer) get(type("GameState"), "selectedIndex") == free);
        closeAll();
    }

    /** At level 1 a talent point is refused by the client's level rule; nothing is sent. */
    @Test
    public void learningATalentBelowLevelTenIsRefused() throws Exception {
        onMap();
        atLevel(1);
        int free = (Integer) get(gear(), "freePoints");
        learnFirstTalent();
        waitFor("refusal", () -> isTop("MessageBox"));
        String text = String.join("\n", (String[]) get(top(), "lines"));
        assertTrue(text, text.contains("nível"));
        assertEquals(free, get(gear(), "freePoints"));
        assertEquals(0, get(talent(101), "points"));
        closeAll();
    }

    private static Object pet(String name) {
        for (Object p : (java.util.List<?>) get(gear(), "pets")) {
            if (name.equals(get(p, "name"))) {
                return p;
            }
        }
        return null;
    }

    /** The first pet (the wolf, whatever it is called now). */
    private static Object wolf() {
        return ((java.util.List<?>) get(gear(), "pets")).get(0);
    }

    /** The client's pet entry with this id, or null. */
    private static Object clientPet(long id) {
        Object list = get(type("GameState"), "effectItems");
        for (int i = 0; i < (Integer) call(list, "size"); i++) {
            Object e = call(list, "get", i);
            if ((Long) get(e, "id") == id) {
                return e;
            }
        }
        return null;
    }

    /** Hero menu " Pet": the pet list; the row of this pet chosen; its action menu (9007). */
    private static void petMenu(String name) throws Exception {
        heroMenu(1);
        waitFor("pet screen", () -> isTop("PetScreen") && ((Byte) get(top(), "type")) == 3);
        petRow(name);
    }

    /** On the open pet list: the row of this pet chosen; its action menu. */
    private static void petRow(String name) throws Exception {
        Object list = get(type("PetScreen"), "list");
        for (int i = 0; i < 6 && !String.valueOf(get(call(list, "getSelectedItem"), "name")).startsWith(name); i++) {
            keys(-2);
        }
        keys(-5);
        waitFor("pet actions", () -> isTop("OptionDialog"));
    }

    private static int state(Object pet) {
        return (Integer) get(pet, "state");
    }

    /** "jogar" sends the wolf out (9003), "descansar" brings it back. */
    @Test
    public void aPetGoesOutAndRests() throws Exception {
        onMap();
        Object wolf = wolf();
        long id = (Long) get(wolf, "id");
        if (state(wolf) == 1) {
            petMenu((String) get(wolf, "name"));
            pick("descansar");
            waitFor("resting", () -> state(wolf) == 2);
            closeAll();
        }
        petMenu((String) get(wolf, "name"));
        pick("jogar");
        waitFor("out", () -> state(wolf) == 1 && ((Byte) get(clientPet(id), "state")) == 1);
        assertEquals(get(wolf, "name") + "(Jogado em)", get(clientPet(id), "name"));
        waitFor("the pet's data (9005)", () -> (Boolean) get(type("GameState"), "petLoaded"));
        // the pet screen, still open: its attribute and skill tabs show the pet that is out
        waitFor("pet screen", () -> isTop("PetScreen") && ((Byte) get(top(), "type")) == 3);
        Object list = get(type("PetScreen"), "list");
        keys(-4);
        waitFor("attribute tab", () -> ("Nivel: " + get(wolf, "level")).equals(get(call(list, "getSelectedItem"), "name")));
        keys(-4);
        waitFor("skill tab", () -> "Mordida".equals(get(call(list, "getSelectedItem"), "name")));
        closeAll();
        petMenu((String) get(wolf, "name"));
        pick("descansar");
        waitFor("resting", () -> state(wolf) == 2 && ((Byte) get(clientPet(id), "state")) == 2);
        assertEquals(get(wolf, "name"), get(clientPet(id), "name"));
        closeAll();
    }

    /**
     * "abandonar" on a pet that is out is refused; on a resting one, after the confirmation, it goes.
     * The wolf sent out after the crow's rest, on the same open screen, has its own skill tab.
     */
    @Test
    public void abandoningAPet() throws Exception {
        onMap();
        Object crow = pet("Corvo");
        long id = (Long) get(crow, "id");
        petMenu("Corvo");
        if (state(crow) != 1) {
            pick("jogar");
            waitFor("out", () -> state(crow) == 1);
            closeAll();
            petMenu("Corvo");
        }
        pick("abandonar");
        waitFor("confirmation", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("refusal", () -> isTop("MessageBox") && String.join(" ", (String[]) get(top(), "lines")).contains("Recolha"));
        assertNotNull(pet("Corvo"));
        closeAll();

        petMenu("Corvo");
        pick("descansar");
        waitFor("resting", () -> state(crow) == 2);
        // the screen still open, the wolf goes out: its skill tab shows the wolf's skills
        petRow((String) get(wolf(), "name"));
        pick("jogar");
        waitFor("the wolf out (9005)", () -> state(wolf()) == 1 && (Boolean) get(type("GameState"), "petLoaded"));
        keys(-4, -4);
        waitFor("skill tab", () -> "Mordida".equals(get(call(get(type("PetScreen"), "list"), "getSelectedItem"), "name")));
        closeAll();
        petMenu("Corvo");
        pick("abandonar");
        waitFor("confirmation", () -> isTop("MessageBox"));
        String confirm = String.join("", (String[]) get(top(), "lines"));
        assertTrue(confirm, confirm.contains("[Corvo]"));
        keys(-6);
        waitFor("gone", () -> pet("Corvo") == null && clientPet(id) == null);
        closeAll();
    }

    /** "chocar" on the egg (9013): it hatches on the server and its row shows it. */
    @Test
    public void hatchingTheEgg() throws Exception {
        onMap();
        Object egg = pet("Ovo");
        long id = (Long) get(egg, "id");
        petMenu("Ovo");
        pick("chocar");
        waitFor("hatched", () -> state(egg) == 1 && ((Byte) get(clientPet(id), "status")) == 1);
        assertEquals("Ovo(chocado)", get(clientPet(id), "name"));
        closeAll();
    }

    /** "aprender": the pet book from the bag (9022, confirmed, 9021) takes the wolf up a level. */
    @Test
    public void aPetLearnsFromTheBook() throws Exception {
        onMap();
        Object wolf = wolf();
        long id = (Long) get(wolf, "id");
        int level = (Integer) get(wolf, "level");
        petMenu((String) get(wolf, "name"));
        pick("aprender");
        waitFor("confirmation", () -> isTop("MessageBox"));
        keys(-6);
        waitFor("level up", () -> (Integer) get(wolf, "level") == level + 1
                && ((Number) get(clientPet(id), "level")).intValue() == level + 1);
        for (Object i : (java.util.List<?>) get(gear(), "bag")) {
            assertTrue("the book is used up", (Integer) get(i, "category") != 39);
        }
        closeAll();
    }

    /** "alimentar": the bag panel (mode 24); the herb chosen feeds the wolf (9009) and one leaves the bag. */
    @Test
    public void feedingAPet() throws Exception {
        onMap();
        Object wolf = wolf();
        petMenu((String) get(wolf, "name"));
        pick("alimentar");
        waitFor("the feeding panel", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 24);
        Object list = ((Object[]) get(top(), "tabs"))[0];
        for (int i = 0; i < 10 && !"Erva medicinal".equals(get(call(list, "getSelectedItem"), "name")); i++) {
            keys(-2);
        }
        Object herb = call(list, "getSelectedItem");
        int herbs = (Integer) get(herb, "count");
        keys(-5);
        waitFor("fed", () -> isTop("MessageBox") && String.join(" ", (String[]) get(top(), "lines")).contains(get(wolf, "name") + " comeu Erva"));
        assertEquals(herbs - 1, get(herb, "count"));
        closeAll();
    }

    /** "renomear": the pet-name form sends 9026; the server and the list take the new name. */
    @Test
    public void renamingAPet() throws Exception {
        onMap();
        Object wolf = wolf();
        long id = (Long) get(wolf, "id");
        String name = "Lobo".equals(get(wolf, "name")) ? "Fera" : "Lobo";
        petMenu((String) get(wolf, "name"));
        pick("renomear");
        waitFor("name form", () -> host.current() instanceof javax.microedition.lcdui.Form);
        host.fill(name);
        host.command("determinar");
        waitFor("renamed", () -> name.equals(get(wolf, "name")) && name.equals(get(clientPet(id), "baseName")));
        waitFor("the box", () -> isTop("MessageBox"));
        closeAll();
    }

    /** Soul tab (the sheet's last tab): "melhorar", the fire soul, confirmed (5033, 5034): one level up. */
    @Test
    public void improvingASoul() throws Exception {
        onMap();
        Object fire = ((java.util.List<?>) get(gear(), "souls")).get(0);
        int level = (Integer) get(fire, "level");
        int points = (Integer) get(gear(), "soulPoints");
        heroMenu(0);
        waitFor("character sheet", () -> isTop("PetScreen"));
        keys(-3);
        assertEquals(7, ((Byte) get(top(), "mode")).intValue());
        keys(-5);
        waitFor("soul menu", () -> isTop("MenuList"));
        keys(-5); // "melhorar"
        waitFor("souls", () -> isTop("MessageBox"));
        pick("Alma de fogo");
        waitFor("confirmation", () -> isTop("MessageBox") && get(top(), "options") == null);
        keys(-6);
        waitFor("improved", () -> (Integer) get(fire, "level") == level + 1);
        assertEquals(points - 1, get(gear(), "soulPoints"));
        waitFor("client soul level", () -> ((Number) get(((Object[]) get(type("GameState"), "soulEntries"))[0], "level")).intValue() == level + 1);
        closeAll();
    }

    /** The level-30 ring in the bag is sent as not wearable (rank bit 0 clear): the ring row offers nothing. */
    @Test
    public void anItemTooHighForTheRoleIsNotOffered() throws Exception {
        onMap();
        long ring = -1;
        for (Object i : (java.util.List<?>) get(gear(), "bag")) {
            if ("Anel antigo".equals(get(i, "name"))) {
                ring = (Long) get(i, "id");
            }
        }
        Object clientRing = call(type("GameState"), "findItemById", ring);
        assertNotNull(clientRing);
        assertEquals(9, ((Byte) get(clientRing, "slot")).intValue());
        heroMenu(0);
        waitFor("character sheet", () -> isTop("PetScreen"));
        keys(-4, -4, -4, -2);
        Object row = call(get(type("PetScreen"), "list"), "getSelectedItem");
        assertTrue(String.valueOf(get(row, "name")), String.valueOf(get(row, "name")).startsWith("Anel"));
        keys(-5);
        waitFor("nothing to wear", () -> isTop("MessageBox") && get(top(), "options") == null);
        assertNull(((Object[]) get(gear(), "worn"))[9]);
        closeAll();
    }

    /**
     * Hero menu "realização" opens the specialty lists (ItemPanel mode 43, asked with 3507); a row
     * is learnt for its points (3508, 3510), and learning a whole list brings its reward.
     */
    @Test
    public void specialtiesAreListedAndLearnt() throws Exception {
        onMap();
        heroMenu(6);
        waitFor("the specialties", () -> isTop("ItemPanel") && (Integer) get(top(), "mode") == 43
                && (Integer) call(get(type("GameState"), "combatSkills"), "size") == 2);
        Object panel = top();
        int points = (Integer) get(type("GameState"), "skillPoints");
        Object first = call(get(type("GameState"), "combatSkills"), "get", 0);
        keys(-5);
        waitFor("learnt", () -> (Boolean) get(first, "unlocked"));
        waitFor("points spent", () -> (Integer) get(type("GameState"), "skillPoints") == points - 1);
        assertEquals("pontos " + (points - 1), call(panel, "footer"));
        keys(-2, -5);
        waitFor("the list's reward", () -> (Integer) call(get(type("GameState"), "rewardSkills"), "size") == 1);
        assertTrue(String.valueOf(get(panel, "caption")).endsWith(": 2"));
        shot("specialties");
        closeAll();
    }
}
