/*
 * Drives a sprite that stays hidden until the slot bar reports a full slot, then appears and moves
 * across the screen, hiding again once it passes the far edge. onCreate runs the per-tick logic in
 * one of three states chosen by flags: stunned (the inherited finished flag), scared, or walking.
 * While walking it stops over occupied slots to hold and then flush them. Contact with the player
 * pushes the two apart, and a blocked push with the player in front scares or stuns it depending
 * on remainingTime. setHolding, setScared and setStunned each change the body animation and the
 * movement together, and save and load must keep one field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BabkaSlider extends GameSprite {
    public boolean completed = false;
    private Rect bounds2 = new Rect();
    /**
     * Drops by 5 on each visible tick and by another 100 every 200 ms while scared. Once it is
     * below 0, a blocked push stuns instead of scaring, and below 1500 setScared plays a different
     * sound.
     */
    public int remainingTime = 3000;
    private int[] idleFrames = {3, 4, 5, 6};
    private int[] idleDelays = {300, 180, 180, 100};

    public boolean scared = false;
    public int[] scaredFrames = {7};
    public int[] scaredDelays = {200};
    public long lastEventTime = 0;
    /**
     * Game time of the last 100-unit decay of remainingTime while scared.
     */
    private long lastDecayTime;
    public int[] fallFrames = {0, 2, 1, 2};
    public int[] fallDelays = {100, 150, 250, 150};
    public long fallStartTime = 0;

    private int[] stunnedFrames = {0, 3};
    private int[] stunnedDelays = {150, 150};

    private boolean holding;
    private long holdStartTime = 0;
    private boolean wasHolding;
    /**
     * Slot being held, or -1. A hold never restarts on the slot already targeted, so that slot
     * cannot be held again until targetSlot changes or is reset.
     */
    private int targetSlot = -1;
    /**
     * Used as the y position the sprite snaps back to whenever it stops, holds or is scared.
     */
    private int startX;
    /**
     * Speed used in animation modes 1 and 2, a third of the game's speedBase.
     */
    private int initialTime;
    public long totalTime = 0;

    public BabkaSlider(GameContext context) {
        super(context);
        setStunned(false);
    }

    public BabkaSlider(GameContext context, int x, int startX) {
        this(context);
        setX(x);
        setY(startX);
        setMoveDirection(1);
        setStunned(false);
        super.visible = false;
        super.animating = true;
        this.startX = startX;
        initialTime = RecipeCanvas.game.speedBase / 3;
        super.verticalSpeed = 10;
        bodyAnimation.setTiming(idleFrames, idleDelays, RecipeCanvas.getGameTime());
    }

    public void onCreate() {
        int leftBound;
        int rightBound;
        Rect targetBounds = RecipeCanvas.game.playerBounds;
        // While hidden, it only polls the slot bar's latched threshold flag (false reads it
        // without recomputing). When the flag is set it appears at speed 100, moving toward -side
        // with no vertical motion.
        if (!super.visible) {
            if (CookingScreen.instance.timer.isThresholdReached(false)) {
                super.visible = true;
                super.speed = 100;
                super.bounds.y = startX;
                setMoveDirection(-super.side);
                setVerticalDirection(0);
                return;
            }
            return;
        }
        long ms = RecipeCanvas.getGameTime();
        remainingTime -= 5;
        // It counts as on screen unless it moves right past the right edge or moves left with its
        // right edge below 0; the else branch hides it.
        if ((super.direction != 1 || super.bounds.x <= CookingScreen.instance.getRightEdge())
                && (super.direction != -1 || super.bounds.x + super.bounds.width >= 0)) {
            // Stunned state: after 300 ms the front half of the box can hit the player, and after
            // 600 ms the stun ends. Walking and pushing are skipped until then.
            if (super.finished) {
                long delta = ms - fallStartTime;
                if (delta > 300 && !RecipeCanvas.game.paused) {
                    bounds2.copyFrom(super.bounds);
                    // bounds2 is the box shifted half a width toward side and cut to half height.
                    // For example, x 100 with width 40 facing -1 gives x 80.
                    bounds2.offset(super.side == -1 ? -super.bounds.width / 2 : super.bounds.width / 2, 0);
                    bounds2.height /= 2;
                    if (RecipeCanvas.game.playerBounds.intersects(bounds2)) {
                        int scared2 = 0;
                        // The hit carries the sprite's side only when the player's
                        // verticalDirection is 0; a player moving with direction 1 is switched to
                        // -1.
                        if (((GameSprite) RecipeCanvas.game).verticalDirection == 0) {
                            scared2 = super.side;
                        }
                        RecipeCanvas.game.handleHit(true, scared2);
                        if (((GameSprite) RecipeCanvas.game).verticalDirection == 1) {
                            ((GameSprite) RecipeCanvas.game).verticalDirection = -1;
                        }
                    }
                }
                if (delta > 600) {
                    setStunned(false);
                }
                return;
            }
            if (scared) {
                // Every 200 ms of being scared costs 100 of remainingTime, so scaring alone uses
                // up the starting 3000 within 6 seconds.
                if (ms - lastDecayTime >= 200) {
                    lastDecayTime = ms;
                    remainingTime -= 100;
                }
                // Leaves the scared state once the player is more than 20 units ahead in the
                // facing direction, or has moved past this sprite's x to the other side.
                if ((super.side == 1 && (super.bounds.x + super.bounds.width + 20 < targetBounds.x
                        || targetBounds.x < super.bounds.x))
                        || (super.side == -1 && (targetBounds.x + targetBounds.width + 20 < super.bounds.x
                        || targetBounds.x > super.bounds.x))) {
                    setScared(false);
                }
            } else {
                // The leading edge is the right edge when side is 1 and the left edge otherwise.
                // Its slot index is edge / slotUnitWidth.
                int side = super.bounds.x + (super.side == 1 ? super.bounds.width : 0);
                int slot = side / CookingScreen.instance.timer.slotUnitWidth;
                if (!holding) {
                    if (super.direction == 0) {
                        setMoveDirection(super.side);
                    }
                    if (super.side == 1) {
                        // The hold window is the last 20 units of the slot in the facing
                        // direction. For example, with slotUnitWidth 36, side 1 and edge 70: slot
                        // 1, window 52..72, so it holds if slot 1 scores above 0.
                        rightBound = (slot + 1) * CookingScreen.instance.timer.slotUnitWidth;
                        leftBound = rightBound - 20;
                    } else {
                        leftBound = slot * CookingScreen.instance.timer.slotUnitWidth;
                        rightBound = leftBound + 20;
                    }
                    if (slot != targetSlot && leftBound <= side && side <= rightBound
                            && CookingScreen.instance.timer.getSlotScore(slot) > 0) {
                        targetSlot = slot;
                        setHolding(true);
                    } else {
                        // Otherwise the animation mode picks the motion. Modes 0 and 3 stop
                        // vertical motion and, while any part is inside x 0..217, also set speed 0
                        // and snap y back. Mode 1 rises and mode 2 sinks at initialTime speed,
                        // resetting lastVerticalTime only when the direction changes.
                        switch (bodyAnimation.mode) {
                            case 0:
                            case 3:
                                setVerticalDirection(0);
                                if (super.bounds.x + super.bounds.width > 0
                                        && super.bounds.x < 217) {
                                    super.speed = 0;
                                    super.bounds.y = startX;
                                    break;
                                }
                                break;
                            case 1:
                                super.speed = initialTime;
                                if (super.verticalDirection != 1) {
                                    super.lastVerticalTime = RecipeCanvas.getGameTime();
                                    setVerticalDirection(1);
                                    break;
                                }
                                break;
                            case 2:
                                super.speed = initialTime;
                                if (super.verticalDirection != -1) {
                                    super.lastVerticalTime = RecipeCanvas.getGameTime();
                                    setVerticalDirection(-1);
                                    break;
                                }
                                break;
                        }
                    }
                } else if (ms - holdStartTime > CookingScreen.instance.timer.getSlotScore(targetSlot)) {
                    CookingScreen.instance.timer.flushSlot(targetSlot);
                    setHolding(false);
                    setMoveDirection(super.side);
                }
            }
            if (RecipeCanvas.game.paused) {
                return;
            }
            // collided is set when the player is clamped at x 0 or the right edge, and in the
            // branches where the sprite itself is placed flush beside the player.
            boolean collided = false;
            // Touching on the sprite's left: with scrollDir -1, the player box is placed one unit
            // left of the sprite, clamped at 0. Otherwise the sprite is placed one unit right of
            // the player, kept inside the right edge if it started inside. Either way, setGameX
            // gets the player box's left x.
            if (super.bounds.collideLeft(targetBounds, false)
                    && targetBounds.x + targetBounds.width >= super.bounds.x) {
                if (RecipeCanvas.game.scrollDir == -1) {
                    int newX = super.bounds.x - 1 - targetBounds.width;
                    if (newX <= 0) {
                        collided = true;
                        newX = 0;
                    }
                    RecipeCanvas.game.setGameX(newX);
                    super.bounds.x = newX + targetBounds.width + 1;
                } else {
                    int newX = targetBounds.x + targetBounds.width + 1;
                    collided = true;
                    if (newX + super.bounds.width > CookingScreen.instance.getRightEdge()
                            && super.bounds.x + super.bounds.width <= CookingScreen.instance.getRightEdge()) {
                        newX = CookingScreen.instance.getRightEdge() - super.bounds.width;
                    }
                    RecipeCanvas.game.setGameX(newX - 1 - targetBounds.width);
                    super.bounds.x = newX;
                }
            } else if (super.bounds.collideRight(targetBounds, false)
                    && targetBounds.x <= super.bounds.x + super.bounds.width) {
                if (RecipeCanvas.game.scrollDir == 1) {
                    int newX = super.bounds.x + super.bounds.width + 1;
                    if (newX + targetBounds.width > CookingScreen.instance.getRightEdge()) {
                        collided = true;
                        newX = CookingScreen.instance.getRightEdge() - targetBounds.width;
                    }
                    RecipeCanvas.game.setGameX(newX);
                    super.bounds.x = newX - 1 - super.bounds.width;
                } else {
                    int newX = targetBounds.x - 1 - super.bounds.width;
                    collided = true;
                    if (newX < 0 && super.bounds.x >= 0) {
                        newX = 0;
                    }
                    RecipeCanvas.game.setGameX(newX + super.bounds.width + 1);
                    super.bounds.x = newX;
                }
            }
            // A blocked push while the player is in front in the facing direction scares the
            // sprite, or stuns it once remainingTime is below 0.
            if (!scared && collided
                    && ((super.side == 1 && super.bounds.x < targetBounds.x)
                    || (super.side == -1 && super.bounds.x > targetBounds.x))) {
                if (remainingTime < 0 && !super.finished && !RecipeCanvas.game.paused) {
                    setStunned(true);
                } else {
                    setScared(true);
                }
            }
            return;
        } else {
            // After leaving the screen it hides, forgets its slot, and rebuilds the bar's
            // threshold flag from the slot counts, so it reappears only while some slot is still
            // full.
            super.visible = false;
            targetSlot = -1;
            setMoveDirection(0);
            CookingScreen.instance.timer.isThresholdReached(true);
        }
    }

    public void update() {
        // Movement and animation advance only while visible.
        if (super.visible) {
            super.update();
        }
    }

    /**
     * Holding freezes the sprite at its base y with the stunnedFrames loop and stamps
     * holdStartTime. Releasing only restores the idle loop, so callers set movement afterwards.
     */
    public void setHolding(boolean holding) {
        this.holding = holding;
        if (holding) {
            holdStartTime = RecipeCanvas.getGameTime();
            super.animating = true;
            bodyAnimation.setTiming(stunnedFrames, stunnedDelays, holdStartTime);
            setMoveDirection(0);
            setVerticalDirection(0);
            super.bounds.y = startX;
        } else {
            super.animating = true;
            bodyAnimation.setTiming(idleFrames, idleDelays, RecipeCanvas.getGameTime());
        }
    }

    /**
     * Scaring saves holding in wasHolding and stamps lastEventTime. Unscaring restores holding and
     * moves holdStartTime forward by the time spent scared, so the hold resumes where it stopped:
     * a hold from 1000, scared from 1400 to 2000, gets holdStartTime 1600. The hold is dropped if
     * the leading edge is no longer in targetSlot.
     */
    public void setScared(boolean scared) {
        this.scared = scared;
        if (scared) {
            if (remainingTime < 1500) {
                RecipeCanvas.playSound(RecipeCanvas.soundFiles[5], 2);
            } else {
                RecipeCanvas.playSound(RecipeCanvas.soundFiles[8], 2);
            }
            wasHolding = holding;
            long ms = RecipeCanvas.getGameTime();
            lastDecayTime = ms;
            lastEventTime = ms;
            bodyAnimation.setTiming(scaredFrames, scaredDelays, RecipeCanvas.getGameTime());
            setMoveDirection(0);
            setVerticalDirection(0);
            super.bounds.y = startX;
            return;
        }
        holding = wasHolding;
        holdStartTime += RecipeCanvas.getGameTime() - lastEventTime;
        if ((super.bounds.x + (super.side == 1 ? super.bounds.width : 0)) / CookingScreen.instance.timer.slotUnitWidth != targetSlot) {
            holding = false;
            targetSlot = -1;
        }
        if (holding) {
            bodyAnimation.setTiming(stunnedFrames, stunnedDelays, RecipeCanvas.getGameTime());
        } else {
            bodyAnimation.setTiming(idleFrames, idleDelays, RecipeCanvas.getGameTime());
            setMoveDirection(super.side);
        }
    }

    public void onSwitch(boolean on) {
    }

    /**
     * The inherited finished flag is the stunned state that onCreate checks; fallStartTime times
     * its 300 ms and 600 ms steps.
     */
    public void setStunned(boolean stunned) {
        super.finished = stunned;
        if (stunned) {
            RecipeCanvas.playSound(RecipeCanvas.soundFiles[2], 2);
            bodyAnimation.setTiming(fallFrames, fallDelays, RecipeCanvas.getGameTime());
            fallStartTime = RecipeCanvas.getGameTime();
            return;
        }
        bodyAnimation.setTiming(idleFrames, idleDelays, RecipeCanvas.getGameTime());
    }

    public void init() {
        super.init();
        loadAnimation(RecipeCanvas.resourceLoader, "babka_with_rotation", 8, true);
        // The collision box keeps a quarter of the height set by loadAnimation.
        super.bounds.height /= 4;
        super.speed = RecipeCanvas.game.speedBase / 3;
    }

    /**
     * Field order here must match load exactly.
     */
    public void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        stream.writeBoolean(super.finished);
        stream.writeBoolean(completed);
        stream.writeInt(remainingTime);
        stream.writeBoolean(scared);
        stream.writeLong(lastEventTime);
        stream.writeLong(lastDecayTime);
        stream.writeLong(fallStartTime);
        stream.writeBoolean(holding);
        stream.writeLong(holdStartTime);
        stream.writeBoolean(wasHolding);
        stream.writeInt(targetSlot);
        stream.writeInt(startX);
        stream.writeInt(initialTime);
        stream.writeLong(totalTime);
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        super.finished = stream.readBoolean();
        completed = stream.readBoolean();
        remainingTime = stream.readInt();
        scared = stream.readBoolean();
        lastEventTime = stream.readLong();
        lastDecayTime = stream.readLong();
        fallStartTime = stream.readLong();
        holding = stream.readBoolean();
        holdStartTime = stream.readLong();
        wasHolding = stream.readBoolean();
        targetSlot = stream.readInt();
        startX = stream.readInt();
        initialTime = stream.readInt();
        totalTime = stream.readLong();
    }

    public void draw(GameGraphics graphics) {
        // The two shadows go at x - w/2 + 6 and x + w/2 - 6, 7 below getProgress(). For example,
        // shadow width 20 and x 100 give 96 and 104.
        int offset = 0 - 6;
        int gap = 10;
        int bottomMargin = 7;
        graphics.drawSprite(CookingScreen.shadowImage, super.bounds.x - CookingScreen.shadowImage.getWidth() / 2 - offset,
                CookingScreen.instance.getProgress() - bottomMargin);
        graphics.drawSprite(CookingScreen.shadowImage, super.bounds.x + CookingScreen.shadowImage.getWidth() / 2 + offset,
                CookingScreen.instance.getProgress() - bottomMargin);
        super.draw(graphics);
    }
}
