/*
 * Runs a falling-block matching game on a 96-cell board of 12 rows by 8 columns, and also runs the
 * loop that moves the program between its loading, splash, menu and play phases. All of its state
 * is static. Each play frame in runGameLoop calls handleInput, then updateGame, then repaints
 * through paintFrame, which picks a drawing method from drawMode and state. updateGame moves the
 * falling group, advances each cell's animation state and ends in resolveMatches. There the three
 * run finders pass each run to onRunMatched, which scores it and marks cells in cellState for
 * their next animation. Some cell animations are timed by drawing, because drawPieceArray advances
 * the tick that updateGame reads. startLevel must run before any frame, since releaseResources
 * drops the board arrays and only buildBoard allocates them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the class holds one game at a time and every method reads and writes
 * the shared fields below.
 */
public final class ComboGame {
    /**
     * When set, matches grant extra time only while fewer than two runs of four or more have been
     * counted, and a mode 0 level above 5 opens on the game over panel.
     */
    public static boolean hardMode = false;
    /**
     * Gap between the right edge of each sidebar number and the 176-pixel screen width; numbers
     * are drawn right-aligned at 176 - rightMargin - width.
     */
    private static int rightMargin;
    static int shadowIndex;
    /**
     * Flame frame shared by every blaster drawn this frame; drawBoardCells cycles it through 0 to
     * 4.
     */
    static byte animFrame;
    static int spriteIndex;
    public static boolean gameActive;
    /**
     * Set while a column blast runs. computeDropLimit then ignores the stack in the falling
     * group's column. updateGame clears it each frame after the limit is computed, and a
     * column-blast cell that is still moving sets it again.
     */
    public static boolean dropBlocked;
    /**
     * True while flyingCells still holds pieces in the air; while it is set, computeDropLimit also
     * ignores column stacks.
     */
    public static boolean hasFlyingCells;
    /**
     * Progress flags for the two steps of the level-over sweep in paintBoard: first the board is
     * filled with kind 1000, then it is sunk.
     */
    static boolean bottomRowsDone;
    static boolean topRowsDone;
    /**
     * Set by holding a down key on a settled board. The group then falls 16 pixels per frame and
     * skips its waits, until it lands.
     */
    public static boolean fastDrop;
    /**
     * Set by the select key on the intro panel. drawLevelIntro then slides the panel down and
     * starts play once it has left the screen.
     */
    static boolean closingPanel;
    public static boolean levelOver;
    /**
     * Chooses the intro panel that introduces a new special piece, instead of the plain mode text;
     * setupLevelRules sets it for each level.
     */
    public static boolean showPanel;
    public static boolean darkMode = false;
    public static boolean paused;
    public static boolean drawEnabled;
    /**
     * Keeps the inner menu or play loop of runGameLoop running; clearing it returns control to the
     * phase switch.
     */
    public static boolean loopRunning;
    /**
     * Guards drawStats so the end-of-level bonus is added once per level; setupLevelRules clears
     * it.
     */
    private static boolean bonusApplied;
    /**
     * Starts the best-score banner in paintBoard; onRunMatched sets it when isBestScore passes.
     */
    public static boolean showBanner;
    public static boolean levelRewarded;
    /**
     * Set once the mode 2 score target of the level is met, so the token is granted only once.
     */
    public static boolean targetReached;
    /**
     * Scroll arrows of the intro panel; drawLevelIntro recomputes both flags each frame, and
     * handleInput scrolls only in an allowed direction.
     */
    public static boolean canScrollDown;
    public static boolean canScrollUp;
    /**
     * Indexed by comboLevel. Entries below 3 are not shown, because addComboBonus only pays from
     * the third run of a chain.
     */
    private static String[] comboMessages;
    private static int[] comboScores;
    private static GameCanvas canvas;
    /**
     * Preview group of three pieces at x 140; createFallingPieces promotes it to the falling group
     * and rolls a new one.
     */
    private static int[][] nextPieces;
    /**
     * Group in play, with index 0 as the bottom piece. Its [4] holds the next row target and its
     * [5] the drop limit.
     */
    private static int[][] fallingPieces;
    /**
     * Engine.texts index of the intro panel's second line for each mode 0 level, indexed by level
     * - 1. The entry is -1 at levels 1, 6, 11, 15, 16 and 20, where setupLevelRules hides that
     * panel.
     */
    private static int[] levelIconIds;
    /**
     * spriteTable row pictured on the new-piece panel of each mode 0 level, indexed by level - 1.
     */
    private static int[] levelSpriteIds;
    public static Image backgroundImage;
    public static Image splashImage;
    public static Image loadingImage;
    public static Image titleImage;
    public static Image snowImage;
    // per cell: [0] x, [1] y, [9] kind, [10] animation state
    private static int[][] cells;
    /**
     * Floating text positions as {x, y}. A y of 0 marks the slot free, and drawMessages lifts each
     * busy slot 8 pixels per frame.
     */
    private static int[][] messageSlots;
    private static String[] messageTexts;
    public static byte pieceCount;
    /**
     * Ten scores, highest first. Mode 0 uses highScores and mode 1 timedHighScores.
     */
    public static int[] highScores;
    public static int[] timedHighScores;
    /**
     * Groups created since the last special piece. When it passes spawnThreshold, the next piece
     * created goes through chooseSpecialType and the count restarts.
     */
    public static byte spawnCounter;
    public static byte clearedCount;
    /**
     * Pending effect for each cell, set while runs are scanned: 1 to 3 for the run direction, 4
     * colour blast, 5 column blast, 6 row blast, 7 artifact set. resolveMatches turns each into an
     * animation state and zeroes it.
     */
    private static byte[] cellState;
    /**
     * Stage within a mode 2 level; it rises each time goalCount runs out.
     */
    public static byte stageNumber;
    private static final int[] scoreGoals;  // goal in stage
    /**
     * Mode 2 score targets reached. paintBoard draws one filled icon per token over five empty
     * slots.
     */
    public static byte tokenCount;
    /**
     * Completed artifact sets, raised by checkSpecialCombo and loaded from Engine's saved records
     * when the menu starts.
     */
    public static byte artifactCount;
    static byte specialFrame;
    static byte specialTick;
    /**
     * Reward panel position. Its y starts at -160 and drawRewardPanel slides it down to 16.
     */
    public static int rewardX;
    public static int rewardY;
    /**
     * Reward counts for difficulties 1 to 4, each capped at 3, raised on mode 0 levels 5, 10 and
     * 15.
     */
    public static byte unlockStage1;
    public static byte unlockStage3;
    public static byte unlockStage4;
    public static byte unlockStage2;
    /**
     * Runs scored in the current chain, capped at 10. It drops to 0 when a new group spawns and
     * that pass marks nothing.
     */
    static int comboLevel;
    private static byte sparkFrame;
    private static byte sparkTick;
    /**
     * Cells still to clear. Each cell that leaves the board lowers it; reaching 0 ends a mode 0
     * level, or advances a timed level or stage.
     */
    private static short goalCount;
    /**
     * Points still needed for the mode 2 target, worked out in onRunMatched as scoreGoals[level -
     * 1] minus score.
     */
    static int scoreToGoal;
    /**
     * Pixel x of the falling group's column. New groups spawn here and the landing marker is drawn
     * here.
     */
    public static int columnX;
    /**
     * y of the landing marker: the bottom piece's drop limit, clamped to 176.
     */
    public static int ghostY;
    private static byte flameFrame;
    private static byte flameTick;
    /**
     * Higher values raise the drop speed and the starting stack height (columnCount = 3 +
     * difficulty); at 4, setupLevelRules also enlarges goals.
     */
    public static byte difficulty;
    static int fillIndex2;
    /**
     * Pixels the falling group moves per frame between row steps.
     */
    public static byte dropSpeed;
    /**
     * Only dropSteps[3], 16 pixels, is read; it is the per-frame move during a fast drop.
     */
    private static final byte[] dropSteps;
    static int fillIndex1;
    public static int fiveMatchCount;
    /**
     * Counter cycled 0 to 4 by drawSidebar.
     */
    public static byte blinkTick;
    /**
     * Board index of the plain piece playing its idle flash, or -1 when none. updateGame picks it
     * and drawPiece resets it after four frames.
     */
    public static byte flashCell;
    static byte flashTick;
    static byte flashFrame;
    public static int fourMatchCount;
    /**
     * Empty cells when a mode 0 level ended; drawStats pays 10 points for each.
     */
    public static byte emptyCellCount;
    private static int emptyCellsBonus;
    /**
     * Total time spent paused. resumeGame adds each pause to it unless it holds -1.
     */
    public static long pausedMillis;
    public static int gameOverX;
    /**
     * Play screen: 0 playing, 1 level intro, 2 results, 3 paused view, 6 reward panel, 7 game over
     * panel.
     */
    public static byte state;
    /**
     * Phase that runGameLoop enters next: 0 loading, 1 splash, 2 menu, 3 play, 4 game over text, 6
     * and 7 still-image screens.
     */
    public static int nextPhase;
    public static byte level;
    private static int levelBonus;
    /**
     * Cells to clear for mode 0 levels 1 to 20, indexed by level - 1; difficulty 4 adds 50.
     */
    private static final short[] levelGoals;
    public static int timeLeft;
    /**
     * Wall-clock time at which timeLeft next drops by one second.
     */
    public static long tickDeadline;
    /**
     * Width in pixels of the revealed part of the loading bar.
     */
    public static int loadProgress;
    /**
     * Upper argument to Engine.random when plain piece kinds are rolled. Levels above 6 raise it
     * to 6 and levels above 17 to 7.
     */
    public static byte pieceKinds;
    /**
     * Upper argument to Engine.random for each column's starting height in fillRandomCells.
     */
    public static byte columnCount;
    public static byte minRunDiag;  // minimum diagonal
    public static byte minRunHoriz;  // minimum horizontal
    public static byte minRunVert;  // minimum vertical
    /**
     * Game mode: 0 levels counted by cleared cells, 1 timed levels, 2 stages with score targets.
     * Many rules branch on it.
     */
    public static byte mode;
    private static int insertIndex;
    /**
     * Selects the screen paintFrame draws, set through setPhase.
     */
    public static int drawMode;
    public static long pauseStart;
    public static int statsX;
    public static int statsY;
    public static int levelX;
    public static int levelY;
    /**
     * dropTimer counts the frames the group has waited on a row line; it must pass dropDelay
     * before the group steps down.
     */
    private static int dropTimer;
    private static int dropDelay;
    /**
     * Destination cell found by findLeftEdge or findRightEdge. The slide code in updateGame reads
     * it when a slider arrives, so the value set by startSlide must still be there.
     */
    static int scanIndex;
    public static int score;
    /**
     * Groups to create before a special piece may appear: 7 by default, 2 on mode 2 level 3.
     */
    private static int spawnThreshold;
    /**
     * Special kinds enabled for the level, one slot per case in chooseSpecialType. Slot 1 also
     * marks a bonus level with artifact pieces.
     */
    private static byte[] levelFlags;
    private static int[] candidates;
    /**
     * y where the last intro paragraph ended; drawLevelIntro compares it with the panel bottom to
     * allow scrolling down.
     */
    public static int textBottom;
    /**
     * Vertical shift of the intro paragraph, moved by one font line per key press; negative values
     * mean lines have scrolled off the top.
     */
    public static int scrollOffset;
    /**
     * Sprite lookup. The first three values of each row are the Engine.images index and the x and
     * y offsets of the frame in that image. Drawing clips to a cell and shifts the image left and
     * up by the offsets. Rows 0 to 5 serve plain kinds 1 to 6.
     */
    static int[][] spriteTable = {{1, 48, 0, 4}, {1, 32, 0, 4}, {1, 80, 0, 4}, {1, 64, 0, 4}, {1, 0, 0, 4}, {1, 16, 0, 4},
            {4, 16, 0, 3}, {2, 16, 0, 4}, {3, 64, 16, 1}, {3, 64, 0, 1}, {3, 64, 48, 1}, {3, 64, 32, 1}, {3, 80, 16, 1},
            {3, 80, 0, 1}, {3, 80, 48, 1}, {3, 80, 32, 1}, {2, 0, 0, 4}, {2, 32, 0, 4}, {4, 32, 0, 2}, {4, 0, 0, 4},
            {3, 16, 0, 4}, {3, 0, 0, 4}, {3, 48, 0, 4}, {3, 32, 0, 4}, {4, 16, 48, 4}, {4, 32, 48, 4}, {4, 48, 32, 2},
            {4, 48, 0, 2}};
    /**
     * Frame count of the best-score banner. After the banner has shown it is 1000, which keeps
     * isBestScore false until restartGame sets it back to 0.
     */
    static int bannerFrame;
    public static int totalSeconds;
    /**
     * How many of the three artifact pieces have spawned this bonus level; checkSpecialCombo runs
     * only once it exceeds 2.
     */
    public static byte artifactStep;
    /**
     * Wrapped intro texts, built once per level in drawLevelIntro; releaseResources resets
     * levelTitle so the next level builds its own.
     */
    static String levelTitle;
    static String levelSubtitle;
    /**
     * Engine.texts index of the intro description for each mode 0 level (level - 1); entry 20 is
     * the reward panel's text.
     */
    private static int[] levelTextIds;
    static String modeTitle;
    /**
     * Pieces dropped from above by a 900-family blaster; an entry becomes null once it has landed
     * in the board.
     */
    private static int[][] flyingCells;
    /**
     * Toggles between 0 and 1 on each slider drawn, to pick the frame of the slider's side strip.
     */
    static int flickerPhase;
    static int auxSpriteIndex;
    private static String textBuffer;

    static {
        // Panels start 160 pixels above the screen so the draw methods can slide them in;
        // resetLayout restores these same values.
        levelX = 8;
        levelY = -160;
        statsX = 8;
        statsY = -160;
        rewardX = 8;
        rewardY = -160;
        gameOverX = 8;
        scrollOffset = 0;
        textBottom = 0;
        canScrollDown = false;
        canScrollUp = false;
        level = 0;
        stageNumber = 0;
        artifactCount = 0;
        dropTimer = 0;
        dropDelay = 20;
        messageTexts = new String[]{"", "", "", "", "", "", "", "", "", ""};
        dropSteps = new byte[]{2, 6, 8, 16};
        levelFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        levelTextIds = new int[]{21, 22, 23, 24, 25, 21, 26, 27, 28, 29, 21, 30, 31, 32, 21, 21, 33, 34, 35, 21, 36, 54, 63, 64, 65, 66, 67};
        levelIconIds = new int[]{-1, 37, 38, 39, 40, -1, 41, 38, 42, 43, -1, 44, 38, 45, -1, -1, 38, 46, 38, -1, 47, -1};
        messageSlots = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        levelSpriteIds = new int[]{0, 7, 6, 10, 16, 0, 4, 6, 17, 18, 0, 12, 6, 23, 0, 0, 6, 5, 6, 0, 0, 0};
        levelGoals = new short[]{80, 100, 125, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 225, 230, 235, 240, 250, 260, 270, -1, -1};
        scoreGoals = new int[]{500, 1000, 1500, 2000, 2000};
        tokenCount = 0;
        topRowsDone = false;
        bottomRowsDone = false;
        fillIndex1 = 0;
        fillIndex2 = 0;
        bannerFrame = 0;
        scoreToGoal = 0;
        modeTitle = null;
        levelTitle = null;
        levelSubtitle = null;
        closingPanel = false;
        bonusApplied = false;
        textBuffer = "";
        rightMargin = 22;
        comboLevel = 0;
        comboMessages = new String[]{"", "", "", "COMBO BONUS (X3) + 10", "COMBO BONUS (X4) + 20", "COMBO BONUS (X5) + 30", "COMBO BONUS (X6) + 50", "COMBO BONUS (X7) + 75", "COMBO BONUS (X8) + 100", "COMBO BONUS (X9) + 150", "MEGA COMBO + 200"};
        comboScores = new int[]{0, 10, 10, 10, 30, 40, 50, 75, 100, 150, 200};
        scanIndex = 0;
        insertIndex = 0;
        specialFrame = 0;
        specialTick = 0;
        flashFrame = 0;
        flashTick = 0;
        animFrame = 0;
        spriteIndex = 0;
        auxSpriteIndex = 0;
        shadowIndex = 0;
        flickerPhase = 0;
        sparkFrame = 0;
        sparkTick = 0;
        flameFrame = 0;
        flameTick = 0;
    }

