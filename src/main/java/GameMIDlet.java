/*
 * Hosts the game in the MIDP lifecycle: the constructor builds one RecipeCanvas, startApp shows it
 * and runs it on its own thread, pauseApp and destroyApp pass lifecycle events to the canvas
 * through its flags, and quit ends the app from anywhere through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet extends MIDlet {

    public RecipeCanvas screen;
    public static GameMIDlet instance;

    public GameMIDlet() {
        System.out.println("Starting midlet");
        // Set before the canvas is built, so the static quit can always reach this MIDlet.
        instance = this;
        this.screen = new RecipeCanvas();
    }

    public void startApp() throws MIDletStateChangeException {
        // On the host's resume the canvas is still shown and its loop still runs: setting it again makes the
        // host hide it after showing it (the loop would idle for good), and a second loop would start.
        if (Display.getDisplay(this).getCurrent() == this.screen) {
            return;
        }
        Display.getDisplay(this).setCurrent(this.screen);
        // The canvas is itself the Runnable, so its game loop runs on this new thread, apart from
        // the system thread that calls startApp.
        new Thread(this.screen).start();
    }

    public void pauseApp() {
        // As in hideNotify, a pause during play ends the first-start state; the host calls no showNotify, so
        // pausedAt stays unset.
        if (!RecipeCanvas.canvasInstance.paused) {
            RecipeCanvas.canvasInstance.firstStart = false;
        }
        RecipeCanvas.canvasInstance.setGamePaused(true);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        Display.getDisplay(this).setCurrent(null);
        // Only raises a flag; the canvas loop is expected to see it and stop on its own.
        this.screen.exitRequested = true;
    }

    public static void quit() {
        Display.getDisplay(instance).setCurrent(null);
        // Under MIDP, notifyDestroyed does not call destroyApp, so exitRequested is not set on
        // this path.
        instance.notifyDestroyed();
    }
}
