/*
 * Holds the state of one user's session and drives its link to the server. connect opens a
 * MilatroConnection on the client's single-thread executor and sends the login request.
 * setLoggedIn marks the login, and a closed link comes back through onConnectionClosed. Requests
 * go out through send, which stamps a process-wide request id and stores the caller's listener
 * under it before writing. The call, signal and room maps are live objects handed out by getters,
 * so code elsewhere reads and changes them in place.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.conference.MilatroRoom;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import app.call.core.CallCounter;
import app.call.media.PendingSignal;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;
import app.chat.storage.LocalStorage;

/**
 * The client of one user: its link to the server, its calls, rooms and pending requests.
 * The server's address is a setting: the system properties milatro.host and milatro.port.
 */
public class MilatroClient {
    /** Rooms whose make-room request waits for its reply, by request id. */
    public static final Map<Integer, MilatroRoom> roomRequests = new ConcurrentHashMap<>();

    private final Context context;
    /**
     * A single thread, so connect's work runs in order and the blocking socket open stays off the
     * caller's thread.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, MilatroCall> calls = new ConcurrentHashMap<>();
    private final Map<String, MilatroCall> activeCalls = new ConcurrentHashMap<>();
    private final Map<Integer, MilatroCall> callsByRequest = new ConcurrentHashMap<>();
    private final Map<String, CallRequest> callRequests = new ConcurrentHashMap<>();
    private final Map<String, PendingSignal> pendingSdps = new ConcurrentHashMap<>();
    private final Map<String, LinkedBlockingQueue<PendingSignal>> pendingCandidates = new ConcurrentHashMap<>();
    /**
     * A synchronized map rather than a concurrent one, so iterating it needs a synchronized block
     * on the map itself.
     */
    private final Map<Integer, CallbackListener> callbackListeners = Collections.synchronizedMap(new HashMap<>());
    private final Map<Integer, MilatroRoom> rooms = new ConcurrentHashMap<>();
    /**
     * Volatile because the executor sets it and the reader thread's close clears it while other
     * threads read it.
     */
    private volatile MilatroConnection connection;
    /**
     * True only from setLoggedIn until the link closes.
     */
    private volatile boolean connected;
    private volatile boolean inConference;
    private String token;
    private String userId;
    private MilatroConnectionListener connectionListener;
    private ChangeEventListenter changeEventListener;

    public MilatroClient(Context context) {
        this.context = context;
    }

    /**
     * Opens the link to the server and logs in with the token; the listener hears the result.
     */
    public void connect(String token) {
        this.token = token;
        executor.execute(() -> {
            try {
                // Host and port come from system properties, defaulting to localhost and 9870;
                // Integer.getInteger also falls back to 9870 when milatro.port is not a number.
                // The constructor blocks until TCP connects.
                connection = new MilatroConnection(this, System.getProperty("milatro.host", "localhost"),
                        Integer.getInteger("milatro.port", 9870));
            } catch (IOException e) {
                // A failed open reports onDisconnected even though connected never became true,
                // and the connection field keeps its earlier value.
                if (connectionListener != null) {
                    connectionListener.onDisconnected(this);
                }
                return;
            }
            // The login request gets a request id, but no listener is stored for it.
            CallRequest request = new CallRequest(CommandType.AUTHEN);
            request.put("requestId", nextRequestId());
            request.put("token", token);
            // Written straight to the new connection rather than through send, because it stores
            // no listener.
            connection.send(request);
        });
    }

    /** Closes the link to the server. */
    public void disconnect() {
        // Reads the field once, so a concurrent close cannot null it between the check and the
        // use. The client learns of the close through onConnectionClosed, not here.
        MilatroConnection current = connection;
        if (current != null) {
            current.close();
        }
    }

    void onConnectionClosed(MilatroConnection closed) {
        // Ignores the close of a link that is no longer current, so a late close of an old link
        // cannot clear a newer one. The first call sets the field to null, so a second close of
        // the same link, from both send and the reader, is reported only once.
        if (connection != closed) {
            return;
        }
        connection = null;
        boolean wasConnected = connected;
        connected = false;
        // Listeners hear onDisconnected only when the link had logged in.
        if (wasConnected && connectionListener != null) {
            connectionListener.onDisconnected(this);
        }
    }

    /** Called by the login reply: the client is logged in as userId. */
    public void setLoggedIn(String userId) {
        // userId is written before the volatile flag, so a thread that sees connected as true also
        // sees the user.
        this.userId = userId;
        this.connected = true;
    }

    public void getConversationFromServer(String convId, CallbackListener<Conversation> listener) {
        CallRequest request = new CallRequest(CommandType.GET_CONVERSATION);
        request.put("convId", convId);
        send(request, listener);
    }

    /** Creates a conversation of this user with the participants; the listener hears it as stored. */
    public void createConversation(List<User> participants, String name, boolean isGroup, CallbackListener<Conversation> listener) {
        // Only the participants' ids go to the server; an empty list sends an empty array.
        JSONArray userIds = new JSONArray();
        for (User user : participants) {
            userIds.put(user.getUserId());
        }
        CallRequest request = new CallRequest(CommandType.CHAT_CREATE_CONVERSATION);
        request.put("userIds", userIds);
        request.put("convName", name);
        request.put("isGroup", isGroup);
        send(request, listener);
    }

