package app.call.media;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import app.call.core.CallCounter;
import app.call.network.protocol.packet.CallRequest;
import app.call.network.protocol.packet.CommandType;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaStream;

/**
 * Sends the local SDP and candidates to the signaling socket and turns ICE state changes into
 * media-state callbacks.
 */
public class CallEventListener implements WebRtcSession.WebRtcListener {
    public final MilatroCall call;

    public CallEventListener(MilatroCall call){
        this.call = call;
    }

    @Override
    public void onLocalSdp(SdpMessage message) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdp", message.description);
            // An unmatched SDP type leaves "type" out of the data.
            if (message.type == SdpMessage.SdpType.OFFER) {
                data.put("type", "offer");
            } else if (message.type == SdpMessage.SdpType.ANSWER) {
                data.put("type", "answer");
            } else if (message.type == SdpMessage.SdpType.PRANSWER) {
                data.put("type", "pranswer");
            }
            CallRequest callRequest = new CallRequest(CommandType.CALL_SDP_CANDIDATE);
            callRequest.put("callId", (Object) MilatroCall.getCallId2(call));
            callRequest.put("data", data);
            // The increment and the read share one lock, so concurrent requests get distinct
            // requestIds.
            synchronized (CallCounter.lock) {
                CallCounter.requestId++;
                callRequest.put("requestId", (Object) Integer.valueOf(CallCounter.requestId));
            }
            callRequest.put("type", (Object) "sdp");
            MilatroClient client = MilatroCall.getClient(call);
            client.getSocketClient().send(callRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAddStream(MediaStream stream) {
        MilatroCall.setRemoteStream(call, stream);
        if (MilatroCall.getCallListener(call) != null) {
            MilatroCall.getCallListener(call).onRemoteStream(call);
        }

        // The stored mute flag is applied again once the remote stream is attached.
        MilatroCall.getMediaSession2(call).setMuted(MilatroCall.isMute2(call));
    }

    @Override
    public void onLocalIceCandidate(IceCandidateMessage candidate) {
        try {
            JSONObject data = new JSONObject();
            data.put("sdpMid", candidate.sdpMid);
            data.put("sdpMLineIndex", candidate.sdpMLineIndex);
            data.put("candidate", candidate.candidate);
            CallRequest callRequest = new CallRequest(CommandType.CALL_SDP_CANDIDATE);
            callRequest.put("callId", (Object) MilatroCall.getCallId2(call));
            // A requestId is used up even when the candidate below is not sent.
            synchronized (CallCounter.lock) {
                CallCounter.requestId++;
                callRequest.put("requestId", (Object) Integer.valueOf(CallCounter.requestId));
            }
            callRequest.put("type", (Object) "candidate");
            callRequest.put("data", data);
            // Below status 1000 the candidate is always sent. At 1000 or above it is sent only
            // while the client reports connected, and is dropped otherwise.
            if (MilatroCall.getCallStatus2(call) < 1000) {
                MilatroClient client = MilatroCall.getClient(call);
                client.getSocketClient().send(callRequest);
            } else {
                if(MilatroCall.getClient(call).isConnected()){
                    MilatroClient client = MilatroCall.getClient(call);
                    client.getSocketClient().send(callRequest);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onIceStateChanged(final String id, WebRtcSession.WebRtcListener.IceConnectionState state) {
        if(state == WebRtcSession.WebRtcListener.IceConnectionState.CONNECTED){
            // The first CONNECTED moves status 200 to 1000; any other status is left unchanged.
            if(MilatroCall.getCallStatus2(call) == 200) call.setCallStatus(1000);
            if(MilatroCall.getCallListener(call) != null)MilatroCall.getCallListener(call).onMediaStateChange(call, MilatroCall.MediaState.CONNECTED);
        }
        // Other ICE states produce no media-state callback.
        if(state == WebRtcSession.WebRtcListener.IceConnectionState.DISCONNECTED){
            if(MilatroCall.getCallListener(call) != null)MilatroCall.getCallListener(call).onMediaStateChange(call, MilatroCall.MediaState.DISCONNECTED);
        }
    }
}
