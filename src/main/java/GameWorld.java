import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's shared state, held in static fields, and the per-frame dispatcher updateState that
 * GameCanvas.paint calls. GameCanvas, LevelScreen, PathFinder and GameScreenPainter read and write
 * these tables directly. Grid cells encode what stands on a tile: 11000 + index for building slots,
 * 12000 + index for props and 13000 + index for units.
 */
final class GameWorld {

    /** Handed to the platform when the MIDlet is destroyed; empty asks the platform for nothing. */
    static String exitUrl = "";

    // ---- progress and settings (saved by GameCanvas.saveOrLoadRecord)
    /** Campaign-A progress: number of unlocked levels of list 2 (11 once all ten are won). */
    static byte mode;
    /** Campaign-B progress: 0 = locked, 1.. = levels 11.. open. */
    static byte stateFlag;
    /** Id of the level loaded last. */
    static byte phase;
    /** Number of unlocked help topics (rows of menu 7). */
    static int gridCount;
    /** Per level, the experience of its five heroes when the level was won. */
    static int[][] gridC = new int[20][5];
    /** Level to load (1-10 from list 2, 11 on from list 5). */
    static byte selectedLevel;

    // ---- screens, menus and input
    /** Frame counter of the current screen; -1 or 0 when a screen opens. */
    static int frameTimer;
    /** Mode to return to from the objectives list (2 = play, 6 = in-game menu). */
    static byte flagByte;
    /** 1 when returning into the in-game menu from the objectives. */
    static int subMenuState;
    /** Set on entering and leaving the objectives list. */
    static boolean menuOpen;
    /** Forces a full redraw of the level view. */
    static boolean needsRedraw;
    /** 1 once the level-end menu chose next level or retry. */
    static int exitRequested;
    /** Help topic shown in mode 12, with its scroll position and target. */
    static int hintA;
    static int hintB;
    static int hintC;
    /** Credits scroller: per page-3 string pair, [1] position and [2] height. */
    static int[][] listItems = new int[0][3];
    static int scrollPos;
    static int selectedItem;
    static int scrollTimer;
    static int scrollState;
    /** Campaign of the level: 0 selects sample sound 13, otherwise 17. */
    static int sceneType;
    /** Key masks of the cheat sequence read in menu 3 (#, *, #, *), and how many of them were matched. */
    static int[] cheatSequence = {0x80000, 0x40000, 0x80000, 0x40000};
    static int cheatProgress;
    /** 0 instant win, 1 god mode, 2 show quests, 3 clear fog, 4 millionaire, 5 quick creation,
     *  6 techs unlocked, 7 not yet, 8 unlock levels, 9 debug mode. */
    static boolean[] cheatFlags = new boolean[10];
    /** Research flags per tech (1 = researched). */
    static int[] researched = new int[20];
    /** Glyphs of the loading progress string. */
    static byte[] codes = {46, 46, 46, 46, 46, 46, 46, 46};
    static int[][] keyMasks;

    // ---- loading
    static int loadStep;
    static int frameCount;
    static int extraJ;
    static int extraK;
    static int extraH;
    static int fadeD;
    static int fadeDirection;
    static int phaseState;
    static boolean questUpdated;
    static int actionPhase;
    static boolean transitionFlag;
    static boolean confirmPending;
    static boolean fullRedraw;
    static boolean dirtyA;
    static boolean dirtyB;
    static int effectTimer;
    static int idleTimer;
    static int moveCount;
    static int pendingAction;
    static int lastScan;
    static int lastUnit;
    static int activeUnit;
    static int selectedTarget;
    static int scanLine;
    static int colOffset;
    static int dialogY;
    static int scrollX;
    static int scrollY;
    static int cursorLocked;
    static int targetIndex;
    static int comboCount;
    static int foreignCount;
    static int gold;
    static int extraA;
    static int extraB;
    static int extraD;
    static int extraE;
    static int extraF;
    static int holdCounter;
    static int buildListMode;
    static int levelA;
    static int livesA;
    static int livesB;

    // ---- sprites
    static Sprite[] labels;
    static Sprite[] spriteSetListB = new Sprite[7];
    static Sprite[] spriteSetListC;
    static Sprite[] spriteSetListD;
    static Sprite[] spriteSetListF;
    static Sprite[] effectSets;
    static Sprite[] effectSprites;
    static Sprite effectSprites2;
    static Sprite icons;
    static Sprite dialogSprite;
    static Sprite nextState;
    static Sprite tileSet;
    static Sprite spriteSetE;
    static Sprite cursorSprite;
    static Sprite skillIcons;
    static Sprite upgradeIcons;

