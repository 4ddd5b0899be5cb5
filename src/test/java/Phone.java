/*
 * Runs the game inside MicroEmulator for the tests. start launches the MIDlet headless with the
 * given screen height and device options, and every other helper then acts on the shown GameCanvas
 * and polls the game's static state. Keys go straight to the canvas and are timed against
 * GameCanvas.frameDelay, so a frame latches each press and each release. Every wait polls every 20
 * ms and fails with the current screen state once its timeout passes. start must run before any
 * other helper.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Test helper: runs the MIDlet in MicroEmulator without a display, on the system class loader so
 * that the tests see the game's static state, and plays it through the canvas like a user.
 */
class Phone
{
    // Key codes the emulator sends
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set by start; every key helper sends to it.
     */
    static GameCanvas canvas;

    /** Starts the MIDlet on a 128 x height screen and returns once its canvas is shown. */
    static void start(int height, String... options)
    {
        // The system class loader makes the game's classes the same ones the tests load, so the
        // tests share their statics; the device is 128 pixels wide and height pixels tall.
        String[] args = {"--appclassloader", "system", "--resizableDevice", "128", "" + height};
        String[] all = new String[args.length + options.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        // The MIDlet class name goes last, after any extra options.
        all[all.length - 1] = "AllTimeRacing2005";
        Headless.main(all);
        waitFor(() -> display().getCurrent() instanceof GameCanvas, 10000);
        canvas = (GameCanvas) display().getCurrent();
    }

    static Display display()
    {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet and skips the intro with the select key up to the main menu. */
    static void startToMenu(String... options)
    {
        start(128, options);
        skipIntro();
    }

    static void skipIntro()
    {
        // State 2 or more means the intro is up; select is then pressed until the main menu, state
        // 5.
        waitFor(() -> RaceScreen.screenState >= 2, 10000);
        while (RaceScreen.screenState != 5)
        {
            press(SELECT);
        }
    }

    /**
     * Holds a key across two frames, then lets it go for one. A frame must see the last release
     * and then this press, or the game misses the press when one frame runs slow.
     */
    static void press(int code)
    {
        // mapKey turns the emulator code into the game's index into keyStates.
        int key = GameCanvas.mapKey(code);
        // The last press must be seen as released before a new one goes down.
        waitFor(() -> GameCanvas.keyStates[key] == 0, 5000);
        canvas.keyPressed(code);
        sleep(2 * GameCanvas.frameDelay);
        // Quitting clears the keys, so a press that ends the game ends the wait too.
        waitFor(() -> GameCanvas.keyStates[key] != 0 || !GameCanvas.running, 5000);
        canvas.keyReleased(code);
        // One frame for the release to be latched.
        sleep(GameCanvas.frameDelay);
    }

    static void pressAndWait(int code, int screenState)
    {
        press(code);
        waitFor(() -> RaceScreen.screenState == screenState, 5000);
    }

    /** Turns the main menu carousel right to the item and opens it. */
    static void openMenuItem(int item, int screenState)
    {
        // Each step waits 600 ms for the carousel's turn to end.
        for (int i = 0; i < item; i++)
        {
            press(RIGHT);
            sleep(600);
        }
        pressAndWait(SELECT, screenState);
    }

    /** On the name entry screen: adds the letter under the cursor and moves to "go". */
    static void typeLetterAndGo()
    {
        press(SELECT);
        press(UP);
        press(LEFT);
        press(SELECT);
    }

    /** From the main menu: a single race on the first track, up to the start of the countdown. */
    static void startSingleRace()
    {
        openMenuItem(1, 11);
        pressAndWait(SELECT, 12);
        typeLetterAndGo();
        waitFor(() -> RaceScreen.screenState == 16, 5000);
        startLoadedRace();
    }

    /** On the loading screen: waits for the track and starts the race with a key. */
    static void startLoadedRace()
    {
        // Repeats select until state 17, however many presses that takes.
        while (RaceScreen.screenState != 17)
        {
            press(SELECT);
        }
    }

    /**
     * Drives as a player does: holds accelerate and steers back toward the middle of the road,
     * until the condition holds.
     */
    static void drive(BooleanSupplier until, long timeoutMs)
    {
        RaceEngine engine = RaceScreen.gameData;
        long end = System.currentTimeMillis() + timeoutMs;
        // The steering key now held, 0 for none.
        int steering = 0;
        canvas.keyPressed(UP);
        while (!until.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("still driving after " + timeoutMs + " ms, on screen " + RaceScreen.screenState);
            }
            int lateral = engine.getState((byte) 2);
            // A dead band of 100 on each side: lateral -150 steers right, 50 steers nowhere and
            // 130 steers left.
            int key = lateral < -100 ? RIGHT : lateral > 100 ? LEFT : 0;
            // Keys change only when the wanted direction changes, and the old key is released
            // before the new one is pressed.
            if (key != steering)
            {
                if (steering != 0)
                {
                    canvas.keyReleased(steering);
                }
                if (key != 0)
                {
                    canvas.keyPressed(key);
                }
                steering = key;
            }
            sleep(20);
        }
        if (steering != 0)
        {
            canvas.keyReleased(steering);
        }
        canvas.keyReleased(UP);
        // Two frames, so the game sees all releases before the caller goes on.
        sleep(2 * GameCanvas.frameDelay);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out after " + timeoutMs + " ms, on screen " + RaceScreen.screenState);
            }
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A private static field of the game's, read as the screen shows it. */
    static Object field(Class<?> owner, String name)
    {
        try
        {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // Passing null reads a static field; names of instance fields are not handled.
            return f.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** The colour of a pixel of the emulated screen. */
    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte and leaves 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
