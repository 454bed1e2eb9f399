/*
 * Feeds a list of conversations from an InboxModel: count and items come from the model. Each row
 * shows the other participant's display name, the message text and its send date. Until setModel
 * is called the list is empty, and setModel notifies observers so the list redraws with the new
 * model.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.messaging.InboxModel;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.Date;

import org.json.JSONException;

/**
 * Inbox list adapter: one row per conversation, showing the other participant and the last
 * message with its date. It shows nothing until it is given a model.
 */
public class InboxAdapter extends BaseAdapter {

    private static final String TAG = InboxAdapter.class.getSimpleName();

    private final LayoutInflater inflater;

    private InboxModel model;

    public InboxAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setModel(InboxModel model) {
        this.model = model;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return model == null ? 0 : model.getCount();
    }

    @Override
    public Object getItem(int position) {
        return model == null ? null : model.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when the model's order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Reuses the recycled row when given one; attachToRoot is false because the list view
        // attaches rows itself.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_inbox, parent, false);
        }
        TextView name = (TextView) view.findViewById(R.id.inbox_name);
        TextView text = (TextView) view.findViewById(R.id.inbox_message);
        TextView date = (TextView) view.findViewById(R.id.inbox_date);

        // Assumes every item of the model is a Message.
        Message message = (Message) getItem(position);
        try {
            // The other participant is found from the current user's oid; when no attendee has
            // that oid the name is left blank.
            Attendee other = Attendee.findFirstByOid(Attendee.class, message.getOtherOid(User.getInstance().getOid()));
            name.setText(other != null ? other.displayNameWithSuffix() : null);
            text.setText(message.getText());
            // The send date is read as milliseconds since the epoch.
            date.setText(DateUtility.MESSAGE_DATE_FORMATTER.format(new Date(message.getSendDate())));
        } catch (JSONException e) {
            CCLogger.error(TAG, "getView", "Unable to show message = " + message, e);
            // All three fields are cleared so a recycled row does not keep showing another
            // conversation.
            name.setText(null);
            text.setText(null);
            date.setText(null);
        }
        return view;
    }
}
