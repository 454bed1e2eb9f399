package com.pelnenix.bearing.client.eventguide.contacts;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Contact;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.NotificationBadgeCount;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.Header;

/**
 * This model represents either pending contacts (contacts that have been shared with
 * the attendee but not responded to with approval) or confirmed contacts (namely contacts
 * that have been confirmed by the attendee or have been scanned by the attendee). The decision
 * is made via either setting the loadPendingContacts or loadConfirmedContacts flag.
 *
 * loadWithMore is the main driver of calling the remote api and then calling loadData
 * which loads items from the local store.
 *
 **/
public class ContactsModel extends Model<List<IContactItem>> implements Parcelable
{
	private static final String TAG = ContactsModel.class.getSimpleName();
	public static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;

	// WHERE SQL FRAGMENTS
	private static final String PENDING_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ", "status", Contact.Status.pending);
	/**
	 * Matches rows whose status is neither pending nor ignored, or has no status. It contains OR,
	 * so callers wrap it in parentheses before adding AND.
	 */
	private static final String ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE = String.format(" (%s != '%s' AND %s != '%s')  OR  %s IS NULL ", "status", Contact.Status.pending, "status", Contact.Status.ignored, "status");
	/**
	 * The OR clause is parenthesised so the source = 'scan' test applies to both of its branches.
	 */
	private static final String SCANNED_CONTACTS_WHERE_CLAUSE = String.format("( %s ) AND  ( %s  = '%s' ) ", ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE, "source", "scan");
	private static final String ONLY_SCANNED_CONTACTS_WHERE_CLAUSE = String.format(" %s == '%s' ", "source", "scan");
	/**
	 * Confirmed means scanned, or status accepted.
	 */
	private static final String CONFIRMED_CONTACTS_WHERE_CLAUSE = String.format(" %s OR %s == '%s' ", ONLY_SCANNED_CONTACTS_WHERE_CLAUSE, "status", Contact.Status.accepted);

	/**
	 * AND binds tighter than OR: status accepted, or (no status and shared_or_received set).
	 */
	private static final String ACCEPTED_CONTACTS_WHERE_CLAUSE = String.format(" %s = '%s' OR  %s IS NULL and  %s IS NOT NULL", "status", Contact.Status.accepted, "status", "shared_or_received");
	
	// SORT BY SQL FRAGMENTS
	private static final String CONTACTS_ORDER_BY_CLAUSE = String.format("UPPER(COALESCE(%s, %s, %s)) ASC", "display_name", "last_name", "first_name");
	
	// ALPHABETIZED SECTIONS SQL FRAGMENTS
	private static final String SECTION_HEADERS_SELECT_CLAUSE = String.format("select SUBSTR(UPPER(COALESCE(%s, %s, %s)), 1, 1) as %s, COUNT(*) as %s FROM %s ", "display_name", "last_name", "first_name", "name_index", "name_index_count", "contacts");


	/**
	 * Parcels this object.
	 */
	public static final Parcelable.Creator<ContactsModel> CREATOR = new Parcelable.Creator<ContactsModel>()
	{
		@Override
		public ContactsModel createFromParcel( Parcel in )
		{
			return new ContactsModel( in );
		}

		@Override
		public ContactsModel[] newArray( int size )
		{
			return new ContactsModel[size];
		}
	};

	private String search;
	private boolean loadPendingContacts = false;
	private boolean loadConfirmedContacts = false;
	private ContactSharingHandler handler = new ContactSharingHandler();

	/**
	 * The same list instance is returned by getData and cleared in place on each load.
	 */
	private final List<IContactItem> data = new ArrayList<IContactItem>();

	public ContactsModel() {

	}

	/**
	 * Create the model from a parcel
	 * @param in Parcel generated from a writeToParcel call
	 */
	public ContactsModel( Parcel in )
	{
		readFromParcel( in );
	}

	public void setQuery(String query) {
		this.search = query;
	}
	
	public String getQuery() {
		return search;
	}


	/**
	 * Indicate the current model should load pending contacts
	 * @param loadPendingContacts
	 */
	public void setLoadPendingContacts(boolean loadPendingContacts) {
		this.loadPendingContacts = loadPendingContacts;
	}

