/*
 * Packs and unpacks app data and server settings. encodeSecureString and decodeSecureString undo
 * each other and sit under both the preference helpers, which wrap each value in a small JSON
 * payload, and parseEncodedServerConfig, whose Base64 JSON carries a field "c" handled by
 * decodeSecureString and then read by parseServerConfig into a ServerConfig. The shared random
 * field seeds both the payload noise and the starting port chosen by pingFastestHost. The
 * remaining helpers copy a raw resource to disk, format dates and map keys to drawables.
 */
package app.config;

import com.google.gson.Gson;

import io.github.alrerel.igniter.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager {
    /**
     * Seeded once from the clock and shared by createPayload and pingFastestHost.
     */
    public static Random random = new Random(System.currentTimeMillis());

    /**
     * Copies a raw resource to filePath, keeping an existing file unless overwrite is true; any
     * failure is printed and swallowed, so callers cannot tell whether the file was written.
     */
    public static void copyRawResourceToFile(Context context, int resId, String filePath, boolean overwrite) {
        File file = new File(filePath);
        if (overwrite || !file.exists()) {
            try {
                InputStream inputStream = context.getResources().openRawResource(resId);
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    try {
                        byte[] buffer = new byte[1024];
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read > 0) {
                                outputStream.write(buffer, 0, read);
                            } else {
                                break;
                            }
                        }
                    } catch (Throwable th) {
                        try {
                            outputStream.close();
                        } catch (Throwable th2) {
                            th.addSuppressed(th2);
                        }
                        throw th;
                    }
                    outputStream.close();
                } catch (Throwable th3) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                    }
                    throw th3;
                }
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes Base64 with NO_WRAP and builds the text with the platform default charset.
     */
    public static String base64Decode(String encoded) {
        return new String(Base64.decode(encoded.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    /**
     * Rotates only ASCII letters within their own case; other characters, such as Base64 digits,
     * '+' and '/', pass through. For example 'Y' shifted by 3 gives 92, above 90, so it wraps to
     * 66, 'B'.
     */
    public static char shiftLetterForward(char letter, int shiftCount) {
        int shift = shiftCount % 26;
        if (letter >= 'A' && letter <= 'Z') {
            int next = letter + shift;
            return (char) (next > 90 ? next - 26 : next);
        } else if (letter >= 'a' && letter <= 'z') {
            int next2 = letter + shift;
            return (char) (next2 > 122 ? next2 - 26 : next2);
        } else {
            return letter;
        }
    }

    /**
     * Mirror of shiftLetterForward, wrapping below 'A' or 'a' back into range; for example 'B'
     * shifted back by 3 gives 63 and wraps to 89, 'Y'.
     */
    public static char shiftLetterBack(char letter, int shiftCount) {
        int shift = shiftCount % 26;
        if (letter >= 'A' && letter <= 'Z') {
            int next = letter - shift;
            return (char) (next < 65 ? next + 26 : next);
        } else if (letter >= 'a' && letter <= 'z') {
            int next2 = letter - shift;
            return (char) (next2 < 97 ? next2 + 26 : next2);
        } else {
            return letter;
        }
    }

    /**
     * Base64 without padding, then swaps, letter shifts, one shift marker letter
     * and a three character check code taken from fixed positions.
     */
    public static String encodeSecureString(String input) {
        String encoded = Base64.encodeToString(input.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        StringBuilder before = new StringBuilder(encoded);
        int finishI = before.length() - 1;
        // Strips trailing '=' padding; decodeSecureString restores it from the length modulo 4.
        while (finishI >= 0 && before.charAt(finishI) == '=') {
            before.setLength(finishI);
            finishI--;
        }
        // Swaps each odd index in the first half with its mirror from the end. Applying the same
        // loop twice restores the order, which is how the decoder undoes it.
        for (int i = 0; i < before.length() / 2; i++) {
            if ((i & 1) == 1) {
                int other = (before.length() - i) - 1;
                char temp = before.charAt(i);
                before.setCharAt(i, before.charAt(other));
                before.setCharAt(other, temp);
            }
        }
        int rot = 17;
        // Odd positions move back 17 and even positions move forward 17, so a letter's change
        // depends on its index.
        for (int i2 = 0; i2 < before.length(); i2++) {
            if ((i2 & 1) == 1) {
                before.setCharAt(i2, shiftLetterBack(before.charAt(i2), rot));
            } else {
                before.setCharAt(i2, shiftLetterForward(before.charAt(i2), rot));
            }
        }
        int rot2 = rot - 1;
        // Every third position (2, 5, 8, ...) gets an extra forward shift of 16 on top of the
        // previous step.
        for (int i3 = 0; i3 < before.length(); i3++) {
            if (i3 % 3 == 2) {
                before.setCharAt(i3, shiftLetterForward(before.charAt(i3), rot2));
            }
        }
        String encoded2 = before.toString();
        // Check code: the characters at 11, 31 and 61 modulo the length. For a 20-character body
        // these are positions 11, 11 and 1.
        String validateCode = "" + encoded2.charAt(11 % encoded2.length()) + encoded2.charAt(31 % encoded2.length()) + encoded2.charAt(61 % encoded2.length());
        // Output is body + marker + 3-character check code. The marker is 'A' shifted by 16, i.e.
        // 'Q', so the decoder recovers the shift from it.
        return new StringBuilder(encoded2).append(shiftLetterForward('A', rot2)).append(validateCode).toString();
    }

    /** Reverses {@link #encodeSecureString}; returns "" when the check code does not match. */
    public static String decodeSecureString(String encoded) {
        // Anything shorter than 8 characters cannot hold a usable body plus the 4-character
        // trailer, and "null" text also counts as empty.
        if (isNullOrEmpty(encoded) || encoded.length() < 8) {
            return "";
        }
        StringBuilder before = new StringBuilder(encoded.substring(0, encoded.length() - 4));
        // Recovers the shifts from the marker: for 'Q', extra = 16 + 1 = 17 and rot = 16, matching
        // the encoder's values.
        int extra = (encoded.charAt(encoded.length() - 4) - 'A') + 1;
        String finalCodes = encoded.substring(encoded.length() - 3);
        // Recomputes the check code on the body; any mismatch returns "" rather than decoding.
        if (finalCodes.charAt(0) != before.charAt(11 % before.length()) || finalCodes.charAt(1) != before.charAt(31 % before.length()) || finalCodes.charAt(2) != before.charAt(61 % before.length())) {
            return "";
        }
        int rot = extra - 1;
        // Undoes the encoder's steps in reverse order: the every-third shift first, then the
        // odd/even shifts, then the self-inverse swap.
        for (int i = 0; i < before.length(); i++) {
            if (i % 3 == 2) {
                before.setCharAt(i, shiftLetterBack(before.charAt(i), rot));
            }
        }
        for (int i2 = 0; i2 < before.length(); i2++) {
            if ((i2 & 1) == 1) {
                before.setCharAt(i2, shiftLetterForward(before.charAt(i2), extra));
            } else {
                before.setCharAt(i2, shiftLetterBack(before.charAt(i2), extra));
            }
        }
        for (int i3 = 0; i3 < before.length() / 2; i3++) {
            if ((i3 & 1) == 1) {
                int other = (before.length() - i3) - 1;
                char temp2 = before.charAt(i3);
                before.setCharAt(i3, before.charAt(other));
                before.setCharAt(other, temp2);
            }
        }
        // Restores padding; a 22-character body gets 4 - 2 = 2 '=' characters.
        if (before.length() % 4 != 0) {
            int remainder = 4 - (before.length() % 4);
            for (int i4 = 0; i4 < remainder; i4++) {
                before.append('=');
            }
        }
        return base64Decode(before.toString());
    }

    /**
     * Fills the given serverConfig in place and returns the same object. Empty input, or any
     * missing required key or wrong type, sets errorCode 1. Fields and endpoints read before the
     * failing key stay set.
     */
    public static ServerConfig parseServerConfig(ServerConfig serverConfig, String configData) {
        if (isNullOrEmpty(configData)) {
            serverConfig.errorCode = 1;
            return serverConfig;
        }
        try {
            JSONObject object = new JSONObject(configData);
            serverConfig.level = object.getInt("h");
            serverConfig.interstitialEnabled = object.getInt("g");
            // The value is discarded, but getString still throws when "f" is missing, so the key
            // is required.
            object.getString("f");
            serverConfig.sni = object.getString("e");
            serverConfig.bannerUnitId = object.getString("d");
            serverConfig.interstitialTag = object.getString("c");
            serverConfig.maxAttempts = object.getInt("j");
            // "k" is optional and defaults to 0, unlike the required keys above it.
            serverConfig.dailyClickLimit = object.optInt("k", 0);
            JSONArray endpointArray = object.getJSONArray("b");
            // Each entry becomes one ServerEndpoint. Keys "f" through "a" are required, while "z",
            // "y" and "x" fall back to "" or 0.
            for (int i = 0; i < endpointArray.length(); i++) {
                JSONObject entry = endpointArray.getJSONObject(i);
                String endpoint = entry.getString("f");
                String serverName = entry.getString("e");
                JSONArray portArray = entry.getJSONArray("d");
                String schemeType = entry.getString("c");
                int endpointType = entry.getInt("b");
                int priority = entry.getInt("a");
                ArrayList<Integer> ports = new ArrayList<>();
                for (int j = 0; j < portArray.length(); j++) {
                    ports.add(portArray.getInt(j));
                }
                ServerEndpoint serverEndpoint = new ServerEndpoint();
                serverEndpoint.host = endpoint;
                serverEndpoint.remark = serverName;
                serverEndpoint.ports = ports;
                serverEndpoint.schemeType = schemeType;
                serverEndpoint.endpointType = endpointType;
                serverEndpoint.priority = priority;
                serverEndpoint.password = entry.optString("z", "");
                serverEndpoint.yNumber = entry.optInt("y", 0);
                serverEndpoint.xText = entry.optString("x", "");
                serverConfig.endpoints.add(serverEndpoint);
            }
            JSONArray tagArray = object.getJSONArray("a");
            for (int i2 = 0; i2 < tagArray.length(); i2++) {
                serverConfig.tags.add(tagArray.getString(i2));
            }
            return serverConfig;
        } catch (Exception e) {
            serverConfig.errorCode = 1;
            return serverConfig;
        }
    }

    /**
     * Always returns a new ServerConfig: errorCode 2 for empty input, 1 when the outer JSON cannot
     * be read or field "c" fails to parse.
     */
    public static ServerConfig parseEncodedServerConfig(String encoded) {
        ServerConfig serverConfig = new ServerConfig();
        if (isNullOrEmpty(encoded)) {
            serverConfig.errorCode = 2;
            return serverConfig;
        }
        JSONObject object;
        // The Base64 text may arrive with its padding stripped.
        try {
            object = new JSONObject(base64Decode(encoded));
        } catch (Exception e) {
            // Retries with one, then two '=' appended. Two is enough, since unpadded Base64 is
            // missing at most two padding characters.
            try {
                object = new JSONObject(base64Decode(encoded + "="));
            } catch (Exception e1) {
                e1.printStackTrace();
                try {
                    object = new JSONObject(base64Decode(encoded + "=="));
                } catch (Exception e2) {
                    e2.printStackTrace();
                    serverConfig.errorCode = 1;
                    return serverConfig;
                }
            }
        }
        // notice and alert are optional: a missing key is only printed and parsing continues. If
        // "a" is missing, alert is not read either.
        try {
            serverConfig.notice = object.getString("a");
            serverConfig.alert = object.getString("b");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // A failed check code makes decodeSecureString return "", which parseServerConfig
            // turns into errorCode 1.
            parseServerConfig(serverConfig, decodeSecureString(object.getString("c")));
        } catch (JSONException e) {
            e.printStackTrace();
            serverConfig.errorCode = 1;
        }
        return serverConfig;
    }

    /**
     * Besides null and "", the literal text "null" in any case counts as empty.
     */
    public static boolean isNullOrEmpty(String text) {
        return text == null || text.length() == 0 || text.equalsIgnoreCase("null");
    }

    /**
     * Stores the value inside a payload with a timestamp and random number, so saving the same
     * value twice gives different stored text. apply writes asynchronously. Mode 0 opens the
     * private preferences file "data".
     */
    public static void saveSecurePref(Context context, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("data", 0);
        SharedPreferences.Editor editor = pref.edit();
        JSONObject object = createPayload();
        try {
            object.put("v", value);
        } catch (JSONException e) {
        }
        editor.putString(key, encodeSecureString(object.toString()));
        editor.apply();
    }

    /**
     * Returns 0 when the key is absent, the check code fails, or "v" is not a long, so a stored 0
     * and a missing entry look the same.
     */
    public static long getLongPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("data", 0);
        String stored = pref.getString(key, "");
        try {
            String raw = decodeSecureString(stored);
            if (isNullOrEmpty(raw)) {
                return 0L;
            }
            JSONObject object = new JSONObject(raw);
            return object.getLong("v");
        } catch (Exception e) {
            return 0L;
        }
    }

    /**
     * Same as getLongPref but for text; every failure yields "".
     */
    public static String getStringPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("data", 0);
        String stored = pref.getString(key, "");
        try {
            String raw = decodeSecureString(stored);
            if (isNullOrEmpty(raw)) {
                return "";
            }
            JSONObject object = new JSONObject(raw);
            return object.getString("v");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns the stored encoded text without decoding it.
     */
    public static String getRawPref(Context context, String key) {
        SharedPreferences pref = context.getSharedPreferences("data", 0);
        return pref.getString(key, "");
    }

    /**
     * "t" and "r" make each payload unique; readers use only "v".
     */
    public static JSONObject createPayload() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("t", System.currentTimeMillis());
            jSONObject.put("r", random.nextDouble());
        } catch (JSONException e) {
        }
        return jSONObject;
    }

    /**
     * When the entry is missing or undecodable, getStringPref gives "", which Gson maps to null,
     * so a default AppSettings is returned instead.
     */
    public static AppSettings loadAppSettings(Context context) {
        String raw = getStringPref(context, "22");
        AppSettings settings = new Gson().fromJson(raw, AppSettings.class);
        return settings == null ? new AppSettings() : settings;
    }

    /**
     * Input is in seconds, so it is scaled to milliseconds. The default time zone applies, so
     * 86400 prints 1970-01-02 in UTC.
     */
    public static String formatDate(long timestampSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Timestamp(timestampSeconds * 1000L));
    }

    /**
     * Unknown keys map to the flag_unknown drawable instead of failing.
     */
    public static int getResourceIdForKey(String key) {
        HashMap<String, Integer> mapping = ResourceIds.ids;
        if (mapping.containsKey(key)) {
            return mapping.get(key);
        }
        return R.drawable.flag_unknown;
    }

    public static String describeNullness(Object value) {
        return value == null ? " null " : " not null";
    }

    /**
     * Tries up to four ports starting at a random one and returns the connect time of the
     * first that answers, remembering its index; 10000000 when none answers.
     */
    public static long pingFastestHost(ServerEndpoint endpoint) {
        int size = endpoint.ports.size();
        int startIndex = size == 0 ? 0 : random.nextInt(size);
        long fastestResponse = 10000000L;
        Socket socket = null;
        // Visits ports in wrap-around order from the random start. With 6 ports and start 4 it
        // tries 4, 5, 0, 1. The first port that connects within 2000 ms ends the search, so the
        // result is that port's time, not a minimum over all ports.
        for (int i = 0; i < endpoint.ports.size() && i < 4; i++) {
            try {
                long startTime = System.currentTimeMillis();
                socket = new Socket();
                int portIndex = (startIndex + i) % endpoint.ports.size();
                socket.connect(new InetSocketAddress(endpoint.host, endpoint.ports.get(portIndex)), 2000);
                fastestResponse = System.currentTimeMillis() - startTime;
                socket.close();
                // Records which port answered so later code can reuse that index.
                endpoint.portIndex = portIndex;
                return fastestResponse;
            } catch (Exception e2) {
                e2.printStackTrace();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e3) {
                    }
                }
            } catch (Throwable th) {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e3) {
                    }
                }
                throw th;
            }
        }
        // Reached when no port answered or the list is empty, leaving the 10000000 sentinel and
        // the previous portIndex unchanged.
        return fastestResponse;
    }
}
