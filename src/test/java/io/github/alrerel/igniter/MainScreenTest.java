/*
 * Robolectric tests of MainActivity's first screen against the test config server. They cover the
 * terms dialog on first start and the caching of the fetched config in the "data" preferences: the
 * fetch time in milliseconds goes under "01" and the encoded config under "02". They also cover
 * the alerts for a failing server and for an empty node list, and how the connect controls look
 * after the activity is recreated.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.config.ConfigManager;

import host.ConfigServer;
import host.Host;
import host.VpnDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDevice.class)
public class MainScreenTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** The messages of the alerts shown so far. */
    static List<String> alerts() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView message = dialog.findViewById(android.R.id.message);
            if (message != null) {
                messages.add(message.getText().toString());
            }
        }
        return messages;
    }

    @Test
    public void firstStartAgreeLoadsConfigAndShowsLowestPriorityNode() {
        MainActivity activity = host.launch(false, null);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        // Agreeing starts the config load; the wait ends once a non-zero fetch time is stored
        // under "01".
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> activity.getSharedPreferences("data", 0).getLong("01", 0) != 0);
        assertEquals("3.1", ConfigManager.getRawPref(activity, "00"));
        // The node shown is de, not jp, even though jp comes first in the served list with
        // priority 2.
        assertEquals("Germany de", activity.statusView.getText().toString());
        assertEquals(R.drawable.flag_de, shadowOf(activity.startButton.getDrawable()).getCreatedFromResId());
        assertEquals("Welcome! Four nodes are up today.", activity.noticeView.getText().toString());
        Host.waitFor(() -> !activity.progressDialog.isShowing());
    }

    @Test
    public void cachedConfigServesForAMinute() {
        long now = System.currentTimeMillis();
        // A cache stamped 30 seconds ago is inside the one-minute window, so the launch uses it
        // and the server gets no request.
        host.app.getSharedPreferences("data", 0).edit().putLong("01", now - 30000)
                .putString("02", ConfigServer.encode(host.configServer.json)).commit();
        assertEquals("Germany de", host.launch(true, null).statusView.getText().toString());
        assertEquals(0, host.configServer.server.getRequestCount());
        // At 90 seconds old the cache is stale, so this launch fetches exactly once.
        host.app.getSharedPreferences("data", 0).edit().putLong("01", now - 90000).commit();
        host.launchLoaded();
        assertEquals(1, host.configServer.server.getRequestCount());
    }

    @Test
    public void failingServerShowsServiceStopped() {
        host.configServer.status = 500;
        MainActivity activity = host.launchLoaded();
        // A 500 answer is tried three times in all before the service-stopped alert is shown.
        assertEquals(3, host.configServer.server.getRequestCount());
        assertTrue(alerts().contains(activity.getString(R.string.hint_service_stopped)));
    }

    @Test
    public void configWithoutNodesShowsNoNodesAlert() throws Exception {
        JSONObject config = new JSONObject(host.configServer.json);
        // Under key "c", "b" holds the node list; replacing it with an empty array leaves no nodes
        // to show.
        config.getJSONObject("c").put("b", new JSONArray());
        host.configServer.json = config.toString();
        MainActivity activity = host.launchLoaded();
        assertTrue(alerts().contains(activity.getString(R.string.error_no_nodes)));
    }

    @Test
    public void recreationWhileConnectedKeepsConnectedLook() {
        MainActivity activity = host.launchLoaded();
        // vpnState 1 is the connected value, so after recreation the start button must stay locked
        // while the node name is kept.
        activity.vpnState = 1;
        host.controller.recreate();
        MainActivity recreated = host.controller.get();
        assertFalse(recreated == activity);
        assertFalse(recreated.startButton.isClickable());
        assertEquals("Germany de", recreated.statusView.getText().toString());
    }

    @Test
    public void recreationWhileDisconnectedRestoresTheScreen() {
        MainActivity activity = host.launchLoaded();
        host.controller.recreate();
        // Idling lets the restore work posted during recreation finish before the checks run.
        Host.idle();
        MainActivity recreated = host.controller.get();
        assertFalse(recreated == activity);
        assertTrue(recreated.startButton.isClickable());
        assertEquals("Germany de", recreated.statusView.getText().toString());
    }
}
