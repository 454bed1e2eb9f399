package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.controller.SectionCursorAdapter;
import com.pelnenix.bearing.client.eventguide.list.PagedListAdapter;
import com.pelnenix.bearing.client.eventguide.list.loader.CursorModel;
import com.pelnenix.bearing.client.eventguide.list.loader.FTSCallback;
import com.pelnenix.bearing.client.eventguide.list.loader.PagedListLoader;
import com.pelnenix.bearing.client.eventguide.list.search.FullTextSearchLoaderHandler;
import com.pelnenix.bearing.client.global.controller.list.JSONListWithPendingViewAdapter;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Everything one level of a multi-level list needs: its template (by the "listName" and
 * "listLevel" arguments; without a level, the list's first), the model of its rows
 * (JavaScriptListQueryCursorModel, loaded page by page in the activity's loader manager), the
 * adapter that shows them, and the full-text search that can take the list's place. Parcelable,
 * so a list screen keeps it across re-creation: the arguments, the loader ids and the search are
 * kept, the template is read again.
 */
public class MLLAdapterFetcher implements Parcelable, LoaderManager.LoaderCallbacks<CursorModel<?>>, FTSCallback {

    /** Rows a page when the list URL gives no queryPageSize. */
    static final int DEFAULT_PAGE_SIZE = 50;

    private static final Random LOADER_IDS = new Random();

    /** The string arguments of the list URL (listName, listLevel, title, the query's parameters). */
    private final Bundle parameters;
    /** Even, and the search loader's id is the next one; ids differ per list so levels don't mix. */
    private final int listLoaderId;
    private boolean searching;
    private String searchQuery;

    private ListTemplate listTemplate;
    private JavaScriptListQueryCursorModel model;
    private PagedListAdapter listAdapter;
    private SectionCursorAdapter searchAdapter;
    private FullTextSearchLoaderHandler searchHandler;
    private WeakReference<FragmentActivity> activity = new WeakReference<FragmentActivity>(null);

    public MLLAdapterFetcher(Bundle arguments, Activity activity) {
        parameters = new Bundle();
        for (String key : arguments.keySet()) {
            Object value = arguments.get(key);
            if (value instanceof String) {
                parameters.putString(key, (String) value);
            } else if (value instanceof String[]) {
                // the navigator splits values at commas; the query gets them whole
                parameters.putString(key, TextUtils.join(",", (String[]) value));
            }
        }
        listLoaderId = 2 * (1000 + LOADER_IDS.nextInt(1 << 28));
        listTemplate = findListTemplate(parameters);
        initCallback(activity, false);
        restartLoader(activity);
    }

    private MLLAdapterFetcher(Parcel in) {
        parameters = in.readBundle(MLLAdapterFetcher.class.getClassLoader());
        listLoaderId = in.readInt();
        searching = in.readInt() == 1;
        searchQuery = in.readString();
        listTemplate = findListTemplate(parameters);
    }

    /** The template named by the arguments; null when the event has none. */
    static ListTemplate findListTemplate(Bundle parameters) {
        String listName = parameters.getString("listName");
        if (listName == null) {
            return null;
        }
        String listLevel = parameters.getString("listLevel");
        if (TextUtils.isEmpty(listLevel)) {
            return SyncObject.findFirstByCriteria(ListTemplate.class, "list_name = ?", new String[] {listName}, "list_level");
        }
        return SyncObject.findFirstByCriteria(ListTemplate.class, "list_name = ? AND list_level = ?",
                new String[] {listName, listLevel.trim()});
    }

    private int getPageSize() {
        try {
            int pageSize = Integer.parseInt(parameters.getString("queryPageSize", ""));
            return pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
        } catch (NumberFormatException e) {
            return DEFAULT_PAGE_SIZE;
        }
    }

    private static LoaderManager loaderManager(Activity activity) {
        return ((FragmentActivity) activity).getSupportLoaderManager();
    }

    /**
     * Binds the fetcher to the (new) activity; with connectLoaders, also takes over this list's
     * loaders that the activity already runs (or starts them), so their results come here.
     */
    public void initCallback(Activity activity, boolean connectLoaders) {
        this.activity = new WeakReference<FragmentActivity>((FragmentActivity) activity);
        if (searchHandler != null) {
            searchHandler.setContext(activity);
            searchHandler.setCallback(this);
        }
        if (connectLoaders) {
            loaderManager(activity).initLoader(listLoaderId, null, this);
            if (searching && !TextUtils.isEmpty(searchQuery)) {
                loaderManager(activity).initLoader(listLoaderId + 1, null, getSearchHandler(activity));
            }
        }
    }

    /** Loads the list again from its first page. */
    public void restartLoader(Activity activity) {
        loaderManager(activity).restartLoader(listLoaderId, null, this);
    }

    /** After the list's view is (re)created: takes over the running loads. */
    public void onRestore(Activity activity, Bundle savedInstanceState) {
        initCallback(activity, true);
    }

    public ListAdapter generateAdapter(Activity activity) {
        return generateAdapter(activity, false);
    }

    /**
     * The search results while searching, else the list's rows; with renew, the list gets a new
     * adapter (over the current model) so every row is bound again.
     */
    public ListAdapter generateAdapter(Activity activity, boolean renew) {
        if (searching) {
            if (searchAdapter == null) {
                searchAdapter = new SearchResultAdapter(activity);
            }
            return searchAdapter;
        }
        if (listAdapter == null || renew) {
            if (model == null) {
                model = newModel();
            }
            JSONListWithPendingViewAdapter rows = new JSONListWithPendingViewAdapter(activity, null,
                    R.layout.list_item_multilevel, new String[] {"title", "subtitle"},
                    new int[] {R.id.list_item_title, R.id.list_item_subtitle}, null);
            String tableName = getTableName();
            if (tableName != null) {
                rows.setBookmarkHelper(new BookmarkHelper(tableName, R.id.cc_event_guide_list_bookmark,
                        TrackedParameterContext.ACTION_CONTEXT_LIST));
            }
            listAdapter = new PagedListAdapter(activity, rows, model, R.layout.list_header, R.id.list_header_title);
        }
        return listAdapter;
    }

    private JavaScriptListQueryCursorModel newModel() {
        return new JavaScriptListQueryCursorModel(listTemplate, parameters, getPageSize());
    }

    /** The "title" argument, else the template's title, else the list name. */
    public String getTitle() {
        String title = parameters.getString("title");
        if (TextUtils.isEmpty(title) && listTemplate != null) {
            title = listTemplate.getTitle();
        }
        if (TextUtils.isEmpty(title)) {
            title = parameters.getString("listName");
        }
        return title;
    }

    public ListTemplate getListTemplate() {
        return listTemplate;
    }

    /** The table the rows come from; null without a template. */
    public String getTableName() {
        return listTemplate == null ? null : listTemplate.getEntityTableName();
    }

    /** The list URL's string arguments. */
    Bundle getParameters() {
        return parameters;
    }

    /** A list shown from a template can be searched. */
    public boolean searchEnabled() {
        return listTemplate != null;
    }

    /** "Search" and the plural name of what the list shows. */
    public String getSearchHint() {
        String what = getTableName() == null ? null : EntityMetadata.pluralDisplayNameForTableName(getTableName());
        if (TextUtils.isEmpty(what)) {
            what = getTitle();
        }
        Context context = activity.get() != null ? activity.get() : ApplicationDelegate.getContext();
        return context.getString(R.string.mll_search_hint, what == null ? "" : what);
    }

    private FullTextSearchLoaderHandler getSearchHandler(Activity activity) {
        if (searchHandler == null) {
            searchHandler = new FullTextSearchLoaderHandler(this);
        }
        searchHandler.setContext(activity);
        searchHandler.setCallback(this);
        searchHandler.setQuery(searchQuery);
        searchHandler.setTableName(getTableName());
        return searchHandler;
    }

    /** From now on generateAdapter gives the search results. */
    public void startSearch(Activity activity) {
        searching = true;
        getSearchHandler(activity);
    }

    /** Searches the list's table for query; the results go to the search adapter. */
    public void onSearch(String query, Activity activity) {
        searchQuery = query;
        loaderManager(activity).restartLoader(listLoaderId + 1, null, getSearchHandler(activity));
    }

    /** Back to the list: the search and its results are dropped. */
    public void clearSearch(Activity activity) {
        searching = false;
        searchQuery = null;
        loaderManager(activity).destroyLoader(listLoaderId + 1);
        if (searchAdapter != null) {
            searchAdapter.swapCursor(null);
        }
    }

    @Override
    public Loader<CursorModel<?>> onCreateLoader(int id, Bundle args) {
        // the loader's thread adds the rows: the adapter gets the model once it is delivered
        return new PagedListLoader(activity.get(), newModel());
    }

    @Override
    public void onLoadFinished(Loader<CursorModel<?>> loader, CursorModel<?> data) {
        if (data instanceof JavaScriptListQueryCursorModel) {
            model = (JavaScriptListQueryCursorModel) data;
            if (listAdapter != null) {
                listAdapter.setSectionedModel(model);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<CursorModel<?>> loader) {
        if (listAdapter != null) {
            listAdapter.setSectionedModel(null);
        }
    }

    @Override
    public void onLoaderResult(Object results, int loaderId) {
        if (searchAdapter != null) {
            searchAdapter.swapCursor((Cursor) results);
        }
    }

    @Override
    public void onLoaderReset() {
        if (searchAdapter != null) {
            searchAdapter.swapCursor(null);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(parameters);
        dest.writeInt(listLoaderId);
        dest.writeInt(searching ? 1 : 0);
        dest.writeString(searchQuery);
    }

    public static final Creator<MLLAdapterFetcher> CREATOR = new Creator<MLLAdapterFetcher>() {
        @Override
        public MLLAdapterFetcher createFromParcel(Parcel in) {
            return new MLLAdapterFetcher(in);
        }

        @Override
        public MLLAdapterFetcher[] newArray(int size) {
            return new MLLAdapterFetcher[size];
        }
    };

    /** Search results grouped by table (its plural name as header), one title a row. */
    private static class SearchResultAdapter extends SectionCursorAdapter {

        SearchResultAdapter(Context context) {
            super(context, null, R.layout.list_header, 1);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.list_item_simple, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }

        @Override
        public String formatGroup(String group) {
            return EntityMetadata.pluralDisplayNameForTableName(group);
        }
    }
}
