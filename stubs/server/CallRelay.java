// Server replacement, call part: keeps the calls in memory and relays them between the caller's connection and the
// callee's, which is each of the callee's connections until one of them takes the call.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.chat.protocol.CommandType;

class CallRelay {
    /** One call: the caller's connection, the callee, the callee's connection that took it, and whether it answered. */
    private static final class Call {
        final MilatroServer.Peer caller;
        final String callee;
        MilatroServer.Peer taker;
        volatile boolean answered;

        Call(MilatroServer.Peer caller, String callee) {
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
        boolean isCaller = call.caller == peer;
        Collection<MilatroServer.Peer> others;
        synchronized (call) {
            if (!isCaller && !(call.callee.equals(peer.userId) && (call.taker == null || call.taker == peer))) {
                MilatroServer.reply(peer, type, request, 403, peer.userId + " is not in call " + callId + ".");
                return true;
            }
            if (!isCaller && call.taker == null && (type == CommandType.CALL_STATE && request.optInt("code") == 200
                    || type == CommandType.CALL_STOP && request.has("code"))) {
                take(call, callId, peer, request.getInt("code"));
            }
            MilatroServer.Peer one = isCaller ? call.taker : call.caller;
            Set<MilatroServer.Peer> online = server.connections(isCaller ? call.callee : call.caller.userId);
            others = one == null ? online : online.contains(one) ? Collections.singleton(one) : Collections.emptySet();
        }
        JSONObject push = new JSONObject().put("callId", callId);
        switch (type) {
            case CALL_STATE:
                int code = request.getInt("code");
                call.answered |= code == 200;
                relay(peer, others, type, request, CommandType.CALL_STATE_FROM_SERVER, push.put("code", code));
                break;
            case CALL_SDP_CANDIDATE:
                relay(peer, others, type, request, CommandType.CALL_SDP_CANDIDATE_FROM_SERVER,
                        push.put("type", request.getString("type")).put("data", request.getJSONObject("data")));
                break;
            case CALL_STOP:
                calls.remove(callId);
                if (request.has("code")) {
                    push.put("code", request.getInt("code"));
                }
                MilatroServer.reply(peer, type, request, 0, null);
                for (MilatroServer.Peer other : others) {
                    other.send(CommandType.CALL_STOP_FROM_SERVER, push);
                }
                break;
            case CALL_INFO:
                relay(peer, others, type, request, CommandType.CALL_INFO_FROM_SERVER,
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
        Set<MilatroServer.Peer> callees = server.connections(to);
        if (callees.isEmpty()) {
            MilatroServer.reply(peer, CommandType.CALL_START, request, 480, "User " + to + " is not online.");
            return;
        }
        int n = ids.incrementAndGet();
        String callId = "call-" + n;
        String sessionId = "session-" + n;
        calls.put(callId, new Call(peer, to));
        peer.send(CommandType.CALL_START, MilatroServer.result(request, 0, null).put("callId", callId)
                .put("sessionId", sessionId).put("iceServers", iceServers(peer.userId)));
        server.push(to, CommandType.CALL_START_FROM_SERVER, new JSONObject().put("callId", callId)
                .put("sessionId", sessionId).put("from", peer.userId).put("to", to)
                .put("video", request.optBoolean("video")).put("custom", request.opt("custom"))
                .put("fromInternal", true).put("iceServers", iceServers(to)).put("data", new JSONObject()));
    }

    /** The callee's connection takes the call: each of the callee's other connections hears that it did, and how. */
    private void take(Call call, String callId, MilatroServer.Peer peer, int code) throws JSONException {
        call.taker = peer;
        for (MilatroServer.Peer other : server.connections(call.callee)) {
            if (other != peer) {
                other.send(CommandType.MSG_FROM_OTHER_DEVICE, new JSONObject().put("callId", callId).put("code", code));
            }
        }
    }

    /**
     * Checks a transfer: the target user must be online, or the phone number valid, and the answer says so.
     * Moving the call's media to that user or phone is the real server's work, not rebuilt here.
     */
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

    /** Acknowledges the request and pushes its content to the call's other side, or refuses it if that side is offline. */
    private static void relay(MilatroServer.Peer peer, Collection<MilatroServer.Peer> others, CommandType type,
                              JSONObject request, CommandType pushType, JSONObject push) throws JSONException {
        if (others.isEmpty()) {
            MilatroServer.reply(peer, type, request, 480, "The other user is not online.");
            return;
        }
        MilatroServer.reply(peer, type, request, 0, null);
        for (MilatroServer.Peer other : others) {
            other.send(pushType, push);
        }
    }
}
