/*
 * Looks up the call by the packet's callId and hands its data object to the call's listener.
 * Packets for unknown calls, or for calls without a listener, are dropped.
 */
package app.chat.request;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import app.chat.protocol.CallRequest;

/**
 * Hands the call info that the peer sent (sendCallInfo) to the call's listener.
 */
public class CallInfoFromServerHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
        r.parse();
        MilatroCall call = milatroClient.getCalls().get(r.getString("callId", ""));
        if (call != null && call.getCallListener() != null) {
            // optJSONObject gives null when data is missing or is not an object.
            call.getCallListener().onCallInfo(call, r.response.optJSONObject("data"));
        }
    }
}
