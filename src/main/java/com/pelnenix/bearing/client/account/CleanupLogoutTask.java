/*
 * Runs the logout cleanup off the main thread while a progress dialog tagged "progress_indicator"
 * is shown, then tells the delegate. On detach the task dismisses its dialog and drops the
 * reference; on attach it takes the new activity and reuses a restored dialog found by tag, or
 * shows a new one.
 */
package com.pelnenix.bearing.client.account;

import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.CustomAsyncTask;
import com.pelnenix.bearing.client.eventguide.dialog.SmallProgressDialog;

public class CleanupLogoutTask extends CustomAsyncTask<Void, Void, Void>
{
	private SmallProgressDialog progress;
	private FragmentActivity activity;
	
	private CleanupLogoutTaskDelegate delegate;

	public CleanupLogoutTask(FragmentActivity activity, CleanupLogoutTaskDelegate delegate)
	{
		super(activity);
		this.activity = activity;
		this.delegate = delegate;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		this.showProgressDialog();
	}
	
	@Override
	protected void onActivityDetached() 
	{
		this.dismissProgressDialog();
		this.progress = null;
	}
	
	@Override
	protected void onActivityAttached() 
	{
		// The new instance of the screen (after a rotation) shows the dialog from now on. The dialog
		// the old instance showed comes back with the saved state; that one is taken over, so it
		// goes when the cleanup ends.
		this.activity = (FragmentActivity) getActivity();
		this.progress = (SmallProgressDialog) this.activity.getSupportFragmentManager().findFragmentByTag("progress_indicator");
		if(this.progress == null)
		{
			this.showProgressDialog();
		}
	}
	
	private void showProgressDialog()
	{
		// A dialog reused by tag keeps its title; only a newly created one gets it set here.
		if(this.progress == null) 
		{
			this.progress = new SmallProgressDialog();
			this.progress.setTitle(this.activity.getString(R.string.dialog_log_out));
		}
		
		if(!this.activity.isFinishing())
		{
			this.progress.show(this.activity.getSupportFragmentManager(), "progress_indicator");
		}
	}
	
	private void dismissProgressDialog()
	{
		// Dismissal is skipped when no dialog is added or the activity is null or finishing.
		if(this.progress != null && this.progress.isAdded() && this.activity != null && !this.activity.isFinishing())
		{
			this.progress.dismissAllowingStateLoss();
		}
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		AuthenticationHelper.cleanupLogout();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result);
		this.dismissProgressDialog();
		
		// A null delegate means nobody is told that cleanup finished.
		if(this.delegate != null)
		{
			this.delegate.cleanupFinished();
		}
	}

}
