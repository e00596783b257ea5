/*
 * Saves a tournament after its first track and checks the slot record field by field. It then
 * re-reads the stores as a restart would and resumes the tournament from the Load entry.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.*;
import static com.dralelio.mobile.Fly_MotoRaceN40.MenusTest.*;
import static com.dralelio.mobile.Fly_MotoRaceN40.RaceTest.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

import unnamed.RaceCanvas;

public class SaveLoadTest {

	/**
	 * The list is its own CommandListener, so the implicit SELECT goes straight to its handler.
	 */
	static void select(List list, int entry) {
		list.setSelectedIndex(entry, true);
		((javax.microedition.lcdui.CommandListener) list).commandAction(List.SELECT_COMMAND, list);
	}

	@Test
	public void aTournamentSavedAfterItsFirstTrackResumesFromLoadRaceAfterARestart() throws Exception {
		Fly_MotoRaceN40 g = game();
		RaceCanvas race = startFromSetup(g, 2);
		// The player wins the first track, so bikes 3, 0, 1 and 2 take 3, 2, 1 and 0 points.
		finishAs(race, 3, 0, 1, 2);
		race.keyPressed(53);
		race.keyPressed(53); // on to the second track
		race.keyPressed(-6);
		Fly_MotoRaceN40.ResultMenu pause = waitFor(Fly_MotoRaceN40.ResultMenu.class);
		assertEquals("Save Tournament", pause.getString(2));
		select(pause, 2);
		Fly_MotoRaceN40.SaveMenu slots = waitFor(Fly_MotoRaceN40.SaveMenu.class);
		assertEquals(6, slots.size());
		select(slots, 0); // empty: written at once
		waitFor(Fly_MotoRaceN40.ResultMenu.class);
		select(pause, 2);
		select(slots, 0); // used: asks first
		Form overwrite = waitFor(Form.class);
		// Back returns to the slot list without writing; the OK below then writes over slot 0.
		slots.commandAction(back(), overwrite);
		assertSame(slots, waitFor(Fly_MotoRaceN40.SaveMenu.class));
		select(slots, 0);
		slots.commandAction(ok(), overwrite);
		waitFor(Fly_MotoRaceN40.ResultMenu.class);
		select(pause, 1); // End
		waitFor(Fly_MotoRaceN40.MainMenu.class);

		// Slot 0 is record 1. Its fields are read in written order: mode, save time, orderIndex,
		// finish ids, track, place and points.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(record("fly_race_saves", 1)));
		assertEquals(2, saved.readByte());
		assertTrue(System.currentTimeMillis() - saved.readLong() < 60000);
		assertEquals(race.orderIndex, saved.readInt());
		byte[] ids = new byte[4];
		saved.readFully(ids);
		assertArrayEquals(new byte[] {3, 0, 1, 2}, ids);
		assertEquals(1, saved.readInt()); // track
		assertEquals(3, saved.readInt()); // place
		byte[] points = new byte[4];
		saved.readFully(points);
		assertArrayEquals(new byte[] {3, 2, 1, 0}, points);

		g.finishLoading(); // the records as a restart reads them
		choose(g, 1);
		Fly_MotoRaceN40.LoadMenu load = waitFor(Fly_MotoRaceN40.LoadMenu.class);
		assertTrue(load.getString(0).startsWith("Tour"));
		assertEquals("(empty)", load.getString(5));
		// Slot 5 was never written, so selecting it leaves the load list current.
		select(load, 5);
		assertSame(load, current());
		select(load, 0);
		race = waitFor(RaceCanvas.class);
		assertEquals(2, race.raceMode);
		assertEquals(1, race.trackIndex);
		// Each row pairs a bike id with its points, rebuilt from the saved ids and points.
		assertArrayEquals(new int[][] {{3, 3}, {0, 2}, {1, 1}, {2, 0}}, race.scores);
		race.exitRace();
		choose(g, 1);
		// Back from the load list returns to the main menu.
		load.commandAction(load.backCommand, load);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}
}
