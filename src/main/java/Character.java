/*
 * Drives a walking figure that runs across the floor slot by slot, waits on slots whose lane score
 * is positive, and pushes against or is blocked by the world object. reset is the per-tick state
 * machine: it hides the figure once it passes the screen edge it walks toward, brings it back
 * reversed when the floor reports overflow, and otherwise moves it between running, sliding
 * (waiting on a lane), dragging (held against the world) and turning. setSliding, setDragging and
 * setTurning switch animation and motion for each mode, update moves the figure only while
 * drawable, and save/load persist the mode fields in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Character extends Entity {

    public boolean active = false;
    private Rect hitBox = new Rect();
    /**
     * Drained by 5 on each visible reset tick and by 100 per 200 clock units of dragging; below
     * 1500 it changes the drag sound, and below 0 a hit starts a turn instead of a drag.
     */
    public int energy = 3000;
    private int[] runFrames = {3, 4, 5, 6};
    private int[] runDelays = {300, 180, 180, 100};
    public boolean dragging = false;
    public int[] idleFrames = {7};
    public int[] idleDelays = {200};
    public long pressStart = 0;
    /**
     * Time of the last 100-point energy charge while dragging.
     */
    private long lastPushTime;
    public int[] turnFrames = {0, 2, 1, 2};
    public int[] turnDelays = {100, 150, 250, 150};
    public long turnStart = 0;
    private int[] slideFrames = {0, 3};
    private int[] slideDelays = {150, 150};
    /**
     * True while parked on a lane, waiting for its score time to run out.
     */
    private boolean sliding;
    private long slideStart = 0;
    /**
     * Sliding state stored when a drag starts and restored when it ends.
     */
    private boolean wasSliding;
    /**
     * Slot of the lane last stopped on; -1 means none, so any slot can trigger the next stop.
     */
    private int lastCell = -1;
    /**
     * Resting y taken from the row passed to the constructor; every stop, drag and reappearance
     * snaps back to it.
     */
    private int homeCell;
    /**
     * Horizontal speed used while the run animation is on frames 1 and 2.
     */
    private int maxDelay;
    public long savedTime = 0;

    public Character(ImageCache resData) {
        super(resData);
        setTurning(false);
    }

    public Character(ImageCache resData, int col, int row) {
        this(resData);
        setX(col);
        setY(row);
        setDirection(1);
        setTurning(false);
        // Starts hidden; reset keeps it hidden until the floor reports overflow.
        super.drawable = false;
        super.visible = true;
        homeCell = row;
        maxDelay = RecipeCanvas.world.speed / 3;
        super.slideSpeed = 10;
        sprite.start(runFrames, runDelays, RecipeCanvas.getClock());
    }

    public void reset() {
        Rect worldBox = RecipeCanvas.world.position;
        // While hidden, each tick only polls the floor; on overflow the figure reappears at home
        // height with speed 100, walking opposite to its last heading.
        if (!super.drawable) {
            if (GameScreen.instance.objectBuffer.checkOverflow(false)) {
                super.drawable = true;
                speed = 100;
                position.y = homeCell;
                setDirection(-heading);
                setSlideDirection(0);
            }
            return;
        }
        long now = RecipeCanvas.getClock();
        energy = energy - 5;
        // Stays active until it passes the screen edge it walks toward: moving right needs x
        // within the screen width, moving left needs the right edge at or above 0, and direction 0
        // always passes. Otherwise the final else branch hides it.
        if ((direction != 1 || position.x <= GameScreen.instance.getScreenWidth())
                && (direction != -1 || position.x + position.width >= 0)) {
            // frozen doubles as the turning flag set by setTurning.
            if (!super.frozen) {
                if (dragging) {
                    if (now - lastPushTime >= 200) {
                        lastPushTime = now;
                        energy = energy - 100;
                    }
                    // The drag ends once the world is out of reach: for heading 1, when the
                    // world's left edge is more than 20 past the figure's right edge or has fallen
                    // behind the figure's left edge; heading -1 mirrors this.
                    if (heading == 1 && (position.x + position.width + 20 < worldBox.x || worldBox.x < position.x)
                            || heading == -1 && (worldBox.x + worldBox.width + 20 < position.x || worldBox.x > position.x)) {
                        setDragging(false);
                    }
                } else {
                    // tilePos is the leading edge (right side for heading 1, left side otherwise);
                    // dividing by slotHeight gives the slot it is in.
                    int tilePos = position.x + (heading == 1 ? position.width : 0);
                    int tileSlot = tilePos / GameScreen.instance.objectBuffer.slotHeight;
                    if (!sliding) {
                        if (direction == 0) {
                            setDirection(heading);
                        }
                        int edgeLeft;
                        int edgeRight;
                        // A 20-unit trigger window sits at the slot boundary ahead: the last 20 of
                        // the slot for heading 1, the first 20 for heading -1. With slotHeight 40,
                        // heading 1 and tilePos 75 give slot 1 and window 60..80, so 75 is inside.
                        if (heading == 1) {
                            edgeRight = (tileSlot + 1) * GameScreen.instance.objectBuffer.slotHeight;
                            edgeLeft = edgeRight - 20;
                        } else {
                            edgeLeft = tileSlot * GameScreen.instance.objectBuffer.slotHeight;
                            edgeRight = edgeLeft + 20;
                        }
                        // A stop needs a new slot, the leading edge inside the window and a
                        // positive lane score; failing any of these the figure keeps running.
                        if (tileSlot == lastCell || edgeLeft > tilePos || tilePos > edgeRight || GameScreen.instance.objectBuffer.getLaneScore(tileSlot) <= 0) {
                            // While running, the current run frame sets the gait: frames 0 and 3
                            // end the vertical slide and, on screen, halt at home height; frame 1
                            // moves at maxDelay while y rises, frame 2 while y falls.
                            switch (sprite.frame) {
                                case 0:
                                case 3:
                                    setSlideDirection(0);
                                    // The halt applies only while the figure overlaps 0..217;
                                    // outside that range its speed is left as is.
                                    if (position.x + position.width > 0 && position.x < 217) {
                                        speed = 0;
                                        position.y = homeCell;
                                    }
                                    break;
                                case 1:
                                    speed = maxDelay;
                                    // lastSlideTime is reset only when the slide direction
                                    // changes, so Entity.update times the first step from now
                                    // rather than from an older slide.
                                    if (super.slideDirection != 1) {
                                        lastSlideTime = RecipeCanvas.getClock();
                                        setSlideDirection(1);
                                    }
                                    break;
                                case 2:
                                    speed = maxDelay;
                                    if (super.slideDirection != -1) {
                                        lastSlideTime = RecipeCanvas.getClock();
                                        setSlideDirection(-1);
                                    }
                                    break;
                            }
                        } else {
                            // Remembering the slot stops the same lane from triggering twice.
                            lastCell = tileSlot;
                            setSliding(true);
                        }
                    } else {
                        // The lane score doubles as the wait: the figure stays parked until more
                        // than that many clock units have passed since slideStart, then clears the
                        // lane and runs on.
                        if (now - slideStart > GameScreen.instance.objectBuffer.getLaneScore(lastCell)) {
                            GameScreen.instance.objectBuffer.clearLane(lastCell);
                            setSliding(false);
                            setDirection(heading);
                        }
                    }
                }
                // Contact with the world is resolved only while the world is not paused.
                if (!((Entity) RecipeCanvas.world).paused) {
                    boolean foundHit = false;
                    // On left-edge contact a world heading -1 is placed just left of the figure
                    // with a 1-unit gap, clamped at 0 (which counts as a hit); e.g. x 100 and
                    // world width 50 give world x 49. Otherwise the figure is placed 1 unit right
                    // of the world and, if it was on screen, kept from passing the right screen
                    // edge.
                    if (position.overlapsLeftEdge(worldBox, false) && worldBox.x + worldBox.width >= position.x) {
                        if (RecipeCanvas.world.heading == -1) {
                            int left = position.x - 1 - worldBox.width;
                            if (left <= 0) {
                                left = 0;
                                foundHit = true;
                            }
                            RecipeCanvas.world.setX(left);
                            position.x = left + worldBox.width + 1;
                        } else {
                            int left = worldBox.x + worldBox.width + 1;
                            foundHit = true;
                            if (left + position.width > GameScreen.instance.getScreenWidth()) {
                                if (position.x + position.width <= GameScreen.instance.getScreenWidth()) {
                                    left = GameScreen.instance.getScreenWidth() - position.width;
                                }
                            }
                            RecipeCanvas.world.setX(left - 1 - worldBox.width);
                            position.x = left;
                        }
                    } else if (position.overlapsRightEdge(worldBox, false) && worldBox.x <= position.x + position.width) {
                        if (RecipeCanvas.world.heading == 1) {
                            int right = position.x + position.width + 1;
                            if (right + worldBox.width > GameScreen.instance.getScreenWidth()) {
                                right = GameScreen.instance.getScreenWidth() - worldBox.width;
                                foundHit = true;
                            }
                            RecipeCanvas.world.setX(right);
                            position.x = right - 1 - position.width;
                        } else {
                            int right = worldBox.x - 1 - position.width;
                            foundHit = true;
                            if (right < 0 && position.x >= 0) {
                                right = 0;
                            }
                            RecipeCanvas.world.setX(right + position.width + 1);
                            position.x = right;
                        }
                    }
                    // A hit with the world still ahead (to the right for heading 1, to the left
                    // for heading -1) starts a drag, or a turn once energy is below 0.
                    if (!dragging && foundHit && (heading == 1 && position.x < worldBox.x || heading == -1 && position.x > worldBox.x)) {
                        if (energy < 0 && !super.frozen && !((Entity) RecipeCanvas.world).paused) {
                            setTurning(true);
                        } else {
                            setDragging(true);
                        }
                    }
                }
            } else {
                // Turning: after 300 clock units a half-height box, shifted half a width toward
                // the heading, is tested against the world; a hit calls handleCollision with the
                // heading only if the world is not sliding, and an upward world slide is reversed.
                // The turn ends after 600.
                long turnDuration = now - turnStart;
                if (turnDuration > 300 && !((Entity) RecipeCanvas.world).paused) {
                    hitBox.copyFrom(position);
                    hitBox.translate(heading == -1 ? -position.width / 2 : position.width / 2, 0);
                    hitBox.height = hitBox.height / 2;
                    if (RecipeCanvas.world.position.overlaps(hitBox)) {
                        RecipeCanvas.world.setRushing(true, ((Entity) RecipeCanvas.world).slideDirection == 0 ? heading : 0);
                        if (((Entity) RecipeCanvas.world).slideDirection == 1) {
                            ((Entity) RecipeCanvas.world).slideDirection = -1;
                        }
                    }
                }
                if (turnDuration > 600) {
                    setTurning(false);
                }
            }
        } else {
            // Past the screen edge: hide, forget the last lane, stop, and report to the floor with
            // checkOverflow(true).
            super.drawable = false;
            lastCell = -1;
            setDirection(0);
            GameScreen.instance.objectBuffer.checkOverflow(true);
        }
    }

    /**
     * Nothing moves or slides while the figure is hidden.
     */
    public void update() {
        if (super.drawable) {
            super.update();
        }
    }

    /**
     * Parking stops both motions, restarts the slide animation and pins y to home; slideStart is
     * the base for the lane-score wait in reset. Ending a slide only restarts the run animation;
     * reset restores the direction.
     */
    public void setSliding(boolean useSlide) {
        sliding = useSlide;
        if (useSlide) {
            slideStart = RecipeCanvas.getClock();
            super.visible = true;
            sprite.start(slideFrames, slideDelays, slideStart);
            setDirection(0);
            setSlideDirection(0);
            position.y = homeCell;
        } else {
            super.visible = true;
            sprite.start(runFrames, runDelays, RecipeCanvas.getClock());
        }
    }

    /**
     * Starting a drag stores sliding and stops the figure at home height. Ending it restores the
     * slide and shifts slideStart by the drag time so pushing does not use up the lane wait:
     * parked at 1000, dragged from 1200 to 1500, slideStart becomes 1300. A slide is dropped if
     * the leading edge is now in another slot.
     */
    public void setDragging(boolean useDrag) {
        dragging = useDrag;
        if (useDrag) {
            // Sound 5 plays when energy is under 1500, sound 8 otherwise.
            if (energy < 1500) {
                RecipeCanvas.playSound(RecipeCanvas.soundFiles[5], 2);
            } else {
                RecipeCanvas.playSound(RecipeCanvas.soundFiles[8], 2);
            }
            wasSliding = sliding;
            lastPushTime = RecipeCanvas.getClock();
            pressStart = lastPushTime;
            sprite.start(idleFrames, idleDelays, RecipeCanvas.getClock());
            setDirection(0);
            setSlideDirection(0);
            position.y = homeCell;
        } else {
            sliding = wasSliding;
            slideStart = slideStart + (RecipeCanvas.getClock() - pressStart);
            if ((position.x + (heading == 1 ? position.width : 0)) / GameScreen.instance.objectBuffer.slotHeight != lastCell) {
                sliding = false;
                lastCell = -1;
            }
            if (sliding) {
                sprite.start(slideFrames, slideDelays, RecipeCanvas.getClock());
            } else {
                sprite.start(runFrames, runDelays, RecipeCanvas.getClock());
                setDirection(heading);
            }
        }
    }

    public void onStop(boolean sliding) {
        active = sliding;
        if (sliding) {
            pressStart = RecipeCanvas.getClock();
        }
    }

    /**
     * turnStart times the 300 and 600 thresholds checked in reset; ending a turn restores the run
     * animation but not the direction.
     */
    public void setTurning(boolean _turn) {
        super.frozen = _turn;
        if (_turn) {
            RecipeCanvas.playSound(RecipeCanvas.soundFiles[2], 2);
            sprite.start(turnFrames, turnDelays, RecipeCanvas.getClock());
            turnStart = RecipeCanvas.getClock();
        } else {
            sprite.start(runFrames, runDelays, RecipeCanvas.getClock());
        }
    }

    /**
     * Runs from Entity's constructor before this class's field initializers, so it must touch only
     * Entity state. setImage already halves the frame height, so the quarter here leaves an eighth
     * of the image height, e.g. 64 becomes 8.
     */
    public void init() {
        super.init();
        loadSprite(RecipeCanvas.imageCache, "babka_with_rotation", 8, true);
        position.height = position.height / 4;
        speed = RecipeCanvas.world.speed / 3;
    }

    /**
     * Order must match load exactly; frozen is written here because Entity.save does not store it.
     */
    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeBoolean(super.frozen);
        out.writeBoolean(active);
        out.writeInt(energy);
        out.writeBoolean(dragging);
        out.writeLong(pressStart);
        out.writeLong(lastPushTime);
        out.writeLong(turnStart);
        out.writeBoolean(sliding);
        out.writeLong(slideStart);
        out.writeBoolean(wasSliding);
        out.writeInt(lastCell);
        out.writeInt(homeCell);
        out.writeInt(maxDelay);
        out.writeLong(savedTime);
    }

    /**
     * super.load runs first and reapplies direction and slide timing before these fields are read.
     */
    public void load(DataInputStream in) throws IOException {
        super.load(in);
        super.frozen = in.readBoolean();
        active = in.readBoolean();
        energy = in.readInt();
        dragging = in.readBoolean();
        pressStart = in.readLong();
        lastPushTime = in.readLong();
        turnStart = in.readLong();
        sliding = in.readBoolean();
        slideStart = in.readLong();
        wasSliding = in.readBoolean();
        lastCell = in.readInt();
        homeCell = in.readInt();
        maxDelay = in.readInt();
        savedTime = in.readLong();
    }

    /**
     * Two shadow copies are drawn half a shadow width either side of x, at GameScreen's progress
     * value minus 10, before the figure itself.
     */
    public void draw(GameCanvas g) {
        int shadowOffsetX = 0;
        int shadowOffsetY = 10;
        g.drawSpriteAt(GameScreen.shadowImage,
                position.x - GameScreen.shadowImage.getWidth() / 2 - shadowOffsetX,
                GameScreen.instance.getProgress() - shadowOffsetY);
        g.drawSpriteAt(GameScreen.shadowImage,
                position.x + GameScreen.shadowImage.getWidth() / 2 + shadowOffsetX,
                GameScreen.instance.getProgress() - shadowOffsetY);
        super.draw(g);
    }
}
