/*
 * Builds simple alert dialogs whose title, message and up to three button labels are kept in
 * fields of the fragment rather than in its arguments Bundle. The static buildDialog factories or
 * the setArguments overloads fill those fields. onCreateDialog turns them into an AlertDialog with
 * one shared click listener, and onSaveInstanceState and onCreate carry them across recreation.
 * Button taps are forwarded to a DialogOnClickListener delegate, which may be absent, and both
 * show paths use the fragment tag "alertDialog".
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;

/**
 * A DialogFragment meant to be used for common, simple, alert messages.
 *
 */
public class AlertDialogFragment extends DialogFragment {


    private int layoutResID;
    private String title;
    private String msg;
    private String positiveText;
    private String negativeText;
    private String neutralText;
    /**
     * Zero means no custom title; a nonzero value is a layout id whose root must be a TextView,
     * because onCreateDialog casts the inflated view to one.
     */
    private int customTitleView = 0;

    /**
     * Zero means no icon. The field is protected so subclasses can set it, and it is saved and
     * restored along with the other fields.
     */
    protected int iconResID = 0;

    /**
     * May stay null. Every button branch checks it before calling, so a tap without a delegate
     * does nothing beyond the dialog's own button handling.
     */
    protected DialogOnClickListener onClickDelegate;

    /**
     * Keys for the saved-instance Bundle. onSaveInstanceState writes under these same strings and
     * onCreate reads them back.
     */
    private static String DIALOG_LAYOUTID = "layoutResID";
    private static String DIALOG_ICONID = "iconResID";
    private static String DIALOG_CUSTOM_TITLEID = "customTitleView";
    private static String DIALOG_TITLE = "title";
    private static String DIALOG_MSG = "message";
    private static String BTN_POSITIVE_TEXT = "positiveButtonText";
    private static String BTN_NEGATIVE_TEXT = "negativeButtonText";
    private static String BTN_NEUTRAL_TEXT = "neutralButtonText";

    public static AlertDialogFragment newInstance() {
        return new AlertDialogFragment();
    }


    /**
     * Interface used to set and get the delegate that will react to the user clicking on the buttons.
     * @param delegate The delegate that will handle click events.
     */
    public void setDelegate(DialogOnClickListener delegate){
        this.onClickDelegate = delegate;
    }
    public DialogOnClickListener getDelegate(){
        return this.onClickDelegate;
    }

    /**
     * Button labels come from the platform's yes and no strings, resolved through the application
     * context; no neutral button is set.
     */
    public void setArgumentsWithDefaultButtons(String title, String msg){
        Context applicationContext = ApplicationDelegate.getContext();
        setArguments(title, msg, applicationContext.getString(android.R.string.yes), applicationContext.getString(android.R.string.no));
    }

    /**
     * A null label leaves that button off the dialog, so this overload yields a positive button
     * only.
     */
    public void setArguments(String title, String msg, String positiveButtonText) {
        setArguments(title, msg, positiveButtonText, null, null);
    }

    public void setArguments(String title, String msg, String positiveButtonText, String negativeButtonText) {
        setArguments(title, msg, positiveButtonText, negativeButtonText, null);
    }

    /**
     * Assigns all five fields, setting any absent label to null. This is not
     * Fragment.setArguments(Bundle), so nothing is placed in the fragment's arguments.
     */
    public void setArguments(String title, String msg, String positiveButtonText, String negativeButtonText, String neutralButtonText) {
        this.title = title;
        this.msg = msg;
        this.positiveText = positiveButtonText;
        this.negativeText = negativeButtonText;
        this.neutralText = neutralButtonText;
    }

    public void setArgumentsWithDefaultButtons(int title, int msg) {
        setArguments(title, msg, android.R.string.yes, android.R.string.no);
    }

    /**
     * -1 marks an unwanted button, and the five-argument int overload skips the lookup for it.
     */
    public void setArguments(int title, int msg, int yesButtonMessage){
        setArguments(title, msg, yesButtonMessage, -1);
    }

    public void setArguments(int title, int msg, int yesButtonMessage, int noButtonMessage) {
        setArguments(title, msg, yesButtonMessage, noButtonMessage, -1);
    }

