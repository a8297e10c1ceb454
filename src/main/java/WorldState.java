/*
 * Runs one screen of a lane-defence game on a MIDP canvas: a field of five lanes by eight rows
 * where the player places three kinds of tower while enemies walk down the lanes toward a wall.
 * Resources load in numbered groups through loadResources, then the host calls update with elapsed
 * milliseconds, paint with a Graphics, and keyEvent for input. update first handles menu results,
 * then a scheduled state change, then pending input, and only then advances the world, at most
 * once per 16 ms. Towers, enemies and shots live in three fixed pools of int rows indexed by id,
 * each with an order array whose first count entries are the live ids, and cellGrid maps each
 * field cell to a tower id. While an ItemList menu is open it takes every key and the world does
 * not advance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WorldState {

    /**
     * Tile size in pixels and field size in tiles: 5 columns, one per lane, by 8 rows, so the
     * field is 160 by 192 pixels.
     */
    private static final int TILE_W = 32;
    private static final int TILE_H = 24;
    private static final int FIELD_W = 5;
    private static final int FIELD_H = 8;

    /**
     * Tower kinds, used as the index into cooldownMax, buildCost and tickIncome and stored in
     * towerData[..][3]; the HUD slot number is the same value as the kind it builds.
     */
    private static final int TOWER_COOLDOWN_SPIN  = 0;
    private static final int TOWER_COOLDOWN_GOLD  = 1;
    private static final int TOWER_COOLDOWN_SHOOT = 2;

    /**
     * In PHASE_BUILD the cursor moves over the field; in PHASE_FIELD the player picks a tower kind
     * for the empty cell under the cursor and the HUD panel rises by one font height.
     */
    private static final int PHASE_FIELD = 0;
    private static final int PHASE_BUILD = 1;

    /**
     * Per-kind wait in milliseconds after a build before that kind can be built again; also the
     * full length of the yellow cooldown strip drawn over each slot.
     */
    private static final int[] cooldownMax = {
            4500, 3500, 7000
    };

    /**
     * Gold taken for each kind; the slot icon switches to frame 1 while current gold is below this
     * cost.
     */
    private static final int[] buildCost = {
            50, 75, 150
    };

    /**
     * Gold credited when a tower of each kind is sold through menu type 2, and the number shown in
     * that menu's text; every kind gives 15.
     */
    private static final int[] tickIncome = {
            15, 15, 15
    };

    private int keyMask;
    /**
     * Command waiting for update: 0 for confirm, queued by key 5, or the raw key from a type 3
     * event; -1 means none, and resetInput restores it.
     */
    private int pendingKey = -1;
    /**
     * -1 before setup or after clearLevel, 0 for the step right after setup, 1 while playing;
     * nextState holds a change that update applies in a tick of its own.
     */
    public int state;
    private int nextState;
    /**
     * Milliseconds gathered across update calls until at least 16 have passed, so the world
     * advances no more than about sixty times a second.
     */
    private int frameAccum;
    private boolean needsRefresh;
    /**
     * Set when the game-over menu's soft key 7 clears the level; the next update only clears the
     * flag and returns 2.
     */
    private boolean skipFrame = false;
    private int phase;
    private AnimationPlayer digitSprite;
    private int digitHeight;
    private int gold;
    private int score;
    /**
     * Best score so far; being static it outlives any WorldState instance while the class stays
     * loaded, and it is raised when the game-over menu opens.
     */
    public static int highScore = 0;
    /**
     * Milliseconds until the next enemy spawns; each reset uses elapsedTime, capped at 1200000, to
     * shorten the next interval.
     */
    private int spawnTimer;
    private int elapsedTime;
    /**
     * Playing time in ms, capped at 1500000, that sets the health of newly spawned enemies.
     */
    private int difficulty;
    /**
     * One flag per lane, set when the first enemy walks past the bottom of that lane; after that,
     * another enemy reaching further down that lane ends the game.
     */
    private boolean[] laneBlocked;
    /**
     * Lane of the last spawn, so the next spawn lands in a different lane; the starting -1 matches
     * no lane, so the first draw is accepted.
     */
    private int lastLane;
    private AnimationPlayer[] cursorSprites;
    private AnimationPlayer[] tileSprites;
    private Image[] tileImages;
    private AnimationPlayer wallSprite;
    private int cursorCol;
    private int cursorRow;
    /**
     * originX and originY place the top-left of field cell (0,0) on screen; scrollY is subtracted
     * from every field y so the view can follow the cursor row.
     */
    private int originX;
    private int originY;
    /**
     * Screen y where the field view ends, equal to panelBaseY; the scrolling rule keeps the cursor
     * row above it.
     */
    private int fieldTop;
    private int scrollY;
    /**
     * Tower id in each [column][row], or -1 for an empty cell; byte storage holds every id below
     * maxTowers = 64.
     */
    private byte[][] cellGrid;
    /**
     * Each pool keeps data rows by id and an order array holding a permutation of all ids: the
     * first count entries are live, the rest free. Allocation takes order[count++]; removal swaps
     * the id with the last live one, so freed ids are reused.
     */
    private static int maxTowers = 64;
    private int towerCount;
    private int[] towerOrder;
    /**
     * Tower row layout: [0] column, [1] row, [2] lane position (FIELD_H - row) * 5000, [3] kind,
     * [4] income or reload timer in ms, [5] health, starting at 200, 1500 or 550 by kind.
     */
    private int[][] towerData;
    private AnimationPlayer[] towerSprites;
    private static int maxEnemies = 64;
    private int enemyCount;
    private int[] enemyOrder;
    /**
     * Enemy row layout: [0] lane, [1] position, starting at 40000 at the top and falling toward 0
     * and below, [2] sprite index, [3] health, [4] starting health, [5] ms until its next hit on a
     * blocking tower.
     */
    private int[][] enemyData;
    private AnimationPlayer[] enemySprites;
    private static int maxShots = 32;
    private int shotCount;
    private int[] shotOrder;
    /**
     * Shot row layout: [0] lane, [1] position, [2] position before the last step, [3] sprite index
     * and movement kind.
     */
    private int[][] shotData;
    private AnimationPlayer[] shotSprites;
    /**
     * Counts down from 600 and wraps; paint shows the chosen kind's preview only while it is above
     * 300, so the preview blinks, and changing the kind resets it to show at once.
     */
    private int hintTimer;
    private AnimationPlayer[] hudIcons;
    private AnimationPlayer[] hudSprites;
    private AnimationPlayer goldBadge;
    private AnimationPlayer scoreBadge;
    private int selectedSlot;
    private int slotCount;
    private int[] slotCooldowns;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Numbers drawn in the panel; they chase gold and score a step at a time so changes animate
     * instead of jumping.
     */
    private int displayedGold;
    private int displayedScore;
    /**
     * lastPanelY is panelY at the last full panel paint; setting it to -1 forces the next paint to
     * redraw the whole panel body.
     */
    private int panelBaseY;
    private int panelTargetY;
    private int lastPanelY;
    private boolean goldChanged;
    private boolean goldAnimating;
    private int menuType;
    private AnimationPlayer laneMarker;
    /**
     * Scratch flags rebuilt on every paint: true for each lane that holds at least one live enemy.
     */
    private boolean[] laneHighlight = new boolean[FIELD_W];
    private ItemList menu;
    public boolean menuActive;
    private AnimationPlayer digitFont;
    /**
     * Advance width of each digit frame, indexed by the digit 0 to 9, used by drawNumber both to
     * centre a number and to step between digits.
     */
    private int[] digitWidths;
    /**
     * Divisors for picking out decimal digits; eight entries, so drawNumber handles values of up
     * to eight digits.
     */
    private final int[] powersOfTen = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000};
    /**
     * 48-bit state of the spawn lane generator; while it is zero the lane loop seeds it from the
     * clock.
     */
    private static long randomSeed;

    /**
     * Starts with no state and nothing scheduled; nothing runs until loadResources(7) schedules
     * setup.
     */
    public WorldState() {
        nextState = -1;
        state = -1;
    }

    /**
     * Groups 0 to 6 must load before group 7, because building the level uses digitSprite,
     * hudIcons, the badges and the other sprites loaded here.
     */
    public final void loadResources(int group) {
        if (group == 0) {
            towerSprites = new AnimationPlayer[3];
            towerSprites[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50021, false), false);
            towerSprites[1] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50022, false), false);
            towerSprites[2] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50023, false), false);
        } else if (group == 1) {
            enemySprites = new AnimationPlayer[1];
            enemySprites[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50025, false), true);
        } else if (group == 2) {
            shotSprites = new AnimationPlayer[1];
            shotSprites[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50018, false), true);
        } else if (group == 3) {
            hudIcons = new AnimationPlayer[3];
            hudIcons[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50010, false), false);
            hudIcons[1] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50014, false), false);
            hudIcons[2] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50013, false), false);
            goldBadge = new AnimationPlayer(AnimationPlayer.loadSequence(0x50016, false), false);
            scoreBadge = new AnimationPlayer(AnimationPlayer.loadSequence(0x50015, false), false);
        } else if (group == 4) {
            hudSprites = new AnimationPlayer[2];
            hudSprites[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50011, false), true);
            hudSprites[1] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50020, false), true);
        } else if (group == 5) {
            // Index 0 is the cursor over an empty cell and index 1 the cursor over a built one, as
            // paint picks them.
            cursorSprites = new AnimationPlayer[3];
            cursorSprites[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5000D, false), true);
            cursorSprites[1] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5000E, false), true);
            // Tile roles as paint uses them: 0 and 1 alternate on the field as a checkerboard, 2
            // fills the border, 3 and 5 are the left and right edges, 4 the row just above the
            // field and 6 the row at the bottom wall.
            tileSprites = new AnimationPlayer[7];
            tileSprites[0] = new AnimationPlayer(AnimationPlayer.loadSequence(0x50019, false), true);
            tileSprites[1] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5001A, false), true);
            tileSprites[2] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5001B, false), true);
            tileSprites[3] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5001C, false), true);
            tileSprites[4] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5001E, false), true);
            tileSprites[5] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5001D, false), true);
            tileSprites[6] = new AnimationPlayer(AnimationPlayer.loadSequence(0x5001F, false), true);
            wallSprite = new AnimationPlayer(AnimationPlayer.loadSequence(0x50024, false), true);
        } else if (group == 6) {
            digitSprite = new AnimationPlayer(AnimationPlayer.loadSequence(0x50017, false), true);
            // The digit font is the same player as digitSprite. Its height becomes digitHeight,
            // which sizes the panel.
            digitFont = digitSprite;
            // Each digit frame's advance width is read from that frame's delay value plus one, one
            // entry per frame.
            digitWidths = new int[digitFont.getFrameCount()];
            for (int i = 0; i < digitWidths.length; i++) {
                digitFont.setFrame(i);
                digitWidths[i] = digitFont.getFrameDelay(i) + 1;
            }
            laneMarker = new AnimationPlayer(AnimationPlayer.loadSequence(0x5000F, false), true);
        } else if (group == 7) {
            // Only schedules setup through nextState; the level itself is built during the next
            // update call.
            startGame();
        }
    }

    /**
     * Drops the level's pools and grid and returns state to -1; loaded sprites stay for a later
     * restart.
     */
    public final void release() {
        clearLevel();
    }

    /**
     * Steps the game once per host tick and returns 2 for the tick after the game-over menu
     * cleared the level, 1 when a pending key 9 arrives, and 0 otherwise. A scheduled state change
     * returns straight after it is applied, so input and world steps wait for the next tick.
     */
    public final int update(int elapsed) {
        if (skipFrame) {
            skipFrame = false;
            return 2;
        }

        int[] event;
        // A menu event with event[0] == 0 closes the menu; event[1] is the soft key chosen, 2 or 7
        // for menu types 2 and 3, which are the only types that act on it.
        if (menu != null && (event = menu.tick(elapsed)) != null && event[0] == 0) {
            switch (menuType) {
                // Game over: soft key 2 rebuilds the level at once, 7 clears it and makes the next
                // update return 2.
                case 3:
                    if (event[1] == 2) {
                        clearLevel();
                        startGame();
                    } else if (event[1] == 7) {
                        skipFrame = true;
                        clearLevel();
                    }
                    break;
                case 2:
                    if (event[1] == 2) {
                        // Selling reads the cell under the cursor, which holds a tower because
                        // menu 2 opens only on a built cell and the cursor cannot move while a
                        // menu is open; it credits that kind's tickIncome and frees the cell.
                        int cell = cellGrid[cursorCol][cursorRow];
                        gold += tickIncome[towerData[cell][3]];
                        goldChanged = true;
                        removeTower(cursorCol, cursorRow);
                    }
                    break;
                default:
                    break;
            }
            if (menu != null) {
                menu.clearItems();
                menu = null;
            }
            // Closing any menu forces a full panel repaint and new soft keys on the next tick.
            lastPanelY = -1;
            menuActive = false;
            needsRefresh = true;
        }
        // Only nextState 0 has setup work; any other value is simply copied into state.
        if (nextState != -1) {
            switch (nextState) {
                case 0:
                    digitHeight = digitSprite.getHeight();
                    gold = 300;
                    score = 0;
                    selectedSlot = 0;
                    slotCount = 3;
                    slotCooldowns = new int[slotCount];
                    // The panel spans the screen width and is tall enough for an icon row and a
                    // digit row plus padding. panelBaseY leaves one font height below it, and
                    // panelTargetY starts one font height lower, the build-phase position; e.g.
                    // screen height 320, font 16 and panel 40 give base 264 and target 280.
                    panelWidth = GameScreen.getScreenWidth();
                    panelX = GameScreen.getScreenWidth() - panelWidth >> 1;
                    panelHeight = 5 + hudIcons[0].getHeight() + (digitHeight + 2) + 1;
                    panelBaseY = (GameScreen.getScreenHeight() - GameScreen.getFontHeight()) - panelHeight;
                    panelTargetY = panelBaseY + GameScreen.getFontHeight();
                    displayedGold = gold;
                    goldChanged = false;
                    goldAnimating = false;
                    goldBadge.play(0, 1, false);
                    displayedScore = score;
                    scoreBadge.play(0, 1, false);
                    panelY = panelTargetY;
                    lastPanelY = -1;
                    cursorCol = 2;
                    cursorRow = 7;
                    cellGrid = new byte[FIELD_W][FIELD_H];
                    for (int i = 0; i < FIELD_W; i++) {
                        for (int j = 0; j < FIELD_H; j++) {
                            cellGrid[i][j] = -1;
                        }
                    }
                    // The field view ends where the raised panel begins. originX centres the
                    // 160-pixel field, e.g. 40 on a 240-pixel screen; originY halves the leftover
                    // of fieldTop modulo 24, e.g. 264 % 24 = 0 gives 0.
                    fieldTop = panelBaseY;
                    originX = GameScreen.getScreenWidth() - FIELD_W * TILE_W >> 1;
                    originY = fieldTop % TILE_H >> 1;
                    // Starting scroll puts the cursor row's top 1.5 tiles above fieldTop, the same
                    // spot the scrolling rule settles on; with fieldTop 264 and originY 0, row 7
                    // gives 168 - 264 + 36 = -60, moving the field 60 pixels down.
                    scrollY = cursorRow * TILE_H - (fieldTop - originY) + TILE_H * 3 / 2;
                    towerCount = 0;
                    towerOrder = new int[maxTowers];
                    // Order arrays start as the identity permutation with no live entries, so the
                    // first ids handed out are 0, 1, 2 and so on.
                    for (int i = 0; i < maxTowers; i++) {
                        towerOrder[i] = i;
                    }
                    towerData = new int[maxTowers][];
                    enemyCount = 0;
                    enemyOrder = new int[maxEnemies];
                    for (int i = 0; i < maxEnemies; i++) {
                        enemyOrder[i] = i;
                    }
                    enemyData = new int[maxEnemies][];
                    shotCount = 0;
                    shotOrder = new int[maxShots];
                    for (int i = 0; i < maxShots; i++) {
                        shotOrder[i] = i;
                    }
                    shotData = new int[maxShots][];
                    laneBlocked = new boolean[FIELD_W];
                    phase = PHASE_BUILD;
                    needsRefresh = true;
                    // The first enemy arrives after 8 s of play; showMenu(4) opens the start
                    // message, which keeps the world still until it is closed.
                    spawnTimer = 8000;
                    elapsedTime = 0;
                    difficulty = 0;
                    lastLane = -1;
                    showMenu(4);
                    break;
            }
            state = nextState;
            nextState = -1;
            resetInput();
            setSoftKeys();
            return 0;
        }
        if (needsRefresh) {
            setSoftKeys();
            needsRefresh = false;
        }
        // Pending input is taken once per tick and cleared before acting; apart from key 9 it acts
        // only with no menu open and state 1.
        if (pendingKey != -1) {
            int key = pendingKey;
            resetInput();
            if (key == 9) {
                return 1;
            }
            if (menu == null && state == 1) {
                if (phase == PHASE_FIELD) {
                    if (key == 0) {
                        // Building needs the selected kind off cooldown and enough gold; otherwise
                        // menu 1 (on cooldown) or menu 0 (short of gold) opens. In every case the
                        // phase returns to build.
                        if (slotCooldowns[selectedSlot] == 0) {
                            if (gold >= buildCost[selectedSlot]) {
                                gold -= buildCost[selectedSlot];
                                slotCooldowns[selectedSlot] = cooldownMax[selectedSlot];
                                hintTimer = 600;
                                int cursorC = cursorCol;
                                int cursorR = cursorRow;
                                int slot = selectedSlot;
                                int rowY = cursorR;
                                int colX = cursorC;
                                int newTower;
                                // With all 64 tower ids in use newTower stays -1, so the cell
                                // keeps -1 and nothing is placed.
                                if (towerCount >= maxTowers) {
                                    newTower = -1;
                                } else {
                                    int newId = towerOrder[towerCount++];
                                    towerData[newId] = new int[6];
                                    towerData[newId][0] = colX;
                                    towerData[newId][1] = rowY;
                                    // Lane position of the cell's top edge on the 0..40000 scale
                                    // enemies use: row 7 gives 5000 and row 0 gives 40000.
                                    towerData[newId][2] = (FIELD_H - rowY) * 5000;
                                    towerData[newId][3] = slot;
                                    int[] towerRow = towerData[newId];
                                    // Starting health by kind: 200 for kind 0, 1500 for kind 1,
                                    // 550 for kind 2; paint uses the same values as the full
                                    // length of the cursor's health bar.
                                    switch (towerRow[3]) {
                                        case TOWER_COOLDOWN_SHOOT:
                                            towerRow[5] = 550;
                                            break;
                                        case TOWER_COOLDOWN_GOLD:
                                            towerRow[5] = 1500;
                                            break;
                                        case TOWER_COOLDOWN_SPIN:
                                            towerRow[5] = 200;
                                            break;
                                    }
                                    newTower = newId;
                                }
                                cellGrid[cursorCol][cursorRow] = (byte) newTower;
                                if (newTower >= 0) {
                                    int[] towerRow = towerData[newTower];
                                    // Enemies already inside the new tower's cell, with a position
                                    // between towerPos - 5000 and towerPos, are pushed back to its
                                    // top edge so they stand in front of it; e.g. for a tower in
                                    // row 7 (5000) an enemy at 3200 moves to 5000.
                                    for (int i = 0; i < enemyCount; i++) {
                                        int enemy = enemyOrder[i];
                                        if (enemyData[enemy][0] == towerRow[0]
                                                && enemyData[enemy][1] < towerRow[2]
                                                && enemyData[enemy][1] > towerRow[2] - 5000) {
                                            enemyData[enemy][1] = towerRow[2];
                                        }
                                    }
                                }
                            } else {
                                showMenu(0);
                            }
                        } else {
                            showMenu(1);
                        }
                        phase = PHASE_BUILD;
                        needsRefresh = true;
                    } else if (key == 5) {
                        phase = PHASE_BUILD;
                        needsRefresh = true;
                    }
                } else if (phase == PHASE_BUILD) {
                    if (key == 0) {
                        // On an empty cell, kind selection opens at kind 0; on a built cell the
                        // sell menu opens instead.
                        if (cellGrid[cursorCol][cursorRow] < 0) {
                            selectedSlot = 0;
                            phase = PHASE_FIELD;
                            needsRefresh = true;
                        } else {
                            showMenu(2);
                        }
                    }
                }
            }
        }
        // Ticks under 16 ms only accumulate; a long gap is clamped to 166 ms so one step never
        // moves things too far, e.g. a 400 ms stall advances only 166 ms.
        frameAccum += elapsed;
        if (frameAccum < 16) {
            return 0;
        }
        int frameTime = frameAccum > 166 ? 166 : frameAccum;
        frameAccum = 0;
        switch (state) {
            // State 0 lasts one world step; the next update then switches to play.
            case 0:
                nextState = 1;
                break;
            case 1:
                if (menu == null) {
                    int dt = frameTime;
                    if (phase == PHASE_BUILD) {
                        int dt2 = dt;
                        cursorSprites[0].advance(dt2);
                        cursorSprites[1].advance(dt2);
                        // Eases scrollY so the cursor row's top stays between one tile below
                        // originY and 1.5 tiles above fieldTop: the first test scrolls the field
                        // up, the second scrolls it down. Each step covers a quarter of the gap
                        // with at least one pixel, e.g. a gap of 10 moves 2 and a gap of 3 moves
                        // 1.
                        int targetY = cursorRow * TILE_H;
                        int diffY;
                        if ((diffY = scrollY + (fieldTop - originY) - TILE_H * 3 / 2) < targetY) {
                            int step = targetY - diffY >> 2;
                            scrollY += step > 0 ? step : 1;
                        }
                        if (scrollY + TILE_H > targetY) {
                            int step = scrollY + TILE_H - targetY >> 2;
                            scrollY -= step > 0 ? step : 1;
                        }
                        int dt3 = dt;
                        // Kind 0 shots move up 25 position units per ms, keep their old position
                        // in [2] for the hit test, and are dropped above 40000, the top of the
                        // field; a 100 ms step moves 2500, half a tile. Removing a shot moves the
                        // last live shot into index i, which this loop then reaches only on the
                        // next step.
                        for (int i = 0; i < shotCount; i++) {
                            int shot = shotOrder[i];
                            int[] shotRow = shotData[shot];
                            switch (shotRow[3]) {
                                case 0:
                                    shotRow[2] = shotRow[1];
                                    shotRow[1] += dt3 * 25000 / 1000;
                                    if (shotRow[1] > 40000) {
                                        removeShot(shot);
                                    }
                                    break;
                            }
                        }
                        shotSprites[0].advance(dt3);
                        int dt4 = dt;
                        // A tower with health below zero is removed here, so hits landed by
                        // enemies later in this step take effect on the next one.
                        for (int i = 0; i < towerCount; i++) {
                            int tower = towerOrder[i];
                            int[] towerRow = towerData[tower];
                            switch (towerRow[3]) {
                                case TOWER_COOLDOWN_SPIN:
                                    if (towerRow[5] < 0) {
                                        removeTower(towerRow[0], towerRow[1]);
                                    } else {
                                        // Kind 0 earns 20 gold each time its timer passes a
                                        // threshold: 5500 ms for the tower first in towerOrder,
                                        // 4500 ms for the others. Subtracting the threshold
                                        // instead of zeroing keeps the overshoot for the next
                                        // round.
                                        towerRow[4] += dt4;
                                        if (i == 0) {
                                            if (towerRow[4] > 5000 + 500) {
                                                gold += 20;
                                                goldChanged = true;
                                                towerRow[4] -= 5000 + 500;
                                            }
                                        } else {
                                            if (towerRow[4] > 5000 - 500) {
                                                gold += 20;
                                                goldChanged = true;
                                                towerRow[4] -= 5000 - 500;
                                            }
                                        }
                                    }
                                    break;
                                // Kind 1 has no action here beyond blocking; it is removed only
                                // once its health drops below zero.
                                case TOWER_COOLDOWN_GOLD:
                                    if (towerRow[5] < 0) {
                                        removeTower(towerRow[0], towerRow[1]);
                                    }
                                    break;
                                case TOWER_COOLDOWN_SHOOT:
                                    if (towerRow[5] < 0) {
                                        removeTower(towerRow[0], towerRow[1]);
                                    } else if (towerRow[4] > 0) {
                                        towerRow[4] -= dt4;
                                    } else {
                                        // Kind 2 fires once its reload [4] has run down: each
                                        // enemy in its lane between its own position and 15000
                                        // above, three tiles ahead, adds 900 ms of reload and,
                                        // while shot slots remain, a shot starting at the tower.
                                        for (int k = 0; k < enemyCount; k++) {
                                            int enemy = enemyOrder[k];
                                            if (enemyData[enemy][0] == towerRow[0]
                                                    && enemyData[enemy][1] >= towerRow[2]
                                                    && enemyData[enemy][1] <= towerRow[2] + 15000) {
                                                towerRow[4] += 900;
                                                int shotLane = towerRow[0];
                                                int shotY = towerRow[2];
                                                int shotX = shotLane;
                                                if (shotCount < maxShots) {
                                                    int newShot = shotOrder[shotCount++];
                                                    shotData[newShot] = new int[4];
                                                    shotData[newShot][0] = shotX;
                                                    shotData[newShot][1] = shotY;
                                                    shotData[newShot][2] = shotY;
                                                    shotData[newShot][3] = 0;
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        int dt5 = dt;
                        for (int i = 0; i < enemyCount; i++) {
                            int enemy = enemyOrder[i];
                            int[] enemyRow = enemyData[enemy];
                            // An enemy whose health fell below zero is removed and scored at the
                            // start of its next step.
                            switch (enemyRow[2]) {
                                case 0:
                                    if (enemyRow[3] < 0) {
                                        removeEnemy(enemy);
                                        score++;
                                    } else {
                                        // Speed is one position unit per ms, so an enemy crosses a
                                        // 5000-unit tile in 5 s. The move is applied first and
                                        // undone below if the row it lands in holds a tower.
                                        int move = 1000 * dt5 / 1000;
                                        enemyRow[1] -= move;
                                        int lane;
                                        // The row comes from the enemy's pixel offset; clamping
                                        // covers positions past either end, e.g. -2500 gives pixel
                                        // 204, row 8, clamped to 7.
                                        if ((lane = laneScreenY(enemyRow[1]) / TILE_H) < 0) {
                                            lane = 0;
                                        } else if (lane >= FIELD_H) {
                                            lane = FIELD_H - 1;
                                        }
                                        byte cell;
                                        if ((cell = cellGrid[enemyRow[0]][lane]) >= 0) {
                                            enemyRow[1] += move;
                                            // A blocked enemy hits the tower for 150 health at
                                            // once and then every 1000 ms; a kind 0 tower goes
                                            // 200, 50, -100 and is removed in the next step.
                                            // Moving off a tower resets the wait to 0, so the next
                                            // contact hits at once.
                                            if (enemyRow[5] > 0) {
                                                enemyRow[5] -= dt5;
                                            } else {
                                                towerData[cell][5] -= 150;
                                                enemyRow[5] += 1000;
                                            }
                                        } else {
                                            enemyRow[5] = 0;
                                        }
                                        // Below -2500, half a tile past the bottom, the first
                                        // enemy in a lane with its wall intact breaks that wall,
                                        // is removed and still scores; once the wall is broken, an
                                        // enemy reaching -7500 ends the game. The break leaves the
                                        // switch so the removed enemy skips the shot checks.
                                        if (enemyRow[1] < -2500) {
                                            if (!laneBlocked[enemyRow[0]]) {
                                                laneBlocked[enemyRow[0]] = true;
                                                removeEnemy(enemy);
                                                score++;
                                                break;
                                            } else if (enemyRow[1] < -7500) {
                                                showMenu(3);
                                            }
                                        }
                                        // A shot hits if it lies within the enemy's 5000-unit span
                                        // or passed its position during the last step ([2] at or
                                        // below it, [1] at or above), costing the enemy 175 health
                                        // and removing the shot. A 2000-health enemy drops below
                                        // zero on the 12th hit.
                                        for (int k = 0; k < shotCount; k++) {
                                            int shot = shotOrder[k];
                                            if (shotData[shot][0] == enemyRow[0]
                                                    && (shotData[shot][1] >= enemyRow[1]
                                                            && shotData[shot][1] <= enemyRow[1] + 5000
                                                            || shotData[shot][2] <= enemyRow[1]
                                                                    && shotData[shot][1] >= enemyRow[1])) {
                                                enemyRow[3] -= 175;
                                                removeShot(shot);
                                            }
                                        }
                                    }
                                    break;
                            }
                        }
                        enemySprites[0].advance(dt5);
                        elapsedTime += dt;
                        if ((spawnTimer -= dt) < 0) {
                            if (elapsedTime > 1200000) {
                                elapsedTime = 1200000;
                            }
                            // The interval shrinks linearly with playing time: 10000 ms at the
                            // start, 5000 ms after 600000 ms, 0 at the 1200000 cap. The product is
                            // taken in long because -10000 * 1200000 overflows int.
                            spawnTimer = 10000 + (int) (-10000L * elapsedTime / 1200000L);
                            int lane;
                            // pick a lane different from the previous one using a linear congruential generator
                            for (lane = lastLane; lane == lastLane; lane = Math.abs((int) ((randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL) >>> 16)) % FIELD_W) {
                                // The loop body runs before each draw, so a zero seed is replaced
                                // by the clock time before the first lane is drawn.
                                if (randomSeed == 0) {
                                    randomSeed = System.currentTimeMillis();
                                }
                            }
                            lastLane = lane;
                            int enemyY = 40000;
                            int enemyLane = lane;
                            if (enemyCount < maxEnemies) {
                                int newEnemy = enemyOrder[enemyCount++];
                                enemyData[newEnemy] = new int[6];
                                enemyData[newEnemy][0] = enemyLane;
                                enemyData[newEnemy][1] = enemyY;
                                enemyData[newEnemy][2] = 0;
                                // New enemies start at 40000, the top of the field, with health
                                // rising from 2000 to 34000 as difficulty reaches its cap, e.g.
                                // 18000 at 750000 ms. The long cast keeps 1500000 * 32000 from
                                // overflowing int.
                                enemyData[newEnemy][3] = enemyData[newEnemy][4] = 2000 + (int) ((long) difficulty * 32000 / 1500000);
                            }
                        }
                    }
                    int dt6 = dt;
                    if (phase == PHASE_BUILD) {
                        // Slot cooldowns run only in the build phase, so they pause while a kind
                        // is being chosen; reaching zero forces a panel repaint so the slot shows
                        // as ready.
                        for (int i = 0; i < slotCooldowns.length; i++) {
                            if (slotCooldowns[i] > 0) {
                                slotCooldowns[i] -= dt6;
                                if (slotCooldowns[i] <= 0) {
                                    slotCooldowns[i] = 0;
                                    lastPanelY = -1;
                                }
                            }
                        }
                    }
                    hintTimer -= dt6;
                    if (hintTimer < 0) {
                        hintTimer = 600;
                    }
                    hudSprites[1].advance(dt6);
                    // The shown gold counts up by 3 or down by 5 per step until it matches gold,
                    // repainting the panel each time it changes.
                    if (displayedGold < gold) {
                        displayedGold += 3;
                        if (displayedGold > gold) {
                            displayedGold = gold;
                            lastPanelY = -1;
                        }
                        lastPanelY = -1;
                    } else if (displayedGold > gold) {
                        displayedGold -= 5;
                        if (displayedGold < gold) {
                            displayedGold = gold;
                        }
                        lastPanelY = -1;
                    }
                    if (goldAnimating) {
                        if (goldBadge.isFinished()) {
                            goldAnimating = false;
                        } else {
                            goldBadge.advance(dt6);
                        }
                    }
                    // A gold change restarts the gold badge animation; the score badge instead
                    // runs to its end before the new score is shown and the badge restarts.
                    if (goldChanged) {
                        goldChanged = false;
                        goldBadge.play(0, 1, false);
                        goldAnimating = true;
                    }
                    if (displayedScore != score) {
                        if (scoreBadge.isFinished()) {
                            displayedScore = score;
                            scoreBadge.play(0, 1, false);
                        } else {
                            scoreBadge.advance(dt6);
                        }
                        lastPanelY = -1;
                    }
                    // The panel eases to the raised base position while a kind is chosen and one
                    // font height lower otherwise, halving the gap each step with at least 1
                    // pixel; a 16-pixel gap closes as 8, 4, 2, 1, 1.
                    if (phase == PHASE_FIELD) {
                        panelTargetY = panelBaseY;
                    } else {
                        panelTargetY = panelBaseY + GameScreen.getFontHeight();
                    }
                    if (panelY < panelTargetY) {
                        int panelStep = (panelTargetY - panelY) / 2;
                        panelY += panelStep == 0 ? 1 : panelStep;
                    } else if (panelY > panelTargetY) {
                        int panelStep = (panelY - panelTargetY) / 2;
                        panelY -= panelStep == 0 ? 1 : panelStep;
                    }
                    laneMarker.advance(dt);
                    // Difficulty grows only with playing time outside menus and stops at 1500000
                    // ms, 25 minutes.
                    difficulty += dt;
                    if (difficulty > 1500000) {
                        difficulty = 1500000;
                    }
                }
                break;
        }
        return 0;
    }

    /**
     * Draws the field, its contents and the HUD panel back to front, then any menu on top. Field
     * drawing is clipped above panelY so it never paints over the panel area.
     */
    public final void paint(Graphics graphics) {
        if (state != -1) {
            if (menu != null) {
                // While a menu is open panelY is pushed to the screen bottom so the field fills
                // the screen; after the menu closes the world step eases it back.
                panelY = GameScreen.getScreenHeight();
            }
            // Each tile sprite is rendered once into a 32 by 24 image on the first paint, and
            // later paints only blit those images.
            if (tileImages == null) {
                tileImages = new Image[tileSprites.length];
                for (int i = 0; i < tileImages.length; i++) {
                    tileImages[i] = Image.createImage(TILE_W, TILE_H);
                    Graphics tileGfx = tileImages[i].getGraphics();
                    tileSprites[i].draw(tileGfx, 0, 0);
                }
            } 
            int screenWidth = GameScreen.getScreenWidth();
            int screenHeight = GameScreen.getScreenHeight();
            graphics.setClip(0, 0, screenWidth, panelY);
            int rowStartX;
            int startX = rowStartX = -TILE_W + originX;
            int rowY;
            // -TILE_W * 3 / 2 is -48, two tile heights, so the border row and edge row sit
            // directly above field row 0.
            if ((rowY = -TILE_W * 3 / 2 + originY - scrollY) > -TILE_H && rowY < panelY) {
                for (int i = 0; i < FIELD_W + 2; i++) {
                    graphics.drawImage(tileImages[2], startX, rowY, Graphics.TOP | Graphics.LEFT);
                    startX += TILE_W;
                }
            }
            int x = rowStartX;
            rowY += TILE_H;
            if (rowY > -TILE_H && rowY < panelY) {
                graphics.drawImage(tileImages[2], x, rowY, Graphics.TOP | Graphics.LEFT);
                x += TILE_W;
                for (int i = 0; i < FIELD_W; i++) {
                    graphics.drawImage(tileImages[4], x, rowY, Graphics.TOP | Graphics.LEFT);
                    x += TILE_W;
                }
                graphics.drawImage(tileImages[2], x, rowY, Graphics.TOP | Graphics.LEFT);
            }
            rowY += TILE_H;
            // Field rows alternate tiles 0 and 1 by (c + r) & 1, since + binds before &, so cell
            // (2,3) uses tile 1 and cell (2,2) tile 0.
            for (int r = 0; r < FIELD_H; r++) {
                if (rowY > -TILE_H && rowY < panelY) {
                    int cx = rowStartX;
                    graphics.drawImage(tileImages[3], cx, rowY, Graphics.TOP | Graphics.LEFT);
                    cx += TILE_W;
                    for (int c = 0; c < FIELD_W; c++) {
                        graphics.drawImage(tileImages[c + r & 1], cx, rowY, Graphics.TOP | Graphics.LEFT);
                        cx += TILE_W;
                    }
                    graphics.drawImage(tileImages[5], cx, rowY, Graphics.TOP | Graphics.LEFT);
                }
                rowY += TILE_H;
            }
            // 192 = TILE_W * 6 is also FIELD_H * TILE_H, the field's pixel height, so this row
            // sits just below field row 7; the rows after it fill the rest down to panelY with
            // border tiles.
            int wallY = TILE_W * 6 + originY - scrollY;
            int wallX = rowStartX;
            if (wallY > -TILE_H && wallY < panelY) {
                graphics.drawImage(tileImages[2], wallX, wallY, Graphics.TOP | Graphics.LEFT);
                wallX += TILE_W;
                for (int i = 0; i < FIELD_W; i++) {
                    graphics.drawImage(tileImages[6], wallX, wallY, Graphics.TOP | Graphics.LEFT);
                    wallX += TILE_W;
                }
                graphics.drawImage(tileImages[2], wallX, wallY, Graphics.TOP | Graphics.LEFT);
            }
            wallY += TILE_H;
            for (; wallY < panelY; wallY += TILE_H) {
                int bx = rowStartX;
                for (int i = 0; i < FIELD_W + 2; i++) {
                    graphics.drawImage(tileImages[2], bx, wallY, Graphics.TOP | Graphics.LEFT);
                    bx += TILE_W;
                }
            }
            // Wall pieces of broken lanes go behind the actors; intact pieces are drawn after
            // them, in front.
            drawLaneWalls(graphics, false);
            // Bubble sorts live tower ids by lane position [2] and enemy ids by position [1],
            // highest first, which is from the top of the screen down.
            int towerSortEnd = towerCount - 1;
            for (int i = 0; i < towerCount; i++) {
                for (int j = 0; j < towerSortEnd; j++) {
                    if (towerData[towerOrder[j]][2] < towerData[towerOrder[j + 1]][2]) {
                        int tmp = towerOrder[j + 1];
                        towerOrder[j + 1] = towerOrder[j];
                        towerOrder[j] = tmp;
                    }
                }
                towerSortEnd--;
            }
            int enemySortEnd = enemyCount - 1;
            for (int i = 0; i < enemyCount; i++) {
                for (int j = 0; j < enemySortEnd; j++) {
                    if (enemyData[enemyOrder[j]][1] < enemyData[enemyOrder[j + 1]][1]) {
                        int tmp = enemyOrder[j + 1];
                        enemyOrder[j + 1] = enemyOrder[j];
                        enemyOrder[j] = tmp;
                    }
                }
                enemySortEnd--;
            }
            int towerIdx = 0;
            int enemyIdx = 0;
            int drawTotal = towerCount + enemyCount;
            // Merges the two sorted lists so things higher on screen are drawn first and lower
            // ones overlap them; at equal positions the enemy is drawn before the tower.
            for (int i = 0; i < drawTotal; i++) {
                if (towerIdx < towerCount && enemyIdx < enemyCount) {
                    if (towerData[towerOrder[towerIdx]][2] > enemyData[enemyOrder[enemyIdx]][1]) {
                        drawTower(graphics, towerOrder[towerIdx++]);
                    } else {
                        drawEnemy(graphics, enemyOrder[enemyIdx++]);
                    }
                } else if (towerIdx < towerCount) {
                    drawTower(graphics, towerOrder[towerIdx++]);
                } else {
                    drawEnemy(graphics, enemyOrder[enemyIdx++]);
                }
            }
            for (int i = 0; i < shotCount; i++) {
                int shot = shotOrder[i];
                // Shots are drawn at the horizontal centre of their lane column.
                int shotPx = TILE_W * shotData[shot][0] + TILE_W / 2;
                int shotPy = laneScreenY(shotData[shot][1]);
                shotSprites[shotData[shot][3]].draw(graphics, shotPx + originX, shotPy + originY - scrollY);
            }
            drawLaneWalls(graphics, true);
            if (phase == PHASE_BUILD) {
                // In the build phase the cursor uses sprite 1 on a built cell, with a health bar
                // 70% of the cursor width under it, filled in proportion to the tower's health;
                // e.g. a kind 0 tower at 50 of 200 with a 20-pixel inner width fills 5 pixels.
                int cursorSprite = 0;
                if (cellGrid[cursorCol][cursorRow] >= 0) {
                    cursorSprite = 1;
                }
                int cursorX = cursorCol * TILE_W;
                int cursorY = cursorRow * TILE_H;
                cursorSprites[cursorSprite].draw(graphics, cursorX + originX + TILE_W / 2, cursorY + originY - scrollY);
                if (cursorSprite == 1) {
                    int barWidth = cursorSprites[1].getWidth() * 70 / 100;
                    int barValue = towerData[cellGrid[cursorCol][cursorRow]][5];
                    int barMax;
                    int barInner;
                    int barFill;
                    int barX;
                    int barY;
                    barMax = 200;
                    if (towerData[cellGrid[cursorCol][cursorRow]][3] == 1) {
                        barMax = 1500;
                    } else if (towerData[cellGrid[cursorCol][cursorRow]][3] == 2) {
                        barMax = 550;
                    }
                    barInner = barWidth - 2;
                    barFill = barValue * barInner / barMax;
                    barX = cursorX + originX + (TILE_W - barWidth >> 1);
                    barY = cursorY + originY - scrollY + cursorSprites[1].getHeight();
                    graphics.setColor(0xffffff);
                    graphics.fillRect(barX, barY, barWidth, 4);
                    graphics.setColor(0xff00);
                    graphics.fillRect(barX + 1, barY + 1, barFill, 2);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The HUD panel and the selection preview are drawn only while no menu is open.
            if (menu == null) {
                if (phase == PHASE_FIELD && hintTimer > 300) {
                    int hx = cursorCol * TILE_W;
                    int hy = cursorRow * TILE_H;
                    towerSprites[selectedSlot].draw(graphics, hx + originX, hy + originY - scrollY);
                }
                // The panel body is repainted only when it moved, the gold badge is animating, a
                // kind is being chosen, or a shown number is still catching up; the cooldown
                // strips further down are drawn on every frame.
                int needsAnim = lastPanelY == panelY && !goldAnimating && phase != PHASE_FIELD
                        && displayedGold == gold && displayedScore == score ? 0 : 1;
                lastPanelY = panelY;
                int iconW = hudIcons[0].getWidth();
                int rowTop = panelY + 2;
                // Five columns for three slots: gold in 0, slots in 1 to 3, score in 4, spread
                // evenly over the width minus half the panel height. E.g. width 240 and height 40
                // give colSpan 220, colStep 44 and centres 22, 66, 110, 154, 198.
                int slotsRow = slotCount + 2;
                int colSpan = panelWidth - (panelHeight >> 1);
                int colCount = slotsRow;
                int colStep;
                int colStart;
                int colRange;
                int[] colX;
                if (colCount <= 1) {
                    colX = new int[] { colSpan >> 1 };
                } else {
                    int[] colBuf = new int[colCount];
                    colStart = (colStep = colSpan / colCount) >> 1;
                    colRange = colSpan - colStep;
                    for (int i = 0; i < colCount; i++) {
                        colBuf[i] = colStart + i * colRange / (colCount - 1);
                    }
                    colX = colBuf;
                }
                int[] cols = colX;
                if (needsAnim != 0) {
                    graphics.setColor(26479);
                    // Between the raised and lowered positions the fill colour is blended by
                    // fshade, from 0 at the raised position up to 255 one font height lower; fdiv
                    // avoids dividing by a zero font height.
                    if (panelY <= panelBaseY + GameScreen.getFontHeight()) {
                        int fh = GameScreen.getFontHeight();
                        int fy = panelY - panelBaseY;
                        int fdiv = fh == 0 ? 10 : fh;
                        int fshade = fy * 255 / fdiv;
                        graphics.setColor((fshade * -140 >> 8 << 16) + (fshade * 88 >> 8 << 8)
                                + (fshade * -7 >> 8) + 9178998);
                    }
                    graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
                    graphics.setColor(0xffffff);
                    graphics.drawRect(panelX, panelY, panelWidth - 1, panelHeight - 1);
                    int restH;
                    // Whatever remains of the screen below the panel is cleared to black.
                    if ((restH = GameScreen.getScreenHeight() - (panelY + panelHeight)) > 0) {
                        graphics.setColor(0);
                        graphics.fillRect(panelX, panelY + panelHeight, panelWidth, restH);
                    }
                    int iconOff = (hudIcons[0].getWidth() >> 1) + 3;
                    int textY;
                    int textY2 = (textY = panelY + 5 - 3) + hudSprites[0].getHeight() + 3;
                    for (int i = 0; i < slotCount; i++) {
                        // Frame 1 greys a slot that is cooling down or costs more than the gold on
                        // hand.
                        hudIcons[i].setFrame(slotCooldowns[i] != 0 || gold < buildCost[i] ? 1 : 0);
                        hudIcons[i].draw(graphics, panelX + cols[i + 1] - iconOff, textY);
                        drawNumber(graphics, buildCost[i], panelX + cols[i + 1], textY2);
                    }
                    if (phase == PHASE_FIELD) {
                        hudSprites[1].draw(graphics, panelX + cols[selectedSlot + 1] - iconOff, textY);
                    }
                    goldBadge.draw(graphics, panelX + cols[0] - iconOff, textY);
                    drawNumber(graphics, displayedGold, panelX + cols[0], textY2);
                    scoreBadge.draw(graphics, scoreBadge.getOriginX() + panelX + cols[slotCount + 1] - iconOff, scoreBadge.getOriginY()
                            + textY);
                    drawNumber(graphics, displayedScore, panelX + cols[slotCount + 1], textY2);
                } 
                // Cooldown strip over each slot: green when ready, otherwise red with a yellow
                // part that grows as the cooldown runs out; e.g. a 20-pixel icon with 3500 of 7000
                // ms left shows 10 yellow pixels.
                for (int i = 0; i < slotCount; i++) {
                    if (slotCooldowns[i] == 0) {
                        graphics.setColor(0xff00);
                        graphics.fillRect(cols[i + 1] - (iconW >> 1), rowTop, iconW, 2);
                    } else {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(cols[i + 1] - (iconW >> 1), rowTop, iconW, 2);
                        graphics.setColor(0xffff00);
                        graphics.fillRect(cols[i + 1] - (iconW >> 1), rowTop, iconW - slotCooldowns[i] * iconW
                                / cooldownMax[i], 2);
                    }
                }
            }
            // Marks each lane holding a live enemy at a fixed spot near the top of the field, not
            // shifted by scrollY.
            for (int i = 0; i < laneHighlight.length; i++) {
                laneHighlight[i] = false;
            }
            for (int i = 0; i < enemyCount; i++) {
                int enemy = enemyOrder[i];
                laneHighlight[enemyData[enemy][0]] = true;
            }
            for (int i = 0; i < laneHighlight.length; i++) {
                if (laneHighlight[i]) {
                    laneMarker.draw(graphics, TILE_W * i + TILE_W / 2 + originX, TILE_H * 0 + originY + TILE_H / 3);
                }
            }
        }
        if (menu != null) {
            menu.paint(graphics);
        } 
    }

    /**
     * An open menu receives every key. Otherwise type 0 sets the key's bit and acts on it, type 1
     * clears the bit, and type 3 stores the raw key for update.
     */
    public final void keyEvent(int key, int type) {
        if (menu != null) {
            menu.handleKey(key, type);
            return;
        }
        if (type == 0 || type == 1) {
            int mappedKey = GameScreen.mapKey(key);
            int mask = 0;
            // keyMask holds bits 1, 2, 4, 8 and 16 for keys 4, 6, 2, 8 and 5.
            switch (mappedKey) {
                case Canvas.KEY_NUM4:
                    mask = 1;
                    break;
                case Canvas.KEY_NUM6:
                    mask = 2;
                    break;
                case Canvas.KEY_NUM2:
                    mask = 4;
                    break;
                case Canvas.KEY_NUM8:
                    mask = 8;
                    break;
                case Canvas.KEY_NUM5:
                    mask = 16;
                    break;
                default:
                    break;
            }
            if (type != 0) {
                keyMask &= ~mask;
            } else {
                keyMask |= mask;
                // The literals 50, 52, 53, 54 and 56 equal Canvas.KEY_NUM2, 4, 5, 6 and 8. While a
                // kind is chosen, 4 and 6 change the kind within 0..slotCount-1 and restart the
                // preview blink, and 5 queues a build for update.
                if (state == 1) {
                    if (phase == PHASE_FIELD) {
                        if (mappedKey == 52 && selectedSlot > 0) {
                            selectedSlot--;
                            hintTimer = 600;
                            return;
                        }
                        if (mappedKey == 54 && selectedSlot < slotCount - 1) {
                            selectedSlot++;
                            hintTimer = 600;
                            return;
                        }
                        if (mappedKey == 53) {
                            pendingKey = 0;
                            return;
                        }
                    } else if (phase == PHASE_BUILD) {
                        // Build phase: 4 and 6 move the column and 2 and 8 the row, each stopping
                        // at the field edge; 5 queues a confirm, which update turns into kind
                        // selection or the sell menu.
                        if (mappedKey == 52 && cursorCol > 0) {
                            cursorCol--;
                        } else if (mappedKey == 54 && cursorCol < FIELD_W - 1) {
                            cursorCol++;
                        }
                        if (mappedKey == 50 && cursorRow > 0) {
                            cursorRow--;
                        } else {
                            if (mappedKey == 56 && cursorRow < FIELD_H - 1) {
                                cursorRow++;
                            } else {
                                if (mappedKey == 53) {
                                    pendingKey = 0;
                                }
                            }
                        }
                    }
                }
            }
        } else if (type == 3) {
            pendingKey = key;
        }
    }

    /**
     * Drops any queued command and held-key bits so input from before a state change or resume is
     * not replayed.
     */
    private void resetInput() {
        pendingKey = -1;
        keyMask = 0;
    }

    /**
     * Soft keys: none unless playing; with a menu open, the menu restores its own; the build phase
     * shows key 9, and kind selection keys 5 and 0.
     */
    private void setSoftKeys() {
        GameScreen.clearSoftKeys();
        switch (state) {
            case 1:
                if (menu != null) {
                    menu.resetState();
                }
                else if(phase == PHASE_BUILD) {
                    GameScreen.setSoftKey(9, 0);
                } 
                else if(phase == PHASE_FIELD) {
                    GameScreen.setSoftKey(5, 0);
                    GameScreen.setSoftKey(0, 0);
                    break;
                }
                break;
        }
    }

    /**
     * Clears held keys, refreshes soft keys, forces a full panel repaint and resets
     * MainMidlet.gameState.
     */
    public final void resume() {
        resetInput();
        needsRefresh = true;
        MainMidlet.gameState.reset();
        lastPanelY = -1;
    }

    /**
     * Puts the world in the unbuilt state and schedules setup, which the next update performs.
     */
    private void startGame() {
        nextState = -1;
        state = -1;
        needsRefresh = true;
        nextState = 0;
    }

    public final void restart() {
        clearLevel();
        startGame();
    }

    /**
     * Drops pool data and the grid; the order arrays and sprites stay, and setup replaces the
     * arrays anyway.
     */
    private void clearLevel() {
        towerCount = 0;
        towerData = null;
        enemyCount = 0;
        enemyData = null;
        shotCount = 0;
        shotData = null;
        cellGrid = null;
        nextState = -1;
        state = -1;
    }

    /**
     * Draws one wall piece per column from -1 to FIELD_W, seven in all, along the row at pixel
     * 192. Broken lanes use frame 4 in the back pass; other columns use frame 0, or 3 with a
     * broken left neighbour, 2 with a broken right one, 1 with both, in the front pass. The two
     * outer columns always use frame 0.
     */
    private void drawLaneWalls(Graphics graphics, boolean front) {
        int wallY = TILE_W * 6 + originY - scrollY;
        int i;
        int wallX = -TILE_W + originX;
        for (i = -1; i <= laneBlocked.length; i++) {
            int type = 0;
            if (i >= 0 && i < laneBlocked.length) {
                type = 4;
                if (i >= 0 && i < laneBlocked.length && !laneBlocked[i]) {
                    type = 0;
                    if (i > 0 && laneBlocked[i - 1]) {
                        type = 3;
                    }
                    if (i < laneBlocked.length - 1 && laneBlocked[i + 1]) {
                        if (type == 0) {
                            type = 2;
                        } else {
                            type = 1;
                        }
                    }
                }
            }
            if (!front && type == 4 || front && type != 4) {
                wallSprite.setFrame(type);
                wallSprite.draw(graphics, wallX, wallY);
            }
            wallX += TILE_W;
        }
    }

    /**
     * Frees the tower in cell (col,row): its id swaps with the last live id and lands just past
     * the live part, so the next build reuses it. It also ends kind selection and refreshes the
     * soft keys.
     */
    private void removeTower(int col, int row) {
        byte cell = cellGrid[col][row];
        for (int i = 0; i < towerCount; i++) {
            if (towerOrder[i] == cell) {
                towerOrder[i] = towerOrder[--towerCount];
                towerOrder[towerCount] = cell;
                towerData[cell] = null;
                break;
            }
        }
        cellGrid[col][row] = -1;
        phase = PHASE_BUILD;
        needsRefresh = true;
    }

    /**
     * Towers are drawn at their cell's top-left corner, offset by the origin and the scroll.
     */
    private void drawTower(Graphics graphics, int tower) {
        int x = towerData[tower][0] * TILE_W;
        int y = towerData[tower][1] * TILE_H;
        towerSprites[towerData[tower][3]].draw(graphics, x + originX, y + originY - scrollY);
    }

    /**
     * Same swap-with-last release as removeTower; an id that is not live leaves the pool
     * untouched.
     */
    private void removeEnemy(int enemy) {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyOrder[i] == enemy) {
                enemyOrder[i] = enemyOrder[--enemyCount];
                enemyOrder[enemyCount] = enemy;
                enemyData[enemy] = null;
                return;
            }
        }
    }

    /**
     * Draws the enemy one tile (24 pixels) above its position's pixel row, with a health bar above
     * the sprite: a 24 by 4 white box with up to 22 pixels of red. E.g. 1300 of 2000 health fills
     * 14 pixels; any health left shows at least 1 pixel.
     */
    private void drawEnemy(Graphics graphics, int enemy) {
        int x = enemyData[enemy][0] * TILE_W;
        int laneY = laneScreenY(enemyData[enemy][1]);
        int px = x + originX;
        int py = laneY + originY - scrollY - 24;
        enemySprites[enemyData[enemy][2]].draw(graphics, px, py);
        px += 5;
        int barY = py - enemySprites[enemyData[enemy][2]].getOriginY() - 3;
        graphics.setColor(0xffffff);
        graphics.fillRect(px - 1, barY - 1, 24, 4);
        graphics.setColor(0xff0000);
        int hp = enemyData[enemy][3];
        int maxHp = enemyData[enemy][4];
        int barW = hp * 22 / maxHp;
        graphics.fillRect(px, barY, barW > 0 ? barW : 1, 2);
    }

    /**
     * Same swap-with-last release as removeTower, used when a shot hits or leaves the field.
     */
    private void removeShot(int shot) {
        for (int i = 0; i < shotCount; i++) {
            if (shotOrder[i] == shot) {
                shotOrder[i] = shotOrder[--shotCount];
                shotOrder[shotCount] = shot;
                shotData[shot] = null;
                return;
            }
        }
    }

    // maps a field position (0..40000, bottom to top) to a pixel offset from the field top
    private static int laneScreenY(int pos) {
        // E.g. 40000 gives 0, 5000 gives 168, the top of row 7, and 0 gives 192, the field's
        // bottom edge.
        return TILE_H * FIELD_H - pos * (TILE_H * FIELD_H) / 40000;
    }

    /**
     * Builds a one-item ItemList, centred and sized to 90% of the screen width and of the height
     * left after two font heights, and opens it. Type 0 opens when gold is short, 1 during a
     * cooldown, 2 to sell a built tower, 3 at game over, 4 at the start; types 2 and 3 get soft
     * keys 2 and 7, the rest soft key 1.
     */
    private void showMenu(int type) {
        String m3 = null;
        String m4 = null;
        menuType = type;
        switch (menuType) {
            case 0:
                m3 = GameScreen.getText(95);
                m4 = GameScreen.getText(76);
                break;
            case 1:
                m3 = GameScreen.getText(95);
                m4 = GameScreen.getText(77);
                break;
            case 3:
                // A new best is recorded before the game-over text is formatted, so the message
                // shows it.
                if (highScore < score) {
                    highScore = score;
                }
                m3 = GameScreen.getText(104);
                m4 = GameScreen.formatString(GameScreen.getText(105), new String[]{"" + score, "" + highScore});
                break;
            case 2:
                m3 = GameScreen.getText(86);
                int cell = cellGrid[cursorCol][cursorRow];
                m4 = GameScreen.formatString(GameScreen.getText(73), new String[]{"" + tickIncome[towerData[cell][3]]});
                break;
            case 4:
                m4 = GameScreen.getText(106);
                break;
        }
        menu = new ItemList();
        menu.setupItems(1, 1, 3);
        menu.setStyle(3);
        menu.setTitle(m3, null, 1);
        menu.setItem(0, 1, m4, 0);
        int contentH = GameScreen.getScreenHeight() - (GameScreen.getFontHeight() << 1);
        int menuW = GameScreen.getScreenWidth() * 9 / 10;
        int menuH = contentH * 9 / 10;
        menu.layoutWithOffset(GameScreen.getScreenWidth() - menuW >> 1, GameScreen.getScreenHeight() - menuH >> 1,
                menuW, menuH);
        switch (menuType) {
            case 2:
            case 3:
                menu.softKeyIndices[0] = 2;
                menu.softKeyIndices[1] = 7;
                break;
            default:
                menu.softKeyIndices[0] = 1;
                break;
        }
        needsRefresh = true;
        menuActive = true;
    }

    /**
     * Draws value centred on x: it first sums the digit widths, then draws each digit from the
     * most significant. E.g. 305 has three characters, so powersOfTen[2], [1] and [0] give the
     * digits 3, 0 and 5.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        int digits = ("" + value).length(), totalWidth = 0;
        for (int i = digits - 1; i >= 0; i--) {
            totalWidth += digitWidths[value / powersOfTen[i] % 10];
        }
        int px = x - (totalWidth >> 1);
        px++;
        for (int i = digits - 1; i >= 0; i--) {
            int digit = value / powersOfTen[i] % 10;
            digitFont.setFrame(digit);
            digitFont.draw(graphics, px, y);
            px += digitWidths[digit];
        }
    }
}
