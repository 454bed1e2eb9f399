package com.pelnenix.bearing.client.navigator;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.beacons.BeaconHistoryActivity;
import com.pelnenix.bearing.beacons.BeaconRegionsActivity;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.ScheduleActivity;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;

/**
 * 
 * <p/>
* A mapping from the host portion of nx:// URLs to the activity or fragment class that can handle them.  For example:
* <p/>
* Map "nx://map" to "MapDispatchHelper"
* <p/>
* The map can later be queried for the class by sending it "controllerForUrl" or "fragmentForUrl".
* <p/>
* Any attempt to retrieve a class for a URL outside of the mapping will return null.
*/
public class UrlMap {
	
	/**
	 * Created by the static initializer. The mappings are filled lazily in getInstance.
	 */
	private static UrlMap _instance;
	protected HashMap<String, Class<? extends Activity>> _controllerMappings = new HashMap<String,Class<? extends Activity>>();
	protected HashMap<String, Class<? extends Fragment>> fragmentMappings;

	/**
	 * The class initializer; creates the default instance.
	 */
	static
	{
		initializeClass();
	}
	
	/**
	 * Default constructor
	 */
	private UrlMap() {
	}
	
	/**
	 * This method initializes the UrlMap class by assigning a default instance
	 * This method is called by the static initializer when this class is referenced for the first time.
	 */
	private static void initializeClass() {
		_instance = new UrlMap();
	}

	/**
	 * @return an instance of the UrlMap class
	 */
	public static UrlMap getInstance() {
		if (_instance == null)
			_instance = new UrlMap();
		// Setup runs again whenever a map is empty. If every class lookup fails, it repeats on
		// each getInstance call. Flags read during setup are fixed once the map is non-empty.
		if (_instance._controllerMappings == null || _instance._controllerMappings.size() == 0)
			_instance.setupControllerMappings();
		if (_instance.fragmentMappings == null || _instance.fragmentMappings.size() == 0) {
			_instance.setupFragmentMappings();
		}			
		return _instance;
	}

	/**
	 * Populates the internal controllerMappings with the default mappings.
	 */
	protected void setupControllerMappings()
	{
		if ( this._controllerMappings == null ) {
			this._controllerMappings = new HashMap<String,Class<? extends Activity>>();
		}
		mapUrlToViewControllerClassName("nx://eventDirectory", "EventDirectoryController");
		mapUrlToViewControllerClassName("nx://splash", "EventSplashController");
		mapUrlToViewControllerClassName("nx://eventGuide", "EventGuideController");
		mapUrlToViewControllerClassName("nx://click", "ClickGameController");
		mapUrlToViewControllerClassName("nx://qrScan", "QRScanController");
		mapUrlToViewControllerClassName("nx://leadScanner", "LeadScanController");
		mapUrlToViewControllerClassName("nx://beam", "BeamDialog");
		mapUrlToViewControllerClassName("nx://authentication", "AuthenticationController");
		mapUrlToViewControllerClassName("nx://userEdit", "MyAccountController");
		mapUrlToViewControllerClassName("nx://compassProfile", "MyAccountController");

		if (ApplicationSettings.isFeatureEnabled("updated_schedule_format")) {
			mapUrlToViewControllerClassName("nx://activities", ScheduleActivity.class.getSimpleName());
		}
		// Canonical names start with "com.pelnenix", so they are loaded as given. Simple names
		// such as ScheduleActivity's go through ClassUtility.
		mapUrlToViewControllerClassName("nx://beacons", BeaconHistoryActivity.class.getCanonicalName());
		mapUrlToViewControllerClassName("nx://beaconTriggers", BeaconRegionsActivity.class.getCanonicalName());
		mapUrlToViewControllerClassName("nx://beaconHistory", BeaconHistoryActivity.class.getCanonicalName());
	}
	
	/**
	 * Performs the registration of a URL to a controller class.
	 * 
	 * No validation is performed on the input - entries already existing will be overwritten.
	 * 
	 * @param aUrl	<code>String</code> representing the URL to register the view controller to
	 * @param aViewControllerShortClassName <code>String</code> representing the short or full Java class name of the view controller to register 
	 */
	protected void mapUrlToViewControllerClassName(String aUrl, String aViewControllerShortClassName)
	{
		// A lookup failure yields null, and mapUrlToViewController skips null, so the URL stays
		// unmapped with only a log entry.
		Class<? extends Activity> theClass = this.viewControllerClassForName(aViewControllerShortClassName);
		this.mapUrlToViewController(aUrl, theClass);
	}
	
	
	/**
	 * Sets a mapping for a URL to a view controller that is already instatiated as a <code>java.lang.Class</code>
	 * 
	 * @param aUrl <code>String</code> object representing a URL to register
	 * @param aController <code>java.lang.Class</code> object representing the view controller class to register
	 */
	protected void mapUrlToViewController(String aUrl, Class<? extends Activity> aController)
	{
		String hostName = this.hostNameFromUrl(aUrl);
		if ( hostName != null && aController != null ) {
			this._controllerMappings.put(hostName, aController);
		}
	}
	
