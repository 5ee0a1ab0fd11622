/*
 * Robolectric tests of choosing a node and of measuring a node's ports. pickFirst drives the full
 * round trip: the start button opens SelectNodeActivity for a result, and the picker is built from
 * that intent. Its first row is tapped once its ping finishes, and the result is fed back to
 * MainActivity. The tests then check the written config file, the pick kept across a restart, the
 * refusal of a node without a password, and pingFastestHost's choice of port.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.config.ConfigManager;
import app.config.ServerEndpoint;

import host.Host;
import host.VpnDevice;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import state.AppState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VpnDevice.class)
public class NodeTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    /** Taps the start button, picks the first node (jp) in the picker and hands the result back. */
    static ServerEndpoint pickFirst(MainActivity activity) {
        activity.startButton.performClick();
        // This recorded intent must be the one passed back in receiveResult, so that Robolectric
        // can match the result to its request.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SelectNodeActivity picker = Robolectric.buildActivity(SelectNodeActivity.class, started.intent).setup().get();
        // The list is taken as the first child of the picker's android.R.id.content view.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The rows show region, remark and, once measured, that the node's closed port does not answer.
        Host.waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list)).getText().toString()
                .equals("Japan jp  " + picker.getString(R.string.ping_failed)));
        list.performItemClick(null, 0, 0);
        assertTrue(picker.isFinishing());
        Intent result = shadowOf(picker).getResultIntent();
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), result);
        Host.idle();
        // The picked endpoint travels back as a Serializable extra.
        return (ServerEndpoint) result.getSerializableExtra(SelectNodeActivity.EXTRA_NODE);
    }

    @Test
    public void pickedNodeIsWrittenSavedAndShownAgainAfterARestart() {
        MainActivity activity = host.launchLoaded();
        ServerEndpoint node = pickFirst(activity);
        TrojanConfig written = AppState.readConfig(AppState.configFile());
        assertEquals(Arrays.asList("127.0.0.1", "pass-jp", "cdn.example"), Arrays.asList(written.getRemoteAddr(), written.getPassword(), written.getSNI()));
        assertEquals(node.getPort(), written.getRemotePort());
        // Pref "12" holds a value after a pick, and the restart below still shows jp instead of
        // the default de.
        assertFalse(ConfigManager.getStringPref(activity, "12").isEmpty());
        assertEquals("Japan jp", activity.statusView.getText().toString());
        MainActivity restarted = host.launchLoaded();
        assertEquals("Japan jp", restarted.statusView.getText().toString());
    }

    @Test
    public void nodeWithoutPasswordIsRejected() throws Exception {
        // Removing the "z" entry strips jp's password from the served config.
        host.configServer.json = host.configServer.json.replace(", \"z\": \"pass-jp\"", "");
        MainActivity activity = host.launchLoaded();
        byte[] before = Files.readAllBytes(Paths.get(AppState.configFile()));
        pickFirst(activity);
        assertEquals(activity.getString(R.string.invalid_config), ShadowToast.getTextOfLatestToast());
        // The config file keeps its exact bytes and the status keeps de, so a rejected node
        // changes nothing.
        assertTrue(Arrays.equals(before, Files.readAllBytes(Paths.get(AppState.configFile()))));
        assertEquals("Germany de", activity.statusView.getText().toString());
    }

    @Test
    public void pingFindsTheListeningPortOrGivesUp() throws Exception {
        ServerEndpoint node = new ServerEndpoint();
        node.host = "127.0.0.1";
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int closed;
            // Opening and then closing a socket gives a loopback port that no longer listens.
            try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                closed = gone.getLocalPort();
            }
            node.ports = new ArrayList<>(Arrays.asList(closed, open.getLocalPort()));
            // With ports [closed, open], the ping comes in below 10000000 and portIndex moves to
            // 1, the open port.
            assertTrue(ConfigManager.pingFastestHost(node) < 10000000L);
            assertEquals(1, node.portIndex);
            node.ports = new ArrayList<>(Arrays.asList(closed));
            // With only the closed port left, the result is exactly 10000000, the give-up value.
            assertEquals(10000000L, ConfigManager.pingFastestHost(node));
        }
    }
}
