/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of the character: equipment, other players, pets, talents and specialty skills.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class CharacterJobs {
    private CharacterJobs() {
    }

    /** Bag room (both bags: ItemJobs' and the wearable items here): taking off is refused when it is full. */
    static final int BAG_CAPACITY = 30;
    /** Slot 13: the category-38 item (the client's equipment index 12). */
    static final int SPECIAL_SLOT = 13;

    /** An item the role wears or carries: slot 1..12 for category 26, 13 for category 38. */
    static final class Item {
        final long id;
        final String name;
        final int category;
        final int slot;
        final int level;
        final int stat;
        /** The piece as the jobs of ItemJobs' bag see it (sale, stall, building panels): one, at ten times its stat. */
        final ItemJobs.Item asBagItem;

        Item(long id, String name, int category, int slot, int level, int stat) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.slot = slot;
            this.level = level;
            this.stat = stat;
            this.asBagItem = new ItemJobs.Item(id, category, name, 1, stat * 10, "");
        }
    }

    /** A pet (category 100) or a pet egg (category 99). */
    static final class Pet {
        final long id;
        String name;
        final int category;
        int level;
        /** 1 out, 2 resting (pets); 0 closed, 1 hatched (eggs). */
        int state;
        final List<String> skills = new ArrayList<>();

        Pet(long id, String name, int category, int level, int state) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.level = level;
            this.state = state;
        }
    }

    /** A talent of the tree: row, column, id, the points a rank needs, the talent it needs maxed first. */
    static final class Talent {
        final int row;
        final int col;
        final int id;
        final String name;
        final int max;
        final int needs;
        int points;

        Talent(int row, int col, int id, String name, int max, int needs) {
            this.row = row;
            this.col = col;
            this.id = id;
            this.name = name;
            this.max = max;
            this.needs = needs;
        }
    }

    /** An entry of the soul tab: a level up to max (5032: b id, S name, b level, b max). */
    static final class Soul {
        final int id;
        final String name;
        int level;
        final int max;

        Soul(int id, String name, int level, int max) {
            this.id = id;
            this.name = name;
            this.level = level;
            this.max = max;
        }
    }

    /** What these jobs keep for one role (World.Role.gear): worn items, bag items it can wear, pets, talents. */
    static final class Gear {
        final Item[] worn = new Item[SPECIAL_SLOT + 1];
        final List<Item> bag = new ArrayList<>();
        final List<Pet> pets = new ArrayList<>();
        final List<Talent> talents = new ArrayList<>();
        int freePoints = 3;
        final List<Soul> souls = new ArrayList<>();
        /** Points that improve a soul; the soul's wear (100 = whole); rebirths done. */
        int soulPoints = 2;
        int soulWear = 80;
        int rebirths;

        /** A new role starts with a sword worn; a helmet, a second sword, a ring too heavy for it and a pet book in the bag; two pets and an egg. */
        Gear(World.Role r) {
            long base = r.id * 100;
            worn[1] = new Item(base + 1, "Espada curta", 26, 1, 1, 12);
            bag.add(new Item(base + 2, "Elmo de couro", 26, 2, 1, 6));
            bag.add(new Item(base + 3, "Espada longa", 26, 1, 1, 20));
            bag.add(new Item(base + 4, "Anel antigo", 26, 9, 30, 40));
            bag.add(new Item(base + 5, "Livro do pet", 39, 0, 1, 1));
            pets.add(new Pet(base + 11, "Lobo", 100, 3, 2));
            pets.add(new Pet(base + 12, "Corvo", 100, 1, 2));
            pets.add(new Pet(base + 13, "Ovo", 99, 1, 0));
            pets.get(0).skills.add("Mordida");
            pets.get(1).skills.add("Bicada");
            talents.add(new Talent(0, 0, 101, "Forca", 5, 0));
            talents.add(new Talent(0, 1, 102, "Agilidade", 5, 0));
            talents.add(new Talent(1, 0, 103, "Furia", 3, 101));
            souls.add(new Soul(1, "Alma de fogo", 1, 3));
            souls.add(new Soul(2, "Alma de gelo", 0, 3));
        }

        Item bagItem(long id) {
            for (Item i : bag) {
                if (i.id == id) {
                    return i;
                }
            }
            return null;
        }

        Item wornItem(long id) {
            for (Item i : worn) {
                if (i != null && i.id == id) {
                    return i;
                }
            }
            return null;
        }

        Pet pet(long id) {
            for (Pet p : pets) {
                if (p.id == id) {
                    return p;
                }
            }
            return null;
        }

        Talent talent(int id) {
            for (Talent t : talents) {
                if (t.id == id) {
                    return t;
                }
            }
            return null;
        }

        /** A talent can take points when the one it needs is maxed. */
        boolean open(Talent t) {
            Talent need = t.needs == 0 ? null : talent(t.needs);
            return need == null || need.points >= need.max;
        }
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role r = s.role;
        if (r == null) {
            return false;
        }
        Gear g = r.gear;
        Wire.In in = m.in;
        switch (m.id) {
            case 3042: // the character sheet: attribute rows, status rows
                sheet(s, r);
                return true;
            case 1042: // the sheet closed after a change: the own outfit again
                Wire.Out outfit = new Wire.Out();
                Game.outfit(outfit, r);
                s.send3(1042, outfit);
                return true;
            case 5005: { // l item, b 3 worn: its description / 0 in the bag: a heading and the actions (kind 2 discard)
                long id = in.l();
                byte where = in.b();
                Item i = where == 3 ? g.wornItem(id) : bagItem(r, id, false);
                if (i == null) {
                    s.send3(5005, new Wire.Out().b(0).str("Item inexistente"));
                } else if (where == 3) {
                    s.send3(5005, new Wire.Out().b(1).str(describe(i)));
                } else {
                    s.send3(5005, new Wire.Out().b(1).str(describe(i)).b(1).b(2).str("descartar"));
                }
                return true;
            }
            case 5003: { // l item: discard a bag item of the gear (ItemJobs discards its own)
                Item i = g.bagItem(in.l());
                if (i == null) {
                    s.send3(5003, new Wire.Out().b(0).str("Item inexistente"));
                } else {
                    g.bag.remove(i);
                    s.send3(5003, new Wire.Out().b(1));
                    s.send3(5001, bagRecord(r, i, 0));
                }
                return true;
            }
            case 5016: { // l player, l item: an item another player wears
                World.Role o = roleById(s.world, in.l());
                long id = in.l();
                Item i = o == null ? null : o.gear.wornItem(id);
                if (i == null) {
                    s.send3(5005, new Wire.Out().b(0).str("Item inexistente"));
                } else {
                    s.send3(5005, new Wire.Out().b(1).str(describe(i)));
                }
                return true;
            }
            case 3004: { // b slot, l item (-1: take off): -> 5012
                byte slot = in.b();
                long id = in.l();
                wear(s, r, slot, id, 5012);
                return true;
            }
            case 5025: { // l item (-1: take off) in slot 13: -> 5025
                wear(s, r, SPECIAL_SLOT, in.l(), 5025);
                return true;
            }
            case 5006: { // l own id, b 3, l worn, l own id, b 0, l candidate: the comparison
                in.l();
                in.b();
                Item a = g.wornItem(in.l());
                in.l();
                in.b();
                Item b = bagItem(r, in.l(), false);
                if (a == null || b == null) {
                    s.send3(5006, new Wire.Out().str("Nada para comparar"));
                } else {
                    int d = b.stat - a.stat;
                    s.send3(5006, new Wire.Out().str(a.name + ": ataque " + a.stat + "\n" + b.name + ": ataque " + b.stat
                            + "\nDiferenca: " + (d >= 0 ? "+" : "") + d));
                }
                return true;
            }
            case 3015: { // l player: another player's profile
                World.Role o = roleById(s.world, in.l());
                if (o == null) {
                    s.send3(3015, new Wire.Out().b(0).str("Jogador inexistente"));
                } else {
                    profile(s, o);
                }
                return true;
            }
            case 3511: { // l player: another player's talents
                World.Role o = roleById(s.world, in.l());
                if (o == null) {
                    s.send3(3506, new Wire.Out().str("Jogador inexistente"));
                } else {
                    Wire.Out out = new Wire.Out().str(o.name);
                    talents(out, o.gear);
                    s.send3(3511, out);
                }
                return true;
            }
            case 3504: { // l player, i talent, i level: what the talent does -> 3505
                World.Role o = roleById(s.world, in.l());
                Talent t = o == null ? null : o.gear.talent(in.i());
                if (t == null) {
                    s.send3(3505, new Wire.Out().str("?").str("").str("").str(""));
                } else {
                    s.send3(3505, new Wire.Out().str(t.name).str(t.points > 0 ? "+" + (t.points * 2) + "% " + t.name : "")
                            .str(t.points < t.max ? "+" + ((t.points + 1) * 2) + "% " + t.name : "")
                            .str(t.points < t.max ? String.valueOf(t.points + 1) : ""));
                }
                return true;
            }
            case 3501: // b n x (i talent, i points): save the points added
                saveTalents(s, r, in);
                return true;
            case 3500: { // reset every talent: the points come back -> 3500, 2001
                for (Talent t : g.talents) {
                    g.freePoints += t.points;
                    t.points = 0;
                }
                sendTalents(s, r);
                s.send3(2001, box("Talento", "Pontos de talento devolvidos: " + g.freePoints));
                return true;
            }
            case 5033: { // b soul index (the entry's id): ask before improving it
                Soul so = soul(g, in.b());
                if (so == null) {
                    s.send3(5033, new Wire.Out().z(false).str("Alma inexistente"));
                } else if (so.level >= so.max) {
                    s.send3(5033, new Wire.Out().z(false).str(so.name + " ja esta no nivel maximo"));
                } else if (g.soulPoints <= 0) {
                    s.send3(5033, new Wire.Out().z(false).str("Sem pontos de alma"));
                } else {
                    s.send3(5033, new Wire.Out().z(true).str("Melhorar " + so.name + " para o nivel " + (so.level + 1) + "? (1 ponto)"));
                }
                return true;
            }
            case 5034: { // i soul index: improve it
                Soul so = soul(g, in.i());
                if (so == null || so.level >= so.max || g.soulPoints <= 0) {
                    souls(s, g, "Nao foi possivel melhorar");
                } else {
                    so.level++;
                    g.soulPoints--;
                    souls(s, g, so.name + " agora esta no nivel " + so.level);
                }
                return true;
            }
            case 5035: // ask before repairing the soul
                s.send3(5035, g.soulWear >= 100 ? new Wire.Out().z(false).str("A alma nao precisa de reparo")
                        : r.money < REPAIR_COST ? new Wire.Out().z(false).str("Moedas insuficientes")
                        : new Wire.Out().z(true).str("Reparar a alma por " + REPAIR_COST + " moedas?"));
                return true;
            case 5036: // repair
                if (g.soulWear < 100 && r.money >= REPAIR_COST) {
                    r.money -= REPAIR_COST;
                    g.soulWear = 100;
                    souls(s, g, "Alma reparada");
                } else {
                    souls(s, g, "Nada foi reparado");
                }
                return true;
            case 5037: { // ask before the rebirth: every soul at its top level
                boolean all = true;
                for (Soul so : g.souls) {
                    all &= so.level >= so.max;
                }
                s.send3(5037, all ? new Wire.Out().z(true).str("Renascer? As almas voltam ao nivel 0")
                        : new Wire.Out().z(false).str("Todas as almas precisam do nivel maximo"));
                return true;
            }
            case 5038: { // rebirth
                boolean all = true;
                for (Soul so : g.souls) {
                    all &= so.level >= so.max;
                }
                if (all) {
                    for (Soul so : g.souls) {
                        so.level = 0;
                    }
                    g.rebirths++;
                    g.soulPoints += 3;
                    souls(s, g, "Renascimento " + g.rebirths);
                } else {
                    souls(s, g, "Nao foi possivel renascer");
                }
                return true;
            }
            case 9014: // the attribute rows of the pet that is out
                s.send3(9014, petRows(outPet(g)));
                return true;
            case 9006: { // suffixes of the eggs
                List<Pet> eggs = new ArrayList<>();
                for (Pet p : g.pets) {
                    if (p.category == 99) {
                        eggs.add(p);
                    }
                }
                Wire.Out o = new Wire.Out().b(eggs.size());
                for (Pet p : eggs) {
                    o.l(p.id).str(eggSuffix(p));
                }
                s.send3(9006, o);
                return true;
            }
            case 9007: // l id, b category: the actions of one pet or egg
                petMenu(s, g, in.l());
                return true;
            case 9003: { // l pet, b 1 out / 2 rest
                Pet p = g.pet(in.l());
                byte what = in.b();
                if (p == null || p.category != 100) {
                    s.send3(9003, new Wire.Out().b(0).str("Pet inexistente"));
                } else if (what == 1) {
                    if (p.state == 1) {
                        s.send3(9003, new Wire.Out().b(0).str(p.name + " ja esta fora"));
                        return true;
                    }
                    Pet before = outPet(g);
                    p.state = 1;
                    Wire.Out o = new Wire.Out().b(1).l(p.id).b(0);
                    if (before != null) {
                        before.state = 2;
                        o.l(before.id).b(0);
                    } else {
                        o.l(-1);
                    }
                    s.send3(9003, o);
                    petData(s, p);
                } else {
                    if (p.state != 1) {
                        s.send3(9003, new Wire.Out().b(0).str(p.name + " ja esta descansando"));
                        return true;
                    }
                    p.state = 2;
                    s.send3(9003, new Wire.Out().b(1).l(-1).l(p.id).b(0));
                }
                return true;
            }
            case 9008: { // l pet, b category: abandon
                Pet p = g.pet(in.l());
                in.b();
                if (p == null) {
                    s.send3(9008, new Wire.Out().b(0).str("Pet inexistente"));
                } else if (p.state == 1 && p.category == 100) {
                    s.send3(9008, new Wire.Out().b(0).str("Recolha " + p.name + " antes de o abandonar"));
                } else {
                    g.pets.remove(p);
                    s.send3(9008, new Wire.Out().b(1).str(p.name + " foi abandonado").l(p.id).b(p.category));
                }
                return true;
            }
            case 9013: { // l egg: hatch it
                Pet p = g.pet(in.l());
                if (p == null || p.category != 99 || p.state == 1) {
                    s.send3(9013, new Wire.Out().b(0).str("Este ovo nao pode ser chocado"));
                } else {
                    p.state = 1;
                    s.send3(9013, new Wire.Out().b(1).l(p.id).str(eggSuffix(p)).b(0));
                }
                return true;
            }
            case 9026: { // l pet, S name: rename
                Pet p = g.pet(in.l());
                String name = in.str().trim();
                if (p == null || name.isEmpty()) {
                    s.send3(9026, new Wire.Out().z(false).str("Nome invalido"));
                } else {
                    p.name = name;
                    s.send3(9026, new Wire.Out().z(true).l(p.id).str("Agora se chama " + name));
                }
                return true;
            }
            case 9015: { // l main, l sub: ask before the fusion
                Pet a = g.pet(in.l());
                Pet b = g.pet(in.l());
                if (a == null || b == null || a == b || a.category != 100 || b.category != 100) {
                    s.send3(9015, new Wire.Out().b(0).str("Escolha dois pets"));
                } else if (a.state == 1 || b.state == 1) {
                    s.send3(9015, new Wire.Out().b(0).str("Recolha os pets antes da fusao"));
                } else {
                    s.send3(9015, new Wire.Out().b(1).str("Fundir " + b.name + " em " + a.name + "?"));
                }
                return true;
            }
            case 9017: { // l main, l sub: fuse (the sub pet goes, the main one gains its levels)
                Pet a = g.pet(in.l());
                Pet b = g.pet(in.l());
                if (a == null || b == null || a == b || a.state == 1 || b.state == 1) {
                    s.send3(9017, new Wire.Out().b(0).str("A fusao falhou"));
                } else {
                    g.pets.remove(b);
                    a.level += b.level;
                    s.send3(9012, new Wire.Out().l(b.id));
                    s.send3(9017, new Wire.Out().b(1).str(a.name + " agora e nivel " + a.level));
                }
                return true;
            }
            case 9022: { // l book: ask before a pet reads it
                Item book = g.bagItem(in.l());
                s.send3(9022, new Wire.Out().str(book == null || book.category != 39 ? "Livro inexistente"
                        : "Usar " + book.name + " no pet?"));
                return true;
            }
            case 9021: { // l book, l pet: the pet reads the book and goes up a level
                Item book = g.bagItem(in.l());
                Pet p = g.pet(in.l());
                if (book == null || book.category != 39 || p == null || p.category != 100) {
                    s.send3(9021, new Wire.Out().b(0).str("Nao foi possivel usar o livro"));
                } else {
                    g.bag.remove(book);
                    p.level++;
                    s.send3(9021, new Wire.Out().b(1).l(p.id).s(p.level));
                    s.send3(5001, bagRecord(r, book, 0));
                }
                return true;
            }
            case 9020: { // i skill: what a pet skill does
                int k = in.i();
                s.send3(9020, new Wire.Out().str("Habilidade " + k));
                return true;
            }
            default:
                return false;
        }
    }

    static final int REPAIR_COST = 50;

    private static Soul soul(Gear g, int id) {
        for (Soul so : g.souls) {
            if (so.id == id) {
                return so;
            }
        }
        return null;
    }

    /** 5032: the soul entries, the soul tab's rows, a notice (shown over the sheet when not empty). */
    static void souls(StandInServers.Session s, Gear g, String notice) throws IOException {
        Wire.Out out = new Wire.Out().b(g.souls.size());
        for (Soul so : g.souls) {
            out.b(so.id).str(so.name).b(so.level).b(so.max);
        }
        out.b(3).b(0).str("Pontos de alma: " + g.soulPoints).b(0).str("Desgaste: " + g.soulWear + "/100")
                .b(0).str("Renascimentos: " + g.rebirths);
        s.send3(5032, out.str(notice));
    }

    /** 3003's equipment block: wire entry i carries slot i + 1, then slot 13. */
    static void equipment(Wire.Out out, World.Role r) throws IOException {
        for (int slot = 1; slot <= SPECIAL_SLOT; slot++) {
            Item i = r.gear.worn[slot];
            out.l(i == null ? -1 : i.id);
            if (i != null) {
                out.str(i.name).i(i.stat).b(1).b(0).i(0).str("").b(0);
            }
        }
    }

    /** After the map: the bag items the role can wear, its pets, its talents, and the seeded rival near it. */
    static void entered(StandInServers.Session s, World.Role r) throws IOException {
        for (Item i : r.gear.bag) {
            s.send3(5001, bagRecord(r, i));
        }
        Wire.Out pets = new Wire.Out().s(8).s(r.gear.pets.size());
        for (Pet p : r.gear.pets) {
            pets.l(p.id).str(p.name).b(0).b(p.category);
            if (p.category == 99) {
                pets.b(p.state).str(eggSuffix(p));
            } else {
                pets.s(p.level).b(p.state);
            }
        }
        s.send3(9001, pets);
        if (outPet(r.gear) != null) {
            petData(s, outPet(r.gear));
        }
        s.send3(5010, new Wire.Out().b(1).s(bagUsed(r)).s(BAG_CAPACITY));
        sendTalents(s, r);
        souls(s, r.gear, "");
        World.Role rival = s.world.rival;
        if (rival != null && rival != r && rival.mapId == r.mapId) {
            Wire.Out o = new Wire.Out().z(true);
            WorldJobs.player(o, rival);
            s.send3(1026, o.z(false));
        }
    }

    /** 5001 mode 0: a bag record; category 26 ends with the slot, a value, 1 when the role can wear it, the job. */
    private static Wire.Out bagRecord(World.Role r, Item i) throws IOException {
        return bagRecord(r, i, 1);
    }

    /** count 0 takes the item out of the client's bag. */
    private static Wire.Out bagRecord(World.Role r, Item i, int count) throws IOException {
        Wire.Out out = new Wire.Out().b(0).b(i.category).l(i.id).str(i.name).s(count).b(1).b(0).i(0).i(0).str("");
        return i.category == 26 ? out.b(i.slot).i(i.stat).b(i.level <= r.level ? 1 : 0).b(0) : out;
    }

    private static void sheet(StandInServers.Session s, World.Role r) throws IOException {
        Gear g = r.gear;
        int atk = 5;
        for (Item i : g.worn) {
            if (i != null) {
                atk += i.stat;
            }
        }
        String[] attrs = {"Nivel: " + r.level, "Vida: " + r.hp + "/" + r.maxHp, "Magia: " + r.mp + "/" + r.maxMp,
                "Ataque: " + atk, "Pontos de talento: " + g.freePoints};
        Wire.Out out = new Wire.Out().b(attrs.length);
        for (String a : attrs) {
            out.b(0).str(a);
        }
        Pet p = outPet(g);
        out.b(2).b(0).str("Experiencia: " + r.exp + "/" + r.maxExp).b(0).str(p == null ? "Sem pet fora" : "Pet: " + p.name);
        s.send3(3042, out);
        // the sheet comes with the role's current level and bars
        s.send3(3013, new Wire.Out().i(r.level));
        s.send3(3035, new Wire.Out().i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp));
    }

    /** Wearing (id >= 0, from the bag) or taking off (id < 0) in a slot; reply id 5012 or 5025. */
    private static void wear(StandInServers.Session s, World.Role r, int slot, long id, int reply) throws IOException {
        Gear g = r.gear;
        if (slot < 1 || slot > SPECIAL_SLOT) {
            s.send3(reply, new Wire.Out().b(0).str("Posicao invalida"));
            return;
        }
        Item old = g.worn[slot];
        if (id < 0) {
            if (old == null) {
                s.send3(reply, new Wire.Out().b(0).str("Nada equipado aqui"));
            } else if (bagUsed(r) >= BAG_CAPACITY) {
                s.send3(reply, new Wire.Out().b(0).str("A mochila esta cheia"));
            } else {
                g.worn[slot] = null;
                g.bag.add(old);
                s.send3(reply, new Wire.Out().b(1).l(-1).l(old.id));
                s.send3(5001, bagRecord(r, old));
            }
            return;
        }
        Item i = bagItem(r, id, false);
        if (i == null) {
            s.send3(reply, new Wire.Out().b(0).str("O item nao esta na mochila"));
        } else if (i.slot != slot) {
            s.send3(reply, new Wire.Out().b(0).str(i.name + " nao serve nesta posicao"));
        } else if (i.level > r.level) {
            s.send3(reply, new Wire.Out().b(0).str("Precisa do nivel " + i.level));
        } else {
            bagItem(r, id, true);
            g.worn[slot] = i;
            if (old != null) {
                g.bag.add(old);
            }
            s.send3(reply, new Wire.Out().b(1).l(i.id).l(old == null ? -1 : old.id));
            if (old != null) {
                s.send3(5001, bagRecord(r, old));
            }
        }
    }

    /**
     * A wearable item of the role's bags: these jobs' own, or an equipment item (category 26, sent
     * by ItemJobs as a slot-1 piece of level 1) of ItemJobs' bag; take removes it from its bag.
     */
    private static Item bagItem(World.Role r, long id, boolean take) {
        Item i = r.gear.bagItem(id);
        if (i != null) {
            if (take) {
                r.gear.bag.remove(i);
            }
            return i;
        }
        ItemJobs.State st = r.items;
        synchronized (st) {
            ItemJobs.Item it = st.find(id);
            if (it == null || it.category != 26) {
                return null;
            }
            if (take) {
                st.bag.remove(it);
            }
            return new Item(it.id, it.name, 26, 1, 1, it.price / 10);
        }
    }

    /** Both bags as the jobs of ItemJobs' bag see them: its items, then the pieces of this one. */
    static List<ItemJobs.Item> carried(World.Role r) {
        synchronized (r.items) {
            List<ItemJobs.Item> all = new ArrayList<>(r.items.bag);
            for (Item i : r.gear.bag) {
                all.add(i.asBagItem);
            }
            return all;
        }
    }

    /** An item of either bag (see carried), or null. */
    static ItemJobs.Item carried(World.Role r, long id) {
        for (ItemJobs.Item it : carried(r)) {
            if (it.id == id) {
                return it;
            }
        }
        return null;
    }

    /** An item of carried leaves the bag that holds it (sold, put on the stall, deposited, used up). */
    static void takeOut(World.Role r, ItemJobs.Item it) {
        r.items.bag.remove(it);
        r.gear.bag.removeIf(i -> i.asBagItem == it);
    }

    private static int bagUsed(World.Role r) {
        return r.items.bag.size() + r.gear.bag.size();
    }

    private static String describe(Item i) {
        return i.name + "\nAtaque +" + i.stat + "\nNivel " + i.level;
    }

    /** 3015 status 1: id, view type, job, name, rank, guild, the 13 worn items, a line, the outfit. */
    private static void profile(StandInServers.Session s, World.Role o) throws IOException {
        Wire.Out out = new Wire.Out().b(1).l(o.id).b(1).b(o.job()).str(o.name).b(1).str("Nivel " + o.level);
        for (int slot = 1; slot <= SPECIAL_SLOT; slot++) {
            Item i = o.gear.worn[slot];
            out.l(i == null ? -1 : i.id);
            if (i != null) {
                out.str(i.name);
            }
        }
        out.str(o.name + " - " + Game.JOBS[Math.max(0, Math.min(Game.JOBS.length - 1, o.job() - 1))]);
        Game.outfit(out, o);
        s.send3(3015, out);
    }

    /** The talent rows of 3500 / 3511 and the free points. */
    private static void talents(Wire.Out out, Gear g) throws IOException {
        out.b(g.talents.size());
        for (Talent t : g.talents) {
            out.b(t.row).b(t.col).b(1).i(t.id).str(t.name).i(t.max).i(t.needs).z(g.open(t)).i(t.points).i(0).i(0);
        }
        out.i(g.freePoints);
    }

    private static void sendTalents(StandInServers.Session s, World.Role r) throws IOException {
        Wire.Out out = new Wire.Out();
        talents(out, r.gear);
        s.send3(3500, out.z(false));
    }

    /** 3501: every point is checked (free points, open talent, rank cap, level) before any is kept. */
    private static void saveTalents(StandInServers.Session s, World.Role r, Wire.In in) throws IOException {
        Gear g = r.gear;
        int n = in.b();
        int[] ids = new int[n];
        int[] pts = new int[n];
        int sum = 0;
        String refusal = null;
        for (int k = 0; k < n; k++) {
            ids[k] = in.i();
            pts[k] = in.i();
            Talent t = g.talent(ids[k]);
            sum += pts[k];
            if (t == null || pts[k] <= 0 || t.points + pts[k] > t.max || !g.open(t)) {
                refusal = "Talento invalido";
            } else if (r.level < (45 + 55 * (t.points + pts[k]) + 5) / 10) {
                refusal = "Nivel insuficiente para " + t.name;
            }
        }
        if (refusal == null && sum > g.freePoints) {
            refusal = "Pontos de talento insuficientes";
        }
        if (refusal != null) {
            s.send3(3506, new Wire.Out().str(refusal));
            sendTalents(s, r);
            return;
        }
        for (int k = 0; k < n; k++) {
            g.talent(ids[k]).points += pts[k];
        }
        g.freePoints -= sum;
        Wire.Out out = new Wire.Out().b(g.talents.size());
        for (Talent t : g.talents) {
            out.i(t.id).z(g.open(t)).i(t.points).i(0);
        }
        s.send3(3501, out.i(g.freePoints));
    }

    private static void petMenu(StandInServers.Session s, Gear g, long id) throws IOException {
        Pet p = g.pet(id);
        if (p == null) {
            s.send3(9007, new Wire.Out().b(0).str("Pet inexistente"));
            return;
        }
        Wire.Out out = new Wire.Out().b(1).str(p.name);
        if (p.category == 99) {
            out.b(2).b(4).str("chocar").b(5).str("abandonar");
        } else {
            out.b(5).b(p.state == 1 ? 2 : 1).str(p.state == 1 ? "descansar" : "jogar").b(3).str("alimentar")
                    .b(6).str("aprender").b(7).str("renomear").b(5).str("abandonar");
        }
        s.send3(9007, out);
    }

    /** 9005 (the pet that is out: id, name, level, hp, mp, attack, defense, exp, portrait, sprite), its rows (9014), its skills (9019). */
    static void petData(StandInServers.Session s, Pet p) throws IOException {
        int hp = 40 + 10 * p.level;
        int mp = 10 + 5 * p.level;
        s.send3(9005, new Wire.Out().l(p.id).str(p.name).s(p.level).i(hp).i(hp).i(mp).i(mp).i(5 + 2 * p.level).i(3 + p.level)
                .i(0).i(100 * p.level).str("pet").b(1).str("/c/0.aef").b(1).str("/c/0.pwd"));
        s.send3(9014, petRows(p));
        Wire.Out k = new Wire.Out().b(p.skills.size()); // i id, S name, s level, b category, i mp, i hp, b cooldown, b target, i rate, S icon, S text
        for (int i = 0; i < p.skills.size(); i++) {
            k.i(i + 1).str(p.skills.get(i)).s(1).b(1).i(5).i(0).b(0).b(1).i(100).str("").str("");
        }
        s.send3(9019, k);
    }

    /** 9014: the attribute rows of the pet that is out (none when no pet is out). */
    private static Wire.Out petRows(Pet p) throws IOException {
        if (p == null) {
            return new Wire.Out().b(0);
        }
        return new Wire.Out().b(3).b(0).str("Nivel: " + p.level).b(0).str("Vida: " + (40 + 10 * p.level))
                .b(0).str("Ataque: " + (5 + 2 * p.level));
    }

    private static Pet outPet(Gear g) {
        for (Pet p : g.pets) {
            if (p.category == 100 && p.state == 1) {
                return p;
            }
        }
        return null;
    }

    private static String eggSuffix(Pet p) {
        return p.state == 1 ? "(chocado)" : "(fechado)";
    }

    /** 2001 kind 0: a box with a title, a text and the default keys. */
    private static Wire.Out box(String title, String text) throws IOException {
        return new Wire.Out().b(0).str(title).str(text).z(true).z(false).z(false).b(0).b(0);
    }

    /** World's seeded rival: account "sombra", role "Sombra" (level 12, an archer), offline, standing in the first map's top-left corner. */
    static World.Role seedRival(World w) {
        World.Account a = w.register("sombra", "secret1", "");
        World.Role r = new World.Role(w.newId(), "Sombra", (byte) 1, (byte) 3);
        r.level = 12;
        r.x = 3 * Maps.TILE; // 3 tiles from the top row and the left edge, away from the NPC, the monsters and the portal
        r.y = 3 * Maps.TILE;
        r.gear.worn[2] = r.gear.bag.remove(0);
        r.gear.talent(101).points = 5;
        r.gear.talent(103).points = 1;
        r.gear.freePoints = 0;
        a.roles.add(r);
        return r;
    }

    static World.Role roleById(World w, long id) {
        synchronized (w) {
            for (World.Account a : w.accounts.values()) {
                for (World.Role r : a.roles) {
                    if (r.id == id) {
                        return r;
                    }
                }
            }
        }
        return null;
    }
}
