/*
 * Checks the shared running config, then either starts ProxyService or, on the UI thread, shows an
 * invalid-config toast and closes the progress dialog.
 */
package action;

import android.content.Intent;
import android.widget.Toast;

import io.github.alrerel.igniter.MainActivity;
import io.github.alrerel.igniter.R;

import service.ProxyService;

import state.AppState;

/** Starts the VPN service when the running config is valid. */
public class ConnectTask implements Runnable {
    public final MainActivity activity;

    public ConnectTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!AppState.config.isValidRunningConfig()) {
            // The toast and the dismiss go through runOnUiThread, so this task may itself run on a
            // background thread; the dialog is closed here only on failure.
            activity.runOnUiThread(() -> {
                Toast.makeText(activity, R.string.invalid_config, Toast.LENGTH_LONG).show();
                activity.progressDialog.dismiss();
            });
            return;
        }
        activity.startService(new Intent(activity, ProxyService.class));
    }
}
