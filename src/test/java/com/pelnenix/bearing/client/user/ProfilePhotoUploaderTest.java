/*
 * Checks that a photo picked through ProfilePhotoUploader is sent to a local HubServer and ends up
 * as the user's icon. setUp starts the hub and stores its base URL and a token for user-ann in the
 * settings, then rebuilds the User singleton and the HTTP client. The test registers the uploader,
 * writes a small photo file and starts the upload with an Intent pointing at it. It then pumps the
 * main looper until a toast appears and checks the toast text, the closed dialog, the new icon and
 * the bytes the hub serves.
 */
package com.pelnenix.bearing.client.user;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** MENU edit photo: the chosen photo goes to the hub stand-in and becomes the user's picture. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoUploaderTest {

    /**
     * One hub per test: started in setUp and stopped in tearDown.
     */
    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        // Points the hub base URL preference at this hub, so the upload in the test is sent to it.
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        // Stores the token info as JSON under "tokenInfo": access token "token-ann" and user oid
        // "user-ann". The hub is later asked for the user holding that same token.
        AppSetting.saveSettingValueForName(new JSONObject().put("access_token", "token-ann")
                .put("user", new JSONObject().put("oid", "user-ann")).toString(), "tokenInfo");
        // Runs after both settings are written, so the user and the HTTP client are rebuilt from
        // the new token and base URL.
        User.getInstance().reload();
        CompassHttpClient.reinitialize();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    @Test
    public void chosenPhotoBecomesTheUsersPicture() throws Exception {
        // setup() takes the activity through create, start and resume.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProfilePhotoUploader uploader = new ProfilePhotoUploader();
        // Registered before prompting and unregistered at the end of the test.
        uploader.register(activity);
        // The edit prompt is a chooser Intent, and no icon is set yet.
        assertEquals(Intent.ACTION_CHOOSER, uploader.promptEditProfilePhoto(activity).getAction());
        assertNull(User.getInstance().getUserIcon());

        // Starts with FF D8 and ends with FF D9, the JPEG start and end markers, and has a CR LF
        // in the middle. The byte-for-byte check at the end shows that no byte, line endings
        // included, is changed on the way.
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, '\r', '\n', 4, (byte) 0xFF, (byte) 0xD9};
        File file = new File(activity.getCacheDir(), "chosen.jpg");
        Files.write(file.toPath(), photo);
        // Stands in for the chooser's result, with its data set to the file Uri. The returned
        // dialog is shown under the tag that is later checked to be gone.
        DialogFragment dialog = uploader.uploadPhotoForResult(new Intent().setData(Uri.fromFile(file)), activity);
        dialog.show(activity.getSupportFragmentManager(), "progress_indicator");

        // At most 500 rounds of 20 ms, about 10 s. Idling runs the callbacks posted to the main
        // looper, and the sleep gives the background upload time. The loop stops as soon as a
        // toast exists.
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Still no toast after every round means the upload never reported back.
        if (ShadowToast.getLatestToast() == null) {
            fail("upload did not end");
        }
        assertEquals(activity.getString(R.string.profile_photo_uploaded), ShadowToast.getTextOfLatestToast());
        // The progress dialog has been dismissed by the time the toast shows.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progress_indicator"));
        assertNotNull(User.getInstance().getUserIcon());
        // The avatar_url the hub holds for this token is fetched, and it must give back exactly
        // the uploaded bytes.
        String avatarUrl = hub.data().userForToken("token-ann").getString("avatar_url");
        try (InputStream in = new URL(avatarUrl).openStream()) {
            assertArrayEquals(photo, readAll(in));
        }
        uploader.unregister(activity);
    }

    /**
     * Reads 1024-byte chunks until read returns -1 at end of stream, and collects them in order.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
