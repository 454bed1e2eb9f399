package com.pelnenix.bearing.client.eventdirectory.event;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventModuleManager;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.controller.EventSplashController;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingService;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.net.ILongRunningProcessDelegate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A hub stand-in event downloaded through EventModuleManager and opened as the directory opens it (splash, then guide). */
public final class OpenedEvent {

    /** The guides opened by openGuide; close() stops them, as leaving the app does (their broadcast receivers outlive a test otherwise). */
    private static final List<ActivityController<EventGuideController>> OPENED = new ArrayList<>();
    /** Threads left waiting for a reply the main looper no longer holds: no later tear-down waits for them. */
    private static final Set<Thread> LOST = new HashSet<>();

    private OpenedEvent() {
    }

    public static void close() {
        List<ActivityController<EventGuideController>> guides = new ArrayList<>(OPENED);
        OPENED.clear();
        for (ActivityController<EventGuideController> guide : guides) {
            guide.pause().stop();
        }
        finishSync();
    }

    /**
     * Stops the background sync the guides run and lets its last cycle end: its replies come on the
     * main looper, and an attendee sync left waiting would keep every later one (one per process) from running.
     * Robolectric clears the main looper after each test: a reply still queued then never comes, and its
     * thread (a sync's, or a task's of the shared AsyncTask pool) waits for good.
     */
    public static void finishSync() {
        SynchronizationClient.getInstance().stopSync();
        AtomicBoolean attendeeSync = ReflectionHelpers.getStaticField(AttendeeSync.class, "isRunning");
        for (int i = 0; i < 500 && (attendeeSync.get() || !awaitingReply().isEmpty()); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        LOST.addAll(awaitingReply());
    }

    /** The threads waiting for a hub reply (Volley's RequestFuture), less those an earlier test already lost. */
    private static List<Thread> awaitingReply() {
        List<Thread> waiting = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals(RequestFuture.class.getName()) && !LOST.contains(thread.getKey())) {
                    waiting.add(thread.getKey());
                    break;
                }
            }
        }
        return waiting;
    }

    /** Downloads the directory's event (the directory's rows saved as the directory saves them) and returns it. */
    public static Event download(String oid) throws Exception {
        return download(oid, null);
    }

    /** The same for a private or hidden event, listed by its access code and downloaded with the secret the hub gives for it. */
    public static Event download(String oid, String accessCode) throws Exception {
        CompassUriBuilder list = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL);
        String url = (accessCode == null ? list.appendQueryParameter("timeframe", "timeline") : list.appendQueryParameter("search", accessCode)).toString();
        JSONArray results = ((JSONObject) CompassHttpClient.getInstance().synchronousGet(url)
                .getResult().getObject()).getJSONArray("search_results");
        Event event = null;
        for (int i = 0; i < results.length(); i++) {
            Event listed = Event.fromJSON(results.getJSONObject(i).getJSONObject("event"));
            listed.save();
            event = oid.equals(listed.getOid()) ? listed : event;
        }
        if (accessCode != null && event != null) {
            JSONObject granted = (JSONObject) CompassHttpClient.getInstance().synchronousPost(event.getApiUrl() + "access_check",
                    new JSONObject().put("code", accessCode)).getResult().getObject();
            event.setEventSecret(granted.getString("event_secret"));
            event.save();
        }
        assertNotNull(oid, event);
        final String[] outcome = new String[1];
        EventModuleManager manager = new EventModuleManager(event.toJSON());
        manager.setDelegate(new ILongRunningProcessDelegate() {
            @Override public void processDidBeginTask(Object runningObject, String message) { }
            @Override public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) { }
            @Override public void processDidError(Object runningObject, String errorMessage, Exception exception) {
                outcome[0] = errorMessage;
            }
            @Override public void processDidComplete(Object runningObject, String message) {
                outcome[0] = "done";
            }
        });
        manager.downloadAndInflateEventModule();
        await(() -> outcome[0] != null);
        assertEquals("done", outcome[0]);
        return event;
    }

    /** Opens the downloaded event: Navigator.launchEventGuide's splash, which hands over to the guide. */
    public static ActivityController<EventGuideController> openGuide(String oid) throws Exception {
        // the guide binds the messaging service: hand it the service's binder, as Android does
        Context context = ApplicationDelegate.getContext();
        shadowOf((Application) context).setComponentNameAndServiceForBindService(new ComponentName(context, MessagingService.class),
                Robolectric.buildService(MessagingService.class).create().get().onBind(new Intent()));
        Intent splash = Navigator.getInstance().launchEventGuide(ApplicationDelegate.getContext(), oid);
        assertNotNull("launchable " + oid, splash);
        final EventSplashController shown = Robolectric.buildActivity(EventSplashController.class, splash).setup().get();
        final Intent[] guide = new Intent[1];
        await(() -> (guide[0] = guide[0] != null ? guide[0] : shadowOf(shown).getNextStartedActivity()) != null);
        assertEquals(EventGuideController.class.getName(), guide[0].getComponent().getClassName());
        ActivityController<EventGuideController> controller = Robolectric.buildActivity(EventGuideController.class, guide[0]).setup();
        shadowOf(Looper.getMainLooper()).idle();
        OPENED.add(controller);
        return controller;
    }

    /** Turns the main looper (its clock too) until the condition holds (or about 15 s pass). */
    public static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("condition reached", condition.call());
    }
}
