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
    static byte firstCampaignProgress;
    /** Campaign-B progress: 0 = locked, 1.. = levels 11.. open. */
    static byte secondCampaignProgress;
    /** Id of the level loaded last. */
    static byte lastLevelLoaded;
    /** Number of unlocked help topics (rows of menu 7). */
    static int unlockedHelpTopics;
    /** Per level, the experience of its five heroes when the level was won. */
    static int[][] savedHeroExperience = new int[20][5];
    /** Level to load (1-10 from list 2, 11 on from list 5). */
    static byte selectedLevel;

    // ---- screens, menus and input
    /** Frame counter of the current screen; -1 or 0 when a screen opens. */
    static int frameTimer;
    /** Mode to return to from the objectives list (2 = play, 6 = in-game menu). */
    static byte objectivesReturnMode;
    /** 1 when returning into the in-game menu from the objectives. */
    static int subMenuState;
    /** Set on entering and leaving the objectives list. */
    static boolean backFromObjectives;
    /** Forces a full redraw of the level view. */
    static boolean needsRedraw;
    /** 1 once the level-end menu chose next level or retry. */
    static int exitRequested;
    /** Help topic shown in mode 12, with its scroll position and target. */
    static int helpTopic;
    static int helpScroll;
    static int helpScrollTarget;
    /** Credits scroller: per page-3 string pair, [1] position and [2] height. */
    static int[][] creditEntries = new int[0][3];
    static int creditSlideX;
    static int creditIndex;
    static int creditTimer;
    static int creditPhase;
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
    static byte[] progressDots = {46, 46, 46, 46, 46, 46, 46, 46};
    static int[][] keyMasks;

    // ---- loading
    static int loadStep;
    static int bootStep;
    static int splashFrame;
    static int levelEndStep;
    static int levelWon;
    static int endingShown;
    static int healthBarsHidden;
    static int playState;
    static boolean questUpdated;
    static int actionPhase;
    static boolean transitionFlag;
    static boolean confirmPending;
    static boolean fullRedraw;
    static boolean hudDirty;
    static boolean goldDirty;
    static int effectTimer;
    static int idleTimer;
    static int moveCount;
    static int pendingAction;
    static int lastScan;
    static int lastUnit;
    static int activeUnit;
    static int selectedTarget;
    static int bubblePage;
    static int colOffset;
    static int dialogY;
    static int scrollX;
    static int scrollY;
    static int cursorLocked;
    static int targetIndex;
    static int tilePalette;
    static int spawnedUnitCount;
    static int gold;
    static int moreObjectivesBelow;
    static int objectiveAnimating;
    static int levelTimerActive;
    static int levelTimerTicks;
    static int objectiveBackdropPending;
    static int firstShownObjective;
    static int buildListMode;
    static int objectivePanelHeight;
    static int objectiveListY;
    static int objectiveListTargetY;

    // ---- sprites
    static Sprite[] fontSprites;
    static Sprite[] menuSprites = new Sprite[7];
    static Sprite[] unitSheets;
    static Sprite[] propSheets;
    static Sprite[] buildingSheets;
    static Sprite[] decorationSheets;
    static Sprite[] effectSprites;
    static Sprite interfaceSprite;
    static Sprite icons;
    static Sprite menuBackdrop;
    static Sprite splashLogo;
    static Sprite tileSet;
    /** The command panel's skill and upgrade icons. */
    static Sprite panelIcons;
    static Sprite cursorSprite;

    // ---- the level
    static int mapWidth;
    static int mapHeight;
    static byte[][] tileMap;
    static byte[] tileFlips;
    static byte[] tileOccupancy;
    static byte[] ruleData;
    static short[][] occupancy;
    static byte[][] fogGrid;
    static int playerSide;
    static int cameraX;
    static int cameraY;
    static int cursorTileX;
    static int cursorTileY;
    static int cacheTileX;
    static int cacheTileY;
    static int camMarginX;
    static int camMarginY;
    static int lastMoveKeys;
    static short foundTileX;
    static short foundTileY;
    static int animFrame;
    static PathFinder pathFinder;
    static short[][] units;
    static short[][] unitTypes;
    static short[][] buildingSlots;
    static short[][] levelProps;
    static short[][] levelObjectives;
    static short[][] triggers;
    static short[][] levelConditions;
    static short[][] decorations;
    static short[][] levelPickups;
    static short[][] roadRecords;
    static short[][] spawns;
    static short[][] skills;
    static short[][] heroStats;
    static short[][] upgradeTypes;
    static short[][] skillEffects;
    static short[][] animEffects;
    static short[][] projectiles;
    static short[][] messageLines;
    static short[][] tileSetA;
    static short[][] hintBoxes;
    static short[][] drawList;
    static int drawListCount;
    static int[][] heroes;
    static int[][] alertSlots;
    static int[][] floatingMarkers;
    static int[] tutorialSlots;
    static int[] tagCounts;
    static int[] buildingSheetsUsed;
    static int[] stageFlags = new int[8];
    /** Experience a hero needs for each level. */
    static int[] levelExperience = {0, 0, 100, 250, 450, 700, 1000, 1400, 1900, 2500, 3200};
    static int[] lastCounts = new int[20];
    static short[] scriptVariables;
    static int[] profileCounters = new int[6];
    static boolean[] propSheetsUsed;
    static boolean[] decorationSheetsUsed;
    static byte[][] spriteUsed;

    // ---- the command panel (GameScreenPainter)
    static int menuView;
    static int menuState;
    static int menuSelection;
    static int menuTimer;
    static int menuItemCount;
    static int animTick;
    static int[] panelCursor = new int[2];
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
    /** The tutorial hint drawn this frame, and the one drawn the frame before (-1 none). */
    static int hintStep = -1;
    static int hintShown = -1;
    /**
     * Per building type that trains (the painter's list for view 2, which LevelScreen's training
     * bar agrees with): the type, the unit it trains, and the unit research opens with that
     * research's id (-1 none).
     */
    static int[][] trainTable = {{18, 1, -1, -1}, {19, 2, 3, 5}, {23, 4, -1, -1}, {24, 5, 6, 3}, {25, 7, -1, -1},
        {48, 31, -1, -1}, {49, 32, -1, -1}, {53, 34, -1, -1}, {54, 35, 36, 11}, {55, 37, -1, -1}};

    GameWorld() {
    }

    /**
     * One frame of the game, dispatched on GameCanvas.gameMode. GameCanvas.paint calls it after it
     * has computed the key edges.
     */
    void updateState() {
        switch (GameCanvas.gameMode) {
            case 11: // start-up splash; ends in mode 0
                LevelScreen.updateSplash();
                break;
            case 0: // boot loading; ends in mode 5 with the sound question
                LevelScreen.loadStage();
                if (GameCanvas.gameMode == 5) {
                    creditEntries = new int[GameCanvas.stringEnds[3].length >> 1][3];
                }
                break;
            case 5:
            case 6:
            case 7:
                // While the title screen shows, drawTitle reads the keys itself; otherwise the keys
                // are read before drawing, so the release that closed the title is not read twice.
                if (backFromObjectives) { // back from the objectives: draw the menu's background again
                    backFromObjectives = false;
                    frameTimer = -1;
                }
                if (!GameCanvas.resumePending) {
                    GameCanvas.handleInput();
                }
                LevelScreen.drawMenuScreen();
                break;
            case 13: // the screen shown on coming back from an interruption
                LevelScreen.drawPause();
                break;
            case 9: // back to the menus, or to a restarted level
                GameCanvas.advanceState();
                break;
            case 1: // level loading, one step a frame; ends in mode 10
                LevelScreen.loadLevel(selectedLevel);
                if (GameCanvas.gameMode != 1) {
                    loadStep = 0;
                }
                break;
            case 10: // briefing
                LevelScreen.drawBriefing();
                break;
            case 2:
                play();
                break;
            case 4: // level end
                LevelScreen.updateLevelEnd();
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
     * Credits: the page-3 string pairs, one at a time, each sliding in from creditEntries[i][1], held
     * for two seconds and sliding out to the left. Any key, or the end of the list, goes back to
     * the menu and its music.
     */
    private static void drawCredits() {
        Graphics g = GameCanvas.screenGraphics;
        setClipRect(g, 0, 0, 176, 208);
        fillRectangle(g, 0, 0, 0, 176, 208);
        if (GameCanvas.releasedKeys != 0 || creditIndex >= creditEntries.length) {
            GameCanvas.gameMode = 5;
            frameTimer = -1;
            GameCanvas.setState(GameCanvas.currentMenuId, GameCanvas.selectedRow);
            GameCanvas.playSoundLooped(1, 50);
            return;
        }
        int[] item = creditEntries[creditIndex];
        if (creditPhase == 1) {
            creditSlideX = item[1] - creditTimer * 16;
            if (creditSlideX <= 0) {
                creditSlideX = 0;
                creditPhase = 2;
                creditTimer = 0;
            }
        } else if (creditPhase == 2) {
            if (creditTimer > 2 * GameCanvas.ticksPerSecond) {
                creditPhase = 3;
                creditTimer = 0;
            }
        } else {
            creditSlideX = -creditTimer * 16;
            if (creditSlideX <= -176) {
                creditIndex++;
                creditPhase = 1;
                creditTimer = 0;
                return;
            }
        }
        creditTimer++;
        int y = 208 - item[2] >> 1;
        y += GameCanvas.drawTextAt(g, fontSprites[3], 3, creditIndex * 2, 88 + creditSlideX, y, 1, true) + 20;
        GameCanvas.drawTextAt(g, fontSprites[0], 3, creditIndex * 2 + 1, 88 + creditSlideX, y, 1, true);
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
    static int stepDistance(int x1, int y1, int x2, int y2) {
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

    // ---- play: units, drawing, loading and the command panel

    /**
     * One frame of play: the keys, the level's conditions and actions, then the level view, the
     * HUD and the speech bubbles.
     */
    static void play() {
        if (cheatFlags[0]) { // instant win, as the level's end action does it
            cheatFlags[0] = false;
            levelEndStep = 0;
            levelWon = 1;
            GameCanvas.gameMode = 4;
            return;
        }
        if (cheatFlags[2]) { // show the hidden objectives too
            for (int i = 0; i < levelObjectives.length; i++) {
                if (levelObjectives[i][4] == 3) {
                    levelObjectives[i][4] = 0;
                }
            }
        }
        int pressed = GameCanvas.pressedKeys;
        if ((pressed & 0x10000) != 0) { // right soft key: the in-game menu over the level
            GameCanvas.stateStackTop = -1;
            GameCanvas.setState((byte) 3, (byte) 2);
            GameCanvas.gameMode = 6;
            frameTimer = -1;
            return;
        }
        if ((pressed & 0x40000) != 0) { // *: the objectives, as command 52 opens them
            objectivesReturnMode = 2;
            GameScreenPainter.layoutQuestList();
            GameCanvas.gameMode = 8;
            backFromObjectives = true;
            return;
        }
        if (cheatFlags[4]) { // millionaire: the gold at its top
            cheatFlags[4] = false;
            gold = 9999;
        }
        if (menuState != 0) {
            panelInput(pressed, GameCanvas.releasedKeys);
        } else {
            if (playState != 2) {
                moveCursor(pressed);
            }
            if ((GameCanvas.releasedKeys & 0x4020) != 0 && playState == 0) {
                command(occupancy[cursorTileX][cursorTileY]);
            }
        }
        if ((pressed & 0x80000) != 0) { // #: the next hero, and the camera on it
            GameScreenPainter.selectNextHero();
            if (selectedHero >= 0 && heroes[selectedHero][0] >= 0) {
                activeUnit = heroes[selectedHero][0];
                GameScreenPainter.centerCamera(units[activeUnit][1], units[activeUnit][2]);
            }
        }
        GameScreenPainter.updateConditions();
        LevelScreen.tickTriggers();
        LevelScreen.updateSkillEffects();
        updateUnits();
        if (GameCanvas.gameMode != 2) {
            return;
        }
        animFrame++;
        frameTimer++;
        if (menuState != 0) {
            animTick++;
        }
        hintShown = hintStep;
        hintStep = -1;
        render();
        drawHud();
        GameScreenPainter.drawCommandPanel(); // the panel, under the messages; speech bubbles only without it
        drawDialog(menuView == 0);
        if (menuView == 0 && (selectedLevel == 1 || selectedLevel == 2)) { // the level's map hints
            int last = selectedLevel == 1 ? 1 : 12;
            for (int step = last == 1 ? 0 : 10; step <= last && drawHint(step, last) == 0; step++) {
            }
        }
    }

    /**
     * Fire on the map: an own unit is selected; with a unit selected, an enemy (unit, building
     * slot or attackable prop) is attacked and any other tile is walked to. With nothing
     * selected, other tiles do nothing.
     */
    private static void command(int code) {
        if (selectedSkill >= 0 && activeUnit >= 0 && units[activeUnit][0] > 0 && selectedHero >= 0 && heroes[selectedHero][0] == activeUnit) {
            // the skill chosen in the hero's view: this is its target; it is cast once the hero is within 5 tiles
            units[activeUnit][9] = (short) (code >= 11000 ? code : 0);
            skillArmed = 1;
            moveUnit(4, activeUnit, (short) cursorTileX, (short) cursorTileY);
            return;
        }
        int kind = code >= 11000 && code < 12000 && buildingSlots[code - 11000][4] == playerSide
                && buildingSlots[code - 11000][8] <= 0 ? buildingSlots[code - 11000][3] % 30 : 0;
        if (kind != 0 && kind != 21 && kind != 22) { // an own building, not a mine or a tower: its panel
            openPanel(code - 11000, -1);
            return;
        }
        if (code >= 13000 && units[code - 13000][4] == playerSide) {
            if (activeUnit == code - 13000 && units[activeUnit][14] >= 0) { // the selected hero again: its view
                openPanel(-1, units[activeUnit][14]);
                return;
            }
            activeUnit = code - 13000;
            selectedHero = units[activeUnit][14];
            return;
        }
        if (activeUnit < 0 || units[activeUnit][0] <= 0) {
            activeUnit = -1;
            return;
        }
        short[] u = units[activeUnit];
        if (code >= 11000 && LevelScreen.getEntityOwner(code) != playerSide && LevelScreen.getEntityOwner(code) < 3
                && LevelScreen.getEntityHealth(code) > 0) {
            u[8] = (short) code;
            moveUnit(4, activeUnit, (short) cursorTileX, (short) cursorTileY);
        } else {
            u[8] = 0;
            moveUnit(4, activeUnit, (short) cursorTileX, (short) cursorTileY);
        }
    }

    /**
     * One tick of every unit and building slot: buildings (supply, repairs, towers), then each
     * unit's step, turn and animation; idle enemy units look for a target within sight once a
     * second. The alert slots count down.
     */
    private static void updateUnits() {
        supplyCap = 0;
        supplyUsed = 0;
        for (int i = 0; i < buildingSlots.length; i++) {
            short[] b = buildingSlots[i];
            if (b != null && b[0] > 0) {
                GameScreenPainter.updateBuilding(i);
                if (b[10] > 0) {
                    trainTick(b);
                }
                // income every 80 ticks, when drawWorld shows it rising over the building
                if (animFrame % 80 == 0 && b[4] == playerSide && unitTypes[b[3]][17] != 0 && (b[3] == 0 || b[8] == 0)) {
                    gold = Math.min(9999, gold + unitTypes[b[3]][17]);
                    if (b[3] == 0) {
                        addMarker(0, b[1] * 24 + 24, b[2] * 24, unitTypes[b[3]][17]);
                    }
                }
            }
        }
        // heroes on the map regain a point of mana a second, up to what their last cast set
        for (int h = 0; h < heroes.length; h++) {
            if (heroes[h][0] >= 0 && heroes[h][2] < heroes[h][1] && animFrame % GameCanvas.ticksPerSecond == 0) {
                heroes[h][2]++;
            }
        }
        for (int i = 0; i < units.length; i++) {
            short[] u = units[i];
            if (u == null || u[0] <= 0) {
                continue;
            }
            GameScreenPainter.updateUnit(i);
            if (u[0] <= 0) {
                continue;
            }
            GameScreenPainter.updateUnitTurn(i);
            if (u[0] <= 0) {
                continue;
            }
            LevelScreen.advanceUnitAnimation(i);
            if (u[4] != playerSide && u[4] < 3 && u[7] == 0 && u[8] == 0 && (animFrame + i) % GameCanvas.ticksPerSecond == 0) {
                LevelScreen.findTargetTile(u[1], u[2], unitTypes[u[3]][23], 1, u[4], 0, 4);
                if (foundTileX >= 0) {
                    u[8] = occupancy[foundTileX][foundTileY];
                }
            }
        }
        for (int j = 0; j < alertSlots.length; j++) {
            if (alertSlots[j][0] >= 0 && --alertSlots[j][3] <= 0) {
                alertSlots[j][0] = -1;
            }
        }
    }

    /**
     * Sends unit i towards tile (x, y) along PathFinder's path; blockMode says which units block it.
     * A new goal clears the slot's waypoints (they start as 0, 0) with clearWaypoints; a new plan for
     * the same goal keeps them, so the way round an obstacle goes on where it was. Column 21 = 3:
     * on its way, so a path that ends short of the goal marks the unit stuck (updateUnit).
     */
    static void moveUnit(int blockMode, int i, short x, short y) {
        if (units[i][17] != x || units[i][18] != y) {
            pathFinder.clearWaypoints(i);
        }
        units[i][17] = x;
        units[i][18] = y;
        units[i][21] = 3;
        PathFinder.setStart(i, units[i][1], units[i][2]);
        pathFinder.findPath(i, x, y, blockMode);
        units[i][7] = 1;
    }

    /**
     * After unit i stepped from (oldX, oldY): the picture starts a tile back and slides in, the
     * unit faces its step, and an own unit reveals the fog within its sight.
     */
    static void onUnitMoved(int i, short oldX, short oldY) {
        short[] u = units[i];
        u[12] = (short) ((oldX - u[1]) * 24);
        u[13] = (short) ((oldY - u[2]) * 24);
        int facing = GameScreenPainter.directionOf(u[1] - oldX, u[2] - oldY);
        if (facing != u[6]) {
            u[6] = (short) facing;
            LevelScreen.resetUnitAnimation(i);
        }
        if (u[4] == playerSide) {
            LevelScreen.findTargetTile(u[1], u[2], unitTypes[u[3]][23], 10, u[4], 0, 4);
        }
    }

    /**
     * At the end of unit i's animation cycle: a unit with a target strikes it when it is in range
     * (melee hits at once, a longer range shoots) and waits its attack delay; a target out of
     * range is followed. An idle unit of the player's side takes on an enemy in range.
     */
    static void onUnitIdle(int i) {
        short[] u = units[i];
        if (u[16] > 0) {
            u[16]--;
            return;
        }
        int range = unitTypes[u[3]][6];
        if (u[8] == 0 && u[7] == 0 && u[4] == playerSide) {
            LevelScreen.findTargetTile(u[1], u[2], range, 1, u[4], 0, 4);
            if (foundTileX >= 0) {
                u[8] = occupancy[foundTileX][foundTileY];
            }
        }
        int code = u[8];
        if (code < 11000 || LevelScreen.getEntityHealth(code) <= 0) {
            if (u[21] == 1 && u[17] >= 0) { // stuck on its way: plan again round the units in it
                u[20] = 0;
                moveUnit(0, i, u[17], u[18]);
            }
            return;
        }
        int tx = LevelScreen.getEntityTileX(code);
        int ty = LevelScreen.getEntityTileY(code);
        int reach = code >= 11000 && code < 12000 ? range + 1 : range;
        if (Math.abs(tx - u[1]) > reach || Math.abs(ty - u[2]) > reach) {
            // A unit stuck behind others (column 21 = 1) looks for a way around them.
            if (u[17] != tx || u[18] != ty || u[21] == 1 || PathFinder.paths[i] == null || PathFinder.isDone(i)) {
                int blockMode = u[21] == 1 ? 0 : u[4] == playerSide ? 4 : 1;
                u[20] = 0;
                moveUnit(blockMode, i, (short) tx, (short) ty);
            }
            return;
        }
        PathFinder.setStart(i, u[1], u[2]);
        u[7] = 2;
        u[6] = (short) GameScreenPainter.directionOf(tx - u[1], ty - u[2]);
        if (range > 1) {
            fireProjectile(u[1], u[2], code, i + 13000, 0);
        } else {
            applyAttack(i + 13000, code);
        }
        u[16] = (short) (2 * GameScreenPainter.getStat(i, 2));
    }

    /** Fires a projectile from tile (x, y) at the object code target, for drawProjectiles. */
    static void fireProjectile(int x, int y, int target, int source, int kind) {
        for (int p = 0; p < projectiles.length; p++) {
            short[] s = projectiles[p];
            if (s[0] == 0) {
                s[0] = (short) (x * 24 + 12);
                s[1] = (short) (y * 24 + 12);
                s[3] = (short) source;
                s[4] = 0;
                s[5] = (short) kind;
                if (kind == 0 || kind == 1 || kind == 8 || kind == 9) {
                    s[2] = (short) target;
                } else {
                    s[2] = 0;
                    s[6] = (short) LevelScreen.getEntityTileX(target);
                    s[7] = (short) LevelScreen.getEntityTileY(target);
                }
                return;
            }
        }
    }

    /** source's attack (a unit's attack stat, or a building's type) hits the object target. */
    static void applyAttack(int source, int target) {
        int attack = source >= 13000 ? GameScreenPainter.getStat(source - 13000, 3)
                : source >= 11000 && source < 12000 ? unitTypes[buildingSlots[source - 11000][3]][3] : 0;
        boolean alive = target >= 13000 && units[target - 13000][0] > 0;
        dealDamage(attack, target);
        // a hero that fells a unit gains the unit's cost as experience
        int h = source >= 13000 ? units[source - 13000][14] : -1;
        if (alive && units[target - 13000][0] <= 0 && h >= 0 && heroes[h][10] >= 0) {
            GameScreenPainter.setExperience(h, heroes[h][4] + unitTypes[units[target - 13000][3]][16]);
        }
    }

    /**
     * value damage, less the target's armour (at least 1), to the object target: a unit (the
     * god-mode cheat spares the player's), a building slot or a prop. At no health it is gone.
     */
    static void dealDamage(int value, int target) {
        if (target >= 13000) {
            short[] u = units[target - 13000];
            if (u[0] <= 0 || cheatFlags[1] && u[4] == playerSide) {
                return;
            }
            if (u[4] == playerSide) {
                GameScreenPainter.addAttackAlert(target - 13000);
            }
            GameScreenPainter.adjustHealthAt(u[1], u[2], -Math.max(1, value - unitTypes[u[3]][5]));
        } else if (target >= 12000) {
            short[] p = levelProps[target - 12000];
            if (p[10] < 3 && (p[11] -= Math.max(1, value)) <= 0) {
                clearCells(target, p[1], p[2], p[6], p[7]);
                p[0] = 0;
            }
        } else if (target >= 11000) {
            short[] b = buildingSlots[target - 11000];
            if (cheatFlags[1] && b[4] == playerSide) {
                return;
            }
            if ((b[5] -= Math.max(1, value - unitTypes[b[3]][5])) <= 0) {
                clearCells(target, b[1], b[2], 2, 2);
                b[0] = 0;
            }
        }
    }

    /** Frees the w x h cells an object stood on and redraws them. */
    private static void clearCells(int code, int x, int y, int w, int h) {
        for (int i = x; i < x + w && i < mapWidth; i++) {
            for (int j = y; j < y + h && j < mapHeight; j++) {
                if (occupancy[i][j] == code) {
                    occupancy[i][j] = 0;
                    GameCanvas.redrawTile(tileMap, tileFlips, tileSet, i, j);
                }
            }
        }
    }

    /**
     * Unit i is gone: its cell is freed, its group counts one less, a hero loses its unit, and
     * whoever aimed at it stops. The callers pass -1 as by.
     */
    static void removeUnit(int i, int by) {
        short[] u = units[i];
        if (occupancy[u[1]][u[2]] == i + 13000) {
            occupancy[u[1]][u[2]] = 0;
        }
        u[0] = 0;
        u[5] = 0;
        if (u[15] >= 0) {
            tagCounts[u[15]]--;
        }
        if (u[14] >= 0 && heroes[u[14]][0] == i) { // a hero that dies is released
            releaseHero(u[14]);
        }
        PathFinder.clearPath(i);
        for (int j = 0; j < units.length; j++) {
            if (units[j] != null && units[j][8] == i + 13000) {
                units[j][8] = 0;
                if (units[j][7] == 2) {
                    units[j][7] = 0;
                }
            }
        }
        if (activeUnit == i) {
            activeUnit = -1;
        }
        addEffect(2, 15, u[1] * 24, u[2] * 24, 5, 1);
    }

    /** What unit i is doing, for the conditions: 0 idle (or gone), 1 walking, 2 attacking. */
    static int unitStatus(int i) {
        return units[i][0] > 0 ? units[i][7] : 0;
    }

    /** Arrows (or 2, 4, 6, 8) move the cursor a tile; the camera follows it within the map. */
    private static void moveCursor(int pressed) {
        if ((pressed & 0x404) != 0 && cursorTileY > 0) {
            cursorTileY--;
        } else if ((pressed & 0x900) != 0 && cursorTileY < mapHeight - 1) {
            cursorTileY++;
        } else if ((pressed & 0x1010) != 0 && cursorTileX > 0) {
            cursorTileX--;
        } else if ((pressed & 0x2040) != 0 && cursorTileX < mapWidth - 1) {
            cursorTileX++;
        } else {
            return;
        }
        lastMoveKeys = pressed;
        if (cursorTileX * 24 - cameraX < 24) {
            cameraX = cursorTileX * 24 - 24;
        } else if (cursorTileX * 24 - cameraX > GameCanvas.viewWidth - 48) {
            cameraX = cursorTileX * 24 - GameCanvas.viewWidth + 48;
        }
        if (cursorTileY * 24 - cameraY < 24) {
            cameraY = cursorTileY * 24 - 24;
        } else if (cursorTileY * 24 - cameraY > GameCanvas.viewHeight - 48) {
            cameraY = cursorTileY * 24 - GameCanvas.viewHeight + 48;
        }
    }

    /**
     * Draws the level view: the terrain from the map cache, then the level's objects, effects and
     * markers, and the cursor. The camera is kept inside the map, and the top-left tile of the
     * cached region one tile inside it, where drawBubbles reads around it.
     */
    static void render() {
        Graphics g = GameCanvas.screenGraphics;
        if (cameraX > mapWidth * 24 - 176) {
            cameraX = mapWidth * 24 - 176;
        }
        if (cameraY > mapHeight * 24 - 208 + 15) {
            cameraY = mapHeight * 24 - 208 + 15;
        }
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        cacheTileX = Math.max(1, Math.min(cameraX / 24, mapWidth - 9));
        cacheTileY = Math.max(1, Math.min(cameraY / 24, mapHeight - 9));
        if (needsRedraw) {
            GameCanvas.lastViewX = -1;
            needsRedraw = false;
        }
        // Fog 2 and 3 are tiles revealed or bordered since they were last drawn: 2 becomes
        // visible (0) and 3 stays fogged (1), and the cached picture of each is drawn again.
        // Once the level end has freed the tile sheet, the cached picture is shown as it stands.
        if (tileSet != null) {
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    if (fogGrid[x][y] >= 2) {
                        fogGrid[x][y] -= 2;
                        GameCanvas.redrawTile(tileMap, tileFlips, tileSet, x, y);
                    }
                }
            }
            GameCanvas.drawMapRegion(tileMap, tileFlips, tileSet, cameraX, cameraY);
        }
        GameCanvas.drawMapView(g, cameraX, cameraY, 0, 38, false);
        // The draw list: building slots, units and props, by rows from the top.
        if (drawList == null) {
            drawList = new short[units.length + buildingSlots.length + levelProps.length][];
        }
        drawListCount = 0;
        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int code = occupancy[x][y];
                short[] row = code >= 13000 ? units[code - 13000]
                        : code >= 12000 ? levelProps[code - 12000]
                        : code >= 11000 ? buildingSlots[code - 11000] : null;
                if (row != null && row[1] == x && row[2] == y) {
                    drawList[drawListCount++] = row;
                }
            }
        }
        LevelScreen.drawWorld();
        for (int i = 0; i < floatingMarkers.length; i++) {
            drawMarker(g, floatingMarkers[i]);
        }
        cursorSprite.drawFrame(g, 5, cursorTileX * 24 - cameraX, cursorTileY * 24 - cameraY + 38, 0, 0, 0);
        setClipRect(g, 0, 0, 176, 208);
    }

    /** The HUD above the map: its panel and the gold. */
    static void drawHud() {
        Graphics g = GameCanvas.screenGraphics;
        setClipRect(g, 0, 0, 176, 38);
        fillRectangle(g, 0, 0, 0, 176, 38);
        icons.drawFrame(g, 6, 88, 36, 0, 0, 0);
        fontSprites[0].drawText(g, String.valueOf(gold), 172, 8, 8);
        fontSprites[0].drawText(g, supplyUsed + "/" + supplyCap, 4, 8, 0);
        hudDirty = false;
        goldDirty = false;
        setClipRect(g, 0, 0, 176, 208);
    }

    /** Builds the pictures of the command panel's icon sheet (/dd5 entry 3) as it loads. */
    static void initHud() {
        panelIcons.buildModuleImages(0, 0, -1, -1);
        hudDirty = true;
    }

    /** What stands over the level view: the speech bubbles (when full) and the messages. */
    static void drawDialog(boolean full) {
        if (full) {
            LevelScreen.drawBubbles();
        }
        GameScreenPainter.drawMessages();
        setClipRect(GameCanvas.screenGraphics, 0, 0, 176, 208);
    }

    /** Drops the scratch buffer the sheets were built with, once the level view stands. */
    static void releasePixelBuffer() {
        Sprite.pixelBuffer = null;
    }

    /** Builds the pictures of unit sheet set in the palette of the side whose units use it. */
    static void buildUnitSheet(int set) {
        unitSheets[set].buildModuleImages(set == 9 ? 1 : 0, 0, -1, -1);
    }

    /** Starts the level's play state: no selection, no open panel, counters at zero. */
    static void resetState() {
        menuView = 0;
        menuState = 0;
        menuSelection = -1;
        selectedBuilding = -1;
        selectedHero = -1;
        selectedSkill = -1;
        skillArmed = 0;
        activeUnit = -1;
        highlightIndex = 0;
        hintStep = -1;
        panelCursor[0] = 0;
        panelCursor[1] = 0;
        animTick = 0;
        triggerTick = 0;
        triggerReset = 0;
        levelEndStep = 0;
        levelTimerActive = 0;
        levelTimerTicks = 0;
        healthBarsHidden = 0;
        spawnedUnitCount = 0;
        drawList = null;
        needsRedraw = true;
    }

    /** Draws unit i at its tile, in the animation of its action and facing. */
    static void renderUnit(Graphics g, int i) {
        short[] u = units[i];
        unitSheets[unitTypes[u[3]][20]].drawAnimFrame(g, ((u[7] << 3) + u[6] >> 1) + unitTypes[u[3]][21] * 13, u[10],
                u[1] * 24 - cameraX + u[12], u[2] * 24 - cameraY + u[13] + 38, 0, 0, 0);
    }

    /** A health bar over a hurt unit, green for the player's side and red for the others. */
    static void drawUnitOverlay(int i) {
        short[] u = units[i];
        int max = unitTypes[u[3]][1];
        if (u[5] < max) {
            int x = u[1] * 24 - cameraX + u[12] + 2;
            int y = u[2] * 24 - cameraY + u[13] + 38 - unitTypes[u[3]][4];
            fillRectangle(GameCanvas.screenGraphics, 0, x, y, 20, 3);
            fillRectangle(GameCanvas.screenGraphics, u[4] == playerSide ? 0x00c000 : 0xc00000, x, y, u[5] * 20 / max, 3);
        }
    }

    /** Stores a tutorial hint (position, size, text page and string, flag) for drawHint. */
    static void addHint(int x, int y, int w, int h, int page, int string, int flag) {
        for (int i = 0; i < hintBoxes.length; i++) {
            if (hintBoxes[i][4] == 0) {
                hintBoxes[i][0] = (short) x;
                hintBoxes[i][1] = (short) y;
                hintBoxes[i][2] = (short) w;
                hintBoxes[i][3] = (short) h;
                hintBoxes[i][4] = (short) page;
                hintBoxes[i][5] = (short) string;
                hintBoxes[i][6] = (short) flag;
                return;
            }
        }
    }

    /**
     * A floating marker for two seconds: kind 0 shows a gold amount, kind 1 a hero's new level
     * over the hero, other kinds that animation of the marker sheet. A position of -1 (or 0, 0)
     * means the top of the map view, or the hero for kind 1.
     */
    static void addMarker(int kind, int x, int y, int value) {
        for (int i = 0; i < floatingMarkers.length; i++) {
            if (floatingMarkers[i][4] <= 0) {
                floatingMarkers[i][0] = kind;
                floatingMarkers[i][1] = x;
                floatingMarkers[i][2] = y;
                floatingMarkers[i][3] = value;
                floatingMarkers[i][4] = 2 * GameCanvas.ticksPerSecond;
                return;
            }
        }
    }

    private static void drawMarker(Graphics g, int[] m) {
        if (m[4] <= 0) {
            return;
        }
        m[4]--;
        int x = m[1] - cameraX;
        int y = m[2] - cameraY + 38 - (2 * GameCanvas.ticksPerSecond - m[4]);
        if (m[0] == 1 && heroes[m[3]][0] >= 0) {
            short[] u = units[heroes[m[3]][0]];
            x = u[1] * 24 - cameraX + u[12] + 12;
            y = u[2] * 24 - cameraY + u[13] + 38 - unitTypes[u[3]][4] - (2 * GameCanvas.ticksPerSecond - m[4]);
        } else if (m[1] <= 0 && m[2] <= 0) {
            x = 88;
            y = 60;
        }
        if (m[0] <= 1) {
            fontSprites[0].drawText(g, "+" + (m[0] == 0 ? m[3] : heroes[m[3]][3]), x, y, 1);
        } else {
            effectSprites[4].drawAnimFrame(g, m[0], m[4] % effectSprites[4].frameCounts[m[0]], x, y, 0, 0, 0);
        }
    }

    /**
     * Starts an animated effect: sheet (below 100 the effect sheets, below 200 the prop sheets,
     * below 300 the decoration sheets), its animation, pixel position, ticks to play, and 0 to
     * draw it under the level's objects or 1 over them.
     */
    static void addEffect(int sheet, int anim, int px, int py, int ticks, int flag) {
        for (int i = 0; i < animEffects.length; i++) {
            if (animEffects[i][4] <= 0) {
                animEffects[i][0] = (short) px;
                animEffects[i][1] = (short) py;
                animEffects[i][2] = (short) sheet;
                animEffects[i][3] = (short) anim;
                animEffects[i][4] = (short) ticks;
                animEffects[i][5] = 0;
                animEffects[i][6] = (short) flag;
                return;
            }
        }
    }

    /** Clears the whole screen for a loading progress. */
    static void clearScreen() {
        setClipRect(GameCanvas.screenGraphics, 0, 0, 176, 208);
        fillRectangle(GameCanvas.screenGraphics, 0, 0, 0, 176, 208);
    }

    /**
     * Tears the level down in stages. 0 runs before a level is loaded again (next level, retry, or
     * the way back to the menus); 1 drops the level's tables, 2 its sprites, and 3 brings back the
     * title font the level released and resets what the level loader counts.
     */
    static void tearDownLevel(int stage) {
        switch (stage) {
            case 0:
                pathFinder = null;
                projectiles = null;
                animEffects = null;
                skillEffects = null;
                break;
            case 1:
                tileSet = null;
                panelIcons = null;
                units = null;
                buildingSlots = null;
                levelProps = null;
                levelObjectives = null;
                triggers = null;
                levelConditions = null;
                decorations = null;
                levelPickups = null;
                occupancy = null;
                fogGrid = null;
                tileMap = null;
                tileFlips = null;
                drawList = null;
                drawListCount = 0;
                break;
            case 2:
                unitSheets = null;
                propSheets = null;
                buildingSheets = null;
                decorationSheets = null;
                effectSprites = null;
                cursorSprite = null;
                Sprite.pixelBuffer = null;
                break;
            case 3:
                if (fontSprites[3] == null) {
                    GameCanvas.openDataFile("/g0");
                    fontSprites[3] = new Sprite();
                    fontSprites[3].load(GameCanvas.readEntry(3), 0);
                    fontSprites[3].init();
                    fontSprites[3].buildModuleImages(0, 0, -1, -1);
                    fontSprites[3].sourceData = null;
                    GameCanvas.closeDataFile();
                }
                playState = 0;
                menuView = 0;
                selectedBuilding = -1;
                selectedHero = -1;
                selectedSkill = -1;
                break;
        }
        loadStep = 0;
        endingShown = 0;
    }


























    /**
     * Hero h leaves the map: its unit is removed and the hero is marked released (-2), so a hero
     * hall can bring it back (drawHeroHallView). An armed skill of the hero is dropped.
     */
    static void releaseHero(int h) {
        int i = heroes[h][0];
        if (i < 0) {
            return;
        }
        heroes[h][0] = -2;
        if (units[i][0] > 0) {
            removeUnit(i, -1);
        }
        if (selectedHero == h) {
            selectedSkill = -1;
            skillArmed = 0;
        }
    }

    /** Opens the command panel on building slot b, or (b = -1) on hero h, with the cursor on its first slot. */
    private static void openPanel(int b, int h) {
        selectedBuilding = b;
        if (h >= 0) {
            selectedHero = h;
        }
        menuState = 1;
        animTick = 0;
        panelCursor[0] = 0;
        panelCursor[1] = 0;
        refreshMenu();
    }

    private static void closePanel() {
        menuState = 0;
        menuView = 0;
        selectedBuilding = -1;
        menuSelection = -1;
        menuTimer = 0;
    }

    /** The state of slot c of cursor row r: topSlots, bottomSlots or upgradeSlots (-1 hidden). */
    private static int slotState(int r, int c) {
        return c < 0 || c > 3 ? -1 : r == 0 ? topSlots[c] : r == 1 ? bottomSlots[c] : c < 3 ? upgradeSlots[c] : -1;
    }

    /** The first shown slot of cursor row r, or -1. */
    private static int firstShown(int r) {
        for (int c = 0; c < 4; c++) {
            if (slotState(r, c) >= 0) {
                return c;
            }
        }
        return -1;
    }

    /** What a hero hall asks to bring hero h back: a third of its health at its level. */
    private static int heroCost(int h) {
        return (unitTypes[h + (h < 5 ? 11 : 36)][1] + heroStats[h][7] * heroes[h][3]) / 3;
    }

    /**
     * The panel's keys: left and right (4, 6) move along the row to the next shown slot, up and
     * down (2, 8) to the next row that shows one, select picks the slot and the left soft key
     * closes the panel.
     */
    private static void panelInput(int pressed, int released) {
        if ((released & 0x8000) != 0) {
            closePanel();
            return;
        }
        int dc = (pressed & 0x1010) != 0 ? -1 : (pressed & 0x2040) != 0 ? 1 : 0;
        int dr = (pressed & 0x404) != 0 ? -1 : (pressed & 0x900) != 0 ? 1 : 0;
        for (int c = panelCursor[0] + dc; dc != 0 && c >= 0 && c < 4; c += dc) {
            if (slotState(panelCursor[1], c) >= 0) {
                panelCursor[0] = c;
                break;
            }
        }
        for (int r = panelCursor[1] + dr; dr != 0 && r >= 0 && r < 3; r += dr) {
            int c = firstShown(r);
            if (c >= 0) {
                panelCursor[1] = r;
                panelCursor[0] = c;
                break;
            }
        }
        if ((released & 0x4020) != 0 && menuView > 0) {
            pickSlot();
        }
    }

    /**
     * Select on the panel's slot: a building trains the slot's unit type (view 1), researches the
     * upgrade (view 6) or brings back a released hero (view 5); a hero casts its skill (view 3).
     * A locked slot, too little gold or no free supply refuses with a message.
     */
    private static void pickSlot() {
        int state = slotState(panelCursor[1], panelCursor[0]);
        short[] b = selectedBuilding >= 0 ? buildingSlots[selectedBuilding] : null;
        int cost = 0;
        int unitType = -1;
        if (menuView == 1 || menuView == 5) {
            unitType = menuView == 1 ? slotUnitType(panelCursor[0] + 1) : heroSlots[panelCursor[0]][0] + (heroSlots[panelCursor[0]][0] < 5 ? 11 : 36);
            cost = menuView == 1 ? unitTypes[unitType][16]
                    : heroCost(heroSlots[panelCursor[0]][0]);
        } else if (menuView == 6) {
            cost = upgradeTypes[upgradeSlots[panelCursor[0]] >= 0 ? unitTypes[b[3]][25 + panelCursor[0]] : 0][9];
        }
        if (state != 0) {
            GameScreenPainter.pushMessage(7, 0);
            return;
        }
        if (gold < cost) {
            GameScreenPainter.pushMessage(4, 0);
            return;
        }
        if (menuView == 3) {
            GameScreenPainter.useSkill(selectedHero, heroes[selectedHero][6 + panelCursor[0]]);
            closePanel();
            return;
        }
        if (menuView == 6) {
            researched[unitTypes[b[3]][25 + panelCursor[0]]] = 1;
            GameScreenPainter.pushMessage(1, 0);
        } else if (menuView == 1 && supplyUsed + unitTypes[unitType][15] > supplyCap || train(b, unitType, menuView == 5 ? heroSlots[panelCursor[0]][0] : -1) < 0) {
            GameScreenPainter.pushMessage(7, 0);
            return;
        }
        gold -= cost;
        if (tutorialSlots != null && highlightIndex < tutorialSlots.length && tutorialSlots[highlightIndex] == panelCursor[0] + panelCursor[1] * 4) {
            highlightIndex++;
        }
    }

    /**
     * Building b starts a unit of type unitType (hero h, or -1): the unit's row is filled as the level's
     * spawns fill it, kept off the map at the building's tile and hidden for its training time
     * (column 19; a hero takes a third of its health); building columns 10 and 11 count the
     * trainees and name the one in training. Returns the row, or -1 with no free row.
     */
    private static int train(short[] b, int unitType, int h) {
        int i = 0;
        while (i < units.length && units[i][0] != 0) {
            i++;
        }
        if (i == units.length) {
            return -1;
        }
        short[] u = units[i];
        for (int c = 0; c < u.length; c++) {
            u[c] = 0;
        }
        u[0] = 3;
        u[1] = b[1];
        u[2] = b[2];
        u[3] = (short) unitType;
        u[4] = b[4];
        u[5] = (short) (unitTypes[unitType][1] + (h >= 0 ? heroStats[h][7] * heroes[h][3] : 0));
        u[6] = 4;
        u[14] = (short) h;
        u[15] = -1;
        u[17] = -1;
        u[18] = -1;
        u[19] = (short) (h >= 0 ? u[5] / 3 : unitTypes[unitType][22]);
        u[25] = -1;
        u[27] = -1;
        u[29] = -1;
        PathFinder.clearPath(i);
        if (h >= 0) {
            heroes[h][0] = i;
        }
        b[10]++;
        if (b[11] < 0) {
            b[11] = (short) i;
        }
        return i;
    }

    /**
     * One tick of building b's training: the trainee's time runs down (ten times as fast with the
     * quick-creation cheat); at its end the unit stands on a free tile next to the building, and
     * the next trainee waiting at the building's tile starts.
     */
    private static void trainTick(short[] b) {
        if (b[11] < 0 || units[b[11]][0] <= 0 || units[b[11]][19] <= 0) {
            b[10] = 0;
            b[11] = -1;
            return;
        }
        short[] u = units[b[11]];
        u[19] -= cheatFlags[5] && b[4] == playerSide ? 10 : 1;
        if (u[19] > 0) {
            return;
        }
        LevelScreen.findTargetTile(b[1], b[2], 5, 0, 0, 0, 4);
        if (foundTileX < 0) { // no free tile yet: it waits
            u[19] = 1;
            return;
        }
        u[19] = 0;
        u[1] = foundTileX;
        u[2] = foundTileY;
        occupancy[foundTileX][foundTileY] = (short) (b[11] + 13000);
        PathFinder.setStart(b[11], foundTileX, foundTileY);
        if (u[4] == playerSide) {
            LevelScreen.findTargetTile(u[1], u[2], unitTypes[u[3]][23], 10, u[4], 0, 4);
            GameScreenPainter.pushMessage(0, 0);
            needsRedraw = true;
        }
        b[10]--;
        b[11] = -1;
        for (int j = 0; j < units.length && b[10] > 0; j++) {
            if (units[j][0] > 0 && units[j][19] > 0 && units[j][1] == b[1] && units[j][2] == b[2]) {
                b[11] = (short) j;
                break;
            }
        }
    }

    /**
     * Which view and slots the panel shows for the current selection (each frame, from drawCommandPanel):
     * a building that trains shows view 1 with its unit types (locked until researched); a hero
     * hall (16) view 5 with the side's heroes (open when released and affordable); another
     * building view 6 with its three upgrades (locked when researched or when a building they
     * need is missing); a hero view 3 with its skills (locked until its mana is full). Mines and
     * towers show none. Slot states: -1 hidden, 0 open, 1 locked, 2 special.
     */
    static void refreshMenu() {
        for (int k = 0; k < 4; k++) {
            topSlots[k] = -1;
            bottomSlots[k] = -1;
            slotCounts[k] = 0;
            heroSlots[k][0] = -1;
            heroSlots[k][1] = -1;
            if (k < 3) {
                upgradeSlots[k] = -1;
            }
        }
        recruitCount = 0;
        recruitSlots = Math.max(0, supplyCap - supplyUsed);
        menuView = 0;
        if (menuState == 0) {
            return;
        }
        if (selectedBuilding >= 0) {
            short[] b = buildingSlots[selectedBuilding];
            int k = b[3] % 30;
            recruitCount = b[10];
            if (b[0] <= 0 || b[4] != playerSide || k == 0 || k == 21 || k == 22) {
                closePanel();
                return;
            }
            if (k == 16) {
                int n = 0;
                for (int h = playerSide * 5; h < playerSide * 5 + 5 && n < 4; h++) {
                    if (heroes[h][0] != -1) {
                        heroSlots[n][0] = h;
                        topSlots[n] = heroes[h][0] == -2 && gold >= heroCost(h) ? 0 : 1;
                        n++;
                    }
                }
                menuView = n > 0 ? 5 : 0;
            } else if (slotUnitType(1) >= 0) {
                menuView = 1;
                topSlots[0] = 0;
                for (int[] row : trainTable) {
                    if (row[0] == b[3] && row[2] >= 0) {
                        topSlots[1] = researched[row[3]] == 1 ? 0 : 1;
                    }
                }
            } else {
                menuView = 6;
                for (int l = 0; l < 3; l++) {
                    int id = unitTypes[b[3]][25 + l];
                    if (id >= 0) {
                        boolean first = false;
                        boolean second = false;
                        for (int j = 0; j < buildingSlots.length; j++) {
                            if (buildingSlots[j] != null && buildingSlots[j][0] > 0) {
                                first |= buildingSlots[j][3] == upgradeTypes[id][7];
                                second |= buildingSlots[j][3] == upgradeTypes[id][8];
                            }
                        }
                        upgradeSlots[l] = researched[id] == 1 || !first || !second ? 1 : 0;
                    }
                }
            }
        } else if (selectedHero >= 0 && heroes[selectedHero][0] >= 0) {
            menuView = 3;
            for (int l = 0; l < 4; l++) {
                if (heroes[selectedHero][6 + l] >= 0) {
                    topSlots[l] = heroes[selectedHero][2] < heroes[selectedHero][1] ? 1 : 0;
                }
            }
        } else {
            closePanel();
            return;
        }
        if (slotState(panelCursor[1], panelCursor[0]) >= 0) {
            return;
        }
        for (int r = 0; r < 3; r++) { // the cursor onto the first shown slot; with none the panel closes
            int c = firstShown(r);
            if (c >= 0) {
                panelCursor[1] = r;
                panelCursor[0] = c;
                return;
            }
        }
        closePanel();
    }

    /**
     * The unit type in panel slot n (1-4 top, 5-8 bottom) of the selected building: slot 1 the
     * unit it trains, slot 2 the one research opens; -1 for none.
     */
    static int slotUnitType(int slot) {
        if (selectedBuilding < 0) {
            return -1;
        }
        for (int[] row : trainTable) {
            if (row[0] == buildingSlots[selectedBuilding][3] && slot <= 2) {
                return row[slot];
            }
        }
        return -1;
    }

    /**
     * Draws tutorial hint step (a row of bubbles, filled by addHint) when hints are on (option 61)
     * and it is not done yet: a white box at the row's point, to its right (flag 0), its left
     * (flag 1) or above it (flag 2), kept on the screen, with the level's text; a down arrow tells
     * that more hints follow up to step last. A hint already shown steps on when select is
     * released (the key still does its work). Returns 1 when the hint was shown.
     */
    static int drawHint(int step, int last) {
        if (!GameCanvas.hintOn || hintBoxes == null || step >= hintBoxes.length || hintBoxes[step][4] <= 0) {
            return 0;
        }
        short[] r = hintBoxes[step];
        if (hintShown == step && (GameCanvas.releasedKeys & 0x4020) != 0) {
            r[4] = (short) -r[4];
            return 0;
        }
        hintStep = step;
        Graphics g = GameCanvas.screenGraphics;
        int x = Math.max(0, Math.min(176 - r[2] - 1, r[6] == 1 ? r[0] - r[2] : r[0]));
        int y = Math.max(0, Math.min(208 - r[3] - 1, r[6] == 2 ? r[1] - r[3] : r[1]));
        setClipRect(g, 0, 0, 176, 208);
        g.setColor(0xffffff);
        g.fillRoundRect(x, y, r[2], r[3], 10, 10);
        g.setColor(0);
        g.drawRoundRect(x, y, r[2], r[3], 10, 10);
        GameCanvas.drawTextBlock(g, fontSprites, icons, r[4], r[5], 1, x + 3, y + 5, r[2] - 6, r[3] - 6, 0, 4);
        if (step < last) {
            interfaceSprite.drawFrame(g, 2, x + r[2] - 10, y + r[3] - 8, 0, 0, 0);
        }
        setClipRect(g, 0, 0, 176, 208);
        return 1;
    }
}
