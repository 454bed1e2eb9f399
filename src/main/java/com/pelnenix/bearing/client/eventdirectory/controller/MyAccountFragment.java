/*
 * Builds the sidebar account menu as a list of localized strings and acts on taps by comparing the
 * tapped text with those same strings. The entries and the header (display name and avatar) depend
 * on whether the user is signed in. refresh() rebuilds both, and it runs on every resume, on each
 * local "userUpdated" broadcast, and after logout cleanup finishes. The broadcast receiver and the
 * profile photo uploader are registered in onStart and removed in onStop. Picking a profile photo
 * goes out with request code 11 and comes back through onActivityResult, which starts the upload.
 * Five quick taps on the avatar show a build version toast.
 */
package com.pelnenix.bearing.client.eventdirectory.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.account.CCAccountManager;
import com.pelnenix.bearing.client.account.CleanupLogoutTask;
import com.pelnenix.bearing.client.account.CleanupLogoutTaskDelegate;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.user.ProfilePhotoUploader;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandler;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.ErrorTracker;
import com.pelnenix.view.LoadableImageView;

import org.apache.http.Header;

/**
 * Fragment for the MightyNav sidebar content/My Events and Login/Logout events
 * 
 */
public class MyAccountFragment extends ABaseListViewFragment implements HttpClientResultCallback {
	private static final String TAG = MyAccountFragment.class.getSimpleName();
	/**
	 * Gates the verbose lifecycle and refresh logging in this fragment.
	 */
	private static final boolean DEBUG = DebugConstants.DEBUG_USER_SYNC; 

	/**
	 * Created lazily by getBitmapHandler and then reused, so every refresh shares one factory.
	 */
	BitmapHandlerFactory bitmapHandlerFactory;
    /**
     * Kept in a field so that onStop unregisters the same instance that onStart registered.
     */
    BroadcastReceiver receiver;
	
//----------------------------------------------------------------------------
// Private Helpers.
//----------------------------------------------------------------------------	
	
	private IntentFilter getUserUpdatedFilter()
	{
		// Only broadcasts sent through LocalBroadcastManager with this action reach the receiver,
		// because registration goes through LocalBroadcastManager.
		return new IntentFilter("com.pelnenix.userUpdated");
	}
	
