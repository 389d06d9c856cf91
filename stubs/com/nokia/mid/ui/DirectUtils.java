// Stand-in for the Nokia UI API (a device API that no registry serves).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }

    /** A mutable image of the given size, filled with the colour (MIDP drawing keeps no alpha). */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
