/*
 * Stand-in (not part of the game): the front-end platform's own messages, in the layout SyncClient
 * documents (20001 request, 20003 fetch result, 20005 hello; replies 20002 box, 20004 options,
 * 20006 form, 20008 command), and 26, which offers the accounts registered from the phone. Its
 * pages are made from what the client sent: the about menu leads to a text box, a form whose
 * submitted fields come back in a box, an HTTP fetch through the proxy stand-in and an SMS send.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.ArrayList;

final class FrontEnd {
    /** codeA of the stand-in's own pages. */
    static final int PAGES = 30;

    private FrontEnd() {
    }

    static void handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        Wire.In in = m.in;
        switch (m.id) {
            case 20005:
                List<String> kept = new ArrayList<>();
                for (int n = in.i(); n > 0; n--) {
                    kept.add(in.str());
                }
                long uid = s.world.newId();
                s.send1(20008, new Wire.Out().b(0).str("standin").l(uid).str("k" + uid).i(1).str("none")
                        .str("http://127.0.0.1:" + s.servers.httpPort() + "/site")
                        .str("http://127.0.0.1:" + s.servers.httpPort() + "/exit").str("Sair do jogo?"));
                oldAccounts(s, kept);
                break;
            case 20001:
                request(s, in.b(), in.b(), in.i(), in.i(), in.i(), pairs(in));
                break;
            case 20003: {
                in.b();
                in.b();
                in.i();
                in.i();
                in.i();
                int status = in.i();
                String body = new String(in.bytes(), java.nio.charset.StandardCharsets.UTF_8);
                box(s, "HTTP " + status, body);
                break;
            }
            default:
                break;
        }
    }

    /** 26: the accounts registered from the phone's kept front-end ids, to pick one of them. */
    private static void oldAccounts(StandInServers.Session s, List<String> kept) throws IOException {
        List<World.Account> found = new ArrayList<>();
        synchronized (s.world) {
            for (World.Account a : s.world.accounts.values()) {
                if (a.tpUid != 0 && kept.contains(String.valueOf(a.tpUid))) {
                    found.add(a);
                }
            }
        }
        if (!found.isEmpty()) {
            Wire.Out out = new Wire.Out().i(15).i(found.size());
            for (World.Account a : found) {
                out.l(a.tpUid).str(a.name).str(a.password);
            }
            s.send1(26, out);
        }
    }

    private static List<String[]> pairs(Wire.In in) throws IOException {
        List<String[]> list = new ArrayList<>();
        int n = in.i();
        for (int i = 0; i < n; i++) {
            list.add(new String[] {in.str(), in.str()});
        }
        return list;
    }

    private static void request(StandInServers.Session s, byte kind, byte type, int a, int b, int c,
            List<String[]> params) throws IOException {
        if ((a == 3 && b == 3) || (a == 2 && b == 1)) {
            Wire.Out out = new Wire.Out().str("Quem Somos").i(5);
            action(out, "Sobre o jogo", 3, PAGES, 1, 0);
            action(out, "Formulario", 3, PAGES, 2, 0);
            action(out, "Pagina da web", 3, PAGES, 3, 0);
            action(out, "Enviar SMS", 3, PAGES, 4, 0);
            action(out, "Fechar", 9, 0, 0, 0);
            s.send1(20004, out.i(0));
        } else if (a == 6 && b == 6) {
            // the register form's terms: the REGISTER pair has the client show them as a text page
            s.send1(20002, new Wire.Out().str("Termos de uso").str("Conta de teste do servidor local.").i(0)
                    .i(1).str("REGISTER").str("1"));
        } else if (a == PAGES && b == 1) {
            box(s, "Sobre", "Servidor local de teste, " + s.world.accounts.size() + " conta(s).");
        } else if (a == PAGES && b == 2) {
            Wire.Out out = new Wire.Out().str("Cadastro").i(2);
            out.b(8).str("NAME").i(0).str("").i(16).i(0);
            out.b(8).str("NUM").i(0).str("").i(11).i(2);
            out.i(2);
            action(out, "Enviar", 2, 9, 1, 1);
            action(out, "Voltar", 9, 0, 0, 0);
            s.send1(20006, out.i(0));
        } else if (a == PAGES && b == 3) {
            s.send1(20008, new Wire.Out().b(1).b(0).b(3).i(PAGES + 1).i(1).i(1).str("http://game.example/page")
                    .b(0).str("").i(0).i(0));
        } else if (a == PAGES && b == 4) {
            s.send1(20008, new Wire.Out().b(2).str("sms://+5500000000").str("Mensagem do servidor local"));
        } else if (!params.isEmpty() && type == 3 && a == 9) {
            StringBuilder text = new StringBuilder("Recebido:");
            for (String[] p : params) {
                text.append(' ').append(p[0]).append('=').append(p[1]);
            }
            box(s, "Cadastro", text.toString());
        }
    }

    /** An action in SyncClient's layout; level/rarity are the request's kind and type. */
    private static void action(Wire.Out out, String label, int type, int a, int b, int c) throws IOException {
        out.str(label).z(true).b(type).b(type == 2 ? 1 : 0).b(3).i(a).i(b).i(c);
    }

    static void box(StandInServers.Session s, String title, String text) throws IOException {
        Wire.Out out = new Wire.Out().str(title).str(text).i(1);
        action(out, "OK", 9, 0, 0, 0);
        s.send1(20002, out.i(0));
    }
}
