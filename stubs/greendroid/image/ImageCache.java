/*
 * Stand-in for greendroid.image.ImageCache (the GreenDroid library's in-memory image cache, which
 * no registry serves). Written from its callers in BitmapsCacheRetainFragment: one cache per
 * application, bitmaps by key, flushed on demand. Bitmaps are kept in an LRU map bounded to an
 * eighth of the VM's memory.
 */
package greendroid.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCache {

    private static ImageCache instance;

    private final LruCache<String, Bitmap> cache;

    private ImageCache() {
        int maxBytes = (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** The application's cache (one per process, whatever context is given). */
    public static synchronized ImageCache from(Context context) {
        if (instance == null) {
            instance = new ImageCache();
        }
        return instance;
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    public void flush() {
        cache.evictAll();
    }
}
