package com.pelnenix.bearing.client.eventguide.sync.upsync;

import com.pelnenix.bearing.client.model.IUpSyncable;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Builds what an up-sync sends for a record.
 */
public class UpSyncHelper {

    private static final String[] LOCAL_KEYS = {"pk", "updated_by", "last_sync"};

    /**
     * The record's upload parameters (its IUpSyncable.getSyncable(), e.g.
     * {"schedule_item": {...}}), or an empty object for a record that cannot be uploaded.
     *
     * @param removeLocalKeys leave out the keys that only this device keeps (pk, updated_by,
     *                        last_sync), at the top and inside each wrapped object
     */
    public static JSONObject getParamsForSyncObject(final SyncObject object, final boolean removeLocalKeys) {
        JSONObject params = null;
        if (object instanceof IUpSyncable) {
            params = ((IUpSyncable) object).getSyncable();
        }
        if (params == null) {
            return new JSONObject();
        }
        if (removeLocalKeys) {
            removeLocalKeys(params);
            final Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                final JSONObject wrapped = params.optJSONObject(keys.next());
                if (wrapped != null) {
                    removeLocalKeys(wrapped);
                }
            }
        }
        return params;
    }

    private static void removeLocalKeys(final JSONObject json) {
        for (String key : LOCAL_KEYS) {
            json.remove(key);
        }
    }
}
