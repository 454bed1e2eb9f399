package com.pelnenix.bearing.client.eventguide.myschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.InvitationsFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleListFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.NestedMyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleTabsController;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderDialogFragment;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderManager;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubSampleData;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.SyncRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * The My Schedule jobs from the guide of ev-summit (hub stand-in), signed in as Ann:
 * the drawer's My schedule, its days and views, appointments, invitations and reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class MyScheduleJobsTest {

    private static final String EVENT = "ev-summit";
    private HubServer hub;
    private SyncRoutes hubSync;
    private EventGuideController guide;
    private ActivityController<EventGuideController> guideController;

    @Before
    public void setUp() throws Exception {
        // a sync an earlier test class left running would drop this test's sync requests
        OpenedEvent.finishSync();
        hub = new HubServer(0).start();
        hubSync = hub.group(SyncRoutes.class);
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
        // the app's statics outlive a test: forget the previous test's event and its database
        Event.setSelectedEvent((Event) null);
        StorageManager.getInstance().closeEventDatabase(EVENT);
    }

    @After
    public void tearDown() {
        OpenedEvent.close();
        hub.stop();
    }

    /** Signed in as Ann, opens the downloaded event's guide and waits for the sync to bring her schedule (sessions and appointment). */
    private void openGuide() throws Exception {
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", HubSampleData.ANN_TOKEN)
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // the database is the hub's of now: the sync asks for its changes, not for a new database
        Event.setSelectedEvent(OpenedEvent.download(EVENT));
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date());
        guideController = OpenedEvent.openGuide(EVENT);
        guide = guideController.get();
        syncUntil(() -> SyncObject.findFirstByOid(ScheduleItemInvitee.class, EVENT + "-inv2") != null
                && SyncObject.findByCriteria(ScheduleItem.class, "start_datetime IS NOT NULL").size() == 3);
    }

    /** Asks for a sync cycle (dropped while one runs) every half second until the condition holds (about 60 s: a cycle of an earlier test may still be retrying). */
    private static void syncUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 120 && !condition.call(); i++) {
            SynchronizationClient.getInstance().startSync(0);
            for (int j = 0; j < 25 && !condition.call(); j++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        }
        assertTrue("synced", condition.call());
    }

    /** My schedule from the drawer, on the event's last day (Ann's two sessions and the appointment). */
    private MyScheduleTabsController lastDay() throws Exception {
        MyScheduleTabsController shown = (MyScheduleTabsController) drawer("My items", "My schedule");
        ((ViewPager) shown.getView().findViewById(R.id.pager)).setCurrentItem(2);
        OpenedEvent.await(() -> day(shown) != null && day(shown).getView() != null);
        return shown;
    }

    /** The page of the event's last day. */
    private MyScheduleListFragment day(MyScheduleTabsController schedule) throws Exception {
        String last = hub.data().event(EVENT).getString("end_date");
        MyScheduleListFragment day = null;
        for (Fragment page : schedule.getChildFragmentManager().getFragments()) {
            if (page instanceof MyScheduleListFragment && page.isAdded() && last.equals(page.getArguments().getString("date"))) {
                day = (MyScheduleListFragment) page;
            }
        }
        return day;
    }

    /** Taps the drawer's row of that title (opening its group first) and returns the screen it opens. */
    private Fragment drawer(String group, String title) throws Exception {
        ExpandableListView drawer = (ExpandableListView) guide.findViewById(R.id.expandable_list);
        Fragment home = centre();
        tapRow(drawer, R.id.list_header_title, group);
        tapRow(drawer, R.id.list_item_title, title);
        OpenedEvent.await(() -> centre() != home);
        return centre();
    }

    private Fragment centre() {
        return guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    private static void tapRow(ExpandableListView drawer, int textId, String title) throws Exception {
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView text = (TextView) row.findViewById(textId);
            if (text != null && title.contentEquals(text.getText())) {
                drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
                OpenedEvent.await(() -> true);
                return;
            }
        }
        throw new AssertionError("no drawer row " + title);
    }

    /** The drawer's My schedule shows the event's days by title, with worded view buttons. */
    @Test
    public void drawerOpensMyScheduleByDays() throws Exception {
        openGuide();
        Fragment shown = drawer("My items", "My schedule");
        assertTrue(String.valueOf(shown), shown instanceof MyScheduleTabsController);
        ViewPager pager = (ViewPager) shown.getView().findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(shown.getView().findViewById(R.id.cc_my_schedule_day_titles) instanceof PagerTabStrip);
        System.out.println("my schedule days: " + pager.getAdapter().getPageTitle(0) + " ...");
        assertEquals("Hourly", ((TextView) shown.getView().findViewById(R.id.cc_my_schedule_hourly_view)).getText().toString());
        assertEquals("Cards", ((TextView) shown.getView().findViewById(R.id.cc_my_schedule_item_view)).getText().toString());
    }

    /** The hourly list has an hour header (with its "now" marker) over each hour's row of entries. */
    @Test
    public void hourlyListShowsHourHeadersOverTheEntries() throws Exception {
        openGuide();
        ListView list = day(lastDay()).getListView();
        OpenedEvent.await(() -> names(list, 2 * 9 + 1).contains("Panel: What Comes Next"));
        View header = list.getAdapter().getView(2 * 9, null, list);
        assertTrue(String.valueOf(header), header instanceof ScheduleItemHeaderLayout);
        assertEquals("9 AM", ((TextView) header.findViewById(R.id.list_header_title)).getText().toString());
        assertNotNull(header.findViewById(R.id.cc_my_schedule_card_current_time_indicator));
        assertEquals("[Closing Session]", names(list, 2 * 11 + 1).toString());
        assertEquals("[Partner meeting]", names(list, 2 * 14 + 1).toString());
    }

    /** The entry names of an hour's row of the hourly list. */
    private static List<String> names(ListView list, int position) {
        ViewGroup entries = (ViewGroup) list.getAdapter().getView(position, null, list).findViewById(R.id.my_schedule_hour_entries);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getChildCount(); i++) {
            names.add(((TextView) entries.getChildAt(i).findViewById(R.id.my_schedule_entry_name)).getText().toString());
        }
        return names;
    }

    /** Turns the event feature of appointments on at the hub (before the download). */
    private void appointmentsOn() throws Exception {
        JSONObject event = hub.data().event(EVENT);
        hub.data().putEvent(event.put("features", event.getJSONArray("features").put("attendee_appointments")));
    }

    /** My schedule with appointments on: its Schedule and Invitations tabs. */
    private Fragment tabs() throws Exception {
        appointmentsOn();
        openGuide();
        Fragment shown = drawer("My items", "My schedule");
        assertTrue(String.valueOf(shown), shown instanceof NestedMyScheduleTabsController);
        return shown;
    }

    /** With appointments on, My schedule has the Schedule and Invitations tabs and a badge for Ann's pending invitation. */
    @Test
    public void appointmentsShowScheduleAndInvitationsTabsWithTheBadge() throws Exception {
        Fragment shown = tabs();
        FragmentTabHost host = (FragmentTabHost) shown.getView().findViewById(android.R.id.tabhost);
        // the host's TabHost keeps the tabs it was given (no indicator views)
        assertNotNull(shadowOf(host).getSpecByTag("Schedule"));
        assertNotNull(shadowOf(host).getSpecByTag("Invitations"));
        OpenedEvent.await(() -> shown.getChildFragmentManager().findFragmentByTag("Schedule") instanceof MyScheduleTabsController);
        TextView badge = (TextView) shown.getView().findViewById(R.id.notifications_badge_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    /**
     * Ann accepts Bob's appointment from the Invitations tab: the invitation leaves the
     * pending list, the badge goes, and the hub holds her answer.
     */
    @Test
    public void acceptingAnInvitationReachesTheHub() throws Exception {
        Fragment shown = tabs();
        ListView invitations = acceptInvitation(shown, 1, "Partner meeting");

        OpenedEvent.await(() -> "accepted".equals(hubInvitee("user-ann").optString("state")));
        assertEquals(ScheduleItemInvitee.State.ACCEPTED, SyncObject.findFirstByOid(ScheduleItemInvitee.class, EVENT + "-inv1").getState());
        OpenedEvent.await(() -> invitations.getCount() == 0);
        assertEquals(View.GONE, shown.getView().findViewById(R.id.notifications_badge_count).getVisibility());
    }

    /** The Invitations tab once it lists that many: the invitation of that title accepted from its status button; returns the list. */
    private ListView acceptInvitation(Fragment shown, int count, String title) throws Exception {
        ((FragmentTabHost) shown.getView().findViewById(android.R.id.tabhost)).setCurrentTab(1);
        OpenedEvent.await(() -> shown.getChildFragmentManager().findFragmentByTag("Invitations") instanceof InvitationsFragment
                && ((InvitationsFragment) shown.getChildFragmentManager().findFragmentByTag("Invitations")).getListView().getCount() == count);
        ListView invitations = ((InvitationsFragment) shown.getChildFragmentManager().findFragmentByTag("Invitations")).getListView();
        View row = null;
        View shownRow = null;
        for (int i = 0; row == null && i < count; i++) {
            // as a scrolled list draws its rows: each in the view of the row before
            shownRow = invitations.getAdapter().getView(i, shownRow, invitations);
            row = title.equals(((TextView) shownRow.findViewById(R.id.list_item_title)).getText().toString()) ? shownRow : null;
        }
        assertNotNull(title, row);

        row.findViewById(R.id.list_item_status).performClick();
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag("StatusChooserDialog") != null);
        StatusChooser chooser = (StatusChooser) guide.getSupportFragmentManager().findFragmentByTag("StatusChooserDialog");
        ListView states = (ListView) chooser.getDialog().findViewById(android.R.id.list);
        states.performItemClick(states.getAdapter().getView(0, null, states), 0, 0);
        return invitations;
    }

    /** Bob's phone sends his appointment "Design review" on the event's last day; returns its hub oid. */
    private String bobSendsDesignReview() throws Exception {
        String day = hub.data().event(EVENT).getString("end_date");
        return bobSends("schedule_items", new JSONObject().put("name", "Design review").put("organizer", "user-bob")
                .put("start_datetime", day + " 16:00:00").put("end_datetime", day + " 17:00:00")).getString("oid");
    }

    /**
     * Invitations and answers across phones: the appointment Bob's phone sends with Ann and Carla invited
     * reaches Ann's next sync as a pending invitation; she accepts, and Bob's copy on the hub (what
     * his next sync brings) shows her answer.
     */
    @Test
    public void appointmentReachesItsInviteesAndAnAnswerItsOrganizer() throws Exception {
        Fragment shown = tabs();
        String oid = bobSendsDesignReview();
        for (String ident : new String[]{"user-ann", "ident-" + EVENT + "-att3"}) {
            bobSends("schedule_item_invitees", new JSONObject().put("schedule_item_oid", oid).put("ident", ident).put("state", "pending"));
        }
        syncUntil(() -> ScheduleItemInvitee.findFirstByIdentAndScheduleItem("ident-" + EVENT + "-att3", oid) != null);
        acceptInvitation(shown, 2, "Design review");
        OpenedEvent.await(() -> hubSync.invitees(EVENT, "user-bob").stream()
                .anyMatch(i -> oid.equals(i.optString("schedule_item_oid")) && "user-ann".equals(i.optString("ident")) && "accepted".equals(i.optString("state"))));
    }

    /**
     * Bob's newer "Design review" heads the Invitations list; Ann accepts "Partner meeting" from the
     * row drawn next (in the first row's view, as a scrolled list reuses it), and Bob's copy on the
     * hub shows her answer to that appointment.
     */
    @Test
    public void invitationAcceptedFromAReusedRowAnswersThatRow() throws Exception {
        Fragment shown = tabs();
        String oid = bobSendsDesignReview();
        // sent a minute after Ann's invitation to "Partner meeting" (the hub's stamps are in seconds)
        bobSends("schedule_item_invitees", new JSONObject().put("schedule_item_oid", oid).put("ident", "user-ann").put("state", "pending")
                .put("created_at", Instant.now().plusSeconds(60).truncatedTo(ChronoUnit.SECONDS).toString()));
        syncUntil(() -> ScheduleItemInvitee.findFirstByIdentAndScheduleItem("user-ann", oid) != null);
        acceptInvitation(shown, 2, "Partner meeting");
        Callable<JSONObject> answer = () -> hubSync.invitees(EVENT, "user-bob").stream()
                .filter(i -> "user-ann".equals(i.optString("ident")) && "accepted".equals(i.optString("state"))).findFirst().orElse(null);
        OpenedEvent.await(() -> answer.call() != null);
        assertEquals(EVENT + "-sch1", answer.call().getString("schedule_item_oid"));
    }

    /** What Bob's phone up-syncs: a new row of that kind in his schedule; returns the hub's row (with its oid). */
    private JSONObject bobSends(String plural, JSONObject row) throws Exception {
        String singular = plural.substring(0, plural.length() - 1);
        Object reply = CompassHttpClient.getInstance().synchronousPost(hub.url("api/v3/events/" + EVENT + "/" + plural + "?access_token=token-bob"),
                new JSONObject().put(singular, row)).getResult().getObject();
        return ((JSONObject) reply).getJSONObject(singular);
    }

    /** The hub's copy (Ann's aggregate) of the appointment's invitee of that ident. */
    private JSONObject hubInvitee(String ident) throws Exception {
        for (JSONObject invitee : hubSync.invitees(EVENT, "user-ann")) {
            if (ident.equals(invitee.optString("ident"))) {
                return invitee;
            }
        }
        return new JSONObject();
    }

    /**
     * Ann accepts Bob's appointment from its status button (the detail's): those watching the
     * button's URI hear of the change once the new status is saved, and read it.
     */
    @Test
    public void statusButtonTellsOfTheChangeOnceItIsSaved() throws Exception {
        openGuide();
        ScheduleItem meeting = SyncObject.findFirstByOid(ScheduleItem.class, EVENT + "-sch1");
        LinearLayout button = (LinearLayout) LayoutInflater.from(guide).inflate(R.layout.view_detail_schedule_item, null)
                .findViewById(R.id.cc_event_guide_detail_appointment_status);
        StatusButtonInitTask task = new StatusButtonInitTask(meeting, button, guide);
        Uri invitations = EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "invitations").build();
        task.setNotifyUri(invitations);
        ScheduleItemInvitee.State[] read = new ScheduleItemInvitee.State[1];
        guide.getContentResolver().registerContentObserver(invitations, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                read[0] = SyncObject.findFirstByOid(ScheduleItemInvitee.class, EVENT + "-inv1").getState();
            }
        });
        task.execute();
        OpenedEvent.await(button::hasOnClickListeners);
        button.performClick();
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag("StatusChooserDialog") != null);
        ListView states = (ListView) ((StatusChooser) guide.getSupportFragmentManager().findFragmentByTag("StatusChooserDialog"))
                .getDialog().findViewById(android.R.id.list);
        // the save waits in the task queue until the pick is made
        CountDownLatch picked = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                picked.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            states.performItemClick(states.getAdapter().getView(0, null, states), 0, 0);
        } finally {
            picked.countDown();
        }
        OpenedEvent.await(() -> read[0] != null);
        assertEquals(ScheduleItemInvitee.State.ACCEPTED, read[0]);
    }

    /** A reminder dialog the system recreates (its screen turned) has no entry any more: it closes instead of crashing. */
    @Test
    public void reminderDialogRecreatedWithoutItsEntryCloses() throws Exception {
        openGuide();
        ScheduleItem panel = SyncObject.findFirstByOid(ScheduleItem.class, EVENT + "-sch2");
        // on a plain screen: the guide itself is not recreated here
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ReminderDialogFragment reminderDialog = new ReminderDialogFragment();
        reminderDialog.setRemindable(panel);
        reminderDialog.show(host.get().getSupportFragmentManager(), "REMINDER_DIALOG_TAG");
        OpenedEvent.await(() -> reminderDialog.getDialog() != null && reminderDialog.getDialog().isShowing());

        host.recreate();
        OpenedEvent.await(() -> true);
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("REMINDER_DIALOG_TAG"));
    }

    /** The reminder of Ann's "Panel" entry fires; tapping its notification opens the session in the guide. */
    @Test
    public void reminderNotificationOpensTheSession() throws Exception {
        openGuide();
        Context context = ApplicationDelegate.getContext();
        ScheduleItem panel = SyncObject.findFirstByOid(ScheduleItem.class, EVENT + "-sch2");
        assertTrue(new ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(2, panel, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        new ReminderManager().onReceive(context, shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Panel: What Comes Next", shadowOf(shown).getContentTitle().toString());

        shadowOf((Application) context).clearNextStartedActivities();
        new ReminderManager().onReceive(context, shadowOf(shown.contentIntent).getSavedIntent());
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        EventGuideController detail = Robolectric.buildActivity(EventGuideController.class, opened).setup().get();
        OpenedEvent.await(() -> detail.getSupportFragmentManager().findFragmentByTag("centerFragment") instanceof DetailFragment);
        Fragment page = detail.getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertEquals(EVENT + "-act3", page.getArguments().getString("oid"));
        OpenedEvent.await(() -> page.getView().findViewById(R.id.cc_event_guide_detail_not_found).getVisibility() == View.GONE);
        detail.finish();
    }

    /** A sync that moves Ann's "Panel" an hour later moves its reminder and re-arms the alarm. */
    @Test
    public void aSyncMovingASessionMovesItsReminderAlarm() throws Exception {
        openGuide();
        Context context = ApplicationDelegate.getContext();
        ScheduleItem panel = SyncObject.findFirstByOid(ScheduleItem.class, EVENT + "-sch2");
        new ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(2, panel, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        long moved = panel.getStartDatetime().getTime() + 3600000L;
        String day = hub.data().event(EVENT).getString("end_date");
        hubSync.changeRow(EVENT, "activities", new JSONObject().put("oid", EVENT + "-act3").put("name", "Panel: What Comes Next")
                .put("start_datetime", day + " 10:00:00").put("end_datetime", day + " 11:00:00").put("location_oid", EVENT + "-loc3"));

        syncUntil(() -> Reminder.reminderForRemindable(panel).getFireDate().getTime() == moved - 15 * 60000L);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        OpenedEvent.await(() -> shadowOf(alarms).getScheduledAlarms().size() == 1
                && shadowOf(alarms).getScheduledAlarms().get(0).triggerAtTime == moved - 15 * 60000L);
    }

    /** After the phone restarts with no event open, the reminder of Ann's "Panel" is armed again; removing it then cancels that alarm. */
    @Test
    public void restartRearmsAReminderWhoseRemovalCancelsIt() throws Exception {
        openGuide();
        Context context = ApplicationDelegate.getContext();
        ScheduleItem panel = SyncObject.findFirstByOid(ScheduleItem.class, EVENT + "-sch2");
        new ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(2, panel, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // the app closes and the phone restarts: no event is open and the alarms are gone
        OpenedEvent.close();
        Event.setSelectedEvent((Event) null);
        ShadowAlarmManager.ScheduledAlarm set = shadowOf(alarms).peekNextScheduledAlarm();
        alarms.cancel(set.operation);

        new ReminderManager().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(set.triggerAtTime, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        Event.setSelectedEvent(EVENT);
        new ReminderManager(context).dialogSelectedOptionAtIndexWithRemindable(0, panel, TrackedParameterContext.ACTION_CONTEXT_SCHEDULE_VIEW);
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    /** A session Ann has checked in to but not scheduled offers "Checked in". */
    @Test
    public void checkedInSessionOutsideTheScheduleIsCheckedIn() {
        assertEquals(AvailableAction.CHECKED_IN, new MyScheduleHandler().getAvailableActionWithSchedulingAndCheckinEnabled(true, false, true, true, false));
    }

    /**
     * Signed out, adding a session with a subsession asks to sign in and schedules
     * neither; rating it asks to sign in and saves no rating.
     */
    @Test
    public void signedOutScheduleAndRatingAskToSignInAndSaveNothing() throws Exception {
        AuthenticationHelper.clearAccessToken();
        User.getInstance().reload();
        Event.setSelectedEvent(OpenedEvent.download(EVENT));
        // as in openGuide: no big sync replaces the database (and the rows inserted below) under the detail screen
        DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", new Date());
        guide = OpenedEvent.openGuide(EVENT).get();
        String day = hub.data().event(EVENT).getString("end_date");
        insert("activities", "oid", "s-talk", "name", "Lightning talks", "start_datetime", day + " 16:00:00", "end_datetime", day + " 17:00:00");
        insert("activities", "oid", "s-talk-1", "name", "First talk", "parent_activity_oid", "s-talk",
                "start_datetime", day + " 16:00:00", "end_datetime", day + " 16:10:00");
        Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=s-talk", guide);
        OpenedEvent.await(() -> centre() instanceof DetailFragment && centre().getView() != null
                && centre().getView().findViewById(R.id.cc_event_compass_add_to_schedule_button).hasOnClickListeners());
        View page = centre().getView();

        page.findViewById(R.id.cc_event_compass_add_to_schedule_button).performClick();
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag("alertDialog") != null);
        RatingBar rating = (RatingBar) page.findViewById(R.id.cc_event_guide_rating);
        rating.getOnRatingBarChangeListener().onRatingChanged(rating, 4, true);
        OpenedEvent.await(() -> true);
        assertEquals(0, SyncObject.findByCriteria(ScheduleItem.class, "entity_record_oid LIKE 's-talk%'").size());
        assertFalse(new RatingManager("activities", "s-talk").hasRating());
    }

    private static void insert(String table, String... pairs) throws Exception {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, table, null, values);
    }

    /**
     * Ann adds an appointment from My schedule's menu (an empty name is refused) with a
     * reminder: the hub holds it and the reminder takes the hub's oid; her appointment's detail
     * offers Edit, whose screen deletes it (at the hub too).
     */
    @Test
    public void addedAppointmentRemindsUnderTheHubsOidAndIsEditedFromItsDetail() throws Exception {
        openGuide();
        lastDay().onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        MyScheduleAddController add = addScreen(shadowOf(guide).getNextStartedActivity());
        View form = add.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).getRootView();
        form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        assertEquals("Enter a name for the event.", ShadowToast.getTextOfLatestToast());

        ((TextView) form.findViewById(R.id.dialog_my_schedule_event_name)).setText("Coffee with Duarte");
        ((Spinner) form.findViewById(R.id.my_schedule_event_reminder_time)).setSelection(1);
        form.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        OpenedEvent.await(() -> hubSync.scheduleItems(EVENT, "user-ann").size() == 4 && Reminder.allObjectsOfClass(Reminder.class).size() == 1);
        String hubOid = hubSync.scheduleItems(EVENT, "user-ann").get(3).getString("oid");
        assertEquals("Coffee with Duarte", hubSync.scheduleItems(EVENT, "user-ann").get(3).getString("activity_name"));
        assertEquals(hubOid, Reminder.allObjectsOfClass(Reminder.class).get(0).getEntityRecordOid());

        Navigator.getInstance().openUrl("nx://detail?tableName=schedule_items&oid=" + hubOid, guide);
        OpenedEvent.await(() -> centre() instanceof DetailFragment);
        RoboMenu menu = new RoboMenu(guide);
        centre().onCreateOptionsMenu(menu, guide.getMenuInflater());
        assertNotNull(menu.findItem(R.id.action_edit_schedule_item));
        centre().onOptionsItemSelected(menu.findItem(R.id.action_edit_schedule_item));
        MyScheduleAddController edit = addScreen(shadowOf(guide).getNextStartedActivity());
        assertEquals("Coffee with Duarte", ((TextView) edit.findViewById(R.id.dialog_my_schedule_event_name)).getText().toString());
        edit.findViewById(R.id.dialog_my_schedule_custom_event_button_delete).performClick();
        OpenedEvent.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OpenedEvent.await(() -> hubSync.scheduleItems(EVENT, "user-ann").size() == 3);
        assertTrue(Reminder.allObjectsOfClass(Reminder.class).isEmpty());
    }

    /**
     * With appointments on, Ann's new appointment invites Carla, found by a search in the
     * picker (Ann herself left out); the form lists her, and the hub gets the appointment and the invitee.
     */
    @Test
    public void newAppointmentInvitesAnAttendeeFoundInThePicker() throws Exception {
        Fragment shown = tabs();
        OpenedEvent.await(() -> shown.getChildFragmentManager().findFragmentByTag("Schedule") instanceof MyScheduleTabsController);
        shown.getChildFragmentManager().findFragmentByTag("Schedule").onOptionsItemSelected(new RoboMenuItem(R.id.action_add));
        MyScheduleAddController add = addScreen(shadowOf(guide).getNextStartedActivity());
        ((TextView) add.findViewById(R.id.dialog_my_schedule_event_name)).setText("Follow-up with Carla");
        add.findViewById(R.id.my_schedule_event_add_invitees).performClick();
        OpenedEvent.await(() -> add.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof AddInviteesFragment);
        ViewGroup picker = (ViewGroup) add.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        ListView people = (ListView) picker.getChildAt(1);
        assertEquals(3, people.getCount());
        ((TextView) picker.getChildAt(0)).setText("car");
        assertEquals(1, people.getCount());
        assertEquals("Carla Dias", people.getAdapter().getItem(0));
        people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
        picker.getChildAt(2).performClick();

        OpenedEvent.await(() -> add.findViewById(R.id.my_schedule_event_invitees_list) != null
                && ((ViewGroup) add.findViewById(R.id.my_schedule_event_invitees_list)).getChildCount() == 1);
        View invitee = ((ViewGroup) add.findViewById(R.id.my_schedule_event_invitees_list)).getChildAt(0);
        OpenedEvent.await(() -> "Carla Dias".contentEquals(((TextView) invitee.findViewById(R.id.cc_my_contact_contact_name)).getText()));
        add.findViewById(R.id.dialog_my_schedule_custom_event_button_submit).performClick();
        OpenedEvent.await(() -> hubSync.scheduleItems(EVENT, "user-ann").size() == 4
                && hubInvitee("ident-" + EVENT + "-att3").has("schedule_item_oid") && hubSync.invitees(EVENT, "user-ann").size() == 3);
        String hubOid = hubSync.scheduleItems(EVENT, "user-ann").get(3).getString("oid");
        assertEquals(hubOid, hubSync.invitees(EVENT, "user-ann").get(2).getString("schedule_item_oid"));
    }

    /** The add/edit screen of My schedule started with that intent, once its form shows. */
    private static MyScheduleAddController addScreen(Intent intent) throws Exception {
        assertEquals(MyScheduleAddController.class.getName(), intent.getComponent().getClassName());
        MyScheduleAddController add = Robolectric.buildActivity(MyScheduleAddController.class, intent).setup().get();
        OpenedEvent.await(() -> add.findViewById(R.id.dialog_my_schedule_custom_event_button_submit) != null);
        return add;
    }

    /**
     * Bob's appointment shows Ann's answer and its other invitee, Carla, with hers; the
     * card of Ann's "Panel" entry (myScheduleCardView) goes to the background and back, and its
     * button removes the entry (at the hub too).
     */
    @Test
    public void appointmentDetailShowsItsInviteesAndAnEntrysCardRemovesIt() throws Exception {
        openGuide();
        Navigator.getInstance().openUrl("nx://detail?tableName=schedule_items&oid=" + EVENT + "-sch1", guide);
        OpenedEvent.await(() -> centre() instanceof DetailFragment && centre().getView() != null
                && ((ViewGroup) centre().getView().findViewById(R.id.cc_event_guide_detail_invitees_list)).getChildCount() == 1);
        View invitee = ((ViewGroup) centre().getView().findViewById(R.id.cc_event_guide_detail_invitees_list)).getChildAt(0);
        OpenedEvent.await(() -> "Carla Dias".contentEquals(((TextView) invitee.findViewById(R.id.cc_my_contact_contact_name)).getText()));
        assertEquals("Invitee accepted", invitee.findViewById(R.id.cc_my_contact_status).getContentDescription().toString());

        Navigator.getInstance().openUrl("nx://detail?tableName=schedule_items&myScheduleCardView=true&oid=" + EVENT + "-sch2", guide);
        OpenedEvent.await(() -> centre() instanceof DetailFragment && (EVENT + "-sch2").equals(centre().getArguments().getString("oid"))
                && centre().getView() != null && centre().getView().findViewById(R.id.cc_event_compass_schedule_button).hasOnClickListeners());
        guideController.pause().saveInstanceState(new Bundle()).resume();
        centre().getView().findViewById(R.id.cc_event_compass_schedule_button).performClick();
        OpenedEvent.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OpenedEvent.await(() -> hubSync.scheduleItems(EVENT, "user-ann").size() == 2);
        assertTrue(removed(EVENT + "-sch2"));
    }

    /**
     * The card-view button shows the day as cards; a card bookmarks its session, rates it,
     * offers a reminder, opens the session, and removes the entry (locally and at the hub).
     */
    @Test
    public void cardViewShowsTheDayAsCardsWithTheirActions() throws Exception {
        openGuide();
        MyScheduleTabsController schedule = (MyScheduleTabsController) drawer("My items", "My schedule");
        schedule.getView().findViewById(R.id.cc_my_schedule_item_view).performClick();
        layOut(schedule.getView().findViewById(R.id.pager));
        ((ViewPager) schedule.getView().findViewById(R.id.pager)).setCurrentItem(2);
        OpenedEvent.await(() -> card(schedule, "Partner meeting") != null && card(schedule, "Panel: What Comes Next") != null);
        String panel = EVENT + "-act3";
        View card = card(schedule, "Panel: What Comes Next");

        card.findViewById(R.id.cc_event_compass_list_bookmark).performClick();
        assertTrue(Bookmark.isBookmark("activities", panel));
        ((RatingBar) card.findViewById(R.id.cc_event_guide_rating)).setRating(4);
        assertEquals(4, new RatingManager("activities", panel).getRating());
        card.findViewById(R.id.cc_event_compass_list_alarm).performClick();
        OpenedEvent.await(() -> guide.getSupportFragmentManager().findFragmentByTag("REMINDER_DIALOG_TAG") != null);

        card.findViewById(R.id.cc_event_compass_schedule_button).performClick();
        OpenedEvent.await(() -> hubSync.scheduleItems(EVENT, "user-ann").size() == 2);
        assertTrue(removed(EVENT + "-sch2"));

        card.findViewById(R.id.view_detail_content_area).performClick();
        OpenedEvent.await(() -> centre() instanceof DetailFragment);
        assertEquals(panel, centre().getArguments().getString("oid"));
    }

    /**
     * The card of that title on the last day's page. The pagers are laid out here as the next frame
     * would (under the host no frame lays out a pager whose adapter was replaced).
     */
    private View card(MyScheduleTabsController schedule, String title) throws Exception {
        layOut(schedule.getView().findViewById(R.id.pager));
        MyScheduleListFragment day = day(schedule);
        ViewGroup cards = day == null || day.getView() == null ? null : (ViewGroup) day.getView().findViewById(R.id.cc_my_schedule_cards_pager);
        if (cards != null) {
            layOut(cards);
        }
        for (int i = 0; cards != null && i < cards.getChildCount(); i++) {
            TextView name = (TextView) cards.getChildAt(i).findViewById(R.id.list_item_title);
            if (name != null && title.contentEquals(name.getText())) {
                return cards.getChildAt(i);
            }
        }
        return null;
    }

    /** Measures and lays out a view where it is, as the next frame would. */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /** The entry is gone from the device, or marked deleted until its up-sync ends. */
    private static boolean removed(String oid) {
        ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
        return item == null || ScheduleItem.Status.deleted.name().equals(item.getStatus());
    }
}
