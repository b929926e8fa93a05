/*
 * Accepts the acknowledgement of a sent SDP or candidate without parsing it or acting on it.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CALL_SDP_CANDIDATE reply (to a local SDP or candidate): nothing waits for it, so it is ignored.
 */
public class CallSdpCandidateHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
    }
}
