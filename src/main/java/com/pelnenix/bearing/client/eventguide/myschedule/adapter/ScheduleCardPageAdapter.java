package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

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
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SharedItem;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.ScheduleViewPager;
import com.pelnenix.view.StyledImageButton;
import com.pelnenix.view.StyledLinearLayout;
import com.pelnenix.view.StyledRatingBar;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Pager adapter showing one schedule card per item of the hourly model. It also listens to its own
 * pager's scrolling, and near either end it hands the drag to an enclosing ScheduleViewPager so
 * the user can swipe on to the next or previous page of that outer pager.
 */
public class ScheduleCardPageAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener,
                                                                     IModelDelegate {

    private static final String TAG = ScheduleCardPageAdapter.class.getSimpleName ();
    /**
     * Gates every log call in this file. While it is false, no log line is written.
     */
    private static final boolean DEBUG = false;

    private HourlyScheduleItemModel model;
    private ViewPager viewPager;
    private String date;
    private ScheduleViewPager parentViewPager;
    private WeakReference<FragmentActivity> _fragmentRef;
    private int loadedCount;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    /** The cards of the model's items of the day (yyyy-MM-dd), in the activity that shows them. */
    public ScheduleCardPageAdapter(HourlyScheduleItemModel model, String date, FragmentActivity activity) {
        this.model = model;
        this.date = date;
        this._fragmentRef = new WeakReference<FragmentActivity> (activity);
        model.addDelegate (this);
    }

    @Override
    public HourlyScheduleItemModel getModel() {
        return model;
    }

    /**
     * Create the page for the given position.  The adapter is responsible
     * for adding the view to the container given here, although it only
     * must ensure this is done by the time it returns from
     * {@link #finishUpdate(android.view.ViewGroup)}.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position to be instantiated.
     * @return Returns an Object representing the new page.  This does not
     * need to be a View, but can be some other container of the page.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        if (DEBUG) CCLogger.log (String.format ("%s.instantiateItem - container : %s, position : %s", TAG, position, container));

        View row = null;
        // With no items, the placeholder view is added to the container and is the page key.
        if (getCountInternal() == 0) {
            LayoutInflater inflater = LayoutInflater.from (container.getContext ());
            View noData = inflater.inflate (R.layout.list_empty_text, container, false);
            ((TextView) noData).setText (R.string.my_schedule_no_entries);
            container.addView (noData);
            row = noData;
        } else {
            HourlyScheduleItemModel model = getModel ();
            ListItem<ScheduleItem> scheduleItem = model.getItem (position);
            // The card's click and dialog handling need the activity, which is passed on through a
            // weak reference.
            SummaryScheduleItemCardView view = new SummaryScheduleItemCardView (container, _fragmentRef.get ());

            view.getCardView (container.getContext (), scheduleItem);

            // The card's inflated layout, not the card object itself, is what goes into the
            // container. It is also the page key that isViewFromObject compares.
            container.addView (view.getView ());
            row = view.getView ();
        }

        return row;
    }

    @Override
    public void startUpdate(ViewGroup container) {

        if (DEBUG) CCLogger.log (String.format ("%s.startUpdate - container : %s", TAG, container));

        super.startUpdate (container);

        // Keep this: the scroll callbacks, getItemPosition and getParentViewPager all read this
        // field.
        this.viewPager = (ViewPager)container;
    }

    /**
     * Return the number of views available.
     */
    @Override
    public int getCount() {
        // An empty or missing model still reports one page, so position 0 exists and can hold the
        // "no data" placeholder.
        int count = getCountInternal ();
        if (count == 0) {
            count++;
        }
        return count;
    }

    /**
     * The model's count at its last finished load: the model fills its rows in the background, and
     * the pager must see a new count only with notifyDataSetChanged.
     */
    private int getCountInternal() {
        return loadedCount;
    }

    /**
     * Called when the a change in the shown pages has been completed.  At this
     * point you must ensure that all of the pages have actually been added or
     * removed from the container as appropriate.
     * @param container The containing View which is displaying this adapter's
     * page views.
     */
    @Override
    public void finishUpdate(ViewGroup container) {

        if (DEBUG) CCLogger.log (String.format ("%s.finishUpdate - container : %s", TAG, container));

        super.finishUpdate (container);
    }

    /**
     * Determines whether a page View is associated with a specific key object
     * as returned by {@link #instantiateItem(ViewGroup, int)}. This method is
     * required for a PagerAdapter to function properly.
     *
     * @param view Page View to check for association with <code>object</code>
     * @param object Object to check for association with <code>view</code>
     * @return true if <code>view</code> is associated with the key object <code>object</code>
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Remove a page for the given position.  The adapter is responsible
     * for removing the view from its container, although it only must ensure
     * this is done by the time it returns from {@link #finishUpdate(android.view.ViewGroup)}.
     *
     * @param container The containing View from which the page will be removed.
     * @param position The page position to be removed.
     * @param object The same object that was returned by
     * {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        if (DEBUG) CCLogger.log (String.format ("%s.destroyItem - container : %s, position : %s, object : %s", TAG, container, position, object));

        // object is the view that instantiateItem returned for this position.
        container.removeView ((View)object);
    }

    /**
     * Called to inform the adapter of which item is currently considered to
     * to be the "primary", that is the one show to the user as the current
     * page.
     *
     * @param container The containing View which is displaying this adapter's page views.
     * @param position The page position of the data model that has become the
     * primary item of the pager.
     * @param object The same object that was returned by
     * {@link #instantiateItem(ViewGroup, int)}.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        if (DEBUG) CCLogger.log (String.format ("%s.setPrimaryItem - container : %s, position : %s, object : %s", TAG, container, position, object));
        super.setPrimaryItem (container, position, object);
    }

    /**
     * Save any instance state associated with this adapter and its pages
     * that should be restored if the current UI state is restored.
     * If the pages can't be restored later, return null. The default
     * implementation returns null.
     *
     * @return Saved state for this adapter
     */
    @Override
    public Parcelable saveState() {
        Parcelable parcelable = super.saveState ();

        if (DEBUG) CCLogger.log (String.format ("%s.saveState : parcelable : %s", TAG, parcelable));

        return parcelable;
    }

    /**
     * Restore any instance state associated with this adapter and its pages
     * that was previously saved by {@link #saveState()}.
     *
     * @param state State previously saved by a call to {@link #saveState()}
     * @param loader A ClassLoader that should be used to instantiate any restored objects
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        if (DEBUG) CCLogger.log (String.format ("%s.restoreState - state : %s, loader : %s", TAG, state, loader));

        super.restoreState (state, loader);
    }

    /**
     * Requires viewPager, which is set in startUpdate, so this is only usable once the pager has
     * begun an update.
     */
    private ScheduleViewPager getParentViewPager() {
        // The outer ScheduleViewPager is looked for two, then three, levels above this pager. The
        // first match is cached. If neither level matches, null is returned and the lookup runs
        // again on the next call.
        if (parentViewPager == null && viewPager.getParent ().getParent () instanceof ScheduleViewPager) {
            parentViewPager = (ScheduleViewPager) viewPager.getParent ().getParent ();
        } else if (parentViewPager == null && viewPager.getParent ().getParent () != null && viewPager.getParent ().getParent ().getParent () instanceof ScheduleViewPager) {
            parentViewPager = (ScheduleViewPager) viewPager.getParent ().getParent ().getParent ();
        }
        return parentViewPager;
    }

    private void setDetailViewClickable(boolean clickable) {
        // Each laid-out card has its own detail area, so every page in the pager is visited.
        for (int i = 0; i < viewPager.getChildCount (); i++) {
            View detailView = viewPager.getChildAt (i).findViewById (R.id.view_detail_content_area);

            if (DEBUG) CCLogger.log (String.format ("%s.setDetailViewClickable detailView : %s - clickable : %s", TAG, detailView, clickable));
            if (detailView != null) {
                detailView.setEnabled (clickable);
            }
        }
    }

    /**
     * This method will be invoked when the current page is scrolled, either as part
     * of a programmatically initiated smooth scroll or a user initiated touch scroll.
     *
     * @param position             Position index of the first page currently being displayed.
     *                             Page position+1 will be visible if positionOffset is nonzero.
     * @param positionOffset       Value from [0, 1) indicating the offset from the page at position.
     * @param positionOffsetPixels Value in pixels indicating the offset from position.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        ScheduleViewPager pager = getParentViewPager();
        // Card taps are switched off on scroll movement outside the idle state so a swipe is not
        // taken as a tap. onPageScrollStateChanged turns them back on once the pager is idle.
        if (scrollState != ViewPager.SCROLL_STATE_IDLE) {
            setDetailViewClickable (false);
        }
        // Each page is 0.9 of the pager width, so the threshold is 0.9 - 0.05 = 0.85. The drag
        // goes to the outer pager when the current card is the last one and the offset passes
        // 0.85. It also goes there when only one child is laid out, the offset is below 0.85 and
        // the pixel offset is negative. getCount() counts the placeholder page, so an empty model
        // also counts as "last".
        // Only a drag of the user's goes on to the outer pager: a layout reports a scroll too.
        if (scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
            // no hand-over
        } else if ((viewPager.getCurrentItem () == (getCount () - 1)) && ((Float.compare (positionOffset, getPageWidth (position) - 0.05f) > 0) || (viewPager.getChildCount() == 1 && (Float.compare (positionOffset, getPageWidth (position) - 0.05f) < 0) && positionOffsetPixels < 0))) {
            if (DEBUG) CCLogger.log (String.format ("%s.onPageScrolled date : %s - total : %s, position : %s, positionOffset : %s, positionOffsetPixels : %s, scrolling parent ViewPager to next", TAG, date, getCount (), position, positionOffset, positionOffsetPixels));
            if (pager != null) {
                pager.startDragToNext ();
            }
        } else if (viewPager.getCurrentItem () == 0 && (positionOffsetPixels == 0 || positionOffsetPixels == 1)) {
            if (DEBUG) CCLogger.log (String.format ("%s.onPageScrolled date : %s - total : %s, position : %s, positionOffset : %s, positionOffsetPixels : %s, scrolling parent ViewPager to previous", TAG, date, getCount (), position, positionOffset, positionOffsetPixels));
            if (pager != null) {
                pager.startDragToPrevious ();
            }
        }
        if (DEBUG) CCLogger.log (String.format ("%s.onPageScrolled date : %s - total : %s, position : %s, positionOffset : %s, positionOffsetPixels : %s, viewPager.getCurrentItem() : %s, viewPager.getChildCount() : %s, parent viewpager : %s", TAG, date, getCount (), position, positionOffset, positionOffsetPixels, viewPager.getCurrentItem (), viewPager.getChildCount (), pager));
    }

    /**
     * Callback method to be invoked when the scroll state changes.
     *
     * @param state The new scroll state.
     * @see android.support.v4.view.ViewPager#SCROLL_STATE_IDLE
     * @see android.support.v4.view.ViewPager#SCROLL_STATE_DRAGGING
     * @see android.support.v4.view.ViewPager#SCROLL_STATE_SETTLING
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        String pageScrollState = state == 1 ? "SCROLL_STATE_DRAGGING" : (state == 0 ? "SCROLL_STATE_IDLE" : (state == 2 ? "SCROLL_STATE_SETTLING" : "undefined"));
        if (DEBUG) CCLogger.log (String.format ("%s.onPageScrollStateChanged date : %s - state : %s : %s", TAG, date, state, pageScrollState));
        // The detail area is only re-enabled when real cards exist. SCROLL_STATE_IDLE (0) enables
        // it, while dragging (1) and settling (2) disable it.
        if (getCountInternal () > 0) {
            setDetailViewClickable (state == ViewPager.SCROLL_STATE_IDLE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        ScheduleViewPager pager = getParentViewPager();
        if (DEBUG) CCLogger.log (String.format ("%s.onPageSelected date : %s - position : %s, parent viewpager : %s, viewPager.getChildCount() : %s", TAG, date, position, pager, viewPager.getChildCount ()));
    }

    /**
     * The pages are the cards' views: after the model changed every card is built again.
     */
    @Override
    public int getItemPosition(Object item) {
        return POSITION_NONE;
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so part of the neighbouring card stays visible.
        // onPageScrolled's threshold is derived from this value.
        return 0.9f;
    }

    @Override
    public void modelDidStartLoad(IModel model) {

    }

    @Override
    public void modelDidFinishLoad(IModel model) {
        // Tells the pager to re-read getCount() and rebuild pages once the model has loaded. The
        // other model callbacks do nothing.
        loadedCount = getModel () == null ? 0 : getModel ().getCount ();
        ScheduleCardPageAdapter.this.notifyDataSetChanged ();
    }

    @Override
    public void modelDidFailLoadWithError(IModel model, String errorMessage) {

    }

    @Override
    public void modelDidCancelLoad(IModel model) {

    }

    @Override
    public void modelDidChange(IModel model) {

    }

    /**
     * Card for one schedule item. It inflates the builder's layout without attaching it to itself,
     * and getView() exposes that layout. The builder receives this object as its build callback.
     */
    public static class SummaryScheduleItemCardView extends StyledLinearLayout implements View.OnClickListener, OnBuildCallback {
        private StyledLinearLayout scheduleHourlyView;
        private ListItem<ScheduleItem> scheduleItem;
        ScheduleCardLayoutBuilder _builder = new ScheduleCardLayoutBuilder ();

        private WeakReference<FragmentActivity> _fragmentRef;

        public SummaryScheduleItemCardView(final ViewGroup parent, FragmentActivity fragment) {
            super (parent.getContext (), null);

            _fragmentRef = new WeakReference<FragmentActivity> (fragment);
            LayoutInflater inflater = LayoutInflater.from (parent.getContext ());
            // attachToRoot is false, so this card never contains the inflated layout. Callers must
            // add getView() to their own parent.
            scheduleHourlyView = (StyledLinearLayout)inflater.inflate (_builder.getLayoutID (), this, false);
        }

        public void getCardView(Context context, ListItem<ScheduleItem> scheduleItem) {

            this.scheduleItem = scheduleItem;

            // The same oid goes to the builder's model object and to the args Bundle.
            String oid;
            if (scheduleItem.getData () != null) {
                oid = scheduleItem.getData ().getOid ();
            } else {
                // Missing data falls back to an empty oid
                oid = "";
            }

            Bundle args = new Bundle ();
            args.putString ("tableName", "schedule_items");
            args.putString ("oid", oid);
            args.putString ("myScheduleCardView", Boolean.TRUE.toString ());

            _builder.initModelObject (oid);
            _builder.build (this, oid, context, args);

            // Set after build, so any listener the build put on the root view is replaced by this
            // one.
            getView ().setOnClickListener (this);
        }

        @Override
        public View getView() {
            return scheduleHourlyView;
        }

        /**
         * Setup attendees text
         */
        @Override
        public void setupAttendeeCount() {
            View attendeeCountText = getView ().findViewById (R.id.cc_event_compass_list_attendees_text);
            // With no selected event, the attendee count is shown.
            boolean enabled = (Event.getSelectedEvent () != null) ? Event.getSelectedEvent ().isCheckinEnabled () : true;
            if (enabled) {
                attendeeCountText.setVisibility (View.VISIBLE);
            } else {
                attendeeCountText.setVisibility (View.GONE);
            }
        }

        /**
         * Sets up the Ratings on the details page
         */
        @Override
        public void setupRatings() {
            final StyledRatingBar ratingIndicator = (StyledRatingBar)getView ().findViewById (R.id.cc_event_guide_rating);
            // Ratings need both the rating bar in the layout and an entity record oid. Without
            // either, the bar keeps its default state and saves nothing.
            if (ratingIndicator != null && scheduleItem.getData ().getEntityRecordOid () != null) {
                final RatingManager _ratingHelper = new RatingManager ("activities", scheduleItem.getData ().getEntityRecordOid ());

                // Determine whether we should prime the rating bar with a previous rating
                if (_ratingHelper.hasRating ()) {
                    ratingIndicator.setRating (_ratingHelper.getRating ());
                }

                // The listener is attached only after the stored rating is primed, so priming does
                // not save a rating again.
                RatingBar.OnRatingBarChangeListener ratingBarChangeListener = new RatingBar.OnRatingBarChangeListener () {

                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                        // Mark the bar as rated by the user
                        ratingIndicator.setHasRated (true);

                        // Round the rating to an int and save it
                        int roundedRating = Math.round (rating);
                        // Ratings are stored as whole numbers, for example 3.5 is saved as 4 and
                        // 2.4 as 2.
                        _ratingHelper.saveRating (roundedRating);
                    }
                };

                ratingIndicator.setOnRatingBarChangeListener (ratingBarChangeListener);
            }

        }

        /**
         * Sets up the Notes stub on the details page
         */
        @Override
        public void setupNotes() {

        }

        /**
         * Sets up the LocationLabel on the details page
         */
        @Override
        public void setupLocationLabel(String locationOid, String locationName) {

        }

        /**
         * Sets up the bookmark button on the details page
         */
        @Override
        public void setupBookmarks() {
            final ImageButton favoriteButton = (ImageButton)getView ().findViewById (R.id.cc_event_compass_list_bookmark);
            if (favoriteButton != null) {
                // Toggling needs an entity record oid. The selected state below is still set even
                // when there is none.
                if (scheduleItem.getData ().getEntityRecordOid () != null) {
                    favoriteButton.setOnClickListener (new View.OnClickListener () {
                        @Override
                        public void onClick(View view) {
                            boolean selected = Bookmark.toggleBookmark ("activities", scheduleItem.getData ().getEntityRecordOid ());

                            // Analytics are logged only when a bookmark is created, not when one
                            // is removed.
                            if (selected) {
                                AnalyticsEngine.logBookmarkMetrics (TrackedActionType.EVENT_BOOKMARK_CREATED, TrackedParameterContext.ACTION_CONTEXT_DETAIL, "activities", scheduleItem.getData ().getEntityRecordOid ());
                            }
                            favoriteButton.setSelected (selected);
                        }
                    });
                }

                // check to see if the user has previously bookmarked this item
                favoriteButton.setSelected (Bookmark.isBookmark ("activities", scheduleItem.getData ().getEntityRecordOid ()));
            }
        }

        /**
         * Sets up the mapPreview stub on the details page
         */
        @Override
        public void setupMapPreview(Double latitude, Double longitude) {

        }

        /**
         * Sets up the location button on the details page
         */
        @Override
        public void setupLocation(String url) {
            final ImageButton locationButton = (ImageButton)getView ().findViewById (R.id.cc_event_compass_list_location);
            // The URL travels as the button's tag. Clicks go to this card's onClick, whose switch
            // only acts on the detail content area.
            if (!StringUtility.isNullOrEmpty (url)) {
                locationButton.setTag (url);
                locationButton.setOnClickListener (getSharedClickListener ());
            } else {
                locationButton.setVisibility (GONE);
            }
        }

        /**
         * Sets up the Schedule Item on the details page
         */
        @Override
        public void setupSchedulableButton() {
            final Button scheduleButton = (Button)getView ().findViewById (R.id.cc_event_compass_schedule_button);
            final Button checkinButton = (Button)getView ().findViewById (R.id.cc_event_compass_check_in_button);
            // Both buttons must be in the layout, or nothing here is set up.
            if (scheduleButton != null && checkinButton != null) {
                // The label starts as "remove". The available action below may relabel the button
                // as check-in or hide it.
                scheduleButton.setText (com.pelnenix.bearing.R.string.cc_remove_from_schedule);
                // The later setOnClickListener replaces this listener whenever the button is not
                // hidden for an ended event.
                scheduleButton.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        scheduleButton.setVisibility (GONE);
                        checkinButton.setVisibility (View.VISIBLE);
                    }
                });
                checkinButton.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        checkinButton.setVisibility (GONE);
                        doCheckingSocialShare ();
                    }
                });

                MyScheduleHandler handler = new MyScheduleHandler ();
                AvailableAction action = handler.getNextAvailableUserAction ("schedule_items", scheduleItem.getData ().getOid ());
                if (action == AvailableAction.CHECKIN) {
                    scheduleButton.setText (com.pelnenix.bearing.R.string.cc_check_in);
                    scheduleButton.setTextColor (getResources ().getColor (R.color.cc_green_button_text));
                    scheduleButton.setBackgroundResource (com.pelnenix.bearing.R.drawable.bt_green);
                } else if (action == AvailableAction.NO_AVAILABLE_ACTION) {
                    scheduleButton.setVisibility (GONE);
                }

                // Check To See if the schedule item is a custom item and if the current event has ended
                boolean isCustomScheduleItem = handler.isCustomScheduleItem ("schedule_items", scheduleItem.getData ().getOid ());
                // With no selected event, the event is treated as not ended.
                boolean eventEnded = Event.getSelectedEvent () != null && Event.getSelectedEvent ().hasEnded ();

                //only custom schedule items can be removed from the schedule once the event has ended
                if (eventEnded && !isCustomScheduleItem) {
                    scheduleButton.setVisibility (View.GONE);
                } else {
                    scheduleButton.setOnClickListener (new View.OnClickListener () {
                        @Override
                        public void onClick(View v) {
                            boolean isAuthenticated = AuthenticationHelper.isAuthenticated ();

                            if (isAuthenticated) {

                                // The button label decides which action to take
                                if (StringUtils.equals (((Button)v).getText (), getResources ().getString (com.pelnenix.bearing.R.string.cc_remove_from_schedule))) {
                                    ((Button)v).setVisibility (GONE);
                                    removeFromSchedule ();
                                } else if (StringUtils.equals (((Button)v).getText (), getResources ().getString (com.pelnenix.bearing.R.string.cc_check_in))) {
                                    doCheckingSocialShare ();
                                }
                            } else {
                                redirectToLoginPage ();
                            }

                        }
                    });
                }
            }
        }

        /**
         * Logged-out users go to login instead. A failed removal is logged and the button is shown
         * again; otherwise this method does not refresh the card.
         */
        protected void removeFromSchedule() {

            boolean isAuthenticated = AuthenticationHelper.isAuthenticated ();

            if (isAuthenticated) {
                MyScheduleHandler scheduleHandler = new MyScheduleHandler ();
                try {
                    scheduleHandler.removeFromSchedule ("schedule_items", scheduleItem.getData ().getOid ());
                } catch (Exception e) {
                    CCLogger.error ("Exception occured while removing item from schedule " + e.getMessage ());
                    View scheduleButton = getView ().findViewById (R.id.cc_event_compass_schedule_button);
                    if (scheduleButton != null) {
                        scheduleButton.setVisibility (View.VISIBLE);
                    }
                }
            } else {
                redirectToLoginPage ();
            }
        }

        /**
         * Setup Reminder Button
         *
         * @param remindable if it is null, the alarm will be hidden
         */
        @Override
        public void setupRemindableButton(final IRemindable remindable) {
            final StyledImageButton _reminderButton = (StyledImageButton)getView ().findViewById (R.id.cc_event_compass_list_alarm);

            final IRemindable remindableConstRef = remindable;

            // Don't setup the button if the remindable is missing or the start date is before the current date-time
            Date now = new Date ();
            boolean startDatetimePast = false;
            // getStartDatetime() must not be null when a remindable is given. A start equal to now
            // is not "before" now, so the button still shows.
            if (remindable != null && remindable.getStartDatetime ().before (now)) startDatetimePast = true;

            // With no remindable or a past start, the button is hidden rather than left without a
            // listener.
            if (_reminderButton != null && remindable != null && !startDatetimePast) {
                // Requires the activity behind the weak reference to still be reachable.
                final FragmentManager fragManagerConstRef = _fragmentRef.get ().getSupportFragmentManager ();

                // Determine if the reminder button should be selected
                _reminderButton.setSelected (Reminder.reminderExistsFor (remindable));

                _reminderButton.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        ReminderDialogFragment reminderDialog = new ReminderDialogFragment ();
                        reminderDialog.setCallingButton (_reminderButton);
                        reminderDialog.setRemindable (remindableConstRef);
                        reminderDialog.show (fragManagerConstRef, "REMINDER_DIALOG_TAG");
                    }
                });
            } else if (_reminderButton != null) {
                _reminderButton.setVisibility (GONE);
            }
        }

        /**
         * After login the user comes back to My Schedule, shown as the card view.
         */
        private void redirectToLoginPage() {

            Bundle arguments = new Bundle ();
            arguments.putString ("listName", getResources ().getString (com.pelnenix.bearing.R.string.cc_my_schedule));
            arguments.putString ("scheduleViewType", "myScheduleCardView");
            String redirectUrl = "nx://mySchedule";
            AuthenticationHelper.redirectToLoginPage (getContext (), redirectUrl, arguments);
        }

        private void doCheckingSocialShare() {

            // Check-in sharing needs an entity record oid. Without one, no dialog appears.
            if (scheduleItem.getData ().getEntityRecordOid () != null) {
                SharedItem sharedItem = new SharedItem ();
                sharedItem.setEntityTableName ("activities");
                sharedItem.setEntityOid (scheduleItem.getData ().getEntityRecordOid ());
                sharedItem.setShareType (CompassItem.ShareType.CHECKIN);
                showShareDialog (sharedItem);
            }
        }

        private void showShareDialog(SharedItem sharedItem) {
            if (DEBUG) CCLogger.log (String.format ("%s:launchSharingDialog", TAG));

            // Build the sharing dialog and display it to the user
            SocialSharingDialog dialog = SocialSharingDialog.shareWithSocialNetwork (sharedItem);
            // The view's context must be a FragmentActivity, or this cast throws.
            dialog.show (((FragmentActivity)getContext ()).getSupportFragmentManager (), "social_sharing_dialog");
        }

        @Override
        public void onClick(View v) {

            if (DEBUG) CCLogger.log (String.format ("%s.onClick: View id : %s", TAG, getResources ().getResourceEntryName (v.getId ())));

            // Only the detail content area navigates. Other views using this listener, such as the
            // location button, reach default and do nothing.
            switch (v.getId ()) {
                case R.id.view_detail_content_area:
                    navigateToDetailView (v);
                    break;
                default:
                    break;
            }
        }

        public void navigateToDetailView(View v) {

            if (DEBUG) CCLogger.log (String.format ("%s.navigateToDetailView", TAG));

            String nxUrl = "";

            ScheduleItem _dataObject = scheduleItem.getData ();

            // An item linked to an entity record opens that activity's page. Otherwise a plain
            // schedule item opens by its own oid. With neither, or when the handler returns a null
            // URL, nothing happens.
            if (_dataObject != null && _dataObject.getEntityRecordOid () != null) {
                // Since the entityRecordOId is not null navigate to this item's detail view.

                MyScheduleHandler handler = new MyScheduleHandler ();
                nxUrl = handler.getNxUrlForActivity (_dataObject);

                if (DEBUG) CCLogger.log (String.format ("%s.onClick : entityRecordOid : %s, nxUrl : %s", TAG, _dataObject.getOid (), nxUrl));

                if (nxUrl != null) {
                    Navigator.getInstance ().openUrl (nxUrl, v.getContext ());
                }

            } else if (_dataObject != null && _dataObject.getOid () != null) {

                MyScheduleHandler handler = new MyScheduleHandler ();
                nxUrl = handler.getNxUrlForScheduleItem (_dataObject);

                if (DEBUG) CCLogger.log (String.format ("%s.onClick: scheduleItem - entityRecordOid : %s, nxUrl : %s", TAG, _dataObject.getOid (), nxUrl));

                if (nxUrl != null) {
                    Navigator.getInstance ().openUrl (nxUrl, v.getContext ());
                }
            }
        }

        @Override
        public ILoadableHandler getBitmapHandler() {
            return null;
        }

        @Override
        public void initTitleBar(String title) {

        }

        @Override
        public void initTitleBar() {

        }

        @Override
        public void showPhotos(boolean visible) {

        }

        @Override
        public void setupPhotos(List<Asset> photos, int size) {

        }

        @Override
        public void initOneTapButton(SocialConnection socialConnection, View button) {

        }

        /**
         * @return this view, which handles clicks for shared buttons
         */
        @Override
        public OnClickListener getSharedClickListener() {
            // The location button shares this card's click handling.
            return this;
        }

        /**
         * Sets up the Image Button on the details page
         */
        @Override
        public void setupSharingButton() {
            ImageButton sharingButton = (ImageButton)getView ().findViewById (R.id.cc_event_compass_list_share);
            // Sharing needs both the button and an entity record oid. Otherwise the button gets no
            // listener.
            if (sharingButton != null && scheduleItem.getData ().getEntityRecordOid () != null) {
                sharingButton.setOnClickListener (new View.OnClickListener () {
                    @Override
                    public void onClick(View view) {

                        // Build a shared item and pass it to the UI
                        SharedItem sharedItem = SharedItem.build ("activities", scheduleItem.getData ().getEntityRecordOid (), CompassItem.ShareType.ENTITY);
                        showShareDialog(sharedItem);
                    }
                });
            }
        }
    }
}
