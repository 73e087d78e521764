/**
 * Switches its sprite between an eight-frame walk sequence and a single idle frame through
 * setMoving, recording when each began; update returns it to idle once the walk has run long
 * enough.
 */
public class AnimatedSprite extends Entity
{
	private int[] walkFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	private int[] walkDelays = new int[] { 80, 80, 80, 100, 300, 100, 100, 100 };
	private int[] idleFrames = new int[] { 0 };
	private int[] idleDelays = new int[] { 200 };

	private long walkStartTime = 0;
	private long idleStartTime = 0;

	public AnimatedSprite()
	{
	}

	public void start(Sprite s, int x, int y)
	{
		setImage(s, 8, false);
		setX(x);
		setY(y);
		setMoving(false);
		sprite.loop = false;
	}

	public void setMoving(boolean m)
	{
		// The moving flag is kept in the inherited hit field.
		hit = m;

		if (hit)
		{
			sprite.start(walkFrames, walkDelays, RecipeCanvas.getClock());
			walkStartTime = RecipeCanvas.getClock();
		}
		else
		{
			sprite.start(idleFrames, idleDelays, RecipeCanvas.getClock());
			idleStartTime = RecipeCanvas.getClock();
		}
	}

	@Override
	public void update()
	{
		super.update();

		// The walk delays add up to 940 ms, so the 1100 ms limit leaves time for one full pass
		// before idle resumes.
		if (RecipeCanvas.getClock() - walkStartTime > 1100)
		{
			setMoving(false);
		}
	}

	@Override
	public void draw(GameCanvas listener)
	{
		super.draw(listener);
	}
}
