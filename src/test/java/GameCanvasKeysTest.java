/*
 * Tests the key latch of GameCanvas with the game loop stopped, so only this test's updateKeys
 * calls change keyStates. A press counts for anyHeld during exactly one update and for anyPressed
 * until the update after its release. A press released before any update is lost.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** GameCanvas latches key events once per update: first frame after a press, held, released. */
public class GameCanvasKeysTest
{
    /**
     * The game's mapped index for Phone.SELECT, in the form anyHeld and anyPressed take.
     */
    static final int[] SELECT = {19};

    @BeforeClass
    public static void stopTheGameLoop()
    {
        Phone.start(128);
        // The keys are updated by this test alone from here on
        GameCanvas.running = false;
        // The loop has ended once the MIDlet is gone; clearKeys then drops anything left over from
        // start-up.
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof AllTimeRacing2005), 5000);
        GameCanvas.clearKeys();
    }

    @Test
    public void pressIsSeenOnceThenHeldUntilRelease()
    {
        Phone.canvas.keyPressed(Phone.SELECT);
        GameCanvas.updateKeys();
        assertTrue(GameCanvas.anyHeld(SELECT));
        assertTrue(GameCanvas.anyPressed(SELECT));
        GameCanvas.updateKeys();
        assertFalse(GameCanvas.anyHeld(SELECT));
        assertTrue(GameCanvas.anyPressed(SELECT));
        Phone.canvas.keyReleased(Phone.SELECT);
        GameCanvas.updateKeys();
        assertFalse(GameCanvas.anyPressed(SELECT));
    }

    @Test
    public void pressAndReleaseWithinOneFrameCountsAsNothing()
    {
        Phone.canvas.keyPressed(Phone.SELECT);
        Phone.canvas.keyReleased(Phone.SELECT);
        GameCanvas.updateKeys();
        assertFalse(GameCanvas.anyHeld(SELECT));
        assertFalse(GameCanvas.anyPressed(SELECT));
    }
}
