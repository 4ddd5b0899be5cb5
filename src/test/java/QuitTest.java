/*
 * Turns the carousel left onto Quit and selects it, then checks that the MIDlet is gone and
 * GameCanvas.running is false.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit in the main menu ends the game loop and the MIDlet. */
public class QuitTest
{
    @Test
    public void quitEndsTheMidlet()
    {
        Phone.startToMenu();
        // Left from the first item wraps to the sixth, Quit
        Phone.press(Phone.LEFT);
        Phone.sleep(600);
        Phone.press(Phone.SELECT);
        // Waits up to 5 s for the MIDlet to stop being current.
        Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof AllTimeRacing2005), 5000);
        assertFalse(GameCanvas.running);
    }
}
