/*
 * Pairs a primary loadable with an optional fallback and answers identity queries and load
 * notifications from the primary alone. The fallback is reached only through getFallback() and the
 * tint setter, which passes the colour to both so the two images match the theme.
 * RemoteLoadableProvider unwraps it to its primary to decide what to download.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/**
 * A primary image with a fallback that is shown while the primary is not there yet (being
 * downloaded) or cannot be had. Everything else is answered by the primary.
 */
public class PendingLoadable extends BaseLoadable {

    /**
     * Never null-checked here, so a null primary fails on the first delegated call; only the
     * fallback may be null.
     */
    private final ILoadable primary;
    private final ILoadable fallback;

    public PendingLoadable(ILoadable primary, ILoadable fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    public ILoadable getPrimary() {
        return primary;
    }

    public ILoadable getFallback() {
        return fallback;
    }

    @Override
    public String getAssetUrl() {
        return primary.getAssetUrl();
    }

    @Override
    public String getAssetPath() {
        return primary.getAssetPath();
    }

    @Override
    public boolean isIcon() {
        return primary.isIcon();
    }

    @Override
    public boolean exists() {
        return primary.exists();
    }

    @Override
    public int getId() {
        return primary.getId();
    }

    @Override
    public boolean isBundled() {
        return primary.isBundled();
    }

    @Override
    public boolean isTintable() {
        return primary.isTintable();
    }

    @Override
    public int getThemedTintColor() {
        return primary.getThemedTintColor();
    }

    @Override
    public void setThemedTintColor(int color) {
        primary.setThemedTintColor(color);
        // A null fallback is skipped, so tinting still reaches the primary.
        if (fallback != null) fallback.setThemedTintColor(color);
    }

    @Override
    public void didStartLoad(boolean success) {
        primary.didStartLoad(success);
    }

    @Override
    public void didFinishLoad(boolean success) {
        primary.didFinishLoad(success);
    }

    @Override
    public void didFailLoad(boolean success) {
        primary.didFailLoad(success);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PendingLoadable)) return false;
        PendingLoadable other = (PendingLoadable) o;
        // Equal only when the primaries are equal and the fallbacks are equal or both null; a
        // PendingLoadable never equals its bare primary.
        return primary.equals(other.primary) && (fallback == null ? other.fallback == null : fallback.equals(other.fallback));
    }

    @Override
    public int hashCode() {
        // Hashes the primary alone, which agrees with equals because equal objects always have
        // equal primaries.
        return primary.hashCode();
    }
}
