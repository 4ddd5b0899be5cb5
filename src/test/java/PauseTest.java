/*
 * Opens the pause menu (screen 6) in a single race, toggles the sound twice and continues (screen
 * 17). It then hides the canvas behind a Form to check that the game pauses itself and stays
 * paused when shown again. Finally it quits and expects record 1 in the store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause menu, from the right soft key or from the phone hiding the canvas: continue,
 * sound on and off, and quit with the records saved.
 */
public class PauseTest
{
    @Test
    public void pauseMenuContinuesTogglesSoundAndQuits()
    {
        Phone.startToMenu();
        Phone.startSingleRace();
        Phone.pressAndWait(Phone.SOFT_RIGHT, 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, RaceEngine.soundOff);
        Phone.press(Phone.SELECT);
        assertEquals(0, RaceEngine.soundOff);
        Phone.press(Phone.UP);
        Phone.pressAndWait(Phone.SELECT, 17);

        // Another screen hides the canvas: the race pauses, and stays paused when it comes back
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor(() -> RaceScreen.screenState == 6, 5000);
        Phone.display().setCurrent(Phone.canvas);
        Phone.waitFor(() -> RaceScreen.running, 5000);
        Phone.sleep(500);
        assertEquals(6, RaceScreen.screenState);

        // Up from the top item reaches quit, which leads back to screen 11.
        Phone.press(Phone.UP);
        Phone.pressAndWait(Phone.SELECT, 11);
        assertNotNull(RaceEngine.readRecord(1));
    }
}
