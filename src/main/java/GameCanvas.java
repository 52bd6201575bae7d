/*
 * Runs the game's frame loop and holds the shared services the rest of the game calls as static
 * methods. These services are key input turned into bit masks, sound playback through MMAPI
 * players, LZMA-packed data files read entry by entry, text pages with word wrapping and paging, a
 * tile map cached in a wrapping offscreen image, a settings record in RMS, and the menu state
 * machine. The constructor starts a thread whose loop repaints about every 71 ms. Each paint
 * derives pressed and released key edges and hands control to GameWorld.updateState, which calls
 * back into the menu, text and map routines here. Nearly all state is static and shared, so layout
 * caches such as the line and page arrays stay valid only until another text call overwrites them.
 * Data files must be opened, read in increasing entry order, then closed, because entries come
 * from one sequential stream.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Single live instance: the canvas is both the Runnable that drives the frame loop and the
 * PlayerListener attached to every Player it creates.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    /**
     * Number of sound slots. loadSoundFile fills slots 0–4 from dd8 and 5–18 from dd9, and
     * playSoundLooped rejects indexes outside 0..18.
     */
    static final int SOUND_COUNT = 19;
    /**
     * Largest chunk skipBytes allocates while discarding bytes; a 12000-byte skip reads 5120,
     * 5120, then 1760.
     */
    static final int SKIP_CHUNK_SIZE = 5120;
    /**
     * 410 = ten single-byte settings plus 20×5 four-byte ints, the exact layout saveOrLoadRecord
     * writes and reads.
     */
    static final int SETTINGS_RECORD_SIZE = 410;

    /**
     * Set by the constructor and registered as listener on each new Player, so end-of-media and
     * error events reach playerUpdate.
     */
    static GameCanvas instance;
    /**
     * Thread running run(); it is started only after the offscreen map buffer exists.
     */
    static Thread gameThread;
    /**
     * Graphics of the paint call in progress; drawing helpers called from the world update and the
     * menu handlers reach this frame's surface through it.
     */
    static Graphics screenGraphics;
    /**
     * World object whose updateState paint calls once per frame.
     */
    static GameWorld gameWorld;
    /**
     * Name of the record store holding the single settings record; it is opened with create
     * enabled, so the first save makes it.
     */
    private static String SETTINGS_STORE_NAME;
    /**
     * Set when a confirmation runs command 55; step 4 of advanceState then goes straight to
     * gameMode 1 and skips loading the menu art.
     */
    static boolean restartPending;
    /**
     * While true, handleInput only waits for a select release and drawMainMenu shows the resume
     * screen instead of the menu.
     */
    static boolean resumePending;
    /**
     * When true, paint returns right after counting the frame, so no input or game update happens.
     */
    static boolean paused;
    /**
     * Set when the canvas comes back after an interruption; screens that draw their background
     * once read it, redraw and clear it.
     */
    static boolean suspended;
    /**
     * When set, leaving the ending screen clears it and saves the settings record.
     */
    static boolean quitRequested;
    static boolean inputLocked;
    /**
     * Key values buffered for the level; the level loader clears them when a level starts.
     */
    static int[] keyBuffer;
    /**
     * Frames per second of run's 71 ms frame loop; timers that count seconds count this many
     * frames per second.
     */
    static final int ticksPerSecond = 14;
    /**
     * Loop condition of run; once it is false the loop ends and the application is destroyed.
     */
    static boolean running;
    /**
     * Top-level mode. handleInput and handleKeyAction branch on it, for example 8 while the map is
     * shown, 7 after a command the menu does not handle, and 5 for the title menus.
     */
    static byte gameMode;
    /**
     * Incremented by every paint, including paused ones.
     */
    static int frameCount;
    /**
     * Start time of the current frame. Code that sets it to 0 makes run's wait see a huge elapsed
     * time, so the next frame starts at once.
     */
    static long lastFrameTime;
    /**
     * Keys use one bit each from keyToMask. keyState is written by the key callbacks, heldKeys is
     * keyState as of the previous paint, and pressedKeys and releasedKeys are the edges paint
     * computes once per frame.
     */
    static int heldKeys;
    static int pressedKeys;
    static int releasedKeys;
    static int keyState;
    /**
     * Releases that arrived before any paint saw the key held; paint clears them after the frame,
     * so a very short tap still counts as one press.
     */
    static int pendingRelease;
    /**
     * Frames left during which key presses are ignored; run counts it down once per frame.
     */
    static int inputDelay;
    /**
     * Master sound switch: when false, playSoundLooped does nothing. It is saved as byte 0 of the
     * record.
     */
    static boolean soundEnabled;
    /**
     * Saved as byte 2; in the menus it gates the blinking marker drawn next to label 75.
     */
    static boolean blinkMarkerOn;
    /**
     * Toggled by command 61 and shown as label 62 or 63; saved as byte 4.
     */
    static boolean hintOn;
    /**
     * 0, 1 or 2. Command 76 steps it cyclically, and the options list shows it as label 77, 78 or
     * 79.
     */
    static int difficulty;
    /**
     * Set to a different value by each of commands 26 to 32 and saved as byte 3.
     */
    static byte languageChoice;
    /**
     * State of the linear congruential generator in nextRandom.
     */
    static int randomSeed;
    /**
     * Upper end of the horizontal slide between the two level lists: menu 2 slides scrollPos down
     * to 0, menu 5 up to this value.
     */
    static int scrollMax;
    /**
     * Current slide offset in pixels, added to the x position of menu rows.
     */
    static int scrollPos;
    /**
     * Signed slide counter. popState sets it to ±4 and drawMainMenu moves it one step toward 0 per
     * frame; multiplied by shiftStep, it offsets the root menu horizontally.
     */
    static int menuShift;
    static int shiftStep;
    /**
     * Menu id used as the root: changeState empties the stack when entering it. It is 12 at start
     * and becomes 1 once the saved first-campaign progress is above 1.
     */
    static byte defaultState;
    /**
     * String index on text page 1 shown as the question of confirmation menu 13.
     */
    static int pendingQuestion;
    /**
     * Command that opened menu 13; command 24 carries it out and 25 returns from it.
     */
    static int pendingCommand;
    static int menuCount;
    /**
     * Current step of advanceState's loading sequence; it goes back to 0 when the sequence ends.
     */
    static int stepCounter;
    /**
     * True until one of commands 26 to 32 runs; while true, that command opens menu 0 instead of
     * the root menu. Saved as byte 1.
     */
    static boolean firstRun;
    /**
     * Bytes inserted into text wherever a %v escape appears.
     */
    static byte[] versionText;
    /**
     * Raw audio bytes per sound slot, filled by loadTrack; an empty slot makes createPlayer return
     * false without a player.
     */
    static byte[][] soundData;
    /**
     * At most one Player exists. stopSound always closes and drops it, so every play call builds
     * a new Player.
     */
    static Player currentPlayer;
    /**
     * Slot of the sound started last, or -1 once stopped or failed.
     */
    static int currentSound;
    /**
     * Slot the current Player was created from, or -1.
     */
    static int loadedSound;
    /**
     * Parallel to audioSignatures: the index detectAudioType finds selects the content type passed
     * to Manager.createPlayer.
     */
    private static String[] mimeTypes;
    private static int[][] audioSignatures;
    /**
     * Eight text pages, each holding zero-terminated strings back to back.
     */
    static byte[][] textPages;
    /**
     * Per page, entry i is the offset just past the terminator of string i, which is also where
     * string i+1 starts.
     */
    static short[][] stringEnds;
    /**
     * Page and string of the cached paged layout. A different pair clears segmentCount and
     * lineCount, so wrapping starts over.
     */
    static int layoutTextPage;
    static int layoutStringIndex;
    /**
     * Index of the font in use within the font array; %f escapes change it while wrapping and
     * drawing.
     */
    static byte currentFont;
    /**
     * Palette chosen by a %p escape during wrapping; it is recorded per page in segmentStyles.
     */
    static byte currentStyle;
    /**
     * Cursor into numericArgs: each %n, and each %i without digits, consumes the next argument.
     */
    static byte argumentIndex;
    /**
     * Line height of the base font, added between lines together with the height of each line's
     * tallest font.
     */
    static int lineSpacing;
    /**
     * Per wrapped line: end offset in the text, pixel width, and index of the tallest font used.
     * nextLineSlot grows these by 30 entries.
     */
    static int[] lineEnds;
    static int[] lineWidths;
    static byte[] lineFonts;
    /**
     * Index of the line being filled. measureLines and wrapText both write from it, so callers
     * reset it or rely on the cache key.
     */
    static int lineCount;
    /**
     * Per page: the text offset where it starts, its first line index, pixel height and widest
     * line, plus the argument cursor, font and palette in force at its start. The entry after the
     * last page is a sentinel holding the text end and one past the last line.
     */
    static int[] segmentOffsets;
    static int[] segmentFirstLines;
    static int[] segmentHeights;
    static int[] segmentWidths;
    /**
     * Widest width layoutText found anywhere in segmentWidths.
     */
    static int maxSegmentWidth;
    static byte[] segmentArgumentIndexes;
    static byte[] segmentFonts;
    static byte[] segmentStyles;
    /**
     * Index of the page being built; wrapText stops once it is past the requested page.
     */
    static byte segmentCount;
    /**
     * Up to ten values substituted into text by %n and %i, consumed in order; setTextArgument writes
     * them.
     */
    static int[] numericArgs;
    /**
     * Digits written by encodeDigits, most significant first.
     */
    static byte[] digitBuffer;
    static final byte[] digits;
    /**
     * Offset table of the open data file. Entry i spans entryOffsets[i] to entryOffsets[i+1], so
     * entryCount offsets describe entryCount-1 entries.
     */
    static int[] entryOffsets;
    static int entryCount;
    /**
     * Index of the entry the stream currently stands at; readEntry only moves forward from it.
     */
    static int entryCursor;
    static DataInputStream dataStream;
    /**
     * Raw packed file contents keyed by resource name. They are kept for the life of the program,
     * so each cached file is read from the archive once.
     */
    private static Hashtable resourceCache;
    /**
     * Range decoder input, its length and read position, plus the 32-bit range and code held in
     * longs so that unsigned comparisons work.
     */
    static byte[] lzmaInput;
    static int lzmaInputLen;
    static long lzmaRange;
    static long lzmaCode;
    static int lzmaInPos;
    /**
     * Decoded output, sized from the header; loadDecodedResource takes it and clears the field.
     */
    static byte[] lzmaOutput;
    /**
     * Adaptive 11-bit bit probabilities shared by all decode helpers, at fixed offsets laid out in
     * decodeLzma.
     */
    static short[] lzmaProbs;
    /**
     * Wrapping cache of map pixels: map pixel (x, y) lives at (x mod width, y mod height).
     */
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    /**
     * Size of the visible map area the cache must cover.
     */
    static int viewWidth;
    static int viewHeight;
    /**
     * Map position last drawn into the cache; -1 forces a full redraw on the next drawMapRegion.
     */
    static int lastViewX;
    static int lastViewY;
    /**
     * Stack of up to eight saved (gameMode, menu id, selected row) triples; stateStackTop is -1
     * when it is empty.
     */
    static byte[] savedModes;
    static byte[] savedSubStates;
    static byte[] savedSelections;
    static byte stateStackTop;
    /**
     * Index into menuDefs of the menu on screen.
     */
    static byte currentMenuId;
    /**
     * Index into menuItems of the highlighted entry; entries start at 2.
     */
    static byte selectedRow;
    /**
     * Row held before the last up or down move; its difference from selectedRow gives the scroll
     * code the direction of movement.
     */
    static byte lastSelectedRow;
    /**
     * Rows hidden above and below the visible window of a scrolled list.
     */
    static int menuScrollTop;
    static int menuScrollBottom;
    /**
     * menuDefs row of the current menu: [0] text page, [1] title string or -1, [2..length-3]
     * entries, then the left and right soft-key commands, with -1 meaning none.
     */
    static byte[] menuItems;
    /**
     * Visible entries and the selectable subset, both counted by setState.
     */
    static byte itemCount;
    static byte selectableCount;
    /**
     * Position marker for menus 1 and 12; drawMainMenu keeps it between 2 and length-2.
     */
    static int menuCursor;
    /**
     * One row per menu id, laid out as described for menuItems.
     */
    static byte[][] menuDefs;

    static {
        String[] countryCodes = {"EN", "DE", "FR", "IT", "SP", "PT", "BR"};
        SETTINGS_STORE_NAME = "ROEUNLOCK";
        restartPending = false;
        resumePending = false;
        running = true;
        blinkMarkerOn = true;
        hintOn = true;
        difficulty = 1;
        // Seeded from the clock so each run differs; the int cast keeps the low 32 bits.
        randomSeed = (int) System.currentTimeMillis();
        scrollMax = 100;
        // Starts at 50, the middle of the 0..100 slide.
        scrollPos = scrollMax >> 1;
        menuShift = 0;
        shiftStep = 11;
        defaultState = 12;
        pendingQuestion = 0;
        pendingCommand = 0;
        menuCount = 14;
        stepCounter = 0;
        firstRun = true;
        soundData = new byte[SOUND_COUNT][];
        // -1 means no sound is playing and none is loaded.
        currentSound = -1;
        loadedSound = -1;
        mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"};
        // File headers: "MThd", "RIFF", "#!AM", "ID3"
        audioSignatures = new int[][]{{77, 84, 104, 100}, {82, 73, 70, 70}, {35, 33, 65, 77}, {73, 68, 51, 3}};
        // Eight text pages; getStringOffset rejects page numbers outside 0..7.
        textPages = new byte[8][];
        stringEnds = new short[8][];
        // Initial capacities only; nextLineSlot and nextSegmentSlot enlarge these arrays as
        // needed.
        lineEnds = new int[30];
        lineWidths = new int[30];
        lineFonts = new byte[30];
        segmentOffsets = new int[10];
        segmentFirstLines = new int[10];
        segmentHeights = new int[10];
        segmentWidths = new int[10];
        maxSegmentWidth = 0;
        segmentArgumentIndexes = new byte[10];
        segmentFonts = new byte[10];
        segmentStyles = new byte[10];
        numericArgs = new int[10];
        digitBuffer = new byte[10];
        digits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        resourceCache = new Hashtable();
        savedModes = new byte[8];
        savedSubStates = new byte[8];
        savedSelections = new byte[8];
        // -1 means an empty stack; pushState increments before it writes.
        stateStackTop = -1;
        // Row 2 is the first entry, so the first direction computed while drawing is zero.
        lastSelectedRow = 2;
        menuDefs = new byte[][]{{1, 17, 25, 24, 34, -1}, {1, 0, 36, 37, 4, 64, 5, 51, 34, -1},
                {1, 38, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35}, {1, -1, 40, 52, 4, 64, 55, 54, 51, 34, 35},
                {1, 33, 35, -1, -1}, {1, 39, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 34, 35},
                {1, 4, 17, 61, 76, 34, 35}, {1, -1, 65, 66, 67, 68, 69, 70, 71, 72, 73, 34, 35}, new byte[0],
                {1, -1, 80, 82, 34, -1}, {1, -1, 81, 82, 34, -1}, {1, 4, 17, 61, 76, 34, 35},
                {1, 0, 36, 4, 64, 5, 51, 34, -1}, {1, -1, 24, 25, 34, 35}};
    }

    /**
     * Builds the world, enters full screen, shows the canvas and starts the frame thread. The
     * offscreen map buffer is created before start, so the first paint finds it.
     */
    GameCanvas() {
        GameCanvas.soundEnabled = true;
        GameCanvas.instance = this;
        GameCanvas.gameWorld = new GameWorld();
        GameCanvas.gameMode = 11;
        System.currentTimeMillis();
        this.enterFullScreen();
        Display.getDisplay(GloftROLE.instance).setCurrent(this);

        GameCanvas.gameThread = new Thread(this);
        // 176×170 view. initCanvasBuffer rounds each side up to whole 24-pixel tiles plus one
        // spare tile, giving a 216×216 image.
        initCanvasBuffer(176, 170);
        GameCanvas.gameThread.start();
    }

    /**
     * Sleeps the calling thread; an interruption only ends the sleep early.
     */
    public static void sleepMs(int delay) {
        try {
            Thread.sleep(delay);
        } catch (Exception ex) {
        }
    }

    private void enterFullScreen() {
        this.setFullScreenMode(true);
    }

    /**
     * Frame loop. It counts inputDelay down, paints synchronously through serviceRepaints, then
     * yields until 71 ms have passed since the frame began, about 14 frames per second. A negative
     * elapsed time, as after the clock moves back, also ends the wait.
     */
    public final void run() {
        while (GameCanvas.running) {
            if (GameCanvas.inputDelay > 0) {
                GameCanvas.inputDelay--;
            }
            // Taken before painting, so paint time counts toward the 71 ms.
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            long elapsed;
            // Wait until the frame has lasted at least 71 ms
            do {
                elapsed = System.currentTimeMillis() - GameCanvas.lastFrameTime;
                Thread.yield();
            } while (elapsed >= 0L && elapsed < 71L);
        }
        GloftROLE.instance.destroyApp(true);
    }

    /**
     * Performs one step of the loading sequence per call and draws the first stepCounter bytes of
     * GameWorld.progressDots as a progress string. Steps 2 and 4 read data files, and step 6 starts the
     * menu music and opens the root menu. Steps that finish the sequence break out of the switch
     * and reset stepCounter to 0; the other steps return and leave it for the next call.
     */
    static void advanceState() {
        GameCanvas.stepCounter++;
        GameWorld.clearScreen();
        // Flag 1 centres the text at x 88; its length grows with the step number, so the progress
        // string lengthens each call.
        GameCanvas.drawTextBytes(GameCanvas.screenGraphics,
                GameWorld.fontSprites[0], GameWorld.progressDots, 0, GameCanvas.stepCounter,
                88, 114, 1, true);

        switch (GameCanvas.stepCounter) {
            case 1: {
                stopSound();
                return;
            }
            case 2: {
                GameWorld.pathFinder = null;
                GameWorld.tearDownLevel(1);
                // Only text pages 4 and 3 are loaded here. Entries must be read in increasing
                // order, so page 4 (entries 4 and 5) comes before page 3 (entries 12 and 13).
                GameCanvas.openDataFile("/t0");

                GameCanvas.setTextPage(4, GameCanvas.readEntry(4), GameCanvas.readEntry(5));
                GameCanvas.setTextPage(3, GameCanvas.readEntry(12), GameCanvas.readEntry(13));
                GameCanvas.closeDataFile();
                return;
            }
            case 3: {
                GameWorld.tearDownLevel(2);
                GameWorld.tearDownLevel(3);
                return;
            }
            case 4: {
                // With restartPending set, the sequence ends here: gameMode 1 is entered, the flag is
                // cleared, and the break resets stepCounter.
                if (GameCanvas.restartPending) {
                    GameCanvas.gameMode = 1;
                    GameCanvas.restartPending = false;
                    break;
                }
                GameCanvas.openDataFile("/dd11");
                // Each sprite set is loaded only once. The readEntry calls stay in the increasing
                // order 0, 2, 3 that the sequential stream needs.
                if (GameWorld.menuSprites[0] == null) {
                    GameWorld.menuSprites[0] = new Sprite();
                    GameWorld.menuSprites[0].load(GameCanvas.readEntry(0), 0);
                    GameWorld.menuSprites[0].buildModuleImages(0, 0, -1, -1);
                    GameWorld.menuSprites[0].sourceData = null;
                }
                if (GameWorld.menuSprites[2] == null) {
                    GameWorld.menuSprites[2] = new Sprite();
                    GameWorld.menuSprites[2].load(GameCanvas.readEntry(2), 0);
                    GameWorld.menuSprites[2].buildModuleImages(0, 0, -1, -1);
                    GameWorld.menuSprites[2].sourceData = null;
                }
                if (GameWorld.menuSprites[3] == null) {
                    GameWorld.menuSprites[3] = new Sprite();
                    GameWorld.menuSprites[3].load(GameCanvas.readEntry(3), 0);
                    GameWorld.menuSprites[3].buildModuleImages(0, 0, -1, -1);
                    GameWorld.menuSprites[3].sourceData = null;
                }
                GameCanvas.closeDataFile();
                return;
            }
            case 5:
                return;

            case 6: {
                // Loops sound 1 fifty times, then opens the default menu in mode 5; the break
                // resets stepCounter.
                GameCanvas.playSoundLooped(1, 50);
                GameCanvas.gameMode = 5;
                GameCanvas.changeState(GameCanvas.defaultState);
                break;
            }
            default: {
                return;
            }
        }

        GameCanvas.stepCounter = 0;
    }

    /**
     * Called by the platform when the canvas leaves the screen; the world stays paused until
     * showNotify.
     */
    protected final void hideNotify() {
        GameWorld.pauseGame();
    }

    protected final void showNotify() {
        GameWorld.resumeGame();
    }

    public static int getCurrentSound() {
        return GameCanvas.currentSound;
    }

    /**
     * Sounds 1, 2 and 3 are the ones playerUpdate keeps when they end.
     */
    private static boolean isMusicSound(int soundSlot) {
        return (soundSlot == 1 || soundSlot == 2 || soundSlot == 3);
    }

    /**
     * A loop count of 1 plays the slot a single time.
     */
    public static void playSoundOnce(int sound) {
        GameCanvas.playSoundLooped(sound, 1);
    }

    /**
     * Stops whatever is playing, builds a fresh Player for the slot and starts it with the given
     * loop count. MMAPI rejects a loop count of 0, so 0 is turned into 1, while -1 would loop
     * forever. Nothing happens if sound is off or the slot is outside 0..18. Any exception resets
     * the sound fields to the stopped state and is logged.
     */
    public static void playSoundLooped(int sound, int times) {
        if (times == 0) {
            ++times;
        }
        if (!GameCanvas.soundEnabled) {
            return;
        }
        if (sound < 0 || sound >= SOUND_COUNT) {
            return;
        }
        // stopSound always sets currentPlayer to null, so the test below is always true and
        // createPlayer runs for every play.
        GameCanvas.stopSound();
        try {
            if (GameCanvas.currentPlayer == null || sound != GameCanvas.loadedSound) {
                createPlayer(sound);
            }
            if (GameCanvas.currentPlayer == null) {
                return;
            }
            // The listener lets playerUpdate hear end-of-media and error events.
            GameCanvas.currentPlayer.addPlayerListener((PlayerListener) GameCanvas.instance);
            GameCanvas.currentPlayer.setLoopCount(times);
            // 300 is Player.PREFETCHED; prefetch is skipped only if the player is already in that
            // state.
            if (GameCanvas.currentPlayer.getState() != 300) {
                GameCanvas.currentPlayer.prefetch();
            }
            GameCanvas.currentPlayer.start();
            // Recorded only after start succeeds, so a failed start leaves the -1 set by the
            // catch.
            GameCanvas.currentSound = sound;
            return;
        } catch (Exception ex) {
            GameCanvas.currentSound = -1;
            GameCanvas.loadedSound = -1;
            GameCanvas.currentPlayer = null;
            ErrorRecorder.recordError(ex, "SND_PlaySound()");
            return;
        }
    }

    /**
     * Stops, rewinds and closes the current player, then forgets it: currentSound, loadedSound and
     * currentPlayer are reset whether the calls succeed or throw. Returns at once if no player
     * exists.
     */
    public static void stopSound() {
        if (GameCanvas.currentPlayer == null) {
            return;
        }
        try {
            // Removing the listener first means no further events from this player reach
            // playerUpdate.
            GameCanvas.currentPlayer.removePlayerListener(GameCanvas.instance);
            // 400 is Player.STARTED. The yield gives the player a turn to reach PREFETCHED (300)
            // before the rewind below.
            if (GameCanvas.currentPlayer.getState() == 400) {
                GameCanvas.currentPlayer.stop();

                if (GameCanvas.currentPlayer.getState() != 300) {
                    Thread.yield();
                }
            }
            if (GameCanvas.currentPlayer.getState() == 300) {
                // Rewinds to the start; the yield afterwards gives the player a turn to settle.
                GameCanvas.currentPlayer.setMediaTime(0L);
                if (GameCanvas.currentPlayer.getState() != 200) {
                    Thread.yield();
                }
            }
            GameCanvas.currentPlayer.close();
        } catch (Exception stopError) {
            GameCanvas.currentSound = -1;
            GameCanvas.loadedSound = -1;
            GameCanvas.currentPlayer = null;
            ErrorRecorder.recordError(stopError, "SND_StopSound()");
        }
        GameCanvas.currentSound = -1;
        GameCanvas.loadedSound = -1;
        GameCanvas.currentPlayer = null;
    }

    /**
     * Compares the first four bytes with each signature and returns the matching index, or -1 when
     * none matches. For example, data beginning with the MIDI header gives 0, which selects
     * audio/midi.
     */
    private static int detectAudioType(byte[] audioArray) {
        int foundType = -1;
        int i = 0;
        while (i < 4) {
            if (audioArray[0] == GameCanvas.audioSignatures[i][0]
                    && audioArray[1] == GameCanvas.audioSignatures[i][1]
                    && audioArray[2] == GameCanvas.audioSignatures[i][2]
                    && audioArray[3] == GameCanvas.audioSignatures[i][3]) {
                foundType = i;
                break;
            } else {
                ++i;
            }
        }

        return foundType;
    }

    /**
     * Creates and realizes a Player for the slot's bytes, with the content type picked by
     * detectAudioType. Returns false, leaving currentPlayer null and loadedSound -1, when the slot
     * is empty or creation fails.
     */
    private static boolean createPlayer(int sound) {
        if (GameCanvas.soundData == null || GameCanvas.soundData[sound] == null) {
            return false;
        }
        String mimeType = GameCanvas.mimeTypes[detectAudioType(GameCanvas.soundData[sound])];
        GameCanvas.currentPlayer = null;

        try {

            GameCanvas.currentPlayer = Manager.createPlayer(new ByteArrayInputStream(GameCanvas.soundData[sound]), mimeType);
            GameCanvas.currentPlayer.realize();
            // 200 is Player.REALIZED; realize returns once that state is reached, so the yield
            // only gives other threads a turn.
            if (GameCanvas.currentPlayer.getState() != 200) {
                Thread.yield();
            }
            GameCanvas.loadedSound = sound;
            return true;
        } catch (Exception ex) {
            GameCanvas.loadedSound = -1;
            GameCanvas.currentPlayer = null;
            return false;
        }
    }

    /**
     * Loads sound slots from one of two packed files: dd8 fills slots 0–4 from its entries 0–4,
     * and dd9 fills slots 5–18 from its entries 0–13.
     */
    static void loadSoundFile(String soundFile) {
        if (soundFile != "dd8" && soundFile != "dd9") {
            return;
        }

        GameCanvas.openDataFile(new StringBuffer().append("/").append(soundFile).toString());

        int start, end;
        if (soundFile == "dd8") {
            start = 0;
            end = 5;
        } else {
            start = 5;
            end = 14;
        }

        // Entries are read in increasing order, as readEntry requires.
        for (int entryLimit = end, i = 0; i < entryLimit; ++i) {
            loadTrack(i + start, i);
        }
        GameCanvas.closeDataFile();
    }

    /**
     * Reads entry index into sound slot soundSlot unless the slot already holds data. If no Player
     * exists, it prepares one, so the first sound loaded is ready to play. Failures leave the slot
     * empty.
     */
    private static void loadTrack(int soundSlot, int index) {

        if (GameCanvas.soundData != null && GameCanvas.soundData[soundSlot] == null) {

            try {
                GameCanvas.soundData[soundSlot] = readEntry(index);
                if (GameCanvas.currentPlayer == null) {
                    createPlayer(soundSlot);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called by the media system. When any sound other than 1, 2 or 3 reaches its end or fails,
     * the player is released with stopSound; the three exempt sounds keep their player.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        try {
            if ((event.equals("endOfMedia") || event.equals("error")) && !isMusicSound(GameCanvas.currentSound)) {
                stopSound();
            }
        } catch (Exception ex) {
            ErrorRecorder.recordError(ex, "playerUpdate()");
        }
    }

    /**
     * Runs one frame: it derives key edges, lets the world update and draw, then applies releases
     * that arrived before their press was seen. Exceptions from the world update are swallowed, so
     * one failing frame does not end the loop.
     */
    public final void paint(Graphics graphics) {
        ++GameCanvas.frameCount;
        if (GameCanvas.paused) {
            return;
        }
        // Edges against the previous frame: a bit set now but not before is pressed; a bit set
        // before but not now is released. Example: heldKeys 0x20 and keyState 0x4 give pressedKeys
        // 0x4 and releasedKeys 0x20.
        GameCanvas.pressedKeys = (~GameCanvas.heldKeys & GameCanvas.keyState);
        GameCanvas.releasedKeys = (GameCanvas.heldKeys & ~GameCanvas.keyState);
        GameCanvas.heldKeys = GameCanvas.keyState;
        // Stored so drawing code called from updateState and the menu handlers can reach this
        // frame's Graphics.
        GameCanvas.screenGraphics = graphics;
        try {
            GameCanvas.gameWorld.updateState();
        } catch (Exception updateError) {

        }
        // Clears keys that were released before any paint saw them held. Such a key stays down for
        // exactly this one frame, and its release edge appears on the next.
        if (GameCanvas.pendingRelease != 0) {
            GameCanvas.keyState &= ~GameCanvas.pendingRelease;
        }
        GameCanvas.pendingRelease = 0;
    }

    /**
     * Writes value little-endian at offset and returns the offset after it; saveOrLoadRecord
     * chains calls with this result.
     */
    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) (value & 0xFF);
        buffer[offset++] = (byte) (value >>> 8 & 0xFF);
        buffer[offset++] = (byte) (value >>> 16 & 0xFF);
        buffer[offset++] = (byte) (value >>> 24 & 0xFF);
        return offset;
    }

    /**
     * Reads a little-endian 16-bit value. Callers mask with 0xFFFF where offsets above 32767 can
     * occur.
     */
    private static short readShort(byte[] buffer, int offset) {
        return (short) ((buffer[offset++] & 0xFF) | (buffer[offset] & 0xFF) << 8);
    }

    /**
     * Reads a little-endian 32-bit value, the inverse of writeInt.
     */
    private static int readInt(byte[] buffer, int offset) {
        return (buffer[offset++] & 0xFF)
                | (buffer[offset++] & 0xFF) << 8
                | (buffer[offset++] & 0xFF) << 16
                | (buffer[offset] & 0xFF) << 24;
    }

    /**
     * Linear congruential step modulo 2^32 through int overflow. It returns the upper 16 bits, so
     * results range over 0..65535; the low bits of such a generator repeat with short periods.
     */
    static int nextRandom() {
        GameCanvas.randomSeed = 1664525 * GameCanvas.randomSeed + 1013904223;
        return GameCanvas.randomSeed >>> 16;
    }

    /**
     * Used to compare how far the view moved with the view size.
     */
    private static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Clears all key state and ignores key events for the given number of frames, so a key still
     * held from the previous screen does not act on the next one.
     */
    static void resetInput(int inputDelay) {
        GameCanvas.inputDelay = inputDelay;
        GameCanvas.heldKeys = 0;
        GameCanvas.pressedKeys = 0;
        GameCanvas.keyState = 0;
        GameCanvas.releasedKeys = 0;
    }

    /**
     * Stores the mask of the key pressed, replacing any other key, so only one key is seen at a
     * time. Ignored while inputDelay counts down.
     */
    protected final void keyPressed(int keyCode) {
        if (GameCanvas.inputDelay > 0) {
            return;
        }
        GameCanvas.keyState = keyToMask(keyCode);
    }

    /**
     * A repeat keeps the key marked down; since edges are computed per frame, a held key still
     * gives only one pressed edge.
     */
    protected final void keyRepeated(int keyCode) {
        if (GameCanvas.inputDelay > 0) {
            return;
        }
        GameCanvas.keyState = keyToMask(keyCode);
    }

    /**
     * If a frame already saw the key held, its bit is cleared now. Otherwise the release is queued
     * in pendingRelease, so paint first reports the key as pressed for one frame. Example: a tap
     * of key 5 between two frames sets keyState to 0x20; the next paint reports pressedKeys 0x20
     * and then clears it.
     */
    protected final void keyReleased(int key) {
        int releasedMask = keyToMask(key);
        if ((GameCanvas.heldKeys & releasedMask) != 0x0) {
            GameCanvas.keyState &= ~releasedMask;
        } else {
            GameCanvas.pendingRelease |= releasedMask;
        }

    }

    /**
     * Maps a key code to one bit: Canvas.KEY_NUM0..KEY_NUM9 (48..57) to bits 0..9, codes -1..-7 to
     * bits 10..16, KEY_STAR to bit 18 and KEY_POUND to bit 19. Bit 17 is never produced. Unknown
     * codes give 0, so pressing such a key clears keyState.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case -1: {
                return 1024;
            }
            case -2: {
                return 2048;
            }
            case -3: {
                return 4096;
            }
            case -4: {
                return 8192;
            }
            case -5: {
                return 16384;
            }
            case -6: {
                return 32768;
            }
            case -7: {
                return 65536;
            }
            case 42: {
                return 262144;
            }
            case 35: {
                return 524288;
            }
        }
        return 0;
    }

    /**
     * Installs a text page. With an offset table, its first little-endian short is the string
     * count, and the following shorts are the offsets just past each string's terminator. Without
     * a table, the offsets are rebuilt by scanning for terminators.
     */
    static void setTextPage(int page, byte[] pageText, byte[] offsetTable) {
        GameCanvas.textPages[page] = pageText;
        if (offsetTable == null) {
            buildStringEnds(page);
            return;
        }
        short count = readShort(offsetTable, 0);
        GameCanvas.stringEnds[page] = new short[count];
        for (int i = 0; i < count; ++i) {
            // (i + 1) << 1 skips the two-byte count, so string i's entry is at byte 2 + 2i.
            GameCanvas.stringEnds[page][i] = readShort(offsetTable, i + 1 << 1);
        }
    }

    /**
     * Drops a page, so getStringOffset returns -1 for its strings until it is loaded again.
     */
    static void clearTextPage(int page) {
        GameCanvas.stringEnds[page] = null;
        GameCanvas.textPages[page] = null;
    }

    // Builds the string index from the zero terminators of a text page
    private static void buildStringEnds(int page) {
        // Example: bytes A, B, 0, C, 0 have zeros at 2 and 4, giving indexes {3, 5}. String 0 is
        // then 2 bytes at offset 0, and string 1 is 1 byte at offset 3.
        int terminatorCount = 0;
        for (int length = GameCanvas.textPages[page].length, i = 0; i < length; ++i) {
            if (GameCanvas.textPages[page][i] == 0) {
                ++terminatorCount;
            }
        }
        GameCanvas.stringEnds[page] = new short[terminatorCount];
        int stringIndex = 0;
        for (int pageLength = GameCanvas.textPages[page].length, j = 0; j < pageLength; ++j) {
            if (GameCanvas.textPages[page][j] == 0) {
                GameCanvas.stringEnds[page][stringIndex++] = (short) (j + 1);
            }
        }
    }

    /**
     * Start offset of a string: 0 for the first, otherwise the index entry before it. Returns -1
     * for a bad page number, an unloaded page or an index out of range.
     */
    private static int getStringOffset(int page, int index) {
        if (page < 0 || page >= 8 || GameCanvas.textPages[page] == null
                || GameCanvas.stringEnds[page] == null || index < 0 || index >= GameCanvas.stringEnds[page].length) {
            return -1;
        }
        return (index == 0) ? 0 : (GameCanvas.stringEnds[page][index - 1] & 0xFFFF);
    }

    /**
     * Length of a string without its terminator: the next start minus this start minus 1. Example:
     * indexes {3, 5}, index 1 and offset 3 give 5 - 3 - 1 = 1.
     */
    private static int getStringLength(int page, int index, int stringOffset) {
        if (page < 0 || page >= 8 || GameCanvas.textPages[page] == null
                || GameCanvas.stringEnds[page] == null || index < 0 || index >= GameCanvas.stringEnds[page].length || stringOffset < 0) {
            return -1;
        }
        return (GameCanvas.stringEnds[page][index] & 0xFFFF) - stringOffset - 1;
    }

    /**
     * Stores one argument for %n and %i substitutions. Indexes 10 and above are ignored, since
     * numericArgs holds ten.
     */
    static void setTextArgument(int index, int value) {
        if (index < 10) {
            GameCanvas.numericArgs[index] = value;
        }
    }

    /**
     * Wraps a string into pages that fit maxWidth×maxHeight without drawing, so callers can read
     * segmentHeights or maxSegmentWidth. Asking again for the same string keeps the cached pages,
     * and wrapping only runs when the requested page is not laid out yet.
     */
    static void layoutText(Sprite[] fontBanks, Sprite sourceSprite, int textPage, int stringIndex, int fontIndex, int maxWidth, int maxHeight, int page) {
        if (textPage != GameCanvas.layoutTextPage || stringIndex != GameCanvas.layoutStringIndex) {
            GameCanvas.segmentCount = 0;
            GameCanvas.lineCount = 0;
        }
        GameCanvas.layoutTextPage = textPage;
        GameCanvas.layoutStringIndex = stringIndex;
        GameCanvas.currentFont = (byte) fontIndex;
        GameCanvas.lineSpacing = fontBanks[fontIndex].getLineHeight();
        GameCanvas.currentStyle = 0;
        GameCanvas.argumentIndex = 0;
        int stringStart = getStringOffset(textPage, stringIndex);
        final int stringLength = getStringLength(textPage, stringIndex, stringStart);
        if (page >= GameCanvas.segmentCount) {
            // A continued layout wraps only the rest of the string and keeps lineCount and
            // segmentCount from the earlier call.
            int start = (GameCanvas.segmentCount == 0) ? stringStart : (GameCanvas.lineEnds[GameCanvas.segmentFirstLines[GameCanvas.segmentCount]] + 1);
            int length = (GameCanvas.segmentCount == 0) ? stringLength : (stringStart + stringLength - start);
            wrapText(fontBanks, sourceSprite, GameCanvas.textPages[textPage], start, length, maxWidth, maxHeight, page);
        }
        GameCanvas.maxSegmentWidth = 0;
        for (int i = 0; i < GameCanvas.segmentCount; ++i) {
            if (GameCanvas.maxSegmentWidth < GameCanvas.segmentWidths[i]) {
                GameCanvas.maxSegmentWidth = GameCanvas.segmentWidths[i];
            }
        }
    }

    /**
     * Draws one page of a string from a text page inside a maxWidth×maxHeight box at (xPos, yPos),
     * with the flags of drawWrappedPage. Returns true when that page is the last one, so callers
     * can stop paging. The layout cache is shared with layoutText, so measuring and then drawing
     * the same string wraps it only once.
     */
    static boolean drawTextBlock(Graphics graphics, Sprite[] fontList, Sprite source, int textPage, int stringIndex, int fontIndex, int xPos, int yPos, int maxWidth, int maxHeight, int page, int flags) {
        if (textPage != GameCanvas.layoutTextPage || stringIndex != GameCanvas.layoutStringIndex) {
            GameCanvas.segmentCount = 0;
            GameCanvas.lineCount = 0;
        }
        GameCanvas.layoutTextPage = textPage;
        GameCanvas.layoutStringIndex = stringIndex;
        GameCanvas.currentFont = (byte) fontIndex;
        GameCanvas.lineSpacing = fontList[fontIndex].getLineHeight();
        GameCanvas.currentStyle = 0;
        GameCanvas.argumentIndex = 0;
        int stringStart = getStringOffset(textPage, stringIndex);
        int stringLength = getStringLength(textPage, stringIndex, stringStart);
        return drawWrappedPage(graphics, fontList, source, GameCanvas.textPages[textPage], stringStart, stringLength, xPos, yPos, maxWidth, maxHeight, page, flags);
    }

    /**
     * Wraps the text up to the requested page if needed, then draws that page's lines. Flag 0x1
     * centres each line, 0x8 right-aligns lines to the right edge of the page block centred in the
     * box, and 0x2 centres the page vertically. Font, palette and argument cursor are set to their
     * values at the page start, so %n arguments and font changes from earlier pages carry over.
     */
    private static boolean drawWrappedPage(Graphics graphics, Sprite[] fontBanks, Sprite sourceSprite, final byte[] buffer, int offset, int length, int xPos, int yPos, int maxWidth, int maxHeight, int page, int flags) {
        int savedX = xPos;
        if (page >= GameCanvas.segmentCount) {
            int start = (GameCanvas.segmentCount == 0) ? offset : (GameCanvas.lineEnds[GameCanvas.segmentFirstLines[GameCanvas.segmentCount]] + 1);
            int len = (GameCanvas.segmentCount == 0) ? length : (offset + length - start);
            wrapText(fontBanks, sourceSprite, buffer, start, len, maxWidth, maxHeight, page);
        }
        // Example: maxWidth 156 and a page width of 100 give metricPad 28; with flag 0x8, a
        // 60-pixel line then starts at xPos + 156 - 28 - 60 = xPos + 68.
        int metricPad = (maxWidth - GameCanvas.segmentWidths[page]) >> 1;
        if ((flags & 0x2) != 0x0) {
            yPos += ((maxHeight - GameCanvas.segmentHeights[page]) >> 1);
        }
        byte savedArgumentIndex = GameCanvas.argumentIndex;
        GameCanvas.argumentIndex = GameCanvas.segmentArgumentIndexes[page];
        byte savedFontIndex = GameCanvas.currentFont;
        GameCanvas.currentFont = GameCanvas.segmentFonts[page];
        fontBanks[GameCanvas.currentFont].setPalette(GameCanvas.segmentStyles[page]);
        // The first line of the next page, or the sentinel after the last page, bounds this page.
        final int segEnd = GameCanvas.segmentFirstLines[page + 1];
        for (int line = GameCanvas.segmentFirstLines[page]; line < segEnd; ++line) {
            if ((flags & 0x8) != 0x0) {
                xPos = savedX + maxWidth - metricPad - GameCanvas.lineWidths[line];
            } else if ((flags & 0x1) != 0x0) {
                xPos = savedX + ((maxWidth - GameCanvas.lineWidths[line]) >> 1);
            }
            // Each line starts one past the previous line's end, skipping the space or newline
            // that ended it.
            int lineStart = (line == 0) ? offset : (GameCanvas.lineEnds[line - 1] + 1);
            // The y offset aligns fonts of different heights: a line whose tallest font is taller
            // than the page's starting font moves down by the difference.
            drawGlyphs(graphics, fontBanks, sourceSprite, buffer, lineStart, GameCanvas.lineEnds[line] - lineStart, xPos, yPos + ((fontBanks[GameCanvas.lineFonts[line]].moduleHeights[0] & 0xFF) - (fontBanks[GameCanvas.currentFont].moduleHeights[0] & 0xFF)));
            // No spacing is added after the last line, so the drawn height matches segmentHeights.
            if (line < segEnd - 1) {
                yPos += (GameCanvas.lineSpacing + (fontBanks[GameCanvas.lineFonts[line]].moduleHeights[0] & 0xFF));
            }
        }
        GameCanvas.argumentIndex = savedArgumentIndex;
        GameCanvas.currentFont = savedFontIndex;
        // segmentOffsets[page + 1] equals the text end only for the sentinel after the last page.
        return GameCanvas.segmentOffsets[page + 1] == offset + length;
    }

    // Splits text into lines of at most maxWidth and pages of at most maxHeight
    private static void wrapText(Sprite[] fontBanks, Sprite sourceSprite, final byte[] buffer, int offset, int length, int maxWidth, int maxHeight, int page) {
        final int endIndex = offset + length;
        int breakIndex = 0;
        int widthAtBreak = 0;
        byte fontAtBreak = 0;
        byte argAtBreak = 0;
        // Font, palette and argument cursor at the start of the current line; they are copied into
        // the page record if this line opens a new page.
        byte lineStartFont = GameCanvas.currentFont;
        byte lineStartStyle = GameCanvas.currentStyle;
        byte lineStartArg = GameCanvas.argumentIndex;
        boolean newline = false;
        boolean onFirstLine = false;

        if (GameCanvas.lineCount == 0) {
            GameCanvas.lineWidths[0] = 0;
            GameCanvas.segmentOffsets[0] = 0;
            GameCanvas.segmentFirstLines[0] = 0;
            GameCanvas.segmentFonts[0] = lineStartFont;
            GameCanvas.segmentArgumentIndexes[0] = 0;
            GameCanvas.lineFonts[0] = lineStartFont;
            GameCanvas.segmentStyles[0] = lineStartStyle;
            onFirstLine = true;
        }
        for (int textPos = offset; textPos < endIndex; ++textPos) {
            int textByte = buffer[textPos] & 0xFF;

            // Bytes above space are glyphs or escapes; '%' (37) starts an escape whose letter
            // follows it.
            if (textByte > 32) {
                boolean plainGlyph = true;
                if (textByte == 37) {
                    plainGlyph = false;
                    textByte = buffer[++textPos] & 0xFF;
                    // %n inserts the next numeric argument in decimal; its width is the sum of its
                    // digit glyphs.
                    if (textByte == 110) {
                        int count = encodeDigits(GameCanvas.numericArgs[GameCanvas.argumentIndex], 10, -1);
                        for (int digitPos = 0; digitPos < count; ++digitPos) {
                            Sprite font = fontBanks[GameCanvas.currentFont];
                            int glyphIndex = Sprite.charTable[GameCanvas.digitBuffer[digitPos]] & 0xFF;
                            int glyphFrame = font.frameTable[glyphIndex << 2] & 0xFF;
                            GameCanvas.lineWidths[GameCanvas.lineCount] += (font.moduleWidths[glyphFrame] & 0xFF)
                                    - font.frameTable[(glyphIndex << 2) + 1]
                                    + font.frameTable[1];
                        }
                        ++GameCanvas.argumentIndex;
                    } else if (textByte == 118) {
                        int count = GameCanvas.versionText.length;
                        for (int versionPos = 0; versionPos < count; ++versionPos) {
                            Sprite font = fontBanks[GameCanvas.currentFont];
                            int glyphIndex = Sprite.charTable[GameCanvas.versionText[versionPos]] & 0xFF;
                            int glyphFrame = font.frameTable[glyphIndex << 2] & 0xFF;
                            GameCanvas.lineWidths[GameCanvas.lineCount] += (font.moduleWidths[glyphFrame] & 0xFF)
                                    - font.frameTable[(glyphIndex << 2) + 1]
                                    + font.frameTable[1];
                        }
                    } else if (textByte == 105) {
                        int number;
                        if (textPos + 1 < endIndex && buffer[textPos + 1] != 10 && buffer[textPos + 1] != 32) {
                            int value = buffer[++textPos];
                            while (true) {
                                // Digits are accumulated one at a time. For "12", value starts at
                                // '1' (49) and number becomes 1; value then becomes 10 + '2' (60)
                                // and number becomes 12.
                                number = value - 48;
                                if (textPos + 1 >= endIndex || buffer[textPos + 1] == 10 || buffer[textPos + 1] == 32) {
                                    break;
                                }
                                value = number * 10 + buffer[++textPos];
                            }
                        } else {
                            number = GameCanvas.numericArgs[GameCanvas.argumentIndex];
                            ++GameCanvas.argumentIndex;
                        }
                        if (sourceSprite != null && number < sourceSprite.frameModuleCounts.length) {
                            GameCanvas.lineWidths[GameCanvas.lineCount] += sourceSprite.getWidth(number) + fontBanks[GameCanvas.currentFont].frameTable[1];
                        }
                    } else if (textByte == 102) {
                        int value = buffer[++textPos];
                        int number;
                        while (true) {
                            number = value - 48;
                            if (textPos + 1 >= endIndex || buffer[textPos + 1] == 10 || buffer[textPos + 1] == 32) {
                                break;
                            }
                            value = number * 10 + buffer[++textPos];
                        }
                        if (number < fontBanks.length) {
                            if (fontBanks[number].moduleHeights[0] > fontBanks[GameCanvas.lineFonts[GameCanvas.lineCount]].moduleHeights[0]) {
                                GameCanvas.lineFonts[GameCanvas.lineCount] = (byte) number;
                            }
                            GameCanvas.currentFont = (byte) number;
                            GameCanvas.currentStyle = 0;
                        }
                        // Steps onto the space that ends the number and records that position as
                        // the last break point.
                        ++textPos;
                        breakIndex = textPos;
                        widthAtBreak = GameCanvas.lineWidths[GameCanvas.lineCount];
                        fontAtBreak = GameCanvas.lineFonts[GameCanvas.lineCount];
                        argAtBreak = GameCanvas.argumentIndex;
                    } else if (textByte == 112) {
                        int value = buffer[++textPos];
                        int number;
                        while (true) {
                            number = value - 48;
                            if (textPos + 1 >= endIndex || buffer[textPos + 1] == 10 || buffer[textPos + 1] == 32) {
                                break;
                            }
                            value = number * 10 + buffer[++textPos];
                        }
                        if (number < fontBanks[GameCanvas.currentFont].paletteCount) {
                            GameCanvas.currentStyle = (byte) number;
                        }
                        ++textPos;
                    } else if (textByte == 37) {
                        plainGlyph = true;
                    }
                }
                if (plainGlyph) {
                    Sprite font = fontBanks[GameCanvas.currentFont];
                    int charGlyph = Sprite.charTable[textByte == 94 ? 169 : textByte] & 0xFF;
                    int frame = font.frameTable[charGlyph << 2] & 0xFF;
                    GameCanvas.lineWidths[GameCanvas.lineCount] += (font.moduleWidths[frame] & 0xFF) - font.frameTable[(charGlyph << 2) + 1] + font.frameTable[1];
                }
                // Line too wide: go back to the last space
                if (GameCanvas.lineWidths[GameCanvas.lineCount] > maxWidth && breakIndex > 0) {
                    // Width, tallest font and argument cursor go back to their values at the
                    // space, and scanning resumes after it, so the overflowing word is measured
                    // again on the next line.
                    GameCanvas.lineEnds[GameCanvas.lineCount] = breakIndex;
                    GameCanvas.lineWidths[GameCanvas.lineCount] = widthAtBreak;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = fontAtBreak;
                    GameCanvas.argumentIndex = argAtBreak;
                    textPos = breakIndex;
                    newline = true;
                }
            } else if (textByte == 32) {
                // Space: remembered as a break point, with the state captured before its own width
                // is added.
                breakIndex = textPos;
                widthAtBreak = GameCanvas.lineWidths[GameCanvas.lineCount];
                fontAtBreak = GameCanvas.lineFonts[GameCanvas.lineCount];
                argAtBreak = GameCanvas.argumentIndex;
                GameCanvas.lineWidths[GameCanvas.lineCount] += (fontBanks[GameCanvas.currentFont].moduleWidths[0] & 0xFF) + fontBanks[GameCanvas.currentFont].frameTable[1];
            } else if (textByte == 10) {
                // A newline ends the line at its own index, which the next line's start skips.
                GameCanvas.lineEnds[GameCanvas.lineCount] = textPos;
                newline = true;
            }
            // The last byte always ends the final line at the text end.
            if (textPos == endIndex - 1) {
                GameCanvas.lineEnds[GameCanvas.lineCount] = endIndex;
                newline = true;
            }
            if (newline) {
                // Removes the gap added after the line's last glyph.
                GameCanvas.lineWidths[GameCanvas.lineCount] -= fontBanks[GameCanvas.currentFont].frameTable[1];
                if (onFirstLine) {
                    // The first line of a page sets the page height to its own height alone.
                    GameCanvas.segmentHeights[GameCanvas.segmentCount] = (fontBanks[GameCanvas.lineFonts[GameCanvas.lineCount]].moduleHeights[0] & 0xFF);
                    GameCanvas.segmentWidths[GameCanvas.segmentCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    onFirstLine = false;
                } else {
                    // Later lines add the line spacing and their own font height. Example: spacing
                    // 2, height 10 and a 30-pixel limit give 10, 22, then 34, so the third line
                    // opens page 1.
                    final int lineStep = GameCanvas.lineSpacing
                            + (fontBanks[GameCanvas.lineFonts[GameCanvas.lineCount]].moduleHeights[0] & 0xFF);
                    GameCanvas.segmentHeights[GameCanvas.segmentCount] += lineStep;
                    if (GameCanvas.segmentHeights[GameCanvas.segmentCount] > maxHeight) {
                        GameCanvas.segmentHeights[GameCanvas.segmentCount] -= lineStep;
                        // The overflowing line becomes the first line of a new page. The page
                        // records where that line starts and the font, palette and argument cursor
                        // in force when it began.
                        nextSegmentSlot();
                        GameCanvas.segmentOffsets[GameCanvas.segmentCount] = GameCanvas.lineEnds[GameCanvas.lineCount - 1] + 1;
                        GameCanvas.segmentFirstLines[GameCanvas.segmentCount] = GameCanvas.lineCount;
                        GameCanvas.segmentHeights[GameCanvas.segmentCount] = (fontBanks[GameCanvas.lineFonts[GameCanvas.lineCount]].moduleHeights[0] & 0xFF);
                        GameCanvas.segmentWidths[GameCanvas.segmentCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                        GameCanvas.segmentArgumentIndexes[GameCanvas.segmentCount] = lineStartArg;
                        GameCanvas.segmentFonts[GameCanvas.segmentCount] = lineStartFont;
                        GameCanvas.segmentStyles[GameCanvas.segmentCount] = lineStartStyle;
                    } else if (GameCanvas.lineWidths[GameCanvas.lineCount] > GameCanvas.segmentWidths[GameCanvas.segmentCount]) {
                        GameCanvas.segmentWidths[GameCanvas.segmentCount] = GameCanvas.lineWidths[GameCanvas.lineCount];
                    }
                }
                // A new line slot is opened unless this byte was the last one.
                if (textPos < endIndex - 1) {
                    nextLineSlot();
                    GameCanvas.lineWidths[GameCanvas.lineCount] = 0;
                    GameCanvas.lineFonts[GameCanvas.lineCount] = GameCanvas.currentFont;
                    breakIndex = 0;
                }
                // Stops once the requested page is complete; everything needed to continue stays
                // in the static arrays.
                if (page < GameCanvas.segmentCount) {
                    return;
                }
                lineStartFont = GameCanvas.currentFont;
                lineStartStyle = GameCanvas.currentStyle;
                lineStartArg = GameCanvas.argumentIndex;
                newline = false;
            }
        }
        // Closes the layout with a sentinel page entry holding the text end and one past the last
        // line. drawWrappedPage uses it as its loop bound and in its last-page test.
        nextSegmentSlot();
        GameCanvas.segmentOffsets[GameCanvas.segmentCount] = endIndex;
        GameCanvas.segmentFirstLines[GameCanvas.segmentCount] = GameCanvas.lineCount + 1;
    }

    /**
     * Draws text with the same escape rules wrapText measured, so drawn positions match the
     * layout. y is lifted by the font's frameTable[2] before drawing. A %f switch moves y by the
     * difference of the two font heights, so glyphs stay on one baseline.
     */
    private static void drawGlyphs(Graphics graphics, Sprite[] fontList, Sprite sourceSprite, final byte[] buffer, int offset, int length, int xPos, int yPos) {
        int glyphX = xPos;
        int glyphY = yPos - fontList[GameCanvas.currentFont].frameTable[2];

        final int endIndex = offset + length;
        for (int i = offset; i < endIndex; ++i) {
            int adv;
            int charCode = buffer[i] & 0xFF;
            if (charCode > 32) {
                if (charCode == 37) {
                    charCode = buffer[++i] & 0xFF;
                    if (charCode == 110) {
                        int count = encodeDigits(GameCanvas.numericArgs[GameCanvas.argumentIndex], 10, -1);
                        for (int j = 0; j < count; ++j) {
                            Sprite font = fontList[GameCanvas.currentFont];
                            final int digitGlyph = Sprite.charTable[GameCanvas.digitBuffer[j]] & 0xFF;
                            final int digitModule = font.frameTable[digitGlyph << 2] & 0xFF;
                            font.drawGlyph(graphics, 0, digitGlyph, glyphX, glyphY, 0, 0, 0);
                            glyphX += (font.moduleWidths[digitModule] & 0xFF) - font.frameTable[(digitGlyph << 2) + 1] + font.frameTable[1];
                        }

                        ++GameCanvas.argumentIndex;
                        continue;
                    }
                    if (charCode == 118) {
                        int count = GameCanvas.versionText.length;
                        for (int j = 0; j < count; ++j) {
                            Sprite font = fontList[GameCanvas.currentFont];
                            final int versionGlyph = Sprite.charTable[GameCanvas.versionText[j]] & 0xFF;
                            final int versionModule = font.frameTable[versionGlyph << 2] & 0xFF;
                            font.drawGlyph(graphics, 0, versionGlyph, glyphX, glyphY, 0, 0, 0);
                            glyphX += (font.moduleWidths[versionModule] & 0xFF) - font.frameTable[(versionGlyph << 2) + 1] + font.frameTable[1];
                        }
                        continue;
                    }

                    if (charCode == 105) {
                        int number;
                        if (i + 1 < endIndex && buffer[i + 1] != 10 && buffer[i + 1] != 32) {
                            int value = buffer[++i];
                            while (true) {
                                number = value - 48;
                                if (i + 1 >= endIndex || buffer[i + 1] == 10 || buffer[i + 1] == 32) {
                                    break;
                                }
                                value = number * 10 + buffer[++i];
                            }
                        } else {
                            number = GameCanvas.numericArgs[GameCanvas.argumentIndex];
                            ++GameCanvas.argumentIndex;
                        }
                        if (sourceSprite == null || number >= sourceSprite.frameModuleCounts.length) {
                            continue;
                        }
                        sourceSprite.drawFrame(graphics, number, glyphX, glyphY, 0, 0, 0);
                        adv = sourceSprite.getWidth(number);
                    } else {
                        if (charCode == 102) {
                            int value = buffer[++i];
                            int number;
                            while (true) {
                                number = value - 48;
                                if (i + 1 >= endIndex || buffer[i + 1] == 10 || buffer[i + 1] == 32) {
                                    break;
                                }
                                value = number * 10 + buffer[++i];
                            }
                            if (number < fontList.length) {
                                glyphY += ((fontList[GameCanvas.currentFont].moduleHeights[0] & 0xFF)
                                        - (fontList[number].moduleHeights[0] & 0xFF));
                                GameCanvas.currentFont = (byte) number;
                                fontList[number].setPalette(0);
                            }
                            ++i;
                            continue;
                        }

                        if (charCode == 112) {
                            int value = buffer[++i];
                            int number;
                            while (true) {
                                number = value - 48;
                                if (i + 1 >= endIndex || buffer[i + 1] == 10 || buffer[i + 1] == 32) {
                                    break;
                                }
                                value = number * 10 + buffer[++i];
                            }
                            if (number < fontList[GameCanvas.currentFont].paletteCount) {
                                fontList[GameCanvas.currentFont].setPalette(number);
                            }
                            ++i;
                            continue;
                        }
                        // Any other escape letter draws nothing and adds no width.
                        if (charCode != 37) {
                            continue;
                        }
                        Sprite font = fontList[GameCanvas.currentFont];
                        final int percentGlyph = Sprite.charTable[charCode] & 0xFF;
                        final int glyphFrame = font.frameTable[percentGlyph << 2] & 0xFF;
                        font.drawGlyph(graphics, 0, percentGlyph, glyphX, glyphY, 0, 0, 0);
                        adv = (font.moduleWidths[glyphFrame] & 0xFF) - font.frameTable[(percentGlyph << 2) + 1];
                    }
                } else {
                    Sprite font = fontList[GameCanvas.currentFont];
                    int mappedGlyph;
                    // '^' is drawn with glyph table entry 169
                    if (charCode == 94) {
                        mappedGlyph = (Sprite.charTable[169] & 0xFF);
                    } else {
                        mappedGlyph = (Sprite.charTable[charCode] & 0xFF);
                    }
                    charCode = mappedGlyph;
                    final int glyphModule = font.frameTable[charCode << 2] & 0xFF;
                    font.drawGlyph(graphics, 0, charCode, glyphX, glyphY, 0, 0, 0);
                    adv = (font.moduleWidths[glyphModule] & 0xFF) - font.frameTable[(charCode << 2) + 1];
                }
            } else {
                // Control bytes other than space and newline are skipped without width; space and
                // newline advance by moduleWidths[0].
                if (charCode != 32 && charCode != 10) {
                    continue;
                }
                adv = (fontList[GameCanvas.currentFont].moduleWidths[0] & 0xFF);
            }
            // Every drawn item also adds the gap frameTable[1], matching the widths wrapText
            // computed.
            glyphX += (adv + fontList[GameCanvas.currentFont].frameTable[1]);
        }
    }

    /**
     * Moves to the next line slot. When lineCount reaches the array length, the three per-line
     * arrays grow by 30 entries with their contents copied.
     */
    private static void nextLineSlot() {
        ++GameCanvas.lineCount;
        int length = GameCanvas.lineEnds.length;
        if (GameCanvas.lineCount >= length) {
            int[][] grownInts = new int[2][length + 30];
            byte[] grownFonts = new byte[length + 30];
            for (int i = 0; i < length; ++i) {
                grownInts[0][i] = GameCanvas.lineEnds[i];
                grownInts[1][i] = GameCanvas.lineWidths[i];
                grownFonts[i] = GameCanvas.lineFonts[i];
            }
            GameCanvas.lineEnds = null;
            GameCanvas.lineWidths = null;
            GameCanvas.lineFonts = null;
            GameCanvas.lineEnds = grownInts[0];
            GameCanvas.lineWidths = grownInts[1];
            GameCanvas.lineFonts = grownFonts;
        }
    }

    /**
     * Moves to the next page slot. All seven per-page arrays grow by 10 together, so their indexes
     * stay aligned.
     */
    private static void nextSegmentSlot() {
        ++GameCanvas.segmentCount;
        int length = GameCanvas.segmentOffsets.length;
        if (GameCanvas.segmentCount >= length) {
            int[][] grownInts = new int[4][length + 10];
            byte[][] grownBytes = new byte[3][length + 10];
            for (int i = 0; i < length; ++i) {
                grownInts[0][i] = GameCanvas.segmentOffsets[i];
                grownInts[1][i] = GameCanvas.segmentFirstLines[i];
                grownInts[2][i] = GameCanvas.segmentHeights[i];
                grownInts[3][i] = GameCanvas.segmentWidths[i];
                grownBytes[0][i] = GameCanvas.segmentArgumentIndexes[i];
                grownBytes[1][i] = GameCanvas.segmentFonts[i];
                grownBytes[2][i] = GameCanvas.segmentStyles[i];
            }
            GameCanvas.segmentOffsets = null;
            GameCanvas.segmentFirstLines = null;
            GameCanvas.segmentHeights = null;
            GameCanvas.segmentWidths = null;
            GameCanvas.segmentArgumentIndexes = null;
            GameCanvas.segmentFonts = null;
            GameCanvas.segmentStyles = null;
            GameCanvas.segmentOffsets = grownInts[0];
            GameCanvas.segmentFirstLines = grownInts[1];
            GameCanvas.segmentHeights = grownInts[2];
            GameCanvas.segmentWidths = grownInts[3];
            GameCanvas.segmentArgumentIndexes = grownBytes[0];
            GameCanvas.segmentFonts = grownBytes[1];
            GameCanvas.segmentStyles = grownBytes[2];
        }
    }

    /**
     * Draws or measures a string as a single block, breaking only at newlines, and returns its
     * height below the first line. Setting layoutTextPage to -1 invalidates the paged layout, because
     * measureLines reuses lineWidths and lineCount.
     */
    static int drawTextAt(Graphics graphics, Sprite fontSprite, int textPage, int stringIndex, int xPos, int yPos, int anchorFlags, boolean draw) {
        int stringStart = getStringOffset(textPage, stringIndex);
        int stringLength = getStringLength(textPage, stringIndex, stringStart);
        GameCanvas.lineCount = 0;
        GameCanvas.argumentIndex = 0;
        GameCanvas.layoutTextPage = -1;
        return drawTextBytes(graphics, fontSprite, GameCanvas.textPages[textPage], stringStart, stringLength, xPos, yPos, anchorFlags, draw);
    }

    // Draws (or only measures) a text and returns the height of the lines below the first
    public static int drawTextBytes(Graphics graphics, Sprite fontSprite, final byte[] buffer, int offset, int length, int xPos, int yPos, int anchorFlags, boolean draw) {

        int glyphX = xPos;
        int firstLineY = yPos - fontSprite.frameTable[2];
        if ((anchorFlags & 0x2B) != 0x0) {
            GameCanvas.lineCount = 0;
            GameCanvas.layoutTextPage = -1;
            measureLines(fontSprite, buffer, offset, length);
            if ((anchorFlags & 0x8) != 0x0) {
                glyphX -= GameCanvas.lineWidths[0];
            } else if ((anchorFlags & 0x1) != 0x0) {
                glyphX -= (GameCanvas.lineWidths[0] >> 1);
            }
            if ((anchorFlags & 0x20) != 0x0) {
                firstLineY -= Sprite.textHeight;
            } else if ((anchorFlags & 0x2) != 0x0) {
                firstLineY -= (Sprite.textHeight >> 1);
            }
        }
        int lineIdx = 1;
        int lineY = firstLineY;
        int endIndex = offset + length;
        for (int i = offset; i < endIndex; ++i) {
            int ch;
            int adv;
            if ((ch = (buffer[i] & 0xFF)) > 32) {
                if (ch == 37) {
                    // Only %v is expanded here; any other escape letter is used directly as a
                    // glyph index.
                    if ((ch = (buffer[++i] & 0xFF)) == 118) {
                        int versionLength = GameCanvas.versionText.length;
                        for (int j = 0; j < versionLength; ++j) {
                            int glyphIndex = Sprite.charTable[GameCanvas.versionText[j]] & 0xFF;
                            int glyphFrame = fontSprite.frameTable[glyphIndex << 2] & 0xFF;
                            // With draw false only the pen position moves, which callers use to
                            // get the height without drawing.
                            if (draw && glyphIndex >= 0) {
                                fontSprite.drawGlyph(graphics, 0, glyphIndex, glyphX, lineY, 0, 0, 0);
                            }

                            glyphX += (fontSprite.moduleWidths[glyphFrame] & 0xFF) - fontSprite.frameTable[(glyphIndex << 2) + 1] + fontSprite.frameTable[1];

                        }

                        continue;
                    }
                } else {
                    ch = (Sprite.charTable[ch] & 0xFF);
                }
                int charFrame = (fontSprite.frameTable[ch << 2] & 0xFF);
                if (draw && ch >= 0) {
                    fontSprite.drawGlyph(graphics, 0, ch, glyphX, lineY, 0, 0, 0);
                }
                adv = (fontSprite.moduleWidths[charFrame] & 0xFF) - fontSprite.frameTable[(ch << 2) + 1];
            } else {
                if (ch != 32) {
                    if (ch == 10) {
                        glyphX = xPos;
                        if ((anchorFlags & 0x8) != 0x0) {
                            glyphX -= GameCanvas.lineWidths[lineIdx];
                        } else if ((anchorFlags & 0x1) != 0x0) {
                            glyphX -= (GameCanvas.lineWidths[lineIdx] >> 1);
                        }
                        ++lineIdx;
                        lineY += (fontSprite.getLineHeight() + (fontSprite.moduleHeights[0] & 0xFF));
                    }
                    continue;
                }
                adv = (fontSprite.moduleWidths[0] & 0xFF);
            }
            glyphX += (adv + fontSprite.frameTable[1]);
        }
        return lineY - firstLineY;
    }

    /**
     * Writes lineWidths from lineCount onward, one entry per newline-separated line, and leaves
     * the total height in Sprite.textHeight. Escapes are not interpreted here, so a line
     * containing them is measured byte by byte.
     */
    private static void measureLines(Sprite fontSprite, final byte[] text, int offset, int length) {

        Sprite.textHeight = fontSprite.moduleHeights[0] & 0xFF;
        int lineWidth = 0;
        final int textEnd = offset + length;
        for (int i = offset; i < textEnd; ++i) {
            int textByte;
            int glyphAdvance;
            if ((textByte = (text[i] & 0xFF)) > 32) {
                int glyphIndex = (Sprite.charTable[textByte] & 0xFF);
                int glyphFrame = (fontSprite.frameTable[glyphIndex << 2] & 0xFF);
                glyphAdvance = (fontSprite.moduleWidths[glyphFrame] & 0xFF) - fontSprite.frameTable[(glyphIndex << 2) + 1];
            } else {
                if (textByte != 32) {
                    if (textByte == 10) {
                        // The trailing gap is removed here, as in wrapText.
                        GameCanvas.lineWidths[GameCanvas.lineCount] = lineWidth - fontSprite.frameTable[1];
                        nextLineSlot();

                        lineWidth = 0;
                        Sprite.textHeight += (fontSprite.getLineHeight() + (fontSprite.moduleHeights[0] & 0xFF));
                    }
                    continue;
                }
                glyphAdvance = (fontSprite.moduleWidths[0] & 0xFF);
            }
            lineWidth += (glyphAdvance + fontSprite.frameTable[1]);
        }
        GameCanvas.lineWidths[GameCanvas.lineCount] = lineWidth - fontSprite.frameTable[1];
    }

    // Writes the digits of number into digitBuffer; a negative count means as many as needed
    private static int encodeDigits(int number, int base, int digitCount) {
        // Counts digits by repeated division, so 305 in base 10 gives 3. Zero is forced to one
        // digit. A negative number counts no digits, so nothing is written.
        if (digitCount < 0) {
            int quotient = number;
            digitCount = 0;
            while (quotient >= 1) {
                quotient /= base;
                ++digitCount;
            }
            if (number == 0) {
                digitCount = 1;
            }
        }
        // Fills from the last position backwards, so digitBuffer holds the most significant digit
        // first: for 305, the digits for 3, 0 and 5 in that order.
        for (int i = digitCount; i != 0; --i) {
            GameCanvas.digitBuffer[i - 1] = GameCanvas.digits[number % base];
            number /= base;
        }
        return digitCount;
    }

    /**
     * Drops all eight text pages and reloads seven of them from /t0 in increasing entry order,
     * from page 0 (entries 0–1) to page 3 (entries 12–13). Page 7 stays empty.
     */
    static void loadTextPages() {

        if (GameCanvas.stringEnds != null) {
            for (int i = 0; i < GameCanvas.stringEnds.length; ++i) {
                clearTextPage(i);
            }
        }
        GameCanvas.openDataFile("/t0");
        GameCanvas.setTextPage(0, GameCanvas.readEntry(0), GameCanvas.readEntry(1));
        GameCanvas.setTextPage(1, GameCanvas.readEntry(2), GameCanvas.readEntry(3));
        GameCanvas.setTextPage(4, GameCanvas.readEntry(4), GameCanvas.readEntry(5));
        GameCanvas.setTextPage(2, GameCanvas.readEntry(6), GameCanvas.readEntry(7));
        GameCanvas.setTextPage(5, GameCanvas.readEntry(8), GameCanvas.readEntry(9));
        GameCanvas.setTextPage(6, GameCanvas.readEntry(10), GameCanvas.readEntry(11));
        GameCanvas.setTextPage(3, GameCanvas.readEntry(12), GameCanvas.readEntry(13));
        GameCanvas.closeDataFile();
    }

    /**
     * Fills buffer from the open data file; a short file leaves the tail zero, because readFully
     * stops at the end of the stream.
     */
    private static void readInto(byte[] buffer) throws Exception {
        readFully(GameCanvas.dataStream, buffer, 0, buffer.length);
    }

    /**
     * Discards count bytes by reading them in chunks of at most 5120 bytes.
     */
    private static void skipBytes(int count) throws Exception {
        int chunkSize;
        while (count > 0) {
            final byte[] skipChunk = new byte[chunkSize = ((count > GameCanvas.SKIP_CHUNK_SIZE) ? GameCanvas.SKIP_CHUNK_SIZE : count)];
            readFully(GameCanvas.dataStream, skipChunk, 0, chunkSize);
            count -= chunkSize;
        }
    }

    /**
     * Closes any open file, then opens fileName as a fully decoded in-memory stream and reads its
     * offset table. The table is one count byte (two little-endian bytes for /dataIGP) followed by
     * that many four-byte little-endian offsets. The stream then stands at entry 0. Returns false
     * on any exception.
     */
    static boolean openDataFile(String fileName) {
        closeDataFile();

        try {
            GameCanvas.dataStream = new DataInputStream(openResourceStream(fileName));
            Thread.yield();
            GameCanvas.entryCount = GameCanvas.dataStream.read();
            if (fileName.equals("/dataIGP")) {
                GameCanvas.entryCount += (GameCanvas.dataStream.read() << 8);
            }
            Thread.yield();
            GameCanvas.entryOffsets = new int[GameCanvas.entryCount];
            for (int i = 0; i < GameCanvas.entryCount; ++i) {
                GameCanvas.entryOffsets[i] = (GameCanvas.dataStream.read() & 0xFF);
                GameCanvas.entryOffsets[i] |= (GameCanvas.dataStream.read() & 0xFF) << 8;
                GameCanvas.entryOffsets[i] |= (GameCanvas.dataStream.read() & 0xFF) << 16;
                GameCanvas.entryOffsets[i] |= (GameCanvas.dataStream.read() & 0xFF) << 24;
            }
            GameCanvas.entryCursor = 0;
        } catch (Exception openError) {
            return false;
        }
        return true;
    }

    // Entries can only be read in increasing order
    static byte[] readEntry(int index) {
        // Returns an entry as a new array, or null when the index is out of range, the entry is
        // empty, or an entry before the cursor is requested. Bytes between the cursor and the
        // entry are skipped. Example: offsets {0, 10, 30, 30, 50} describe four entries; reading 3
        // after 1 leaves the cursor at 2, skips 30 - 30 = 0 bytes and reads 20.
        byte[] entryData = null;
        if (index < 0 || index >= GameCanvas.entryCount - 1) {
            return null;
        }
        final int entrySize;
        if ((entrySize = GameCanvas.entryOffsets[index + 1] - GameCanvas.entryOffsets[index]) == 0) {
            return null;
        }
        try {
            if (index < GameCanvas.entryCursor) {
                return null;
            }
            final int skipCount;
            if ((skipCount = GameCanvas.entryOffsets[index] - GameCanvas.entryOffsets[GameCanvas.entryCursor]) > 0) {
                skipBytes(skipCount);
            }

            readInto(entryData = new byte[entrySize]);
            // The cursor moves only after a full read; an exception leaves it where it was.
            GameCanvas.entryCursor = index + 1;
        } catch (Exception readError) {

        }
        return entryData;
    }

    /**
     * Closes the stream and clears the offset table, so readEntry returns null until another file
     * is opened.
     */
    static void closeDataFile() {
        if (GameCanvas.dataStream != null) {
            try {
                GameCanvas.dataStream.close();
                GameCanvas.dataStream = null;
                Thread.yield();
            } catch (Exception ex) {
            }
        }
        GameCanvas.entryOffsets = null;
        GameCanvas.entryCount = 0;
    }

    /**
     * Copies up to maxBytes bytes into target starting at targetPos, one read call per byte, and returns how
     * many arrived; it stops at the end of the stream.
     */
    private static final int readFully(final InputStream inputStream, final byte[] target, int targetPos, final int maxBytes) throws Exception {
        final int startPos = targetPos;
        final byte[] oneByte = new byte[1];
        for (int i = 0; i < maxBytes; ++i) {
            if (inputStream.read(oneByte) != 1) {
                break;
            }
            target[targetPos] = oneByte[0];
            targetPos++;
        }
        return targetPos - startPos;
    }

    /**
     * Reads a whole stream into an exactly sized array and closes it. At most 51200 bytes are
     * taken; anything after that is not read.
     */
    private static final byte[] readAll(final InputStream inputStream) throws Exception {
        final byte[] readBuffer = new byte[51200];
        final int readCount = readFully(inputStream, readBuffer, 0, readBuffer.length);
        final byte[] exactData = new byte[readCount];
        System.arraycopy(readBuffer, 0, exactData, 0, readCount);
        inputStream.close();
        return exactData;
    }

    /**
     * Returns the cached bytes of a resource, reading and caching them on first use. On a read
     * failure, null is returned and nothing is cached, so the next call tries again.
     */
    private static final byte[] loadResource(final String resourcename) {
        final byte[] cachedBytes;
        if ((cachedBytes = (byte[]) GameCanvas.resourceCache.get(resourcename)) == null) {
            try {
                final byte[] fileBytes = readAll("".getClass().getResourceAsStream(resourcename));
                GameCanvas.resourceCache.put(resourcename, fileBytes);
                return fileBytes;
            } catch (Exception cacheError) {
            }
        }
        return cachedBytes;
    }

    private static InputStream openResourceStream(final String fileName) {
        return new ByteArrayInputStream(loadDecodedResource(fileName));
    }

    /**
     * Returns the next compressed byte, or 255 once the input is used up, so the decoder never
     * indexes past the array.
     */
    private static int nextInputByte() {
        if (GameCanvas.lzmaInPos == GameCanvas.lzmaInputLen) {
            return 255;
        }
        return GameCanvas.lzmaInput[GameCanvas.lzmaInPos++] & 0xFF;
    }

    /**
     * Starts the range decoder: the range spans the full 32 bits, and the code is loaded from the
     * first five input bytes.
     */
    private static void initRangeDecoder(final byte[] input, final int len) {
        GameCanvas.lzmaInput = input;
        GameCanvas.lzmaInputLen = len;
        GameCanvas.lzmaInPos = 0;
        GameCanvas.lzmaCode = 0L;
        GameCanvas.lzmaRange = 4294967295L;

        for (int i = 0; i < 5; ++i) {
            GameCanvas.lzmaCode = (GameCanvas.lzmaCode << 8 | (long) nextInputByte());
        }
    }

    /**
     * Decodes one bit with the adaptive probability lzmaProbs[index], an 11-bit value where 1024
     * means even odds. The range is split at (range >> 11) × prob. A code below the split yields 0
     * and raises the probability by 1/32 of its distance to 2048; otherwise the result is 1 and
     * the probability drops by 1/32. When the range falls below 2^24, one more byte is shifted in.
     */
    private static int decodeBit(final int index) {
        final long bitBound = (GameCanvas.lzmaRange >> 11) * GameCanvas.lzmaProbs[index];
        if (GameCanvas.lzmaCode < bitBound) {
            GameCanvas.lzmaRange = bitBound;
            final int probGap = 2048 - GameCanvas.lzmaProbs[index];
            GameCanvas.lzmaProbs[index] += probGap >> 5;
            if (GameCanvas.lzmaRange < 16777216L) {
                GameCanvas.lzmaCode = (GameCanvas.lzmaCode << 8 | (long) nextInputByte());
                GameCanvas.lzmaRange <<= 8;
            }
            return 0;
        }
        GameCanvas.lzmaRange -= bitBound;
        GameCanvas.lzmaCode -= bitBound;
        GameCanvas.lzmaProbs[index] -= GameCanvas.lzmaProbs[index] >> 5;
        if (GameCanvas.lzmaRange < 16777216L) {
            GameCanvas.lzmaCode = (GameCanvas.lzmaCode << 8 | (long) nextInputByte());
            GameCanvas.lzmaRange <<= 8;
        }
        return 1;
    }

    /**
     * Decodes a literal right after a match, guided by the byte at distance rep0. While the
     * decoded bits agree with that byte's bits, probabilities come from the match-aware tables at
     * offset + 256 or + 512; after the first mismatch the plain tree finishes the byte. Returns
     * 256..511, of which the caller keeps the low 8 bits.
     */
    private static int decodeMatchedLiteral(final int offset, byte matchByte) {
        int symbol = 1;
        do {
            final int matchBit = matchByte >> 7 & 0x1;
            matchByte <<= 1;
            final int bit = decodeBit(offset + (1 + matchBit << 8) + symbol);
            symbol = (symbol << 1 | bit);
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = (symbol << 1 | decodeBit(offset + symbol));
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Plain 8-bit tree: each decoded bit picks a child node, so probBase walks 1..255 as a path and ends
     * at 256..511.
     */
    private static int decodeLiteral(final int probBase) {
        int symbol = 1;
        while ((symbol = (symbol << 1 | decodeBit(probBase + symbol))) < 256) {
        }
        return symbol;
    }

    /**
     * Bit-tree decode of bitCount bits at offset, most significant first; subtracting 1 << bitCount removes
     * the leading marker bit. Example: bitCount = 3 and bits 1, 0, 1 take symbol through 1, 3, 6, 13, and
     * the result is 13 - 8 = 5.
     */
    private static int decodeBitTree(final int offset, int bitCount) {
        int symbol = 1;
        for (int i = bitCount; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(offset + symbol);
        }
        return symbol - (1 << bitCount);
    }

    /**
     * Decodes a match length from the length model at lengthBase. A first bit of 0 gives 0–7 from the low
     * tree for posState; a second bit of 0 gives 8–15 from the mid tree; otherwise the 8-bit high
     * tree gives 16–271. Callers add 2 for the real length.
     */
    private static int decodeLength(final int lengthBase, final int positionState) {
        if (decodeBit(lengthBase + 0) == 0) {
            return decodeBitTree(lengthBase + 2 + (positionState << 3), 3);
        }
        if (decodeBit(lengthBase + 1) == 0) {
            return 8 + decodeBitTree(lengthBase + 130 + (positionState << 3), 3);
        }
        return 16 + decodeBitTree(lengthBase + 258, 8);
    }

    /**
     * Bit-tree decode that takes bits least significant first, used for the low bits of distances.
     * Example: bits 1, 1, 0 give 1 + 2 = 3.
     */
    private static int decodeReverseBitTree(final int offset, final int bitCount) {
        int treeIndex = 1;
        int symbol = 0;
        for (int i = 0; i < bitCount; ++i) {
            final int reverseBit = decodeBit(offset + treeIndex);
            treeIndex = (treeIndex << 1) + reverseBit;
            symbol |= reverseBit << i;
        }
        return symbol;
    }

    /**
     * Reads bitCount bits at fixed even odds, without probabilities, by halving the range each step
     * and testing the code against it; used for the middle bits of long distances.
     */
    private static int decodeDirectBits(int bitCount) {
        long directRange = GameCanvas.lzmaRange;
        long directCode = GameCanvas.lzmaCode;
        int directValue = 0;
        for (int i = bitCount; i > 0; --i) {
            directRange >>= 1;
            directValue <<= 1;

            if (directCode >= directRange) {
                directCode -= directRange;
                directValue |= 1;
            }
            if (directRange < 16777216L) {
                directRange <<= 8;
                directCode = (directCode << 8 | (long) nextInputByte());
            }
        }
        GameCanvas.lzmaRange = directRange;
        GameCanvas.lzmaCode = directCode;
        return directValue;
    }

    /**
     * Decodes an LZMA stream until maxOutputSize bytes are written, with no end marker.
     * Probabilities live in one array: match flags at 0 per state and posState, repeat choices at
     * 192, 204, 216 and 228 per state, short-repeat flags at 240, distance slots at 432, distance
     * low bits at 688 and 802, match lengths at 818, repeat lengths at 1332, and literals from
     * 1846 in blocks of 768. Returns 2 when probBytes is too small, otherwise 0.
     */
    private static int decodeLzma(final int probBytes, final int lc, final int lp, final int pb, final byte[] input, final int inputSize, final int maxOutputSize) {
        // Example: lc 3 and lp 0 give 1846 + (768 << 3) = 7990 probabilities.
        final int probCount = 1846 + (768 << lc + lp);
        final short[] probs = GameCanvas.lzmaProbs;
        int state = 0;
        boolean afterMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        final int posMask = (1 << pb) - 1;
        final int literalPosMask = (1 << lp) - 1;
        if (probBytes < probCount * 2) {
            return 2;
        }
        // All probabilities start at 1024, even odds.
        for (int i = 0; i < probCount; ++i) {
            probs[i] = 1024;
        }
        initRangeDecoder(input, inputSize);
        while (outPos < maxOutputSize) {
            final int posState = outPos & posMask;
            // A 0 flag means a literal byte comes next.
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // Literal context from the low lp bits of the position and the high lc bits of the
                // previous byte. Example: lc 3, lp 0 and previous byte 0x41 give 0x41 >> 5 = 2, so
                // the base is 1846 + 1536 = 3382.
                final int literalBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                // After a literal the state moves toward the literal states: below 4 it resets to
                // 0, below 10 it drops by 3, otherwise by 6.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Only the first literal after a match uses the matched-literal decoder.
                if (afterMatch) {
                    prevByte = decodeMatchedLiteral(literalBase, GameCanvas.lzmaOutput[outPos - rep0]) & 0xFF;
                    afterMatch = false;
                } else {
                    prevByte = decodeLiteral(literalBase) & 0xFF;
                }
                GameCanvas.lzmaOutput[outPos++] = (byte) prevByte;
                continue;
            }
            afterMatch = true;
            int len;
            // Repeat match: one of the four recent distances is reused.
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    // Short repeat: one byte is copied from distance rep0 and no length is
                    // decoded.
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = GameCanvas.lzmaOutput[outPos - rep0] & 0xFF;
                        GameCanvas.lzmaOutput[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    int distance;
                    // Reusing rep1, rep2 or rep3 moves that distance to the front, and the
                    // distances before it shift back one place.
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            } else {
                // New match: the recent distances shift back one place and a new rep0 is decoded.
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                // The distance slot comes from a 6-bit tree chosen by the length class, using the
                // decoded length before the +2, capped at 3.
                final int slot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6);
                int distance;
                // Slots 0–3 are the distance itself. Higher slots give a base of 2 or 3 shifted by
                // (slot >> 1) - 1, plus that many extra bits; for example, slot 7 gives base 3 <<
                // 2 = 12, so distances 12 to 15. From slot 14 on, all but the lowest four extra
                // bits are direct bits and the last four come from the align tree at 802.
                if (slot >= 4) {
                    final int directBits = (slot >> 1) - 1;
                    final int base = (2 | slot & 1) << directBits;
                    if (slot < 14) {
                        distance = base + decodeReverseBitTree(688 + base - slot - 1, directBits);
                    } else {
                        distance = base + (decodeDirectBits(directBits - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                } else {
                    distance = slot;
                }
                // Stored distances are one more than decoded, so rep0 is the number of bytes back
                // from outPos.
                rep0 = distance;
                rep0++;
            }
            // The real match length is the decoded value plus 2; copying stops at maxOutputSize
            // even in the middle of a match.
            len += 2;
            do {
                prevByte = GameCanvas.lzmaOutput[outPos - rep0] & 0xFF;
                GameCanvas.lzmaOutput[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < maxOutputSize);
        }
        return 0;
    }

    // Splits off the 13 byte LZMA header and decodes the body into lzmaOutput
    private static void unpackLzmaData(final byte[] inputBuffer) {
        // Header bytes 0–4 hold the properties byte and dictionary size, and bytes 5–12 the
        // unpacked size. The probability array is released after decoding, while the output stays
        // in lzmaOutput.
        final byte[] header = new byte[13];
        final byte[] body = new byte[inputBuffer.length - 13];
        System.arraycopy(inputBuffer, 0, header, 0, 13);
        System.arraycopy(inputBuffer, 13, body, 0, body.length);
        initLzmaDecoder(header, body);
        GameCanvas.lzmaProbs = null;
    }

    /**
     * Splits the properties byte d into pb = d / 45, lp = (d % 45) / 9 and lc = d % 9, sizes the
     * output, and decodes. Example: d = 93 gives pb 2, lp 0, lc 3. Exceptions are swallowed,
     * leaving whatever lzmaOutput already holds.
     */
    private static void initLzmaDecoder(final byte[] header, final byte[] body) {

        try {

            final int[] propertyBytes = new int[13];
            for (int i = 0; i < 5; ++i) {
                propertyBytes[i] = (header[i] & 0xFF);
            }
            int size = 0;
            for (int i = 0; i < 4; ++i) {
                // Little-endian unpacked size; only the low four of its eight bytes are used.
                size += ((header[i + 5] & 0xFF) << i * 8);
            }
            int propertiesRest = propertyBytes[0];
            int posBits = 0;
            while (propertiesRest >= 45) {
                posBits++;
                propertiesRest -= 45;
            }
            int literalPosBits = 0;
            while (propertiesRest >= 9) {
                literalPosBits++;
                propertiesRest -= 9;
            }
            int literalContextBits = propertiesRest;
            final int probBytesNeeded = (1846 + (768 << literalContextBits + literalPosBits)) * 2;
            GameCanvas.lzmaOutput = new byte[size];
            GameCanvas.lzmaProbs = new short[probBytesNeeded / 2];
            decodeLzma(probBytesNeeded, literalContextBits, literalPosBits, posBits, body, body.length, size);
        } catch (Exception ex) {
        }
    }

    /**
     * Reads a resource without storing it in resourceCache; returns null on failure.
     */
    private static final byte[] loadRawResource(final String file) {
        try {
            return readAll("".getClass().getResourceAsStream(file));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns a resource fully LZMA-decoded. /dd12, in any letter case, is read without caching
     * and all others go through the cache. The method is synchronized because the decoder keeps
     * its whole state in shared static fields. Any failure returns null.
     */
    private static synchronized byte[] loadDecodedResource(final String file) {
        try {
            byte[] packedBytes;
            if (file.toLowerCase().equals("/dd12")) {
                packedBytes = loadRawResource(file);
            } else {
                packedBytes = loadResource(file);
            }
            unpackLzmaData(packedBytes);
            byte[] decodedBytes = GameCanvas.lzmaOutput;
            GameCanvas.lzmaOutput = null;
            return decodedBytes;
        } catch (Exception decodeError) {
            return null;
        }
    }

    /**
     * Turns a row-major tile array into an [x][y] grid and rebuilds GameWorld.tileFlips as two
     * header bytes with width and height, followed by one 2-bit value per tile. Both dimensions
     * come from the first two bytes of sizeBytes. Example: a 6×2 map has 12 tiles and needs 3 flag
     * bytes.
     */
    static byte[][] decodeMap(final byte[] tileBytes, final byte[] sizeBytes, byte[] flipBytes) {

        final byte tilesWide = sizeBytes[0];
        final byte tilesHigh = sizeBytes[1];
        final int flipByteCount = (tilesWide * tilesHigh) >> 2;
        GameWorld.tileFlips = new byte[tilesWide * tilesHigh + 2];
        GameWorld.tileFlips[0] = (byte) (tilesWide & 0xFF);
        GameWorld.tileFlips[1] = (byte) (tilesHigh & 0xFF);
        final byte[][] tileGrid = new byte[tilesWide][tilesHigh];

        for (int y = 0; y < tilesHigh; ++y) {
            for (int x = 0; x < tilesWide; ++x) {
                tileGrid[x][y] = tileBytes[y * tilesWide + x];
            }
        }

        // Each byte holds four 2-bit flip flags
        for (int i = 0; i < flipByteCount; ++i) {
            // The most significant pair comes first: flag byte i covers tiles 4i to 4i+3, stored
            // from tileSet[4i+2] on. If the tile count is not a multiple of 4, the last tiles keep
            // flag 0.
            GameWorld.tileFlips[(i << 2) + 2] = (byte) (flipBytes[i] >> 6 & 0x3);
            GameWorld.tileFlips[(i << 2) + 3] = (byte) (flipBytes[i] >> 4 & 0x3);
            GameWorld.tileFlips[(i << 2) + 4] = (byte) (flipBytes[i] >> 2 & 0x3);
            GameWorld.tileFlips[(i << 2) + 5] = (byte) (flipBytes[i] & 0x3);
        }
        return tileGrid;
    }

    /**
     * Allocates the wrapping map cache with each side rounded up to whole 24-pixel tiles plus one
     * more tile, so a view that is not aligned to tiles still fits. Example: 176 rounds up to 8
     * tiles, plus one makes 9, so 216 pixels. Resetting lastViewX makes the next drawMapRegion
     * redraw everything.
     */
    private static void initCanvasBuffer(final int usedWidth, final int usedHeight) {
        if (GameCanvas.offscreenImage != null) {
            releaseCanvasBuffer();
        }
        GameCanvas.viewWidth = usedWidth;
        GameCanvas.viewHeight = usedHeight;
        GameCanvas.lastViewX = -1;
        GameCanvas.lastViewY = -1;
        GameCanvas.offscreenImage = Image.createImage(
                ((usedWidth % 24 == 0) ? (usedWidth / 24) : (usedWidth / 24 + 1)) * 24 + 24,
                ((usedHeight % 24 == 0) ? (usedHeight / 24) : (usedHeight / 24 + 1)) * 24 + 24);
        GameCanvas.offscreenGraphics = GameCanvas.offscreenImage.getGraphics();
    }

    private static void releaseCanvasBuffer() {
        GameCanvas.offscreenImage = null;
        GameCanvas.offscreenGraphics = null;
    }

    // Redraws only the map strips that scrolled into the cached view
    static void drawMapRegion(final byte[][] sourceMap, final byte[] sourceInfo, final Sprite sourceSprite, int viewX, int viewY) {
        // When the view moved less than its size in both axes, two strips are drawn: one for the
        // new columns over the new rows, and one for the new rows across the columns both views
        // share. Otherwise the whole view is redrawn. Example: from (0, 0) to (10, 5) with a
        // 176×170 view, the strips are x 176–186, y 5–175 and x 10–176, y 170–175.
        byte[][] fromMap;
        byte[] fromInfo;
        Sprite fromSprite;
        int regionStartX;
        int regionStartY;
        int regionEndX;
        int regionEndY;

        if (GameCanvas.lastViewX >= 0 && absValue(viewX - GameCanvas.lastViewX) < GameCanvas.viewWidth
                && absValue(viewY - GameCanvas.lastViewY) < GameCanvas.viewHeight) {

            // Minimum and maximum of the old and new positions in each axis.
            final int lowX = (viewX > GameCanvas.lastViewX) ? GameCanvas.lastViewX : viewX;
            final int lowY = (viewY > GameCanvas.lastViewY) ? GameCanvas.lastViewY : viewY;
            final int highX = viewX + GameCanvas.lastViewX - lowX;
            final int highY = viewY + GameCanvas.lastViewY - lowY;
            final int stripX = (viewX > GameCanvas.lastViewX) ? (lowX + GameCanvas.viewWidth) : lowX;
            final int stripY = (viewY > GameCanvas.lastViewY) ? highY : lowY;

            drawMapTiles(sourceMap, sourceInfo, sourceSprite, stripX, stripY,
                    stripX + (highX - lowX),
                    stripY + GameCanvas.viewHeight, false);
            fromMap = sourceMap;
            fromInfo = sourceInfo;
            fromSprite = sourceSprite;
            regionStartX = highX;
            regionStartY = (viewY > GameCanvas.lastViewY) ? (lowY + GameCanvas.viewHeight) : lowY;
            regionEndX = lowX + GameCanvas.viewWidth;
            regionEndY = (viewY > GameCanvas.lastViewY) ? (highY + GameCanvas.viewHeight) : highY;
        } else {
            fromMap = sourceMap;
            fromInfo = sourceInfo;
            fromSprite = sourceSprite;
            regionStartX = viewX;
            regionStartY = viewY;
            regionEndX = viewX + GameCanvas.viewWidth;
            regionEndY = viewY + GameCanvas.viewHeight;
        }

        drawMapTiles(fromMap, fromInfo, fromSprite, regionStartX, regionStartY, regionEndX, regionEndY, false);
        // Recorded so the next call knows which part of the cache is already valid.
        GameCanvas.lastViewX = viewX;
        GameCanvas.lastViewY = viewY;
    }

    /**
     * Redraws every tile touching the pixel rectangle [startX, endX)×[startY, endY) into the
     * wrapping cache. A tile whose fogGrid value is nonzero and whose terrain mask is 15
     * becomes a plain filled square. Every other tile gets its terrain frame with flip flags, the
     * parts of nearby multi-tile sprites, any building on it, and a mask overlay, all clipped to
     * the tile.
     */
    private static void drawMapTiles(final byte[][] terrainMap,
            final byte[] flipFlags,
            final Sprite terrainSprite,
            final int startX, final int startY, final int endX, final int endY, boolean flag) {
        // An empty rectangle draws nothing; this covers the strip of zero width left when the view
        // moved along one axis only.
        if (startX == endX || startY == endY) {
            return;
        }

        GameWorld.profileCounters[3]++;
        final int firstTileX = startX / 24;
        final int firstTileY = startY / 24;
        // End coordinates are exclusive: endX 48 ends at tile 1, endX 49 at tile 2.
        final int endTileX = (endX % 24 == 0) ? (endX / 24 - 1) : (endX / 24);
        final int endTileY = (endY % 24 == 0) ? (endY / 24 - 1) : (endY / 24);

        final int width = GameCanvas.offscreenImage.getWidth();
        final int height = GameCanvas.offscreenImage.getHeight();

        // Map width from tileSet byte 0; the flags for tile (x, y) are at y × width + x + 2.
        final byte stride = flipFlags[0];

        for (int tileY = firstTileY; tileY <= endTileY; ++tileY) {
            for (int tileX = firstTileX; tileX <= endTileX; ++tileX) {
                int pixelY = tileY * 24;
                int pixelX = tileX * 24;
                if ((GameWorld.fogGrid != null && GameWorld.fogGrid[tileX][tileY] == 0)
                        || GameScreenPainter.fogBorderMask(tileX, tileY) != 15) {
                    GameWorld.setClipRect(GameCanvas.offscreenGraphics,
                            pixelX % width,
                            pixelY % height,
                            24, 24);
                    terrainSprite.drawFrame(GameCanvas.offscreenGraphics,
                            terrainMap[tileX][tileY] & 0xFF,
                            pixelX % width,
                            pixelY % height,
                            flipFlags[tileY * stride + tileX + 2] & 0x3,
                            0, 0);

                    // Occupancy values 12000..12999 mark map sprites, 11000..11999 buildings
                    for (int offsetY = -1; offsetY <= 1; ++offsetY) {
                        for (int offsetX = -1; offsetX <= 1; ++offsetX) {
                            // The offsetX != offsetY test skips neighbours (-1, -1) and (1, 1),
                            // leaving seven cells of the 3×3 block. A sprite found in one of them
                            // is drawn again, clipped to this tile.
                            if ((offsetX != offsetY || offsetX == 0)
                                    && tileX + offsetX >= 0 && tileX + offsetX < GameWorld.mapWidth
                                    && tileY + offsetY >= 0 && tileY + offsetY < GameWorld.mapHeight
                                    && GameWorld.occupancy[tileX + offsetX][tileY + offsetY] >= 12000
                                    && GameWorld.occupancy[tileX + offsetX][tileY + offsetY] < 13000) {
                                int cell = GameWorld.occupancy[tileX + offsetX][tileY + offsetY] - 12000;
                                drawSpriteCell(GameCanvas.offscreenGraphics,
                                        tileX,
                                        tileY,
                                        pixelX % width,
                                        pixelY % height,
                                        cell);
                            }
                        }
                    }

                    if (tileX >= 0 && tileX < GameWorld.mapWidth && tileY >= 0 && tileY < GameWorld.mapHeight
                            && GameWorld.occupancy[tileX][tileY] >= 11000
                            && GameWorld.occupancy[tileX][tileY] < 12000) {
                        int unit = GameWorld.occupancy[tileX][tileY] - 11000;
                        drawBuildingCell(GameCanvas.offscreenGraphics,
                                tileX,
                                tileY,
                                pixelX % width,
                                pixelY % height,
                                unit);
                    }

                    if ((GameWorld.fogGrid == null || GameWorld.fogGrid[tileX][tileY] != 0)
                            && GameScreenPainter.fogBorderMask(tileX, tileY) != 15
                            && GameScreenPainter.fogBorderMask(tileX, tileY) != 0) {
                        GameWorld.effectSprites[0].drawFrame(GameCanvas.offscreenGraphics,
                                GameScreenPainter.fogBorderMask(tileX, tileY),
                                pixelX % width,
                                pixelY % height,
                                0, 0, 0);
                    }
                    // The clip goes back to the whole buffer for the next tile.
                    GameWorld.setClipRect(GameCanvas.offscreenGraphics, 0, 0, width, height);
                    continue;
                }
                // Hidden tiles are filled with one solid colour instead of terrain.
                GameWorld.fillRectangle(GameCanvas.offscreenGraphics,
                        8806,
                        pixelX % width,
                        pixelY % height, 24, 24);
            }
        }
    }

    /**
     * Draws a map sprite so its anchor tile, held in entries 1 and 2, lines up: the draw point
     * moves back 24 pixels per tile between the anchor and tile (fromTileX, fromTileY). Sprites whose entry
     * 5 is nonzero are not drawn. Example: anchor (3, 4) seen from tile (4, 4) draws 24 pixels
     * left of that tile.
     */
    private static void drawSpriteCell(final Graphics graphics, final int fromTileX, final int fromTileY,
            int x, int y, final int cellIndex) {
        if (GameWorld.levelProps[cellIndex][5] == 0) {
            GameWorld.propSheets[GameWorld.levelProps[cellIndex][3]].drawAnimFrame(graphics,
                    GameWorld.levelProps[cellIndex][4],
                    0, x - (fromTileX - GameWorld.levelProps[cellIndex][1]) * 24, y - (fromTileY - GameWorld.levelProps[cellIndex][2]) * 24, 0, 0, 0);
        }
    }

    /**
     * Draws building slot buildingSlot relative to its anchor tile (slot entries 1 and 2), as drawSpriteCell
     * does. The frame is 5 when entry 3 is nonzero, 4 when entry 7 is 2, and 0 otherwise. When
     * entry 3 names a unit type and entry 8 is at most 1, that type's cell is drawn on top.
     */
    private static void drawBuildingCell(final Graphics graphics, final int cellTileX, final int cellTileY, final int pixelX, final int pixelY, final int buildingSlot) {
        final Sprite sprite = (GameWorld.buildingSlots[buildingSlot][3] != 0)
                                        ? GameWorld.buildingSheets[GameWorld.unitTypes[0][20]]
                                        : ((GameWorld.buildingSlots[buildingSlot][7] == 2)
                                                ? GameWorld.buildingSheets[GameWorld.unitTypes[0][20]]
                                                : GameWorld.buildingSheets[GameWorld.unitTypes[0][20]]);
        sprite.drawFrame(graphics, (GameWorld.buildingSlots[buildingSlot][3] != 0) ? 5 : ((GameWorld.buildingSlots[buildingSlot][7] == 2) ? 4 : 0), pixelX - (cellTileX - GameWorld.buildingSlots[buildingSlot][1]) * 24, pixelY - (cellTileY - GameWorld.buildingSlots[buildingSlot][2]) * 24, 0, 0, 0);
        if (GameWorld.buildingSlots[buildingSlot][8] <= 1 && GameWorld.buildingSlots[buildingSlot][3] != 0) {
            GameWorld.buildingSheets[GameWorld.unitTypes[GameWorld.buildingSlots[buildingSlot][3]][20]].drawAnimFrame(graphics, GameWorld.unitTypes[GameWorld.buildingSlots[buildingSlot][3]][21], 0, pixelX - (cellTileX - GameWorld.buildingSlots[buildingSlot][1]) * 24, pixelY - (cellTileY - GameWorld.buildingSlots[buildingSlot][2]) * 24, 0, 0, 0);

        }
    }

    /**
     * Draws one cell into the cache at map pixel (mapPixelX, mapPixelY), wrapped into the buffer, only if that
     * tile's fogGrid value is 0.
     */
    public static void drawSpriteFromMap(final Sprite sprite, final int spriteAnim, final int spriteAnimFrame, final int mapPixelX, final int mapPixelY) {
        final int width = GameCanvas.offscreenImage.getWidth();
        final int height = GameCanvas.offscreenImage.getHeight();

        GameWorld.profileCounters[4]++;
        if (GameWorld.fogGrid[mapPixelX / 24][mapPixelY / 24] == 0) {
            sprite.drawAnimFrame(GameCanvas.offscreenGraphics, spriteAnim, spriteAnimFrame, mapPixelX % width, mapPixelY % height, 0, 0, 0);
        }
    }

    /**
     * Redraws tile (tileColumn, tileRow) into the cache only if it lies in the area the cache covers, which is
     * the buffer size over 24 tiles in each direction: 9 for a 216-pixel buffer.
     */
    public static void redrawTile(final byte[][] terrainGrid, final byte[] flipData, final Sprite sprite, final int tileColumn, final int tileRow) {
        if (tileColumn >= GameWorld.cacheTileX && tileColumn < GameWorld.cacheTileX + GameCanvas.offscreenImage.getWidth() / 24
                && tileRow >= GameWorld.cacheTileY && tileRow < GameWorld.cacheTileY + GameCanvas.offscreenImage.getHeight() / 24) {
            final int pixelY = tileRow * 24;
            final int pixelX = tileColumn * 24;

            drawMapTiles(terrainGrid, flipData, sprite, pixelX, pixelY, pixelX + 24, pixelY + 24, true);
        }
    }

    // Copies the wrapped offscreen map buffer to the screen in up to four parts
    static void drawMapView(final Graphics graphics, int mapX, int mapY, int screenX, int screenY, final boolean fullImage) {
        // The view may wrap past the right or bottom edge of the cache, so it is copied as up to
        // four rectangles. Example: buffer width 216 and mapX 200 give a first part 16 pixels wide
        // from buffer x 200, then 160 pixels from buffer x 0 placed 16 pixels further right. 4 |
        // 16 is Graphics.LEFT | TOP.
        final int width = GameCanvas.offscreenImage.getWidth();
        final int height = GameCanvas.offscreenImage.getHeight();
        final int bufferX = mapX % width;
        final int bufferY = mapY % height;
        final int widthToEdge = width - bufferX;
        int leftPartWidth;
        if (widthToEdge > GameCanvas.viewWidth) {
            leftPartWidth = GameCanvas.viewWidth;
        } else {
            leftPartWidth = widthToEdge;
        }
        final int rightPartWidth = GameCanvas.viewWidth - leftPartWidth;
        int topPartHeight;
        if ((topPartHeight = height - bufferY) > GameCanvas.viewHeight) {
            topPartHeight = GameCanvas.viewHeight;
        }
        final int bottomPartHeight = GameCanvas.viewHeight - topPartHeight;
        // fullImage copies the buffer unwrapped at the origin.
        if (fullImage) {
            GameWorld.drawImageAt(graphics, GameCanvas.offscreenImage, 0, 0, 0);
        } else {
            GameWorld.drawImageInClip(graphics, GameCanvas.offscreenImage,
                    screenX,
                    screenY,
                    leftPartWidth, topPartHeight,
                    screenX - bufferX,
                    screenY - bufferY, 4 | 16);
            if (rightPartWidth > 0) {
                GameWorld.drawImageInClip(graphics, GameCanvas.offscreenImage,
                        screenX + leftPartWidth, screenY, rightPartWidth, topPartHeight, screenX + leftPartWidth, screenY - bufferY, 4 | 16);
            }
            if (bottomPartHeight > 0) {
                GameWorld.drawImageInClip(graphics, GameCanvas.offscreenImage,
                        screenX,
                        screenY + topPartHeight, leftPartWidth, bottomPartHeight, screenX - bufferX, screenY + topPartHeight, 4 | 16);
                if (rightPartWidth > 0) {
                    GameWorld.drawImageInClip(graphics, GameCanvas.offscreenImage,
                            screenX + leftPartWidth, screenY + topPartHeight, rightPartWidth, bottomPartHeight, screenX + leftPartWidth,
                            screenY + topPartHeight,
                            4 | 16);
                }
            }
        }
        // The clip is reset to the full 176×208 screen for whatever draws next.
        GameWorld.setClipRect(graphics, 0, 0, 176, 208);
    }

    /**
     * Saves or loads the 410-byte settings record. It holds ten one-byte values (sound, first run,
     * blink marker, language choice, hints, difficulty, then GameWorld firstCampaignProgress,
     * secondCampaignProgress, lastLevelLoaded and unlockedHelpTopics), followed by
     * GameWorld.savedHeroExperience as 20×5 little-endian ints from byte 10. Only the first record
     * is used: saving overwrites it or adds it, and loading with no record changes nothing. Errors
     * are ignored and the store is always closed.
     */
    static void saveOrLoadRecord(final boolean saving) {
        int offset = 0;
        RecordStore recordStore = null;
        RecordEnumeration enumerateRecords;
        byte[] data;
        try {

            recordStore = RecordStore.openRecordStore(SETTINGS_STORE_NAME, true);
            enumerateRecords = recordStore.enumerateRecords(null, null, false);
            if (saving) {
                data = new byte[SETTINGS_RECORD_SIZE];
                // offset counts the ten header bytes, so the grid starts at 10.
                ++offset;
                data[0] = (byte) (GameCanvas.soundEnabled ? 1 : 0);
                ++offset;
                data[1] = (byte) (GameCanvas.firstRun ? 1 : 0);
                ++offset;
                data[2] = (byte) (GameCanvas.blinkMarkerOn ? 1 : 0);
                ++offset;
                data[3] = GameCanvas.languageChoice;
                ++offset;
                data[4] = (byte) (GameCanvas.hintOn ? 1 : 0);
                ++offset;
                data[5] = (byte) GameCanvas.difficulty;
                ++offset;
                data[6] = GameWorld.firstCampaignProgress;
                ++offset;
                data[7] = GameWorld.secondCampaignProgress;
                ++offset;
                data[8] = GameWorld.lastLevelLoaded;
                ++offset;
                data[9] = (byte) GameWorld.unlockedHelpTopics;
                for (int i = 0; i < 20; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        offset = writeInt(data, offset, GameWorld.savedHeroExperience[i][j]);
                    }
                }
                if (enumerateRecords.hasNextElement()) {
                    recordStore.setRecord(enumerateRecords.nextRecordId(), data, 0, data.length);
                } else {
                    recordStore.addRecord(data, 0, data.length);
                }

            } else if (enumerateRecords.hasNextElement()) {

                data = recordStore.getRecord(enumerateRecords.nextRecordId());
                ++offset;
                GameCanvas.soundEnabled = (data[0] != 0);
                ++offset;
                GameCanvas.firstRun = (data[1] != 0);
                ++offset;
                GameCanvas.blinkMarkerOn = (data[2] != 0);
                ++offset;
                GameCanvas.languageChoice = data[3];
                ++offset;
                GameCanvas.hintOn = (data[4] != 0);
                ++offset;
                GameCanvas.difficulty = data[5];
                ++offset;

                GameWorld.firstCampaignProgress = data[6];
                // A stored mode of 0 becomes 1, so level list 2 always shows at least its first
                // row.
                if (GameWorld.firstCampaignProgress == 0) {
                    GameWorld.firstCampaignProgress = 1;
                }
                ++offset;

                GameWorld.secondCampaignProgress = data[7];
                ++offset;
                GameWorld.lastLevelLoaded = data[8];
                ++offset;
                GameWorld.unlockedHelpTopics = data[9];
                for (int i = 0; i < 20; ++i) {
                    for (int j = 0; j < 5; ++j) {
                        GameWorld.savedHeroExperience[i][j] = readInt(data, offset);
                        offset += 4;
                    }
                }

                // First-campaign progress above 1 makes menu 1 the root menu instead of 12.
                if (GameWorld.firstCampaignProgress > 1) {
                    GameCanvas.defaultState = 1;
                }
            }
            enumerateRecords.destroy();
        } catch (Exception ex) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception closeError) {

        }
    }

    /**
     * Saves gameMode, menu id and selected row before a new menu opens; the stack holds eight
     * levels, and changeState empties it when entering the root menu. Zeroing lastFrameTime lets
     * the next frame start without waiting.
     */
    private static void pushState() {
        GameCanvas.stateStackTop++;
        GameCanvas.savedModes[GameCanvas.stateStackTop] = GameCanvas.gameMode;
        GameCanvas.savedSubStates[GameCanvas.stateStackTop] = GameCanvas.currentMenuId;
        GameCanvas.savedSelections[GameCanvas.stateStackTop] = GameCanvas.selectedRow;
        GameCanvas.selectedRow = 1;
        GameCanvas.lastFrameTime = 0L;
    }

    /**
     * Returns to the menu on top of the stack, restoring mode and selection through setState.
     * Leaving a level list starts the root menu's slide back from the side it came from, with
     * menuShift ±4.
     */
    private static void popState() {
        if (GameCanvas.currentMenuId == 2) {
            GameCanvas.menuShift = -4;
        }
        if (GameCanvas.currentMenuId == 5) {
            GameCanvas.menuShift = 4;
        }
        GameCanvas.gameMode = GameCanvas.savedModes[GameCanvas.stateStackTop];
        GameCanvas.setState(GameCanvas.savedSubStates[GameCanvas.stateStackTop],
                GameCanvas.savedSelections[GameCanvas.stateStackTop]);
        GameCanvas.stateStackTop--;
        GameCanvas.lastFrameTime = 0L;
    }

    // Menu entries with 0x20000 set are hidden, with 0x10000 set not selectable
    static void setState(final byte menuId, final byte selection) {
        // Entries are bytes, so only negative ones such as -1 carry those bits after sign
        // extension; -1 entries are therefore neither counted nor selectable. Menus 1 and 12 start
        // the looped music if nothing is playing. Other menus stop sound, except level lists 2 and
        // 5 and confirmation menu 13 for command 36.
        GameCanvas.currentMenuId = menuId;
        GameCanvas.selectedRow = selection;

        GameCanvas.menuItems = GameCanvas.menuDefs[menuId];
        GameCanvas.itemCount = 0;
        GameCanvas.selectableCount = 0;
        // Counts entries 2..length-3, between the title and the two soft-key commands.
        for (int i = 2; i <= GameCanvas.menuItems.length - 3; ++i) {
            if ((GameCanvas.menuItems[i] & 0x20000) == 0x0) {
                ++GameCanvas.itemCount;
                if ((GameCanvas.menuItems[i] & 0x10000) == 0x0) {
                    ++GameCanvas.selectableCount;
                }
            }
        }
        if (GameCanvas.selectableCount > 0) {
            // Moves forward, wrapping to 2, to the first usable entry; the loop only runs when a
            // selectable entry exists, so it ends.
            while ((GameCanvas.menuItems[GameCanvas.selectedRow] & 0x30000) != 0x0) {
                ++GameCanvas.selectedRow;
                if (GameCanvas.selectedRow > GameCanvas.menuItems.length - 3) {
                    GameCanvas.selectedRow = 2;
                }
            }
        }
        if (menuId == 1 || menuId == 12) {
            GameCanvas.menuCursor = 2;
            if (getCurrentSound() == -1) {
                playSoundLooped(1, 50);
            }
        } else if (menuId != 2 && menuId != 5) {
            if (menuId != 13 || GameCanvas.pendingCommand != 36) {
                stopSound();
            }
        }
    }

    /**
     * Opens a menu with its first entry selected, pushing the current one. Entering the root menu
     * empties the stack first, so backing out from there goes no further.
     */
    static void changeState(final byte menuId) {
        if (menuId == GameCanvas.defaultState) {
            GameCanvas.stateStackTop = -1;
        }
        if (menuId == 13) {
            GameWorld.frameTimer = -1;
        }
        pushState();
        setState(menuId, (byte) 2);
    }

    /**
     * Turns this frame's key edges into menu actions. Keys are tested as pairs of keyToMask bits:
     * 0x404 (key 2, code -1) and 0x900 (key 8, code -2) move the selection, 0x1010 (4, -3) and
     * 0x2040 (6, -4) act as left and right, 0x4020 (5, -5) selects, and 0x8000 and 0x10000 (codes
     * -6, -7) run the soft-key commands at the end of menuItems. Moves and selection act on
     * release edges; soft keys act on press edges.
     */
    static void handleInput() {
        if (GameCanvas.gameMode == 0) {
            return;
        }

        // Cheat code input on the in-game menu
        if (GameCanvas.currentMenuId == 3) {
            // Each released key must match the next mask in cheatSequence, or progress restarts at
            // 0. Once the sequence is complete, keys 0 to 9 toggle the matching flag.
            if (GameWorld.cheatProgress < GameWorld.cheatSequence.length) {
                if (GameCanvas.releasedKeys > 0) {
                    GameWorld.cheatProgress = ((GameCanvas.releasedKeys & GameWorld.cheatSequence[GameWorld.cheatProgress]) != 0x0) ? (GameWorld.cheatProgress + 1) : 0;
                }
            } else if (GameWorld.cheatProgress == GameWorld.cheatSequence.length) {
                if ((GameCanvas.releasedKeys & 0x1) != 0x0) {
                    GameWorld.cheatFlags[0] = !GameWorld.cheatFlags[0];
                    GameWorld.cheatProgress = 0;
                } else if ((GameCanvas.releasedKeys & 0x2) != 0x0) {
                    GameWorld.cheatFlags[1] = !GameWorld.cheatFlags[1];
                    GameWorld.cheatProgress = 0;
                } else if ((GameCanvas.releasedKeys & 0x4) != 0x0) {
                    GameWorld.cheatFlags[2] = !GameWorld.cheatFlags[2];
                    GameWorld.cheatProgress = 0;
                } else if ((GameCanvas.releasedKeys & 0x8) != 0x0) {
                    GameWorld.cheatFlags[3] = !GameWorld.cheatFlags[3];
                    GameWorld.cheatProgress = 0;

                    // Key 3 marks every tile through markTiles; its flag is set back to false at
                    // once.
                    if (GameWorld.fogGrid != null) {
                        for (int i = 0; i < GameWorld.fogGrid.length; ++i) {
                            for (int j = 0; j < GameWorld.fogGrid[0].length; ++j) {

                                GameScreenPainter.revealTiles(i, j);

                            }
                        }
                    }
                    GameWorld.cheatFlags[3] = false;
                } else if ((GameCanvas.releasedKeys & 0x10) != 0x0) {
                    GameWorld.cheatFlags[4] = !GameWorld.cheatFlags[4];
                    GameWorld.cheatProgress = 0;

                } else if ((GameCanvas.releasedKeys & 0x20) != 0x0) {
                    GameWorld.cheatFlags[5] = !GameWorld.cheatFlags[5];
                    GameWorld.cheatProgress = 0;

                } else if ((GameCanvas.releasedKeys & 0x40) != 0x0) {
                    if (GameWorld.researched != null) {
                        for (int i = 0; i < GameWorld.researched.length; ++i) {
                            GameWorld.researched[i] = 1;
                        }
                    }
                    GameWorld.cheatFlags[6] = !GameWorld.cheatFlags[6];
                    GameWorld.cheatProgress = 0;

                } else if ((GameCanvas.releasedKeys & 0x80) != 0x0) {
                    GameWorld.cheatFlags[7] = !GameWorld.cheatFlags[7];
                    GameWorld.cheatProgress = 0;
                } else if ((GameCanvas.releasedKeys & 0x100) != 0x0) {
                    // Key 8 also sets fixed progress values and makes menu 1 the root.
                    GameWorld.cheatFlags[8] = !GameWorld.cheatFlags[8];
                    GameWorld.firstCampaignProgress = 11;
                    GameWorld.secondCampaignProgress = 2;
                    GameWorld.lastLevelLoaded = 12;
                    GameWorld.unlockedHelpTopics = 9;
                    GameCanvas.defaultState = 1;
                    GameWorld.cheatProgress = 0;
                } else if ((GameCanvas.releasedKeys & 0x200) != 0x0) {
                    GameWorld.cheatFlags[9] = !GameWorld.cheatFlags[9];
                    GameWorld.cheatProgress = 0;

                }
            }
        }

        // While the resume screen is shown, input only waits for a select release.
        if (GameCanvas.resumePending) {
            if ((GameCanvas.releasedKeys & 0x4020) != 0x0) {
                GameCanvas.resumePending = false;
            }
            return;
        }
        if (GameCanvas.selectableCount > 0) {
            if ((GameCanvas.releasedKeys & 0x404) != 0x0) {
                GameCanvas.lastSelectedRow = GameCanvas.selectedRow;
                // Moves firstShownObjective back to the previous building whose entry 4 is not 3 and
                // recomputes the list offset.
                if (GameWorld.firstShownObjective > 0) {
                    for (int i = GameWorld.firstShownObjective - 1; i >= 0; --i) {
                        GameWorld.firstShownObjective--;
                        if (GameWorld.levelObjectives[i][4] != 3) {
                            LevelScreen.computeListOffset();
                            break;
                        }
                    }
                }
                if (GameCanvas.gameMode != 8) {
                    while (true) {
                        // Stepping up: in menu 7, from row 2 or above, the selection jumps to row
                        // unlockedHelpTopics + 1. Below row 2 it wraps to the last row shown, which in the
                        // level lists is the unlocked count + 1 capped at 11. Example: menu 2 with
                        // mode 4 wraps to row 5.
                        GameCanvas.selectedRow = (GameCanvas.currentMenuId == 7 && GameCanvas.selectedRow <= 2) ? (byte) (GameWorld.unlockedHelpTopics + 1) : (byte) (GameCanvas.selectedRow - 1);
                        if (GameCanvas.selectedRow <= 1) {
                            GameCanvas.selectedRow = ((GameCanvas.currentMenuId == 2) ? ((GameWorld.firstCampaignProgress > 9) ? (byte) 11 : ((byte) (GameWorld.firstCampaignProgress + 1))) : ((GameCanvas.currentMenuId == 5) ? ((GameWorld.secondCampaignProgress > 9) ? (byte) 11 : ((byte) (GameWorld.secondCampaignProgress + 1))) : ((byte) (GameCanvas.menuItems.length - 3))));
                        }
                        if ((GameCanvas.menuItems[GameCanvas.selectedRow] & 0x30000) == 0x0) {
                            break;
                        }
                    }
                }
            } else if ((GameCanvas.releasedKeys & 0x900) != 0x0) {
                GameCanvas.lastSelectedRow = GameCanvas.selectedRow;
                // In build-list mode 1, firstShownObjective moves forward to the next building whose entry
                // 4 is not 3.
                if (GameWorld.buildListMode == 1) {
                    for (int i = GameWorld.firstShownObjective + 1; i < GameWorld.levelObjectives.length; ++i) {
                        GameWorld.firstShownObjective++;
                        if (GameWorld.levelObjectives[i][4] != 3) {
                            LevelScreen.computeListOffset();
                            break;
                        }
                    }
                }

                if (GameCanvas.currentMenuId == 2) {
                    while (true) {
                        ++GameCanvas.selectedRow;
                        // Level lists wrap after the last unlocked row, at most 11. Example: with
                        // mode 3, stepping down from row 4 wraps to 2.
                        if (GameCanvas.selectedRow > GameWorld.firstCampaignProgress + 1
                                || GameCanvas.selectedRow > 11) {
                            GameCanvas.selectedRow = 2;
                        }
                        if ((GameCanvas.menuItems[GameCanvas.selectedRow] & 0x30000) == 0x0) {
                            break;
                        }
                    }
                } else if (GameCanvas.currentMenuId == 5) {
                    while (true) {
                        ++GameCanvas.selectedRow;
                        if (GameCanvas.selectedRow > GameWorld.secondCampaignProgress + 1
                                || GameCanvas.selectedRow > 11) {
                            GameCanvas.selectedRow = 2;
                        }
                        if ((GameCanvas.menuItems[GameCanvas.selectedRow] & 0x30000) == 0x0) {
                            break;
                        }
                    }
                } else if (GameCanvas.gameMode != 8) {
                    while (true) {
                        // Menu 7 wraps after its unlockedHelpTopics rows.
                        GameCanvas.selectedRow = ((GameCanvas.currentMenuId == 7 && GameCanvas.selectedRow - 1 >= GameWorld.unlockedHelpTopics) ? ((byte) 2) : ((byte) (GameCanvas.selectedRow + 1)));
                        if (GameCanvas.selectedRow > GameCanvas.menuItems.length - 3) {
                            GameCanvas.selectedRow = 2;
                        }
                        if ((GameCanvas.menuItems[GameCanvas.selectedRow] & 0x30000) == 0x0) {
                            break;
                        }
                    }
                }
            }
        }
        int command;

        // Soft keys act on press; -1 means the key has no command.
        if ((GameCanvas.pressedKeys & 0x8000) != 0x0 && GameCanvas.gameMode != 8) {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == -1) {
                return;
            }
            command = GameCanvas.menuItems[GameCanvas.menuItems.length - 2];
        } else if ((GameCanvas.pressedKeys & 0x10000) != 0x0 && GameCanvas.gameMode != 8) {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == -1) {
                return;
            }
            command = GameCanvas.menuItems[GameCanvas.menuItems.length - 1];
        } else {
            // In mode 7, select runs the highlighted command and returns to mode 5.
            if (GameCanvas.gameMode == 7 && (GameCanvas.releasedKeys & 0x4020) != 0x0) {
                handleKeyAction(GameCanvas.menuItems[GameCanvas.selectedRow]);
                GameCanvas.gameMode = 5;
                return;
            }
            // In mode 8, select returns to the saved mode in objectivesReturnMode; key star does so only when
            // objectivesReturnMode is 2. Returning to mode 6 reopens the sub-menu.
            if (GameCanvas.gameMode == 8
                    && ((GameCanvas.releasedKeys & 0x4020) != 0x0
                    || (GameCanvas.pressedKeys & 0x40000) != 0x0)) {
                if ((GameCanvas.releasedKeys & 0x4020) == 0x0 && GameWorld.objectivesReturnMode != 2) {
                    return;
                }
                GameCanvas.gameMode = GameWorld.objectivesReturnMode;
                if (GameWorld.objectivesReturnMode == 6) {
                    GameWorld.subMenuState = 1;
                    GameWorld.backFromObjectives = true;
                }
                GameWorld.needsRedraw = true;
                return;
            }
            if ((GameCanvas.releasedKeys & 0x4020) != 0x0) {
                if (GameCanvas.selectableCount <= 0) {
                    return;
                }
            } else {
                // Right in level list 2 switches to list 5 when secondCampaignProgress is above 0; left in list
                // 5 switches back.
                if ((GameCanvas.releasedKeys & 0x2040) != 0x0 && GameCanvas.currentMenuId == 2) {
                    if (GameWorld.secondCampaignProgress > 0) {
                        setState((byte) 5, (byte) 2);
                    }
                    return;
                }
                if ((GameCanvas.releasedKeys & 0x1010) != 0x0 && GameCanvas.currentMenuId == 5) {
                    setState((byte) 2, (byte) 2);
                    return;
                }
                // Left and right only act on the toggle entries
                boolean toggleItem = GameCanvas.menuItems[GameCanvas.selectedRow] == 61
                        || GameCanvas.menuItems[GameCanvas.selectedRow] == 17
                        || GameCanvas.menuItems[GameCanvas.selectedRow] == 76;
                // && binds before ?:, so the test is (right released and toggle entry). A right
                // press on a toggle entry goes on if anything is selectable; otherwise only a left
                // press on a toggle entry goes on, and every other key returns.
                if ((GameCanvas.releasedKeys & 0x2040) != 0x0 && toggleItem
                        ? GameCanvas.selectableCount <= 0
                        : (GameCanvas.releasedKeys & 0x1010) == 0x0 || !toggleItem || GameCanvas.selectableCount <= 0) {
                    return;
                }
            }
            command = GameCanvas.menuItems[GameCanvas.selectedRow];
        }

        handleKeyAction(command);
    }

    /**
     * Runs a menu command. Commands with bit 0x10000 set, which after sign extension are the
     * negative bytes, are ignored, as is any command while a slide between menus is running. In
     * menu 7 with no entries, only 35 acts. Commands that leave the switch through break pop the
     * menu stack at the end.
     */
    private static void handleKeyAction(final int command) {
        if ((command & 0x10000) != 0x0) {
            return;
        }
        // A scrollPos strictly between 0 and scrollMax means a slide is still running.
        if (GameCanvas.scrollPos < GameCanvas.scrollMax && GameCanvas.scrollPos > 0
                && (GameCanvas.currentMenuId == 2 || GameCanvas.currentMenuId == 5 || GameCanvas.menuShift != 0)) {
            return;
        }
        final int gameCommand = command & 0xFFFF;

        if (GameCanvas.currentMenuId == 7 && GameWorld.unlockedHelpTopics == 0 && gameCommand != 35) {
            return;
        }
        // Every non-empty row of menuDefs starts with 1, so the other branch only handles 34 and
        // 35.
        if (GameCanvas.menuItems[0] == 1) {
            switch (gameCommand) {
                case 4: {
                    if (GameCanvas.currentMenuId == 3) {
                        GameWorld.frameTimer = -1;
                        changeState((byte) 11);
                        return;
                    }
                    changeState((byte) 6);
                    return;
                }
                case 5: {
                    GameWorld.frameTimer = -1;
                    // Measures each list item's two strings without drawing to get its height,
                    // plus 20, then starts a scrolling list in mode 14.
                    for (int i = 0; i < GameWorld.creditEntries.length; ++i) {
                        GameWorld.creditEntries[i][2] = GameCanvas.drawTextAt(GameCanvas.screenGraphics, GameWorld.fontSprites[3], 3, i * 2, 20, 20, 4, false);
                        GameWorld.creditEntries[i][2] += GameCanvas.drawTextAt(GameCanvas.screenGraphics, GameWorld.fontSprites[0], 3, i * 2 + 1, 20, 20, 4, false) + 20;
                        GameWorld.creditEntries[i][1] = 176;
                    }
                    GameWorld.creditSlideX = 0;
                    GameWorld.creditIndex = 0;
                    GameWorld.creditTimer = 0;
                    GameWorld.creditPhase = 1;
                    GameCanvas.gameMode = 14;
                    GameCanvas.stopSound();
                    return;
                }
                case 17: {
                    // Sound toggle: turning it off stops playback. Turning it on restarts the menu
                    // music in mode 5, and otherwise plays a sample sound once.
                    GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                    if (!GameCanvas.soundEnabled) {
                        GameCanvas.stopSound();
                        return;
                    }
                    if (GameCanvas.gameMode == 5) {
                        GameCanvas.playSoundLooped(1, 50);
                        return;
                    }
                    GameCanvas.playSoundOnce(GameWorld.sceneType == 0 ? 13 : 17);
                    // Spins on the clock for 800 ms, holding up the calling thread meanwhile.
                    long startTime = System.currentTimeMillis();
                    while (System.currentTimeMillis() - startTime < 800L) {
                    }
                    return;
                }
                case 18: {
                    GameCanvas.changeState((byte) 8);
                    return;
                }
                case 24: {
                    // In menu 13, 24 carries out the pending command. Pending 51 skips the pop and
                    // only switches to mode 3.
                    if (GameCanvas.currentMenuId == 13) {
                        if (GameCanvas.pendingCommand != 51) {
                            popState();
                        }
                        switch (GameCanvas.pendingCommand) {
                            case 36:
                                // Pending 36 resets progress to level 1, saves, makes menu 12 the
                                // root and opens level list 2 with the stack emptied.
                                GameWorld.selectedLevel = 1;
                                GameWorld.firstCampaignProgress = 1;
                                GameWorld.secondCampaignProgress = 0;
                                GameCanvas.saveOrLoadRecord(true);
                                GameCanvas.scrollPos = GameCanvas.scrollMax >> 1;
                                GameCanvas.defaultState = 12;
                                GameCanvas.stateStackTop = -1;
                                GameCanvas.changeState((byte) 2);
                                break;
                            case 51:
                                GameCanvas.gameMode = 3;
                                return;
                            case 54:
                                GameCanvas.gameMode = 9;
                                return;
                            case 55:
                                GameCanvas.gameMode = 9;
                                // Pending 55 also sets restartPending, so the next loading sequence
                                // stops at step 4.
                                GameCanvas.restartPending = true;
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    // Outside menu 13, 24 turns sound on and 25 turns it off. In mode 5, both open
                    // the root menu with the resume screen.
                    GameCanvas.soundEnabled = true;
                    if (GameCanvas.gameMode == 5) {
                        GameCanvas.resumePending = true;
                        GameCanvas.changeState(GameCanvas.defaultState);
                        GameWorld.frameTimer = 0;
                        return;
                    }
                    GameWorld.subMenuState = 0;
                    GameWorld.needsRedraw = true;
                    return;
                }
                case 25: {
                    // 25 in menu 13 cancels the pending command by popping back.
                    if (GameCanvas.currentMenuId == 13) {
                        switch (GameCanvas.pendingCommand) {
                            case 36:
                            case 51:
                            case 54:
                            case 55:
                                GameWorld.frameTimer = -1;
                                popState();
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    GameCanvas.soundEnabled = false;
                    if (GameCanvas.gameMode == 5) {
                        GameCanvas.changeState(GameCanvas.defaultState);
                        GameWorld.frameTimer = 0;
                        GameCanvas.resumePending = true;
                        return;
                    }
                    GameWorld.subMenuState = 0;
                    GameWorld.needsRedraw = true;
                    return;
                }
                case 26: {
                    // Commands 26–32 each store a different languageChoice, reload the text pages,
                    // open menu 0 on the first run or the root menu otherwise, and save.
                    GameCanvas.languageChoice = 0;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 27: {
                    GameCanvas.languageChoice = 5;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 28: {
                    GameCanvas.languageChoice = 1;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 29: {
                    GameCanvas.languageChoice = 3;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 30: {
                    GameCanvas.languageChoice = 4;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 31: {
                    GameCanvas.languageChoice = 6;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 32: {
                    GameCanvas.languageChoice = 2;
                    loadTextPages();
                    changeState((GameCanvas.firstRun) ? (byte) 0 : GameCanvas.defaultState);
                    GameCanvas.firstRun = false;
                    saveOrLoadRecord(true);
                    return;
                }
                case 34: {
                    // 34 re-dispatches the highlighted entry, so a soft key can act as select.
                    handleKeyAction(GameCanvas.menuItems[GameCanvas.selectedRow]);
                    return;
                }
                case 35: {
                    // 35 backs out. In menu 3 it returns to play in mode 2, and the level lists go
                    // to the root menu. Other menus save first when they are 11 or 6, then pop.
                    if (GameCanvas.currentMenuId == 3) {
                        GameWorld.frameTimer = -1;
                        GameCanvas.gameMode = 2;
                        GameWorld.needsRedraw = true;
                        GameWorld.subMenuState = 0;
                        GameCanvas.resetInput(2);
                        return;
                    }
                    if (GameCanvas.currentMenuId != 2 && GameCanvas.currentMenuId != 5) {
                        if (GameCanvas.currentMenuId == 11 || GameCanvas.currentMenuId == 6) {
                            saveOrLoadRecord(true);
                        }
                        GameWorld.frameTimer = -1;
                        break;
                    }
                    GameWorld.frameTimer = -1;
                    GameCanvas.changeState(GameCanvas.defaultState);
                    return;
                }
                case 36: {
                    // From menu 1, 36 asks for confirmation in menu 13 with question string 103;
                    // elsewhere it resets progress to level 1 at once.
                    if (GameCanvas.currentMenuId == 1) {
                        GameCanvas.pendingQuestion = 103;
                        GameCanvas.pendingCommand = 36;
                        GameCanvas.changeState((byte) 13);
                        GameCanvas.selectedRow = 3;
                        return;
                    }
                    GameWorld.selectedLevel = 1;
                    GameWorld.firstCampaignProgress = 1;
                    GameWorld.secondCampaignProgress = 0;
                    GameCanvas.scrollPos = GameCanvas.scrollMax >> 1;
                    GameCanvas.changeState((byte) 2);
                    return;
                }
                case 37: {
                    GameCanvas.scrollPos = GameCanvas.scrollMax >> 1;
                    GameCanvas.changeState((byte) 2);
                    return;
                }
                case 40: {
                    GameWorld.subMenuState = 0;
                    GameCanvas.gameMode = 2;
                    GameWorld.needsRedraw = true;
                    GameCanvas.resetInput(2);
                    return;
                }
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50: {
                    if (GameCanvas.currentMenuId == 2) {
                        // Level commands 41–50 select levels 1–10 in list 2 and 11–20 in list 5.
                        // Example: 43 gives 3 or 13.
                        GameWorld.selectedLevel = (byte) (gameCommand - 41 + 1);
                        LevelScreen.drawLoadingScreen();
                        GameCanvas.gameMode = 1;
                        return;
                    }
                    GameWorld.selectedLevel = (byte) (10 + (gameCommand - 41 + 1));
                    LevelScreen.drawLoadingScreen();
                    GameCanvas.gameMode = 1;
                    return;
                }
                case 51: {
                    if (GameCanvas.currentMenuId == 3) {
                        GameWorld.frameTimer = -1;
                        GameCanvas.changeState((byte) 13);
                        GameCanvas.pendingQuestion = 104;
                        GameCanvas.pendingCommand = 51;
                        GameCanvas.selectedRow = 3;
                        return;
                    }
                    GameCanvas.changeState((byte) 13);
                    GameCanvas.pendingQuestion = 105;
                    GameCanvas.pendingCommand = 51;
                    GameCanvas.selectedRow = 3;
                    return;
                }
                case 52: {
                    GameWorld.subMenuState = 0;
                    // Entering the map stores the current mode in objectivesReturnMode, unless already in map
                    // mode, so select can return to it.
                    if (GameCanvas.gameMode != 8) {
                        GameWorld.objectivesReturnMode = GameCanvas.gameMode;
                    }
                    GameScreenPainter.layoutQuestList();
                    GameCanvas.gameMode = 8;
                    GameWorld.backFromObjectives = true;
                    return;
                }
                case 54:
                case 82: {
                    if (GameCanvas.currentMenuId == 3) {
                        GameWorld.frameTimer = -1;
                        GameCanvas.changeState((byte) 13);
                        GameCanvas.pendingQuestion = 104;
                        GameCanvas.pendingCommand = 54;
                        GameCanvas.selectedRow = 3;
                        return;
                    }
                    GameCanvas.gameMode = 9;
                    return;
                }
                case 55: {
                    GameWorld.frameTimer = -1;
                    GameCanvas.changeState((byte) 13);
                    GameCanvas.pendingQuestion = 104;
                    GameCanvas.pendingCommand = 55;
                    GameCanvas.selectedRow = 3;
                    return;
                }
                case 61: {
                    GameCanvas.hintOn = !GameCanvas.hintOn;
                    return;
                }
                case 64: {
                    GameWorld.frameTimer = -1;
                    GameCanvas.changeState((byte) 7);
                    return;
                }
                case 65: {
                    if (GameWorld.unlockedHelpTopics > 0) {
                        GameWorld.needsRedraw = true;
                        GameWorld.helpTopic = 0;
                        GameWorld.frameTimer = 0;
                        GameCanvas.gameMode = 12;
                    }
                    return;
                }
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73: {
                    GameWorld.needsRedraw = true;
                    // Commands 66–73 select hints 1–8; 65 selects hint 0, but only when grid
                    // entries exist.
                    GameWorld.helpTopic = 0 + (gameCommand - 65);
                    GameWorld.frameTimer = 0;
                    GameCanvas.gameMode = 12;
                    return;
                }
                case 76: {
                    // Cycles 0, 1, 2, 0.
                    GameCanvas.difficulty = (GameCanvas.difficulty + 1) % 3;
                    return;
                }
                case 80:
                case 81: {
                    GameWorld.exitRequested = 1;
                    GameWorld.clearScreen();
                    GameWorld.subMenuState = 0;
                    return;
                }
                default: {
                    // Commands not listed switch to mode 7.
                    GameCanvas.gameMode = 7;
                    return;
                }
            }
        } else {

            switch (gameCommand) {
                case 34: {
                    handleKeyAction(GameCanvas.menuItems[GameCanvas.selectedRow]);
                    return;
                }
                case 35: {
                    break;
                }
                default: {
                    return;
                }
            }
        }
        // Reached only through a break: command 35 outside menu 3 and the level lists, in either
        // branch, pops back to the previous menu.
        popState();
    }

    /**
     * Draws the title-style menus: the root menu, menus 1 and 12, and the sliding level lists 2
     * and 5, with soft-key icons. The level lists slide 10 pixels per frame toward their side. The
     * root menu's x follows menuShift, which this method moves one step toward 0 each call. While
     * resumePending is set, only the resume screen is drawn.
     */
    static void drawMainMenu(Sprite font, Graphics graphics) {
        int fontHeight = font.moduleHeights[0] & 0xFF;
        int spacing = font.getLineHeight() + 4;
        int menuHeight = (GameCanvas.menuItems.length - 4) * fontHeight + spacing * (GameCanvas.menuItems.length - 3);
        // (208 - menuHeight) >> 1 centres the block on the 208-pixel screen; the subtraction binds
        // before the shift.
        int top = 208 - menuHeight >> 1;
        if (GameCanvas.resumePending) {
            LevelScreen.drawTitle();
            return;
        }
        // Slide between the two level lists
        if (GameCanvas.currentMenuId == 2) {
            if (GameCanvas.scrollPos > 0) {
                GameCanvas.scrollPos -= 10;
            }
            if (GameCanvas.scrollPos < 0) {
                GameCanvas.scrollPos = 0;
            }
        } else if (GameCanvas.currentMenuId == 5) {
            if (GameCanvas.scrollPos < GameCanvas.scrollMax) {
                GameCanvas.scrollPos += 10;
            }
            if (GameCanvas.scrollPos > GameCanvas.scrollMax) {
                GameCanvas.scrollPos = GameCanvas.scrollMax;
            }
        } else if (GameCanvas.currentMenuId == GameCanvas.defaultState) {
            // Example: after popState from list 5, menuShift 4 gives scrollPos 50 + 44 = 94, then
            // 83, 72, 61 and 50 on the following frames.
            GameCanvas.scrollPos = (GameCanvas.scrollMax >> 1) + GameCanvas.menuShift * GameCanvas.shiftStep;
        }
        Sprite background = GameWorld.menuSprites[3];
        GameWorld.fillRectangle(graphics, 0, 0, 0, 176, 208);
        background.drawFrame(graphics, 0, 88, 104, 0, 0, 0);
        if (GameCanvas.currentMenuId != 2 && GameCanvas.currentMenuId != 5) {
            GameWorld.menuSprites[2].drawFrame(GameCanvas.screenGraphics, 0, 88, 35, 0, 0, 0);
        }
        if (GameCanvas.menuItems[1] > -1) {
            if (GameCanvas.currentMenuId == 2) {
                GameWorld.menuSprites[0].drawFrame(graphics, 7, 88, 14, 0, 0, 0);
                drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[1], 88, 6, 17, true);
            } else if (GameCanvas.currentMenuId == 5) {
                GameWorld.menuSprites[0].drawFrame(graphics, 8, 88, 14, 0, 0, 0);
                drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[1], 88, 6, 17, true);
            }
        } else {
            graphics.drawRect(28, top - 1, 119, menuHeight + 1);
            graphics.setColor(68);
            graphics.fillRect(29, top, 118, menuHeight);
        }
        if (GameCanvas.currentMenuId == 2 || GameCanvas.currentMenuId == 5) {
            drawTextBlock(graphics, GameWorld.fontSprites, GameWorld.fontSprites[0], 1, 37, 0, 51, 188, 74, 24, 0, 17);
        }
        if (GameCanvas.currentMenuId == 2) {
            if (GameWorld.secondCampaignProgress > 0) {
                GameWorld.menuSprites[4].drawAnimFrame(graphics, 0, GameWorld.frameTimer % GameWorld.menuSprites[4].frameCounts[0], 126, 185, 0, 0, 0);
            }
        } else if (GameCanvas.currentMenuId == 5) {
            GameWorld.menuSprites[4].drawAnimFrame(graphics, 1, GameWorld.frameTimer % GameWorld.menuSprites[4].frameCounts[0], 50, 188, 0, 0, 0);
        }
        int y = top + spacing;
        font.setPalette(0);
        int direction = GameCanvas.selectedRow - GameCanvas.lastSelectedRow;
        byte unlocked = GameWorld.firstCampaignProgress;
        if (unlocked > 10) {
            unlocked = 10;
        }
        // Level lists draw rows 2..unlocked+1, with unlocked capped at 10.
        int rowEnd = unlocked + 4;
        if (GameCanvas.currentMenuId != 5 && GameCanvas.currentMenuId != 2) {
            GameCanvas.menuScrollBottom = 0;
            GameCanvas.menuScrollTop = 0;
            rowEnd = GameCanvas.menuItems.length;
        } else {
            y += 20;
            // Scroll the level list so that at most six entries show
            if (unlocked > 6) {
                // Moving down past the sixth row shown scrolls by one, and jumping to the last row
                // shows the last six. Moving up above the window scrolls back, and wrapping to row
                // 2 shows the first six.
                if (direction > 0) {
                    if (GameCanvas.selectedRow - 2 == 6 + GameCanvas.menuScrollTop) {
                        GameCanvas.menuScrollTop++;
                        GameCanvas.menuScrollBottom--;
                    } else if (GameCanvas.selectedRow - 1 == unlocked) {
                        GameCanvas.menuScrollBottom = 0;
                        GameCanvas.menuScrollTop = unlocked - 6;
                    }
                } else if (GameCanvas.selectedRow - 1 == unlocked - 6 - GameCanvas.menuScrollBottom) {
                    GameCanvas.menuScrollTop--;
                    GameCanvas.menuScrollBottom++;
                } else if (GameCanvas.selectedRow == 2) {
                    GameCanvas.menuScrollBottom = unlocked - 6;
                    GameCanvas.menuScrollTop = 0;
                }
            }
        }
        // menuCursor follows the selection one step per frame and wraps between 2 and length-2.
        if (GameCanvas.currentMenuId == 1 || GameCanvas.currentMenuId == 12) {
            if (GameCanvas.selectedRow == GameCanvas.menuItems.length - 3) {
                GameCanvas.menuCursor = GameCanvas.menuItems.length - 2;
            } else if (GameCanvas.selectedRow == 2) {
                GameCanvas.menuCursor = 2;
            } else if (GameCanvas.selectedRow < GameCanvas.menuCursor) {
                GameCanvas.menuCursor = GameCanvas.menuCursor - 1;
            } else if (GameCanvas.selectedRow > GameCanvas.menuCursor) {
                GameCanvas.menuCursor = GameCanvas.menuCursor + 1;
            }
            if (GameCanvas.menuCursor < 2) {
                GameCanvas.menuCursor = GameCanvas.menuItems.length - 2;
            } else if (GameCanvas.menuCursor > GameCanvas.menuItems.length - 2) {
                GameCanvas.menuCursor = 2;
            }
        }
        for (int row = 2 + GameCanvas.menuScrollTop; row < rowEnd - 2 - GameCanvas.menuScrollBottom; row++) {
            boolean drawBlink = false;
            if (row == GameCanvas.selectedRow) {
                graphics.setColor(12281344);
                if (GameCanvas.currentMenuId == 2) {
                    GameWorld.menuSprites[0].drawFrame(graphics, 3, 126 + GameCanvas.scrollPos - 8, y, 0, 0, 0);
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[row], 116 + GameCanvas.scrollPos - 8, y + 2, 17, true);
                    y += fontHeight + spacing;
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], 83 + row - 2, 116 + GameCanvas.scrollPos - 8, y, 17, true);
                    y++;
                } else if (GameCanvas.currentMenuId == 5) {
                    GameWorld.menuSprites[0].drawFrame(graphics, 1, 38 + GameCanvas.scrollPos - 40 - 4, y, 0, 0, 0);
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[row], 55 + GameCanvas.scrollPos - 40 - 4, y + 2, 17, true);
                    y += fontHeight + spacing;
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], 83 + row + 10 - 2, 55 + GameCanvas.scrollPos - 40 - 4, y, 17, true);
                    y++;
                } else if (GameCanvas.menuShift != 0) {
                    // Entry 17 is shown as label 59 or 60, depending on soundEnabled.
                    byte label = GameCanvas.menuItems[row] == 17 ? (GameCanvas.soundEnabled ? (byte) 59 : (byte) 60) : GameCanvas.menuItems[row];
                    GameWorld.menuSprites[0].drawFrame(graphics, 4, 38 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30, 0, 0, 0);
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], label, 38 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30, 17, true);
                } else {
                    byte label = GameCanvas.menuItems[row] == 17 ? (GameCanvas.soundEnabled ? (byte) 59 : (byte) 60) : GameCanvas.menuItems[row];
                    GameWorld.menuSprites[0].drawFrame(graphics, 5, 38 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30, 0, 0, 0);
                    font.setPalette(label == 75 ? 1 : 0);
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], label, 38 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30, 17, true);
                    // The marker next to label 75 blinks, shown on two frames out of four while
                    // blinkMarkerOn is set.
                    drawBlink = label == 75 && GameCanvas.blinkMarkerOn && GameWorld.frameTimer % 4 < 2;
                }
            } else if (GameCanvas.currentMenuId == 2) {
                // Unselected level rows are drawn only up to the unlocked count.
                if (row - 1 <= GameWorld.firstCampaignProgress) {
                    GameWorld.menuSprites[0].drawFrame(graphics, 2, 126 + GameCanvas.scrollPos - 8, y, 0, 0, 0);
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[row], 126 + GameCanvas.scrollPos - 8, y, 17, true);
                }
            } else if (GameCanvas.currentMenuId == 5) {
                if (row - 1 <= GameWorld.secondCampaignProgress) {
                    GameWorld.menuSprites[0].drawFrame(graphics, 0, -2 + GameCanvas.scrollPos - 4, y, 0, 0, 0);
                    drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[row], 2 + GameCanvas.scrollPos - 4, y, 17, true);
                }
            } else if (GameCanvas.currentMenuId == GameCanvas.defaultState) {
                byte label = GameCanvas.menuItems[row] == 17 ? (GameCanvas.soundEnabled ? (byte) 59 : (byte) 60) : GameCanvas.menuItems[row];
                if (GameCanvas.menuItems[row] != -1) {
                    GameWorld.menuSprites[0].drawFrame(graphics, 4, 38 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30, 0, 0, 0);
                    font.setPalette(label == 75 ? 1 : 0);
                    // drawTextAt returns the extra height of multi-line labels, which pushes later
                    // rows down.
                    y += drawTextAt(graphics, font, GameCanvas.menuItems[0], label, 38 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30, 17, true);
                    drawBlink = label == 75 && GameCanvas.blinkMarkerOn && GameWorld.frameTimer % 4 < 2;
                }
            }
            if (drawBlink) {
                GameWorld.menuSprites[0].drawFrame(graphics, 6, 96 + GameCanvas.menuShift * GameCanvas.shiftStep + GameCanvas.scrollPos, y + 30 - 4, 0, 0, 0);
            }
            if (GameCanvas.menuItems[row] != -1) {
                y += fontHeight + spacing + 2;
            }
        }
        // Scroll arrows are drawn when fewer rows are shown than levels are unlocked.
        if (GameCanvas.menuItems.length - 2 - GameCanvas.menuScrollBottom - 2 - GameCanvas.menuScrollTop < GameWorld.firstCampaignProgress && GameCanvas.currentMenuId == 2) {
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0, 110, 40, 0, 0, 0);
            GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 2, 110, 158, 0, 0, 0);
        }
        // Soft-key icons: frame 135 for command 34 and 136 for 35, with the right key at x 164 and
        // the left key at x 1.
        if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1) {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 34) {
                GameWorld.interfaceSprite.drawFrame(graphics, 135, 164, 206, 0, 0, 0);
            } else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 35) {
                GameWorld.interfaceSprite.drawFrame(graphics, 136, 164, 206, 0, 0, 0);
            }
        }
        if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1) {
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 34) {
                GameWorld.interfaceSprite.drawFrame(graphics, 135, 1, 206, 0, 0, 0);
            } else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 35) {
                GameWorld.interfaceSprite.drawFrame(graphics, 136, 1, 206, 0, 0, 0);
            }
        }
        // menuShift decays toward 0 by one step per frame.
        if (GameCanvas.menuShift > 0) {
            GameCanvas.menuShift = GameCanvas.menuShift - 1;
        } else if (GameCanvas.menuShift < 0) {
            GameCanvas.menuShift = GameCanvas.menuShift + 1;
        }
    }

    /**
     * Draws list menus: the in-game menu 3, grid list 7, confirmation menu 13 with its wrapped
     * question, exit prompts 9 and 10, and titled menus, with a highlight bar on the selection. At
     * most seven rows are shown, and longer lists scroll as the level lists do. Toggle entries
     * show their current value as a different label.
     */
    static void drawListMenu(Sprite font, Graphics graphics) {
        int fontHeight = font.moduleHeights[0] & 0xFF;
        int spacing = font.getLineHeight() + 4;
        int rowCount = GameCanvas.menuItems.length;
        if (GameCanvas.currentMenuId == 7) {
            // Menu 7 shows only unlockedHelpTopics entries, so its row count is unlockedHelpTopics plus the four
            // fixed slots.
            rowCount = GameWorld.unlockedHelpTopics + 4;
        }
        // Rows beyond seven are scrolled
        int hiddenRows;
        if ((hiddenRows = rowCount - 4 - 7) < 0) {
            hiddenRows = 0;
        }
        // Example: unlockedHelpTopics 9 gives rowCount 13, two hidden rows and seven rows shown.
        int menuHeight = (rowCount - hiddenRows - 4) * fontHeight + spacing * (rowCount - hiddenRows - 3);
        for (int i = 2; i < GameCanvas.menuItems.length - 2; i++) {
            // Toggle labels may wrap onto more lines, so their extra height is measured and added.
            if (GameCanvas.menuItems[i] == 61 || GameCanvas.menuItems[i] == 76) {
                menuHeight += drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[i], 88, 0, 17, false);
            }
        }
        if (GameCanvas.currentMenuId != 9 && GameCanvas.currentMenuId != 10) {
            if (GameCanvas.currentMenuId == 13) {
                // Lays out the confirmation question at width 156 and height 60 to size the frame
                // around it.
                layoutText(GameWorld.fontSprites, GameWorld.icons, 1, GameCanvas.pendingQuestion, 0, 156, 60, 0);
                menuHeight += GameCanvas.segmentHeights[0] + 20;
            }
        } else {
            menuHeight += 23;
        }
        int top = 208 - menuHeight >> 1;
        int offsetY = 0;
        if (GameCanvas.currentMenuId == 3) {
            top += 23;
            offsetY = 13;
        } else if (GameCanvas.currentMenuId == 7) {
            if (GameWorld.tileSet != null) {
                top += 28;
                offsetY = 18;
            } else {
                top += 10;
            }
        }
        graphics.setColor(0);
        if (GameCanvas.menuItems[1] > -1) {
            if (GameCanvas.menuItems[1] == 17) {
                spacing = font.getLineHeight() + 7;
            } else {
                spacing = font.getLineHeight() + 3;
            }
            GameWorld.setClipRect(graphics, 0, 0, 176, 208);
            GameWorld.fillRectangle(graphics, 0, 0, 0, 176, 208);
            drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[1], 88, (208 - menuHeight >> 1) - 22, 17, true);
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1) {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 34) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 135, 164, 206, 0, 0, 0);
                } else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 35) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 136, 164, 206, 0, 0, 0);
                }
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1) {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 34) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 135, 1, 206, 0, 0, 0);
                } else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 35) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 136, 1, 206, 0, 0, 0);
                }
            }
        } else {
            if (GameCanvas.currentMenuId != 9 && GameCanvas.currentMenuId != 10) {
                if (GameCanvas.currentMenuId == 13) {
                    // The background is drawn only in the first frames after the menu opens, and
                    // any loaded level is released then.
                    if (GameWorld.frameTimer <= 2) {
                        if (GameWorld.tileSet != null) {
                            GameWorld.render();
                        }
                        GameWorld.setClipRect(graphics, 0, 0, 176, 208);
                        GameWorld.menuBackdrop.drawFrame(graphics, 0, 88, 104, 0, 0, 0);
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, top - 1, 176, menuHeight + 2);
                    GameWorld.icons.drawFrame(graphics, 16, 88, top - 5, 0, 0, 0);
                    GameWorld.icons.drawFrame(graphics, 6, 88, top + menuHeight - 1, 0, 0, 0);
                    GameWorld.interfaceSprite.drawFrame(graphics, 135, 1, 206, 0, 0, 0);
                    drawTextBlock(graphics, GameWorld.fontSprites, GameWorld.icons, 1, GameCanvas.pendingQuestion, 0, 10, top + 10, 156, 60, 0, 1);
                    top += GameCanvas.segmentHeights[0] + 20;
                } else {
                    GameWorld.setClipRect(GameCanvas.screenGraphics, 0, 0, 176, 208);
                    if (GameWorld.frameTimer <= 2) {
                        if (GameWorld.tileSet != null) {
                            GameWorld.render();
                        }
                        GameWorld.setClipRect(GameCanvas.screenGraphics, 0, 0, 176, 208);
                        if (GameCanvas.gameMode == 6) {
                            GameWorld.menuBackdrop.drawFrame(graphics, 0, 88, 104, 0, 0, 0);
                        }
                    }
                    if (GameCanvas.currentMenuId == 7) {
                        GameCanvas.screenGraphics.setColor(0);
                        GameCanvas.screenGraphics.fillRect(0, 49 + offsetY, 176, 126);
                        GameCanvas.screenGraphics.fillRect(57, 27 + offsetY, 62, 13);
                        drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.icons, 1, 64, 0, 57, 30 + offsetY, 61, 21, 0, 1);
                        GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 5, 88, 49 + offsetY, 0, 0, 0);
                        GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 6, 88, 175 + offsetY, 0, 0, 0);
                    } else {
                        GameCanvas.screenGraphics.setColor(0);
                        GameCanvas.screenGraphics.fillRect(57, 36 + offsetY, 62, 13);
                        GameCanvas.screenGraphics.fillRect(0, 58 + offsetY, 176, 109);
                        drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.icons, 1, 19, 0, 57, 39 + offsetY, 61, 21, 0, 1);
                        GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 5, 88, 58 + offsetY, 0, 0, 0);
                        GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 6, 88, 161 + offsetY + 6, 0, 0, 0);
                    }
                }
            } else {
                // Exit prompts rebuild the level view in their first frames and draw over it.
                if (GameWorld.frameTimer <= 5) {
                    GameWorld.setClipRect(GameCanvas.screenGraphics, 0, 0, 176, 208);
                    GameWorld.render();
                    GameWorld.needsRedraw = true;
                    GameWorld.drawHud();
                    GameWorld.releasePixelBuffer();
                    GameWorld.drawDialog(true);
                }
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, top - 5, 176, menuHeight + 10);
                GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 16, 88, top - 9, 0, 0, 0);
                GameWorld.icons.drawFrame(GameCanvas.screenGraphics, 6, 88, top + menuHeight + 7, 0, 0, 0);
                if (GameCanvas.currentMenuId == 9) {
                    drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.icons, 2, 10, 3, 0, top - 3, 176, 30, 0, 1);
                } else {
                    drawTextBlock(GameCanvas.screenGraphics, GameWorld.fontSprites, GameWorld.icons, 2, 11, 3, 0, top - 3, 176, 30, 0, 1);
                }
                top += 23;
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] > -1) {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 34) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 135, 164, 206, 0, 0, 0);
                } else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 1] == 35) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 136, 164, 206, 0, 0, 0);
                }
            }
            if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] > -1) {
                if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 34) {
                    // Menu 7 hides its left soft key while its list is empty.
                    if (GameCanvas.currentMenuId != 7 || GameWorld.unlockedHelpTopics > 0) {
                        GameWorld.interfaceSprite.drawFrame(graphics, 135, 1, 206, 0, 0, 0);
                    }
                } else if (GameCanvas.menuItems[GameCanvas.menuItems.length - 2] == 35) {
                    GameWorld.interfaceSprite.drawFrame(graphics, 136, 1, 206, 0, 0, 0);
                }
            }
        }
        int lineHeight = font.getLineHeight();
        // Rows are drawn with the line height raised by 2; it is restored after the loop.
        lineHeight += 2;
        font.setLineHeight(lineHeight);
        int y = top + spacing;
        font.setPalette(0);
        int direction = GameCanvas.selectedRow - GameCanvas.lastSelectedRow;
        if (hiddenRows != 0) {
            if (direction > 0) {
                if (GameCanvas.selectedRow - 2 == GameCanvas.menuScrollTop + 7) {
                    GameCanvas.menuScrollTop++;
                    GameCanvas.menuScrollBottom--;
                } else if (GameCanvas.selectedRow - 1 == rowCount - 4) {
                    GameCanvas.menuScrollBottom = 0;
                    GameCanvas.menuScrollTop = rowCount - 4 - 7;
                }
            } else if (GameCanvas.selectedRow - 1 == rowCount - 4 - 7 - GameCanvas.menuScrollBottom) {
                GameCanvas.menuScrollTop--;
                GameCanvas.menuScrollBottom++;
            } else if (GameCanvas.selectedRow == 2) {
                GameCanvas.menuScrollBottom = rowCount - 4 - 7;
                GameCanvas.menuScrollTop = 0;
            }
            if (GameCanvas.currentMenuId != 7) {
                GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0, 50, 50, 0, 0, 0);
                GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 2, 50, 50, 0, 0, 0);
            }
            if (GameCanvas.currentMenuId == 7 && GameWorld.unlockedHelpTopics > 7) {
                GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 0, 83, y - 15, 0, 0, 0);
                GameWorld.interfaceSprite.drawFrame(GameCanvas.screenGraphics, 2, 83, y + 88, 0, 0, 0);
            }
        } else {
            GameCanvas.menuScrollBottom = 0;
            GameCanvas.menuScrollTop = 0;
        }
        for (int row = 2 + GameCanvas.menuScrollTop; row < rowCount - 2 - GameCanvas.menuScrollBottom; row++) {
            if (GameCanvas.currentMenuId != 7 || row - 2 < GameWorld.unlockedHelpTopics) {
                if (row == GameCanvas.selectedRow) {
                    // Measures the selected label's extra height without drawing, so the bar can
                    // be placed around it.
                    int textHeight = drawTextAt(graphics, font, GameCanvas.menuItems[0], GameCanvas.menuItems[GameCanvas.selectedRow], 88, y, 17, false);
                    int barTop = y - (fontHeight >> 1) + textHeight;
                    int barBottom = y + textHeight + (fontHeight >> 1);
                    graphics.setColor(4663787);
                    graphics.fillRect(13, barTop, 151, 15);
                    graphics.setColor(16641600);
                    graphics.drawLine(13, barTop - 1, 163, barTop - 1);
                    graphics.drawLine(13, barBottom + 7, 163, barBottom + 7);
                    GameWorld.menuSprites[4].drawFrame(graphics, 2, 88, barTop + 6, 0, 0, 0);
                }
                // Toggle entries show their state: 17 as label 59 or 60 for sound, 61 as 62 or 63
                // for hints, and 76 as 77, 78 or 79 for difficulty.
                byte label = GameCanvas.menuItems[row] == 17 ? (GameCanvas.soundEnabled ? (byte) 59 : (byte) 60)
                        : GameCanvas.menuItems[row] == 61 ? (GameCanvas.hintOn ? (byte) 62 : (byte) 63)
                        : GameCanvas.menuItems[row] == 76 ? (GameCanvas.difficulty == 0 ? (byte) 77 : GameCanvas.difficulty == 1 ? (byte) 78 : (byte) 79) : GameCanvas.menuItems[row];
                y += fontHeight + spacing + drawTextAt(graphics, font, GameCanvas.menuItems[0], label, 88, y, 17, true);
            }
        }
        lineHeight -= 2;
        font.setLineHeight(lineHeight);
        // An empty grid list shows a message in place of rows.
        if (GameCanvas.currentMenuId == 7 && GameWorld.unlockedHelpTopics == 0) {
            drawTextBlock(graphics, GameWorld.fontSprites, font, 2, 165, 0, 10, 84, 156, 50, 0, 17);
        }
        if (GameCanvas.menuItems[1] > -1) {
            GameWorld.icons.drawFrame(graphics, 3, 88, (208 - menuHeight >> 1) - 2, 0, 0, 0);
            GameWorld.icons.drawFrame(graphics, 6, 88, y, 0, 0, 0);
        }
    }

    /**
     * Fills a 176×208 area of the offscreen map buffer with colour 0 and writes string 33 of page
     * 1 into it, each line centred in a 150-pixel-wide box.
     */
    static void drawOffscreenMessage(Sprite font) {
        GameWorld.fillRectangle(GameCanvas.offscreenGraphics, 0, 0, 0, 176, 208);
        drawTextBlock(GameCanvas.offscreenGraphics, GameWorld.fontSprites, font, 1, 33, 0, 13, 60, 150, 100, 0, 17);
    }
}
