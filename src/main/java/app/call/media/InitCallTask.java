/*
 * Prepares an incoming call for answering. After checking the client, it stops early for a call
 * with status 487 or one answered on another device. Otherwise it binds context and client to the
 * call, sends ringing status 180, and reads the stored call request for this call id to build the
 * ICE server list, call info and direction. It then creates the WebRTC session, starts it without
 * offering, and counts one more active call. A missing client throws; a client that is not ready
 * reports onError code -1 and ends the task.
 */
package app.call.media;

import app.client.signaling.call.CallSignaling;
import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroException;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitCallTask implements Runnable {
    public final MilatroClient client;
    public final Context context;
    public final MilatroCall call;

    public InitCallTask(MilatroCall call, MilatroClient client, Context context){
        this.call = call;
        this.client = client;
        this.context = context;
    }

    @Override
    public void run() {
        if (this.client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (!client.isReady()) {
            if (MilatroCall.callListenerOf(this.call) != null) {
                MilatroCall.callListenerOf(this.call).onError(this.call, -1, "MilatroClient has not been connected yet.");
            }
            return;
        }

        // A status of 487 ends the call locally without sending any status to the server.
        if (MilatroCall.callStatusOf(this.call) == 487) {
            MilatroCall.assignSignalingState(this.call, MilatroCall.SignalingState.ENDED);
            if (MilatroCall.callListenerOf(this.call) != null) {
                MilatroCall.callListenerOf(this.call).onSignalingStateChange(this.call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
            }
            return;
        }

        if (MilatroCall.remoteAnsweredOf(this.call)) {
            MilatroCall.MilatroCallListener listener = MilatroCall.callListenerOf(this.call);
            if (listener != null) {
                listener.onHandledOnAnotherDevice(this.call, MilatroCall.signalingStateOf(this.call),
                        "This call is handled on another device.");
            }
            return;
        }

        // Context and client must be assigned before clientOf is used on the next line and for the
        // rest of the task.
        MilatroCall.assignContext(this.call, context);
        MilatroCall.assignClient(this.call, this.client);
        CallSignaling.sendCallStatus(MilatroCall.clientOf(this.call), MilatroCall.callIdOf(this.call), 180);

        CallRequest callRequest = (CallRequest) MilatroCall.clientOf(this.call).getCallRequests().get(MilatroCall.callIdOf(this.call));
        // With no stored request for this call id, the task ends after sending 180, and no session
        // is created.
        if (callRequest != null) {
            LinkedList<IceServerConfig> iceServerSpecs = new LinkedList<>();
            try {
                callRequest.parse();
                JSONObject callInfo = null;
                boolean fromInternal = callRequest.getBoolean("fromInternal");
                JSONObject body = callRequest.response;
                // callInfo stays null when the request has no response body, and handleInfo then
                // receives that null.
                if (body != null) {
                    callInfo = body.optJSONObject("data");
                }
                // Each server must have urls, username and credential. Any missing key or array
                // throws JSONException, which skips session creation and the activeCalls count and is
                // reported to the listener.
                JSONArray iceServers = (JSONArray) callRequest.get("iceServers");
                for (int i = 0; i < iceServers.length(); i++) {
                    JSONObject iceServerObj = iceServers.getJSONObject(i);
                    IceServerConfig iceServer = new IceServerConfig(iceServerObj.getString("urls"), iceServerObj.getString("username"),
                            iceServerObj.getString("credential"));
                    iceServerSpecs.add(iceServer);
                }

                // A request not flagged fromInternal is treated as a phone-to-app call.
                this.call.setPhoneToAppCall(!fromInternal);
                this.call.handleInfo(callInfo);
                // Status 180 is recorded on the call only after every ICE server parsed, so a
                // parse error leaves the earlier status.
                MilatroCall.assignCallStatus(this.call, 180);

                MilatroCall.assignMediaSession(this.call, new WebRtcSession(this.call, iceServerSpecs, MilatroCall.peerListenerOf(this.call)));
                MilatroCall.mediaSessionOf(this.call).startCall(false);
                CallCounter.activeCalls += 1;
            } catch (JSONException e) {
                e.printStackTrace();
                if (MilatroCall.callListenerOf(this.call) != null) {
                    MilatroCall.callListenerOf(this.call).onError(this.call, -1, e.getMessage());
                }
            }
        }
    }
}
