package com.pelnenix.bearing.client.util.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A read only content provider that interfaces with our data model for Android.
 * Use the static Uri builders of this class to generate Uris from stored Event references.
 */
public class EventContentProvider extends ContentProvider {

    // Basic URI matchers
    private static final int MATCH_ORGANIZATIONS    = 1;
    private static final int MATCH_ORGANIZATION     = 2;
    private static final int MATCH_ACTIVITIES       = 3;
    private static final int MATCH_ACTIVITY         = 4;
    private static final int MATCH_PEOPLE           = 5;
    private static final int MATCH_PERSON           = 6;
    private static final int MATCH_PAGES            = 7;
    private static final int MATCH_PAGE             = 8;
    private static final int MATCH_MAP_LOCATIONS    = 10;
    /**
     * Codes need only be distinct, not ordered, since UriMatcher simply returns the code
     * registered with the pattern that matched.
     */
    private static final int MATCH_MAP_LOCATION     = 300;
    private static final int MATCH_MAPS             = 12;
    private static final int MATCH_MAP              = 11;
    private static final int MATCH_ATTENDEES        = 14;
    private static final int MATCH_ATTENDEE         = 13;
    private static final int MATCH_SCHEDULE_ITEMS   = 15;
    private static final int MATCH_GROUP_RESTRICTIONS       = 16;
    private static final int MATCH_TRANSLATIONS              = 17;

    // Extended List URI matchers
    private static final int MATCH_MULTILEVEL_LIST_MASTER   = 200;
    private static final int MATCH_CUSTOM_LIST_MASTER       = 100;
    private static final int MATCH_ACTIVITY_TRACKS          = 400;
    private static final int MATCH_ACTIVITY_TRACK           = 401;

    private static final int MATCH_DEFAULT = 1000;


    // Grouped
    public static final String[] activityTracksTypes = new String[] {
            "group-restrictions",
            "schedule-items",
            "activities"
    };


    // Match
    private static final UriMatcher uriMatcher;
    /**
     * Computed once in the static block and shared by the matcher patterns and getBaseAuthority,
     * so registered patterns and built URIs use the same authority.
     */
    public static final String AUTHORITY;

	static {
        // Assigned first because every addURI call below reads it.
        AUTHORITY = getAuthority();

		// A URI that fits no pattern returns NO_MATCH (-1), which no case in query handles, so
		// such a query returns null.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, "*/organizations", MATCH_ORGANIZATIONS);
		uriMatcher.addURI(AUTHORITY, "*/activities", MATCH_ACTIVITIES);
        uriMatcher.addURI(AUTHORITY, "*/people", MATCH_PEOPLE);
        uriMatcher.addURI(AUTHORITY, "*/pages", MATCH_PAGES);
        uriMatcher.addURI(AUTHORITY, "*/maps", MATCH_MAPS);
        uriMatcher.addURI(AUTHORITY, "*/attendees", MATCH_ATTENDEES);
        uriMatcher.addURI(AUTHORITY, "*/group-restrictions", MATCH_GROUP_RESTRICTIONS);
        uriMatcher.addURI(AUTHORITY, "*/translations", MATCH_TRANSLATIONS);
        uriMatcher.addURI(AUTHORITY, "*/schedule-items", MATCH_SCHEDULE_ITEMS);

		// Item forms: the trailing * matches one id segment, e.g. .../abc/organizations/42 gives
		// MATCH_ORGANIZATION, and getLastPathSegment returns 42.
		uriMatcher.addURI(AUTHORITY, "*/organizations/*", MATCH_ORGANIZATION);
		uriMatcher.addURI(AUTHORITY, "*/activities/*", MATCH_ACTIVITY);
        uriMatcher.addURI(AUTHORITY, "*/people/*", MATCH_PERSON);
        uriMatcher.addURI(AUTHORITY, "*/pages/*", MATCH_PAGE);
        uriMatcher.addURI(AUTHORITY, "*/maps/*", MATCH_MAP);
        uriMatcher.addURI(AUTHORITY, "*/locations/*", MATCH_MAP_LOCATIONS);
        uriMatcher.addURI(AUTHORITY, "*/attendees/*", MATCH_ATTENDEE);

        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists", MATCH_MULTILEVEL_LIST_MASTER);
        // The list form and the single-item form both register MATCH_ACTIVITY_TRACKS, so query
        // treats them the same way.
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks"
                , MATCH_ACTIVITY_TRACKS);
        uriMatcher.addURI(AUTHORITY, "*/activity-tracks/*"
                , MATCH_ACTIVITY_TRACKS);

