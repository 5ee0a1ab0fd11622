/*
 * Key extractor that returns an endpoint's priority; used with Comparator.comparingInt, it sorts
 * lower priorities first.
 */
package config;

import app.config.ServerEndpoint;

import java.util.function.ToIntFunction;

/** Orders endpoints by priority, lowest first. */
public class EndpointOrder implements ToIntFunction<ServerEndpoint> {
    public static final EndpointOrder INSTANCE = new EndpointOrder();

    @Override
    public int applyAsInt(ServerEndpoint endpoint) {
        return endpoint.priority;
    }
}
