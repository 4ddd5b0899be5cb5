/*
 * Reads files packed into a resource archive. An index resource, named by the archive name plus
 * "hd", lists each file's name, size, starting slice and offset, and the data lives in resources
 * named by the archive name plus a slice number. All state is static and shared, so only one file
 * can be read at a time: openFile positions m_pIS, then readFile or readShorts consume it and
 * close it. When a slice runs out, reading continues in the next numbered slice.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader
{
    private static String m_pcFileNames[];
    private static String m_pcDataFile;
    private static int m_iFileCount;
    private static InputStream m_pIS;
    private static int m_iSkip;
    private static int m_iFileIndex;
    private static int m_iSlice;
    private static int m_iSplitSize;
    private static int m_iDataLength;
    private static int m_aiFileSizes[];
    private static byte m_aiFileSlices[];
    private static int m_aiFileOffsets[];

	/**
	 * Every index value is a CR LF terminated line: the file count, the slice size, then for each
	 * file its name, size, slice number and offset. If the index is missing, the file count stays
	 * at 0 and every later lookup fails.
	 */
	public static void loadIndex(String fn)
	{
		InputStream fis;
		try
		{
			// Uses the String class's getResourceAsStream with an absolute path, so "res" opens
			// "/reshd".
			fis = (fn.getClass().getResourceAsStream("/" + fn + "hd"));
			if(fis!=null)
			{
				m_pcDataFile = fn;
				m_iFileCount = readInt(fis);
                m_iSplitSize = readInt(fis);
                m_pcFileNames = new String[m_iFileCount];
                m_aiFileSizes = new int[m_iFileCount];
                m_aiFileSlices = new byte[m_iFileCount];
                m_aiFileOffsets = new int[m_iFileCount];
				for(int i=0; i<m_iFileCount; i++)
				{
					m_pcFileNames[i] = readString(fis);
                    m_aiFileSizes[i] = readInt(fis);
					m_aiFileSlices[i] = (byte)readInt(fis);
					m_aiFileOffsets[i] = readInt(fis);
				}
				fis.close();
			}
			else
			{
				System.out.println("WTF");
			}

			fis = null;

            System.gc();

		}catch(Exception e)
		{}
	}

	// Reads a CR LF terminated decimal number
	private static int readInt(InputStream fis) throws Exception
	{
		int o=0,t;
		while((t = fis.read()) != 0x0D)
		{
			if(t!=0x0D)
			{
				// Example: bytes '4', '2', CR, LF give 4 and then 42, and the LF is consumed by
				// the read after the loop.
				o *= 10;
				o += t - 0x30;
			}
		}
		fis.read();
		return o;
	}

	// Reads a CR LF terminated string
	private static String readString(InputStream fis) throws Exception
	{
		String o="";
		int t;
		while((t=fis.read()) != 0x0D)
		{
			// Each byte becomes one char, so only single-byte names match.
			if(t!=0x0D) o+=(char)t;
		}
		fis.read();
		return o;
	}

	private static int findFile(String n)
	{
		for(int i=0; i<m_iFileCount; i++)
		{
			if(m_pcFileNames[i] != null && n.equals(m_pcFileNames[i]))
			{
				return i;
			}
		}
		return -1;
	}

    /**
     * Allocates the file's size, then fills it from the current slice; when a read returns -1 or 0
     * it opens the next slice and reads from its start. Any failure, including a missing slice or
     * an allocation error, returns null. m_iDataLength keeps the size for loadImage.
     */
    public static byte[] readFile(String fn)
    {
        byte b[];
        try
        {
            openFile(fn);
            try
            {
                b = new byte[m_aiFileSizes[m_iFileIndex]];
            }
            catch(Throwable e)
            {
                closeStream();
                return null;
            }
            if(b == null)
            {
                return null;
            } else
            {
                m_iDataLength = b.length;
                int i = b.length;
                int j = 0;
                int k;
                do
                {
                    if(i == 0)
                        break;
                    k = m_pIS.read(b, j, i);
                    if(k == -1 || k == 0)
                    {
                        // Continue in the next slice of the data file
                        closeStream();
                        m_iSlice++;
                        m_pIS = m_pcFileNames.getClass().getResourceAsStream("/" + m_pcDataFile + m_iSlice);
                        if(m_pIS == null)
                        {
                            return null;
                        }
                        m_iSkip = 0;
                    } else
                    {
                        i -= k;
                        m_iSkip += k;
                        j += k;
                    }
                } while(true);
                closeStream();
                System.gc();
                return b;
            }
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Reads size / 2 little-endian shorts through readByte, which changes slice by counting bytes
     * against m_iSplitSize.
     */
    public static short[] readShorts(String s)
    {
        try
        {
            openFile(s);
            short[] data = new short[m_aiFileSizes[m_iFileIndex] >> 1];
            for(int i = 0; i < data.length; i++)
            {
                data[i] = readShort();
            }
            closeStream();
            return data;
        }
        catch(Exception exception)
        {
            return null;
        }
    }
    private static void openFile(String n) throws Exception
	{
		m_iFileIndex = findFile(n);
		if(m_iFileIndex == -1)
		{
			throw new Exception("File Not Found");
		}
		// m_iSkip counts the bytes used in the current slice; the file starts at its offset, which
		// is skipped by single reads.
		m_iSlice = m_aiFileSlices[m_iFileIndex];
        m_pIS = n.getClass().getResourceAsStream("/" + m_pcDataFile + m_iSlice);
		if(m_pIS == null) return;
		for(int i=0; i<m_aiFileOffsets[m_iFileIndex]; i++)
		{
			m_pIS.read();
		}
		m_iSkip = m_aiFileOffsets[m_iFileIndex];
	}

    private static byte readByte() throws Exception
    {
        if(m_iSkip==m_iSplitSize)
        {
            // End of this slice, continue in the next one
            closeStream();
            try
            {
                m_iSlice++;
                m_pIS = m_pcFileNames.getClass().getResourceAsStream("/" + m_pcDataFile + m_iSlice);
                m_iSkip = 0;
            }
            catch(Exception e)
            {
            }
            return readByte();
        }
        m_iSkip++;
        return (byte)m_pIS.read();
    }

    /** Reads a Short from the stream. */
    private static short readShort() throws Exception
    {
        // Java evaluates operands left to right, so the first byte read is the low one: 0x34 then
        // 0x12 gives 0x1234.
        return (short)(readByte()&0x00ff | readByte()<<8&0xff00);
    }

    /** Closes the input stream. */
    private static void closeStream() throws Exception
    {
        if(m_pIS != null)
        {
            m_pIS.close();
            m_pIS = null;
        }
    }

    public static Image loadImage(String name)
    {
        try
        {
            // Relies on readFile having just set m_iDataLength; a null array makes createImage
            // throw, and then null is returned.
            return Image.createImage(readFile(name), 0, m_iDataLength);
        }
        catch(Exception exception)
        {
            return null;
        }
    }



}
