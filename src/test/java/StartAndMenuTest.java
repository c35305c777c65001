/*
 * Covers the game from launch to the main menu, using the harness to wait on gameState and to read
 * the record store "gss2" directly. toMainMenu is the shared entry for the other test classes. It
 * answers the sound question (state 26) with SELECT and then waits out the title into the main
 * menu (state 8). Two of the tests stop the game and start it again on the same store, to show
 * that what was chosen is saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Start and load, the first-run sound question, the title, the main menu and exit. */
public class StartAndMenuTest {
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int UP = -1;

    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    static GameHarness toMainMenu(boolean freshStore) throws Exception {
        GameHarness game = GameHarness.start(freshStore);
        // Waits for state 26 before SELECT, since an earlier press would reach the loading screens
        // instead.
        game.waitState(26);
        game.press(GameHarness.SELECT);
        game.waitState(8);
        return game;
    }

    @Test
    public void firstStartLoadsAllStepsAndCreatesTheStore() throws Exception {
        game = GameHarness.start(true);
        game.waitState(26);
        assertEquals(12, game.getInt("loadStep"));
        RecordStore store = RecordStore.openRecordStore("gss2", false);
        // The store holds three records. Record 3 holds the four config bytes, as the exit test
        // reads config[2] back from it.
        assertEquals(3, store.getNumRecords());
        assertEquals(54, store.getRecordSize(1));
        assertEquals(36, store.getRecordSize(2));
        assertEquals(4, store.getRecordSize(3));
        store.closeRecordStore();
    }

    @Test
    public void backAtTheSoundQuestionTurnsSoundOffAfterARestartToo() throws Exception {
        game = GameHarness.start(true);
        game.waitState(26);
        // The left soft key answers no, which sets config[0] to 1.
        game.command("leftCommand");
        game.waitState(13);
        assertEquals(1, game.getInt("config", 0));
        game.stop();
        game = GameHarness.start(false);
        game.waitState(26);
        assertEquals(1, game.getInt("config", 0));
    }

    @Test
    public void theTitleJumpRunsOutIntoTheMainMenuWithNoKey() throws Exception {
        game = GameHarness.start(true);
        game.waitState(26);
        game.press(GameHarness.SELECT);
        game.waitState(13);
        assertEquals(0, game.getInt("config", 0));
        game.waitState(8);
    }

    @Test
    public void mainMenuWrapsAtBothEndsAndOpensHelp() throws Exception {
        game = toMainMenu(true);
        int entries = ((byte[][]) game.get("menuTables"))[0].length;
        game.press(LEFT);
        // From index 0, LEFT wraps to the last entry, and RIGHT then wraps back to 0.
        assertEquals(entries - 1, game.getInt("menuIndex"));
        game.press(RIGHT);
        assertEquals(0, game.getInt("menuIndex"));
        game.press('6');
        game.press('6');
        game.press('6');
        // Three presses of 6 from index 0 land on the entry whose id is 20, which opens help
        // (state 14).
        assertEquals(20, ((byte[][]) game.get("menuTables"))[0][game.getInt("menuIndex")]);
        game.press(GameHarness.SELECT);
        game.waitState(14);
        game.press(GameHarness.BACK);
        game.waitState(8);
    }

    @Test
    public void exitAsksNoReturnsYesSavesAndCloses() throws Exception {
        game = toMainMenu(true);
        game.set("config", new byte[] {0, 1, 2, 0});
        game.press(LEFT);
        game.press(GameHarness.SELECT);
        game.waitState(24);
        // The exit question opens with the cursor on row 1, so the first SELECT answers no and
        // returns to the menu.
        game.waitFor("menuSelection", 1, 2000);
        game.press(GameHarness.SELECT);
        game.waitState(8);
        game.press(GameHarness.SELECT);
        game.waitState(24);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(1);
        assertTrue(game.destroyed());
        RecordStore store = RecordStore.openRecordStore("gss2", false);
        // Choosing yes saves before closing, so config[2] = 2 is found in record 3.
        assertEquals(2, store.getRecord(3)[2]);
        store.closeRecordStore();
    }
}
