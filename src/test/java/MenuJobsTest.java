import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Snapshot review, level select, options, sound toggle, controls help and credits. */
public class MenuJobsTest {
    /**
     * Arrow key codes, as MicroEmulator delivers them to the canvas.
     */
    static final int UP = -1;
    static final int DOWN = -2;

    private GameHarness game;

    @After
    public void stop() throws Exception {
        if (game != null) {
            game.stop();
        }
    }

    /** The main menu on a fresh store once its frames run; sound off unless asked for. */
    static GameHarness mainMenu(boolean sound) throws Exception {
        final GameHarness game = StartAndMenuTest.toMainMenu(true);
        // Waits three frames so the menu is running before config is touched.
        GameHarness.until(() -> game.getInt("frameCounter") >= 3);
        // config[0] = 1 is sound off.
        if (!sound) {
            ((byte[]) game.get("config"))[0] = 1;
        }
        return game;
    }

    /** Moves to the main-menu entry with this id and chooses it. */
    static void open(GameHarness game, int id) throws Exception {
        // menuTables[0] holds the main-menu entry ids, and menuIndex points into it. 6 steps one
        // entry on.
        byte[] entries = ((byte[][]) game.get("menuTables"))[0];
        while (entries[game.getInt("menuIndex")] != id) {
            game.press('6');
        }
        game.press('5');
    }

    static String item(GameHarness game, int row) throws Exception {
        return ((String[]) game.get("menuItems"))[row];
    }

    /** True when the rider is up to 50 px before a snapshot spot and not yet doing the move (key 3) it asks for. */
    static boolean beforeSpot(GameHarness game) throws Exception {
        // Positions are in 1/256 px; actorX is compared in whole pixels.
        int x = game.getInt("playerX") >> 8;
        boolean before = false;
        for (int i = 0; i < game.getInt("entryCount"); i++) {
            int distance = game.getInt("actorX", i) - x;
            // Bit 8 of entryFlags marks a snapshot spot. Only spots up to 50 px ahead count.
            before |= (game.getInt("entryFlags", i) & 8) != 0 && distance > 0 && distance <= 50;
        }
        // riderState 1024 means key 3's move is already under way, so 3 is not pressed again.
        return before && game.getInt("riderState") != 1024;
    }

