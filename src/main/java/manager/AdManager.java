/*
 * Binds to ProxyService through a service connection. On connect it registers the caller's
 * listener with the service's binder and hands the binder to that listener; on disconnect the
 * listener receives null. unbind removes the listener before unbinding, so it should follow a bind
 * made with the same context.
 */
package manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import service.ProxyService;
import service.RemoteService;

/** Binds ProxyService and hands it to a listener that it registers with the service. */
public class AdManager {
    public interface Listener {
        /** null when the service is lost. */
        void onServiceConnected(RemoteService service);

        void onStateChanged(int state);

        void onTestResult(String url, boolean ok, long delayMs, String error);
    }

    public final boolean autoCreate;
    private Listener listener;
    private RemoteService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder that is not a RemoteService is ignored, and the listener is not called at
            // all.
            if (binder instanceof RemoteService) {
                service = (RemoteService) binder;
                service.addListener(listener);
                listener.onServiceConnected(service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is gone, so no removeListener call is needed here; the listener learns
            // of the loss through a null.
            service = null;
            listener.onServiceConnected(null);
        }
    };

    /**
     * With autoCreate false, the bind does not create the service, so the connection arrives only
     * once something else has started it.
     */
    public AdManager(boolean autoCreate) {
        this.autoCreate = autoCreate;
    }

    public void bind(Context context, Listener listener) {
        this.listener = listener;
        context.bindService(new Intent(context, ProxyService.class), connection, autoCreate ? Context.BIND_AUTO_CREATE : 0);
    }

    public void unbind(Context context) {
        if (service != null) {
            service.removeListener(listener);
            service = null;
        }
        context.unbindService(connection);
    }
}
