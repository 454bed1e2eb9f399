package com.pelnenix.bearing.client.eventguide.eventextras;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.helper.ActiveEventHelper;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.global.model.list.Model;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.LaunchButtonDataSource;
import com.pelnenix.bearing.client.model.LaunchItem;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data is one JSONArray where String entries are section headers (or the "home_header" marker) and
 * JSONObject entries are rows. List positions index straight into it.
 */
public class EventExtrasModel extends Model<JSONArray> implements ISectionedModel
{
    private static final String TAG = EventExtrasModel.class.getSimpleName();
    private JSONArray data;
    private Resources resources;
    private String eventGuideSection;
    private String eventExtrasSection;
    private boolean isTablet = false;
    Event event;

    /**
     * Resources and section titles are set only when context is not null, and loading dereferences
     * resources. Saved data marks the model loaded, so a later loadWithMore(false) keeps it.
     */
    public EventExtrasModel( Context context, boolean isTablet, JSONArray savedData )
    {
        this.isTablet = isTablet;
        if ( context != null )
        {
            resources = context.getResources();

            eventGuideSection = resources.getString( R.string.cc_event_guide );
            if ( ApplicationSettings.isFeatureEnabled( "side_nav" ) )
            {
                eventExtrasSection = resources.getString( R.string.cc_my_items );
            }
            else
            {
                eventExtrasSection = resources.getString( R.string.cc_event_extras );
            }

        }
        if ( savedData != null )
        {
            data = savedData;
            setState( ModelState.loaded );
        }

        // With no active event the model never loads; see loadWithMore.
        event = ActiveEventHelper.getActiveEvent( context );
    }

    public void setEvent( Event event )
    {
        this.event = event;
    }

    /**
     * Builds a special item for the home button that may be shown on other templates.  This
     * will link the user back to the event's home page.
     *
     * @return the home button item
     */
    public JSONObject getHomeButtonItem()
    {
        // Without an event the home row falls back to the generic event guide title.
        return (event != null) ? buildListItem( event.getName(), R.drawable.house_icon, "nx://home" ) : buildListItem( resources.getString( R.string.cc_event_guide ), R.drawable.house_icon, "nx://home" );
    }

    public JSONArray getData()
    {
        return data;
    }

    @Override
    public int getCount()
    {
        return (data == null) ? 0 : data.length();
    }

    @Override
    public Object getItem( int position )
    {
        Object returnVal = null;
        try
        {
            if ( data != null )
            {
                // JSONArray.get throws for an out-of-range position; that case is logged and null
                // is returned.
                returnVal = data.get( position );
            }
        }
        catch ( JSONException e )
        {
            CCLogger.error( getClass(), "getData", "encountered exception " + e.getMessage() );
        }
        return returnVal;
    }

    /**
     * Called to build the data for the model.
     */
    @Override
    public void loadWithMore( boolean more )
    {
        // Rebuilds only when the model is not yet loaded or more is true, and only with an event.
        // Otherwise data is left as it is. Each rebuild starts from a new array, so rows never
        // pile up.
        if ( (getState() != ModelState.loaded || more) && event != null )
        {
            data = new JSONArray();
            // Order with side nav: the optional home marker, the extras header and rows, then the
            // guide. Without side nav, tablets get the guide and then the extras with a header;
            // phones get only the extras, with no header.
            if ( ApplicationSettings.isFeatureEnabled( "side_nav" ) )
            {
                if ( showHomeButton() )
                {
                    initHomeButton();
                }
                // with side nav the extras always get a header and come before the event guide
                initEventExtras( true );
                initEventGuide();
            }
            else
            {
                if ( isTablet )
                {
                    initEventGuide();
                }
                initEventExtras( isTablet );
            }

            this.didFinishLoad();
        }
    }

    private void initHomeButton()
    {
        // The marker is a String, so getHeaderStringForPosition returns it and clicks ignore it.
        data.put( "home_header" );
    }

