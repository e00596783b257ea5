/*
 * Runs races through the game's own screens and keys, checking setup rules, finishing, pause
 * timing and sound. The helpers are shared with the knockout, tournament and save tests.
 * startFromSetup opens setup and starts a series. finishAs waits for the lights, opens the
 * throttle and places every bike near the line so the result order is fixed. awaitFinish waits
 * until the race thread stops.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

import unnamed.Bike;
import unnamed.Opponent;
import unnamed.RaceCanvas;
import unnamed.RaceSetupCanvas;

public class RaceTest {

	static RaceSetupCanvas openSetup(Fly_MotoRaceN40 g) throws Exception {
		g.showMenu();
		Fly_MotoRaceN40.MainMenu menu = waitFor(Fly_MotoRaceN40.MainMenu.class);
		menu.setSelectedIndex(0, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		return waitFor(RaceSetupCanvas.class);
	}

	static void command(RaceSetupCanvas setup, String name) throws Exception {
		// Reads the named Command field by reflection and hands it to the canvas's handler.
		setup.commandAction((Command) get(setup, name), setup);
	}

	/** Starts a knockout (1) or tournament (2) from the main menu's Start. */
	static RaceCanvas startFromSetup(Fly_MotoRaceN40 g, int type) throws Exception {
		RaceSetupCanvas setup = openSetup(g);
		// Key codes 50, 52, 54 and 56 are KEY_NUM2, 4, 6 and 8. After this fixed sequence each
		// press of 6 steps the mode once, so type 1 gives knockout and 2 gives tournament.
		press(setup, 50, 50, 50, 50, 52, 52);
		for (int i = 0; i < type; i++)
			setup.keyPressed(54);
		command(setup, "startCommand");
		return waitFor(RaceCanvas.class);
	}

	/**
	 * Throttle on after the lights, then the bikes are put just short of the finish in this order
	 * (3 is the player), and the race ends as the player crosses the line.
	 */
	static void finishAs(RaceCanvas race, int... order) throws Exception {
		// countdown is -1 once the lights are out; the throttle press comes after that.
		waitUntil(race, "countdown", -1);
		race.keyPressed(50);
		// The race ends at trackLength times totalLaps units.
		int end = (Integer) get(race, "trackLength") * (Integer) get(race, "totalLaps");
		Opponent[] rivals = (Opponent[]) get(race, "rivals");
		// Finds the player's place: the index that holds 3.
		int player = 0;
		while (order[player] != 3)
			player++;
		// Rivals ahead of the player get end + 1000, less 100 per place; rivals behind get end -
		// 500, less 100 per place. For order 3, 0, 1, 2 the player is in place 0, and rivals 0, 1
		// and 2 sit at end - 600, end - 700 and end - 800. For 0, 1, 2, 3 they sit at end + 1000,
		// end + 900 and end + 800.
		for (int place = 0; place < order.length; place++)
			if (place != player)
				rivals[order[place]].distance = end + (place < player ? 1000 : -500) - 100 * place;
		((Bike) get(race, "player")).distance = end - 1;
		// The player is one unit short of the line, so the player crosses next.
		awaitFinish(race);
	}

	/** The finish banner holds the keys for a second, then the race thread ends. */
	static void awaitFinish(RaceCanvas race) throws Exception {
		// The join has a 10 s limit, so a thread that does not end fails the later assertions
		// rather than hanging the run.
		waitUntil(race, "finishShown", Boolean.TRUE);
		((Thread) get(race, "raceThread")).join(10000);
	}

	@Test
	public void setupForcesKnockoutValuesAndKeepsTheLockedBonusTrack() throws Exception {
		Fly_MotoRaceN40 g = game();
		RaceSetupCanvas setup = openSetup(g);
		int[] selections = (int[]) get(setup, "selections");
		press(setup, -2, 54, 54, 54); // track row: right three times
		assertEquals("locked Bonus cannot be chosen", 2, selections[1]);
		setup.keyPressed(50);
		setup.keyPressed(-4); // Knockout
		// Choosing knockout forces the other rows to 0, 3 and 2, whatever was picked before.
		assertArrayEquals(new int[] {1, 0, 3, 2}, java.util.Arrays.copyOf(selections, 4));
		setup.keyPressed(-4); // Tournament
		// Tournament sets the fourth selection to 3.
		assertEquals(3, selections[3]);
		command(setup, "backCommand");
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}

	@Test
	public void singleRaceFinishesOnTheResultScreenAndKeepsTheTimes() throws Exception {
		Fly_MotoRaceN40 g = game();
		RaceSetupCanvas setup = openSetup(g);
		press(setup, 50, 50, 50, 52, 52, 56, 56, 56, 52, 52, 52); // Race; down to laps: one
		assertArrayEquals(new int[] {0, 0, 3, 0}, java.util.Arrays.copyOf((int[]) get(setup, "selections"), 4));
		command(setup, "startCommand");
		RaceCanvas race = waitFor(RaceCanvas.class);
		race.keyPressed(50); // throttle, held
		// No bike positions are set here, so a full one-lap race runs under the held throttle.
		awaitFinish(race);
		race.keyPressed(53);
		// The result canvas is a private nested class, so it is looked up by its binary name.
		Object result = waitFor(Class.forName(Fly_MotoRaceN40.class.getName() + "$HighscoreCanvas"));
		int time = Fly_MotoRaceN40.getRaceTime(g);
		assertTrue(time > 0);
		// The one-lap time on the first track is kept as entry 0, and the best lap as entry 4.
		assertEquals(time, g.findUnlock(0)); // Alps, one lap
		assertEquals(Fly_MotoRaceN40.getBestLap(g), g.findUnlock(4));
		// "BEST RESULT!" is drawn in black below the times
		Image shot = Image.createImage(176, 200);
		((javax.microedition.lcdui.Canvas) result).getClass().getMethod("paint", Graphics.class)
				.invoke(result, shot.getGraphics());
		// A new mutable image starts white, so any pure black pixel in the 150 by 14 band at (10,
		// 66) comes from text the result screen paints there.
		int[] band = new int[150 * 14];
		shot.getRGB(band, 0, 150, 10, 66, 150, 14);
		boolean text = false;
		for (int i = 0; i < band.length; i++)
			text |= (band[i] & 0xFFFFFF) == 0;
		assertTrue("BEST RESULT! shown", text);
	}

	@Test
	public void pauseMenuContinuesWithoutCountingThePauseAndEnds() throws Exception {
		Fly_MotoRaceN40 g = game();
		g.startRace(0, 0, 0, 0);
		RaceCanvas race = waitFor(RaceCanvas.class);
		waitUntil(race, "countdown", -1);
		race.keyPressed(-7);
		Fly_MotoRaceN40.ResultMenu menu = waitFor(Fly_MotoRaceN40.ResultMenu.class);
		// Here the pause menu has two entries: 0 continues and 1 ends.
		assertEquals(2, menu.size());
		long atPause = (Long) get(race, "elapsedTime");
		Thread.sleep(1500);
		menu.setSelectedIndex(0, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		waitFor(RaceCanvas.class);
		Thread.sleep(300);
		long after = (Long) get(race, "elapsedTime");
		// The 1.5 s spent paused must not count: 300 ms after continuing, elapsedTime has grown by
		// less than 1 s.
		assertTrue(after > atPause && after < atPause + 1000);
		race.keyPressed(-6);
		menu = waitFor(Fly_MotoRaceN40.ResultMenu.class);
		menu.setSelectedIndex(1, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}

	@Test
	public void beepsAndCrashesSoundOnlyWhileSoundIsOn() throws Exception {
		Fly_MotoRaceN40 g = game();
		// Runs once with sound on and once with it off. It then turns sound back on, since every
		// test shares one MIDlet.
		for (int on = 1; on >= 0; on--) {
			g.soundOn = on == 1;
			g.startRace(0, 0, 1, 0);
			RaceCanvas race = waitFor(RaceCanvas.class);
			// Stops sounds first, so a sound still playing from an earlier race cannot pass the
			// check.
			race.stopSounds();
			Sound beep = (Sound) get(race, "countdownSound");
			Sound crash = (Sound) get(race, "crashSound");
			waitUntil(race, "countdown", 1);
			assertEquals(on == 1, beep.getState() == Sound.SOUND_PLAYING);
			// side by side with the rival on the grid: they collide at the green light
			((Bike) get(race, "player")).setRoll(-25);
			waitUntil(race, "countdown", -1);
			Thread.sleep(300);
			// 300 ms after the green light, the crash sound is playing only if sound is on.
			assertEquals(on == 1, crash.getState() == Sound.SOUND_PLAYING);
			race.exitRace();
		}
		g.soundOn = true;
	}
}
