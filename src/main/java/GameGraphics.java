/*
 * Wraps an MIDP Graphics and converts the game's logical coordinates into buffer pixels. In
 * logical coordinates x runs over 0..217 and y counts up from the bottom of a screenHeight-tall
 * screen; in buffer pixels y counts down. Sprite drawing and clipping also shift x through
 * CookingScreen.instance.score, while rectangles and text use plain scaling. setGraphics must be
 * called before any drawing call, and the bitmap font image is loaded lazily into a shared static
 * field.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameGraphics {
    private Graphics graphics;
    public static GameImage font;
    // First digit: spacing between glyphs; following digits: width of each glyph.
    public String glyphWidths = "611103111111111111112112112220121";

    /**
     * Computes y * bufferHeight / screenHeight, truncated; callers flip y before scaling.
     */
    public static int scaleY(int y) {
        return y * RecipeCanvas.bufferHeight / RecipeCanvas.screenHeight;
    }

    public static int scaleX(int x) {
        return x * RecipeCanvas.bufferWidth / 217;
    }

    /**
     * Skips images wholly outside x 0..217. x is scaled as scaleX(x + score) - scaleX(score), so
     * the pixel position follows the rounding of the shifted coordinate: with bufferWidth 300,
     * score 5 and x 1 this gives 8 - 6 = 2, while scaleX(1) is 1.
     */
    public void drawSprite(GameImage image, int x, int y, int anchor) {
        int px = x;
        if (px + image.getScaledWidth() <= 0 || px >= 217) {
            return;
        }
        int screenY = RecipeCanvas.screenHeight - y;
        image.draw(graphics, scaleX(x + CookingScreen.instance.score) - scaleX(CookingScreen.instance.score), scaleY(screenY),
                anchor);
    }

    public void drawSprite(GameImage image, int x, int y) {
        // Anchor 36 is Graphics.BOTTOM | LEFT, so y names the image's bottom edge.
        drawSprite(image, x, y, 36);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public void setClip2(int x, int y, int w, int h) {
        applyClip(x, y, w, h, false);
    }

    public void clipRect(int x, int y, int w, int h) {
        applyClip(x, y, w, h, true);
    }

    /**
     * The clip is grown by one pixel each way to cover rounding, emptied when it lies wholly
     * outside the buffer, and trimmed to the buffer. translate true intersects it with the current
     * clip through clipRect; false replaces the current clip.
     */
    public void applyClip(int x, int y, int w, int h, boolean translate) {
        int clipX = scaleX(x + CookingScreen.instance.score) - scaleX(CookingScreen.instance.score);
        int clipY = scaleY(RecipeCanvas.screenHeight - y - h);
        int clipW = scaleX(w);
        int clipH = scaleY(h);

        clipW++;
        clipH++;

        if (clipX + clipW < 0 || clipY + clipH < 0 || clipX >= RecipeCanvas.bufferWidth || clipY >= RecipeCanvas.bufferHeight) {
            graphics.setClip(0, 0, 0, 0);
            return;
        }

        if (clipX < 0) {
            clipW += clipX;
            clipX = 0;
        }
        if (clipY < 0) {
            clipH += clipY;
            clipY = 0;
        }
        if (clipX + clipW >= RecipeCanvas.bufferWidth) {
            clipW = RecipeCanvas.bufferWidth - clipX;
        }
        if (clipY + clipH >= RecipeCanvas.bufferHeight) {
            clipH = RecipeCanvas.bufferHeight - clipY;
        }

        if (translate) {
            graphics.clipRect(clipX, clipY, clipW, clipH);
        } else {
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
    }

    public void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(scaleX(x), scaleY(RecipeCanvas.screenHeight - y - h), scaleX(w), scaleY(h));
    }

    public void fillRoundedRect(int x, int y, int w, int h) {
        graphics.fillRoundRect(scaleX(x), scaleY(RecipeCanvas.screenHeight - y - h), scaleX(w), scaleY(h), 10, 10);
    }

    public void drawText(String text, int x, int y, int anchor) {
        graphics.drawString(text, scaleX(x), scaleY(RecipeCanvas.screenHeight - y), anchor);
    }

    public void clearScreen() {
        graphics.setClip(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
        graphics.fillRect(0, 0, RecipeCanvas.bufferWidth, RecipeCanvas.bufferHeight);
    }

    public void setRgbColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    public void setFont(Font font) {
        graphics.setFont(font);
    }

    public void setGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * font must already be loaded here, unlike in getFontHeight, which returns 0 while it is null.
     */
    public static int getCharCellWidth() {
        return font.getScaledWidth() / RecipeCanvas.alphabetSize / 2;
    }

    public static int getFontHeight() {
        if (font != null) {
            return font.getScaledHeight();
        }
        return 0;
    }

    public void drawBitmapText(String text, int x, int y) {
        if (font == null) {
            font = GameImage.load("font");
            if (font == null) {
                return;
            }
        }
        int glyphAdvance = 0;
        int w = 0;
        int px = x * RecipeCanvas.bufferWidth / 217;
        int py = RecipeCanvas.bufferHeight - (y * RecipeCanvas.bufferHeight / RecipeCanvas.screenHeight);
        int cellWidth = font.getImage().getWidth() / (RecipeCanvas.alphabetSize * 2);
        int cursorX = px;
        for (int ci = 0; ci < text.length(); ci++) {
            char ch = text.charAt(ci);
            GameImage font = GameGraphics.font;
            String widths = this.glyphWidths;
            int cellW = cellWidth;
            int py2 = py;
            // The glyph index counts from this character, and characters outside 0..alphabetSize-1
            // just move the cursor 3 pixels.
            char base = "а".charAt(0);
            int alphabetSize = RecipeCanvas.alphabetSize;
            int index = ch - base;
            // Glyphs sit side by side in one strip. The clip keeps only the cell plus 2 pixels on
            // each side, and the strip is drawn shifted left by srcX so the glyph lands at
            // cursorX.
            int srcX = font.getImage().getWidth() * index / alphabetSize;
            if (index >= alphabetSize || index < 0) {
                cursorX += 3;
            } else {
                getGraphics().setClip(cursorX - 2, 0, cellW + 4, RecipeCanvas.bufferHeight);
                getGraphics().drawImage(font.getImage(), cursorX - srcX, py2, 36);
                // The advance is the glyph's digit in glyphWidths plus the spacing digit, so
                // glyphWidths needs at least alphabetSize + 1 digits.
                glyphAdvance = widths.charAt(index + 1) - 48;
                w = widths.charAt(0) - 48;
                cursorX += glyphAdvance + w;
            }
        }
        // Restores the full-screen clip that the glyph clips replaced.
        setClip2(0, 0, 217, RecipeCanvas.screenHeight);
    }
}
