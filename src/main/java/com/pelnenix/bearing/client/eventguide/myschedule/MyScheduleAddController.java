/*
 * Hosts the screen for adding a schedule item, switching between an edit form and an invitee
 * picker. onCreate runs initInviteesList in the background and shows the form without animation
 * only after it finishes. The two fragments are created once and swapped into the content view by
 * replacement. Back from the picker returns to the form with a slide. When the picker reports new
 * invitations, they are merged into the inherited invitations map and the form is shown again. The
 * schedule item being edited is kept here so both fragments can reach it through the getter and
 * setter.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.AddInviteesFragment;
import com.pelnenix.bearing.client.eventguide.myschedule.fragment.MyScheduleAddFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;

import java.util.Map;

import org.json.JSONObject;

public class MyScheduleAddController extends MyScheduleBaseController
{
    private static final String TAG = MyScheduleAddController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    private MyScheduleAddFragment addFragment;
    private AddInviteesFragment inviteesFragment;
    private ScheduleItem currentScheduleItem;
    private Fragment currentFragment;
    /**
     * Set in onDestroy and checked in showFragment, because the onCreate task can finish after the
     * activity is destroyed.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onDestroy() {
        mDestroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Showing the form only in onPostExecute ensures initInviteesList has finished before the
        // form first appears.
        AsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>(this)
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                initInviteesList();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                // The -1 animation ids are never used because animate is false.
                showMyScheduleAddFragment(false, -1, -1);
            }
        };
        task.execute();
    }

    /**
     * If user is currently inside of AddInviteesFragment (invited branch), then pressing the back button
     * will take user back to MyScheduleAddFragment view (scheduleItem edit view)
     */
    @Override
    public void onBackPressed() {
        // Back from the picker returns to the form instead of leaving the activity; from the form
        // it does the default back action.
        if (currentFragment instanceof AddInviteesFragment) {
            showMyScheduleAddFragment();
        } else {
            super.onBackPressed();
        }
    }

    public void showMyScheduleAddFragment(){
        showMyScheduleAddFragment(true, R.anim.enter_from_left, R.anim.exit_to_right);
    }

    private void showMyScheduleAddFragment(boolean animate, int animInAnimation, int animOutAnimation){

        // The cached fragment is reused, so returning from the picker shows the same form
        // instance.
        if(addFragment == null){
            addFragment = new MyScheduleAddFragment();
        }

        showFragment(addFragment, animate, animInAnimation, animOutAnimation);
    }

    public void showAddInvitationFragment(){
        if(inviteesFragment == null){
            inviteesFragment = new AddInviteesFragment();
        }

        showFragment(inviteesFragment, true, R.anim.enter_from_right, R.anim.exit_to_left);
    }

    private void showFragment(Fragment fragment, boolean animate, int animInAnimation, int animOutAnimation){
        // No transaction is started once the activity is finishing or destroyed.
        if(!isFinishing() && !mDestroyed){
            currentFragment = fragment;
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // Each fragment receives the activity's launch extras as its arguments.
            fragment.setArguments(getIntent().getExtras());
            if(animate){
                transaction.setCustomAnimations(animInAnimation, animOutAnimation);
            }
            transaction.replace(android.R.id.content, fragment);
            // commitAllowingStateLoss does not throw when called after state has been saved, at
            // the cost of the change possibly being lost on restore.
            transaction.commitAllowingStateLoss();
        }
    }

    public void onInvitationsAdded(Map<String, JSONObject> newInvitations)
    {
        // Entries with an oid already present overwrite the earlier value; others are added.
        invitations.putAll(newInvitations);
        showMyScheduleAddFragment();
    }

    public void setCurrentScheduleitem(ScheduleItem item)
    {
        this.currentScheduleItem = item;
    }

    public ScheduleItem getCurrentScheduleItem()
    {
        return currentScheduleItem;
    }
}
