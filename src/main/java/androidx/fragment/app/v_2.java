package androidx.fragment.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

/** Reads and writes one boolean of the app's preferences provider. */
public class v_2 {
    public static boolean d(ContentResolver resolver, Uri uri, String key, boolean defaultValue) {
        Bundle extras = new Bundle();
        extras.putBoolean("value", defaultValue);
        Bundle result = resolver.call(uri, "get", key, extras);
        return result == null ? defaultValue : result.getBoolean("value", defaultValue);
    }

    public static void h(ContentResolver resolver, Uri uri, String key, boolean value) {
        Bundle extras = new Bundle();
        extras.putBoolean("value", value);
        resolver.call(uri, "put", key, extras);
    }
}
