package com.pelnenix.bearing.client.global.controller;

import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Remembers the screen orientation a screen was created in, so that after being re-created from
 * saved state it can tell whether it was rotated.
 */
public class RotationState implements Parcelable {

    private int orientation;
    private boolean rotated;

    public RotationState(Configuration configuration) {
        orientation = configuration.orientation;
    }

    private RotationState(Parcel in) {
        orientation = in.readInt();
    }

    /** Called on the restored state with the new configuration. */
    public void onCreateFromParcel(Configuration configuration) {
        rotated = configuration.orientation != orientation;
        orientation = configuration.orientation;
    }

    public boolean hasRotated() {
        return rotated;
    }

    @Override
    public String toString() {
        return "RotationState{orientation=" + orientation + ", rotated=" + rotated + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(orientation);
    }

    public static final Creator<RotationState> CREATOR = new Creator<RotationState>() {
        @Override
        public RotationState createFromParcel(Parcel in) {
            return new RotationState(in);
        }

        @Override
        public RotationState[] newArray(int size) {
            return new RotationState[size];
        }
    };
}
