/*
 * Backs the contact list: turns model items into rows, picks a row layout by contact status plus a
 * header row for pending contacts, and serves the alphabetical fast scroll index. getView inflates
 * the header, or builds or reuses a ContactItemView subclass, fills its text and gives the
 * thumbnail an image loadable when the contact has an avatar URL. Section data is rebuilt from
 * ContactsModel.getAlphabeticalSections when the adapter is constructed and whenever the model
 * finishes loading or changes. getPositionForSection and getSectionForPosition read from that
 * data. Rows keep the image handler they were built with, so setHandler affects only rows created
 * afterwards.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.RefreshingDataSourceAdapter;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ContactsDataSourceAdapter extends RefreshingDataSourceAdapter implements SectionIndexer
{

    public static final String TAG = ContactsDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

    /**
     * Handed to each new row's thumbnail; reused rows are not updated when this changes.
     */
    private ILoadableHandler _handler;

    /**
     * Section key to number of rows in that section, in the order ContactsModel returns them.
     */
    private LinkedHashMap<String, Integer> sections;

    /**
     * Section key to the position of its first row, built as a running total of the counts.
     */
    HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();

    /**
     * Ordered section keys; a section number is an index into this list.
     */
    ArrayList<String> sectionsList = new ArrayList<String>();

    ImageBinder _imageBinder;

    /**
     * One listener shared by every pending row; rows tell contacts apart through their button
     * tags.
     */
    private final ContactShareClickListener _sharedClickListener;


    public ContactsDataSourceAdapter(ImageBinder binder, View loadingView, ContactShareClickListener listener)
    {
        super(loadingView);
        this._imageBinder = binder;

        // setup our alphabet list to use for section indexer
        setupAlphabeticalSections();
        _sharedClickListener = listener;
    }

    ILoadable getLoadable(Contact item)
    {
        // Contacts without an avatar URL get a null loadable, which clears any image left on a
        // reused thumbnail.
        return !this.isLoadable(item) ? null : this._imageBinder.getLoadable(item);
    }

    public void setHandler(ILoadableHandler handler)
    {
        this._handler = handler;
    }

    private boolean isLoadable(Contact item)
    {
        return item != null && !StringUtility.isNullOrEmpty(item.getAvatarUrl());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view;

        // Type is -1 for the pending header and 0, 1 or 2 for pending, accepted and requested
        // contacts.
        int type = this.getItemViewType(position);

        // -1 is the pending contacts header
        if (-1 == type)
        {
            // The header is inflated anew on every call because -1 matches
            // AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list never recycles header views.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pending_contacts_layout, parent, false);
            TextView tv = (TextView) view.findViewById(R.id.cc_pending_contact_count);
            PendingContactsHeader header = (PendingContactsHeader) this.getItem(position);
            tv.setText(header.getPendingCount());
        } else
        {
            ContactItem contactItem = (ContactItem) (getModel().getItem(position));
            Contact contact = contactItem.getContact();

            if (DEBUG) CCLogger.log(TAG, "getView", String.format("contact = %s, position = %s, convertView = %s, parent = %s", contact, position, convertView, parent));

            ContactItemView row;

            if (convertView == null || !(convertView instanceof ContactItemView))
            {
                // Pending rows get the shared click listener and the contact's oid here when the
                // row is created, and again when a pending row is reused.
                row = setupViewDataByLayoutType(parent.getContext(), type, contact);
                row.contactThumbnail.setBitmapHandler(this._handler);

                convertView = row;
            } else
            {
                row = (ContactItemView) convertView;
                // A reused pending row is rebound because its button tags still hold the oid of
                // the contact it showed before.
                if (row instanceof PendingContactView)
                    ((PendingContactView) row).initializeButtonListener(_sharedClickListener, contact);
            }

            // Text is set on every call, new or reused, so a recycled row never keeps another
            // contact's name or details.
            row.setupView(contact);
            row.contactThumbnail.setLoadable(this.getLoadable(contact));

            view = convertView;
        }

        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        // Pending, Accepted and Requested contact views
        return 3;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Default type
        int type = -1;
        // Only items that are ContactItem with status pending, accepted or requested get 0 to 2;
        // everything else keeps -1.
        IContactItem contactItem = (IContactItem) this.getItem(position);

        if (contactItem instanceof ContactItem)
        {
            Contact c = ((ContactItem) contactItem).getContact();
            Contact.Status status = c.getStatusEnum();

            switch (status)
            {
                case pending:
                    type = 0;
                    break;

                case accepted:
                    type = 1;
                    break;

                case requested:
                    type = 2;
                    break;

                default:
                    break;
            }
        }

        return type;
    }

    @Override
    public Object[] getSections()
    {
        // Section keys in the same order as sectionsList, so an index into this array is a valid
        // section number.
        return sectionsList.toArray();
    }

    @Override
    public int getPositionForSection(int section)
    {
        //check for empty lists, nothing found, etc
        int returnVal = 0;

        if (DEBUG) CCLogger.log(TAG, "getPositionForSection", String.format("section = %s", section));

        // An out-of-range section or a key with no stored position falls back to row 0.
        if (section >= 0 && section < sectionsList.size())
        {
            Integer value = sectionToItemMap.get(sectionsList.get(section));

            if (value != null)
            {
                returnVal = value;
            }
        }

        return returnVal;
    }

    @Override
    public int getSectionForPosition(int position)
    {
        int returnVal = 0;

        // The header row belongs to the first section.
        if (getModel().getItem(position) instanceof PendingContactsHeader)
            return 0;

        ContactItem ppList = (ContactItem) getModel().getItem(position);
        Contact p = ppList.getContact();

        String diplayName = p.displayName();

        if (diplayName != null && diplayName.length() > 0)
        {
            // The first character of the display name picks the section. The match is exact and
            // case-sensitive. A letter that is not a key, or an empty or null name, gives 0.
            String section = diplayName.substring(0, 1);
            int index = sectionsList.indexOf(section);
            if (index >= 0)
                returnVal = index;
        }

        return returnVal;
    }

    @Override
    public void modelDidFinishLoad(IModel model)
    {
        super.modelDidFinishLoad(model);
        setupAlphabeticalSections();
    }

    @Override
    public void modelDidChange(IModel model)
    {
        super.modelDidChange(model);
        setupAlphabeticalSections();
    }

    private void setupAlphabeticalSections()
    {
        ContactsModel cModel = (ContactsModel) this.getModel();
        if (this.getModel() != null)
        {
            String nameQuery = cModel.getQuery();

            // The sections come from the current name query, so the index follows the filtered
            // list.
            sections = cModel.getAlphabeticalSections(nameQuery);
            if (sections != null)
            {
                // The key list is replaced on each rebuild, and stored positions are overwritten
                // key by key.
                sectionsList = new ArrayList<>(sections.keySet());
                int totalRows = 0;
                // Running total example: counts A=3, B=2, C=4 give positions A=0, B=3, C=5.
                for (String index : sections.keySet())
                {
                    int indexCount = sections.get(index);
                    // A null key gets no position, and its count is not added to the total.
                    if (index != null)
                    {
                        sectionToItemMap.put(index, totalRows);
                        totalRows += indexCount;
                    }
                }
            }
        }
    }

    private ContactItemView setupViewDataByLayoutType(Context context, int type, Contact contact)
    {
        ContactItemView view;

        // Picks the row class by type; any unknown type falls back to the accepted layout.
        switch (type)
        {
            case 0:
                PendingContactView pvView = new PendingContactView(context, this._handler);

                // set up "Accept" and "Ignore" buttons and store contact oid on "tag" property of buttons
                pvView.initializeButtonListener(_sharedClickListener, contact);
                view = pvView;
                break;

            case 1:
                view = new AcceptedContactView(context, this._handler);
                break;

            case 2:
                view = new RequestedContactView(context, this._handler);
                break;

            default:
                //Default if type not found
                view = new AcceptedContactView(context, this._handler);
                break;
        }

        return view;
    }

    /**
     * Contact View for Pending Contacts on Contact List.
     */
    public static class PendingContactView extends ContactItemView
    {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_pending_contact;

        public Button accept;
        public Button ignore;

        public PendingContactView(Context context, ILoadableHandler handler)
        {
            super(context, handler);
        }

        @Override
        void init(Context context)
        {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        /**
         * Must run after init has inflated the layout, since both buttons are found in it; the
         * tags are read back by ContactShareClickListener.onClick.
         */
        public void initializeButtonListener(View.OnClickListener listener, Contact contact)
        {
            // set up buttons, listener and store contact oid on "tag" property to be used when handling click on buttons.
            accept = (Button) findViewById(R.id.cc_my_contact_pending_contact_accept_button);
            accept.setOnClickListener(listener);
            accept.setTag(contact.getOid());

            ignore = (Button) findViewById(R.id.cc_my_contact_pending_contact_ignore_button);
            ignore.setOnClickListener(listener);
            ignore.setTag(contact.getOid());
        }
    }

    /**
     * Contact View for Requested Contacts on Contact List.
     */
    public static class RequestedContactView extends ContactItemView
    {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_requested_contact;

        public RequestedContactView(Context context, ILoadableHandler handler)
        {
            super(context, handler);
        }

        @Override
        void init(Context context)
        {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }

        /**
         * Requested rows set only the name; job title and organization stay as the layout inflates
         * them.
         */
        @Override
        public void setupView(Contact contact)
        {
            //Name
            contactName.setText(contact.displayNameWithSuffix());
        }
    }

    /**
     * Contact View for Accepted Contacts on Contact List.
     */
    public static class AcceptedContactView extends ContactItemView
    {
        public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_accepted_contact;

        public AcceptedContactView(Context context, ILoadableHandler handler)
        {
            super(context, handler);
        }

        @Override
        void init(Context context)
        {
            LayoutInflater.from(context).inflate(LAYOUT_RESOURCE_ID, this);
        }
    }

    /**
     * Base Class for Contact Cells, containing Thumbnail, Name, Organization and Title
     * <p/>
     * All the other extended classes Accepted, Requested and Pending, inherits from this one.
     */
    public static abstract class ContactItemView extends StyledLinearLayout
    {
        public StyledTextView contactName;
        public StyledTextView jobTitle;
        public StyledTextView organization;
        public LoadableImageView contactThumbnail;


        /**
         * init runs before initializeViewItems because subclasses inflate the layout there, and
         * the child views found next exist only after that.
         */
        public ContactItemView(Context context, ILoadableHandler handler)
        {
            super(context, null);
            init(context);
            initializeViewItems(handler);
        }

        /**
         * Sets up the view ie contact name, organization, and job title.
         *
         * @param contact data that will display on the ContactCell
         */
        public void setupView(Contact contact)
        {
            //Name
            contactName.setText(contact.displayNameWithSuffix());

            //Job title
            if (StringUtility.isNullOrEmpty(contact.getJobTitle()))
                jobTitle.setVisibility(View.GONE);
            else
            {
                jobTitle.setVisibility(View.VISIBLE);
                jobTitle.setText(contact.getJobTitle());
            }

            //Company
            if (StringUtility.isNullOrEmpty(contact.getOrganizationName()))
                organization.setVisibility(GONE);
            else
            {
                organization.setVisibility(VISIBLE);
                organization.setText(contact.getOrganizationName());
            }

        }

        /**
         * Responsible to setup all the Contact Item View cells and their properties.
         */

        void initializeViewItems(ILoadableHandler handler)
        {
            contactThumbnail = (LoadableImageView) this.findViewById(R.id.list_item_async_image);
            contactThumbnail.setBitmapHandler(handler);
            contactName = (StyledTextView) findViewById(R.id.cc_my_contact_contact_name);
            organization = (StyledTextView) findViewById(R.id.cc_my_contact_organization);
            jobTitle = (StyledTextView) findViewById(R.id.cc_my_contact_title);
        }

        /**
         * Each subclass inflates its own layout into this view; the layout must contain the ids
         * initializeViewItems looks up.
         */
        abstract void init(Context context);

    }
}
