/*
 * Runs the main screen of a VPN client. At startup it reuses a config cached less than a minute
 * ago, or it fetches a server list over HTTP on the executor and hands the result back to the main
 * thread. From that list it picks an endpoint, either the saved one if it is still listed or the
 * first in sort order, and shows it. applyEndpoint writes the chosen endpoint into the shared
 * AppState config file. The connect button follows vpnState, which the listener callbacks set, and
 * remoteService is shared with the menu handlers under stateLock. Banner and interstitial ads are
 * loaded with timed retries, and ad clicks are counted per day to enforce a limit.
 */
package io.github.alrerel.igniter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.VpnService;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;

import action.CancelListener;
import action.ClashToggleListener;
import action.ConnectTask;
import action.DialogHolder;
import action.FirstRunListener;
import action.NodeInfoTask;
import action.StartVpnListener;
import action.UiUpdateTask;

import app.config.ConfigManager;
import config.EndpointOrder;
import config.HttpHolder;
import config.NodeFilter;
import app.config.ResourceIds;
import config.SavedState;
import app.config.ServerConfig;
import app.config.ServerEndpoint;
import app.config.AppSettings;

import dialog.ProgressDialog;

import executor.Task;
import executor.TaskRunner;

import io.github.alrerel.igniter.exempt.activity.ExemptAppActivity;
import io.github.alrerel.igniter.settings.activity.SettingsActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import manager.AdManager;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import profile.ConfigStore;
import profile.ProfileStore;

import reload.RetryAdLoad;

import retry.RetryTask;

import runnable.DelayedTask;
import runnable.RefreshRunnable;
import runnable.SelectNodeCallback;

import service.RemoteService;

import state.AppState;

import status.StatusTask;

