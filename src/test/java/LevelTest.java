/*
 * Plays through level 1 in one MIDlet that is started once for the class; the tests run in name
 * order, and each starts in the mode the previous one left, mostly play (mode 2). A level is
 * picked from the list, loaded in mode 10 and started from its briefing with FIRE. The tests then
 * check the cursor and camera against the 16-tile map, the objectives, in-game menu and pause
 * screens, and a cheat win whose progress survives a restart. Further tests open help pages
 * unlocked by a cheat, restart a level and reach the first campaign's ending by writing the
 * progress fields directly.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level chosen, loaded, played and ended, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Reused by the restart in the d test, which must read back the progress that was saved.
     */
    static File home;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        Phone.start(home);
        Phone.toRootMenu();
    }

    @Test
    public void a_chosenLevelLoadsShowsItsBriefingThenPlays() throws Exception {
        Phone.pick(36); // new game: the level list
        Phone.await(5, 2, 2000);
        Phone.pick(41); // level 1
        Phone.await(10, -1, 20000);
        // loadStep is back to 0 once loading has finished.
        assertEquals(0, Phone.num("GameWorld", "loadStep"));
        short[][] units = (short[][]) Phone.get("GameWorld", "units");
        assertEquals(16, Phone.num("GameWorld", "mapWidth"));
        // Unit 0 (the hero) and unit 4 (the first enemy) must have live records, shown by a
        // positive field 0.
        assertTrue(units[0][0] > 0 && units[4][0] > 0);
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        Phone.frames(3);
        // A few frames of play must have filled the draw list.
        assertTrue(Phone.num("GameWorld", "drawListCount") > 0);
    }

    @Test
    public void b_arrowsMoveTheCursorAndTheCameraStaysInTheMap() throws Exception {
        int row = Phone.num("GameWorld", "cursorTileX");
        Phone.key(Phone.LEFT);
        assertEquals(row - 1, Phone.num("GameWorld", "cursorTileX"));
        // Twenty presses of each key go past the 16-wide map, so the cursor stops on the last
        // column, 15.
        for (int i = 0; i < 20; i++) Phone.keys(Phone.RIGHT, Phone.DOWN);
        assertEquals(15, Phone.num("GameWorld", "cursorTileX"));
        // At 24 pixels a tile the map is 384 pixels wide, so the camera's right-most position is
        // 384 - 176 = 208.
        assertEquals(16 * 24 - 176, Phone.num("GameWorld", "cameraX"));
        // Only an upper bound on the vertical position: cameraY must stay at or below 16*24 - 193
        // = 191.
        assertTrue(Phone.num("GameWorld", "cameraY") <= 16 * 24 - 193);
        // At the right edge the tile cache starts at column 16 - 9 = 7.
        assertEquals(16 - 9, Phone.num("GameWorld", "cacheTileX"));
    }

    @Test
    public void c_objectivesAndTheInGameMenuOpenAndReturnToPlay() throws Exception {
        // STAR opens the objectives in mode 8, and FIRE closes them.
        Phone.key(Phone.STAR);
        Phone.await(8, -1, 2000);
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        // SOFT_RIGHT in play opens the in-game menu, which is mode 6, menu 3.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        Phone.key(Phone.SOFT_RIGHT); // 35: back to play
        Phone.await(2, -1, 2000);
    }

    @Test
    public void c_pauseShowsThePauseScreenAndItsEntryReturnsToPlay() throws Exception {
        // The MIDlet's pause and resume are called as the emulator would call them; on resume the
        // game shows the pause screen (mode 13, menu 4) instead of going straight back to play.
        org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, Phone.num("GameCanvas", "paused"));
        org.microemu.MIDletBridge.getMIDletAccess().startApp();
        Phone.await(13, 4, 2000);
        Phone.key(Phone.FIRE); // 35
        Phone.await(2, -1, 2000);
    }

    @Test
    public void d_instantWinCheatEndsTheLevelAndUnlocksTheNextAfterARestart() throws Exception {
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        // The cheat sequence is typed on the in-game menu; the final 0 toggles flag 0, the instant
        // win.
        Phone.keys(Phone.POUND, Phone.STAR, Phone.POUND, Phone.STAR, '0');
        // cheatProgress back at 0 shows that the sequence was completed and reset.
        assertEquals(1, Phone.num("GameWorld", "cheatProgress") == 0 ? 1 : 0);
        assertTrue(((boolean[]) Phone.get("GameWorld", "cheatFlags"))[0]);
        // Leaving the menu lets play apply the win.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(4, 9, 5000); // victory: next level or the menus
        // Progress 2 means the second level is open.
        assertEquals(2, Phone.num("GameWorld", "firstCampaignProgress"));
        Phone.pick(82);
        Phone.await(5, 1, 10000);

        // After the restart the MIDlet's defaultState menu is 1 instead of 12, since campaign
        // progress now exists.
        Phone.start(home);
        Phone.toRootMenu();
        assertEquals(1, Phone.menu());
        assertEquals(2, Phone.num("GameWorld", "firstCampaignProgress"));
    }

    @Test
    public void e_unlockedHelpPagesOpenFromTheInGameMenuAndRestartReloadsTheLevel() throws Exception {
        Phone.pick(37); // continue: the level list
        Phone.await(5, 2, 2000);
        Phone.pick(41);
        Phone.await(10, -1, 20000);
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        Phone.cheat(8); // unlock levels, and the help topics
        // Cheat 8 leaves unlockedHelpTopics at 9.
        assertEquals(9, Phone.num("GameWorld", "unlockedHelpTopics"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        // From play the help menu keeps mode 6 with menu 7, whereas from the front end it appears
        // as mode 5.
        Phone.pick(64);
        Phone.await(6, 7, 2000);
        Phone.pick(66);
        // The help page shows in mode 12.
        Phone.await(12, -1, 2000);
        assertEquals(1, Phone.num("GameWorld", "helpTopic"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 7, 2000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        // Restart goes through the same confirmation menu 13, and 24 reloads the level in mode 10.
        Phone.pick(55); // restart, confirmed
        Phone.await(6, 13, 2000);
        Phone.pick(24);
        Phone.await(10, -1, 20000);
        assertEquals(1, Phone.num("GameWorld", "selectedLevel"));
    }

    @Test
    public void f_afterTheFirstCampaignsEndingSelectBringsTheVictoryMenuAndOpensTheSecondList() throws Exception {
        // The reloaded level opens on its briefing again, so FIRE starts play.
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        Phone.pick(54); // to the menus, confirmed
        Phone.await(6, 13, 2000);
        Phone.pick(24);
        Phone.await(5, 1, 10000);
        // The fields are written through reflection, so only level 10 has to be won to reach the
        // first campaign's ending.
        Phone.field("GameWorld", "firstCampaignProgress").set(null, (byte) 10); // levels 1-9 won
        Phone.field("GameWorld", "secondCampaignProgress").set(null, (byte) 0);
        Phone.pick(37);
        Phone.await(5, 2, 2000);
        Phone.pick(50); // level 10
        Phone.await(10, -1, 20000);
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(6, 3, 2000);
        // SOFT_RIGHT, the last key of the same call, leaves the menu once the cheat is typed.
        Phone.keys(Phone.POUND, Phone.STAR, Phone.POUND, Phone.STAR, '0', Phone.SOFT_RIGHT); // instant win
        // Victory is mode 4; menu 9 follows only after the ending, so the menu is not awaited yet.
        Phone.await(4, -1, 5000);
        Phone.frames(10); // the ending of the first campaign
        Phone.key(Phone.FIRE);
        Phone.await(4, 9, 5000);
        // Winning level 10 opens the first level of the second campaign.
        assertEquals(1, Phone.num("GameWorld", "secondCampaignProgress"));
        Phone.pick(82);
        Phone.await(5, 1, 10000);
        Phone.pick(37);
        Phone.await(5, 2, 2000);
        // RIGHT on the level list switches to the second campaign's list, menu 5.
        Phone.key(Phone.RIGHT);
        assertEquals(5, Phone.menu());
    }
}
