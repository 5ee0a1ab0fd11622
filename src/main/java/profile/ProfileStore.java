/*
 * Saves a config to a file whose name is the template formatted with the remote address, and
 * records the name, success flag and save time in public fields.
 */
package profile;

import io.github.alrerel.igniter.TrojanConfig;

import state.AppState;

/** Writes each saved config to a file named after its remote address. */
public class ProfileStore implements ConfigStore {
    public final String template;
    public boolean saved;
    public String name;
    public long savedAt;

    public ProfileStore(String template, boolean saved, String name, long savedAt) {
        this.template = template;
        this.saved = saved;
        this.name = name;
        this.savedAt = savedAt;
    }

    @Override
    public void save(TrojanConfig config) {
        // For example, template "%s.json" with address srv gives srv.json.
        name = String.format(template, config.getRemoteAddr());
        saved = AppState.writeConfig(config, name);
        // savedAt is updated even when the write failed.
        savedAt = System.currentTimeMillis();
    }
}
