/*
 * Checks the game's rules by calling ComboGame, Engine and GameCanvas methods directly through
 * Phone, on the classes the running MIDlet loaded. Before each test the canvas is hidden and the
 * game put back to mode 0, level 1 in play, so fields can be set while the loop idles. board
 * builds a grid, then a finder, resolveMatches or updateGame runs on it and the test reads the
 * marks, scores and timers left behind. Each cell is an int array whose index 9 holds the kind, 8
 * cells a row from the bottom-left, 96 in all. The After step restores drawing and the screen so
 * the next fresh finds the main menu.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, called on the classes the running MIDlet loaded while its loop idles. */
public class RulesTest
{
    private static final String G = "ComboGame", E = "Engine";

    @Before
    public void idle() throws Exception
    {
        Phone.fresh();
        Phone.set("GameCanvas", "visible", false);
        // The sleep gives the loop time to see the hidden canvas before any field is overwritten.
        Thread.sleep(200);
        Phone.set(G, "state", 0);
        Phone.set(G, "mode", 0);
        Phone.set(G, "level", 1);
        Phone.set(G, "score", 0);
        Phone.set(G, "comboLevel", 0);
        Phone.set(G, "artifactStep", 0);
        Phone.set(G, "levelOver", false);
        Phone.set(G, "hasFlyingCells", false);
        Phone.set(G, "pieceKinds", 5);
        // The mode 0, level 1 rules take runs of three in rows, columns and diagonals, which the
        // first test expects.
        Phone.call(G, "setupLevelRules");
    }

    @After
    public void backToMenu() throws Exception
    {
        Phone.set(G, "paused", false);
        Phone.set(G, "drawEnabled", true);
        // Unpausing, re-enabling drawing and resetting the screen let the next fresh reach the
        // main menu instead of timing out and relaunching the MIDlet.
        Phone.call(E, "resetScreen");
        Phone.set("GameCanvas", "visible", true);
    }

    /** An empty board with the given kinds from the bottom-left cell on (8 cells a row). */
    private static int[][] board(int... kinds) throws Exception
    {
        // New arrays replace whatever the last game left: 96 cells of 20 values, three falling and
        // three next pieces; clearBoard then runs on them and the counters are zeroed so each
        // check starts from 0.
        Phone.set(G, "cells", new int[96][20]);
        Phone.set(G, "cellState", new byte[96]);
        Phone.set(G, "fallingPieces", new int[3][20]);
        Phone.set(G, "nextPieces", new int[3][20]);
        Phone.call(G, "clearBoard");
        for (String name : new String[] {"score", "comboLevel", "fourMatchCount", "fiveMatchCount"})
            Phone.set(G, name, 0);
        int[][] cells = Phone.cells();
        // Cell i takes the i-th kind, so board(1, 1, 1) puts three 1s at the left of the bottom
        // row, and a ninth kind lands in cell 8, above cell 0.
        for (int i = 0; i < kinds.length; i++)
            cells[i][9] = kinds[i];
        return cells;
    }

    /** Runs a finder in play and counts the cells it marks for clearing. */
    private static int found(String finder) throws Exception
    {
        Phone.call(G, finder);
        int marked = 0;
        // The finder leaves one byte per cell in cellState; any nonzero byte counts, whatever mark
        // value it holds.
        for (byte mark : marks())
            if (mark != 0)
                marked++;
        return marked;
    }

    private static byte[] marks() throws Exception
    {
        return (byte[]) Phone.get(G, "cellState");
    }

    private static void rules(int mode, int level) throws Exception
    {
        Phone.set(G, "mode", mode);
        Phone.set(G, "level", level);
        Phone.set(G, "stageNumber", 1);
        Phone.call(G, "setupLevelRules");
    }

    private static boolean join(int a, int b) throws Exception
    {
        board(a, b);
        return (Boolean) Phone.call(G, "canJoin", 0, 1, 1);
    }

