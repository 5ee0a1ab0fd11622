/*
 * Dismisses the activity's progress dialog if one has been created; a null dialog is simply
 * skipped.
 */
package runnable;

import io.github.alrerel.igniter.MainActivity;

/** Closes the progress dialog. */
public class RefreshRunnable implements Runnable {
    public final MainActivity activity;

    public RefreshRunnable(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }
}
