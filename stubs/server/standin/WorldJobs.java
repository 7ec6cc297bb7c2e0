/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of the world: walking, other players, maps, teleports, auto-paths, the world map, downloads and session control.
 */
package standin;

import java.io.IOException;

final class WorldJobs {
    private WorldJobs() {
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        World.Role r = s.role;
        if (r == null) {
            return false;
        }
        Wire.In in = m.in;
        switch (m.id) {
            case 1013: // walk: b 1, i x, i y (own role); b 4, l id, i x, i y (a follower: not kept)
                if (in.b() == 1) {
                    int x = in.i();
                    int y = in.i();
                    if (Maps.walkable(x, y)) {
                        r.x = x;
                        r.y = y;
                        walkUpdate(s, r, 1);
                    }
                }
                return true;
            case 1035: // a server-driven path stopped: the position follows in 1013
                return true;
            case 1026: { // {z true, b type, l id}*, z false: players on the asker's map
                Wire.Out out = new Wire.Out();
                while (in.available() > 8 && in.z()) {
                    if (in.b() != 0) { // not players: the NPC and monster jobs answer
                        in.rewind();
                        return false;
                    }
                    StandInServers.Session o = onlineRole(s, in.l());
                    if (o != null && o.role.mapId == r.mapId) {
                        out.z(true);
                        player(out, o.role);
                    } else {
                        out.z(true).b(-100);
                    }
                }
                s.send3(1026, out.z(false));
                return true;
            }
            case 1028: { // l mapId, i row, i col: the portal cell the role stepped on
                long map = in.l();
                int row = in.i();
                int col = in.i();
                int[] p = Maps.portal(map, row, col);
                if (p == null || map != r.mapId) {
                    s.send3(1028, new Wire.Out());
                } else {
                    changeMap(s, r, p[3], p[4], p[5]);
                }
                return true;
            }
            case 1030: { // l current map, l target map, i x, i y -> 1032 (x, y to walk to, or x -1 and a reason)
                in.l();
                long target = in.l();
                int x = in.i();
                int y = in.i();
                if (!Maps.exists(target) || !Maps.walkable(x, y)) {
                    s.send3(1032, new Wire.Out().i(-1).str("Destino inalcancavel"));
                    return true;
                }
                if (target != r.mapId) {
                    int[] arrival = Maps.arrival(target);
                    changeMap(s, r, target, arrival[0], arrival[1]);
                }
                s.send3(1032, new Wire.Out().i(x).i(y));
                return true;
            }
            case 1020: // world map: z current,[b map, b dir] or node pick (b node, b -1)
                worldMap(s, r, in);
                return true;
            case 5017: { // teleport by the world map: l item (the scroll, used up), l cell (a map id)
                ItemJobs.Item scroll = r.items.find(in.l());
                long cell = in.l();
                if (scroll == null || scroll.category != SCROLL || scroll.count <= 0) {
                    s.send3(2001, box("Teleporte", "Sem pergaminho de teleporte"));
                } else if (!Maps.exists(cell)) {
                    s.send3(2001, box("Teleporte", "Destino desconhecido"));
                } else if (cell == r.mapId) {
                    s.send3(2001, box("Teleporte", "Voce ja esta neste mapa"));
                } else {
                    synchronized (r.items) {
                        scroll.count--;
                        if (scroll.count <= 0) {
                            r.items.bag.remove(scroll);
                        }
                    }
                    Wire.Out rec = new Wire.Out().b(0);
                    ItemJobs.record(rec, scroll);
                    s.send3(5001, rec);
                    int[] arrival = Maps.arrival(cell);
                    changeMap(s, r, cell, arrival[0], arrival[1]);
                    s.send3(2001, box("Teleporte", "Chegou a " + Maps.name(cell)));
                }
                return true;
            }
            default:
                return false;
        }
    }

    /** 2001 kind 0: a box with a title, a text and the default keys. */
    private static Wire.Out box(String title, String text) throws IOException {
        return new Wire.Out().b(0).str(title).str(text).z(true).z(false).z(false).b(0).b(0); // no footer, no timer
    }

    private static StandInServers.Session onlineRole(StandInServers.Session self, long id) {
        for (StandInServers.Session o : self.world.online) {
            if (o != self && o.role != null && o.role.id == id) {
                return o;
            }
        }
        return null;
    }

    /** One type-0 entity of 1026 (after the type byte's flag): the role as others see it. */
    static void player(Wire.Out out, World.Role p) throws IOException {
        out.b(0).l(p.id).i(p.x).i(p.y).str(p.name).b(p.shape).b(0).s(p.level).b(0).z(false).b(COLOUR).b(0)
                .z(false).b(0).b(0).b(0).str("").b(0).b(6);
        Game.outfit(out, p);
        out.z(false);
    }

    /** Colour index of every role (1026 and the walk update): row 2 of 3019's colour table (MapActor.drawInfo). */
    static final int COLOUR = 2;

    /** Type 2 id 10 to the others on r's map: op 1 the role is at (x, y) with its colour index, op 2 it left the map. */
    static void walkUpdate(StandInServers.Session s, World.Role r, int op) throws IOException {
        Wire.Out out = new Wire.Out().b(1).b(0).l(r.id).b(op);
        if (op != 2) {
            out.i(r.x).i(r.y).b(COLOUR);
        }
        toMap(s, r, 2, 10, out);
    }