    @Test
    public void runsInRowsColumnsAndDiagonals() throws Exception
    {
        // Cells 0 to 2 form the run and are marked 1; the alternating 2s and 3s after them make no
        // run.
        board(1, 1, 1, 2, 3, 2, 3, 2);
        assertEquals(3, found("findHorizontalMatch"));
        assertArrayEquals(new byte[] {1, 1, 1, 0}, Arrays.copyOf(marks(), 4));

        board(1, 1, 2, 3, 2, 3, 2, 3);
        assertEquals("a run of two is no run", 0, found("findHorizontalMatch"));

        // The 1s sit in cells 0, 8 and 16, one column upward, and the vertical finder marks with
        // 2.
        board(1, 2, 3, 2, 3, 2, 3, 2, 1, 3, 2, 3, 2, 3, 2, 3, 1);
        assertEquals(3, found("findVerticalMatch"));
        assertEquals(2, marks()[16]);

        // Cells 0, 9 and 18 step up and to the right, one column per row; the diagonal mark is 3.
        board(1, 2, 3, 2, 3, 2, 3, 2, 0, 1, 3, 0, 0, 0, 0, 0, 0, 0, 1);
        assertEquals(3, found("findDiagonalMatch"));
        assertEquals(3, marks()[18]);

        // Cells 2, 9 and 16 step up and to the left, from column 2 to column 0.
        board(2, 3, 1, 3, 2, 3, 2, 3, 3, 1, 0, 0, 0, 0, 0, 0, 1);
        assertEquals(3, found("findDiagonalMatch"));
        assertEquals(3, marks()[16]);

        // Each of the first 88 cells gets its own kind 10 + i, so no run exists until cells 69, 78
        // and 87 are made equal: row 8 column 5, row 9 column 6 and row 10 column 7, the right
        // edge one row under the top.
        int[][] cells = board();
        for (int i = 0; i < 88; i++)
            cells[i][9] = 10 + i;
        cells[78][9] = cells[87][9] = cells[69][9];
        assertEquals("a diagonal run up to the right edge below the top row", 3, found("findDiagonalMatch"));

        // Cell 8 holds a 2 above the empty cell 0, and while it floats not even the three 1s in
        // cells 1 to 3 are cleared.
        board(0, 1, 1, 1, 2, 3, 2, 3, 2);
        assertEquals("nothing clears while a piece floats", 0, Phone.call(G, "resolveMatches"));
    }

    @Test
    public void challengeRulesChangeRuns() throws Exception
    {
        // Challenge 1 ignores a run of three and takes a run of four.
        rules(2, 1);
        board(1, 1, 1, 2, 3, 2, 3, 2);
        assertEquals(0, found("findHorizontalMatch"));
        board(1, 1, 1, 1, 2, 3, 2, 3);
        assertEquals(4, found("findHorizontalMatch"));

        rules(2, 2);
        board(1, 2, 3, 2, 3, 2, 3, 2, 1, 3, 2, 3, 2, 3, 2, 3, 1);
        assertEquals("rows only", 0, found("findVerticalMatch"));
        board(1, 1, 1, 2, 3, 2, 3, 2);
        assertEquals(3, found("findHorizontalMatch"));

        // Challenge 3 scores a run only when it holds a blaster such as 301; here the clock goes
        // from 30 to 44 along with the 10 points.
        rules(2, 3);
        Phone.set(G, "timeLeft", 30);
        board(1, 1, 1, 2, 3, 2, 3, 2);
        found("findHorizontalMatch");
        assertEquals("a run without a blaster counts nothing", 0, Phone.num(G, "score"));
        board(301, 1, 1, 2, 3, 2, 3, 2);
        found("findHorizontalMatch");
        assertEquals(10, Phone.num(G, "score"));
        assertEquals(30 + 10 + 4, Phone.num(G, "timeLeft"));

        rules(2, 4);
        assertFalse("only the first colour joins", join(2, 2));
        assertTrue(join(1, 1));

        // Challenge 5 needs runs of five.
        rules(2, 5);
        board(1, 1, 1, 1, 2, 3, 2, 3);
        assertEquals(0, found("findHorizontalMatch"));
        board(1, 1, 1, 1, 1, 2, 3, 2);
        assertEquals(5, found("findHorizontalMatch"));
    }

