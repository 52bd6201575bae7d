import static org.junit.Assert.*;

import java.nio.file.Files;
import org.junit.Test;

/** Every data file opens through GameCanvas's reader, and each of its entries holds data. */
public class DataFilesTest {
    @Test
    public void everyFileAndEntryReadsThroughOpenDataFileAndReadEntry() throws Exception {
        Phone.start(Files.createTempDirectory("phone").toFile());
        Phone.toRootMenu(); // the boot has read its files; the frame loop reads none in the menus
        String[] files = {"/dd1", "/dd2", "/dd3", "/dd4", "/dd5", "/dd6", "/dd7", "/dd8", "/dd9", "/dd10", "/dd11", "/dd12", "/t0", "/g0", "/g1",
            "/l1", "/l2", "/l3", "/l4", "/l5", "/l6", "/l7", "/l8", "/l9", "/l10", "/l11", "/l12"};
        for (String f : files) {
            Phone.call("GameCanvas", "openDataFile", new Class[]{String.class}, f);
            int entries = Phone.num("GameCanvas", "entryCount") - 1;
            assertTrue(f, entries > 0);
            for (int i = 0; i < entries; i++) {
                byte[] data = (byte[]) Phone.call("GameCanvas", "readEntry", new Class[]{int.class}, i);
                assertTrue(f + " entry " + i, data != null && data.length > 0);
            }
            Phone.call("GameCanvas", "closeDataFile", new Class[0]);
        }
    }
}