    /** Rides holding 6, doing key 3's move at each snapshot spot, closing messages with 5, until the state given. */
    static void rideTo(GameHarness game, int state) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (game.getInt("gameState") != state) {
            assertTrue("ride timed out", System.currentTimeMillis() < end);
            int now = game.getInt("gameState");
            // pendingState -1 means no switch is queued. While one is, no key is sent, so none
            // lands in the next state.
            if (game.getInt("pendingState") != -1) {
                Thread.sleep(20);
            } else if (now == 9 || now == 16 || now == 6 || (now == 4 && game.getInt("frameCounter") > 2)) {
                game.press('5');
            } else if (now == 3) {
                game.press(beforeSpot(game) ? '3' : '6');
            }
        }
    }

    /** Job 10: two snapshots, stepped with 6/4 (clamped at the ends), left with 5. */
    @Test
    public void snapshotsAreSteppedAndLeft() throws Exception {
        game = mainMenu(false);
        open(game, 10);
        // State 6 is the snapshot review that the job leads to.
        rideTo(game, 6);
        assertEquals(2, game.getInt("snapshotCount"));
        assertEquals(0, game.getInt("snapshotIndex"));
        game.press('6');
        GameHarness.until(() -> game.getInt("snapshotIndex") == 1);
        // At the last snapshot 6 does nothing; one press of 4 comes back to 0.
        game.press('6');
        game.press('4');
        GameHarness.until(() -> game.getInt("snapshotIndex") == 0);
        // 4 at the first snapshot stays at 0.
        game.press('4');
        assertEquals(0, game.getInt("snapshotIndex"));
        game.press('5');
        game.waitState(9);
        // Leaving the review goes on to level 2's card.
        assertEquals(2, game.getInt("currentLevel"));
    }

    /** Job 11: a locked row is refused; level 2 alone shows its best and a new best; then level 1. */
    @Test
    public void levelSelectPlaysOnePassedLevel() throws Exception {
        game = mainMenu(false);
        byte[] levelProgress = (byte[]) game.get("levelProgress");
        // Levels 1 and 2 are passed, and level 2's best, read at index 3, is 50.
        levelProgress[0] = 1;
        levelProgress[1] = 1;
        ((byte[]) game.get("bestScores"))[3] = 50;
        open(game, 1);
        game.waitState(22);
        GameHarness.until(() -> item(game, 1) != null);
        assertEquals("+2: TRACK 2", item(game, 1));
        // A row starting with '_' is locked.
        assertEquals('_', item(game, 2).charAt(0));
        game.press(DOWN);
        game.press(DOWN);
        GameHarness.until(() -> game.getInt("menuSelection") == 2);
        game.press('5');
        // A refused row queues no switch and stays in level select.
        assertEquals(-1, game.getInt("pendingState"));
        assertEquals(22, game.getInt("gameState"));
        // the refused row rebuilds the list, which puts the cursor back on row 0
        game.press(DOWN);
        GameHarness.until(() -> game.getInt("menuSelection") == 1);
        game.press('5');
        game.waitState(3);
        // Message box -3 carries level 2's best, so it must contain "50".
        GameHarness.until(() -> game.getInt("messageBoxId") == -3 && game.get("message") != null);
        assertTrue((String) game.get("message"), ((String) game.get("message")).indexOf("50") >= 0);
        rideTo(game, 12);
        // menuCode 4 follows a new best. The next 5 moves on to menuCode 3, whose 5 plays level 1.
        assertEquals(4, game.getInt("menuCode"));
        assertTrue(game.getInt("bestScores", 3) > 50);
        game.press('5');
        GameHarness.until(() -> game.getInt("menuCode") == 3);
        game.press('5');
        game.waitState(3);
        assertEquals(1, game.getInt("currentLevel"));
    }

    /** Job 12 and the soft-key select: each option cycles once per press; reset clears everything. */
    @Test
    public void optionsCycleOncePerSelectAndResetClearsAll() throws Exception {
        game = mainMenu(false);
        open(game, 3);
        game.waitState(21);
        byte[] config = (byte[]) game.get("config");
        config[0] = 0;
        // command returns only after the frame that took it, so the change is already there. Two
        // more frames prove a single change per press.
        game.command("rightCommand");
        assertEquals(1, config[0]);
        game.frames(2);
        assertEquals(1, config[0]);
        game.press(DOWN);
        game.command("rightCommand");
        GameHarness.until(() -> config[1] == 1);
        game.press(DOWN);
        game.command("rightCommand");
        game.frames(2);
        assertEquals(1, config[2]);
        game.command("rightCommand");
        // config[2] cycles 0, 1, 2 and back to 0 (EASY) on the next press.
        GameHarness.until(() -> config[2] == 2);
        game.press('5');
        GameHarness.until(() -> config[2] == 0);
        GameHarness.until(() -> item(game, 2).endsWith("EASY"));
        ((byte[]) game.get("levelProgress"))[0] = 1;
        ((byte[]) game.get("bestScores"))[1] = 9;
        game.press(DOWN);
        game.press('5');
        GameHarness.until(() -> game.getInt("menuCode") == 5);
        // The confirmation opens on its keep row: 5 returns to the options with progress
        // untouched.
        game.press('5');
        GameHarness.until(() -> game.getInt("menuCode") == 2);
        assertEquals(1, ((byte[]) game.get("levelProgress"))[0]);
        game.press(DOWN);
        game.press(DOWN);
        game.press(DOWN);
        game.press('5');
        GameHarness.until(() -> game.getInt("menuCode") == 5);
        // UP moves to the other answer, which clears progress, best scores and options.
        game.press(UP);
        game.press('5');
        game.waitState(8);
        game.stop();
        game = GameHarness.start(false);
        game.waitState(26);
        // Records 1, 2 and 3 hold the progress, best scores and config.
        RecordStore store = RecordStore.openRecordStore("gss2", false);
        assertEquals(0, store.getRecord(1)[0]);
        assertEquals(0, store.getRecord(2)[1]);
        assertEquals(0, store.getRecord(3)[0] + store.getRecord(3)[1] + store.getRecord(3)[2]);
        store.closeRecordStore();
    }

    /** Job 13: sound off in the options silences the menu click, and holds after a restart. */
    @Test
    public void soundOffInTheOptionsSilencesTheMenuClickAndHolds() throws Exception {
        game = mainMenu(true);
        game.press(-4);
        game.waitFor("currentSound", 4, 2000);
        // A track with no sound data is dropped from the queue, so the next click still plays.
        Thread.sleep(200);
        game.call("playSoundEffect", 12);
        // currentSound is cleared, so only a new click can set it again.
        game.set("currentSound", -1);
        game.press(-4);
        game.waitFor("currentSound", 4, 2000);
        open(game, 3);
        game.waitState(21);
        game.press('5');
        // 5 on the first options row toggles sound, and config[0] becomes 1.
        GameHarness.until(() -> game.getInt("config", 0) == 1);
        game.press(GameHarness.BACK);
        game.waitState(8);
        game.set("currentSound", -1);
        game.press(-4);
        // After 300 ms with sound off, the arrow's click has still not played.
        Thread.sleep(300);
        assertEquals(-1, game.getInt("currentSound"));
        game.stop();
        game = GameHarness.start(false);
        game.waitState(26);
        assertEquals(1, game.getInt("config", 0));
    }

    /** Job 14: help splits its lines at ':' and back returns to the menu it was opened from. */
    @Test
    public void helpSplitsItsLinesAndBackReturnsToTheMenu() throws Exception {
        game = mainMenu(false);
        open(game, 20);
        game.waitState(14);
        for (int i = 241; i <= 248; i++) {
            assertTrue(((String) game.call("getString", i)).indexOf(':') > 0);
        }
        game.command("leftCommand");
        game.waitState(8);
    }

    /** Job 15: the pages carry the manifest version, advance by themselves and end in the menu. */
    @Test
    public void creditsShowTheVersionAndEndInTheMenu() throws Exception {
        game = mainMenu(false);
        open(game, 4);
        game.waitState(15);
        GameHarness.until(() -> "VERSION 1.0.0".equals(((String[]) game.get("labels"))[0]));
        // Past frame 52 the credits are still up, paging by themselves. 4 leaves them.
        GameHarness.until(() -> game.getInt("frameCounter") > 52);
        assertEquals(15, game.getInt("gameState"));
        game.press('4');
        game.waitState(8);
        open(game, 4);
        game.waitState(15);
        // 14 × 52 + 50 = 778 sets the counter two frames short of 14 steps of 52, so the credits
        // end on their own.
        game.set("frameCounter", 14L * 52 + 50);
        game.waitState(8);
    }
}
