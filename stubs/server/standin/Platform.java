/*
 * Stand-in (not part of the game): the type-1 (platform) messages of the front end and the game
 * server: handshake 57 -> 28, ping 55, server list 6004 -> 6005, register 13/9 -> 8, recover
 * 17 -> 12, change password 73 -> 36 and 5003 -> 5004, login 41/33 -> 20 (34 kicks the
 * account's other session).
 */
package standin;

import java.io.IOException;

final class Platform {
    private Platform() {
    }

    static void handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        Wire.In in = m.in;
        switch (m.id) {
            case 57:
                // Code 16: no ack window; a ping every 2 s (a write to a lost server fails on the
                // second one), and up to 5 unanswered pings before the client gives up.
                s.send1(28, new Wire.Out().i(16).str("false").l(2000).i(5));
                break;
            case 55:
                s.send1(55, new Wire.Out().i(0));
                break;
            case 6004: {
                int load = s.world.online.size();
                s.send1(6005, new Wire.Out().i(1).str("127.0.0.1").i(s.servers.gamePort).i(100).i(load)
                        .str("Servidor local"));
                break;
            }
            case 13:
            case 9:
                register(s, in, m.id == 13);
                break;
            case 17:
                recover(s, in);
                break;
            case 73: {
                World.Account a = s.world.account(in.str());
                s.send1(36, new Wire.Out().i(changePassword(a, in.str(), in.str(), in.str(), 20)));
                break;
            }
            case 5003:
                s.send1(5004, new Wire.Out().i(changePassword(s.account, in.str(), in.str(), in.str(), 2)));
                break;
            case 35: // quiet logout (ServerSession.sendIdle): the role leaves the world
                if (s.role != null) {
                    s.world.quietLogouts.add(s.role.name);
                }
                s.world.leave(s);
                break;
            case 41:
            case 33:
            case 71:
            case 67:
                login(s, in.str(), in.str());
                break;
            default:
                if (m.id >= 20000) {
                    FrontEnd.handle(s, m);
                }
                break;
        }
    }

    /** Codes of LoginController: 6 ok, 5001 name taken, 5003 password length, 5007 name length. */
    private static void register(StandInServers.Session s, Wire.In in, boolean frontEnd) throws IOException {
        String name = in.str();
        in.i();
        String password = in.str();
        String again = in.str();
        for (int i = 0; i < 7; i++) {
            in.str();
        }
        long tpUid = 0;
        if (frontEnd) {
            in.i();
            tpUid = in.l();
        }
        int code;
        if (name.length() < 4 || name.length() > 16) {
            code = 5007;
        } else if (password.length() < 6 || password.length() > 14 || !password.equals(again)) {
            code = 5003;
        } else if (s.world.register(name, password, "") == null) {
            code = 5001;
        } else {
            code = 6;
        }
        Wire.Out out = new Wire.Out().i(code);
        if (code == 6) {
            out.l(s.world.newId()).str(name).str(password);
        }
        s.send1(8, out);
        if (code == 6 && tpUid != 0) {
            // The phone keeps its front-end id, so that the account is offered on the next start.
            s.world.account(name).tpUid = tpUid;
            s.send1(20008, new Wire.Out().b(5).str(String.valueOf(tpUid)));
        }
    }

    /** Codes: 8 ok (the password and the account follow), 5007 no account, 5008 wrong answer. */
    private static void recover(StandInServers.Session s, Wire.In in) throws IOException {
        World.Account a = s.world.account(in.str());
        in.i();
        String answer = in.str();
        if (a == null) {
            s.send1(12, new Wire.Out().i(5007));
        } else if (a.answer.isEmpty() || !a.answer.equalsIgnoreCase(answer.trim())) {
            s.send1(12, new Wire.Out().i(5008));
        } else {
            s.send1(12, new Wire.Out().i(8).str(a.password).i(2).str(a.name));
        }
    }

    /** Codes: ok as given, 5009 no account, 5010 wrong old password, 5003 new password refused. */
    private static int changePassword(World.Account a, String old, String pw, String again, int ok) {
        if (a == null) {
            return 5009;
        }
        synchronized (a) {
            if (!a.password.equals(old)) {
                return 5010;
            }
            if (pw.length() < 6 || pw.length() > 14 || !pw.equals(again)) {
                return 5003;
            }
            a.password = pw;
            return ok;
        }
    }

    /** Codes of LoginController: 12 ok, 5009 no account, 5010 wrong password. */
    private static void login(StandInServers.Session s, String name, String password) throws IOException {
        World.Account a = s.world.account(name);
        int code = a == null ? 5009 : a.password.equals(password) ? 12 : 5010;
        Wire.Out out = new Wire.Out().i(code);
        if (code == 12) {
            // The same account playing elsewhere is kicked (34).
            for (StandInServers.Session o : s.world.online) {
                if (o != s && o.account == a) {
                    o.send1(34, new Wire.Out());
                }
            }
            s.account = a;
            out.l(s.world.newId()).str(a.name).i(0).str("").str("").str("").i(0).i(0);
        }
        s.send1(20, out);
    }
}
