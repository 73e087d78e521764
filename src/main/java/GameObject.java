/**
 * A falling product. configure loads a type's image and its per-type values from the parallel
 * static tables, all indexed by type 0 to 16, then sizes the hit box and centres it on x. update
 * moves the product down at a rate scaled from EntityManager.getFallSpeed until setActive(true)
 * stops it and plays the type's short animation. When that animation's time is up, update calls
 * setActive(false), which marks the product removed. Until then the sprite shows one still frame,
 * and draw keeps the sprite at the box position.
 */
public class GameObject extends Entity
{
    private static final int[] ZERO_FRAME = {0};
    private static final int[] ONE_FRAME = {200};
    /**
     * Default animation is one still frame held 200 ms; configure uses it until setActive(true)
     * swaps in the type's frames.
     */
    public int[] animFrames = ZERO_FRAME;
    public int[] animDelays = ONE_FRAME;
    /**
     * When true the product has stopped falling and is playing its closing animation, so update
     * only counts time.
     */
    public boolean inactive;
    public long spawnTime;
    public int stayDuration = 1000;
    /**
     * Margin that isReady subtracts from the floor height; each configure draws a new one from
     * RecipeCanvas.randomInt(30).
     */
    public int threshold;
    private Sprite image;
    public int speedFactor = 0;
    public int typeIndex;
    public int points = 1;
    public int penalty;
    public boolean removed;
    public static String[] imageNames = {"carrot1", "tomato1", "product_09", "egg1", "fishi2", "flour", "galinablanka", "jam1", "meat1", "sugar1", "potato1", "pepper1", "makarony1", "hammer1", "poison1", "cat1_with_rotation", "cockroach1"};
    /**
     * Divisor for each type's image width: configure takes width / sizes[type] as the box width,
     * so an 80 px wide image of type 5 gives a 20 px box.
     */
    public static int[] sizes = {3, 3, 3, 3, 3, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 6, 4};

    private static int[] zeroFrame = {0};
    private static int[] threeFrames = {0, 1, 2};
    private static int[] fourFrames = {0, 1, 2, 3};
    public static int[] frameDelays = {100, 100, 100, 100};

    /**
     * Frames played after setActive(true); update waits their count times 100 ms before removal,
     * so a three-frame type goes after 300 ms. Entries 15 and 16 are null.
     */
    public static int[][] animationFrames = {
        threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, fourFrames, threeFrames, threeFrames,
        threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, threeFrames, null, null
    };

    /**
     * configure copies these three tables into penalty, speedFactor and points for the chosen
     * type.
     */
    public static int[] flags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 5, 5};
    public static int[] speedFactors = {80, 70, 50, 50, 60, 50, 60, 50, 60, 50, 60, 70, 60, 70, 60, 100, 100};
    public static int[] values = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 6, 6, 100, 6};

    public GameObject(int foodIndex, int x, int y)
    {
        position = new Rect();
        sprite = new Animation();
        configure(foodIndex, x, y);
    }

    public void configure(int type, int x, int y)
    {
        typeIndex = type;
        // The type picks the image by name from the shared cache, and the box's width and height
        // below are measured from it.
        image = RecipeCanvas.imageCache.getImage(imageNames[type]);
        points = values[type];
        speedFactor = speedFactors[type];
        penalty = flags[type];
        setImage(image, sizes[typeIndex], isTargetable());
        // Restarts the still frame at the current clock, so a reconfigured product drops any
        // earlier animation.
        sprite.start(animFrames, animDelays, RecipeCanvas.getClock());
        position.width = image.getWidth() / sizes[typeIndex];

        // Type 11 gets a box 2 px wider than its image slice.
        if (type == 11)
        {
            position.width += 2;
            position.x -= 2;
        }

        // isTargetable is false in this class, so the box takes the full image height; an override
        // returning true halves it.
        if (isTargetable())
        {
            position.height = image.getHeight() / 2;
        }
        else
        {
            position.height = image.getHeight();
        }

        // x is the centre: x 100 with width 20 puts the left edge at 90.
        setX(x - position.width / 2);
        setY(y);
        threshold = RecipeCanvas.randomInt(30);
        // Resetting the slide clock stops the first update from moving the product by all the time
        // since an earlier use.
        super.lastSlideTime = RecipeCanvas.getClock();
        // Clears both flags so a reconfigured product falls and is drawn as new.
        inactive = false;
        removed = false;
    }

    public void update()
    {
        if (inactive)
        {
            // Waits out the closing animation: 3 frames at 100 ms means removal 300 ms after
            // spawnTime.
            if (RecipeCanvas.getClock() - spawnTime > 100 * animationFrames[typeIndex].length)
            {
                setActive(false);
            }

            return;
        }
        else
        {
            // Pixels per second: a fall speed of 100 with factor 70 gives 70.
            int speed = EntityManager.getFallSpeed() * speedFactor / 100;
            long now = RecipeCanvas.getClock();
            int elapsed = (int)(now - super.lastSlideTime);

            // Moves only when more than 30 ms have passed: 70 px/s over 40 ms gives 2 px after
            // integer division. The slide clock resets only on a move, so shorter gaps add up
            // instead of each rounding to zero.
            if (elapsed > 30)
            {
                int fallDistance = speed * elapsed / 1000;
                distance += fallDistance;
                // y grows upward here, so falling lowers y, while distance keeps the total fallen.
                setY(position.y - fallDistance);
                super.lastSlideTime = now;
            }
        }
    }

    public void draw(GameCanvas graphics)
    {
        sprite.update(RecipeCanvas.getClock());
        sprite.setPosition(position.x, position.y);

        // Maps direction to the sprite's mirror flag and records facing; a direction of 0 leaves
        // both as they were.
        if (super.direction == -1)
        {
            sprite.direction = 1;
            super.facing = -1;
        }
        else if (super.direction == 1)
        {
            sprite.direction = 0;
            super.facing = 1;
        }

        sprite.draw(graphics);

        // In debug mode the hit box is outlined in colour 0 over the sprite.
        if (RecipeCanvas.debugMode != 0)
        {
            graphics.setColor(0);
            graphics.drawFrame(position.x, position.y, position.width, position.height);
            return;
        }
    }

    /**
     * Returns the source image, not the Animation held in sprite.
     */
    public Sprite getSprite()
    {
        return image;
    }

    public boolean isTargetable()
    {
        return false;
    }

    public boolean isReady()
    {
        // With a floor at 40 and a threshold of 10, the product counts as ready once y drops below
        // 30.
        return position.y < EntityManager.getFloorY() - threshold;
    }

    /**
     * true stops the fall, stamps spawnTime and plays the type's frames; false clears inactive and
     * flags the product as removed.
     */
    public void setActive(boolean flag)
    {
        inactive = flag;

        if (flag)
        {
            spawnTime = RecipeCanvas.getClock();
            visible = true;
            sprite.start(animationFrames[typeIndex], frameDelays, RecipeCanvas.getClock());
        }
        else
        {
            removed = true;
        }
    }

    public boolean isDead()
    {
        return false;
    }
}
