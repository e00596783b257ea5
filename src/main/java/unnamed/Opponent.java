/*
 * Drives a computer rider one frame per update call. A two-frame sprite toggles faster as speed
 * rises, the rider advances along the track and accelerates or brakes from the segment types at
 * its position and 20 units ahead, and it swings its roll from side to side after random pauses.
 * Too much roll slows it to 1 and then stops it.
 */
package unnamed;

public class Opponent {
	public static int UPRIGHT = 0;
	public static int LEANING = 1;
	public static int INPUT_NONE = 0;
	public static int INPUT_ACCEL = 1;
	public static int INPUT_BRAKE = 2;
	public static int MAX_SPEED = 13;
	public static int STEP = 5;
	public static int STEER_NONE = 0;
	public static int STEER_LEFT = 1;
	public static int STEER_RIGHT = 2;
	public static int TURN_RATE = 3;
	public static int ROLL_RATE = 4;
	public static int ACCEL_INTERVAL = 2;
	private static int HOLD_FRAMES = 5;
	private int centerX;
	private int screenHeight;
	private int bankOffset;
	private int spinTimer;
	private int steerTimer;
	private int leanState;
	public int speed;
	private int inputState;
	private int inputTimer;
	private int steerState;
	public int roll;
	public int trackLength;
	public int trackPos;
	private int heading;
	private RaceCanvas view;
	private int turning;
	private boolean crashed;
	private int crashTimer;
	private int level;
	public int distance;
	public boolean active;
	public boolean finished;
	private int randomTimer;
	private int pauseFrames;
	public int spareOffset;
	public int frame;
	private int animTimer;

	public Opponent(RaceCanvas view, int level) {
		centerX = 0;
		screenHeight = 0;
		bankOffset = 0;
		spinTimer = 0;
		steerTimer = 0;
		turning = 0;
		randomTimer = 0;
		pauseFrames = 0;
		this.view = view;
		this.level = level;
		reset();
	}

	/**
	 * The first steering change waits 20 to 39 frames, and the rider starts inactive.
	 */
	public void reset() {
		centerX = view.getWidth() / 2;
		screenHeight = view.getHeight();
		bankOffset = 0;
		leanState = LEANING;
		inputState = INPUT_NONE;
		steerState = STEER_NONE;
		inputTimer = 0;
		speed = 0;
		trackPos = trackLength - 60;
		heading = 360;
		turning = 0;
		roll = 0;
		crashed = false;
		active = false;
		finished = false;
		randomTimer = Math.abs(RaceCanvas.random.nextInt() % 20) + 20;
		frame = 0;
		animTimer = 0;
	}

	/**
	 * Uses the same grid as the player's bike, with rows 20 units apart and even columns leaning
	 * left.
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
	}

	public void setSpeed(int _speed) {
		speed = _speed;
		if (speed < 0)
			speed = 0;
	}

	public void finish() {
		finished = true;
	}

	public void update() {
		if (speed > 0) {
			animTimer++;
			// At speed 10 the threshold is 3, so the sprite frame toggles every 4 updates.
			if (animTimer > 8 - speed / 2) {
				animTimer = 0;
				if (frame == 0) {
					frame = 1;
				} else {
					frame = 0;
				}
			}
		}
		// While pauseFrames is positive the sprite still animates, but movement and decisions are
		// skipped.
		if (pauseFrames > 0) {
			pauseFrames--;
			return;
		}
		// The rider advances by its full speed each frame.
		if (leanState == LEANING) {
			trackPos += speed;
			distance += speed;
			if (trackPos >= trackLength)
				trackPos -= trackLength;
		}
		// Accelerates on segment type 0; brakes when the segment 20 ahead is not 0 and speed
		// exceeds 7, or 11 on the hard difficulty.
		if (view.getSegmentType(trackPos) == 0) {
			inputState = INPUT_ACCEL;
		}
		if (view.difficulty == 0) {
			if (view.getSegmentType(trackPos + 20) != 0
					&& speed > 7) {
				inputState = INPUT_BRAKE;
			}
		} else {
			if (view.getSegmentType(trackPos + 20) != 0
					&& speed > 11) {
				inputState = INPUT_BRAKE;
			}
		}
		if (inputState == INPUT_ACCEL && ++inputTimer > ACCEL_INTERVAL) {
			inputTimer = 0;
			speed++;
			if (view.difficulty == 0) {
				// Top speed depends on difficulty and level: level 2 gives 10 or 12, and each lower
				// level one less.
				if (speed > (MAX_SPEED - 2 - 1) - (2 - level))
					speed = (MAX_SPEED - 2 - 1) - (2 - level);
			} else if (speed > (MAX_SPEED - 1) - (2 - level))
				speed = (MAX_SPEED - 1) - (2 - level);
		}
		// Braking stops at 4, so the rider never stalls from braking alone.
		if (inputState == INPUT_BRAKE && ++inputTimer > ACCEL_INTERVAL) {
			inputTimer = 0;
			speed--;
			if (speed < 4)
				speed = 4;
		}
		// Once the random delay runs out, it steers toward the opposite side of its current roll;
		// a roll of exactly 0 picks no direction.
		if (steerState == STEER_NONE && --randomTimer < 0) {
			if (roll > 0)
				steerState = STEER_LEFT;
			if (roll < 0)
				steerState = STEER_RIGHT;
		}
		// Past a roll of 48 either way, steering stops and the next swing waits 10 to 39 frames,
		// so roll swings across 0 to the other side.
		if (roll > (150 - 50) / 2 - 2 && steerState != STEER_NONE) {
			randomTimer = Math.abs(RaceCanvas.random.nextInt() % 30) + 10;
			steerState = STEER_NONE;
		}
		if (roll < -(150 - 50) / 2 + 2 && steerState != STEER_NONE) {
			randomTimer = Math.abs(RaceCanvas.random.nextInt() % 30) + 10;
			steerState = STEER_NONE;
		}
		if (steerState == STEER_LEFT && speed > 0) {
			roll -= ROLL_RATE;
			heading += TURN_RATE;
			turning = 1;
		}
		if (steerState == STEER_RIGHT && speed > 0) {
			roll += ROLL_RATE;
			heading -= TURN_RATE;
			turning = 1;
		}
		if (heading < 0)
			heading += 360;
		if (heading >= 360)
			heading -= 360;
		// Roll beyond 60 either way slows the rider to 1, and beyond 75 stops it and sets the
		// crash flag.
		if (Math.abs(roll * 2) > 120) {
			speed = 1;
		}
		if (Math.abs(roll * 2) > 150) {
			speed = 0;
			crashed = true;
		}
		if (crashed && ++crashTimer > 10)
			crashTimer = 0;
		if (steerState == STEER_NONE)
			turning = 0;
		// At speed 0 the rider is upright, which stops movement on the next update.
		if (speed == 0) {
			leanState = UPRIGHT;
			bankOffset = 0;
		} else {
			leanState = LEANING;
		}
	}
}
