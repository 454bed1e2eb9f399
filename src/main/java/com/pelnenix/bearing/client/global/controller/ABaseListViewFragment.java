/*
 * A base for list screens built on the support ListFragment: it keeps the fragment arguments, a
 * rotation state and a list scroll position across recreation, and offers helpers for titles,
 * empty-list views, navigation and analytics parameters. onCreate either restores RotationState
 * and ListPosition from the saved bundle or builds fresh ones, and onSaveInstanceState writes both
 * back under the two key constants. The scroll position is captured in onPause and reapplied in
 * onViewStateRestored, so both depend on onCreate having set listPosition. Adapters implementing
 * IAttachable are told onAttach when newly set and onDetach when replaced or when the fragment is
 * destroyed. Subclasses supply setupDataSource and may override specifyContentViewId.
 */
package com.pelnenix.bearing.client.global.controller;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.model.IAttachable;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.squareup.leakcanary.RefWatcher;

/**
 * Subclasses must implement setupDataSource; setupDataSourceWithParameters calls it with the
 * stored arguments.
 */
public abstract class ABaseListViewFragment extends ListFragment {

    private static final String                 TAG = ABaseListViewFragment.class.getSimpleName();

    /**
     * Key of the rotation state saved in onSaveInstanceState(Bundle)
     */
    protected static final String               KEY_ROTATION_STATE = "rotationState";

    /**
     * Bundle key for listPosition, written in onSaveInstanceState and read back in onCreate.
     */
    protected static final String               KEY_LIST_POSITION = "list_position";

    /**
     * Arguments captured in onCreate; stays null when the fragment was created without arguments
     * until getParameters swaps in an empty Bundle.
     */
    private Bundle parameters = null;

    /**
     * Tracks whether the fragment was re-created after a rotation.
     * It is stored in the bundle passed to onSaveInstanceState(Bundle) and
     * read back in onCreate(Bundle).
     */
    private RotationState                       rotationState = null;

    /**
     * Null until onCreate runs; saveListPosition and restoreListPosition dereference it.
     */
    protected ListPosition                      listPosition;

    /**
     * Set in onCreate and lazily in getMetricsStringValues, so subclasses should read it through
     * that getter.
     */
    private TrackedParameterMap                 metricsStringValues;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments returns null when no arguments were set, which later code must tolerate.
        parameters =  getArguments();

