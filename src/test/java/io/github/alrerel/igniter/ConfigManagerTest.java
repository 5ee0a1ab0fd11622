/*
 * Unit tests of ConfigManager's string encoding and server-config parsing, run with no activity. A
 * secure string must decode back to its input, and decode to an empty string once one character
 * changes. Parsing reports error code 2 for empty input, 1 for unparsable text and 0 for the
 * sample config, whose short JSON keys map onto named ServerConfig fields.
 */
package io.github.alrerel.igniter;

import static org.junit.Assert.assertEquals;

import app.config.ConfigManager;
import app.config.ServerConfig;
import app.config.ServerEndpoint;

import host.ConfigServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    @Test
    public void secureStringRoundTripsAndRejectsATamperedCheckCode() {
        // The input mixes non-ASCII letters with digits and runs past sixty-one characters, going
        // beyond a short ASCII case.
        String text = "{\"v\":\"a node list with ünïcode, 0123456789 and more than sixty-one characters\"}";
        String encoded = ConfigManager.encodeSecureString(text);
        assertEquals(text, ConfigManager.decodeSecureString(encoded));
        char last = encoded.charAt(encoded.length() - 1);
        // Choosing y when the last character is x guarantees that the tampered text really
        // differs.
        String tampered = encoded.substring(0, encoded.length() - 1) + (last == 'x' ? 'y' : 'x');
        assertEquals("", ConfigManager.decodeSecureString(tampered));
    }

    @Test
    public void parsesEmptyGarbageAndGoodConfigs() throws Exception {
        assertEquals(2, ConfigManager.parseEncodedServerConfig("").errorCode);
        assertEquals(1, ConfigManager.parseEncodedServerConfig("not a config").errorCode);
        String wire = ConfigServer.encode(new String(Files.readAllBytes(Paths.get("stubs/host/config.json")), "UTF-8"));
        // The '=' padding is stripped, so the parser has to accept unpadded input.
        ServerConfig config = ConfigManager.parseEncodedServerConfig(wire.replace("=", ""));
        assertEquals(0, config.errorCode);
        assertEquals("Welcome! Four nodes are up today.", config.notice);
        assertEquals("", config.alert);
        assertEquals(Arrays.asList(1, 1, 3, 3), Arrays.asList(config.level, config.interstitialEnabled, config.maxAttempts, config.dailyClickLimit));
        assertEquals(Arrays.asList("cdn.example", "banner-unit-1", "interstitial-unit-1"), Arrays.asList(config.sni, config.bannerUnitId, config.interstitialTag));
        assertEquals(4, config.endpoints.size());
        ServerEndpoint jp = config.endpoints.get(0);
        assertEquals(Arrays.asList("127.0.0.1", "jp", "pass-jp", "trojan"), Arrays.asList(jp.host, jp.remark, jp.password, jp.schemeType));
        assertEquals(Arrays.asList(1, 2), jp.ports);
        assertEquals(2, jp.priority);
        assertEquals(Arrays.asList("fast"), config.tags);
    }
}