        uriMatcher.addURI(AUTHORITY, "*/custom-lists", MATCH_CUSTOM_LIST_MASTER);
        uriMatcher.addURI(AUTHORITY, "*/multi-level-lists/*", MATCH_MULTILEVEL_LIST_MASTER);
        uriMatcher.addURI(AUTHORITY, "*/custom-lists/*", MATCH_CUSTOM_LIST_MASTER);

        uriMatcher.addURI(AUTHORITY, "*/map*/locations*/", MATCH_MAP_LOCATION);

        // wildcard match for any other event path
        uriMatcher.addURI(AUTHORITY, "*/", MATCH_DEFAULT);
    }


    @Override
    public boolean onCreate() {
        // Nothing is opened here; each query builds its own DBContext from the URI, so creation
        // always reports success.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String whereClause, String[] whereParams, String sortOrder) {
        // The first path segment is taken as the event oid before matching; a URI with no path
        // segments throws IndexOutOfBoundsException here.
        String eventOid = uri.getPathSegments().get(0);
        DBContext dbContext = new DBContext.EventDb(eventOid);

        switch (uriMatcher.match(uri)) {
            case MATCH_ORGANIZATIONS:
                if (TextUtils.isEmpty(sortOrder)) {
                }
                break;

            case MATCH_ORGANIZATION:
                whereClause = whereClause + "_ID = " + uri.getLastPathSegment();
                break;

            case MATCH_ACTIVITIES:
                // Only the event whose database StorageManager currently reports is served; a
                // matching URI for any other oid falls through to null.
                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
                    Cursor activitiesCursor
                            = queryHelper.query(dbContext
                                , false, "activities", projection, whereClause, whereParams, null, null, sortOrder, null);
                    if (activitiesCursor != null) {
                        // Ties the cursor to the requested URI, so a notifyChange on that URI, as
                        // sent by notifyForUri, tells whoever holds the cursor to requery.
                        activitiesCursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return activitiesCursor;
                    }
                }
                break;

            case MATCH_ACTIVITY_TRACKS:
            case MATCH_ACTIVITY_TRACK:
                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    // Activity tracks are read from a view; assertOrCreateView runs with the view
                    // name and oid before the query selects from it.
                    String activityTableName = "v_schedule_activity_tracks";

                    ViewValidator.assertOrCreateView(activityTableName, eventOid);
                    DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
                    Cursor activitiesCursor
                            = queryHelper.query(dbContext
                                    , false, activityTableName, projection, whereClause, whereParams, null, null, sortOrder, null);
                    if (activitiesCursor != null) {
                        activitiesCursor.setNotificationUri(getContext().getContentResolver(), uri);
                        return activitiesCursor;
                    }
                }
                break;
            case MATCH_SCHEDULE_ITEMS:
                if (eventOid.equals(StorageManager.getEventDatabaseOid())) {
                    DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
                    Cursor scheduleItemsCursor
                            = queryHelper.query(dbContext
                                , false, "schedule_items", projection, whereClause, whereParams, null, null, sortOrder, null);
                    if (scheduleItemsCursor != null) {
                        return scheduleItemsCursor;
                    }
                }
                break;
        }

        return null;
    }

    @Override
    public String getType(final Uri uri) {
        // Builds only collection types of the form vnd.android.cursor.dir/<authority>.<suffix>,
        // chosen by the second path segment; any other URI, including the ones query serves, gets
        // null.
        String retDirString = "vnd.android.cursor.dir/";

        String mime = null;
        List<String> pathSegments = uri.getPathSegments();
        if((pathSegments != null) && (pathSegments.size() >= 2)){
            Object segment2 = pathSegments.get(1);
            String authority = getAuthority();
            if("custom-lists".equals(segment2)){
                mime = retDirString + authority + ".custom-lists";
            }
            else if("locations".equals(segment2)){
                mime = retDirString + authority + ".locations";
            }
            else if("maps".equals(segment2)){
                int pathSegmentsSize = pathSegments.size();
                // Index 4 is the fifth segment, e.g. abc/maps/7/floor/locations yields the
                // .locations type, while abc/maps or abc/maps/7 get .maps.
                if((pathSegmentsSize >= 5) && "locations".equals(pathSegments.get(4))){
                    mime = retDirString + authority + ".locations";
                }else{
                    mime = retDirString + authority + ".maps";
                }
            }
        }

        return mime;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Not supported.
        return null;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereParams) {
        // Not supported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        // Not supported.
        return 0;
    }

    /**
     * Builds the fixed authority string; the static block stores it in AUTHORITY and getType calls
     * it again, and both produce the same value.
     */
    private static String getAuthority() {
        StringBuilder authority = new StringBuilder("com.pelnenix.appiZ6sQucn1b");
        authority.append(".event.provider");

        return authority.toString();
    }

    /**
     * Get the base event guide uri content provider media.
     * @param event Event in which to generate the uri against.
     * @return A base uri builder.
     */
    private static Uri.Builder getBaseAuthority(Event event) {
        Uri.Builder uri                 = new Uri.Builder();
        uri.scheme(ContentResolver.SCHEME_CONTENT);

        String authority = AUTHORITY;
        uri.authority(authority);
        uri.appendPath(event.getOid());
        return uri;
    }


    // ---Basic Uris---//

    /**
     * Get a data model uri. If the event is null, will return a builder pointing to an empty uri.
     * @param event Event in which to generate the uri against.
     * @return A one-liner EventGuide stylized data URI reference (query ready).
     */
    public static Uri.Builder getEventGuideHomeUri(Event event) {
        // A null event gives an empty builder, so the built Uri has no scheme, authority or path.
        return (event == null)
                ? new Uri.Builder()
                : getBaseAuthority(event);
    }

    public static Uri.Builder buildListUri(Event event, String listName) {
        return buildBasicList(event, listName);
    }

    public static Uri.Builder buildEntityUri(Event event, String entityId) {
        return buildBasicList(event, entityId);
    }

    private static Uri.Builder buildBasicList(Event event, String listName) {
        Uri.Builder uri;
        if(event == null) {
            uri = new Uri.Builder();
        } else {
            uri             = getBaseAuthority(event);
            // appendPath encodes its argument as a single segment, so a name containing '/'
            // becomes %2F instead of adding segments.
            uri.appendPath(listName);
        }

        return uri;
    }


    /**
     * Use this when you're doing an update to data in or adjacent to a parent loader with data in here.
     * You can call this from a content provider, or an async task, or wherever.
     * @param uri the changed uri
     * @param event the event the uri belongs to
     * @param contentResolver the resolver to notify
     */
    public static void notifyForUri(Uri uri, Event event, ContentResolver contentResolver) {
        // The changed URI itself is always notified first, whatever it matches.
        contentResolver.notifyChange(uri, null);

        // Some recursive notification logic. e.g. Adjust activity-tracks whenever something parent is changed
        String group = null;
        // Only group-restrictions, schedule-items and activities URIs set group. Every other match
        // leaves it null, and contains(null) is false, so no second notification is sent.
        switch (uriMatcher.match(uri)) {
            case MATCH_GROUP_RESTRICTIONS:
                group = "group-restrictions";
                break;
            case MATCH_SCHEDULE_ITEMS:
                group = "schedule-items";
                break;
            case MATCH_ACTIVITIES:
            case MATCH_ACTIVITY:
                group = "activities";
                break;
        }

        if( Lists.newArrayList(activityTracksTypes).contains(group) ) {
            // The tracks URI is built from the event argument rather than from uri, so a null
            // event gives an empty URI here.
            Uri activityTracksUri = buildListUri(event, "activity-tracks").build();

            contentResolver.notifyChange(activityTracksUri, null);
        }
    }


    /**
     * Parses through the nx:// protocol and translates to data pages.
     *
     * @param nxpPage The page to get a uri for.
     * @param event The event object.
     * @return A data source uri representing the given string.
     */
    public static Uri urlToUri(String nxpPage, Event event) {
        Uri.Builder pageUri = null;
        if (nxpPage.startsWith("nx://activities")) {
            pageUri                 = EventContentProvider.buildListUri(event, "activity-tracks");
        } else if (nxpPage.startsWith("nx://eventGuide") || nxpPage.startsWith("nx://home")) {
            pageUri                 = EventContentProvider.getEventGuideHomeUri(event);
        } else if (nxpPage.startsWith("nx://attendees")) {
            pageUri                 = EventContentProvider.buildEntityUri(event, "attendees");
        } else if (nxpPage.startsWith("nx://contacts")) {
            pageUri                 = EventContentProvider.buildEntityUri(event, "contacts");
        } else if (nxpPage.startsWith("nx://notes")) {
            pageUri                 = EventContentProvider.buildEntityUri(event, "notes");
        } else if (nxpPage.startsWith("nx://mySchedule")) {
            pageUri                 = EventContentProvider.buildListUri(event, "my-schedule");
        } else if (nxpPage.startsWith("nx://eventCompass")) {
            pageUri                 = EventContentProvider.buildListUri(event, "event-compass");
        } else if (nxpPage.startsWith("nx://inbox")) {
            pageUri                 = EventContentProvider.buildListUri(event, "messaging");
        } else {
            // Unrecognised pages, like a null event on any branch, yield an empty Uri rather than
            // null.
            pageUri                 = new Uri.Builder();
        }

        return pageUri.build();
    }

}
