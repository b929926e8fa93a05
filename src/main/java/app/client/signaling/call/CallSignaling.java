/*
 * Builds call, chat and room requests as CallRequest objects carrying a requestId and writes them
 * to the client's MilatroConnection. Methods that take a requestId let the caller register a
 * listener under it first, and the others draw a fresh id from CallCounter.counter. Stats alone go
 * over HTTP on a thread of their own.
 */
package app.client.signaling.call;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.MilatroConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

/**
 * Builds the call, chat and room requests and sends them on the client's link. Nothing is sent
 * while the client has no link.
 */
public final class CallSignaling {
    private CallSignaling() {
    }

    /**
     * The reply repeats the requestId, so its handler can find the listener waiting under it.
     */
    private static CallRequest request(CommandType type, int requestId) {
        CallRequest request = new CallRequest(type);
        request.put("requestId", requestId);
        return request;
    }

    /**
     * Pre-increments under CallCounter.lock, so two calls here never return the same id; past
     * Integer.MAX_VALUE it wraps to negative ids.
     */
    private static int nextRequestId() {
        synchronized (CallCounter.lock) {
            return ++CallCounter.counter;
        }
    }

    private static void send(MilatroClient client, CallRequest request) {
        // A null client or a client without a connection drops the request, and the caller gets no
        // error.
        MilatroConnection connection = client == null ? null : client.getConnection();
        if (connection != null) {
            connection.send(request);
        }
    }

    /**
     * The caller supplies requestId so a StatusListener can be registered under it before sending.
     */
    public static void sendHold(MilatroClient client, int requestId, String callId, boolean hold) {
        CallRequest request = request(CommandType.HOLD, requestId);
        request.put("callId", callId);
        request.put("hold", hold);
        send(client, request);
    }

    /**
     * Reject and hangup both send CALL_STOP; reject adds the code, and hangup leaves it out.
     */
    public static void sendReject(MilatroClient client, String callId, int code) {
        CallRequest request = request(CommandType.CALL_STOP, nextRequestId());
        request.put("callId", callId);
        request.put("code", code);
        send(client, request);
    }

    public static void sendHangup(MilatroClient client, String callId) {
        CallRequest request = request(CommandType.CALL_STOP, nextRequestId());
        request.put("callId", callId);
        send(client, request);
    }

    public static void sendCallStatus(MilatroClient client, String callId, int status) {
        CallRequest request = request(CommandType.CALL_STATE, nextRequestId());
        request.put("callId", callId);
        request.put("code", status);
        send(client, request);
    }

    public static void sendCallInfo(MilatroClient client, JSONObject data, String callId) {
        CallRequest request = request(CommandType.CALL_INFO, nextRequestId());
        request.put("callId", callId);
        request.put("data", data);
        send(client, request);
    }

    /**
     * Posts a call's stats as JSON to the stats address (the setting milatro.statsUrl), with the
     * token as bearer, on a thread of its own.
     */
    public static void sendStats(Context context, String token, String callId, String userId, JSONArray stats) {
        final String body;
        try {
            // If the body cannot be built, the stats are dropped without any message.
            body = new JSONObject().put("callId", callId).put("userId", userId).put("stats", stats).toString();
        } catch (JSONException e) {
            return;
        }
        new Thread(() -> {
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(
                        System.getProperty("milatro.statsUrl", "http://localhost:9871/stats")).openConnection();
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.setRequestProperty("Authorization", "Bearer " + token);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // Reading the response code completes the exchange; its value is not checked.
                http.getResponseCode();
                http.disconnect();
            } catch (IOException e) {
                // Network failures are printed and the stats are lost, with no retry.
                e.printStackTrace();
            }
        }, "milatro-stats").start();
    }

    /**
     * The caller registers the CallbackListener under requestId, and LoadMessagesHandler hands it
     * the stored messages.
     */
    public static void loadMessages(int requestId, MilatroClient client, String convId, long seqFrom, long seqTo,
                                    int count, String sort, int loadDeletedMsg, int loadDeletedMsgContent) {
        CallRequest request = request(CommandType.CHAT_MESSAGE_LOAD, requestId);
        request.put("convId", convId);
        request.put("seqFrom", seqFrom);
        request.put("seqTo", seqTo);
        request.put("count", count);
        request.put("sort", sort);
        request.put("loadDeletedMsg", loadDeletedMsg);
        request.put("loadDeletedMsgContent", loadDeletedMsgContent);
        send(client, request);
    }

    public static void endChat(MilatroClient client, int requestId, String convId) {
        CallRequest request = request(CommandType.END_CHAT, requestId);
        request.put("convId", convId);
        send(client, request);
    }

    /**
     * SetRoleHandler reads convId, userId and role back from the reply to store the new role.
     */
    public static void changeRole(MilatroClient client, int requestId, String convId, String userId, String role) {
        CallRequest request = request(CommandType.CHAT_SET_ROLE, requestId);
        request.put("convId", convId);
        request.put("userId", userId);
        request.put("role", role);
        send(client, request);
    }

    /**
     * Uses a fresh id because the reply is matched by roomId against the client's rooms, so the
     * room must be registered there before this is sent.
     */
    public static void sendJoinRoom(MilatroClient client, int roomId, String data) {
        CallRequest request = request(CommandType.VIDEO_CONFERENCE_JOIN_ROOM, nextRequestId());
        request.put("roomId", roomId);
        request.put("data", data);
        send(client, request);
    }
}
