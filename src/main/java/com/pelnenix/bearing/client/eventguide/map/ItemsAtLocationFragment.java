/*
 * Reads the location oids once in onCreate and drives the rest of the screen from that array.
 * setupDataSource runs when the view is made: it builds a query with one placeholder per oid,
 * turns each row into a VMapLocation kept in items, then maps them to title and subtitle rows for
 * a SimpleAdapter. The adapter rows follow the order of items, so a tapped position indexes items
 * directly. The screen title is the name of the first oid's location, set in onStart.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.bearing.client.model.Location;
import com.pelnenix.bearing.client.navigator.NavigatorUrl;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * nx://itemsAtLocation: the items (sessions) held at the location(s) in the "locationOids"
 * argument (one oid, or several as a string array, as MapDispatchHelper reads it), read from the
 * v_map_locations view the maps use. A tap opens the item's detail screen.
 */
public class ItemsAtLocationFragment extends ListViewFragment {
    private static final String TAG = ItemsAtLocationFragment.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_MAPS;

    private final List<VMapLocation> items = new ArrayList<VMapLocation>();
    private String[] locationOids;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getParameters();
        // Bundle.getStringArray returns null when the key holds a single String, so that case is
        // wrapped as a one-element array; for example "L1" becomes {"L1"}.
        locationOids = args.getStringArray("locationOids");
        if (locationOids == null && args.getString("locationOids") != null) {
            locationOids = new String[]{args.getString("locationOids")};
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupDataSource(getParameters());
    }

    @Override
    public void onStart() {
        super.onStart();
        // With several oids only the first one names the screen; an unknown oid or no oids leaves
        // the title null.
        Location location = locationOids == null ? null : Location.findFirstByOid(Location.class, locationOids[0]);
        setTitle(location != null ? location.getName() : null);
    }

    @Override
    protected void setupDataSource(Bundle parameters) {
        // Cleared first so that a repeated call does not append the same items twice.
        items.clear();
        if (locationOids != null) {
            // One slot per oid plus one for the excluded table; for example, two oids give args
            // {a, b, "locations"} and the selection "location_oid IN (?,?) AND entity_table_name
            // <> ?".
            String[] args = new String[locationOids.length + 1];
            StringBuilder selection = new StringBuilder("location_oid IN (");
            for (int i = 0; i < locationOids.length; i++) {
                selection.append(i == 0 ? "?" : ",?");
                args[i] = locationOids[i];
            }
            // The view also lists each location as an item of its own; that row is left out.
            selection.append(") AND entity_table_name <> ?");
            args[locationOids.length] = "locations";

            Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForQuery("v_map_locations",
                    new String[]{"entity_table_name", "entity_record_oid", "entity_name", "location_oid", "location_name",
                            "start_datetime", "end_datetime"},
                    selection.toString(), args, null, "start_datetime, entity_name", null, DBContext.DBContextType.EVENT);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        // Each row is copied into ContentValues before the VMapLocation is built,
                        // because the cursor is closed once the loop ends.
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, values);
                        items.add(new VMapLocation(values));
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (DEBUG) {
            CCLogger.log(TAG, "setupDataSource", String.format("%d items at %s", items.size(), parameters));
        }

        // Rows are built in the same order as items, which onListItemClick depends on.
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        for (VMapLocation item : items) {
            HashMap<String, String> row = new HashMap<String, String>();
            row.put("title", item.getEntityName());
            row.put("subtitle", item.getLocationName());
            rows.add(row);
        }
        setListAdapter(new SimpleAdapter(getActivity(), rows, R.layout.list_item_title,
                new String[]{"title", "subtitle"}, new int[]{R.id.list_item_title, R.id.list_item_subtitle}));
        // Also reached when no oids were passed, because items then stays empty.
        if (items.isEmpty()) {
            showNoDataMessageView(getString(R.string.items_at_location_none));
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        VMapLocation item = items.get(position);
        // Items without a record oid have no detail screen, so tapping them does nothing.
        if (!TextUtils.isEmpty(item.getEntityRecordOid())) {
            navigateToUrl(NavigatorUrl.detailUrlWithTableNameAndOid(item.getEntityTableName(), item.getEntityRecordOid()), getActivity());
        }
    }
}
