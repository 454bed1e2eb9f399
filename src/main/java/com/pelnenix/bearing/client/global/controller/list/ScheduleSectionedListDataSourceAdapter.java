/*
 * Decorates the section headers of a schedule list. After the base sectioned adapter renders a
 * header, it hides the current-time indicator. When the view is a ScheduleItemHeaderLayout, it
 * then initialises it with the header's date string, the model's query string and the event's time
 * zone.
 */
package com.pelnenix.bearing.client.global.controller.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.model.list.HourlyScheduleItemModel;
import com.pelnenix.bearing.client.eventguide.model.list.ListItem;
import com.pelnenix.bearing.client.eventguide.myschedule.view.ScheduleItemHeaderLayout;
import com.pelnenix.bearing.client.global.model.list.ISectionedModel;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;

import java.util.TimeZone;

/**
 * This special case SectionedListDataSourceAdapter will decorate my schedule list headers.
 */

public class ScheduleSectionedListDataSourceAdapter extends SectionedListDataSourceAdapter {

    private static final Object TAG = ScheduleSectionedListDataSourceAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Time zone of the event given at construction, or the device default when there is none.
     */
    private TimeZone tz;

    public ScheduleSectionedListDataSourceAdapter(Context context, ADataSourceAdapter adapter, ISectionedModel model, int headerResID, int headerTitleID, Event event) {
        super(context, adapter, model, headerResID, headerTitleID);

        if (event != null) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise.
            tz = TimeZone.getTimeZone(event.getTimeZone());
        } else {
            tz = TimeZone.getDefault();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View returnView = super.getView(position, convertView, parent);

        // Only header rows are decorated; data rows come back from the base adapter unchanged.
        if (getItemViewType(position) == _sectionHeaderType) {
            ImageView indicator = (ImageView) returnView.findViewById(R.id.cc_my_schedule_card_current_time_indicator);
            // Reset on every bind so a recycled header starts with the indicator hidden; the
            // header layout must contain this id.
            indicator.setVisibility(View.INVISIBLE);

            // The model must be an HourlyScheduleItemModel, or this cast throws.
            HourlyScheduleItemModel model = (HourlyScheduleItemModel) getModel();
            ListItem<ScheduleItem> listItem = model.getItem(position);

            String queryDate = model.getQuery();
            String listItemDate = listItem.getSectionHeader();

            if (returnView instanceof ScheduleItemHeaderLayout) {
                ((ScheduleItemHeaderLayout)returnView).initWithTime(listItemDate, queryDate,tz);
            }
        }

        return returnView;
    }

}
