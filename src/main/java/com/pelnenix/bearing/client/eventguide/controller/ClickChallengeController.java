package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.eventguide.click.CameraHolderFragment;
import com.pelnenix.bearing.client.eventguide.click.ClickPhotoSubmissionFragment;
import com.pelnenix.bearing.client.eventguide.dialog.AlertDialogFragment;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

/**
 * Take a photo click challenge.
 *
 */
public class ClickChallengeController extends ActionBarActivity implements
		CameraHolderFragment.OnPhotoChosenCallback, ClickPhotoSubmissionFragment.OnPhotoSubmissionCallback, IScreenLockable {
	private String challengeName;
	private String challengeCode;
	private String challengePoints;
	private String gameShortName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The lock state is applied before the layout is inflated.
		updateLockState();
		
		setContentView(R.layout.click_challenge);
		
		// Force the logo off
		getSupportActionBar().setLogo(new ColorDrawable(0));
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		
		// Set title's text.
		setTitle(com.pelnenix.bearing.R.string.submit_photo);
		
		// With no extras, all four challenge fields stay null and are passed on as null.
		Bundle extras = getIntent().getExtras();	
		if (null != extras) {
			String clickChallengeUrlString = extras.getString("clickChallengeUrlKey");
			setupChallengeInfoFromUrl(clickChallengeUrlString);
		}
		
		//The CameraHolderFragment displays the CameraView when it is open, otherwise it holds the last chosen photo.
		//The fragment is only added on first creation; after a rotation the fragment manager restores it.
		if(savedInstanceState ==null) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			Fragment currentFragment = new CameraHolderFragment();
			fragmentTransaction.replace(R.id.fragment_container, currentFragment);
			fragmentTransaction.commit();
		}
	}
	
	/**
	 * Uri.getQueryParameter returns null for a missing parameter, so an absent value reaches the
	 * preview and the result as null.
	 */
	private void setupChallengeInfoFromUrl(String urlString) {
		Uri clickChallengeUrl = Uri.parse(urlString);
		
		challengeName = clickChallengeUrl.getQueryParameter("challenge_name");
		challengeCode = clickChallengeUrl.getQueryParameter("challenge_code");
		challengePoints = clickChallengeUrl.getQueryParameter("challenge_points");
		gameShortName = clickChallengeUrl.getQueryParameter("game_short_name");
	}
	
	@Override
	public void updateLockState() {
		ScreenLocker.updateLockState(this);
	}
	
	/**
	 * A photo has been taken/chosen.
	 * @param imagePath Path to the photo.
	 */
	@Override
	public void onPhotoChose(String imagePath) {
		//Show a preview with Cancel and Submit buttons.
		//Pass the challenge info (name, code, points) to the preview fragment to show to the user
		Bundle args = new Bundle();
		// These keys must match the ones ClickPhotoSubmissionFragment reads from its arguments.
		args.putString("challenge_code", challengeCode);
		args.putString("challenge_name", challengeName);
		args.putString("challenge_points", challengePoints);
		args.putString("game_short_name", gameShortName);
		args.putString("selected_image_path", imagePath);
		
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment currentFragment = new ClickPhotoSubmissionFragment();
		currentFragment.setArguments(args);
		fragmentTransaction.replace(R.id.fragment_container, currentFragment);
		// Added to the back stack so Back returns to the camera fragment instead of leaving the
		// activity.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * There is no callback for photo not taken vs. select photo cancel.
	 * We will finish this activity when either happens.
	 */
	@Override
	public void onCancelPhotoChosen() {
		finish();
	}

	@Override
	public void onClickSubmitPhoto(String selectedImagePath) {
		//Return to the browser to resume submitting the photo.
		if(!NetworkAvailabilityCheck.isNetworkAvailable()) {
			// When offline, the activity stays open behind the alert so the user can try again.
			AlertDialogFragment alert = new AlertDialogFragment();
			alert.setArguments(
					com.pelnenix.bearing.R.string.cc_no_network, //title
					com.pelnenix.bearing.R.string.no_network_while_submit_photo, //message
					com.pelnenix.bearing.R.string.dismiss); //button
			alert.show(getSupportFragmentManager(), "dialog");
		} else {
			Intent intent = new Intent();
			// The key "selectedImagPath" is spelled this way and must match the key
			// ClickGameController.submitPhotoInBackground reads.
			intent.putExtra("selectedImagPath", selectedImagePath);
			intent.putExtra("challenge_code", challengeCode);
			intent.putExtra("game_short_name", gameShortName);
			// Read by ClickGameController.onActivityResult under request code 100. Only RESULT_OK
			// with data starts the upload.
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back, so it pops the preview before leaving the activity.
				onBackPressed();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
}
