// Server replacement, call part: keeps the calls in memory and relays them between the two users' connections.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.chat.protocol.CommandType;

class CallRelay {
    /** One call: its two users, and whether the callee answered. */
    private static final class Call {
        final String caller;
        final String callee;
        volatile boolean answered;

        Call(String caller, String callee) {
            this.caller = caller;
            this.callee = callee;
        }
    }

    private final MilatroServer server;
    private final Map<String, Call> calls = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** The key that signs each user's short-lived ICE credential. */
    private final byte[] iceSecret = new byte[32];

    CallRelay(MilatroServer server) {
        this.server = server;
        new SecureRandom().nextBytes(iceSecret);
    }

    boolean handle(MilatroServer.Peer peer, CommandType type, JSONObject request) throws JSONException {
        switch (type) {
            case CALL_START:
                start(peer, request);
                return true;
            case CALL_STATE:
            case CALL_SDP_CANDIDATE:
            case CALL_STOP:
            case CALL_INFO:
            case HOLD:
            case CALL_DTMF:
            case TRANSFER_CALL:
                break;
            default:
                return false;
        }
        String callId = request.optString("callId");
        Call call = calls.get(callId);
        if (call == null) {
            MilatroServer.reply(peer, type, request, 404, "No call " + callId + ".");
            return true;
        }
        boolean isCaller = call.caller.equals(peer.userId);
        if (!isCaller && !call.callee.equals(peer.userId)) {
            MilatroServer.reply(peer, type, request, 403, peer.userId + " is not in call " + callId + ".");
            return true;
        }
        MilatroServer.Peer other = server.users.get(isCaller ? call.callee : call.caller);
        JSONObject push = new JSONObject().put("callId", callId);
        switch (type) {
            case CALL_STATE:
                int code = request.getInt("code");
                call.answered |= code == 200;
                relay(peer, other, type, request, CommandType.CALL_STATE_FROM_SERVER, push.put("code", code));
                break;
            case CALL_SDP_CANDIDATE:
                relay(peer, other, type, request, CommandType.CALL_SDP_CANDIDATE_FROM_SERVER,
                        push.put("type", request.getString("type")).put("data", request.getJSONObject("data")));
                break;
            case CALL_STOP:
                calls.remove(callId);
                if (request.has("code")) {
                    push.put("code", request.getInt("code"));
                }
                MilatroServer.reply(peer, type, request, 0, null);
                if (other != null) {
                    other.send(CommandType.CALL_STOP_FROM_SERVER, push);
                }
                break;
            case CALL_INFO:
                relay(peer, other, type, request, CommandType.CALL_INFO_FROM_SERVER,
                        push.put("data", request.getJSONObject("data")));
                break;
            case HOLD:
                MilatroServer.reply(peer, type, request, call.answered ? 0 : 409,
                        call.answered ? null : "Call " + callId + " is not answered.");
                break;
            case CALL_DTMF:
                boolean valid = request.optString("digits").matches("[0-9*#A-D]+");
                MilatroServer.reply(peer, type, request, valid ? 0 : 400,
                        valid ? null : "Invalid DTMF digits: " + request.optString("digits"));
                break;
            default:
                transfer(peer, call, request);
        }
        return true;
    }

    private void start(MilatroServer.Peer peer, JSONObject request) throws JSONException {
        String to = request.optString("toNumber");
        MilatroServer.Peer callee = server.users.get(to);
        if (callee == null) {
            MilatroServer.reply(peer, CommandType.CALL_START, request, 480, "User " + to + " is not online.");
            return;
        }
        int n = ids.incrementAndGet();
        String callId = "call-" + n;
        String sessionId = "session-" + n;
        calls.put(callId, new Call(peer.userId, to));
        peer.send(CommandType.CALL_START, MilatroServer.result(request, 0, null).put("callId", callId)
                .put("sessionId", sessionId).put("iceServers", iceServers(peer.userId)));
        callee.send(CommandType.CALL_START_FROM_SERVER, new JSONObject().put("callId", callId)
                .put("sessionId", sessionId).put("from", peer.userId).put("to", to)
                .put("video", request.optBoolean("video")).put("custom", request.opt("custom"))
                .put("fromInternal", true).put("iceServers", iceServers(to)).put("data", new JSONObject()));
    }

    /** Moves the call to another user (who must be online) or to a phone number. */
    private void transfer(MilatroServer.Peer peer, Call call, JSONObject request) throws JSONException {
        JSONObject to = request.getJSONObject("to");
        String number = to.optString("number");
        String error = null;
        if ("internal".equals(to.optString("type"))) {
            if (!server.users.containsKey(number)) {
                error = "User " + number + " is not online.";
            }
        } else if (!number.matches("\\+?[0-9]{3,15}")) {
            error = "Invalid phone number: " + number;
        }
        MilatroServer.reply(peer, CommandType.TRANSFER_CALL, request, error == null ? 0 : 480, error);
    }

    /** One TURN entry for the user, with a credential valid for a day (user name "expiry:userId"). */
    private JSONArray iceServers(String userId) throws JSONException {
        String username = (System.currentTimeMillis() / 1000 + 86400) + ":" + userId;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(iceSecret, "HmacSHA1"));
            String credential = Base64.getEncoder().encodeToString(mac.doFinal(username.getBytes(StandardCharsets.UTF_8)));
            return new JSONArray().put(new JSONObject().put("urls", "turn:localhost:3478")
                    .put("username", username).put("credential", credential));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Acknowledges the request and pushes its content to the call's other user, or refuses it if that user is offline. */
    private static void relay(MilatroServer.Peer peer, MilatroServer.Peer other, CommandType type, JSONObject request,
                              CommandType pushType, JSONObject push) throws JSONException {
        if (other == null) {
            MilatroServer.reply(peer, type, request, 480, "The other user is not online.");
            return;
        }
        MilatroServer.reply(peer, type, request, 0, null);
        other.send(pushType, push);
    }
}
