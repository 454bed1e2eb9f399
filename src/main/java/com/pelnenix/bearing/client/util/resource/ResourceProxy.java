package com.pelnenix.bearing.client.util.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ArrayLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.RGBColor;
import com.pelnenix.util.StringUtility;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resources subclass that answers colors and drawables from the current theme JSON or app settings
 * first, then from bundled resources.
 */
public class ResourceProxy extends ResourceProxyBase implements IThemedResources, Closeable
{
    private static final String TAG = ResourceProxy.class.getSimpleName();

    final SparseArray<ThemedLoadable> _drawables = new SparseArray< ThemedLoadable >();
    final DBContextType _dbContextType;
    /**
     * Held weakly so this proxy does not keep a Context or Resources alive; either may read as
     * null later.
     */
    WeakReference<Context> _context;
    WeakReference<Resources> _resources;
    protected SparseIntArray _colors;
    JSONObject _rawResources; //cache that is created from the db.
    BitmapHandlerFactory bitmapHandlerFactory;
    private BroadcastReceiver _receiver;

    public ResourceProxy( AssetManager assets, DisplayMetrics metrics, Configuration config, Context c, DBContextType dbContext)
    {
        super( assets, metrics, config );
        if ( c != null ) { setContext(c); }
        registerReceiver();
        _dbContextType = dbContext;
    }

    //we are both a resource proxy and also proxy on top of an actual resource object.
    public void setRealResources( Resources resources )
    {
        _resources = new WeakReference<>( resources );
    }

    protected void setContext( Context c ) {
        _context = new WeakReference< Context >( c );
    }

    protected Context getContext() {
        return _context == null ? null : _context.get();
    }

    /**
     * proxy resource cache is lazily loaded and it's a JSON Object representation of a theme.
     */
    protected JSONObject getProxyResourceCache() {
        if (_rawResources == null) {
            if (DBContextType.EVENT == _dbContextType) {
                _rawResources = com.pelnenix.bearing.client.model.Theme.getThemeAsJson();
            }
        }
        return _rawResources;
    }

    /**
     * the color cache that is used by {@link #getColor(int)}.
     * the color cache is valid to clear at any point.
     * @return color cache
     */
    protected SparseIntArray getColorCache() {
        if ( _colors == null ) {
            _colors = new SparseIntArray();
        }
        return _colors;
    }

    protected SparseArray<ThemedLoadable> getDrawableCache(){
        return _drawables;
    }

    ILoadableHandler getBitmapHandler(){
        if(bitmapHandlerFactory == null){
            bitmapHandlerFactory = new BitmapHandlerFactory(getContext());
        }
        final ILoadableHandler bitmapHandler = bitmapHandlerFactory.getBitmapHandler();
        return bitmapHandler;
    }

    private void registerReceiver() {
        if ( _receiver == null ) {
            _receiver = new BroadcastReceiver() {

                @Override
                public void onReceive( Context context, Intent intent ) {
                    clearCache();
                }
            };
        }

        // An event change broadcast drops every cache, so the next lookup rereads the theme.
        IntentFilter filter = new IntentFilter( "com.pelnenix.eventDidChange" );

        // Registered on the application context's manager, which holds the receiver and through it
        // this proxy until close() unregisters it.
        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() ).registerReceiver(_receiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance( ApplicationDelegate.getContext() ).unregisterReceiver( _receiver );
    }

    /**
     * All three caches are rebuilt lazily, so clearing at any time only costs later reloads.
     */
    public void clearCache(){
        if(_colors != null){ _colors.clear(); }
        _drawables.clear();
        _rawResources = null;
    }

    /**
     * Resolves the name against R.drawable fields by reflection. An unknown name returns null
     * instead of throwing.
     */
    public Drawable getDrawable(String assetName, View related) {
            final Class drawableClass = R.drawable.class;
            Field field =null;
            Integer drawableInt = null;
            try {
                field = drawableClass.getDeclaredField(assetName);
                drawableInt = field.getInt(null);
                return getDrawable(drawableInt, related);
            } catch (NoSuchFieldException | IllegalAccessException e) { }
        return null;
    }

    @Override
    public Drawable getDrawable(int drawableAssetId, View related) {
        return getDrawable(getLoadable( drawableAssetId ), related);
    }

    public Drawable getDrawable(ILoadable loadable, View related) {
        final Drawable loadingDrawable;
        if(loadable == null){
            loadingDrawable = null;
        } else if(!getBitmapHandler().needsFetching(loadable) && loadable instanceof ThemedLoadable){
            cacheLoadable(((ThemedLoadable) loadable));
            loadingDrawable = related != null ? getBitmapHandler().load(loadable, related, null) : getBitmapHandler().load(loadable, null);
        } else {
            loadingDrawable = related != null ? getBitmapHandler().load(loadable, related, null) : getBitmapHandler().load(loadable, null);
        }
        return loadingDrawable;
    }

