/*
 * A motion/physics helper used for smooth interpolation of values
 * over time. Stores an origin, speed and acceleration, and updates
 * based on the global `GameCanvas.gameTime` counter and
 * fixed-point arithmetic (values are scaled by 256).
 *
 * Public fields:
 *  - origin: starting value
 *  - speed: initial speed (scaled)
 *  - currentSpeed: current computed speed
 *  - acceleration: acceleration (scaled)
 *  - startTime: frame time when motion started
 *  - lastValue: last computed value
 *  - keepNegative: whether the value keeps moving once the speed turns negative
 *  - elapsed: frames since the motion started, as of the last update
 *
 * Uses constants: GameCanvas.gameTime (global time counter)
 */
public final class Motion
{
	/**
	 * Holds -1 until start() sets a real origin.
	 */
	public int origin = -1;

	public int speed;

	public int currentSpeed;

	public int acceleration;

	public int lastValue;

	public int startTime;

	public boolean keepNegative;

	public int elapsed;

	public final void start(int origin, int speed, int acceleration, boolean keepNegative)
	{
		this.origin = origin;
		this.speed = speed;
		this.acceleration = acceleration;
		this.currentSpeed = speed;
		this.startTime = GameCanvas.gameTime;
		this.lastValue = origin;
		this.keepNegative = keepNegative;
	}

	/**
	 * Returns the value for the current frame in 1/256 fixed point; e.g. speed 512 for 3 frames
	 * adds 512*3>>8 = 6 to origin.
	 */
	public final int update()
	{
		this.elapsed = GameCanvas.gameTime - this.startTime;
		int value;
		if (this.acceleration == 0)
		{
			value = this.origin + (this.speed * this.elapsed >> 8);
			this.currentSpeed = this.speed;
		}
		else
		{
			// Position adds half of acceleration times elapsed squared; elapsed squared is scaled
			// down before multiplying.
			value = this.origin + (this.speed * this.elapsed >> 8) + (this.acceleration * (this.elapsed * this.elapsed >> 8) >> 8) / 2;
			this.currentSpeed = this.speed + (this.acceleration * this.elapsed >> 8);
		}

		// Without keepNegative, once speed drops below zero the value freezes at the last result
		// and speed reads 0; frame 0 always returns the computed value.
		if (!this.keepNegative && this.currentSpeed < 0 && this.elapsed != 0)
		{
			this.currentSpeed = 0;
			return this.lastValue;
		}

		return this.lastValue = value;
	}
}
