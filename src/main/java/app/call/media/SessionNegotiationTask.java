/*
 * Runs once a local description exists for a call's WebRTC session and handles both the answering
 * side and the other side. On the answering side it sends the local SDP through the session
 * listener and sets the reconnecting flag; on the other side it sets the callEnded flag. Each side
 * drains the client's queued remote ICE candidates only if the other flag is already set and the
 * status is 200 or 1000, so whichever of the two runs second applies them. A non-answering run
 * with createOffer also queues a CreateAnswerTask on the session executor.
 */
package app.call.media;

import app.common.util.text.ConstraintUtil;

import com.milatro.MilatroClient;

import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.SessionDescription;

public class SessionNegotiationTask implements Runnable {
    public final CallContext context;
    public final MilatroClient client;

    public SessionNegotiationTask(CallContext context, MilatroClient client){
        this.context = context;
        this.client = client;
    }

    @Override
    public void run() {
        WebRtcSession webRtcSession = context.call.getMediaSession();
        // Without a media session the task does nothing, not even the flag updates.
        if(webRtcSession == null) return;
        if(context.answering){
            SessionDescription localDescription = webRtcSession.localDescription;
            if(webRtcSession.listener != null){
                // The type defaults to OFFER, so a description type outside the three checked is
                // sent as an offer.
                SessionDescriptionMessage.SdpType type = SessionDescriptionMessage.SdpType.OFFER;
                if(localDescription.type == SessionDescription.Type.OFFER){
                    type = SessionDescriptionMessage.SdpType.OFFER;
                } else if(localDescription.type == SessionDescription.Type.PRANSWER){
                    type = SessionDescriptionMessage.SdpType.PRANSWER;
                } else if(localDescription.type == SessionDescription.Type.ANSWER){
                    type = SessionDescriptionMessage.SdpType.ANSWER;
                }
                SessionDescriptionMessage sdp = new SessionDescriptionMessage(type, localDescription.description);
                webRtcSession.listener.onLocalSdp(sdp);
            }
            context.call.setReconnecting(true);
            // The drain here needs callEnded, which only the non-answering branch sets, plus a
            // status of 200 or 1000.
            if(context.call.isCallEnded()){
                if(context.call.getCallStatus() == 200 || context.call.getCallStatus() == 1000) {
                    // apply the remote ICE candidates queued for this session
                    String sessionKey = context.call.getCallId() + context.call.getSessionId();
                    LinkedBlockingQueue<PendingSignal> iceQueue = (LinkedBlockingQueue<PendingSignal>) client.getPendingCandidates().get(sessionKey);
                    if (iceQueue != null) {
                        // Each candidate is polled and applied; a bad JSON entry is logged and
                        // skipped, and the loop keeps going until the queue is empty.
                        while (!iceQueue.isEmpty()) {
                            PendingSignal iceSignal = iceQueue.poll();
                            JSONObject sdpObj = null;
                            try {
                                sdpObj = new JSONObject(iceSignal.sdp);
                                webRtcSession.addIceCandidateFromJson(sdpObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } else {
            // The flag is set before the check below, so a later answering run finds it and does
            // the drain.
            context.call.setCallEnded(true);
            if(context.call.isReconnecting()){
                if(context.call.getCallStatus() == 200 || context.call.getCallStatus() == 1000) {
                    // apply the remote ICE candidates queued for this session
                    String sessionKey = context.call.getCallId() + context.call.getSessionId();
                    LinkedBlockingQueue<PendingSignal> iceQueue = (LinkedBlockingQueue<PendingSignal>) client.getPendingCandidates().get(sessionKey);
                    if (iceQueue != null) {
                        while (!iceQueue.isEmpty()) {
                            PendingSignal iceSignal = iceQueue.poll();
                            JSONObject sdpObj = null;
                            try {
                                sdpObj = new JSONObject(iceSignal.sdp);
                                webRtcSession.addIceCandidateFromJson(sdpObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        if(!context.answering && context.createOffer) {
            MediaConstraints sdpMediaConstraints = new MediaConstraints();
            // Audio is always requested; video is requested only for a video call.
            ConstraintUtil.addConstraint("OfferToReceiveAudio", "true", sdpMediaConstraints.mandatory);
            if(context.call.isVideoCall()){
                ConstraintUtil.addConstraint("OfferToReceiveVideo", "true", sdpMediaConstraints.mandatory);
            } else {
                ConstraintUtil.addConstraint("OfferToReceiveVideo", "false", sdpMediaConstraints.mandatory);
            }
            // The observer and task are built from this session and these constraints, and they
            // run on the shared static executor rather than on this thread.
            OfferSdpObserver offerOptions = new OfferSdpObserver(false, context.call);
            CreateAnswerTask answerTask = new CreateAnswerTask(webRtcSession, offerOptions, sdpMediaConstraints);
            WebRtcSession.executor.execute(answerTask);
        }
    }
}
