/*
 * Holds the built-in recipes and the user's recipes, which are kept in an MIDP record store that
 * must be open before any call here. Each user record is a UTF name, one length byte, then that
 * many product bytes; add writes that layout and getList reads it back into userReceipts.
 * recordIds sorts record ids ascending, and add, remove and getList all go by position in that
 * order, so a 1-based idx means the same record in each. nextRecipe hands out built-in recipes
 * first by the canvas's recipeCount, then continues into the user's.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ReceiptStore {
    /**
     * 0, 1 or 2; picks the trash limit and whether nextRecipe expands the recipe.
     */
    public byte difficulty = 0;

    static public RecordStore recordStore = null;
    /**
     * User recipes in record id order; null until getList fills it, and recipeCount, get and
     * nextRecipe past the built-ins depend on that.
     */
    static public ByteTable[] userReceipts = null;

    public ByteTable nextRecipe() {
        ByteTable ret = null;

        // Built-ins come first: with the 20 below, recipeCount 21 picks userReceipts[1].
        if (RecipeCanvas.canvasInstance.recipeCount >= levelReceipts.length)
            ret = new ByteTable(userReceipts[RecipeCanvas.canvasInstance.recipeCount - levelReceipts.length]);
        else
            ret = new ByteTable(levelReceipts[RecipeCanvas.canvasInstance.recipeCount]);

        System.out.println(ret.name + " " + ret.data.length + " " + ret.uniqueValues.length);

        // Only difficulty 2 expands the recipe before play.
        if ( difficulty == 2 )
            ret.expand();

        return ret;
    }

    public ReceiptStore(byte d) {
        this.difficulty = d;
    }

    static public ByteTable get(int idx) {
        // idx is 1-based, matching add and remove.
        return userReceipts[idx - 1];
    }

    public int getGarbageLimit() {
        // Any other difficulty gives -1.
        switch (difficulty) {
        case 0: return 20;
        case 1: return 10;
        case 2: return 5;
        }
        return -1;
    }

    // Record ids in the order the recipes were added; enumerateRecords leaves its order to the phone.
    private static int[] recordIds() throws RecordStoreException {
        RecordEnumeration records = recordStore.enumerateRecords(null, null, false);
        int[] ids = new int[records.numRecords()];
        for (int i = 0; i < ids.length; i++) {
            int id = records.nextRecordId();
            int j = i;
            // Insertion step: ids arriving as 5, 2, 9 become [5], then [2, 5], then [2, 5, 9].
            for (; j > 0 && ids[j - 1] > id; j--) {
                ids[j] = ids[j - 1];
            }
            ids[j] = id;
        }
        return ids;
    }

    public static int recipeCount() {
        // Needs getList first, since userReceipts starts null.
        return levelReceipts.length + userReceipts.length;
    }

    /*
     idx =
     <= 0 => new record
     > 0 => 1-based index of the record to overwrite
     */
    public static void add(int idx, String name, byte[] steps, int length) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            int[] ids = recordIds();
            int i = 1;
            int replaceRecordId = 0;
            if (idx > 0) {
                // Walks the sorted ids to the idx-th one: ids [2, 5, 9] with idx 2 give record id
                // 5.
                for ( int j=0; j<ids.length; j++) {
                    replaceRecordId = ids[j];
                    if (i == idx)
                        break;
                    i ++;
                }
            }
            
            // Layout that getList reads back: name by writeUTF, one length byte, then that many
            // step bytes.
            dos.writeUTF(name);
            dos.writeByte(length);
            dos.write(steps, 0, length);
            byte[] b = baos.toByteArray();
            if (idx <= 0) {
                recordStore.addRecord(b, 0, b.length);
            } else {
                // replacing current
                recordStore.setRecord(replaceRecordId, b, 0, b.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Built-in recipes in the order nextRecipe hands them out; each byte is a product type number
     * as GameObject uses it.
     */
    static public ByteTable[] levelReceipts = {
        new ByteTable("салат", new byte[] {10, 10, 10, 10, 10, 10, 8, 8, 8,8,0,0,3,3,3,2,}),

        new ByteTable("пица", new byte[] {5, 5, 3, 8, 8,  8, 8, 10, 10,10 , 1,1,1}),

        new ByteTable("спагети", new byte[] {12, 12,12, 8,4,8,4,8, 1,1,1,1}),

        new ByteTable("суп", new byte[] {8, 8, 8,10,1,10,10,1,10,1, 6, 6}),

        new ByteTable("тушеные овощи", new byte[] {10, 1, 0, 10, 1, 0, 10,1,0, 10, 1,1, 0,2,2, 1}),

        new ByteTable("пирог", new byte[] {5, 5, 5, 3,3,5, 5,2, 9, 7, 9, 7,9,7 , 7}),

        new ByteTable("рыба в кляре", new byte[] {5, 5, 3, 3, 5, 4, 4, 4, 4, 2, 2,11, 4, 11}),

        new ByteTable("тушеное мясо", new byte[] { 10, 10, 10, 8, 8, 0, 2,1,1,0, 8, 10, 10, 8, 10, 8}),

        new ByteTable("рыбный пирог", new byte[] {5, 3,5,3, 5, 4, 4, 4, 10, 10, 6,4,4, 10, 6, 10,4}),

        new ByteTable("котлеты", new byte[] {8, 8, 8,3, 8,3, 2,2,8, 10, 10,8,10,8}),

        new ByteTable("блины с джемом", new byte[] { 5, 5, 3,3, 5, 0, 2,5,5,3,7, 7, 7}),
        
        new ByteTable("яичница ", new byte[] {3, 3, 3,2,11,2, 3,1, 8, 1}),

        new ByteTable("гренки", new byte[] {5, 5,5,3,3,9, 5,5,3,7, 7, 7}),

        new ByteTable("мясо в панировке", new byte[] {8, 8,8,5,5,3,6,6, 11, 11, 3,5,8,8,8}),

        new ByteTable("блины с мясом", new byte[] {5, 5,5,3, 5,3,5,3, 2,9, 2,8,8,8}),

        new ByteTable("пельмени", new byte[] {5, 5,5, 3,3, 5,3,2, 11, 2, 8,8,8,8}),

        new ByteTable("лазанья", new byte[] {12, 12,12, 8,12,8,12,8, 3,2,2, 8,12,12}),

        new ByteTable("запеканка", new byte[] {5, 5,5, 3,5,3, 10,10,8,6 ,8,6,8, 10,10,8}),
        
        new ByteTable("уха", new byte[] {10, 10, 10, 0,6,0, 4,4,4,6, 4,10, 4,4}),
        new ByteTable("шашлык", new byte[] {8, 4, 8,4,11,2, 1,1,1,11, 2,8,4,8,4,8}),
    };

    public static Vector getList() {
        Vector names = new Vector();
        try {
            // Rebuilt on each call, sized to the current record count.
            userReceipts = new ByteTable[ recordStore.getNumRecords() ];
            // Same sorted order as add and remove, so userReceipts[n] is what they call idx n + 1.
            int[] ids = recordIds();
            int idx = 0;
            while (idx < ids.length) {
                byte[] b = recordStore.getRecord(ids[idx]);
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                String name = dis.readUTF();
                byte steps_length = dis.readByte();
                byte[] old_steps = new byte[steps_length];
                dis.read(old_steps, 0, steps_length);
                byte[] steps = new byte[steps_length];
                for (int i = 0; i < steps_length; i++) {
                    steps[i] = old_steps[i];
                }
                // Names and recipes are added together, so positions in the returned Vector match
                // userReceipts.
                names.addElement(name);
                userReceipts[idx++] = new ByteTable(name, steps);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return names;
    }

    public static void remove(int idx) {
        try {
            int[] ids = recordIds();
            int i = 0;
            int rid;
            System.out.println("ready to delete:" + idx);
            // i grows before the test, so idx is 1-based; an idx of 0 or past the end deletes
            // nothing.
            while (i < ids.length) {
                rid = ids[i];
                i ++;
                if (i == idx) {
                    recordStore.deleteRecord(rid);
                    // The canvas is told which 1-based entry went only after its record is
                    // deleted.
                    RecipeCanvas.canvasInstance.deleteReceipt(idx);
                    break;
                }
            }
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
}
