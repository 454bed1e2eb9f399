/*
 * Loads the current lead gatherer's scans on a background thread and keeps the last result in
 * scans, so a restarted loader can hand it back without querying again. On its first start it
 * registers a receiver through ScansDatabase whose broadcasts mark the content as changed. A
 * change forces a reload while the loader is started, or is flagged for the next start. onReset
 * drops the cache and unregisters the receiver.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.util.db.ScansDatabase;

import java.util.List;

/**
 * Loads the current lead gatherer's scans off the main thread and loads again whenever the scans
 * database changes ("scans-database-changed").
 */
public class ScansLoader extends AsyncTaskLoader<List<Scan>> {

    private List<Scan> scans;
    private BroadcastReceiver changeReceiver;

    public ScansLoader(Context context) {
        super(context);
    }

    @Override
    public List<Scan> loadInBackground() {
        // A fresh database is opened for each load and closed in finally, so it is closed even
        // when the query throws.
        ScansDatabase database = new ScansDatabase(getContext());
        try {
            return database.getScansForCurrentLeadGatherer();
        } finally {
            database.close();
        }
    }

    @Override
    public void deliverResult(List<Scan> data) {
        // The result is cached even while stopped, so the next onStartLoading can deliver it at
        // once.
        scans = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The receiver is registered once and kept across stop and start; only onReset removes it.
        if (changeReceiver == null) {
            changeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onContentChanged();
                }
            };
            ScansDatabase.registerReceiver(getContext(), changeReceiver);
        }
        if (scans != null) {
            deliverResult(scans);
        }
        // Reload when a change arrived while stopped, or when nothing is cached yet.
        if (takeContentChanged() || scans == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cache and the receiver.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        scans = null;
        if (changeReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }
    }
}