    /**
     * Sets up the event guide side, which is the top side when not a tablet, or
     * the left side on a tablet
     */
    private void initEventGuide()
    {
        LaunchButtonDataSource launchbuttonDataSource = new LaunchButtonDataSource();
        List<?> launchItems = launchbuttonDataSource.getLaunchItems();

        // only add the event guide header when there are launch items
        if(launchItems.size() > 0)
        {
            data.put( eventGuideSection );
        }
        // Entries that are not LaunchItem are skipped.
        for ( Object object : launchItems )
        {
            LaunchItem item = null;
            if ( object instanceof LaunchItem )
            {
                item = (LaunchItem)object;
            }
            if ( item != null )
            {
                JSONObject jsonItem = buildListItem( item );
                data.put( jsonItem );
            }
        }
    }

    /**
     * Initializes the event extras side, which is the bottom side on mobile,
     * and right side for tablets
     *
     * @param addHeader - whether or not to add the header to the returned data array.
     *                  true to add, false if not.
     */
    private void initEventExtras( boolean addHeader )
    {
        if ( addHeader )
        {
            data.put( eventExtrasSection );
        }

        // lead scanning goes at the top of the list
        if ( ApplicationSettings.isFeatureEnabled( "lead_retrieval" )
             && event.featureEnabled( Event.Feature.LEAD_SCANNING )
             && User.getInstance().isLeadGathererForSelectedEvent() )
        {
            CompassUriBuilder builder = new CompassUriBuilder();
            builder.encodedPath( "nx://leadsList" );
            data.put( buildListItem( resources.getString( R.string.cc_lead_scanning ), R.drawable.extra_lead, builder.toString() ) );
        }

        // Without side nav, the event guide row and activity feed follow lead scanning. With side
        // nav, the activity feed moves below notes and the badge.
        if ( !ApplicationSettings.isFeatureEnabled( "side_nav" ) )
        {
            data.put( buildListItem( resources.getString( R.string.cc_event_guide ), R.drawable.ic_extra_eventguide, "nx://home" ) );
        }

        if ( !ApplicationSettings.isFeatureEnabled( "side_nav" ) )
        {
            initActivityFeedItem();
        }

        CompassUriBuilder builder = new CompassUriBuilder();
        // use the updated schedule view when the event enables it
        if ( event != null && event.featureEnabled( Event.Feature.UPDATED_SCHEDULE_FORMAT ) )
        {
            builder.encodedPath( "nx://activities" );
        }
        else
        {
            builder.encodedPath( "nx://mySchedule" );
        }
        data.put( buildListItem( resources.getString( R.string.cc_my_schedule ), R.drawable.ic_extra_myschedule, builder.toString() ) );

        if ( ApplicationSettings.isFeatureEnabled( "attendee_messaging" ) )
        {
            CompassUriBuilder messagingBuilder = new CompassUriBuilder();
            messagingBuilder.encodedPath( "nx://inbox" );
            data.put( buildListItem( resources.getString( R.string.cc_messages ), R.drawable.ic_extra_messaging, messagingBuilder.toString() ) );
        }

        CompassUriBuilder contactsBuilder = new CompassUriBuilder();
        contactsBuilder.encodedPath( "nx://contacts" );
        // listName carries the localized title to the target screen.
        contactsBuilder.appendQueryParameter( "listName", resources.getString( R.string.cc_contacts ) );
        contactsBuilder.appendQueryParameter( "contactsList", "acceptedContacts" );
        data.put( buildListItem( resources.getString( R.string.cc_contacts ), R.drawable.ic_extra_contacts, contactsBuilder.toString() ) );

        CompassUriBuilder notesBuilder = new CompassUriBuilder();
        notesBuilder.encodedPath( "nx://notes" );
        notesBuilder.appendQueryParameter( "listName", resources.getString( R.string.cc_notes ) );
        data.put( buildListItem( resources.getString( R.string.cc_notes ), R.drawable.ic_extra_mynotes, notesBuilder.toString() ) );

        // The badge row exists only without side nav. The fragment keeps the drawer open when this
        // URL is tapped.
        if ( ApplicationSettings.isFeatureEnabled( "lead_retrieval" )
                && event != null
                && event.featureEnabled( Event.Feature.LEAD_SCANNING )
                && !ApplicationSettings.isFeatureEnabled( "side_nav" ) )
        {
            builder = new CompassUriBuilder();
            builder.encodedPath( "nx://myBadge" );
            builder.appendQueryParameter( "listName", resources.getString( R.string.cc_my_badge ) );
            data.put( buildListItem( resources.getString( R.string.cc_my_badge ), R.drawable.ic_extra_mybadge, builder.toString() ) );
        }

        if ( ApplicationSettings.isFeatureEnabled( "side_nav" ) )
        {
            initActivityFeedItem();
        }

        String twitterQuery = SettingsHelper.settingValueForName( "default_inbound_twitter_query", DBContext.DBContextType.EVENT );
        String userQuery = SettingsHelper.settingValueForName( "default_inbound_twitter_user", DBContext.DBContextType.EVENT );
        // Twitter is listed when either the query or the user setting is non-empty.
        if ( !TextUtils.isEmpty( twitterQuery ) || !TextUtils.isEmpty( userQuery ) )
        {
            data.put( buildListItem( resources.getString( R.string.cc_twitter ), R.drawable.ic_extra_twitter, "nx://twitter" ) );
        }
    }

