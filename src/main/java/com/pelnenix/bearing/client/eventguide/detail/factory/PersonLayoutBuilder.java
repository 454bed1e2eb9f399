/*
 * Shows one person record: display name, a subtitle built by InformationFormatter, photo and bio,
 * then tags, sessions and both kinds of survey. initModelObject stores the record in _dataObject
 * for the getters and loaders below. After the fetch, the one-tap buttons load for the record's
 * oid. loadDescription relabels the description header as the bio section after the base class
 * fills it.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

/**
 * Builds the detail screen for a speaker (person): name, job title and organization, photo, bio,
 * one-tap social buttons, tags, the sessions the person presents and related surveys.
 */
public class PersonLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = PersonLayoutBuilder.class.getSimpleName();

    /**
     * Current person; set by initModelObject and cleared by resetModelObject.
     */
    private Person _dataObject;

    public PersonLayoutBuilder() {
        super();
    }

    public PersonLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_person;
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
        // Whatever the lookup returns, null included, is stored and returned.
        _dataObject = (Person) SyncObject.findFirstByOid(Person.class, oid);
        return _dataObject;
    }

    @Override
    String getTagDetailBaseUrl() {
        // The %s takes a tag oid, so tag oid t1 yields a first-level list of people with tag t1,
        // 20 per page.
        return "nx://multilevelList/?listName=PeopleByTag&listLevel=1&tag_oid=%s&queryPageSize=20";
    }

    @Override
    public String getDetailTextForModelObject() {
        return _dataObject == null ? null : _dataObject.getBio();
    }

    @Override
    public String getCardTitle() {
        // The title comes from displayName rather than from a raw field.
        return _dataObject == null ? null : _dataObject.displayName();
    }

    @Override
    protected void onPostObjectFetch(SyncObject syncObject) {
        super.onPostObjectFetch(syncObject);
        // The one-tap buttons need the fetched record's oid, so they load only when a record was
        // found.
        if (syncObject != null) {
            loadOneTapButtons(syncObject.getOid());
        }
    }

    @Override
    protected void loadCard() {
        if (_dataObject == null) {
            return;
        }
        try {
            View view = getDetailViewSafely();

            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            // The formatter builds the subtitle from the record; a null or empty result hides the
            // view with GONE, and any other result shows it.
            String text = InformationFormatter.formatSubtitle(_dataObject);
            subtitle.setText(text);
            subtitle.setVisibility(StringUtility.isNullOrEmpty(text) ? View.GONE : View.VISIBLE);

            loadAssetAnimated(_dataObject.imageMainAsset(), R.id.list_item_async_image, true);

            // Notes and bookmarks are set up through the host fragment after the card fields are
            // filled.
            getDetailFragmentSafely().setupNotes();
            getDetailFragmentSafely().setupBookmarks();
        } catch (InstantiationException e) {
            // A failed safe accessor leaves the card partly filled and logs a warning.
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", e.getMessage()));
        }
    }

    @Override
    protected void loadDescription() {
        // The base class fills the description first; the header text is replaced afterwards so
        // that it reads as the bio label.
        super.loadDescription();
        try {
            TextView header = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_section_header);
            header.setText(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_bio));
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadDescription", String.format("Unable to load description: %s", e.getMessage()));
        }
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        loadRelatedTags();
        loadRelatedActivities();
        // Surveys load by type, standard first and then polling.
        loadRelatedSurveysWithType(Survey.SurveyType.STANDARD);
        loadRelatedSurveysWithType(Survey.SurveyType.POLLING);
    }

    /**
     * Required by Parcelable; instances are rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<PersonLayoutBuilder> CREATOR = new Parcelable.Creator<PersonLayoutBuilder>() {
        @Override
        public PersonLayoutBuilder createFromParcel(Parcel in) {
            return new PersonLayoutBuilder(in);
        }

        @Override
        public PersonLayoutBuilder[] newArray(int size) {
            return new PersonLayoutBuilder[size];
        }
    };
}
