package com.dralelio.mobile.Fly_MotoRaceN40;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Boots the MIDlet once per JVM in MicroEmulator's headless host and waits for its screens. */
public class Host {

	private static Fly_MotoRaceN40 game;

	/**
	 * Synchronized so that two callers cannot boot two MIDlets. game stays null until the main
	 * menu has shown.
	 */
	public static synchronized Fly_MotoRaceN40 game() throws Exception {
		if (game == null) {
			// The system class loader lets the tests and the MIDlet share classes and statics such
			// as Fly_MotoRaceN40.instance.
			Headless.main(new String[] {"--appclassloader", "system",
					"com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40"});
			waitFor(Fly_MotoRaceN40.MainMenu.class);
			// This is read only after the main menu shows, when instance is set.
			game = Fly_MotoRaceN40.instance;
		}
		return game;
	}

	public static Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Waits up to 20 s for a screen of this class to be current, and returns it. */
	public static <T> T waitFor(Class<T> screen) throws Exception {
		// 400 tries at 50 ms each make 20 s.
		for (int i = 0; i < 400; i++) {
			Fly_MotoRaceN40 g = Fly_MotoRaceN40.instance;
			// Before the MIDlet starts, instance is null and the wait goes on.
			Displayable d = g == null ? null : Display.getDisplay(g).getCurrent();
			if (screen.isInstance(d))
				return screen.cast(d);
			Thread.sleep(50);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " shown; current: " + current());
	}

	/** Waits up to 60 s for a field of the object to hold the value. */
	public static void waitUntil(Object o, String field, Object value) throws Exception {
		// 1200 tries at 50 ms each make 60 s. value must not be null, and boxed types must match:
		// Integer -1 never equals Long -1.
		for (int i = 0; i < 1200 && !value.equals(get(o, field)); i++)
			Thread.sleep(50);
		if (!value.equals(get(o, field)))
			throw new AssertionError(field + " is " + get(o, field) + ", not " + value);
	}

	/** Key presses through the screen's own handler, also for a private canvas class. */
	public static void press(Object canvas, int... keys) throws Exception {
		// getMethod finds public methods only. setAccessible lets one declared on a private class
		// be invoked.
		java.lang.reflect.Method m = canvas.getClass().getMethod("keyPressed", int.class);
		m.setAccessible(true);
		for (int i = 0; i < keys.length; i++)
			m.invoke(canvas, keys[i]);
	}

	public static Object get(Object o, String field) throws Exception {
		return field(o, field).get(o);
	}

	public static void set(Object o, String field, Object value) throws Exception {
		field(o, field).set(o, value);
	}

	private static Field field(Object o, String name) throws Exception {
		// Walks up the superclasses so inherited private fields are found. The nearest declaring
		// class wins, and NoSuchFieldException is thrown once Object is passed.
		for (Class c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}
}