    private void initActivityFeedItem()
    {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath( "nx://eventCompass" );
        data.put( buildListItem( resources.getString( R.string.cc_event_compass ), R.drawable.ic_extra_eventcompass, builder.toString() ) );
    }

    @Override
    public boolean isEmpty()
    {
        return (data == null || data.length() == 0);
    }

    // only String items are section headers
    @Override
    public String getHeaderStringForPosition( int position )
    {
        // Item rows and out-of-range positions give null.
        Object item = getItem( position );
        return (item instanceof String) ? (String)item : null;
    }

    /**
     * The home button is shown on phones only.
     *
     * @return true if the home button should be shown, false otherwise.
     */
    public boolean showHomeButton()
    {
        return !isTablet;
    }

    /**
     * Builds an item for the list to show what features are available.  If needed, this can be
     * called externally to provide that dynamics for some features that may change during the
     * course of using Bearing, but may need to be on this list
     *
     * @param item the launch item to build a list item from
     *
     * @return the fully built list item
     */
    JSONObject buildListItem( LaunchItem item )
    {
        JSONObject jsonItem;
        jsonItem = new JSONObject();
        try
        {
            // The oid makes the fragment look up the LaunchItem on click, and launch_item tags the
            // row as one.
            jsonItem.put( "oid", item.getOid() );
            jsonItem.put( "title", item.getDisplayName() );
            jsonItem.put( "image_name", item.getIconName() );
            jsonItem.put( "launch_item", true );

            // Determine the navigation url to be used when clicking on this item
            CompassUriBuilder builder = new CompassUriBuilder();
            if ( item.getUrl() != null )
            {
                builder.encodedPath( item.getUrl() );
            }
            // The builder object itself is stored; readers get its string form through optString.
            // A null item URL leaves the path unset.
            jsonItem.put( "nxurl", builder );
        }
        catch ( JSONException e )
        {
            CCLogger.error( getClass().getSimpleName() + ":getData encountered exception " + e.getMessage() );
        }
        return jsonItem;
    }

    /**
     * Builds an item for the list to show what features are available.  If needed, this can be
     * called externally to provide that dynamics for some features that may change during the
     * course of using Bearing, but may need to be on this list
     *
     * @param title the text representing the title of the item
     * @param resId the R.drawable id of the icon to show along with the title
     * @param nxurl the nx url for this item, configured like any nxurl this program uses
     *
     * @return the fully built list item
     */
    public static JSONObject buildListItem( String title, int resId, String nxurl )
    {
        JSONObject jsonItem;
        jsonItem = new JSONObject();
        try
        {
            jsonItem.put( "title", title );
            jsonItem.put( "res_id", resId );
            // A null or empty nxurl leaves the key out, and the fragment then ignores clicks on
            // that row.
            if ( !StringUtility.isNullOrEmpty( nxurl ) )
            {
                CompassUriBuilder builder = new CompassUriBuilder();
                builder.encodedPath( nxurl );
                jsonItem.put( "nxurl", builder.toString() );
            }
        }
        catch ( JSONException e )
        {
            CCLogger.error( TAG, "buildListItem", "encountered exception " + e.getMessage() );
        }
        return jsonItem;
    }
}
