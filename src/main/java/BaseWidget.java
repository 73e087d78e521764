/**
 * Runs an eight-frame, non-looping walk animation for a fixed span when started, then falls back
 * to a single idle frame; update reverts it about 1100 ms after the walk begins.
 */
public class BaseWidget extends GameSprite {

    private int[] walkFrames = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    private int[] walkDelays = new int[]{80, 80, 80, 100, 300, 100, 100, 100};
    private int[] idleFrames = new int[]{0};
    private int[] idleDelays = new int[]{200};
    private long walkStart = 0;
    private long idleStart = 0;

    public void init(GameImage image, int y, int direction) {
        // Eight frames on a sheet that is not centered; the second argument goes to setX and the
        // third to setY.
        setAnimation(image, 8, false);
        setX(y);
        setY(direction);
        setWalking(false);
        this.bodyAnimation.looping = false;
    }

    public void setWalking(boolean b) {
        this.stopped = b;
        if (b) {
            // The walk delays add up to 940 ms, so the sequence ends before the 1100 ms cutoff in
            // update.
            this.bodyAnimation.reset(this.walkFrames, this.walkDelays, RecipeCanvas.getGameTime());
            this.walkStart = RecipeCanvas.getGameTime();
        } else {
            this.bodyAnimation.reset(this.idleFrames, this.idleDelays, RecipeCanvas.getGameTime());
            this.idleStart = RecipeCanvas.getGameTime();
        }
    }

    public void update() {
        super.update();
        if (RecipeCanvas.getGameTime() - this.walkStart > 1100) {
            // Once past the cutoff this runs on every update, restarting the one-frame idle
            // sequence each time.
            setWalking(false);
        }
    }

    public void draw(GameGraphics g) {
        super.draw(g);
    }
}
