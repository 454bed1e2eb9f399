package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A group of the selected event the signed-in user belongs to (its oid); group restrictions
 * show records only to members of their groups.
 */
@DatabaseTable(tableName = "user_groups")
public class UserGroup extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        return super.propertyNamesAndTypes();
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public static long getGroupOidsCountFromDb() {
        return SyncObject.getCount(UserGroup.class);
    }

    /** Replaces the stored groups with these. */
    public static void updateUserGroupOids(List<String> groupOids) {
        SyncObject.delete(UserGroup.class, null);
        if (groupOids != null) {
            for (String groupOid : groupOids) {
                UserGroup group = new UserGroup();
                group.setOid(groupOid);
                group.save();
            }
        }
    }
}