    @Test
    public void specialPiecesJoinRuns() throws Exception
    {
        // In these cases a special kind in the hundreds joins the plain colour equal to its last
        // digit, so 302 does not join 1; the joker 200 joins 3 from either side, while 600, 1000
        // and the kinds 7 and 8 join nothing, not even their own kind.
        assertTrue(join(1, 1));
        assertFalse(join(1, 2));
        assertTrue("joker", join(200, 3) && join(3, 200));
        assertTrue("blasters, bomb and spawner join their colour", join(301, 1) && join(1, 401) && join(502, 2) && join(1, 901));
        assertTrue("specials of one colour join", join(501, 301) && join(901, 401));
        assertFalse(join(302, 1));
        assertFalse("blocker", join(600, 600));
        assertFalse("filled cells at the end of a level", join(1000, 1000));
        assertFalse("artifact pieces", join(7, 8));
        board(1, 2, 3, 2, 3, 2, 3, 2, 1);
        assertFalse("a row run needs one row", (Boolean) Phone.call(G, "canJoin", 0, 8, 1));
    }

    @Test
    public void specialPiecesDoTheirWork() throws Exception
    {
        // resolveMatches writes a value into index 10 of each cell it affects, and the value
        // differs with what cleared the cell: 9, 10, 8 and 2 in the checks below.
        int[][] cells = board(301, 1, 1, 2, 3, 2, 3, 2);
        Phone.call(G, "resolveMatches");
        for (int i = 0; i < 8; i++)
            assertEquals("the row blaster clears its row", 9, cells[i][10]);

        // The column blaster 401 sits under cell 8's 3 and cell 16's 2; cell 16 in its column gets
        // 10, while cell 1, part of the run itself, gets 2.
        cells = board(401, 1, 1, 2, 3, 2, 3, 2, 3, 0, 0, 0, 0, 0, 0, 0, 2);
        Phone.call(G, "resolveMatches");
        assertEquals("the column blaster clears its column", 10, cells[16][10]);
        assertEquals(2, cells[1][10]);

        // Colour 2 is held by four cells here, the bomb 502 included; cell 8 is one of them even
        // though it is not in the run, and the expected score is 10 + 4 * 5 = 30.
        cells = board(502, 2, 2, 3, 1, 3, 1, 3, 2);
        Phone.call(G, "resolveMatches");
        assertEquals("the colour bomb takes its colour", 8, cells[8][10]);
        assertEquals(10 + 4 * 5, Phone.num(G, "score"));

        board(901, 1, 1, 2, 3, 2, 3, 2);
        Phone.call(G, "resolveMatches");
        assertEquals(true, Phone.get(G, "hasFlyingCells"));

        cells = board(2, 7, 1, 1, 1, 3, 2, 3);
        Phone.set(G, "artifactStep", 3);
        assertEquals("a 7 on the bottom row", 3, (int) (Integer) Phone.call(G, "resolveMatches"));

        // At level 3 with 85 goals left createPieces starts with the 9; artifactStep is not reset
        // before the second call, so that call carries on from where the first one stopped.
        rules(0, 3);
        Phone.set(G, "artifactStep", 0);
        Phone.set(G, "goalCount", 85);
        int[][] next = (int[][]) Phone.call(G, "createPieces", 3, false);
        assertEquals("a bonus level brings the 9 first", 9, next[0][9]);
        Phone.set(G, "goalCount", 35);
        next = (int[][]) Phone.call(G, "createPieces", 3, false);
        assertEquals("then the 8 and the 7", 7, next[0][9]);
        // At level 4 the same goal count and step give only plain kinds, all below 7.
        rules(0, 4);
        Phone.set(G, "goalCount", 35);
        Phone.set(G, "artifactStep", 0);
        next = (int[][]) Phone.call(G, "createPieces", 3, false);
        assertTrue(next[0][9] < 7);
    }

