/*
 * Wraps one or more images as a sprite whose reported width and height are scaled from buffer
 * pixels to a 217-wide logical screen. loadSprite tries numbered part images, then the resource
 * pack, then a single image. Multi-part sprites lay their parts side by side and draw only the
 * parts inside the clip. The pack is read on first lookup into two static arrays: entry names and
 * decoded sprites.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
  private int height;
  private int width;
  /**
   * Parallel to packSprites: entry i's name is packNames[i].
   */
  private static String[] packNames;
  private Image[] images;
  private static Sprite[] packSprites;

  public Sprite(Image image)
  {
    this.images = new Image[1];
    this.images[0] = image;
    // This width and height are the scaled size reported by getWidth and getHeight.
    this.width = (217 * image.getWidth() / RecipeCanvas.bufferWidth);
    // E.g. with bufferWidth 434, a 100-pixel-wide image reports width 50.
    this.height = (RecipeCanvas.screenHeight * image.getHeight() / RecipeCanvas.bufferHeight);
  }

  /**
   * Parts must be non-empty; width sums every part, and height comes from the first.
   */
  public Sprite(Vector frames) {
    this.images = new Image[frames.size()];
    this.width = 0;

    for (int i = 0; i < this.images.length; i++) {
      this.images[i] = ((Image)frames.elementAt(i));
      this.width += this.images[i].getWidth();
    }

    this.width = (217 * this.width / RecipeCanvas.bufferWidth);
    this.height = (RecipeCanvas.screenHeight * this.images[0].getHeight() / RecipeCanvas.bufferHeight);
  }

  // Loads numbered parts (name_01.png, name_02.png, ...); falls back to the resource pack or a single name.png
  public static Sprite loadSprite(String baseName)
  {
    boolean end = false;
    int index = 1;
    String filename = null;
    Vector images = new Vector();

    while (!end) {
      try {
        // The fixed "_0" prefix means index 10 produces "_010".
        filename = new StringBuffer().append("/").append(baseName).append("_0").append(index).append(".png").toString();
        images.addElement(Image.createImage(filename));
      } catch (IOException e) {
        // A missing first part means a single sprite; a later missing part ends the list.
        if (index == 1) {
          try {
            filename = new StringBuffer().append("/").append(baseName).append(".png").toString();
            int packIndex;
            // A pack entry takes precedence over a loose image of the same name.
            if ((packIndex = findPackIndex(baseName)) >= 0) {
              return getPackSprite(packIndex);
            }
            return new Sprite(Image.createImage(filename));
          } catch (IOException ee) {
            System.out.println(new StringBuffer().append("Error: cannot load ").append(filename).toString());
            return null;
          }
        }
        end = true;
      }
      index++;
    }

    return new Sprite(images);
  }

  public void draw(Graphics g, int x, int y, int anchor) {
    y -= 0;
    int clipX = g.getClipX();
    int clipRight = clipX + g.getClipWidth();

    // Nothing is drawn when the clip lies wholly outside the buffer.
    if ((clipRight < 0) || (clipX > RecipeCanvas.bufferWidth)) {
      return;
    }

    int itemWidth = this.images[0].getWidth();
    // Part range assumes every part is as wide as the first, e.g. x 0, width 64, clip 100–200
    // gives parts 1 to 3, clamped to the part count.
    int firstItem = RecipeCanvas.clamp((clipX - x) / itemWidth, 0, this.images.length - 1);
    int lastItem = RecipeCanvas.clamp((clipRight - x) / itemWidth, 0, this.images.length - 1);

    for (int i = firstItem; i <= lastItem; i++)
      g.drawImage(this.images[i], x + i * itemWidth, y, anchor);
  }

  public static Sprite getPackSprite(int index)
  {
    // Pack is loaded lazily, on the first lookup.
    if (packSprites == null) {
      loadPack();
    }

    if ((index < 0) || (index >= packSprites.length)) {
      return null;
    }

    return packSprites[index];
  }

  private static int findPackIndex(String name) {
    if (packNames == null) {
      loadPack();
    }

    for (int i = 0; i < packNames.length; i++) {
      if (name.equals(packNames[i])) {
        return i;
      }
    }

    return -1;
  }

  // Pack layout: entry count, then per entry two longs (the second is the PNG size) and a name, then the PNG data in order
  public static void loadPack() {
    // Header lists every entry before any image data; one buffer sized for the largest entry is
    // reused.
    InputStream in = RecipeCanvas.canvasInstance.getClass().getResourceAsStream("/resources.pak");
    DataInputStream ds = new DataInputStream(in);
    try {
      short spriteCount = ds.readShort();
      long[][] spriteInfo = new long[spriteCount][2];
      packNames = new String[spriteCount];
      int maxSize = 0;

      for (int i = 0; i < spriteCount; i++) {
        spriteInfo[i][0] = ds.readLong();
        spriteInfo[i][1] = ds.readLong();
        maxSize = maxSize < spriteInfo[i][1] ? (int)spriteInfo[i][1] : maxSize;
        packNames[i] = ds.readUTF();
      }

      packSprites = new Sprite[spriteCount];
      byte[] pngData = new byte[maxSize];

      for (int i = 0; i < spriteCount; i++)
      {
        // Image data is read in header order, each entry its recorded length.
        ds.readFully(pngData, 0, (int)spriteInfo[i][1]);

        packSprites[i] = new Sprite(Image.createImage(pngData, 0, (int)spriteInfo[i][1]));
      }

      ds.close();
      ds = null;
    } catch (IOException e) {
      System.out.println("Can't load pack info");
    }
  }

  public int getHeight()
  {
    return this.height;
  }

  public int getWidth()
  {
    return this.width;
  }

  /**
   * Only the first part is returned, so multi-part sprites yield just their first image here.
   */
  public Image getImage() {
    return this.images[0];
  }
}
