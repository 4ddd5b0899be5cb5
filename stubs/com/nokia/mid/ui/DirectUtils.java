// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new DirectGraphics(g);
    }

    /**
     * A mutable image filled with the colour argb. MIDP images have no alpha, so the alpha byte
     * is dropped.
     */
    public static Image createImage(int width, int height, int argb)
    {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        // A fill of 0 thus gives opaque black, whereas Nokia's keeps it transparent.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
