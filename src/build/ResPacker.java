/*
 * Packs every file of a folder into an ASCII index and one data slice that holds the files' bytes
 * back to back. The files are sorted first. Each file's index entry is written with the slice's
 * current length as its offset, and only then are its bytes appended, so the entries and the data
 * keep one order. The header goes in last because it needs the file count and the final slice
 * size.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: packs every file of a folder into the data set that ResourceLoader reads. Writes the
 * index "reshd" (file count, slice size, then each file's name, size, first slice and offset, all
 * CR LF terminated) and one slice "res0" holding all files one after another.
 *
 * Usage: java ResPacker.java <resource folder> <output folder>
 */
public class ResPacker
{
    public static void main(String[] args) throws IOException
    {
        File[] files = new File(args[0]).listFiles();
        // Sorting by path gives the same order, and so the same pack, on every run.
        Arrays.sort(files);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        StringBuilder entries = new StringBuilder();
        for (File f : files)
        {
            byte[] bytes = Files.readAllBytes(f.toPath());
            entries.append(f.getName()).append("\r\n").append(bytes.length).append("\r\n")
                   .append("0\r\n").append(data.size()).append("\r\n");
            data.write(bytes);
        }
        String index = files.length + "\r\n" + data.size() + "\r\n" + entries;
        File out = new File(args[1]);
        out.mkdirs();
        try (FileOutputStream os = new FileOutputStream(new File(out, "reshd")))
        {
            os.write(index.getBytes("US-ASCII"));
        }
        try (FileOutputStream os = new FileOutputStream(new File(out, "res0")))
        {
            data.writeTo(os);
        }
    }
}
