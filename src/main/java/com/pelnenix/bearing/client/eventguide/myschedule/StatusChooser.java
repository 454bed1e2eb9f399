/*
 * Shows a dialog listing two choices, ACCEPTED and DECLINED, each drawn with its icon and display
 * text, and reports the tapped choice to a StatusSelectionCallback before closing. The nested
 * adapter's count and the click handler both index the same static states array, so a list
 * position maps straight to a state: position 0 is ACCEPTED and position 1 is DECLINED. Callers
 * create the chooser, call setCallback and then show it; with no callback set, a tap only
 * dismisses the dialog.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;

public class StatusChooser extends DialogFragment implements AdapterView.OnItemClickListener {

    private StatusSelectionCallback callback;

    /**
     * The order here fixes both the row order and the position-to-state mapping; PENDING is not
     * offered as a choice.
     */
    static ScheduleItemInvitee.State[] states = new ScheduleItemInvitee.State[] {ScheduleItemInvitee.State.ACCEPTED,
            ScheduleItemInvitee.State.DECLINED};

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout must hold a ListView with the id android.R.id.list, since the lookup below
        // casts it and uses it without a null check.
        View view = inflater.inflate(R.layout.choose_account, null);
        final ListView list = (ListView) view.findViewById(android.R.id.list);
        StatusAdapter adapter = new StatusAdapter(getActivity(), R.layout.list_item_appointment_status);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // Requested before the dialog is shown, because window features must be requested before
        // the window's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
        if (callback != null) {
            // The position comes from a list whose adapter reports states.length rows, so it stays
            // inside the array.
            callback.onSelection(states[position]);
        }
        // Dismisses whether or not a callback was set.
        dismiss();
    }

    public void setCallback(final StatusSelectionCallback callback) {
        this.callback = callback;
    }

    static class ViewHolder {
        ImageView imageView;
        TextView textView;
    }

    static class StatusAdapter extends ArrayAdapter<ScheduleItemInvitee.State> {

        private LayoutInflater inflater;

        public StatusAdapter(final Context context, final int resource) {
            // The superclass is given no items; getCount and getView read states directly instead.
            super(context, resource);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return states.length;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;
            // Inflates the row and caches its view lookups only for a new row; a recycled row
            // reuses the holder stored in its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.list_item_appointment_status, null);
                holder = new ViewHolder();
                holder.imageView = (ImageView) view.findViewById(R.id.appointment_status_icon);
                holder.textView = (TextView) view.findViewById(R.id.appointment_status_text);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Starts at the pending icon, which remains only for a state matching neither case;
            // both states in the array replace it.
            int imageId = com.pelnenix.bearing.R.drawable.pending_invite;
            switch (states[position]) {
                case ACCEPTED :
                    imageId = com.pelnenix.bearing.R.drawable.accepted_invite;
                    break;
                case DECLINED :
                    imageId = com.pelnenix.bearing.R.drawable.declined_invite;
                    break;
            }
            holder.imageView.setImageDrawable(getContext().getResources().getDrawable(imageId));
            holder.textView.setText(states[position].displayValue());
            return view;
        }
    }
}
