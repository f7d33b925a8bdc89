/*
 * Drives the game from JUnit through a single static GameScreen. start deletes the harness home
 * directory so saved data begins empty, and restart keeps it so saved progress is found again.
 * launch runs the emulator and polls until the renderer reports a sequence. press and hold inject
 * key events straight into that screen, so each test must call start or restart first. stop
 * destroys the app and drops the reference, and field and set reach private game state by
 * reflection for assertions.
 */
package unnamed;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the real MIDlet in MicroEmulator's headless mode inside the test JVM and plays it through its keys. */
public final class GameHarness {
    private static final File HOME = new File("target/test-home").getAbsoluteFile();
    private static GameScreen screen;

    static {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", HOME.getPath());
    }

    /** Starts the game with an empty record store and waits until its frames tick. */
    public static GameScreen start() {
        // The previous instance is destroyed before its home directory is deleted underneath it.
        stop();
        delete(HOME);
        return launch();
    }

    /** Stops the game and starts it again, keeping the record store. */
    public static GameScreen restart() {
        stop();
        return launch();
    }

    private static GameScreen launch() {
        // "--rms file" keeps the record store on disk, which restart depends on; the last argument
        // is the MIDlet class, loaded with the system class loader.
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "com.ea.nfs10.MonkeyApp"});
        screen = GameScreen.getInstance();
        // Without a renderer on a non-negative sequence after 10 s, the test fails here instead of
        // sending keys to a game that is not running.
        if (!until(() -> screen.getRenderer() != null && screen.getRenderer().getCurrent() >= 0, 10000)) {
            throw new IllegalStateException("the game did not start");
        }
        return screen;
    }

    public static void press(int keyCode) {
        // The key stays down 60 ms so game ticks can see it held, and 140 ms pass after release
        // before the next press, so one press costs about 200 ms.
        screen.keyPressed(keyCode);
        sleep(60);
        screen.keyReleased(keyCode);
        sleep(140);
    }

    public static void hold(int keyCode, int ms) {
        screen.keyPressed(keyCode);
        sleep(ms);
        screen.keyReleased(keyCode);
    }

    /**
     * Polls every 20 ms and returns false on timeout instead of throwing, so callers wrap it in
     * assertTrue with their own message.
     */
    public static boolean until(BooleanSupplier condition, int timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public static void stop() {
        // destroyApp is called only on a screen that reports isReady; otherwise only the reference
        // is dropped.
        if (screen != null && screen.isReady()) {
            screen.getApp().destroyApp(true);
        }
        screen = null;
    }

    /** Reads a field the game keeps to itself. */
    public static Object field(Class<?> type, Object owner, String name) {
        try {
            // Looks the field up on the given class, so static fields work with a null owner; set
            // uses owner.getClass(), so there the field must be declared on the runtime class
            // itself.
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field the game keeps to itself. */
    public static void set(Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void delete(File file) {
        // Children go first because a directory must be empty to delete; a missing file gives null
        // children, and the false result of delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
