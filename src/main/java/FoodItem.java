public class FoodItem extends GameSprite
{
    private static final int[] ZERO_FRAME = {0};
    private static final int[] ONE_FRAME = {200};
    public int[] defaultFrames = ZERO_FRAME;
    public int[] defaultDurations = ONE_FRAME;
    public boolean collected;
    public long collectTime;
    public int stayDuration = 1000;
    public int wobble;
    private GameImage image;
    public int speedFactor = 0;
    public int foodIndex;
    public int scoreValue = 1;
    public int penalty;
    public boolean gone;
    public static String[] foodImageNames = {"carrot1", "tomato1", "product_09", "egg1", "fishi2", "flour", "galinablanka", "jam1", "meat1", "sugar1", "potato1", "pepper1", "makarony1", "hammer1", "poison1", "cat1_with_rotation", "cockroach1"};
    public static int[] foodFrameCounts = {3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 6, 4};

    private static int[] zeroFrame = {0};
    private static int[] threeFrames = {0, 1, 2};
    private static int[] fourFrames = {0, 1, 2, 3};
    public static int[] frameDelays2 = {100, 100, 100, 100};

    public static int[][] animationFrames = {
        threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, fourFrames, threeFrames, threeFrames,
        threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, null, null
    };

    public static int[] penalties = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 5};
    public static int[] pointsTable = {80, 70, 50, 50, 60, 50, 60, 50, 60, 50, 60, 70, 60, 70, 60, 100, 100};
    public static int[] values = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 6, 100, 6};

    public FoodItem(int foodIndex, int x, int y)
    {
        bounds = new Rect();
        bodyAnimation = new Animation();
        initFood(foodIndex, x, y);
    }

    public void initFood(int type, int x, int y)
    {
        foodIndex = type;
        image = RecipeCanvas.resourceLoader.getImage(foodImageNames[type]);
        scoreValue = values[type];
        speedFactor = pointsTable[type];
        penalty = penalties[type];
        setAnimation(image, foodFrameCounts[foodIndex], isFlying());
        bodyAnimation.setSequence(defaultFrames, defaultDurations, RecipeCanvas.getGameTime());
        bounds.width = image.getWidth() / foodFrameCounts[foodIndex];

        if (type == 11)
        {
            bounds.width += 2;
            bounds.x -= 2;
        }

        if (isFlying())
        {
            bounds.height = image.getHeight() / 2;
        }
        else
        {
            bounds.height = image.getHeight();
        }

        setX(x - bounds.width / 2);
        setY(y);
        wobble = RecipeCanvas.randomInt(30);
        super.lastVerticalTime = RecipeCanvas.getGameTime();
        collected = false;
        gone = false;
    }

    public void update()
    {
        if (collected)
        {
            if (RecipeCanvas.getGameTime() - collectTime > 100 * animationFrames[foodIndex].length)
            {
                setCollected(false);
            }

            return;
        }
        else
        {
            int speed = ItemSerializer.getFallSpeed() * speedFactor / 100;
            long now = RecipeCanvas.getGameTime();
            int elapsed = (int)(now - super.lastVerticalTime);

            if (elapsed > 30)
            {
                int fallDistance = speed * elapsed / 1000;
                verticalTravel += fallDistance;
                setY(bounds.y - fallDistance);
                super.lastVerticalTime = now;
            }
        }
    }

    public void draw(GameGraphics graphics)
    {
        bodyAnimation.setTime(RecipeCanvas.getGameTime());
        bodyAnimation.setPosition(bounds.x, bounds.y);

        if (super.direction == -1)
        {
            bodyAnimation.mirror = 1;
            super.facing = -1;
        }
        else if (super.direction == 1)
        {
            bodyAnimation.mirror = 0;
            super.facing = 1;
        }

        bodyAnimation.draw(graphics);

        if (RecipeCanvas.launchMode != 0)
        {
            graphics.setColor(0);
            graphics.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
            return;
        }
    }

    public GameImage getSprite()
    {
        return image;
    }

    public boolean isFlying()
    {
        return false;
    }

    public boolean isBelowFloor()
    {
        return bounds.y < ItemSerializer.getFloorLevel() - wobble;
    }

    public void setCollected(boolean flag)
    {
        collected = flag;

        if (flag)
        {
            collectTime = RecipeCanvas.getGameTime();
            animating = true;
            bodyAnimation.setSequence(animationFrames[foodIndex], frameDelays2, RecipeCanvas.getGameTime());
        }
        else
        {
            gone = true;
        }
    }
}
