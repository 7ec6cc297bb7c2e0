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
    /** Another account's role, offline, standing on the first map: the player others view (CharacterJobs). */
    final Role rival = CharacterJobs.seedRival(this);
    /** Mail sent to "GM" and the texts of items shown in chat by id (ChatMailJobs). */
    final List<ChatMailJobs.Mail> gmMail = new CopyOnWriteArrayList<>();
    final Map<Long, String> shownItems = new java.util.concurrent.ConcurrentHashMap<>();
    /** Roles whose client logged out quietly (35) before it went (Platform). */
    final List<String> quietLogouts = new CopyOnWriteArrayList<>();
    /** Guilds (SocialJobs). */
    final List<SocialJobs.Guild> guilds = new CopyOnWriteArrayList<>();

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
        if (online.remove(s) && s.role != null) {
            WorldJobs.left(s);
        }
    }

    /** Session control (WorldJobs): 1040 restart to the client playing roleName; false if it is not online. */
    public boolean restart(String roleName) {
        return WorldJobs.control(this, roleName, 1040, null);
    }

    /** Session control (WorldJobs): 3036 back to the login screen with this text. */
    public boolean sendToLogin(String roleName, String text) {
        return WorldJobs.control(this, roleName, 3036, text);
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
        /** The security answer: set at registration or in the game (NpcJobs), checked by recover (Platform). */
        String answer;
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
        /** The starting teleport scroll was given (WorldJobs). */
        boolean scrollGiven;
        /** Worn items, bag items it can wear, pets, talents (CharacterJobs). */
        final CharacterJobs.Gear gear;
        /** The role's monster, battle and potions (BattleJobs). */
        final BattleJobs.State battle = new BattleJobs.State();
        /** Chat channels the role blocks (bits: 1 world, 2 area, 4 guild, 8 team, 16 whisper) and its mailbox (ChatMailJobs). */
        byte chatBlock;
        final List<ChatMailJobs.Mail> mailbox = new CopyOnWriteArrayList<>();
        // social lists (SocialJobs): team, guild, relations, master and apprentices, open offers
        SocialJobs.Team team;
        SocialJobs.Guild guild;
        final List<Role> friends = new CopyOnWriteArrayList<>(), blacklist = new CopyOnWriteArrayList<>(),
                enemies = new CopyOnWriteArrayList<>(), locked = new CopyOnWriteArrayList<>(), apprentices = new CopyOnWriteArrayList<>();
        Role master, teamOffer, guildOffer, masterOffer;
        boolean following;
        /** Coins the role carries (NPC donations take from them). */
        int money = 1000;
        /** Bag, game points, bank and guild-store balances, tasks and shortcut bar (ItemJobs). */
        final ItemJobs.State items = new ItemJobs.State();
        /** The role's look mode (3509). */
        int facelift;
        /** What the role did with the stand-in's NPC and building (NpcJobs). */
        final NpcJobs.State npc = new NpcJobs.State();
        /** The role's stall (StallJobs). */
        final StallJobs.State stall = new StallJobs.State();

        Role(long id, String name, byte gender, byte shape) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.shape = shape;
            this.gear = new CharacterJobs.Gear(this);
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
