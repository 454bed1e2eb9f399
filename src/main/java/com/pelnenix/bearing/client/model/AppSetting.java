/*
 * Reads and writes named app settings, each a row of attribute name, attribute value and a
 * user_setting flag in the app database rather than the event database. All lookups, saves and
 * deletes go through SettingsHelper, with this class passed as the row type.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A named setting of the app, kept in the app database.
 */
@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName = "app_settings")
public class AppSetting extends SyncObject {

    /**
     * The column list builds on the parent's columns. propertyNames is derived from it, so a
     * column added here is also picked up by propertyNames.
     */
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

    public static AppSetting settingForName(String name) {
        return SettingsHelper.settingForName(AppSetting.class, name);
    }

    public static String settingValueForName(String name) {
        AppSetting setting = settingForName(name);
        // A missing row and a row without a value both give null.
        return setting == null ? null : setting.getAttributeValue();
    }

    public static boolean settingEnabledForKey(String key) {
        // The value, or null when there is no row, goes to SettingsHelper.isEnabled, which decides
        // what counts as enabled.
        return SettingsHelper.isEnabled(settingValueForName(key));
    }

    public static void saveSettingValueForName(String value, String name) {
        // The two-argument form saves with userSetting false.
        saveSettingValueForName(value, name, false);
    }

    public static void saveSettingValueForName(String value, String name, boolean userSetting) {
        SettingsHelper.saveSettingValueForName(AppSetting.class, value, name, userSetting);
    }

    public static void deleteSettingForName(String name) {
        SettingsHelper.deleteSettingForName(AppSetting.class, name);
    }
}
