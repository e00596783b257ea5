/*
 * Drives the main menu's Options, Highscores, Help and About entries through their command
 * handlers and checks what they write to the record stores. finishLoading re-reads the stores
 * wherever a restart is under test.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest {

	static Command ok() {
		return new Command("Ok", Command.OK, 1);
	}

	static Command back() {
		return new Command("Back", Command.BACK, 1);
	}

	/**
	 * Shows the main menu first, so every call starts from the same list. It then fires the
	 * implicit SELECT command, as a key press on the list would.
	 */
	static void choose(Fly_MotoRaceN40 g, int entry) throws Exception {
		g.showMenu();
		Fly_MotoRaceN40.MainMenu menu = waitFor(Fly_MotoRaceN40.MainMenu.class);
		menu.setSelectedIndex(entry, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
	}

	static byte[] record(String store, int id) throws Exception {
		// With false the store is not created, so a missing store throws
		// RecordStoreNotFoundException.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] data = rs.getRecord(id);
		rs.closeRecordStore();
		return data;
	}

	@Test
	public void optionsKeepABlankNameOutAndComeBackAfterARestart() throws Exception {
		Fly_MotoRaceN40 g = game();
		// The saved name sits in bytes 2 to 9, padded with spaces to eight characters.
		assertEquals("YOU     ", new String(record("fly_race_setup", 1), 2, 8));
		choose(g, 2);
		Fly_MotoRaceN40.SetupForm form = waitFor(Fly_MotoRaceN40.SetupForm.class);
		assertEquals("YOU", form.nameField.getString());
		assertEquals(6, form.nameField.getMaxSize());
		// A name of only spaces is refused: OK leaves the same form current.
		form.nameField.setString("   ");
		form.commandAction(ok(), form);
		assertSame(form, waitFor(Fly_MotoRaceN40.SetupForm.class));
		form.nameField.setString("Ann");
		form.difficultyGroup.setSelectedIndex(1, true);
		form.soundGroup.setSelectedIndex(1, true);
		form.commandAction(ok(), form);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
		// After the two leading bytes, "Ann" is written with five spaces of padding.
		assertArrayEquals(new byte[] {0, 1, 'A', 'n', 'n', ' ', ' ', ' ', ' ', ' '}, record("fly_race_setup", 1));

		g.finishLoading(); // the records as a restart reads them
		choose(g, 2);
		form = waitFor(Fly_MotoRaceN40.SetupForm.class);
		assertEquals("Ann", form.nameField.getString());
		assertEquals(1, form.difficultyGroup.getSelectedIndex());
		assertEquals(1, form.soundGroup.getSelectedIndex());
		form.commandAction(ok(), form);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}

	@Test
	public void highscoresTurnByTrackAndClearOnlyWhenConfirmedKeepingTheLockedBonus() throws Exception {
		Fly_MotoRaceN40 g = game();
		g.saveScore(1, 2, 345); // Desert, three laps
		choose(g, 3);
		Canvas table = waitFor(Canvas.class);
		assertEquals(Boolean.TRUE, get(table, "highscoreMode"));
		// Three presses of 6 and one of 4 leave the selected level at 2.
		press(table, -4, 54, 54, 54, 52);
		assertEquals(2, get(table, "selectedLevel"));
		g.commandAction((Command) get(table, "clearCommand"), table);
		Form confirm = waitFor(Form.class);
		// Back on the confirm form cancels: the main menu returns and the time saved above is
		// still found.
		g.commandAction(back(), confirm);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
		assertEquals(345, g.findUnlock(7));
		// The same confirm form is then accepted. Clearing returns to the table, zeroes entries 0
		// to 18, and leaves -1 in entry 19 and in record 20.
		g.commandAction(ok(), confirm);
		assertSame(table, waitFor(Canvas.class));
		for (int i = 0; i < 19; i++)
			assertEquals(0, g.findUnlock(i));
		assertEquals(-1, g.findUnlock(19));
		DataInputStream bonus = new DataInputStream(new ByteArrayInputStream(record("fly_race_score", 20)));
		assertEquals(-1, bonus.readInt());
		g.commandAction((Command) get(table, "backCommand"), table);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}

	@Test
	public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
		Fly_MotoRaceN40 g = game();
		String[] texts = {"Win the 'Tournament' to unlock a Bonus Track!", "Version: 1.2"};
		for (int i = 0; i < 2; i++) {
			// Entries 4 and 5 are Help and About. Each shows a form whose first item holds its
			// text, and Back returns to the main menu.
			choose(g, 4 + i);
			Form form = waitFor(Form.class);
			assertTrue(((StringItem) form.get(0)).getText().contains(texts[i]));
			g.commandAction(back(), form);
			waitFor(Fly_MotoRaceN40.MainMenu.class);
		}
	}
}
