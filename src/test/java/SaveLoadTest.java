import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: pause, save and load a game. The tests share one phone and run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void b_hostPauseDuringFirstGameAndGameKeyResumeTheSameLevel() throws Exception {
        play("простой");
        Lady lady = RecipeCanvas.world;
        ByteTable recipe = GameScreen.instance.recipe;
        // As the host does for an incoming call: pause, then start again.
        GameMIDlet.instance.pauseApp();
        assertTrue(Phone.canvas.paused);
        GameMIDlet.instance.startApp();
        Phone.leftSoft(); // 'игра'
        assertFalse(Phone.canvas.paused);
        assertSame("the paused level goes on", lady, RecipeCanvas.world);
        assertSame(recipe, GameScreen.instance.recipe);
    }

    @Test
    public void d_menuKeyPausesAndMainMenuOffersResumeAndSave() throws Exception {
        Lady lady = RecipeCanvas.world;
        menu();
        assertTrue(Phone.canvas.paused);
        assertTrue("'вернуться' offered", offered("вернуться"));
        assertTrue("'сохранить' offered", offered("сохранить"));
        Phone.open("вернуться");
        assertFalse(Phone.canvas.paused);
        assertSame(lady, RecipeCanvas.world);
    }

    @Test
    public void e_saveThenLoadFromMenuRestoresLevel() throws Exception {
        menu();
        play("сложный");
        Phone.waitUntil(() -> EntityManager.entities.size() > 0 && landed() > 0, 30000);
        int right = Phone.canvas.getKeyCode(Canvas.RIGHT);
        Phone.keyPressed(right); // the lady walks right
        Thread.sleep(700);
        Phone.keyReleased(right);
        menu();
        // A caught product, a wrong one in the trash and the grandma on her way.
        GameScreen s = GameScreen.instance;
        s.addToShelf(s.recipe.data[0], 1);
        s.trashBin.setValue((byte) 2);
        GameScreen.cursor.setState(2);
        ((Entity) RecipeCanvas.entityList.elementAt(0)).setX(120);
        String saved = level();
        long clock = RecipeCanvas.getClock();
        Phone.open("сохранить");
        assertTrue(offered("загрузить"));

        // Play on, then start another game, as after closing and starting again.
        Phone.open("вернуться");
        Thread.sleep(2000);
        menu();
        play("средний");
        menu();
        assertNotEquals(saved, level());

        Phone.open("загрузить");
        String loaded = level();
        long loadedClock = RecipeCanvas.getClock();
        menu();
        assertEquals(saved, loaded);
        assertEquals(clock, loadedClock, 300);
    }

    /** Pauses a running game with 'меню' and goes back up to the main menu. */
    private static void menu() throws Exception {
        if (!Phone.canvas.paused) {
            Phone.leftSoft();
        }
        while (RecipeCanvas.menuPath.size() > 0) {
            Phone.open("вернуться");
        }
    }

    /** Starts a new game of this difficulty from the main menu and waits for the play field. */
    private static void play(String difficulty) throws Exception {
        Phone.open("новая");
        Phone.open(difficulty);
        Phone.waitUntil(() -> !GameScreen.instance.running, 30000);
    }

    /** Whether the menu on screen has this entry, not hidden. */
    private static boolean offered(String label) throws Exception {
        for (MenuItem item : Phone.menu().subItems) {
            if (item.label.equals(label) && !item.isHidden()) {
                return true;
            }
        }
        return false;
    }

    private static int landed() {
        int n = 0;
        for (Vector lane : GameScreen.instance.objectBuffer.laneObjects) {
            n += lane.size();
        }
        return n;
    }

    private static String level() {
        GameScreen s = GameScreen.instance;
        StringBuilder b = new StringBuilder(s.recipe.name + "/" + s.recipe.data.length);
        b.append(" difficulty ").append(RecipeCanvas.difficulty).append(" done ").append(RecipeCanvas.completion);
        b.append(" shelves");
        for (Gauge g : GameScreen.shelves) {
            b.append(' ').append(g.getValue());
        }
        b.append(" trash ").append(s.trashBin.getValue()).append(" boy ").append(GameScreen.cursor.getState());
        b.append(" lady ").append(at(RecipeCanvas.world));
        b.append(" grandma ").append(at((Entity) RecipeCanvas.entityList.elementAt(0)));
        b.append(" falling").append(objects(EntityManager.entities)).append(" landed");
        for (Vector lane : s.objectBuffer.laneObjects) {
            b.append(" |").append(objects(lane));
        }
        return b.toString();
    }

    private static String objects(Vector v) {
        StringBuilder b = new StringBuilder();
        for (Object o : v) {
            b.append(' ').append(((GameObject) o).typeIndex).append('@').append(at((Entity) o));
        }
        return b.toString();
    }

    private static String at(Entity e) {
        return e.position.x + "," + e.position.y;
    }
}
