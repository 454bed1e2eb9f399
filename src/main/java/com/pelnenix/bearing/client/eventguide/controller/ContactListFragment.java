/*
 * Shows the contacts list for the active event, with search, a separate pending-contacts view and
 * export of confirmed contacts to a chosen device account. The fragment owns a ContactsModel that
 * the list adapter renders, a content observer refreshes while the fragment is started, and the
 * fragment saves across recreation. The model reports load start and end through the delegate
 * callbacks, which reset the empty-list message and refresh the export menu item. A SearchParcel
 * tracks the typed query and whether the search box is expanded, so onCreateOptionsMenu can put
 * the search box back after a rebuild. Export runs in two steps: an account-selection dialog
 * reports its choice to onSelectAccount, which navigates to the export screen.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.accounts.Account;
import android.app.Activity;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.contactsharing.ContactSharingHandler;
import com.pelnenix.bearing.client.eventguide.contacts.ContactImageBinder;
import com.pelnenix.bearing.client.eventguide.contacts.ContactShareClickListener;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsDataSourceAdapter;
import com.pelnenix.bearing.client.eventguide.contacts.ContactsModel;
import com.pelnenix.bearing.client.eventguide.contacts.export.AccountSelectionDialog;
import com.pelnenix.bearing.client.eventguide.contacts.export.ContactsAPIHandler;
import com.pelnenix.bearing.client.eventguide.contacts.item.ContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.IContactItem;
import com.pelnenix.bearing.client.eventguide.contacts.item.PendingContactsHeader;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.eventguide.helper.SearchParcel;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationService;
import com.pelnenix.bearing.client.global.controller.AViewController;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.widget.BaseDrawerActivity;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterType;

/**
 * Acts as the delegate for both the account dialog and the contacts model, and gives the navigator
 * the contacts URI of the active event.
 */
