/**
 * Shows one of four single-frame face images chosen by an index from 0 to 3, with the widget sized
 * to the first image and placed at the given point. setMood swaps which Animation is the body
 * animation and restarts it, while update does nothing.
 */
public class BoyMood extends BaseWidget {
    private int moodIndex = -1;
    private Animation[] moods = new Animation[4];

    private int[] happyFrames = {0};
    private int[] happyDelays = {300};
    private int[] panicFrames = {0};
    private int[] panicDelays = {300};
    private int[] strainFrames = {0};
    private int[] strainDelays = {300};
    private int[] horrorFrames = {0};
    private int[] horrorDelays = {300};

    public BoyMood(int x, int y) {
        super.animating = true;
        for (int i = 0; i < 4; i++) {
            moods[i] = new Animation();
        }

        // Index 1 loads the strain image and index 2 the panic image.
        moods[0].setImage(GameImage.load("boy_happy"), 1, false);
        moods[0].setTiming(happyFrames, happyDelays, 0);

        moods[1].setImage(GameImage.load("boy_strain"), 1, false);
        moods[1].setTiming(strainFrames, strainDelays, 0);

        moods[2].setImage(GameImage.load("boy_panic"), 1, false);
        moods[2].setTiming(panicFrames, panicDelays, 0);

        moods[3].setImage(GameImage.load("boy_horror"), 1, false);
        moods[3].setTiming(horrorFrames, horrorDelays, 0);

        super.bounds = new Rect();
        super.bounds.width = moods[0].getWidth();
        super.bounds.height = moods[0].getHeight();
        setX(x);
        setY(y);
        setMood(0);
    }

    /**
     * Ignores the current mood and anything outside 0..3. Otherwise it points bodyAnimation at the
     * stored Animation and restarts it from frame 0 at the current game time.
     */
    public void setMood(int mood) {
        if (moodIndex == mood || mood > 3 || mood < 0) {
            return;
        }
        moodIndex = mood;
        super.bodyAnimation = moods[mood];
        bodyAnimation.start(0, RecipeCanvas.getGameTime());
    }

    public int getMood() {
        return moodIndex;
    }

    public void update() {
    }
}
