/*
 * Runs a compose dialog that shares a check-in, entity or photo, edits a note, or drafts a one-tap
 * LinkedIn request, with the layout and the send rules chosen by the SharedItem's share type. The
 * static factory sets the item and listener on a new instance and copies the item's identifiers
 * into the fragment arguments. onCreate rebuilds the item from those arguments, and onCreateView
 * wires the thumbnail, the message box and the network toggles. On send, handleMessage passes the
 * item to SocialSharingHandler before the text goes back to a MyNoteDetailFragment or
 * DetailFragment target. Network choices live in socialNetworkSelection, are seeded from
 * socialNetworkMap and are saved in onSaveInstanceState. Each toggle, and each relevant edit,
 * re-runs updateSendButtonEnabledStatus.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.MyNoteDetailFragment;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.NavigationAccessController;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.access.AccessHandler;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.socialsharing.SocialNetworkSelection;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;
import com.pelnenix.bearing.client.util.BitmapTransformer;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledEditText;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.helper.StringUtil;

/**
 * This class handles all social sharing aspects of the program: entity,
 * checkin and photo sharing as well as note taking.
 */
public class SocialSharingDialog extends DialogFragment {
	
	private static final String TAG = SocialSharingDialog.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SOCIAL_SHARING;

	/**
	 * Created in the constructor, so an instance rebuilt by the framework through the no-argument
	 * constructor gets a new handler with no listener until setSharingListener is called on it.
	 */
	private final SocialSharingHandler socialSharingHandler;	
	/**
	 * Handed to share on send; null unless setHttpClientResultDelegate was called on this
	 * instance.
	 */
	private HttpClientResultCallback httpClientResultCallback;
    /**
     * Starting on/off state per network for the toggle buttons, filled in onCreate from saved
     * state or with defaults (Compass on, the three external networks off) and read only while the
     * buttons are set up; the live choices are kept in socialNetworkSelection.
     */
    Map<SocialNetwork,Boolean> socialNetworkMap = new HashMap<SocialNetwork,Boolean>();
	
	private StyledEditText subjectEditBox;
	private StyledEditText messageEditBox;
	private Button sendButton;
	
	/**
	 * Replaced through setSharedItem when the factory is used; on a framework-rebuilt instance
	 * this empty item is the one onCreate fills from the arguments.
	 */
	private SharedItem sharedItem = new SharedItem();
	private SocialNetworkSelection socialNetworkSelection = new SocialNetworkSelection();
	/**
	 * Characters left under the 420 limit for photo messages; only the photo text watcher lowers
	 * it, so other share types keep 420 and never fail the length check.
	 */
	private int availableChar = 420;
	private String defaultMessage = "";

	public SocialSharingDialog() {
		// Framework re-creation also comes through here, so every field starts from its
		// initializer and onCreate must rebuild the item from the saved arguments.
		if (DEBUG) { CCLogger.log("restoring sharing dialog"); }
		
		socialSharingHandler = new SocialSharingHandler();
	}

	/**
	 * Share the given content with a social-network 
	 */
	public static SocialSharingDialog shareWithSocialNetwork(SharedItem sharedItem) {
		return shareWithSocialNetwork(sharedItem, null);
	}
	
