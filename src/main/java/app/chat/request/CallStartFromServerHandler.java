/*
 * Builds a call object for an incoming call from the packet's callId, from and to fields, plus the
 * optional session id, video flag and custom data. The packet is stored under callId so later
 * steps can read it. Only then is the listener told, so the packet is already available when the
 * app reacts.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.listener.MilatroConnectionListener;

import org.json.JSONException;

import app.chat.protocol.CallRequest;

/**
 * Handles an incoming call: the call is built and registered, its packet is kept for
 * InitCallTask, and the client's listener hears of it.
 */
public class CallStartFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        try {
            String callId = r.getString("callId");
            // callId, from and to are required: a missing one throws, and the call is never
            // registered or announced.
            MilatroCall call = new MilatroCall(milatroClient, callId, r.getString("from"), r.getString("to"));
            call.setSessionId(r.getString("sessionId", null));
            call.setVideoCall(r.response.optBoolean("video"));
            call.setCustomDataFromYourServer(r.getString("custom", null));
            milatroClient.getCallRequests().put(callId, r);
            MilatroConnectionListener listener = milatroClient.getConnectionListener();
            if (listener != null) {
                listener.onIncomingCall(call);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
