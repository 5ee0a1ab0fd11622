/*
 * Toggles the enable_clash boolean held by the app's preferences provider, then relabels the
 * toggle view to match the value just stored.
 */
package action;

import android.net.Uri;
import android.view.View;

import io.github.alrerel.igniter.MainActivity;
import io.github.alrerel.igniter.PreferencesClient;
import io.github.alrerel.igniter.R;

/** Flips "enable_clash" in the preferences provider and shows what the next tap does. */
public class ClashToggleListener implements View.OnClickListener {
    public final MainActivity activity;

    public ClashToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Uri uri = Uri.parse("content://rocket.service.super/preferences");
        // Reads the current value, defaulting to true when the key is absent, and negates it, so
        // the first tap on a fresh install stores false.
        boolean enabled = !PreferencesClient.getBoolean(activity.getContentResolver(), uri, "enable_clash", true);
        PreferencesClient.putBoolean(activity.getContentResolver(), uri, "enable_clash", enabled);
        // When enabled, the label becomes the none string; otherwise it offers enable_clash again.
        activity.clashToggleView.setText(enabled ? R.string.none : R.string.enable_clash);
    }
}
