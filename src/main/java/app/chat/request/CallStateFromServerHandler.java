/*
 * Applies the callee's 180 or 200 status to a known call on the client's executor: the call's
 * status and signaling state are updated, and its listener is told. For 200 the handler also
 * drains the remote candidates queued under callId plus sessionId into the media session and
 * starts the stats timer. Other codes are ignored before any work is queued.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.LinkedBlockingQueue;

import app.call.media.PendingSignal;
import app.call.media.WebRtcSession;
import app.chat.protocol.CallRequest;

/**
 * Handles the callee's status, relayed to the caller: 180 is ringing, 200 answered. On the answer,
 * queued remote candidates are applied once both descriptions are set, and stats start.
 */
public class CallStateFromServerHandler extends CommandHandler {
    @Override
    public void handle(final MilatroClient milatroClient, CallRequest r) {
        r.parse();
        final MilatroCall call = milatroClient.getCalls().get(r.getString("callId", ""));
        // optInt yields 0 when the field is missing, and 0 falls among the ignored codes.
        final int code = r.response.optInt("code");
        if (call == null || (code != 180 && code != 200)) {
            return;
        }
        final String message = r.getString("message", "");
        milatroClient.getExecutor().execute(() -> {
            MilatroCall.SignalingState state = code == 180 ? MilatroCall.SignalingState.RINGING
                    : MilatroCall.SignalingState.ANSWERED;
            call.setCallStatus(code);
            call.setSignalingState(state);
            if (call.getCallListener() != null) {
                call.getCallListener().onSignalingStateChange(call, state, code == 180 ? "Ringing" : "Answered", code, message);
            }
            if (code != 200) {
                return;
            }
            WebRtcSession session = call.getMediaSession();
            LinkedBlockingQueue<PendingSignal> iceQueue =
                    milatroClient.getPendingCandidates().get(call.getCallId() + call.getSessionId());
            // The queue is drained only when a session and a queue exist and isReconnecting() and
            // isCallEnded() both report true; otherwise the candidates stay queued, yet the stats
            // timer still starts.
            if (session != null && iceQueue != null && call.isReconnecting() && call.isCallEnded()) {
                while (!iceQueue.isEmpty()) {
                    try {
                        // Each entry's sdp field holds the candidate JSON text that the enqueueing
                        // handler stored; a bad entry is logged, and the loop moves on to the
                        // rest.
                        session.addIceCandidateFromJson(new JSONObject(iceQueue.poll().sdp));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            call.startStatsTimer();
        });
    }
}
