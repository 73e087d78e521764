/*
 * Holds a recipe as a byte sequence of food ids and derives from it the distinct ids, in
 * first-seen order, with how often each occurs. When RecipeCanvas.instance.itemCount is positive,
 * only ids seen within that many leading entries are kept. Every change to data must be followed
 * by computeDistinct.
 */
import java.util.Vector;

public class Dish {

    public String name;
    public byte[] distinctValues;
    public int[] counts;
    public byte[] data;

    public void computeDistinct() {
        Vector used = new Vector();
        int i = 0;
        boolean full = false;
        for (i = 0; i < this.data.length; i++) {
            if (!full && RecipeCanvas.instance.itemCount > 0) {
                full = true;
            }
            if (!used.contains(new Integer(this.data[i]))) {
                if (full) {
                    // Data {3, 5, 3, 7} with itemCount 2 keeps ids {3, 5} with counts {2, 1}:
                    // counts cover the whole sequence, but 7 is dropped.
                    if (i < RecipeCanvas.instance.itemCount) {
                        used.addElement(new Integer(this.data[i]));
                    }
                } else {
                    used.addElement(new Integer(this.data[i]));
                }
            }
        }
        this.distinctValues = new byte[used.size()];
        this.counts = new int[used.size()];
        for (i = 0; i < this.data.length; i++) {
            if (used.contains(new Integer(this.data[i]))) {
                int idx = used.indexOf(new Integer(this.data[i]));
                this.distinctValues[idx] = this.data[i];
                this.counts[idx]++;
            }
        }
    }

    public Dish(String name, byte[] data) {
        this.name = name;
        this.data = data;
        computeDistinct();
    }

    public Dish(Dish other) {
        this.data = new byte[other.data.length];
        // The copy gets its own byte array, so changes to either Dish leave the other alone.
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = other.data[i];
        }
        this.name = new String(other.name);
        computeDistinct();
    }

    public int indexOf(int val) {
        for (int i = 0; i < this.distinctValues.length; i++) {
            if (this.distinctValues[i] == val) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int val) {
        return indexOf(val) != -1;
    }

    public int countOf(int val) {
        // Callers should check contains first, since an absent id gives index -1 here.
        return this.counts[indexOf(val)];
    }

    public void doubleData() {
        byte[] newData = new byte[this.data.length * 2];
        for (int i = 0; i < this.data.length; i++) {
            // Each entry is repeated in place: {3, 5} becomes {3, 3, 5, 5}, doubling every count.
            newData[i * 2] = this.data[i];
            newData[(i * 2) + 1] = this.data[i];
        }
        this.data = newData;
        computeDistinct();
    }
}
