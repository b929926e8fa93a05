/*
 * A thin handle on a shared SignalingSession: send and disconnect go straight to the session,
 * while the session delivers incoming events through eventEmitter and the connect outcome through
 * callback.
 */
package app.transport.async.http.socket;

import org.json.JSONArray;

import app.network.async.http.signaling.SignalingSession;

/**
 * One client of a room link's session: it emits events and hears those the server sends.
 */
public class SignalingConnection {
    public final EventEmitter eventEmitter = new EventEmitter();
    public final ConnectCallback callback;
    private final SignalingSession session;

    /** Only the default endpoint "" is served, so frames name none. */
    public SignalingConnection(SignalingSession session, String endpoint, ConnectCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    /** Emits an event; ack, when not null, hears the server's acknowledgement. */
    public void send(String event, JSONArray args, ResponseCallback ack) {
        session.emit(event, args, ack);
    }

    /**
     * Closes the whole session, so every other connection on it loses the link too.
     */
    public void disconnect() {
        session.disconnect();
    }
}
