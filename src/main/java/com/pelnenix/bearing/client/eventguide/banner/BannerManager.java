package com.pelnenix.bearing.client.eventguide.banner;

import android.os.AsyncTask;
import android.os.Handler;

import com.pelnenix.bearing.client.model.Banner;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

/*
 * Manager class implementing a simple Banner timer  
 * engine that notifies its delegate every 6 seconds 
 * and provides banners via nextBanner()  
 */
public class BannerManager {
    
    private static final boolean DEBUG = DebugConstants.DEBUG_BANNERS;
    private static final String TAG = BannerManager.class.getSimpleName();
    
    /**
     * Handler() binds to the looper of the thread that constructs the manager, so the timer task
     * runs on that thread.
     */
    protected Handler handler = new Handler();
    protected IBannerManagerDelegate bannerManagerDelegate = null;

    /**
     * Filled on the AsyncTask background thread and read from the handler's thread.
     */
    private final List<Banner> banners = Collections.synchronizedList(new ArrayList<Banner>());
    /**
     * Posted to the Handler as a Runnable. It is never scheduled on a Timer.
     */
    protected BannerTimerTask task = new BannerTimerTask();

    /**
     * Index of the last returned banner. It starts at 0, so with 3 banners the first calls return
     * indexes 1, 2, 0.
     */
    private int _currentBanner;
    private boolean running;

    /**
     * 
     * @param bannerEngineDelegate
     */
    public void setDelegate(IBannerManagerDelegate bannerEngineDelegate) {
        bannerManagerDelegate = bannerEngineDelegate;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean startBannerEngine(Runnable runOnFirstLoad) {
        if (DEBUG) {
            CCLogger.log(TAG, "startBannerEngine");
        }
        
        reloadBanners(runOnFirstLoad);

        // Removing first keeps repeated starts from stacking several timers.
        handler.removeCallbacks(task);
        handler.postDelayed(task, 6000);
        running = true;
        return true;
    }

    /**
     * Reload banners from the DB.
     * If there are no banners currently cached, and runOnFirstLoad != null, run that runnable following the load
     */
    public void reloadBanners(final Runnable runOnFirstLoad) {
        // Captured on the calling thread before the load starts, so only a start from an empty
        // list triggers runOnFirstLoad.
        final boolean wasEmpty = banners.isEmpty();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                if (DEBUG) {
                    CCLogger.log(TAG, "reloadBanners", null);
                }
                List<Banner> list = checkForBanners();
                // The list is replaced as a whole. A null query result leaves it empty.
                banners.clear();
                if (list != null) {
                    banners.addAll(list);
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (wasEmpty && runOnFirstLoad != null) {
                    // onPostExecute runs on the main thread.
                    runOnFirstLoad.run();
                }
            }
        }.execute();
    }
    
    /*
     * Loads the banners allowed by the group restrictions from the database.
     */
    public List<Banner> checkForBanners() {
        String bannerQuery = GroupRestriction.getRawQueryForEntity("banners");
        return SyncObject.findByRawQuery(Banner.class, bannerQuery);
    }

    /*
     * Method that tells the banner engine to stop running any pending jobs
     */
    public void stopBannerEngine() {
        if (DEBUG) {
            CCLogger.log(TAG, "stopBannerEngine", null);
        }
        handler.removeCallbacks(task);
        running = false;
    }

    /*
     * Returns the next banner in rotation, or null (and triggers a reload) if no banners are loaded
     */
    public Banner nextBanner() {
        Banner banner = null;
        synchronized (banners) {
            if (banners.isEmpty()) {
                reloadBanners(null);
            } else {
                // The modulo keeps the index in range after a reload shrinks the list. For example,
                // index 4 with 3 banners gives (4 + 1) % 3 = 2.
                _currentBanner = (_currentBanner + 1) % banners.size();
                banner = banners.get(_currentBanner);
            }
        }
        return banner;
    }

    /*
     * Task that notifies the delegate and reschedules itself every 6 seconds
     */
    private class BannerTimerTask extends TimerTask {
        @Override
        public void run() {
            if (bannerManagerDelegate != null) {
                bannerManagerDelegate.bannerTimerFired(BannerManager.this);
            }

            // schedule next go-around of this task
            handler.postDelayed(this, 6000);
        }
    }
}
