/*
 * Runs the falling items as a static world: updateAll moves each entity, hands finished ones on
 * and may spawn one new item per call. Spawned items come from a random ingredient widget's
 * center. Used items are kept in two pools, one for Monster and one for plain FoodItem, and reused
 * through initFood. saveAll and loadAll write and rebuild the entity list in one fixed field
 * order. reset must run before updateAll, since it creates the lists.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ItemSerializer {

    public static Vector entities;
    private static Vector pool;
    private static Vector specialPool;
    public static int[] baseXs = new int[]{80, 120, 160};
    public static final int[] timeouts = new int[]{1000};
    public static int[] spawnChances = new int[]{20, 35, 50};
    public static int[] spawnLimits = new int[]{30, 20, 15};

    public static int getHealth() {
        return CookingScreen.instance.getProgress();
    }

    public static int getSpawnX() {
        // With difficulty 2 and progress 40 this gives 160 + 20 = 180.
        return baseXs[RecipeCanvas.difficulty] + (RecipeCanvas.progress / 2);
    }

    public static void updateAll() {
        for (int i = 0; i < entities.size(); i++) {
            FoodItem f = (FoodItem) entities.elementAt(i);
            f.update();
            if (!(f instanceof Monster)) {
                if (f.gone) {
                    CookingScreen.instance.timer.addItem(f);
                    // Removing during the loop shifts the next element into slot i, so i is
                    // stepped back to avoid skipping it.
                    entities.removeElement(f);
                    i--;
                }
                // Still runs after a removal, but the gone check keeps a removed item from being
                // marked.
                if (f.isBelowFloor() && !f.collected && !f.gone) {
                    f.setCollected(true);
                }
            } else if (((Monster) f).isDead()) {
                recycle(f);
                i--;
            }
        }
        // One chance in getSpawnLimit per call: with difficulty 0 and progress 100, 30 - 5 gives 1
        // in 25.
        if (0 == RecipeCanvas.randomInt(getSpawnLimit())) {
            boolean spawnSeeded = false;
            // The bound is 10000 divided by a percentage, so this is true about that percent of
            // the time: 35 gives randomInt(285) < 100, about 35%.
            if (RecipeCanvas.randomInt(10000 / getSpawnChance()) < 100) {
                spawnSeeded = true;
            }
            int seedId = 0;
            // Pick an item that is in the recipe when seeded, otherwise one that is not
            do {
                seedId = RecipeCanvas.randomInt(FoodItem.foodImageNames.length);
            } while (!((CookingScreen.instance.recipe.indexOf(seedId) == -1 && spawnSeeded) || (CookingScreen.instance.recipe.indexOf(seedId) != -1 && !spawnSeeded)));
            int spawnX = RecipeCanvas.randomInt(CookingScreen.ingredients.size());
            BaseWidget base = (BaseWidget) CookingScreen.ingredients.elementAt(spawnX);
            base.setWalking(true);
            int startX = base.bounds.x + (base.bounds.width / 2);
            int startY = base.bounds.y + (base.bounds.height / 2);
            FoodItem item;
            // Food with penalty bit 4 is spawned as a Monster and drawn from the monster pool.
            if ((FoodItem.penalties[seedId] & 4) > 0) {
                if ((item = popFromPool(specialPool)) != null) {
                    item.initFood(seedId, startX, startY);
                } else {
                    item = new Monster(seedId, startX, startY);
                }
            } else if ((item = popFromPool(pool)) != null) {
                item.initFood(seedId, startX, startY);
            } else {
                item = new FoodItem(seedId, startX, startY);
            }
            entities.addElement(item);
        }
    }

    private static FoodItem popFromPool(Vector pool2) {
        if (pool2.size() > 0) {
            // Takes the oldest entry first.
            FoodItem f = (FoodItem) pool2.elementAt(0);
            pool2.removeElement(f);
            return f;
        }
        return null;
    }

    private static int getSpawnChance() {
        return spawnChances[RecipeCanvas.difficulty];
    }

    private static int getSpawnLimit() {
        // Spawns grow more frequent as progress rises, one step per 20 points.
        return spawnLimits[RecipeCanvas.difficulty] - (RecipeCanvas.progress / 20);
    }

    public static void drawAll(GameGraphics g, int layer) {
        switch (layer) {
            case 0:
                for (int i = 0; i < entities.size(); i++) {
                    ((FoodItem) entities.elementAt(i)).draw(g);
                }
                return;
            default:
                return;
        }
    }

    public static void reset() {
        // Also replaces the image cache, so loadAll starts with a new GameContext.
        RecipeCanvas.resourceLoader = new GameContext();
        entities = new Vector();
        pool = new Vector();
        specialPool = new Vector();
    }

    public static void recycle(FoodItem f) {
        entities.removeElement(f);
        if (f instanceof Monster) {
            specialPool.addElement(f);
        } else {
            pool.addElement(f);
        }
    }

    public static void saveEntity(FoodItem f, DataOutputStream out) throws IOException {
        // The Monster flag comes first so loadEntity knows which class to build before reading the
        // rest.
        out.writeBoolean(f instanceof Monster);
        out.writeInt(f.foodIndex);
        out.writeInt(f.bounds.x);
        out.writeInt(f.bounds.y);
        out.writeBoolean(f.collected);
        out.writeLong(f.collectTime);
        out.writeBoolean(f.gone);
        if (f instanceof Monster) {
            out.writeBoolean(((Monster) f).started);
            out.writeBoolean(((Monster) f).dead);
            // Only monsters write the extra block from save, and loadEntity reads it back only for
            // monsters.
            f.save(out);
        }
    }

    public static void saveAll(DataOutputStream out) throws IOException {
        out.writeInt(entities.size());
        for (int i = 0; i < entities.size(); i++) {
            saveEntity((FoodItem) entities.elementAt(i), out);
        }
    }

    public static void loadAll(DataInputStream in) throws IOException {
        reset();
        int total = in.readInt();
        for (int i = 0; i < total; i++) {
            entities.addElement(loadEntity(in));
        }
    }

    public static FoodItem loadEntity(DataInputStream in) throws IOException {
        boolean isMonster = in.readBoolean();
        // These three ints are the food index, x and y as saveEntity wrote them; they are passed
        // straight to the constructor.
        int spawnX = in.readInt();
        int spawnY = in.readInt();
        int startX = in.readInt();
        FoodItem f = isMonster ? new Monster(spawnX, spawnY, startX) : new FoodItem(spawnX, spawnY, startX);
        // Puts the saved y back into bounds, over whatever the constructor placed there.
        f.bounds.y = startX;
        f.collected = in.readBoolean();
        f.collectTime = in.readLong();
        f.gone = in.readBoolean();
        if (f.gone) {
            // A gone item resumes on its last frame alone, held for 1000 ms.
            f.bodyAnimation.reset(new int[]{FoodItem.foodFrameCounts[f.foodIndex] - 1}, timeouts, RecipeCanvas.getGameTime());
        }
        if (isMonster) {
            ((Monster) f).started = in.readBoolean();
            ((Monster) f).dead = in.readBoolean();
            if (((Monster) f).started) {
                // The food index decides the sequence, matching the choice in Monster.update.
                if (spawnX == 16) {
                    f.bodyAnimation.reset(Monster.dieFrames, Monster.dieDelays, RecipeCanvas.getGameTime());
                } else {
                    f.bodyAnimation.reset(Monster.walkFrames, Monster.walkDelays, RecipeCanvas.getGameTime());
                }
            }
            f.load(in);
        }
        return f;
    }
}
