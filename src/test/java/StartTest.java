/*
 * Drives a first start by key presses through the scenes the MIDlet shows in turn: the language
 * list of scene 8, a list starting with Yes in scene 7, then scenes 24 and 25 passing on their own
 * into scene 0, whose labels and soft keys are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() {
        Phone.start();
        Phone.waitScene(8);
        assertEquals("English", Phone.label(Phone.menu(), 0));
        assertEquals("Deutsch", Phone.label(Phone.menu(), 1));
        // Highlighting the second language already changes the soft key text; UP returns to
        // English so FIRE picks it.
        Phone.press(Phone.DOWN);
        assertEquals("Auswählen", Phone.leftSoftKey());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitScene(7);
        assertEquals("Yes", Phone.label(Phone.menu(), 0));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitScene(24);
        Phone.waitScene(25);
        Phone.waitScene(0);
        ItemList menu = Phone.menu();
        assertEquals("More games", Phone.label(menu, 1));
        assertEquals("Play", Phone.label(menu, 2));
        assertNull(Phone.label(menu, 7));
        assertEquals("Club", Phone.label(menu, 10));
        assertEquals("Select", Phone.leftSoftKey());
        assertEquals("Exit", Phone.rightSoftKey());
    }
}
