/*
 * Checks that leaving from the main menu saves progress and that a later start reads it back. The
 * test switches to German, visits the more-games panel and sets a high score. It then presses the
 * exit soft key, waits until the frame loop has returned, and runs startGame on a fresh session to
 * see the saved values come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class RestartTest {

    /**
     * The frame loop ends by returning from MainMidlet.run, so when no thread has that method on
     * its stack, the loop has stopped.
     */
    static boolean loopRunning() {
        Iterator stacks = Thread.getAllStackTraces().values().iterator();
        while (stacks.hasNext()) {
            StackTraceElement[] stack = (StackTraceElement[]) stacks.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("MainMidlet") && stack[i].getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exitSavesAndTheNextStartKeepsBestScoreLanguageAndMoreGamesVisit() {
        Phone.toMainMenu();
        Phone.select(6);
        Phone.waitScene(4);
        Phone.select(4);
        Phone.waitScene(9);
        Phone.select(1);
        Phone.waitScene(4);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);
        Phone.openMoreGames(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);
        // the more-games row has moved to slot 7 once the menu is built again
        assertTrue(((boolean[]) Phone.session()[13])[3]);
        WorldState.highScore = 42;

        assertEquals("Beenden", Phone.rightSoftKey());
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return !loopRunning();
            }
        });
        assertTrue(MainMidlet.instance.exitRequested);

        // the next start reads the records back into a new session
        Object[] old = Phone.session();
        // Clears the values held in memory, so the checks pass only when startGame reads them from
        // the records. The old session's two font sets are passed in again.
        WorldState.highScore = 0;
        GameScreen.setLanguage(0);
        Object[] session = new Object[14];
        GameScreen.startGame(session, MainMidlet.instance, (Object[]) old[8], (Object[]) old[10]);
        assertEquals(42, WorldState.highScore);
        assertEquals(1, ((int[]) session[6])[3]);
        assertEquals("Spielen", GameScreen.getText(11));
        assertTrue(((boolean[]) session[13])[3]);
    }
}
