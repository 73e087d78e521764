import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Player character. It moves and squats on key input, pushes or scares nearby characters, and
 * collects objects that fall into its bounds box.
 */
public class Lady extends Entity
{
  private int[] stepFrames = { 8, 9, 10 };
  private int[] stepDelays = { 100, 100, 100 };
  private int[] ladyFrames = { 0, 1, 2, 3, 4, 5 };
  /**
   * The long last delay holds the final rushing frame.
   */
  private int[] ladyDelays = { 200, 200, 200, 200, 200, 20000 };
  private int[] idleFrames = { 7, 0, 1, 2, 3, 4, 5, 6 };
  private int[] idleDelays = { 8, 8, 8, 8, 8, 8, 8, 8 };
  private int[] hitFrames = { 11, 12 };
  private int[] hitDelays = { 100, 10000 };
  private int[] dieFrames = { 13 };
  private int[] dieDelays = { 10000 };
  private int[] fallFrames = { 11 };
  private int phase;
  private boolean squatted;
  private long squatStartTime;
  public boolean blocked;
  private Rect bounds;
  private ChainValidator hitTester;
  public Animation steamAnim = new Animation();
  private int[] steamFrames = { 0, 1, 2, 3 };
  private int[] steamDelays = { 300, 300, 300, 300 };

  private Animation paddleAnim = new Animation();

  public Lady(ImageCache imageCache, ChainValidator hitTester) {
    super(imageCache);
    initAnimation(Game.spriteLoader, "lady_with_rotation", 14, true);
    loadAnimation(this.steamAnim, imageCache, "steam", 4, false);
    loadAnimation(this.explosion, imageCache, "explosion", 8, false);
    loadAnimation(this.paddleAnim, imageCache, "lady_padaet_with_rotation", 6, true);
    this.steamAnim.start(this.steamFrames, this.steamDelays, Game.getClock());
    // A 15 by 10 collection box that updateBounds moves in front of the facing side.
    this.bounds = new Rect(0, 0, 15, 10);
    setRushing(false, 0);
    this.hitTester = hitTester;
    // setPosition also runs updateBounds, so the area must already exist here.
    setPosition(108);
    this.cooldown = 60;
    updateBounds();
    // This overrides updateBounds so the box starts flush with the right edge.
    this.bounds.x = (this.area.x + this.area.width - this.bounds.width);
  }

  public void draw(GameCanvas canvas) {
    int offset = 0;

    if (this.rushDir == 1) offset = -12; else
      offset = -2;
    canvas.drawImage(GameScreen.shadowImage, this.area.x + offset, GameScreen.instance.getProgress() - 10);

    if (this.rushing) {
      int x = this.area.x;
      int y = this.area.y;
      this.paddleAnim.update(Game.getClock());
      this.paddleAnim.setPosition(x - this.area.width / 2, y);

      // Direction 1 draws the mirrored half of the strip. A rushDir of 0 keeps the previous
      // facing.
      if (this.rushDir == -1) {
        this.paddleAnim.direction = 1;
        this.facing = -1;
      } else if (this.rushDir == 1) {
        this.paddleAnim.direction = 0;
        this.facing = 1;
      }

      this.paddleAnim.draw(canvas);

      if (Game.debugOverlay != 0) {
        canvas.setColor(0);
        canvas.drawRect(x, y, this.area.width, this.area.height);
      }
    } else if (this.state != 0) {
      int x = this.area.x;
      int y = this.area.y;
      this.squatAnim.update(Game.getClock());
      this.squatAnim.setPosition(x - this.area.width / 2, y);

      if (this.moveDir == -1) {
        this.squatAnim.direction = 1;
        this.facing = -1;
      } else if (this.moveDir == 1) {
        this.squatAnim.direction = 0;
        this.facing = 1;
      }

      this.squatAnim.draw(canvas);

      if (Game.debugOverlay != 0) {
        canvas.setColor(0);
        canvas.drawRect(x, y, this.area.width, this.area.height);
      }
    } else {
      super.draw(canvas);
    }

    if ((this.crouching) && (!this.rushing)) {
      int offsetX = this.bounds.x + (this.rushDir == 1 ? 35 : 0);
      int offsetY = this.bounds.y + this.bounds.height + 15;
      this.steamAnim.update(Game.getClock());
      this.steamAnim.setPosition(this.bounds.x + this.bounds.width / 2 - this.steamAnim.getWidth2() / 2, offsetY);
      this.steamAnim.draw(canvas);
    }

    if ((this.dying) && (!this.rushing) && (!this.blocked)) {
      int offsetX = this.bounds.x + (this.rushDir == 1 ? 35 : 0);
      int offsetY = this.bounds.y + this.bounds.height;
      this.explosion.update(Game.getClock());
      this.explosion.setPosition(this.bounds.x + this.bounds.width / 2 - this.explosion.getWidth2() / 2, offsetY);
      this.explosion.draw(canvas);
    }

    if (Game.debugOverlay != 0) {
      canvas.setColor(0);
      canvas.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
    }
  }

