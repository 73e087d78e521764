/*
 * Splits a bar image into slotCount slices and keeps, for each slot, a count and the FoodItems
 * dropped into it. addItem places an item by its centre x, freezes it on its last frame, and
 * latches a threshold flag once any slot holds 4 items. flushSlot redraws that slot's slice,
 * recycles its items and zeroes the count. getSlotScore turns a count into 300 per item, and
 * writeState and readState carry counts and items in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SlotBar {
    public static int slotCount = 6;
    private static int scorePerItem = 300;
    private int threshold = 4;
    private int height;
    private int offsetY;
    private GameImage background;
    private GameImage[] slotImages;
    private Graphics[] slotGraphics;
    private Image sourceImage;
    public int[] slotCounts = new int[slotCount];
    public Vector[] slotItems;
    private int slotWidth;
    public int slotUnitWidth;
    private boolean thresholdReached;
    private final int[] delay = {1000};

    public SlotBar(GameImage background) {
        sourceImage = background.getImage();
        height = sourceImage.getHeight();
        // Takes the larger half of the image height (31 gives 16) and converts it from buffer rows
        // to logical units.
        offsetY = (height - height / 2) * RecipeCanvas.screenHeight / RecipeCanvas.bufferHeight;
        Image atlasImage = Image.createImage(RecipeCanvas.bufferWidth, height);
        Graphics tiler = atlasImage.getGraphics();
        // Tiles the source image across the buffer width, and the extra copy covers any remainder:
        // width 240 with a 50-wide image draws 5 copies. Anchor 20 is TOP | LEFT.
        for (int i = 0; i < RecipeCanvas.bufferWidth / sourceImage.getWidth() + 1; i++) {
            tiler.drawImage(sourceImage, i * sourceImage.getWidth(), 0, 20);
        }
        this.background = background;
        // slotWidth is in buffer pixels and slotUnitWidth in logical units (217 / 6 = 36), which
        // callers divide logical x by.
        slotWidth = RecipeCanvas.bufferWidth / slotCount;
        slotUnitWidth = 217 / slotCount;
        slotImages = new GameImage[slotCount];
        slotItems = new Vector[slotCount];
        slotGraphics = new Graphics[slotCount];
        for (int i = 0; i < slotCount; i++) {
            // Each slice is one pixel wider than slotWidth and is cut from the atlas by drawing
            // the atlas shifted left by i slots.
            Image slotImage = Image.createImage(slotWidth + 1, height);
            slotGraphics[i] = slotImage.getGraphics();
            slotImages[i] = new GameImage(slotImage);
            slotItems[i] = new Vector();
            slotGraphics[i].drawImage(atlasImage, -i * slotWidth, 0, 20);
        }
    }

    public void addItem(FoodItem item) {
        Image itemImage = item.getSprite().getImage();
        int x = GameGraphics.scaleX(item.bounds.x);
        GameGraphics.scaleY(item.bounds.y);
        int frameCount = FoodItem.foodFrameCounts[item.foodIndex];
        // The slot comes from the item's centre in buffer pixels: scaled x plus half of one
        // frame's width. For example, centre 125 with slotWidth 40 gives slot 3. Items outside
        // 0..slotCount-1 are ignored.
        int slot = (x + (itemImage.getWidth() / frameCount) / 2) / slotWidth;
        if (0 > slot || slot >= slotCount) {
            return;
        }
        slotCounts[slot]++;
        // The flag latches: it stays true after later flushes until isThresholdReached(true)
        // recomputes it.
        if (slotCounts[slot] >= threshold) {
            thresholdReached = true;
        }

        // Holds the item on its last frame, with the single delay of 1000.
        int[] frames = {FoodItem.foodFrameCounts[item.foodIndex] - 1};
        item.bodyAnimation.setTiming(frames, delay, RecipeCanvas.getGameTime());
        slotItems[slot].addElement(item);
    }

    public void flushSlot(int slot) {
        if (0 > slot || slot >= slotCount) {
            return;
        }
        // Draws the background slice over this slot's image.
        slotGraphics[slot].drawImage(background.getImage(), -slot * slotWidth, 0, 20);
        slotCounts[slot] = 0;
        for (int j = 0; j < slotItems[slot].size(); j++) {
            ItemSerializer.recycle((FoodItem) slotItems[slot].elementAt(j));
        }
        slotItems[slot].removeAllElements();
    }

    public void draw(GameGraphics graphics) {
        graphics.drawSprite(background, 0, 0);

        for (int row = 0; row < slotCount; row++) {
            for (int slot = 0; slot < slotItems[row].size(); slot++) {
                FoodItem item = (FoodItem) slotItems[row].elementAt(slot);
                item.draw(graphics);
            }
        }
    }

    public int getOffsetY() {
        return offsetY;
    }

    /**
     * false returns the latched flag, and true first recomputes it from the current counts.
     */
    public boolean isThresholdReached(boolean check) {
        if (check) {
            thresholdReached = false;
            for (int i = 0; i < slotCount; i++) {
                if (slotCounts[i] >= threshold) {
                    thresholdReached = true;
                    break;
                }
            }
        }
        return thresholdReached;
    }

    /**
     * Out-of-range slots, including -1, score 0.
     */
    public int getSlotScore(int slot) {
        if (0 > slot || slot >= slotCount) {
            return 0;
        }
        return slotCounts[slot] * scorePerItem;
    }

    /**
     * Counts for every slot come first, then each slot's item count followed by its items.
     * thresholdReached is not written; isThresholdReached(true) rebuilds it from the counts.
     */
    public void writeState(DataOutputStream stream) throws IOException {
        int i;

        for (i = 0; i < slotCount; i++) {
            stream.writeInt(slotCounts[i]);
        }
        for (i = 0; i < slotCount; i++) {
            if (slotItems[i] != null) {
                stream.writeInt(slotItems[i].size());
                for (int j = 0; j < slotItems[i].size(); j++) {
                    ItemSerializer.writeItem((FoodItem) slotItems[i].elementAt(j), stream);
                }
            } else {
                stream.writeInt(0);
            }
        }
    }

    /**
     * Replaces each slot's vector with freshly read items, in the order writeState wrote them.
     */
    public void readState(DataInputStream stream) throws IOException {
        for (int i = 0; i < slotCount; i++) {
            slotCounts[i] = stream.readInt();
        }

        for (int i = 0; i < slotCount; i++) {
            int n = stream.readInt();
            slotItems[i] = new Vector();
            for (int j = 0; j < n; j++) {
                FoodItem item = ItemSerializer.readItem(stream);
                slotItems[i].addElement(item);
            }
        }
    }
}
