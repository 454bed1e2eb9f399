/*
 * Builds the detail screen for one model object. build stores the callback, arguments and context,
 * and fetches the model in the background when none is cached. onPostObjectFetch then fills the
 * card, description, photos and documents, and a second background task collects related objects
 * for onPostRelatedObjectFetch. Subclasses supply the layout, card, description text and model
 * through abstract and overridable hooks, and call shared helpers that fill tags, contact rows,
 * speakers, surveys, activities and one-tap social buttons. View lookups go through a weakly held
 * callback; the *Safely methods throw InstantiationException once the fragment or its view is
 * gone, and each loader catches and logs that.
 */
package com.pelnenix.bearing.client.eventguide.detail.factory;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.OnBuildCallback;
import com.pelnenix.bearing.client.eventguide.detail.anim.CustomViewAnimator;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.model.CompassItem.ConnectedStatus;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.IPhoneable;
import com.pelnenix.bearing.client.model.Organization;
import com.pelnenix.bearing.client.model.Page;
import com.pelnenix.bearing.client.model.Person;
import com.pelnenix.bearing.client.model.Presenter;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.model.SocialNetwork;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.Tag;
import com.pelnenix.bearing.client.model.formatter.InformationFormatter;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.socialsharing.OneTapHubHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.socialsharing.SocialSharingListener;
import com.pelnenix.bearing.client.util.NXLinkify;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.LoadableListener;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.SafeLinkMovementMethod;
import com.pelnenix.util.SortedSyncObjectList;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.TextViewUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.view.GifAnimationDrawable;
import com.pelnenix.view.LoadableImageView;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Base class that each kind of detail screen extends. Parceling keeps only the tag base URL, so
 * everything else must be restored by calling build again. It listens to social sharing so notes
 * are refreshed after a share or delete, and to loadable callbacks so it can count down the photo
 * thumbnails it queued.
 */
public abstract class DetailLayoutBuilder implements Parcelable, SocialSharingListener, LoadableListener{

    private static final String TAG = DetailLayoutBuilder.class.getSimpleName();
    /**
     * Gates the verbose log lines in this class, including the ones in loadRelatedTags,
     * loadRelatedSpeakers and loadRelatedActivities that call getModelObject().getClass() and so
     * expect a model to be set.
     */
    private static final boolean DEBUG = DebugConstants.DEBUG_DETAIL;

    /**
     * Format pattern with one placeholder, filled with each tag's oid by String.format in
     * loadRelatedTags to build that tag's click URL. When it is null or empty the whole tag
     * section is hidden. It is the only state written to a Parcel.
     */
    private String tagDetailBaseUrl;

    /**
     * Connections read from the local cache by loadOneTapButtons. They are the fallback when the
     * server fetch returns null, and an empty or null value here is what lets setupOneTapButtons
     * expand the container with an animation.
     */
    private Map<SocialNetwork, SocialConnection> cachedConnections;

    /**
     * Set in build from the context, and null when build received a null context. Every list
     * builder checks getLayoutInflater() before inflating and silently adds nothing when it is
     * null.
     */
    private LayoutInflater inflater;
    /**
     * Created anew in each build call. setupOneTapButtons and setupAnimation use it without a null
     * check, so the one-tap methods must not run before build.
     */
    private CustomViewAnimator animator;

    /**
     * Written on a background thread by loadRelatedObjects and read on the UI thread through
     * getRelatedObjects once onPostRelatedObjectFetch runs. It stays null, and reads as an empty
     * map, until then.
     */
    private HashMap<String, List<? extends SyncObject>> _relatedObjects;

    /*************
     * Photo related
     * *********/
    private List<ILoadable> mLoadableQueue = new ArrayList<ILoadable>();
    /**
     * Static, so it is shared by every builder in the process. While it is true no further
     * failed-photo dialog is shown from any screen, until the user taps the dialog that set it.
     */
    protected static boolean hasShownFailedToLoadPhotoDialog = false;
    /**
     * Defaults to false, so toggleViewAllButton changes nothing until the owner calls
     * canShowViewAllButton(true).
     */
    private boolean canShowViewAllButton;

    /*** Part of Photo related **/
    protected List<Asset> photoAssets;
    /** Part of Photo related **/

    protected WeakReference<OnBuildCallback> buildCallbackRef;
    /**
     * Bundle handed to build. It is stored only for subclasses and callers of getArguments; this
     * class never reads it.
     */
    private Bundle arguments;
    /**
     * Context from build. It is used for resources, inflating tag rows and invalidating the
     * options menu. loadRelatedTags and getMaxColumnInRow call getResources on it directly, so
     * they require build to have received a non-null context.
     */
    private Context context;

    /********************** Boilerplate ********************************/
    public DetailLayoutBuilder() {
        // Calls an overridable method from the constructor. A subclass override therefore runs
        // before the subclass's own field initialisers, and must return a value that does not
        // depend on them.
        tagDetailBaseUrl = this.getTagDetailBaseUrl();
    }

    /**
     * The default null hides the tag section. Subclasses that show tags return a pattern with one
     * %s-style slot for the tag oid.
     */
    String getTagDetailBaseUrl() {
        return null;
    }

    /**
     * Restores only tagDetailBaseUrl. The callback, context, inflater, animator and model stay
     * unset until build is called on the restored instance.
     */
    public DetailLayoutBuilder(Parcel in) {
        readFromParcel(in);
    }

    protected void setDetailFragment(OnBuildCallback fragment) {
        // Held weakly so this builder never keeps the fragment alive. Once the fragment is
        // collected, every *Safely lookup throws instead of touching a dead view.
        this.buildCallbackRef = new WeakReference(fragment);
    }

    protected OnBuildCallback getDetailFragment() {
        // Returns null both when no callback was ever set and when the referenced one has been
        // collected.
        return this.buildCallbackRef == null ? null : this.buildCallbackRef.get();
    }

    // Optional method to allow subclasses to retrieve a reference to the detail fragment with exception if no longer a valid reference
    protected OnBuildCallback getDetailFragmentSafely() throws InstantiationException {
        OnBuildCallback detailFragment = this.getDetailFragment();

        // Turns a lost callback into a checked exception, so callers either handle the teardown
        // case or declare it. The loaders in this class catch it and log a warning.
        if (detailFragment == null) {
            throw new InstantiationException("Reference to detail fragment lost");
        } else {
            return detailFragment;
        }
    }

    protected View getDetailViewSafely() throws InstantiationException {
        // Fails in two distinct ways: the callback is gone, or it still exists but reports no
        // view. The messages let a log reader tell which one happened.
        View detailView = this.getDetailFragmentSafely().getView();

        if (detailView == null) {
            throw new InstantiationException("Reference to detail view lost");
        } else {
            return detailView;
        }
    }

    public View findViewByIdSafely(int id) throws InstantiationException {
        // Searches the whole detail view, so a missing detail view and a missing child both
        // surface as InstantiationException.
        return this.findViewByIdSafely(this.getDetailViewSafely(), id);
    }

    public View findViewByIdSafely(View view, int id) throws InstantiationException {
        // Unlike the plain findViewById calls elsewhere in this class, this never returns null. A
        // missing child produces a message that carries the numeric id.
        if (view == null)
            throw new InstantiationException(String.format("Reference to parent view lost"));

        final View viewById = view.findViewById(id);
        if (viewById == null)
            throw new InstantiationException(String.format("Reference to view %d lost", id));

        return viewById;
    }

    protected void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    public Bundle getArguments() {
        return this.arguments;
    }

    // This method should be used to get the model object in cases where it has already been fetched, so no fetch is
    // necessary again.
    public SyncObject getModelObject() {
        // The default null makes build always fetch through initModelObject. A subclass must also
        // keep what initModelObject returns so this method reports it, because build's fetch
        // callback drops any non-null result while this still returns null.
        return null;
    }

    /**
     * Hook for subclasses to clear a cached model. Clearing it while a fetch from build is still
     * running makes that fetch's result be discarded when it arrives.
     */
    public void resetModelObject() {

    }

