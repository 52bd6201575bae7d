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
    /** Key masks of the cheat sequence read in menu 3, and how many of them were matched. */
    static int[] cheatSequence = {};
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
    static int[] scoreSteps;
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

    void updateState() {
        throw new UnsupportedOperationException("front end: GameWorld.updateState");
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

    /** The canvas is back: the frame loop goes on and screens that draw once redraw. */
    static void resumeGame() {
        GameCanvas.paused = false;
        GameCanvas.suspended = true;
    }

    // ---- written by the issues that name them

    static void drawFrame() {
        throw new UnsupportedOperationException("front end: GameWorld.drawFrame");
    }

    static void initStage(int stage) {
        throw new UnsupportedOperationException("front end: GameWorld.initStage");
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
