/*
 * Plays a cup from the main menu: one qualifying lap, then a three-lap race started from the
 * qualified place, then checks that the next track is unlocked and loaded. It then quits through
 * the pause menu to check that the cup resumes on track 2, and quits again to check that a new cup
 * goes back to track 1. Screen 16 is loading, 21 follows the finish and 6 is the pause menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The cup's one-lap qualifying sets the start place of the three-lap race; a top three
 * place unlocks the next track and moves on to it; the cup can then be continued or restarted.
 */
public class ChampionshipTest
{
    @Test
    public void topThreePlaceUnlocksTheNextTrack()
    {
        Phone.startToMenu();
        Phone.openMenuItem(0, 12);
        Phone.typeLetterAndGo();
        Phone.waitFor(() -> RaceScreen.screenState == 16, 5000);
        Phone.startLoadedRace();
        assertEquals(1, RaceEngine.lapCount);
        Phone.drive(() -> RaceScreen.screenState == 21, 90000);
        // Kept to check that the race grid puts the player in this place.
        int qualified = RaceEngine.playerPlace;

        Phone.pressAndWait(Phone.SELECT, 16);
        assertEquals(3, RaceEngine.lapCount);
        Phone.startLoadedRace();
        assertEquals(qualified, RaceScreen.gameData.rank);
        Phone.drive(() -> RaceScreen.screenState == 21, 180000);
        assertTrue("place " + RaceEngine.playerPlace, RaceEngine.playerPlace < 4);
        // Select is repeated until the game leaves screen 21.
        while (RaceScreen.screenState == 21)
        {
            Phone.press(Phone.SELECT);
        }
        assertEquals(2, RaceEngine.tracksUnlocked);
        assertEquals(2, RaceEngine.cupTrack);
        assertEquals(2, RaceEngine.trackId);
        assertEquals(1, RaceEngine.lapCount);

        // Quit the next qualifying from the pause menu, then continue the cup from the menu
        Phone.waitFor(() -> RaceScreen.screenState == 16, 5000);
        Phone.startLoadedRace();
        Phone.pressAndWait(Phone.SOFT_RIGHT, 6);
        Phone.press(Phone.UP);
        Phone.pressAndWait(Phone.SELECT, 5);
        Phone.pressAndWait(Phone.SELECT, 7);
        Phone.pressAndWait(Phone.SELECT, 16);
        assertEquals(2, RaceEngine.trackId);

        // A new cup starts again from the first track
        Phone.startLoadedRace();
        Phone.pressAndWait(Phone.SOFT_RIGHT, 6);
        Phone.press(Phone.UP);
        Phone.pressAndWait(Phone.SELECT, 5);
        Phone.pressAndWait(Phone.SELECT, 7);
        // Down picks the other choice of screen 7, which leads to name entry (12) and a fresh cup.
        Phone.press(Phone.DOWN);
        Phone.pressAndWait(Phone.SELECT, 12);
        Phone.typeLetterAndGo();
        Phone.waitFor(() -> RaceScreen.screenState == 16, 5000);
        assertEquals(1, RaceEngine.trackId);
        assertEquals(1, RaceEngine.cupTrack);
    }
}
