package com.pelnenix.bearing.client.eventdirectory;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventdirectory.controller.EventDirectoryController;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.stubs.hub.HubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** START, ED-LIST, ED-SEARCH: the launcher's event directory against the hub stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

    private HubServer hub;

    @Before
    public void setUp() throws Exception {
        hub = new HubServer(0).start();
        PreferenceManager.getDefaultSharedPreferences(ApplicationDelegate.getContext()).edit()
                .putString(CompassUriBuilder.HUB_BASE_URL_PREFERENCE, hub.baseUrl()).commit();
        CompassHttpClient.reinitialize();
    }

    @After
    public void tearDown() {
        hub.stop();
    }

    @Test
    public void launcherOpensOnTheEventDirectory() throws Exception {
        Intent launch = ApplicationDelegate.getContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationDelegate.getContext().getPackageName());
        ActivityController<EventDirectoryController> controller =
                Robolectric.buildActivity(EventDirectoryController.class, launch).setup();
        List<String> rows = waitForRows(controller.get());
        System.out.println("directory shows: " + rows);
        assertTrue(rows.toString(), rows.size() > 3);
    }

    static List<String> waitForRows(EventDirectoryController activity) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            ListView list = find(activity.getWindow().getDecorView(), ListView.class);
            texts.clear();
            if (list != null && list.getAdapter() != null) {
                for (int r = 0; r < list.getAdapter().getCount(); r++) {
                    View row = list.getAdapter().getView(r, null, list);
                    TextView text = find(row, TextView.class);
                    texts.add(text == null ? "?" : text.getText().toString());
                }
            }
            if (texts.size() > 3) {
                break;
            }
        }
        return texts;
    }

    static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
