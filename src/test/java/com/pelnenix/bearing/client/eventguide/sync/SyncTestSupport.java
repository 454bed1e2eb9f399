package com.pelnenix.bearing.client.eventguide.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** An open event of the hub stand-in, signed in as Ann, and a way to run sync work off the main thread. */
final class SyncTestSupport {

    static final String EVENT = "ev-summit";

    private SyncTestSupport() {
    }

    static HubServer openEvent() throws Exception {
        HubServer hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN)
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // the app's statics outlive a test: forget the previous test's event and its database
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
        EventDatabases.create(EVENT);
        Event event = EventDatabases.downloadedEvent(EVENT, "Mobile Guide Summit");
        String api = hub.url("api/v3/events/" + EVENT + "/");
        event.setApiUrl(api);
        event.setSyncUrl(api + "sync");
        event.save();
        Event.setSelectedEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    /** The messages a task sends to its reply-to Messenger (on the main looper). */
    static final class Replies {
        final List<Message> messages = new ArrayList<>();
        final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        });
    }

    /** Runs the task as the down-sync thread does (sync(replyTo)) and returns what it threw. */
    static Throwable runTask(final ISyncTask task, final Replies replies) throws Exception {
        return runOffMain(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                task.sync(replies.messenger);
                return null;
            }
        });
    }

    /** Runs work on a background thread while the main looper (Volley's delivery) keeps turning. */
    static Throwable runOffMain(final Callable<?> work) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    work.call();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
            }
        });
        thread.start();
        for (int i = 0; i < 1500 && thread.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        assertTrue("work finished", !thread.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        return thrown[0];
    }

    /** Turns the main looper until the condition holds (or about 15 s pass). */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("condition reached", condition.call());
    }

    /** What the observers of the sync client's handler hear: sync states and changed tables. */
    static final class Observed implements Observer {
        final List<Integer> states = new ArrayList<>();
        final List<String> tables = new ArrayList<>();

        Observed() {
            SynchronizationClient.getInstance().getSyncHandler().getObservable().addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            SyncObservable sync = (SyncObservable) o;
            if (sync.getTables() != null) {
                tables.addAll(sync.getTables());
            } else {
                states.add(sync.getSyncState());
            }
        }

        /** Waits until the given number of cycles ran: each a small-sync state, then idle. */
        void awaitCycles(final int cycles) throws Exception {
            await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    int ended = 0;
                    for (int i = 1; i < states.size(); i++) {
                        ended += states.get(i - 1) == 1 && states.get(i) == 0 ? 1 : 0;
                    }
                    return ended >= cycles;
                }
            });
        }
    }

    /** Asks the SynchronizationService for an attendee sync as the app does, and runs it to its end. */
    static void runAttendeeService() throws Exception {
        Application app = (Application) ApplicationDelegate.getContext();
        SynchronizationService.syncAttendees(app, "test");
        Intent started = shadowOf(app).getNextStartedService();
        final SynchronizationService service = Robolectric.buildService(SynchronizationService.class, started)
                .create().startCommand(0, 1).get();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }
}
