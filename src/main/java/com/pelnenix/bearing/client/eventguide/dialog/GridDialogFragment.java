/*
 * Shows a titled grid of icon-and-label items in an alert dialog and reports the tapped position
 * to a delegate. buildDialog checks the parallel arrays and stores them, with the title and column
 * count, in the fragment's arguments Bundle, so the platform restores them on recreation.
 * onCreateDialog reads them back, builds one map per item and binds the maps through a
 * SimpleAdapter into the inflated GridView. The delegate is held only in a field set through
 * setDialogOnClickDelegate.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import com.pelnenix.appiZ6sQucn1b.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GridDialogFragment extends DialogFragment {

    private static String DIALOG_TITLE = "dialogTitle";
    private static String TEXTS_ARRAY = "textsArray";
    private static String ICONS_RESOURCE_ARRAY = "iconsResourceArray";
    private static String NUM_OF_COLUMNS = "numOfColumns";

    private static String TEXT = "text";
    private static String ICON = "icon";

    private GridDialogOnItemClickListenerDelegate gridItemClickDelegate;

    public GridDialogOnItemClickListenerDelegate getDialogOnClickDelegate() {
        return gridItemClickDelegate;
    }

    public void setDialogOnClickDelegate(GridDialogOnItemClickListenerDelegate delegate) {
        this.gridItemClickDelegate = delegate;
    }

    /**
     * texts and iconResourceId are parallel, with entry i of each forming item i. Unequal lengths
     * throw IllegalArgumentException, and a null array throws NullPointerException when its length
     * is read.
     */
    public static GridDialogFragment buildDialog(String title, String[] texts, int[] iconResourceId, int numOfColumns) throws IllegalArgumentException {
        if (texts.length != iconResourceId.length) {
            throw new IllegalArgumentException("texts array size not equals to icons array size");
        }
        Bundle bundle = new Bundle();
        bundle.putString(DIALOG_TITLE, title);
        bundle.putStringArray(TEXTS_ARRAY, texts);
        bundle.putIntArray(ICONS_RESOURCE_ARRAY, iconResourceId);
        bundle.putInt(NUM_OF_COLUMNS, numOfColumns);

        GridDialogFragment gridDialogFragment = new GridDialogFragment();
        gridDialogFragment.setArguments(bundle);

        return gridDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString(DIALOG_TITLE);
        String[] texts = getArguments().getStringArray(TEXTS_ARRAY);
        int[] iconResourceId = getArguments().getIntArray(ICONS_RESOURCE_ARRAY);
        // getInt yields 0 when the key is missing, and that value goes straight to setNumColumns.
        int numOfColumns = getArguments().getInt(NUM_OF_COLUMNS);

        builder.setTitle(title);

        GridView gridView = (GridView) getActivity().getLayoutInflater().inflate(R.layout.grid_dialog_fragment, null);

        List<HashMap<String, String>> dataset = new ArrayList<HashMap<String, String>>();

        // Example: texts {"Share", "Save"} with two icon ids give two maps. Each holds its icon id
        // as decimal text under "icon" and its label under "text", because the maps hold only
        // strings.
        for (int i = 0; i < texts.length; i++) {
            HashMap<String, String> element = new HashMap<String, String>();
            element.put(ICON, Integer.toString(iconResourceId[i]));
            element.put(TEXT, texts[i]);
            dataset.add(element);
        }

        // from and the view-id array pair up by index: the icon value binds to grid_element_image
        // and the label binds to grid_element_text.
        String[] from = {ICON, TEXT};

        gridView.setNumColumns(numOfColumns);
        gridView.setAdapter(new SimpleAdapter(getActivity(), dataset, R.layout.grid_dialog_base_item, from, new int[]{R.id.grid_element_image, R.id.grid_element_text}));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed only when a delegate is set; with none, a tap leaves it
                // open.
                if (getDialogOnClickDelegate() != null) {
                    getDialogOnClickDelegate().onItemClick(position);
                    dismiss();
                }
            }
        });
        builder.setView(gridView);


        return builder.create();
    }

    public void show(FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Uses the same "alertDialog" tag as AlertDialogFragment, so a fragment of either kind
        // already held under that tag keeps this one from being shown.
        Fragment previousDialog = fragmentManager.findFragmentByTag("alertDialog");
        if (previousDialog == null) {
            show(fragmentTransaction, "alertDialog");
        }
    }

    public interface GridDialogOnItemClickListenerDelegate {
        /**
         * position is the index into the texts array given to buildDialog, because the dataset
         * keeps that order.
         */
        void onItemClick(int position);
    }
}
