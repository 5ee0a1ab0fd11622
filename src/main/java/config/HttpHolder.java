/*
 * A single shared OkHttp client, so every request reuses its connection pool and threads.
 */
package config;

import okhttp3.OkHttpClient;

public class HttpHolder {
    public static OkHttpClient client = new OkHttpClient();
}
