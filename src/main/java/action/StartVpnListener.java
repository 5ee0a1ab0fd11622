/*
 * On the OK button, launches the held VPN permission intent through the activity's result
 * launcher, whose callback receives the user's answer.
 */
package action;

import android.content.DialogInterface;
import android.content.Intent;

import io.github.alrerel.igniter.MainActivity;

/** OK on the VPN permission apology: asks the system for the permission. */
public class StartVpnListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * The permission intent to launch; this listener does not dismiss the dialog itself.
     */
    public final Intent intent;

    public StartVpnListener(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.vpnPermissionLauncher.launch(intent);
    }
}
