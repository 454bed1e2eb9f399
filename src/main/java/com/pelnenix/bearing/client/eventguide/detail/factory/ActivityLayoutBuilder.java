/*
 * Finds the session by oid, fills the card from it, and after the object fetch starts a fetch of
 * users' posted photos. When that fetch returns, the posted photos are appended to the preloaded
 * ones and the gallery is reloaded. A failed fetch hides the photo section only when no photos are
 * held. When a share finishes the photos are fetched again, and onStop detaches the builder from
 * the fetcher. CREATOR rebuilds the builder from a Parcel.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.detail.net.ActivityUserPhotosFetcher;
import com.pelnenix.bearing.client.eventguide.detail.net.UserPhotosWatcher;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the detail screen for a session (activity): time and place, schedule and check-in
 * buttons, reminder, rating, speakers, tags, sub-sessions and surveys. Besides the photos stored
 * with the session, the photos users posted for it are fetched from the hub and added to the
 * gallery.
 */
public class ActivityLayoutBuilder extends DetailLayoutBuilder implements UserPhotosWatcher {

    private static final String TAG = ActivityLayoutBuilder.class.getSimpleName();

    /**
     * The session being shown: null until initModelObject finds it and again after
     * resetModelObject, and the getters return null while it is.
     */
    private Activity _dataObject;

    /**
     * Created on the first fetch and reused, so onStop detaches the builder from the same fetcher
     * it watched.
     */
    private ActivityUserPhotosFetcher photosFetcher;

    public ActivityLayoutBuilder() {
        super();
    }

    public ActivityLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_activity;
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public void resetModelObject() {
        _dataObject = null;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        // Null when no activity has this oid.
        _dataObject = (Activity) SyncObject.findFirstByOid(Activity.class, oid);
        return _dataObject;
    }

    @Override
    String getTagDetailBaseUrl() {
        // The %s takes a tag's oid; the link opens level 1 of the ActivitiesByTag list, 20 per
        // page.
        return "nx://multilevelList/?listName=ActivitiesByTag&listLevel=1&tag_oid=%s&queryPageSize=20";
    }

    @Override
    public String getDetailTextForModelObject() {
        return _dataObject == null ? null : _dataObject.getActivityDescription();
    }

    @Override
    public String getCardTitle() {
        return _dataObject == null ? null : _dataObject.getName();
    }

    @Override
    protected void onPostObjectFetch(SyncObject syncObject) {
        super.onPostObjectFetch(syncObject);
        // Photos are fetched only for a found session, after the superclass has handled the fetch.
        if (syncObject != null) {
            fetchUserPhotos(syncObject.getOid());
        }
    }

