/**
 * Tracks how far the player has followed one Dish. tryFulfill checks each caught item against the
 * recipe and slot counts, then either fills a slot and moves on or adds to the pot score, and
 * returns true on failure.
 */
public class Settings {

    private Dish sequence;
    public int position = 0;

    public Settings(Dish sequence) {
        this.sequence = sequence;
        this.position = 0;
    }

    public boolean tryFulfill(FoodItem item) {
        boolean failed = false;
        if (!this.sequence.contains(item.foodIndex)) {
            failed = true;
        } else if (RecipeCanvas.difficulty > 0 && this.sequence.data[this.position] != item.foodIndex) {
            failed = true;
        } else if (CookingScreen.slots[this.sequence.indexOf(item.foodIndex)].getOffsetY() >= this.sequence.countOf(item.foodIndex)) {
            failed = true;
        }
        if (failed) {
            // The sum is cast to a byte, so a score past 127 wraps around.
            CookingScreen.instance.pot.setScore((byte) (CookingScreen.instance.pot.getScore() + item.scoreValue));
        } else {
            CookingScreen.instance.addToSlot(item.foodIndex, 1);
            this.position++;
            if (this.position < this.sequence.data.length) {
                // Moves the selection to the slot for the next expected id; after the last entry,
                // nothing is selected.
                CookingScreen.instance.selectSlot(this.sequence.data[this.position]);
            }
        }
        return failed;
    }
}
