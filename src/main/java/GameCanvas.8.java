import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields; positions and speeds are 8.8 fixed point, so >> 8 gives
 * pixels and 12544 (49 << 8) is the speed the car is held at.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int frameCount = 0;
    public static long frameCounter;
    public static int currentState = -1;
    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static boolean bonusEnabled;
    public static int screenWidth;
    public static int hudY;
    public static SpriteBank font;
    public static Image logo;
    public static Image background;
    public static Image dialogImage;
    public static Image[] digitImages = new Image[2];
    public static Image overlayImage;
    public static byte mode = 17;
    public static byte[] achievementProgress = new byte[19];
    public static boolean[] achievementUnlocked = new boolean[19];
    public static String message;
    public static String[] labels = new String[16];
    public static byte coinCount = 0;
    /**
     * Recorded entries of 5 shorts each, written by saveRecord.
     */
    public static short[] levelData;
    public static byte[][] levelTiles;
    public static byte focusIndex = -1;
    public static RecordStore recordStore = null;
    public static int fadeStep = 0;
    public static byte[] buffer = new byte[36];
    public static boolean paused3 = false;
    public static int[] checkpoints = new int[5];
    public static byte[] resourceData;
    public static int cachedRow2 = -1;
    public static int cachedCol = -1;
    public static byte[] blockWidths;
    public static byte[][] blockPixels;
    public static short cellInfo;
    public static byte[][] bitTable;
    public static byte[] rowTileIndex;
    public static short[] originX;
    /**
     * -1 marks a slot whose height is computed on demand.
     */
    public static int[] cachedHeights;
    public static byte defaultSpeed = -1;
    public static byte maxSpeed = -1;
    public static int currentSet;
    public static int[] bumps;
    public static byte entityCount = 0;
    public static short[] elevations;
    public static byte[] menuData;
    public static int entryCount;
    public static int[] columnHeights;
    public static short[] entryValue;
    public static byte[] actionQueue;
    public static byte activeCount;
    public static int bankCount;
    public static short[][] bankData;
    public static boolean finishing;
    public static byte levelStep;
    public static int cursorX;
    public static int cachedRow;
    public static int cachedCol2;
    public static SpriteBank aircraft;
    public static byte currentAction;
    public static Motion carTrack;
    public static Motion aiState;
    public static int phase;
    public static int playerX;
    public static int playerY;
    public static int prevCameraX;
    public static int targetY;
    public static byte altitudeClass;
    public static int backdropIndex;
    public static int aimAngle;
    public static int levelIndex2;
    public static int bounceCount;
    public static int inputPressed;
    public static byte focusSlot;
    public static int mapOffset;
    public static final byte[] actionTable;
    public static final byte[] slotOrder;
    public static int displayMode;
    public static byte cameraOffset;
    public static int airTime;
    public static int countdown;
    public static int countdownStep;
    public static int[] effectData;
    public static Motion[][] buttons;
    public static int attackCount;
    public static byte boostIndex;
    public static int lastTrack;
    public static int hitDistance;
    public static int[] backdropIds;
    public static byte airborneFlag;
    public static int invincibleTimer;
    public static int altitudeGap;
    public static byte lastKey;
    public static long lastEventTime;
    public static int lastDelta;
    public static byte introStep;
    public static int attackCooldown;
    public static byte attackState;
    public static int[] stats;
    public static int flashTimer;
    public static boolean crashed;
    public static int cursorIndex;
    public static int animSequence;
    public static int cleared;
    public static short[][] frameTiles;
    public static int activeSlot;
    public static boolean fadeIn;
    public static byte fadeLevel;
    public static boolean inCorner;
    public static int targetX;
    public static int targetHeight;
    public static int segmentStartTime;
    public static byte segmentPhase;
    public static long dropTime;
    public static byte activeTrigger;
    public static Stack actionStack;
    public static boolean forceMove;
    public static boolean fastMode;

    public static final void updateRace() {
        if (introStep == 0) {
            if (inputPressed == 0) {
                inputPressed = 0;
                // Slots are scanned from 5 down. Only slots directly above or below levelIndex2
                // with a known height qualify, so the highest free neighbour wins.
                for (byte step = 5; step > 0; step--) {
                    int height = lookupHeight(step);
                    int diff = levelIndex2 - step;
                    if (height != -1 && (diff == 1 || diff == -1)) {
                        int probe;
                        int probeX;
                        // Probes three points 12 pixels apart (3072 is 12 << 8). probe reaches 3
                        // only when none of them collides, and only then is the slot taken.
                        for (probe = 0; probe < 3 && !checkCollision(probeX = playerX + probe * 3072, height, actionTable[step], false); probe++) {
                        }
                        if (probe == 3) {
                            inputPressed = step;
                            break;
                        }
                    }
                }
                if (inputPressed == 0 && flags[19]) {
                    changeState(1);
                    return;
                }
                // When no neighbour was free, inputPressed is still 0 here, so the direction stays
                // -1 unless levelIndex2 is negative.
                int dir = -1;
                if (inputPressed > levelIndex2) {
                    dir = 1;
                }
                // Reset before applyMove runs; the slot found above only decides the direction.
                inputPressed = 0;
                if (!flags[31]) {
                    applyMove(dir, true);
                }
            } else {
                int diff;
                if ((diff = lookupHeight(focusSlot) - bounceCount) < 0) {
                    diff = -diff;
                }
                // Captured before setAttackMode runs, so selectWeapon receives the value from
                // before that call.
                int prevInput = inputPressed;
                setAttackMode(aimAngle);
                selectWeapon(prevInput);
                // A positive offset becomes the distance still left to the new height; a negative
                // one is raised by the absolute height difference.
                if (mapOffset > 0) {
                    mapOffset = diff - mapOffset;
                } else if (mapOffset < 0) {
                    mapOffset += diff;
                }
                setTargetLock(playerY, playerY);
            }
            flags[24] = true;
            switchMode(15);
            // introStep makes this setup run once; later calls only watch flags[21].
            introStep++;
        } else if (flags[21] && inputPressed == 0) {
            changeState(32);
        }
        updatePhysics(false, true, false);
    }

    public static final int getTrackHeight() {
        int flagged;
        // With bit 0x40 or 0x80 of displayMode set and flags[25] on, the height is hitDistance
        // converted to 8.8. bounceCount is left untouched on this path.
        if ((flagged = (displayMode & 0xc0) != 0 ? 1 : 0) != 0 && flags[25]) {
            findObstacle(playerX, playerY);
            int hitIndex;
            if ((hitIndex = hitDistance) != -1) {
                int shifted;
                return shifted = hitIndex << 8;
            }
            return -1;
        }
        bounceCount = lookupHeight(levelIndex2);
        return bounceCount;
    }

    public static final int lookupHeight(int slot) {
        int cached;
        // -1 marks an uncached slot. The computed height is not stored, so it is recomputed on
        // every call.
        if ((cached = cachedHeights[slot]) == -1) {
            return computeHeight(playerX, actionTable[slot]);
        }
        return cached;
    }

    public static final int computeHeight(int x, int type) {
        int col = x >> 8;
        // Each frameTiles entry covers five pixel columns, and each rowTileIndex entry covers ten.
        short tile = frameTiles[slotOrder[type]][col / 5];
        // Cleared before the early returns so that a missing tile never leaves the previous cell's
        // info behind.
        cellInfo = 0;
        if (tile == 0) {
            return -1;
        }
        int rowIndex;
        if ((rowIndex = rowTileIndex[col / 10] & 0xff) == -1) {
            return -1;
        }
        int sub;
        // Columns come in groups of five, but bitTable is only read at indices 0 to 3, so the
        // fifth column reuses the fourth.
        if ((sub = col % 5) == 4) {
            sub = 3;
        }
        int row = originX[rowIndex] + bitTable[tile & 0xf][sub];
        // packs the tile's upper nibble, the slot type and the tile's lower nibble
        cellInfo = (short) ((tile & 0xf0) << 6 | type << 6 | tile & 0xf);
        // The result is 8.8 fixed point, with the tile's high byte and the table row both counted
        // as whole pixels. For example, tile 0x0305 with row 20 gives 0x0300 + 0x1400 = 0x1700,
        // which is 23 pixels.
        return (tile & 0xff00) + (row << 8);
    }

    public static final void performAction(int action) {
        // Cleared on every call, including ignored ones; only an accepted action other than 4 sets
        // it again.
        flags[27] = false;
        if (action == -1) {
            if (inputPressed != 0) {
                return;
            }
            // The subtraction binds before the shift, so this tests a drop of at least 5 whole
            // pixels, or 10 with bonusEnabled.
            if (targetY - playerY >> 8 >= 5 * (bonusEnabled ? 2 : 1) || displayMode == 2) {
                performAction(8);
                return;
            }
        } else {
            // Explicit actions are ignored in display modes 4, 8 and 16.
            if (displayMode == 8 || displayMode == 16 || displayMode == 4) {
                return;
            }
            changeState(action);
            if (action != 4) {
                flags[27] = true;
            }
        }
    }

    /**
     * effectData layout: 0 active, 1 repeat, 2 and 3 origin, 4 and 5 starting speeds, 6 line
     * colour, 7 horizontal offset from the player.
     */
    public static final void spawnCars(int x, int y, int z, int w, int spread, int jitter) {
        effectData[2] = x + effectData[7];
        effectData[3] = y;
        effectData[4] = z;
        effectData[5] = w;
        effectData[0] = 1;
        for (int row = 0; row < 3; row++) {
            int delay = randomRange(0, jitter);
            for (int col = 0; col < 2; col++) {
                // The random offset is added to the shared value, so each later row drifts further
                // rather than staying within spread of the passed speed.
                effectData[4 + col] += randomRange(-spread, spread);
                // The horizontal motion starts with acceleration 0, and the vertical one with
                // 32256.
                buttons[row][col].start(effectData[2 + col], effectData[4 + col], col * 32256, true);
                // Shifting the start time delays the row by up to jitter frames. While elapsed is
                // negative, drawCars skips the streak.
                buttons[row][col].startTime += delay;
            }
        }
    }

    public static final void drawCars() {
        if (effectData[0] == 0) {
            return;
        }
        // Cleared here and set again only while some streak is still live, so drawing stops by
        // itself once all have expired.
        effectData[0] = 0;
        graphics.setClip(screenWidth / 2, hudY, 128, 104);
        for (int i = 0; i < 3; i++) {
            Motion left = buttons[i][0];
            Motion right = buttons[i][1];
            if (left.origin != -1) {
                // Origins are re-anchored to the player each frame, so streaks follow the car
                // instead of staying where they were spawned.
                left.origin = playerX + effectData[7];
                right.origin = playerY;
                int x = left.update() >> 8;
                int y = right.update() >> 8;
                // A streak lives for 128 elapsed units. It then restarts if effectData[1] is 1;
                // otherwise origin -1 retires it.
                if (left.elapsed >= 128) {
                    if (effectData[1] == 1) {
                        left.startTime = frameCount;
                        right.startTime = frameCount;
                    } else {
                        left.origin = -1;
                    }
                } else {
                    effectData[0] = 1;
                    if (left.elapsed >= 0) {
                        int x1 = x - (cameraX >> 8);
                        int y1 = y - ((cameraY >> 8) - hudY);
                        int unused = 0;
                        graphics.setColor(effectData[6]);
                        // Line length grows with current speed. Coordinates go from world pixels
                        // to screen pixels via the camera and hudY.
                        graphics.drawLine(x1, y1, x1 + (left.currentSpeed * 20 >> 16), y1 + (right.currentSpeed * 20 >> 16));
                    }
                }
            }
        }
    }

    public static final void updateSpeedState() {
        // A zero default speed moves altitude class 0 to 1 once and skips the rest.
        if (defaultSpeed == 0 && altitudeClass == 0) {
            altitudeClass = 1;
            return;
        }
        int speed;
        if (mapOffset > 0) {
            speed = mapOffset;
        } else {
            speed = -mapOffset;
        }
        // 2048 is 8 pixels in 8.8, so maxSpeed applies only while driving with an offset above 8
        // pixels.
        if (inputPressed > 0 && speed > 2048) {
            altitudeClass = maxSpeed;
        } else {
            altitudeClass = defaultSpeed;
        }
        // A non-negative airTime overrides every other choice with class 2.
        if (airTime >= 0) {
            altitudeClass = 2;
        } else if ((fastMode || flags[25]) && altitudeClass == 4) {
            altitudeClass = 1;
        }
        // Set for every class other than 1 and 4; handleStartPress ignores presses while it is on.
        flags[26] = altitudeClass != 1 && altitudeClass != 4;
    }

    public static final void respawnCar(boolean useInput, boolean syncTrack) {
        mapOffset = 0;
        if (useInput) {
            selectWeapon(inputPressed);
        } else {
            selectWeapon(aimAngle);
        }
        setAttackMode(0);
        updateSlots();
        if (syncTrack) {
            playerY = getTrackHeight();
            setTargetLock(playerY, playerY);
        }
    }

    public static final void updateAirborne() {
        fastMode = (displayMode & 0x5e) != 0;
    }

    public static final void updateDriving() {
        if (inputPressed == 0) {
            return;
        }
        updateAirborne();
        if (!fastMode && airTime == -1) {
            // Any of these four achievement counters above 3, or forceMove, skips the small-offset
            // shortcut.
            if (achievementProgress[2] <= 3 && achievementProgress[8] <= 3 && achievementProgress[12] <= 3 && achievementProgress[15] <= 3 && !forceMove) {
                int speed;
                if ((speed = mapOffset >> 8) < 0) {
                    speed = -speed;
                }
                // Offsets of up to 8 pixels are folded into targetY. Below 2 pixels, the car
                // respawns on the track instead.
                if (speed <= 8) {
                    targetY -= mapOffset;
                    if (speed < 2) {
                        respawnCar(false, true);
                        return;
                    }
                }
            }
            applyTilt();
            if ((displayMode & 0x1c00) == 0) {
                if (focusSlot > levelIndex2) {
                    switchMode(4);
                } else {
                    switchMode(3);
                }
                if (!bonusEnabled && carTrack.currentSpeed != 12544) {
                    carTrack.start(playerX, 12544, carTrack.acceleration, false);
                }
            }
            int dummy = 0;
            int height;
            int diff;
            int ready;
            if ((diff = (height = lookupHeight(focusSlot)) - bounceCount) > 0) {
                int maxDiff = getRange(altitudeClass, maxSpeed);
                if (bonusEnabled) {
                    maxDiff *= 2;
                }
                // A climb steeper than getRange allows (doubled with bonusEnabled) aborts with
                // action 8, except in display mode 4096.
                if (diff >> 8 > maxDiff && displayMode != 4096) {
                    performAction(8);
                    respawnCar(true, false);
                    return;
                }
                // The offset closes in by 3 pixels (768) per call; ready is set once it reaches or
                // passes diff.
                mapOffset += 768;
                ready = mapOffset >= diff ? 1 : 0;
            } else {
                mapOffset -= 768;
                ready = mapOffset <= diff ? 1 : 0;
            }
            if (ready != 0) {
                // The overshoot is kept and restored if applyMove leaves the car driving, so no
                // distance is lost.
                int saved = mapOffset - diff;
                respawnCar(true, true);
                applyMove(getOwnerState(), false);
                if (inputPressed != 0) {
                    mapOffset = saved;
                    return;
                }
                int newHeight;
                setTargetLock(newHeight = lookupHeight(levelIndex2), newHeight);
                aiState.start(playerY, 0, 0, true);
            }
            return;
        }
        respawnCar(true, false);
    }

    public static final void handleInput(int key) {
        if (key == 1) {
            if (lastDelta == -1) {
                return;
            }
            // Key 1 keeps flags[28] only if it comes within 256 frames of the last key 2.
            flags[28] = frameCount - lastDelta < 256;
        }
        if (key == 2 && !fastMode) {
            lastDelta = frameCount;
            // Key 2 is refused in fastMode; otherwise it queues action 9 and opens the timing
            // window.
            actionStack.push(new Byte((byte) 9));
            flags[28] = true;
        }
        if (key == 3 && (displayMode & 0x222) == 0) {
            flags[28] = false;
        }
        // lastDelta is -1 whenever flags[28] is off, so a later key 1 is ignored until key 2 opens
        // a new window.
        if (!flags[28]) {
            lastDelta = -1;
        }
    }

    public static final void saveRecord() {
        if (attackCooldown == 1) {
            updateSound(3);
            activeSlot = -1;
            int index;
            // Entries are 5 shorts each (frame, aimAngle, x pixel, y pixel, slot), and at most 8
            // are stored.
            if (coinCount < 8 && (index = coinCount * 5) + 3 < levelData.length) {
                levelData[index + 0] = (short) aircraft.frameIndex;
                levelData[index + 1] = (short) aimAngle;
                levelData[index + 2] = (short) (playerX >> 8);
                levelData[index + 3] = (short) (playerY >> 8);
                byte last;
                // With an empty queue, element 0 is read instead of the top.
                if (activeCount >= 1) {
                    last = actionQueue[activeCount - 1];
                } else {
                    last = actionQueue[0];
                }
                if (last != -1) {
                    int k;
                    // k stops at last, so the stored slot equals last. It is written only when
                    // last lies in 0 to entryCount - 1.
                    for (k = 0; k < entryCount && last != k; k++) {
                    }
                    if (k < entryCount) {
                        activeSlot = last;
                        levelData[index + 4] = (short) (byte) k;
                    }
                }
                coinCount++;
            }
        }
        if (attackCooldown == 0) {
            flags[4] = false;
            graphics.setClip(screenWidth / 2, hudY, 128, 104);
            graphics.setColor(0);
            graphics.fillRect(0, hudY, 128, 17);
            graphics.fillRect(0, 111, 128, 17);
        }
        // The counter runs from 0 to 6 and then parks at -1, where the increment below stops.
        if (attackCooldown > 5) {
            attackCooldown = -1;
            attackState = 0;
        }
        if (attackCooldown != -1) {
            attackCooldown++;
        }
    }

    public static final boolean updateFade(int step) {
        if (step == 1) {
            switchState(1, 32L);
            fadeLevel = 1;
            fadeIn = true;
            attackState = 3;
        } else if (step == 2) {
            fadeLevel = 1;
            fadeIn = false;
            attackState = 3;
        } else if (step == 4) {
            // Step 4 only queries: it returns true while fadeLevel is 0 to 3.
            if (fadeLevel >= 0 && fadeLevel < 4) {
                return true;
            }
            return false;
        }
        if (attackState == 3) {
            if (fadeLevel < 0) {
                return false;
            }
            // Only a fade-in gets past 4. It is then clamped, ended, and switchState(8, 0) is
            // called once.
            if (fadeLevel > 4) {
                attackState = 0;
                fadeLevel = 4;
                switchState(8, 0L);
            }
            // 16320 is 63.75 << 8, so the level runs 0, 63, 127, 191, 255 for fadeLevel 0 to 4.
            int level = 16320 * fadeLevel >> 8;
            if (!fadeIn) {
                level = 255 - level;
            }
            // A fade-out ends when its level reaches 0 at fadeLevel 4; it returns false without
            // advancing.
            if (level == 0 && !fadeIn) {
                return false;
            }
            fadeLevel++;
        }
        return true;
    }

    public static final void updateSpeed() {
        if (displayMode != 64 && displayMode != 2) {
            if (displayMode == 128 && attackCount <= 3) {
                return;
            }
            updateAirborne();
            if (displayMode == 256) {
                // The countdown is armed once, when phase comes within two of getGroupWidth() and
                // no countdown is running.
                if (phase >= aircraft.getGroupWidth() - 2 && countdown == 0) {
                    countdown = 5;
                    countdownStep = 32;
                }
                return;
            }
            if (fastMode && !flags[27]) {
                return;
            }
            if (carTrack.speed == 0) {
                return;
            }
            int limit = backdropIds[0];
            // backdropIndex never starts above backdropIds[0].
            if (backdropIndex >= limit) {
                backdropIndex = limit;
            }
            if (airTime <= 0 && !inCorner && altitudeClass != 2) {
                if ((displayMode & 0x90) != 0 || flags[27]) {
                    backdropIndex = limit;
                }
            } else {
                int ratio;
                // ratio is currentSpeed as a fraction of 12544, on a 0 to 255 scale.
                if ((ratio = (carTrack.currentSpeed << 8) / 12544) > 255) {
                    ratio = 255;
                }
                int step = -5359;
                if (bonusEnabled || airTime <= 0 && !inCorner) {
                    step = -9378;
                }
                // The step scales with ratio squared. For example, half speed (ratio 128) gives
                // 128*128 >> 8 = 64, and -9378*64 >> 8 = -2345.
                backdropIndex += step * (ratio * ratio >> 8) >> 8;
            }
            if (flags[28]) {
                enqueueItem(0);
            }
            changeState(2);
            if (carTrack.currentSpeed < 12544) {
                carTrack.start(playerX, 12544, carTrack.acceleration, false);
            }
            aiState.start(playerY, backdropIndex, 32256, true);
            aiState.startTime -= 0;
            airborneFlag = 0;
            return;
        }
    }

    public static final void chooseAction() {
        if (attackCount == 0) {
            updateSound(0);
        }
        int threshold = 2;
        if (flags[28]) {
            cameraOffset = 0;
        } else {
            cameraOffset = -10;
        }
        // A non-negative vertical speed means the rise is over, so action 4 is taken instead of
        // choosing a mode.
        if (aiState.currentSpeed >= 0) {
            performAction(4);
            cameraOffset = -10;
            return;
        }
        int modeIndex = 8;
        int unused = 0;
        if (flags[28]) {
            modeIndex = 11;
        }
        if (activeTrigger == 0) {
            int mode;
            if (canUseSlot(1)) {
                cameraOffset = -10;
                mode = 5;
            } else {
                // At exactly this vertical speed, any attackCount above 0 already picks mode 4.
                if (aiState.speed == -10719) {
                    threshold = 0;
                }
                if (attackCount <= threshold) {
                    mode = 3;
                } else {
                    mode = 4;
                }
            }
            setModeState(modeIndex, false, false, true, mode);
        }
    }

    public static final void handleCrash() {
        if (carTrack.speed == 0) {
            return;
        }
        handleInput(1);
        changeState(512);
    }

    public static final void applyTilt() {
        int tilt;
        if (flags[25] && (displayMode & 0x80) != 0 && boostIndex > 0 && boostIndex < bumps.length) {
            tilt = bumps[boostIndex];
        } else if (altitudeClass == 5) {
            tilt = 2142;
        } else if (altitudeClass == 4) {
            tilt = -2688;
        } else if (altitudeClass == 6) {
            tilt = -252;
        } else if (bonusEnabled && altitudeClass == 3) {
            tilt = 8568;
            if (displayMode == 8192) {
                changeState(32);
            }
        } else {
            tilt = 0;
        }
        // Only the acceleration changes; the car keeps its current speed.
        carTrack.start(playerX, carTrack.currentSpeed, tilt, false);
    }

    public static final void advanceStage() {
        finishing = false;
        flags[24] = false;
        // targetX -1 means no segment target yet. The first call picks one and starts a 256-frame
        // segment.
        if (targetX == -1) {
            flags[34] = false;
            short column = (short) (playerX >> 8);
            for (int i = 0; i < bankCount; i++) {
                short[] bank;
                // bankData rows hold a first column, a last column and a target column, all in
                // pixels.
                if ((bank = bankData[i])[0] <= column && column <= bank[1]) {
                    targetX = bank[2] << 8;
                    break;
                }
            }
            if (inputPressed != 0) {
                respawnCar(true, false);
            }
            // Outside every bank, the first bank is used when the column lies left of it;
            // otherwise the last is used. This needs bankCount of at least 1.
            if (targetX == -1) {
                short[] bank;
                if (column < bankData[0][0]) {
                    bank = bankData[0];
                } else {
                    bank = bankData[bankCount - 1];
                }
                targetX = bank[2] << 8;
            }
            segmentStartTime = frameCount;
            segmentPhase = 0;
            targetHeight = computeHeight(targetX, 6);
            if (carTrack.currentSpeed == 0 && !fastMode) {
                switchMode(15);
                return;
            }
            switchMode(16);
            return;
        }
        int elapsed;
        // A negative elapsed time, after frameCount drops, ends the segment at once.
        if ((elapsed = frameCount - segmentStartTime) < 0) {
            elapsed = 256;
        }
        if (elapsed < 256) {
            updateSlots();
            int height;
            if ((height = getTrackHeight()) == -1) {
                carTrack.start(playerX, 0, 0, false);
            }
            setTargetLock(height, playerX);
            if (currentAction != 15 && carTrack.speed > 0) {
                // The car advances 4 pixels per frame while moving, and climbs 24 pixels per frame
                // without passing targetY.
                playerX += 1024;
            }
            if (targetY != -1 && playerY < targetY) {
                playerY += 6144;
                if (playerY > targetY) {
                    playerY = targetY;
                }
            } else if (phase >= 5 && flags[33] && carTrack.speed > 0) {
                if (currentAction != 15 && phase <= 9) {
                    finishing = true;
                    levelStep = 3;
                }
                // Streaks spawn only while phase is exactly 5, with repeat off (effectData[1] 0).
                if (phase == 5) {
                    effectData[1] = 0;
                    effectData[6] = 16711680;
                    effectData[7] = 9216;
                    spawnCars(playerX, playerY, 17920, -30720, 11520, 16);
                }
            }
            flags[24] = currentAction == 15 && phase <= 2;
            return;
        }
        if (segmentPhase == 0) {
            // A target ahead is reached by a scripted move through currentState 10; a target
            // behind is reached by a fade.
            if (targetX > playerX) {
                currentState = 10;
                checkpoints[0] = playerX;
                checkpoints[1] = targetX;
                checkpoints[2] = -1;
                checkpoints[3] = 0;
                checkpoints[4] = 2;
                crashed = true;
            } else {
                updateFade(1);
            }
            segmentPhase = 1;
            effectData[0] = 0;
            return;
        }
        if (segmentPhase == 1) {
            selectWeapon(6);
            switchMode(0);
            // The position caches are reset because the player jumps straight to the target.
            cachedCol = -1;
            cachedRow2 = -1;
            int wasRight = targetX > playerX ? 1 : 0;
            playerX = targetX;
            playerY = targetHeight;
            targetY = targetHeight;
            carTrack.start(targetX, 0, 0, false);
            aiState.start(targetHeight, 0, 0, true);
            targetX = -1;
            airTime = -1;
            setAttackMode(0);
            mapOffset = 0;
            lastTrack = -1;
            flags[29] = false;
            cursorX = -1;
            cachedRow = -1;
            cachedCol2 = -1;
            updateState2();
            changeState(32);
            updateSlots();
            // The camera is snapped only when the target was not to the right.
            if (wasRight == 0) {
                updateCamera(true, true);
            }
            invincibleTimer = 30;
        }
    }

    public static final void updateGameState() {
        if (attackCount == 2) {
            finishRound();
        }
        backdropIndex = 0;
        if (inputPressed != 0) {
            updateDriving();
        }
        updatePhysics(false, true, true);
        if (displayMode == 1) {
            return;
        }
        if (lastKey != -1 && currentAction != lastKey) {
            switchMode(lastKey);
        }
        lastKey = -1;
        if (flags[21]) {
            if (flags[32] && !bonusEnabled && carTrack.currentSpeed != 12544) {
                carTrack.start(playerX, 12544, 0, false);
            }
            flags[32] = false;
            changeState(32);
        }
    }

    public static final void handleStartPress(int button) {
        if (!flags[26] && carTrack.currentSpeed != 0) {
            // 29 for button 2048, 30 for any other.
            int mode = 30;
            if (button == 2048) {
                mode = 29;
            }
            if (button == displayMode) {
                int unused = 0;
                int held = (int) (frameCounter - lastEventTime);
                // A second press of the same button within 2 frameCounter ticks counts as a double
                // press. Otherwise the time is recorded for the next press.
                if (lastEventTime != -1 && held >= 0 && held <= 2) {
                    if (button == 1024) {
                        changeState(1);
                        resetRound();
                    } else if (button == 2048) {
                        handleAction(-1);
                        finishRound();
                    }
                    resetRound();
                    lastEventTime = -1L;
                    return;
                }
                lastEventTime = frameCounter;
                return;
            }
            if (inputPressed == 0) {
                int pressed = 0;
                if ((displayMode & 0x2120) != 0) {
                    if (currentAction != 15) {
                        pressed = 1;
                    }
                } else if (displayMode == 4 && countdown == 0) {
                    if (button == 1024) {
                        countdown = 3;
                    } else {
                        countdown = 4;
                    }
                    countdownStep = 256;
                }
                if (pressed != 0) {
                    activeTrigger = 0;
                    lastEventTime = frameCounter;
                    changeState(button);
                    if (!bonusEnabled && carTrack.currentSpeed != 12544) {
                        carTrack.start(playerX, 12544, carTrack.acceleration, false);
                    }
                    setModeState(mode, true, true, false, 0);
                    if (button == 1024) {
                        enqueueItem(20);
                    } else {
                        spawnEffect(0);
                        enqueueItem(19);
                    }
                    backdropIndex = backdropIds[0];
                }
            }
            return;
        }
    }

    public static final void updatePhysics(boolean updateMode, boolean updateView, boolean applyTiltNow) {
        updateAirborne();
        if (inputPressed == 0) {
            updateSpeedState();
            if (applyTiltNow) {
                applyTilt();
            }
            if (updateMode) {
                int mode = 0;
                int modeArg = 0;
                if (displayMode == 512) {
                    if (flags[28]) {
                        mode = 11;
                    } else {
                        mode = 8;
                    }
                    if (attackCount >= 5) {
                        modeArg = 2;
                    }
                }
                if (altitudeClass == 2 || altitudeClass == 3) {
                    if (flags[28]) {
                        mode = 8;
                    }
                    // Class 2 or 3 offsets the base mode. For example, base 0 with class 3 gives
                    // 2, and with flags[28] the base of 8 gives 9 or 10.
                    mode += altitudeClass - 1;
                    modeArg = 0;
                }
                if (mode >= 0) {
                    setModeState(mode, false, false, false, modeArg);
                }
            }
        }
        if (updateView) {
            flags[25] = false;
            // No ground (targetY -1), or a gap over 8 pixels outside class 4, switches to falling
            // with x snapped down to a multiple of 10.
            if (targetY == -1 || altitudeGap > 8 && altitudeClass != 4) {
                changeState(1);
                carTrack.start(prevCameraX / 10 * 10, 0, 0, false);
                playerX = carTrack.update();
                setTargetLock(playerY, playerY);
                return;
            }
            playerY = targetY;
            setTargetLock(playerY, targetY);
            if ((displayMode & 0x11c) == 0) {
                flags[33] = false;
            }
            if (carTrack.currentSpeed > 12544 && !bonusEnabled) {
                carTrack.start(playerX, 12544, carTrack.acceleration, false);
            }
            aiState.start(playerY, 0, 0, true);
            if (altitudeClass == 4 && flags[19] && displayMode != 1) {
                altitudeClass = 1;
                changeState(1);
            }
            if (altitudeClass == 5) {
                altitudeClass = 1;
                // Class 5 decrements stats[6] only on its first frame. Consecutive class-5 frames
                // within 65 ticks do not count again, and any other class clears the timer.
                if (dropTime == -1) {
                    stats[6]--;
                    flashTimer = 9;
                    dropTime = frameCounter;
                    return;
                }
                int elapsed;
                if ((elapsed = (int) (frameCounter - dropTime)) > 65) {
                    dropTime = -1L;
                    return;
                }
            } else {
                dropTime = -1L;
            }
        }
    }
}
