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
        return false;
    }
}
