/*
 * Drives whole levels through GameHarness and checks them by reading and setting the game's static
 * fields. The helpers run in a fixed order. The level card's tip is closed and any flyover skipped
 * until riding starts (state 3). skipToGoal can then shift the rider near the goal, rideToResult
 * rides until the result text is up, and pressUntil presses through to the next screen. Progress
 * is staged by writing straight into levelProgress before play is chosen, and kept progress is
 * checked by stopping and restarting on the same record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The campaign: level card and tip, flyover, riding with tricks, result tally, progress saved, ending. */
public class CampaignTest {
    /**
     * Key codes for the number keys are their character codes, so '5' is passed as 53.
     */
    static final int NUM5 = '5';
    static final int NUM6 = '6';

    private GameHarness game;

    @After
    public void stop() throws Exception {
        // A test that failed before starting leaves game null, so there is nothing to stop.
        if (game != null) {
            game.stop();
        }
    }

    /** Marks the first levels of a difficulty's progress shelf as passed. */
    private void passFirst(int levels, int difficulty) throws Exception {
        byte[] levelProgress = (byte[]) game.get("levelProgress");
        for (int i = 0; i < levels; i++) {
            // Each difficulty owns a shelf of 18 entries, so passFirst(3, 2) sets indices 36, 37
            // and 38.
            levelProgress[i + difficulty * 18] = 1;
        }
    }

    /** Waits until the level card's tip is on screen. */
    private void waitTip() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!((Boolean) game.get("tipShown")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("no tip shown", (Boolean) game.get("tipShown"));
    }

    /** Dismisses the tip once the level is loaded, then skips the flyover if there is one. */
    private void toRide() throws Exception {
        game.waitState(9);
        waitTip();
        game.press(NUM5);
        long end = System.currentTimeMillis() + 20000;
        // State 10 is pressed through with 5 as it appears, so levels with and without a flyover
        // both end in state 3.
        while (game.getInt("gameState") != 3 && System.currentTimeMillis() < end) {
            if (game.getInt("gameState") == 10) {
                game.press(NUM5);
            }
            Thread.sleep(20);
        }
        game.waitState(3);
    }

    /** Rides to the goal holding 6 for speed, closing the start messages with 5, until the result text is up. */
    private void rideToResult() throws Exception {
        long end = System.currentTimeMillis() + 90000;
        // Both conditions must hold, because state 4 is entered before endPhase reaches 4.
        while (!(game.getInt("gameState") == 4 && game.getInt("endPhase") == 4) && System.currentTimeMillis() < end) {
            int st = game.getInt("gameState");
            int mode = game.getInt("riderState");
            // In state 4 the 5 presses close the start messages, and 6 is pressed only in the two
            // rider states where it drives forward.
            if (st == 4) {
                game.press(NUM5);
            } else if (st == 3 && (mode == 32 || mode == 8192)) {
                game.press(NUM6);
            }
            Thread.sleep(20);
        }
        assertEquals(4, game.getInt("gameState"));
        assertEquals(4, game.getInt("endPhase"));
    }

    /** Closes the result text and the tally with 5 until the state given. */
    private void pressUntil(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Stopping when pendingState already names the target avoids extra presses that the next
        // screen would take.
        while (game.getInt("gameState") != state && game.getInt("pendingState") != state
                && System.currentTimeMillis() < end) {
            game.press(NUM5);
        }
        game.waitState(state);
    }

