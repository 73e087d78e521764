/*
 * A fill meter entity paired with an icon of one object type. Construction loads the empty and
 * full indicator sprites and the icon, sizes the bounds from the empty sprite and places a
 * one-frame icon animation beside it. setValue caps the value at max, and draw stacks the icon
 * (unless small), the empty sprite, an optional garbage marker and the full sprite clipped to the
 * filled fraction. A selected gauge blinks when difficulty is above zero.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Gauge extends Entity
{
  public byte value;
  private int max;
  public int type;
  public boolean selected;
  public boolean small;
  public String[] indicatorNames;
  private Sprite iconSprite;
  private Sprite emptySprite;
  private Sprite fullSprite;
  private Animation animation;
  /**
   * One-entry sequence showing strip column 0, so the icon never changes.
   */
  private static final int[] frameIndices = { 0 };
  private static final int[] frameTimes = { 1000 };

  public Gauge(int type, int max, int x, int y, boolean small) {
    this.value = 0;
    // Placeholder; setup overwrites it with the constructor argument.
    this.max = 1;
    this.indicatorNames = new String[] { "indicator_empty", "indicator_full" };
    setup(x, y, type, max, small);
  }

  private void setup(int x, int y, int type, int max, boolean small) {
    this.small = small;
    this.type = type;
    this.max = max;
    this.emptySprite = RecipeCanvas.imageCache.getImage(this.indicatorNames[0]);
    this.fullSprite = RecipeCanvas.imageCache.getImage(this.indicatorNames[1]);
    // Preferred icon is the object's image name with "s" appended.
    this.iconSprite = RecipeCanvas.imageCache.getImage(GameObject.imageNames[this.type] + "s");

    int frameCount = 1;

    // No dedicated gauge icon: fall back to the object's own animation strip
    if (this.iconSprite == null) {
      // Fallback strip has GameObject.sizes[type] columns, so the animation divides its width by
      // that count.
      this.iconSprite = RecipeCanvas.imageCache.getImage(GameObject.imageNames[this.type]);
      frameCount = GameObject.sizes[type];
    }

    // Bounds take the empty indicator's scaled size.
    this.position = new Rect();
    this.position.width = this.emptySprite.getWidth();
    this.position.height = this.emptySprite.getHeight();
    this.position.x = x;
    this.position.y = y;

    this.animation = new Animation();
    this.animation.setSprite(this.iconSprite, frameCount, false);
    this.animation.start(frameIndices, frameTimes, RecipeCanvas.getClock());

    // Centres the icon on a point right of the meter's right edge and up from its far edge; type
    // 12 sits 20 units up instead of 16, type 5 sits 12 right instead of 11, and types 0, 8 and
    // all others share 11 and 16.
    if (this.type == 0)
      this.animation.setPosition(this.position.x + 11 + this.emptySprite.getWidth() - this.animation.getWidth() / 2, this.position.y + this.emptySprite.getHeight() - 16 - this.animation.getHeight() / 2);
    else {
      if (this.type == 12) {
        this.animation.setPosition(this.position.x + 11 + this.emptySprite.getWidth() - this.animation.getWidth() / 2, this.position.y + this.emptySprite.getHeight() - 20 - this.animation.getHeight() / 2);
        return;
      }if (this.type == 5) {
        this.animation.setPosition(this.position.x + 12 + this.emptySprite.getWidth() - this.animation.getWidth() / 2, this.position.y + this.emptySprite.getHeight() - 16 - this.animation.getHeight() / 2);
        return;
      }if (this.type == 8) {
        this.animation.setPosition(this.position.x + 11 + this.emptySprite.getWidth() - this.animation.getWidth() / 2, this.position.y + this.emptySprite.getHeight() - 16 - this.animation.getHeight() / 2);
        return;
      }
      this.animation.setPosition(this.position.x + 11 + this.emptySprite.getWidth() - this.animation.getWidth() / 2, this.position.y + this.emptySprite.getHeight() - 16 - this.animation.getHeight() / 2);
    }
  }

  public int getValue()
  {
    return this.value;
  }

  /**
   * Values above max are clamped; negative values pass through.
   */
  public void setValue(byte value) {
    if (value > this.max)
      this.value = (byte)this.max;
    else
      this.value = value;
  }

  /**
   * Integer percent truncated, e.g. value 3 of max 8 gives 37; max must not be zero.
   */
  public int getPercent()
  {
    return this.value * 100 / this.max;
  }

  public void draw(GameCanvas canvas)
  {
    // Skipping every other blink phase makes the selected gauge flash.
    if ((RecipeCanvas.difficulty > 0) && (this.selected) && (RecipeCanvas.isBlinkPhase())) {
      return;
    }

    if (!this.small) {
      this.animation.draw(canvas);
    }

    canvas.drawSpriteAt(this.emptySprite, this.position.x, this.position.y);

    if (this.small) {
      GameScreen.garbageSprite.setPosition(this.position.x + this.emptySprite.getWidth(), this.position.y + this.emptySprite.getHeight() / 2);
      GameScreen.garbageSprite.draw(canvas);
    }

    // Fill height scales the full sprite, e.g. height 40 at 37% gives 14 rows from position.y.
    int fill = this.fullSprite.getHeight() * getPercent() / 100;

    canvas.setClip(this.position.x, this.position.y, this.fullSprite.getWidth(), fill);
    canvas.drawSpriteAt(this.fullSprite, this.position.x, this.position.y);

    canvas.setClip(0, 0, 217, RecipeCanvas.screenHeight);
  }

  public void setSelected(boolean b)
  {
    this.selected = b;
  }

  /**
   * Sprites and position are not written, so load fills an already constructed gauge; the field
   * order must match load.
   */
  public void save(DataOutputStream out) throws IOException {
    out.writeByte(this.value);
    out.writeInt(this.max);
    out.writeInt(this.type);
    out.writeBoolean(this.selected);
    out.writeBoolean(this.small);
  }

  public void load(DataInputStream in) throws IOException {
    this.value = in.readByte();
    this.max = in.readInt();
    this.type = in.readInt();
    this.selected = in.readBoolean();
    this.small = in.readBoolean();
  }
}
