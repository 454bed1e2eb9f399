package com.pelnenix.bearing.client.eventguide.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A screen's search box state (whether it is open and the text being searched), kept across
 * re-creation.
 */
public class SearchParcel implements Parcelable {

    private String ongoingSearch;
    private boolean searchExpanded;

    public SearchParcel() {
    }

    private SearchParcel(Parcel in) {
        ongoingSearch = in.readString();
        searchExpanded = in.readInt() != 0;
    }

    /** The search text typed so far; empty, never null (callers call toString on it). */
    public String getOngoingSearch() {
        return ongoingSearch == null ? "" : ongoingSearch;
    }

    public void setOngoingSearch(String ongoingSearch) {
        this.ongoingSearch = ongoingSearch;
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    public void setSearchExpanded(boolean searchExpanded) {
        this.searchExpanded = searchExpanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ongoingSearch);
        dest.writeInt(searchExpanded ? 1 : 0);
    }

    public static final Creator<SearchParcel> CREATOR = new Creator<SearchParcel>() {
        @Override
        public SearchParcel createFromParcel(Parcel in) {
            return new SearchParcel(in);
        }

        @Override
        public SearchParcel[] newArray(int size) {
            return new SearchParcel[size];
        }
    };
}
