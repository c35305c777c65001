import java.io.InputStream;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields shared by the static methods. cameraX, cameraY, playerX,
 * playerY and groundY are shifted right by 8 to get pixels, and map tiles are 10 pixels square.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte[] byteTable;
    /**
     * Indices used here: 2 flips the transition offset, 20 loops the animation, 21 marks it held
     * on one frame, 22 forces a restart, 23 blinks the player, 24 shakes it, 25 selects the trick
     * multiplier over a fixed 10, and 30 marks an open trick sequence.
     */
    public static boolean[] flags = new boolean[56];
    public static Graphics screenGraphics;
    public static int tick = 0;
    public static long frameCount;
    public static int overlayState = -1;
    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static boolean bonusZone;
    public static int viewOffsetX;
    public static int viewOffsetY;
    public static SpriteBank hudSprite;
    public static int fontStyle = 0;
    public static Image titleImage;
    public static Image backgroundImage;
    public static Image overlayImage;
    public static byte[] slotValues = new byte[19];
    public static boolean[] slotFlags = new boolean[19];
    public static int popupState = -1;
    public static RecordStore recordStore = null;
    public static int gameMode = 0;
    public static boolean pauseRequested = false;
    public static SpriteBank effectSprite;
    public static Image hudBackground;
    public static byte[] resourceData;
    public static Image mapBuffer;
    public static Graphics mapGraphics;
    public static int lastScrollX;
    public static int lastScrollY;
    public static int lastTileX = -1;
    public static int lastTileY = -1;
    public static Image[] tilesets;
    public static byte[] transparentTiles;
    public static byte backgroundTileset;
    public static int skyColor;
    public static byte[] blockWidths;
    public static byte[] blockHeights;
    public static byte[][] blockTiles;
    public static byte[][] blockCollision;
    public static byte[] backBlockWidths;
    public static byte[] backBlockHeights;
    public static byte[][] backBlockTiles;
    public static byte[][] backBlockExtra;
    public static short collisionEntry;
    public static short[] collisionTable;
    public static byte[] segmentBlocks;
    public static byte[] backSegmentBlocks;
    public static byte[] columnSegments;
    public static byte[] backColumnSegments;
    public static short[] segmentY;
    public static short[] segmentX;
    public static short[] backSegmentY;
    public static short[] backSegmentX;
    public static int mapLength;
    public static int[] probeHeights;
    public static int aheadHeight = -1;
    public static byte frontSurface = -1;
    public static byte backSurface = -1;
    public static int currentBlock;
    public static int currentSegment;
    public static int currentBackBlock;
    public static int currentBackSegment;
    public static byte[][] levelData;
    public static short[] objectFlags;
    public static short[] objectValues;
    public static byte[] touchedObjects;
    public static byte touchedCount;
    public static boolean scrollTransition;
    public static byte transitionOffsetX;
    public static byte transitionHeight;
    public static SpriteBank playerSprite;
    public static SpriteBank shadowSprite;
    public static byte animation;
    public static int animFrame;
    public static int fixedFrame;
    public static Actor player;
    public static Actor companion;
    public static int playerX;
    public static int playerY;
    public static int groundY;
    public static byte playerState;
    public static int playerLane;
    public static int stage;
    public static int targetLane;
    public static int stepCounter;
    public static final byte[] laneOffsets;
    public static final byte[] laneIndex;
    public static int playerMode;
    public static byte[] playerHitbox;
    public static int[] spawnSlots;
    public static Actor[][] actorPairs;
    public static int trickChain;
    public static int previousHealth;
    public static int airHeight;
    public static byte pendingTrick;
    public static byte[] trickQueue;
    public static int score;
    public static int shownScore;
    public static int trickPoints;
    public static byte multiplier;
    public static int bonusPoints;
    public static int countedBonus;
    public static byte shownTrickCount;
    public static int[] stats;
    public static int popupTimer;
    public static byte[][] pointTables;
    public static int trickLimit;
    public static int lastColumn;
    public static int[] comboBonus;
    public static byte[] trickValues;
    public static byte clearDelay;
    public static int[] comboInfo;
    public static int messageId;
    public static int shownMessage;
    public static int lastTrickValue;
    public static long lastEventTime;
    public static byte landingState;
    public static byte[] slotKinds;
    public static byte[] slotStates;
    public static Stack trickStack;
    public static boolean practiceMode;

    /**
     * Scans the block's first column (side 0) or last column (any other side) from the top. It
     * returns row * 10 for the first cell whose collision entry has shape 8, else 0, so a match on
     * row 0 also yields 0. It leaves collisionEntry at the last entry examined.
     */
    public static final int scanBlockEdge(int block, byte side) {
        byte width = blockWidths[block];
        byte height = blockHeights[block];
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++) {
            byte cell;
            if ((cell = blockCollision[block][column + row * width]) != -1) {
                // Each collision cell owns four table entries. Side is added to the offset and k
                // steps by 2, so side 0 reads entries 0 and 2 and side 1 reads entries 1 and 3.
                int base = (cell & 0xff) * 4 + side;
                for (int k = 0; k < 4; k += 2) {
                    collisionEntry = collisionTable[base + k];
                    if (collisionField(1) == 8) {
                        return row * 10;
                    }
                }
            }
        }
        return 0;
    }

    // layer 1: front tiles, 4: collision, anything else: back tiles
    public static final byte tileAt(int x, int y, int layer) {
        int front;
        int dy;
        int dx;
        byte width;
        byte height;
        // Layers 1 and 4 both have a bit of mask 5 set, so they read the front block. Callers mask
        // the byte with 0xff, so -1 arrives as 255 (sky fill in drawTile) and -2 as 254.
        if ((front = (layer & 5) != 0 ? 1 : 0) != 0) {
            if (currentSegment == -1) {
                return -1;
            }
            dy = y - segmentY[currentSegment];
            dx = x - segmentX[currentSegment];
            width = blockWidths[currentBlock];
            height = blockHeights[currentBlock];
        } else {
            if (currentBackSegment == -1) {
                return -1;
            }
            dy = y - backSegmentY[currentBackSegment];
            dx = x - backSegmentX[currentBackSegment];
            width = backBlockWidths[currentBackBlock];
            height = backBlockHeights[currentBackBlock];
        }
        if (dy < 0) {
            return -1;
        }
        // Both offsets are in pixels, 10 per tile.
        int col = dx / 10;
        int row = dy / 10;
        // Below the front block the collision layer returns the last entry of collisionTable. The
        // tile layer returns -2.
        if (front != 0 && row >= height) {
            if (layer == 4) {
                return (byte) (collisionTable.length / 4 - 1);
            }
            return -2;
        }
        if (row < height && col < width) {
            int index = col + row * width;
            if (layer == 1) {
                return blockTiles[currentBlock][index];
            }
            if (layer == 4) {
                return blockCollision[currentBlock][index];
            }
            return backBlockTiles[currentBackBlock][index];
        }
        return -1;
    }

    /**
     * Results are cached per 10-pixel column. Anything that changes the column tables must reset
     * lastColumn, or a stale block stays selected.
     */
    public static final void selectColumn(int x) {
        int column;
        if ((column = x / 10) == lastColumn) {
            return;
        }
        lastColumn = column;
        // Masking with 0xff lets segment numbers run from 0 to 255 in a signed byte table.
        currentSegment = columnSegments[column] & 0xff;
        currentBlock = segmentBlocks[currentSegment];
        currentBackSegment = backColumnSegments[column] & 0xff;
        currentBackBlock = backSegmentBlocks[currentBackSegment];
    }

    /**
     * Only the player's lane and the target lane are probed; the other four probe slots are set to
     * -1.
     */
    public static final void updateSurfaces() {
        int x = playerX;
        updateLane();
        byte lane = laneIndex[playerLane];
        for (int i = 0; i < 6; i++) {
            if (i != lane && i != laneIndex[targetLane]) {
                probeHeights[i] = -1;
            } else {
                probeHeights[i] = probeHeight(x, laneOffsets[i]);
                if (i == lane) {
                    if (probeHeights[i] == -1) {
                        frontSurface = 0;
                    } else {
                        // collisionField reads the shared collisionEntry, so this takes whatever
                        // the probe just before left there.
                        frontSurface = collisionField(3);
                    }
                } else if (i == laneIndex[targetLane]) {
                    if (probeHeights[i] == -1) {
                        backSurface = 0;
                    } else {
                        backSurface = collisionField(3);
                    }
                }
            }
        }
        // Lanes 0 and 1 look ahead on slot 3, lane 2 on slot 4, and lane 3 or higher on slot 5.
        int aheadLane = 3;
        if (lane >= 3) {
            aheadLane = 5;
        } else if (lane >= 2) {
            aheadLane = 4;
        }
        // 30720 is 120 pixels ahead in the 8-bit fixed point used for playerX.
        aheadHeight = probeHeight(x + 30720, laneOffsets[aheadLane]);
        if (practiceMode) {
            return;
        }
        // Outside practice mode, a missing or lower surface ahead is replaced by the ahead lane's
        // height at the current x.
        if (aheadHeight == -1 || aheadHeight < probeHeights[lane]) {
            aheadHeight = probeHeight(x, laneOffsets[aheadLane]);
        }
    }

    // Bit fields of the current collision entry: 3 = surface type, 1 = shape, 2 = height
    public static final byte collisionField(int field) {
        // For example, entry 0x1C85 gives surface 7, shape 2 and height 5. Bits 14 and 15 are
        // ignored.
        if (3 == field) {
            return (byte) ((collisionEntry & 0x3c00) >> 10);
        }
        if (1 == field) {
            return (byte) ((collisionEntry & 0x3c0) >> 6);
        }
        if (2 == field) {
            return (byte) (collisionEntry & 0x3f);
        }
        // Any other field number yields 0.
        return 0;
    }

    /**
     * Tilesets hold 12 tiles per row. The whole image is drawn offset under a 10x10 clip, so only
     * the chosen tile shows. The clip is left on that cell.
     */
    public static final void drawTile(int tileset, int tile, int x, int y) {
        mapGraphics.setClip(x, y, 10, 10);
        // 254 and 255 are not tileset indices: they fill the cell with a fixed colour or with
        // skyColor.
        if (tile == 254) {
            mapGraphics.setColor(6315353);
            mapGraphics.fillRect(x, y, 10, 10);
            return;
        }
        if (tile == 255) {
            mapGraphics.setColor(skyColor);
            mapGraphics.fillRect(x, y, 10, 10);
            return;
        }
        // Tile 25 sits in column 1, row 2, so the image is drawn at x - 10, y - 20.
        int sourceX = x - tile % 12 * 10;
        int sourceY = y - tile / 12 * 10;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        mapGraphics.drawImage(tilesets[tileset], sourceX, sourceY, 20);
    }

    /**
     * Bounds are in tiles, right and bottom exclusive. The map buffer holds 14 by 12 tiles and
     * wraps, so each tile lands at its column modulo 14 and its row modulo 12.
     */
    public static final void drawTiles(int left, int top, int right, int bottom) {
        // An empty range draws nothing, and objects are not redrawn.
        if (left != right && top != bottom) {
            for (int col = left; col < right; col++) {
                int px;
                selectColumn(px = col * 10);
                for (int row = top; row < bottom; row++) {
                    int py = row * 10;
                    int bufferCol = col % 14;
                    int bufferRow = row % 12;
                    int front = tileAt(px, py, 1) & 0xff;
                    int back = tileAt(px, py, 2) & 0xff;
                    if (front != 255) {
                        // transparentTiles holds one bit per front tile, high bit first. Tile 10
                        // is bit 0x20 of byte 1. A set bit paints the back tile first so it shows
                        // through.
                        if (front != 254 && (transparentTiles[front / 8] & 1 << 7 - front % 8) != 0) {
                            drawTile(backgroundTileset, back, bufferCol * 10, bufferRow * 10);
                        }
                        drawTile(0, front, bufferCol * 10, bufferRow * 10);
                    } else {
                        drawTile(backgroundTileset, back, bufferCol * 10, bufferRow * 10);
                    }
                }
            }
            redrawObjects(left * 10, top * 10, right * 10, bottom * 10);
            drawObjectsIn(left * 10, top * 10, right * 10, bottom * 10);
            return;
        }
    }

    // Redraws only the tile strips that scrolled into view
    public static final void scrollTo(int fixedX, int fixedY) {
        // Input is fixed point with 8 fractional bits. For example, 15360 is pixel 60 and tile 6.
        int x = fixedX >> 8;
        int y = fixedY >> 8;
        int tileX = x / 10;
        int tileY = y / 10;
        int oldTileX = lastScrollX / 10;
        int oldTileY = lastScrollY / 10;
        // The buffer is refreshed only when the tile position changes, not on every pixel.
        if (tileX == lastTileX && tileY == lastTileY) {
            return;
        }
        // lastTileX and lastTileY both at -1 force a full 14 by 12 redraw. Set both to force one.
        if (lastTileX == -1 && lastTileY == -1) {
            drawTiles(tileX, tileY, tileX + 14, tileY + 12);
        } else {
            // min and max order the old and new tile positions, so the strips below work in either
            // scroll direction.
            int minX = x >= lastScrollX ? oldTileX : tileX;
            int minY = y >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart;
            int colEnd = (colStart = lastScrollX < x ? minX + 14 : minX) - minX + maxX;
            // When the tile column is unchanged the strip is empty. A pixel move widens it by one
            // column toward the motion.
            if (colStart == colEnd) {
                if (x > lastScrollX) {
                    colStart--;
                } else if (x < lastScrollX) {
                    colEnd++;
                }
            }
            int rowStart;
            int rowBase = rowStart = lastScrollY <= y ? maxY : minY;
            // Newly exposed columns are drawn over the full height of the new view. Scrolling
            // right from tile 5 to 6 draws column 19, buffer column 5.
            drawTiles(colStart, rowStart, colEnd, rowBase + 12);
            // Newly exposed rows are drawn only across columns already on screen; the first strip
            // covered the rest.
            int stripLeft = maxX;
            int stripRight = minX + 14;
            int stripTop = lastScrollY < y ? minY + 12 : minY;
            int stripBottom = lastScrollY < y ? maxY + 12 : maxY;
            if (stripTop == stripBottom) {
                if (y > lastScrollY) {
                    stripTop--;
                } else if (y < lastScrollY) {
                    stripBottom++;
                }
            }
            drawTiles(stripLeft, stripTop, stripRight, stripBottom);
        }
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = x;
        lastScrollY = y;
    }

    public static final void blitMap(int x, int y, int sourceX, int sourceY, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawImage(mapBuffer, x - sourceX, y - sourceY, 20);
    }

    // The map buffer wraps around, so it is drawn in four pieces
    public static final void drawMap() {
        // The 140 by 120 buffer wraps. Camera pixel 150 gives sourceX 10, so 130 columns come from
        // the right part and 10 from the left.
        int sourceX = (cameraX >> 8) % 140;
        int sourceY = (cameraY >> 8) % 120;
        int leftWidth = 140 - sourceX;
        int rightWidth = 140 - leftWidth;
        int topHeight = 120 - sourceY;
        int bottomHeight = 120 - topHeight;
        // viewOffsetX is halved here while viewOffsetY is used as is.
        int x = viewOffsetX >> 1;
        int y = viewOffsetY;
        // During a transition, flags[2] shifts the map left. Otherwise it moves right and down,
        // with a black band filling the gap above.
        if (scrollTransition) {
            if (transitionHeight > 0) {
                screenGraphics.setColor(0);
                screenGraphics.setClip(0, y, 128, transitionHeight);
                screenGraphics.fillRect(0, y, 128, transitionHeight);
            }
            if (flags[2]) {
                x -= transitionOffsetX;
            } else {
                x += transitionOffsetX;
                y += transitionHeight;
            }
        }
        // When sourceX or sourceY is 0, two of the four pieces get zero size and draw nothing.
        blitMap(x, y, sourceX, sourceY, leftWidth, topHeight);
        blitMap(x, y + topHeight, sourceX, 0, leftWidth, bottomHeight);
        blitMap(x + leftWidth, y, 0, sourceY, rightWidth, topHeight);
        blitMap(x + leftWidth, y + topHeight, 0, 0, rightWidth, bottomHeight);
    }

    /**
     * Boxes hold left, top, right and bottom offsets from the given position.
     */
    public static final boolean intersects(byte[] boxA, int ax, int ay, byte[] boxB, int bx, int by) {
        int leftA = ax + boxA[0];
        int rightA = ax + boxA[2];
        int leftB = bx + boxB[0];
        int rightB = bx + boxB[2];
        int right;
        // Edges that only touch count as overlapping, because the tests use < rather than <=.
        if ((right = rightA < rightB ? rightA : rightB) < (leftA > leftB ? leftA : leftB)) {
            return false;
        }
        int topA = ay + boxA[1];
        int bottomA = ay + boxA[3];
        int topB = by + boxB[1];
        int bottomB = by + boxB[3];
        int bottom;
        if ((bottom = bottomA < bottomB ? bottomA : bottomB) < (topA > topB ? topA : topB)) {
            return false;
        }
        return true;
    }

    /**
     * Reads the named resource into a new buffer of the given size and points SpriteBank at it
     * from position 0.
     */
    public static final void loadResource(String name, int size) {
        // The old buffer is released and collected before the new one is allocated, so both are
        // never held at once.
        resourceData = null;
        System.gc();
        resourceData = new byte[size];
        try {
            InputStream resourceAsStream;
            (resourceAsStream = name.getClass().getResourceAsStream(name)).read(resourceData);
            resourceAsStream.close();
            System.gc();
        } catch (Exception ex) {}
        SpriteBank.readPos = 0;
        SpriteBank.data = resourceData;
    }

    /**
     * Health itself is not changed here. A gain is ignored while health is nonzero in state 2 or
     * 3. Deltas other than 1 and -1 only record previousHealth.
     */
    public static final void changeHealth(int delta) {
        if (delta == 1 && player.health != 0 && (playerState == 3 || playerState == 2)) {
            return;
        }
        previousHealth = player.health;
        if (delta == -1 && player.health > 0) {
            if (!practiceMode) {
                // Practice mode skips the hit animation but still raises the event and respawns.
                setAnimation(29, false, false, false, 0);
            }
            raiseEvent(16384);
            // previousHealth was just copied from a positive health, so a hit always respawns
            // here.
            if (previousHealth > 0) {
                respawn(0);
                return;
            }
        } else if (delta == 1) {
            raiseEvent(8192);
        }
    }

    public static final void playAnimation(int anim) {
        setAnimation(anim, true, false, false, 0);
    }

    /**
     * A looping or one-shot animation starts from frame 0. With animated false, a single fixed
     * frame is held, marked by animFrame -1 and flags[21]. flags[22] is stored on both paths.
     */
    public static final void setAnimation(int anim, boolean animated, boolean loop, boolean restart, int frame) {
        flags[22] = restart;
        if (animated) {
            flags[20] = loop;
            // Asking again for the running animation keeps its current frame unless restart is
            // set, though the loop flag is still updated.
            if (animation == anim && !flags[22]) {
                return;
            }
            animation = (byte) anim;
            animFrame = 0;
            flags[20] = loop;
            flags[21] = false;
            fixedFrame = 0;
            return;
        }
        animation = (byte) anim;
        animFrame = -1;
        flags[20] = false;
        flags[21] = true;
        // The frame is narrowed to a byte, so it must lie in -128..127.
        fixedFrame = (byte) frame;
    }

    /**
     * pointTables, stats (at least 7 entries), comboInfo and trickStack must exist before the
     * first call, because this reads or writes them.
     */
    public static final void resetPlayer(boolean firstTime) {
        if (firstTime) {
            // The hitbox is 10 pixels wide, spanning 5 to 3 pixels above the anchor.
            playerHitbox = new byte[4];
            playerHitbox[0] = -5;
            playerHitbox[1] = -5;
            playerHitbox[2] = 5;
            playerHitbox[3] = -3;
            trickQueue = new byte[32];
            clearTricks();
            slotKinds = new byte[13];
            slotStates = new byte[13];
            registerSlot(1, 34, 0);
            registerSlot(9, 2, 0);
            registerSlot(3, 36, 31);
            registerSlot(4, 36, 32);
            registerSlot(5, 40, 35);
            registerSlot(6, 36, 38);
            registerSlot(7, 36, 39);
            registerSlot(8, 36, 39);
            registerSlot(10, 36, 40);
            registerSlot(11, 36, 41);
            registerSlot(12, 36, 42);
            player = new Actor();
            companion = new Actor();
            flags[19] = true;
            actorPairs = new Actor[3][];
            spawnSlots = new int[8];
            for (int i = 0; i < 3; i++) {
                actorPairs[i] = new Actor[2];
                actorPairs[i][0] = new Actor();
                actorPairs[i][1] = new Actor();
            }
            trickValues = pointTables[3];
        }
        player.reset(15360, 0, 0, false);
        // 15360 is pixel 60.
        playerX = 15360;
        playerLane = 6;
        stage = 3;
        playerMode = 32;
        pendingTrick = -1;
        stepCounter = 0;
        setTargetLane(0);
        flags[24] = false;
        scrollTransition = false;
        trickPoints = 0;
        score = 0;
        shownScore = -1;
        trickPoints = 0;
        countedBonus = 0;
        bonusPoints = 0;
        clearDelay = -1;
        lastEventTime = -1L;
        messageId = -1;
        popupTimer = -1;
        for (int i = 0; i < 7; i++) {
            stats[i] = 0;
        }
        // stats[6] starts at 10, unlike the other counters.
        stats[6] = 10;
        flags[34] = false;
    }

    public static final void drawPlayer() {
        int frame = (int) frameCount;
        // blink while flag 23 is set
        if (flags[23] && frame % 4 == 0) {
            // This early return also skips the frame advance below, so the animation pauses on
            // blink frames.
            return;
        }
        int screenX = playerX - cameraX >> 8;
        int shadowY = groundY - cameraY >> 8;
        int shadowFrame = 2;
        // Shadow frame 0 is on the ground, 1 up to air height 48, and 2 higher. States 2 and 3 add
        // 3 or 6 in target lane 0.
        if (groundY > 0) {
            if (airHeight == 0) {
                shadowFrame = 0;
            } else if (airHeight <= 48) {
                shadowFrame = 1;
            }
            if (playerMode == 128) {
                shadowFrame = 2;
            } else {
                updateStance();
                if (targetLane == 0) {
                    if (playerState == 2) {
                        shadowFrame += 3;
                    }
                    if (playerState == 3) {
                        shadowFrame += 6;
                    }
                }
            }
            // In mode 1 below the ground line, the shadow follows the player instead.
            if (playerMode == 1 && playerY > groundY) {
                shadowY = (playerY - cameraY >> 8) + 1;
                shadowFrame = 0;
            }
            shadowSprite.drawFrame(shadowFrame, 0, screenX, shadowY);
        }
        int screenY = playerY - cameraY >> 8;
        playerSprite.selectAnimation(animation);
        int shownFrame;
        if (animFrame == -1) {
            shownFrame = fixedFrame;
        } else if ((shownFrame = playerSprite.frameAt(animFrame)) == -1) {
            if (flags[20]) {
                animFrame = 0;
                shownFrame = 0;
            } else {
                flags[21] = true;
                shownFrame = playerSprite.frameAt(animFrame - 1);
            }
        } else {
            animFrame++;
        }
        if (flags[24]) {
            // Shift binds looser than subtraction, so the sprite alternates +2 and 0 pixels.
            screenX += 1 - frame % 2 << 1;
        }
        playerSprite.drawFrame(animation, shownFrame, screenX, screenY);
        // The popup sits 48 pixels above the player, never above viewOffsetY. Its text appears
        // only in the last 9 ticks of the timer.
        if (popupTimer >= 0) {
            int popupY;
            if ((popupY = screenY - 48) < viewOffsetY) {
                popupY = viewOffsetY;
            }
            if (popupTimer < 9) {
                fontStyle = 0;
                drawText(screenX - 16, popupY, text(240), false, true, false);
            }
            popupTimer--;
        }
        playerSprite.applyFrame(animation, shownFrame);
    }

    public static final void drawHudBackground(int x, int y, int width, int height) {
        screenGraphics.setClip(x, y, width, height);
        screenGraphics.drawImage(hudBackground, 0, 0, 0);
    }

    public static final void updateHud() {
        scoreTricks();
        // When clearDelay runs out, shownTrickCount becomes 127 so drawTrickName refreshes.
        if (clearDelay >= 0) {
            clearDelay--;
            if (clearDelay == -1) {
                shownTrickCount = 127;
            }
        }
        // The score is redrawn only when it changed or a popup may have covered it.
        if (popupState != -1 || shownScore != score) {
            drawHudBackground(63, 0, 60, 12);
            shownScore = score;
            fontStyle = 2;
            drawNumber(123, 1, score);
        }
        drawHudBackground(73, 12, 50, 10);
        if (trickPoints > 0) {
            SpriteBank.target = screenGraphics;
            hudSprite.drawClipped(10, 0, 98, 12, false);
            fontStyle = 0;
            drawNumber(123, 12, trickPoints);
        }
        int comboStart;
        // comboInfo[0] holds the tick the combo was shown, or -1. The label is drawn only on that
        // tick, and after 128 ticks it is cleared.
        if ((comboStart = comboInfo[0]) != -1) {
            int elapsed = tick - comboStart;
            // In practice mode or mode 128 the start tick is renewed every tick, so the combo
            // never expires.
            int keepCombo = !practiceMode && playerMode != 128 ? 0 : 1;
            if (elapsed > 128 && keepCombo == 0) {
                comboInfo[0] = -1;
                drawHudBackground(4, 2, 80, 10);
                return;
            }
            if (elapsed == 0) {
                drawHudBackground(4, 2, 80, 10);
                int combo;
                if ((combo = comboInfo[1] - 2 + 2) >= 2) {
                    String label = "Combo x";
                    fontStyle = 0;
                    int labelWidth = drawText(4, 2, label, true, false, false);
                    drawText(4, 2, label, false, false, false);
                    int digits = combo >= 10 ? 2 : 1;
                    fontStyle = 2;
                    // The number's x adds a 2-pixel gap and 5 pixels per digit. A 40-pixel label
                    // and combo 12 give 4 + 40 + 2 + 10 = 56.
                    drawNumber(4 + labelWidth + 2 + 5 * digits, 0, combo);
                    return;
                }
            } else if (keepCombo != 0) {
                comboInfo[0] = tick;
                return;
            }
        } else if (gameMode == 3 && overlayState == -1 && popupState == -1) {
            // Message 231 is shown when no other message is set.
            if (messageId == -1) {
                shownMessage = -1;
                messageId = 231;
            }
            if (messageId != shownMessage) {
                drawHudBackground(4, 2, 80, 10);
                if (messageId != -1) {
                    fontStyle = 0;
                    drawText(4, 2, text(messageId), false, false, false);
                }
                shownMessage = messageId;
            }
        }
    }

    public static final void cancelTricks() {
        clearTricks();
        trickPoints = 0;
        resetTrickState();
        landingState = 0;
    }

    /**
     * Stats counting stops at the first empty queue slot.
     */
    public static final void landTricks() {
        byte trick;
        for (int i = 0; i < 32 && (trick = trickQueue[i]) != -1; i++) {
            if (trick >= 0 && trick <= 10) {
                stats[0]++;
            }
            if (trick == 11) {
                stats[4]++;
            }
            if (trick >= 13 && trick <= 18) {
                stats[1]++;
            }
        }
        // Under 50 points gives 236, under 150 gives 235, under 500 gives 234, under 1000 gives
        // 233, and anything higher gives 232.
        messageId = 232;
        if (trickPoints < 50) {
            messageId = 236;
        } else if (trickPoints < 150) {
            messageId = 235;
        } else if (trickPoints < 500) {
            messageId = 234;
        } else if (trickPoints < 1000) {
            messageId = 233;
        }
        score += trickPoints;
        // The score is capped at 65535.
        if (score > 65535) {
            score = 65535;
        }
        clearDelay = -1;
        // 13 ticks of clearDelay keep the trick name on screen after a scoring landing.
        if (trickPoints > 0) {
            clearDelay = 13;
        }
        clearTricks();
        trickPoints = 0;
        for (int i = 0; i < touchedCount; i++) {
            // Touched objects with neither flag bit 0 nor bit 3 count toward stats[5].
            if ((objectFlags[touchedObjects[i]] & 9) == 0) {
                stats[5]++;
            }
        }
        touchedCount = 0;
        landingState = 0;
        bonusPoints = 0;
        countedBonus = 0;
    }

    /**
     * Runs from updateHud every call, scoring the last queued trick.
     */
    public static final void scoreTricks() {
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if (trickQueue[i] != -1) {
                count++;
            }
        }
        if (count > 0) {
            byte last;
            if ((last = trickQueue[count - 1]) <= 12) {
                // A trick is scored only while shownTrickCount differs from the queue length. Only
                // drawTrickName sets them equal, so it must run between calls or the trick is
                // added again.
                if (shownTrickCount != count) {
                    lastTrickValue = trickValues[last];
                    // Between pixels 312 and 1291 in a bonus zone, tricks other than 11 use a
                    // factor of 10 instead of multiplier.
                    trickPoints += lastTrickValue * (last != 11 && bonusZone && playerX > 79872 && playerX < 330496 ? (byte) 10 : multiplier);
                }
            } else if (last < 19) {
                // This branch and the two below have no shownTrickCount check, so they add points
                // on every call while the last trick stays in range.
                if (playerMode == 128) {
                    byte previous;
                    // A first chain link lifts the previous trick to the full factor: it already
                    // earned one times its value, so it adds multiplier - 1 or 9 more.
                    if (trickChain == 1 && count >= 2 && (previous = trickQueue[count - 2]) >= 1 && previous < 11) {
                        if (flags[25]) {
                            trickPoints += trickValues[previous] * (multiplier - 1);
                        } else {
                            trickPoints += trickValues[previous] * 9;
                        }
                    }
                    if (trickChain > 1) {
                        byte value = trickValues[last];
                        int points;
                        if (flags[25]) {
                            points = value * multiplier;
                        } else {
                            points = value * 10;
                        }
                        trickPoints += points;
                    }
                }
            } else if (playerMode == 1024 || playerMode == 2048) {
                trickPoints += trickValues[last];
            }
            if (last == 12 && animFrame > 2) {
                trickPoints += 1 * multiplier;
            }
        }
        int gained;
        // Only increases of bonusPoints are added.
        if (countedBonus != bonusPoints && (gained = bonusPoints - countedBonus) > 0) {
            trickPoints += gained;
            countedBonus = bonusPoints;
        }
    }

    public static final void clearTricks() {
        for (int i = 0; i < 32; i++) {
            trickQueue[i] = -1;
        }
        // 127 never equals a queue length (at most 32), which forces the next redraw.
        shownTrickCount = 127;
        flags[30] = false;
        while (!trickStack.empty()) {
            trickStack.pop();
        }
    }

    /**
     * scored counts queued tricks other than 0 and 11. A full queue of 32 ignores the new trick.
     */
    public static final void addTrick(int trick) {
        int scored = 0;
        int slot;
        for (slot = 0; slot < 32 && trickQueue[slot] != -1; slot++) {
            if (trickQueue[slot] != 11 && trickQueue[slot] != 0) {
                scored++;
            }
        }
        if (slot == 32) {
            return;
        }
        // The first trick of a new sequence resets points and the queue. Any pending bonus is kept
        // with countedBonus 0, so scoreTricks adds it back.
        if (!flags[30]) {
            messageId = -1;
            int bonus = 0;
            if (bonusPoints > 0) {
                bonus = bonusPoints;
            }
            trickPoints = 0;
            clearTricks();
            if (bonus != 0) {
                bonusPoints = bonus;
                countedBonus = 0;
            }
            clearDelay = -1;
            flags[30] = true;
        }
        trickQueue[slot] = (byte) trick;
        if (scored != 0 && trick != 11 && trick != 9 && trick != 10) {
            comboInfo[0] = tick;
            // Combo size includes the new trick: one earlier scored trick gives 2.
            comboInfo[1] = 2 + scored - 1;
            // The comboBonus index is capped at 3, so that table needs at least 4 entries.
            if (scored > 3) {
                scored = 3;
            }
            trickPoints += comboBonus[scored];
            if (scored == 1) {
                stats[3]++;
            }
        }
    }

    public static final void drawTrickName(int x, int y) {
        // With no open sequence and no delay pending, the area is cleared once, and
        // shownTrickCount 0 stops further clears.
        if (!flags[30] && shownTrickCount > 0 && clearDelay <= 0) {
            drawHudBackground(x, y, 80, 10);
            shownTrickCount = 0;
            return;
        }
        int count = 0;
        for (int i = 0; i < 32; i++) {
            if (trickQueue[i] != -1) {
                count++;
            }
        }
        if (count > 0 && shownTrickCount != count) {
            fontStyle = 0;
            drawHudBackground(x, y, 80, 10);
            // Trick names are text ids 366 plus the trick number.
            drawText(x, y, text(366 + trickQueue[count - 1]), false, false, true);
        }
        shownTrickCount = (byte) count;
    }
}
