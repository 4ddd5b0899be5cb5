/*
 * Opens the records screen (item 3, screen 19) and moves through pages and tracks, reading
 * selectedPage and selectedIndex after each key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The records screen pages between best laps and best races of each track. */
public class RecordsTest
{
    static void assertPage(int page, int track)
    {
        // The fields are bytes, so the boxed Byte is unboxed before the comparison.
        assertEquals(page, (byte) Phone.field(RaceScreen.class, "selectedPage"));
        assertEquals(track, (byte) Phone.field(RaceScreen.class, "selectedIndex"));
    }

    @Test
    public void recordsArePaged()
    {
        Phone.startToMenu();
        Phone.openMenuItem(3, 19);
        Phone.sleep(300);
        assertPage(0, 0);
        // The first row's time, in the HUD digits
        assertEquals(0xFFE000, Phone.pixel(112, 62));
        Phone.press(Phone.DOWN);
        assertPage(1, 0);
        Phone.press(Phone.RIGHT);
        assertPage(1, 1);
        Phone.press(Phone.LEFT);
        // Two lefts from track 1 wrap past 0 to 5, the last of six tracks.
        Phone.press(Phone.LEFT);
        assertPage(1, 5);
        Phone.press(Phone.UP);
        assertPage(0, 5);
        Phone.pressAndWait(Phone.SOFT_LEFT, 5);
    }
}
