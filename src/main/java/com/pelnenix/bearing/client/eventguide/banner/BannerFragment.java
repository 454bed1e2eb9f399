/*
 * Shows a rotating banner area for the active event. An ImageSwitcher fades between banner
 * drawables that BannerManager hands out in round-robin order, and BannerManager's 6-second
 * Handler task calls back through bannerTimerFired into showNextBanner. Banners are reloaded when
 * the event's banners or group-restrictions content changes, or when a local userUpdated broadcast
 * arrives; these listeners are registered in onStart and removed in onStop. The started flag, set
 * by startBanners and stopBanners, drives updateState, which toggles visibility and the engine.
 * With no banner available the default banner image is shown, and a tap on a real banner opens its
 * URL or its linked entity's detail page.
 */
package com.pelnenix.bearing.client.eventguide.banner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.UnboundContentObserver;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.PendingLoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Serves as its own click listener, as the ImageSwitcher's view factory and as BannerManager's
 * delegate, so taps, child view creation and timer ticks all arrive here.
 */
public class BannerFragment extends Fragment implements View.OnClickListener,
        ViewSwitcher.ViewFactory, IBannerManagerDelegate {

    

    public static final String TAG = BannerFragment.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_BANNERS;

    /**
     * Cleared in onDestroy, so code that runs later, such as a posted UI Runnable, checks it for
     * null before use.
     */
    private volatile ImageSwitcher _bannerImageSwitcher;
    /**
     * The banner currently on screen, or null while the default image shows; onClick reads it to
     * decide what to open.
     */
    private Banner _currentBanner;
    /**
     * Set once the default image is up; showCompassBanner skips redoing it and onClick ignores
     * taps while it is true.
     */
    private boolean _showingCompassBanner = false;
    /**
     * Whether the current banner's image existed when it was switched in; if false, showNextBanner
     * switches again even to the same banner so the real image replaces what was shown.
     */
    private boolean bannerExists = false;

    // Banner rotation and loading engine
    private BannerManager bannerManager;
    /**
     * Created lazily by getBitmapHandler because it needs the activity.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;

    private UnboundContentObserver contentObserver;
    private BroadcastReceiver receiver;

    /**
     * started follows startBanners and stopBanners, restartBanners carries the running state from
     * onStop to the next onStart, and autoResume comes from the fragment arguments.
     */
    private boolean started, restartBanners, autoResume;

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup,
     * android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_banner_image_area, null);

        // setFactory makes the switcher build its child ImageViews through makeView, so it has to
        // come before setImageDrawable.
        synchronized (this) {
            _bannerImageSwitcher = (ImageSwitcher) view.findViewById(R.id.banner_view);
            _bannerImageSwitcher.setFactory(this);
            _bannerImageSwitcher.setOnClickListener(this);
            _bannerImageSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_in));
            _bannerImageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(),
                    android.R.anim.fade_out));
            // Starts empty; showNextBanner or showCompassBanner sets the first image later.
            _bannerImageSwitcher.setImageDrawable(null);
        }
        
        // The delegate link lets the manager's timer ticks reach bannerTimerFired.
        bannerManager = new BannerManager();
        bannerManager.setDelegate(this);

        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Whether to start automatically when the fragment is started
        this.autoResume = getArguments()!=null && getArguments().getBoolean("autoResume");
        // Applies the current started flag at once; on first creation started is still false, so
        // this hides the banner view and stops the engine.
        updateState();
    }

    /**
     * Returns the list bitmap handler, configured with the default banner drawable as its default
     * loadable.
     */
    ListBitmapHandler getBitmapHandler() {
        if (bitmapHandlerFactory == null) {
            bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
            bitmapHandlerFactory
                    .setDefaultLoadable(com.pelnenix.bearing.R.drawable.ic_default_banner);
        }
        return bitmapHandlerFactory.getListBitmapHandler();
    }

    @Override
    public void onStart() {
        super.onStart();
        
        if (contentObserver == null) {
            // One observer is kept across start and stop cycles; its callback reloads the list
            // without a first-load callback.
            contentObserver = new UnboundContentObserver(new Runnable() {
                @Override
                public void run() {
                    if (bannerManager != null)
                        bannerManager.reloadBanners(null);
                }
            });
        }
        
        // Both the banners and the group-restrictions URIs of the active event are observed, since
        // BannerManager's query selects banners through group restrictions; a change to either
        // triggers a reload.
        Uri uri = EventContentProvider.buildEntityUri(
                ActiveEventHelper.getActiveEvent(getActivity()), "banners").build();
        UnboundContentObserver.register(getActivity(), uri, true, contentObserver);
        uri = EventContentProvider.buildEntityUri(
                ActiveEventHelper.getActiveEvent(getActivity()), "group-restrictions").build();
        UnboundContentObserver.register(getActivity(), uri, true, contentObserver);
        
        // Resumes rotation if it was running at the last onStop, or if the autoResume argument
        // asked for it.
        if (restartBanners || autoResume) {
            startBanners();
        }

        // Reload banners whenever the user is updated
        registerUserUpdateReceiver();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        super.onStop();
        
        UnboundContentObserver.unregister(getActivity(), contentObserver);
        
        // Must be read before stopBanners, which stops the engine and clears its running flag.
        restartBanners = bannerManager.isRunning();
        stopBanners();

        unregisterReceiver();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Done under the fragment lock, which onClick also holds, so a tap sees both fields
        // cleared together.
        synchronized (this) {
            _bannerImageSwitcher = null;
            _currentBanner = null;
        }
        super.onDestroy();
    }

    /**
     * Makes the contents of this fragment visible or gone
     * 
     * @param visibility
     */
    protected void setVisibility(int visibility) {
        // Does nothing before the view exists or after it is gone.
        if (getView() != null) {
            getView().findViewById(R.id.banner_view).setVisibility(visibility);
        }
    }

    public void startBanners() {
        started = true;
        updateState();
    }

    public void stopBanners() {
        started = false;
        updateState();
    }

    /**
     * We need to track updates of the user object so we can reload banners when it changes.
     * This manages that task
     */
    private void registerUserUpdateReceiver() {
        /*
         * Create the receiver if necessary
         */
        if (receiver == null) {
            // Each userUpdated broadcast reloads the banner list in the background; the next timer
            // tick picks up the new list.
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (DEBUG)
                        CCLogger.log(TAG, "onReceive", "context " + context + ", intent " + intent);
                    bannerManager.reloadBanners(null);
                }
            };
        }

        /**
         * Now register it
         */
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("com.pelnenix.userUpdated"));
    }

    /**
     * Kill our broadcast receiver
     */
    private void unregisterReceiver() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Without an activity only the engine is stopped; otherwise visibility follows started, and
     * starting also reloads banners and reschedules the 6-second timer.
     */
    void updateState() {
        if (getActivity() == null) {
            if (bannerManager != null) {
                bannerManager.stopBannerEngine();
            }
        } else {
            setVisibility(started ? View.VISIBLE : View.GONE);
            if (started) {
                // The runnable runs only if the banner list was empty when the reload began, so
                // the first banner appears as soon as loading finishes instead of waiting for the
                // first tick.
                bannerManager.startBannerEngine(
                        // Show the first banner once the banners have loaded
                        new Runnable() {
                            @Override
                            public void run() {
                                showNextBanner();
                            }
                        });
                
                // Also show a banner right away if one is already loaded
                showNextBanner();
                
            } else {
                bannerManager.stopBannerEngine();
            }
        }
    }

    /**
     * Check whether the current banner has been changed. If so request artwork and change to the new banner
     */
    public void showNextBanner() {
        // Advances the manager's round-robin index; null means no banners are loaded, and the
        // manager has then already started a reload.
        Banner nextBanner = bannerManager.nextBanner();
        if (nextBanner == null) {
            showCompassBanner();
        } else {
            ILoadable nextBannerLoadable = nextBanner.getLoadable(false);
            // If the next image is not cached and something is already shown, keep showing it and
            // only start the load; with nothing shown yet, fall through and switch anyway.
            if (!nextBannerLoadable.exists() && _currentBanner != null) {
                // Do not change current banner until the next one is available
                // start loading the next banner's image
                getBitmapHandler().load(nextBannerLoadable, null);
                String description = nextBanner.getUrl() == null ? "" : nextBanner.getUrl();

                if (DEBUG)
                    CCLogger.log(TAG, "showNextBanner", "banner not ready " + description);
            } else {
                // Switch when the banner changed or its image did not exist yet
                PendingLoadable loadable = (PendingLoadable) nextBannerLoadable;
                // Switches when the banner differs from the shown one, or when it is the same
                // banner whose image was missing last time. Example with banners A and B, A shown
                // and B uncached: tick one keeps A and starts loading B, tick two returns A and
                // changes nothing, tick three shows B once its image exists.
                if (!nextBanner.equals(_currentBanner) || !bannerExists) {

                    if (DEBUG) {
                        CCLogger.log(TAG, "showNextBanner", String.format("banner changed from %s to %s", _currentBanner,
                                nextBanner));
                    }
                    // The returned drawable may be null, and then the switcher keeps its current
                    // image.
                    final Drawable nextBannerDrawable = getBitmapHandler().load(loadable, null);
                    if (_bannerImageSwitcher != null) {

                        // Posting keeps the view change on the UI thread whichever path called
                        // showNextBanner.
                        getActivity().runOnUiThread(new Runnable() {
                            // Needs to be done on the UI thread
                            public void run() {
                                synchronized (this) {
                                    if (nextBannerDrawable != null && _bannerImageSwitcher != null) {
                                        _bannerImageSwitcher.setImageDrawable(nextBannerDrawable);
                                        _showingCompassBanner = false;
                                    }
                                }
                            }
                        });
                    }
                    // Logged on every switch-in, including a repeat switch to the same banner once
                    // its image arrives.
                    logBannerOidsViewed(nextBanner);
                    _currentBanner = nextBanner;
                    bannerExists = loadable.exists();
                }
            }
        }
    }

    private void logBannerOidsViewed(Banner nextBanner) {
        if (nextBanner != null) {
            AnalyticsEngine.logBannerOid(nextBanner.getOid());
        }
    }

    /**
     * The flag and the cleared current banner are set together with the image, so the next real
     * banner counts as changed and gets switched in.
     */
    protected void showCompassBanner() {
        if (!_showingCompassBanner) {
            getActivity().runOnUiThread(new Runnable() {
                // Needs to be done on the UI thread
                public void run() {
                    synchronized (this) {
                        if (_bannerImageSwitcher != null) {
                            _bannerImageSwitcher.setImageResource(com.pelnenix.bearing.R.drawable.ic_default_banner);
                            _showingCompassBanner = true;
                            _currentBanner = null;
                        }
                    }
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ViewSwitcher.ViewFactory#makeView()
     */
    @Override
    public View makeView() {
        if (DEBUG)
            CCLogger.log(TAG, "makeView");
        // Each child of the switcher is inflated from the banner image layout.
        ImageView anImageView = (ImageView) LayoutInflater.from(getActivity()).inflate(
                R.layout.view_banner_image, null);
        return anImageView;

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelnenix.bearing.client.eventguide.banner.IBannerManagerDelegate#bannerTimerFired(com.pelnenix.bearing.client.eventguide.banner.BannerManager)
     */
    @Override
    public void bannerTimerFired(BannerManager bannerManager) {
        // Every tick of BannerManager's 6-second task advances the rotation.
        showNextBanner();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        synchronized (this) {
            // Taps on the default image, or before any banner is shown, are ignored; a real tap is
            // logged before deciding what to open.
            if (_currentBanner != null && !_showingCompassBanner) {

                AnalyticsEngine.logBannerTap(TrackedActionType.EVENT_BANNER_TAPPED,
                        _currentBanner.getOid());

                if (view == _bannerImageSwitcher) {

                    if (DEBUG)
                        CCLogger.log(TAG, "onClick",
                                String.format("banner selected = %s", _currentBanner));

                    String url = null;
                    // A non-empty banner URL takes priority; HTTP or HTTPS links are also logged
                    // as external page views, then the Navigator opens the URL whatever its
                    // scheme.
                    if (_currentBanner.getUrl() != null && _currentBanner.getUrl().length() > 0) {
                        url = _currentBanner.getUrl();
                        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
                            AnalyticsEngine.logExternalWebPageMetrics(
                                    TrackedParameterContext.ACTION_CONTEXT_BANNER, url);
                        }
                        Navigator.getInstance().openUrl(_currentBanner.getUrl(), getActivity());
                    } else if (_currentBanner.getEntityRecordOid() != null
                            && _currentBanner.getEntityTableName() != null
                            && _currentBanner.getEntityRecordOid().length() > 0
                            && _currentBanner.getEntityTableName().length() > 0) {
                        // Without a URL, a banner with both a non-empty entity table name and
                        // record oid opens that entity's detail page; otherwise the tap opens
                        // nothing.
                        url = NavigatorUrl.detailUrlWithTableNameAndOid(
                                _currentBanner.getEntityTableName(),
                                _currentBanner.getEntityRecordOid());
                        Navigator.getInstance().openUrl(url, getActivity());
                    }
                }
            }
        }
    }
}
