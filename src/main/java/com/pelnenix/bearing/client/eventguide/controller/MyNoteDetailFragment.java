package com.pelnenix.bearing.client.eventguide.controller;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledScrollView;
import com.pelnenix.view.StyledTextView;

import java.util.HashMap;

public class MyNoteDetailFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = MyNoteDetailFragment.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_NOTES;

	private StyledScrollView		scrollView;
	private StyledTextView			textViewNotesText;
	private StyledTextView			textViewNotesContext;
	private View					viewNotesContextContainer;
	private GestureDetector 		gdv;
	/**
	 * Counts consecutive scroll events in each direction. Only getNewScrollDirection reads or
	 * writes it, and the counts last for the fragment's lifetime.
	 */
	private HashMap<ScrollDirection, Integer> previousScrollActions = new HashMap<ScrollDirection, Integer>();

	//vertical direction of a scroll gesture
	private enum ScrollDirection { scrollUp, scrollDown };


	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.view_detail_my_notes, container, false);
    }

    @Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		((EventGuideController)getActivity()).stopBanners();

		// setupTitleBar runs before onStart, so the analytics event there sees the title set here.
		setupTitleBar();

		viewNotesContextContainer = view.findViewById(R.id.cc_my_notes_context_container);
		textViewNotesContext = ((StyledTextView)view.findViewById(R.id.cc_my_notes_context));
		scrollView = ((StyledScrollView)view.findViewById(R.id.cc_my_notes_scrollview));
		textViewNotesText = ((StyledTextView)view.findViewById(R.id.cc_my_notes_text));

		// this is a second "invisible" note context that we use only as a place holder for the scroll view
		View placeHolderForScrollViewContainer = view.findViewById(R.id.cc_my_notes_context_placeholder_for_scrollview_container);		
		StyledTextView placeHolderForScrollView = (StyledTextView)view.findViewById(R.id.cc_my_notes_context_placeholder_for_scrollview);

		// Without arguments nothing is bound and the views stay as inflated.
		Bundle arguments = getArguments();
		if(arguments != null) {
			String oid = arguments.getString("oid");
			CompassItem compassItem = null;
			if(oid != null) {
				compassItem = CompassItem.findFirstByOid(CompassItem.class, oid);
			}

			if(compassItem != null) {
				// save the referenced entity so the note context can
				// navigate to its detail view
				arguments.putString("tableName", compassItem.getEntityTableName());
				arguments.putString("entityRecordOid", compassItem.getEntityRecordOid());

				// The return value is ignored; setupNoteContext hides the text view itself when
				// the entity has no name.
				setupNoteContext(compassItem,textViewNotesContext);
				//the scroll view placeholder holds the same note context
				setupNoteContext(compassItem,placeHolderForScrollView);
				textViewNotesText.setText(compassItem.getMessage());
				textViewNotesText.setOnClickListener(this);
				textViewNotesContext.setOnClickListener(this);
				textViewNotesText.setTag(compassItem);

				// The header animation is wired up only when a note was found; otherwise the
				// scroll view keeps its default touch handling.
				setupGestureListener(scrollView);
			} else {
				viewNotesContextContainer.setVisibility(View.GONE);
				textViewNotesContext.setVisibility(View.GONE);
				textViewNotesText.setVisibility(View.GONE);
				placeHolderForScrollViewContainer.setVisibility(View.GONE);
			}
		}
	}

	protected void setupGestureListener(StyledScrollView scrollView) {
		GestureDetector.OnGestureListener gl = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				if (DEBUG) {
					CCLogger.log(String.format("%s.onScroll : e1 = %s, e2 = %s, distanceX = %s, distanceY = %s",
							TAG, e1, e2, distanceX, distanceY));
				}
				ScrollDirection scrollAction = getNewScrollDirection(distanceY);
				if (DEBUG) {
					CCLogger.log(TAG, String.format("getNewScrollDirection(%f): %s", 
							distanceY, (scrollAction == null ? "null" : scrollAction.toString())));
				}
				if (scrollAction != null) {
					if (scrollAction == ScrollDirection.scrollDown) {
						hideNoteTitle();
					} else if (scrollAction == ScrollDirection.scrollUp) {
						showNoteTitle();
					}
				}
				// Returning false leaves the event unconsumed, so the touch listener also returns
				// false and the scroll view still scrolls itself.
				return false;
			}

			/*  Counts consecutive scroll events per direction; a switch in direction resets the opposite count.
			 * A direction is only reported on its second consecutive event, otherwise null is returned.
			 */
			protected ScrollDirection getNewScrollDirection(float distanceY) {
				ScrollDirection scrollAction = null;
				// GestureDetector reports distanceY as the previous position minus the current
				// one, so a positive value means the finger moved up and the content advances.
				// Zero is counted as an upward scroll.
				if (Float.compare(distanceY, 0.0f) == 1) { //distanceY > 0.0f
					//Scrolling down
					scrollAction = ScrollDirection.scrollDown;
				} else {
					//Scrolling up
					scrollAction = ScrollDirection.scrollUp;
				}
				// Trace: the first down event gives a count of 1 and returns null. The second
				// gives 2, resets the up count to 0 and returns scrollDown, so the header hides
				// once. A third gives 3 and returns null. A single up event then gives 1 and does
				// not reset the down count, so a one-event reversal is ignored.
				Integer currentCount = previousScrollActions.get(scrollAction);
				currentCount = (currentCount != null) ? currentCount+1 : 1;
				if (scrollAction == ScrollDirection.scrollDown && currentCount > 1) {
					previousScrollActions.put(ScrollDirection.scrollUp, 0);
				} else if (scrollAction == ScrollDirection.scrollUp && currentCount > 1) {
					previousScrollActions.put(ScrollDirection.scrollDown, 0);
				}
				previousScrollActions.put(scrollAction, currentCount);
				scrollAction = (currentCount == 2) ? scrollAction : null;
				return scrollAction;
			}

		};


		// The touch listener below uses this detector through the gdv field.
		gdv = new GestureDetector(getActivity(), gl);

		View.OnTouchListener gestureTouchListner = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// At the very top, every move event shows the header and skips the detector.
				// Returning false lets the scroll view handle the move normally.
				if (event.getAction() == MotionEvent.ACTION_MOVE && 
						v.getScrollY() == 0) {

					showNoteTitle();
					return false;
				} else {
					//if we're not totally scrolled all the way up, pass the event to the gesture detector.
					return gdv.onTouchEvent(event);
				}
			}
		};
		scrollView.setOnTouchListener(gestureTouchListner);
	}

	protected void showNoteTitle() {
		if (DEBUG) {
			CCLogger.log(TAG, "showNoteTitle");
		}
		// The check skips the animation when the header is already visible.
		if (viewNotesContextContainer != null && viewNotesContextContainer.getVisibility() != View.VISIBLE) {
			// Moves from one full header height above its place down to its place. fillAfter keeps
			// the final transform after the animation ends.
			TranslateAnimation showAnimation =
					new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f, 
											TranslateAnimation.RELATIVE_TO_SELF, -1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
			showAnimation.setDuration(300);
			showAnimation.setFillAfter(true);
			showAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// The header is made visible at the start so it is drawn while it slides in.
					viewNotesContextContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The header becomes clickable only once it is fully in place, so onClick can
					// reach goToEntityDetaiView.
					textViewNotesContext.setClickable(true);
				}
			});		
			viewNotesContextContainer.startAnimation(showAnimation);
		}
	}
	
	
	protected void hideNoteTitle() {
		if (DEBUG) {
			CCLogger.log(TAG, "hideNoteTitle");
		}
		// Visibility changes to GONE only when the animation ends, so a call made during the 300
		// ms slide passes this check and starts the hide again.
		if (viewNotesContextContainer != null && viewNotesContextContainer.getVisibility() != View.GONE) {
			TranslateAnimation hideAnimation =
					new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
											TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, -1.0f);
			hideAnimation.setDuration(300);
			hideAnimation.setFillAfter(true);
			hideAnimation.setAnimationListener(new Animation.AnimationListener() {						
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// GONE removes the header from layout, and the disabled click stops hidden
					// taps from navigating.
					viewNotesContextContainer.setVisibility(View.GONE);
					textViewNotesContext.setClickable(false);
				}
			});
			viewNotesContextContainer.startAnimation(hideAnimation);
		}


	}


	@Override
	public void onStart() {
		super.onStart();

		// Normally this is the "listName" argument or the default notes title set by
		// setupTitleBar.
		CharSequence title = getActivity().getTitle();
		TrackedParameterMap _metricsStringValues = new TrackedParameterMap();
		_metricsStringValues.put(TrackedParameterType.VIEW_TITLE, title);
		AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), _metricsStringValues);
	}

	/**
	 * Title source: the "listName" argument first, then the my_notes_detail string resource.
	 */
	protected void setupTitleBar() {
		String title = null;
		Bundle parameters = getArguments();
		if(parameters != null) {
			title = parameters.getString("listName");
		}

		if(title == null) {
			title = getResources().getString(com.pelnenix.bearing.R.string.my_notes_detail);
		}

		if(title != null) {
			getActivity().setTitle(title);
		}
	}

	/**
	 * Asks SocialSharingHandler for a display name for the referenced entity. When the name is
	 * null or empty, the given text view is cleared and hidden. Returns whether a name was found.
	 */
	private boolean setupNoteContext(CompassItem compassItem, StyledTextView textViewNotesContext) {
		String context = SocialSharingHandler.getSharedItemName(
				compassItem.getEntityTableName(),
				compassItem.getEntityRecordOid());

		boolean hasContext = (!StringUtility.isNullOrEmpty(context)) ? true : false;
		if(hasContext) {
			textViewNotesContext.setText(context);
		} else {
			textViewNotesContext.setText("");
			textViewNotesContext.setVisibility(View.GONE);
		}
		return hasContext;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    // Merges every argument, including tableName and entityRecordOid added in onViewCreated,
	    // into the saved state.
	    if(outState != null && getArguments() != null) {
	        outState.putAll(getArguments());
	    }
	}


	@Override
	public void onClick(View view) {
		if(DEBUG) {
			CCLogger.log(String.format("%s.onClick : resource click registered - %s", TAG, getResources().getResourceName(view.getId())));
		}

		switch (view.getId()) {
		case R.id.cc_my_notes_text:
			goToEditView();
			break;

		case R.id.cc_my_notes_context:
			// This is reachable only while the header is clickable, that is, after the show
			// animation has finished.
			goToEntityDetaiView();
			break;

		default:
			break;
		}
	}

	/**
	 * Uses the table name and oid stored in onViewCreated. It navigates only when EntityMetadata
	 * maps the table to a model class, the record is found locally and SocialSharingHandler
	 * returns a URL.
	 */
	private void goToEntityDetaiView() {
		Bundle arguments = getArguments();
		if(arguments != null) {
			String tableName = arguments.getString("tableName");
			String oid = arguments.getString("entityRecordOid");

			SyncObject targetDetailObject = SyncObject.findFirstByOid(EntityMetadata.modelClassForTableName(tableName), oid);
			if(targetDetailObject != null) {

				String nxUrl = SocialSharingHandler.getNxUrlForContext(tableName, oid);
				if(DEBUG) {
					CCLogger.log(String.format("%s.goToEntityDetaiView : navigating to : entityRecordOid : %s, nxUrl : %s", TAG, oid, nxUrl));
				}
				if(nxUrl != null) {
					Navigator.getInstance().openUrl(nxUrl, getActivity());
				}
			}
		}
	}

	private void goToEditView() {
		Bundle arguments = getArguments();
		if(arguments != null) {
			String oid = arguments.getString("oid");

			CompassUriBuilder builder = new CompassUriBuilder();
			builder.encodedPath("nx://notesEdit");
			builder.appendQueryParameter("oid", oid);
			String nxUrl = builder.toString();

			if(DEBUG) {
				CCLogger.log(String.format("%s.goToEditView : navigating to notes edit view: entityRecordOid : %s, nxUrl : %s", TAG, oid, nxUrl));
			}
			if(nxUrl != null) {
				Navigator.getInstance().openUrl(nxUrl, getActivity());
			}
		}
	}

	/**
	 * textViewNotesText is set in onViewCreated, so calling this before the view is created throws
	 * NullPointerException.
	 */
	public void setNoteText( String text )
	{
		textViewNotesText.setText( text );
	}
}
