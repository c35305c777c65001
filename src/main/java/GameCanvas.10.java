import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One static state machine drives the player. Each state is a single bit, so masks test groups:
 * 0x1c covers 4, 8 and 16, 0xc0 covers 64 and 128, and 0xc00 covers 1024 and 2048. Positions and
 * speeds are 8.8 fixed point on a 128 by 128 screen.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static boolean[] flags = new boolean[56];
    public static Graphics graphics;
    public static int frameTime = 0;
    public static long frameCounter;
    public static Random random;
    public static boolean fastMode;
    public static int loadingStep;
    public static SpriteBank altFont;
    public static SpriteBank font;
    public static int fontStyle = 0;
    public static Image dialogImage;
    public static Image overlayImage;
    public static Image[] digitImages = new Image[2];
    public static Image mapImage;
    public static byte[] itemStates = new byte[19];
    public static boolean[] itemCollected = new boolean[19];
    public static int menuIndex;
    public static int nextScreen = -1;
    public static short[] levelOffsets;
    public static byte[] levelProgress;
    public static byte selectedOption = -1;
    public static int currentLevel = -1;
    public static RecordStore recordStore = null;
    public static int saveSlot = 0;
    public static byte[] bestScores = new byte[36];
    public static String menuText;
    public static Image backdrop;
    public static byte[][] animFrames;
    public static int backdropIndex;
    public static int[] targetHeights;
    public static int focusIndex = -1;
    public static int menuCursor;
    public static SpriteBank obstacleSprites;
    public static byte[][] rampProfiles;
    public static short[] objectY;
    public static byte visibleObjectCount = 0;
    public static short[] visibleObjects;
    public static byte objectSlot;
    public static int objectX;
    public static byte objectFlags;
    public static byte objectFrame;
    public static byte[] levelMap;
    public static int[] cachedHeights;
    public static short[] columnHeights;
    public static short[] targetScores = new short[3];
    public static short[] resultScreens;
    public static byte earnedRank;
    public static int countdown;
    public static Command softCommand = new Command("", 1, 1);
    public static SpriteBank activeSprites;
    public static byte landingHint;
    public static SpriteBank playerAnim;
    public static byte currentAnim;
    public static int animFrame;
    public static Motion horizontalMotion;
    public static Motion verticalMotion;
    public static int playerX;
    public static int playerY;
    public static int previousX;
    public static int groundY;
    public static int stateFrame;
    public static short hitObject;
    public static int playerLayer;
    public static int layerCount;
    public static int targetLayer;
    public static byte targetIndex;
    public static int groundOffset;
    public static final byte[] layerTable;
    public static int state;
    public static byte[] playerMask;
    public static byte collisionOffsetY;
    public static int rampHeight;
    public static int pendingItem;
    public static int pendingItemState;
    public static int stateTicks;
    public static int boostStartSpeed;
    public static int trickTimer;
    public static int[] stateFrameTable;
    public static int inputLockTimer;
    public static byte landingAnim;
    public static long timedStateStart;
    public static byte[] progressCounters;
    public static int score;
    public static int bonusPoints;
    public static byte collisionMode;
    public static byte comboCount;
    public static int[] stats;
    public static int hudTimer;
    public static boolean gameOver;
    public static byte[][] objectProperties;
    public static byte[] settings;
    public static int messageId;
    public static int bonusValue;
    public static boolean onRamp;
    public static byte endReason;
    public static byte levelPassed;
    public static byte currentTrick;
    public static byte[] trickAnims;
    public static byte[] trickFlags;
    public static boolean inAir;
    public static int verticalStep;

    public static final void setState(int newState) {
        if (newState != state) {
            // Exit actions below test the old state, because state is only overwritten at the end
            // of this method. Leaving the boost state for anything but a crash restores at least
            // 12544 forward speed.
            if (state == 8192 && newState != 1 && horizontalMotion.velocity < 12544) {
                horizontalMotion.start(playerX, 12544, horizontalMotion.acceleration, false);
            }
            if (newState == 512) {
                stateFrame = stateFrameTable[0];
            }
            if (state == 4096) {
                comboCount = 0;
                flags[31] = false;
                flags[24] = false;
                stats[6]--;
                hudTimer = 9;
                updateProgress();
                messageId = randomRange(237, 239);
            } else if (state == 128) {
                leaveStarState();
            } else if ((state & 0xc00) != 0) {
                timedStateStart = -1L;
            } else if (state == 2) {
                if (newState != 4) {
                    collisionOffsetY = 0;
                }
            } else if (state == 4) {
                collisionOffsetY = 0;
            }
            // Progress is counted again only while counter 0 is below 19.
            if ((state & 0xc00) != 0 && newState == 2 && progressCounters[0] < 19) {
                updateProgress();
            }
            if (newState == 1) {
                onCrash();
                flags[24] = false;
                stats[6]--;
                hudTimer = 9;
                // crash penalty depends on the difficulty setting
                byte difficulty;
                // The penalty is 500 at difficulty 2, 200 at difficulty 1 and nothing otherwise.
                // The score never goes below zero.
                if ((difficulty = settings[2]) == 2) {
                    score -= 500;
                } else if (difficulty == 1) {
                    score -= 200;
                }
                if (score < 0) {
                    score = 0;
                }
                messageId = randomRange(237, 239);
            }
            state = newState;
            stateTicks = 0;
        }
    }

    public static final void update() {
        // -1 locks input indefinitely and is never counted down. A positive value locks input and
        // counts down one per frame. Zero or any other negative value unlocks it.
        if (inputLockTimer <= 0 && inputLockTimer != -1) {
            flags[23] = false;
            flags[19] = true;
        } else {
            flags[23] = true;
            flags[19] = false;
            if (inputLockTimer != -1) {
                inputLockTimer--;
            }
        }
        if (state == 1) {
            updateCrash();
            return;
        }
        updateCamera();
        // positions are 8.8 fixed point
        previousX = playerX;
        // Horizontal movement never goes backwards. The mask below drops the fraction, so playerX
        // stays on a whole pixel.
        playerX += clamp(horizontalMotion.currentPosition() - playerX, 0, 1280 * (fastMode ? 2 : 1) + 1);
        playerX &= ~0xff;
        // Vertical movement is limited to 10 pixels per frame either way. The pixel value kept in
        // verticalStep is reused by the landing check.
        verticalStep = clamp(verticalMotion.currentPosition() - playerY, -2560, 2560);
        playerY += verticalStep;
        verticalStep >>= 8;
        playerY &= ~0xff;
        if (targetLayer != 0) {
            checkCollisions(true);
        } else {
            checkCollisions(false);
        }
        // A collision can switch to the crash state. The rest of the frame is then skipped, but
        // stateTicks still advances.
        if (state == 1) {
            updateCrash();
            stateTicks++;
            return;
        }
        updateInput();
        updateCamera();
        updateObjects();
        int ground;
        // findGround may return -1 for no ground. That value is passed on unadjusted, and
        // rampHeight of -1 also means no ramp.
        if ((ground = findGround()) != -1) {
            ground += groundOffset;
            if (rampHeight != -1) {
                ground -= rampHeight;
            }
        }
        applyGround(ground, playerY);
        updateEffects();
        if (!inAir && (state & 0x1c0) == 0) {
            selectTrick(-1);
        }
        updateCamera();
        updateHud();
        if ((state & 0x1c) != 0) {
            flags[27] = false;
            flags[19] = true;
            // Input stays blocked for the first four ticks of an air state, except in state 4.
            if (state != 4 && stateTicks < 4) {
                flags[27] = true;
                flags[19] = false;
            }
            if (verticalMotion.acceleration != 32256) {
                verticalMotion.start(playerY, 0, 32256, true);
            }
            int landingY = groundY;
            if (targetLayer != 0 && targetIndex >= 0 && targetIndex < targetHeights.length) {
                landingY = targetHeight(targetIndex);
            }
            int fallSpeed = verticalMotion.velocity >> 8;
            flags[33] = false;
            if (fallSpeed >= 75) {
                flags[33] = true;
            }
            // Landing animation 12 is chosen only when the drop to the landing height is at least
            // the rise so far and the fall is fast enough. The threshold drops to 31 for jumps
            // started with initial velocity -13325.
            if (!flags[27] && trickTimer <= -1 && currentTrick == 0 && currentAnim != 12 && landingY != -1) {
                int minSpeed = 37;
                if (verticalMotion.initialVelocity == -13325) {
                    minSpeed = 31;
                }
                int rise = playerY - baseHeight() >> 8;
                int drop;
                if ((drop = landingY - baseHeight() >> 8) > 0 && drop >= rise && fallSpeed >= minSpeed) {
                    collisionOffsetY = 0;
                    setAnimation(12);
                } else if (currentTrick == 0) {
                    playEffect(8, false, false, true, 5);
                    collisionOffsetY = -10;
                }
            }
            advance(false, false, false);
            if (landingY != -1) {
                int base;
                if ((base = baseHeight()) > playerY) {
                    base = playerY;
                }
                int distance;
                // Both heights are whole pixels and verticalStep was converted to pixels after the
                // move, so a landing is taken on the frame the remaining gap fits within this
                // frame's step.
                if ((distance = (landingY >> 8) - (base >> 8)) <= verticalStep) {
                    advance(false, true, false);
                    if (state == 1) {
                        return;
                    }
                    if (landingAnim != 15) {
                        landingAnim = 14;
                        if (fallSpeed < 100) {
                            landingAnim = 13;
                        }
                        // A trick with flag bit 8 crashes if its own animation is still showing
                        // when input is unlocked. Other tricks crash only if more than three
                        // frames remain; in the last three frames the player lands with half the
                        // bonus.
                        if (currentTrick != 0) {
                            if ((trickFlags[currentTrick] & 8) != 0) {
                                if (currentAnim == trickAnims[currentTrick] && flags[19]) {
                                    setState(1);
                                    return;
                                }
                            } else if (animFrame < playerAnim.frameCount() - 1) {
                                // trick almost finished on landing: reduced bonus
                                if (animFrame >= playerAnim.frameCount() - 4) {
                                    bonusPoints -= bonusValue / 2;
                                    landingAnim = 15;
                                } else if (flags[19]) {
                                    setState(1);
                                    return;
                                }
                            }
                        }
                    }
                    // Items 3 and 4 override the landing animation, including the reduced-bonus
                    // animation 15. That is why the 15 penalty is checked only after this.
                    if (pendingItem == 3) {
                        landingAnim = 30;
                    } else if (pendingItem == 4) {
                        landingAnim = 29;
                    }
                    if (landingAnim == 15) {
                        stats[6]--;
                        hudTimer = 9;
                    }
                    setAnimation(landingAnim);
                    landingAnim = -1;
                    flags[19] = true;
                    setState(256);
                    registerLanding(1);
                }
            }
        } else if (state == 256) {
            updateLanding();
        } else if (state == 512) {
            advance(true, true, true);
            int frameIndex = 1;
            // Ticks 0 to 3 use frame 0, tick 4 uses frame 1, and tick 5 onwards uses frame 2.
            if (stateTicks <= 3) {
                frameIndex = 0;
            } else if (stateTicks >= 5) {
                frameIndex = 2;
            }
            stateFrame = stateFrameTable[frameIndex];
        } else if (state == 2) {
            updateStart();
        } else if (state == 32) {
            advance(true, true, true);
        } else if (state == 64) {
            updateSlide();
        } else if (state == 128) {
            updateStar();
        } else if ((state & 0xc00) != 0) {
            advance(false, true, true);
            if (state != 1) {
                // Timed states end more than 6 frames after timedStateStart, or at once when flag
                // 26 is set. setState resets the start to -1 on exit.
                if (frameCounter - timedStateStart > 6 || flags[26]) {
                    updateProgress();
                    setState(32);
                    playEffect(0, true, false, false, 0);
                }
                stats[2] += 96;
            }
        } else if (state == 8192) {
            advance(false, true, true);
            // Coasting means there is no ramp under the player and flag 26 is clear. Only then is
            // the speed allowed to drop below 12544.
            int coasting = rampHeight == -1 && !flags[26] ? 1 : 0;
            if (targetLayer == 0 && coasting != 0) {
                playEffect(5, true, true, false, 0);
            }
            if (coasting == 0) {
                advance(true, true, true);
            }
            if (state != 1) {
                int acceleration;
                if ((acceleration = horizontalMotion.acceleration) < 0) {
                    acceleration = 0;
                }
                if (animFrame >= 4 && animFrame < 9) {
                    // blend towards full speed over frames 4..8
                    int progress = (animFrame - 4 << 8) / 4;
                    if (boostStartSpeed >= 0 && boostStartSpeed < 12544) {
                        int speed = interpolate(boostStartSpeed, 12544, progress);
                        horizontalMotion.start(playerX, speed, acceleration, false);
                    } else {
                        horizontalMotion.start(playerX, 12544, acceleration, false);
                    }
                }
                if (coasting == 0 && horizontalMotion.velocity < 12544) {
                    horizontalMotion.start(playerX, 12544, acceleration, false);
                }
                if (animFrame >= 13) {
                    setState(32);
                }
            }
        } else if (state == 16384) {
            int baseSpeed = 0;
            int speed = 0;
            int velocity;
            // Speed drops by 2254 per frame. Once it would go below zero the state switches to 32,
            // and the motion is still restarted, with speed 0.
            if ((velocity = horizontalMotion.velocity) - 2254 >= 0) {
                speed = velocity - 2254;
            } else {
                setState(32);
            }
            horizontalMotion.start(playerX, speed, 0, false);
            advance(false, true, false);
            updateProgress();
        } else if (state == 32768) {
            if (stateTicks < 13) {
                if (currentAnim != 43) {
                    setAnimation(43);
                }
                int velocity = 0;
                // The player is moved by script from 5120 to 15356 over ticks 0 to 12, about 853
                // per tick. It is held at 15360 until tick 18, then released to state 32.
                int x = 5120 + stateTicks * 853;
                horizontalMotion.start(x, 0, 0, false);
                playerX = x;
            } else if (stateTicks < 18) {
                playerX = 15360;
            } else {
                playerX = 15360;
                setState(32);
            }
        } else if (state == 4096) {
            updateStumble();
        } else if (state == 65536) {
            setAnimation(44);
            // Integer division reaches 0 in a few frames. After that, game over is raised once,
            // since it is guarded by endReason still being 0.
            if (horizontalMotion.velocity > 0) {
                horizontalMotion.start(playerX, horizontalMotion.velocity / (fastMode ? 8 : 2), 0, false);
            } else if (flags[21] && endReason == 0) {
                gameOver = true;
                if (flags[10]) {
                    endReason = 4;
                } else {
                    endReason = 3;
                }
                frameCounter = 0L;
            }
        }
        updateCamera();
        if (inAir) {
            // look up to three steps ahead to see whether the landing is close
            landingHint = 1;
            int aheadX = playerX;
            int aheadY = playerY;
            int step;
            for (step = 1; step <= 3; step++) {
                // frameTime is pushed ahead by 23, 46 and then 69 so the motions report future
                // positions. It is restored before the surface test, so the real frame is
                // unaffected.
                frameTime += 23 * step;
                aheadX += clamp(horizontalMotion.currentPosition() - aheadX, 0, 1280);
                aheadY += clamp(verticalMotion.currentPosition() - aheadY, -2560, 2560);
                frameTime -= 23 * step;
                if (aheadY >= surfaceHeight(aheadX, playerLayer)) {
                    step = -1;
                    break;
                }
                landingHint++;
            }
            // landingHint keeps a count of 1 to 3 only if the surface is reached within three
            // steps and the state is 4 or 8. Otherwise it becomes -1.
            if (step != -1 || state != 4 && state != 8) {
                landingHint = -1;
            }
        } else {
            landingHint = -1;
        }
        finishFrame();
        stateTicks++;
    }

    public static final void collectPendingItem() {
        int item;
        // A pending item state of -1 lets the item be collected in any state.
        if ((item = pendingItem) != 0 && (state == pendingItemState || pendingItemState == -1)) {
            itemCollected[item] = true;
            itemStates[item] = 1;
            pendingItem = 0;
            pendingItemState = 0;
            updateCamera();
        }
    }

    public static final boolean hitTest(int x, int y, int layer, boolean resetMode) {
        int maskHeight = 240;
        activeSprites = obstacleSprites;
        if (resetMode) {
            collisionMode = 1;
        }
        // hitObject holds an index into visibleObjects, not an object id; checkCollisions reads it
        // that way.
        hitObject = -1;
        for (short slot = 0; slot < visibleObjectCount; slot++) {
            short object;
            loadObject(object = visibleObjects[slot]);
            // The layer test uses objectSlot. Tall objects (bit 1) also match the two layers
            // behind, but only for slots above 0 and only when a collision mask exists.
            int sameLayer = layer == layerTable[objectSlot] ? 1 : 0;
            if ((objectFlags & 1) != 0) {
                // tall objects also count on the two layers behind them
                for (int back = 1; back <= 2; back++) {
                    int otherSlot;
                    if ((otherSlot = objectSlot - back) > 0) {
                        if (back == 2) {
                            maskHeight = 15;
                        }
                        byte[] mask;
                        if ((mask = activeSprites.getCollisionMask(objectFrame, 0, 3840, 0)) != null && layer == layerTable[otherSlot]) {
                            maskHeight = 3840;
                            sameLayer = 1;
                            break;
                        }
                    }
                }
            }
            if (sameLayer != 0) {
                int left = objectX;
                byte frame = objectFrame;
                if (objectFlags == 2) {
                    // Ramp and proximity tests use playerX, not the x argument. A matching ramp
                    // does not end the loop, so a later solid hit can replace it.
                    int front = (playerX >> 8) + 13;
                    int span = rampProfiles[frame].length + 13 + 4;
                    if (front >= left && front < left + span) {
                        hitObject = slot;
                    }
                } else if ((objectFlags & 0x10) != 0 && (!flags[36] || (objectFlags & 0x40) == 0)) {
                    int objectLeft = left;
                    short top = objectY[object];
                    if (resetMode && collisionMode == 1) {
                        int px = playerX >> 8;
                        activeSprites.setFrame(objectFrame);
                        activeSprites.updateSize();
                        int width = activeSprites.width;
                        int near = left - 20;
                        int far = left + width;
                        far += 20;
                        // Within 20 pixels either side of the object, the collision mode comes
                        // from the object's properties while airborne or in state 128. On the
                        // ground it stays 1.
                        if (px >= near && px < far) {
                            if (!inAir && state != 128) {
                                collisionMode = 1;
                            } else {
                                collisionMode = objectProperties[4][objectFrame];
                            }
                        }
                    }
                    byte[] mask;
                    // Up to 8 mask parts are tested, stopping at the first null. The first overlap
                    // returns immediately.
                    for (int part = 0; part < 8 && (mask = activeSprites.getCollisionMask(frame, 0, maskHeight, part)) != null; part++) {
                        if (masksOverlap(playerMask, x >> 8, (y >> 8) + collisionOffsetY, mask, objectLeft, top)) {
                            hitObject = slot;
                            return true;
                        }
                    }
                }
            }
        }
        if (hitObject != -1) {
            return true;
        }
        return false;
    }

    public static final void checkCollisions(boolean useTargetLayer) {
        // Flag 35 is recomputed on every call. During a stumble no collision is checked at all.
        flags[35] = false;
        if (state == 4096) {
            return;
        }
        rampHeight = -1;
        onRamp = false;
        int layer = playerLayer;
        if (useTargetLayer) {
            layer = targetLayer;
        }
        if (hitTest(playerX, playerY, layer, true)) {
            loadObject(visibleObjects[hitObject]);
            if (objectFlags == 2) {
                // Ramps are ignored while aiming at a target layer, so rampHeight stays -1.
                if (useTargetLayer) {
                    return;
                }
                // ramp: 13 pixels lead-in and 4 pixels flat before the height profile
                int offset = (playerX >> 8) + 13 - objectX;
                int length;
                int span = (length = rampProfiles[objectFrame].length) + 13 + 4;
                byte[] profile = rampProfiles[objectFrame];
                if (offset >= 0 && offset < span) {
                    rampHeight = -1;
                    if (offset < 13) {
                        rampHeight = -1;
                        return;
                    }
                    offset -= 13;
                    if (offset < 4) {
                        rampHeight = -1;
                        return;
                    }
                    if (offset < length) {
                        byte height;
                        // A positive entry becomes an 8.8 ramp height. A zero or negative entry
                        // leaves rampHeight at 0 and onRamp false, so the player is over the ramp
                        // but not raised.
                        if ((height = profile[offset]) > 0) {
                            rampHeight = height << 8;
                            onRamp = true;
                            return;
                        }
                        rampHeight = 0;
                        return;
                    }
                    rampHeight = -1;
                    return;
                }
            } else {
                int scrolling;
                // States 64 and 128 pass through non-ramp objects.
                if ((scrolling = (state & 0xc0) != 0 ? 1 : 0) != 0) {
                    return;
                }
                int stumble = 1;
                // Objects with bit 0x40 only raise flag 35. They are skipped entirely unless a
                // target layer is set, and even then they never cause a stumble.
                if ((objectFlags & 0x40) != 0) {
                    flags[35] = true;
                    if (targetLayer == 0) {
                        return;
                    }
                    stumble = 0;
                } else if ((objectFlags & 4) != 0 && layerTable[objectSlot] == layer) {
                    stumble = !inAir && scrolling == 0 ? 1 : 0;
                }
                // Hits count only while input is unlocked. An airborne or landing player crashes;
                // a grounded one stumbles.
                if (stumble != 0 && flags[19] && (useTargetLayer || targetLayer == 0 || inAir)) {
                    if (inAir || state == 256) {
                        setState(1);
                        return;
                    }
                    setState(4096);
                }
            }
        }
    }

    public static final void clearScreen(int color) {
        graphics.setColor(color);
        resetClip();
        graphics.fillRect(0, 0, 128, 128);
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, 128, 128);
    }

    public static final void drawNumber(int x, int y, int value) {
        int useAltFont = fontStyle == 2 ? 1 : 0;
        SpriteBank digits = font;
        SpriteBank.graphics = graphics;
        if (useAltFont != 0) {
            digits = altFont;
        }
        // Zero is drawn as a single digit. Negative values draw nothing.
        if (value == 0) {
            digits.drawFrame(useAltFont == 0 ? 26 : 0, 0, x - 5, y, false);
            return;
        }
        // digits are drawn right to left
        for (; value > 0; value /= 10) {
            x -= 5;
            digits.drawFrame(value % 10 + (useAltFont == 0 ? 26 : 0), 0, x, y, false);
        }
    }

    public static final void drawCenteredText(int x, int y, String text, boolean condensed) {
        // The text is measured first, then drawn shifted left by half its width.
        drawText(x - (drawText(0, y, text, true, false, condensed) >> 1), y, text, false, false, condensed);
    }

    /**
     * Draws text with the sprite font, or only measures it when measureOnly is set.
     * Returns the width when measuring, otherwise 0.
     */
    public static final int drawText(int x, int y, String text, boolean measureOnly, boolean alternate, boolean condensed) {
        int cursorX = x;
        // Only the low byte of each character is used. Upper and lower case accented pairs share
        // one glyph.
        String upper = text.toUpperCase();
        // This overwrites the shared activeSprites, so code that uses it afterwards must set it
        // again; hitTest does.
        activeSprites = font;
        if (upper != null && !upper.equals("")) {
            if (!measureOnly) {
                SpriteBank.graphics = graphics;
            }
            for (int index = 0; index < upper.length(); index++) {
                int glyph;
                if ((glyph = upper.charAt(index) & 0xff) == 32) {
                    cursorX += 4;
                } else {
                    // map the character code to its glyph frame
                    if (glyph >= 65 && glyph <= 90) {
                        glyph -= 65;
                    } else if (glyph >= 48 && glyph <= 57) {
                        glyph = 26 + glyph - 48;
                    } else if (glyph >= 38 && glyph <= 47) {
                        glyph = 43 + glyph - 38;
                    } else if (glyph == 36) {
                        glyph = 42;
                    } else if (glyph == 35) {
                        glyph = 41;
                    } else if (glyph == 33) {
                        glyph = 40;
                    } else if (glyph == 64) {
                        glyph = 39;
                    } else if (glyph == 63) {
                        glyph = 38;
                    } else if (glyph == 61) {
                        glyph = 37;
                    } else if (glyph == 58) {
                        glyph = 36;
                    } else if (glyph == 169) {
                        glyph = 53;
                    } else if (glyph == 161) {
                        glyph = 54;
                    } else if (glyph == 191) {
                        glyph = 55;
                    } else if (glyph != 196 && glyph != 228) {
                        if (glyph != 193 && glyph != 225) {
                            if (glyph != 192 && glyph != 224) {
                                if (glyph != 194 && glyph != 226) {
                                    if (glyph != 197 && glyph != 229) {
                                        if (glyph == 223) {
                                            glyph = 61;
                                        } else if (glyph != 231 && glyph != 199) {
                                            if (glyph != 201 && glyph != 233) {
                                                if (glyph != 200 && glyph != 232) {
                                                    if (glyph != 202 && glyph != 234) {
                                                        if (glyph != 204 && glyph != 236) {
                                                            if (glyph != 206 && glyph != 238) {
                                                                if (glyph != 205 && glyph != 237) {
                                                                    if (glyph != 209 && glyph != 241) {
                                                                        if (glyph != 214 && glyph != 246) {
                                                                            if (glyph != 211 && glyph != 243) {
                                                                                if (glyph != 210 && glyph != 242) {
                                                                                    if (glyph != 212 && glyph != 244) {
                                                                                        if (glyph != 213 && glyph != 245) {
                                                                                            if (glyph != 220 && glyph != 252) {
                                                                                                if (glyph != 218 && glyph != 250) {
                                                                                                if (glyph != 217 && glyph != 249) {
                                                                                                if (glyph == 219 || glyph == 251) {
                                                                                                glyph = 78;
                                                                                                }
                                                                                                } else {
                                                                                                glyph = 77;
                                                                                                }
                                                                                                } else {
                                                                                                glyph = 76;
                                                                                                }
                                                                                            } else {
                                                                                                glyph = 75;
                                                                                            }
                                                                                        } else {
                                                                                            glyph = 74;
                                                                                        }
                                                                                    } else {
                                                                                        glyph = 73;
                                                                                    }
                                                                                } else {
                                                                                    glyph = 72;
                                                                                }
                                                                            } else {
                                                                                glyph = 71;
                                                                            }
                                                                        } else {
                                                                            glyph = 70;
                                                                        }
                                                                    } else {
                                                                        glyph = 69;
                                                                    }
                                                                } else {
                                                                    glyph = 68;
                                                                }
                                                            } else {
                                                                glyph = 67;
                                                            }
                                                        } else {
                                                            glyph = 66;
                                                        }
                                                    } else {
                                                        glyph = 65;
                                                    }
                                                } else {
                                                    glyph = 64;
                                                }
                                            } else {
                                                glyph = 63;
                                            }
                                        } else {
                                            glyph = 62;
                                        }
                                    } else {
                                        glyph = 60;
                                    }
                                } else {
                                    glyph = 59;
                                }
                            } else {
                                glyph = 58;
                            }
                        } else {
                            glyph = 57;
                        }
                    } else {
                        glyph = 56;
                    }
                    activeSprites.selectFrame(glyph, 0);
                    activeSprites.updateSize();
                    if (!measureOnly) {
                        activeSprites.draw(cursorX, y, alternate, true);
                    }
                    cursorX += activeSprites.width;
                    // Condensed text overlaps glyphs by one pixel, and the measured width adds 2
                    // back.
                    if (condensed) {
                        cursorX--;
                    }
                }
            }
        }
        if (measureOnly) {
            return cursorX - x + (condensed ? 2 : 0);
        }
        return 0;
    }

    /**
     * With commit false, only levelPassed is computed; nothing is stored and no screen is chosen.
     */
    public static final void evaluateResult(boolean commit) {
        int resultIndex = 3;
        int slot = levelSlot(currentLevel);
        byte difficulty = settings[2];
        int best = levelBestScore(currentLevel);
        if (commit && score > best) {
            // Clamping happens only when the score is stored. 65535 is the largest value that fits
            // in two bytes.
            if (score < 0) {
                score = 0;
            }
            if (score > 65535) {
                score = 65535;
            }
            // best score stored as two big-endian bytes per level
            bestScores[slot * 2] = (byte) ((score & 0xff00) >> 8);
            bestScores[slot * 2 + 1] = (byte) (score & 0xff);
        }
        // When flag 10 is set, passing means beating the stored best, and screens -4 and -5 are
        // used instead of resultScreens.
        if (flags[10]) {
            if (commit) {
                nextScreen = -5;
            }
            levelPassed = 0;
            if (score > best) {
                levelPassed = 1;
                if (commit) {
                    nextScreen = -4;
                }
            }
            if (commit) {
                flags[16] = false;
                saveProgress(true);
            }
            return;
        }
        if (!flags[16] && !meetsRequirement(earnedRank, targetScores[difficulty])) {
            levelPassed = 0;
        } else {
            if (commit) {
                resultIndex = 1;
                // Each difficulty owns 18 consecutive progress entries. Bit 0 marks the level as
                // passed.
                levelProgress[slot + difficulty * 18] |= 1;
            }
            levelPassed = 1;
        }
        if (commit) {
            flags[16] = false;
            saveProgress(true);
            nextScreen = resultScreens[resultIndex];
        }
    }
}
