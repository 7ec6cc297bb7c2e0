/*
 * Stand-in (not part of the game): the game server's answers for the client's list panels that the
 * building's server menu opens with codes the client handles itself (ItemPanel modes 34 and 35, the
 * exchanges), and for the specialty lists of the hero menu's "realização" (ItemPanel mode 43).
 *
 * Exchanges: 40214-40217 -> 5026 (a profession's equipment, one row per job), 40223/40224 -> 5027
 * (items); a row asks 5028 for the offer (heading and actions), an action makes the exchange with
 * 5029. The exchange is paid in gold and its price rises by EXCHANGE_STEP each time. 60209 is the
 * quick exchange answered at once with 5030: game points into gold.
 * Specialties: 3507 lists them, 3508 learns one (3508 unlocks it, then 3510 with the points left,
 * or 3510 alone with the refusal).
 * Bag-pick panels (ItemPanel modes 1, 5, 14-16, 29-33): the client opens them itself; 40010 also
 * sends 2001, answered with the warehouse's counters (5010 store 4). A bag item chosen there comes
 * with 5031 (kind of MenuCatalog.buildCraftMenu, item id): 0 deposit into the warehouse, 4 forge,
 * 5 enchant, 6 refine, 7 improve (each a level more), 13 drill a hole, 14 inlay a gem into the
 * equipment sent before with 5024 (answered with 5024, the gem panel), 15 bind, 16 separate the
 * gem again. Changed items go back as 5013 (count or name), the result as 5031.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PanelJobs {
    private PanelJobs() {
    }

    static final int EXCHANGE_JOB = 40214, EXCHANGE_ITEMS = 40223, QUICK_EXCHANGE = 60209;
    static final int EXCHANGE_START = 100, EXCHANGE_STEP = 50;
    /** Quick exchange: QUICK_POINTS game points give QUICK_GOLD gold. */
    static final int QUICK_POINTS = 10, QUICK_GOLD = 100;
    /** Items of the item exchange (5027): id, name, count given, icon, category. */
    static final Object[][] EXCHANGE_GOODS = {
        {701, "Pocao de vida", 3, "hp", 1},
        {702, "Pocao de magia", 2, "mp", 1},
    };
    /** The four specialty lists (1 combat, 2 guard, 3 auxiliary; 4 rewards): id, name, cost. */
    static final Object[][][] SPECIALTIES = {
        {{101, "Golpe firme", 1}, {102, "Furia", 2}},
        {{201, "Escudo", 1}},
        {{301, "Meditacao", 1}},
    };
    static final int START_POINTS = 3;

    /** What a role did with these panels. */
    static final class State {
        int exchangeCost = EXCHANGE_START;
        int points = START_POINTS;
        final List<Integer> unlocked = new ArrayList<>();
        final List<String> rewards = new ArrayList<>();
        /** The warehouse (deposits of the bag-pick panel of 40010). */
        final List<ItemJobs.Item> warehouse = new ArrayList<>();
        /** What the craft kinds did to bag items, by item id. */
        final Map<Long, Craft> crafts = new ConcurrentHashMap<>();
        /** The equipment sent with 5024, which the next gem (5031 kind 14) goes into. */
        long inlayTarget = -1;
    }

    /** Levels, hole, gem and binding of an equipment item. */
    static final class Craft {
        int level;
        boolean hole;
        String gem;
        boolean bound;

        String name(String base) {
            return base + (level > 0 ? " +" + level : "") + (gem != null ? " [" + gem + "]" : hole ? " [furo]" : "")
                    + (bound ? " (vinculado)" : "");
        }
    }

    static final int WAREHOUSE_CAPACITY = 20;
    static final int DEPOSIT = 40010, FORGE = 40015, REFINE = 40018, ENCHANT = 40021, IMPROVE = 40024, DRILL = 40201,
            INLAY = 40203, BIND = 40211, SEPARATE = 40212, GUILD_RELATIONS = 40166;

    private static final Map<World.Role, State> STATES = new ConcurrentHashMap<>();

    static State state(World.Role r) {
        return STATES.computeIfAbsent(r, k -> new State());
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role r = s.role;
        if (r == null) {
            return false;
        }
        State st = state(r);
        Wire.In in = m.in;
        switch (m.id) {
            case 2001: {
                int code = in.i();
                if (code >= 40214 && code <= 40217) {
                    exchangeJobs(s, st);
                } else if (code == 40223 || code == 40224) {
                    exchangeItems(s, st);
                } else if (code == QUICK_EXCHANGE) {
                    quickExchange(s, r);
                } else if (code == DEPOSIT) {
                    warehouseCounters(s, st);
                } else {
                    return false;
                }
                return true;
            }
            case 5028: {
                byte list = in.b();
                offer(s, st, list, in.i());
                return true;
            }
            case 5029: {
                byte list = in.b();
                int id = in.i();
                in.b(); // the action of the offer: only "trocar" (1) is offered
                exchange(s, r, st, list, id);
                return true;
            }
            case 3507:
                specialties(s, r, st);
                return true;
            case 5024: {
                in.b();
                st.inlayTarget = in.l();
                s.send3(5024, new Wire.Out());
                return true;
            }
            case 5031: {
                byte kind = in.b();
                craft(s, r, st, kind, in.l());
                return true;
            }
            case 3508: {
                byte list = in.b();
                learn(s, r, st, list, in.i());
                return true;
            }
            default:
                return false;
        }
    }

    /** 5026: what is paid, the price, then one row per job (name, job). */
    private static void exchangeJobs(StandInServers.Session s, State st) throws IOException {
        Wire.Out out = new Wire.Out().str("ouro").i(st.exchangeCost).b(Game.JOBS.length);
        for (int i = 0; i < Game.JOBS.length; i++) {
            out.str("Equipamento de " + Game.JOBS[i]).b(i + 1);
        }
        s.send3(5026, out);
    }

    /** 5027: what is paid, the price, then the goods (name, count, id, icon). */
    private static void exchangeItems(StandInServers.Session s, State st) throws IOException {
        Wire.Out out = new Wire.Out().str("ouro").i(st.exchangeCost).b(EXCHANGE_GOODS.length);
        for (Object[] g : EXCHANGE_GOODS) {
            out.str((String) g[1]).i((Integer) g[2]).i((Integer) g[0]).str((String) g[3]);
        }
        s.send3(5027, out);
    }

    /** What a row of list 0 (jobs) or 1 (goods) gives, or null. */
    private static String goods(byte list, int id) {
        if (list == 0) {
            return id >= 1 && id <= Game.JOBS.length ? "Espada de " + Game.JOBS[id - 1] : null;
        }
        for (Object[] g : EXCHANGE_GOODS) {
            if ((Integer) g[0] == id) {
                return (String) g[1];
            }
        }
        return null;
    }

    /** 5028: the offer for a row: heading and one action, "trocar" (1). */
    private static void offer(StandInServers.Session s, State st, byte list, int id) throws IOException {
        String goods = goods(list, id);
        if (goods == null) {
            s.send3(5028, new Wire.Out().str("Nada a trocar").b(0));
            return;
        }
        s.send3(5028, new Wire.Out().str("Receber " + goods + " por " + st.exchangeCost + " ouro?").b(1).b(1).str("trocar"));
    }

    /** 5029: pays the price in gold, gives the goods (5001, 6501) and raises the price. */
    private static void exchange(StandInServers.Session s, World.Role r, State st, byte list, int id) throws IOException {
        String goods = goods(list, id);
        ItemJobs.Item it;
        synchronized (r.items) {
            if (goods == null || r.money < st.exchangeCost) {
                s.send3(5029, new Wire.Out().str(goods == null ? "Nada a trocar" : "Ouro insuficiente").b(0));
                return;
            }
            r.money -= st.exchangeCost;
            st.exchangeCost += EXCHANGE_STEP;
            it = list == 0 ? r.items.add(26, goods, st.exchangeCost / 2, "sword") : null;
            if (list == 1) {
                for (Object[] g : EXCHANGE_GOODS) {
                    if ((Integer) g[0] == id) {
                        for (int n = 0; n < (Integer) g[2]; n++) {
                            it = r.items.add((Integer) g[4], goods, 20, (String) g[3]);
                        }
                    }
                }
            }
        }
        Wire.Out rec = new Wire.Out().b(0);
        ItemJobs.record(rec, it);
        s.send3(5001, rec);
        s.send3(6501, new Wire.Out().b(2).i(r.money));
        s.send3(5029, new Wire.Out().str("Trocou por " + goods).b(1).i(st.exchangeCost));
    }

    /** 5030 (60209): QUICK_POINTS game points into QUICK_GOLD gold, or the refusal. */
    private static void quickExchange(StandInServers.Session s, World.Role r) throws IOException {
        synchronized (r.items) {
            if (r.items.points < QUICK_POINTS) {
                s.send3(5030, new Wire.Out().b(0).str("Pontos insuficientes"));
                return;
            }
            r.items.points -= QUICK_POINTS;
            r.money += QUICK_GOLD;
        }
        s.send3(6501, new Wire.Out().b(1).i(r.items.points));
        s.send3(6501, new Wire.Out().b(2).i(r.money));
        s.send3(5030, new Wire.Out().b(1).str("Trocou " + QUICK_POINTS + " pontos por " + QUICK_GOLD + " ouro"));
    }

    private static String info(World.Role r, State st) {
        return "Especialidades de " + r.name + ": " + st.unlocked.size();
    }

    /** 3507: the info line, the three lists (id, name, cost, unlocked), the rewards (id, name), the points. */
    private static void specialties(StandInServers.Session s, World.Role r, State st) throws IOException {
        Wire.Out out = new Wire.Out().str(info(r, st));
        synchronized (st) {
            for (Object[][] list : SPECIALTIES) {
                out.i(list.length);
                for (Object[] e : list) {
                    out.i((Integer) e[0]).str((String) e[1]).i((Integer) e[2]).z(st.unlocked.contains(e[0]));
                }
            }
            out.i(st.rewards.size());
            for (int i = 0; i < st.rewards.size(); i++) {
                out.i(i + 1).str(st.rewards.get(i));
            }
            out.i(st.points);
        }
        s.send3(3507, out);
    }

    /**
     * 3508: learns a specialty of list 1-3 for its cost in points. Learning the last of a list gives
     * that list's reward.
     */
    private static void learn(StandInServers.Session s, World.Role r, State st, byte list, int id) throws IOException {
        Object[] entry = null;
        if (list >= 1 && list <= SPECIALTIES.length) {
            for (Object[] e : SPECIALTIES[list - 1]) {
                if ((Integer) e[0] == id) {
                    entry = e;
                }
            }
        }
        synchronized (st) {
            String refusal = entry == null ? "Especialidade inexistente" : st.unlocked.contains(id) ? "Ja aprendida"
                    : st.points < (Integer) entry[2] ? "Pontos insuficientes" : null;
            if (refusal != null) {
                s.send3(3510, new Wire.Out().z(false).str(refusal));
                return;
            }
            st.points -= (Integer) entry[2];
            st.unlocked.add(id);
            boolean all = true;
            for (Object[] e : SPECIALTIES[list - 1]) {
                all &= st.unlocked.contains(e[0]);
            }
            Wire.Out out = new Wire.Out().b(list).i(id).str(info(r, st)).z(all);
            if (all) {
                st.rewards.add("Medalha " + list);
                out.i(st.rewards.size()).str("Medalha " + list);
            }
            s.send3(3508, out);
            s.send3(3510, new Wire.Out().z(true).i(st.points));
        }
    }

    /** 5010 store 4: the warehouse's used slots and capacity. */
    private static void warehouseCounters(StandInServers.Session s, State st) throws IOException {
        s.send3(5010, new Wire.Out().b(4).s(st.warehouse.size()).s(WAREHOUSE_CAPACITY));
    }

    /** 5013 with the item's count (tag 0) or its name (tag 2). */
    private static void update(StandInServers.Session s, ItemJobs.Item it, String name) throws IOException {
        Wire.Out out = new Wire.Out().b(1).l(it.id).b(1);
        s.send3(5013, name == null ? out.b(0).s(it.count) : out.b(2).str(name));
    }

    /** 5031: the action of a bag-pick panel on a bag item; see the top of this file. */
    private static void craft(StandInServers.Session s, World.Role r, State st, byte kind, long id) throws IOException {
        ItemJobs.State bag = r.items;
        ItemJobs.Item it = CharacterJobs.carried(r, id);
        String refusal = null;
        String done;
        synchronized (bag) {
            if (it == null) {
                s.send3(5031, new Wire.Out().b(0).str("Item inexistente"));
                return;
            }
            if (kind == 0) {
                if (st.warehouse.size() >= WAREHOUSE_CAPACITY) {
                    s.send3(5031, new Wire.Out().b(0).str("Armazem cheio"));
                    return;
                }
                CharacterJobs.takeOut(r, it);
                st.warehouse.add(it);
                int count = it.count;
                it.count = 0;
                update(s, it, null);
                it.count = count;
                warehouseCounters(s, st);
                s.send3(5031, new Wire.Out().b(1).str("Guardou " + it.name + " no armazem"));
                return;
            }
            ItemJobs.Item target = kind == 14 ? CharacterJobs.carried(r, st.inlayTarget) : it;
            Craft c = target == null ? null : st.crafts.computeIfAbsent(target.id, k -> new Craft());
            if (target == null || target.category != 26) {
                refusal = "So equipamento";
            } else if (kind == 4 || kind == 5 || kind == 6 || kind == 7) {
                c.level++;
            } else if (kind == 13) {
                refusal = c.hole ? "Ja tem furo" : null;
                c.hole = true;
            } else if (kind == 14) {
                refusal = !c.hole || c.gem != null ? "Sem furo livre" : it.category == 26 ? "Escolha uma gema" : null;
                if (refusal == null) {
                    c.gem = it.name;
                    if (--it.count <= 0) {
                        CharacterJobs.takeOut(r, it);
                    }
                    update(s, it, null);
                }
            } else if (kind == 15) {
                refusal = c.bound ? "Ja vinculado" : null;
                c.bound = true;
            } else if (kind == 16) {
                refusal = c.gem == null ? "Sem gema" : null;
                if (refusal == null) {
                    ItemJobs.Item gem = bag.add(5, c.gem, 5, "gema");
                    Wire.Out rec = new Wire.Out().b(0);
                    ItemJobs.record(rec, gem);
                    s.send3(5001, rec);
                    c.gem = null;
                }
            } else {
                refusal = "Acao desconhecida";
            }
            if (refusal != null) {
                s.send3(5031, new Wire.Out().b(0).str(refusal));
                return;
            }
            done = c.name(target.name);
            update(s, target, done);
        }
        s.send3(5031, new Wire.Out().b(1).str("Pronto: " + done));
    }
}
