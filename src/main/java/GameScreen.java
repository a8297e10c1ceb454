/*
 * Runs a full-screen canvas that buffers key input and draws soft-key labels over frames painted
 * by the midlet. It also backs a table-driven scene controller with resource, text, sound and save
 * services. Packed data files are read whole into one shared buffer and sliced into records, so
 * resource loads and text lookups in different files evict each other; text bytes index a
 * per-language character table. initScene parses a scene record into a controller array, and
 * updateScene runs the current scene. A requested scene change goes through routeStates and
 * processStates, which resolve condition nodes, release and load asset groups over several frames
 * behind a progress bar, and then activate the target menu or frame. All state is static, so init
 * must run first and loadLevels must run before any text, soft-key or language call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is used: init creates it, and most static helpers call its getWidth, getHeight
 * or getClass. It is registered as the listener of every player that createPlayer builds, but
 * playerUpdate has an empty body.
 */
public final class GameScreen extends GameCanvas implements PlayerListener {

    // -- Soft keys --
    private static MainMidlet app;
    /**
     * Set by showScreen and consumed by the next showNotify, so making the canvas current from
     * code does not also call app.startApp.
     */
    private static boolean skipNextShow;
    /**
     * Holds -1 when the left soft key is empty; paint draws nothing for that side and processInput
     * sends nothing when that key is pressed.
     */
    private static int leftCommandId;
    /**
     * Text drawn for the left soft key when leftIcon is null; it is the label stored under
     * 0x1000000 for the command.
     */
    private static String leftLabel;
    /**
     * When non-null, the icon is drawn instead of leftLabel.
     */
    private static Image leftIcon;
    /**
     * Priority read through getFlag when the command was placed; setSoftKey compares new commands
     * against it to decide whether to displace the left command.
     */
    private static int leftPriority;
    /**
     * Same rules as the left side: -1 means empty, and the label, icon and priority below belong
     * to this command.
     */
    private static int rightCommandId;
    private static String rightLabel;
    private static Image rightIcon;
    private static int rightPriority;
    // keys: 0x0000000 text id, 0x1000000 label, 0x2000000 icon, 0x3000000 priority (each OR command id)
    private static Hashtable resources;

    // -- Screen state --
    private static Font font;
    /**
     * Set only while repaintNow is inside serviceRepaints; paint draws nothing at other times, so
     * repaints the system starts on its own leave the screen alone.
     */
    private static boolean repainting;
    /**
     * The single canvas, created by init. Any static method that touches the screen size or
     * resources fails with a NullPointerException if init has not run.
     */
    private static GameScreen instance;

    // -- Input queues --
    private static int[] keyQueue;
    /**
     * Index of the last held key in keyQueue, so -1 means no key is held and the number held is
     * keyQueueSize + 1.
     */
    private static int keyQueueSize;
    /**
     * Presses recorded since the last processInput call. Only the first five are kept and later
     * ones are dropped until processInput resets keyPressCount to -1.
     */
    private static int[] keyPressHistory;
    private static int keyPressCount;
    private static int[] keyReleaseHistory;
    private static int keyReleaseCount;
    private static int[] keyRepeatHistory;
    private static int keyRepeatCount;
    /**
     * Tells processInput that at least one press arrived since the last drain; the two flags after
     * it do the same for releases and repeats.
     */
    private static boolean keyPressedFlag;
    private static boolean keyReleasedFlag;
    private static boolean keyRepeatedFlag;
    /**
     * Height reserved for the soft-key bar: font height plus 6 pixels, set in loadLevels. Layout
     * and hint popups subtract it from the screen height.
     */
    private static int fontHeight;

    // -- Audio --
    private static final String[] mimeTypes;
    /**
     * The only music player tracked; playSound replaces it and stopCurrentPlayer closes it and
     * sets it to null.
     */
    private static Player currentPlayer;
    /**
     * 0 means music off and 3 means on, as set by setMusicState; playSound does nothing while it
     * is 0.
     */
    private static int musicState;

    // -- Data cache --
    private static String loadedName;
    /**
     * Entire contents of the data file named by loadedName. Only one file is held at a time, so
     * every extractRecord reads whichever file loadData opened last.
     */
    private static byte[] dataBuffer;

    // -- Text tables --
    private static int languageIndex;
    /**
     * Code string for each language, compared with configuration text 7 to choose the starting
     * language.
     */
    private static String[] languageCodes;
    /**
     * Two strings per language: column 0 is shown as the row text in the language menus and column
     * 1 replaces command 0's soft-key label in scene 8.
     */
    private static String[][] languageInfo;
    /**
     * Twenty-five configuration strings addressed one-based through getConfig, filled from
     * resource "p" and then from application properties.
     */
    private static String[] texts;
    /**
     * Characters that text bytes index into, built lazily by getText for languageIndex and cleared
     * by setLanguage.
     */
    private static char[] charTable;
    private static String resourcePrefix;
    /**
     * Once setNoSave sets it, saveRecord ignores every write whose flags value is not 1.
     */
    private static boolean noSave;

    // -- Game state --
    private static GameState gameState;
    /**
     * Public flag set to true in the static initializer; the code shown here never reads it.
     */
    public static boolean enabled;
    /**
     * Loaded from and saved with the game data; applyState reads it to choose music for scene
     * 65536.
     */
    private static int score;
    /**
     * Four progress values saved in order at the start of the game data.
     */
    private static int[] progress;
    /**
     * Forty flags saved as consecutive booleans in the game data.
     */
    private static boolean[] unlocked;
    /**
     * resetGameData sets it to 1 and action 18 sets it to a menu selection; condition scene 52
     * resolves true only when it is -1.
     */
    private static int unlockCount;
    /**
     * Scene most recently activated by processStates; updateScene requests a redraw every frame
     * while this is not 40.
     */
    private static int lastState;
    /**
     * Key sequence compared with the last keys pressed in scene 0; each entry is a digit key code
     * as returned by mapKey.
     */
    private static int[] secretCodes;

    // -- Misc --
    private static int pendingAction;
    /**
     * Saved and restored with the game data and cleared by resetGameData.
     */
    private static boolean soundOn;
    private static boolean vibrateOn;
    /**
     * Shared zero-length array for frame scenes whose record lists no entries, so those scenes
     * never need a null check.
     */
    private static int[] emptyInts = new int[0];
    /**
     * Built on the first sineValue call and reused after that.
     */
    private static int[] sineTable;
    /**
     * Created on the first getRenderer call.
     */
    private static SpriteRenderer spriteRenderer;

