package app.config;

import json.JsonMapper;

/** The user's settings, kept as JSON under pref "22". */
public class AppSettings {
    public int level;

    @Override
    public String toString() {
        return new JsonMapper().serialize(this);
    }
}
