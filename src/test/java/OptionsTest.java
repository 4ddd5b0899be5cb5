/*
 * Changes options from the main menu (item 2, screen 13): the difficulty, the sound, and the
 * record reset behind its yes/no question (screen 15). It then leaves and reads the saved record
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

/**
 * The options change the difficulty and the sound, reset the records after a yes/no
 * question, and are saved on leaving.
 */
public class OptionsTest
{
    @Test
    public void optionsChangeAndAreSaved()
    {
        Phone.startToMenu();
        Phone.openMenuItem(2, 13);
        Phone.press(Phone.SELECT);
        assertEquals(2, RaceEngine.difficulty);
        Phone.press(Phone.SELECT);
        // The second select wraps the difficulty from 2 back to 0.
        assertEquals(0, RaceEngine.difficulty);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        assertEquals(1, RaceEngine.soundOff);

        Phone.press(Phone.DOWN);
        Phone.pressAndWait(Phone.SELECT, 15);
        String[] names = RaceEngine.recordNames.clone();
        // "No" is preselected
        Phone.pressAndWait(Phone.SELECT, 13);
        assertArrayEquals(names, RaceEngine.recordNames);
        Phone.pressAndWait(Phone.SELECT, 15);
        // Left moves to Yes, so this time the records are reset.
        Phone.press(Phone.LEFT);
        Phone.pressAndWait(Phone.SELECT, 13);
        // The default tables draw their names anew
        assertFalse(Arrays.equals(names, RaceEngine.recordNames));

        Phone.pressAndWait(Phone.SOFT_LEFT, 5);
        byte[] saved = RaceEngine.readRecord(1);
        // The test reads byte 2 of record 1 as the sound-off flag set above and byte 3 as the
        // difficulty.
        assertEquals(1, saved[2]);
        assertEquals(0, saved[3]);
    }
}
