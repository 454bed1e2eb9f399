/*
 * Groups several loadables into one item with no URL, path or id of its own, so handlers work
 * through its parts and the processor it carries. Its presence check and load events fan out to
 * each non-null part.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/**
 * Several loadables combined into one drawable by a processor (e.g. the layers of a rating bar).
 */
public class ArrayLoadable extends BaseLoadable {

    private final IDrawableProcessor processor;
    private final ILoadable[] loadables;

    public ArrayLoadable(IDrawableProcessor processor, ILoadable[] loadables) {
        this.processor = processor;
        // A null array becomes an empty one, so the loops below never meet a null array; an empty
        // array counts as existing.
        this.loadables = loadables != null ? loadables : new ILoadable[0];
    }

    public ILoadable[] getLoadables() {
        return loadables;
    }

    public IDrawableProcessor getProcessor() {
        return processor;
    }

    @Override
    public String getAssetUrl() {
        return null;
    }

    @Override
    public String getAssetPath() {
        return null;
    }

    @Override
    public boolean isIcon() {
        return false;
    }

    /** True when every part is there (null parts are skipped). */
    @Override
    public boolean exists() {
        // A part counts as present when it is on disk or bundled: one bundled part beside one
        // missing unbundled part makes this false.
        for (ILoadable loadable : loadables) {
            if (loadable != null && !loadable.exists() && !loadable.isBundled()) return false;
        }
        return true;
    }

    @Override
    public int getId() {
        return 0;
    }

    @Override
    public boolean isBundled() {
        return false;
    }

    @Override
    public void didStartLoad(boolean success) {
        // Each non-null part gets the same event with the same flag.
        for (ILoadable loadable : loadables) if (loadable != null) loadable.didStartLoad(success);
    }

    @Override
    public void didFinishLoad(boolean success) {
        for (ILoadable loadable : loadables) if (loadable != null) loadable.didFinishLoad(success);
    }

    @Override
    public void didFailLoad(boolean success) {
        for (ILoadable loadable : loadables) if (loadable != null) loadable.didFailLoad(success);
    }
}
