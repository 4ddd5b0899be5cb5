/*
 * Starts the phone, waits for screen state 2 and then 3, and presses select for as long as state 3
 * lasts. The menu, state 5, must then appear within three seconds of state 3 starting.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The MIDlet starts, shows the logo and the falling-tiles intro, then the main menu. */
public class StartTest
{
    @Test
    public void showsLogoThenIntroThenMenuAndSelectSkipsTheIntro()
    {
        Phone.start(128);
        Phone.waitFor(() -> RaceScreen.screenState == 2, 5000);
        Phone.waitFor(() -> RaceScreen.screenState == 3, 10000);
        long skipped = System.currentTimeMillis();
        while (RaceScreen.screenState == 3)
        {
            Phone.press(Phone.SELECT);
        }
        assertTrue(RaceScreen.screenState == 5);
        // Without a key the tiles take over ten seconds to fall
        assertTrue(System.currentTimeMillis() - skipped < 3000);
    }
}
