/*
 * Caches Sprites by name, loading each through Sprite.loadSprite on first request; a name that
 * fails to load returns null and is not stored.
 */
import java.util.Hashtable;

public class ImageCache
{

    public Hashtable cache;

    public ImageCache()
    {
        cache = new Hashtable();
    }

    public Sprite getImage(String s)
    {
        if(!cache.containsKey(s))
        {
            Sprite sprite = Sprite.loadSprite(s);
            if(sprite == null)
                return null;
            cache.put(s, sprite);
        }
        return (Sprite)cache.get(s);
    }
}
