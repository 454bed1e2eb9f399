package com.pelnenix.bearing.client.eventguide.controller;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.attendees.model.AttendeeListModel;
import com.pelnenix.bearing.client.global.controller.list.JSONListAdapter;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

import org.json.JSONObject;

/**
 * Special list adapter for Attendee List that overrides the loadThumbnail method to account for 
 * Attendee object instead of Json blobs.
 *
 */
public class AttendeeListAdapter extends JSONListAdapter
{
    /* Constructors */
    public AttendeeListAdapter(Activity activity, ILoadableHandler handler)
    {
        // Default layout. Its view ids must match the three target ids in the constructor below,
        // and it must contain list_item_async_image for bindViewHolder.
        this(activity, handler, R.layout.list_item_my_contact_accepted_contact);
    }
    
    public AttendeeListAdapter(Activity activity, ILoadableHandler handler,int layoutId)
    {
       // JSON keys and view ids pair up by index: ordered_display_name goes to the contact name,
       // job_title to the title, and organization_name to the organization. Keep both arrays the
       // same length and order.
       super(activity, null, layoutId, new String[] { 
           "ordered_display_name", 
           "job_title", 
           "organization_name" }, new int[] { 
               R.id.cc_my_contact_contact_name, 
               R.id.cc_my_contact_title,
               R.id.cc_my_contact_organization });
       
        this.listBitmapHandler = handler;       
    }
    
    /* Handler */
    private ILoadableHandler listBitmapHandler;
    
    /* UI Helpers */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
         View returnView = super.getView(position, convertView, parent);
         
         // Each row is described by its position, so row 3 gets the content description "3".
         if(returnView!=null)
            returnView.setContentDescription(String.valueOf(position));
         
         return returnView;
    }
    
    /**
     * Left empty so the superclass never loads a picture from the JSON row. The picture comes from
     * the Attendee overload instead.
     */
    @Override
    protected void loadThumbnail(LoadableImageView imageView, JSONObject json)
    {
        // stub this out since this uses objects not Json blobs here    
        return;
    }
     
    /**
     * Overriding super class public method to support
     * passing around Attendee objects
     * 
     * @param holder
     * @param json
     * @param position
     */
    @Override
    public void loadView(ViewHolder holder, JSONObject json, int position)
    {
        // Load the text fields from the JSON attendee object
        super.loadView(holder, json, position);
        
        // Assumes the model set on this adapter is an AttendeeListModel. The same position indexes
        // both the JSON row and the attendee.
        AttendeeListModel model = (AttendeeListModel) getModel();
        Attendee attendee = model.getAttendee(position);
        
        // Loading a profile pic happens off the attendee object directly
        if(holder instanceof AttendeeListFragment.AttendeeViewHolder)  {
            // bindViewHolder always creates an AttendeeViewHolder, so every row bound here takes
            // this branch.
            loadThumbnail(holder.imageView, attendee);    
        }
    }
    
    /**
     * Binds the view holder and hooks up the image view's bitmap handler.
     */
    @Override
    protected ViewHolder bindViewHolder(View view)
    {
        // Bind the defaults
        ViewHolder holder = super.bindViewHolder(view, new AttendeeListFragment.AttendeeViewHolder());
        
        // Bind imageView's resource (because can't do that in bindViewHolder, that's subclass-specific) 
        holder.imageView = (LoadableImageView) view.findViewById(R.id.list_item_async_image);
        // The handler is attached once, when a view is first bound. Recycled views keep their
        // holder and handler.
        holder.imageView.setBitmapHandler(listBitmapHandler);

        return holder;
    }
    
    protected void loadThumbnail(LoadableImageView imageView, Attendee attendee)
    {
        ILoadable loadable;
        
        if (attendee != null && imageView != null)
        {
            loadable = attendee.getIcon();
            if (loadable != null)
            {
                // INVISIBLE rather than GONE, so the row keeps its layout whether or not there is
                // a picture.
                imageView.setVisibility(View.VISIBLE);
            }
            else
            {
                imageView.setVisibility(View.INVISIBLE);
            }
            // Called even with a null loadable, so a recycled image view is always given this
            // row's value.
            imageView.setLoadable(loadable);
        }
    }

}
