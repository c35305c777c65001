import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cMIDlet with MicroEmulator's Headless launcher inside the test JVM, under MicroEmulator's
 * own class loader, so the resource files beside the classes resolve. Keys go through the canvas's
 * keyPressed/keyReleased and commandAction; GameCanvas's static state is read by reflection through
 * that class loader. Record stores are files in a temporary folder, never the player's.
 */
final class GameHarness {
    static final int SELECT = -6;
    static final int BACK = -7;
    static final File HOME;

    static {
        try {
            HOME = Files.createTempDirectory("game-home").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
    }

    final MIDlet midlet;
    final Class<?> game;
    final Canvas canvas;

    private GameHarness(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        this.game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        this.canvas = (Canvas) midlet.getClass().getField("screen").get(null);
    }

    /** Starts the game; a fresh start first deletes the saved record stores. */
    static GameHarness start(boolean freshStore) throws Exception {
        if (freshStore) {
            delete(new File(HOME, ".microemulator"));
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "cMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            if (now != null && now != before && now.getClass().getField("screen").get(null) != null) {
                return new GameHarness(now);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    int getInt(String field, int index) throws Exception {
        return ((Number) Array.get(get(field), index)).intValue();
    }

    void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** Presses and releases a key, holding it for a few frames so the game loop sees it. */
    void press(int keyCode) throws Exception {
        invokeKey("keyPressed", keyCode);
        Thread.sleep(150);
        invokeKey("keyReleased", keyCode);
        Thread.sleep(150);
    }

    /** Delivers one of the game's two soft-key commands, as the emulator does for a soft key. */
    void command(String field) throws Exception {
        Object command = get(field);
        for (Method m : game.getMethods()) {
            if (m.getName().equals("commandAction")) {
                m.invoke(canvas, command, canvas);
            }
        }
        Thread.sleep(300);
    }

    /** True once the MIDlet has told the platform it is destroyed. */
    boolean destroyed() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            if (MIDletBridge.getMIDletContext(midlet) == null) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private void invokeKey(String name, int keyCode) throws Exception {
        Method m = game.getMethod(name, int.class);
        m.invoke(canvas, keyCode);
    }

    /** Waits until the game's current state is the one given. */
    void waitState(int state) throws Exception {
        waitFor("gameState", state, 20000);
    }

    void waitFor(String field, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (getInt(field) == value) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(field + " is " + getInt(field) + ", not " + value);
    }

    /** Closes the MIDlet's record store files and stops its loop, as a phone would on exit. */
    void stop() throws Exception {
        set("gameState", 1);
        Thread.sleep(300);
    }
}