    protected void setTitleBarText() {
        // Delegates the title to the callback. If the fragment is gone, the call is logged and
        // skipped rather than thrown.
        try {
            this.getDetailFragmentSafely().initTitleBar();
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "setTitleBarText", String.format("Unable to set title bar text: %s", ex.getMessage()));
        }
    }

    /**
     * @return The layout inflater for this builder
     */
    public LayoutInflater getLayoutInflater() {
        // Null until build has run, or when build was given a null context.
        return this.inflater;
    }

    /** @return the related objects, or an empty map if none were fetched **/
    public Map<String, List<? extends SyncObject>> getRelatedObjects() {
        // Never returns null, so the null checks some callers make always pass. Before the
        // related-object task has finished, callers get an immutable empty map and therefore see
        // no tags, people or surveys.
        return this._relatedObjects == null ? Collections.<String, List<? extends SyncObject>>emptyMap() : this._relatedObjects;
    }

    /********************** End Boilerplate ********************************/

    /********************** Parcelable Methods *****************************/
	@Override
	public int describeContents() {
		// No file descriptors are written, so the contents flag is zero.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	    // Only the tag base URL is written; readFromParcel must read exactly the same fields in
	    // the same order.
	    out.writeString(this.tagDetailBaseUrl);
	}

	void readFromParcel(Parcel in) {
	    // Mirror of writeToParcel: one string, read in the same position it was written.
	    this.tagDetailBaseUrl = in.readString();
	}

    /********************** Abstract Methods *******************************/

    //The layout ID for a detail view builder.
    public abstract int getLayoutID();

    /**
     *
     * @return the title of the detail card.
     */
    public abstract String getCardTitle();

    //Populates the header card section of the detail view. Usually contains basic object meta
    //data such as name, photos, and social buttons.
    protected abstract void loadCard();

    // Updates the detail view once the model object has been fetched.
    protected void onPostObjectFetch(SyncObject data) {
        // The progress view is hidden first, whether or not data arrived. A lost fragment is
        // ignored here so the remaining steps still get a chance to run.
        try {
            final View progressView = this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_progress);

            if(progressView != null) {
            	progressView.setVisibility(View.GONE);
            }
        } catch (InstantiationException ex) {
        }
        // With null data the not-found view is shown and the method returns before any card
        // loading. That early return only happens when the layout actually has the not-found view;
        // without it, null data still runs every loader below.
        try {
        	View noResultView = this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_not_found);
        	if(noResultView != null) {
        		if(data == null) {
        			noResultView.setVisibility(View.VISIBLE);
        			return;
        		} else {
        			noResultView.setVisibility(View.GONE);
        		}
        	}
        } catch (InstantiationException ex) {
		}
        // The options menu is rebuilt so items that depend on the loaded model can be refreshed.
        // Only ActionBarActivity contexts are asked to do this.
        if (context != null) {
            if (context instanceof ActionBarActivity) {
                ((ActionBarActivity) context).invalidateOptionsMenu();
            }
        }

        // The card container is made visible before loadCard fills it. A missing card view or a
        // lost fragment just leaves it as it was.
        View detailCard = null;
        try {
            detailCard = this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_card);
        } catch (InstantiationException e) {
        }
        if (detailCard != null) detailCard.setVisibility(View.VISIBLE);

        // The order of these calls is fixed: card, description, photos, documents, and then the
        // title, so the title is set after the content. Each loader catches its own teardown
        // exception, so one failure does not stop the later ones.
        this.loadCard();
        this.loadDescription();
        this.loadPhotos();
        this.loadDocuments();
        this.setTitleBarText();
    }

    /**
     * Runs on the UI thread after RelatedObjectsTask has filled _relatedObjects, so
     * getRelatedObjects returns the fetched map here. The base class does nothing.
     */
    protected void onPostRelatedObjectFetch() {

    }

    /**
     * Runs the related-object fetch off the UI thread and then notifies the subclass on the UI
     * thread through onPostRelatedObjectFetch.
     */
    private class RelatedObjectsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread, so loadRelatedObjects must not touch views.
            loadRelatedObjects();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // AsyncTask calls onPostExecute on the UI thread, which is where subclasses can safely
            // fill related-object views.
            onPostRelatedObjectFetch();
        }

    }

    /**
     * Entry point for filling the screen. It must be called on the UI thread because of
     * AsyncTask.execute, and it is safe to call again on a restored or reused builder, since it
     * replaces the callback, arguments, context, inflater and animator each time.
     */
    public void build(OnBuildCallback listener, final String oid, Context context, Bundle args) {
        this.setDetailFragment(listener);
        this.setArguments(args);
        this.context = context;
        // A null context leaves the inflater null. Every section that inflates rows then stays
        // empty instead of failing.
        this.inflater = context != null ? LayoutInflater.from(context) : null;
        animator = new CustomViewAnimator();

        // When a model is already cached, the screen is filled synchronously and only the related
        // objects are fetched in the background.
        if(this.getModelObject() != null) {
            this.onPostObjectFetch(this.getModelObject());
            (new RelatedObjectsTask()).execute();
        } else {
            // No cached model: initModelObject runs off the UI thread, and the result is applied
            // in onPostExecute on the UI thread.
            AsyncTask<Void, Void, SyncObject> initModelTask = new AsyncTask<Void, Void, SyncObject>() {

                @Override
                protected SyncObject doInBackground(Void... params) {
                    // Subclasses do their database or network work here; a null return means the
                    // object was not found.
                    final SyncObject dataObject = initModelObject(oid);

                    // Short pause before handing the fetched object back to the UI thread
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {}

                    return dataObject;
                }

                @Override
                protected void onPostExecute(SyncObject result) {
                    super.onPostExecute(result);
                    // a rebuild reset the model since this fetch (resetModelObject): the rebuild's own fetch shows it
                    if (result != null && getModelObject() == null) {
                        return;
                    }
                    // A null result reaches onPostObjectFetch so the not-found view can be shown.
                    // A non-null result is applied only when getModelObject agrees that a model is
                    // set.
                    onPostObjectFetch(result);
                    // Related objects are fetched only for a found object, so a not-found screen
                    // never calls onPostRelatedObjectFetch.
                    if (result != null) {
                        (new RelatedObjectsTask()).execute();
                    }
                }
            };
            initModelTask.execute();
        }
    }

    //Populates the detail model object. Marks the object as seen if applicable
    protected SyncObject initModelObject(String oid) { return null;}

    //Populates the description box, if applicable
    protected void loadDescription() {
        // Fills the description text, its header and its container from the subclass's formatted
        // text. It is called from onPostObjectFetch, after loadCard.
        String descriptionViewText;
        boolean hasDescription;

        try {
	        // Subclass-formatted text; null or empty means there is no description.
	        descriptionViewText = this.getDetailTextForModelObject();
	        View descriptionViewHeader = this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_section_header);
	
	        // The text view is filled only when there is text. Otherwise it keeps its layout
	        // visibility, and only the header and container below are hidden.
	        hasDescription = !StringUtility.isNullOrEmpty(descriptionViewText);
	
	        if (hasDescription) {
	            TextView descriptionTextView = (TextView) this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description);
	            if(descriptionTextView != null) {
		            // The movement method is set before the text so links that setDescription
		            // creates respond to taps.
		            descriptionTextView.setMovementMethod(new SafeLinkMovementMethod());
	                setDescription(descriptionViewText, descriptionTextView);
		            descriptionTextView.setVisibility(View.VISIBLE);
	            }
	
	        }
	
	        // The header follows hasDescription even when the text view itself is missing from the
	        // layout.
	        if(descriptionViewHeader != null) {
	            descriptionViewHeader.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
	        }
	
	        // The container stays visible for a Page that has a main image even without text. For
	        // example, a Page with an image and empty text keeps the container shown while its
	        // header is hidden.
	        if (getModelObject() != null) {
	            boolean hasImage = getModelObject().imageMainAsset() != null;
	            View descriptionContainer = this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_description_container);
	
	            if (descriptionContainer != null) {
                    if(hasDescription || (hasImage && getModelObject() instanceof Page)) {
	                    descriptionContainer.setVisibility(View.VISIBLE);
                    } else {
	                    descriptionContainer.setVisibility(View.GONE);
                    }
	            }
	        }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadDescription", String.format("Unable to load description: %s", ex.getMessage()));
        }
    }

    //Returns the formatted text for the description box
    public abstract String getDetailTextForModelObject();

    protected void setDescription(String descriptionViewText, TextView descriptionTextView) {
        // Hook so subclasses can change how description text is linked and set; the default passes
        // the text, view and context to NXLinkify.
        NXLinkify.setDescription(descriptionViewText, descriptionTextView, context);
    }

    protected void loadRelatedObjects() {
        // Runs on a background thread from RelatedObjectsTask. fetchRelatedObjects may return
        // null, which is why the map is created below before surveys are added.
        _relatedObjects = EntityMetadata.fetchRelatedObjects(getModelObject());

        //*****Add surveys to related objects *******
        if (Event.getSelectedEvent() != null && getModelObject() != null) {
            if (getModelObject() instanceof Organization || getModelObject() instanceof Person || getModelObject() instanceof Activity) {
                // if the organization doesn't have any related objects, create a map
                if (_relatedObjects == null) {
                    _relatedObjects = new HashMap<String, List<? extends SyncObject>>();
                }
                //If there are any related surveys, add them to the related objects
                if (Event.getSelectedEvent().featureEnabled(Event.Feature.SURVEY)) {
                    if (ApplicationSettings.isFeatureEnabled("polling")) {
                        _relatedObjects.put("standard_surveys", getRelatedSurveysWithType(Survey.SurveyType.STANDARD));
                    } else {
                        _relatedObjects.put("standard_surveys", getRelatedSurveysWithType(null));
                    }
                }
                // Polls are added under their own key only when both the "polling" application
                // setting and the event's POLL feature are on; otherwise the key is never added.
                if (!ApplicationSettings.isFeatureEnabled("polling") || !Event.getSelectedEvent().featureEnabled(Event.Feature.POLL)){
                } else {
                    _relatedObjects.put("polling_surveys", getRelatedSurveysWithType(Survey.SurveyType.POLLING));
                }
            }
        }
    }

    private List<Survey> getRelatedSurveysWithType (Survey.SurveyType surveyType) {
        // Gathers the names of the related Tag objects into a set, so duplicate names count once.
        // Entries that are not Tag are ignored. It then asks Survey for surveys matching the model
        // and those names. It reads _relatedObjects through getRelatedObjects, so during
        // loadRelatedObjects it sees the tags from the fetch just made.
        Set<String> tagNames = new HashSet<String>();
        List<? extends SyncObject> tags = null;
        if (getRelatedObjects() != null) {
            tags = getRelatedObjects().get("tags");
        }
        if (tags != null) {
            for (SyncObject tag : tags) {
                if (tag instanceof Tag) {
                    tagNames.add(((Tag) tag).getName());
                }
            }
        }
        return Survey.getRelatedSurveys(this.getModelObject(), tagNames, surveyType);
    }

    /********************** Assets *****************************/
    protected void addMainAsset(Asset mainAsset) throws InstantiationException {
        // The main image uses the full-size loadable (isIcon false) and goes through the same
        // still-or-animated dispatch as any other asset.
        this.loadAssetAnimated(mainAsset, R.id.cc_event_guide_detail_main_image, false);
    }

    /**
     * A null asset does nothing. Otherwise the asset decides whether its loadable is shown as a
     * looping GIF or as a still bitmap.
     */
    protected void loadAssetAnimated(Asset asset, int destinationView, boolean isIcon) throws InstantiationException {
        if (asset != null) {
            final ILoadable loadable = asset.getLoadable(isIcon);

            if (asset.isAnimated()) {
                loadAssetAsAnimated(loadable, destinationView);
            } else {
                loadAssetAsStill(loadable, destinationView);
            }
        }
    }

    /**
     * Overload for callers that already hold a loadable. A null loadable takes the still path and
     * is passed on to the bitmap handler as null.
     */
    protected void loadAssetAnimated(ILoadable loadable, int destinationView) throws InstantiationException {
        if (loadable != null && loadable.isAnimated()) {
            loadAssetAsAnimated(loadable, destinationView);
        } else {
            loadAssetAsStill(loadable, destinationView);
        }
    }

    private void loadAssetAsStill(ILoadable loadable, int destinationView) throws InstantiationException {
        // Only the drawable returned by the fragment's bitmap handler is set. A layout without the
        // target view is skipped, and a lost fragment propagates as InstantiationException.
        ImageView imageView = (ImageView) this.getDetailViewSafely().findViewById(destinationView);
        if (imageView != null) {
            imageView.setImageDrawable(this.getDetailFragmentSafely().getBitmapHandler().load(loadable, imageView, null));
            imageView.setVisibility(View.VISIBLE);
        }
    }

    private void loadAssetAsAnimated(ILoadable loadable, int destinationView) throws InstantiationException {
        // The view is made visible before any GIF exists, so it stays empty until the file is
        // decoded.
        final ImageView imageView = (ImageView) this.getDetailViewSafely().findViewById(destinationView);

        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);

            // The GIF is always decoded from the loadable's local asset path, whether it was just
            // downloaded there or already existed.
            final File local = new File(loadable.getAssetPath());
            final Resources res = this.getDetailFragmentSafely().getResources();
            // Missing file: the parent folders and an empty file are created, the asset URL is
            // downloaded into that file, and the GIF is decoded on success. A failed createNewFile
            // is ignored, and the download still targets the same path.
            if(!loadable.exists()) {
                local.getParentFile().mkdirs();

                try {
                    if (local.createNewFile()) {
                        if (DEBUG) CCLogger.log(TAG, "next", "file created file=" + local);
                    }
                } catch (IOException ignore) {}

                CompassHttpClient.getInstance().get(loadable.getAssetUrl(), new FileAsyncHttpResponseHandler(local) {
                    @Override
                    public void onSuccess(int statusCode, File file) {
                        super.onSuccess(statusCode, file);
                        try {
	                        // Any decoding IOException is swallowed, leaving the visible view
	                        // empty. setOneShot(false) keeps the animation looping.
	                        GifAnimationDrawable drawable = new GifAnimationDrawable(local, true, res);
	                        imageView.setImageDrawable(drawable);
	                        drawable.setOneShot(false);
	                        drawable.start();
                        } catch (IOException ignored) {}
                    }
                });
            } else {
                // File already on disk: decoding is posted to the view after 500 ms instead of
                // running inline. A decoding failure again leaves the view empty.
                imageView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
	                        GifAnimationDrawable drawable;
	                        drawable = new GifAnimationDrawable(local, res);
	                        imageView.setImageDrawable(drawable);
	                        drawable.start();
	                        drawable.setOneShot(false);
                        } catch (IOException ignored) {}
                    }
                }, 500);
            }
        }
    }
    /********************** End Assets *****************************/

    /********************** Setup One Tap Buttons **************************/
    // Shows the one tap buttons from cached social connections, then refreshes them from the server
    protected void loadOneTapButtons(final String oid) {
        // An empty oid only logs an error; the button area is not touched at all.
        if (StringUtility.isNullOrEmpty(oid)) {
            CCLogger.error(TAG, "loadOneTapButtons", "Unable to load one tap buttons for unknown oid.");
        } else {
            final SocialSharingHandler handler = new SocialSharingHandler();
            // The cached map is saved in the field because the server task falls back to it when
            // its fetch returns null, and setupOneTapButtons uses it to choose between expanding
            // and showing.
            cachedConnections = handler.getCachedSocialConnections(oid);
            // The cached state is shown immediately without animation. The server refresh then
            // calls setupOneTapButtons again with animation, so cached buttons can fade into the
            // fresh state.
            setupOneTapButtons(cachedConnections, false);
            setupOneTapButtonsFromServer(oid, handler);
        }
    }

    /**
     * Makes a generated connection for one service. A random value of 0 to 3 either deletes the
     * stored connection and returns null, or creates or updates one with a status chosen by that
     * value. The result is saved, and a failed save is logged while the connection is still
     * returned.
     */
    private SocialConnection setupRandomTestConnection(OneTapHubHandler handler, final String oid, String service) {
        int randInt = new Random(System.currentTimeMillis()).nextInt(4); // 3 means no connection
        SocialConnection connection = handler.getConnectionForNetwork(oid, SocialNetwork.networkFor(service));
        if (randInt == 3) {
            if (connection != null) {
                connection.delete();
            }
            connection = null;
        } else {
            if (connection == null) {
                connection = new SocialConnection();
            }
            String status;
            // Facebook is always given EXTERNAL, whatever the random value; only the other
            // services can come out NOT_CONNECTED, PENDING or CONNECTED.
            if (service.equals(SocialNetwork.FACEBOOK.getName())) {
                status = ConnectedStatus.EXTERNAL.getValue();
            } else if (randInt == 0) {
                status = ConnectedStatus.NOT_CONNECTED.getValue();
            } else if (randInt == 1) {
                status = ConnectedStatus.PENDING.getValue();
            } else if (randInt == 2) {
                status = ConnectedStatus.CONNECTED.getValue();
            } else {
                status = ConnectedStatus.EXTERNAL.getValue();
            }
            // The oid is the service name followed by the contact oid, so each service gets its
            // own stored row per contact.
            connection.setOid(service+oid);
            connection.setService(service);
            connection.setContactOid(oid);
            connection.setStatus(status);
            connection.setConnectUrl("http://www." + service + ".com");
            try {
                connection.save();
            } catch (Exception e) {
                CCLogger.log(TAG, "setupTestConnection", String.format("There was an error saving connection for %s - %s", service, e.getMessage()));
            }
        }
        return connection;
    }

    /**
     * Runs on the server task's background thread. It waits one second and then builds a map
     * holding only the networks for which setupRandomTestConnection returned a connection, so the
     * map can have zero to three entries.
     */
    private Map<SocialNetwork, SocialConnection> setupTestData(final String oid) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) { /** no op */ }

        final OneTapHubHandler handler = new OneTapHubHandler();
        Map<SocialNetwork, SocialConnection> results = new HashMap<SocialNetwork, SocialConnection>();

        // LinkedIn
        SocialConnection connection = setupRandomTestConnection(handler, oid, SocialNetwork.LINKEDIN.getName());
        if (connection != null) {
            results.put(SocialNetwork.LINKEDIN, connection);
        }

        // Twitter
        connection = setupRandomTestConnection(handler, oid, SocialNetwork.TWITTER.getName());
        if (connection != null) {
            results.put(SocialNetwork.TWITTER, connection);
        }

        // Facebook
        connection = setupRandomTestConnection(handler, oid, SocialNetwork.FACEBOOK.getName());
        if (connection != null) {
            results.put(SocialNetwork.FACEBOOK, connection);
        }
        return results;
    }
    
    // This is to retrieve the social connections from server to display on one tap buttons
    protected void setupOneTapButtonsFromServer(final String oid, final SocialSharingHandler handler) {
        // Fetches fresh connections off the UI thread and hands them to setupOneTapButtons with
        // animation on the UI thread.
        AsyncTask<Void, Void, Map<SocialNetwork, SocialConnection>> loadTask = new AsyncTask<Void, Void, Map<SocialNetwork, SocialConnection>>() {
            @Override
            protected Map<SocialNetwork, SocialConnection> doInBackground(Void... voids) {
                boolean mock = DebugConstants.DEBUG_ONE_TAP;
                Map<SocialNetwork, SocialConnection> result;
                // Generated data is used only when DEBUG_ONE_TAP is on and the device brand is
                // reported as anything other than "unknown"; otherwise the handler's server fetch
                // is used.
                if (!Build.BRAND.equals("unknown") && mock) {
                    result = setupTestData(oid);
                } else {
                    result = handler.getSocialConnections(oid);
                }

                // A null server result falls back to the cached map, so the buttons keep their
                // cached state. If the cache was also null, the container is shrunk when it is
                // visible.
                if (result == null) {
                    result = cachedConnections;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Map<SocialNetwork, SocialConnection> results) {
                // Always animated, because this is the refresh that follows the unanimated cached
                // pass.
                setupOneTapButtons(results, true);
            }
        };
        loadTask.execute();
    }

    /**
     * Shows, hides or animates the one-tap container and its three buttons for the given map. A
     * lost detail view is logged at verbose level and nothing changes.
     */
    private void setupOneTapButtons(Map<SocialNetwork, SocialConnection> results, boolean animate) {
        try {
            if (DebugConstants.DEBUG_ONE_TAP) {
                CCLogger.log(TAG, "setupOneTapButtons", String.format("results = %s, cachedConnections = %s", results != null ? results.size() : 0, cachedConnections != null ? cachedConnections.size() : 0));
            }
            final View oneTapContainerView = this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_one_tap_social_container);

            if (oneTapContainerView != null) {
                // Each button's image and clickability come from its network's status before
                // visibility is decided. A network missing from the map is still passed on, and
                // its lookup gives a null connection.
                if (results != null && results.size() != 0) {
                    final View linkedInView = oneTapContainerView.findViewById(R.id.cc_one_tap_button_linked_in);
                    final View twitterView = oneTapContainerView.findViewById(R.id.cc_one_tap_button_twitter);
                    final View facebookView = oneTapContainerView.findViewById(R.id.cc_one_tap_button_facebook);

                    setupOneTapButton(results, SocialNetwork.LINKEDIN, linkedInView);
                    setupOneTapButton(results, SocialNetwork.TWITTER, twitterView);
                    setupOneTapButton(results, SocialNetwork.FACEBOOK, facebookView);

                    // The container expands with an animation only when it is currently gone and
                    // nothing was cached. For example, an empty cache on the first pass leaves it
                    // gone, and a server result with two networks then expands it. Buttons are set
                    // directly in that case, because the container itself animates.
                    if (oneTapContainerView.getVisibility() == View.GONE && (cachedConnections == null || cachedConnections.size() == 0)) {
                        if (DebugConstants.DEBUG_ONE_TAP) CCLogger.log(TAG, "setupOneTapButtons", "Expanding one tap buttons.");
                        setupAnimations(results, linkedInView, twitterView, facebookView, false);
                        animator.expandHeight(oneTapContainerView);
                    } else {
                        if (DebugConstants.DEBUG_ONE_TAP) CCLogger.log(TAG, "setupOneTapButtons", "Showing one tap buttons.");
                        setupAnimations(results, linkedInView, twitterView, facebookView, animate);
                        oneTapContainerView.setVisibility(View.VISIBLE);
                        oneTapContainerView.requestLayout();
                    }
                } else {
                    // An empty or null map shrinks a visible container; a container that is
                    // already gone stays gone.
                    if (oneTapContainerView.getVisibility() == View.VISIBLE) {
                        animator.shrinkHeight(oneTapContainerView);
                    }
                }
            }
        } catch (InstantiationException ex) {
            CCLogger.verbose(TAG, "setupOneTapButtons", "There was a problem loading the detail view. " + ex.getMessage());
        }
    }

    /**
     * Fades only on a change: in when it should show but is hidden, out when it should hide but is
     * visible. If nothing changed, nothing happens.
     */
    private void setupAnimation(boolean show, boolean visible, View view) {
        if (show && !visible) {
            animator.fadeIn(view, true);
        } else if (!show && visible){
            animator.fadeOut(view);
        }
    }

    /**
     * Decides per button whether to cross-fade, fade once or just set visibility. A missing button
     * view skips all three.
     */
    private void setupAnimations(Map<SocialNetwork, SocialConnection> results, View linkedInView, View twitterView, View facebookView, boolean animate) {
        if (linkedInView == null || twitterView == null || facebookView == null) {
            return;
        }

        // A button is shown whenever its network has an entry in the map, whatever that
        // connection's status; status only selects the image.
        boolean showLinkedIn = results.containsKey(SocialNetwork.LINKEDIN);
        boolean showTwitter = results.containsKey(SocialNetwork.TWITTER);
        boolean showFacebook = results.containsKey(SocialNetwork.FACEBOOK);

        if (animate) {
            boolean linkedInVisible = linkedInView.getVisibility() == View.VISIBLE;
            boolean twitterVisible = twitterView.getVisibility() == View.VISIBLE;
            boolean facebookVisible = facebookView.getVisibility() == View.VISIBLE;

            if (DebugConstants.DEBUG_ONE_TAP) {
                CCLogger.log(TAG, "setupAnimations", String.format("showLinkedIn=%s, showTwitter=%s, showFacebook=%s,linkedInVisible=%s, twitterVisible=%s, facebookVisible=%s", showLinkedIn, showTwitter, showFacebook, linkedInVisible, twitterVisible, facebookVisible));
            }

            // These four cases handle one button replacing another. For example, LinkedIn newly
            // present while a visible Twitter is now absent: Facebook is set directly, and Twitter
            // fades out as LinkedIn fades in.
            if (showLinkedIn && !linkedInVisible && !showTwitter && twitterVisible) {
                facebookView.setVisibility(showFacebook ? View.VISIBLE : View.GONE);
                animator.fadeOutAndIn(twitterView, linkedInView);
            } else if (showFacebook && !facebookVisible && !showTwitter && twitterVisible) {
                linkedInView.setVisibility(showLinkedIn ? View.VISIBLE : View.GONE);
                animator.fadeOutAndIn(twitterView, facebookView);
            } else if (showTwitter && !twitterVisible && !showLinkedIn && linkedInVisible) {
                facebookView.setVisibility(showFacebook ? View.VISIBLE : View.GONE);
                animator.fadeOutAndIn(linkedInView, twitterView);
            } else if (showTwitter && !twitterVisible && !showFacebook && facebookVisible) {
                linkedInView.setVisibility(showLinkedIn ? View.VISIBLE : View.GONE);
                animator.fadeOutAndIn(facebookView, twitterView);
            } else if (showTwitter != twitterVisible && showFacebook && facebookVisible && showLinkedIn && linkedInVisible) {
                setupAnimation(showTwitter, twitterVisible, twitterView);
            } else if (showFacebook != facebookVisible && showLinkedIn && linkedInVisible && showTwitter && twitterVisible) {
                setupAnimation(showFacebook, facebookVisible, facebookView);
            } else if (showLinkedIn != linkedInVisible && showFacebook && facebookVisible && showTwitter && twitterVisible) {
                setupAnimation(showLinkedIn, linkedInVisible, linkedInView);
            } else {
                if (DebugConstants.DEBUG_ONE_TAP) {
                    CCLogger.log(TAG, "setupAnimations", "Skipping animations");
                }
                linkedInView.setVisibility(showLinkedIn ? View.VISIBLE : View.GONE);
                twitterView.setVisibility(showTwitter ? View.VISIBLE : View.GONE);
                facebookView.setVisibility(showFacebook ? View.VISIBLE : View.GONE);
            }
        } else {
            // Unanimated pass, used for the cached state and for the expanding container: all
            // three visibilities come straight from map membership.
            if (DebugConstants.DEBUG_ONE_TAP) {
                CCLogger.log(TAG, "setupAnimations", "Skipping animations");
            }
            linkedInView.setVisibility(showLinkedIn ? View.VISIBLE : View.GONE);
            twitterView.setVisibility(showTwitter ? View.VISIBLE : View.GONE);
            facebookView.setVisibility(showFacebook ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maps a connection status to a drawable and clickability. The drawable resource id is also
     * stored as the view's tag. Only the NOT_CONNECTED and EXTERNAL states get a click handler
     * from the fragment; any other status returned by statusFor leaves the button unchanged.
     */
    private void setupOneTapButton(Map<SocialNetwork, SocialConnection> results, SocialNetwork network, View oneTapButton) {
        if (oneTapButton == null) {
            return;
        }

        SocialConnection connection = results.get(network);
        ConnectedStatus status = ConnectedStatus.statusFor(connection);
        try {
            switch (network) {
                case LINKEDIN:
                    // An unconnected or external link shows the tappable selector image and is
                    // wired by the fragment. The requested and following states show fixed images
                    // and ignore taps.
                    if (status == ConnectedStatus.NOT_CONNECTED || status == ConnectedStatus.EXTERNAL) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_linkedin_selector);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_linkedin_selector);
                        this.getDetailFragmentSafely().initOneTapButton(connection, oneTapButton);
                        oneTapButton.setClickable(true);
                    } else if (status == ConnectedStatus.PENDING) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_li_requested);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_li_requested);
                        oneTapButton.setClickable(false);
                    } else if (status == ConnectedStatus.CONNECTED) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_li_following);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_li_following);
                        oneTapButton.setClickable(false);
                    }
                    break;
                // Same three-state mapping as LinkedIn, with the Twitter drawables.
                case TWITTER:
                    if (status == ConnectedStatus.NOT_CONNECTED || status == ConnectedStatus.EXTERNAL) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_twitter_selector);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_twitter_selector);
                        this.getDetailFragmentSafely().initOneTapButton(connection, oneTapButton);
                        oneTapButton.setClickable(true);
                    } else if (status == ConnectedStatus.PENDING) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_tw_requested);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_tw_requested);
                        oneTapButton.setClickable(false);
                    } else if (status == ConnectedStatus.CONNECTED) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_tw_following);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_tw_following);
                        oneTapButton.setClickable(false);
                    }
                    break;
                // Same three-state mapping as LinkedIn, with the Facebook drawables.
                case FACEBOOK:
                    if (status == ConnectedStatus.NOT_CONNECTED || status == ConnectedStatus.EXTERNAL) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_facebook_selector);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_facebook_selector);
                        this.getDetailFragmentSafely().initOneTapButton(connection, oneTapButton);
                        oneTapButton.setClickable(true);
                    } else if (status == ConnectedStatus.PENDING) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_fb_requested);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_fb_requested);
                        oneTapButton.setClickable(false);
                    } else if (status == ConnectedStatus.CONNECTED) {
                        oneTapButton.setTag(com.pelnenix.bearing.R.drawable.one_tap_fb_following);
                        ((ImageView) oneTapButton).setImageResource(com.pelnenix.bearing.R.drawable.one_tap_fb_following);
                        oneTapButton.setClickable(false);
                    }
                    break;
                }
        } catch (InstantiationException ex) {
            // A lost fragment while wiring the click handler is logged. The image and tag set just
            // before the failure stay in place.
            CCLogger.error(TAG, "setupOneTapButton", "Unable to setup one tap button.", ex);
        }
    }

    /********************** End Setup One Tap Buttons **********************/

    protected void loadRelatedTags() {
        // Lays tag chips into horizontal rows that wrap at the container width, and hides the
        // section when there is nothing to show.
        List<? extends SyncObject> tags = null;
        try {
            if (getRelatedObjects() != null) {
                tags = getRelatedObjects().get("tags");
            }
            final ViewGroup tagContainer = (ViewGroup) this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_tag_list);

            // Before the first layout the measured width is 0, so it is estimated from the screen:
            // 60% on tablets, minus padding_large on both sides. For example, a 1080 px phone with
            // 48 px padding gives 1080 - 96 = 984.
            int container_width = tagContainer.getMeasuredWidth();

            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();

            if (container_width == 0) {
                container_width = dm.widthPixels;
                if (ApplicationDelegate.isTablet()) {
                    container_width *= 0.6f;
                }
                container_width -= res.getDimensionPixelSize(R.dimen.padding_large) * 2;
            }

            // 4 dp converted to pixels and doubled to stand for spacing on both sides of a chip;
            // at density 2.0 that is 16 px per chip.
            float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, dm);
            margin *= 2;

            // Cleared first, so repeated calls rebuild the rows instead of appending to them.
            tagContainer.removeAllViews();
            // The section is hidden both when there are no tags and when the subclass gave no URL
            // pattern, since chips without a URL would have nothing to open.
            if (tags == null || tags.isEmpty() || StringUtility.isNullOrEmpty(tagDetailBaseUrl) ) {
                if (DEBUG) {
                    CCLogger.log(TAG, "loadRelatedTags", String.format("no tags for class %s", getModelObject().getClass().getSimpleName()));
                }
                this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_tag_section_header).setVisibility(View.GONE);
                tagContainer.setVisibility(View.GONE);
            } else {
                tagContainer.setVisibility(View.VISIBLE);
                this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_tag_section_header).setVisibility(View.VISIBLE);

                LinearLayout tags_line = new LinearLayout(context);
                tags_line.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                tags_line.setLayoutParams(params);
                tagContainer.addView(tags_line);
                int current_width = 0;
                View tagView;
                TextView tagName;
                String url;
                if (getLayoutInflater() != null) {
                    for (SyncObject object : tags) {
                        Tag theTag = (Tag) object;
                        // Tags without a name or an oid are skipped, because they could neither be
                        // labelled nor linked.
                        if (StringUtility.isNullOrEmpty(theTag.getName()) || StringUtility.isNullOrEmpty(theTag.getOid())) {
                            continue;
                        }
                        tagView = getLayoutInflater().inflate(R.layout.element_detail_tag, tagContainer, false);
                        tagName = (TextView) tagView.findViewById(R.id.cc_event_guide_detail_tag_text);
                        tagName.setText(theTag.getName());
                        // The tag's click URL is the base pattern with the tag oid substituted;
                        // the shared click listener reads it back from the view tag.
                        url = String.format(tagDetailBaseUrl, theTag.getOid());
                        tagView.setTag(url);
                        tagView.setOnClickListener(this.getDetailFragmentSafely().getSharedClickListener());
                        // Measuring with 0 specs (UNSPECIFIED) gives the chip's natural width
                        // before it is attached.
                        tagView.measure(0, 0);
                        int tag_width = tagView.getMeasuredWidth();
                        // Wraps when the chip would reach the edge. For example, with a 984 px
                        // container, a row at 900 and a 120 px chip gives 1020, which is at least
                        // 984, so a new row starts and its width becomes 0 + 16 + 120 = 136.
                        if (current_width + tag_width >= container_width) {
                            tags_line = new LinearLayout(context);
                            tags_line.setOrientation(LinearLayout.HORIZONTAL);
                            tags_line.setLayoutParams(params);
                            tagContainer.addView(tags_line);
                            current_width = 0;
                        }
                        tags_line.addView(tagView);
                        // The running width adds the chip width plus the doubled margin, then
                        // truncates to int.
                        current_width = (int)(current_width + (margin + tag_width));
                    }
                }
            }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadRelatedTags", String.format("Unable to load tags: %s", ex.getMessage()));
        }
    }

    /********************** Contact Info *****************************/
    void loadContactInfo() {
        // Rebuilds the contact area in a fixed order: address, phone numbers, emails, then social
        // links. Each section comes from a subclass hook and is left out when that hook returns
        // null or an empty map.
        try {
            ViewGroup contactInfoArea = (ViewGroup) this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_contact_area);
            if (contactInfoArea == null) {
                CCLogger.warn(TAG, "loadContactInfo", "Unable to load contact info: reference to contact area lost");
            } else {
                contactInfoArea.removeAllViews();
                buildContactInfoAddress(getAddressConcatenated(), contactInfoArea);
                buildContactInfoPhoneNumbers(buildPhoneNumberMap(), contactInfoArea);
                // Emails and social entries differ only in the Linkify mask, which decides what
                // text in the value becomes a link.
                buildContactInfoGroupForObject(buildEmailsMap(), contactInfoArea, Linkify.EMAIL_ADDRESSES);
                buildContactInfoGroupForObject(buildSocialMap(), contactInfoArea, Linkify.WEB_URLS);
            }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadContactInfo", String.format("Unable to load contact info: %s", ex.getMessage()));
        }
    }

    // LinkedHashMap has ordering
    protected List<TextView> buildContactInfoGroupForObject(LinkedHashMap<String, String> data, ViewGroup parent, int patternMask) {
        // Builds one contact section with one row per map entry, in the map's insertion order,
        // with dividers between rows. It returns the value views it linked, or an empty list when
        // nothing was added.
        final List<TextView> toReturn;
        if (data == null || data.isEmpty() || getLayoutInflater() == null) {
            toReturn = Collections.emptyList();
        } else {
            toReturn = new ArrayList<TextView>();

            final ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.element_detail_contact_area_section, parent, false);
            final Set<String> keys = data.keySet();
            ViewGroup item;
            TextView title;
            TextView subtitle;

            boolean needsDivider = false;
            for (String key : keys) {
                if (needsDivider) {
                    // Attached directly to the container, so a divider goes before every row
                    // except the first.
                    getLayoutInflater().inflate(R.layout.element_detail_divider_bar, container);
                }

                item = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_contact_element, container, false);
                title = (TextView) item.findViewById(R.id.list_item_title);
                subtitle = (TextView) item.findViewById(R.id.list_item_subtitle);

                title.setText(key);
                subtitle.setText(data.get(key));
                // A negative mask skips auto-linking, leaving plain text that the navigator step
                // below can still process.
                if (patternMask >= 0) {
                    subtitle.setMovementMethod(new SafeLinkMovementMethod());
                    Linkify.addLinks(subtitle, patternMask);
                }
                // Underlines are stripped and link taps are routed through the app navigator,
                // tagged with the detail action context for analytics.
                TextViewUtility.stripUnderlines(subtitle);
                TextViewUtility.setNavigatorForLinks(subtitle, context, TrackedParameterContext.ACTION_CONTEXT_DETAIL);

                container.addView(item);
                toReturn.add(subtitle);
                needsDivider = true;
            }
            // The section is added to the parent only when it has at least one row.
            parent.addView(container);
        }
        return toReturn;
    }

    protected List<TextView> buildContactInfoPhoneNumbers(LinkedHashMap<String, String> data, ViewGroup parent) {
        // Unlike the other section builders, this returns null for null or empty data and an empty
        // list when there is no inflater, so callers must check for null.
        List<TextView> toReturn;
        if (data == null || data.isEmpty()) {
            toReturn = null;
        } else {
            toReturn = new ArrayList<TextView>();

            if (getLayoutInflater() == null) {
                toReturn = Collections.emptyList();
                return toReturn;
            }

            final ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.element_detail_contact_area_section, parent, false);
            final Set<String> keys = data.keySet();

            boolean needsDivider = false;

            for (String key : keys) {
                if (needsDivider) {
                    getLayoutInflater().inflate(R.layout.element_detail_divider_bar, container);
                }

                final ViewGroup item;
                item = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_contact_element, container, false);
                final TextView title = (TextView) item.findViewById(R.id.list_item_title);
                final ViewTreeObserver viewTreeObserver = item.getViewTreeObserver();

                // Limit the title to two thirds of the row once the row has been laid out
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @SuppressWarnings("deprecation")
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself on its first call, so the title is
                            // limited once per row. The API check picks the non-deprecated removal
                            // method on Jelly Bean and above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                item.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            final int width = item.getWidth();
                            // The title can use at most two thirds of the laid-out row; for
                            // example, a 900 px row limits the title to 600 px.
                            title.setMaxWidth(2 * width / 3);
                        }
                    });

                }

                final TextView subtitle = (TextView) item.findViewById(R.id.list_item_subtitle);
                subtitle.setText(data.get(key));
                title.setText(key);

                String phoneNumberString = subtitle.getText().toString();
                // Everything except digits, '+' and '-' is dropped for the tel: URI, so "+1 (555)
                // 010-0100" dials "+1555010-0100" while the original text is still displayed.
                String url = phoneNumberString.replaceAll("[^0-9+-]", "");
                // The display text is HTML-escaped before being wrapped in the anchor, so
                // characters such as '&' or '<' in the number show literally instead of being
                // parsed as markup.
                Spanned html = Html.fromHtml("<a href=\"tel:" + url + "\">" + TextUtils.htmlEncode(phoneNumberString) + "</a>");

                subtitle.setText(html);
                // The standard LinkMovementMethod makes the tel: anchor tappable.
                subtitle.setMovementMethod(LinkMovementMethod.getInstance());

                container.addView(item);
                toReturn.add(subtitle);
                needsDivider = true;
            }
            parent.addView(container);
        }
        return toReturn;
    }

    /**
     * Builds the address section, in which each entry's whole text becomes one link to a map
     * search.
     */
    protected List<TextView> buildContactInfoAddress(LinkedHashMap<String, String> data, ViewGroup parent) {
        final List<TextView> toReturn;
        if (data == null || data.isEmpty() || getLayoutInflater() == null) {
            toReturn = Collections.emptyList();
        } else {
            toReturn = new ArrayList<TextView>();

            final ViewGroup container = (ViewGroup) getLayoutInflater().inflate(R.layout.element_detail_contact_area_section, parent, false);
            final Set<String> keys = data.keySet();
            ViewGroup item;
            TextView title;
            TextView subtitle;

            boolean needsDivider = false;
            for (String key : keys) {
                if (needsDivider) {
                    getLayoutInflater().inflate(R.layout.element_detail_divider_bar, container);
                }

                item = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_contact_element, container, false);
                title = (TextView) item.findViewById(R.id.list_item_title);
                subtitle = (TextView) item.findViewById(R.id.list_item_subtitle);

                // Setting the subtitle width to 0 lets the layout weight of the TextView decide its share of the width.
                subtitle.setWidth(0);

                title.setText(key);
                subtitle.setText(data.get(key));

                //Link the address to a geo query
                try {
                    // Newlines become spaces before URL encoding. For example, "1 Main
                    // St\nSpringfield" becomes "geo:0,0?q=1+Main+St+Springfield".
                    String encodedURL = URLEncoder.encode(data.get(key).replaceAll("\n"," "), "UTF-8");
                    String url = String.format("%s%s", "geo:0,0?q=", encodedURL);
                    if (DEBUG)
                        CCLogger.log(String.format("%s.buildContactInfoGroupForObject - url : %s", TAG, url));
                    SpannableString s = SpannableString.valueOf(subtitle.getText());
                    URLSpan span = new URLSpan(url);
                    // The span covers the whole text, so tapping anywhere in the address opens the
                    // geo query.
                    s.setSpan(span, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    subtitle.setClickable(true);
                    subtitle.setMovementMethod(new SafeLinkMovementMethod());
                    subtitle.setText(s);

                    TextViewUtility.stripUnderlines(subtitle);

	                // A row is added, and the divider flag set, only after the link was built;
	                // when encoding fails the row is dropped and the error is logged.
	                container.addView(item);
	                toReturn.add(subtitle);
	                needsDivider = true;

                } catch (UnsupportedEncodingException e) {
	                CCLogger.error(TAG, "buildContactInfoAddress: ", "failed to encode data", e);
                }
            }
            parent.addView(container);
            
        }
        return toReturn;
    }
    /**
     * The default null leaves out the address section; subclasses return label-to-address entries
     * in display order.
     */
    protected LinkedHashMap<String, String> getAddressConcatenated() { return null; }
    
    /**
     * Adds the work, mobile and other numbers to the map under localized labels, skipping empty
     * ones. The other number uses its own type, or the localized "other" label when it has none,
     * lowercased. Entries with the same label overwrite each other, and a lost fragment stops the
     * extraction partway.
     */
    protected void extractPhoneNumbers(LinkedHashMap<String, String> phones, IPhoneable phoneable) {
        try {
            if (phones != null && phoneable != null) {
                if (!StringUtility.isNullOrEmpty(phoneable.getPhoneWork())) {
                    phones.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_work), phoneable.getPhoneWork());
                }
                if (!StringUtility.isNullOrEmpty(phoneable.getPhoneMobile())) {
                    phones.put(getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_mobile), phoneable.getPhoneMobile());
                }
                if (!StringUtility.isNullOrEmpty(phoneable.getPhoneOther())) {
                    String otherType = phoneable.getPhoneOtherType();
                    if (otherType == null) {
                        otherType = getDetailFragmentSafely().getResources().getString(com.pelnenix.bearing.R.string.cc_other);
                    }
                    phones.put(otherType.toLowerCase(), phoneable.getPhoneOther());
                }
            }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "extractPhoneNumbers", String.format("Unable to extract phone numbers: %s", ex.getMessage()));
        }
    }
    
    /**
     * The default null leaves out the phone section; subclasses usually fill a map through
     * extractPhoneNumbers.
     */
    protected LinkedHashMap<String, String> buildPhoneNumberMap() { return null; }

    /**
     * The default null leaves out the email section.
     */
    protected LinkedHashMap<String, String> buildEmailsMap() { return null; }

    /**
     * The default null leaves out the social links section.
     */
    protected LinkedHashMap<String, String> buildSocialMap() { return null; }
    /********************** End Contact Info *****************************/

    protected void loadDocuments() {
        // Lists the model's document assets with caption and size; without a model, the list is
        // treated as empty and the section is hidden.
        List<Asset> attachedDocuments;
        try {
	        if (getModelObject() != null) {
	            attachedDocuments = getModelObject().documentAssets();
	        } else {
	            attachedDocuments = new ArrayList<Asset>();
	        }
	
	        ViewGroup documentLayout = (ViewGroup) this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_documents_list);
	
	        if(documentLayout != null) {
		        // Cleared first, so a repeated call from onPostObjectFetch rebuilds the list
		        // instead of duplicating it.
		        documentLayout.removeAllViews();
	
		        if (attachedDocuments.isEmpty()) {
	                this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_documents_list_section_header).setVisibility(View.GONE);
	                documentLayout.setVisibility(View.GONE);
		        } else {
	                // The header is shown whenever the asset list is non-empty, before the filters
	                // below decide which rows are actually added.
	                this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_documents_list_section_header).setVisibility(View.VISIBLE);
	                documentLayout.setVisibility(View.VISIBLE);
		            boolean needsDivider = false;
		
		            if (this.getLayoutInflater() != null) {
		                for (Asset currentAsset : attachedDocuments) {
		                    // Only assets typed "DOCUMENT" become rows; a divider goes before each
		                    // row after the first one actually added.
		                    if ("DOCUMENT".equals(currentAsset.getAssetType())) {
		                        if (needsDivider) this.getLayoutInflater().inflate(R.layout.element_detail_divider_bar, documentLayout);
		                        ViewGroup listItem = (ViewGroup) this.getLayoutInflater().inflate(R.layout.list_item_subtitle, documentLayout, false);
		
		                        String assetFileName = currentAsset.getAssetPath();
		                        String assetOid = currentAsset.getOid();
		
		                        // A row is added only when the asset has both a local path and an
		                        // oid; otherwise the inflated view is discarded.
		                        if(assetFileName != null && assetOid != null) {
			                        TextView title = (TextView) listItem.findViewById(R.id.list_item_title);
			                        TextView subtitle = (TextView) listItem.findViewById(R.id.list_item_subtitle);
			
			                        if (DEBUG) {
			                            CCLogger.log(TAG, "loadDocuments", String.format("Current asset caption=%s, size=%s", currentAsset.getCaption(), currentAsset.getOriginalAssetSize()));
			                        }
			
			                        title.setText(currentAsset.getCaption());
		                            // A positive size is shown in short human-readable form, such
		                            // as kilobytes or megabytes; a size of zero or less hides the
		                            // subtitle.
		                            if (currentAsset.getOriginalAssetSize() > 0) {
		                                String shortFileSize = Formatter.formatShortFileSize(subtitle.getContext(), currentAsset.getOriginalAssetSize());
		                                subtitle.setText(shortFileSize);
		                            } else {
		                                subtitle.setVisibility(View.GONE);
		                            }
			
			                        // The Asset itself is the view tag, so the shared click
			                        // listener can open the document it belongs to.
			                        listItem.setTag(currentAsset);
			                        listItem.setOnClickListener(this.getDetailFragmentSafely().getSharedClickListener());
			                        documentLayout.addView(listItem);
			                        needsDivider = true;
		                        }
		                    }
		                }
		            }
		        }
	        }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadDocuments", String.format("Unable to load documents: %s", ex.getMessage()));
        }
    }

    /**
     * Never returns null: a missing model is logged and gives an empty list, otherwise the model's
     * detail image assets are returned.
     */
    protected List<Asset> getPreloadedAssets() {
        final List<Asset> list;
        final SyncObject model = getModelObject();
        if (model == null) {
            CCLogger.error(TAG, "getPreloadedAssets", "Unable to load assets for null model");
            list = new ArrayList<Asset>();
        } else {
            list = model.imageDetailAssets();
        }
        return list;
    }

    protected void loadPhotos() {
        // Reuses photoAssets when it already has entries, for example after the retry from the
        // failed-photo dialog. Otherwise it copies the preloaded list into a new ArrayList, so the
        // sort in loadPhotos(List) reorders the copy.
        if (DEBUG) CCLogger.log(TAG,"loadPhotos");

        if(photoAssets == null || photoAssets.size() == 0) {
            photoAssets = new ArrayList<Asset>(getPreloadedAssets());
        }

        this.loadPhotos(photoAssets);
    }

    protected void loadPhotos(List<Asset> photos) {
        // Sorts the caller's list in place before the thumbnails are chosen, so the first
        // maxUserPhotos entries after sorting are the ones shown.
        Collections.sort(photos, new GalleryAssetComparator());

        try {
	        if(this.getLayoutInflater() != null) {
	            // Cache views first, rather than look them up every time
	            final GridLayout grid = this.getGridSafely();
	
	            this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_photos_section_header).setVisibility(View.VISIBLE);
	            this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_photos_container).setVisibility(View.VISIBLE);
	            // Removes every child except the last; thumbnails are then inserted before that
	            // kept child, so it always stays at the end of the grid.
	            grid.removeViews(0, grid.getChildCount() - 1);
	
	            // Column specs are reset to UNDEFINED so the kept child can be placed again after
	            // the column count changes.
	            for (int i = 0; i < grid.getChildCount(); i++) {
	                final View view = grid.getChildAt(i);
	                final GridLayout.LayoutParams params = (GridLayout.LayoutParams) view.getLayoutParams();
	                params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);
	            }
	
	            final Resources res = this.getDetailFragmentSafely().getResources();
	            if(res != null) {
	                int thumbSize = res.getDimensionPixelSize(R.dimen.thumbnail_size);
	
	                int numUserPhotos = 0;
	                final int maxColumnsInRow = this.getMaxColumnInRow(grid, photos);
	
	                grid.setColumnCount(maxColumnsInRow);
	
	                // Number of photos to show
	                int maxUserPhotos = photos.size() > maxColumnsInRow ? (maxColumnsInRow - 1) : maxColumnsInRow;
	
	                // Fills the grid with up to the computed count. For example, with 5 columns, 8
	                // photos show 4 thumbnails and leave the fifth cell for the kept child, while
	                // 5 photos show all 5.
	                for (Asset asset : photos) {
	                    if (numUserPhotos++ >= maxUserPhotos) break;
	
	                    SizedLoadable thumbLoadable = asset.getThumbnailLoadable(thumbSize, thumbSize);
	
	                    // Each non-null thumbnail is queued and reports back to this builder, and
	                    // the queue countdown in didFinishLoading and didFailLoading depends on
	                    // that. A null loadable still gets a thumbnail view.
	                    if (thumbLoadable != null) {
	                        thumbLoadable.setLoadableCallBack(this);
	                        mLoadableQueue.add(thumbLoadable);
	                    }
	
	                    final LoadableImageView thumbView = (LoadableImageView) this.getLayoutInflater().inflate(R.layout.view_gallery_thumb, grid, false);
	                    grid.addView(thumbView, grid.getChildCount()-1);
	                    thumbView.setBitmapHandler(this.getDetailFragmentSafely().getBitmapHandler());
	                    thumbView.setLoadable(thumbLoadable);
	                    thumbView.setTag(asset);
	                }
	
	                // The fragment gets the full sorted list and the column count, not only the
	                // photos shown.
	                this.getDetailFragmentSafely().setupPhotos(photos, maxColumnsInRow);
	            }
	        }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadPhotos", String.format("Unable to load photos: %s", ex.getMessage()));
        }
    }

    public void onStop() {

    }

    /**
     * Columns are the usable width divided by the thumbnail size plus padding_standard on both
     * sides, using integer division. For example, 984 px with 200 px thumbnails and 16 px padding
     * gives 984 / 232 = 4. Before layout, the width is estimated the same way as in
     * loadRelatedTags.
     */
    private int getMaxColumnInRow(View grid, List<Asset> thumbnails){
        int width = grid.getMeasuredWidth();
        Resources res = context.getResources();
        int widthPadding = 0;

        if (width == 0) {
            DisplayMetrics dm = res.getDisplayMetrics();
            width = dm .widthPixels;

            if (ApplicationDelegate.isTablet()) {
                width *= 0.6f;
            }

            widthPadding += 2 * res.getDimensionPixelSize(R.dimen.padding_large);
            width -= widthPadding;
        }

        int thumbSize = res.getDimensionPixelSize(R.dimen.thumbnail_size);
        thumbSize += 2 * res.getDimensionPixelSize(R.dimen.padding_standard);

        return width / thumbSize;
    }

    public void showNoPhotoMessage(int messageID) {
        try {
	        // Replaces the grid with the message text; a lost view is logged and nothing changes.
	        this.getGridSafely().setVisibility(View.GONE);
	
	        TextView noPhotoView = this.getNoPhotoTextSafely();
	        noPhotoView.setText(messageID);
	        noPhotoView.setVisibility(View.VISIBLE);
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "showNoPhotoMessage", String.format("Unable to show no photo message: %s", ex.getMessage()));
        }
    }

    @Override
    public void didStartLoading(ILoadable loadable) {

    }

    @Override
    public void didFinishLoading(ILoadable loadable) {
        // Removes the finished thumbnail from the queue. The call that empties the queue ends the
        // progress state with success, so the flag reflects only that last callback.
        if (loadable == null) {
            CCLogger.warn(TAG, "didFinishLoading", "A loadable failed to load");
        } else {
            mLoadableQueue.remove(loadable);
            if (mLoadableQueue.size() == 0) {
                this.finishDownloadingThumbnail(true);
            }
        }
    }

    @Override
    public void didFailLoading(ILoadable loadable) {
        // Same countdown as didFinishLoading, except that when this failure empties the queue, the
        // failed-photo dialog may be shown.
        if (loadable == null) {
            CCLogger.warn(TAG, "didFailLoading", "A loadable failed to load");
        } else {
            CCLogger.warn(TAG, "didFailLoading", String.format("The loadable %s failed to load", loadable));
            mLoadableQueue.remove(loadable);
            if (mLoadableQueue.size() == 0) {
                this.finishDownloadingThumbnail(false);
            }
        }
    }

    /******************* Part of PHOTO related ****************/
    // Photo methods
    public GridLayout getGridSafely() throws InstantiationException {
        // The cast assumes the photo view in the layout is a GridLayout.
        return (GridLayout) this.findViewByIdSafely(R.id.cc_event_guide_detail_photos);
    }

    public View getRightContainerSafely() throws InstantiationException {
        // Found inside the grid rather than the whole detail view, so it must be a descendant of
        // the grid.
        return this.findViewByIdSafely(this.getGridSafely(), R.id.cc_event_guide_detail_photos_right_container);
    }

    public Button getViewAllButtonSafely() throws InstantiationException {
        Button viewAllBtn = (Button) this.findViewByIdSafely(this.getRightContainerSafely(), R.id.cc_event_guide_detail_photos_view_all);

        if (viewAllBtn == null) {
            throw new InstantiationException("Reference to view all button lost");
        } else {
            return viewAllBtn;
        }
    }

    public ProgressBar getSpinnerSafely() throws InstantiationException {
        ProgressBar spinner = (ProgressBar) this.findViewByIdSafely(this.getRightContainerSafely(), R.id.spinner);

        if (spinner == null) {
            throw new InstantiationError("Reference to spinner lost");
        } else {
            return spinner;
        }
    }


    public TextView getNoPhotoTextSafely() throws InstantiationException {
        TextView noPhotoText = (TextView) this.findViewByIdSafely(R.id.cc_event_guide_detail_no_photos);

        if (noPhotoText == null) {
            throw new InstantiationException("Reference to no photo text lost");
        } else {
            return noPhotoText;
        }
    }

    // May be used by fragment to enforce whether the fragment can show the view all button.
    public void canShowViewAllButton(boolean canShow) {
    	// Called by the owner to allow or block the view-all button; while it is false,
    	// toggleViewAllButton leaves the button unchanged.
    	canShowViewAllButton = canShow;
    }

    public void toggleSpinner(boolean toggle) throws InstantiationException {
        final ProgressBar spinner = this.getSpinnerSafely();
    	// Shows the spinner for true and removes it from layout for false.
    	spinner.setVisibility(toggle ? View.VISIBLE : View.GONE);
    }

    public void toggleViewAllButton(boolean toggle) throws InstantiationException {
        final Button viewAllButton = this.getViewAllButtonSafely();
    	// Skipped entirely while showing is not allowed, so the button keeps whatever visibility
    	// it had.
    	if (canShowViewAllButton) viewAllButton.setVisibility(toggle ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the photo area visible, hides the no-photos text, and swaps between the spinner and
     * the view-all button. The visible one is hidden before the other is shown, so both are never
     * visible at once.
     */
    public void showProgress(boolean showProgress) {
        try {
	        this.getDetailFragmentSafely().showPhotos(true);
	        this.getNoPhotoTextSafely().setVisibility(View.GONE);
	        this.getGridSafely().setVisibility(View.VISIBLE);
	
	        if (showProgress) {
	            this.toggleViewAllButton(false);
	            this.toggleSpinner(true);
	        } else {
	            this.toggleSpinner(false);
	            this.toggleViewAllButton(true);
	        }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "setProgressBarVisibility", String.format("Unable to set progress bar visibility: %s", ex.getMessage()));
        }
    }

    private void finishDownloadingThumbnail(boolean allLoadSuccess) {
        try {
	        this.showProgress(false);
	
	        // Shown only when the load failed and no dialog is already pending. Tapping it clears
	        // the flag and calls loadPhotos again, which reuses the same photoAssets.
	        if (!hasShownFailedToLoadPhotoDialog && !allLoadSuccess) {
	            hasShownFailedToLoadPhotoDialog = true;
	            SimpleAlertDialogBuilder.showFailedToLoadPhotosDialog(context, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialogInterface, int i) {
	                    hasShownFailedToLoadPhotoDialog = false;
	                    loadPhotos();
	                }
	            });
	        }
	
	        GridLayout grid = this.getGridSafely();
	
	        // Counts every child of the grid, including the one loadPhotos keeps, so the no-photos
	        // message appears only when the grid has no children at all.
	        int numOfThumbnails = grid.getChildCount();
	        //If we haven't been able to load any thumbnails successfully,
	        //then we have gallery assets we can't access.
	        if (numOfThumbnails == 0) {
	            this.showNoPhotoMessage(com.pelnenix.bearing.R.string.no_photos_error);
	        }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "finishDownloadingThumbnail", String.format("Unable to finish downloading thumbnail: %s", ex.getMessage()));
        }
    }
    /******************* End PHOTO related ********************/

    protected void loadRelatedSpeakers() {
        // Lists the related people in presenter order, each with subtitle, role, avatar and a link
        // to their own detail screen. The section is hidden when there are no related people.
        try {
            if (getRelatedObjects() != null) {
                List<? extends SyncObject> relatedObjects = this.getRelatedObjects().get("people");
                List<? extends SyncObject> relatedJoinObject = this.getRelatedObjects().get("presenters");
                ViewGroup personCard;
                TextView nameArea;
                TextView titleArea;
                TextView roleArea;
                ViewGroup speakerContainer = (ViewGroup) this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_speakers_list);
                speakerContainer.removeAllViews();
                boolean needsDivider = false;
                if (relatedObjects != null && !relatedObjects.isEmpty()) {
                    this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_speakers_list_section_header).setVisibility(View.VISIBLE);
                    speakerContainer.setVisibility(View.VISIBLE);

                    // Order comes from the "presenters" list, not from "people"; see
                    // getOrderedSpeakers for who is left out.
                    List<Person> speakers = getOrderedSpeakers(relatedObjects, relatedJoinObject);

                    if (getLayoutInflater() != null) {
                        for (Person speaker : speakers) {
                            if (needsDivider) {
                                getLayoutInflater().inflate(R.layout.element_detail_divider_bar, speakerContainer);
                            }

                            personCard = (ViewGroup) getLayoutInflater().inflate(R.layout.list_item_left_image, speakerContainer, false);
                            if (personCard != null) {
                                nameArea = (TextView) personCard.findViewById(R.id.list_item_title);
                                titleArea = (TextView) personCard.findViewById(R.id.list_item_subtitle);
                                roleArea = (TextView) personCard.findViewById(R.id.list_item_role);
                                final ImageView imageView = (ImageView) personCard.findViewById(R.id.list_item_async_image);

                                nameArea.setText(speaker.displayName());
                                final String subtitle = InformationFormatter.formatSubtitle(speaker);
                                if(!StringUtility.isNullOrEmpty(subtitle)) { titleArea.setText(subtitle); } else { titleArea.setVisibility(View.GONE); }

                                // The query pairs this model's oid with the speaker's oid to find
                                // the presenter rows between them; the first row's role is shown.
                                final StringBuilder criteria = new StringBuilder();
                                criteria.append("activity_oid").append(" = ? ");
                                criteria.append(" AND ");
                                criteria.append("person_oid").append(" = ? ");
                                final List<Presenter> presenters = SyncObject.findByCriteria(Presenter.class, criteria.toString(), new String[]{this.getModelObject().getOid(), speaker.getOid()});

                                if(roleArea != null && !presenters.isEmpty()) {
                                    roleArea.setVisibility(View.VISIBLE);
                                    roleArea.setText(presenters.get(0).getRole());
                                }

                                // The icon-sized loadable is used for avatars; a speaker without a
                                // main image has the image view removed from layout.
                                Asset imageAsset = speaker.imageMainAsset();
                                if(imageAsset != null) {
                                    ILoadable loadable = imageAsset.getLoadable(true);
                                    Drawable drawable = this.getDetailFragmentSafely().getBitmapHandler().load(loadable, imageView, null);
                                    imageView.setImageDrawable(drawable);
                                } else {
                                    imageView.setVisibility(View.GONE);
                                }

                                // Each card opens the person's detail screen through the shared
                                // click listener, using a navigator URL built from the "people"
                                // table and the speaker oid.
                                String url = NavigatorUrl.detailUrlWithTableNameAndOid("people", speaker.getOid());
                                personCard.setTag(url);
                                personCard.setOnClickListener(this.getDetailFragmentSafely().getSharedClickListener());

                                speakerContainer.addView(personCard);
                                needsDivider = true;
                            }
                        }
                    }
                } else {
                    if (DEBUG) {
                        CCLogger.log(TAG, "loadRelatedSpeakers", String.format("no speakers for class %s", getModelObject().getClass().getSimpleName()));
                    }
                    this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_speakers_list_section_header).setVisibility(View.GONE);
                    speakerContainer.setVisibility(View.GONE);
                }
            }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadRelatedSpeakers", String.format("Unable to load related speakers: %s", ex.getMessage()));
        }
    }

    /**
     * Fills either the survey list or the poll list, depending on the type. It returns without
     * changes when no event is selected, no inflater exists, or the feature checks fail.
     */
    protected void loadRelatedSurveysWithType(final Survey.SurveyType type) {
        if(Event.getSelectedEvent() == null || getRelatedObjects() == null || getLayoutInflater() == null) {
            return;
        }

        List<? extends SyncObject> listItems = null;
        int listContainerId = R.id.cc_event_guide_detail_surveys_list;
        int listSectionId = R.id.cc_event_guide_detail_surveys_list_section_header;

        // STANDARD needs the event's SURVEY feature. POLLING needs both the "polling" setting and
        // the event's POLL feature, and also switches to the poll view ids.
        switch(type) {
            case STANDARD:
                if(Event.getSelectedEvent().featureEnabled(Event.Feature.SURVEY)) {
                    listItems = this.getRelatedObjects().get("standard_surveys");
                } else {
                    return;
                }
                break;
            case POLLING:
                if(ApplicationSettings.isFeatureEnabled("polling") && Event.getSelectedEvent().featureEnabled(Event.Feature.POLL)) {
                    listContainerId = R.id.cc_event_guide_detail_polls_list;
                    listSectionId = R.id.cc_event_guide_detail_polls_list_section_header;
                    listItems = this.getRelatedObjects().get("polling_surveys");
                } else {
                    return;
                }
                break;
        }

        // A missing key leaves the section exactly as it was; an empty list hides it.
        if(listItems != null) {
            try {
	            ViewGroup surveyLayout = (ViewGroup) this.getDetailViewSafely().findViewById(listContainerId);

	            if(surveyLayout != null) {
		            surveyLayout.removeAllViews();
	
		            if(listItems.isEmpty()) {
		            	this.getDetailViewSafely().findViewById(listSectionId).setVisibility(View.GONE);
		            	surveyLayout.setVisibility(View.GONE);
		            } else {
		            	this.getDetailViewSafely().findViewById(listSectionId).setVisibility(View.VISIBLE);
		            	surveyLayout.setVisibility(View.VISIBLE);
		                String surveyName;
		                TextView title;
		                TextView subtitle;
		
		                boolean needsDivider = false;
		                Survey survey;
		                ViewGroup listItem;
		
		                for(SyncObject syncObject : listItems) {
		                    survey = (Survey) syncObject;
		
		                    if (needsDivider) this.getLayoutInflater().inflate(R.layout.element_detail_divider_bar, surveyLayout);
		                    listItem = (ViewGroup) this.getLayoutInflater().inflate(R.layout.list_item_title, surveyLayout, false);
		
		                    surveyName = survey.getName();
		                    // Surveys without a name get no row. The survey object is the row tag
		                    // for the shared click listener, and the caption line is shown only
		                    // when it has text.
		                    if(!TextUtils.isEmpty(surveyName)) {
		                        title = (TextView) listItem.findViewById(R.id.list_item_title);
		                        title.setText(surveyName);
		
		                        String surveyCaption = survey.getSurveyCaption();
		                        if(!TextUtils.isEmpty(surveyCaption)) {
		                            subtitle = (TextView) listItem.findViewById(R.id.list_item_subtitle);
		                            subtitle.setText(surveyCaption);
		                            subtitle.setVisibility(View.VISIBLE);
		                        }
		
		                        listItem.setTag(survey);
		                        listItem.setOnClickListener(this.getDetailFragmentSafely().getSharedClickListener());
		                        surveyLayout.addView(listItem);
		                        needsDivider = true;
		                    }
		                }
		            }
	            }
            } catch (InstantiationException ex) {
                CCLogger.warn(TAG, "loadRelatedSurveysWithType: " + type.value(), String.format("Unable to load related surveys: %s", ex.getMessage()));
            }
        }
    }

    /**
     * Lists the related activities sorted by their "name" field, each with location and a link to
     * its detail screen; with no activities the section is hidden.
     */
    protected void loadRelatedActivities() {
        try {
	        if (getLayoutInflater() != null) {
	            List<? extends SyncObject> activities = null;
	
	            // Load up the related activities.
	            if (!getRelatedObjects().isEmpty()) {
	                activities = getRelatedObjects().get("activities");
	            }
	
	            ViewGroup activityContainer = (ViewGroup) this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_related);
	            ViewGroup activityCard;
	            Activity theActivity;
	            boolean needsDivider = false;
	            // Cleared first, so repeated calls rebuild the list rather than append to it.
	            activityContainer.removeAllViews();
	
	            if (activities == null || activities.isEmpty()) {
	                if (DEBUG) {
	                    CCLogger.log(TAG, "loadRelatedActivities", String.format("no activities for class %s", getModelObject().getClass().getSimpleName()));
	                }
	                this.getDetailViewSafely().findViewById(R.id.cc_event_guide_detail_related_section_header).setVisibility(View.GONE);
	                activityContainer.setVisibility(View.GONE);
	            } else {
	                activityContainer.setVisibility(View.VISIBLE);
	                this.getDetailFragmentSafely().getView().findViewById(R.id.cc_event_guide_detail_related_section_header).setVisibility(View.VISIBLE);
	                TextView nameArea;
	                TextView locationNameArea;
	                String url;
	
	                SortedSyncObjectList sortedActivities = new SortedSyncObjectList(activities, "name", true);
	
	                for (SyncObject activityObject: sortedActivities) {
	                    if (needsDivider) {
	                        this.getLayoutInflater().inflate(R.layout.element_detail_divider_bar, activityContainer);
	                    }
	
	                    theActivity = (Activity) activityObject;
	                    activityCard = (ViewGroup) this.getLayoutInflater().inflate(R.layout.list_item_subtitle, activityContainer, false);
	                    nameArea = (TextView) activityCard.findViewById(R.id.list_item_title);
	                    locationNameArea = (TextView) activityCard.findViewById(R.id.list_item_subtitle);
	
	                    nameArea.setText(theActivity.getName());
	                    locationNameArea.setText(theActivity.getLocationName());
	
	                    // Activity rows open the activity's own detail screen through a navigator
	                    // URL built from the "activities" table and the activity oid.
	                    url = NavigatorUrl.detailUrlWithTableNameAndOid("activities", theActivity.getOid());
	                    activityCard.setTag(url);
	                    activityCard.setOnClickListener(this.getDetailFragmentSafely().getSharedClickListener());
	
	                    activityContainer.addView(activityCard);
	                    needsDivider = true;
	                }
	            }
	        }
        } catch (InstantiationException ex) {
            CCLogger.warn(TAG, "loadRelatedActivities", String.format("Unable to load related activities: %s", ex.getMessage()));
        }
    }

    private void setupNotes(){
        // Skipped when the fragment is gone, since there are no notes views to refresh.
        OnBuildCallback callback = getDetailFragment();
        if (null != callback) {
            callback.setupNotes();
        }
    }

    /**
     * Photo sharing needs no reaction here.
     */
    @Override
    public void onPhotoShareStarted() { }

    @Override
    public void onPhotoShareFinished() { }

    @Override
    public void onNoteShared() {
        // A shared note changes the notes section, so the fragment rebuilds it.
        setupNotes();
    }

    @Override
    public void onNoteDeleted() {
        // Deleting a note also rebuilds the notes section.
        setupNotes();
    }

    /**
     * Orders people by the presenters list: each presenter's person oid is looked up among the
     * related people. People without a presenter row are left out, and a person with two presenter
     * rows appears twice. The presenters list must be non-null.
     */
    private List<Person> getOrderedSpeakers(List<? extends SyncObject> relatedObjects, List<? extends SyncObject> relatedJoinObject) {
        Map<String, Person> mappedSpeaker = new HashMap<String, Person>();
        Person person;
        for (SyncObject object : relatedObjects) {
            person = (Person) object;
            mappedSpeaker.put(person.getOid(), person);
        }

        Presenter presenter;
        List<Person> speakers = new ArrayList<Person>(relatedObjects.size());
        Person speaker;
        for (SyncObject object : relatedJoinObject) {
            presenter = (Presenter) object;
            speaker = mappedSpeaker.get(presenter.getPersonOid());
            if (speaker != null) {
                speakers.add(mappedSpeaker.get(presenter.getPersonOid()));
            }
        }
        return speakers;
    }
}
