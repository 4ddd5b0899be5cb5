/*
 * Types a name on the letter grid of single-race name entry (screen 12) and checks
 * RaceEngine.playerName after each step. The cursor wraps at the grid's edges: up and left from
 * the start reach go, and down and right from go come back to A.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The letter grid types a name of at most six characters; go needs a name. */
public class NameEntryTest
{
    @Test
    public void gridTypesAName()
    {
        Phone.startToMenu();
        Phone.openMenuItem(1, 11);
        Phone.pressAndWait(Phone.SELECT, 12);
        // Cursor on "go" (bottom row, last column): an empty name does not start
        Phone.press(Phone.UP);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);
        // Select on go with an empty name leaves the game on screen 12.
        assertEquals(12, RaceScreen.screenState);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);                  // A
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);                  // L
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);                  // space
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Switches the grid to lower case before the s is typed.
        Phone.press(Phone.SELECT);                  // lower case
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);                  // s
        assertEquals("AL s", RaceEngine.playerName);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.SELECT);                  // delete
        assertEquals("AL ", RaceEngine.playerName);
        Phone.press(Phone.UP);
        // Only three of the four r presses count, because the name is capped at six characters.
        Phone.press(Phone.SELECT);                  // r, three times, and a fourth past six characters
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.SELECT);
        assertEquals("AL rrr", RaceEngine.playerName);
        // The left soft key goes back to screen 11.
        Phone.pressAndWait(Phone.SOFT_LEFT, 11);
    }
}
