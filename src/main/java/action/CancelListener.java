/*
 * Handles the cancel button of the dialog shown before asking for VPN permission: it closes the
 * dialog and shows a long toast with the vpn_permission_denied text, so cancelling reads as a
 * refusal.
 */
package action;

import android.content.DialogInterface;
import android.widget.Toast;

import io.github.alrerel.igniter.MainActivity;
import io.github.alrerel.igniter.R;

/** Cancel on the VPN permission apology: as if the permission were refused. */
public class CancelListener implements DialogInterface.OnClickListener {
    /**
     * The activity used as the toast's context.
     */
    public final MainActivity activity;

    public CancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Toast.makeText(activity, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show();
    }
}
