package com.pelnenix.bearing.client.eventdirectory.event;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;
import com.pelnenix.bearing.client.eventdirectory.view.DownloadProgressBar;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.global.controller.list.binder.ImageBinder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.view.LoadableImageView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of the event directory (MyEventsModel): an event JSON becomes a card on the timeline
 * (name, place, dates, thumbnail, download state and progress, picked for removal or not); the
 * marker strings become the section headers ("separator 1" today, "separator 2" upcoming), the
 * lines standing in for an empty section ("today", "upcoming") and the event-code hint
 * ("accessHiddenEvent"). While registered for event data broadcasts it keeps the rows of a
 * running download current.
 */
public class MyEventsDataSourceAdapter extends ADataSourceAdapter<MyEventsModel, Object> implements DownloadReceiver.DownloadReceiverDelegate {
    private static final int TYPE_EVENT = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_MESSAGE = 2;

    private final ImageBinder imageBinder;
    private final EventListItemDeletionHandler deletionHandler;
    /** The directory's refresh state (shared with EventDirectoryFragment). */
    private final AtomicBoolean refreshing;
    private ILoadableHandler bitmapHandler;
    private DownloadReceiver downloadReceiver;

    public MyEventsDataSourceAdapter(MyEventsModel model, ImageBinder imageBinder, EventListItemDeletionHandler deletionHandler, AtomicBoolean refreshing) {
        super();
        this.imageBinder = imageBinder;
        this.deletionHandler = deletionHandler;
        this.refreshing = refreshing;
        setModel(model);
    }

    public void setBitmapHandler(ILoadableHandler handler) {
        this.bitmapHandler = handler;
    }

    /**
     * Puts the event in place of the row with its oid.
     *
     * @param notify whether the list redraws now (false when the row's views update themselves
     *               or a reload follows)
     */
    public void replaceEvent(JSONObject event, boolean notify) {
        getModel().replaceEvent(event);
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Puts each event (a JSONObject or an Event) in place of the row with its oid.
     */
    public void replaceEvents(List<?> events, boolean notify) {
        if (events != null) {
            for (Object event : events) {
                if (event instanceof Event) {
                    getModel().replaceEvent(((Event) event).toJSON());
                } else if (event instanceof JSONObject) {
                    getModel().replaceEvent((JSONObject) event);
                }
            }
        }
        if (notify) {
            notifyDataSetChanged();
        }
    }

    /**
     * Sets the download flag (downloading, queued, pausedDownload, failed; null for none) of the
     * row with this oid.
     */
    public void updateEvent(String oid, String flag) {
        getModel().updateEventState(oid, flag);
        notifyDataSetChanged();
    }

    /** Picks the event for removal, or lets it go when it is picked already. */
    public void toggleSelection(Event event) {
        deletionHandler.toggleSelection(event);
        notifyDataSetChanged();
    }

    /** Listens to the event download broadcasts, which carry the downloading event's JSON. */
    public void registerEventDataBroadcasts(Context context) {
        unregisterEventDataBroadcasts(context);
        downloadReceiver = new DownloadReceiver(this, "event");
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, downloadReceiver.getIntentFilter());
    }

