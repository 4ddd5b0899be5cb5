/*
 * Walks the carousel through items 0 to 4, opening each item's screen and backing out with the
 * left soft key, then turns left back to About.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The carousel turns left and right, and select opens each item's screen. */
public class MainMenuTest
{
    @Test
    public void carouselOpensEachItem()
    {
        Phone.startToMenu();
        // The screen state each item opens, in carousel order.
        int[] screens = {12, 11, 13, 19, 14};
        for (int item = 0; item < screens.length; item++)
        {
            Phone.pressAndWait(Phone.SELECT, screens[item]);
            Phone.pressAndWait(Phone.SOFT_LEFT, 5);
            Phone.press(Phone.RIGHT);
            // 600 ms lets the carousel finish turning before the next key.
            Phone.sleep(600);
        }
        // Back from the sixth item, Quit, to About
        Phone.press(Phone.LEFT);
        Phone.sleep(600);
        Phone.pressAndWait(Phone.SELECT, 14);
        assertFalse(GameCanvas.running == false);
    }
}
