/*
 * Starts an outgoing call. After checking the client, it makes sure the shared audio router exists
 * and gives the call a new id from the shared CallCounter. It then registers the call under that
 * id and sends a CALL_START request with the numbers, the video flag and any custom data.
 */
package app.call.media;

import app.call.core.AudioRouteController;
import app.call.core.CallCounter;
import app.chat.protocol.CallRequest;
import app.chat.protocol.CommandType;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.exception.MilatroException;

public class StartCallTask implements Runnable {
    public final MilatroCall call;

    public StartCallTask(MilatroCall call){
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

        if (MilatroCall.audioRouter == null) {
            MilatroCall.audioRouter = AudioRouteController.create(MilatroCall.contextOf(call),
                    MilatroCall.videoCallOf(call));
            MilatroCall.audioRouter.start(new NoOpCallManagerListener(StartCallTask.this), MilatroCall.audioFocusListener);
        }

        // The same counter value is stored as the call's sip status code, used as the map key and
        // sent as requestId, so all three match; with the counter at 9, all three become 10.
        synchronized (CallCounter.lock) {
            CallCounter.counter++;
            MilatroCall.assignSipStatusCode(call, CallCounter.counter);
        }
        MilatroCall.clientOf(call).getCallsByRequest().put(MilatroCall.sipStatusCodeOf(call), call);
        MilatroClient client = MilatroCall.clientOf(call);
        CallRequest callRequest = new CallRequest(CommandType.CALL_START);
        callRequest.put("requestId", call.getSipStatusCode());
        callRequest.put("toNumber", call.getTo());
        callRequest.put("fromNumber", call.getFrom());
        callRequest.put("video", call.isVideoCall());
        if(call.getCustom() != null){
            callRequest.put("custom", call.getCustom());
        }
        // With no connection the request is not sent, but the call stays registered under its id.
        if (client.getConnection() != null) {
            client.getConnection().send(callRequest);
        }
    }
}
