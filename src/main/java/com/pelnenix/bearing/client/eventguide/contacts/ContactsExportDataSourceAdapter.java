/*
 * Binds contact rows to a recycled list item layout and supplies fast-scroll section indexing over
 * them. getView reads each ContactItem from the model, reuses or inflates a row, keeps an
 * AcceptedContactView holder in the row's tag, and fills the text fields and thumbnail loadable.
 * Section data comes from the ContactsModel's per-letter counts for its current query.
 * setupAlphabeticalSections turns those counts into an ordered letter list and a
 * letter-to-first-row map, and it reruns after construction and after every model load, failure or
 * change, so the indexer methods read state that follows the latest data.
 */
package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Adapter for controlling view display of contacts in an
 * alphabetically sectioned list.
 *
 **/
public class ContactsExportDataSourceAdapter extends ADataSourceAdapter implements SectionIndexer
{
	public static final String TAG = ContactsExportDataSourceAdapter.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

	private LayoutInflater mInflater;
	/**
	 * Passed to each row holder and its thumbnail only when the row is first inflated, so rows
	 * created before setHandler is called keep the handler they were created with.
	 */
	private ILoadableHandler _handler;

	/**
	 * Letter-to-row-count map last returned by the model; it is read only while the two index
	 * structures below are rebuilt.
	 */
	private LinkedHashMap<String, Integer> sections;

	/**
	 * Maps each section letter to the position of its first row, computed as a running sum of the
	 * preceding section counts.
	 */
	HashMap<String, Integer> sectionToItemMap = new HashMap<String, Integer>();
	/**
	 * Section letters in display order; an index into this list is the section number used by the
	 * SectionIndexer methods.
	 */
	ArrayList<String> sectionsList = new ArrayList<String>();
	ImageBinder _imageBinder;

	/**
	 * Create the adapter from a context and data source
	 * @param context Context to inflate the views from
	 */
	public ContactsExportDataSourceAdapter( Context context, ImageBinder imageBinder )
	{
		super();
		this._imageBinder = imageBinder;
		// Builds the index from whatever model the base class already holds; with no model the
		// check inside changes nothing and the lists stay empty.
		setupAlphabeticalSections();
		mInflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}


	/**
	 * Returns null for a missing contact or one with no avatar URL, so every bind sets the
	 * thumbnail's loadable explicitly rather than leaving the previous contact's on a recycled
	 * row.
	 */
	ILoadable getLoadable(Contact contact) {
		return ! isLoadable(contact) ? null : _imageBinder.getLoadable(contact);
	}


	public void setHandler(ILoadableHandler handler) {
		this._handler = handler;
	}

	private boolean isLoadable(Contact contact) {
		return contact != null && !StringUtility.isNullOrEmpty(contact.getAvatarUrl());
	}


	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView( int position, View convertView, ViewGroup parent )
	{
		AcceptedContactView contactViewHolder;

		// Every position is cast to ContactItem, so the model must hold only contact rows when
		// this adapter is used.
		ContactItem contactItem = (ContactItem) getModel().getItem(position);
		Contact contact = contactItem.getContact();

		if(DEBUG) CCLogger.log(TAG, "getView", String.format("contact = %s, position = %s, convertView = %s, parent = %s", contact, position, convertView, parent));

		// A fresh row gets a holder stored in its tag; a recycled row reuses the holder already
		// there, avoiding repeated view lookups.
		if( convertView == null ) {
			convertView = createViewFromResource(convertView, parent, AcceptedContactView.LAYOUT_RESOURCE_ID);

			contactViewHolder = new AcceptedContactView(convertView, _handler);
			contactViewHolder.contactThumbnail.setBitmapHandler(_handler);
			convertView.setTag( contactViewHolder );

		} else {
			contactViewHolder = (AcceptedContactView) convertView.getTag();
		}
		// Binding runs for new and recycled rows alike, so every field must be reset here from the
		// current contact.
		contactViewHolder.setupView(contact);
		contactViewHolder.contactThumbnail.setLoadable(getLoadable(contact));
		return convertView;
	}

