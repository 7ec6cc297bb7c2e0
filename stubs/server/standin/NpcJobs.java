/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of buildings and NPCs: talks and the server-driven boxes, menus and forms.
 */
package standin;

import java.io.IOException;

final class NpcJobs {
    private NpcJobs() {
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        return false;
    }
}
