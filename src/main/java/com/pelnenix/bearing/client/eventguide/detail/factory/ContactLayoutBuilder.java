/*
 * Builds the detail screen for a Contact record, reusing the attendee detail layout.
 * initModelObject loads the Contact for an oid. After the fetch, onPostObjectFetch loads one-tap
 * buttons and contact info with no privacy check. loadCard fills the title, a job
 * title/organization subtitle and the icon. It also shows a scanned-contact warning when
 * applicable. The map builders return label-to-value entries in insertion order and return empty
 * maps when no contact is loaded.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledImageButton;
import com.pelnenix.view.StyledTextView;

import java.util.LinkedHashMap;

public class ContactLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = ContactLayoutBuilder.class.getSimpleName();

    /**
     * Set only by initModelObject; loadCard and the email and social builders check it for null,
     * while the phone and address builders pass it on as is.
     */
    private Contact _dataObject;

    public ContactLayoutBuilder(){
        super();
    }

    public ContactLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    protected void onPostObjectFetch(SyncObject syncObject) {
        super.onPostObjectFetch(syncObject);
        // Every fetched contact gets one-tap buttons and contact info, whatever its visibility.
        if (syncObject != null) {
            loadOneTapButtons(syncObject.getOid());
            loadContactInfo();
        }

    }

    @Override
    public int getLayoutID() {
        // Contacts share the attendee layout, so the view ids used below come from that layout.
        return R.layout.view_detail_attendee;
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        _dataObject = (Contact) SyncObject.findFirstByOid(Contact.class, oid);
        return _dataObject;
    }

    @Override
    public String getDetailTextForModelObject() {
        String s;
        if (_dataObject == null) {
            s = null;
        } else {
            StringBuilder toReturn = new StringBuilder();
            if (!StringUtility.isNullOrEmpty(_dataObject.getBio())) {
                toReturn.append(_dataObject.getBio());
            }
            s = toReturn.toString();
        }
        return s;
    }

    @Override
    protected void loadCard() {
        // Does nothing when no contact is loaded, leaving the card as inflated.
        if (_dataObject != null) {
            try {
                View view = getDetailViewSafely();

                StyledImageButton bookmarkButton = (StyledImageButton) view.findViewById(R.id.cc_event_compass_list_bookmark);
                if (bookmarkButton != null) {
                    bookmarkButton.setVisibility(View.GONE);
                }

                // The scanned-contact warning is only ever made visible here, never hidden.
                if (_dataObject.isScannedContact()) {
                    StyledTextView header = (StyledTextView) view.findViewById(R.id.cc_event_guide_scanned_contact_warning_header);
                    header.setVisibility(View.VISIBLE);
                }

                TextView title = (TextView) view.findViewById(R.id.list_item_title);
                title.setText(getCardTitle());

                TextView subtitle = (TextView) getDetailViewSafely().findViewById(R.id.list_item_subtitle);

                String jobTitle = _dataObject.getJobTitle();
                String organization = _dataObject.getOrganizationName();

                // Same subtitle rule as for attendees: "Engineer" with "Sales" gives
                // "Engineer\nSales"; two empty values hide the subtitle.
                if (StringUtility.isNullOrEmpty(jobTitle)) jobTitle = "";
                StringBuilder subTitle = new StringBuilder(jobTitle);

                if (!StringUtility.isNullOrEmpty(organization) && subTitle.length() > 0) subTitle.append("\n");

                if (StringUtility.isNullOrEmpty(organization)) organization = "";
                subTitle.append(organization);

                if (subTitle.length() > 0) {
                    subtitle.setText(subTitle.toString());
                    subtitle.setVisibility(View.VISIBLE);
                } else {
                    subtitle.setVisibility(View.GONE);
                }

                ILoadable icon = _dataObject.getIcon();
                loadAssetAnimated(icon, R.id.list_item_async_image);

                getDetailFragmentSafely().setupNotes();
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "loadCard: failed.  e=" + e.getMessage());
            }
        }
    }

    @Override
    public String getCardTitle() {
        String toReturn = null;
        if (_dataObject != null) {
            toReturn = _dataObject.displayNameWithSuffix();
        }
        return toReturn;
    }

    /**
     * Template for tag links; the %s is filled with the tag oid, and each query page holds 20
     * entries.
     */
    @Override
    String getTagDetailBaseUrl() {
        return "nx://multilevelList/?listName=PeopleByTag&listLevel=1&tag_oid=%s&queryPageSize=20";
    }

    @Override
    protected void loadDescription() {
        super.loadDescription();
        try {
            TextView header = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_section_header);
            header.setText(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_bio));
        } catch (InstantiationException e) {
        }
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
        if (_dataObject != null) {
            // Adds at most one email entry, and only when the display email is non-empty.
            if ((!StringUtility.isNullOrEmpty(_dataObject.getDisplayEmail()))) {
                emails.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_email), _dataObject.getDisplayEmail());
            }
        }
        return emails;
    }


    @Override
    protected LinkedHashMap<String, String> buildSocialMap() {
        LinkedHashMap<String, String> social = new LinkedHashMap<String, String>();
        if (_dataObject != null) {
            // Both sides of this condition give the plain website label, so the first website is
            // always keyed with it.
            if (!StringUtility.isNullOrEmpty(_dataObject.getWebsite())){ social.put(_dataObject
                    .getWebsite2() != null ? getDetailFragment().getResources()
                    .getString(com.pelnenix.bearing.R.string.cc_website) : getDetailFragment()
                        .getResources().getString(com.pelnenix.bearing.R.string.cc_website),
                    _dataObject.getWebsite()); }
            if (!StringUtility.isNullOrEmpty(_dataObject.getWebsite2())) {
                // A non-null first website gives the second-website label; otherwise the plain
                // website label is used, which the first entry did not take.
                social.put(_dataObject.getWebsite() != null ? getDetailFragment()
                            .getResources().getString(com.pelnenix.bearing.R.string.cc_website_two) : getDetailFragment()
                        .getResources().getString(com.pelnenix.bearing.R.string.cc_website), _dataObject.getWebsite2());
            }
            if (!StringUtility.isNullOrEmpty(_dataObject.getLinkedinUrl())) { social.put(getDetailFragment().getResources().getString(com.pelnenix.bearing.R.string.cc_linkedin), _dataObject
                    .getLinkedinUrl()); }
            // The Twitter label is lowercased before it is used as the key.
            if (!StringUtility.isNullOrEmpty(_dataObject.getTwitterUrl())) { social.put(getDetailFragment()
                    .getResources().getString(com.pelnenix.bearing.R.string.cc_twitter).toLowerCase(), _dataObject
                    .getTwitterUrl()); }
            if (!StringUtility.isNullOrEmpty(_dataObject.getFacebookUrl())) { social.put(getDetailFragment()
                    .getResources().getString(com.pelnenix.bearing.R.string.cc_facebook), _dataObject
                    .getFacebookUrl()); }
        }

        return social;
    }

    /**
     * Android reads this public static CREATOR to rebuild the builder from a Parcel; only the base
     * state is restored, so initModelObject must run again.
     */
    public static final Parcelable.Creator<ContactLayoutBuilder> CREATOR = new Parcelable.Creator<ContactLayoutBuilder>() {
        @Override
        public ContactLayoutBuilder createFromParcel(Parcel in) {
            return new ContactLayoutBuilder(in);
        }

        @Override
        public ContactLayoutBuilder[] newArray(int size) {
            return new ContactLayoutBuilder[size];
        }
    };
}
