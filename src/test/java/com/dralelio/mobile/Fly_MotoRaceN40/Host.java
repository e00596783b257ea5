package com.dralelio.mobile.Fly_MotoRaceN40;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Boots the MIDlet once per JVM in MicroEmulator's headless host and waits for its screens. */
public class Host {

	private static Fly_MotoRaceN40 game;

	public static synchronized Fly_MotoRaceN40 game() throws Exception {
		if (game == null) {
			Headless.main(new String[] {"--appclassloader", "system",
					"com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40"});
			waitFor(Fly_MotoRaceN40.MainMenu.class);
			game = Fly_MotoRaceN40.instance;
		}
		return game;
	}

	public static Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Waits up to 20 s for a screen of this class to be current, and returns it. */
	public static <T> T waitFor(Class<T> screen) throws Exception {
		for (int i = 0; i < 400; i++) {
			Fly_MotoRaceN40 g = Fly_MotoRaceN40.instance;
			Displayable d = g == null ? null : Display.getDisplay(g).getCurrent();
			if (screen.isInstance(d))
				return screen.cast(d);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " shown; current: " + current());
	}
}
