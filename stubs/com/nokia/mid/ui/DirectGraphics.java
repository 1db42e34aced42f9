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
        // Only the part inside the clip is drawn: drawRGB refuses pixels off the screen.
        int x0 = Math.max(x, g.getClipX());
        int y0 = Math.max(y, g.getClipY());
        int x1 = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int y1 = Math.min(y + height, g.getClipY() + g.getClipHeight());
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
        int w = x1 - x0;
        int[] rgb = new int[w * (y1 - y0)];
        for (int row = y0; row < y1; row++) {
            int src = offset + (row - y) * scanlength;
            int dst = (row - y0) * w;
            for (int col = x0; col < x1; col++) {
                int p = pixels[src + (flip ? x + width - 1 - col : col - x)];
                int a = transparency ? ((p >> 12) & 0xF) * 0x11 : 0xFF;
                rgb[dst + col - x0] = (a << 24) | (((p >> 8) & 0xF) * 0x110000)
                        | (((p >> 4) & 0xF) * 0x1100) | ((p & 0xF) * 0x11);
            }
        }
        g.drawRGB(rgb, 0, w, x0, y0, w, y1 - y0, true);
    }
}
