/*
 * A key-driven entity with four animations: the inherited main sprite and three extras for steam,
 * an explosion and a paddle sequence. Each update runs the Entity tick, resolves timed state
 * changes, lets the first overlapping entity in the canvas list push or be pushed, and consumes
 * overlapping game objects, recycling them, setting the cursor and sound and entering a rushing or
 * charging state. bounds is a small hit box kept beside the body by setX and setY. save and load
 * stream inherited state, the extra flags and timers, the hit box and all three animations.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Lady extends Entity
{
  /**
   * Sequences index columns of the 14-column main strip; the final long delays in ladyDelays and
   * hitDelays hold the last pose.
   */
  private int[] stepFrames = { 8, 9, 10 };
  private int[] stepDelays = { 100, 100, 100 };
  private int[] ladyFrames = { 0, 1, 2, 3, 4, 5 };
  private int[] ladyDelays = { 200, 200, 200, 200, 200, 20000 };
  /**
   * Idle sequence at 8 ms per frame; it is always restarted at entry 1.
   */
  private int[] idleFrames = { 7, 0, 1, 2, 3, 4, 5, 6 };
  private int[] idleDelays = { 8, 8, 8, 8, 8, 8, 8, 8 };
  private int[] hitFrames = { 11, 12 };
  private int[] hitDelays = { 100, 10000 };
  private int[] dieFrames = { 13 };
  private int[] dieDelays = { 10000 };
  /**
   * Fall reuses dieDelays, holding column 11.
   */
  private int[] fallFrames = { 11 };
  private int phase;
  private boolean squatted;
  private long squatStartTime;
  public boolean blocked;
  /**
   * 15 by 10 hit box placed in front of the body by updateBounds.
   */
  private Rect bounds;
  /**
   * Judges each consumed object; only its position is saved.
   */
  private ChainValidator hitTester;
  public Animation steamAnim = new Animation();
  private int[] steamFrames = { 0, 1, 2, 3 };
  private int[] steamDelays = { 300, 300, 300, 300 };

  private Animation paddleAnim = new Animation();

  public Lady(ImageCache imageCache, ChainValidator hitTester) {
    super(imageCache);
    // Main and paddle strips are half-height with mirrored rows; steam has 4 columns and the
    // inherited animation gets the 8-column explosion.
    loadSprite(RecipeCanvas.imageCache, "lady_with_rotation", 14, true);
    loadSpriteInto(this.steamAnim, imageCache, "steam", 4, false);
    loadSpriteInto(this.animation, imageCache, "explosion", 8, false);
    loadSpriteInto(this.paddleAnim, imageCache, "lady_padaet_with_rotation", 6, true);
    this.steamAnim.start(this.steamFrames, this.steamDelays, RecipeCanvas.getClock());
    this.bounds = new Rect(0, 0, 15, 10);
    // Starts unpaused, which also sets the canvas player mode to 0.
    setRushing(false, 0);
    this.hitTester = hitTester;
    setX(108);
    this.slideDistance = 60;
    updateBounds();
    // Overrides updateBounds' x so the box ends flush with the body's right edge.
    this.bounds.x = (this.position.x + this.position.width - this.bounds.width);
  }

  public void draw(GameCanvas canvas) {
    int offset = 0;

    // Shadow shifts further left when heading right.
    if (this.heading == 1) offset = -12; else
      offset = -2;
    canvas.drawSpriteAt(GameScreen.shadowImage, this.position.x + offset, GameScreen.instance.getProgress() - 10);

    // Exactly one body pose is drawn: the paddle sequence while paused, the main sprite while
    // sliding, otherwise the Entity's own drawing; each of the first two also updates facing.
    if (this.paused) {
      int x = this.position.x;
      int y = this.position.y;
      this.paddleAnim.update(RecipeCanvas.getClock());
      // Strip is anchored half a body width left of the body's x.
      this.paddleAnim.setPosition(x - this.position.width / 2, y);

      // Paddle mirroring follows heading, while the slide branch below follows direction.
      if (this.heading == -1) {
        this.paddleAnim.direction = 1;
        this.facing = -1;
      } else if (this.heading == 1) {
        this.paddleAnim.direction = 0;
        this.facing = 1;
      }

      this.paddleAnim.draw(canvas);

      if (RecipeCanvas.debugMode != 0) {
        canvas.setColor(0);
        canvas.drawFrame(x, y, this.position.width, this.position.height);
      }
    } else if (this.slideDirection != 0) {
      int x = this.position.x;
      int y = this.position.y;
      this.sprite.update(RecipeCanvas.getClock());
      this.sprite.setPosition(x - this.position.width / 2, y);

      if (this.direction == -1) {
        this.sprite.direction = 1;
        this.facing = -1;
      } else if (this.direction == 1) {
        this.sprite.direction = 0;
        this.facing = 1;
      }

      this.sprite.draw(canvas);

      if (RecipeCanvas.debugMode != 0) {
        canvas.setColor(0);
        canvas.drawFrame(x, y, this.position.width, this.position.height);
      }
    } else {
      super.draw(canvas);
    }

    // Steam shows while hurt, centred horizontally on the hit box.
    if ((this.hurt) && (!this.paused)) {
      int offsetX = this.bounds.x + (this.heading == 1 ? 35 : 0);
      int offsetY = this.bounds.y + this.bounds.height + 15;
      this.steamAnim.update(RecipeCanvas.getClock());
      this.steamAnim.setPosition(this.bounds.x + this.bounds.width / 2 - this.steamAnim.getWidth() / 2, offsetY);
      this.steamAnim.draw(canvas);
    }

    // Explosion shows while locked unless paused or blocked.
    if ((this.locked) && (!this.paused) && (!this.blocked)) {
      int offsetX = this.bounds.x + (this.heading == 1 ? 35 : 0);
      int offsetY = this.bounds.y + this.bounds.height;
      this.animation.update(RecipeCanvas.getClock());
      this.animation.setPosition(this.bounds.x + this.bounds.width / 2 - this.animation.getWidth() / 2, offsetY);
      this.animation.draw(canvas);
    }

    if (RecipeCanvas.debugMode != 0) {
      canvas.setColor(0);
      canvas.drawFrame(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }
  }

  public void update() {
    Character ally = null;

    super.update();

    // Speed doubles while sliding.
    if (this.slideDirection != 0)
      this.speed = 200;
    else {
      this.speed = 100;
    }

    // Once the hit sequence reaches its second entry with phase 0, slide speed jumps to 300 and
    // the slide timer restarts on every such tick.
    if ((this.slideDirection == 1) && (this.sprite.frame == 1) && (this.phase == 0)) {
      this.slideSpeed = 300;
      this.lastSlideTime = RecipeCanvas.getClock();
    }

    // Squat ends 100 ms after setSlideDirection(0) and returns to idle at entry 1.
    if ((this.squatted) && (RecipeCanvas.getClock() - this.squatStartTime > 100L)) {
      System.out.print(new StringBuffer().append("squated").append(this.squatted).toString());
      this.sprite.start(this.idleFrames, this.idleDelays, this.elapsed);
      this.sprite.frame = 1;
      this.squatted = false;
    }

    // Charging ends once more than jumpHeight ms have passed since setCharging(true) stamped
    // pausedAt.
    if ((this.falling) && (RecipeCanvas.getClock() - this.pausedAt > this.jumpHeight)) {
      setCharging(false);
    }

    // Staying paused longer than stunTime since setRushing(true) restarts the board.
    if ((this.paused) && (RecipeCanvas.getClock() - this.resetTime > this.stunTime)) {
      RecipeCanvas.board.restart(true, true);
    }

    // Only the first overlapping entity is examined.
    Vector nearby = findOverlapping(RecipeCanvas.entityList, this.bounds);

    if (!nearby.isEmpty()) {
      Entity nearest = (Entity)nearby.elementAt(0);

      if ((nearest instanceof Character)) {
        Character character = (Character)nearest;

        // An idle, unfrozen character with no energy has an even chance each tick of turning,
        // unless this entity is paused or sliding.
        if ((!character.frozen) && (!this.paused) && (character.energy <= 0)
          && (RecipeCanvas.randomInt(10000) % 2 != 0)
          && (this.slideDirection == 0)) {
          character.setTurning(true);
        }

        // Moving against the character stops it if inactive; if active, pressed over 300 ms and
        // with energy, it loses 100 energy per tick.
        if ((this.direction != 0) && (this.direction != character.direction)) {
          if (!character.active) {
            character.onStop(true);
          }

          if ((character.active) && (RecipeCanvas.getClock() - character.pressStart > 300L) && (character.energy > 0))
          {
            character.energy -= 100;
          }
        }
        else {
          // Standing still with heading matching the character's direction steps this entity 15
          // units the character's way, as does having no heading at all.
          character.onStop(false);

          if ((this.direction == 0) && (this.heading == character.direction)) {
            setX(this.position.x + 15 * character.direction);

            if (character.position.x + character.position.width > this.position.x);
          }
          else if (this.heading == 0) {
            setX(this.position.x + 15 * character.direction);
          }
        }
      }
    }
    else {
      // With nothing overlapping, entityList must be non-empty with a Character first, or this
      // cast fails.
      ally = (Character)RecipeCanvas.entityList.elementAt(0);

      if (ally.active) {
        ally.onStop(false);
      }
    }
    Vector nearbyObjects = findOverlapping(EntityManager.entities, this.bounds);
    GameObject object;
    boolean validHit;
    // Objects are only consumed while not paused, locked or game-paused.
    if ((nearbyObjects.size() > 0) && (!this.paused) && (!this.locked) && (!GameScreen.paused)) {
      for (int index = 0; index < nearbyObjects.size(); index++) {
        Entity entity = (Entity)nearbyObjects.elementAt(index);

        if ((entity instanceof GameObject)) {
          object = (GameObject)entity;

          // A ready Enemy ends the whole update, leaving later overlapping objects for a later
          // tick.
          if (((object instanceof Enemy)) &&
            (((Enemy)object).isReady())) {
            return;
          }

          // Validity is judged before the object is recycled.
          validHit = this.hitTester.validateEntity(object);
          EntityManager.recycle(object);

          if (object.typeIndex == 14)
            GameScreen.cursor.setState(3);
          else {
            // Cursor state is bin fullness in quarters, e.g. 60% gives 2; type 14 forces 3.
            GameScreen.cursor.setState(GameScreen.instance.trashBin.getPercent() / 25);
          }

          // Type 15 starts rushing and keeps the current heading because the direction passed is
          // 0.
          if ((object.typeIndex == 15)) {
            setRushing(true, 0);
            RecipeCanvas.playSound(RecipeCanvas.soundFiles[0], 2);
          } else if ((GameObject.flags[object.typeIndex] & 0x1) > 0) {
            setCharging(true);
            if (GameScreen.instance.trashBin.getPercent() > 75)
              RecipeCanvas.playSound(RecipeCanvas.soundFiles[3], 2);
            else {
              RecipeCanvas.playSound(RecipeCanvas.soundFiles[7], 2);
            }
          }
          else if (validHit) {
            setCharging(true);
            if (RecipeCanvas.randomInt(3) == 0)
              RecipeCanvas.playSound(RecipeCanvas.soundFiles[4], 2);
          }
          else {
            setCharging(true);
          }
        }
      }
    }
  }

  /**
   * Ignored while paused, locked, stuck or game-paused; gameAction 49 and 51 both set a direction
   * and also start a slide.
   */
  public void onKeyPressed(int keyCode, int gameAction) {
    long time = RecipeCanvas.getClock();

    if ((this.paused) || (this.locked) || (this.stuck) || (GameScreen.paused))
    {
      return;
    }

    if ((keyCode == 2) || (gameAction == 49)) {
      this.lastMoveTime = time;
      setDirection(-1);
    }

    if ((keyCode == 5) || (gameAction == 51)) {
      this.lastMoveTime = time;
      setDirection(1);
    }

    if ((keyCode == 1) || (gameAction == 49) || (gameAction == 51)) {
      this.lastSlideTime = time;
      // A slide already in progress is not restarted, but its timer is refreshed.
      if (this.slideDirection == 0) {
        setSlideDirection(1);
        this.distance = 0;
      }
    }
  }

  /**
   * Release clears direction only if still moving that way, so releasing left while moving right
   * keeps moving right.
   */
  public void onKeyReleased(int keyCode, int gameAction) {
    if (((keyCode == 2) || (gameAction == 49)) &&
      (this.direction == -1)) {
      setDirection(0);
    }

    if (((keyCode == 5) || (gameAction == 51)) &&
      (this.direction == 1))
      setDirection(0);
  }

  public void setX(int position)
  {
    super.setX(position);
    updateBounds();
  }

  /**
   * Facing right, x 100 and width 30 gives box x 125; facing left gives 95; facing 0 leaves x
   * unchanged. The box sits at half the body's height.
   */
  private void updateBounds() {
    if (this.facing == -1) {
      this.bounds.x = (this.position.x - this.bounds.width + 10);
    } else if (this.facing == 1) {
      this.bounds.x = (this.position.x + this.position.width - 5);
    }
    this.bounds.y = (this.position.y + this.position.height / 2);
  }

  /**
   * Parameter is the new y, passed straight to the Entity setter.
   */
  public void setY(int direction)
  {
    super.setY(direction);
    updateBounds();
  }

  /**
   * Rushing is the paused flag: it starts the paddle sequence, stamps resetTime for the restart
   * timeout and switches the canvas player mode; direction 0 keeps the current heading.
   */
  public void setRushing(boolean enabled, int direction) {
    this.paused = enabled;

    if (enabled) {
      if (direction != 0)
        this.heading = direction;
      this.paddleAnim.start(this.ladyFrames, this.ladyDelays, RecipeCanvas.getClock());
      this.resetTime = RecipeCanvas.getClock();
      RecipeCanvas.setPlayerMode(1);
    }
    else {
      RecipeCanvas.setPlayerMode(0);
    }
  }

  /**
   * Slide direction 1 plays the hit sequence and zeroes speed until update raises it; argument -1
   * holds the die pose, and 0 holds the fall pose and starts the squat timer.
   */
  public void setSlideDirection(int phase) {
    super.setSlideDirection(phase);

    if (this.slideDirection == 1) {
      this.phase = 0;
      this.slideSpeed = 0;
      this.sprite.start(this.hitFrames, this.hitDelays, RecipeCanvas.getClock());
    } else if (phase == -1) {
      this.sprite.start(this.dieFrames, this.dieDelays, RecipeCanvas.getClock());
    } else if (phase == 0) {
      this.sprite.start(this.fallFrames, this.dieDelays, RecipeCanvas.getClock());
      this.squatStartTime = RecipeCanvas.getClock();
      this.squatted = true;
    }
  }

  /**
   * Same reset that update applies when the squat times out.
   */
  public void resetSquat() {
    this.sprite.start(this.idleFrames, this.idleDelays, this.elapsed);
    this.sprite.frame = 1;
    this.squatted = false;
  }

  /**
   * Hurt shows steam; hideTime stamps when it began.
   */
  public void setCrouching(boolean enabled)
  {
    this.hurt = enabled;

    if (this.hurt)
      this.hideTime = RecipeCanvas.getClock();
  }

  /**
   * Charging is the falling flag: it plays the step sequence and stamps pausedAt for the timeout
   * in update.
   */
  private void setCharging(boolean enabled)
  {
    this.falling = enabled;

    if (enabled) {
      this.sprite.start(this.stepFrames, this.stepDelays, RecipeCanvas.getClock());
      this.pausedAt = RecipeCanvas.getClock();
    } else {
      this.sprite.start(this.idleFrames, this.idleDelays, this.elapsed);
    }
  }

  /**
   * Superclass state first and animations last; load must read fields in this exact order.
   */
  public void save(DataOutputStream out) throws IOException {
    super.save(out);
    out.writeBoolean(this.hit);
    out.writeLong(this.pausedAt);
    out.writeLong(this.resetTime);
    out.writeLong(this.hideTime);
    out.writeLong(this.startTime);
    out.writeBoolean(this.stuck);
    out.writeBoolean(this.falling);
    out.writeBoolean(this.paused);
    out.writeBoolean(this.hurt);
    out.writeBoolean(this.locked);
    out.writeBoolean(this.squatted);
    out.writeLong(this.squatStartTime);
    out.writeBoolean(this.blocked);
    this.bounds.write(out);
    out.writeInt(this.hitTester.position);
    this.steamAnim.save(out);
    this.paddleAnim.save(out);
    this.animation.save(out);
  }

  public void load(DataInputStream in) throws IOException {
    super.load(in);
    this.hit = in.readBoolean();
    this.pausedAt = in.readLong();
    this.resetTime = in.readLong();
    this.hideTime = in.readLong();
    this.startTime = in.readLong();
    this.stuck = in.readBoolean();
    this.falling = in.readBoolean();
    this.paused = in.readBoolean();
    this.hurt = in.readBoolean();
    this.locked = in.readBoolean();
    this.squatted = in.readBoolean();
    this.squatStartTime = in.readLong();
    this.blocked = in.readBoolean();
    this.bounds.read(in);
    this.hitTester.position = in.readInt();
    this.steamAnim.load(in);
    this.paddleAnim.load(in);
    this.animation.load(in);
  }
}
