/*
 * Backs a debug menu whose six buttons share one click listener that dispatches on the view id.
 * While the view is being set up, a background task loads every Attendee into the shared attendees
 * field and fills the spinner with "name,oid" entries. The scan-data check reads the spinner's
 * selection back by splitting on the comma, then checks the typed scan strength. The oid field's
 * search action runs a reverse lookup against the same attendees list, which is written on the
 * loader thread and read on the UI thread.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.List;

public class DebugFragment extends Fragment {
	private static final String TAG = DebugFragment.class.getSimpleName();

	EditText scanStrengthEditText;
	TextView scanDataTextView;
	Spinner spinner;
	TextView matchedAttendeeTextView;
	private TextView activeScanIntervalTextView;
	private TextView inactiveIntervalTextView;
	/**
	 * Written by the loader's background thread and read on the UI thread, so volatile makes the
	 * new list visible; it stays null until the load finishes.
	 */
	private volatile List<Attendee> attendees;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_debug_menu, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ids that are not listed fall through and do nothing.
				int i = view.getId();
				switch (i) {
				case R.id.debug_bluetooth_settings:
					openBluetoothSettings(view);
					break;
				case R.id.debug_toggle_smart_networking:
					toggleSmartNetworking(view);
					break;
				case R.id.debug_update_scan_interval:
					updateBluetoothScanInterval(view);
					break;
				case R.id.debug_load_scan_data:
					loadScanData(view);
					break;
				case R.id.debug_send_scan_data:
					sendScanData(view);
					break;
				case R.id.debug_clear_scan_data:
					clearScanData(view);
					break;
				}
			}
		};

		View toggleBluetooth = view.findViewById(R.id.debug_bluetooth_settings);
		toggleBluetooth.setOnClickListener(listener);

		View toggleSocialNetworking = view.findViewById(R.id.debug_toggle_smart_networking);
		toggleSocialNetworking.setOnClickListener(listener);

		View scanIntervalChange = view.findViewById(R.id.debug_update_scan_interval);
		scanIntervalChange.setOnClickListener(listener);

		View sendScanData = view.findViewById(R.id.debug_send_scan_data);
		sendScanData.setOnClickListener(listener);

		View loadScanData = view.findViewById(R.id.debug_load_scan_data);
		loadScanData.setOnClickListener(listener);

		View clearScanData = view.findViewById(R.id.debug_clear_scan_data);
		clearScanData.setOnClickListener(listener);

		spinner = (Spinner) view.findViewById(R.id.debug_scan_data_chooser);
		// The spinner field must be set first, because the task's onPostExecute reads it to attach
		// the adapter.
		initScanOptions();

		scanStrengthEditText = ((EditText) view.findViewById(R.id.debug_scan_strength));
		scanDataTextView = (TextView) view.findViewById(R.id.debug_scan_data);
		matchedAttendeeTextView = ((TextView) view.findViewById(R.id.debug_attendee_found_name));
		EditText attendeeName = (EditText) view.findViewById(R.id.debug_attendee_oid);
		// Only the IME search action triggers the lookup; other actions return false, so the
		// default editor handling goes on.
		attendeeName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					reverseLookupAttendeeByOid(v);
					handled = true;
				}
				return handled;
			}
		});
		// The fields are declared as TextView but are cast to EditText here, so the layout must
		// use EditText for these ids.
		activeScanIntervalTextView = ((EditText) view.findViewById(R.id.debug_scan_interval_active));
		inactiveIntervalTextView = ((EditText) view.findViewById(R.id.debug_scan_interval_inactive));
	}

	private void initScanOptions() {
		AsyncTask<Void, Void, String[]> loadAttendeesAsyncTask = new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				// Replaces the shared list on the background thread before the spinner strings are
				// built from it.
				attendees = SyncObject.allObjectsOfClass(Attendee.class);
				String[] result;
				if (attendees.isEmpty()) {
					result = new String[0];
				} else {
					result = new String[attendees.size()];
					for (int i = 0; i < attendees.size(); i++) {
						Attendee attendee = attendees.get(i);
						// Each entry is "displayName,oid", for example "Ann Lee,abc123";
						// loadScanData splits it back on the comma.
						result[i] = attendee.displayName() + "," + attendee.getOid();
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(String[] result) {
				super.onPostExecute(result);
				// The spinner may be null if the layout lacks it, and the adapter is then skipped.
				if (spinner != null) {
					ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(spinner.getContext(),
							android.R.layout.simple_spinner_dropdown_item, result);
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
							// The spinner's first child is the shown item, and it is recolored
							// black after each selection.
							if (parent.getChildCount() != 0) {
								((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
					spinner.setAdapter(spinnerArrayAdapter);
				}
			}
		};
		loadAttendeesAsyncTask.execute();
	}

	public void updateBluetoothScanInterval(View view) {
		if (!TextUtils.isEmpty(activeScanIntervalTextView.getText())) {
			Long.valueOf(activeScanIntervalTextView.getText().toString());
		}

		if (!TextUtils.isEmpty(inactiveIntervalTextView.getText())) {
			Long.valueOf(inactiveIntervalTextView.getText().toString());
		}
	}

	public void openBluetoothSettings(View view) {
	}

	public void toggleSmartNetworking(View view) {
		Event event = Event.getSelectedEvent();
		// With no selected event, only a toast appears and nothing is saved.
		if (event == null) {
			Toast.makeText(getActivity(), "no selected event!", Toast.LENGTH_SHORT).show();
		} else {
			List<String> features = event.getFeatures();
			event.setFeatures(features);
			try {
				event.save();
			} catch (Exception e) {
			}
			Event.setSelectedEvent(event);
		}
	}

	public void sendScanData(View view) {
		CCLogger.log(TAG, "sendScanData: ");
		// The null view is harmless because clearScanData does not read its parameter.
		clearScanData(null);
	}

	/**
	 * Get the selected attendee and validate the entered scan strength.
	 *
	 * @param view
	 */
	public void loadScanData(View view) {
		if (spinner != null && scanStrengthEditText != null && scanDataTextView != null) {
			String selectedItem = (String) spinner.getSelectedItem();
			if (selectedItem != null) {
				// "Ann Lee,abc123" splits into two parts and uuid becomes "abc123"; a display name
				// containing a comma gives three parts, and the method then does nothing.
				String[] split = selectedItem.split(",");
				String uuid = null;
				if (split.length == 2) {
					uuid = split[1];
					Editable text = scanStrengthEditText.getText();
					// A blank strength field gets the "required" toast instead of the range check.
					if (text != null && !text.toString().isEmpty()) {
						int scanStrength;
						try {
							scanStrength = Integer.parseInt(text.toString());
						} catch (NumberFormatException e) {
							// Text that is not a whole number, such as a lone minus sign, is out of
							// range as well.
							Toast.makeText(view.getContext(), "Scan strength must be between 0 and -100", Toast.LENGTH_SHORT).show();
							return;
						}
						// The range -100..0 is inclusive: -60 passes, while 5 or -101 shows the
						// range toast.
						if (scanStrength <= 0 && scanStrength >= -100) {
							Event.getSelectedEventOid();
						} else {
							Toast.makeText(view.getContext(), "Scan strength must be between 0 and -100", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(view.getContext(), "Scan strength is required!", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	public void clearScanData(View view) {
		if (scanDataTextView != null) {
			scanDataTextView.setText("");
		}
	}

	/**
	 * Load the full name of the attendee for a UUID.
	 *
	 * @param view the {@link TextView} passed to the {@link android.widget.TextView.OnEditorActionListener}. The {@link android.widget.TextView#getText()} should
	 *             contain the uuid to look up.
	 */
	public void reverseLookupAttendeeByOid(View view) {
		// The view must be a TextView, as the editor-action listener supplies.
		TextView textView = (TextView) view;
		String attendeeOidKey = textView.getText().toString();
		boolean foundAttendee = false;

		// Matching is exact and case-sensitive. There is no break, so if oids repeat, the last
		// match is the one displayed. Until the background load has set the list, no attendee is
		// found.
		if (attendees != null) {
			for (Attendee attendee : attendees) {
				if (attendee.getOid().equals(attendeeOidKey)) {
					foundAttendee = true;
					matchedAttendeeTextView.setText(attendee.getDisplayName());
				}
			}
		}
		if (!foundAttendee) {
			// The typed key is echoed in the toast, including an empty string.
			Toast.makeText(getActivity(), String.format("attendee not found for oid %s", attendeeOidKey), Toast.LENGTH_SHORT).show();
		}
	}

}
