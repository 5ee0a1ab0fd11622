/*
 * Asks the listener's banner view for a fresh ad, reusing the same listener so its state carries
 * over.
 */
package retry;

import com.google.android.gms.ads.AdRequest;

import io.github.alrerel.igniter.MainActivity;

/** Loads the banner again, keeping its failure count. */
public class RetryTask implements Runnable {
    public final MainActivity.BannerAdListener listener;

    public RetryTask(MainActivity.BannerAdListener listener, int kind) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.bannerView.loadAd(new AdRequest.Builder().build());
    }
}
