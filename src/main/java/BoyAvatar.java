/**
 * Shows one of four looping boy animations, chosen by an integer state from 0 to 3. The
 * constructor builds and starts all four animations up front, sizes the bounding box from the
 * first, places the avatar and selects state 0. setState then only swaps which prebuilt animation
 * is the current sprite and rewinds it to frame 0.
 */
public class BoyAvatar extends AnimatedSprite {

    private int state = -1;
    private Animation[] animations = new Animation[4];

    private int[] happyFrames = {0, 1, 2, 3, 4, 5};
    private int[] happyDelays = {300, 300, 300, 300, 300, 300};
    private int[] strainFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    private int[] strainDelays = {200, 200, 200, 200, 200, 200, 200, 200, 200, 200, 200};
    private int[] panicFrames = {0, 1, 2, 3, 4, 5, 6, 7, 8};
    private int[] panicDelays = {300, 300, 300, 300, 300, 300, 300, 300, 300};
    private int[] horrorFrames = {0, 1, 2, 3, 4, 5, 6};
    private int[] horrorDelays = {300, 300, 300, 300, 300, 300, 300};

    public BoyAvatar(int posX, int posY) {
        ((Entity) this).visible = true;
        for (int i = 0; i < 4; i++) {
            animations[i] = new Animation();
        }
        animations[0].setSprite(Sprite.loadSprite("boy_happy"), 6, false);
        animations[0].start(happyFrames, happyDelays, 0);
        animations[1].setSprite(Sprite.loadSprite("boy_strain"), 11, false);
        animations[1].start(strainFrames, strainDelays, 0);
        animations[2].setSprite(Sprite.loadSprite("boy_panic"), 9, false);
        animations[2].start(panicFrames, panicDelays, 0);
        animations[3].setSprite(Sprite.loadSprite("boy_horror"), 7, false);
        animations[3].start(horrorFrames, horrorDelays, 0);

        position = new Rect();
        // The box is sized from animation 0 alone, so switching states never changes it.
        position.width = animations[0].getWidth();
        position.height = animations[0].getHeight();

        setX(posX);
        setY(posY);

        // state starts at -1, so this first call is never skipped as a repeat.
        setState(0);
    }

    public void setState(int newState) {
        // Repeats of the current state and values outside 0..3 are ignored and leave the sprite
        // untouched; e.g. setState(4) does nothing.
        if (state != newState && newState <= 3 && newState >= 0) {
            state = newState;
            sprite = animations[newState];
            sprite.setFrame(0, RecipeCanvas.getClock());
        }
    }

    public int getState() {
        return state;
    }

    public void update() {
    }

}
