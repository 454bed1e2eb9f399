/*
 * Turns ILoadable descriptions into Drawables from app resources, bundled data or local files,
 * passing decoded bitmaps through an IDrawableProcessor. The synchronous load paths decode at
 * once. The view-bound path returns an async drawable built from the callback's default bitmap and
 * starts a worker task that later passes the real drawable to ThemeableHelper.setPendingDrawable.
 * Only icon loadables touch the memory/disk cache fragment. All decoding goes through
 * MemorySafeBitmapFactory, which checks sizes against heap headroom and turns OutOfMemoryError
 * into LowMemoryException. Context, callback, cache and handler are held weakly, so any getter may
 * return null once its referent is collected.
 */
package com.pelnenix.bearing.client.util.resource.provider;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.LowMemoryException;
import com.pelnenix.bearing.client.util.TaskExecutionManager;
import com.pelnenix.bearing.client.util.cache.BitmapsCacheRetainFragment;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.bearing.client.util.resource.ThemeableHelper;
import com.pelnenix.bearing.client.util.resource.drawable.IAsyncDrawable;
import com.pelnenix.bearing.client.util.resource.drawable.WorkerTask;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.handler.IProviderCallback;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.util.DrawableTintingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class LocalLoadableProvider implements ILoadableProvider {
	
	/**
	 * Set by the two-argument constructor; bitmapFromLoadable(loadable, addToCache) creates its
	 * cache task through this instance, and onFinish clears it only if it still points at the
	 * provider being finished.
	 */
	private static LocalLoadableProvider activeInstance;
	private static final String TAG = LocalLoadableProvider.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_PROVIDER;
	/**
	 * These weak references do not keep their targets alive, so each getter checks both the
	 * reference and its referent for null.
	 */
	WeakReference<Context> _context;
	WeakReference<IProviderCallback> _callback;
	WeakReference<BitmapsCacheRetainFragment> bitmapsCacheFragment;
	WeakReference<ILoadableHandler> _handler;
	
	/**
	 * Set to the last LowMemoryException caught by bitmapFromLoadable(ILoadable).
	 */
	Exception e;
	
	/**
	 * Leaves every reference null, so getContext returns null and processBitmap yields null until
	 * setContext is called.
	 */
	public LocalLoadableProvider() {		
	}
	
	/**
	 * A null fragment leaves the cache reference unset, so every cache lookup returns null and
	 * every cache add is skipped.
	 */
	public LocalLoadableProvider(Context context, BitmapsCacheRetainFragment bitmapsCacheRetainFragment) {
		setContext(context);
		LocalLoadableProvider.setActiveInstance(this);
		setBitmapsCaches(bitmapsCacheRetainFragment);
	}

	void setContext(Context context) {
		this._context = new WeakReference<Context>(context);
	}
	
	Context getContext() {
		return this._context != null ? this._context.get() : null;
	}
	
	void setBitmapsCaches(BitmapsCacheRetainFragment bitmapsCacheRetainFragment) {
		if(bitmapsCacheRetainFragment != null) {
			this.bitmapsCacheFragment = new WeakReference<BitmapsCacheRetainFragment>(bitmapsCacheRetainFragment);
		}
	}
	
	BitmapsCacheRetainFragment getBitmapsCaches() {
		return this.bitmapsCacheFragment != null ? bitmapsCacheFragment.get() : null;
	}
	
	public void setCallback(IProviderCallback handler) {
		this._callback = new WeakReference<IProviderCallback>(handler);
	}
	
	IProviderCallback getCallback() {
		return this._callback != null ? this._callback.get() : null;
	}

	public void setHandler(ILoadableHandler handler) {
		this._handler = new WeakReference<ILoadableHandler>(handler);
	}
	
	/**
	 * A null key or a collected cache fragment gives null, which callers treat as a cache miss and
	 * decode instead.
	 */
	Bitmap getBitmapFromMemCache(String key) {
		return key != null && getBitmapsCaches() != null ? getBitmapsCaches().getBitmapFromMemCache(key) : null;
	}
	
	public Bitmap getBitmapFromDiskCache(String key) {
		return key != null && getBitmapsCaches() != null ? getBitmapsCaches().getBitmapFromDiskCache(key) : null;
	} 
	
	@Override
	public boolean canProvideBitmap(ILoadable loadable, IDrawableProcessor processor) {
		// A null loadable fails the instanceof test and then the null check, so it reports false;
		// arrays are checked element by element.
		return loadable instanceof ArrayLoadable ? canProvideArrayBitmap((ArrayLoadable)loadable, processor) : loadable != null && (loadable.exists() || loadable.isBundled());
	}
	
	public boolean canProvideArrayBitmap(ArrayLoadable loadable, IDrawableProcessor processor) {
		// Null elements are skipped, so an empty array or one holding only nulls reports true.
		for(ILoadable aLoadable : loadable.getLoadables()) {
			if(aLoadable != null && !canProvideBitmap(aLoadable, processor))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns null when either the loadable or the view is null; arrays and bundled images load
	 * synchronously, while other files go through the view-bound path and may return a
	 * placeholder.
	 */
	@Override
	public Drawable load(ILoadable loadable, View view, IDrawableProcessor processor) {
		Drawable drawable = null;		
		if(loadable != null) {
			if(view!= null) {
				if(loadable instanceof ArrayLoadable) {
					ArrayLoadable arrayLoader = (ArrayLoadable)loadable; 

					drawable = load(arrayLoader.getLoadables(), processor);
				}
				else {
					drawable = loadable.isBundled() ? loadBundledImage(loadable) : loadFilesystemImage(loadable, view, processor);
				}	
			}
		}
		return drawable;
	}
	
	/**
	 * Nothing is decoded unless at least one element is non-null; null elements leave a null
	 * bitmap at their index, keeping bitmaps and loadables index-aligned for processBitmaps.
	 */
	public Drawable load(ILoadable[] loadables, IDrawableProcessor processor) {
		Drawable drawable = null;
		if(loadables != null) {
			boolean hasContent = false;
			for(final ILoadable loadable : loadables) {
				if(loadable != null) hasContent = true;
			}
			if(hasContent) {
				Bitmap[] bitmaps = getBitmaps(loadables);
				drawable = processBitmaps(bitmaps, loadables, processor);
			}
		}
		return drawable;		
	}
	
	/**
	 * isBundled is tested before the array type, so a bundled ArrayLoadable loads as one bundled
	 * image; didFinishLoad is reported even when decoding gave null.
	 */
	@Override
	public Drawable load(ILoadable loadable, IDrawableProcessor processor) {
		Drawable drawable = null;
		if(loadable == null) return drawable;
		if(loadable.isBundled()) {
			drawable = loadBundledImage(loadable);
		}
		else if(loadable instanceof ArrayLoadable){
			ArrayLoadable arrayLoader = (ArrayLoadable)loadable; 

			drawable = load(arrayLoader.getLoadables(), processor);
		}
		else {
			loadable.didStartLoad(true);
			drawable = loadFilesystemImage(loadable, processor);
			loadable.didFinishLoad(true);
		}
		return drawable;
	}
	
	@Override
	public boolean canLoadViewLater(View view) {
		// Only these view types expose a current drawable that getWorkerTask can read, which
		// cancellation of stale work depends on.
		boolean loadLater = view instanceof IThemeable || view instanceof ImageView;
		return loadLater;
	}
	
	@Override
	public synchronized void onFinish() {
		if(getBitmapsCaches() != null) getBitmapsCaches().clearAllCaches();
		if(this == activeInstance) activeInstance = null;
	}
	
	void addBitmapToCache(ILoadable loadable, Bitmap bitmap) {
		// The asset path is the cache key, the same key the mem and disk lookups use.
		addBitmapToCache(loadable.getAssetPath(), bitmap);
	}
	
	private void addBitmapToCache(String key, Bitmap bitmap) {
		if(getBitmapsCaches() != null) getBitmapsCaches().addBitmapToCache(key, bitmap);
	}
	
	private Drawable loadBundledImage(ILoadable loadable) {
		Resources res;
		Drawable toReturn = null;

		// ResLoadable is fetched through Resources by id; any other bundled loadable is read from
		// the bundle's data.
		if(loadable instanceof ResLoadable) {
			toReturn = loadResource(loadable);
		}
		else {
			res = getContext().getResources();

			if (!FilesystemUtil.bundledFileExists(loadable.getAssetPath())) {
				CCLogger.warn(getClass(), "loadBundledImage", "failed to load " + loadable.getAssetPath());
			} else {
				try {
					Bitmap bitmap = bitmapFromBundled(loadable);
					if (bitmap != null) {
						byte[] chunk = bitmap.getNinePatchChunk();
						boolean isNinePatch = NinePatch.isNinePatchChunk(chunk);
						// A bitmap carrying nine-patch chunk data becomes a stretchable
						// NinePatchDrawable with empty padding; otherwise it becomes a plain
						// BitmapDrawable.
						if (isNinePatch) {
							toReturn = new NinePatchDrawable(res, bitmap, chunk, new Rect(), null);
						} else {
							toReturn = new BitmapDrawable(res, bitmap);
						}
					}
				} catch (LowMemoryException e) {
					// A low-memory failure is logged and leaves the result null instead of
					// propagating.
					CCLogger.error(TAG, "loadBundledImage", "Unable to load bundled image.", e);
				}

				DrawableTintingUtil.tintDrawable(loadable, toReturn);
			}
		}
		
		
		return toReturn;
	}
	
	/**
	 * Reads the whole bundled entry into memory and decodes it; a null path or null data yields
	 * null, while data too large for the heap headroom throws LowMemoryException.
	 */
	private Bitmap bitmapFromBundled(ILoadable loadable) throws LowMemoryException {
		Bitmap bitmap = null;
		if (loadable.getAssetPath() != null) {
			byte[] bundle = FilesystemUtil.readDataFromBundle(loadable.getAssetPath());
			if (bundle != null) {
				bitmap = MemorySafeBitmapFactory.decodeBytes(bundle);
			}
		}
			
		return bitmap;
	}
	
	private Drawable loadResource(ILoadable loadable) {
		Drawable toReturn = null;
				
		if(loadable instanceof ResLoadable) {
			int id = loadable.getId();
			try {
				toReturn = getContext().getResources().getDrawable(id);
			} catch (OutOfMemoryError e) {
				CCLogger.error(TAG, "loadResource loadable " + loadable, "Skipping decode resource - out of memory.", e);
				System.gc();
			}
		}
		
		return toReturn;
	}
	
	private Drawable loadFilesystemImage(ILoadable loadable, IDrawableProcessor processor) {
		//first check the cache
		Drawable toReturn = null;
		
		Bitmap bitmap = null;
		// Only icons use the memory cache; a hit is processed and returned at once without reading
		// the file.
		if(canUseMemCache(loadable)) {
			bitmap = getBitmapFromMemCache(loadable.getAssetPath());
		}
		if(bitmap != null) {
			toReturn = processBitmap(bitmap, loadable, processor);	
			return toReturn;
					
		}
				
		// On a miss the file is decoded synchronously on the calling thread.
		bitmap = bitmapFromLoadable(loadable);
		toReturn = processBitmap(bitmap, loadable, processor);
				
		if(canUseMemCache(loadable)) {
			if(DEBUG) CCLogger.log(TAG, "loadFilesystemImage", String.format("bitmap not in cache! loadable = %s", loadable));
			// The cache write runs as a separate task after processing, so the caller does not
			// wait for it; a null bitmap from a failed decode is passed along too.
			CacheManagerTask task = new CacheManagerTask(loadable);
			TaskExecutionManager<Bitmap> mgr = new TaskExecutionManager<Bitmap>();
			mgr.execute(task, bitmap);
		}
		
		return toReturn;
	}
		
	private Drawable processBitmap(Bitmap bitmap, ILoadable loadable, IDrawableProcessor processor) {
		// The single bitmap is wrapped in a one-element array to fit the processor's multi-bitmap
		// interface.
		return getContext() == null ? null : processor.process(loadable, new Bitmap[] {bitmap}, getContext().getResources());
	}
	
	/**
	 * If any bitmap carries nine-patch chunk data, a NinePatch array of the same length is
	 * processed instead of the bitmaps. For example, with three bitmaps where only index 1 has a
	 * chunk, patches becomes [null, patch, null]. Otherwise the raw bitmaps are processed with a
	 * null loadable.
	 */
	private Drawable processBitmaps(Bitmap[] bitmaps, ILoadable[] loadables, IDrawableProcessor processor) {
		NinePatch[] patches = null;
		try {
			for(int i = 0; i < bitmaps.length; i++) {
				NinePatch aPatch = getNinePatch(bitmaps[i], loadables[i]);
				if(aPatch != null) {
					if(patches == null) patches = new NinePatch[bitmaps.length];
					patches[i] = aPatch;
				}
			}
			if(patches != null) return processor.process(patches, getContext().getResources());
		} catch (IOException e) { }
		return processor.process(null, bitmaps, getContext().getResources());
	}
	
	private NinePatch getNinePatch(Bitmap bitmap, ILoadable loadable) throws IOException {
		NinePatch patch = null;
		if(loadable != null && bitmap != null) {
			byte[] chunks = bitmap.getNinePatchChunk();
			if(chunks != null) {
				patch = new NinePatch(bitmap, chunks, loadable.getAssetPath());
			}
		}
		return patch;
	}
	
	/**
	 * View-bound file load. Icons with a memory-cache hit are processed synchronously; otherwise a
	 * placeholder async drawable is returned and a worker task produces the real drawable later.
	 */
	Drawable loadFilesystemImage(ILoadable loadable, View view, IDrawableProcessor processor) {
		Drawable drawable = null;
		if(loadable == null) return drawable;
		Bitmap bitmap = null;
		// False means the view is already loading this exact loadable, so null is returned and the
		// view keeps its current pending work.
		if (cancelPotentialWork(loadable, view)) {
			if(canUseMemCache(loadable)) {
				Bitmap memBitmap = getBitmapFromMemCache(loadable.getAssetPath());
				if (memBitmap != null) {
					drawable = processBitmap(memBitmap, loadable, processor);
				} else {
					if(DEBUG) CCLogger.log(TAG, "loadFilesystemImage", String.format("bitmap not in cache! loadable = %s", loadable));
					// The placeholder comes from the callback's default bitmap; with no callback
					// the async drawable wraps a null bitmap.
					if(getCallback() != null) bitmap = getCallback().getDefaultBitmap(this.getContext(), loadable);
					
					final BitmapWorkerTask task = new BitmapWorkerTask(processor, view);
					
					// The async drawable records the task, so getWorkerTask can find it from the
					// view later, both to cancel it and to confirm ownership before applying its
					// result.
					drawable = processor.getAsyncDrawable(new Bitmap[] {bitmap}, view.getResources(), task);
					
					new TaskExecutionManager<ILoadable>().execute(task, loadable);
				}
			}
			else {
				// Non-icons skip caching; LoadFileSystemImageAsync runs the synchronous
				// loadFilesystemImage off the calling thread.
				if(getCallback() != null) bitmap = getCallback().getDefaultBitmap(this.getContext(), loadable);
				
				LoadFileSystemImageAsync task = new LoadFileSystemImageAsync(processor, view, loadable);

				drawable = processor.getAsyncDrawable(new Bitmap[] {bitmap}, view.getResources(), task);

				new TaskExecutionManager<ILoadable>().execute(task, loadable);
			}
		}
		
		return drawable;
	}

	/**
	 * Two-pass decode: the bounds-only pass fills outWidth/outHeight without allocating pixels,
	 * then the computed sample size shrinks the real decode. A null result deletes the file as
	 * corrupt, while a low-memory failure is logged and returns null without deleting it.
	 */
	public Bitmap bitmapFromLoadable(ILoadable loadable, int w, int h) {
		Bitmap bitmap = null;
		if(loadable != null && loadable.getAssetPath() != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(loadable.getAssetPath(), options);
			// For example, a 2000x1000 file with a 500x500 request gives width ratio 4 and height
			// ratio 2, so inSampleSize is 4 and the decode is 500x250.
			options.inSampleSize = calculateInSampleSize(options, w, h);
			// Decode bitmap with inSampleSize set
			try {
				options.inJustDecodeBounds = false;

				if(DEBUG) CCLogger.log(TAG, "bitmapFromLoadable: sampleSize=" + options.inSampleSize);
				bitmap = MemorySafeBitmapFactory.decodeFile(loadable, options);
				if(bitmap == null) { //problem loading bitmap, delete asset
					deleteCorruptLocalAsset(loadable);
				}
			} catch (LowMemoryException e) {
				CCLogger.error(TAG, "bitmapFromLoadable", "Unable to load bitmap from loadable = " + loadable.getAssetPath(), e);
			}
		}
		
		
		return bitmap;
	}
	
	/**
	 * Picks a decoder: SizedLoadable gets a sampled decode, icons a whole-file decode after a
	 * file-size check, and others a byte-counting stream decode. A null decode deletes the file.
	 */
	Bitmap bitmapFromLoadable(ILoadable loadable) {
		Bitmap bitmap = null;
		if(loadable != null && loadable.getAssetPath() != null) {
			if(loadable instanceof SizedLoadable) {
				SizedLoadable sized = (SizedLoadable) loadable; 				
				bitmap = bitmapFromLoadable(loadable, sized.getWidth(), sized.getHeight());
			}
			else {
				try {
					if(loadable.isIcon()) {
						BitmapFactory.Options options = new BitmapFactory.Options();
						bitmap = MemorySafeBitmapFactory.decodeFile(loadable, options);
						if(bitmap == null) { //problem loading bitmap, delete asset
							deleteCorruptLocalAsset(loadable);
						}
					}
					else {
						bitmap= MemorySafeBitmapFactory.decodeStream(loadable);
						if(bitmap == null) { //problem loading bitmap, delete asset
							deleteCorruptLocalAsset(loadable);
						}
					}
				} catch (LowMemoryException e) {
					this.e = e;
					CCLogger.error(TAG, "bitmapFromLoadable", "Unable to load bitmap from loadable = " + loadable.getAssetPath(), e);
					// For icons, a low-memory failure also empties the memory cache so cached
					// bitmaps can be reclaimed.
					if(canUseMemCache(loadable)) {
						if(getBitmapsCaches() != null) getBitmapsCaches().clearMemoryCache();
						System.gc();
					}
				}
			}
		}
		return bitmap;
	}
	
	/**
	 * This one test also decides disk-cache lookups in getBitmaps and whether decoded results are
	 * queued for caching.
	 */
	private boolean canUseMemCache(ILoadable loadable) {
		return loadable.isIcon();
	}
	
	private void deleteCorruptLocalAsset(ILoadable loadable) {
		// Used only after a decode returned null; the file is removed if present, and the failure
		// is logged either way.
		File localAsset = new File(loadable.getAssetPath());
		if(localAsset != null && localAsset.exists()) {
			localAsset.delete();
		}
		CCLogger.error(TAG, "bitmapFromLoadable", "unable to decode file! Deleting corrupt file.  null bitmap for loadable " + loadable);
	}

	// prune task
	public static boolean cancelPotentialWork(ILoadable loadable, View imageView) {
		// Returns false only when the view's pending BitmapWorkerTask holds the identical loadable
		// instance, compared by reference and not by path. Any other pending worker task is
		// cancelled with interruption, and true is returned. Because BitmapWorkerTask.loadable is
		// assigned in doInBackground, a task that has not started yet holds null there and gets
		// cancelled.
		final WorkerTask<?> bitmapWorkerTask = getWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			if(bitmapWorkerTask instanceof BitmapWorkerTask) {
				ILoadable loadingLoadable = ((BitmapWorkerTask)bitmapWorkerTask).loadable;
				if (loadingLoadable == loadable) {
					// The same work is already in progress.
					return false;
				}
				// Cancel previous task
				bitmapWorkerTask.cancel(true);
			}
			else { 
				bitmapWorkerTask.cancel(true);
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	// get BitmapWorkerTask if one exists for given imageView
	private static WorkerTask<?> getWorkerTask(View imageView) {
		// IThemeable is tested first, so a view that is both reads its themed image; a drawable
		// that is not an IAsyncDrawable means no pending task.
		Drawable drawable = null;
		if (imageView != null) {
			if (imageView instanceof IThemeable) {
				drawable = ((IThemeable) imageView).getThemedImage();
			} else if (imageView instanceof ImageView) {
				drawable = ((ImageView) imageView).getDrawable();
			}

			if (drawable instanceof IAsyncDrawable) {
				final IAsyncDrawable asyncDrawable = (IAsyncDrawable) drawable;
				return asyncDrawable.getWorkerTask();
			}
		}
		return null;
	}

	/**
	 * Returns 1 when the image already fits both bounds; otherwise the larger rounded ratio.
	 * Rounding can leave the result above the request: a height of 1400 against 1000 gives 1.4,
	 * which rounds to 1, so the image decodes at full size.
	 */
	static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			final int heightRatio = Math.round((float) height
					/ (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// Choose the largest ratio as inSampleSize value, so that the
			// decoded image fits within the requested height and width.
			inSampleSize = Math.max(heightRatio, widthRatio);
		}
		
		return inSampleSize;
	}
		
	private	static void setActiveInstance (LocalLoadableProvider provider) {
		activeInstance = provider;
	}

	/**
	 * Icon worker: checks the disk cache, decodes on a miss, then writes the result back through
	 * addBitmapToCache whichever source it came from. As an inner class it uses the enclosing
	 * provider's caches and processor helpers.
	 */
	class BitmapWorkerTask extends
			WorkerTask<Bitmap> {

		ILoadable loadable;
		private final IDrawableProcessor processor;
		private final WeakReference<View> imageViewReference;

		public BitmapWorkerTask(IDrawableProcessor processor, View view) {
			this.processor = processor;
			this.imageViewReference = new WeakReference<View>(view);
		}

		
		View getImageViewReference() {
			return this.imageViewReference.get();
		}

		// Decode image in background.
		@Override
		protected Bitmap doInBackground(ILoadable... params) {
			// Stored so cancelPotentialWork can tell whether a new request for the view asks for
			// the same loadable.
			loadable = params[0];
			Bitmap bitmap = getBitmapFromDiskCache(loadable.getAssetPath());
			if (bitmap == null) {
				bitmap = bitmapFromLoadable(loadable);
			}
			addBitmapToCache(loadable, bitmap);
			return bitmap;
		}

		// Once complete, see if ImageView is still around and set bitmap.
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task's bitmap is discarded so it never reaches the view.
			if (isCancelled()) {
				bitmap = null;
			}
			if (getImageViewReference() != null && bitmap != null) {
				final View imageView = getImageViewReference();
				final WorkerTask<?> bitmapWorkerTask = getWorkerTask(imageView);
				// Change bitmap only if this process is still associated with the view
				if (this == bitmapWorkerTask) {
					Drawable toDrawable = processBitmap(bitmap, loadable, processor);
					ThemeableHelper.setPendingDrawable(imageView, toDrawable);
				}
			}
		}
	}
	
	/**
	 * The cache task is created on the static active instance, not on this, so the write goes to
	 * the active provider's caches and is skipped when none is registered.
	 */
	public Bitmap bitmapFromLoadable(ILoadable loadable, boolean addToCache) {
		Bitmap bitmap = bitmapFromLoadable(loadable);
		if(activeInstance != null) {
			if(addToCache && canUseMemCache(loadable)) {
				CacheManagerTask task = activeInstance.new CacheManagerTask(loadable);
				TaskExecutionManager<Bitmap> mgr = new TaskExecutionManager<Bitmap>();
				mgr.execute(task, bitmap);
			}
		}
		return bitmap;
	}
	
	private Bitmap[] getBitmaps(ILoadable[] loadables) {
		return getBitmaps(loadables, null);
	}
	
	/**
	 * Bundled elements try the app resource id first, then bundle data. Other icons check the
	 * memory cache, then the disk cache, and on a miss are decoded and added to the cache
	 * synchronously. When a patches array is given, a freshly decoded element's NinePatch is
	 * stored at its index. Failed elements stay null and are logged.
	 */
	private Bitmap[] getBitmaps(ILoadable[] loadables, NinePatch[] patches) {
		Bitmap[] bitmaps = new Bitmap[loadables.length];
		for(int i = 0; i < loadables.length; i++) {
			ILoadable loadable = loadables[i];
			if(loadable != null && loadable.isBundled()) {
				try {
					// try the app resources first, then the bundle
					bitmaps[i] = MemorySafeBitmapFactory.decodeResource(getContext().getResources(), loadable.getId());
					if(bitmaps[i] == null) {
						bitmaps[i] = bitmapFromBundled(loadable);
					}
				} catch (LowMemoryException e) {
					CCLogger.error(TAG, "getBitmaps", "Unable to load bitmap for loadable = " + loadable.getAssetPath(), e);
				}
			}
			else if(loadable != null) {
				Bitmap bitmap = null;
				if(canUseMemCache(loadable)) {
					bitmap = getBitmapFromMemCache(loadable.getAssetPath());
					if(bitmap == null) {
						bitmap = getBitmapFromDiskCache(loadable.getAssetPath());
					}
				}
				if(bitmap != null) {
					bitmaps[i] = bitmap;
				}
				else {
					bitmap = bitmapFromLoadable(loadable);
					if(patches != null) {
						try {
							NinePatch aPatch = getNinePatch(bitmap, loadable);
							patches[i] = aPatch;
						} catch (IOException e) { }
					}
					if(canUseMemCache(loadable)) {
						addBitmapToCache(loadable, bitmap);
					}
					bitmaps[i] = bitmap;
				}
			}
			if(bitmaps[i] == null) {
				CCLogger.error(TAG, "getBitmaps", String.format("failed to generate bitmap for loadable = %s", loadable));
			}
		}
		return bitmaps;
	}
	
	static class MemorySafeBitmapFactory {
		
		/**
		 * Headroom is maxMemory minus totalMemory, the room the heap can still grow, and a size
		 * passes if it is below 70% of that. For example, max 64 MB and total 40 MB give 24 MB
		 * headroom, so the limit is about 16.8 MB. Callers pass encoded byte counts, not decoded
		 * pixel sizes.
		 */
		static boolean willFitInMemory(long size) {
			long total = Runtime.getRuntime().totalMemory();
			long max = Runtime.getRuntime().maxMemory();
			long available = max - total;
			return size < available * 0.7;
		}
		
		static boolean willAssetFitInMemory(ILoadable loadable) {
			File file = new File(loadable.getAssetPath());
			long size = file.length();
			return willFitInMemory(size);
		}
		
		static boolean willBytesFitInMemory(byte[] bytes) {
			long size = bytes.length;
			return willFitInMemory(size);
		}
		
		/**
		 * Reads the file once to count its bytes, then reopens it to decode. An IOException yields
		 * null, while too little headroom or an OutOfMemoryError throws LowMemoryException.
		 */
		static Bitmap decodeStream(ILoadable loadable) throws LowMemoryException {
			try {
				// count the file's bytes to check that it fits in memory before decoding
				FileInputStream fis = new FileInputStream(loadable.getAssetPath());
				byte[] bytes = new byte[1024];
				int byteCount = 0;
				int read;
				try {
					while((read = fis.read(bytes)) != -1) {
						byteCount += read;
					}
				} finally {
					fis.close();
				}
				try {
					if(!willFitInMemory(byteCount)) {
						throw new LowMemoryException("Skipping decode bytes to prevent out of memory exception - running low on memory.");
					}
					FileInputStream decodeInput = new FileInputStream(loadable.getAssetPath());
					try {
						return BitmapFactory.decodeStream(decodeInput);
					} finally {
						try {
							decodeInput.close();
						} catch (IOException closeException) { }
					}
				} catch (OutOfMemoryError e) {
					CCLogger.error(TAG, "decodeStream", "Skipping decode stream - out of memory.", e);
					throw new LowMemoryException(e);
				}
			} catch (IOException e) {
				CCLogger.error(TAG, "decodeStream", "Unable to decode stream.", e);
				System.gc();
				return null;
			}
		}
		
		static Bitmap decodeBytes(byte[] bytes) throws LowMemoryException {
			try {
				if(!willBytesFitInMemory(bytes)) {
					System.gc();
					throw new LowMemoryException("Skipping decode bytes to prevent OutOfMemoryError - running low on memory.");
				}
				ByteArrayInputStream istream = new ByteArrayInputStream(bytes);
				return BitmapFactory.decodeStream(istream);
			} catch (OutOfMemoryError e) {
				CCLogger.error(TAG, "decodeBytes", "Skipping decode bytes - out of memory.", e);
				System.gc();
				throw new LowMemoryException(e);
			}
		}
		
		/**
		 * The size check uses the file's length on disk; options are passed through so a sample
		 * size set by the caller applies.
		 */
		static Bitmap decodeFile(ILoadable loadable, BitmapFactory.Options options) throws LowMemoryException {
			try {
				if(!willAssetFitInMemory(loadable)) {
					System.gc();
					throw new LowMemoryException("Skipping decode file to prevent OutOfMemoryError - running low on memory.");
				}
				return BitmapFactory.decodeFile(loadable.getAssetPath(), options);
			} catch (OutOfMemoryError e) {
				CCLogger.error(TAG, "decodeStream", "Skipping decode file - out of memory.", e);
				System.gc();
				throw new LowMemoryException(e);
			}
		}
		
		/**
		 * No size pre-check here; only an OutOfMemoryError raised during decoding is turned into
		 * LowMemoryException.
		 */
		static Bitmap decodeResource(Resources resources, int id) throws LowMemoryException {
			try {
				return BitmapFactory.decodeResource(resources, id);
			} catch (OutOfMemoryError e) {
				CCLogger.error(TAG, "decodeResource", "Skipping decode resource - out of memory.", e);
				System.gc();
				throw new LowMemoryException(e);
			}
		}
	}
	
	/**
	 * Writes one bitmap into the cache off the calling thread, keyed by the asset path of the
	 * loadable given at construction.
	 */
	class CacheManagerTask extends AsyncTask<Bitmap, Void, Void> {

		ILoadable loadable;

		public CacheManagerTask(ILoadable loadable) {
			this.loadable = loadable;
		}

		@Override
		protected Void doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];
			addBitmapToCache(loadable, bitmap);
			return null;
		}
	}
	
	/**
	 * Non-icon view worker: reports start before running, runs the synchronous loadFilesystemImage
	 * in the background, then reports fail or finish.
	 */
	class LoadFileSystemImageAsync extends WorkerTask<Drawable> {
		private IDrawableProcessor processor;
		private WeakReference<View> imageViewReference;
		private ILoadable loadable;
		
		public LoadFileSystemImageAsync(IDrawableProcessor processor, View view, ILoadable loadable) {
			super();
			this.processor = processor;
			this.imageViewReference = new WeakReference<View>(view);
			this.loadable = loadable;
		}
		
		View getImageViewReference() {
			return this.imageViewReference != null ? this.imageViewReference.get() : null;
		}
		
		@Override
		protected void onPreExecute() {
			loadable.didStartLoad(true);
		}
		
		@Override
		protected Drawable doInBackground(ILoadable... loadables) {
			// The varargs are ignored; the loadable given to the constructor is used.
			return loadFilesystemImage(loadable, processor);
		}
		
        @Override
        protected void onPostExecute(Drawable result) { 	
        	// A cancelled task reports failure. Otherwise finish is reported even for a null
        	// result, and the drawable is applied only while the view is alive and the result is
        	// non-null.
        	if (isCancelled()) {
        		loadable.didFailLoad(true);
            } else {
            	loadable.didFinishLoad(true);
            	if(getImageViewReference() != null && result != null) {
            		ThemeableHelper.setPendingDrawable(getImageViewReference(), result);
            	}
            }
       }
		
	}
	
}
