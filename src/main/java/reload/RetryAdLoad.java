/*
 * Requests a new interstitial using the tag and load callback the activity's loader already holds,
 * so that callback's state carries over to the new attempt.
 */
package reload;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import io.github.alrerel.igniter.MainActivity;

/** Loads the interstitial again with the existing callback, keeping its attempts. */
public class RetryAdLoad implements Runnable {
    public final MainActivity activity;

    public RetryAdLoad(MainActivity activity, int kind) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainActivity.InterstitialLoadCallback loader = activity.interstitialLoader.loader;
        InterstitialAd.load(activity, loader.tag, new AdRequest.Builder().build(), loader);
    }
}
