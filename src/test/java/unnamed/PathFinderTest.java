package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Tap-walking and auto-paths rest on PathFinder's search over the map's blocked cells. */
public class PathFinderTest {

    /** 5x5 cells of 16 px; a wall down column 2 with a gap in the bottom row. */
    private static byte[][] walled() {
        byte[][] g = new byte[5][5];
        for (int y = 0; y < 4; y++) {
            g[y][2] = 1;
        }
        return g;
    }

    @Test
    public void goesRoundAWallAndEndsOnTheTappedPoint() {
        Vector path = new PathFinder().findPath(8, 8, walled(), 72, 9, 16, 16);
        assertNotNull(path);
        byte[][] g = walled();
        boolean throughTheGap = false;
        for (int i = 0; i < path.size(); i++) {
            int[] p = (int[]) path.elementAt(i);
            assertTrue("waypoint in a wall: " + p[0] + "," + p[1], g[p[1] / 16][p[0] / 16] != 1);
            throughTheGap |= p[0] / 16 == 2 && p[1] / 16 == 4;
        }
        assertTrue("the way leads through the gap", throughTheGap);
        assertArrayEquals(new int[] {72, 9}, (int[]) path.lastElement());
    }

    /** A corridor one cell wide, and an open field whose far corner is reached last. */
    @Test
    public void walksTheWholeLengthOfACorridorAndAcrossAnOpenField() {
        assertArrayEquals(new int[] {72, 8}, (int[]) new PathFinder().findPath(8, 8, new byte[1][5], 72, 8, 16, 16).lastElement());
        assertArrayEquals(new int[] {40, 40}, (int[]) new PathFinder().findPath(8, 8, new byte[3][3], 40, 40, 16, 16).lastElement());
    }

    @Test
    public void refusesABlockedAnOffMapAndAnEnclosedTarget() {
        assertNull(new PathFinder().findPath(8, 8, walled(), 40, 8, 16, 16));
        assertNull(new PathFinder().findPath(8, 8, walled(), 90, 8, 16, 16));
        byte[][] g = walled();
        g[4][2] = 1;
        assertNull(new PathFinder().findPath(8, 8, g, 72, 8, 16, 16));
    }
}
