/*
 * Draws a gauge: an empty frame image, with the full frame image clipped to a height proportional
 * to value / maxValue, plus either a food icon animation or the shared garbage sprite beside it.
 * The constructor loads the images once and places the icon by kind. setValue and getPercent drive
 * the fill, setBlocked makes the gauge blink at nonzero difficulty, and save and load carry only
 * the numeric and flag fields.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProgressIndicator extends GameSprite {
    public byte value = 0;
    private int maxValue = 1;
    public int kind;
    public boolean blocked;
    public boolean showIcon;

    public String[] labels = {"indicator_empty", "indicator_full"};
    private GameImage icon;
    private GameImage emptyFrame;
    private GameImage fullFrame;
    private Animation anim;

    /**
     * Timing for the icon: frame 0 shown with a delay of 1000.
     */
    private static final int[] startValues = {0};
    private static final int[] endValues = {1000};

    public ProgressIndicator(int kind, int maxValue, int x, int y, boolean showIcon) {
        setup(x, y, kind, maxValue, showIcon);
    }

    private void setup(int x, int y, int kind, int maxValue, boolean showIcon) {
        this.showIcon = showIcon;
        this.kind = kind;
        this.maxValue = maxValue;
        emptyFrame = RecipeCanvas.resourceLoader.loadImage(labels[0]);
        fullFrame = RecipeCanvas.resourceLoader.loadImage(labels[1]);
        // Tries the food name with an appended s as a single-frame image first, falling back to
        // the plain name with that food's frame count.
        icon = RecipeCanvas.resourceLoader.loadImage(
                new StringBuffer().append(FoodItem.foodImageNames[this.kind]).append("s").toString());
        int frames = 1;
        if (icon == null) {
            icon = RecipeCanvas.resourceLoader.loadImage(FoodItem.foodImageNames[kind]);
            frames = FoodItem.foodFrameCounts[kind];
        }
        super.bounds = new Rect();
        super.bounds.width = emptyFrame.getWidth();
        super.bounds.height = emptyFrame.getHeight();
        super.bounds.x = x;
        super.bounds.y = y;
        anim = new Animation();
        anim.setImage(icon, frames, false);
        anim.setTiming(startValues, endValues, RecipeCanvas.getGameTime());
        // The icon is centred on x = bounds.x + offset + frame width, where offset is 13 for kind
        // 0, 14 for kind 5 and 11 otherwise. Its y centre is bounds.y + frame height minus 20 for
        // kind 12 and minus 16 otherwise.
        if (this.kind == 0) {
            anim.setPosition(super.bounds.x + 13 + emptyFrame.getWidth() - anim.getWidth() / 2,
                    super.bounds.y + emptyFrame.getHeight() - 16 - anim.getHeight() / 2);
            return;
        }
        if (this.kind == 12) {
            anim.setPosition(super.bounds.x + 11 + emptyFrame.getWidth() - anim.getWidth() / 2,
                    super.bounds.y + emptyFrame.getHeight() - 20 - anim.getHeight() / 2);
            return;
        }
        if (this.kind == 5) {
            anim.setPosition(super.bounds.x + 14 + emptyFrame.getWidth() - anim.getWidth() / 2,
                    super.bounds.y + emptyFrame.getHeight() - 16 - anim.getHeight() / 2);
            return;
        }
        if (this.kind == 8) {
            anim.setPosition(super.bounds.x + 11 + emptyFrame.getWidth() - anim.getWidth() / 2,
                    super.bounds.y + emptyFrame.getHeight() - 16 - anim.getHeight() / 2);
            return;
        }
        anim.setPosition(super.bounds.x + 11 + emptyFrame.getWidth() - anim.getWidth() / 2,
                super.bounds.y + emptyFrame.getHeight() - 16 - anim.getHeight() / 2);
    }

    public int getValue() {
        return value;
    }

    /**
     * Clamps only above maxValue; smaller values are stored as given.
     */
    public void setValue(byte value) {
        if (value > maxValue) {
            this.value = (byte) maxValue;
        } else {
            this.value = value;
        }
    }

    /**
     * Integer percent: value 3 of maxValue 4 gives 75.
     */
    public int getPercent() {
        return (value * 100) / maxValue;
    }

    public void draw(GameGraphics graphics) {
        // With difficulty above 0, a blocked gauge is hidden during blink-on phases.
        if (RecipeCanvas.difficulty > 0 && blocked && RecipeCanvas.isBlinkOn()) {
            return;
        }
        if (!showIcon) {
            anim.draw(graphics);
        }
        graphics.drawSprite(emptyFrame, super.bounds.x, super.bounds.y);
        if (showIcon) {
            CookingScreen.garbageSprite.setPosition(super.bounds.x + emptyFrame.getWidth(),
                    super.bounds.y + (emptyFrame.getHeight() / 2));
            CookingScreen.garbageSprite.draw(graphics);
        }
        // The clip starts at bounds.y, which counts up from the bottom, so the full image shows
        // from the bottom up: a frame 40 tall at 75% shows its lower 30 units.
        int fillHeight = (fullFrame.getHeight() * getPercent()) / 100;
        graphics.setClip2(super.bounds.x, super.bounds.y, fullFrame.getWidth(), fillHeight);
        graphics.drawSprite(fullFrame, super.bounds.x, super.bounds.y);
        // Restores the full-screen clip.
        graphics.setClip2(0, 0, 217, RecipeCanvas.screenHeight);
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /**
     * load reads these five fields in the same order. Images, bounds and the icon animation stay
     * as the constructor set them.
     */
    public void save(DataOutputStream stream) throws IOException {
        stream.writeByte(value);
        stream.writeInt(maxValue);
        stream.writeInt(kind);
        stream.writeBoolean(blocked);
        stream.writeBoolean(showIcon);
    }

    public void load(DataInputStream stream) throws IOException {
        value = stream.readByte();
        maxValue = stream.readInt();
        kind = stream.readInt();
        blocked = stream.readBoolean();
        showIcon = stream.readBoolean();
    }
}
