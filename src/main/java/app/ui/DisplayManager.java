package app.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the running MIDlet and the Localizer of the app.ui controls, and makes screens current.
 */
public class DisplayManager {

	/**
	 * This must be set before release is called.
	 */
	public static MIDlet midlet;
	/** A Localizer; TextLabel.setText translates through it. */
	public static Object localizer;

	public static void show(Display display, Displayable displayable) {
		display.setCurrent(displayable);
	}

	/** Ends the MIDlet through its host. */
	public static void release() {
		// With midlet still null, this throws a NullPointerException.
		midlet.notifyDestroyed();
	}
}
