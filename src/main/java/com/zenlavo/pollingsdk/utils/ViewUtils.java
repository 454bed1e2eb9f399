/*
 * Shows or hides the soft keyboard for one view through the system input method service.
 */
package com.zenlavo.pollingsdk.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers for the survey views.
 */
public class ViewUtils {

    public static void showKeyboard(Context context, View view) {
        // Focus comes first because the keyboard serves the focused view; SHOW_IMPLICIT makes the
        // request only a hint to the system.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
