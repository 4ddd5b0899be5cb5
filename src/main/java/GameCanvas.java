/*
 * Runs the game: run() loops on its own thread, and each frame it turns buffered key events into
 * key states, updates the RaceScreen, repaints synchronously and sleeps until frameDelay
 * milliseconds have passed. Key callbacks only set bits in keyDownBits and keyUpBits under the
 * class lock, and updateKeys folds them into keyStates once per frame. Screens then query
 * keyStates through anyPressed and anyHeld with the key index arrays. The key maps and layout flag
 * are static, and detectPlatform may swap them at construction. Sound objects are static and
 * loaded on demand from tone files.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * This is the main canvas on which the game runs. It drives the game loop,
 * tracks key states and plays sounds.
 *
 */
public class GameCanvas extends FullCanvas implements Runnable
{

    public static int      objectSpacing   = 3;
    /**
     * Target frame length in milliseconds; run sleeps away whatever time the frame did not use.
     */
    public static int      frameDelay      = 100;
    public static boolean  debugMode       = false;
    public static boolean  musicOn         = false;
    private Display        display;
    /**
     * The single screen that receives every update, render, pause and resume call.
     */
    public static RaceScreen state;
    private static long          frameStart      = 0;
    private static long          frameEnd        = 0;
    /**
     * Duration of the previous loop pass, passed to render: paint runs inside serviceRepaints,
     * before the current pass stores its own value.
     */
    private int            frameTime;
    /**
     * When 1, paint shifts the 128 by 128 game view down 16 pixels inside a 128 by 160 area with
     * black bands above and below.
     */
    public static int nokiaLayout = 0;

    /**
     * Size of keyStates: mapKey yields indices 0 to 22, so every index fits and 1 << index stays
     * within an int.
     */
    public static int keyCount                = 23;          // key count
    /**
     * Each map lists key indices from mapKey, and a control fires if any listed key matches;
     * indices 0 to 9 are the digit keys, so 5 is the 5 key.
     */
    public static int   keyMapAccel[]         = {15, 1, 2, 3, 5};
    public static int   keyMapBrake[]         = {16, 7, 8, 9};
    public static int   keyMapSteerLeft[]     = {17, 1, 4, 7};
    public static int   keyMapSteerRight[]    = {18, 3, 6, 9};
    public static int   keyMapPause[]         = {13};
    public static int   keyMapSelect[]        = {5, 19, 13};
    public static int   keyMapLeft[]          = {17, 4};
    public static int   keyMapRight[]         = {18, 6};
    public static int   keyMapUp[]            = {15, 2};
    public static int   keyMapDown[]          = {16, 8};
    public static int   keyMapBack[]          = {7, 12};
    public static int   keyMapAll[]           = {0,1,2,3,4,5,6,7,8,9,12,13,19};
    public static int   keyMapCarCam[]        = {12};

    /**
     * Alternate maps that detectPlatform copies over the defaults above.
     */
    public static int[] keyMapNokiaAccel        = {15, 1, 2, 7};
    public static int[] keyMapNokiaBrake        = {16, 6, 4, 9};
    public static int[] keyMapNokiaSteerLeft    = {17, 2, 3, 4};
    public static int[] keyMapNokiaSteerRight   = {18, 7, 8, 9};
    public static int[] keyMapNokiaPause        = {13, 12};
    public static int[] keyMapNokiaSelect       = {19, 13};
    public static int[] keyMapNokiaLeft         = {17};
    public static int[] keyMapNokiaRight        = {18};
    public static int[] keyMapNokiaUp           = {15};
    public static int[] keyMapNokiaDown         = {16};
    public static int[] keyMapNokiaBack         = {12};
    public static int[] keyMapNokiaCarCam       = {12};

    // Maps a device key code to a key index, -1 if the key is not used
    public static int mapKey(int code)
    {
        // Digit key codes 48 to 57 (KEY_NUM0 to KEY_NUM9) map to 0 to 9, 42 (KEY_STAR) to 10 and
        // 35 (KEY_POUND) to 11, and the listed negative device codes map to 12 to 22. Example:
        // code -1 becomes 15, the first entry of keyMapAccel and keyMapUp.
        switch (code)
        {
            // Game action keys
            case -1:
                code = 15;
                break;
            case -2:
                code = 16;
                break;
            case -3:
                code = 17;
                break;
            case -4:
                code = 18;
                break;
            case -5:
                code = 19;
                break;
            case -6:
                code = 12;
                break;
            case -7:
                code = 13;
                break;
            case -8:
                code = 20;
                break;
            case -10:
                code = 14;
                break;
            case -11:
                code = 22;
                break;
            case -50:
                code = 21;
                break;
            // Regular keys
            case 42:
                code = 10;
                break;
            case 48:
                code = 0;
                break;
            case 49:
                code = 1;
                break;
            case 50:
                code = 2;
                break;
            case 51:
                code = 3;
                break;
            case 52:
                code = 4;
                break;
            case 53:
                code = 5;
                break;
            case 54:
                code = 6;
                break;
            case 55:
                code = 7;
                break;
            case 56:
                code = 8;
                break;
            case 57:
                code = 9;
                break;
            case 35:
                code = 11;
                break;
            default:
                code = -1;
                break;
        }
        return code;
    }

