/*
 * On agreement, records the accepted terms version in the data preferences under key 00, then
 * starts the activity's asynchronous config load.
 */
package action;

import android.content.DialogInterface;

import io.github.alrerel.igniter.MainActivity;

/** Agree on the terms dialog: remembers the accepted version and loads the config. */
public class FirstRunListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public FirstRunListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // apply() writes to disk in the background, so the load starts without waiting for the
        // save.
        activity.getSharedPreferences("data", 0).edit().putString("00", "3.1").apply();
        activity.loadConfigAsync();
    }
}
