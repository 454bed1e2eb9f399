package com.pelnenix.bearing.beacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventDatabases;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/** An event with beacon triggers in its database, a Bluetooth LE device, and iBeacon sightings. */
final class BeaconFixtures {
    static final UUID VENUE = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private BeaconFixtures() {
    }

    /** A downloaded, selected event with the beacon_triggers feature, on a device with BLE. */
    static Event beaconEvent(String oid) throws Exception {
        EventDatabases.create(oid);
        Event event = EventDatabases.downloadedEvent(oid, "Beacon Expo");
        event.setFeatures(Arrays.asList("beacon_triggers"));
        event.save();
        Event.setSelectedEvent(oid);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        return event;
    }

    static BeaconTrigger trigger(String oid, String name, String proximity, Integer major, Integer minor,
                                 String notifyWhen, String url) {
        BeaconTrigger trigger = new BeaconTrigger();
        trigger.setOid(oid);
        trigger.setName(name);
        trigger.setProximity(proximity);
        trigger.setBeaconIdUuid(VENUE.toString());
        trigger.setBeaconIdMajor(major);
        trigger.setBeaconIdMinor(minor);
        trigger.setNotifyWhen(notifyWhen);
        trigger.setUrl(url);
        trigger.save();
        return trigger;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) context().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * An iBeacon advertisement of the venue UUID heard at the given signal strength; its calibrated
     * strength at one metre is -59 dBm, so -65 dBm is about 2 m away.
     */
    static ScanResult sighting(int major, int minor, int rssi) {
        ByteBuffer record = ByteBuffer.allocate(30)
                .put(new byte[]{2, 0x01, 0x06, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15})
                .putLong(VENUE.getMostSignificantBits()).putLong(VENUE.getLeastSignificantBits())
                .putShort((short) major).putShort((short) minor).put((byte) -59);
        return new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record.array()), rssi, SystemClock.elapsedRealtimeNanos());
    }

    /** The history row of a region: entered, exited, notified (null where not set), or null. */
    static Long[] history(String region) {
        SQLiteDatabase db = new BeaconsDatabase(context()).getReadableDatabase();
        Cursor cursor = db.query("history", new String[]{"entered", "exited", "notified"}, "region = ?",
                new String[]{region}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Long[] row = new Long[3];
            for (int i = 0; i < 3; i++) {
                row[i] = cursor.isNull(i) ? null : cursor.getLong(i);
            }
            return row;
        } finally {
            cursor.close();
        }
    }

    static Context context() {
        return ApplicationDelegate.getContext();
    }
}
