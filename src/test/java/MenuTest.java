import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Issue 9: the main menu, 'авторы' and 'правила', the host's pause and 'выход'. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void a_upDownWrapSkipHiddenAndBackReturnsToItsEntry() throws Exception {
        assertEquals("новая", Phone.selected());
        Phone.action(Canvas.UP);
        assertEquals("выход", Phone.selected());
        Phone.action(Canvas.DOWN);
        assertEquals("новая", Phone.selected());
        Phone.action(Canvas.DOWN);
        assertEquals("опции", Phone.selected());
        Phone.action(Canvas.FIRE);
        assertSame(RecipeCanvas.rootMenu.subItems[4], Phone.menu());
        Phone.action(Canvas.UP);
        assertEquals("вернуться", Phone.selected());
        Phone.action(Canvas.FIRE);
        assertSame(RecipeCanvas.rootMenu, Phone.menu());
        assertEquals("опции", Phone.selected());
    }

    @Test
    public void b_hiddenEntriesAreNotDrawn() throws Exception {
        Image screen = Image.createImage(RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
        // On the display's event thread, so the game loop's own repaints do not interleave.
        Phone.serially(() -> Phone.canvas.paint(screen.getGraphics()));
        // Pixel column 73 crosses every menu bar left of its text; the placeholder bars are plain grey,
        // white and yellowish.
        int[] column = new int[RecipeCanvas.bufferHeight];
        screen.getRGB(column, 0, 1, 73, 0, 1, column.length);
        int barPixels = 0;
        for (int rgb : column) {
            rgb &= 0xffffff;
            barPixels += rgb == 0x969696 || rgb == 0xebebeb || rgb == 0xebebbe ? 1 : 0;
        }
        // Before a game 'вернуться', 'загрузить' and 'сохранить' are hidden: six entries remain.
        assertEquals(6, Math.round(barPixels / (float) RecipeCanvas.selectedBarLeft.getImage().getHeight()));
    }

    @Test
    public void c_textScreensScrollKeysSpeedReleaseStopsAndBackReturns() throws Exception {
        Phone.open("авторы");
        try {
            int down = Phone.canvas.getKeyCode(Canvas.DOWN);
            int up = Phone.canvas.getKeyCode(Canvas.UP);
            int start = offset();
            Phone.keyPressed(down);
            Thread.sleep(300);
            Phone.keyReleased(down);
            Thread.sleep(50);
            int released = offset();
            assertTrue("DOWN moved " + (released - start), released - start >= 20);
            Thread.sleep(200);
            assertEquals(released, offset());
            Phone.keyPressed(up);
            Thread.sleep(100);
            Phone.keyReleased(up);
            assertTrue(offset() < released);
        } finally {
            Phone.rightSoft();
        }
        assertFalse((Boolean) Phone.field("textMenuOpen"));
        assertEquals("авторы", Phone.selected());

        Phone.open("правила");
        try {
            assertSame(Phone.field("rulesLines"), Phone.field("scrollLines"));
            int start = offset();
            Thread.sleep(1500);
            // 30 px a second upward by itself; allow a third less
            assertTrue("moved " + (offset() - start) + " in 1.5 s", offset() - start >= 30);
        } finally {
            Phone.rightSoft();
        }
    }

    @Test
    public void z_exitEndsTheMidlet() throws Exception {
        if (!Phone.canvas.paused) {
            Phone.leftSoft();
        }
        while (Phone.menu() != RecipeCanvas.rootMenu) {
            Phone.open("вернуться");
        }
        Phone.select("выход");
        // Only the press: once the MIDlet has ended, the phone hands its release to no one.
        Phone.keyPressed(Phone.canvas.getKeyCode(Canvas.FIRE));
        // The loop ends and GameMIDlet.quit hands the phone back to MicroEmulator's launcher.
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 5000);
    }

    private static int offset() throws Exception {
        return (Integer) Phone.field("scrollOffset");
    }
}