    public void unregisterEventDataBroadcasts(Context context) {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onDownloadStart(JSONObject event) throws JSONException {
        updateEvent(event.optString("oid"), "downloading");
    }

    /**
     * The row keeps the progress and the downloading flag (the broadcast JSON still carries the
     * queue's flag); its progress bar moves by itself, so the list is not redrawn.
     */
    @Override
    public void onDownloadUpdate(JSONObject event, int progress) throws JSONException {
        event.put("flag", "downloading");
        event.put("progress", progress);
        replaceEvent(event, false);
    }

    @Override
    public void onDownloadComplete(JSONObject event) throws JSONException {
        replaceEvent(event, true);
    }

    @Override
    public void onDownloadError(JSONObject event, String error) throws JSONException {
        replaceEvent(event, true);
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item instanceof JSONObject) {
            return TYPE_EVENT;
        }
        return ("separator 1".equals(item) || "separator 2".equals(item)) ? TYPE_HEADER : TYPE_MESSAGE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** Only event rows can be tapped. */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position) instanceof JSONObject;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        switch (getItemViewType(position)) {
            case TYPE_EVENT:
                return getEventView(position, (JSONObject) item, convertView, parent);
            case TYPE_HEADER:
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);
                }
                ((TextView) convertView.findViewById(R.id.list_header_title)).setText(
                        "separator 1".equals(item) ? R.string.event_directory_today : R.string.event_directory_upcoming);
                return convertView;
            default:
                if (convertView == null) {
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_directory_message, parent, false);
                }
                ((TextView) convertView).setText(getMessage(item));
                return convertView;
        }
    }

    /** The text of a marker row; an empty section reads as still loading while a refresh runs. */
    private int getMessage(Object marker) {
        if ("accessHiddenEvent".equals(marker)) {
            return R.string.cc_directory_help_text_with_hidden_events_only;
        }
        if (refreshing.get()) {
            return R.string.event_directory_looking_for_events;
        }
        return "today".equals(marker) ? R.string.event_directory_no_events_today : R.string.event_directory_no_upcoming_events;
    }

    private View getEventView(int position, JSONObject event, View convertView, ViewGroup parent) {
        EventRow row;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_my_event, parent, false);
            row = new EventRow((MyEventsListItemLayout) convertView);
            convertView.setTag(row);
        } else {
            row = (EventRow) convertView.getTag();
        }

        String oid = event.optString("oid");
        boolean isDownloaded = event.optBoolean("is_downloaded") || event.optInt("is_downloaded") > 0;
        String flag = event.isNull("flag") ? null : event.optString("flag");

        row.title.setText(text(event, "name"));
        setTextOrHide(row.subtitle, text(event, "locality"));
        ((TextView) row.layout.date).setText(text(event, "start_and_end_date"));

        row.image.setBitmapHandler(bitmapHandler);
        row.image.setLoadable(imageBinder != null ? imageBinder.getLoadable(event) : null);

        int status = 0;
        boolean showProgress = false;
        if ("downloading".equals(flag)) {
            status = R.string.dialog_downloading;
            showProgress = true;
        } else if ("queued".equals(flag)) {
            status = R.string.event_directory_status_queued;
            showProgress = true;
        } else if ("pausedDownload".equals(flag)) {
            status = R.string.event_directory_status_paused;
            showProgress = true;
        } else if ("failed".equals(flag)) {
            status = R.string.event_directory_status_failed;
        } else if (isDownloaded) {
            status = R.string.event_directory_status_downloaded;
        }
        if (status != 0) {
            row.status.setText(status);
            row.status.setVisibility(View.VISIBLE);
        } else {
            row.status.setVisibility(View.GONE);
        }
        row.progress.setOid(oid);
        row.progress.setProgress(event.optInt("progress"));
        row.progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);

        row.layout.circleEnabled(isDownloaded);
        row.layout.bottomLineEnabled(position < getCount() - 1);
        row.layout.whiteCard.setSelected(!deletionHandler.isEmpty() && deletionHandler.containsItem(Event.fromJSON(event)));

        return convertView;
    }

    /** The value under key, empty when it is missing or null. */
    private static String text(JSONObject event, String key) {
        return event.isNull(key) ? "" : event.optString(key);
    }

    private static void setTextOrHide(TextView view, String value) {
        view.setText(value);
        view.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The views of an event row. */
    private static class EventRow {
        final MyEventsListItemLayout layout;
        final LoadableImageView image;
        final TextView title;
        final TextView subtitle;
        final TextView status;
        final DownloadProgressBar progress;

        EventRow(MyEventsListItemLayout layout) {
            this.layout = layout;
            image = (LoadableImageView) layout.findViewById(R.id.list_item_async_image);
            title = (TextView) layout.findViewById(R.id.list_item_title);
            subtitle = (TextView) layout.findViewById(R.id.list_item_subtitle);
            status = (TextView) layout.findViewById(R.id.list_item_status_text);
            progress = (DownloadProgressBar) layout.findViewById(R.id.event_directory_download_progress);
        }
    }
}
