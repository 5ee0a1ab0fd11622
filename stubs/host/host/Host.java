/* The host's part, as Android would play it under Robolectric: launches MainActivity, answers the service
   binding with the real ProxyService binder and runs a started ProxyService. */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.alrerel.igniter.MainActivity;
import io.github.alrerel.igniter.TrojanConfig;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import service.ProxyService;

import state.AppState;

public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ConfigServer configServer;
    public final ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class).create();
    public ActivityController<MainActivity> controller;

    public Host() throws Exception {
        AppState.config = new TrojanConfig();
        VpnDevice.last = null;
        configServer = new ConfigServer();
    }

    /** Launches MainActivity from the launcher intent, with or without the terms accepted before. */
    public MainActivity launch(boolean termsAccepted, Bundle savedState) {
        if (termsAccepted) {
            app.getSharedPreferences("data", 0).edit().putString("00", "3.1").commit();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class),
                service.get().onBind(new Intent(app, ProxyService.class)));
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        controller = savedState == null ? controller.setup() : controller.setup(savedState);
        idle();
        shadowOf(app).clearStartedServices(); // Robolectric lists the binding among the started services
        return controller.get();
    }

    /** Launches with the terms accepted and waits until the fetched config fills the screen. */
    public MainActivity launchLoaded() {
        MainActivity activity = launch(true, null);
        waitFor(() -> app.getSharedPreferences("data", 0).getLong("01", 0) != 0);
        return activity;
    }

    /** Runs the service that the app started, as Android would; false when none was started. */
    public boolean runStartedService() {
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        // Every run passes start id 1, whereas Android gives each start request of a service a new
        // id.
        service.withIntent(started).startCommand(0, 1);
        idle();
        return true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that comes back from other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** What the screen shows: the visible texts, the open dialog's texts and the last toast. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder("[" + activity.getTitle() + "]\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("[dialog]\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("[toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
