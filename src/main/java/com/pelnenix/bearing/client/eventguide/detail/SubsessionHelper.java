/*
 * Finds a session's group by querying activities on parent_activity_oid, then bookmarks, schedules
 * or unschedules each member. A group is built from an item by resolving its parent, adding that
 * parent's children and adding the item itself if it is missing. Scheduling skips members already
 * scheduled, and bookmarking toggles only members whose state differs. The dialog only picks which
 * of two caller-supplied runnables runs.
 */
package com.pelnenix.bearing.client.eventguide.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.Activity;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.SyncObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sessions can be split in subsessions (activities whose parent_activity_oid names the parent).
 * Bookmarking or scheduling a parent carries its subsessions along; on a subsession the user is
 * asked whether the action is meant for the whole group (parent and all its subsessions) or for
 * this subsession only.
 */
public class SubsessionHelper {

    /** Dialog kinds of showSubsessionDialog. */
    public static final int BOOKMARK = 0;
    public static final int SCHEDULE = 1;
    public static final int UNBOOKMARK = 2;
    public static final int UNSCHEDULE = 3;

    /**
     * Table name under which bookmarks and schedule removals identify activities by oid.
     */
    private static final String TABLE = "activities";

    public static boolean isSubsession(SyncObject item) {
        // Only an Activity can be a subsession; any other SyncObject, or an empty parent oid,
        // gives false.
        return item instanceof Activity && !TextUtils.isEmpty(((Activity) item).getParentActivityOid());
    }

    public static boolean hasSubsessions(SyncObject item) {
        // True when at least one activity names this oid as its parent; an item without an oid has
        // none.
        return item instanceof Activity && item.getOid() != null
                && SyncObject.findFirstByCriteria(Activity.class, "parent_activity_oid = ?", new String[]{item.getOid()}) != null;
    }

    /**
     * Asks whether the action (BOOKMARK, SCHEDULE, UNBOOKMARK or UNSCHEDULE) is for the whole group
     * or for this subsession only, and runs the matching runnable.
     */
    public static void showSubsessionDialog(int type, Context context, final Runnable groupAction, final Runnable singleAction) {
        // With no context no dialog is shown and neither runnable runs.
        if (context == null) {
            return;
        }
        int message;
        switch (type) {
            case BOOKMARK: message = R.string.cc_subsession_bookmark_message; break;
            case SCHEDULE: message = R.string.cc_subsession_schedule_message; break;
            case UNBOOKMARK: message = R.string.cc_subsession_unbookmark_message; break;
            // Any type other than the first three, not only UNSCHEDULE, gets the unschedule
            // message.
            default: message = R.string.cc_subsession_unschedule_message; break;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.subsession)
                .setMessage(message)
                .setPositiveButton(R.string.cc_subsession_whole_group, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        groupAction.run();
                    }
                })
                .setNegativeButton(R.string.cc_subsession_this_only, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        singleAction.run();
                    }
                })
                .show();
    }

    public static void scheduleGroup(Activity item) {
        for (Activity activity : group(item)) {
            // Members already on the schedule are skipped.
            if (MyScheduleHandler.findScheduleItemByActivityOid(activity.getOid()) == null) {
                MyScheduleHandler.addToSchedule(activity);
            }
        }
    }

    public static void unScheduleGroup(Activity item) {
        for (Activity activity : group(item)) {
            // Removal is attempted for every member, scheduled or not.
            MyScheduleHandler.removeFromSchedule(TABLE, activity.getOid());
        }
    }

    public static void scheduleChildren(Activity parent) {
        // Unlike scheduleGroup, the parent itself is not added, only its direct children.
        for (Activity child : children(parent.getOid())) {
            if (MyScheduleHandler.findScheduleItemByActivityOid(child.getOid()) == null) {
                MyScheduleHandler.addToSchedule(child);
            }
        }
    }

    public static void unScheduleChildren(Activity parent) {
        for (Activity child : children(parent.getOid())) {
            MyScheduleHandler.removeFromSchedule(TABLE, child.getOid());
        }
    }

    public static void bookmarkGroup(SyncObject item) {
        setGroupBookmarked(item, true);
    }

    public static void unBookmarkGroup(SyncObject item) {
        setGroupBookmarked(item, false);
    }

    private static void setGroupBookmarked(SyncObject item, boolean bookmarked) {
        // Items that are not activities are left unchanged.
        if (!(item instanceof Activity)) {
            return;
        }
        for (Activity activity : group((Activity) item)) {
            // Only members whose state differs are toggled, so every member ends in the requested
            // state. For example, with three members and one already bookmarked, bookmarkGroup
            // toggles the other two.
            if (Bookmark.isBookmark(TABLE, activity.getOid()) != bookmarked) {
                Bookmark.toggleBookmark(TABLE, activity.getOid());
            }
        }
    }

    /** The parent of the item (or the item itself when it is a parent) with all its subsessions. */
    private static List<Activity> group(Activity item) {
        List<Activity> group = new ArrayList<Activity>();
        Activity parent = item;
        if (isSubsession(item)) {
            // If the parent cannot be found, the subsession stands in as the parent and its group
            // is itself plus its own children.
            Activity found = SyncObject.findFirstByOid(Activity.class, item.getParentActivityOid());
            if (found != null) {
                parent = found;
            }
        }
        // For a parent P with subsessions A and B, group(A) gives [P, A, B].
        group.add(parent);
        group.addAll(children(parent.getOid()));
        // Keeps the item in its own group even when the children query does not return it.
        if (!containsOid(group, item.getOid())) {
            group.add(item);
        }
        return group;
    }

    private static List<Activity> children(String parentOid) {
        // A null query result counts as no children.
        List<Activity> children = SyncObject.findByCriteria(Activity.class, "parent_activity_oid = ?", new String[]{parentOid});
        return children != null ? children : new ArrayList<Activity>();
    }

    private static boolean containsOid(List<Activity> list, String oid) {
        for (Activity activity : list) {
            // A null oid matches nothing, so an item without an oid is always appended.
            if (oid != null && oid.equals(activity.getOid())) {
                return true;
            }
        }
        return false;
    }
}
