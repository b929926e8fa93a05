/*
 * SignalingSession's reader thread invokes it through EventEmitter, and args is never null.
 */
package app.transport.async.http.socket;

import org.json.JSONArray;

/**
 * Hears one named event of the room link. ack answers the server, or is null when it wants none.
 */
public interface EventHandler {
    void onEvent(JSONArray args, ResponseCallback ack);
}
