/*
 * Loads images and keeps, for each, its size scaled to the screen. An image comes from numbered
 * PNG strips, from a packed resource file read once into static arrays, or from a single PNG. A
 * multi-strip image is drawn as strips laid side by side, and only those the current clip reaches
 * are drawn.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameImage {

    /**
     * Strips placed left to right; draw assumes all are as wide as the first.
     */
    private Image[] images;
    private int scaledWidth;
    private int scaledHeight;
    private static String[] names;
    private static GameImage[] packed;

    public GameImage(Image image) {
        this.images = new Image[1];
        this.images[0] = image;
        // Scales to a 217-pixel-wide screen: a 100-pixel image with bufferWidth 434 gets
        // scaledWidth 50.
        this.scaledWidth = (image.getWidth() * 217) / RecipeCanvas.bufferWidth;
        this.scaledHeight = (image.getHeight() * RecipeCanvas.screenHeight) / RecipeCanvas.bufferHeight;
    }

    public GameImage(Vector images) {
        this.images = new Image[images.size()];
        this.scaledWidth = 0;
        for (int i = 0; i < this.images.length; i++) {
            this.images[i] = (Image) images.elementAt(i);
            // The scaled width covers all strips together, while the height comes from the first
            // strip alone.
            this.scaledWidth += this.images[i].getWidth();
        }
        this.scaledWidth = (this.scaledWidth * 217) / RecipeCanvas.bufferWidth;
        this.scaledHeight = (this.images[0].getHeight() * RecipeCanvas.screenHeight) / RecipeCanvas.bufferHeight;
    }

    public static GameImage load(String name) {
        String fullPath = null;
        int frame = 1;
        int packIdx;
        boolean done = false;
        Vector<Image> frames = new Vector<Image>();
        while (!done) {
            try {
                // Tries name_01.png, name_02.png and so on until one fails to load. The "_0" is
                // fixed, so the tenth strip is looked up as name_010.png.
                fullPath = "/" + name + "_0" + frame + ".png";
                frames.addElement(Image.createImage(fullPath));
            } catch (IOException e) {
                // Only if no numbered strip exists does it fall back, first to the pack and then
                // to name.png; null means both failed.
                if (frame == 1) {
                    try {
                        fullPath = "/" + name + ".png";
                        if ((packIdx = GameImage.indexOf(name)) >= 0) {
                            return GameImage.get(packIdx);
                        }
                        return new GameImage(Image.createImage(fullPath));
                    } catch (IOException en) {
                        System.out.println("Error: cannot load " + fullPath);
                        return null;
                    }
                } else {
                    // A later failure just ends the sequence with the strips found so far.
                    done = true;
                }
            }
            frame++;
        }
        return new GameImage(frames);
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        y -= 0;
        int left = g.getClipX();
        int right = left + g.getClipWidth();
        int frameWidth;
        if (right < 0 || left > RecipeCanvas.bufferWidth) {
            return;
        }
        // Picks the strips covered by the clip's horizontal span. With x = 0, 64-pixel strips and
        // a clip from 100 to 200, strips 1 to 3 are drawn, clamped to the strips that exist.
        int frameLeft = RecipeCanvas.clamp((left - x) / (frameWidth = this.images[0].getWidth()), 0, this.images.length - 1);
        int frameRight = RecipeCanvas.clamp((right - x) / frameWidth, 0, this.images.length - 1);
        for (int i = frameLeft; i <= frameRight; i++) {
            g.drawImage(this.images[i], x + (frameWidth * i), y, anchor);
        }
    }

    public static GameImage get(int idx) {
        // The pack is read on first use by either get or indexOf.
        if (packed == null) {
            GameImage.loadPack();
        }
        if (idx < 0 || idx >= packed.length) {
            return null;
        }
        return packed[idx];
    }

    private static int indexOf(String name) {
        if (names == null) {
            GameImage.loadPack();
        }
        for (int i = 0; i < names.length; i++) {
            if (name.equals(names[i])) {
                return i;
            }
        }
        return -1;
    }

    public static void loadPack() {
        InputStream in = RecipeCanvas.instance.getClass().getResourceAsStream("/resources.pak");
        DataInputStream din = new DataInputStream(in);
        try {
            // Pack layout: a short count, then per entry two longs and a UTF name, then the image
            // bytes of every entry back to back in the same order.
            short totalItems = din.readShort();
            long[][] imageLocations = new long[totalItems][2];
            names = new String[totalItems];
            int maxLen = 0;
            for (int i = 0; i < totalItems; i++) {
                imageLocations[i][0] = din.readLong();
                imageLocations[i][1] = din.readLong();
                // The buffer is sized to the largest entry so one array can be reused for every
                // image.
                maxLen = (int) (maxLen < imageLocations[i][1] ? imageLocations[i][1] : (long) maxLen);
                names[i] = din.readUTF();
            }
            packed = new GameImage[totalItems];
            byte[] buff = new byte[maxLen];
            for (int i2 = 0; i2 < totalItems; i2++) {
                // The first long of each entry is not used; the data is read in sequence with the
                // second long as its byte length.
                din.readFully(buff, 0, (int) imageLocations[i2][1]);
                packed[i2] = new GameImage(Image.createImage(buff, 0, (int) imageLocations[i2][1]));
            }
            din.close();
            din = null;
        } catch (IOException e) {
            System.out.println("Can't load pack info");
        }
    }

    public int getScaledHeight() {
        return this.scaledHeight;
    }

    public int getScaledWidth() {
        return this.scaledWidth;
    }

    public Image getImage() {
        return this.images[0];
    }
}
