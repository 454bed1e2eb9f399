package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

/**
 * Fills the compact card of one entry of my schedule (the card view of My Schedule): name, time
 * and place, with the rating, bookmark, location, schedule/check-in, reminder and share controls
 * that the hosting card sets up. The card shows no photos, documents or related objects.
 */
public class ScheduleCardLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = ScheduleCardLayoutBuilder.class.getSimpleName();

    private ScheduleItem _dataObject;

    public ScheduleCardLayoutBuilder() {
        super();
    }

    public ScheduleCardLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_schedule_card;
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public void resetModelObject() {
        _dataObject = null;
    }

    /**
     * Public: the cards load their entry before build, so build fills them at once.
     */
    @Override
    public SyncObject initModelObject(String oid) {
        _dataObject = (ScheduleItem) SyncObject.findFirstByOid(ScheduleItem.class, oid);
        return _dataObject;
    }

    @Override
    public String getDetailTextForModelObject() {
        return _dataObject == null ? null : _dataObject.getNote();
    }

    @Override
    public String getCardTitle() {
        return _dataObject == null ? null : _dataObject.getName();
    }

    @Override
    protected void loadCard() {
        if (_dataObject == null) {
            return;
        }
        try {
            View view = getCardViewSafely();
            OnBuildCallback card = getDetailFragmentSafely();

            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            String time = ActivityLayoutBuilder.formatTimeSpan(_dataObject.getStartDatetime(), _dataObject.getEndDatetime(),
                    Boolean.TRUE.equals(_dataObject.getAsBoolean("is_all_day")));
            subtitle.setText(time);
            subtitle.setVisibility(StringUtility.isNullOrEmpty(time) ? View.GONE : View.VISIBLE);

            String location = _dataObject.getLocation();
            TextView locationText = (TextView) view.findViewById(R.id.cc_event_compass_list_location_text);
            locationText.setText(location);
            locationText.setVisibility(StringUtility.isNullOrEmpty(location) ? View.GONE : View.VISIBLE);

            // Only an entry backed by a session with a place gets the map button.
            Activity activity = _dataObject.getBackingActivity();
            String locationOid = activity == null ? null : activity.getLocationOid();
            card.setupLocation(locationOid == null ? null : NavigatorUrl.detailMapUrlWithTableNameAndOid(null, locationOid));
            card.setupLocationLabel(locationOid, location);

            card.setupRatings();
            card.setupBookmarks();
            card.setupNotes();
            card.setupSharingButton();
            card.setupAttendeeCount();
            card.setupSchedulableButton();
            if (_dataObject.getStartDatetime() != null) {
                card.setupRemindableButton(_dataObject);
            } else {
                view.findViewById(R.id.cc_event_compass_list_alarm).setVisibility(View.GONE);
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", e.getMessage()));
        }
    }

    /**
     * The card's view, with this builder's layout inflated into it when the host is still an
     * empty container (a card that does not inflate the layout itself).
     */
    private View getCardViewSafely() throws InstantiationException {
        View view = getDetailViewSafely();
        if (view.findViewById(R.id.view_detail_content_area) == null && view instanceof ViewGroup && getLayoutInflater() != null) {
            getLayoutInflater().inflate(getLayoutID(), (ViewGroup) view, true);
        }
        return view;
    }

    @Override
    protected void loadPhotos() {
        // The card has no gallery.
    }

    @Override
    protected void loadRelatedObjects() {
        // The card shows no related objects.
    }

    /**
     * Required by Parcelable; instances are rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<ScheduleCardLayoutBuilder> CREATOR = new Parcelable.Creator<ScheduleCardLayoutBuilder>() {
        @Override
        public ScheduleCardLayoutBuilder createFromParcel(Parcel in) {
            return new ScheduleCardLayoutBuilder(in);
        }

        @Override
        public ScheduleCardLayoutBuilder[] newArray(int size) {
            return new ScheduleCardLayoutBuilder[size];
        }
    };
}
