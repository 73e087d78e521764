/*
 * Drives ReceiptStore directly on one phone, with tests in name order, and checks how removing
 * user recipes affects a saved game. In the overall numbering the level recipes come first, and
 * remove takes a user list position plus one. saveGameOnUserRecipe forces the random recipe choice
 * onto one user recipe. It records that game in savedRecipe and in the returned summary, which c
 * compares against and d deletes.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: ReceiptStore, the user recipes in 'userReceiptsStore'. One phone, tests in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecipeStoreTest {

    private static String savedRecipe;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void a_newRecipesAreListedInTheOrderMade() throws Exception {
        // The list must come back in call order, whether the first argument is -1 or 0.
        ReceiptStore.add(-1, "один", new byte[] {1, 1}, 2);
        ReceiptStore.add(-1, "два", new byte[] {2, 2}, 2);
        ReceiptStore.add(0, "три", new byte[] {3, 3}, 2);
        assertEquals(Arrays.asList("один", "два", "три"), ReceiptStore.getList());
    }

    @Test
    public void c_deletingOtherRecipesKeepsSaveOnItsRecipeDifficultyAndProgress() throws Exception {
        // The list is now один, два, три, четыре, so index 1 is 'два'.
        ReceiptStore.add(-1, "четыре", new byte[] {6, 6}, 2);
        ReceiptStore.getList();
        String saved = saveGameOnUserRecipe(1);

        // Position 3 is 'три', which comes after 'два'.
        ReceiptStore.remove(3); // after the saved game's recipe
        ReceiptStore.getList();
        assertEquals(saved, loadGame());

        // Position 1 is 'один'. 'два' moves up one place, and the save must still follow it.
        ReceiptStore.remove(1); // before it
        ReceiptStore.getList();
        assertEquals(saved, loadGame());
    }

    @Test
    public void d_deletingSavedGamesRecipeDropsSaveAndHidesLoad() throws Exception {
        // Adding one turns the list index into remove's numbering.
        ReceiptStore.remove(ReceiptStore.getList().indexOf(savedRecipe) + 1);
        assertTrue(RecipeCanvas.loadItem.isHidden());
        // The saved game's record is gone as well.
        assertEquals(0, ((RecordStore) Phone.field("gameStore")).getNumRecords());
    }

    /**
     * Starts a medium game whose recipe chooser lands on the user recipe at this list index, fills
     * its first shelf by one and saves it from the menu. Returns what loadGame should restore.
     */
    private static String saveGameOnUserRecipe(int index) throws Exception {
        // Position of the user recipe among all recipes, with the level recipes first.
        final int target = ReceiptStore.levelReceipts.length + index;
        // The long product avoids int overflow, and the +1 offsets the truncation of the division.
        // For example, with 6 level recipes and 4 user recipes, index 1 gives target 7, and 7 ×
        // 2147483647 / 10 + 1 is 1503238553.
        final int value = (int) ((long) target * Integer.MAX_VALUE / ReceiptStore.recipeCount() + 1);
        Random random = RecipeCanvas.random;
        // Every nextInt call returns value until the original Random is restored below.
        RecipeCanvas.random = new Random() {
            public int nextInt() {
                return value;
            }
        };
        // Cleared so the wait below cannot pass on a count left from an earlier game.
        Phone.canvas.recipeCount = 0;
        toMainMenu();
        Phone.open("новая");
        Phone.open("средний");
        GameScreen screen = GameScreen.instance;
        // Waits up to 20 s for the chooser to reach target.
        Phone.waitUntil(() -> screen.recipe != null && Phone.canvas.recipeCount == target, 20000);
        RecipeCanvas.random = random;
        Phone.waitUntil(() -> RecipeCanvas.world != null && !screen.running, 40000);
        toMainMenu();
        // Setting shelf 0 to 1 makes the saved game differ from a fresh game on the same recipe.
        GameScreen.shelves[0].setValue((byte) 1);
        Phone.open("сохранить");
        savedRecipe = GameScreen.instance.recipe.name;
        return level();
    }

    private static String loadGame() throws Exception {
        toMainMenu();
        Phone.open("загрузить");
        String loaded = level();
        toMainMenu();
        return loaded;
    }

    private static String level() {
        return GameScreen.instance.recipe.name + " difficulty " + RecipeCanvas.difficulty
                + " shelf " + GameScreen.shelves[0].getValue();
    }

    private static void toMainMenu() throws Exception {
        if (!Phone.canvas.paused) {
            Phone.leftSoft(); // 'меню'
        }
        while (RecipeCanvas.menuPath.size() > 0) {
            Phone.open("вернуться");
        }
    }
}
