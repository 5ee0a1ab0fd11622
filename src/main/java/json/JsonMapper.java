package json;

import com.google.gson.Gson;

public class JsonMapper {
    private static final Gson GSON = new Gson();

    /** Returns null for null or empty text. */
    public <T> T deserialize(String text, Class<T> type) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return GSON.fromJson(text, type);
    }

    public String serialize(Object value) {
        return GSON.toJson(value);
    }
}