    /** Loads this user's conversations into the store; the listener hears them, newest first. */
    public void loadConversations(CallbackListener<List<Conversation>> listener) {
        send(new CallRequest(CommandType.CHAT_CONVERSATION_LOAD), listener);
    }

    public void blockUser(String userId, StatusListener listener) {
        CallRequest request = new CallRequest(CommandType.CHAT_BLOCK_USER);
        request.put("userId", userId);
        send(request, listener);
    }

    /**
     * Registers the device's push token for this app. The LocalStorage entry "push_register_" +
     * package name keeps the token, and the reply records the outcome there.
     */
    public void registerPushToken(String pushToken, StatusListener listener) {
        // The token is stored before the request is sent, so it is kept even when there is no
        // link.
        LocalStorage.getInstance(context).put("push_register_" + context.getPackageName(), pushToken, "");
        CallRequest request = new CallRequest(CommandType.PUSH_DEVICE_TOKEN_REGISTER);
        request.put("token", pushToken);
        request.put("packageName", context.getPackageName());
        send(request, listener);
    }

    /** Sends the request under a fresh request id; the listener waits for its reply. */
    public void send(CallRequest request, CallbackListener listener) {
        // The callback listener goes into this client's own map, while the status overload below
        // uses the shared CallCounter.listeners, so the two kinds live in different places.
        int requestId = nextRequestId();
        callbackListeners.put(requestId, listener);
        send(request, requestId);
    }

    /** Sends the request under a fresh request id; the listener waits for its reply. */
    public void send(CallRequest request, StatusListener listener) {
        int requestId = nextRequestId();
        CallCounter.listeners.put(requestId, listener);
        send(request, requestId);
    }

    private void send(CallRequest request, int requestId) {
        // The id goes into the body only after the caller has stored the listener, so a reply can
        // never arrive before its listener.
        request.put("requestId", requestId);
        MilatroConnection current = connection;
        // With no open link nothing is sent, and the stored listener stays in its map.
        if (current != null) {
            current.send(request);
        }
    }

    private static int nextRequestId() {
        // The counter and the lock are static in CallCounter, so ids are unique across all clients
        // in the process. Pre-increment makes the first id 1, and past Integer.MAX_VALUE the int
        // wraps to Integer.MIN_VALUE.
        synchronized (CallCounter.lock) {
            return ++CallCounter.counter;
        }
    }

    public boolean isConnected() {
        // Needs both the login flag and a live connection; onConnectionClosed clears the
        // connection first, so the check fails as soon as either is gone.
        return connected && connection != null;
    }

    /** Logged in and able to call. */
    public boolean isReady() {
        return isConnected();
    }

    public MilatroConnection getConnection() {
        return connection;
    }

    public Context getContext() {
        return context;
    }

    public ScheduledExecutorService getExecutor() {
        return executor;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    /** The user's info as JSON: its userId. */
    public JSONObject getUserInfo() {
        // JSONException is checked here, so it is rethrown unchecked and callers need no handler.
        JSONObject info = new JSONObject();
        try {
            info.put("userId", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }

    /** Calls by callId. */
    public Map<String, MilatroCall> getCalls() {
        // Returns the live map, not a copy, so changes made by callers change the client's own
        // state; the same holds for the other map getters below.
        return calls;
    }

    public Map<String, MilatroCall> getActiveCalls() {
        return activeCalls;
    }

    /** Outgoing calls by the request id of their CALL_START. */
    public Map<Integer, MilatroCall> getCallsByRequest() {
        return callsByRequest;
    }

    /** The CALL_START_FROM_SERVER packet of each incoming call, by callId. */
    public Map<String, CallRequest> getCallRequests() {
        return callRequests;
    }

    /** SDPs that arrived before their call's media session, by callId + sessionId. */
    public Map<String, PendingSignal> getPendingSdps() {
        return pendingSdps;
    }

    /** Candidate queues that wait for their call's descriptions, by callId + sessionId. */
    public Map<String, LinkedBlockingQueue<PendingSignal>> getPendingCandidates() {
        return pendingCandidates;
    }

    /** Callback listeners by request id. */
    public Map<Integer, CallbackListener> getCallbackListeners() {
        return callbackListeners;
    }

    /** Rooms by roomId. */
    public Map<Integer, MilatroRoom> getRooms() {
        return rooms;
    }

    public boolean isInConference() {
        return inConference;
    }

    public void setInConference(boolean inConference) {
        // Volatile, so a flag set on one thread is seen on others without locking.
        this.inConference = inConference;
    }

    public MilatroConnectionListener getConnectionListener() {
        return connectionListener;
    }

    public void setConnectionListener(MilatroConnectionListener connectionListener) {
        // Read without locking from the executor and the reader thread; set it before connect, or
        // a failed open goes unreported.
        this.connectionListener = connectionListener;
    }

    public ChangeEventListenter getChangeEventListener() {
        return changeEventListener;
    }

    public void setChangeEventListener(ChangeEventListenter changeEventListener) {
        this.changeEventListener = changeEventListener;
    }
}
