package com.pelnenix.bearing.client.eventguide.bookmark;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;

import org.json.JSONObject;

/**
 * The bookmark button of list rows: shows whether the row's record (its "oid" in the list's table)
 * is bookmarked and toggles the bookmark on a tap. Also logs new bookmarks to analytics.
 */
public class BookmarkHelper {

    private final String tableName;
    private final int buttonResource;
    private final TrackedParameterContext context;

    public BookmarkHelper(String tableName, int buttonResource, TrackedParameterContext context) {
        this.tableName = tableName;
        this.buttonResource = buttonResource;
        this.context = context;
    }

    /** Logs a bookmark that was just set (toggled on); removing one is not logged. */
    public static void logMetric(boolean toggled, TrackedParameterContext context, String tableName, String oid) {
        if (toggled) {
            AnalyticsEngine.logBookmarkMetrics(TrackedActionType.EVENT_BOOKMARK_CREATED, context, tableName, oid);
        }
    }

    /** The id of the bookmark button in the row layout. */
    public int getButtonResource() {
        return buttonResource;
    }

    /** Makes the row's button toggle the bookmark of the record that loadBookmark last put on it. */
    public void initButton(ImageButton button) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object oid = v.getTag();
                if (oid instanceof String) {
                    boolean toggled = Bookmark.toggleBookmark(tableName, (String) oid);
                    v.setSelected(toggled);
                    logMetric(toggled, context, tableName, (String) oid);
                }
            }
        });
    }

    /**
     * Binds the button to the row's record and shows its bookmark state. False (the button is then
     * hidden) when the row names no record.
     */
    public boolean loadBookmark(ImageButton button, JSONObject item, int position, JSONListAdapter adapter) {
        String oid = item != null ? item.optString("oid", null) : null;
        if (button == null || TextUtils.isEmpty(oid)) {
            return false;
        }
        button.setTag(oid);
        button.setSelected(Bookmark.isBookmark(tableName, oid));
        return true;
    }
}
