/*
 * Lets the user edit the text of one note, which is found through the "oid" argument, shown in an
 * edit field and kept as that field's tag. The Save action view in the options menu calls
 * actionSave, which reads the tag and text back and then leaves the screen, deletes the note,
 * reports that nothing changed, or saves through SocialSharingHandler. Save and delete report
 * failures asynchronously to handleHubError, which shows toasts with the application context
 * captured in onCreate. While the fragment is started the window resizes for the soft keyboard,
 * and onStop sets it back to adjust-nothing.
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnenix.appiZ6sQucn1b.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.socialsharing.SocialSharingHandler;
import com.pelnenix.bearing.client.util.ActionBarMenuItemStyler;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.widget.KeyboardHelper;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.view.StyledEditText;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;

public class MyNoteEditFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = MyNoteEditFragment.class.getSimpleName();

    /**
     * One handler per fragment, shared by saveChanges and delete.
     */
    SocialSharingHandler socialSharingHandler = new SocialSharingHandler();

    /**
     * Captured in onCreate so that handleHubError, which runs from network callbacks, can show
     * toasts without calling getActivity(), which returns null once the fragment is detached.
     */
    private Context appContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called and the Save action view, the only way
        // to trigger actionSave, is never built.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        appContext = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_edit_my_notes, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((EventGuideController) getActivity()).stopBanners();

        // The tag set below carries the note to actionSave. When there are no arguments, no "oid",
        // or no matching record, the tag stays null and Save only leaves the screen.
        StyledEditText textViewNotesText = (StyledEditText) view.findViewById(R.id.cc_my_notes_text);
        Bundle bundle = getArguments();
        if (bundle != null) {
            String oid = bundle.getString("oid");
            CompassItem item = oid != null ? CompassItem.findFirstByOid(CompassItem.class, oid) : null;
            if (item != null) {
                textViewNotesText.setText(item.getMessage());
                textViewNotesText.setTag(item);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        getActivity().setTitle(getString(com.pelnenix.bearing.R.string.my_notes_edit));
        // Resizing keeps the edit field above the keyboard; onStop restores adjust-nothing for the
        // rest of the activity.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Read after setTitle above, so the page-view metric records the edit-notes title.
        CharSequence title = getActivity().getTitle();

        TrackedParameterMap _metricsStringValues = new TrackedParameterMap();
        _metricsStringValues.put(TrackedParameterType.VIEW_TITLE, title);

        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED,
                TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), _metricsStringValues);
    }

    @Override
    public void onStop() {
        super.onStop();

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Copies the arguments, including "oid", into the saved state bundle.
        if (bundle != null && getArguments() != null) {
            bundle.putAll(getArguments());
        }
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Sets the new message on the item before the request is sent, so the object carries the new
     * text whatever the server answers. The caller does not wait: actionSave leaves the screen
     * right after this returns. Success callbacks are ignored, and errors go to handleHubError.
     */
    protected void saveChanges(CompassItem item, String message) {
        item.setMessage(message);
        HttpClientResultCallback saveDelegate = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                // do nothing
            }

            @Override
            public void didFinishRequest(int status, Header[] headers, Object response) {
                // do nothing
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                handleHubError(hubError);
            }
        };

        socialSharingHandler.onSave(item, saveDelegate);
    }

    private void handleHubError(HubError hubError) {
         // DEVICE_OFFLINE shows the queued-request toast, UNAUTHORIZED_REQUEST shows the error's
         // own message, and any other code shows nothing. All codes fall through to the log line
         // below.
         switch (hubError.getStatusCode()) {
            case DEVICE_OFFLINE:
                // Device is offline. Notify the user that this request will be queued.
                Toast.makeText(appContext, com.pelnenix.bearing.R.string.my_notes_queued_request, Toast.LENGTH_SHORT).show();
                break;
            case UNAUTHORIZED_REQUEST:
                Toast.makeText(appContext, hubError.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }

        CCLogger.error(TAG, "handleHubError", String.format("Error sending note request to server. hubError = %s", hubError));

    }

    /**
     * Same callback shape as saveChanges: only errors are acted on, through handleHubError.
     */
    protected void delete(CompassItem item) {
        HttpClientResultCallback deleteDelegate = new HttpClientResultCallback() {
            @Override
            public void didStartRequest() {
                // do nothing
            }

            @Override
            public void didFinishRequest(int status, Header[] headers, Object response) {
                // do nothing
            }

            @Override
            public void didFinishWithError(HubError hubError) {
                handleHubError(hubError);
            }
        };

        socialSharingHandler.deleteItem(item, deleteDelegate);
    }

    /**
     * Pops two back-stack entries, leaving both this editor and the screen beneath it.
     */
    private void exitEditMode() {
        getActivity().getSupportFragmentManager().popBackStack();
        getActivity().getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The title is set again on the custom action view because that view replaces the item's
        // default rendering in the action bar.
        MenuItem menuItem = menu.add(65536, R.id.action_save, 0, com.pelnenix.bearing.R.string.save);
        TextView customActionView = buildSaveMenuActionView();
        customActionView.setText(com.pelnenix.bearing.R.string.save);
        menuItem.setActionView(customActionView);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Requires the host activity to be an EventGuideController for its title colour. A tap on the
     * returned view runs actionSave.
     */
    protected TextView buildSaveMenuActionView() {
        EventGuideController controller = (EventGuideController) getActivity();
        TextView customActionView = ActionBarMenuItemStyler.getStyledTextActionView(
                controller,
                controller.getActionBarTitleColor(),
                android.R.color.holo_blue_light,
                android.R.color.transparent,
                new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionSave();
            }
        });
        return customActionView;
    }

    private void actionSave() {
        // Dismisses the keyboard before any branch below leaves the screen.
        KeyboardHelper.dismissKeyboard(getActivity());

        View view = this.getView();
        if (view != null) {
            StyledEditText textViewNotesText = (StyledEditText) view.findViewById(R.id.cc_my_notes_text);
            if (textViewNotesText != null) {
                CompassItem compassItem = (CompassItem) textViewNotesText.getTag();
                final String newNoteText = textViewNotesText.getText().toString();

                // Branch order matters. With no tagged note, it just leaves. Blank text (for
                // example "   ") deletes the note. Text equal to the stored message (compareTo
                // gives 0, a case-sensitive match) toasts "unchanged", logs metrics and makes no
                // server call. Any other text logs metrics and saves. Every branch ends in
                // exitEditMode.
                if (compassItem == null) {
                    exitEditMode();
                } else if (StringUtils.isBlank(newNoteText)) {
                    delete(compassItem);
                    exitEditMode();
                } else if (newNoteText.compareTo(compassItem.getMessage()) == 0) {
                    Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.my_notes_unchanged_note, Toast.LENGTH_SHORT).show();
                    logNoteTakenMetrics(compassItem, newNoteText);
                    exitEditMode();
                } else {
                    logNoteTakenMetrics(compassItem, newNoteText);
                    saveChanges(compassItem, newNoteText);
                    exitEditMode();
                }
            }
        }
    }

    /**
     * Reports the table name and record oid of the entity the note is attached to, together with
     * the note text.
     */
    private void logNoteTakenMetrics(CompassItem compassItem, String newNoteText) {
        AnalyticsEngine.logNoteTakingMetrics(TrackedParameterContext.ACTION_CONTEXT_MY_NOTES,
                compassItem.getEntityTableName(),
                compassItem.getEntityRecordOid(),
                newNoteText);
    }
}
