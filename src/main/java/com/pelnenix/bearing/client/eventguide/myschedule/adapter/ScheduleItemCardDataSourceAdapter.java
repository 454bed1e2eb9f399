/*
 * Turns an hourly schedule model into list rows, where each row is a card that fills itself in
 * when a layout builder calls back into it. getView takes the item at a position, reuses or
 * creates a SummaryScheduleItemView, and hands the item to it. The card stores the item, then
 * passes itself to ScheduleCardLayoutBuilder as the build callback, and its setup methods wire
 * ratings, bookmarks, location, schedule and check-in buttons and reminders against that stored
 * item. Because every setup method reads the stored item, a card must go through getCardView
 * before any of them run. The model load callbacks only forward to the base adapter, and the
 * page-change callbacks do nothing.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.detail.factory.ScheduleCardLayoutBuilder;
import com.pelnenix.bearing.client.eventguide.dialog.SocialSharingDialog;
import com.pelnenix.bearing.client.eventguide.helper.RatingManager;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.AvailableAction;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.eventguide.reminders.ReminderDialogFragment;
import com.pelnenix.bearing.client.global.controller.ABaseListViewFragment;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.StyledImageButton;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledRatingBar;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * List adapter that also registers as a ViewPager page listener, though it ignores every page
 * event.
 */
public class ScheduleItemCardDataSourceAdapter extends ADataSourceAdapter implements ViewPager.OnPageChangeListener {
	private static final Object TAG = ScheduleItemCardDataSourceAdapter.class.getSimpleName();
	/**
	 * Gates the debug log in showShareDialog on the schedule debug switch.
	 */
	private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the adapter is bound to an HourlyScheduleItemModel; any other model
        // type throws ClassCastException here.
        HourlyScheduleItemModel model = (HourlyScheduleItemModel)getModel();
        ListItem<ScheduleItem> scheduleItem = model.getItem(position);
        
        SummaryScheduleItemView row;
        // A recycled convertView is assumed to be a SummaryScheduleItemView created by this
        // method, so it is cast back and rebuilt for the new item rather than inflated again.
        if (convertView == null) {
            // The delegate from the base adapter is passed as the owning fragment, which the card
            // holds only weakly.
            row = new SummaryScheduleItemView(parent.getContext(), getDelegate());
            convertView = row;
        } else {
            row = (SummaryScheduleItemView) convertView;
        }
        
        // The card is rebuilt on every call, including reuse, so a recycled row never keeps the
        // previous item's buttons or state.
        row.getCardView(parent.getContext(), scheduleItem);
        
