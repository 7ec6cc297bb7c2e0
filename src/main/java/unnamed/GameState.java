package unnamed;

/**
 * The game's static state holder: the player, the lists and the values the screens share.
 */
public final class GameState {
    private static final GameState instance = new GameState();

    public static GameState getInstance() {
        return instance;
    }
}
