/*
 * Plays knockouts from the setup screen. Finishing last ends the series at once. Winning every
 * track instead drops the last rival each time, until the knockout screen shows after three
 * tracks.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.*;
import static com.dralelio.mobile.Fly_MotoRaceN40.RaceTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.Opponent;
import unnamed.RaceCanvas;

public class KnockoutTest {

	@Test
	public void finishingLastEndsTheKnockout() throws Exception {
		Fly_MotoRaceN40 g = game();
		RaceCanvas race = startFromSetup(g, 1);
		assertEquals(1, race.raceMode);
		// The order lists bike ids by place, so the player (3) finishes fourth. Key 53 is
		// KEY_NUM5, which moves past the finish banner.
		finishAs(race, 0, 1, 2, 3);
		race.keyPressed(53);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}

	@Test
	public void theLastRivalIsOutAfterEachTrackAndSurvivingThreeWins() throws Exception {
		Fly_MotoRaceN40 g = game();
		RaceCanvas race = startFromSetup(g, 1);
		Opponent[] rivals = (Opponent[]) get(race, "rivals");
		// Rival 2 finishes last and is made inactive, so the next track runs one bike fewer.
		finishAs(race, 3, 0, 1, 2);
		race.keyPressed(53);
		assertEquals(1, race.trackIndex);
		assertTrue(rivals[0].active && rivals[1].active && !rivals[2].active);
		finishAs(race, 3, 0, 1);
		race.keyPressed(53);
		assertEquals(2, race.trackIndex);
		assertTrue(rivals[0].active && !rivals[1].active && !rivals[2].active);
		finishAs(race, 3, 0);
		race.keyPressed(53);
		assertEquals(Boolean.TRUE, get(race, "knockoutShown"));
		race.keyPressed(53);
		waitFor(Fly_MotoRaceN40.MainMenu.class);
	}
}
