/*
 * Keeps each event name's handlers; on registers a handler, and emit delivers an event to each
 * handler in registration order on the caller's thread.
 */
package app.transport.async.http.socket;

import org.json.JSONArray;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers of a connection's events by name, looked up when each event arrives.
 */
public class EventEmitter {
    private final Map<String, List<EventHandler>> handlers = new ConcurrentHashMap<>();

    public void on(String event, EventHandler handler) {
        // computeIfAbsent creates each list only once, even under concurrent registration, and the
        // copy-on-write list lets on run while emit iterates.
        handlers.computeIfAbsent(event, name -> new CopyOnWriteArrayList<>()).add(handler);
    }

    public void emit(String event, JSONArray args, ResponseCallback ack) {
        // An event with no registered handler is dropped without error.
        List<EventHandler> list = handlers.get(event);
        if (list != null) {
            for (EventHandler handler : list) {
                handler.onEvent(args, ack);
            }
        }
    }
}
