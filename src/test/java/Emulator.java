import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator without a window, with JAD properties, and a fresh in-memory record store per start.
 */
public final class Emulator {
    /** Links the game asked the phone to open. */
    public static final List<String> requests = new ArrayList<String>();

    /**
     * Properties come in key/value pairs; an odd last key is ignored. They go into the JAD before
     * initParams reads it.
     */
    public static Common start(String... props) {
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                // Names without a leading slash would resolve against this class's package instead
                // of the root.
                return Emulator.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
            }

            public boolean platformRequest(String url) {
                requests.add(url);
                // The link is only recorded. Returning false tells the MIDlet that it need not
                // exit for the request.
                return false;
            }
        };
        Common common = new Common(context) {
            {
                for (int i = 0; i + 1 < props.length; i += 2)
                    jad.getMainAttributes().putValue(props[i], props[i + 1]);
            }
        };
        List<String> args = new ArrayList<String>();
        // Each start gets a fresh in-memory record store. restart does not call start, so records
        // survive it.
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        MIDletBridge.setMicroEmulator(common);
        return common;
    }

    /** The game's platform without its frame loop: resources, soft keys, fonts (for tests of the parts). */
    public static DCThrillNY platform(String... props) {
        start(props);
        DCThrillNY game = new DCThrillNY();
        // startApp is never called here, so the app and screen links it would set are set by hand.
        GameMidlet.app = game;
        GameScreen.setMidlet(game);
        GameScreen.initResources();
        game.start();
        return game;
    }

    /** Starts the game as the phone does (startApp), with the given JAD properties. */
    public static DCThrillNY launch(String... props) {
        start(props);
        DCThrillNY game = new DCThrillNY();
        game.startApp();
        return game;
    }

    /** Waits (up to 60 s, for a busy machine) until the game reaches the state. */
    public static void until(BooleanSupplier state) throws InterruptedException {
        // Fails the test if the state is not reached within 60 s.
        org.junit.Assert.assertTrue(reached(state));
    }

    /** Waits until the game shows the screen. */
    public static void waitFor(GameMidlet game, int screen) throws InterruptedException {
        reached(() -> game.getScreen() == screen);
        // Asserts equality rather than a flag, so a failure names the screen actually on show.
        org.junit.Assert.assertEquals(screen, game.getScreen());
    }

    private static boolean reached(BooleanSupplier state) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; !state.getAsBoolean() && System.currentTimeMillis() < end;)
            Thread.sleep(20);
        // Checked once more after the loop, so a state reached right at the deadline still counts.
        return state.getAsBoolean();
    }

    /** What the game holds in a private field, or what a private method without arguments returns. */
    public static Object read(Class<?> type, Object owner, String name) {
        // A field is tried first, then a method without arguments. Reflection errors become an
        // AssertionError, which fails the test.
        try {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                Method m = type.getDeclaredMethod(name);
                m.setAccessible(true);
                return m.invoke(owner);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts the screen on show paints, a line each. */
    public static String shown(GameMidlet game) {
        final StringBuilder texts = new StringBuilder();
        // Only strings drawn through drawString are collected, one line each; other drawing adds
        // nothing.
        game.paintBackground(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                texts.append(s).append('\n');
            }
        });
        return texts.toString();
    }

    /** Keys pressed and released on the phone's keypad (soft keys -6/-7, select -5, arrows -1..-4), each taken by a frame. */
    public static void press(int... keys) throws InterruptedException {
        for (int i = 0; i != keys.length; ++i) {
            GameScreen.instance.keyPressed(keys[i]);
            GameScreen.instance.keyReleased(keys[i]);
            // Waits until the frame loop has taken the key before the next one, so quick presses
            // are not merged or dropped.
            until(() -> (Integer) read(GameMidlet.class, GameMidlet.app, "keyCount") == 0);
            Thread.sleep(60);
        }
    }

    /** Starts the game and goes past the splash and the demo ride to the main menu. */
    public static DCThrillNY toMenu(String... props) throws InterruptedException {
        return pastStart(launch(props));
    }

    /** Ends the running game (its frame loop stops) and starts it again on the same phone: the records are kept. */
    public static DCThrillNY restart(GameMidlet old) throws InterruptedException {
        // The old frame loop must have stopped before the new game starts, or two loops would run
        // over the same static state.
        old.exiting = true;
        until(() -> !((Thread) read(GameMidlet.class, old, "thread")).isAlive());
        DCThrillNY game = new DCThrillNY();
        game.startApp();
        return pastStart(game);
    }

    private static DCThrillNY pastStart(DCThrillNY game) throws InterruptedException {
        // Screen 13 is the splash and 22 the demo ride; select passes each to reach the menu
        // (screen 0).
        waitFor(game, 13);
        press(-5);
        waitFor(game, 22);
        press(-5);
        waitFor(game, 0);
        return game;
    }
}
