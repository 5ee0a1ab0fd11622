/*
 * A Serializable node record, so it can travel as an Intent extra; getPort picks one entry of
 * ports by portIndex.
 */
package app.config;

import java.io.Serializable;
import java.util.ArrayList;

/** One node of the server config. */
public class ServerEndpoint implements Serializable {
    public String host;
    public String remark;
    public ArrayList<Integer> ports;
    public String schemeType;
    public int endpointType;
    public int priority;
    public String password;
    public int yNumber;
    public String xText;
    public int portIndex;

    /**
     * Throws if ports is null or portIndex is outside the list, for example index 2 of a two-port
     * list.
     */
    public int getPort() {
        return ports.get(portIndex);
    }
}
