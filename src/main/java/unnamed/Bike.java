/*
 * Simulates the player's motorbike one frame per update call. Throttle raises or lowers speed,
 * steering shifts roll and heading, and speed moves trackPos along a track that wraps at
 * trackLength. Too much roll first cuts speed and then starts a crash, which triggerCrash turns
 * into a recovery countdown that freezes movement until it ends.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Bike {
	public static int UPRIGHT = 0;
	public static int LEANING = 1;
	public static int INPUT_NONE = 0;
	public static int INPUT_ACCEL = 1;
	public static int INPUT_BRAKE = 2;
	public static int MAX_SPEED = 14;
	public static int SLIP_LIMIT = 5;
	public static int STEER_NONE = 0;
	public static int STEER_LEFT = 1;
	public static int STEER_RIGHT = 2;
	public static int TURN_RATE = 3;
	public static int ROLL_RATE = 2;
	public static int WOBBLE_LIMIT = 10;
	public static int SPEED_DELAY = 0;
	private static int HOLD_FRAMES = 5;
	private int centerX;
	private int screenHeight;
	private int leanTimer;
	private int sparkTimer;
	private int savedPitch;
	private int wobble;
	private int leanState;
	public int speed;
	public int throttle;
	private int speedTimer;
	private int steer;
	public int roll;
	public int trackLength;
	public int trackPos;
	public int heading;
	private RaceCanvas view;
	public Image bikeImage;
	private int wheelAnim;
	private int moving;
	private boolean crashed;
	private int crashTimer;
	public int distance;
	private int recoverFrames;
	private int trailTimer;
	private int trailCount;
	public int stripeOffset;

	public Bike(RaceCanvas view) {
		centerX = 0;
		screenHeight = 0;
		leanTimer = 0;
		sparkTimer = 0;
		savedPitch = 0;
		wobble = 0;
		wheelAnim = 0;
		moving = 0;
		this.view = view;
		try {
			bikeImage = Image.createImage("/images/bike.png");
		} catch (Exception e) {
			System.out.println("car");
		}
		reset();
	}

	public void reset() {
		centerX = view.getWidth() / 2;
		screenHeight = view.getHeight();
		leanTimer = 0;
		leanState = UPRIGHT;
		throttle = INPUT_NONE;
		steer = STEER_NONE;
		speedTimer = 0;
		speed = 0;
		trackPos = trackLength - 30;
		heading = 360;
		wheelAnim = 0;
		moving = 0;
		roll = 0;
		wobble = 0;
		crashed = false;
		recoverFrames = 0;
		trailTimer = 0;
		trailCount = 0;
	}

	/**
	 * Grid columns pair up in rows 20 units apart, with even columns leaning left. Column 3 gives
	 * 3 / 2 + 1 = 2, so trackPos is trackLength - 40, distance -40, roll 25 and stripeOffset 40.
	 */
	public void setPosition(int column) {
		trackPos = trackLength - 20 * (column / 2 + 1);
		if (trackPos >= trackLength)
			trackPos -= trackLength;
		distance = -20 * (column / 2 + 1);
		if (column % 2 == 0) {
			roll = -25;
		} else {
			roll = 25;
		}
		stripeOffset = 80 + distance;
	}

	/**
	 * Speed can reach 27, so 27 / 2 = 13 is capped to 12.
	 */
	public int getSpeedLevel() {
		int level = speed / 2;
		if (level > 12)
			level = 12;
		return level;
	}

	/**
	 * Right steering gives frames 0 to 2 and left steering frames 3 to 4. During recovery the
	 * frame is 5 + (2 - recoverFrames / 2), so recoverFrames 5 or 4 gives 5, 3 or 2 gives 6, and 1
	 * gives 7.
	 */
	public int getWheelFrame() {
		if (wheelAnim == 0)
			return wheelAnim;
		if (recoverFrames == 0) {
			if (steer == STEER_RIGHT)
				return wheelAnim / 2;
			if (steer == STEER_LEFT)
				return 2 + (wheelAnim + 1) / 2;
			else
				return 0;
		}
		return 5 + (2 - recoverFrames / 2);
	}

	public void setRoll(int _roll) {
		roll = _roll;
		if (roll == 0)
			crashed = false;
	}

	public void setSpeed(int _speed) {
		speed = _speed;
		if (speed < 0)
			speed = 0;
	}

	public void setSteer(int _steer) {
		wobble = 0;
		steer = _steer;
	}

	/**
	 * Roll follows the change in heading, and a jump of 300 or more counts as crossing 0/360.
	 * Going from 358 to 2 takes 356 off roll and then adds 360, a net +4.
	 */
	public void setHeading(int newHeading) {
		if (heading > newHeading) {
			roll -= heading - newHeading;
			if (heading - newHeading >= 300)
				roll += 360;
		}
		if (heading < newHeading) {
			roll += newHeading - heading;
			if (newHeading - heading >= 300)
				roll -= 360;
		}
		heading = newHeading;
	}

	public void triggerCrash() {
		recoverFrames = HOLD_FRAMES;
	}

	/**
	 * Synchronized, so the 500 ms sleep near the end of recovery blocks any other caller of update
	 * for that time.
	 */
	public synchronized void update() {
		if (crashed && ++crashTimer > 10)
			crashTimer = 0;
		if (recoverFrames > 0) {
			recoverFrames--;
			speed = 0;
			// Rises from 7 by one each frame as recoverFrames counts down, capped at 7.
			wheelAnim = 10 - recoverFrames + 2;
			if (wheelAnim > 7)
				wheelAnim = 7;
			if (recoverFrames == 1) {
				try {
					Thread.sleep(500L);
				} catch (Exception exception) {
				}
			}
			// When recovery ends, steering, roll and the crash flag are cleared; the early return
			// keeps the bike still while the countdown runs.
			if (recoverFrames == 0) {
				wheelAnim = 0;
				steer = STEER_NONE;
				roll = 0;
				crashed = false;
			}
			return;
		}
		// leanState was set at the end of the previous update, so motion lags speed changes by one
		// frame.
		if (leanState == LEANING) {
			trackPos += speed / 2;
			distance += speed / 2;
			stripeOffset += speed / 2;
			// speed / 2 is 0 at speed 1, so one extra unit keeps the slowest speed moving.
			if (speed == 1) {
				trackPos++;
				distance++;
				stripeOffset++;
			}
			if (trackPos >= trackLength)
				trackPos -= trackLength;
		}
		// SPEED_DELAY is 0, so each held frame adds 1 up to MAX_SPEED * 2 - 1 = 27, and braking
		// removes 2.
		if (throttle == INPUT_ACCEL && ++speedTimer > SPEED_DELAY) {
			speedTimer = 0;
			speed++;
			if (speed > MAX_SPEED * 2 - 1)
				speed = MAX_SPEED * 2 - 1;
		}
		if (throttle == INPUT_BRAKE && ++speedTimer > SPEED_DELAY) {
			speedTimer = 0;
			speed -= 2;
			if (speed < 0)
				speed = 0;
		}
		if (steer == STEER_NONE) {
			wobble = 0;
		}
		if (steer == STEER_LEFT && speed > 0) {
			roll -= ROLL_RATE;
			heading += TURN_RATE;
			moving = 1;
			if (++wheelAnim > 4)
				wheelAnim = 4;
			if (--wobble < -WOBBLE_LIMIT)
				wobble = -WOBBLE_LIMIT;
		}
		if (steer == STEER_RIGHT && speed > 0) {
			roll += ROLL_RATE;
			heading -= TURN_RATE;
			moving = 1;
			if (++wheelAnim > 4)
				wheelAnim = 4;
			if (++wobble > WOBBLE_LIMIT)
				wobble = WOBBLE_LIMIT;
		}
		// One add or subtract is enough because heading changes by at most TURN_RATE per frame.
		if (heading < 0)
			heading += 360;
		if (heading >= 360)
			heading -= 360;
		// Roll beyond 60 either way slows the bike to 1; beyond 70 it crashes, and roll is pinned
		// to 85 on that side.
		if (Math.abs(roll * 2) > 120) {
			speed = 1;
		}
		if (Math.abs(roll * 2) > 140) {
			speed = 0;
			crashed = true;
			triggerCrash();
			if (roll < 0)
				roll = -85;
			if (roll > 0)
				roll = 85;
		}
		if (steer == STEER_NONE) {
			wheelAnim = 0;
			moving = 0;
		}
		if (speed == 0) {
			leanState = UPRIGHT;
			leanTimer = 0;
		} else {
			leanState = LEANING;
		}
	}
}
