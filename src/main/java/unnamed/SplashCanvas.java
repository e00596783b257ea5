/*
 * Shows a splash screen for the midlet. Frame images are loaded up front, and any that fail are
 * stored as null and skipped. paint shows the first frame with a loading note until midlet.loaded
 * is set. startAnimation then advances frameIndex every frameDelay ms, or sooner on a key press,
 * and calls onLoadFinished when the frames run out. clearImages drops the images afterwards.
 */
package unnamed;

import app.ui.DisplayManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {

	public BaseMidlet midlet;
	public int frameDelay;
	public final int frameCount;
	public Image[] images;
	public int frameIndex;
	/**
	 * lock is this canvas, so keyPressed's notify and the animation thread's wait use the same
	 * monitor.
	 */
	public Object lock;
	public boolean hasSound;

	public SplashCanvas(int delay, String[] frameResources, BaseMidlet midlet) {
		frameIndex = 0;
		frameDelay = 0;
		hasSound = false;
		this.midlet = midlet;
		lock = this;
		frameDelay = delay;
		frameCount = frameResources.length;
		images = new Image[frameCount];
		for (int i = 0; i < frameCount; i++) {
			try {
				images[i] = Image.createImage(frameResources[i]);
			} catch (Exception e) {
				images[i] = null;
				System.out.println(e);
			}
		}

		try {
			// The probe only checks whether the Siemens sound class exists; hasSound only changes
			// whether the corner marker is drawn.
			Class.forName("com.siemens.mp.game.Sound");
			hasSound = true;
		} catch (ClassNotFoundException e) {
			hasSound = false;
		}
		DisplayManager.show(Display.getDisplay(midlet), this);
	}

	/**
	 * Wakes the animation thread early, so a key press skips the rest of the current frame's
	 * delay.
	 */
	public void keyPressed(int keyCode) {
		synchronized (lock) {
			notify();
		}
	}

	public void startAnimation() {
		repaint();
		frameIndex = 0;
		new Thread() {

			public void run() {
				// Each pass waits up to frameDelay ms, or less if a key is pressed, then moves on
				// one frame and repaints.
				while (frameIndex < frameCount) {
					synchronized (lock) {
						try {
							lock.wait(frameDelay);
						} catch (InterruptedException e) {
						}
						frameIndex++;
					}
					repaint();
				}
				midlet.onLoadFinished();
			}

		}.start();
		DisplayManager.show(Display.getDisplay(midlet), this);
	}

	public void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		if (!midlet.loaded) {
			if (images[0] != null)
				g.drawImage(images[0], getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			g.drawString("Loading...", getWidth(), getHeight(),
					Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			// Once frameIndex reaches frameCount, the last frame stays on screen.
			if (frameIndex < frameCount && images[frameIndex] != null) {
				g.drawImage(images[frameIndex], getWidth() / 2, getHeight() / 2,
						Graphics.HCENTER | Graphics.VCENTER);
			} else if (images[frameCount - 1] != null) {
				g.drawImage(images[frameCount - 1], getWidth() / 2,
						getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
			// small marker in the corner when the Siemens sound API is present
			if (hasSound) {
				g.setColor(0xFFFFFF);
				g.fillRect(getWidth() - 8, getHeight() - 4, 8, 4);
				g.setColor(0x000000);
				g.drawLine(getWidth() - 6, getHeight() - 3, getWidth() - 2,
						getHeight() - 3);
				g.drawLine(getWidth() - 5, getHeight() - 2, getWidth() - 3,
						getHeight() - 2);
				g.drawLine(getWidth() - 4, getHeight() - 1, getWidth() - 4,
						getHeight() - 1);
			}
		}
	}

	public void clearImages() {
		for (int i = 0; i < frameCount; i++)
			images[i] = null;

	}

}