    /** 1014 action 5 to the others on r's map: the role's new level. */
    static void levelUpdate(StandInServers.Session s, World.Role r) throws IOException {
        toMap(s, r, 3, 1014, new Wire.Out().b(0).l(r.id).b(5).s(r.level));
    }

    /** A message to the others on r's map. */
    private static void toMap(StandInServers.Session s, World.Role r, int kind, int id, Wire.Out out) {
        for (StandInServers.Session o : s.world.online) {
            if (o != s && o.role != null && o.role.mapId == r.mapId) {
                try {
                    o.send(kind, id, out);
                } catch (IOException e) {
                    // that client went away; its own session ends it
                }
            }
        }
    }

    /** A session left the world (logged out or went away): the others on its map see the role go. */
    static void left(StandInServers.Session s) {
        try {
            walkUpdate(s, s.role, 2);
        } catch (IOException e) {
            // nobody to tell
        }
    }

    /** Session control pushed to the client playing roleName: 1040 (restart) or 3036 (back to login, text). */
    static boolean control(World w, String roleName, int id, String text) {
        for (StandInServers.Session o : w.online) {
            if (o.role != null && o.role.name.equals(roleName)) {
                try {
                    o.send3(id, text == null ? new Wire.Out() : new Wire.Out().str(text));
                    if (id == 3036) {
                        w.leave(o);
                    }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        }
        return false;
    }

    /** Item category of the teleport scroll the world map uses (WorldScreen finds it in the bag). */
    static final int SCROLL = 14;

    /** A role entering the world: a new role is given one teleport scroll (5001); then it meets the players. */
    static void entered(StandInServers.Session s, World.Role r) throws IOException {
        ItemJobs.Item scroll = null;
        synchronized (r.items) {
            if (!r.scrollGiven) {
                r.scrollGiven = true;
                scroll = r.items.add(SCROLL, "Pergaminho de teleporte", 50, "pergaminho");
            }
        }
        if (scroll != null) {
            Wire.Out rec = new Wire.Out().b(0);
            ItemJobs.record(rec, scroll);
            s.send3(5001, rec);
        }
        seeOthers(s, r);
    }

    /** After 1001/1002 of a role on a map: it sees the players already there, and they see it. */
    static void seeOthers(StandInServers.Session s, World.Role r) throws IOException {
        Wire.Out out = new Wire.Out();
        for (StandInServers.Session o : s.world.online) {
            if (o != s && o.role != null && o.role.mapId == r.mapId) {
                out.z(true);
                player(out, o.role);
            }
        }
        s.send3(1026, out.z(false));
        walkUpdate(s, r, 1);
    }

    /** Map change: the others of the old map see the role go; 1018, the new map, its objects and players. */
    static void changeMap(StandInServers.Session s, World.Role r, long map, int x, int y) throws IOException {
        walkUpdate(s, r, 2);
        r.mapId = map;
        r.x = x;
        r.y = y;
        s.send3(1018, new Wire.Out().str("A entrar em " + Maps.name(map) + "..."));
        Maps.send(s, r);
        BattleJobs.sendObjects(s, r);
        NpcJobs.sendObjects(s, r);
        seeOthers(s, r);
    }

    /** World map (1019 = MapScene.load): one region per map, side by side; the strip image is downloaded. */
    static final String STRIP = "/mundo/0.png";
    static final int REGION_ROWS = 5;
    static final int REGION_COLS = 7;

    /**
     * 1019: the strip image and the node list (the maps), the region's border tiles (2 leads to the
     * neighbour region), the cursor's map (-1 = the role's), then the grid: tile 1 ground, 2 border,
     * -3 the map's cell (name, text, id) in the middle.
     */
    private static void worldMap(StandInServers.Session s, World.Role r, Wire.In in) throws IOException {
        boolean current = in.z();
        byte a = in.b();
        byte dir = in.b();
        long region = r.mapId - 1;
        long selected = -1;
        if (!current) {
            long wanted = dir == -1 ? a : dir == 3 ? a + 1 : dir == 1 ? a - 1 : a;
            region = Maps.exists(wanted + 1) ? wanted : a; // no region there: the same one again
            selected = region + 1;
        }
        boolean hasLeft = Maps.exists(region);
        boolean hasRight = Maps.exists(region + 2);
        Wire.Out out = new Wire.Out().z(true).str(STRIP).b(16).b(16).i(2);
        out.str(Maps.name(Maps.FIRST)).b(0).str(Maps.name(Maps.SECOND)).b(1); // node id = region
        out.b(0).b(2).b(0).b(2); // up, left, down, right block tiles
        out.l(selected).b((int) region).str("Regiao " + (region + 1)).b(REGION_ROWS).b(REGION_COLS);
        for (int row = 0; row < REGION_ROWS; row++) {
            for (int col = 0; col < REGION_COLS; col++) {
                boolean border = col == 0 && hasLeft || col == REGION_COLS - 1 && hasRight;
                boolean cell = row == REGION_ROWS / 2 && col == REGION_COLS / 2;
                out.b(cell ? -3 : border ? 2 : 1);
                if (cell) {
                    out.str(Maps.name(region + 1)).str("").l(region + 1);
                }
            }
        }
        s.send3(1019, out);
    }
}