    @Test
    public void scoresAndCombos() throws Exception
    {
        board(1, 1, 1, 1, 1, 2, 3, 2);
        // The three calls differ only in their first and third arguments, 3 and 2, 4 and 3, then 5
        // and 4, and follow one another without a reset, so the combo builds and the score goes
        // 10, 30, then 70.
        Phone.call(G, "onRunMatched", 3, 0, 2, 1, 1, 3);
        assertEquals(10, Phone.num(G, "score"));
        Phone.call(G, "onRunMatched", 4, 0, 3, 1, 1, 3);
        assertEquals(30, Phone.num(G, "score"));
        Phone.call(G, "onRunMatched", 5, 0, 4, 1, 1, 3);
        assertEquals("third run in a row: combo x3 adds 10", 30 + 30 + 10, Phone.num(G, "score"));
        assertEquals(1, Phone.num(G, "fourMatchCount"));
        assertEquals(1, Phone.num(G, "fiveMatchCount"));

        // In state 1 the same call adds nothing.
        Phone.set(G, "state", 1);
        Phone.call(G, "onRunMatched", 3, 0, 2, 1, 1, 3);
        assertEquals("no score outside play", 70, Phone.num(G, "score"));

        Phone.set(G, "state", 0);
        // Setting up mode 1 puts the clock at 45 before the three calls.
        rules(1, 1);
        Phone.call(G, "onRunMatched", 3, 0, 2, 1, 1, 3);
        Phone.call(G, "onRunMatched", 4, 0, 3, 1, 1, 3);
        Phone.call(G, "onRunMatched", 5, 0, 4, 1, 1, 3);
        assertEquals("time attack: runs add 4, 10 and 20 s", 45 + 34, Phone.num(G, "timeLeft"));
    }

    private static void update() throws Exception
    {
        Phone.set(G, "tickDeadline", Long.MAX_VALUE);
        Phone.call(G, "updateGame");
    }

    @Test
    public void goalCountAndLevelEnd() throws Exception
    {
        // The values written at indexes 10 and 1 of cell 0 make one update treat it as a cleared
        // piece, so that step empties the cell and counts the goal down by one.
        int[][] cells = board(1, 2, 3);
        int goal = Phone.num(G, "goalCount");
        cells[0][10] = 5;
        cells[0][1] = 232;
        update();
        assertEquals("a cleared piece counts the goal down", goal - 1, Phone.num(G, "goalCount"));
        assertEquals(0, cells[0][9]);

        // With goal 0 the level ends; of the three cells written, cell 0 has been emptied, so 96 -
        // 2 = 94 cells are empty.
        Phone.set(G, "goalCount", 0);
        update();
        assertEquals(true, Phone.get(G, "levelOver"));
        assertEquals(94, Phone.num(G, "emptyCellCount"));

        rules(0, 1);
        Phone.set(G, "levelOver", false);
        Phone.cells()[90][9] = 2;
        update();
        assertEquals("the stack at the top ends the game", 7, Phone.num(G, "state"));

        // At difficulty 2 with levelRewarded set, setting up level 5 unlocks nothing; with it
        // cleared, the same setup raises unlockStage2 to 1 and switches to state 6.
        Phone.set(G, "difficulty", 2);
        Phone.set(G, "levelRewarded", true);
        rules(0, 5);
        assertEquals("a game started at level 5 opens nothing", 0, Phone.num(G, "unlockStage2"));
        Phone.set(G, "levelRewarded", false);
        rules(0, 5);
        assertEquals(1, Phone.num(G, "unlockStage2"));
        assertEquals("the reward panel", 6, Phone.num(G, "state"));
    }

    @Test
    public void timedModes() throws Exception
    {
        // In time attack, reaching the goal raises the level to 2 and sets a new goal of 25, and a
        // clock at 0 then ends the level.
        rules(1, 1);
        board(1, 2, 3);
        Phone.set(G, "goalCount", 0);
        update();
        assertEquals("each goal passed raises the level", 2, Phone.num(G, "level"));
        assertEquals(25, Phone.num(G, "goalCount"));
        Phone.set(G, "timeLeft", 0);
        update();
        assertEquals(true, Phone.get(G, "levelOver"));

        // A clock at 0 ends challenge 4 but not challenge 1.
        rules(2, 1);
        Phone.set(G, "levelOver", false);
        Phone.set(G, "timeLeft", 0);
        update();
        assertEquals("challenge 1 has no clock", false, Phone.get(G, "levelOver"));
        rules(2, 4);
        update();
        assertEquals(true, Phone.get(G, "levelOver"));

        rules(2, 2);
        Phone.set(G, "levelOver", false);
        // The 32 kinds fill the bottom four rows with 1, 2, 3 repeated; reaching the goal in
        // challenge 2 moves to stage 2, which empties cells 0 to 23, while cell 24, the first of
        // the fourth row, keeps its kind 1.
        int[][] cells = board(1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2);
        Phone.set(G, "goalCount", 0);
        update();
        assertEquals(2, Phone.num(G, "stageNumber"));
        assertEquals("the second stage clears three rows", 0, cells[23][9]);
        assertEquals(1, cells[24][9]);
    }