	/**
	 * Indicate the current model should load confirmed contacts
	 * @param loadConfirmedContacts
	 */
	public void setLoadConfirmedContacts(boolean loadConfirmedContacts) {
		this.loadConfirmedContacts = loadConfirmedContacts;
	}

	/**
	 * Are we loading pending contacts?
	 * @return
	 */
	public boolean isLoadingPendingContacts() {
		return loadPendingContacts;
	}
	
	

	/**
	 * Finds contacts matching the pending/confirmed mode of this model and the
	 * optional name search.
	 * 
	 * @param nameSearch
	 * @return
	 */
	private List<Contact> getContacts(String nameSearch) {

		StringBuilder whereClause = new StringBuilder();
        
		// First, we'll add the where clause for pending/accepted
		whereClause.append("( ");
		// If both flags are set, pending takes precedence over confirmed.
		if (loadPendingContacts) {
			whereClause.append(PENDING_CONTACTS_WHERE_CLAUSE);
		} else if (loadConfirmedContacts) {
			whereClause.append(CONFIRMED_CONTACTS_WHERE_CLAUSE);
		} else {
			whereClause.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
		}
		whereClause.append(") ");

		// Add any user search clauses
		if (!StringUtility.isNullOrEmpty(nameSearch) ) {
			// The search is ANDed with the parenthesised mode clause.
			whereClause.append(" and (").append(getContactNameSearchWhereClause(nameSearch)).append(") ");
		}

		return Contact.findByCriteria(Contact.class, whereClause.toString(), CONTACTS_ORDER_BY_CLAUSE);
	}

	private void addContacts(List<Contact> retrieved) {
		for ( Contact r : retrieved ) {
			data.add(new ContactItem(r));
		}
	}