    static {
        // Sized to match the four ints and forty booleans that the save format reads and writes.
        progress = new int[4];
        unlocked = new boolean[40];
        // The secret sequence is the number keys 9, 2, 7, 7 in that order.
        secretCodes = new int[]{KEY_NUM9, KEY_NUM2, KEY_NUM7, KEY_NUM7};
        enabled = true;

        // All three start false so processInput does nothing until a key callback arrives.
        keyPressedFlag = false;
        keyReleasedFlag = false;
        keyRepeatedFlag = false;
        // createPlayer uses only the first entry.
        mimeTypes = new String[]{"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};
        resourcePrefix = "";
    }

    /**
     * Each queue starts with five slots. Its size or count starts at -1 because these fields hold
     * the index of the last entry, not the number of entries.
     */
    public GameScreen() {
        // false keeps the normal keyPressed, keyReleased and keyRepeated callbacks active; this
        // class relies on them for all input.
        super(false);
        // Full-screen mode removes the platform command bar, so paint draws the soft-key labels
        // itself.
        setFullScreenMode(true);
        keyQueue = new int[5];
        keyPressHistory = new int[5];
        keyReleaseHistory = new int[5];
        keyRepeatHistory = new int[5];
        keyQueueSize = -1;
        keyPressCount = -1;
        keyReleaseCount = -1;
        keyRepeatCount = -1;
    }

    /**
     * Stops playback but keeps the player, unlike stopCurrentPlayer; any exception from stop is
     * swallowed.
     */
    public static void stopMusic() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Removes every copy of the released key from the held-key queue by compacting it in place.
     * For example, a queue of 4,6,4 with size index 2 and key 4 released copies 6 to slot 0,
     * counts two removals, and ends with size index 0.
     */
    protected final void keyReleased(int key) {
        int offset = 0;
        for (int i = 0; i <= keyQueueSize; i++) {
            while (i + offset <= keyQueueSize && keyQueue[i + offset] == key) {
                offset++;
            }
            if (i + offset <= keyQueueSize) {
                keyQueue[i] = keyQueue[i + offset];
            }
        }
        keyQueueSize -= offset;
        // The release is recorded for processInput only while fewer than five are pending; the
        // queue removal above happens either way.
        if (keyReleaseCount < 4) {
            keyReleaseHistory[++keyReleaseCount] = key;
        }
        keyReleasedFlag = true;
    }

    /**
     * Passes the pause to the midlet. Any Throwable is swallowed so this platform callback never
     * throws back into the system.
     */
    protected final void hideNotify() {
        try {
            app.pauseApp();
        } catch (Throwable t) {
        }
    }

    /**
     * The id packs a data file number in its high 16 bits and a record index in its low 16 bits.
     * For example 327684 loads file "r5" and returns record 4. An id of -1 returns null.
     */
    public static byte[] loadResource(int id) {
        byte[] result = null;
        if (id != -1) {
            int dataId = id >>> 16;
            int offset = id & 0xFFFF;
            loadData("r" + dataId);
            result = extractRecord(offset);
        }
        return result;
    }

    /**
     * Codes -6 and -7, which processInput treats as the left and right soft keys, are not recorded
     * as repeats. At most five repeats wait for processInput.
     */
    protected final void keyRepeated(int key) {
        if (key != -6 && key != -7) {
            if (keyRepeatCount < 4) {
                keyRepeatHistory[++keyRepeatCount] = key;
            }
            keyRepeatedFlag = true;
        }
    }

    // ---- Resource loading ----

    private static boolean loadData(String name) {
        // A request for the file already held returns true without reading anything, so repeated
        // lookups in the same file cost nothing.
        boolean success = false;
        if (name.equals(loadedName)) {
            success = true;
        } else {
            // Tells the midlet something changed whenever a file is actually read.
            MainMidlet.needsUpdate = true;
            // The old name and buffer are cleared first so a failed load leaves loadedName null,
            // and the next request for any file reads it again.
            loadedName = null;
            dataBuffer = null;
            try {
                // A four-byte buffer lets readInt32 decode the size header before the full buffer
                // is allocated.
                dataBuffer = new byte[4];
                InputStream stream;
                if ((stream = instance.getClass().getResourceAsStream(
                        new StringBuffer().append(resourcePrefix).append(name).toString())) != null) {
                    // the first four bytes hold the total size of the data block
                    stream.read(dataBuffer, 0, 4);
                    // The big-endian size counts the four header bytes. The new buffer therefore
                    // keeps the file's own offsets, with bytes 0 to 3 left zero and the body read
                    // from offset 4.
                    int totalSize = readInt32(0);
                    int offset = 4;
                    dataBuffer = new byte[totalSize];
                    // read may return fewer bytes than asked, so reading repeats until the buffer
                    // is full.
                    while (offset < totalSize) {
                        offset += stream.read(dataBuffer, offset, totalSize - offset);
                    }
                    stream.close();
                    loadedName = name;
                    success = true;
                }
            } catch (Exception e) {
            }
        }
        // Returns false when the resource does not exist or an exception occurred while reading.
        return success;
    }

    /**
     * Returns the priority putResource stored for the command. A command that was never registered
     * has no entry, and the unboxing then throws a NullPointerException.
     */
    private static int getFlag(int commandId) {
        return ((Integer) resources.get(new Integer(0x3000000 | commandId))).intValue();
    }

    // ---- Lifecycle ----

    public static void clearPlayer() {
        closePlayer(null);
    }

    /**
     * Sets skipNextShow before making the canvas current, so the showNotify this triggers does not
     * call app.startApp.
     */
    public static void showScreen(boolean b) {
        skipNextShow = true;
        Display.getDisplay(MainMidlet.instance).setCurrent(instance);
    }

    /**
     * Repeated calls keep the existing canvas and only replace the midlet reference.
     */
    public static void init(MainMidlet mid) {
        if (instance == null) {
            instance = new GameScreen();
        }
        app = mid;
    }

    public static int getScreenWidth() {
        return instance.getWidth();
    }

    // ---- Data loading ----

    public static void loadLevels() {
        // Fills the text table, builds the language list and resets soft-key state; it must run
        // before getText, getConfig, putResource or setSoftKey are used.
        MainMidlet.needsUpdate = true;
        texts = new String[25];
        try {
            InputStream stream;
            // Resource "p" holds pairs of a one-based index byte and a UTF string until end of
            // file. An index outside 1 to 25 throws and ends reading through the outer catch.
            if ((stream = instance.getClass().getResourceAsStream(
                    new StringBuffer().append(resourcePrefix).append("p").toString())) != null) {
                DataInputStream dis = new DataInputStream(stream);
                try {
                    for (;;) {
                        byte idx = dis.readByte();
                        texts[idx - 1] = dis.readUTF();
                    }
                } catch (EOFException eof) {
                    dis.close();
                }
            }
        } catch (Exception e) {
        }

        String text;
        // Application properties "DCHOC-1" to "DCHOC-25" override the values from resource "p" one
        // by one.
        for (int i = 1; i <= 25; i++) {
            if ((text = MainMidlet.instance.getAppProperty(new StringBuffer().append("DCHOC-").append(i).toString())) != null) {
                texts[i - 1] = text;
            }
        }

        int count = 0;
        Vector configVec = new Vector();
        // Languages are probed as "l1_0", "l2_0"… until one fails to load. Language 0 is always
        // counted, so count is at least 1.
        do {
            // setLanguage clears charTable, so each getText below rebuilds the table for the
            // language being probed. Texts 1, 2 and 4 are collected in that order for each
            // language.
            setLanguage(count);
            configVec.addElement(getText(1));
            configVec.addElement(getText(2));
            configVec.addElement(getText(4));
        } while (loadData(new StringBuffer().append("l").append(++count).append("_0").toString()));

        // The collected texts are read back three at a time: text 1 becomes languageInfo column 0,
        // text 2 the language code, and text 4 languageInfo column 1.
        languageInfo = new String[count][2];
        languageCodes = new String[count];

        int language = 0;
        int idx = 0;
        for (int i = 0; i < count; i++) {
            languageInfo[i][0] = (String) configVec.elementAt(idx++);
            languageCodes[i] = (String) configVec.elementAt(idx++);
            // The language whose code equals text 7 becomes the active one; otherwise language 0
            // stays active.
            if (languageCodes[i].equals(texts[6])) {
                language = i;
            }
            languageInfo[i][1] = (String) configVec.elementAt(idx++);
        }
        // Switching again clears the character table left over from the last probed language.
        setLanguage(language);

        // A new table drops every registered command, and both soft-key ids return to -1 so
        // nothing is drawn until setSoftKey runs.
        resources = new Hashtable();
        leftCommandId = -1;
        rightCommandId = -1;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Adds 6 pixels to the font height; a 12 pixel font gives a 18 pixel soft-key bar.
        fontHeight = font.getHeight() + 2 + 2 + 2;
    }

    private static Player startPlayer(int resourceId, int loopCount) {
        Player p = null;
        try {
            // A player that is already prefetched is not prefetched again. If creation
            // fails, the null player makes the exception path return null.
            if ((p = createPlayer(resourceId)).getState() != Player.PREFETCHED) {
                p.prefetch();
            }
            // A loop count of -1 keeps playing until stopped; applyState passes -1 for music and
            // the sound toggle actions pass 1.
            p.setLoopCount(loopCount);
            p.start();
        } catch (Exception e) {
        }
        return p;
    }

    /**
     * When every slot is full, the queue grows by one slot; it never shrinks. For example, a sixth
     * held key grows the array from 5 to 6 entries.
     */
    protected final void keyPressed(int key) {
        if (++keyQueueSize >= keyQueue.length) {
            int[] newQueue = new int[keyQueue.length + 1];
            System.arraycopy(keyQueue, 0, newQueue, 0, keyQueue.length);
            keyQueue = newQueue;
        }
        keyQueue[keyQueueSize] = key;
        // Only the first five presses since the last processInput are kept for dispatch, but every
        // press still enters the held-key queue.
        if (keyPressCount < 4) {
            keyPressHistory[++keyPressCount] = key;
        }
        keyPressedFlag = true;
    }

    /**
     * Configuration text 22 must be a number from 0 to 4 that selects an entry from the third row
     * of the table. For example "3" gives text 267, while "0" maps to -1 and gives an empty
     * result. A non-numeric value throws NumberFormatException. A label of one character is
     * treated as missing and returns an empty string.
     */
    public static String getSoftKeyLabel(int side) {
        int[][] stateMapping = {
            {-1, 263, 260, 264, 265},
            {-1, 261, 260, 262, -1},
            {-1, 266, 260, 267, 268}
        };
        String label = null;
        String raw = getConfig(22);
        if (raw != null) {
            int idx = Integer.parseInt(raw);
            label = getText(stateMapping[2][idx]);
            if (label != null && label.length() == 1) {
                label = null;
            }
        }
        return label != null ? label : "";
    }

    // ---- Input queue processing ----

    public static void processInput() {
        // Drains the three histories in order: presses, then releases, then repeats. Each reaches
        // app.onKeyEvent with mode 0 for a press, 1 for a release, 2 for a repeat and 3 for a
        // soft-key command. It must be called from the game loop, because the canvas callbacks
        // only record events.
        int key;
        if (keyPressedFlag) {
            for (int i = 0; i <= keyPressCount; i++) {
                flushKeys(3);
                key = keyPressHistory[i];
                // A soft-key press is reported as the command id placed on that side, not as the
                // key code. It is dropped when that side has no command.
                if (key == -6) {
                    if (leftCommandId != -1) {
                        app.onKeyEvent(leftCommandId, 3);
                    }
                } else if (key == -7) {
                    if (rightCommandId != -1) {
                        app.onKeyEvent(rightCommandId, 3);
                    }
                } else {
                    app.onKeyEvent(key, 0);
                }
            }
            keyPressedFlag = false;
            keyPressCount = -1;
        }
        if (keyReleasedFlag) {
            // Each recorded release removes the key from the held queue with the same compaction
            // as keyReleased, then reports it unless it is a soft key.
            for (int i = 0; i <= keyReleaseCount; i++) {
                key = keyReleaseHistory[i];
                int offset = 0;
                for (int j = 0; j <= keyQueueSize; j++) {
                    while (j + offset <= keyQueueSize && keyQueue[j + offset] == key) {
                        offset++;
                    }
                    if (j + offset <= keyQueueSize) {
                        keyQueue[j] = keyQueue[j + offset];
                    }
                }
                keyQueueSize -= offset;
                if (key != -6 && key != -7) {
                    app.onKeyEvent(key, 1);
                }
            }
            keyReleasedFlag = false;
            keyReleaseCount = -1;
        }
        if (keyRepeatedFlag) {
            // Soft keys never appear here because keyRepeated does not record them.
            for (int i = 0; i <= keyRepeatCount; i++) {
                key = keyRepeatHistory[i];
                app.onKeyEvent(key, 2);
            }
            keyRepeatedFlag = false;
            keyRepeatCount = -1;
        }
    }

    // ---- String formatting ----

    public static String formatString(String fmt, String[] args) {
        // With one argument the token is "%U"; with several, argument i replaces "%iU", such as
        // "%0U" and "%1U". Only the first occurrence of each token is replaced. A null argument
        // array throws inside the try and returns fmt unchanged. For example, "Code %U" with
        // {"X1"} gives "Code X1".
        String result = fmt;
        try {
            if (args.length == 1) {
                result = replaceToken(result, "%U", args[0]);
            } else {
                for (int i = 0; i < args.length; i++) {
                    result = replaceToken(result, new StringBuffer().append("%").append(i).append("U").toString(), args[i]);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static int getFontHeight() {
        return fontHeight;
    }

    // ---- String tables ----

    public static String getText(int id) {
        // An id of -1 gives null and -2 gives an empty string. Any other failure, such as a
        // missing page or a byte past the end of the character table, also returns null. Page
        // lookups replace the shared data buffer, so a getText call between loadResource calls
        // forces file reloads.
        String result = null;
        if (id == -1) {
            return null;
        }
        if (id == -2) {
            return "";
        }
        try {
            // The character table is record 0 of page 0 for the current language, after two header
            // bytes. setLanguage clears it so it is rebuilt for the new language.
            if (charTable == null) {
                loadData(new StringBuffer().append("l").append(languageIndex).append("_0").toString());
                byte[] wb = extractRecord(0);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(wb));
                // Skips the two header bytes that come before the UTF string of characters.
                dis.readByte();
                dis.readByte();
                String charStr = dis.readUTF();
                dis.close();
                charTable = charStr.toCharArray();
            }
            // Text ids use the same split: the high half selects page "l<language>_<page>" and the
            // low half the record. Each byte is an index into the language's character table.
            int page = id >>> 16;
            int record = id & 0xFFFF;
            loadData(new StringBuffer().append("l").append(languageIndex).append("_").append(page).toString());
            byte[] data = extractRecord(record);
            StringBuffer sb = new StringBuffer(data.length);
            for (int i = 0; i < data.length; i++) {
                // Masking turns each signed byte into an index from 0 to 255.
                sb.append(charTable[data[i] & 255]);
            }
            result = sb.toString();
        } catch (Exception e) {
        }
        return result;
    }

    // ---- RMS persistence ----

    public static void saveRecord(String name, byte[] data, int flags) {
        // Passing flags 1 writes even after setNoSave. The store is deleted first so it never
        // holds more than the one record that loadRecord reads as record 1. Null data only
        // deletes.
        MainMidlet.needsUpdate = true;
        if (noSave && flags != 1) {
            return;
        }
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
        if (data != null) {
            try {
                RecordStore store = RecordStore.openRecordStore(name, true);
                try {
                    store.addRecord(data, 0, data.length);
                } finally {
                    // The store is closed even if addRecord throws; the outer catch then ignores
                    // the failure.
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    // ---- Command system ----

    public static void setSoftKey(int commandId, int side) {
        // Side 1 puts the command on the left, and any side other than 0 or 1 puts it on the
        // right. Side 0 chooses by priority: 0 and 1 prefer the left, other values prefer the
        // right, and a stronger new command moves the current one to the opposite side. For
        // example, with a priority 1 command on the left, a new priority 0 command pushes it to
        // the right and takes the left.
        int targetSide = -1;
        boolean addToLeft = true;
        // Keys combine a type in the high byte with the command id, so command 34's label sits
        // under 0x1000022.
        String label = (String) resources.get(new Integer(0x1000000 | commandId));
        Image icon = (Image) resources.get(new Integer(0x2000000 | commandId));
        int priority = getFlag(commandId);

        if (side == 0) {
            if (priority == 0 || priority == 1) {
                if (leftCommandId != -1) {
                    if (priority < leftPriority) {
                        targetSide = leftCommandId;
                    } else {
                        addToLeft = false;
                    }
                } else if (rightCommandId != -1) {
                    addToLeft = true;
                }
            } else if (rightCommandId == -1) {
                addToLeft = false;
            } else if (priority > rightPriority) {
                targetSide = rightCommandId;
                addToLeft = false;
            }
            // clearSoftKeys empties both sides before the displaced command is placed again, so
            // only it and the new command remain.
            if (targetSide != -1) {
                clearSoftKeys();
                if (addToLeft) {
                    setSoftKey(targetSide, 3);
                } else {
                    setSoftKey(targetSide, 1);
                }
            }
        } else if (side != 1) {
            addToLeft = false;
        }

        if (addToLeft) {
            leftCommandId = commandId;
            leftIcon = icon;
            leftLabel = label;
            leftPriority = priority;
        } else {
            rightCommandId = commandId;
            rightIcon = icon;
            rightLabel = label;
            rightPriority = priority;
        }
    }

    // --- PlayerListener ---

    public final void playerUpdate(Player player, String event, Object data) {
    }

    public static int getScreenHeight() {
        return instance.getHeight();
    }

    /**
     * Index is one-based. Index 5 is a list split on "!.!", and each part n may be replaced by
     * application property "DCHOC-GMG-n". A replacement equal to configuration text 25 becomes
     * "none". If every part is "none", or the list is empty, the result is null.
     */
    public static String getConfig(int index) {
        String result = texts[index - 1];
        if (index == 5) {
            String raw = result;
            result = null;
            if (raw != null) {
                String noneVal = texts[24];
                String delimiter = "!.!";
                boolean allNone = true;
                int count = 0;
                int pos = 0;
                // Counts the parts; a trailing delimiter adds none. For example "a!.!none" counts
                // 2, but "a!.!" counts 1.
                while (pos < raw.length()) {
                    count++;
                    pos = raw.indexOf(delimiter, pos);
                    if (pos == -1) {
                        pos = raw.length();
                    }
                    pos += delimiter.length();
                }
                String[] parts = new String[count];
                int idx = 0;
                pos = 0;
                while (idx < parts.length) {
                    int nextPos = raw.indexOf(delimiter, pos);
                    if (nextPos == -1) {
                        nextPos = raw.length();
                    }
                    String tag = raw.substring(pos, nextPos);
                    String key = new StringBuffer().append("DCHOC-GMG-").append(idx).toString();
                    String adValue = MainMidlet.instance.getAppProperty(key);
                    if (adValue != null && !adValue.equals("")) {
                        if (adValue.equals(noneVal)) {
                            adValue = "none";
                        }
                        tag = adValue;
                    }
                    if (!tag.equals("none") && allNone) {
                        allNone = false;
                    }
                    parts[idx] = tag;
                    pos = nextPos + delimiter.length();
                    idx++;
                }
                // The parts are joined again with the same delimiter, so the result keeps the
                // input's shape with overrides applied.
                if (!allNone) {
                    result = parts[0];
                    for (int i = 1; i < parts.length; i++) {
                        result = new StringBuffer().append(result).append(delimiter).append(parts[i]).toString();
                    }
                }
            }
        }
        return result;
    }

    /**
     * The player is closed and forgotten, so the next playSound creates a new one.
     */
    public static void stopCurrentPlayer() {
        closePlayer(currentPlayer);
        currentPlayer = null;
    }

    /**
     * Only mode 0 does anything: it reports a release for every held key and empties the queue.
     */
    public static void flushKeys(int mode) {
        if (mode == 0) {
            for (int i = 0; i <= keyQueueSize; i++) {
                app.onKeyEvent(keyQueue[i], 1);
            }
            keyQueueSize = -1;
        }
    }

    /**
     * Priorities stay as they were; since an id of -1 hides a side, the old values have no effect
     * until that side is set again.
     */
    public static void clearSoftKeys() {
        leftCommandId = -1;
        leftIcon = null;
        leftLabel = null;
        rightCommandId = -1;
        rightIcon = null;
        rightLabel = null;
    }

    /**
     * Returns null for id -1; otherwise the stream reads the record bytes returned by
     * loadResource.
     */
    public static DataInputStream getDataStream(int resourceId) {
        DataInputStream dis = null;
        if (resourceId != -1) {
            dis = new DataInputStream(new ByteArrayInputStream(loadResource(resourceId)));
        }
        return dis;
    }

    /**
     * Does nothing while music is off or the id is -1; otherwise the previous player is closed
     * before the new one starts.
     */
    private static void playSound(int resourceId, int loopCount) {
        if (musicState != 0 && resourceId != -1) {
            closePlayer(null);
            stopCurrentPlayer();
            currentPlayer = startPlayer(resourceId, loopCount);
        }
    }

    /**
     * Decodes four big-endian bytes; masking with 255 keeps each byte unsigned. For example 00 00
     * 01 2C gives 300.
     */
    private static int readInt32(int offset) {
        return ((dataBuffer[offset] & 255) << 24)
                | ((dataBuffer[offset + 1] & 255) << 16)
                | ((dataBuffer[offset + 2] & 255) << 8)
                | (dataBuffer[offset + 3] & 255);
    }

    // ---- Key mapping ----

    public static int mapKey(int keyCode) {
        // Digit, star and pound codes are returned unchanged. Other keys are translated through
        // their game action into the matching digit code: FIRE to 5, UP to 2, DOWN to 8, LEFT to 4
        // and RIGHT to 6. Keys with no such action return 0, so callers compare only against digit
        // codes on any device.
        if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode != KEY_STAR && keyCode != KEY_POUND) {
            int action = 0;
            try {
                action = instance.getGameAction(keyCode);
            } catch (Exception e) {
            }
            if (action != 0) {
                int d;
                if (action == FIRE) {
                    d = KEY_NUM5;
                } else if (action == UP) {
                    d = KEY_NUM2;
                } else if (action == DOWN) {
                    d = KEY_NUM8;
                } else if (action == LEFT) {
                    d = KEY_NUM4;
                } else if (action == RIGHT) {
                    d = KEY_NUM6;
                } else {
                    d = 0;
                }
                return d;
            } else {
                return 0;
            }
        } else {
            return keyCode;
        }
    }

    /**
     * Returns null if the resource cannot be read or the player cannot be created; startPlayer
     * relies on that null.
     */
    private static Player createPlayer(int resourceId) {
        try {
            Player p = Manager.createPlayer(
                    new ByteArrayInputStream(loadResource(resourceId)), mimeTypes[0]);
            p.addPlayerListener(instance);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * serviceRepaints blocks until paint has run, so repainting is true for exactly that paint
     * call.
     */
    public static void repaintNow() {
        repainting = true;
        instance.repaint();
        instance.serviceRepaints();
        repainting = false;
    }

    /**
     * After this, game data writes with flags 0 are dropped, but settings writes and resets, which
     * pass flags 1, still go through.
     */
    public static void setNoSave() {
        noSave = true;
    }

    /**
     * Opening with createIfNecessary false throws when the store does not exist, so a missing
     * store returns null.
     */
    public static byte[] loadRecord(String name) {
        MainMidlet.needsUpdate = true;
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    // ---- Resource management ----

    public static void putResource(int commandId, int textId, Image icon, int priority) {
        // Four entries per command share one table, separated by the high byte. The label is
        // resolved now, so a later language change keeps the old text until the command is
        // registered again. A null icon stores nothing, so an icon stored earlier for the same id
        // stays.
        resources.put(new Integer(0x0000000 | commandId), new Integer(textId));
        resources.put(new Integer(0x1000000 | commandId), getText(textId));
        if (icon != null) {
            resources.put(new Integer(0x2000000 | commandId), icon);
        }
        resources.put(new Integer(0x3000000 | commandId), new Integer(priority));
    }

    /**
     * Returns null for id -1; otherwise the record bytes are decoded as an image.
     */
    public static Image loadImage(int resourceId) {
        Image img = null;
        if (resourceId != -1) {
            byte[] data = loadResource(resourceId);
            img = Image.createImage(data, 0, data.length);
        }
        return img;
    }

    /**
     * Loads nothing itself; the next getText rebuilds the character table for the new language.
     */
    public static void setLanguage(int language) {
        languageIndex = language;
        charTable = null;
    }

    private static byte[] extractRecord(int index) {
        // record count at byte 4, followed by a table of record start offsets
        int totalSize = dataBuffer.length;
        int count = readInt32(4);
        int start = readInt32(8 + (index << 2));
        int size;
        // The last record ends at the end of the file; any other record ends where the next offset
        // begins. For example, with three records, index 1 spans from the offset at byte 12 up to
        // the offset at byte 16.
        if (index == count - 1) {
            size = totalSize - start;
        } else {
            size = readInt32(8 + (index << 2) + 4) - start;
        }
        byte[] result = new byte[size];
        System.arraycopy(dataBuffer, start, result, 0, size);
        return result;
    }

    // ---- Drawing ----

    public final void paint(Graphics graphics) {
        // The midlet draws the frame first and the clip is then reset to the whole screen, so
        // soft-key labels are not cut off by a clip the frame left behind. Labels sit 2 pixels
        // above the bottom edge.
        if (repainting) {
            app.paintFrame(graphics);
            graphics.setClip(0, 0, instance.getWidth(), instance.getHeight());
            int screenW = instance.getWidth();
            int screenH = instance.getHeight() - 2;
            graphics.setFont(font);
            if (leftCommandId != -1) {
                if (leftIcon != null) {
                    // The icon's top is placed so its bottom edge sits on the label baseline.
                    graphics.drawImage(leftIcon, 2, screenH - leftIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // The label is drawn in black at four positions one pixel around its final
                    // spot, then in white on top, giving an outlined label.
                    int bx = 2;
                    int by = screenH - 1;
                    graphics.setColor(0);
                    graphics.drawString(leftLabel, bx, by, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftLabel, 3, by - 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftLabel, 4, by, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.drawString(leftLabel, 3, by + 1, Graphics.BOTTOM | Graphics.LEFT);
                    graphics.setColor(16777215);
                    graphics.drawString(leftLabel, 3, by, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (rightCommandId != -1) {
                if (rightIcon != null) {
                    graphics.drawImage(rightIcon, screenW - 2 - rightIcon.getWidth(), screenH - rightIcon.getHeight(), Graphics.TOP | Graphics.LEFT);
                } else {
                    // The right label uses the same outline, anchored to its right edge 2 pixels
                    // from the screen side.
                    int bx = screenW - 2;
                    int by = screenH - 1;
                    graphics.setColor(0);
                    graphics.drawString(rightLabel, bx - 1, by, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawString(rightLabel, bx, by - 1, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawString(rightLabel, bx + 1, by, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.drawString(rightLabel, bx, by + 1, Graphics.BOTTOM | Graphics.RIGHT);
                    graphics.setColor(16777215);
                    graphics.drawString(rightLabel, bx, by, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }
        }
    }

    /**
     * Replaces only the first occurrence of the token; without a match it returns the source
     * string.
     */
    private static String replaceToken(String src, String token, String val) {
        int idx;
        if ((idx = src.indexOf(token)) >= 0) {
            return new StringBuffer().append(src.substring(0, idx)).append(val).append(src.substring(idx + token.length())).toString();
        }
        return src;
    }

    /**
     * Stop, deallocate and close share one try, so an exception in an earlier call skips the later
     * ones; all exceptions are ignored.
     */
    private static void closePlayer(Player p) {
        if (p != null) {
            try {
                p.stop();
                p.deallocate();
                p.close();
            } catch (Exception e) {
            }
        }
    }

    protected final void showNotify() {
        // A show caused by showScreen is consumed here; any other show resumes the midlet.
        if (skipNextShow) {
            skipNextShow = false;
        } else {
            try {
                app.startApp();
            } catch (Throwable t) {
            }
        }
    }

    // ==== Accessors ====

    public static GameState getGameState() {
        // Created on first use and shared by every caller.
        if (gameState == null) {
            gameState = new GameState();
        }
        return gameState;
    }

    public static SpriteRenderer getRenderer() {
        if (spriteRenderer == null) {
            spriteRenderer = new SpriteRenderer();
        }
        return spriteRenderer;
    }

    public static void startGame(Object[] session, MainMidlet midlet, Object[] textFont, Object[] accentFont) {
        // Slots of session[6]: 0 is the scene 25 countdown in ms, 1 the id of the music playing
        // (-1 none), 2 the previous scene, 3 the chosen language (-1 not chosen), 4 the
        // secret-code key position, and 5 the hint popup timer.
        session[6] = new int[6];
        // Flags in session[13]: 0 skip requested, 1 leave requested, 2 link opened, 3 saved in
        // settings byte 3, 4 config 23 present, 5 config 5 present, 6 game state was 4, 7
        // GameState query 2, 8 skip next action, 9 highlight font loaded.
        session[13] = new boolean[10];
        ((int[]) session[6])[0] = 5000;
        ((int[]) session[6])[1] = -1;
        ((int[]) session[6])[3] = -1;
        ((boolean[]) session[13])[6] = false;
        session[5] = midlet;
        // Other session slots: 0 world, 1 game state, 2 wrapped text lines, 3 animation, 4
        // secret-code buffer, 5 midlet, 7 animation font data, 8 text font, 9 highlight font, 10
        // accent font, 11 current menu, 12 hint popup.
        session[0] = new WorldState();
        session[10] = accentFont;
        session[8] = textFont;
        ((boolean[]) session[13])[5] = getConfig(5) != null;
        ((boolean[]) session[13])[4] = getConfig(23) != null;
        session[1] = getGameState();
        ((boolean[]) session[13])[6] = ((GameState) session[1]).getState() == 4;
        ((boolean[]) session[13])[7] = ((GameState) session[1]).query(2);

        try {
            Object[] animData = new Object[3];
            AnimationPlayer.setFont(animData, Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0, -1);
            session[7] = animData;
        } catch (IOException ioe) {
        }

        byte[] saveData;
        // The layout must match saveGameData: one skipped byte, four progress ints, one ignored
        // int, score, high score, 40 booleans, unlock count, two booleans and difficulty. Any read
        // error, such as a short record, resets and deletes the data.
        if ((saveData = loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
                DataInputStream dis = new DataInputStream(bais);
                dis.read();
                for (int i = 0; i < 4; i++) {
                    progress[i] = dis.readInt();
                }
                dis.readInt();
                score = dis.readInt();
                WorldState.highScore = dis.readInt();
                for (int i = 0; i < 40; i++) {
                    unlocked[i] = dis.readBoolean();
                }
                unlockCount = dis.readInt();
                soundOn = dis.readBoolean();
                vibrateOn = dis.readBoolean();
                GameConfig.difficulty = dis.readInt();
            } catch (Exception e) {
                resetGameData();
            }
        } else {
            resetGameData();
        }

        ((int[]) session[6])[1] = -1;

        // With configuration text 7 present, the active language counts as chosen; with only one
        // language it is 0. Otherwise it stays -1, which condition scene 42 tests for.
        String languageConfig = getConfig(7);
        if (languageConfig != null) {
            ((int[]) session[6])[3] = languageIndex;
        } else if (languageInfo.length == 1) {
            ((int[]) session[6])[3] = 0;
        }

        byte[] settingsData;
        // Saved settings override the language choice and reload text for it; byte 3 restores
        // session flag 3.
        if ((settingsData = loadRecord("settings")) != null) {
            ((int[]) session[6])[3] = settingsData[0];
            ((MainMidlet) session[5]).changeLanguage(((int[]) session[6])[3]);
            ((boolean[]) session[13])[3] = settingsData[3] == 1;
        }
    }

    /**
     * Fills the whole screen with white as a background.
     */
    private static void fillScreen(Graphics gc) {
        gc.setColor(16777215);
        gc.fillRect(0, 0, instance.getWidth(), instance.getHeight());
    }

    /**
     * command is the scene id and slot the row (-1 for the title). Scene 3 row 0 shows text 29
     * once flag 6 is set. Scene 0 row 0 comes from the game state and row 4 from text 34.
     * Parameters 68 and 111 are formatted. An empty text becomes null, so the caller treats it as
     * having no label.
     */
    private static String resolveLabel(Object[] session, int command, int param, int slot) {
        if (command == 3) {
            if (slot == 0 && ((boolean[]) session[13])[6]) {
                param = 29;
            }
        } else if (command == 0) {
            if (slot == 0) {
                return ((GameState) session[1]).getLabel();
            }
            if (slot == 4) {
                return getText(34);
            }
        } else if (param != 56 || (command != 4 || slot != 3) && (command != 10 || slot != 3)) {
            if (param == 68) {
                if (((boolean[]) session[13])[4]) {
                    String template = getText(param);
                    String[] args = new String[1];
                    // The value is 40000 plus configuration text 2 read as a number. For example,
                    // "123" gives 40123, which the loop below writes in base 36 as "UYJ" (30, 34,
                    // 19).
                    int val = Integer.parseInt("4") * 10000;
                    val += Integer.parseInt(getConfig(2));
                    // base-36 encoding, most significant digit first
                    String encoded = "";
                    int mult = 1;
                    while (true) {
                        int digit = (val / mult) % 36;
                        val -= digit * mult;
                        mult *= 36;
                        if (digit > 9) {
                            encoded = new StringBuffer().append("").append((char) ((digit - 10) + 65)).append(encoded).toString();
                        } else {
                            encoded = new StringBuffer().append(digit).append(encoded).toString();
                        }
                        if (val <= 0) {
                            break;
                        }
                    }
                    args[0] = encoded;
                    return formatString(template, args);
                }
            } else if (param == 111) {
                // Parameter 111 puts the row number into the text's "%U".
                return formatString(getText(param), new String[]{new StringBuffer().append(slot).append("").toString()});
            }
        }
        String result = getText(param);
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * Action 0 and 3 do nothing. Action 1 gives menus 7 and 8 the animation font for rows and
     * focus. Action 2 sets the music option from musicState: row 0 in scene 4 and row 1 in scene
     * 10, which must already have their option arrays.
     */
    private static void updateItemOption(Object[] session, int curState, ItemList menu, int action) {
        if (action != 0) {
            if (action == 1) {
                switch (curState) {
                    case 7:
                        menu.setFonts(null, (Object[]) session[7], (Object[]) session[7]);
                        break;
                    case 8:
                        menu.setFonts(null, (Object[]) session[7], (Object[]) session[7]);
                        return;
                    default:
                        break;
                }
                return;
            }
            if (action == 2) {
                int selection = musicState == 0 ? 0 : 1;
                switch (curState) {
                    case 4:
                        menu.itemOptionIndex[0] = selection;
                        break;
                    case 10:
                        menu.itemOptionIndex[1] = selection;
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Counts two groups as one whenever either is group 1, so moving to or from group 1 never
     * releases assets or adds load steps.
     */
    private static boolean isSameGroup(int first, int second) {
        return second == 1 || first == 1;
    }

    /**
     * A forced reset stops music and forgets its id so the next scene starts it again; otherwise
     * the midlet is told the scene changed.
     */
    private static void resetSession(Object[] session, boolean forced) {
        if (forced) {
            stopCurrentPlayer();
            closePlayer(null);
            ((int[]) session[6])[1] = -1;
        } else {
            MainMidlet.instance.onSceneChange();
        }
    }

    private static void setMusicState(boolean on) {
        // On maps to state 3 and off to 0. Turning off stops and forgets the player; turning on
        // closes the current player but keeps the reference, which the next playSound replaces.
        int newState = on ? 3 : 0;
        if (newState == 0) {
            closePlayer(null);
        }
        musicState = newState;
        if (newState == 0) {
            stopCurrentPlayer();
        } else {
            closePlayer(currentPlayer);
        }
    }

    // Picks the background music for the given scene.
    private static void applyState(Object[] session, int curState) {
        pendingAction = 0;
        // While the link-opened flag is set and scene 27 is current or previous, the music and its
        // stored id are left untouched.
        if (((boolean[]) session[13])[2] && (curState == 27 || ((int[]) session[6])[2] == 27)) {
            return;
        }
        int musicId = -1;
        switch (curState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 22:
            case 25:
            case 37:
            case 38:
            case 39:
            case 41:
                // 131072 packs file 2 and record 0, so these scenes play record 0 of "r2".
                musicId = 131072;
                break;
            case 40:
                // 262144 is record 0 of "r4".
                musicId = 262144;
                break;
            case 65536:
                if (score != 4 && score != 5 && score != 7 && score != 9) {
                    musicId = 262144;
                    break;
                }
                musicId = -1;
                break;
            default:
                break;
        }
        if (musicId == -1) {
            stopCurrentPlayer();
        } else if (musicId != ((int[]) session[6])[1]) {
            playSound(musicId, -1);
        }
        ((int[]) session[6])[1] = musicId;
    }

    private static void saveSettings(Object[] session) {
        // Byte 0 holds the language index and byte 3 the flag; bytes 1 and 2 are unused.
        byte[] settingsData = new byte[4];
        settingsData[0] = (byte) ((int[]) session[6])[3];
        settingsData[3] = ((boolean[]) session[13])[3] ? (byte) 1 : (byte) 0;
        // Flags 1 writes settings even after setNoSave.
        saveRecord("settings", settingsData, 1);
    }

    /**
     * Restores defaults, difficulty 2 and unlock count 1. The stored game data is deleted rather
     * than overwritten, so the next startGame also starts from defaults.
     */
    private static void resetGameData() {
        for (int i = 0; i < 4; i++) {
            progress[i] = 0;
        }
        score = 0;
        WorldState.highScore = 0;
        for (int i = 0; i < 40; i++) {
            unlocked[i] = false;
        }
        unlockCount = 1;
        soundOn = false;
        vibrateOn = false;
        GameConfig.difficulty = 2;
        saveRecord("gamedata", null, 1);
    }

    private static void saveGameData() {
        // Nothing is written while the game state reports state 4.
        if (getGameState().getState() == 4) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.write(0);
            for (int i = 0; i < 4; i++) {
                dos.writeInt(progress[i]);
            }
            dos.writeInt(0);
            dos.writeInt(score);
            dos.writeInt(WorldState.highScore);
            for (int i = 0; i < 40; i++) {
                dos.writeBoolean(unlocked[i]);
            }
            dos.writeInt(unlockCount);
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrateOn);
            dos.writeInt(GameConfig.difficulty);
            // Closing flushes the data stream before the bytes are taken from the buffer.
            dos.close();
            byte[] saveData = baos.toByteArray();
            saveRecord("gamedata", saveData, 0);
        } catch (IOException ioe) {
        }
    }

    /**
     * Decides whether a menu row is shown. In scene 4, row 4 needs more than one language. In
     * scene 0, rows 1 and 7 both need flag 5 and depend on flag 3 in opposite ways, so exactly one
     * of them appears when flag 5 is set. Any scene or row not listed is allowed.
     */
    private static boolean isActionAllowed(Object[] session, int curState, int slot) {
        switch (curState) {
            case 4:
                if (slot == 0) {
                    return true;
                } else if (slot == 1) {
                    return false;
                } else if (slot == 2) {
                    return false;
                } else if (slot == 4) {
                    return languageInfo.length > 1;
                } else if (slot == 3) {
                    return false;
                }
                break;
            case 10:
                if (slot == 1) {
                    return true;
                } else if (slot == 2) {
                    return false;
                } else if (slot != 4) {
                    if (slot == 3) {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case 0:
                if (slot == 8) {
                    return false;
                } else if (slot == 1) {
                    if (((boolean[]) session[13])[5] && !((boolean[]) session[13])[3]) {
                        return true;
                    }
                    return false;
                } else if (slot == 7) {
                    if (((boolean[]) session[13])[5] && ((boolean[]) session[13])[3]) {
                        return true;
                    }
                    return false;
                } else if (slot == 0) {
                    return ((GameState) session[1]).getLabel() != null;
                } else if (slot == 12) {
                    return false;
                } else if (slot == 5) {
                    return false;
                } else if (slot == 10) {
                    return ((boolean[]) session[13])[4];
                } else if (slot == 3) {
                    return false;
                } else if (slot == 4) {
                    return false;
                } else if (slot == 2) {
                    return true;
                }
                break;
            case 2:
                if (slot == 4) {
                    return false;
                } else if (slot == 6) {
                    return false;
                }
                break;
        }
        return true;
    }

    private static void populateItem(Object[] session, int curState, ItemList menu, int rows, int state, int param) {
        // Scenes 8 and 9 list one row per language instead of using the record's count.
        if (curState == 8 || curState == 9) {
            // The arguments are rows, item count and parameter. Each language row uses action 27
            // in scene 8 and 23 in scene 9; dispatchAction applies 27 always and 23 only when the
            // language changes.
            menu.setupItems(rows, languageInfo.length, param);
            int textId = 27;
            if (curState != 8) {
                textId = 23;
            }
            for (int i = 0; i < languageInfo.length; i++) {
                menu.setItem(i, 0, languageInfo[i][0], textId);
            }
        } else {
            menu.setupItems(rows, state, param);
        }
    }

    private static void setSoftKeyIndex(ItemList menu, int index, int slot) {
        menu.softKeyIndices[slot] = index;
    }

    private static void addMenuItem(Object[] session, int curState, ItemList menu, int slot, int state, String text, int param) {
        // Disallowed rows are never set, so they stay empty in the menu.
        if (isActionAllowed(session, curState, slot)) {
            menu.setItem(slot, state, text, param);
            if (curState == 0) {
                boolean highlight = false;
                if (slot == 1) {
                    // The row is only reached when allowed, so the first test is false here. Row 1
                    // blinks while flag 6 is clear and row 0 while it is set, so only one of them
                    // is highlighted.
                    if (!isActionAllowed(session, 0, 1) || !((boolean[]) session[13])[6]) {
                        highlight = true;
                    }
                } else if (slot == 0) {
                    if (((boolean[]) session[13])[6]) {
                        highlight = true;
                    }
                }
                if (highlight) {
                    int[] blinkPattern = new int[]{300, 300, 300, 300, 1000, 300};
                    // Blink and font override arrays are created on first use, sized to the menu's
                    // item count.
                    if (menu.itemBlinkPatterns == null) {
                        menu.itemBlinkPatterns = new int[menu.itemCount][];
                    }
                    menu.itemBlinkPatterns[slot] = blinkPattern;
                    if (menu.itemFontOverrides == null) {
                        menu.itemFontOverrides = new Object[menu.itemCount][];
                    }
                    // The highlighted row uses the font stored in session[9], which the group 0
                    // load step sets.
                    menu.itemFontOverrides[slot] = (Object[]) session[9];
                }
            }
        }
    }

    // ---- Layout helpers ----

    private static void layoutMenu(Object[] session, ItemList menu) {
        // Menus of styles other than 4 and 5 fill the whole screen. Those two styles are measured
        // and then centred above the soft-key bar.
        int menuX = 0;
        int menuY = 0;
        int menuW = instance.getWidth();
        int menuH = instance.getHeight();
        boolean centered = false;
        if (menu.styleId == 4 || menu.styleId == 5) {
            centered = true;
        }
        if (centered) {
            int maxW = instance.getWidth();
            int maxH = instance.getHeight() - fontHeight;
            // The first pass lays out at full width with unlimited height only to measure columns
            // and content.
            menu.layout(maxW, Integer.MAX_VALUE, true);
            int titleW = menu.headerBelow ? 0 : Math.max(0, menu.titleTextWidth);
            int rightColW = 0;
            for (int i = 0; i < menu.itemCount; i++) {
                rightColW = Math.max(rightColW, menu.itemLayout[(i << 2) + 2]);
            }
            int leftColW = menu.contentWidth - rightColW;
            // Width is the larger of the title width and the view width less the content width
            // left of the widest third itemLayout value; bordered menus add 8.
            menuW = Math.max(titleW, menu.viewWidth - leftColW);
            if (menu.bordered) {
                menuW += 8;
            }
            menu.layout(menuW, maxH, true);
            int contentH = Math.min(menu.viewportHeight, menu.contentHeight);
            if (menu.layoutMode == 1) {
                boolean dynamicRows = false;
                int i = menu.itemCount;
                while (--i >= 0) {
                    dynamicRows = dynamicRows || menu.itemWrappedLines[i] != null;
                }
                if (dynamicRows) {
                    // round up to whole text lines
                    int lineH = menu.itemFontHeight + 1;
                    // Rounds up to whole wrapped lines. For example, 50 pixels with 13 pixel lines
                    // gives 39, which is less than 50, so it becomes 52.
                    int rounded = contentH / lineH * lineH;
                    if (rounded < contentH) {
                        rounded += lineH;
                    }
                    contentH = rounded;
                }
            } else if (menu.layoutMode == 0) {
                // Rounds down to whole rows: 50 pixels with 12 pixel rows gives 48.
                contentH = contentH / menu.rowHeight * menu.rowHeight;
            }
            // Height drops by the viewport space the content does not use.
            menuH = menu.viewHeight - (menu.viewportHeight - contentH);
            if (menu.bordered) {
                menuH += 8;
            }
            // Centres in the area above the soft-key bar.
            menuX = (maxW - menuW) >> 1;
            menuY = (maxH - menuH) >> 1;
        }
        menu.layoutWithOffset(menuX, menuY, menuW, menuH);
    }

    /**
     * Returns false for scenes 7, 8, 24, 25 and 38. processStates stores the result as the flag
     * that lets dispatchAction push the current scene onto the back history, so these scenes are
     * never returned to by going back.
     */
    private static boolean isSkippableScene(int scene) {
        switch (scene) {
            case 8:
            case 24:
            case 25:
            case 38:
            case 7:
                return false;
            default:
                return true;
        }
    }

    // ---- Scene processing ----

    public static void initScene(Object[] controller, int sceneId, Object[] session) {
        // Slots of controller[14]: 0 current scene, 1 target, 2 menu scene count, 3 frame base, 4
        // frame count, 5 condition base, 6 condition count, 7 history depth, 8 total load steps, 9
        // current step, 10 group steps, 11 scene steps, 12 progress split, 13 transition phase, 14
        // scene saved during routing.
        controller[14] = new int[15];
        controller[15] = new long[1];
        // Flags in controller[17]: 0 forward navigation (focus first row), 1 current scene may be
        // pushed, 2 loading pending animations, 3 holding the full bar, 4 rebuild every menu.
        controller[17] = new boolean[5];
        ((int[]) controller[14])[0] = -1;
        ((int[]) controller[14])[1] = -1;

        try {
            // Other slots: 2 raw scene data, 3 group per scene, 4 saved selection per menu, 5
            // built menus, 6 custom command pairs, 7 action table, 8 record offsets, 9 history
            // stack, 10 menus to build, 11 group loaded flags, 12 frame list, 13 condition pair,
            // 15 hold start time, 16 session, 18 active menu.
            controller[16] = session;
            controller[2] = loadResource(sceneId);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
                    (byte[]) controller[2]));
            // The record starts with an action count, a skipped byte and one short per action
            // naming the target scene. Group count, menu count, frame count and condition count
            // follow, then one group byte and one offset short per scene, then the first target
            // scene.
            int actionCount = dis.read();
            dis.read();
            controller[7] = new short[actionCount];
            for (int i = 0; i < actionCount; i++) {
                ((short[]) controller[7])[i] = dis.readShort();
            }
            int specialCount = dis.read();
            controller[11] = new boolean[specialCount];
            ((int[]) controller[14])[2] = dis.read();
            ((int[]) controller[14])[3] = ((int[]) controller[14])[2];
            ((int[]) controller[14])[4] = dis.read();
            ((int[]) controller[14])[5] = ((int[]) controller[14])[3] + ((int[]) controller[14])[4];
            int extraCount = dis.read();
            int totalState = ((int[]) controller[14])[2] + ((int[]) controller[14])[4] + extraCount;
            controller[3] = new byte[totalState];
            for (int i = 0; i < totalState; i++) {
                ((byte[]) controller[3])[i] = dis.readByte();
            }
            controller[8] = new short[totalState];
            for (int i = 0; i < totalState; i++) {
                ((short[]) controller[8])[i] = dis.readShort();
            }
            ((int[]) controller[14])[1] = dis.read();
            controller[5] = new ItemList[((int[]) controller[14])[2]];
            controller[6] = new short[((int[]) controller[14])[2]][];
            controller[0] = new int[((int[]) controller[14])[4]][];
            controller[1] = new int[extraCount][];
            controller[4] = new byte[((int[]) controller[14])[2]];
            int idx = ((int[]) controller[14])[2];
            // Frame lists are read now; menus are built later, during loading, and only when
            // needed.
            for (int i = 0; i < ((int[]) controller[14])[4]; i++) {
                readFrameData(controller, idx++);
            }
            for (int i = 0; i < extraCount; i++) {
                int recIdx = idx++;
                // Each condition record holds two optional action bytes: entry 0 runs when the
                // condition is true and entry 1 when it is false.
                int recOffset = ((short[]) controller[8])[((int[]) controller[14])[2] + ((int[]) controller[14])[4] + (recIdx - ((int[]) controller[14])[5])];
                DataInputStream cmdStream = new DataInputStream(new ByteArrayInputStream(
                        (byte[]) controller[2], recOffset, ((byte[]) controller[2]).length - recOffset));
                int[] entry = new int[2];
                entry[0] = readOptionalByte(cmdStream);
                entry[1] = readOptionalByte(cmdStream);
                ((int[][]) controller[1])[recIdx - ((int[]) controller[14])[5]] = entry;
            }
            ((int[]) controller[14])[6] = extraCount;
            // The back-history stack has room for every scene.
            controller[9] = new short[((int[]) controller[14])[2] + extraCount + ((int[]) controller[14])[4]];
            ((int[]) controller[14])[7] = 0;
            ((boolean[]) controller[17])[1] = false;
        } catch (IOException e) {
        }
    }

    public static final void updateScene(Object[] controller, int dt) {
        // Phase 3 is loading. Each call runs steps for up to 50 ms: group steps first, then scene
        // steps, then one step per menu to build. Pending animation loads run next as a second
        // pass, then the full bar is held for 150 ms before processStates activates the target.
        if (((int[]) controller[14])[13] != 0) {
            MainMidlet.needsUpdate = true;
            if (((int[]) controller[14])[13] == 3) {
                if (((int[]) controller[14])[9] < ((int[]) controller[14])[8]) {
                    // loading: run load steps for at most 50 ms per frame
                    long startTick = System.currentTimeMillis();
                    int elapsed;
                    do {
                        if (((boolean[]) controller[17])[2]) {
                            AnimationPlayer.processPending();
                        } else {
                            int step = ((int[]) controller[14])[9];
                            if (step < ((int[]) controller[14])[10]) {
                                // Group steps use the target scene's group, which decides which
                                // assets this step loads.
                                byte groupId = ((byte[]) controller[3])[((int[]) controller[14])[1]];
                                Object[] session = (Object[]) controller[16];
                                switch (groupId) {
                                    case 0:
                                        if (step == 0) {
                                            // Until the bold font is ready, the accent font stands
                                            // in as the highlight font.
                                            session[9] = session[10];
                                            Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
                                            try {
                                                Object[] highlightFont = new Object[3];
                                                AnimationPlayer.setFont(highlightFont, boldFont, 0, 16711680);
                                                session[9] = highlightFont;
                                            } catch (IOException e) {
                                            }
                                            ((boolean[]) session[13])[9] = true;
                                        }
                                        break;
                                    case 2:
                                        ((WorldState) session[0]).loadResources(step);
                                        break;
                                    case 3:
                                        if (step == 0 && ((boolean[]) session[13])[7]) {
                                            ((GameState) session[1]).activate();
                                        }
                                        break;
                                    case 4:
                                        if (step == 0) {
                                            // 327684 is record 4 of file "r5".
                                            session[3] = new AnimationPlayer(AnimationPlayer.loadSequenceDefault(327684), false);
                                            break;
                                        }
                                        if (step == 1) {
                                            String msg = getText(69);
                                            Object[] textFont = (Object[]) session[8];
                                            // Text 69 is wrapped to the screen width less 8 pixels
                                            // with the text font, and scene 25 draws the resulting
                                            // lines.
                                            int maxW = instance.getWidth() - 8;
                                            ItemList.wrapContext = textFont;
                                            session[2] = ItemList.wrapText(msg, maxW, 0, 0);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                // Scene steps are numbered from 0 after the group steps, and only
                                // scenes 26, 27, 30 and 35 have any.
                                int sceneStep = step - ((int[]) controller[14])[10];
                                if (sceneStep < ((int[]) controller[14])[11]) {
                                    Object[] session = (Object[]) controller[16];
                                    switch (((int[]) controller[14])[1]) {
                                        case 26:
                                        case 27:
                                            if (sceneStep == 1) {
                                                // 327683 is record 3 of "r5": a count byte, then
                                                // four ints per panel, stored so that
                                                // layoutData[j][i] holds value j of panel i.
                                                byte[] panelData = loadResource(327683);
                                                ByteArrayInputStream panelBais = new ByteArrayInputStream(panelData);
                                                DataInputStream panelDis = new DataInputStream(panelBais);
                                                try {
                                                    byte panelCount = panelDis.readByte();
                                                    LinkPanel.layoutData = new int[4][panelCount];
                                                    for (int i = 0; i < panelCount; i++) {
                                                        for (int j = 0; j < 4; j++) {
                                                            LinkPanel.layoutData[j][i] = panelDis.readInt();
                                                        }
                                                    }
                                                    panelDis.close();
                                                    panelBais.close();
                                                } catch (IOException ioe) {
                                                }
                                                putResource(34, 273, null, 0);
                                                // Each link in config 5 becomes one page. "none"
                                                // gives null and "nolink" stays as is. Any other URL
                                                // gets the aid, clk, car and lng query parameters it
                                                // lacks, and an empty part becomes "nolink". Without
                                                // config 5 there is a single "none" entry.
                                                String linkData = getConfig(5);
                                                String[] links;
                                                if (linkData != null) {
                                                    int delimCount = 0;
                                                    int offset2 = 0;
                                                    String delim = "!.!";
                                                    for (; offset2 < linkData.length();) {
                                                        delimCount++;
                                                        offset2 = linkData.indexOf(delim, offset2);
                                                        if (offset2 == -1) {
                                                            break;
                                                        }
                                                        offset2 += delim.length();
                                                    }
                                                    links = new String[delimCount];
                                                    offset2 = 0;
                                                    String lngTag = getText(274);
                                                    for (int i = 0; i < delimCount; i++) {
                                                        int next = linkData.indexOf(delim, offset2);
                                                        if (next == -1) {
                                                            next = linkData.length();
                                                        }
                                                        if (offset2 < next) {
                                                            String url = linkData.substring(offset2, next);
                                                            if ("none".equals(url)) {
                                                                links[i] = null;
                                                            } else if ("nolink".equals(url)) {
                                                                links[i] = "nolink";
                                                            } else {
                                                                if (url.indexOf("aid=") == -1) {
                                                                    url = new StringBuffer().append(url).append("&aid=4").toString();
                                                                }
                                                                if (url.indexOf("clk=") == -1) {
                                                                    url = new StringBuffer().append(url).append("&clk=0").toString();
                                                                }
                                                                if (url.indexOf("car=") == -1) {
                                                                    url = new StringBuffer().append(url).append("&car=").append(getConfig(2)).toString();
                                                                }
                                                                if (url.indexOf("lng") == -1) {
                                                                    url = new StringBuffer().append(url).append("&lng=").append(lngTag).toString();
                                                                }
                                                                links[i] = url;
                                                            }
                                                        } else {
                                                            links[i] = "nolink";
                                                        }
                                                        offset2 = next + delim.length();
                                                    }
                                                } else {
                                                    links = new String[]{"none"};
                                                }
                                                LinkPanel.build(LinkPanel.layoutData[1], LinkPanel.layoutData[3],
                                                        LinkPanel.layoutData[0], LinkPanel.layoutData[2], links, 34, 5);
                                                break;
                                            }
                                            if (sceneStep == 2) {
                                                // Step 2 of the link scenes saves the current
                                                // settings.
                                                saveSettings(session);
                                            }
                                            break;
                                        case 30:
                                            if (sceneStep == 1) {
                                                ((GameState) session[1]).query(4);
                                                ((GameState) session[1]).activate();
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    // The remaining steps each build one queued menu, in the order
                                    // routeStates listed them.
                                    int menuIndex = sceneStep - ((int[]) controller[14])[11];
                                    short cmd = ((short[]) controller[10])[menuIndex];
                                    try {
                                        int recOffset = ((short[]) controller[8])[cmd];
                                        DataInputStream itemStream = new DataInputStream(new ByteArrayInputStream(
                                                (byte[]) controller[2], recOffset, ((byte[]) controller[2]).length - recOffset));
                                        // A menu record holds an item count, rows, a parameter, a
                                        // style, an int title id, five skipped bytes, an image id,
                                        // and two soft-key pairs of action and extra byte,
                                        // followed by the items.
                                        int itemCount = itemStream.read();
                                        Vector customCmds = new Vector();
                                        Image[][] itemImages = new Image[1][];
                                        AnimationPlayer[] itemAnims = new AnimationPlayer[1];
                                        int fmt = itemStream.read();
                                        int lbl = itemStream.read();
                                        ItemList menu = new ItemList();
                                        menu.sceneId = cmd;
                                        Object[] session = (Object[]) controller[16];
                                        updateItemOption(session, cmd, menu, 0);
                                        populateItem(session, cmd, menu, fmt, itemCount, lbl);
                                        int decor = itemStream.read();
                                        menu.setStyle(decor);
                                        int hdr = itemStream.readInt();
                                        String title = resolveLabel(session, cmd, hdr, -1);
                                        skipRecords(itemStream, 1);
                                        // Neither array is ever filled here, so img and seq are
                                        // null and a title is set only when resolveLabel returned
                                        // text.
                                        Image img = itemImages[0] == null ? null : itemImages[0][0];
                                        AnimationPlayer seq = itemAnims[0];
                                        int imgId = itemStream.read();
                                        if (title != null || seq != null || img != null) {
                                            menu.setTitle(img == null ? title : null, img, imgId);
                                        }
                                        byte action1 = itemStream.readByte();
                                        int extra = itemStream.read();
                                        // An extra byte other than 255 turns the soft-key action
                                        // into a trigger and action pair that updateScene checks
                                        // when that command is chosen.
                                        if (extra != 255) {
                                            customCmds.addElement(new Integer(action1));
                                            customCmds.addElement(new Integer(extra));
                                        }
                                        setSoftKeyIndex(menu, action1, 0);
                                        byte action2 = itemStream.readByte();
                                        extra = itemStream.read();
                                        if (extra != 255) {
                                            customCmds.addElement(new Integer(action2));
                                            customCmds.addElement(new Integer(extra));
                                        }
                                        setSoftKeyIndex(menu, action2, 1);
                                        for (int i = 0; i < itemCount; i++) {
                                            int type = itemStream.read();
                                            // Type 0 is a plain row (15 bytes skipped). Type 1 is
                                            // an option row (20 bytes skipped, then option names
                                            // and 5 bytes per option). Types 2 and 3 are skipped
                                            // whole. Type 4 is a row with no action.
                                            if (type == 0) {
                                                int nameId = itemStream.readInt();
                                                String menuLabel = resolveLabel(session, cmd, nameId, i);
                                                skipRecords(itemStream, 3);
                                                int itemAction = readOptionalByte(itemStream);
                                                addMenuItem(session, cmd, menu, i, type, menuLabel, itemAction);
                                            } else if (type == 1) {
                                                int nameId = itemStream.readInt();
                                                String menuLabel = resolveLabel(session, cmd, nameId, i);
                                                skipRecords(itemStream, 4);
                                                int count = itemStream.read();
                                                String[] options = new String[count];
                                                for (int j = 0; j < count; j++) {
                                                    nameId = itemStream.readInt();
                                                    options[j] = resolveLabel(session, cmd, nameId, i);
                                                }
                                                skipRecords(itemStream, count);
                                                int itemAction = readOptionalByte(itemStream);
                                                if (isActionAllowed(session, cmd, i)) {
                                                    menu.setItem(i, 5, menuLabel, itemAction);
                                                    if (menu.itemOptionIndex == null) {
                                                        menu.itemOptionIndex = new int[menu.itemCount];
                                                        menu.itemOptionCounts = new int[menu.itemCount];
                                                    }
                                                    menu.itemOptionIndex[i] = 0;
                                                    menu.itemOptionCounts[i] = options.length;
                                                    if (menu.itemOptions == null) {
                                                        menu.itemOptions = new String[menu.itemCount][];
                                                    }
                                                    menu.itemOptions[i] = options;
                                                }
                                            } else if (type == 2) {
                                                itemStream.skip(27L);
                                            } else if (type == 3) {
                                                itemStream.skip(26L);
                                            } else if (type == 4) {
                                                int nameId = itemStream.readInt();
                                                String menuLabel = resolveLabel(session, cmd, nameId, i);
                                                skipRecords(itemStream, 1);
                                                addMenuItem(session, cmd, menu, i, 1, menuLabel, -1);
                                            }
                                        }
                                        updateItemOption(session, cmd, menu, 1);
                                        layoutMenu(session, menu);
                                        // New menus start focused on their first row and are
                                        // stored under their scene id.
                                        menu.focusItem(0);
                                        ((ItemList[]) controller[5])[cmd] = menu;
                                        if (customCmds.size() > 0) {
                                            short[] cmds = new short[customCmds.size()];
                                            for (int i = 0; i < customCmds.size(); i++) {
                                                cmds[i] = (short) ((Integer) customCmds.elementAt(i)).intValue();
                                            }
                                            ((short[][]) controller[6])[cmd] = cmds;
                                        }
                                    } catch (IOException e) {
                                    }
                                }
                            }
                        }
                        ((int[]) controller[14])[9]++;
                        elapsed = (int) (System.currentTimeMillis() - startTick);
                    } while (((int[]) controller[14])[9] < ((int[]) controller[14])[8] && elapsed < 50);
                    return;
                }
                int awaitingResource;
                // If any animation loads are still pending, the step counter restarts for them
                // with the pending flag set.
                if (!((boolean[]) controller[17])[2] && (awaitingResource = AnimationPlayer.getPendingCount()) > 0) {
                    ((int[]) controller[14])[9] = 0;
                    ((int[]) controller[14])[8] = awaitingResource;
                    ((boolean[]) controller[17])[2] = true;
                    return;
                }
                // keep the finished loading bar visible for at least 150 ms
                long nowMs = System.currentTimeMillis();
                // The first call after loading records the time; ready becomes true 150 ms later
                // and the hold flag is cleared.
                if (!((boolean[]) controller[17])[3]) {
                    ((boolean[]) controller[17])[3] = true;
                    ((long[]) controller[15])[0] = nowMs;
                }
                int waited = (int) (nowMs - ((long[]) controller[15])[0]);
                boolean ready;
                if (waited < 150) {
                    ready = false;
                } else {
                    ((boolean[]) controller[17])[3] = false;
                    ready = true;
                }
                if (ready) {
                    processStates(controller);
                }
                return;
            }
        } else if (((int[]) controller[14])[1] != -1) {
            MainMidlet.needsUpdate = true;
            routeStates(controller);
            return;
        }
        Object[] session = (Object[]) controller[16];
        int curState = ((int[]) controller[14])[0];
        // The world only skips redraw requests while it is in state 1 with no menu open.
        if (((WorldState) session[0]).state != 1 || ((WorldState) session[0]).menuActive) {
            MainMidlet.needsUpdate = true;
        }
        if (lastState != 40) {
            MainMidlet.needsUpdate = true;
        }
        int nextAction;
        // nextAction -1 means nothing, -2 follows the frame's first entry, -3 goes back, and 0 or
        // more is an index into the action table.
        decide: {
            // A skip request from skipNextAction runs action 0.
            if (((boolean[]) session[13])[8]) {
                ((boolean[]) session[13])[8] = false;
                nextAction = 0;
            } else {
                // A leave request during play in scene 40 runs action 4; elsewhere it forgets the
                // music id so the next applyState restarts music.
                if (((boolean[]) session[13])[1]) {
                    ((boolean[]) session[13])[1] = false;
                    if (curState == 40 && ((WorldState) session[0]).state == 1) {
                        nextAction = 4;
                        break decide;
                    }
                    ((int[]) session[6])[1] = -1;
                    pendingAction = 1;
                }
                if (pendingAction == 2) {
                    applyState(session, curState);
                }
                switch (curState) {
                    case 24:
                        // The animation plays until it ends or a fire key sets the skip flag;
                        // either way the frame's first entry runs.
                        if (!((boolean[]) session[13])[0] && !((AnimationPlayer) session[3]).isFinished()) {
                            ((AnimationPlayer) session[3]).advance(dt);
                            break;
                        }
                        ((boolean[]) session[13])[0] = false;
                        nextAction = -2;
                        break decide;
                    // The countdown starts at 5000 ms from startGame; a fire key or the end of the
                    // time follows the frame's first entry.
                    case 25:
                        if (((boolean[]) session[13])[0]) {
                            nextAction = -2;
                            break decide;
                        }
                        ((int[]) session[6])[0] -= dt;
                        if (((int[]) session[6])[0] < 0) {
                            nextAction = -2;
                            break decide;
                        }
                        break;
                    case 26:
                    case 27: {
                        MainMidlet.needsUpdate = true;
                        int linkResult = 0;
                        LinkPanel.elapsed += dt;
                        int outcome;
                        // With no links the panel leaves at once with outcome 2. Otherwise a
                        // selection of 0 or more shows that page, -1 the error menu and -2 the
                        // info menu.
                        if (LinkPanel.links.length == 0) {
                            outcome = 2;
                        } else {
                            ItemList target = null;
                            if (LinkPanel.selection >= 0) {
                                target = LinkPanel.menus[LinkPanel.selection];
                            } else if (LinkPanel.selection == -1) {
                                target = LinkPanel.errorMenu;
                            } else if (LinkPanel.selection == -2) {
                                target = LinkPanel.infoMenu;
                            }
                            // A new target is switched in and reset on one update and only ticked
                            // from the next.
                            if (LinkPanel.activeMenu != null && LinkPanel.activeMenu == target) {
                                int[] sel;
                                if ((sel = LinkPanel.activeMenu.tick(dt)) != null) {
                                    if (LinkPanel.shownIndex < 0) {
                                        if (LinkPanel.shownIndex == -2) {
                                            LinkPanel.selection = LinkPanel.returnIndex;
                                        } else {
                                            linkResult = 2;
                                        }
                                    } else if (sel[1] == LinkPanel.confirmAction) {
                                        // "nolink" shows the info menu and returns to this page
                                        // afterwards. A failed openUrl shows the error menu. A
                                        // successful one ends the panel with outcome 1.
                                        if ((LinkPanel.currentLink = LinkPanel.links[LinkPanel.shownIndex]).equals("nolink")) {
                                            LinkPanel.returnIndex = LinkPanel.shownIndex;
                                            LinkPanel.selection = -2;
                                        } else if (MainMidlet.openUrl(LinkPanel.currentLink)) {
                                            linkResult = 1;
                                        } else {
                                            LinkPanel.selection = -1;
                                        }
                                    } else {
                                        linkResult = 2;
                                    }
                                }
                            } else {
                                LinkPanel.shownIndex = LinkPanel.selection;
                                LinkPanel.activeMenu = target;
                                target.reset();
                            }
                            // Ending the panel drops every page, menu and arrow, so it must be
                            // built again before the next visit.
                            if (linkResult != 0) {
                                LinkPanel.shownIndex = 0;
                                LinkPanel.selection = 0;
                                clearSoftKeys();
                                LinkPanel.activeMenu = null;
                                LinkPanel.menus = null;
                                LinkPanel.errorMenu = null;
                                LinkPanel.infoMenu = null;
                                LinkPanel.leftArrow = null;
                                LinkPanel.rightArrow = null;
                            }
                            outcome = linkResult;
                        }
                        if (outcome != 0) {
                            ((boolean[]) session[13])[2] = outcome == 1;
                            nextAction = -3;
                            break decide;
                        }
                        break;
                    }
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32: {
                        int result;
                        // Any non-zero result ends the game state scene. Result 4 sets flag 6;
                        // scene 30 goes back and the others follow their frame.
                        if ((result = ((GameState) session[1]).update(dt)) != 0) {
                            ((boolean[]) session[13])[6] = result == 4;
                            nextAction = curState == 30 ? -3 : -2;
                            break decide;
                        }
                        break;
                    }
                    case 40: {
                        int result;
                        // World result 1 runs action 4; result 2 saves the game data first and
                        // then runs action 5.
                        if ((result = ((WorldState) session[0]).update(dt)) == 1) {
                            nextAction = 4;
                            break decide;
                        }
                        if (result == 2) {
                            saveGameData();
                            nextAction = 5;
                            break decide;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The hint popup from the secret code lasts 2000 ms, then its items are cleared
                // and it is removed.
                if (((int[]) session[6])[5] > 0) {
                    ((int[]) session[6])[5] -= dt;
                    if (((int[]) session[6])[5] <= 0) {
                        if (session[12] != null) {
                            ((ItemList) session[12]).clearItems();
                            session[12] = null;
                        }
                    }
                }
                nextAction = -1;
            }
        }
        dispatchAction(controller, nextAction);
        if (controller[18] != null) {
            // After ticking, the menu's selection is stored for its scene so returning to the
            // scene restores it.
            int[] result = ((ItemList) controller[18]).tick(dt);
            ((byte[]) controller[4])[((int[]) controller[14])[0]] = (byte) ((ItemList) controller[18]).selectedIndex;
            if (result != null) {
                // Result type 1 carries a row action and runs it directly.
                if (result[0] == 1) {
                    dispatchAction(controller, result[1]);
                    return;
                }
                // Result type 0 carries a soft-key command. A matching trigger in the custom pairs
                // runs its action; otherwise a command with priority 2 goes back.
                if (result[0] == 0) {
                    boolean handled = false;
                    short[] cmdTable;
                    if ((cmdTable = ((short[][]) controller[6])[((int[]) controller[14])[0]]) != null) {
                        int i = 0;
                        while (i < cmdTable.length) {
                            short trigger = cmdTable[i++];
                            short action = cmdTable[i++];
                            if (trigger == result[1]) {
                                dispatchAction(controller, action);
                                handled = true;
                            }
                        }
                    }
                    if (!handled) {
                        int commandId = result[1];
                        if (commandId != -1 && getFlag(commandId) == 2) {
                            dispatchAction(controller, -3);
                        }
                    }
                }
            }
        }
    }

    public static final void drawScene(Object[] controller, Graphics gc) {
        // During phases 2 to 4 only the progress bar is drawn. It is half the screen wide, at
        // least 10 pixels tall, and centred. For example, a 240 pixel screen at 50 percent gives a
        // 120 pixel bar with a 58 pixel fill.
        if (isTransitioning(controller)) {
            Object[] session = (Object[]) controller[16];
            int p = getProgressPercent(controller);
            int w = instance.getWidth();
            int h = instance.getHeight();
            ((int[]) session[6])[1] = -1;
            ItemList.fillGradient(gc, 0, 0, w, h, 1122304, 5595920, 1);
            int sw = w >> 1;
            int sh = Math.max(h >> 6, 10);
            int x = (w - sw) >> 1;
            int y = (h - sh) >> 1;
            int fillWidth = (sw - 4) * p / 100;
            gc.setColor(16776960);
            gc.drawRect(x, y, sw - 1, sh - 1);
            gc.setColor(13395456);
            gc.fillRect(x + 2, y + 2, fillWidth, sh - 4);
            return;
        }
        Object[] session = (Object[]) controller[16];
        switch (((int[]) controller[14])[0]) {
            case 24:
                fillScreen(gc);
                ((AnimationPlayer) session[3]).draw(gc, instance.getWidth() >> 1, instance.getHeight() >> 1);
                break;
            case 25: {
                fillScreen(gc);
                int centerX = instance.getWidth() >> 1;
                int lineHeight = AnimationPlayer.getTextHeight((Object[]) session[8]);
                for (int i = 0; i < ((String[]) session[2]).length; i++) {
                    // The lines are centred as a block, with each line one pixel below the one
                    // above.
                    AnimationPlayer.drawText((Object[]) session[8], gc, ((String[]) session[2])[i], centerX,
                            (instance.getHeight() - ((String[]) session[2]).length * lineHeight >> 1) + i * (lineHeight + 1), Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case 26:
            case 27: {
                ItemList.fillGradient(gc, 0, 0, instance.getWidth(), instance.getHeight(), 1122304, 5595920, 2);
                // The error and info menus replace the panel page; the arrows show only on a page
                // when more than one page exists.
                if (LinkPanel.shownIndex < 0) {
                    if (LinkPanel.shownIndex == -1) {
                        LinkPanel.errorMenu.paintAt(gc, 0, 0);
                    }
                    if (LinkPanel.shownIndex == -2) {
                        LinkPanel.infoMenu.paintAt(gc, 0, 0);
                    }
                    break;
                }
                if (LinkPanel.activeMenu != null) {
                    int xOff = 0;
                    if (LinkPanel.pageCount > 1) {
                        xOff = LinkPanel.rightArrow.getWidth() + 5;
                    }
                    LinkPanel.activeMenu.paintAt(gc, xOff, 0);
                    if (LinkPanel.shownIndex > -1 && LinkPanel.pageCount > 1) {
                        // The arrows move 0 to 4 pixels outward in a cycle of 600 ms.
                        int bounce = LinkPanel.elapsed / 120 % 5;
                        gc.drawImage(LinkPanel.leftArrow, 5 - bounce, instance.getHeight() / 2, Graphics.VCENTER | Graphics.LEFT);
                        gc.drawImage(LinkPanel.rightArrow, instance.getWidth() - 5 + bounce, instance.getHeight() / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
                break;
            }
            case 28:
            case 29:
            case 30:
            case 31:
            case 32: {
                fillScreen(gc);
                GameState state = (GameState) session[1];
                if (state.visible && state.menu != null) {
                    state.menu.paintAt(gc, 0, 0);
                }
                break;
            }
            case 33:
            case 34:
            case 35:
            case 36:
                gc.setColor(0);
                gc.fillRect(0, 0, instance.getWidth(), instance.getHeight());
                break;
            case 40:
                ((WorldState) session[0]).paint(gc);
                break;
            default:
                break;
        }
        // An active menu is drawn over a white screen that covers the scene; scene 0 also draws
        // the hint popup above it.
        if (controller[18] != null) {
            fillScreen(gc);
            ((ItemList) controller[18]).paint(gc);
            if (((int[]) controller[14])[0] == 0 && session[12] != null) {
                ((ItemList) session[12]).paint(gc);
            }
        }
    }

    public static final void handleKeyEvent(Object[] controller, int key, int modifiers) {
        // Keys are ignored during transition phases 1 to 4.
        if (((int[]) controller[14])[13] != 0 && ((int[]) controller[14])[13] != 5) {
            return;
        }
        // The active menu handles the key before the scene does, so scene code sees the menu state
        // after the key.
        if (controller[18] != null) {
            ((ItemList) controller[18]).handleKey(key, modifiers);
        }
        if (controller[16] != null) {
            Object[] session = (Object[]) controller[16];
            int state = ((int[]) controller[14])[0];
            int mapped = mapKey(key);
            // Fire is either the centre key (mapped KEY_NUM5) on press, or a soft key (modifier 3) whose
            // priority is 0.
            boolean fire = modifiers == 0 && mapped == KEY_NUM5 || modifiers == 3 && getFlag(key) == 0;
            switch (state) {
                case 0:
                    if (modifiers == 0 && getConfig(16) != null) {
                        // ring buffer of recent keys checked against the secret code
                        if (session[4] == null) {
                            // The buffer holds the last four mapped keys, and session[6][4] counts
                            // keys entered. Entries from position + 1 are compared with the secret
                            // code, oldest first. For example, after 9, 2, 7, 7 at positions 0 to
                            // 3 the check reads entries 0 to 3 and matches. Slots not yet written
                            // hold 0, so no match happens before four keys.
                            session[4] = new int[secretCodes.length];
                        }
                        ((int[]) session[4])[((int[]) session[6])[4] % secretCodes.length] = mapped;
                        boolean mismatch = false;
                        for (int i = 0; i < secretCodes.length && !mismatch; i++) {
                            if (((int[]) session[4])[(((int[]) session[6])[4] + i + 1) % secretCodes.length] != secretCodes[i]) {
                                mismatch = true;
                            }
                        }
                        if (!mismatch) {
                            // The popup takes three quarters of the screen less the soft-key bar,
                            // shows text 30 and lasts 2000 ms.
                            int hintW = instance.getWidth() - (instance.getWidth() >> 2);
                            int hintH = instance.getHeight() - (instance.getHeight() >> 2) - fontHeight;
                            int hintX = instance.getWidth() - hintW >> 1;
                            int hintY = instance.getHeight() - hintH >> 1;
                            ((int[]) session[6])[5] = 2000;
                            session[12] = new ItemList();
                            ((ItemList) session[12]).setupItems(1, 1, 3);
                            ((ItemList) session[12]).setItem(0, 1, getText(30), -1);
                            ((ItemList) session[12]).softKeyIndices[0] = 1;
                            ((ItemList) session[12]).setStyle(4);
                            ((ItemList) session[12]).layoutWithOffset(hintX, hintY, hintW, hintH);
                        }
                        ((int[]) session[6])[4]++;
                    }
                    break;
                case 8:
                    if (modifiers == 0 && (mapped == KEY_NUM2 || mapped == KEY_NUM8)) {
                        // The menu has already moved, so selectedIndex names the newly highlighted
                        // language.
                        int selected = ((ItemList) session[11]).selectedIndex;
                        String infoText = languageInfo[selected][1];
                        // Key 0x1000000 is command 0's label entry, so the language description
                        // replaces that soft key's text.
                        resources.put(new Integer(16777216), infoText);
                        if (leftCommandId == 0) {
                            leftLabel = infoText;
                        }
                        if (rightCommandId == 0) {
                            rightLabel = infoText;
                        }
                        return;
                    }
                    break;
                case 24:
                case 25:
                case 38:
                    // Only sets the skip flag; updateScene reacts on its next call.
                    if (fire) {
                        ((boolean[]) session[13])[0] = true;
                        return;
                    }
                    break;
                case 26:
                case 27:
                    if (LinkPanel.activeMenu != null) {
                        if (LinkPanel.menus != null) {
                            int direction = 0;
                            if (modifiers == 0) {
                                direction = mapKey(key);
                            }
                            // Left and right keys change the page and wrap around at either end;
                            // updateScene switches to that page on its next update.
                            if (LinkPanel.shownIndex >= 0) {
                                if (direction == KEY_NUM4) {
                                    if (--LinkPanel.selection < 0) {
                                        LinkPanel.selection = LinkPanel.menus.length - 1;
                                    }
                                } else if (direction == KEY_NUM6 && ++LinkPanel.selection > LinkPanel.menus.length - 1) {
                                    LinkPanel.selection = 0;
                                }
                            }
                        }
                        LinkPanel.activeMenu.handleKey(key, modifiers);
                    }
                    return;
                case 28:
                case 29:
                case 30:
                case 31:
                case 32: {
                    GameState gs = (GameState) session[1];
                    // While the game state is hidden or locked, keys are consumed without being
                    // passed on.
                    if (gs.visible && !gs.locked) {
                        if (gs.menu != null) {
                            gs.menu.handleKey(key, modifiers);
                        }
                        return;
                    }
                    return;
                }
                case 33:
                case 34:
                case 35:
                case 65536:
                    return;
                case 37:
                    return;
                case 39:
                case 41:
                    return;
                case 40:
                    ((WorldState) session[0]).keyEvent(key, modifiers);
                    return;
                default:
                    break;
            }
        }
    }

    private static void refreshState(Object[] controller) {
        ((boolean[]) controller[17])[4] = true;
        if (((int[]) controller[14])[1] == -1) {
            ((int[]) controller[14])[1] = ((int[]) controller[14])[0];
        }
        if (((int[]) controller[14])[13] != 0) {
            ((int[]) controller[14])[13] = 1;
            routeStates(controller);
        }
    }

    public static final void requestRefresh(Object[] controller) {
        refreshState(controller);
    }

    private static boolean isTransitioning(Object[] controller) {
        // Phases 2, 3 and 4 count as transitioning; drawScene shows the progress bar and
        // beginLeave does nothing during them.
        return ((int[]) controller[14])[13] >= 2 && ((int[]) controller[14])[13] <= 4;
    }

    public static final void beginLeave(Object[] controller) {
        // Stops menu scrolling and sets the leave request, which updateScene handles on its next
        // call.
        if (!isTransitioning(controller)) {
            if (controller[18] != null) {
                ((ItemList) controller[18]).scrollDirection = 0;
            }
            Object[] session = (Object[]) controller[16];
            ((boolean[]) session[13])[1] = true;
            ((int[]) session[6])[1] = -1;
        }
    }

    public static final void skipNextAction(Object[] controller) {
        ((boolean[]) ((Object[]) controller[16])[13])[8] = true;
    }

    // ---- State management ----

    private static void processStates(Object[] controller) {
        // Runs the transition phases upward from the current one: 1 unloads, 3 loads, 4 activates
        // and 5 finishes. The loop stops at 3 when there are load steps, leaving phase 3 for
        // updateScene. With none, one call goes from 1 to 5 and returns with the phase set to 0.
        int state = ((int[]) controller[14])[13];
        do {
            switch (state) {
                case 1:
                    if (((int[]) controller[14])[0] != -1) {
                        // A rebuild request clears every built menu so all are rebuilt.
                        if (((boolean[]) controller[17])[4]) {
                            ((boolean[]) controller[17])[4] = false;
                            int i = ((int[]) controller[14])[2];
                            while (--i >= 0) {
                                clearEntry(controller, i);
                            }
                            controller[18] = null;
                        }
                        byte nextGroup = ((byte[]) controller[3])[((int[]) controller[14])[1]];
                        byte currentGroup = ((int[]) controller[14])[0] != -1
                                ? ((byte[]) controller[3])[((int[]) controller[14])[0]] : (byte) -1;
                        if (currentGroup != -1) {
                            // Moving to an unrelated group releases every loaded group except the
                            // target's, along with the built menus of the released group's menu
                            // scenes.
                            if (currentGroup != nextGroup && !isSameGroup(currentGroup, nextGroup)) {
                                // release every loaded group that the next scene does not use
                                int group = ((boolean[]) controller[11]).length;
                                while (--group >= 0) {
                                    if (((boolean[]) controller[11])[group] && group != nextGroup) {
                                        Object[] session = (Object[]) controller[16];
                                        switch (group) {
                                            case 0:
                                                session[9] = null;
                                                ((boolean[]) session[13])[9] = false;
                                                break;
                                            case 2:
                                                ((WorldState) session[0]).release();
                                                break;
                                            case 4:
                                                ((AnimationPlayer) session[3]).unload();
                                                session[3] = null;
                                                session[2] = null;
                                                break;
                                            default:
                                                break;
                                        }
                                        int entry = ((byte[]) controller[3]).length;
                                        while (--entry >= 0) {
                                            if (((byte[]) controller[3])[entry] == group && isLoaded(controller, entry)) {
                                                clearEntry(controller, entry);
                                            }
                                        }
                                        ((boolean[]) controller[11])[group] = false;
                                    }
                                }
                            }
                        } else if (isLoaded(controller, ((int[]) controller[14])[0])) {
                            clearEntry(controller, ((int[]) controller[14])[0]);
                        }
                        controller[18] = null;
                        controller[12] = null;
                        controller[13] = null;
                        clearSoftKeys();
                    }
                    break;
                case 4: {
                    byte groupId;
                    // A negative group byte means the scene uses no group.
                    if ((groupId = ((byte[]) controller[3])[((int[]) controller[14])[1]]) != -1) {
                        ((boolean[]) controller[11])[groupId] = true;
                    }
                    resetSession((Object[]) controller[16], false);
                    int oldState = ((int[]) controller[14])[0];
                    ((int[]) controller[14])[0] = ((int[]) controller[14])[1];
                    ((int[]) controller[14])[1] = -1;
                    // If the new scene is already in the back history, the history is cut back to
                    // it, so going there directly drops the later entries.
                    int prevState = ((int[]) controller[14])[7];
                    while (--prevState >= 0) {
                        if (((short[]) controller[9])[prevState] == ((int[]) controller[14])[0]) {
                            ((int[]) controller[14])[7] = prevState;
                            break;
                        }
                    }
                    int newState = ((int[]) controller[14])[0];
                    // A menu scene activates its built menu, focusing row 0 on forward navigation
                    // or the saved row otherwise. A frame scene takes its frame list, and any
                    // other scene its condition pair.
                    if (isLoaded(controller, newState)) {
                        controller[18] = ((ItemList[]) controller[5])[newState];
                        if (((boolean[]) controller[17])[0]) {
                            ((ItemList) controller[18]).focusItem(0);
                        } else {
                            ((ItemList) controller[18]).focusItem(((byte[]) controller[4])[((int[]) controller[14])[0]] & 255);
                        }
                        updateItemOption((Object[]) controller[16], newState, (ItemList) controller[18], 2);
                        ((ItemList) controller[18]).reset();
                        updateItemOption((Object[]) controller[16], newState, (ItemList) controller[18], 3);
                        ((boolean[]) controller[17])[1] = isSkippableScene(newState);
                    } else if (newState >= ((int[]) controller[14])[3] && newState < ((int[]) controller[14])[3] + ((int[]) controller[14])[4]) {
                        controller[12] = ((int[][]) controller[0])[newState - ((int[]) controller[14])[3]];
                        ((boolean[]) controller[17])[1] = isSkippableScene(newState);
                    } else {
                        setCurrentFrame(controller, newState);
                    }
                    Object[] session = (Object[]) controller[16];
                    int curState = ((int[]) controller[14])[0];
                    ItemList menu = (ItemList) controller[18];
                    ((boolean[]) session[13])[0] = false;
                    switch (curState) {
                        case 0:
                            // Returning to scene 0 from 27 focuses row 7, and returning to scene 4
                            // from 23 focuses row 5.
                            if (oldState == 27) {
                                menu.focusItem(7);
                            }
                            break;
                        case 4:
                            if (oldState == 23) {
                                menu.focusItem(5);
                            }
                            break;
                        case 36:
                            // Scene 36 saves the game data and asks the midlet to exit.
                            saveGameData();
                            MainMidlet.instance.exitRequested = true;
                            break;
                        default:
                            break;
                    }
                    // Leaving scene 4 saves settings, so option changes made there persist.
                    if (oldState == 4) {
                        saveSettings(session);
                    }
                    ((int[]) session[6])[2] = oldState;
                    // Returning from scene 27 after a link was opened keeps the current music.
                    if (!((boolean[]) session[13])[2] || oldState != 27) {
                        applyState(session, curState);
                    }
                    session[11] = menu;
                    lastState = curState;
                    break;
                }
                case 5:
                    ((int[]) controller[14])[13] = 0;
                    return;
                default:
                    break;
            }
            state++;
        } while (!(state == 3 && ((int[]) controller[14])[8] > 0));
        switch (state) {
            case 3:
                // Entering loading stops music, resets the step counter and clears the soft keys.
                resetSession((Object[]) controller[16], true);
                ((int[]) controller[14])[9] = 0;
                ((boolean[]) controller[17])[2] = false;
                clearSoftKeys();
                break;
            default:
                break;
        }
        ((int[]) controller[14])[13] = state;
    }

    private static void routeStates(Object[] controller) {
        ((int[]) controller[14])[14] = ((int[]) controller[14])[0];
        // resolve condition nodes until a real scene is reached
        while (true) {
            int target = ((int[]) controller[14])[1];
            int conditionBase = ((int[]) controller[14])[3] + ((int[]) controller[14])[4];
            if (!(target >= conditionBase && target < conditionBase + ((int[]) controller[14])[6])) {
                break;
            }
            ((int[]) controller[14])[0] = ((int[]) controller[14])[1];
            setCurrentFrame(controller, ((int[]) controller[14])[1]);
            Object[] session = (Object[]) controller[16];
            boolean resolved;
            switch (((int[]) controller[14])[1]) {
                case 42:
                    // Scene 42 is true while no language has been chosen, 43 follows flag 7, and
                    // 45 and 46 ask the game state. 52 is true when the unlock count is -1, 44 and
                    // 49 are always true, and all other condition scenes are false.
                    resolved = ((int[]) session[6])[3] == -1;
                    break;
                case 43:
                    resolved = ((boolean[]) session[13])[7];
                    break;
                case 44:
                    resolved = true;
                    break;
                case 45:
                    resolved = ((GameState) session[1]).query(3);
                    break;
                case 46:
                    resolved = ((GameState) session[1]).query(5);
                    break;
                case 47:
                case 48:
                    resolved = false;
                    break;
                case 49:
                    resolved = true;
                    break;
                case 50:
                case 51:
                    resolved = false;
                    break;
                case 52:
                    resolved = unlockCount == -1;
                    break;
                case 53:
                    resolved = false;
                    break;
                default:
                    resolved = false;
                    break;
            }
            if (resolved) {
                dispatchAction(controller, ((int[]) controller[13])[0]);
            } else {
                dispatchAction(controller, ((int[]) controller[13])[1]);
            }
        }
        ((int[]) controller[14])[0] = ((int[]) controller[14])[14];
        ((int[]) controller[14])[10] = 0;
        // fromId is the target's group and toId the current scene's, or -1 when rebuilding.
        byte fromId = ((byte[]) controller[3])[((int[]) controller[14])[1]];
        byte toId = -1;
        if (!((boolean[]) controller[17])[4] && ((int[]) controller[14])[0] != -1) {
            toId = ((byte[]) controller[3])[((int[]) controller[14])[0]];
        }
        // On a group change the group's fixed load steps are counted, and every menu of that group
        // that is not yet built (or all of them on refresh) is queued. The loop leaves menu 9 out
        // when only one language exists.
        if (fromId != -1 && fromId != toId) {
            if (!isSameGroup(fromId, toId)) {
                Object[] session = (Object[]) controller[16];
                int loadSteps;
                switch (fromId) {
                    case 0:
                        loadSteps = ((boolean[]) session[13])[9] ? 0 : 1;
                        break;
                    case 2:
                        // Group 2's 8 steps match the world's resource steps 0 to 7.
                        loadSteps = 8;
                        break;
                    case 3:
                        loadSteps = 3;
                        break;
                    case 4:
                        loadSteps = 20;
                        break;
                    case 5:
                        loadSteps = 2;
                        break;
                    case 7:
                        loadSteps = 100;
                        break;
                    default:
                        loadSteps = 0;
                        break;
                }
                ((int[]) controller[14])[10] = loadSteps;
            }
            Vector toBuild = new Vector();
            for (int i = 0; i < ((byte[]) controller[3]).length; i++) {
                if (((byte[]) controller[3])[i] == fromId && isLoaded(controller, i)
                        && (((ItemList[]) controller[5])[i] == null || ((boolean[]) controller[17])[4])
                        && !(i == 9 && languageInfo.length == 1)) {
                    toBuild.addElement(new Short((short) i));
                }
            }
            int size = toBuild.size();
            controller[10] = new short[size];
            for (int i = 0; i < size; i++) {
                ((short[]) controller[10])[i] = ((Short) toBuild.elementAt(i)).shortValue();
            }
        } else {
            // Within the same group, only the target's own menu is built, and only if it is
            // missing.
            int target = ((int[]) controller[14])[1];
            if (isLoaded(controller, target) && ((ItemList[]) controller[5])[target] == null) {
                controller[10] = new short[]{(short) target};
            } else {
                controller[10] = new short[0];
            }
        }
        int sceneSteps;
        // Scenes 26, 27, 30 and 35 add 100 scene steps; other scenes add none.
        switch (((int[]) controller[14])[1]) {
            case 26:
            case 27:
            case 30:
            case 35:
                sceneSteps = 100;
                break;
            case 65536:
                sceneSteps = 0;
                break;
            default:
                sceneSteps = 0;
                break;
        }
        ((int[]) controller[14])[11] = sceneSteps;
        ((int[]) controller[14])[8] = ((int[]) controller[14])[10] + ((int[]) controller[14])[11] + ((short[]) controller[10]).length;
        ((int[]) controller[14])[12] = 75;
        processStates(controller);
    }

    private static boolean isLoaded(Object[] controller, int state) {
        // Returns true for menu scenes, whose ids are below the menu count.
        return state < ((int[]) controller[14])[2];
    }

    private static void setCurrentFrame(Object[] controller, int state) {
        // A condition pair is indexed from the condition base. Clearing the push flag keeps
        // condition and non-menu scenes out of the back history.
        controller[13] = ((int[][]) controller[1])[state - ((int[]) controller[14])[5]];
        ((boolean[]) controller[17])[1] = false;
    }

    private static void skipRecords(DataInputStream dis, int count) throws IOException {
        // Each skipped record is 5 bytes.
        dis.skip(count * 5);
    }

    private static void readFrameData(Object[] controller, int state) throws IOException {
        DataInputStream dis;
        int[] frameList = emptyInts;
        // The offset index works out to the scene id itself, because the frame base equals the
        // menu count.
        short offset = ((short[]) controller[8])[((int[]) controller[14])[2] + (state - ((int[]) controller[14])[3])];
        dis = new DataInputStream(new ByteArrayInputStream((byte[]) controller[2], offset, ((byte[]) controller[2]).length - offset));
        int frameCount = dis.read();
        if (frameCount > 0) {
            frameList = new int[frameCount];
            for (int i = 0; i < frameCount; i++) {
                frameList[i] = readOptionalByte(dis);
            }
        }
        ((int[][]) controller[0])[state - ((int[]) controller[14])[3]] = frameList;
    }

    /**
     * A byte of 255 means no value and becomes -1; the end of the stream also gives -1.
     */
    private static int readOptionalByte(DataInputStream dis) throws IOException {
        int value = dis.read();
        if (value == 255) {
            value = -1;
        }
        return value;
    }

    // ---- Action dispatch ----

    private static void dispatchAction(Object[] controller, int actionId) {
        // The back target is the top of the history, or -1 when the history is empty.
        short backState = -1;
        if (((int[]) controller[14])[7] > 0) {
            backState = ((short[]) controller[9])[((int[]) controller[14])[7] - 1];
        }
        if (actionId != -1) {
            if (actionId == -2) {
                // Follows the frame's first entry; a scene with no frame list or an empty one
                // ignores -2.
                if (controller[12] != null && ((int[]) controller[12]).length > 0) {
                    dispatchAction(controller, ((int[]) controller[12])[0]);
                    return;
                }
            } else {
                // -3 means go back. It pops the history stack and routes to the stored scene. With
                // an empty stack the target is -1 and nothing is popped.
                if (actionId == -3) {
                    ((boolean[]) controller[17])[0] = false;
                    ((int[]) controller[14])[1] = backState;
                    if (((int[]) controller[14])[7] > 0) {
                        ((int[]) controller[14])[7]--;
                    }
                    return;
                }
                // An action table entry of -1 changes no scene and only runs the side effects
                // below.
                if (actionId >= 0) {
                    short nextState;
                    if ((nextState = ((short[]) controller[7])[actionId]) != -1) {
                        ((boolean[]) controller[17])[0] = true;
                        ((int[]) controller[14])[1] = nextState;
                        // Before leaving a menu scene, its selection is saved so a return restores
                        // it.
                        if (isLoaded(controller, ((int[]) controller[14])[0])) {
                            ((byte[]) controller[4])[((int[]) controller[14])[0]] = (byte) ((ItemList) controller[18]).selectedIndex;
                        }
                        // Moving forward to the scene on top of the history counts as going back:
                        // it pops instead of pushing.
                        if (backState == nextState) {
                            ((boolean[]) controller[17])[0] = false;
                            ((int[]) controller[14])[7]--;
                        } else if (((boolean[]) controller[17])[1]) {
                            ((short[]) controller[9])[((int[]) controller[14])[7]++] = (short) ((int[]) controller[14])[0];
                        }
                    }
                    // Actions 24 and 17 also rebuild every menu, so rows that depend on reset data
                    // show fresh values.
                    if (actionId == 24 || actionId == 17) {
                        refreshState(controller);
                    }
                    Object[] session = (Object[]) controller[16];
                    switch (actionId) {
                        case -259:
                            saveGameData();
                            return;
                        case -258:
                            return;
                        case 2:
                            ((boolean[]) session[13])[3] = true;
                            return;
                        case 6:
                            ((WorldState) session[0]).restart();
                            return;
                        case 7:
                        case 19: {
                            int optIdx = actionId == 19 ? 0 : 1;
                            // Action 19 reads option row 0 and action 7 row 1, matching the rows
                            // updateItemOption fills in scenes 4 and 10. 196608 is record 0 of
                            // "r3", played once and only when music is on.
                            setMusicState(((ItemList) session[11]).itemOptionIndex[optIdx] != 0);
                            playSound(196608, 1);
                            saveSettings(session);
                            return;
                        }
                        case 8:
                        case 9:
                        case 10:
                        case 20:
                        case 21:
                        case 22:
                        case 24:
                            resetGameData();
                            return;
                        case 11:
                            ((WorldState) session[0]).resume();
                            // Resuming the world stops the menu music and forgets its id so it
                            // starts again later.
                            stopCurrentPlayer();
                            ((int[]) session[6])[1] = -1;
                            return;
                        case 17:
                            // Writes the defaults back right after the reset deleted the data, so
                            // a save exists again.
                            resetGameData();
                            saveGameData();
                            break;
                        case 18:
                            // The selected row becomes the unlock count and is saved at once.
                            unlockCount = ((ItemList) session[11]).selectedIndex;
                            saveGameData();
                            return;
                        case 23: {
                            int val = ((ItemList) session[11]).selectedIndex;
                            ((int[]) session[6])[3] = val;
                            // A language is reloaded and saved only when the choice differs from
                            // the active one; choosing the same language falls through with no
                            // reload.
                            if (((int[]) session[6])[3] != languageIndex) {
                                ((MainMidlet) session[5]).changeLanguage(((int[]) session[6])[3]);
                                saveSettings(session);
                                return;
                            }
                            break;
                        }
                        case 25:
                            setMusicState(true);
                            return;
                        case 26:
                            setMusicState(false);
                            return;
                        case 27: {
                            int val = ((ItemList) session[11]).selectedIndex;
                            ((int[]) session[6])[3] = val;
                            ((MainMidlet) session[5]).changeLanguage(((int[]) session[6])[3]);
                            saveSettings(session);
                            return;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static void clearEntry(Object[] controller, int index) {
        // Clears the menu's items before dropping it, so a later build starts from nothing.
        if (((ItemList[]) controller[5])[index] != null) {
            ((ItemList[]) controller[5])[index].clearItems();
            ((ItemList[]) controller[5])[index] = null;
        }
    }

    // ---- Transition processing ----

    public static final int getProgressPercent(Object[] controller) {
        // Returns -1 outside phase 3 and 100 while the full bar is held. Main steps map to 0 to 25
        // and pending animation steps to 25 to 100. For example, 10 of 40 main steps gives 6, and
        // 10 of 20 pending steps gives 25 + 37 = 62.
        int total;
        int offset;
        int quota;
        int p = -1;
        if (((int[]) controller[14])[13] == 3) {
            if (((boolean[]) controller[17])[3]) {
                p = 100;
            } else {
                quota = 100 - ((int[]) controller[14])[12];
                total = ((int[]) controller[14])[9];
                if (((boolean[]) controller[17])[2]) {
                    offset = ((int[]) controller[14])[12];
                    offset *= total;
                    offset /= ((int[]) controller[14])[8];
                    p = quota + offset;
                } else {
                    offset = quota * total;
                    offset /= ((int[]) controller[14])[8];
                    p = offset;
                }
            }
        }
        return p;
    }

    // ---- Fixed-point trigonometry ----

    // phase in 8.8 fixed point (256 steps per turn), result scaled by 32768
    public static final int sineValue(int phase) {
        // Only the first quarter turn is computed: 64 entries from a fixed-point rotation that
        // adds 804 times value into velocity and velocity into value, each shifted right by 15.
        // The rest of the table comes from symmetry.
        if (sineTable == null) {
            sineTable = new int[256];
            int value = 0;
            int velocity = 32768;
            int idx;
            for (idx = 0; idx < 64; idx++) {
                sineTable[idx] = value;
                velocity -= value * 804 >> 15;
                value += velocity * 804 >> 15;
            }
            // Entry 64 is set to exactly 32768 for the peak.
            sineTable[idx++] = 32768;
            for (; idx <= 128; idx++) {
                // Entries 65 to 128 mirror entries 63 down to 0, so entry 128 is 0.
                sineTable[idx] = sineTable[64 - (idx - 64)];
            }
            for (; idx < 256; idx++) {
                // The second half is the negated first half.
                sineTable[idx] = -sineTable[idx - 128];
            }
        }
        int fraction = phase & 0xff;
        int index = phase >> 8;
        // Interpolates linearly between neighbouring entries. For example, phase 0x4080 gives
        // index 64 and fraction 128, which averages entries 64 and 65. Masking the index wraps
        // phases past one turn and negative phases.
        return sineTable[index + 1 & 0xff] * fraction + sineTable[index & 0xff] * (256 - fraction) >> 8;
    }

    public static final int cosineValue(int phase) {
        // 16384 is 64 table steps in 8.8 fixed point, a quarter turn ahead.
        return sineValue(phase + 16384);
    }
}
