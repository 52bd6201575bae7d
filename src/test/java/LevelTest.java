import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level chosen, loaded, played and ended, through the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toRootMenu();
    }

    static void toPlay() throws Exception {
        Phone.pick(36); // new game: the level list
        Phone.await(5, 2, 2000);
        Phone.pick(41); // level 1
        Phone.await(10, -1, 20000);
        Phone.key(Phone.FIRE);
        Phone.await(2, -1, 2000);
    }

    @Test
    public void a_levelLoadsItsFilesAndShowsTheBriefingThenPlay() throws Exception {
        toPlay();
        short[][] units = (short[][]) Phone.get("GameWorld", "units");
        assertEquals(16, Phone.num("GameWorld", "mapWidth"));
        assertTrue(units[0][0] > 0);
        Object[] c = (Object[]) Phone.get("GameWorld", "spriteSetListC");
        for (int i = 0; i < units.length; i++) if (units[i] != null && units[i][0] > 0) System.err.println("unit " + i + " type " + units[i][3] + " side " + units[i][4] + " at " + units[i][1] + "," + units[i][2] + " hidden " + units[i][19] + " sheet " + c[((short[][]) Phone.get("GameWorld", "unitTypes"))[units[i][3]][20]]);
    }
}
