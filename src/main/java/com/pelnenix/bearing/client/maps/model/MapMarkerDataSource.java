package com.pelnenix.bearing.client.maps.model;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory.BaseLocation;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Model maps work horse.  This class parses our lists and
 * prepares our custom marker objects for the map
 */
public class MapMarkerDataSource implements Parcelable, CCMapConstants{

    private static final String TAG = MapMarkerDataSource.class.getSimpleName();

    /**
     * This holds the most recent load task. reload() reads its last query, and load() cancels it
     * if it is still running.
     */
    AsyncMapMarkerTask<?> _task;

    MapFilterMode _mode = MapFilterMode.ALL;
    final Map _map;
    final Map.MapType _type;

    WeakReference<MapMarkerDataSourceDelegate> _delegate;

    final List<VMapLocation> _locationsForCurrentFilter;
    final List<VMapLocation> _persistedLocations;

    /**
     * Not written to the parcel. Null means no location counts as primary.
     */
    Collection<String> _primaryLocationOids;

    /**
     * Parcelable requires this static CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<MapMarkerDataSource> CREATOR = new Parcelable.Creator<MapMarkerDataSource>() {
        @Override
        public MapMarkerDataSource createFromParcel(Parcel source) {
            return new MapMarkerDataSource(source);
        }

        @Override
        public MapMarkerDataSource[] newArray(int size) {
            return new MapMarkerDataSource[size];
        }
    };

    /**
     * Reads must follow the write order in writeToParcel: type, mode, map, current filter,
     * persisted locations. The delegate, task and primary oids are not restored.
     */
    @SuppressWarnings("unchecked")
    public MapMarkerDataSource(Parcel in) {
        _type = Map.MapType.valueOf(in.readString());
        _mode = MapFilterMode.valueOf(in.readString());
        _map = (Map) in.readParcelable(Map.class.getClassLoader());
        _locationsForCurrentFilter = in.readArrayList(MapMarkerDataSource.class.getClassLoader());
        _persistedLocations = in.readArrayList(MapMarkerDataSource.class.getClassLoader());
    }

    /**
     * A map is required because the map type and oid drive every query.
     */
    public MapMarkerDataSource(Map map) throws InvalidParameterException {
        super();
        if (map == null) {
            throw new InvalidParameterException("declared map is required");
        }
        _map = map;
        _type = map.getType();

        _locationsForCurrentFilter = new ArrayList<VMapLocation>();
        _persistedLocations = new ArrayList<VMapLocation>();
    }

    /**
     * Explicit setter for our delegate.
     * We retain a weak reference so that after the map has been closed
     * there is no chance for a memory leak.
     *
     * @param delegate Listener to this overlay's events
     */
    void setDelegate(MapMarkerDataSourceDelegate delegate) {
        _delegate = new WeakReference<MapMarkerDataSourceDelegate>(delegate);
    }

    MapMarkerDataSourceDelegate getDelegate() {
        return _delegate != null ? _delegate.get() : null;
    }

    public void setPrimaryLocations(List<String> locations) {
        _primaryLocationOids = locations;
    }

