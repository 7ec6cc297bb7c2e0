/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of battle. Each
 * role has one monster on the map (a 1026 map object); walking into its range makes the client
 * engage it (3608), and another role online on the same map can be attacked (3605/3616). The
 * stand-in keeps both sides' hp/mp, works out each turn from what was chosen (3602 attack, skill,
 * item, potion, flee, capture; 3618 auto; 3619 time out) and answers with the round (3603) until
 * one side reaches 0 hp, the player flees or the monster is captured. 3614 closes the battle.
 * An attacked role's client is told its hp and mp after each round (3035) and the result (2001).
 * A level up is sent to the others on the map as well (1014 action 5).
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

final class BattleJobs {
    private BattleJobs() {
    }

    /**
     * Monster homes (map pixels), on the top row east and west, away from where roles start, the
     * NPCs and the portals: a monster that fell comes back at the other one.
     */
    static final int[][] HOMES = {{17 * Maps.TILE, 1 * Maps.TILE}, {3 * Maps.TILE, 1 * Maps.TILE}};
    /** Engage distance of the monster (pixels, as WorldScreen measures it). */
    static final int AGGRO = 32;
    /** Hp a health potion and mp a mana potion (bag items of category 1, icons "hp" and "mp") give back in battle. */
    static final int POTION_HP = 30, POTION_MP = 20;
    private static final AtomicInteger BATTLE_IDS = new AtomicInteger(500);

    /** One fighter: the role's own unit, a monster, or another role fought as an opponent. */
    static final class Unit {
        final int side;
        final long id;
        final String name;
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        int level;

        Unit(int side, long id, String name, int hp, int maxHp, int mp, int maxMp, int level) {
            this.side = side;
            this.id = id;
            this.name = name;
            this.hp = hp;
            this.maxHp = maxHp;
            this.mp = mp;
            this.maxMp = maxMp;
            this.level = level;
        }

        int attack() {
            return side == 1 ? 4 + 2 * level : 12 + 2 * level;
        }
    }

    /** A battle under way. */
    static final class Fight {
        final int id;
        final Unit foe;
        /** The opponent role when fighting another player, else null. */
        final World.Role foeRole;
        boolean over;
        boolean won;
        boolean fled;
        boolean captured;
        /** Turns left before each role skill used in this battle can be used again (SkillJobs id). */
        final Map<Integer, Integer> cooldowns = new LinkedHashMap<>();

        Fight(int id, Unit foe, World.Role foeRole) {
            this.id = id;
            this.foe = foe;
            this.foeRole = foeRole;
        }
    }

    /** Per role (World.Role.battle): its monster, the battle under way, potions and trophies. */
    static final class State {
        Unit monster;
        int home;
        int monsterX;
        int monsterY;
        Fight fight;
        int kills;
        final List<String> captured = new ArrayList<>();
    }

    /** Called when a role enters a map: its monster (made anew if none or fallen) as a map object. */
    static void sendObjects(StandInServers.Session s, World.Role r) throws IOException {
        State st = r.battle;
        synchronized (st) {
            st.fight = null;
            if (st.monster == null || st.monster.hp <= 0) {
                spawn(s, st, r.level);
            }
        }
        sendMonster(s, st);
    }

    /** A new monster comes at the role's level. */
    private static void spawn(StandInServers.Session s, State st, int level) {
        st.monster = new Unit(1, s.world.newId(), "Lobo", 40, 40, 10, 10, level);
        st.monsterX = HOMES[st.home][0];
        st.monsterY = HOMES[st.home][1];
    }

