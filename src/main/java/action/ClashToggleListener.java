package action;

import android.net.Uri;
import android.view.View;

import androidx.fragment.app.v_2;

import io.github.alrerel.igniter.MainActivity;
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
        boolean enabled = !v_2.d(activity.getContentResolver(), uri, "enable_clash", true);
        v_2.h(activity.getContentResolver(), uri, "enable_clash", enabled);
        activity.clashToggleView.setText(enabled ? R.string.none : R.string.enable_clash);
    }
}
