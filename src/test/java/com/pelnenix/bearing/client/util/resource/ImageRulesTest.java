/*
 * Checks several rules the image loading and the sectioned lists rely on. These are: {bucket}
 * substitution in image URLs and the mapping from density to bucket, two images turned into a
 * rating-bar LayerDrawable, and eviction and persistence in the disk LRU cache. It also checks
 * that SectionParcelable and RotationState survive a round trip through a Parcel.
 */
package com.pelnenix.bearing.client.util.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Parcel;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;

import com.pelnenix.bearing.client.eventguide.schedule.LoaderStates;
import com.pelnenix.bearing.client.global.controller.RotationState;
import com.pelnenix.bearing.client.util.cache.DiskLruImageCache;
import com.pelnenix.bearing.client.view.SectionParcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Rules the image loading and the sectioned lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    /**
     * "{bucket}" is replaced by the device bucket name, and the thumbnail variant uses the next
     * lower one (mdpi to ldpi). A URL without the placeholder is left as it is, and null gives
     * null.
     */
    @Test
    public void bucketFlagTakesTheDeviceBucketAndThumbnailsOneSmaller() {
        // Robolectric's default screen is mdpi.
        assertEquals("http://127.0.0.1/a_mdpi.png", BucketUtil.parseBucketFlag("http://127.0.0.1/a_{bucket}.png"));
        assertEquals("http://127.0.0.1/a_ldpi.png", BucketUtil.parseThumbBucketFlag("http://127.0.0.1/a_{bucket}.png"));
        assertEquals("http://127.0.0.1/a.png", BucketUtil.parseBucketFlag("http://127.0.0.1/a.png"));
        assertNull(BucketUtil.parseBucketFlag(null));
        // 100 maps to LDPI and 420 to XXHDPI. 800 is above 640, the standard xxxhdpi density, and
        // still maps to XXXHDPI.
        assertEquals(BucketUtil.DisplayBucket.LDPI, BucketUtil.DisplayBucket.valueOf(100));
        assertEquals(BucketUtil.DisplayBucket.XXHDPI, BucketUtil.DisplayBucket.valueOf(420));
        assertEquals(BucketUtil.DisplayBucket.XXXHDPI, BucketUtil.DisplayBucket.valueOf(800));
    }

    @Test
    public void layeredImagesBecomeRatingBarLayers() {
        // The handler comes from the factory built on the application context.
        BitmapHandler handler = new BitmapHandlerFactory(RuntimeEnvironment.getApplication()).getBitmapHandler();
        LayerDrawableProcessor layers = new LayerDrawableProcessor();
        // Two resource images go in and three layers come out. The background and progress ids can
        // be looked up on the result.
        ILoadable[] parts = {new ResLoadable(R.drawable.ic_default), new ResLoadable(R.drawable.default_avatar)};

        // The same processor is given both to the loadable and to load.
        Drawable drawable = handler.load(new ArrayLoadable(layers, parts), layers);

        LayerDrawable stars = (LayerDrawable) drawable;
        assertEquals(3, stars.getNumberOfLayers());
        assertNotNull(stars.findDrawableByLayerId(android.R.id.background));
        assertNotNull(stars.findDrawableByLayerId(android.R.id.progress));
    }

    @Test
    public void diskCacheDropsLeastRecentlyUsedBeyondItsLimitAndKeepsTheRestAcrossRestarts() {
        // One 8x8 bitmap is used for every entry, so all entries compress to the same size on
        // disk.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A cache with no size limit is used only to measure one entry. It is read back as
        // cacheDir/probe/x, a file named by the key in a folder named by the cache.
        DiskLruImageCache probe = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "probe", Integer.MAX_VALUE, Bitmap.CompressFormat.PNG, 100);
        probe.put("x", bitmap);
        int entry = (int) new File(RuntimeEnvironment.getApplication().getCacheDir(), "probe/x").length();

        // The limit is exactly two entries, so the third put must evict one.
        DiskLruImageCache cache = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "lru", 2 * entry, Bitmap.CompressFormat.PNG, 100);
        cache.put("a", bitmap);
        cache.put("b", bitmap);
        // Reading "a" makes it the most recent, so "b" is the oldest when "c" arrives.
        assertNotNull(cache.getBitmap("a")); // a is now the most recently used
        cache.put("c", bitmap);

        assertTrue(cache.containsKey("a"));
        assertFalse("least recently used is dropped", cache.containsKey("b"));
        assertTrue(cache.containsKey("c"));

        // A new instance on the same folder and limit still sees "a" and "c", so the entries live
        // on disk. clearCache removes them.
        DiskLruImageCache reopened = new DiskLruImageCache(RuntimeEnvironment.getApplication(), "lru", 2 * entry, Bitmap.CompressFormat.PNG, 100);
        assertTrue(reopened.containsKey("a") && reopened.containsKey("c"));
        reopened.clearCache();
        assertFalse(reopened.containsKey("a"));
    }

    @Test
    public void sectionsAndRotationSurviveRecreation() {
        // Header at row 0, then data 0 and 1: three rows in all, and row 2 holds 1.
        SectionParcelable sections = new SectionParcelable();
        sections.tracker.addHeader(0);
        sections.sections.add("9 AM");
        sections.tracker.addData(0);
        sections.tracker.addData(1);
        sections.setState(LoaderStates.FINISHED);

        Parcel parcel = Parcel.obtain();
        // The position is reset to 0 after writing, because createFromParcel reads from the
        // current position.
        sections.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SectionParcelable restored = SectionParcelable.CREATOR.createFromParcel(parcel);
        assertEquals(3, restored.tracker.size());
        assertTrue(restored.tracker.isHeader(0));
        assertEquals(1, restored.tracker.get(2));
        assertEquals("9 AM", restored.sections.get(0));
        // FINISHED needs no reload, CANCELLED does, and INITIAL can be cancelled.
        assertFalse(LoaderStates.needsReload(restored.getState()));
        assertTrue(LoaderStates.needsReload(LoaderStates.CANCELLED));
        assertTrue(LoaderStates.isCancellable(LoaderStates.INITIAL));

        Configuration portrait = new Configuration();
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        Parcel state = Parcel.obtain();
        // Saved while in portrait. Restoring in landscape reports a rotation. Restoring again in
        // the same landscape reports none, so each call compares against the configuration it last
        // saw.
        new RotationState(portrait).writeToParcel(state, 0);
        state.setDataPosition(0);
        RotationState rotation = RotationState.CREATOR.createFromParcel(state);
        rotation.onCreateFromParcel(landscape);
        assertTrue(rotation.hasRotated());
        rotation.onCreateFromParcel(landscape);
        assertFalse(rotation.hasRotated());
    }
}
