// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a canvas that fills the
// whole screen, done with MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
