import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite rendering with nearest-neighbor scaling.
 *
 * Based on DirectGraphics drawPixels with ARGB4444 format.
 *
 * Scale Calculation:
 *   When size=-4, the image is first cropped to 46x32
 *   Otherwise, scaleStep = (size shl 16) / depthRange (fixed-point 16.16)
 *
 * Pixel Transparency:
 *   - Pixels whose low 12 bits are 0xF0F → transparent
 *   - All other pixels → opaque (alpha set to 0xF)
 *
 * Drawing:
 *   - setScale() resamples pixels to scaled dimensions
 *   - centered: X offset by -(resampled width / 2)
 *   - halfOffset: Y offset by +(resampled height / 2)
 *
 * Flip Support (reversed):
 *   - reversed=true: samples from right to left with negative step
 *
 * Usage:
 *   Sprite sprite = new Sprite("name", padding, size, scale);
 *   sprite.centered = true;
 *   sprite.draw(g, distance, x, y);
 */
public class Sprite
{
    /** Original source pixels (ARGB4444 format) */
    private short[] pixels;

    /** Resampled pixels after setScale() */
    private short[] scaledPixels;

    /** Source width */
    private int width;

    /** Source height */
    private int height;

    /** Target X position for drawing */
    private int drawX = 0;

    /** Target Y position for drawing (bottom edge of the sprite) */
    private int drawY = 128;

    /** Resampled width (columns) after setScale() */
    private int scaledWidth;

    /** Resampled height (rows) after setScale() */
    private int scaledHeight;

    /** Scale step in 16.16 fixed-point (higher = larger sprite) */
    private int scaleStep;

    /** Center sprite horizontally */
    public boolean centered = false;

    /** Add half the resampled height to Y */
    public boolean halfOffset = false;

    /** Flip sprite horizontally (sample right-to-left) */
    public boolean reversed = false;

    /** Right-align sprite (subtract the resampled width from X) */
    public boolean rightAligned = false;

    /** Cached scale value (-1 when unset) */
    public int cachedScale = -1;

    /** Crop the image to 46x32 on load */
    private boolean cropped = false;

    /**
     * Create a sprite from resource file.
     *
     * @param name Resource name without extension
     * @param viewport Rows added to divisor to form the depth range
     * @param divisor Rows of the depth range
     * @param size Target size at full depth (-4=cropped, 0=twice the source width, >0=this size)
     */
    Sprite(String name, int viewport, int divisor, int size) throws Exception
    {
        // With RoadRenderer's arguments this equals trackSpan, so draw scales linearly from 0 at
        // distance 0 to the full size at distance calcBase.
        int calcBase = viewport + divisor;

        // Special handling for cropped sprites
        if (size == -4)
        {
            // A cropped sprite then sizes like 0: twice its 46-px cropped width, or 92 px.
            cropped = true;
            size = 0;
        }
        else
        {
            cropped = false;
        }

        // The cropped flag must be set before load, and width is known only after it, so the step
        // is computed last. For example, size 96 over a range of 68 gives 92521, and distance 68
        // then draws 95 columns.
        load(name);
        scaleStep = ((size != 0 ? size : width << 1) << 16) / calcBase;
    }

    /**
     * Render sprite at distance with scaling and position.
     *
     * Scale Calculation:
     *   scaleValue = distance * scaleStep >> 16
     */
    public void draw(Graphics g, int distance, int x, int y)
    {
        drawX = x;
        drawY = y;

        // Far rows can produce 0, which draws nothing.
        setScale(scaleStep * distance >> 16);

        // Render using DirectGraphics (ARGB4444 format)
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if (scaledPixels != null)
        {
            // The y argument is the top edge, with drawY as the bottom.
            dg.drawPixels(scaledPixels, true, 0, scaledWidth,
                          drawX, drawY - scaledHeight,
                          scaledWidth, scaledHeight, 0,
                          DirectGraphics.TYPE_USHORT_4444_ARGB);
        }

        // The buffer is rebuilt on every draw and dropped here.
        scaledPixels = null;
    }

