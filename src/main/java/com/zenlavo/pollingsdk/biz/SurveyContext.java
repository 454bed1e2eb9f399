package com.zenlavo.pollingsdk.biz;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zenlavo.pollingsdk.model.Choice;
import com.zenlavo.pollingsdk.sync.AppStorageManager;

/**
 * The survey last launched, handed from the launch to the survey screen, and its storage.
 */
public enum SurveyContext {
    INSTANCE;

    private volatile SDKLaunchContextData launchData;
    private volatile AppStorageManager storageManager;

    public void launchReady(SDKLaunchContextData data, AppStorageManager storageManager) {
        this.launchData = data;
        this.storageManager = storageManager;
    }

    public SDKLaunchContextData getLaunchData() {
        return launchData;
    }

    public AppStorageManager getStorageManager() {
        return storageManager;
    }

    /**
     * Blocking: the image is downloaded on first use.
     *
     * @return null when the choice has no image or it cannot be had
     */
    public Bitmap getChoiceImage(Choice choice) {
        AppStorageManager sm = storageManager;
        byte[] data = sm == null ? null : sm.getImage(choice.getImageRef());
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
