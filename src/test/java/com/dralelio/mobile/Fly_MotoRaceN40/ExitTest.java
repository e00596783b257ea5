/*
 * Selects Exit on the main menu and checks that the host drops the MIDlet's context, polling for
 * up to about two seconds.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidletThroughTheHost() throws Exception {
		Fly_MotoRaceN40 game = Host.game();
		Fly_MotoRaceN40.MainMenu menu = Host.waitFor(Fly_MotoRaceN40.MainMenu.class);
		assertNotNull(MIDletBridge.getMIDletContext(game));
		// Index 6 is the seventh entry, Exit.
		menu.setSelectedIndex(6, true);
		menu.commandAction(List.SELECT_COMMAND, menu);
		// the host drops the MIDlet's context once it has ended
		for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(game) != null; i++)
			Thread.sleep(50);
		assertNull(MIDletBridge.getMIDletContext(game));
	}
}