import util.AssetUtil;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdManager.Listener {

    /**
     * The errorCode value that means the loaded config has no error; refreshUi and
     * tryRestoreSession compare against it.
     */
    public static final int DEFAULT_CODE = 0;

    public TextView statusView;
    public TextView noticeView;
    public ImageView startButton;
    public ImageView vpnButton;
    public TextView clashToggleView;
    /**
     * Stays -1 until onStateChanged reports a state. The VPN button treats -1 and 3 as "may
     * connect", 1 as "connected, so disconnect", and ignores any other value.
     */
    public int vpnState = -1;

    public ConfigStore configStore;
    /**
     * Bound to this activity as its listener in onCreate and unbound in onDestroy; the listener
     * callbacks at the end of the class arrive through it.
     */
    public final AdManager adManager = new AdManager(true);
    public final Object stateLock = new Object();
    /**
     * Written in onServiceConnected and read by the menu handlers, always inside
     * synchronized(stateLock). Null until a service connects.
     */
    public volatile RemoteService remoteService = null;
    public Activity hostActivity;
    /**
     * Set only after applyEndpoint has accepted and persisted an endpoint; showNodeInfo falls back
     * to it when given null.
     */
    public ServerEndpoint selectedNode = null;
    /**
     * Wall-clock millis of the last fetch or cache restore of remoteConfig.
     */
    public long lastLoadTime = 0;
    /**
     * True from onStop until the next onResume.
     */
    public boolean inBackground = false;

    public ActivityResultLauncher<Intent> vpnPermissionLauncher;
    public ActivityResultLauncher<Intent> selectNodeLauncher;
    public ActivityResultLauncher<Intent> exemptAppLauncher;

    /**
     * Null until fetchRemoteConfig or tryRestoreSession parses a config. initAds, refreshUi,
     * isClickLimitReached's callers and the ad classes read it directly, so they must run after
     * one of those two has set it.
     */
    public ServerConfig remoteConfig;

    public ProgressDialog progressDialog;
    public BannerAdListener bannerListener;
    public InterstitialLoader interstitialLoader;

    /**
     * Three interstitial slots addressed by number 1 to 3 through setAdSlot and getAdSlot. In this
     * class only slot 1 is filled, by InterstitialLoader.
     */
    public InterstitialAd adSlot1;
    public InterstitialAd adSlot2;
    public InterstitialAd adSlot3;

    /**
     * Copies the SNI from remoteConfig and the endpoint's host, port and password into the shared
     * AppState.config. If the result is not a valid running config, only a toast is shown and
     * nothing is persisted, though the in-memory fields stay changed. Otherwise the config file is
     * written and applied, and the endpoint is remembered in selectedNode. The endpoint is also
     * stored as Base64 Java serialization under secure pref "12" for loadSavedNode.
     */
    public static void applyEndpoint(MainActivity activity, ServerEndpoint endpoint) {
        TrojanConfig config = AppState.config;
        config.setSNI(activity.remoteConfig.sni);
        config.setRemoteAddr(endpoint.host);
        config.setRemotePort(endpoint.getPort());
        config.setPassword(endpoint.password);
        if (!AppState.config.isValidRunningConfig()) {
            Toast.makeText(activity, R.string.invalid_config, Toast.LENGTH_LONG).show();
        } else {
            AppState.writeConfig(AppState.config, AppState.configFile());
            AppState.applyConfig(AppState.configFile());
            activity.selectedNode = endpoint;
            String encoded = "";
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream stream = new ObjectOutputStream(bytes);
                stream.writeObject(endpoint);
                stream.close();
                // NO_WRAP is the same flag loadSavedNode decodes with. If
                // serialization fails, "" is stored and loadSavedNode later returns null.
                encoded = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (Exception unused) {
            }
            ConfigManager.saveSecurePref(activity, "12", encoded);
            activity.showNodeInfo(null);
        }
        // Posted on both outcomes, so the status display is refreshed whether or not the endpoint
        // was accepted.
        TaskRunner r = TaskRunner.Holder.instance;
        StatusTask task = new StatusTask(activity, 1);
        r.mainHandler.post(task);
    }

    // Counts the events of the current day; once the daily limit is reached the ads are set up again.
    public static void recordAdClick(MainActivity activity, int source) {
        // The counter belongs to a calendar day. When the stored date differs from today, the old
        // count is dropped before adding one: stored yesterday with 4 gives 1, stored today with 2
        // gives 3.
        String today = ConfigManager.formatDate(System.currentTimeMillis() / 1000L);
        String lastDate = ConfigManager.getStringPref(activity, "10");
        long count = ConfigManager.getLongPref(activity, "11");
        long newCount = (!lastDate.equals(today) ? 0L : count) + 1L;
        ConfigManager.saveSecurePref(activity, "10", today);
        // The date goes through saveSecurePref, but the count is written here as an encoded JSON
        // payload {"v": n} under key "11" in the "data" preferences. isClickLimitReached reads
        // that key back with getLongPref.
        SharedPreferences.Editor editor = activity.getSharedPreferences("data", 0).edit();
        JSONObject object = ConfigManager.createPayload();
        try {
            object.put("v", newCount);
        } catch (JSONException unused) {
        }
        editor.putString("11", ConfigManager.encodeSecureString(object.toString()));
        editor.apply();
        // The check runs after the new count is saved, so the click that reaches the limit
        // triggers initAds at once. With a limit of 3, the third click today rebuilds the ads with
        // blank unit IDs.
        if (activity.isClickLimitReached()) {
            activity.initAds();
        }
    }

    /**
     * Does blocking network I/O and Thread.sleep, so it runs on the executor, never on the main
     * thread. It makes up to three attempts with a 1 s pause after each failure. After three
     * failures the empty string is parsed anyway, so remoteConfig is replaced on every call. It
     * also records the load time and copies the config's level into the stored AppSettings.
     */
    public static String fetchRemoteConfig(MainActivity activity) {
        String result;
        int attempt = 0;
        while (true) {
            // The attempt counter takes the values 0, 1 and 2; on reaching 3 the loop gives up
            // with an empty result.
            if (attempt >= 3) {
                result = "";
                break;
            }
            Request request = new Request.Builder().url("https://config.example/api/main").build();
            try {
                Response response = HttpHolder.client.newCall(request).execute();
                // A non-2xx response is closed to release its connection and then thrown, so it
                // takes the same sleep-and-retry path as a network error.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Get https://config.example/api/main failed:" + response);
                }
                result = response.body().string();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
            attempt++;
        }
        activity.remoteConfig = ConfigManager.parseEncodedServerConfig(result);
        activity.lastLoadTime = System.currentTimeMillis();
        // hostActivity serves as the context for loading and saving the AppSettings stored under
        // secure pref "22".
        Activity host = activity.hostActivity;
        int level = activity.remoteConfig.level;
        AppSettings state = ConfigManager.loadAppSettings(host);
        state.level = level;
        ConfigManager.saveSecurePref(host, "22", state.toString());
        return result;
    }

    /**
     * With ok true it shows the time-expired text built from str and the timestamp. Otherwise it
     * shows the load-failed text built from str and message. Used by the test-connection menu item
     * and by onTestResult.
     */
    public final void showMessage(String str, boolean ok, long timestamp, String message) {
        if (ok) {
            Toast.makeText(getApplicationContext(), getString(R.string.time_expired, str, String.valueOf(timestamp)), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.load_uri_failed, str, message), Toast.LENGTH_LONG).show();
    }

    /**
     * Posts a RefreshRunnable to the main handler after delay milliseconds; refreshUi always
     * passes 500.
     */
    public void delayedRefresh(long delay) {
        TaskRunner r = TaskRunner.Holder.instance;
        RefreshRunnable runnable = new RefreshRunnable(this, 1);
        r.mainHandler.postDelayed(runnable, delay);
    }

    /**
     * While connected, the start button is disabled and dimmed to half opacity, so the node cannot
     * be changed during a session. The disconnected state undoes both.
     */
    public final void setConnectedState(boolean isConnected) {
        if (isConnected) {
            vpnButton.setImageResource(R.drawable.button_boost_on);
            startButton.setClickable(false);
            startButton.setAlpha(0.5f);
        } else {
            vpnButton.setImageResource(R.drawable.button_boost_off);
            startButton.setClickable(true);
            startButton.setAlpha(1.0f);
        }
    }

    /**
     * The remark comes from the argument first, then from selectedNode; with neither, nothing is
     * posted. A remark is shown with a localized region name only if ResourceIds.nameToResId knows
     * it, and otherwise with an empty region. The update is posted to the main handler, so callers
     * on any thread may use this.
     */
    public final void showNodeInfo(ServerEndpoint endpoint) {
        String remark;
        String regionName = "";
        if (endpoint != null) {
            remark = endpoint.remark;
        } else if (selectedNode != null) {
            remark = selectedNode.remark;
        } else {
            remark = null;
        }
        if (remark != null) {
            HashMap<String, Integer> map = ResourceIds.nameToResId;
            if (map.containsKey(remark)) {
                regionName = getString(map.get(remark));
            }
            TaskRunner r = TaskRunner.Holder.instance;
            NodeInfoTask task = new NodeInfoTask(this, remark, regionName);
            r.mainHandler.post(task);
        }
    }

    /**
     * A config cached less than a minute ago is used directly, with no dialog. Otherwise a
     * progress dialog is shown while the fetch runs on the executor, and the raw result is posted
     * back to the main thread in a DelayedTask with zero delay.
     */
    public final void loadConfigAsync() {
        if (tryRestoreSession(false)) {
            return;
        }
        showProgress(null);
        TaskRunner r = TaskRunner.Holder.instance;
        Task getConfigTask = new Task() {
            @Override
            public void run() {
                String config = MainActivity.fetchRemoteConfig(MainActivity.this);
                TaskRunner runner = TaskRunner.Holder.instance;
                DelayedTask task = new DelayedTask(MainActivity.this, config, 1);
                runner.mainHandler.postDelayed(task, 0L);
            }
        };
        r.executor.execute(getConfigTask);
    }

    /**
     * Does nothing when hostActivity is null, destroyed or finishing, because a dialog cannot be
     * shown on such an activity. The dialog cannot be cancelled, and its OK button only dismisses
     * it.
     */
    public final void showAlert(String message) {
        String okText = getString(R.string.ok_button);
        Activity activity = hostActivity;
        if (activity != null) {
            if (activity.isDestroyed() || hostActivity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(hostActivity)
                  .setMessage(message)
                  .setPositiveButton(okText, null)
                  .setCancelable(false)
                  .show();
        }
    }

    /**
     * One dialog is created lazily and reused by every call, with only its text replaced. A null
     * or empty message falls back to the loading text.
     */
    public final void showProgress(String str) {
        if (ConfigManager.isNullOrEmpty(str)) {
            str = getString(R.string.loading);
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.messageView.setText(str);
        progressDialog.show();
    }

    /**
     * Reverses the encoding done in applyEndpoint. Any failure, such as a missing pref, bad Base64
     * or an object that cannot be read back, yields null, which refreshUi treats as "no saved
     * node".
     */
    public final ServerEndpoint loadSavedNode() {
        String rawPref = ConfigManager.getStringPref(this, "12");
        ServerEndpoint endpoint = null;
        try {
            byte[] strBytes = rawPref.getBytes(StandardCharsets.UTF_8);
            byte[] bytes = Base64.decode(strBytes, Base64.NO_WRAP);
            ObjectInputStream stream = new ObjectInputStream(new ByteArrayInputStream(bytes));
            Object obj = stream.readObject();
            stream.close();
            endpoint = (ServerEndpoint) obj;
        } catch (Exception unused) {
        }
        return endpoint;
    }

    public final void initInterstitial() {
        if (remoteConfig == null) System.exit(0);
        // The loader is built once. load() requests only while slot 1 is empty, so repeated calls do
        // not stack requests.
        if (interstitialLoader == null) interstitialLoader = new InterstitialLoader(1);
        if (interstitialLoader != null) interstitialLoader.load();
    }

    public final void initAds() {
        // Once the daily limit is reached, both ad unit IDs and the loader's copy are blanked before
        // the banner and interstitial are set up.
        if (isClickLimitReached()) {
            remoteConfig.bannerUnitId = "";
            remoteConfig.interstitialTag = "";
            if (interstitialLoader != null) interstitialLoader.loader.tag = "";
        }

        MobileAds.initialize(this);
        AdView adView = new AdView(this);
        adView.setAdSize(AdSize.BANNER);
        adView.setId(View.generateViewId());
        adView.setAdUnitId(remoteConfig.bannerUnitId);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 15, 0, 0);
        // The anchor is the notice view found in onCreate, so the banner sits under the notice.
        params.addRule(RelativeLayout.BELOW, R.id.main_text_notice);
        adView.setLayoutParams(params);
        RelativeLayout adLayout = findViewById(R.id.main_layout_ad);
        // A banner from an earlier call is removed and destroyed, so only the new one shows.
        if (bannerListener != null) {
            adLayout.removeView(bannerListener.bannerView);
            bannerListener.bannerView.destroy();
        }
        adLayout.addView(adView, params);

        bannerListener = new BannerAdListener(adView, 5);
        adView.setAdListener(bannerListener);
        bannerListener.reload();
        initInterstitial();
    }

    /**
     * True only when the stored date is today and the count has reached the limit. For example,
     * with a limit of 3, a stored date of today and a count of 3 gives true. A stored date of
     * yesterday with a count of 10 gives false, because that count belongs to the previous day.
     */
    public final boolean isClickLimitReached() {
        ServerConfig config = remoteConfig;
        // The limit comes from remoteConfig.dailyClickLimit; 3 is used when no config is loaded yet
        // or the value is zero or negative.
        long limit = (config == null || config.dailyClickLimit <= 0) ? 3L : config.dailyClickLimit;
        long currentUtc = System.currentTimeMillis() / 1000L;
        String dateStr = ConfigManager.formatDate(currentUtc);
        String lastClickDate = ConfigManager.getStringPref(this, "10");
        long clickCount = ConfigManager.getLongPref(this, "11");
        return dateStr.equals(lastClickDate) && clickCount >= limit;
    }

    /**
     * Must run on the main thread with remoteConfig set. Any error code first shows a hint and
     * schedules another refresh in 500 ms: code 1 means an empty config, code 2 means the service
     * is stopped, and any other value means no network. It then shows the config's notice and
     * alert, sets up ads, warns when there are no endpoints, and picks the node to display.
     */
    public final void refreshUi() {
        ConfigManager.describeNullness(remoteConfig);
        String alert = "";
        int code = remoteConfig.errorCode;
        if (code != DEFAULT_CODE) {
            String errorMsg = getString(R.string.hint_no_net);
            if (code != 1) {
                if (code == 2) {
                    errorMsg = getString(R.string.hint_service_stopped);
                }
            } else {
                errorMsg = getString(R.string.hint_empty_config);
            }
            showAlert(errorMsg);
            delayedRefresh(500L);
        }
        // The notice takes focus, so it is the view that gains focus on this screen.
        if (!ConfigManager.isNullOrEmpty(remoteConfig.notice)) {
            noticeView.setText(remoteConfig.notice);
            noticeView.setVisibility(View.VISIBLE);
            noticeView.setFocusableInTouchMode(true);
            noticeView.setFocusable(true);
            noticeView.requestFocus();
        }
        if (!ConfigManager.isNullOrEmpty(remoteConfig.alert)) {
            showAlert(remoteConfig.alert);
        }
        if (remoteConfig.endpoints.size() == 0) {
            alert = getString(R.string.error_no_nodes);
        }
        // The ads are set up before the no-nodes alert is shown, and they are set up even when the
        // endpoint list is empty.
        initAds();
        if (!ConfigManager.isNullOrEmpty(alert)) {
            showAlert(alert);
        }

        ServerEndpoint savedNode = loadSavedNode();
        ArrayList<ServerEndpoint> endpoints = remoteConfig.endpoints;
        ServerEndpoint result = null;
        // The saved node wins if NodeFilter finds it in the new list; the first match is used.
        // Otherwise the list is sorted ascending by the EndpointOrder key and its first entry is
        // used. For example, if the saved node has been removed from the server list, the
        // lowest-ordered endpoint is shown instead.
        if (endpoints != null && endpoints.size() != 0) {
            List<ServerEndpoint> filtered;
            if (savedNode != null && (filtered = endpoints.stream()
                    .filter(new NodeFilter(savedNode)).collect(Collectors.toList())).size() > 0) {
                result = filtered.get(0);
            } else {
                List<ServerEndpoint> sorted = endpoints.stream()
                        .sorted(Comparator.comparingInt(EndpointOrder.INSTANCE)).collect(Collectors.toList());
                if (sorted.size() > 0) {
                    result = sorted.get(0);
                }
            }
        }
        // result is null when the list is empty; showNodeInfo then falls back to selectedNode.
        showNodeInfo(result);
        delayedRefresh(500L);
    }

    /**
     * Restores remoteConfig from the "data" preferences, where "01" holds the save time in millis
     * and "02" holds the encoded config. The cache counts only when it was saved in the past, less
     * than 60000 ms ago, and holds a non-empty config. Because && binds tighter than ||, force
     * alone skips all of those checks. For example, a cache saved 30 s ago is used, and one saved
     * 90 s ago is not. A parsed config with an error code returns false without refreshing the UI,
     * but remoteConfig still holds it.
     */
    public final boolean tryRestoreSession(boolean force) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = getSharedPreferences("data", 0);
        long savedTime = prefs.getLong("01", 0L);
        String config = ConfigManager.getRawPref(this, "02");
        if (savedTime != 0 && savedTime < now && (now - savedTime) < 60000 && !ConfigManager.isNullOrEmpty(config) || force) {
            lastLoadTime = System.currentTimeMillis();
            remoteConfig = ConfigManager.parseEncodedServerConfig(config);
            if (remoteConfig.errorCode != DEFAULT_CODE) {
                return false;
            }
            refreshUi();
            ConfigManager.describeNullness(remoteConfig);
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostActivity = this;
        setContentView(R.layout.activity_main);

        exemptAppLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            // The result of the exempt app screen is not used.
        });
        vpnPermissionLauncher = registerForActivityResult(new StartActivityForResult(), result -> {
            // RESULT_OK: the permission was granted, so the connection starts on the
            // executor.
            if (result.getResultCode() == RESULT_OK) {
                showProgress(getString(R.string.connecting));
                TaskRunner runner = TaskRunner.Holder.instance;
                ConnectTask task = new ConnectTask(MainActivity.this);
                runner.executor.execute(task);
            } else {
                Toast.makeText(hostActivity, R.string.vpn_permission_denied, Toast.LENGTH_LONG).show();
            }
        });
        // The outcome of node selection, started from onClick, is handled by SelectNodeCallback.
        selectNodeLauncher = registerForActivityResult(new StartActivityForResult(), new SelectNodeCallback(this));
        TextView versionText = findViewById(R.id.main_text_version);
        versionText.setText("3.1");
        noticeView = findViewById(R.id.main_text_notice);
        vpnButton = findViewById(R.id.main_button_vpn);
        vpnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // VpnService.prepare returns null once the user has already granted VPN
                // permission, so the connection starts at once on the executor. Otherwise an
                // explanation dialog appears, and its OK button hands the prepare intent to
                // StartVpnListener. In state 1 a broadcast limited to this package asks the
                // service to stop connecting.
                if (vpnState == -1 || vpnState == 3) {
                    Intent vpnIntent = VpnService.prepare(getApplicationContext());
                    if (vpnIntent == null) {
                        showProgress(getString(R.string.connecting));
                        ConnectTask task = new ConnectTask(MainActivity.this);
                        TaskRunner.Holder.instance.executor.execute(task);
                    } else {
                        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(hostActivity);
                        builder.setMessage(Html.fromHtml(getString(R.string.vpn_permission_apology)));
                        builder.setNegativeButton(R.string.cancel, new CancelListener(MainActivity.this));
                        builder.setPositiveButton(R.string.ok_button, new StartVpnListener(MainActivity.this, vpnIntent));
                        builder.show();
                    }
                } else if (vpnState == 1) {
                    Context context = getApplicationContext();
                    Intent disconnectIntent = new Intent(context.getString(R.string.cancel_connecting));
                    disconnectIntent.setPackage(context.getPackageName());
                    context.sendBroadcast(disconnectIntent);
                }
            }
        });

        startButton = findViewById(R.id.main_button_start);
        startButton.setOnClickListener(this);
        statusView = findViewById(R.id.main_text_configure);
        statusView.setOnClickListener(this);
        clashToggleView = findViewById(R.id.main_text_clash);
        // Read from the app's preferences content provider, with true as the default. When
        // enabled, the toggle shows the R.string.none text.
        boolean clashEnabled = PreferencesClient.getBoolean(getContentResolver(), Uri.parse("content://rocket.service.super/preferences"), "enable_clash", true);
        clashToggleView.setText(clashEnabled ? R.string.none : R.string.enable_clash);
        clashToggleView.setOnClickListener(new ClashToggleListener(this));

        // The CA certificate and the country database go to fixed paths under AppState. The config
        // template is copied, with the last argument false, to the file that applyEndpoint and
        // onPostCreate write and read.
        ConfigManager.copyRawResourceToFile(this, R.raw.config, AppState.getCaCertPath(), true);
        String countryFileName = "Country.mmdb";
        String outPath = AssetUtil.joinPath(AppState.dataDir, countryFileName);
        ConfigManager.copyRawResourceToFile(this, R.raw.country, outPath, true);
        ConfigManager.copyRawResourceToFile(this, R.raw.config_template, AppState.configFile(), false);

        // The shared config must point at the CA certificate before any endpoint is applied to it.
        AppState.config.setCaCertPath(AppState.getCaCertPath());

        configStore = new ProfileStore(AppState.getTemplate(), false, "", 0L);

        adManager.bind(this, this);
        TaskRunner r = TaskRunner.Holder.instance;
        // The content provider write runs on the executor rather than on the main thread.
        Task initPrefsTask = new Task() {
            @Override
            public void run() {
                ContentResolver resolver = MainActivity.this.getContentResolver();
                Uri providerUri = Uri.parse("content://rocket.service.super/preferences");
                PreferencesClient.putBoolean(resolver, providerUri, "first_start", false);
            }
        };
        r.executor.execute(initPrefsTask);
        String versionInfo = ConfigManager.getRawPref(this, "00");
        if (ConfigManager.isNullOrEmpty(versionInfo)) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.first_start_title);
            builder.setMessage(Html.fromHtml(getString(R.string.first_start_content)));
            builder.setCancelable(false);
            // Declining leaves "00" unset, so the first-run dialog appears again on the next
            // start; agreeing is handled by FirstRunListener.
            builder.setNegativeButton(R.string.first_start_exit, DialogHolder.DISMISS);
            builder.setPositiveButton(R.string.first_start_agree, new FirstRunListener(this));
            builder.show();
        } else if (savedInstanceState != null) {
            String jsonData = savedInstanceState.getString("r", null);
            // "r" is only saved while connected; otherwise the screen is loaded as on a fresh start.
            if (ConfigManager.isNullOrEmpty(jsonData)) {
                loadConfigAsync();
                return;
            }
            Gson mapper = new Gson();
            SavedState state = mapper.fromJson(jsonData, SavedState.class);
            // Forcing the restore ignores the cache's age, so after recreation while connected the
            // cached config is reused however old it is; on success the buttons go straight to the
            // connected state.
            boolean restored = tryRestoreSession(true);
            if (restored) {
                setConnectedState(true);
            } else {
                System.exit(0);
            }
        } else {
            loadConfigAsync();
        }
    }

    @Override
    public void onDestroy() {
        if (bannerListener != null) {
            AdView adView = bannerListener.bannerView;
            if (adView != null) {
                adView.destroy();
            }
        }
        super.onDestroy();
        adManager.unbind(this);
    }

    @Override
    public void onResume() {
        inBackground = false;
        if (bannerListener != null) {
            AdView adView = bannerListener.bannerView;
            if (adView != null) {
                if (bannerListener.loaded) {
                    adView.resume();
                } else {
                    bannerListener.reload();
                }
            }
        }
        super.onResume();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TrojanConfig config = AppState.readConfig(AppState.configFile());
        ConfigManager.describeNullness(savedInstanceState);
        ConfigManager.describeNullness(config);
        if (config != null) {
            TrojanConfig configCopy = AppState.config;
            String remoteServerRemark = config.getRemoteServerRemark();
            String remoteAddr = config.getRemoteAddr();
            String sni = config.getSNI();
            int remotePort = config.getRemotePort();
            String password = config.getPassword();
            boolean verifyCert = config.getVerifyCert();
            boolean enableIpv6 = config.getEnableIpv6();
            configCopy.setRemoteServerRemark(remoteServerRemark);
            configCopy.setSNI(sni);
            configCopy.setRemoteAddr(remoteAddr);
            configCopy.setRemotePort(remotePort);
            configCopy.setPassword(password);
            configCopy.setVerifyCert(verifyCert);
            configCopy.setEnableIpv6(enableIpv6);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (vpnState == 1) {
            SavedState state = new SavedState();
            statusView.getText().toString();
            outState.putString("r", state.toString());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_exempt_apps:
                exemptAppLauncher.launch(new Intent(this, ExemptAppActivity.class), null);
                return true;
            case R.id.menu_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            // The service is read under stateLock but called outside it, so the remote call does
            // not hold the lock. With no service, or on a RemoteException, a failure message names
            // the test URL. A successful test reports back through onTestResult.
            case R.id.menu_test_connection:
                RemoteService service;
                synchronized (stateLock) {
                    service = remoteService;
                }
                if (service == null) {
                    showMessage("https://www.google.com", false, 0L, getString(R.string.load_url_failed));
                } else {
                    try {
                        service.openUrl("https://www.google.com");
                    } catch (RemoteException e) {
                        showMessage("https://www.google.com", false, 0L, getString(R.string.load_url_failed_service));
                        e.printStackTrace();
                    }
                }
                return true;
            // Does nothing while no service is connected; a RemoteException is only logged.
            case R.id.menu_disconnect:
                RemoteService service2;
                synchronized (stateLock) {
                    service2 = remoteService;
                }
                if (service2 != null) {
                    try {
                        service2.disconnect();
                    } catch (RemoteException e2) {
                        e2.printStackTrace();
                    }
                }
                return true;
            case 2131296338:
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            // Validity is checked on the main thread first. Writing the config file and saving the
            // profile then run on the executor, and UiUpdateTask is posted back to the UI thread
            // afterwards.
            case R.id.menu_save_profile:
                if (!AppState.config.isValidRunningConfig()) {
                    Toast.makeText(this, R.string.invalid_config, Toast.LENGTH_SHORT).show();
                    return true;
                }
                TaskRunner r = TaskRunner.Holder.instance;
                Task saveProfileTask = new Task() {
                    @Override
                    public void run() {
                        TrojanConfig config = AppState.config;
                        AppState.writeConfig(config, AppState.configFile());
                        MainActivity.this.configStore.save(config);
                        MainActivity activity = MainActivity.this;
                        activity.runOnUiThread(new UiUpdateTask(activity, true));
                    }
                };
                r.executor.execute(saveProfileTask);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (vpnState == 1) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // The start button and the status text both open node selection.
        int viewId = v.getId();
        if (viewId == R.id.main_button_start || viewId == R.id.main_text_configure) {
            selectNodeLauncher.launch(new Intent(this, SelectNodeActivity.class), null);
        }
    }

    @Override
    public void onServiceConnected(RemoteService service) {
        synchronized (stateLock) {
            remoteService = service;
        }
    }

    @Override
    public void onStateChanged(int state) {
        vpnState = state;
        TaskRunner.Holder.instance.mainHandler.post(new StatusTask(this, 1));
    }

    @Override
    public void onTestResult(String url, boolean ok, long delayMs, String error) {
        runOnUiThread(() -> showMessage(url, ok, delayMs, error));
    }

    @Override
    public void onStop() {
        // Pausing the banner here pairs with the resume or reload in onResume.
        inBackground = true;
        if (bannerListener != null) {
            AdView adView = bannerListener.bannerView;
            if (adView != null) {
                adView.pause();
            }
        }
        super.onStop();
    }

    /**
     * Owns the banner view and its retry count. Each load failure adds one retry, and while the
     * count is below 5 a RetryTask is posted after 1 s. The fifth failure gives up and leaves
     * loaded false, so the next onResume tries again.
     */
    public class BannerAdListener extends AdListener {
        public AdView bannerView;
        public boolean loaded = false;
        public int retries;

        public BannerAdListener(AdView adView, int i) {
            bannerView = adView;
        }

        /**
         * Resets loaded and the retry counter, so each explicit reload gets a fresh budget of
         * retries.
         */
        public void reload() {
            loaded = false;
            retries = 0;
            try {
                bannerView.loadAd(new AdRequest.Builder().build());
            } catch (Exception unused) {
                System.exit(0);
            }
        }

        @Override
        public void onAdClicked() {
            // Banner clicks count toward the daily limit just as interstitial clicks do.
            recordAdClick(MainActivity.this, 5);
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            adError.toString();
            retries++;
            if (retries < 5) {
                TaskRunner r = TaskRunner.Holder.instance;
                RetryTask task = new RetryTask(this, 1);
                r.mainHandler.postDelayed(task, 1000L);
                return;
            }
            loaded = false;
        }

        @Override
        public void onAdLoaded() {
            loaded = true;
        }

        @Override
        public void onAdOpened() {
        }
    }

    /**
     * Wraps the single load callback for slot 1, created with remoteConfig's interstitial tag and
     * maxAttempts.
     */
    public class InterstitialLoader {
        public InterstitialLoadCallback loader;

        public InterstitialLoader(int i) {
            String tag = "";
            if (i == 1) {
                tag = MainActivity.this.remoteConfig.interstitialTag;
            }
            loader = new InterstitialLoadCallback(1, MainActivity.this.remoteConfig.maxAttempts, tag);
        }

        public void load() {
            // Requests only while slot 1 is empty, and resets the callback's attempt count and
            // held ad before each request.
            if (MainActivity.getAdSlot(MainActivity.this, 1) == null) {
                loader.attempts = 0;
                loader.ad = null;
                AdRequest request = new AdRequest.Builder().build();
                InterstitialAd.load(hostActivity, loader.tag, request, loader);
            }
        }
    }

    /**
     * Stores the ad in slot 1, 2 or 3; any other slot number is ignored.
     */
    public static void setAdSlot(MainActivity activity, int slot, InterstitialAd ad) {
        if (slot != 1) {
            if (slot != 2) {
                if (slot == 3) {
                    activity.adSlot3 = ad;
                }
            } else {
                activity.adSlot2 = ad;
            }
        } else {
            activity.adSlot1 = ad;
        }
    }

    /**
     * Returns the ad in slot 1, 2 or 3, or null for any other number.
     */
    public static InterstitialAd getAdSlot(MainActivity activity, int slot) {
        if (slot != 1) {
            if (slot != 2) {
                if (slot == 3) {
                    return activity.adSlot3;
                }
                return null;
            }
            return activity.adSlot2;
        }
        return activity.adSlot1;
    }

    /**
     * Each failure adds one attempt, and a RetryAdLoad is posted after 1 s while attempts stay
     * below maxAttempts. With maxAttempts 3, the first two failures retry and the third gives up.
     * With 0 or 1 there is no retry at all.
     */
    public class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        public int attempts;
        public int slotIndex;
        public String tag;
        public long maxAttempts;
        public InterstitialAd ad;

        public InterstitialLoadCallback(int i, long j, String tag) {
            slotIndex = i;
            this.tag = tag;
            maxAttempts = j;
            attempts = 0;
            ad = null;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            attempts++;
            if (attempts < maxAttempts) {
                TaskRunner r = TaskRunner.Holder.instance;
                RetryAdLoad task = new RetryAdLoad(MainActivity.this, 1);
                r.mainHandler.postDelayed(task, 1000L);
                return;
            }
            ad = null;
        }

        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            // Filling the slot stops load() from loading again until the ad is dismissed or fails
            // to show.
            MainActivity.setAdSlot(MainActivity.this, slotIndex, interstitialAd);
            interstitialAd.setFullScreenContentCallback(new AdSlotCallback(slotIndex));
            ad = interstitialAd;
        }
    }

    /**
     * Reacts to full-screen events of the interstitial in one slot. A click counts toward the
     * daily limit, and dismissal or a failure to show empties the slot.
     */
    public class AdSlotCallback extends FullScreenContentCallback {
        public int slot;

        public AdSlotCallback(int i) {
            slot = i;
        }

        @Override
        public void onAdClicked() {
            MainActivity.recordAdClick(MainActivity.this, slot);
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Slot 1 asks for its next ad at once, but only while the config's interstitialEnabled
            // flag is non-zero; otherwise the slot stays empty.
            MainActivity.setAdSlot(MainActivity.this, slot, null);
            if (slot == 1 && MainActivity.this.remoteConfig.interstitialEnabled != 0) {
                MainActivity.this.interstitialLoader.load();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            Objects.toString(adError);
            // Clearing the slot lets the next load() call request a new ad.
            MainActivity.setAdSlot(MainActivity.this, slot, null);
        }

        @Override
        public void onAdImpression() {
            if (slot == 2) {
                throw null;
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
        }
    }
}
