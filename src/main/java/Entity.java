/*
 * Base for game objects: a position rectangle, a current animation in sprite, and two independent
 * motions, horizontal walking set by direction and speed and vertical sliding set by
 * slideDirection and slideSpeed. update integrates both from time since the last step, draw
 * advances, places and mirrors the animation, and save/load write and read the shared state in a
 * fixed order. position is created by setImage or load, so one of them must run before draw or
 * update.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class Entity {

    public boolean visible = false;
    public Animation animation = new Animation();
    /**
     * Eight-frame sequence played on animation by setStunned.
     */
    public int[] frames = {0, 1, 2, 3, 4, 5, 6, 7};
    public int[] delays = {100, 100, 100, 100, 200, 300, 400, 400};
    public boolean hit = false;
    public boolean frozen = false;
    public boolean drawable = true;
    public int frameIndex = 0;
    public int elapsed = 0;
    public int distance = 0;
    public long lastMoveTime = -1;
    public int direction = 0;
    public int facing = 1;
    public long lastSlideTime = -1;
    public int slideDirection = 0;
    public long pausedAt = 0;
    public long resetTime = 0;
    public long hideTime = 0;
    public long startTime = 0;
    public Rect position;
    public int stepCount = 0;
    public boolean stuck = false;
    public boolean blocked = false;
    public boolean falling = false;
    public boolean paused = false;
    public boolean hurt = false;
    public boolean locked = false;
    public boolean bonus;
    public Animation sprite = new Animation();
    public int speed = 100;
    /**
     * Last non-zero direction passed to setDirection; it survives while direction is 0.
     */
    public int heading = 0;
    public int jumpHeight = 250;
    public int stunTime = 3500;
    public int slideTime = 1200;
    public int slideSpeed = 300;
    public int slideDistance = 100;

    /**
     * Result buffer reused by findOverlapping and cleared on every call.
     */
    private Vector collisions = new Vector();

    public Entity() {
    }

    /**
     * init is overridable and runs here before a subclass's field initializers; resData is not
     * used.
     */
    public Entity(ImageCache resData) {
        init();
    }

    /**
     * Restarting lastMoveTime makes update time the next step from now.
     */
    public void setDirection(int dir) {
        direction = dir;
        lastMoveTime = RecipeCanvas.getClock();
        if (dir != 0) {
            heading = dir;
        }
    }

    /**
     * The returned vector is shared, so its contents change on the next call. A Character counts
     * only when the world's direction differs from its own and the world is not sliding, with 55
     * units of required overlap on the hit area's trailing side. Other entities count when their
     * centre x is within 10 of the hit area and they straddle its top line hb: hb 20 with y 10 and
     * height 30 gives bottom 10 < 20 and centre 25 > 20.
     */
    public Vector findOverlapping(Vector entities, Rect hitArea) {
        collisions.removeAllElements();
        for (int i = 0; i < entities.size(); i++) {
            Entity e = (Entity) entities.elementAt(i);
            Rect bounds = e.position;
            int cx = bounds.x + bounds.width / 2;
            int cy = bounds.y + bounds.height / 2;
            int hl = hitArea.x;
            int hr = hitArea.x + hitArea.width;
            int hb = hitArea.y + hitArea.height;
            int bt = bounds.y;
            if (e instanceof Character) {
                Entity c = (Character) e;
                if (RecipeCanvas.world.direction != c.direction && ((Entity) RecipeCanvas.world).slideDirection == 0) {
                    if (c.heading == 1 && hl + 55 < bounds.x + bounds.width && hr > bounds.x) {
                        collisions.addElement(e);
                    } else if (c.heading == -1 && hr - 55 > bounds.x && hl < cx) {
                        collisions.addElement(e);
                    }
                }
            } else if (cx > hl - 10 && cx < hr + 10 && bt < hb && cy > hb) {
                collisions.addElement(e);
            }
        }
        return collisions;
    }

    /**
     * Stunning starts the explosion frames on animation, not sprite, marks RecipeCanvas as
     * exploding from startTime and sets player mode 1; unstunning only clears locked.
     */
    public void setStunned(boolean _stunned) {
        locked = _stunned;
        if (_stunned) {
            RecipeCanvas.playSound(RecipeCanvas.soundFiles[1], 2);
            startTime = RecipeCanvas.getClock();
            hurt = false;
            RecipeCanvas.explosionStartTime = startTime;
            RecipeCanvas.exploding = true;
            animation.start(frames, delays, startTime);
            RecipeCanvas.setPlayerMode(1);
        }
    }

    public void draw(GameCanvas g) {
        if (!drawable) {
            return;
        }
        int ox = position.x;
        int oy = position.y;
        // Any of these flags drives the animation by the clock; otherwise it is fed elapsed, the
        // distance walked.
        if (visible || blocked || paused || falling || frozen || stuck || hit) {
            sprite.update(RecipeCanvas.getClock());
        } else {
            int d = elapsed / 10;
            if (d != frameIndex) {
                sprite.update(elapsed);
            }
        }
        // position.x is the centre, so the sprite starts half a width to the left; direction 0
        // keeps the last mirroring.
        sprite.setPosition(ox - position.width / 2, oy);
        if (direction == -1) {
            sprite.direction = 1;
            facing = -1;
        } else if (direction == 1) {
            sprite.direction = 0;
            facing = 1;
        }
        sprite.draw(g);
        if (RecipeCanvas.debugMode != 0) {
            g.setColor(0);
            g.drawFrame(ox, oy, position.width, position.height);
        }
    }

    /**
     * A step is taken only after more than 30 clock units, so short gaps do not round to zero;
     * speed 100 over 40 units moves 4. Setting lastMoveTime to now drops the fractional remainder.
     */
    public void update() {
        long ct = RecipeCanvas.getClock();
        if (direction != 0 && !paused) {
            int dt = (int) (ct - lastMoveTime);
            if (dt > 30) {
                int panicEnergy = speed * dt / 1000;
                elapsed += panicEnergy;
                if (direction == -1) {
                    setX(position.x - panicEnergy);
                } else if (direction == 1) {
                    setX(position.x + panicEnergy);
                }
                lastMoveTime = ct;
            }
        }
        // An upward slide (y growing) turns downward once distance passes slideDistance, still
        // applying that tick's upward step; a downward slide runs until slideDirection is changed
        // elsewhere.
        if (slideDirection != 0) {
            int dt = (int) (ct - lastSlideTime);
            if (dt > 30) {
                int slideEnergy = slideSpeed * dt / 1000;
                distance += slideEnergy;
                if (slideDirection == 1) {
                    if (distance > slideDistance) {
                        distance = 0;
                        setSlideDirection(-1);
                    }
                    setY(position.y + slideEnergy);
                } else if (slideDirection == -1) {
                    setY(position.y - slideEnergy);
                }
                lastSlideTime = ct;
            }
        }
    }

    public void setY(int newY) {
        position.y = newY;
    }

    public void setX(int newX) {
        position.x = newX;
    }

    public void reset() {
    }

    public void init() {
    }

    public void loadSprite(ImageCache resData, String name, int frameCount, boolean halfHeight) {
        if (resData != null) {
            setImage(resData.getImage(name), frameCount, halfHeight);
        }
    }

    /**
     * Collision size is half a frame wide and, with halfHeight, half the image high; 8 frames in a
     * 256-wide image give width 16.
     */
    public void setImage(Sprite img, int frameCount, boolean halfHeight) {
        int w = img.getWidth() / frameCount;
        int h = img.getHeight();
        sprite.setSprite(img, frameCount, halfHeight);
        if (position == null) {
            position = new Rect();
        }

        position.width = w / 2;
        int v;
        if (halfHeight) {
            v = h / 2;
        } else {
            v = h;
        }
        position.height = v;
    }

    public void setSlideDirection(int dir) {
        slideDirection = dir;
    }

    public void loadSpriteInto(Animation animated, ImageCache resData, String name, int frameCount, boolean halfHeight) {
        if (resData != null) {
            animated.setSprite(resData.getImage(name), frameCount, halfHeight);
        }
    }

    /**
     * The sprite block is written only when sprite is non-null; load reads it under the same
     * condition.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeBoolean(visible);
        out.writeBoolean(drawable);
        out.writeInt(frameIndex);
        out.writeInt(elapsed);
        out.writeInt(distance);
        out.writeLong(lastMoveTime);
        out.writeLong(lastSlideTime);
        out.writeInt(direction);
        out.writeInt(slideDirection);
        out.writeInt(facing);
        out.writeInt(stepCount);
        out.writeBoolean(bonus);
        out.writeInt(speed);
        out.writeInt(slideSpeed);
        out.writeInt(heading);
        position.write(out);
        if (sprite != null) {
            sprite.save(out);
        }
    }

    public void load(DataInputStream in) throws IOException {
        visible = in.readBoolean();
        drawable = in.readBoolean();
        frameIndex = in.readInt();
        elapsed = in.readInt();
        distance = in.readInt();
        lastMoveTime = in.readLong();
        lastSlideTime = in.readLong();
        direction = in.readInt();
        slideDirection = in.readInt();
        facing = in.readInt();
        stepCount = in.readInt();
        bonus = in.readBoolean();
        speed = in.readInt();
        slideSpeed = in.readInt();
        heading = in.readInt();
        if (position == null) {
            position = new Rect();
        }
        position.read(in);
        if (sprite != null) {
            sprite.load(in);
        }
        // Replaying setDirection and resetting lastSlideTime restart both motion clocks at load
        // time, so saved timestamps cannot cause a jump on the next update.
        if (direction != 0) {
            setDirection(direction);
        }
        if (slideDirection != 0) {
            lastSlideTime = RecipeCanvas.getClock();
            setSlideDirection(slideDirection);
        }
    }
}
