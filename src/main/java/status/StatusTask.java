/*
 * Views may only be touched on the UI thread, so this must run there; it reads vpnState when it
 * runs, not when it is built.
 */
package status;

import io.github.alrerel.igniter.MainActivity;

/** Sets the connect controls from vpnState and closes the progress dialog. */
public class StatusTask implements Runnable {
    public final MainActivity activity;

    public StatusTask(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Only state 1 counts as connected; any other value gives the disconnected look.
        activity.setConnectedState(activity.vpnState == 1);
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
    }
}
