import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in headless MicroEmulator with the game's device descriptor, and presses
 * its keys and commands through the emulator's event thread, as the handset does.
 */
class Handset {
    interface Condition {
        boolean holds() throws Exception;
    }

    interface Action {
        void run() throws Exception;
    }

    static IntroCanvas intro;

    /** Starts the MIDlet (once per test JVM) and waits for the loading bar to end at the menu command. */
    static void start() throws Exception {
        if (intro == null) {
            Headless.main(new String[] {"--device", "bogorscastle/device.xml", "--rms", "memory",
                    "--appclassloader", "system", "BogorsCastle"});
            waitFor(() -> BogorsCastle.stateMachine != null, 10000);
            intro = (IntroCanvas) BogorsCastle.stateMachine.findState("Intro");
            waitFor(() -> intro.loadProgress == 11 && (Boolean) get(intro, "commandsAdded"), 30000);
        }
    }

    /** Selects 开始 in the menu and waits for level 1 to run. */
    static Level startGame() throws Exception {
        start();
        command(intro.menuCommand);
        intro.menuIndex = 0;
        command(intro.selectCommand);
        final Level level = (Level) BogorsCastle.stateMachine.findState("Level");
        waitFor(() -> display().getCurrent() == level && (Long) get(level, "lastFrameTime") > 0, 5000);
        return level;
    }

    /** A Random whose nextInt always gives the same value, so that damage is known. */
    static class FixedRandom extends java.util.Random {
        final int value;

        FixedRandom(int value) {
            this.value = value;
        }

        public int nextInt() {
            return value;
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        idle();
    }

    /** Holds a key down for the given time, as a player does to walk. */
    static void hold(int keyCode, long millis) throws Exception {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
        idle();
    }

    /** Fires a command of the current screen on the event thread, as its soft key does. */
    static void command(final Command command) throws Exception {
        final Displayable current = display().getCurrent();
        onEventThread(() -> display().commandAction(command, current));
        idle();
    }

    /** Runs the action on the event thread, between the game's paints, and rethrows what it throws. */
    static void onEventThread(final Action action) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] thrown = new Exception[1];
        BogorsCastle.display.callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                thrown[0] = e;
            } finally {
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /** Waits until the events posted so far have been handled. */
    static void idle() throws Exception {
        onEventThread(() -> { });
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner, value);
    }

    /** Calls a method of the owner by name, private ones too. */
    static Object call(Object owner, String name, Object... args) throws Exception {
        for (Method method : owner.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                try {
                    return method.invoke(owner, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
