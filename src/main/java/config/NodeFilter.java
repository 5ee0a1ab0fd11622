/*
 * A predicate that matches endpoints whose host and remark both equal the saved endpoint's; the
 * null-tolerant equality means two null hosts also match.
 */
package config;

import app.config.ServerEndpoint;

import java.util.Objects;
import java.util.function.Predicate;

/** Matches the endpoints with the saved node's host and remark. */
public class NodeFilter implements Predicate<ServerEndpoint> {
    public final ServerEndpoint saved;

    public NodeFilter(ServerEndpoint saved) {
        this.saved = saved;
    }

    @Override
    public boolean test(ServerEndpoint endpoint) {
        return Objects.equals(endpoint.host, saved.host) && Objects.equals(endpoint.remark, saved.remark);
    }
}
