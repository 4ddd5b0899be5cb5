/*
 * Drives the first lap of a single race with Phone.drive, then checks the lap counter, the lap
 * time, the position and the stored record. Braking and steering are then tested by holding keys
 * on the canvas. speed and lateral read state slots 1 and 2 of the shared RaceEngine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The car waits for the lights, then accelerates, brakes and steers; a lap is counted and
 * timed, with the position shown and the lap message after it.
 */
public class DrivingTest
{
    static RaceEngine race;

    static int speed()
    {
        return race.getState((byte) 1);
    }

    static int lateral()
    {
        return race.getState((byte) 2);
    }

    /**
     * Waits two frames after the release, so the game has latched it before the caller reads the
     * state.
     */
    static void hold(int key, long ms)
    {
        Phone.canvas.keyPressed(key);
        Phone.sleep(ms);
        Phone.canvas.keyReleased(key);
        Phone.sleep(2 * GameCanvas.frameDelay);
    }

    @Test
    public void carDrivesALap()
    {
        Phone.startToMenu();
        race = RaceScreen.gameData;
        Phone.startSingleRace();
        hold(Phone.UP, 1000);
        assertEquals("no start before the lights", 0, speed());
        Phone.waitFor(() -> race.started, 15000);

        // Slot 0 passing trackLength means the first lap is done.
        Phone.drive(() -> race.getState((byte) 0) > race.trackLength, 60000);
        assertEquals(2, Phone.field(RaceScreen.class, "currentLap"));
        int lap = ((int[]) Phone.field(RaceScreen.class, "lapTimes"))[1];
        assertTrue("lap time " + lap, lap > 1500 && lap < 6000);
        assertTrue(race.rank >= 1 && race.rank <= 6);
        // The lap message is up, and the lap went into the lap records of track 1
        assertTrue((Boolean) Phone.field(RaceScreen.class, "recordPending"));
        Phone.waitFor(() -> RaceEngine.recordTimes[0] == lap, 2000);

        int fast = speed();
        assertTrue("speed " + fast, fast > 100);
        hold(Phone.DOWN, 1000);
        // A one-second brake must take off more than 20 units.
        assertTrue("braked from " + fast + " to " + speed(), speed() < fast - 20);
        int before = lateral();
        hold(Phone.LEFT, 700);
        assertTrue(lateral() < before - 100);
        before = lateral();
        hold(Phone.RIGHT, 700);
        assertTrue(lateral() > before + 100);
    }
}
