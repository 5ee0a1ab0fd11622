/*
 * Mutable proxy settings with defaults of port 443, certificate verification on and IPv6 off. The
 * strings start empty, so a fresh instance fails isValidRunningConfig until an address and a
 * password are set.
 */
package io.github.alrerel.igniter;

/** The proxy config that the VPN runs with, kept as JSON in the config file. */
public class TrojanConfig {
    private String remoteServerRemark = "";
    private String remoteAddr = "";
    private String sni = "";
    /**
     * Any int can be stored here; isValidRunningConfig rejects values outside the valid range,
     * such as 0 or 70000.
     */
    private int remotePort = 443;
    private String password = "";
    private boolean verifyCert = true;
    private boolean enableIpv6 = false;
    private String caCertPath = "";

    /** A server address, a port from 1 to 65535 and a password. */
    public boolean isValidRunningConfig() {
        // The remark and sni are not checked, so they may be empty and the config still passes; an
        // address with port 443 and an empty password fails.
        return remoteAddr != null && !remoteAddr.isEmpty() && remotePort >= 1 && remotePort <= 65535
                && password != null && !password.isEmpty();
    }

    public String getRemoteServerRemark() {
        return remoteServerRemark;
    }

    public void setRemoteServerRemark(String remoteServerRemark) {
        this.remoteServerRemark = remoteServerRemark;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public String getSNI() {
        return sni;
    }

    public void setSNI(String sni) {
        this.sni = sni;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getVerifyCert() {
        return verifyCert;
    }

    /**
     * This changes only the object; SettingsActivity writes the config file after calling it.
     */
    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public boolean getEnableIpv6() {
        return enableIpv6;
    }

    public void setEnableIpv6(boolean enableIpv6) {
        this.enableIpv6 = enableIpv6;
    }

    public void setCaCertPath(String caCertPath) {
        this.caCertPath = caCertPath;
    }
}
