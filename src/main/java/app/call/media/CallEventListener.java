/*
 * Turns WebRTC session events for one call into signaling requests and listener callbacks. Local
 * SDP and local ICE candidates are wrapped in CALL_SDP_CANDIDATE requests with the call id, a type
 * of sdp or candidate, and a requestId from the shared CallCounter, then sent over the client
 * connection. Remote streams are stored on the call and reported to the listener. ICE CONNECTED
 * and DISCONNECTED become media state callbacks, and CONNECTED also moves a status of 200 to 1000.
 */
package app.call.media;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

public class CallEventListener implements WebRtcSession.WebRtcListener {
    public final MilatroCall call;

    public CallEventListener(MilatroCall call){
        this.call = call;
    }

    @Override
    public void onLocalSdp(SessionDescriptionMessage message) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdp", message.sdp);
            // An SDP type other than the three checked leaves the type key out of data.
            if (message.type == SessionDescriptionMessage.SdpType.OFFER) {
                data.put("type", "offer");
            } else if (message.type == SessionDescriptionMessage.SdpType.ANSWER) {
                data.put("type", "answer");
            } else if (message.type == SessionDescriptionMessage.SdpType.PRANSWER) {
                data.put("type", "pranswer");
            }
            CallRequest callRequest = new CallRequest(CommandType.CALL_SDP_CANDIDATE);
            callRequest.put("callId", MilatroCall.callIdOf(call));
            callRequest.put("data", data);
            // The counter is incremented and read under the lock so two requests never share an
            // id; with the counter at 41 this request gets 42.
            synchronized (CallCounter.lock) {
                CallCounter.counter++;
                callRequest.put("requestId", CallCounter.counter);
            }
            callRequest.put("type", "sdp");
            MilatroClient client = MilatroCall.clientOf(call);
            client.getConnection().send(callRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        MilatroCall.assignRemoteStream(call, stream);
        if (MilatroCall.callListenerOf(call) != null) {
            MilatroCall.callListenerOf(call).onRemoteStream(call);
        }

        // Mute is reapplied after the new stream is stored, so the stream follows the call's
        // current mute flag.
        MilatroCall.mediaSessionOf(call).setMuted(MilatroCall.muteOf(call));
    }

    @Override
    public void onLocalIceCandidate(IceCandidateMessage candidate) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdpMid", candidate.sdpMid);
            data.put("sdpMLineIndex", candidate.sdpMLineIndex);
            data.put("candidate", candidate.candidate);
            CallRequest callRequest = new CallRequest(CommandType.CALL_SDP_CANDIDATE);
            callRequest.put("callId", MilatroCall.callIdOf(call));
            synchronized (CallCounter.lock) {
                CallCounter.counter++;
                callRequest.put("requestId", CallCounter.counter);
            }
            callRequest.put("type", "candidate");
            callRequest.put("data", data);
            // Below 1000, which is set on the first ICE CONNECTED, candidates are sent with no
            // check; from 1000 on they are sent only while the client reports connected and are
            // dropped otherwise.
            if (MilatroCall.callStatusOf(call) < 1000) {
                MilatroClient client = MilatroCall.clientOf(call);
                client.getConnection().send(callRequest);
            } else {
                if(MilatroCall.clientOf(call).isConnected()){
                    MilatroClient client = MilatroCall.clientOf(call);
                    client.getConnection().send(callRequest);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceStateChanged(final String id, WebRtcSession.WebRtcListener.IceConnectionState state) {
        if(state == WebRtcSession.WebRtcListener.IceConnectionState.CONNECTED){
            // Only a status of exactly 200 is promoted, so 1000 is set once and other statuses are
            // left as they are.
            if(MilatroCall.callStatusOf(call) == 200) call.setCallStatus(1000);
            if(MilatroCall.callListenerOf(call) != null)MilatroCall.callListenerOf(call).onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
        }
        if(state == WebRtcSession.WebRtcListener.IceConnectionState.DISCONNECTED){
            if(MilatroCall.callListenerOf(call) != null)MilatroCall.callListenerOf(call).onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
        }
    }
}
