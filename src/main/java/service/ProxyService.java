/*
 * A VPN service that reads the config file on each start command. It builds a tun interface with
 * an IPv4 address and a default route, adds IPv6 when enabled, and excludes the apps listed in
 * pref 30. It reports the outcome as a state to the listeners registered through its local binder.
 * A cancel broadcast or disconnect closes the interface and stops the service, and listeners also
 * receive the timings of test GET requests run on the shared executor.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import app.config.ConfigManager;

import config.HttpHolder;

import executor.TaskRunner;

import io.github.alrerel.igniter.R;
import io.github.alrerel.igniter.TrojanConfig;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import manager.AdManager;

import okhttp3.Request;
import okhttp3.Response;

import state.AppState;

/** The VPN: builds the interface from the config file and reports its state to bound listeners. */
public class ProxyService extends VpnService {
    /**
     * Copy-on-write, so the executor thread and the main thread can iterate over it while
     * listeners are added or removed.
     */
    private final List<AdManager.Listener> listeners = new CopyOnWriteArrayList<>();
    private final LocalBinder binder = new LocalBinder();
    private ParcelFileDescriptor descriptor;
    /**
     * -1 means nothing has been reported yet; report sets 1 when an interface is established and 3
     * on failure or disconnect.
     */
    private int state = -1;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnect();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered as not exported, so only broadcasts from this app reach it; the action string
        // comes from a string resource.
        registerReceiver(cancelReceiver, new IntentFilter(getString(R.string.cancel_connecting)), RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate; unregistering a receiver that is not
        // registered would throw.
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and needs VpnService's own binder; every other
        // bind, such as AdManager's, gets the local binder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TrojanConfig config = AppState.readConfig(AppState.configFile());
        // A missing or invalid config reports state 3 and leaves any existing interface untouched.
        if (config == null || !config.isValidRunningConfig()) {
            report(3);
            return START_NOT_STICKY;
        }
        try {
            Builder builder = new Builder()
                    .addAddress(InetAddress.getByName("10.1.0.1"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .setSession(config.getRemoteServerRemark());
            if (config.getEnableIpv6()) {
                // Only when IPv6 is enabled does the interface get a /128 address and a ::/0
                // route; otherwise no IPv6 route is added.
                builder.addAddress(InetAddress.getByName("fd00::1"), 128).addRoute(InetAddress.getByName("::"), 0);
            }
            // Each excluded package is added on its own, so a package that is not installed throws
            // only for itself; empty entries from an empty pref or stray commas are skipped.
            for (String app : ConfigManager.getStringPref(this, "30").split(",")) {
                if (!app.isEmpty()) {
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // establish returns null when the app has not been prepared for VPN use, and that null
            // is reported as state 3.
            descriptor = builder.establish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        report(descriptor != null ? 1 : 3);
        return START_NOT_STICKY;
    }

    /** Closes the interface, reports state 3 and stops the service. */
    public void disconnect() {
        // Closing the descriptor tears the interface down; a null descriptor means nothing is
        // established.
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            descriptor = null;
        }
        report(3);
        // stopSelf ends the started state, but the service stays alive while clients remain bound.
        stopSelf();
    }

    /** Times a GET of the url off the main thread and reports the result. */
    public void openUrl(String url) {
        TaskRunner.Holder.instance.executor.execute(() -> {
            long start = System.currentTimeMillis();
            boolean ok = false;
            String error = "";
            try (Response response = HttpHolder.client.newCall(new Request.Builder().url(url).build()).execute()) {
                ok = response.isSuccessful();
                // A non-2xx reply gives an error like "HTTP 404"; an exception gives its message,
                // or the text "null" if it has none.
                error = ok ? "" : "HTTP " + response.code();
            } catch (Exception e) {
                error = String.valueOf(e.getMessage());
            }
            // The delay covers the whole attempt, failures included; a timeout after OkHttp's
            // default 10 seconds reports roughly 10000 ms with ok false.
            long delay = System.currentTimeMillis() - start;
            // Listeners are called on the executor thread, not the main thread.
            for (AdManager.Listener listener : listeners) {
                listener.onTestResult(url, ok, delay, error);
            }
        });
    }

    private void report(int newState) {
        // The state is kept so that listeners added later receive it through addListener.
        state = newState;
        for (AdManager.Listener listener : listeners) {
            listener.onStateChanged(newState);
        }
    }

    /**
     * An in-process binder that AdManager casts to RemoteService; each call is forwarded to the
     * enclosing service.
     */
    public class LocalBinder extends Binder implements RemoteService {
        @Override
        public void openUrl(String url) {
            ProxyService.this.openUrl(url);
        }

        @Override
        public void disconnect() {
            ProxyService.this.disconnect();
        }

        /** A new listener hears the current state at once, once there is one. */
        @Override
        public void addListener(AdManager.Listener listener) {
            listeners.add(listener);
            if (state != -1) {
                listener.onStateChanged(state);
            }
        }

        @Override
        public void removeListener(AdManager.Listener listener) {
            listeners.remove(listener);
        }
    }
}