        /*
         * If the fragment is being re-created from a previous saved state,
         * restore the rotation state from that bundle. Otherwise, create it
         * from the current configuration.
         */
        if (savedInstanceState != null) {
            // The saved bundle is expected to carry both parcelables, since onSaveInstanceState
            // always writes them under these keys.
            rotationState = savedInstanceState.getParcelable(KEY_ROTATION_STATE);
            // Hands the current configuration to the restored state; hasConfigurationChanged later
            // asks it through hasRotated.
            rotationState.onCreateFromParcel(getResources().getConfiguration());
            listPosition = savedInstanceState.getParcelable(KEY_LIST_POSITION);
        } else {
            rotationState = new RotationState(getResources()
                    .getConfiguration());
            listPosition = new ListPosition();
        }

        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "onCreate",
                    String.format("savedInstanceState = %s, parameters = %s",
                            savedInstanceState, parameters));
        }
        // A new map on every onCreate, so parameters gathered before a recreation are not kept.
        metricsStringValues = new TrackedParameterMap();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
     * android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself; the
        // layout must hold the list view that ListFragment looks up.
        return inflater.inflate(specifyContentViewId(), container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#onViewStateRestored(android.os.Bundle)
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the base class restores the view state, so the position saved in onPause is
        // applied last.
        restoreListPosition();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-enabled on every start; getListView needs the content view created in onCreateView.
        setupFastScroll();
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "onStart",
                    String.format("parameters = %s", parameters));
        }
    }

    /**
     * Returns whether this fragment was re-created due to an Android
     * configuration change, e.g. rotation.
     * 
     * @return true if the configuration changed
     */
    public boolean hasConfigurationChanged() {
        // Valid only after onCreate, since rotationState is null before it.
        return rotationState.hasRotated();
    }

    /**
     * The "title" argument wins; alternateTitle is used only when that argument is null or empty
     * and alternateTitle is not. Example: arguments title "" and alternate "Events" give "Events";
     * if both are empty the argument value (null or "") is still passed to the activity and
     * returned.
     */
    protected String setTitle(String alternateTitle) {
        String title = null;
        if (parameters != null) {
            title = parameters.getString("title");
        }
        if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(alternateTitle)) {
            title = alternateTitle;
        }
        getActivity().setTitle(title);
        return title;
    }

    protected void setupFastScroll() {
        getListView().setFastScrollEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "onResume: ");
        }
    }

    /**
     * Returns AuthenticationHelper's answer; when it is false the no-data view with the given id
     * shows noDataMessage.
     */
    protected boolean checkIfAuthenticated(String sourceNxUrl, int noDataViewId, String noDataMessage) {
        boolean bAuthenticated = AuthenticationHelper.isAuthenticated();
        if (!bAuthenticated) {
            setNoDataText(noDataViewId, noDataMessage);
        }
        return bAuthenticated;
    }

    /**
     * A null or empty message leaves the view unchanged; getView is dereferenced directly, so call
     * this only while the view exists.
     */
    protected void setNoDataText(int noDataViewId, String noDataMessage) {
        if (!StringUtility.isNullOrEmpty(noDataMessage)) {
            TextView tv = (TextView)getView().findViewById(noDataViewId);
            if (tv != null) {
                tv.setText(noDataMessage);
            }
        }
    }
    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onPause()
     */
    @Override
    public void onPause() {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "onPause");
        }
        // Saved before super.onPause while the list view still holds its current scroll position.
        saveListPosition();
        super.onPause();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        if (DebugConstants.DEBUG) {
            CCLogger.log(TAG, "onStop", "called");
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The current adapter is detached before destruction; setListAdapter handles detaching on
        // replacement.
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof IAttachable) {
            ((IAttachable) adapter).onDetach();
        }
        super.onDestroy();

        // Gives the destroyed fragment to LeakCanary's RefWatcher, which reports it if it stays
        // reachable afterwards.
        RefWatcher refWatcher = ApplicationDelegate.getRefWatcher(getActivity());
        refWatcher.watch(this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ListFragment#setListAdapter(android.widget.ListAdapter)
     */
    @Override
    public void setListAdapter(ListAdapter adapter) {
        // Re-setting the adapter already in place sends neither call. Example: with A set, setting
        // B calls B.onAttach then A.onDetach; setting null only detaches A.
        if (adapter instanceof IAttachable && adapter != getListAdapter()) {
            ((IAttachable) adapter).onAttach();
        }
        if (getListAdapter() instanceof IAttachable && getListAdapter() != adapter) {
            ((IAttachable) getListAdapter()).onDetach();
        }
        super.setListAdapter(adapter);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are always written so onCreate can read them back without a missing-key
        // case.
        outState.putParcelable(KEY_ROTATION_STATE, rotationState);
        outState.putParcelable(KEY_LIST_POSITION, listPosition);
    }

    /**
     * Unlike the field, this never returns null: a missing arguments Bundle becomes an empty one
     * that is kept for later calls.
     */
    protected Bundle getParameters() {
        if (parameters == null) {
            parameters = new Bundle();
        }
        return parameters;
    }

    protected void saveListPosition() {
        listPosition.saveListPosition(this);
    }

    protected void restoreListPosition() {
        listPosition.restoreListPosition(this);
    }

    /**
     * Passes the raw arguments, which may be null, not the lazily created Bundle from
     * getParameters.
     */
    public void setupDataSourceWithParameters() {
        setupDataSource(parameters);
    }

    /**
     * Responsible for initializing the data source for this fragment.
     * 
     * @param parameters
     *            the fragment's arguments
     */
    protected abstract void setupDataSource(Bundle parameters);

    protected void navigateToUrl(String actionUrl, Activity activity) {
        // A null url or activity does nothing.
        if (actionUrl != null && activity != null) {
            /*
             * For the full text search url, don't navigate. Instead,
             * start a local search within the app.
             */
            if (actionUrl.startsWith("nx://fullTextSearch")) {
                // Uses getActivity(), not the passed activity, to open the system search UI.
                getActivity().startSearch(null, false, null, false);
            } else {
                if (DebugConstants.DEBUG) {
                    CCLogger.log(TAG, String.format(
                            "onClick: opening url = %s", actionUrl));
                }
                // Only http and https addresses are logged to analytics; every other scheme goes
                // straight to the Navigator.
                if (URLUtil.isHttpUrl(actionUrl)
                        || URLUtil.isHttpsUrl(actionUrl)) {
                    AnalyticsEngine .logExternalWebPageMetrics(
                            TrackedParameterContext.ACTION_CONTEXT_LIST, actionUrl);
                }
                Navigator.getInstance().openUrl(actionUrl, activity);
            }
        }
    }

    /**
     * Set the text of the "no data message" view. This is only for backward compatibility.
     * please use showNoDataMessageView instead.
     * 
     * @param layoutResId id of the text view
     * @param text the message, null clears it
     */
    protected void setNoDataMessage(int layoutResId, CharSequence text) {
        // No-op when the view is gone; a null text clears the field to an empty string.
        View ddv = getView();
        if (ddv != null) {
            if (DebugConstants.DEBUG) {
                CCLogger.log(TAG, "setNoDataMessage", String.format("setting no data message to = %s", text));
            }
            TextView tv = (TextView) ddv.findViewById(layoutResId);
            if (tv != null) {
                tv.setText(text == null ? "" : text);
            }
        }
    }

    /**
     * Shows only a message in the empty list view;
     * internally calls showEmptyListView with all the other params null.
     * @param message
     */
    protected void showNoDataMessageView(String message) {
        // -1 hides the image, and the null arguments hide the detail text and both buttons.
        showEmptyListView(-1, message, null, null, null, null, null);
    }

    /**
     * Show the no data view in the list.
     * @param imageId if > 0 show the image, otherwise hide it.
     * @param message the text for the top text field.
     * @param detailMessage the text for the bottom text filed.
     * @param buttonOneCaption
     * @param buttonOneClickListener
     * @param buttonTwoCaption
     * @param buttonTwoClickListener
     */
    protected void showEmptyListView(int imageId,
                                     String message, String detailMessage,
                                     String buttonOneCaption, View.OnClickListener buttonOneClickListener,
                                     String buttonTwoCaption, View.OnClickListener buttonTwoClickListener
    ) {
        // Each empty-view element is optional in the layout and skipped when its id is not found.
        View ddv = getView();
        if (ddv != null) {
            // set the image
            ImageView imageView = (ImageView) ddv.findViewById(R.id.empty_view_image);
            if (imageView != null) {
                // Only a positive resource id shows the image; 0 or negative hides it.
                if (imageId > 0) {
                    imageView.setImageResource(imageId);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            TextView textOne = (TextView) ddv.findViewById(R.id.empty_view_text_one);
            if (textOne != null) {
                // Null hides the text view, while an empty string keeps it visible with no text.
                if (message != null) {
                    textOne.setText(message);
                    textOne.setVisibility(View.VISIBLE);
                } else {
                    textOne.setVisibility(View.GONE);
                }
            }

            TextView textTwo = (TextView) ddv.findViewById(R.id.empty_view_text_two);
            if (textTwo != null) {
                if (detailMessage != null) {
                    textTwo.setText(detailMessage);
                    textTwo.setVisibility(View.VISIBLE);
                } else {
                    textTwo.setVisibility(View.GONE);
                }
            }

            Button buttonOne = (Button) ddv.findViewById(R.id.empty_view_button_one);
            if (buttonOne != null) {
                // A button is shown only when both its caption and listener are non-null; either
                // one missing hides it.
                if ((buttonOneCaption != null) && (buttonOneClickListener != null)) {
                    buttonOne.setText(buttonOneCaption);
                    buttonOne.setVisibility(View.VISIBLE);
                    buttonOne.setOnClickListener(buttonOneClickListener);
                } else {
                    buttonOne.setVisibility(View.GONE);
                }
            }

            Button buttonTwo = (Button) ddv.findViewById(R.id.empty_view_button_two);
            if (buttonTwo != null) {
                if ((buttonTwoCaption != null) && (buttonTwoClickListener != null)) {
                    buttonTwo.setText(buttonTwoCaption);
                    buttonTwo.setVisibility(View.VISIBLE);
                    buttonTwo.setOnClickListener(buttonTwoClickListener);
                } else {
                    buttonTwo.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * override this to specify the NoData resource for the model
     * @param model
     */
    public void setNoDataResourceForModel(IModel model) {
    }

    /**
     * Lazily created, so subclasses always get a non-null map.
     */
    protected TrackedParameterMap getMetricsStringValues() {
        // Initialize if necessary.
        if (metricsStringValues == null) {
            metricsStringValues = new TrackedParameterMap();
        }

        return metricsStringValues;
    }

    /**
     * Default layout inflated by onCreateView; subclasses override to use another one.
     */
    protected int specifyContentViewId() {
        return R.layout.view_list;
    }

    protected void scrollToBottom() {
        View v = getView();
        if (v != null) {
            final ListView lv = getListView();
            if (lv != null) {
                // Posting defers the jump until the list has laid out its current items;
                // setSelection(count - 1) picks the last row, e.g. 10 items select position 9.
                lv.post(new Runnable() {
                    @Override
                    public void run() {
                        if (lv != null) {
                            lv.setSelection(lv.getCount() - 1);
                        }
                    }
                });
            }
        }
    }
}
