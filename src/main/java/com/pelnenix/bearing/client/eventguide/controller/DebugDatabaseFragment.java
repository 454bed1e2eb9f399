/*
 * Runs a SQL text typed on a debug screen against the app database and shows the returned rows as
 * plain text. onViewCreated wires the execute button and makes the query and result fields
 * scrollable. executeQuery reads the query and hands it to an AsyncTask, which calls
 * DatabaseQueryHelper on a background thread and formats each row. The text comes back on the UI
 * thread in onPostExecute, and showResults either fills the results field or shows a toast when
 * there is nothing to show.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;

import java.util.Iterator;
import java.util.List;

public class DebugDatabaseFragment extends Fragment {
	private final static String TAG = DebugDatabaseFragment.class.getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.view_debug_database, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int viewId = view.getId();
				// Only the execute button uses this listener; any other id does nothing.
				switch (viewId) {
				case R.id.execute_query_button:
					executeQuery();
					break;
				}
			}
		};

		View executeQuery = view.findViewById(R.id.execute_query_button);
		executeQuery.setOnClickListener(onClickListener);

		EditText queryTextView = (EditText) view.findViewById(R.id.execute_query_text);
		// The null checks let a layout leave out either text field without crashing.
		if (queryTextView != null) {
			enableScrolling(queryTextView);
		}

		TextView resultsTextView = (TextView) view.findViewById(R.id.execute_query_results);
		if (resultsTextView != null) {
			enableScrolling(resultsTextView);
		}
	}

	private void enableScrolling(TextView textView) {
		// The Scroller and ScrollingMovementMethod together let long text scroll by touch inside
		// the field rather than growing the layout.
		textView.setScroller(new Scroller(getActivity()));
		textView.setVerticalScrollBarEnabled(true);
		textView.setMovementMethod(new ScrollingMovementMethod());
	}

	private void executeQuery() {
		View view = getView();
		if (view != null) {
			EditText sqlQuery = (EditText) view.findViewById(R.id.execute_query_text);
			if (sqlQuery != null) {
				// The query is copied into a final local so the background task can read it after
				// this method returns.
				final String query = sqlQuery.getText().toString();
				// An empty field starts no task and shows no message.
				if (!TextUtils.isEmpty(query)) {
					// The query runs in doInBackground off the UI thread; onPostExecute runs back
					// on the UI thread, where views may be touched.
					AsyncTask<Void, Void, String> executeTask = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... args) {
							String results = null;
							try {
								DatabaseQueryHelper queryHelper = new DatabaseQueryHelper();
								List<ContentValues> resultsList = queryHelper.resultsForQuery(query);
								StringBuilder resultsBuilder = new StringBuilder();
								// Each ContentValues is one row, written as key=value pairs in the
								// map's iteration order, with a newline after each row.
								for (ContentValues map : resultsList) {
									Iterator<String> keySet = map.keySet().iterator();
									while (keySet.hasNext()) {
										String key = keySet.next();
										Object value = map.get(key);
										if (resultsBuilder.length() > 0) {
											resultsBuilder.append(", " + key + "=" + value);
										} else {
											resultsBuilder.append(key + "=" + value);
										}
									}
									resultsBuilder.append("\n");
								}
								results = resultsBuilder.toString();
							} catch (RuntimeException e) {
							}
							// Stays null when the query throws a RuntimeException, and showResults
							// then treats it the same as an empty result.
							return results;
						}

						@Override
						protected void onPostExecute(String results) {
							super.onPostExecute(results);
							showResults(results);
						}
					};
					executeTask.execute();
				}
			}
		}
	}

	private void showResults(String results) {
		// Covers both null (the query failed) and "" (the query returned no rows).
		if (TextUtils.isEmpty(results)) {
			Toast.makeText(getActivity(), "No results!", Toast.LENGTH_SHORT).show();
		} else {
			// getView is null if the fragment's view was destroyed before the task finished, and
			// the result is then dropped.
			View view = getView();
			if (view != null) {
				TextView resultsText = (TextView) view.findViewById(R.id.execute_query_results);
				resultsText.setText(results);
			}
		}
	}

}