    GameCanvas(Display display)
    {
        super();
        // keyStates is static but allocated here, so the static key queries need a constructed
        // canvas.
        keyStates = new int[keyCount];
        this.display = display;
        // The index is loaded first so that readFile and loadImage calls made after this point can
        // find files.
        ResourceLoader.loadIndex("res");

        state = new RaceScreen();

        detectPlatform();
    }

    public void paint(Graphics g)
    {
        if(GameCanvas.nokiaLayout==1)
            g.translate(0,16);
        state.render(g, frameTime);
        if(GameCanvas.nokiaLayout==1)
        {
            // Undoes the shift, then paints black over the 16-pixel bands above and below the game
            // view, covering anything render drew there.
            g.translate(0,-16);
            g.setClip(0,0,128,160);
            g.setColor(0);
            g.fillRect(0,0,128,16);
            g.fillRect(0,128+16,128,16);
        }

    }

    public void run()
    {
        // Clearing running from elsewhere ends the loop after the current frame and then exits the
        // app.
        GameCanvas.running = true;
        do
        {
            frameStart = System.currentTimeMillis();
            // Keys are folded before update, so the whole frame sees one fixed keyStates.
            updateKeys();

                state.update();

            // Redraw the graphics
            repaint();

                // Blocks until paint has run, so the measured frame time includes rendering.
                serviceRepaints();


            frameEnd = System.currentTimeMillis();
            frameTime = (int)(frameEnd - frameStart);

            // Example: a 30 ms frame with frameDelay 100 sleeps 70 ms, while a frame of 100 ms or
            // more only yields.
            if (frameTime < frameDelay)
            {
                try
                { Thread.sleep(frameDelay - frameTime); }
                catch (InterruptedException e) { }
            }
            else
            { Thread.yield(); }

        }
        while (running);
        AllTimeRacing2005.exitApp();
    }



    // The following methods are called by the system
    // in response to user action
    protected void keyPressed(int code)
    {
        GameCanvas.lastKey = code;

        int mappedKey = mapKey(code);
        // Key events only set bits, under the lock updateKeys holds. updateKeys turns them into
        // states once per frame.
        if(mappedKey!=-1)
        synchronized (GameCanvas.class)
        {
            keyDownBits |= (1 << mappedKey);
        }
    }

    protected void keyReleased(int code)
    {
        int mappedKey = mapKey(code);
        if(mappedKey!=-1)
        synchronized (GameCanvas.class)
        {
            // The release bit is set even while a press bit for the same key is pending, and
            // updateKeys gives the release priority.
            keyUpBits   |= (1 << mappedKey);
        }
    }

    // Update all keys at once
    private static int keyDownBits = 0;                    // use..
    private static int keyUpBits   = 0;                     // ..bitfields ..
    public static int[] keyStates;

    static public boolean running = false;


    /**
     * Drops pending events and all states, so a key still down reads as released until it is
     * pressed again.
     */
    public static synchronized void clearKeys()
    {
        keyDownBits = 0;
        keyUpBits   = 0;
        for (int i = 0; i < keyCount; ++i)
        {
            keyStates[i] = 0;
        }
    }


    /**
     * States use bit 2 for newly pressed and bit 4 for down. A press gives 6, the next frame
     * without a release turns 6 into 4, and a release gives 0. Release wins when both bits are set
     * in one frame, so a press and release between two updates is lost. A new press bit while the
     * state is already 4 leaves it at 4.
     */
    protected static synchronized void updateKeys()
    {
        int mask = 1;
        for (int i = 0; i < keyCount; ++i)
        {
            // Advance all states
            if ((keyUpBits & mask) != 0)
            {
                // The key was released
                keyStates[i] = 0; //RELEASED;
            }
            else
            {
                // Was the key pressed between the last update and now,
                // but is now down?
                if ((keyStates[i] & 2) != 0)
                {
                    keyStates[i] = 4;   //HELD;
                }

                // Was the key not down before, but is down now?
                // (This state is not necessarily exclusive to the
                // one above.)
                if (((keyDownBits & mask) != 0) && ((keyStates[i] & 4) == 0))
                {
                    keyStates[i] = 6;//PRESSED;
                }
            }
            mask <<= 1;
        }

        // Bits are cleared only after every key is folded, and the class lock keeps key events
        // from landing in between.
        keyUpBits = 0;
        keyDownBits = 0;
    }

