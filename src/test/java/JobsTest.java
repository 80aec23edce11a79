/*
 * Drives the running MIDlet end to end through Phone. Each test begins at the main menu that
 * Phone.fresh restores, presses keys on the game canvas, then waits on or asserts static fields of
 * ComboGame and Engine and the bytes saved in the record store. Phone.press holds each key until
 * the game loop has polled it, and expect and waitFor poll for up to 15 seconds, so steps wait on
 * state rather than fixed sleeps. All tests share one emulator and its in-memory store, so a test
 * that ends inside a game leaves through Phone.quit.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/** One test a job of ../shared/JOBS.md, driving the MIDlet Incadia as a user does. */
public class JobsTest
{
    private static final String G = "ComboGame", E = "Engine";

    @Before
    public void mainMenu() throws Exception
    {
        // Besides reaching the menu, fresh calls Engine.resetSettings and zeroes the four unlock
        // stages and the artifact and token counts, so every menu lock starts closed whatever an
        // earlier test opened.
        Phone.fresh();
    }

    private static byte[] record() throws Exception
    {
        // Passing false opens the existing store without creating it, so this throws if nothing
        // has been saved yet; the tests read byte 0 for the sound setting and byte 5 for the
        // artifact count.
        RecordStore store = RecordStore.openRecordStore("Inc", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /**
     * Takes pairs of key code and screen id: each key is pressed, then Engine.screenId must reach
     * the paired value within the wait limit, so screens(S, 8, D, 8) selects into screen 8 and
     * checks that DOWN stays there. An odd count of values fails with an index error after the
     * last press.
     */
    private static void screens(int... keysThenScreen) throws Exception
    {
        for (int i = 0; i < keysThenScreen.length; i += 2)
        {
            Phone.press(keysThenScreen[i]);
            Phone.expect(E, "screenId", keysThenScreen[i + 1]);
        }
    }

    @Test
    public void start() throws Exception
    {
        assertEquals("Incadia", Phone.text(0));
        assertEquals("Select", Phone.text(91));
        assertNotNull(Phone.get(E, "font"));
        assertTrue(Phone.num(G, "loadProgress") >= 124);
        for (Object image : (Object[]) Phone.get(E, "images"))
            assertNotNull(image);
        Phone.expect(E, "queuedSound", -1);
        assertEquals(Player.STARTED, ((Player[]) Phone.get(E, "sounds"))[2].getState());
    }

    @Test
    public void menus() throws Exception
    {
        final int S = Phone.SELECT, D = Phone.DOWN, U = Phone.UP, BACK = Phone.RIGHT_SOFT;
        // The second DOWN leaves the selection on item 1 because the items below it are locked
        // after fresh.
        screens(S, 8, D, 8, D, 8);
        assertEquals("challenges are locked", 1, Phone.num(E, "selectedItem"));
        screens(U, 8, S, 9, D, 9, D, 9, D, 9);
        assertEquals("Expert is locked", 2, Phone.num(E, "selectedItem"));
        // Choosing item 2 on screen 9 opens screen 7 with difficulty 3.
        screens(S, 7, D, 7);
        assertEquals(3, Phone.num(G, "difficulty"));
        assertEquals("start level 5 is locked", 0, Phone.num(E, "selectedItem"));
        screens(BACK, 0, D, 0, S, 1, BACK, 0, D, 0, D, 0, S, 10, S, 3);
        int[] helpPages = {18, 15, 16, 17};
        // Topic t is reached by pressing DOWN t times after each return, so the test relies on
        // screen 3 reopening on its first item; topics 0 to 3 open pages 18, 15, 16 and 17.
        for (int topic = 0; topic < 4; topic++)
        {
            for (int i = 0; i < topic; i++)
                screens(D, 3);
            screens(S, helpPages[topic], BACK, 3);
        }
        screens(BACK, 10, D, 10, S, 2, BACK, 10, D, 10, D, 10, S, 13, S, 11, BACK, 13, D, 13, S, 12, BACK, 13, BACK, 10, BACK, 0);
    }

    @Test
    public void soundOption() throws Exception
    {
        Player title = ((Player[]) Phone.get(E, "sounds"))[2];
        screens(Phone.DOWN, 0, Phone.SELECT, 1, Phone.SELECT, 1);
        assertEquals(1, Phone.num(E, "soundOff"));
        assertNotEquals(Player.STARTED, title.getState());
        assertEquals(1, record()[0]);
        Phone.call(E, "playSound", 4);
        assertEquals("nothing is queued with sound off", -1, Phone.num(E, "queuedSound"));
        screens(Phone.SELECT, 1);
        assertEquals(0, record()[0]);
        Phone.call(E, "playSound", 4);
        Phone.expect(E, "queuedSound", -1);

        // soundTypes and sounds are the engine's own arrays, so writing type 2 and a null player
        // into slot 4 takes effect without a setter and makes that sound fail to load.
        byte[] types = (byte[]) Phone.get(E, "soundTypes");
        types[4] = 2;
        ((Player[]) Phone.get(E, "sounds"))[4] = null;
        Phone.call(E, "playSound", 4);
        Phone.expect(E, "queuedSound", -1);
        assertEquals("a sound that cannot load is let go and the players it reloaded are released", Player.CLOSED, title.getState());
        // Restoring type 1 and reloading lets later tests, which share this emulator, find the
        // sounds working again.
        types[4] = 1;
        Phone.call(E, "loadSounds");
        screens(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void classicGame() throws Exception
    {
        Phone.play(0, 0, 0);
        assertEquals(0, Phone.num(G, "mode"));
        assertEquals(1, Phone.num(G, "level"));
        // The array is read once; the horizontal move shows up in it in place, and the identity
        // check below ends only when the game holds a different array after the drop.
        int[][] falling = (int[][]) Phone.get(G, "fallingPieces");
        int x = falling[0][0];
        // Moves away from the edge the piece may touch: at x 0 it goes right to 16, otherwise
        // left, for example from 48 to 32, one column being 16 units.
        Phone.press(x > 0 ? Phone.LEFT : Phone.RIGHT);
        assertEquals(x > 0 ? x - 16 : x + 16, falling[0][0]);
        Phone.press(Phone.DOWN);
        Phone.waitFor(() -> Phone.get(G, "fallingPieces") != falling);

        Phone.set(G, "goalCount", 0);
        Phone.expect(G, "state", 2);
        Phone.waitFor(() -> Phone.num(G, "score") >= 250);
        Phone.press(Phone.SELECT);
        Phone.expect(G, "level", 2);
        Phone.expect(G, "state", 1);
        Phone.press(Phone.SELECT);
        Phone.expect(G, "state", 0);

        // Cell 90 lies in the top row of the 12 rows of 8 cells, and a piece there ends the game
        // as state 7.
        Phone.cells()[90][9] = 1;
        Phone.expect(G, "state", 7);
        Phone.set(G, "score", 5000);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::inMainMenu);
        assertEquals(5000, ((int[]) Phone.get(G, "highScores"))[0]);
    }

    @Test
    public void timeAttack() throws Exception
    {
        Phone.play(1);
        assertEquals(1, Phone.num(G, "mode"));
        assertTrue(Phone.num(G, "timeLeft") > 40 && Phone.num(G, "timeLeft") <= 45);
        // In this mode reaching the goal raises the level instead of ending play.
        Phone.set(G, "goalCount", 0);
        Phone.expect(G, "level", 2);
        Phone.set(G, "score", 900);
        Phone.set(G, "timeLeft", 1);
        Phone.expect(G, "state", 2);
        Phone.press(Phone.SELECT);
        Phone.waitFor(Phone::inMainMenu);
        assertEquals(900, ((int[]) Phone.get(G, "timedHighScores"))[0]);
    }

    @Test
    public void challenge() throws Exception
    {
        Phone.set(G, "artifactCount", 1);
        Phone.set(G, "tokenCount", 0);
        Phone.play(2, 1);
        assertEquals(2, Phone.num(G, "mode"));
        assertEquals(1, Phone.num(G, "level"));
        assertEquals(4, Phone.num(G, "minRunHoriz"));
        Phone.set(G, "score", 490);
        Phone.set(G, "fallingPieces", new int[3][20]);
        int[][] cells = Phone.cells();
        // Cells 0 to 3 get kind 1, a run of four, and cells 4 to 7 alternate 2 and 3 so nothing
        // else matches; clearing the run earns the token and takes the score from 490 to at least
        // 500.
        for (int i = 0; i < 96; i++)
            cells[i][9] = i < 4 ? 1 : i < 8 ? 2 + i % 2 : 0;
        Phone.expect(G, "tokenCount", 1);
        assertTrue(Phone.num(G, "score") >= 500);
        Phone.quit();
    }

    @Test
    public void artifact() throws Exception
    {
        Phone.play(0, 0, 0);
        Phone.set(G, "level", 2);
        Phone.set(G, "goalCount", 0);
        Phone.expect(G, "state", 2);
        Phone.press(Phone.SELECT);
        Phone.expect(G, "level", 3);
        Phone.expect(G, "state", 1);
        Phone.press(Phone.SELECT);
        Phone.expect(G, "state", 0);
        int found = Phone.num(G, "artifactCount");
        Phone.set(G, "fallingPieces", new int[3][20]);
        int[][] cells = Phone.cells();
        // The bottom row holds 9, 2, 1, 2, 1, 2, 1, 2 and the left column stacks 9, 8 and 7 in
        // cells 0, 8 and 16; with artifactStep 3 the engine then shows screen 19.
        for (int i = 0; i < 96; i++)
            cells[i][9] = i == 0 ? 9 : i == 8 ? 8 : i == 16 ? 7 : i < 8 ? 1 + i % 2 : 0;
        Phone.set(G, "artifactStep", 3);
        Phone.expect(E, "screenId", 19);
        assertEquals(found + 1, Phone.num(G, "artifactCount"));
        assertEquals(found + 1, record()[5]);
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> !(Boolean) Phone.get(G, "paused"));
        assertEquals(3, Phone.num(G, "nextPhase"));
        Phone.quit();
    }

    @Test
    public void pause() throws Exception
    {
        Phone.play(0, 0, 0);
        screens(Phone.LEFT_SOFT, 6, Phone.DOWN, 6, Phone.SELECT, 1, Phone.RIGHT_SOFT, 6, Phone.SELECT, 6);
        Phone.waitFor(() -> !(Boolean) Phone.get(G, "paused"));
        assertEquals(0, Phone.num(G, "state"));

        MIDletAccess phone = MIDletBridge.getMIDletAccess();
        phone.pauseApp();
        Phone.waitFor(() -> (Boolean) Phone.get(G, "paused"));
        assertEquals(6, Phone.num(E, "screenId"));
        phone.startApp();
        Phone.press(Phone.SELECT);
        Phone.waitFor(() -> !(Boolean) Phone.get(G, "paused"));
        Phone.quit();
    }

    @Test
    public void progressKept() throws Exception
    {
        // A negative value in the last slot of the timed table checks that numbers with the sign
        // bit set survive the 88-byte record.
        Phone.set(G, "unlockStage2", 2);
        Phone.set(G, "artifactCount", 3);
        Phone.set(G, "tokenCount", 4);
        ((int[]) Phone.get(G, "highScores"))[0] = 100000;
        ((int[]) Phone.get(G, "timedHighScores"))[9] = -70000;
        Phone.call(E, "saveRecords");
        assertEquals(88, record().length);

        Phone.call(E, "resetSettings");
        // unlockStage2 is zeroed by hand as well, so after loading, its value can only have come
        // from the record, which loadRecords puts in Engine.savedUnlocked2.
        Phone.set(G, "unlockStage2", 0);
        Phone.call(E, "loadRecords");
        assertEquals(2, Phone.num(E, "savedUnlocked2"));
        assertEquals(3, Phone.num(G, "artifactCount"));
        assertEquals(4, Phone.num(G, "tokenCount"));
        assertEquals(100000, ((int[]) Phone.get(G, "highScores"))[0]);
        assertEquals(-70000, ((int[]) Phone.get(G, "timedHighScores"))[9]);
        screens(Phone.SELECT, 8, Phone.SELECT, 9, Phone.DOWN, 9, Phone.SELECT, 7, Phone.DOWN, 7, Phone.DOWN, 7, Phone.DOWN, 7);
        assertEquals("levels 5 and 10 are open", 2, Phone.num(E, "selectedItem"));
        screens(Phone.RIGHT_SOFT, 0);
    }

    @Test
    public void exit() throws Exception
    {
        // The fourth main-menu item ends the MIDlet; the wait ends once the current MIDlet is no
        // longer this one, and because gameActive is then false the next Phone.start launches a
        // new one.
        Object incadia = MIDletBridge.getCurrentMIDlet();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != incadia);
        assertNull(Phone.get(E, "images"));
        assertFalse((Boolean) Phone.get(G, "gameActive"));
    }
}
