/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of buildings and NPCs: talks and the server-driven boxes, menus and forms.
 *
 * The client talks only to map objects of type 2 that carry a description (WorldScreen selects
 * them within 20 px and sends 2002), so the NPC and the building are both sent as type 2.
 * 2002 answers with the object's menu (2001 kind 1; the building's rows open the menus of its
 * groups of jobs, again 2001 kind 1); each option's code comes back in 2001 and
 * answers with a box (2001 kind 0), a number box (2001 kind 2 -> 2003), a form (1104 -> 1103),
 * a choice box (1043 -> 1043), a confirmation (1045, 1101 -> 1100/1102, 3607, 7503) or notices.
 */
package standin;

import java.io.IOException;

final class NpcJobs {
    private NpcJobs() {
    }

    static final long NPC = 900001;
    static final long BUILDING = 900002;
    /** Menu codes of the options (not among the codes the client handles itself). */
    static final int DONATE = 61001, PROTECT = 61002, ROAD = 61003, BLESS = 61004, LEND = 61005,
            RETURN = 61006, DUEL = 61007, PATROL = 61008, NEWS = 61009, TASK = 61010;
    /**
     * Menu codes the client handles itself (GameCanvas.handleCommand) by sending 2001 with the bare
     * code (no map or object) and waiting for another job file's answer: found a guild (7424) and
     * the guild ranking (7413) and contribution (7418) lists in SocialJobs; pet fusion opens the
     * client's fusion panel (9015/9017 in CharacterJobs) without sending anything.
     */
    static final int FOUND_GUILD = 40170, GUILD_RANKING = 40172, CONTRIBUTION = 40160, PET_FUSION = 40199;
    /** Opens the client's in-game password form (5003 -> 5004 in Platform), also sending nothing here. */
    static final int CHANGE_PASSWORD = 40005;
    /**
     * The building's menu is its talk and one row per group of its jobs (code GROUP + the group's
     * index), each row opening that group's menu, so that every menu fits the screen (MessageBox
     * takes every row of a titled menu).
     */
    static final int GROUP = 61020;
    static final String[] GROUPS = {"Guarda", "Guilda", "Rankings", "Trocas", "Oficina", "Outros"};
    static final String[][] GROUP_LABELS = {
        {"Avisos", "Pedir lanterna", "Devolver lanterna", "Desafiar o guarda", "Entrar na patrulha"},
        {"Fundar guilda", "Ranking de guildas", "Contribuicao da guilda", "Relacoes da guilda"},
        {"Ranking de jogadores", "Ranking da guerra de guildas"},
        {"Trocar equipamento", "Trocar itens", "Troca rapida", "Armazem"},
        {"Forjar", "Refinar", "Encantar", "Melhorar", "Perfurar", "Engastar", "Vincular", "Separar"},
        {"Fundir pets", "Mudar a senha"}};
    static final int[][] GROUP_CODES = {
        {NEWS, LEND, RETURN, DUEL, PATROL},
        {FOUND_GUILD, GUILD_RANKING, CONTRIBUTION, PanelJobs.GUILD_RELATIONS},
        {SocialJobs.PLAYER_RANKING, SocialJobs.WAR_RANKING},
        {PanelJobs.EXCHANGE_JOB, PanelJobs.EXCHANGE_ITEMS, PanelJobs.QUICK_EXCHANGE, PanelJobs.DEPOSIT},
        {PanelJobs.FORGE, PanelJobs.REFINE, PanelJobs.ENCHANT, PanelJobs.IMPROVE, PanelJobs.DRILL, PanelJobs.INLAY,
            PanelJobs.BIND, PanelJobs.SEPARATE},
        {PET_FUSION, CHANGE_PASSWORD}};
    static final String DONATION = "Doacao";
    static final int BLESSING = 7001;
    static final int MAX_DONATION = 5000;
    static final String ELDER_TASK = "Explorar o campo";

    /** What a role did with the NPC and the building; kept in World.Role.npc. */
    static final class State {
        int donated;
        int question = -1;
        String road;
        int blessings;
        long lantern = -1;
        int duels;
        boolean patrol;
        /** The confirmation (3607 or 7503) the building asked and not yet answered, else 0. */
        int asked;
        int notices;
    }

    /** Alert-only notices the building's "Avisos" sends in turn: id and whether a byte leads the text. */
    static final int[][] ALERTS = {{3014, 0}, {3506, 0}, {5006, 0}, {5009, 1}, {7301, 0}, {7303, 0}, {9009, 1},
        {9020, 0}, {3605, 0}, {3606, 0}, {2132, 1}, {7257, 0}, {7258, 0}, {7252, 1}};

    /** 1026 after the first map: the NPC right of the spawn cell, the building three cells below it. */
    static void sendObjects(StandInServers.Session s, World.Role r) throws IOException {
        if (r.mapId != Maps.FIRST) {
            return;
        }
        Wire.Out out = new Wire.Out();
        building(out, NPC, "Ancia Lia", 9 * Maps.TILE, 6 * Maps.TILE, "Anciã: fale comigo", "/n/0.png");
        building(out, BUILDING, "Quartel", 8 * Maps.TILE, 9 * Maps.TILE, "Quartel da guarda", "/n/1.png");
        s.send3(1026, out.z(false));
    }

