package com.pelnenix.bearing.client.eventguide.list.loader;

import android.database.Cursor;
import android.net.Uri;

import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.view.PositionTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * A list model over a database cursor (loaded by a ModelLoader off the main thread). The tracker
 * maps list rows to cursor rows or to section headers (sectionHeaders); T is the type of the
 * rows' items.
 */
public abstract class CursorModel<T> extends Model<Cursor> implements Cloneable {

    protected PositionTracker tracker;
    protected List<String> sectionHeaders;

    /** Builds the tracker rows for a newly loaded page. */
    protected abstract void initPositionTracker(Cursor cursor);

    public abstract boolean hasCursor();

    public abstract void closeCursor();

    public abstract boolean isClosed();

    public abstract Cursor getMergeCursor();

    /** The content the model shows; its loader reloads when this changes. */
    public abstract Uri getContentUri();

    /** The list's own URI (page requests carry it); by default the content URI. */
    public Uri getDetailListUri() {
        return getContentUri();
    }

    public PositionTracker getPositionTracker() {
        if (tracker == null) {
            tracker = new PositionTracker();
        }
        return tracker;
    }

    public List<String> getSectionHeaders() {
        if (sectionHeaders == null) {
            sectionHeaders = new ArrayList<String>();
        }
        return sectionHeaders;
    }

    public int getSectionHeaderCount() {
        return sectionHeaders == null ? 0 : sectionHeaders.size();
    }

    /** Rows in the cursor (data rows only). */
    public int getRecordCount() {
        Cursor cursor = getMergeCursor();
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    /** List rows: data rows plus headers. */
    @Override
    public int getCount() {
        return tracker == null ? 0 : tracker.size();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    /**
     * A copy to load the content again while this one (and its cursor) is still shown: no rows,
     * no headers, needing a load.
     */
    public Object cleanDuplicate() throws CloneNotSupportedException {
        @SuppressWarnings("unchecked")
        CursorModel<T> copy = (CursorModel<T>) super.clone();
        copy.tracker = null;
        copy.sectionHeaders = null;
        copy.setState(ModelState.needsReload);
        return copy;
    }
}