    /** Moves the rider and its motion close to the goal with these points, skipping the ride in between. */
    private void skipToGoal(int score) throws Exception {
        // the scripted roll-in places the rider itself, so the skip waits for it to end
        long end = System.currentTimeMillis() + 20000;
        while (game.getInt("riderState") == 32768 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Example: levelEnd 300000 and playerX 10000 give a delta of 300000 - 56320 - 10000 =
        // 233680.
        int delta = game.getInt("levelEnd") - 51200 - 5120 - game.getInt("playerX");
        Object motion = game.get("horizontalMotion");
        // The motion's origin is moved by the same delta as playerX so that the position and the
        // motion stay in step after the jump.
        motion.getClass().getField("origin").setInt(motion, motion.getClass().getField("origin").getInt(motion) + delta);
        game.set("playerX", game.getInt("playerX") + delta);
        game.set("score", score);
    }

    @Test
    public void playFromAFreshStoreShowsTheSetSplashThenTheLevelCardAndRidesLevelOne() throws Exception {
        game = StartAndMenuTest.toMainMenu(true);
        game.press(GameHarness.SELECT);
        game.waitState(16);
        game.waitState(9);
        assertEquals(1, game.getInt("currentLevel"));
        waitTip();
        // After five more frames the state is still 9, which shows the tip waits for a key rather
        // than timing out.
        game.frames(5);
        assertEquals(9, game.getInt("gameState"));
        game.press(NUM5);
        game.waitState(3);
    }

    @Test
    public void playAfterLevelThreeShowsTheFlyoverWhichFiveSkips() throws Exception {
        game = StartAndMenuTest.toMainMenu(true);
        passFirst(3, 0);
        game.press(GameHarness.SELECT);
        game.waitState(9);
        assertEquals(4, game.getInt("currentLevel"));
        waitTip();
        game.press(NUM5);
        game.waitState(10);
        game.press(NUM5);
        game.waitState(3);
    }

    @Test
    public void anAirTrickLandedAddsItsTablePointsAndACrashRespawnsTheRider() throws Exception {
        game = StartAndMenuTest.toMainMenu(true);
        game.press(GameHarness.SELECT);
        toRide();
        // hold 6 along the first ramp top, then jump off the drop at x 440
        while (game.getInt("playerX") >> 8 <= 425 || (game.getInt("riderState") & 0x1c) != 0) {
            if (game.getInt("gameState") == 4) {
                game.press(NUM5);
            } else {
                game.press(NUM6);
            }
        }
        game.press(NUM5);
        // Waits until the rider is airborne (a 0x1c bit set) and flags[27] has cleared, so the
        // trick key is taken.
        while ((game.getInt("riderState") & 0x1c) == 0 || ((boolean[]) game.get("flags"))[27]) {
            Thread.sleep(5);
        }
        int pending = game.getInt("trickPoints");
        game.press(NUM6);
        // The press of 6 queues trick 1 at the head of trickQueue.
        assertEquals(1, game.getInt("trickQueue", 0));
        game.waitFor("riderState", 256, 3000);
        game.waitFor("trickPoints", 0, 3000);
        // The score must equal the trick points held before the trick plus that trick's entry in
        // menuTables[3].
        assertEquals(pending + ((byte[][]) game.get("menuTables"))[3][1], game.getInt("score"));
        // Calling setState(1) through reflection forces the crash. The rider must then come back
        // riding (32) with its input locked for a while.
        game.call("setState", 1);
        game.waitFor("riderState", 32, 5000);
        assertTrue(game.getInt("inputLockTimer") > 0);
        assertEquals(3, game.getInt("gameState"));
    }

    @Test
    public void aPassedLevelIsSavedAndPlayContinuesFromTheNextAfterARestart() throws Exception {
        game = StartAndMenuTest.toMainMenu(true);
        game.press(GameHarness.SELECT);
        toRide();
        skipToGoal(150);
        rideToResult();
        game.waitFor("messageBoxId", 457, 3000);
        game.press(NUM5);
        game.waitFor("messageBoxId", -2, 3000);
        // The result screens are pressed through until the next level's card (state 9) comes up.
        pressUntil(9);
        assertEquals(2, game.getInt("currentLevel"));
        game.stop();
        game = StartAndMenuTest.toMainMenu(false);
        assertEquals(1, game.getInt("levelProgress", 0));
        // The mask is needed because 150 is stored in a byte as -106, and -106 & 0xff gives back
        // 150.
        assertEquals(150, game.getInt("bestScores", 1) & 0xff);
        game.press(GameHarness.SELECT);
        game.waitState(9);
        assertEquals(2, game.getInt("currentLevel"));
    }

    @Test
    public void aMissedTargetLeadsToTheFailMenu() throws Exception {
        game = StartAndMenuTest.toMainMenu(true);
        // config[2] is the difficulty, so passFirst below uses shelf 2 to match it.
        game.set("config", new byte[] {0, 0, 2, 0});
        passFirst(3, 2);
        game.press(GameHarness.SELECT);
        toRide();
        skipToGoal(0);
        rideToResult();
        pressUntil(23);
        // Index 39 is level 4's entry on the difficulty-2 shelf, which a score of 0 must leave
        // unpassed.
        assertEquals(0, game.getInt("levelProgress", 36 + 3));
    }

    @Test
    public void theLastLevelLeadsToTheEndingThenCreditsAndRaisesTheDifficulty() throws Exception {
        game = StartAndMenuTest.toMainMenu(true);
        // Passing 17 of 18 makes the next ride the shelf's last level.
        passFirst(17, 0);
        game.press(GameHarness.SELECT);
        toRide();
        skipToGoal(150);
        rideToResult();
        pressUntil(17);
        game.press(NUM5);
        game.waitState(15);
        // Finishing the last level raises the difficulty in config[2] from 0 to 1.
        assertEquals(1, game.getInt("config", 2));
        game.press(GameHarness.BACK);
        game.waitState(8);
    }
}