    /**
     * Load sprite from resource file.
     *
     * Transparency handling:
     *   - Loads original image into pixels[] array
     *   - Checks for pattern 0x0F0F (after 12-bit mask)
     *   - Transparent pixels (0x0F0F): set to 0x0000 (transparent)
     *   - Opaque pixels: set alpha nibble to 0xF (fully opaque)
     */
    public void load(String name) throws Exception
    {
        Image src = ResourceLoader.loadImage(name);

        // Handle cropped sprites (cropped to 46x32)
        if (cropped)
        {
            // Copies the 46x32 region whose top-left corner is at (60, 16) in the source.
            Image cropped = DirectUtils.createImage(46, 32, 0);
            Graphics cg = cropped.getGraphics();
            cg.drawImage(src, -60, -16, Graphics.TOP | Graphics.LEFT);
            src = cropped;
        }

        width = src.getWidth();
        height = src.getHeight();

        // Create temp image for pixel extraction
        Image img = DirectUtils.createImage(width, height, 0xFF00FF);
        Graphics bg = img.getGraphics();
        DirectGraphics dg = DirectUtils.getDirectGraphics(bg);

        bg.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);

        pixels = new short[width * height];
        dg.getPixels(pixels, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);

        // Transparency: 0x0F0F = transparent, everything else opaque
        for (int i = 0; i < pixels.length; i++)
        {
            if ((pixels[i] & 0x0FFF) == 0x0F0F)
                pixels[i] = 0x0000; // transparent
            else
                pixels[i] |= 0xF000; // opaque (full alpha)
        }

        System.gc();
    }

    /**
     * Resample pixels to new dimensions (nearest neighbor).
     *
     * Algorithm:
     * 1. Calculate target size from scale factor
     * 2. Apply centered/rightAligned/halfOffset offsets
     * 3. Clip to the left edge, the right edge (128 px) and the top edge
     * 4. For each target pixel, find nearest source pixel
     *
     * Uses fixed-point 8.8 sampling:
     *   sourceColumn = (column * step) >> 8
     *   sourceRow    = (row * step) >> 8
     *
     * Reversed mode: sampling starts at the last column and steps backwards.
     */
    private void setScale(int scale)
    {
        if (scale > 0)
        {
            // Calculate sampling step (8.8 fixed-point)
            int scaleAlt = (width << 8) / scale;
            // scale is the target column count, and scaleAlt is source columns per target column
            // in 8.8. For example, width 20 and scale 40 give 128 (0.5), and height 10 then gives
            // 20 rows.
            scaledWidth = scale;
            scaledHeight = (height << 8) / scaleAlt;

            // Center horizontally
            if (centered == true)
            {
                drawX -= (scaledWidth >> 1);
            }
            // Or right-align
            else if (rightAligned == true)
            {
                drawX -= (scaledWidth);
            }

            if (halfOffset == true)
                drawY += (scaledHeight >> 1);

            int scaledX = 0;
            int scaledY = 0;

            // Clip to left edge, adjust source index
            if (drawX < 0)
            {
                scaledWidth += drawX;
                // Left clipping drops -drawX target columns. Without a flip, the matching source
                // columns are skipped as well.
                if (reversed == false)
                    scaledX = Math.abs(drawX);
                drawX = 0;
            }

            // Reversed: start from right edge of source
            if (reversed == true)
                scaledX = scaledWidth - 1;

            // Clip to right edge (128 px)
            if (drawX + scaledWidth > 128 && reversed == false)
                scaledWidth = 128 - drawX;

            // Clip to top edge, adjust drawY
            int offY = (drawY - scaledHeight);
            // Rows above 0 are dropped, and drawY becomes the remaining row count so the top lands
            // at 0.
            if (offY < 0)
            {
                scaledHeight += offY;
                scaledY = Math.abs(offY);
                drawY = scaledHeight;
            }

            // Rows keep the positive step, and ox is taken before the negation. A flipped sprite
            // therefore starts at column (scaledWidth - 1) × step and reaches source column 0 on
            // its last target column.
            int stepX = scaleAlt;
            int stepY = scaleAlt * scaledY;
            int ox = (scaleAlt * scaledX);

            // Reversed: negative step
            if (reversed == true)
                scaleAlt = -1 * scaleAlt;

            // Resample pixels
            if ((scaledWidth > 0) && (scaledHeight > 0))
            {
                scaledPixels = new short[scaledWidth * scaledHeight];

                int pos = 0;

                for (int sy = 0; sy < scaledHeight; sy++)
                {
                    int curY = (stepY >> 8) * width;
                    int curX = ox;
                    for (int sx = 0; sx < scaledWidth; sx++)
                    {
                        scaledPixels[pos] = pixels[curY + (curX >> 8)];
                        curX += scaleAlt;
                        pos += 1;
                    }
                    stepY += stepX;
                }
            }
        }

        // Invalid scale - clear pixels
        if ((scale <= 0) || (scaledWidth <= 0) || (scaledHeight <= 0))
            scaledPixels = null;
    }
}
