import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game as the host does (MicroEmulator's headless runner, record stores in memory) and
 * presses keys on the running RecipeCanvas. Each test class runs in a JVM of its own.
 */
public class Phone {

    public static RecipeCanvas canvas;

    /** Starts the MIDlet and waits through the splash and the logo until the main menu shows. */
    public static RecipeCanvas start() throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            waitUntil(() -> RecipeCanvas.canvasInstance != null && !(Boolean) field("introPending"), 20000);
            canvas = RecipeCanvas.canvasInstance;
        }
        return canvas;
    }

    public static void press(int keyCode) throws Exception {
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    public static void keyPressed(int keyCode) throws Exception {
        serially(() -> canvas.keyPressed(keyCode));
    }

    public static void keyReleased(int keyCode) throws Exception {
        serially(() -> canvas.keyReleased(keyCode));
    }

    /** Runs this on the host's event thread, between paints, as the phone delivers its keys, and waits for it. */
    public static void serially(Runnable event) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
            try {
                event.run();
            } finally {
                done.countDown();
            }
        });
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread is stuck");
        }
    }

    /** Presses the key that the device maps to a game action (Canvas.UP, FIRE ...). */
    public static void action(int gameAction) throws Exception {
        press(canvas.getKeyCode(gameAction));
    }

    public static void leftSoft() throws Exception {
        press(-6);
    }

    public static void rightSoft() throws Exception {
        press(-7);
    }

    /** Moves the main menu's selection down to the entry with this title and opens it. */
    public static void open(String title) throws Exception {
        select(title);
        action(Canvas.FIRE);
    }

    public static void select(String title) throws Exception {
        for (int i = 0; i < 20 && !selected().equals(title); i++) {
            action(Canvas.DOWN);
        }
        if (!selected().equals(title)) {
            throw new AssertionError("no menu entry " + title);
        }
    }

    public static String selected() throws Exception {
        return menu().subItems[RecipeCanvas.menuIndex].label;
    }

    public static MenuItem menu() throws Exception {
        java.lang.reflect.Method m = RecipeCanvas.class.getDeclaredMethod("currentMenu");
        m.setAccessible(true);
        return (MenuItem) m.invoke(null);
    }

    public static Object field(String name) throws Exception {
        Field f = RecipeCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(RecipeCanvas.canvasInstance);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
