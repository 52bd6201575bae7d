import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Units selected, walked, fighting and dying, through the running MIDlet; level 1's records. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toRootMenu();
        Phone.playFirstLevel();
    }

    static boolean alive(int i) throws Exception {
        return Phone.units()[i][0] > 0;
    }

    static void waitUntil(String what, int ms, java.util.concurrent.Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            Thread.sleep(50);
        }
    }

    @Test
    public void a_fireSelectsAnOwnUnitAndSendsItRoundTheMineToAFreeTile() throws Exception {
        Phone.key(Phone.FIRE); // the cursor starts on the hero, unit 0, at (3,4)
        assertEquals(0, Phone.num("GameWorld", "activeUnit"));
        Phone.cursorTo(7, 11); // below the mine on (6..7, 9..10)
        Phone.key(Phone.FIRE);
        int[] nearest = {99};
        waitUntil("the hero walks to (7,11)", 15000, () -> {
            short[] h = Phone.units()[0];
            nearest[0] = Math.min(nearest[0], h[1] + h[2]);
            return h[1] == 7 && h[2] == 11;
        });
        assertTrue("it went by the map's corner", nearest[0] >= 6);
        assertEquals(0, ((byte[][]) Phone.get("GameWorld", "fogGrid"))[9][12]); // its sight reveals the fog
    }

    @Test
    public void b_attackedEnemiesFightBackDieAndTheLevelIsWon() throws Exception {
        Phone.cheat(1); // god mode keeps the hero alive
        boolean[] attacked = {false};
        for (int e = 4; e < 10; e++) {
            final int enemy = e;
            if (!alive(enemy)) continue;
            Phone.cursorTo(Phone.units()[enemy][1], Phone.units()[enemy][2]);
            Phone.key(Phone.FIRE);
            waitUntil("enemy " + enemy + " dies", 30000, () -> {
                for (short[] u : Phone.units()) {
                    if (u != null && u[0] > 0 && u[4] == 1 && u[7] == 2 && u[8] == 13000) attacked[0] = true;
                }
                return !alive(enemy) || Phone.mode() != 2;
            });
        }
        assertTrue("an enemy attacked the hero", attacked[0]);
        Phone.await(4, 9, 5000); // the level's condition: all of tag 2 dead -> victory
        assertEquals(1, Phone.num("GameWorld", "levelWon"));
    }

    @Test
    public void c_levelLostWhenAllOwnUnitsDieThenRetried() throws Exception {
        Phone.frames(6); // the level-end screen takes keys once its input delay has run out
        Phone.pick(80); // next level
        Phone.await(10, -1, 20000);
        assertEquals(2, Phone.num("GameWorld", "selectedLevel"));
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        Phone.cheat(1); // god mode off
        // each own unit in turn, the outer ones first and the hero last, attacks the first living
        // enemy until it falls
        long end = System.currentTimeMillis() + 120000;
        for (int own : new int[]{2, 3, 1, 0}) {
            final int unit = own;
            while (alive(unit) && Phone.mode() == 2 && System.currentTimeMillis() < end) {
                int enemy = 4;
                while (enemy < 9 && !alive(enemy)) enemy++;
                final int foe = enemy;
                short[] u = Phone.units()[own];
                if (Phone.num("GameWorld", "activeUnit") != own) { // fire on it again would open its panel
                    Phone.cursorTo(u[1], u[2]);
                    Phone.key(Phone.FIRE);
                }
                Phone.cursorTo(Phone.units()[foe][1], Phone.units()[foe][2]);
                Phone.key(Phone.FIRE);
                waitUntil("unit " + own + " fights", 40000, () -> {
                    return !alive(unit) || !alive(foe) || Phone.mode() != 2;
                });
            }
        }
        Phone.await(4, 10, 5000); // defeat: retry or the menus
        Phone.frames(6);
        Phone.pick(81);
        Phone.await(10, -1, 20000);
        assertEquals(2, Phone.num("GameWorld", "selectedLevel"));
        assertTrue(alive(0));
    }

    @Test
    public void d_aFoggedEnemyInTheLastColumnLeavesTheHudDrawnAfterTheMap() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
        Phone.field("GameCanvas", "paused").set(null, true);
        Phone.frames(2);
        short[][] occupancy = (short[][]) Phone.get("GameWorld", "occupancy");
        short[] enemy = Phone.units()[7]; // from (14,11) one step right, still under the fog
        occupancy[14][11] = 0;
        enemy[1] = 15;
        occupancy[15][11] = 7 + 13000;
        Phone.call("PathFinder", "setStart", new Class[]{int.class, int.class, int.class}, 7, 15, 11);
        Phone.field("GameWorld", "hudDirty").set(null, true);
        Phone.field("GameCanvas", "paused").set(null, false);
        Phone.frames(3);
        assertEquals(0, Phone.num("GameWorld", "hudDirty")); // the HUD, drawn after the map, clears it
    }

    @Test
    public void e_aTriggerThatRemovesTheEnemyGroupWinsTheLevel() throws Exception {
        // the level's last action becomes kind 9, remove the units of tag 2, armed now
        short[] action = ((short[][]) Phone.get("GameWorld", "triggers"))[2];
        short[] remove = {9, 0, 0, 9, 3, 1, 2, 0, 0, 0, 0};
        System.arraycopy(remove, 0, action, 0, remove.length);
        Phone.await(4, 9, 5000); // all of tag 2 gone: victory
        assertEquals(0, ((int[]) Phone.get("GameWorld", "tagCounts"))[2]);
    }
}