	/**
	 * Returns the equivalent Java <code>java.lang.Class</code> representation of the object name
	 * Override this method in order to perform custom transformations of the class name.
	 * 
	 * Names not starting with "com.pelnenix" are resolved to a full class name through ClassUtility.
	 * 
	 * @param aClassName <code>String</code> object representing the class to load
	 * @return reflected <code>java.lang.Class</code> object for the specified class 
	 */
	protected Class<? extends Activity> viewControllerClassForName(String aClassName)
	{	
		if (aClassName == null) return null;
		Class<? extends Activity> aclass = null;	
		
		try {
			String className;
			// Names that already start with "com.pelnenix" are treated as fully qualified.
			if(!aClassName.startsWith("com.pelnenix")) {
				className = ClassUtility.classFullNameWithRelativeString(aClassName);
			}
			else {
				className = aClassName; 
			}

			// The cast is unchecked, so it does not check at runtime that the loaded class extends
			// Activity.
			aclass = (Class<? extends Activity>) Class.forName(className);
			
		} catch (java.lang.ClassNotFoundException e) {
			CCLogger.error("Class was not found: " + e.getMessage());
		} catch (java.lang.ClassCastException e) {
			CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
		}
		return aclass;
	}

	/**
	 * Returns whether or not the given URL is a valid controller URL
	 * 
	 * @param url The url to check
	 */
	public boolean isController(String url) {
		if(url == null) {
			return false;
		}
		
		String host = hostNameFromUrl(url);
		// A URL with no host gives a null key. Null is never stored, so the result is false.
		return _controllerMappings.containsKey(host);
	}
	
	protected void setupFragmentMappings() {
		if(fragmentMappings == null) {
			fragmentMappings = new HashMap<String, Class<? extends Fragment>>();
		}
		// Decided once, when the fragment map is first filled. Both branches register the same
		// host.
		if (ApplicationDelegate.isTablet()) {
			mapUrlToFragmentClassName("nx://home", "TabletSplashFragment");
		}
		else {
			mapUrlToFragmentClassName("nx://home", "LaunchAreaFragment");
		}		
		mapUrlToFragmentClassName("nx://gallery","GalleryDispatchHelper");
		mapUrlToFragmentClassName("nx://galleryGrid","GalleryGridFragment");
		mapUrlToFragmentClassName("nx://gallerySlideshow", "GalleryDetailFragment");
		mapUrlToFragmentClassName("nx://customList", "CustomListFragment");
		mapUrlToFragmentClassName("nx://list", "MultilevelListFragment");
		// Several hosts may map to the same class. A later registration for the same host replaces
		// the earlier one.
		mapUrlToFragmentClassName("nx://listWithSearch", "MultilevelListFragment");
		mapUrlToFragmentClassName("nx://multilevelList", "MultilevelListFragment");
		mapUrlToFragmentClassName("nx://itemsAtLocation", "ItemsAtLocationFragment");
		mapUrlToFragmentClassName("nx://notifications", "EventNotificationsFragment");
		mapUrlToFragmentClassName("nx://twitter", "TwitterWebViewFragment");
		mapUrlToFragmentClassName("nx://detail", "DetailFragment");
		mapUrlToFragmentClassName("nx://leadsList", "LeadScanningFragment");
		mapUrlToFragmentClassName("nx://contacts", "ContactListFragment");
		mapUrlToFragmentClassName("nx://contactExport", "ContactListExportFragment");
		mapUrlToFragmentClassName("nx://duplicateContactExport", "DuplicateContactListExportFragment");
		mapUrlToFragmentClassName("nx://notes", "MyNotesListFragment");
		mapUrlToFragmentClassName("nx://notesDetail", "MyNoteDetailFragment");
		mapUrlToFragmentClassName("nx://notesEdit", "MyNoteEditFragment");
		mapUrlToFragmentClassName("nx://myBadge", "MyBadgeDialogFragment");
		mapUrlToFragmentClassName("nx://geoMap", "GeoMapFragment");
		mapUrlToFragmentClassName("nx://mapToMappable", "MapDispatchHelper");
		mapUrlToFragmentClassName("nx://map", "MapDispatchHelper");
		mapUrlToFragmentClassName("nx://fullTextSearch", "FullTextSearchFragment");
		mapUrlToFragmentClassName("nx://debug", "DebugFragment");
		mapUrlToFragmentClassName("nx://debugDatabase", "DebugDatabaseFragment");
		mapUrlToFragmentClassName("nx://attendees", "AttendeeListFragment");
		mapUrlToFragmentClassName("nx://eventCompass", "SocialFeedFragment");
		mapUrlToFragmentClassName("nx://sendMessage", "SendMessageFragment");
		mapUrlToFragmentClassName("nx://inbox", "InboxFragment");
		mapUrlToFragmentClassName("nx://restrictedContent", "RestrictedContentFragment");
		mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
	}
	
