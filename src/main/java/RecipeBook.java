/*
 * Keeps the game's recipe list: a fixed table of built-in recipes plus custom recipes stored in a
 * MIDP record store. The static methods save, load and delete custom recipes. Each record holds a
 * UTF name, one length byte and then that many step bytes. loadRecipes fills customRecipes in the
 * record store's enumeration order, and the other methods address custom recipes by their 1-based
 * position in that same order. getCurrentRecipe reads the game's recipe index as counting through
 * the built-ins first and then the custom recipes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class RecipeBook {

    /**
     * Chooses the time limit in getTimeLimit. At 2 it also makes getCurrentRecipe call expose on
     * the recipe it returns.
     */
    public byte difficulty=0;

    /**
     * Must be opened and assigned before saveRecipe, loadRecipes or deleteRecipe runs. All three
     * enumerate it with no filter and no comparator, so they count positions the same way.
     */
    public static RecordStore recordStore;

    /**
     * Stays null until loadRecipes runs, so getRecipeCount, getRecipe and custom lookups in
     * getCurrentRecipe depend on that call happening first.
     */
    public static Recipe[] customRecipes;

    // built-in recipes: name and the sequence of item codes
    public static Recipe[] recipes = {
        new Recipe("salad", new byte[]{10, 10, 10, 10, 10, 10, 8, 8, 8, 8, 0, 0, 3, 3, 3, 2}),
        new Recipe("pizza", new byte[]{5, 5, 3, 8, 8, 8, 8, 10, 10, 10, 1, 1, 1}),
        new Recipe("pasta", new byte[]{12, 12, 12, 8, 4, 8, 4, 8, 1, 1, 1, 1}),
        new Recipe("soup", new byte[]{8, 8, 8, 10, 1, 10, 10, 1, 10, 1, 6, 6}),
        new Recipe("boiled vegetables", new byte[]{10, 1, 0, 10, 1, 0, 10, 1, 0, 10, 1, 1, 0, 2, 2, 1}),
        new Recipe("jam cake", new byte[]{5, 5, 5, 3, 3, 5, 5, 2, 9, 7, 9, 7, 9, 7, 7}),
        new Recipe("fish in flour", new byte[]{5, 5, 3, 3, 5, 4, 4, 4, 4, 2, 2, 11, 4, 11}),
        new Recipe("fried meat", new byte[]{10, 10, 10, 8, 8, 0, 2, 1, 1, 0, 8, 10, 10, 8, 10, 8}),
        new Recipe("fish cake", new byte[]{5, 3, 5, 3, 5, 4, 4, 4, 10, 10, 6, 4, 4, 10, 6, 10, 4}),
        new Recipe("lulia kibab", new byte[]{8, 8, 8, 3, 8, 3, 2, 2, 8, 10, 10, 8, 10, 8}),
        new Recipe("jam pancake", new byte[]{5, 5, 3, 3, 5, 0, 2, 5, 5, 3, 7, 7, 7}),
        new Recipe("eggs with meat", new byte[]{3, 3, 3, 2, 11, 2, 3, 1, 8, 1}),
        new Recipe("bread with jam", new byte[]{5, 5, 5, 3, 3, 9, 5, 5, 3, 7, 7, 7}),
        new Recipe("meat in flour", new byte[]{8, 8, 8, 5, 5, 3, 6, 6, 11, 11, 3, 5, 8, 8, 8}),
        new Recipe("meat pancake", new byte[]{5, 5, 5, 3, 5, 3, 5, 3, 2, 9, 2, 8, 8, 8}),
        new Recipe("pelemeni", new byte[]{5, 5, 5, 3, 3, 5, 3, 2, 11, 2, 8, 8, 8, 8}),
        new Recipe("lazania", new byte[]{12, 12, 12, 8, 12, 8, 12, 8, 3, 2, 2, 8, 12, 12}),
        new Recipe("baked pudding", new byte[]{5, 5, 5, 3, 5, 3, 10, 10, 8, 6, 8, 6, 8, 10, 10, 8}),
        new Recipe("fish soup", new byte[]{10, 10, 10, 0, 6, 0, 4, 4, 4, 6, 4, 10, 4, 4}),
        new Recipe("barbecue ", new byte[]{8, 4, 8, 4, 11, 2, 1, 1, 1, 11, 2, 8, 4, 8, 4, 8}),
    };              

    public Recipe getCurrentRecipe() {
        Recipe current;
        // An index past the built-ins falls into the custom list. With the 20 built-ins above,
        // recipeIndex 21 picks customRecipes[1].
        if(Game.current.recipeIndex>=recipes.length)
            current = new Recipe(customRecipes[Game.current.recipeIndex-recipes.length]);
        else
            current = new Recipe(recipes[Game.current.recipeIndex]);
        System.out.println(current.name+" "+current.ingredients.length+" "+current.steps.length);
        if(difficulty==2) current.expose();
        return current;
    }
    
    
    public RecipeBook(byte difficulty) {
        this.difficulty = difficulty;
    }
    
    /**
     * num is 1-based, so getRecipe(1) returns customRecipes[0].
     */
    public static Recipe getRecipe(int num){
        return customRecipes[num-1];
    }
    
    /**
     * Any difficulty other than 0, 1 or 2 yields -1.
     */
    public int getTimeLimit() {
        switch(difficulty) {
            case 0: return 20;
            case 1: return 10;
            case 2: return 5;
        }
        return -1;
    }
    
    public static int getRecipeCount(){
        return recipes.length+customRecipes.length;
    }
    
    
    
    public static void saveRecipe(int num, String name, byte[] recipe, int recipeLength){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
        	RecordEnumeration re
        			           = recordStore.enumerateRecords(null, null, true);
        	int id = 0,k=1;
                // For num above 0 the loop stops on the num-th enumerated record, so num 2 leaves
                // id holding the second record's id. For num 0 or less the search is skipped, and
                // the data is appended below as a new record.
                if(num>0) {
                    for (int j = 0; j < re.numRecords(); j++) {
                        id=re.nextRecordId();
                        if(k==num) break;
                        k++;
                    }
                }
                re.destroy();
                dos.writeUTF(name);
                // The length is written as a single byte, which loadRecipes reads back with
                // readByte.
                dos.writeByte(recipeLength);
                dos.write(recipe, 0, recipeLength);
                byte[] data=baos.toByteArray();
                if(num<=0) recordStore.addRecord(data, 0, data.length);
                else recordStore.setRecord(id, data, 0, data.length);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    public static  Vector loadRecipes(){
        Vector names=new Vector();
        try {
            int k=0;
            // The array is sized from the record count so each enumerated record gets one slot. k
            // points at the next free slot.
            customRecipes = new Recipe[recordStore.getNumRecords()];
            RecordEnumeration re = recordStore.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                byte[] rec = re.nextRecord();
                ByteArrayInputStream baos = new ByteArrayInputStream(rec);
                DataInputStream dos = new DataInputStream(baos);
                String name=dos.readUTF();
                byte length=dos.readByte();
                byte[] buf=new byte[length];
                dos.read(buf, 0, length);
                byte[] steps=new byte[length];
                for(int i=0;i<length;i++) steps[i]=buf[i];
                // Names are added in the same order as customRecipes, so a name's index plus one
                // is the position that getRecipe, saveRecipe and deleteRecipe expect.
                names.addElement(name);
                customRecipes[k++]=new Recipe(name,steps);
            }
            re.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return names;
    }
    
    public static void deleteRecipe(int num) {
        try {
        	RecordEnumeration re  =  recordStore.enumerateRecords(null, null, true);
        	int i=0;
                System.out.println("ready to delete:"+num);
        	// i counts records as they are enumerated, so num 1 matches the first record.
        	while (re.hasNextElement()) {
        	    int id = re.nextRecordId();
        	    i++;
        	    if(i==num) {
        	    	// The enumeration is destroyed before the record is deleted and the game is
        	    	// told to drop recipe num. Because the method then returns, the final destroy
        	    	// below runs only when no record matched.
        	    	re.destroy();
        	    	recordStore.deleteRecord(id);
        	    	Game.current.removeRecipe(num);
        	    	return;
        	    }
        	}
        	re.destroy();
        } catch (RecordStoreException ex) {
        	ex.printStackTrace();
        }
    	
    }
}