  public void update() {
    Character ally = null;

    super.update();

    if (this.state != 0)
      this.speed = 200;
    else {
      this.speed = 100;
    }

    // This holds on every update while the hit animation sits on frame 1, so waitTimer and
    // lastMove keep being reset.
    if ((this.state == 1) && (this.squatAnim.frame == 1) && (this.phase == 0)) {
      this.waitTimer = 300;
      this.lastMove = Game.getClock();
    }

    // About 100 ms after setPhase(0), the squat returns to the idle sequence at frame 1.
    if ((this.squatted) && (Game.getClock() - this.squatStartTime > 100L)) {
      System.out.print(new StringBuffer().append("squated").append(this.squatted).toString());
      this.squatAnim.start(this.idleFrames, this.idleDelays, this.idleStart);
      this.squatAnim.frame = 1;
      this.squatted = false;
    }

    if ((this.charging) && (Game.getClock() - this.chargeStart > this.chargeLimit)) {
      setCharging(false);
    }

    // A rush that outlasts rushLimit restarts the board.
    if ((this.rushing) && (Game.getClock() - this.rushStart > this.rushLimit)) {
      Game.board.restart(true, true);
    }

    // Only the first nearby character is examined.
    Vector nearby = findNearby(Game.characters, this.bounds);

    if (!nearby.isEmpty()) {
      Entity nearest = (Entity)nearby.elementAt(0);

      if ((nearest instanceof Character)) {
        Character character = (Character)nearest;

        // An airborne character with no health left is made to attack only when the lady is idle
        // and not rushing, and only on an odd random value.
        if ((!character.grounded) && (!this.rushing) && (character.health <= 0)
          && (Game.randomInt(10000) % 2 != 0)
          && (this.state == 0)) {
          character.setAttacking(true);
        }

        // Moving against the character's direction makes it flee. Once it has fled for 300 ms, it
        // loses 100 health on every update.
        if ((this.moveDir != 0) && (this.moveDir != character.moveDir)) {
          if (!character.fleeing) {
            character.setFleeing(true);
          }

          if ((character.fleeing) && (Game.getClock() - character.fleeStart > 300L) && (character.health > 0))
          {
            character.health -= 100;
          }
        }
        else {
          character.setFleeing(false);

          // When standing still or not rushing, the lady is pushed 15 units in the character's
          // move direction.
          if ((this.moveDir == 0) && (this.rushDir == character.moveDir)) {
            setPosition(this.area.x + 15 * character.moveDir);

            if (character.area.x + character.area.width > this.area.x);
          }
          else if (this.rushDir == 0) {
            setPosition(this.area.x + 15 * character.moveDir);
          }
        }
      }
    }
    else {
      // This requires at least one character in Game.characters, or elementAt throws.
      ally = (Character)Game.characters.elementAt(0);

      if (ally.fleeing) {
        ally.setFleeing(false);
      }
    }
    Vector nearbyObjects = findNearby(EntityManager.entities, this.bounds);
    GameObject object;
    boolean validHit;
    // Collection is skipped while rushing, dying or paused.
    if ((nearbyObjects.size() > 0) && (!this.rushing) && (!this.dying) && (!GameScreen.paused)) {
      for (int index = 0; index < nearbyObjects.size(); index++) {
        Entity entity = (Entity)nearbyObjects.elementAt(index);

        if ((entity instanceof GameObject)) {
          object = (GameObject)entity;

          if (((object instanceof Enemy)) &&
            (((Enemy)object).isBlocking())) {
            // Returning here ends the whole update, so objects later in the list wait for a later
            // frame.
            return;
          }

          validHit = this.hitTester.validateEntity(object);
          EntityManager.recycle(object);

          // Type 14 is worth 3 points. Any other type gives the bin percent divided by 25, for
          // example 80 percent gives 3 and under 25 percent gives 0.
          if (object.objectType == 14)
            GameScreen.cursor.addPoints(3);
          else {
            GameScreen.cursor.addPoints(GameScreen.instance.trashBin.getPercent() / 25);
          }

          // Direction 0 keeps the previous rushDir.
          if ((object.objectType == 15)) {
            setRushing(true, 0);
            Game.playSound(Game.soundIds[0], 2);
          } else if ((object.flags & 0x1) > 0) {
            setCharging(true);
            if (GameScreen.instance.trashBin.getPercent() > 75)
              Game.playSound(Game.soundIds[3], 2);
            else {
              Game.playSound(Game.soundIds[7], 2);
            }
          }
          else if (validHit) {
            setCharging(true);
            if (Game.randomInt(3) == 0)
              Game.playSound(Game.soundIds[4], 2);
          }
          else {
            setCharging(true);
          }
        }
      }
    }
  }

  public void onKeyPressed(int keyCode, int gameAction) {
    long time = Game.getClock();

    // All key input is ignored while rushing, dying, locked or paused.
    if ((this.rushing) || (this.dying) || (this.locked) || (GameScreen.paused))
    {
      return;
    }

    // Either the key code or the game action number selects the same move. Actions 49 and 51 also
    // start a step below.
    if ((keyCode == 2) || (gameAction == 49)) {
      this.lastSideKey = time;
      setMoveDir(-1);
    }

    if ((keyCode == 5) || (gameAction == 51)) {
      this.lastSideKey = time;
      setMoveDir(1);
    }

    // A new step starts only from state 0. Otherwise only lastMove is refreshed.
    if ((keyCode == 1) || (gameAction == 49) || (gameAction == 51)) {
      this.lastMove = time;
      if (this.state == 0) {
        setPhase(1);
        this.stepCount = 0;
      }
    }
  }

