/*
 * Caches loaded images by path so each resource is read once per GameContext.
 */
import java.util.Hashtable;

public class GameContext {

    public Hashtable cache = new Hashtable();

    public GameImage get(String path) {
        if (!this.cache.containsKey(path)) {
            GameImage image = GameImage.load(path);
            // A failed load is not cached, so the next call for that path tries again.
            if (image == null) {
                return null;
            }
            this.cache.put(path, image);
        }
        return (GameImage) this.cache.get(path);
    }
}