    /**
     * True when any listed key has bit 4, that is state 6 or 4, so it stays true for as long as
     * the key is down.
     */
    public static boolean anyPressed(int[] aKeys)
    {
        for (int i = 0; i < aKeys.length; ++i)
        {
            if ((keyStates[aKeys[i]] & 4) != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a listed key has bit 2, which is set just in the first frame after a press
     * (state 6).
     */
    public static boolean anyHeld(int[] aKeys)
    {
        for (int i = 0; i < aKeys.length; ++i)
        {
            if ((keyStates[aKeys[i]] & 2) != 0)
            {
                return true;
            }
        }
        return false;
    }

    /* SOUND STUFF */
    public static final byte[]      soundFlags =
    {
        0,0,0,0,0,0
    };
    /**
     * Filled lazily by loadSound; initSounds must run first, or every sound call dereferences a
     * null array.
     */
    private static Sound[]      sounds;
    /**
     * Index of the last sound started, or -1 before any.
     */
    private static int              currentSound;
    private static boolean soundsEnabled = true;

    public static final void initSounds()
    {
        sounds = new Sound[soundFlags.length];
        currentSound = -1; /* no sound */
    }

    /**
     * Loads a tone sequence from the resource named index + 1 plus ".ott", so 0 reads "1.ott"; an
     * entry that is already loaded is kept.
     */
    public static final void loadSound(int index)
    {
        if (sounds[index] == null)
        {
            byte sound[] = ResourceLoader.readFile("" + (index + 1) + ".ott");
            sounds[index] = new Sound(sound, Sound.FORMAT_TONE);
        }
    }

    public static final void loadAllSounds()
    {
        for (int i = 0; i < soundFlags.length; ++i)
        {
            loadSound(i);
        }
    }

    /**
     * Plays the sound once; the sound must have been loaded. It is skipped when sounds are
     * disabled, when index is -1, or when forcePlay is false and the last started sound still
     * plays.
     */
    public static final void playSound(int index, boolean forcePlay)
    {
        if(!soundsEnabled)
        return;

        if (index == -1)        return;

        if((forcePlay == false) && isSoundPlaying()) return;

        currentSound = index;
        sounds[index].play(1);
    }

    final static boolean isSoundPlaying()
    {
        // True while the last started sound reports the playing state.
        return isSoundDone(currentSound);
    }

    final static boolean isSoundDone(int index)
    {
        // With no sound started yet, this counts as not playing.
        if (index == -1)        return false;

        return sounds[index].getState() == Sound.SOUND_PLAYING;
    }

    final static void resetSound(int index)
    {
    }

    final static void stopAllSounds()
    {
        // Calls stop on every slot, so all sounds must be loaded first.
        for (int i = 0; i < sounds.length; i++)
        {
            stopSound(i);
        }
    }

    final static void stopSound(int index)
    {
        sounds[index].stop();
    }

    final static void setSoundEnabled(boolean on)
    {
        soundsEnabled = on;
        // Turning sound off also stops anything playing.
        if(!on)stopAllSounds();

    }

    private static int lastKey;

    //Show Notify
    public void showNotify()
    {
        state.resume();
    }
    //Hide Notify
    public void hideNotify()
    {
        state.pause();
    }

    public static final void detectPlatform()
    {
        String s = System.getProperty("microedition.platform");
        // A missing property becomes empty, which fails the prefix check.
        if ( s == null )
        s = "";

        // Only platforms whose name starts with this prefix get the alternate key maps and the
        // shifted layout. keyMapAll and keyMapCarCam are never replaced.
        if ( s.indexOf( "Nokia7600") == 0 )
        {
                GameCanvas.nokiaLayout =1;

                GameCanvas.keyMapAccel      = keyMapNokiaAccel;
                GameCanvas.keyMapBrake      = keyMapNokiaBrake;
                GameCanvas.keyMapSteerLeft  = keyMapNokiaSteerLeft;
                GameCanvas.keyMapSteerRight = keyMapNokiaSteerRight;
                GameCanvas.keyMapPause      = keyMapNokiaPause;
                GameCanvas.keyMapSelect     = keyMapNokiaSelect;
                GameCanvas.keyMapLeft       = keyMapNokiaLeft;
                GameCanvas.keyMapRight      = keyMapNokiaRight;
                GameCanvas.keyMapUp         = keyMapNokiaUp;
                GameCanvas.keyMapDown       = keyMapNokiaDown;
                GameCanvas.keyMapBack       = keyMapNokiaBack;

        }
    }

}
