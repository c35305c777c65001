/*
 * Runs a side-scrolling riding game on one MIDP Canvas, and keeps nearly all of its state in
 * static fields that the frame loop and the painter share. run loads the resources and then loops
 * once per frame. Each frame it turns key events into per-key phases, advances the current
 * gameState (menus, loading, or play physics through update), calls repaint and serviceRepaints so
 * that paint draws that state, and waits out frameDelayMs. paint also calls updateState, which
 * moves gameState to pendingState, with a square wipe unless menuTables[1] lists either state.
 * Level data is parsed at fixed byte offsets out of whichever resource loadResource last put in
 * resourceData, so each parsing call must follow the matching load. Positions of the rider, camera
 * and level objects are 8.8 fixed point unless named as pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The class is the screen, the runnable game loop and the listener for its two soft-key Commands
 * at once. run loops until gameState becomes 1, so it needs a thread of its own while the system
 * calls paint, the key methods and the notify methods.
 */
public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Play order of the 18 levels by id. Step 11 of loadNextStep builds it by following column 2
     * of levelTable from level 1. The level-select menu, selectNextLevel and drawLevelLabel index
     * it by position.
     */
    public static byte[] levelOrder;
    /**
     * Numbered switches shared across the game. As the code uses them: flags[0] means loading is
     * finished, flags[2] is a blink phase that is true for two frames out of every four, flags[10]
     * means the level was started from level select, flags[19] means the rider can crash,
     * flags[21] means the current animation has ended or holds a still frame, and flags[30] means
     * a trick run is in progress.
     */
    public static boolean[] flags = new boolean[56];
    /**
     * The Graphics of the current paint call. paint sets it first, and it is briefly swapped to
     * bufferGraphics while the credits page is drawn into the back buffer.
     */
    public static Graphics graphics;
    /**
     * Frames without input while the rider stands still in play. updateKeys counts them, and
     * renderScene shows a hint above 22. The value -1 means counting has just stopped, which makes
     * renderScene redraw the header.
     */
    public static int idleFrames = 0;
    /**
     * Game clock for motions, combos, pickups and key holds. It advances by 23 per frame only in
     * states 3 and 13, so every timed effect freezes in menus and pauses.
     */
    public static int gameTime = 0;
    /**
     * Frames since the current screen or phase began. paint increments it and updateState resets
     * it on most switches. Several screens and the result tally set it back to 0 to replay a
     * first-frame setup.
     */
    public static long frameCounter;
    /**
     * State to switch to, or -1 for none. updateState completes the switch after any wipe.
     */
    public static int pendingState = -1;
    /**
     * State that back in a menu or info screen returns to. buildMenuItems and the pause menu
     * overwrite it.
     */
    public static int returnState;
    /**
     * Menu to return to when a confirmation (menuCode 5) is answered with its second item or
     * backed out of; -1 when none is stored.
     */
    public static int returnMenuCode;
    /**
     * menuCode before the last select press. buildMenuItems compares against it to keep the cursor
     * when the same menu is rebuilt.
     */
    public static int previousMenuCode;
    /**
     * Seeded from the clock in loading step 0 and used only through randomRange.
     */
    public static Random random;
    /**
     * Top-left of the view in level coordinates, 8.8. The play view is 128 by 104 pixels below the
     * HUD.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * True on levels 10 to 12. It doubles speed and step limits, enables a tenfold trick zone, and
     * changes how the camera and slopes behave.
     */
    public static boolean bonusEnabled;
    /**
     * Horizontal screen offset of the play area, stored doubled because drawMap, drawStreaks and
     * the entry labels all use screenWidth / 2.
     */
    public static int screenWidth;
    /**
     * Screen y where the play area starts: 24 in play, with the HUD above it, and 12 or 0 in the
     * tip, snapshot and intro scenes.
     */
    public static int hudY;
    /**
     * Sprites for the HUD trick icon. When textMode is 2, drawNumber also takes its digits from
     * here.
     */
    public static SpriteBank cursorSprites;
    public static SpriteBank font;
    /**
     * Font variant picked by the colour passed to the colour-based drawText. drawNumber switches
     * to the cursorSprites digits when it is 2.
     */
    public static int textMode = 0;
    public static Image logo;
    public static Image menuBackground;
    public static Image dialogImage;
    /**
     * Per-cell x and y offsets for the rider in the state 13 intro, two bytes per animation cell:
     * cell n uses entries 2n and 2n + 1.
     */
    public static final byte[] spriteOffsets = {-55, 0, -53, 0, -51, 0, -49, 0, -47, 0, -45, 0, -43, 0, -41, 0, -39, 0, -37, 0, -35,
            0, -33, 0, -31, 0, -29, 0, -27, 0, -25, 0, -23, -6, -22, -12, -21, -12, -20, -16, -19, -18, -18, -19, -16,
            -18, -15, -16, -14, -22, -13, -21, -10, -21, -8, -21, -5, -21, -2, -21, 1, -21, 4, -21, 7, -21, 10, -21, 13,
            -21, 16, -21, 19, -21, 19, -21, 22, -21, 26, -23, 28, -25, 31, -28, 34, -30, 36, -32, 38, -30, 40, -26, 42,
            -18, 44, -3, 46, 0, 48, 0, 50, 0, 52, 0, 54, 0, 56, 0};
    /**
     * Banner images for level set 0 and level set 1, shown on the level label and on the
     * set-change screen.
     */
    public static Image[] levelSetImages = new Image[2];
    /**
     * Arrow and marker images. Entry 0 is drawn on the right side and entry 1 on the left side of
     * the main menu and the snapshot viewer. Entry 2 is drawn as the menu scroll marker and in the
     * play screen corner.
     */
    public static Image[] softkeyImages = new Image[3];
    public static Image logoImage;
    /**
     * gameTime when the brake key began to be held, or -1. handlePlayInput compares the length of
     * the hold against 60.
     */
    public static int holdStartTime = -1;
    /**
     * Bits that requestScreen builds as 4 ORed with the screen code. Bit 0x20 makes state 5 act as
     * a timed fade, counted by updateFade, instead of a menu.
     */
    public static byte screenFlags = 17;
    /**
     * frameCounter saved when the pause menu opens and restored on resume, so play-time counters
     * carry on where they stopped.
     */
    public static long pauseTime;
    public static byte snapshotIndex = 0;
    /**
     * Snapshot currently drawn into the buffer. -1 makes drawSnapshot rebuild on the next frame.
     */
    public static byte shownSnapshot = -1;
    /**
     * Phase of each of the 19 key bits: 0 up, 1 pressed this frame, 2 held, 3 released this frame.
     * A tap runs through 1, then 3, then 0 over separate frames, so code that acts on release sees
     * every tap.
     */
    public static byte[] keyState = new byte[19];
    /**
     * Marks a key whose press and release were both seen within one frame. advanceKeyState then
     * moves it from 1 straight to 3.
     */
    public static boolean[] keyLatched = new boolean[19];
    /**
     * Text of the open message box. drawMessage builds it once per box, and it is set back to null
     * when the box closes.
     */
    public static String message;
    public static int messageLines;
    /**
     * Lines produced by wrapText and read by drawWrappedText. At most 16 lines fit.
     */
    public static String[] labels = new String[16];
    public static int lineCount;
    /**
     * All game strings as single bytes, back to back. String i runs from stringOffsets[i] to
     * stringOffsets[i + 1], so stringOffsets holds one more entry than there are strings.
     */
    public static byte[] stringData = null;
    public static int[] stringOffsets = null;
    /**
     * The open message box. -1 means none, -2 the result tally, -3 the best score, -4 and -5 the
     * level-select result with and without a new best, -6 the level intro text, -7 the goal text
     * and -8 the difficulty text. Zero or above is a string id.
     */
    public static int messageBoxId = -1;
    /**
     * Number of snapshots taken this level, at most 8. snapshotData holds five shorts for each.
     */
    public static byte snapshotCount = 0;
    public static short[] snapshotData;
    /**
     * Route records, picked by the record id in a level row. Byte 0 of each row is its id;
     * readRecords and loadLevel parse the rest as decorations, ground segments and overlay
     * segments.
     */
    public static byte[][] routeTable;
    /**
     * One row per level. Byte 0 is the level id, byte 1 the route record id (negative for a
     * mirrored layout), byte 2 the id of the next level, and bytes 3 and 4 the name string id.
     * readBanks and the readers after it parse the rest.
     */
    public static byte[][] levelTable;
    /**
     * Saved progress in three shelves of 18 bytes, one shelf per difficulty (config[2]).
     * evaluateResult sets bit 1 when a level is passed.
     */
    public static byte[] levelProgress;
    /**
     * Level set used for banners: -1 for the first three levels, 0 for ids below 100 and 1 for ids
     * of 100 and above.
     */
    public static byte levelSet = -1;
    public static int currentLevel = -1;
    /**
     * Open only inside saveRecords and loadRecords, and both close it again.
     */
    public static RecordStore recordStore = null;
    /**
     * Frames into the current wipe. updateState increments it and resets it after the switch.
     */
    public static int wipePhase = 0;
    /**
     * Phase of the level load in state 9: 0 shows the label, 1 loads the level, 2 shows a tip and
     * waits, and -1 starts play.
     */
    public static byte levelLoadStep = 0;
    /**
     * Current screen. Numbers in use: 1 quit, 2 loading, 3 play, 4 message box, 5 pause menu or
     * fade, 6 snapshot viewer, 8 main menu, 9 level load, 10 camera scroll, 12 and 21 to 24 menus,
     * 13 intro, 14 key list, 15 paged text, 16 set change, 17 end text, 26 sound question.
     */
    public static int gameState = 0;
    /**
     * Milliseconds per frame: 90 on most screens, 15 during wipes and late loading, 17 in the
     * intro.
     */
    public static long frameDelayMs = 90L;
    /**
     * Best score per level row, stored as two big-endian bytes for each of the 18 rows.
     */
    public static byte[] bestScores = new byte[36];
    /**
     * Main menu cursor, an index into menuTables[0] that wraps around its length.
     */
    public static int menuIndex = 0;
    /**
     * Makes the next paint rebuild the menu item list and background.
     */
    public static boolean redrawRequested;
    /**
     * Number parsed from a tip header. It is the rider sequence for the tip picture, or the HUD
     * group for 'I' tips, and 45 when it does not parse.
     */
    public static int tipValue;
    public static String tipText;
    public static String tipTitle;
    /**
     * Set once drawTipText has drawn the tip, so that paint draws it only once.
     */
    public static boolean tipShown = false;
    public static int[] introScroll = new int[5];
    public static SpriteBank portraitSprites;
    /**
     * Cell counter of the message-box portrait, reset when it runs past the last cell.
     */
    public static int portraitFrame;
    public static Image panelImage;
    /**
     * Appended to message -4 after a colon when it is nonzero.
     */
    public static int resultValue;
    /**
     * Bytes of the resource that loadResource last read; SpriteBank reads the same array.
     */
    public static byte[] resourceData;
    /**
     * A 140 by 120 pixel tile buffer used as a wrapping window. Level pixel (x, y) is stored at (x
     * % 140, y % 120), so scrolling only redraws the strips that come into view. The buffer is
     * more than a tile larger than the 128 by 104 view in each direction.
     */
    public static Image backBuffer;
    public static Graphics bufferGraphics;
    /**
     * Camera pixel position at the last scrollTo. lastTileX and lastTileY hold its tile column and
     * row, and -1 in both forces a full redraw.
     */
    public static int lastScrollX;
    public static int lastScrollY;
    public static int lastTileX = -1;
    public static int lastTileY = -1;
    /**
     * Three tile sheets, 12 tiles of 10 pixels per row. Sheet 0 holds the front tiles, and sheet 1
     * or 2, chosen by backgroundMode, holds the back tiles.
     */
    public static Image[] tileImages;
    /**
     * One bit per front tile id, high bit first. A set bit makes drawTiles paint the back tile
     * under the front tile.
     */
    public static byte[] tileAttributes;
    /**
     * Sheet for back tiles: 1 for level ids below 100 and 2 for higher ids. backgroundColor fills
     * back tile 255.
     */
    public static byte backgroundMode;
    public static int backgroundColor;
    /**
     * The 79 front blocks. For each block: width and height in 10-pixel tiles, then a front tile
     * id per cell (gridPixels) and a collision cell id per cell (gridMasks), both row-major.
     */
    public static byte[] frameLengths;
    public static byte[] gridHeights;
    public static byte[][] gridPixels;
    public static byte[][] gridMasks;
    /**
     * The 85 back blocks: width, height and a back tile id per cell. blockMasks packs four cells
     * into each byte.
     */
    public static byte[] blockWidths;
    public static byte[] blockHeights;
    public static byte[][] blockPixels;
    public static byte[][] blockMasks;
    /**
     * Collision entry last looked up. Bits 10 to 13 hold the surface type, bits 6 to 9 a layer id
     * and the low six bits a height or row pattern, all read through collisionField.
     */
    public static short collisionEntry;
    /**
     * Nine surface row patterns. For each of four sub-columns, an entry holds the smallest row (0
     * to 3) whose mask bit is set, or -1 when no bit is set. computeHeight adds it to the segment
     * top.
     */
    public static byte[][] bitTable;
    /**
     * 468 collision entries, four per collision cell id. Entry 0 and entry 1 are the left and
     * right halves of the upper 5-pixel band of a 10-pixel cell, and entries 2 and 3 are the same
     * halves of the lower band.
     */
    public static short[] offsetTable;
    /**
     * Number of ground (front) segments and of overlay (back) segments in the current level.
     */
    public static int groundCount;
    public static int overlayCount;
    /**
     * Front block id of each ground segment, in segment order.
     */
    public static byte[] segmentBlocks;
    public static byte[] backSegmentBlocks;
    /**
     * Segment index for each 10-pixel column, front and back, 600 columns each. Columns past the
     * end hold the segment count.
     */
    public static byte[] groundPattern;
    public static byte[] overlayPattern;
    /**
     * Pixel y of the top and pixel x of the start of each ground segment; the back arrays below
     * hold the same for overlay segments.
     */
    public static short[] segmentY;
    public static short[] segmentX;
    public static short[] backSegmentY;
    public static short[] backSegmentX;
    /**
     * Level length in 8.8, ten pixels for each groundPattern column that holds real ground.
     */
    public static int levelEnd;
    /**
     * Ground height per layer slot at the rider's x, in 8.8. updateSurfaces fills only the current
     * and target slots. -1 means unknown, which makes lookupHeight compute the height directly.
     */
    public static int[] probeHeights;
    /**
     * Ground height 120 pixels ahead on a slot further along layerOrder, used by updateCamera; -1
     * when there is none.
     */
    public static int aheadHeight = -1;
    /**
     * Surface type under the rider on the current slot and on the target slot, taken from
     * collisionField(3). It is 0 where there is no ground.
     */
    public static byte frontSurface = -1;
    public static byte targetSurface = -1;
    /**
     * Front and back block and segment of the column picked by selectColumn; tileAt reads them.
     */
    public static int currentBlock;
    public static int currentSegment;
    public static int currentBackBlock;
    public static int currentBackSegment;
    /**
     * Sprites of the level units; loadUnitTables reads 72 groups from it.
     */
    public static SpriteBank bigSprite;
    /**
     * Flags per unit type, from menuTables[5]. As used: 1 tall, exactly 2 ramp, 4 rideable top,
     * 0x10 has collision masks, and 0x40 gets special handling when the rider moves to a lower
     * slot.
     */
    public static byte[] unitTypeFlags;
    /**
     * Bounding box per unit type, in pixels from the unit origin: min x (never above 0), min y,
     * max x and max y.
     */
    public static byte[][] unitBounds;
    /**
     * Ride height per pixel column for types with flag 2 or 4, or -1 where there is none.
     * loadUnitTables builds it from a line record.
     */
    public static byte[][] unitSurfaceHeights;
    /**
     * Horizontal acceleration while grinding each unit type. Types with flag 4 get -252, and types
     * 5 and 6 get fixed values.
     */
    public static int[] bumps;
    /**
     * Units of the level, packed as type << 25 | slot << 21 | x, with their y in unitY. decodeUnit
     * unpacks one entry into unitType, unitLane, unitX and unitFlags.
     */
    public static int unitCount = 0;
    public static int[] packedSlots;
    public static short[] unitY;
    /**
     * Indices into packedSlots of the units near the view, rebuilt by updateCameraView.
     */
    public static byte visibleUnitCount = 0;
    public static short[] visibleUnits;
    /**
     * Output of decodeUnit. Every call overwrites all four fields.
     */
    public static byte unitLane;
    public static int unitX;
    public static byte unitFlags;
    public static byte unitType;
    public static SpriteBank bonusSprite;
    /**
     * Decorations of the route: their count, type (a bonusSprite group), pixel position and size
     * taken from the sprite bounds.
     */
    public static int decorCount;
    public static byte[] objectTypes;
    public static short[] objectX;
    public static short[] objectY;
    public static byte[][] objectSizes;
    /**
     * Decorations that overlap the 140 by 120 buffer area, rebuilt by updateCameraView.
     */
    public static int[] visibleObjects;
    public static int visibleObjectCount;
    /**
     * Sprites for pickups, landing markers and tip icons.
     */
    public static SpriteBank hudLayer;
    /**
     * Pickup entries of the level, at most 24. Each has an x, a y, a ground height (actorZ), a
     * layer slot, flags, and in entryData the trick ids it requires.
     */
    public static int entryCount;
    public static short[] actorX;
    public static short[] entryY;
    public static short[] actorZ;
    public static byte[] entryLayer;
    public static short[] entryFlags;
    /**
     * Last on-screen position of each entry, kept so that a collected entry can fly from that spot
     * to the HUD.
     */
    public static byte[] spriteScreenX;
    public static byte[] spriteScreenY;
    /**
     * gameTime when each entry was collected, or -1. It is also when the entry's fly-off starts.
     */
    public static int[] collectedTime;
    /**
     * Marker frame offset per entry: 1 when it asks for a ground trick and 2 when it asks for a
     * grind.
     */
    public static byte[] actorFrame;
    public static byte[][] entryData;
    /**
     * Optional landing marker per entry: a pixel x, a pixel y computed on first use (-1 until
     * then) and a marker frame.
     */
    public static int[] entryTarget;
    public static short[] entryTargetY;
    public static byte[] spriteFrames;
    /**
     * Bonus points per entry, the stored byte times 100, added when the entry is collected.
     */
    public static short[] entryPoints;
    /**
     * Entries collected during the current trick run, activeCount of them. clearActive gives them
     * back when the run is cancelled.
     */
    public static byte[] actionQueue;
    public static byte activeCount;
    /**
     * comboCount counts collected entries with flag 0x20, which isGoalMet compares with levelMode.
     * blockedFlag drops by one for each 0x40 entry collected and must be 0 for the goal.
     */
    public static byte comboCount;
    public static byte blockedFlag;
    /**
     * Entries whose landing marker may be visible. drawEntriesOnLayer gathers them and
     * assignSpriteTargets draws them.
     */
    public static short[] visibleSprites;
    public static byte visibleSpriteCount;
    public static int bankCount;
    /**
     * Respawn banks. Each holds the first and last pixel column it covers and the respawn pixel x.
     */
    public static short[][] bankData;
    /**
     * Goal score for each difficulty, read from the level record.
     */
    public static short[] targetScores = new short[3];
    /**
     * Screen shake. drawMap shifts the map by transitionOffsetX, and by shakeHeight, on alternate
     * blink phases.
     */
    public static boolean screenShake;
    public static byte transitionOffsetX;
    public static byte shakeHeight;
    /**
     * Level header: [0] intro string id, [1] pass message id, [3] fail message id, [4] level name
     * string id.
     */
    public static short[] headerValues;
    /**
     * Number of 0x20 entries the level requires, compared in isGoalMet.
     */
    public static byte levelMode;
    /**
     * Id of the next level, from byte 2 of the level row; 255 leads to the end text.
     */
    public static int nextLevel = -1;
    /**
     * Camera pixel x at the last visibility scan, and the first visible unit and first visible
     * decoration it found. -1 values force a full rescan.
     */
    public static int lastViewX;
    public static int firstVisibleUnit;
    public static int firstVisibleObject;
    /**
     * Loading step, 0 to 12. run stops calling loadNextStep at 12, and updateState does nothing
     * while the step is 0.
     */
    public static int loadStep = 0;
    // Type 2 (BACK) puts this command on the left soft key, under the "back" labels the game draws
    // there; both of type 1 would leave it on the right one.
    public static Command leftCommand = new Command("", 2, 1);
    /**
     * Command of type 1 (SCREEN); commandAction turns it into SELECT_KEY_BIT.
     */
    public static Command rightCommand = new Command("", 1, 1);
    /**
     * SpriteBank that drawText and hitTest last used.
     */
    public static SpriteBank activeSprites;
    /**
     * While airborne in state 4 or 8, the number of predicted frames (1 to 3) before the rider
     * touches ground; otherwise -1.
     */
    public static byte landingHint;
    public static SpriteBank playerSprite;
    public static SpriteBank shadowSprites;
    /**
     * Current rider animation group. animFrame counts frames into it, or is -1 when the still
     * frame fixedFrame is shown.
     */
    public static byte animation;
    public static int animFrame;
    public static int fixedFrame;
    /**
     * Fixed-point motions along x and y. update returns the position for the current gameTime.
     */
    public static Motion horizontalMotion;
    public static Motion verticalMotion;
    /**
     * Rider position in 8.8. previousPlayerX is the x before this frame's move.
     */
    public static int playerX;
    public static int playerY;
    public static int previousPlayerX;
    /**
     * Ground height the rider stands on or will land on, in 8.8, or -1.
     */
    public static int targetY;
    /**
     * Surface type under the rider, chosen in updateSurfaceType from the front or target surface.
     * It drives tilt, animation and lane limits.
     */
    public static byte surfaceType;
    /**
     * Launch speed for startJump; negative values move upward.
     */
    public static int jumpSpeed;
    /**
     * Index into visibleUnits of the last unit hitTest matched, or -1.
     */
    public static short hitObject;
    /**
     * Layer ids come from layerOrder, and a lane or slot is a position in it. currentLayer and
     * targetLayer hold ids, currentLane and targetLane hold positions, and targetLayer 0 means no
     * lane change.
     */
    public static int currentLayer;
    public static int currentLane;
    /**
     * Ground height of the current slot from the last getTrackHeight call.
     */
    public static int trackHeight;
    public static int targetLayer;
    public static byte targetLane;
    /**
     * Vertical offset of a lane change in progress, in 8.8; update adds it to the ground height.
     */
    public static int laneChangeOffset;
    /**
     * Slot order of the six layer ids, from the first drawn to the last drawn in renderScene.
     */
    public static final byte[] layerOrder;
    public static final byte[] layerIndex;
    /**
     * Rider state, one bit per state. As used: 1 crash, 2 jump start, 4, 8 and 16 airborne, 32
     * riding, 64 approaching a rail, 128 grinding, 256 landing, 512 charging a jump, 1024 and 2048
     * ground tricks, 4096 stumble, 8192 speed-up, 16384 braking, 32768 roll-in, 65536 level end.
     */
    public static int riderState;
    /**
     * Rider collision box relative to its position: x from -5 to 5 and y from -5 to -3.
     */
    public static byte[] playerHitbox;
    /**
     * Extra y offset for the hitbox during jumps; -10 moves it 10 pixels up.
     */
    public static byte collisionOffsetY;
    /**
     * Height of a ramp under the rider, in 8.8: -1 off any ramp, 0 on a ramp's flat part, above 0
     * on its profile.
     */
    public static int rampHeight;
    /**
     * Key index to fire as a fresh press once riderState equals bufferedKeyState, or at once when
     * that is -1. 0 means nothing is buffered.
     */
    public static int bufferedKey;
    public static int bufferedKeyState;
    /**
     * Streak effect data: [0] active, [1] repeat when done, [2] and [3] origin, [4] and [5] start
     * speeds, [6] colour, [7] x offset from the rider.
     */
    public static int[] effectData;
    /**
     * Three streaks, each made of an x motion and a y motion.
     */
    public static Motion[][] streakMotions;
    /**
     * Frames since the last setState, -1 before the first.
     */
    public static int stateTicks;
    /**
     * Horizontal speed when the last speed change began; state 8192 blends from it back to full
     * speed.
     */
    public static int previousSpeed;
    /**
     * Grind data: layer id of the rail, layer id to return to, style index into the grind tables,
     * and pixel column of the rail found.
     */
    public static int grindLayer;
    public static byte obstacleKind;
    public static int grindReturnLayer;
    public static int grindStyle;
    public static int grindColumn;
    /**
     * Top of the unit found by findObstacle in pixels, or -1. obstacleKind is that unit's type.
     */
    public static int obstacleTop;
    /**
     * Three launch speeds in 8.8, from lowest to highest jump. canStartTrigger identifies the
     * launch by comparing against them.
     */
    public static int[] jumpSpeeds;
    /**
     * 1 once a lane change has been used during the current air time.
     */
    public static byte airLaneChangeUsed;
    /**
     * Frames of blinking without crashes after a respawn. -1 keeps the rider blinking without
     * counting down.
     */
    public static int inputLockTimer;
    /**
     * Pixels from the rider's bottom, or from its y, down to targetY; -1 without a target.
     * drawPlayer chooses the shadow by it.
     */
    public static int altitudeGap;
    /**
     * Animation to play on touchdown, or -1; 15 marks a bad landing.
     */
    public static byte landingAnim;
    /**
     * frameCounter of the last ground-trick press, used to detect a double press; -1 when none.
     */
    public static long lastEventTime;
    /**
     * gameTime when the trick window opened; -1 while it is closed.
     */
    public static int windowOpenTime;
    /**
     * Trick ids of the current run in 32 slots, with -1 after the last one.
     */
    public static byte[] trickQueue;
    /**
     * Level score, capped at 65535, and the value last drawn; -1 or -2 in shownScore force a
     * redraw.
     */
    public static int score;
    public static int shownScore;
    /**
     * Points of the current trick run, banked into score by landTricks.
     */
    public static int trickPoints;
    /**
     * Trick multiplier taken from the unit the rider last came near, 1 by default.
     */
    public static byte multiplier;
    /**
     * Points from entries collected in this run. countedBonus is the part already added to
     * trickPoints.
     */
    public static int bonusPoints;
    public static int countedBonus;
    /**
     * Trick count last drawn by drawTrickName; 127 and -1 force a redraw.
     */
    public static byte shownTrickCount;
    /**
     * 0 until updateStumble has run its one-time setup for the current stumble.
     */
    public static byte stumbleStep;
    /**
     * Frames since a snapshot entry was collected, or -1. updateSnapshot captures at 1 and stops
     * after 5.
     */
    public static int snapshotTimer;
    /**
     * Screen effect: 2 snapshot flash, 3 fade, 0 or -1 none.
     */
    public static byte screenEffect;
    /**
     * Level statistics for the tally: [0] air tricks, [1] grinds, [2] ground trick time, [3]
     * combos, [4] lane-change tricks, [5] plain pickups, [6] a count that starts at 10 and drops
     * on crashes, stumbles and bad landings. [7] and [8] drive the tally animation.
     */
    public static int[] stats;
    /**
     * Frames left for the popup above the rider; below 0 it is off.
     */
    public static int popupTimer;
    /**
     * Cached MIDlet-Version text, "" until getVersion first runs.
     */
    public String version = "";
    /**
     * Frames during which updateKeys discards every key phase.
     */
    public static int vibraTimer;
    /**
     * Written by hideNotify and showNotify and read by run and paint, which can run on different
     * threads, hence volatile.
     */
    public static volatile boolean paused;
    /**
     * Soft-key command states: 1 from commandAction, 2 during the next frame while game code reads
     * it, then 0.
     */
    public static int selectKeyState;
    public static int backKeyState;
    /**
     * Makes the next renderScene redraw the whole HUD header.
     */
    public static boolean headerDirty;
    /**
     * Key bits from the last updateKeys call. The next fields hold the key bits now, the bits that
     * went down and up since, and releases that arrived before their press was seen.
     */
    public static int previousKeyFlags;
    public static int keysPressed;
    public static int keysReleased;
    public static int keyFlags;
    public static int queuedReleases;
    /**
     * Text and line count from the last wrapText call, reused when the same text is wrapped again.
     */
    public static String lastText;
    public static int lastLineCount;
    /**
     * Scratch buffer that getString copies into a new String.
     */
    public static StringBuffer textBuffer;
    /**
     * Sound clips stored back to back, with their start offsets, a MIDI flag and one Player per
     * clip.
     */
    public static byte[] soundData;
    public static Player[] players;
    public static int[] soundOffsets;
    public static boolean[] soundIsMidi;
    /**
     * Id of the sound that is playing, or -1.
     */
    public static int currentSound;
    /**
     * Queue that playSoundEffect posts to. loadSounds starts it and run stops it at exit.
     */
    private static CommandQueue commandQueue;
    /**
     * Time the last sound started; playSoundEffect and playSound gate repeats on it.
     */
    public static long lastSoundTime;
    public static int[] soundLengths;
    /**
     * Six tables loaded in run: [0] main menu string ids, [1] states switched without a wipe, [3]
     * trick points, [4] multiplier per unit type, [5] unit type flags.
     */
    public static byte[][] menuTables;
    /**
     * Tips already shown this session, 20 in all.
     */
    public static boolean[] tipUsed;
    public static char tipKind;
    /**
     * Current menu: item texts, item count, cursor, menu code and title string id.
     */
    public static String[] menuItems;
    public static int menuItemCount;
    public static int menuSelection;
    public static int menuCode;
    public static byte menuTitleId;
    /**
     * Saved settings: [0] is 1 when sound is off, [1] is 1 to make selectNextLevel mark the first
     * three levels as reached, and [2] is the difficulty, 0 to 2.
     */
    public static byte[] config;
    /**
     * Number of values for each option row. optionLabelIds gives the string id of the first value
     * label of each row.
     */
    public static byte[] optionCounts;
    public static int[] optionLabelIds;
    /**
     * Menu rows that drawMenu repaints. rangeStart 0 with rangeEnd -1 means all rows.
     */
    public static int rangeStart;
    public static int rangeEnd;
    /**
     * First visible menu row at the last drawMenu call.
     */
    public static int shownFirstItem;
    /**
     * One height entry per 5-pixel column for each layer slot. The high byte is the pixel offset
     * of the surface below the segment top, the low nibble a bitTable pattern, and the next nibble
     * the surface type; 0 means no surface.
     */
    public static short[][] surfaceProfiles;
    /**
     * Level row and route record of the level being loaded or played.
     */
    public static byte[] mapData;
    public static byte[] tableData;
    /**
     * Column cached by selectColumn, -1 for none.
     */
    public static int lastColumn;
    /**
     * Combo bonus indexed by the number of earlier tricks, capped at index 3.
     */
    public static int[] comboBonus;
    public static byte[] trickValues;
    /**
     * Frames until the trick name clears after landing; -1 when off.
     */
    public static byte clearDelay;
    /**
     * [0] gameTime when the combo label started, or -1; [1] combo size shown.
     */
    public static int[] comboInfo;
    /**
     * HUD message string id and the id last drawn.
     */
    public static int messageId;
    public static int shownMessage;
    /**
     * Points of the trick scored last; half of it is taken back on a late landing.
     */
    public static int lastTrickValue;
    /**
     * Entry that triggered the current snapshot, or -1.
     */
    public static int snapshotEntry;
    /**
     * Fade direction and the level that updateFade counts; -1 when idle.
     */
    public static boolean fadeIn;
    public static byte fadeLevel;
    /**
     * True while the rider is on a ramp profile above 0.
     */
    public static boolean onRamp;
    /**
     * Respawn target in 8.8, with its start time and phase. respawnX is -1 when no respawn is
     * pending.
     */
    public static int respawnX;
    public static int respawnY;
    public static int respawnStartTime;
    public static byte respawnPhase;
    /**
     * frameCounter when a type 5 surface last cost a point, or -1.
     */
    public static long dropTime;
    /**
     * Level end phase: 0 playing, 3 end panel, 4 result box, 5 tally, 6 leaving.
     */
    public static byte endPhase;
    /**
     * 1 when evaluateResult judged the level passed.
     */
    public static byte levelPassed;
    /**
     * Trigger action in progress during a jump, 0 for none.
     */
    public static byte activeTrigger;
    /**
     * For each trigger: the animation to play and its flag bits (4 plays the animation, 8 follows
     * a held key, 32 needs a minimum rise).
     */
    public static byte[] actionTargets;
    public static byte[] actionFlags;
    /**
     * Minimum rise in pixels for triggers with flag 32, one value per launch speed.
     */
    public static byte[] trickMinRise;
    /**
     * gameTime when the active trigger started, the key index it follows, and how long that key
     * has been held.
     */
    public static int lastTick;
    public static int triggerHoldTime;
    public static int triggerKey;
    /**
     * Queued trigger actions, oldest on top.
     */
    public static Stack actionStack;
    /**
     * True when the last lane change came straight from input; this stops updateLaneChange from
     * folding small offsets back.
     */
    public static boolean forceMove;
    /**
     * Per grind style: base animation, trick id, whether the style has extra animations
     * (slotReady), and the key index that selects it.
     */
    public static byte[] grindAnimations;
    public static byte[] grindTricks;
    public static boolean[] slotReady;
    public static byte[] grindKeys;
    /**
     * True in states 2, 4, 8, 16 and 64; updateAirborne recomputes it.
     */
    public static boolean airborne;
    /**
     * Pixels moved vertically this frame, used by the landing check.
     */
    public static int verticalStep;

    static {
        // Starting values for the static state; -1 marks "none" for many of them.
        previousPlayerX = -1;
        jumpSpeed = 0;
        targetLayer = 0;
        laneChangeOffset = 0;
        layerOrder = new byte[]{5, 8, 4, 6, 10, 14};
        // inverse of layerOrder: layer id -> drawing position
        layerIndex = new byte[16];
        layerIndex[5] = 0;
        layerIndex[8] = 1;
        layerIndex[4] = 2;
        layerIndex[6] = 3;
        layerIndex[10] = 4;
        layerIndex[14] = 5;
        riderState = 32;
        rampHeight = -1;
        bufferedKey = 0;
        bufferedKeyState = 0;
        stateTicks = -1;
        previousSpeed = 0;
        grindLayer = -1;
        obstacleKind = -1;
        grindReturnLayer = -1;
        grindStyle = -1;
        // Launch speeds in 8.8, from lowest to highest jump.
        jumpSpeeds = new int[]{-10719, -13325, -15833};
        airLaneChangeUsed = 0;
        inputLockTimer = 0;
        landingAnim = -1;
        lastEventTime = -1L;
        windowOpenTime = -1;
        trickQueue = null;
        shownTrickCount = -1;
        stumbleStep = 0;
        snapshotTimer = -1;
        screenEffect = -1;
        stats = new int[9];
        vibraTimer = 0;
        paused = false;
        selectKeyState = 0;
        backKeyState = 0;
        headerDirty = false;
        previousKeyFlags = 0;
        keysPressed = 0;
        keysReleased = 0;
        keyFlags = 0;
        queuedReleases = 0;
        lastText = "";
        lastLineCount = -1;
        textBuffer = new StringBuffer(512);
        soundData = null;
        players = null;
        soundOffsets = null;
        soundIsMidi = null;
        currentSound = -1;
        lastSoundTime = 0L;
        // Byte lengths of the 12 clips stored back to back; loadSounds turns them into offsets.
        soundLengths = new int[]{126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
        menuTables = new byte[6][];
        menuItems = new String[32];
        menuItemCount = 0;
        menuSelection = 0;
        // Option rows 0 and 1 have two values each and the difficulty row has three.
        optionCounts = new byte[]{2, 2, 3};
        // String id of the first value label for each option row. Rows 0 and 1 share labels from
        // 14, and the difficulty labels start at 16.
        optionLabelIds = new int[]{14, 14, 16, -1};
        rangeStart = -1;
        rangeEnd = -1;
        shownFirstItem = -1;
        surfaceProfiles = new short[6][];
        lastColumn = -1;
        // Indexed by the number of earlier tricks in the run: one earlier trick adds 200, two or
        // more add 100.
        comboBonus = new int[]{50, 200, 100, 100};
        clearDelay = -1;
        comboInfo = new int[2];
        messageId = -1;
        snapshotEntry = -1;
        fadeLevel = -1;
        onRamp = false;
        respawnX = -1;
        respawnY = -1;
        respawnStartTime = -1;
        endPhase = 0;
        levelPassed = 0;
        activeTrigger = 0;
        actionTargets = null;
        actionFlags = null;
        // Minimum rise for flagged triggers after the low, middle and high launch.
        trickMinRise = new byte[]{6, 10, 14};
        lastTick = -1;
        triggerHoldTime = -1;
        triggerKey = -1;
        actionStack = new Stack<>();
        forceMove = true;
        // Grind tables indexed by grindStyle. Style 0 has no key (-1) and is the style used when
        // nothing is selected.
        grindAnimations = new byte[]{20, 17, 23, 27, 29, 30};
        grindTricks = new byte[]{13, 14, 16, 15, 17, 18};
        slotReady = new boolean[]{true, true, true, false, false, false};
        grindKeys = new byte[]{-1, 8, 6, 2, 4, 3};
    }

    /**
     * Reads MIDlet-Version from the manifest once and caches it in version. It returns "1.0.0"
     * when the resource cannot be read or the key is missing.
     */
    private final String getVersion() {
        String key = "MIDlet-Version";
        // version starts as the "" literal, so any text assigned later no longer matches it and
        // the cached value is returned.
        if (this.version != "") return this.version;
        this.version = "1.0.0";
        InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
        char[] buffer = new char[512];
        int length;
        try {
            length = reader.read(buffer, 0, 512);
            // Keeps reading until 512 chars are in or the stream ends, so only the first 512
            // characters of the manifest are searched.
            for (int n; length > 0 && length < 512 && (n = reader.read(buffer, length, 512 - length)) > 0; length += n) ;
            reader.close();
        } catch (IOException ioexception) {
            return this.version;
        }
        if (length <= 0) return this.version;
        String text = new String(buffer, 0, length);
        int index;
        // The key must follow a newline, so a match on the manifest's first line is not found and
        // the default is returned.
        if ((index = text.indexOf("\n" + key + ":")) < 0) return this.version;
        int start;
        // Skips the newline, the key and the colon: 2 plus the key length.
        if ((start = index + (2 + key.length())) >= length) return this.version;
        int end;
        if ((end = text.indexOf('\n', start)) < 0) end = length - 1;
        for (; start < length && text.charAt(start) == ' '; start++) ;
        char c;
        // Trims trailing newline, carriage return and spaces from the value; the increment after
        // it turns end into an exclusive bound.
        for (; end > 0 && ((c = text.charAt(end)) == '\n' || c == '\r' || c == ' '); end--) ;
        if (end < length) end++;
        if (start > end) return this.version;
        this.version = text.substring(start, end);
        return this.version;
    }

    /**
     * Called when the canvas is hidden. It pauses the loop and sound and drops every key.
     */
    public final void hideNotify() {
        paused = true;
        clearKeyState();
        stopSound();
        keysPressed = 0;
        keysReleased = 0;
        keyFlags = 0;
        pendingState = -1;
        flags[9] = false;
        // loadNextStep neither runs nor advances while paused, so stepping back makes the last
        // finished loading step run again after resume.
        if (loadStep > 0) loadStep--;
        // In play the pause menu opens. In a message box, flags[17] makes drawMessage repaint the
        // scene first, and clearing message makes it rebuild the text.
        if (gameState == 3) {
            requestScreen(1, 16L);
            return;
        }
        if (gameState == 4) {
            flags[17] = true;
            endPhase = 0;
            message = null;
        }
    }

    /**
     * Called when the canvas is shown again. It clears keys, restarts the screen's frame count and
     * forces the header, menu and tile buffer to be fully redrawn.
     */
    public final void showNotify() {
        paused = false;
        keysPressed = 0;
        keysReleased = 0;
        keyFlags = 0;
        frameCounter = 0L;
        redrawRequested = true;
        headerDirty = true;
        lastTileY = -1;
        lastTileX = -1;
        // Each state picks the screen to show on return. State 9 also resets the level-load
        // step.
        if (gameState == 3) {
            pendingState = 5;
            return;
        }
        if (gameState == 9) {
            pendingState = 8;
            tipShown = false;
            levelLoadStep = 0;
            return;
        }
        if (gameState == 17) pendingState = 8;
    }

    /**
     * Bit 1 draws string 13 at the bottom left. Bit 2 draws string 392 right-aligned at the bottom
     * right.
     */
    public static final void drawSoftKeys(int keys) {
        if ((keys & 1) != 0) {
            drawText(16777215, getString(13), 1, 117, 0);
        }
        if ((keys & 2) != 0) {
            drawText(16777215, getString(392), 127, 117, 4);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The two soft keys lock each other out. A left press is ignored while the right bit
        // SELECT_KEY_BIT is set, and vice versa. The bits are cleared in hideNotify and showNotify.
        if (command == leftCommand && (keyFlags & SELECT_KEY_BIT) == 0) {
            // run promotes backKeyState from 1 to 2 at the start of the next frame, and menus and
            // screens read the 2.
            keyFlags |= BACK_KEY_BIT;
            backKeyState = 1;
            return;
        }
        if (command == rightCommand && (keyFlags & BACK_KEY_BIT) == 0) {
            keyFlags |= SELECT_KEY_BIT;
            selectKeyState = 1;
        }
    }

    /**
     * Allocates the back buffer and the fixed-size level, save and actor arrays. It must run
     * before loadRecords, because that writes into levelProgress, bestScores and config.
     */
    private static final void allocateBuffers() {
        // 140 by 120 pixels hold 14 by 12 tiles of 10 pixels for the wrapping map buffer.
        backBuffer = Image.createImage(140, 120);
        bufferGraphics = backBuffer.getGraphics();
        tileImages = new Image[3];
        tileAttributes = new byte[32];
        segmentBlocks = new byte[256];
        backSegmentBlocks = new byte[256];
        segmentX = new short[256];
        segmentY = new short[256];
        backSegmentX = new short[256];
        backSegmentY = new short[256];
        groundPattern = new byte[600];
        overlayPattern = new byte[600];
        levelProgress = new byte[54];
        bestScores = new byte[36];
        config = new byte[4];
        objectX = new short[64];
        objectY = new short[64];
        objectTypes = new byte[64];
        objectSizes = new byte[64][];
        for (int i = 0; i < 64; i++) {
            objectSizes[i] = new byte[2];
        }
        visibleObjects = new int[32];
        visibleUnits = new short[32];
        bankData = new short[24][];
        for (int i = 0; i < 24; i++) {
            bankData[i] = new short[3];
        }
        headerValues = new short[5];
        actorX = new short[24];
        entryY = new short[24];
        actorZ = new short[24];
        entryLayer = new byte[24];
        spriteScreenX = new byte[24];
        spriteScreenY = new byte[24];
        collectedTime = new int[24];
        actorFrame = new byte[24];
        entryFlags = new short[24];
        entryData = new byte[24][];
        entryTarget = new int[24];
        entryTargetY = new short[24];
        spriteFrames = new byte[24];
        entryPoints = new short[24];
        actionQueue = new byte[32];
        visibleSprites = new short[8];
        snapshotData = new short[40];
        tipUsed = new boolean[20];
        probeHeights = new int[6];
    }

    public static final void drawText(int color, String text, int x, int y, int anchor) {
        // Only these four colours map to a font index. Any other colour keeps the textMode from
        // the previous call.
        if (color == 16777215) {
            textMode = 0;
        } else if (color == 16711680) {
            textMode = 1;
        } else if (color == 16776960) {
            textMode = 2;
        } else if (color == 9934743) {
            textMode = 3;
        }
        // Anchor bit 1 centres the text on x and bit 4 right-aligns it to x. With neither bit the
        // text starts at x. All three paths draw in the condensed style.
        if ((anchor & 1) != 0) {
            drawCenteredText(x, y, text, true);
            return;
        }
        if ((anchor & 4) != 0) {
            // right-aligned: measure first, then draw shifted left by the width
            drawText(x - drawText(x, y, text, true, false, true), y, text, false, false, true);
            return;
        }
        drawText(x, y, text, false, false, true);
    }

    /**
     * Returns the lane direction from the held or pressed keys: +1 for key indices 8 or 15, -1 for
     * 2 or 12, and 0 when no key is down or the rider is not moving.
     */
    public static final int getVerticalInput() {
        if (horizontalMotion.currentSpeed == 0) {
            return 0;
        }
        if (keyState[8] != 1 && keyState[8] != 2 && keyState[15] != 1 && keyState[15] != 2) {
            if (keyState[2] != 1 && keyState[2] != 2 && keyState[12] != 1 && keyState[12] != 2) {
                return 0;
            }
            return -1;
        }
        return 1;
    }

    /**
     * Queues trigger action only on the frame the key goes down.
     */
    public static final void checkKey(int key, int action) {
        if (keyState[key] == 1) {
            queueTrigger((byte) action, key);
        }
    }

    /**
     * Mode bit 1 opens state 5 with the given screen code. Screen 16 is the pause menu, so it also
     * selects menu 1 and saves frameCounter.
     */
    public static final void requestScreen(int mode, long screen) {
        if ((mode & 1) != 0) {
            screenFlags = (byte) (4 | screen);
            pendingState = 5;
            if (screen == 16) {
                menuCode = 1;
                redrawRequested = true;
                pauseTime = frameCounter;
            }
        }
        // Mode bit 8 restores the 90 ms menu frame delay, drops any pending key, and rewinds
        // frameCounter to the value saved in pauseTime.
        if ((mode & 8) != 0) {
            screenFlags = 1;
            pendingState = 3;
            lastTileY = -1;
            lastTileX = -1;
            frameDelayMs = 90L;
            frameCounter = pauseTime;
        }
        // The drawing part (mode bit 4) runs only while state 5 is already showing, as paint calls
        // it.
        if (gameState != 5) {
            return;
        }
        if ((mode & 4) != 0) {
            if ((screenFlags & 0x20) != 0) {
                updateFade(3);
                return;
            }
            renderMenu();
        }
    }

    // The first loading step. Nothing in the game reads a value that only this step could set,
    // so it does nothing.
    public static final void resetProgress() {
    }

    // Loads the game resources one step per call.
    public final void loadNextStep() {
        // Calls that arrive while paused skip the step without advancing loadStep.
        if (paused) return;
        if (loadStep == 0) {
            gameState = 2;
            screenWidth = 0;
            hudY = 0;
            frameCounter = 0L;
            random = new Random(System.currentTimeMillis());
            resetProgress();
            // The /dt resource is loaded again here because loadSounds copies the sound bytes out
            // of it at offset 9050.
            loadResource("/dt", 19631);
            loadSounds();
        } else if (loadStep == 1) {
            loadResource("/lw", 25306);
            // loadGraphicsData parses the block, bitTable and offsetTable data from /lw. The two
            // table reads after it take length-prefixed rows from the same bytes.
            loadGraphicsData();
            // levelTable must be loaded here, before step 11 walks it to build levelOrder.
            levelTable = readByteArrays(14463, 18);
            routeTable = readByteArrays(20710, 11);
        } else if (loadStep == 2) {
            loadResource("/sk", 11120);
            // SpriteBank reads the bytes that loadResource has just set, so each bank has to be
            // built before the next loadResource call replaces them.
            playerSprite = new SpriteBank(0, 8);
        } else if (loadStep == 3) {
            shadowSprites = new SpriteBank(10783, 1);
        } else if (loadStep == 4) {
            loadResource("/ts", 13853);
            // The three tile sheets are decoded one per step from consecutive byte ranges of /ts,
            // which spreads the decoding cost over frames.
            tileImages[0] = Image.createImage(resourceData, 0, 5234);
        } else if (loadStep == 5) {
            tileImages[1] = Image.createImage(resourceData, 5234, 5386);
        } else if (loadStep == 6) {
            tileImages[2] = Image.createImage(resourceData, 10620, 3215);
            System.arraycopy(resourceData, 13835, tileAttributes, 0, 18);
        } else if (loadStep == 7) {
            loadResource("/obj", 13900);
            bonusSprite = new SpriteBank(0, 31);
        } else if (loadStep == 8) {
            bigSprite = new SpriteBank(6385, 15);
        } else if (loadStep == 9) {
            hudLayer = new SpriteBank(12618, 5);
        } else if (loadStep == 10) {
            loadResource("/mm", 11704);
            menuBackground = Image.createImage(resourceData, 2, 3381);
            dialogImage = Image.createImage(resourceData, 3385, 201);
            logoImage = Image.createImage(resourceData, 3588, 149);
            cursorSprites = new SpriteBank(3860, 1);
            portraitSprites = new SpriteBank(6246, 5);
            panelImage = Image.createImage(resourceData, 8889, 353);
            levelSetImages[0] = Image.createImage(resourceData, 9244, 972);
            levelSetImages[1] = Image.createImage(resourceData, 10218, 1114);
            softkeyImages[0] = Image.createImage(resourceData, 11334, 123);
            softkeyImages[1] = Image.createImage(resourceData, 11459, 123);
            softkeyImages[2] = Image.createImage(resourceData, 11584, 120);
        } else if (loadStep == 11) {
            levelOrder = new byte[18];
            byte b = 1;
            // Column 2 of each unit row links to the next unit. A negative link restarts the chain
            // at unit 1, so levelOrder always gets 18 entries even if the chain is shorter.
            for (int i = 0; i < 18; i++) {
                if (b < 0) b = 1;
                levelOrder[i] = b;
                b = levelTable[findLevelRow(b)][2];
            }
            // Frames run at 15 ms until updateState restores 90 after the next switch.
            frameDelayMs = 15L;
            levelSet = -1;
            // resetPlayer(true) allocates the motions, trick queue and trigger tables, and reads
            // menuTables[3], which run loaded before the loop. loadUnitTables needs bigSprite from
            // step 8 and menuTables[5].
            resetPlayer(true);
            loadUnitTables();
        }
        loadStep++;
    }

    public static final int getBestScore(int unit) {
        // findLevelRow falls back to row 1 for an unknown id, so an unknown level reads the best
        // score of row 1.
        int offset = findLevelRow(unit) * 2;
        // This combines two unsigned bytes, high byte first. For example, 0x01 and 0x2C give 300,
        // and the range is 0 to 65535. Each level owns two consecutive slots in bestScores.
        return (bestScores[offset] & 0xff) << 8 | bestScores[offset + 1] & 0xff;
    }

    /**
     * Draws one play frame in layers: header, map, HUD, entries behind the rider, the rider,
     * markers, units in front of the rider, the remaining entries, streaks, then the status text
     * and the snapshot flash.
     */
    public static final void renderScene(boolean withHud, boolean withCursor) {
        // When riderState is 32768, the transition chain is skipped entirely.
        if (riderState != 32768) {
            // Level start messages open as a chain, one per frame after the previous box closes.
            // flags[18] shows the difficulty box (-8) and then arms flags[15], which shows the
            // intro text (-6) and arms flags[13] for the goal text (-7). From level select,
            // flags[15] shows the best score (-3) instead. Setting messageBoxId makes run switch
            // to state 4.
            if (flags[10]) {
                if (flags[15]) {
                    messageBoxId = -3;
                    flags[15] = false;
                }
            } else if (flags[18]) {
                messageBoxId = -8;
                frameCounter = 0L;
                flags[15] = true;
                flags[18] = false;
            } else if (flags[15]) {
                messageBoxId = -6;
                frameCounter = 0L;
                flags[15] = false;
                flags[13] = true;
            } else if (flags[13]) {
                messageBoxId = -7;
                frameCounter = 0L;
                flags[13] = false;
            }
        }
        if (headerDirty) {
            // Clearing the 128x24 header also sets shownScore to -2, which forces the HUD to redraw.
            drawHudBackground(0, 0, 128, 24);
            shownScore = -2;
            headerDirty = false;
        }
        // the map is drawn into the back buffer, everything else onto the screen
        SpriteBank.graphics = bufferGraphics;
        scrollTo(cameraX, cameraY);
        drawMap();
        SpriteBank.graphics = graphics;
        if (withHud) {
            updateHud();
            drawTrickName(4, 12);
        }
        // Entries on the first `layers` slots of layerOrder are drawn behind the rider and the
        // rest in front of it. During a lane change the target slot decides the split.
        int layers = currentLane;
        // A nonzero targetLayer replaces currentLane with targetLane for this frame.
        if (targetLayer != 0) {
            layers = targetLane;
        }
        drawObjectIcons();
        int i;
        for (i = 0; i < layers; i++) {
            drawEntriesOnLayer(layerOrder[i]);
        }
        drawPlayer();
        if (withCursor) {
            assignSpriteTargets();
        }
        drawUnitsOverPlayer();
        for (; i < 6; i++) {
            drawEntriesOnLayer(layerOrder[i]);
        }
        drawStreaks();
        updateFade(3);
        // update also calls checkPickups each frame, so here it runs a second time per frame,
        // against the sprite bounds of the frame just drawn.
        checkPickups();
        if (endPhase == 3) {
            drawStatusPanel();
        } else if (idleFrames > 22 && messageBoxId == -1 && riderState == 32) {
            if (flags[2]) {
                drawText(16711680, getString(158), 64, 12, 1);
            } else {
                drawHudBackground(0, 12, 128, 10);
            }
        } else if (idleFrames == -1) {
            headerDirty = true;
            idleFrames = 0;
        }
        // updateSnapshot runs last so that the flash bars are drawn over everything else.
        updateSnapshot();
        graphics.drawImage(softkeyImages[2], 120, 120, 20);
    }

	static final int ASCII_STAR = 42;

	static final int BACK_KEY_BIT = 131072;
	static final int SELECT_KEY_BIT = 262144;

	// Draws the current message box; a leading digit in the message selects the portrait.
	public static final void drawMessage() {
		// Returns at once when no box is open; paint calls this method every frame in state 4.
		if (messageBoxId == -1) {
			return;
		}
		if (flags[17]) {
			renderScene(true, true);
			flags[17] = false;
		}
		resetClip();
		// The text is built once per box and kept until run clears message on dismissal, so the
		// string lookups run only on the first frame.
		if (message == null) {
			// The result tally text is the pass or fail title followed by strings 179 to 185, one
			// label per tally row.
			if (messageBoxId == -2) {
				int titleId = 178;
				if (levelPassed != 0) {
					titleId = 177;
				}
				message = getString(titleId);
				for (int i = 179; i < 186; i++) {
					message = message + getString(i);
				}
				// On the first frame the tally restarts at row 0, and stats[2], which grew by 96
				// per ground-trick frame, is divided by 256.
				if (frameCounter == 0L) {
					stats[7] = 0;
					stats[8] = 0;
					stats[2] >>= 8;
				}
			} else if (messageBoxId != -6 && messageBoxId != -7 && messageBoxId != -8) {
				if (messageBoxId == -3) {
					int score;
					if ((score = getBestScore(currentLevel)) == 0) {
						message = getString(190);
					} else {
						message = getString(186) + " " + score + getString(187);
					}
				} else if (messageBoxId == -4) {
					message = getString(188);
					if (resultValue != 0) {
						message = message + " : " + resultValue;
					}
				} else if (messageBoxId == -5) {
					message = getString(189);
				} else {
					message = getString(messageBoxId);
				}
			} else {
				if (messageBoxId == -8) {
					// Text of the current difficulty, strings 387 to 389.
					message = getString(387 + config[2]);
				} else if (messageBoxId == -7) {
					message = "";
					int lineCount;
					String line;
					// Collects up to six goal lines after the intro string, stopping at an empty
					// line. The first line loses its leading character, which is put back in front
					// below as the portrait digit.
					for (lineCount = 0; lineCount < 6 && (line = getString(headerValues[0] + 1 + lineCount)) != null; lineCount++) {
						if (lineCount == 0) {
							line = line.substring(1, line.length());
						}
						if (line.length() <= 0) {
							break;
						}
						message = message + "\n" + line;
					}
					String firstLine = getString(headerValues[0] + 1);
					if (lineCount > 2) {
						message = message.substring(1, message.length());
					}
					// When fewer than six lines were found, string 390 goes between the portrait
					// digit and the lines. The first '#' then becomes the goal score for the
					// current difficulty.
					if (lineCount >= 6) {
						message = firstLine.substring(0, 1) + message;
					} else {
						message = firstLine.substring(0, 1) + getString(390) + message;
					}
					byte colorIndex = config[2];
					message = replaceChar(message, '#', targetScores[colorIndex]);
				} else {
					message = getString(headerValues[0]);
				}
				playSoundEffect(7);
			}
		}
		if (message.length() == 0) {
			return;
		}
		int portrait = 0;
		int textStart = 0;
		char first = message.charAt(0);
		// A digit 0 to 9 at the start picks the portrait group and is not shown. For example,
		// "3..." shows portrait 3 and the text after the digit.
		if ('0' <= first && first <= '9') {
			portrait = (first - 48) % 10;
			textStart = 1;
		}
		String text = message.substring(textStart);
		messageLines = wrapText(text, 108);
		// Box height is one row of 10 per line plus one extra row, 14 pixels for the title and 1
		// pixel. Three lines give 55, and with hudY 24 the box starts at (128 + 24 - 55) >> 1 =
		// 48.
		int boxHeight = (messageLines + 1) * 10 + 14 + 1;
		int boxY = (128 + hudY - boxHeight) >> 1;
		// The box and its text are drawn only while frameCounter is 0. Later frames draw only the
		// portrait or the tally on top, which avoids redrawing the text.
		if (frameCounter <= 0L) {
			resetClip();
			graphics.setColor(16777215);
			graphics.fillRect(2, boxY, 124, boxHeight);
			graphics.setColor(1127287);
			graphics.drawRect(3, boxY + 1, 121, boxHeight - 3);
			graphics.drawRect(4, boxY + 2, 119, boxHeight - 5);
			if (frameCounter <= 0L) {
				portraitFrame = 0;
			}
			textMode = 0;
			drawWrappedText(text, 10, boxY + 14 + 2, 0, 0);
			return;
		}
		if (messageBoxId != -2) {
			portraitSprites.setGroup(portrait & 0xff);
			int frame;
			// Advances the portrait one cell per frame and wraps to cell 0 after the last cell.
			if ((frame = portraitSprites.findCellAt(portraitFrame)) == -1) {
				portraitFrame = 0;
				frame = 0;
			} else {
				portraitFrame++;
			}
			portraitSprites.drawGroup(portrait & 0xff, frame, 112, boxY + 14, false);
		} else {
			// Result tally: stats[7] is the row being counted up, stats[8] its animated value
			int rowY = boxY + 14 + 2;
			rowY += 10;
			for (int row = 0; row < 7; row++) {
				int color = 16777215;
				int shown;
				if (stats[7] == row) {
					// step is one tenth of the row's target in 8.8, so a row counts up in about 10
					// frames. When the count is reached, stats[8] is set to -7 (or to -1 for a
					// zero row) and counts down to -8, which then moves to the next row. A
					// finished row therefore pauses one frame and a zero row seven.
					int step = (stats[row] << 8) / 10;
					color = 16711680;
					shown = stats[8] >> 8;
					if (stats[8] < 0) {
						stats[8]--;
						if (stats[8] < -7) {
							stats[7]++;
							stats[8] = 0;
						}
						shown = stats[row];
					} else if (shown < stats[row] && stats[row] >= 2) {
						stats[8] += step;
					} else {
						if (stats[row] == 0) {
							stats[8] = -1;
						} else {
							stats[8] = -7;
						}
						shown = stats[row];
					}
				} else if (stats[7] >= row) {
					shown = stats[row];
				} else {
					shown = 0;
				}
				// Row 6 is shown as a count out of 10, matching the value of 10 that stats[6]
				// starts with.
				String label = "" + shown;
				if (row == 6) {
					label = label + "/10";
				}
				// The old number is cleared with a white fill exactly as wide as the new label,
				// and the label is then drawn right-aligned at x 118.
				int width = drawText(0, 0, label, true, false, true);
				graphics.setColor(16777215);
				graphics.setClip(118 - width, rowY + row * 10, width, 10);
				graphics.fillRect(118 - width, rowY + row * 10, width, 10);
				drawText(color, label, 118 - width, rowY + row * 10, 0);
			}
		}
		// After 100 frames string 174 blinks in the header as a prompt to continue.
		if (frameCounter > 100) {
			if (flags[2]) {
				drawText(16711680, getString(174), 64, 12, 1);
				return;
			}
			drawHudBackground(0, 12, 98, 10);
		}
	}

	/**
	 * Puts the rider at pixel (x, y) on the given layer, snaps the camera to it, rescans the
	 * visible objects and redraws the whole tile buffer. Tips, snapshots and level-select starts
	 * use it.
	 */
	public static final void setupLevel(int x, int y, int layer) {
		lastViewX = -1;
		firstVisibleUnit = -1;
		firstVisibleObject = -1;
		playerX = x << 8;
		playerY = y << 8;
		hudY = 12;
		setCurrentLayer(layer);
		updateCamera(true, true);
		updateCameraView();

		SpriteBank.graphics = bufferGraphics;

		lastTileY = -1;
		lastTileX = -1;
		scrollTo(cameraX, cameraY);
	}

	public static final int wrapText(String text, int maxWidth) {
		// Returns the cached count when the same text is wrapped again. Only lastText is compared.
		if (text.equals(lastText) && lastLineCount > 0) {
			return lastLineCount;
		}
		lastText = text;
		int textLen = text.length();
		int startIdx = 0;
		int charCount = 0;
		int lineCount = 0;
		int lastSpaceIdx = 0;
		while (startIdx < textLen) {
			char currentChar = '\0';
			boolean atEndOfText = startIdx + charCount >= textLen;
			if (!atEndOfText) {
				currentChar = text.charAt(startIdx + charCount);
			}
			int savedIdx = startIdx + charCount;
			// Each pass extends the line by one character and measures it. A line ends at the end
			// of the text, at a newline, or when it becomes wider than maxWidth.
			if (atEndOfText || currentChar == '\n' || drawText(0, 0, text.substring(startIdx, startIdx + charCount), true, false, true) > maxWidth) {
				// When no space has been seen since the line began (the line started just after
				// the last space), the word is split: all but the last character go on this line
				// with a "-", and the last character starts the next line.
				if (!atEndOfText && currentChar != '\n' && startIdx == lastSpaceIdx + 1) {
					labels[lineCount++] = text.substring(startIdx, startIdx + charCount - 1) + "-";
					startIdx += charCount - 1;
					charCount = 0;
				} else {
					int breakIdx = startIdx + charCount;
					// Otherwise the line breaks at the last space inside it, and that space is
					// skipped, because startIdx moves one past the break. A newline break also
					// skips the newline.
					if (lastSpaceIdx > startIdx && !atEndOfText && currentChar != '\n') {
						breakIdx = lastSpaceIdx;
					}
					if (atEndOfText) {
						labels[lineCount++] = text.substring(startIdx, text.length());
					} else {
						labels[lineCount++] = text.substring(startIdx, breakIdx);
					}
					startIdx += breakIdx - startIdx + 1;
					charCount = 0;
				}
			} else {
				charCount++;
			}
			// Tracks the last space, so that a later overflow can break there.
			if (currentChar == ' ') {
				lastSpaceIdx = savedIdx;
			}
		}
		lastLineCount = lineCount;
		return lineCount;
	}

	/**
	 * Key callbacks only OR bits into keyFlags. The frame loop turns those bits into presses and
	 * releases in updateKeys.
	 */
	public final void keyPressed(int keyCode) {
		keyFlags |= keyToFlag(keyCode);
		idleFrames = 0;
		headerDirty = true;
	}

	public final void keyRepeated(int keyCode) {
		keyFlags |= keyToFlag(keyCode);
		idleFrames = 0;
		headerDirty = true;
	}

	/**
	 * If updateKeys has already seen the press, the bit is cleared now. If the press and release
	 * came within one frame, the release is queued so the press still lasts a frame, and
	 * advanceKeyState clears it at the end of that frame.
	 */
	public final void keyReleased(int keyCode) {
		int flag = keyToFlag(keyCode);
		if ((previousKeyFlags & flag) != 0) {
			keyFlags &= ~flag;
		} else {
			queuedReleases |= flag;
		}
		idleFrames = 0;
		headerDirty = true;
	}

	// Maps a key code to its bit in the key mask.
	private final int keyToFlag(int keyCode) {
		// Bits 0 to 9 are the digit keys, 10 and 11 are star and hash, 12 to 16 are the negative
		// key codes -1 to -5 (with -2 on bit 15 and -3 and -4 on 13 and 14), and -6 and -7 are the
		// soft keys on bits 18 and 17. The bit position is the keyState index, and unknown codes
		// give 0.
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			return 1;
		case Canvas.KEY_NUM1:
			return 2;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 16;
		case Canvas.KEY_NUM5:
			return 32;
		case Canvas.KEY_NUM6:
			return 64;
		case Canvas.KEY_NUM7:
			return 128;
		case Canvas.KEY_NUM8:
			return 256;
		case Canvas.KEY_NUM9:
			return 512;
		case ASCII_STAR:
			return 1024;
		case '#':
			return 2048;
		case -1:
			return 4096;
		case -2:
			return 32768;
		case -3:
			return 8192;
		case -4:
			return 16384;
		case -5:
			return 65536;
		case -6:
			return SELECT_KEY_BIT;
		case -7:
			return BACK_KEY_BIT;
		default:
			return 0;
		}
	}

	/**
	 * Forgets every key phase and any buffered key. It does not touch the keyFlags masks.
	 */
	public final void clearKeyState() {
		bufferedKey = 0;
		for (int i = 0; i < 19; i++) {
			keyLatched[i] = false;
			keyState[i] = 0;
		}
	}

	/**
	 * Builds per-frame edges from the key mask: keysPressed are bits that went down and
	 * keysReleased are bits that went up since the last call. Bits 0 to 18 cover every flag that
	 * keyToFlag returns.
	 */
	private final void updateKeys() {
		// Does nothing while loading, so key phases stay at their initial values until the first
		// screen appears.
		if (gameState == 2) {
			return;
		}
		keysPressed = keyFlags & (~previousKeyFlags);
		keysReleased = previousKeyFlags & (~keyFlags);
		previousKeyFlags = keyFlags;
		// While vibraTimer runs, all phases are wiped every frame, so input is ignored for that
		// many frames.
		if (vibraTimer > 0) {
			clearKeyState();
			vibraTimer--;
		}
		for (int i = 0; i < 19; i++) {
			boolean reset = false;
			int bit = 1 << i;
			if ((keysPressed & bit) != 0) {
				keyState[i] = 1;
				reset = true;
			} else if ((keysReleased & bit) != 0) {
				// A release of a key whose phase is still 0 means the press was never seen, so it
				// counts as a press now and is latched to turn into a release next frame.
				if (keyState[i] == 0) {
					keyLatched[i] = true;
					keyState[i] = 1;
					reset = true;
				} else {
					keyState[i] = 3;
				}
			}
			if (reset) {
				bufferedKey = 0;
			}
		}
		// Idle frames count only in play while the rider stands still and is not crashed. Any
		// other frame marks a counted idle period with -1 so that renderScene can clear the hint.
		if (gameState == 3 && riderState != 1 && horizontalMotion.currentSpeed == 0) {
			idleFrames++;
		} else if (idleFrames != 0) {
			idleFrames = -1;
		}
	}

	/**
	 * Runs after paint at the end of each frame. It applies queued releases and ages every phase
	 * one step: 1 to 2, or to 3 when latched, and 3 to 0.
	 */
	private final void advanceKeyState() {
		keyFlags &= ~queuedReleases;
		// Soft-key commands never report a release, so their bits are dropped after one frame.
		keyFlags &= ~BACK_KEY_BIT;
		keyFlags &= ~SELECT_KEY_BIT;
		queuedReleases = 0;

		for (int i = 0; i < 19; i++) {
			if (keyState[i] == 1) {
				if (keyLatched[i]) {
					keyState[i] = 3;
				} else {
					keyState[i] = 2;
				}
			} else if (keyState[i] == 3) {
				keyState[i] = 0;
			}
			keyLatched[i] = false;
		}
	}

	/**
	 * Wraps the text to maxWidth and draws one line every 10 pixels. The colour -1 keeps the
	 * caller's textMode. Returns the height used in pixels.
	 */
	public static final int drawWrappedText(String text, int x, int y, int maxWidth, int align) {
		int lines = wrapText(text, maxWidth);
		int i;
		for (i = 0; i < lines; i++) {
			drawText(-1, labels[i], x, y + i * 10, align);
		}
		return i * 10;
	}

	public static final String getString(int index) {
		textBuffer.delete(0, 256);
		// A string occupies stringData from scratch[index] up to scratch[index + 1]. Each byte is
		// turned into one char.
		for (int j = stringOffsets[index]; j < stringOffsets[index + 1]; j++) {
			textBuffer.append((char) stringData[j]);
		}
		return textBuffer.toString();
	}

	/**
	 * Builds offsets from soundLengths: the first two clips give offsets 0, 126 and 253. The 12
	 * clips are copied out of /dt at byte 9050. Any exception leaves the tables partly built, and
	 * the queue is started either way.
	 */
	public static final void loadSounds() {
		try {
			System.gc();
			players = new Player[14];
			soundIsMidi = new boolean[14];
			soundOffsets = new int[15];
			int total = 0;
			soundOffsets[0] = 0;
			for (int i = 0; i < 12; i++) {
				soundIsMidi[i] = true;
				total += soundLengths[i];
				soundOffsets[i + 1] = total;
			}
			soundData = new byte[total];
			System.arraycopy(resourceData, 9050, soundData, 0, soundOffsets[12]);
		} catch (Exception ex) {
		}
		commandQueue.start();
	}

	// Skipped when config[0] is 1; ignored within 150 ms of the last played sound.
	public static final void playSoundEffect(int id) {
		// config[0] == 1 means sound is off.
		if (config[0] == 1) {
			return;
		}
		if (System.currentTimeMillis() - lastSoundTime >= 150) {
			commandQueue.enqueue(id);
		}
	}

	/**
	 * Plays clip sound from soundData through a new Player. Player states compared here are 0
	 * CLOSED, 100 UNREALIZED, 300 PREFETCHED and 400 STARTED.
	 */
	public final boolean playSound(int sound) {
		// stopSound runs first and sets currentSound to -1, so the following reuse block is
		// skipped and a fresh Player is created on every call.
		stopSound();
		long now = System.currentTimeMillis();
		boolean sameSound = false;
		try {
			try {
				if (currentSound != -1 && currentSound < 12) {
					if (now - lastSoundTime < 40) {
						return false;
					}
					if (currentSound == sound) {
						sameSound = true;
					}
					if (sound < 12 && sound >= 0) {
						synchronized (players) {
							if (!sameSound) {
								if (players[currentSound] != null && players[currentSound].getState() != 0) {
									players[currentSound].close();
								}
								players[currentSound] = null;
							}
						}
						currentSound = -1;
					}
				}
				if (sound < 12 && sound >= 0) {
					// The stream covers only this clip's bytes, from its offset for its length.
					ByteArrayInputStream stream = new ByteArrayInputStream(soundData, soundOffsets[sound], soundLengths[sound]);
					stream.reset();
					synchronized (players) {
						if (!sameSound) {
							if (soundIsMidi[sound]) {
								players[sound] = Manager.createPlayer(stream, "audio/midi");
							} else {
								players[sound] = Manager.createPlayer(stream, "audio/amr");
							}
							// Player events go to the MIDlet instance as its listener.
							players[sound].addPlayerListener(cMIDlet.instance);
							if (players[sound].getState() != 0) {
								try {
									players[sound].realize();
								} catch (MediaException ex) {
								}
							}
							if (players[sound].getState() != 100) {
								try {
									players[sound].start();
								} catch (MediaException ex) {
								}
							}
						} else if (players[sound] != null) {
							if (players[sound].getState() == 400) {
								try {
									players[sound].stop();
								} catch (MediaException ex) {
								}
								try {
									players[sound].start();
								} catch (MediaException ex) {
								}
							}
							if (players[sound].getState() == 300) {
								try {
									players[sound].start();
								} catch (MediaException ex) {
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				synchronized (players) {
					if (players[sound] != null) {
						players[sound] = null;
					}
				}
				// On failure the Player slot is emptied and true is returned without recording the
				// sound as current.
				return true;
			}
		} catch (ArrayIndexOutOfBoundsException ex) {
		}
		// Success records the clip and its start time; both gate later calls.
		currentSound = sound;
		lastSoundTime = now;
		return true;
	}

	/**
	 * Closes the Player of the current clip and marks nothing as playing.
	 */
	public static final void stopSound() {
		try {
			if (currentSound != -1 && currentSound < 12) {
				synchronized (players) {
					if (players[currentSound] != null) {
						players[currentSound].close();
					}
					players[currentSound] = null;
				}
			}
			currentSound = -1;
			// A start time far in the past lets the next playSoundEffect pass its 150 ms gate at
			// once.
			lastSoundTime = -1000000L;
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes progress, best scores and config as records 1, 2 and 3 of store "gss2". overwrite
	 * false adds them as new records, which on a new store receive ids 1 to 3 in that order.
	 */
	public static final void saveRecords(boolean overwrite)
	{
		try {
			recordStore = RecordStore.openRecordStore("gss2", true);
			if (overwrite) {
				recordStore.setRecord(1, levelProgress, 0, 54);
				recordStore.setRecord(2, bestScores, 0, 36);
				recordStore.setRecord(3, config, 0, 4);
			} else {
				recordStore.addRecord(levelProgress, 0, 54);
				recordStore.addRecord(bestScores, 0, 36);
				recordStore.addRecord(config, 0, 4);
			}
		} catch (Exception _ex) {
		}
		try {
			recordStore.closeRecordStore();
		} catch (Exception _ex) {
		}
	}

	/**
	 * Replaces only the first occurrence of target with the decimal text of replacement.
	 */
	public static final String replaceChar(String text, char target, int replacement) {
		String result = text;
		int idx = text.indexOf(target);
		if (idx != -1) {
			result = result.substring(0, idx) + replacement + result.substring(idx + 1, text.length());
		}
		return result;
	}

	/**
	 * Names for trick and move ids. 255 and 254 stand for any air trick and any grind, and other
	 * ids read the trick name strings from 366.
	 */
	public static final String getMoveName(int id) {
		if (id == 255) {
			return "AllAir";
		}
		if (id == 254) {
			return "AllSlide";
		}
		return getString(366 + id);
	}

	/**
	 * Builds the list of move names an entry asks for, shown next to snapshot entries and in the
	 * snapshot viewer.
	 */
	public static final String getEntryMoveText(int entry) {
		String result = "";
		if (entry >= entryCount) {
			return result;
		}
		// With bit 0x80 set, entryData[entry][0] is a count of move ids that follow. Otherwise
		// only entry 1 is used. Every name ends with a space.
		boolean multiEntry = (entryFlags[entry] & 0x80) != 0;
		if (multiEntry) {
			for (int i = 1; i <= entryData[entry][0]; i++) {
				result = result + getMoveName(entryData[entry][i] & 0xff) + " ";
			}
		} else {
			result = result + getMoveName(entryData[entry][1] & 0xff) + " ";
		}
		return result;
	}

	/**
	 * Returns the row of levelTable whose id matches, or 1 when no row does.
	 */
	public static final int findLevelRow(int level) {
		for (int i = 0; i < 18; i++) {
			if (levelTable[i][0] == level) {
				return i;
			}
		}
		return 1;
	}

	/**
	 * Returns a value from min up to max - 1. For example, randomRange(237, 239) gives 237 or 238.
	 * When min equals max it returns min without drawing a number.
	 */
	public static final int randomRange(int min, int max) {
		if (max - min == 0) {
			return min;
		}
		int i = random.nextInt();
		if (i < 0) {
			i = -i;
		}
		return i % (max - min) + min;
	}

    /**
     * Keeps val within min and max, both included.
     */
    public static final int clamp(int val, int min, int max) {
        if (val < min) val = min;
        if (val > max) val = max;
        return val;
    }

    /**
     * Blends from the start value to the end value by amount out of 256. For example, lerp(1000,
     * 2000, 46) = 1000 + (1000 * 46 >> 8) = 1179.
     */
    public static final int lerp(int from, int to, int amount) {
        if (amount < 0) amount = 0;
        if (amount > 256) amount = 256;
        return from + (((to - from) * amount) >> 8);
    }

	/**
	 * Shows the snapshot at snapshotIndex in state 6. A new index rebuilds the level view with the
	 * stored rider pose; later frames add the frame border and the arrows.
	 */
	public static final void drawSnapshot() {
		// snapshotData holds 5 shorts per snapshot: sprite group, layer, x, y and entry index.
		int base = snapshotIndex * 5;
		if (snapshotIndex != shownSnapshot) {
			shownSnapshot = snapshotIndex;
			// Repositions the camera on the stored pixel position and layer, then draws the stored
			// sprite group into the wrapping buffer.
			setupLevel(snapshotData[base + 2], snapshotData[base + 3], snapshotData[base + 1]);
			// frameCounter restarts at 0; paint raises it to 1 on the next frame, which draws the
			// border once.
			frameCounter = 0L;
			clearScreen(0);
			SpriteBank.graphics = bufferGraphics;
			int snapshotX = snapshotData[base + 2];
			int snapshotY = snapshotData[base + 3];
			playerSprite.setGroup(snapshotData[base + 0]);
			playerSprite.computeBounds();
			// The sprite is drawn at its wrapped buffer position and at copies shifted by one
			// buffer width or height, so a sprite that crosses a wrap edge still shows whole.
			playerSprite.drawFrame(snapshotX % 140, snapshotY % 120, false);
			playerSprite.drawFrame(snapshotX % 140 - 140, snapshotY % 120, false);
			playerSprite.drawFrame(snapshotX % 140, snapshotY % 120 - 120, false);
			playerSprite.drawFrame(snapshotX % 140 - 140, snapshotY % 120 - 120, false);
			playerSprite.drawFrame(snapshotX % 140 + 140, snapshotY % 120, false);
			playerSprite.drawFrame(snapshotX % 140, snapshotY % 120 + 120, false);
			playerSprite.drawFrame(snapshotX % 140 + 140, snapshotY % 120 + 120, false);
			screenWidth = 20;
			hudY = 12;
			drawMap();
			return;
		}
		if (frameCounter == 1L) {
			resetClip();
			graphics.setColor(0);
			graphics.fillRect(0, 116, 128, 12);
			graphics.fillRect(118, 0, 10, 128);
			graphics.fillRect(0, 0, 10, 128);
			graphics.setClip(0, 0, 128, 116);
			// Eleven white squares per side, every 10 pixels from y 16, frame the picture like a
			// film strip.
			for (int dot = 0; dot < 21; dot += 2) {
				for (int side = 0; side < 2; side++) {
					int dotX = 4;
					if (side == 1) {
						dotX = 119;
					}
					graphics.setColor(16777215);
					graphics.fillRect(dotX, dot * 5 + 12 + 4, 5, 5);
				}
			}
			// The header names the moves asked for by the entry that triggered this snapshot.
			drawText(16777215, getEntryMoveText(snapshotData[snapshotIndex * 5 + 4]), 64, 1, 1);
		}
		resetClip();
		graphics.setColor(0);
		graphics.fillRect(22, 2, 7, 7);
		graphics.fillRect(106, 2, 7, 7);
		graphics.fillRect(0, 116, 128, 12);
		if (flags[2]) {
			drawText(16777215, getString(174), 64, 116, 1);
			resetClip();
			if (snapshotIndex != 0) {
				graphics.drawImage(softkeyImages[1], 22, 2, 20);
			}
			// The right arrow blinks unless this is the last snapshot, and the left arrow unless
			// it is the first.
			if (snapshotIndex != snapshotCount - 1) {
				graphics.drawImage(softkeyImages[0], 106, 2, 20);
			}
		}
	}

    /**
     * Reads `length` blocks, each with a 16-bit little-endian size that counts its own two bytes.
     * Prefix bytes 0x0A, 0x00 give 8 data bytes. The arrays are copies, so resourceData can be
     * replaced afterwards.
     */
    public static final byte[][] readByteArrays(int offset, int length) {
        byte result[][] = new byte[length][];
        for (int i = 0; i < length; i++) {
            int len = resourceData[offset++] & 0xff | (resourceData[offset++] & 0xff) << 8;
            len -= 2;
            result[i] = new byte[len];
            System.arraycopy(resourceData, offset, result[i], 0, len);
            offset += len;
        }

        return result;
    }

    /**
     * Zeroes the saved arrays in place, so levelProgress and config must already be allocated,
     * and config must hold at least 4 bytes.
     */
    public static final void clearData() {
        // Clears every level on all three shelves, all 18 best scores and all four settings.
        for (int i = 0; i < levelProgress.length; ++i) {
            levelProgress[i] = 0;
        }
        for (int i = 0; i < 36; ++i) {
            bestScores[i] = 0;
        }
        for (int i = 0; i < 4; ++i) {
            config[i] = 0;
        }
    }

    /**
     * Sets flags[7], clears the saved data, and adds the cleared records to the store when write
     * is true.
     */
    public static final void resetSaveData(boolean write) {
        flags[7] = true;
        clearData();
        if (write) {
            saveRecords(false);
        }
    }

    /**
     * Reads the three records of "gss2" into the arrays from allocateBuffers. When the store is
     * missing or a read fails, the data is cleared and a fresh store is written.
     */
    public static final void loadRecords() {
        try {
            recordStore = null;
            recordStore = RecordStore.openRecordStore("gss2", false);
            clearData();
            recordStore.getRecord(1, levelProgress, 0);
            recordStore.getRecord(2, bestScores, 0);
            recordStore.getRecord(3, config, 0);
            recordStore.closeRecordStore();
        } catch (Exception x) {
            try {
                // recordStore may still be null here if opening failed; the surrounding catch
                // absorbs that.
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
            resetSaveData(true);
        }
    }

    /**
     * Draws one step of the square wipe; returns true once every cell is fully filled.
     */
    public static final boolean wipeTransition() {
        // A running wipe drops frames to 15 ms; updateState sets 90 again after the switch.
        if (frameDelayMs == 90L) {
            frameDelayMs = 15L;
        }
        graphics.setClip(0, 0, 128, 128);
        int rows = 0;
        boolean done = false;
        // Each frame draws 72 black squares (9 by 8) centred on a 16-pixel grid, each 2 *
        // wipePhase pixels wide. Nothing is cleared in between, so the squares grow over the old
        // screen.
        for (int x = 0; x < 9; ++x) {
            for (int y = 0; y < 8; ++y) {
                int dim = 2 * wipePhase;
                if (dim >= 16) {
                    dim = 16;
                    ++rows;
                }
                graphics.setColor(0);
                graphics.fillRect(x * 16 + 8 - dim / 2, y * 16 + 8 - dim / 2, dim, dim);
            }
        }
        // When all 72 squares are full size, the whole screen is filled black and the wipe reports
        // done.
        if (rows == 72) {
            done = true;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 128);
        }
        return done;
    }

    /**
     * Called by serviceRepaints inside run's loop. It draws the current state, then advances
     * frameCounter and the blink flag, then lets updateState carry out any pending switch.
     */
    public final void paint(Graphics g) {
        // While paused is set, neither drawing nor the state switch runs.
        if (paused) {
            return;
        }
        try {
            graphics = g;
            SpriteBank.graphics = g;
            // While a switch is pending, nothing of the old screen is redrawn; only the wipe in
            // updateState draws.
            if (gameState != 1 && pendingState == -1) {
                if (gameState == 3) {
                    renderScene(true, true);
                } else {
                    switch (gameState) {
                        case 2: {
                            // The loading screen shows the logo once until step 4 and text pages
                            // at steps 4 and 8. The progress bar below is loadStep * 114 / 12
                            // pixels wide, 57 at step 6.
                            if (loadStep < 4) {
                                if (!flags[9]) {
                                    clearScreen(0);
                                    if (logo != null) {
                                        graphics.drawImage(logo, 11, 48, 20);
                                    }
                                    flags[9] = true;
                                }
                            } else if (loadStep == 4 || loadStep == 8) {
                                int lines = loadStep == 8 ? 5 : 8;
                                int baseStr = loadStep == 8 ? 425 : 417;
                                clearScreen(0);
                                // Centres the page vertically: 8 lines give dy = 32 - 40 = -8, so
                                // the first line sits at y 12.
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
                            graphics.fillRect(7, 118, loadStep * 114 / 12, 2);
                            break;
                        }
                        case 4: {
                            drawMessage();
                            break;
                        }
                        case 5: {
                            requestScreen(4, 0L);
                            break;
                        }
                        case 6: {
                            drawSnapshot();
                            break;
                        }
                        case 8: {
                            renderFrame();
                            break;
                        }
                        case 9: {
                            // After a tip has been picked, the tip scene is drawn once and the
                            // bottom bar is cleared every frame. Once loading has reached phase 2,
                            // string 174 blinks there.
                            if (tipText.length() > 0) {
                                if (!tipShown) {
                                    drawTipText();
                                }
                                graphics.setColor(0);
                                resetClip();
                                graphics.fillRect(0, 116, 128, 12);
                                if (flags[2] && levelLoadStep == 2) {
                                    drawText(16777215, getString(174), 64, 117, 1);
                                }
                                break;
                            }
                            drawLevelLabel();
                            break;
                        }
                        case 10: {
                            // The level-intro scroll shows nothing for its first four frames,
                            // while the camera settles.
                            if (frameCounter <= 3L && introScroll[3] != 0) {
                                break;
                            }
                            renderScene(true, false);
                            if (introScroll[3] == 1) {
                                if (flags[2]) {
                                    drawText(16711680, getString(176), 64, 12, 1);
                                    break;
                                }
                                drawHudBackground(0, 12, 128, 10);
                            }
                            break;
                        }
                        case 12:
                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            renderMenu();
                            break;
                        }
                        case 13: {
                            frameDelayMs = 17L;
                            graphics.setColor(0);
                            graphics.setClip(0, 0, 128, 128);
                            graphics.fillRect(0, 0, 128, 128);
                            graphics.drawImage(dialogImage, 40, 55, 20);
                            playerSprite.setGroup(45);
                            // findCellAt returns -1 once frameCounter runs past the animation. The
                            // code below then requests returnState and restores the 90 ms delay.
                            int cell = playerSprite.findCellAt((int) frameCounter);
                            if (cell != -1) {
                                playerSprite.selectFrame(cell);
                                SpriteBank.graphics = graphics;
                                playerSprite.computeBounds();
                                int spriteX = 60 + spriteOffsets[2 * cell];
                                int spriteY = 75 + spriteOffsets[2 * cell + 1];
                                // playerX and playerY follow the drawn sprite's centre, so the
                                // streaks spawned at frame 24 of state 13 start at the rider.
                                playerX = (playerSprite.minX + playerSprite.maxX >> 1) + spriteX << 8;
                                playerY = spriteY << 8;
                                playerSprite.drawFrame(spriteX, spriteY, false);
                                // drawStreaks runs with hudY at 0, and hudY is set back to 24
                                // afterwards.
                                hudY = 0;
                                drawStreaks();
                                hudY = 24;
                                break;
                            }
                            pendingState = returnState;
                            frameDelayMs = 90L;
                            break;
                        }
                        case 14: {
                            if (frameCounter == 0L) {
                                drawDialogFrame(true, false);
                                clearScreen(0);
                                resetClip();
                                graphics.drawImage(backBuffer, 0, 4, 20);
                                // Each key list string is split at its first colon: the part after
                                // the colon is drawn from the left edge, and the part before it is
                                // right-aligned at x 126. Strings without a colon are skipped.
                                for (int line = 0; line < 8; ++line) {
                                    String entry = getString(241 + line);
                                    int colon = entry.indexOf(":");
                                    int lineY = 30 + line * 10;
                                    if (colon > 0) {
                                        drawText(16777215, entry.substring(colon + 1, entry.length()), 2, lineY, 0);
                                        drawText(16777215, entry.substring(0, colon), 126, lineY, 4);
                                    }
                                }
                            }
                            drawSoftKeys(1);
                            break;
                        }
                        case 15: {
                            clearScreen(0);
                            int yPos = 0;
                            int revealWidth = 0;
                            // Each page lasts 52 frames: pageFrame is the frame within the page.
                            // revealWidth widens the reveal clip, which reaches the full 128
                            // pixels at frame 13; frame 6 gives 59.
                            int pageFrame = (int) frameCounter % 52;
                            int page = (int) frameCounter / 52;
                            revealWidth = pageFrame * 128 / 13;
                            if (page >= 15) {
                                pendingState = 8;
                                break;
                            }
                            // On each page's first frame, the page is composed off screen in the
                            // back buffer. "x.x.x" in any line is replaced by the version, and
                            // empty lines are dropped.
                            if (pageFrame == 0) {
                                int lineIndex = 1;
                                String title = getString(249 + page * 7);
                                String bodyTxt = "";
                                while (lineIndex < 7) {
                                    String pageLine = getString(249 + page * 7 + lineIndex);
                                    if (pageLine.indexOf("x.x.x") != -1) {
                                        pageLine = pageLine.substring(0, pageLine.indexOf("x.x.x")) + getVersion()
                                                + pageLine.substring(pageLine.indexOf("x.x.x") + 5, pageLine.length());
                                    }
                                    if (pageLine.length() != 0) {
                                        bodyTxt = bodyTxt + pageLine + "\n";
                                    }
                                    ++lineIndex;
                                }
                                int lines = wrapText(bodyTxt, 128);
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
                            // Once the page has scrolled far enough, frameCounter jumps to the
                            // start of the next page. Otherwise the page scrolls up 4 pixels per
                            // frame from frame 26, and the reveal clip and the sprite move right
                            // during the first 13 frames.
                            if (pageFrame - 26 >= (64 + lineCount * 16 + 32) / 4) {
                                frameCounter = ((int) frameCounter / 52 + 1) * 52;
                            } else {
                                if (pageFrame >= 26) {
                                    yPos = -(pageFrame - 26) * 4;
                                }
                                graphics.setClip(0, 0, revealWidth, 128);
                                graphics.drawImage(backBuffer, 0, yPos, 20);
                                if (pageFrame < 14) {
                                    SpriteBank.graphics = graphics;
                                    playerSprite.drawGroup(5, pageFrame, revealWidth, 80, false);
                                }
                                resetClip();
                            }
                            drawSoftKeys(1);
                            break;
                        }
                        case 16: {
                            if (frameCounter == 0L) {
                                // Drawn only on the first frame; state 16 then waits 39 frames in
                                // run before going to state 9.
                                clearScreen(0);
                                // A levelSet of -1 falls back to image 0. Any other value must
                                // be 0 or 1 to index levelSetImages.
                                int imageIndex = levelSet != -1 ? levelSet : 0;
                                graphics.setColor(16777215);
                                graphics.fillRect(14, 38, 100, 51);
                                graphics.drawImage(levelSetImages[imageIndex], 16, 40, 20);
                                textMode = 0;
                                drawCenteredText(64, 22, getString(354), false);
                                drawCenteredText(64, 98, getString(355 + imageIndex), false);
                            }
                            break;
                        }
                        case 17: {
                            clearScreen(0);
                            // Frame 1 only plays sound 8. From frame 15 the three pages of text
                            // type out one character per frame.
                            if (1L == frameCounter) {
                                playSoundEffect(8);
                                break;
                            }
                            if (frameCounter >= 15L) {
                                String text = "";
                                for (int page = 0; page < 3; ++page) {
                                    for (int line = 0; line < 3; ++line) {
                                        String withLine = text + getString(357 + line + page * 3);
                                        if (line != 2) {
                                            text = withLine + "\n";
                                        } else {
                                            text = withLine + "    ";
                                        }
                                    }
                                    if (page != 2) {
                                        text = text + "#";
                                    }
                                }
                                int shownChars;
                                // shownChars grows one per frame. '#' separates pages, so only the
                                // text after the last '#' typed so far is shown, which clears the
                                // screen as each page begins.
                                if ((shownChars = (int) frameCounter - 15) > text.length()) {
                                    shownChars = text.length();
                                }
                                text = text.substring(0, shownChars);
                                int hashPos = text.lastIndexOf('#');
                                if (hashPos >= 0) {
                                    if (hashPos != text.length() - 1) {
                                        text = text.substring(hashPos + 1, text.length());
                                    } else {
                                        text = "";
                                    }
                                }
                                graphics.setColor(16711680);
                                textMode = 1;
                                drawWrappedText(text, 8, 8, 112, 0);
                            }
                            SpriteBank.graphics = graphics;
                            bigSprite.drawGroup(71, 0, 60, 84, false);
                            bonusSprite.drawGroup(31, frameCounter >= 15L && flags[2] ? 1 : 0, 60, 84, false);
                            int planeX = 68;
                            // For 15 frames the sprite slides in from x 0 to x 68, and its cell
                            // follows the frame up to 15.
                            if (frameCounter < 15L) {
                                planeX = (int) frameCounter * 68 / 15;
                            }
                            int planeFrame = (int) frameCounter;
                            if (planeFrame > 15) {
                                planeFrame = 15;
                            }
                            playerSprite.drawGroup(43, planeFrame, planeX, 118, false);
                            break;
                        }
                        case 26: {
                            resetClip();
                            clearScreen(0);
                            textMode = 0;
                            // Sound question: string 430 centred, with string 8 over the left soft
                            // key and string 7 over the right one.
                            String text = getString(430);
                            int lines = wrapText(text, 112);
                            int top = 64 - lines * 10 / 2;
                            drawWrappedText(text, 64, top, 112, 1);
                            drawText(16777215, getString(8), 2, 117, 0);
                            drawText(16777215, getString(7), 126, 117, 4);
                            break;
                        }
                        default:
                            break;
                    }
                }
                // flags[2] is true for frames where frameCounter % 4 is 0 or 1, which gives a
                // two-on, two-off blink for every screen.
                ++frameCounter;
                flags[2] = frameCounter % 4L < 2L;
            }
            updateState();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Advances a pending switch to pendingState, where -1 means none. Nothing happens while
     * loadStep is zero or below, so any switch waits until that counter has started.
     */
    public final void updateState() {
        // Also waits until loading has started, so a switch requested during step 0 stays pending.
        if (pendingState == -1 || loadStep <= 0) {
            return;
        }
        boolean fadeCompleted = false;
        if (pendingState != gameState) {
            // states listed in menuTables[1] switch without the wipe
            byte[] skipStates = menuTables[1];
            // A switch to or from any state in menuTables[1] finishes at once without a wipe.
            for (int i = 0; i < skipStates.length; ++i) {
                byte state = skipStates[i];
                if (state == gameState || state == pendingState) {
                    fadeCompleted = true;
                }
            }
            if (!fadeCompleted) {
                fadeCompleted = wipeTransition();
            }
            // wipePhase grows by one each frame, and the wipe squares reach their full 16 pixels
            // at phase 8.
            ++wipePhase;
        } else {
            pendingState = -1;
        }
        if (fadeCompleted) {
            // Entering the main menu plays sound 6. Leaving it sets flags[8], so renderFrame
            // redraws the menu background the next time it shows.
            if (pendingState == 8) {
                playSoundEffect(6);
            }
            if (gameState == 8) {
                flags[8] = true;
            }
            // Entering play restores the play layout: no horizontal offset, HUD height 24, header
            // redraw.
            if (pendingState == 3) {
                screenWidth = 0;
                hudY = 24;
                headerDirty = true;
            }
            // Coming back from state 5 to play keeps frameCounter, which requestScreen has
            // restored from pauseTime.
            if (pendingState != 3 || gameState != 5) {
                frameCounter = 0L;
            }
            gameState = pendingState;
            pendingState = -1;
            wipePhase = 0;
            // Every completed switch restores the 90 ms frame, ending the 15 ms used during the
            // wipe.
            frameDelayMs = 90L;
        }
    }

    /**
     * Game thread: sets up commands and the sound queue, loads the first resource, logo, saves,
     * menu tables, strings and font, then runs one frame per pass until gameState is 1, and saves
     * and exits.
     */
    public final void run() {
        try {
            setCommandListener(this);
            addCommand(leftCommand);
            addCommand(rightCommand);
            commandQueue = new CommandQueue(this);
            loadResource("/dt", 0x4CAF);
            // The logo is the first 0x29e bytes of /dt; the menu tables follow at that offset.
            logo = Image.createImage(resourceData, 0, 0x29e);
            allocateBuffers();
            loadRecords();
            // Menu tables: six length-prefixed blocks after the image data
            int pos = 0x29e;
            int j;
            for (j = 0; j < 6; j++) {
                // Menu table lengths are 16-bit little-endian and, unlike readByteArrays, do not
                // count the two length bytes.
                int blockLength = (resourceData[pos++] & 0xff) | ((resourceData[pos++] & 0xff) << 8);
                menuTables[j] = new byte[blockLength];
                System.arraycopy(resourceData, pos, menuTables[j], 0, blockLength);
                pos += blockLength;
            }

            // String table: count, then one length per string, then the string bytes
            short stringCount = (short) (resourceData[924] & 0xff | (resourceData[925] & 0xff) << 8);
            stringOffsets = new int[stringCount + 1];
            // The string bytes fill a 0x1fbc-byte region after the count, less the two-byte length
            // of each string.
            stringData = new byte[0x1fbc - (stringCount << 1)];
            int stringPos = 926 + (stringCount << 1);
            stringOffsets[0] = 0;
            for (int i1 = 0; i1 < stringCount; i1++) {
                short stringLength = (short) (resourceData[926 + (i1 << 1)] & 0xff | (resourceData[926 + (i1 << 1) + 1] & 0xff) << 8);
                System.arraycopy(resourceData, stringPos, stringData, stringOffsets[i1], stringLength);
                stringOffsets[i1 + 1] = stringOffsets[i1] + stringLength;
                stringPos += stringLength;
            }

            loadResource("/mm", 0x2db8);
            // The font is built while /mm is loaded; loading step 10 loads /mm again for its
            // images.
            font = new SpriteBank(4249, -4);
            gameState = 2;
            while (gameState != 1) {
                // While paused the loop spins without waiting, since no frame work or pacing runs.
                if (paused) {
                    continue;
                }
                long frameStart = System.currentTimeMillis();
                // gameTime only advances in screens 3 and 13, by 23 per frame.
                if (gameState == 3 || gameState == 13) {
                    gameTime += 23;
                }
                updateKeys();
                // A soft key that commandAction set to 1 becomes 2 for this frame's game code, and
                // is cleared after paint below.
                if (selectKeyState == 1) {
                    selectKeyState = 2;
                }
                if (backKeyState == 1) {
                    backKeyState = 2;
                }
                // No game logic runs while a switch is pending, so input cannot act twice during a
                // wipe.
                if (pendingState == -1) {
                    if (gameState == 3) {
                        // Keys are wiped during the roll-in, so nothing pressed then takes effect.
                        if (riderState == 32768) {
                            clearKeyState();
                        }
                        fireBufferedKey();
                        handlePlayInput();
                        // An open box turns the frame into a switch to state 4, and the rider is
                        // not updated on that frame.
                        if (messageBoxId != -1) {
                            pendingState = 4;
                        } else {
                            update();
                            updateCamera(false, false);
                            updateCameraView();
                        }
                    } else {
                        switch (gameState) {
                            case 2:
                                // One loading step per frame until step 12. The next frame
                                // requests the sound question, with the main menu as the state to
                                // return to.
                                if (!flags[0]) {
                                    loadNextStep();
                                    if (loadStep == 12) {
                                        flags[0] = true;
                                    }
                                    break;
                                }
                                pendingState = 26;
                                returnState = 8;
                                break;
                            case 4:
                                // A box closes on release of key 5 or 16, but not on its first
                                // frame, so the key that opened a box does not close it at once.
                                if (frameCounter > 0L && (keyState[5] == 3 || keyState[16] == 3)) {
                                    headerDirty = true;
                                    messageBoxId = -1;
                                    message = null;
                                    if (endPhase == 0) {
                                        pendingState = 3;
                                    } else if (endPhase == 4) {
                                        // Phase 4 shows the tally (box -2) unless the layout is
                                        // mirrored or the level came from level select; then it
                                        // goes straight to phase 6.
                                        if (!flags[12] && !flags[10]) {
                                            endPhase = 5;
                                            if (stats[6] < 0) {
                                                stats[6] = 0;
                                            }
                                            messageBoxId = -2;
                                            frameCounter = 0L;
                                        } else {
                                            endPhase = 6;
                                        }
                                    } else if (endPhase == 5) {
                                        // The first press in phase 5 completes the tally at once,
                                        // and the second press leaves it.
                                        if (stats[7] < 7) {
                                            stats[7] = 7;
                                            messageBoxId = -2;
                                        } else {
                                            endPhase = 6;
                                        }
                                    }
                                    // Phase 6 is terminal. It resets endPhase to 0 and picks the
                                    // next state, with pending choices first, then flags[10], then
                                    // levelPassed.
                                    if (endPhase == 6) {
                                        flags[34] = false;
                                        endPhase = 0;
                                        // Snapshots taken during the level are shown first. From
                                        // level select the result menu 4 follows, after a pass the
                                        // next level, and after a fail the retry menu 6.
                                        if (snapshotCount > 0) {
                                            pendingState = 6;
                                            randomRange(0, 3);
                                            playSoundEffect(8);
                                        } else if (flags[10]) {
                                            pendingState = 12;
                                            menuCode = 4;
                                        } else if (levelPassed != 0) {
                                            selectNextLevel();
                                            // selectNextLevel may itself request state 16 or 17;
                                            // those requests are kept instead of being replaced by
                                            // 9.
                                            if (pendingState != 16 && pendingState != 17) {
                                                pendingState = 9;
                                            }
                                        } else {
                                            pendingState = 23;
                                            menuCode = 6;
                                            redrawRequested = true;
                                        }
                                    }
                                }
                                break;
                            case 5:
                                if ((screenFlags & 0x20) != 0) {
                                    break;
                                }
                                handleMenuInput();
                                break;
                            case 6:
                                if (keyState[6] == 3 || keyState[14] == 3) {
                                    snapshotIndex++;
                                }
                                if (keyState[4] == 3 || keyState[13] == 3) {
                                    snapshotIndex--;
                                }
                                snapshotIndex = (byte) clamp(snapshotIndex, 0, snapshotCount - 1);
                                if (keyState[5] == 3 || keyState[18] == 3 || selectKeyState == 2) {
                                    hudY = 24;
                                    snapshotIndex = 0;
                                    snapshotCount = 0;
                                    shownSnapshot = -1;
                                    if (flags[10]) {
                                        pendingState = 12;
                                        menuCode = 4;
                                    } else {
                                        pendingState = 9;
                                        selectNextLevel();
                                    }
                                }
                                break;
                            case 8:
                                // Main menu entries are identified by their string id. Position 0
                                // always starts the game, and ids 1, 3, 20, 4 and 5 open level
                                // select, options, the key list, the paged text and the exit
                                // confirmation.
                                byte entryId = menuTables[0][menuIndex];

                                if (keyState[5] == 3 || keyState[16] == 3 || keyState[18] == 3 || selectKeyState == 2) {

                                    if (menuIndex == 0) {
                                        flags[10] = false;
                                        pendingState = 9;
                                        selectNextLevel();
                                    } else if (entryId == 1) {
                                        menuCode = 3;
                                        redrawRequested = true;
                                        pendingState = 22;
                                    } else if (entryId == 3) {
                                        pendingState = 21;
                                        menuCode = 2;
                                        redrawRequested = true;
                                    } else if (entryId == 20) {
                                        pendingState = 14;
                                        returnState = 8;
                                    } else if (entryId == 4) {
                                        pendingState = 15;
                                        returnState = 8;
                                    } else if (entryId == 5) {
                                        returnMenuCode = menuCode;
                                        menuCode = 5;
                                        redrawRequested = true;
                                        pendingState = 24;
                                        returnState = 1;
                                    }
                                } else if (keyState[13] == 3 || keyState[4] == 3) {
                                    menuIndex--;
                                    playSoundEffect(4);
                                } else if (keyState[14] == 3 || keyState[6] == 3) {
                                    menuIndex++;
                                    playSoundEffect(4);
                                }
                                // Wrap the menu cursor around
                                int menuLength = menuTables[0].length;
                                // Moving left from the first entry wraps to the last entry, and
                                // the modulo wraps past the end.
                                if (menuIndex < 0) {
                                    menuIndex += menuLength;
                                }

                                menuIndex %= menuLength;
                                break;
                            case 9:
                                // Phase 0 reads the level name early so that the label can show it
                                // before the level itself is parsed.
                                if (levelLoadStep == 0) {
                                    playSoundEffect(8);
                                    tipText = "";
                                    mapData = findRecordRow(currentLevel, levelTable, 18);
                                    headerValues[4] = readShort(mapData, 3);
                                    drawLevelLabel();
                                    levelLoadStep = 1;
                                    break;
                                }
                                if (levelLoadStep == 1) {
                                    loadLevel(currentLevel);
                                    resetPlayer(false);
                                    // Level 1 starts the message chain with the difficulty box;
                                    // other levels start with the intro text.
                                    flags[18] = currentLevel == 1;
                                    flags[15] = !flags[18];
                                    levelLoadStep = 2;
                                    break;
                                }
                                if (levelLoadStep == 2) {
                                    // After 13 frames, a level-select start places the rider at
                                    // once, while a normal start picks a tip to show. A tip stays
                                    // until key 5 is released.
                                    if (tipText.length() == 0 && frameCounter > 13) {
                                        if (flags[10]) {
                                            setupLevel(60, 241, 6);
                                            levelLoadStep = -1;
                                        } else {
                                            pickTip();
                                        }
                                    }
                                    if (tipText.length() > 0 && frameCounter > 13 && keyState[5] == 3) {
                                        levelLoadStep = -1;
                                    }
                                    break;
                                }
                                if (levelLoadStep == -1) {
                                    // Level select and levels 1 to 3 go straight to play. Other
                                    // levels first scroll the camera over the course in state 10,
                                    // from x 60 px to 200 px before the end.
                                    if (flags[10] || currentLevel <= 3) {
                                        pendingState = 3;
                                        updateCamera(true, true);
                                    } else {
                                        pendingState = 10;
                                        introScroll[0] = 0x3c00;
                                        introScroll[1] = levelEnd - 51200;
                                        introScroll[2] = -1;
                                        introScroll[3] = 1;
                                        introScroll[4] = 3;
                                        headerDirty = true;
                                    }
                                    if (currentLevel >= 10 && currentLevel <= 12) {
                                        bonusEnabled = true;
                                    } else {
                                        bonusEnabled = false;
                                    }
                                    headerDirty = true;
                                    levelLoadStep = 0;
                                    // The rider is reset and dropped in from y 255 px in the
                                    // roll-in state, which clears any placement done by
                                    // setupLevel.
                                    resetPlayer(false);
                                    verticalMotion.start(65280, 0, 0, true);
                                    playerY = 65280;
                                    setTargetY(65280, 65280);
                                    setState(32768);
                                    snapshotCount = 0;
                                    hudY = 24;
                                    screenWidth = 0;
                                }
                                break;
                            case 10:
                                int scrollStartX = introScroll[0];
                                int scrollEndX = introScroll[1];
                                if (frameCounter >= introScroll[4]) {
                                    // The camera moves 5 pixels per frame from 20 pixels left of
                                    // the start. With introScroll[4] at 3, frame 13 gives the
                                    // start plus 50 pixels minus 20.
                                    cameraX = scrollStartX + (((int) (frameCounter - introScroll[4])) * 5 << 8) - 5120;
                                    if (cameraX > levelEnd - 35840) {
                                        cameraX = levelEnd - 35840;
                                    }
                                    int lastCameraY = introScroll[2];
                                    // Camera y follows the ground of layer 14, 120 pixels ahead of
                                    // the camera, raised 94 pixels, and eases towards it by 46/256
                                    // per frame. A negative result keeps the old y.
                                    int pathY = computeHeight(cameraX + 30720, 14) - 24064;

                                    int oldCameraY = cameraY;
                                    if (lastCameraY == -1) {
                                        cameraY = pathY;
                                    } else {
                                        cameraY = lerp(lastCameraY, pathY, 46);
                                    }

                                    if (cameraY < 0) {
                                        cameraY = oldCameraY;
                                    }
                                    introScroll[2] = cameraY;
                                }
                                // The scroll ends at its target, or when the level-intro variant
                                // is skipped with key 5, which also puts the camera back near the
                                // start.
                                if (cameraX >= scrollEndX - 5120 || (introScroll[3] == 1) && (keyState[5] == 3)) {
                                    pendingState = 3;
                                    headerDirty = true;
                                    lastTileY = -1;
                                    lastTileX = -1;
                                    if (introScroll[3] == 1) {
                                        cameraX = 10240;
                                        cameraY = 46336;
                                        updateCamera(true, true);
                                    }

                                    // Forces a full rescan of the visible units and decorations
                                    // after the camera jump.
                                    lastViewX = -1;
                                    firstVisibleUnit = -1;
                                    firstVisibleObject = -1;
                                }
                                updateCameraView();
                                break;
                            case 12:
                            case 21:
                            case 22:
                            case 23:
                            case 24:
                                handleMenuInput();
                                break;
                            case 13:
                                if (keyState[5] == 3 || keyState[18] == 3 || keyState[16] == 3 || selectKeyState == 2) {
                                    pendingState = returnState;
                                    frameDelayMs = 90L;
                                    returnState = -1;
                                    // Leaving the intro early stops the repeating streaks.
                                    effectData[1] = 0;
                                }
                                // effectData[1] is raised at tick 24 and cleared again from tick
                                // 38 on.
                                if (frameCounter >= 24) {
                                    if (frameCounter >= 38) {
                                        effectData[1] = 0;
                                    }
                                    if (frameCounter == 24) {
                                        effectData[1] = 1;
                                        effectData[6] = -256;
                                        effectData[7] = -2048;
                                        spawnStreaks(0, 0, -14080, -21760, 2560, 256);
                                        cameraX = 0;
                                        cameraY = 0;
                                    }
                                }

                                long soundTick;
                                // The division is integer division. soundTick reaches 16 at tick 11 and
                                // 24 at tick 16.
                                if ((soundTick = (frameCounter * 3) / 2) == 16 || soundTick == 38) {
                                    playSoundEffect(0);
                                }
                                if (soundTick == 24) {
                                    playSoundEffect(2);
                                }
                                break;
                            case 14:
                                if (keyState[4] == 3 || keyState[13] == 3 || keyState[17] == 3 || backKeyState == 2) {
                                    pendingState = returnState;
                                    headerDirty = true;
                                    lastTileY = -1;
                                    lastTileX = -1;
                                }
                                break;
                            case 15:
                                if (keyState[4] == 3 || keyState[13] == 3 || keyState[17] == 3 || backKeyState == 2) {
                                    pendingState = 8;
                                }
                                break;
                            case 16:
                                if (frameCounter >= 39) {
                                    pendingState = 9;
                                }
                                break;
                            case 17:
                                if (keyState[5] == 3 || keyState[18] == 3 || selectKeyState == 2) {
                                    // Confirming the end text raises the difficulty by one, up to
                                    // 2, and shows the paged text, with the main menu as the state
                                    // to return to.
                                    byte difficulty = config[2];
                                    // config[2] counts up by one per confirm, capped at 2.
                                    if (difficulty < 2) {
                                        config[2]++;
                                    }

                                    pendingState = 15;
                                    returnState = 8;
                                    frameCounter = 0L;
                                }
                                break;
                            case 18:
                                if (keyState[5] == 3 || keyState[18] == 3 || selectKeyState == 2) {

                                    pendingState = 9;
                                }
                                break;
                            case 26:
                                // Back sets config[0] to 1 and calls stopSound. Select sets it to
                                // 0 without calling stopSound. Both continue to state 13.
                                if (keyState[17] == 3 || backKeyState == 2) {
                                    config[0] = 1;
                                    stopSound();
                                    pendingState = 13;
                                } else if (keyState[18] == 3 || selectKeyState == 2) {
                                    config[0] = 0;
                                    pendingState = 13;
                                }
                                break;
                        }
                    }
                }
                // serviceRepaints makes paint run before key phases are aged, so paint and this
                // frame's logic see the same phases.
                repaint();
                serviceRepaints();
                advanceKeyState();
                // A Command also sets its key bit. Dropping the bit from the last snapshot keeps its
                // release from acting a second time on the next frame.
                if (backKeyState == 2) {
                    backKeyState = 0;
                    previousKeyFlags &= ~BACK_KEY_BIT;
                    keyState[17] = 0;
                }
                if (selectKeyState == 2) {
                    selectKeyState = 0;
                    previousKeyFlags &= ~SELECT_KEY_BIT;
                    keyState[18] = 0;
                }
                // Busy-waits with yields until frameDelayMs have passed since the frame began. A
                // slow frame is not made up.
                long frameEnd = frameStart + frameDelayMs;
                while (System.currentTimeMillis() < frameEnd) {
                    Thread.yield();
                }
            }
            // On quit the sound queue stops and progress is saved before the MIDlet is destroyed.
            commandQueue.stop();
            saveRecords(true);
            cMIDlet.instance.destroyApp(true);
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * withPanel takes precedence over withDialog. flags[8] records whether a dialog was drawn, so that
     * renderFrame repaints the menu background next time.
     */
    public static final void drawDialogFrame(boolean withDialog, boolean withPanel) {
        // Redraws the back buffer as the menu background: the plain menu image, or the dialog
        // image with a black or coloured panel.
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, 140, 120);
        bufferGraphics.fillRect(0, 0, 140, 120);
        if (withPanel) {
            bufferGraphics.drawImage(dialogImage, 10, 3, 0);
            fillRegion(12388100);
            flags[8] = true;
        } else if (withDialog) {
            fillRegion(0);
            flags[8] = true;
            bufferGraphics.drawImage(dialogImage, 10, 3, 0);
        } else {
            bufferGraphics.drawImage(menuBackground, 0, 0, 20);
            flags[8] = false;
        }
    }

    /**
     * Colour 0 fills the whole 128-pixel width of the buffer. Any other colour fills a 60-pixel
     * panel from x 64.
     */
    public static final void fillRegion(int color) {
        int x;
        int width;
        if (color == 0) {
            x = 0;
            width = 128;
        } else {
            x = 64;
            width = 60;
        }
        bufferGraphics.setClip(x, 0, width, 120);
        bufferGraphics.setColor(color);
        bufferGraphics.fillRect(x, 0, width, 120);
    }

    /**
     * Main menu screen. The background is rebuilt into the buffer when requested or after a
     * dialog, and the buffer, logo strip, entry name and blinking arrows are drawn from frame 2
     * on.
     */
    public static final void renderFrame() {
        frameDelayMs = 90L;
        if (flags[8] || redrawRequested) {
            drawDialogFrame(false, false);
            redrawRequested = false;
        }
        if (1L < frameCounter) {
            clearScreen(0);
            graphics.drawImage(backBuffer, 0, 0, 0x14);
            // Draws logoImage at each y from 105 to 124, skipping 121 and 122.
            for (int i = 0; i < 20; i++) {
                if (i < 16 || i > 17) {
                    graphics.drawImage(logoImage, 0, 105 + i, 20);
                }
            }

            // The name of the entry under the cursor is read from its string id in menuTables[0].
            drawText(0xffffff, getString(menuTables[0][menuIndex]), 64, 109, 1);
            if (flags[2]) {
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(softkeyImages[0], 106, 111, 20);
                graphics.drawImage(softkeyImages[1], 22, 111, 20);
            }
        }
        if (gameState == 8) {
            drawSoftKeys(2);
        }
    }

    /**
     * Picks a random unused tip for the current level group and splits it into kind, number, title
     * and body.
     */
    public static final void pickTip() {
        int first;
        int last;
        // Each level group owns a range of the 20 tips: levels 1 to 3 tips 0 to 3, levels 4 and 5
        // tips 4 to 7, and so on. Levels outside every group use tips 18 and 19.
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
        int tries = 0;
        int tip;
        // Prefer a tip from this range that has not been shown yet
        do {
            tip = randomRange(first, last + 1);
            tries++;
        } while (tipUsed[tip] && tries < last - first);
        tipUsed[tip] = true;
        // Tips are string pairs from 191: a header, then the body. They are joined with '#' so
        // that one scan can split the title from the body.
        int stringId = 0xbf + tip * 2;
        String text = getString(stringId) + "#" + getString(stringId + 1);
        // The header starts with a kind letter, then a number up to the first space, then the
        // title.
        tipKind = text.charAt(0);
        int spaceIndex = text.indexOf(" ");
        String numberText = text.substring(1, spaceIndex);
        try {
            tipValue = Integer.parseInt(numberText);
        } catch (NumberFormatException numberformatexception) {
            tipValue = 45;
        }
        int hashIndex = text.indexOf("#");
        tipTitle = text.substring(spaceIndex + 1, hashIndex);
        tipText = text.substring(hashIndex + 1, text.length());
        tipShown = false;
    }

    /**
     * Draws the tip scene once: the level at a start height chosen by kind, the rider in the
     * tipValue sequence, any icon, then the wrapped body on the left and the title at the top.
     */
    public static final void drawTipText() {
        clearScreen(0xffffff);
        int startY = 0xf100;
        if (tipKind == 'G' || tipKind == 'I') {
            startY = 0x10000;
        } else if (tipKind == 'S') {
            startY = 0xe300;
        }
        // Builds the view around pixel x 60 on layer 6 at the height for this kind.
        setupLevel(60, startY >> 8, 6);
        // hudY and screenWidth are changed only for this scene and restored to 24 and 0
        // before the text is drawn.
        hudY = 12;
        screenWidth = 148;
        drawMap();
        int sequence = tipValue;
        SpriteBank.graphics = graphics;
        resetClip();
        // For 'I' tips, tipValue chooses the HUD group (only 0, 3 and 5 draw anything). The
        // rider then always uses sequence 45.
        if (tipKind == 'I') {
            if (sequence == 3 || sequence == 5) {
                hudLayer.drawGroup(sequence, 0, 112, 83, true);
            } else if (sequence == 0) {
                hudLayer.drawGroup(0, 0, 113, 80, true);
            }
            sequence = 45;
        }
        playerSprite.selectSequence(sequence);
        // The rider is drawn relative to the camera, with the wider play offset set above.
        playerSprite.drawFrame(((playerX - cameraX) >> 8) + screenWidth / 2, ((playerY - cameraY) >> 8) + hudY, true);
        if (tipKind == 'S') {
            graphics.setClip(0, 0, 64, 64);
            bigSprite.drawGroup(10, 0, 80, 85, false);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, 128, hudY);
        graphics.fillRect(0, 0, 128, hudY);
        textMode = 0;
        // The body wraps at 64 pixels and is centred vertically in the 94 pixels under the title.
        int textHeight = wrapText(tipText, 64) * 10;
        hudY = 24;
        screenWidth = 0;
        resetClip();
        drawWrappedText(tipText, 5, 17 + (94 - textHeight) / 2, 64, 0);
        resetClip();
        drawText(0xffffff, tipTitle, 64, 1, 1);
        tipShown = true;
    }

    /**
     * Draws the level banner, "level N" and the level name once, on frame 0. N is the position of
     * currentLevel in levelOrder, plus 1.
     */
    public static final void drawLevelLabel() {
        textMode = 0;
        if (frameCounter == 0L) {
            clearScreen(0);
            byte imageIndex = levelSet;
            // A levelSet of -1 falls back to image 0. levelSetImages has only two entries.
            if (imageIndex == -1) {
                imageIndex = 0;
            }
            graphics.setColor(0xffffff);
            graphics.fillRect(14, 38, 100, 0x33);
            graphics.drawImage(levelSetImages[imageIndex], 16, 40, 20);
            int position = 0;
            // Position of the current level in the level order
            for (position = 0; position < 18 && levelOrder[position] != currentLevel; position++) {
            }

            drawCenteredText(64, 22, getString(0xaf) + " " + (position + 1), false);
            if (headerValues[4] != -1) {
                drawCenteredText(64, 90, getString(headerValues[4]), false);
            }
            drawText(0xffffff, getString(0x1af), 127, 117, 4);
        }
    }

    /**
     * Maps play-state keys to rider actions each frame. Nothing runs while a box is open, during
     * the end sequence or in the level-end state.
     */
    public static final void handlePlayInput() {
        if (messageBoxId != -1) {
            return;
        }
        if (endPhase != 0) {
            return;
        }
        if (riderState == 65536) {
            return;
        }
        // The select soft key or key 18 opens the pause menu.
        if (keyState[18] == 3 || selectKeyState == 2) {
            // A pause request is ignored while already in screen 5, while state 5 is pending, or
            // when riderState is 1.
            if (gameState != 5 && pendingState != 5 && riderState != 1) {
                requestScreen(1, 16L);
            }
        }

        // Inputs are only processed when neither bit 0x1000 nor bit 1 is set in riderState.
        if ((riderState & 0x1001) == 0) {
            if (!flags[27]) {
                // A press of key 5 or 16 charges a jump while riding or speeding up, searches for
                // a rail in the air, or jumps out of a grind. Holding it keeps charging only while
                // riding.
                boolean turboActive = (riderState & 0x2020) != 0 && horizontalMotion.currentSpeed != 0;

                if (keyState[5] == 1 || keyState[16] == 1) {
                    if (turboActive) {
                        startJumpCharge();
                    } else if (canSearchRail()) {
                        searchRail();
                    } else if (128 == riderState) {
                        startJump();
                    }
                } else if (keyState[5] == 2 || keyState[16] == 2) {
                    if (turboActive && (riderState & 0x20) != 0) {
                        startJumpCharge();
                    }
                }
            }

            // Releasing key 5 or 16 launches the jump.
            if (keyState[5] == 3 || keyState[16] == 3) {
                startJump();
            }

            // Keys 6 and 14 speed the rider up while riding.
            if ((riderState & 0x20) != 0) {
                if (keyState[6] == 1 || keyState[6] == 2 || keyState[14] == 1 || keyState[14] == 2) {
                    changeSpeed(1);
                }
            }

            // Up and down keys ask for a lane change with forceMove set.
            applyMove(getVerticalInput(), true);

            if (keyState[4] == 2 || keyState[13] == 2) {
                // Holding the key for 60 ticks triggers the reverse action
                if ((riderState & 0x820) != 0 && horizontalMotion.currentSpeed > 0) {
                    if (holdStartTime == -1) {
                        holdStartTime = gameTime;
                    }
                    // gameTime grows by 23 per frame in state 3. Holding therefore gives
                    // differences of 0, 23, 46, 69, and the reverse action fires on the fourth
                    // held frame.
                    if (gameTime - holdStartTime >= 60) {
                        changeSpeed(-1);
                    }
                }
            }
            // While bufferedKey is 5, neither start-press branch runs.
            if (bufferedKey != 5) {
                // Key 3 starts ground trick 1024 on the ground. In the air it queues trigger 12,
                // unless landing is two frames away or less.
                if (keyState[3] == 1) {
                    // Whenever one of these 0x20e mode bits is set, the action is queued through
                    // queueTrigger, provided landingHint is -1 or at least 4. Otherwise the start press
                    // is handled directly.
                    if ((riderState & 0x20e) != 0 && (landingHint == -1 || landingHint >= 4)) {
                        queueTrigger((byte) 12, 3);
                    } else {
                        startGroundTrick(0x400);
                    }
                }
                // Key 4 or 13 does the same with ground trick 2048 and trigger 6.
                if (keyState[4] == 1 || keyState[13] == 1) {
                    if ((riderState & 0x20e) != 0 && (landingHint == -1 || landingHint >= 4)) {
                        queueTrigger((byte) 6, 4);
                    } else {
                        startGroundTrick(0x800);
                        holdStartTime = -1;
                    }
                }
            }
            // Holding key 4 or 13 queues trigger 7, which queueTrigger accepts only at the end of
            // animations 38 and 39.
            if (keyState[4] == 2 || keyState[13] == 2) {
                queueTrigger((byte) 7, 4);
            }

            // Key 1 queues trigger 5 in the air, and on the ground opens the trick window through
            // handleInput(2).
            if (keyState[1] == 1) {
                if ((riderState & 0x20e) != 0) {
                    queueTrigger((byte) 5, 1);
                } else {
                    handleInput(2);
                }
            }

            // Keys 6, 14, 9 and 7 queue triggers 3, 3, 11 and 10 when pressed in the air.
            checkKey(6, 3);
            checkKey(14, 3);
            checkKey(9, 11);
            checkKey(7, 10);
        }
    }

	/**
	 * Draws at most seven rows, 10 pixels apart from textY. Only rows from rangeStart to rangeEnd
	 * plus the selected row are repainted; a change of the first visible row repaints them all.
	 */
	public static final void drawMenu(String title, String subtitle,
			int areaX, int areaY, String[] items, int itemCount,
			int selectedItem, int textX, int textY, int softKeys)
	{
		// Only the first call after renderMenu rebuilt the list sees rangeEnd -1, and it expands
		// the range to every item.
		int range = itemCount;
		int first = 0;
		if (rangeStart == 0 && rangeEnd == -1)
			rangeEnd = itemCount - 1;

		if (itemCount > 7) {

			range = 7;
			// With more than 7 items, the list scrolls so that the selection is the last visible
			// row. Selecting item 10 shows rows 4 to 10.
			if (selectedItem < 7)
				first = 0;
			else if (selectedItem >= 7)
				first = selectedItem + 1 - 7;
			// The scroll marker blinks while items remain below. On the off phase its 7-pixel
			// square is restored from the buffer.
			if (selectedItem != itemCount - 1) {
				// more items below: draw the scroll marker
				if (flags[2]) {
					graphics.drawImage(softkeyImages[2], 95, 111, 20);
				} else {
					graphics.setClip(95, 111, 7, 7);
					graphics.drawImage(backBuffer, 0, 0, 0);
				}
			}
		}
		// shownFirstItem keeps the first visible row from the previous call. If it differs, the list has
		// scrolled and every visible row must be repainted.
		if (shownFirstItem != first) {
			// List scrolled, redraw every item.
			rangeStart = 0;
			rangeEnd = itemCount - 1;
			resetClip();
			// Redraws the whole background under the list before the rows are painted again.
			graphics.drawImage(backBuffer, 0, 4, 20);
			shownFirstItem = first;
		}

		if (title != null) {
			drawText(0xFFFFFF, title.toUpperCase(), 125, 10, 4);
		}
		if (itemCount <= 0)
			return;

		drawSoftKeys(softKeys);
		// The cursor sprite animates beside the selected row on every call, except in menus titled
		// by string 1.
		for (int i = first; i < first + range; i++) {
			int offset = textY + (i - first) * 10;
			if (i == selectedItem && menuTitleId != 1)
				playerSprite.drawGroup(46, (int) (frameCounter % 4), 10, offset + 5, false);
			if (i >= rangeStart && i <= rangeEnd || i == selectedItem) {
				graphics.setColor(0xFFFFFF);
				textMode = 0;
				// if it starts with _ then disabled item
				if (items[i].charAt(0) == '_') {
					graphics.setColor(0x979797);
					textMode = 3;
				}
				if (i == selectedItem && flags[2]) {
					graphics.setColor(0xff0000);
					textMode = 1;
				}
				int xofs = 0;
				// In the level list the first character is the '+' or '_' mark, so it is skipped
				// when drawing.
				if (gameState == 22 || menuCode == 3)
					xofs = 1;

				drawText(-1, items[i].substring(xofs),
						textX, offset, 4);
			}
		}
	}

	/**
	 * Draws the current menu over the dialog background. A pending redraw rebuilds the items and
	 * background first and marks all rows for repainting.
	 */
	public static final void renderMenu()
	{
		// Rebuild the item list after a menu change.
		if (redrawRequested) {

			buildMenuItems();

			clearScreen(0);
			drawDialogFrame(true, true);

			redrawRequested = false;
			resetClip();
			graphics.drawImage(backBuffer, 0, 4, 20);
			rangeStart = 0;
			rangeEnd = -1;
		}

		if (menuTitleId != 1) {
			// clear only the left strip and redraw the background there
			graphics.setClip(0, 0, 30, 128);
			graphics.drawImage(backBuffer, 0, 4, 20);
		}

		int softKeys;
		// The confirmation box shows only the right soft-key label; other menus show both.
		if (menuCode == 5)
			softKeys = 2;
		else
			softKeys = 3;

		drawMenu(getString(menuTitleId), null, 0, 0, menuItems,
				menuItemCount, menuSelection, 124, 40, softKeys);
	}

	/**
	 * Requests nextState unless it is -1, and puts the cursor back on the first item either way.
	 */
	public static final void setNextScreen(int nextState)
	{
		if (nextState != -1) {
			pendingState = nextState;
		}
		menuSelection = 0;
	}

	/**
	 * Handles back, up, down and select for the menu in menuCode, either in state 5 (pause) or in
	 * the menu states.
	 */
	public static final void handleMenuInput()
	{
		// Back pressed
		if (keyState[17] == 3 || backKeyState == 2) {
			// Back leaves a normal menu for returnState; leaving to play (3) first restores the
			// play frame timing. In a confirmation it acts like the second item.
			if (menuCode != 5) {
				if (gameState == 24) {
					setNextScreen(8);
					return;
				}
				if (returnState == 3) {
					requestScreen(8, 0L);
				}
				setNextScreen(returnState);
				return;
			}
			if (returnState == 1 && returnMenuCode != 1) {
				pendingState = 8;
			} else {
				setNextScreen(-1);
				menuCode = returnMenuCode;
				redrawRequested = true;
				returnMenuCode = -1;
			}
		}
		if (keyState[2] == 3 || keyState[12] == 3) {
			// Up repaints only the old and new rows: rangeEnd is the old selection and rangeStart
			// the new one.
			rangeEnd = menuSelection;
			if (menuSelection > 0)
				menuSelection--;
			rangeStart = menuSelection;
		}
		// Down repaints the two rows it moves between. From the last item it wraps to the first
		// and repaints rows 0 to 6.
		if (keyState[8] == 3 || keyState[15] == 3) {
			rangeStart = menuSelection;
			if (menuSelection < menuItemCount - 1) {
				menuSelection++;
				rangeEnd = menuSelection;
			} else {
				rangeStart = 0;
				menuSelection = 0;
				rangeEnd = 6;
			}
		}
		if (keyState[5] == 3 || keyState[16] == 3 || keyState[18] == 3
				|| selectKeyState == 2) {
			// Select pressed
			playSoundEffect(4);
			redrawRequested = true;
			previousMenuCode = menuCode;
			// Options menu: rows 0 to 2 step their setting, and row 3 opens the confirmation to
			// reset saved data.
			if (menuCode == 2) {
				// options
				if (menuSelection == 3) {
					returnMenuCode = menuCode;
					menuCode = 5;
					returnState = 21;
					return;
				}
				// switch to the next option value
				config[menuSelection] = (byte) (config[menuSelection] + 1);
				// Cycles the option value from 0 to optionCounts - 1 for that row, so optionCounts entries
				// must be above zero.
				config[menuSelection] %= optionCounts[menuSelection];
				return;
			}
			// Level list: items marked '_' have no progress yet and cannot be chosen.
			if (menuCode == 3) {
				// level select
				if (menuItems[menuSelection].charAt(0) == '_')
					return;
				// Levels numbered 100 and up belong to the second set (levelSet 1). The same split
				// picks the background in loadLevel.
				currentLevel = levelOrder[menuSelection];
				if (currentLevel < 100) {
					levelSet = 0;
				} else {
					levelSet = 1;
				}
				pendingState = 9;
				flags[10] = true;
				setNextScreen(-1);
				return;
			}
			// After a level-select run: item 0 goes back to the level list, item 1 retries the
			// level (state 9), and item 2 goes to the main menu.
			if (menuCode == 4) {
				if (menuSelection == 1) {
					setNextScreen(9);
					return;
				}
				if (menuSelection == 2) {
					setNextScreen(8);
					return;
				}
				menuCode = 3;
				setNextScreen(-1);
				return;
			}
			// Item 0 carries out the pending returnState. Any other item goes back to returnMenuCode,
			// except that leaving from returnState 1 without a stored menu 1 goes to state 8.
			if (menuCode == 5) {
				// confirmation
				if (menuSelection == 0) {
					if (returnState == 21) {
						resetSaveData(false);
						setNextScreen(8);
						return;
					}
					setNextScreen(returnState);
					return;
				}
				// Leaving the exit confirmation opened from the main menu goes back to the main
				// menu; other confirmations return to the menu stored in returnMenuCode.
				if (returnState == 1 && returnMenuCode != 1) {
					pendingState = 8;
					return;
				}
				setNextScreen(-1);
				menuCode = returnMenuCode;
				redrawRequested = true;
				returnMenuCode = -1;
				return;
			}
			// After a failed level: item 0 retries and item 1 goes to the main menu.
			if (menuCode == 6) {
				if (menuSelection == 0) {
					pendingState = 9;
					return;
				}
				if (menuSelection == 1) {
					pendingState = 8;
					return;
				}
			} else if (menuCode == 1) {

				// Pause menu. Item 0 resumes, items 1, 2 and 5 ask for confirmation before
				// restarting the level, quitting to the main menu or exiting, item 3 shows the key
				// list and returns to play, and item 4 toggles sound.
				if (menuSelection == 0) {
					requestScreen(8, 0L);
					setNextScreen(returnState);
					return;
				}
				if (menuSelection == 1) {
					returnState = 9;
					returnMenuCode = menuCode;
					menuCode = 5;
					return;
				}
				if (menuSelection == 2) {
					returnState = 8;
					returnMenuCode = menuCode;
					menuCode = 5;
					return;
				}
				if (menuSelection == 3) {
					setNextScreen(14);
					returnState = 3;
					return;
				}
				if (menuSelection == 4) {
					config[0]++;
					config[0] %= optionCounts[0];
					return;
				}
				if (menuSelection == 5) {
					returnState = 1;
					returnMenuCode = menuCode;
					menuCode = 5;
				}
			}
		}
	}

	public static final void buildMenuItems()
	{
		// The confirmation has two items and starts on the second one.
		if (menuCode == 5) {
			menuTitleId = 6;
			menuSelection = 1;
			menuItemCount = 2;
			menuItems[0] = getString(7);
			menuItems[1] = getString(8);
			return;
		}
		// Pause menu items. The cursor is kept only when the pause menu is rebuilt from itself,
		// for example after toggling sound.
		if (menuCode == 1) {
			if (menuCode != previousMenuCode) {
				menuSelection = 0;
			}
			menuTitleId = 3;
			returnState = 3;
			menuItemCount = 6;
			menuItems[0] = getString(13);
			menuItems[1] = getString(21);
			menuItems[2] = getString(19);
			menuItems[3] = getString(20);
			menuItems[4] = getString(9) + " "
					+ getString(14 + config[0]);
			menuItems[5] = getString(5);
			return;
		}
		if (menuCode == 3) {
			menuSelection = 0;
			menuTitleId = 1;
			returnState = 8;
			menuItemCount = 18;

			// One row per level in play order: the reached mark from slotMark, the position number
			// and the level name.
			for (int i = 0; i < 18; i++) {
				int levelid = findLevelRow(levelOrder[i]);

				menuItems[i] = slotMark(levelid) + (i + 1) + ": "
						+ getString(readShort(levelTable[levelid], 3));
			}
		} else {
			if (menuCode == 4) {
				menuSelection = 0;
				menuTitleId = 1;
				returnState = 8;
				menuItemCount = 2;
				menuItems[0] = getString(22);
				menuItems[1] = getString(21);
				return;
			}
			if (menuCode == 2) {
				if (menuCode != previousMenuCode) {
					menuSelection = 0;
				}
				returnState = 8;
				menuTitleId = 3;
				menuItemCount = 0;
				// Builds the option rows from strings 9, 11 and 12, skipping 10. Each row gets the
				// label of its current value, and string 2 is added as the last row.
				for (int i = 9; i <= 12; i++) {
					if (i != 10) {
						menuItems[menuItemCount] = getString(i) + " ";
						byte value = config[menuItemCount];
						if (i == 2) {
							clearData();
						} else {
							menuItems[menuItemCount] += getString(optionLabelIds[menuItemCount]
									+ value);
						}
						menuItemCount++;
					}
				}
				menuItems[menuItemCount++] = getString(2);
				return;
			}
			if (menuCode == 6) {
				menuSelection = 0;
				menuTitleId = 0;
				menuItemCount = 2;
				menuItems[0] = getString(21);
				menuItems[1] = getString(19);
				returnState = 8;
			}
		}
	}

	/**
	 * Returns "+" when the level is set in any of the three shelves of 18 cells, or always when
	 * flags[11] is set. A negative index yields "_".
	 */
	public static final String slotMark(int slotid)
	{
		// A negative row index gives "_".
		if (slotid < 0)
			return "_";

		String mark = "_";
		for (int i = 0; i < 3; i++) {
			if (flags[11]
					|| levelProgress[slotid + i * 18] != 0) {
				mark = "+";
				break;
			}
		}
		return mark;
	}

	/**
	 * True when box 1, given as position and size, overlaps the rectangle from (left2, top2) to
	 * (right2, bottom2). The right and bottom edges of box 1 touching left2 or top2 count as
	 * overlap.
	 */
	public static final boolean rectOverlaps(
			int x1, int y1, int w1, int h1,
			int left2, int top2, int right2, int bottom2)
	{
		return x1 < right2 &&
				x1 + w1 >= left2 &&
				y1 < bottom2 &&
				y1 + h1 >= top2;
	}

	/**
	 * Reads the progress byte of a level row on the current difficulty's shelf.
	 */
	public static final int gridAt(int off)
	{
		byte shelf = config[2];
		// levelProgress holds three shelves of 18 cells; config[2] picks the shelf, so cell 5 on shelf 2
		// is index 41.
		return levelProgress[off + shelf * 18];
	}

	/**
	 * From the main menu it picks the first level not yet reached on this difficulty. After a
	 * level it moves on to nextLevel and requests the next screen.
	 */
	public static final void selectNextLevel()
	{

		if (gameState == 8) {
			int i = 0;
			// With config[1] set, the first three rows are marked reached, and the search below
			// starts from position 3.
			if (config[1] == 1) {
				byte shelf = config[2];
				// unlock the first three slots
				for (i = 0; i < 3; i++) {
					if (gridAt(i) == 0) {
						levelProgress[i + shelf * 18] = 1;
					}
				}
			}
			// pick the first level not yet unlocked
			for (; i < 18; i++) {
				byte level = levelOrder[i];
				if (gridAt(findLevelRow(level)) == 0) {
					currentLevel = level;
					// Levels 1 to 3 use no banner set, and level 1 also shows the set-change
					// screen first.
					if (level < 4) {
						if (level == 1) {
							pendingState = 16;
							playSoundEffect(9);
						}
						levelSet = -1;
						return;
					}
					if (level < 100) {
						levelSet = 0;
						return;
					}
					levelSet = 1;
					return;
				}
			}

			// When every level has progress, play starts again at level 1.
			levelSet = 0;
			currentLevel = 1;
			return;

		}

		// An outcome of 0 keeps snapshotIndex and goes straight to state 9.
		if (levelPassed == 0) {
			pendingState = 9;
			return;
		}

		// After the third level, the next level begins without the set-change screen.
		if (levelSet == -1 && currentLevel == 3) {
			levelSet = 0;
			currentLevel = nextLevel;
			return;
		}
		// Moving on to level 100 selects set 1 with no set-change screen.
		if (nextLevel == 100) {
			levelSet = 1;
			currentLevel = nextLevel;
			return;
		}
		// Next level 255 means the end, shown in state 17.
		if (nextLevel == 255) {
			pendingState = 17;
			return;
		}
		pendingState = 9;

		// Crossing between ids below 100 and ids of 100 and up shows the set-change screen first,
		// with a sound for each direction.
		if (nextLevel < 100 && currentLevel >= 100) {
			levelSet = 0;
			pendingState = 16;
			playSoundEffect(9);
		} else if (nextLevel >= 100 && currentLevel < 100) {
			levelSet = 1;
			pendingState = 16;
			playSoundEffect(6);
		}
		currentLevel = nextLevel;

	}

	/**
	 * Returns the first of the first numRecords rows whose byte 0 equals keyid, or null when none
	 * does.
	 */
	public static final byte[] findRecordRow(int keyid, byte recs[][], int numRecords)
	{
		for (int i = 0; i < numRecords; i++) {
			if (recs[i][0] == keyid)
				return recs[i];
		}
		return null;
	}

	/**
	 * Builds the level from its row and route record: decorations, ground and overlay segments,
	 * one surface profile per layer, then the banks, entries, header and units. Ends by joining
	 * chained units.
	 */
	public static final void loadLevel(int level)
	{
		mapData = findRecordRow(level, levelTable, 18);
		headerValues[4] = readShort(mapData, 3);
		int recordId;

		// a negative record id marks a mirrored layout
		if ((recordId = mapData[1]) < 0) {
			flags[12] = true;
			recordId = -recordId;
		} else {
			flags[12] = false;
		}
		tableData = findRecordRow(recordId, routeTable, 11);

		overlayCount = 0;
		groundCount = 0;
		currentBackSegment = -1;
		currentSegment = -1;

		// Clears all 256 unit slots; unitCount restarts at 0 below.
		for (int i = 0; i < 256; i++) {
			packedSlots[i] = 0;
			unitY[i] = 0;
		}

		unitCount = 0;
		lastViewX = -1;
		firstVisibleUnit = -1;
		firstVisibleObject = -1;
		decorCount = 0;
		// Decorations come first in the route record, from byte 1, and each reader returns the
		// position where the next part starts.
		int pos = readRecords(1);
		// x here is a running vertical position, starting at 230. Each segment is placed so that
		// its left edge row meets the right edge row of the previous segment.
		int x = 230;
		groundCount = tableData[pos++] & 0xff;
		int segment = 0;
		int length = 0;
		for (; segment < groundCount; segment++) {
			int tile = tableData[pos++] & 0xff;
			segmentBlocks[segment] = (byte) tile;
			int tileStart = scanBlockEdge(tile, (byte) 0);
			int tileEnd = scanBlockEdge(tile, (byte) 1);

			// For example, a block whose left edge sits 20 pixels down and whose right edge sits
			// 40 pixels down gets its top at 230 - 20 = 210, and the next segment's join moves to
			// 250.
			segmentY[segment] = (short) (x - tileStart);
			x += tileEnd - tileStart;
			segmentX[segment] = (short) (length * 10);

			// groundPattern records, for every 10-pixel column, which segment covers it.
			for (int j = 0; j < frameLengths[tile]; j++)
				groundPattern[length++] = (byte) segment;
		}
		levelEnd = length * 2560;
		// fill the rest of the pattern with the segment count
		while (length < 600) {
			groundPattern[length++] = (byte) segment;
		}

		overlayCount = tableData[pos++] & 0xff;
		int overlay = 0;
		int overlayLength = 0;
		for (; overlay < overlayCount; overlay++) {
			int tile = tableData[pos++] & 0xff;
			byte shift = tableData[pos++];
			backSegmentBlocks[overlay] = (byte) tile;
			// Overlay blocks sit with their bottom at 230, moved by a signed shift of 10 pixels
			// per step.
			backSegmentY[overlay] = (short) (230 - blockHeights[tile] * 10 + shift * 10);
			backSegmentX[overlay] = (short) (overlayLength * 10);

			for (int j = 0; j < blockWidths[tile]; j++)
				overlayPattern[overlayLength++] = (byte) overlay;
		}
		while (overlayLength < 600) {
			overlayPattern[overlayLength++] = (byte) overlay;
		}

		// Build one height profile per surface layer, two columns per pattern cell.
		int columns = levelEnd / 2560 * 2;
		for (int layer = 0; layer < 6; layer++) {
			surfaceProfiles[layer] = new short[columns];
			byte wanted = layerOrder[layer];
			int cellX = 0;
			int column = 0;
			// For each half column, the segment is scanned downward in 5-pixel steps for the first
			// collision entry whose layer field equals this slot's layer id.
			while (column < columns) {
				currentSegment = groundPattern[column >> 1] & 0xff;
				currentBlock = segmentBlocks[currentSegment];
				int found = -1;
				short cell = 0;
				if (currentSegment != -1) {
					short start;
					int scanY = start = segmentY[currentSegment];
					int end = start + gridHeights[currentBlock] * 10;
					int half = column & 1;
					// Steps to the next multiple of 5. 232 goes to 235, and then to 240.
					for (; scanY <= end; scanY += 5 - scanY % 5) {
						collisionEntry = 0;
						byte block;
						if ((block = tileAt(cellX, scanY, 4)) != -1) {
							// Each block has four cell entries, selected by column half and by
							// which 5-unit half of a 10-unit span scanY falls in. Block 3, half 1,
							// scanY 17 gives 12 + 1 + 2 = 15.
							int cellIndex = (block & 0xff) * 4 + (half + scanY % 10 / 5 * 2);
							collisionEntry = offsetTable[cellIndex];
							if ((collisionEntry & 0x3c0) >> 6 == wanted) {
								cell = collisionEntry;
								found = scanY;
								break;
							}
						}
					}
					found -= start;
				}

				if (found < 0) {
					// no match
					surfaceProfiles[layer][column] = 0;
				} else {
					// Packs the match: the pixel offset below the segment top in the high byte,
					// the row pattern in the low nibble and the surface type in the next nibble.
					// computeHeight unpacks this layout.
					surfaceProfiles[layer][column] = (short) ((found & 0xff) << 8
							| (cell & 0xf | (cell & 0x3c00) >> 6) & 0xff);
				}
				column++;
				cellX += 5;
			}
		}
		// The next-level link is byte 2 of the level row.
		nextLevel = mapData[2] & 0xff;

		// The level row is parsed in order from byte 5: respawn banks, entries, header, then
		// units. Each reader starts where the previous one stopped.
		readSlots(readHeader(readEntries(readBanks(5))));

		// Levels 100 and up use back tile sheet 2 and a different fill colour.
		if (level >= 100) {
			backgroundMode = 2;
			backgroundColor = 35298;
		} else {
			backgroundMode = 1;
			backgroundColor = 7973101;
		}
		// Chains are joined last, after every unit has its slot.
		resolveOverlaps();

	}

	/**
	 * Reads a little-endian signed 16-bit value. Bytes 0x2C, 0x01 give 300.
	 */
	public static final short readShort(byte[] b, int offset)
	{
		int low = b[offset++] & 0xff;
		return (short) ((b[offset] & 0xff) << 8 | low);
	}

	// Reads the actor entries of the current level record.
	public static final int readEntries(int pos)
	{
		// Each entry holds x (2 bytes), a height above the ground (1), attributes (1), the listed
		// trick ids, extra flags (1), an optional link x (2) and a points byte (1).
		byte[] b = mapData;

		// All 24 slots are reset, even those past entryCount.
		for (int i = 0; i < 24; i++) {
			// Every slot is reset so that entries of the previous level do not linger as collected
			// or targeted.
			collectedTime[i] = -1;
			entryTarget[i] = -1;
			entryTargetY[i] = -1;
			entryPoints[i] = 0;
			entryFlags[i] = 0;
		}
		comboCount = 0;
		blockedFlag = 0;

		entryCount = b[pos++] & 0xff;
		for (int i = 0; i < entryCount; i++) {
			short x = readShort(b, pos);
			pos += 2;
			actorX[i] = x;
			int offsetY = b[pos++] & 0xff;
			// Bits 0 to 2 give the layer, bit 3 sets entryBits to 34, bit 4 adds 64, and bits 5 to 7
			// the argument count. 0x6B gives layer 3, entryBits 34 and three arguments.
			int attrs = b[pos++] & 0xff;
			entryLayer[i] = (byte) (attrs & 7);
			short entryBits = 2;
			if ((attrs & 8) != 0) {
				entryBits = 34;
			}
			if ((attrs & 16) != 0) {
				entryBits |= 64;
			}

			int height;
			// The entry floats offsetY pixels above the ground of its slot at its x. With no
			// ground there, y keeps its old value.
			if ((height = computeHeight(x << 8, layerOrder[entryLayer[i]])) != -1) {
				entryY[i] = (short) ((height >> 8) - offsetY);
				actorZ[i] = (short) (height >> 8);
			}
			int argCount = (attrs & 0xe0) >> 5;
			entryData[i] = new byte[argCount + 1];
			entryData[i][0] = (byte) argCount;

			System.arraycopy(b, pos, entryData[i], 1, argCount);
			pos += argCount;

			int terrain = 0;
			// Marker frame offset: trick 19 or 20 gives 1 and a grind id (13 to 18 or -2) gives 2,
			// whichever comes first.
			for (int j = 1; j <= argCount; j++) {
				byte arg;
				if ((arg = entryData[i][j]) == 20 || arg == 19) {
					terrain = 1;
					break;
				}
				if ((arg >= 13 && arg <= 18)
						|| arg == -2) {
					terrain = 2;
					break;
				}
			}
			actorFrame[i] = (byte) terrain;

			byte extraBits = b[pos++];

			if ((extraBits & 1) == 1)
				entryBits |= 8;
			// Extra bit 2 adds a landing marker at the x that follows.
			if ((extraBits & 2) == 2) {
				// index of a linked actor
				short link = readShort(b, pos);
				pos += 2;
				entryTarget[i] = link;
			}
			byte delay = b[pos++];
			entryPoints[i] = (short) ((delay & 0xff) * 100);

			if ((extraBits & 4) != 0)
				entryBits |= 1;
			if ((extraBits & 8) != 0)
				entryBits |= 128;
			entryFlags[i] = entryBits;
		}

		return pos;
	}

	/**
	 * Reads the header after the entries: intro string, three goal scores, required count, and the
	 * pass and fail message ids.
	 */
	public static final int readHeader(int pos)
	{
		byte[] b = mapData;
		headerValues[0] = readShort(b, pos);
		pos += 2;

		for (int i = 0; i < 3; i++) {
			targetScores[i] = readShort(b, pos);
			pos += 2;
		}
		levelMode = b[pos++];
		headerValues[1] = readShort(b, pos);
		pos += 2;
		headerValues[3] = readShort(b, pos);
		pos += 2;
		return pos;
	}

	/**
	 * Reads up to 24 respawn banks of three shorts each: first column, last column and respawn x.
	 */
	public static final int readBanks(int pos)
	{
		byte[] b = mapData;
		bankCount = b[pos++] & 0xff;
		for (int i = 0; i < bankCount; i++) {

			for (int j = 0; j < 3; j++) {
				bankData[i][j] = readShort(b, pos);
				pos += 2;
			}
		}
		return pos;
	}

	/**
	 * Reads decorations from the route record. Each stores its pixel position, type and its size,
	 * taken from the bounds of its bonusSprite group.
	 */
	public static final int readRecords(int pos)
	{
		byte[] data = tableData;
		int num = data[pos++] & 0xff;
		for (int j = 0; j < num; j++) {

			short tileX = readShort(data, pos);
			pos += 2;
			short tileY = readShort(data, pos);
			pos += 2;
			byte tileType = data[pos++];
			objectTypes[decorCount] = tileType;
			objectX[decorCount] = tileX;
			objectY[decorCount] = tileY;
			bonusSprite.setGroup(tileType);
			bonusSprite.computeBounds();
			objectSizes[decorCount][0] = (byte) bonusSprite.maxX;
			objectSizes[decorCount][1] = (byte) bonusSprite.maxY;
			decorCount++;

		}
		return pos;
	}

	/**
	 * Reads units: position and type. Each is given the nearest layer slot from 1 to 5 by
	 * comparing the unit's bottom with the ground of each slot at its x.
	 */
	public static final int readSlots(int pos)
	{
		byte[] b = mapData;

		int num = b[pos++] & 0xff;
		for (int i = 0; i < num; i++) {
			short gobjX = readShort(b, pos);
			pos += 2;
			short gobjY = readShort(b, pos);
			pos += 2;
			int tileno = b[pos++] & 0xff;

			int best = 1000;
			int layer = -1;
			int ground = 0;

			// find the surface layer closest to the object
			for (int j = 1; j < 6; j++) {
				int height;
				if ((height = computeHeight(gobjX << 8, layerOrder[j])) != -1) {
					int gy = height >> 8;
					int dist;
					// Distance from the unit's bottom edge (y + max y) to that slot's ground.
					if ((dist = gobjY + unitBounds[tileno][3] - gy) < 0)
						dist = -dist;
					if (dist < best) {
						best = dist;
						layer = j;
						ground = gy;
					}
				}
			}
			if (isChainedType(tileno) || (unitTypeFlags[tileno] & 1) == 1)
				unitY[i] = (short) (gobjY - ground);

			// Units never go on slot 0, so they fall back to slot 1.
			if (layer == -1 || layer == 0)
				layer = 1;

			// x must fit the 21 bits of the packed slot, and at most 256 units are kept.
			if (gobjX < 2097151 && unitCount < 256) {
				unitY[unitCount] = gobjY;
				packedSlots[unitCount++] = tileno << 25 | layer << 21 | gobjX;
			}

		}
		return pos;
	}

	/**
	 * Gives back every entry collected in the current run so it can be collected again. A snapshot
	 * it started is uncounted.
	 */
	public static final void clearActive()
	{
		for (int i = 0; i < activeCount; i++) {
			byte index = actionQueue[i];
			entryFlags[index] &= ~4;
			collectedTime[index] = -1;
			if ((entryFlags[index] & 8) != 0 && snapshotEntry == index) {
				if (snapshotCount > 0) {
					snapshotCount--;
				}
				snapshotEntry = -1;
			}
			actionQueue[i] = -1;
			snapshotTimer = -1;
		}
		activeCount = 0;
	}

	/**
	 * Collects uncollected entries on the rider's layer that are in view and overlap the rider's
	 * current sprite bounds, provided their trick rules pass.
	 */
	public static final void checkPickups() {
		if (riderState == 1) {
			return;
		}

		int viewLeft = (cameraX >> 8);
		int viewRight = viewLeft + 128;
		int viewTop = (cameraY >> 8);
		int viewBottom = viewTop + 104;

		for (int i = 0; i < entryCount; i++) {
			short x = actorX[i];
			short y = entryY[i];
			byte lane = entryLayer[i];
			int group = 0;
			if ((0x8 & entryFlags[i]) != 0) {
				group = 1;
			}
			if (collectedTime[i] == -1
					&& (0x4 & entryFlags[i]) == 0) {
				// During a lane change, entries on slot 2 also count.
				if (layerOrder[lane] == currentLayer || (lane == 2 && targetLayer != 0)) {
					if (x >= viewLeft && x < viewRight
							&& y >= viewTop && y < viewBottom) {
						int relX = x - viewLeft;
						int relY = y - viewTop;
						// The entry's box comes from hudLayer: group 1 for snapshot entries, 0 for
						// the others.
						byte[] entryBox = hudLayer.findRecord(group, 0, 240, 0);
						byte[] box = new byte[4];
						playerSprite.computeBounds();
						box[0] = (byte) playerSprite.minX;
						box[1] = (byte) playerSprite.minY;
						box[2] = (byte) playerSprite.maxX;
						box[3] = (byte) playerSprite.maxY;
						if (!intersects(entryBox,
								relX, relY,
								box,
								(playerX >> 8) - viewLeft,
								(playerY >> 8) - viewTop)) {
							continue;
						}

						if (matchesRules(i)) {
							queueAction(i);
						}
					}
				}
			}
		}
	}

	public static final boolean matchesRules(int idx) {
		// entryData[idx] is a count ruleCount followed by ruleCount rule bytes. With flag 0x80, each
		// rule byte i must first occur at queue position i-1. Without it, any single match passes.
		// When ruleCount is 0, only the score check remains.
		byte ruleCount = entryData[idx][0];
		boolean ordered = (0x80 & entryFlags[idx]) != 0;
		boolean matched = ruleCount == 0 || ordered;

		for (int i = 1; i <= ruleCount; ++i) {
			byte rule = entryData[idx][i];
			boolean found = false;
			// A -1 rule byte ends the check, and the result becomes airborne alone, discarding
			// earlier matches.
			if (rule == -1) {
				matched = airborne;
				break;
			}
			int j;
			int queued;
			for (j = 0; j < 32 && (queued = trickQueue[j] & 0xFF) != 0xFF; j++) {
				if (rule == -2) {
					if (queued >= 13 && queued <= 18 && (riderState == 128 || riderState == 64)) {
						found = true;
						break;
					}
				} else if (rule == queued) {
					found = true;
					break;
				}
			}
			if (ordered) {
				matched &= found & (j == (i - 1));
			} else {
				matched |= found;
			}
		}

		return matched && score >= 0;
	}

	/**
	 * Adds an entry to the run. Snapshot entries start the camera flash, and others add their
	 * bonus points.
	 */
	public static final void queueAction(int idx) {
		actionQueue[activeCount++] = (byte) idx;

		if ((entryFlags[idx] & 0x8) != 0) {
			snapshotTimer = 0;
			screenEffect = 2;
		} else {
			bonusPoints += entryPoints[idx];
		}

		// Flag 0x1 makes the pickup silent.
		if ((entryFlags[idx] & 0x1) == 0) {
			playSoundEffect(4);
		}

		if ((entryFlags[idx] & 0x20) != 0) {
			comboCount++;
		} else if ((entryFlags[idx] & 0x40) != 0) {
			blockedFlag--;
		}

		// Marks the entry collected: checkPickups skips it from now on, and
		// drawEntriesOnLayer uses this frame as the fly-off start.
		collectedTime[idx] = gameTime;
	}

	/**
	 * Builds per-type unit data for the 72 unit types: bounds from bigSprite, and for ride or ramp
	 * types a height per column from a line record.
	 */
	public static final void loadUnitTables() {
		int i;
		packedSlots = new int[256];
		unitY = new short[256];
		for (i = 0; i < unitCount; i++) {
			unitY[i] = 0;
		}

		unitTypeFlags = menuTables[5];
		unitBounds = new byte[72][4];
		unitSurfaceHeights = new byte[72][];
		bumps = new int[72];

		for (i = 0; i < 72; i++) {
			int boxWidth = 0;
			// Rideable units slow the rider while grinding.
			if ((unitTypeFlags[i] & 0x4) != 0) {
				bumps[i] = -252;
			}

			bigSprite.setGroup(i);
			bigSprite.computeBounds();
			// Boxes always start at or left of the origin, so unitX plus a column index stays
			// inside the box.
			if (bigSprite.minX > 0) {
				bigSprite.minX = 0;
			}

			unitBounds[i] = new byte[4];
			unitBounds[i][0] = (byte) bigSprite.minX;
			unitBounds[i][1] = (byte) bigSprite.minY;
			unitBounds[i][2] = (byte) bigSprite.maxX;
			unitBounds[i][3] = (byte) bigSprite.maxY;
			if ((unitTypeFlags[i] & 0x6) != 0) {
				boxWidth = unitBounds[i][2] - unitBounds[i][0];
				unitSurfaceHeights[i] = new byte[boxWidth];
				int k = 0;
				byte[] endpoints;
				if ((endpoints = bigSprite.findRecord(i, 0, 4080, -1)) != null) {

					// Type 3 takes its line relative to the box corner and uses the opposite slope
					// sign. Other types flip the line's y values and start the height at the first
					// point.
					if (i == 3) {
						endpoints[0] -= bigSprite.minX;
						endpoints[2] -= bigSprite.minX;
						endpoints[1] -= bigSprite.minY;
						endpoints[3] -= bigSprite.minY;
					} else {
						endpoints[1] *= -1;
						endpoints[3] *= -1;
						k = endpoints[1] << 8;
					}

					// slope of the surface line in 8.8 fixed point
					int m = (endpoints[3] - endpoints[1] << 8) / (endpoints[2] - endpoints[0]);
					if (i == 3) {
						m = -m;
					}

					int t;
					for (t = 0; t < boxWidth; ++t) {
						unitSurfaceHeights[i][t] = -1;
					}

					for (t = endpoints[0]; t < endpoints[2]; ++t) {
						int v;
						// Columns outside the line or with a zero height stay -1, which means
						// nothing to ride there.
						if (t >= 0 && t < boxWidth && t >= endpoints[0] && t < endpoints[2]
							&& (v = k >> 8) != 0) {
							unitSurfaceHeights[i][t] = (byte) v;
						}

						k += m;
					}

				}
			}
		}

		// Types 5 and 6 get fixed accelerations, the same values applyTilt uses for surface types
		// 5 and 4.
		bumps[5] = 2142;
		bumps[6] = -2688;
	}

	// Packed slot: bits 25+ entity, bits 21-24 layer, bits 0-20 x position
	public static final void decodeUnit(int idx) {
		// unitType can reach 127 here but must index the 72-entry unit tables.
		int packed;
		// The slot sits in bits 21 to 24 and x in bits 0 to 20.
		unitType = (byte) (((packed = packedSlots[idx]) >>> 25) & 0xFF);
		unitLane = (byte) ((packed & 0x1E00000) >>> 21);
		unitX = packed & 0x1FFFFF;
		unitFlags = unitTypeFlags[unitType];
	}

	/**
	 * Types 4, 5, 6 and 26 form chains that resolveOverlaps joins.
	 */
	public static final boolean isChainedType(int type) {
		return (type >= 4 && type <= 6 || type == 26);
	}

	// Gives consecutive adjoining chained pieces the layer of the first piece
	public static final void resolveOverlaps() {
		int chainEnd;
		int i;
		// done marks units already placed in a chain; each unit is processed once.
		boolean[] done = new boolean[unitCount];

		for (i = 0; i < unitCount; i++) {
			done[i] = false;
		}

		for (i = 0; i < unitCount; i++) {
			decodeUnit(i);
			if (done[i] || !isChainedType(unitType)) {
				continue;
			}

			done[i] = true;
			// Saved here because decodeUnit(j) below overwrites unitLane.
			byte chainLane = unitLane;
			chainEnd = unitBounds[unitType][2] - unitBounds[unitType][0];
			chainEnd += unitX;
			for (int j = 0; j < unitCount; ++j) {
				decodeUnit(j);
				// A piece joins the chain only if it is an unprocessed chained piece starting exactly
				// where the chain ends. The scan runs forward once, so a chain is followed fully
				// only when its pieces are in x order.
				if (!(done[j] || !isChainedType(unitType) || unitX != chainEnd)) {
					done[j] = true;
					packedSlots[j] &= 0xFE1FFFFF;
					packedSlots[j] |= chainLane << 21;
					chainEnd += unitBounds[unitType][2] - unitBounds[unitType][0];
				}
			}
		}
	}

	/**
	 * Draws the decorations that overlap a buffer rectangle, in reverse list order, into the
	 * wrapping buffer.
	 */
	public static final void drawObjectsInRect(int bx1, int by1, int bx2, int by2) {
		int ii = visibleObjectCount - 1;

		for (; ii >= 0; ii--) {
			int object = visibleObjects[ii];
			int type = objectTypes[object] & 0xFF;
			// The snapshot viewer leaves out type 17.
			if (gameState != 6 || type != 17) {

				short ox = objectX[object];
				short oy = objectY[object];
				int ex = ox + objectSizes[object][0];
				int ey = oy + objectSizes[object][1];
				if (ox < bx2 && oy < by2 && ex >= bx1 && ey >= by1) {
					drawWrappedTile(bonusSprite, type, ox, oy, bx1, by1, bx2, by2);
					// In tip and snapshot scenes, types 24 to 29 also draw their next group over
					// the buffer. That forces a full redraw next time, so the overlay does not
					// stay in play.
					if ((gameState == 9 && tipText != null && tipText.length() != 0)
							|| gameState == 6) {
						if (type >= 24 && type <= 29) {
							drawWrappedTile(bonusSprite, type + 1, ox, oy, bx1, by1, bx2, by2);
							lastTileY = -1;
							lastTileX = -1;
						}
					}
				}
			}
		}

	}

	// Draws into a 140x120 wrapping buffer, splitting the tile at the wrap edges
	public static final void drawWrappedTile(SpriteBank sprites, int group, int lx, int ly, int bx1, int by1, int bx2, int by2) {

		// Converts level x to buffer x: for lx 135 and bx1 130, xx3 = 5 + 130 = 135.
		int xx3 = (lx - bx1) + (bx1 % 140);
		int xx1 = bx1 % 140;
		int xx2 = bx2 % 140;
		int xxi1 = bx1 / 140;
		int xxi2 = bx2 / 140;
		int w = bx2 - bx1;

		int yy3 = (ly - by1) + (by1 % 120);
		int yy1 = by1 % 120;
		int yy2 = by2 % 120;
		int yyi1 = by1 / 120;
		int yyi2 = by2 / 120;
		int h = by2 - by1;

		sprites.drawAt(group, 0, xx3, yy3, xx1, yy1, w, h, false);
		// When the rect crosses a multiple of 140 (say bx1 = 130 and bx2 = 150), the group past the
		// edge is drawn again 140 to the left, clipped to xx2 = 10 columns.
		if (xxi1 != xxi2) {
			sprites.drawAt(group, 0, xx3 - 140, yy3, 0, yy1, xx2, h, false);
		}
		if (yyi1 != yyi2) {
			sprites.drawAt(group, 0, xx3, yy3 - 120, xx1, 0, w, yy2, false);
		}
		if (xxi1 != xxi2 && yyi1 != yyi2) {
			sprites.drawAt(group, 0, xx3 - 140, yy3 - 120, 0, 0, xx2, yy2, false);
		}
	}

	/**
	 * Draws decorations that stand out on screen rather than in the buffer: the icon of types 24
	 * to 29 (blinking), and group 30 for type 17 during a snapshot flash.
	 */
	public static final void drawObjectIcons() {
		SpriteBank.graphics = graphics;
		for (int i = 0; i < visibleObjectCount; i++) {
			int n = visibleObjects[i];
			int t;
			boolean b = ((t = objectTypes[n] & 0xFF) == 17 && screenEffect == 2 &&
					snapshotTimer != -1);
			if (t >= 24 && t <= 29 || b) {
				int ox = objectX[n] - (cameraX >> 8);
				int oy = objectY[n] - (cameraY >> 8);
				int t2 = t + 1;
				boolean s = false;
				if (b) {
					t2 = 30;
					ox += 11;
					oy += 8;
				}
				if (flags[2] && !b) {
					s = true;
				}

				bonusSprite.drawGroupCentered(t2, s ? 1 : 0, ox, oy);
			}
		}

	}

	/**
	 * Draws units overlapping a buffer rectangle slot by slot, from 1 to 5, so that units on later
	 * slots cover earlier ones.
	 */
	public static final void drawUnitsInRect(int bx1, int by1, int bx2, int by2) {
		for (int j = 1; j < 6; j++) {
			for (int ii = 0; ii < visibleUnitCount; ii++) {

				short i;
				decodeUnit(i = visibleUnits[ii]);
				if (unitLane == j) {
					int sx = unitX;
					short sy = unitY[i];
					int x1 = sx + unitBounds[unitType][0];
					int y1 = sy + unitBounds[unitType][1];
					int x2 = sx + unitBounds[unitType][2];
					int y2 = sy + unitBounds[unitType][3];
					if (x1 < bx2 && y1 < by2 && x2 >= bx1 && y2 >= by1) {
						drawWrappedTile(bigSprite, unitType, sx, sy, bx1, by1, bx2, by2);
					}
				}
			}
		}

	}

	/**
	 * Draws the parts of units in front of the rider again, so they are not covered by the rider
	 * sprite drawn earlier.
	 */
	public static final void drawUnitsOverPlayer() {
		byte[] shadowBox = new byte[4];
		shadowSprites.computeBounds();
		shadowBox[0] = (byte) shadowSprites.minX;
		shadowBox[1] = (byte) shadowSprites.minY;
		shadowBox[2] = (byte) shadowSprites.maxX;
		shadowBox[3] = (byte) shadowSprites.maxY;
		byte[] playerBox = new byte[4];
		playerSprite.computeBounds();
		playerBox[0] = (byte) playerSprite.minX;
		playerBox[1] = (byte) playerSprite.minY;
		playerBox[2] = (byte) playerSprite.maxX;
		playerBox[3] = (byte) playerSprite.maxY;
		int px = (playerX - cameraX) >> 8;
		int py = (playerY - cameraY) >> 8;
		int shadowX = (playerX - cameraX) >> 8;
		int shadowY = (targetY - cameraY) >> 8;
		byte playerLane = layerIndex[currentLayer];
		int dx1 = cameraX >> 8;
		int dy1 = cameraY >> 8;
		// Units on layers above layerIndex[currentLayer] are redrawn clipped to the player and shadow
		// boxes, so they appear over both.
		for (int k = playerLane + 1; k < 6; k++) {
			for (int j = 0; j < visibleUnitCount; j++) {
				short i;
				decodeUnit(i = visibleUnits[j]);
				int lane = unitLane;
				if (lane == k) {
					// Tall units count as one slot nearer while the rider is airborne, crashed or
					// grinding, so they do not cover a rider passing over them.
					if ((unitFlags & 1) != 0 && (airborne
							|| riderState == 1 || riderState == 128)
							&& lane > 1) {
						lane--;
					}

					if (lane > playerLane) {
						int dx0 = unitX - dx1;
						int dy0 = unitY[i] - dy1;
						drawSpriteBitmap(playerBox, px, py,
								unitBounds[unitType],
								dx0,
								dy0,
								bigSprite,
								unitType);
						drawSpriteBitmap(shadowBox, shadowX, shadowY,
								unitBounds[unitType],
								dx0,
								dy0,
								bigSprite,
								unitType);
					}
				}
			}
		}

	}

	/**
	 * Draws the entries on one layer id: collected entries fly to the HUD, the others bob in place
	 * with blinking move names for snapshot entries. Also gathers entries whose landing marker may
	 * be visible.
	 */
	public static final void drawEntriesOnLayer(int layer) {
		int viewLeft = (cameraX >> 8);
		int viewRight = viewLeft + 128;
		int viewTop = (cameraY >> 8);
		int viewBottom = viewTop + 104;
		visibleSpriteCount = 0;
		boolean blinkOn = (int) frameCounter % 4 != 0;
		for (int i = 0; i < entryCount; i++) {
			short x = actorX[i];
			short y = entryY[i];
			byte lane = entryLayer[i];
			int group = 0;
			if ((0x8 & entryFlags[i]) != 0) {
				group = 1;
			}
			if (layerOrder[lane] == layer && (0x4 & entryFlags[i]) == 0) {
				if (collectedTime[i] != -1) {
					int progress;
					// progress is the fly-off in 1/256 steps over 127 frames; after 50 frames it is
					// 12800 / 127 = 100. At 127 frames it reaches 256, and flag 0x4 then hides the
					// entry for good.
					if ((progress = (((gameTime - collectedTime[i]) << 8) / 127)) > 255) {
						entryFlags[i] |= 0x4;
					} else {
						// Fly-off goes from the last screen spot to pixel (123, 12) near the trick
						// counter.
						int nx = lerp((spriteScreenX[i] & 0xFF) << 8,
							31488,
							progress);
						int ny = lerp((spriteScreenY[i] & 0xFF) << 8,
							3072,
							progress);
						if ((0x1 & entryFlags[i]) == 0) {
							hudLayer.drawGroup(group, 0, nx >> 8, ny
								>> 8, true);
						}
					}
				} else {
					if (x >= viewLeft && x < viewRight
						&& y >= viewTop && y < viewBottom) {
						int screenX = x - viewLeft;
						int screenY = y - viewTop;
						if ((0x1 & entryFlags[i]) == 0) {
							// Bobs one pixel on alternate frames.
							hudLayer.drawGroupCentered(group, 0, screenX,
									(int) (screenY + frameCounter % 2));
						}
						// screenX is 0..127 and screenY is 0..103 here, so both fit a byte that is
						// read back with & 0xFF as the fly-off start.
						spriteScreenX[i] = (byte) screenX;
						spriteScreenY[i] = (byte) screenY;
						if ((0x8 & entryFlags[i]) != 0
							&& (0x1 & entryFlags[i]) == 0) {
							String moveText = getEntryMoveText(i);
							textMode = 0;
							// Move names are right-aligned to end 10 pixels left of the entry.
							int textX = screenX - (drawText(0, 0, moveText, true,
									false,
									false) + 8 + 2)
									+ screenWidth / 2;
							int textY = screenY + hudY - 8;
							if (blinkOn) {
								drawText(textX, textY, moveText, false, true,
										false);
							}
						}
					}
				}
			}

			// Markers are gathered when their x is within 48 pixels left of the view or inside it.
			if (entryTarget[i] != -1 && entryTarget[i] + 48 >= viewLeft
					&& entryTarget[i] < viewRight) {
				visibleSprites[visibleSpriteCount++] = (short) i;
			}
		}

	}

	/**
	 * Draws the landing markers of visible entries, slot by slot. Each marker's y is computed once
	 * from the ground of the rider's layer at the marker's x.
	 */
	public static final void assignSpriteTargets() {
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < visibleSpriteCount; j++) {
				short entry = visibleSprites[j];
				byte t;
				if ((t = entryLayer[entry]) == i) {
					if (entryTargetY[entry] == -1) {
						int aimLayer = currentLayer;
						// Layer 5 is aimed on layer 8.
						if (aimLayer == 5) {
							aimLayer = 8;
						}
						int height = computeHeight(
								entryTarget[entry] << 8, aimLayer);
						// Any marker without ground, or on surface type 4, ends the whole pass for
						// this frame, so markers after it are also skipped.
						if (height == -1) {
							return;
						}
						if (collisionField(3) == 4) {
							return;
						}
						entryTargetY[entry] = (short) (height >> 8);
						if (aimLayer != layerOrder[t]) {
							int aimLane = -1;
							for (int i1 = 0; i1 < 6; i1++) {
								if (layerOrder[i1] == aimLayer) {
									aimLane = i1;
									break;
								}
							}
							// If no layer maps to aimLayer, aimLane stays -1 and frame 9 is chosen.
							spriteFrames[entry] = (aimLane < t) ? (byte) 9
									: (byte) 6;
						} else {
							// Frame 3 marks a landing on the same layer, and 9 or 6 one on another
							// layer, depending on which way the slots lie. actorFrame then shifts
							// all three for ground trick or grind entries.
							spriteFrames[entry] = 3;
						}
						spriteFrames[entry] += actorFrame[entry];
					}
					int l = entryTarget[entry] - (cameraX >> 8);
					int l1 = entryTargetY[entry]
							- (cameraY >> 8);
					if (flags[2]) {
						hudLayer.drawGroupCentered(spriteFrames[entry], 0, l, l1);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the lists of units and decorations overlapping the buffer area when the camera's
	 * pixel column changes. Both lists are assumed to be in x order, so each scan stops at the
	 * first item past the right edge.
	 */
	public static final void updateCameraView() {
		int bx1 = (cameraX >> 8);
		int by1 = (cameraY >> 8);
		int bx2 = bx1 + 140;
		int by2 = by1 + 120;
		if (lastViewX != bx1) {
			int slot;
			// Moving right continues from the previous first visible item. Moving left scans from
			// 0 again.
			if (bx1 > lastViewX && firstVisibleUnit != -1) {
				slot = firstVisibleUnit;
			} else {
				slot = 0;
				firstVisibleUnit = -1;
			}
			visibleUnitCount = 0;
			int js = -1;
			for (; slot < unitCount; slot++) {
				decodeUnit(slot);
				int sh = unitBounds[unitType][2]
						- unitBounds[unitType][0];
				// A unit counts as visible when it starts no further left than its own width
				// before the view.
				if (unitX >= bx1 - sh
						&& unitX < bx2) {
					visibleUnits[visibleUnitCount++] = (short) slot;
					if (js == -1) {
						js = slot;
					}
				} else if (unitX > bx2) {
					break;
				}
			}
			// The first visible unit is updated only when one was found, so an empty view keeps
			// the previous starting point.
			if (js != -1) {
				firstVisibleUnit = js;
			}
			int object;
			if (bx1 > lastViewX && firstVisibleObject != -1) {
				object = firstVisibleObject;
			} else {
				object = 0;
				firstVisibleObject = -1;
			}
			visibleObjectCount = 0;
			int first = -1;
			for (; object < decorCount; object++) {
				short i2 = objectX[object];
				if (rectOverlaps(i2, objectY[object],
						objectSizes[object][0], objectSizes[object][1], bx1,
						by1, bx2, by2)) {
					visibleObjects[visibleObjectCount++] = (short) object;
					if (first == -1) {
						first = object;
					}
				} else if (i2 > bx2) {
					break;
				}
			}
			if (first != -1) {
				firstVisibleObject = first;
			}
			lastViewX = bx1;
			return;
		}
	}

	public static final void drawSpriteBitmap(byte[] clipBox,
			int clipX, int clipY, byte[] spriteBox, int spriteX, int spriteY, SpriteBank sprites,
			int group) {
		// Sprite group is drawn only inside box clipBox placed at (clipX, clipY), and only when
		// that box overlaps box spriteBox at (spriteX, spriteY). hudY shifts both positions equally.
		if (intersects(clipBox, clipX, clipY, spriteBox, spriteX, spriteY)) {
			int clipLeft = clipX + clipBox[0];
			int clipTop = clipY + clipBox[1];
			int clipWidth = clipBox[2] - clipBox[0];
			int clipHeight = clipBox[3] - clipBox[1];
			sprites.drawAt(group, 0, spriteX, spriteY + hudY,
				clipLeft, clipTop + hudY, clipWidth, clipHeight, true);
		}
	}

	/**
	 * Parses the /lw resource: 79 front blocks, then 85 back blocks, then nine row patterns from
	 * byte 14445 and 468 collision entries from byte 13509.
	 */
	private static final void loadGraphicsData() {
		int pos = 0;
		frameLengths = new byte[79];
		gridHeights = new byte[79];
		gridPixels = new byte[79][];
		gridMasks = new byte[79][];
		blockWidths = new byte[85];
		blockHeights = new byte[85];
		blockPixels = new byte[85][];
		blockMasks = new byte[85][];

		for (int i = 0; i < frameLengths.length; i++) {
			frameLengths[i] = resourceData[pos++];
			gridHeights[i] = resourceData[pos++];

			// Each front block stores width * height tile ids, followed by the same number of
			// collision cell ids.
			int size = frameLengths[i] * gridHeights[i];
			gridPixels[i] = new byte[size];
			System.arraycopy(resourceData, pos, gridPixels[i], 0, size);
			pos += size;

			gridMasks[i] = new byte[size];
			System.arraycopy(resourceData, pos, gridMasks[i], 0, size);
			pos += size;
		}

		for (int i = 0; i < blockWidths.length; i++) {
			blockWidths[i] = resourceData[pos++];
			blockHeights[i] = resourceData[pos++];

			int size = blockWidths[i] * blockHeights[i];
			blockPixels[i] = new byte[size];
			System.arraycopy(resourceData, pos, blockPixels[i], 0, size);
			pos += size;

			// 2 bits per pixel
			int maskSize = 1 + ((size - 1) >> 2);
			blockMasks[i] = new byte[maskSize];
			System.arraycopy(resourceData, pos, blockMasks[i], 0, maskSize);
			pos += maskSize;
		}

		byte[] masks = new byte[18];
		System.arraycopy(resourceData, 14445, masks, 0, 18);

		int maskPos = 0;
		bitTable = new byte[9][4];
		for (int i = 0; i < bitTable.length; i++) {
			for (int j = 3; j >= 0; j--) {
				bitTable[i][j] = -1;
			}

			// Each pattern is a 16-bit big-endian mask read from its lowest bit up, starting at
			// row 3, column 3. Later, lower-numbered rows overwrite earlier ones, so each column
			// ends up with the topmost set row.
			short mask = (short) (((masks[maskPos++] & 0xFF) << 8) | (masks[maskPos++] & 0xFF));
			for (int row = 3; row >= 0; row--) {
				for (int col = 3; col >= 0; col--) {
					if ((mask & 1) != 0) {
						bitTable[i][col] = (byte) row;
					}
					mask >>>= 1;
				}
			}
		}

		offsetTable = new short[468];
		int tablePos = 13509;
		for (int i = 0; i < offsetTable.length; i++) {
			// Collision entries are little-endian shorts.
			offsetTable[i] = (short) ((resourceData[tablePos++] & 0xFF) | ((resourceData[tablePos++] & 0xFF) << 8));
		}
	}

    /**
     * Finds the top edge row of a front block at its left side (side 0) or right side (side 1).
     * Returns row * 10 for the first row whose cell has an entry with shape field 8 on that side,
     * or 0 when none has.
     */
    public static final int scanBlockEdge(int block, byte side) {
        byte width = frameLengths[block];
        byte height = gridHeights[block];
        int column = side == 0 ? 0 : width - 1;
        for (int row = 0; row < height; row++) {
            byte cell;
            if ((cell = gridMasks[block][column + row * width]) != -1) {
                int base = (cell & 0xff) * 4 + side;
                // Checks the upper and lower band entry for that side, which sit two apart.
                for (int k = 0; k < 4; k += 2) {
                    collisionEntry = offsetTable[base + k];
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
        // Layers 1 and 4 read the front block and any other layer the back block, both for the
        // column last picked by selectColumn.
        if ((front = (layer & 5) != 0 ? 1 : 0) != 0) {
            if (currentSegment == -1) {
                return -1;
            }
            dy = y - segmentY[currentSegment];
            dx = x - segmentX[currentSegment];
            width = frameLengths[currentBlock];
            height = gridHeights[currentBlock];
        } else {
            if (currentBackSegment == -1) {
                return -1;
            }
            dy = y - backSegmentY[currentBackSegment];
            dx = x - backSegmentX[currentBackSegment];
            width = blockWidths[currentBackBlock];
            height = blockHeights[currentBackBlock];
        }
        if (dy < 0) {
            return -1;
        }
        // Cell coordinates are in 10-pixel tiles relative to the segment's start. Points above the
        // segment return -1.
        int col = dx / 10;
        int row = dy / 10;
        // Below the front block the collision layer returns the last entry of offsetTable. The
        // tile layer returns -2.
        if (front != 0 && row >= height) {
            if (layer == 4) {
                return (byte) (offsetTable.length / 4 - 1);
            }
            return -2;
        }
        if (row < height && col < width) {
            int index = col + row * width;
            if (layer == 1) {
                return gridPixels[currentBlock][index];
            }
            if (layer == 4) {
                return gridMasks[currentBlock][index];
            }
            return blockPixels[currentBackBlock][index];
        }
        return -1;
    }

    /**
     * Caches the front and back segment of the column containing pixel x, so repeated lookups in
     * one column skip the pattern reads.
     */
    public static final void selectColumn(int x) {
        int column;
        if ((column = x / 10) == lastColumn) {
            return;
        }
        lastColumn = column;
        currentSegment = groundPattern[column] & 0xff;
        currentBlock = segmentBlocks[currentSegment];
        currentBackSegment = overlayPattern[column] & 0xff;
        currentBackBlock = backSegmentBlocks[currentBackSegment];
    }

    /**
     * Refreshes the cached heights and surface types for the current and target slots at the
     * rider's x, and computes the look-ahead height.
     */
    public static final void updateSurfaces() {
        int x = playerX;
        updateAirborne();
        byte lane = layerIndex[currentLayer];
        for (int i = 0; i < 6; i++) {
            if (i != lane && i != layerIndex[targetLayer]) {
                probeHeights[i] = -1;
            } else {
                probeHeights[i] = computeHeight(x, layerOrder[i]);
                if (i == lane) {
                    if (probeHeights[i] == -1) {
                        frontSurface = 0;
                    } else {
                        frontSurface = collisionField(3);
                    }
                } else if (i == layerIndex[targetLayer]) {
                    if (probeHeights[i] == -1) {
                        targetSurface = 0;
                    } else {
                        targetSurface = collisionField(3);
                    }
                }
            }
        }
        // The look-ahead uses slot 3, 4 or 5, always at least one slot past the rider's.
        int aheadLane = 3;
        if (lane >= 3) {
            aheadLane = 5;
        } else if (lane >= 2) {
            aheadLane = 4;
        }
        // 30720 is 120 pixels in 8.8.
        aheadHeight = computeHeight(x + 30720, layerOrder[aheadLane]);
        if (airborne) {
            return;
        }
        // On the ground, a missing or lower surface ahead is replaced by the ahead lane's
        // height at the current x.
        if (aheadHeight == -1 || aheadHeight < probeHeights[lane]) {
            aheadHeight = computeHeight(x, layerOrder[aheadLane]);
        }
    }

    // Bit fields of the current collision entry: 3 = surface type, 1 = shape, 2 = height
    public static final byte collisionField(int field) {
        if (3 == field) {
            return (byte) ((collisionEntry & 0x3c00) >> 10);
        }
        if (1 == field) {
            return (byte) ((collisionEntry & 0x3c0) >> 6);
        }
        if (2 == field) {
            return (byte) (collisionEntry & 0x3f);
        }
        return 0;
    }

    /**
     * Draws one 10-pixel tile from a sheet, clipped to its cell. The sheet is shifted so the tile
     * lands at (x, y): tile 25 sits at column 1, row 2 of the sheet, so the sheet is drawn 10 and
     * 20 pixels up and left.
     */
    public static final void drawTile(int tileset, int tile, int x, int y) {
        bufferGraphics.setClip(x, y, 10, 10);
        // 254 and 255 are not tileset indices: they fill the cell with a fixed colour or with
        // backgroundColor.
        if (tile == 254) {
            bufferGraphics.setColor(6315353);
            bufferGraphics.fillRect(x, y, 10, 10);
            return;
        }
        if (tile == 255) {
            bufferGraphics.setColor(backgroundColor);
            bufferGraphics.fillRect(x, y, 10, 10);
            return;
        }
        int sourceX = x - tile % 12 * 10;
        int sourceY = y - tile / 12 * 10;
        bufferGraphics.drawImage(tileImages[tileset], sourceX, sourceY, 20);
    }

    /**
     * Draws tile columns left to right - 1 and rows top to bottom - 1 into the wrapping buffer,
     * then the decorations and units over that rectangle.
     */
    public static final void drawTiles(int left, int top, int right, int bottom) {
        if (left != right && top != bottom) {
            for (int col = left; col < right; col++) {
                int px;
                selectColumn(px = col * 10);
                for (int row = top; row < bottom; row++) {
                    int py = row * 10;
                    // Column and row wrap to the 14 by 12 tile buffer.
                    int bufferCol = col % 14;
                    int bufferRow = row % 12;
                    // Front tile 255 means no front tile, so the back tile is drawn alone.
                    int front = tileAt(px, py, 1) & 0xff;
                    int back = tileAt(px, py, 2) & 0xff;
                    if (front != 255) {
                        // tileAttributes holds one bit per front tile, high bit first. Tile 10
                        // is bit 0x20 of byte 1. A set bit paints the back tile first so it shows
                        // through.
                        if (front != 254 && (tileAttributes[front / 8] & 1 << 7 - front % 8) != 0) {
                            drawTile(backgroundMode, back, bufferCol * 10, bufferRow * 10);
                        }
                        drawTile(0, front, bufferCol * 10, bufferRow * 10);
                    } else {
                        drawTile(backgroundMode, back, bufferCol * 10, bufferRow * 10);
                    }
                }
            }
            drawObjectsInRect(left * 10, top * 10, right * 10, bottom * 10);
            drawUnitsInRect(left * 10, top * 10, right * 10, bottom * 10);
            return;
        }
    }

    // Redraws only the tile strips that scrolled into view
    public static final void scrollTo(int fixedX, int fixedY) {
        // Works in whole pixels and whole tiles; a move within the same tile draws nothing.
        int x = fixedX >> 8;
        int y = fixedY >> 8;
        int tileX = x / 10;
        int tileY = y / 10;
        int oldTileX = lastScrollX / 10;
        int oldTileY = lastScrollY / 10;
        if (tileX == lastTileX && tileY == lastTileY) {
            return;
        }
        // The first call after a reset draws all 14 by 12 tiles.
        if (lastTileX == -1 && lastTileY == -1) {
            drawTiles(tileX, tileY, tileX + 14, tileY + 12);
        } else {
            // Otherwise one vertical strip covers the columns that entered horizontally and one
            // horizontal strip the rows that entered vertically. A strip with no width or height
            // is widened by one tile in the direction of movement.
            int minX = x >= lastScrollX ? oldTileX : tileX;
            int minY = y >= lastScrollY ? oldTileY : tileY;
            int maxX = tileX + oldTileX - minX;
            int maxY = tileY + oldTileY - minY;
            int colStart;
            int colEnd = (colStart = lastScrollX < x ? minX + 14 : minX) - minX + maxX;
            if (colStart == colEnd) {
                if (x > lastScrollX) {
                    colStart--;
                } else if (x < lastScrollX) {
                    colEnd++;
                }
            }
            int rowStart;
            int rowBase = rowStart = lastScrollY <= y ? maxY : minY;
            drawTiles(colStart, rowStart, colEnd, rowBase + 12);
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
        // Remembers this position for the next incremental update.
        lastTileX = tileX;
        lastTileY = tileY;
        lastScrollX = x;
        lastScrollY = y;
    }

    /**
     * Copies the buffer region starting at (sourceX, sourceY) to the screen at (x, y), clipped to
     * the given size.
     */
    public static final void blitMap(int x, int y, int sourceX, int sourceY, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(backBuffer, x - sourceX, y - sourceY, 20);
    }

    // The map buffer wraps around, so it is drawn in four pieces
    public static final void drawMap() {
        // Position of the camera inside the wrapping buffer. At camera x 300 pixels, sourceX is
        // 20, so the left piece is 120 pixels wide and the right piece 20.
        int sourceX = (cameraX >> 8) % 140;
        int sourceY = (cameraY >> 8) % 120;
        int leftWidth = 140 - sourceX;
        int rightWidth = 140 - leftWidth;
        int topHeight = 120 - sourceY;
        int bottomHeight = 120 - topHeight;
        // screenWidth is halved here while hudY is used as is.
        int x = screenWidth >> 1;
        int y = hudY;
        // Shake moves the map left on blink-on frames and right and down on the others, and clears
        // the band the downward shift uncovers.
        if (screenShake) {
            if (shakeHeight > 0) {
                graphics.setColor(0);
                graphics.setClip(0, y, 128, shakeHeight);
                graphics.fillRect(0, y, 128, shakeHeight);
            }
            if (flags[2]) {
                x -= transitionOffsetX;
            } else {
                x += transitionOffsetX;
                y += shakeHeight;
            }
        }
        // The four pieces are the lower-right, upper-right, lower-left and upper-left corners of
        // the buffer, placed so that the view reads as one continuous image.
        blitMap(x, y, sourceX, sourceY, leftWidth, topHeight);
        blitMap(x, y + topHeight, sourceX, 0, leftWidth, bottomHeight);
        blitMap(x + leftWidth, y, 0, sourceY, rightWidth, topHeight);
        blitMap(x + leftWidth, y + topHeight, 0, 0, rightWidth, bottomHeight);
    }

    /**
     * Boxes are min x, min y, max x, max y offsets from each position. Touching edges count as
     * overlap.
     */
    public static final boolean intersects(byte[] boxA, int ax, int ay, byte[] boxB, int bx, int by) {
        int leftA = ax + boxA[0];
        int rightA = ax + boxA[2];
        int leftB = bx + boxB[0];
        int rightB = bx + boxB[2];
        int right;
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
     * Replaces resourceData with the named resource. The old array is dropped first, with a gc
     * request, so both never need to be held at once. Read failures leave the rest of the buffer
     * zero.
     */
    public static final void loadResource(String name, int size) {
        resourceData = null;
        System.gc();
        resourceData = new byte[size];
        try {
            InputStream resourceAsStream = name.getClass().getResourceAsStream(name);
            // Reads until size bytes are in or the stream ends.
            for (int n = 0, r; n < size && (r = resourceAsStream.read(resourceData, n, size - n)) > 0; n += r) ;
            resourceAsStream.close();
            System.gc();
        } catch (Exception ex) {}
        // Points SpriteBank at the new data from its start, so banks built next read this
        // resource.
        SpriteBank.dataPos = 0;
        SpriteBank.data = resourceData;
    }

    /**
     * 1 speeds up and -1 brakes. A speed-up is ignored while the speed is nonzero on surface
     * type 2 or 3. Deltas other than 1 and -1 only record previousSpeed.
     */
    public static final void changeSpeed(int direction) {
        if (direction == 1 && horizontalMotion.currentSpeed != 0 && (surfaceType == 3 || surfaceType == 2)) {
            return;
        }
        previousSpeed = horizontalMotion.currentSpeed;
        // Braking from a positive speed enters state 16384, which takes 2254 off the speed each
        // frame until it falls below that.
        if (direction == -1 && horizontalMotion.currentSpeed > 0) {
            if (!airborne) {
                // In the air the brake animation is skipped.
                setAnimation(29, false, false, false, 0);
            }
            setState(16384);
            // previousSpeed was just copied from a positive speed, so a brake always throws sparks
            // here.
            if (previousSpeed > 0) {
                spawnEffect(0);
                return;
            }
        } else if (direction == 1) {
            setState(8192);
        }
    }

    /**
     * Plays an animation from its first frame without looping; the same animation already running
     * is left alone.
     */
    public static final void playAnimation(int anim) {
        setAnimation(anim, true, false, false, 0);
    }

    /**
     * Animated mode plays from frame 0 (loop sets flags[20]) and leaves a running copy alone
     * unless restart is set. Still mode shows frame `frame` and sets flags[21] at once.
     */
    public static final void setAnimation(int anim, boolean animated, boolean loop, boolean restart, int frame) {
        flags[22] = restart;
        if (animated) {
            flags[20] = loop;
            if (animation == anim && !flags[22]) {
                return;
            }
            animation = (byte) anim;
            animFrame = 0;
            flags[21] = false;
            fixedFrame = 0;
            return;
        }
        animation = (byte) anim;
        animFrame = -1;
        flags[20] = false;
        flags[21] = true;
        fixedFrame = (byte) frame;
    }

    /**
     * menuTables, stats (at least 7 entries), comboInfo and actionStack must exist before the
     * first call, because this reads or writes them.
     */
    public static final void resetPlayer(boolean firstTime) {
        // First-time setup allocates the rider tables and the trigger table. Every call puts the
        // rider back at x 60 pixels on layer 6, riding, with the run and score cleared.
        if (firstTime) {
            playerHitbox = new byte[4];
            playerHitbox[0] = -5;
            playerHitbox[1] = -5;
            playerHitbox[2] = 5;
            playerHitbox[3] = -3;
            trickQueue = new byte[32];
            clearTricks();
            actionTargets = new byte[13];
            actionFlags = new byte[13];
            // Trigger flags: 32 needs a minimum rise, 4 plays its target animation and 8 follows
            // its held key. Trigger 5 plays animation 35 while its key is held.
            setTriggerInfo(1, 34, 0);
            setTriggerInfo(9, 2, 0);
            setTriggerInfo(3, 36, 31);
            setTriggerInfo(4, 36, 32);
            setTriggerInfo(5, 40, 35);
            setTriggerInfo(6, 36, 38);
            setTriggerInfo(7, 36, 39);
            setTriggerInfo(8, 36, 39);
            setTriggerInfo(10, 36, 40);
            setTriggerInfo(11, 36, 41);
            setTriggerInfo(12, 36, 42);
            horizontalMotion = new Motion();
            verticalMotion = new Motion();
            flags[19] = true;
            streakMotions = new Motion[3][];
            effectData = new int[8];
            for (int i = 0; i < 3; i++) {
                streakMotions[i] = new Motion[2];
                streakMotions[i][0] = new Motion();
                streakMotions[i][1] = new Motion();
            }
            trickValues = menuTables[3];
        }
        // horizontalMotion restarts at x 60 pixels with no speed.
        horizontalMotion.start(15360, 0, 0, false);
        playerX = 15360;
        currentLayer = 6;
        currentLane = 3;
        riderState = 32;
        landingAnim = -1;
        laneChangeOffset = 0;
        setTargetLayer(0);
        flags[24] = false;
        screenShake = false;
        trickPoints = 0;
        score = 0;
        shownScore = -1;
        countedBonus = 0;
        bonusPoints = 0;
        clearDelay = -1;
        dropTime = -1L;
        messageId = -1;
        popupTimer = -1;
        for (int i = 0; i < 7; i++) {
            stats[i] = 0;
        }
        stats[6] = 10;
        flags[34] = false;
    }

    /**
     * Draws the shadow and the rider, advances the rider animation, and draws the popup. Animation
     * progress is tied to paint, so animations only advance on painted frames.
     */
    public static final void drawPlayer() {
        int frame = (int) frameCounter;
        // blink while flag 23 is set
        if (flags[23] && frame % 4 == 0) {
            return;
        }
        int screenX = playerX - cameraX >> 8;
        int shadowY = targetY - cameraY >> 8;
        int shadowFrame = 2;
        // Shadow frame 0 when touching the ground, 1 within 48 pixels, otherwise 2. Surface types
        // 2 and 3 use the next two sets of three frames.
        if (targetY > 0) {
            if (altitudeGap == 0) {
                shadowFrame = 0;
            } else if (altitudeGap <= 48) {
                shadowFrame = 1;
            }
            if (riderState == 128) {
                shadowFrame = 2;
            } else {
                updateSurfaceType();
                if (targetLayer == 0) {
                    if (surfaceType == 2) {
                        shadowFrame += 3;
                    }
                    if (surfaceType == 3) {
                        shadowFrame += 6;
                    }
                }
            }
            // During a crash above the target, the shadow stays under the rider.
            if (riderState == 1 && playerY > targetY) {
                shadowY = (playerY - cameraY >> 8) + 1;
                shadowFrame = 0;
            }
            shadowSprites.drawGroupCentered(shadowFrame, 0, screenX, shadowY);
        }
        int screenY = playerY - cameraY >> 8;
        playerSprite.setGroup(animation);
        int shownFrame;
        if (animFrame == -1) {
            shownFrame = fixedFrame;
        } else if ((shownFrame = playerSprite.findCellAt(animFrame)) == -1) {
            if (flags[20]) {
                animFrame = 0;
                shownFrame = 0;
            } else {
                flags[21] = true;
                shownFrame = playerSprite.findCellAt(animFrame - 1);
            }
        } else {
            animFrame++;
        }
        if (flags[24]) {
            // A stumble shakes the rider 2 pixels right on every other frame.
            screenX += 1 - frame % 2 << 1;
        }
        playerSprite.drawGroupCentered(animation, shownFrame, screenX, screenY);
        // The popup sits 48 pixels above the player, never above hudY. Its text appears
        // only in the last 9 ticks of the timer.
        if (popupTimer >= 0) {
            int popupY;
            if ((popupY = screenY - 48) < hudY) {
                popupY = hudY;
            }
            if (popupTimer < 9) {
                textMode = 0;
                drawText(screenX - 16, popupY, getString(240), false, true, false);
            }
            popupTimer--;
        }
        // Selects the cell just drawn, so that later bounds queries use the rider's current shape.
        playerSprite.selectCell(animation, shownFrame);
    }

    /**
     * Restores the HUD panel image inside the given rectangle, which erases earlier text there.
     */
    public static final void drawHudBackground(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(panelImage, 0, 0, 0);
    }

    /**
     * Scores tricks, then updates the score, the trick points, and the combo label or message
     * line, each redrawn only when it changes.
     */
    public static final void updateHud() {
        scoreTricks();
        if (clearDelay >= 0) {
            clearDelay--;
            if (clearDelay == -1) {
                shownTrickCount = 127;
            }
        }
        // The score is redrawn when it changes or while a box is open.
        if (messageBoxId != -1 || shownScore != score) {
            drawHudBackground(63, 0, 60, 12);
            shownScore = score;
            textMode = 2;
            drawNumber(123, 1, score);
        }
        drawHudBackground(73, 12, 50, 10);
        if (trickPoints > 0) {
            SpriteBank.graphics = graphics;
            cursorSprites.drawGroup(10, 0, 98, 12, false);
            textMode = 0;
            drawNumber(123, 12, trickPoints);
        }
        int comboStart;
        if ((comboStart = comboInfo[0]) != -1) {
            int elapsed = gameTime - comboStart;
            // In the air or in state 128 the start tick is renewed every tick, so the combo
            // never expires.
            int keepCombo = !airborne && riderState != 128 ? 0 : 1;
            // The combo label is removed 128 gameTime units after it started, unless the rider is
            // in the air or grinding.
            if (elapsed > 128 && keepCombo == 0) {
                comboInfo[0] = -1;
                drawHudBackground(4, 2, 80, 10);
                return;
            }
            if (elapsed == 0) {
                drawHudBackground(4, 2, 80, 10);
                int combo;
                if ((combo = comboInfo[1]) >= 2) {
                    String label = "Combo x";
                    textMode = 0;
                    int labelWidth = drawText(4, 2, label, true, false, false);
                    drawText(4, 2, label, false, false, false);
                    // The number is placed right after "Combo x" and drawn right to left from its
                    // last digit.
                    int digits = combo >= 10 ? 2 : 1;
                    textMode = 2;
                    drawNumber(4 + labelWidth + 2 + 5 * digits, 0, combo);
                    return;
                }
            } else if (keepCombo != 0) {
                comboInfo[0] = gameTime;
                return;
            }
        } else if (gameState == 3 && pendingState == -1 && messageBoxId == -1) {
            // With no combo showing in play, message 231 appears once, and later message ids
            // replace it when they change.
            if (messageId == -1) {
                shownMessage = -1;
                messageId = 231;
            }
            if (messageId != shownMessage) {
                drawHudBackground(4, 2, 80, 10);
                if (messageId != -1) {
                    textMode = 0;
                    drawText(4, 2, getString(messageId), false, false, false);
                }
                shownMessage = messageId;
            }
        }
    }

    /**
     * Cancels the current run: trick queue, points and collected entries are dropped.
     */
    public static final void cancelTricks() {
        clearTricks();
        trickPoints = 0;
        clearActive();
        activeTrigger = 0;
    }

    /**
     * Banks the current run. Counts air tricks, lane changes and grinds into stats, picks a
     * message by points, adds the points to score and clears the run.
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
        messageId = 232;
        // Below 50 points gives message 236, below 150 gives 235, below 500 gives 234, below 1000
        // gives 233, and 1000 or more keeps 232.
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
        if (score > 65535) {
            score = 65535;
        }
        clearDelay = -1;
        if (trickPoints > 0) {
            // A run with points keeps its name on screen for 13 more frames.
            clearDelay = 13;
        }
        clearTricks();
        trickPoints = 0;
        for (int i = 0; i < activeCount; i++) {
            // Pickups without the silent or snapshot flag count towards stats[5].
            if ((entryFlags[actionQueue[i]] & 9) == 0) {
                stats[5]++;
            }
        }
        activeCount = 0;
        activeTrigger = 0;
        bonusPoints = 0;
        countedBonus = 0;
    }

    /**
     * Adds points for the newest trick each frame through updateHud. Air tricks score once per new
     * trick, grinds score on every grind frame, and ground tricks on every frame of their state.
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
                if (shownTrickCount != count) {
                    lastTrickValue = trickValues[last];
                    // Inside the bonus zone, from 312 to 1291 pixels, air tricks other than 11
                    // score ten times their value; elsewhere the multiplier applies.
                    trickPoints += lastTrickValue * (last != 11 && bonusEnabled && playerX > 79872 && playerX < 330496 ? 10 : multiplier);
                }
            } else if (last < 19) {
                if (riderState == 128) {
                    byte previous;
                    // On the first grind frame, the air trick just before the grind scores again,
                    // with multiplier - 1 on a unit or 9 on a rail.
                    if (stateTicks == 1 && count >= 2 && (previous = trickQueue[count - 2]) >= 1 && previous < 11) {
                        if (flags[25]) {
                            trickPoints += trickValues[previous] * (multiplier - 1);
                        } else {
                            trickPoints += trickValues[previous] * 9;
                        }
                    }
                    if (stateTicks > 1) {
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
            } else if (riderState == 1024 || riderState == 2048) {
                trickPoints += trickValues[last];
            }
            if (last == 12 && animFrame > 2) {
                trickPoints += multiplier;
            }
        }
        int gained;
        // New entry bonus points are added once, when they arrive.
        if (countedBonus != bonusPoints && (gained = bonusPoints - countedBonus) > 0) {
            trickPoints += gained;
            countedBonus = bonusPoints;
        }
    }

    /**
     * Empties the run and any queued triggers, and forces the trick name to be redrawn.
     */
    public static final void clearTricks() {
        for (int i = 0; i < 32; i++) {
            trickQueue[i] = -1;
        }
        shownTrickCount = 127;
        flags[30] = false;
        while (!actionStack.empty()) {
            actionStack.pop();
        }
    }

    /**
     * Appends a trick to the run. The first trick of a new run clears the previous run but keeps
     * its pending bonus points. Later tricks add a combo bonus.
     */
    public static final void addTrick(int trick) {
        int scored = 0;
        int slot;
        // scored counts earlier tricks other than 0 and 11.
        for (slot = 0; slot < 32 && trickQueue[slot] != -1; slot++) {
            if (trickQueue[slot] != 11 && trickQueue[slot] != 0) {
                scored++;
            }
        }
        if (slot == 32) {
            return;
        }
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
        // With one earlier trick the combo shows x2 and adds 200 points, and it counts one combo
        // in stats. With two or more earlier tricks it adds 100 points each time.
        if (scored != 0 && trick != 11 && trick != 9 && trick != 10) {
            comboInfo[0] = gameTime;
            comboInfo[1] = 2 + scored - 1;
            if (scored > 3) {
                scored = 3;
            }
            trickPoints += comboBonus[scored];
            if (scored == 1) {
                stats[3]++;
            }
        }
    }

    /**
     * Shows the name of the newest trick in the run. When no run is active and the clear delay has
     * passed, the field is erased once.
     */
    public static final void drawTrickName(int x, int y) {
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
            textMode = 0;
            drawHudBackground(x, y, 80, 10);
            drawText(x, y, getString(366 + trickQueue[count - 1]), false, false, true);
        }
        shownTrickCount = (byte) count;
    }

    /**
     * Stumble: on the first call it shifts the rider to a free neighbouring slot (or falls) and
     * plays animation 15. Later calls wait for the animation to finish before riding again.
     */
    public static final void updateStumble() {
        if (stumbleStep == 0) {
            if (targetLayer == 0) {
                targetLayer = 0;
                // Slots are scanned from 5 down. Only slots directly above or below currentLane
                // with a known height qualify, so the highest free neighbour wins.
                for (byte step = 5; step > 0; step--) {
                    int height = lookupHeight(step);
                    int diff = currentLane - step;
                    if (height != -1 && (diff == 1 || diff == -1)) {
                        int probe;
                        // A neighbouring slot counts as free when no unit is hit at 0, 12 and 24
                        // pixels ahead.
                        for (probe = 0; probe < 3 && !hitTest(playerX + probe * 3072, height, layerOrder[step], false); probe++) {
                        }
                        if (probe == 3) {
                            targetLayer = step;
                            break;
                        }
                    }
                }
                // When no slot is free and the rider can crash, the stumble becomes a crash.
                if (targetLayer == 0 && flags[19]) {
                    setState(1);
                    return;
                }
                // When no neighbour was free, targetLayer is still 0 here, so the direction stays
                // -1 unless currentLane is negative.
                int dir = -1;
                if (targetLayer > currentLane) {
                    dir = 1;
                }
                targetLayer = 0;
                if (!flags[31]) {
                    applyMove(dir, true);
                }
            } else {
                // When already changing lanes, the change is reversed: the layers swap, and the
                // offset is mirrored against the height gap.
                int diff;
                if ((diff = lookupHeight(targetLane) - trackHeight) < 0) {
                    diff = -diff;
                }
                // Captured before setTargetLayer runs, so setCurrentLayer receives the value from
                // before that call.
                int prevInput = targetLayer;
                setTargetLayer(currentLayer);
                setCurrentLayer(prevInput);
                if (laneChangeOffset > 0) {
                    laneChangeOffset = diff - laneChangeOffset;
                } else if (laneChangeOffset < 0) {
                    laneChangeOffset += diff;
                }
                setTargetY(playerY, playerY);
            }
            flags[24] = true;
            playAnimation(15);
            // stumbleStep makes this setup run once; later calls only watch flags[21].
            stumbleStep++;
        } else if (flags[21] && targetLayer == 0) {
            setState(32);
        }
        // Stumbling still moves along the ground.
        updatePhysics(false, true, false);
    }

    public static final int getTrackHeight() {
        // With bit 0x40 or 0x80 of riderState set and flags[25] on, the height is obstacleTop
        // converted to 8.8. trackHeight is left untouched on this path.
        if ((riderState & 0xc0) != 0 && flags[25]) {
            findObstacle(playerX, playerY);
            if (obstacleTop != -1) {
                return obstacleTop << 8;
            }
            return -1;
        }
        trackHeight = lookupHeight(currentLane);
        return trackHeight;
    }

    /**
     * Returns the cached height of a slot, or computes it at the rider's x when the cache is -1.
     */
    public static final int lookupHeight(int slot) {
        int cached;
        if ((cached = probeHeights[slot]) == -1) {
            return computeHeight(playerX, layerOrder[slot]);
        }
        return cached;
    }

    /**
     * Returns the ground height of a layer id at x in 8.8, or -1 where the layer has no surface.
     * It also sets collisionEntry for collisionField.
     */
    public static final int computeHeight(int x, int layer) {
        int col = x >> 8;
        // Each surfaceProfiles entry covers five pixel columns, and each groundPattern entry
        // covers ten.
        short tile = surfaceProfiles[layerIndex[layer]][col / 5];
        collisionEntry = 0;
        if (tile == 0) {
            return -1;
        }
        int segment;
        if ((segment = groundPattern[col / 10] & 0xff) == -1) {
            return -1;
        }
        int sub;
        // Sub-column 4 reuses pattern column 3, since the pattern only has four columns.
        if ((sub = col % 5) == 4) {
            sub = 3;
        }
        // Pixel x 123, for example, reads profile entry 24 and pattern cell 12, and sub-column 3
        // picks the row from the pattern.
        int row = segmentY[segment] + bitTable[tile & 0xf][sub];
        // packs the tile's upper nibble, the slot layer and the tile's lower nibble
        collisionEntry = (short) ((tile & 0xf0) << 6 | layer << 6 | tile & 0xf);
        return (tile & 0xff00) + (row << 8);
    }

    /**
     * Action -1 checks whether the rider should fall: the ground is 5 pixels below (10 with the
     * bonus) or the jump has started. Any other action sets that state, unless the rider is
     * already falling.
     */
    public static final void performAction(int action) {
        flags[27] = false;
        if (action == -1) {
            if (targetLayer != 0) {
                return;
            }
            if (targetY - playerY >> 8 >= 5 * (bonusEnabled ? 2 : 1) || riderState == 2) {
                performAction(8);
                return;
            }
        } else {
            if (riderState == 8 || riderState == 16 || riderState == 4) {
                return;
            }
            setState(action);
            // Every action except 4 marks flags[27], which lets startJump and canSearchRail act on
            // the next frames.
            if (action != 4) {
                flags[27] = true;
            }
        }
    }

    /**
     * Starts three streaks at (x + effectData[7], y). Each row gets its own random delay and
     * random spread on both speeds, and gravity 32256 on the vertical motion.
     */
    public static final void spawnStreaks(int x, int y, int startSpeedX, int startSpeedY, int spread, int jitter) {
        effectData[2] = x + effectData[7];
        effectData[3] = y;
        effectData[4] = startSpeedX;
        effectData[5] = startSpeedY;
        effectData[0] = 1;
        for (int row = 0; row < 3; row++) {
            int delay = randomRange(0, jitter);
            for (int col = 0; col < 2; col++) {
                effectData[4 + col] += randomRange(-spread, spread);
                streakMotions[row][col].start(effectData[2 + col], effectData[4 + col], col * 32256, true);
                // Shifting the start time delays the row by up to jitter frames. While elapsed is
                // negative, drawStreaks skips the streak.
                streakMotions[row][col].startTime += delay;
            }
        }
    }

    /**
     * Draws the streaks as short lines in their current direction. The effect turns itself off
     * when every streak has finished.
     */
    public static final void drawStreaks() {
        if (effectData[0] == 0) {
            return;
        }
        effectData[0] = 0;
        graphics.setClip(screenWidth / 2, hudY, 128, 104);
        for (int i = 0; i < 3; i++) {
            Motion motionX = streakMotions[i][0];
            Motion motionY = streakMotions[i][1];
            if (motionX.origin != -1) {
                // Origins are re-anchored to the player each frame, so streaks follow the rider
                // instead of staying where they were spawned.
                motionX.origin = playerX + effectData[7];
                motionY.origin = playerY;
                int x = motionX.update() >> 8;
                int y = motionY.update() >> 8;
                // After 128 gameTime units a streak restarts if repeating is on, or ends
                // otherwise.
                if (motionX.elapsed >= 128) {
                    if (effectData[1] == 1) {
                        motionX.startTime = gameTime;
                        motionY.startTime = gameTime;
                    } else {
                        motionX.origin = -1;
                    }
                } else {
                    effectData[0] = 1;
                    if (motionX.elapsed >= 0) {
                        int x1 = x - (cameraX >> 8);
                        int y1 = y - ((cameraY >> 8) - hudY);
                        graphics.setColor(effectData[6]);
                        // The line length is the speed times 20 >> 16, about 5 pixels at a speed
                        // of 16384.
                        graphics.drawLine(x1, y1, x1 + (motionX.currentSpeed * 20 >> 16), y1 + (motionY.currentSpeed * 20 >> 16));
                    }
                }
            }
        }
    }

    /**
     * Picks the surface type under the rider: the target surface during a lane change that is more
     * than 8 pixels in, otherwise the front surface, with ramps and airborne cases overriding.
     */
    public static final void updateSurfaceType() {
        // A zero default offset moves surface type 0 to 1 once and skips the rest.
        if (frontSurface == 0 && surfaceType == 0) {
            surfaceType = 1;
            return;
        }
        int offset;
        if (laneChangeOffset > 0) {
            offset = laneChangeOffset;
        } else {
            offset = -laneChangeOffset;
        }
        // 2048 is 8 pixels in 8.8, so targetSurface applies only while changing lanes with an
        // offset above 8 pixels.
        if (targetLayer > 0 && offset > 2048) {
            surfaceType = targetSurface;
        } else {
            surfaceType = frontSurface;
        }
        // A non-negative landingHint overrides every other choice with class 2.
        if (rampHeight >= 0) {
            surfaceType = 2;
        } else if ((airborne || flags[25]) && surfaceType == 4) {
            surfaceType = 1;
        }
        // Set for every class other than 1 and 4; startGroundTrick ignores presses while it is on.
        flags[26] = surfaceType != 1 && surfaceType != 4;
    }

    /**
     * Ends a lane change on the target layer or the current one, refreshes the surfaces, and snaps
     * the rider onto the track when syncTrack is set.
     */
    public static final void finishLaneChange(boolean toTarget, boolean syncTrack) {
        laneChangeOffset = 0;
        if (toTarget) {
            setCurrentLayer(targetLayer);
        } else {
            setCurrentLayer(currentLayer);
        }
        setTargetLayer(0);
        updateSurfaces();
        if (syncTrack) {
            playerY = getTrackHeight();
            setTargetY(playerY, playerY);
        }
    }

    /**
     * Bits 0x5e are states 2, 4, 8, 16 and 64.
     */
    public static final void updateAirborne() {
        airborne = (riderState & 0x5e) != 0;
    }

    /**
     * Moves a lane change towards the target slot by 3 pixels per frame in 8.8 (768). The rider
     * falls when the step up is too high, and the next change is chained when input continues.
     */
    public static final void updateLaneChange() {
        if (targetLayer == 0) {
            return;
        }
        updateAirborne();
        if (!airborne && rampHeight == -1) {
            // When no direction key is down and the change did not come from input, the partial
            // offset is folded back.
            if (keyState[2] <= 3 && keyState[8] <= 3 && keyState[12] <= 3 && keyState[15] <= 3 && !forceMove) {
                int offset;
                if ((offset = laneChangeOffset >> 8) < 0) {
                    offset = -offset;
                }
                // Offsets of up to 8 pixels are folded into targetY. Below 2 pixels, the rider
                // snaps to the track instead.
                if (offset <= 8) {
                    targetY -= laneChangeOffset;
                    if (offset < 2) {
                        finishLaneChange(false, true);
                        return;
                    }
                }
            }
            applyTilt();
            // Outside the ground trick and stumble states, the rider leans towards the target, and
            // normal levels set the speed to 12544.
            if ((riderState & 0x1c00) == 0) {
                if (targetLane > currentLane) {
                    playAnimation(4);
                } else {
                    playAnimation(3);
                }
                if (!bonusEnabled && horizontalMotion.currentSpeed != 12544) {
                    horizontalMotion.start(playerX, 12544, horizontalMotion.acceleration, false);
                }
            }
            int height;
            int diff;
            int ready;
            // A climb higher than getRange allows, doubled with the bonus, drops the rider into
            // state 8, except while stumbling.
            if ((diff = (height = lookupHeight(targetLane)) - trackHeight) > 0) {
                int maxDiff = getRange(surfaceType, targetSurface);
                if (bonusEnabled) {
                    maxDiff *= 2;
                }
                if (diff >> 8 > maxDiff && riderState != 4096) {
                    performAction(8);
                    finishLaneChange(true, false);
                    return;
                }
                laneChangeOffset += 768;
                ready = laneChangeOffset >= diff ? 1 : 0;
            } else {
                laneChangeOffset -= 768;
                ready = laneChangeOffset <= diff ? 1 : 0;
            }
            if (ready != 0) {
                // The overshoot is kept and restored if applyMove leaves the lane change running,
                // so no distance is lost.
                int saved = laneChangeOffset - diff;
                finishLaneChange(true, true);
                applyMove(getVerticalInput(), false);
                if (targetLayer != 0) {
                    laneChangeOffset = saved;
                    return;
                }
                int newHeight;
                setTargetY(newHeight = lookupHeight(currentLane), newHeight);
                verticalMotion.start(playerY, 0, 0, true);
            }
            return;
        }
        finishLaneChange(true, false);
    }

    /**
     * Manages the trick window. Key 2 on the ground opens it, key 1 keeps it open for 256 gameTime
     * units after opening, and key 3 closes it outside states 2, 32 and 512.
     */
    public static final void handleInput(int key) {
        if (key == 1) {
            if (windowOpenTime == -1) {
                return;
            }
            flags[28] = gameTime - windowOpenTime < 256;
        }
        if (key == 2 && !airborne) {
            windowOpenTime = gameTime;
            // Key 2 is refused in airborne; otherwise it queues action 9 and opens the timing
            // window.
            actionStack.push(new Byte((byte) 9));
            flags[28] = true;
        }
        if (key == 3 && (riderState & 0x222) == 0) {
            flags[28] = false;
        }
        // windowOpenTime is -1 whenever flags[28] is off, so a later key 1 is ignored until key 2 opens
        // a new window.
        if (!flags[28]) {
            windowOpenTime = -1;
        }
    }

    /**
     * Snapshot flash: frame 0 draws black bars at the top and bottom, and frame 1 stores the
     * rider's pose and the entry that triggered it.
     */
    public static final void updateSnapshot() {
        if (snapshotTimer == 1) {
            playSoundEffect(3);
            snapshotEntry = -1;
            int index;
            // Entries are 5 shorts each (frame, currentLayer, x pixel, y pixel, slot), and at most 8
            // are stored.
            if (snapshotCount < 8 && (index = snapshotCount * 5) + 3 < snapshotData.length) {
                snapshotData[index + 0] = (short) playerSprite.currentGroup;
                snapshotData[index + 1] = (short) currentLayer;
                snapshotData[index + 2] = (short) (playerX >> 8);
                snapshotData[index + 3] = (short) (playerY >> 8);
                byte last;
                if (activeCount >= 1) {
                    // The entry just collected is the last one in actionQueue; its index is stored
                    // in the fifth short.
                    last = actionQueue[activeCount - 1];
                } else {
                    last = actionQueue[0];
                }
                if (last != -1) {
                    int k;
                    for (k = 0; k < entryCount && last != k; k++) {
                    }
                    if (k < entryCount) {
                        snapshotEntry = last;
                        snapshotData[index + 4] = (short) (byte) k;
                    }
                }
                snapshotCount++;
            }
        }
        if (snapshotTimer == 0) {
            flags[4] = false;
            graphics.setClip(screenWidth / 2, hudY, 128, 104);
            graphics.setColor(0);
            graphics.fillRect(0, hudY, 128, 17);
            graphics.fillRect(0, 111, 128, 17);
        }
        if (snapshotTimer > 5) {
            snapshotTimer = -1;
            screenEffect = 0;
        }
        if (snapshotTimer != -1) {
            snapshotTimer++;
        }
    }

    /**
     * Fade step 1 opens the fade screen as a fade-in, step 2 starts a fade-out, step 3 advances
     * one level, and step 4 reports whether a fade is between levels 0 and 3.
     */
    public static final boolean updateFade(int step) {
        if (step == 1) {
            requestScreen(1, 32L);
            fadeLevel = 1;
            fadeIn = true;
            screenEffect = 3;
        } else if (step == 2) {
            fadeLevel = 1;
            fadeIn = false;
            screenEffect = 3;
        } else if (step == 4) {
            if (fadeLevel >= 0 && fadeLevel < 4) {
                return true;
            }
            return false;
        }
        if (screenEffect == 3) {
            if (fadeLevel < 0) {
                return false;
            }
            // Only a fade-in gets past 4. It is then clamped, ended, and requestScreen(8, 0) is
            // called once.
            if (fadeLevel > 4) {
                screenEffect = 0;
                fadeLevel = 4;
                requestScreen(8, 0L);
            }
            // The level runs 0 to 255 in steps of about 64 (16320 / 256), inverted for fade-outs.
            int level = 16320 * fadeLevel >> 8;
            if (!fadeIn) {
                level = 255 - level;
            }
            if (level == 0 && !fadeIn) {
                return false;
            }
            fadeLevel++;
        }
        return true;
    }

    /**
     * Launches a jump from the ground: the launch speed comes from jumpSpeeds or, on ramps, rises
     * with the rider's speed.
     */
    public static final void startJump() {
        if (riderState != 64 && riderState != 2) {
            // A jump out of a grind is refused during its first 3 frames.
            if (riderState == 128 && stateTicks <= 3) {
                return;
            }
            updateAirborne();
            // While landing, the jump is buffered to fire as soon as the rider is riding again.
            if (riderState == 256) {
                // The buffered key is armed once, when phase comes within two of getGroupWidth() and
                // no key is buffered.
                if (animFrame >= playerSprite.getGroupWidth() - 2 && bufferedKey == 0) {
                    bufferedKey = 5;
                    bufferedKeyState = 32;
                }
                return;
            }
            if (airborne && !flags[27]) {
                return;
            }
            if (horizontalMotion.speed == 0) {
                return;
            }
            int limit = jumpSpeeds[0];
            // jumpSpeed never starts above jumpSpeeds[0].
            if (jumpSpeed >= limit) {
                jumpSpeed = limit;
            }
            if (rampHeight <= 0 && !onRamp && surfaceType != 2) {
                if ((riderState & 0x90) != 0 || flags[27]) {
                    jumpSpeed = limit;
                }
            } else {
                // On ramps the launch grows with the square of the speed ratio. At full speed the
                // ratio is 255, which gives -5359 * 254 >> 8 = -5318 added to -10719.
                int ratio;
                if ((ratio = (horizontalMotion.currentSpeed << 8) / 12544) > 255) {
                    ratio = 255;
                }
                int step = -5359;
                if (bonusEnabled || rampHeight <= 0 && !onRamp) {
                    step = -9378;
                }
                jumpSpeed += step * (ratio * ratio >> 8) >> 8;
            }
            // With the trick window open, the jump itself counts as trick 0.
            if (flags[28]) {
                addTrick(0);
            }
            setState(2);
            if (horizontalMotion.currentSpeed < 12544) {
                horizontalMotion.start(playerX, 12544, horizontalMotion.acceleration, false);
            }
            // The vertical motion starts upward with gravity 32256.
            verticalMotion.start(playerY, jumpSpeed, 32256, true);
            airLaneChangeUsed = 0;
            return;
        }
    }

    /**
     * Runs each frame of state 2. It picks the rising frame until the rise ends, then hands over
     * to state 4.
     */
    public static final void chooseAction() {
        if (stateTicks == 0) {
            playSoundEffect(0);
        }
        int threshold = 2;
        if (flags[28]) {
            collisionOffsetY = 0;
        } else {
            collisionOffsetY = -10;
        }
        // A non-negative vertical speed means the rise is over, so action 4 is taken instead of
        // choosing a frame.
        if (verticalMotion.currentSpeed >= 0) {
            performAction(4);
            collisionOffsetY = -10;
            return;
        }
        int anim = 8;
        if (flags[28]) {
            anim = 11;
        }
        if (activeTrigger == 0) {
            int frame;
            // Frame 5 is used once trigger 1 can start; frame 3 or 4 otherwise, by how long the
            // jump has risen.
            if (canStartTrigger(1)) {
                collisionOffsetY = -10;
                frame = 5;
            } else {
                // At exactly this vertical speed, any stateTicks above 0 already picks frame 4.
                if (verticalMotion.speed == jumpSpeeds[0]) {
                    threshold = 0;
                }
                if (stateTicks <= threshold) {
                    frame = 3;
                } else {
                    frame = 4;
                }
            }
            setAnimation(anim, false, false, true, frame);
        }
    }

    /**
     * Opens the trick timing from key 1 and enters the charge state; nothing happens while
     * standing.
     */
    public static final void startJumpCharge() {
        if (horizontalMotion.speed == 0) {
            return;
        }
        handleInput(1);
        setState(512);
    }

    /**
     * Sets the horizontal acceleration from the surface or grind unit. Faster units and slopes
     * push the rider along, and some slow it down.
     */
    public static final void applyTilt() {
        int tilt;
        if (flags[25] && (riderState & 0x80) != 0 && obstacleKind > 0 && obstacleKind < bumps.length) {
            tilt = bumps[obstacleKind];
        } else if (surfaceType == 5) {
            tilt = 2142;
        } else if (surfaceType == 4) {
            tilt = -2688;
        } else if (surfaceType == 6) {
            tilt = -252;
        } else if (bonusEnabled && surfaceType == 3) {
            tilt = 8568;
            if (riderState == 8192) {
                setState(32);
            }
        } else {
            tilt = 0;
        }
        // Only the acceleration changes; the rider keeps its current speed.
        horizontalMotion.start(playerX, horizontalMotion.currentSpeed, tilt, false);
    }

    /**
     * Crash sequence: pick a respawn point, let the crash animation play for 256 gameTime units,
     * then scroll or fade, then place the rider at the respawn point.
     */
    public static final void updateCrash() {
        screenShake = false;
        flags[24] = false;
        // respawnX -1 means no segment target yet. The first call picks one and starts a 256-frame
        // segment.
        if (respawnX == -1) {
            flags[34] = false;
            short column = (short) (playerX >> 8);
            // The bank covering the crash column gives the respawn x. Before the first bank the
            // first one is used, past the last one the last one.
            for (int i = 0; i < bankCount; i++) {
                short[] bank;
                if ((bank = bankData[i])[0] <= column && column <= bank[1]) {
                    respawnX = bank[2] << 8;
                    break;
                }
            }
            if (targetLayer != 0) {
                finishLaneChange(true, false);
            }
            if (respawnX == -1) {
                short[] bank;
                if (column < bankData[0][0]) {
                    bank = bankData[0];
                } else {
                    bank = bankData[bankCount - 1];
                }
                respawnX = bank[2] << 8;
            }
            respawnStartTime = gameTime;
            respawnPhase = 0;
            // Respawn height is the ground of layer 6 at that x.
            respawnY = computeHeight(respawnX, 6);
            if (horizontalMotion.currentSpeed == 0 && !airborne) {
                playAnimation(15);
                return;
            }
            playAnimation(16);
            return;
        }
        int elapsed;
        // A negative elapsed time, after gameTime drops, ends the segment at once.
        if ((elapsed = gameTime - respawnStartTime) < 0) {
            elapsed = 256;
        }
        // During the crash the rider still slides and settles on the ground, with a shake and a
        // red streak burst on hard crashes.
        if (elapsed < 256) {
            updateSurfaces();
            int height;
            if ((height = getTrackHeight()) == -1) {
                horizontalMotion.start(playerX, 0, 0, false);
            }
            setTargetY(height, playerX);
            if (animation != 15 && horizontalMotion.speed > 0) {
                // The rider advances 4 pixels per frame while moving, and climbs 24 pixels per frame
                // without passing targetY.
                playerX += 1024;
            }
            if (targetY != -1 && playerY < targetY) {
                playerY += 6144;
                if (playerY > targetY) {
                    playerY = targetY;
                }
            } else if (animFrame >= 5 && flags[33] && horizontalMotion.speed > 0) {
                if (animation != 15 && animFrame <= 9) {
                    screenShake = true;
                    shakeHeight = 3;
                }
                if (animFrame == 5) {
                    effectData[1] = 0;
                    effectData[6] = 16711680;
                    effectData[7] = 9216;
                    spawnStreaks(playerX, playerY, 17920, -30720, 11520, 16);
                }
            }
            flags[24] = animation == 15 && animFrame <= 2;
            return;
        }
        if (respawnPhase == 0) {
            // A target ahead is reached by a scripted move through pendingState 10; a target
            // behind is reached by a fade.
            if (respawnX > playerX) {
                pendingState = 10;
                introScroll[0] = playerX;
                introScroll[1] = respawnX;
                introScroll[2] = -1;
                introScroll[3] = 0;
                introScroll[4] = 2;
                headerDirty = true;
            } else {
                updateFade(1);
            }
            respawnPhase = 1;
            effectData[0] = 0;
            return;
        }
        if (respawnPhase == 1) {
            // Respawn resets the lane, motion, ramp, lane change and grind state, forces a rescan
            // of visible objects, and gives 30 frames without crashes.
            setCurrentLayer(6);
            playAnimation(0);
            lastTileY = -1;
            lastTileX = -1;
            int wasRight = respawnX > playerX ? 1 : 0;
            playerX = respawnX;
            playerY = respawnY;
            targetY = respawnY;
            horizontalMotion.start(respawnX, 0, 0, false);
            verticalMotion.start(respawnY, 0, 0, true);
            respawnX = -1;
            rampHeight = -1;
            setTargetLayer(0);
            laneChangeOffset = 0;
            grindStyle = -1;
            flags[29] = false;
            lastViewX = -1;
            firstVisibleUnit = -1;
            firstVisibleObject = -1;
            updateTriggers();
            setState(32);
            updateSurfaces();
            if (wasRight == 0) {
                updateCamera(true, true);
            }
            inputLockTimer = 30;
        }
    }

    /**
     * Landing state: banks the run on its second frame, finishes any lane change, and returns to
     * riding when the landing animation ends.
     */
    public static final void updateLanding() {
        if (stateTicks == 2) {
            landTricks();
        }
        jumpSpeed = 0;
        if (targetLayer != 0) {
            updateLaneChange();
        }
        updatePhysics(false, true, true);
        if (riderState == 1) {
            return;
        }
        if (landingAnim != -1 && animation != landingAnim) {
            playAnimation(landingAnim);
        }
        landingAnim = -1;
        if (flags[21]) {
            if (flags[32] && !bonusEnabled && horizontalMotion.currentSpeed != 12544) {
                horizontalMotion.start(playerX, 12544, 0, false);
            }
            flags[32] = false;
            setState(32);
        }
    }

    /**
     * Starts a ground trick (1024 or 2048) while moving on a surface type that allows it. A second
     * press within 2 frames ends it: 1024 crashes and 2048 brakes.
     */
    public static final void startGroundTrick(int trickState) {
        if (!flags[26] && horizontalMotion.currentSpeed != 0) {
            // 29 for trickState 2048, 30 for any other.
            int anim = 30;
            if (trickState == 2048) {
                anim = 29;
            }
            if (trickState == riderState) {
                int sincePress = (int) (frameCounter - lastEventTime);
                // A second press of the same trickState within 2 frameCounter ticks counts as a double
                // press. Otherwise the time is recorded for the next press.
                if (lastEventTime != -1 && sincePress >= 0 && sincePress <= 2) {
                    if (trickState == 1024) {
                        setState(1);
                        cancelTricks();
                    } else if (trickState == 2048) {
                        changeSpeed(-1);
                        landTricks();
                    }
                    cancelTricks();
                    lastEventTime = -1L;
                    return;
                }
                lastEventTime = frameCounter;
                return;
            }
            if (targetLayer == 0) {
                int pressed = 0;
                if ((riderState & 0x2120) != 0) {
                    if (animation != 15) {
                        pressed = 1;
                    }
                } else if (riderState == 4 && bufferedKey == 0) {
                    if (trickState == 1024) {
                        bufferedKey = 3;
                    } else {
                        bufferedKey = 4;
                    }
                    bufferedKeyState = 256;
                }
                if (pressed != 0) {
                    activeTrigger = 0;
                    lastEventTime = frameCounter;
                    setState(trickState);
                    if (!bonusEnabled && horizontalMotion.currentSpeed != 12544) {
                        horizontalMotion.start(playerX, 12544, horizontalMotion.acceleration, false);
                    }
                    setAnimation(anim, true, true, false, 0);
                    if (trickState == 1024) {
                        addTrick(20);
                    } else {
                        spawnEffect(0);
                        addTrick(19);
                    }
                    // Ground tricks set the jump speed to the lowest launch, so a jump out of them
                    // uses that.
                    jumpSpeed = jumpSpeeds[0];
                }
            }
            return;
        }
    }

    /**
     * Updates surface type and slope tilt, picks riding animation frames, and keeps the rider on
     * the ground, ending in a crash when the ground drops away.
     */
    public static final void updatePhysics(boolean chooseAnimation, boolean followGround, boolean applyTiltNow) {
        updateAirborne();
        if (targetLayer == 0) {
            updateSurfaceType();
            if (applyTiltNow) {
                applyTilt();
            }
            if (chooseAnimation) {
                int anim = 0;
                int frame = 0;
                // Charging shows the jump animation, with frame 2 from the fifth frame on.
                if (riderState == 512) {
                    if (flags[28]) {
                        anim = 11;
                    } else {
                        anim = 8;
                    }
                    if (stateTicks >= 5) {
                        frame = 2;
                    }
                }
                if (surfaceType == 2 || surfaceType == 3) {
                    if (flags[28]) {
                        anim = 8;
                    }
                    // Class 2 or 3 offsets the base anim. For example, base 0 with class 3 gives
                    // 2, and with flags[28] the base of 8 gives 9 or 10.
                    anim += surfaceType - 1;
                    frame = 0;
                }
                if (anim >= 0) {
                    setAnimation(anim, false, false, false, frame);
                }
            }
        }
        if (followGround) {
            flags[25] = false;
            // With no ground, or more than 8 pixels above it on a surface other than type 4, the
            // rider crashes and x snaps back to a 10-pixel column.
            if (targetY == -1 || altitudeGap > 8 && surfaceType != 4) {
                setState(1);
                horizontalMotion.start(previousPlayerX / 10 * 10, 0, 0, false);
                playerX = horizontalMotion.update();
                setTargetY(playerY, playerY);
                return;
            }
            playerY = targetY;
            setTargetY(playerY, targetY);
            if ((riderState & 0x11c) == 0) {
                flags[33] = false;
            }
            // On normal levels, ground speed is capped at 12544.
            if (horizontalMotion.currentSpeed > 12544 && !bonusEnabled) {
                horizontalMotion.start(playerX, 12544, horizontalMotion.acceleration, false);
            }
            verticalMotion.start(playerY, 0, 0, true);
            if (surfaceType == 4 && flags[19] && riderState != 1) {
                surfaceType = 1;
                setState(1);
            }
            // A type 5 surface costs one of stats[6] on first contact, and again whenever contact
            // continues more than 65 frames later.
            if (surfaceType == 5) {
                surfaceType = 1;
                if (dropTime == -1) {
                    stats[6]--;
                    popupTimer = 9;
                    dropTime = frameCounter;
                    return;
                }
                if ((int) (frameCounter - dropTime) > 65) {
                    dropTime = -1L;
                    return;
                }
            } else {
                dropTime = -1L;
            }
        }
    }

    /**
     * Draws the status panel text, sliding it in during the first frames.
     */
    public static final void drawStatusPanel() {
        // Draws the pass or fail text of the end panel and plays its sound on frame 0. The text
        // slides down during frames 0 to 5.
        String s = getString(394);
        boolean goalMet = isGoalMet(levelMode, targetScores[config[2]]) || flags[16];
        if (goalMet) s = getString(393);
        int startY = hudY + 34;
        if (frameCounter < 6) {
            // The slide eases in: frame 1 gives weight 9 of 256, frame 3 gives 81 and frame 5
            // gives 256.
            int q = (int) ((frameCounter << 8) / 5);
            int weight = (q >> 4) * (q >> 4);
            startY = lerp(hudY, startY, weight);
        }
        if (frameCounter == 0) {
            if (goalMet) {
                playSoundEffect(11);
            } else {
                playSoundEffect(10);
            }
        }
        graphics.setClip(screenWidth / 2, hudY, 128, 104);
        textMode = 0;
        drawCenteredText(64, startY, s, false);
    }

    /**
     * Checks the combo count and the score against the given limits,
     * and that nothing is blocked.
     */
    public static final boolean isGoalMet(int requiredCount, int requiredScore) {
        // Both counts are taken at the time of the call; the required score depends on the
        // difficulty passed in.
        return (comboCount >= requiredCount 
                && score >= requiredScore && blockedFlag == 0);
    }

    /**
     * Ends the level near its end
     */
    public static final void updateLevelEnd() {
        // Runs each play frame. It freezes the camera near the end, waits for the rider to stop,
        // then evaluates and steps the end phases.
        if (riderState == 1)
            return;
        // 51200 is 200 units. More than 10 units (2560) before that point, endPhase is reset and
        // nothing else happens.
        final int end = levelEnd - 51200;
        if (playerX < end - 2560) {
            endPhase = 0;
            return;
        }
        flags[34] = true;
        // Within the last 10 units, the level end waits until horizontalMotion has stopped.
        if (playerX < end
                && horizontalMotion.currentSpeed != 0)
            return;
        
        // Phase 0 stops the rider and banks the run, then judges the level without committing. The
        // level-end state itself later moves endPhase to 3 or 4.
        if (endPhase == 0) {
            updateAirborne();
            if (airborne || riderState == 65536) {
                horizontalMotion.start(playerX, 0, 0, false);
                return;
            }
            landTricks();
            setState(65536);
            evaluateResult(false);
            if (levelPassed != 0) {
                playSoundEffect(5);
                return;
            }
        } else if (endPhase == 3) {
            // Phase 3 shows the panel for 30 frames, then moves to phase 4.
            if (frameCounter <= 29) return;
            endPhase = 4;
            frameCounter = 0;
            return;
        } else if (endPhase == 4) {
            horizontalMotion.start(playerX, 0, 0, false);
            verticalMotion.start(playerY, 0, 0, true);
            // Phase 4 commits the result, which opens its message box.
            evaluateResult(true);
            return;
        }
    }

    /**
     * Set the flags and the target of an action
     */
    public static final void setTriggerInfo(int index, int flagBits, int anim) {
        // actionFlags and actionTargets must exist first; resetPlayer(true) allocates them.
        actionFlags[index] = (byte) flagBits;
        actionTargets[index] = (byte) anim;
    }

    /**
     * Check if an action can be used now
     * @param s action index
     * @return action can be used
     */
    public static final boolean canStartTrigger(int s) {
        // Trigger 9 is accepted only while the jump is starting.
        if (s > 0 && ((s != 9 || riderState == 2))) {
        } else return false;
        
        if (riderState == 4) return true;
        byte d = 0;
        // The launch speed picks the minimum rise: low and middle launches by equality and the
        // highest by comparison. Other launches keep index 0.
        int launchSpeed = verticalMotion.speed;
        if (launchSpeed == jumpSpeeds[0]) {
            d = 0;
        } else if (launchSpeed == jumpSpeeds[1]) {
            d = 1;
        } else if (launchSpeed <= jumpSpeeds[2]) {
            d = 2;
        }
        byte triggerFlags = actionFlags[s];
        if ((triggerFlags & 32) != 0) {
            d = trickMinRise[d];
        }
        // Vertical distance from the verticalMotion origin, in whole units.
        int x = ((verticalMotion.origin - playerY) >> 8);
        // While still rising, the rider must have climbed at least d pixels from the launch point.
        // For example, a middle launch with flag 32 needs 10 pixels.
        if (x < (d) && verticalMotion.currentSpeed < 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the trigger that would run next without removing it, or 0 when none is queued.
     */
    public static final byte peekTrigger() {
        if (actionStack.empty()) return 0;
        return ((Byte) actionStack.peek()).byteValue();
    }

    /**
     * Takes the next queued trigger, merges runs of trigger 3, and adds the matching trick id to
     * the run.
     */
    public static final void startNextTrigger() {
        byte a;
        int state = -1;
        activeTrigger = peekTrigger();
        if (activeTrigger == 0) {
            return;
        }
        actionStack.pop();
        if (activeTrigger == 3) {
            int s = 0;
            while ((a = peekTrigger()) == 3) {
                ++s;
                actionStack.pop();
            }
            if (s == 0) {
                a = -1;
                int index;
                // trickQueue is read as a list that ends at the first -1 or after 32 entries.
                for (index = 0; 
                        index < 32 
                                && trickQueue[index] != -1; 
                        index++) {
                    a = trickQueue[index];
                }
                // A single trigger 3 right after trick 1 during animation 31 upgrades that trick
                // to 2, with its points taken back so it scores again.
                if (a == 1 && animation == 31) {
                    trickQueue[index - 1] = 2;
                    trickPoints -= trickValues[1];
                    animation = 32;
                    shownTrickCount = -1;
                    return;
                }
            }
            // Two or more 3s in a row become trigger 4 and trick 2; a single 3 becomes trick 1.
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
            addTrick(state);
        }
        // lastTick records when this state began, and updateTriggers measures triggerHoldTime from it.
        lastTick = gameTime;
    }

    /**
     * Push state onto stack. Return true if it was pushed
     */
    public static final boolean queueTrigger(byte trigger, int key) {
        // Only accepted in states 2 and 4.
        if ((riderState & 6) == 0)
            return false;
        // When landing is two frames away or less, the trigger is refused and a bad landing is
        // marked.
        if (landingHint != -1 
                && landingHint <= 2 
                && verticalMotion.currentSpeed < 0) {
            landingAnim = 15;
            return false;
        }
        // State 7 is accepted only in actions 38 and 39, and only with a full charge. In action 39
        // it becomes trigger 8 and uses up the charge, and it is refused while trigger 8 is active.
        if (trigger == 7) {
            if (animation == 38) {
                if (animFrame < playerSprite.getGroupWidth())
                    return false;
                activeTrigger = 0;
            } else if (animation == 39) {
                if (animFrame < playerSprite.getGroupWidth())
                    return false;
                if (activeTrigger == 8) return false;
                activeTrigger = 0;
                animFrame = 0;
                trigger = 8;
            } else return false;
        }
        // Only one trigger 5 may wait, and none right after trick 12.
        if (trigger == 5) {
            for (int i = 0; i < actionStack.size(); ++i) { 
                if (((Byte) actionStack.elementAt(i)).byteValue() 
                        != 5) continue;
                return false;
            }
            int i;
            for (i = 0; i < 32 
                    && trickQueue[i] != -1; i++) {
            }
            if (i > 0 && trickQueue[i - 1] == 12)
                return false;
        }
        // Inserting at index 0 puts the new trigger at the bottom of the Stack, while peek and pop
        // take from the top. States therefore run in the order they were pushed, oldest first.
        actionStack.insertElementAt(new Byte(trigger), 0);
        triggerKey = -1;
        // The flags are read for the final trigger, so a 7 turned into an 8 uses the flags of 8.
        if ((actionFlags[trigger] & 8) != 0)
            triggerKey = key;
        return true;
    }

    /**
     * Takes the next action from the stack and switches to its mode
     */
    public static final void updateTriggers() {
        // Runs each frame: starts queued triggers in the air and keeps held triggers in their
        // animation. On the ground, the queue is emptied once the trick window is closed.
        handleInput(3);
        if (airborne) {
            // A new state is taken when nothing is active, or when a 3 is active and another 3
            // waits, so that startNextTrigger can merge the two.
            if ((activeTrigger == 0 
                    || (activeTrigger == 3 
                            && peekTrigger() == 3)) 
                    && canStartTrigger(peekTrigger())) {
                startNextTrigger();
            }
            if (activeTrigger == 9) {
                activeTrigger = 0;
            } else if (activeTrigger != 0) {
                int t = -1;
                byte triggerFlags = actionFlags[activeTrigger];
                boolean animDone = flags[21];
                if ((triggerFlags & 8) != 0) {
                    // triggerHoldTime stays -1 unless the key stored by queueTrigger is in state 1 or 2.
                    if (triggerKey != -1
                            && (keyState[triggerKey] == 1
                                    || keyState[triggerKey] == 2)) {
                        triggerHoldTime = gameTime - lastTick;
                    } else 
                        triggerHoldTime = -1;
                    // Trigger 5 plays animation 35 while its key is held. After release it
                    // switches to 36 once 35 has ended or reached frame 4.
                    if (activeTrigger == 5) {
                        if (animation != 36)
                            t = 35;
                        if (triggerHoldTime == -1) {
                            if (animation != 36
                                    || !animDone) {
                                if (animDone
                                        || animFrame >= 4) {
                                    t = 36;
                                }
                            }
                        }
                    }
                }
                if ((triggerFlags & 4) != 0) {
                    t = actionTargets[activeTrigger];
                }
                if (t != -1)
                    playAnimation(t);
            }
        } else {
            // Outside fast mode, a windowOpenTime of -1 drops every waiting state.
            if (windowOpenTime == -1) {
                while (!actionStack.empty()) {
                    actionStack.pop();
                }
            }
        }
        // When any animation other than 35 ends, the trigger is finished.
        if (animation != 35 && flags[21]) {
            activeTrigger = 0;
            triggerHoldTime = -1;
        }
    }

    /**
     * Find obstacle type at given point
     * @return obstacle type, or -1 if there is none
     */
    public static final int surfaceTypeAt(int x, int y) {
        // Returns the surface type of the collision entry at a pixel point, or -1 where there is
        // none. Points above the segment top count as empty.
        collisionEntry = 0;
        x = x >> 8;
        y = y >> 8;
        selectColumn(x);
        if (y >= segmentY[currentSegment]) {
            int index = (tileAt(x, y, 4) & 255) * 4 + (x % 10 / 5 + y % 10 / 5 * 2);
            collisionEntry = offsetTable[index];
        }
        if (collisionEntry != 0) {
            return collisionField(3);
        }
        return -1;
    }

    /**
     * Get range to check correctly
     * @return range in map cells
     */
    public static final int getRange(int landType, int mapType) {
        // Allowed step in pixels between two surface types: 10, or 15 when both are type 2 or both
        // are type 3.
        int range = 10;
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
        // Tries to move one slot in direction, within slots 1 to 5. It starts a lane change on
        // success, and on the ground stumbles when the move is blocked.
        if (direction == 0) return;
        if (targetLayer != 0 || riderState == 64
                || riderState == 512)
            return;
        
        forceMove = noTarget;
        setTargetLayer(0);
        byte newLane = (byte) clamp(currentLane + direction, 1, 5);
        if (newLane == currentLane)
            return;
        int s = lookupHeight(newLane);
        boolean result = false;
        updateAirborne();
        // From a grind, a lane change jumps off the rail and counts as trick 11.
        if (riderState == 128) {
            if (stateTicks <= 2) {
                return;
            }
            result = true;
            startJump();
            airLaneChangeUsed = 1;
            addTrick(11);
        } else if (airborne && actionStack.empty()) {
            if (airLaneChangeUsed == 0) {
                airLaneChangeUsed++;
                if (landingHint == -1 || landingHint > 1) {
                    // Uses the higher of the rider's lower edge and playerY, that is, the
                    // smaller value.
                    int bottom = getPlayerBottom();
                    if (bottom > playerY)
                        bottom = playerY;
                    if (riderState == 8 || riderState == 4) {
                        if (bottom < s)
                            result = true;
                    } else {
                        result = true;
                    }
                    if (result)
                        addTrick(11);
                }
            }
        } else {
            if (rampHeight != -1) {
                result = true;
                airLaneChangeUsed = 1;
            } else {
                // On the ground, changes are allowed in riding, speed-up and trick states. Moving
                // down is refused next to a 0x40 unit or when the step is steeper than getRange,
                // and the new slot must be free of units.
                if ((riderState & 0x3c20) != 0) {
                    if (flags[35] && direction == -1) {
                        result = false;
                    } else {
                        result = true;
                        if (direction == -1) {
                            int obstacle = surfaceTypeAt(playerX, s);
                            if ((trackHeight - s >> 8) 
                                    > getRange(surfaceType, obstacle)) {
                                result = false;
                            }
                            if ((playerY - computeHeight(playerX 
                                    + 5120, layerOrder[newLane])) 
                                    >> 8 > getRange(surfaceType, obstacle)) {
                                result = false;
                            }
                        }
                        if (result) {
                            if (direction == -1) {
                                flags[36] = true;
                            }
                            result = !hitTest(playerX, s, layerOrder[newLane], false);
                            flags[36] = false;
                        }
                        if (riderState == 8192) {
                            setState(32);
                        }
                    }
                } else {
                    return;
                }
            }
        }
        if (result) {
            if (newLane != currentLane) {
                setTargetLayer(layerOrder[newLane]);
            }
            // On a ramp the change happens at once and the rider is thrown into the air.
            if (rampHeight != -1 && !airborne) {
                finishLaneChange(true, false);
                performAction(8);
                playAnimation(12);
                return;
            }
        } else if (!airborne) {
            flags[31] = true;
            setState(4096);
        }
    }

    /**
     * Select the first slot whose unit is available
     */
    public static final void selectGrindStyle() {
        // Keeps an already chosen style. Otherwise it picks the first style whose key is pressed
        // or released this frame, with style 3 also taking key 9.
        if (grindStyle > -1) return;
        for (int a = 0; a < grindKeys.length; ++a) {
            byte key;
            if ((key = grindKeys[a]) == -1)
                continue;
            // A slot is usable when its progress is 1 or 3. Slot value 2 also qualifies when entry
            // 9 is 1 or 3. If nothing matches, grindStyle stays -1.
            if (keyState[key] != 1 
                    && keyState[key] != 3
                    && (key != 2 
                            || (keyState[9] != 1 && keyState[9] != 3))) 
                continue;
            grindStyle = a;
            return;
        }
    }

    /**
     * Move can be applied immediately; otherwise key 5 may be buffered
     * @return move can be applied
     */
    public static final boolean canSearchRail() {
        // 0xc8 covers modes 8, 64 and 128. The method returns true only when nothing is active or
        // the charge is at most one short of full. Otherwise it buffers key 5 if no key is
        // buffered, and it still returns false.
        if ((airborne)
                && (riderState & 0xc8) == 0) {
            // On the first two frames of a jump no rail search is done.
            if (riderState == 2 && stateTicks <= 2) return false;
            if (activeTrigger == 0)
                return true;
            if (animFrame >= playerSprite.getGroupWidth() - 1)
                return true;
            if (bufferedKey == 0) {
                bufferedKey = 5;
                bufferedKeyState = 4;
                return false;
            }
            
        } else if (riderState == 512) {
            if (bufferedKey == 0) {
                bufferedKey = 5;
                bufferedKeyState = 2;
                return false;
            }
        }
        return false;
    }

    /**
     * Lower edge of the rider in fixed point
     */
    public static final int getPlayerBottom() {
        // Adds the sprite's max y, so this is the rider's lower edge in 8.8 for the current frame.
        playerSprite.computeBounds();
        int offset = playerSprite.maxY << 8;
        return playerY + offset;
    }

    /**
     * Searches ahead of the player for a target and starts the approach
     * @return a target was found
     */
    public static final boolean searchRail() {
        // Probes 0, 10, 20 and 30 pixels ahead for a rail. From layer 8, layer 5 is checked first,
        // then grindable units.
        boolean found = false;
        flags[25] = false;
        getPlayerBottom();
        int x = -1;
        int foundX = -1;
        int foundY = -1;
        for (int step = 0; step <= 3 && !found; step++) {
            x = playerX + (step * 10 << 8);
            int height;
            if (currentLayer == 8 && (height = computeHeight(x, 5)) != -1) {
                found = true;
                grindLayer = 5;
                foundX = x;
                foundY = height;
            }
            if (!found) {
                grindLayer = findObstacle(x, -1);
                found = grindLayer != -1;
                flags[25] = found;
                foundX = x;
                foundY = obstacleTop << 8;
            }
        }
        if (found) {
            selectGrindStyle();
            boolean inRange = false;
            int bottom = getPlayerBottom() >> 8;
            int low = (foundY >> 8) - 8;
            int high = (foundY >> 8) + 12;
            // Once the rider is over the rail, its bottom must be between 8 pixels above and 12
            // pixels below the rail top to grind at once. Further below, the search fails.
            if (playerX >= foundX) {
                if (bottom >= low && bottom <= high) {
                    inRange = true;
                } else if (bottom > high) {
                    grindReturnLayer = -1;
                    grindLayer = -1;
                    return false;
                }
            }
            // The rider is moved onto the rail's layer and remembers where to return. It
            // approaches in state 64 unless it is already close enough to grind.
            onRamp = false;
            if (currentLayer != 5) {
                grindReturnLayer = currentLayer;
            } else {
                grindReturnLayer = 8;
            }
            setCurrentLayer(grindLayer);
            // The loop stops on the first hit, so x equals foundX here. It is kept in whole units
            // for approachRail.
            grindColumn = x >> 8;
            flags[29] = true;
            setState(64);
            if (inRange) {
                startGrind();
            }
            return true;
        }
        grindReturnLayer = -1;
        grindLayer = -1;
        return false;
    }

    /**
     * Start the grind with the selected style
     */
    public static final void startGrind() {
        // Enters the grind state, plays the grind sound and adds the style's grind trick.
        activeTrigger = 0;
        // With no usable style selected, the grind uses style 0.
        if (grindStyle <= -1) {
            grindStyle = 0;
        }
        setState(128);
        playSoundEffect(2);
        addTrick(grindTricks[grindStyle]);
    }

    /**
     * Track the target height while approaching it
     */
    public static final void approachRail() {
        // Each frame of the approach: ends it when the rider passes the rail, starts the grind
        // inside the window, and otherwise prepares the landing animation when about two frames
        // away.
        selectGrindStyle();
        int surfaceY = targetY;
        int bottom = getPlayerBottom();
        // 3072 and 2048 are 12 and 8 units, the same window that searchRail uses.
        int secondMaxH = surfaceY + 3072;
        int secondMinH = surfaceY - 2048;
        boolean passed = false;
        lookupHeight(layerIndex[grindReturnLayer]);
        if (surfaceY == -1) {
            if (playerX >> 8 >= grindColumn) {
                passed = true;
            }
        } else if (bottom > secondMaxH) {
            passed = true;
        }
        if (passed) {
            endGrind();
            performAction(4);
            return;
        }
        if (surfaceY != -1) {
            if (bottom <= secondMaxH && bottom >= secondMinH) {
                startGrind();
                return;
            }
        }
        if (surfaceY != -1) {
            int dist = surfaceY - bottom >> 8;
            // vx is the vertical speed in pixels per frame, since gameTime moves 23 per frame.
            int vx = verticalMotion.currentSpeed * 23 >> 16;
            int slot;
            if ((slot = grindStyle) <= -1) {
                slot = 0;
            }
            if (slot != -1 
                    && slot < slotReady.length 
                    && slotReady[slot] 
                    && vx >= 0
                    && dist / (vx < 8 ? 8 : vx) <= 2) {
                int r = grindAnimations[slot];
                if (animation != r)
                    playAnimation(r);
            }
        }
    }

    /**
     * spawn an effect cloud at the player
     * @param repeat
     */
    public static final void spawnEffect(int repeat) {
        // Starts a yellow spark burst at the rider when no streaks are active. repeat keeps it
        // going.
        if (effectData[0] != 0) return;
        effectData[1] = repeat;
        effectData[6] = 16776960;
        effectData[7] = -2048;
        // The sign of effectData[7] is flipped when the rider is in group 24.
        if (playerSprite.currentGroup == 24)
            effectData[7] *= -1;
        spawnStreaks(playerX, playerY, -55 * 256, -75 * 256, 20 * 256, 32);
    }

    /**
     * Rides on the target height, or gives up when that is not possible
     */
    public static final void updateGrind() {
        // Each grind frame: ends the grind when the rail ends or speed drops, keeps the rider on
        // the rail, and shakes the screen at high speed.
        flags[32] = true;
        // Gives up when there is no target height or when horizontalMotion moves at 3968 or
        // less, which is 15.5 units.
        if (targetY < 0 || horizontalMotion.currentSpeed <= 3968) {
            performAction(16);
            return;
        }
        
        playerY = targetY;
        verticalMotion.start(playerY, 0, 0, true);
        if (grindStyle >= 0) {
            int a = grindAnimations[grindStyle];
            if (slotReady[grindStyle]) {
                ++a;
            }
            setAnimation(a, true, true, false, 0);
        }
        // Tilt is applied from the grind unit through applyTilt.
        updatePhysics(false, false, true);
        if (effectData[0] == 0) {
            effectData[1] = 1;
            effectData[6] = 16776960;
            effectData[7] = -2048;
            if (playerSprite.currentGroup == 24)
                effectData[7] *= -1;
            spawnStreaks(playerX, playerY, -55 * 256, -75 * 256, 10 * 256, 64);
        }
        if (horizontalMotion.currentSpeed > 49 * 256) {
            // Speed above 49 units is scaled so that 6272 of excess gives 256. For example, an
            // excess of 1568 gives 64, and 64 * 10 >> 8 = 2, so shakeHeight is 2. The step never
            // exceeds 3.
            int intensity =
                    (horizontalMotion.currentSpeed - 49 * 256 << 8) / 6272;
            screenShake = true;
            transitionOffsetX = 0;
            byte l = (byte) (intensity * 10 >> 8);
            if (l > 3) {
                l = 3;
            }
            shakeHeight = l;
        }
    }

    /**
     * Set the target height and the gap to it; -1 in either argument clears both
     */
    public static final void setTargetY(int targetPos, int reference) {
        // altitudeGap uses the sprite's bottom when max y is negative, and the rider y otherwise,
        // and is kept in whole pixels.
        if (targetPos == -1 
                || reference == -1) {
            targetY = -1;
            altitudeGap = -1;
        } else {
            targetY = targetPos;
            playerSprite.computeBounds();
            if (playerSprite.maxY < 0) {
                altitudeGap = 
                        getPlayerBottom()
                        - targetY;
            } else {
                altitudeGap = playerY - targetY;
            }
            altitudeGap = altitudeGap >> 8;
        }
    }

    /**
     * Set the layer to change to; 0 clears it
     */
    public static final void setTargetLayer(int layer) {
        // setting a target also fills the cache for its slot.
        targetLayer = layer;
        if (layer == 0) {
            targetLane = -1;
            return;
        }
        // targetLayer keeps the layer id, and targetLane holds the layerIndex entry for it.
        targetLane = layerIndex[targetLayer];
        lookupHeight(targetLane);
    }

    /**
     * Select the layer the rider is on
     * @param layer layer id
     */
    public static final void setCurrentLayer(int layer) {
        // Also refreshes the surfaces and points targetY at the new slot's ground.
        currentLayer = layer;
        // currentLayer keeps the layer id, and currentLane holds its layerIndex entry.
        currentLane = layerIndex[layer];
        updateSurfaces();
        setTargetY(getTrackHeight(), playerY);
    }

    /**
     * reset targeting
     */
    public static final void endGrind() {
        // Returns to the layer the grind started from, plays the style's dismount animation when
        // the drop exceeds 20 pixels, and clears all grind state.
        int dist;
        // grindReturnLayer must be 0 or more here. setCurrentLayer below reads it before it is
        // cleared to -1.
        byte slot = layerIndex[grindReturnLayer];
        int h = lookupHeight(slot);
        if (h != -1) {
            dist = h - playerY >> 8;
            if (grindStyle >= 0
                    && slotReady[grindStyle] && dist > 20) {
                playAnimation(grindAnimations[grindStyle]
                            + 2);
            }
        }
        setCurrentLayer(grindReturnLayer);
        grindLayer = -1;
        grindReturnLayer = -1;
        grindStyle = -1;
        horizontalMotion.start(playerX, horizontalMotion.currentSpeed, 0, false);
        effectData[1] = 0;
        flags[25] = false;
        screenShake = false;
    }

    /**
     * Find a ground obstacle at the given point and store its height
     * @return the slot of the obstacle, or -1 if there is none
     */
    public static final int findObstacle(int playerX, int playerY) {
        // The parameters shadow the player fields. The result is stored in obstacleTop (whole
        // units, -1 for none) and obstacleKind.
        obstacleTop = -1;
        // Searches the visible units for a grindable top under the probe point, 2 pixels right and
        // 8 pixels up.
        playerX = playerX >> 8;
        playerY = playerY >> 8;
        int layer = currentLayer;
        int lane = currentLane;
        if (visibleUnitCount != 0) {
            // A slot chosen through setTargetLayer takes priority over the aimed slot.
            if (targetLayer != 0) {
                layer = targetLayer;
                lane = targetLane;
            }
            playerX = playerX + 2;
            playerY = playerY - 8;
            int k;
            obstacleKind = -1;
            for (k = 0; k < visibleUnitCount; k++) {
                int unit;
                decodeUnit(unit = visibleUnits[k] & 255);
                byte type;
                // A unit qualifies when it is rideable and on the rider's layer. Tall ones also
                // count from the neighbouring slots.
                if (((type = unitTypeFlags[unitType]) & 4) != 0
                        && (layer == layerOrder[unitLane]
                        || ((type & 1) != 0
                        && lane - 1 <= unitLane
                        && unitLane <= lane + 1))) {
                    int u = playerX - unitX;
                    byte[] row;
                    int max = (row =
                            unitBounds[unitType])[2] - row[0];
                    // The probe must lie within the unit's width.
                    if (u < 0 || u >= max) continue;

                    short b;
                    if ((b = unitSurfaceHeights[unitType][u]) != -1) {
                        obstacleKind = unitType;
                        obstacleTop = unitY[unit] - b;
                    }
                    // The first rideable unit under the probe ends the search, even when it has no
                    // height at that column.
                    break;
                }
            }
            // The slot is returned only when the probe y is numerically less than obstacleTop.
            return obstacleTop != -1 && playerY < obstacleTop
                    ? layer : -1;
        }
        return -1;
    }

    /**
     * update flight camera
     * @param snapX jump horizontally instead of sliding
     * @param snapY jump vertically instead of sliding
     */
    public static final void updateCamera(
            boolean snapX, boolean snapY) {
        // flags[34] is set by updateLevelEnd near the level end and freezes the camera from then on.
        if (riderState == 32768 || flags[34])
            return;

        // Eases the camera towards 20 pixels left of the rider and 94 pixels above the reference
        // ground, keeping the rider between a top margin and the bottom of the view.
        int h = 0;
        // The reference height comes from aheadHeight, then lookupHeight(1), then targetY.
        if ((h = aheadHeight) == -1) {
            h = lookupHeight(1);
            if (h == -1) {
                h = targetY;
            }
        }
        int destX = playerX - 5120;
        int destY = h - 24064;
        playerSprite.computeBounds();
        int yMargin = 46;
        int topLimitY = (playerY >> 8) - yMargin;
        int playerPixelY = playerY >> 8;
        int upY = playerSprite.maxY;
        int m = playerPixelY + upY;
        int destTopY;
        int cameraMaxY = (destTopY = destY >> 8) + 104;
        // keep the rider between the top margin and the bottom of the view
        if (topLimitY < destTopY) {
            destY = topLimitY << 8;
            if (gameState == 6) {
                destY -= 5120;
            }
        } else if (m > cameraMaxY) {
            // 104 is the view height in units. This keeps the rider's lower edge at least 5
            // units inside the view.
            int maxY = m - 104 + 5;
            destY = maxY << 8;
        }
        // Jumps of more than a screen width or height snap instead of easing.
        if (Math.abs(destX - cameraX >> 8) > 128) {
            snapX = true;
        }
        if (Math.abs(destY - cameraY >> 8) 
                > 104) {
            snapY = true;
        }
        if (snapX) {
            cameraX = destX;
        } else {
            // Horizontal easing moves at most 5 pixels per frame (10 with the bonus) to the right
            // and 5 to the left.
            int x2 = destX - cameraX >> 8; 
            x2 = clamp(x2, -5, bonusEnabled ? 10 : 5);
            cameraX += x2 * 256;
        }
        if (snapY) {
            cameraY = destY;
        } else {
            // The lerp weight is 138 while the bonus applies and the rider is above the top
            // margin, and 46 otherwise.
            int x2 = 23 * (bonusEnabled
                    && topLimitY < destTopY 
                            ? 6 : 2);
            int y = lerp(cameraY, destY, x2);
            int y2 = y - cameraY >> 8;
            // Vertical easing moves at most 10 pixels a frame; a blend that rounds to 0 moves
            // nothing.
            if (y2 == 0) {
                y2 = clamp(y2, -1, 1);
            } else {
                y2 = clamp(y2, -10, 10);
            }
            cameraY += y2 * 256;
        }
        // The camera never goes past 140 units (35840) before levelEnd.
        if (cameraX > levelEnd - 35840) {
            cameraX = levelEnd - 35840;
        }
    }

    /**
     * Changes riderState, running the exit work of the old state and the entry work of the new
     * one. Setting the same state does nothing, and stateTicks restarts.
     */
    public static final void setState(int newState) {
        if (newState != riderState) {
            // Leaving a speed-up below 12544 restores that speed, except on a crash.
            if (riderState == 8192 && newState != 1 && horizontalMotion.currentSpeed < 12544) {
                horizontalMotion.start(playerX, 12544, horizontalMotion.acceleration, false);
            }
            if (newState == 512) {
                jumpSpeed = jumpSpeeds[0];
            }
            // Ending a stumble costs one of stats[6], banks the run and shows a random message
            // from 237 and 238.
            if (riderState == 4096) {
                stumbleStep = 0;
                flags[31] = false;
                flags[24] = false;
                stats[6]--;
                popupTimer = 9;
                landTricks();
                messageId = randomRange(237, 239);
            } else if (riderState == 128) {
                endGrind();
            } else if ((riderState & 0xc00) != 0) {
                lastEventTime = -1L;
            } else if (riderState == 2) {
                if (newState != 4) {
                    collisionOffsetY = 0;
                }
            } else if (riderState == 4) {
                collisionOffsetY = 0;
            }
            // Jumping out of a ground trick banks it first.
            if ((riderState & 0xc00) != 0 && newState == 2 && trickQueue[0] < 19) {
                landTricks();
            }
            // A crash cancels the run, costs one of stats[6] and shows a random message from 237
            // and 238.
            if (newState == 1) {
                cancelTricks();
                flags[24] = false;
                stats[6]--;
                popupTimer = 9;
                // crash penalty depends on the difficulty setting
                byte difficulty;
                if ((difficulty = config[2]) == 2) {
                    score -= 500;
                } else if (difficulty == 1) {
                    score -= 200;
                }
                if (score < 0) {
                    score = 0;
                }
                messageId = randomRange(237, 239);
            }
            riderState = newState;
            stateTicks = 0;
        }
    }

    /**
     * One play frame: moves the rider, checks collisions, updates lane changes and ground, runs
     * triggers, pickups and the current state, then predicts the landing and checks the level end.
     */
    public static final void update() {
        // inputLockTimer counts down while the rider blinks and cannot crash. It ends at 0, and -1
        // keeps it on.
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
        if (riderState == 1) {
            updateCrash();
            return;
        }
        updateAirborne();
        // positions are 8.8 fixed point
        previousPlayerX = playerX;
        // The rider advances 0 to 5 pixels per frame (10 with the bonus), never backwards, and
        // stays on whole pixels.
        playerX += clamp(horizontalMotion.update() - playerX, 0, 1280 * (bonusEnabled ? 2 : 1) + 1);
        playerX &= ~0xff;
        // Vertical movement is limited to 10 pixels per frame.
        verticalStep = clamp(verticalMotion.update() - playerY, -2560, 2560);
        playerY += verticalStep;
        verticalStep >>= 8;
        playerY &= ~0xff;
        // Collisions are tested against the target layer during a lane change.
        checkCollisions(targetLayer != 0);
        if (riderState == 1) {
            updateCrash();
            stateTicks++;
            return;
        }
        updateLaneChange();
        updateAirborne();
        updateSurfaces();
        int ground;
        // getTrackHeight may return -1 for no ground. That value is passed on unadjusted, and
        // rampHeight of -1 also means no ramp.
        if ((ground = getTrackHeight()) != -1) {
            ground += laneChangeOffset;
            if (rampHeight != -1) {
                ground -= rampHeight;
            }
        }
        setTargetY(ground, playerY);
        updateTriggers();
        // On the ground, outside rail states, the rider falls when the ground drops away.
        if (!airborne && (riderState & 0x1c0) == 0) {
            performAction(-1);
        }
        updateAirborne();
        checkPickups();
        // States 4, 8 and 16 fall towards landingY, which is the target slot's ground during a
        // lane change.
        if ((riderState & 0x1c) != 0) {
            flags[27] = false;
            flags[19] = true;
            if (riderState != 4 && stateTicks < 4) {
                flags[27] = true;
                flags[19] = false;
            }
            if (verticalMotion.acceleration != 32256) {
                verticalMotion.start(playerY, 0, 32256, true);
            }
            int landingY = targetY;
            if (targetLayer != 0 && targetLane >= 0 && targetLane < probeHeights.length) {
                landingY = lookupHeight(targetLane);
            }
            int fallSpeed = verticalMotion.currentSpeed >> 8;
            flags[33] = false;
            if (fallSpeed >= 75) {
                flags[33] = true;
            }
            // Without a trick, choose the falling animation: a big drop at speed plays 12,
            // otherwise a still frame.
            if (!flags[27] && grindStyle <= -1 && activeTrigger == 0 && animation != 12 && landingY != -1) {
                int minSpeed = 37;
                if (verticalMotion.speed == jumpSpeeds[1]) {
                    minSpeed = 31;
                }
                int rise = playerY - getPlayerBottom() >> 8;
                int drop;
                if ((drop = landingY - getPlayerBottom() >> 8) > 0 && drop >= rise && fallSpeed >= minSpeed) {
                    collisionOffsetY = 0;
                    playAnimation(12);
                } else if (activeTrigger == 0) {
                    setAnimation(8, false, false, true, 5);
                    collisionOffsetY = -10;
                }
            }
            updatePhysics(false, false, false);
            if (landingY != -1) {
                int base;
                if ((base = getPlayerBottom()) > playerY) {
                    base = playerY;
                }
                // Touchdown happens when the ground is within this frame's vertical step.
                if ((landingY >> 8) - (base >> 8) <= verticalStep) {
                    updatePhysics(false, true, false);
                    if (riderState == 1) {
                        return;
                    }
                    if (landingAnim != 15) {
                        landingAnim = 14;
                        // Hard landings at fall speed 100 or more play 14, softer ones 13.
                        if (fallSpeed < 100) {
                            landingAnim = 13;
                        }
                        // Landing during a held trigger, or more than four frames before a trick
                        // ends, crashes.
                        if (activeTrigger != 0) {
                            if ((actionFlags[activeTrigger] & 8) != 0) {
                                if (animation == actionTargets[activeTrigger] && flags[19]) {
                                    setState(1);
                                    return;
                                }
                            } else if (animFrame < playerSprite.getGroupWidth() - 1) {
                                // trick almost finished on landing: reduced bonus
                                if (animFrame >= playerSprite.getGroupWidth() - 4) {
                                    trickPoints -= lastTrickValue / 2;
                                    landingAnim = 15;
                                } else if (flags[19]) {
                                    setState(1);
                                    return;
                                }
                            }
                        }
                    }
                    // A ground trick buffered in the air plays as the landing.
                    if (bufferedKey == 3) {
                        landingAnim = 30;
                    } else if (bufferedKey == 4) {
                        landingAnim = 29;
                    }
                    if (landingAnim == 15) {
                        stats[6]--;
                        popupTimer = 9;
                    }
                    playAnimation(landingAnim);
                    landingAnim = -1;
                    flags[19] = true;
                    setState(256);
                    handleInput(1);
                }
            }
        } else if (riderState == 256) {
            updateLanding();
        } else if (riderState == 512) {
            updatePhysics(true, true, true);
            int frameIndex = 1;
            if (stateTicks <= 3) {
                frameIndex = 0;
            } else if (stateTicks >= 5) {
                frameIndex = 2;
            }
            jumpSpeed = jumpSpeeds[frameIndex];
        } else if (riderState == 2) {
            chooseAction();
        } else if (riderState == 32) {
            updatePhysics(true, true, true);
        } else if (riderState == 64) {
            approachRail();
        } else if (riderState == 128) {
            updateGrind();
        } else if ((riderState & 0xc00) != 0) {
            updatePhysics(false, true, true);
            if (riderState != 1) {
                // Timed states end more than 6 frames after lastEventTime, or at once when flag
                // 26 is set. setState resets the start to -1 on exit.
                if (frameCounter - lastEventTime > 6 || flags[26]) {
                    landTricks();
                    setState(32);
                    setAnimation(0, true, false, false, 0);
                }
                stats[2] += 96;
            }
        } else if (riderState == 8192) {
            updatePhysics(false, true, true);
            int coasting = rampHeight == -1 && !flags[26] ? 1 : 0;
            if (targetLayer == 0 && coasting != 0) {
                setAnimation(5, true, true, false, 0);
            }
            if (coasting == 0) {
                updatePhysics(true, true, true);
            }
            if (riderState != 1) {
                int acceleration;
                if ((acceleration = horizontalMotion.acceleration) < 0) {
                    acceleration = 0;
                }
                if (animFrame >= 4 && animFrame < 9) {
                    // blend towards full speed over frames 4..8
                    int progress = (animFrame - 4 << 8) / 4;
                    if (previousSpeed >= 0 && previousSpeed < 12544) {
                        int speed = lerp(previousSpeed, 12544, progress);
                        horizontalMotion.start(playerX, speed, acceleration, false);
                    } else {
                        horizontalMotion.start(playerX, 12544, acceleration, false);
                    }
                }
                if (coasting == 0 && horizontalMotion.currentSpeed < 12544) {
                    horizontalMotion.start(playerX, 12544, acceleration, false);
                }
                if (animFrame >= 13) {
                    setState(32);
                }
            }
        } else if (riderState == 16384) {
            // Braking takes 2254 off the speed each frame until it would go below 0.
            int speed = 0;
            int velocity;
            if ((velocity = horizontalMotion.currentSpeed) - 2254 >= 0) {
                speed = velocity - 2254;
            } else {
                setState(32);
            }
            horizontalMotion.start(playerX, speed, 0, false);
            updatePhysics(false, true, false);
            landTricks();
        } else if (riderState == 32768) {
            if (stateTicks < 13) {
                if (animation != 43) {
                    playAnimation(43);
                }
                // The roll-in moves x from 20 pixels by 853 per frame, about 60 pixels at frame
                // 12, then holds at 60 pixels until frame 18.
                int x = 5120 + stateTicks * 853;
                horizontalMotion.start(x, 0, 0, false);
                playerX = x;
            } else if (stateTicks < 18) {
                playerX = 15360;
            } else {
                playerX = 15360;
                setState(32);
            }
        } else if (riderState == 4096) {
            updateStumble();
        } else if (riderState == 65536) {
            playAnimation(44);
            // Integer division reaches 0 in a few frames. After that, game over is raised once,
            // since it is guarded by endPhase still being 0.
            if (horizontalMotion.currentSpeed > 0) {
                horizontalMotion.start(playerX, horizontalMotion.currentSpeed / (bonusEnabled ? 8 : 2), 0, false);
            } else if (flags[21] && endPhase == 0) {
                headerDirty = true;
                if (flags[10]) {
                    endPhase = 4;
                } else {
                    endPhase = 3;
                }
                frameCounter = 0L;
            }
        }
        updateAirborne();
        if (airborne) {
            // look up to three steps ahead to see whether the landing is close
            landingHint = 1;
            int aheadX = playerX;
            int aheadY = playerY;
            int step;
            for (step = 1; step <= 3; step++) {
                // gameTime is pushed ahead by 23, 46 and then 69 so the motions report future
                // positions. It is restored before the surface test, so the real frame is
                // unaffected.
                gameTime += 23 * step;
                aheadX += clamp(horizontalMotion.update() - aheadX, 0, 1280);
                aheadY += clamp(verticalMotion.update() - aheadY, -2560, 2560);
                gameTime -= 23 * step;
                if (aheadY >= computeHeight(aheadX, currentLayer)) {
                    step = -1;
                    break;
                }
                landingHint++;
            }
            // The prediction is kept only when landing is near in states 4 or 8.
            if (step != -1 || riderState != 4 && riderState != 8) {
                landingHint = -1;
            }
        } else {
            landingHint = -1;
        }
        updateLevelEnd();
        stateTicks++;
    }

    /**
     * Fires a buffered key as a fresh press once riderState matches its required state.
     */
    public static final void fireBufferedKey() {
        int item;
        if ((item = bufferedKey) != 0 && (riderState == bufferedKeyState || bufferedKeyState == -1)) {
            keyLatched[item] = true;
            keyState[item] = 1;
            bufferedKey = 0;
            bufferedKeyState = 0;
            updateAirborne();
        }
    }

    /**
     * Tests the rider's hitbox at (x, y) against visible units on a layer. It also records the
     * nearest ramp and, when asked, the trick multiplier.
     */
    public static final boolean hitTest(int x, int y, int layer, boolean updateMultiplier) {
        int maskHeight = 240;
        activeSprites = bigSprite;
        if (updateMultiplier) {
            multiplier = 1;
        }
        hitObject = -1;
        for (short slot = 0; slot < visibleUnitCount; slot++) {
            short object;
            decodeUnit(object = visibleUnits[slot]);
            // The layer test uses unitLane. Tall objects (bit 1) also match the two layers
            // behind, but only for slots above 0 and only when a collision mask exists.
            int sameLayer = layer == layerOrder[unitLane] ? 1 : 0;
            if ((unitFlags & 1) != 0) {
                // tall objects also count on the two layers behind them
                for (int back = 1; back <= 2; back++) {
                    int backLane;
                    if ((backLane = unitLane - back) > 0) {
                        if (back == 2) {
                            maskHeight = 15;
                        }
                        if (activeSprites.findRecord(unitType, 0, 3840, 0) != null && layer == layerOrder[backLane]) {
                            maskHeight = 3840;
                            sameLayer = 1;
                            break;
                        }
                    }
                }
            }
            if (sameLayer != 0) {
                int left = unitX;
                byte frame = unitType;
                // Ramps (flag exactly 2) match when a point 13 pixels ahead of the rider is within
                // their lead-in, profile and 4 flat pixels.
                if (unitFlags == 2) {
                    int front = (playerX >> 8) + 13;
                    int span = unitSurfaceHeights[frame].length + 13 + 4;
                    if (front >= left && front < left + span) {
                        hitObject = slot;
                    }
                } else if ((unitFlags & 0x10) != 0 && (!flags[36] || (unitFlags & 0x40) == 0)) {
                    short top = unitY[object];
                    // Near a solid unit (within 20 pixels), an airborne or grinding rider takes
                    // that unit's multiplier.
                    if (updateMultiplier && multiplier == 1) {
                        int px = playerX >> 8;
                        activeSprites.setGroup(unitType);
                        activeSprites.computeBounds();
                        int width = activeSprites.width;
                        int near = left - 20;
                        int far = left + width + 20;
                        if (px >= near && px < far) {
                            if (!airborne && riderState != 128) {
                                multiplier = 1;
                            } else {
                                multiplier = menuTables[4][unitType];
                            }
                        }
                    }
                    byte[] mask;
                    // Up to 8 mask records of the unit are tested; the first overlap ends the
                    // search.
                    for (int part = 0; part < 8 && (mask = activeSprites.findRecord(frame, 0, maskHeight, part)) != null; part++) {
                        if (intersects(playerHitbox, x >> 8, (y >> 8) + collisionOffsetY, mask, left, top)) {
                            hitObject = slot;
                            return true;
                        }
                    }
                }
            }
        }
        return hitObject != -1;
    }

    /**
     * Reacts to what hitTest found: ramps set rampHeight, other units stumble or crash the rider
     * unless grinding.
     */
    public static final void checkCollisions(boolean useTargetLayer) {
        flags[35] = false;
        if (riderState == 4096) {
            return;
        }
        rampHeight = -1;
        onRamp = false;
        int layer = currentLayer;
        if (useTargetLayer) {
            layer = targetLayer;
        }
        if (hitTest(playerX, playerY, layer, true)) {
            decodeUnit(visibleUnits[hitObject]);
            if (unitFlags == 2) {
                if (useTargetLayer) {
                    return;
                }
                // ramp: 13 pixels lead-in and 4 pixels flat before the height profile
                int offset = (playerX >> 8) + 13 - unitX;
                int length;
                int span = (length = unitSurfaceHeights[unitType].length) + 13 + 4;
                byte[] profile = unitSurfaceHeights[unitType];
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
                        if ((height = profile[offset]) > 0) {
                            // A ramp profile height above 0 puts the rider on the ramp at that
                            // height; 0 means its flat part.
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
                int onRail;
                if ((onRail = (riderState & 0xc0) != 0 ? 1 : 0) != 0) {
                    return;
                }
                int stumble = 1;
                if ((unitFlags & 0x40) != 0) {
                    flags[35] = true;
                    if (targetLayer == 0) {
                        return;
                    }
                    stumble = 0;
                } else if ((unitFlags & 4) != 0 && layerOrder[unitLane] == layer) {
                    // Rideable units on the rider's own layer only stumble a rider on the ground.
                    stumble = !airborne && onRail == 0 ? 1 : 0;
                }
                // Crashes need flags[19]. In the air or while landing the result is a crash, and
                // on the ground a stumble.
                if (stumble != 0 && flags[19] && (useTargetLayer || targetLayer == 0 || airborne)) {
                    if (airborne || riderState == 256) {
                        setState(1);
                        return;
                    }
                    setState(4096);
                }
            }
        }
    }

    /**
     * Fills the whole 128 by 128 screen with color and leaves the clip reset.
     */
    public static final void clearScreen(int color) {
        graphics.setColor(color);
        resetClip();
        graphics.fillRect(0, 0, 128, 128);
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, 128, 128);
    }

    /**
     * Draws value right-aligned so that its last digit ends at x, 5 pixels per digit. Zero draws a
     * single 0. Negative values draw nothing.
     */
    public static final void drawNumber(int x, int y, int value) {
        int useAltFont = textMode == 2 ? 1 : 0;
        SpriteBank digits = font;
        SpriteBank.graphics = graphics;
        if (useAltFont != 0) {
            digits = cursorSprites;
        }
        if (value == 0) {
            digits.drawGroup(useAltFont == 0 ? 26 : 0, 0, x - 5, y, false);
            return;
        }
        // digits are drawn right to left
        for (; value > 0; value /= 10) {
            x -= 5;
            digits.drawGroup(value % 10 + (useAltFont == 0 ? 26 : 0), 0, x, y, false);
        }
    }

    /**
     * Measures the text, then draws it shifted left by half its width.
     */
    public static final void drawCenteredText(int x, int y, String text, boolean condensed) {
        drawText(x - (drawText(0, y, text, true, false, condensed) >> 1), y, text, false, false, condensed);
    }

    /**
     * Draws text with the sprite font, or only measures it when measureOnly is set.
     * Returns the width when measuring, otherwise 0.
     */
    public static final int drawText(int x, int y, String text, boolean measureOnly, boolean alternate, boolean condensed) {
        // Text is upper-cased and each character's low byte is mapped to a glyph cell.
        int penX = x;
        String upper = text.toUpperCase();
        activeSprites = font;
        if (upper != null && !upper.equals("")) {
            if (!measureOnly) {
                SpriteBank.graphics = graphics;
            }
            for (int index = 0; index < upper.length(); index++) {
                int glyph;
                if ((glyph = upper.charAt(index) & 0xff) == 32) {
                    penX += 4;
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
                    activeSprites.selectCell(glyph, 0);
                    activeSprites.computeBounds();
                    if (!measureOnly) {
                        activeSprites.drawFrameAlternate(penX, y, alternate, true);
                    }
                    // Condensed text overlaps each glyph by one pixel. Measuring adds 2 back, so
                    // "AB" measures the two widths minus 2, plus 2.
                    penX += activeSprites.width;
                    if (condensed) {
                        penX--;
                    }
                }
            }
        }
        if (measureOnly) {
            return penX - x + (condensed ? 2 : 0);
        }
        return 0;
    }

    /**
     * Judges the level. commit false only sets levelPassed, used at the level end. commit true
     * also saves a better best score, sets progress, saves the store and opens the result box.
     */
    public static final void evaluateResult(boolean commit) {
        int resultIndex = 3;
        int slot = findLevelRow(currentLevel);
        byte difficulty = config[2];
        int best = getBestScore(currentLevel);
        // The best score is updated only when committing and when the score beats it.
        if (commit && score > best) {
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
        // used instead of headerValues.
        if (flags[10]) {
            if (commit) {
                messageBoxId = -5;
            }
            levelPassed = 0;
            if (score > best) {
                levelPassed = 1;
                if (commit) {
                    messageBoxId = -4;
                }
            }
            if (commit) {
                flags[16] = false;
                saveRecords(true);
            }
            return;
        }
        // The level passes when flags[16] is set or the goal is met for the current difficulty. A
        // committed pass sets bit 1 on this difficulty's shelf.
        if (!flags[16] && !isGoalMet(levelMode, targetScores[difficulty])) {
            levelPassed = 0;
        } else {
            if (commit) {
                resultIndex = 1;
                levelProgress[slot + difficulty * 18] |= 1;
            }
            levelPassed = 1;
        }
        if (commit) {
            flags[16] = false;
            saveRecords(true);
            messageBoxId = headerValues[resultIndex];
        }
    }
}
