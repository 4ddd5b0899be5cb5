/*
 * Starts a 128x160 device from a descriptor. It checks that the game draws its 128-row view
 * between two 16-row black bands, and that the 5 key does not act as select there.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** On a Nokia 7600 the view sits 16 px down a 128x160 screen, with its own key maps. */
public class NokiaLayoutTest
{
    @Test
    public void viewIsShiftedBetweenBlackBands()
    {
        // The phone's descriptor, from stubs/ on the test class path
        Phone.start(160, "--device", "nokia7600/device.xml");
        Phone.skipIntro();
        Phone.sleep(300);
        // Rows 0 to 15 and 144 to 159 are the bands.
        assertEquals(0, Phone.pixel(64, 0));
        assertEquals(0, Phone.pixel(64, 15));
        assertEquals(0, Phone.pixel(64, 144));
        assertEquals(0, Phone.pixel(64, 159));
        // The menu's background, drawn from row 16 on
        assertEquals(0x305070, Phone.pixel(64, 16));

        // The 5 key opens nothing here; select does
        Phone.press('5');
        assertEquals(5, RaceScreen.screenState);
        Phone.pressAndWait(Phone.SELECT, 12);
    }
}
