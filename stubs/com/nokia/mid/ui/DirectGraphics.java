// Stand-in for the Nokia UI API (a device API that no registry serves). Pixels are read from the
// image behind MicroEmulator's Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

    public static final int TYPE_INT_8888_ARGB = 8888;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws the image; only manipulation 0 (none) is used by the project. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        graphics.drawImage(img, x, y, anchor);
    }

    public void getPixels(int[] pixels, int offset, int scanlength, int x, int y, int width,
            int height, int format) {
        ((DisplayGraphics) graphics).getImage().getRGB(pixels, offset, scanlength, x, y, width, height);
    }
}
