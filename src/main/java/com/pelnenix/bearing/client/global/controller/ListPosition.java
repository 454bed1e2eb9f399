/*
 * Holds a list's first visible row and that row's pixel offset. saveListPosition reads both from a
 * fragment's ListView, and restoreListPosition applies them through setSelectionFromTop. Both do
 * nothing when the fragment has no view or no list. The Parcel form writes scrollPosition then
 * top, and the private constructor reads them in that order.
 */
package com.pelnenix.bearing.client.global.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

/**
 * A list's scroll position (first visible row and its offset from the top), kept across
 * re-creation.
 */
public class ListPosition implements Parcelable {

    private int scrollPosition;
    private int top;

    public ListPosition() {
    }

    /**
     * The offset stays 0, so restoring places that row flush at the top.
     */
    public ListPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    private ListPosition(Parcel in) {
        scrollPosition = in.readInt();
        top = in.readInt();
    }

    public void setPosition(int scrollPosition) {
        this.scrollPosition = scrollPosition;
        // Clears the old offset so it is not applied to a different row.
        this.top = 0;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public int getTop() {
        return top;
    }

    public void saveListPosition(ListFragment fragment) {
        ListView list = listOf(fragment);
        if (list != null) {
            scrollPosition = list.getFirstVisiblePosition();
            View first = list.getChildAt(0);
            // The offset is measured from the padding. A first child at top 10 with padding 16
            // gives -6, so the row is restored partly scrolled off.
            top = first == null ? 0 : first.getTop() - list.getPaddingTop();
        }
    }

    public void restoreListPosition(ListFragment fragment) {
        ListView list = listOf(fragment);
        if (list != null) {
            list.setSelectionFromTop(scrollPosition, top);
        }
    }

    private static ListView listOf(ListFragment fragment) {
        // getView is null before the view is created or after it is destroyed.
        if (fragment == null || fragment.getView() == null) {
            return null;
        }
        try {
            return fragment.getListView();
        } catch (IllegalStateException e) {
            return null; // content view not created
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in ListPosition(Parcel).
        dest.writeInt(scrollPosition);
        dest.writeInt(top);
    }

    public static final Creator<ListPosition> CREATOR = new Creator<ListPosition>() {
        @Override
        public ListPosition createFromParcel(Parcel in) {
            return new ListPosition(in);
        }

        @Override
        public ListPosition[] newArray(int size) {
            return new ListPosition[size];
        }
    };
}
