/*
 * Starts the game only once: the first startApp creates the canvas, shows it and runs it on its
 * own thread, and later calls do nothing. A static reference to the running MIDlet lets the game
 * loop end the app through exitApp.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its loop.
 */
public class AllTimeRacing2005 extends MIDlet
{
    /**
     * Index of the text line that holds the version, drawn on the About screen.
     */
    static int versionLine = 33;

    /**
     * Set in startApp; exitApp needs it to reach the instance.
     */
    private static AllTimeRacing2005 instance;
    private GameCanvas canvas;

    protected void startApp()
    {
        // After pauseApp the canvas's showNotify resumes the game, so nothing new starts here.
        if (canvas == null)
        {
            instance = this;
            canvas = new GameCanvas(Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    // Called by GameCanvas.run when the game loop ends
    static void exitApp()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