	/**
	 * Inflates with attachToRoot false so the list, not the inflater, adds the row to the parent;
	 * a non-null view is returned unchanged.
	 */
	private View createViewFromResource(View convertView, ViewGroup parent, int resource) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		return view;
	}


	@Override
	public Object[] getSections() {
		// The letters come back in the same order as the section numbers that
		// getPositionForSection accepts.
		return sectionsList.toArray();
	}


	@Override
	public int getPositionForSection(int section) {
		int pos = 0;

		if(DEBUG) CCLogger.log(TAG, "getPositionForSection", String.format("section = %s", section));

		// Is the section within range
		if ((section >= 0) && (section < sectionsList.size())) {
		  // Out-of-range sections and letters with no recorded start both yield position 0.
		  // Example: counts A=3, B=2, C=4 give starts A=0, B=3, C=5, so section 2 returns 5.
		  Integer start = sectionToItemMap.get(sectionsList.get(section));
		  if (start != null) {
			pos = start;
		  }
		}
		return pos;
	}



	@Override
	public int getSectionForPosition(int position) {
		int section = 0;

		ContactItem contactItem = (ContactItem) getModel().getItem(position);
		Contact contact = contactItem.getContact();

		String displayName = contact.displayName();
		// A null or empty display name, or a first character that is no section key, falls back
		// to section 0.
		if (displayName != null && displayName.length() > 0) {
			// The key is the name's first character exactly as stored, matched against the section
			// strings by equals inside indexOf.
			String sectionIndex = displayName.substring(0,1);
			section = Math.max(0, sectionsList.indexOf(sectionIndex));
		}

		return section;
	}








	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModelDelegate#modelDidFinishLoad(com.pelnenix.bearing.client.global.model.list.IModel)
	 */
	@Override
	public void modelDidFinishLoad( IModel model )
	{
		// The base class handles the event first; the section index is then rebuilt so that
		// scrolling matches the rows just loaded.
		super.modelDidFinishLoad( model );
		setupAlphabeticalSections();
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModelDelegate#modelDidFailLoadWithError(com.pelnenix.bearing.client.global.model.list.IModel, java.lang.String)
	 */
	@Override
	public void modelDidFailLoadWithError( IModel model, String error )
	{
		super.modelDidFailLoadWithError( model, error );
		// Rebuilt after a failed load as well, so the index reflects whatever rows the model now
		// holds.
		setupAlphabeticalSections();
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModelDelegate#modelDidChange(com.pelnenix.bearing.client.global.model.list.IModel)
	 */
	@Override
	public void modelDidChange( IModel model )
	{
		super.modelDidChange( model );
		// Same rebuild for a change notification.
		setupAlphabeticalSections();
	}


	private void setupAlphabeticalSections() {


		// Map each section letter to the position of its first row
		ContactsModel contactsModel = (ContactsModel) getModel();

		if (getModel() != null) {

			// Uses the model's current search query so the section counts cover the same filtered
			// rows that getView shows.
			String query = contactsModel.getQuery();
			sections = contactsModel.getAlphabeticalSections(query);
			if (sections != null) {
				// The list keeps the map's insertion order, which follows the model's query
				// ordered by letter.
				sectionsList = new ArrayList<String>(sections.keySet());


			  Iterator<String> itr = sections.keySet().iterator();
			  // Running total of rows in earlier sections. Example: A=3, B=2 put A at 0 and B at
			  // 3, leaving startNumber at 5.
			  int startNumber = 0;
			  while (itr.hasNext()) {
				String sectionCharacter = itr.next();
				int count = sections.get(sectionCharacter);
				if (sectionCharacter != null)
				{
				  sectionToItemMap.put(sectionCharacter, startNumber);
				  startNumber += count;
				}
			  }
			}
		}
	}


	/**
	 * Row holder created once per inflated row; it keeps the looked-up child views so that binding
	 * a recycled row needs no findViewById calls.
	 */
	public static class AcceptedContactView {
		/**
		 * Layout that getView inflates for each new row; the child ids looked up below must exist
		 * in it.
		 */
		public static int LAYOUT_RESOURCE_ID = R.layout.list_item_my_contact_export_contact;

		private View container;
		public LoadableImageView contactThumbnail;
		public StyledTextView contactName;
		public StyledTextView organization;
		public StyledTextView jobTitle;

		public AcceptedContactView(View container, ILoadableHandler handler) {
			this.container = container;
			initializeViewItems(handler);
		}

		/**
		 * Each optional field is hidden when empty and shown otherwise, so a recycled row never
		 * keeps the visibility or text left by the previous contact.
		 */
		public void setupView(Contact contact) {
			contactName.setText(contact.displayNameWithSuffix());

			if( StringUtility.isNullOrEmpty( contact.getJobTitle() ) ) {
				jobTitle.setVisibility( View.GONE );

			} else {
				jobTitle.setVisibility( View.VISIBLE );
				jobTitle.setText( contact.getJobTitle() );
			}

			if( StringUtility.isNullOrEmpty( contact.getOrganizationName() ) ) {
				organization.setVisibility( View.GONE );

			} else {
				organization.setVisibility( View.VISIBLE );
				organization.setText( contact.getOrganizationName() );
			}

		}

		/**
		 * Must run against the inflated container before setupView, because the view fields stay
		 * null until they are found here.
		 */
		void initializeViewItems(ILoadableHandler handler) {

			contactThumbnail = (LoadableImageView) container.findViewById(R.id.list_item_async_image);
			contactThumbnail.setBitmapHandler(handler);

			contactName = (StyledTextView) container.findViewById(R.id.cc_my_contact_contact_name);
			organization = (StyledTextView) container.findViewById(R.id.cc_my_contact_organization);
			jobTitle = (StyledTextView) container.findViewById(R.id.cc_my_contact_title);

		}

	}



}
