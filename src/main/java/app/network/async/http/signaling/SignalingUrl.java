/*
 * Parses the address once into a host, a port and a TLS flag.
 */
package app.network.async.http.signaling;

import java.net.URI;

/**
 * The address of a room link: https://host[:port] is TLS.
 */
public class SignalingUrl {
    public final String host;
    public final int port;
    public final boolean secure;

    public SignalingUrl(String url) {
        URI uri = URI.create(url);
        secure = "https".equalsIgnoreCase(uri.getScheme());
        host = uri.getHost();
        // An explicit port wins; without one, an https address gets 443 and any other scheme gets
        // 80.
        port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
    }
}
