/*
 * Records the app's files directory in AppState at process start, before any activity or service
 * is created.
 */
package io.github.alrerel.igniter;

import android.app.Application;

import state.AppState;

public class VpnApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppState.dataDir = getFilesDir().getPath();
    }
}
