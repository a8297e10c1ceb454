import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: builds the fonts, soft keys, session and scene controller that GameScreen works on,
 * then runs the frame loop until scene 36 asks to exit.
 */
public final class MainMidlet extends MIDlet implements Runnable {

    public static MainMidlet instance;
    public static boolean needsUpdate;
    public static GameState gameState;

    // Resource ids of the scene graph and the scroll-arrow sequences (idle, pressed, scrolling).
    private static final int SCENE_GRAPH = 0x50000;
    private static final int[] UP_ARROW = {0x50005, 0x50006, 0x50007};
    private static final int[] DOWN_ARROW = {0x50008, 0x50009, 0x5000A};

    // Soft-key commands: id, text id, priority. 3 is the exit command of the main menu.
    private static final int[][] COMMANDS = {
        {0, 4, 0}, {1, 5, 1}, {2, 6, 1}, {3, 10, 3}, {5, 7, 2}, {7, 8, 2}, {9, 9, 3}
    };

    public boolean exitRequested;
    private boolean started;
    // Slots filled by GameScreen.startGame and GameScreen.initScene.
    final Object[] session = new Object[14];
    Object[] controller;

    public MainMidlet() {
        instance = this;
    }

    /**
     * startApp is called again after pauseApp, but the setup below must run once only. A second
     * frame loop would drive the same controller.
     */
    protected void startApp() {
        if (started) {
            // showNotify after a hide: the loop is still running, play resumes from the pause menu.
            return;
        }
        started = true;
        GameScreen.init(this);
        GameScreen.loadLevels();
        Object[] textFont = new Object[3];
        Object[] accentFont = new Object[3];
        try {
            ItemList.headerFontSet = new Object[3];
            AnimationPlayer.setFont(ItemList.headerFontSet, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 0x402000, -1);
            ItemList.itemFontSet = new Object[3];
            AnimationPlayer.setFont(ItemList.itemFontSet, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF, 0);
            // The default font set is the same array as the item font set, not a copy.
            ItemList.defaultFontSet = ItemList.itemFontSet;
            AnimationPlayer.setFont(textFont, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            AnimationPlayer.setFont(accentFont, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xFFFF00, 0);
        } catch (IOException e) {
        }
        ItemList.itemGap = 10;
        ItemList.bottomGap = 10;
        ItemList.primaryScrollFactory = new AnimationPlayer(AnimationPlayer.loadSequences(UP_ARROW), true);
        ItemList.secondaryScrollFactory = new AnimationPlayer(AnimationPlayer.loadSequences(DOWN_ARROW), true);
        registerCommands();
        // gameState is read after init and loadLevels have run.
        gameState = GameScreen.getGameState();
        GameScreen.startGame(session, this, textFont, accentFont);
        // Tests read slot 14 of this array as the scene state and slot 18 as the menu shown.
        controller = new Object[19];
        GameScreen.initScene(controller, SCENE_GRAPH, session);
        GameScreen.showScreen(true);
        // The thread starts only after controller is filled, so run never sees it null.
        new Thread(this).start();
    }

    protected void pauseApp() {
        GameScreen.stopMusic();
        // pauseApp can arrive before startApp has built the controller.
        if (controller != null) {
            GameScreen.beginLeave(controller);
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameScreen.stopCurrentPlayer();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (!exitRequested) {
            long now = System.currentTimeMillis();
            // dt is the wall time since the last frame, including the 20 ms sleep. On the first
            // frame it is close to 0.
            int dt = (int) (now - last);
            last = now;
            GameScreen.processInput();
            GameScreen.updateScene(controller, dt);
            GameScreen.repaintNow();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
            }
        }
        // The loop ends only once exitRequested is set. Cleanup then runs on this thread before
        // the MIDlet reports itself destroyed.
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Returns true once platformRequest returns, whatever that call returned. Any exception it
     * throws gives false.
     */
    public static boolean openUrl(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void onKeyEvent(int key, int type) {
        GameScreen.handleKeyEvent(controller, key, type);
    }

    public void paintFrame(Graphics g) {
        GameScreen.drawScene(controller, g);
    }

    public void onSceneChange() {
        GameScreen.flushKeys(0);
    }

    public void changeLanguage(int lang) {
        GameScreen.setLanguage(lang);
        // putResource reads the label when it registers, so the soft keys take the new language.
        registerCommands();
        // controller is null until startApp has built it.
        if (controller != null) {
            GameScreen.requestRefresh(controller);
        }
    }

    private static void registerCommands() {
        // Each row is id, text id and priority, in that order.
        for (int i = 0; i < COMMANDS.length; i++) {
            GameScreen.putResource(COMMANDS[i][0], COMMANDS[i][1], null, COMMANDS[i][2]);
        }
    }
}