    @Override
    public Drawable getDrawable(ILoadable[] loadables, View related, IDrawableProcessor drawableProcessor){
        // Ready ThemedLoadables are cached before the array is handed to the handler as one
        // ArrayLoadable.
        for(ILoadable loadable : loadables){
            if(!getBitmapHandler().needsFetching(loadable)) {
                if (loadable instanceof ThemedLoadable) {
                    cacheLoadable((ThemedLoadable) loadable);
                }
            }
        }
        final ILoadableHandler bitmapHandler = getBitmapHandler();
        final ArrayLoadable arrayLoadable = new ArrayLoadable(drawableProcessor, loadables);
        return bitmapHandler.load(arrayLoadable, drawableProcessor);
    }


    protected JSONObject getDrawableAssetJSON(String drawableAssetId){
        JSONObject drawableAsset = null;
        try {
            if(getProxyResourceCache() != null) {
                // A missing "theme", "images" or asset key throws and is logged, so the result is
                // null.
                drawableAsset = getProxyResourceCache().getJSONObject("theme").getJSONObject("images").getJSONObject(drawableAssetId);
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "getDrawableAssetJSON:", "failed to parse.", e);
        }
        return drawableAsset;
    }

    boolean drawableAssetExists(String asset){
        JSONObject drawable = getDrawableAssetJSON(asset);
        return drawable != null;
    }

    /**
     * Find the JSON with a given key in the resources JSON.
     * @param key Key to find in the JSON.
     * @return A JSONObject with the data located with the key. Will be null if the json can't be
     * constructed or no object is found with the key
     */
    public static JSONObject getThemedImageJsonForKey(String key){
        JSONObject themeJsonObj;
        JSONObject jsonObject = null;
        // Without a key or a loaded theme this returns null without touching the JSON.
        if(key != null && (themeJsonObj = com.pelnenix.bearing.client.model.Theme.getThemeAsJson()) != null) {
            try {
                // Splash keys and the two legacy background keys get fallback rules. Any other key
                // must exist exactly or the lookup logs and returns null.
                if (key.contains("_splash")) {
                    jsonObject = getThemedSplashImageJsonForKey(key, themeJsonObj);
                }
                else if (key.equalsIgnoreCase("android_wallpaper") || key.equalsIgnoreCase("android_detail_background")) {
                    jsonObject = getThemedBackgroundTextureGeneralJsonForKey(key, themeJsonObj);
                } else {
                    jsonObject = themeJsonObj.getJSONObject("theme").getJSONObject("images").getJSONObject(key);
                }
            } catch (JSONException e) {
                CCLogger.error(ResourceProxy.class, "getDrawableAssetJsonForKey", String.format("failed to parse.  %s", e));
            }
        }
        return jsonObject;
    }

    /**
     * Helper function to fetch the correct splash image depending on if an image exists
     *
     * @param key - Image key to look up in json
     * @param themeJsonObj - Theme JSON
     * @return New splash image or fallback to old image; null if neither is found
     * @throws JSONException
     */
    private static JSONObject getThemedSplashImageJsonForKey(String key, JSONObject themeJsonObj) throws JSONException {

        JSONObject newImageJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject(key);
        JSONObject oldImageJson = null;

        // map new splashes to old for fallback
        if (key.equals("phone_16x9_splash") || key.equals("tablet_4x3_portrait_splash")) {
            oldImageJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash");
        } else if (key.equals("tablet_4x3_landscape_splash")) {
            oldImageJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("android_splash_landscape");
        }

        // if we have both, pick whichever was updated
        if ((oldImageJson != null && newImageJson != null)
                && !newImageJson.optBoolean("custom")
                && oldImageJson.optBoolean("custom")) {
            return oldImageJson;
        } else if (newImageJson != null) {
            return newImageJson;
        } else {
            return oldImageJson;
        }
    }

    /**
     * Helper function that returns.  If a background_texture_general image exists, show that.  Otherwise,
     * display <code>android_wallpaper</code> or <code>android_detail_background</code>.
     *
     * @param key - Image key to look up in json
     * @param themeJsonObj - Theme JSON
     * @return New background texture general image or fallback to old image; null if neither is found
     * @throws JSONException
     */
    private static JSONObject getThemedBackgroundTextureGeneralJsonForKey(String key, JSONObject themeJsonObj) throws JSONException {
        JSONObject newImageJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
        JSONObject oldImageJson = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject(key);
        // The general background texture, when present, always overrides both legacy keys.
        if(newImageJson != null) {
            return newImageJson;
        } else {
            return oldImageJson;
        }
    }

