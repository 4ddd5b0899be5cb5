// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves:
// ARGB4444 pixel access on a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private Graphics graphics;

    DirectGraphics(Graphics g)
    {
        graphics = g;
    }

    /** Draws ARGB4444 pixels; with transparency set, each pixel's alpha is honoured. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format)
    {
        // manipulation and format are ignored: pixels are always read as ARGB4444 and never
        // flipped or rotated, unlike Nokia's DirectGraphics, which applies the manipulation flags.
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int p = pixels[offset + row * scanlength + col];
                int argb = 0;
                // Each 4-bit channel n becomes the 8-bit n * 17, so 0xF gives 0xFF.
                for (int shift = 0; shift < 16; shift += 4)
                {
                    argb |= ((p >> shift) & 0xF) * 17 << (shift << 1);
                }
                rgb[row * width + col] = argb;
            }
        }
        // Drawn as an image, so that the clip, the translation and the alpha apply.
        Image img = Image.createRGBImage(rgb, width, height, transparency);
        graphics.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Reads the pixels of the image that the Graphics draws into, as ARGB4444. */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
                          int height, int format)
    {
        // format is ignored here too, whereas Nokia's DirectGraphics converts to whichever pixel
        // format is asked for.
        int[] rgb = new int[width * height];
        targetImage().getRGB(rgb, 0, width, x, y, width, height);
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int argb = rgb[row * width + col];
                int p = 0;
                // The top 4 bits of each 8-bit channel
                for (int shift = 0; shift < 16; shift += 4)
                {
                    p |= ((argb >> ((shift << 1) + 4)) & 0xF) << shift;
                }
                pixels[offset + row * scanlength + col] = (short) p;
            }
        }
    }

    /**
     * MicroEmulator's image Graphics has a public getImage(). Its interface is loaded a second time
     * inside the MIDlet class loader, so it is reached by reflection rather than by a cast.
     */
    private Image targetImage()
    {
        try
        {
            return (Image) graphics.getClass().getMethod("getImage").invoke(graphics);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Graphics does not draw into an image: " + e);
        }
    }
}
