/*
 * Loads the pack index once, then compares what ResourceLoader returns with the source files in
 * src/main/res. The pack read here must therefore have been built from that folder.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/** ResourceLoader reads the files of the shipped pack back as they were packed. */
public class ResourceLoaderTest
{
    @BeforeClass
    public static void loadIndex()
    {
        ResourceLoader.loadIndex("res");
    }

    static byte[] shipped(String name) throws Exception
    {
        return Files.readAllBytes(Paths.get("src/main/res", name));
    }

    @Test
    public void readsBytesOfEachFile() throws Exception
    {
        assertArrayEquals(shipped("text"), ResourceLoader.readFile("text"));
        assertArrayEquals(shipped("6.trk"), ResourceLoader.readFile("6.trk"));
        // An empty file reads as a zero-length array, not null.
        assertEquals(0, ResourceLoader.readFile("1.ott").length);
    }

    @Test
    public void readsLittleEndianShorts() throws Exception
    {
        byte[] bytes = shipped("rvm");
        short[] shorts = ResourceLoader.readShorts("rvm");
        assertEquals(bytes.length / 2, shorts.length);
        for (int i = 0; i < shorts.length; i++)
        {
            // Low byte first: 0x34 then 0x12 give 0x1234. The high byte keeps its sign, so a high
            // byte of 0xFF gives a negative short.
            assertEquals((short) (bytes[2 * i] & 0xFF | bytes[2 * i + 1] << 8), shorts[i]);
        }
    }

    @Test
    public void unknownNameGivesNull()
    {
        assertNull(ResourceLoader.readFile("nothing"));
        assertNull(ResourceLoader.readShorts("nothing"));
    }
}
