/*
 * Array adapter that shows each Scan as a list row with its raw code, plus an icon and help text
 * that depend on whether the scan has been uploaded.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Scan;

class ScansAdapter extends ArrayAdapter<Scan> {

    public ScansAdapter(Context context) {
        super(context, R.layout.list_item_lead_scan);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused and inflated only when none is given; every field is set on
        // each call, so reused rows keep nothing from their previous item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_lead_scan, parent, false);
        }

        final TextView rawCode = (TextView)convertView.findViewById(R.id.raw_code);
        final ImageView uploadStatus = (ImageView)convertView.findViewById(R.id.list_item_lead_status_image);
        final TextView helpText = (TextView)convertView.findViewById(R.id.scan_status_help_text);
        rawCode.setText(getItem(position).getRawCode());
        // Uploaded scans get the lead_uploaded icon and uploaded help text; all others get the
        // pending icon and text.
        if(getItem(position).isUploaded()) {
            uploadStatus.setImageResource(com.pelnenix.bearing.R.drawable.lead_uploaded);
            helpText.setText(com.pelnenix.bearing.R.string.scan_uploaded_help_text);
        } else {
            uploadStatus.setImageResource(com.pelnenix.bearing.R.drawable.lead_pending);
            helpText.setText(com.pelnenix.bearing.R.string.scan_upload_pending_help_text);
        }
        return convertView;
    }
}
