/*
 * Builds the detail screen for a Location record. initModelObject loads the Location by oid, and
 * onPostObjectFetch loads its contact info once a record is fetched. loadCard sets the title, then
 * sets up notes, bookmarks, a map link built from the oid and a map preview from the coordinates.
 * The map builders return label-to-value entries in insertion order. Most of them dereference
 * _dataObject without a null check, so they need a loaded location.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.LinkedHashMap;

public class LocationLayoutBuilder extends DetailLayoutBuilder {
    private static final String TAG = LocationLayoutBuilder.class.getSimpleName();

    /**
     * Package-private and set only by initModelObject.
     */
    Location _dataObject;

    public LocationLayoutBuilder() {
        super();
    }

    public LocationLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    protected void onPostObjectFetch(SyncObject syncObject) {
        super.onPostObjectFetch(syncObject);
        // Loads only contact info; locations get no one-tap buttons.
        if (syncObject != null) {
            loadContactInfo();
        }
    }

    @Override
    protected void loadRelatedObjects() {
        //No related objects for the Location Layout Builder.
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_location;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        _dataObject = (Location) SyncObject.findFirstByOid(Location.class, oid);
        return _dataObject;
    }

    @Override
    public String getDetailTextForModelObject() {
        // The detail text is the location description, or null when no location is loaded.
        return _dataObject == null ? null : _dataObject.getLocationDescription();
    }

    @Override
    protected void loadCard() {
        try {
            // Both the view and the fragment are fetched before any setup, so a failure of either
            // skips the whole card and logs an error.
            View view = getDetailViewSafely();
            OnBuildCallback fragment = getDetailFragmentSafely();
            TextView title = (TextView) view.findViewById(R.id.list_item_title);
            title.setText(getCardTitle());
            fragment.setupNotes();
            fragment.setupBookmarks();

            // The map URL is built from the oid alone, with a null table name.
            String mapUrl = NavigatorUrl.detailMapUrlWithTableNameAndOid(null, _dataObject.getOid());
            fragment.setupLocation(mapUrl);
            // The map preview is centred on the location's latitude and longitude.
            fragment.setupMapPreview(_dataObject.getLatitude(), _dataObject.getLongitude());
        } catch (InstantiationException e) {
            CCLogger.error(TAG, "loadCard:", " encountered exception getting view or fragment", e);
        }

    }

    @Override
    public String getCardTitle() {
        String toReturn = null;
        if (_dataObject != null) {
            toReturn = _dataObject.getName();
        }
        return toReturn;
    }

    @Override
    protected LinkedHashMap<String, String> getAddressConcatenated() {
        LinkedHashMap<String, String> address = new LinkedHashMap<String, String>();
        String formattedAddress = InformationFormatter.formatAddress(_dataObject);
        // The address entry is added only when the formatted address is non-empty.
        if (formattedAddress.length() > 0) {
            address.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_address), formattedAddress);
        }
        return address;
    }

    @Override
    protected LinkedHashMap<String, String> buildPhoneNumberMap() {
        LinkedHashMap<String, String> phones = new LinkedHashMap<String, String>();
        extractPhoneNumbers(phones, _dataObject);
        return phones;
    }

    @Override
    protected LinkedHashMap<String, String> buildEmailsMap() {
        LinkedHashMap<String, String> emails = new LinkedHashMap<String, String>();
        // Up to two entries, email first and then email2, each added only when non-empty; a
        // location with only email2 yields a single entry under the second-email label.
        if ((!StringUtility.isNullOrEmpty(_dataObject.getEmail()))) {
            emails.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_email), _dataObject.getEmail());
        }
        if ((!StringUtility.isNullOrEmpty(_dataObject.getEmail2()))) {
            emails.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_email_two), _dataObject.getEmail2());
        }

        return emails;
    }

    @Override
    protected LinkedHashMap<String, String> buildSocialMap() {
        LinkedHashMap<String, String> social = new LinkedHashMap<String, String>();
        // Entries follow the order website, second website, LinkedIn, Twitter with a lowercased
        // label, then Facebook. Both sides of this condition give the plain website label.
        if (!StringUtility.isNullOrEmpty(_dataObject.getWebsite())) {
            social.put(_dataObject.getWebsite2() != null ? getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_website) : getDetailFragment()
                    .getResources().getString(com.pelnenix.bearing.R.string.cc_website), _dataObject.getWebsite());
        }
        if (!StringUtility.isNullOrEmpty(_dataObject.getWebsite2())) {
            // A non-null first website gives the second-website label; otherwise the plain website
            // label is used.
            social.put(_dataObject.getWebsite() != null ? getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_website_two) : getDetailFragment()
                    .getResources().getString(com.pelnenix.bearing.R.string.cc_website), _dataObject.getWebsite2());
        }
        if (!StringUtility.isNullOrEmpty(_dataObject.getLinkedinUrl())) {
            social.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_linkedin), _dataObject.getLinkedinUrl());
        }
        if (!StringUtility.isNullOrEmpty(_dataObject.getTwitterUrl())) {
            social.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_twitter).toLowerCase(), _dataObject.getTwitterUrl());
        }
        if (!StringUtility.isNullOrEmpty(_dataObject.getFacebookUrl())) {
            social.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_facebook), _dataObject.getFacebookUrl());
        }

        return social;
    }

    /**
     * Android reads this public static CREATOR to rebuild the builder from a Parcel; the location
     * field is not restored from it, so initModelObject must run again.
     */
    public static final Parcelable.Creator<LocationLayoutBuilder> CREATOR = new Parcelable.Creator<LocationLayoutBuilder>() {
        @Override
        public LocationLayoutBuilder createFromParcel(Parcel in) {
            return new LocationLayoutBuilder(in);
        }

        @Override
        public LocationLayoutBuilder[] newArray(int size) {
            return new LocationLayoutBuilder[size];
        }
    };
}