    @Test
    public void highScoreInsertion() throws Exception
    {
        // table is the game's own array, so each assertion sees recordHighScore's changes in
        // place; the score set before each call equals the call's argument.
        int[] table = (int[]) Phone.get(G, "highScores");
        Phone.set(G, "score", 785);
        Phone.call(G, "recordHighScore", 785);
        // 785 goes between 790 and 780, the entries below it move down one, and the lowest one
        // falls out of the ten slots.
        assertArrayEquals(new int[] {800, 790, 785, 780, 770, 760, 750, 740, 730, 720}, table);
        Phone.set(G, "score", 700);
        // 700 is below the last entry, 720, so the table stays as it was.
        Phone.call(G, "recordHighScore", 700);
        assertEquals(720, table[9]);
        // In mode 1 the score goes to the timed table, and the classic table still starts with
        // 800.
        Phone.set(G, "mode", 1);
        Phone.set(G, "score", 900);
        Phone.call(G, "recordHighScore", 900);
        assertEquals(900, ((int[]) Phone.get(G, "timedHighScores"))[0]);
        assertEquals(800, table[0]);
    }

    private static void key(boolean down, int code) throws Exception
    {
        // Calls the canvas key handlers directly, without the waits of Phone.press, so each
        // pollKeys step can be checked by hand.
        Phone.callOn(Phone.get("Incadia", "canvas"), down ? "keyPressed" : "keyReleased", code);
    }

    @Test
    public void keyStates() throws Exception
    {
        // Slots 15 to 18 hold up, down, left and right; a fresh press reads 6 on the first poll
        // and 4 on later ones.
        int[] states = (int[]) Phone.get("GameCanvas", "keyStates");
        key(true, Phone.DOWN);
        Phone.call("GameCanvas", "pollKeys");
        assertEquals("pressed this frame", 6, states[16]);
        Phone.call("GameCanvas", "pollKeys");
        assertEquals("held", 4, states[16]);
        assertEquals(false, Phone.call("GameCanvas", "isKeyDown", 16));
        key(false, Phone.DOWN);
        Phone.call("GameCanvas", "pollKeys");
        assertEquals(0, states[16]);

        // When both keys of a pair are down in one poll, up wins over down and left wins over
        // right.
        key(true, Phone.UP);
        key(true, Phone.DOWN);
        key(true, Phone.LEFT);
        key(true, Phone.RIGHT);
        Phone.call("GameCanvas", "pollKeys");
        assertEquals(6, states[15]);
        assertEquals("up clears down", 0, states[16]);
        assertEquals(6, states[17]);
        assertEquals("left clears right", 0, states[18]);
        // Releasing every key and polling once more keeps held keys from carrying into later
        // tests.
        for (int code : new int[] {Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT})
            key(false, code);
        Phone.call("GameCanvas", "pollKeys");
    }

    /**
     * Opens a menu screen and fakes DOWN by writing 6 into slot 16 for each updateMenu call and
     * clearing it afterwards, so the selection moves at most once per call and stops on the last
     * open item.
     */
    private static int downs(int screen, int times) throws Exception
    {
        Phone.call(E, "setScreen", screen);
        int[] states = (int[]) Phone.get("GameCanvas", "keyStates");
        for (int i = 0; i < times; i++)
        {
            states[16] = 6;
            Phone.call(E, "updateMenu");
            states[16] = 0;
        }
        return Phone.num(E, "selectedItem");
    }

