/*
 * Boots the shared host and checks that the splash ends on a seven-entry main menu running from
 * Start to Exit.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void splashEndsOnTheMainMenuWithItsSevenEntries() throws Exception {
		Host.game();
		Fly_MotoRaceN40.MainMenu menu = Host.waitFor(Fly_MotoRaceN40.MainMenu.class);
		assertEquals(7, menu.size());
		assertEquals("Start", menu.getString(0));
		assertEquals("Exit", menu.getString(6));
	}
}
