package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.SyncObject;

import org.json.JSONObject;

/**
 * The nx:// URL a tap on a list row leads to.
 */
public class ListUrlBuilder {

    private ListUrlBuilder() {
    }

    /**
     * A row's own url when it has one. Otherwise, when the list has a next level, that level with
     * the row as its parent: the row's oid as parent_oid, its table as parent_table, its title as
     * the title, and the list's other parameters kept. After the last level, the row's detail.
     * Null for a row without url or oid.
     */
    public static String multiLevelListNextUrl(MLLAdapterFetcher fetcher, JSONObject row) {
        String url = row.optString("url", null);
        if (!TextUtils.isEmpty(url)) {
            return url;
        }
        String oid = row.optString("oid", null);
        if (TextUtils.isEmpty(oid)) {
            return null;
        }
        ListTemplate template = fetcher.getListTemplate();
        String tableName = row.optString("table_name", fetcher.getTableName());
        if (template != null) {
            ListTemplate next = SyncObject.findFirstByCriteria(ListTemplate.class, "list_name = ? AND list_level = ?",
                    new String[] {template.getListName(), String.valueOf(template.getListLevel() + 1)});
            if (next != null) {
                Uri.Builder builder = Uri.parse("nx://multilevelList/").buildUpon();
                builder.appendQueryParameter("listName", template.getListName());
                builder.appendQueryParameter("listLevel", String.valueOf(template.getListLevel() + 1));
                Bundle parameters = fetcher.getParameters();
                for (String key : parameters.keySet()) {
                    if (!"listName".equals(key) && !"listLevel".equals(key) && !"title".equals(key)
                            && !"parent_oid".equals(key) && !"parent_table".equals(key)) {
                        builder.appendQueryParameter(key, parameters.getString(key));
                    }
                }
                builder.appendQueryParameter("parent_oid", oid);
                if (!TextUtils.isEmpty(tableName)) {
                    builder.appendQueryParameter("parent_table", tableName);
                }
                String title = row.optString("title", null);
                if (!TextUtils.isEmpty(title)) {
                    builder.appendQueryParameter("title", title);
                }
                return builder.build().toString();
            }
        }
        if (TextUtils.isEmpty(tableName)) {
            return null;
        }
        return String.format("nx://detail?tableName=%s&oid=%s", tableName, oid);
    }

    /** The url of a custom list item; null when it has none. */
    public static String customListNextUrl(JSONObject row) {
        String url = row.optString("url", null);
        return TextUtils.isEmpty(url) ? null : url;
    }
}
