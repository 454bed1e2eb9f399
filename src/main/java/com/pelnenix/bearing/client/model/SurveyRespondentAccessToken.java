/*
 * Keeps one survey respondent record per event (survey token, respondent id, user oid) inside a
 * single JSON app setting keyed by event oid, and asks the server for a new record when needed.
 * Both request forms follow the same steps. They resolve the user for the event and skip the call
 * when a stored record already matches that user, unless signing in with a known user. Otherwise
 * they send the old token and respondent id by PUT or POST. A JSON response carrying a token goes
 * to saveRespondentForEvent, which rewrites the setting and restarts the survey service when the
 * selected event's token changed. Callers choose the synchronous or asynchronous form by checking
 * whether they run on the main looper's thread.
 */
package com.pelnenix.bearing.client.model;

import android.os.Looper;
import android.text.TextUtils;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.net.response.Result;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONHelper;
import com.pelnenix.util.StringUtility;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyRespondentAccessToken {
    private static final String TAG = SurveyRespondentAccessToken.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SURVEYS;

    /**
     * Renews the token for each event that Event.getDownloadedEvents returns. On the UI thread
     * each request goes through the asynchronous form, so no network call runs there. On other
     * threads the synchronous form is called for one event after another.
     */
    public static void requestNewRespondentAccessTokenForDownloadedEvents() {

        List<Event> downloadedEvents = Event.getDownloadedEvents();

        boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());

        for (Event event: downloadedEvents) {
            if (isUiThread) {
                asyncRequestNewRespondentAccessTokenForEvent(event.getOid());
            } else {
                requestNewRepondentAccessTokenForEvent(event.getOid());
            }
        }
    }

    /**
     * Same as passing isSigningIn false, so a request is sent only when no stored record matches
     * the event's current user.
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid) {
        requestNewRepondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * A request is sent in two cases: isSigningIn is true and userOid is non-empty, which forces a
     * refresh even when a record exists; or no stored record matches this user and event. Example:
     * an anonymous user (null userOid) whose stored record has user_oid "" is skipped. After that
     * user signs in, isSigningIn true sends the request.
     */
    public static void requestNewRepondentAccessTokenForEvent(String eventOid, boolean isSigningIn) {

        String userOid = getUserOidForEvent(eventOid);

        if ((isSigningIn && !StringUtility.isNullOrEmpty(userOid)) || !isAccessTokenPresent(userOid, eventOid)) {
            String url = CompassUriBuilder.getSurveyRespondentUrl (eventOid);

            // nothing to request without a url
            if (TextUtils.isEmpty(url)) {
                CCLogger.warn(TAG, "url of get survey access token is empty");
                return;
            }

            // Only non-empty values are added, so a first anonymous request sends an empty object.
            // The old token and respondent id come from the event's stored record, which may
            // belong to a different user than userOid.
            JSONObject data = new JSONObject();

            String oldAccessToken = getRespondentAccessTokenForEvent(eventOid);
            String oldRespondentId = getRespondentIdForEvent(eventOid);
            try {
                if (!TextUtils.isEmpty(userOid)) {
                    data.put("user_oid", userOid);
                }

                if (!TextUtils.isEmpty(oldRespondentId)) {
                    data.put("respondent_id", oldRespondentId);
                }

                if (!TextUtils.isEmpty(oldAccessToken)) {
                    data.put("survey_token", oldAccessToken);
                }
            }  catch (JSONException e) {
                CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
            }



            // See getHttpMethod: PUT needs both a user oid and an old token.
            String httpMethod = getHttpMethod(userOid, oldAccessToken, oldRespondentId);
            CompassHttpResult result;
            if(httpMethod.equals("POST")) {
                result = CompassHttpClient.getInstance().synchronousPost(url, data);
            } else {
                result = CompassHttpClient.getInstance().synchronousPut(url, data);
            }

            // On error the stored record is left as it was; the failure is only logged.
            HubError error = result.getError();
            if (error != null) {
                CCLogger.error(TAG, "updateSurveys for event", error.getHubErrorMessage());
            } else {
                // only a JSONObject response is used, anything else is ignored
                Object responseObject = null;
                Result response = result.getResult();
                if( response != null ) {
                    responseObject = response.getObject();
                }
                if (responseObject != null && responseObject instanceof JSONObject) {
                    JSONObject responseJSONObject = (JSONObject) responseObject;
                    String accessToken = parseAccessTokenFromJSON(responseJSONObject);
                    String respondentId = parseRespondentIdFromJSON(responseJSONObject);

                    // A response without survey_token changes nothing. A null userOid is stored as
                    // "" so that isAccessTokenPresent matches it later for an anonymous user.
                    if (!TextUtils.isEmpty(accessToken)) {
                        saveRespondentForEvent(eventOid, (userOid == null ? "" : userOid), respondentId, accessToken);

                        if (DEBUG) {
                            CCLogger.log(TAG, String.format("get respondent access token: eventOid = %s, userOid = %s, respondentId = %s)", eventOid, userOid, respondentId));
                        }
                    }
                }
            }
        }
    }

    /**
     * True only when a record exists for eventOid and its user_oid equals userOid, with null
     * treated as "". optString yields "" for a missing user_oid, so such a record matches an
     * anonymous user. Example: stored "u1", asked with "u2", gives false and leads to a new
     * request.
     */
    public static boolean isAccessTokenPresent(String userOid, String eventOid) {

        userOid = (userOid == null ? "" : userOid);

        JSONObject allRespondents = getAllRespondents();
        if (allRespondents != null) {
            JSONObject respondent = allRespondents.optJSONObject(eventOid);
            if (respondent != null) {
                String userIdForEvent = respondent.optString("user_oid");
                if (userOid.equals(userIdForEvent)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static void asyncRequestNewRespondentAccessTokenForEvent(final String eventOid) {
        asyncRequestNewRespondentAccessTokenForEvent(eventOid, false);
    }

    /**
     * Same checks and request body as the synchronous form. Here the call goes through the
     * client's callback API and this method returns before the response arrives; saving happens in
     * didFinishRequest.
     */
    public static void asyncRequestNewRespondentAccessTokenForEvent(final String eventOid, boolean isSigningIn) {

        final String userOid = getUserOidForEvent(eventOid);
        if ((isSigningIn && !StringUtility.isNullOrEmpty(userOid)) || !isAccessTokenPresent(userOid, eventOid)) {
            String url = CompassUriBuilder.getSurveyRespondentUrl (eventOid);

            // nothing to request without a url
            if (TextUtils.isEmpty(url)) {
                CCLogger.warn(TAG, "url of get survey access token is empty");
                return;
            }

            JSONObject data = new JSONObject();

            String oldAccessToken = getRespondentAccessTokenForEvent(eventOid);
            String oldRespondentId = getRespondentIdForEvent(eventOid);
            try {
                if (!TextUtils.isEmpty(userOid)) {
                    data.put("user_oid", userOid);
                }

                if (!TextUtils.isEmpty(oldRespondentId)) {
                    data.put("respondent_id", oldRespondentId);
                }

                if (!TextUtils.isEmpty(oldAccessToken)) {
                    data.put("survey_token", oldAccessToken);
                }
            }  catch (JSONException e) {
                CCLogger.error(TAG, "an exception occurs when put value to JSONObject");
            }

            // eventOid and userOid are captured now, so the token is saved under the user resolved
            // at send time even if the user changes before the reply.
            HttpClientResultCallback resultCallback = new HttpClientResultCallback() {
                @Override
                public void didStartRequest() {
                }

                @Override
                public void didFinishRequest(int statusCode, Header[] headers, Object result) {
                    // Null or non-JSONObject results are dropped without logging.
                    if (result != null && result instanceof JSONObject) {
                        JSONObject responseJSONObject = (JSONObject) result;
                        String accessToken = parseAccessTokenFromJSON(responseJSONObject);
                        String respondentId = parseRespondentIdFromJSON(responseJSONObject);

                        if (!TextUtils.isEmpty(accessToken)) {
                            saveRespondentForEvent(eventOid, (userOid == null ? "" : userOid), respondentId, accessToken);
                        }
                    }
                }

                @Override
                public void didFinishWithError(HubError error) {
                    if (error != null) {
                        CCLogger.error(TAG, "updateSurveys for event", error.getHubErrorMessage());
                    }
                }
            };

            String httpMethod = getHttpMethod(userOid, oldAccessToken, oldRespondentId);
            if(httpMethod.equals("POST")) {
                CompassHttpClient.getInstance().post(url, data, resultCallback);
            } else {
                CompassHttpClient.getInstance().put(url, data, resultCallback);
            }
        }
    }

    /**
     * Examples: ("u1", "abc", any) gives PUT; ("u1", "", "r9") gives POST; (null, "abc", "r9")
     * gives POST. The respondent id is never consulted.
     */
    public static String getHttpMethod(String newUserOid, String oldAccessToken, String oldRespondentId) {

        if(!TextUtils.isEmpty(newUserOid) && !TextUtils.isEmpty(oldAccessToken)) {
            return  "PUT";
        }

        return  "POST";
    }

    /**
     * An app user uses their own oid for every event. Otherwise the oid comes from that event's
     * profile, and it is null when no profile exists.
     */
    public static String getUserOidForEvent(String eventOid) {
        String userOid = null;

        if(User.getInstance().isAuthenticatedAsAppUser()) {
            userOid = User.getInstance().getOid();
        } else {
            UserProfile eventProfile = UserProfile.getEventProfile(eventOid);
            userOid = (eventProfile != null ? eventProfile.getUserOid() : null);
        }

        return userOid;
    }

    /**
     * Replaces the event's record with the given values and writes the whole map back as the
     * respondent_access_tokens setting. When the stored record is JSON-equal to the new one, it
     * returns early: nothing is written and nothing is restarted. When only user oid or respondent
     * id differ, it saves but leaves the survey service alone. When the token differs, or there
     * was no prior record, and eventOid is the selected event, the service is stopped and started.
     */
    public static void saveRespondentForEvent(String eventOid, String userOid, String respondentId, String accessToken) {
        JSONObject allRespondents = getAllRespondents();

        boolean accessTokenChanged = true;

        try {
            JSONObject toSave = new JSONObject().put("survey_token", accessToken).put("user_oid", userOid).put("respondent_id", respondentId);
            if (allRespondents == null) {
                allRespondents = new JSONObject();
            } else {
                JSONObject oldToken = allRespondents.optJSONObject(eventOid);
                if(oldToken != null && JSONHelper.jsonEquals(oldToken, toSave)) {
                    // no real change in access token information
                    return;
                }

                if(oldToken != null && oldToken.optString("survey_token", "").equals(accessToken)) {
                    accessTokenChanged = false;
                }
            }

            allRespondents.put(eventOid, toSave);

            SettingsHelper.saveAppSettingValueForName(allRespondents.toString(), "respondent_access_tokens");
        } catch (JSONException e) {
            CCLogger.error(TAG, "fail to save access token for event with " +
                    String.format("eventOid = %s", eventOid));
        }

        String selectEventOid = Event.getSelectedEventOid();
        if (accessTokenChanged && selectEventOid != null && selectEventOid.equals(eventOid)) {
            SurveyHelper.stopSurveyService();
            SurveyHelper.startSurveyService();
        }
    }

    /**
     * optString gives "" for a missing key, so callers test the result with TextUtils.isEmpty.
     */
    public static String parseAccessTokenFromJSON(JSONObject responseJSONObject) {
        return (responseJSONObject != null ? responseJSONObject.optString("survey_token") : "");
    }

    public static String parseRespondentIdFromJSON(JSONObject responseJSONObject) {
        return (responseJSONObject != null ? responseJSONObject.optString("respondent_id") : "");
    }

    /**
     * Returns null when there is no setting or no record, and "" when the record lacks
     * survey_token. Callers treat both as absent through TextUtils.isEmpty.
     */
    public static String getRespondentAccessTokenForEvent(String eventOid) {
        JSONObject allRespondents = getAllRespondents();
        if (allRespondents != null) {
            JSONObject res = allRespondents.optJSONObject(eventOid);
            if (res != null) {
                return res.optString("survey_token");
            }
        }

        return null;
    }

    public static String getRespondentIdForEvent(String eventOid) {
        JSONObject allRespondents = getAllRespondents();
        if (allRespondents != null) {
            JSONObject res = allRespondents.optJSONObject(eventOid);
            if (res != null) {
                return res.optString("respondent_id");
            }
        }

        return null;
    }

    /**
     * Parses the setting on every call and returns null when it is missing or not a JSON object.
     */
    public static JSONObject getAllRespondents() {
        Object responseObject = SettingsHelper.settingJSONForName("respondent_access_tokens", DBContext.DBContextType.APP);
        if (responseObject != null && responseObject instanceof JSONObject) {
            return (JSONObject) responseObject;
        }

        return null;
    }

    /**
     * In org.json, putting null removes the key, so only this event's record is dropped and the
     * rest is written back. Does nothing when no setting exists or eventOid is empty.
     */
    public static void clearRespondentForEvent(String eventOid) {
        JSONObject allRespondents = getAllRespondents();
        if (allRespondents == null || TextUtils.isEmpty(eventOid)) {
            return;
        }

        try {
            allRespondents.put(eventOid, null);

            SettingsHelper.saveAppSettingValueForName(allRespondents.toString(), "respondent_access_tokens");
        } catch (JSONException e) {
            CCLogger.error(TAG, "fail to clear access token for event with " +
                    String.format("eventOid = %s", eventOid));
        }
    }

    /**
     * Acts only when no anonymous record (user_oid "") exists for the event. After clearing, the
     * request carries no old token or respondent id, so it goes out as POST. A returned token then
     * counts as changed in saveRespondentForEvent, which restarts the stopped service if this is
     * the selected event.
     */
    public static void resetRespondentAsAnonymousUserForEvent(String eventOid) {
        if(!isAccessTokenPresent("", eventOid)) {
            clearRespondentForEvent(eventOid);

            SurveyHelper.stopSurveyService();

            boolean isUiThread = (Looper.myLooper() == Looper.getMainLooper());
            if(isUiThread) {
                // avoid a blocking network request on the UI thread
                asyncRequestNewRespondentAccessTokenForEvent(eventOid);
            } else {
                requestNewRepondentAccessTokenForEvent(eventOid);
            }
        }
    }
}
