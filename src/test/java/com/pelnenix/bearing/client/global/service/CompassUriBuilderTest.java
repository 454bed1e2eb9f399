/*
 * Checks where CompassUriBuilder takes its base address from. Event URLs come from the selected
 * event's api_url, and hub URLs from a base that does not depend on the event. Two downloaded
 * events are set up, one without an api_url and one with it. Switching the selection switches
 * which of them the builder reads.
 */
package com.pelnenix.bearing.client.global.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.EventDatabases;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Event URLs start at the selected event's api_url; hub URLs at the hub address setting. */
@RunWith(RobolectricTestRunner.class)
public class CompassUriBuilderTest {

    @Test
    public void eventUrlsFollowTheSelectedEvent() throws Exception {
        // With no arguments the user is left signed out, which is why the expected
        // attendee-directory URL below carries no token after appendAccessToken.
        User.getInstance().updateAppAccessTokenInfo(); // signed out
        EventDatabases.create("ev-u1");
        EventDatabases.create("ev-u2");
        EventDatabases.downloadedEvent("ev-u1", "Without api");
        Event withApi = EventDatabases.downloadedEvent("ev-u2", "With api");
        // The api_url ends in a slash; the expected URLs are this base followed directly by the
        // endpoint name, attendee_directory or survey_respondent.
        withApi.setApiUrl("http://127.0.0.1:9/api/v3/events/ev-u2/");
        withApi.save();

        Event.setSelectedEvent("ev-u1");
        // An event without api_url leaves the builder uninitialized, and the survey-respondent URL
        // comes back null rather than a partial address.
        assertFalse(new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL).isInitialized());
        assertNull(CompassUriBuilder.getSurveyRespondentUrl("ev-u1"));

        Event.setSelectedEvent("ev-u2");
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ATTENDEE_DIRECTORY_URL);
        builder.appendAccessToken();
        assertEquals("http://127.0.0.1:9/api/v3/events/ev-u2/attendee_directory", builder.toString());
        assertEquals("http://127.0.0.1:9/api/v3/events/ev-u2/survey_respondent", CompassUriBuilder.getSurveyRespondentUrl("ev-u2"));
        // hub URLs do not depend on the event: the resource's address until a preference replaces it
        assertEquals("http://127.0.0.1:8480/api/v3/events/scoped",
                new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_SCOPED_URL).toString());
    }
}
