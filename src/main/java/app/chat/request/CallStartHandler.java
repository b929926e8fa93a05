/*
 * Completes an outgoing call once the server answers CALL_START. The pending call is taken out of
 * the client's by-request map. A nonzero code ends and releases it with the server's message.
 * Success gives it the server's callId and sessionId, registers it by callId, builds the ICE
 * server list and moves it to CALLING. The media session is then created and started on the
 * client's executor.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

import app.call.core.CallCounter;
import app.call.media.IceServerConfig;
import app.call.media.WebRtcSession;
import app.chat.protocol.CallRequest;

/**
 * Handles the CALL_START reply: the outgoing call gets its callId and starts its media session,
 * which sends the offer; a refused call ends with the server's error.
 */
public class CallStartHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            int code = r.getInt("r");
            // Removing the call means a duplicate reply for the same requestId finds nothing and
            // returns.
            final MilatroCall call = milatroClient.getCallsByRequest().remove(r.getInt("requestId"));
            if (call == null) {
                return;
            }
            MilatroCall.MilatroCallListener listener = call.getCallListener();
            if (code != 0) {
                // State is set before onError so the listener sees an ended call.
                call.setSignalingState(MilatroCall.SignalingState.ENDED);
                if (listener != null) {
                    listener.onError(call, code, r.getString("message", ""));
                }
                call.release(true);
                return;
            }
            call.setCallId(r.getString("callId"));
            call.setSessionId(r.getString("sessionId", null));
            call.setSignalingState(MilatroCall.SignalingState.CALLING);
            // Registered under the server's callId so later peer packets, which look calls up by
            // callId, find it.
            milatroClient.getCalls().put(call.getCallId(), call);
            final LinkedList<IceServerConfig> servers = new LinkedList<>();
            JSONArray iceServers = (JSONArray) r.get("iceServers");
            for (int i = 0; i < iceServers.length(); i++) {
                JSONObject server = iceServers.getJSONObject(i);
                // Each entry must carry urls, username and credential, or getString throws
                // JSONException.
                servers.add(new IceServerConfig(server.getString("urls"), server.getString("username"),
                        server.getString("credential")));
            }
            if (listener != null) {
                listener.onSignalingStateChange(call, MilatroCall.SignalingState.CALLING, "Calling", -1, "");
            }
            milatroClient.getExecutor().execute(() -> {
                call.setMediaSession(new WebRtcSession(call, servers, MilatroCall.peerListenerOf(call)));
                call.getMediaSession().startCall(true);
                // Counted only after the session has started, on the executor thread.
                CallCounter.activeCalls += 1;
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
