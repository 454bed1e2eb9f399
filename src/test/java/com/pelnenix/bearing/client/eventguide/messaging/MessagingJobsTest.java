package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.MessagingRoutes;
import com.pelnenix.stubs.realtime.RealtimeServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * MSG-SVC, MSG-CHAT and MSG-INBOX through MessagingService and MessagingServiceConnection (the way
 * the guide, the chat and the inbox use them), against the hub and realtime stand-ins. Two users
 * each have their own service; the test signs in as the one whose service it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {

    private HubServer hub;
    private RealtimeServer realtime;
    private final List<MessagingServiceConnection> connections = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        realtime = new RealtimeServer(0).start();
        hub.group(MessagingRoutes.class).connectRealtime(realtime.origin());
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl())
                .putString(MessagingCredentials.ORIGIN_PREFERENCE, realtime.origin()).commit();
        EventDatabases.create("ev-msg");
        Event event = EventDatabases.downloadedEvent("ev-msg", "Messaging");
        event.put("api_url", hub.url("api/v3/events/ev-msg/"));
        event.save();
        Event.setSelectedEvent(event);
    }

    @After
    public void tearDown() {
        for (MessagingServiceConnection connection : connections) {
            connection.stopPubnub();
        }
        shadowOf(Looper.getMainLooper()).idle();
        hub.stop();
        realtime.stop();
    }

    private static void signIn(String token, String oid) throws Exception {
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", token)
                .put("user", new JSONObject().put("oid", oid)).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    static class Listener implements MessagingServiceConnection.MessagingListener {
        final List<android.os.Message> received = new ArrayList<>();
        final List<android.os.Message> registered = new ArrayList<>();
        final List<android.os.Message> histories = new ArrayList<>();

        @Override
        public void handleReceiveMessage(MessagingServiceConnection conn, android.os.Message message) {
            received.add(android.os.Message.obtain(message));
        }

        @Override
        public void handleRegisterSuccess(MessagingServiceConnection conn, android.os.Message message) {
            registered.add(android.os.Message.obtain(message));
        }

        @Override
        public void handlePubnubNotReady(MessagingServiceConnection conn) {
        }

        @Override
        public void handlePubnubStarted(MessagingServiceConnection conn) {
        }

        @Override
        public void handleFetchHistory(boolean success, MessagingServiceConnection conn, android.os.Message msg) {
            histories.add(android.os.Message.obtain(msg));
        }
    }

    /** Signs in, binds a service of its own and starts PubNub, as the guide does; waits until the user's channels are registered. */
    private MessagingServiceConnection start(String token, String oid, final Listener listener) throws Exception {
        signIn(token, oid);
        MessagingService service = Robolectric.buildService(MessagingService.class).create().get();
        MessagingServiceConnection connection = new MessagingServiceConnection();
        connections.add(connection);
        connection.setListener(listener);
        connection.onServiceConnected(new ComponentName(ApplicationDelegate.getContext(), MessagingService.class), service.onBind(new Intent()));
        connection.startPubnub();
        await(() -> !listener.registered.isEmpty());
        listener.registered.clear();
        return connection;
    }

    private static MessagingService.HistoryMessage history(MessagingServiceConnection connection, Listener listener, String channel, int type) throws Exception {
        listener.histories.clear();
        MessagingService.FilterMessage filter = new MessagingService.FilterMessage();
        filter.channel = channel;
        filter.filterType = type;
        connection.requestHistory(filter);
        await(() -> !listener.histories.isEmpty());
        return (MessagingService.HistoryMessage) listener.histories.get(0).obj;
    }

    @Test
    public void sentMessageReachesTheOtherSubscriberAndCountsAsUnread() throws Exception {
        signIn("token-ann", "user-ann");
        final String channel = new MessagingAPI().requestChannel("user-bob", "user-ann").getName();

        final Listener bob = new Listener();
        MessagingServiceConnection bobConnection = start("token-bob", "user-bob", bob);
        bobConnection.registerClientAllChannels();
        await(() -> realtime.isSubscribed(channel));

        Listener ann = new Listener();
        MessagingServiceConnection annConnection = start("token-ann", "user-ann", ann);
        annConnection.registerClient(channel);
        annConnection.directMessageOpen(channel);
        int unread = PendingNotificationsCount.getInstance().get(channel);
        assertTrue(annConnection.sendMessage(channel, "Hello Bob", "user-ann", "user-bob", "ev-msg"));

        await(() -> !bob.received.isEmpty());
        assertEquals("Hello Bob", ((Message) bob.received.get(0).obj).getText());
        assertEquals(unread + 1, (int) PendingNotificationsCount.getInstance().get(channel));
    }

    @Test
    public void chatShowsHistorySendsAndBlockingStopsDelivery() throws Exception {
        signIn("token-ann", "user-ann");
        final String channel = new MessagingAPI().requestChannel("user-bob", "user-ann").getName();
        Listener ann = new Listener();
        MessagingServiceConnection annConnection = start("token-ann", "user-ann", ann);
        annConnection.sendMessage(channel, "one", "user-ann", "user-bob", "ev-msg");
        annConnection.sendMessage(channel, "two", "user-ann", "user-bob", "ev-msg");

        // Bob opens the chat: register, history, receive (SendMessageFragment's order)
        final Listener bob = new Listener();
        MessagingServiceConnection bobConnection = start("token-bob", "user-bob", bob);
        bobConnection.registerClient(channel);
        await(() -> !bob.registered.isEmpty());
        bobConnection.directMessageOpen(channel);
        final MessagingModel model = new MessagingModel();
        await(() -> {
            model.setHistory(history(bobConnection, bob, channel, 0).history);
            model.loadWithMore(false);
            return model.getCount() == 2;
        });
        assertEquals("two", model.getItem(1).getText());
        assertEquals(Message.Type.RECEIVED, model.getItem(0).getType());
        bobConnection.startReceivingMessages(channel);
        await(() -> realtime.isSubscribed(channel));
        assertTrue(bobConnection.sendMessage(channel, "three", "user-bob", "user-ann", "ev-msg"));
        await(() -> history(bobConnection, bob, channel, 0).history.getMessages().size() == 3);

        // Bob blocks Ann: the server takes her write access and Bob stops receiving
        assertTrue(new MessagingAPI().block(channel, "user-ann", true));
        bobConnection.stopReceivingMessages(channel);
        signIn("token-ann", "user-ann");
        MessagingChannel seenByAnn = new MessagingAPI().requestChannel("user-ann", "user-bob");
        assertTrue("Ann's chat opens as blocked", seenByAnn.isBlockedBy("user-bob"));
        bob.received.clear();
        annConnection.sendMessage(channel, "are you there?", "user-ann", "user-bob", "ev-msg");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bob.received.isEmpty());
        assertEquals(3, history(bobConnection, bob, channel, 0).history.getMessages().size());
    }

    @Test
    public void inboxListsEachConversationsLastMessageAlsoOffline() throws Exception {
        signIn("token-ann", "user-ann");
        final String channel = new MessagingAPI().requestChannel("user-bob", "user-ann").getName();
        final Listener ann = new Listener();
        MessagingServiceConnection annConnection = start("token-ann", "user-ann", ann);
        annConnection.sendMessage(channel, "first", "user-ann", "user-bob", "ev-msg");
        annConnection.sendMessage(channel, "last", "user-ann", "user-bob", "ev-msg");
        final InboxModel inbox = new InboxModel();
        // the inbox's request: the last message of every channel (filter type 2)
        await(() -> {
            ann.histories.clear();
            annConnection.registerClientAllChannels();
            annConnection.fetchLastMessageHistories();
            await(() -> !ann.histories.isEmpty());
            MessagingService.HistoryMessage answer = (MessagingService.HistoryMessage) ann.histories.get(0).obj;
            inbox.clearHistory();
            inbox.addHistory(answer.history);
            inbox.loadWithMore(false);
            return answer.filterType == 2 && inbox.getCount() == 1 && "last".equals(inbox.getItem(0).getText());
        });
        assertEquals("user-bob", inbox.getItem(0).getOtherOid("user-ann"));

        // the chat keeps what it showed; offline the inbox reads the stored channels and histories
        MessageHistory shown = history(annConnection, ann, channel, 0).history;
        shown.write("user-bob");
        InboxModel offline = new InboxModel();
        for (MessagingChannel stored : new MessagingSubscriptions().readChannels().values()) {
            for (MessagingUser user : stored.getUsers()) {
                MessageHistory history = new MessageHistory(stored.getName());
                history.read(user.getOid());
                offline.addHistory(history.getTruncatedHistory());
            }
        }
        offline.loadWithMore(false);
        assertEquals(1, offline.getCount());
        assertEquals("last", offline.getItem(0).getText());
        assertNotNull(offline.getItem(0).getChannel());
    }
}
