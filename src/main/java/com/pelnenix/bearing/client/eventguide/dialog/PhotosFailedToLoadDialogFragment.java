/*
 * Declares an empty DialogFragment subclass that adds no behavior.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import android.support.v4.app.DialogFragment;

public class PhotosFailedToLoadDialogFragment extends DialogFragment {
}
