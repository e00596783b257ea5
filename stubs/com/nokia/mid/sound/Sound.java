// Stand-in for the Nokia sound API's Sound, which no registry serves. A sound device is not
// rebuilt: this keeps the state that play and stop set, and plays nothing.
package com.nokia.mid.sound;

public class Sound {

	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;

	/**
	 * Ignores data and type, unlike Nokia.
	 */
	public Sound(byte[] data, int type) {
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		state = SOUND_STOPPED;
	}

	public int getState() {
		return state;
	}
}
