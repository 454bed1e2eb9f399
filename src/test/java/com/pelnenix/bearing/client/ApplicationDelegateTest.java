/*
 * Runs the manifest's ApplicationDelegate under Robolectric and checks what its start sets up: the
 * static context, tablet detection, environment, leak watcher and foreground tracking. It also
 * covers crash reports written to a file, feature switches, and CustomAsyncTask rebinding across
 * activities. ScreenActivity is an empty activity that only drives lifecycle callbacks.
 * WaitingTask holds its background work on a latch so the task stays running while activities are
 * detached and attached.
 */
package com.pelnenix.bearing.client;

import android.app.Activity;
import android.app.Application;

import com.pelnenix.util.ErrorTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationDelegateTest {

    /**
     * An empty activity whose lifecycle drives foreground tracking and task binding.
     */
    public static class ScreenActivity extends Activity {
    }

    /** Job "start": the manifest's Application is ApplicationDelegate and answers for static code. */
    @Test
    public void appStartsFromManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ApplicationDelegate);
        assertSame(app.getApplicationContext(), ApplicationDelegate.getContext());
        // The default qualifiers are not a tablet; largeScreenIsTablet sets sw600dp to flip this.
        assertFalse(ApplicationDelegate.isTablet());
        assertEquals("production", ApplicationDelegate.getEnvironment().getName());
        ApplicationDelegate.getRefWatcher(app).watch(new Object());

        assertFalse(ApplicationDelegate.isForegrounded());
        ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class).setup();
        // True once an activity has been set up through resume, and false again after it pauses
        // and stops.
        assertTrue(ApplicationDelegate.isForegrounded());
        screen.pause().stop();
        assertFalse(ApplicationDelegate.isForegrounded());
    }

    /** The start-up turns crash reporting on: a handled exception is reported with the app's extras and breadcrumbs. */
    @Test
    public void startedAppReportsHandledExceptions() throws Exception {
        ErrorTracker.leaveUrlBreadcrumb("nx://detail?tableName=activities&oid=42");
        // The test reads the file right after this call, so the report is on disk when
        // logSilentException returns.
        ErrorTracker.logSilentException(ApplicationDelegateTest.class, "test", new IllegalStateException("boom"));

        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "mint/reports.log");
        String report = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(report.contains("\"application_oid\":\"appiZ6sQucn1b\""));
        assertTrue(report.contains("\"environment\":\"production\""));
        // The breadcrumb is stored as the scheme, host and query parameters taken from the URL.
        assertTrue(report.contains("scheme=nx host=detail parameters=tableName=activities&oid=42"));
        assertTrue(report.contains("IllegalStateException: boom"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenIsTablet() {
        assertTrue(ApplicationDelegate.isTablet());
    }

    /** Job "flags": a switch listed in enabled_features is on, any other is off. */
    @Test
    public void featureSwitches() {
        assertTrue(ApplicationSettings.isFeatureEnabled("updated_schedule_format"));
        assertTrue(ApplicationSettings.isFeatureEnabled("lead_retrieval"));
        assertFalse(ApplicationSettings.isFeatureEnabled("not_a_feature"));
    }

    /**
     * Blocks its background work until release is counted down or 10 s pass.
     */
    static class WaitingTask extends CustomAsyncTask<Void, Void, Void> {
        final CountDownLatch release = new CountDownLatch(1);

        WaitingTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return null;
        }
    }

    /** Job "tasks": a running task drops the old screen on detach and reports to the new one on attach. */
    @Test
    public void runningTaskRebindsAcrossRecreation() throws Exception {
        ApplicationDelegate app = (ApplicationDelegate) RuntimeEnvironment.getApplication();
        Activity first = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        WaitingTask task = new WaitingTask(first);
        // The task starts bound to first.
        task.execute();

        app.detach(first);
        // detach clears the running task's activity; attach then gives it second.
        assertNull(task.getActivity());
        Activity second = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        app.attach(second);
        assertSame(second, task.getActivity());

        task.release.countDown();
        task.get(10, TimeUnit.SECONDS);
        // get waits for doInBackground to return; idling then runs the completion on the main
        // thread.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // finished tasks are no longer tracked: a later attach leaves them alone
        app.attach(Robolectric.buildActivity(ScreenActivity.class).setup().get());
        // The task still points at second, not at the third activity.
        assertSame(second, task.getActivity());
    }
}
