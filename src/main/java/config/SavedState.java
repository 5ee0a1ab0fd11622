/*
 * Declares no fields, so its Gson JSON string is always {}.
 */
package config;

import com.google.gson.Gson;

/** What MainActivity keeps across a recreation while connected. */
public class SavedState {
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
