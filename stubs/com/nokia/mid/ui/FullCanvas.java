// Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// Only what the game uses: a Canvas that takes the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
