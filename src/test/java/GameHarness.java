import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;
import javax.sound.midi.MidiUnavailableException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletThread;

/**
 * Starts cMIDlet with MicroEmulator's Headless launcher inside the test JVM, under MicroEmulator's
 * own class loader, so the resource files beside the classes resolve. Keys go through the canvas's
 * keyPressed/keyReleased and commandAction; GameCanvas's static state is read by reflection through
 * that class loader. Record stores are files in a temporary folder, never the player's. What the
 * game's own code throws and MicroEmulator prints fails the test when the game stops.
 */
final class GameHarness {
    /**
     * Soft-key codes. press turns them into the game's Commands rather than key events.
     */
    static final int SELECT = -6;
    static final int BACK = -7;
    static final File HOME;
    /**
     * A printed trace counts as the game's only when one of its frames is in one of these classes.
     */
    static final List<String> GAME_CLASSES = Arrays.asList("GameCanvas", "SpriteBank", "Motion", "CommandQueue");
    /**
     * Vector, because the game's threads print while the test thread reads and clears the list.
     */
    static final List<Throwable> THROWN = new Vector<>();

    static {
        try {
            // The static block runs before any start. Record stores under user.home then land in
            // this temporary folder, which start(true) clears.
            HOME = Files.createTempDirectory("game-home").toFile();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
        // Wrapping both streams catches traces that MicroEmulator prints instead of throwing.
        System.setOut(new Watch(System.out));
        System.setErr(new Watch(System.err));
    }

    /** Keeps each printed trace that passes through the game's classes, but the host's missing audio line. */
    private static final class Watch extends PrintStream {
        Watch(PrintStream out) {
            super(out, true);
        }

        @Override
        public void println(Object x) {
            // A missing MIDI device is a host limit, not a game fault, so its trace is ignored.
            if (x instanceof Throwable && !(x instanceof MidiUnavailableException)) {
                for (StackTraceElement e : ((Throwable) x).getStackTrace()) {
                    if (GAME_CLASSES.contains(e.getClassName())) {
                        THROWN.add((Throwable) x);
                        break;
                    }
                }
            }
            super.println(x);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Checks every 5 ms for up to 20 s. A check that turns true at the deadline still passes.
     */
    static void until(Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    final MIDlet midlet;
    final Class<?> game;
    final Canvas canvas;

    private GameHarness(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        // GameCanvas must come from the MIDlet's own class loader. A copy loaded by the test's
        // loader would be a separate class with separate statics.
        this.game = midlet.getClass().getClassLoader().loadClass("GameCanvas");
        this.canvas = (Canvas) midlet.getClass().getField("screen").get(null);
    }

    /** Starts the game; a fresh start first deletes the saved record stores. */
    static GameHarness start(boolean freshStore) throws Exception {
        if (freshStore) {
            delete(new File(HOME, ".microemulator"));
        }
        // The MIDlet current beforehand is remembered, so one left from an earlier start is not
        // taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "cMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            // The MIDlet counts as started only once its static screen is set, since every key
            // goes to that canvas.
            if (now != null && now != before && now.getClass().getField("screen").get(null) != null) {
                return new GameHarness(now);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /**
     * Children go first, because File.delete fails on a directory that is not empty.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                delete(f);
            }
        }
        file.delete();
    }

    /**
     * Reads only static fields declared on GameCanvas itself; inherited ones are not found.
     */
    Object get(String field) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String field) throws Exception {
        return ((Number) get(field)).intValue();
    }

    int getInt(String field, int index) throws Exception {
        // Array.get boxes any primitive array element, so byte, short and int arrays all read as
        // int.
        return ((Number) Array.get(get(field), index)).intValue();
    }

    void set(String field, Object value) throws Exception {
        Field f = game.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Takes the first declared method with this name and argument count. Static ones are invoked
     * without the canvas.
     */
    Object call(String method, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Presses a key until a frame has seen it down, then releases it and waits out the frame that
     * sees it up. The soft keys come as the game's two Commands, as MicroEmulator delivers them.
     */
    void press(int keyCode) throws Exception {
        if (keyCode == SELECT || keyCode == BACK) {
            command(keyCode == SELECT ? "rightCommand" : "leftCommand");
            return;
        }
        // keyToFlag gives the key's single bit; the index of that bit selects its slot in
        // keyState.
        int flag = (Integer) call("keyToFlag", keyCode);
        int index = Integer.numberOfTrailingZeros(flag);
        invokeKey("keyPressed", keyCode);
        // Waiting for a frame to see the key down keeps a press and release between two frames
        // from going unseen.
        until(() -> (getInt("previousKeyFlags") & flag) != 0);
        invokeKey("keyReleased", keyCode);
        until(() -> (getInt("previousKeyFlags") & flag) == 0 && getInt("keyState", index) == 0);
    }

    /** Delivers one of the game's two soft-key commands, as the emulator does, and waits out the frame that takes it. */
    void command(String field) throws Exception {
        Object command = get(field);
        // commandAction is invoked with the canvas as the Displayable, as the emulator passes it.
        for (Method m : game.getMethods()) {
            if (m.getName().equals("commandAction")) {
                m.invoke(canvas, command, canvas);
            }
        }
        until(() -> getInt("selectKeyState") == 0 && getInt("backKeyState") == 0);
    }

    /** Waits until the game has drawn this many more frames. */
    void frames(int count) throws Exception {
        long start = ((Number) get("frameCounter")).longValue();
        // Math.abs makes a counter set backwards count by its distance too.
        until(() -> Math.abs(((Number) get("frameCounter")).longValue() - start) >= count);
    }

    /** True once the MIDlet has told the platform it is destroyed. */
    boolean destroyed() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // MicroEmulator drops a MIDlet's context once it is destroyed.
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

    /**
     * Stops the loop as a phone would on exit, which saves and closes the record store, waits for
     * the MIDlet's threads to end and fails on what the game threw meanwhile.
     */
    void stop() throws Exception {
        set("gameState", 1);
        // The wait covers the game's own threads too, so nothing from this start runs into the
        // next test.
        until(() -> MIDletBridge.getMIDletContext(midlet) == null && !MIDletThread.hasRunningThreads(null));
        if (!THROWN.isEmpty()) {
            Throwable first = THROWN.get(0);
            // The list is cleared before throwing, so the next test starts empty. Only the first
            // trace is reported.
            THROWN.clear();
            throw new AssertionError("the game threw " + first, first);
        }
    }
}
