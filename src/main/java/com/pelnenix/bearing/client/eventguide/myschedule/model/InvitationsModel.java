/*
 * Lists the current user's pending schedule-item invitations by running one raw SQL join and
 * exposing its cursor row by row. loadWithMore replaces the cursor and marks the model loaded,
 * while closeCursor releases it and marks it as needing a reload. getCount and getItem return
 * nothing while no open cursor is held. getBadgeCount runs the same query on a short-lived cursor
 * of its own, so the badge and the list count the same rows.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/** A list model for pending invitations, these are associated to ScheduleItems.
 *
 */
public class InvitationsModel extends CursorModel<Invitation> {

    /**
     * The single result cursor this model reads from; null before the first load and after
     * closeCursor.
     */
    private Cursor cursor;

    @Override
    protected void initPositionTracker(Cursor cursor) { }

    @Override
    public boolean hasCursor() {
        return cursor != null && !isClosed();
    }

    @Override
    public void closeCursor() {
        cursor.close();
        cursor = null;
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

    @Override
    public Uri getContentUri() {
        return EventContentProvider.buildEntityUri(Event.getSelectedEvent(), "invitations").build();
    }

    @Override
    public int getCount() {
        // Reports 0 instead of touching a missing or closed cursor.
        return isClosed() ? 0 : cursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        Invitation invitation=null;
        // Yields null when there is no cursor or moveToPosition fails, such as for a position past
        // the end. Each row is copied into fresh ContentValues, so the Invitation does not depend
        // on where the cursor moves later.
        if (cursor != null && cursor.moveToPosition(position)) {
            ContentValues cv = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, cv);
            invitation = new Invitation(cv);
        }
        return invitation;
    }

    @Override
    public void loadWithMore(boolean more) {
        // The flag is ignored, and every call runs the full query again.
        buildData();
        setState(Model.ModelState.loaded);
    }

    private void buildData() {
        cursor = new DatabaseQueryHelper().cursorForRawQuery(getQuery());
    }

    private static String getQuery() {
        // Joins each invitee row to its schedule item and that item's organizer attendee. It keeps
        // rows for this user in the pending state that have an organizer, newest invitation
        // (created_at) first.
        return String.format("select b.oid as oid, b.start_datetime as start_datetime, b.end_datetime as end_datetime, " +
                         "b.name as name, " +
                         "c.first_name as first_name, c.last_name as last_name, c.display_name as display_name, " +
                         "a.created_at as sort_date " +
                         "from schedule_item_invitees as a " +
                         "join schedule_items as b on a.schedule_item_oid = b.oid " +
                         "join attendees as c on b.organizer = c.ident " +
                         "where a.ident = '%s' and a.state = '%s' and b.organizer is not NULL " +
                         "order by sort_date desc",
                User.getInstance().getIdent(), ScheduleItemInvitee.State.PENDING.value());
    }

    /**
     * Computes the number of pending schedule item invitations
     */
    public static int getBadgeCount() {
        int count = 0;
        Cursor cursor = new DatabaseQueryHelper().cursorForRawQuery(getQuery());
        // A null cursor leaves the count at 0, and the finally block closes the cursor even if
        // getCount throws.
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }
        return count;
    }
}
