/*
 * A list selection handler for events that, when deletion is requested, passes the queued events
 * to an AsyncTask supplied through setAsyncTask. It is Parcelable through CREATOR, which rebuilds
 * an instance from a Parcel via the superclass constructor.
 */
package com.pelnenix.bearing.client.eventdirectory.event;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.multiselect.ListItemSelectionHandler;

import java.util.Collection;
import java.util.List;

class EventListItemDeletionHandler extends ListItemSelectionHandler<Event> {
    public EventListItemDeletionHandler() {
        super();
    }

    /**
     * Not written to or read from the parcel, so an instance rebuilt by CREATOR has no task until
     * setAsyncTask is called again.
     */
    private AsyncTask<Event, Void, List<Event>> asyncTask;

	// This seemingly mindless CREATOR boilerplate is needed to inform the 
	// Android framework we're "Parcelable".  It also handles translating to
	// and from a parcel in the createFromParcel method.
	public static final Parcelable.Creator<EventListItemDeletionHandler> CREATOR = new Parcelable.Creator<EventListItemDeletionHandler>() {
	    	@Override
        public EventListItemDeletionHandler createFromParcel(Parcel in) {
	            return new EventListItemDeletionHandler(in);
	        }
	    	
	    	@Override
        public EventListItemDeletionHandler[] newArray(int size) {
	            return new EventListItemDeletionHandler[size];
	        }
	};
    /**
     * Only the superclass state is read back from the parcel.
     */
    public EventListItemDeletionHandler(Parcel in) {
         super(in);
    }
	 
    void setAsyncTask(AsyncTask<Event, Void, List<Event>> asyncTask) {
        this.asyncTask = asyncTask;
    }

	public AsyncTask<Event, Void, List<Event>> getAsyncTask() {
		return asyncTask;
	}

	@Override
    public void onDeleteQueue(Collection<Event> deletionQueue) {
		// Deletion is silently skipped when no task has been set. An AsyncTask instance can run
		// only once, so a fresh task must be set before each deletion.
		if (getAsyncTask() != null) {
			getAsyncTask().execute(deletionQueue.toArray(new Event[this.size()]));
		}
    }
}
