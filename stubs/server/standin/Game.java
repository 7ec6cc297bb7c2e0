/*
 * Stand-in (not part of the game): the type-3 (logic) messages of the game server. Every request
 * the client sends ends with an 8-byte timestamp, which is not read; only the leading fields are.
 */
package standin;

import java.io.IOException;

final class Game {
    private Game() {
    }

    /** The in-game job areas; the first that answers a request ends the search. */
    private interface Jobs {
        boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException;
    }

    private static final Jobs[] JOB_AREAS = {WorldJobs::handle, NpcJobs::handle, BattleJobs::handle,
        ItemJobs::handle, CharacterJobs::handle, ChatMailJobs::handle, SocialJobs::handle, StallJobs::handle,
        PanelJobs::handle, SkillJobs::handle};

    /** Job table sent in 3019: one job per body shape of PaperCreator. */
    static final String[] JOBS = {"Guerreiro", "Mago", "Arqueiro", "Sacerdote"};

    static void handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        Wire.In in = m.in;
        switch (m.id) {
            case 3019:
                roles(s);
                break;
            case 3033: {
                String nick = in.str().trim();
                if (nick.isEmpty() || s.world.nameTaken(nick)) {
                    s.send3(3033, new Wire.Out().z(false).str(nick.isEmpty() ? "Nome vazio" : "Nome ja usado"));
                } else {
                    s.send3(3033, new Wire.Out().z(true));
                }
                break;
            }
            case 3000:
                create(s, in.str().trim(), in.b(), in.b());
                break;
            case 3001: {
                World.Role r = findRole(s, in.l());
                if (r == null) {
                    s.send3(3001, new Wire.Out().b(0).str("Personagem inexistente"));
                } else {
                    synchronized (s.account) {
                        s.account.roles.remove(r);
                    }
                    s.send3(3001, new Wire.Out().b(1));
                }
                break;
            }
            case 3002: {
                World.Role r = findRole(s, in.l());
                if (r == null) {
                    s.send3(3002, new Wire.Out().b(0).str("Personagem inexistente"));
                } else {
                    enter(s, r);
                }
                break;
            }
            case 1005:
                Media.answer(s, in);
                break;
            default:
                for (Jobs jobs : JOB_AREAS) {
                    in.rewind(); // a job file that read fields and left the message passes it on whole
                    if (jobs.handle(s, m)) {
                        break;
                    }
                }
                break;
        }
    }

    private static World.Role findRole(StandInServers.Session s, long id) {
        if (s.account == null) {
            return null;
        }
        synchronized (s.account) {
            for (World.Role r : s.account.roles) {
                if (r.id == id) {
                    return r;
                }
            }
        }
        return null;
    }

    /** 3019: the job table, the account's roles, the faction table and the client settings. */
    static void roles(StandInServers.Session s) throws IOException {
        Wire.Out out = new Wire.Out().b(JOBS.length);
        for (int i = 0; i < JOBS.length; i++) {
            out.b(i + 1).str(JOBS[i]).str(JOBS[i]).str(JOBS[i]); // name, description, the tag member and ranking lists show
        }
        World.Role[] list = s.account == null ? new World.Role[0] : s.account.roles.toArray(new World.Role[0]);
        out.b(list.length);
        for (World.Role r : list) {
            out.l(r.id).str(r.name).s(r.level).b(r.gender == 1 ? 1 : 0).b(r.job()).b(1).z(false).str("");
            outfit(out, r);
        }
        out.b(3).b(1).str("Reino").i(0).i(0).b(2).str("Imperio").i(0).i(0) // colour rows 1, 2 (MapActor.drawInfo: colorIndex - 1)
                .b(3).str("Neutro").i(0).i(0); // row 3: PetScreen's title colour when no rank is set (the pet screen)
        out.b(0);
        out.b(0).b(1);
        s.send3(3019, out);
    }

    static void outfit(Wire.Out out, World.Role r) throws IOException {
        out.s(r.outfitKind()).b(0).z(false).z(false);
    }

    private static void create(StandInServers.Session s, String nick, byte gender, byte shape) throws IOException {
        if (s.account == null) {
            s.send3(3000, new Wire.Out().b(0).str("Sem conta"));
            return;
        }
        World.Role r;
        synchronized (s.account) {
            if (nick.isEmpty() || s.world.nameTaken(nick)) {
                s.send3(3000, new Wire.Out().b(0).str("Nome ja usado"));
                return;
            }
            if (s.account.roles.size() >= 4) {
                s.send3(3000, new Wire.Out().b(0).str("Limite de personagens"));
                return;
            }
            r = new World.Role(s.world.newId(), nick, gender, shape < 1 || shape > 4 ? 1 : shape);
            s.account.roles.add(r);
        }
        s.send3(3000, new Wire.Out().b(1));
        enter(s, r);
    }

    /** 3002 status 1, the role's skills (3005), 3003 character data, then the map the role stands on (1001, 1002). */
    static void enter(StandInServers.Session s, World.Role r) throws IOException {
        s.role = r;
        Wire.Out out = new Wire.Out().b(1).l(r.id).str(r.name).b(1).b(r.job()).b(r.guild == null ? 0 : 1);
        if (r.guild != null) {
            out.str(r.guild.name); // the guild's name, shown when leaving it (GameState.statusText)
        }
        out.i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp).i(r.level).i(r.exp).i(r.maxExp).b(1);
        outfit(out, r);
        s.send3(3002, out);
        SkillJobs.send(s, r); // 3005, before 3003 lists them on the shortcut panel
        Wire.Out data = new Wire.Out();
        CharacterJobs.equipment(data, r);
        data.b(0).b(0); // skills of the player and of the pet
        ItemJobs.taskData(data, r);
        ItemJobs.shortcutData(data, r);
        data.b(0).b(0).str("");
        s.send3(3003, data);
        Maps.send(s, r);
        ItemJobs.enter(s, r);
        BattleJobs.sendObjects(s, r);
        NpcJobs.sendObjects(s, r);
        if (!s.world.online.contains(s)) {
            s.world.online.add(s);
        }
        WorldJobs.entered(s, r);
        CharacterJobs.entered(s, r);
        settings(s, r);
    }

    /** 3509: the role's look mode (i). No 3032: the client keeps its own options, never sending them. */
    private static void settings(StandInServers.Session s, World.Role r) throws IOException {
        s.send3(3509, new Wire.Out().i(r.facelift));
    }
}
