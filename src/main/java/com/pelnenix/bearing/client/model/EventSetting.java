package com.pelnenix.bearing.client.model;

import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A named setting of the selected event (sync marks, last screen state, the event's own options
 * from the hub), kept in the event's database.
 */
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("attribute_name", String.class);
        toReturn.put("attribute_value", String.class);
        toReturn.put("user_setting", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getAttributeName() {
        return getAsString("attribute_name");
    }

    public String getAttributeValue() {
        return getAsString("attribute_value");
    }

    public static String settingValueForName(String name) {
        EventSetting setting = SettingsHelper.settingForName(EventSetting.class, name);
        return setting == null ? null : setting.getAttributeValue();
    }

    public static boolean settingEnabledForKey(String key) {
        return SettingsHelper.isEnabled(settingValueForName(key));
    }

    public static void saveSettingValueForName(String value, String name) {
        saveSettingValueForName(value, name, false);
    }

    /** A number is stored as its text. */
    public static void saveSettingValueForName(int value, String name) {
        saveSettingValueForName(String.valueOf(value), name, false);
    }

    public static void saveSettingValueForName(String value, String name, boolean userSetting) {
        SettingsHelper.saveSettingValueForName(EventSetting.class, value, name, userSetting);
    }

    public static void deleteSettingForName(String name) {
        SettingsHelper.deleteSettingForName(EventSetting.class, name);
    }

    /** The event shows a Twitter feed when it names a query or an account to follow. */
    public static boolean isTwitterEnabled() {
        return !StringUtility.isNullOrEmpty(settingValueForName("default_inbound_twitter_query"))
                || !StringUtility.isNullOrEmpty(settingValueForName("default_inbound_twitter_user"));
    }

    /** Removes the settings that belong to the signed-out user. */
    public static void cleanupOnLogout() {
        for (EventSetting setting : SyncObject.findByCriteria(EventSetting.class, "user_setting = ?", new String[]{"1"})) {
            setting.delete();
        }
    }
}
