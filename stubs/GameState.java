/**
 * Stand-in for the game state service the menus and the GameState screens (scenes 28-32) talk
 * to. Its callers show a state number, numbered queries, an optional main-menu label and a
 * screen of its own, but not what it fronts, so this offers nothing: state 0, every query false,
 * no label, and a screen that stays hidden and is done at once.
 */
public final class GameState {

    public boolean visible;
    public boolean locked;
    public ItemList menu;

    public int getState() {
        return 0;
    }

    public boolean query(int id) {
        return false;
    }

    public String getLabel() {
        return null;
    }

    public void activate() {
        visible = false;
    }

    /**
     * Returns 0 while the screen runs, else how it ended; never 4, the state that stops saving.
     */
    public int update(int elapsed) {
        return 1;
    }

    public void reset() {
        visible = false;
    }
}
