/*
 * Shows a short toast saying whether a profile save succeeded, based on the flag fixed at
 * construction.
 */
package action;

import android.widget.Toast;

import io.github.alrerel.igniter.MainActivity;
import io.github.alrerel.igniter.R;

/** Tells whether the profile was saved. */
public class UiUpdateTask implements Runnable {
    public final MainActivity activity;
    /**
     * True picks profile_saved; false picks profile_not_saved.
     */
    public final boolean saved;

    public UiUpdateTask(MainActivity activity, boolean saved) {
        this.activity = activity;
        this.saved = saved;
    }

    @Override
    public void run() {
        Toast.makeText(activity, saved ? R.string.profile_saved : R.string.profile_not_saved, Toast.LENGTH_SHORT).show();
    }
}
