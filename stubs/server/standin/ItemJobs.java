/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of items, shops, money, tasks, the shortcut bar and settings.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ItemJobs {
    private ItemJobs() {
    }

    /** Wallet types (6502, 1-based): 1 game points, 2 gold. The bank and the guild store hold gold. */
    static final String[] WALLETS = {"Pontos", "Ouro"};

    /** Shops of the 6003 list: type, name; type 3 is the bank, 4 the guild store, 5 the buyer of the bag's items. */
    static final Object[][] SHOPS = {{1, "Mercearia"}, {2, "Ferreiro"}, {3, "Banco"}, {4, "Cofre da guilda"}, {5, "Vender itens"}};

    /** Goods: shop type, goods id, item category, name, price, icon. */
    static final Object[][] GOODS = {
        {1, 501L, 1, "Pocao de vida", 20, "hp"},
        {1, 502L, 1, "Pocao de magia", 30, "mp"},
        {1, 505L, 28, "Alto-falante", 50, "falante"}, // category 28: the client sends world lines only while the bag holds one
        {2, 503L, 26, "Espada longa", 400, "sword"},
        {2, 504L, 26, "Armadura de placas", 900, "armor"},
    };

    /** An item in a bag. */
    static final class Item {
        final long id;
        final int category;
        final String name;
        int count;
        final int price;
        final String icon;

        Item(long id, int category, String name, int count, int price, String icon) {
            this.id = id;
            this.category = category;
            this.name = name;
            this.count = count;
            this.price = price;
            this.icon = icon;
        }
    }

    /** A task of the task list: one route to a point on a map. */
    static final class Task {
        final long id;
        final String name;
        final String notes;
        final long map;
        final int x;
        final int y;

        Task(long id, String name, String notes, long map, int x, int y) {
            this.id = id;
            this.name = name;
            this.notes = notes;
            this.map = map;
            this.x = x;
            this.y = y;
        }
    }

    /** What a role holds for these jobs; a new role starts with some money, a few items and a task. */
    static final class State {
        final List<Item> bag = new ArrayList<>();
        /** Game points (wallet 1); gold (wallet 2) is World.Role.money, which other jobs spend too. */
        int points = 50;
        int bank = 100;
        int guildStore = 0;
        final List<Task> tasks = new ArrayList<>();
        /** Shortcut bar: seven item ids, -100 empty (3038). */
        final int[] shortcuts = {-100, -100, -100, -100, -100, -100, -100};
        private static final java.util.concurrent.atomic.AtomicLong IDS = new java.util.concurrent.atomic.AtomicLong(50000);
        private long nextId;

        State() {
            nextId = IDS.addAndGet(1000);
            bag.add(new Item(++nextId, 1, "Pocao de vida", 3, 20, "hp"));
            bag.add(new Item(++nextId, 1, "Pocao de magia", 2, 30, "mp"));
            bag.add(new Item(++nextId, 5, "Erva medicinal", 2, 5, "erva"));
            bag.add(new Item(++nextId, 26, "Espada curta", 1, 150, "sword"));
            bag.add(new Item(++nextId, 27, "Carta do anciao", 1, 0, "carta")); // a task item
            tasks.add(new Task(++nextId, "Falar com o ancião", "Va ate o ancião da vila", Maps.FIRST, 12 * Maps.TILE, 9 * Maps.TILE));
        }

        synchronized Item find(long id) {
            for (Item it : bag) {
                if (it.id == id) {
                    return it;
                }
            }
            return null;
        }

        /** Adds one of these goods to the bag: a stackable item joins a stack of the same name. */
        synchronized Item add(int category, String name, int price, String icon) {
            if (category != 26) {
                for (Item it : bag) {
                    if (it.name.equals(name)) {
                        it.count++;
                        return it;
                    }
                }
            }
            Item it = new Item(++nextId, category, name, 1, price, icon);
            bag.add(it);
            return it;
        }
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        if (s.role == null) {
            return false;
        }
        State st = s.role.items;
        Wire.In in = m.in;
        switch (m.id) {
            case 5005: {
                // items of this bag; worn gear and its bag (CharacterJobs) are described there
                long id = in.l();
                if (in.b() != 0 || st.find(id) == null) {
                    in.rewind();
                    return false;
                }
                itemMenu(s, st, id);
                return true;
            }
            case 5007:
                use(s, st, in.b(), in.l());
                return true;
            case 5003: {
                long id = in.l();
                if (st.find(id) == null) { // gear of the bag: CharacterJobs discards it
                    in.rewind();
                    return false;
                }
                discard(s, st, id);
                return true;
            }
            case 5013: {
                Item it = st.find(in.l());
                if (it != null) {
                    Wire.Out out = new Wire.Out().b(0);
                    record(out, it);
                    s.send3(5001, out);
                }
                return true;
            }
            case 6003:
                shops(s, in.b());
                return true;
            case 6001:
                shop(s, st, in.b());
                return true;
            case 6002:
                buy(s, st, in.b(), in.l());
                return true;
            case 6012:
                offer(s, in.l());
                return true;
            case 6010:
                sell(s, st, in.l(), in.s());
                return true;
            case 6504:
            case 6506:
                bank(s, st, m.id, in.b(), in.i());
                return true;
            case 7254:
                tasks(s, st);
                return true;
            case 7255:
                recommended(s, st);
                return true;
            case 7252:
                giveUp(s, st, in.l());
                return true;
            case 3038: {
                int n = in.b();
                synchronized (st) {
                    for (int i = 0; i < n && i < st.shortcuts.length; i++) {
                        st.shortcuts[i] = in.i();
                    }
                }
                return true;
            }
            case 3014: {
                int id = in.i();
                Item it = st.find(id);
                s.send3(3014, new Wire.Out().str(it == null ? "Atalho vazio" : it.name + " usado"));
                return true;
            }
            case 3022:
                // switch hero: the role leaves the map; 3019 then lists the roles again
                s.world.leave(s);
                return true;
            default:
                return false;
        }
    }

    /** Pushed when a role enters the world (after 3003): wallets (6502, 6501) and the bag (5004 store 0). */
    static void enter(StandInServers.Session s, World.Role r) throws IOException {
        State st = r.items;
        Wire.Out w = new Wire.Out().b(WALLETS.length);
        for (int i = 0; i < WALLETS.length; i++) {
            w.b(i + 1).str(WALLETS[i]).str(WALLETS[i]);
        }
        s.send3(6502, w);
        s.send3(6501, new Wire.Out().b(1).i(st.points));
        s.send3(6501, new Wire.Out().b(2).i(r.money));
        Wire.Out bag = new Wire.Out().b(0);
        synchronized (st) {
            bag.s(st.bag.size()).s(30);
            for (Item it : st.bag) {
                record(bag, it);
            }
        }
        s.send3(5004, bag);
    }

    /** The task block and the shortcut trailer of 3003 (PacketHandler 3003). */
    static void taskData(Wire.Out out, World.Role r) throws IOException {
        State st = r.items;
        synchronized (st) {
            out.b(st.tasks.size());
            for (Task t : st.tasks) {
                out.i((int) t.id).str(t.name).str("").s(1).b(1).b(1).b(1).b(0).i(0).i(1).b(0).str(t.notes);
            }
        }
    }

    static void shortcutData(Wire.Out out, World.Role r) throws IOException {
        State st = r.items;
        synchronized (st) {
            out.b(st.shortcuts.length);
            for (int id : st.shortcuts) {
                out.i(id);
            }
        }
    }

    /** Item record of 5001/5004 (ServerMessageHandler.applyRecordUpdate mode 0). */
    static void record(Wire.Out out, Item it) throws IOException {
        // flags: bit 0 usable at the role's level; bit 1 a prop (potions and herbs), usable from the
        // props list and in battle
        int flags = it.category == 1 || it.category == 5 ? 3 : 1;
        out.b(it.category).l(it.id).str(it.name).s(it.count).b(0).b(flags).i(0).i(it.price).str(it.icon);
        if (it.category >= 1 && it.category <= 3) {
            out.b(1);
        } else if (it.category == 26) {
            out.b(1).i(10).b(1).b(0);
        }
    }

    private static void itemMenu(StandInServers.Session s, State st, long id) throws IOException {
        Item it = st.find(id);
        if (it == null) {
            s.send3(5005, new Wire.Out().b(0).str("Item inexistente"));
            return;
        }
        // heading, then the actions (kind, label): 1 use (5007), 2 discard (5003); ItemPanel adds "voltar"
        Wire.Out out = new Wire.Out().b(1).str(it.name + " x" + it.count);
        if (it.category == 26) {
            out.b(1).b(2).str("descartar");
        } else {
            out.b(2).b(1).str("usar").b(2).str("descartar");
        }
        s.send3(5005, out);
    }

    private static void use(StandInServers.Session s, State st, byte kind, long id) throws IOException {
        Item it = st.find(id);
        if (it == null || it.category == 26 || it.count <= 0) {
            s.send3(5007, new Wire.Out().b(0).str("Nao pode usar este item").b(kind));
            return;
        }
        int left;
        synchronized (st) {
            left = --it.count;
            if (left <= 0) {
                st.bag.remove(it);
            }
        }
        if (it.category == 1) {
            s.role.hp = s.role.maxHp;
        }
        s.send3(5007, new Wire.Out().b(1).str("Voce usou " + it.name).b(kind));
        s.send3(5013, new Wire.Out().b(1).l(it.id).b(1).b(0).s(left));
    }

    private static void discard(StandInServers.Session s, State st, long id) throws IOException {
        Item it = st.find(id);
        if (it == null) {
            s.send3(5003, new Wire.Out().b(0).str("Item inexistente"));
            return;
        }
        synchronized (st) {
            st.bag.remove(it);
            it.count = 0;
        }
        s.send3(5003, new Wire.Out().b(1));
        Wire.Out out = new Wire.Out().b(0);
        record(out, it);
        s.send3(5001, out);
    }

    /** 6003: the shops of the points shop (0) or the gold shop (1); both list the same shops here. */
    private static void shops(StandInServers.Session s, byte kind) throws IOException {
        Wire.Out out = new Wire.Out().b(SHOPS.length);
        for (Object[] shop : SHOPS) {
            out.b((Integer) shop[0]).str((String) shop[1]);
        }
        s.send3(6003, out);
    }

    /** 6001: the goods of one shop; the bank and the guild store answer 6503 / 6505 instead. */
    private static void shop(StandInServers.Session s, State st, byte type) throws IOException {
        if (type == 3) {
            s.send3(6503, new Wire.Out().i(st.bank));
            return;
        }
        if (type == 4) {
            s.send3(6505, new Wire.Out().i(st.guildStore));
            return;
        }
        if (type == 5) {
            // a server menu (2001 kind 1) whose option 40027 opens the sell panel (ItemPanel mode 6)
            s.send3(2001, new Wire.Out().b(1).z(false).str("Vender").str("O mercador compra os seus itens.")
                    .i(1).str("Vender itens").i(40027).z(false).z(true).b(0));
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] g : GOODS) {
            if ((Integer) g[0] == type) {
                rows.add(g);
            }
        }
        String title = "Loja";
        for (Object[] shop : SHOPS) {
            if ((Integer) shop[0] == type) {
                title = (String) shop[1];
            }
        }
        Wire.Out out = new Wire.Out().b(type).str(title).b(0).i(rows.size());
        for (Object[] g : rows) {
            out.l((Long) g[1]).str((String) g[3]).i((Integer) g[4]).z(true).str((String) g[5]);
        }
        s.send3(6001, out);
    }

    /** 6002: buy one of the goods with gold (wallet 2); refused when the wallet holds too little. */
    private static void buy(StandInServers.Session s, State st, byte shop, long goodsId) throws IOException {
        Object[] goods = null;
        for (Object[] g : GOODS) {
            if ((Long) g[1] == goodsId) {
                goods = g;
            }
        }
        if (goods == null) {
            s.send3(6002, new Wire.Out().b(0).str("Mercadoria inexistente"));
            return;
        }
        int price = (Integer) goods[4];
        Item it;
        int gold;
        synchronized (st) {
            if (s.role.money < price) {
                s.send3(6002, new Wire.Out().b(0).str("Ouro insuficiente"));
                return;
            }
            gold = s.role.money -= price;
            it = st.add((Integer) goods[2], (String) goods[3], price, (String) goods[5]);
        }
        Wire.Out rec = new Wire.Out().b(0);
        record(rec, it);
        s.send3(5001, rec);
        s.send3(6002, new Wire.Out().b(1).str("Comprou " + it.name).b(2).i(gold));
    }

    /** 6012: the sale offer for an item of either bag: half its price; the slot is its place in both bags. */
    private static void offer(StandInServers.Session s, long id) throws IOException {
        Item it = CharacterJobs.carried(s.role, id);
        if (it == null) {
            s.send3(6012, new Wire.Out().z(false).str("Item inexistente"));
            return;
        }
        int slot = CharacterJobs.carried(s.role).indexOf(it); // carried holds the bag's lock
        s.send3(6012, new Wire.Out().z(true).str("Vender " + it.name + " por " + it.price / 2 + " ouro?")
                .l(it.price / 2).s(slot).b(2));
    }

    /** 6010: sells one of the item at that bag slot for the offered amount. */
    private static void sell(StandInServers.Session s, State st, long amount, short slot) throws IOException {
        Item it;
        int gold;
        int left;
        synchronized (st) {
            List<Item> bag = CharacterJobs.carried(s.role);
            if (slot < 0 || slot >= bag.size()) {
                s.send3(6010, new Wire.Out().b(0).str("Item inexistente"));
                return;
            }
            it = bag.get(slot);
            if (amount != it.price / 2) {
                s.send3(6010, new Wire.Out().b(0).str("Oferta invalida"));
                return;
            }
            left = --it.count;
            if (left <= 0) {
                CharacterJobs.takeOut(s.role, it);
            }
            gold = s.role.money += (int) amount;
        }
        // the count first, so that the result finds the item that ran out
        s.send3(5013, new Wire.Out().b(1).l(it.id).b(1).b(0).s(left));
        s.send3(6010, new Wire.Out().b(1).str("Vendeu " + it.name).b(2).i(gold));
    }

    /** 6504 bank / 6506 guild store: 0 deposit, 1 withdraw; never more than the wallet or the balance holds. */
    private static void bank(StandInServers.Session s, State st, int id, byte op, int amount) throws IOException {
        boolean guild = id == 6506;
        int reply = guild ? 6507 : 6504;
        String text;
        synchronized (st) {
            int balance = guild ? st.guildStore : st.bank;
            if (amount <= 0) {
                s.send3(reply, new Wire.Out().b(0).str("Quantia invalida"));
                return;
            }
            if (op == 0) {
                if (amount > s.role.money) {
                    s.send3(reply, new Wire.Out().b(0).str("Ouro insuficiente na carteira"));
                    return;
                }
                s.role.money -= amount;
                balance += amount;
                text = "Depositou " + amount;
            } else {
                if (amount > balance) {
                    s.send3(reply, new Wire.Out().b(0).str("Saldo insuficiente"));
                    return;
                }
                s.role.money += amount;
                balance -= amount;
                text = "Retirou " + amount;
            }
            if (guild) {
                st.guildStore = balance;
            } else {
                st.bank = balance;
            }
            s.send3(reply, new Wire.Out().b(1).str(text).i(s.role.money).i(balance));
        }
    }

    /** 7254: the task list with one route each to the task's map (1030 when it is not the role's). */
    private static void tasks(StandInServers.Session s, State st) throws IOException {
        Wire.Out out = new Wire.Out();
        synchronized (st) {
            out.b(st.tasks.size());
            for (Task t : st.tasks) {
                out.l(t.id).b(1).str(t.name).str(t.notes).b(1).str("Ir ao destino").l(t.map).i(t.x).i(t.y);
            }
        }
        s.send3(7254, out);
    }

    /** 7255: recommended list: a daily training spot on the second map (type 2), then the role's tasks (type 3), each with a route option (type 1). */
    private static void recommended(StandInServers.Session s, State st) throws IOException {
        Wire.Out out = new Wire.Out();
        synchronized (st) {
            out.s(st.tasks.size() + 1);
            out.b(2).str("Treino diario").b(1).b(1).str("Ir ao campo de treino").l(Maps.SECOND).i(3 * Maps.TILE).i(12 * Maps.TILE);
            for (Task t : st.tasks) {
                out.b(3).str(t.name).b(1).b(1).str("Ir ao destino").l(t.map).i(t.x).i(t.y);
            }
        }
        s.send3(7255, out);
    }

    /** 7252: gives a task up; 4002 would follow a phase change, none here. */
    private static void giveUp(StandInServers.Session s, State st, long id) throws IOException {
        synchronized (st) {
            for (Task t : st.tasks) {
                if (t.id == id) {
                    st.tasks.remove(t);
                    s.send3(7252, new Wire.Out().b(1));
                    return;
                }
            }
        }
        s.send3(7252, new Wire.Out().b(0).str("Tarefa inexistente"));
    }
}
