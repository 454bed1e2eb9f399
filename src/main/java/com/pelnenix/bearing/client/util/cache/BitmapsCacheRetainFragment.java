/*
 * Keeps a two-level bitmap cache, an in-memory ImageCache and a disk DiskLruImageCache, in a
 * retained headless fragment so it survives configuration changes. findOrCreateRetainFragment
 * reuses the fragment registered under TAG or adds a new one with the disk subdirectory in its
 * arguments. onCreate then builds the memory cache and starts a background task that opens the
 * disk cache. diskCacheLock guards diskLruCache and diskCacheStarting, and disk reads block until
 * the task or clearAllCaches clears the flag and notifies.
 */
package com.pelnenix.bearing.client.util.cache;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.NamedAsyncTask;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import greendroid.image.ImageCache;

public class BitmapsCacheRetainFragment extends Fragment {
    private static final String TAG = BitmapsCacheRetainFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
    private ImageCache memoryCache;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, passed as the disk cache size.
     */
    final int DISK_CACHE_SIZE = 10*1024*1024; // 10MB

    private DiskLruImageCache diskLruCache;
    private final Object diskCacheLock = new Object();
    /**
     * Cleared by the init task or by clearAllCaches; getBitmapFromDiskCache waits while it is
     * true.
     */
    private boolean diskCacheStarting = true;
    private String diskCacheDir = "icons";

    /**
     * diskSubDirectory only takes effect when a new fragment is created; a fragment found under
     * TAG keeps its existing directory.
     */
    public static BitmapsCacheRetainFragment findOrCreateRetainFragment(FragmentManager fm, String diskSubDirectory) {
        BitmapsCacheRetainFragment fragment = (BitmapsCacheRetainFragment) fm.findFragmentByTag(TAG);

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (fragment == null) {
            fragment = new BitmapsCacheRetainFragment();
            Bundle arguments = new Bundle();
            arguments.putString("diskCacheSubDir", diskSubDirectory);
            fragment.setArguments(arguments);
            // commit only schedules the transaction, so the new fragment's caches exist only once
            // onCreate has run.
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment is not destroyed on configuration changes, so both caches and the
        // running init task outlive the activity.
        setRetainInstance(true);

        initMemoryCache();
        Bundle args = getArguments();
        if (args != null){
            // Must run before the task at the next step starts, because the task reads
            // diskCacheDir.
            setDiskCacheSubdirectory(args.getString("diskCacheSubDir", "icons"));
        }
        new InitDiskCacheTask().execute();
    }

    private void initMemoryCache() {
        memoryCache = ImageCache.from(ApplicationDelegate.getContext());
    }

    /**
     * A null key or bitmap is ignored. The disk write happens only once the disk cache exists and
     * lacks the key; unlike reads, it does not wait for initialization, so writes made earlier
     * reach only memory.
     */
    public void addBitmapToCache(String key, Bitmap bitmap) {
        if ((bitmap == null) || (key == null)){
            return;
        }

        String hashedKey = flattenCacheKey(key);

        if (DEBUG) CCLogger.log(TAG, "addBitmapToCache", "adding key=" + hashedKey + " for value=" + key);

        if (memoryCache != null){
            memoryCache.put(hashedKey, bitmap);
        }

        synchronized (diskCacheLock) {
            if ((diskLruCache != null) && (!diskLruCache.containsKey(hashedKey))){
                diskLruCache.put(hashedKey, bitmap);
            }
        }
    }

    /**
     * For example "a/b/c.png" becomes "a_b_c.png", so keys that differ only by slash versus
     * underscore share an entry.
     */
    String flattenCacheKey(String key) {
        return key.replace("/", "_");
    }

    public String getDiskCacheSubdirectory() {
        return diskCacheDir;
    }

    public void setDiskCacheSubdirectory(String cacheDir){
        if (!StringUtility.isNullOrEmpty(cacheDir)){
            this.diskCacheDir = cacheDir;
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        Bitmap memItem = null;
        if ((key != null) && (memoryCache != null)){
            String hashKey = flattenCacheKey(key);
            memItem = memoryCache.get(hashKey);
        }
        return memItem;
    }

    /**
     * The key must be non-null because it is flattened at once. Blocks while the disk cache is
     * starting; an interrupt is logged and the wait resumes.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        Bitmap diskItem = null;

        String hashKey = flattenCacheKey(key);
        synchronized (diskCacheLock) {
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                    CCLogger.error(TAG, "getBitmapFromDiskCache", String.format("Error while waiting for disk cache [key=%s]. Error message = %s", hashKey, e.getLocalizedMessage()), e);
                }
            }
            if (diskLruCache != null) {
                diskItem = diskLruCache.getBitmap(hashKey);
            }
        }
        return diskItem;
    }

    public void clearMemoryCache(){
        if (memoryCache != null){
            memoryCache.flush();
        }
    }

    /**
     * Clear all the images from the memory and disk caches
     */
    public synchronized void clearAllCaches() {
        if(DEBUG) CCLogger.log(TAG, "clearAllCaches, memoryCache = " + memoryCache + " DisckCache = " + diskLruCache +" disCacheDir = " + getDiskCacheSubdirectory());
        // Clears the starting flag and notifies so any reader blocked on the lock wakes, finds
        // diskLruCache null and returns null.
        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                diskLruCache.clearCache();
            }
            diskLruCache = null;

            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
        clearMemoryCache();
        // Afterwards addBitmapToCache and getBitmapFromMemCache skip the memory level.
        memoryCache = null;
    }

    class InitDiskCacheTask extends NamedAsyncTask<Void, Void, Void> {
    	
        @Override
        protected Void doNamedInBackground(Void... params) {
            synchronized (diskCacheLock) {
                // Runs off the main thread under the lock, storing entries as PNG at quality 100.
                diskLruCache = new DiskLruImageCache(ApplicationDelegate.getContext(), diskCacheDir, DISK_CACHE_SIZE, Bitmap.CompressFormat.PNG, 100);
                diskCacheStarting = false; // Finished initialization
                diskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }

    @Override
    public void onDestroy() {
        if(DEBUG) CCLogger.log(TAG, "onDestroy, clearAllCaches, disCacheDir = " + getDiskCacheSubdirectory());
        // Both caches are dropped only when the fragment is finally destroyed, not on
        // configuration changes.
        clearAllCaches();
        super.onDestroy();
    }

}
