package config;

import json.JsonMapper;

/** What MainActivity keeps across a recreation while connected. */
public class SavedState {
    @Override
    public String toString() {
        return new JsonMapper().serialize(this);
    }
}
