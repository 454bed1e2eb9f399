package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONTokener;

/**
 * Named settings, stored one per row (attribute_name, attribute_value) in the app database
 * (AppSetting) or in the selected event's database (EventSetting). A setting is enabled when its
 * value is "1" or "true".
 */
public class SettingsHelper {

    private static final String TAG = SettingsHelper.class.getSimpleName();

    public static String settingValueForName(String name, DBContextType contextType) {
        return DBContextType.APP == contextType ? AppSetting.settingValueForName(name) : EventSetting.settingValueForName(name);
    }

    public static boolean settingEnabledForKey(String key, DBContextType contextType) {
        return isEnabled(settingValueForName(key, contextType));
    }

    /**
     * The setting's value parsed as JSON (a JSONObject, a JSONArray or a plain value), or null
     * when it is missing or not JSON.
     */
    public static Object settingJSONForName(String name, DBContextType contextType) {
        String value = settingValueForName(name, contextType);
        if (value == null) {
            return null;
        }
        try {
            return new JSONTokener(value).nextValue();
        } catch (JSONException e) {
            CCLogger.error(TAG, "settingJSONForName", "setting " + name + " holds no JSON", e);
            return null;
        }
    }

    public static void saveAppSettingValueForName(String value, String name) {
        AppSetting.saveSettingValueForName(value, name);
    }

    static boolean isEnabled(String value) {
        return value != null && ("1".equals(value.trim()) || "true".equalsIgnoreCase(value.trim()));
    }

    // The row-level work shared by AppSetting and EventSetting, each in its own database.

    static <T extends SyncObject> T settingForName(Class<T> clazz, String name) {
        return name == null ? null : SyncObject.findFirstByCriteria(clazz, "attribute_name = ?", new String[]{name});
    }

    /**
     * Stores the value under the name (a null value deletes the setting); userSetting marks a
     * value that belongs to the signed-in user.
     */
    static <T extends SyncObject> void saveSettingValueForName(Class<T> clazz, String value, String name, boolean userSetting) {
        if (name == null) {
            return;
        }
        if (value == null) {
            deleteSettingForName(clazz, name);
            return;
        }
        T setting = settingForName(clazz, name);
        if (setting == null) {
            try {
                setting = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            setting.put("attribute_name", name);
        }
        setting.put("attribute_value", value);
        setting.put("user_setting", userSetting);
        setting.save();
    }

    static <T extends SyncObject> void deleteSettingForName(Class<T> clazz, String name) {
        T setting = settingForName(clazz, name);
        if (setting != null) {
            setting.delete();
        }
    }
}
