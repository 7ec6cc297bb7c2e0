/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of the social lists: team, guild, friends, master and apprentice, rankings.
 * Rankings: the building's menu codes PLAYER_RANKING and WAR_RANKING answer 1034 and 1041. Founding
 * or joining a guild sends its name (3039).
 * Teams, guilds, relation lists and master/apprentice links live in World (World.guilds, the
 * social fields of World.Role); an offer waiting for an answer (team invite or application, guild
 * invite or application, master request) is kept on the role that must answer it.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class SocialJobs {
    private SocialJobs() {
    }

    /** Players per team, apprentices per master. */
    static final int TEAM_MAX = 4;
    static final int APPRENTICE_MAX = 3;
    /** Menu codes of the building's rankings (NpcJobs): players by merit (1034), guilds by war (1041). */
    static final int PLAYER_RANKING = 61201, WAR_RANKING = 61202;

    /** A team: the leader is also the first member. */
    static final class Team {
        World.Role leader;
        final List<World.Role> members = new CopyOnWriteArrayList<>();
        /** An application waiting for the leader's answer (7513 -> 7514). */
        World.Role applicant;
    }

    /** A guild: rank 3 leader, 2 officer, 1 member (the client's GameState.currentTab). */
    static final class Guild {
        final long id;
        final String name;
        String notice = "";
        final Map<World.Role, Integer> ranks = new LinkedHashMap<>();
        final Map<World.Role, Integer> merit = new LinkedHashMap<>();
        final List<Guild> allies = new CopyOnWriteArrayList<>();
        final List<Guild> foes = new CopyOnWriteArrayList<>();
        /** An application waiting for the leader's answer (7414 -> 7415 -> 7416). */
        World.Role applicant;

        Guild(long id, String name) {
            this.id = id;
            this.name = name;
        }

        synchronized World.Role leader() {
            for (Map.Entry<World.Role, Integer> e : ranks.entrySet()) {
                if (e.getValue() == 3) {
                    return e.getKey();
                }
            }
            return null;
        }

        synchronized List<World.Role> members() {
            return new ArrayList<>(ranks.keySet());
        }

        int level() {
            return 1 + ranks.size() / 5;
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
            // ---- team ----
            case 7501:
                createTeam(s, r, true);
                return true;
            case 7502:
                inviteToTeam(s, r, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 7503:
                answerTeamInvite(s, r, in.b() == 1);
                return true;
            case 7504:
                disbandTeam(s, r, in.z(), in.available() > 8 && in.z());
                return true;
            case 7505:
            case 7506:
                follow(s, r, m.id == 7505);
                return true;
            case 7508:
                leaveTeam(s, r);
                return true;
            case 7513:
                applyToTeam(s, r, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 7514:
                answerTeamApplication(s, r, in.b() == 1);
                return true;
            // ---- guild ----
            case 2001:
                in.rewind();
                return guildCode(s, r, in);
            case 7410: { // l guild id (a row of the 7413 ranking), -1 the own guild
                long id = in.l();
                Guild found = id == -1 ? r.guild : null;
                for (Guild x : s.world.guilds) {
                    if (x.id == id) {
                        found = x;
                    }
                }
                guildDetail(s, found);
                return true;
            }
            case 7402:
                createGuild(s, r, in.str().trim());
                return true;
            case 7403:
                disbandGuild(s, r);
                return true;
            case 7404:
                inviteToGuild(s, r, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 7405:
                answerGuildInvite(s, r, in.b() == 1);
                return true;
            case 7407:
            case 7408:
            case 7409:
                manageMember(s, r, m.id, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 7411:
                guildMembers(s, r);
                return true;
            case 7414:
                applyToGuild(s, r, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 7416:
                answerGuildApplication(s, r, in.b() == 1);
                return true;
            case 7417:
                leaveGuild(s, r);
                return true;
            case 7425:
                setNotice(s, r, in.str().trim());
                return true;
            case 7426:
                if (r.guild == null) {
                    s.send3(7426, new Wire.Out().z(false).str("Voc\u00ea n\u00e3o aderiu \u00e0 Associa\u00e7\u00e3o!"));
                } else {
                    String n = r.guild.notice;
                    s.send3(7426, new Wire.Out().z(true).str(n.isEmpty() ? "Nenhum aviso." : n));
                }
                return true;
            case 7427:
                foreignAffairs(s, r);
                return true;
            // ---- friends, blacklist, enemies ----
            case 2191:
                relations(s, r);
                return true;
            case 2101:
                addFriend(s, r, CharacterJobs.roleById(s.world, in.l()), 2101);
                return true;
            case 2102:
                addFriend(s, r, roleNamed(s.world, in.str().trim()), 2102);
                return true;
            case 2122:
                lockEnemy(s, r, CharacterJobs.roleById(s.world, in.l()), in.z());
                return true;
            case 2104:
            case 2152:
            case 2153:
                relationRow(s, r, m.id, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 7419: // b 0 the panel / 1 another page, s page, i rows a page
                guildRelations(s, r, in.b(), in.s(), in.i());
                return true;
            case 7420: { // b 0: S guild name, b stance; b 1: l guild id, b stance (0 neutral, 1 ally, 2 enemy)
                boolean byName = in.b() == 0;
                Guild to = null;
                String name = byName ? in.str().trim() : null;
                long id = byName ? 0 : in.l();
                for (Guild x : s.world.guilds) {
                    if (byName ? x.name.equals(name) : x.id == id) {
                        to = x;
                    }
                }
                setGuildRelation(s, r, to, in.b());
                return true;
            }
            // ---- master and apprentice ----
            case 3606:
                askMaster(s, r, CharacterJobs.roleById(s.world, in.l()));
                return true;
            case 2131:
                // -32 sends i value (accept), -33 sends b 0 (refuse): 12 and 9 bytes with the timestamp.
                answerMaster(s, r, in.length() >= 12 && in.i() != 0);
                return true;
            default:
                return false;
        }
    }

    // ------------------------------------------------------------------ lookups

    static World.Role roleNamed(World w, String name) {
        synchronized (w) {
            for (World.Account a : w.accounts.values()) {
                for (World.Role x : a.roles) {
                    if (x.name.equalsIgnoreCase(name)) {
                        return x;
                    }
                }
            }
        }
        return null;
    }

    /** The session of a role in the world, or null when it is offline. */
    static StandInServers.Session sessionOf(World w, World.Role r) {
        for (StandInServers.Session x : w.online) {
            if (x.role == r && !x.socket.isClosed()) {
                return x;
            }
        }
        return null;
    }

    private static void tell(World w, World.Role r, int id, Wire.Out out) throws IOException {
        StandInServers.Session x = sessionOf(w, r);
        if (x != null) {
            x.send3(id, out);
        }
    }

    /** 7511: a line on the bar (b frames, S text, b 1 left). */
    private static void bar(World w, World.Role r, String text) throws IOException {
        tell(w, r, 7511, new Wire.Out().b(1).str(text).b(1));
    }

    // ------------------------------------------------------------------ team

    /** 7507 to every member: b n x (l id, S name, b 1 leader / 0). */
    private static void sendMembers(World w, Team t) throws IOException {
        for (World.Role to : t.members) {
            tell(w, to, 7507, members(t));
        }
    }

    private static Wire.Out members(Team t) throws IOException {
        Wire.Out out = new Wire.Out().b(t.members.size());
        for (World.Role x : t.members) {
            out.l(x.id).str(x.name).b(x == t.leader ? 1 : 0);
        }
        return out;
    }

    private static Team createTeam(StandInServers.Session s, World.Role r, boolean answer) throws IOException {
        if (r.team != null) {
            if (answer) {
                s.send3(7501, new Wire.Out().b(0).str("Voc\u00ea j\u00e1 est\u00e1 numa equipa!"));
            }
            return r.team;
        }
        Team t = new Team();
        t.leader = r;
        t.members.add(r);
        r.team = t;
        s.send3(7501, new Wire.Out().b(1));
        sendMembers(s.world, t);
        return t;
    }

    private static void inviteToTeam(StandInServers.Session s, World.Role r, World.Role to) throws IOException {
        String refusal = null;
        if (to == null || to == r) {
            refusal = "Jogador inexistente.";
        } else if (sessionOf(s.world, to) == null) {
            refusal = to.name + " n\u00e3o est\u00e1 online.";
        } else if (to.team != null) {
            refusal = to.name + " j\u00e1 est\u00e1 numa equipa.";
        } else if (r.team != null && r.team.leader != r) {
            refusal = "S\u00f3 o l\u00edder pode convidar.";
        } else if (r.team != null && r.team.members.size() >= TEAM_MAX) {
            refusal = "A equipa est\u00e1 cheia.";
        }
        if (refusal != null) {
            s.send3(7502, new Wire.Out().b(0).str(refusal));
            return;
        }
        createTeam(s, r, false);
        to.teamOffer = r;
        s.send3(7502, new Wire.Out().b(1));
        tell(s.world, to, 7503, new Wire.Out().str(r.name + " convida voc\u00ea para a equipa. Aceitar?"));
    }

    private static void answerTeamInvite(StandInServers.Session s, World.Role r, boolean yes) throws IOException {
        World.Role from = r.teamOffer;
        r.teamOffer = null;
        if (from == null) {
            return;
        }
        Team t = from.team;
        if (!yes) {
            bar(s.world, from, r.name + " recusou o convite.");
            return;
        }
        if (t == null || r.team != null || t.members.size() >= TEAM_MAX) {
            bar(s.world, r, "O convite j\u00e1 n\u00e3o \u00e9 v\u00e1lido.");
            return;
        }
        join(s.world, t, r);
    }

    private static void join(World w, Team t, World.Role r) throws IOException {
        t.members.add(r);
        r.team = t;
        sendMembers(w, t);
        for (World.Role x : t.members) {
            bar(w, x, r.name + " entrou na equipa.");
        }
    }

    private static void applyToTeam(StandInServers.Session s, World.Role r, World.Role to) throws IOException {
        Team t = to == null ? null : to.team;
        if (r.team != null) {
            s.send3(7513, new Wire.Out().b(0).str("Voc\u00ea j\u00e1 est\u00e1 numa equipa."));
        } else if (t == null) {
            s.send3(7513, new Wire.Out().b(0).str(to == null ? "Jogador inexistente." : to.name + " n\u00e3o tem equipa."));
        } else if (t.members.size() >= TEAM_MAX) {
            s.send3(7513, new Wire.Out().b(0).str("A equipa est\u00e1 cheia."));
        } else if (sessionOf(s.world, t.leader) == null) {
            s.send3(7513, new Wire.Out().b(0).str("O l\u00edder n\u00e3o est\u00e1 online."));
        } else {
            t.applicant = r;
            tell(s.world, t.leader, 7513, new Wire.Out().b(1).str(r.name + " quer entrar na sua equipa. Aceitar?"));
            bar(s.world, r, "Pedido enviado a " + t.leader.name + ".");
        }
    }

    private static void answerTeamApplication(StandInServers.Session s, World.Role r, boolean yes) throws IOException {
        Team t = r.team;
        World.Role who = t == null || t.leader != r ? null : t.applicant;
        if (who == null) {
            s.send3(7514, new Wire.Out().b(0).str("N\u00e3o h\u00e1 pedido."));
            return;
        }
        t.applicant = null;
        if (!yes) {
            s.send3(7514, new Wire.Out().b(1));
            bar(s.world, who, r.name + " recusou o seu pedido.");
        } else if (who.team != null || t.members.size() >= TEAM_MAX) {
            s.send3(7514, new Wire.Out().b(0).str(who.team != null ? who.name + " j\u00e1 est\u00e1 numa equipa." : "A equipa est\u00e1 cheia."));
        } else {
            s.send3(7514, new Wire.Out().b(1));
            join(s.world, t, who);
        }
    }

    /** 7504 z true asks (leader only); 7504 z false, z yes answers the confirm box. */
    private static void disbandTeam(StandInServers.Session s, World.Role r, boolean ask, boolean yes) throws IOException {
        Team t = r.team;
        if (t == null || t.leader != r) {
            if (ask || yes) {
                s.send3(7504, new Wire.Out().z(false).b(0).str(t == null ? "Voc\u00ea n\u00e3o est\u00e1 numa equipa." : "S\u00f3 o l\u00edder pode dissolver a equipa."));
            }
            return;
        }
        if (ask) {
            s.send3(7504, new Wire.Out().z(true).str("Dissolver a equipa?"));
            return;
        }
        if (!yes) {
            return;
        }
        for (World.Role x : t.members) {
            x.team = null;
            x.following = false;
            if (x != r) {
                tell(s.world, x, 7510, new Wire.Out());
            }
        }
        t.members.clear();
        s.send3(7504, new Wire.Out().z(false).b(1));
    }

    private static void leaveTeam(StandInServers.Session s, World.Role r) throws IOException {
        Team t = r.team;
        if (t == null) {
            s.send3(7508, new Wire.Out().b(0).str("Voc\u00ea n\u00e3o est\u00e1 numa equipa."));
            return;
        }
        t.members.remove(r);
        r.team = null;
        r.following = false;
        s.send3(7508, new Wire.Out().b(1));
        if (t.members.isEmpty()) {
            return;
        }
        if (t.leader == r) {
            t.leader = t.members.get(0);
            t.leader.following = false;
        }
        sendMembers(s.world, t);
        for (World.Role x : t.members) {
            bar(s.world, x, r.name + " deixou a equipa.");
        }
    }

    private static void follow(StandInServers.Session s, World.Role r, boolean on) throws IOException {
        int id = on ? 7505 : 7506;
        Team t = r.team;
        if (on && (t == null || t.leader == r)) {
            s.send3(id, new Wire.Out().b(0).str(t == null ? "Voc\u00ea n\u00e3o est\u00e1 numa equipa." : "O l\u00edder n\u00e3o segue ningu\u00e9m."));
            return;
        }
        r.following = on;
        s.send3(id, new Wire.Out().b(1));
    }

    // ------------------------------------------------------------------ guild

    /** 2001 codes of the guild and the ranking lists; other codes are left to the others. */
    private static boolean guildCode(StandInServers.Session s, World.Role r, Wire.In in) throws IOException {
        Guild g = r.guild;
        switch (in.i()) {
            case 40159:
                guildDetail(s, g);
                return true;
            case 40170:
                // Found a guild: ask for the name (InputForm 14 sends 7402).
                if (g != null) {
                    s.send3(7402, new Wire.Out().b(0).str("Voc\u00ea j\u00e1 tem uma associa\u00e7\u00e3o."));
                } else {
                    s.send3(7424, new Wire.Out().str(""));
                }
                return true;
            case 40172: {
                // Guild ranking: by members, then by founding order.
                List<Guild> list = new ArrayList<>(s.world.guilds);
                list.sort((a, b) -> b.ranks.size() - a.ranks.size());
                Wire.Out out = new Wire.Out().l(g == null ? -1 : g.id).i(list.size());
                for (Guild x : list) {
                    out.l(x.id).str(x.name).i(x.level());
                }
                s.send3(7413, out);
                return true;
            }
            case 40160: {
                // Contribution of the own guild's members.
                List<World.Role> list = g == null ? new ArrayList<>() : g.members();
                Wire.Out out = new Wire.Out().i(list.size());
                for (World.Role x : list) {
                    Integer rank = g.ranks.get(x);
                    Integer merit = g.merit.get(x);
                    out.l(x.id).str(x.name).b(x.gender == 1 ? 1 : 0).i(x.level).b(x.job())
                            .b(rank == null ? 1 : rank).i(merit == null ? 0 : merit);
                }
                s.send3(7418, out);
                return true;
            }
            case PLAYER_RANKING: {
                // Every role the stand-in holds, by its merit in its guild, then by level (at most 100: a byte counts them).
                List<World.Role> list = new ArrayList<>();
                synchronized (s.world) {
                    for (World.Account a : s.world.accounts.values()) {
                        list.addAll(a.roles);
                    }
                }
                list.sort((a, b) -> merit(b) != merit(a) ? merit(b) - merit(a) : b.level - a.level);
                list = list.subList(0, Math.min(list.size(), 100));
                Wire.Out out = new Wire.Out().str("Ranking de jogadores").b(list.size());
                for (World.Role x : list) {
                    out.l(x.id).b(x.gender == 1 ? 1 : 0).str(x.name).s(x.level).b(x.job()).i(merit(x));
                }
                s.send3(2001, new Wire.Out().b(-1)); // the client waits for a 2001 after a menu code
                s.send3(1034, out);
                return true;
            }
            case WAR_RANKING: {
                // Guild war: the guilds by the enemies they declared, then by members.
                List<Guild> list = new ArrayList<>(s.world.guilds);
                list.sort((a, b) -> a.foes.size() != b.foes.size() ? b.foes.size() - a.foes.size() : b.ranks.size() - a.ranks.size());
                Wire.Out out = new Wire.Out().i(list.size());
                for (Guild x : list) {
                    out.l(x.id).str(x.name).s(x.level());
                }
                s.send3(2001, new Wire.Out().b(-1));
                s.send3(1041, out);
                return true;
            }
            default:
                in.rewind();
                return false;
        }
    }

    private static int merit(World.Role r) {
        Guild g = r.guild;
        Integer merit = g == null ? null : g.merit.get(r);
        return merit == null ? 0 : merit;
    }

    /** 7410: the details of a guild (the own one for 40159 and for 7410 with id -1), or that there is none. */
    private static void guildDetail(StandInServers.Session s, Guild g) throws IOException {
        if (g == null) {
            s.send3(7410, new Wire.Out().str("Voc\u00ea n\u00e3o aderiu \u00e0 Associa\u00e7\u00e3o!"));
            return;
        }
        World.Role leader = g.leader();
        s.send3(7410, new Wire.Out().str("Associa\u00e7\u00e3o: " + g.name + "\nL\u00edder: "
                + (leader == null ? "-" : leader.name) + "\nN\u00edvel: " + g.level() + "\nMembros: "
                + g.ranks.size() + "\nAliados: " + g.allies.size() + "  Inimigos: " + g.foes.size()));
    }

    private static void createGuild(StandInServers.Session s, World.Role r, String name) throws IOException {
        String refusal = null;
        if (r.guild != null) {
            refusal = "Voc\u00ea j\u00e1 tem uma associa\u00e7\u00e3o.";
        } else if (name.length() < 2 || name.length() > 12) {
            refusal = "O nome deve ter 2 a 12 letras.";
        } else {
            for (Guild x : s.world.guilds) {
                if (x.name.equalsIgnoreCase(name)) {
                    refusal = "Nome j\u00e1 usado.";
                }
            }
        }
        if (refusal != null) {
            s.send3(7402, new Wire.Out().b(0).str(refusal));
            return;
        }
        Guild g = new Guild(s.world.newId(), name);
        g.ranks.put(r, 3);
        r.guild = g;
        s.world.guilds.add(g);
        s.send3(3039, new Wire.Out().str(name)); // the guild's name (GameState.statusText)
        s.send3(7402, new Wire.Out().b(1).str("Associa\u00e7\u00e3o " + name + " fundada."));
    }

    private static void disbandGuild(StandInServers.Session s, World.Role r) throws IOException {
        Guild g = r.guild;
        if (g == null || g.ranks.get(r) != 3) {
            s.send3(7403, new Wire.Out().b(0).str("S\u00f3 o l\u00edder pode dissolver a associa\u00e7\u00e3o."));
            return;
        }
        s.world.guilds.remove(g);
        for (Guild x : s.world.guilds) {
            x.allies.remove(g);
            x.foes.remove(g);
        }
        for (World.Role x : g.members()) {
            x.guild = null;
            tell(s.world, x, 7403, new Wire.Out().b(1).str("A associa\u00e7\u00e3o " + g.name + " foi dissolvida."));
        }
        g.ranks.clear();
    }

    private static void inviteToGuild(StandInServers.Session s, World.Role r, World.Role to) throws IOException {
        Guild g = r.guild;
        String refusal = null;
        if (g == null) {
            refusal = "Voc\u00ea n\u00e3o aderiu \u00e0 Associa\u00e7\u00e3o!";
        } else if (to == null || to == r) {
            refusal = "Jogador inexistente.";
        } else if (to.guild != null) {
            refusal = to.name + " j\u00e1 tem uma associa\u00e7\u00e3o.";
        } else if (sessionOf(s.world, to) == null) {
            refusal = to.name + " n\u00e3o est\u00e1 online.";
        }
        if (refusal != null) {
            s.send3(7404, new Wire.Out().b(0).str(refusal));
            return;
        }
        to.guildOffer = r;
        tell(s.world, to, 7404, new Wire.Out().b(1).str(r.name + " convida voc\u00ea para a associa\u00e7\u00e3o " + g.name + ". Aceitar?"));
        bar(s.world, r, "Convite enviado a " + to.name + ".");
    }

    private static void answerGuildInvite(StandInServers.Session s, World.Role r, boolean yes) throws IOException {
        World.Role from = r.guildOffer;
        r.guildOffer = null;
        Guild g = from == null ? null : from.guild;
        if (!yes) {
            if (from != null) {
                bar(s.world, from, r.name + " recusou o convite.");
            }
            return;
        }
        if (g == null || r.guild != null) {
            s.send3(7405, new Wire.Out().b(0).str("O convite j\u00e1 n\u00e3o \u00e9 v\u00e1lido."));
            return;
        }
        enter(s.world, g, r, 7405);
        bar(s.world, from, r.name + " entrou na associa\u00e7\u00e3o.");
    }

    private static void enter(World w, Guild g, World.Role r, int id) throws IOException {
        synchronized (g) {
            g.ranks.put(r, 1);
        }
        r.guild = g;
        tell(w, r, 3039, new Wire.Out().str(g.name));
        tell(w, r, id, new Wire.Out().b(1).b(1).str("Voc\u00ea entrou na associa\u00e7\u00e3o " + g.name + "."));
    }

    private static void applyToGuild(StandInServers.Session s, World.Role r, World.Role to) throws IOException {
        Guild g = to == null ? null : to.guild;
        World.Role leader = g == null ? null : g.leader();
        if (r.guild != null || g == null || leader == null || sessionOf(s.world, leader) == null) {
            s.send3(7415, new Wire.Out().b(0).str(r.guild != null ? "Voc\u00ea j\u00e1 tem uma associa\u00e7\u00e3o."
                    : g == null ? "Este jogador n\u00e3o tem associa\u00e7\u00e3o." : "O l\u00edder n\u00e3o est\u00e1 online."));
            return;
        }
        g.applicant = r;
        tell(s.world, leader, 7415, new Wire.Out().b(1).str(r.name + " quer entrar na associa\u00e7\u00e3o. Aceitar?"));
        bar(s.world, r, "Pedido enviado a " + leader.name + ".");
    }

    private static void answerGuildApplication(StandInServers.Session s, World.Role r, boolean yes) throws IOException {
        Guild g = r.guild;
        World.Role who = g == null ? null : g.applicant;
        if (who == null) {
            return;
        }
        g.applicant = null;
        if (!yes) {
            tell(s.world, who, 7416, new Wire.Out().b(0).str(r.name + " recusou o seu pedido."));
        } else if (who.guild != null) {
            bar(s.world, r, who.name + " j\u00e1 tem uma associa\u00e7\u00e3o.");
        } else {
            enter(s.world, g, who, 7416);
        }
    }

    private static void leaveGuild(StandInServers.Session s, World.Role r) throws IOException {
        Guild g = r.guild;
        if (g == null || g.ranks.get(r) == 3) {
            s.send3(7417, new Wire.Out().b(0).str(g == null ? "Voc\u00ea n\u00e3o aderiu \u00e0 Associa\u00e7\u00e3o!" : "O l\u00edder n\u00e3o pode sair."));
            return;
        }
        synchronized (g) {
            g.ranks.remove(r);
            g.merit.remove(r);
        }
        r.guild = null;
        s.send3(7417, new Wire.Out().b(1));
    }

    /** 7407 expel, 7408 make officer, 7409 back to member: leader only, on another member. */
    private static void manageMember(StandInServers.Session s, World.Role r, int id, World.Role who) throws IOException {
        Guild g = r.guild;
        if (g == null || g.ranks.get(r) != 3 || who == null || who == r || !g.ranks.containsKey(who)) {
            s.send3(id, new Wire.Out().b(0).str("Suas permiss\u00f5es n\u00e3o bastam."));
            return;
        }
        synchronized (g) {
            if (id == 7407) {
                g.ranks.remove(who);
                who.guild = null;
            } else {
                g.ranks.put(who, id == 7408 ? 2 : 1);
            }
        }
        s.send3(id, new Wire.Out().b(1).l(who.id));
        if (id == 7407) {
            tell(s.world, who, 7407, new Wire.Out().b(1).l(who.id));
        }
    }

    /** 7411: online members, then offline: l id, S name, b male, i level, b job, b rank. */
    private static void guildMembers(StandInServers.Session s, World.Role r) throws IOException {
        Guild g = r.guild;
        List<World.Role> on = new ArrayList<>();
        List<World.Role> off = new ArrayList<>();
        if (g != null) {
            for (World.Role x : g.members()) {
                (sessionOf(s.world, x) != null ? on : off).add(x);
            }
        }
        Wire.Out out = new Wire.Out();
        for (List<World.Role> part : List.of(on, off)) {
            out.b(part.size());
            for (World.Role x : part) {
                Integer rank = g.ranks.get(x);
                out.l(x.id).str(x.name).b(x.gender == 1 ? 1 : 0).i(x.level).b(x.job()).b(rank == null ? 1 : rank);
            }
        }
        s.send3(7411, out);
    }

    private static void setNotice(StandInServers.Session s, World.Role r, String text) throws IOException {
        Guild g = r.guild;
        if (g == null || g.ranks.get(r) < 2) {
            s.send3(7425, new Wire.Out().z(false).str("Suas permiss\u00f5es n\u00e3o bastam."));
        } else if (text.length() > 100) {
            s.send3(7425, new Wire.Out().z(false).str("Aviso longo demais."));
        } else {
            g.notice = text;
            s.send3(7425, new Wire.Out().z(true).str("Aviso publicado."));
        }
    }

    /** 7427: allies, then enemies: l id, S name, i level, b state (1 ally, 2 enemy). */
    private static void foreignAffairs(StandInServers.Session s, World.Role r) throws IOException {
        Guild g = r.guild;
        Wire.Out out = new Wire.Out();
        List<Guild> allies = g == null ? List.of() : g.allies;
        List<Guild> foes = g == null ? List.of() : g.foes;
        out.b(allies.size());
        for (Guild x : allies) {
            out.l(x.id).str(x.name).i(x.level()).b(1);
        }
        out.b(foes.size());
        for (Guild x : foes) {
            out.l(x.id).str(x.name).i(x.level()).b(2);
        }
        s.send3(7427, out);
    }

    // ------------------------------------------------------------------ relations

    /** 2191: friends, blacklist, enemies; each online then offline; enemies carry the lock flag. */
    private static void relations(StandInServers.Session s, World.Role r) throws IOException {
        Wire.Out out = new Wire.Out();
        List<List<World.Role>> lists = List.of(r.friends, r.blacklist, r.enemies);
        for (int k = 0; k < 3; k++) {
            for (boolean online : new boolean[] {true, false}) {
                List<World.Role> part = new ArrayList<>();
                for (World.Role x : lists.get(k)) {
                    if ((sessionOf(s.world, x) != null) == online) {
                        part.add(x);
                    }
                }
                out.b(part.size());
                for (World.Role x : part) {
                    out.l(x.id).str(x.name).b(x.gender == 1 ? 1 : 0).i(x.level).b(x.job());
                    if (k == 2) {
                        out.z(r.locked.contains(x));
                    }
                }
            }
        }
        s.send3(2191, out);
    }

    /** 2101 (by id) and 2102 (by name): the new friend leaves the blacklist. */
    private static void addFriend(StandInServers.Session s, World.Role r, World.Role who, int id) throws IOException {
        String refusal = null;
        if (who == null) {
            refusal = "Jogador inexistente.";
        } else if (who == r) {
            refusal = "Voc\u00ea n\u00e3o pode adicionar a si mesmo.";
        } else if (r.friends.contains(who)) {
            refusal = who.name + " j\u00e1 \u00e9 seu amigo.";
        } else if (r.friends.size() >= 50) {
            refusal = "A lista de amigos est\u00e1 cheia.";
        }
        if (refusal != null) {
            s.send3(id, id == 2101 ? new Wire.Out().z(false).str(refusal) : new Wire.Out().b(0).str(refusal));
            return;
        }
        r.friends.add(who);
        r.blacklist.remove(who);
        String text = who.name + " foi adicionado aos amigos.";
        if (id == 2101) {
            s.send3(2101, new Wire.Out().z(true).l(who.id).str(text));
        } else {
            s.send3(2102, new Wire.Out().b(1).l(who.id).str(who.name).b(who.gender == 1 ? 1 : 0).i(who.level)
                    .b(who.job()).z(sessionOf(s.world, who) != null).str(text));
        }
        bar(s.world, who, r.name + " adicionou voc\u00ea aos amigos.");
    }

    /** 2104 drops a friend, 2152 moves a friend to the blacklist, 2153 drops a blacklisted player. */
    private static void relationRow(StandInServers.Session s, World.Role r, int id, World.Role who) throws IOException {
        List<World.Role> from = id == 2153 ? r.blacklist : r.friends;
        if (who == null || !from.remove(who)) {
            String refusal = id == 2153 ? "N\u00e3o est\u00e1 na lista negra." : "N\u00e3o \u00e9 seu amigo.";
            s.send3(id, id == 2104 ? new Wire.Out().b(0).str(refusal) : new Wire.Out().z(false).str(refusal));
            return;
        }
        if (id == 2104) {
            s.send3(2104, new Wire.Out().b(1).str(who.name + " foi removido dos amigos."));
        } else if (id == 2152) {
            r.blacklist.add(who);
            s.send3(2152, new Wire.Out().z(true).l(who.id).str(who.name + " est\u00e1 na lista negra."));
        } else {
            s.send3(2153, new Wire.Out().z(true).l(who.id).str(who.name + " saiu da lista negra."));
        }
    }

    /** A guild row of 7419 and 7420: l id, S name, i level, b state (0 neutral, 1 ally, 2 enemy) as g sees it. */
    private static Wire.Out guildRow(Wire.Out out, Guild g, Guild x) throws IOException {
        return out.l(x.id).str(x.name).i(x.level()).b(g.allies.contains(x) ? 1 : g.foes.contains(x) ? 2 : 0);
    }

    /**
     * 7419 (guild leader): a page of the other guilds, then (first page only) the allies and the
     * enemies: b mode, b 1 when a next page follows, s page, then b n x guild row per list.
     */
    private static void guildRelations(StandInServers.Session s, World.Role r, byte mode, short page, int rows) throws IOException {
        Guild g = r.guild;
        if (g == null || g.leader() != r) {
            bar(s.world, r, "Somente o l\u00edder cuida das rela\u00e7\u00f5es.");
            return;
        }
        List<Guild> others = new ArrayList<>(s.world.guilds);
        others.remove(g);
        int first = mode == 0 ? 0 : page * Math.max(rows, 1);
        int last = Math.min(others.size(), first + Math.max(rows, 1));
        Wire.Out out = new Wire.Out().b(mode).b(last < others.size() ? 1 : 0).s(mode == 0 ? 0 : page);
        out.b(Math.max(last - first, 0));
        for (int i = first; i < last; i++) {
            guildRow(out, g, others.get(i));
        }
        if (mode == 0) {
            out.b(g.allies.size());
            for (Guild x : g.allies) {
                guildRow(out, g, x);
            }
            out.b(g.foes.size());
            for (Guild x : g.foes) {
                guildRow(out, g, x);
            }
        }
        s.send3(7419, out);
    }

    /** 7420 (guild leader): the guild `to` becomes neutral (0), an ally (1) or an enemy (2). */
    private static void setGuildRelation(StandInServers.Session s, World.Role r, Guild to, byte stance) throws IOException {
        Guild g = r.guild;
        String refusal = null;
        if (g == null || g.leader() != r) {
            refusal = "Somente o l\u00edder cuida das rela\u00e7\u00f5es.";
        } else if (to == null || to == g) {
            refusal = "Associa\u00e7\u00e3o inexistente.";
        }
        if (refusal != null) {
            s.send3(7420, new Wire.Out().b(0).str(refusal));
            return;
        }
        g.allies.remove(to);
        g.foes.remove(to);
        if (stance == 1) {
            g.allies.add(to);
        } else if (stance == 2) {
            g.foes.add(to);
        }
        String text = to.name + (stance == 1 ? " \u00e9 aliada." : stance == 2 ? " \u00e9 inimiga." : " \u00e9 neutra.");
        s.send3(7420, guildRow(new Wire.Out().b(1), g, to).str(text));
    }

    /** 2122: lock (follow) or unlock an enemy. */
    private static void lockEnemy(StandInServers.Session s, World.Role r, World.Role who, boolean lock) throws IOException {
        if (who == null || !r.enemies.contains(who)) {
            s.send3(2122, new Wire.Out().z(false).str("N\u00e3o est\u00e1 na lista de inimigos."));
            return;
        }
        if (lock) {
            if (!r.locked.contains(who)) {
                r.locked.add(who);
            }
        } else {
            r.locked.remove(who);
        }
        s.send3(2122, new Wire.Out().z(true).z(lock).l(who.id).str(lock ? who.name + " bloqueado." : who.name + " desbloqueado."));
    }

    // ------------------------------------------------------------------ master and apprentice

    /** 3606: r asks `to` to be its master; `to` answers the 2133 box with 2131. */
    private static void askMaster(StandInServers.Session s, World.Role r, World.Role to) throws IOException {
        String refusal = null;
        if (to == null || to == r) {
            refusal = "Jogador inexistente.";
        } else if (r.master != null) {
            refusal = "Voc\u00ea j\u00e1 tem um mestre: " + r.master.name + ".";
        } else if (r.apprentices.contains(to)) {
            refusal = to.name + " \u00e9 seu aprendiz.";
        } else if (to.apprentices.size() >= APPRENTICE_MAX) {
            refusal = to.name + " j\u00e1 tem aprendizes demais.";
        } else if (sessionOf(s.world, to) == null) {
            refusal = to.name + " n\u00e3o est\u00e1 online.";
        }
        if (refusal != null) {
            s.send3(3606, new Wire.Out().str(refusal));
            return;
        }
        to.masterOffer = r;
        tell(s.world, to, 2133, new Wire.Out().b(1).str(r.name + " quer ser seu aprendiz. Aceitar?"));
        s.send3(3606, new Wire.Out().str("Pedido enviado a " + to.name + "."));
    }

    private static void answerMaster(StandInServers.Session s, World.Role r, boolean yes) throws IOException {
        World.Role who = r.masterOffer;
        r.masterOffer = null;
        if (who == null) {
            return;
        }
        if (!yes) {
            tell(s.world, who, 2132, new Wire.Out().b(0).str(r.name + " recusou ser seu mestre."));
            return;
        }
        if (who.master != null || r.apprentices.size() >= APPRENTICE_MAX) {
            s.send3(2132, new Wire.Out().b(0).str("O pedido j\u00e1 n\u00e3o \u00e9 v\u00e1lido."));
            return;
        }
        who.master = r;
        r.apprentices.add(who);
        s.send3(2132, new Wire.Out().b(1).str(who.name + " \u00e9 agora seu aprendiz."));
        tell(s.world, who, 2132, new Wire.Out().b(1).str(r.name + " \u00e9 agora seu mestre."));
    }
}