  public void onKeyReleased(int keyCode, int gameAction) {
    // Movement stops only if the released key matches the current direction, so releasing left
    // while moving right keeps moving.
    if (((keyCode == 2) || (gameAction == 49)) &&
      (this.moveDir == -1)) {
      setMoveDir(0);
    }

    if (((keyCode == 5) || (gameAction == 51)) &&
      (this.moveDir == 1))
      setMoveDir(0);
  }

  public void setPosition(int position)
  {
    super.setPosition(position);
    updateBounds();
  }

  /**
   * The box goes ahead of the facing side. A facing of 0 leaves x unchanged. Vertically it starts
   * at the middle of the area.
   */
  private void updateBounds() {
    if (this.facing == -1) {
      this.bounds.x = (this.area.x - this.bounds.width + 10);
    } else if (this.facing == 1) {
      this.bounds.x = (this.area.x + this.area.width - 5);
    }
    this.bounds.y = (this.area.y + this.area.height / 2);
  }

  public void shift(int direction)
  {
    super.shift(direction);
    updateBounds();
  }

  /**
   * Player mode 1 holds for the whole rush. Turning the rush off restores mode 0.
   */
  public void setRushing(boolean enabled, int direction) {
    this.rushing = enabled;

    if (enabled) {
      if (direction != 0)
        this.rushDir = direction;
      this.paddleAnim.start(this.ladyFrames, this.ladyDelays, Game.getClock());
      this.rushStart = Game.getClock();
      Game.setPlayerMode(1);
    }
    else {
      Game.setPlayerMode(0);
    }
  }

  /**
   * The state is checked after super.setPhase. Phase -1 plays the die frame, and phase 0 plays the
   * fall frame and arms the 100 ms squat reset in update.
   */
  public void setPhase(int phase) {
    super.setPhase(phase);

    if (this.state == 1) {
      this.phase = 0;
      this.waitTimer = 0;
      this.squatAnim.start(this.hitFrames, this.hitDelays, Game.getClock());
    } else if (phase == -1) {
      this.squatAnim.start(this.dieFrames, this.dieDelays, Game.getClock());
    } else if (phase == 0) {
      this.squatAnim.start(this.fallFrames, this.dieDelays, Game.getClock());
      this.squatStartTime = Game.getClock();
      this.squatted = true;
    }
  }

  public void resetSquat() {
    this.squatAnim.start(this.idleFrames, this.idleDelays, this.idleStart);
    this.squatAnim.frame = 1;
    this.squatted = false;
  }

  public void setCrouching(boolean enabled)
  {
    this.crouching = enabled;

    if (this.crouching)
      this.crouchStart = Game.getClock();
  }

  /**
   * Charging shows the step frames, and update ends it once chargeLimit has passed since
   * chargeStart.
   */
  private void setCharging(boolean enabled)
  {
    this.charging = enabled;

    if (enabled) {
      this.squatAnim.start(this.stepFrames, this.stepDelays, Game.getClock());
      this.chargeStart = Game.getClock();
    } else {
      this.squatAnim.start(this.idleFrames, this.idleDelays, this.idleStart);
    }
  }

  /**
   * Write order after the superclass data must match load field for field.
   */
  public void save(DataOutputStream out) throws IOException {
    super.save(out);
    out.writeBoolean(this.airborne);
    out.writeLong(this.chargeStart);
    out.writeLong(this.rushStart);
    out.writeLong(this.crouchStart);
    out.writeLong(this.recoverStart);
    out.writeBoolean(this.locked);
    out.writeBoolean(this.charging);
    out.writeBoolean(this.rushing);
    out.writeBoolean(this.crouching);
    out.writeBoolean(this.dying);
    out.writeBoolean(this.squatted);
    out.writeLong(this.squatStartTime);
    out.writeBoolean(this.blocked);
    this.bounds.write(out);
    out.writeInt(this.hitTester.position);
    this.steamAnim.save(out);
    this.paddleAnim.save(out);
    this.explosion.save(out);
  }

  public void load(DataInputStream in) throws IOException {
    super.load(in);
    this.airborne = in.readBoolean();
    this.chargeStart = in.readLong();
    this.rushStart = in.readLong();
    this.crouchStart = in.readLong();
    this.recoverStart = in.readLong();
    this.locked = in.readBoolean();
    this.charging = in.readBoolean();
    this.rushing = in.readBoolean();
    this.crouching = in.readBoolean();
    this.dying = in.readBoolean();
    this.squatted = in.readBoolean();
    this.squatStartTime = in.readLong();
    this.blocked = in.readBoolean();
    this.bounds.read(in);
    this.hitTester.position = in.readInt();
    this.steamAnim.load(in);
    this.paddleAnim.load(in);
    this.explosion.load(in);
  }
}
