/*
 * Plays rounds through the keys and checks the game's rules by reading WorldState's private fields
 * with Phone.get: gold, the cell grid, the message menu, slot cooldowns, score and tower count.
 * Towers are built on the cell under the cursor, which starts at column 2, row 7, and a round
 * starts with 300 gold. runToGameOver advances the world on the test thread while the pause menu
 * keeps the frame loop from updating it, then continues play so the result is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    static int gold(WorldState w) {
        return Phone.getInt(w, "gold");
    }

    /**
     * Indexed [column][row]; -1 marks an empty cell and any other value a tower.
     */
    static int towerAt(WorldState w, int col, int row) {
        return ((byte[][]) Phone.get(w, "cellGrid"))[col][row];
    }

    static String message(WorldState w) {
        return Phone.label((ItemList) Phone.get(w, "menu"), 0);
    }

    /** Fire on the cell under the cursor, pick the slot, fire again. */
    static void build(int slot) {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT, slot);
        Phone.press(Phone.FIRE);
    }

    /**
     * Returns only once menuActive is false, so the next key reaches the field and not the
     * message.
     */
    static void closeMessage(final WorldState w) {
        Phone.press(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !w.menuActive;
            }
        });
    }

    /** Runs the world on from the pause menu, where the frame loop leaves it alone, to game over. */
    static int runToGameOver(WorldState w) {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(10);
        for (int t = 0; t < 1200000 && !(w.menuActive && Phone.getInt(w, "menuType") == 3); t += 100) {
            w.update(100);
        }
        assertEquals(3, Phone.getInt(w, "menuType"));
        assertEquals("Game over", ((String[]) Phone.get(Phone.get(w, "menu"), "titleLines"))[0]);
        Phone.select(0);
        Phone.waitScene(40);
        return Phone.getInt(w, "score");
    }

    @Test
    public void buildingTakesGoldWaitsForTheCooldownAndNeedsEnoughGold() {
        final WorldState w = Phone.play();
        // Slot 1 costs 75: 300 - 75 = 225.
        assertEquals(300, gold(w));
        build(1);
        assertEquals(225, gold(w));
        assertTrue(towerAt(w, 2, 7) >= 0);
        Phone.press(Phone.UP);
        // A second slot-1 tower is refused with a message while that slot's cooldown runs; no gold
        // is spent and the cell stays empty.
        build(1);
        assertEquals("This tower is not ready yet.", message(w));
        assertEquals(225, gold(w));
        assertEquals(-1, towerAt(w, 2, 6));
        closeMessage(w);
        // Slots 2 and 0 together take 200 of the 225, leaving 25. Once slot 1 is ready again it
        // still costs 75, which is more than that.
        build(2);
        Phone.press(Phone.UP);
        build(0);
        assertEquals(25, gold(w));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return ((int[]) Phone.get(w, "slotCooldowns"))[1] == 0;
            }
        });
        Phone.press(Phone.LEFT);
        build(1);
        assertEquals("Not enough gold.", message(w));
        assertEquals(-1, towerAt(w, 1, 6));
        closeMessage(w);
    }

    @Test
    public void aTowerIsRemovedForItsRefund() {
        final WorldState w = Phone.play();
        // Slot 2 costs 150. Fire on the built cell offers removal for a 15 gold refund; the right
        // soft key declines and the left soft key confirms.
        build(2);
        assertEquals(150, gold(w));
        Phone.press(Phone.FIRE);
        assertEquals("Remove this tower? You get 15 gold back.", message(w));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(towerAt(w, 2, 7) >= 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        // The cell clears on a later frame, so the test waits before checking 150 + 15 = 165.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return towerAt(w, 2, 7) == -1;
            }
        });
        assertEquals(165, gold(w));
    }

    @Test
    public void gameOverShowsScoreAndBestThenPlaysAgainOrQuits() {
        WorldState w = Phone.play();
        int first = runToGameOver(w);
        assertTrue(first > 0);
        assertEquals(first, WorldState.highScore);
        assertTrue(message(w).startsWith("Score: " + first + " Best: " + first));
        // The left soft key plays again: a fresh round with 300 gold, score 0 and no towers.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitRound();
        assertEquals(300, gold(w));
        assertEquals(0, Phone.getInt(w, "score"));
        assertEquals(0, Phone.getInt(w, "towerCount"));
        closeMessage(w);
        int second = runToGameOver(w);
        // The right soft key quits to the main menu, which saves the best score into gamedata
        // bytes 25 to 28, high byte first. A best score of 1000, for example, is stored as 0, 0,
        // 3, 232.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);
        int best = Math.max(first, second);
        assertEquals(best, WorldState.highScore);
        byte[] saved = GameScreen.loadRecord("gamedata");
        assertNotNull(saved);
        assertEquals(best, (saved[25] & 255) << 24 | (saved[26] & 255) << 16 | (saved[27] & 255) << 8 | (saved[28] & 255));
    }

    @Test
    public void pauseMenuContinuesTogglesSoundRestartsAndLeaves() {
        WorldState w = Phone.play();
        // One tower is built so that continuing and restarting can be told apart by towerCount.
        build(0);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(10);
        ItemList pause = Phone.menu();
        assertEquals("Continue", Phone.label(pause, 0));
        assertNull(Phone.label(pause, 2));
        Phone.press(Phone.DOWN);
        int sound = Phone.getInt(GameScreen.class, "musicState");
        // Right on the row below Continue changes musicState.
        Phone.press(Phone.RIGHT);
        assertFalse(sound == Phone.getInt(GameScreen.class, "musicState"));
        Phone.select(0);
        Phone.waitScene(40);
        assertEquals(1, Phone.getInt(w, "towerCount"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(10);
        // Slot 5 restarts the round with no towers and 300 gold again. Slot 7 leaves to the main
        // menu and sets the world state to -1.
        Phone.select(5);
        Phone.waitScene(40);
        Phone.waitRound();
        assertEquals(0, Phone.getInt(w, "towerCount"));
        assertEquals(300, gold(w));
        closeMessage(w);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(10);
        Phone.select(7);
        Phone.waitScene(0);
        assertEquals(-1, w.state);
    }
}
