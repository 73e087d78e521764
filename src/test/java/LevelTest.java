/*
 * Plays levels on the emulated phone through the real menus while the tests put products in place
 * directly. startGame starts the phone, stops the doors from dropping anything and wraps the
 * device so each vibrate duration is recorded. Each test calls play to start a level, then drop or
 * fall adds a product to EntityManager.entities and waits until the game takes it away, after
 * which shelves, trash bin, mood and pause state are checked. One shared phone and the static
 * screen carry state from test to test.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Playing a level. The tests share one phone and run in name order, so a failure replays the same way. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /**
     * Game screen of the latest play call.
     */
    static GameScreen screen;
    /**
     * A Vector, whose methods are synchronized, as vibrate may be called from a thread other than
     * the test's.
     */
    static final Vector<Integer> vibrations = new Vector<>();

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        // No products from the doors: each test drops its own.
        EntityManager.spawnTimers = new int[] {1 << 30, 1 << 30, 1 << 30};
        Device device = DeviceFactory.getDevice();
        // Every Device call is forwarded to the real device; vibrate's argument is recorded first.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    return method.invoke(device, args);
                }));
    }

    @Test
    public void easyLevelFromMenuPutsNeededOnShelfAndWrongInTrash() throws Exception {
        play("простой");
        int needed = screen.recipe.data[0];
        drop(needed);
        // The needed product goes on its shelf, and the shelf for the next step is selected.
        assertEquals(1, shelf(needed).getValue());
        assertTrue(shelf(screen.recipe.data[1]).selected);
        assertEquals(0, screen.trashBin.getValue());
        // A product outside the recipe leaves the shelf alone and adds 2 to the trash.
        drop(wrongType());
        assertEquals(1, shelf(needed).getValue());
        assertEquals(2, screen.trashBin.getValue());
    }

    @Test
    public void boyMoodFollowsTrashAndPoisonHorrifiesHim() throws Exception {
        play("простой");
        int full = screen.recipe.data[0];
        // Fills the shelf to the recipe's count, so a further drop of it goes to the trash
        // instead.
        screen.addToShelf(full, screen.recipe.countOf(full));
        drop(full);
        assertEquals(screen.recipe.countOf(full), shelf(full).getValue());
        assertEquals(2, screen.trashBin.getValue());
        // Type 14 puts the boy's mood in state 3 until the next drop recomputes it.
        drop(14);
        Phone.waitUntil(() -> GameScreen.cursor.getState() == 3, 2000);
        drop(wrongType());
        Phone.waitUntil(() -> GameScreen.cursor.getState() < 3, 2000);
        // Mood is the trash percentage over 25: 4 of 20 is 20 %, state 0.
        assertEquals(screen.trashBin.getPercent() / 25, GameScreen.cursor.getState());
        assertFalse(RecipeCanvas.world.hurt);
        // On easy the limit is 20, so 14 here plus 2 gives 16, or 80 %: mood 3, and the lady is
        // hurt.
        screen.trashBin.setValue((byte) (screen.recipeGenerator.getGarbageLimit() * 3 / 4 - 1));
        drop(wrongType());
        Phone.waitUntil(() -> RecipeCanvas.world.hurt && GameScreen.cursor.getState() == 3, 2000);
    }

    @Test
    public void cockroachWalksOffAndCatKnocksTheLadyDown() throws Exception {
        play("простой");
        String recipe = screen.recipe.name;
        // Type 16 falling at x 200 must leave past the left edge without reaching the trash.
        GameObject cockroach = fall(16, 200, screen.getProgress() + 5);
        assertTrue(cockroach.position.x + cockroach.position.width < 0);
        assertEquals(0, screen.trashBin.getValue());
        vibrations.clear();
        drop(15);
        // The cat pauses the lady and vibrates for 3500 ms; the level pauses only later, and
        // resuming keeps the recipe.
        Phone.waitUntil(() -> RecipeCanvas.world.paused && vibrations.contains(3500), 2000);
        Thread.sleep(2500);
        assertFalse(GameScreen.paused);
        Phone.waitUntil(() -> GameScreen.paused, 5000);
        kitchen();
        assertEquals(recipe, screen.recipe.name);

        // With vibration off, the same hit records no vibrate call.
        toggleVibro();
        vibrations.clear();
        drop(15);
        Phone.waitUntil(() -> RecipeCanvas.world.paused, 2000);
        Thread.sleep(300);
        assertTrue(vibrations.isEmpty());
        toggleVibro();
    }

    @Test
    public void fourProductsInALaneBringTheGrandmaWhoClearsIt() throws Exception {
        play("простой");
        Character grandma = (Character) RecipeCanvas.entityList.elementAt(0);
        for (int i = 0; i < 4; i++) {
            assertFalse(grandma.drawable);
            // Four products falling at x 200 fill lane 5, which brings the grandma; she must empty
            // it within 10 s.
            fall(wrongType(), 200, screen.getProgress() + 5);
        }
        int[] lanes = screen.objectBuffer.laneCounts;
        assertEquals(4, lanes[5]);
        Phone.waitUntil(() -> grandma.drawable, 2000);
        Phone.waitUntil(() -> lanes[5] == 0, 10000);
    }

    @Test
    public void fullShelvesFinishTheLevelWithANewRecipe() throws Exception {
        play("простой");
        ByteTable recipe = screen.recipe;
        int last = recipe.data[0];
        for (int i = 0; i < recipe.uniqueValues.length; i++) {
            // Fills every shelf, then takes one back from the first product's shelf, so a single
            // drop completes the recipe.
            screen.addToShelf(recipe.uniqueValues[i], recipe.counts[i]);
        }
        screen.addToShelf(last, -1);
        drop(last);
        Phone.waitUntil(() -> GameScreen.paused, 2000);
        assertFalse(screen.running);
        kitchen();
        // The next level starts with a different recipe and empty shelves.
        assertNotEquals(recipe.name, screen.recipe.name);
        assertEquals(0, shelf(screen.recipe.data[0]).getValue());
    }

    @Test
    public void fullTrashExplodesAndRestartsTheLevel() throws Exception {
        play("простой");
        String recipe = screen.recipe.name;
        drop(screen.recipe.data[0]);
        // One below the limit, so one wrong product's 2 reaches it: explosion, lock, a 3500 ms
        // vibration, then a restart of the same recipe with everything empty.
        screen.trashBin.setValue((byte) (screen.recipeGenerator.getGarbageLimit() - 1));
        vibrations.clear();
        drop(wrongType());
        Phone.waitUntil(() -> RecipeCanvas.exploding && RecipeCanvas.world.locked, 2000);
        Phone.waitUntil(() -> vibrations.contains(3500), 2000);
        Phone.waitUntil(() -> GameScreen.paused, 5000);
        kitchen();
        assertEquals(recipe, screen.recipe.name);
        assertEquals(0, screen.trashBin.getValue());
        assertEquals(0, shelf(screen.recipe.data[0]).getValue());
    }

    @Test
    public void harderLevelsCountTheOrderAndShrinkTheBin() throws Exception {
        play("средний");
        int first = screen.recipe.data[0];
        int later = screen.recipe.uniqueValues[1];
        // On medium, order counts: a product needed later goes to the trash, and 2 of a limit of
        // 10 is 20 %.
        drop(later);
        assertEquals(0, shelf(later).getValue());
        assertEquals(2, screen.trashBin.getValue());
        drop(first);
        assertEquals(1, shelf(first).getValue());
        assertEquals(20, screen.trashBin.getPercent());

        play("сложный");
        byte[] data = screen.recipe.data;
        // On hard the recipe's steps come in equal pairs, and one wrong product is already 40 % of
        // a limit of 5.
        for (int i = 0; i < data.length; i += 2) {
            assertEquals(data[i], data[i + 1]);
        }
        drop(wrongType());
        assertEquals(40, screen.trashBin.getPercent());
    }

    @Test
    public void ladyWalksAndJumpsInsideTheKitchen() throws Exception {
        play("простой");
        Lady lady = RecipeCanvas.world;
        int floor = lady.position.y;
        // Walking left to x 0 moves the catch box to her left; key code 51 walks her right until
        // her right edge is at 217, which moves the box to her right.
        walk(Phone.canvas.getKeyCode(Canvas.LEFT), () -> lady.position.x == 0);
        Phone.waitUntil(() -> box().x < lady.position.x, 2000);
        walk(51, () -> lady.position.x + lady.position.width == 217);
        Phone.waitUntil(() -> box().x > lady.position.x, 2000);
        // UP makes her jump over 20 px above the floor and land back on it.
        Phone.action(Canvas.UP);
        Phone.waitUntil(() -> lady.position.y > floor + 20, 3000);
        Phone.waitUntil(() -> lady.position.y == floor, 3000);
    }

    @Test
    public void grandmaMeetsALadyOfHerOwnHeight() {
        // Rectangles differing only in x must overlap at the matching edge.
        Rect grandma = new Rect(100, 20, 30, 50);
        assertTrue(grandma.overlapsLeftEdge(new Rect(80, 20, 30, 50), false));
        assertTrue(grandma.overlapsRightEdge(new Rect(120, 20, 30, 50), false));
    }

    /** Starts a new game at this difficulty from the menu, as a player does, and waits for the kitchen. */
    static void play(String difficulty) throws Exception {
        // In play the left soft key opens the menu; from the root menu 'новая' is needed before
        // the difficulty list.
        if (!Phone.canvas.paused) {
            Phone.leftSoft();
        }
        if (Phone.menu() == RecipeCanvas.rootMenu) {
            Phone.open("новая");
        }
        Phone.open(difficulty);
        screen = GameScreen.instance;
        assertTrue(screen.running);
        kitchen();
    }

    /** Waits until the level is played in the kitchen and the lady's catch box sits halfway up her. */
    static void kitchen() throws Exception {
        // Waits up to 60 s, including any explosion or level change still running.
        Phone.waitUntil(() -> !screen.running && !GameScreen.paused && !RecipeCanvas.exploding
                && box().y == RecipeCanvas.world.position.y + RecipeCanvas.world.position.height / 2, 60000);
    }

    /** Flips 'вибро' in the options menu and goes back to the game. */
    static void toggleVibro() throws Exception {
        // Pauses first; from a submenu 'вернуться' leads back to the root before 'опции'.
        Phone.leftSoft();
        if (Phone.menu() != RecipeCanvas.rootMenu) {
            Phone.open("вернуться");
        }
        Phone.open("опции");
        Phone.open("вибро");
        // LEFT flips the value; the two 'вернуться' presses return to the game.
        Phone.action(Canvas.LEFT);
        Phone.open("вернуться");
        Phone.open("вернуться");
        assertFalse(Phone.canvas.paused);
    }

    /** Holds the key until the lady gets to a wall, and a while longer: she stays there. */
    static void walk(int key, Phone.Condition atWall) throws Exception {
        Phone.keyPressed(key);
        Phone.waitUntil(atWall, 5000);
        Thread.sleep(500);
        assertTrue(atWall.holds());
        Phone.keyReleased(key);
    }

    /**
     * Reads the lady's private catch box by reflection.
     */
    static Rect box() throws Exception {
        Field f = Lady.class.getDeclaredField("bounds");
        f.setAccessible(true);
        return (Rect) f.get(RecipeCanvas.world);
    }

    /** Puts a product on the top line of the lady's catch box and lets the game take it. */
    static GameObject drop(int type) throws Exception {
        Rect box = box();
        // Middle of the box's top row, since y grows upward: a box at y 40 with height 20 gives
        // 59.
        return fall(type, box.x + box.width / 2, box.y + box.height - 1);
    }

    static GameObject fall(int type, int x, int y) throws Exception {
        // Types 15 and up are built as Enemy; the call then waits up to 10 s for the game to
        // remove the product.
        GameObject product = type >= 15 ? new Enemy(type, x, y) : new GameObject(type, x, y);
        EntityManager.entities.addElement(product);
        Phone.waitUntil(() -> !EntityManager.entities.contains(product), 10000);
        return product;
    }

    static Gauge shelf(int type) {
        // Shelf gauge at the recipe's index for this type.
        return GameScreen.shelves[screen.recipe.indexOf(type)];
    }

    static int wrongType() {
        // Smallest type that the recipe does not contain.
        int type = 0;
        while (screen.recipe.contains(type)) {
            type++;
        }
        return type;
    }
}
