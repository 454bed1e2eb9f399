/*
 * Fetches the selected event's theme from the hub and stores the whole reply in the event's Theme
 * record, but only when it differs from the stored text. The shared interrupt flag is checked
 * before the request and again after the reply. A set flag raises InterruptedException, which
 * escapes before the done message is sent. Runtime failures are logged and still end with the done
 * message. The no-argument sync runs the same work with a null replyTo.
 */
package com.pelnenix.bearing.client.eventguide.sync.themesync;

import android.os.Messenger;

import com.pelnenix.bearing.client.eventguide.sync.downsync.DownSyncHelper;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Theme;
import com.pelnenix.util.CCLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Downloads the selected event's theme and stores it in the themes table when it changed.
 * Reply: {"theme": {...the theme json...}}.
 */
public class ThemeSync implements ISyncTask {
    private static final String TAG = ThemeSync.class.getSimpleName();

    /**
     * Stop flag shared with the caller; checkInterrupt treats a null flag as never set.
     */
    private final AtomicBoolean interrupt;

    public ThemeSync(final AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    @Override
    public void sync() throws InterruptedException {
        sync(null);
    }

    @Override
    public void sync(final Messenger replyTo) throws InterruptedException {
        // An interruption leaves without the done message: the down-sync thread sends it.
        try {
            // With no selected event nothing is fetched, but the done message below is still sent.
            if (Event.getSelectedEvent() != null) {
                checkInterrupt();
                final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_THEME_URL);
                // An uninitialized builder skips the request without logging, and the task still
                // reports done.
                if (builder.isInitialized()) {
                    builder.appendAccessToken();
                    final DownSyncHelper.HubReply reply = DownSyncHelper.get(builder.toString());
                    // Checked again after the blocking request, so a stop asked for during the
                    // download is not followed by a save.
                    checkInterrupt();
                    final JSONObject body = reply.getJSONObject();
                    if (reply.isSuccess() && body != null && body.optJSONObject("theme") != null) {
                        // stored whole, as theme.json holds it: the readers look under "theme"
                        saveTheme(body.toString());
                    } else {
                        CCLogger.warn(TAG, "sync", "no theme, status " + reply.statusCode);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Only runtime failures are caught. InterruptedException is not a RuntimeException, so
            // it bypasses the sendDoneMessage call below.
            CCLogger.error(TAG, "sync", "theme sync failed", e);
        }
        SyncTaskHelper.sendDoneMessage(this, replyTo);
    }

    private void saveTheme(final String themeJson) {
        final Theme theme = Theme.getEventTheme();
        // Comparing the whole text means an unchanged theme causes no database write.
        if (!themeJson.equals(theme.getThemeJson())) {
            theme.setColThemeJson(themeJson);
            // Theme.save refreshes the cached theme
            theme.save();
        }
    }

    private void checkInterrupt() throws InterruptedException {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }

    @Override
    public void interrupt() {
        interrupt.set(true);
    }
}