	public boolean isFragment(String url) {
		if(url == null) {
			return false;
		}
		
		String host = hostNameFromUrl(url);
		// Always filled before use, because an instance can only be obtained through getInstance,
		// which populates this map.
		return fragmentMappings.containsKey(host);
	}
	
	/** 
	 * Performs the registration of a URL to a fragment class.
	 * 
	 * No validation is performed on the input - entries already existing will be overwritten.
	 * 
	 * @param aUrl	<code>String</code> representing the URL to register the fragment to
	 * @param aFragmentShortClassName <code>String</code> representing the short or full Java class name of the fragment to register 
	 */
	protected void mapUrlToFragmentClassName(String aUrl, String aFragmentShortClassName)
	{
		Class<? extends Fragment> theClass = this.fragmentClassForName(aFragmentShortClassName);
		this.mapUrlToFragment(aUrl, theClass);
	}
	
	/**
	 * Sets a mapping for a URL to a fragment that is already instatiated as a <code>java.lang.Class</code>
	 * 
	 * @param aUrl <code>String</code> object representing a URL to register
	 * @param aFragment <code>java.lang.Class</code> object representing the fragment class to register
	 */
	protected void mapUrlToFragment(String aUrl, Class<? extends Fragment> aFragment)
	{
		String hostName = this.hostNameFromUrl(aUrl);
		if ( hostName != null && aFragment != null ) {
			this.fragmentMappings.put(hostName, aFragment);
		}
	}
	
	/**
	 * Returns the equivalent Java <code>java.lang.Class</code> representation of the object name
	 * Override this method in order to perform custom transformations of the class name.
	 * 
	 * @param aClassName <code>String</code> object representing the class to load
	 * @return reflected <code>java.lang.Class</code> object for the specified class 
	 */
	protected Class<? extends Fragment> fragmentClassForName(String aClassName)
	{
		if (aClassName == null) return null;
		Class<? extends Fragment> aclass = null;
		String className;
		try {
			if(!aClassName.startsWith("com.pelnenix")) {
				className = ClassUtility.classFullNameWithRelativeString(aClassName);
			}
			else {
				className = aClassName; 
			}
 
			aclass = (Class<? extends Fragment>) Class.forName(className);
			
		} catch (java.lang.ClassNotFoundException e) {
			CCLogger.error("Class was not found: " + e.getMessage());
		} catch (java.lang.ClassCastException e) {
			CCLogger.error("Class not an instance of ViewController: " + e.getMessage());
		}
		return aclass;
	}
	
	/**
	 * Returns the controller stored in the map for the given URL.
	 * 
	 * @param aUrl An absolute URL starting with protocol "nx" or "nxlocal"
	 * @return Class<? extends Activity> for the controller that was registered with the provided URL.  If none was set, it returns null.
	 */
	protected Class<? extends Activity> controllerForUrl(String aUrl)
	{
		String hostName = this.hostNameFromUrl(aUrl);
		return this._controllerMappings.get(hostName);
	}
	
	protected Class<? extends Fragment> fragmentForUrl(String aUrl)
	{
		String hostName = this.hostNameFromUrl(aUrl);
		
		if (ApplicationSettings.isFeatureEnabled("attendee_appointments") && Event.isFeatureEnabled(Event.Feature.ATTENDEE_APPOINTMENTS)) {
			mapUrlToFragmentClassName("nx://mySchedule", "NestedMyScheduleTabsController");
		} else {
			mapUrlToFragmentClassName("nx://mySchedule", "MyScheduleTabsController");
		}
		return this.fragmentMappings.get(hostName);
	}
	
	/**
	 * Returns the hostname from an NX URL as an <code>String</code> object
	 * 
	 * Assumes that the provided string is either an absolute URL, or just the hostname
	 * 
	 * @param aUrl <code>String</code> representation of a URL to strip a hostname from
	 * @return <code>String</code> representing the hostname portion of the URL.  Does not include any 
	 *			port information or trailing slashes.
	 */
	protected String hostNameFromUrl(String aUrl)
	{
		if (aUrl == null) return null;
		String hostName = null;
		try {
			final Uri aUri = Uri.parse(aUrl);
			hostName = aUri.getHost();
		} catch (Exception e) {
			//parsing failed, so fall back to the url itself
			hostName = aUrl;
		}
		return hostName;
	}
}
