/*
 * Wraps ContentResolver.call to use the preferences provider's get and put methods, passing the
 * boolean under the value key.
 */
package io.github.alrerel.igniter;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/** Reads and writes one boolean of the app's {@link PreferencesProvider}. */
public class PreferencesClient {
    public static boolean getBoolean(ContentResolver resolver, Uri uri, String key, boolean defaultValue) {
        Bundle extras = new Bundle();
        extras.putBoolean("value", defaultValue);
        // The default travels in extras so the provider can return it for a missing key; if the
        // call returns null, the method also falls back to the default.
        Bundle result = resolver.call(uri, "get", key, extras);
        return result == null ? defaultValue : result.getBoolean("value", defaultValue);
    }

    public static void putBoolean(ContentResolver resolver, Uri uri, String key, boolean value) {
        Bundle extras = new Bundle();
        extras.putBoolean("value", value);
        resolver.call(uri, "put", key, extras);
    }
}
