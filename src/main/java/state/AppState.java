/*
 * Holds static shared state: the TrojanConfig in use and the data folder under which the config,
 * CA certificate and profile paths are built. The path helpers read dataDir at each call, so their
 * paths point into the app's files only once dataDir is set. Configs are stored as UTF-8 JSON
 * through Gson, and applyConfig replaces the shared config only after a successful read, so a
 * failed read keeps the old one.
 */
package state;

import io.github.alrerel.igniter.TrojanConfig;

import com.google.gson.Gson;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import util.AssetUtil;

/** The running config and the app's files folder, set by the Application. */
public class AppState {
    public static TrojanConfig config = new TrojanConfig();
    public static String dataDir;

    public static String configFile() {
        return AssetUtil.joinPath(dataDir, "config.json");
    }

    public static String getCaCertPath() {
        return AssetUtil.joinPath(dataDir, "cacert.pem");
    }

    /** The file-name pattern of a saved profile, filled with the remote address. */
    public static String getTemplate() {
        return AssetUtil.joinPath(dataDir, "profile-%s.json");
    }

    /** Returns null when the file is missing or unreadable. */
    public static TrojanConfig readConfig(String path) {
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            return new Gson().fromJson(text, TrojanConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean writeConfig(TrojanConfig config, String path) {
        try {
            // Files.write with no options creates the file or truncates an existing one before
            // writing.
            Files.write(new File(path).toPath(), new Gson().toJson(config).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void applyConfig(String path) {
        TrojanConfig read = readConfig(path);
        if (read != null) {
            config = read;
        }
    }
}