	public List<IContactItem> getData()
	{
		return data;
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModel#getCount()
	 */
	@Override
	public int getCount()
	{
		return data.size();
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModel#getItem(int)
	 */
	@Override
	public IContactItem getItem( int position )
	{
	  if(DEBUG) CCLogger.log(TAG, "getItem", String.format("position = %s", position));
		return data.get( position );
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModel#loadWithMore(boolean)
	 */
	@Override
	public void loadWithMore( boolean withMore )
	{
		if(DEBUG) CCLogger.log(TAG, "loadWithMore", Boolean.toString( withMore ));
		// A call made while a load is running is ignored.
		if ( ModelState.loading == getState() ) {
			if(DEBUG) CCLogger.log(TAG, "loadWithMore", "already loading content!");
			
		} else {
			didStartLoad();

			HttpClientResultCallback delegate = new HttpClientResultCallback(){
				@Override
				public void didStartRequest() {
				}
				@Override
				public void didFinishRequest(int statusCode, Header[] headers, Object result) {
					// On success the local store is reloaded only while an event is selected.
					if (Event.getSelectedEvent() != null) {
					   ContactsModel.this.loadData();
					} else {
					   ContactsModel.this.didFinishLoad();
					}
				}
				@Override
				public void didFinishWithError(HubError error) {
					// On error the local store is still read, so previously stored contacts are
					// shown.
					ContactsModel.this.loadData();
				}
			};
			
			// Signed in, confirmed mode reads only the local store and other modes refresh from
			// the server first; signed out, only scanned contacts are listed.
			if (AuthenticationHelper.isAuthenticated()) {
  			// Load the data for the model
  			if ( loadConfirmedContacts ) {
  				loadData();
  			} else {
  				handler.refreshContacts(delegate);
  			}
			} else {
				loadScannedContacts();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.Model#readFromParcel(android.os.Parcel)
	 */
	@Override
	protected void readFromParcel( Parcel in )
	{
		super.readFromParcel( in );
		// Read after the superclass fields, matching the order written in writeToParcel.
		Parcelable[] p = in.readParcelableArray(null);
		List<Parcelable> parcList = Arrays.asList(p);
		//TODO: remove cast- needs to know the type
		for ( Parcelable pp : parcList) {
			data.add((IContactItem) pp);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.Model#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel( Parcel parcel, int flags )
	{
		super.writeToParcel( parcel, flags );
		IContactItem[] ary = new IContactItem[0];
		ary = data.toArray(ary);
		parcel.writeParcelableArray(ary, flags);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}




	/**
	 * Get the <b>set of alphabetical sections</b> that will be displayed in the current list
	 * 
	 * @return Map containing all or a filtered set of first letters for the contacts to be displayed
	 */
	public LinkedHashMap<String, Integer> getAlphabeticalSections(String nameSearch) {

		// Must build the same WHERE clause as getContacts so that section counts add up to the
		// listed rows.
		StringBuilder whereClause = new StringBuilder();

		// First, we'll add the where clause for pending/accepted
		whereClause.append("( ");
		if (loadPendingContacts) {
			whereClause.append(PENDING_CONTACTS_WHERE_CLAUSE);
		} else if (loadConfirmedContacts) {
			whereClause.append(CONFIRMED_CONTACTS_WHERE_CLAUSE);
		} else {
			whereClause.append(ACCEPTED_OR_REQUESTED_CONTACTS_WHERE_CLAUSE);
		}
		whereClause.append(") ");

		// Add any user search clauses
		if (!StringUtility.isNullOrEmpty(nameSearch) ) {
			whereClause.append(" and (").append(getContactNameSearchWhereClause(nameSearch)).append(") ");
		}

		// "1" refers to name_index, so there is one row per initial letter, in ascending order.
		String sql = String.format("%s WHERE %s group by 1 order by 1", SECTION_HEADERS_SELECT_CLAUSE, whereClause.toString());
		LinkedHashMap<String, Integer> sections = null;
		List<ContentValues> result = new DatabaseQueryHelper().resultsForQuery(sql);
		// No rows gives null rather than an empty map; callers must check for null.
		if(result != null && result.size() > 0) {
			sections = new LinkedHashMap<String, Integer>(result.size());
			for(ContentValues sectionRecord: result) {
				String nameIndex = sectionRecord.getAsString("name_index");
				int count = sectionRecord.getAsInteger("name_index_count");
				sections.put(nameIndex, count);
			}
		}
		if(DEBUG) CCLogger.log(TAG, "getAlphabeticalSections", String.format("sections found : %s", (result != null ? result.size() : "None")));
		return sections;
	}


	/**
	 * Get the list of contacts to display for QR scanned contacts
	 * @return
	 */
	public List<Contact> getQRScannedContacts(String nameSearch) {
		StringBuilder whereClause = new StringBuilder();

		// We'll start our query with the scanned contacts where clause
		whereClause.append(SCANNED_CONTACTS_WHERE_CLAUSE);

		// Optionally add the name where clause
		if (!StringUtility.isNullOrEmpty(nameSearch) ) {
			whereClause.append(" and (").append(getContactNameSearchWhereClause(nameSearch)).append(") ");
		}
		
		return Contact.findByCriteria(Contact.class, whereClause.toString(), CONTACTS_ORDER_BY_CLAUSE);
	}

	/**
	 * Get all the contacts that have been scanned. Not the most sophisticated way to go about
	 * this, but as far as the app is concerned, a contact that has been scanned is as good
	 * as being a confirmed conctact.
	 * 
	 * @return
	 */
	public List<Contact> getOnlyScannedContacts() {
		return Contact.findByCriteria(Contact.class, ONLY_SCANNED_CONTACTS_WHERE_CLAUSE, CONTACTS_ORDER_BY_CLAUSE);
	}
	
	/**
	 * Get the list of confirmed attendees to load into the list. The contacts of this list are ones that have
	 * been either explicitly accepted OR implicitly added by virtue of QR codes scans in the application.
	 *
	 * @return
	 */
	public List<Contact> getConfirmedContacts() {
		return Contact.findByCriteria(Contact.class, CONFIRMED_CONTACTS_WHERE_CLAUSE, CONTACTS_ORDER_BY_CLAUSE);
	}

	/**
	 * Default where clause to use when fetching contact names for a search string
	 * @see getContacts
	 * @see getAlphabeticalSections
	 *
	 * @param nameSearch - name of the contact
	 * @return A where clause that can be AND-ed to other clauses
	 */
	private String getContactNameSearchWhereClause(String nameSearch) {
		if(!StringUtility.isNullOrEmpty(nameSearch)) {
			// Escape quotes so the search text stays inside the SQL string literal
			String escapedSearch = nameSearch.replace("'", "''");
			StringBuilder whereClause = new StringBuilder();
			// Matches the search as a substring of any of the three name columns. LIKE in SQLite
			// ignores case for ASCII letters. The clause contains OR, so callers wrap it in
			// parentheses.
			whereClause.append( "first_name" ).append( " like '%" ).append( escapedSearch ).append( "%' " ).append("OR ")
					.append( "last_name" ).append( " like '%").append(escapedSearch).append("%' ").append("OR ")
					.append( "display_name" ).append( " like '%").append(escapedSearch).append("%' ");

			return whereClause.toString();
		} else {
			// Callers only call this with a non-empty search.
			return null;
		}
	}
	
	/**
	 * Get the <b>number</b> of pending contacts that exist for this user.
	 * Pending contacts are synonymous with unaccepted contacts or those that have
	 * been recently shared with the user
	 *
	 * @return
	 */
	public int getPendingContactsCount() {
		int count = 0;
		String query = String.format("select count(*) as %s from %s where %s = '%s' ", "row_count", "contacts", "status", Contact.Status.pending);
		List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(query);
		if(rows != null && rows.size() > 0) {
			// A count query returns a single row.
			count = rows.get(0).getAsInteger("row_count");
		}
		return count;
	}

	public boolean hasPendingContacts() {
		return getPendingContactsCount() > 0;
	}

	/**
	 * When signed in, count the confirmed contacts for the attendee.
	 * When not signed in, count the contacts loaded via scans.
	 */
	public int getConfirmedContactsCount() {
	    List<Contact> confirmedContacts;
	    // Signed out, only scanned contacts count as confirmed.
	    if (AuthenticationHelper.isAuthenticated()) {
	      confirmedContacts = getConfirmedContacts();
	    } else {
	      confirmedContacts = getOnlyScannedContacts();
	    }

		return confirmedContacts.size();
	}

	public boolean hasConfirmedContacts() {
		return getConfirmedContactsCount() > 0;
	}

	
	/**
	 * Load the model
	 */
	protected void loadData() {

		// Cleared first, so each load replaces the list instead of appending to it.
		data.clear();
		if(DEBUG) CCLogger.log(TAG, "loadData", String.format("loadConfirmedContacts = %s, loadPendingContacts = %s, search = %s", loadConfirmedContacts, loadPendingContacts, search));

		// If this is our view list, we will now add a pending contacts header item to the
		// set of contacts that are loaded locally
		if (! loadConfirmedContacts) {
			if ( hasPendingContacts()) {
				if (! loadPendingContacts) {
			    	
					int pendingCount = getPendingContactsCount();
				    String badgeCount = NotificationBadgeCount.getCountString( pendingCount );
			    	
					data.add( new PendingContactsHeader(badgeCount) );
				}
			}
		}
		addContacts(getContacts(search));

		// Mark the load as complete and inform any delegates
		didFinishLoad();

		if(DEBUG) CCLogger.log(TAG, "loadData", String.format("rows found = %s", data.size()));

	}

	/**
	 * Load the model
	 */
	protected void loadScannedContacts() {

		data.clear();
		addContacts(getQRScannedContacts(search));

		// Mark the load as complete and inform any delegates
		didFinishLoad();

		if(DEBUG) CCLogger.log(TAG, "loadScannedContacts", String.format("rows found = %s", data.size()));

	}
	
	
	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModel#isEmpty()
	 */
	@Override
	public boolean isEmpty()
	{
		return data.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.pelnenix.bearing.client.global.model.list.IModel#hasMore()
	 */
	@Override
	public boolean hasMore()
	{
		boolean hasMore = false;
		
		// More is reported only while loading or awaiting reload, and never in the error state.
		if (getState() != ModelState.error) {
			if  ( (getState() == ModelState.loading) || (getState() == ModelState.needsReload) ) {
			    hasMore = true;
			}
		}
		
		if(DEBUG) CCLogger.log(TAG, "hasMore", Boolean.toString(hasMore));
		
		return hasMore;
	}

}
