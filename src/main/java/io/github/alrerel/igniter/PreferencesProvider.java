/*
 * A content provider whose only working entry point is call: put stores a boolean in the
 * preferences file, and any other method name reads one back. The query, insert, update, delete
 * and getType methods do nothing and return null or zero.
 */
package io.github.alrerel.igniter;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/** Booleans shared through content://rocket.service.super/preferences; "get" and "put" by call. */
public class PreferencesProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String key, Bundle extras) {
        SharedPreferences prefs = getContext().getSharedPreferences("preferences", 0);
        // Missing extras read as false, which then serves as the stored value for put and as the
        // default for get.
        boolean value = extras != null && extras.getBoolean("value");
        if ("put".equals(method)) {
            // commit() blocks until the write reaches disk, so the value is persisted before call
            // returns.
            prefs.edit().putBoolean(key, value).commit();
            return null;
        }
        // Any method name other than put, including a misspelled one, is handled as a get.
        Bundle result = new Bundle();
        result.putBoolean("value", prefs.getBoolean(key, value));
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
