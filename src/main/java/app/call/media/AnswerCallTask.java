/*
 * Answers an incoming call. It checks that the client exists and is ready, that no other device
 * answered, and that a media session was set up. It then starts audio routing, reports status 200
 * to the server and marks the call ANSWERED. Next it applies any remote SDP, and when reconnecting
 * any ICE candidates, that the client queued under the call id plus session id key before the
 * answer. Finally it starts the timers. A missing client or media session throws, while a client
 * that is not ready or a remote answer is reported through onError and ends the task.
 */
package app.call.media;

import app.client.signaling.call.CallSignaling;
import app.call.core.AudioRouteController;

import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroException;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerCallTask implements Runnable {
    public final MilatroCall call;

    public AnswerCallTask(MilatroCall call){
        this.call = call;
    }

    @Override
    public void run() {
        if (MilatroCall.clientOf(call) == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }
        if (!MilatroCall.clientOf(call).isReady()) {
            if (MilatroCall.callListenerOf(call) != null) {
                MilatroCall.callListenerOf(call).onError(call, -1, "MilatroClient has not been connected yet.");
            }
            return;
        }

        if (MilatroCall.remoteAnsweredOf(call)) {
            if (MilatroCall.callListenerOf(call) != null) {
                MilatroCall.callListenerOf(call).onError(call, -2, "This call is answered from another device.");
            }
            return;
        }
        // This check comes after the readiness and remote-answer checks, so those cases report
        // errors instead of throwing even when no session exists.
        if (MilatroCall.mediaSessionOf(call) == null) {
            throw new MilatroException("initAnswer method has not been called.");
        }

        // The audio router is one static field shared by all calls; it is created and started only
        // when no earlier task has already set it.
        if (MilatroCall.audioRouter == null) {
                MilatroCall.audioRouter = AudioRouteController.create(MilatroCall.contextOf(call),
                        MilatroCall.videoCallOf(call));
                MilatroCall.audioRouter.start(new NoOpCallManagerStateListener(AnswerCallTask.this), MilatroCall.audioFocusListener);
            }

        CallSignaling.sendCallStatus(MilatroCall.clientOf(call), MilatroCall.callIdOf(call), 200);

        MilatroCall.assignCallStatus(call, 200);
        MilatroCall.assignSignalingState(call, MilatroCall.SignalingState.ANSWERED);

        if (MilatroCall.callListenerOf(call) != null) {
            MilatroCall.callListenerOf(call).onSignalingStateChange(call, MilatroCall.SignalingState.ANSWERED, "Starting", -1, "");
        }
        // The same concatenated key is used for both the pending SDP map and the pending candidate
        // map, so callId abc with sessionId 7 gives abc7 for both.
        String idKey = MilatroCall.callIdOf(call) + MilatroCall.sessionIdOf(call);
        // apply a remote description that arrived before the answer
        PendingSignal sdpSignal = (PendingSignal) MilatroCall.clientOf(call).getPendingSdps().get(idKey);
        if (sdpSignal != null) {
            try {
                JSONObject sdpObj = new JSONObject(sdpSignal.sdp);
                MilatroCall.mediaSessionOf(call).setRemoteSdpFromJson(call, sdpObj);
                // The entry is removed only after the SDP is applied; a JSONException leaves it in
                // the map.
                MilatroCall.clientOf(call).getPendingSdps().remove(idKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(MilatroCall.reconnectingOf(call)){
            LinkedBlockingQueue<PendingSignal> iceQueue = (LinkedBlockingQueue<PendingSignal>) MilatroCall.clientOf(call).getPendingCandidates().get(idKey);
            if(iceQueue != null){
                while (!iceQueue.isEmpty()){
                    PendingSignal signal = iceQueue.poll();
                    JSONObject sdpObj = null;
                    try {
                        sdpObj = new JSONObject(signal.sdp);
                        MilatroCall.mediaSessionOf(call).addIceCandidateFromJson(sdpObj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // The status timer starts only when the call is not ringing, while the stats timer starts
        // in every path that reaches the end.
        if (!MilatroCall.ringingOf(call)) {
            call.startStatusTimer();
        }

        call.startStatsTimer();
    }
}
