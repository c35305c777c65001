import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int frameTick = 0;
    public static long frameCounter;
    /**
     * Pending target state, where -1 means no switch is requested.
     */
    public static int currentState = -1;
    public static int defaultState;
    public static int idleFrames;
    public static Random random;
    public static int scrollX;
    public static int hudY;
    public static int textMode = 0;
    public static Image logo;
    public static Image titleImage;
    public static Image bonusImage;
    public static Image[] digitImages = new Image[2];
    public static Image splashImage;
    public static int selectedIndex = -1;
    public static byte mode = 17;
    public static int lineCount;
    public static int lastCommand = -1;
    public static short[] levelData;
    public static byte[] grid;
    public static byte focusIndex = -1;
    public static RecordStore recordStore = null;
    public static int introPhase = 0;
    public static byte messagePhase = 0;
    public static int gameState = 0;
    /**
     * Default delay in ms. The wipe lowers it to 15 and the bonus screen to 17, and every finished
     * switch sets it back to 90.
     */
    public static long frameDelayMs = 90L;
    /**
     * 36 bytes, read and cleared as record 2.
     */
    public static byte[] buffer = new byte[36];
    public static boolean paused;
    public static String menuText;
    public static boolean paused3 = false;
    public static int[] checkpoints = new int[5];
    public static SpriteBank currentMap;
    public static int spriteIndex;
    public static Image mapImage;
    public static Graphics bufferGraphics;
    public static int saveSlot;
    public static byte[] extraData;
    public static int bestSlot = -1;
    public static SpriteBank bigSprite;
    public static SpriteBank bonusSprite;
    public static int lastInputEvent = 0;
    public static SpriteBank aircraft;
    public static int playerX;
    public static int playerY;
    public static int level;
    public static boolean paused2;
    public static boolean crashed;
    public static int stageCounter;
    public static byte[][] animFrames;
    public static byte[] config;

    /**
     * Zeroes the saved arrays in place, so grid and config must already be allocated, and config
     * must hold at least 4 bytes.
     */
    public static final void clearData() {
        for (int i = 0; i < grid.length; ++i) {
            grid[i] = 0;
        }
        for (int i = 0; i < 36; ++i) {
            buffer[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            config[i] = 0;
        }
    }

    public static final void resetState(boolean write) {
        flags[7] = true;
        clearData();
        if (write) {
            saveRecords(false);
        }
    }

    public static final void loadRecords() {
        try {
            recordStore = null;
            // With false, no store is created, so a missing store throws and falls through to the
            // reset below.
            recordStore = RecordStore.openRecordStore("gss2", false);
            // The arrays are cleared first so that a record shorter than its array leaves the tail
            // zero.
            clearData();
            recordStore.getRecord(1, grid, 0);
            recordStore.getRecord(2, buffer, 0);
            recordStore.getRecord(3, config, 0);
            recordStore.closeRecordStore();
        } catch (Exception x) {
            resetState(true);
        }
    }

    /**
     * Draws one step of the square wipe; returns true once every cell is fully filled.
     */
    public static final boolean wipeTransition() {
        // Only a delay still at the default 90 ms is lowered, so a state with its own delay keeps
        // it during the wipe.
        if (frameDelayMs == 90L) {
            frameDelayMs = 15L;
        }
        graphics.setClip(0, 0, 128, 128);
        int rows = 0;
        boolean done = false;
        // The grid is nine columns by eight rows of 16-pixel cells, and the ninth column lies past
        // the 128-pixel clip. Every cell has the same size, so rows ends as either 0 or 72.
        for (int x = 0; x < 9; ++x) {
            for (int y = 0; y < 8; ++y) {
                int dim = 2 * introPhase;
                if (dim >= 16) {
                    dim = 16;
                    ++rows;
                }
                graphics.setColor(0);
                graphics.fillRect(x * 16 + 8 - dim / 2, y * 16 + 8 - dim / 2, dim, dim);
            }
        }
        // 72 is 9 x 8, so every cell is filled and the whole screen is cleared black at once.
        if (rows == 72) {
            done = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        return done;
    }

    public final void paint(Graphics g) {
        // While paused2 is set, neither drawing nor the state switch runs.
        if (paused2) {
            return;
        }
        try {
            graphics = g;
            SpriteBank.graphics = g;
            // The screen is redrawn only when no switch is pending and the state is not 1.
            // frameCounter counts only these drawn frames.
            if (gameState != 1 && currentState == -1) {
                if (gameState == 3) {
                    renderFrame(true, true);
                } else {
                    switch (gameState) {
                        case 2: {
                            if (lastInputEvent < 4) {
                                if (!flags[9]) {
                                    fillScreen(0);
                                    if (logo != null) {
                                        graphics.drawImage(logo, 11, 48, 20);
                                    }
                                    flags[9] = true;
                                }
                            } else if (lastInputEvent == 4 || lastInputEvent == 8) {
                                // Text pages show at steps 4 and 8, with 8 lines from string 417
                                // or 5 lines from 425. dy centres them, so 8 lines give dy -8 and
                                // a first line at y 12.
                                int lines = lastInputEvent == 8 ? 5 : 8;
                                int baseStr = lastInputEvent == 8 ? 425 : 417;
                                fillScreen(0);
                                int dy = 32 - lines * (10 >> 1);
                                for (int i = 0; i < lines; ++i) {
                                    drawText(16711680, getString(baseStr + i), 64, 20 + dy + i * 10, 1);
                                }
                            }
                            drawText(16777215, getString(431), 64, 105, 1);
                            resetClip();
                            graphics.setColor(16711680);
                            graphics.drawRect(5, 116, 118, 5);
                            graphics.setColor(16777215);
                            // Progress is shown out of 12 steps across the 114-pixel bar, so step
                            // 6 fills 57 pixels.
                            graphics.fillRect(7, 118, lastInputEvent * 114 / 12, 2);
                            break;
                        }
                        case 4: {
                            drawMessage();
                            break;
                        }
                        case 5: {
                            // State 5 only requests state 4, and updateState then carries out the
                            // switch.
                            switchState(4, 0L);
                            break;
                        }
                        case 6: {
                            drawLevelSelect();
                            break;
                        }
                        case 8: {
                            drawGameScreen();
                            break;
                        }
                        case 9: {
                            if (menuText.length() > 0) {
                                if (!paused3) {
                                    drawMessagePanel();
                                }
                                graphics.setColor(0);
                                resetClip();
                                graphics.fillRect(0, 116, 128, 12);
                                if (flags[2] && messagePhase == 2) {
                                    drawText(16777215, getString(174), 64, 117, 1);
                                }
                                break;
                            }
                            drawLevelLabel();
                            break;
                        }
                        case 10: {
                            // With checkpoints[3] set, the first four frames of this state draw
                            // nothing.
                            if (frameCounter <= 3L && checkpoints[3] != 0) {
                                break;
                            }
                            renderFrame(true, false);
                            if (checkpoints[3] == 1) {
                                if (flags[2]) {
                                    drawText(16711680, getString(176), 64, 12, 1);
                                    break;
                                }
                                drawFrame(0, 12, 128, 10);
                            }
                            break;
                        }
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            drawMenuScreen();
                            break;
                        }
                        case 13: {
                            frameDelayMs = 17L;
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 128, 128);
                            graphics.fillRect(0, 0, 128, 128);
                            graphics.drawImage(bonusImage, 40, 55, 20);
                            aircraft.setGroup(45);
                            // findCellAt returns -1 once frameCounter runs past the animation. The
                            // code below then requests defaultState and restores the 90 ms delay.
                            int cell = aircraft.findCellAt((int) frameCounter);
                            if (cell != -1) {
                                aircraft.selectFrame(cell);
                                SpriteBank.graphics = graphics;
                                aircraft.computeBounds();
                                int spriteX = 60 + spriteOffsets[2 * cell];
                                int spriteY = 75 + spriteOffsets[2 * cell + 1];
                                // The player position is kept in 8.8 fixed point: the sprite's
                                // horizontal centre plus its offset. For example, bounds 0..20 at
                                // spriteX 60 give (10 + 60) << 8 = 17920.
                                playerX = (aircraft.minX + aircraft.maxX >> 1) + spriteX << 8;
                                playerY = spriteY << 8;
                                aircraft.drawFrame(spriteX, spriteY, false);
                                // drawCars runs with hudY at 0, and hudY is set back to 24
                                // afterwards.
                                hudY = 0;
                                drawCars();
                                hudY = 24;
                                break;
                            }
                            currentState = defaultState;
                            frameDelayMs = 90L;
                            break;
                        }
                        case 14: {
                            // The screen is drawn only on the first frame, and later frames only
                            // refresh the status text.
                            if (frameCounter == 0L) {
                                drawDialogFrame(true, false);
                                fillScreen(0);
                                resetClip();
                                graphics.drawImage(mapImage, 0, 4, 20);
                                for (int line = 0; line < 8; ++line) {
                                    String str3 = getString(241 + line);
                                    int pos2 = str3.indexOf(":");
                                    int lineY = 30 + line * 10;
                                    // Each string is split at its first colon. The part after the
                                    // colon goes to the left edge and the part before it to the
                                    // right edge. Strings with no colon, or a colon at the start,
                                    // are skipped.
                                    if (pos2 > 0) {
                                        drawText(16777215, str3.substring(pos2 + 1, str3.length()), 2, lineY, 0);
                                        drawText(16777215, str3.substring(0, pos2), 126, lineY, 4);
                                    }
                                }
                            }
                            drawStatusText(1);
                            break;
                        }
                        case 15: {
                            fillScreen(0);
                            int yPos = 0;
                            int time = 0;
                            // Each page lasts 52 frames: state1 is the frame within the page and
                            // index1 is the page. time widens the reveal clip, which reaches the
                            // full 128 pixels at frame 13; frame 6 gives 59.
                            int state1 = (int) frameCounter % 52;
                            int index1 = (int) frameCounter / 52;
                            time = state1 * 128 / 13;
                            // After 15 pages the state moves on to 8.
                            if (index1 >= 15) {
                                currentState = 8;
                                break;
                            }
                            // The page is laid out once, on its first frame, into bufferGraphics,
                            // and graphics is pointed back at g afterwards.
                            if (state1 == 0) {
                                int index2 = 1;
                                // Each page uses 7 strings: a title and up to 6 body lines. Empty
                                // lines are dropped, and x.x.x is replaced by the manifest
                                // version.
                                String title = getString(249 + index1 * 7);
                                String bodyTxt = "";
                                while (index2 < 7) {
                                    String str2 = getString(249 + index1 * 7 + index2);
                                    if (str2.indexOf("x.x.x") != -1) {
                                        str2 = String.valueOf(String.valueOf((new StringBuffer(
                                                String.valueOf(String.valueOf(str2.substring(0, str2.indexOf("x.x.x"))))))
                                                .append(readManifestVersion()).append(str2.substring(
                                                str2.indexOf("x.x.x") + 5, str2.length()))));
                                    }
                                    if (str2.length() != 0) {
                                        bodyTxt = String.valueOf(String.valueOf(bodyTxt))
                                                .concat(String.valueOf(String.valueOf(String.valueOf(String.valueOf(str2))
                                                        .concat("\n"))));
                                    }
                                    ++index2;
                                }
                                int lines = wrapText(bodyTxt, 128);
                                // Centres the 20-pixel title plus 10 pixels per body line, so 4
                                // lines give a top of 34.
                                int top = (128 - lines * 10 - 20) >> 1;
                                graphics = bufferGraphics;
                                resetClip();
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, 140, 120);
                                textMode = 0;
                                drawCenteredText(64, top, title, false);
                                graphics.setColor(16776960);
                                textMode = 2;
                                drawWrappedText(bodyTxt, 64, top + 20, 128, 1);
                                graphics = g;
                                lineCount = lines;
                            }
                            if (state1 - 26 >= (64 + lineCount * 16 + 32) / 4) {
                                frameCounter = ((int) frameCounter / 130 + 1) * 130;
                            } else {
                                // From frame 26 on, the image scrolls up 4 pixels per frame.
                                if (state1 >= 26) {
                                    yPos = -(state1 - 26) * 4;
                                }
                                graphics.setClip(0, 0, time, 128);
                                graphics.drawImage(mapImage, 0, yPos, 20);
                                if (state1 < 14) {
                                    SpriteBank.graphics = graphics;
                                    aircraft.drawGroup(5, state1, time, 80, false);
                                }
                                resetClip();
                            }
                            drawStatusText(1);
                            break;
                        }
                        case 16: {
                            if (frameCounter == 0L) {
                                fillScreen(0);
                                // A focusIndex of -1 falls back to image 0. Any other value must
                                // be 0 or 1 to index digitImages.
                                int imageIndex = focusIndex != -1 ? focusIndex : 0;
                                graphics.setColor(16777215);
                                graphics.fillRect(14, 38, 100, 51);
                                graphics.drawImage(digitImages[imageIndex], 16, 40, 20);
                                textMode = 0;
                                drawCenteredText(64, 22, getString(354), false);
                                drawCenteredText(64, 98, getString(355 + imageIndex), false);
                            }
                            break;
                        }
                        case 17: {
                            fillScreen(0);
                            // Frame 1 only starts sound 8 over a black screen.
                            if (1L == frameCounter) {
                                updateSound(8);
                                break;
                            }
                            if (frameCounter >= 15L) {
                                String str8 = "";
                                // The text is three pages of three lines taken from strings 357 to
                                // 365. Lines are joined by newlines and pages are separated by
                                // '#'.
                                for (int page = 0; page < 3; ++page) {
                                    for (int line = 0; line < 3; ++line) {
                                        String withLine = String.valueOf(String.valueOf(str8))
                                                .concat(String.valueOf(String.valueOf(getString(357 + line + page * 3))));
                                        if (line != 2) {
                                            str8 = String.valueOf(String.valueOf(withLine)).concat("\n");
                                        } else {
                                            str8 = String.valueOf(String.valueOf(withLine)).concat("    ");
                                        }
                                    }
                                    if (page != 2) {
                                        str8 = String.valueOf(String.valueOf(str8)).concat("#");
                                    }
                                }
                                int index6;
                                // Typewriter effect: one more character appears each frame after
                                // frame 15, capped at the full text length.
                                if ((index6 = (int) frameCounter - 15) > str8.length()) {
                                    index6 = str8.length();
                                }
                                str8 = str8.substring(0, index6);
                                // Only the text after the last revealed '#' is shown, so each page
                                // replaces the previous one. Right after a '#' is revealed, no
                                // text is shown.
                                int col = str8.lastIndexOf('#');
                                if (col >= 0) {
                                    if (col != str8.length() - 1) {
                                        str8 = str8.substring(col + 1, str8.length());
                                    } else {
                                        str8 = "";
                                    }
                                }
                                graphics.setColor(16711680);
                                textMode = 1;
                                drawWrappedText(str8, 8, 8, 112, 0);
                            }
                            SpriteBank.graphics = graphics;
                            bigSprite.drawGroup(71, 0, 60, 84, false);
                            bonusSprite.drawGroup(31, frameCounter >= 15L && flags[2] ? 1 : 0, 60, 84, false);
                            int planeX = 68;
                            // The plane slides from x 0 to 68 over the first 15 frames, so frame 5
                            // gives x 22.
                            if (frameCounter < 15L) {
                                planeX = (int) frameCounter * 68 / 15;
                            }
                            int planeFrame = (int) frameCounter;
                            if (planeFrame > 15) {
                                planeFrame = 15;
                            }
                            aircraft.drawGroup(43, planeFrame, planeX, 118, false);
                            break;
                        }
                        case 26: {
                            resetClip();
                            fillScreen(0);
                            textMode = 0;
                            String str6 = getString(430);
                            int state11 = wrapText(str6, 112);
                            // Centres the wrapped lines on y 64 at 10 pixels per line.
                            int index3 = 64 - state11 * 10 / 2;
                            drawWrappedText(str6, 64, index3, 112, 1);
                            drawText(16777215, getString(8), 2, 117, 0);
                            drawText(16777215, getString(7), 126, 117, 4);
                            break;
                        }
                        default:
                            break;
                    }
                }
                ++frameCounter;
                // flags[2] is true for two drawn frames out of every four and drives the blinking
                // text.
                flags[2] = frameCounter % 4L < 2L;
            }
            updateState();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Advances a pending switch to currentState, where -1 means none. Nothing happens while
     * lastInputEvent is zero or below, so any switch waits until that counter has started.
     */
    public final void updateState() {
        if (currentState == -1 || lastInputEvent <= 0) {
            return;
        }
        boolean fadeCompleted = false;
        // A request that differs from the current state runs the wipe over several frames, unless
        // either state is in the skip list. A request equal to the current state is just dropped.
        if (currentState != gameState) {
            // states listed in animFrames[1] switch without the wipe
            byte[] skipStates = animFrames[1];
            for (int i = 0; i < skipStates.length; ++i) {
                byte state = skipStates[i];
                if (state == gameState || state == currentState) {
                    fadeCompleted = true;
                }
            }
            if (!fadeCompleted) {
                fadeCompleted = wipeTransition();
            }
            // introPhase grows by one each frame, and the wipe squares reach their full 16 pixels
            // at phase 8.
            ++introPhase;
        } else {
            currentState = -1;
        }
        if (fadeCompleted) {
            if (currentState == 8) {
                updateSound(6);
            }
            if (gameState == 8) {
                flags[8] = true;
            }
            if (currentState == 3) {
                scrollX = 0;
                hudY = 24;
                crashed = true;
            }
            // Every completed switch restarts frameCounter except the one from 5 to 3, which keeps
            // the old count.
            if (currentState != 3 || gameState != 5) {
                frameCounter = 0L;
            }
            gameState = currentState;
            currentState = -1;
            introPhase = 0;
            frameDelayMs = 90L;
        }
    }
}
