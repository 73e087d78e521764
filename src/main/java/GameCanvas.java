/*
 * Wraps a MIDP Graphics object and converts game coordinates into screen pixels before drawing.
 * Game y grows upward, so every call flips y against screenHeight and then scales it with scaleY,
 * while x is scaled by bufferWidth/217 with scaleX and measured relative to
 * GameScreen.instance.scrollX. setGraphics must be called before any drawing method.
 * drawString(String, int, int) renders text from a strip image, advancing by digits read from charWidths.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas {

    private Graphics graphics;
    public static Sprite fontImage;
    public String charWidths = "721111031332232231122223344231131";

    /**
     * Scales a vertical value by bufferHeight/screenHeight, truncating; e.g. bufferHeight 320 and
     * screenHeight 160 make 10 into 20.
     */
    public static int scaleY(int y) {
        return y * RecipeCanvas.bufferHeight / RecipeCanvas.screenHeight;
    }

    /**
     * Scales a horizontal value by bufferWidth/217, truncating; e.g. with a 434-pixel screen 10
     * becomes 20.
     */
    public static int scaleX(int x) {
        return x * RecipeCanvas.bufferWidth / 217;
    }

    /**
     * Skips sprites lying wholly outside 0..217 horizontally. The pixel x is a difference of two
     * values offset by scrollX, so rounding follows the offset: with bufferWidth 300 and
     * scrollX 5, x 10 gives 20 - 6 = 14 rather than scaleX(10) = 13.
     */
    public void drawSprite(Sprite sprite, int x, int y, int anchor) {
        int posX = x;
        if (posX + sprite.getWidth() <= 0 || posX >= 217) {
            return;
        }
        int posY = RecipeCanvas.screenHeight - y;
        sprite.draw(graphics,
                scaleX(x + GameScreen.instance.scrollX) - scaleX(GameScreen.instance.scrollX),
                scaleY(posY), anchor);
    }

    public void drawSpriteAt(Sprite sprite, int x, int y) {
        // Anchor 36 is Graphics.BOTTOM | Graphics.LEFT.
        drawSprite(sprite, x, y, 36);
    }

    public void setColor(int c) {
        graphics.setColor(c);
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public void setClip(int x, int y, int w, int h) {
        applyClip(x, y, w, h, false);
    }

    public void clipRect(int x, int y, int w, int h) {
        applyClip(x, y, w, h, true);
    }

    /**
     * Converts like drawSprite, flipping y from the top edge y + h, and widens by one pixel each
     * way to cover rounding. A rectangle wholly outside gets an empty clip; otherwise it is
     * trimmed to the bounds. With intersect set it narrows the current clip instead of replacing
     * it.
     */
    public void applyClip(int x, int y, int w, int h, boolean intersect) {
        int sx = scaleX(x + GameScreen.instance.scrollX) - scaleX(GameScreen.instance.scrollX);
        int sy = scaleY(RecipeCanvas.screenHeight - y - h);
        int sw = scaleX(w);
        int sh = scaleY(h);
        sw = sw + 1;
        sh = sh + 1;
        if (sx + sw < 0 || sy + sh < 0 || sx >= RecipeCanvas.bufferWidth || sy >= RecipeCanvas.bufferHeight) {
            graphics.setClip(0, 0, 0, 0);
            return;
        }
        if (sx < 0) {
            sw = sw + sx;
            sx = 0;
        }
        if (sy < 0) {
            sh = sh + sy;
            sy = 0;
        }
        if (sx + sw >= RecipeCanvas.bufferWidth) {
            sw = RecipeCanvas.bufferWidth - sx;
        }
        if (sy + sh >= RecipeCanvas.bufferHeight) {
            sh = RecipeCanvas.bufferHeight - sy;
        }
        if (intersect) {
            graphics.clipRect(sx, sy, sw, sh);
        } else {
            graphics.setClip(sx, sy, sw, sh);
        }
    }

    public void drawFrame(int x, int y, int w, int h) {
        graphics.drawRect(scaleX(x), scaleY(RecipeCanvas.screenHeight - y - h), scaleX(w), scaleY(h));
    }

    public void fillRect(int x, int y, int w, int h) {
        // Corners are rounded with 10-pixel arcs.
        graphics.fillRoundRect(scaleX(x), scaleY(RecipeCanvas.screenHeight - y - h), scaleX(w), scaleY(h), 10, 10);
    }

    public void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, scaleX(x), scaleY(RecipeCanvas.screenHeight - y), anchor);
    }

    public void clearScreen() {
        graphics.setClip(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
        graphics.fillRect(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
    }

    public void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public void setGraphics(Graphics g) {
        graphics = g;
    }

    /**
     * Requires fontImage to be loaded; unlike fontHeight it has no null check.
     */
    public static int cellWidth() {
        return fontImage.getWidth() / RecipeCanvas.ALPHABET_SIZE / 2;
    }

    public static int fontHeight() {
        return fontImage != null ? fontImage.getHeight() : 0;
    }

    /**
     * Loads the font strip on first use and draws nothing if that fails. Each known glyph is drawn
     * by clipping to a window around curX and drawing the whole strip shifted left by srcX so only
     * that glyph shows; the pen then advances by the glyph's digit in charWidths (index code + 1)
     * plus the base digit at index 0. Characters outside the glyph range draw nothing and advance
     * 3 pixels.
     */
    public void drawString(String content, int startX, int startY) {
        if (GameCanvas.fontImage == null) {
            GameCanvas.fontImage = Sprite.loadSprite("font");
            if (GameCanvas.fontImage == null) {
                return;
            }
        }
        int yOffset = 0;
        int xOffset = 0;
        // The start point is converted to pixels here, so every advance below is in screen pixels.
        startX = startX * RecipeCanvas.bufferWidth / 217;
        startY = RecipeCanvas.bufferHeight - startY * RecipeCanvas.bufferHeight / RecipeCanvas.screenHeight;
        int cellWidth = GameCanvas.fontImage.getImage().getWidth() / (RecipeCanvas.ALPHABET_SIZE * 2);
        int curX = startX;
        for (int i = 0; i < content.length(); i++) {
            char ch = content.charAt(i);
            Sprite spr = GameCanvas.fontImage;
            String widths = charWidths;
            // glyphs in the font strip start at Cyrillic 'а'
            int code = ch - "\u0430".charAt(0);
            int charCount = RecipeCanvas.ALPHABET_SIZE;
            int srcX = spr.getImage().getWidth() * code / charCount;
            if (code >= charCount || code < 0) {
                curX += 3;
            } else {
                int w = cellWidth;
                int y = startY;
                getGraphics().setClip(curX + xOffset - 2, 0, w + 4, RecipeCanvas.bufferHeight);
                getGraphics().drawImage(spr.getImage(), curX + xOffset - srcX, y + yOffset, 36);
                curX = curX + (widths.charAt(code + 1) - '0' + (widths.charAt(0) - '0'));
            }
        }
        // Drawing leaves a glyph-sized clip behind, so the clip is reset to the whole game area.
        setClip(0, 0, 217, RecipeCanvas.screenHeight);
    }

}