    /**
     * Each resource id is turned into text immediately through the application context. Unlike the
     * String overload, a -1 id leaves the negative or neutral field unchanged instead of clearing
     * it. For example, a later setArguments(t, m, ok) keeps any negative label stored by an
     * earlier call.
     */
    public void setArguments(int title, int msg, int yesButtonMessage, int noButtonMessage, int neutralButtonMessage) {
        Context ctx = ApplicationDelegate.getContext();
        this.title = ctx.getString(title);
        this.msg = ctx.getString(msg);
        this.positiveText = ctx.getString(yesButtonMessage);
        if(noButtonMessage != -1) {
            this.negativeText = ctx.getString(noButtonMessage);
        }
        if(neutralButtonMessage != -1) {
            this.neutralText = ctx.getString(neutralButtonMessage);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the Bundle is null, so the values set through setArguments stand; on
        // recreation the Bundle replaces them. The int reads default to 0 because
        // onSaveInstanceState writes those keys only when the value is nonzero.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            this.title = savedInstanceState.getString(DIALOG_TITLE);
            this.msg = savedInstanceState.getString(DIALOG_MSG);
            this.positiveText = savedInstanceState.getString(BTN_POSITIVE_TEXT);
            this.negativeText = savedInstanceState.getString(BTN_NEGATIVE_TEXT);
            this.neutralText = savedInstanceState.getString(BTN_NEUTRAL_TEXT);
            this.layoutResID = savedInstanceState.getInt(DIALOG_LAYOUTID, 0);
            this.iconResID = savedInstanceState.getInt(DIALOG_ICONID, 0);
            this.customTitleView = savedInstanceState.getInt(DIALOG_CUSTOM_TITLEID, 0);
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Title and message are optional; a null value leaves that part out of the dialog.
        if(title != null){
            builder.setTitle(title);
        }
        if(msg != null){
            builder.setMessage(msg);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());

       // If there is a custom layout defined
       if(layoutResID != 0){
           // Builder.setView() accepts a "Custom View" which could be a layout
           builder.setView(inflater.inflate(layoutResID, null));
       }

       // If there is an Icon defined
       if(iconResID != 0){
           builder.setIcon(iconResID);
       }

       // One listener serves all three buttons and dispatches on the which code. The delegate is
       // re-read on every tap, so a delegate set after the dialog was built still receives the
       // click.
       DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case Dialog.BUTTON_POSITIVE:
                        if(getDelegate() != null){ getDelegate().doPositiveClick(AlertDialogFragment.this); }
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        if(getDelegate() != null){ getDelegate().doNegativeClick(AlertDialogFragment.this); }
                        break;

                    case Dialog.BUTTON_NEUTRAL:
                        if(getDelegate() != null){ getDelegate().doNeutralClick(AlertDialogFragment.this); }

                        break;
                }
            }
        };

        // A button is added only when its label is non-null, so an unset negative or neutral label
        // produces no button.
        if(positiveText != null) {
            builder.setPositiveButton(positiveText, dialogOnClickListener);
        }
        if(negativeText != null) {
            builder.setNegativeButton(negativeText, dialogOnClickListener);
        }
        if(neutralText != null) {
            builder.setNeutralButton(neutralText, dialogOnClickListener);
        }

        // If custom title view defined show it
        if(customTitleView !=0){
            // The custom title view replaces the standard title, and its text is filled from the
            // same title string.
            TextView titleTextView = (TextView)inflater.inflate(customTitleView, null);
            builder.setCustomTitle(titleTextView);
            titleTextView.setText(title);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Strings are written even when null, while int ids are written only when nonzero, which
        // matches the 0 defaults used when onCreate reads them.
        super.onSaveInstanceState(bundle);
        if(layoutResID != 0){
            bundle.putInt(DIALOG_LAYOUTID, layoutResID);
        }
        if(iconResID != 0){
            bundle.putInt(DIALOG_ICONID, iconResID);
        }
        if(customTitleView != 0){
            bundle.putInt(DIALOG_CUSTOM_TITLEID, customTitleView);
        }

        bundle.putString(DIALOG_TITLE, this.title);
        bundle.putString(DIALOG_MSG, this.msg);
        bundle.putString(BTN_POSITIVE_TEXT, this.positiveText );
        bundle.putString(BTN_NEGATIVE_TEXT, this.negativeText);
        bundle.putString(BTN_NEUTRAL_TEXT, this.neutralText );
    }

    @Override
    public void onDestroyView() {
        // When the instance is retained across configuration changes, clearing the dismiss message
        // before the view is torn down keeps that teardown from being delivered as a dismissal.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }


    /**
     * Callers must implement doPositiveClick, while negative and neutral taps default to doing
     * nothing. The two redirect helpers pass their arguments straight to AuthenticationHelper so
     * subclasses can call them from their click handlers.
     */
    public abstract static class DialogOnClickListener{
        public abstract void doPositiveClick(AlertDialogFragment dialog);
        public void doNegativeClick(AlertDialogFragment dialog){};
        public void doNeutralClick(AlertDialogFragment alertDialogFragment) {};

        protected void redirectToLoginPage(Context context, String errorMessage, Bundle bundle) {
            AuthenticationHelper.redirectToLoginPage(context, errorMessage, bundle);
        }

        protected void redirectToLoginPage(Context context, String errorMessage, Bundle bundle,boolean isSwitchAccount,boolean isFromDeeplink){
            AuthenticationHelper.redirectToLoginPage(context, errorMessage, bundle,isSwitchAccount,isFromDeeplink);
        }

    }

    /**
     * Builds an AlertDialog with the given arguments and shows it on the given activity.
     *
     * @param title The title of the Alert Dialog to show
     * @param message The message of the Alert Dialog to show
     * @param positiveText The button text of the Alert Dialog to show
     * @param activity The instance of the Activity that will show the Dialog
     * @param onClickDelegate an instance representing the logic to execute with the click of the button
     * @return the dialog that was just built and shown, or NULL if the activity is null
     */
    public static AlertDialogFragment buildAndShowDialog(int title, int message,
                                                         int positiveText,
                                                         FragmentActivity activity,
                                                         DialogOnClickListener onClickDelegate) {
        // Returns null, building nothing, when the activity is null. This path calls
        // DialogFragment.show with the tag directly, so unlike show(FragmentManager) it does not
        // check whether a fragment already holds "alertDialog".
        AlertDialogFragment alertDialogFragment = null;
        if(activity != null){
            alertDialogFragment = buildDialog(title, message, positiveText, onClickDelegate);
            alertDialogFragment.show(activity.getSupportFragmentManager(), "alertDialog");
        }
        return alertDialogFragment;
    }

    public static AlertDialogFragment buildAndShowDialog(int title, int message,
                                                         int positiveText,
                                                         int negativeText,
                                                         FragmentActivity activity,
                                                         DialogOnClickListener onClickDelegate) {
        AlertDialogFragment alertDialogFragment = null;
        if(activity != null){
            alertDialogFragment = buildDialog(title, message, positiveText, negativeText, onClickDelegate);
            alertDialogFragment.show(activity.getSupportFragmentManager(), "alertDialog");
        }
        return alertDialogFragment;
    }

    /**
     * No negative id is given, so the int setArguments chain supplies -1 for both the negative and
     * neutral buttons and only a positive button appears.
     */
    public static AlertDialogFragment buildDialog(int title, int message, int positiveText, DialogOnClickListener delegate) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setDelegate(delegate);
        alertDialogFragment.setArguments(title, message, positiveText);
        return alertDialogFragment;
    }


    public static AlertDialogFragment buildDialog(String title, String message, String positiveText, String negativeText, DialogOnClickListener delegate) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setDelegate(delegate);
        alertDialogFragment.setArguments(title, message, positiveText, negativeText);
        return alertDialogFragment;
    }

    public static AlertDialogFragment buildDialog(int title, int message, int positiveText, int negativeText, DialogOnClickListener delegate, boolean cancelableOnTouchOutside) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        alertDialogFragment.setDelegate(delegate);
        alertDialogFragment.setArguments(title, message, positiveText, negativeText);
        alertDialogFragment.setCancelable(cancelableOnTouchOutside);
        return alertDialogFragment;
    }

    public static AlertDialogFragment buildDialog(int title, int message, int positiveText, int negativeText, DialogOnClickListener delegate) {
        // Delegates with true, so dialogs from this overload are cancelable.
        AlertDialogFragment alertDialogFragment = buildDialog(title, message, positiveText, negativeText, delegate, true);
        return alertDialogFragment;
    }

    public void show(FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment previousDialog = fragmentManager.findFragmentByTag("alertDialog");
        // The dialog is shown only when the manager holds no fragment tagged "alertDialog";
        // otherwise the call returns without showing anything.
        if(previousDialog == null) {
            show(fragmentTransaction, "alertDialog");
        }
    }

    public void setCustomTitleView(int customTileView){
        // Read the next time onCreateDialog runs.
        this.customTitleView = customTileView;
    }
}
