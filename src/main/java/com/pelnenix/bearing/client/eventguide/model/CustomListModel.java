package com.pelnenix.bearing.client.eventguide.model;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The items of one custom list of the event (custom_list_items with the "listName" argument as
 * list_name), in sort_index order, without the items meant for another platform. Each row is
 * given as a JSON object: list_item_name, url (where a tap leads) and imageSrc (the item's main
 * image, if any).
 */
public class CustomListModel extends CursorModel<JSONObject> {

    private static final String TAG = CustomListModel.class.getSimpleName();

    /** The platform value of items shown here; items without a platform are shown everywhere. */
    private static final String PLATFORM = "android";

    private static final String QUERY = "SELECT c.pk AS _id, c.oid AS oid, c.list_item_name AS list_item_name, c.url AS url, "
            + "COALESCE(a.thumbnail_url, a.asset_url) AS imageSrc "
            + "FROM custom_list_items c "
            + "LEFT OUTER JOIN assets a ON a.entity_table_name = 'custom_list_items' AND a.entity_record_oid = c.oid "
            + "AND a.asset_type = 'IMAGE_MAIN' "
            + "WHERE c.list_name = ? AND (c.platform IS NULL OR c.platform = '' OR lower(c.platform) = ?) "
            + "ORDER BY c.sort_index, c.list_item_name COLLATE NOCASE";

    private final String listName;
    private final Event event;
    private Cursor cursor;

    public CustomListModel(Bundle parameters) {
        listName = parameters == null ? null : parameters.getString("listName");
        Event activeEvent = parameters == null ? null : (Event) parameters.getParcelable("com.pelnenix.activeEvent");
        event = activeEvent != null ? activeEvent : Event.getSelectedEvent();
    }

    /** custom-lists/&lt;listName&gt; of the event the list belongs to. */
    @Override
    public Uri getContentUri() {
        Uri.Builder builder = EventContentProvider.buildListUri(event, "custom-lists");
        if (event != null && listName != null) {
            builder.appendPath(listName);
        }
        return builder.build();
    }

    @Override
    public void loadWithMore(boolean more) {
        // Runs on the loader's thread: only the state is set here, the adapter hears of the
        // result when the loader delivers the model.
        setState(Model.ModelState.loading);
        if (listName == null) {
            CCLogger.warn(TAG, "loadWithMore", "no list name");
            setState(Model.ModelState.error);
            return;
        }
        Cursor loaded = new DatabaseQueryHelper().cursorForRawQuery(QUERY, new String[] {listName, PLATFORM});
        if (loaded == null) {
            CCLogger.warn(TAG, "loadWithMore", "custom list " + listName + " could not be read");
            setState(Model.ModelState.error);
            return;
        }
        cursor = loaded;
        getPositionTracker().clear();
        initPositionTracker(cursor);
        setState(Model.ModelState.loaded);
    }

    @Override
    protected void initPositionTracker(Cursor cursor) {
        synchronized (getPositionTracker().getMutex()) {
            int count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                getPositionTracker().addData(i);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        if (isClosed() || tracker == null || position < 0 || position >= tracker.size()) {
            return null;
        }
        synchronized (tracker.getMutex()) {
            if (!cursor.moveToPosition(tracker.get(position))) {
                return null;
            }
            JSONObject json = new JSONObject();
            try {
                for (String column : cursor.getColumnNames()) {
                    int index = cursor.getColumnIndex(column);
                    if (!cursor.isNull(index)) {
                        json.put(column, cursor.getString(index));
                    }
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "getItem", "row " + position + " of " + listName, e);
            }
            return json;
        }
    }

    @Override
    public boolean hasCursor() {
        return cursor != null && !cursor.isClosed();
    }

    @Override
    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (tracker != null) {
            tracker.clear();
        }
        setState(Model.ModelState.needsReload);
    }

    @Override
    public boolean isClosed() {
        return cursor == null || cursor.isClosed();
    }

    @Override
    public Cursor getMergeCursor() {
        return cursor;
    }
}
