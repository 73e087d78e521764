/**
 * Keeps an enemy in place and animated until its y position reaches its threshold, then sends it
 * sideways until it leaves the screen, when isDead turns true. configure resets this state, and
 * activation happens only once per configure.
 */
public class Enemy extends GameObject
{
	public boolean activated;

	public final static int RUN_FRAMES[] =
	{ 4, 5 };
	public final static int RUN_DELAYS[] =
	{ 100, 100 };

	public final static int WALK_FRAMES[] =
	{ 0, 1, 2, 3 };
	public final static int WALK_DELAYS[] =
	{ 100, 100, 100, 100 };

	public final static int FLEE_FRAMES[] =
	{ 0, 1 };
	public final static int FLEE_DELAYS[] =
	{ 15, 15 };

	public final static int HURT_FRAMES[] =
	{ 2, 3 };
	public final static int HURT_DELAYS[] =
	{ 100, 100 };

	public boolean dead;

	public Enemy(int type, int x, int y)
	{
		super(type, x, y);
	}

	@Override
	public void configure(int type, int x, int y)
	{
		super.configure(type, x, y);

		animFrames = RUN_FRAMES;
		animDelays = RUN_DELAYS;
		stuck = true;
		dead = false;
		activated = false;

		// Type 16 starts on the hurt frames and activates at y 15 or less; every other type
		// activates only at y 3 or less.
		if (type == 16)
		{
			sprite.start(HURT_FRAMES, HURT_DELAYS, RecipeCanvas.getClock());
			threshold = 15;
		}
		else
		{
			sprite.start(animFrames, animDelays, RecipeCanvas.getClock());
			threshold = 3;
		}
	}

	@Override
	public void update()
	{
		if (position.y <= threshold && !activated)
		{
			activated = true;
			// At x 200 it heads left, and at x 50 it heads right.
			direction = position.x > 108 ? -1 : 1;

			if (typeIndex == 16)
			{
				speed = 100;
				sprite.start(FLEE_FRAMES, FLEE_DELAYS,
						RecipeCanvas.getClock());
			}
			else
			{
				speed = 60;
				sprite.start(WALK_FRAMES, WALK_DELAYS,
						RecipeCanvas.getClock());
			}
			lastMoveTime = RecipeCanvas.getClock();
			stuck = false;
		}

		if (activated)
		{
			long now = RecipeCanvas.getClock();
			int elapsed = (int) (now - lastMoveTime);

			// Waiting past 30 ms keeps the integer step above zero: at speed 60, 40 ms gives
			// 60*40/1000 = 2 pixels.
			if (elapsed > 30)
			{
				int step = (speed * elapsed) / 1000;
				this.elapsed += step;

				if (direction == -1)
					setX(position.x - step);
				else if (direction == 1)
					setX(position.x + step);

				// lastMoveTime only moves when a step is applied, so short frames add up toward
				// the next step.
				lastMoveTime = now;

				if (position.x > GameScreen.instance.getScreenWidth()
						|| position.x + position.width < 0)
				{
					dead = true;
				}
			}
		}
		else
		{
			super.update();
		}
	}

	@Override
	public boolean isDead()
	{
		return dead;
	}

	@Override
	public void draw(GameCanvas listener)
	{
		super.draw(listener);
	}

	public boolean isTargetable()
	{
		return true;
	}
}