    // ---- the level
    static int mapWidth;
    static int mapHeight;
    static byte[][] gridSource;
    static byte[] gridTiles;
    static byte[] gridValues;
    static byte[] bytesC;
    static short[][] occupancy;
    static byte[][] bytesGridB;
    static int playerSide;
    static int cameraX;
    static int cameraY;
    static int cursorRow;
    static int cursorCol;
    static int cursorMinRow;
    static int cursorBaseCol;
    static int camMarginX;
    static int camMarginY;
    static int lastMoveDir;
    static short spawnX;
    static short spawnY;
    static int animFrame;
    static PathFinder pathFinder;
    static short[][] units;
    static short[][] unitTypes;
    static short[][] buildingSlots;
    static short[][] buildings2;
    static short[][] buildings;
    static short[][] triggers;
    static short[][] effects;
    static short[][] decorations;
    static short[][] markers;
    static short[][] roadRecords;
    static short[][] spawns;
    static short[][] skills;
    static short[][] heroStats;
    static short[][] itemTypes;
    static short[][] effectTiles;
    static short[][] animEffects;
    static short[][] projectiles;
    static short[][] fortTiles;
    static short[][] tileSetA;
    static short[][] bubbles;
    static short[][] rowCache;
    static int cellCount;
    static int[][] heroes;
    static int[][] selectionSlots;
    static int[][] lastActiveArr;
    static int[] levelFlags;
    static int[] unitTags;
    static int[] pathNodes;
    static int[] stageFlags = new int[8];
    /** Experience a hero needs for each level. */
    static int[] scoreSteps = {0, 0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200};
    static int[] lastCounts = new int[20];
    static short[] rowBuffer;
    static int[] counters = new int[5];
    static boolean[] boolsA;
    static boolean[] boolsB;
    static byte[][] spriteUsed;

    // ---- the command panel (GameScreenPainter)
    static int menuView;
    static int menuState;
    static int menuSelection;
    static int menuTimer;
    static int menuItemCount;
    static int animTick;
    static int[] cursor = new int[2];
    static int[] topSlots = new int[4];
    static int[] bottomSlots = new int[4];
    static int[] upgradeSlots = new int[3];
    static int[] slotCounts = new int[4];
    static int[][] heroSlots = new int[4][2];
    static int recruitCount;
    static int recruitSlots;
    static boolean selectionLocked;
    static int highlightIndex;
    static int selectedBuilding = -1;
    static int selectedHero = -1;
    static int selectedSkill = -1;
    static int skillArmed;
    static int inspectedUnit;
    static int inputMode;
    static int[] keyStates = new int[8];
    static int keyHeld;
    static int triggerTick;
    static int triggerReset;
    static boolean cursorMoved;
    static int supplyCap;
    static int supplyUsed;
    static int aiPaused;
    static boolean levelChanged;

    GameWorld() {
    }

    /**
     * One frame of the game, dispatched on GameCanvas.gameMode. GameCanvas.paint calls it after it
     * has computed the key edges.
     */
    void updateState() {
        switch (GameCanvas.gameMode) {
            case 11: // start-up splash; ends in mode 0
                LevelScreen.updateFade();
                break;
            case 0: // boot loading; ends in mode 5 with the sound question
                LevelScreen.loadStage();
                if (GameCanvas.gameMode == 5) {
                    listItems = new int[GameCanvas.tileIndexes[3].length >> 1][3];
                }
                break;
            case 5:
            case 6:
            case 7:
                // While the title screen shows, drawTitle reads the keys itself; otherwise the keys
                // are read before drawing, so the release that closed the title is not read twice.
                if (!GameCanvas.resumePending) {
                    GameCanvas.handleInput();
                }
                LevelScreen.drawDebugMenu();
                break;
            case 13: // the screen shown on coming back from an interruption
                LevelScreen.drawPause();
                break;
            case 9: // back to the menus, or to a restarted level
                GameCanvas.advanceState();
                break;
            case 1: // level loading, one step a frame; ends in mode 10
                LevelScreen.loadPhase(selectedLevel);
                if (GameCanvas.gameMode != 1) {
                    loadStep = 0;
                }
                break;
            case 10: // briefing
                LevelScreen.drawResultScreen();
                break;
            case 2:
                play();
                break;
            case 4: // level end
                LevelScreen.updateMenu();
                break;
            case 8: // objectives
                LevelScreen.drawQuestList();
                break;
            case 12: // help page
                LevelScreen.drawScrollPanel();
                break;
            case 14:
                drawCredits();
                break;
            case 3: // quit: run() ends its loop and destroys the MIDlet
                GameCanvas.running = false;
                break;
        }
    }

