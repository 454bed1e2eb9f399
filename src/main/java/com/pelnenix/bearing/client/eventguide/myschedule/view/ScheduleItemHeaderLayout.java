package com.pelnenix.bearing.client.eventguide.myschedule.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.view.StyledLinearLayout;

import java.util.Calendar;
import java.util.TimeZone;

public class ScheduleItemHeaderLayout extends StyledLinearLayout {

	private final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;
	
    public ScheduleItemHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    View indicator;
    
    String hour;
    
    public void setHour(String hour) {
    	this.hour = hour;
    }

    TimeZone tz;

    public void setTz(TimeZone tz) {
    	this.tz = tz;
    }
    
    String date;

    public void setDate(String date) {
    	this.date = date;
    }
    
    /**
     * <p>This method takes a time and a date string.</p>
     * <p>The time parameter is assumed to be of the form 12 am, 1 am, ... 11 pm</p>
     * <p>The date parameter is assumed to be of the form yyyy-MM-dd</p>
     * <p>The TimeZone must of course be in a format supported by the platform</p>
     */
    public void initWithTime(String hour, String date, TimeZone tz) {
    	// The fields are set first because update reads date and tz. The hour is appended after
    	// the date to fit "yyyy-MM-dd h a", so hour must look like "3 pm".
    	setTz(tz);
    	setDate(date);
    	setHour(hour);
    	markerTime = Calendar.getInstance();
    	markerTime.setTime(DateUtility.stringToDate("yyyy-MM-dd h a", String.format("%s %s", date, hour), tz));

    	update(Calendar.getInstance());
    }
    
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Must run before initWithTime or update, which use indicator without a null check.
		indicator = findViewById(R.id.cc_my_schedule_card_current_time_indicator);
    }
    
    private Calendar markerTime;
    
    public void update(Calendar now) {
    	setupCurrentTimeIndicator(now);
    }
    
    /**
     * Shows the indicator only when date is today in tz, markerTime is the current hour and now
     * falls in INTERVAL_00; returns whether it is shown. On any other day visibility is left
     * unchanged and false is returned.
     */
    boolean setupCurrentTimeIndicator(Calendar now) {
    	if(DateUtility.isToday(date, tz)){
    		boolean isCurrentHour = DateUtility.isCurrentHour(markerTime);

    		if(isCurrentHour){
    			boolean shouldShow = (DateUtility.getTimeInterval(now) == ScheduleItem.TimeInterval.INTERVAL_00); 

    			indicator.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    			return shouldShow;
    		}
    		else{
    			indicator.setVisibility(View.GONE);
    		}
    	}
    	return false;
    }
}
