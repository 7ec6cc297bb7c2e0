/*
 * Stand-in (not part of the game): the role's own skills, by class. 3005 carries them (sent on
 * entering the world, between 3002 and 3003: GameState.readRoleSkills); 5200 (i id) answers the
 * skill's description in a box (2001 kind 0). BattleJobs uses them for the skill action (3602
 * action 2).
 */
package standin;

import java.io.IOException;

final class SkillJobs {
    private SkillJobs() {
    }

    /**
     * A skill: category 1 active (scope 2, usable in battle) or 2 passive (scope 0, shown gray);
     * mp cost; cooldown turns; target mode (1: one foe); rate, the damage in percent of an attack.
     */
    record Skill(int id, String name, int category, int scope, int mp, int cooldown, int target, int rate, String text) {
    }

    /** Per class (World.Role.job, 1 to 4): an active skill and a passive one. */
    private static final Skill[][] BY_JOB = {
        {new Skill(101, "Golpe forte", 1, 2, 10, 2, 1, 200, "Um golpe pesado num inimigo."),
            new Skill(102, "Pele de ferro", 2, 0, 0, 0, 0, 100, "Defesa maior, sempre ativa.")},
        {new Skill(201, "Bola de fogo", 1, 2, 12, 2, 1, 220, "Fogo lancado num inimigo."),
            new Skill(202, "Mente clara", 2, 0, 0, 0, 0, 100, "Mais mana, sempre ativa.")},
        {new Skill(301, "Tiro certeiro", 1, 2, 8, 1, 1, 180, "Uma flecha que nao erra."),
            new Skill(302, "Olho de aguia", 2, 0, 0, 0, 0, 100, "Mais precisao, sempre ativa.")},
        {new Skill(401, "Luz sagrada", 1, 2, 10, 2, 1, 190, "Luz que fere um inimigo."),
            new Skill(402, "Bencao", 2, 0, 0, 0, 0, 100, "Mais vida, sempre ativa.")},
    };

    static Skill[] of(World.Role r) {
        return BY_JOB[r.job() - 1];
    }

    static Skill find(World.Role r, int id) {
        for (Skill k : of(r)) {
            if (k.id() == id) {
                return k;
            }
        }
        return null;
    }

    /** 3005: b count, then 9019's entry (i id, S name, s level, b category, i mp, i hp, b cooldown, b target, i rate, S icon, S text) and b scope. */
    static void send(StandInServers.Session s, World.Role r) throws IOException {
        Skill[] list = of(r);
        Wire.Out out = new Wire.Out().b(list.length);
        for (Skill k : list) {
            out.i(k.id()).str(k.name()).s(1).b(k.category()).i(k.mp()).i(0).b(k.cooldown()).b(k.target()).i(k.rate())
                    .str("").str("").b(k.scope());
        }
        s.send3(3005, out);
    }

    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        if (m.id != 5200 || s.role == null) {
            return false;
        }
        Skill k = find(s.role, m.in.i());
        String text = k == null ? "Habilidade desconhecida" : k.category() == 1
                ? k.text() + " Dano " + k.rate() + "%, custa " + k.mp() + " MP, recarga " + k.cooldown() + " turnos."
                : k.text();
        s.send3(2001, new Wire.Out().b(0).str(k == null ? "Habilidade" : k.name()).str(text).z(true).z(false).z(false)
                .b(0).b(0));
        return true;
    }
}
