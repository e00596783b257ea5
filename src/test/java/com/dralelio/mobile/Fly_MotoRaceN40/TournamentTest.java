/*
 * Plays tournaments to their end. Places score 3, 2, 1 and 0 points, and the standings rows hold
 * bike and points, sorted by points. The winner unlocks the Bonus track, so the next tournament
 * runs four tracks instead of three.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.*;
import static com.dralelio.mobile.Fly_MotoRaceN40.RaceTest.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.RaceCanvas;

public class TournamentTest {

	/** Finishes the race in this order and shows the standings. */
	static void race(RaceCanvas race, int... order) throws Exception {
		finishAs(race, order);
		race.keyPressed(53);
		assertEquals(Boolean.TRUE, get(race, "scoreShown"));
	}

	@Test
	public void pointsDecideTheWinnerWhoUnlocksTheBonusTrackForTheNextTournament() throws Exception {
		Fly_MotoRaceN40 g = game();
		assertEquals(-1, g.findUnlock(19));
		RaceCanvas race = startFromSetup(g, 2);
		assertEquals(4, get(race, "totalLaps"));
		race(race, 3, 0, 1, 2);
		assertArrayEquals(new int[][] {{3, 3}, {0, 2}, {1, 1}, {2, 0}}, race.scores);
		race.keyPressed(53);
		race(race, 0, 1, 2, 3);
		// After two races rival 0 leads with 2 + 3 = 5; rival 2, with 0 + 1, is last.
		assertArrayEquals(new int[] {0, 5}, race.scores[0]);
		assertArrayEquals(new int[] {2, 1}, race.scores[3]);
		race.keyPressed(53);
		race(race, 3, 1, 2, 0); // 6 points against 5, 5 and 2
		race.keyPressed(53);
		assertEquals(Boolean.TRUE, get(race, "wonShown"));
		// Entry 19 goes from -1 to 0 once the tournament is won, and it keeps 0 after the stores
		// are re-read.
		assertEquals(0, g.findUnlock(19));
		race.keyPressed(53);
		waitFor(Fly_MotoRaceN40.MainMenu.class);

		g.finishLoading(); // the records as a restart reads them
		assertEquals(0, g.findUnlock(19));

		race = startFromSetup(g, 2);
		for (int track = 0; track < 4; track++) {
			assertEquals(track, race.trackIndex);
			race(race, 3, 0, 1, 2);
			race.keyPressed(53);
		}
		assertEquals(Boolean.TRUE, get(race, "wonShown"));
	}
}
