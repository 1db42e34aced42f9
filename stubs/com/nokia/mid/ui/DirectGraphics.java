// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game uses, drawn with the MIDP 2.0 Graphics: a mirrored image and
// ARGB 4444 pixels, both optionally flipped horizontally.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 8192;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
        } else {
            g.drawImage(img, x, y, anchor);
        }
    }

    // Only TYPE_USHORT_4444_ARGB pixels: each nibble is scaled by 0x11 to 8 bits.
    // Without transparency every pixel is opaque.
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // The format argument is ignored and every array is read as ARGB 4444, while the Nokia API
        // also takes other formats.
        if (width <= 0 || height <= 0) {
            return;
        }
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            int src = offset + row * scanlength;
            int dst = row * width;
            for (int col = 0; col < width; col++) {
                int p = pixels[src + (flip ? width - 1 - col : col)];
                int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                rgb[dst + col] = (a << 24) | (((p >> 8) & 0xF) * 0x110000)
                        | (((p >> 4) & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
            }
        }
        // An image, not drawRGB: drawImage keeps to the clip and the screen.
        g.drawImage(Image.createRGBImage(rgb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
