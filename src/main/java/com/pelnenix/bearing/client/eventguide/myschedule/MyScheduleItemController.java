/*
 * Shows one schedule item's detail screen. onCreate first fills the shared invitations map from
 * the intent's schedule item on a background task. When that task completes, the content view is
 * replaced with a DetailFragment for that item, passed as table "schedule_items" and its oid.
 * mDestroyed, set in onDestroy, keeps the late callback from touching a destroyed screen.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.detail.DetailFragment;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.util.DebugConstants;

public class MyScheduleItemController extends MyScheduleBaseController implements InvitationListContainer {
    @SuppressWarnings("unused")
    private static final String TAG = MyScheduleItemController.class.getSimpleName();
    public static final boolean DEBUG = DebugConstants.DEBUG_SCHEDULE;

    /**
     * Set in onDestroy before the superclass runs, and read when the background task completes.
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
        showUpButton(true);

        // initInviteesList runs off the main thread, and onPostExecute runs on it. As a result the
        // invitations map is filled before the detail fragment is created.
        AsyncTask<Void, Void, Void> task = new CustomAsyncTask<Void, Void, Void>(this){
            @Override
            protected Void doInBackground(Void... arg0) {
                initInviteesList();
                return null;
            }
            
            @Override
            protected void onPostExecute(Void res) {
                super.onPostExecute(res);
                showDetailFragment() ;
            }
        };
        task.execute();
    }
    
    private void showDetailFragment() {
        // The task may finish after the user has left, so no fragment is added while finishing or destroyed.
        if (!isFinishing() && !mDestroyed) {
            ScheduleItem item = getIntent().getExtras().getParcelable("schedule_item");
            FragmentManager fractManager = getSupportFragmentManager();
            FragmentTransaction trans = fractManager.beginTransaction();
            
            Bundle args = new Bundle();
            args.putString("tableName", "schedule_items");
            // The fragment receives only the table name and oid, so the item must have an oid.
            args.putString("oid", item.getOid());

            DetailFragment fract = new DetailFragment();
            fract.setArguments(args);
            trans.replace(android.R.id.content, fract );
            // commitAllowingStateLoss does not throw when the task finishes after the instance
            // state has been saved. That transaction may then be lost if the screen is recreated.
            trans.commitAllowingStateLoss();
        }
    }
}
