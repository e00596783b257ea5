/*
 * Loads each of the four tracks and checks that its segments chain unit by unit into the track
 * length. A segment holds its type, its first and last unit and its start point. A straight then
 * holds its end point and its step per unit; a turn holds 90 points along a quarter arc.
 */
package com.dralelio.mobile.Fly_MotoRaceN40;

import static com.dralelio.mobile.Fly_MotoRaceN40.Host.*;
import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.RaceCanvas;

public class TrackTest {

	@Test
	public void everyTrackLoadsIntoJoinedTurnsAndStraightsOfEvenStep() throws Exception {
		Fly_MotoRaceN40 g = game();
		for (int track = 0; track < 4; track++) {
			g.startRace(0, track, 0, 0);
			RaceCanvas race = Fly_MotoRaceN40.getRaceCanvas(g);
			int[][][] segments = (int[][][]) get(race, "trackSegments");
			int length = (Integer) get(race, "trackLength");
			int unit = 0;
			for (int s = 0; s < segments.length; s++) {
				int[][] seg = segments[s];
				// Units run on with no gap: each segment starts one past the last unit of the one
				// before.
				assertEquals("track " + track + " segment " + s + " starts where the last ended", unit, seg[1][0]);
				unit = seg[1][1] + 1;
				int[] next = segments[(s + 1) % segments.length][2];
				if (seg[0][0] == 0) {
					// a straight: start, end, step per unit
					int units = seg[1][1] - seg[1][0];
					assertEquals(seg[3][0], seg[2][0] + seg[4][0] * units, units);
					assertEquals(seg[3][1], seg[2][1] + seg[4][1] * units, units);
					// The magnitude of the step sum must be 7 to 14.
					assertTrue(Math.abs(seg[4][0] + seg[4][1]) > 6 && Math.abs(seg[4][0] + seg[4][1]) < 15);
					if (s < segments.length - 1)
						assertArrayEquals(next, seg[3]);
				} else {
					// a quarter turn of 90 units, one point a unit on an even arc, up to the next start
					assertEquals(93, seg.length);
					// Rows 2 to 92 are the turn's points. The last one is the next segment's
					// start, wrapping to segment 0 when the turn ends the track.
					assertArrayEquals(next, seg[92]);
					for (int p = 3; p < 93; p++) {
						double step = Math.hypot(seg[p][0] - seg[p - 1][0], seg[p][1] - seg[p - 1][1]);
						// Each point lies 8 to 13 from the one before, so the spacing is even.
						assertEquals("track " + track + " segment " + s + " point " + p, 10.5, step, 2.5);
					}
				}
			}
			// The units covered must add up to trackLength.
			assertEquals(length, unit);
			race.exitRace();
		}
	}
}
