// Stand-in for Nokia's UI extension class com.nokia.mid.ui.FullCanvas, which no registry serves.
// It is only a MIDP Canvas that puts itself into full-screen mode; the game uses nothing else of it.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this stub defines none of its soft-key constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