    /** 1026 entry type 3: S name, i x, i y, b wander radius, i engage range, b kind, b dir, sprite. */
    private static void sendMonster(StandInServers.Session s, State st) throws IOException {
        Wire.Out out = new Wire.Out().z(true).b(3).l(st.monster.id).str(st.monster.name)
                .i(st.monsterX).i(st.monsterY).b(0).i(AGGRO).b(1).b(0);
        out.b(1).str("/c/0.aef").b(1).str("/c/0.pwd");
        out.z(false);
        s.send3(1026, out);
    }

    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role r = s.role;
        switch (m.id) {
            case 3608:
            case 3605:
            case 3616:
            case 3602:
            case 3617:
            case 3618:
            case 3619:
            case 3614:
                break;
            default:
                return false;
        }
        if (r == null) {
            return true;
        }
        synchronized (r.battle) {
            switch (m.id) {
                case 3608:
                    engageMonster(s, r, m.in.l());
                    break;
                case 3605:
                case 3616:
                    engageRole(s, r, m.in.l(), m.id);
                    break;
                case 3602:
                    turn(s, r, m.in);
                    break;
                case 3618: {
                    Fight f = r.battle.fight;
                    if (f != null && !f.over && m.in.i() == f.id) {
                        round(s, r, f, 1, 0, 0);
                    }
                    break;
                }
                case 3619: {
                    Fight f = r.battle.fight;
                    if (f != null && !f.over && m.in.i() == f.id) {
                        round(s, r, f, 0, 0, 0);
                    }
                    break;
                }
                case 3614:
                    close(s, r);
                    break;
                default:
                    // 3617, the pet's turn: the stand-in's roles have no pet in battle.
                    break;
            }
        }
        return true;
    }

    private static void engageMonster(StandInServers.Session s, World.Role r, long id) throws IOException {
        State st = r.battle;
        if (st.monster == null || st.monster.id != id) {
            s.send3(3605, new Wire.Out().str("Esse monstro nao esta mais aqui"));
            return;
        }
        if (st.fight != null) {
            return;
        }
        start(s, r, new Fight(BATTLE_IDS.incrementAndGet(), st.monster, null));
    }

    private static void engageRole(StandInServers.Session s, World.Role r, long id, int request) throws IOException {
        World.Role foe = null;
        for (StandInServers.Session o : s.world.online) {
            if (o.role != null && o.role.id == id && o != s) {
                foe = o.role;
            }
        }
        if (foe == null || foe.mapId != r.mapId) {
            s.send3(request, new Wire.Out().str("Jogador nao encontrado neste mapa"));
            return;
        }
        if (r.battle.fight != null || foe.battle.fight != null) {
            s.send3(request, new Wire.Out().str("Jogador ja esta em batalha"));
            return;
        }
        Unit u = new Unit(2, foe.id, foe.name, Math.max(foe.hp, 1), foe.maxHp, foe.mp, foe.maxMp, foe.level);
        start(s, r, new Fight(BATTLE_IDS.incrementAndGet(), u, foe));
    }

    /** 3600: the battle opens with the role's unit in one group and the opponent in the other. */
    private static void start(StandInServers.Session s, World.Role r, Fight f) throws IOException {
        State st = r.battle;
        st.fight = f;
        if (f.foeRole != null) {
            f.foeRole.battle.fight = f;
        }
        Wire.Out out = new Wire.Out().i(f.id).b(30).z(true).z(true).z(true).z(f.foeRole == null)
                .str("Batalha contra " + f.foe.name).str("Batalha!").z(potion(r, "hp") != null).z(potion(r, "mp") != null).z(false);
        out.b(1);
        role(out, r.id, r.name, r.hp, r.maxHp, r.mp, r.maxMp, r);
        out.b(1);
        if (f.foeRole != null) {
            role(out, f.foe.id, f.foe.name, f.foe.hp, f.foe.maxHp, f.foe.mp, f.foe.maxMp, f.foeRole);
        } else {
            out.b(1).l(f.foe.id).str(f.foe.name).b(1).i(f.foe.maxHp).i(f.foe.hp).i(f.foe.maxMp).i(f.foe.mp).b(1);
            out.b(1).str("/c/0.aef").b(1).str("/c/0.pwd").b(0).b(-1);
        }
        out.b(0);
        s.send3(3600, out);
    }

    private static void role(Wire.Out out, long id, String name, int hp, int maxHp, int mp, int maxMp, World.Role r)
            throws IOException {
        // variant 1 (attack frames), two unused bytes, rank 1 (name colours of the first kingdom)
        out.b(2).l(id).str(name).b(1).i(maxHp).i(hp).i(maxMp).i(mp).b(1).b(0).b(0).b(1);
        Game.outfit(out, r);
        out.b(-1);
    }

    /** 3602: i battleId, b action, then the action's own fields. */
    private static void turn(StandInServers.Session s, World.Role r, Wire.In in) throws IOException {
        Fight f = r.battle.fight;
        if (f == null || f.over || in.i() != f.id) {
            return;
        }
        int action = in.b();
        long arg = 0;
        int arg2 = 0;
        switch (action) {
            case 2:
                arg = in.i();
                break;
            case 3:
                arg = in.l();
                break;
            case 5:
                arg2 = in.b();
                break;
            default:
                break;
        }
        round(s, r, f, action, arg, arg2);
    }

    /**
     * One round: the role's action (0 none, 1 attack, 2 skill, 3 item, 4 flee, 5 potion, 7 guard,
     * 8 capture), then, while both stand, the opponent's attack. Answers 3603.
     */
    private static void round(StandInServers.Session s, World.Role r, Fight f, int action, long arg, int arg2)
            throws IOException {
        State st = r.battle;
        Unit foe = f.foe;
        Wire.Out out = new Wire.Out().i(f.id);
        boolean guard = false;
        int me = 2;
        f.cooldowns.replaceAll((id, turns) -> Math.max(0, turns - 1));
        switch (action) {
            case 1:
                hit(out, me, r.id, foe, Math.min(12 + 2 * r.level, foe.hp));
                break;
            case 2: {
                // the role's skill (SkillJobs) by its id: its mp cost, its damage (rate % of an attack), its cooldown
                SkillJobs.Skill k = SkillJobs.find(r, (int) arg);
                if (k != null && k.category() == 1 && r.mp >= k.mp() && f.cooldowns.getOrDefault(k.id(), 0) == 0) {
                    r.mp -= k.mp();
                    f.cooldowns.put(k.id(), k.cooldown());
                    out.b(2).b(me).l(r.id).i(k.id()).str(k.name()).b(3).b(0).b(0).b(0).b(1)
                            .i(0).i(-k.mp()).b(1);
                    int dmg = Math.min((12 + 2 * r.level) * k.rate() / 100, foe.hp);
                    foe.hp -= dmg;
                    out.b(foe.side).l(foe.id).b(1).b(1).i(-dmg).b(0);
                } else {
                    hit(out, me, r.id, foe, Math.min(12 + 2 * r.level, foe.hp));
                }
                break;
            }
            case 3:
            case 5: {
                // an item of the bag (3: its id) or the potion shortcuts (5: slot 1 hp, 2 mp); only
                // potions (category 1) work in battle, and one is used up
                ItemJobs.Item it = action == 3 ? r.items.find(arg) : potion(r, arg2 == 1 ? "hp" : arg2 == 2 ? "mp" : null);
                if (it != null && it.category == 1 && it.count > 0) {
                    int left;
                    synchronized (r.items) {
                        left = --it.count;
                        if (left <= 0) {
                            r.items.bag.remove(it);
                        }
                    }
                    boolean mana = it.icon.equals("mp");
                    int gain = mana ? Math.min(POTION_MP, r.maxMp - r.mp) : Math.min(POTION_HP, r.maxHp - r.hp);
                    r.hp += mana ? 0 : gain;
                    r.mp += mana ? gain : 0;
                    out.b(3).b(me).l(r.id).l(it.id).i(mana ? 0 : gain).i(mana ? gain : 0).b(2).b(0);
                    s.send3(5013, new Wire.Out().b(1).l(it.id).b(1).b(0).s(left));
                }
                break;
            }
            case 4:
                f.fled = true;
                out.b(4).b(me).l(r.id).z(true).b(-1).b(0);
                break;
            case 7:
                guard = true;
                break;
            case 8:
                if (f.foeRole == null && foe.hp * 2 <= foe.maxHp) {
                    f.captured = true;
                    out.b(8).b(me).l(r.id).b(foe.side).l(foe.id).z(true).str("Capturado!").b(0);
                } else {
                    out.b(8).b(me).l(r.id).b(foe.side).l(foe.id).z(false).str("Escapou!").b(0);
                }
                break;
            default:
                break;
        }
        if (!f.fled && !f.captured && foe.hp > 0) {
            int dmg = Math.min(guard ? foe.attack() / 2 : foe.attack(), r.hp);
            out.b(1).b(foe.side).l(foe.id).b(2).l(r.id).b(1).b(1).i(-dmg).b(0);
            r.hp -= dmg;
        }
        out.b(-1);
        if (f.foeRole != null) {
            f.foeRole.hp = foe.hp;
            f.foeRole.mp = foe.mp;
        }
        f.over = f.fled || f.captured || foe.hp <= 0 || r.hp <= 0;
        out.z(f.over);
        if (!f.over) {
            out.z(potion(r, "hp") != null).z(potion(r, "mp") != null).b(f.cooldowns.size());
            for (Map.Entry<Integer, Integer> c : f.cooldowns.entrySet()) { // by id, as BattleScreen reads them
                out.i(c.getKey()).b(c.getValue());
            }
            out.b(0);
            out.b(2).b(2).l(r.id).i(r.hp).i(r.mp).b(foe.side).l(foe.id).i(foe.hp).i(foe.mp);
            s.send3(3603, out);
            tellFoe(s, r, f, null);
            return;
        }
        f.won = !f.fled && r.hp > 0;
        int level = r.level;
        String text;
        if (f.fled) {
            text = "Voce fugiu da batalha";
        } else if (!f.won) {
            r.hp = Math.max(1, r.maxHp / 10);
            text = "Voce foi derrotado";
        } else {
            int exp = 100 * foe.level; // a win over a foe of the role's level is a level's worth
            r.exp += exp;
            while (r.exp >= r.maxExp) { // a level up: the bars grow and fill, the next level needs more
                r.exp -= r.maxExp;
                r.level++;
                r.maxExp = 100 * r.level;
                r.maxHp += 20;
                r.maxMp += 10;
                r.hp = r.maxHp;
                r.mp = r.maxMp;
            }
            if (f.captured) {
                st.captured.add(foe.name);
                text = foe.name + " capturado! +" + exp + " exp";
            } else {
                text = "Vitoria! +" + exp + " exp";
            }
            if (f.foeRole == null) {
                st.kills++;
            } else {
                f.foeRole.hp = Math.max(1, f.foeRole.maxHp / 10);
            }
        }
        out.z(f.won).z(true).i(r.hp).i(r.mp).b(0).z(false).str(text);
        if (f.won) {
            boolean monster = f.foeRole == null;
            out.z(monster);
            if (monster) {
                out.l(foe.id);
            }
        }
        s.send3(3603, out);
        if (f.won && r.level > level) { // 3006: level, exp, bars and the text over the role
            s.send3(3006, new Wire.Out().s(r.level).i(r.exp).i(r.maxExp).i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp)
                    .str("Nivel " + r.level + "!"));
            WorldJobs.levelUpdate(s, r);
        } else if (f.won) {
            s.send3(3011, new Wire.Out().i(r.exp));
        }
        tellFoe(s, r, f, f.fled ? r.name + " fugiu da batalha" : f.won ? r.name + " venceu voce" : "Voce venceu " + r.name);
    }

    /** The attacked role's client, when online: its hp and mp (3035) and, at the end, the result. */
    private static void tellFoe(StandInServers.Session s, World.Role r, Fight f, String result) throws IOException {
        StandInServers.Session o = f.foeRole == null ? null : SocialJobs.sessionOf(s.world, f.foeRole);
        if (o != null) {
            World.Role foe = f.foeRole;
            o.send3(3035, new Wire.Out().i(foe.hp).i(foe.maxHp).i(foe.mp).i(foe.maxMp));
            if (result != null) {
                NpcJobs.box(o, "Batalha", result);
            }
        }
    }

    /** The first potion (category 1) of this icon ("hp" or "mp") in the role's bag, or null. */
    private static ItemJobs.Item potion(World.Role r, String icon) {
        synchronized (r.items) {
            for (ItemJobs.Item it : r.items.bag) {
                if (it.category == 1 && it.icon.equals(icon) && it.count > 0) {
                    return it;
                }
            }
        }
        return null;
    }

    /** Attack entry (kind 1): owner, target, hit type 1, hp only, the hp change; no batches. */
    private static void hit(Wire.Out out, int side, long id, Unit target, int dmg) throws IOException {
        target.hp -= dmg;
        out.b(1).b(side).l(id).b(target.side).l(target.id).b(1).b(1).i(-dmg).b(0);
    }

    /**
     * 3614 after the result screen: the battle is closed. The monster leaves for the other home, so
     * the role is not engaged again where it stands: a new one when it fell or was captured.
     */
    private static void close(StandInServers.Session s, World.Role r) throws IOException {
        State st = r.battle;
        Fight f = st.fight;
        if (f == null || !f.over) {
            return;
        }
        st.fight = null;
        if (f.foeRole != null) {
            f.foeRole.battle.fight = null;
            return;
        }
        st.home = 1 - st.home;
        if (f.won) {
            spawn(s, st, r.level);
        } else {
            st.monsterX = HOMES[st.home][0];
            st.monsterY = HOMES[st.home][1];
        }
        sendMonster(s, st);
    }
}
