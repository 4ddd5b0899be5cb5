/*
 * Checks that game state written to file record stores in this JVM is read back by a fresh one.
 * The test points user.home at a new temp folder, sets progress and settings, and snapshots them
 * with state(). It then runs this class's main in a child JVM with the same options, class path
 * and home. That main prints what it loaded on a STATE line, which must equal the snapshot.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Settings, unlocked tracks, cup progress, name and record tables survive a restart. The
 * phone keeps its record stores in files under a home folder of this test's, and the restart is a
 * second JVM (this class's main) on the same folder.
 */
public class SavedStateTest
{
    /**
     * Joins the fields in a fixed order, so both JVMs produce strings that can be compared
     * directly. The test's nine-character prefix check relies on these first five fields coming
     * first.
     */
    static String state()
    {
        return RaceEngine.difficulty + " " + RaceEngine.soundOff + " " + RaceEngine.cupTrack + " "
               + RaceEngine.tracksUnlocked + " " + RaceEngine.playerName + " "
               + Arrays.toString(RaceEngine.recordTimes) + " " + Arrays.toString(RaceEngine.recordNames);
    }

    /** The restarted phone: prints the state it loaded. */
    public static void main(String[] args)
    {
        Phone.start(128, "--rms", "file");
        Phone.waitFor(() -> RaceScreen.screenState >= 2, 10000);
        System.out.println("STATE " + state());
        System.exit(0);
    }

    @Test
    public void stateSurvivesARestart() throws Exception
    {
        File home = Files.createTempDirectory("phone").toFile();
        // This must come before the phone starts, so the file record stores are created in the
        // temp folder.
        System.setProperty("user.home", home.getPath());
        Phone.startToMenu("--rms", "file");
        // As a player who has unlocked four tracks and reached the third of the cup
        RaceEngine.tracksUnlocked = 4;
        RaceEngine.cupTrack = 3;
        Phone.startSingleRace();
        Phone.pressAndWait(Phone.SOFT_RIGHT, 6);
        Phone.press(Phone.UP);
        Phone.pressAndWait(Phone.SELECT, 11);
        Phone.pressAndWait(Phone.SOFT_LEFT, 5);
        Phone.openMenuItem(1, 13);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SELECT);
        Phone.pressAndWait(Phone.SOFT_LEFT, 5);
        String saved = state();
        // Each of the first five fields is one character, so these nine characters are exactly
        // difficulty 2, soundOff 1, cupTrack 3, tracksUnlocked 4 and name A.
        assertEquals("2 1 3 4 A", saved.substring(0, 9));

        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        // user.home is passed again as a -D option because setProperty changes only this JVM.
        command.addAll(Arrays.asList("-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SavedStateTest"));
        // Merging stderr lets one reader drain all output, so the child cannot stall on an unread
        // pipe.
        Process restart = new ProcessBuilder(command).redirectErrorStream(true).start();
        String loaded = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(restart.getInputStream())))
        {
            for (String line; (line = out.readLine()) != null; )
            {
                if (line.startsWith("STATE "))
                {
                    loaded = line.substring(6);
                }
            }
        }
        restart.waitFor();
        assertEquals(saved, loaded);
    }
}
