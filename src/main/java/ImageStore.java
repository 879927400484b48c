import java.util.Hashtable;

/**
 * A cache of loaded sprite resources by id; entries loaded with keep stay through init().
 */
public final class ImageStore {
    /**
     * init() replaces only this table, so entries in kept survive it.
     */
    private static Hashtable cache = new Hashtable();
    private static Hashtable kept = new Hashtable();

    /** Drops the entries that were not loaded to be kept. */
    public static void init() {
        cache = new Hashtable();
    }

    /** The sprite resource id (a template for new Sprite(template, loop)), or null for id -1. */
    public static Sprite load(int id, boolean keep) {
        if (id == -1)
            return null;
        Integer key = new Integer(id);
        // kept is checked first, so a kept sprite is served even after init().
        Sprite s = (Sprite) kept.get(key);
        if (s == null && (s = (Sprite) cache.get(key)) == null) {
            try {
                s = Sprite.read(GameScreen.openStream(id));
            } catch (java.io.IOException e) {
                // A read failure becomes an unchecked exception naming only the id.
                throw new RuntimeException("sprite " + id);
            }
            cache.put(key, s);
        }
        if (keep)
            kept.put(key, s);
        return s;
    }

    /**
     * Ids of -1 give null entries at the same index.
     */
    public static Sprite[] load(int[] ids, boolean keep) {
        Sprite[] sets = new Sprite[ids.length];
        for (int i = 0; i != ids.length; ++i)
            sets[i] = load(ids[i], keep);
        return sets;
    }
}
