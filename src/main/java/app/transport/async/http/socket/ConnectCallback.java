/*
 * SignalingSession calls it with the pending connection on both outcomes, and ConnectFlow wraps it
 * to settle a Deferred.
 */
package app.transport.async.http.socket;

/**
 * Hears once whether the room link opened: exception is null on success.
 */
public interface ConnectCallback {
    void onConnectResult(Exception exception, SignalingConnection connection);
}
