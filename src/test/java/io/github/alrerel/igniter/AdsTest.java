/*
 * Robolectric tests of ad click counting and ad load failures on a loaded MainActivity. Clicks are
 * counted in pref "11" against the day stored in "10"; once the count reaches the served daily
 * limit, both ad unit ids are blanked and the banner is rebuilt.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import app.config.ConfigManager;

import host.Host;
import host.VpnDevice;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDevice.class)
public class AdsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /**
     * The current time in epoch seconds, formatted the same way as the day stamp kept under "10".
     */
    private static String today() {
        return ConfigManager.formatDate(System.currentTimeMillis() / 1000L);
    }

    @Test
    public void clicksCountTowardTheDailyLimitThatBlanksTheUnits() {
        MainActivity activity = host.launchLoaded();
        MainActivity.BannerAdListener banner = activity.bannerListener;
        assertTrue(banner.loaded);
        banner.bannerView.performClick();
        assertEquals(1, ConfigManager.getLongPref(activity, "11"));
        assertEquals(today(), ConfigManager.getStringPref(activity, "10"));
        // A click from the slot callback adds to the same total, now 2, which is still below the
        // limit.
        activity.new AdSlotCallback(1).onAdClicked();
        assertEquals("banner-unit-1", activity.remoteConfig.bannerUnitId);
        // The third click brings the count to 3, the served daily limit, so both unit ids become
        // empty.
        banner.bannerView.performClick();
        assertEquals(3, ConfigManager.getLongPref(activity, "11"));
        assertEquals("", activity.remoteConfig.bannerUnitId);
        assertEquals("", activity.remoteConfig.interstitialTag);
        // The old banner is detached and a new listener takes its place; the new one never loads,
        // because its unit id is now empty.
        assertNotSame(banner, activity.bannerListener);
        assertFalse(activity.bannerListener.loaded);
        assertNull(banner.bannerView.getParent());
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.main_layout_ad)).getChildCount()); // the notice and one banner
    }

    @Test
    public void countStoredYesterdayRestartsAtOne() {
        MainActivity activity = host.launchLoaded();
        // The stamp is moved one day back and the encoded count set to 4, so the next click must
        // restart at 1 instead of reaching 5.
        ConfigManager.saveSecurePref(activity, "10", ConfigManager.formatDate(System.currentTimeMillis() / 1000L - 86400));
        activity.getSharedPreferences("data", 0).edit().putString("11", ConfigManager.encodeSecureString("{\"v\":4}")).commit();
        activity.bannerListener.bannerView.performClick();
        assertEquals(1, ConfigManager.getLongPref(activity, "11"));
    }

    @Test
    public void failedLoadsStopAtTheirLimits() {
        host.configServer.json = host.configServer.json.replace("\"d\": \"banner-unit-1\", \"c\": \"interstitial-unit-1\"", "\"d\": \"\", \"c\": \"\"");
        MainActivity activity = host.launchLoaded();
        // Thirty seconds of main-looper time lets every scheduled retry run, so the counts show
        // where the limits stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(5, activity.bannerListener.retries);
        assertFalse(activity.bannerListener.loaded);
        assertEquals(3, activity.interstitialLoader.loader.attempts);
    }
}
