/*
 * Opens the About screen (item 4, screen 14), checks one white pixel where the version is drawn,
 * then goes back to the main menu (screen 5).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The About screen shows its lines, the version among them, and the back key leaves. */
public class AboutTest
{
    @Test
    public void aboutShowsTheVersion()
    {
        Phone.startToMenu();
        Phone.openMenuItem(4, 14);
        Phone.sleep(300);
        // The version line "1.0" is centred under "Version", in the white of the font strip
        assertEquals(0xFFFFFF, Phone.pixel(66, 88));
        Phone.pressAndWait(Phone.SOFT_LEFT, 5);
    }
}
