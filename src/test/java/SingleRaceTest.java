/*
 * Plays one race on track 1 with key presses, then checks the result in two places: RaceEngine's
 * record arrays and the bytes saved as record 1. Both the in-memory and the stored tables must
 * agree on the same race time and name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A single race from the track select through name entry, pre-race and loading to three
 * laps against five cars, the results and back to the track select, with the records merged and
 * saved.
 */
public class SingleRaceTest
{
    @Test
    public void raceRunsToResultsAndSavesRecords()
    {
        Phone.startToMenu();
        Phone.openMenuItem(1, 11);
        // The second track is locked
        Phone.press(Phone.RIGHT);
        Phone.sleep(600);
        Phone.press(Phone.SELECT);
        // The state is still 11, because selecting the locked track leaves the screen unchanged.
        assertEquals(11, RaceScreen.screenState);
        Phone.press(Phone.LEFT);
        Phone.sleep(600);
        Phone.pressAndWait(Phone.SELECT, 12);
        Phone.typeLetterAndGo();
        Phone.waitFor(() -> RaceScreen.screenState == 16, 5000);
        Phone.startLoadedRace();
        Phone.drive(() -> RaceScreen.screenState == 21, 180000);

        RaceEngine race = RaceScreen.gameData;
        assertEquals(1, RaceEngine.trackId);
        assertTrue(RaceEngine.playerPlace >= 1 && RaceEngine.playerPlace <= 6);
        // Element 3 of lapTimes is taken as the race total.
        int raceTime = ((int[]) Phone.field(RaceScreen.class, "lapTimes"))[3];
        assertTrue("race time " + raceTime, raceTime > 3000 && raceTime < 15000);
        // The race record table of track 1 starts with this race, and the lap table with a lap of it
        assertEquals(raceTime, RaceEngine.recordTimes[30]);
        assertEquals("A", RaceEngine.recordNames[30]);
        assertEquals("A", RaceEngine.recordNames[0]);
        // With three laps, the best lap must be under half the race time.
        assertTrue(RaceEngine.recordTimes[0] < raceTime / 2);

        while (RaceScreen.screenState == 21)
        {
            Phone.press(Phone.SELECT);
        }
        assertEquals(11, RaceScreen.screenState);
        byte[] saved = RaceEngine.readRecord(1);
        // Bytes 125 to 128 hold the time big-endian, and & 0xFF stops sign extension. For example,
        // bytes 0, 0, 0x1F, 0x40 give 8000.
        assertEquals(raceTime, (saved[125] & 0xFF) << 24 | (saved[126] & 0xFF) << 16 | (saved[127] & 0xFF) << 8 | saved[128] & 0xFF);
        assertEquals('A', saved[425]);
    }
}
