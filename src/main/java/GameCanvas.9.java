import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Shared game state and the routines for movement, targeting, the action
// stack, the camera and the status display.
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int frameCount = 0;
    public static long frameCounter;
    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static boolean bonusEnabled;
    public static int screenWidth;
    public static int hudY;
    public static SpriteBank fontAlt;
    public static int textMode = 0;
    public static Image background;
    public static Image dialogImage;
    public static Image[] digitImages = new Image[2];
    public static Image overlayImage;
    public static byte mode = 17;
    public static byte levelIndex = 0;
    public static byte[] achievementProgress = new byte[19];
    public static boolean[] achievementUnlocked = new boolean[19];
    public static int lineCount;
    public static byte[] saveData = null;
    public static byte[][] levelTiles;
    public static byte settingsPage = -1;
    public static int gameState = 0;
    public static boolean paused;
    public static String menuText;
    public static boolean paused3 = false;
    public static int[] checkpoints = new int[5];
    public static byte[] resourceData;
    public static Image mapImage;
    public static Graphics bufferGraphics;
    public static Image[] frameImages;
    public static byte[] blockWidths;
    public static byte[][] blockPixels;
    public static byte[][] blockMasks;
    public static short cellInfo;
    public static byte[][] bitTable;
    public static short[] offsetTable;
    public static short[] originX;
    public static int frameSkip;
    public static int bestSlot = -1;
    public static byte maxSpeed = -1;
    public static int currentIndex;
    public static byte[] actionKinds;
    public static byte[][] bigBitmapRows;
    public static byte[][] frameOffsets;
    public static short[] columnOffsets;
    public static byte entityCount = 0;
    public static short[] elevations;
    public static byte facing;
    public static int mapOriginY;
    public static byte currentEntity;
    public static int[] columnHeights;
    public static short[] entryValue;
    public static byte comboCount;
    public static byte blockedFlag;
    public static short[] colorTable = new short[3];
    public static boolean finishing;
    public static byte pulseCounter;
    public static byte levelStep;
    public static byte headerFlag;
    public static Command backCommand = new Command("", 1, 1);
    public static byte airTime2;
    public static SpriteBank aircraft;
    public static byte currentAction;
    public static int charge;
    public static Motion carTrack;
    public static Motion aiState;
    public static int playerX;
    public static int playerY;
    public static int targetY;
    public static byte altitudeClass;
    public static short hitEntityIndex;
    public static int aimAngle;
    public static int levelIndex2;
    public static int bounceCount;
    public static int inputPressed;
    public static byte focusSlot;
    public static final byte[] actionTable;
    public static final byte[] slotOrder;
    public static int displayMode;
    public static int airTime;
    public static int countdown;
    public static int countdownStep;
    public static int[] effectData;
    public static int attackCount;
    public static int lockedSlot;
    public static byte boostIndex;
    public static int selectedSlot;
    public static int lastTrack;
    public static int lastPlaneX;
    public static int hitDistance;
    public static byte airborneFlag;
    public static int altitudeGap;
    public static byte lastKey;
    public static int lastDelta;
    public static byte[] actionQueue2;
    public static int score;
    public static int climbOffset;
    public static byte queueCount;
    public static byte[] config;
    public static byte[] pointValues;
    public static boolean inCorner;
    public static byte deathStage;
    public static byte continueFlag;
    public static byte activeTrigger;
    public static byte[] actionTargets;
    public static byte[] actionFlags;
    public static byte[] flagShift;
    public static int lastTick;
    public static int targetAge;
    public static int actionStart;
    public static Stack actionStack;
    public static boolean forceMove;
    public static byte[] slotActions;
    public static byte[] slotTargets;
    public static boolean[] slotReady;
    public static byte[] slotOrder2;
    public static boolean fastMode;

    /**
     * Draws the status panel text, sliding it in during the first frames.
     */
    public static final void drawStatusPanel() {
        String s = getString(394);
        boolean meet = canReach(headerFlag, colorTable[config[2]]) || flags[16];
        if (meet) s = getString(393);
        int startY = hudY + 34;
        if (frameCounter < 6) {
            // The weight rises quadratically over frames 0 to 5. For example, frame 2 gives q =
            // 102, and 6 * 6 = 36; frame 5 gives q = 256, and 16 * 16 = 256.
            int q = (int) ((frameCounter << 8) / 5);
            int startYs = (q >> 4) * (q >> 4);
            startY = lerp(hudY, startY, startYs);
        }
        // The result sound plays only on the first frame.
        if (frameCounter == 0) {
            if (meet) {
                updateSound(11);
            } else {
                updateSound(10);
            }
        }
        graphics.setClip(screenWidth / 2, hudY, 128, 104);
        textMode = 0;
        // 64 is half of the 128-wide clip.
        drawCenteredText(64, startY, s, false);
    }

    /**
     * Checks the combo count and the score against the given limits,
     * and that nothing is blocked.
     */
    public static final boolean canReach(int reqLevel, int reqPrice) {
        return (comboCount >= reqLevel 
                && score >= reqPrice && blockedFlag == 0);
    }

    /**
     * Chase logic near the end of the level
     */
    public static final void updateChase() {
        if (displayMode == 1)
            return;
        // 51200 is 200 units. More than 10 units (2560) before that point, the chase is reset and
        // nothing else happens.
        final int end = frameSkip - 51200;
        if (playerX < end - 2560) {
            deathStage = 0;
            return;
        }
        flags[34] = true;
        // Within the last 10 units, the chase waits until carTrack has stopped.
        if (playerX < end
                && carTrack.currentSpeed != 0)
            return;
        int deadRef = 0;
        
        if (deathStage == 0) {
            updateAirborne();
            if (fastMode || displayMode == 65536) {
                carTrack.start(playerX, 0, 0, false);
                return;
            }
            finishRound();
            changeState(65536);
            saveScore(false);
            if (continueFlag != 0) {
                updateSound(5);
                return;
            }
        } else if (deathStage == 3) {
            // Stage 3 holds for 30 frames, then moves to stage 4 and restarts frameCounter.
            if (frameCounter <= 29) return;
            deathStage = 4;
            frameCounter = 0;
            return;
        } else if (deathStage == 4) {
            carTrack.start(playerX, 0, 0, false);
            aiState.start(playerY, 0, 0, true);
            deadRef = -1;
            saveScore(true);
            return;
        }
    }

    /**
     * Set the flags and the target of an action
     */
    public static final void setTile(int index, int mapType, int actionType) {
        actionFlags[index] = (byte) mapType;
        actionTargets[index] = (byte) actionType;
    }

    /**
     * Check if an action can be used now
     * @param s action index
     * @return action can be used
     */
    public static final boolean canUseSlot(int s) {
        // The action index must be positive, and action 9 is only allowed in mode 2. Mode 4
        // accepts every other action.
        if (s > 0 && ((s != 9 || displayMode == 2))) {
        } else return false;
        
        if (displayMode == 4) return true;
        byte d = 0;
        int speedX = aiState.speed;
        // Only these exact speeds pick d = 1. Any other speed above -15833 keeps d at 0.
        if (speedX == -10719) {
            d = 0;
        } else if (speedX == -13325) {
            d = 1;
        } else if (speedX <= -15833) {
            d = 2;
        }
        byte bitIndex = actionFlags[s];
        if ((bitIndex & 32) != 0) {
            d = flagShift[d];
        }
        // Vertical distance from the aiState origin, in whole units.
        int x = ((aiState.origin - playerY) >> 8);
        if (x < (d) && aiState.currentSpeed < 0) {
            return false;
        }
        return true;
    }

    /**
     * An empty stack gives 0, so 0 also means "no state". Every element is a Byte.
     */
    public static final byte peekState() {
        if (actionStack.empty()) return 0;
        return ((Byte) actionStack.peek()).byteValue();
    }

    /**
     * Takes the next waiting state, merges a run of 3s into one, and queues the item that matches
     * the resulting trigger.
     */
    public static final void popState() {
        byte a;
        int state = -1;
        activeTrigger = peekState();
        if (activeTrigger == 0) {
            return;
        }
        actionStack.pop();
        if (activeTrigger == 3) {
            int s = 0;
            while ((a = peekState()) == 3) {
                ++s;
                actionStack.pop();
            }
            if (s == 0) {
                a = -1;
                int index;
                // actionQueue2 is read as a list that ends at the first -1 or after 32 entries.
                for (index = 0; 
                        index < 32 
                                && actionQueue2[index] != -1; 
                        index++) {
                    a = actionQueue2[index];
                }
                // This case only applies when no second 3 followed and the last queued entry is 1
                // during action 31. It rewrites that entry to 2 in place and returns without
                // queueing anything or updating lastTick. index - 1 is valid because a can only be
                // 1 after at least one entry was read.
                if (a == 1 && currentAction == 31) {
                    actionQueue2[index - 1] = 2;
                    climbOffset -= pointValues[1];
                    currentAction = 32;
                    queueCount = -1;
                    return;
                }
            }
            // Runs of 3 collapse: a single 3 gives state 1 and keeps trigger 3, and two or more
            // give state 2 and trigger 4. For example, three stacked 3s give s = 2, which is
            // capped to 1, so state is 2.
            int stateCount = s > 1 ? 1 : s;
            state = stateCount + 1;
            activeTrigger = (byte) (3 + stateCount);
        }
        if (activeTrigger == 6) {
            state = 8;
        }
        if (activeTrigger == 7) {
            state = 9;
        }
        if (activeTrigger == 8) {
            state = 10;
        }
        if (activeTrigger == 5) {
            state = 12;
        }
        if (activeTrigger == 10) {
            state = 5;
        }
        if (activeTrigger == 12) {
            state = 7;
        }
        if (activeTrigger == 11) {
            state = 6;
        }
        if (state != -1) {
            enqueueItem(state);
        }
        // lastTick records when this state began, and updateState2 measures targetAge from it.
        lastTick = frameCount;
    }

    /**
     * Push state onto stack. Return true if it was pushed
     */
    public static final boolean pushState(byte state, int callback) {
        // Only modes that have bit 2 or bit 4 set accept states.
        if ((displayMode & 6) == 0)
            return false;
        if (airTime2 != -1 
                && airTime2 <= 2 
                && aiState.currentSpeed < 0) {
            lastKey = 15;
            return false;
        }
        // State 7 is accepted only in actions 38 and 39, and only with a full charge. In action 39
        // it becomes state 8 and uses up the charge, and it is refused while trigger 8 is active.
        if (state == 7) {
            if (currentAction == 38) {
                if (charge < aircraft.getGroupWidth())
                    return false;
                activeTrigger = 0;
            } else if (currentAction == 39) {
                if (charge < aircraft.getGroupWidth())
                    return false;
                if (activeTrigger == 8) return false;
                activeTrigger = 0;
                charge = 0;
                state = 8;
            } else return false;
        }
        // At most one 5 may wait on the stack, and none is accepted directly after a queued 12.
        if (state == 5) {
            int limit = 0;
            for (int i = 0; i < actionStack.size(); ++i) { 
                if (((Byte) actionStack.elementAt(i)).byteValue() 
                        != 5) continue;
                return false;
            }
            int i;
            for (i = 0; i < 32 
                    && actionQueue2[i] != -1; i++) {
            }
            if (i > 0 && actionQueue2[i - 1] == 12)
                return false;
        }
        // Inserting at index 0 puts the new state at the bottom of the Stack, while peek and pop
        // take from the top. States therefore run in the order they were pushed, oldest first.
        actionStack.insertElementAt(new Byte(state), 0);
        actionStart = -1;
        // The flags are read for the final state, so a 7 turned into an 8 uses the flags of 8.
        if ((actionFlags[state] & 8) != 0)
            actionStart = callback;
        return true;
    }

    /**
     * Takes the next action from the stack and switches to its mode
     */
    public static final void updateState2() {
        handleInput(3);
        int jumpState = 0;
        if (fastMode) {
            // A new state is taken when nothing is active, or when a 3 is active and another 3
            // waits, so that popState can merge the two.
            if ((activeTrigger == 0 
                    || (activeTrigger == 3 
                            && peekState() == 3)) 
                    && canUseSlot(peekState())) {
                popState();
            }
            if (activeTrigger == 9) {
                activeTrigger = 0;
            } else if (activeTrigger != 0) {
                int t = -1;
                byte flag = actionFlags[activeTrigger];
                boolean partial = flags[21];
                if ((flag & 8) != 0) {
                    // targetAge stays -1 unless the slot stored by pushState has progress 1 or 2.
                    if (actionStart != -1
                            && (achievementProgress[actionStart] == 1
                                    || achievementProgress[actionStart] == 2)) {
                        targetAge = frameCount - lastTick;
                    } else 
                        targetAge = -1;
                    if (activeTrigger == 5) {
                        if (currentAction != 36)
                            t = 35;
                        if (targetAge == -1) {
                            if (currentAction != 36
                                    || !partial) {
                                if (partial
                                        || charge >= 4) {
                                    t = 36;
                                }
                            }
                        }
                    }
                }
                // Flag bit 4 overrides any mode chosen above for trigger 5.
                if ((flag & 4) != 0) {
                    t = actionTargets[activeTrigger];
                }
                if (t != -1)
                    switchMode(t);
            }
        } else {
            // Outside fast mode, a lastDelta of -1 drops every waiting state.
            if (lastDelta == -1) {
                while (!actionStack.empty()) {
                    actionStack.pop();
                }
            }
        }
        if (currentAction != 35 && flags[21]) {
            activeTrigger = 0;
            targetAge = -1;
        }
    }

    /**
     * Find obstacle type at given point
     * @return obstacle type, or -1 if there is none
     */
    public static final int findTarget(int x, int y) {
        cellInfo = 0;
        x = x >> 8;
        y = y >> 8;
        updateColumn(x);
        if (y >= originX[currentIndex]) {
            // Each map cell is 10 units wide and split into four 5-unit quarters, and the index
            // picks the quarter. For example, x = 37 and y = 12 give 1 + 0 * 2, so quarter 1.
            int index = (getCellValue(x, y, 4) & 255) * 4 + (x % 10 / 5 + y % 10 / 5 * 2);
            cellInfo = offsetTable[index];
        }
        if (cellInfo != 0) {
            return readBits(3);
        }
        return -1;
    }

    /**
     * Get range to check correctly
     * @return range in map cells
     */
    public static final int getRange(int landType, int mapType) {
        int range = 10;
        // The range is 15 only when both types are equal and are 2 or 3; otherwise it is 10.
        if (landType == mapType) {
            if (landType == 2 || landType == 3) {
                range = 15;
            }
        }
        return range;
    }

    /**
     * Moves the selected level by the given direction if the move is allowed
     */
    public static final void applyMove(int direction, boolean noTarget) {
        if (direction == 0) return;
        if (inputPressed != 0 || displayMode == 64
                || displayMode == 512)
            return;
        
        forceMove = noTarget;
        setAttackMode(0);
        // The level index stays within 1 to 5. A move that the clamp cancels, such as +1 at level
        // 5, does nothing.
        byte b2 = (byte) clamp(levelIndex2 + direction, 1, 5);
        if (b2 == levelIndex2)
            return;
        int s = lookupHeight(b2);
        boolean result = false;
        updateAirborne();
        if (displayMode == 128) {
            if (attackCount <= 2) {
                return;
            }
            result = true;
            updateSpeed();
            airborneFlag = 1;
            enqueueItem(11);
        } else if (fastMode && actionStack.empty()) {
            if (airborneFlag == 0) {
                airborneFlag++;
                if (airTime2 == -1 || airTime2 > 1) {
                    // Uses the higher of the aircraft's lower edge and playerY, that is, the
                    // smaller value.
                    int playerY2 = getTargetY();
                    if (playerY2 > playerY)
                        playerY2 = playerY;
                    if (displayMode == 8 || displayMode == 4) {
                        if (playerY2 < s)
                            result = true;
                    } else {
                        result = true;
                    }
                    if (result)
                        enqueueItem(11);
                }
            }
        } else {
            if (airTime != -1) {
                result = true;
                airborneFlag = 1;
            } else {
                // 0x3c20 covers modes 32, 1024, 2048, 4096 and 8192. In any other mode the move is
                // ignored.
                if ((displayMode & 0x3c20) != 0) {
                    if (flags[35] && direction == -1) {
                        result = false;
                    } else {
                        result = true;
                        if (direction == -1) {
                            int obstacle = findTarget(playerX, s);
                            // Both gaps are in whole units. 5120 places the second height probe 20
                            // units ahead of the player.
                            if ((bounceCount - s >> 8) 
                                    > getRange(altitudeClass, obstacle)) {
                                result = false;
                            }
                            if ((playerY - computeHeight(playerX 
                                    + 5120, actionTable[b2])) 
                                    >> 8 > getRange(altitudeClass, obstacle)) {
                                result = false;
                            }
                        }
                        if (result) {
                            if (direction == -1) {
                                // flags[36] is raised only around the collision check of a -1 move
                                // and is cleared right after it.
                                flags[36] = true;
                            }
                            result = !checkCollision(playerX, s, actionTable[b2], false);
                            flags[36] = false;
                        }
                        if (displayMode == 8192) {
                            changeState(32);
                        }
                    }
                } else {
                    return;
                }
            }
        }
        if (result) {
            if (b2 != levelIndex2) {
                setAttackMode(actionTable[b2]);
            }
            if (airTime != -1 && !fastMode) {
                respawnCar(true, false);
                performAction(8);
                switchMode(12);
                return;
            }
        } else if (!fastMode) {
            flags[31] = true;
            changeState(4096);
        }
    }

    /**
     * Select the first slot whose unit is available
     */
    public static final void selectSlot() {
        if (lastTrack > -1) return;
        byte[] remap = achievementProgress;
        for (int a = 0; a < slotOrder2.length; ++a) {
            byte trackLevel;
            if ((trackLevel = slotOrder2[a]) == -1)
                continue;
            // A slot is usable when its progress is 1 or 3. Slot value 2 also qualifies when entry
            // 9 is 1 or 3. If nothing matches, lastTrack stays -1.
            if (remap[trackLevel] != 1 
                    && remap[trackLevel] != 3
                    && (trackLevel != 2 
                            || (remap[9] != 1 && remap[9] != 3))) 
                continue;
            lastTrack = a;
            return;
        }
    }

    /**
     * Move can be applied immediately; otherwise a countdown may be started
     * @return move can be applied
     */
    public static final boolean canRetreat() {
        // 0xc8 covers modes 8, 64 and 128. The method returns true only when nothing is active or
        // the charge is at most one short of full. Otherwise it starts a countdown if none is
        // running, and it still returns false.
        if ((fastMode)
                && (displayMode & 0xc8) == 0) {
            if (displayMode == 2 && attackCount <= 2) return false;
            if (activeTrigger == 0)
                return true;
            if (charge >= aircraft.getGroupWidth() - 1)
                return true;
            if (countdown == 0) {
                countdown = 5;
                countdownStep = 4;
                return false;
            }
            
        } else if (displayMode == 512) {
            if (countdown == 0) {
                countdown = 5;
                countdownStep = 2;
                return false;
            }
        }
        return false;
    }

    /**
     * Lower edge of the aircraft in fixed point
     */
    public static final int getTargetY() {
        aircraft.computeBounds();
        // maxY is in whole units and is shifted into the same 8-bit fixed point as playerY.
        int offset = aircraft.maxY << 8;
        return playerY + offset;
    }

    /**
     * Searches ahead of the player for a target and starts the approach
     * @return a target was found
     */
    public static final boolean searchTargets() {
        boolean found = false;
        flags[25] = false;
        getTargetY();
        int x = -1;
        int foundX = -1;
        int foundY = -1;
        for (int step = 0; step <= 3 && !found; step++) {
            // Probes 0, 10, 20 and 30 units ahead; step 3 adds 30 << 8 = 7680.
            x = playerX + (step * 10 << 8);
            int height;
            if (aimAngle == 8 && (height = computeHeight(x, 5)) != -1) {
                found = true;
                lockedSlot = 5;
                foundX = x;
                foundY = height;
            }
            if (!found) {
                lockedSlot = findObstacle(x, -1);
                found = lockedSlot != -1;
                flags[25] = found;
                foundX = x;
                foundY = hitDistance << 8;
            }
        }
        if (found) {
            selectSlot();
            boolean inRange = false;
            int bottom = getTargetY() >> 8;
            // The accepted window runs from 8 below to 12 above the target height, in whole units.
            // It is only tested once the player has reached foundX, and a lower edge beyond high
            // abandons the search.
            int low = (foundY >> 8) - 8;
            int high = (foundY >> 8) + 12;
            if (playerX >= foundX) {
                if (bottom >= low && bottom <= high) {
                    inRange = true;
                } else if (bottom > high) {
                    selectedSlot = -1;
                    lockedSlot = -1;
                    return false;
                }
            }
            inCorner = false;
            if (aimAngle != 5) {
                selectedSlot = aimAngle;
            } else {
                selectedSlot = 8;
            }
            selectWeapon(lockedSlot);
            // The loop stops on the first hit, so x equals foundX here. It is kept in whole units
            // for trackTarget.
            lastPlaneX = x >> 8;
            flags[29] = true;
            changeState(64);
            if (inRange) {
                startAttack();
            }
            return true;
        }
        selectedSlot = -1;
        lockedSlot = -1;
        return false;
    }

    /**
     * Start the attack with the selected slot
     */
    public static final void startAttack() {
        activeTrigger = 0;
        // With no usable slot selected, the attack uses slot 0.
        if (lastTrack <= -1) {
            lastTrack = 0;
        }
        changeState(128);
        updateSound(2);
        enqueueItem(slotTargets[lastTrack]);
    }

    /**
     * Track the target height while approaching it
     */
    public static final void trackTarget() {
        selectSlot();
        int playerH = targetY;
        int carH = getTargetY();
        // 3072 and 2048 are 12 and 8 units, the same window that searchTargets uses.
        int secondMaxH = playerH + 3072;
        int secondMinH = playerH - 2048;
        boolean passed = false;
        lookupHeight(slotOrder[selectedSlot]);
        if (playerH == -1) {
            if (playerX >> 8 >= lastPlaneX) {
                passed = true;
            }
        } else if (carH > secondMaxH) {
            passed = true;
        }
        if (passed) {
            resetTarget();
            performAction(4);
            return;
        }
        if (playerH != -1) {
            if (carH <= secondMaxH && carH >= secondMinH) {
                startAttack();
                return;
            }
        }
        if (playerH != -1) {
            int dist = playerH - carH >> 8;
            // Converts speed to units per step. For example, a currentSpeed of 20000 gives 20000 *
            // 23 >> 16 = 7.
            int vx = aiState.currentSpeed * 23 >> 16;
            int slot;
            if ((slot = lastTrack) <= -1) {
                slot = 0;
            }
            if (slot != -1 
                    && slot < slotReady.length 
                    && slotReady[slot] 
                    && vx >= 0
                    && dist / (vx < 8 ? 8 : vx) <= 2) {
                int r = slotActions[slot] + 0;
                if (currentAction != r)
                    switchMode(r);
            }
        }
    }

    /**
     * spawn an effect cloud at the player
     * @param cloudIndex
     */
    public static final void spawnEffect(int cloudIndex) {
        // A new effect is started only when effectData[0] is 0.
        if (effectData[0] != 0) return;
        effectData[1] = cloudIndex;
        effectData[6] = 16776960;
        effectData[7] = -2048;
        // The sign of effectData[7] is flipped when the aircraft is in group 24.
        if (aircraft.currentGroup == 24)
            effectData[7] *= -1;
        spawnCars(playerX, playerY, -55 * 256, -75 * 256, 20 * 256, 32);
    }

    /**
     * Lands on the target height, or gives up when that is not possible
     */
    public static final void handleLanding() {
        int h = 0;
        flags[32] = true;
        // Gives up when there is no target height or when carTrack moves at 3968 or less, which is
        // 15.5 units.
        if (targetY < 0 || carTrack.currentSpeed <= 3968) {
            performAction(16);
            return;
        }
        
        playerY = targetY;
        aiState.start(playerY, h, h, true);
        if (lastTrack >= -1) {
            int a = slotActions[lastTrack];
            if (slotReady[(int) lastTrack]) {
                ++a;
            }
            setModeState(a, true, true, false, 0);
        }
        updatePhysics(false, false, true);
        if (effectData[0] == 0) {
            effectData[1] = 1;
            effectData[6] = 16776960;
            effectData[7] = -2048;
            if (aircraft.currentGroup == 24)
                effectData[7] *= -1;
            spawnCars(playerX, playerY, -55 * 256, -75 * 256, 10 * 256, 64);
        }
        h = 0;
        if (carTrack.currentSpeed > 49 * 256) {
            // Speed above 49 units is scaled so that 6272 of excess gives 256. For example, an
            // excess of 1568 gives 64, and 64 * 10 >> 8 = 2, so levelStep is 2. The step never
            // exceeds 3.
            int intensity =
                    (carTrack.currentSpeed - 49 * 256 << 8) / 6272;
            finishing = true;
            pulseCounter = 0;
            byte l = (byte) (intensity * 10 >> 8);
            if (l > 3) {
                l = 3;
            }
            levelStep = l;
        }
    }

    /**
     * Set the target height and the gap to it; -1 in either argument clears both
     */
    public static final void setTargetLock(int targetPos, int reference) {
        if (targetPos == -1 
                || reference == -1) {
            targetY = -1;
            altitudeGap = -1;
        } else {
            targetY = targetPos;
            aircraft.computeBounds();
            if (aircraft.maxY < 0) {
                altitudeGap = 
                        getTargetY()
                        - targetY;
            } else {
                altitudeGap = playerY - targetY;
            }
            // The gap is measured from the lower edge when maxY is negative and from playerY
            // otherwise, and it is stored in whole units.
            altitudeGap = altitudeGap >> 8;
        }
    }

    /**
     * Set the attack slot; 0 clears it
     */
    public static final void setAttackMode(int menuPos) {
        inputPressed = menuPos;
        if (menuPos == 0) {
            focusSlot = -1;
            return;
        }
        // inputPressed keeps the menu position, and focusSlot holds the slotOrder entry for it.
        focusSlot = slotOrder[inputPressed];
        lookupHeight(focusSlot);
    }

    /**
     * Select a weapon slot
     * @param slotIndex menu slotIndex
     */
    public static final void selectWeapon(int slotIndex) {
        aimAngle = slotIndex;
        // aimAngle keeps the slot index, and levelIndex2 holds its slotOrder entry.
        levelIndex2 = slotOrder[slotIndex];
        updateSlots();
        setTargetLock(getTrackHeight(), playerY);
    }

    /**
     * reset targeting
     */
    public static final void resetTarget() {
        int dist;
        // selectedSlot must be 0 or more here. selectWeapon below reads it before it is cleared to
        // -1.
        byte slot = slotOrder[selectedSlot];
        int h = lookupHeight(slot);
        if (h != -1) {
            dist = h - playerY >> 8;
            if (lastTrack >= 0
                    && slotReady[(int) lastTrack] && dist > 20) {
                switchMode(slotActions[(int) lastTrack]
                            + 2);
            }
        }
        selectWeapon(selectedSlot);
        lockedSlot = -1;
        selectedSlot = -1;
        lastTrack = -1;
        carTrack.start(playerX, carTrack.currentSpeed, 0, false);
        effectData[1] = 0;
        flags[25] = false;
        finishing = false;
    }

    /**
     * Find a ground obstacle at the given point and store its height
     * @return the slot of the obstacle, or -1 if there is none
     */
    public static final int findObstacle(int playerX, int playerY) {
        // The parameters shadow the player fields. The result is stored in hitDistance (whole
        // units, -1 for none) and boostIndex.
        hitDistance = -1;
        playerX = playerX >> 8;
        playerY = playerY >> 8;
        byte count = entityCount;
        int slotIndex = aimAngle;
        int targetIndex = levelIndex2;
        if (count != 0) {
            // A slot chosen through setAttackMode takes priority over the aimed slot.
            if (inputPressed != 0) {
                slotIndex = inputPressed;
                targetIndex = focusSlot;
            }
            playerX = playerX + 2;
            playerY = playerY - 8;
            int k;
            boostIndex = -1;
            for (k = 0; k < (int) entityCount; k++) {
                int unit;
                decodeUnit(unit = elevations[k] & 255);
                byte type;
                if (((type = actionKinds[currentEntity]) & 4) != 0
                        && (slotIndex == actionTable[(int) facing]
                        || ((type & 1) != 0
                        && targetIndex - 1 <= (int) facing
                        && (int) facing <= targetIndex + 1))) {
                    int u = playerX - mapOriginY;
                    byte[] row;
                    int max = (row =
                            bigBitmapRows[(int) currentEntity])[2] - row[0];
                    // Only the first entity of a matching kind whose column range holds u is used.
                    // The loop stops there even when its frame offset is -1.
                    if (u < 0 || u >= max) continue;

                    short b;
                    if ((b = (short) frameOffsets[(int) currentEntity][u]) != -1) {
                        boostIndex = currentEntity;
                        hitDistance = columnOffsets[unit] - b;
                    }
                    break;
                }
            }
            // The slot is returned only when the probe y is numerically less than hitDistance.
            return hitDistance != -1 && playerY < hitDistance
                    ? slotIndex : -1;
        }
        return -1;
    }

    /**
     * update flight camera
     * @param horizontalOnly jump horizontally instead of sliding
     * @param verticalOnly jump vertically instead of sliding
     */
    public static final void updateCamera(
            boolean horizontalOnly, boolean verticalOnly) {
        // flags[34] is set by updateChase near the level end and freezes the camera from then on.
        if (displayMode == 32768 || flags[34])
            return;

        int h = 0;
        // The reference height comes from bestSlot, then lookupHeight(1), then targetY.
        if ((h = bestSlot) == -1) {
            h = lookupHeight(1);
            if (h == -1) {
                h = targetY;
            }
        }
        // The camera targets 20 units (5120) behind the player and 94 units (24064) above the
        // reference height.
        int destX = playerX - 5120;
        int destY = h - 24064;
        aircraft.computeBounds();
        int yMargin = 46;
        int yY1 = (playerY >> 8) - yMargin;
        int yY2 = playerY >> 8;
        int upY = aircraft.maxY;
        int m = yY2 + upY;
        int destTileY;
        int cameraMaxY = (destTileY = destY >> 8) + 104;
        // keep the aircraft between the top margin and the bottom of the view
        if (yY1 < destTileY) {
            destY = yY1 << 8;
            if (gameState == 6) {
                destY -= 5120;
            }
        } else if (m > cameraMaxY) {
            // 104 is the view height in units. This keeps the aircraft's lower edge at least 5
            // units inside the view.
            int maxY = m - 104 + 5;
            destY = maxY << 8;
        }
        // When the target is more than a view width (128) or height (104) away, the camera jumps
        // instead of sliding.
        if (Math.abs(destX - cameraX >> 8) > 128) {
            horizontalOnly = true;
        }
        if (Math.abs(destY - cameraY >> 8) 
                > 104) {
            verticalOnly = true;
        }
        if (horizontalOnly) {
            cameraX = destX;
        } else {
            int x2 = destX - cameraX >> 8; 
            // Horizontal sliding moves at most 5 units back per call, and 5 or, with the bonus, 10
            // units forward.
            x2 = clamp(x2, -5, bonusEnabled ? 10 : 5);
            cameraX += x2 * 256;
        }
        if (verticalOnly) {
            cameraY = destY;
        } else {
            // The lerp weight is 138 while the bonus applies and the aircraft is above the top
            // margin, and 46 otherwise.
            int x2 = 23 * (bonusEnabled
                    && yY1 < destTileY 
                            ? 6 : 2);
            int y = lerp(cameraY, destY, x2);
            int y2 = y - cameraY >> 8;
            if (y2 == 0) {
                y2 = clamp(y2, -1, 1);
            } else {
                y2 = clamp(y2, -10, 10);
            }
            cameraY += y2 * 256;
        }
        // The camera never goes past 140 units (35840) before frameSkip.
        if (cameraX > frameSkip - 35840) {
            cameraX = frameSkip - 35840;
        }
    }
}
