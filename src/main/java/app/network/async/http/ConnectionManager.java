/*
 * Turns a SignalingUrl into a connected socket, choosing plain TCP or TLS by its secure flag.
 * SignalingSession calls open from an AppConfig thread, because the connect and the handshake both
 * block.
 */
package app.network.async.http;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.network.async.AppConfig;
import app.network.async.http.signaling.SignalingUrl;

/**
 * Opens the sockets of the room links, on the I/O threads of its AppConfig.
 */
public class ConnectionManager {
    public static ConnectionManager instance;
    public final AppConfig config;

    public ConnectionManager(AppConfig config) {
        this.config = config;
    }

    /**
     * TLS for an https address, through the default factory, so the javax.net.ssl.* settings
     * give its trust store; a plain socket otherwise.
     */
    public Socket open(SignalingUrl url) throws IOException {
        if (!url.secure) {
            return new Socket(url.host, url.port);
        }
        SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(url.host, url.port);
        SSLParameters parameters = socket.getSSLParameters();
        // Makes the handshake check that the server's certificate names url.host; JSSE skips that
        // check on a socket made this way unless the algorithm is set.
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        socket.setSSLParameters(parameters);
        // Handshakes now, so a TLS failure throws IOException from open rather than on the first
        // read or write.
        socket.startHandshake();
        return socket;
    }
}
