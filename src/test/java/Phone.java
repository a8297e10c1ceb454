import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once per JVM in MicroEmulator's headless mode, in the tests'
 * own class loader, and presses keys on its canvas the way the phone does.
 */
public final class Phone {

    /**
     * The direction keys are the keypad digits 2, 4, 5, 6 and 8 (KEY_NUM codes 50 to 56). The
     * negative codes are the soft keys the canvas expects.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * The MIDlet starts once per JVM, since instance is static. The system class loader lets the
     * tests see the same static fields the MIDlet uses.
     */
    static MainMidlet start() {
        if (MainMidlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
        }
        waitFor(new Condition() {
            public boolean holds() {
                return MainMidlet.instance != null && MainMidlet.instance.controller != null;
            }
        });
        return MainMidlet.instance;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(Condition c) {
        // 20 seconds at most. The error names the scene, so a stuck step is visible.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in scene " + scene());
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static int[] sceneState() {
        return (int[]) MainMidlet.instance.controller[14];
    }

    /** The scene shown, or -1 while a transition runs. */
    static int scene() {
        if (MainMidlet.instance == null || MainMidlet.instance.controller == null) {
            return -1;
        }
        int[] s = sceneState();
        // s[0] counts as shown only while s[13] is 0 and s[1] is -1.
        return s[13] == 0 && s[1] == -1 ? s[0] : -1;
    }

    static void waitScene(final int scene) {
        waitFor(new Condition() {
            public boolean holds() {
                return scene() == scene;
            }
        });
        // the scene's first frame sets its soft keys
        nextFrame();
    }

    static GameScreen canvas() {
        return (GameScreen) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** Presses and releases a key, each taken by the frame loop in a frame that has then ended. */
    static void press(int key) {
        // Keys are fed from the test thread straight to the canvas; the frame loop picks them up
        // through the flags.
        GameScreen canvas = canvas();
        canvas.keyPressed(key);
        waitCleared("keyPressedFlag");
        nextFrame();
        canvas.keyReleased(key);
        waitCleared("keyReleasedFlag");
        nextFrame();
    }

    /** Waits until processInput has cleared one of GameScreen's input flags, or the MIDlet exits. */
    static void waitCleared(final String flag) {
        waitFor(new Condition() {
            public boolean holds() {
                // exitRequested ends the wait too, so a key that quits the MIDlet does not time
                // out.
                return MainMidlet.instance.exitRequested || !((Boolean) get(GameScreen.class, flag)).booleanValue();
            }
        });
    }

    /**
     * Waits until the frame that runs now has ended: the repeat flag, raised with no keys queued,
     * is cleared by the next processInput; raised again, only by the one after that frame.
     */
    static void nextFrame() {
        for (int i = 0; i < 2; i++) {
            try {
                Field f = GameScreen.class.getDeclaredField("keyRepeatedFlag");
                f.setAccessible(true);
                // The field is static, so the target is null.
                f.setBoolean(null, true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            waitCleared("keyRepeatedFlag");
        }
    }

    static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    static Object[] session() {
        return MainMidlet.instance.session;
    }

    static ItemList menu() {
        return (ItemList) MainMidlet.instance.controller[18];
    }

    static WorldState world() {
        return (WorldState) session()[0];
    }

    /** The text of item i of a menu, its wrapped lines joined by spaces; null for a hidden slot. */
    static String label(ItemList menu, int i) {
        // A hidden slot has no wrapped lines.
        String[] lines = menu.itemWrappedLines[i];
        if (lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer(lines[0]);
        for (int j = 1; j < lines.length; j++) {
            text.append(' ').append(lines[j]);
        }
        return text.toString();
    }

    static String leftSoftKey() {
        return (String) get(GameScreen.class, "leftLabel");
    }

    static String rightSoftKey() {
        return (String) get(GameScreen.class, "rightLabel");
    }

    /** Reads a field the code keeps private (target is an object or a class for statics). */
    static Object get(Object target, String name) {
        try {
            Class c = target instanceof Class ? (Class) target : target.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    /**
     * To the main menu from wherever the phone is: the first start (English, sound off, splash and
     * intro skipped), play or the pause menu.
     */
    static void toMainMenu() {
        start();
        waitFor(new Condition() {
            public boolean holds() {
                return scene() != -1;
            }
        });
        // Scene 8 is the first start. FIRE, choice 1 in scene 7, then FIRE through scenes 24 and
        // 25.
        if (scene() == 8) {
            press(FIRE);
            waitScene(7);
            select(1);
            waitScene(24);
            press(FIRE);
            waitScene(25);
            press(FIRE);
        } else if (scene() == 40) {
            // From play (40), SOFT_RIGHT opens the pause menu (10). Slot 7 there leads to the main
            // menu.
            press(SOFT_RIGHT);
            waitScene(10);
        }
        if (scene() == 10) {
            select(7);
        }
        waitScene(0);
    }

    /** Waits for a new round to show its start message. */
    static void waitRound() {
        waitFor(new Condition() {
            public boolean holds() {
                return world().state == 1;
            }
        });
    }

    /** From the main menu slot (1 or 7) into the more-games panel, its first page shown. */
    static void openMoreGames(int slot) {
        select(slot);
        // Slot 1 opens scene 26 and slot 7 scene 27. The panel is built after the scene shows, so
        // activeMenu is awaited as well.
        waitScene(slot == 1 ? 26 : 27);
        waitFor(new Condition() {
            public boolean holds() {
                return LinkPanel.activeMenu != null;
            }
        });
    }

    /** Moves the cursor of the menu shown down to slot, then fires. */
    static void select(int slot) {
        // At most 20 DOWN presses. If the slot is never reached, FIRE goes to whatever is
        // selected.
        for (int i = 0; i < 20 && menu().selectedIndex != slot; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu into a new round, past its start message. */
    static WorldState play() {
        toMainMenu();
        select(2);
        // Slot 2 starts a round in scene 40. FIRE closes its start message.
        waitScene(40);
        waitRound();
        press(FIRE);
        waitFor(new Condition() {
            public boolean holds() {
                return !world().menuActive;
            }
        });
        return world();
    }
}
