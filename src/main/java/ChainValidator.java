/**
 * Checks each caught object against a recipe sequence and returns true on a mistake; a correct
 * catch fills the matching shelf and advances position, while a mistake adds the object's points
 * to the trash bin.
 */
public class ChainValidator {
	private ByteTable sequence;
	public int position = 0;

	public ChainValidator(ByteTable sequence) {
		this.sequence = sequence;
		position = 0;
	}

	public boolean validateEntity(GameObject obj) {
		boolean mistake = false;

		if (!sequence.contains(obj.typeIndex)) {
			mistake = true;
		} else {
			// Above difficulty 0 only the exact next item is accepted; at 0 any order works,
			// limited by each type's count.
			if (RecipeCanvas.difficulty > 0 && sequence.data[position] != obj.typeIndex) {
				mistake = true;
			} else if (GameScreen.shelves[sequence.indexOf(obj.typeIndex)].getValue() >= sequence.countOf(obj.typeIndex)) {
				mistake = true;
			}
		}

		if (!mistake) {
			GameScreen.instance.addToShelf(obj.typeIndex, 1);
			position++;
			if (position < sequence.data.length) {
				GameScreen.instance.selectShelf(sequence.data[position]);
			}
		} else {
			GameScreen.instance.trashBin.setValue((byte) (GameScreen.instance.trashBin.getValue() + obj.points));
		}
		return mistake;
	}
}
