/**
 * Follows its parent's falling until its y reaches a threshold, then turns and walks sideways at a
 * fixed speed until it leaves the screen and is marked dead for reuse. Food type 16 uses its own
 * frames, threshold and speed throughout.
 */
public class Monster extends FoodItem {

    public boolean started;
    public static final int[] fallFrames = {4, 5};
    public static final int[] fallDelays = {100, 100};
    public static final int[] walkFrames = {0, 1, 2, 3};
    public static final int[] walkDelays = {100, 100, 100, 100};
    public static final int[] dieFrames = {0, 1};
    public static final int[] dieDelays = {15, 15};
    public static final int[] attackFrames = {2, 3};
    public static final int[] attackDelays = {100, 100};
    public boolean dead;

    public Monster(int type, int startX, int startY) {
        super(type, startX, startY);
    }

    public void initFood(int foodType, int startX, int startY) {
        super.initFood(foodType, startX, startY);
        this.defaultFrames = fallFrames;
        this.defaultDurations = fallDelays;
        this.hit = true;
        this.dead = false;
        this.started = false;
        if (foodType == 16) {
            this.bodyAnimation.reset(attackFrames, attackDelays, RecipeCanvas.getGameTime());
            // Type 16 starts walking sooner, once y drops to 15 rather than 3.
            this.wobble = 15;
            return;
        }
        this.bodyAnimation.reset(this.defaultFrames, this.defaultDurations, RecipeCanvas.getGameTime());
        this.wobble = 3;
    }

    public void update() {
        if (this.bounds.y <= this.wobble && !this.started) {
            this.started = true;
            // Turns toward the nearer screen side: a monster right of 108 walks left.
            this.direction = this.bounds.x > 108 ? -1 : 1;
            if (this.foodIndex == 16) {
                this.speed = 100;
                this.bodyAnimation.reset(dieFrames, dieDelays, RecipeCanvas.getGameTime());
            } else {
                this.speed = 60;
                this.bodyAnimation.reset(walkFrames, walkDelays, RecipeCanvas.getGameTime());
            }
            this.lastMoveTime = RecipeCanvas.getGameTime();
            this.hit = false;
        }
        if (this.started) {
            long now = RecipeCanvas.getGameTime();
            int delta = (int) (now - this.lastMoveTime);
            if (delta > 30) {
                // Speed is in units per second. At speed 60 a 50 ms gap moves 3; the 30 ms gate
                // keeps steps from rounding to zero.
                int translate = (this.speed * delta) / 1000;
                this.distanceTravelled += translate;
                if (this.direction == -1) {
                    setX(this.bounds.x - translate);
                } else if (this.direction == 1) {
                    setX(this.bounds.x + translate);
                }
                this.lastMoveTime = now;
                // Dead once fully past either side, so updateAll can recycle it.
                if (this.bounds.x > CookingScreen.instance.getRightEdge() || this.bounds.x + this.bounds.width < 0) {
                    this.dead = true;
                    return;
                }
                return;
            }
            return;
        }
        // Only reached before the monster starts; after that the parent's update no longer runs.
        super.update();
    }

    public boolean isDead() {
        return this.dead;
    }

    public void draw(GameGraphics g) {
        super.draw(g);
    }

    public boolean isFlying() {
        return true;
    }
}
