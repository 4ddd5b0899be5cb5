/*
 * Tests RaceEngine directly, on the instance RaceScreen holds while the phone idles in the main
 * menu. Before each test, grid resets the statics for track 1 and calls reset. tick steps the
 * engine by hand with advance(0), so the tests set the pace rather than the game loop. The engine
 * is shared, so each test either relies on grid to rebuild it or puts its flags back before it
 * ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RaceEngine's rules: track profiles and how the road draws them, laps and finish order,
 * collisions, driving limits and the saved records. The phone waits in the main menu, which leaves
 * the race engine alone.
 */
public class RaceEngineTest
{
    static RaceEngine race;

    @BeforeClass
    public static void startThePhone()
    {
        Phone.startToMenu();
        race = RaceScreen.gameData;
    }

    /** A fresh start on track 1, the player stopped on the first place of the grid. */
    @Before
    public void grid()
    {
        RaceEngine.trackId = 1;
        RaceEngine.playerPlace = 1;
        RaceEngine.lapCount = 1;
        race.qualifying = false;
        race.setCheckpoint(64);
        race.reset();
    }

    static void tick()
    {
        race.advance(0);
        // Sleeps 2 ms per step, so the 2000-step loop below runs for at least 4 s.
        Phone.sleep(2);
    }

    @Test
    public void trackHoldsFixedAndRandomRuns()
    {
        // 1.trk: 4 cells of 192, 12 of 3, 2 of 13, 14 of 208, then 6 of R1|2
        assertEquals(120 << 7, race.trackLength);
        // Cells 0 to 3 are the 192 run, 4 to 15 the 3 run, 16 and 17 the 13 run, and 18 to 31 the
        // 208 run.
        assertEquals(192, race.getProfile(3));
        assertEquals(3, race.getProfile(4));
        assertEquals(208, race.getProfile(31));
        // Cells 32 to 37 are the six random cells, each 1 or 2.
        for (int cell = 32; cell < 38; cell++)
        {
            int value = race.getProfile(cell);
            assertTrue("cell " + cell + " is " + value, value == 1 || value == 2);
        }
        // Cell 38 is the first cell past those runs.
        assertEquals(5, race.getProfile(38));
    }

    /** A row with the curve bit and no curve level is drawn as a straight row. */
    @Test
    public void curveRowOfLevelZeroIsDrawnStraight() throws Exception
    {
        // A 128 by 128 renderer, with its theme applied and resources 0 to 8 loaded, that draws
        // into an off-screen image.
        RoadRenderer road = new RoadRenderer(128, 128, 66);
        road.applyTheme();
        for (int i = 0; i < 9; i++)
        {
            road.loadResource(i);
        }
        Field profile = RaceEngine.class.getDeclaredField("trackProfile");
        profile.setAccessible(true);
        // Every row gets 0x80 alone: the curve bit with level zero.
        Arrays.fill((short[]) profile.get(race), (short) 0x80);
        road.paint(Image.createImage(128, 128).getGraphics());
        assertEquals(0, road.curveAmount);
    }

    @Test
    public void carsFinishTheLapsInOrder()
    {
        race.aiActive = true;
        int[] finishedAt = new int[5];
        // Steps up to 2000 ticks until all five cars have a finish time, noting the tick at which
        // each one first had it.
        for (int t = 1; t < 2000 && Arrays.stream(finishedAt).anyMatch(f -> f == 0); t++)
        {
            tick();
            for (int car = 0; car < 5; car++)
            {
                if (finishedAt[car] == 0 && race.finishTimes[car] != 0)
                {
                    finishedAt[car] = t;
                }
            }
        }
        for (int a = 0; a < 5; a++)
        {
            assertTrue(race.getSlot(a, 0) >= race.trackLength);
            for (int b = 0; b < 5; b++)
            {
                // A car that finished on an earlier tick must have a lower finish order and no
                // later finish time.
                if (finishedAt[a] < finishedAt[b])
                {
                    assertTrue(race.finishOrder[a] < race.finishOrder[b]);
                    assertTrue(race.finishTimes[a] <= race.finishTimes[b]);
                }
            }
        }
        // 10 is 0+1+2+3+4, as one order per car would give.
        assertEquals(10, Arrays.stream(race.finishOrder).sum());
        // The position counts the cars further along than the player
        int ahead = 0;
        for (int car = 0; car < 5; car++)
        {
            ahead += race.getSlot(car, 0) > race.getState((byte) 0) ? 1 : 0;
        }
        // For example, two cars past the player's slot 0 give rank 3.
        assertEquals(1 + ahead, race.rank);
    }

