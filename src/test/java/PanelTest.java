/*
 * Drives the in-game command panel on level 1 in one MIDlet, with the tests running in name order
 * and sharing state from boot onward. A panel opens when the map cursor is moved onto a building
 * or hero and FIRE is pressed; its slots are walked with the arrows and picked with FIRE, and the
 * results are read from GameWorld's static tables. The tests keep references to rows of those
 * tables and expect them to reflect later changes. Cheats toggled through the in-game menu speed
 * training, unlock tech, fill the gold and keep the hero alive. Because the mine pays 10 gold now
 * and then, the gold checks allow 10 over.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The command panel, the gold, training, upgrades, heroes and hints, through the running MIDlet:
 * level 1 gives the player a workshop (type 17) at (2,9), a barracks (type 19) at (2,12) and a
 * mine at (6,9), a hero hall (type 16) at (5,12), 300 gold and a hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelTest {
    /**
     * Closes an open panel back to the map, where menuView is 0.
     */
    static final int SOFT_LEFT = -6;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toRootMenu();
        Phone.playFirstLevel();
    }

    static int num(String name) throws Exception {
        return Phone.num("GameWorld", name);
    }

    static int[] ints(String name) throws Exception {
        return (int[]) Phone.get("GameWorld", name);
    }

    static short[][] table(String name) throws Exception {
        return (short[][]) Phone.get("GameWorld", name);
    }

    /**
     * Polls every 20 ms and fails with the given description once ms has passed.
     */
    static void waitUntil(String what, int ms, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            Thread.sleep(20);
        }
    }

    /**
     * Moves x first, then y, for at most 60 presses, and asserts the final tile rather than
     * throwing inside the loop.
     */
    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 60 && (num("cursorTileX") != x || num("cursorTileY") != y); i++) {
            int cx = num("cursorTileX"), cy = num("cursorTileY");
            Phone.key(cx < x ? Phone.RIGHT : cx > x ? Phone.LEFT : cy < y ? Phone.DOWN : Phone.UP);
        }
        assertEquals(x, num("cursorTileX"));
        assertEquals(y, num("cursorTileY"));
    }

    /** The in-game menu, the cheat keys # * # * and the digit, and back to play. */
    static void cheat(int digit) throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        Phone.keys(Phone.POUND, Phone.STAR, Phone.POUND, Phone.STAR, '0' + digit);
        if (Phone.mode() == 6) { // 5 is also select, which may have picked the menu's entry back to play
            Phone.key(Phone.SOFT_RIGHT);
        }
        // Cheat 0 wins the level, so the wait is for mode 4 instead of play.
        Phone.await(digit == 0 ? 4 : 2, -1, 5000);
    }

    /** The gold, allowing for the mine's 10 that may have come in meanwhile. */
    static void assertGold(int expected) throws Exception {
        int gold = num("gold");
        assertTrue("gold " + gold + ", expected " + expected, gold == expected || gold == expected + 10);
    }

    /**
     * FIRE on the target tile orders the selected unit there; success is unit 0 standing on that
     * tile within 20 seconds.
     */
    static void walkHeroTo(int x, int y) throws Exception {
        cursorTo(x, y);
        Phone.key(Phone.FIRE);
        waitUntil("the hero reaches " + x + "," + y, 20000, () -> Phone.units()[0][1] == x && Phone.units()[0][2] == y);
    }

    /**
     * Returns the live row itself, so the caller sees later changes to the building.
     */
    static short[] slotOfType(int type) throws Exception {
        for (short[] b : table("buildingSlots")) if (b != null && b[0] > 0 && b[3] == type) return b;
        throw new AssertionError("no building of type " + type);
    }

    @Test
    public void a_theFirstLevelsHintsShowAndStepOnWithSelect() throws Exception {
        // hintStep 0 is the first hint of level 1.
        waitUntil("hint 0 shows", 2000, () -> num("hintStep") == 0);
        Phone.key(Phone.FIRE); // selects the hero under the cursor, and the hint steps on
        // Field 4 of the first hint box turns negative once the hint has been stepped past.
        assertTrue(table("hintBoxes")[0][4] < 0);
        waitUntil("hint 1 shows", 2000, () -> num("hintStep") == 1);
        assertEquals(0, num("activeUnit"));
    }

    @Test
    public void b_aBuildingsPanelOpensItsSlotsAreWalkedAndALockedOneIsRefused() throws Exception {
        short[] barracks = slotOfType(19);
        cursorTo(2, 12);
        Phone.key(Phone.FIRE);
        // menuView 1 is the barracks panel; selectedBuilding indexes buildingSlots, and the row is
        // compared by identity.
        assertEquals(1, num("menuView"));
        assertEquals(barracks, table("buildingSlots")[num("selectedBuilding")]);
        // In topSlots, 0 marks an open column and 1 a locked one.
        assertEquals(0, ints("topSlots")[0]);
        assertEquals(1, ints("topSlots")[1]); // unit type 3 waits for tech 5
        int gold = num("gold");
        Phone.key(Phone.RIGHT);
        assertEquals(1, ints("panelCursor")[0]);
        // FIRE on the locked column neither spends gold nor starts training, so barracks[10] stays
        // 0.
        Phone.key(Phone.FIRE);
        assertGold(gold);
        assertEquals(0, barracks[10]);
        Phone.key(Phone.DOWN); // no other row shows a slot
        assertEquals(0, ints("panelCursor")[1]);
        Phone.key(Phone.LEFT);
        assertEquals(0, ints("panelCursor")[0]);
        Phone.key(SOFT_LEFT);
        assertEquals(0, num("menuView"));
        assertEquals(0, num("menuState"));
    }

    @Test
    public void c_theBarracksTrainsForGoldAndTheUnitStandsNextToItQuickerWithTheCheat() throws Exception {
        short[] barracks = slotOfType(19);
        int gold = num("gold");
        // barracks[10] counts the trainings under way, and barracks[11] holds the index of the
        // unit record being trained.
        Phone.keys(Phone.FIRE, Phone.FIRE); // open, pick slot 1: unit type 2 for 50
        assertGold(gold - 50);
        assertEquals(1, barracks[10]);
        final int t = barracks[11];
        short[] u = Phone.units()[t];
        assertEquals(2, u[3]);
        // The unit record exists at once, with a countdown in field 19 between 1 and 19.
        assertTrue(u[19] > 0 && u[19] < 20);
        // The panel is closed so that play goes on and the countdown runs.
        Phone.key(SOFT_LEFT);
        waitUntil("the unit is trained", 5000, () -> Phone.units()[t][19] == 0);
        short[][] occupancy = table("occupancy");
        // A unit's tile in occupancy holds 13000 plus its index.
        assertEquals(t + 13000, occupancy[u[1]][u[2]]);
        assertTrue(u[1] >= 1 && u[1] <= 4 && u[2] >= 11 && u[2] <= 14); // next to the barracks
        assertEquals(0, barracks[10]);
        // Two frames let the supply count catch up: 5 used against a cap of 8.
        Phone.frames(2);
        assertEquals(5, num("supplyUsed"));
        assertEquals(8, num("supplyCap"));

        cheat(5); // quick creation: done within the frames of one key
        assertTrue(((boolean[]) Phone.get("GameWorld", "cheatFlags"))[5]);
        cursorTo(2, 12);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        int quick = -1;
        // Looks for another live type-2 unit besides t; requiring quick > 0 also rules out the
        // hero at index 0.
        for (int i = 0; i < Phone.units().length; i++) {
            if (Phone.units()[i][0] > 0 && Phone.units()[i][3] == 2 && i != t) quick = i;
        }
        assertTrue(quick > 0);
        // With the cheat on, the countdown is already 0 when the keys return.
        assertEquals(0, Phone.units()[quick][19]);
        assertEquals(quick + 13000, occupancy[Phone.units()[quick][1]][Phone.units()[quick][2]]);
        Phone.key(SOFT_LEFT);
        // The second cheat(5) turns quick creation off for the later tests.
        cheat(5);
    }

    @Test
    public void d_theWorkshopResearchesForGoldRefusesWhatIsDoneOrDearAndTheTechCheatOpensTheLockedUnit() throws Exception {
        cursorTo(2, 9);
        Phone.key(Phone.FIRE);
        // menuView 6 is the workshop panel, whose cursor starts on row 2.
        assertEquals(6, num("menuView"));
        assertEquals(2, ints("panelCursor")[1]);
        assertArrayEquals(new int[]{0, 0, 0}, ints("upgradeSlots"));
        int gold = num("gold");
        Phone.key(Phone.FIRE); // upgrade 0 for 100
        assertEquals(1, ints("researched")[0]);
        assertGold(gold - 100);
        assertEquals(1, ints("upgradeSlots")[0]);
        Phone.key(Phone.FIRE); // done already: refused
        assertGold(gold - 100);
        Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.FIRE); // upgrade 2 costs 200: too dear
        assertEquals(2, ints("panelCursor")[0]);
        assertEquals(0, ints("researched")[2]);
        // The earlier trainings and this research leave less than 200 gold, so the third upgrade
        // cannot be bought.
        assertTrue(num("gold") < 200);
        Phone.key(SOFT_LEFT);

        // Cheat 6 unlocks the tech that the barracks' second column was waiting for.
        cheat(6);
        cursorTo(2, 12);
        Phone.keys(Phone.FIRE);
        assertEquals(0, ints("topSlots")[1]);
        gold = num("gold");
        Phone.keys(Phone.RIGHT, Phone.FIRE);
        assertGold(gold - 50);
        // barracks[11] now points to the new record, whose type is 3.
        assertEquals(3, Phone.units()[slotOfType(19)[11]][3]);
        Phone.key(SOFT_LEFT);
    }

    @Test
    public void e_theMineAddsItsIncomeAndTheMillionaireCheatFillsTheGold() throws Exception {
        final int gold = num("gold");
        // Waits for the mine's next payment, which must be exactly 10.
        waitUntil("the mine pays", 10000, () -> num("gold") != gold);
        assertEquals(gold + 10, num("gold"));
        cheat(4);
        assertEquals(9999, num("gold"));
    }

    @Test
    public void f_aHerosViewCastsItsSkillEffectsExpireItLevelsByFightingAndIsReleasedWhenItDies() throws Exception {
        short[] hero = Phone.units()[0];
        cursorTo(hero[1], hero[2]);
        // The first FIRE on the hero's tile may only select it, so up to two presses open its view
        // (menuView 3).
        for (int i = 0; i < 2 && num("menuView") != 3; i++) Phone.key(Phone.FIRE);
        assertEquals(3, num("menuView"));
        assertEquals(0, num("selectedHero"));
        int[][] heroes = (int[][]) Phone.get("GameWorld", "heroes");
        assertEquals(0, ints("topSlots")[0]);
        Phone.key(Phone.FIRE); // skill 0: on the hero itself, at once
        assertEquals(0, num("menuView"));
        // The hero's field 2 drops to 0 once the skill is cast.
        assertEquals(0, heroes[0][2]);
        short[][] effects = table("skillEffects");
        int row = -1;
        // The effect row is found by matching field 0 to the hero's field 6 and field 4 to skill
        // 0.
        for (int i = 0; i < effects.length; i++) if (effects[i][0] == heroes[0][6] && effects[i][4] == 0) row = i;
        assertTrue(row >= 0);
        Phone.key(Phone.FIRE); // the view again: the skill waits for its mana
        assertEquals(1, ints("topSlots")[0]);
        Phone.key(SOFT_LEFT);
        final int r = row;
        // An effect expires when its field 0 turns negative.
        waitUntil("the effect expires", 15000, () -> table("skillEffects")[r][0] < 0);

        cheat(1); // god mode: the hero walks, in straight legs, within the enemies' sight; they come to it
        walkHeroTo(10, 4);
        walkHeroTo(10, 8);
        // The hero's field 4 grows as it fells enemies; at 50 its level, field 3, must be 1.
        waitUntil("the hero fells an enemy", 60000, () -> heroes[0][4] >= 50);
        assertEquals(1, heroes[0][3]);
        walkHeroTo(12, 8);
        walkHeroTo(12, 10);
        waitUntil("the hero fells another and levels", 60000, () -> heroes[0][3] >= 2);
        assertTrue(heroes[0][4] >= 100);
        boolean popup = false;
        // A floating marker of kind 1, with field 3 at 0 and a positive field 4, is taken as the
        // level-up popup.
        for (int[] m : (int[][]) Phone.get("GameWorld", "floatingMarkers")) popup |= m[0] == 1 && m[3] == 0 && m[4] > 0;
        assertTrue(popup);
        cheat(1); // god mode off: the hero walks between the two enemies left, and falls
        walkHeroTo(12, 12);
        walkHeroTo(15, 12);
        // The mode check stops the wait if the level ends first.
        waitUntil("the hero falls", 60000, () -> heroes[0][0] < 0 || Phone.mode() != 2);
        // A fallen hero keeps -2 in field 0, and its unit record is freed.
        assertEquals(-2, heroes[0][0]);
        assertEquals(0, Phone.units()[0][0]);
    }

    @Test
    public void g_theFallenHeroIsCalledBackAtTheHallForItsCostAndStandsNextToIt() throws Exception {
        int[][] heroes = (int[][]) Phone.get("GameWorld", "heroes");
        short[][] types = table("unitTypes");
        // The recall cost is (unitTypes[11][1] + heroStats[0][7] times the hero's level) / 3, with
        // integer division.
        int cost = (types[11][1] + table("heroStats")[0][7] * heroes[0][3]) / 3;
        cursorTo(5, 12); // the hall
        Phone.key(Phone.FIRE);
        // menuView 5 is the hall panel.
        assertEquals(5, num("menuView"));
        assertEquals(0, ints("topSlots")[0]);
        int gold = num("gold");
        Phone.key(Phone.FIRE);
        assertGold(gold - cost);
        Phone.key(SOFT_LEFT);
        // heroes[0][0] holds the new unit index once the hero is placed, and field 19 reaches 0
        // when it stands on the map.
        waitUntil("the hero stands on the map", 20000, () -> heroes[0][0] >= 0 && Phone.units()[heroes[0][0]][19] == 0);
        short[] u = Phone.units()[heroes[0][0]];
        // The recalled hero must stand in x 4..7 and y 11..14, around the hall at (5,12).
        assertTrue(u[0] > 0 && u[1] >= 4 && u[1] <= 7 && u[2] >= 11 && u[2] <= 14);
        cursorTo(u[1], u[2]);
        for (int i = 0; i < 2 && num("menuView") != 3; i++) Phone.key(Phone.FIRE);
        assertEquals(3, num("menuView"));
        Phone.key(SOFT_LEFT);
    }

    @Test
    public void h_theSecondLevelsHintsStepOnInPlayAndInTheBarracksView() throws Exception {
        cheat(0); // won: to the menus, and level 2 from the list
        Phone.await(4, 9, 5000);
        Phone.pick(82);
        Phone.await(5, 1, 10000);
        Phone.pick(37);
        Phone.await(5, 2, 2000);
        Phone.pick(42);
        Phone.await(10, -1, 20000);
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        assertEquals(2, num("selectedLevel"));
        // Level 2's hints in play start at step 10.
        waitUntil("hint 10 shows", 2000, () -> num("hintStep") == 10);
        Phone.key(Phone.FIRE);
        waitUntil("hint 11 shows", 2000, () -> num("hintStep") == 11);
        cursorTo(2, 12);
        Phone.key(Phone.FIRE);
        // The barracks view runs its own hint steps, starting from 0.
        waitUntil("the barracks view shows hint 0", 2000, () -> num("hintStep") == 0);
        Phone.key(Phone.FIRE); // trains, and the hint steps on
        waitUntil("hint 1 shows", 2000, () -> num("hintStep") == 1);
        assertTrue(table("hintBoxes")[0][4] < 0);
        // After the step, the highlight moves to index 1.
        assertEquals(1, num("highlightIndex"));
    }
}
