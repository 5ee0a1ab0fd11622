/*
 * A single-method contract for saving a proxy config as a profile.
 */
package profile;

import io.github.alrerel.igniter.TrojanConfig;

/** Keeps configs as profiles. */
public interface ConfigStore {
    void save(TrojanConfig config);
}
