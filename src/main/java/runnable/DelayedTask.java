/*
 * Stores the current time under key 01 and the config text under key 02 of the data preferences,
 * then asks the activity to refresh its UI.
 */
package runnable;

import io.github.alrerel.igniter.MainActivity;

/** On the main thread: caches the fetched config text with its time, then fills the screen. */
public class DelayedTask implements Runnable {
    public final MainActivity activity;
    public final String config;

    public DelayedTask(MainActivity activity, String config, int kind) {
        this.activity = activity;
        this.config = config;
    }

    @Override
    public void run() {
        // apply updates the in-memory preferences at once, so refreshUi already sees both new
        // values even before the disk write ends.
        activity.getSharedPreferences("data", 0).edit()
                .putLong("01", System.currentTimeMillis())
                .putString("02", config)
                .apply();
        activity.refreshUi();
    }
}
