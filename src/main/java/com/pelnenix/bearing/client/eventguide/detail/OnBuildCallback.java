/*
 * The callback exposes the host's view, resources, bitmap handler and shared click listener, plus
 * hooks the builder calls to set up each section. Hooks take arguments only where the builder must
 * pass data, such as a location or photo assets.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.content.res.Resources;
import android.view.View;

import com.pelnenix.bearing.client.model.Asset;
import com.pelnenix.bearing.client.eventguide.reminders.IRemindable;
import com.pelnenix.bearing.client.model.SocialConnection;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;

import java.util.List;

/**
 * What a DetailLayoutBuilder calls back on the screen that hosts it (DetailFragment, or a
 * schedule card) while it fills in the detail layout.
 */
public interface OnBuildCallback {

    View getView();

    Resources getResources();

    ILoadableHandler getBitmapHandler();

    View.OnClickListener getSharedClickListener();

    void initTitleBar();

    void initTitleBar(String title);

    void initOneTapButton(SocialConnection connection, View oneTapButton);

    /**
     * ActivityLayoutBuilder calls this with false when fetching users' photos fails and it holds
     * no photos.
     */
    void showPhotos(boolean show);

    void setupPhotos(List<Asset> assets, int columnCount);

    void setupNotes();

    void setupBookmarks();

    void setupRatings();

    void setupSharingButton();

    void setupAttendeeCount();

    void setupLocation(String locationUrl);

    void setupLocationLabel(String locationOid, String locationName);

    void setupMapPreview(Double latitude, Double longitude);

    void setupSchedulableButton();

    /**
     * ActivityLayoutBuilder passes a session's ScheduleItem here, so a schedule entry serves as
     * the IRemindable.
     */
    void setupRemindableButton(IRemindable remindable);
}
