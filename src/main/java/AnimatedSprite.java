public class AnimatedSprite extends Entity
{
	private int[] walkFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	private int[] walkDelays = new int[] {};
	private int[] idleFrames = new int[] { 0 };
	private int[] idleDelays = new int[] { 200 };

	private long walkStartTime = 0;
	private long idleStartTime = 0;

	public AnimatedSprite()
	{
	}

	public void start(Sprite s, int x, int y)
	{
		setSprite(s, 8, false);
		setX(x);
		setY(y);
		setMoving(false);
		animator.loop = false;
	}

	@Override
	public void setMoving(boolean m)
	{
		moving = m;

		if (moving)
		{
			animator.start(walkFrames, walkDelays, RecipeCanvas.getClock());
			walkStartTime = RecipeCanvas.getClock();
		}
		else
		{
			animator.start(idleFrames, idleDelays, RecipeCanvas.getClock());
			idleStartTime = RecipeCanvas.getClock();
		}
	}

	@Override
	public void update()
	{
		super.update();

		if (RecipeCanvas.getClock() - walkStartTime > 1100)
		{
			setMoving(false);
		}
	}

	@Override
	public void attachListener(GameCanvas listener)
	{
		super.attachListener(listener);
	}
}
