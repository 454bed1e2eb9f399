package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A record the app uploads to the hub: its body for the upload, and what to do with the hub's
 * reply (the stored record, with the oid the hub gave it).
 */
public interface IUpSyncable {

    JSONObject getSyncable();

    void onSyncSuccess(Object object);
}