        return convertView;
    }  

    /**
     * These load callbacks add nothing to the base adapter's handling.
     */
    @Override
	public void modelDidStartLoad(final IModel model) {
        super.modelDidStartLoad(model);
	}
	
	@Override
	public void modelDidFinishLoad(final IModel model) {
		super.modelDidFinishLoad(model);
	}
	
	@Override
	public void modelDidFailLoadWithError(final IModel model, final String errorMessage) {
		super.modelDidFailLoadWithError(model, errorMessage);
	}
	
	@Override
	public void modelDidCancelLoad(final IModel model) {
	    super.modelDidCancelLoad(model);
	}

	@Override
	public void modelDidChange(final IModel model) {
	    super.modelDidChange(model);
	}

	/**
	 * Card row view that acts as the builder's callback; the builder fills in its layout and this
	 * class wires each control to the stored schedule item.
	 */
	public static class SummaryScheduleItemView extends StyledLinearLayout implements View.OnClickListener, OnBuildCallback {
	    /**
	     * Set in getCardView before building, and read by every setup method and click handler,
	     * which therefore see the most recently bound item.
	     */
	    private ListItem<ScheduleItem> scheduleItem;
	    ScheduleCardLayoutBuilder _builder = new ScheduleCardLayoutBuilder();
	    /**
	     * Held weakly so a row does not keep its fragment alive; get() may return null once the
	     * fragment is gone.
	     */
	    private WeakReference<ABaseListViewFragment> _fragmentRef;
	    
		public SummaryScheduleItemView(Context context, ABaseListViewFragment fragment) {
			super(context, null);
			_fragmentRef = new WeakReference<ABaseListViewFragment>(fragment);
		}

		/**
		 * Stores the item first so the callbacks fired during build can read it, then builds from
		 * the item's oid with arguments naming the schedule_items table, the oid and a card-view
		 * flag sent as the string form of true.
		 */
		private void getCardView(Context context, ListItem<ScheduleItem> item) {
		    	this.scheduleItem = item;
		    	String oid = item.getData().getOid();
		    	Bundle args = new Bundle();
		        args.putString("tableName", "schedule_items");
		        args.putString("oid", oid);
		        args.putString("myScheduleCardView", Boolean.TRUE.toString());
		        
            // The builder's model object is initialised for this oid before build runs.
            _builder.initModelObject(oid);
		    	_builder.build(this, oid, context, args);
		}
		
		@Override
        public View getView() {
            return this;
        }	    
	    @Override
        public void setupRatings() {
            // Wires the rating bar only when the layout has one and the item links to an entity
            // record; ratings are keyed by the activities table and the entity record oid, not the
            // schedule item oid.
            final StyledRatingBar ratingIndicator = (StyledRatingBar) getView().findViewById(R.id.cc_event_guide_rating);
            if (ratingIndicator != null && scheduleItem.getData().getEntityRecordOid() != null) {
    	        final RatingManager _ratingHelper = new RatingManager("activities", scheduleItem.getData().getEntityRecordOid());
    	        // A stored rating, if any, is shown before the listener is attached.
    	        if (_ratingHelper.hasRating()) {
    	            ratingIndicator.setRating(_ratingHelper.getRating());
    	        }
    	        RatingBar.OnRatingBarChangeListener ratingBarChangeListener = 
    	            new RatingBar.OnRatingBarChangeListener() {
    	                @Override
    	                public void onRatingChanged(RatingBar ratingBar,
    	                        float rating, boolean fromUser) {
    	                    // Marks the bar as rated on every change, whether or not the user made
    	                    // it.
    	                    ratingIndicator.setHasRated(true);
    	                    // Ratings are saved as whole stars: Math.round gives 3.5 → 4 and 2.4 →
    	                    // 2.
    	                    int roundedRating = Math.round(rating);
    	                    _ratingHelper.saveRating(roundedRating);
    	                }
    	        };
    	        ratingIndicator.setOnRatingBarChangeListener(ratingBarChangeListener);
            }
	    }
        @Override
        public void onClick(View v) {
        }
        @Override
        public void setupMapPreview(Double latitude, Double longitude) {}
        @Override
        public void setupNotes() {}
        @Override
        public void setupLocationLabel(String locationOid, String locationName) {}
        @Override
	    public void setupAttendeeCount() {
	    }
	    @Override
	    public void setupBookmarks() {
	    	// Bookmarks are also keyed by the activities table and the entity record oid; without
	    	// an entity record oid no click listener is attached.
	    	final ImageButton bookmarkButton = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_bookmark);
        	if (bookmarkButton != null) {
                if (scheduleItem.getData().getEntityRecordOid() != null) {
                    bookmarkButton.setOnClickListener(new View.OnClickListener() {
                            @Override
            		    public void onClick(View v) {
                                // toggleBookmark returns the new state, so true means the bookmark
                                // was just created; analytics are logged only for creation, not
                                // removal.
                                final boolean selected = Bookmark.toggleBookmark("activities", scheduleItem.getData().getEntityRecordOid());
                                if (selected){
                                    AnalyticsEngine.logBookmarkMetrics(TrackedActionType.EVENT_BOOKMARK_CREATED, 
                                                                       TrackedParameterContext.ACTION_CONTEXT_DETAIL, 
                                                                       "activities", 
                                                                       scheduleItem.getData().getEntityRecordOid());
                                }
            		    bookmarkButton.setSelected(selected);
                        }
                    });
                }
    			// The initial selected state is read from stored bookmarks whether or not a
    			// listener was attached above.
    			bookmarkButton.setSelected(Bookmark.isBookmark("activities", scheduleItem.getData().getEntityRecordOid()));
        	}    	
	    }
	    
	    @Override
	    public void setupSharingButton() {
	    	// Sharing buttons are not shown on the schedule item card view.
	    }
	    @Override
	    public void setupLocation(final String url) {
	    	// A non-empty url is kept in the button's tag for the shared click listener to read; a
	    	// null or empty url hides the button.
	    	final ImageButton locationButton = (ImageButton) getView().findViewById(R.id.cc_event_compass_list_location);
			if (!StringUtility.isNullOrEmpty(url)) {
	            locationButton.setTag(url);
	            locationButton.setOnClickListener(getSharedClickListener());
			} else {
	            locationButton.setVisibility(View.GONE);
			}
	    }	    
	    
	    @Override
	    public View.OnClickListener getSharedClickListener() {
	        // The card supplies no shared click listener.
	        return null;
	    }
	    
	    @Override
		public void setupSchedulableButton() {
			// Configures the schedule and check-in pair; the button label set here later decides
			// what a click on the schedule button does.
			final Button scheduleButton = (Button) getView().findViewById(R.id.cc_event_compass_schedule_button);
			final Button checkinButton = (Button) getView().findViewById(R.id.cc_event_compass_check_in_button);
			// Make sure the button exists before we actually add the logic.
			if (scheduleButton == null || checkinButton == null) {
				return;
			}
			
			//Default behavior: Screen with schedule button and remove from schedule  
			scheduleButton.setText(com.pelnenix.bearing.R.string.cc_remove_from_schedule);
            // Flips from the schedule button to the check-in button; this listener stays in place
            // only when the event-ended branch below hides the button, otherwise it is replaced.
            scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   scheduleButton.setVisibility(View.GONE);
                   checkinButton.setVisibility(View.VISIBLE);
                }
            });
            
            // Hide the check-in button once used
            checkinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // The check-in button hides itself before opening the check-in share, so it can
                   // be used once per bind.
                   checkinButton.setVisibility(View.GONE);
                   doCheckingSocialShare();
                }
            });
			
			//Checks which action should be available
			MyScheduleHandler handler = new MyScheduleHandler();
			// The handler decides the next step for this schedule item: CHECKIN restyles the
			// button green, NO_AVAILABLE_ACTION hides it, and any other value keeps the remove
			// label.
			AvailableAction action = handler.getNextAvailableUserAction("schedule_items", scheduleItem.getData().getOid());

			//If should check in, the button is styled differently
			if (action == AvailableAction.CHECKIN) {
				scheduleButton.setText(com.pelnenix.bearing.R.string.cc_check_in);
				scheduleButton.setTextColor(getResources().getColor(R.color.cc_green_button_text));
				scheduleButton.setBackgroundResource(com.pelnenix.bearing.R.drawable.bt_green);
			} else if (action == AvailableAction.NO_AVAILABLE_ACTION){
				scheduleButton.setVisibility(View.GONE);
			}
			// Custom schedule items keep their button even after the selected event has ended.
			boolean isCustomScheduleItem = handler.isCustomScheduleItem("schedule_items", scheduleItem.getData().getOid());
			
			//If the event is finished, remove the button, unless it is a custom schedule item
			if (Event.getSelectedEvent() != null && Event.getSelectedEvent().hasEnded() && !isCustomScheduleItem) {
                scheduleButton.setVisibility(View.GONE);
            } else {
            //If not, we set the proper behavior for this button
                scheduleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// Unauthenticated users are sent to login whatever the label says.
                    	boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
                    	if (isAuthenticated) {
                        // Dispatches on the button's current text against the localized strings,
                        // for example a label equal to the check-in string opens the share dialog;
                        // a label matching neither string does nothing.
                        if (StringUtils.equals(((Button) v).getText(), getResources().getString(com.pelnenix.bearing.R.string.cc_remove_from_schedule))) {
                            // Only hide it, the view gets recycled and reused.
                            ((Button) v).setVisibility(View.GONE);
                            removeFromSchedule();
                        } else if (StringUtils.equals(((Button) v).getText(), getResources().getString(com.pelnenix.bearing.R.string.cc_check_in))) {
                            doCheckingSocialShare();
                        }
                    } else {
                        redirectToLoginPage();
                    }
                }
                });
            }
		}
		
        /**
         * Authentication is checked again because this can be called outside the click handler. A
         * failed removal is logged and the button is shown again.
         */
        protected void removeFromSchedule() {
        	boolean isAuthenticated = AuthenticationHelper.isAuthenticated();
        	if (isAuthenticated) {
				MyScheduleHandler handler = new MyScheduleHandler();
				try {
					// Any exception from the handler is caught so a failed removal leaves the card
					// usable.
					handler.removeFromSchedule("schedule_items", scheduleItem.getData().getOid());
				} catch (Exception e) {
					CCLogger.error("Exception occured while removing item from schedule " + e.getMessage());
					// The button is looked up again by id because the click handler's reference is
					// not available here.
					View scheduleButton = getView().findViewById(R.id.cc_event_compass_schedule_button);
					if (scheduleButton != null) {
						scheduleButton.setVisibility(View.VISIBLE);
					}
				}
			} else {
				redirectToLoginPage();
			}
		}
        
        @Override
	    public void setupRemindableButton(final IRemindable remindable) {
            // Shows the reminder button only while the item's start time is still ahead; for a
            // start of 10:00 checked at 10:05, before(now) is true and the button is hidden.
            final StyledImageButton reminderButton = (StyledImageButton) getView().findViewById(R.id.cc_event_compass_list_alarm);
            
            boolean startDatetimePast = false;
            Date now = new Date();
            final IRemindable remindableItem = remindable;
                
            if (remindable.getStartDatetime().before(now)) {
                startDatetimePast = true;
            }
            if (reminderButton != null && remindable != null && !startDatetimePast) {
                // The fragment manager is captured when setup runs, and the dialog opened later is
                // shown through it.
                final FragmentManager fragmentManager = _fragmentRef.get().getFragmentManager();
                // See if we have a reminder set for this item
                reminderButton.setSelected(Reminder.reminderExistsFor(remindable));
                reminderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                       ReminderDialogFragment reminderDialog = new ReminderDialogFragment();
                       // The dialog receives the calling button so it can update that button's
                       // state.
                       reminderDialog.setCallingButton(reminderButton);
                       reminderDialog.setRemindable(remindableItem);
                       reminderDialog.show(fragmentManager, "REMINDER_DIALOG_TAG");
                    }
                });
            } else {
                if (reminderButton != null) {
                    reminderButton.setVisibility(View.GONE);
                }
            }
		}
        
		/**
		 * Sends the user to login with arguments that name the My Schedule list and card view
		 * type, so login can return to this schedule screen.
		 */
		private void redirectToLoginPage() {
			Bundle arguments = new Bundle();
			arguments.putString("listName", getResources().getString(com.pelnenix.bearing.R.string.cc_my_schedule));
			arguments.putString("scheduleViewType", "myScheduleCardView");
			AuthenticationHelper.redirectToLoginPage(getContext(), "nx://mySchedule", arguments);
		}
        
		/**
		 * A check-in share needs an entity record; items without one silently skip sharing.
		 */
		private void doCheckingSocialShare() {
			if (scheduleItem.getData().getEntityRecordOid() != null) {
				
				SharedItem sharedItem = new SharedItem();
				sharedItem.setEntityTableName("activities");
				sharedItem.setEntityOid(scheduleItem.getData().getEntityRecordOid()); 
				// The CHECKIN share type marks this as a check-in rather than an ordinary share of
				// the activity.
				sharedItem.setShareType(CompassItem.ShareType.CHECKIN);
				
				showShareDialog(sharedItem);
			}
		}
		
		private void showShareDialog(SharedItem sharedItem) {
			// Logs only when the schedule debug constant is on.
			if (DEBUG) {
				CCLogger.log(String.format("%s:launchSharingDialog", this.getClass().getSimpleName()));
			}
			
			SocialSharingDialog.shareWithSocialNetwork(sharedItem);
		}     
		
		@Override
	    public ILoadableHandler getBitmapHandler() {
		    return null;
		}

		/**
		 * The remaining builder callbacks are empty because the card shows no one-tap buttons,
		 * title bar or photos.
		 */
		@Override
	    public void initOneTapButton(SocialConnection connection, View button) {
		}

		@Override
		public void initTitleBar(String pageTitle) {
		}

		@Override
		public void initTitleBar() {
			
		}

		@Override
		public void showPhotos(boolean show) {
		}

		@Override
		public void setupPhotos(List<Asset> assets, int maxCols) {
		}

	}

	/**
	 * Page events are received but ignored; scrolling or selecting a page does not change the
	 * cards.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}
}
