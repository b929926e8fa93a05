/*
 * Ends a known call when the peer stops it. On the client's executor the status code is recorded,
 * the state is set to ENDED and the call is released, and then the listener is told. Packets for
 * unknown callIds are dropped.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import app.chat.protocol.CallRequest;

/**
 * Handles the peer's end of a call: a reject carries its code (486 busy, 603 declined), a hangup
 * none and ends as terminated (487). The call ends and is released.
 */
public class CallStopFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        final MilatroCall call = milatroClient.getCalls().get(r.getString("callId", ""));
        if (call == null) {
            return;
        }
        final int code = r.response.optInt("code", 487);
        final String message = r.getString("message", "");
        milatroClient.getExecutor().execute(() -> {
            call.setCallStatus(code);
            call.setSignalingState(MilatroCall.SignalingState.ENDED);
            // Released before the listener runs, so the listener sees a call that is already
            // released.
            call.release(true);
            if (call.getCallListener() != null) {
                call.getCallListener().onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", code, message);
            }
        });
    }
}
