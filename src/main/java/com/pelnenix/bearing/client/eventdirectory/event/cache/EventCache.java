package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The queue of event downloads, in order, each entry an event's JSON with its "flag" (queued,
 * pausedDownload, failed). It is kept in the app settings, so a queue outlives the app.
 */
public class EventCache {
    private static final String TAG = EventCache.class.getSimpleName();
    private static final String SETTING_NAME = "eventDownloadQueue";

    private static EventCache instance;

    private final List<JSONObject> queue = new ArrayList<JSONObject>();

    public static synchronized EventCache getInstance() {
        if (instance == null) {
            instance = new EventCache();
        }
        return instance;
    }

    private EventCache() {
        String stored = AppSetting.settingValueForName(SETTING_NAME);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    queue.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "EventCache", "stored download queue is unreadable", e);
            }
        }
    }

    private void persist() {
        JSONArray array = new JSONArray();
        for (JSONObject event : queue) {
            array.put(event);
        }
        AppSetting.saveSettingValueForName(array.toString(), SETTING_NAME);
    }

    /** Adds the event at the end of the queue with the given flag, replacing an entry of the same oid. */
    public synchronized void addEventToCache(JSONObject event, String flag) {
        removeEntry(event.optString("oid"));
        try {
            event.put("flag", flag);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "addEventToCache", "failed to flag event: " + e.getMessage());
        }
        queue.add(event);
        persist();
    }

    public synchronized void removeEventFromCache(String oid) {
        if (removeEntry(oid)) {
            persist();
        }
    }

    private boolean removeEntry(String oid) {
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).optString("oid").equals(oid)) {
                queue.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Takes the first entry off the queue, or null when it is empty. */
    public synchronized JSONObject poll() {
        if (queue.isEmpty()) {
            return null;
        }
        JSONObject first = queue.remove(0);
        persist();
        return first;
    }

    public synchronized void addAll(List<JSONObject> events) {
        for (JSONObject event : events) {
            removeEntry(event.optString("oid"));
            queue.add(event);
        }
        persist();
    }

    public synchronized boolean isEmpty() {
        return queue.isEmpty();
    }

    /** How many entries wait to be downloaded (paused ones do not count). */
    public synchronized int getActiveDownloadsCount() {
        int count = 0;
        for (JSONObject event : queue) {
            if ("queued".equals(event.optString("flag"))) {
                count++;
            }
        }
        return count;
    }

    public boolean isQueued(String oid) {
        return hasFlag(oid, "queued");
    }

    public boolean isPaused(String oid) {
        return hasFlag(oid, "pausedDownload");
    }

    public boolean isFailed(String oid) {
        return hasFlag(oid, "failed");
    }

    private synchronized boolean hasFlag(String oid, String flag) {
        for (JSONObject event : queue) {
            if (event.optString("oid").equals(oid)) {
                return flag.equals(event.optString("flag"));
            }
        }
        return false;
    }
}
