/* Stand-in for the config server behind https://config.example/api/main: a local server that answers each
   request with stubs/host/config.json in the wire format, encoded with ConfigManager's own encoder. */
package host;

import android.util.Base64;

import app.config.ConfigManager;

import config.HttpHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;

public class ConfigServer {
    public final MockWebServer server = new MockWebServer();
    /** The config served, in plain JSON: {"a": notice, "b": alert, "c": {inner config}}. */
    public volatile String json;
    /** A status other than 200 is answered without a body. */
    public volatile int status = 200;

    public ConfigServer() throws IOException {
        json = new String(Files.readAllBytes(Paths.get("stubs/host/config.json")), StandardCharsets.UTF_8);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return status != 200 ? new MockResponse().setResponseCode(status) : new MockResponse().setBody(encode(json));
            }
        });
        server.start(InetAddress.getLoopbackAddress(), 0);
        pointAt("config.example", server.url("/"));
    }

    /** The wire format: Base64 of the outer JSON whose "c" is the inner config's JSON, securely encoded. */
    public static String encode(String plainJson) {
        try {
            JSONObject outer = new JSONObject(plainJson);
            outer.put("c", ConfigManager.encodeSecureString(outer.getJSONObject("c").toString()));
            return Base64.encodeToString(outer.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Sends HttpHolder.client's requests for the host to the target instead. */
    public static void pointAt(String host, HttpUrl target) {
        HttpHolder.client = new OkHttpClient.Builder().addInterceptor(chain -> {
            Request request = chain.request();
            if (request.url().host().equals(host)) {
                // Requests take the mock server's plain http scheme, so they skip TLS and reach
                // loopback, unlike the https config server they stand in for.
                HttpUrl url = request.url().newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
                request = request.newBuilder().url(url).build();
            }
            return chain.proceed(request);
        }).build();
    }
}
