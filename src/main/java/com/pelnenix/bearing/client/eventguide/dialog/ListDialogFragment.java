package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * This DialogFragment returns a simple AlertDialog that can be of three
 * styles. See the ChoiceMode setting.<br/><br/>
 *
 * Other supported options are:<br/>
 * <ul>
 *     <li>A title for the dialog</li>
 *     <li>An array of elements to display. Listeners should be attached since
 *     this object does not themselves listen to the events associated with the dialog
 *     options. Listeners can be attached using the ListDialogOnClickListenerDelegate object</li>
 *     <li>Positive, Negative, And Neutral Button text values</li>
 * </ul>
 */
public class ListDialogFragment extends DialogFragment {
    /**
     * The delegate is kept only in this field, not in the arguments. When the framework recreates
     * the fragment, for example on rotation, it is null until set again, and clicks are then
     * dropped by the null checks.
     */
    private ListDialogOnClickListenerDelegate listItemClickDelegate;

    /**
     * Returns the object used to receive events from this dialog
     */
    public ListDialogOnClickListenerDelegate getDialogOnClickDelegate() {
        return listItemClickDelegate;
    }

    /**
     * Sets the object to delegate events from this dialog to
     * @param listItemClickDelegate
     */
    public void setDialogOnClickDelegate(ListDialogOnClickListenerDelegate listItemClickDelegate) {
        this.listItemClickDelegate = listItemClickDelegate;
    }

    /**
     * Stored in the arguments by ordinal, so reordering these constants changes how existing
     * bundles are read back.
     */
    public enum ChoiceMode {
        NONE,
        SINGLE_CHOICE,
        MULTI_CHOICE
    }

    /**
     * Builds a dialog whose title and items/elements are pulled from a resource
     *
     * @param titleResId
     * @param itemsResId
     */
    public static ListDialogFragment buildDialog(int titleResId, int itemsResId, ChoiceMode choiceMode) {
        // Strings are resolved once, here, through the application context and stored as plain
        // text in the arguments.
        Context context = ApplicationDelegate.getContext();
        String title = context.getString(titleResId);
        String[] items = context.getResources().getStringArray(itemsResId);
        return buildDialog(title, items, choiceMode);
    }

    /**
     * Builds a dialog whose title and items/elements are provided by arguments passed in.
     *
     * @param title
     * @param items
     */
    public static ListDialogFragment buildDialog(String title, String[] items, ChoiceMode choiceMode) {
        // The arguments bundle survives fragment recreation, unlike the click delegate.
        Bundle bundle = buildArguments(title, items, choiceMode);

        ListDialogFragment fragment = new ListDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    private static Bundle buildArguments(String title, String[] items, ChoiceMode choiceMode) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putStringArray("items", items);
        // Ordinal encoding: NONE=0, SINGLE_CHOICE=1, MULTI_CHOICE=2. A null choiceMode throws
        // here.
        bundle.putInt("choiceMode", choiceMode.ordinal());

        return bundle;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Read the bundle for values
        String title = getArguments().getString("title");
        final String[] items = getArguments().getStringArray("items");
        // A missing key defaults to 0, which maps to NONE.
        int choiceModeIndex = getArguments().getInt("choiceMode", 0);
        // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
        final ChoiceMode choiceMode = ChoiceMode.values()[choiceModeIndex];

        // Set the default title and items that will be used in the dialog
        builder.setTitle(title);

        // Determine how to construct the alert dialog
        if (choiceMode == ChoiceMode.NONE) {
            // A plain item list dismisses the dialog on the first tap. NONE and SINGLE_CHOICE both
            // report to doSingleChoiceClick.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    // Deliver event
                    if (getDialogOnClickDelegate() != null) {
                        getDialogOnClickDelegate().doSingleChoiceClick(ListDialogFragment.this, position);
                    }
                }
            });

        } else if (choiceMode == ChoiceMode.SINGLE_CHOICE) {
            // Item 0 starts out selected. Taps report the new position but leave the dialog open.
            builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position) {
                    // Deliver event
                    if (getDialogOnClickDelegate() != null) {
                        getDialogOnClickDelegate().doSingleChoiceClick(ListDialogFragment.this, position);
                    }
                }
            });

        } else {
            // A null checked array means every item starts unchecked.
            builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int position, boolean isChecked) {
                    // Deliver event
                    if (getDialogOnClickDelegate() != null) {
                        getDialogOnClickDelegate().doMultiChoiceClick(ListDialogFragment.this, position, isChecked);
                    }
                }
            });
        }

        // Set the text for positive button
        String buttonText = getArguments().getString("positiveButtonText");
        // buildArguments never writes the button keys. A button appears only when a caller puts a
        // non-empty string under its key, and null or "" omits it.
        if (!TextUtils.isEmpty(buttonText)) {
            builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Deliver event
                    if (getDialogOnClickDelegate() != null) {
                        getDialogOnClickDelegate().doPositiveClick(ListDialogFragment.this);
                    }
                }
            });
        }

        // Set the text for negative button
        buttonText = getArguments().getString("negativeButtonText");
        if (!TextUtils.isEmpty(buttonText)) {
            builder.setNegativeButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Deliver event
                    if (getDialogOnClickDelegate() != null) {
                        getDialogOnClickDelegate().doNegativeClick(ListDialogFragment.this);
                    }
                }
            });
        }

        // Set the text for third (neutral) button
        buttonText = getArguments().getString("neutralButtonText");
        if (!TextUtils.isEmpty(buttonText)) {
            builder.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Deliver event
                    if (getDialogOnClickDelegate() != null) {
                        getDialogOnClickDelegate().doNeutralClick(ListDialogFragment.this);
                    }
                }
            });
        }

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * The "alertDialog" tag is shared. Any fragment already holding it, related or not, stops this
	 * dialog from showing.
	 */
	public void show(FragmentManager supportFragmentManager) {
		FragmentTransaction ft = supportFragmentManager.beginTransaction();
		Fragment prev = supportFragmentManager.findFragmentByTag("alertDialog");
		if (prev == null){
		   // only show when no dialog with this tag is already present
		   this.show(ft, "alertDialog");
		}
	}

	/**
	 * Used as a way to pass through events for actions like onClick using a delegate object
	 */
	public abstract static class ListDialogOnClickListenerDelegate {
		/**
		 * The methods have empty defaults, so subclasses override only the events they care about.
		 */
		public void doSingleChoiceClick(ListDialogFragment dialog, int which){}
		public void doMultiChoiceClick(ListDialogFragment dialog, int which, boolean isChecked){}
		public void doPositiveClick(ListDialogFragment dialog) {}
		public void doNegativeClick(ListDialogFragment dialog) {}
		public void doNeutralClick(ListDialogFragment dialog) {}
	}
}