    /**
     * Credits: the page-3 string pairs, one at a time, each sliding in from listItems[i][1], held
     * for two seconds and sliding out to the left. Any key, or the end of the list, goes back to
     * the menu and its music.
     */
    private static void drawCredits() {
        Graphics g = GameCanvas.screenGraphics;
        setClipRect(g, 0, 0, 176, 208);
        fillRectangle(g, 0, 0, 0, 176, 208);
        if (GameCanvas.releasedKeys != 0 || selectedItem >= listItems.length) {
            GameCanvas.gameMode = 5;
            frameTimer = -1;
            GameCanvas.setState(GameCanvas.currentMenuId, GameCanvas.selectedRow);
            GameCanvas.playSoundLooped(1, 50);
            return;
        }
        int[] item = listItems[selectedItem];
        if (scrollState == 1) {
            scrollPos = item[1] - scrollTimer * 16;
            if (scrollPos <= 0) {
                scrollPos = 0;
                scrollState = 2;
                scrollTimer = 0;
            }
        } else if (scrollState == 2) {
            if (scrollTimer > 2 * GameCanvas.ticksPerSecond) {
                scrollState = 3;
                scrollTimer = 0;
            }
        } else {
            scrollPos = -scrollTimer * 16;
            if (scrollPos <= -176) {
                selectedItem++;
                scrollState = 1;
                scrollTimer = 0;
                return;
            }
        }
        scrollTimer++;
        int y = 208 - item[2] >> 1;
        y += GameCanvas.drawTextAt(g, labels[3], 3, selectedItem * 2, 88 + scrollPos, y, 1, true) + 20;
        GameCanvas.drawTextAt(g, labels[0], 3, selectedItem * 2 + 1, 88 + scrollPos, y, 1, true);
    }

    // ---- drawing helpers

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void fillRectangle(Graphics g, int rgb, int x, int y, int w, int h) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    static void drawRectOutline(Graphics g, int rgb, int x, int y, int w, int h) {
        g.setColor(rgb);
        g.drawRect(x, y, w, h);
    }

    static void drawImageInClip(Graphics g, Image img, int cx, int cy, int cw, int ch, int x, int y, int anchor) {
        g.setClip(cx, cy, cw, ch);
        g.drawImage(img, x, y, anchor);
    }

    static void drawImageAt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /** Tile distance between two tiles: the steps along x plus the steps along y. */
    static int findTargetValue(int x1, int y1, int x2, int y2) {
        return Math.abs(x2 - x1) + Math.abs(y2 - y1);
    }

    // ---- interruption

    /** The canvas left the screen: the frame loop stops updating and the sound stops. */
    static void pauseGame() {
        GameCanvas.paused = true;
        GameCanvas.stopSound();
    }

    /**
     * The canvas is back: the frame loop goes on and screens that draw once redraw. Play that was
     * interrupted shows the pause screen (menu 4), whose entry 35 returns to it.
     */
    static void resumeGame() {
        if (GameCanvas.paused && GameCanvas.gameMode == 2) {
            GameCanvas.changeState((byte) 4);
            GameCanvas.gameMode = 13;
        }
        GameCanvas.paused = false;
        GameCanvas.suspended = true;
        needsRedraw = true;
    }

    // ---- written by the issues that name them

    static void play() {
        throw new UnsupportedOperationException("levels: GameWorld.play");
    }

    /** Clears the whole screen for a loading progress. */
    static void drawFrame() {
        setClipRect(GameCanvas.screenGraphics, 0, 0, 176, 208);
        fillRectangle(GameCanvas.screenGraphics, 0, 0, 0, 176, 208);
    }

    /**
     * Tears the level down in stages. 0 runs before a level is loaded again (next level, retry, or
     * the way back to the menus); 1 drops the level's tables, 2 its sprites, and 3 brings back the
     * title font the level released and resets what the level loader counts.
     */
    static void initStage(int stage) {
        switch (stage) {
            case 0:
                pathFinder = null;
                projectiles = null;
                animEffects = null;
                effectTiles = null;
                break;
            case 1:
                tileSet = null;
                spriteSetE = null;
                units = null;
                buildingSlots = null;
                buildings2 = null;
                buildings = null;
                triggers = null;
                effects = null;
                decorations = null;
                markers = null;
                occupancy = null;
                bytesGridB = null;
                gridSource = null;
                gridTiles = null;
                rowCache = null;
                cellCount = 0;
                break;
            case 2:
                spriteSetListC = null;
                spriteSetListD = null;
                spriteSetListF = null;
                effectSets = null;
                effectSprites = null;
                cursorSprite = null;
                Sprite.pendingSprite = null;
                break;
            case 3:
                if (labels[3] == null) {
                    GameCanvas.openDataFile("/g0");
                    labels[3] = new Sprite();
                    labels[3].load(GameCanvas.readEntry(3), 0);
                    labels[3].init();
                    labels[3].setRegion(0, 0, -1, -1);
                    labels[3].sourceImage = null;
                    GameCanvas.closeDataFile();
                }
                phaseState = 0;
                menuView = 0;
                selectedBuilding = -1;
                selectedHero = -1;
                selectedSkill = -1;
                break;
        }
        loadStep = 0;
        fadeD = 0;
    }

