/*
 * Builds the detail screen for a person reached from the attendee list. initModelObject loads the
 * Attendee record for an oid. If the contact sharing handler reports that oid as a contact, it
 * replaces the record with the Contact of the same oid and sets isContact. After the fetch,
 * onPostObjectFetch either hides the bio and shows a private prompt, or loads contact info.
 * loadCard fills the name, subtitle and icon. The map builders return label-to-value entries in
 * insertion order. Every method that reads _dataObject relies on initModelObject having run first.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.ContactablePerson;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.StyledImageView;
import com.pelnenix.view.StyledTextView;

import java.util.LinkedHashMap;

public class AttendeeLayoutBuilder extends DetailLayoutBuilder {

    private static final String TAG = AttendeeLayoutBuilder.class.getSimpleName();

    /**
     * Consulted only in initModelObject to decide whether the model should come from the Contact
     * table instead of the Attendee table.
     */
    private final ContactSharingHandler _contactSharingHandler = new ContactSharingHandler();
    /**
     * Holds either an Attendee or a Contact, depending on isContact; the card, description and map
     * builders all dereference it.
     */
    private ContactablePerson _dataObject;
    /**
     * Set by initModelObject and left unchanged by resetModelObject; when true, the privacy check
     * in onPostObjectFetch is bypassed.
     */
    private boolean isContact;

    public AttendeeLayoutBuilder() {
        super();
    }

    /**
     * Restores only the base class state; neither the model object nor isContact is read from the
     * parcel, so initModelObject must run again after unparceling.
     */
    public AttendeeLayoutBuilder(Parcel in) {
        super(in);
    }

    @Override
    protected void onPostObjectFetch(SyncObject syncObject) {
        super.onPostObjectFetch(syncObject);
        if (syncObject != null) {
            // Runs before the view lookup, so the one-tap buttons are still requested when getting
            // the detail view fails and the method returns early.
            loadOneTapButtons(syncObject.getOid());

            View detailView;
            try {
                detailView = getDetailViewSafely();
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "build: failed. e=" + e.getMessage());
                return;
            }

            // The record is treated as private only when it is not a shared contact and isPublic
            // is false; a non-public attendee who is a contact still shows the bio and contact
            // info.
            if (!isContact && !_dataObject.isPublic()) {
                View header = detailView.findViewById(R.id.cc_event_guide_detail_description_section_header);
                if (header != null) {
                    header.setVisibility(View.GONE);
                }

                View view = detailView.findViewById(R.id.cc_event_guide_detail_description_container);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                View descriptionContainer = detailView.findViewById(R.id.cc_event_guide_detail_description_section_header);
                if (descriptionContainer != null) {
                    descriptionContainer.setVisibility(View.GONE);
                }

                showPrivate(detailView, true);
            } else {
                // Contact info is loaded only on this branch, so a private attendee never gets it
                // from this method.
                loadContactInfo();
                showPrivate(detailView, false);
            }
        }
    }

    /**
     * Shows the private prompt and the lock icon together when show is true, and hides both
     * otherwise.
     */
    private void showPrivate(View detailView, boolean show) {
        StyledTextView prompt = (StyledTextView) detailView.findViewById(R.id.private_prompt);
        prompt.setVisibility(show ? View.VISIBLE : View.GONE);

        StyledImageView lockIcon = (StyledImageView) detailView.findViewById(R.id.lock);
        lockIcon.setVisibility(!show ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getLayoutID() {
        return R.layout.view_detail_attendee;
    }

    @Override
    public void resetModelObject() {
        _dataObject = null;
    }

    @Override
    public SyncObject getModelObject() {
        return _dataObject;
    }

    @Override
    public SyncObject initModelObject(String oid) {
        // The Attendee lookup always runs first; a positive "attendees" contact check then
        // overwrites the result with the Contact that has the same oid.
        _dataObject = (Attendee) SyncObject.findFirstByOid(Attendee.class, oid);

        isContact = _contactSharingHandler.isAContact("attendees", oid);
        if (isContact){
            _dataObject = (Contact) SyncObject.findFirstByOid(Contact.class, oid);
        }

        return _dataObject;
    }

    @Override
    public String getDetailTextForModelObject() {
        String s;
        if (_dataObject == null) {
            s = "";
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
        try {
            TextView title = (TextView) getDetailViewSafely().findViewById(R.id.list_item_title);
            title.setText(getCardTitle());

            TextView subtitle = (TextView) getDetailViewSafely().findViewById(R.id.list_item_subtitle);

            String jobTitle = _dataObject.getJobTitle();
            String organization = _dataObject.getOrganizationName();

            // Job title and organization are joined by a newline only when both are present.
            // "Engineer" and "Sales" give "Engineer\nSales", and an empty title with "Sales" gives
            // "Sales". When both are empty the length stays zero and the subtitle is hidden.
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

            // Attendee cards never show the bookmark button.
            ImageButton bookmarkButton = (ImageButton)getDetailViewSafely().findViewById(R.id.cc_event_compass_list_bookmark);
            bookmarkButton.setVisibility(View.GONE);

            getDetailFragmentSafely().setupNotes();
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "loadCard: failed.  e=" + e.getMessage());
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
     * Attendees load no related objects, so the base step is replaced with nothing.
     */
    @Override
    protected void loadRelatedObjects() {
    }

    @Override
    protected void loadDescription() {
        super.loadDescription();
        try {
            TextView header = (TextView) getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_section_header);
            // Relabels the description section header as the bio after the base class has filled
            // the section.
            header.setText(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_bio));
        } catch (InstantiationException e) {
            CCLogger.warn(TAG,"loadDescription", String.format("Unable to load description: %s", e.getMessage()));
        }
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
        // Adds at most one entry, labelled with the email string; if the fragment cannot be
        // obtained, the map comes back empty.
        if ((!StringUtility.isNullOrEmpty(_dataObject.getDisplayEmail()))) {
            try {
                emails.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_email), _dataObject
                        .getDisplayEmail());
            } catch (InstantiationException e) {
                CCLogger.warn(TAG,"buildEmailsMap", String.format("Unable to buildEmailsMap: %s", e.getMessage()));
            }
        }
        return emails;
    }


    @Override
    protected LinkedHashMap<String, String> buildSocialMap() {
        LinkedHashMap<String, String> social = new LinkedHashMap<String, String>();

        // All lookups share one try block, so a failure to get the fragment stops the map partway
        // and returns the entries added up to that point.
        try {
            if (!StringUtility.isNullOrEmpty(_dataObject.getWebsite())) {
                social.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website), _dataObject.getWebsite());
            }

            if (!StringUtility.isNullOrEmpty(_dataObject.getWebsite2())) {
                String key;
                // Only null is checked here. A non-null first website, even an empty one, makes
                // this entry use the second-website label. A null first website lets it take the
                // plain website label, which is free because no first entry was added.
                if (_dataObject.getWebsite() != null) {
                    key = getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website_two);
                }
                else {
                    key = getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_website);
                }
                social.put(key, _dataObject.getWebsite2());
            }

            if (!StringUtility.isNullOrEmpty(_dataObject.getLinkedinUrl())) {
                social.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_linkedin), _dataObject
                        .getLinkedinUrl());
            }

            if (!StringUtility.isNullOrEmpty(_dataObject.getTwitterUrl())) {
                // The Twitter label is lowercased before it is used as the key.
                social.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_twitter).toLowerCase(), _dataObject
                        .getTwitterUrl());
            }

            if (!StringUtility.isNullOrEmpty(_dataObject.getFacebookUrl())) {
                social.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_facebook), _dataObject
                        .getFacebookUrl());
            }
        } catch (InstantiationException e) {
            CCLogger.warn(TAG, "buildSocialMap: failed to build map.  e=" + e.getMessage());
        }
        return social;
    }

    @Override
    protected LinkedHashMap<String, String> getAddressConcatenated() {
        LinkedHashMap<String, String> address = new LinkedHashMap<String, String>();

        String formattedAddress = InformationFormatter.formatAddress(_dataObject);
        // The address entry is added only when the formatted address is non-empty.
        if (formattedAddress.length() > 0) {
            try {
                address.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_address), formattedAddress);
            } catch (InstantiationException e) {
                CCLogger.warn(TAG, "getAddressConcatenated: failed.  e=" + e.getMessage());
            }
        }
        return address;
    }

    /**
     * Android reads this public static CREATOR to rebuild the builder from a Parcel through the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<AttendeeLayoutBuilder> CREATOR = new Parcelable.Creator<AttendeeLayoutBuilder>() {
        @Override
        public AttendeeLayoutBuilder createFromParcel(Parcel in) {
            return new AttendeeLayoutBuilder(in);
        }

        @Override
        public AttendeeLayoutBuilder[] newArray(int size) {
            return new AttendeeLayoutBuilder[size];
        }
    };
}
