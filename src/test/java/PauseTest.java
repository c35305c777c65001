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

    /** Starts level 1 from a fresh store, closes the start messages and rides off. */
    static GameHarness toRide() throws Exception {
        GameHarness game = StartAndMenuTest.toMainMenu(true);
        game.press(GameHarness.SELECT);
        rideOn(game);
        return game;
    }

    /** Closes cards and messages with NUM5 and speeds up with NUM6 until the rider has moved on. */
    static void rideOn(GameHarness game) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while ((game.getInt("playerX") >> 8) < 100 && System.currentTimeMillis() < end) {
            int state = game.getInt("gameState");
            game.press(state == 3 ? '6' : '5');
        }
        game.waitState(3);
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
        Thread.sleep(300);
        int ticks = game.getInt("frameCounter");
        game.press(GameHarness.SELECT);
        game.waitState(5);
        int x = game.getInt("playerX");
        int clock = game.getInt("frameCount");
        Thread.sleep(500);
        assertEquals(x, game.getInt("playerX"));
        assertEquals(clock, game.getInt("frameCount"));
        game.press(GameHarness.BACK);
        game.waitState(3);
        assertTrue(ticks > 3 && game.getInt("frameCounter") >= ticks);
        assertTrue(game.getInt("frameCount") > clock);
        assertTrue(game.getInt("playerX") > x);
        pauseRow(game, 0);
        game.waitState(3);
    }

    @Test
    public void anInterruptionPausesARideAndSendsLevelLoadingToTheMainMenu() throws Exception {
        game = toRide();
        MIDletAccess access = MIDletBridge.getMIDletAccess(game.midlet);
        access.pauseApp();
        int x = game.getInt("playerX");
        Thread.sleep(300);
        assertEquals(x, game.getInt("playerX"));
        access.startApp();
        game.waitState(5);
        row(game, 1);
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(9);
        game.call("hideNotify");
        game.call("showNotify");
        game.waitState(8);
    }

    @Test
    public void restartAndQuitAskWithNoFirstAndHelpGoesBackIntoTheRide() throws Exception {
        game = toRide();
        pauseRow(game, 1);
        game.waitFor("menuSelection", 1, 2000);
        game.press(GameHarness.SELECT);
        game.waitFor("menuCode", 1, 2000);
        int x = game.getInt("playerX");
        row(game, 3);
        game.waitState(14);
        game.press(GameHarness.BACK);
        game.waitState(3);
        Thread.sleep(300);
        assertTrue(game.getInt("playerX") > x);
        x = game.getInt("playerX");
        pauseRow(game, 1);
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(9);
        while (game.getInt("gameState") != 3) {
            game.press('5');
        }
        assertTrue(game.getInt("playerX") < x);
        rideOn(game);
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
        assertEquals(1, game.getInt("config", 0));
        row(game, 1);
        game.waitFor("menuSelection", 1, 2000);
        game.press(UP);
        game.press(GameHarness.SELECT);
        game.waitState(1);
        assertTrue(game.destroyed());
        RecordStore store = RecordStore.openRecordStore("gss2", false);
        assertEquals(1, store.getRecord(3)[0]);
        store.closeRecordStore();
    }
}
