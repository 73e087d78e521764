/*
 * Plays a horizontal sprite strip as a timed sequence of frames and draws only the current frame
 * through a clip window. setSprite must run first: it fixes the frame size and count and fills a
 * default sequence. start or setFrame then restart the timer, update advances the frame index
 * against a caller-supplied clock, and draw offsets the whole strip so the chosen column lands
 * inside the clip. save and load stream the sequence, timing and direction, but not the sprite.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Animation
{
  /**
   * Strip columns played in order; delays must be at least as long, because update reads
   * delays[frame] for every index frames allows.
   */
  public int[] frames;
  public int[] delays;
  public long frameStartTime;
  private int frameWidth;
  private int frameHeight;
  private Sprite sprite;
  /**
   * Index into frames, not a strip column.
   */
  public int frame;
  private int drawX;
  private int drawY;
  public int direction;
  public int frameCount;
  private boolean halfHeight;
  public boolean loop = true;

  public boolean ended = false;

  /**
   * Default sequence plays every column once at 50 ms each, e.g. frameCount 4 gives frames
   * {0,1,2,3}.
   */
  private void initFrames() {
    this.frames = new int[this.frameCount];
    this.delays = new int[this.frameCount];

    for (int i = 0; i < this.frameCount; i++) {
      this.frames[i] = i;
      this.delays[i] = 50;
    }

    this.frameStartTime = 0L;
  }

  public void setPosition(int x, int y) {
    this.drawX = GameCanvas.scaleX(x);
    // Stored y counts down from the bottom of the buffer, so a larger y draws higher.
    this.drawY = (RecipeCanvas.bufferHeight - GameCanvas.scaleY(y));
  }

  public void draw(GameCanvas canvas) {
    int frameNumber = this.frames[this.frame];

    int x = 0;
    // Shifts the strip left so column frameNumber sits at drawX, e.g. image width 120, frameCount
    // 4, frame 2 gives drawX - 60.
    x = this.drawX - frameNumber * this.sprite.getImage().getWidth() / this.frameCount;
    int y = 0;
    // With anchor 36 (bottom-left) and y one frame below drawY, the upper half of a half-height
    // strip falls inside the clip.
    y = this.drawY + this.frameHeight;
    // Mirrored frames are stored in reverse order in the lower half of the strip
    if (this.direction == 1) {
      y = this.drawY;
      x = this.drawX - (this.frameCount - 1 - frameNumber) * this.sprite.getImage().getWidth() / this.frameCount;
    }
    // Without halfHeight the whole image is one row, so direction 1 only reverses the column
    // order.
    if (!this.halfHeight) {
      y = this.drawY;
    }
    // Clip is one frame box ending at drawY, hiding every other column and row.
    canvas.getGraphics().setClip(this.drawX, this.drawY - this.frameHeight, this.frameWidth, this.frameHeight);
    canvas.getGraphics().drawImage(this.sprite.getImage(), x, y, 36);

    // Restores the full clip for later drawing.
    canvas.setClip(0, 0, 217, RecipeCanvas.screenHeight);
  }

  /**
   * The arrays are kept by reference, so callers passing shared static arrays must not modify
   * them.
   */
  public void start(int[] frames, int[] delays, long time) {
    this.frames = frames;
    this.delays = delays;
    this.frameStartTime = time;
    this.frame = 0;
  }

  public void update(long time) {
    // Advances at most one frame per call, and the timer restarts at time, not at the missed
    // boundary.
    if (time - this.frameStartTime > this.delays[this.frame]) {
      this.frame += 1;
      this.frameStartTime = time;
    }

    // A non-looping sequence holds its last entry; ended is not set here.
    if (this.frame >= this.frames.length) {
      if (this.loop)
        this.frame = 0;
      else
        this.frame = (this.frames.length - 1);
    }
  }

  public int getHeight()
  {
    if (this.halfHeight) {
      return this.sprite.getHeight() / 2;
    }
    return this.sprite.getHeight();
  }

  public int getWidth()
  {
    return this.sprite.getWidth() / this.frameCount;
  }

  public void setSprite(Sprite sprite, int frameCount, boolean halfHeight)
  {
    this.halfHeight = halfHeight;
    this.frameWidth = (sprite.getImage().getWidth() / frameCount);

    if (halfHeight)
      this.frameHeight = (sprite.getImage().getHeight() / 2);
    else {
      this.frameHeight = sprite.getImage().getHeight();
    }

    this.sprite = sprite;
    this.frameCount = frameCount;
    initFrames();
  }

  public void setFrame(int frameNumber, long time) {
    this.frame = frameNumber;
    this.frameStartTime = time;
  }

  /**
   * Counts are single bytes, so lists longer than 127 entries read back as negative sizes.
   */
  public void save(DataOutputStream out) throws IOException {
    out.writeByte(this.frames.length);

    for (int i = 0; i < this.frames.length; i++) {
      out.writeInt(this.frames[i]);
    }

    out.writeByte(this.delays.length);

    for (int i = 0; i < this.delays.length; i++) {
      out.writeInt(this.delays[i]);
    }

    out.writeLong(this.frameStartTime);
    out.writeInt(this.frame);
    out.writeInt(this.direction);
  }

  /**
   * Fields must be read in the exact order save writes them.
   */
  public void load(DataInputStream in) throws IOException {
    byte frameCount = in.readByte();
    this.frames = new int[frameCount];

    for (int i = 0; i < frameCount; i++) {
      this.frames[i] = in.readInt();
    }

    byte delayCount = in.readByte();
    this.delays = new int[delayCount];

    for (int i = 0; i < delayCount; i++) {
      this.delays[i] = in.readInt();
    }

    this.frameStartTime = in.readLong();
    this.frame = in.readInt();
    this.direction = in.readInt();
  }
}
