import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte[] levelOrder;
    public static boolean[] flags = new boolean[56];
    public static Graphics bufferGraphics;
    public static int loadCounter = 0;
    public static int frameCount = 0;
    public static long stateTicks;
    public static int GAME_STATE = -1;
    public static int returnState;
    public static int previousMenu;
    public static int zoneIndex;
    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static boolean bonusEnabled;
    public static int screenWidth;
    public static int topMargin;
    public static SpriteBank fontSprites;
    public static int textMode = 0;
    public static Image resourceImage;
    public static Image menuBackground;
    public static Image dialogImage;
    public static Image[] digitImages = new Image[2];
    public static Image[] arrowImages = new Image[3];
    public static Image lineImage;
    public static int selectedIndex = -1;
    public static byte statusBits = 17;
    public static byte choiceIndex = 0;
    public static byte hoverIndex = -1;
    public static byte[] achievementProgress = new byte[19];
    public static boolean[] keyDown = new boolean[19];
    public static String statusText;
    public static String[] textLines = new String[16];
    public static byte[] stringData = null;
    public static int[] stringOffsets = null;
    public static int motion = -1;
    public static byte choiceCount = 0;
    public static short[] spriteIndices;
    public static byte[][] levelRecords;
    public static byte[] layerData;
    public static byte portraitIndex = -1;
    public static int currentLevel = -1;
    public static RecordStore recordStore = null;
    public static byte loadStep = 0;
    public static int screenState = 0;
    public static long frameDelayMs = 90L;
    public static int menuIndex = 0;
    public static boolean redrawRequested;
    public static int tipValue;
    public static String message;
    public static String tipTitle;
    public static boolean tipShown = false;
    public static int[] introScroll = new int[5];
    public static byte[] resourceBuffer;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int cachedRow = -1;
    public static int cursorY = -1;
    public static int statusValue;
    public static short trackId;
    public static int bonusScore;
    public static int levelEnd;
    public static int lastKey = -1;
    public static int turnValue;
    public static SpriteBank bigSprite;
    public static byte[][] tileData;
    public static short[] pathData;
    public static byte retreatCount;
    public static byte[] levelData;
    public static SpriteBank hudLayer;
    public static int[] targetData;
    public static short[] headerValues;
    public static int cursorX;
    public static int cachedCol;
    public static int cachedTile;
    public static int loadProgress = 0;
    public static Command primaryCommand = new Command("", 1, 1);
    public static Command secondaryCommand = new Command("", 1, 1);
    public static byte airTime;
    public static SpriteBank aircraft;
    public static Actor player;
    public static Actor followActor;
    public static int playerX;
    public static int playerY;
    public static int laneCount;
    public static int accel;
    public static int distance;
    public static int displayMode;
    public static byte[] maskData;
    public static int countdown;
    public static int[] effectParams;
    public static int energy;
    public static int points;
    public static int waveIndex;
    public static int[] stats;
    public static boolean paused;
    public static int selectKeyState;
    public static int backKeyState;
    public static boolean fullRedraw;
    public static int velocity;
    private static CommandQueue commandQueue;
    public static byte[][] menuTables;
    public static boolean[] tipUsed;
    public static char tipKind;
    public static int menuType;
    public static byte[] options;
    public static int offsetY;
    public static byte[] levelRecord;
    public static byte endPhase;
    public static byte resumeFlag;

    public final void run() {
        try {
            setCommandListener(this);
            addCommand(primaryCommand);
            addCommand(secondaryCommand);
            commandQueue = new CommandQueue(this);
            loadResource("/dt", 0x4CAF);
            // Only the first 0x29e bytes of the buffer form the image. The menu tables are parsed
            // starting at that same offset.
            resourceImage = Image.createImage(resourceBuffer, 0, 0x29e);
            allocateBuffers();
            loadRecords();
            // Menu tables: six length-prefixed blocks after the image data
            int i = 0x29e;
            int j;
            for (j = 0; j < 6; j++) {
                // Lengths are 16-bit little-endian, low byte first. For example, bytes 0x05, 0x00
                // give 5, and the next block starts 2 + 5 bytes later.
                int k = (resourceBuffer[i++] & 0xff) | ((resourceBuffer[i++] & 0xff) << 8);
                menuTables[j] = new byte[k];
                System.arraycopy(resourceBuffer, i, menuTables[j], 0, k);
                i += k;
            }

            // String table: count, then one length per string, then the string bytes
            short stringCount = (short) (resourceBuffer[924] & 0xff | (resourceBuffer[925] & 0xff) << 8);
            // There is one more offset than there are strings, so string i spans stringOffsets[i]
            // up to stringOffsets[i + 1].
            stringOffsets = new int[stringCount + 1];
            // The string bytes get whatever remains of 0x1fbc once two bytes per length entry are
            // taken. For example, with 100 strings the buffer is 8124 - 200 = 7924 bytes.
            stringData = new byte[0x1fbc - (stringCount << 1)];
            // String bytes begin right after the length table. For example, with 3 strings they
            // start at 926 + 6 = 932.
            int k1 = 926 + (stringCount << 1);
            stringOffsets[0] = 0;
            for (int i1 = 0; i1 < stringCount; i1++) {
                short stringLength = (short) (resourceBuffer[926 + (i1 << 1)] & 0xff | (resourceBuffer[926 + (i1 << 1) + 1] & 0xff) << 8);
                System.arraycopy(resourceBuffer, k1, stringData, stringOffsets[i1], stringLength);
                stringOffsets[i1 + 1] = stringOffsets[i1] + stringLength;
                k1 += stringLength;
            }

            loadResource("/mm", 0x2db8);
            fontSprites = new SpriteBank(4249, -4);
            screenState = 2;
            while (screenState != 1) {
                // While paused, the loop skips all work, including repainting and frame pacing.
                if (paused) {
                    continue;
                }
                long l = System.currentTimeMillis();
                // frameCount only advances in screens 3 and 13, by 23 per frame.
                if (screenState == 3 || screenState == 13) {
                    frameCount += 23;
                }
                updateKeys();
                // A key state of 1 becomes 2 at the start of the frame and is reset to 0 after the
                // frame. A single press therefore reads as 2 for exactly one frame.
                if (selectKeyState == 1) {
                    selectKeyState = 2;
                }
                if (backKeyState == 1) {
                    backKeyState = 2;
                }
                // All screen logic below runs only while GAME_STATE is -1. Any other value skips
                // it for this frame.
                if (GAME_STATE == -1) {
                    if (screenState == 3) {
                        if (displayMode == 32768) {
                            clearKeyState();
                        }
                        clearPendingEvent();
                        handleInput();
                        // A pending motion replaces the game update with a request for state 4.
                        if (motion != -1) {
                            GAME_STATE = 4;
                        } else {
                            updateGame();
                            updateCamera(false, false);
                            updateCameraView();
                        }
                    } else {
                        switch (screenState) {
                            case 2:
                                if (!flags[0]) {
                                    loadStage();
                                    if (loadProgress == 12) {
                                        flags[0] = true;
                                    }
                                    break;
                                }
                                GAME_STATE = 26;
                                returnState = 8;
                                break;
                            case 4:
                                // Input is ignored on tick 0 of this state.
                                if (stateTicks > 0L && (achievementProgress[5] == 3 || achievementProgress[16] == 3)) {
                                    // inc is never changed, so flags[34] is always cleared at the
                                    // end of the sequence.
                                    boolean inc = false;

                                    fullRedraw = true;
                                    motion = -1;
                                    statusText = null;
                                    // The end sequence steps 4 -> 5 -> 6 on confirm presses. Step
                                    // 4 skips straight to 6 when flags[12] or flags[10] is set.
                                    // Step 5 raises stats[7] to at least 7 once, then moves on.
                                    if (endPhase == 0) {
                                        GAME_STATE = 3;
                                    } else if (endPhase == 4) {
                                        if (!flags[12] && !flags[10]) {
                                            endPhase = 5;
                                            // stats[6] is floored at 0 before the next phase.
                                            if (stats[6] < 0) {
                                                stats[6] = 0;
                                            }
                                            motion = -2;
                                            stateTicks = 0L;
                                        } else {
                                            endPhase = 6;
                                        }
                                    } else if (endPhase == 5) {
                                        if (stats[7] < 7) {
                                            stats[7] = 7;
                                            motion = -2;
                                        } else {
                                            endPhase = 6;
                                        }
                                    }
                                    // Phase 6 is terminal. It resets endPhase to 0 and picks the
                                    // next state, with pending choices first, then flags[10], then
                                    // resumeFlag.
                                    if (endPhase == 6) {
                                        flags[34] = inc;
                                        endPhase = 0;
                                        if (choiceCount > 0) {
                                            GAME_STATE = 6;
                                            randomRange(0, 3);
                                            updateSound(8);
                                        } else if (flags[10]) {
                                            GAME_STATE = 12;
                                            menuType = 4;
                                        } else if (resumeFlag != 0) {
                                            updateAction();
                                            // updateAction may itself request state 16 or 17;
                                            // those requests are kept instead of being replaced by
                                            // 9.
                                            if (GAME_STATE != 16 && GAME_STATE != 17) {
                                                GAME_STATE = 9;
                                            }
                                        } else {
                                            GAME_STATE = 23;
                                            menuType = 6;
                                            redrawRequested = true;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if ((statusBits & 0x20) != 0) {
                                    break;
                                }
                                handleInput2();
                                break;
                            case 6:
                                if (achievementProgress[6] == 3 || achievementProgress[14] == 3) {
                                    choiceIndex++;
                                }
                                if (achievementProgress[4] == 3 || achievementProgress[13] == 3) {
                                    choiceIndex--;
                                }
                                choiceIndex = (byte) clamp(choiceIndex, 0, choiceCount - 1);
                                if (achievementProgress[5] == 3 || achievementProgress[18] == 3 || selectKeyState == 2) {
                                    topMargin = 24;
                                    choiceIndex = 0;
                                    choiceCount = 0;
                                    hoverIndex = -1;
                                    if (flags[10]) {
                                        GAME_STATE = 12;
                                        menuType = 4;
                                    } else {
                                        GAME_STATE = 9;
                                        updateAction();
                                    }
                                }
                                break;
                            case 8:
                                byte byte0;



                                byte0 = menuTables[0][menuIndex];

                                if (achievementProgress[5] == 3 || achievementProgress[16] == 3 || achievementProgress[18] == 3 || selectKeyState == 2) {

                                    // Entry 0 always starts the game, whatever id the table holds
                                    // for it. The other entries are dispatched by their id.
                                    if (menuIndex == 0) {
                                        flags[10] = false;
                                        GAME_STATE = 9;
                                        updateAction();
                                    } else if (byte0 == 1) {
                                        menuType = 3;
                                        redrawRequested = true;
                                        GAME_STATE = 22;
                                    } else if (byte0 == 3) {
                                        GAME_STATE = 21;
                                        menuType = 2;
                                        redrawRequested = true;
                                    } else if (byte0 == 20) {
                                        GAME_STATE = 14;
                                        returnState = 8;
                                    } else if (byte0 == 4) {
                                        GAME_STATE = 15;
                                        returnState = 8;
                                    } else if (byte0 == 5) {
                                        previousMenu = menuType;
                                        menuType = 5;
                                        redrawRequested = true;
                                        GAME_STATE = 24;
                                        returnState = 1;
                                    }
                                } else if (achievementProgress[13] == 3 || achievementProgress[4] == 3) {
                                    menuIndex--;
                                    updateSound(4);
                                } else if (achievementProgress[14] == 3 || achievementProgress[6] == 3) {
                                    menuIndex++;
                                    updateSound(4);
                                }
                                // Wrap the menu cursor around
                                int j1 = menuTables[0].length;
                                // menuTables[0] must not be empty, or the modulo throws and ends
                                // run(). For example, with 5 entries, -1 wraps to 4 and 5 wraps to
                                // 0.
                                if (menuIndex < 0) {
                                    menuIndex += j1;
                                }

                                menuIndex %= j1;
                                break;
                            case 9:
                                // Loading is split over several frames. Each step breaks after it
                                // runs, so a repaint happens between step 0 (record and label),
                                // step 1 (level data), step 2 (tip) and step -1 (start).
                                if (loadStep == 0) {
                                    updateSound(8);
                                    message = "";
                                    levelRecord = findRecordRow(currentLevel, levelRecords, 18);
                                    headerValues[4] = readShort(levelRecord, 3);
                                    drawLevelLabel();
                                    loadStep = 1;
                                    break;
                                }
                                if (loadStep == 1) {
                                    loadLevel(currentLevel);
                                    resetGame(false);
                                    // flags[18] is set only for level 1, and flags[15] is always
                                    // its opposite.
                                    flags[18] = currentLevel == 1;
                                    flags[15] = !flags[18];
                                    loadStep = 2;
                                    break;
                                }
                                if (loadStep == 2) {
                                    // The tip is picked only after tick 13. pickTip is called
                                    // again on each frame until message is non-empty, and a press
                                    // of index 5 after that same delay ends the wait.
                                    if (message.length() == 0 && stateTicks > 13) {
                                        if (flags[10]) {
                                            setupLevel(60, 241, 6);
                                            loadStep = -1;
                                        } else {
                                            pickTip();
                                        }
                                    }
                                    if (message.length() > 0 && stateTicks > 13 && achievementProgress[5] == 3) {
                                        loadStep = -1;
                                    }
                                    break;
                                }
                                if (loadStep == -1) {
                                    // The flyover intro (state 10) only plays for levels above 3
                                    // when flags[10] is clear.
                                    if (flags[10] || currentLevel <= 3) {
                                        GAME_STATE = 3;
                                        updateCamera(true, true);
                                    } else {
                                        GAME_STATE = 10;
                                        // The introScroll slots are: start X, end X, the previous
                                        // camera Y (-1 for none), the skippable flag, and the
                                        // start delay in ticks. Positions are 8.8 fixed point, so
                                        // 0x3c00 is 60 px and 51200 is 200 px.
                                        introScroll[0] = 0x3c00;
                                        introScroll[1] = levelEnd - 51200;
                                        introScroll[2] = -1;
                                        introScroll[3] = 1;
                                        introScroll[4] = 3;
                                        fullRedraw = true;
                                    }
                                    if (currentLevel >= 10 && currentLevel <= 12) {
                                        bonusEnabled = true;
                                    } else {
                                        bonusEnabled = false;
                                    }
                                    fullRedraw = true;
                                    loadStep = 0;
                                    resetGame(false);
                                    followActor.start(65280, 0, 0, true);
                                    playerY = 65280;
                                    setTargetLock(65280, 65280);
                                    changeState(32768);
                                    choiceCount = 0;
                                    topMargin = 24;
                                    screenWidth = 0;
                                }
                                break;
                            case 10:
                                int i2 = introScroll[0];
                                int j2 = introScroll[1];
                                if (stateTicks >= introScroll[4]) {
                                    // The multiply binds tighter than the shift, so this is ticks
                                    // * 5 pixels in 8.8 fixed point, minus 20 px. For example, at
                                    // tick 13 with a delay of 3: 15360 + 12800 - 5120 = 23040,
                                    // which is 90 px.
                                    cameraX = i2 + (((int) (stateTicks - introScroll[4])) * 5 << 8) - 5120;
                                    // The scroll is capped 140 px (35840 >> 8) before levelEnd.
                                    if (cameraX > levelEnd - 35840) {
                                        cameraX = levelEnd - 35840;
                                    }
                                    int l2 = introScroll[2];
                                    int j3 = lerp(cameraX + 30720, 14) - 24064;

                                    int k3 = cameraY;
                                    if (l2 == -1) {
                                        cameraY = j3;
                                    } else {
                                        cameraY = setTargetLockValue(l2, j3, 46);
                                    }

                                    // A negative Y from the path lookup is rejected and the
                                    // previous camera Y is kept.
                                    if (cameraY < 0) {
                                        cameraY = k3;
                                    }
                                    introScroll[2] = cameraY;
                                }
                                // The intro ends once cameraX is within 20 px of introScroll[1].
                                // It can also be skipped by a press, but only when introScroll[3]
                                // is 1.
                                if (cameraX >= j2 - 5120 || (introScroll[3] == 1) && (achievementProgress[5] == 3)) {
                                    GAME_STATE = 3;
                                    fullRedraw = true;
                                    cursorY = -1;
                                    cachedRow = -1;
                                    // When introScroll[3] is 1, as set on entry from state 9, the
                                    // camera snaps to a fixed start instead of staying where the
                                    // scroll stopped.
                                    if (introScroll[3] == 1) {
                                        cameraX = 10240;
                                        cameraY = 46336;
                                        updateCamera(true, true);
                                    }

                                    // The cursor and tile caches go back to -1, their initial
                                    // values, so the next draw does not reuse stale cells.
                                    cursorX = -1;
                                    cachedCol = -1;
                                    cachedTile = -1;
                                }
                                updateCameraView();
                                break;
                            case 12:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                                handleInput2();
                                break;
                            case 13:
                                // Leaving restores the 90 ms frame delay and consumes returnState
                                // by setting it to -1.
                                if (achievementProgress[5] == 3 || achievementProgress[18] == 3 || achievementProgress[16] == 3 || selectKeyState == 2) {
                                    GAME_STATE = returnState;
                                    frameDelayMs = 90L;
                                    returnState = -1;
                                    effectParams[1] = 0;
                                }
                                // effectParams[1] is raised at tick 24 and cleared again from tick
                                // 38 on.
                                if (stateTicks >= 24) {
                                    if (stateTicks >= 38) {
                                        effectParams[1] = 0;
                                    }
                                    if (stateTicks == 24) {
                                        effectParams[1] = 1;
                                        effectParams[6] = -256;
                                        effectParams[7] = -2048;
                                        spawnCars(0, 0, -14080, -21760, 2560, 256);
                                        cameraX = 0;
                                        cameraY = 0;
                                    }
                                }

                                long l1;
                                // The division is integer division. l1 reaches 16 at tick 11 and
                                // 24 at tick 16.
                                if ((l1 = (stateTicks * 3) / 2) == 16 || l1 == 38) {
                                    updateSound(0);
                                }
                                if (l1 == 24) {
                                    updateSound(2);
                                }
                                break;
                            case 14:
                                if (achievementProgress[4] == 3 || achievementProgress[13] == 3 || achievementProgress[17] == 3 || backKeyState == 2) {
                                    GAME_STATE = returnState;
                                    fullRedraw = true;
                                    cursorY = -1;
                                    cachedRow = -1;
                                }
                                break;
                            case 15:
                                if (achievementProgress[4] == 3 || achievementProgress[13] == 3 || achievementProgress[17] == 3 || backKeyState == 2) {
                                    GAME_STATE = 8;
                                }
                                break;
                            case 16:
                                if (stateTicks >= 39) {
                                    GAME_STATE = 9;
                                }
                                break;
                            case 17:
                                if (achievementProgress[5] == 3 || achievementProgress[18] == 3 || selectKeyState == 2) {
                                    byte byte1 = options[2];
                                    // options[2] counts up by one per confirm, capped at 2.
                                    if (byte1 < 2) {
                                        options[2]++;
                                    }

                                    GAME_STATE = 15;
                                    returnState = 8;
                                    stateTicks = 0L;
                                }
                                break;
                            case 18:
                                if (achievementProgress[5] == 3 || achievementProgress[18] == 3 || selectKeyState == 2) {

                                    GAME_STATE = 9;
                                }
                                break;
                            case 26:
                                // Back sets options[0] to 1 and calls initSound. Select sets it to
                                // 0 without calling initSound. Both continue to state 13.
                                if (achievementProgress[17] == 3 || backKeyState == 2) {
                                    options[0] = 1;
                                    initSound();
                                    GAME_STATE = 13;
                                } else if (achievementProgress[18] == 3 || selectKeyState == 2) {
                                    options[0] = 0;
                                    GAME_STATE = 13;
                                }
                                break;
                        }
                    }
                }
                repaint();
                serviceRepaints();
                advanceKeyState();
                if (backKeyState == 2) {
                    backKeyState = 0;
                }
                if (selectKeyState == 2) {
                    selectKeyState = 0;
                }
                // Each frame lasts at least frameDelayMs from its start; the 90 ms default gives
                // about 11 frames per second. A frame that overruns gets no wait.
                long l4 = l + frameDelayMs;
                while (System.currentTimeMillis() < l4) {
                    Thread.yield();
                }
            }
            // On exit, the command queue stops before the records are saved and the app is
            // destroyed.
            commandQueue.stop();
            saveRecords(true);
            cMIDlet.instance.destroyApp(true);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * flag1 takes precedence over flag. flags[8] records whether a dialog was drawn, so that
     * renderFrame repaints the menu background next time.
     */
    public static final void drawDialogFrame(boolean flag, boolean flag1) {
        backGraphics.setColor(0);
        backGraphics.setClip(0, 0, 140, 120);
        backGraphics.fillRect(0, 0, 140, 120);
        if (flag1) {
            backGraphics.drawImage(dialogImage, 10, 3, 0);
            fillRegion(12388100);
            flags[8] = true;
        } else if (flag) {
            fillRegion(0);
            flags[8] = true;
            backGraphics.drawImage(dialogImage, 10, 3, 0);
        } else {
            backGraphics.drawImage(menuBackground, 0, 0, 20);
            flags[8] = false;
        }
    }

    /**
     * Color 0 fills x 0 to 127. Any other color fills only the 60 px strip starting at x 64.
     */
    public static final void fillRegion(int i) {
        int j;
        int k;
        if (i == 0) {
            j = 0;
            k = 128;
        } else {
            j = 64;
            k = 60;
        }
        backGraphics.setClip(j, 0, k, 120);
        backGraphics.setColor(i);
        backGraphics.fillRect(j, 0, k, 120);
    }

    public static final void renderFrame() {
        frameDelayMs = 90L;
        if (flags[8] || redrawRequested) {
            drawDialogFrame(false, false);
            redrawRequested = false;
        }
        // Nothing is drawn to the screen until tick 2.
        if (1L < stateTicks) {
            fillScreen(0);
            bufferGraphics.drawImage(backBuffer, 0, 0, 0x14);
            for (int i = 0; i < 20; i++) {
                // The line image covers y 105 to 124 but skips y 121 and 122.
                if (i < 16 || i > 17) {
                    bufferGraphics.drawImage(lineImage, 0, 105 + i, 20);
                }
            }

            drawText(0xffffff, getString(menuTables[0][menuIndex]), 64, 109, 1);
            if (flags[2]) {
                bufferGraphics.setColor(0xffffff);
                bufferGraphics.setClip(0, 0, 128, 128);
                bufferGraphics.drawImage(arrowImages[0], 106, 111, 20);
                bufferGraphics.drawImage(arrowImages[1], 22, 111, 20);
            }
        }
        if (screenState == 8) {
            drawStatusText(2);
        }
    }

    /**
     * Tips are grouped by level range. Tip j uses strings 0xbf + 2j and the one after it, joined
     * by '#': the kind letter, a number, a space, the title, then the body.
     */
    public static final void pickTip() {
        int first;
        int last;
        if (currentLevel >= 1 && currentLevel <= 3) {
            first = 0;
            last = 3;
        } else if (currentLevel >= 4 && currentLevel <= 5) {
            first = 4;
            last = 7;
        } else if (currentLevel >= 6 && currentLevel <= 7) {
            first = 8;
            last = 10;
        } else if (currentLevel >= 100 && currentLevel <= 101) {
            first = 11;
            last = 14;
        } else if (currentLevel >= 102 && currentLevel <= 103) {
            first = 15;
            last = 17;
        } else {
            first = 18;
            last = 19;
        }
        int i = 0;
        int j;
        // Prefer a tip from this range that has not been shown yet
        do {
            j = randomRange(first, last + 1);
            i++;
        } while (tipUsed[j] && i < last - first);
        tipUsed[j] = true;
        int k = 0xbf + j * 2;
        String s = getString(k) + "#" + getString(k + 1);
        s.trim();
        tipKind = s.charAt(0);
        // The first string must contain a space after the kind letter and number. Without one,
        // indexOf gives -1 and substring throws.
        int l = s.indexOf(" ");
        String s1 = s.substring(1, l);
        try {
            // A number that fails to parse falls back to 45, the same sequence that 'I' tips use.
            tipValue = Integer.parseInt(s1);
        } catch (NumberFormatException numberformatexception) {
            tipValue = 45;
        }
        // The first '#' is taken as the title/body separator, so the first string must not itself
        // contain '#'.
        int i1 = s.indexOf("#");
        tipTitle = s.substring(l + 1, i1);
        message = s.substring(i1 + 1, s.length());
        tipShown = false;
    }

    public static final void drawTipText() {
        fillScreen(0xffffff);
        // These Y values are 8.8 fixed point: 0xf100 >> 8 is 241, 0x10000 is 256, and 0xe300 is
        // 227.
        int i = 0xf100;
        if (tipKind == 'G' || tipKind == 'I') {
            i = 0x10000;
        } else if (tipKind == 'S') {
            i = 0xe300;
        }
        setupLevel(60, i >> 8, 6);
        // topMargin and screenWidth are changed only for this scene and restored to 24 and 0
        // before the text is drawn.
        topMargin = 12;
        screenWidth = 148;
        prepareScene();
        int j = tipValue;
        SpriteBank.graphics = bufferGraphics;
        resetClip();
        // For 'I' tips, tipValue chooses the HUD group (only 0, 3 and 5 draw anything). The
        // aircraft then always uses sequence 45.
        if (tipKind == 'I') {
            if (j == 3 || j == 5) {
                hudLayer.drawGroup(j, 0, 112, 83, true);
            } else if (j == 0) {
                hudLayer.drawGroup(0, 0, 113, 80, true);
            }
            j = 45;
        }
        aircraft.selectSequence(j);
        // World positions are 8.8 fixed point. Shifting the camera-relative value right by 8 gives
        // pixels.
        aircraft.drawFrame(((playerX - cameraX) >> 8) + screenWidth / 2, ((playerY - cameraY) >> 8) + topMargin, true);
        if (tipKind == 'S') {
            bufferGraphics.setClip(0, 0, 64, 64);
            bigSprite.drawGroup(10, 0, 80, 85, false);
        }
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, 128, topMargin);
        bufferGraphics.fillRect(0, 0, 128, topMargin);
        textMode = 0;
        // Each wrapped line takes 10 px, and the block is centered in a 94 px band below y 17. For
        // example, 3 lines give y = 17 + 32 = 49.
        int k = wrapText(message, 64) * 10;
        int l = 0;
        topMargin = 24;
        screenWidth = 0;
        resetClip();
        drawWrappedText(message, 5, 17 + (94 - k) / 2, 64, 0);
        resetClip();
        drawText(0xffffff, tipTitle, 64, 1, 1);
        tipShown = true;
    }

    public static final void drawLevelLabel() {
        textMode = 0;
        // The label is drawn only on tick 0. Later frames keep what is already in the buffer.
        if (stateTicks == 0L) {
            fillScreen(0);
            byte byte0 = portraitIndex;
            // A portraitIndex of -1 falls back to image 0. digitImages has only two entries.
            if (byte0 == -1) {
                byte0 = 0;
            }
            bufferGraphics.setColor(0xffffff);
            bufferGraphics.fillRect(14, 38, 100, 0x33);
            bufferGraphics.drawImage(digitImages[byte0], 16, 40, 20);
            int i = 0;
            // Position of the current level in the level order
            for (i = 0; i < 18 && levelOrder[i] != currentLevel; i++) {
            }

            drawCenteredText(64, 22, getString(0xaf) + " " + (i + 1), false);
            // A header value of -1 means the record has no label string.
            if (headerValues[4] != -1) {
                drawCenteredText(64, 90, getString(headerValues[4]), false);
            }
            drawText(0xffffff, getString(0x1af), 127, 117, 4);
        }
    }

    public static final void handleInput() {
        if (motion != -1) {
            return;
        }
        if (endPhase != 0) {
            return;
        }
        if (displayMode == 65536) {
            return;
        }
        if (achievementProgress[18] == 3 || selectKeyState == 2) {
            // A pause request is ignored while already in screen 5, while state 5 is pending, or
            // when displayMode is 1.
            if (screenState != 5 && GAME_STATE != 5 && displayMode != 1) {
                switchState(1, 16L);
            }
        }

        // Inputs are only processed when neither bit 0x1000 nor bit 1 is set in displayMode.
        if ((displayMode & 0x1001) == 0) {
            if (!flags[27]) {
                boolean turboActive = (displayMode & 0x2020) != 0 && player.currentSpeed != 0;

                if (achievementProgress[5] == 1 || achievementProgress[16] == 1) {
                    if (turboActive) {
                        handleCrash();
                    } else if (canRetreat()) {
                        searchTargets();
                    } else if (128 == displayMode) {
                        updateSpeed();
                    }
                } else if (achievementProgress[5] == 2 || achievementProgress[16] == 2) {
                    if (turboActive && (displayMode & 0x20) != 0) {
                        handleCrash();
                    }
                }
            }

            if (achievementProgress[5] == 3 || achievementProgress[16] == 3) {
                updateSpeed();
            }

            if ((displayMode & 0x20) != 0) {
                if (achievementProgress[6] == 1 || achievementProgress[6] == 2 || achievementProgress[14] == 1 || achievementProgress[14] == 2) {
                    handleAction(1);
                }
            }

            updateOwner(getOwnerState(), true);

            if (achievementProgress[4] == 2 || achievementProgress[13] == 2) {
                // Holding the key for 60 ticks triggers the reverse action
                if ((displayMode & 0x820) != 0 && player.currentSpeed > 0) {
                    if (selectedIndex == -1) {
                        selectedIndex = frameCount;
                    }
                    // frameCount grows by 23 per frame in state 3. Holding therefore gives
                    // differences of 0, 23, 46, 69, and the reverse action fires on the fourth
                    // held frame.
                    if (frameCount - selectedIndex >= 60) {
                        handleAction(-1);
                    }
                }
            }
            // While countdown is 5, neither start-press branch runs.
            if (countdown != 5) {
                if (achievementProgress[3] == 1) {
                    // Whenever one of these 0x20e mode bits is set, the action is queued through
                    // pushState, provided airTime is -1 or at least 4. Otherwise the start press
                    // is handled directly.
                    if ((displayMode & 0x20e) != 0 && (airTime == -1 || airTime >= 4)) {
                        pushState((byte) 12, 3);
                    } else {
                        handleStartPress(0x400);
                    }
                }
                if (achievementProgress[4] == 1 || achievementProgress[13] == 1) {
                    if ((displayMode & 0x20e) != 0 && (airTime == -1 || airTime >= 4)) {
                        pushState((byte) 6, 4);
                    } else {
                        handleStartPress(0x800);
                        // Clearing the hold start here means a new press restarts the timing.
                        selectedIndex = -1;
                    }
                }
            }
            if (achievementProgress[4] == 2 || achievementProgress[13] == 2) {
                pushState((byte) 7, 4);
            }

            if (achievementProgress[1] == 1) {
                if ((displayMode & 0x20e) != 0) {
                    pushState((byte) 5, 1);
                } else {
                    performMove(2);
                }
            }

            applyFlag(6, 3);
            applyFlag(14, 3);
            applyFlag(9, 11);
            applyFlag(7, 10);
        }
    }
}
