/*
 * A process-wide singleton, created lazily by its holder class, that offers a cached thread pool
 * for background work and a handler that posts to the main thread.
 */
package executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's background executor and a handler on the main thread. */
public class TaskRunner {
    /**
     * Threads are created as demand grows, and this class never shuts the pool down.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static class Holder {
        public static final TaskRunner instance = new TaskRunner();
    }
}
