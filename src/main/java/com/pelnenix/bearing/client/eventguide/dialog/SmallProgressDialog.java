/*
 * Shows a translucent, title-less progress wheel inside a DialogFragment, either spinning or
 * filled to a set fraction. Callers get an instance from showDialog, then may call setIndefinite,
 * setProgress and setTitle. These store mode, degrees and title in fields, and push them onto the
 * wheel and text view only once the inner dialog has created its views. The inner dialog's onStart
 * reapplies the stored state, and onSaveInstanceState and onCreate carry the three values across
 * fragment re-creation. A cancel reaches the fragment's onCancel, which forwards it to the
 * listener set with setOnCancelListener.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.view.ProgressWheel;

public class SmallProgressDialog extends DialogFragment{

	/**
	 * Set by InnerDialog.onCreate from the inflated layout and null until then, so the setters
	 * check it before touching the view.
	 */
	private ProgressWheel wheel;
	private TextView message;

	private String title;

    //Defaults to indefinite spinning mode
	private Mode mode = Mode.INDEFINITE;

	enum Mode{
		INDEFINITE,
		PROGRESS
	}

	private DialogInterface.OnCancelListener cancelListener;

	/**
	 * Store this as the dialog is rebuilt on orientation change and this will
	 * not persist. Store what mode we are in and at what percent we were at.
	 */
	int degrees = 0;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Null on first creation; otherwise restores the values written by onSaveInstanceState,
		// and valueOf relies on the name stored by mode.name().
		if ( savedInstanceState != null ){
			this.degrees = savedInstanceState.getInt("degrees");
			this.mode = Mode.valueOf(savedInstanceState.getString("mode"));
			this.title = savedInstanceState.getString("title");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new InnerDialog(getActivity());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("degrees", this.degrees);
		savedInstanceState.putString("mode", this.mode.name());
		savedInstanceState.putString("title", this.title);
	}

	public void setOnCancelListener(DialogInterface.OnCancelListener listener){
		cancelListener = listener;
	}

	@Override
	public void onCancel(DialogInterface dialog){
		super.onCancel(dialog);
		if ( null != cancelListener ){
			cancelListener.onCancel(dialog);
		}
	}

	public void setIndefinite(boolean indefinite){
		if ( indefinite ){
			this.mode = Mode.INDEFINITE;
		} else{
			this.mode = Mode.PROGRESS;
		}
	}

	public void setProgress(float progress){
		// Progress is a fraction mapped to wheel degrees, e.g. 0.25 gives 90 and 1.0 gives 360.
		// The value is kept even in INDEFINITE mode so onStart can apply it after a mode change.
		degrees = (int) (progress * 360.0);

		if ( null != wheel ){
			if (Mode.PROGRESS.equals(this.mode) ) {
				wheel.setProgress(degrees);
			}
		}
	}

	public void setTitle(String title){
		this.title = title;
		if ( null != this.message ){
			this.message.setText(title);
		}
	}

	public static SmallProgressDialog showDialog(FragmentManager manager){
		SmallProgressDialog dialog = new SmallProgressDialog();
		FragmentTransaction transaction = manager.beginTransaction();
		// Shown under the tag progress_indicator; the instance is returned so the caller can
		// update or dismiss it.
		dialog.show(transaction, "progress_indicator");
		return dialog;
	}

	private class InnerDialog extends ProgressDialog{

		public InnerDialog(Context context){
			super(context, android.R.style.Theme_Translucent_NoTitleBar);
			setIndeterminate(true);
			// The fragment puts its own cancelable flag and cancel listener over these; its
			// onCancel passes a cancel on to cancelListener.
			setCancelable(false);
			setOnCancelListener(cancelListener);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.view_progress_wheel);
			// These assignments fill the outer fragment's fields, which is how its setters reach
			// the views.
			wheel = (ProgressWheel) findViewById(R.id.dialog_progress_wheel);
			message = (TextView) findViewById(R.id.dialog_progress_text);
		}

		@Override
		public void onStart(){
			super.onStart();
			if ( null != wheel ){
				if ( Mode.PROGRESS.equals(mode) ) {
					wheel.setProgress(degrees);
				} else {
					wheel.spin();
				}
				if ( null != SmallProgressDialog.this.message ){
					message.setText(title);
				}
			}
		}

		@Override
		protected void onStop(){
			super.onStop();
			wheel.stopSpinning();
		}
	}

}
