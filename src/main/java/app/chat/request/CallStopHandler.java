/*
 * Ignores the server's acknowledgement of a sent hangup or reject, without parsing it.
 */
package app.chat.request;

import com.milatro.MilatroClient;

import app.chat.protocol.CallRequest;

/**
 * The CALL_STOP reply (to a hangup or reject): nothing waits for it, so it is ignored.
 */
public class CallStopHandler extends CommandHandler {
    @Override
    public void handle(MilatroClient milatroClient, CallRequest r) {
    }
}
