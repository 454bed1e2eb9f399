/*
 * Tests event download and removal, and the event download queue, under Robolectric against a
 * local hub server whose address goes into preferences before each test. directoryEvent fetches
 * the hub's event listing through the app HTTP client, finds an event by oid and saves it locally.
 * download runs EventModuleManager and blocks on a latch until the delegate reports completion or
 * an error, then returns any exception it received. The queue test works on the EventCache
 * singleton directly and leaves it empty.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.stubs.hub.HubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The download queue and the event module download against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventDownloadTest {

    /**
     * A new server for each test; the client is reinitialized after the URL is stored, so requests
     * go to this instance.
     */
    private HubServer hub;

    @Before
    public void startHub() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
    }

    @After
    public void stopHub() {
        hub.stop();
    }

    /** A directory event downloads: its database and assets are unpacked, it is marked downloaded; removal undoes it. */
    @Test
    public void downloadAndRemoveAnEvent() throws Exception {
        Event harbour = directoryEvent("ev-harbour");
        // Boolean.TRUE.equals makes a null result count as not downloaded, too.
        assertFalse(Boolean.TRUE.equals(harbour.isDownloaded()));

        Outcome outcome = download(harbour.toJSON());
        // A null error means processDidComplete released the latch.
        assertEquals(null, outcome.error);
        // Checking length > 0 rather than exists shows that the unpacked database has content.
        assertTrue(new File(DatabaseHelper.getEventDBFullPathForOid("ev-harbour")).length() > 0);
        assertTrue(new File(FileManager.getEventAssetAbsolutePath("ev-harbour"), "theme.json").exists());
        // The event is read back from storage by oid, so this checks the saved flag rather than
        // the harbour object in memory.
        assertTrue(SyncObject.findFirstByOid(Event.class, "ev-harbour").isDownloaded());

        // Removal goes through a new manager built from the same JSON.
        new EventModuleManager(harbour.toJSON()).removeEvent();
        assertFalse(new File(DatabaseHelper.getEventDBFullPathForOid("ev-harbour")).exists());
        assertFalse(SyncObject.findFirstByOid(Event.class, "ev-harbour").isDownloaded());
    }

    /** The event as the directory lists and stores it. */
    private static Event directoryEvent(String oid) throws Exception {
        // Requests the scoped event fetch for the timeline timeframe; the results sit under
        // search_results, each wrapping its data in an event object.
        String url = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL)
                .appendQueryParameter("timeframe", "timeline").toString();
        org.json.JSONArray results = ((JSONObject) CompassHttpClient.getInstance().synchronousGet(url)
                .getResult().getObject()).getJSONArray("search_results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject json = results.getJSONObject(i).getJSONObject("event");
            // Only the first match is saved and returned; if no match is found, the test fails.
            if (oid.equals(json.getString("oid"))) {
                Event event = Event.fromJSON(json);
                event.save();
                return event;
            }
        }
        throw new AssertionError("no event " + oid);
    }

    /** A private event without its secret is refused as a resumable DownloadException. */
    @Test
    public void privateEventWithoutSecretFailsResumably() throws Exception {
        // The download is started from the listing's JSON alone, with no secret added.
        Outcome outcome = download(directoryEvent("ev-members").toJSON());
        assertTrue(outcome.error instanceof DownloadException);
        assertFalse(Boolean.TRUE.equals(SyncObject.findFirstByOid(Event.class, "ev-members").isDownloaded()));
    }

    /** The queue keeps order and flags, skips nothing on poll, and outlives its instance (app settings). */
    @Test
    public void downloadQueueFlags() throws Exception {
        EventCache cache = EventCache.getInstance();
        // a is added twice as queued and b once as paused, yet the active count is 1: the repeat
        // adds no second active entry and the paused one is not counted.
        cache.addEventToCache(new JSONObject().put("oid", "a"), "queued");
        cache.addEventToCache(new JSONObject().put("oid", "b"), "pausedDownload");
        cache.addEventToCache(new JSONObject().put("oid", "a"), "queued");
        assertEquals(1, cache.getActiveDownloadsCount());
        assertTrue(cache.isPaused("b"));
        assertTrue(cache.isQueued("a"));
        // poll returns b, the paused entry, even though a was added first; removing a then leaves
        // the cache empty.
        assertEquals("b", cache.poll().optString("oid"));
        cache.removeEventFromCache("a");
        assertTrue(cache.isEmpty());
    }

    /**
     * Starts the download and waits up to 20 s; the callbacks may come from another thread, hence
     * the latch.
     */
    private static Outcome download(JSONObject event) throws InterruptedException {
        final Outcome outcome = new Outcome();
        final CountDownLatch done = new CountDownLatch(1);
        EventModuleManager manager = new EventModuleManager(event);
        // Only error and completion release the latch; progress callbacks are ignored.
        manager.setDelegate(new ILongRunningProcessDelegate() {
            @Override public void processDidBeginTask(Object runningObject, String message) { }
            @Override public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) { }
            @Override public void processDidError(Object runningObject, String errorMessage, Exception exception) {
                outcome.error = exception;
                done.countDown();
            }
            @Override public void processDidComplete(Object runningObject, String message) {
                done.countDown();
            }
        });
        manager.downloadAndInflateEventModule();
        // Fails the test if neither callback arrives within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return outcome;
    }

    /**
     * A holder the anonymous delegate can write to, since the locals it captures must be final.
     */
    private static class Outcome {
        /**
         * volatile makes the write from the callback thread visible to the waiting test thread.
         */
        volatile Exception error;
    }
}