    public boolean isPrimaryLocation(BaseLocation location) {
        boolean toReturn = false;
        if (_primaryLocationOids != null) {
            for (String oid : _primaryLocationOids) {
                if (oid.equals(location.getLocationOid())) {
                    toReturn = true;
                    break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Change the bookmark mode type and clear the cached list (don't attempt a load)
     */
    public MapMarkerDataSource applyFilter(final MapFilterMode mode) {
        // Clearing only on an actual change keeps the cached locations when the same mode is
        // applied again.
        if (_mode != mode) {
            _mode = mode;
            clearFilterCache();
        }
        return this;
    }

    /**
     * Convenience method for search.
     *
     * @param search Text to search
     */
    public void search(String search) {
        String params[] = { search };
        search(params);
    }

    public void search(Object[] searches) {
        // A search always widens to ALL first, which empties the cache if another mode was active.
        applyFilter(MapFilterMode.ALL);
        load(listToArray(searches));
    }

    private String[] listToArray(Object[] searches) {
        int size = searches.length;
        String toReturn[] = new String[size];
        for (int i = 0; i < searches.length; i++) {
            // Every element must be a String or null, or this cast throws.
            toReturn[i] = (String) searches[i];
        }
        return  toReturn;
    }

    /**
     * Convenience method for search fragments.
     *
     * @param searchQuery Search queries to test
     * @return {@code true} if there is at least one search query
     */
    boolean isSearching(String searchQuery[]) {
        // A null or empty array both mean "not searching".
        return (searchQuery != null) && (searchQuery.length > 0);
    }

    /**
     * Empty the cache so it's forced to be filled again, useful if the list is modified.
     */
    void clearFilterCache() {
        _locationsForCurrentFilter.clear();
    }

    /**
     * Uses multiple perdicates to search via location and map items that are both on the
     * filter list and have their anchor location as part of the declared list.
     *
     * @param searchText Search queries
     * @param inList List to search within
     * @return Collection that matches all queries, may return {@code null}
     */
    protected Collection<VMapLocation> filterOnSearchParams(String searchText[], Collection<VMapLocation> inList) {
        if (isSearching(searchText)) {
            MapLocationMultiPredicate predicate = new MapLocationMultiPredicate(searchText);
            inList = CollectionUtility.filter(inList, predicate);
        }
        return inList;
    }

    /**
     * Shortcut method for load(String[]) without search parameters
     */
    void load() {
        load(null);
    }

    /**
     * Refresh the existing lists, required for image maps if modified.
     */
    public void reload() {
        clearFilterCache();
        // Reloading repeats the previous task's query, so an active search survives the reload.
        load(_task != null ? _task.getLastQuery() : null);
    }

    /**
     * Render new markers onto the map
     *
     * @param searchParams Search queries to filter the markers with, or {@code null}
     */
    void load(String searchParams[]) {
        // A cancelled task gets onCancelled instead of onPostExecute. It therefore never
        // overwrites _locationsForCurrentFilter, and its isCancelled checks stop parsing early.
        if (_task != null && _task.getStatus() == AsyncTask.Status.RUNNING) {
            _task.cancel(true);
        }
        _task = new AsyncMapMarkerTask<Object>(_locationsForCurrentFilter);
        _task.execute(searchParams);
    }

    /**
     * Container for the call to load the map markers onto the map.
     */
    class AsyncMapMarkerTask<T> extends AsyncTask<String, BaseLocation, HashMap<T, BaseLocation>> implements CCMapConstants {

        private String lastQuery[];

        final Collection<VMapLocation> _savedFilter;
        final HashMap<T, BaseLocation> _displayableLocations;

        public AsyncMapMarkerTask(final Collection<VMapLocation> savedFilter) {
            // work on a copy of the saved filter
            _savedFilter = new HashSet<VMapLocation>(savedFilter);
            _displayableLocations = new HashMap<T, BaseLocation>();
        }

        @Override
        protected HashMap<T, BaseLocation> doInBackground(String... searchParams) {
            // This delegate call runs on the background thread, not the UI thread.
            if (getDelegate() != null) {
                // remove the current callout location
                getDelegate().setCurrentCalloutLocation(null);
            }
            return loadLocationsForFilterAndSearch( _mode, searchParams);
        }

        @Override
        protected void onProgressUpdate(BaseLocation...values) {
            if (getDelegate() != null) {
                getDelegate().onReceiveResults(values);
            }
        }

        @Override
        protected void onPostExecute(HashMap<T, BaseLocation> result) {
            if (getDelegate() != null) {
                // lastQuery is non-null whenever a query array was passed, even an empty one.
                getDelegate().onNoMoreResults(lastQuery != null);
            }

            // save all the locations we managed to process into the main list
            _locationsForCurrentFilter.clear();
            _locationsForCurrentFilter.addAll(_savedFilter);
        }

        HashMap<T, BaseLocation> loadLocationsForFilterAndSearch(final MapFilterMode filter, final String[] searchQuery) {
            lastQuery = searchQuery;

            Collection<VMapLocation> locations = loadLocationsForFilter(filter);

            // loadLocationsForFilter returns _savedFilter itself. The addAll below therefore also
            // puts persisted locations into the cached list that onPostExecute saves.
            if (isSearching(searchQuery)) {
                locations = filterOnSearchParams(searchQuery, locations);
                if ( (locations == null) || (locations.isEmpty()) && (getDelegate() != null)) {
                    getDelegate().onNoResults();
                }
            } else {
                // add a list of non-removable locations (if there are any)
                locations.addAll(loadPersistedLocations());
            }

            aggregateLocations(locations);

            // Size counts marker keys after merging, so several locations sharing one point still
            // open the callout.
            if (_displayableLocations.size() == 1) {
                // there's only one location on the map.  Show the callout
                T key = _displayableLocations.keySet().iterator().next();
                if (getDelegate() != null) {
                    getDelegate().setCurrentCalloutLocation(_displayableLocations.get(key));
                }
            }

            // On image maps, primary locations are added after aggregation and merge into existing
            // markers that share their point.
            if (_type == Map.MapType.IMAGE) {
                Collection<? extends VMapLocation> primaryLocations = loadLocations(_primaryLocationOids);
                if (primaryLocations != null) {
                    for (VMapLocation location : primaryLocations) {
                        addDisplayableLocation(location);
                    }
                }
            }
            return _displayableLocations;
        }

        private Collection<VMapLocation> loadLocationsForFilter(MapFilterMode filter) {
            // The database is queried only when the cache is empty, as after a mode change or
            // clearFilterCache().
            if (_savedFilter.isEmpty()) {
                String queryString = null;
                // Image maps read the coordinates column and other maps read latitude and
                // longitude. Rows without a position are excluded.
                switch (_mode) {
                case BOOKMARKS:
                    if (_type == Map.MapType.IMAGE) {
                        queryString = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, coordinates FROM " +
                                "v_map_locations WHERE map_oid = %s " +

                                " AND coordinates IS NOT NULL" +
                                " AND entity_record_oid IN (SELECT entity_record_oid FROM bookmarks)";
                    } else {
                        queryString = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM " +
                                "v_map_locations WHERE map_oid = %s " +
                                " AND latitude IS NOT NULL AND longitude IS NOT NULL" +
                                " AND entity_record_oid IN (SELECT entity_record_oid FROM bookmarks)";
                    }
                    break;
                case REMINDERS:
                    if (_type == Map.MapType.IMAGE) {
                        queryString = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, coordinates FROM " +
                                "v_map_locations WHERE map_oid = %s " +

                                " AND coordinates IS NOT NULL" +
                                " AND entity_record_oid IN (SELECT entity_record_oid FROM reminders)";
                    } else {
                        queryString = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM " +
                                "v_map_locations WHERE map_oid = %s " +

                                " AND latitude IS NOT NULL AND longitude IS NOT NULL" +
                                " AND entity_record_oid IN (SELECT entity_record_oid FROM reminders)";
                    }
                    break;
                case ALL:
                    if (_type == Map.MapType.IMAGE) {
                        queryString = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, coordinates FROM " +
                                "v_map_locations WHERE map_oid = %s " +

                                " AND coordinates IS NOT NULL";
                    } else {
                        queryString = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM " +
                                "v_map_locations WHERE map_oid = %s " +

                                " AND latitude IS NOT NULL AND longitude IS NOT NULL";
                    }
                    break;
                }

                Collection<ContentValues> orig = null;
                if (queryString != null) {
                    // The oid is escaped and quoted before formatting. For example, oid 42 gives
                    // "map_oid = '42'".
                    String q = String.format(queryString, DatabaseUtils.sqlEscapeString(String.valueOf(_map.getOid())));
                    orig = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(q);
                }
                // parseContentValues only nulls its own local on cancel or null results.
                // _savedFilter keeps whatever rows were already added.
                parseContentValues(orig, _savedFilter);
            }
            return _savedFilter;
        }

        private Collection<? extends VMapLocation> loadPersistedLocations() {
            String query;
            if (_type == Map.MapType.IMAGE) {
                query = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                        "location_oid, location_name, start_datetime, end_datetime, coordinates FROM " +
                        "v_map_locations WHERE map_oid = %s AND is_persisted = '1'";
            } else {
                query = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                        "location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM " +
                        "v_map_locations WHERE map_oid = %s AND is_persisted = '1'";
            }
            String q = String.format(query, DatabaseUtils.sqlEscapeString(String.valueOf(_map.getOid())));
            List<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(q);
            List<VMapLocation> persisted = new ArrayList<VMapLocation>();
            parseContentValues(results, persisted);
            return persisted;
        }

        /**
         * Parses the query results into map locations and adds them to {@code out}.
         *
         * @return {@code out}, or {@code null} if there were no results or the task was cancelled
         */
        private Collection<VMapLocation> parseContentValues(Collection<ContentValues> in, Collection<VMapLocation> out) {
            // Cancellation is checked once per row, so a cancelled task stops partway through
            // large results.
            if (in != null) {
                for (ContentValues value : in) {
                    if (isCancelled()) {
                        CCLogger.warn(TAG, "parseFilterValuseIntoDisplayableList", "task was canceled");
                        out = null;
                        break;
                    } else {
                        VMapLocation mapLocation = new VMapLocation(value);
                        out.add(mapLocation);
                    }
                }
            } else {
                out = null;
            }

            return out;
        }

        private Collection<? extends VMapLocation> loadLocations(Collection<String> oids) {
            Collection<VMapLocation> ll = new ArrayList<VMapLocation>();
            // With no oids, the query is skipped and an empty list is returned, so "IN ()" is
            // never built.
            if (oids != null && !oids.isEmpty()) {
                String query = null;
                switch (_type) {
                    case IMAGE:
                        query = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, coordinates FROM " +
                                "v_map_locations WHERE location_oid in (%s) " +

                                " AND coordinates IS NOT NULL";
                        break;
                    default:
                        query = "SELECT entity_table_name, entity_record_oid, entity_name, " +
                                "location_oid, location_name, start_datetime, end_datetime, latitude, longitude FROM " +
                                "v_map_locations WHERE location_oid in (%s) " +

                                " AND latitude IS NOT NULL AND longitude IS NOT NULL";
                        break;
                }
                StringBuilder sb = new StringBuilder();
                // This builds a quoted, comma-separated list. For example, oids a and b give
                // 'a','b'.
                for (String id : oids) {
                    if (sb.length() != 0) {
                        sb.append(",");
                    }
                    sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(id)));
                }

                String q = String.format(query, sb.toString());
                Collection<ContentValues> results = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(q);

                parseContentValues(results, ll);
            }
            return ll;
        }

        /**
         * Filter down to list of unique items by checking that all items not already present
         *
         * @return the displayable locations, or {@code null} if the task was cancelled
         */
        private HashMap<T, BaseLocation> aggregateLocations(final Collection<VMapLocation> inList) {
            // The map is cleared before rebuilding. On cancel it returns null and leaves the map
            // partly filled.
            _displayableLocations.clear();
            for (final VMapLocation mapLocation : inList) {
                if (isCancelled()) {
                    CCLogger.warn(TAG, "parseFilterValuseIntoDisplayableList",
                            "task was canceled");
                    return null;
                }
                addDisplayableLocation(mapLocation);
            }
            return _displayableLocations;
        }

        private boolean addDisplayableLocation(VMapLocation mapLocation) {
            boolean added = false;
            if (!isCancelled() && mapLocation != null) {
                // The key is a LatLng for GEO maps and the location's point otherwise. Locations
                // with equal keys become one marker, and the extra ones are merged into it.
                @SuppressWarnings("unchecked")
                T key = (T) (_type.equals(Map.MapType.GEO)
                        ? new LatLng(mapLocation.getLatitude(), mapLocation.getLongitude())
                        : mapLocation.getPoint());
                if (_displayableLocations.containsKey(key)) {
                    _displayableLocations.get(key).addMergedLocation(mapLocation);
                } else {
                    BaseLocation wrapper = LocationWrapperFactory.initWithLocation(mapLocation, _map.getType());
                    _displayableLocations.put(key, wrapper);
                    added = true;
                    // Only new markers are published to the UI thread as they are found. Merged
                    // locations are not sent again.
                    publishProgress(wrapper);
                }
            }
            return added;
        }

        public String[] getLastQuery() {
            return lastQuery;
        }
    }

    /**
     * Handles the callback to the map overlay, so that the UI can be updated when an item is loaded.
     */
    public static interface MapMarkerDataSourceDelegate {

        /**
         * Receive a list of markers that the map will be rendered.
         *
         * @param markers Incoming markers to add
         */
        public void onReceiveResults(BaseLocation...markers);

        /**
         * Notify's the listener that there are no more markers to add to the map.
         */
        public void onNoMoreResults(boolean isFromSearchQuery);

        /**
         * Callback for when no results are found from a search
         */
        public void onNoResults();

        /**
         * doInBackground passes null here to clear any shown callout.
         */
        public void setCurrentCalloutLocation(BaseLocation callout);
    }

    @Override
    public int describeContents() {
        // The parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_type.toString());
        dest.writeString(_mode.toString());
        dest.writeParcelable(_map, 0);
        // writeArray and readArrayList share the same length-and-values layout, so these arrays
        // read back as ArrayLists.
        dest.writeArray(_locationsForCurrentFilter.toArray());
        dest.writeArray(_persistedLocations.toArray());
    }
}
