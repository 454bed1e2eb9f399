/*
 * Binds a MessagingModel's messages to list rows in two layouts chosen by message type. Rows of
 * the SENDER type use the sender layout with a grey background and an avatar from the shared
 * handler and loadable; all other types use the receiver layout with a blue background. getView
 * reuses a recycled row only when its holder's view type matches the message's type; otherwise it
 * inflates the right layout and binds a new holder. A null model reads as an empty list, and
 * setModel refreshes the list.
 */
package com.pelnenix.bearing.client.eventguide.messaging.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.messaging.Message;
import com.pelnenix.bearing.client.eventguide.messaging.MessagingModel;
import com.pelnenix.bearing.client.global.controller.list.ADataSourceAdapter;
import com.pelnenix.bearing.client.util.resource.handler.ILoadableHandler;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.LoadableImageView;
import com.pelnenix.view.StyledTextView;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONException;

public class MessagingAdapter extends ADataSourceAdapter {

    private static String TAG = MessagingAdapter.class.getSimpleName();

    private static boolean DEBUG = DebugConstants.DEBUG_MESSAGING;

    // the receiver of the message received the message
    private static final int RECEIVER = Message.Type.SENT.getVal();

    // the sender of the message sent the message
    private static final int SENDER = Message.Type.RECEIVED.getVal();

    private MessagingModel model;

    private LayoutInflater inflater;

    private ILoadableHandler bitmapHandler;

    private ILoadable senderLoadable;

    /**
     * Weak, so the adapter does not keep the context alive; once it is cleared, dimension lookups
     * return -1.
     */
    private WeakReference<Context> contextRef;

    public MessagingAdapter(Context context, ILoadableHandler bitmapHandler, ILoadable senderLoadable) {
        inflater = LayoutInflater.from(context);
        contextRef = new WeakReference<Context>(context);
        this.bitmapHandler = bitmapHandler;
        this.senderLoadable = senderLoadable;
    }

    public void setModel(MessagingModel model) {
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
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        Message message = (Message)getItem(position);
        // A null item is treated as SENDER; the type value is compared with SENDER to pick the
        // layout, so any other type gets the receiver layout.
        return message == null ? SENDER : message.getType().getVal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MessageViewHolder holder = null;

        final int requiredViewType = getItemViewType(position);
        // Casts the recycled view's tag, so every row view must carry a MessageViewHolder tag, as
        // set below.
        boolean recycle = convertView != null && ((MessageViewHolder) convertView.getTag()).getViewType() == requiredViewType;

        if (recycle) {
            holder = ((MessageViewHolder)convertView.getTag());
        } else {
            if (requiredViewType == SENDER) {
                view = inflater.inflate(R.layout.list_item_message_sender, parent, false);
                holder = new SenderViewHolder();
            } else {
                view = inflater.inflate(R.layout.list_item_message_receiver, parent, false);
                holder = new ReceiverViewHolder();
            }

            // make sure subclass bindings are set
            holder.bind(view);

            // The stored holder lets the recycle check read the row's type and reuse its bound
            // views.
            view.setTag(holder);
        }

        final Object item = getItem(position);
        if (item instanceof Message) {
            // Rows whose item is not a Message keep whatever text their views already hold.
            loadView(holder, (Message)item, position);
        }

        return view;
    }

    /**
     * Configures views to represent data.
     * @param holder
     * @param message
     * @param position Posiiton within dataset
     */
    private void loadView(MessageViewHolder holder, Message message, int position) {
        // Sets the text and the send date formatted with MESSAGE_DATE_FORMATTER; a JSONException
        // blanks both fields.
        if (holder != null && message != null) {
            try {
                holder.messageText.setText(message.getText());
                holder.messageText.setTextIsSelectable(true);

                long sendDate = message.getSendDate();
                // getSendDate is used as milliseconds since the epoch by the Date constructor.
                Date date = new Date(sendDate);
                String messageDate = DateUtility.MESSAGE_DATE_FORMATTER.format(date);
                holder.extraMessageText.setText(messageDate);

            } catch (JSONException e) {
                CCLogger.error(TAG, "loadView", "", e);
                holder.messageText.setText("");
                holder.extraMessageText.setText("");
            }
        } else {
            CCLogger.log(TAG, "loadView", "Unable to load view, holder = " + holder + ", message = " + message);
        }
    }

    @Override
    public int getViewTypeCount() {
        // ListView requires every value returned by getItemViewType to be below this count.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public boolean isEmpty() {
        return model == null || model.getCount() == 0;
    }

    abstract class MessageViewHolder {

        StyledTextView messageText;

        StyledTextView extraMessageText;

        /**
         * Stays -1 only until the constructor stores the subclass's type.
         */
        int viewType = -1;

        /**
         * Both defaults are overwritten in the constructor with resource sizes, or with -1 if the
         * context is gone.
         */
        int small = 5;

        int large = 10;

        MessageViewHolder(int viewType) {
            this.viewType = viewType;

            large = convertDpToPixels(R.dimen.padding_message_large);
            small = convertDpToPixels(R.dimen.padding_message_small);
        }

        void bind(View convertView) {
            messageText = (StyledTextView)convertView.findViewById(R.id.message);
            extraMessageText = (StyledTextView)convertView.findViewById(R.id.extra_message);
        }

        int getViewType() {
            return viewType;
        }

        /**
         * Reads the dimension as a pixel size from resources, returning -1 when the context has
         * been collected.
         */
        protected int convertDpToPixels(int dimen) {
            Context context = contextRef.get();
            return context != null ? context.getResources().getDimensionPixelSize(dimen) : -1;
        }
    }

    class ReceiverViewHolder extends MessageViewHolder {

        ReceiverViewHolder() {
            super(RECEIVER);
        }

        @Override
        void bind(View convertView) {
            super.bind(convertView);
            messageText.setBackgroundResource(com.pelnenix.bearing.R.drawable.blue);
            // Padding is larger on the right for receiver rows, where sender rows below use the
            // larger value on the left.
            messageText.setPadding(small, small, large, small);
        }
    }

    class SenderViewHolder extends MessageViewHolder {
        LoadableImageView avatar;

        SenderViewHolder() {
            super(SENDER);
        }

        @Override
        void bind(View convertView) {
            super.bind(convertView);
            messageText.setBackgroundResource(com.pelnenix.bearing.R.drawable.grey);
            messageText.setPadding(large, small, small, small);

            avatar = (LoadableImageView)convertView.findViewById(R.id.sender_thumbnail);
            // Every sender row gets the same handler and loadable, so all of them load the same
            // avatar.
            avatar.setBitmapHandler(bitmapHandler);
            avatar.setLoadable(senderLoadable);
        }
    }
}