    /**
     *
     * @param imageKey The resource id for the image.
     * @return Whether or not the image is tintable.
     */
    public boolean isTintableForImageKey( int imageKey ){
        JSONObject jsonObject;
        JSONObject themeJsonObj;
        String key;
        boolean tintable = false;
        // No theme means nothing is tintable. Legacy backgrounds are tintable only when the
        // general texture replaces them, and every other key is tintable.
        if((themeJsonObj = com.pelnenix.bearing.client.model.Theme.getThemeAsJson()) != null) {
            key = getResourceEntryName(imageKey);
            if (key.equalsIgnoreCase("android_wallpaper") || key.equalsIgnoreCase("android_detail_background")) {
                try {
                    jsonObject = themeJsonObj.getJSONObject("theme").getJSONObject("images").optJSONObject("background_texture_general");
                    if (jsonObject != null) {
                        tintable = true;
                    }
                } catch (JSONException e) {
                    CCLogger.warn(getClass(), "isTintableForImageKey", e.getMessage());
                }
            } else {
                tintable = true;
            }
        }
        return tintable;
    }

    /**
     * Fetch a loadable based on the name it takes. This can get a loadable for strings.xml and the database.
     * @param name The name of the resource.
     * @return A loadable if the key matches a resource id in strings.xml or the key maps to a value in the database. Null otherwise.
     */
    public ILoadable getLoadable(String name){
        ILoadable loadable;
        int resourceId;
        Field field;
        try {
            field = R.string.class.getDeclaredField(name);
            // The argument is ignored for a static field, so any object works here.
            resourceId = field.getInt(name);
            loadable = getLoadable(resourceId);
        } catch (IllegalAccessException e) {
            loadable = null;
        } catch (NoSuchFieldException e) {
            CCLogger.warn(TAG, "getLoadable: ", "bad key! error=" + e.getLocalizedMessage());
            loadable = null;
        }
        return loadable;
    }


    @Override
    public ILoadable getLoadable(int drawableId){
        ILoadable loadable;
        // Id 0 is never a resource id, so nothing is looked up or cached for it.
        if(drawableId == 0) {
            return null;
        }

        loadable = getDrawableCache().get(drawableId);
        final boolean loadingCachedDrawable = loadable != null;
        if(!loadingCachedDrawable) {
            //load asset if exists
            final String drawableEntry = getResourceEntryName(drawableId);
            // Only the exact key under theme.images is checked here, and only an EVENT context has
            // a theme. In every other case the bundled default is used.
            final boolean isDatabaseLoadable = drawableAssetExists(drawableEntry);
            if(isDatabaseLoadable){
                loadable = getLoadableFromDatabase(drawableId);
                if(loadable != null){
                    ((ThemedLoadable) loadable).setId(drawableId);
                }
            }
            //not already cached, asset does not exist, get the default drawable.
            if(loadable == null) {
                loadable = getDefaultLoadable(drawableId);
            } else {
                // The theme image is wrapped with its bundled default, which stays available while
                // the themed file is not ready.
                loadable =  new PendingLoadable((ThemedLoadable)loadable, getDefaultLoadable(((ThemedLoadable) loadable).getId()));
            }
        }
        return loadable;
    }

    private ThemedLoadable getLoadableFromDatabase(int drawableId){
        String drawableEntry;
        ThemedLoadable loadable = null;
        JSONObject themedImageJson;
        drawableEntry = getResourceEntryName(drawableId);
        if((themedImageJson = getThemedImageJsonForKey(drawableEntry)) != null){
            loadable = new ThemedLoadable(themedImageJson);
            loadable.setId(drawableId);
        }
        return loadable;
    }

    String getDefaultDrawablePath( int asAsset ) {
        String path;
        try {
            // The string resource is formatted with the lowercase density bucket name. ENGLISH
            // avoids locale case rules such as the Turkish dotless i.
            path = getString(asAsset, BucketUtil.DisplayBucket.valueOf(getDisplayMetrics().densityDpi).toString().toLowerCase(Locale.ENGLISH));
            // A path ending in .xml yields no bundled loadable, so the caller gets null.
            if(path.endsWith(".xml")){
                path = null;
            }
        } catch (NullPointerException | ClassCastException e) {
            path = null;
        }
        return path;
    }

