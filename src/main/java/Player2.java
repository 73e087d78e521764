/*
 * The player character. Key presses become walking and jumping, and the body strip, a squat strip
 * shown while busy, a steam bubble and an explosion are animated. Each frame, a small hit box in
 * front of the body is checked against the slider enemy and against food items. update() first
 * runs GameSprite movement, then timers that end the landing squat, ducking and the busy state,
 * then the slider and food rules. Collected food goes to the Settings object and raises the pan.
 * The overridden setX/setY keep the hit box following bounds, and save/load append this class's
 * fields after the base class's in a fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Player2 extends GameSprite {
    private int[] walkFrames = {8, 9, 10};
    private int[] walkDurations = {100, 100, 100};

    /**
     * Squat strip used while busy.
     */
    private int[] stepFrames = {0, 1, 2, 3, 4, 5};
    /**
     * The last frame's 20000 ms holds the final pose.
     */
    private int[] stepDurations = {200, 200, 200, 200, 200, 20000};

    private int[] idleFrames = {7, 0, 1, 2, 3, 4, 5, 6};
    /**
     * This sequence is started with distanceTravelled as its time, so GameSprite.draw advances it
     * by distance walked and each 8 counts pixels per frame. Update and resetAnimation then set
     * frameIndex to 1.
     */
    private int[] idleDurations = {8, 8, 8, 8, 8, 8, 8, 8};

    /**
     * The 10000 ms second frame holds through the rise; update waits for frameIndex 1 before the
     * jump gains vertical speed.
     */
    private int[] jumpFrames = {11, 12};
    private int[] jumpDurations = {100, 10000};

    private int[] duckFrames = {13};
    private int[] duckDurations = {10000};

    /**
     * Landing frame, shown by setVerticalDirection(0) with duckDurations.
     */
    private int[] hitFrames = {11};

    /**
     * Set to 0 at each jump start and tested in update together with the jump frame.
     */
    private int nibbleCount;
    private boolean squatting;
    private long squatStartTime;
    public boolean armed;
    private Rect hitBox;
    /**
     * Receives collected food; save/load also store its count.
     */
    private Settings stats;
    public Animation bubble = new Animation();
    private int[] bubbleFrames = {0, 1, 2, 3};
    private int[] bubbleDurations = {300, 300, 300, 300};
    private Animation squatAnimation = new Animation();

    public Player2(GameContext ctx, Settings settings) {
        super(ctx);
        // The body strip comes from RecipeCanvas.resourceLoader and the others from ctx.
        // loadAnimation also creates bounds, which setX and alignHitBox below need.
        loadAnimation(RecipeCanvas.resourceLoader, "lady_with_rotation", 14, true);
        loadAnimationInto(bubble, ctx, "steam", 4, false);
        loadAnimationInto(super.animator, ctx, "explosion", 8, false);
        loadAnimationInto(squatAnimation, ctx, "lady_padaet_with_rotation", 6, true);
        bubble.setSequence(bubbleFrames, bubbleDurations, RecipeCanvas.getGameTime());
        // hitBox must exist before setX, because the overridden setX calls alignHitBox.
        hitBox = new Rect(0, 0, 15, 10);
        // Clears busy and calls vibrate2(0).
        setBusy(false, 0);
        stats = settings;
        setX(108);
        maxDistance = 60;
        alignHitBox();
        // This replaces the x that alignHitBox just set, putting the hit box's right edge on
        // bounds' right edge. For example, bounds x 108 and width 10 give 103 instead of 113.
        hitBox.x = bounds.x + bounds.width - hitBox.width;
    }

    public void draw(GameGraphics g) {
        int shadowOffset = 10;
        int x;

        // Shadow under the player, shifted by the side she faces
        if (side == 1) {
            // Side 1 puts the shadow 12 px left of bounds.x; any other side puts it 2 px left.
            x = bounds.x - (shadowOffset + 2);
        } else {
            x = bounds.x - (shadowOffset - 8);
        }

        int y = CookingScreen.instance.getFloorY() - 7;
        g.drawSprite(CookingScreen.shadowImage, x, y);

        // While busy, the squat strip runs on game time and is mirrored by side, because direction
        // may be 0. In the air, the body runs on game time and is mirrored by direction. Otherwise
        // the base draw picks the clock.
        if (busy) {
            int bx = bounds.x;
            int by = bounds.y;
            long currentTime = RecipeCanvas.getGameTime();
            squatAnimation.setTime(currentTime);
            squatAnimation.setPosition(bx - bounds.width / 2, by);

            if (side == -1) {
                squatAnimation.mirror = 1;
                super.facing = -1;
            } else if (side == 1) {
                squatAnimation.mirror = 0;
                super.facing = 1;
            }

            squatAnimation.draw(g);

            if (RecipeCanvas.launchMode != 0) {
                g.setColor(0);
                g.drawRect(bx, by, bounds.width, bounds.height);
            }
        } else if (super.verticalDirection != 0) {
            int bx = bounds.x;
            int by = bounds.y;
            long currentTime = RecipeCanvas.getGameTime();
            bodyAnimation.setTime(currentTime);
            bodyAnimation.setPosition(bx - bounds.width / 2, by);

            if (super.direction == -1) {
                bodyAnimation.mirror = 1;
                super.facing = -1;
            } else if (super.direction == 1) {
                bodyAnimation.mirror = 0;
                super.facing = 1;
            }

            bodyAnimation.draw(g);

            if (RecipeCanvas.launchMode != 0) {
                g.setColor(0);
                g.drawRect(bx, by, bounds.width, bounds.height);
            }
        } else {
            super.draw(g);
        }

        // The bubble is centred on the hit box, 15 px below its bottom edge, and is hidden while
        // busy.
        if (showingBubble && !busy) {
            int bubbleX = hitBox.x;

            if (side == 1) {
                bubbleX += 35;
            }

            int bubbleY = hitBox.y + hitBox.height + 15;
            bubble.setTime(RecipeCanvas.getGameTime());
            bubble.setPosition(hitBox.x + hitBox.width / 2 - bubble.getWidth() / 2, bubbleY);
            bubble.draw(g);
        }

        // The explosion animator draws at the hit box's bottom edge while running, unless the
        // player is busy or armed.
        if (running && !busy && !armed) {
            int animX = hitBox.x;

            if (side == 1) {
                animX += 35;
            }

            int animY = hitBox.y + hitBox.height;
            super.animator.setTime(RecipeCanvas.getGameTime());
            super.animator.setPosition(hitBox.x + hitBox.width / 2 - super.animator.getWidth() / 2, animY);
            super.animator.draw(g);
        }

        // Debug outline of the hit box, shown only in a nonzero launchMode.
        if (RecipeCanvas.launchMode != 0) {
            g.setColor(0);
            g.drawRect(hitBox.x, hitBox.y, hitBox.width, hitBox.height);
        }
    }

    public void update() {
        // Base movement runs first, so the speed chosen below takes effect from the next frame.
        super.update();

        // In the air, sideways speed doubles: 200 px/s instead of 100.
        if (super.verticalDirection != 0) {
            speed = 200;
        } else {
            speed = 100;
        }

        // The jump starts rising once its animation reaches the second frame
        if (super.verticalDirection == 1 && bodyAnimation.frameIndex == 1 && nibbleCount == 0) {
            // verticalSpeed has been 0 since setVerticalDirection(1). Restamping lastVerticalTime
            // stops the waiting time from counting as rise.
            verticalSpeed = 300;
            super.lastVerticalTime = RecipeCanvas.getGameTime();
        }

        // Landing sets squatting; after 100 ms the distance-driven idle sequence resumes from
        // frame 1.
        if (squatting && RecipeCanvas.getGameTime() - squatStartTime > 100L) {
            System.out.print(new StringBuffer().append("squated").append(squatting).toString());
            bodyAnimation.setSequence(idleFrames, idleDurations, distanceTravelled);
            bodyAnimation.frameIndex = 1;
            squatting = false;
        }

        // Ducking lasts hideDelay (250 ms unless changed) from lastActionTime.
        if (ducking && RecipeCanvas.getGameTime() - super.lastActionTime > hideDelay) {
            setDucking(false);
        }

        // Once sitDuration (3500 ms by default) has passed since setBusy(true, ...), the level is
        // finished.
        if (busy && RecipeCanvas.getGameTime() - hideStartTime > sitDuration) {
            RecipeCanvas.board.finishLevel(true, true);
        }

        // findNearby returns its shared vector, so this result must be used up before the food
        // search below clears it.
        Vector nearbyEnemies = findNearby(RecipeCanvas.sprites, hitBox);
        BabkaSlider bs;

        if (!nearbyEnemies.isEmpty()) {
            // Only the first nearby sprite is handled.
            GameSprite enemy = (GameSprite) nearbyEnemies.elementAt(0);

            if (enemy instanceof BabkaSlider) {
                bs = (BabkaSlider) enemy;

                // When touching an unfinished slider whose remainingTime is at most 0 while not
                // busy, an odd value from randomInt(10000) stuns it, but only if the player is on
                // the ground.
                if (!((GameSprite) bs).finished && !busy && bs.remainingTime <= 0) {
                    int rand = RecipeCanvas.randomInt(10000);

                    if (rand % 2 != 0 && super.verticalDirection == 0) {
                        bs.setStunned(true);
                    }
                }

                // Standing still, or moving the same way as the slider, switches the slider off. A
                // still player whose side matches the slider's direction, or any player with side
                // 0, is pushed 15 px in the slider's direction.
                if (super.direction == 0 || super.direction == ((GameSprite) bs).direction) {
                    bs.onSwitch(false);

                    if (super.direction == 0 && side == ((GameSprite) bs).direction) {
                        setX(bounds.x + 15 * ((GameSprite) bs).direction);

                        if (bs.bounds.x + bs.bounds.width > bounds.x) {
                        }
                    } else if (side == 0) {
                        setX(bounds.x + 15 * ((GameSprite) bs).direction);
                    }
                } else {
                    // Moving against the slider switches it on. Once it is completed, each update
                    // more than 300 ms after its lastEventTime takes 100 from its remainingTime
                    // while that value is positive.
                    if (!bs.completed) {
                        bs.onSwitch(true);
                    }

                    if (bs.completed && RecipeCanvas.getGameTime() - bs.lastEventTime > 300L && bs.remainingTime > 0) {
                        bs.remainingTime -= 100;
                    }
                }
            }
        } else {
            // With nothing nearby, element 0 of RecipeCanvas.sprites is taken as the slider, so
            // that list must be non-empty and hold a BabkaSlider first; a completed slider is
            // switched off.
            bs = (BabkaSlider) RecipeCanvas.sprites.elementAt(0);

            if (bs.completed) {
                bs.onSwitch(false);
            }
        }

        Vector nearbyFoods = findNearby(ItemSerializer.items, hitBox);

        // Food is ignored while busy or running, or after the level is won.
        if (nearbyFoods.size() > 0 && !busy && !running && !CookingScreen.won) {
            for (int i = 0; i < nearbyFoods.size(); i++) {
                GameSprite item = (GameSprite) nearbyFoods.elementAt(i);

                if (item instanceof FoodItem) {
                    FoodItem food = (FoodItem) item;

                    // A falling item below the floor ends the whole update, so any items after it
                    // wait for a later frame.
                    if (food instanceof FallingItem && ((FallingItem) food).isBelowFloor()) {
                        return;
                    }

                    // addItem records the food and reports whether it was the right one. The item
                    // then leaves the shared item list; this does not disturb nearbyFoods, which
                    // is a separate vector.
                    boolean correctFood = stats.addItem(food);
                    ItemSerializer.removeItem(food);

                    // Food 14 always adds 3 to the pan. Other food adds the pot level over 25, so
                    // level 80 gives 3 and level 20 gives 0.
                    if (food.foodIndex == 14) {
                        CookingScreen.pan.increase(3);
                    } else {
                        CookingScreen.pan.increase(CookingScreen.instance.pot.getLevel() / 25);
                    }

                    // Food 15 starts the busy squat with sound 0 and skips the penalty and ducking
                    // checks.
                    if (food.foodIndex == 15) {
                        setBusy(true, 0);
                        RecipeCanvas.playSound(RecipeCanvas.soundFiles[0], 2);
                        continue;
                    }

                    // Bit 0 of penalty makes the player duck, then plays sound 3 when the pot
                    // level is above 75 and sound 7 otherwise.
                    if ((food.penalty & 1) > 0) {
                        setDucking(true);

                        if (CookingScreen.instance.pot.getLevel() > 75) {
                            RecipeCanvas.playSound(RecipeCanvas.soundFiles[3], 2);
                            continue;
                        }

                        RecipeCanvas.playSound(RecipeCanvas.soundFiles[7], 2);
                        continue;
                    }

                    // Right and wrong food both make the player duck; only right food may also
                    // play sound 4, when randomInt(3) returns 0.
                    if (correctFood) {
                        setDucking(true);

                        if (RecipeCanvas.randomInt(3) == 0) {
                            RecipeCanvas.playSound(RecipeCanvas.soundFiles[4], 2);
                        }
                    } else {
                        setDucking(true);
                    }
                }
            }
        }
    }

    public void onKeyDown(int key, int code) {
        long currentTime = RecipeCanvas.getGameTime();

        // All keys are ignored while busy, running or hit, or after winning.
        if (!busy && !running && !hit && !CookingScreen.won) {
            // Codes 49 and 51 also pass the jump test below, so one code both moves and jumps.
            if (key == 2 || code == 49) {
                lastMoveTime = currentTime;
                setMoveDirection(-1);
            }

            if (key == 5 || code == 51) {
                lastMoveTime = currentTime;
                setMoveDirection(1);
            }

            if (key == 1 || code == 49 || code == 51) {
                // The clock is restamped even in the air, but a new jump starts only from
                // verticalDirection 0, and it resets verticalTravel.
                super.lastVerticalTime = currentTime;

                if (super.verticalDirection == 0) {
                    setVerticalDirection(1);
                    verticalTravel = 0;
                }
            }
        }
    }

    public void onKeyUp(int key, int code) {
        // A release stops movement only if it matches the current direction, so releasing left
        // while moving right has no effect.
        if ((key == 2 || code == 49) && super.direction == -1) {
            setMoveDirection(0);
        }

        if ((key == 5 || code == 51) && super.direction == 1) {
            setMoveDirection(0);
        }
    }

    public void setX(int x) {
        super.setX(x);
        alignHitBox();
    }

    private void alignHitBox() {
        // Facing -1 puts the hit box wholly left of bounds; facing 1 makes it overlap bounds'
        // right edge by 5 px. With bounds x 108, width 10 and the 15 px box, that gives 93 or 113.
        // facing changes only in draw, so the box switches sides at the next setX or setY after
        // that.
        if (super.facing == -1) {
            hitBox.x = bounds.x - hitBox.width;
        } else if (super.facing == 1) {
            hitBox.x = bounds.x + bounds.width - 5;
        }

        // The hit box top sits at half the body's height.
        hitBox.y = bounds.y + bounds.height / 2;
    }

    public void setY(int y) {
        super.setY(y);
        alignHitBox();
    }

    public void setBusy(boolean flag, int dir) {
        busy = flag;

        if (flag) {
            // A dir of 0 keeps the current side.
            if (dir != 0) {
                side = dir;
            }

            // The squat strip restarts from its first frame, and hideStartTime is what update
            // compares with sitDuration.
            squatAnimation.setSequence(stepFrames, stepDurations, RecipeCanvas.getGameTime());
            hideStartTime = RecipeCanvas.getGameTime();
            RecipeCanvas.vibrate2(1);
        } else {
            RecipeCanvas.vibrate2(0);
        }
    }

    public void setVerticalDirection(int dir) {
        super.setVerticalDirection(dir);

        // Direction 1 starts a jump at zero vertical speed until update sees frame 1. Direction -1
        // shows the duck frame. Direction 0 shows the landing frame and arms the 100 ms squat
        // timer.
        if (super.verticalDirection == 1) {
            nibbleCount = 0;
            verticalSpeed = 0;
            bodyAnimation.setSequence(jumpFrames, jumpDurations, RecipeCanvas.getGameTime());
        } else if (dir == -1) {
            bodyAnimation.setSequence(duckFrames, duckDurations, RecipeCanvas.getGameTime());
        } else if (dir == 0) {
            bodyAnimation.setSequence(hitFrames, duckDurations, RecipeCanvas.getGameTime());
            squatStartTime = RecipeCanvas.getGameTime();
            squatting = true;
        }
    }

    /**
     * Same reset that update performs when the squat timer expires.
     */
    public void resetAnimation() {
        bodyAnimation.setSequence(idleFrames, idleDurations, distanceTravelled);
        bodyAnimation.frameIndex = 1;
        squatting = false;
    }

    public void setBubble(boolean flag) {
        showingBubble = flag;

        if (showingBubble) {
            // Records when the bubble came on.
            lastStoppedTime = RecipeCanvas.getGameTime();
        }
    }

    private void setDucking(boolean flag) {
        ducking = flag;

        // Ducking runs the walk frames on game time, since draw uses the clock while ducking is
        // set; clearing it returns to the distance-driven idle sequence.
        if (ducking) {
            bodyAnimation.setSequence(walkFrames, walkDurations, RecipeCanvas.getGameTime());
            super.lastActionTime = RecipeCanvas.getGameTime();
        } else {
            bodyAnimation.setSequence(idleFrames, idleDurations, distanceTravelled);
        }
    }

    public void save(DataOutputStream dos) throws IOException {
        // These fields follow the base class's, and load must read them in this same order.
        super.save(dos);
        dos.writeBoolean(super.stopped);
        dos.writeLong(super.lastActionTime);
        dos.writeLong(hideStartTime);
        dos.writeLong(lastStoppedTime);
        dos.writeLong(startTime);
        dos.writeBoolean(hit);
        dos.writeBoolean(ducking);
        dos.writeBoolean(busy);
        dos.writeBoolean(showingBubble);
        dos.writeBoolean(running);
        dos.writeBoolean(squatting);
        dos.writeLong(squatStartTime);
        dos.writeBoolean(armed);
        hitBox.save(dos);
        // Only stats.count is stored, so stats must already exist when loading.
        dos.writeInt(stats.count);
        bubble.save(dos);
        squatAnimation.save(dos);
        super.animator.save(dos);
    }

    public void load(DataInputStream dis) throws IOException {
        super.load(dis);
        super.stopped = dis.readBoolean();
        super.lastActionTime = dis.readLong();
        hideStartTime = dis.readLong();
        lastStoppedTime = dis.readLong();
        startTime = dis.readLong();
        hit = dis.readBoolean();
        ducking = dis.readBoolean();
        busy = dis.readBoolean();
        showingBubble = dis.readBoolean();
        running = dis.readBoolean();
        squatting = dis.readBoolean();
        squatStartTime = dis.readLong();
        armed = dis.readBoolean();
        // The saved hit box is read back as-is rather than realigned, since the base load sets
        // bounds directly.
        hitBox.load(dis);
        stats.count = dis.readInt();
        bubble.load(dis);
        squatAnimation.load(dis);
        super.animator.load(dis);
    }
}