    @Test
    public void carRunningIntoTheBackOfAnotherHandsOnItsSpeed()
    {
        // Car 0 starts right behind the player, in the same lane
        race.aiActive = true;
        // The player never accelerates here, so the speed only becomes non-zero when car 0 runs
        // into it.
        while (race.getState((byte) 1) == 0)
        {
            tick();
        }
        assertEquals(0, race.getSlot(0, 1));
        assertTrue(race.getState((byte) 1) > 3);
        // Car 0 is left with speed 0, at least 192 behind the player.
        assertTrue(race.getSlot(0, 0) <= race.getState((byte) 0) - 192);
    }

    @Test
    public void carKeepsToItsLimits()
    {
        race.accelerate();
        assertEquals("no start before the lights", 0, race.getState((byte) 1));
        race.started = true;
        // Sixty accelerations reach the cap of 124.
        for (int i = 0; i < 60; i++)
        {
            race.accelerate();
        }
        assertEquals(124, race.getState((byte) 1));
        // One deceleration takes off 6.
        race.decelerate();
        assertEquals(118, race.getState((byte) 1));

        // Off the road the car slows down to half its top speed
        race.offRoad = true;
        for (int i = 0; i < 20; i++)
        {
            race.advance(0);
        }
        // Twenty off-road steps bring 118 down to 58.
        assertEquals(58, race.getState((byte) 1));

        for (int i = 0; i < 20; i++)
        {
            race.turnLeft();
        }
        // Twenty left turns stop at the edge, -672.
        assertEquals(-672, race.getState((byte) 2));
        // A curve pushes the car across, up to the road's edge
        race.applyLateralForce(-64);
        // One push of -64 moves the car 70 units, from -672 to -602; twenty more reach the
        // opposite edge, 672.
        assertEquals(-602, race.getState((byte) 2));
        for (int i = 0; i < 20; i++)
        {
            race.applyLateralForce(-64);
        }
        assertEquals(672, race.getState((byte) 2));
        // The flags are put back because the engine is shared with later tests.
        race.started = false;
        race.offRoad = false;
    }

    @Test
    public void recordsAreSavedAndLoadedBack() throws Exception
    {
        RaceEngine.recordTimes[7] = 1234;
        RaceEngine.recordNames[7] = "Zed";
        RaceEngine.playerName = "AB";
        RaceEngine.difficulty = 2;
        RaceEngine.saveRecords();
        // A second record in the store: saving starts the store anew
        RecordStore store = RecordStore.openRecordStore("r2k5", true);
        store.addRecord(new byte[3], 0, 3);
        store.closeRecordStore();
        RaceEngine.saveRecords();

        // Cleared so that loadRecords alone must bring the values back.
        RaceEngine.recordTimes[7] = 0;
        RaceEngine.recordNames[7] = "";
        RaceEngine.playerName = "";
        RaceEngine.difficulty = 0;
        RaceEngine.loadRecords();
        assertEquals(1234, RaceEngine.recordTimes[7]);
        assertEquals("Zed", RaceEngine.recordNames[7]);
        assertEquals("AB", RaceEngine.playerName);
        assertEquals(2, RaceEngine.difficulty);
        store = RecordStore.openRecordStore("r2k5", false);
        // Only one record is left after the second save.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // A record too short to hold the tables gives the default tables
        RecordStore.deleteRecordStore("r2k5");
        // A ten-byte record 1 is too short for the tables, so loadRecords falls back to the
        // defaults, such as 19500 in slot 0 and 57000 in slot 30.
        RaceEngine.writeRecord(1, new byte[10]);
        RaceEngine.loadRecords();
        assertEquals(19500, RaceEngine.recordTimes[0]);
        assertEquals(57000, RaceEngine.recordTimes[30]);
    }
}
