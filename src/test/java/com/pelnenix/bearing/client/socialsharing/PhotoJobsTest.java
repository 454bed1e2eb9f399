package com.pelnenix.bearing.client.socialsharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.event.OpenedEvent;
import com.pelnenix.bearing.client.eventguide.controller.ClickChallengeController;
import com.pelnenix.bearing.client.eventguide.controller.ClickGameController;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.eventguide.gallery.GalleryDetailFragment;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.stubs.click.ClickGameServer;
import com.pelnenix.stubs.hub.HubResponse;
import com.pelnenix.stubs.hub.HubServer;
import com.pelnenix.stubs.hub.PhotoRoutes;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photo sharing, the session's photos and the click game from a session's detail in the guide of ev-summit (hub stand-in), signed in as token-ann. */
@RunWith(RobolectricTestRunner.class)
public class PhotoJobsTest {

    private static final String SESSION = "ev-summit-act1";
    private HubServer hub;
    private ActivityController<EventGuideController> guide;

    @Before
    public void setUp() throws Exception {
        // The server's real address is read back with baseUrl() and stored in the preference that
        // CompassUriBuilder reads.
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // The token info is stored as one JSON string whose access_token and user.oid are what the
        // assertions later expect to see as "token-ann" and "user-ann".
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-ann")
                .put("user", new JSONObject().put("oid", "user-ann")).toString(), "tokenInfo");
        User.getInstance().reload();
        // The client is rebuilt only after the base URL and token are written.
        CompassHttpClient.reinitialize();
        // Declares a camera on the shadow package manager; the photo flow that share() drives is
        // expected to start a camera-or-gallery chooser.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // The selected event is cleared before the download so the guide opens on the freshly
        // downloaded ev-summit.
        Event.setSelectedEvent((Event) null);
        OpenedEvent.download("ev-summit");
        guide = OpenedEvent.openGuide("ev-summit");
    }

    @After
    public void tearDown() {
        // A test that goes offline and then fails before switching back would otherwise leave the
        // connectivity shadow without an active network.
        setOnline(true);
        OpenedEvent.close();
        hub.stop();
    }

    /** Two photos shared with their captions reach the hub with session and user; a caption over 420 characters cannot be sent. */
    @Test
    public void sharedPhotosReachTheHubWithCaptionSessionAndUser() throws Exception {
        DetailFragment detail = openSession();
        // new char[421] holds 421 '\0' chars, and replace turns them into 421 'x's, one over the
        // limit, so share expects Share disabled and dismisses the dialog.
        share(detail, new String(new char[421]).replace('\0', 'x'), false);
        share(detail, "Full room at the keynote", true);
        share(detail, "Questions from the floor", true);
        // The wait counts only photos whose upload the hub marks finished, so a photo that is
        // still half sent does not satisfy it.
        OpenedEvent.await(() -> finished().size() == 2);
        for (JSONObject photo : finished()) {
            assertEquals(SESSION, photo.getString("entity_oid"));
            assertEquals("Activity", photo.getString("entity_type"));
            assertEquals("user-ann", photo.getString("user_oid"));
            // Besides the metadata, the hub must hold non-empty image bytes for each photo.
            assertTrue(hub.group(PhotoRoutes.class).image(photo).length > 0);
        }
        // finished() keeps the hub's list order, and the captions are checked against the order in
        // which they were shared.
        assertEquals("Full room at the keynote", finished().get(0).getString("caption"));
        assertEquals("Questions from the floor", finished().get(1).getString("caption"));
    }

    /** After a share the session's thumbnails and its gallery hold the new photo; one shared offline never reaches the hub. */
    @Test
    public void sharedPhotoShowsAmongTheSessionsThumbnailsAndInItsGallery() throws Exception {
        DetailFragment detail = openSession();
        // With no active network, share() skips its wait for the posted toast, so this share
        // returns as soon as the dialog closes.
        setOnline(false);
        share(detail, "Sent offline", true);
        assertTrue(hub.group(PhotoRoutes.class).photos("ev-summit").isEmpty());
        setOnline(true);
        share(detail, "Speaker on stage", true);
        share(detail, "Slides", true);
        // Thumbnails are read from the detail's grid, and only children tagged with an Asset
        // count.
        OpenedEvent.await(() -> captions(detail).size() == 2);
        assertTrue(captions(detail).toString(), captions(detail).contains("Speaker on stage") && captions(detail).contains("Slides"));
        // By now only the two online photos are finished on the hub; the offline one has not been
        // sent.
        assertEquals(2, finished().size());

        ViewGroup grid = (ViewGroup) detail.getView().findViewById(R.id.cc_event_guide_detail_photos);
        // The first thumbnail opens the gallery in the center fragment slot, and the idle below
        // runs that fragment transaction.
        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment gallery = guide.get().getSupportFragmentManager().findFragmentByTag("centerFragment");
        assertTrue(String.valueOf(gallery), gallery instanceof GalleryDetailFragment);
        // One pager page per shared photo.
        assertEquals(2, ((ViewPager) gallery.getView().findViewById(R.id.pager)).getAdapter().getCount());
    }

    /** A reserve answer without the photo's oid and forms marks the shared photo failed and tells the sharer. */
    @Test
    public void unreadableReserveAnswerFailsThePhotoAndTellsTheSharer() throws Exception {
        // The answer is a 200 whose photo object carries neither an oid nor forms.
        hub.route("POST", "odd-reserve/photos", r -> HubResponse.ok(new JSONObject().put("photo", new JSONObject())));
        Event event = Event.getSelectedEvent();
        // Pointing the event's API URL at the odd-reserve prefix sends the handler's photos POST
        // to the route above.
        event.setApiUrl(hub.url("odd-reserve/"));
        Event.setSelectedEvent(event);
        // A pending photo record for the session, with a real attachment file, is saved so it can
        // be reloaded by oid after the handler has run.
        CompassItem photo = new CompassItem();
        photo.setEntityTableName("activities");
        photo.setEntityRecordOid(SESSION);
        photo.setAttachmentPath(photo().getPath());
        photo.setAttachmentStatus(CompassItem.AttachmentStatus.PENDING);
        photo.save();
        List<HubError> heard = new ArrayList<>();
        // The handler is called directly, without the share UI, and only the error callback is
        // recorded.
        new PhotoSharingHubHandler().add(photo, new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, Header[] headers, Object result) {
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                heard.add(hubError);
            }
        });
        OpenedEvent.await(() -> heard.size() == 1);
        // The record is reloaded from storage to see the status the handler wrote after the error.
        assertEquals(CompassItem.AttachmentStatus.UPLOADING_FAILED.name(),
                SyncObject.findFirstByOid(CompassItem.class, photo.getOid()).getAttachmentStatus());
    }

    /** nx://click opens the game page over https; two challenges, each page showing Submit, taken with a picked photo reach the game server; submitting offline is refused. */
    @Test
    public void photoChallengesReachTheGameServerAndThePageHearsTheOutcome() throws Exception {
        // The game server gets the hub's data, so the user oid it reports matches the hub's.
        ClickGameServer game = new ClickGameServer(0, hub.data()).start();
        try {
            // The click host preference points at the game server's own port, and the page URL
            // below is built from it.
            PreferenceManager.getDefaultSharedPreferences(context()).edit()
                    .putString(ClickGameController.CLICK_HOST_PREFERENCE, "localhost:" + game.port()).commit();
            // openUrl returns true and starts the game activity, which is built from the next
            // intent the guide started.
            assertTrue(Navigator.getInstance().openUrl("nx://click/summit", guide.get()));
            ClickGameController page = Robolectric.buildActivity(ClickGameController.class,
                    shadowOf(guide.get()).getNextStartedActivity()).setup().get();
            WebView web = (WebView) page.findViewById(R.id.external_web_page);
            String url = shadowOf(web).getLastLoadedUrl();
            assertEquals("https://localhost:" + game.port() + "/summit?app_view=true&access_token=token-ann", url);
            Matcher links = Pattern.compile("href=\"(nx://camera/click/[^\"]*)\"").matcher(fetch(url));
            // At most two challenges are taken; the loop stops early if the page holds fewer
            // links.
            for (int taken = 0; taken < 2 && links.find(); taken++) {
                // Links come HTML-escaped, so &amp; is turned back into & before the query is
                // parsed.
                String link = links.group(1).replace("&amp;", "&");
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
                Intent challenge = shadowOf(page).getNextStartedActivityForResult().intent;
                ClickChallengeController taking = Robolectric.buildActivity(ClickChallengeController.class, challenge).setup().get();
                // The challenge screen starts a picker for a result, and the picker is answered
                // with a fresh JPEG.
                Intent picker = shadowOf(taking).getNextStartedActivityForResult().intent;
                shadowOf(taking).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(Uri.parse(link).getQueryParameter("challenge_name"),
                        ((TextView) taking.findViewById(R.id.challenge_name)).getText().toString());
                Button submit = (Button) taking.findViewById(R.id.submit);
                assertEquals("Submit", submit.getText().toString());
                // Only the first challenge is tried offline: Submit must leave the activity open
                // and show a dialog tagged "dialog".
                if (taken == 0) {
                    setOnline(false);
                    submit.performClick();
                    shadowOf(Looper.getMainLooper()).idle();
                    assertFalse(taking.isFinishing());
                    assertTrue(taking.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogFragment);
                    setOnline(true);
                }
                submit.performClick();
                assertTrue(taking.isFinishing());
                // Hands the challenge's result back to the game page, as the system would when the
                // challenge activity finishes.
                shadowOf(page).receiveResult(challenge, shadowOf(taking).getResultCode(), shadowOf(taking).getResultIntent());
                // taken changes on each pass, so the lambda reads this effectively final copy; for
                // the second challenge count is 2 and the entry checked is index 1.
                int count = taken + 1;
                OpenedEvent.await(() -> game.submissions().size() == count
                        && "submitted".equals(game.submissions().get(count - 1).getString("status")));
                JSONObject sent = game.submissions().get(taken);
                assertEquals("user-ann", sent.getString("user_oid"));
                assertTrue(game.image(sent.getString("id")).length > 0);
                // The page is told of each submission through a javascript: URL that carries the
                // quoted image key and challenge code.
                assertEquals("javascript:Client.submissionSent(" + JSONObject.quote(sent.getString("image_key")) + ", "
                        + JSONObject.quote(sent.getString("challenge_code")) + ")", shadowOf(web).getLastLoadedUrl());
            }
            assertEquals(2, game.submissions().size());
            // split on the marker yields one more piece than there are matches, so
            // "a>Submitted<b>Submitted<c" gives 3 pieces, or 2 matches; split drops trailing empty
            // pieces, so this count relies on text after the last match.
            assertEquals(2, fetch(url).split(">Submitted<").length - 1);
        } finally {
            // The game server is stopped even when an assertion above fails.
            game.stop();
        }
    }

    /**
     * Reads the whole response body as one string.
     */
    private static String fetch(String url) throws Exception {
        try (java.util.Scanner in = new java.util.Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter makes the entire stream one token; next() throws
            // NoSuchElementException on an empty body.
            return in.useDelimiter("\\A").next();
        }
    }

    private List<JSONObject> finished() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject photo : hub.group(PhotoRoutes.class).photos("ev-summit")) {
            // optBoolean is false when the flag is missing, so photos without a finished flag are
            // left out.
            if (photo.optBoolean("finished")) {
                list.add(photo);
            }
        }
        return list;
    }

    /** The captions of the photos the detail's thumbnails show. */
    private static List<String> captions(DetailFragment detail) {
        List<String> captions = new ArrayList<>();
        ViewGroup grid = (ViewGroup) detail.getView().findViewById(R.id.cc_event_guide_detail_photos);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Grid children without an Asset tag are skipped.
            if (grid.getChildAt(i).getTag() instanceof Asset) {
                captions.add(((Asset) grid.getChildAt(i).getTag()).getCaption());
            }
        }
        return captions;
    }

    private DetailFragment openSession() throws Exception {
        EventGuideController screen = guide.get();
        // The idle runs the fragment transaction that openUrl queued, so the center fragment is in
        // place before it is looked up.
        assertTrue(Navigator.getInstance().openUrl("nx://detail?tableName=activities&oid=" + SESSION, screen));
        shadowOf(Looper.getMainLooper()).idle();
        return (DetailFragment) screen.getSupportFragmentManager().findFragmentByTag("centerFragment");
    }

    /** The photo button, a photo picked in the chooser, the caption typed in the share dialog, then Share when it is enabled. */
    private void share(DetailFragment detail, String caption, boolean sendable) throws Exception {
        EventGuideController screen = guide.get();
        // The photo button of the detail view.
        detail.getView().findViewById(R.id.cc_event_compass_list_photo).performClick();
        // the camera-or-gallery chooser, after what the guide started before (its own start)
        Intent chooser = null;
        // Intents the guide started for a result before the photo button are drained and skipped
        // until the chooser turns up; if none is a chooser, the loop ends with null and the assert
        // fails.
        for (ShadowActivity.IntentForResult started; chooser == null && (started = shadowOf(screen).getNextStartedActivityForResult()) != null; ) {
            chooser = Intent.ACTION_CHOOSER.equals(started.intent.getAction()) ? started.intent : null;
        }
        assertTrue(chooser != null);
        // The guide is paused around the result, matching an activity that sat in the background
        // while the chooser was shown.
        guide.pause();
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        guide.resume();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("social_sharing_dialog");
        ((EditText) dialog.getView().findViewById(R.id.dialog_social_sharing_message_edit_text)).setText(caption);
        Button send = (Button) dialog.getView().findViewById(R.id.dialog_social_sharing_button_submit);
        // The Share button's enabled state must match the expected sendability, which is false for
        // the 421-character caption.
        assertEquals(sendable, send.isEnabled());
        if (sendable) {
            send.performClick();
            // The toast wait is skipped when offline, where no post happens and the wait would not
            // be met.
            if (NetworkAvailabilityCheck.isNetworkAvailable()) {
                // the upload's last step (the thumbnail wait) is over when the user is told it was posted
                String posted = context().getString(com.pelnenix.bearing.R.string.successful_post_toast_message);
                OpenedEvent.await(() -> ShadowToast.showedToast(posted));
                // Resetting the toasts keeps the next share's wait from matching this toast.
                ShadowToast.reset();
            }
        } else {
            dialog.dismiss();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // In both branches the dialog must be gone once the main looper is idle.
        assertFalse(dialog.isAdded());
    }

    /** A photo as the gallery hands it out: a JPEG file. */
    private static File photo() throws Exception {
        // nanoTime in the name gives each call its own file in the cache directory.
        File file = new File(context().getCacheDir(), "photo-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 64x48 bitmap compressed as JPEG at quality 90 yields a small non-empty JPEG
            // file.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online installs a connected Wi-Fi NetworkInfo; offline sets null, meaning no active
        // network, which is what share() and the challenge screen are tested against.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static Context context() {
        return ApplicationDelegate.getContext();
    }
}
