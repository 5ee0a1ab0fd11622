/*
 * Holds a dialog listener that closes its dialog and ends the process with status zero.
 */
package action;

import android.content.DialogInterface;

public class DialogHolder {
    /** Exit on the terms dialog: closes it and ends the app. */
    public static final DialogInterface.OnClickListener DISMISS = (dialog, which) -> {
        dialog.dismiss();
        System.exit(0);
    };
}
