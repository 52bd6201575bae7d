/*
 * Walks the screens outside a level in one MIDlet that is started once for the class. Each test
 * begins where the one before it stopped, so the methods run in name order and every test but the
 * last returns to menu 12. Settings are changed through menu entries and read back from
 * GameCanvas's static fields. The options test starts the MIDlet again on the same home directory
 * to see that the change was stored.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens outside a level, driven by key presses through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Kept for the whole class, so that a second Phone.start reads the settings the first run
     * saved.
     */
    static File home;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("phone").toFile();
        Phone.start(home);
        Phone.toRootMenu();
    }

    @Test
    public void a_startReachesTheRootMenuWithTheTextLoaded() throws Exception {
        // Menu 12 is the menu that toRootMenu reaches on a fresh start.
        assertEquals(12, Phone.menu());
        assertNotNull(((Object[]) Phone.get("GameWorld", "fontSprites"))[0]);
        // Picking entry 25 at the sound question in toRootMenu leaves sound off, so the sound test
        // below starts from off.
        assertEquals(0, Phone.num("GameCanvas", "resumePending"));
        assertEquals(0, Phone.num("GameCanvas", "soundEnabled"));
    }

    @Test
    public void b_optionsToggleSaveAndAreReadBackAtTheNextStart() throws Exception {
        Phone.pick(4);
        Phone.await(5, 6, 2000);
        // The current value is recorded rather than assumed, because the test only checks that
        // RIGHT flips it.
        boolean hints = Phone.num("GameCanvas", "hintOn") == 1;
        Phone.moveTo(61);
        Phone.key(Phone.RIGHT);
        assertEquals(!hints, Phone.num("GameCanvas", "hintOn") == 1);
        Phone.key(Phone.SOFT_RIGHT); // 35 saves and goes back
        Phone.await(5, 12, 2000);

        // Phone.start first ends the running MIDlet's frame loop, so the flipped value here can
        // only come from what the first run stored in home.
        Phone.start(home);
        Phone.toRootMenu();
        assertEquals(!hints, Phone.num("GameCanvas", "hintOn") == 1);
    }

    @Test
    public void b_soundTurnedOnPlaysTheMenuMusicAndTurnedOffClosesItsPlayer() throws Exception {
        Phone.pick(4);
        Phone.await(5, 6, 2000);
        // On the sound row each RIGHT toggles sound; the player reference is kept so its state can
        // be checked after the second press has nulled currentPlayer.
        Phone.moveTo(17);
        Phone.key(Phone.RIGHT);
        javax.microedition.media.Player music = (javax.microedition.media.Player) Phone.get("GameCanvas", "currentPlayer");
        assertEquals(1, Phone.num("GameCanvas", "currentSound"));
        Phone.key(Phone.RIGHT);
        assertNull(Phone.get("GameCanvas", "currentPlayer"));
        assertEquals(javax.microedition.media.Player.CLOSED, music.getState());
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(5, 12, 2000);
    }

    @Test
    public void c_helpAndCreditsOpenAndReturn() throws Exception {
        Phone.pick(64); // help: no topic unlocked yet, only back works
        Phone.await(5, 7, 2000);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.await(5, 12, 2000);

        Phone.pick(5); // credits
        // Credits run as mode 14, which has no menu id, hence -1.
        Phone.await(14, -1, 2000);
        assertTrue(((int[][]) Phone.get("GameWorld", "creditEntries")).length > 0);
        // After 30 frames, the credits must have started counting or moved past their first entry.
        Phone.frames(30);
        assertTrue(Phone.num("GameWorld", "creditTimer") > 0 || Phone.num("GameWorld", "creditIndex") > 0);
        Phone.key(Phone.FIRE);
        Phone.await(5, 12, 2000);
    }

    @Test
    public void d_quitAfterConfirmationEndsTheFrameLoop() throws Exception {
        // Quit opens the confirmation menu 13, where command 24 confirms.
        Phone.pick(51);
        Phone.await(5, 13, 2000);
        Phone.pick(24);
        Phone.frames(0);
        // The frame loop may take a few frames to notice the quit, so running is polled for up to
        // three seconds.
        long end = System.currentTimeMillis() + 3000;
        while (Phone.num("GameCanvas", "running") == 1 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(3, Phone.mode());
        assertEquals(0, Phone.num("GameCanvas", "running"));
    }
}
