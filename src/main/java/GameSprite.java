/*
 * Base for on-screen actors: keeps a bounding Rect, moves it sideways and vertically according to
 * elapsed game time, draws a body Animation, finds sprites that overlap an area, and writes its
 * state to a stream or reads it back. update() is meant to run once per frame. setMoveDirection
 * and setVerticalDirection change the motion, and draw() reads the state flags that update and
 * subclasses set. Timing comes from RecipeCanvas.getGameTime(). bounds must hold a Rect before
 * update, draw, setX, setY or save run; setAnimation and load create one when it is missing. save
 * and load must keep the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class GameSprite
{
    public boolean animating = false;
    /**
     * Secondary animation; setRunning starts it on the frameIndices/frameDelays sequence below.
     */
    public Animation animator = new Animation();
    public int[] frameIndices = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Delays pair with frameIndices index by index, so both arrays must stay the same length.
     */
    public int[] frameDelays = {100, 100, 100, 100, 200, 300, 400, 400};
    public boolean stopped = false;
    public boolean finished = false;
    public boolean visible = true;
    /**
     * draw compares this with distanceTravelled / 10 to decide whether a walking body animation
     * gets a new time.
     */
    public int lastStep = 0;
    public int distanceTravelled = 0;
    public int verticalTravel = 0;
    /**
     * Game time of the last horizontal step; stays -1 until setMoveDirection or a subclass stamps
     * it.
     */
    public long lastMoveTime = -1L;
    /**
     * -1 moves left, 1 moves right, 0 stands still; update shifts bounds.x by it and draw mirrors
     * the body by it.
     */
    public int direction = 0;
    public int facing = 1;
    public long lastVerticalTime = -1L;
    public int verticalDirection = 0;
    public long lastActionTime = 0L;
    public long hideStartTime = 0L;
    public long lastStoppedTime = 0L;
    public long startTime = 0L;
    public Rect bounds;
    public int state = 0;
    public boolean hit = false;
    public boolean inAir = false;
    public boolean ducking = false;
    public boolean busy = false;
    public boolean showingBubble = false;
    public boolean running = false;
    public boolean flag;
    public Animation bodyAnimation = new Animation();
    public int speed = 100;
    /**
     * Every findNearby call reuses and returns this same vector, so a caller must finish with one
     * result before calling again.
     */
    private Vector nearbyObjects = new Vector();
    /**
     * Last nonzero direction, kept after the sprite stops so code can still tell which way it last
     * moved.
     */
    public int side = 0;
    /**
     * Millisecond durations read by subclasses; Player2 ends ducking after hideDelay and ends its
     * busy state after sitDuration.
     */
    public int hideDelay = 250;
    public int sitDuration = 3500;
    public int waitDuration = 1200;
    /**
     * Pixels per second for vertical travel; maxDistance caps how far a verticalDirection 1 move
     * goes before it reverses.
     */
    public int verticalSpeed = 300;
    public int maxDistance = 100;

    public GameSprite()
    {
    }

    public GameSprite(GameContext ctx)
    {
        // init() runs here, before any subclass field initializers, so an override cannot rely on
        // its own class's fields; ctx is not used.
        init();
    }

    public void setMoveDirection(int direction)
    {
        this.direction = direction;
        // Restamping the clock makes the next update measure movement from this call rather than
        // from an older stop.
        lastMoveTime = RecipeCanvas.getGameTime();

        if (direction != 0)
        {
            side = direction;
        }
    }

    public Vector findNearby(Vector objects, Rect bounds)
    {
        // Clearing first also empties any earlier result a caller still holds, since it is the
        // same vector.
        nearbyObjects.removeAllElements();

        for (int i = 0; i < objects.size(); i++)
        {
            GameSprite obj = (GameSprite) objects.elementAt(i);
            Rect r2 = obj.bounds;

            // The object's centre drives both tests. For a non-slider with area x 100 and width
            // 15, a centre x of 91 to 124 qualifies, provided the object's top is above the area's
            // bottom edge and its centre is below it.
            int r2cx = r2.x + r2.width / 2;
            int r2cy = r2.y + r2.height / 2;
            int bx = bounds.x;
            int bxe = bounds.x + bounds.width;
            int bye = bounds.y + bounds.height;
            int ry = r2.y;

            if (obj instanceof BabkaSlider)
            {
                GameSprite babka = (BabkaSlider) obj;

                // Sliders only count while the player moves against them and stays on the ground
                if (((GameSprite) RecipeCanvas.game).direction != babka.direction &&
                        ((GameSprite) RecipeCanvas.game).verticalDirection == 0)
                {
                    // With slider side 1, the area must start more than 55 px inside the slider's
                    // right edge and still reach past its left edge. With side -1, the area's
                    // right edge must be more than 55 px past the slider's left edge while its
                    // left edge stays left of the slider's centre.
                    if ((babka.side == 1) && (bx + 55 < r2.x + r2.width) && (bxe > r2.x))
                    {
                        nearbyObjects.addElement(obj);
                    }
                    else if ((babka.side == -1) && (bxe - 55 > r2.x) && (bx < r2cx))
                    {
                        nearbyObjects.addElement(obj);
                    }
                }
            }
            else if (r2cx > bx - 10 && r2cx < bxe + 10 && ry < bye && r2cy > bye)
            {
                // Other objects count when their centre crosses the bottom edge of the area
                nearbyObjects.addElement(obj);
            }
        }

        return nearbyObjects;
    }

    public void setRunning(boolean flag)
    {
        running = flag;

        // Starting a run plays sound 1, restarts startTime and the global RecipeCanvas timer,
        // hides the bubble, restarts animator and vibrates; turning it off only clears the flag.
        if (flag)
        {
            RecipeCanvas.playSound(RecipeCanvas.soundFiles[1], 2);

            long currentTime = RecipeCanvas.getGameTime();
            startTime = currentTime;
            showingBubble = false;
            RecipeCanvas.timerStart = currentTime;
            RecipeCanvas.timerActive = true;
            animator.setSequence(frameIndices, frameDelays, currentTime);
            RecipeCanvas.vibrate2(1);
        }
    }

    public void draw(GameGraphics graphics)
    {
        if (!visible)
        {
            return;
        }
        else
        {
            int x = bounds.x;
            int y = bounds.y;

            // Any of these states animates by game time. Otherwise the sprite is walking and the
            // animation time is the distance covered, so the animation holds still while the
            // sprite does.
            if (animating || inAir || busy || ducking || finished || hit || stopped)
            {
                long currentTime = RecipeCanvas.getGameTime();
                bodyAnimation.setTime(currentTime);
            }
            else if (distanceTravelled / 10 != lastStep)
            {
                // While walking the animation advances with the distance covered
                bodyAnimation.setTime(distanceTravelled);
            }

            // The image is placed half a bounds width left of bounds.x.
            bodyAnimation.setPosition(x - bounds.width / 2, y);

            // Direction 0 leaves mirror and facing as they were, so a stopped sprite keeps its
            // last orientation.
            if (direction == -1)
            {
                bodyAnimation.mirror = 1;
                facing = -1;
            }
            else if (direction == 1)
            {
                bodyAnimation.mirror = 0;
                facing = 1;
            }

            bodyAnimation.draw(graphics);

            // A nonzero launchMode also outlines bounds in colour 0.
            if (RecipeCanvas.launchMode != 0)
            {
                graphics.setColor(0);
                graphics.drawRect(x, y, bounds.width, bounds.height);
                return;
            }
        }
    }

    public void update()
    {
        long gameTime = RecipeCanvas.getGameTime();

        if (direction != 0 && !busy)
        {
            int elapsed = (int)(gameTime - lastMoveTime);

            // Steps of 30 ms or less are skipped without restamping lastMoveTime, so short frames
            // add up. For example, speed 100 over 50 ms gives 100*50/1000 = 5 px, while 35 ms
            // gives 3 px with the fraction dropped.
            if (elapsed > 30)
            {
                int distance = speed * elapsed / 1000;
                distanceTravelled += distance;

                if (direction == -1)
                {
                    setX(bounds.x - distance);
                }
                else if (direction == 1)
                {
                    setX(bounds.x + distance);
                }

                lastMoveTime = gameTime;
            }
        }

        if (verticalDirection != 0)
        {
            int elapsed = (int)(gameTime - lastVerticalTime);

            if (elapsed > 30)
            {
                int distance = verticalSpeed * elapsed / 1000;
                verticalTravel += distance;

                if (verticalDirection == 1)
                {
                    // Once travel passes maxDistance, the counter resets and motion flips to -1;
                    // the step computed this frame is still added to y.
                    if (verticalTravel > maxDistance)
                    {
                        verticalTravel = 0;
                        setVerticalDirection( -1);
                    }

                    setY(bounds.y + distance);
                }
                else if (verticalDirection == -1)
                {
                    setY(bounds.y - distance);
                }

                lastVerticalTime = gameTime;
            }
        }
    }

    public void setY(int y)
    {
        bounds.y = y;
    }

    public void setX(int x)
    {
        bounds.x = x;
    }

    public void onCreate()
    {
    }

    public void init()
    {
    }

    public void loadAnimation(GameContext ctx, String name, int frameCount, boolean autoPlay)
    {
        // A null context leaves both the animation and bounds unchanged.
        if (ctx != null)
        {
            GameImage img = ctx.getImage(name);
            setAnimation(img, frameCount, autoPlay);
        }
    }

    public void setAnimation(GameImage img, int numFrames, boolean loop)
    {
        int radius = 0;
        int width = 0;
        // height here holds one frame's width (image width over numFrames), and bounds takes half
        // of it. For example, a 280 px strip of 14 frames gives 20, so the bounds width is 10.
        int height = img.getWidth() / numFrames;
        int radiusY = img.getHeight();
        bodyAnimation.setImage(img, numFrames, loop);

        if (bounds == null)
        {
            bounds = new Rect();
        }

        bounds.width = height / 2;

        // A looping strip gets half the image height as bounds height; any other strip gets the
        // full height.
        if (loop)
        {
            bounds.height = radiusY / 2;
        }
        else
        {
            bounds.height = radiusY;
        }
    }

    public void setVerticalDirection(int direction)
    {
        verticalDirection = direction;
    }

    public void loadAnimationInto(Animation a, GameContext ctx, String name, int numFrames, boolean loop)
    {
        if (ctx != null)
        {
            GameImage img = ctx.getImage(name);
            a.setImage(img, numFrames, loop);
        }
    }

    public void save(DataOutputStream dos)
    throws IOException
    {
        // The order here must match load exactly. bounds must be non-null, and bodyAnimation is
        // written only when present, so load must find the same presence.
        dos.writeBoolean(animating);
        dos.writeBoolean(visible);
        dos.writeInt(lastStep);
        dos.writeInt(distanceTravelled);
        dos.writeInt(verticalTravel);
        dos.writeLong(lastMoveTime);
        dos.writeLong(lastVerticalTime);
        dos.writeInt(direction);
        dos.writeInt(verticalDirection);
        dos.writeInt(facing);
        dos.writeInt(state);
        dos.writeBoolean(flag);
        dos.writeInt(speed);
        dos.writeInt(verticalSpeed);
        dos.writeInt(side);
        bounds.save(dos);

        if (bodyAnimation != null)
        {
            bodyAnimation.save(dos);
        }
    }

    public void load(DataInputStream dis)
    throws IOException
    {
        animating = dis.readBoolean();
        visible = dis.readBoolean();
        lastStep = dis.readInt();
        distanceTravelled = dis.readInt();
        verticalTravel = dis.readInt();
        lastMoveTime = dis.readLong();
        lastVerticalTime = dis.readLong();
        direction = dis.readInt();
        verticalDirection = dis.readInt();
        facing = dis.readInt();
        state = dis.readInt();
        flag = dis.readBoolean();
        speed = dis.readInt();
        verticalSpeed = dis.readInt();
        side = dis.readInt();

        // bounds is created when missing, so a sprite that was never given an animation can still
        // be restored.
        if (bounds == null)
        {
            bounds = new Rect();
        }

        bounds.load(dis);

        if (bodyAnimation != null)
        {
            bodyAnimation.load(dis);
        }

        // Re-applying the saved direction stamps lastMoveTime with the current game time, so
        // update does not count the time since saving as movement.
        if (direction != 0)
        {
            setMoveDirection(direction);
        }

        if (verticalDirection != 0)
        {
            // The vertical clock is also restamped rather than kept from the save; the
            // setVerticalDirection call below reaches any subclass override, which in Player2
            // restarts the matching body sequence.
            long gameTime = RecipeCanvas.getGameTime();
            lastVerticalTime = gameTime;
            setVerticalDirection(verticalDirection);
        }
    }
}
