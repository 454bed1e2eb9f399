/*
 * Shows one organization record on the detail screen. initModelObject looks the record up by oid
 * and stores it in _dataObject, which the getters and loaders below read; the title and text
 * getters return null while it is unset. After the record fetch, the card gets its name, booth and
 * logo, and the contact rows are loaded. After the related fetch, tags, sessions and both kinds of
 * survey follow. The contact rows come from maps keyed by a localized label: address, phones,
 * e-mail and website.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;

/**
 * Builds the detail screen for an exhibitor or sponsor (organization): name and booth, logo,
 * description, address, phones, e-mail and website, tags, related sessions and surveys.
 */
public class OrganizationLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = OrganizationLayoutBuilder.class.getSimpleName();

    /**
     * Current record; set by initModelObject and cleared by resetModelObject.
     */
    private Organization _dataObject;

    public OrganizationLayoutBuilder() {
        super();
    }

    /**
     * Used by CREATOR; reading the parcel is left to the base class.
     */
    public OrganizationLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_organization;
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
        // The cast matches the class passed to the lookup; whatever comes back, null included, is
        // both stored and returned.
        _dataObject = (Organization) SyncObject.findFirstByOid(Organization.class, oid);
        return _dataObject;
    }

    @Override
    String getTagDetailBaseUrl() {
        // The %s takes a tag oid, so tag oid t1 yields ...tag_oid=t1&queryPageSize=20, a
        // first-level list of organizations with that tag.
        return "nx://multilevelList/?listName=OrganizationsByTag&listLevel=1&tag_oid=%s&queryPageSize=20";
    }

    @Override
    public String getDetailTextForModelObject() {
        return _dataObject == null ? null : _dataObject.getOrganizationDescription();
    }

    @Override
    public String getCardTitle() {
        return _dataObject == null ? null : _dataObject.getOrganizationName();
    }

    @Override
    protected void onPostObjectFetch(SyncObject syncObject) {
        // The base handling runs first; contact rows then load only when the fetch found a record.
        super.onPostObjectFetch(syncObject);
        if (syncObject != null) {
            loadContactInfo();
        }
    }

    @Override
    protected void loadCard() {
        // Without a record nothing is filled and the layout keeps its defaults.
        if (_dataObject == null) {
            return;
        }
        try {
            View view = getDetailViewSafely();

            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            // The booth number is the exhibitor's subtitle.
            TextView subtitle = (TextView) view.findViewById(R.id.list_item_subtitle);
            String booth = _dataObject.getAsString("booth");
            // A booth of A12 fills the subtitle through the detail_booth format string; a null or
            // empty booth hides it with GONE so it takes no space.
            if (StringUtility.isNullOrEmpty(booth)) {
                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setText(getDetailFragmentSafely().getResources().getString(R.string.detail_booth, booth));
                subtitle.setVisibility(View.VISIBLE);
            }

            loadAssetAnimated(_dataObject.imageMainAsset(), R.id.list_item_async_image, true);

            // Notes and bookmarks are set up through the host fragment once the card fields are
            // filled.
            getDetailFragmentSafely().setupNotes();
            getDetailFragmentSafely().setupBookmarks();
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard", String.format("Unable to load card: %s", e.getMessage()));
        }
    }

    @Override
    protected void onPostRelatedObjectFetch() {
        loadRelatedTags();
        loadRelatedActivities();
        // Surveys load by type, standard first and then polling, each in its own call.
        loadRelatedSurveysWithType(Survey.SurveyType.STANDARD);
        loadRelatedSurveysWithType(Survey.SurveyType.POLLING);
    }

    @Override
    protected LinkedHashMap<String, String> getAddressConcatenated() {
        // LinkedHashMap keeps insertion order; each key is a localized label and each value is the
        // text shown under it.
        LinkedHashMap<String, String> address = new LinkedHashMap<String, String>();
        String formattedAddress = InformationFormatter.formatAddress(_dataObject);
        // An empty formatted address gives an empty map instead of a labelled blank row.
        if (formattedAddress.length() > 0) {
            try {
                // The label comes from the library's R class, not the app's.
                address.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_address), formattedAddress);
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "getAddressConcatenated", e.getMessage());
            }
        }
        return address;
    }

    @Override
    protected LinkedHashMap<String, String> buildPhoneNumberMap() {
        LinkedHashMap<String, String> phones = new LinkedHashMap<String, String>();
        // Filling is left to the inherited extractPhoneNumbers, which is given the record
        // directly.
        extractPhoneNumbers(phones, _dataObject);
        return phones;
    }

    @Override
    protected LinkedHashMap<String, String> buildEmailsMap() {
        LinkedHashMap<String, String> emails = new LinkedHashMap<String, String>();
        // A missing record or an empty e-mail field both leave the map empty.
        String email = _dataObject == null ? null : _dataObject.getAsString("email");
        if (!StringUtility.isNullOrEmpty(email)) {
            try {
                emails.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_email), email);
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "buildEmailsMap", e.getMessage());
            }
        }
        return emails;
    }

    @Override
    protected LinkedHashMap<String, String> buildSocialMap() {
        LinkedHashMap<String, String> social = new LinkedHashMap<String, String>();
        // The website is the only entry of the social map; without one the map is empty.
        String website = _dataObject == null ? null : _dataObject.getAsString("website");
        if (!StringUtility.isNullOrEmpty(website)) {
            try {
                social.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website), website);
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "buildSocialMap", e.getMessage());
            }
        }
        return social;
    }

    /**
     * Required by Parcelable; instances are rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<OrganizationLayoutBuilder> CREATOR = new Parcelable.Creator<OrganizationLayoutBuilder>() {
        @Override
        public OrganizationLayoutBuilder createFromParcel(Parcel in) {
            return new OrganizationLayoutBuilder(in);
        }

        @Override
        public OrganizationLayoutBuilder[] newArray(int size) {
            return new OrganizationLayoutBuilder[size];
        }
    };
}
