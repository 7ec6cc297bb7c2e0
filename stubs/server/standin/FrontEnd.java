/*
 * Stand-in (not part of the game): the front-end platform's own messages (20001-20008), in the
 * layout SyncClient documents.
 */
package standin;

import java.io.IOException;

final class FrontEnd {
    private FrontEnd() {
    }

    static void handle(StandInServers.Session s, Wire.Msg m) throws IOException {
    }
}
