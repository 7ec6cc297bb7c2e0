/*
 * Stand-in (not part of the game): the game server's answers for the stalls, the market and feeding a pet.
 *
 * The NPC's menu offers "Montar barraca" (6015 opens the client's bag panel for the stall; a row with
 * a count and a price comes back as 6004), "Minha barraca" (6006: the role's own goods; a row comes
 * back as 6005 and returns to the bag) and "Mercado" (6014: the categories; a category comes back as
 * 6013, which lists the stalls with goods of it; a stall comes back as 6007, which shows its goods; a
 * good with a count comes back as 6007 again, which buys it and shows the stall again). The pet menu's
 * "alimentar" opens the client's bag panel; a row comes back as 9009 with the pet and the item.
 * A sale is told to the seller when online: its wallet (6501), and 6005 for a good sold out (else 2001).
 * Gear of CharacterJobs' bag goes on the stall as ItemJobs' items do.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class StallJobs {
    private StallJobs() {
    }

    /** Menu codes of the NPC's options (not among the codes the client handles itself). */
    static final int STALL = 61101, MY_STALL = 61102, MARKET = 61103;
    static final int CAPACITY = 5;
    /** Bag size (5004's capacity) at which a role can buy no more. */
    static final int BAG_CAPACITY = 30;
    /** Market categories (6014): kind (sent back with 6013), name, item category. */
    static final Object[][] CATEGORIES = {{1, "Pocoes", 1}, {2, "Ervas", 5}, {3, "Equipamento", 26}};
    /** 6013's targetAction (a stall is chosen to be shown) and 6007's petSlot (a good is bought), both sent back with 6007. */
    static final int SHOW = 1, BUY = 2;

    /** A good on a stall: count of a bag item at a price. */
    static final class Good {
        final long id;
        final ItemJobs.Item item;
        int count;
        final int price;

        Good(long id, ItemJobs.Item item, int count, int price) {
            this.id = id;
            this.item = item;
            this.count = count;
            this.price = price;
        }
    }

    /** A role's stall; the seeded rival's holds a few goods from the first market visit on. */
    static final class State {
        final List<Good> goods = new CopyOnWriteArrayList<>();
        boolean seeded;

        Good good(long id) {
            for (Good g : goods) {
                if (g.id == id) {
                    return g;
                }
            }
            return null;
        }
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role r = s.role;
        if (r == null) {
            return false;
        }
        Wire.In in = m.in;
        switch (m.id) {
            case 2001: {
                int code = in.i();
                if (code < STALL || code > MARKET) {
                    return false;
                }
                s.send3(2001, new Wire.Out().b(-1)); // the client waits for a 2001 after a menu code
                if (code == STALL) {
                    s.send3(6015, new Wire.Out().b(CAPACITY).b(r.stall.goods.size()));
                } else if (code == MY_STALL) {
                    myStall(s, r);
                } else {
                    market(s);
                }
                return true;
            }
            case 6004:
                putUp(s, r, in.l(), in.b(), in.s(), in.i());
                return true;
            case 6005:
                takeBack(s, r, in.l());
                return true;
            case 6013:
                in.b(); // the market's shopType
                stalls(s, r, in.b());
                return true;
            case 6007: {
                byte what = in.b();
                World.Role owner = CharacterJobs.roleById(s.world, in.i());
                if (what == BUY && owner != null) {
                    buy(s, r, owner, in.l(), in.s());
                } else {
                    stall(s, r, owner);
                }
                return true;
            }
            case 9009:
                feed(s, r, in.l(), in.l());
                return true;
            default:
                return false;
        }
    }

    /** 6004: count of a bag item goes up on the stall at the price; the bag's count follows (5013). */
    private static void putUp(StandInServers.Session s, World.Role r, long id, byte category, short count, int price)
            throws IOException {
        ItemJobs.State st = r.items;
        ItemJobs.Item it = CharacterJobs.carried(r, id);
        String refusal = it == null ? "So itens da mochila vao a barraca"
                : r.stall.goods.size() >= CAPACITY ? "A barraca esta cheia"
                : count < 1 || count > it.count ? "Quantidade invalida"
                : price < 1 ? "Preco invalido" : null;
        if (refusal != null) {
            s.send3(6004, new Wire.Out().b(0).str(refusal));
            return;
        }
        int left;
        synchronized (st) {
            left = it.count -= count;
            if (left <= 0) {
                CharacterJobs.takeOut(r, it);
            }
        }
        r.stall.goods.add(new Good(s.world.newId(), it, count, price));
        s.send3(5013, new Wire.Out().b(1).l(it.id).b(1).b(0).s(left));
        s.send3(6004, new Wire.Out().b(1).str("A venda: " + count + " " + it.name + " por " + price + " cada"));
    }

    /** 6006: the role's own goods. */
    private static void myStall(StandInServers.Session s, World.Role r) throws IOException {
        List<Good> goods = new ArrayList<>(r.stall.goods);
        Wire.Out out = new Wire.Out().str("Minha barraca").s(goods.size()).b(goods.size()).b(CAPACITY);
        for (Good g : goods) {
            out.l(g.id).str(g.item.name).s(g.count).i(g.price).b(g.item.category).str(g.item.icon);
        }
        s.send3(6006, out);
    }

    /** 6005: an own good leaves the stall and goes back to the bag (5001). */
    private static void takeBack(StandInServers.Session s, World.Role r, long id) throws IOException {
        Good g = r.stall.good(id);
        if (g == null) {
            s.send3(6005, new Wire.Out().b(0).str("Mercadoria inexistente"));
            return;
        }
        r.stall.goods.remove(g);
        ItemJobs.State st = r.items;
        synchronized (st) {
            if (st.find(g.item.id) == null) {
                g.item.count = 0;
                st.bag.add(g.item);
            }
            g.item.count += g.count;
        }
        Wire.Out record = new Wire.Out().b(0);
        ItemJobs.record(record, g.item);
        s.send3(5001, record);
        s.send3(6005, new Wire.Out().b(1).str("Retirou " + g.count + " " + g.item.name + " da barraca"));
    }

    /** 6014: the market's categories; the rival's stall is stocked on the first visit. */
    private static void market(StandInServers.Session s) throws IOException {
        State rival = s.world.rival.stall;
        synchronized (rival) {
            if (!rival.seeded) {
                rival.seeded = true;
                rival.goods.add(new Good(s.world.newId(), new ItemJobs.Item(s.world.newId(), 1, "Pocao de vida", 0, 20, "hp"), 4, 15));
                rival.goods.add(new Good(s.world.newId(), new ItemJobs.Item(s.world.newId(), 5, "Erva medicinal", 0, 5, "erva"), 6, 3));
            }
        }
        Wire.Out out = new Wire.Out().b(CATEGORIES.length).b(0);
        for (Object[] c : CATEGORIES) {
            out.b((Integer) c[0]).str((String) c[1]).b((Integer) c[2]);
        }
        s.send3(6014, out);
    }

    /** 6013: the other roles whose stalls hold goods of the category of this kind. */
    private static void stalls(StandInServers.Session s, World.Role r, byte kind) throws IOException {
        Object[] category = null;
        for (Object[] c : CATEGORIES) {
            if ((Integer) c[0] == kind) {
                category = c;
            }
        }
        List<World.Role> owners = new ArrayList<>();
        synchronized (s.world) {
            for (World.Account a : s.world.accounts.values()) {
                for (World.Role o : a.roles) {
                    for (Good g : o.stall.goods) {
                        if (o != r && category != null && g.item.category == (Integer) category[2] && !owners.contains(o)) {
                            owners.add(o);
                        }
                    }
                }
            }
        }
        Wire.Out out = new Wire.Out().b(kind).str("Barracas: " + (category == null ? "" : category[1])).b(SHOW).b(owners.size());
        for (World.Role o : owners) {
            boolean online = false;
            for (StandInServers.Session other : s.world.online) {
                online |= other.role == o;
            }
            out.str(o.name).i((int) o.id).b(online ? 1 : 0);
        }
        s.send3(6013, out);
    }

    /** 6007: the goods of the owner's stall, the money the buyer has, and whether the buyer's bag is full. */
    private static void stall(StandInServers.Session s, World.Role r, World.Role owner) throws IOException {
        List<Good> goods = owner == null ? new ArrayList<>() : new ArrayList<>(owner.stall.goods);
        Wire.Out out = new Wire.Out().b(BUY).b(goods.size()).str(owner == null ? "Barraca fechada" : "Barraca de " + owner.name)
                .i(owner == null ? -1 : (int) owner.id).i(r.money);
        for (Good g : goods) {
            out.l(g.id).str(g.item.name).s(g.count).i(g.price).str(g.item.icon);
        }
        s.send3(6007, out.z(r.items.bag.size() >= BAG_CAPACITY));
    }

    /** 6007 BUY: count of the good for its price in gold; the bag (5001), the wallet (6501) and the stall (6007) follow. */
    private static void buy(StandInServers.Session s, World.Role r, World.Role owner, long id, short count)
            throws IOException {
        Good g = owner.stall.good(id);
        String refusal = g == null ? "Mercadoria inexistente"
                : count < 1 || count > g.count ? "Quantidade invalida"
                : r.items.bag.size() >= BAG_CAPACITY ? "Mochila cheia"
                : r.money < g.price * count ? "Ouro insuficiente" : null;
        if (refusal != null) {
            stall(s, r, owner);
            NpcJobs.box(s, "Barraca", refusal);
            return;
        }
        r.money -= g.price * count;
        owner.money += g.price * count;
        if ((g.count -= count) <= 0) {
            owner.stall.goods.remove(g);
        }
        ItemJobs.Item it = null;
        for (int i = 0; i < count; i++) {
            it = r.items.add(g.item.category, g.item.name, g.item.price, g.item.icon);
        }
        Wire.Out record = new Wire.Out().b(0);
        ItemJobs.record(record, it);
        s.send3(5001, record);
        s.send3(6501, new Wire.Out().b(2).i(r.money));
        stall(s, r, owner);
        tellSeller(s, owner, g, count);
    }

    /**
     * The seller, when online: its wallet (6501) and the sale; a good sold out leaves its stall as a
     * good taken back does (6005: the stall's count, the row), else a notice.
     */
    private static void tellSeller(StandInServers.Session s, World.Role owner, Good g, short count) throws IOException {
        StandInServers.Session o = SocialJobs.sessionOf(s.world, owner);
        if (o == null) {
            return;
        }
        o.send3(6501, new Wire.Out().b(2).i(owner.money));
        String text = "Vendeu " + count + " " + g.item.name + " por " + g.price * count + " ouro";
        if (g.count <= 0) {
            o.send3(6005, new Wire.Out().b(1).str(text + ": esgotado"));
        } else {
            NpcJobs.box(o, "Barraca", text);
        }
    }

    /** 9009: the pet eats one of a bag item (5013); gear does not feed a pet. */
    private static void feed(StandInServers.Session s, World.Role r, long petId, long itemId) throws IOException {
        CharacterJobs.Pet pet = r.gear.pet(petId);
        ItemJobs.State st = r.items;
        ItemJobs.Item it = st.find(itemId);
        if (pet == null || pet.category != 100) {
            s.send3(9009, new Wire.Out().b(0).str("Pet inexistente"));
            return;
        }
        if (it == null || it.category == 26 || it.count <= 0) {
            s.send3(9009, new Wire.Out().b(0).str(pet.name + " nao come isto"));
            return;
        }
        int left;
        synchronized (st) {
            left = --it.count;
            if (left <= 0) {
                st.bag.remove(it);
            }
        }
        s.send3(5013, new Wire.Out().b(1).l(it.id).b(1).b(0).s(left));
        s.send3(9009, new Wire.Out().b(1).str(pet.name + " comeu " + it.name));
    }
}
