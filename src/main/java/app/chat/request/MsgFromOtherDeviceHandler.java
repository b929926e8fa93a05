/*
 * Handles news that another device of this user dealt with an incoming call. The call found by
 * callId is flagged as answered remotely. Code 200 sets it to ANSWERED and any other code to
 * ENDED, and its call listener, if set, is told.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import app.chat.protocol.CallRequest;

/**
 * Handles an incoming call that another device of the same user answered (code 200) or refused:
 * the call is marked answered remotely, so this device neither answers nor stops it.
 */
public class MsgFromOtherDeviceHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        // A missing callId looks up the empty string, and an unknown call is ignored.
        MilatroCall call = milatroClient.getCalls().get(r.getString("callId", ""));
        if (call == null) {
            return;
        }
        MilatroCall.SignalingState state = r.response.optInt("code") == 200 ? MilatroCall.SignalingState.ANSWERED
                : MilatroCall.SignalingState.ENDED;
        call.setRemoteAnswered(true);
        call.setSignalingState(state);
        if (call.getCallListener() != null) {
            call.getCallListener().onHandledOnAnotherDevice(call, state, "This call is handled on another device.");
        }
    }
}
