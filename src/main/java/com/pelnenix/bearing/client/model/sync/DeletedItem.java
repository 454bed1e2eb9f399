package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The hub's note that the user deleted one of their records (entity_table_name /
 * entity_record_oid) elsewhere. User data tables without a model class of their own (notes,
 * photos, check-ins) are rows of compass_items.
 */
@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /**
     * Deletes the local copy of the deleted record; keepDeletedItem also stores this note.
     * Returns the number of rows deleted.
     */
    public long deleteLocalItem(boolean keepDeletedItem) {
        long deleted = 0;
        if (getEntityRecordOid() != null) {
            Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(getEntityTableName(), false);
            if (clazz == null) {
                clazz = CompassItem.class;
            }
            deleted = SyncObject.delete(clazz, new String[]{getEntityRecordOid()});
        }
        if (keepDeletedItem) {
            save();
        }
        return deleted;
    }
}
