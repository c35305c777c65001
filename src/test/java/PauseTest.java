import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Pause and resume in a level, phone interruptions, and the pause menu's rows. */
public class PauseTest {
    static final int UP = -1;
    static final int DOWN = -2;

    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** Starts level 1 from a fresh store and closes its cards and start messages. */
    static GameHarness toRide() throws Exception {
        GameHarness game = StartAndMenuTest.toMainMenu(true);
        game.press(GameHarness.SELECT);
        rideOn(game);
        return game;
    }

    /**
     * Closes cards and start messages with NUM5 until the last one is closed and the rider stands
     * in the ride, where it stays, a backdrop that reaches no message, until a test sets it off.
     */
    static void rideOn(GameHarness game) throws Exception {
        GameHarness.until(() -> {
            boolean[] flags = (boolean[]) game.get("flags");
            // 5 is sent only when no switch is queued, so an extra press cannot carry into the
            // ride.
            if (game.getInt("gameState") != 3 && game.getInt("pendingState") == -1) {
                game.press('5');
            }
            // Ready means riding, no switch queued, no message box, and flags 18, 15 and 13 all
            // down.
            return game.getInt("gameState") == 3 && game.getInt("pendingState") == -1
                    && game.getInt("messageBoxId") == -1 && !flags[18] && !flags[15] && !flags[13];
        });
    }

    /** Sets the rider off with one NUM6 and waits until it has moved. */
    static void setOff(GameHarness game) throws Exception {
        int x = game.getInt("playerX");
        game.press('6');
        // playerX grows as the rider moves right.
        GameHarness.until(() -> game.getInt("playerX") > x);
    }

    /** From the ride, pauses and selects the pause menu's row. */
    static void pauseRow(GameHarness game, int row) throws Exception {
        game.press(GameHarness.SELECT);
        game.waitState(5);
        row(game, row);
    }

    /** In the pause menu, moves down from the first row to the row given and selects it. */
    static void row(GameHarness game, int row) throws Exception {
        for (int i = 0; i < row; i++) {
            game.press(DOWN);
        }
        game.press(GameHarness.SELECT);
    }

    @Test
    public void backOrTheFirstRowResumesWhereTheRideStopped() throws Exception {
        game = toRide();
        setOff(game);
        int ticks = game.getInt("frameCounter");
        game.press(GameHarness.SELECT);
        game.waitState(5);
        int x = game.getInt("playerX");
        int clock = game.getInt("gameTime");
        // Frames keep running in the pause, yet position and clock hold still.
        game.frames(5);
        assertEquals(x, game.getInt("playerX"));
        assertEquals(clock, game.getInt("gameTime"));
        game.press(GameHarness.BACK);
        game.waitState(3);
        // Resuming keeps frameCounter going rather than resetting it.
        assertTrue(ticks > 3 && game.getInt("frameCounter") >= ticks);
        GameHarness.until(() -> game.getInt("gameTime") > clock && game.getInt("playerX") > x);
        pauseRow(game, 0);
        game.waitState(3);
    }

    @Test
    public void anInterruptionPausesARideAndSendsLevelLoadingToTheMainMenu() throws Exception {
        game = toRide();
        setOff(game);
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
        // The platform pause, the way a call interrupts the game.
        access.pauseApp();
        // a frame under way when the pause comes may still move the rider once
        Thread.sleep(300);
        int x = game.getInt("playerX");
        Thread.sleep(300);
        assertEquals(x, game.getInt("playerX"));
        // Coming back from a platform pause opens the pause menu (5), not the ride.
        access.startApp();
        game.waitState(5);
        row(game, 1);
        // The question opens on row 1, "no"; UP and SELECT answer yes, which restarts the level.
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(9);
        // Hiding and showing the canvas while the level card loads sends the game to the main
        // menu.
        game.call("hideNotify");
        game.call("showNotify");
        game.waitState(8);
    }

    @Test
    public void restartAndQuitAskWithNoFirstAndHelpGoesBackIntoTheRide() throws Exception {
        game = toRide();
        setOff(game);
        pauseRow(game, 1);
        game.waitFor("menuSelection", 1, 2000);
        // Selecting "no" keeps the ride, with menuCode 1 back in the pause menu.
        game.press(GameHarness.SELECT);
        game.waitFor("menuCode", 1, 2000);
        int x = game.getInt("playerX");
        row(game, 3);
        game.waitState(14);
        game.press(GameHarness.BACK);
        game.waitState(3);
        GameHarness.until(() -> game.getInt("playerX") > x);
        pauseRow(game, 1);
        int moved = game.getInt("playerX");
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(9);
        rideOn(game);
        // The restart put the rider back behind where it stopped.
        assertTrue(game.getInt("playerX") < moved);
        pauseRow(game, 2);
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(8);
    }

    @Test
    public void soundRowTogglesAndExitSavesItAndCloses() throws Exception {
        game = toRide();
        pauseRow(game, 4);
        // The sound row flips config[0] from 0 to 1.
        assertEquals(1, game.getInt("config", 0));
        row(game, 1);
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(1);
        assertTrue(game.destroyed());
        RecordStore store = RecordStore.openRecordStore("gss2", false);
        // Record 3 byte 0 holds the sound setting, saved on exit.
        assertEquals(1, store.getRecord(3)[0]);
        store.closeRecordStore();
    }
}
