/*
 * Adapts a ConnectCallback so that the same result also settles a Deferred: a failure completes it
 * exceptionally, and a success completes it with the connection.
 */
package app.network.async.http.signaling;

import app.network.async.future.Deferred;
import app.transport.async.http.socket.ConnectCallback;
import app.transport.async.http.socket.SignalingConnection;

/**
 * Hands the result of opening the room link to the caller's callback and to the deferred.
 */
public class ConnectFlow implements ConnectCallback {
    private final ConnectCallback callback;
    private final Deferred deferred;

    public ConnectFlow(SignalingUrl url, ConnectCallback callback, Deferred deferred, SignalingSession session) {
        this.callback = callback;
        this.deferred = deferred;
    }

    @Override
    public void onConnectResult(Exception exception, SignalingConnection connection) {
        if (exception != null) {
            deferred.completeExceptionally(exception);
        } else {
            deferred.complete(connection);
        }
        // The deferred is settled first, so any non-async stages already attached to it run on
        // this thread before the caller's callback does.
        callback.onConnectResult(exception, connection);
    }
}
