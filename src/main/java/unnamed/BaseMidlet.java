/*
 * Runs startup through a SplashCanvas: createCanvas shows the splash, onLoadRequest marks loading
 * done and starts its animation, and when the frames end the canvas calls onLoadFinished. That
 * calls onReady once loaded is true and then releases the splash.
 */
package unnamed;

import com.dralelio.mobile.Fly_MotoRaceN40.Fly_MotoRaceN40;

import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet {
	public SplashCanvas canvas;
	public boolean loaded;
	private boolean startPending;
	private boolean loadRequested;

	public void createCanvas(int delay, String[] frames) {
		loaded = false;
		startPending = false;
		canvas = new SplashCanvas(delay, frames, this);
	}

	public abstract void onReady();

	public void onLoadRequest() {
		if (!loadRequested) {
			loadRequested = true;
			((Fly_MotoRaceN40) this).finishLoading();
		}
		finishLoading();
	}

	private void finishLoading() {
		System.out.println("finished loading");
		loaded = true;
		startPending = false;
		canvas.startAnimation();
	}

	public void onLoadFinished() {
		startPending = true;
		if (loaded)
			beginGame();
	}

	private void beginGame() {
		onReady();
		scheduleRelease();
	}

	/**
	 * A background thread waits one second, then drops the splash images and the canvas reference
	 * so they can be collected.
	 */
	private void scheduleRelease() {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				canvas.clearImages();
				canvas = null;
			}
		}.start();
	}

}
