/*
 * Routes a remote SDP or ICE candidate for a known call, doing the work on the client's executor.
 * Anything that cannot be applied yet is parked in the client's pending maps, keyed by callId
 * joined to sessionId. CallStateFromServerHandler drains the candidate queue when the call is
 * answered.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;

import app.call.media.PendingSignal;
import app.call.media.WebRtcSession;
import app.chat.protocol.CallRequest;

/**
 * Handles the peer's SDP or candidate. An SDP goes to the call's media session, or waits under
 * callId + sessionId until the session starts. A candidate is added once both descriptions are
 * set and the call is answered; until then it waits in the queue that the call's tasks drain.
 */
public class CallSdpCandidateFromServerHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient milatroClient, CallRequest r) {
        r.parse();
        final MilatroCall call = milatroClient.getCalls().get(r.getString("callId", ""));
        final JSONObject data = r.response.optJSONObject("data");
        // Unknown calls and packets without a data object are dropped before any work is queued.
        if (call == null || data == null) {
            return;
        }
        final boolean isSdp = "sdp".equals(r.getString("type", ""));
        milatroClient.getExecutor().execute(() -> {
            WebRtcSession session = call.getMediaSession();
            // Plain concatenation with no separator: callId "a" with sessionId "b" gives "ab", and
            // a null sessionId appends "null".
            String key = call.getCallId() + call.getSessionId();
            PendingSignal signal = new PendingSignal(call.getCallId(), data.toString());
            if (isSdp) {
                if (session != null) {
                    session.setRemoteSdpFromJson(call, data);
                } else {
                    milatroClient.getPendingSdps().put(key, signal);
                }
            } else if (session != null && call.isReconnecting() && call.isCallEnded()
                    && (call.getCallStatus() == 200 || call.getCallStatus() == 1000)) {
                // Applied directly only when a session exists, the call's isReconnecting() and
                // isCallEnded() both report true, and its status is 200 or 1000; otherwise the
                // candidate is queued.
                session.addIceCandidateFromJson(data);
            } else {
                // Candidates accumulate in arrival order; computeIfAbsent creates the queue on the
                // first candidate for this key.
                milatroClient.getPendingCandidates().computeIfAbsent(key, k -> new LinkedBlockingQueue<>()).add(signal);
            }
        });
    }
}
