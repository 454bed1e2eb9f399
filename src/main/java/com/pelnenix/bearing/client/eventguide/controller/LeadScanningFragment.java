/*
 * A list screen of stored lead scans. ScansLoader fills the list through LoaderManager id 0, and
 * the rows are shown by a ScansAdapter. Tapping a row launches the lead survey for that scan,
 * using the same context and metadata scheme as the scan screen. The scan action in the menu opens
 * the scanner screen through the Navigator.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.global.controller.ListViewFragment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.Scan;
import com.pelnenix.bearing.client.model.Survey;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.pollingsdk.client.SurveyHelper;
import com.zenlavo.pollingsdk.init.LaunchStatus;
import com.zenlavo.pollingsdk.view.PollingSDKActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LeadScanningFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<List<Scan>> {

    ScansAdapter adapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restartLoader discards any earlier loader with id 0, so each creation reloads the scans
        // and picks up leads added since.
        getLoaderManager().restartLoader(0, null, this);
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        ((EventGuideController) getActivity()).stopBanners();

        adapter = new ScansAdapter(getActivity());
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row item is a Scan. Its oid links the survey answers to that lead as a
                // "Lead" entity.
                Scan scan = (Scan) getListAdapter().getItem(position);
                Map<String,Object> metadata = new HashMap<String, Object>();
                metadata.put("entityType", "Lead");
                metadata.put("entityOid", scan.getOid());
                Survey survey = User.getInstance().getLeadRetrievalSimpleSurvey();
                // With no lead survey configured, the tap does nothing.
                if(survey != null) {
                    UUID surveyContext = Survey.generateSurveyContext(Event.getSelectedEventOid(), survey.getZenlavoSurveyId().toString(), scan.getOid());
                    SurveyHelper.launchSurvey(survey, surveyContext, metadata, new LaunchStatus() {
                        @Override
                        public void call(LaunchStatus.LaunchStateEnum launchStateEnum) {
                            if (launchStateEnum == LaunchStatus.LaunchStateEnum.SUCCESS) {
                                // The callback can arrive after the fragment has left its
                                // activity; in that case the survey UI is not opened.
                                if (LeadScanningFragment.this.getActivity() != null) {
                                    Intent intent = new Intent(LeadScanningFragment.this.getActivity(), PollingSDKActivity.class);
                                    startActivityForResult(intent, 555);
                                }
                            }
                            // Reset whatever the outcome. Non-success states are ignored here,
                            // with no alert.
                            SurveyHelper.isPreparingToLaunchSurvey = false;
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.cc_lead_scanning));
    }

    @Override
    protected int specifyContentViewId() {
        return com.pelnenix.appiZ6sQucn1b.R.layout.view_lead_scans_layout;
    }

    @Override
    protected void setupDataSource(Bundle intentExtras) {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.pelnenix.appiZ6sQucn1b.R.menu.action_scan, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case com.pelnenix.appiZ6sQucn1b.R.id.action_scan:
                // Opens the scanner screen by URL, where a new scan adds a lead.
                Navigator.getInstance().openUrl("nx://leadScanner");
                result = true;
                break;

            default:
                // Other items fall through to the parent fragment's handling.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public Loader<List<Scan>> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; every loader created here is a ScansLoader.
        return new ScansLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<Scan>> loader, List<Scan> data) {
        // Clearing before addAll replaces the rows rather than appending a second copy.
        adapter.clear();
        adapter.addAll(data);
    }

    @Override
    public void onLoaderReset(Loader<List<Scan>> loader) {
        // The adapter is emptied so it keeps no rows from the data of the reset loader.
        adapter.clear();
    }

}
