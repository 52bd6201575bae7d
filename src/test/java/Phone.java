import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator without a window and reaches into its classes, which
 * MicroEmulator's MIDlet class loader loaded. Keys go in the way the emulator's own keypad sends
 * them, through the display.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    static ClassLoader loader;

    /**
     * Starts a new MIDlet; settings are kept in home, so a second start reads the first one's. A
     * MIDlet this class started before leaves first, its frame loop ended as the quit entry ends it.
     */
    static void start(File home) throws Exception {
        if (loader != null) {
            field("GameCanvas", "running").set(null, false);
            ((Thread) get("GameCanvas", "gameThread")).join(5000);
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getAbsolutePath());
        Object before = MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(new String[]{"--rms", "file", "--classpath", new File("target/classes").toURI().toString(), "GloftROLE"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the MIDlet did not start");
            Thread.sleep(50);
        }
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int num(String cls, String name) throws Exception {
        Object v = get(cls, name);
        return v instanceof Boolean ? (((Boolean) v) ? 1 : 0) : ((Number) v).intValue();
    }

    static Object call(String cls, String name, Class[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    static int mode() throws Exception {
        return num("GameCanvas", "gameMode");
    }

    static int menu() throws Exception {
        return num("GameCanvas", "currentMenuId");
    }

    /** Waits up to the given time for the frame loop to reach the mode (and menu, if not -1). */
    static void await(int mode, int menu, int ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (mode() != mode || menu >= 0 && menu() != menu) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited for mode " + mode + " menu " + menu + ", is mode " + mode() + " menu " + menu());
            }
            Thread.sleep(20);
        }
    }

    /** Waits for n frames, or a second at most once the frame loop has stopped. */
    static void frames(int n) throws Exception {
        int f = num("GameCanvas", "frameCount") + n;
        long end = System.currentTimeMillis() + 1000 + 200 * n;
        while (num("GameCanvas", "frameCount") < f && System.currentTimeMillis() < end) Thread.sleep(10);
    }

    /** Presses and releases a key, each held for a few frames, as a player's thumb does. */
    static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        frames(3);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(3);
    }

    static void keys(int... codes) throws Exception {
        for (int c : codes) key(c);
    }

    /** Moves down the current menu until the entry with this command is highlighted. */
    static void moveTo(int command) throws Exception {
        for (int i = 0; i < 12; i++) {
            byte[] items = (byte[]) get("GameCanvas", "menuItems");
            if (items[num("GameCanvas", "selectedRow")] == command) {
                return;
            }
            key(DOWN);
        }
        throw new AssertionError("no entry " + command + " in menu " + menu());
    }

    static void pick(int command) throws Exception {
        moveTo(command);
        key(FIRE);
    }

    /** Moves the map cursor to tile (x, y) with the arrow keys. */
    static void cursorTo(int x, int y) throws Exception {
        for (int i = 0; i < 60; i++) {
            int cx = num("GameWorld", "cursorTileX"), cy = num("GameWorld", "cursorTileY");
            if (cx == x && cy == y) return;
            key(cx < x ? RIGHT : cx > x ? LEFT : cy < y ? DOWN : UP);
        }
        throw new AssertionError("cursor did not reach " + x + "," + y);
    }

    static short[][] units() throws Exception {
        return (short[][]) get("GameWorld", "units");
    }

    /** In play: the in-game menu, the cheat sequence, the digit that toggles a flag, and back. */
    static void cheat(int digit) throws Exception {
        key(SOFT_RIGHT);
        await(6, 3, 2000);
        keys(POUND, STAR, POUND, STAR, '0' + digit, SOFT_RIGHT);
        await(2, -1, 2000);
    }

    /** From the root menu into play in level 1. */
    static void playFirstLevel() throws Exception {
        pick(36);
        await(5, 2, 2000);
        pick(41);
        await(10, -1, 20000);
        key(FIRE);
        await(2, -1, 2000);
    }

    /** From a new start to the root menu: the splash, boot loading, the sound question and the title. */
    static void toRootMenu() throws Exception {
        await(5, 0, 20000);
        pick(25);
        await(5, -1, 2000);
        key(FIRE);
        await(5, num("GameCanvas", "defaultState"), 2000);
    }
}
