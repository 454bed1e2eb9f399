/*
 * Exercises MessagingAPI against a local HubServer whose messaging routes are connected to a local
 * RealtimeServer. setUp points the hub URL and realtime origin preferences at them, creates and
 * selects event "ev-msg" with its api_url on the hub, and signs Ann in. signIn stores the
 * tokenInfo setting, reloads User and rebuilds the HTTP client, so the next API call runs as that
 * user. One test checks a requested channel, the subscription keys and the channels stored for
 * offline reading. The other publishes as Bob through a PubNub client to show that blocking
 * removes his write access and unblocking restores it.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.MessagingRoutes;
import com.pelnenix.stubs.realtime.RealtimeServer;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The messaging API against the hub and realtime stand-ins: the subscriptions with the PubNub keys,
 * channels kept for offline use, and blocking, which takes the other user's write access.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingApiTest {

    private HubServer hub;
    private RealtimeServer realtime;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        realtime = new RealtimeServer(0).start();
        // The hub's messaging routes get the realtime origin before any channel is requested.
        hub.group(MessagingRoutes.class).connectRealtime(realtime.origin());
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl())
                .putString(MessagingCredentials.ORIGIN_PREFERENCE, realtime.origin()).commit();
        EventDatabases.create("ev-msg");
        Event event = EventDatabases.downloadedEvent("ev-msg", "Messaging");
        // api_url sends the event's API calls to the hub under api/v3/events/ev-msg/; the event is
        // saved before it is selected.
        event.put("api_url", hub.url("api/v3/events/ev-msg/"));
        event.save();
        Event.setSelectedEvent(event);
        signIn("token-ann", "user-ann");
    }

    @After
    public void tearDown() {
        hub.stop();
        realtime.stop();
    }

    private static void signIn(String token, String oid) throws Exception {
        // The JSON holds the access token and the user's oid; User is reloaded and the HTTP client
        // reinitialised only after the setting is saved, so both pick up the new user.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", token)
                .put("user", new JSONObject().put("oid", oid)).toString(), "tokenInfo");
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
    }

    @Test
    public void subscriptionsCarryKeysAndChannelsStayForOffline() throws Exception {
        // The other user comes first and the signed-in user second; a new channel holds both users
        // and Bob has not blocked it.
        MessagingChannel channel = new MessagingAPI().requestChannel("user-bob", User.getInstance().getOid());
        assertNotNull(channel);
        assertEquals(2, channel.getUsers().size());
        assertFalse(channel.isBlockedBy("user-bob"));

        MessagingSubscriptions subscriptions = new MessagingAPI().getSubscriptions();
        // The hub derives the auth key as "auth-" plus the user's oid and the targeted channel as
        // "targeted-" plus the oid.
        assertEquals("auth-user-ann", subscriptions.getCredentials().getAuthKey());
        assertNotNull(subscriptions.getCredentials().getPublishKey());
        assertEquals("targeted-user-ann", subscriptions.getTargetedChannel());
        assertTrue(subscriptions.getChannels().containsKey(channel.getName()));

        // A fresh MessagingSubscriptions reads the channels stored by the previous call, so this
        // works without the network; the single stored channel lists Bob first.
        Map<String, MessagingChannel> offline = new MessagingSubscriptions().readChannels();
        assertEquals(1, offline.size());
        assertEquals("user-bob", offline.get(channel.getName()).getUsers().get(0).getOid());

        signIn("token-nobody", "user-nobody");
        // A token the hub does not know makes getSubscriptions return null.
        assertEquals(null, new MessagingAPI().getSubscriptions());
    }

    @Test
    public void blockingTakesTheOtherUsersWriteAccessUntilUnblocked() throws Exception {
        // The channel is created while Ann is signed in; Bob then fetches his own keys.
        String name = new MessagingAPI().requestChannel("user-bob", "user-ann").getName();
        signIn("token-bob", "user-bob");
        MessagingCredentials bobKeys = new MessagingAPI().getSubscriptions().getCredentials();
        // Bob's client uses his publish and subscribe keys, the realtime origin and his auth key,
        // so its publishes reach the local server as Bob.
        Pubnub bob = new Pubnub(bobKeys.getPublishKey(), bobKeys.getSubscribeKey());
        MessagingCredentials.applyOrigin(bob);
        bob.setAuthKey(bobKeys.getAuthKey());
        try {
            // Before any block Bob can publish on the channel.
            assertTrue(publish(bob, name, "before"));

            signIn("token-ann", "user-ann");
            // Ann is signed in again because the block is hers; block returns true once the hub
            // accepts it.
            assertTrue(new MessagingAPI().block(name, "user-bob", true));
            // Asking for the channel with the users reversed must give the same channel, now
            // marked as blocked by Ann.
            assertTrue(new MessagingAPI().requestChannel("user-ann", "user-bob").isBlockedBy("user-ann"));
            assertFalse("a blocked user cannot write", publish(bob, name, "while blocked"));

            assertTrue(new MessagingAPI().block(name, "user-bob", false));
            assertTrue(publish(bob, name, "after"));
            // A channel the hub does not know makes block return false.
            assertFalse("no such channel", new MessagingAPI().block("chat-unknown", "user-bob", true));
        } finally {
            // shutdown runs in finally so Bob's client is stopped even when an assertion fails.
            bob.shutdown();
        }
    }

    /**
     * Publishes one message and waits up to 10 seconds for either callback; it returns true only
     * if the success callback ran, and fails the test if neither came.
     */
    private static boolean publish(Pubnub pubnub, String channel, String text) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicBoolean sent = new AtomicBoolean();
        pubnub.publish(channel, new Message(channel, text, "user-bob", "user-ann", "ev-msg"), new Callback() {
            @Override
            public void successCallback(String channel, Object message) {
                sent.set(true);
                done.countDown();
            }

            @Override
            public void errorCallback(String channel, PubnubError error) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return sent.get();
    }
}
