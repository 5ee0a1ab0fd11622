/*
 * Settings holder whose toString turns its fields into JSON with Gson, for example {"level":0}.
 */
package app.config;

import com.google.gson.Gson;

/** The user's settings, kept as JSON under pref "22". */
public class AppSettings {
    public int level;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