	/**
	 * Encapsulate bitmap handling logic to retrieve various bitmap processing instances.
	 * @return instance of BitmapHandler 
	 */
	BitmapHandler getBitmapHandler()
	{
		// The factory needs the activity, so the first call must come while the fragment is
		// attached; initHeader only calls this after its getView() check passes.
		if (bitmapHandlerFactory == null) {
			bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
			bitmapHandlerFactory.setDefaultLoadable(R.drawable.default_avatar);
		}
		return bitmapHandlerFactory.getBitmapHandler();
	}

//----------------------------------------------------------------------------
//	ABaseFragment overrides
//----------------------------------------------------------------------------	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One uploader per fragment instance, registered in onStart and unregistered in onStop.
        profilePhotoUploader = new ProfilePhotoUploader();
    }
	
	@Override
	public void onStart() 
	{
		super.onStart();
		registerUserUpdateReceiver();
		setupDataSourceWithParameters();
        profilePhotoUploader.register(getActivity());
	}
	
	@Override
	public void onResume() {
	    super.onResume();
        if (DEBUG) CCLogger.log(TAG, "onResume");
		// The list is rebuilt on every resume, even though onStart just built it, so that a
		// sign-in or sign-out that happened while paused shows up.
		refresh();
	}

    @Override
    public void onAttach(Activity activity) 
    {    	
        super.onAttach(activity);
        if (DEBUG) CCLogger.log(TAG, "onAttach");
    }
	

	@Override
	public void onStop() 
	{
		super.onStop();
		unregisterReceiver();
	}	

	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		if (DEBUG) CCLogger.log(TAG, "onListItemClick");	
        // Rows hold only display strings, so each branch below compares the tapped text with the
        // same resource strings that setupDataSource used to build the rows.
        final String item = (String) l.getItemAtPosition(position);
        // Exit search mode when tapping on events
        if(getResources().getString(R.string.cc_sign_out).equals(item)){
        	exitSearchMode();
            signOut();
            
        }else if(getResources().getString(R.string.cc_sign_in).equals(item)){
        	exitSearchMode();
            signIn();
            
        }else if(getResources().getString(R.string.cc_account_settings).equals(item)){
        	showAccountSettings();
 
        }else if(getResources().getString(R.string.cc_sharing_settings).equals(item)){
        	showProfileSettings();
        	
        }else if(getResources().getString(R.string.cc_events).equals(item)){
        	exitSearchMode();
        	showMyEvents();
          
        } else if (getResources().getString(R.string.edit_profile_photo).equals(item)) {
            Intent intent = profilePhotoUploader.promptEditProfilePhoto(getActivity());
            // The request code 11 must match the check in onActivityResult, or the chosen photo is
            // never uploaded.
            startActivityForResult(intent, 11);
            
        } else {
        	// Reached when a row's text matches none of the labels above.
        	CCLogger.warn(TAG, "onListItemClick button not implemented: " + item);
		}		
	}

	private void exitSearchMode() {
	}


	@Override
	protected int specifyContentViewId() {
		
		return com.pelnenix.appiZ6sQucn1b.R.layout.view_my_account;
	}

	//----------------------------------------------------------------------------
	// HttpClientResultCallback implementation
	//----------------------------------------------------------------------------
	
	@Override
    public void didStartRequest() {
	}

	@Override
    public void didFinishRequest(int responseCode, Header[] responseHeaders, Object parsedResponse) {
		// signOut passes this fragment to AuthenticationHelper.logOut, and both the success
		// callback and the error callback run the same local cleanup.
		cleanupLogout();
	}

	@Override
    public void didFinishWithError(HubError error) {
		cleanupLogout();
	}
	
	private void cleanupLogout() {
		// The delegate runs refresh() once the cleanup task finishes, so the menu switches to the
		// signed-out entries only after cleanup is done.
		CleanupLogoutTaskDelegate delegate = new CleanupLogoutTaskDelegate() {
			@Override
			public void cleanupFinished() {
				refresh();
			}
		};
		new CleanupLogoutTask(getActivity(), delegate).execute();
	}
	
	//----------------------------------------------------------------------------
	// ListFragment implementation
	//----------------------------------------------------------------------------
	
    @Override
    protected void setupDataSource(Bundle parameters) {
    	// This can run from the broadcast receiver or the cleanup callback when no activity is
    	// attached, so it returns early instead of using a null context.
    	if (getActivity() == null) { // Activity should exist
    		return;
    	}
	    // Locking on the activity makes overlapping rebuilds run one after another, and the
	    // detached check inside the lock stops a rebuild that was started just before detach.
	    synchronized (getActivity()) { // Use Activity as sync object
		    if (isDetached()) { // Fragment should be attached
		    	return;
		    }
			String[] myAccountList;
	    	// Signed in gives five rows (events, account settings, sharing settings, edit profile
	    	// photo, sign out); signed out gives two (events, sign in).
	    	if (AuthenticationHelper.isAuthenticated()) {
	    		myAccountList = new String[]{
	    				getResources().getString(R.string.cc_events),
	    				getResources().getString(R.string.cc_account_settings), 
	    				getResources().getString(R.string.cc_sharing_settings),
	                    getResources().getString(R.string.edit_profile_photo),
	    				getResources().getString(R.string.cc_sign_out)};
	    	} else {
	    		myAccountList = new String[]{
	    				getResources().getString(R.string.cc_events), 
	    				getResources().getString(R.string.cc_sign_in)};
	    	}
	    	// Rebuild the list of account items from scratch
	    	ArrayAdapter<String> dataSource = new ArrayAdapter<String>(	
	    			getActivity(),
	    			com.pelnenix.appiZ6sQucn1b.R.layout.list_item_my_account,
	    			com.pelnenix.appiZ6sQucn1b.R.id.list_item_title,
	    			myAccountList);
	    	// A new adapter replaces the old one on each call, so the list never keeps stale rows.
	    	setListAdapter(dataSource);
	    }
    }
	
	
	//----------------------------------------------------------------------------
	// Event Handling.
	//----------------------------------------------------------------------------
    	
	/**
	 * Sets up the device to receive User management event notifications.
	 */
	private void registerUserUpdateReceiver()
	{
		// The receiver is created only once, so repeated onStart calls register the same object
		// that onStop removes.
		if(receiver == null) {
			receiver = new BroadcastReceiver() {
			    @Override
			    public void onReceive(Context context, Intent intent) {
                    refresh();
			    }
			};
		}
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, getUserUpdatedFilter());
	}

	/**
	 * Call in onStop to cleanup pending receiver work.
	 */
	private void unregisterReceiver()
	{
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        // Pairs with the register call in onStart.
        profilePhotoUploader.unregister(getActivity());
    }
	
	//----------------------------------------------------------------------------
	// Phone vs Tablet helpers
	//----------------------------------------------------------------------------

	private void showProfileSettings() {
		Navigator.getInstance().showProfileSettings(getActivity());
	}
	
	private void showAccountSettings() {
		Navigator.getInstance().showAccountSettings(getActivity());
	}
	
	private void signIn() {
		// When there is no network, only the connectivity dialog is shown and no login is
		// attempted.
		if(NetworkAvailabilityCheck.isNetworkAvailable()){
			CCAccountManager.login(false, false, false, null, getActivity());
			// On phones the drawer closes after starting login; on tablets the sidebar stays open.
			if (!ApplicationDelegate.isTablet()) {
				slideLeft();
			}
		} else {
			SimpleAlertDialogBuilder.showCheckConnectivtyDialog(getActivity());
		}
	}
	
	private void signOut() {
		AuthenticationHelper.logOut(this);
	}
	
	private void showMyEvents() {   
		if (!ApplicationDelegate.isTablet()) {
			slideLeft();
		}
	}

    private void slideLeft() {
    	// Does nothing unless the host activity is an EventDirectoryController, the only host this
    	// code knows how to close.
    	if (getActivity() != null && getActivity() instanceof EventDirectoryController) {
        	((EventDirectoryController) getActivity()).closeDrawer();
    	}
		
	}
    
    //----------------------------------------------------------------------------
    // Header changes.
    //----------------------------------------------------------------------------
    
    /**
     * Changes username in state/change header if we have a User.
     */
    private void initHeader() {
    	// refresh() can run before the view is created or after it is destroyed, and then there is
    	// no header to update.
    	if (getView() == null) {
    		// avoid NullPointerException on View hierarchy
    		return;
    	}
		// these identifiers are defined in a layout's header element
        View header = getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_myaccount_header);
		TextView userName = (TextView) getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_account_header_title);
        LoadableImageView userIcon = (LoadableImageView) getView().findViewById(com.pelnenix.appiZ6sQucn1b.R.id.cc_my_account_icon_async);

        // tapping 5 times on the profile photo image view shows the build version toast
        userIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return getTapDetector().onTouchEvent(motionEvent);
            }
        });

		if (AuthenticationHelper.isAuthenticated()) {
			header.setVisibility(View.VISIBLE);
	    	userName.setText(User.getInstance().displayName());
	    	userName.setVisibility(View.VISIBLE);

            ILoadable loadableIcon = User.getInstance().getUserIcon();
            // When there is no icon, the image view is hidden rather than left showing an earlier
            // bitmap.
            if(loadableIcon != null){
                userIcon.setBitmapHandler(getBitmapHandler());
                userIcon.setLoadable(loadableIcon);
                userIcon.setVisibility(View.VISIBLE);
            }else{
            	userIcon.setVisibility(View.GONE);
            }
		} else {
            // Hiding the header when signed out also hides the name and icon views inside it.
            header.setVisibility(View.GONE);
			userName.setText(null);
		}		
    }
    
    public void refresh() {
    	if (DEBUG) CCLogger.log(TAG, "refresh", "");	
	    // Rebuilds the list first and then the header, each of which returns early if the fragment
	    // has no activity or view.
	    setupDataSource(null);
	    initHeader();
	}

    /**
     * An instance of MultipleTapDetector.
     * Used to detect the number of taps
     */
    private MultipleTapDetector detector;
    public MultipleTapDetector getTapDetector() {
        if (detector == null) {

            // Created on first use with a threshold of five taps.
            detector =  new MultipleTapDetector(5) {
                @Override
                public void onTapThresholdReached() {
                    ErrorTracker.getBuildVersionToast(getActivity()).show();
                }
            };
        }

        return detector;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ((ApplicationDelegate)getActivity().getApplication()).detach(getActivity());
    }


    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((ApplicationDelegate)getActivity().getApplication()).attach(getActivity());
    }

    /**
     * Counts single-finger taps and calls onTapThresholdReached when the threshold is reached
     * within one time window counted from the first touch-down.
     */
    abstract static class MultipleTapDetector {
        private static final String TAG = MultipleTapDetector.class.getSimpleName();

        /**
         * Five double-tap timeouts, measured from the first down of a sequence, not between taps.
         */
        private static final int TIMEOUT = 5 * ViewConfiguration.getDoubleTapTimeout();

        private final int tapThreshold;
        /**
         * Zero means no sequence is running, so the next down starts a new one.
         */
        private long firstDownTime = 0;
        private byte tapCount = 0;

        /**
         * @param threshold
         *
         * Inital value of threshold
         */
        public MultipleTapDetector(int threshold) {
            this.tapThreshold = threshold;
        }

        /**
         * Starts a new sequence at the given time with no taps counted yet.
         */
        private void reset (long time) {
            firstDownTime = time;
            tapCount = 0;
        }

        /**
         * @param event
         * @return
         * should call this when ever onTouch is invoked
         */
        public boolean onTouchEvent (MotionEvent event) {
            boolean consumeEvent;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Example with threshold 5: the first down sets firstDownTime and clears the
                    // count. Each single-finger up adds one, and the fifth up fires only if it
                    // comes before TIMEOUT has passed since that first down. A down after the
                    // window has expired starts over.
                    if (firstDownTime == 0
                            || event.getEventTime() - firstDownTime > TIMEOUT) {
                        reset(event.getDownTime());
                    }
                    // The down is consumed so that the rest of the gesture, including the up, is
                    // sent to this listener.
                    consumeEvent = true;
                    break;

                case MotionEvent.ACTION_UP:
                    if(event.getPointerCount() ==1) {
                        ++tapCount;
                        CCLogger.log(TAG, "onTouchEvent: " + tapCount);
                    } else {
                        // An up with more than one pointer does not count as a tap and forces the
                        // next down to start a new sequence.
                        firstDownTime = 0;
                    }
                    if (tapCount == tapThreshold) {
                        if (event.getEventTime() - firstDownTime < TIMEOUT) {
                            onTapThresholdReached();
                            // Clearing the start time makes the next down reset the count, so a
                            // sixth tap does not fire again.
                            firstDownTime = 0;
                            consumeEvent = true;
                            break;
                        }
                    }
                    // falls through: an up event that does not complete the sequence is not consumed

                default:
                    CCLogger.log(TAG, "onTouchEvent: ");
                    consumeEvent = false;

            }
            return consumeEvent;
        }

        public abstract void onTapThresholdReached();
    }

    private ProfilePhotoUploader profilePhotoUploader;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a successful result for the request code used by the edit-photo row, and
        // only while the view exists, because showing the dialog needs the fragment manager.
        if (11 == requestCode && resultCode == Activity.RESULT_OK) {
            if (getView() != null) {
                // The uploader starts the upload and returns a progress dialog, which is shown
                // under the tag "progress_indicator".
                DialogFragment dialogFragment = profilePhotoUploader.uploadPhotoForResult(data, getActivity());
                dialogFragment.show(getFragmentManager(), "progress_indicator");
            }
        }
    }
}
