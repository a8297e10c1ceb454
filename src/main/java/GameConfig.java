/**
 * Settings kept in the gamedata record beside the progress.
 */
public final class GameConfig {

    // Saved and loaded by GameScreen; 2 after a reset.
    public static int difficulty = 2;
}