    @Test
    public void menuLocksOpen() throws Exception
    {
        Phone.set(G, "tokenCount", 5);
        // Three DOWNs on screen 9 reach item 3 only once there are five tokens.
        assertEquals("five tokens open Expert", 3, downs(9, 3));
        Phone.set(G, "artifactCount", 2);
        assertEquals("two artifacts open two challenges", 1, downs(14, 3));
        assertEquals(2, downs(8, 3));
        // With unlockStage3 set, screen 7 lets the selection reach item 1 at difficulty 3 but
        // keeps it on item 0 at difficulty 1.
        Phone.set(G, "difficulty", 3);
        Phone.set(G, "unlockStage3", 1);
        assertEquals("level 5 is open on Hard", 1, downs(7, 3));
        Phone.set(G, "difficulty", 1);
        assertEquals("but not on Easy", 0, downs(7, 3));
    }

    @Test
    public void textTableAndPackedResources() throws Exception
    {
        // findResource picks tx_en from the textFiles list; text 11 is empty and text 87 reads
        // Expert.
        assertEquals("tx_en", Phone.call(E, "findResource", Phone.get(E, "textFiles")));
        assertEquals("", Phone.text(11));
        assertEquals("Expert", Phone.text(87));
        try
        {
            // In /res-split.bin an entry goes on into the next bin and loadBytes joins both parts;
            // the finally puts /res-head.bin back so that later loads, here and in other tests
            // sharing the engine, use the usual index even if an assertion fails.
            Phone.call(E, "loadIndex", "/res-split.bin");
            assertEquals("an entry goes on in the next bin", "KLMNOPQRSTUVWXYZ0123", new String((byte[]) Phone.call(E, "loadBytes", "split"), "US-ASCII"));
        }
        finally
        {
            Phone.call(E, "loadIndex", "/res-head.bin");
        }
        assertTrue(new String((byte[]) Phone.call(E, "loadBytes", "incadiafont.fnt"), "US-ASCII").startsWith("incadiafont"));
    }

    /**
     * The timeout fails the test rather than letting it hang if a wrap or draw loop never ends.
     */
    @Test(timeout = 10000)
    public void fontAndWrappedText() throws Exception
    {
        Object font = Phone.get(E, "font");
        Class<?> type = font.getClass();
        assertEquals(10, type.getField("lineHeight").getInt(font));
        int[] advance = (int[]) type.getField("glyphAdvance").get(font);
        int[] x = (int[]) type.getField("glyphOffsetX").get(font);
        int[] y = (int[]) type.getField("glyphOffsetY").get(font);
        // The glyph tables are indexed by character code.
        assertEquals("the comma glyph", 55, x[',']);
        assertEquals(5, advance[',']);
        assertEquals(65, x['~']);
        assertEquals(50, y['~']);
        // The space glyph starts at x 86 - 3 - 1 = 82.
        assertEquals("the space is the sheet's blank right edge", 86 - 3 - 1, x[' ']);
        // a and b each advance 6 and the space 4, giving 16.
        assertEquals(6 + 4 + 6, Phone.callOn(font, "stringWidth", "a b"));

        // At width 60, "aaaa bbbb" takes 6 * 8 + 4 = 52 and fits, but adding " cccc" goes past 60,
        // so cccc starts a new line; the | in the input is a forced break, and the result ends
        // with two more.
        String wrapped = (String) Phone.call(E, "wrapText", "aaaa bbbb cccc|dd", font, 60);
        assertEquals("aaaa bbbb|cccc|dd||", wrapped);

        // An off-screen 176 by 208 image supplies a Graphics to draw on.
        Graphics g = Image.createImage(176, 208).getGraphics();
        // drawParagraph returns the height it used, three lines of 10 for the wrapped text;
        // drawCenteredLines, centred on x 88, also returns 30.
        assertEquals(30, Phone.callOn(font, "drawParagraph", g, wrapped, 0, 0, 104, 0, 208));
        assertEquals("a last line with no break after it", 20, Phone.callOn(font, "drawParagraph", g, "aaaa|dd", 0, 0, 104, 0, 208));
        assertEquals(30, Phone.callOn(font, "drawCenteredLines", g, wrapped, 88, 0, 104, 0, 208));
    }
}
