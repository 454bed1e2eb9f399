package com.pelnenix.bearing.client.eventguide.myschedule.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.pelnenix.bearing.client.eventguide.model.list.EventDatesModel;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleListFragment;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.ScheduleViewPager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Pager adapter with one page per day of the event (the dates of an EventDatesModel). Each page is
 * a fragment of the given class, created in the owning fragment's child fragment manager with the
 * day as its arguments ("date" as yyyy-MM-dd and "timeZone", both in the event's time zone, and
 * "scheduleViewType", hourly or cards). It
 * also listens to the pager: the day that becomes current reloads its list, so a change made while
 * another day was shown is there when the user swipes back.
 */
public class SchedulePageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

    private static final String TAG = SchedulePageAdapter.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private final Fragment parent;
    private final ScheduleViewPager viewPager;
    private final Class<? extends Fragment> pageClass;
    private final EventDatesModel model;
    private final SparseArray<Fragment> pages = new SparseArray<Fragment>();
    private int currentItem;
    private TimeZone timeZone = TimeZone.getDefault();
    private boolean hourlyView = true;

    public SchedulePageAdapter(Fragment parent, ScheduleViewPager viewPager, Class<? extends Fragment> pageClass, EventDatesModel model, int currentItem) {
        super(parent.getChildFragmentManager());
        this.parent = parent;
        this.viewPager = viewPager;
        this.pageClass = pageClass;
        this.model = model;
        this.currentItem = currentItem;
    }

    /** The zone the days are shown and queried in (the event's). */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** Whether the days show the hourly list (true) or the cards (false). */
    public void setHourlyView(boolean hourlyView) {
        this.hourlyView = hourlyView;
    }

    @Override
    public int getCount() {
        return model == null ? 0 : model.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        Date day = (Date) model.getItem(position);
        Bundle args = new Bundle();
        args.putString("date", format("yyyy-MM-dd", day));
        args.putString("timeZone", timeZone.getID());
        args.putString("scheduleViewType", hourlyView ? "hourlyView" : "myScheduleCardView");
        if (DEBUG) CCLogger.log(TAG, "getItem", String.format("position = %s, args = %s", position, args));
        return Fragment.instantiate(parent.getActivity(), pageClass.getName(), args);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The day as the tab shows it, e.g. "Tue, Mar 3". */
    @Override
    public CharSequence getPageTitle(int position) {
        return format("EEE, MMM d", (Date) model.getItem(position));
    }

    private String format(String pattern, Date day) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(day);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (DEBUG) CCLogger.log(TAG, "onPageSelected", String.format("position = %s, was = %s, pager item = %s", position, currentItem, viewPager.getCurrentItem()));
        if (position != currentItem) {
            currentItem = position;
            Fragment page = pages.get(position);
            if (page instanceof MyScheduleListFragment) {
                ((MyScheduleListFragment) page).reload();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