    static void render() {
        throw new UnsupportedOperationException("levels: GameWorld.render");
    }

    static void drawHud() {
        throw new UnsupportedOperationException("levels: GameWorld.drawHud");
    }

    static void initHud() {
        throw new UnsupportedOperationException("levels: GameWorld.initHud");
    }

    static void drawDialog(boolean full) {
        throw new UnsupportedOperationException("levels: GameWorld.drawDialog");
    }

    static void unloadUnusedTiles() {
        throw new UnsupportedOperationException("levels: GameWorld.unloadUnusedTiles");
    }

    static void unloadUnusedSprites(int set) {
        throw new UnsupportedOperationException("levels: GameWorld.unloadUnusedSprites");
    }

    static void resetState() {
        throw new UnsupportedOperationException("levels: GameWorld.resetState");
    }

    static void unloadLevel() {
        throw new UnsupportedOperationException("levels: GameWorld.unloadLevel");
    }

    static void resetView() {
        throw new UnsupportedOperationException("levels: GameWorld.resetView");
    }

    static void initView() {
        throw new UnsupportedOperationException("levels: GameWorld.initView");
    }

    static void rebuildView(boolean full) {
        throw new UnsupportedOperationException("levels: GameWorld.rebuildView");
    }

    static void renderUnit(Graphics g, int i) {
        throw new UnsupportedOperationException("levels: GameWorld.renderUnit");
    }

    static void drawUnitOverlay(int i) {
        throw new UnsupportedOperationException("levels: GameWorld.drawUnitOverlay");
    }

    static void addHint(int a, int b, int c, int d, int e, int f, int g) {
        throw new UnsupportedOperationException("levels: GameWorld.addHint");
    }

    static void addMarker(int a, int x, int y, int b) {
        throw new UnsupportedOperationException("levels: GameWorld.addMarker");
    }

    static void addEffect(int sheet, int anim, int px, int py, int ticks, int flag) {
        throw new UnsupportedOperationException("levels: GameWorld.addEffect");
    }

    static void addPopup(int x, int y, int value, int kind) {
        throw new UnsupportedOperationException("levels: GameWorld.addPopup");
    }

    static void applyAttack(int source, int target) {
        throw new UnsupportedOperationException("units: GameWorld.applyAttack");
    }

    static void applyAttack2(int source, int target) {
        throw new UnsupportedOperationException("units: GameWorld.applyAttack2");
    }

    static void removeUnit(int i, int by) {
        throw new UnsupportedOperationException("units: GameWorld.removeUnit");
    }

    static void moveUnit(int i, int a, short x, short y) {
        throw new UnsupportedOperationException("units: GameWorld.moveUnit");
    }

    static void fireProjectile(int x, int y, int target, int source, int kind) {
        throw new UnsupportedOperationException("units: GameWorld.fireProjectile");
    }

    static void onUnitMoved(int i, short x, short y) {
        throw new UnsupportedOperationException("units: GameWorld.onUnitMoved");
    }

    static void onUnitIdle(int i) {
        throw new UnsupportedOperationException("units: GameWorld.onUnitIdle");
    }

    static int unitStatus(int i) {
        throw new UnsupportedOperationException("units: GameWorld.unitStatus");
    }

    static void releaseHero(int h) {
        throw new UnsupportedOperationException("buildings and heroes: GameWorld.releaseHero");
    }

    static void refreshMenu() {
        throw new UnsupportedOperationException("buildings and heroes: GameWorld.refreshMenu");
    }

    static int slotUnitType(int slot) {
        throw new UnsupportedOperationException("buildings and heroes: GameWorld.slotUnitType");
    }

    static int drawHint(int step, int last) {
        throw new UnsupportedOperationException("buildings and heroes: GameWorld.drawHint");
    }
}
