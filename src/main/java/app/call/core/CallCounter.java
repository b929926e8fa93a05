/*
 * Static shared state for request ids. A caller takes the next id from counter while holding lock
 * and registers its listener or conversation under that id; the reply handler looks the id up
 * again.
 */
package app.call.core;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide request ids and the listeners waiting for their replies. One counter serves calls,
 * chat and conferences, so ids never collide in the shared maps.
 */
public final class CallCounter {
    /**
     * Guards counter; the two maps synchronize each call on their own.
     */
    public static final Object lock = new Object();
    /** The last request id handed out; take the next one under lock. */
    public static int counter;
    /** Status listeners by request id; a reply finds its listener here. */
    public static final Map<Integer, StatusListener> listeners = Collections.synchronizedMap(new HashMap<>());
    /** Conversations whose update waits for its reply, by request id. */
    public static final Map<Integer, Conversation> updatingConversations = Collections.synchronizedMap(new HashMap<>());
    /** Live media sessions. */
    public static int activeCalls;

    private CallCounter() {
    }
}