    private ThemedLoadable getDefaultLoadable(int drawableId){
        ThemedLoadable tl;
        String imageFile = getDefaultDrawablePath(drawableId);
        if(imageFile != null) {
            tl = new ThemedLoadable(imageFile);
            tl.setId(drawableId);
            // Marked bundled so cacheLoadable accepts it even though exists() may be false.
            tl.setBundled(true);
        } else {
            tl = null;
        }
        return tl;
    }

    boolean cacheLoadable(ThemedLoadable loadable) {
        boolean cached;
        // Returns true when the id is already cached, without replacing the existing entry.
        if(getDrawableCache().get(loadable.getId()) != null) {
            cached = true;
        } else if(loadable.getId() == 0) {
            //not in config, we will not be able to create a cache entry.
            cached = false;
        } else if(loadable.exists() || loadable.isBundled()){
            getDrawableCache().put(loadable.getId(), loadable);
            cached = true;
        } else {
            //asset does not exist in filesystem cache.
            cached = false;
        }
        return cached;
    }


    /**
     * this method provides the appearance that the color came from the theme
     * @throws android.content.res.Resources.NotFoundException
     */
    @Override
    public int getColor(int resId) throws Resources.NotFoundException {
        // SparseIntArray returns 0 for a missing key, so a cached 0 counts as absent. A color that
        // resolves to 0 is looked up again on every call.
        Integer cachedColor = getColorCache().get(resId);
        int color;

        if ( cachedColor != 0 )
        {
            color = cachedColor;
        }
        else
        {
            cachedColor = 0;
            //lazily load from the db only when necessary.
            if ( shouldLoadCustomColor() )
            {
                try
                {
                    final String resourceEntryName = getResourceEntryName(resId);
                    cachedColor = getColor( resourceEntryName );
                }
                catch ( IllegalArgumentException e )
                {
                    CCLogger.warn(TAG, String.format("getColor: encountered %s", e.getMessage()));
                }

                // A 0 from the theme or settings means no custom value, so the bundled color is
                // used and cached instead.
                if ( cachedColor != 0 )
                {
                    //cache and return db value.
                    getColorCache().put( resId, cachedColor );
                    color =  cachedColor;
                }
                else
                {
                    // db has no value for the resource name.  use default instead...
                    cachedColor = super.getColor( resId );
                    getColorCache().put( resId, cachedColor);
                    color = cachedColor;
                }
            }
            else
            {
                // no theme loaded and contextType != app
                cachedColor = super.getColor( resId );
                getColorCache().put( resId, cachedColor);
                color = cachedColor;
            }
        }

        return color;
    }

    private boolean shouldLoadCustomColor()
    {
        // APP colors come from app settings, so they do not need the theme JSON.
        return getProxyResourceCache() != null || DBContextType.APP == _dbContextType;
    }

    private int getAppColor( String resourceName ) {
        int colorResId;
        if ( resourceName == null ) {
            colorResId = 0;
        } else {
            // Resource names are converted to camel case to match app setting names.
            String camelizedName = StringUtility.toCamelCase(resourceName, true); //remove content-type and the underscores and other gross things.
            String rgbString = AppSetting.settingValueForName( camelizedName );
            colorResId = RGBColor.colorFromString( rgbString );
        }
        return colorResId;
    }

    private int getEventColor( String resourceEntryName ) throws JSONException {
        JSONObject res = getProxyResourceCache();
        String rgbValue = null;

        if (res != null) {
            // A missing "theme" or "colors" object throws JSONException, and getColor turns that
            // into 0.
            JSONObject colors = res.getJSONObject("theme").getJSONObject("colors");
            if (colors.has(resourceEntryName)) {
                rgbValue = colors.getJSONObject(resourceEntryName).getString("rgb");
            }
        }

        return RGBColor.colorFromString(rgbValue);
    }

    @Override
    public int getColor( String resourceEntryName){
        int color;
        // APP contexts read app settings. Every other context reads theme colors, and a parse
        // failure gives 0.
        if ( DBContextType.APP == _dbContextType ) {
            color = getAppColor( resourceEntryName );
        }
        else {
            try {
                color = getEventColor( resourceEntryName );
            } catch (JSONException e){
                color = 0;
            }
        }
        return color;
    }

    @Override
    public void close() throws IOException {
        // The handler is closed first, then the caches are dropped and the receiver is
        // unregistered, so the broadcast manager no longer holds this proxy.
        if(bitmapHandlerFactory != null && getBitmapHandler() instanceof Closeable){
            ((Closeable) getBitmapHandler()).close();
        }
        clearCache();
        unregisterReceiver();
    }
}
