/*
 * Stand-in (not part of the game): the small map of the stand-in game server. It is made here:
 * a tile sheet of two 16x16 cells (floor, wall) and a grid with walls round the edge.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

final class Maps {
    static final long FIRST = 1;
    /** The second map, the other side of the portals. */
    static final long SECOND = 2;
    /** Portal cells: map, row, col, then the map they lead to and where the role lands there (x, y). */
    static final int[][] PORTALS = {{1, 7, 18, 2, 3 * 16, 7 * 16}, {2, 7, 1, 1, 16 * 16, 7 * 16}};
    static final int TILE = 16;
    static final int ROWS = 15;
    static final int COLS = 20;

    private Maps() {
    }

    /** Row-major tiles: 1 is the floor cell, -2 the wall cell (negative values block walking). */
    static byte[] tiles() {
        byte[] t = new byte[ROWS * COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                boolean edge = r == 0 || c == 0 || r == ROWS - 1 || c == COLS - 1;
                t[r * COLS + c] = (byte) (edge ? -2 : 1);
            }
        }
        return t;
    }

    static boolean walkable(int px, int py) {
        int c = px / TILE;
        int r = py / TILE;
        return r > 0 && c > 0 && r < ROWS - 1 && c < COLS - 1;
    }

    static boolean exists(long id) {
        return id == FIRST || id == SECOND;
    }

    static String name(long id) {
        return "Campo " + id;
    }

    /** Where a role arrives on a map it is sent to without a portal. */
    static int[] arrival(long id) {
        return new int[] {8 * TILE, 6 * TILE};
    }

    static int[] portal(long map, int row, int col) {
        for (int[] p : PORTALS) {
            if (p[0] == map && p[1] == row && p[2] == col) {
                return p;
            }
        }
        return null;
    }

    static byte[] sheet() throws IOException {
        BufferedImage img = new BufferedImage(2 * TILE, TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x4a7a3a));
        g.fillRect(0, 0, TILE, TILE);
        g.setColor(new Color(0x707070));
        g.fillRect(TILE, 0, TILE, TILE);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }

    /** 1001 (TileMap.loadMap, then the player's position and state) and 1002 (no scene script). */
    static void send(StandInServers.Session s, World.Role r) throws IOException {
        Wire.Out out = new Wire.Out().str("Campo " + r.mapId).l(r.mapId).i(0).i(0x203020).b(0).z(false);
        out.b(-1).b(TILE).b(ROWS).b(COLS).z(false);
        out.b(1).str("t" + r.mapId).bytes(sheet());
        out.bytes(tiles());
        out.i(r.x).i(r.y).z(false).b(0);
        s.send3(1001, out);
        s.send3(1002, new Wire.Out().z(false).i(0));
        Wire.Out cells = new Wire.Out().z(false); // 1007: the portal cells (trigger 1028 when stepped on)
        for (int[] p : PORTALS) {
            if (p[0] == r.mapId) {
                cells.s(p[1] * COLS + p[2]);
            }
        }
        s.send3(1007, cells.s(-1));
    }
}
