/*
 * Works out what a compact status card should show for the selected event. It produces a display
 * mode chosen from the event dates and the activity model, plus a title, a subtitle, and either a
 * detail link or a tab index. Calling update() recomputes all four and stores them in fields that
 * the getters read back. Until that call the mode is UNINITIALIZED and the strings are null.
 * Separate methods build styled text for the no-activities, days-away, has-ended and
 * starts-tomorrow states from string resources, turning \b and /b markers into HTML bold tags
 * before parsing.
 */
package com.pelnenix.bearing.client.eventguide.eventcompass.quick;

import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.eventcompass.QuickCompassModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickCompassHelper {

    private static final String TAG = QuickCompassHelper.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_QUICK_COMPASS;

    private QuickCompassModel model;
    /**
     * Keeps its previous value, initially UNINITIALIZED, whenever the selected event's time zone
     * is null, because updateDisplayMode then changes nothing.
     */
    private QuickCompassMode displayMode = QuickCompassMode.UNINITIALIZED;

    private String nxUrl;
    private String title;
    private String subtitle;
    /**
     * Zero when no tab is chosen; updateQuickLink sets 2 when the model has items that are neither
     * happening now nor upcoming.
     */
    private int tab;

    public enum QuickCompassMode {
        UNINITIALIZED, DAYS_AWAY, STARTS_TOMORROW, QUICK_COMPASS, NO_ACTIVITIES, ITS_OVER
    }

    public QuickCompassHelper(QuickCompassModel model) {
        this.model = model;
    }

    public QuickCompassMode getDisplayMode() {
        return displayMode;
    }

    public String getNxUrl() {
        return nxUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getTab() {
        return tab;
    }

    /**
     * Checks are made in order, so the first match wins. If the end date, pushed to the end of its
     * day, is not in the future, the mode is ITS_OVER. If the start is today or past, the mode is
     * QUICK_COMPASS when the model has items, else NO_ACTIVITIES. A start tomorrow gives
     * STARTS_TOMORROW, and anything later gives DAYS_AWAY.
     */
    private void updateDisplayMode() {
        if (DEBUG)
            CCLogger.log(TAG, "updateDisplayMode", "Updating quick compass display mode");

        TimeZone eventTimeZone = Event.getSelectedEventTimeZone();

        // With no time zone the whole computation is skipped, and the mode from the previous
        // update stays in place.
        if (eventTimeZone != null) {
            final Calendar eventStartDate = Calendar.getInstance(eventTimeZone);
            final Calendar eventEndDate = Calendar.getInstance(eventTimeZone);
            final Event selectedEvent = Event.getSelectedEvent();
            // Without a selected event, both calendars keep the current time that
            // Calendar.getInstance gave them.
            if (selectedEvent != null) {
                final long eventDateStart = selectedEvent.getStartDate().getTime();
                final long eventDateEnd = selectedEvent.getEndDate().getTime();
                eventStartDate.setTimeInMillis(eventDateStart);
                eventEndDate.setTimeInMillis(eventDateEnd);
            }

            // Moving the end to the end of its day keeps the last event day active. For example,
            // an event ending today at 10:00, checked at 15:00, is not yet ITS_OVER.
            DateUtility.setEndOfDay(eventEndDate);

            if (!DateUtility.isInFuture(eventEndDate)) {
                displayMode = QuickCompassMode.ITS_OVER;
            } else if (DateUtility.isToday(eventStartDate) || DateUtility.isInPast(eventStartDate)) {
                if (model != null && !model.isEmpty())
                    displayMode = QuickCompassMode.QUICK_COMPASS;
                else
                    displayMode = QuickCompassMode.NO_ACTIVITIES;
            } else if (DateUtility.isTomorrow(eventStartDate)) {
                displayMode = QuickCompassMode.STARTS_TOMORROW;
            } else {
                displayMode = QuickCompassMode.DAYS_AWAY;
            }

            if (DEBUG)
                CCLogger.log(TAG, "updateDisplayMode", "Quick compass display mode = " +
                             displayMode);
        }
    }

    public Spanned getNoActivities() {
        String sNoActivitiesTemplate = ApplicationDelegate.getContext().getResources().getString(R.string.cc_no_more_activities);
        return Html.fromHtml(sNoActivitiesTemplate);
    }

    public Spanned getDaysAway() {
        // get days away from start of event
        final Calendar eventStartDate = Calendar.getInstance(Event.getSelectedEventTimeZone());
        final Event selectedEvent = Event.getSelectedEvent();
        if (selectedEvent != null)
            eventStartDate.setTime(selectedEvent.getStartDate());

        // Day difference between today and the start date, as computed by DateUtility in the
        // event's time zone.
        int daysAway = DateUtility.getDaysAwayFromToday(eventStartDate);

        // format days away
        final Resources resources = ApplicationDelegate.getContext().getResources();
        int resId = com.pelnenix.appiZ6sQucn1b.R.plurals.cc_days_away;
        // The count is used twice: to choose the plural form and as the format argument. For
        // example, 3 selects the form for 3 and substitutes 3 into it.
        String sDaysAway = resources.getQuantityString(resId, daysAway, daysAway);

        // bold days away portion
        final String BOLD_HTML_START = "<b>";
        final String BOLD_HTML_END = "</b>";
        // Turns the literal backslash-b and /b markers of the resource text into real tags so that
        // Html.fromHtml renders that span bold.
        sDaysAway = sDaysAway.replace("\\b", BOLD_HTML_START).replace("/b", BOLD_HTML_END);

        // parse the bold markup as html
        return Html.fromHtml(sDaysAway);
    }

    public Spanned getHasEnded() {
        // Read the "has ended" message and prepare it for html processing
        String value = ApplicationDelegate.getContext().getResources().getString(R.string.cc_has_ended);
        final String BOLD_HTML_START = "<b>";
        final String BOLD_HTML_END = "</b>";
        final String LINE_BREAK = "<br/>";
        // Newline markers also become <br/>, because Html.fromHtml treats raw line breaks as plain
        // whitespace.
        value = value.replace("\\b", BOLD_HTML_START).replace("/b", BOLD_HTML_END).replace("\\n", LINE_BREAK);

        // Return parsed HTML of value
        return Html.fromHtml(value);
    }

    public Spanned getStartsTomorrow() {
        String value = ApplicationDelegate.getContext().getResources().getString(R.string.cc_starts_tomorrow);
        // Returned as plain text, without HTML parsing, so this message carries no markup.
        return new SpannedString(value);
    }

    /**
     * Recomputes every value the getters expose. Callers should call this before reading the mode,
     * title, subtitle, link or tab.
     */
    public void update() {
        updateDisplayMode();
        updateTitle();
        updateSubtitle();
        updateQuickLink();
    }

    /**
     * If exactly one item is happening now or upcoming, the result is a detail URL for it. Several
     * such items give no link and tab 0. Items that are neither give tab 2. An empty or null model
     * gives a null link and tab 0.
     */
    private void updateQuickLink() {
        if (DEBUG)
            CCLogger.log(TAG, "updateQuickLink", "Updating quick compass link");

        nxUrl = null;
        tab = 0;

        if (model != null && !model.isEmpty()) {
            if (model.isHappeningNow() || model.isUpcoming()) {
                if (model.getCount() == 1) {
                    JSONObject item = (JSONObject) model.getItem(0);
                    // optString yields an empty string instead of throwing when the item has no
                    // oid.
                    nxUrl = NavigatorUrl.detailUrlWithTableNameAndOid("activities", item.optString("oid"));
                }
            } else {
                tab = 2;
            }

            if (DEBUG)
                CCLogger.log(TAG, "updateQuickLink", "Quick compass nxUrl = " + nxUrl + ", tab = " + tab);
        }
    }

    /**
     * When several items are happening now, a generic multiple-activities title is used. When one
     * item is happening now, or any items are upcoming, the first item's name is used. Otherwise
     * the important-update title is used. A missing name leaves the title null and only logs.
     */
    private void updateTitle() {
        if (DEBUG)
            CCLogger.log(TAG, "updateTitle", "Updating quick compass title");

        title = null;

        if (model != null && !model.isEmpty()) {
            if (model.isHappeningNow() && model.getCount() > 1) {
                title = ApplicationDelegate.getContext().getResources().getString(R.string.smart_content_multiple_activities);
            } else if (model.isHappeningNow() || model.isUpcoming()) {
                try {
                    title = ((JSONObject) model.getItem(0)).getString("name");
                } catch (JSONException e) {
                    CCLogger.log(TAG, "getTitle",
                                 "Getting title for activity from JSON failed " + e.getMessage());
                }
            } else {
                title = ApplicationDelegate.getContext().getResources().getString(R.string.cc_important_update);
            }

            if (DEBUG)
                CCLogger.log(TAG, "updateTitle", "Quick compass title = " + title);
        }
    }

    /**
     * Happening now gives a fixed label. Upcoming with one item gives that item's startTime.
     * Upcoming with, say, 3 items formats the plural string with quantity 2 and the first item's
     * startTime. Anything else uses the first item's message, staying null if it is missing.
     */
    private void updateSubtitle() {
        if (DEBUG)
            CCLogger.log(TAG, "updateSubtitle", "Updating quick compass subtitle");

        subtitle = null;

        if (model != null && !model.isEmpty()) {
            int count = model.getCount();
            Resources context = ApplicationDelegate.getContext().getResources();

            if (model.isHappeningNow()) {
                subtitle = context.getString(R.string.smart_content_happening_now);
            } else if (model.isUpcoming()) {
                JSONObject item = (JSONObject) model.getItem(0);

                // A null first item leaves the subtitle null.
                if (item != null) {
                    if (count == 1)
                        subtitle = item.optString("startTime");
                    else
                        subtitle = context.getQuantityString(com.pelnenix.appiZ6sQucn1b.R.plurals.cc_upcoming_subtitle, count - 1,
                                                             count - 1, item.optString("startTime"));
                }
            } else {
                try {
                    subtitle = ((JSONObject) model.getItem(0)).getString("message");
                } catch (JSONException e) {
                    CCLogger.log(TAG, "getSubtitle",
                                 "Getting subtitle for notification from JSON failed " +
                                 e.getMessage());
                }
            }

            if (DEBUG)
                CCLogger.log(TAG, "updateSubtitle", "Quick compass subtitle = " + subtitle);
        }
    }
}
