/*
 * Shows the event-extras model as an expandable list. The model's section headers are the groups
 * and each section's items are the children. Child rows are drawn by the wrapped
 * EventExtrasAdapter at a flat position computed from the group and child positions. Group 0 can
 * instead render as a home button with an icon and title taken from the model. The constructor
 * registers the adapter as a model delegate, so finished loads and model changes refresh the list.
 * Expand state is kept in a map keyed by group position.
 */
package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.global.model.list.IModel;
import com.pelnenix.bearing.client.global.model.list.IModelDelegate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventExtrasExpandableAdapter extends BaseExpandableListAdapter implements IModelDelegate {

    private Context context;
    private EventExtrasAdapter wrappedAdapter;
    private EventExtrasExpandableModel model;
    /**
     * Groups never expanded or collapsed are absent from the map and read as not expanded.
     */
    private Map<Integer, Boolean> expandStates;

    public EventExtrasExpandableAdapter(Context context, EventExtrasAdapter wrappedAdapter, EventExtrasExpandableModel model) {
        this.context = context;
        this.wrappedAdapter = wrappedAdapter;
        this.model = model;
        this.expandStates = new HashMap<Integer, Boolean>();
        if (model != null)
            model.addDelegate(this);
    }

    public int getGroupCount() {
        List<String> sectionHeaders = null;

        if (model != null)
            sectionHeaders = model.getSectionHeaders();

        return sectionHeaders != null ? sectionHeaders.size() : 0;
    }

    public int getChildrenCount(int groupPosition) {
        List<JSONObject> itemsForSection = null;

        if (model != null)
            itemsForSection = model.getItemsForSection(groupPosition);

        return itemsForSection != null ? itemsForSection.size() : 0;
    }

    public Object getGroup(int groupPosition) {
        List<String> sectionHeaders = null;

        if (model != null)
            sectionHeaders = model.getSectionHeaders();

        // A position at or beyond the group count returns null instead of indexing the list.
        return (groupPosition < getGroupCount()) ? sectionHeaders.get(groupPosition) : null;
    }

    public Object getChild(int groupPosition, int childPosition) {
        List<JSONObject> itemsForSection = null;

        if (model != null)
            itemsForSection = model.getItemsForSection(groupPosition);

        return (childPosition < getChildrenCount(
                    groupPosition)) ? itemsForSection.get(childPosition) : null;
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Counts one slot for each group up to and including this one, plus all children of the
     * earlier groups. For example, with groups of 2 and 3 children, group 1 child 0 gives 0 + 2 +
     * 2 = 4, and group 0 child 0 gives 1. This value is the position handed to the wrapped
     * adapter.
     */
    public long getChildId(int groupPosition, int childPosition) {
        int totalPreviousChildren = 0;

        for (int i = 1; i <= groupPosition; ++i)
            totalPreviousChildren += getChildrenCount(i - 1);

        return childPosition + (groupPosition + 1) + totalPreviousChildren;
    }

    public boolean hasStableIds() {
        // Ids are derived from positions, so they shift whenever section sizes change.
        return false;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        // A layout is inflated only when there is no recycled view. It is inflated without a
        // parent, and recycled views are reused as they are.
        if (convertView == null)
            convertView = LayoutInflater.from(context)
                          .inflate(R.layout.list_item_expandable_event_extras_header, null, false);

        ImageView headerIcon = (ImageView) convertView.findViewById(R.id.list_header_icon);
        ImageView headerIndicator = (ImageView) convertView.findViewById(R.id.list_header_indicator);
        String headerTitle;

        // show the home button
        if (isHomeButton(groupPosition)) {
            headerIcon.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the indicator's space, so the home title stays
            // aligned with the other headers.
            headerIndicator.setVisibility(View.INVISIBLE);
            // Icon and title come from the home item's res_id and title keys. If either is
            // missing, both fall back to the house icon and the event guide title.
            JSONObject homeItem = model.getHomeButtonItem();

            try {
                headerIcon.setImageResource(homeItem.getInt("res_id"));
                headerTitle = homeItem.getString("title");
            } catch (JSONException e) {
                headerIcon.setImageResource(com.pelnenix.bearing.R.drawable.house_icon);
                headerTitle = context.getResources().getString(com.pelnenix.bearing.R.string.cc_event_guide);
            }
        }
        // show a header
        else {
            headerIcon.setVisibility(View.GONE);
            headerIndicator.setVisibility(View.VISIBLE);

            if (isExpanded)
                headerIndicator.setImageResource(com.pelnenix.bearing.R.drawable.arrow_expanded);
            else
                headerIndicator.setImageResource(com.pelnenix.bearing.R.drawable.arrow_collapsed);

            headerTitle = (String) getGroup(groupPosition);
        }

        TextView headerText = (TextView) convertView.findViewById(R.id.list_header_title);
        headerText.setText(headerTitle);

        return convertView;
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // The flat position from getChildId selects the row in the wrapped adapter; a null wrapped
        // adapter yields a null view.
        return wrappedAdapter == null ? null : wrappedAdapter.getView((int)getChildId(
                    groupPosition, childPosition), convertView, parent);
    }

    private boolean isHomeButton(int groupPosition) {
        // Only group 0 can be the home button, and only when the model asks for it.
        return groupPosition == 0 && model.showHomeButton();
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
        expandStates.put(groupPosition, false);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
        expandStates.put(groupPosition, true);
    }

    public boolean isGroupExpanded(int groupPosition) {
        Boolean isExpanded = expandStates.get(groupPosition);
        return isExpanded != null ? isExpanded : false;
    }

    public IModel getModel() {
        return model;
    }

    /**
     * Load start, failure and cancel leave the list as it is; only finished loads and changes
     * refresh it.
     */
    public void modelDidStartLoad(IModel model) {

    }

    public void modelDidFinishLoad(IModel model) {
        notifyDataSetChanged();
    }

    public void modelDidFailLoadWithError(IModel model, String errorMessage) {

    }

    public void modelDidCancelLoad(IModel model) {

    }

    public void modelDidChange(IModel model) {
        notifyDataSetChanged();
    }
}