    private static void building(Wire.Out out, long id, String name, int x, int y, String text, String image)
            throws IOException {
        out.z(true).b(2).l(id).str(name).i(x).i(y).str(text).b(1).b(0).b(0).str(image);
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role r = s.role;
        if (r == null) {
            return false;
        }
        Wire.In in = m.in;
        switch (m.id) {
            case 2002: {
                in.l();
                menu(s, in.l());
                return true;
            }
            case 2001: {
                int code = in.i();
                if (code == 0) {
                    in.l();
                    talk(s, r, in.l());
                    return true;
                }
                return option(s, r, code);
            }
            case 2003: {
                String title = in.str();
                if (!title.equals(DONATION)) {
                    return false;
                }
                donate(s, r, in.i());
                return true;
            }
            case 1103: {
                int q = in.b();
                String answer = in.str().trim();
                if (answer.isEmpty() || q < 0 || q > 4) {
                    box(s, "Protecao", "Pergunta ou resposta invalida.");
                } else {
                    r.npc.question = q;
                    s.account.answer = answer; // the front end's recover (Platform) checks it
                    box(s, "Protecao", "Pergunta " + (q + 1) + " guardada. Guarde bem a resposta.");
                }
                return true;
            }
            case 1043: {
                String tag = in.str();
                if (!tag.startsWith("estrada:")) {
                    return false;
                }
                r.npc.road = tag.substring(8);
                box(s, "Caminho", "Seguira pela " + r.npc.road + ".");
                return true;
            }
            case 1045: {
                boolean yes = in.z();
                int id = in.i();
                if (id != BLESSING) {
                    return false;
                }
                if (yes) {
                    r.hp = r.maxHp;
                    r.mp = r.maxMp;
                    r.npc.blessings++;
                    box(s, "Bencao", "Recebeu a bencao n. " + r.npc.blessings + ": vida e magia cheias.");
                    s.send3(3035, new Wire.Out().i(r.hp).i(r.maxHp).i(r.mp).i(r.maxMp));
                }
                return true;
            }
            case 1100: {
                in.b();
                long id = in.l();
                if (r.npc.lantern >= 0 && id == r.npc.lantern) {
                    r.npc.lantern = -1;
                    s.send3(1102, new Wire.Out().z(true).str("Lanterna devolvida ao quartel."));
                } else {
                    s.send3(1102, new Wire.Out().z(false).str("Essa lanterna nao esta consigo."));
                }
                return true;
            }
            case 3607:
            case 7503: {
                if (r.npc.asked != m.id) {
                    return false;
                }
                r.npc.asked = 0;
                boolean yes = m.id == 3607 ? in.z() : in.b() == 1;
                if (m.id == 3607) {
                    if (yes) {
                        r.npc.duels++;
                    }
                    s.send3(3506, new Wire.Out().str(yes ? "Venceu o guarda! Duelos: " + r.npc.duels : "Recusou o duelo."));
                } else {
                    r.npc.patrol = yes;
                    s.send3(7511, new Wire.Out().b(30).str(yes ? "Entrou na patrulha." : "Ficou fora da patrulha.").b(1));
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** 2002: the menu of the object talked to (2001 kind 1), or a box when there is none. */
    private static void menu(StandInServers.Session s, long id) throws IOException {
        String[] labels;
        int[] codes;
        String title;
        if (id == NPC) {
            title = "Ancia Lia";
            labels = new String[] {"Conversar", "Doar moedas", "Senha de protecao", "Escolher caminho", "Pedir bencao",
                "Aceitar tarefa", "Montar barraca", "Minha barraca", "Mercado"};
            codes = new int[] {0, DONATE, PROTECT, ROAD, BLESS, TASK, StallJobs.STALL, StallJobs.MY_STALL, StallJobs.MARKET};
        } else if (id == BUILDING) {
            title = "Quartel";
            labels = new String[GROUPS.length + 1];
            codes = new int[GROUPS.length + 1];
            labels[0] = "Conversar";
            for (int i = 0; i < GROUPS.length; i++) {
                labels[i + 1] = GROUPS[i];
                codes[i + 1] = GROUP + i;
            }
        } else {
            box(s, "", "Nao ha ninguem aqui.");
            return;
        }
        menu(s, title, labels, codes);
    }

    /** 2001 kind 1: a titled menu, each row sending its code back in 2001. */
    private static void menu(StandInServers.Session s, String title, String[] labels, int[] codes) throws IOException {
        Wire.Out out = new Wire.Out().b(1).z(true).str(title).str("O que deseja?").i(labels.length);
        for (int i = 0; i < labels.length; i++) {
            out.str(labels[i]).i(codes[i]).z(false);
        }
        s.send3(2001, out.z(false).b(0));
    }

    /** 2001 code 0: the talk of the object, built from what the role did with it. */
    private static void talk(StandInServers.Session s, World.Role r, long id) throws IOException {
        if (id == NPC) {
            box(s, "Ancia Lia", "Bem-vindo, " + r.name + ". Ja doou " + r.npc.donated + " moedas ao templo.");
        } else if (id == BUILDING) {
            box(s, "Quartel", (r.npc.lantern >= 0 ? "Tem a lanterna " + r.npc.lantern : "Nao tem lanterna")
                    + (r.npc.patrol ? "; esta na patrulha." : "; nao esta na patrulha."));
        } else {
            box(s, "", "Nao ha ninguem aqui.");
        }
    }

    /**
     * 2001 with a menu code. The client waits for a 2001 after it (GameLauncher(2001, 2001)), so
     * options answered with another message first send an empty 2001 (kind -1: no box).
     */
    private static boolean option(StandInServers.Session s, World.Role r, int code) throws IOException {
        if (code >= GROUP && code < GROUP + GROUPS.length) {
            menu(s, GROUPS[code - GROUP], GROUP_LABELS[code - GROUP], GROUP_CODES[code - GROUP]);
            return true;
        }
        if (code >= PROTECT && code <= NEWS && code != ROAD && code != LEND) {
            s.send3(2001, new Wire.Out().b(-1));
        }
        switch (code) {
            case DONATE:
                s.send3(2001, new Wire.Out().b(2).str("Quantas moedas?")
                        .str("Tem " + r.money + " moedas.").i(1).i(MAX_DONATION).str(DONATION));
                return true;
            case PROTECT:
                s.send3(1104, new Wire.Out());
                return true;
            case ROAD:
                s.send3(1043, new Wire.Out().str("Caminho").str("Por onde segue?").b(2)
                        .str("Floresta").str("estrada:floresta").str("Montanha").str("estrada:montanha")
                        .s(-1)); // delay x10 frames counts down to removal at 0; negative: no timeout
                return true;
            case BLESS:
                s.send3(1045, new Wire.Out().str("Receber a bencao (vida e magia cheias)?").i(BLESSING));
                return true;
            case LEND:
                if (r.npc.lantern >= 0) {
                    box(s, "Quartel", "Ja tem a lanterna " + r.npc.lantern + ".");
                } else {
                    r.npc.lantern = s.world.newId();
                    box(s, "Quartel", "Recebeu a lanterna " + r.npc.lantern + ".");
                }
                return true;
            case RETURN:
                if (r.npc.lantern >= 0) {
                    s.send3(1101, new Wire.Out().l(r.npc.lantern).str("Devolver a lanterna " + r.npc.lantern + "?"));
                } else {
                    s.send3(1101, new Wire.Out().l(-1).str("Nao tem lanterna para devolver."));
                }
                return true;
            case DUEL:
                r.npc.asked = 3607;
                s.send3(3607, new Wire.Out().str("O guarda aceita o duelo. Lutar?"));
                return true;
            case PATROL:
                r.npc.asked = 7503;
                s.send3(7503, new Wire.Out().str("O capitao chama-o para a patrulha. Aceita?"));
                return true;
            case TASK: { // the elder's task, once: it joins the role's task list (7254), on the second map
                boolean given = false;
                synchronized (r.items) {
                    for (ItemJobs.Task t : r.items.tasks) {
                        given |= t.name.equals(ELDER_TASK);
                    }
                    if (!given) {
                        r.items.tasks.add(new ItemJobs.Task(s.world.newId(), ELDER_TASK, "Explore o Campo " + Maps.SECOND
                                + " a pedido da Ancia Lia", Maps.SECOND, 10 * Maps.TILE, 7 * Maps.TILE));
                    }
                }
                box(s, "Tarefa", given ? "Ja aceitou esta tarefa." : "Tarefa aceita: " + ELDER_TASK + ".");
                return true;
            }
            case NEWS: {
                int[] a = ALERTS[r.npc.notices % ALERTS.length];
                r.npc.notices++;
                Wire.Out out = new Wire.Out();
                if (a[1] == 1) {
                    out.b(0);
                }
                s.send3(a[0], out.str("Aviso " + r.npc.notices + " do quartel."));
                s.send3(7511, new Wire.Out().b(30).str("Novo aviso no quartel").b(2));
                return true;
            }
            default:
                return false;
        }
    }

    /** 2003 from the donation number box: the coins leave the role, or the client's refusal box. */
    private static void donate(StandInServers.Session s, World.Role r, int value) throws IOException {
        if (value <= 0 || value > MAX_DONATION) {
            box(s, "Doacao", "Valor invalido.");
        } else if (value > r.money) {
            box(s, "Doacao", "Moedas insuficientes: tem " + r.money + ".");
        } else {
            r.money -= value;
            r.npc.donated += value;
            box(s, "Doacao", "Obrigada! Doou " + value + " moedas. Restam " + r.money + ".");
        }
    }

    /** 2001 kind 0: a box that the fire key closes. */
    static void box(StandInServers.Session s, String title, String text) throws IOException {
        s.send3(2001, new Wire.Out().b(0).str(title).str(text).z(true).z(false).z(false).b(1).b(0));
    }
}
