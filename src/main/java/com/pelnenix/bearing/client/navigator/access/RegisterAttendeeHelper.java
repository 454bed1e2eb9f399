package com.pelnenix.bearing.client.navigator.access;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puts the signed-in user on the selected event's attendee list (POST attendees/me under the
 * event's api_url), then refreshes the user so the new event profile is known. The hub refuses
 * users it blocked and, for an invite-only event, users it did not invite. Subclasses are told
 * when it starts (on the calling thread), and how it ended (on the main thread).
 */
public abstract class RegisterAttendeeHelper {
    private static final String TAG = RegisterAttendeeHelper.class.getSimpleName();

    /** visible: whether the user is shown on the attendee list to the other attendees. */
    public void registerAttendee(final boolean visible) {
        didStart();
        final String eventOid = Event.getSelectedEventOid();
        final CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_USER_HIDE_ON_ATTENDEE_LIST_URL);
        new AsyncTask<Void, Void, HubError>() {
            @Override
            protected HubError doInBackground(Void... params) {
                if (eventOid == null || !builder.isInitialized()) {
                    return new HubError(HubError.HubErrorCode.ERROR_PROCESSING_ITEM, "no selected event");
                }
                JSONObject post = new JSONObject();
                try {
                    post.put("visible_on_attendee_list", visible);
                } catch (JSONException e) {
                    return new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, e.getMessage());
                }
                CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(builder.toString(), post);
                // the user record tells the new profile, or that the hub blocked the user
                User.getInstance().updateSynchronously();
                if (result == null) {
                    return new HubError(HubError.HubErrorCode.GENERIC_EXCEPTION, "no reply");
                }
                return result.getError();
            }

            @Override
            protected void onPostExecute(HubError error) {
                if (error == null) {
                    didFinish();
                } else {
                    CCLogger.warn(TAG, "registerAttendee", "registration failed: " + error);
                    didFail(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public abstract void didStart();

    protected abstract void didFinish();

    protected abstract void didFail(HubError error);
}
