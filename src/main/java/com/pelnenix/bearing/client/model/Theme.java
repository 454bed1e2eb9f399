/*
 * Stores the event theme as JSON text in the "themes" table and keeps one static parsed copy for
 * the whole process. getThemeAsJson fills that copy lazily. A successful save rebuilds it, so
 * readers see the new theme right after it is stored. getEventTheme takes the first stored row.
 * Failing that, it loads theme.json from the event asset directory and saves it, and failing that
 * it returns an empty unsaved Theme.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.util.CCLogger;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "themes")
public class Theme extends SyncObject {

    private static final String TAG = Theme.class.getSimpleName();

    /**
     * Null when no theme exists or its text failed to parse; because getCachedThemeJson reloads on
     * null, such a state is re-read on every call.
     */
    private static JSONObject _cachedThemeJson;

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("theme_json", String.class);
        return toReturn;
    }

    protected Theme() {
    }

    private static JSONObject getCachedThemeJson() {
        if (_cachedThemeJson == null) {
            refreshCachedThemeJson();
        }
        return _cachedThemeJson;
    }

    public static JSONObject getThemeAsJson() {
        return getCachedThemeJson();
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getThemeJson() {
        return getAsString("theme_json");
    }

    public void setColThemeJson(String themeJson) {
        put("theme_json", themeJson);
    }

    /**
     * Any exception from the base save is logged and reported as -1, and the cache is not touched.
     * On success the cache is rebuilt from the stored theme.
     */
    @Override
    public long save() {
        long toReturn;
        try {
            toReturn = super.save();
        } catch (Exception e) {
            CCLogger.error(TAG, "save: ", "saving theme failed with error", e);
            return -1L;
        }
        refreshCachedThemeJson();
        return toReturn;
    }

    /**
     * Gets the event theme, or instantiates a new one if not found.
     *
     * @return The theme for the current event.
     */
    public static Theme getEventTheme() {
        // Null criteria take the first themes row whatever its content.
        Theme theme = findFirstByCriteria(Theme.class, null);
        if (theme == null) {
            theme = fetchFromFilesystem();
        }
        return theme == null ? new Theme() : theme;
    }

    /**
     * Returns a saved Theme holding the file's text. It returns null when the file is missing or
     * reading fails, and logs the error once in the outer finally. The inner finally closes the
     * stream even when reading throws.
     */
    private static Theme fetchFromFilesystem() {

        Theme toReturn = null;
        File existingThemeFile = new File(FileManager.getEventAssetAbsolutePath(),
                "theme.json");
        if (existingThemeFile.exists()) {
            toReturn = new Theme();
            Exception toLog = null;
            try {
                FileInputStream inputStream = new FileInputStream(existingThemeFile);
                try {
                    String contents = CharStreams.toString(new
                            InputStreamReader(inputStream, "UTF-8"));
                    toReturn.setColThemeJson(contents);
                    toReturn.save();
                } finally {
                    if (inputStream != null) { inputStream.close(); }
                }
            } catch (FileNotFoundException e) {
                toLog = e;
                toReturn = null;
            } catch (UnsupportedEncodingException e) {
                toLog = e;
                toReturn = null;
            } catch (IOException e) {
                toLog = e;
                toReturn = null;
            } finally {
                if (toLog != null) {
                    CCLogger.error(TAG, "fetchFromFilesystem: ", "failed to load theme data", toLog);
                }
            }
        } else {
            CCLogger.warn(TAG, "fetchFromFilesystem: ",
                    "no theme data available on filesystem.");
        }
        return toReturn;
    }

    /**
     * Rebuilds the cache from getEventTheme. A theme without theme_json, such as the empty
     * fallback, or with text that is not a JSON object, leaves the cache null.
     */
    public static void refreshCachedThemeJson() {
        Theme theme = Theme.getEventTheme();
        String themeJson = theme.getThemeJson();
        if (themeJson == null) {
            CCLogger.warn(TAG, "refreshCachedThemeJson: no event theme");
            JSONObject.NULL.toString();
            _cachedThemeJson = null;
        } else {
            try {
                _cachedThemeJson = new JSONObject(themeJson);
            } catch (JSONException e) {
                CCLogger.error(TAG, "refreshCachedThemeJson", "failed to get JSONObject", e);
                _cachedThemeJson = null;
            }
        }
    }


}
