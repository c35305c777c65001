import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
    public static byte[] unitOrder;
    public static boolean[] flags = new boolean[56];
    public static Graphics screenGraphics;
    public static int messageTimer = 0;
    public static int tickCount = 0;
    public static long stateStartTime;
    public static int pendingScreen = -1;
    public static int scrollOffset;
    public static int viewWidth;
    public static int viewHeight;
    public static Random random;
    public static int cameraX;
    public static int cameraY;
    public static boolean soundEnabled;
    public static int menuScreen;
    public static int menuSelection;
    public static SpriteBank cursorSprites;
    public static SpriteBank fontSprites;
    public static int fontColor = 0;
    public static Image splashImage;
    public static Image menuBackground;
    public static Image titleImage;
    public static final byte[] arcTable = {-55, 0, -53, 0, -51, 0, -49, 0, -47, 0, -45, 0, -43, 0, -41, 0, -39, 0, -37, 0, -35,
            0, -33, 0, -31, 0, -29, 0, -27, 0, -25, 0, -23, -6, -22, -12, -21, -12, -20, -16, -19, -18, -18, -19, -16,
            -18, -15, -16, -14, -22, -13, -21, -10, -21, -8, -21, -5, -21, -2, -21, 1, -21, 4, -21, 7, -21, 10, -21, 13,
            -21, 16, -21, 19, -21, 19, -21, 22, -21, 26, -23, 28, -25, 31, -28, 34, -30, 36, -32, 38, -30, 40, -26, 42,
            -18, 44, -3, 46, 0, 48, 0, 50, 0, 52, 0, 54, 0, 56, 0};
    public static Image[] menuImages = new Image[2];
    public static Image[] softkeyImages = new Image[3];
    public static Image logoImage;
    public static int selectedItem = -1;
    public static byte screenFlags = 17;
    public static long pauseTime;
    public static byte gameMode = 0;
    public static byte lastGameMode = -1;
    public static byte[] keyState = new byte[19];
    public static boolean[] keyLatched = new boolean[19];
    public static String statusMessage;
    public static int statusTimer;
    public static String[] textLines = new String[16];
    public static int textLineCount;
    public static byte[] saveData = null;
    public static int[] saveSlots = null;
    public static int transition = -1;
    public static byte transitionStep = 0;
    public static short[] pathPoints;
    public static byte[][] routeTable;
    public static byte[][] unitTable;
    public static byte[] stageData;
    public static byte currentState = -1;
    public static int previousState = -1;
    public static RecordStore recordStore = null;
    public static int recordId = 0;
    public static byte inputIndex = 0;
    public static int gameState = 0;
    /**
     * The frame delay starts at 90 ms. It drops to 15 ms once loading finishes, and requestScreen
     * mode 8 sets it back to 90.
     */
    public static long frameDelay = 90L;
    public static byte[] unitValues = new byte[36];
    public static int unitCount = 0;
    public static boolean needsRepaint;
    public static int scoreValue;
    public static String playerName;
    public static String bestName;
    public static boolean inputActive = false;
    public static int[] scoreTable = new int[5];
    public static SpriteBank menuSprites;
    public static int menuFrame;
    public static Image panelImage;
    public static int panelY;
    public static byte[] resourceData;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int bufferX;
    public static int bufferY;
    public static int lastGameAction = -1;
    public static int lastKeyCode = -1;
    public static Image[] tileImages;
    public static byte[] tileAttributes;
    public static byte tileCount;
    public static int tileIndex;
    public static byte[] mapLayer;
    public static byte[] mapOverlay;
    public static byte[][] mapRows;
    public static byte[][] mapColumns;
    public static byte[] mapFlags;
    public static byte[] mapTriggers;
    public static byte[][] triggerData;
    public static byte[][] eventData;
    public static short mapSize;
    public static byte[][] scriptData;
    public static short[] scriptOffsets;
    public static int mapWidth;
    public static int mapHeight;
    public static byte[] cellTypes;
    public static byte[] cellFlags;
    public static byte[] pathCosts;
    public static byte[] pathMarks;
    public static short[] cellPosX;
    public static short[] cellPosY;
    public static short[] cellLinks;
    public static short[] cellValues;
    public static int cellCount;
    public static int[] teamScores;
    public static int targetCell = -1;
    public static byte targetUnit = -1;
    public static byte selectedUnit = -1;
    public static int turnCount;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static SpriteBank effectSprites;
    public static byte[] effectData;
    public static byte[][] effectFrames;
    public static byte[][] effectPaths;
    public static int[] effectTimers;
    public static int effectCount = 0;
    public static int[] effectPositions;
    public static short[] effectOffsets;
    public static byte effectMode = 0;
    public static short[] queueValues;
    public static byte queueHead;
    public static int queueSize;
    public static byte queueTail;
    public static byte queueMode;
    public static SpriteBank objectSprites;
    public static int objectFrame;
    public static byte[] particleTypes;
    public static short[] particleX;
    public static short[] particleY;
    public static byte[][] particleVelocity;
    public static int[] queueTimes;
    public static int particleCount;
    public static SpriteBank iconSprites;
    public static int iconFrame;
    public static short[] actorX;
    public static short[] actorY;
    public static short[] actorZ;
    public static byte[] actorType;
    public static short[] actorTarget;
    public static byte[] actorState;
    public static byte[] actorDirection;
    public static int[] actorTimer;
    public static byte[] actorFrame;
    public static byte[][] actorPath;
    public static int[] actorFlags;
    public static short[] actorHealth;
    public static byte[] actorTeam;
    public static short[] actorSpeed;
    public static byte[] spawnData;
    public static byte spawnCount;
    public static byte spawnIndex;
    public static byte spawnDelay;
    public static short[] spawnPoints;
    public static byte waveIndex;
    public static int waveTimer;
    public static short[][] actorOrigin;
    public static short[] lastPosition = new short[3];
    public static boolean waveActive;
    public static byte attackType;
    public static byte attackPower;
    public static short[] damageValues;
    public static byte damageIndex;
    public static int hitActor = -1;
    public static int hitX;
    public static int hitY;
    public static int hitTimer;
    public static int loadStep = 0;
    public static Command leftCommand = new Command("", 1, 1);
    public static Command rightCommand = new Command("", 1, 1);
    public static SpriteBank hudSprites;
    public static byte hudMode;
    public static SpriteBank backgroundSprites;
    public static SpriteBank overlaySprites;
    public static byte overlayFrame;
    public static int overlayX;
    public static int overlayY;
    public static Actor player;
    public static Actor opponent;
    public static int playerX;
    public static int playerY;
    public static int playerTarget;
    public static int playerScore;
    public static byte playerLives;
    public static int opponentScore;
    public static short bonusValue;
    public static int bonusTimer;
    public static int layerCount;
    public static int layerOffset;
    public static int overrideLayers;
    public static byte overrideLayerCount;
    public static int shakeTimer;
    public static final byte[] layerOrder;
    public static final byte[] layerIndex;
    public static int viewMode;
    public static byte[] menuItems;
    public static byte menuItemCount;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuOffset;
    public static int[] menuValues;
    public static Actor[][] actorGrid;
    public static int gridX;
    public static int gridY;
    public static int dragStartX;
    public static byte dragDirection;
    public static int dragStartY;
    public static int dragEndX;
    public static int dragEndY;
    public static int dragDistance;
    public static int[] paletteValues;
    public static byte paletteIndex;
    public static int fadeLevel;
    public static int fadeTarget;
    public static byte fadeMode;
    public static long fadeStart;
    public static int soundIndex;
    public static byte[] soundData;
    public static int soundVolume;
    public static int hudCache;
    public static int soundLength;
    public static byte soundState;
    public static int soundPosition;
    public static int soundDelay;
    public static byte currentTrack;
    public static byte trackLoop;
    public static int queuedTrack;
    public static byte lastTrack;
    public static int[] trackLengths;
    public static int trackTimer;
    public String version = "";
    public static int vibraTimer;
    public static boolean paused;
    public static int rightSoftPressed;
    public static int leftSoftPressed;
    public static boolean headerDirty;
    public static int repeatCount;
    public static int keysHeld;
    public static int keysReleased;
    public static int keyFlags;
    public static int keysTyped;
    public static String inputText;
    public static int inputCursor;
    public static StringBuffer textBuffer;
    public static byte[] musicData;
    public static Player[] musicPlayers;
    public static int[] musicDurations;
    public static boolean[] musicLooping;
    public static int activeMusic;
    private static MainController controller;
    public static long musicStartTime;
    public static int[] soundSizes;
    public static byte[][] soundBuffers;
    public static boolean[] achievements;
    public static char lastChar;
    public static String[] strings;
    public static int stringCount;
    public static int textScroll;
    public static int redrawCount;
    public static byte textMode;
    public static byte[] textColors;
    public static byte[] textSpacing;
    public static int[] lineHeights;
    public static int dialogId;
    public static int dialogLine;
    public static int dialogChoice;
    public static short[][] dialogOffsets;
    public static byte[] dialogData;
    public static byte[] dialogFlags;
    public static int tutorialStep;
    public static int[] bonusPoints;
    public static byte[] rankData;
    public static byte rankIndex;
    public static int[] highScores;
    public static int highScoreIndex;
    public static int resultX;
    public static int resultY;
    public static int resultState;
    public static boolean resultShown;
    public static byte popupType;
    public static boolean popupVisible;
    public static int popupTimer;
    public static int popupX;
    public static int popupY;
    public static byte popupFrame;
    public static long popupStart;
    public static byte overlayMode;
    public static byte overlayStep;
    public static byte overlayCounter;
    public static byte[] overlayData;
    public static byte[] overlayMask;
    public static byte[] specialLayers;
    public static int storedLevel;
    public static int storedStage;
    public static int storedScore;
    public static Stack screenStack;
    public static boolean firstRun;
    public static byte[] itemCosts;
    public static byte[] itemIcons;
    public static boolean[] itemUnlocked;
    public static byte[] itemKeys;
    public static boolean shopOpen;
    public static int shopCursor;

    static {
        int[] textIds = {-1, 392, 13, 433, 434, 435, 25, 7, 8};
        playerTarget = -1;
        opponentScore = 0;
        overrideLayers = 0;
        shakeTimer = 0;
        // Drawing order of the layers. Every id must be below 16 to index layerIndex, and each
        // must have its inverse entry set below.
        layerOrder = new byte[]{5, 8, 4, 6, 10, 14};
        // inverse of layerOrder: layer id -> drawing position
        layerIndex = new byte[16];
        layerIndex[5] = 0;
        layerIndex[8] = 1;
        layerIndex[4] = 2;
        layerIndex[6] = 3;
        layerIndex[10] = 4;
        layerIndex[14] = 5;
        viewMode = 32;
        menuCursor = -1;
        menuScroll = 0;
        menuOffset = 0;
        gridX = -1;
        gridY = 0;
        dragStartX = -1;
        dragDirection = -1;
        dragStartY = -1;
        dragEndX = -1;
        paletteValues = new int[]{-10719, -13325, -15833};
        paletteIndex = 0;
        fadeLevel = 0;
        fadeMode = -1;
        fadeStart = -1L;
        soundIndex = -1;
        soundData = null;
        currentTrack = -1;
        trackLoop = 0;
        queuedTrack = -1;
        lastTrack = -1;
        trackLengths = new int[9];
        vibraTimer = 0;
        paused = false;
        rightSoftPressed = 0;
        leftSoftPressed = 0;
        headerDirty = false;
        repeatCount = 0;
        keysHeld = 0;
        keysReleased = 0;
        keyFlags = 0;
        keysTyped = 0;
        inputText = "";
        inputCursor = -1;
        textBuffer = new StringBuffer(512);
        musicData = null;
        musicPlayers = null;
        musicDurations = null;
        musicLooping = null;
        activeMusic = -1;
        musicStartTime = 0L;
        soundSizes = new int[]{126, 127, 141, 292, 210, 210, 1738, 2148, 1452, 269, 1084, 2784};
        soundBuffers = new byte[6][];
        strings = new String[32];
        stringCount = 0;
        textScroll = 0;
        textSpacing = new byte[]{2, 2, 3};
        lineHeights = new int[]{14, 14, 16, -1};
        dialogId = -1;
        dialogLine = -1;
        dialogChoice = -1;
        dialogOffsets = new short[6][];
        tutorialStep = -1;
        bonusPoints = new int[]{50, 200, 100, 100};
        rankIndex = -1;
        highScores = new int[2];
        highScoreIndex = -1;
        resultState = -1;
        popupType = -1;
        popupVisible = false;
        popupTimer = -1;
        popupX = -1;
        popupY = -1;
        overlayMode = 0;
        overlayStep = 0;
        overlayCounter = 0;
        overlayData = null;
        overlayMask = null;
        specialLayers = new byte[]{6, 10, 14};
        storedLevel = -1;
        storedStage = -1;
        storedScore = -1;
        screenStack = new Stack<>();
        firstRun = true;
        itemCosts = new byte[]{20, 17, 23, 27, 29, 30};
        itemIcons = new byte[]{13, 14, 16, 15, 17, 18};
        itemUnlocked = new boolean[]{true, true, true, false, false, false};
        itemKeys = new byte[]{-1, 8, 6, 2, 4, 3};
    }

    private final String getVersion() {
        String key = "MIDlet-Version";
        // The result is cached in the instance. Every failure path below returns the "1.0.0" set
        // just after this, so the manifest is parsed at most once per successful read.
        if (this.version != "") return this.version;
        this.version = "1.0.0";
        InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
        char[] buffer = new char[512];
        int length;
        try {
            length = reader.read(buffer, 0, 512);
            reader.close();
        } catch (IOException ioexception) {
            return this.version;
        }
        if (length <= 0) return this.version;
        String text = new String(buffer, 0, length);
        int index;
        // The key is searched with a newline in front of it, so a MIDlet-Version entry on the very
        // first manifest line is not found and the "1.0.0" fallback is kept. Only the first 512
        // characters are read.
        if ((index = text.indexOf(String.valueOf(new StringBuffer().append("\n").append(key).append(":")))) < 0) return this.version;
        int start;
        // This skips the newline and the colon around the key. For example, a match at index 40
        // with the 14-character key gives start 56.
        if ((start = index + (2 + key.length())) >= length) return this.version;
        int end;
        if ((end = text.indexOf('\n', start)) < 0) end = length - 1;
        for (; start < length && text.charAt(start) == ' '; start++) ;
        char c;
        // This walks back over the line break, carriage return and trailing spaces. The next step
        // turns end into the exclusive bound for substring.
        for (; end > 0 && ((c = text.charAt(end)) == '\n' || c == '\r' || c == ' '); end--) ;
        if (end < length - 1) end++;
        if (start > end) return this.version;
        this.version = text.substring(start, end);
        return this.version;
    }

    public final void hideNotify() {
        paused = true;
        clearKeyState();
        stopTrack();
        keysHeld = 0;
        keysReleased = 0;
        keyFlags = 0;
        pendingScreen = -1;
        flags[9] = false;
        // Stepping loadStep back makes the most recently completed load step run again on resume.
        // It stays at 0 if loading has not started.
        if (loadStep > 0) loadStep--;
        if (gameState == 3) {
            // In gameState 3 this sets screenFlags to 4 | 16 = 20 and queues screen 5 with a full
            // redraw.
            requestScreen(1, 16L);
            return;
        }
        if (gameState == 4) {
            // In gameState 4, flags[17] is raised and any overlay or status message is dropped.
            flags[17] = true;
            overlayMode = 0;
            statusMessage = null;
        }
    }

    public final void showNotify() {
        paused = false;
        keysHeld = 0;
        keysReleased = 0;
        keyFlags = 0;
        // All held-key bits are cleared and both repaint flags are set, so the first frame after
        // resuming redraws everything from a clean input state.
        stateStartTime = 0L;
        needsRepaint = true;
        headerDirty = true;
        lastKeyCode = -1;
        lastGameAction = -1;
        // Each state picks the screen to show on return. State 9 also abandons any text entry in
        // progress.
        if (gameState == 3) {
            pendingScreen = 5;
            return;
        }
        if (gameState == 9) {
            pendingScreen = 8;
            inputActive = false;
            inputIndex = 0;
            return;
        }
        if (gameState == 17) pendingScreen = 8;
    }

    public static final void drawSoftKeys(int keys) {
        // Bit 1 draws the left label at x 1. Bit 2 draws the right label right-aligned to x 127.
        // Both labels are drawn at y 117.
        if ((keys & 1) != 0) {
            drawText(16777215, getText(13), 1, 117, 0);
        }
        if ((keys & 2) != 0) {
            drawText(16777215, getText(392), 127, 117, 4);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // The two soft keys lock each other out. A left press is ignored while the right bit
        // 0x40000 is set, and vice versa. The bits are cleared in hideNotify and showNotify.
        if (command == leftCommand && (keyFlags & 0x40000) == 0) {
            keyFlags |= 0x20000;
            leftSoftPressed = 1;
            return;
        }
        if (command == rightCommand && (keyFlags & 0x20000) == 0) {
            keyFlags |= 0x40000;
            rightSoftPressed = 1;
        }
    }

    /**
     * These sizes fix the capacities: 24 actors, 64 particles, 256 cells, 600 path entries and 32
     * queue entries. Indexes beyond these throw.
     */
    private static final void allocateBuffers() {
        // The map is drawn into this 140x120 off-screen image, which is wider than the 128-pixel
        // header area cleared in renderScene.
        backBuffer = Image.createImage(140, 120);
        backGraphics = backBuffer.getGraphics();
        tileImages = new Image[3];
        tileAttributes = new byte[32];
        cellTypes = new byte[256];
        cellFlags = new byte[256];
        cellPosY = new short[256];
        cellPosX = new short[256];
        cellValues = new short[256];
        cellLinks = new short[256];
        pathCosts = new byte[600];
        pathMarks = new byte[600];
        stageData = new byte[54];
        unitValues = new byte[36];
        textColors = new byte[4];
        particleX = new short[64];
        particleY = new short[64];
        particleTypes = new byte[64];
        particleVelocity = new byte[64][];
        for (int i = 0; i < 64; i++) {
            particleVelocity[i] = new byte[2];
        }
        queueTimes = new int[32];
        queueValues = new short[32];
        actorOrigin = new short[24][];
        for (int i = 0; i < 24; i++) {
            actorOrigin[i] = new short[3];
        }
        damageValues = new short[5];
        actorX = new short[24];
        actorY = new short[24];
        actorZ = new short[24];
        actorType = new byte[24];
        actorState = new byte[24];
        actorDirection = new byte[24];
        actorTimer = new int[24];
        actorFrame = new byte[24];
        actorTarget = new short[24];
        actorPath = new byte[24][];
        actorFlags = new int[24];
        actorHealth = new short[24];
        actorTeam = new byte[24];
        actorSpeed = new short[24];
        spawnData = new byte[32];
        spawnPoints = new short[8];
        pathPoints = new short[40];
        achievements = new boolean[20];
        teamScores = new int[6];
    }

    public static final void drawText(int color, String text, int x, int y, int anchor) {
        // Only these four colours map to a font index. Any other colour keeps the fontColor from
        // the previous call.
        if (color == 16777215) {
            fontColor = 0;
        } else if (color == 16711680) {
            fontColor = 1;
        } else if (color == 16776960) {
            fontColor = 2;
        } else if (color == 9934743) {
            fontColor = 3;
        }
        if ((anchor & 1) != 0) {
            renderTextCentered(x, y, text, true);
            return;
        }
        // For example, a 30-pixel string anchored at x 127 is drawn starting at x 97.
        if ((anchor & 4) != 0) {
            // right-aligned: measure first, then draw shifted left by the width
            renderText(x - renderText(x, y, text, true, false, true), y, text, false, false, true);
            return;
        }
        renderText(x, y, text, false, false, true);
    }

    public static final int getVerticalInput() {
        if (player.state == 0) {
            return 0;
        }
        // keyState values 1 and 2 both count as pressed. Keys 8 and 15 give +1 and keys 2 and 12
        // give -1. When both groups are held, +1 wins. The result is always 0 when player.state is
        // 0.
        if (keyState[8] != 1 && keyState[8] != 2 && keyState[15] != 1 && keyState[15] != 2) {
            if (keyState[2] != 1 && keyState[2] != 2 && keyState[12] != 1 && keyState[12] != 2) {
                return 0;
            }
            return -1;
        }
        return 1;
    }

    public static final void checkKey(int key, int action) {
        // This fires only for state 1. State 2, which getVerticalInput treats as pressed, does not
        // trigger it.
        if (keyState[key] == 1) {
            handleKey((byte) action, key);
        }
    }

    public static final void requestScreen(int mode, long screen) {
        if ((mode & 1) != 0) {
            // The value is cast to byte, so only the low 8 bits of screen survive. For example,
            // screen 16 gives 4 | 16 = 20. Because this block runs before the mode-4 block, a
            // combined call such as mode 5 takes the 0x20 test below from this new value.
            screenFlags = (byte) (int) (4 | screen);
            pendingScreen = 5;
            if (screen == 16) {
                redrawCount = 1;
                needsRepaint = true;
            }
        }
        // Mode bit 8 restores the 90 ms menu frame delay, drops any pending key, and rewinds
        // stateStartTime to the value saved in pauseTime.
        if ((mode & 8) != 0) {
            screenFlags = 1;
            pendingScreen = 3;
            lastKeyCode = -1;
            lastGameAction = -1;
            frameDelay = 90L;
            stateStartTime = pauseTime;
        }
        if (gameState != 5) {
            return;
        }
        // Mode bit 4 applies only in gameState 5. If screenFlags has bit 0x20, it flushes layer 3
        // instead of resuming.
        if ((mode & 4) != 0) {
            if ((screenFlags & 0x20) != 0) {
                flushLayer(3);
                return;
            }
            resumeGame();
        }
    }

    // Loads the game resources one step per call.
    public final void loadNextStep() {
        // While paused, nothing runs and loadStep does not advance. Steps past 11 do nothing, but
        // the counter still increments.
        if (paused) return;
        if (loadStep == 0) {
            gameState = 2;
            menuScreen = 0;
            menuSelection = 0;
            stateStartTime = 0L;
            random = new Random(System.currentTimeMillis());
            resetProgress();
            map("/dt", 19631);
            assignFillColors();
        } else if (loadStep == 1) {
            map("/lw", 25306);
            buildLevelTables();
            // unitTable must be loaded here, before step 11 walks it to build unitOrder.
            unitTable = readByteArrays(14463, 18);
            routeTable = readByteArrays(20710, 11);
        } else if (loadStep == 2) {
            map("/sk", 11120);
            backgroundSprites = new SpriteBank(0, 8);
        } else if (loadStep == 3) {
            // This reads from the /sk data mapped in step 2.
            overlaySprites = new SpriteBank(10783, 1);
        } else if (loadStep == 4) {
            // Each map call replaces resourceData, and the later steps read slices from it at
            // fixed offsets. The /ts slices 0+5234, 5234+5386 and 10620+3215 run to 13835, and the
            // 18 attribute bytes end at exactly 13853. The steps must run in this order.
            map("/ts", 13853);
            tileImages[0] = Image.createImage(resourceData, 0, 5234);
        } else if (loadStep == 5) {
            tileImages[1] = Image.createImage(resourceData, 5234, 5386);
        } else if (loadStep == 6) {
            tileImages[2] = Image.createImage(resourceData, 10620, 3215);
            System.arraycopy(resourceData, 13835, tileAttributes, 0, 18);
        } else if (loadStep == 7) {
            map("/obj", 13900);
            objectSprites = new SpriteBank(0, 31);
        } else if (loadStep == 8) {
            // This reads from the /obj data mapped in step 7, so it only works after that step.
            effectSprites = new SpriteBank(6385, 15);
        } else if (loadStep == 9) {
            iconSprites = new SpriteBank(12618, 5);
        } else if (loadStep == 10) {
            map("/mm", 11704);
            menuBackground = Image.createImage(resourceData, 2, 3381);
            titleImage = Image.createImage(resourceData, 3385, 201);
            logoImage = Image.createImage(resourceData, 3588, 149);
            cursorSprites = new SpriteBank(3860, 1);
            menuSprites = new SpriteBank(6246, 5);
            panelImage = Image.createImage(resourceData, 8889, 353);
            menuImages[0] = Image.createImage(resourceData, 9244, 972);
            menuImages[1] = Image.createImage(resourceData, 10218, 1114);
            softkeyImages[0] = Image.createImage(resourceData, 11334, 123);
            softkeyImages[1] = Image.createImage(resourceData, 11459, 123);
            softkeyImages[2] = Image.createImage(resourceData, 11584, 120);
        } else if (loadStep == 11) {
            unitOrder = new byte[18];
            byte b = 1;
            // Column 2 of each unit row links to the next unit. A negative link restarts the chain
            // at unit 1, so unitOrder always gets 18 entries even if the chain is shorter.
            for (int i = 0; i < 18; i++) {
                if (b < 0) b = 1;
                unitOrder[i] = b;
                b = unitTable[findUnitIndex(b)][2];
            }
            // Once loading is done, the frame delay drops from 90 ms to 15 ms.
            frameDelay = 15L;
            currentState = -1;
            resetMenu(true);
            map();
        }
        loadStep++;
    }

    public static final int getUnitValue(int unit) {
        int offset = findUnitIndex(unit) * 2;
        // This combines two unsigned bytes, high byte first. For example, 0x01 and 0x2C give 300,
        // and the range is 0 to 65535. Each unit owns two consecutive slots in unitValues.
        return (unitValues[offset] & 0xff) << 8 | unitValues[offset + 1] & 0xff;
    }

    public static final void renderScene(boolean withPath, boolean withCursor) {
        // When viewMode is 32768, the transition chain is skipped entirely.
        if (viewMode != 32768) {
            // This advances one transition stage per frame: flags 18, then 15, then 13 give
            // transitions -8, -6 and -7. While flags[10] is set the chain is held, and a pending
            // flags[15] becomes transition -3 instead.
            if (flags[10]) {
                if (flags[15]) {
                    transition = -3;
                    flags[15] = false;
                }
            } else if (flags[18]) {
                transition = -8;
                stateStartTime = 0L;
                flags[15] = true;
                flags[18] = false;
            } else if (flags[15]) {
                transition = -6;
                stateStartTime = 0L;
                flags[15] = false;
                flags[13] = true;
            } else if (flags[13]) {
                transition = -7;
                stateStartTime = 0L;
                flags[13] = false;
            }
        }
        if (headerDirty) {
            // Clearing the 128x24 header also sets hudCache to -2, which forces the HUD to redraw.
            clearRegion(0, 0, 128, 24);
            hudCache = -2;
            headerDirty = false;
        }
        // the map is drawn into the back buffer, everything else onto the screen
        SpriteBank.graphics = backGraphics;
        drawMap(cameraX, cameraY);
        drawTerrain();
        SpriteBank.graphics = screenGraphics;
        if (withPath) {
            drawPath();
            drawMarkers(4, 12);
        }
        // The first `layers` entries of layerOrder are drawn beneath the actors, cursor and
        // effects. The loop below continues from the same i to draw the rest on top. For example,
        // with 2 layers, 5 and 8 go under the actors and 4, 6, 10 and 14 go over them. The count
        // must not exceed 6.
        int layers = layerCount;
        // A nonzero overrideLayers replaces layerCount with overrideLayerCount for this frame.
        if (overrideLayers != 0) {
            layers = overrideLayerCount;
        }
        beginLayers();
        int i;
        for (i = 0; i < layers; i++) {
            drawLayer(layerOrder[i]);
        }
        drawActors();
        if (withCursor) {
            drawCursor();
        }
        drawEffects();
        for (; i < 6; i++) {
            drawLayer(layerOrder[i]);
        }
        drawHud();
        flushLayer(3);
        drawPanel();
        if (overlayMode == 3) {
            drawOverlay();
        } else if (messageTimer > 22 && transition == -1 && viewMode == 32) {
            if (flags[2]) {
                drawText(16711680, getText(158), 64, 12, 1);
            } else {
                clearRegion(0, 12, 128, 10);
            }
        } else if (messageTimer == -1) {
            headerDirty = true;
            messageTimer = 0;
        }
        drawMessages();
        screenGraphics.drawImage(softkeyImages[2], 120, 120, 20);
    }
}
