package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.controller.InboxFragment;
import com.pelnenix.bearing.client.eventguide.messaging.controller.SendMessageFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.UserProfile;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.MessagingRoutes;
import com.pelnenix.stubs.realtime.RealtimeServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The messaging service, inbox and chat the way the app joins them, against the hub and realtime
 * stand-ins: an attendee's phone is a MessagingService of its own that a MessagingServiceConnection
 * is bound to; the guide (EventGuideController) binds its service, starts PubNub and opens the
 * inbox and the chat by their nx:// URLs. The phones share this process: each binds the service
 * that is current when it binds, and the user signed in last is the guide's.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    private static final String ANN = "user-ann";
    private static final String BOB = "user-bob";

    private HubServer hub;
    private RealtimeServer realtime;
    /** The running services (the system keeps a bound service; the service's handler holds it weakly). */
    private final List<MessagingService> services = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        // Carl exists only on the hub, under token-carl, which is the token signIn derives for
        // "user-carl".
        hub.data().addUser("token-carl", new JSONObject().put("oid", "user-carl"));
        realtime = new RealtimeServer(0).start();
        hub.group(MessagingRoutes.class).connectRealtime(realtime.origin());
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl())
                .putString(MessagingCredentials.ORIGIN_PREFERENCE, realtime.origin()).commit();
        EventDatabases.create("ev-msg");
        Event event = EventDatabases.downloadedEvent("ev-msg", "Messaging");
        event.put("api_url", hub.url("api/v3/events/ev-msg/"));
        event.save();
        Event.setSelectedEvent(event);
        // The profile ties event ev-msg to an attendee record before any screen opens.
        UserProfile profile = new UserProfile();
        profile.setOid("profile-msg");
        profile.put("event_oid", "ev-msg");
        profile.put("attendee_oid", "att-msg");
        profile.save();
        // The first and last names saved here are what the inbox shows, for example "Bob Baker".
        attendee(ANN, "Ann", "Archer");
        attendee(BOB, "Bob", "Baker");
        attendee("user-carl", "Carl", "Cole");
    }

    @After
    public void tearDown() {
        // the guides opened here stay resumed: stop the background sync they started
        com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent.finishSync();
        // Every service created by newService is stopped, and the idle afterwards lets the stops
        // run before the servers go down.
        for (MessagingService service : services) {
            service.stopService(new Intent(context(), MessagingService.class));
        }
        shadowOf(Looper.getMainLooper()).idle();
        hub.stop();
        realtime.stop();
    }

    private static Context context() {
        return ApplicationDelegate.getContext();
    }

    private static void attendee(String oid, String first, String last) {
        Attendee attendee = new Attendee();
        attendee.setOid(oid);
        attendee.setFirstName(first);
        attendee.setLastName(last);
        attendee.save();
    }

    private static void signIn(String oid) throws Exception {
        // The token is "token-" plus the oid without its first five characters: "user-bob" gives
        // "token-bob", matching the tokens the hub knows.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-" + oid.substring(5))
                .put("user", new JSONObject().put("oid", oid)).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 600 rounds of 50 ms, about 30 seconds. The looper is idled before each check so
        // main-thread callbacks are delivered before the condition is read.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** A new MessagingService of the signed-in user; what binds next (bindService) connects to it. */
    private void newService() {
        // The service is created and kept in services, and its binder is registered for the
        // MessagingService component; a later registration replaces this one for the next bind.
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        services.add(service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context(), MessagingService.class), service.onBind(new Intent()));
    }

    /** Until the user's PubNub client listens on its targeted channel and on these channels. */
    private void awaitListening(String oid, String... channels) throws Exception {
        await(() -> {
            // Each subscription must be made with the user's own auth key, "auth-" plus the oid;
            // &= keeps the result false as soon as one channel is missing.
            boolean listening = realtime.isSubscribed("targeted-" + oid, "auth-" + oid);
            for (String channel : channels) {
                listening &= realtime.isSubscribed(channel, "auth-" + oid);
            }
            return listening;
        });
    }

    /** Another attendee's phone: its service, bound through a MessagingServiceConnection, PubNub started. */
    private MessagingServiceConnection phone(String oid, Listener listener, String... channels) throws Exception {
        // Order matters: the user is signed in before the service is made, the connection must be
        // bound before startPubnub, and the helper returns only once the subscriptions exist, so
        // nothing sent afterwards is missed.
        signIn(oid);
        newService();
        MessagingServiceConnection connection = new MessagingServiceConnection();
        connection.setListener(listener);
        context().bindService(new Intent(context(), MessagingService.class), connection, Context.BIND_AUTO_CREATE);
        await(connection::isConnected);
        connection.startPubnub();
        awaitListening(oid, channels);
        return connection;
    }

    /** The user's guide, opened on url; it binds its own service and starts PubNub. */
    private EventGuideController guide(String oid, String url) throws Exception {
        signIn(oid);
        newService();
        // The nxUrl extra decides which screen the guide opens first.
        Intent intent = new Intent(context(), EventGuideController.class).putExtra("nxUrl", url);
        return Robolectric.buildActivity(EventGuideController.class, intent).setup().get();
    }

    private static String channel(String oid, String other) throws Exception {
        signIn(oid);
        // Side effect: the oid given here stays signed in after the channel is made.
        return new MessagingAPI().requestChannel(other, oid).getName();
    }

    private static ListView list(EventGuideController guide) {
        // The current screen is the fragment in R.id.container; the inbox and the chat both show
        // their rows in android.R.id.list.
        Fragment screen = guide.getSupportFragmentManager().findFragmentById(R.id.container);
        return (ListView) screen.getView().findViewById(android.R.id.list);
    }

    private static String rowText(ListView list, int position, int id) {
        // The adapter builds a new row view for the position, so its text can be read whether or
        // not the row is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Records what a connection's listener receives: messages, register answers, and history
     * answers split by success into histories and failures.
     */
    static class Listener implements MessagingServiceConnection.MessagingListener {
        final List<Message> received = new ArrayList<>();
        final List<MessagingService.HistoryMessage> histories = new ArrayList<>();
        final List<Object> failures = new ArrayList<>();
        final List<Object> registered = new ArrayList<>();

        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, android.os.Message message) {
            received.add((Message) message.obj);
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, android.os.Message message) {
            registered.add(message.obj);
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
        }

        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection conn, android.os.Message msg) {
            if (success) {
                histories.add((MessagingService.HistoryMessage) msg.obj);
            } else {
                failures.add(msg.obj);
            }
        }
    }

    @Test
    public void messageSentThroughTheConnectionReachesTheOtherSubscriberAsUnread() throws Exception {
        // Creating the channel leaves Ann signed in for the first phone.
        final String channel = channel(ANN, BOB);
        final int[] unreadChanges = new int[1];
        // Counts every broadcast on the unread-messages action, whichever phone sent it.
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unreadChanges[0]++;
            }
        }, new IntentFilter("com.pelnenix.unreadMessages"));
        // the sender's chat is open; the receiver's screen is registered on the channel
        MessagingServiceConnection annPhone = phone(ANN, new Listener());
        annPhone.registerClient(channel);
        annPhone.directMessageOpen(channel);
        final Listener bob = new Listener();
        MessagingServiceConnection bobPhone = phone(BOB, bob, channel);
        bobPhone.registerClient(channel);
        // both phones counted what was pending when they started
        await(() -> unreadChanges[0] == 2);
        // The unread count is read now so the later check is relative: whatever was pending, plus
        // one.
        int unread = PendingNotificationsCount.getInstance().get(channel);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // All notifications are cleared so notification 9999 found later must come from this
        // message.
        notifications.cancelAll();

        assertTrue(annPhone.sendMessage(channel, "Hello Bob", ANN, BOB, "ev-msg"));
        // Bob's listener gets the text and a third unread broadcast follows.
        await(() -> !bob.received.isEmpty() && unreadChanges[0] == 3);
        assertEquals("Hello Bob", bob.received.get(0).getText());
        assertEquals(unread + 1, (int) PendingNotificationsCount.getInstance().get(channel));
        assertNotNull(shadowOf(notifications).getNotification(9999));
    }

    /** The rule the messaging service's unread counts rest on: on start only what came after the stored history is pending. */
    @Test
    public void unreadOnStartCountsOnlyMessagesAfterTheStoredHistory() throws Exception {
        final String channel = channel(ANN, BOB);
        final Listener ann = new Listener();
        MessagingServiceConnection annPhone = phone(ANN, ann, channel);
        annPhone.registerClient(channel);
        annPhone.directMessageOpen(channel);
        annPhone.sendMessage(channel, "one", ANN, BOB, "ev-msg");
        annPhone.sendMessage(channel, "two", ANN, BOB, "ev-msg");
        await(() -> ann.received.size() == 2);
        // Bob's phone keeps the chat as he saw it (the chat stores it under the other user)
        MessagingService.FilterMessage full = new MessagingService.FilterMessage();
        full.channel = channel;
        annPhone.requestHistory(full);
        await(() -> ann.histories.stream().anyMatch(answer -> answer.filterType == 0));
        // The full history (one and two) is written under Ann, the other user as Bob's phone sees
        // it. Only "three" is sent afterwards.
        ann.histories.stream().filter(answer -> answer.filterType == 0).findFirst().get().history.write(ANN);
        annPhone.sendMessage(channel, "three", ANN, BOB, "ev-msg");
        await(() -> ann.received.size() == 3);

        // Worked numbers: three messages were sent and two are in the stored history, so Bob's
        // phone is expected to count exactly 1 pending on start.
        phone(BOB, new Listener());
        await(() -> PendingNotificationsCount.getInstance().get(channel) == 1);
    }

    /** Another user's request on the hub or the realtime network, with that user's token or key. */
    private static String request(String method, String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is sent as JSON only when one is given; GET calls pass null.
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // response body as one string.
            return in.useDelimiter("\\A").next();
        }
    }

    /** A conversation opened while a phone runs reaches it through the user's targeted channel. */
    @Test
    public void newConversationReachesARunningPhoneThroughItsTargetedChannel() throws Exception {
        final Listener bob = new Listener();
        phone(BOB, bob);
        // Ann opens a conversation with Bob (the hub announces it on Bob's targeted channel)
        final String channel = new JSONObject(request("POST", hub.url("api/v3/events/ev-msg/messaging/channels?access_token=token-ann"),
                new JSONObject().put("user_oids", new JSONArray().put(BOB).put(ANN)).toString())).getString("name");
        // Bob's running phone must both report the channel as registered and subscribe to it with
        // his auth key.
        await(() -> bob.registered.contains(channel) && realtime.isSubscribed(channel, "auth-" + BOB));
        int unread = PendingNotificationsCount.getInstance().get(channel);

        Message hello = new Message(channel, "Hi Bob, Ann here", ANN, BOB, "ev-msg");
        // The message goes straight to the realtime server's publish path with Ann's auth key.
        // URLEncoder writes spaces as "+", which is replaced by %20 because the text sits in a
        // path segment.
        request("GET", "http://" + realtime.origin() + "/publish/pub-stand-in/sub-stand-in/0/" + channel + "/0/"
                + URLEncoder.encode(hello.toString(), "UTF-8").replace("+", "%20") + "?auth=auth-" + ANN, null);
        // Bob had no chat open, so the message only raises the channel's pending count by one.
        await(() -> PendingNotificationsCount.getInstance().get(channel) == unread + 1);
    }

    /** A start made while signed out fails; once the user signs in, the next start listens. */
    @Test
    public void startAfterSigningInListensThoughAStartWhileSignedOutFailed() throws Exception {
        // No token is present, so this start must fail and log that the subscriptions could not be
        // obtained.
        AuthenticationHelper.clearAccessToken();
        newService();
        MessagingServiceConnection connection = new MessagingServiceConnection();
        connection.setListener(new Listener());
        context().bindService(new Intent(context(), MessagingService.class), connection, Context.BIND_AUTO_CREATE);
        await(connection::isConnected);
        connection.startPubnub();
        await(() -> ShadowLog.getLogsForTag("MessagingService").stream()
                .anyMatch(log -> log.msg.contains("could not obtain subscriptions")));

        // The same bound connection is started again after signing in, and this time Bob's
        // targeted channel is subscribed.
        signIn(BOB);
        connection.startPubnub();
        awaitListening(BOB);
    }

    /** The inbox's error path: histories that cannot be fetched still count, so the list appears. */
    @Test
    public void inboxAppearsWhenTheHistoriesCannotBeFetched() throws Exception {
        // Two conversations of Ann's exist before the realtime server is stopped, so both history
        // fetches fail.
        channel(BOB, ANN);
        channel("user-carl", ANN);
        realtime.stop();
        signIn(ANN);
        newService();
        // another screen of Ann's, registered for all channels, sees the failures too
        final Listener screen = new Listener();
        MessagingServiceConnection connection = new MessagingServiceConnection();
        connection.setListener(screen);
        context().bindService(new Intent(context(), MessagingService.class), connection, Context.BIND_AUTO_CREATE);
        await(connection::isConnected);
        // Registered for all channels, this listener sees the failures meant for the inbox as
        // well.
        connection.registerClientAllChannels();
        final EventGuideController guide = Robolectric.buildActivity(EventGuideController.class,
                new Intent(context(), EventGuideController.class).putExtra("nxUrl", "nx://inbox")).setup().get();
        // At least one failure per channel, 2, is awaited before checking that the list shows its
        // empty view.
        await(() -> screen.failures.size() >= 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.failures.get(0) instanceof MessagingService.HistoryMessage);
        assertTrue(list(guide).getEmptyView().isShown());
    }

    @Test
    public void inboxListsEachConversationsLastMessageAlsoOffline() throws Exception {
        final String withBob = channel(BOB, ANN);
        final String withCarl = channel("user-carl", ANN);
        MessagingServiceConnection bobPhone = phone(BOB, new Listener());
        // Bob's second message is the one his inbox row must show.
        bobPhone.sendMessage(withBob, "see you at ten", BOB, ANN, "ev-msg");
        bobPhone.sendMessage(withBob, "room 4 then", BOB, ANN, "ev-msg");
        MessagingServiceConnection carlPhone = phone("user-carl", new Listener());
        carlPhone.sendMessage(withCarl, "hi Ann", "user-carl", ANN, "ev-msg");

        final EventGuideController guide = guide(ANN, "nx://inbox");
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InboxFragment);
        awaitListening(ANN, withBob, withCarl); // the guide started PubNub
        // One row per conversation: the Bob and Carl channels.
        await(() -> list(guide).getAdapter().getCount() == 2);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each row is read as "name: last message" so the set can be compared regardless of
            // order.
            rows.add(rowText(list(guide), i, R.id.inbox_name) + ": " + rowText(list(guide), i, R.id.inbox_message));
        }
        assertTrue(rows.toString(), rows.contains("Bob Baker: room 4 then"));
        assertTrue(rows.toString(), rows.contains("Carl Cole: hi Ann"));

        // a tap opens the chat, which keeps the conversation on the phone
        int bobRow = rows.indexOf("Bob Baker: room 4 then");
        // The chat opens with Bob's two messages; opening it stores the conversation on the phone.
        shadowOf(list(guide)).performItemClick(bobRow);
        await(() -> guide.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SendMessageFragment
                && list(guide).getAdapter() != null && list(guide).getAdapter().getCount() == 2);
        // back in the inbox while offline, it reads the stored channels and histories
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        guide.onBackPressed();
        // Offline, the inbox reads only stored conversations; Bob's chat was the one opened, so a
        // single row is expected.
        await(() -> list(guide).getAdapter().getCount() == 1);
        assertEquals("room 4 then", rowText(list(guide), 0, R.id.inbox_message));
    }

    @Test
    public void chatShowsHistorySendsAndBlockingStopsDelivery() throws Exception {
        final String channel = channel(ANN, BOB);
        final Listener ann = new Listener();
        MessagingServiceConnection annPhone = phone(ANN, ann, channel);
        annPhone.registerClient(channel);
        annPhone.sendMessage(channel, "one", ANN, BOB, "ev-msg");
        annPhone.sendMessage(channel, "two", ANN, BOB, "ev-msg");
        await(() -> ann.received.size() == 2);

        // Bob's inbox opens the chat
        final EventGuideController guide = guide(BOB, "nx://inbox");
        awaitListening(BOB, channel);
        // Bob's inbox lists the one conversation with Ann; the chat opened from it shows her two
        // messages, "one" first.
        await(() -> list(guide).getAdapter().getCount() == 1);
        shadowOf(list(guide)).performItemClick(0);
        await(() -> guide.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SendMessageFragment
                && list(guide).getAdapter() != null && list(guide).getAdapter().getCount() == 2);
        assertEquals("one", rowText(list(guide), 0, R.id.message));

        View screen = guide.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((TextView) screen.findViewById(R.id.message_content)).setText("three");
        screen.findViewById(R.id.send_button).performClick();
        // The sent text appears in Bob's chat as the third row and reaches Ann's phone as her
        // third received message.
        await(() -> list(guide).getAdapter().getCount() == 3 && ann.received.size() == 3);
        assertEquals("three", rowText(list(guide), 2, R.id.message));
        assertEquals("three", ann.received.get(2).getText());

        // Bob blocks Ann from the chat's menu
        View block = blockAction(guide);
        block.performClick();
        // After blocking, the input row is gone and the unavailable view is shown instead.
        await(() -> screen.findViewById(R.id.input).getVisibility() == View.GONE);
        assertFalse("no text box", screen.findViewById(R.id.message_content).isShown());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.messaging_unavailable_view).getVisibility());
        annPhone.sendMessage(channel, "are you there?", ANN, BOB, "ev-msg");
        // No event marks a message that never arrives, so a fixed 1 second wait stands before
        // checking that both counts stay at 3.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list(guide).getAdapter().getCount());
        assertEquals("the hub took Ann's write access: nobody got it", 3, ann.received.size());
    }

    private static View blockAction(EventGuideController guide) {
        // Looks through the options menu's action views for a TextView labelled "Block"; fail
        // throws when none is found, so the null return is never reached.
        android.view.Menu menu = shadowOf(guide).getOptionsMenu();
        assertNotNull("options menu", menu);
        for (int i = 0; i < menu.size(); i++) {
            View action = menu.getItem(i).getActionView();
            if (action instanceof TextView && "Block".contentEquals(((TextView) action).getText())) {
                return action;
            }
        }
        fail("no Block action");
        return null;
    }
}
