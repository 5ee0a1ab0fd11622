/*
 * Robolectric tests of the VPN button and of the connection-test menu item on a loaded
 * MainActivity. ShadowVpnService.setPrepareResult(null) makes VpnService.prepare report that
 * permission is already held; without it, the app asks first. A config counts as valid only after
 * an endpoint is applied. After that, the button starts the service and shows the connected look,
 * and a second click stops it.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.VpnService;

import androidx.appcompat.app.AlertDialog;

import host.ConfigServer;
import host.Host;
import host.VpnDevice;

import java.net.InetAddress;
import java.net.ServerSocket;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDevice.class)
public class VpnTest {
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        activity = host.launchLoaded();
    }

    private int vpnImage() {
        // Returns the resource id that the VPN button's current drawable was created from.
        return shadowOf(activity.vpnButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void vpnButtonConnectsAndStops() {
        ShadowVpnService.setPrepareResult(null);
        MainActivity.applyEndpoint(activity, activity.remoteConfig.endpoints.get(1));
        activity.vpnButton.performClick();
        assertTrue(activity.progressDialog.isShowing());
        // The wait ends once runStartedService returns true; the invalid-config test expects false
        // when no start was requested.
        Host.waitFor(host::runStartedService);
        assertEquals(1, activity.vpnState);
        assertNotNull(VpnDevice.last);
        assertEquals(R.drawable.button_boost_on, vpnImage());
        assertFalse(activity.startButton.isClickable());
        assertFalse(activity.progressDialog.isShowing());
        activity.vpnButton.performClick();
        Host.idle();
        // After stopping, vpnState is 3 rather than 1, so the disconnected look returns and the
        // start button is enabled again.
        assertEquals(3, activity.vpnState);
        assertEquals(R.drawable.button_boost_off, vpnImage());
        assertTrue(activity.startButton.isClickable());
    }

    @Test
    public void withoutThePermissionTheAppAsksAndARefusalIsToasted() {
        activity.vpnButton.performClick();
        AlertDialog apology = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(apology.isShowing());
        // Accepting the apology dialog leads to the system VPN consent intent being started for a
        // result.
        apology.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(VpnService.prepare(activity).filterEquals(asked.intent));
        // A cancelled consent result produces the permission-denied toast.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.vpn_permission_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidConfigIsToastedAndStartsNothing() {
        ShadowVpnService.setPrepareResult(null);
        // No endpoint has been applied, so the config is refused before any service start.
        activity.vpnButton.performClick();
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.invalid_config), ShadowToast.getTextOfLatestToast());
        assertFalse(host.runStartedService());
        assertFalse(activity.progressDialog.isShowing());
    }

    @Test
    public void testConnectionToastsTimeFailureAndMissingService() throws Exception {
        ConfigServer.pointAt("www.google.com", host.configServer.server.url("/"));
        shadowOf(activity).clickMenuItem(2131296343);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("https://www.google.com answered in \\d+ ms"));
        int closed;
        // This port was opened and closed again, so it no longer listens and the second check must
        // fail.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = gone.getLocalPort();
        }
        ConfigServer.pointAt("www.google.com", HttpUrl.get("http://127.0.0.1:" + closed + "/"));
        // Resetting the toasts lets the wait below see only the new one.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(2131296343);
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Loading https://www.google.com failed: "));
        // After onServiceConnected is given null, the check fails at once with load_url_failed as
        // its reason, with no wait needed.
        activity.onServiceConnected(null);
        shadowOf(activity).clickMenuItem(2131296343);
        assertEquals(activity.getString(R.string.load_uri_failed, "https://www.google.com", activity.getString(R.string.load_url_failed)),
                ShadowToast.getTextOfLatestToast());
    }
}
