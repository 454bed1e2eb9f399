/*
 * Saves and restores the section titles, the row tracker and an int state through a Parcel.
 * writeToParcel and the private Parcel constructor must handle the same three fields in the same
 * order: the string list, the tracker flattened by toArray into value and header-flag pairs, then
 * the state.
 */
package com.pelnenix.bearing.client.view;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of a sectioned RecyclerView (their titles and the row tracker) and the loader
 * state they were built in, kept across re-creation.
 */
public class SectionParcelable implements Parcelable {

    public final List<String> sections = new ArrayList<String>();
    public final PositionTracker tracker = new PositionTracker();
    private int state;

    public SectionParcelable() {
    }

    private SectionParcelable(Parcel in) {
        in.readStringList(sections);
        // fromArray clears the tracker and re-adds each pair, so the data count is rebuilt rather
        // than stored.
        tracker.fromArray(in.createIntArray());
        state = in.readInt();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(sections);
        dest.writeIntArray(tracker.toArray());
        dest.writeInt(state);
    }

    public static final Creator<SectionParcelable> CREATOR = new Creator<SectionParcelable>() {
        @Override
        public SectionParcelable createFromParcel(Parcel in) {
            return new SectionParcelable(in);
        }

        @Override
        public SectionParcelable[] newArray(int size) {
            return new SectionParcelable[size];
        }
    };
}
