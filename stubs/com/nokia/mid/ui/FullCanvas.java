// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which is not served on Maven Central:
// a plain MIDP Canvas that switches itself to full-screen mode, as the Nokia class does.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class: no KEY_SOFTKEY constants, and addCommand does not throw.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
