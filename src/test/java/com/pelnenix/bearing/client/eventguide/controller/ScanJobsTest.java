package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import com.pelnenix.appiZ6sQucn1b.R;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.map.GeoMapFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.leadscanning.ScansUploadingService;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.SurveyRespondentAccessToken;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.ScansDatabase;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.LeadRoutes;
import com.pelnenix.stubs.polling.SurveyServer;
import com.zenlavo.pollingsdk.biz.PollingSDKContext;
import com.zenlavo.pollingsdk.init.SurveyStateUpdate;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * QR scans and what follows them, lead scans and the leads list with their up-sync, Beam, the debug menu, a place's map preview and the map from the
 * guide of ev-summit (downloaded from the hub stand-in, signed in as Ann, who gathers leads there). The
 * scanner app is one the package manager knows for zxing's SCAN intent; its answer comes back as the
 * activity result the integration reads.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private static final String SCAN = "com.google.zxing.client.android.SCAN";
    private HubServer hub;
    private SurveyServer surveys;
    private ActivityController<EventGuideController> opened;
    private FragmentActivity guide;
    /** A second guide a test opens, left in tearDown. */
    private ActivityController<EventGuideController> next;
    /** The guide is paused while a scanning screen is in front of it (its background sync stops, as on a phone). */
    private boolean paused;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        surveys = new SurveyServer();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl())
                .putString(SurveyHelper.SURVEY_SERVER_URL_PREFERENCE, surveys.getUrl()).commit();
        CompassHttpClient.reinitialize();
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-ann")
                .put("user", new JSONObject().put("oid", "user-ann").put("ident", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        OpenedEvent.download("ev-summit");
        User.getInstance().updateSynchronously();
        SurveyRespondentAccessToken.requestNewRepondentAccessTokenForEvent("ev-summit");
        opened = OpenedEvent.openGuide("ev-summit");
        guide = opened.get();
        // the guide started the survey engine: it has fetched the lead survey before Ann scans
        OpenedEvent.await(() -> PollingSDKContext.INSTANCE.getSurveyStates().get(SurveyServer.LEAD_SURVEY) == SurveyStateUpdate.SurveyStateEnum.READY);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(guide.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN).addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    @After
    public void tearDown() {
        if (next != null) {
            next.pause().stop();
        }
        if (paused) {
            opened.resume();
        }
        OpenedEvent.close();
        SurveyHelper.stopSurveyService();
        SurveyHelper.isPreparingToLaunchSurvey = false;
        hub.stop();
        surveys.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen from the guide, the scanner app answers with the contents (null: the user backed out). */
    private <T extends Activity> ActivityController<T> scan(String url, Class<T> screen, String contents) {
        assertTrue(Navigator.getInstance().openUrl(url, guide));
        if (!paused) {
            this.opened.pause();
            paused = true;
        }
        Intent opened = shadowOf(guide).getNextStartedActivity();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, opened).create().start();
        Intent scanner = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SCAN, scanner.getAction());
        shadowOf(controller.get()).receiveResult(scanner, contents == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        controller.postCreate(null).resume();
        idle();
        return controller;
    }

    /** Picks the item of the post-scan dialog. */
    private static void pick(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (CharSequence label : shadowOf(dialog).getItems()) {
            items.add(label.toString());
        }
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        idle();
    }

    /** A MECARD becomes a contact (its detail opens in the guide); a code that is neither card nor link is refused; backing out closes. */
    @Test
    public void qrScanAddsACardAsContactAndRefusesOtherText() throws Exception {
        QRScanController first = scan("nx://qrScan", QRScanController.class, "MECARD:N:Lee,Kim;EMAIL:kim@example.org;;").get();
        pick("Add as Contact");
        assertEquals("Added Kim Lee to Contacts", ShadowToast.getTextOfLatestToast());
        assertTrue(first.isFinishing());
        Intent contact = shadowOf(first).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), contact.getComponent().getClassName());
        assertTrue(contact.getStringExtra("nxUrl"), contact.getStringExtra("nxUrl").startsWith("nx://detail"));

        scan("nx://qrScan", QRScanController.class, "MECARD:N:Lee,Kim;EMAIL:kim@example.org;;").get();
        pick("Add as Contact");
        assertEquals("Kim Lee already exists", ShadowToast.getTextOfLatestToast());

        QRScanController unreadable = scan("nx://qrScan", QRScanController.class, "just some text").get();
        assertEquals(unreadable.getString(com.pelnenix.bearing.R.string.scanning_error_toast_message), ShadowToast.getTextOfLatestToast());
        assertTrue(unreadable.isFinishing());
        assertTrue(scan("nx://qrScan", QRScanController.class, null).get().isFinishing());
    }

    /** "Follow Link" on a guide link opens that screen in the guide (the scanner has no screen container). */
    @Test
    public void followLinkOpensAGuideScreenThroughTheGuide() throws Exception {
        QRScanController scanned = scan("nx://qrScan", QRScanController.class, "nx://notifications").get();
        pick("Follow Link");
        Intent opened = shadowOf(scanned).getNextStartedActivity();
        assertEquals(EventGuideController.class.getName(), opened.getComponent().getClassName());
        assertEquals("nx://notifications", opened.getStringExtra("nxUrl"));
        next = Robolectric.buildActivity(EventGuideController.class, opened).setup();
        idle();
        Fragment shown = next.get().getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(String.valueOf(shown), shown instanceof EventNotificationsFragment);
    }

    /** Scans a badge at the lead scanner: the lead is added and the lead survey opens about it. */
    private void lead(String badge) throws Exception {
        LeadScanController scanner = scan("nx://leadScanner", LeadScanController.class, badge).get();
        assertEquals("Lead added.", ShadowToast.getTextOfLatestToast());
        surveyOpens(scanner);
    }

    /** The lead survey opens over the screen (PollingSDKActivity, for the result 555 that brings the scanner back). */
    private static void surveyOpens(Activity screen) throws Exception {
        final List<String> started = new ArrayList<>();
        OpenedEvent.await(() -> {
            for (ShadowActivity.IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
                started.add((next.requestCode & 0xffff) + " " + next.intent.getComponent());
            }
            return started.contains("555 " + new ComponentName(screen, PollingSDKActivity.class));
        });
    }

    /** The raw codes of the leads Ann gathered at the event, as the leads list loads them. */
    private static List<String> storedLeads() {
        List<String> codes = new ArrayList<>();
        ScansDatabase db = new ScansDatabase(ApplicationDelegate.getContext());
        for (Scan scan : db.getScansForCurrentLeadGatherer()) {
            codes.add(scan.getRawCode() + (scan.isUploaded() ? " uploaded" : ""));
        }
        db.close();
        Collections.sort(codes);
        return codes;
    }

    /** Runs the upload service for every start the app asked for, as Android runs an IntentService (on its worker thread). */
    private static void runUploads() throws Exception {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (ScansUploadingService.class.getName().equals(start.getComponent().getClassName())) {
                ScansUploadingService service = Robolectric.buildService(ScansUploadingService.class, start).create().startCommand(0, 1).get();
                OpenedEvent.await(() -> shadowOf(service).isStoppedBySelf());
            }
        }
    }

    /** Scanned badges are kept trimmed as Ann's leads of the event and sent to her submit url; backing out adds none. */
    @Test
    public void leadScanKeepsTheTrimmedBadgeAndOpensTheLeadSurvey() throws Exception {
        lead(" BADGE-0001\n");
        lead("BADGE-0002");
        assertTrue(scan("nx://leadScanner", LeadScanController.class, null).get().isFinishing());
        assertEquals(Arrays.asList("BADGE-0001", "BADGE-0002"), storedLeads());

        runUploads();
        List<String> sent = new ArrayList<>();
        for (JSONObject lead : hub.group(LeadRoutes.class).leads("ev-summit", "user-ann")) {
            sent.add(lead.getString("raw_data"));
        }
        Collections.sort(sent);
        assertEquals(Arrays.asList("BADGE-0001", "BADGE-0002"), sent);
    }

    /** A lead the hub refuses stays pending with a follow-up run set; that run sends it; the list shows each status, a tap re-opens the survey, the menu scans. */
    @Test
    public void leadsListShowsWhatWasUploadedAndAFollowUpSendsTheRest() throws Exception {
        lead("BADGE-0001");
        runUploads();
        JSONObject ann = hub.data().userForToken("token-ann");
        Object gathering = ann.remove("_lead_retrieval");
        lead("BADGE-0002");
        runUploads();
        assertEquals(Arrays.asList("BADGE-0001 uploaded", "BADGE-0002"), storedLeads());
        AlarmManager alarms = (AlarmManager) guide.getSystemService(Context.ALARM_SERVICE);
        PendingIntent followUp = shadowOf(alarms).getNextScheduledAlarm().operation;

        assertTrue(Navigator.getInstance().openUrl("nx://leadsList", guide));
        idle();
        LeadScanningFragment list = (LeadScanningFragment) guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
        OpenedEvent.await(() -> list.getListAdapter().getCount() == 2);
        assertEquals("[BADGE-0001 Uploaded, BADGE-0002 Waiting to upload]", rows(list.getListView()).toString());

        ann.put("_lead_retrieval", gathering);
        followUp.send();
        runUploads();
        assertEquals(2, hub.group(LeadRoutes.class).leads("ev-summit", "user-ann").size());
        OpenedEvent.await(() -> rows(list.getListView()).toString().equals("[BADGE-0001 Uploaded, BADGE-0002 Uploaded]"));

        // a tap re-opens the lead survey; the menu's scan action opens the scanner again
        list.getListView().performItemClick(null, 0, 0);
        surveyOpens(guide);
        assertTrue(list.onOptionsItemSelected(new RoboMenuItem(R.id.action_scan)));
        assertEquals(LeadScanController.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.raw_code)).getText() + " " + ((TextView) row.findViewById(R.id.scan_status_help_text)).getText());
        }
        Collections.sort(rows);
        return rows;
    }

    private Fragment centre() {
        idle();
        return guide.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /** The titles of the map's markers once the marker task has shown the expected number. */
    private static List<String> markers(GoogleMap map, int expected) throws Exception {
        OpenedEvent.await(() -> map.getMarkers().size() >= expected);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    /** A link to nx://beam opens the Beam dialog; on a phone without NFC it says so and closes. */
    @Test
    public void beamLinkOpensTheBeamDialogWhichSaysWhenThereIsNoNfc() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertTrue(Navigator.getInstance().openUrl("nx://beam", guide));
        Intent opened = shadowOf(guide).getNextStartedActivity();
        assertEquals(BeamDialog.class.getName(), opened.getComponent().getClassName());
        BeamDialog beam = Robolectric.buildActivity(BeamDialog.class, opened).setup().get();
        assertEquals("NFC not available", ShadowToast.getTextOfLatestToast());
        assertTrue(beam.isFinishing());
        assertEquals("Close", ((Button) beam.findViewById(R.id.dismiss_button)).getText().toString());
    }

    private static void search(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        idle();
    }

    /** The debug menu looks attendees up by oid from its one-line search field (a wrong oid is told); the database screen prints a query's rows. */
    @Test
    public void debugMenuFindsAttendeesByOidAndTheDatabaseScreenRunsAQuery() throws Exception {
        assertTrue(Navigator.getInstance().openUrl("nx://debug", guide));
        View menu = centre().getView();
        Spinner attendees = (Spinner) menu.findViewById(R.id.debug_scan_data_chooser);
        OpenedEvent.await(() -> attendees.getAdapter() != null);
        EditText oid = (EditText) menu.findViewById(R.id.debug_attendee_oid);
        assertEquals(0, oid.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        assertEquals("Load scan data", ((Button) menu.findViewById(R.id.debug_load_scan_data)).getText().toString());
        TextView found = (TextView) menu.findViewById(R.id.debug_attendee_found_name);
        search(oid, "ev-summit-att2");
        assertEquals("Bob Baker", found.getText().toString());
        search(oid, "ev-summit-att3");
        assertEquals("Carla Dias", found.getText().toString());
        search(oid, "att-9");
        assertEquals("attendee not found for oid att-9", ShadowToast.getTextOfLatestToast());

        assertTrue(Navigator.getInstance().openUrl("nx://debugDatabase", guide));
        View database = centre().getView();
        ((EditText) database.findViewById(R.id.execute_query_text)).setText("SELECT name FROM locations ORDER BY name LIMIT 2");
        Button run = (Button) database.findViewById(R.id.execute_query_button);
        assertEquals("Run query", run.getText().toString());
        run.performClick();
        TextView results = (TextView) database.findViewById(R.id.execute_query_results);
        OpenedEvent.await(() -> results.getText().length() > 0);
        assertEquals("name=Exhibition Floor\n, name=Main Hall\n", results.getText().toString());
    }

    /** A search in the debug menu before its attendees have loaded tells the oid was not found; once loaded the same oid is found. */
    @Test
    public void debugMenuSearchBeforeTheAttendeesHaveLoadedFindsNoOne() throws Exception {
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        assertTrue(Navigator.getInstance().openUrl("nx://debug", guide));
        View menu = centre().getView();
        EditText oid = (EditText) menu.findViewById(R.id.debug_attendee_oid);
        search(oid, "ev-summit-att2");
        assertEquals("attendee not found for oid ev-summit-att2", ShadowToast.getTextOfLatestToast());
        loads.runAll();
        idle();
        search(oid, "ev-summit-att2");
        assertEquals("Bob Baker", ((TextView) menu.findViewById(R.id.debug_attendee_found_name)).getText().toString());
    }

    /** A scan strength that is only a minus sign gets the range toast in the debug menu. */
    @Test
    public void debugMenuRefusesAScanStrengthThatIsOnlyAMinusSign() throws Exception {
        assertTrue(Navigator.getInstance().openUrl("nx://debug", guide));
        View menu = centre().getView();
        Spinner attendees = (Spinner) menu.findViewById(R.id.debug_scan_data_chooser);
        OpenedEvent.await(() -> attendees.getAdapter() != null);
        ((EditText) menu.findViewById(R.id.debug_scan_strength)).setText("-");
        menu.findViewById(R.id.debug_load_scan_data).performClick();
        assertEquals("Scan strength must be between 0 and -100", ShadowToast.getTextOfLatestToast());
    }

    /** A place's detail shows its map preview at the place; a tap on the preview opens the campus map at that place. A place without coordinates has no preview. */
    @Test
    public void placeDetailShowsItsMapPreviewAndATapOpensItsMap() throws Exception {
        assertTrue(Navigator.getInstance().openUrl("nx://detail?tableName=locations&oid=ev-summit-loc2", guide));
        DetailFragment detail = (DetailFragment) centre();
        MapView preview = detail.getMapView();
        assertEquals(Arrays.asList((String) null), markers(preview.getMap(), 1));
        assertEquals(41.179, preview.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(41.179, preview.getMap().getCameraPosition().target.latitude, 1e-6);

        preview.performClick();
        Fragment map = centre();
        assertTrue(String.valueOf(map), map instanceof GeoMapFragment);
        assertEquals(Arrays.asList("Room A"), markers(((MapView) map.getView().findViewById(R.id.map)).getMap(), 1));

        ContentValues parking = new ContentValues();
        parking.put("oid", "ev-summit-parking");
        parking.put("name", "Parking");
        StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(DBContext.DBContextType.EVENT, "locations", null, parking);
        assertTrue(Navigator.getInstance().openUrl("nx://detail?tableName=locations&oid=ev-summit-parking", guide));
        DetailFragment unplaced = (DetailFragment) centre();
        TextView title = (TextView) unplaced.getView().findViewById(R.id.list_item_title);
        OpenedEvent.await(() -> "Parking".equals(title.getText().toString()));
        assertEquals(View.GONE, unplaced.getMapView().getVisibility());
    }

    /** MAP: a link with two of the campus map's places shows those two. */
    @Test
    public void mapLinkWithTwoPlacesShowsThoseTwo() throws Exception {
        assertTrue(Navigator.getInstance().openUrl("nx://map?locationOids=ev-summit-loc1,ev-summit-loc3", guide));
        Fragment shown = centre();
        assertTrue(String.valueOf(shown), shown instanceof GeoMapFragment);
        GoogleMap map = ((MapView) shown.getView().findViewById(R.id.map)).getMap();
        assertEquals(Arrays.asList("Exhibition Floor", "Main Hall"), markers(map, 2));
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals(2, map.getMarkers().size());
    }
}
