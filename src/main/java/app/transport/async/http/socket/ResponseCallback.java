/*
 * Serves both ways: SignalingSession calls it when an ack arrives, and event handlers call it to
 * send one.
 */
package app.transport.async.http.socket;

import org.json.JSONArray;

/**
 * Hears the acknowledgement of one emitted event.
 */
public interface ResponseCallback {
    void onResponse(JSONArray result);
}