    @Override
    protected void loadCard() {
        // Without a loaded session the card stays as it is.
        if (_dataObject == null) {
            return;
        }
        try {
            // Both safe getters can throw InstantiationException; it is caught below and logged,
            // and any steps still to run are skipped.
            View view = getDetailViewSafely();
            OnBuildCallback fragment = getDetailFragmentSafely();

            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            String time = formatTimeSpan(_dataObject.getStartDatetime(), _dataObject.getEndDatetime(), _dataObject.isAllDay());
            subtitle.setText(time);
            // formatTimeSpan gives "" for a session without a start, which hides the subtitle.
            subtitle.setVisibility(StringUtility.isNullOrEmpty(time) ? View.GONE : View.VISIBLE);

            loadAssetAnimated(_dataObject.imageMainAsset(), R.id.list_item_async_image, true);

            fragment.setupLocationLabel(_dataObject.getLocationOid(), _dataObject.getLocationName());
            fragment.setupNotes();
            fragment.setupBookmarks();
            fragment.setupSchedulableButton();
            fragment.setupRatings();
            fragment.setupAttendeeCount();

            // A reminder hangs on the schedule entry of the session, so only a scheduled session
            // with a start time offers one.
            ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(_dataObject);
            if (scheduleItem != null && scheduleItem.getStartDatetime() != null) {
                fragment.setupRemindableButton(scheduleItem);
            } else {
                view.findViewById(R.id.cc_event_compass_list_alarm).setVisibility(View.GONE);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", e.getMessage()));
        }
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        loadRelatedSpeakers();
        loadRelatedTags();
        loadRelatedActivities();
        // Surveys are loaded once for each type, standard before polling.
        loadRelatedSurveysWithType(Survey.SurveyType.STANDARD);
        loadRelatedSurveysWithType(Survey.SurveyType.POLLING);
    }

    /********************** User photos *****************************/
    private void fetchUserPhotos(String oid) {
        if (photosFetcher == null) {
            photosFetcher = new ActivityUserPhotosFetcher();
        }
        // The builder attaches itself before each fetch, since onStop detaches it.
        photosFetcher.addWatcher(this);
        // Progress stays on until a callback arrives; the callbacks hide it on error or when there
        // are no photos.
        showProgress(true);
        photosFetcher.fetchPhotosFor(oid);
    }

    @Override
    public void photosFinishedDownloading(List<Asset> assets) {
        // The posted photos join the session's own, which loadPhotos put in photoAssets.
        List<Asset> photos = new ArrayList<Asset>(getPreloadedAssets());
        if (assets != null) {
            photos.addAll(assets);
        }
        // photoAssets now holds both sets, e.g. 2 preloaded and 3 posted make 5, and the error
        // path checks it.
        photoAssets = photos;
        // This callback hides progress only when the combined list is empty.
        if (photos.isEmpty()) {
            showProgress(false);
        }
        loadPhotos(photos);
    }

    @Override
    public void photosFinishedDownloadingWithError(String message) {
        CCLogger.warn(TAG, "photosFinishedDownloadingWithError", message);
        showProgress(false);
        // A failed refetch keeps photos already shown; the section is hidden only when none are
        // held.
        if (photoAssets == null || photoAssets.isEmpty()) {
            try {
                getDetailFragmentSafely().showPhotos(false);
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "photosFinishedDownloadingWithError", e.getMessage());
            }
        }
    }

    /** A photo the user shared for the session is on the hub now: fetch the users' photos again to show it. */
    @Override
    public void onPhotoShareFinished() {
        if (_dataObject != null) {
            fetchUserPhotos(_dataObject.getOid());
        }
    }

    @Override
    public void onStop() {
        if (photosFetcher != null) {
            // Only the watcher is removed; the fetcher is kept for a later fetch.
            photosFetcher.removeWatcher(this);
        }
    }
    /********************** End User photos *****************************/

    /**
     * "Mon, Mar 2, 9:00 AM - 10:30 AM" in the selected event's time zone; only the day for an
     * all-day entry; "" without a start.
     */
    static String formatTimeSpan(Date start, Date end, boolean allDay) {
        if (start == null) {
            return "";
        }
        SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
        // Without a selected event time zone the day is formatted in the device's default zone.
        if (Event.getSelectedEventTimeZone() != null) {
            day.setTimeZone(Event.getSelectedEventTimeZone());
        }
        StringBuilder text = new StringBuilder(day.format(start));
        // An all-day session gives only the day, e.g. "Mon, Mar 2".
        if (!allDay) {
            text.append(", ").append(DateUtility.formatTimeOnly(start, Event.getSelectedEventTimeZone()));
            // Without an end only the start time follows, e.g. "Mon, Mar 2, 9:00 AM".
            if (end != null) {
                text.append(" - ").append(DateUtility.formatTimeOnly(end, Event.getSelectedEventTimeZone()));
            }
        }
        return text.toString();
    }

    /**
     * Required by Parcelable; instances are rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<ActivityLayoutBuilder> CREATOR = new Parcelable.Creator<ActivityLayoutBuilder>() {
        @Override
        public ActivityLayoutBuilder createFromParcel(Parcel in) {
            return new ActivityLayoutBuilder(in);
        }

        @Override
        public ActivityLayoutBuilder[] newArray(int size) {
            return new ActivityLayoutBuilder[size];
        }
    };
}