public class ContactListFragment extends ListViewFragment implements
		AccountSelectionDialog.AccountSelectionDelegate, IModelDelegate,
		Navigator.NxUrlDefined {
	private static final String TAG = ContactListFragment.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_CONTACT_LIST;
	/**
	 * Tag under which the account dialog is shown, so onCreate can find a dialog the fragment
	 * manager restored and attach it again.
	 */
	private static final String ALERT_DIALOG_TAG = TAG + "AlertDialog";
	/**
	 * Shared by the adapter, the content observer and the saved state; setupDataSource either
	 * restores it or creates it.
	 */
	protected ContactsModel model;

	/**
	 * Last submitted query, or null when search is closed; it is saved in onSaveInstanceState and
	 * run again in onResume.
	 */
	private String search;
	private ContentObserver contentObserver;
	/**
	 * Created on first use by getSearchParcel, so callers never see null; it is restored in
	 * onCreate when saved state exists.
	 */
	private SearchParcel searchParcel;

	private ContactSharingHandler contactSharingHandler = new ContactSharingHandler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A restored dialog has lost its delegate reference, so without this step a selected
		// account would not reach onSelectAccount.
		if (savedInstanceState != null) {
			AccountSelectionDialog alertDialog = (AccountSelectionDialog) getFragmentManager()
					.findFragmentByTag(ALERT_DIALOG_TAG);
			if (alertDialog != null) {
				alertDialog.setDelegate(this);
			}
			searchParcel = (SearchParcel) savedInstanceState.getParcelable("search_parcel");
		}
		setHasOptionsMenu(true);
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(getString(R.string.cc_contacts));
		// Same URI that getNxUrl returns; changes under it notify the observer registered below.
		Uri contactNxUri = EventContentProvider.buildEntityUri(
				ActiveEventHelper.getActiveEvent(getActivity()),
				"contacts").build();
		if (getAccessHandler() != null) {
			getAccessHandler().redirectToLoginPage(false, null, null, null);
		}

		// Created once and kept, so onStop unregisters the same instance that onStart registered,
		// even after several start/stop cycles.
		if (contentObserver == null) {
			contentObserver = new ContactsContentObserver(model);
		}

		getActivity()
				.getContentResolver()
				.registerContentObserver(contactNxUri, false, contentObserver);

		// Null until setupDataSource has run; the reload picks up changes made while the fragment
		// was stopped.
		if (model != null) {
			model.loadWithMore(false);
		}

		// Empty text until the model decides, through setNoDataResourceForModel, which message
		// fits.
		setNoDataMessage(android.R.id.empty, "");

		setUpExportIcon();

		if (getActivity() != null && getActivity().getTitle() != null) {
			getMetricsStringValues().put(TrackedParameterType.VIEW_TITLE,
					getActivity().getTitle().toString());
		}
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
				TrackedParameterType.VIEW_TYPE_LIST, null, getArguments(),
				getMetricsStringValues());
	}

	private SearchParcel getSearchParcel() {
		if (searchParcel == null) {
			searchParcel = new SearchParcel();
		}
		return searchParcel;
	}

	@Override
	public void onStop() {
		if (DEBUG)
			CCLogger.log(TAG, "onStop", "");
		// Pairs with the registration in onStart, so no change notifications reach the model while
		// the fragment is stopped.
		getActivity().getContentResolver().unregisterContentObserver(
				contentObserver);
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.layout.view_contacts_layout, container,
				false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedState) {
		super.onViewCreated(view, savedState);
		// when in the list view we should stop some of the banners if visible
		((EventGuideController) getActivity()).stopBanners();

		// Builds the model and adapter here, because setupDataSource reads views from getView()
		// and needs the inflated layout.
		setupDataSource(savedState);

		getListView().setSelector(android.R.color.transparent);
	}

	@Override
	public Uri getNxUrl() {
		
		return EventContentProvider.buildEntityUri(ActiveEventHelper.getActiveEvent(getActivity()), "contacts").build();
	}
	
	/*
	 * Shows the empty-list message, depending on whether the user is logged in
	 */
	private void displayNoDataMessage() {
		// The returned flag chooses the message: a logged-in user sees "no contacts", anyone else
		// sees the generic no-data text.
		boolean isAuthenticated = checkIfAuthenticated(
				"nx://contacts", android.R.id.empty,
				getString(R.string.my_contacts_no_data));
		if (isAuthenticated) {
			setNoDataMessage(android.R.id.empty,
					getString(R.string.my_contacts_no_contacts));
		} else {
			setNoDataMessage(android.R.id.empty, getString(R.string.no_data));
		}
	}

	private void setUpExportIcon() {
		ActionBarActivity baseActivity = ((ActionBarActivity) getActivity());
		// a rebuilt menu would collapse an open search box (and drop its query): the export item
		// is brought up to date once the box closes and the list reloads
		if (baseActivity != null && !getSearchParcel().isSearchExpanded()) {
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}
	}

	/**
	 * A null query clears the filter (the collapse listener passes null). Storing it in
	 * this.search lets it survive recreation and be re-run by onResume.
	 */
	private void onSearch(String search) {
		if (DEBUG) {
			CCLogger.log("ContactListFragment.onSearch : searching: " + search);
		}
		final ContactsDataSourceAdapter adapter = (ContactsDataSourceAdapter) getListAdapter();
		// Uses the model held by the adapter, which setupDataSource sets to the same instance as
		// this.model.
		final ContactsModel model = (ContactsModel) adapter.getModel();
		this.search = search;
		model.setQuery(search);

		model.loadWithMore(false);
	}

	/**
	 * The accounts go into the dialog's arguments, so a recreated dialog still lists them;
	 * onCreate attaches the delegate again.
	 */
	protected void showAccountSelectionDialog() {
		ContactsAPIHandler contactsAPIHandler = new ContactsAPIHandler();
		final Account[] accounts = contactsAPIHandler.getAccounts();

		AccountSelectionDialog accountSelectiondialog = new AccountSelectionDialog();
		accountSelectiondialog.setDelegate(this);
		Bundle arguments = new Bundle();
		arguments.putParcelableArray("accounts", accounts);
		accountSelectiondialog.setArguments(arguments);
		accountSelectiondialog.show(getFragmentManager(), ALERT_DIALOG_TAG);
	}

	protected void launchContactsExport(Account selectedAccount) {
		Bundle extras = new Bundle();
		extras.putParcelable("selectedAccount", selectedAccount);
		if (DEBUG) {
			CCLogger.log(TAG, "launchContactsExport",
					String.format("selected account = %s", selectedAccount));
		}
		Navigator.getInstance().openUrl("nx://contactExport",
				getActivity(), -1, extras);
	}

	@Override
	public void setNoDataResourceForModel(IModel model) {
		if (getActivity() != null) {
			ContactsModel contactsModel = (ContactsModel) model;
			// A null query means the unfiltered list is empty; any set query shows the
			// empty-search-results message instead.
			if (contactsModel.getQuery() == null) {
				displayNoDataMessage();
			} else {
				setNoDataMessage(android.R.id.empty,
						getString(R.string.my_contacts_empty_search_results));
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		if (DEBUG)
			CCLogger.log(TAG, "onSaveInstanceState", String.format(
					"outState = %s", outState));
		if (getArguments() != null) {
			// Copies the arguments into the saved state, so a restored instance keeps its list
			// type (for example contactsList=pendingContacts).
			outState.putAll(getArguments());
		}
		outState.putString("search", search);
		outState.putParcelable("model", model);
		searchParcel = getSearchParcel();
		// Reads the expanded state from the activity at save time, so a search box that was open
		// comes back open in onCreateOptionsMenu.
		searchParcel.setSearchExpanded(((AViewController)getActivity()).isSearchViewExpanded());
		outState.putParcelable("search_parcel", searchParcel);
		super.onSaveInstanceState(outState);

	}

	@Override
	public void setupDataSourceWithParameters() {

	}

	@Override
	protected int specifyContentViewId() {
		return com.pelnenix.appiZ6sQucn1b.R.layout.view_contacts_layout;
	}

	/**
	 * True only when the arguments carry contactsList equal to "pendingContacts"; no arguments or
	 * any other value means the normal contacts list.
	 */
	private boolean isPendingView() {
		Bundle bundle = getArguments();
		String contactsView;
		boolean isPendingView;

		if (bundle == null) {
			isPendingView = false;
		} else {
			contactsView = bundle.getString("contactsList");
			isPendingView = "pendingContacts"
					.equals(contactsView);
		}
		return isPendingView;
	}

	@Override
	protected void setupDataSource(Bundle savedState) {

		// This will load if a configuration change occurs or a proper resume
		// after navigating elsewhere in the app
		if (savedState != null) {
			// On recreation the saved model, with its pending flag and query, replaces any current
			// one.
			model = (ContactsModel) savedState.getParcelable("model");
			search = savedState.getString("search");
		}

		if (model == null) {
			model = new ContactsModel();
		}

		// The pending flag is set only for a new instance; a restored model keeps the flag it was
		// saved with.
		if (savedState == null) {
			if (isPendingView()) {
				model.setLoadPendingContacts(true);
			} else {
				model.setLoadPendingContacts(false);
			}
		}

		// Binds each row's avatar into the async image view; the bitmap handler below falls back
		// to default_avatar.
		final ImageBinder binder = new ContactImageBinder(
				com.pelnenix.appiZ6sQucn1b.R.id.list_item_async_image);
		ContactShareClickListener.ContactShareListenerCallback callback = new ContactShareClickListener.ContactShareListenerCallback() {
			@Override
			public void onPendingContactClick(
					ContactShareClickListener listener) {
				if (DEBUG) {
					CCLogger.log(TAG, "onPendingContactClick",
							"Reloading pending contacts...");
				}
				/*
				 * If the model has no more pending contacts and it is currently
				 * displaying pending contacts, this means the pending contact
				 * was the only pending contact left. Therefore, we want to
				 * update the view to bounce the user back to the contacts home
				 * screen.
				 */
				if (!model.hasPendingContacts() && model.isLoadingPendingContacts()) {
					EventSetting.saveSettingValueForName(Boolean.TRUE.toString(), "contactsReload", true);
					getActivity().onBackPressed();
				} else {
					model.loadWithMore(false);
				}
				// The contact sync runs in both branches, after the local list has been updated.
				SynchronizationService.syncContactsAsync();
			}
		};
		// Registers this fragment for the load callbacks that drive the empty message and the
		// export item.
		model.addDelegate(this);
		final ContactsDataSourceAdapter baseAdapter = new ContactsDataSourceAdapter(
				binder,
				getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.list_item_loading),
				new ContactShareClickListener(callback));

		BitmapHandlerFactory bitmapHandlerFactory = new BitmapHandlerFactory(
				getActivity());
		bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar);
		ILoadableHandler listBitmapHandler = bitmapHandlerFactory
				.getListBitmapHandler();
		baseAdapter.setHandler(listBitmapHandler);
		baseAdapter.setModel(model);
		baseAdapter.setDelegate(this);
		setListAdapter(baseAdapter);
		// A one-shot flag: it is deleted before the reload, so the reload happens only once for
		// each flag set.
		if (EventSetting.settingEnabledForKey("contactsReload")) {
			EventSetting.deleteSettingForName("contactsReload");
			model.loadWithMore(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-applies a query restored from saved state; an empty or null query leaves the model
		// unfiltered.
		if (!StringUtility.isNullOrEmpty(search)) {
			onSearch(search);
		}
	}

	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		super.onListItemClick(l, v, position, id);
		if (DEBUG)
			CCLogger.log(TAG, "onListItemClick",
					String.format("registered click : %s", position));
		// Clicking nothing should not have any effect.
		if (getListAdapter().isEnabled(position)) {
			Object contactInstance = getListAdapter().getItem(position);
			if (((IContactItem) contactInstance) instanceof PendingContactsHeader) {
				// User has clicked on the 'Pending Contacts Header item
				CompassUriBuilder compassUriBuilder = new CompassUriBuilder();
				compassUriBuilder.encodedPath("nx://contacts");
				compassUriBuilder.appendQueryParameter("title", getResources()
						.getString(R.string.cc_pending_contacts));
				compassUriBuilder.appendQueryParameter(
						"contactsList",
						"pendingContacts");
				String url = compassUriBuilder.toString();
				if (DEBUG)
					CCLogger.log(TAG, "onClick",
							String.format("navigating to nx url : %s", url));
				Navigator.getInstance().openUrl(url, getActivity());
			} else if (((IContactItem) contactInstance) instanceof ContactItem) {
				ContactItem item = (ContactItem) contactInstance;
				String entityRecordOid = item.getContact().getOid();
				// A null URL from the sharing handler means no navigation for that contact.
				String nxUrl = contactSharingHandler.getNxUrlForContact(entityRecordOid);
				if (DEBUG) CCLogger.log(TAG, "onListItemClick", String.format("position clicked : %s, entityRecordOid : %s, nxUrl : %s", position, entityRecordOid, nxUrl));
				if (nxUrl != null) {
					Navigator.getInstance().openUrl(nxUrl, getActivity());
				}
			}
		}
	}

	@Override
	public IModel getModel() {
		return model;
	}

	@Override
	public void modelDidStartLoad(IModel model) {
		// Clears the empty-list message while the load runs, so it does not show over a list that
		// is still loading.
		setNoDataMessage(android.R.id.empty, null);
	}

	@Override
	public void modelDidFinishLoad(IModel model) {
		// After each load (finished, failed or cancelled) the export item is refreshed, because
		// its visibility depends on hasConfirmedContacts.
		setUpExportIcon();
	}

	@Override
	public void modelDidFailLoadWithError(IModel model, String error) {
		setUpExportIcon();
	}

	@Override
	public void modelDidCancelLoad(IModel model) {
		setUpExportIcon();
	}

	@Override
	public void modelDidChange(IModel model) {

	}

	@Override
	public void onSelectAccount(Account selectedAccount) {
		launchContactsExport(selectedAccount);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.menu.contact_list_fragment, menu);

		final SearchView searchView;
		final MenuItem searchItem = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

		// Captured before posting, so the runnable restores the text as it was when the menu was
		// built.
		final String ongoingSearch = getSearchParcel().getOngoingSearch().toString();
		final boolean isExpanded = getSearchParcel().isSearchExpanded();
		// Posted to the main looper, so it runs once the menu is set up (not when a collapsed search
		// view is first attached, i.e. opened). Passing submit=false restores the text without
		// starting a search. If the saved state says collapsed but the activity reports the search
		// view as expanded, the view is collapsed.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				searchView.setQuery(ongoingSearch, false);
				if (!isExpanded){
					Activity activity = getActivity();
					if (activity != null && activity instanceof AViewController) {
						AViewController viewController = (AViewController) activity;
						if (viewController.isSearchViewExpanded()) {
							MenuItemCompat.collapseActionView(searchItem);
						}
					}
				}
			}
		});
		// Reopens the search box when the saved state says it was expanded; setIconified(false)
		// shows the text field, not just the icon.
		if(getSearchParcel().isSearchExpanded()) {
			searchItem.expandActionView();
			searchView.setIconified(false);
		}

		searchView.setQueryHint(getString(R.string.cc_search_contacts_hint));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(final String s) {
				onSearch(s);
				searchView.clearFocus();
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				getSearchParcel().setOngoingSearch(s);
				return true;
			}
		});

		MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
			// Closing the search reloads the full list and resets the parcel, so a later menu
			// rebuild starts collapsed and empty.
			@Override public boolean onMenuItemActionCollapse(final MenuItem item) {
				onSearch(null);
				getSearchParcel().setOngoingSearch(null);
				getSearchParcel().setSearchExpanded(false);
				return true;
			}

			@Override public boolean onMenuItemActionExpand(final MenuItem item) {
				getSearchParcel().setSearchExpanded(true);
				return true;
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(com.pelnenix.appiZ6sQucn1b.R.id.action_export);
		BaseDrawerActivity baseActivity = (BaseDrawerActivity) getActivity();
		// The export item is shown only if the drawer is closed, a model exists and has confirmed
		// contacts, and this is not the pending view.
		menuItem.setVisible(!baseActivity.isDrawerOpen() && model != null
				&& model.hasConfirmedContacts() && !isPendingView());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean actionHandled;
		switch (item.getItemId()) {
		case com.pelnenix.appiZ6sQucn1b.R.id.action_export:
			showAccountSelectionDialog();
			actionHandled = true;
			break;
		default:
			actionHandled = super.onOptionsItemSelected(item);
		}
		return actionHandled;
	}

}
