package com.pelnenix.bearing.beacons;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.BeaconTrigger;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DBContext;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Watches the beacon regions of an event's BeaconTrigger rows with Bluetooth LE scanning. A region
 * is a trigger: it is entered when one of its iBeacons is seen within the trigger's proximity, and
 * left when none has been seen for {@link #EXIT_DELAY_MILLIS}. Entries, exits and notifications go
 * to the history table of {@link BeaconsDatabase}. A trigger whose notify_when names the transition
 * ("enter" or "exit") posts a notification that opens the trigger's url.
 * <p>
 * Commands: "start event" and "dialog prompted" start monitoring the given event (scanning begins
 * as soon as Bluetooth is on), "stop event" stops it.
 */
public class BeaconMonitoringService extends Service {
    private static final String TAG = BeaconMonitoringService.class.getSimpleName();

    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_EVENT = "event";
    static final String COMMAND_STOP = "stop event";

    /** iBeacon advertisements are manufacturer data of Apple's company id, starting 0x02 0x15. */
    private static final int IBEACON_COMPANY_ID = 0x004C;
    private static final byte[] IBEACON_PREFIX = {0x02, 0x15};
    private static final int IBEACON_LENGTH = 23;

    /** A region is left when none of its beacons was seen for this long. */
    static final long EXIT_DELAY_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private static final String NOTIFICATION_CHANNEL = "beacons";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SQLiteDatabase db;
    private Event event;
    private List<BeaconTrigger> triggers = new ArrayList<BeaconTrigger>();
    /** Trigger oid to the elapsed-realtime of the last sighting, for the regions the user is in. */
    private final Map<String, Long> inside = new LinkedHashMap<String, Long>();
    private BluetoothLeScanner scanner;
    private boolean stateReceiverRegistered;

    /**
     * Sends a command to the service.
     * @param command "start event", "dialog prompted" or "stop event"
     * @param event the event whose triggers are monitored; may be null
     */
    public static void startService(Context context, String command, Event event) {
        Intent intent = new Intent(context, BeaconMonitoringService.class);
        intent.putExtra(EXTRA_COMMAND, command);
        intent.putExtra(EXTRA_EVENT, event);
        context.startService(intent);
    }

    /**
     * Whether beacons are used for the event: the event has the beacon_triggers feature and the
     * device can scan for Bluetooth LE.
     */
    public static boolean enabledForEvent(Context context, Event event) {
        return event != null && event.featureEnabled(Event.Feature.BEACON_TRIGGERS)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new BeaconsDatabase(this).getWritableDatabase();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String command = intent == null ? null : intent.getStringExtra(EXTRA_COMMAND);
        Event requested = intent == null ? null : (Event) intent.getParcelableExtra(EXTRA_EVENT);
        Log.d(TAG, "command " + command + " for event " + (requested == null ? null : requested.getOid()));
        if (COMMAND_STOP.equals(command) || !enabledForEvent(this, requested)) {
            stopMonitoring();
            stopSelf();
        } else if (event == null || !event.getOid().equals(requested.getOid())) {
            stopMonitoring();
            startMonitoring(requested);
        } else if (scanner == null) {
            startScan();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopMonitoring();
        db.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startMonitoring(Event event) {
        this.event = event;
        triggers = SyncObject.findByCriteria(false, BeaconTrigger.class, new DBContext.EventDb(event.getOid()),
                null, null, null, null);
        if (triggers == null || triggers.isEmpty()) {
            Log.d(TAG, "no beacon triggers for event " + event.getOid());
            stopSelf();
            return;
        }
        // Bluetooth may be off now (the prompt offers to turn it on): scanning follows its state.
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        stateReceiverRegistered = true;
        startScan();
    }

    private void stopMonitoring() {
        stopScan();
        if (stateReceiverRegistered) {
            unregisterReceiver(bluetoothStateReceiver);
            stateReceiverRegistered = false;
        }
        // Nothing is seen once monitoring ends, so no exit can be told: the regions are forgotten.
        inside.clear();
        handler.removeCallbacks(exitCheck);
        event = null;
        triggers = new ArrayList<BeaconTrigger>();
    }

    private void startScan() {
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled() || scanner != null) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        List<UUID> uuids = new ArrayList<UUID>();
        for (BeaconTrigger trigger : triggers) {
            UUID uuid = uuidOf(trigger);
            if (uuid != null && !uuids.contains(uuid)) {
                uuids.add(uuid);
                filters.add(filterFor(uuid));
            }
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (filters.isEmpty() || leScanner == null) {
            return;
        }
        try {
            leScanner.startScan(filters, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_BALANCED).build(), scanCallback);
            scanner = leScanner;
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to scan for beacons", e);
        }
    }

    private void stopScan() {
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // Bluetooth was turned off: the scan has already ended.
            } catch (SecurityException e) {
                Log.w(TAG, "no permission to stop the beacon scan", e);
            }
            scanner = null;
        }
    }

    /** Matches the iBeacon advertisements of one proximity UUID, whatever their major and minor. */
    private static ScanFilter filterFor(UUID uuid) {
        byte[] data = ByteBuffer.allocate(18).put(IBEACON_PREFIX)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
        byte[] mask = new byte[data.length];
        java.util.Arrays.fill(mask, (byte) 0xff);
        return new ScanFilter.Builder().setManufacturerData(IBEACON_COMPANY_ID, data, mask).build();
    }

    private static UUID uuidOf(BeaconTrigger trigger) {
        try {
            String uuid = trigger.getAsString("beacon_id_uuid");
            return uuid == null ? null : UUID.fromString(uuid.trim());
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "trigger " + trigger.getOid() + " has no valid beacon uuid");
            return null;
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onBeaconSeen(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onBeaconSeen(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.w(TAG, "beacon scan failed: " + errorCode);
            scanner = null;
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON) {
                startScan();
            } else if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
                stopScan();
            }
        }
    };

    private void onBeaconSeen(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(IBEACON_COMPANY_ID);
        if (event == null || data == null || data.length < IBEACON_LENGTH
                || data[0] != IBEACON_PREFIX[0] || data[1] != IBEACON_PREFIX[1]) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data, 2, IBEACON_LENGTH - 2);
        UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        int major = buffer.getShort() & 0xffff;
        int minor = buffer.getShort() & 0xffff;
        // The last byte is the beacon's calibrated signal strength at one metre.
        double metres = distance(buffer.get(), result.getRssi());
        Date now = new Date();
        boolean wasEmpty = inside.isEmpty();
        for (BeaconTrigger trigger : triggers) {
            Integer triggerMajor = trigger.getAsInteger("beacon_id_major");
            Integer triggerMinor = trigger.getAsInteger("beacon_id_minor");
            if (uuid.equals(uuidOf(trigger))
                    && (triggerMajor == null || triggerMajor == major)
                    && (triggerMinor == null || triggerMinor == minor)
                    && isActive(trigger, now)
                    && metres <= maxDistance(trigger.getAsString("proximity"))) {
                boolean entering = !inside.containsKey(trigger.getOid());
                inside.put(trigger.getOid(), SystemClock.elapsedRealtime());
                if (entering) {
                    enter(trigger);
                }
            }
        }
        if (wasEmpty && !inside.isEmpty()) {
            handler.removeCallbacks(exitCheck);
            handler.postDelayed(exitCheck, EXIT_DELAY_MILLIS);
        }
    }

    /** Leaves the regions whose beacons have not been seen for the exit delay. */
    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            long next = EXIT_DELAY_MILLIS;
            for (Map.Entry<String, Long> entry : new ArrayList<Map.Entry<String, Long>>(inside.entrySet())) {
                long unseen = now - entry.getValue();
                if (unseen >= EXIT_DELAY_MILLIS) {
                    exit(triggerForOid(entry.getKey()));
                } else {
                    next = Math.min(next, EXIT_DELAY_MILLIS - unseen);
                }
            }
            if (!inside.isEmpty()) {
                handler.postDelayed(this, next);
            }
        }
    };

    private BeaconTrigger triggerForOid(String oid) {
        for (BeaconTrigger trigger : triggers) {
            if (trigger.getOid().equals(oid)) {
                return trigger;
            }
        }
        return null;
    }

    /** A trigger is active between its start_at and end_at; a missing bound leaves that side open. */
    private static boolean isActive(BeaconTrigger trigger, Date now) {
        Date start = trigger.getAsEventDate("start_at");
        Date end = trigger.getAsEventDate("end_at");
        return (start == null || !now.before(start)) && (end == null || !now.after(end));
    }

    /** Estimated distance in metres from the calibrated power at one metre (free-space path loss). */
    private static double distance(int powerAtOneMetre, int rssi) {
        return Math.pow(10, (powerAtOneMetre - rssi) / 20.0);
    }

    /** The farthest a beacon may be for the trigger's proximity: immediate, near or far (any). */
    private static double maxDistance(String proximity) {
        if ("immediate".equalsIgnoreCase(proximity)) {
            return 0.5;
        } else if ("near".equalsIgnoreCase(proximity)) {
            return 3.0;
        }
        return Double.MAX_VALUE;
    }

    private void enter(BeaconTrigger trigger) {
        Log.d(TAG, "entered region " + trigger.getOid());
        ContentValues values = new ContentValues();
        values.put("entered", System.currentTimeMillis());
        values.putNull("exited");
        values.put("event_oid", event.getOid());
        if (db.update("history", values, "region = ?", new String[]{trigger.getOid()}) == 0) {
            values.put("region", trigger.getOid());
            db.insert("history", null, values);
        }
        if ("enter".equalsIgnoreCase(trigger.getAsString("notify_when"))) {
            notifyUser(trigger);
        }
        BeaconHistoryTable.notifyChanged(this);
    }

    private void exit(BeaconTrigger trigger) {
        if (trigger == null) {
            return;
        }
        Log.d(TAG, "left region " + trigger.getOid());
        inside.remove(trigger.getOid());
        ContentValues values = new ContentValues();
        values.put("exited", System.currentTimeMillis());
        db.update("history", values, "region = ?", new String[]{trigger.getOid()});
        if ("exit".equalsIgnoreCase(trigger.getAsString("notify_when"))) {
            notifyUser(trigger);
        }
        BeaconHistoryTable.notifyChanged(this);
    }

    /**
     * Posts the trigger's notification. Tapping it opens the trigger's url: a web link in the
     * browser, an nx link in this app; a notification-only trigger opens the app.
     */
    private void notifyUser(BeaconTrigger trigger) {
        String url = trigger.getAsString("url");
        Uri uri = url == null ? null : Uri.parse(url);
        BeaconTrigger.Type type = BeaconTrigger.Type.typeForUri(uri);
        Intent open;
        if (type == BeaconTrigger.Type.URL_ACTION) {
            open = new Intent(Intent.ACTION_VIEW, uri);
        } else if (type == BeaconTrigger.Type.ACTIVITY_ACTION || type == BeaconTrigger.Type.ORGANIZATION_ACTION) {
            open = new Intent(Intent.ACTION_VIEW, uri).setPackage(getPackageName());
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.beacon_notification_channel),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(trigger.getAsString("name"))
                .setAutoCancel(true);
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            builder.setContentIntent(PendingIntent.getActivity(this, trigger.getOid().hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(trigger.getOid().hashCode(), builder.build());
        ContentValues values = new ContentValues();
        values.put("notified", System.currentTimeMillis());
        db.update("history", values, "region = ?", new String[]{trigger.getOid()});
    }
}
