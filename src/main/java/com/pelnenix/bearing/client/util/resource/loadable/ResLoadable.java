/*
 * A bundled drawable named only by its resource id. It has no URL or asset path, reports itself
 * bundled, ignores load notifications, and takes both equality and hash from the id alone.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A drawable resource bundled with the app (placeholders, fallbacks, defaults).
 */
public class ResLoadable extends BaseLoadable {

    private final int id;

    public ResLoadable(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public boolean isBundled() {
        return true;
    }

    @Override
    public boolean exists() {
        // Id 0 counts as no resource, so such a loadable reports that it does not exist.
        return id != 0;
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

    @Override
    public void didStartLoad(boolean success) {
    }

    @Override
    public void didFinishLoad(boolean success) {
    }

    @Override
    public void didFailLoad(boolean success) {
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ResLoadable && ((ResLoadable) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
