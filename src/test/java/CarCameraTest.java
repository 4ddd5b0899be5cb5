/*
 * Starts a race and checks targetIndex under the left soft key: it stays at -1 while tracks are
 * locked, and it cycles from 0 to 4 and back to -1 once tracksUnlocked is 6.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** With all six tracks unlocked, the left soft key cycles the view through the cars. */
public class CarCameraTest
{
    @Test
    public void leftSoftKeyCyclesTheCars()
    {
        Phone.startToMenu();
        Phone.startSingleRace();
        RaceEngine race = RaceScreen.gameData;
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("locked while tracks are locked", -1, race.targetIndex);

        // As a player who has unlocked all six tracks
        RaceEngine.tracksUnlocked = 6;
        for (int car = 0; car < 5; car++)
        {
            Phone.press(Phone.SOFT_LEFT);
            assertEquals(car, race.targetIndex);
        }
        // After car 4 the cycle wraps back to -1.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(-1, race.targetIndex);
    }
}
