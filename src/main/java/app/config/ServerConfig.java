/*
 * Plain data holder for a parsed server config; the endpoint and tag lists start empty rather than
 * null.
 */
package app.config;

import java.util.ArrayList;

/** The server config as ConfigManager parses it; errorCode 0 is a good config. */
public class ServerConfig {
    public int errorCode;
    public String notice;
    public String alert;
    public int level;
    public int interstitialEnabled;
    public int maxAttempts;
    public int dailyClickLimit;
    public String sni;
    public String bannerUnitId;
    public String interstitialTag;
    /**
     * The nodes the picker and the node filter work over.
     */
    public ArrayList<ServerEndpoint> endpoints = new ArrayList<>();
    public ArrayList<String> tags = new ArrayList<>();
}
