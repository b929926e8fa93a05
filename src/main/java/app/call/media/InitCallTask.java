package app.call.media;

import app.client.signaling.call.CallSignaling;
import app.call.core.CallCounter;
import app.call.network.protocol.packet.CallRequest;

import android.content.Context;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroException;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prepares an incoming call: it checks state, reports status 180 and builds the media session from
 * the stored call request.
 */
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
        // A missing client throws. A client that is not ready is reported as error -1 and nothing
        // else happens.
        if (this.client == null) {
            throw new MilatroException("MilatroClient has not been initialized.");
        }

        if (!client.isReady()) {
            if (MilatroCall.getCallListener(this.call) != null) {
                MilatroCall.getCallListener(this.call).onError(this.call, -1, "MilatroClient has not been connected yet.");
            }
            return;
        }

        // Status 487 ends the call here, before any status is sent or media is set up.
        if (MilatroCall.getCallStatus2(this.call) == 487) {
            MilatroCall.setSignalingState(this.call, MilatroCall.SignalingState.ENDED);
            if (MilatroCall.getCallListener(this.call) != null) {
                MilatroCall.getCallListener(this.call).onSignalingStateChange(this.call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
            }
            return;
        }

        // A call answered remotely is reported as handled elsewhere, and no status is sent.
        if (MilatroCall.isRemoteAnswered(this.call)) {
            MilatroCall.MilatroCallListener listener = MilatroCall.getCallListener(this.call);
            if (listener != null) {
                listener.onHandledOnAnotherDevice(this.call, MilatroCall.getSignalingState(this.call),
                        "This call is handled on another device.");
            }
            return;
        }

        // Context and client are attached first because sendCallStatus reads the client back from
        // the call.
        MilatroCall.setContext(this.call, context);
        MilatroCall.setClient(this.call, this.client);
        CallSignaling.sendCallStatus(MilatroCall.getClient(this.call), MilatroCall.getCallId2(this.call), 180);

        // Requests are looked up by callId. If none is stored, only status 180 goes out, no media
        // session is created, and a later answer throws.
        CallRequest callRequest = (CallRequest) MilatroCall.getClient(this.call).getCallRequests().get(MilatroCall.getCallId2(this.call));
        if (callRequest != null) {
            LinkedList<IceServerSpec> iceServerSpecs = new LinkedList<>();
            try {
                callRequest.parse();
                JSONObject callInfo = null;
                boolean fromInternal = callRequest.getBoolean("fromInternal");
                JSONObject body = callRequest.response;
                if (body != null) {
                    // Without a response body, callInfo stays null and is passed to handleCallInfo
                    // as null.
                    callInfo = body.optJSONObject("data");
                }
                // Each server must have urls, username and credential. Any missing key or array
                // throws JSONException, which skips session creation and the activeCalls count.
                JSONArray iceServers = (JSONArray) callRequest.get("iceServers");
                for (int i = 0; i < iceServers.length(); i++) {
                    JSONObject iceServerObj = iceServers.getJSONObject(i);
                    IceServerSpec iceServer = new IceServerSpec(iceServerObj.getString("urls"), iceServerObj.getString("username"),
                            iceServerObj.getString("credential"));
                    iceServerSpecs.add(iceServer);
                }

                // A call without fromInternal set is marked as phone-to-app.
                this.call.setPhoneToAppCall(!fromInternal);
                this.call.handleCallInfo(callInfo);
                MilatroCall.setCallStatus2(this.call, 180);

                MilatroCall.setMediaSession(this.call, new WebRtcSession(this.call, iceServerSpecs, MilatroCall.getPeerListener(this.call)));
                MilatroCall.getMediaSession2(this.call).startCall(false);
                // Counted only after the session has been created and started.
                CallCounter.activeCalls += 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
