/*
 * Drives the main menu's side screens with Phone's key presses and checks what they show: the
 * settings scene with sound, language and progress reset, the help, about and club-code pages with
 * the key-code popup, and the more-games panel with its links. Each test starts from
 * Phone.toMainMenu because the MIDlet runs once per JVM, and settings, records and the session
 * carry over between tests, so the tests switch back to English and end on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {

    @Test
    public void settingsToggleSoundSwitchLanguageAndResetProgress() {
        Phone.toMainMenu();
        Phone.select(6);
        Phone.waitScene(4);
        assertEquals("Sound", Phone.label(Phone.menu(), 0));
        assertEquals(0, Phone.getInt(GameScreen.class, "musicState"));
        // Right and left step the sound item between the states 0 and 3.
        Phone.press(Phone.RIGHT);
        assertEquals(3, Phone.getInt(GameScreen.class, "musicState"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.getInt(GameScreen.class, "musicState"));

        Phone.select(4);
        Phone.waitScene(9);
        // Slot 1 of the language list switches to German: the labels and both soft keys change at
        // once, and byte 0 of the settings record becomes 1. Slot 0 then switches back for the
        // later tests.
        Phone.select(1);
        Phone.waitScene(4);
        assertEquals("Sprache", Phone.label(Phone.menu(), 4));
        assertEquals("Auswählen", Phone.leftSoftKey());
        assertEquals("Zurück", Phone.rightSoftKey());
        assertEquals(1, GameScreen.loadRecord("settings")[0]);
        Phone.select(4);
        Phone.waitScene(9);
        Phone.select(0);
        Phone.waitScene(4);
        assertEquals("Language", Phone.label(Phone.menu(), 4));

        // A high score and a one-byte gamedata record give the reset something to keep or erase.
        // The right soft key on scene 23 declines and returns with the cursor on slot 5; the left
        // soft key clears both.
        WorldState.highScore = 7;
        GameScreen.saveRecord("gamedata", new byte[] {0}, 0);
        Phone.select(5);
        Phone.waitScene(23);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(4);
        assertEquals(5, Phone.menu().selectedIndex);
        assertEquals(7, WorldState.highScore);
        Phone.select(5);
        Phone.waitScene(23);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitScene(4);
        assertEquals(0, WorldState.highScore);
        assertNull(GameScreen.loadRecord("gamedata"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);
        assertEquals("Play", Phone.label(Phone.menu(), 2));
    }

    @Test
    public void helpAboutClubCodeAndKeyCodePopup() {
        Phone.toMainMenu();
        Phone.select(9);
        Phone.waitScene(2);
        assertTrue(Phone.label(Phone.menu(), 0).startsWith("Enemies march down five lanes."));
        assertNull(Phone.label(Phone.menu(), 4));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);
        Phone.select(11);
        Phone.waitScene(3);
        assertEquals("Lane Defence", Phone.label(Phone.menu(), 0));
        Phone.press(Phone.FIRE);
        Phone.waitScene(0);
        Phone.select(10);
        Phone.waitScene(5);
        // config 2 is 12: 40012 in base 36
        assertEquals("Your club code: UVG", Phone.label(Phone.menu(), 0));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);

        final Object[] session = Phone.session();
        // The popup needs the whole four-key sequence typed on the main menu. After three keys
        // session slot 12 is still empty, and once shown the popup clears that slot by itself.
        Phone.press('9');
        Phone.press('2');
        Phone.press('7');
        assertNull(session[12]);
        Phone.press('7');
        ItemList popup = (ItemList) session[12];
        assertNotNull(popup);
        assertEquals("Key code accepted.", Phone.label(popup, 0));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return session[12] == null;
            }
        });
    }

    @Test
    public void moreGamesTurnsPagesShowsTheInfoPageAndOpensLinks() {
        Phone.toMainMenu();
        // Installed before the panel opens, so every link request lands in the Device.
        Device device = Device.install();
        Phone.openMoreGames(1);
        assertEquals(2, LinkPanel.pageCount);
        assertEquals("Open", Phone.leftSoftKey());
        Phone.press(Phone.RIGHT);
        assertEquals(1, LinkPanel.shownIndex);
        assertEquals("Puzzle Pack", ((String[]) Phone.get(LinkPanel.activeMenu, "titleLines"))[0]);
        // Pages turn in a ring: right from the last page wraps to page 0, and left from page 0
        // goes back to page 1. Page 1's entry has no link, so fire shows the info page (-2), and
        // fire again returns to page 1.
        Phone.press(Phone.RIGHT);
        assertEquals(0, LinkPanel.shownIndex);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertEquals(-2, LinkPanel.shownIndex);
        assertEquals("There is no page for this game yet.", Phone.label(LinkPanel.infoMenu, 0));
        Phone.press(Phone.FIRE);
        assertEquals(1, LinkPanel.shownIndex);

        // With links refused, opening page 0 shows the error page (-1). Leaving still records the
        // visit, in flag 3 of session slot 13 and in byte 3 of the settings record.
        device.refuseLinks = true;
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, LinkPanel.shownIndex);
        assertTrue(device.lastRequest.startsWith("http://localhost/games?g=1&aid=4&clk=0&car=12&lng=en"));
        Phone.press(Phone.FIRE);
        Phone.waitScene(0);
        assertTrue(((boolean[]) Phone.session()[13])[3]);
        assertEquals(1, GameScreen.loadRecord("settings")[3]);

        device.refuseLinks = false;
        device.lastRequest = null;
        Phone.openMoreGames(1);
        Phone.press(Phone.FIRE);
        Phone.waitScene(0);
        assertNotNull(device.lastRequest);
        assertTrue(((boolean[]) Phone.session()[13])[2]);

        // once the main menu is built again its entry stands in slot 7
        Phone.play();
        Phone.toMainMenu();
        // Slot 1 is now hidden, and backing out of the panel opened from slot 7 puts the cursor
        // back on slot 7.
        assertNull(Phone.label(Phone.menu(), 1));
        assertEquals("More games", Phone.label(Phone.menu(), 7));
        Phone.openMoreGames(7);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(0);
        assertEquals(7, Phone.menu().selectedIndex);
    }
}
