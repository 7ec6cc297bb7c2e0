/*
 * Stand-in (not part of the game): the in-memory state of the stand-in servers: accounts, their
 * roles, who is online and where, and the one small map they walk on.
 */
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class World {
    /** Accounts by name. */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Game-server sessions with a role in the world. */
    final List<StandInServers.Session> online = new CopyOnWriteArrayList<>();
    private long nextId = 1000;

    synchronized long newId() {
        return ++nextId;
    }

    public synchronized Account account(String name) {
        return accounts.get(name);
    }

    public synchronized Account register(String name, String password, String answer) {
        if (accounts.containsKey(name)) {
            return null;
        }
        Account a = new Account(name, password, answer);
        accounts.put(name, a);
        return a;
    }

    /** Gives an account a role, as a role created in an earlier session (tests seed with it). */
    public synchronized void addRole(String account, String nickname, int gender, int shape) {
        accounts.get(account).roles.add(new Role(newId(), nickname, (byte) gender, (byte) shape));
    }

    synchronized boolean nameTaken(String nickname) {
        for (Account a : accounts.values()) {
            for (Role r : a.roles) {
                if (r.name.equals(nickname)) {
                    return true;
                }
            }
        }
        return false;
    }

    void leave(StandInServers.Session s) {
        online.remove(s);
    }

    public boolean isOnline(String roleName) {
        for (StandInServers.Session o : online) {
            if (o.role != null && o.role.name.equals(roleName)) {
                return true;
            }
        }
        return false;
    }

    public void closeAll() {
        for (StandInServers.Session s : online) {
            try {
                s.socket.close();
            } catch (java.io.IOException e) {
                // closing anyway
            }
        }
    }

    public static final class Account {
        final String name;
        String password;
        final String answer;
        public final List<Role> roles = new ArrayList<>();
        /** The front end's user id of the phone that registered the account (0: none). */
        long tpUid;

        Account(String name, String password, String answer) {
            this.name = name;
            this.password = password;
            this.answer = answer;
        }
    }

    static final class Role {
        final long id;
        final String name;
        final byte gender;
        final byte shape;
        int level = 1;
        int hp = 100;
        int maxHp = 100;
        int mp = 50;
        int maxMp = 50;
        int exp;
        int maxExp = 100;
        int x = 8 * Maps.TILE;
        int y = 6 * Maps.TILE;
        long mapId = Maps.FIRST;

        Role(long id, String name, byte gender, byte shape) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.shape = shape;
        }

        /** Job of the role: one job per body shape. */
        byte job() {
            return shape;
        }

        /** Outfit kind: a digit for the gender, one for the shape (as PaperCreator's avatars), then 2. */
        short outfitKind() {
            return (short) (gender * 100 + (5 - shape) * 10 + 2);
        }
    }
}
