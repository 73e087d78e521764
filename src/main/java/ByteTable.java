/*
 * Keeps a byte sequence together with an index of its distinct values and how often each occurs;
 * every change to data is followed by rebuildIndex.
 */
import java.util.Vector;

public class ByteTable {
	public String name;
	public byte[] uniqueValues;
	public int[] counts;
	public byte[] data;

	/**
	 * Values enter in first-seen order; when the canvas itemCount is positive, only values first
	 * seen before that index enter, though all their later occurrences are counted. With data
	 * {3,5,3,7} and itemCount 2 the index is {3,5} with counts {2,1}.
	 */
	public void rebuildIndex() {
		Vector uniqueBuffer = new Vector();
		boolean clipping = false;
		for (int j = 0, i = 0; j < data.length; i++, j++) {
			if (!clipping && RecipeCanvas.canvasInstance.itemCount > 0) {
				clipping = true;
			}
			if (!uniqueBuffer.contains(new Integer(data[j]))) {
				if (clipping) {
					if (i < RecipeCanvas.canvasInstance.itemCount) {
						uniqueBuffer.addElement(new Integer(data[j]));
					}
				} else {
					uniqueBuffer.addElement(new Integer(data[j]));
				}
			}
		}
		uniqueValues = new byte[uniqueBuffer.size()];
		counts = new int[uniqueValues.length];
		for (int j = 0; j < data.length; j++) {
			if (uniqueBuffer.contains(new Integer(data[j]))) {
				int index = uniqueBuffer.indexOf(new Integer(data[j]));
				uniqueValues[index] = data[j];
				counts[index]++;
			}
		}
	}

	public ByteTable(String name, byte[] bytes) {
		this.name = name;
		data = bytes;
		rebuildIndex();
	}

	public ByteTable(ByteTable target) {
		data = new byte[target.data.length];
		for (int i = 0; i < data.length; i++) {
			data[i] = target.data[i];
		}
		name = new String(target.name);
		rebuildIndex();
	}

	public int indexOf(int value) {
		for (int i = 0; i < uniqueValues.length; i++) {
			if (uniqueValues[i] == value) {
				return i;
			}
		}
		return -1;
	}

	public boolean contains(int value) {
		return indexOf(value) != -1;
	}

	public int countOf(int value) {
		// Callers must check contains first: an absent value gives index -1 and the array access
		// throws.
		return counts[indexOf(value)];
	}

	public void expand() {
		// Each byte is repeated in place, so {1,2} becomes {1,1,2,2}, and the counts are rebuilt
		// from the longer data.
		byte[] newData = new byte[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			newData[i * 2] = data[i];
			newData[i * 2 + 1] = data[i];
		}
		data = newData;
		rebuildIndex();
	}
}
