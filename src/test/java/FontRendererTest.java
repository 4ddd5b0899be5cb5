/*
 * Checks FontRenderer.wrap with the game's own renderer, taken from RaceScreen once the phone
 * reaches the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** FontRenderer wraps text to a width at spaces, and cuts a word that does not fit. */
public class FontRendererTest
{
    static FontRenderer font;

    @BeforeClass
    public static void startThePhone()
    {
        Phone.startToMenu();
        font = RaceScreen.textRenderer;
    }

    @Test
    public void wrapBreaksAtTheLastSpaceThatFits()
    {
        assertEquals("Best Lap", font.wrap("Best Lap", 128));
        // At width 60 the break falls on the space before the second Best.
        assertEquals("Best Lap\nBest Race", font.wrap("Best Lap Best Race", 60));
    }

    @Test
    public void wrapCutsAWordWiderThanTheWidth()
    {
        // Seven characters fit in 40, so the rest moves to the next line.
        assertEquals("Champio\nnship", font.wrap("Championship", 40));
    }
}