	/**
	 * Share the given content with a social-network
	 * 
	 * @param sharedItem the content being shared
	 * @param socialSharingListener the listener to be notified when this is done
	 */
	public static SocialSharingDialog shareWithSocialNetwork(final SharedItem sharedItem, SocialSharingListener socialSharingListener) {
		// The listener and item are set on the instance directly, while the Bundle copies what
		// must survive re-creation: the image path as a string plus its thumbnail when present,
		// the share type name, the entity table and record ids, and the item oid.
		SocialSharingDialog dialog = new SocialSharingDialog();
		dialog.setSharingListener(socialSharingListener);
		
		// Handle a given shared item
		dialog.setSharedItem(sharedItem);
		Bundle args = new Bundle();
		if (null != sharedItem.getImagePath()) { 
		    args.putString("imagePath", sharedItem.getImagePath().toString());
		    args.putParcelable("imageThumbnail", sharedItem.getImageThumbnail());
		}
		// Always written because onCreate passes it to ShareType.valueOf, which throws on a null
		// or unknown name.
		args.putString("shareType", sharedItem.getShareType().name());
		args.putString("tableName", sharedItem.getEntityTableName());
		args.putString("entityRecordOid", sharedItem.getEntityOid());
		args.putString("oid", sharedItem.getOid());
		dialog.setArguments(args);
		
		return dialog ;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so the no-title style is in place before the dialog window
		// is built.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		super.onCreate(savedInstanceState);

		Bundle arguments = getArguments();
		if (DEBUG) { CCLogger.log(TAG, "onCreate", String.format("savedInstanceState : %s, arguments : %s", savedInstanceState, arguments)); }

		if (sharedItem == null) {
			CCLogger.error(TAG, "onCreate sharedItem not set.  Unable to launch share dialog.");
			Toast.makeText(getActivity(), "failed to capture picture", Toast.LENGTH_SHORT).show();
		} else if (arguments != null) {
			// The arguments override the item's table, entity id and share type, so a rebuilt
			// instance ends up describing the same content the factory was given.
			String tableName = arguments.getString("tableName");
			sharedItem.setEntityTableName(tableName);
			String oid = arguments.getString("entityRecordOid");
			sharedItem.setEntityOid(oid);
			CompassItem.ShareType shareType = CompassItem.ShareType.valueOf(arguments.getString("shareType"));
			sharedItem.setShareType(shareType);
			// A photo item takes back its image path, and the saved thumbnail, only when the path
			// string was stored; otherwise the item keeps no image.
			if (CompassItem.ShareType.PHOTO == shareType) {					
				String argImagePath = arguments.getString("imagePath") ;
				Uri imagePath = null ;
				if (argImagePath != null) {
					imagePath = Uri.parse(argImagePath);
				}
				
				if (imagePath != null ) {
					sharedItem.setImagePath(imagePath);
					sharedItem.setImageThumbnail((Bitmap) arguments.getParcelable("imageThumbnail"));
				}
			} else if (CompassItem.ShareType.NOTE == shareType) {
				// A note is reloaded through the handler so the dialog edits the stored note's oid
				// and text rather than an empty item.
				final CompassItem note = socialSharingHandler.getNote(sharedItem);
				sharedItem.setOid(note.getOid());
				sharedItem.setMessage(note.getMessage());
			}				
		}
		// The keys are written by onSaveInstanceState only for sharable types; when they are
		// absent, the getBoolean defaults give the same values as a fresh start.
		if(savedInstanceState != null)
		{
		socialNetworkMap.put(SocialNetwork.COMPASS, savedInstanceState.getBoolean("socialNetworkSelectionCompass",true));
		socialNetworkMap.put(SocialNetwork.LINKEDIN, savedInstanceState.getBoolean("socialNetworkSelectionLinkedin",false));
        socialNetworkMap.put(SocialNetwork.TWITTER, savedInstanceState.getBoolean("socialNetworkSelectionTwitter",false));
        socialNetworkMap.put(SocialNetwork.FACEBOOK, savedInstanceState.getBoolean("socialNetworkSelectionFacebook",false));
		}else{
		    socialNetworkMap.put(SocialNetwork.COMPASS,true);
            socialNetworkMap.put(SocialNetwork.LINKEDIN,false);
            socialNetworkMap.put(SocialNetwork.TWITTER,false);
            socialNetworkMap.put(SocialNetwork.FACEBOOK,false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) { CCLogger.log(TAG, "onCreateView", String.format("savedInstanceState : %s", savedInstanceState)); }
		
        final View view = inflater.inflate(R.layout.dialog_social_sharing, container, false);
        
        ImageView imageView = (ImageView) view.findViewById(R.id.dialog_social_sharing_message_imageview) ;
        // The launch drawable is the fallback picture; a photo item replaces it with its thumbnail
        // below.
        imageView.setImageResource(com.pelnenix.bearing.R.drawable.launch) ;
        
        if (null != sharedItem.getImagePath()) {
	        if (null != sharedItem.getImageThumbnail()) {
	        	imageView.setImageBitmap(sharedItem.getImageThumbnail());
	        } else {
	        	// With no cached thumbnail, one is built from the file path and written into the
	        	// arguments, so after a rotation onCreate restores it and this decode is skipped.
	        	Bitmap thumbnailImage = BitmapTransformer.getThumbnail(sharedItem.getImagePath().getPath());
	            if (DEBUG) { CCLogger.log(TAG, "getView", String.format("thumbnailImage = %s", thumbnailImage)); }
	            //save off the thumbnail in case of orientation change
	            getArguments().putParcelable("imageThumbnail",thumbnailImage) ;
	            
	            sharedItem.setImageThumbnail(thumbnailImage);
                imageView.setImageBitmap(sharedItem.getImageThumbnail());
	        }
	        imageView.setVisibility(View.VISIBLE);
        }

        // Looked up before any text watcher is added or any text is set, because those paths call
        // updateSendButtonEnabledStatus, which uses sendButton.
        sendButton = (Button) view.findViewById(R.id.dialog_social_sharing_button_submit);
        setSendButtonText(sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handleMessage returns true on every path, so each tap updates the target
                // fragment and dismisses the dialog.
                boolean shouldClose = handleMessage();
                if (shouldClose) {
                	Fragment targetFragment = getTargetFragment();

                        // A note editor receives the final text so its screen shows the edit; a
                        // DetailFragment gets the subject and message only for a one-tap LinkedIn
                        // request, which it passes on to connect.
                        if (targetFragment instanceof MyNoteDetailFragment) {
                            MyNoteDetailFragment noteEdit = (MyNoteDetailFragment)getTargetFragment();
                            if (null != noteEdit) {
                                noteEdit.setNoteText(getMessage());
                            }
                        }
                        else if (targetFragment instanceof DetailFragment) {
                            if (sharedItem.getShareType() == CompassItem.ShareType.ONE_TAP_LINKEDIN) {
                                DetailFragment detailFragment = (DetailFragment) getTargetFragment();
                                Map<CompassItem.RequestDataType, String> networkDataMap = new HashMap<CompassItem.RequestDataType, String>();
                                networkDataMap.put(CompassItem.RequestDataType.SUBJECT, getSubject());
                                networkDataMap.put(CompassItem.RequestDataType.MESSAGE, getMessage());
                                
                                detailFragment.oneTapConnect(SocialNetwork.LINKEDIN, networkDataMap);
                            }
                        }
        			
                    dismiss();
                }

                // Tapping the Done button on any note with non-empty content counts as a complete note-taking activity
                if(sharedItem.getShareType() == CompassItem.ShareType.NOTE && !StringUtils.isBlank(getMessage())) {
                    // Reads sharedItem.getMessage, which handleMessage has just set to this same
                    // non-blank text.
                    AnalyticsEngine.logNoteTakingMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, 
                    	sharedItem.getEntityTableName(), sharedItem.getEntityOid(), sharedItem.getMessage()) ;
                }
            }
        });

        messageEditBox = (StyledEditText) view.findViewById(R.id.dialog_social_sharing_message_edit_text);
        if (isSharingPhoto()) {
        	// Only photos show the counter and watch length; for other types availableChar stays
        	// at 420.
        	final TextView charCountText = (TextView) view.findViewById(R.id.dialog_social_sharing_character_count);
        	charCountText.setVisibility(View.VISIBLE) ;
        	messageEditBox.addTextChangedListener(new TextWatcher() {
        		@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
        		
        		@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
        		
				@Override
				public void afterTextChanged(Editable s) {
					// Example: 430 characters leaves -10, which disables send; exactly 420 leaves
					// 0 and leaves it to the other send rules. For photos this watcher sets the
					// button on each edit, checking length and the destination rules.
					availableChar = 420 - s.length() ;
					charCountText.setText(Integer.toString(availableChar));

					// Activate the Send button as long as the availableChar is positive number 
					// (Which means the user did not exceed the allowable message length)
					if (availableChar >= 0) {
						updateSendButtonEnabledStatus();
					} else {
						sendButton.setEnabled(false);
					}
				}
			}) ;
        }
        
        // Monitor the EditText (messageEditBox) for changes, and turn the SEND button on/off as appropriate
        if(sharedItem.getShareType().equals(CompassItem.ShareType.ENTITY)) {
	        // Entity shares re-check send on every edit so that a blank message turns it off; the
	        // setText calls further down also fire this watcher.
	        messageEditBox.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void afterTextChanged(Editable s) {
					updateSendButtonEnabledStatus();
				}
			});
        }
        
        if (isSharableWithSocialNetworks()) {
        	// Runs after messageEditBox is found: any configured event hashtags replace the
        	// message text, and the cursor goes to the start so typing lands before them.
        	setupHashtagsMessage();
            initializeSocialFeedButton(view);
        	// External networks are offered only when a selected event exists and has the external
        	// sharing feature; otherwise only the Compass feed button remains.
        	Event event = Event.getSelectedEvent();
        	if (null != event && event.featureEnabled(Event.Feature.EXTERNAL_SHARING)) {
                initializeSharingButton(view, R.id.dialog_social_sharing_button_linkedin, SocialNetwork.LINKEDIN);
                initializeSharingButton(view, R.id.dialog_social_sharing_button_twitter, SocialNetwork.TWITTER);
                initializeSharingButton(view, R.id.dialog_social_sharing_button_facebook, SocialNetwork.FACEBOOK);
        	} else {
        		view.findViewById(R.id.dialog_external_social_sharing_button_container).setVisibility(View.GONE);
        	}
        } else {
        	// Notes and one-tap requests post to no network, so all toggle buttons are hidden and
        	// socialNetworkSelection stays empty.
        	view.findViewById(R.id.dialog_social_sharing_button_container).setVisibility(View.GONE);
        	
        	// If the user already wrote a note, re-load the message so the user can edit it
        	if (sharedItem.getShareType() == CompassItem.ShareType.NOTE && sharedItem.getMessage() != null) {
        		messageEditBox.setText(sharedItem.getMessage());
        	}
        }
        
        
        if (isConnectingOneTap()) {
            // A LinkedIn connection in the NOT_CONNECTED state supplies the default subject and
            // message text for the one-tap request.
            SocialConnection socialConnection = new SocialConnection(sharedItem.getEntityOid(), 
                    SocialNetwork.LINKEDIN,
                    CompassItem.ConnectedStatus.NOT_CONNECTED);
            
            // subjectEditBox is assigned only here, so getSubject works only for one-tap requests.
            subjectEditBox = (StyledEditText) view.findViewById(R.id.dialog_social_sharing_subject_edit_text);
            subjectEditBox.setText(socialConnection.getDefaultSubject());
            messageEditBox.setText(socialConnection.getDefaultMessage());
            view.findViewById(R.id.dialog_social_sharing_subject_header).setVisibility(View.VISIBLE);
            subjectEditBox.setVisibility(View.VISIBLE);
            view.findViewById(R.id.dialog_social_sharing_separator).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.dialog_social_sharing_subject_header).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_social_sharing_subject_edit_text).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_social_sharing_separator).setVisibility(View.GONE);
        }

		return view;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
	
	public void setSharingListener(SocialSharingListener sharingListener) {
		// Kept on the handler, not in the arguments, so it has to be set again on any new
		// instance.
		socialSharingHandler.setSharingListener(sharingListener);
	}
	
	private boolean isSharableWithSocialNetworks() {
		// Check-ins, entities and photos can post to networks; notes and one-tap requests cannot.
		// This decides which buttons show, whether selections are saved, and part of the send
		// check.
		return ((sharedItem.getShareType() == CompassItem.ShareType.CHECKIN) || // 
				(sharedItem.getShareType() == CompassItem.ShareType.ENTITY) || //
				(sharedItem.getShareType() == CompassItem.ShareType.PHOTO)); //

	}
	
	public boolean isSharingPhoto() {
		return (sharedItem.getShareType() == CompassItem.ShareType.PHOTO);
	}
	
	public boolean isSharingEntity() {
		return (sharedItem.getShareType() == CompassItem.ShareType.ENTITY);
	}
	
    private boolean isConnectingOneTap() {
        return (sharedItem.getShareType() == CompassItem.ShareType.ONE_TAP_LINKEDIN);
    }
	
	private void setupHashtagsMessage() {
		if(null != messageEditBox) {
			String hashtags = EventSetting.settingValueForName("hashtags");
			
			// A null or empty setting leaves the current text untouched.
			if(!TextUtils.isEmpty(hashtags)) {
				messageEditBox.setText(hashtags);
				messageEditBox.setSelection(0);
			}
		}
	}
	

	
	protected void setSharedItem(SharedItem sharedItem) {
		this.sharedItem = sharedItem;
	}
	
	private void setSendButtonText(Button sendButton) {
		// Photos reuse the session share label; any share type not listed falls back to the
		// generic send label.
		switch (sharedItem.getShareType()) {
			case CHECKIN:
				sendButton.setText(getString(com.pelnenix.bearing.R.string.button_share_checkin));
				break ;
				
			case ENTITY:
				sendButton.setText(getString(com.pelnenix.bearing.R.string.button_share_session));
				break;
				
			case NOTE:
				sendButton.setText(getString(com.pelnenix.bearing.R.string.done));
				break ;

			case PHOTO:
				sendButton.setText(getString(com.pelnenix.bearing.R.string.button_share_session));
				break ;

            case ONE_TAP_LINKEDIN:
                sendButton.setText(getString(com.pelnenix.bearing.R.string.button_one_tap_connect_linkedin));
                break ;
				
			default:
				sendButton.setText(getString(com.pelnenix.bearing.R.string.send));
				break ;
		}
		
	}
	
	//
	// Social Sharing Button Handling
	// 
	
	private void initializeSharingButton(View view, int buttonId, final SocialNetwork socialNetwork) {
		ImageButton socialSharingButton = (ImageButton) view.findViewById(buttonId);
		
		// Pops up a dialog asking the user if they want to be taken to the profile settings dialog to authenticate. 
        final AlertDialogFragment.DialogOnClickListener mDialogOnClickListener = new AlertDialogFragment.DialogOnClickListener() {

            @Override
            public void doPositiveClick(AlertDialogFragment dialog) {
                Navigator.getInstance().showProfileSettings("social", null, dialog.getActivity());
            }
        };
        
		socialSharingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap flips the button state, but turning on a network the user has not
				// authenticated shows the profile-settings prompt and leaves the button off;
				// turning any network off always goes through.
				boolean selected = !v.isSelected();
				if (selected && !User.getInstance().isAuthenticated(socialNetwork)) {
				    AlertDialogFragment dialog = buildEditProfileDialog(mDialogOnClickListener);
				    // Shown under the tag alertDialog, the same tag this method searches for after
				    // re-creation.
				    dialog.show(getActivity().getSupportFragmentManager(), "alertDialog");
				} else {
					setSelection(socialNetwork, (ImageButton)v, selected);
				}
			}
		});
		
        // A network missing from the map starts off.
        Boolean selected = socialNetworkMap.get(socialNetwork);
        if(selected == null){
            selected=false;
            }
        setSelection(socialNetwork, socialSharingButton, selected);
        
        // An alert shown before a rotation is restored by the fragment manager without its
        // delegate, so the listener is attached again here; each external button repeats this with
        // a listener that does the same thing.
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("alertDialog") ;
        
        if (null != fragment && fragment instanceof AlertDialogFragment) {
            AlertDialogFragment dialog = (AlertDialogFragment) fragment ;
            
            dialog.setDelegate(mDialogOnClickListener) ;
        }
	}
	
	private void initializeSocialFeedButton(View view) {
	    ImageButton socialFeedButton = (ImageButton) view.findViewById(R.id.dialog_social_feed_button);
	    // Users not on the attendee list cannot post to the feed, so Compass starts off whatever
	    // the saved state; otherwise the saved or default value is used, falling back to on.
	    if(!NavigationAccessController.isUserOnAttendeeList()){
	        setSelection(SocialNetwork.COMPASS, socialFeedButton, false);  
	    } else {
	        Boolean selected = socialNetworkMap.get(SocialNetwork.COMPASS);
	        if(selected == null){
	        selected=true;
	        }
	        setSelection(SocialNetwork.COMPASS, socialFeedButton, selected);
	    }
	    
	    socialFeedButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
                // Only attendees can toggle; others get a dialog from the fragment tagged
                // access_handler, either the invited or request-access flow for invite-only events
                // or the join-attendee-list flow.
                if(NavigationAccessController.isUserOnAttendeeList()) {
                    boolean selected = !v.isSelected();
                    setSelection(SocialNetwork.COMPASS,(ImageButton) v, selected);
                } else {
                    if (NavigationAccessController.isEventInviteOnly()) {
                        // Looked up in the fragment manager that holds this dialog, so the handler
                        // must be registered there under that tag.
                        final AccessHandler accessHandler = (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
                        accessHandler.showIWasInvitedOrRequestAccessDialog(null, null, getActivity());
                    } else {
                        final AccessHandler accessHandler = (AccessHandler) getFragmentManager().findFragmentByTag("access_handler");
                        accessHandler.showJoinAttendeeListDialog(null, null, null);
                    }
                }
	        }
	    });
	    
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState) ;
		if (DEBUG) { CCLogger.log(TAG, "onSaveInstanceState", String.format("savedInstanceState : %s", savedInstanceState)); }

		// Identifiers, share type, current message and photo data use the same keys as the
		// factory's arguments.
		savedInstanceState.putString("tableName", sharedItem.getEntityTableName());
		savedInstanceState.putString("entityRecordOid", sharedItem.getEntityOid());
		savedInstanceState.putString("oid", sharedItem.getOid());
		savedInstanceState.putString("MESSAGE", messageEditBox.getText().toString()) ;
		savedInstanceState.putString("shareType", sharedItem.getShareType().name());
		
		if (CompassItem.ShareType.PHOTO == sharedItem.getShareType()) {
			if (null != sharedItem.getImagePath()) {
				savedInstanceState.putString("imagePath", sharedItem.getImagePath().toString());
				savedInstanceState.putParcelable("imageThumbnail", sharedItem.getImageThumbnail());
			}
		}
		
		// If the user can post to Compass or one of the external networks (Facebook, LinkedIn or Twitter),
		// then also save the state of the social-network selection buttons
		if (isSharableWithSocialNetworks()) {
		    // Taken from socialNetworkSelection, the live state, and read back in onCreate into
		    // socialNetworkMap under the same keys.
		    savedInstanceState.putBoolean("socialNetworkSelectionCompass", socialNetworkSelection.isSocialNetworkEnabled(SocialNetwork.COMPASS.name().toUpperCase(Locale.US)));
	        savedInstanceState.putBoolean("socialNetworkSelectionLinkedin", socialNetworkSelection.isSocialNetworkEnabled(SocialNetwork.LINKEDIN.name().toUpperCase(Locale.US)));
	        savedInstanceState.putBoolean("socialNetworkSelectionTwitter", socialNetworkSelection.isSocialNetworkEnabled(SocialNetwork.TWITTER.name().toUpperCase(Locale.US)));
	        savedInstanceState.putBoolean("socialNetworkSelectionFacebook", socialNetworkSelection.isSocialNetworkEnabled(SocialNetwork.FACEBOOK.name().toUpperCase(Locale.US)));
		}
	}
	
	@Override 
	public void onResume() {
		super.onResume() ;
		if (DEBUG) { CCLogger.log(TAG, "onResume", String.format("sharedItem : %s", sharedItem)); }
		
		// Re-applies each external button's selected flag to socialNetworkSelection and
		// re-evaluates send, so the selection matches the buttons after any restore of their
		// state.
		setupSocialNetworkSelection();

		// Lets the back key cancel the dialog each time it resumes.
		setCancelable(true) ;
	}

	private void setupSocialNetworkSelection() {
        // Null before the dialog exists; the lookups rely on the three button ids being in the
        // inflated layout even when their container is hidden.
        Dialog dialog = getDialog();
        if (null != dialog) {
            ImageButton linkedin = (ImageButton) dialog.findViewById(R.id.dialog_social_sharing_button_linkedin);
            setSelection(SocialNetwork.LINKEDIN, linkedin, linkedin.isSelected());
            ImageButton facebook = (ImageButton) dialog.findViewById(R.id.dialog_social_sharing_button_facebook);
            setSelection(SocialNetwork.FACEBOOK, facebook, facebook.isSelected());
            ImageButton twitter = (ImageButton) dialog.findViewById(R.id.dialog_social_sharing_button_twitter);
            setSelection(SocialNetwork.TWITTER, twitter, twitter.isSelected());
        }
	}
	
	private void setSelection(SocialNetwork disableSocialNetwork,
			ImageButton v, boolean selected) {
		if (disableSocialNetwork!=null) {
			// Stored under the upper-case enum name, the same key form that onSaveInstanceState
			// reads with isSocialNetworkEnabled; the button's selected flag mirrors it, and send
			// is re-evaluated.
			socialNetworkSelection.postTo(disableSocialNetwork.name().toUpperCase(Locale.US), selected);
			v.setSelected(selected);
			updateSendButtonEnabledStatus();
			if (DEBUG) { CCLogger.log("Social network : " + disableSocialNetwork + " selected : " + selected); }
		}
	}
	
	private void updateSendButtonEnabledStatus() {
		// Disable SEND when there is nowhere to post to, the message is too long, or an entity message is blank
		if(isSharableWithSocialNetworks() && !isSharingPhoto() && !socialNetworkSelection.hasNetworkSelections() || 
				(isSharingPhoto() && availableChar < 0) || sharedItem.getShareType().equals(CompassItem.ShareType.ENTITY) && StringUtil.isBlank(messageEditBox.getText().toString()) 
				|| (isSharingPhoto() && StringUtility.isNullOrEmpty(sharedItem.getEntityOid()) 
				&& !socialNetworkSelection.hasNetworkSelections())) {
			// Because && binds before ||, send is off when a check-in or entity has no network
			// chosen, a photo is over 420 characters, an entity message is blank, or a photo has
			// no entity id and no network. Example: a 300-character photo with an entity id and no
			// network stays enabled, while a note is always enabled.
			sendButton.setEnabled(false);
		} else {
			sendButton.setEnabled(true);
		}
	}
	
	private AlertDialogFragment buildEditProfileDialog(AlertDialogFragment.DialogOnClickListener delegate)
	{
		// Passes resource ids that AlertDialogFragment resolves itself; used when an
		// unauthenticated external network is toggled on.
		int titleResourceId = com.pelnenix.bearing.R.string.sharing_not_authorized_title;

		int messageResourceId = com.pelnenix.bearing.R.string.sharing_not_authorized_message;
		int positiveTextResourceId = com.pelnenix.bearing.R.string.sharing_not_authorized_positive_button;
		int negativeTextResourceId =  com.pelnenix.bearing.R.string.sharing_not_authorized_negative_button;

		AlertDialogFragment edit = AlertDialogFragment.newInstance();
		edit.setDelegate(delegate);
		edit.setArguments(titleResourceId, messageResourceId, positiveTextResourceId, negativeTextResourceId);
		
		return edit;
	}
	
	public AlertDialogFragment buildEditProfileDialog(SocialNetwork socialNetwork, AlertDialogFragment.DialogOnClickListener delegate)
	{
	    // Resolves the strings through the application context, so it works without this fragment
	    // being attached, and fills the message with the network's capitalized name.
	    Resources resources = ApplicationDelegate.getContext().getResources();
	    
	    String titleResourceId = resources.getString(com.pelnenix.bearing.R.string.one_tap_not_authorized_title);

	    String messageResourceId = resources.getString(com.pelnenix.bearing.R.string.one_tap_not_authorized_message, socialNetwork.getCapitalizedName());
	    String positiveTextResourceId = resources.getString(com.pelnenix.bearing.R.string.one_tap_not_authorized_positive_button);
	    String negativeTextResourceId =  resources.getString(com.pelnenix.bearing.R.string.one_tap_not_authorized_negative_button);

	    AlertDialogFragment edit = AlertDialogFragment.newInstance();
	    edit.setDelegate(delegate);
	    edit.setArguments(titleResourceId, messageResourceId, positiveTextResourceId, negativeTextResourceId);
	    
		return edit;
	}
	//
	// Button handling
	//
	
	/**
	 * Handle the send.
	 * 
	 * @return true if the dialog should be closed
	 */
	protected boolean handleMessage() {
		// Validate the inputs
		String message = getMessage();
		
		// A blank note deletes the stored note and closes; an entity with no chosen network shows
		// a nothing-shared toast and closes without posting. Every other case falls through to
		// share.
		switch (sharedItem.getShareType()) {
			case NOTE:
				if (StringUtils.isBlank(message)) {
					socialSharingHandler.deleteItem(sharedItem);
					return true;
				}
				break;
			case ENTITY:
				if(null == socialNetworkSelection || !socialNetworkSelection.hasNetworkSelections()) {
					Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.sharing_nothing_shared, Toast.LENGTH_SHORT).show();
					return true;
				}
				break;
		}
		
		// Post (create/upload/modify) the message
		sharedItem.setMessage(message);
		// The current text and selection are copied onto the item just before sharing, so what is
		// posted is what the dialog shows at tap time.
		sharedItem.setSocialNetworkSelection(socialNetworkSelection);
		socialSharingHandler.share(sharedItem, httpClientResultCallback);
		
		return true;
	}
	
	public String getSubject() {
	    // Throws NullPointerException unless onCreateView ran for a one-tap request, since only
	    // then is subjectEditBox set.
	    return subjectEditBox.getText().toString();
	}
	
	public String getMessage() {
	    // Valid only after onCreateView has assigned messageEditBox.
	    return messageEditBox.getText().toString();
	}

    public void setHttpClientResultDelegate(HttpClientResultCallback callback) {
        // Not saved in the arguments, so it must be set on each new instance before send.
        httpClientResultCallback = callback;
    }
}
