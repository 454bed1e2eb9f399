package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The event extras as expandable sections: each String entry of the data (a section title, or the
 * home marker) opens a group, and the rows that follow it, up to the next String, are its children.
 */
public class EventExtrasExpandableModel extends EventExtrasModel {

    public EventExtrasExpandableModel(Context context, boolean isTablet, JSONArray savedData) {
        super(context, isTablet, savedData);
    }

    public List<String> getSectionHeaders() {
        List<String> headers = new ArrayList<String>();
        JSONArray data = getData();
        for (int i = 0; data != null && i < data.length(); i++) {
            Object entry = data.opt(i);
            if (entry instanceof String) {
                headers.add((String) entry);
            }
        }
        return headers;
    }

    /** The rows of the section-th group; empty when there is no such group. */
    public List<JSONObject> getItemsForSection(int section) {
        List<JSONObject> items = new ArrayList<JSONObject>();
        JSONArray data = getData();
        int current = -1;
        for (int i = 0; data != null && i < data.length(); i++) {
            Object entry = data.opt(i);
            if (entry instanceof String) {
                current++;
                if (current > section) {
                    break;
                }
            } else if (current == section && entry instanceof JSONObject) {
                items.add((JSONObject) entry);
            }
        }
        return items;
    }
}
