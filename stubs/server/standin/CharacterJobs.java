/*
 * Stand-in (not part of the game): the game server's answers for the in-game jobs of the character: equipment, other players, pets, talents and specialty skills.
 */
package standin;

import java.io.IOException;

final class CharacterJobs {
    private CharacterJobs() {
    }

    /** Answers m if it is one of these jobs' requests; false leaves it to the others. */
    static boolean handle(StandInServers.Session s, Wire.Msg m) throws IOException {
        return false;
    }
}
