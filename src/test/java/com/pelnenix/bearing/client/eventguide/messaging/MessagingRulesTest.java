/*
 * Exercises the messaging layer under Robolectric against one event database, "ev-msg", which is
 * selected before each test with Ann as the current user. The chat helper builds message payloads
 * for the tests. These check how Message, TargetedMessage and MessageHistory parse them, how the
 * filter factory maps type codes, and how histories written to the local store are read back into
 * InboxModel and MessagingModel. The last test points a Pubnub client at a local RealtimeServer
 * stub through the origin preference, then publishes a message and fetches it back.
 */
package com.pelnenix.bearing.client.eventguide.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.controller.InboxAdapter;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingUser;
import com.pelnenix.bearing.client.eventguide.messaging.filter.LastMessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilter;
import com.pelnenix.bearing.client.eventguide.messaging.filter.MessageHistoryFilterFactory;
import com.pelnenix.bearing.client.eventguide.messaging.filter.PendingMessagesHistoryFilter;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;
import com.pelnenix.stubs.realtime.RealtimeServer;
import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the messaging jobs rest on: parsing of chat, control and history messages, the history
 * filters, the local store of histories and the conversation models, and the realtime client
 * following the origin setting.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingRulesTest {

    /**
     * ANN is the oid the setup signs in, and BOB is the other party, so whether a message counts
     * as SENT or RECEIVED follows from whether its sender is ANN.
     */
    private static final String ANN = "user-ann";
    private static final String BOB = "user-bob";

    /**
     * The order matters: the database is created and marked downloaded before it is selected, and
     * the token info is saved before reload, so the reloaded user carries ANN's oid.
     */
    @Before
    public void signIn() throws Exception {
        EventDatabases.create("ev-msg");
        EventDatabases.downloadedEvent("ev-msg", "Messaging");
        Event.setSelectedEvent("ev-msg");
        AppSetting.saveSettingValueForName(new JSONObject().put("user", new JSONObject().put("oid", ANN)).toString(), "tokenInfo");
        User.getInstance().reload();
    }

    /**
     * Builds the chat payload that Message parses; the send_date values passed in the tests are
     * small numbers that serve only to order messages.
     */
    private static JSONObject chat(String text, String sender, String receiver, long sendDate) throws JSONException {
        return new JSONObject().put("text", text).put("sender_oid", sender).put("receiver_oid", receiver)
                .put("event_oid", "ev-msg").put("send_date", sendDate);
    }

    @Test
    public void chatControlAndHistoryMessagesParse() throws Exception {
        Message fromBob = new Message("ch-1", chat("Hi Ann", BOB, ANN, 1000L));
        assertEquals("ch-1", fromBob.getChannel());
        assertEquals("Hi Ann", fromBob.getText());
        assertEquals(1000L, fromBob.getSendDate());
        // getOtherOid returns the party that is not the given one: given ANN it yields the sender
        // BOB, and given BOB it yields the receiver ANN.
        assertEquals(BOB, fromBob.getOtherOid(ANN));
        assertEquals(ANN, fromBob.getOtherOid(BOB));
        // RECEIVED because the sender BOB is not the signed-in ANN; the next message, whose sender
        // is ANN, is SENT.
        assertEquals(Message.Type.RECEIVED, fromBob.getType());
        Message mine = new Message("ch-1", "Hi Bob", ANN, BOB, "ev-msg");
        assertEquals(Message.Type.SENT, mine.getType());
        assertEquals("ch-1", new JSONObject(mine.toString()).getString("channel"));
        // A payload without a text field must end in a JSONException rather than in null or empty
        // text.
        try {
            new Message("ch-1", new JSONObject().put("sender_oid", BOB)).getText();
            fail("a message without text");
        } catch (JSONException expected) {
        }

        TargetedMessage announcement = new TargetedMessage(new JSONObject().put("type", "new_channel")
                .put("metadata", new JSONObject().put("sender_oid", BOB).put("receiver_oid", ANN)));
        assertEquals(TargetedMessage.TargetedMessageType.NEW_CHANNEL, announcement.getMessageType());
        TargetedMessage.NewChannelMetadata metadata = (TargetedMessage.NewChannelMetadata) announcement.getMetadata();
        assertEquals(BOB, metadata.getSenderOid());
        assertEquals(ANN, metadata.getReceiverOid());
        // An unknown type string gives a null message type instead of an exception.
        assertNull(new TargetedMessage(new JSONObject().put("type", "presence")).getMessageType());
        // NEW_CHANNEL metadata that lacks receiver_oid fails with a JSONException when it is read.
        try {
            ((TargetedMessage.NewChannelMetadata) new TargetedMessage(new JSONObject().put("type", "new_channel")
                    .put("metadata", new JSONObject())).getMetadata()).getReceiverOid();
            fail("metadata without a receiver");
        } catch (JSONException expected) {
        }

        // The history wire shape is an array of [messages, start timetoken, end timetoken].
        // 17000000000000001 is above 2^53, so the exact asserts below show the timetokens are kept
        // as longs and not rounded through doubles.
        MessageHistory history = new MessageHistory("ch-1", "[[" + chat("one", BOB, ANN, 1L) + "," + chat("two", ANN, BOB, 2L)
                + "," + chat("three", BOB, ANN, 3L) + "],17000000000000001,17000000000000003]");
        assertTrue(history.isValid());
        assertEquals(3, history.getMessages().size());
        assertEquals(17000000000000001L, history.getStart());
        assertEquals(17000000000000003L, history.getEnd());
        // Two of the three messages, "one" and "three", go from BOB to ANN, so Ann's received
        // count is 2.
        assertEquals(Integer.valueOf(2), history.getReceivedMessagesCount(ANN));
        // The truncated history keeps just one message, the last one, "three".
        assertEquals("three", history.getTruncatedHistory().getMessages().get(0).getText());
        assertEquals(1, history.getTruncatedHistory().getMessages().size());
        // A JSON object in place of the array makes the history invalid, and its received count is
        // then null, not zero.
        MessageHistory invalid = new MessageHistory("ch-1", "{\"error\":true}");
        assertFalse(invalid.isValid());
        assertNull(invalid.getReceivedMessagesCount(ANN));
        assertTrue(MessageHistory.emptyHistory("ch-1").isValid());
        assertTrue(MessageHistory.emptyHistory("ch-1").getMessages().isEmpty());
    }

    @Test
    public void historyFiltersByTypeAndPendingSinceTheStoredHistory() throws Exception {
        MessagingChannel channel = new MessagingChannel("ch-2", "ev-msg", Arrays.asList(new MessagingUser(ANN), new MessagingUser(BOB)));

        // The type codes are 0 for full, 1 for pending and 2 for last, and typeForFilter maps each
        // filter back to its code, as the loop checks.
        MessageHistoryFilter full = MessageHistoryFilterFactory.filterFromType(channel, 0);
        assertTrue(full instanceof MessageHistoryFilter.FullMessageHistoryFilter);
        assertEquals("ch-2", full.getChannel());
        MessageHistoryFilter last = MessageHistoryFilterFactory.filterFromType(channel, 2);
        assertTrue(last instanceof LastMessageHistoryFilter);
        assertEquals(1, last.getCount());
        MessageHistoryFilter pending = MessageHistoryFilterFactory.filterFromType(channel, 1);
        assertTrue(pending instanceof PendingMessagesHistoryFilter);
        // The start is -1 while no history is stored for the channel.
        assertEquals("nothing read yet: the whole history is pending", -1, pending.getStart());
        for (int type = 0; type <= 2; type++) {
            assertEquals(type, MessageHistoryFilterFactory.typeForFilter(MessageHistoryFilterFactory.filterFromType(channel, type)));
        }
        // A null channel or an unknown code such as 7 gives null, not an exception.
        assertNull(MessageHistoryFilterFactory.filterFromType(null, 0));
        assertNull(MessageHistoryFilterFactory.filterFromType(channel, 7));

        // the chat stores what the user saw; pending messages are those after it
        new MessageHistory("ch-2", "[[" + chat("seen", BOB, ANN, 5L) + "],17000000000000005,17000000000000005]").write(BOB);
        // After the history is written under BOB, the pending filter starts at that stored
        // history's timetoken, 17000000000000005.
        assertEquals(17000000000000005L, MessageHistoryFilterFactory.filterFromType(channel, 1).getStart());
    }

    @Test
    public void storedHistoriesAndConversationModels() throws Exception {
        // Stores two histories, each written under the other party's oid: ch-3 with Bob (send
        // dates 10 and 20) and ch-4 with Carl (30).
        new MessageHistory("ch-3", "[[" + chat("old", BOB, ANN, 10L) + "," + chat("latest from Bob", BOB, ANN, 20L) + "],1,2]").write(BOB);
        new MessageHistory("ch-4", "[[" + chat("from Carl", "user-carl", ANN, 30L) + "],3,3]").write("user-carl");

        InboxModel inbox = new InboxModel();
        // ch-3 is read a second time under ANN, and the inbox still ends with one row per channel,
        // as the count below checks.
        for (String[] stored : new String[][] { { "ch-3", BOB }, { "ch-3", ANN }, { "ch-4", "user-carl" } }) {
            MessageHistory history = new MessageHistory(stored[0]);
            history.read(stored[1]);
            inbox.addHistory(history.getTruncatedHistory());
        }
        inbox.loadWithMore(false);
        assertEquals("one row per conversation", 2, inbox.getCount());
        // Carl's message, sent at 30, is at position 0, ahead of Bob's latest, sent at 20.
        assertEquals("from Carl", inbox.getItem(0).getText());
        assertEquals("latest from Bob", inbox.getItem(1).getText());
        // The saved attendee gives the adapter a display name for Bob's oid, which row 1 shows as
        // "Bob Baker".
        Attendee bob = new Attendee();
        bob.setOid(BOB);
        bob.setFirstName("Bob");
        bob.setLastName("Baker");
        bob.save();
        InboxAdapter adapter = new InboxAdapter(ApplicationDelegate.getContext());
        adapter.setModel(inbox);
        View row = adapter.getView(1, null, new FrameLayout(ApplicationDelegate.getContext()));
        assertEquals("Bob Baker", ((TextView) row.findViewById(R.id.inbox_name)).getText().toString());
        assertEquals("latest from Bob", ((TextView) row.findViewById(R.id.inbox_message)).getText().toString());
        inbox.clearHistory();
        assertTrue(inbox.isEmpty());

        MessagingModel chat = new MessagingModel();
        MessageHistory history = new MessageHistory("ch-3");
        history.read(BOB);
        chat.setHistory(history);
        // The chat model loads both stored ch-3 messages, so its count is 2.
        chat.loadWithMore(false);
        assertEquals(2, chat.getCount());
        Message reply = new Message("ch-3", "Hello Bob", ANN, BOB, "ev-msg");
        // add returns true for a new message, but the copy parsed back from that message's own
        // JSON returns false, so the count stays at 3.
        assertTrue(chat.add(reply));
        assertFalse("the echo of a sent message is no new message", chat.add(new Message("ch-3", new JSONObject(reply.toString()))));
        assertEquals(3, chat.getCount());
        assertEquals(Message.Type.SENT, chat.getItem(2).getType());
    }

    @Test
    public void realtimeClientFollowsTheOriginSetting() throws Exception {
        RealtimeServer realtime = new RealtimeServer(0).start();
        // applyOrigin reads this preference, so the client talks to the local stub and not to the
        // public service.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(MessagingCredentials.ORIGIN_PREFERENCE, realtime.origin()).commit();
        Pubnub pubnub = new Pubnub("pub-test", "sub-test");
        MessagingCredentials.applyOrigin(pubnub);
        try {
            // The callbacks may run on other threads, so a latch and an AtomicReference hand their
            // results to the test thread, which waits at most ten seconds on each.
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicReference<Object> answer = new AtomicReference<>();
            pubnub.publish("ch-5", new Message("ch-5", "over loopback", ANN, BOB, "ev-msg"), new Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    done.countDown();
                }
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
            final CountDownLatch fetched = new CountDownLatch(1);
            // Fetches as many messages as LastMessageHistoryFilter asks for, which is one, as
            // checked in the filter test.
            pubnub.history("ch-5", new LastMessageHistoryFilter("ch-5").getCount(), false, new Callback() {
                @Override
                public void successCallback(String channel, Object message) {
                    answer.set(message);
                    fetched.countDown();
                }
            });
            assertTrue(fetched.await(10, TimeUnit.SECONDS));
            // The raw reply goes through the same MessageHistory parsing as a stored history.
            MessageHistory history = new MessageHistory("ch-5", answer.get().toString());
            assertEquals("over loopback", history.getMessages().get(0).getText());
        } finally {
            // The client and the stub are shut down even when an assert fails, so later tests do
            // not inherit them.
            pubnub.shutdown();
            realtime.stop();
        }
    }
}
