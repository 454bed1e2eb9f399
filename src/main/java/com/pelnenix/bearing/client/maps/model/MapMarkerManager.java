package com.pelnenix.bearing.client.maps.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.model.Map;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Runs the markers of one map screen: the footer's All / Bookmarks / Reminders buttons pick the
 * filter, a search (text or location oids) replaces it, and the markers the data source finds are
 * handed to the delegate (the map fragment) to be put on the map. Parcelable, so that the filter,
 * the search and the loaded locations survive a rotation; the delegate and the footer are set
 * again afterwards.
 */
public class MapMarkerManager implements Parcelable, MapMarkerDataSource.MapMarkerDataSourceDelegate {

    private final MapMarkerDataSource dataSource;

    /** The search that replaces the filter, or null while a footer filter is shown. */
    private String[] searches;

    private WeakReference<MapMarkerManagerDelegate> delegate;
    private View footer;

    /** Set by the data source (on its worker thread) when exactly one marker was found. */
    private volatile BaseLocation calloutLocation;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Parcelable.Creator<MapMarkerManager> CREATOR = new Parcelable.Creator<MapMarkerManager>() {
        @Override
        public MapMarkerManager createFromParcel(Parcel source) {
            return new MapMarkerManager(source);
        }

        @Override
        public MapMarkerManager[] newArray(int size) {
            return new MapMarkerManager[size];
        }
    };

    /**
     * @param map the map shown; with none (no such map) there are no markers to manage
     * @param footer the footer with the filter buttons, or null when the view does not exist yet
     *               (see {@link #initViews(View)})
     */
    public MapMarkerManager(Map map, View footer, MapMarkerManagerDelegate delegate) {
        dataSource = map != null ? new MapMarkerDataSource(map) : null;
        if (dataSource != null) {
            dataSource.setDelegate(this);
        }
        setDelegate(delegate);
        initViews(footer);
    }

    private MapMarkerManager(Parcel in) {
        dataSource = in.readParcelable(MapMarkerDataSource.class.getClassLoader());
        if (dataSource != null) {
            dataSource.setDelegate(this);
        }
        searches = in.createStringArray();
    }

    public void setDelegate(MapMarkerManagerDelegate delegate) {
        this.delegate = new WeakReference<MapMarkerManagerDelegate>(delegate);
    }

    private MapMarkerManagerDelegate getDelegate() {
        return delegate != null ? delegate.get() : null;
    }

    /** Locations shown with their own marker on an image map whatever the filter or search. */
    public void setPrimaryLocations(List<String> locationOids) {
        if (dataSource != null) {
            dataSource.setPrimaryLocations(locationOids);
        }
    }

    /**
     * Binds the footer's filter buttons (a footer without them is kept but has nothing to bind) and
     * marks the button of the current filter, unless a search is shown.
     */
    public void initViews(View footer) {
        this.footer = footer;
        if (footer == null) {
            return;
        }
        bindFilterButton(R.id.cc_event_map_footer_location, MapFilterMode.ALL);
        bindFilterButton(R.id.cc_event_map_footer_bookmarks, MapFilterMode.BOOKMARKS);
        bindFilterButton(R.id.cc_event_map_footer_reminders, MapFilterMode.REMINDERS);
        markSelectedButton(searches == null && dataSource != null ? dataSource._mode : null);
    }

    private void bindFilterButton(int id, final MapFilterMode mode) {
        View button = footer.findViewById(id);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a filter ends the search shown before it.
                    if (getDelegate() != null) {
                        getDelegate().clearSearch(v);
                    }
                    showFilter(mode);
                }
            });
        }
    }

    /** Shows all the locations of the map, as a fresh map screen does. */
    public void selectDefaultButton() {
        showFilter(MapFilterMode.ALL);
    }

    private void showFilter(MapFilterMode mode) {
        if (dataSource == null) {
            return;
        }
        searches = null;
        markSelectedButton(mode);
        clearMarkers();
        dataSource.applyFilter(mode).load();
    }

    /** Shows the locations whose name or item name holds the text, over all the locations. */
    public void searchForMarkers(String search) {
        searchForMarkers(new Object[]{search});
    }

    /** Shows the locations that match the searches (texts or location oids). */
    public void searchForMarkers(Object... search) {
        if (dataSource == null) {
            return;
        }
        searches = new String[search.length];
        for (int i = 0; i < search.length; i++) {
            searches[i] = (String) search[i];
        }
        markSelectedButton(null);
        clearMarkers();
        dataSource.search(searches);
    }

    /** Loads the markers again (the locations changed, or the map view is new), keeping a search. */
    public void reload() {
        if (dataSource == null) {
            return;
        }
        clearMarkers();
        if (dataSource._task == null && searches != null) {
            // Restored from a parcel: the data source has no last query, the manager has it.
            dataSource.search(searches);
        } else {
            dataSource.reload();
        }
    }

    private void clearMarkers() {
        calloutLocation = null;
        if (getDelegate() != null) {
            getDelegate().clearMarkers();
        }
    }

    private void markSelectedButton(MapFilterMode mode) {
        if (footer == null) {
            return;
        }
        setSelected(R.id.cc_event_map_footer_location, mode == MapFilterMode.ALL);
        setSelected(R.id.cc_event_map_footer_bookmarks, mode == MapFilterMode.BOOKMARKS);
        setSelected(R.id.cc_event_map_footer_reminders, mode == MapFilterMode.REMINDERS);
    }

    private void setSelected(int id, boolean selected) {
        View button = footer.findViewById(id);
        if (button != null) {
            button.setSelected(selected);
        }
    }

    @Override
    public void onReceiveResults(BaseLocation... markers) {
        if (getDelegate() != null) {
            getDelegate().addMarkers(markers);
        }
    }

    @Override
    public void onNoMoreResults(boolean isFromSearchQuery) {
        MapMarkerManagerDelegate d = getDelegate();
        if (d != null) {
            d.onMarkersLoaded(isFromSearchQuery);
            BaseLocation callout = calloutLocation;
            if (callout != null) {
                d.showCallout(callout);
            }
        }
    }

    @Override
    public void onNoResults() {
        // Called on the data source's worker thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getDelegate() != null) {
                    getDelegate().onNoMarkersFound();
                }
            }
        });
    }

    @Override
    public void setCurrentCalloutLocation(BaseLocation callout) {
        calloutLocation = callout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(dataSource, flags);
        dest.writeStringArray(searches);
    }

    /**
     * The map screen that shows the markers.
     */
    public interface MapMarkerManagerDelegate {

        /**
         * A footer filter was picked (view: its button), or the search is cancelled from code
         * (view null): the search shown so far is over.
         */
        void clearSearch(View view);

        /** Removes every marker from the map. */
        void clearMarkers();

        /** Puts markers on the map. */
        void addMarkers(BaseLocation... markers);

        /** All markers of the filter or search are on the map. */
        void onMarkersLoaded(boolean isFromSearchQuery);

        /** Opens the callout of the one marker found. */
        void showCallout(BaseLocation location);

        /** A search found no location. */
        void onNoMarkersFound();
    }
}