    /**
     * Puts the text in the first of the first nine slots whose y is 0; when all nine are busy, the
     * text is dropped. Because 0 means free, a start y that is a multiple of 8, such as 208, frees
     * its slot after 26 frames, when drawMessages has lifted it to exactly 0.
     */
    private static final void showFloatText(String text, int x, int y) {
        int done = 0;
        for (int i = 0; i < messageTexts.length - 1; i++) {
            if (done == 0) {
                if (messageSlots[i][1] == 0) {
                    messageTexts[i] = text;
                    messageSlots[i][0] = x;
                    messageSlots[i][1] = y;
                    done = 1;
                }
                if (i > 8) {
                    clearMessages();
                }
            }
        }
    }

    /**
     * True when no board cell holds a kind from 200 to 600. That range covers the wildcard, the
     * 300, 400 and 500 blasters and the blocker 600, and chooseSpecialType only adds a wildcard
     * when none of these is present.
     */
    private static final boolean noSpecialOnBoard() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][9] >= 200 && cells[i][9] <= 600) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reports whether the board is settled. It is false after the level ends, while any cell is in
     * an animation state other than 6, or while an occupied cell has an empty cell directly below
     * it (index - 8). Falling, fast drop and run scanning all wait on it.
     */
    private static final boolean canDropPieces() {
        if (levelOver) {
            return false;
        }
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][10] != 6 || i - 8 >= 0 && cells[i][9] > 0 && cells[i - 8][9] == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value of -1 for nextPhase or drawMode leaves that field unchanged; visible always
     * overwrites drawEnabled.
     */
    public static final void setPhase(int nextPhase, int drawMode, boolean visible) {
        if (drawMode != -1) {
            ComboGame.drawMode = drawMode;
        }
        if (nextPhase != -1) {
            ComboGame.nextPhase = nextPhase;
        }
        drawEnabled = visible;
    }

    /**
     * Scans both diagonals from each occupied cell below the top row: index + 9 goes up and right,
     * index + 7 up and left. It returns 0 as soon as it meets an occupied cell over an empty one.
     * During play onRunMatched marks cells, the scan goes on and 0 comes back. When state is not
     * 0, as while buildBoard runs, it returns the first qualifying length instead.
     */
    private static final int findDiagonalMatch() {
        // Mode 2 level 2 counts horizontal runs only.
        if (mode == 2 && level == 2) {
            return 0;
        }
        for (byte cell = 0; cell < 88; cell++) {
            if (cells[cell][9] > 0) {
                if (cell - 8 >= 0 && cells[cell - 8][9] == 0) {
                    return 0;
                }
                if (cell + 9 <= 95) {
                    int startCell = 0;
                    int endCell = 0;
                    int length = 0;
                    int steps = 0;
                    // A cell of kind 200 or above is compared through its diagonal neighbour, so a
                    // wildcard or blaster at the start takes on the neighbour's kind. In both
                    // branches startCell works out to cell itself.
                    if (canJoin(cell, cell + 9, 3)) {
                        int offset;
                        int cursor;
                        if (cells[cell][9] >= 200) {
                            offset = 9;
                            cursor = cell + 9;
                        } else {
                            offset = 0;
                            cursor = cell;
                        }
                        endCell = cell + 9;
                        // The run grows only while the next cell lies further right on another
                        // row, which stops it at the right edge. steps caps the loop at nine
                        // passes.
                        for (; endCell + 9 <= 95 && canJoin(cursor, endCell + 9, 3) && steps <= 8; steps++) {
                            if (cells[cursor][0] < cells[endCell + 9][0] && cells[cursor][1] != cells[endCell + 9][1]) {
                                endCell += 9;
                            }
                        }
                        startCell = cursor - offset;
                        // Example: a run from index 10 to 28 has length (28 - 10) / 9 + 1 = 3.
                        length = (endCell - startCell) / 9 + 1;
                    }
                    if (length >= minRunDiag) {
                        if (cell == startCell) {
                            onRunMatched(length, startCell, endCell, 9, (byte) 3, minRunDiag);
                        }
                        if (state != 0) {
                            return length;
                        }
                    }
                }
                // Same scan toward index + 7, but extension requires a smaller x, which stops the
                // run at the left edge.
                if (cell + 7 <= 95) {
                    int startCell = 0;
                    int endCell = 0;
                    int length = 0;
                    int steps = 0;
                    if (canJoin(cell, cell + 7, 3)) {
                        int offset;
                        int cursor;
                        if (cells[cell][9] >= 200) {
                            offset = 7;
                            cursor = cell + 7;
                        } else {
                            offset = 0;
                            cursor = cell;
                        }
                        endCell = cell + 7;
                        for (; canJoin(cursor, endCell + 7, 3) && steps <= 8; steps++) {
                            if (cells[cursor][0] > cells[endCell + 7][0] && cells[cursor][1] != cells[endCell + 7][1]) {
                                endCell += 7;
                            }
                        }
                        startCell = cursor - offset;
                        // Example: a run from 13 to 27 gives (27 - 13) / 7 + 1 = 3.
                        length = (endCell - startCell) / 7 + 1;
                    }
                    if (length >= minRunDiag) {
                        if (cell == startCell) {
                            onRunMatched(length, startCell, endCell, 7, (byte) 3, minRunDiag);
                        }
                        if (state != 0) {
                            return length;
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Looks for runs along a row with canJoin direction 1, extending to the right from each
     * occupied cell. The return value and the early 0 for an unsettled board work as in
     * findDiagonalMatch.
     */
    private static final int findHorizontalMatch() {
        int startCell = 0;
        int endCell = 0;
        int length = 0;
        int steps = 0;
        for (byte cell = 0; cell < 95; cell++) {
            if (cells[cell][9] > 0) {
                if (cell - 8 >= 0 && cells[cell - 8][9] == 0) {
                    return 0;
                }
                if (canJoin(cell, cell + 1, 1)) {
                    int offset;
                    int cursor;
                    // Special kinds compare through the right neighbour; startCell still ends up
                    // equal to cell.
                    if (cells[cell][9] >= 200) {
                        offset = 1;
                        cursor = cell + 1;
                    } else {
                        offset = 0;
                        cursor = cell;
                    }
                    endCell = cell + 1;
                    for (steps = 0; canJoin(cursor, endCell + 1, 1) && cells[cursor][1] == cells[endCell + 1][1] && steps <= 8; steps++) {
                        if (cells[cursor][1] == cells[endCell + 1][1]) {
                            endCell++;
                        }
                    }
                    startCell = cursor - offset;
                    // Example: cells 16, 17 and 18 in one row give 18 - 16 + 1 = 3.
                    length = endCell - startCell + 1;
                }
                if (length >= minRunHoriz) {
                    if (cell == startCell) {
                        onRunMatched(length, startCell, endCell, 1, (byte) 1, minRunHoriz);
                    }
                    if (state != 0) {
                        return length;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Checks columns upward in steps of 8 from cells in the lower eight rows (index below 64),
     * using canJoin direction 2 so that both cells share an x.
     */
    private static final int findVerticalMatch() {
        if (mode == 2 && level == 2) {
            return 0;
        }
        int startCell = 0;
        int endCell = 0;
        int length = 0;
        int steps = 0;
        for (byte cell = 0; cell < 64; cell++) {
            if (cells[cell][9] > 0) {
                if (cell - 8 >= 0 && cells[cell - 8][9] == 0) {
                    return 0;
                }
                if (canJoin(cell, cell + 8, 2)) {
                    int offset;
                    int cursor;
                    if (cells[cell][9] >= 200) {
                        offset = 8;
                        cursor = cell + 8;
                    } else {
                        offset = 0;
                        cursor = cell;
                    }
                    endCell = cell + 8;
                    // Up to thirteen extension passes; each pass that canJoin accepts adds one row
                    // to the run.
                    for (steps = 0; canJoin(cursor, endCell + 8, 2) && steps <= 12; steps++) {
                        if (cells[cell][0] == cells[cell + 8][0]) {
                            endCell += 8;
                        }
                    }
                    startCell = cursor - offset;
                    // Example: cells 3, 11 and 19 of column 3 give (19 - 3) / 8 + 1 = 3.
                    length = (endCell - startCell) / 8 + 1;
                }
                if (length >= minRunVert) {
                    if (cell == startCell) {
                        onRunMatched(length, startCell, endCell, 8, (byte) 2, minRunVert);
                    }
                    if (state != 0) {
                        return length;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Resets all 96 cells to empty and at rest (state 6), row by row from the bottom: index = col
     * + 8 * row, x = 16 * col, y = 176 - 16 * row. Index 0 is the bottom-left cell at (0, 176) and
     * index 95 the top-right one at (112, 0). The y copies in [3], [4] and [11] let moving cells
     * return home. [8] = 4 leaves the landing dust already finished.
     */
    static final void clearBoard() {
        int index = 0;
        for (int row = 0; row < 12; row++) {
            for (int col = 0; col < 8; col++) {
                cells[index][0] = 16 * col;
                cells[index][1] = 176 - 16 * row;
                cells[index][9] = 0;
                cells[index][10] = 6;
                cells[index][3] = cells[index][1];
                cells[index][5] = 176;
                cells[index][4] = cells[index][1];
                cells[index][11] = cells[index][1];
                cells[index][7] = 0;
                cells[index][8] = 4;
                cellState[index] = 0;
                index++;
            }
        }
    }

    /**
     * Drops the board arrays, the piece arrays and the cached intro text. Any later draw or update
     * needs startLevel first, because buildBoard only allocates arrays that are null.
     */
    private static final void releaseResources() {
        clearMessages();
        resetLayout();
        cells = null;
        fallingPieces = null;
        nextPieces = null;
        cellState = null;
        levelTitle = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        System.gc();
    }

    /**
     * Writes the kind into the cell at pixel (x, y); nothing changes when no cell sits there.
     * updateGame uses it to land flying cells.
     */
    private static final void setCellAt(int value, int x, int y) {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i][0] == x && cells[i][1] == y) {
                cells[i][9] = value;
            }
        }
    }

    /**
     * Copies the group's kinds into the column, from board index upward one row per piece, and
     * stops past index 95. Empty pieces write 0. Setting [8] of the bottom cell to 0 restarts the
     * landing dust, which drawPiece plays for four frames.
     */
    private static final void placePieces(int index, int[][] piece) {
        for (int j = 0; j < piece.length && index + j * 8 <= 95; j++) {
            int value = piece[j][9];
            cells[index + j * 8][9] = value;
            cells[index][8] = 0;
        }
    }

    /**
     * Sends every occupied cell in the column at x off the board. Cells at or above the hit cell
     * (y not greater) head for -16 and those below for 208. cellState 5 becomes animation 10 in
     * resolveMatches. dropBlocked stops computeDropLimit from landing the group on a stack that is
     * leaving.
     */
    private static final void blastColumn(int x, int target) {
        dropBlocked = true;
        for (byte cell = 0; cell < 96; cell++) {
            if (cells[cell][9] > 0 && cells[cell][0] == x) {
                if (cells[cell][1] <= cells[target][1]) {
                    cells[cell][5] = -16;
                } else {
                    cells[cell][5] = 208;
                }
                cells[cell][3] = cells[cell][1];
                cellState[cell] = 5;
            }
        }
    }

    /**
     * Counts runs in the current chain, up to 10. From the third run on it shows the matching
     * comboMessages entry and adds comboScores at that level: the third run in a chain pays 10 and
     * the fifth pays 40.
     */
    private static final void addComboBonus() {
        if (comboLevel < 10) {
            comboLevel++;
        }
        if (comboLevel > 2) {
            showFloatText(comboMessages[comboLevel], 32, 132);
            score += comboScores[comboLevel];
        }
    }

    /**
     * Takes the colour from the colour blaster (501 to 504) in the run, the last one if there are
     * several. It then marks every board cell of that base colour for animation 8, whether plain
     * or in the 300, 400, 500 or 900 families, paying 5 points and showing a floating +5 for each.
     * Example: a 502 in the run marks every 2, 302, 402, 502 and 902.
     */
    private static final void blastColour(int start, int end, int step) {
        int type = 0;
        for (int i = start; i <= end; i += step) {
            if (cells[i][9] - 500 > 0 && cells[i][9] - 500 <= 4) {
                type = cells[i][9] - 500;
                System.out.println(new StringBuffer().append("Checking for type ").append(type).toString());
            }
        }
        for (int i = 0; i < 96; i++) {
            if (cells[i][9] > 0 && (cells[i][9] == type || cells[i][9] - 500 == type || cells[i][9] - 300 == type || cells[i][9] - 400 == type || cells[i][9] - 900 == type)) {
                showFloatText("+5", cells[i][0], cells[i][1] + 16);
                score += 5;
                cellState[i] = 4;
            }
        }
    }

    /**
     * Empties the bottom rowCount rows, indices 0 to 8 * rowCount - 1; mode 2 uses it to give room
     * when a stage is passed.
     */
    static final void clearRows(int rowCount) {
        for (int i = 0; i < 8 * rowCount; i++) {
            cells[i][9] = 0;
            cells[i][10] = 6;
            cellState[i] = 0;
        }
    }

    /**
     * Runs only on a settled board. The finders and the artifact check fill cellState, then each
     * marked cell gets its animation state and its mark is cleared. The count of marked cells goes
     * back to createFallingPieces, which ends the combo chain when it is 0. On an unsettled board
     * it returns 0 without scanning.
     */
    private static final int resolveMatches() {
        int changed = 0;
        int marked = 0;
        if (canDropPieces()) {
            findHorizontalMatch();
            findVerticalMatch();
            findDiagonalMatch();
            if (artifactStep > 2) {
                checkSpecialCombo();
            }
            for (int i = 0; i < cellState.length; i++) {
                if (cellState[i] > 0) {
                    marked++;
                    // Marks 1 to 3 (run direction) and 7 (artifact set) flash and then sink, 4
                    // flashes for a colour blast, 5 slides out along a column and 6 slides out
                    // along a row.
                    switch (cellState[i]) {
                        case 1:
                        case 2:
                        case 3:
                            cells[i][10] = 2;
                            break;
                        case 4:
                            cells[i][10] = 8;
                            break;
                        case 5:
                            cells[i][10] = 10;
                            break;
                        case 6:
                            cells[i][10] = 9;
                            break;
                        case 7:
                            cells[i][10] = 2;
                            break;
                        case 8:
                            cells[i][10] = 11;
                            break;
                        default:
                            break;
                    }
                    cellState[i] = 0;
                }
            }
            return marked;
        }
        return marked;
    }

    /**
     * Draws Engine.images[0], then draws the level background over it when one is loaded.
     */
    private static final void drawBoardBackground(Graphics g) {
        g.drawImage(Engine.images[0], 0, 0, 0);
        if (backgroundImage != null) {
            g.drawImage(backgroundImage, 0, 0, 0);
        }
    }

    /**
     * Falling and preview groups and flying cells appear only during play, and only while the
     * level is still running. animFrame moves on once per call.
     */
    private static final void drawBoardCells(Graphics g) {
        drawPieceArray(g, cells);
        if (state == 0 && !levelOver) {
            if (animFrame > 3) {
                animFrame = 0;
            } else {
                animFrame++;
            }
            drawPieceArray(g, fallingPieces);
            drawPieceArray(g, nextPieces);
            if (hasFlyingCells) {
                drawPieceArray(g, flyingCells);
            }
        }
    }

    /**
     * Slides the panel down 8 pixels per frame: from -160 it reaches 16 after 22 frames and stays
     * there. Text is centred on rewardX + 56.
     */
    private static final void drawRewardPanel(Graphics g) {
        int centerX = rewardX + 56;
        drawBoardBackground(g);
        if (rewardY < 16) {
            rewardY += 8;
        } else {
            rewardY = 16;
        }
        g.drawImage(Engine.images[10], rewardX, rewardY, 0);
        textBuffer = Engine.texts[47];
        Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, rewardY + 10, 0);
        textBuffer = Engine.wrapText(Engine.texts[levelTextIds[20]], Engine.font, 108);
        Engine.font.drawParagraph(g, textBuffer, rewardX + 4, rewardY + 80, 104, 0, rewardY + 132);
        GameCanvas.resetClip(g);
        Engine.drawButton(g, Engine.texts[6], rewardX + 4, rewardY + 132, 1000);
        GameCanvas.resetClip(g);
        g.drawImage(Engine.images[6], centerX, rewardY + 51, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.resetClip(g);
    }

    /**
     * Type 2 draws the clearing flame, one 16-pixel frame of Engine.images[7], moving to the next
     * of 8 frames every 8 calls. Type 8 draws spark frames of spriteTable row 16, moving on every
     * 14 calls through 4 frames. Other states draw nothing. The counters are shared, so every cell
     * in the same effect shows the same frame.
     */
    private static final void drawEffect(Graphics g, int x, int y, int type) {
        switch (type) {
            case 2:
                g.setClip(x, y, 16, 16);
                g.drawImage(Engine.images[7], x, y - 16 * flameFrame, 0);
                if (flameFrame < 7) {
                    if (flameTick > 6) {
                        flameFrame++;
                        flameTick = 0;
                        return;
                    }
                    flameTick++;
                    return;
                }
                flameFrame = 0;
                return;
            case 8:
                if (sparkFrame < 3) {
                    if (sparkTick > 12) {
                        sparkFrame++;
                        sparkTick = 0;
                    } else {
                        sparkTick++;
                    }
                } else {
                    sparkFrame = 0;
                }
                shadowIndex = 16;
                g.drawImage(Engine.images[spriteTable[16][0]], x - spriteTable[16][1] - 2, y - 2 - 16 * sparkFrame, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws frame number frame of the flame strip in Engine.images[9], clipped to a 16-pixel
     * square at (x, y).
     */
    private static final void drawFlame(Graphics g, int frame, int x, int y) {
        g.setClip(x, y, 16, 16);
        g.drawImage(Engine.images[9], x, y - frame * 16, 0);
    }

    /**
     * Draws the play screen. It also runs the level-over sweep, which advances once per painted
     * frame.
     */
    public static final void paintBoard(Graphics g) {
        drawBoardBackground(g);
        drawBoardCells(g);
        GameCanvas.resetClip(g);
        if (!levelOver) {
            g.setColor(16777215);
            // The landing marker sits at the falling group's drop limit, clamped to the bottom row
            // at y 176.
            ghostY = fallingPieces[0][5];
            if (ghostY > 176) {
                ghostY = 176;
            }
            g.setClip(columnX, ghostY, 16, 16);
            g.drawImage(Engine.images[spriteTable[25][0]], columnX - spriteTable[25][1], ghostY - spriteTable[25][2], 0);
            GameCanvas.resetClip(g);
        }
        drawMessages(g);
        // Level-over sweep: 12 frames each fill 8 cells with kind 1000, then 48 frames each set 2
        // cells sinking toward y 224. The next frame switches to the results screen (state 2) and
        // resets the sweep for the next level.
        if (levelOver) {
            if (!topRowsDone) {
                if (fillIndex1 < 96) {
                    for (int i = 0; i < 8; i++) {
                        cells[fillIndex1 + i][9] = 1000;
                    }
                    fillIndex1 += 8;
                } else {
                    topRowsDone = true;
                }
            } else if (!bottomRowsDone) {
                if (fillIndex2 < 96) {
                    for (int i = 0; i < 2; i++) {
                        cells[fillIndex2 + i][10] = 5;
                        cells[fillIndex2 + i][5] = 224;
                    }
                    fillIndex2 += 2;
                } else {
                    bottomRowsDone = true;
                }
            } else {
                state = 2;
                topRowsDone = false;
                bottomRowsDone = false;
                fillIndex1 = 0;
                fillIndex2 = 0;
            }
        }
        if (mode == 2) {
            // Mode 2 shows the points still needed, never below 0, and five token slots with one
            // filled icon per token earned.
            if (scoreToGoal <= 0) {
                scoreToGoal = 0;
            }
            textBuffer = new StringBuffer().append("").append(Engine.texts[83]).append(" ").append(scoreToGoal).toString();
            Engine.font.drawString(g, new StringBuffer().append("").append(textBuffer).toString(), 2, 194, 0);
            for (int i = 0; i < 5; i++) {
                g.drawImage(Engine.images[15], 100 + i * 12, 194, 0);
            }
            for (int i = 0; i < tokenCount; i++) {
                g.drawImage(Engine.images[14], 100 + i * 12, 194, 0);
            }
        }
        drawSidebar(g);
        // The banner shows on frames 0 to 5, 11 to 15 and 21 to 25 of 30, then becomes a floating
        // message. bannerFrame 1000 keeps isBestScore from starting it again this game.
        if (showBanner) {
            if (bannerFrame < 30) {
                if (bannerFrame >= 0 && bannerFrame < 6 || bannerFrame >= 11 && bannerFrame < 16 || bannerFrame >= 21 && bannerFrame < 26) {
                    Engine.font.drawString(g, Engine.texts[82], 30, 30, 0);
                }
                bannerFrame++;
                return;
            }
            showFloatText(Engine.texts[82], 30, 208);
            showBanner = false;
            bannerFrame = 1000;
        }
    }

    /**
     * Shows the game over text and, when the score would enter the table for the current mode,
     * Engine.texts[80] and the score, centred on gameOverX + 56. Mode 0 checks highScores, and
     * every other mode checks timedHighScores.
     */
    private static final void drawGameOverPanel(Graphics g) {
        int centerX = gameOverX + 56;
        drawBoardBackground(g);
        g.drawImage(Engine.images[10], gameOverX, 8, 0);
        if (hardMode) {
            textBuffer = Engine.wrapText(Engine.texts[76], Engine.font, 108);
            Engine.font.drawCenteredLines(g, textBuffer, centerX, 44, 104, 44, 176);
        } else {
            Engine.font.drawString(g, Engine.texts[48], centerX - Engine.font.stringWidth(Engine.texts[48]) / 2, 44, 0);
        }
        if (mode == 0) {
            if (isHighScore(score, highScores)) {
                Engine.font.drawString(g, Engine.texts[80], centerX - Engine.font.stringWidth(Engine.texts[80]) / 2, 68, 0);
                Engine.font.drawString(g, new StringBuffer().append("").append(score).toString(), centerX - Engine.font.stringWidth(new StringBuffer().append("").append(score).toString()) / 2, 82, 0);
            }
        } else if (isHighScore(score, timedHighScores)) {
            Engine.font.drawString(g, Engine.texts[80], centerX - Engine.font.stringWidth(Engine.texts[80]) / 2, 68, 0);
            Engine.font.drawString(g, new StringBuffer().append("").append(score).toString(), centerX - Engine.font.stringWidth(new StringBuffer().append("").append(score).toString()) / 2, 82, 0);
        }
        Engine.drawButton(g, Engine.texts[6], gameOverX + 4, 140, 1000);
    }

    /**
     * Right-aligns each number so it ends at 176 - rightMargin; a score 24 pixels wide starts at
     * 176 - 22 - 24 = 130. The time row shows -- where no timer runs: mode 0, and mode 2 except
     * level 4. The level row shows stageNumber in mode 2. A negative goal count is shown as 0.
     */
    private static final void drawSidebar(Graphics g) {
        Engine.font.drawString(g, new StringBuffer().append("").append(score).toString(), 176 - rightMargin - Engine.font.stringWidth(new StringBuffer().append("").append(score).toString()), 26, 0);
        if (mode == 0) {
            Engine.font.drawString(g, "--", 176 - rightMargin - Engine.font.stringWidth("--"), 115, 0);
        } else if (mode == 2) {
            if (level == 4) {
                Engine.font.drawString(g, new StringBuffer().append("").append(timeLeft).toString(), 176 - rightMargin - Engine.font.stringWidth(new StringBuffer().append("").append(timeLeft).toString()), 115, 0);
            } else {
                Engine.font.drawString(g, "--", 176 - rightMargin - Engine.font.stringWidth("--"), 115, 0);
            }
        } else {
            Engine.font.drawString(g, new StringBuffer().append("").append(timeLeft).toString(), 176 - rightMargin - Engine.font.stringWidth(new StringBuffer().append("").append(timeLeft).toString()), 115, 0);
        }
        if (mode == 2) {
            Engine.font.drawString(g, new StringBuffer().append("").append(stageNumber).toString(), 176 - rightMargin - Engine.font.stringWidth(new StringBuffer().append("").append(stageNumber).toString()), 144, 0);
        } else {
            Engine.font.drawString(g, new StringBuffer().append("").append(level).toString(), 176 - rightMargin - Engine.font.stringWidth(new StringBuffer().append("").append(level).toString()), 144, 0);
        }
        if (goalCount < 0) {
            goalCount = 0;
        }
        Engine.font.drawString(g, new StringBuffer().append("").append(goalCount).toString(), 176 - rightMargin - Engine.font.stringWidth(new StringBuffer().append("").append(goalCount).toString()), 180, 0);
        if (blinkTick > 3) {
            blinkTick = 0;
            return;
        }
        blinkTick++;
    }

    /**
     * Draws each busy message and lifts it 8 pixels per frame, freeing its slot once y is -20 or
     * less. A message started at y 132 reaches -20 after 19 frames and is freed on the next one.
     */
    private static final void drawMessages(Graphics g) {
        for (int i = 0; i < messageTexts.length - 1; i++) {
            if (messageSlots[i][1] != 0) {
                Engine.font.drawString(g, messageTexts[i], messageSlots[i][0], messageSlots[i][1], 0);
                if (messageSlots[i][1] > -20) {
                    messageSlots[i][1] -= 8;
                } else {
                    messageTexts[i] = "";
                    messageSlots[i][1] = 0;
                }
            }
        }
    }

    private static final void drawPaused(Graphics g) {
        drawBoardBackground(g);
    }

    /**
     * Adds the end-of-level bonus once per level, then draws the results panel sliding down to y
     * 16. Mode 0 pays 250 per level plus 10 per empty cell: level 3 with 40 empty cells adds 750 +
     * 400 = 1150. Other modes pay 20 per run of four and 50 per run of five or more.
     */
    private static final void drawStats(Graphics g) {
        levelBonus = level * 250;
        emptyCellsBonus = emptyCellCount * 10;
        int fourBonus = fourMatchCount * 20;
        int fiveBonus = fiveMatchCount * 50;
        int centerX = statsX + 56;
        if (!bonusApplied) {
            if (mode == 0) {
                score += levelBonus + emptyCellsBonus;
            } else {
                score += fourBonus + fiveBonus;
            }
            bonusApplied = true;
        }
        drawBoardBackground(g);
        drawBoardCells(g);
        GameCanvas.resetClip(g);
        if (statsY < 16) {
            statsY += 8;
        } else {
            statsY = 16;
        }
        g.drawImage(Engine.images[10], statsX, statsY, 0);
        if (mode == 0) {
            textBuffer = Engine.texts[49];
        } else if (hardMode) {
            textBuffer = Engine.texts[77];
        } else {
            textBuffer = Engine.texts[48];
        }
        Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 10, 0);
        if (mode == 0) {
            textBuffer = Engine.texts[50];
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 32, 0);
            textBuffer = new StringBuffer().append("").append(emptyCellCount).append(" X 10 = ").append(emptyCellsBonus).toString();
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 46, 0);
            textBuffer = Engine.texts[51];
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 68, 0);
            textBuffer = new StringBuffer().append("").append(level).append(" X 250 = ").append(levelBonus).toString();
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 82, 0);
        } else {
            textBuffer = new StringBuffer().append("4 X ").append(Engine.texts[88]).append(" X ").append(fourMatchCount).append(" = ").append(fourBonus).toString();
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 24, 0);
            textBuffer = new StringBuffer().append("5 X ").append(Engine.texts[88]).append(" X ").append(fiveMatchCount).append(" = ").append(fiveBonus).toString();
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 80, 0);
            textBuffer = new StringBuffer().append("").append(Engine.texts[73]).append(" ").append(score).toString();
            Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 104, 0);
            // Play time shows in mode 1, and in mode 2 from level 3 on, split into minutes and
            // seconds: 135 seconds shows as 2 m 15 s.
            if (mode == 1 || mode == 2 && level > 2) {
                int minutes = totalSeconds / 60;
                int seconds = totalSeconds % 60;
                textBuffer = new StringBuffer().append("").append(Engine.texts[79]).append(" ").append(minutes).append(" m ").append(seconds).append("s ").toString();
                Engine.font.drawString(g, textBuffer, centerX - Engine.font.stringWidth(textBuffer) / 2, statsY + 116, 0);
            }
        }
        Engine.drawButton(g, Engine.texts[6], statsX + 4, statsY + 132, 1000);
        drawSidebar(g);
    }

    /**
     * Draws the level intro panel over the board and handles its motion. It slides down to 16.
     * After the select key sets closingPanel it slides on to 224, where play starts with a fresh
     * one-second timer tick.
     */
    private static final void drawLevelIntro(Graphics g) {
        int centerX = levelX + 56;
        canScrollDown = false;
        canScrollUp = false;
        drawBoardBackground(g);
        drawBoardCells(g);
        GameCanvas.resetClip(g);
        if (!closingPanel) {
            if (levelY < 16) {
                levelY += 8;
            } else {
                levelY = 16;
            }
        } else if (levelY < 224) {
            levelY += 8;
        } else {
            closingPanel = false;
            state = 0;
            tickDeadline = System.currentTimeMillis() + 1000L;
        }
        g.drawImage(Engine.images[10], levelX, levelY, 0);
        if (showPanel) {
            // The wrapped texts are built once per level; releaseResources clears levelTitle so
            // the next level builds its own.
            if (levelTitle == null) {
                levelTitle = Engine.wrapText(Engine.texts[levelTextIds[level - 1]], Engine.font, 104);
                levelSubtitle = Engine.wrapText(Engine.texts[52], Engine.font, 104);
            }
            // Bonus levels (levelFlags[1]) use a left-aligned layout with the artifact sprite;
            // other levels centre the heading and allow scrolling through scrollOffset.
            if (levelFlags[1] == 1) {
                Engine.font.drawString(g, levelSubtitle, levelX + 4, levelY + 36, 0);
                Engine.font.drawString(g, Engine.texts[levelIconIds[level - 1]], levelX + 4, levelY + 48, 0);
                textBottom = Engine.font.drawParagraph(g, levelTitle, levelX + 4, levelY + 82, 104, 0, levelY + 142);
            } else {
                Engine.font.drawString(g, levelSubtitle, centerX - Engine.font.stringWidth(levelSubtitle) / 2, levelY + 8, 0);
                Engine.font.drawString(g, Engine.texts[levelIconIds[level - 1]], centerX - Engine.font.stringWidth(Engine.texts[levelIconIds[level - 1]]) / 2, levelY + 20, 0);
                textBottom = Engine.font.drawParagraph(g, levelTitle, levelX + 4, levelY + 58 + scrollOffset, 104, levelY + 58, levelY + 132);
            }
            // More text lies below when the paragraph ended past levelY + 142; a negative
            // scrollOffset means lines have scrolled off the top.
            if (textBottom > levelY + 160 - 18) {
                canScrollDown = true;
            } else {
                canScrollDown = false;
            }
            if (scrollOffset < 0) {
                canScrollUp = true;
            } else {
                canScrollUp = false;
            }
            if (levelFlags[1] == 1) {
                g.setClip(levelX + 112 - 24, levelY + 28, 16, 48);
                g.drawImage(Engine.images[spriteTable[6][0]], levelX + 112 - 24 - spriteTable[6][1], levelY + 28 - spriteTable[6][2], 0);
            } else {
                drawSpecialCell(g, levelSpriteIds[level - 1], levelX + 56 - 8, levelY + 34);
            }
            GameCanvas.resetClip(g);
        } else {
            // Without a new piece to introduce, the panel shows the mode's text. Mode 0 shows the
            // level description and number, mode 1 one fixed text, and mode 2 texts picked from
            // fixed ranges by level.
            if (mode == 0) {
                modeTitle = Engine.wrapText(Engine.texts[levelTextIds[level - 1]], Engine.font, 104);
                Engine.font.drawString(g, new StringBuffer().append(Engine.texts[14]).append(" ").append(level).toString(), centerX - Engine.font.stringWidth(new StringBuffer().append(Engine.texts[14]).append(" ").append(level).toString()) / 2, levelY + 6, 0);
            } else if (mode == 1) {
                modeTitle = Engine.wrapText(Engine.texts[54], Engine.font, 104);
            } else {
                modeTitle = Engine.wrapText(Engine.texts[63 + (level - 1)], Engine.font, 104);
                Engine.font.drawString(g, Engine.texts[58 + (level - 1)], centerX - Engine.font.stringWidth(Engine.texts[58 + (level - 1)]) / 2, levelY + 6, 0);
            }
            textBottom = Engine.font.drawParagraph(g, modeTitle, levelX + 4, levelY + 40, 104, levelY + 40, levelY + 132);
        }
        Engine.drawButton(g, Engine.texts[6], levelX + 4, levelY + 132, 1000);
        GameCanvas.resetClip(g);
        if (showPanel) {
            if (canScrollDown) {
                Engine.drawArrow(g, 1, 8, levelX + 8, levelY + 154, 16777215);
            }
            if (canScrollUp) {
                Engine.drawArrow(g, 0, 8, levelX + 8, levelY + 136, 16777215);
            }
        }
        drawSidebar(g);
    }

    /**
     * Draws one cell by its kind, each family from its own sprite rows, clipped to the 16-pixel
     * square at its position. Kinds 1 to 6 are plain and 7 to 9 artifact pieces; 200 is the
     * wildcard; 301 to 304, 401 to 404, 501 to 504 and 901 to 904 are blasters; 600 is the
     * blocker; 701 to 706 and 1101 to 1106 are sliders; 1000 is the level-over fill. Any exception
     * while drawing is caught and the method returns.
     */
    private static final void drawPiece(Graphics g, int[] piece, int index, int total) {
        try {
            if (piece[9] == 0) {
                return;
            }
            g.setClip(piece[0], piece[1], 16, 16);
            if (piece[9] > 0 && piece[9] <= 6) {
                spriteIndex = piece[9] - 1;
                // The idle flash plays only on the board (arrays longer than 3), for the cell
                // chosen in updateGame. It steps through four frames, one every five calls, then
                // resets flashCell.
                if (index == flashCell && total > 3) {
                    if (flashFrame < 3) {
                        if (flashTick > 3) {
                            flashTick = 0;
                            flashFrame++;
                        } else {
                            flashTick++;
                        }
                    } else {
                        flashFrame = 0;
                        flashCell = -1;
                    }
                    g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - flashFrame * 16, 0);
                } else {
                    g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1], 0);
                }
            }
            // The wildcard animates through four frames, moving on every fourth call.
            if (piece[9] == 200) {
                spriteIndex = 7;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - specialFrame * 16, 0);
                if (specialFrame < 3) {
                    if (specialTick > 2) {
                        specialFrame++;
                        specialTick = 0;
                    } else {
                        specialTick++;
                    }
                } else {
                    specialFrame = 0;
                }
            }
            // Colour blasters draw their base piece with spriteTable row 16 over it; the overlay
            // is left out once the cell flashes in state 8.
            if (piece[9] - 500 > 0 && piece[9] - 500 <= 4) {
                spriteIndex = piece[9] - 1 - 500;
                shadowIndex = 16;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1], 0);
                if (piece[10] != 8) {
                    g.drawImage(Engine.images[spriteTable[shadowIndex][0]], piece[0] - spriteTable[shadowIndex][1], piece[1] - 16, 0);
                }
            }
            // Artifact kinds 7, 8 and 9 are three 16-pixel frames of the same sprite row.
            if (piece[9] == 7) {
                spriteIndex = 6;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1], 0);
            }
            if (piece[9] == 8) {
                spriteIndex = 6;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - 16, 0);
            }
            if (piece[9] == 9) {
                spriteIndex = 6;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - 32, 0);
            }
            if (piece[9] == 600) {
                spriteIndex = 17;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1], 0);
            }
            if (piece[9] == 1000) {
                spriteIndex = 24;
                g.setClip(piece[0], piece[1], 16, 16);
                g.drawImage(Engine.images[13], piece[0], piece[1], 0);
            }
            // Column blasters 401 to 404 use sprite rows 12 to 15 with a flame offset to the
            // right; the row blasters below use rows 8 to 11.
            if (piece[9] - 400 > 0 && piece[9] - 400 <= 4) {
                if (piece[9] - 400 == 1) {
                    spriteIndex = 12;
                }
                if (piece[9] - 400 == 2) {
                    spriteIndex = 13;
                }
                if (piece[9] - 400 == 3) {
                    spriteIndex = 14;
                }
                if (piece[9] - 400 == 4) {
                    spriteIndex = 15;
                }
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - spriteTable[spriteIndex][2], 0);
                drawFlame(g, animFrame, piece[0] + 8, piece[1] + 3);
            }
            if (piece[9] - 300 > 0 && piece[9] - 300 <= 4) {
                if (piece[9] - 300 == 1) {
                    spriteIndex = 8;
                }
                if (piece[9] - 300 == 2) {
                    spriteIndex = 9;
                }
                if (piece[9] - 300 == 3) {
                    spriteIndex = 10;
                }
                if (piece[9] - 300 == 4) {
                    spriteIndex = 11;
                }
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - spriteTable[spriteIndex][2], 0);
                drawFlame(g, animFrame, piece[0] - 4, piece[1] - 8);
            }
            // Sliders draw their base piece with row 18 over it, plus a flickering strip from row
            // 26 in the next cell: left of kinds above 1100, right of kinds 701 to 706.
            // flickerPhase alternates on each call.
            if (piece[9] - 700 > 0 && piece[9] - 700 <= 6 || piece[9] - 1100 > 0 && piece[9] - 1100 <= 6) {
                if (piece[9] > 1100) {
                    spriteIndex = piece[9] - 1100 - 1;
                } else {
                    spriteIndex = piece[9] - 700 - 1;
                }
                auxSpriteIndex = 18;
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1], 0);
                if (piece[9] > 1100) {
                    g.drawImage(Engine.images[spriteTable[auxSpriteIndex][0]], piece[0] - spriteTable[auxSpriteIndex][1], piece[1] - spriteTable[auxSpriteIndex][2] - 16, 0);
                    g.setClip(piece[0] - 16, piece[1], 16, 16);
                    g.drawImage(Engine.images[spriteTable[26][0]], piece[0] - 16 - spriteTable[26][1], piece[1] - spriteTable[26][2] - 16 * flickerPhase, 0);
                    if (flickerPhase == 1) {
                        flickerPhase = 0;
                    } else {
                        flickerPhase = 1;
                    }
                } else {
                    try {
                        g.drawImage(Engine.images[spriteTable[auxSpriteIndex][0]], piece[0] - spriteTable[auxSpriteIndex][1], piece[1] - spriteTable[auxSpriteIndex][2], 0);
                    } catch (Exception e) {
                    }
                    try {
                        g.setClip(piece[0] + 16, piece[1], 16, 16);
                        g.drawImage(Engine.images[spriteTable[26][0]], piece[0] - 16 - spriteTable[26][1], piece[1] - spriteTable[26][2] - 16 * flickerPhase, 0);
                    } catch (Exception e2) {
                    }
                    if (flickerPhase == 1) {
                        flickerPhase = 0;
                    } else {
                        flickerPhase = 1;
                    }
                }
            }
            if (piece[9] - 900 > 0 && piece[9] - 900 <= 4) {
                if (piece[9] - 900 == 1) {
                    spriteIndex = 20;
                }
                if (piece[9] - 900 == 2) {
                    spriteIndex = 21;
                }
                if (piece[9] - 900 == 3) {
                    spriteIndex = 22;
                }
                if (piece[9] - 900 == 4) {
                    spriteIndex = 23;
                }
                g.drawImage(Engine.images[spriteTable[spriteIndex][0]], piece[0] - spriteTable[spriteIndex][1], piece[1] - spriteTable[spriteIndex][2], 0);
            }
            // Landing dust: while [8] is below 4, Engine.images[8] is drawn raised by [8] pixels
            // and [8] counts up, so a reset in placePieces plays it for four frames.
            if (piece[8] < 4) {
                g.drawImage(Engine.images[8], piece[0], piece[1] - piece[8], 0);
                piece[8]++;
            }
            return;
        } catch (Exception e3) {
            return;
        }
    }

    /**
     * Draws spriteTable row sprite into the 16-pixel square at (x, y).
     */
    private static final void drawSpecialCell(Graphics g, int sprite, int x, int y) {
        g.setClip(x, y, 16, 16);
        g.drawImage(Engine.images[spriteTable[sprite][0]], x - spriteTable[sprite][1], y - spriteTable[sprite][2], 0);
    }

    /**
     * Creates count pieces above the screen in every other column, at x 0, 32, 64 and 96 when
     * count is 4. computeDropLimit gives each one a floor and updateGame drops them 4 pixels per
     * frame into the board.
     */
    private static final void startFlyingCells(int count) {
        flyingCells = createPieces(count, true);
        for (int i = 0; i < flyingCells.length; i++) {
            flyingCells[i][0] = i * 32;
            flyingCells[i][4] = flyingCells[i][1] + 16;
        }
        hasFlyingCells = true;
    }

    /**
     * Scores one run and marks its cells. It does nothing outside play (state not 0), which lets
     * buildBoard use the finders only to detect runs. It adds a combo step, points and, in timed
     * modes, seconds by run length; then each cell either sets off its blaster or takes the run's
     * direction in cellState. Last, it checks the best-score banner and, in mode 2, the level's
     * score target.
     */
    private static final void onRunMatched(int length, int start, int end, int step, byte type, int minLength) {
        if (state != 0) {
            return;
        }
        if (state != 0) {
            return;
        }
        // Mode 2 level 3 counts a run only if it holds a row or column blaster, and pays 10 extra
        // seconds for it.
        if (mode == 2 && level == 3) {
            int special = 0;
            for (int i = start; i <= end; i += step) {
                if (isKindInRange(i, 300) || isKindInRange(i, 400)) {
                    special++;
                }
            }
            if (special <= 0) {
                return;
            }
            timeLeft += 10;
            totalSeconds += 10;
            Engine.playSound(0);
        }
        addComboBonus();
        if (mode == 2 && level == 4) {
            timeLeft += 10;
            totalSeconds += 10;
        }
        // Points by length: 3 gives 10, 4 gives 20, 5 or more gives 30. In modes 1 and 2 the same
        // lengths add 4, 10 or 20 seconds; hard mode grants them only while fewer than two runs of
        // four or more have been counted.
        if (length > 4) {
            if (mode == 1 || mode == 2) {
                if (hardMode && fourMatchCount + fiveMatchCount < 2) {
                    timeLeft += 20;
                    totalSeconds += 20;
                } else if (!hardMode) {
                    timeLeft += 20;
                    totalSeconds += 20;
                }
            }
            showFloatText("Score + 30", cells[start][0], cells[start][1]);
            score += 30;
            fiveMatchCount++;
        } else if (length > 3) {
            if (mode == 1 || mode == 2) {
                if (hardMode && fourMatchCount + fiveMatchCount < 2) {
                    timeLeft += 10;
                    totalSeconds += 10;
                } else if (!hardMode) {
                    timeLeft += 10;
                    totalSeconds += 10;
                }
            }
            showFloatText("Score + 20", cells[start][0], cells[start][1]);
            score += 20;
            fourMatchCount++;
        } else if (length > 2) {
            if (mode == 1 || mode == 2) {
                if (hardMode && fourMatchCount + fiveMatchCount < 2) {
                    timeLeft += 4;
                    totalSeconds += 4;
                } else if (!hardMode) {
                    timeLeft += 4;
                    totalSeconds += 4;
                }
            }
            showFloatText("Score + 10", cells[start][0], cells[start][1]);
            score += 10;
        }
        // Sound 1 marks a run longer than this direction's minimum, sound 0 a run of exactly the
        // minimum.
        if (state == 0) {
            if (length > minLength) {
                Engine.playSound(1);
            } else {
                Engine.playSound(0);
            }
        }
        // A colour blaster marks its whole colour through blastColour. A 900 blaster is marked and
        // launches four flying cells. Column and row blasters send their line off the board. Other
        // cells take the run type unless they are already marked or are kind 600.
        for (int i = start; i <= end; i += step) {
            if (isKindInRange(i, 500)) {
                blastColour(start, end, step);
            } else if (isKindInRange(i, 900)) {
                if (cellState[i] == 0) {
                    cellState[i] = type;
                }
                startFlyingCells(4);
                Engine.playSound(6);
            } else if (isKindInRange(i, 400)) {
                blastColumn(cells[i][0], i);
            } else if (isKindInRange(i, 300)) {
                blastRow(cells[i][1], i);
            } else if (cells[i][9] != 600 && cellState[i] == 0) {
                cellState[i] = type;
            }
        }
        if (mode == 0 && isBestScore(score, highScores)) {
            showBanner = true;
        }
        if (mode == 1 && isBestScore(score, timedHighScores)) {
            showBanner = true;
        }
        // Mode 2 target: scoreGoals[level - 1] minus the score. The first time it reaches 0 a
        // token is added and a message floats up; targetReached keeps this to once per level.
        if (mode == 2) {
            scoreToGoal = scoreGoals[level - 1] - score;
            if (scoreToGoal <= 0 && !targetReached) {
                tokenCount++;
                if (tokenCount >= 5) {
                    showFloatText(Engine.texts[86], 20, 832);
                }
                targetReached = true;
                showFloatText(Engine.texts[85], 20, 208);
            }
        }
    }

    /**
     * Reads keys for the current state. During play they steer, rotate, fast-drop and pause; on
     * the intro panel they scroll and close it; on the reward, game over and results screens
     * select moves on. Key codes are GameCanvas values passed straight to isKeyDown.
     */
    private static final void handleInput() {
        if (state == 0) {
            // Key 22 stops the play loop and clears gameActive, so runGameLoop returns once that
            // loop ends.
            if (GameCanvas.isKeyDown(22)) {
                loopRunning = false;
                gameActive = false;
            }
            if (GameCanvas.isKeyDown(15) || GameCanvas.isKeyDown(2)) {
                rotatePieces();
            }
            // With no down key held, a group that has moved below its row target gets fresh
            // targets from adjustPlatform. Holding down sets fastDrop, but only on a settled
            // board.
            if (!GameCanvas.isKeyDown(16) && !GameCanvas.isKeyDown(8)) {
                if (fallingPieces[0][1] > fallingPieces[0][4]) {
                    adjustPlatform();
                }
            } else if (canDropPieces()) {
                fastDrop = true;
            }
            if (GameCanvas.isKeyDown(17) || GameCanvas.isKeyDown(4)) {
                movePiecesSideways((byte) 0);
            }
            if (GameCanvas.isKeyDown(18) || GameCanvas.isKeyDown(6)) {
                movePiecesSideways((byte) 1);
            }
            if (GameCanvas.isKeyDown(19) || GameCanvas.isKeyDown(5)) {
                rotatePieces();
            }
            if (GameCanvas.isKeyDown(12)) {
                pauseGame();
                return;
            }
        } else if (state == 1) {
            if (GameCanvas.isKeyDown(19) || GameCanvas.isKeyDown(5)) {
                closingPanel = true;
            }
            if ((GameCanvas.isKeyDown(15) || GameCanvas.isKeyDown(2)) && canScrollUp) {
                scrollOffset += Engine.font.lineHeight;
            }
            if ((GameCanvas.isKeyDown(16) || GameCanvas.isKeyDown(8)) && canScrollDown) {
                scrollOffset -= Engine.font.lineHeight;
                return;
            }
        } else if (state == 6) {
            // Select on the reward panel moves on to the level intro, with panels back at their
            // start positions.
            if (GameCanvas.isKeyDown(19) || GameCanvas.isKeyDown(5)) {
                resetLayout();
                state = 1;
                return;
            }
        } else if (state == 7) {
            if (GameCanvas.isKeyDown(19) || GameCanvas.isKeyDown(5)) {
                restartGame();
                return;
            }
        } else if (state == 2 && (GameCanvas.isKeyDown(19) || GameCanvas.isKeyDown(5))) {
            releaseResources();
            if (mode == 0) {
                level++;
                if (level >= 4) {
                    try {
                        backgroundImage = Image.createImage("/back_jungle.png");
                    } catch (Exception e) {
                    }
                }
                if (level >= 8) {
                    try {
                        backgroundImage = Image.createImage("/back_waterfall.png");
                    } catch (Exception e2) {
                    }
                }
                if (level >= 12) {
                    try {
                        backgroundImage = Image.createImage("/back_mine.png");
                    } catch (Exception e3) {
                    }
                }
                if (level >= 16) {
                    try {
                        backgroundImage = Image.createImage("/back_pyramid.png");
                    } catch (Exception e4) {
                    }
                }
                if (level < 4) {
                    backgroundImage = null;
                    System.gc();
                }
                startLevel();
                return;
            }
            recordHighScore(score);
            restartGame();
        }
    }

    /**
     * Turns a plain kind into a special one, picked at random among the slots set in levelFlags;
     * with no slot set, the kind comes back unchanged. Slot 0 gives wildcard 200 (only when
     * noSpecialOnBoard), 1 no change, 2 base + 300, 3 base + 500, 5 blocker 600, 6 base + 700 or
     * base + 1100, 7 base + 400, 8 base + 900, 9 kind 800. The blaster families need a base of 4
     * or less.
     */
    private static final int chooseSpecialType(int base) {
        int result = -1;
        int last = 0;
        candidates = new int[levelFlags.length];
        for (int i = 0; i < levelFlags.length - 1; i++) {
            candidates[i] = 0;
            if (levelFlags[i] == 1) {
                candidates[last] = i;
                last++;
            }
        }
        if (last < 1) {
            return base;
        }
        int choice;
        if (last > 1) {
            int pick = Engine.random(0, last);
            choice = candidates[pick];
        } else {
            choice = candidates[0];
        }
        switch (choice) {
            case 0:
                if (noSpecialOnBoard()) {
                    result = 200;
                    break;
                }
                return base;
            case 1:
                result = base;
                break;
            case 2:
                if (base <= 4) {
                    result = base + 300;
                    break;
                }
                result = base;
                break;
            case 3:
                if (base <= 4) {
                    result = base + 500;
                    break;
                }
                result = base;
                break;
            case 5:
                result = 600;
                break;
            case 6:
                if (Engine.random(0, 10) % 2 == 0) {
                    result = base + 700;
                    break;
                }
                result = base + 1100;
                break;
            case 7:
                if (base <= 4) {
                    result = base + 400;
                    break;
                }
                result = base;
                break;
            case 8:
                if (base <= 4) {
                    result = base + 900;
                    break;
                }
                result = base;
                break;
            case 9:
                result = 800;
                break;
            default:
                break;
        }
        spawnCounter = 0;
        candidates = null;
        System.gc();
        // Mode 2 level 3 forces at least a 300-family kind: for base 2, a result below 302, such
        // as an unchanged 2 or a wildcard 200, becomes 302.
        if (mode == 2 && level == 3 && result < base + 300) {
            result = base + 300;
        }
        if (result > -1) {
            return result;
        }
        return base;
    }

    /**
     * Stacks random plain kinds up from the bottom of each column, to a random height bounded by
     * columnCount; even columns call Engine.random for the height with a lower bound of 2. Each
     * new cell is re-rolled until it differs from the cell at index - 1, which for column 0 is the
     * last cell of the row below.
     */
    static final void fillRandomCells() {
        for (int col = 0; col < 8; col++) {
            int rows = Engine.random(0, columnCount + 1);
            if (col % 2 == 0) {
                rows = Engine.random(2, columnCount + 1);
            }
            for (int row = 0; row < rows; row++) {
                int index = col + 8 * row;
                cells[index][9] = Engine.random(1, pieceKinds);
                if (index - 1 >= 0) {
                    while (cells[index][9] == cells[index - 1][9]) {
                        cells[index][9] = Engine.random(1, pieceKinds);
                    }
                }
            }
        }
    }

    /**
     * Builds either a flying set or a preview group of three. Flying pieces start above the screen
     * at a random multiple of 16 and get random plain kinds. Preview pieces stand at x 140 from y
     * 74 upward in state 4, and a random number of them, counting from the bottom, get kinds.
     */
    private static final int[][] createPieces(int count, boolean flying) {
        byte filled = (byte) Engine.random(1, 4);
        int[][] result;
        if (flying) {
            result = new int[count][12];
            for (int i = 0; i < count; i++) {
                result[i][0] = i * 16;
                result[i][1] = 0 - Engine.random(1, 4) * 16;
                result[i][9] = Engine.random(1, pieceKinds);
                result[i][10] = 0;
                result[i][7] = 0;
                result[i][8] = 4;
            }
            return result;
        }
        result = new int[3][12];
        for (int i = 0; i < 3; i++) {
            result[i][0] = 140;
            result[i][1] = 74 - i * 16;
            result[i][9] = 0;
            result[i][10] = 4;
            result[i][7] = 0;
            result[i][8] = 4;
        }
        for (int i = 0; i < filled; i++) {
            result[i][9] = Engine.random(1, pieceKinds);
            // Mode 2 level 4 makes every odd-indexed piece kind 1, the only kind canJoin accepts
            // there. The re-roll just below can still change it when the piece under it is also 1.
            if (mode == 2 && level == 4 && i % 2 == 1) {
                result[i][9] = 1;
            }
            if (i > 0) {
                while (result[i][9] == result[i - 1][9]) {
                    result[i][9] = Engine.random(1, pieceKinds);
                }
            }
            if (i > 1) {
                while (result[i][9] == result[i - 1][9]) {
                    result[i][9] = Engine.random(1, pieceKinds);
                }
            }
            // Past spawnThreshold the piece becomes a special one and the counter restarts, so at
            // most one piece per group is changed.
            if (spawnCounter > spawnThreshold) {
                result[i][9] = chooseSpecialType(result[i][9]);
                spawnCounter = 0;
            }
            // Mode 0 bonus levels hand out artifact pieces 9, 8 and 7 in that order as goalCount
            // falls below 90, 70 and 40; artifactStep makes each appear once.
            if (mode == 0 && isBonusLevel()) {
                if (goalCount < 90 && artifactStep < 1) {
                    result[i][9] = 9;
                    artifactStep = 1;
                }
                if (goalCount < 70 && artifactStep < 2) {
                    result[i][9] = 8;
                    artifactStep = 2;
                }
                if (goalCount < 40 && artifactStep < 3) {
                    result[i][9] = 7;
                    artifactStep = 3;
                }
            }
        }
        spawnCounter++;
        return result;
    }

    /**
     * Returns the y just above the highest occupied cell in the column under pixel x, or 176 when
     * the column is empty. Rows run bottom to top, so the last hit wins: occupied rows 0 and 1
     * give 160 - 16 = 144.
     */
    private static final int findFloorY(int x) {
        int floor = 176;
        int col = x / 16;
        for (int row = 0; row < 12; row++) {
            if (cells[col + row * 8][9] > 0) {
                floor = cells[col + row * 8][1] - 16;
            }
        }
        return floor;
    }

    /**
     * Counts cells of kind 0 across all 96; updateGame stores it for the mode 0 bonus.
     */
    private static final int countEmptyCells() {
        int count = 0;
        for (int i = 0; i < 96; i++) {
            if (cells[i][9] == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills both tables with 800, 790, down to 710, replacing any scores already in them; the
     * arrays are allocated only when null.
     */
    public static final void initScoreTables() {
        if (highScores == null) {
            highScores = new int[10];
        }
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 800 - i * 10;
        }
        if (timedHighScores == null) {
            timedHighScores = new int[10];
        }
        for (int i = 0; i < timedHighScores.length; i++) {
            timedHighScores[i] = 800 - i * 10;
        }
    }

    /**
     * For the board cell at index x, finds where a piece sliding right along its row stops, and
     * stores the destination index in scanIndex. When the cell just to the right is occupied, it
     * stays where it is. Otherwise it stops one column before the nearest occupied cell further
     * right, or at the row's last column. Example: a slider in column 2 with a piece in column 5
     * stops at x 64, column 4.
     */
    private static final int findLeftEdge(int x) {
        scanIndex = Math.abs(x / 8) * 8 + 7;
        int edge = cells[scanIndex][0];
        int startIndex = scanIndex;
        if (cells[x + 1][0] == cells[x][0] + 16 && cells[x + 1][1] <= cells[x][1] && cells[x + 1][9] > 0) {
            edge = cells[x][0];
            scanIndex = x;
        } else {
            for (int i = startIndex; i > x; i--) {
                if (cells[i][0] > cells[x][0] + 16 && cells[i][9] > 0 && cells[i][1] <= cells[x][1]) {
                    edge = cells[i][0] - 16;
                    scanIndex = i - 1;
                }
            }
        }
        return edge;
    }

    /**
     * Mirror of findLeftEdge for a piece sliding left: it stops one column after the nearest
     * occupied cell further left, or at x 0. Example: a slider in column 5 with a piece in column
     * 1 stops at x 32, column 2.
     */
    private static final int findRightEdge(int x) {
        scanIndex = Math.abs(x / 8) * 8;
        int edge = cells[scanIndex][0];
        int startIndex = scanIndex;
        if (cells[x - 1][0] == cells[x][0] - 16 && cells[x - 1][1] <= cells[x][1] && cells[x - 1][9] > 0) {
            edge = cells[x][0];
            scanIndex = x;
        } else {
            for (int i = startIndex; i < x; i++) {
                if (cells[i][0] < cells[x][0] - 16 && cells[i][9] > 0 && cells[i][1] <= cells[x][1]) {
                    edge = cells[i][0] + 16;
                    scanIndex = i + 1;
                }
            }
        }
        return edge;
    }

    /**
     * True when the value beats the table's last entry, so it would enter the table.
     */
    private static final boolean isHighScore(int value, int[] table) {
        if (value > table[table.length - 1]) {
            return true;
        }
        return false;
    }

    /**
     * True when the value beats the table's top entry and the banner has not yet run this game.
     */
    private static final boolean isBestScore(int value, int[] table) {
        if (value > table[0] && bannerFrame == 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets per-level play state and builds a fresh board; setupLevelRules may then override the
     * speeds, goal and state set here. state is set to 1 or 7 before buildBoard, because the run
     * finders only report lengths, without scoring, while state is not 0.
     */
    public static final void startLevel() {
        showBanner = false;
        dropSpeed = 2;
        dropDelay = 20;
        levelBonus = 0;
        emptyCellsBonus = 0;
        System.out.println(new StringBuffer().append("Difficulty ").append(difficulty).toString());
        // After level 20 of mode 0, play wraps to level 1 at a higher difficulty, capped at 3
        // here.
        if (level > 20 && mode == 0) {
            level = 1;
            if (difficulty < 3) {
                difficulty++;
            }
        }
        // Difficulty 2 falls at 4 pixels per frame with 10 waiting frames per row, and difficulty
        // 3 at 8 with 5, against 2 and 20 otherwise.
        if (difficulty == 2) {
            dropSpeed = 4;
            dropDelay = 10;
        }
        if (difficulty == 3) {
            dropSpeed = 8;
            dropDelay = 5;
        }
        if (dropDelay < 1) {
            dropDelay = 1;
        }
        // Modes 1 and 2 reset difficulty to 1 after the speeds above are chosen, so those speeds
        // follow the difficulty held before this call.
        if (mode == 1) {
            difficulty = 1;
            level = 1;
        }
        if (mode == 2) {
            difficulty = 1;
            stageNumber = 1;
        }
        comboLevel = 0;
        state = 1;
        if (hardMode && level > 5) {
            state = 7;
        }
        levelOver = false;
        fastDrop = false;
        dropBlocked = false;
        hasFlyingCells = false;
        artifactStep = 0;
        columnX = Engine.random(0, 8) * 16;
        ghostY = 176;
        minRunHoriz = 3;
        minRunVert = 3;
        minRunDiag = 3;
        pieceKinds = 5;
        blinkTick = 0;
        spawnCounter = 0;
        clearedCount = 0;
        // Starting stack height grows with difficulty through columnCount.
        columnCount = (byte) (3 + difficulty);
        flashCell = -1;
        timeLeft = 30;
        totalSeconds = 30;
        tickDeadline = System.currentTimeMillis() + 1000L;
        fourMatchCount = 0;
        fiveMatchCount = 0;
        setupLevelRules();
        buildBoard();
        createFallingPieces();
    }

    /**
     * Allocates any released board arrays, then refills the board until none of the three finders
     * reports a run. The first preview group is created last.
     */
    private static final void buildBoard() {
        if (cells == null) {
            cells = new int[96][20];
        }
        if (fallingPieces == null) {
            fallingPieces = new int[3][20];
        }
        if (nextPieces == null) {
            nextPieces = new int[3][20];
        }
        if (cellState == null) {
            cellState = new byte[96];
        }
        clearBoard();
        fillRandomCells();
        while (findHorizontalMatch() > 0 || findVerticalMatch() > 0 || findDiagonalMatch() > 0) {
            clearBoard();
            fillRandomCells();
        }
        nextPieces = createPieces(3, false);
    }

    /**
     * Starts a slider moving: kinds above 1100 head right using findLeftEdge, and 701 to 706 head
     * left using findRightEdge. [6] takes the stop x, [2] keeps the start x for the reset, and
     * state 11 hands the cell to updateGame.
     */
    private static final void startSlide(int index) {
        if (cells[index][9] > 1100) {
            cells[index][6] = findLeftEdge(index);
        } else {
            cells[index][6] = findRightEdge(index);
        }
        cells[index][2] = cells[index][0];
        cells[index][10] = 11;
    }

    /**
     * True unless the column to the left holds an occupied cell whose y is at or above y, so a
     * group cannot move into a stack that reaches its bottom piece.
     */
    private static final boolean isLeftClear(int x, int y) {
        for (int i = 0; i < 96; i++) {
            if (cells[i][1] <= y && cells[i][0] == x - 16 && cells[i][9] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether two cells can belong to one run. Direction 1 needs the same row, 2 the same
     * column, 3 a different row and column. Empty cells, level-over fill 1000 and blocker 600 do
     * not join, and mode 2 level 4 accepts only pairs of kind 1. Equal kinds join, wildcard 200
     * joins any other allowed kind, and 800 joins 4. Blaster offsets 300, 400, 500 and 900 are
     * stripped, so 301 joins 1 and 501 joins 301.
     */
    private static final boolean canJoin(int a1, int a2, int direction) {
        if (direction == 1 && cells[a1][1] != cells[a2][1]) {
            return false;
        }
        if (direction == 2 && cells[a1][0] != cells[a2][0]) {
            return false;
        }
        if (direction == 3 && (cells[a1][1] == cells[a2][1] || cells[a1][0] == cells[a2][0])) {
            return false;
        }
        if (ComboGame.mode == 2 && level == 4 && (cells[a1][9] != 1 || cells[a2][9] != 1)) {
            return false;
        }
        if (cells[a1][9] == 0 || cells[a2][9] == 0 || cells[a1][9] == 1000 || cells[a2][9] == 1000) {
            return false;
        }
        if (cells[a1][9] == 600 || cells[a2][9] == 600) {
            return false;
        }
        if (cells[a1][9] == cells[a2][9]) {
            return true;
        }
        if (cells[a1][9] == 200) {
            return true;
        }
        if (cells[a2][9] == 200) {
            return true;
        }
        if (cells[a1][9] == 800 && cells[a2][9] == 4) {
            return true;
        }
        if (cells[a2][9] == 800 && cells[a1][9] == 4) {
            return true;
        }
        if (cells[a1][9] - 300 == cells[a2][9] || cells[a2][9] - 300 == cells[a1][9]) {
            return true;
        }
        if (cells[a1][9] - 400 == cells[a2][9] || cells[a2][9] - 400 == cells[a1][9]) {
            return true;
        }
        if (cells[a1][9] - 500 == cells[a2][9] || cells[a2][9] - 500 == cells[a1][9]) {
            return true;
        }
        if (cells[a1][9] - 900 == cells[a2][9] || cells[a2][9] - 900 == cells[a1][9]) {
            return true;
        }
        if (cells[a1][9] - 300 == cells[a2][9] - 300) {
            return true;
        }
        if (cells[a1][9] - 400 == cells[a2][9] - 400) {
            return true;
        }
        if (cells[a1][9] - 500 == cells[a2][9] - 500) {
            return true;
        }
        if (cells[a1][9] - 900 == cells[a2][9] - 900) {
            return true;
        }
        if (cells[a1][9] - 500 == cells[a2][9] - 300 || cells[a2][9] - 500 == cells[a1][9] - 300) {
            return true;
        }
        if (cells[a1][9] - 500 == cells[a2][9] - 400 || cells[a2][9] - 500 == cells[a1][9] - 400) {
            return true;
        }
        if (cells[a1][9] - 500 == cells[a2][9] - 900 || cells[a2][9] - 500 == cells[a1][9] - 900) {
            return true;
        }
        if (cells[a1][9] - 300 == cells[a2][9] - 400 || cells[a2][9] - 300 == cells[a1][9] - 400) {
            return true;
        }
        if (cells[a1][9] - 300 == cells[a2][9] - 900 || cells[a2][9] - 300 == cells[a1][9] - 900) {
            return true;
        }
        if (cells[a1][9] - 400 == cells[a2][9] - 900 || cells[a2][9] - 400 == cells[a1][9] - 900) {
            return true;
        }
        if (cells[a1][9] >= 7 && cells[a1][9] <= 9) {
            return false;
        }
        if (cells[a1][9] >= 7 && cells[a1][9] <= 9) {
            return false;
        }
        return false;
    }

    /**
     * Shifts the group one column only while it is falling or waiting (state 0 or 1), staying
     * within x 0 to 112 and out of stacks. columnX follows the bottom piece, so the marker and the
     * next spawn use the new column.
     */
    private static final void movePiecesSideways(byte direction) {
        if (fallingPieces[0][10] == 0 || fallingPieces[0][10] == 1) {
            switch (direction) {
                case 0:
                    if (fallingPieces[0][0] > 0 && isLeftClear(fallingPieces[0][0], fallingPieces[0][1])) {
                        for (int i = 0; i < fallingPieces.length; i++) {
                            fallingPieces[i][0] -= 16;
                        }
                    }
                    break;
                case 1:
                    if (fallingPieces[0][0] < 112 && isRightClear(fallingPieces[0][0], fallingPieces[0][1])) {
                        for (int i = 0; i < fallingPieces.length; i++) {
                            fallingPieces[i][0] += 16;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        columnX = fallingPieces[0][0];
    }

    /**
     * Called for each repaint. It draws nothing while drawEnabled is off; otherwise drawMode picks
     * the screen: 0 loading bar, 1 splash, 2 menu, 3 game by state, 4 game over text, 6 and 7
     * full-screen images on the 176 by 208 screen.
     */
    public static final void paintFrame(Graphics g) {
        if (!drawEnabled) {
            return;
        }
        switch (drawMode) {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // Loading bar: the first clip shows the top 20-pixel strip of loadingImage. The
                // second reveals loadProgress pixels of the strip below it by drawing the image 20
                // pixels higher.
                g.setClip((176 >> 1) - loadingImage.getWidth() / 2, 94, 124, 20);
                g.drawImage(loadingImage, (176 >> 1) - loadingImage.getWidth() / 2, 94, 0);
                g.setClip((176 >> 1) - loadingImage.getWidth() / 2, 94, loadProgress, 20);
                g.drawImage(loadingImage, (176 >> 1) - loadingImage.getWidth() / 2, 74, 0);
                return;
            case 1:
                g.setColor(16777215);
                if (darkMode) {
                    g.setColor(5908480);
                }
                g.fillRect(0, 0, 176, 208);
                g.drawImage(splashImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 2:
                Engine.drawMenu(g);
                return;
            case 3:
                // While paused, no game screen is drawn here.
                if (!paused) {
                    switch (state) {
                        case 0:
                            if (!paused) {
                                paintBoard(g);
                                break;
                            }
                            Engine.drawMenu(g);
                            break;
                        case 1:
                            drawLevelIntro(g);
                            break;
                        case 2:
                            drawStats(g);
                            break;
                        case 3:
                            drawPaused(g);
                            break;
                        case 6:
                            drawRewardPanel(g);
                            break;
                        case 7:
                            drawGameOverPanel(g);
                            break;
                        default:
                            break;
                    }
                }
                GameCanvas.resetClip(g);
                return;
            case 4:
                drawShadowText(g, "Game Over");
                break;
            case 6:
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(snowImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                g.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                return;
            default:
                break;
        }
    }

    /**
     * Draws each non-null piece by its animation state and, for the timed states, advances the
     * tick in [7], so effect length depends on painting. States 2 and 8 run 17 ticks, then switch
     * to 5 and sink from their saved y; in state 2 the piece shows only on ticks 4 to 7 and 12 to
     * 15. States 9 and 10 blink the same way, then stay drawn while updateGame slides them off
     * after tick 16.
     */
    public static final void drawPieceArray(Graphics g, int[][] pieces) {
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i] != null) {
                switch (pieces[i][10]) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 12:
                        drawPiece(g, pieces[i], i, pieces.length);
                        break;
                    case 2:
                        if (pieces[i][7] > 16) {
                            pieces[i][3] = pieces[i][1];
                            pieces[i][10] = 5;
                            pieces[i][7] = 0;
                            break;
                        }
                        if (pieces[i][7] >= 4 && pieces[i][7] <= 7 || pieces[i][7] >= 12 && pieces[i][7] <= 15) {
                            drawPiece(g, pieces[i], i, pieces.length);
                        }
                        drawEffect(g, pieces[i][0], pieces[i][1], pieces[i][10]);
                        pieces[i][7]++;
                        break;
                    case 8:
                        if (pieces[i][7] > 16) {
                            pieces[i][3] = pieces[i][1];
                            pieces[i][10] = 5;
                            pieces[i][7] = 0;
                            break;
                        }
                        drawPiece(g, pieces[i], i, pieces.length);
                        drawEffect(g, pieces[i][0], pieces[i][1], pieces[i][10]);
                        pieces[i][7]++;
                        break;
                    case 9:
                    case 10:
                        if (pieces[i][7] > 16) {
                            drawPiece(g, pieces[i], i, pieces.length);
                            break;
                        }
                        if (pieces[i][7] >= 4 && pieces[i][7] <= 7 || pieces[i][7] >= 12 && pieces[i][7] <= 15) {
                            drawPiece(g, pieces[i], i, pieces.length);
                        }
                        drawEffect(g, pieces[i][0], pieces[i][1], pieces[i][10]);
                        pieces[i][7]++;
                        break;
                    case 11:
                        drawPiece(g, pieces[i], i, pieces.length);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Saves records and, unless already paused, notes the pause start and opens menu screen 6.
     * setPhase stores the menu phase, which runGameLoop enters only after the play loop stops;
     * resumeGame sets phase 3 again.
     */
    public static final void pauseGame() {
        Engine.saveRecords();
        if (!paused) {
            pauseStart = System.currentTimeMillis();
            paused = true;
            Engine.setScreen((short) 6);
            setPhase(2, 2, false);
        }
    }

    /**
     * Same pause as pauseGame, but it opens menu screen 19 after an artifact set is found.
     */
    public static final void showArtifactFound() {
        Engine.saveRecords();
        if (!paused) {
            pauseStart = System.currentTimeMillis();
            paused = true;
            Engine.setScreen((short) 19);
            setPhase(2, 2, false);
        }
    }

    /**
     * Draws the text black at (5, 5), then white one pixel lower and to the right, giving a drop
     * shadow.
     */
    public static final void drawShadowText(Graphics graphics, String text) {
        graphics.setColor(0);
        graphics.drawString(text, 5, 5, 0);
        graphics.setColor(16777215);
        graphics.drawString(text, 6, 6, 0);
    }

    /**
     * Ends the current game. It records a mode 0 score, resets score, level and banner, builds a
     * level 1 board, and stops the play loop with the menu as the next phase.
     */
    public static final void restartGame() {
        releaseResources();
        if (mode == 0) {
            recordHighScore(score);
        }
        bannerFrame = 0;
        score = 0;
        level = 1;
        startLevel();
        resetLayout();
        nextPhase = 2;
        loopRunning = false;
    }

    /**
     * Aims the group's next stop at the row line just below its bottom piece. Rows are checked
     * bottom to top and the last one still below the piece wins: at y 40 that is row 8 at y 48, so
     * the pieces target 48, 32 and 16.
     */
    private static final void adjustPlatform() {
        int top = 176;
        int col = fallingPieces[0][0] / 16;
        for (int i = 0; i < 12; i++) {
            if (fallingPieces[0][1] < cells[col + i * 8][1]) {
                top = cells[col + i * 8][1];
            }
        }
        for (int i = 0; i < fallingPieces.length; i++) {
            fallingPieces[i][4] = top - i * 16;
        }
    }

    /**
     * Empties every message text and slot, marking all slots free.
     */
    private static final void clearMessages() {
        for (int i = 0; i < messageTexts.length; i++) {
            messageTexts[i] = "";
        }
        for (int i = 0; i < messageSlots.length; i++) {
            messageSlots[i][0] = 0;
            messageSlots[i][1] = 0;
        }
    }

    /**
     * Puts every panel back above the screen and resets intro scrolling, so the next panel slides
     * in from the top.
     */
    public static final void resetLayout() {
        levelX = 8;
        levelY = -160;
        statsX = 8;
        statsY = -160;
        rewardX = 8;
        rewardY = -160;
        gameOverX = 8;
        scrollOffset = 0;
    }

    /**
     * Mirror of isLeftClear for the column to the right.
     */
    private static final boolean isRightClear(int x, int y) {
        for (int i = 0; i < 96; i++) {
            if (cells[i][1] <= y && cells[i][0] == x + 16 && cells[i][9] > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cycles kinds within the group without moving the pieces. Two pieces swap; with three, the
     * bottom takes the middle kind, the middle the top and the top the bottom. Sound 4 plays even
     * when a single piece leaves nothing to change.
     */
    private static final void rotatePieces() {
        Engine.playSound(4);
        switch (pieceCount) {
            case 2:
                {
                    int first = fallingPieces[0][9];
                    fallingPieces[0][9] = fallingPieces[1][9];
                    fallingPieces[1][9] = first;
                    return;
                }
            case 3:
                {
                    int first = fallingPieces[0][9];
                    int second = fallingPieces[1][9];
                    int third = fallingPieces[2][9];
                    fallingPieces[0][9] = second;
                    fallingPieces[1][9] = third;
                    fallingPieces[2][9] = first;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sends every occupied cell in row y sideways off the board: cells at or left of the hit cell
     * head for x -16, the rest for 176, and [2] saves x for the reset. cellState 6 becomes
     * animation 9.
     */
    private static final void blastRow(int y, int target) {
        for (byte cell = 0; cell < 96; cell++) {
            if (cells[cell][9] > 0 && cells[cell][1] == y) {
                if (cells[cell][0] <= cells[target][0]) {
                    cells[cell][6] = -16;
                } else {
                    cells[cell][6] = 176;
                }
                cells[cell][2] = cells[cell][0];
                cellState[cell] = 6;
            }
        }
    }

    /**
     * Runs the phase machine on the calling thread until gameActive is cleared. Each pass enters
     * nextPhase, whose code sets the following phase before continuing. Startup goes 0 loading, 6
     * and 7 image screens, 1 splash, then 2 menu; phase 3 plays a game and returns to the menu.
     * Timed screens busy-wait on canvas.currentTime while repainting.
     */
    public static final void runGameLoop() {
        canvas = Incadia.canvas;
        gameActive = true;
        setPhase(0, 0, false);
        while (true) {
            if (!gameActive) {
                drawEnabled = false;
                Engine.unload();
                return;
            }
            switch (nextPhase) {
                case 0:
                    {
                        try {
                            loadingImage = Image.createImage("/loading.png");
                        } catch (Exception e) {
                        }
                        drawEnabled = true;
                        loadProgress = 0;
                        // The canvas runs on its own top-priority thread while Engine.loadAll
                        // works on this one; it is stopped through canvas.isRunning and waited on
                        // before phase 6.
                        Thread thread = new Thread(canvas);
                        thread.setPriority(Thread.MAX_PRIORITY);
                        thread.start();
                        Engine.loadAll();
                        // When loadAll leaves loadProgress short of the image width, the bar is
                        // filled and phase 0 runs again; otherwise loading ends.
                        if (loadProgress < loadingImage.getWidth()) {
                            loadProgress = loadingImage.getWidth();
                        } else {
                            setPhase(6, 6, false);
                            canvas.isRunning = false;
                            while (thread.isAlive()) {
                            }
                            loadingImage = null;
                            System.gc();
                        }
                        Engine.loadImages(0, 3);
                        continue;
                    }
                case 1:
                    {
                        try {
                            splashImage = Image.createImage("/dm.png");
                        } catch (Exception e) {
                        }
                        long deadline = System.currentTimeMillis() + 1000L;
                        setPhase(-1, 1, true);
                        // One-second splash; then the score tables are set and the images from
                        // index 9 onward load.
                        while (canvas.currentTime < deadline) {
                            canvas.updateTime();
                            canvas.repaintNow();
                        }
                        initScoreTables();
                        setPhase(2, 2, false);
                        splashImage = null;
                        System.gc();
                        Engine.loadImages(9, Engine.imageCount);
                        continue;
                    }
                case 2:
                    {
                        loopRunning = true;
                        drawEnabled = true;
                        Engine.resetScreen();
                        Engine.setScreen((short) 0);
                        Engine.stopSounds();
                        Engine.playSound(2);
                        Engine.loadRecords();
                        unlockStage1 = (byte) Engine.savedUnlocked1;
                        unlockStage2 = (byte) Engine.savedUnlocked2;
                        unlockStage3 = (byte) Engine.savedUnlocked3;
                        unlockStage4 = (byte) Engine.savedUnlocked4;
                        artifactCount = (byte) Engine.savedArtifactCount;
                        tokenCount = (byte) Engine.savedTokenCount;
                        // Menu loop: while the canvas is visible, each pass updates time, keys,
                        // effects and the menu, then repaints. It ends when loopRunning is
                        // cleared.
                        while (loopRunning) {
                            if (GameCanvas.visible) {
                                canvas.updateTime();
                                GameCanvas.pollKeys();
                                Engine.updateEffects();
                                Engine.updateMenu();
                                canvas.repaintNow();
                            }
                        }
                        canvas.repaintNow();
                        System.gc();
                        System.gc();
                        System.gc();
                        System.gc();
                        continue;
                    }
                case 3:
                    Engine.stopSounds();
                    loopRunning = true;
                    startLevel();
                    // Play loop. While the canvas is hidden it sleeps 100 ms per pass. Input and
                    // game updates run only when not paused, and updates only in states 0 and 2,
                    // so the intro, reward and game over panels freeze the board. Exceptions from
                    // an update are printed and the loop goes on.
                    while (loopRunning) {
                        try {
                            if (!GameCanvas.visible) {
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                }
                                continue;
                            }
                            canvas.updateTime();
                            GameCanvas.pollKeys();
                            if (!paused) {
                                handleInput();
                                if (state == 0 || state == 2) {
                                    try {
                                        updateGame();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                Engine.updateMenu();
                            }
                            Engine.updateEffects();
                            drawEnabled = true;
                            canvas.repaintNow();
                        } catch (Exception e) {
                        }
                    }
                    // A game left while paused is resumed first, which sets phase 3; the setPhase
                    // below then replaces it with the menu.
                    if (paused) {
                        resumeGame();
                    }
                    releaseResources();
                    setPhase(2, 2, false);
                    continue;
                case 4:
                    {
                        // Six-second screen; each poll that sees the skip key pressed takes 3
                        // seconds off the deadline.
                        long deadline = System.currentTimeMillis() + 6000L;
                        drawEnabled = true;
                        while (canvas.currentTime < deadline) {
                            canvas.updateTime();
                            canvas.repaintNow();
                            if (GameCanvas.anyKeyPressed(GameCanvas.skipKey)) {
                                deadline -= 3000L;
                            }
                        }
                        paused = false;
                        setPhase(2, 2, false);
                        continue;
                    }
                case 6:
                    {
                        try {
                            snowImage = Image.createImage("/snowstep.png");
                        } catch (Exception e) {
                        }
                        long deadline = System.currentTimeMillis() + 1000L;
                        setPhase(-1, 6, true);
                        while (canvas.currentTime < deadline) {
                            canvas.updateTime();
                            canvas.repaintNow();
                        }
                        setPhase(7, 7, false);
                        snowImage = null;
                        System.gc();
                        Engine.loadImages(3, 7);
                        continue;
                    }
                case 7:
                    {
                        try {
                            titleImage = Image.createImage("/mgd.png");
                        } catch (Exception e) {
                        }
                        long deadline = System.currentTimeMillis() + 1000L;
                        setPhase(-1, 7, true);
                        while (canvas.currentTime < deadline) {
                            canvas.updateTime();
                            canvas.repaintNow();
                        }
                        setPhase(1, 1, false);
                        titleImage = null;
                        System.gc();
                        Engine.loadImages(7, 9);
                        continue;
                    }
                default:
                    continue;
            }
        }
    }

    /**
     * Inserts the score into the table of mode 0 or 1 when it beats the last entry, shifting lower
     * entries down and dropping the last. The check uses value and the insertion the score field;
     * callers pass score. Example: 795 into 800, 790, ..., 710 moves 790 to 720 down one place and
     * writes 795 at index 1.
     */
    private static final void recordHighScore(int value) {
        if (mode == 0) {
            if (value > highScores[highScores.length - 1]) {
                insertIndex = highScores.length - 1;
                // insertIndex stops one place above the new entry's slot, or at -1 for a new best,
                // hence the increment after the loop.
                while (insertIndex >= 0 && score >= highScores[insertIndex]) {
                    if (insertIndex != 0) {
                        highScores[insertIndex] = highScores[insertIndex - 1];
                    }
                    insertIndex--;
                }
                insertIndex++;
                highScores[insertIndex] = score;
                Engine.saveRecords();
                return;
            }
        } else if (mode == 1 && value > timedHighScores[timedHighScores.length - 1]) {
            insertIndex = timedHighScores.length - 1;
            while (insertIndex >= 0 && score >= timedHighScores[insertIndex]) {
                if (insertIndex != 0) {
                    timedHighScores[insertIndex] = timedHighScores[insertIndex - 1];
                }
                insertIndex--;
            }
            insertIndex++;
            timedHighScores[insertIndex] = (short) score;
            Engine.saveRecords();
            return;
        }
    }

    /**
     * Sets the goal, run lengths, piece variety and enabled specials of the level by mode, and may
     * divert the level to the reward panel. spawnThreshold goes back to 7 on each call.
     */
    private static final void setupLevelRules() {
        spawnThreshold = 7;
        if (mode == 1) {
            minRunHoriz = 3;
            minRunVert = 3;
            minRunDiag = 3;
            goalCount = (short) (20 + (level - 1));
            for (int i = 0; i < levelFlags.length - 1; i++) {
                levelFlags[i] = 0;
            }
            showPanel = false;
            bonusApplied = false;
            if (level > 6) {
                pieceKinds = 6;
            }
            if (level > 17) {
                pieceKinds = 7;
            }
            timeLeft = 45;
            totalSeconds = timeLeft;
            return;
        }
        if (mode == 0) {
            // Mode 0 levels 5, 10 and 15 raise the current difficulty's reward count, up to 3, and
            // open the reward panel unless levelRewarded is set.
            if ((level == 5 || level == 10 || level == 15) && !levelRewarded) {
                if (difficulty == 1 && unlockStage1 < 3) {
                    unlockStage1++;
                }
                if (difficulty == 2 && unlockStage2 < 3) {
                    unlockStage2++;
                }
                if (difficulty == 3 && unlockStage3 < 3) {
                    unlockStage3++;
                }
                if (difficulty == 4 && unlockStage4 < 3) {
                    unlockStage4++;
                }
                state = 6;
                Engine.saveRecords();
            }
            // Difficulty 4 adds 50 to the goal, sets columnCount to 8 and drops at 8 pixels per
            // frame with no wait.
            goalCount = levelGoals[level - 1];
            if (difficulty == 4) {
                goalCount += 50;
                columnCount = 8;
                dropSpeed = 8;
                dropDelay = 0;
            }
            for (int i = 0; i < levelFlags.length - 1; i++) {
                levelFlags[i] = 0;
            }
            showPanel = false;
            if (level > 6) {
                pieceKinds = 6;
            }
            if (level > 17) {
                pieceKinds = 7;
            }
            minRunHoriz = 3;
            minRunVert = 3;
            minRunDiag = 3;
            if (isBonusLevel()) {
                levelFlags[1] = 1;
            } else {
                levelFlags[1] = 0;
            }
            // Specials arrive by level: wildcard from 2 except 4 and 5, row blasters from 4 except
            // 5, colour blasters from 5, blockers from 9, sliders from 10, column blasters from
            // 12, flying blasters from 14.
            if (level > 1 && level != 4 && level != 5) {
                levelFlags[0] = 1;
            }
            if (level > 3 && level != 5) {
                levelFlags[2] = 1;
            }
            if (level > 11) {
                levelFlags[7] = 1;
            }
            if (level > 4) {
                levelFlags[3] = 1;
            }
            if (level > 8) {
                levelFlags[5] = 1;
            }
            if (level > 9) {
                levelFlags[6] = 1;
            }
            if (level > 13) {
                levelFlags[8] = 1;
            }
            // Levels 1, 6, 11, 15, 16, 19 and 20 show the plain intro text instead of a new-piece
            // panel.
            if (level != 1 && level != 6 && level != 11 && level != 15 && level != 16 && level != 19 && level != 20) {
                showPanel = true;
            }
            bonusApplied = false;
            return;
        }
        if (mode == 2) {
            minRunHoriz = 3;
            minRunVert = 3;
            minRunDiag = 3;
            goalCount = (short) (20 + (stageNumber - 1));
            scoreToGoal = scoreGoals[level - 1];
            targetReached = false;
            for (int i = 0; i < levelFlags.length - 1; i++) {
                levelFlags[i] = 0;
            }
            showPanel = false;
            bonusApplied = false;
            // Mode 2 levels: 1 needs runs of 4; 2 counts horizontal runs only, since 96 exceeds
            // any vertical or diagonal run; 3 spawns row and column blasters every few groups; 4
            // plays kind 1 against a timer toward a smaller goal; 5 needs runs of 5.
            if (level == 1) {
                minRunHoriz = 4;
                minRunVert = 4;
                minRunDiag = 4;
            } else if (level == 2) {
                minRunHoriz = 3;
                minRunVert = 96;
                minRunDiag = 96;
            } else if (level == 3) {
                for (int i = 0; i < levelFlags.length - 1; i++) {
                    levelFlags[i] = 0;
                }
                minRunHoriz = 3;
                minRunVert = 3;
                minRunDiag = 3;
                spawnThreshold = 2;
                levelFlags[0] = 0;
                levelFlags[2] = 1;
                levelFlags[7] = 1;
            } else if (level == 4) {
                minRunHoriz = 3;
                goalCount = (short) (10 + (stageNumber - 1));
            } else if (level == 5) {
                minRunHoriz = 5;
                minRunVert = 5;
                minRunDiag = 5;
            }
        }
    }

    /**
     * Promotes the preview group to the falling group at columnX, stacked from y 0 upward in
     * 16-pixel steps, each with a first row target 16 pixels lower, and rolls a new preview. A
     * resolveMatches pass that marks nothing ends the combo chain.
     */
    private static final void createFallingPieces() {
        pieceCount = 0;
        fallingPieces = nextPieces;
        nextPieces = createPieces(3, false);
        for (int i = 0; i < fallingPieces.length; i++) {
            if (fallingPieces[i][9] > 0) {
                pieceCount++;
            }
            fallingPieces[i][0] = columnX;
            fallingPieces[i][1] = 0 - i * 16;
            fallingPieces[i][4] = fallingPieces[i][1] + 16;
            fallingPieces[i][11] = fallingPieces[i][1];
            fallingPieces[i][10] = 0;
        }
        if (resolveMatches() == 0) {
            comboLevel = 0;
        }
    }

    /**
     * True when the cell's kind is kind + 1 to kind + 4, the four base colours of a special
     * family.
     */
    private static final boolean isKindInRange(int index, int kind) {
        if (cells[index][9] - kind > 0 && cells[index][9] - kind <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Looks for the artifact set stacked in one column: 9 at the bottom, 8 above it, 7 on top. The
     * first set found is marked for clearing, counted, saved and announced by pausing on the
     * artifact screen.
     */
    private static final void checkSpecialCombo() {
        for (byte cell = 16; cell < 96; cell++) {
            if (cells[cell][9] == 7 && cells[cell - 8][9] == 8 && cells[cell - 16][9] == 9) {
                cellState[cell] = 7;
                cellState[cell - 8] = 7;
                cellState[cell - 16] = 7;
                artifactCount++;
                Engine.saveRecords();
                showArtifactFound();
                return;
            }
        }
    }

    /**
     * Mode 0 levels 3, 8, 13, 17 and 19 are bonus levels with artifact pieces.
     */
    private static final boolean isBonusLevel() {
        if (level != 3 && level != 8 && level != 13 && level != 17 && level != 19) {
            return false;
        }
        return true;
    }

    /**
     * Ends a pause, adds its length to pausedMillis unless that holds -1, and sets play as the
     * next phase.
     */
    public static final void resumeGame() {
        paused = false;
        if (pausedMillis != -1L) {
            pausedMillis += System.currentTimeMillis() - pauseStart;
        }
        setPhase(3, 3, false);
    }

    /**
     * Advances one frame of play: drop limits, goal and timer checks, flying cells, the falling
     * group's state, then each board cell's animation, ending with resolveMatches. While the
     * level-over sweep runs, only sinking cells move.
     */
    public static final void updateGame() {
        int fallState = fallingPieces[0][10];
        if (!levelOver) {
            computeDropLimit();
            // Mode 0 ends the level when the goal count reaches 0, recording the empty cells for
            // the bonus.
            if (mode == 0 && goalCount < 1) {
                goalCount = 0;
                if (!levelOver) {
                    emptyCellCount = (byte) countEmptyCells();
                    levelOver = true;
                    levelRewarded = false;
                    Engine.saveRecords();
                    Engine.playSound(3);
                }
            }
            if (mode == 1 || mode == 2) {
                // Timed modes tick once per second of wall-clock time; only mode 1 and mode 2
                // level 4 end when time runs out.
                if (System.currentTimeMillis() > tickDeadline) {
                    tickDeadline = System.currentTimeMillis() + 1000L;
                    timeLeft--;
                }
                if ((mode != 2 || level == 4) && timeLeft < 1) {
                    timeLeft = 0;
                    if (!levelOver) {
                        levelOver = true;
                        Engine.saveRecords();
                        Engine.playSound(3);
                    }
                }
                // A met goal in a timed mode starts the next level (mode 1) or stage (mode 2) with
                // a larger goal. Mode 2 levels 2, 4 and 5 also clear bottom rows, fewer rows as
                // stages rise.
                if (goalCount < 1) {
                    goalCount = (short) (25 + (level - 1));
                    if (mode == 1) {
                        level++;
                    } else {
                        stageNumber++;
                        if (level == 2 || level == 5 || level == 4) {
                            goalCount = (short) (15 + (stageNumber - 1));
                            if (level == 4) {
                                clearRows(4);
                            } else if (stageNumber == 2) {
                                clearRows(3);
                            } else if (stageNumber == 3) {
                                clearRows(2);
                            } else {
                                clearRows(1);
                            }
                        }
                    }
                    if (dropSpeed < 16) {
                        if (level > 5) {
                            dropSpeed = 4;
                        }
                        if (level > 12) {
                            dropSpeed = 8;
                        }
                    }
                    // dropDelay drops by 4 per goal met and can go below 0: from 10 it goes to 6,
                    // 2 and -2, after which the group steps a row on every waiting frame.
                    if (dropDelay > 0) {
                        dropDelay -= 4;
                    }
                    showFloatText(Engine.texts[14], 30, 180);
                    Engine.saveRecords();
                    Engine.playSound(3);
                }
            }
            int flyingLeft = 0;
            // Flying cells fall 4 pixels per frame to their floor, then write their kind into the
            // board cell there and are removed. The flag clears once none is left in the air.
            if (hasFlyingCells) {
                for (int f = 0; f < flyingCells.length; f++) {
                    if (flyingCells[f] != null) {
                        if (flyingCells[f][1] < flyingCells[f][5]) {
                            flyingCells[f][1] += 4;
                        } else {
                            flyingCells[f][1] = flyingCells[f][5];
                            flyingCells[f][10] = 6;
                            setCellAt(flyingCells[f][9], flyingCells[f][0], flyingCells[f][1]);
                            flyingCells[f] = null;
                        }
                        if (flyingCells[f] != null && flyingCells[f][10] == 0) {
                            flyingLeft++;
                        }
                    }
                }
                if (flyingLeft == 0) {
                    hasFlyingCells = false;
                } else {
                    hasFlyingCells = true;
                }
            }
            // Falling group states: 0 moves toward the row target or drop limit, 1 waits on a row
            // line, 6 has landed and is written into the board.
            switch (fallState) {
                case 0:
                    // Example: at speed 2 a group needs 8 frames to cover a 16-pixel row, then
                    // switches to state 1 to wait.
                    if (fallingPieces[0][1] < fallingPieces[0][5]) {
                        for (int p = 0; p < fallingPieces.length; p++) {
                            if (fastDrop) {
                                if (canDropPieces()) {
                                    fallingPieces[p][1] += dropSteps[3];
                                }
                            } else if (fallingPieces[p][1] < fallingPieces[p][4]) {
                                if (canDropPieces()) {
                                    fallingPieces[p][1] += dropSpeed;
                                }
                            } else {
                                fallingPieces[p][10] = 1;
                            }
                        }
                        break;
                    }
                    // At or past the drop limit the group snaps onto it and lands.
                    for (int p = 0; p < fallingPieces.length; p++) {
                        fallingPieces[p][1] = fallingPieces[p][5];
                        fallingPieces[p][10] = 6;
                    }
                    break;
                case 1:
                    if (fastDrop) {
                        for (int p = 0; p < fallingPieces.length; p++) {
                            fallingPieces[p][10] = 0;
                        }
                        break;
                    }
                    // Waiting ends when dropTimer passes dropDelay: with a delay of 20 that is the
                    // 22nd waiting frame. The group then aims one row lower.
                    if (dropTimer > dropDelay) {
                        for (int p = 0; p < fallingPieces.length; p++) {
                            fallingPieces[p][1] = fallingPieces[p][4];
                            fallingPieces[p][4] = fallingPieces[p][1] + 16;
                            fallingPieces[p][10] = 0;
                        }
                        dropTimer = 0;
                        break;
                    }
                    dropTimer++;
                    break;
                case 6:
                    for (int p = 0; p < fallingPieces.length; p++) {
                        fallingPieces[p][10] = 1;
                    }
                    // The board cell under the bottom piece is found by position, and placePieces
                    // fills upward from there.
                    for (int s = 0; s < 96; s++) {
                        if (fallingPieces[0][0] == cells[s][0] && fallingPieces[0][1] == cells[s][1]) {
                            placePieces(s, fallingPieces);
                        }
                    }
                    if (fastDrop) {
                        fastDrop = false;
                    }
                    createFallingPieces();
                    break;
                default:
                    break;
            }
            dropBlocked = false;
            // An occupied cell in the top row (index 88 and up) ends the game in mode 0 and the
            // level otherwise, and stops this frame's update before resolveMatches.
            for (int c2 = 0; c2 < cells.length; c2++) {
                if (cells[c2][9] > 0 && c2 >= 88) {
                    if (!levelOver) {
                        System.out.println("Hit top !");
                        if (mode == 0) {
                            state = 7;
                        } else {
                            levelOver = true;
                        }
                        Engine.saveRecords();
                        Engine.playSound(3);
                    }
                    return;
                }
                switch (cells[c2][10]) {
                    // Sinking cells fall 8 pixels per frame. Past y 224 they become empty at their
                    // saved y and count toward the goal.
                    case 5:
                        if (cells[c2][1] <= 224) {
                            cells[c2][1] += 8;
                            break;
                        }
                        cells[c2][10] = 6;
                        cells[c2][9] = 0;
                        cells[c2][1] = cells[c2][3];
                        goalCount--;
                        clearedCount++;
                        break;
                    case 6:
                        {
                            // At rest: a random plain piece in the lower six rows may be picked
                            // for the idle flash when the clock's milliseconds divide by 20; a
                            // cell over an empty cell starts to fall; sliders start moving.
                            int randomCell = Engine.random(0, 48);
                            if (cells[randomCell][9] > 0 && cells[randomCell][9] <= 4 && flashCell == -1 && System.currentTimeMillis() % 20L == 0L) {
                                flashCell = (byte) randomCell;
                            }
                            if (c2 - 8 >= 0 && cells[c2][9] > 0 && cells[c2 - 8][9] == 0) {
                                cells[c2][3] = cells[c2][1];
                                cells[c2][10] = 7;
                            }
                            if (cells[c2][9] - 1100 > 0 && cells[c2][9] - 1100 <= 6) {
                                startSlide(c2);
                            }
                            if (cells[c2][9] - 700 > 0 && cells[c2][9] - 700 <= 6) {
                                startSlide(c2);
                            }
                            break;
                        }
                    case 7:
                        {
                            int moved = cells[c2][9];
                            cells[c2][9] = 0;
                            cells[c2][10] = 6;
                            if (c2 - 8 >= 0) {
                                cells[c2 - 8][9] = moved;
                                cells[c2 - 8][10] = 6;
                            }
                            break;
                        }
                    case 9:
                        // Row blast: after the 16-tick flash counted by drawPieceArray, the cell
                        // moves 16 pixels per frame toward its target edge, then returns to its
                        // saved x, empty, and counts toward the goal.
                        if (cells[c2][7] > 16) {
                            if (cells[c2][6] == -16) {
                                if (cells[c2][0] >= cells[c2][6]) {
                                    cells[c2][0] -= 16;
                                    break;
                                }
                                cells[c2][10] = 6;
                                cells[c2][9] = 0;
                                cells[c2][0] = cells[c2][2];
                                goalCount--;
                                clearedCount++;
                                cells[c2][7] = 0;
                                break;
                            }
                            if (cells[c2][6] == 176) {
                                if (cells[c2][0] <= cells[c2][6]) {
                                    cells[c2][0] += 16;
                                    break;
                                }
                                cells[c2][10] = 6;
                                cells[c2][9] = 0;
                                cells[c2][0] = cells[c2][2];
                                goalCount--;
                                clearedCount++;
                            }
                        }
                        break;
                    case 10:
                        // Column blast: same timing, moving vertically toward -16 or 208;
                        // dropBlocked stays set while any such cell moves.
                        if (cells[c2][7] > 16) {
                            dropBlocked = true;
                            if (cells[c2][5] == -16) {
                                if (cells[c2][1] >= cells[c2][5]) {
                                    cells[c2][1] -= 16;
                                    break;
                                }
                                cells[c2][10] = 6;
                                cells[c2][9] = 0;
                                cells[c2][1] = cells[c2][3];
                                cells[c2][5] = 176;
                                goalCount--;
                                clearedCount++;
                                break;
                            }
                            if (cells[c2][5] == 208) {
                                if (cells[c2][1] <= cells[c2][5]) {
                                    cells[c2][1] += 16;
                                    break;
                                }
                                cells[c2][10] = 6;
                                cells[c2][9] = 0;
                                cells[c2][1] = cells[c2][3];
                                cells[c2][5] = 176;
                                goalCount--;
                                clearedCount++;
                            }
                        }
                        break;
                    case 11:
                        // A slider heading right moves 8 pixels per frame to [6]. On arrival the
                        // destination cell in scanIndex gets the plain base kind, and the slider
                        // cell, if it left its column, returns empty to its start x.
                        if (cells[c2][9] > 1100) {
                            if (cells[c2][0] < cells[c2][6]) {
                                cells[c2][0] += 8;
                                break;
                            }
                            int moved = cells[c2][9] - 1100;
                            cells[scanIndex][10] = 6;
                            cells[scanIndex][5] = computeDropLimit();
                            cells[scanIndex][9] = moved;
                            cells[scanIndex][0] = cells[c2][6];
                            cells[scanIndex][1] = cells[c2][1];
                            cells[c2][5] = computeDropLimit();
                            cells[c2][10] = 6;
                            if (cells[c2][0] != cells[c2][2]) {
                                cells[c2][9] = 0;
                                cells[c2][0] = cells[c2][2];
                            }
                            break;
                        }
                        // Mirror for kinds 701 to 706 heading left.
                        if (cells[c2][9] > 700) {
                            if (cells[c2][0] > cells[c2][6]) {
                                cells[c2][0] -= 8;
                                break;
                            }
                            int moved = cells[c2][9] - 700;
                            cells[scanIndex][10] = 6;
                            cells[scanIndex][5] = computeDropLimit();
                            cells[scanIndex][9] = moved;
                            cells[scanIndex][0] = cells[c2][6];
                            cells[scanIndex][1] = cells[c2][1];
                            cells[c2][5] = computeDropLimit();
                            cells[c2][10] = 6;
                            if (cells[c2][0] != cells[c2][2]) {
                                cells[c2][9] = 0;
                                cells[c2][0] = cells[c2][2];
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } else {
            // During the level-over sweep, sinking cells fall 4 pixels per frame and empty once
            // past y 224.
            for (int e = 0; e < cells.length; e++) {
                if (cells[e][10] == 5) {
                    if (cells[e][1] <= 224) {
                        cells[e][1] += 4;
                    } else {
                        cells[e][10] = 6;
                        cells[e][9] = 0;
                        cells[e][1] = cells[e][3];
                    }
                }
            }
        }
        resolveMatches();
    }

    /**
     * Sets each falling piece's drop limit 16 pixels above the highest occupied cell in its
     * column. The limit stays at the bottom row, 176, when the column is empty, a column blast
     * runs or flying cells are in the air. Example: rows 0 to 2 occupied give 144 - 16 = 128, so
     * the pieces stop at 128, 112 and 96. It also gives each flying cell its floor and returns the
     * bottom piece's limit, which the slide code stores in [5].
     */
    private static final int computeDropLimit() {
        int limit = 176;
        int col = fallingPieces[0][0] / 16;
        for (int i = 0; i < 12; i++) {
            if (cells[col + i * 8][9] > 0 && !dropBlocked && !hasFlyingCells) {
                limit = cells[col + i * 8][1] - 16;
            }
        }
        for (int i = 0; i < fallingPieces.length; i++) {
            fallingPieces[i][5] = limit - i * 16;
        }
        if (hasFlyingCells) {
            for (int i = 0; i < flyingCells.length; i++) {
                if (flyingCells[i] != null) {
                    flyingCells[i][5] = findFloorY(flyingCells[i][0]);
                }
            }
            return limit;
        }
        return limit;
    }
}
