/*
 * Owns the socket of one room link and the JSON framing on it. connect opens the socket on an
 * AppConfig thread and reports the result to every pending connection's callback. It then stays on
 * that thread, reading lines until the socket closes. Outgoing events and replies to server acks
 * both go through the synchronized write, and acks holds the ids of outgoing events with their
 * waiting callbacks until the matching ack frame arrives. disconnect only closes the socket, and
 * the reader then ends.
 */
package app.network.async.http.signaling;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import app.network.async.future.Deferred;
import app.network.async.http.ConnectionManager;
import app.transport.async.http.socket.ResponseCallback;
import app.transport.async.http.socket.SignalingConnection;

/**
 * One room link: a socket carrying one JSON object a line, {"name", "args", "id"} for an event
 * (id only where an ack is wanted) and {"ack": id, "args"} for an ack. Its reader thread hands
 * events to the connections' handlers and acks to the callbacks waiting for them.
 */
public class SignalingSession {
    /**
     * Copy-on-write, so the reader thread can iterate it while connections are added from other
     * threads; every connection in it hears the connect result and every event.
     */
    public final List<SignalingConnection> pendingConnections = new CopyOnWriteArrayList<>();
    private final ConnectionManager manager;
    private final SignalingUrl url;
    /**
     * An entry is removed when its ack arrives; an id that is never acked stays here.
     */
    private final Map<Integer, ResponseCallback> acks = new ConcurrentHashMap<>();
    private final AtomicInteger lastAckId = new AtomicInteger();
    /**
     * Volatile because the reader thread sets it while disconnect may read it from any thread.
     */
    private volatile Socket socket;
    private Writer out;

    public SignalingSession(ConnectionManager manager, SignalingUrl url) {
        this.manager = manager;
        this.url = url;
    }

    /** Opens the link; each connection's flow hears the result and completes the deferred. */
    public void connect(Deferred deferred) {
        manager.config.execute(() -> {
            BufferedReader in;
            try {
                socket = manager.open(url);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // When opening fails, every pending connection hears the exception and no reader
                // loop runs.
                for (SignalingConnection connection : pendingConnections) {
                    connection.callback.onConnectResult(e, connection);
                }
                return;
            }
            // Success is reported only after both streams exist, so a callback can emit at once.
            for (SignalingConnection connection : pendingConnections) {
                connection.callback.onConnectResult(null, connection);
            }
            try {
                // Blocks on this thread until the peer closes the stream (null) or the socket is
                // closed or fails (IOException); either way the link is then closed.
                for (String line; (line = in.readLine()) != null; ) {
                    dispatch(line);
                }
            } catch (IOException ignored) {
            }
            // Closing an already closed socket has no effect, so this also covers the case where
            // disconnect already ran.
            disconnect();
        });
    }

    private void dispatch(String line) {
        try {
            JSONObject frame = new JSONObject(line);
            // A frame without args is treated as an empty array, so handlers and ack callbacks
            // never receive null.
            JSONArray args = frame.optJSONArray("args");
            if (args == null) {
                args = new JSONArray();
            }
            // Acks are matched by id, and remove makes a repeated or unknown ack find nothing and
            // be dropped. Example: an emit with an ack stores it under id 3, and
            // {"ack":3,"args":[true]} then removes entry 3 and passes [true].
            if (frame.has("ack")) {
                ResponseCallback callback = acks.remove(frame.getInt("ack"));
                if (callback != null) {
                    callback.onResponse(args);
                }
                return;
            }
            Object id = frame.opt("id");
            // Only events that carry an id get an ack callback; calling it writes {"ack": id,
            // "args": result} back, echoing the id unchanged.
            ResponseCallback ack = id == null ? null : result -> write("ack", id, result, null);
            // Every connection's emitter receives the same ack callback for the event.
            for (SignalingConnection connection : pendingConnections) {
                connection.eventEmitter.emit(frame.getString("name"), args, ack);
            }
        } catch (JSONException | RuntimeException e) {
            // One faulty frame or handler must not end the link.
            e.printStackTrace();
        }
    }

    /**
     * The ack is registered before the write, so a reply arriving on the reader thread right after
     * the write already finds it. Ids start at 1 and grow by one for each acked event; an event
     * without an ack carries no id.
     */
    public void emit(String event, JSONArray args, ResponseCallback ack) {
        Integer id = null;
        if (ack != null) {
            id = lastAckId.incrementAndGet();
            acks.put(id, ack);
        }
        write("name", event, args, id);
    }

    /**
     * Synchronized so that lines from different threads never interleave. putOpt leaves out a null
     * id. A JSON error reaches the caller as IllegalArgumentException, while a write failure
     * closes the link instead of throwing.
     */
    private synchronized void write(String key, Object value, JSONArray args, Object id) {
        try {
            out.write(new JSONObject().put(key, value).put("args", args).putOpt("id", id) + "\n");
            out.flush();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            disconnect();
        }
    }

    /**
     * Does nothing before connect has set the socket; otherwise the close makes the reader
     * thread's pending read fail, which ends its loop.
     */
    public void disconnect() {
        Socket current = socket;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }
}
