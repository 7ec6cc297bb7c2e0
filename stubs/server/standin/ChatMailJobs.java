/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of chat, mail, help and announcements.
 *
 * Chat: 7301 is a line on a channel (0 area: the same map, 1 team, 3 guild, 5 world: everyone
 * online; 2 whisper: the named role) and goes out as 7302, typed with ChatScreen's category, to every
 * online role on that channel that has not blocked it (7317 stores the block mask); an attached
 * item is remembered so 7303 can describe it. Mail: each role keeps a mailbox (World.Role.mailbox);
 * 7205 puts a mail in the receiver's box (gold leaves the sender's money), 7201 lists it, 7202
 * reads, 7203 takes the attachment (a priced mail costs its price), 7207 sends a priced mail back,
 * 7204 deletes, 7206 describes the attachment, 7209 opens a mail to the GM. Help 7310/7311 and
 * about 1037 are built from the stand-in's own map and who is online.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class ChatMailJobs {
    private ChatMailJobs() {
    }

    /** Block bit of a channel code (InputForm.saveChannelFlags). */
    static int blockBit(int channel) {
        switch (channel) {
            case 0:
                return 2;
            case 3:
                return 4;
            case 1:
                return 8;
            case 5:
                return 1;
            case 2:
                return 16;
            default:
                return 0;
        }
    }

    /** One mail in a mailbox. */
    static final class Mail {
        final long id;
        final long fromId;
        final String from;
        final String title;
        final String body;
        /** 0 from a player, 1 from the system, 2 priced (cash on delivery), 3 priced and paid. */
        byte category;
        boolean read;
        int gold;
        /** Attached item (type 1 item from the bag, 99/100 pets), its count and the receiver's price. */
        byte itemType;
        long itemId;
        String itemName;
        int itemCategory;
        int itemPrice;
        String itemIcon;
        int count;
        int price;
        final long sent = System.currentTimeMillis();

        Mail(long id, long fromId, String from, String title, String body) {
            this.id = id;
            this.fromId = fromId;
            this.from = from;
            this.title = title;
            this.body = body;
        }

        boolean hasAttachment() {
            return count > 0 || gold > 0;
        }
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role me = s.role;
        Wire.In in = m.in;
        switch (m.id) {
            case 7301:
                chat(s, in);
                return true;
            case 7303: {
                in.b();
                String text = s.world.shownItems.get(in.l());
                s.send3(7303, new Wire.Out().str(text == null ? "O item j\u00e1 n\u00e3o existe" : text));
                return true;
            }
            case 7317:
                if (me != null) {
                    me.chatBlock = in.b();
                    s.send3(7317, new Wire.Out().b(me.chatBlock));
                }
                return true;
            case 7201:
                list(s);
                return true;
            case 7202:
                read(s, in.l());
                return true;
            case 7203:
                take(s, in.l());
                return true;
            case 7204:
                delete(s, in.l());
                return true;
            case 7205:
                send(s, in);
                return true;
            case 7206: {
                Mail mail = find(me, in.l());
                s.send3(7206, new Wire.Out().str(mail == null || !mail.hasAttachment() ? "Sem anexo"
                        : describe(mail)));
                return true;
            }
            case 7207:
                reject(s, in.l());
                return true;
            case 7209: {
                int open = 0;
                for (Mail g : s.world.gmMail) {
                    if (me != null && g.fromId == me.id) {
                        open++;
                    }
                }
                s.send3(7209, open >= 3 ? new Wire.Out().b(0).str("Voc\u00ea j\u00e1 tem 3 mensagens ao GM por responder")
                        : new Wire.Out().b(1));
                return true;
            }
            case 7310:
                help(s, in);
                return true;
            case 1037:
                about(s);
                return true;
            default:
                return false;
        }
    }

    // ---- chat ----

    private static void chat(StandInServers.Session s, Wire.In in) throws IOException {
        World.Role me = s.role;
        if (me == null) {
            return;
        }
        byte channel = in.b();
        long targetId = channel == 2 ? in.l() : -1;
        byte slot = in.b();
        long itemId = -1;
        if (slot >= 0) {
            itemId = in.l();
            String itemText = in.str();
            ItemJobs.Item it = me.items.find(itemId);
            s.world.shownItems.put(itemId, it == null ? itemText
                    : it.name + " x" + it.count + "\nPre\u00e7o: " + it.price + "G\nDe " + me.name);
        }
        String text = in.str();
        World.Role target = null;
        List<StandInServers.Session> to = new ArrayList<>();
        if (channel == 2) {
            StandInServers.Session t = sessionOf(s.world, targetId);
            if (t == null) {
                s.send3(7301, new Wire.Out().str("O jogador n\u00e3o est\u00e1 online"));
                return;
            }
            target = t.role;
            if ((target.chatBlock & 16) != 0) {
                s.send3(7301, new Wire.Out().str(target.name + " n\u00e3o aceita sussurros"));
                return;
            }
            to.add(t);
            if (t != s) {
                to.add(s);
            }
        } else {
            for (StandInServers.Session o : s.world.online) {
                World.Role r = o.role;
                if (r == null || (r.chatBlock & blockBit(channel)) != 0 && o != s) {
                    continue;
                }
                boolean on;
                switch (channel) {
                    case 0:
                        on = r.mapId == me.mapId;
                        break;
                    case 1:
                        on = o == s || me.team != null && r.team == me.team;
                        break;
                    case 3:
                        on = o == s || me.guild != null && r.guild == me.guild;
                        break;
                    case 5:
                        on = true;
                        break;
                    default:
                        on = false;
                        break;
                }
                if (on) {
                    to.add(o);
                }
            }
        }
        Wire.Out line = new Wire.Out().b(category(channel)).l(me.id).str(me.name);
        if (channel == 2) {
            line.l(target.id).str(target.name);
        }
        line.l(itemId).str(text);
        if (itemId > 0) {
            line.b(0); // quality: the stand-in keeps none for items
        }
        byte[] payload = line.toBytes();
        for (StandInServers.Session o : to) {
            Wire.write(o.out, 3, 7302, payload);
        }
    }

    /** The category ChatScreen.addMessage files a channel's line under: 1 "Grêmio" (guild), 3 "Mundo" (world), 5 only "área" (team). */
    static int category(int channel) {
        return channel == 3 ? 1 : channel == 5 ? 3 : channel == 1 ? 5 : channel;
    }

    private static StandInServers.Session sessionOf(World w, long roleId) {
        for (StandInServers.Session o : w.online) {
            if (o.role != null && o.role.id == roleId) {
                return o;
            }
        }
        return null;
    }

    // ---- mail ----

    static World.Role roleNamed(World w, String name) {
        synchronized (w) {
            for (World.Account a : w.accounts.values()) {
                for (World.Role r : a.roles) {
                    if (r.name.equals(name)) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    private static Mail find(World.Role r, long id) {
        if (r != null) {
            for (Mail mail : r.mailbox) {
                if (mail.id == id) {
                    return mail;
                }
            }
        }
        return null;
    }

    static int unread(World.Role r) {
        int n = 0;
        for (Mail mail : r.mailbox) {
            if (!mail.read) {
                n++;
            }
        }
        return n;
    }

    private static String describe(Mail mail) {
        StringBuilder b = new StringBuilder();
        if (mail.count > 0) {
            b.append(mail.itemName).append(" x").append(mail.count).append('\n');
        }
        if (mail.gold > 0) {
            b.append(mail.gold).append(" ouro\n");
        }
        if (mail.price > 0) {
            b.append("Pre\u00e7o: ").append(mail.price).append(" ouro");
        }
        return b.toString().trim();
    }

    /** 7201: the mailbox, newest first, then the counts MailScreen keeps. */
    private static void list(StandInServers.Session s) throws IOException {
        World.Role me = s.role;
        List<Mail> box = me == null ? new ArrayList<>() : new ArrayList<>(me.mailbox);
        Wire.Out out = new Wire.Out().s(box.size()).s(me == null ? 0 : unread(me));
        int total = 0;
        int unreadWith = 0;
        int readWith = 0;
        for (int i = box.size() - 1; i >= 0; i--) {
            Mail mail = box.get(i);
            out.l(mail.id).l(mail.fromId).str(mail.from).b(mail.read ? 1 : 0).b(mail.category).str(mail.title)
                    .b(mail.hasAttachment() ? 1 : 0);
            if (mail.category != 1) {
                total++;
            }
            if (mail.hasAttachment() && mail.category != 2) {
                if (mail.read) {
                    readWith++;
                } else {
                    unreadWith++;
                }
            }
        }
        out.b(total).b(unreadWith).b(readWith);
        s.send3(7201, out);
    }

    private static void read(StandInServers.Session s, long id) throws IOException {
        Mail mail = find(s.role, id);
        if (mail == null) {
            s.send3(7202, new Wire.Out().b(0).str("O e-mail n\u00e3o existe"));
            return;
        }
        mail.read = true;
        Wire.Out out = new Wire.Out().b(1).i(mail.gold).str(mail.from).str(mail.title).str(mail.body).i(mail.count);
        if (mail.count > 0) {
            out.str(mail.itemName);
            if (mail.category == 2) {
                out.i(mail.price);
            }
        }
        long days = Math.max(0, 30 - (System.currentTimeMillis() - mail.sent) / 86400000L);
        s.send3(7202, out.str(days + " dias"));
    }

    private static void take(StandInServers.Session s, long id) throws IOException {
        World.Role me = s.role;
        Mail mail = find(me, id);
        if (mail == null || !mail.hasAttachment()) {
            s.send3(7203, new Wire.Out().b(0).str("Este e-mail n\u00e3o tem anexo"));
            return;
        }
        synchronized (me.items) {
            if (mail.category == 2 && me.money < mail.price) {
                s.send3(7203, new Wire.Out().b(0).str("Ouro insuficiente para pagar " + mail.price + "G"));
                return;
            }
            if (mail.category == 2) {
                me.money -= mail.price;
                World.Role seller = CharacterJobs.roleById(s.world, mail.fromId);
                if (seller != null) {
                    synchronized (seller.items) {
                        seller.money += mail.price;
                    }
                }
                mail.category = 3;
            }
            me.money += mail.gold;
        }
        ItemJobs.Item got = null;
        if (mail.count > 0 && mail.itemIcon != null) {
            for (int i = 0; i < mail.count; i++) {
                got = me.items.add(mail.itemCategory, mail.itemName, mail.itemPrice, mail.itemIcon);
            }
        }
        mail.gold = 0;
        mail.count = 0;
        mail.price = 0;
        s.send3(7203, new Wire.Out().b(1));
        if (got != null) {
            Wire.Out rec = new Wire.Out().b(0);
            ItemJobs.record(rec, got);
            s.send3(5001, rec);
        }
        s.send3(6501, new Wire.Out().b(2).i(me.money));
    }

    /** 7204: one mail, or -1 all, -2 read, -3 all without attachment, -4 read without attachment. */
    private static void delete(StandInServers.Session s, long id) throws IOException {
        World.Role me = s.role;
        if (me == null) {
            s.send3(7204, new Wire.Out().b(0).str("Sem personagem"));
            return;
        }
        if (id >= 0) {
            Mail mail = find(me, id);
            if (mail == null) {
                s.send3(7204, new Wire.Out().b(0).str("O e-mail n\u00e3o existe"));
                return;
            }
            if (mail.category == 2) {
                s.send3(7204, new Wire.Out().b(0).str("Um e-mail com pre\u00e7o s\u00f3 pode ser rejeitado"));
                return;
            }
            me.mailbox.remove(mail);
        } else {
            for (Mail mail : me.mailbox) {
                boolean gone = mail.category != 2 && (id == -1 || id == -2 && mail.read
                        || id == -3 && !mail.hasAttachment() || id == -4 && !mail.hasAttachment() && mail.read);
                if (gone) {
                    me.mailbox.remove(mail);
                }
            }
        }
        s.send3(7204, new Wire.Out().b(1).l(id));
    }

    private static void send(StandInServers.Session s, Wire.In in) throws IOException {
        World.Role me = s.role;
        String to = in.str().trim();
        String title = in.str();
        String body = in.str();
        int count = in.i();
        byte type = 0;
        long itemId = -1;
        String itemName = null;
        int price = 0;
        if (count > 0) {
            type = in.b();
            itemId = in.l();
            itemName = in.str();
            price = in.i();
        }
        int gold = in.i();
        if (me == null) {
            s.send3(7205, new Wire.Out().b(0).str("Sem personagem"));
            return;
        }
        Mail mail = new Mail(s.world.newId(), me.id, me.name, title, body);
        if (to.equals("GM")) {
            s.world.gmMail.add(mail);
            s.send3(7205, new Wire.Out().b(1));
            return;
        }
        World.Role receiver = roleNamed(s.world, to);
        String refused = receiver == null ? "O destinat\u00e1rio n\u00e3o existe"
                : receiver == me ? "N\u00e3o pode enviar e-mail para si mesmo"
                : receiver.mailbox.size() >= 50 ? "A caixa de correio de " + to + " est\u00e1 cheia"
                : gold < 0 || price < 0 ? "Valor inv\u00e1lido" : null;
        ItemJobs.Item it = count > 0 && type == 1 ? me.items.find(itemId) : null;
        if (refused == null && count > 0 && type == 1 && (it == null || it.count < count)) {
            refused = "Voc\u00ea n\u00e3o tem " + (it == null ? "este item" : count + " " + it.name);
        }
        int left = 0;
        if (refused == null) {
            synchronized (me.items) {
                if (me.money < gold) {
                    refused = "Ouro insuficiente";
                } else {
                    me.money -= gold;
                    if (it != null) {
                        left = it.count -= count;
                        if (left <= 0) {
                            me.items.bag.remove(it);
                        }
                    }
                }
            }
        }
        if (refused != null) {
            s.send3(7205, new Wire.Out().b(0).str(refused));
            return;
        }
        mail.gold = gold;
        if (count > 0) {
            mail.itemType = type;
            mail.itemId = itemId;
            mail.itemName = it == null ? itemName : it.name;
            mail.count = count;
            mail.price = price;
            mail.category = (byte) (price > 0 ? 2 : 0);
            if (it != null) {
                mail.itemCategory = it.category;
                mail.itemPrice = it.price;
                mail.itemIcon = it.icon;
                if (left <= 0) {
                    Wire.Out gone = new Wire.Out().b(0);
                    ItemJobs.record(gone, it);
                    s.send3(5001, gone);
                } else {
                    s.send3(5013, new Wire.Out().b(1).l(it.id).b(1).b(0).s(left));
                }
            }
        }
        if (gold > 0) {
            s.send3(6501, new Wire.Out().b(2).i(me.money));
        }
        receiver.mailbox.add(mail);
        s.send3(7205, new Wire.Out().b(1));
        StandInServers.Session rs = sessionOf(s.world, receiver.id);
        if (rs != null) {
            rs.send3(7208, new Wire.Out().s(unread(receiver)));
        }
    }

    /** 7207: a priced mail goes back to its sender with its attachment. */
    private static void reject(StandInServers.Session s, long id) throws IOException {
        World.Role me = s.role;
        Mail mail = find(me, id);
        if (mail == null || mail.category != 2) {
            s.send3(7207, new Wire.Out().b(0).str("S\u00f3 um e-mail com pre\u00e7o pode ser rejeitado"));
            return;
        }
        me.mailbox.remove(mail);
        World.Role sender = CharacterJobs.roleById(s.world, mail.fromId);
        if (sender != null) {
            Mail back = new Mail(s.world.newId(), me.id, me.name, "Devolvido: " + mail.title,
                    me.name + " rejeitou o seu e-mail.");
            back.category = 1;
            back.gold = mail.gold;
            back.itemType = mail.itemType;
            back.itemId = mail.itemId;
            back.itemName = mail.itemName;
            back.itemCategory = mail.itemCategory;
            back.itemPrice = mail.itemPrice;
            back.itemIcon = mail.itemIcon;
            back.count = mail.count;
            sender.mailbox.add(back);
            StandInServers.Session ss = sessionOf(s.world, sender.id);
            if (ss != null) {
                ss.send3(7208, new Wire.Out().s(unread(sender)));
            }
        }
        s.send3(7207, new Wire.Out().b(1));
    }

    // ---- help, announcements, about ----

    private static final String[] HELP_TITLES = {"instru\u00e7\u00f5es de opera\u00e7\u00e3o", "introdu\u00e7\u00e3o comerciante",
        "jogo b\u00e1sico", "jogo S\u00eanior", "Propriedades da Fun\u00e7\u00e3o", "cultura de jogo"};

    /** 7310 with a long help tag (10001-10006) lists its topics; with an int topic id, shows the topic. */
    private static void help(StandInServers.Session s, Wire.In in) throws IOException {
        World.Role me = s.role;
        if (in.length() >= 16) {
            long tag = in.l();
            int k = (int) (tag - 10001);
            if (k < 0 || k >= HELP_TITLES.length) {
                s.send3(7311, new Wire.Out().b(-1));
                return;
            }
            int base = (k + 1) * 10;
            s.send3(7311, new Wire.Out().b(0).str(HELP_TITLES[k]).b(3)
                    .i(base + 1).str("An\u00fancios").i(base + 2).str("Teclas").i(base + 3).str("Onde estou"));
            return;
        }
        int topic = in.i() % 10;
        Wire.Out out = new Wire.Out().b(1);
        switch (topic) {
            case 1: {
                int online = s.world.online.size();
                out.str("An\u00fancios").str("Servidor local aberto. " + online + (online == 1 ? " jogador" : " jogadores")
                        + " online agora." + (me == null ? "" : " Voc\u00ea tem " + unread(me) + " e-mail(s) por ler.")).b(0);
                break;
            }
            case 2:
                out.str("Teclas").str("0 falar, # bate-papo, * e-mail, 3 tarefas, 7 mochila, tecla esquerda menu.").b(0);
                break;
            default: {
                long map = me == null ? Maps.FIRST : me.mapId;
                int cx = Maps.COLS / 2 * Maps.TILE;
                int cy = Maps.ROWS / 2 * Maps.TILE;
                out.str("Onde estou").str("Voc\u00ea est\u00e1 em Campo " + map + ", um mapa de " + Maps.COLS + "x" + Maps.ROWS
                        + ". Escolha o destino para andar at\u00e9 o centro.").b(1).l(map).i(cx).i(cy).str("Centro do Campo " + map);
                break;
            }
        }
        s.send3(7311, out);
    }

    private static void about(StandInServers.Session s) throws IOException {
        int accounts;
        synchronized (s.world) {
            accounts = s.world.accounts.size();
        }
        s.send3(1037, new Wire.Out().str("Servidor de teste local.\n" + accounts + " conta(s), "
                + s.world.online.size() + " jogador(es) online.\nMapa: " + Maps.COLS + "x" + Maps.ROWS + "."));
    }
}
