import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Spawning, shots, blocking and the pools of a round run on its own, in the started MIDlet. */
public class WorldRulesTest {

    WorldState world;

    @After
    public void restoreSoftKeys() {
        // The MIDlet's menu outlives each test, so it is reset after each.
        Phone.menu().reset();
    }

    WorldState newRound() {
        Phone.toMainMenu();
        world = new WorldState();
        for (int step = 0; step < 8; step++) {
            world.loadResources(step);
        }
        world.update(0);
        // the start message closes on its soft key
        world.keyEvent(1, 3);
        run(100);
        assertEquals(1, world.state);
        return world;
    }

    void run(int ms) {
        // Steps of 50 ms, rounding up: run(120) runs 150 ms.
        for (int t = 0; t < ms; t += 50) {
            world.update(50);
        }
    }

    void key(int key) {
        world.keyEvent(key, 0);
        world.keyEvent(key, 1);
        // An update of 0 ms acts on the key without advancing the round.
        world.update(0);
    }

    /** Moves the cursor to the cell and builds the slot's tower there. */
    void build(int col, int row, int slot) {
        while (Phone.getInt(world, "cursorCol") < col) {
            key(Phone.RIGHT);
        }
        while (Phone.getInt(world, "cursorCol") > col) {
            key(Phone.LEFT);
        }
        // Only moves up, so the row must not lie below the cursor's.
        while (Phone.getInt(world, "cursorRow") > row) {
            key(Phone.UP);
        }
        key(Phone.FIRE);
        // FIRE opens the slots; each RIGHT moves one before FIRE builds.
        for (int i = 0; i < slot; i++) {
            key(Phone.RIGHT);
        }
        key(Phone.FIRE);
    }

    int enemyCount() {
        return Phone.getInt(world, "enemyCount");
    }

    int[] enemy(int id) {
        return ((int[][]) Phone.get(world, "enemyData"))[id];
    }

    int[] order() {
        return (int[]) Phone.get(world, "enemyOrder");
    }

    @Test
    public void enemiesSpawnInChangingLanesAndShotsKillThemSwappingTheLastLiveIdIn() {
        newRound();
        run(7900);
        assertEquals(0, enemyCount());
        run(300);
        assertEquals(1, enemyCount());
        // Row fields: 0 lane, 1 position, starting near 40000, 3 health, 4 full health.
        int first = order()[0];
        int lane = enemy(first)[0];
        // health starts at 2000 and grows with the time played: 8 s add 170
        assertEquals(2170, enemy(first)[4]);
        assertEquals(enemy(first)[4], enemy(first)[3]);
        assertTrue(enemy(first)[1] <= 40000 && enemy(first)[1] > 39000);
        build(lane, 7, 2);
        assertEquals(150, Phone.getInt(world, "gold"));

        // the next spawn takes another lane
        run(10000);
        assertEquals(2, enemyCount());
        assertTrue(enemy(order()[1])[0] != lane);

        // shots take 175 a hit until the first enemy is gone
        int health = enemy(first)[3];
        // Capped at 40 s so a missed kill ends in failed assertions, not a hang.
        for (int t = 0; t < 40000 && enemy(first) != null; t += 50) {
            world.update(50);
            if (enemy(first) != null && enemy(first)[3] != health) {
                assertEquals(health - 175, enemy(first)[3]);
                health = enemy(first)[3];
            }
        }
        assertNull(enemy(first));
        // The last health seen was under one hit, so the next hit killed it.
        assertTrue(health < 175);
        assertEquals(1, Phone.getInt(world, "score"));
        int live = enemyCount();
        int[] order = order();
        for (int i = 0; i < order.length; i++) {
            // Live ids fill the front of the order, freed ids the rest.
            assertEquals(i < live, enemy(order[i]) != null);
        }
        // the killed id sits first among the free ones
        assertEquals(first, order[live]);
    }

    @Test
    public void aTowerHoldsAnEnemyBackAndLosesHealthUntilItFalls() {
        newRound();
        run(8200);
        int id = order()[0];
        int lane = enemy(id)[0];
        build(lane, 7, 1);
        int tower = ((byte[][]) Phone.get(world, "cellGrid"))[lane][7];
        int[] towerRow = ((int[][]) Phone.get(world, "towerData"))[tower];
        assertNotNull(towerRow);
        assertEquals(1500, towerRow[5]);
        for (int t = 0; t < 60000 && towerRow[5] == 1500; t += 50) {
            world.update(50);
        }
        assertTrue(towerRow[5] < 1500);
        // held at the tower's upper edge, row 7 being 5000 to 10000
        assertTrue(enemy(id)[1] >= 5000);
        for (int t = 0; t < 20000 && ((byte[][]) Phone.get(world, "cellGrid"))[lane][7] >= 0; t += 50) {
            world.update(50);
        }
        // A fallen tower leaves -1 in its cell.
        assertEquals(-1, ((byte[][]) Phone.get(world, "cellGrid"))[lane][7]);
        assertEquals(0, Phone.getInt(world, "towerCount"));
    }
}
