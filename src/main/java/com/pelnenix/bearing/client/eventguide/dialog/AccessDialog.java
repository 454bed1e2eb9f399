/*
 * A confirm-style alert dialog that also carries an AccessDialogBuilder.Type. Callers store the
 * type with setType, and a click delegate that receives this dialog can read it back with getType.
 */
package com.pelnenix.bearing.client.eventguide.dialog;

import com.pelnenix.bearing.client.navigator.access.AccessDialogBuilder;

public class AccessDialog extends AlertDialogFragment {
    AccessDialogBuilder.Type type;

    public AccessDialogBuilder.Type getType() {
        return type;
    }

    public void setType(AccessDialogBuilder.Type type) {
        this.type = type;
    }

    /**
     * Both button labels are resolved from string resources at once, and the flag is passed to
     * setCancelable. The type stays unset until setType is called.
     */
    public static AccessDialog buildDialog(int title, int message, int yesButtonMessage, int noButtonMessage, DialogOnClickListener delegate,
                                           boolean cancelableOnTouchOutside) {
        AccessDialog dialog = new AccessDialog();
        dialog.setDelegate(delegate);
        dialog.setArguments(title,message,yesButtonMessage,noButtonMessage);
        dialog.setCancelable(cancelableOnTouchOutside);
        return dialog;
    }
}
