package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.bearing.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A CursorAdapter that puts a header row before each run of rows with the same value in the group
 * column (the cursor is expected to be ordered by it). Header rows show formatGroup(value) in the
 * header layout (its list_header_title view, or the layout itself when it is a TextView); data
 * rows come from newView/bindView.
 */
public abstract class SectionCursorAdapter extends CursorAdapter {

    private static final int TYPE_ROW = 0;
    private static final int TYPE_HEADER = 1;

    private final int headerLayout;
    private final int groupColumn;
    private final LayoutInflater inflater;
    /** For each list row: -1 - section index for a header, else the cursor position. */
    private final List<Integer> rows = new ArrayList<Integer>();
    private final List<String> sections = new ArrayList<String>();

    public SectionCursorAdapter(Context context, Cursor cursor, int headerLayout, int groupColumn) {
        super(context, cursor, 0);
        this.headerLayout = headerLayout;
        this.groupColumn = groupColumn;
        this.inflater = LayoutInflater.from(context);
        buildSections(cursor);
    }

    /** The header text of a group value. */
    public String formatGroup(String group) {
        return group;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        buildSections(newCursor);
        return super.swapCursor(newCursor);
    }

    private void buildSections(Cursor cursor) {
        rows.clear();
        sections.clear();
        if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
            return;
        }
        String last = null;
        do {
            String group = cursor.getString(groupColumn);
            if (sections.isEmpty() || !TextUtils.equals(group, last)) {
                rows.add(-1 - sections.size());
                sections.add(formatGroup(group));
                last = group;
            }
            rows.add(cursor.getPosition());
        } while (cursor.moveToNext());
    }

    private boolean isHeader(int position) {
        return rows.get(position) < 0;
    }

    @Override
    public int getCount() {
        return getCursor() == null ? 0 : rows.size();
    }

    @Override
    public Object getItem(int position) {
        if (isHeader(position)) {
            return sections.get(-1 - rows.get(position));
        }
        return super.getItem(rows.get(position));
    }

    @Override
    public long getItemId(int position) {
        return isHeader(position) ? -1 - position : super.getItemId(rows.get(position));
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? TYPE_HEADER : TYPE_ROW;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!isHeader(position)) {
            return super.getView(rows.get(position), convertView, parent);
        }
        View view = convertView != null ? convertView : inflater.inflate(headerLayout, parent, false);
        View title = view.findViewById(R.id.list_header_title);
        TextView text = title instanceof TextView ? (TextView) title : view instanceof TextView ? (TextView) view : null;
        if (text != null) {
            text.setText(sections.get(-1 - rows.get(position)));
        }
        return view;
    }
}
