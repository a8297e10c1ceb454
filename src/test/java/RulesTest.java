/*
 * Checks single rules inside the running MIDlet: the scene history depth kept in sceneState()[7],
 * text lookup and formatting, config values with property overrides, recovery from a damaged
 * gamedata record, soft-key placement, menu cursor movement, text wrapping and animation timing.
 * Each test begins on the main menu, and the menu shown is reset afterwards because the soft-key
 * test clears the keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, run inside the started MIDlet. */
public class RulesTest {

    @Before
    public void mainMenu() {
        Phone.toMainMenu();
    }

    @After
    public void restoreSoftKeys() {
        Phone.menu().reset();
    }

    @Test
    public void backStepsRestoreTheCursorAndAForwardMoveIntoTheTopOfTheStackPops() throws Exception {
        Phone.play();
        int depth = Phone.sceneState()[7];
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(10);
        assertEquals(depth + 1, Phone.sceneState()[7]);
        Phone.select(6);
        Phone.waitScene(2);
        assertEquals(depth + 2, Phone.sceneState()[7]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(10);
        assertEquals(6, Phone.menu().selectedIndex);
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitScene(40);
        assertEquals(depth, Phone.sceneState()[7]);
        Phone.toMainMenu();
        assertEquals(0, Phone.sceneState()[7]);
        // a back step where the history is empty pops nothing
        Method dispatch = GameScreen.class.getDeclaredMethod("dispatchAction", new Class[] {Object[].class, int.class});
        dispatch.setAccessible(true);
        dispatch.invoke(null, new Object[] {MainMidlet.instance.controller, Integer.valueOf(-3)});
        assertEquals(0, Phone.sceneState()[7]);
    }

    @Test
    public void textsDecodeThroughEachPackTableAndFormatFillsTokens() {
        // Id -1 gives null, and ids -2 and 28 give an empty string. %U takes the first argument,
        // while %0U and %1U take theirs by index. Each token is filled only once, so the second
        // %0U stays as typed.
        assertNull(GameScreen.getText(-1));
        assertEquals("", GameScreen.getText(-2));
        assertEquals("", GameScreen.getText(28));
        GameScreen.setLanguage(1);
        assertEquals("Fortschritt löschen", GameScreen.getText(21));
        GameScreen.setLanguage(0);
        assertEquals("Reset progress", GameScreen.getText(21));
        assertEquals("You get 15 back", GameScreen.formatString("You get %U back", new String[] {"15"}));
        assertEquals("3 of 9, %0U", GameScreen.formatString("%0U of %1U, %0U", new String[] {"3", "9"}));
    }

    @Test
    public void configSplitsLinksAndTakesPropertyOverrides() {
        assertEquals("12", GameScreen.getConfig(2));
        assertNull(GameScreen.getConfig(7));
        assertEquals("http://localhost/games?g=1!.!nolink", GameScreen.getConfig(5));
        Device device = Device.install();
        device.properties.put("DCHOC-GMG-1", "http://localhost/other");
        assertEquals("http://localhost/games?g=1!.!http://localhost/other", GameScreen.getConfig(5));
        device.properties.put("DCHOC-GMG-0", "none");
        device.properties.put("DCHOC-GMG-1", "none");
        assertNull(GameScreen.getConfig(5));
        device.properties.clear();
    }

    @Test
    public void aDamagedGamedataRecordResetsProgressAndIsErased() {
        Object[] old = Phone.session();
        // A three-byte gamedata record counts as damaged: startGame on a spare session resets the
        // high score, sets difficulty back to 2 and erases the record.
        GameScreen.saveRecord("gamedata", new byte[] {0, 0, 0}, 1);
        WorldState.highScore = 5;
        GameConfig.difficulty = 9;
        GameScreen.startGame(new Object[14], MainMidlet.instance, (Object[]) old[8], (Object[]) old[10]);
        assertEquals(0, WorldState.highScore);
        assertEquals(2, GameConfig.difficulty);
        assertNull(GameScreen.loadRecord("gamedata"));
    }

    static int[] softKeys() {
        return new int[] {Phone.getInt(GameScreen.class, "leftCommandId"), Phone.getInt(GameScreen.class, "rightCommandId")};
    }

    @Test
    public void softKeysArePlacedByPriority() {
        // select 0 and OK 1 prefer the left key, back 5 (2) and pause 9 (3) the right
        GameScreen.clearSoftKeys();
        GameScreen.setSoftKey(5, 0);
        GameScreen.setSoftKey(0, 0);
        assertArrayEquals(new int[] {0, 5}, softKeys());
        GameScreen.clearSoftKeys();
        GameScreen.setSoftKey(1, 0);
        GameScreen.setSoftKey(0, 0);
        assertArrayEquals(new int[] {0, 1}, softKeys());
        GameScreen.clearSoftKeys();
        GameScreen.setSoftKey(0, 0);
        GameScreen.setSoftKey(1, 0);
        assertArrayEquals(new int[] {0, 1}, softKeys());
        GameScreen.clearSoftKeys();
        GameScreen.setSoftKey(5, 0);
        GameScreen.setSoftKey(9, 0);
        assertArrayEquals(new int[] {5, 9}, softKeys());
    }

    @Test
    public void menuSelectionSkipsTextAndEmptySlotsAndWraps() {
        // Five slots: 0 and 3 are selectable with ids 10 and 13, 1 is a text line with id -1, and
        // 2 and 4 are empty. Down from 0 passes the text line and the empty slot to reach 3, and
        // from 3 wraps past slot 4 to 0; up wraps back to 3.
        ItemList list = new ItemList();
        list.setupItems(0, 5, 0);
        list.setItem(0, 0, "first", 10);
        list.setItem(1, 1, "a text line", -1);
        list.setItem(3, 0, "last", 13);
        list.layoutWithOffset(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
        list.focusItem(0);
        list.handleKey(Phone.DOWN, 0);
        assertEquals(3, list.selectedIndex);
        // tick returns null until an item is fired; after fire it returns an array that ends in
        // the item's id, 13.
        assertNull(list.tick(10));
        list.handleKey(Phone.DOWN, 0);
        assertEquals(0, list.selectedIndex);
        list.handleKey(Phone.UP, 0);
        assertEquals(3, list.selectedIndex);
        list.handleKey(Phone.FIRE, 0);
        assertArrayEquals(new int[] {1, 13}, list.tick(10));
    }

    @Test
    public void textWrapsAtSpacesAtLineMarksAndAfterDotsOrSlashes() {
        Font font = (Font) ItemList.headerFontSet[0];
        // wrapText clears wrapContext after use, so it is set again before each call. A width that
        // fits "one two t" sends "three" to the next line. The two-character sequence backslash n
        // forces a break, and with no spaces lines break after a dot or a slash.
        ItemList.wrapContext = ItemList.headerFontSet;
        assertArrayEquals(new String[] {"one two", "three"},
                ItemList.wrapText("one two three", font.stringWidth("one two t"), 0, 0));
        assertNull(ItemList.wrapContext);
        ItemList.wrapContext = ItemList.headerFontSet;
        assertArrayEquals(new String[] {"ab", "cd"}, ItemList.wrapText("ab\\ncd", 200, 0, 0));
        ItemList.wrapContext = ItemList.headerFontSet;
        assertArrayEquals(new String[] {"www.", "example/", "x"},
                ItemList.wrapText("www.example/x", font.stringWidth("example/"), 0, 0));
    }

    static int frame(AnimationPlayer player) {
        return Phone.getInt(player, "frameIndex");
    }

    @Test
    public void animationsFinishLoopAndCrossSeveralFramesInOneStep() {
        // the gold badge: two frames of 150 ms
        Object[] sequence = AnimationPlayer.loadSequence(0x50016, false);
        // Played once, the sequence stays on frame 0 after 100 ms and reaches frame 1 after 200.
        // Past 300 ms it finishes and stays on the last frame even when more time passes.
        AnimationPlayer once = new AnimationPlayer(sequence, false);
        once.advance(100);
        assertEquals(0, frame(once));
        once.advance(100);
        assertEquals(1, frame(once));
        assertFalse(once.isFinished());
        once.advance(200);
        assertTrue(once.isFinished());
        assertEquals(1, frame(once));
        once.advance(500);
        assertEquals(1, frame(once));

        AnimationPlayer looping = new AnimationPlayer(sequence, true);
        // A looping player never finishes. One 400 ms step crosses several frames and lands on
        // frame 1, and 150 ms more returns to frame 0.
        looping.advance(400);
        assertEquals(1, frame(looping));
        looping.advance(150);
        assertEquals(0, frame(looping));
        assertFalse(looping.isFinished());

        AnimationPlayer thrice = new AnimationPlayer(sequence, false);
        // After play(0, 3, false) the sequence is still running at 450 ms, and it ends on frame 1
        // after 600 ms more.
        thrice.play(0, 3, false);
        thrice.advance(450);
        assertEquals(1, frame(thrice));
        assertFalse(thrice.isFinished());
        thrice.advance(600);
        assertTrue(thrice.isFinished());
        assertEquals(1, frame(thrice));
    }
}
