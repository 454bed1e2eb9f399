package com.pelnenix.bearing.client.util.resource.loadable;

import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A remote image (its URL) kept in a local file once downloaded. Given only a URL, the file lives
 * in the app's cache under a name made from the URL; a relative asset path from the server is
 * kept under the event's asset folder. List images count as icons, so they use the memory cache.
 */
public class ListLoadable extends BaseLoadable {

    private final String path;
    private final String url;

    public ListLoadable(String url) {
        this(url, DBContextType.EVENT);
    }

    public ListLoadable(String url, DBContextType context) {
        this.url = url;
        this.path = cachePathForUrl(url, context);
    }

    public ListLoadable(String path, String url) {
        this.url = url;
        this.path = localPathFor(path);
    }

    /** A server asset path made absolute under the event's asset folder. */
    static String localPathFor(String relativePath) {
        return TextUtils.isEmpty(relativePath) ? relativePath : FilesystemUtil.getFullLocalPathFor(relativePath);
    }

    /** The cache file for a URL: the URL's SHA-1 plus its file extension, one folder per context. */
    static String cachePathForUrl(String url, DBContextType context) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String name;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(url.getBytes("UTF-8"));
            name = String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            name = Integer.toHexString(url.hashCode());
        }
        String tail = url.replaceAll("[?#].*$", "");
        int dot = tail.lastIndexOf('.');
        if (dot > tail.lastIndexOf('/') && tail.length() - dot <= 5) {
            name += tail.substring(dot).toLowerCase();
        }
        String folder = context == DBContextType.APP ? "app" : "event";
        File dir = new File(ApplicationDelegate.getContext().getCacheDir(), "images/" + folder);
        return new File(dir, name).getAbsolutePath();
    }

    @Override
    public String getAssetUrl() {
        return url;
    }

    @Override
    public String getAssetPath() {
        return path;
    }

    @Override
    public boolean isIcon() {
        return true;
    }

    @Override
    public boolean exists() {
        if (path == null) return false;
        File file = new File(path);
        return file.exists() && file.length() > 0;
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
    }

    @Override
    public void didFinishLoad(boolean success) {
    }

    @Override
    public void didFailLoad(boolean success) {
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ListLoadable)) return false;
        ListLoadable other = (ListLoadable) o;
        return TextUtils.equals(path, other.path) && TextUtils.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return (path == null ? 0 : path.hashCode()) * 31 + (url == null ? 0 : url.hashCode());
    }
}
