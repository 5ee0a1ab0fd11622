/*
 * Receives the node picker's result and passes the returned endpoint to
 * MainActivity.applyEndpoint. A cancelled result, missing data or a missing extra leaves
 * everything unchanged.
 */
package runnable;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.config.ServerEndpoint;

import io.github.alrerel.igniter.MainActivity;
import io.github.alrerel.igniter.SelectNodeActivity;

/** Applies the node that the node picker returns. */
public class SelectNodeCallback implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public SelectNodeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            // The extra is read back as a Serializable and cast, so the cast would fail if
            // anything other than a ServerEndpoint had been stored under that key.
            ServerEndpoint node = (ServerEndpoint) result.getData().getSerializableExtra(SelectNodeActivity.EXTRA_NODE);
            if (node != null) {
                MainActivity.applyEndpoint(activity, node);
            }
        }
    }
}
