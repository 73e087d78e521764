/*
 * Drives the recipe editor only through key presses on one phone, in test name order, and reads
 * its state through Phone.field. The editor has three screens. A picker fills five product slots.
 * An ordering screen appends the product under the cursor on FIRE. A name entry has ten positions.
 * The left soft key moves forward and the right one goes back. The user list is root entry 5,
 * sub-entry 2, and its length carries over between tests: a leaves one recipe, f adds a second and
 * h deletes one.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: the recipe editor under 'рецепты'. The tests share one phone and run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecipeEditorTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void a_recipeMadeWithEditorKeysIsListedAndStored() throws Exception {
        toRecipes();
        Phone.open("новый");
        // Products 2 and 7 go into slots 0 and 1.
        pick(2, 7);
        Phone.leftSoft(); // 'далее'
        // FIRE on slot 0 appends 2. RIGHT moves to slot 1, and two FIREs append 7 twice, giving
        // {2, 7, 7}.
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.leftSoft(); // 'далее'
        letter(1); // 'б'
        save();

        // The name is padded with spaces to ten positions.
        assertEquals("б         ", shown());
        assertEquals(1, list().length);
        int levels = ReceiptStore.levelReceipts.length;
        // The recipe count is the level recipes plus the user recipes, and get(1) is the first
        // user recipe.
        assertEquals(levels + 1, ReceiptStore.recipeCount());
        assertArrayEquals(new byte[] {2, 7, 7}, ReceiptStore.get(1).data);
    }

    @Test
    public void b_editorRefusesEmptySlotsEmptySequenceAndUntouchedName() throws Exception {
        toRecipes();
        Phone.open("новый");
        // Moving on with no product picked keeps the picker open.
        Phone.leftSoft();
        assertTrue("no product picked", (Boolean) Phone.field("inProductMenu"));
        pick(3);
        // LEFT goes back to slot 0, and key -8 empties it.
        Phone.action(Canvas.LEFT);
        Phone.press(-8);
        Phone.leftSoft();
        assertTrue("the only slot emptied", (Boolean) Phone.field("inProductMenu"));

        pick(3);
        Phone.leftSoft();
        assertTrue(Phone.canvas.inReceipt);
        Phone.leftSoft();
        assertTrue("empty sequence", Phone.canvas.inReceipt);
        // 41 appends stop at 40 items.
        for (int i = 0; i < 41; i++) {
            Phone.action(Canvas.FIRE);
        }
        assertEquals(40, Phone.canvas.itemCount);
        for (int i = 0; i < 40; i++) {
            // Each press of -8 removes one item, so forty presses empty the sequence.
            Phone.press(-8);
        }
        Phone.leftSoft();
        assertTrue("sequence emptied by BackSpace", Phone.canvas.inReceipt);

        // One item makes the sequence valid, so the next press reaches the name entry.
        Phone.action(Canvas.FIRE);
        Phone.leftSoft();
        assertTrue((Boolean) Phone.field("inNameEntry"));
        save();
        assertTrue("untouched name", (Boolean) Phone.field("inNameEntry"));
        Phone.action(Canvas.LEFT); // wraps to the last position, 9
        // FIRE opens the letter grid at 'а'. One row down lands on 'а' + 11, 'л', which goes into
        // position 9.
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.DOWN); // one row down from 'а': eleven letters a row on this 176-pixel screen
        Phone.action(Canvas.FIRE);
        assertEquals("         л", Phone.field("nameText"));
        // Blanking the only letter leaves an all-space name, which save refuses again.
        Phone.press(-8);
        save();
        assertTrue("name blanked again", (Boolean) Phone.field("inNameEntry"));
        assertEquals(1, list().length);
        leaveEditor();
    }

    @Test
    public void c_backFromOrderingKeepsSlotsAndSequence() throws Exception {
        toRecipes();
        Phone.open("новый");
        // 4 and 5 go into slots 0 and 1. FIRE, RIGHT, FIRE, LEFT, FIRE then append 4, 5 and 4.
        pick(4, 5);
        Phone.leftSoft();
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        Phone.rightSoft(); // 'назад' to the picker
        // There are five slots, with -1 for an empty one. Going back must not clear the picks.
        assertArrayEquals(new byte[] {4, 5, -1, -1, -1}, (byte[]) Phone.field("slots"));
        Phone.leftSoft();
        // Moving forward again keeps the three-item sequence.
        assertEquals(3, Phone.canvas.itemCount);
        assertEquals("[4, 5, 4]", Arrays.toString(Arrays.copyOf(Phone.canvas.receiptItems, 3)));
        leaveEditor();
    }

    @Test
    public void e_cancelledEditorLeavesLevelRecipesWhole() throws Exception {
        toRecipes();
        Phone.open("новый");
        // Starts a recipe with product 1 and one item, then cancels it. The simple game started
        // next must still get a whole level recipe.
        pick(1);
        Phone.leftSoft();
        Phone.action(Canvas.FIRE);
        leaveEditor();
        Phone.open("вернуться");
        Phone.open("новая");
        Phone.open("простой");
        GameScreen screen = GameScreen.instance;
        // Waits up to 40 s until the lady exists and the board has stopped running.
        Phone.waitUntil(() -> RecipeCanvas.world != null && !screen.running, 40000);
        int caught = 0;
        for (int count : screen.recipe.counts) {
            caught += count;
        }
        // The counts of the level's recipe must add up to its data length. The recipe name serves
        // as the failure message.
        assertEquals(screen.recipe.name, screen.recipe.data.length, caught);
    }

    @Test
    public void f_changeOpensChosenRecipeAndSaveReplacesIt() throws Exception {
        toRecipes();
        // Adds a second recipe named 'в' from product 9 with sequence {9, 9}, so the list holds
        // 'б' and 'в'.
        make(2, 9); // 'в': {9, 9}
        // Two DOWN presses move the selection to sub-entry 2, the list. Up to three RIGHT presses
        // step through it until 'в' shows.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        for (int i = 0; i < 3 && !shown().equals("в         "); i++) {
            Phone.action(Canvas.RIGHT);
        }
        // Remembers this list position; the save below must replace the recipe there instead of
        // adding one.
        int position = MenuItem.getOptionIndex(listItem());
        Phone.action(Canvas.FIRE);
        Phone.open("изменить");
        // The stored sequence was {9, 9}, so only slot 0 holds a product.
        assertArrayEquals(new byte[] {9, -1, -1, -1, -1}, (byte[]) Phone.field("slots"));
        Phone.leftSoft();
        // Appends a third 9. Leaving for the picker and coming back must keep it.
        Phone.action(Canvas.FIRE);
        Phone.rightSoft(); // 'назад' to the picker and on again keeps the edited sequence
        Phone.leftSoft();
        Phone.leftSoft();
        // Moves from position 0, which holds 'в', to position 1.
        Phone.action(Canvas.RIGHT); // name position 1
        letter(3); // 'г'
        save();
        assertEquals(2, list().length);
        assertEquals("вг        ", list()[position]);
        // The recipe at list position p is get(p + 1). Its data is now {9, 9, 9}.
        assertArrayEquals(new byte[] {9, 9, 9}, ReceiptStore.get(position + 1).data);
    }

    @Test
    public void g_changeAfterCancelledNewOpensShownRecipe() throws Exception {
        toRecipes();
        Phone.open("новый");
        Phone.rightSoft(); // 'назад' without a recipe
        // The list entry has an empty title, so open finds it by "".
        Phone.open(""); // the recipe list, as shown
        String chosen = shown();
        Phone.open("изменить");
        // 'изменить' must load the recipe the list shows, not whatever the cancelled new recipe
        // left in the editor.
        assertEquals(chosen, Phone.field("nameText"));
        leaveEditor();
    }

    @Test
    public void h_deleteRemovesShownRecipeAndReturnsToList() throws Exception {
        toRecipes();
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.DOWN);
        // LEFT steps back one recipe in the list before the list is opened.
        Phone.action(Canvas.LEFT);
        String chosen = shown();
        Phone.open("");
        Phone.open("удалить");
        boolean panel = (Boolean) Phone.field("recipePanelOpen");
        // If 'удалить' opened the transfer panel, waits up to 5 s for its connection error and
        // closes it, so the asserts below still see the menu. The panel flag is asserted last.
        if (panel) {
            Phone.waitUntil(() -> (Boolean) Phone.field("connectionError"), 5000);
            Phone.rightSoft();
        }
        assertFalse(Arrays.asList(list()).contains(chosen));
        assertEquals(1, list().length);
        assertFalse("'передать' opened after delete", panel);
        // After deleting, the menu on screen is 'рецепты' itself.
        assertEquals("рецепты", Phone.menu().label);
    }

    /** In the picker: fills the slots from the cursor on with these products. */
    private static void pick(int... products) throws Exception {
        for (int product : products) {
            Phone.action(Canvas.FIRE);
            // Steps RIGHT up to 13 times until pickerIndex equals the product. FIRE then places
            // it, and RIGHT moves to the next slot.
            for (int i = 0; i < 13 && (Integer) Phone.field("pickerIndex") != product; i++) {
                Phone.action(Canvas.RIGHT);
            }
            Phone.action(Canvas.FIRE);
            Phone.action(Canvas.RIGHT);
        }
    }

    /** In the name entry: puts the letter 'а' + index at the cursor. */
    private static void letter(int index) throws Exception {
        Phone.action(Canvas.FIRE);
        // Steps RIGHT up to 32 times until letterIndex equals index.
        for (int i = 0; i < 32 && (Integer) Phone.field("letterIndex") != index; i++) {
            Phone.action(Canvas.RIGHT);
        }
        Phone.action(Canvas.FIRE);
    }

    /** Presses 'сохран.' once the name entry shows it. */
    private static void save() throws Exception {
        // Polls the first command every 20 ms, for up to 5 s.
        Phone.waitUntil(() -> {
            Command c = ((Command[]) Phone.field("commands"))[0];
            return c != null && c.getLabel().equals("сохран.");
        }, 5000);
        Phone.leftSoft();
    }

    private static void make(int letter, int product) throws Exception {
        // Makes and saves a recipe from one product, with that product twice in the sequence and a
        // one-letter name.
        Phone.open("новый");
        pick(product);
        Phone.leftSoft();
        Phone.action(Canvas.FIRE);
        Phone.action(Canvas.FIRE);
        Phone.leftSoft();
        letter(letter);
        save();
    }

    /** 'назад' out of whichever editor screen is open. */
    private static void leaveEditor() throws Exception {
        // Presses the right soft key up to four times while any editor screen flag is set, and not
        // at all when none is.
        for (int i = 0; i < 4 && (Phone.canvas.inReceipt || (Boolean) Phone.field("inNameEntry")
                || (Boolean) Phone.field("inProductMenu")); i++) {
            Phone.rightSoft();
        }
    }

    private static void toRecipes() throws Exception {
        leaveEditor();
        // The left soft key is 'меню' only while a game runs, hence the paused check.
        if (!Phone.canvas.paused) {
            Phone.leftSoft(); // 'меню'
        }
        // Presses 'вернуться' until menuPath is empty, which leaves the root menu on screen.
        while (RecipeCanvas.menuPath.size() > 0) {
            Phone.open("вернуться");
        }
        Phone.open("рецепты");
    }

    private static MenuItem listItem() {
        // Root entry 5 is 'рецепты'; its sub-entry 2 holds the user recipe names as its options.
        return RecipeCanvas.rootMenu.subItems[5].subItems[2];
    }

    private static String[] list() {
        return listItem().options;
    }

    private static String shown() {
        return list()[MenuItem.getOptionIndex(listItem())];
    }
}
