// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game uses: getDirectGraphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
