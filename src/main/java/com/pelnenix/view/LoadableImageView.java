package com.pelnenix.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.util.StyleManager;

/**
 * ImageView that shows an ILoadable through a loadable handler: the handler answers at once with
 * the image or with a placeholder, and fills the view in later when the image was loaded in the
 * background. While paused (a list being flung) new loadables are only remembered and loaded on
 * resume.
 */
public class LoadableImageView extends ImageView implements IThemeable {

    private ILoadableHandler handler;
    private ILoadable loadable;
    private boolean paused;
    private boolean pendingLoad;
    private StyleManager.Style style;

    public LoadableImageView(Context context) {
        super(context);
    }

    public LoadableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LoadableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        style = StyleManager.readStyle(context, attrs);
        StyleManager.applyStyle(this, style, true);
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        this.handler = handler;
    }

    public ILoadableHandler getBitmapHandler() {
        return handler;
    }

    public ILoadable getLoadable() {
        return loadable;
    }

    public void setLoadable(ILoadable loadable) {
        this.loadable = loadable;
        if (paused) {
            pendingLoad = true;
            // A recycled row must not keep showing the image of its previous item meanwhile.
            if (handler instanceof BitmapHandler && ((BitmapHandler) handler).getDefault() != null) {
                setImageDrawable(handler.load(((BitmapHandler) handler).getDefault(), null));
            }
        } else {
            load();
        }
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused && pendingLoad) {
            load();
        }
    }

    private void load() {
        pendingLoad = false;
        if (loadable == null) {
            // Also drops a placeholder, so a load still running for the old loadable cannot
            // fill this view in later.
            setImageDrawable(null);
            return;
        }
        Drawable drawable = null;
        if (handler != null) {
            drawable = handler.load(loadable, this, null);
        } else if (loadable.isBundled() && loadable.getId() > 0) {
            drawable = StyleManager.getThemedDrawable(this, loadable.getId());
        }
        // Null means the same loadable is already loading into this view.
        if (drawable != null) {
            setImageDrawable(drawable);
        }
    }

    @Override
    public Drawable getThemedImage() {
        return getDrawable();
    }

    @Override
    public void setThemedImage(Drawable drawable) {
        setImageDrawable(drawable);
    }

    @Override
    public void refreshThemeValues() {
        refreshThemeValues(false);
    }

    /**
     * Re-applies the themed colours; with notify the loadable is loaded again (its tint changed).
     */
    public void refreshThemeValues(boolean notify) {
        StyleManager.applyStyle(this, style, false);
        if (notify) {
            setLoadable(loadable);
        }
    }
}
