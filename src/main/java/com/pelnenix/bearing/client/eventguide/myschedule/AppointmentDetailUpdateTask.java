/*
 * Serves as the base for background tasks that fill views on appointment detail screens and stop
 * when their activity goes away. Subclasses call load(view, attendee) on the main thread to bind
 * one attendee row: avatar, display name, job title and organization. The bitmap handler for the
 * avatar comes from a factory created on first use for the attached activity, with a default
 * avatar set. Image views with nothing to show become INVISIBLE, while text views with nothing to
 * show become GONE.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.util.resource.handler.BitmapHandlerFactory;
import com.pelnenix.bearing.client.util.resource.handler.ListBitmapHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.view.LoadableImageView;

public abstract class AppointmentDetailUpdateTask<TParams, TProgress, TResult> extends CustomAsyncTask<TParams, TProgress, TResult>
{
    /**
     * Null until getBitmapHandler first runs with an activity attached; from then on it stays
     * bound to that activity.
     */
    private BitmapHandlerFactory bitmapHandlerFactory;

    public AppointmentDetailUpdateTask(Activity context)
    {
        super(context);
    }

    @Override
    protected void onActivityDetached()
    {
        // no activity left to update, so cancel the task
        cancel(true);
    }

    /*--------------------------------------------------------------------
     *
     * HELPER METHODS FOR UPDATING ATTENDEES
     *
     *--------------------------------------------------------------------*/
    protected boolean load(View view, Attendee attendee)
    {
        // load returns false and leaves the view untouched when the view or attendee is null or
        // the display name is empty. InviteeListUpdateTask uses this result to decide whether to
        // add the row at all.
        boolean result = false;
        if (view != null && attendee != null)
        {
            String orderedDisplayName = attendee.displayNameWithSuffix();
            if (!TextUtils.isEmpty(orderedDisplayName))
            {
                LoadableImageView loadableImageView;
                TextView textView;
                loadableImageView = (LoadableImageView) view.findViewById(R.id.list_item_async_image);
                // The handler is null if the activity has already been detached.
                loadableImageView.setBitmapHandler(getBitmapHandler());
                loadThumbnail(loadableImageView, attendee);

                textView = (TextView) view.findViewById(R.id.cc_my_contact_contact_name);
                loadTextView(textView, orderedDisplayName);

                textView = (TextView) view.findViewById(R.id.cc_my_contact_title);
                loadTextView(textView, attendee.getJobTitle());

                textView = (TextView) view.findViewById(R.id.cc_my_contact_organization);
                loadTextView(textView, attendee.getOrganizationName());

                result = true;
            }
        }
        return result;
    }

    /**
     * Yields null without an attached activity; otherwise it builds the factory once, with the
     * default avatar, and asks it for a list handler.
     */
    private ListBitmapHandler getBitmapHandler()
    {
        ListBitmapHandler listBitmapHandler = null;
        if (getActivity() == null)
        {
            listBitmapHandler = null;
        }
        else
        {
            if (bitmapHandlerFactory == null)
            {
                bitmapHandlerFactory = new BitmapHandlerFactory(getActivity());
                bitmapHandlerFactory.setDefaultLoadable(com.pelnenix.bearing.R.drawable.default_avatar);
            }
            listBitmapHandler = bitmapHandlerFactory.getListBitmapHandler();
        }

        return listBitmapHandler;
    }

    /**
     * With no icon the image goes INVISIBLE rather than GONE, so it still takes its space in the
     * row.
     */
    private void loadThumbnail(LoadableImageView imageView, Attendee item){
        if(imageView != null){
            ILoadable loadable = item.getIcon();
            if(loadable != null){
                imageView.setLoadable(loadable);
                imageView.setVisibility(View.VISIBLE);
            }else{
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * An empty or null value makes the field GONE, so a missing title or organization collapses
     * instead of leaving a blank line.
     */
    private void loadTextView(TextView textView, String attribute){
        if(textView != null){
            if(!TextUtils.isEmpty(attribute)){
                textView.setText(attribute);
                textView.setVisibility(View.VISIBLE);
            }else{
                textView.setVisibility(View.GONE);
            }
        }
    }
}
