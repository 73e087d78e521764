/*
 * Checks the three on/off switches in root menu entry 4 on one emulated phone that is started
 * once. The tests run in name order, so test c plays a game before test d needs a melody player.
 * Each switch flips with LEFT or RIGHT. shown reads the text on screen. restart builds a second
 * canvas that reloads the stores while the running canvas and board stay in use. Tests a, b and d
 * leave every switch as they found it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: music, sound and vibration switched in 'опции' and kept in the record store 'optionsSaves'. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void a_soundSwitchedInMenuIsReadBackByNextStart() throws Exception {
        select("звук");
        Phone.action(Canvas.LEFT);
        assertEquals(" выкл", shown("звук"));

        // Zeroes every switch in memory only, so the values shown after the restart must come from
        // the saved record and not from these objects.
        for (MenuItem item : options().subItems) {
            MenuItem.setOptionIndex(item, 0);
        }
        restart();
        assertEquals(" вкл", shown("муз."));
        assertEquals(" выкл", shown("звук"));
        assertEquals(" вкл", shown("вибро"));

        Phone.action(Canvas.RIGHT); // back to ' вкл' for the tests below
    }

    @Test
    public void b_soundSwitchGatesEffects() throws Exception {
        // The emulator has no AMR player, so a host MIDI player stands cached for the cat's effect.
        Player effect = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
        // playSound looks this cache up by file name, so it hands back this host player and starts
        // it when sound is on.
        RecipeCanvas.playerCache.put(RecipeCanvas.soundFiles[0], effect);
        select("звук");
        // Test a left sound on, so this press turns it off.
        Phone.action(Canvas.RIGHT);
        // With sound off, playSound returns null and leaves the cached player unstarted.
        assertNull(RecipeCanvas.playSound(RecipeCanvas.soundFiles[0], 2));
        assertNotEquals(Player.STARTED, effect.getState());
        Phone.action(Canvas.RIGHT);
        assertSame(effect, RecipeCanvas.playSound(RecipeCanvas.soundFiles[0], 2));
        assertEquals(Player.STARTED, effect.getState());
    }

    @Test
    public void d_musicSwitchAfterAGameStartsAndStopsMelodyAtOnce() throws Exception {
        // This test runs after c in name order, so a game has already been played when music is
        // switched.
        select("муз.");
        Phone.action(Canvas.RIGHT);
        assertFalse(RecipeCanvas.musicOn);
        // Switching music back on starts the melody at once, without waiting for a new game.
        Phone.action(Canvas.RIGHT);
        Player melody = RecipeCanvas.melodyPlayer;
        assertNotNull(melody);
        assertEquals(Player.STARTED, melody.getState());
        // Two LEFT presses flip music off, which stops the melody, and then on again. Four flips
        // in all leave music as test a left it.
        Phone.action(Canvas.LEFT);
        assertNotEquals(Player.STARTED, melody.getState());
        Phone.action(Canvas.LEFT);
    }

    @Test
    public void c_melodyPlaysInPlayAndStopsOnPause() throws Exception {
        // The options menu is nested, so the test climbs to the root before opening 'новая'.
        toRoot();
        Phone.open("новая");
        Phone.open("простой");
        // Waits up to 30 s until board.running is false and the melody player has started.
        Phone.waitUntil(() -> !RecipeCanvas.board.running && RecipeCanvas.melodyPlayer != null
                && RecipeCanvas.melodyPlayer.getState() == Player.STARTED, 30000);
        Phone.leftSoft(); // 'меню'
        assertTrue(Phone.canvas.paused);
        assertNotEquals(Player.STARTED, RecipeCanvas.melodyPlayer.getState());
    }

    @Test
    public void e_optionOutOfRangeInStoreReadsAsOn() throws Exception {
        // Builds one record of three ints, read back as music, sound and vibration. The values 2
        // and -1 are not valid switch indexes and must read as ' вкл', while 1 reads as ' выкл'.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(2);
        out.writeInt(-1);
        out.writeInt(1);
        // false opens the store without creating it, so this fails if no options record exists
        // yet.
        RecordStore store = RecordStore.openRecordStore("optionsSaves", false);
        // Takes the id of the first record and overwrites that record in place.
        int id = store.enumerateRecords(null, null, false).nextRecordId();
        store.setRecord(id, bytes.toByteArray(), 0, bytes.size());
        restart();
        assertEquals(" вкл", shown("муз."));
        assertEquals(" вкл", shown("звук"));
        assertEquals(" выкл", shown("вибро"));
        // The music flag must follow the reloaded switch, not only its label.
        assertTrue(RecipeCanvas.musicOn);
    }

    private static MenuItem options() {
        // Entry 4 of the root menu is 'опции'. Both select and shown depend on this index.
        return RecipeCanvas.rootMenu.subItems[4];
    }

    private static String shown(String label) {
        for (MenuItem item : options().subItems) {
            if (item.label.equals(label)) {
                // Returns the text of the current choice, so callers compare it with ' вкл' or '
                // выкл', leading space included.
                return item.options[MenuItem.getOptionIndex(item)];
            }
        }
        throw new AssertionError("no option " + label);
    }

    private static void toRoot() throws Exception {
        while (Phone.menu() != RecipeCanvas.rootMenu) {
            Phone.open("вернуться");
        }
    }

    /** Opens 'опции' from wherever the menu is and selects the entry with this label. */
    private static void select(String label) throws Exception {
        // Skips navigation when the options menu is already on screen, so the cursor stays where
        // it is.
        if (Phone.menu() != options()) {
            toRoot();
            Phone.open("опции");
        }
        while (!Phone.selected().equals(label)) {
            Phone.action(Canvas.DOWN);
        }
    }

    /** A new start of the game in this JVM: a new canvas reads the in-memory stores; the running one is kept. */
    private static void restart() throws Exception {
        // Pauses a running game first, so the board is not playing while the second canvas is
        // built.
        if (!Phone.canvas.paused) {
            Phone.leftSoft();
        }
        // The next lines point the statics back at the running canvas and this board, so later key
        // presses still reach them.
        GameScreen board = RecipeCanvas.board;
        new RecipeCanvas();
        RecipeCanvas.canvasInstance = Phone.canvas;
        RecipeCanvas.board = board;
        GameScreen.instance = board;
    }
}
